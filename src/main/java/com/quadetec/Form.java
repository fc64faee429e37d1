/*
 * Shows an editable popup of caller details, but only when the number saved under "INCOMINGNUMBER"
 * is listed in vmc_file.txt on external storage. onCreate compares that number with the
 * comma-separated first line of the file and either runs FormTask or finishes at once. FormTask
 * posts the saved BID and EID to getDetail and keeps the last object of the response. It then
 * builds one label and edit-field row per key inside an AlertDialog, or finishes when no object
 * came. Update collects the edited values of the allowed keys plus bid and hands them to
 * UploadTask. Both buttons and onDestroy set the static STATUS back to "NOTACTIVE".
 */
package com.quadetec;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Iterator;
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

public class Form extends Activity {
	/********************************
	 * Variables
	 *****************************************************************/
	public static String STATUS = "NOTACTIVE";
	static JSONObject jObj = null;
	String group, name, address, email, number, callid;
	JSONObject json = null;
	String page = "";
	BufferedReader in = null;
	/**
	 * Written in doInBackground and read in onPostExecute; it is the only data passed from the
	 * request to the form.
	 */
	JSONObject another_json_object = null;
	String incomingNo;
	/**
	 * Becomes true when any file entry exactly equals the incoming number.
	 */
	private boolean match = false;

	/**
	 * Keys whose edited values are posted on Update; keys not listed here are still shown but
	 * never sent.
	 */
	List<String> postKeyList = new ArrayList<String>() {
		{
			add("callid");
			add("number");
			add("name");
			add("address");
			add("email");
		}
	};

	/**********************************************
	 * Initialize
	 ************************************************/

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this);

		// With the empty default, a match still occurs if the file line holds an empty entry:
		// "123,,456".split(",") gives "123", "" and "456".
		incomingNo = prefs.getString("INCOMINGNUMBER", "");
		System.out.println("formclass" + incomingNo);
		String fileName = "vmc_file.txt";
		// get the path to sdcard
		File sdcard = Environment.getExternalStorageDirectory();
		// here is the full file path
		File file = new File(sdcard, fileName);

		try {
			// Only the first line is read. A missing file raises FileNotFoundException, which the
			// IOException handler absorbs, and an empty file gives no entries, so match stays false
			// and the activity finishes.
			BufferedReader br = new BufferedReader(new FileReader(file));

			String list_no = br.readLine();
			System.out.println(list_no);

			String[] split_list_no = list_no == null ? new String[0] : list_no.split(",");
			// Comparison is exact text equality, so "0987" and "987" do not match.
			for (String listedNo : split_list_no) {
				if (incomingNo.equals(listedNo)) {
					match = true;
				}
			}
			br.close();

		} catch (IOException e) {

		}

		// Without a match the activity finishes before showing anything.
		if (match) {
			FormTask task = new FormTask();
			task.execute();
		} else {
			finish();
		}
	}

	@Override
	protected void onDestroy() {
		STATUS = "NOTACTIVE";
		super.onDestroy();
	}

	// FormTask Class start /////////////////////
	class FormTask extends AsyncTask<String, String, String> {
		/**
		 * keys drives row building and savedKeys is a second pass over the same object used later
		 * in saveFormData; the two rely on keys() giving the same order both times.
		 */
		private Iterator<?> keys;
		private Iterator<?> savedKeys;
		/**
		 * Filled in row order, so index i is the field for the i-th key.
		 */
		private List<EditText> editTexts = new ArrayList<EditText>();

		@Override
		protected String doInBackground(String... params) {

			SharedPreferences pref = PreferenceManager
					.getDefaultSharedPreferences(Form.this);
			// BID and EID were stored by Authkey, URL by McubeActivity.
			String bid = pref.getString("BID", "");
			String eid = pref.getString("EID", "");
			String URL = pref.getString("URL", "");

			try {
				HttpClient httpclient = new DefaultHttpClient();
				String uri = "https://" + URL + "/app/getDetail/json";
				System.out.println("uri=========" + uri);
				HttpPost httppost = new HttpPost(uri);
				List<NameValuePair> nameValuePair = new ArrayList<NameValuePair>(
						2);
				nameValuePair.add(new BasicNameValuePair("bid", bid));
				nameValuePair.add(new BasicNameValuePair("eid", eid));

				try {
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

				while ((line = in.readLine()) != null) {

					sb.append(line + NL);

					page = sb.toString();

					// Same wrapping as in Authkey, without any check for the "erroe" marker.
					page = "{services:[" + page + "]}";
					System.out.println("page=========" + page);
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

			// Nothing was parsed: onPostExecute closes the form.
			if (json == null) {
				return URL;
			}
			JSONArray the_json_array = null;
			try {
				the_json_array = json.getJSONArray("services");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			int size = the_json_array.length();

			// Each pass overwrites another_json_object, so a response holding two objects shows
			// only the second.
			for (int i = 0; i < size; i++) {
				try {

					another_json_object = the_json_array.getJSONObject(i);

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			return URL;
		}

		@Override
		protected void onPostExecute(String result) {

			super.onPostExecute(result);
			// No caller came back (no answer, or "erroe"), so there is nothing to edit.
			if (another_json_object == null) {
				finish();
				return;
			}
			LayoutInflater layoutInflater = LayoutInflater.from(Form.this);
			View view = layoutInflater.inflate(R.layout.form, null);
			LinearLayout form = view.findViewById(R.id.formxml);

			// Width 0 with weights .3 and .7 gives each row a 30/70 split between label and field.
			LayoutParams tvParams = new LayoutParams(0,
					LayoutParams.WRAP_CONTENT, .3f);
			LayoutParams etParams = new LayoutParams(0,
					LayoutParams.WRAP_CONTENT, .7f);
			LayoutParams rowParams = new LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

			keys = another_json_object.keys();
			savedKeys = another_json_object.keys();

			while (keys.hasNext()) {
				LinearLayout row = new LinearLayout(Form.this);

				String key = keys.next().toString();
				System.out.println(key);
				TextView textView = new TextView(Form.this);
				textView.setText(key);
				String value = "";
				try {
					// If the value cannot be read as a string, the field stays empty.
					value = another_json_object.getString(key);
				} catch (JSONException e) {

					e.printStackTrace();
				}
				EditText editText = new EditText(Form.this);
				editText.setText(value);
				editText.setSingleLine();

				System.out.println(value);
				row.addView(textView, tvParams);
				row.addView(editText, etParams);

				form.addView(row, rowParams);

				editTexts.add(editText);
			}

			// The activity never sets a content view, so this dialog is its only visible UI.
			new AlertDialog.Builder(Form.this)
					.setTitle("Information")

					.setView(view)

					.setPositiveButton("Update",
							new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog,
										int whichButton) {

									STATUS = "NOTACTIVE";
									saveFormData();
								}
							})

					.setNegativeButton("Reject",
							new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface Rdialog,
										int whichRButton) {
									Rdialog.dismiss();
									STATUS = "NOTACTIVE";
									finish();
								}
							}).show(); // <<< to show popup
		}

		private void saveFormData() {
			SharedPreferences pref = PreferenceManager
					.getDefaultSharedPreferences(Form.this);
			String bid = pref.getString("BID", "");
			String URL = pref.getString("URL", "");
			List<NameValuePair> nameValuePair = new ArrayList<NameValuePair>();
			int i = 0;
			// i advances for every key, skipped ones included, so editTexts.get(i) stays aligned:
			// for keys name, group, email, name is posted from field 0, group is skipped, and
			// email is posted from field 2.
			while (savedKeys.hasNext()) {
				String field = savedKeys.next().toString();

				if (postKeyList.contains(field)) {
					String value = editTexts.get(i).getText().toString();
					nameValuePair.add(new BasicNameValuePair(field, value));
					Log.e(field, value);
				}
				i++;
			}
			// bid is appended after the form fields, whatever keys came back.
			nameValuePair.add(new BasicNameValuePair("bid", bid));
			System.out.println("bid(form)=======" + bid);
			System.out.println("bid(form)=======" + nameValuePair.toString());

			// The upload runs asynchronously; the toast and finish happen at once without waiting
			// for its result.
			UploadTask task2 = new UploadTask(nameValuePair);
			task2.execute(URL);
			Toast.makeText(getApplicationContext(), "Updated Successfully",
					Toast.LENGTH_LONG).show();
			finish();
		}
	}
}
