/*
 * Drives a one-button screen that detects a tone, trades the resulting value for a ticket id from
 * a web server and opens TicketActivity. onCreate checks Google Play services and loads a stored
 * GCM registration id, registering in the background when none is valid; the button gets its click
 * listener only once an id exists. A click starts an AsyncTask that runs
 * TonePeakRecognition.findPeak off the UI thread, and a second click while is_detecting is set
 * asks it to cancel. A positive value goes to GetTicketIdAsynTask, which sends device details in a
 * GET request, stores the ticket id and finishes this activity.
 */
package com.raltavik.jeuness;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.raltavik.common.TonePeakRecognition;
import com.raltavik.jeuness.utilities.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class MainActivity extends Activity implements View.OnClickListener{

	/**
	 * Set from getLocalClassName in onCreate and used only as the log tag.
	 */
	private String TAG;
	private TextView current_action;
	private TextView btn_action;

	/**
	 * Read and written only on the UI thread, in onClick and in the detection task's onPreExecute,
	 * onCancelled and onPostExecute. It decides whether a click starts detection or cancels it.
	 */
	private boolean is_detecting=false;

	/**
	 * One recognizer for the activity, so the cancel request in onClick reaches the same instance
	 * the background task is running.
	 */
	final TonePeakRecognition tonePeakRecognition = new TonePeakRecognition();
	private int token_id=0;
	/**
	 * Written by GetTicketIdAsynTask on its background thread and read in its onPostExecute; null
	 * means no ticket was obtained.
	 */
	private String ticket_id=null;

	/**
	 * These keys and SENDER_ID are loaded from string resources in onCreate and stay null until
	 * then.
	 */
	private String EXTRA_MESSAGE=null;
	private String PROPERTY_REG_ID=null;
	private String PROPERTY_APP_VERSION=null;
	private String PROPERTY_TICKET_ID=null;

	/**
	 * Request code passed to the Play services error dialog.
	 */
	private final static int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
	private Context context;
    private GoogleCloudMessaging gcm;
    private AtomicInteger msgId = new AtomicInteger();
    private String regid=null;
    private String SENDER_ID=null;
    private String device_model=null;
    private String device_version=null;
    private String device_id=null;
    private int currentAppVersion=0;
    
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		
	
        TAG=getLocalClassName();
		this.context = getApplicationContext();
		EXTRA_MESSAGE = getString(R.string.gcm_EXTRA_MESSAGE);
		PROPERTY_REG_ID= getString(R.string.gcm_PROPERTY_REG_ID);
		PROPERTY_APP_VERSION = getString(R.string.gcm_PROPERTY_APP_VERSION);
		SENDER_ID= getString(R.string.gcm_SENDER_ID);
		PROPERTY_TICKET_ID=getString(R.string.return_result_para_ticket_id);
		// The device fields are read once here and sent with each ticket request. getAppVersion
		// throws RuntimeException if the package cannot be found, which aborts onCreate.
		this.currentAppVersion = getAppVersion(context);
		this.device_model=getDeviceName(context);
		this.device_version=getDeviceVersion(context);
		this.device_id=getDeviceId(context);

		this.current_action=(TextView)findViewById(R.id.current_action);
		this.btn_action=(TextView)findViewById(R.id.btn_action);



		// Without Play services the button never gets a listener, so detection cannot start.
		if (checkPlayServices()) {

            this.gcm = GoogleCloudMessaging.getInstance(this);
            // Returns an empty string when nothing is stored or when the stored id was saved under
            // another app version.
            this.regid = getRegistrationId(context);
            Log.d(TAG, "regid found onCreate: "+!regid.isEmpty());
            if (regid.isEmpty()==true) {
                // The button is enabled later by the registration task's onPostExecute, and only
                // if registration succeeds.
                registerInBackground();
            }else{
				this.btn_action.setTextColor(getResources().getColor(R.color.WHITE_FULL));
		    	this.btn_action.setOnClickListener(this);
			}

        } else {
            Toast.makeText(context, getString(R.string.no_gcm), Toast.LENGTH_LONG).show();
        }
		
	}
	

	
	
	@Override
	public void onClick(final View view) {
		// Only the action button is handled. A click while detecting asks the recognizer to stop
		// instead of starting a second task.
		switch(view.getId()){
		case R.id.btn_action:
			if(!is_detecting){
				findMaxFreq();
			}else{
				tonePeakRecognition.requestCancel();				
			}
			break;
		}
		
	}

	


	@Override
	protected void onResume() {
		super.onResume();
		// Rechecks on every resume, so the error dialog or finish can happen again; the returned
		// flag is not used here.
		checkPlayServices();
	}



    private void findMaxFreq() {
    	try{
    	// Runs findPeak(2, 10), so the loop ends after about 2 s of hit windows, 10 s of audio or
    	// 20 s of wall time.
    	new AsyncTask<Object ,Object, Integer>(){
    		 long startTime;
    		 final int SAMPLED_SEC=2;
    		 final int TIMEOUT_SEC=10;
    		 
             @Override  
             protected void onPreExecute() {  
                 super.onPreExecute();  
                 startTime = System.currentTimeMillis();

                 current_action.setText(getString(R.string.detecting));
                 btn_action.setText(getString(R.string.stop_action));
                 // Set before the background work starts, so from here on a click cancels instead
                 // of starting a new run.
                 is_detecting=true;
             }  
             
             @Override  
             protected void onCancelled() {  
            	 super.onCancelled();
            	 is_detecting=false;
            	 current_action.setText(getString(R.string.stoped));
            	 btn_action.setText(getString(R.string.start_action));
             }

             @Override  
             protected Integer doInBackground(Object... params) {
            	 int kValue=0;
            	 try {  		            		 
            		 kValue=tonePeakRecognition.findPeak(SAMPLED_SEC,TIMEOUT_SEC);					
 					// Positive values and -1 (no tone) pass through. -2 means the user cancelled,
 					// so the task is cancelled and onCancelled resets the screen.
 					if(kValue>-2){
 						return kValue;
 					}else{
 						cancel(false);
 						return -1;
 					}
 				} catch (Throwable e) {
 					e.printStackTrace();
 				}
            	 // Reached when findPeak throws; -1 leads to the cannot-detect message.
            	 return -1;            	 
             }
             
             @Override  
             protected void onPostExecute(Integer kValue) {  
                 super.onPostExecute(kValue);  
             	 is_detecting=false;
             	 token_id=kValue;
             	 // While the ticket request runs, the button is dimmed and loses its listener, so
             	 // no new detection or cancel can start. GetTicketIdAsynTask gives it back on
             	 // failure.
             	 if(token_id>0){
	                 GetTicketIdAsynTask getTicketIdAsynTask= new GetTicketIdAsynTask();	         
	             	 //異步獲取連結。        
	                 getTicketIdAsynTask.execute(token_id);
	                 btn_action.setTextColor(getResources().getColor(R.color.WHITE_HALF));
             	 	 current_action.setText(getString(R.string.wait_action));
             	 	 btn_action.setText(getString(R.string.start_action));
             	 	 btn_action.setOnClickListener(null);
             	}else{
             		current_action.setText(getString(R.string.wait_action));
             	 	btn_action.setText(getString(R.string.start_action));
             		Toast.makeText(context,getString(R.string.cannot_detect), Toast.LENGTH_LONG).show();
             	 }

             }
    	}.execute();
    	}catch(Exception e){
    		e.printStackTrace();
    	}
	}

    /**
     * Takes the token as its first parameter, runs the network call off the UI thread and passes
     * the result back through the ticket_id field.
     */
    private class GetTicketIdAsynTask extends AsyncTask<Object ,Object, Object>{
    
    @Override
    protected Object doInBackground(Object... params) {
   	 
   	 
	   	 // The cast expects execute to have been given one Integer, as the detection task's
	   	 // onPostExecute does.
	   	 ticket_id=getTicketId((Integer) params[0]);

   	

		return null;
    }

    @Override
    protected void onPostExecute(Object result) {
		super.onPostExecute(result);
		
	    if(ticket_id!=null){
       	
       	   // Stored before leaving; the activity then finishes, so pressing back from
       	   // TicketActivity does not return here.
       	   storeTicketId(context ,ticket_id);
           //Starting TicketActivity
       	   Intent ticketActivityIntent = new Intent(MainActivity.this, TicketActivity.class);
	       startActivity(ticketActivityIntent); 
	       MainActivity.this.finish();
	       
	    }else{
	    	Toast.makeText(context,getString(R.string.cannot_detect), Toast.LENGTH_LONG).show();
	    	// Gives the button back, so that the user can detect again.
	    	btn_action.setTextColor(getResources().getColor(R.color.WHITE_FULL));
	    	btn_action.setOnClickListener(MainActivity.this);
	    }
		
    }

}
    /**
     * commit writes synchronously on the calling thread, here the UI thread in onPostExecute.
     */
    private void storeTicketId(Context context,String ticket_id) {
        final SharedPreferences prefs = getTicketIDPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PROPERTY_TICKET_ID, ticket_id);
        editor.commit();
    }


    /**
     * Returns an empty string rather than null when no ticket id is stored.
     */
    private String getTicketId(Context context) {
        final SharedPreferences prefs = getTicketIDPreferences(context);
        String ticketId = prefs.getString(PROPERTY_TICKET_ID, "");
        if (ticketId.isEmpty()) {
            Log.i(TAG, "ticketId not found.");
            return "";
        }
        return ticketId;
    }


    /**
     * Same file name as getGCMPreferences, so the ticket id, registration id and app version share
     * one file and need distinct keys.
     */
    private SharedPreferences getTicketIDPreferences(Context context) {
        // The ticket id is kept in shared preferences.
        return getSharedPreferences(MainActivity.class.getSimpleName(),
                Context.MODE_PRIVATE);
    }

    
    // Requests a ticket id from the server for the detected token.
    private String getTicketId(int token_id)  {  

		 
		      // A new client for each call; its connection manager is shut down in finally, so
		      // nothing is kept between requests.
		      HttpClient httpClient = new DefaultHttpClient();
      	int timeoutConnection= 10000;
      	int timeoutSocket = 10000;
      	
      	HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), timeoutConnection);
      	HttpConnectionParams.setSoTimeout(httpClient.getParams(), timeoutSocket);
		    // Nine parameters, matching the initial capacity.
		    List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(9);
		    nameValuePairs.add(new BasicNameValuePair(getString(R.string.get_ticket_info_para_result_type),getString(R.string.get_ticket_info_para_result_type_json)));
		    nameValuePairs.add(new BasicNameValuePair(getString(R.string.generate_ticket_url_para_token_id),String.valueOf(token_id)));
		    nameValuePairs.add(new BasicNameValuePair(getString(R.string.generate_ticket_url_para_device_id),device_id));
		    nameValuePairs.add(new BasicNameValuePair(getString(R.string.generate_ticket_url_para_push_token),regid));
		    nameValuePairs.add(new BasicNameValuePair(getString(R.string.generate_ticket_url_para_device_model),device_model));
		    nameValuePairs.add(new BasicNameValuePair(getString(R.string.generate_ticket_url_para_device_Version),device_version));
    	nameValuePairs.add(new BasicNameValuePair(getString(R.string.generate_ticket_url_para_app_name),getString(R.string.app_name)));
    	nameValuePairs.add(new BasicNameValuePair(getString(R.string.generate_ticket_url_para_app_version),String.valueOf(currentAppVersion)));
    	nameValuePairs.add(new BasicNameValuePair(getString(R.string.generate_ticket_url_para_platform),getString(R.string.generate_ticket_url_para_platform_android)));
    	
    	
    	// URL-encodes names and values with the charset named by the encode resource.
    	String paraString= URLEncodedUtils.format(nameValuePairs, getString(R.string.encode));
           
		    try {
			    	String portal_base_link=getString(R.string.generate_ticket_url);
			    	// The query is appended with no separator, so the base URL resource must end
			    	// with whatever comes before the parameters.
			    	portal_base_link =portal_base_link+paraString;
					  HttpGet httpGet = new HttpGet(portal_base_link);
					  
					  //Sending request
					  HttpResponse response = httpClient.execute(httpGet);
					  
					  // Any status other than 200 falls through to return null.
					  if(response.getStatusLine().getStatusCode()==200){		
						  String strResult=	 EntityUtils.toString(response.getEntity(), getString(R.string.encode));
						  JSONObject ticketIdJson;
							ticketIdJson = new JSONObject(strResult) ;
							// optJSONObject gives null when the result object is missing. The next
							// line then throws NullPointerException, which is caught below, so the
							// method returns null.
							JSONObject result=ticketIdJson.optJSONObject(getString(R.string.return_result_para_result));
				            	String status=result.optString(getString(R.string.return_result_para_status));
				            	Log.d(TAG, "status: "+ status);			            	
				            	// optString gives an empty string for a missing ticket field, so
				            	// an ok response can return an empty ticket id.
				            	if(status.equals(getString(R.string.return_result_para_status_ok))){
				            		return result.optString(getString(R.string.return_result_para_ticket_id));
				            	}		

					}
	        } catch (ClientProtocolException e) { 
	            e.printStackTrace(); 
	        } catch (IOException e) {  
	            e.printStackTrace(); 
	        }catch(Exception e){ 
	        	e.printStackTrace(); 
	        }finally{
	        	httpClient.getConnectionManager().shutdown();
	        }
		    // Null for a non-200 status, a status other than ok, or any exception.
		    return null;

    }




	     private boolean checkPlayServices() {
	         int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
	         // A recoverable error shows a dialog with request code 9000. Otherwise the device is
	         // treated as unsupported and the activity finishes.
	         if (resultCode != ConnectionResult.SUCCESS) {
	             if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
	                 GooglePlayServicesUtil.getErrorDialog(resultCode, this,
	                         PLAY_SERVICES_RESOLUTION_REQUEST)
	                 .show();
	             } else {
	                 Log.i(TAG, "This device is not supported.");
	                 finish();
	             }
	             return false;
	         }
	         return true;
	     }



	     private String getRegistrationId(Context context) {
	         final SharedPreferences prefs = getGCMPreferences(context);
	         String registrationId = prefs.getString(PROPERTY_REG_ID, "");
	         if (registrationId.isEmpty()) {
	             Log.i(TAG, "Registration not found.");
	             return "";
	         }
	         // 比對APP版號。
	         // 版本更新則取消之前註冊的結果。
	         int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);      
	         // A missing version reads as Integer.MIN_VALUE and so counts as changed, which forces
	         // a new registration.
	         if (registeredVersion != currentAppVersion) {
	             Log.i(TAG, "App version changed.");
	             return "";
	         }
	         return registrationId;
	     }

	
	     private SharedPreferences getGCMPreferences(Context context) {
	         // Save regID in shared preferences.
	         return getSharedPreferences(MainActivity.class.getSimpleName(),
	                 Context.MODE_PRIVATE);
	     }

	     
	      //Return currnet APP versionCode
	      private static int getAppVersion(Context context) {
	         // versionCode is what storeRegistrationId saves and getRegistrationId compares. A
	         // missing own package becomes a RuntimeException.
	         try {
	             PackageInfo packageInfo = context.getPackageManager()
	                     .getPackageInfo(context.getPackageName(), 0);
	             return packageInfo.versionCode;
	         } catch (PackageManager.NameNotFoundException e) {
	             throw new RuntimeException("Could not get package name: " + e);
	         }
	     }

	
	     private static String getDeviceName(Context context) {
	         try {
	        	 return Build.MODEL;
	         } catch (Exception e) {
	             throw new RuntimeException("Could not get device name: " + e);
	         }
	     }
	    
	     private static String getDeviceVersion(Context context) {
	         try {
	        	 return String.valueOf(Build.VERSION.SDK_INT);

	         } catch (Exception e) {
	             throw new RuntimeException("Could not get device version: " + e);
	         }
	     }
	     
	     private static String getDeviceId(Context context) {
	         try {
	        		 // The ANDROID_ID value from secure settings, sent as the device id parameter.
	        		 return Settings.Secure.getString(context.getContentResolver(),
           	              Settings.Secure.ANDROID_ID); 

	         } catch (Exception e) {
	             throw new RuntimeException("Could not get device version: " + e);
	         }
	     }

	     
	     // 將regID與當前APP版號保存在SharedPreferences。
	     private void storeRegistrationId(Context context, String regId) {
	         final SharedPreferences prefs = getGCMPreferences(context);
	         // The version is read again here rather than taken from currentAppVersion; both come
	         // from getAppVersion.
	         int appVersion = getAppVersion(context);
	         Log.i(TAG, "Saving regId on app version " + appVersion);
	         SharedPreferences.Editor editor = prefs.edit();
	         editor.putString(PROPERTY_REG_ID, regId);
	         editor.putInt(PROPERTY_APP_VERSION, appVersion);
	         editor.commit();
	     }
	     private void registerInBackground() {
	    	 try{
	    	 // Registers with GCM off the UI thread. When register throws IOException, regid keeps
	    	 // the empty value it got from getRegistrationId.
	    	 new AsyncTask<Object, Object,  Object>(){
	    		 @Override  
	             protected void onPreExecute() {  
	                 super.onPreExecute();  
	             }  
	    		 @Override
	    		 protected Object doInBackground(Object... params) {
	    	         String msg = "";
	    	         try {
	    	             if (gcm == null) {
	    	                 gcm = GoogleCloudMessaging.getInstance(context);
	    	             }
	    	             // register blocks on the network. An IOException skips storing, so the
	    	             // next onCreate tries again.
	    	             regid = gcm.register(SENDER_ID);
	    	             msg = "Device registered, registration ID=" + regid;
	    	             Log.d(TAG,"Device registered");
	    	             // Persist the regID - no need to register again.
	    	             storeRegistrationId(context, regid);
	    	         } catch (IOException ex) {
	    	             msg = "Error :" + ex.getMessage();
	    	         }
	    	         return msg;
	    	     }
	    		 @Override
	    		 protected void onPostExecute(Object result) {  
	                 super.onPostExecute(result);  
	                 result.toString();
	    	         // An empty regid means registration failed, and the button stays without a
	    	         // listener.
	    	         if(regid.isEmpty()==true){
	    	        	 Toast.makeText(context, getString(R.string.no_gcm), Toast.LENGTH_LONG).show();
	    	         }else{
	    	        	 btn_action.setTextColor(getResources().getColor(R.color.WHITE_FULL));
	    	        	 btn_action.setOnClickListener(MainActivity.this);
	    	         }
	    		 }
	    	 }
	    		 
	    	 .execute(null, null, null); 
	    	 }catch (Exception err){
	    		 err.printStackTrace();
	    	 }
	     }


	
	
}
