/*
 * Asks for the authentication key that goes with a request id handed over by McubeActivity, checks
 * it with the server, and stores the ids the server returns. The OK button starts AuthTask, whose
 * onPreExecute shows the spinner through showDialog and onCreateDialog. Its doInBackground saves
 * the key as "Authkey" and posts reqid and authkey to checkAuth2 on the host saved under "URL". It
 * then saves the returned bid and eid as "BID" and "EID", which Form reads later. onPostExecute
 * either shows a toast or opens Information and closes this screen.
 */
package com.quadetec;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import java.io.BufferedReader;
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

public class Authkey extends Activity {
	/********************************
	 * Variables
	 *****************************************************************/
	String requestId;
	EditText edtAuthKey;
	JSONObject json = null;
	/**
	 * Assigned only in onCreateDialog, so onPostExecute can dismiss it only after showDialog has
	 * run in onPreExecute.
	 */
	private ProgressDialog pDialog;
	String bid, eid;
	/**
	 * Dialog id passed to showDialog and matched in onCreateDialog's switch.
	 */
	public static final int progress_bar_type = 0;

	String page = "";
	BufferedReader in = null;

	/**********************************************
	 * Initialize
	 ************************************************/
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.authkey);
		Bundle extras = getIntent().getExtras();
		// Carries the reqid that McubeActivity received from checkAuth and put in the "REQUESTID"
		// extra.
		requestId = extras.getString("REQUESTID");
		edtAuthKey = findViewById(R.id.edit_authkey);

		Button btn_auth_ok = findViewById(R.id.btn_auth_ok);
		btn_auth_ok.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				AuthTask task = new AuthTask();
				task.execute();
			}
		});
	}

	class AuthTask extends AsyncTask<String, String, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showDialog(progress_bar_type);
		}

		@Override
		protected String doInBackground(String... params) {

			SharedPreferences pref = PreferenceManager
					.getDefaultSharedPreferences(Authkey.this);
			String URL = pref.getString("URL", "");
			System.out.println("URL(authkey)" + URL);
			String AuthKey = edtAuthKey.getText().toString().trim();
			SharedPreferences.Editor edi = pref.edit();
			// Committed before the request is sent, so the stored key does not depend on the
			// server's answer.
			edi.putString("Authkey", AuthKey);
			edi.commit();
			try {
				HttpClient httpclient = new DefaultHttpClient();
				String uri = "https://" + URL + "/app/checkAuth2/json";
				HttpPost httppost = new HttpPost(uri);
				List<NameValuePair> nameValuePair = new ArrayList<NameValuePair>(
						2);

				nameValuePair.add(new BasicNameValuePair("reqid", requestId));
				nameValuePair.add(new BasicNameValuePair("authkey", AuthKey));

				try {
					// Encodes the pairs as a form body, for example reqid=12&authkey=abc.
					httppost.setEntity(new UrlEncodedFormEntity(nameValuePair));
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				HttpResponse response = httpclient.execute(httppost);
				HttpEntity entity = response.getEntity();
				in = new BufferedReader(new InputStreamReader(
						entity.getContent()));
				StringBuffer sb = new StringBuffer("");
				String line = "";
				String NL = System.getProperty("line.separator");

				// Each line is checked for the "erroe" marker first; on a match the task returns
				// that marker at once and skips the id parsing below.
				while ((line = in.readLine()) != null) {
					if (line.contains("erroe")) {

						return "erroe";
					}
					sb.append(line + NL);
					page = sb.toString();
					// The whole body read so far is wrapped as an array each time, e.g.
					// {"bid":"7","eid":"3"} becomes {services:[{"bid":"7","eid":"3"}\n]}, and json
					// is parsed once the whole body is read.
					page = "{services:[" + page + "]}";
				}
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

			// no answer was parsed
			if (json == null) {
				return "check";
			}
			JSONArray the_json_array = null;
			try {
				the_json_array = json.getJSONArray("services");
			} catch (JSONException e) {

				e.printStackTrace();
			}
			int size = the_json_array.length();

			// Every element rewrites BID and EID, so with several elements the last one's ids
			// remain stored.
			for (int i = 0; i < size; i++) {
				try {
					JSONObject another_json_object = the_json_array
							.getJSONObject(i);
					bid = another_json_object.getString("bid");
					eid = another_json_object.getString("eid");
					SharedPreferences pref2 = PreferenceManager
							.getDefaultSharedPreferences(Authkey.this);
					SharedPreferences.Editor edit2 = pref2.edit();
					edit2.putString("BID", bid);
					edit2.putString("EID", eid);
					edit2.commit();

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			// Returned only as a value different from "erroe"; onPostExecute looks at nothing
			// else.
			return URL;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			pDialog.dismiss();
			// Only the exact "erroe" result counts as a rejected key and "check" as no answer; any
			// other result, including an empty URL, leads to Information.
			if (result.equals("erroe")) {
				Toast.makeText(getApplicationContext(), "Invalid Key",
						Toast.LENGTH_LONG).show();
			} else if (result.equals("check")) {
				Toast.makeText(getApplicationContext(),
						"Check your internet connection", Toast.LENGTH_LONG).show();
			} else {
				Intent AuthIntent = new Intent(Authkey.this, Information.class);
				startActivity(AuthIntent);
				edtAuthKey.setText("");
				finish();
			}
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		// Built on the first showDialog call for this id; setCancelable(true) lets Back hide the
		// spinner while the task keeps running.
		case progress_bar_type:
			pDialog = new ProgressDialog(this);
			pDialog.setMessage("Loading.....");
			pDialog.setIndeterminate(false);
			pDialog.setMax(100);
			pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			pDialog.setCancelable(true);
			pDialog.show();
			return pDialog;
		default:
			return null;
		}
	}

}
