// Stand-in for Google Cloud Messaging (not served by the registries here): only what MainActivity uses.
// register gives a new registration id each time.
package com.google.android.gms.gcm;

import android.content.Context;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {

    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging();
    }

    public String register(String... senderIds) throws IOException {
        // Never throws or contacts a server, unlike GCM registration.
        return String.join(",", senderIds) + ":" + UUID.randomUUID();
    }
}
