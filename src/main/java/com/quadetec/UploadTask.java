/*
 * Sends a call update as a form-encoded POST off the UI thread and returns either the target URL
 * or a marker string taken from the reply. The caller supplies the form pairs to the constructor
 * and the host as the first argument to execute.
 */
package com.quadetec;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Posts the given form pairs to updateCall on the host passed to execute(), on a background thread.
 */
public class UploadTask extends AsyncTask<String, String, String>{

	/**
	 * Encoded into the request body on each run of doInBackground.
	 */
	private final List<NameValuePair> list;

	public UploadTask(List<NameValuePair> list) {
		this.list = list;
	}

	@Override
	protected String doInBackground(String... params) {
		// The host saved under "URL", handed over by Form's saveFormData.
		String url = "https://" + params[0] + "/app/updateCall/json";
		try {
			HttpClient httpclient = new DefaultHttpClient();
			HttpPost httppost = new HttpPost(url);
			try {
				httppost.setEntity(new UrlEncodedFormEntity(list));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			// Execute HTTP Post Request

			HttpResponse response = httpclient.execute(httppost);
			// A null response is turned into an exception so it takes the same path as other
			// failures.
			if (response == null) {
				throw new Exception();
			}
			HttpEntity httpEntity = response.getEntity();

			BufferedReader in = new BufferedReader(new InputStreamReader(
					httpEntity.getContent()));
			StringBuffer sb = new StringBuffer("");
			String line = "";
			String page = "";
			String NL = System.getProperty("line.separator");
			while ((line = in.readLine()) != null) {
				// The first line containing "erroe" stops reading and returns that string, letting
				// a caller tell this reply apart from the URL returned otherwise.
				if (line.contains("erroe")) {
					return "erroe";

				}
				sb.append(line + NL);
				page = sb.toString();
				System.out.println("page========" + page);
			}

		} catch (Exception e) {
		}

		// Reached both after a fully read reply and after any exception, so either case returns
		// the URL.
		return url;
	}

}
