/*
 * Shows a small, untouchable window over the lock screen for an incoming call, but only when the
 * caller's number appears in a comma-separated list read from external storage. onCreate saves the
 * number to default shared preferences, checks it against the list, and either sets the popup
 * layout and starts PopTask or finishes at once. PopTask posts the stored BID and EID to the
 * getDetail endpoint on the stored host, wraps the reply as a services array and copies name,
 * number and group into the activity's fields. onPostExecute then shows them in the text view, and
 * if no JSON could be parsed the task shows a toast and closes the activity instead.
 */
package com.quadetec;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Popup extends Activity {

	/**
	 * Set in onCreate, so it always points at the latest instance, which PhoneStateReceiver closes
	 * when the call ends.
	 */
	public static Popup popUp = null;
	JSONObject json = null;
	String page = "";
	BufferedReader in = null;
	String name;
	String number;
	String email;
	String address;
	String group;
	String callid;
	private TextView text;
	static JSONObject jObj = null;

	private boolean match = false;
	String incomingNo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Together with FLAG_NOT_TOUCH_MODAL, this lets touches pass through to the window behind,
		// so the call screen underneath stays usable while the popup is visible.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
		getWindow()
				.addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
		// Show over the lock screen and wake the display for the incoming call
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
				| WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
				| WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
				| WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		popUp = this;
		// The number arrives as the "telno" intent extra.
		incomingNo = getIntent().getStringExtra("telno");
		Log.e("popup", incomingNo);
		
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		Editor edi = pref.edit();
		edi.putString("INCOMINGNUMBER", incomingNo);
		// commit writes synchronously, so the saved number is in preferences before the file check
		// and the network task run.
		edi.commit();

		String fileName = "vmc_file.txt";

		File sdcard = Environment.getExternalStorageDirectory();

		File file = new File(sdcard, fileName);
		BufferedReader br;
		try {
			br = new BufferedReader(new FileReader(file));
			// Only the first line is read, as a comma-separated list; an empty file gives no
			// entries.
			String data = br.readLine();
			System.out.println("data: " + data);
			// For example, a first line of "111,222" gives ["111","222"], and a match needs exact
			// string equality, so an entry written as " 222" would not match an incoming "222".
			String[] numbers = data == null ? new String[0] : data.split(",");
			for (String number : numbers) {
				// The loop does not stop at the first hit; any equal entry sets match, and
				// duplicate entries change nothing.
				if (incomingNo.equals(number)) {
					match = true;

				}
			}
			br.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

		if (match) {

			// The layout and text view exist only on this path, and PopTask writes into text, so
			// the task must start after these two lines.
			setContentView(R.layout.popup);
			text = findViewById(R.id.tx);

			Log.e("match", "match");

			new PopTask().execute();

		}
		else{
			finish();
		}

	}

	/**
	 * Returns this same activity instance.
	 */
	public Popup getInstance() {
		return this;

	}

	class PopTask extends AsyncTask<String, String, String> {
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			// The fields hold whatever the last processed array element set; the text is shown
			// when at least one of the three is non-null.
			if(number != null || name != null || group != null){

				Log.e(number,name);
				System.out.println(number+"   "+name+"  "+group);
				text.setText(number+"\n"+name+"\n"+group);
			}
		}

		protected String doInBackground(String... arg0) {

			// publishProgress is delivered to onProgressUpdate on the UI thread, so the
			// placeholder text appears before the network call starts.
			publishProgress("  Fetching caller data...");
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(Popup.this);
			String bid = preferences.getString("BID", "");
			String eid = preferences.getString("EID", "");
			String URL = preferences.getString("URL", "");

			try {
				HttpClient httpclient = new DefaultHttpClient();
				// The "URL" preference holds only a host; the scheme and path are added here.
				String uri = "https://" + URL + "/app/getDetail/json";
				HttpPost httppost = new HttpPost(uri);
				List<NameValuePair> pairs = new ArrayList<NameValuePair>(2);
				pairs.add(new BasicNameValuePair("bid", bid));
				pairs.add(new BasicNameValuePair("eid", eid));
				try {
					httppost.setEntity(new UrlEncodedFormEntity(pairs));
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				HttpResponse response = httpclient.execute(httppost);
				HttpEntity httpEntity = response.getEntity();

				in = new BufferedReader(new InputStreamReader(
						httpEntity.getContent()));
				StringBuffer sb = new StringBuffer("");
				String line = "";
				String NL = System.getProperty("line.separator");
				while ((line = in.readLine()) != null) {

					sb.append(line + NL);
				}
				page = sb.toString();
				// The body is wrapped so that one object or a comma-separated run of objects
				// parses as an array: a body of {"name":"A","number":"1","groupname":"G"} becomes
				// {services:[{...}]}, an array of length 1, and org.json accepts the unquoted
				// services key.
				page = "{services:[" + page + "]}";
				json = new JSONObject(page);

			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}

			JSONArray the_json_array = null;
			
			// json is still null when any exception was thrown before parsing completed, including
			// network failures.
			if (json == null) {

				runOnUiThread(new Runnable() {
					public void run() {
						Toast.makeText(getApplicationContext(), "Internet connection is slow.Unable to fetch caller data.", Toast.LENGTH_LONG)
								.show();
						// Once cancelled, AsyncTask delivers the result to onCancelled rather than
						// onPostExecute.
						cancel(true);
						
						text.setVisibility(View.GONE);
						finish();
					}
				});


			} else {
				try {
					the_json_array = json.getJSONArray("services");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				int size = the_json_array.length();

				// Each element overwrites name, number and group, so only the last one survives;
				// if an element lacks a key, getString throws partway, e.g. a missing "groupname"
				// keeps the new name and number but the previous group.
				for (int i = 0; i < size; i++) {
					try {
						JSONObject another_json_object = the_json_array
								.getJSONObject(i);
						name = another_json_object.getString("name");
						number = another_json_object.getString("number");
						group = another_json_object.getString("groupname");
						Log.e("background", number);

					} catch (JSONException e) {
						e.printStackTrace();
					}

				}

			}
			// The host string is returned; onPostExecute reads the fields rather than this value.
			return URL;

		}

		/**
		 * Only one value is ever published, so progress[0] is the whole message.
		 */
		protected void onProgressUpdate(String... progress) {
			super.onProgressUpdate(progress);
			text.setText(progress[0]);

		}
	}

	/**
	 * Pausing only logs; the activity is not finished here.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		Log.e("pop", "finish");
	}
}
