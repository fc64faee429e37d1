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
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.widget.TextView;

import com.brarerel.PhoneStateReceiver;

import java.io.BufferedReader;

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
		TextView txt = (TextView) findViewById(R.id.text_info);
		txt.setText(text);

		// Passes this instance to PhoneStateReceiver through its static setter.
		PhoneStateReceiver.setInformationActivity(this);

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
