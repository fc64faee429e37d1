/*
 * Confirmation screen shown after registration and on later launches once a key is saved. Every
 * onCreate runs a CreateFile task, shows fixed contact text and passes this activity to
 * PhoneStateReceiver. The menu's Reconfigure removes the saved key and returns to McubeActivity,
 * and Refresh runs CreateFile again and closes.
 */
package com.quadetec;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.widget.TextView;

import com.brarerel.PhoneStateReceiver;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class Information extends Activity {
	/********************************
	 * Variables
	 *****************************************************************/

	JSONObject json = null;
	String page = "";
	BufferedReader in = null;
	static JSONObject jObj = null;

	/**********************************************
	 * Initialize
	 ************************************************/
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		Log.e("information", "information");
		CreateFile cf = new CreateFile();
		cf.execute();

		setContentView(R.layout.info);
		String text = "Your mobile is now registered with MCube Server.\nWelcome!"
				+ "\n" + "for any queries " + "\n"
				+ "call us at 18005550100 " + "\n" + "email us at support@helpdesk.example";
		TextView txt = findViewById(R.id.text_info);
		txt.setText(text);

		// Passes this instance to PhoneStateReceiver through its static setter.
		PhoneStateReceiver.setInformationActivity(this);

	}

	// CreateFile Class start /////////////////
	/**
	 * Posts the saved BID and EID to getNumbers and writes the "number" of each returned object,
	 * joined by commas, as the one line of vmc_file.txt, the list PhoneStateReceiver, Form and
	 * Popup match incoming numbers against. A failed request or an answer with no number leaves
	 * the file as it was.
	 */
	class CreateFile extends AsyncTask<String, String, String> {

		@Override
		protected String doInBackground(String... params) {

			SharedPreferences pref = PreferenceManager
					.getDefaultSharedPreferences(Information.this);
			String bid = pref.getString("BID", "");
			String eid = pref.getString("EID", "");
			String URL = pref.getString("URL", "");
			StringBuilder numbers = new StringBuilder();

			try {
				HttpClient httpclient = new DefaultHttpClient();
				String uri = "https://" + URL + "/app/getNumbers/json";
				HttpPost httppost = new HttpPost(uri);
				List<NameValuePair> nameValuePair = new ArrayList<NameValuePair>(
						2);
				nameValuePair.add(new BasicNameValuePair("bid", bid));
				nameValuePair.add(new BasicNameValuePair("eid", eid));
				httppost.setEntity(new UrlEncodedFormEntity(nameValuePair));
				HttpResponse response = httpclient.execute(httppost);
				HttpEntity entity = response.getEntity();
				in = new BufferedReader(new InputStreamReader(
						entity.getContent()));
				StringBuffer sb = new StringBuffer("");
				String line = "";
				String NL = System.getProperty("line.separator");
				while ((line = in.readLine()) != null) {
					sb.append(line + NL);
				}
				page = "{services:[" + sb.toString() + "]}";
				json = new JSONObject(page);

				JSONArray the_json_array = json.getJSONArray("services");
				for (int i = 0; i < the_json_array.length(); i++) {
					if (numbers.length() > 0) {
						numbers.append(",");
					}
					numbers.append(the_json_array.getJSONObject(i).getString(
							"number"));
				}
				if (numbers.length() > 0) {
					File file = new File(
							Environment.getExternalStorageDirectory(),
							"vmc_file.txt");
					FileWriter writer = new FileWriter(file);
					writer.write(numbers + "\n");
					writer.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return URL;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add("Reconfigure");
		menu.add("Refresh");

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getTitle() == "Reconfigure") {
			SharedPreferences pref2 = PreferenceManager
					.getDefaultSharedPreferences(this);
			SharedPreferences.Editor edit = pref2.edit();
			// Putting null removes the "Authkey" entry, so McubeActivity reads its "" default and
			// shows the setup form instead of coming back here.
			edit.putString("Authkey", null);
			edit.commit();
			Intent i = new Intent(this, McubeActivity.class);
			startActivity(i);
			finish();
		} else if (item.getTitle() == "Refresh") {
			CreateFile cf = new CreateFile();
			cf.execute();
			// The screen closes right after starting the task; the task is not cancelled by
			// finish.
			finish();

		}
		return true;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.d("finish", "finish");
		finish();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
}
