/*
 * Entry setup screen: when a key is already saved it forwards to Information, and otherwise it
 * asks for a server host and an email. The taskIntent task saves the host as "URL", posts the
 * email to checkAuth, and stores the returned reqid as "REQID". It returns either a marker
 * ("required", "check", "erroe") or the request URI. onPostExecute turns each marker into a toast,
 * and any other result opens Authkey with the reqid. The spinner uses the same showDialog and
 * onCreateDialog pair as Authkey.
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
import android.view.Window;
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

public class McubeActivity extends Activity {
	/********************************
	 * Variables
	 *****************************************************************/
	EditText edturl, edtemail;

	JSONObject json = null;
	private ProgressDialog pDialog;
	/**
	 * reqid is set in doInBackground and read in onPostExecute, which AsyncTask runs after the
	 * background step ends.
	 */
	private String url, email, reqid;
	public static final int progress_bar_type = 0;
	InternetConnection IC;
	String page = "";
	BufferedReader in = null;

	/**********************************************
	 * Initialize
	 ************************************************/

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		IC = new InternetConnection(getApplicationContext());
		boolean network = IC.chkStatus(getApplicationContext());
		// finish() only schedules closing, so the rest of onCreate still runs and builds the form.
		if (!network) {
			Toast.makeText(getApplicationContext(), "NO INTERENT CONNECTION",
					Toast.LENGTH_LONG).show();
			finish();
		}

		setContentView(R.layout.activity_mcube);
		Button btnnext = findViewById(R.id.next);
		edturl = findViewById(R.id.edt_url);
		edtemail = findViewById(R.id.edt_email);
		// Auto Start
		SharedPreferences pref = PreferenceManager
				.getDefaultSharedPreferences(this);
		String Authkey = pref.getString("Authkey", "");
		// Any non-empty saved key counts as registered; Information's Reconfigure removes it to
		// bring this form back.
		if (!Authkey.equals("")) {

			Intent i = new Intent(getApplicationContext(), Information.class);
			startActivity(i);
			finish();

		} else {
			btnnext.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {

					taskIntent ti = new taskIntent();
					ti.execute();
				}
			});
		}
	}

	// TaskIntent Class start /////////////////
	class taskIntent extends AsyncTask<String, String, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showDialog(progress_bar_type);
		}

		@Override
		protected String doInBackground(String... params) {

			url = edturl.getText().toString().trim();
			email = edtemail.getText().toString().trim();

			SharedPreferences pref = PreferenceManager
					.getDefaultSharedPreferences(McubeActivity.this);
			SharedPreferences.Editor edi = pref.edit();
			// The host is saved before validation, so even a blank entry replaces the stored "URL"
			// that Authkey and Form use.
			edi.putString("URL", url);
			edi.commit();

			// Fields are trimmed first, so whitespace-only input also returns "required".
			if (url.equalsIgnoreCase("") || email.equalsIgnoreCase("")) {
				return "required";
			} else {

				String uri = "https://" + url + "/app/checkAuth/json";
				try {
					HttpClient httpclient = new DefaultHttpClient();
					HttpPost httppost = new HttpPost(uri);

					List<NameValuePair> nameValuePair = new ArrayList<NameValuePair>(
							2);
					nameValuePair.add(new BasicNameValuePair("email", email));

					try {
						httppost.setEntity(new UrlEncodedFormEntity(
								nameValuePair));
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}

					HttpResponse response = httpclient.execute(httppost);

					if (response == null) {
						throw new Exception();

					} else {
						HttpEntity entity = response.getEntity();

						in = new BufferedReader(new InputStreamReader(
								entity.getContent()));

						StringBuffer sb = new StringBuffer("");
						String line = "";
						String NL = System.getProperty("line.separator");

						while ((line = in.readLine()) != null) {
							// A line containing "erroe" ends the task at once with that marker,
							// which onPostExecute shows as an invalid email.
							if (line.contains("erroe")) {
								return "erroe";
							}
							sb.append(line + NL);

							page = sb.toString();

							page = "{services:[" + page + "]}";

						}
						json = new JSONObject(page);
					}
				} catch (ClientProtocolException cpe) {
					cpe.printStackTrace();
				} catch (IOException ioe) {

					ioe.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}

				JSONArray the_json_array = null;
				try {
					System.out.println(json);
					// no response was parsed
					if (json == null) {
						return "check";
					}

					else {
						the_json_array = json.getJSONArray("services");
					}

				} catch (JSONException e) {

					e.printStackTrace();
				}
				int size = the_json_array.length();

				// Each element overwrites reqid and REQID, so the last element's reqid is the one
				// passed on.
				for (int i = 0; i < size; i++) {
					try {
						JSONObject another_json_object = the_json_array
								.getJSONObject(i);
						reqid = another_json_object.getString("reqid");

						SharedPreferences pref2 = PreferenceManager
								.getDefaultSharedPreferences(McubeActivity.this);
						SharedPreferences.Editor edit2 = pref2.edit();
						edit2.putString("REQID", reqid);
						edit2.commit();

					} catch (JSONException e) {

						e.printStackTrace();
					}
				}
				// Returned only as a value that matches none of the markers, which sends the user
				// on to Authkey.
				return uri;
			}
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			pDialog.dismiss();
			if (result.equals("check")) {
				Toast.makeText(getApplicationContext(),
						"Check your internet connection", Toast.LENGTH_LONG).show();
			} else if (result.equals("required")) {
				Toast.makeText(getApplicationContext(), "All Fields Required",
						Toast.LENGTH_LONG).show();
			} else if (result.equals("erroe")) {
				Toast.makeText(getApplicationContext(), "Invalid Email",
						Toast.LENGTH_LONG).show();
			} else {
				// The reqid field, not the stored REQID, is what reaches Authkey through the
				// "REQUESTID" extra.
				Intent i = new Intent(McubeActivity.this, Authkey.class);
				i.putExtra("REQUESTID", reqid);
				startActivity(i);
				edturl.setText("");
				edtemail.setText("");
				finish();
			}
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case progress_bar_type:
			// Created on the first showDialog call for id 0, and cancelable, so Back can hide the
			// spinner while the request continues.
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
