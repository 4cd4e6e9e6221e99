/*
 * Shows the details of one stored ticket and keeps them current from a web service. On each resume
 * the ticket id is read from a private preferences file. An empty id sends the user to
 * MainActivity. Otherwise GetTicketInfoAsynTask calls getTicketInfo off the main thread and fills
 * the text views from the JSON reply. The refresh menu item fetches again. The other menu item
 * asks for confirmation, clears the stored id and returns to MainActivity. Tapping the logo opens
 * a web page.
 */
package com.raltavik.jeuness;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.raltavik.jeuness.utilities.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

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
import org.json.JSONException;
import org.json.JSONObject;

public class TicketActivity extends Activity implements View.OnClickListener {
	
	private TextView get_ticket_num;
	private TextView get_ticket_time;
	private TextView current_ticket_num;
	private TextView current_shop_location;
	private TextView current_shop_address;
	private TextView pnt;
	private ImageView raltavik_logo;

	/**
	 * Set in onCreate to the activity's local class name and used as the log tag.
	 */
	private String TAG;
	/**
	 * Preference key for the stored ticket id, loaded from a string resource in onCreate; it is
	 * null until then, so the preference helpers only work after onCreate.
	 */
	private String PROPERTY_TICKET_ID = null;
	private String ticket_id = null;
	/**
	 * Preference key under which storeTicketDate saves the time of the last fetch, loaded in
	 * onCreate.
	 */
	private String PROPERTY_GET_TICKET_DAY = null;
	/**
	 * Application context passed to the preference helpers from the task and dialog callbacks.
	 */
	private Context context;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ticket);
		
		this.get_ticket_num = (TextView)this.findViewById(R.id.get_ticket_num);
		this.get_ticket_time = (TextView)this.findViewById(R.id.get_ticket_time);
		this.current_ticket_num = (TextView)this.findViewById(R.id.current_ticket_num);
		this.current_shop_location = (TextView)this.findViewById(R.id.current_shop_location);
		this.current_shop_address = (TextView)this.findViewById(R.id.current_shop_address);
		this.pnt = (TextView)this.findViewById(R.id.pnt);
		this.raltavik_logo = (ImageView)this.findViewById(R.id.raltavik_logo);
		
		this.TAG = this.getLocalClassName();
		this.context = this.getApplicationContext();
		this.PROPERTY_TICKET_ID = this.getString(R.string.return_result_para_ticket_id);
		this.PROPERTY_GET_TICKET_DAY = this.getString(R.string.PROPERTY_GET_TICKET_DAY);
		this.ticket_id = this.getTicketId(this.context);
		
		this.raltavik_logo.setOnClickListener(this);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// The id is read again on every resume, so an id cleared while the activity was away leads
		// to MainActivity instead of a fetch with an empty id.
		this.ticket_id = this.getTicketId(this.context);
		if(this.ticket_id.isEmpty())
		{
			Intent mainActivityIntent = new Intent(TicketActivity.this, MainActivity.class);
			startActivity(mainActivityIntent);
	        // finish removes this activity, so Back from MainActivity does not return to a ticket
	        // screen that has no ticket.
	        this.finish();
		}
		else
		{
			GetTicketInfoAsynTask getTicketInfoAsynTask = new GetTicketInfoAsynTask();
			// The id is the task's only parameter, which doInBackground reads as params[0].
			getTicketInfoAsynTask.execute(this.ticket_id);
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.ticket_menu, menu);
		return true;
	}

	@Override 
	public boolean onOptionsItemSelected(MenuItem item) {
	    // Handle item selection
		boolean result = true;
	    switch (item.getItemId()) {
	    // Refresh uses the id cached at the last resume and does not read the preferences again.
	    case R.id.action_refresh:
			GetTicketInfoAsynTask getTicketInfoAsynTask = new GetTicketInfoAsynTask();
			getTicketInfoAsynTask.execute(this.ticket_id);
	        break;
	    case R.id.action_main:
	    	Log.d(this.TAG, "menu click");
	    	 this.getNewTicket();
	        break;
	    default:
	    	result = super.onOptionsItemSelected(item);
	    }
		return result;
	}
	
	
	
	@Override
	public void onClick(View v) {
		switch(v.getId())
		{
		// The URL comes from a string resource and opens in whatever app handles ACTION_VIEW.
		case R.id.raltavik_logo:
			String url = this.getString(R.string.raltavik_url);
			Intent i = new Intent(Intent.ACTION_VIEW);
			i.setData(Uri.parse(url));
			startActivity(i);
			break;
		}
	}	
	
	/**
	 * Clears the ticket only after the user confirms in a dialog, and then hands control back to
	 * MainActivity.
	 */
	private void getNewTicket()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.get_new_ticket);
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// Storing an empty string makes getTicketId return empty, which onResume treats as
				// having no ticket.
				storeTicketId(context, "");
				Intent mainActivityIntent = new Intent(TicketActivity.this, MainActivity.class);
				startActivity(mainActivityIntent);
		        finish();
			}
		});
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {

				dialog.dismiss();
			}
		});
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	
	
	private String getTicketInfo(String ticket_id)
	{
		// A new client is made on every call, and its connection manager is shut down in the
		// finally block, so no connection is reused between fetches.
		HttpClient httpClient = new DefaultHttpClient();
		// The connect and socket read timeouts are both 10000 ms, which is 10 seconds each.
		HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), 10000);
		HttpConnectionParams.setSoTimeout(httpClient.getParams(), 10000);
		
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair(this.getString(R.string.get_ticket_info_para_result_type),
				this.getString(R.string.get_ticket_info_para_result_type_json)));
		nameValuePairs.add(new BasicNameValuePair(this.getString(R.string.get_ticket_info_para_ticket_id), ticket_id));
		// The two pairs are URL-encoded with the resource charset and joined with &, for example
		// k1=v1&k2=42 when the ticket id is 42.
		String paramString = URLEncodedUtils.format(nameValuePairs, this.getString(R.string.encode));
		try {
			String portal_base_link = this.getString(R.string.get_ticket_info_url);
			// The query is appended with no separator, so the base URL resource has to supply
			// whatever comes before the parameters.
			portal_base_link += paramString;
			Log.d(this.TAG, "url: " + portal_base_link);
			HttpGet httpGet = new HttpGet(portal_base_link);
			HttpResponse response = httpClient.execute(httpGet);
			// The body is returned only for a 200 response whose result object has a status equal
			// to the ok string. Any other status, a non-ok result or an exception falls through to
			// null.
			if (response.getStatusLine().getStatusCode() == 200) {
				String s = EntityUtils.toString(response.getEntity(), this.getString(R.string.encode));
				JSONObject ticket_info_json = new JSONObject(s);
				JSONObject result = ticket_info_json.optJSONObject(this.getString(R.string.return_result_para_result));
				String status = result.optString(this.getString(R.string.return_result_para_status));
				if(status.equals(this.getString(R.string.return_result_para_status_ok)))
				{
					return s;
				}
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			httpClient.getConnectionManager().shutdown();
		}
		return null;
	}

	/**
	 * Runs getTicketInfo on a background thread and applies the parsed fields on the main thread,
	 * with a progress dialog shown while the request runs.
	 */
	private class GetTicketInfoAsynTask extends AsyncTask<Object, Object, Object>
	{
		ProgressDialog pd;
		
		@Override
		protected Object doInBackground(Object... params) {
			// params[0] must be the ticket id as a String. The returned raw JSON body, or null,
			// becomes onPostExecute's argument.
			return getTicketInfo((String)params[0]);
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The dialog is built with the activity rather than the application context, because a
			// dialog needs an activity window to attach to.
			this.pd = new ProgressDialog(TicketActivity.this);
			pd.setTitle(getString(R.string.update_ticket_info_dialog));
			pd.show();
		}
		
		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);
			// The fetch time is stored before the result is checked, so it is updated even when
			// the request failed.
			TicketActivity.this.storeTicketDate(context);
			String strResult = (String)result;
			// getTicketInfo returns null when the request failed
			if (strResult != null) {
				try {
					JSONObject ticket_info_json = new JSONObject(strResult);
					JSONObject ticket_result = ticket_info_json.optJSONObject(TicketActivity.this.getString(R.string.return_result_para_result));
					String status = ticket_result.optString(TicketActivity.this.getString(R.string.return_result_para_status));
					// Each field is read with optString, which gives an empty string for a missing
					// key instead of throwing.
					if(status.equals(getString(R.string.return_result_para_status_ok)))
					{
						// The retrieve date string is inserted into the get_ticket_time format
						// resource before it is shown.
						String dateStr = String.format(TicketActivity.this.getString(R.string.get_ticket_time), 
								ticket_result.optString(TicketActivity.this.getString(R.string.return_result_para_ticket_retrieve_date)));
						get_ticket_num.setText(ticket_result.optString(TicketActivity.this.getString(R.string.return_result_para_ticket_number)));
						get_ticket_time.setText(dateStr);
						current_ticket_num.setText(ticket_result.optString(TicketActivity.this.getString(R.string.return_result_para_current_ticket_number)));
						current_shop_location.setText(ticket_result.optString(TicketActivity.this.getString(R.string.return_result_para_shop_name)));
						current_shop_address.setText(ticket_result.optString(TicketActivity.this.getString(R.string.return_result_para_address)));
						pnt.setText(ticket_result.optString(TicketActivity.this.getString(R.string.return_result_para_terms)));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
			// Dismissed on both success and failure paths, so the dialog never stays up after the
			// task ends. Once the activity is destroyed (rotated or left), its dialog's window is
			// already gone and dismiss throws.
			try {
				this.pd.dismiss();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			}
		}
	}

	private void storeTicketId(Context context, String ticket_id) {
		final SharedPreferences prefs = this.getTicketIDPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(this.PROPERTY_TICKET_ID, ticket_id);
		// commit writes synchronously, so the cleared id is already stored when getNewTicket
		// starts MainActivity.
		editor.commit();		
	}
	
	private void storeTicketDate(Context context) {
		final SharedPreferences prefs = this.getTicketIDPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();
		Date today = new Date();
		// The value stored is milliseconds since the epoch, taken from the current time.
		long date = today.getTime();
		editor.putLong(this.PROPERTY_GET_TICKET_DAY, date);
		editor.commit();		
	}

	private String getTicketId(Context context) {
		final SharedPreferences prefs = this.getTicketIDPreferences(context);
		// The default is an empty string, never null, so callers can call isEmpty on the result
		// directly.
		String ticket_id = prefs.getString(this.PROPERTY_TICKET_ID, "");
		if (ticket_id.isEmpty()) {
		    Log.i(this.TAG, "ticketId not found.");
		    ticket_id = "";
		}
		return ticket_id;
	}
	
	private long getTicketDate(Context context) {
		final SharedPreferences prefs = this.getTicketIDPreferences(context);
		// A value of 0 means that no fetch time has been stored yet.
		long date = prefs.getLong(this.PROPERTY_GET_TICKET_DAY, 0);
		if (date == 0) {
		    Log.i(this.TAG, "ticket date not found.");
		    date = 0;
		}
		return date;
	}
	
	/**
	 * Every preference helper reads and writes this one private file, which is named after
	 * MainActivity's simple name.
	 */
	private SharedPreferences getTicketIDPreferences(Context context) {
	    return getSharedPreferences(
	            MainActivity.class.getSimpleName(),
	            Context.MODE_PRIVATE);
	}
}
