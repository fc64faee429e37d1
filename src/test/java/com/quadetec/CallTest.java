package com.quadetec;

import static android.telephony.TelephonyManager.CALL_STATE_IDLE;
import static android.telephony.TelephonyManager.CALL_STATE_OFFHOOK;
import static android.telephony.TelephonyManager.CALL_STATE_RINGING;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.telephony.TelephonyManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brarerel.PhoneStateReceiver;

import java.io.FileWriter;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Calls through the business's numbers 5550100 and 5550101; the latest caller is Ravi Kumar. */
public class CallTest extends ServerTest {

	private static final String CALLER = "Call from: 5550199\nName: Ravi Kumar\nGroup: Sales\nOn behalf of ";

	@Before
	public void registeredPhone() throws Exception {
		register(host);
		try (FileWriter out = new FileWriter(numbersFile())) {
			out.write("5550100,5550101\n");
		}
		PhoneStateReceiver.hasAlreadyRinged = true;
		PhoneStateReceiver.setInformationActivity(null);
		Form.STATUS = "NOTACTIVE";
		Popup.popUp = null;
		new PhoneStateReceiver().onReceive(app, new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
	}

	@Test
	public void listedCallShowsTheRealCaller() throws Exception {
		call(CALL_STATE_RINGING, "5550100");
		assertEquals(CALLER + "5550100", toastText());
	}

	@Test
	public void unlistedOrOfflineCallsLookNothingUp() throws Exception {
		call(CALL_STATE_RINGING, "5550999");
		assertEquals(0, ShadowToast.shownToastCount());
		call(CALL_STATE_IDLE, null);

		shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		call(CALL_STATE_RINGING, "5550100");
		assertEquals("No internet connection...", ShadowToast.getTextOfLatestToast());
		assertEquals(1, ShadowToast.shownToastCount());
	}

	@Test
	public void answeredCallOpensTheFormThatUpdatesTheCall() throws Exception {
		Form form = answer();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		LinearLayout rows = dialog.findViewById(R.id.formxml);
		assertEquals(6, rows.getChildCount());
		assertEquals("5550199", field(rows, "number").getText().toString());

		field(rows, "name").setText("Ravi K. Sharma");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		finishTasks();
		assertEquals("Updated Successfully", ShadowToast.getTextOfLatestToast());
		assertTrue(form.isFinishing());
		assertEquals("5550199\nRavi K. Sharma\nSales", overlayText("5550100"));
	}

	@Test
	public void rejectClosesTheFormAndSendsNothing() throws Exception {
		Form form = answer();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		field(dialog.findViewById(R.id.formxml), "name").setText("Ravi K. Sharma");
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		finishTasks();
		assertTrue(form.isFinishing());
		assertEquals("5550199\nRavi Kumar\nSales", overlayText("5550100"));
	}

	@Test
	public void formClosesWithoutACallerAndReadsAnAnswerOnSeveralLines() throws Exception {
		prefs().edit().putString("INCOMINGNUMBER", "5550100").putString("EID", "4").commit(); // no calls: erroe
		assertTrue(form(new Intent()).isFinishing());
		register(closedHost());
		assertTrue(form(new Intent()).isFinishing());

		register(host);
		serveAnswer("getDetail", "{\n  \"callid\": \"901\",\n  \"number\": \"5550199\"\n}\n");
		form(new Intent());
		LinearLayout rows = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.formxml);
		assertEquals("5550199", field(rows, "number").getText().toString());
	}

	@Test
	public void emptyNumberListMatchesNoCall() throws Exception {
		new FileWriter(numbersFile()).close();
		call(CALL_STATE_RINGING, "5550100");
		assertEquals(0, ShadowToast.shownToastCount());
		assertTrue(overlay("5550100").isFinishing());
		assertTrue(form(new Intent()).isFinishing());
	}

	@Test
	public void callAnsweredWhileAFormIsOpenStopsItsToastAndItsMatch() throws Exception {
		call(CALL_STATE_RINGING, "5550100");
		call(CALL_STATE_OFFHOOK, null);
		call(CALL_STATE_RINGING, "5550101");
		Toast second = ShadowToast.getLatestToast();
		call(CALL_STATE_OFFHOOK, null);
		assertTrue(shadowOf(second).isCancelled());

		call(CALL_STATE_IDLE, null);
		int shown = ShadowToast.shownToastCount();
		call(CALL_STATE_RINGING, "5550999");
		assertEquals(shown, ShadowToast.shownToastCount());
	}

	@Test
	public void missedCallClosesTheOverlayAndTheNextCallRingsAfresh() throws Exception {
		Popup overlay = overlay("5550100");
		call(CALL_STATE_RINGING, "5550100");
		Toast first = ShadowToast.getLatestToast();
		call(CALL_STATE_IDLE, null);
		assertTrue(shadowOf(first).isCancelled());
		assertTrue(overlay.isFinishing());

		call(CALL_STATE_RINGING, "5550101");
		assertNotSame(first, ShadowToast.getLatestToast());
		assertEquals(CALLER + "5550101", toastText());
	}

	@Test
	public void overlayShowsTheCallerOfAListedNumber() throws Exception {
		assertEquals("5550199\nRavi Kumar\nSales", overlayText("5550100"));
	}

	@Test
	public void overlayClosesForAnUnlistedNumberOrAnUnreachableServer() throws Exception {
		assertTrue(overlay("5550999").isFinishing());

		register(closedHost());
		Popup overlay = overlay("5550100");
		assertEquals("Internet connection is slow.Unable to fetch caller data.",
				ShadowToast.getTextOfLatestToast());
		assertTrue(overlay.isFinishing());
	}

	private void call(int state, String number) throws InterruptedException {
		shadowOf(app.getSystemService(TelephonyManager.class)).setCallState(state, number);
		finishTasks();
	}

	private static String toastText() {
		return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.tx)).getText().toString();
	}

	/** Rings 5550100, answers, and opens the Form that the receiver starts. */
	private Form answer() throws InterruptedException {
		call(CALL_STATE_RINGING, "5550100");
		call(CALL_STATE_OFFHOOK, null);
		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals(Form.class.getName(), started.getComponent().getClassName());
		return form(started);
	}

	private Form form(Intent intent) throws InterruptedException {
		Form form = Robolectric.buildActivity(Form.class, intent).setup().get();
		finishTasks();
		return form;
	}

	/** The field in the form's row labelled key. */
	private static EditText field(LinearLayout rows, String key) {
		for (int i = 0; i < rows.getChildCount(); i++) {
			LinearLayout row = (LinearLayout) rows.getChildAt(i);
			if (((TextView) row.getChildAt(0)).getText().toString().equals(key)) {
				return (EditText) row.getChildAt(1);
			}
		}
		throw new AssertionError("no field " + key);
	}

	private Popup overlay(String number) throws InterruptedException {
		Popup overlay = Robolectric.buildActivity(Popup.class, new Intent().putExtra("telno", number))
				.setup().get();
		finishTasks();
		return overlay;
	}

	private String overlayText(String number) throws InterruptedException {
		return ((TextView) overlay(number).findViewById(R.id.tx)).getText().toString();
	}
}
