// Stand-in for Google Play services (not served by the registries here): only what MainActivity uses.
package com.google.android.gms.common;

public class ConnectionResult {
    public static final int SUCCESS = 0;
    public static final int SERVICE_MISSING = 1;
}
