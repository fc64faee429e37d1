/*
 * Reacts to phone-state broadcasts by registering a call-state listener. While a call rings, the
 * listener checks the caller against a comma-separated number list in a text file on external
 * storage. On a match with the device online, PopTask looks up caller details over HTTPS, shows a
 * placeholder toast and starts a Handler loop that re-shows it every 3.3 seconds, then fills it
 * with the fetched name, number and group. When a rung call is answered or ends, the listener
 * resets the shared flags, stops the loop and cancels the toast; answering may also open the Form
 * activity.
 */
package com.brarerel;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.quadetec.Form;
import com.quadetec.InternetConnection;
import com.quadetec.Popup;
import com.quadetec.R;
import com.quadetec.db.DatabaseHandler;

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

public class PhoneStateReceiver extends BroadcastReceiver {

	private Context context;
	/**
	 * Static, so it survives across receiver instances; true means the next ringing state may
	 * start a lookup, and it is set back to true when a rung call is answered or ends.
	 */
	public static boolean hasAlreadyRinged = true;
	boolean ringing = false;
	private boolean match;
	private Toast toast;
	private TextView userText;
	private View view;
	String number;
	String callid;
	String name;
	private static Activity informationActivity;
    /**
     * Stores an activity that the background lookup finishes once it has handled the response.
     */
    public static void setInformationActivity(Activity activity) {
            informationActivity = activity;
    }
     public static Popup popUp;
	 DatabaseHandler db;
	 private String inComingNo;
	 String incomingNo;
	 static JSONObject jObj = null;
	 String address, email, group;
	 String page = "";
	 BufferedReader in = null;
	 JSONObject json = null;
	
	@Override
	public void onReceive(Context context, Intent intent) {
			
		Log.e("reciecer","reciever");
		
		this.context = context;
		
	    // A new listener is registered on every broadcast received, and it works on this
	    // receiver's context and fields.
	    MyPhoneStateListener phoneListener = new MyPhoneStateListener();
		TelephonyManager telephony = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
		telephony.listen(phoneListener, PhoneStateListener.LISTEN_CALL_STATE);
		
		
	}
	
	private class MyPhoneStateListener extends PhoneStateListener {

		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
			
			if (state == TelephonyManager.CALL_STATE_RINGING) {
				InternetConnection IC = new InternetConnection(context);
				  
				// Kept for the "On behalf of" line of the toast text.
				inComingNo = incomingNumber;
				ringing = true;

				
				// Only the first ringing callback per call does the work below; repeats are
				// blocked until the call is answered or goes idle.
				if (hasAlreadyRinged) {
					
					hasAlreadyRinged = false;

					System.out.println("ringing");
					
					SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
					SharedPreferences.Editor edi = pref.edit();
					// commit writes synchronously, so the number is saved before the lookup
					// starts.
					edi.putString("INCOMINGNUMBER", incomingNumber);
					edi.commit();
										 
					  String fileName = "vmc_file.txt";
					  File sdcard = Environment.getExternalStorageDirectory();
					  
					  //Get the text file
					  File file = new File(sdcard, fileName);

					  //Read text from file
					 
					  try {
						  BufferedReader br = new BufferedReader(new FileReader(file));
						  // The file holds one comma-separated line of numbers; incomingNumber
						  // must match an entry exactly, with no trimming or normalising. A
						  // missing file or empty or unreadable first line skips the match.
						  String data = br.readLine();
						  System.out.println("data: " +data);

						  String[] numbers = data == null ? new String[0] : data.split(",");
						 
						  for(String number: numbers){
							  if (incomingNumber.equals(number)){
								  match = true;
							  }
						  }
						  br.close();
					  } catch (IOException e) {
					      e.printStackTrace();
					  }
										 
					
					Log.e("IC: ",""+(IC==null));
					  
					  // A matching caller with no connection gets a short notice instead, and
					  // match is cleared so no popup is built.
					  if(match && IC.chkStatus(context)==false) {
						 
						  Log.e("no connection", "No connection");
					      Toast.makeText(context, "No internet connection...", Toast.LENGTH_LONG).show();
					      match = false;
					  }
					 
					  
					  if (match) {
							Log.e("match", "match");
						  												
							// The toast carries the inflated popup layout; userText is the
							// TextView that the progress and result steps write into.
							toast = new Toast(context);         
							toast.setDuration(Toast.LENGTH_LONG); 
									        
							toast.setGravity(Gravity.TOP|Gravity.FILL_HORIZONTAL,0,0); 
							LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE); 
										        
							view = inflater.inflate(R.layout.popup, null);
							   
							userText = view.findViewById(R.id.tx);			   
							toast.setView(view);
							// This gravity replaces the one set above before the toast is first
							// shown.
							toast.setGravity(Gravity.CENTER_VERTICAL,0,0);
							
							// Runs the lookup; its publishProgress call shows the first toast on
							// the UI thread.
							new PopTask().execute();
					  }
					   
				}
				
			}

			// Answering a call that rang ends the popup: flags go back to their idle values so the
			// next ring can start a new lookup.
			if (state == TelephonyManager.CALL_STATE_OFFHOOK && ringing) {

				hasAlreadyRinged = true;
				ringing = false;
				toastShown = false;
				// Form opens only when its status is NOTACTIVE; setting ACTIVE first keeps later
				// off-hook events from opening it again while that status holds.
				if("NOTACTIVE".equals(Form.STATUS)){
							
					Form.STATUS = "ACTIVE";
					
					Intent i = new Intent(context, Form.class);
					i.putExtra("telnumber", incomingNumber);
					
					// Needed because the context here comes from a broadcast, not from an
					// activity.
					i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					context.startActivity(i);
					System.out.println("recieving");
				}
				
				if (handler != null) {
					handler.removeCallbacks(runnable);

                }
				
				// A value at or above 25000 stops the runnable from reposting itself if it still
				// runs.
				toastDuration = 26000;
				if (toast != null) {
					toast .cancel();
				}
				match = false;
				name = null;
				number = null;
				group = null;
					
			} else if (state == TelephonyManager.CALL_STATE_IDLE && ringing) {
					
				// A rung call that goes idle without being answered gets the same reset, and the
				// Popup screen is closed if it is open.
				ringing = false;
				name = null;
				number = null;
				group=null;
				hasAlreadyRinged = true;
				toastShown = false;
				System.out.println("reject");
				
				if (Popup.popUp != null){
					Popup.popUp.finish();
				}
				
				if (handler != null) {
					handler.removeCallbacks(runnable);

                }
				
				toastDuration = 26000;
				if (toast != null) {
					toast .cancel();
				}
				match = false;
				
							
			}

		}
	}
	/**
	 * Counter for the repeat loop in runnable, stepped up by 3300 ms per re-show.
	 */
	private long toastDuration = 3300;

	
	/**
	 * Lookup task: doInBackground fetches and parses the caller data, onProgressUpdate shows the
	 * placeholder toast, and onPostExecute writes the result into it.
	 */
	class PopTask extends AsyncTask<String, String, String>{
		
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			Log.e("post execute",""+toastShown);
						
			// toastShown is set true in doInBackground and back to false when the call is answered
			// or ends, so a result arriving after the call is over is not shown; at least one of
			// the three fields must have been filled.
			if ((number != null || name !=null || group != null ) && toastShown ) {
				
				// A null name becomes a single space, so the shorter text without a Name line
				// appears only when the server sends an empty name.
				if (name == null)
					name = " ";
				
				System.out.println("1."+inComingNo+" 2. "+number+" 3. "+name +" 4. "+group);
				Log.e("name", "t: " + (name == null));
				if(name.length()>0){
					userText.setText("Call from: "+number+"\nName: "+name+"\nGroup: "+group+"\nOn behalf of "+inComingNo);
				} else {
					userText.setText("Call from: "+number+"\nGroup: "+group+"\nOn behalf of "+inComingNo);
				}
				toast.show();
			}
			
		}

		
		@Override
		protected String doInBackground(String... params) {
			// Restarts the repeat count and marks the toast as active for onPostExecute.
			toastDuration = 3300;
			toastShown = true;
			
			Log.e("employee", "doesnot exist");
			publishProgress("  Fetching caller data...");
				
					
					SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
					String bid = preferences.getString("BID", "");
					String eid = preferences.getString("EID", "");
					String URL = preferences.getString("URL", "");
					
					try{
				
						HttpClient httpclient = new DefaultHttpClient();
							
						// The host comes from the URL preference; bid and eid are posted as a form
						// body.
						String uri1 ="https://"+URL+"/app/getDetail/json";
						HttpPost httppost = new HttpPost(uri1);
						List < NameValuePair > nameValuePair = new ArrayList < NameValuePair > (2);
						nameValuePair.add(new BasicNameValuePair("bid", bid));
						nameValuePair.add(new BasicNameValuePair("eid", eid));
												
						try {
							httppost.setEntity(new UrlEncodedFormEntity(nameValuePair));
						} catch (UnsupportedEncodingException e1) {
							e1.printStackTrace();
						}

						HttpResponse response = httpclient.execute(httppost);

						HttpEntity entity = response.getEntity();

						in = new BufferedReader(new InputStreamReader(entity.getContent()));
										
						String line = "";
						StringBuffer sb = new StringBuffer("");
						String nl = System.getProperty("line.separator");
						while ((line = in.readLine()) != null) {
							sb.append(line + nl);
							page = sb.toString();
							page= "{services:[" + page + "]}";
							System.out.println("page(pop)========="+page);
						}
						// wrap the response body in a "services" array
						page = sb.toString();
						page= "{services:[" + page + "]}";
						// Wrapping lets a body holding one object, or several comma-separated
						// objects, parse as an array, e.g. {a},{b} becomes {services:[{a},{b}]}.
						json = new JSONObject(page);

					}
					
						catch(ClientProtocolException cpe){
							// Every failure is only printed; if json was never set, size below
							// stays 0 and the fields keep their earlier values.
							cpe.printStackTrace();
						}catch(IOException ioe){
							ioe.printStackTrace();
						}catch(JSONException jsone){
							jsone.printStackTrace();
						}catch(Exception e){
							e.printStackTrace();
						}
					
						JSONArray the_json_array = null;

						try {
							if (json != null) {
								the_json_array = json.getJSONArray("services");
							}
						} catch (JSONException e1) {
							e1.printStackTrace();
						}

						int size = the_json_array == null ? 0 : the_json_array.length();
						JSONObject another_json_object;
						// Each entry overwrites name, number and group, so with two entries the
						// second one's values are shown; an entry missing a key keeps whatever was
						// set before the failing getString.
						for (int i = 0; i < size; i++) {
							try {
								another_json_object = the_json_array.getJSONObject(i);
								name = another_json_object.getString("name");
								number = another_json_object.getString("number");
								group = another_json_object.getString("groupname");
								Log.e("background", number);
							} catch (JSONException e1) {
								e1.printStackTrace();
							}

						}
						
					// Closes the activity registered through setInformationActivity, if there is
					// one.
					if(informationActivity != null){
						informationActivity.finish();
					}
								
					return URL;

		}
		
		

		@Override
		protected void onProgressUpdate(String... values) {
			super.onProgressUpdate(values);
			
			// values[0] is the placeholder text passed to publishProgress.
			userText.setText(values[0]);
			toast.show();
			
			// A new Handler is created per lookup, and the first repeat is scheduled 3300 ms
			// later.
			handler = new Handler();
			handler.postDelayed(runnable, 3300);
						
		}
		
	}
	
	private Handler handler;
	private boolean toastShown = true;
			/**
			 * Re-shows the toast and reposts itself while toastDuration is below 25000: from 3300
			 * it steps to 6600, 9900, and so on up to 23100 and then 26400, so it runs eight
			 * times, the last about 26.4 s after the first show, before stopping.
			 */
			private Runnable runnable = new Runnable() {
			
			@Override
			public void run() {
				toast.show();	
				if (toastDuration<25000){
				toastDuration = toastDuration + 3300;
				handler.postDelayed(runnable, 3300);
				}
				
			}
		};

	
}
