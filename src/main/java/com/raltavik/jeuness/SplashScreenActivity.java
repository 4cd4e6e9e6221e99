/*
 * Decides the first screen at launch from a ticket id kept in the private preferences file named
 * after MainActivity: an empty id opens MainActivity, any other opens TicketActivity. The
 * preference keys come from string resources and are loaded in onCreate before any read. The store
 * methods write the same two keys that the getters read back.
 */
package com.raltavik.jeuness;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.raltavik.jeuness.utilities.Log;

import java.util.Date;

public class SplashScreenActivity extends Activity {
	
	private String TAG;
	private Context context = null;
	/**
	 * These key names are assigned in onCreate; every preference read or write uses them, so they
	 * must be set before any helper runs.
	 */
	private String PROPERTY_TICKET_ID = null;
	private String PROPERTY_GET_TICKET_DAY  = null;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash_screen);
        
        TAG = this.getLocalClassName();
    	context = getApplicationContext();
    	PROPERTY_TICKET_ID = getString(R.string.return_result_para_ticket_id);
    	PROPERTY_GET_TICKET_DAY = getString(R.string.PROPERTY_GET_TICKET_DAY);
    	
    	// A missing id comes back as an empty string rather than null, so calling isEmpty here
    	// cannot throw.
    	String ticketID = getTicketId(context);
    	Date ticketDate = new Date(getTicketDate(context));
	    Date now = new Date();
    	if(ticketID.isEmpty()){
    		Intent intent = new Intent(this, MainActivity.class);
	    	startActivity(intent);
	    	// Finishing means Back from the next screen leaves the app instead of returning to the
	    	// splash.
	    	finish();
    	}else{
    		Intent intent = new Intent(this, TicketActivity.class);
	    	startActivity(intent);
	    	finish();
    	}
	}
	
	/**
     * Stores the ticketID.
     */
    private void storeTicketId(Context context, String ticket_id) {
        final SharedPreferences prefs = getTicketIDPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PROPERTY_TICKET_ID, ticket_id);
        // commit writes to storage synchronously before returning.
        editor.commit();
    }

    private void storeTicketDate(Context context) {
        final SharedPreferences prefs = getTicketIDPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        Date date = new Date();
        // Stored as milliseconds since the epoch, the form getTicketDate returns and Date accepts.
        long dateMilliSecond = date.getTime();
        editor.putLong(PROPERTY_GET_TICKET_DAY, dateMilliSecond);
        editor.commit();
    }
    
    private String getTicketId(Context context) {
        final SharedPreferences prefs = getTicketIDPreferences(context);
        String ticketId = prefs.getString(PROPERTY_TICKET_ID, "");
        if (ticketId.isEmpty()) {
            Log.i(TAG, "ticketId not found.");
            return "";
        }
        return ticketId;
    }
    private long getTicketDate(Context context) {
        final SharedPreferences prefs = getTicketIDPreferences(context);
        long ticketDate = prefs.getLong(PROPERTY_GET_TICKET_DAY, 0);
        // Zero is the default passed to getLong, so it also stands for "no date stored".
        if (ticketDate == 0) {
            Log.i(TAG, "ticket date not found.");
            return 0;
        }
        return ticketDate;
    }
    
    private SharedPreferences getTicketIDPreferences(Context context) {
        // The ticket data shares the preferences file named after MainActivity.
        return getSharedPreferences(MainActivity.class.getSimpleName(), Context.MODE_PRIVATE);
    }
}
