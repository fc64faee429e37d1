package com.quadetec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class SetupTest extends ServerTest {

	@Test
	public void knownEmailAndItsKeyRegisterThePhone() throws Exception {
		McubeActivity setup = Robolectric.buildActivity(McubeActivity.class).setup().get();
		submit(setup, host, "anna@shop.example");

		Intent toKey = shadowOf(setup).getNextStartedActivity();
		assertEquals(Authkey.class.getName(), toKey.getComponent().getClassName());
		assertEquals(prefs().getString("REQID", null), toKey.getStringExtra("REQUESTID"));
		assertEquals(host, prefs().getString("URL", null));
		assertTrue(setup.isFinishing());

		Authkey key = Robolectric.buildActivity(Authkey.class, toKey).setup().get();
		enterKey(key, "K-0000");
		assertEquals("Invalid Key", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(key).getNextStartedActivity());

		enterKey(key, "K-4711");
		assertEquals(Information.class.getName(),
				shadowOf(key).getNextStartedActivity().getComponent().getClassName());
		assertEquals("K-4711", prefs().getString("Authkey", null));
		assertEquals("7", prefs().getString("BID", null));
		assertEquals("3", prefs().getString("EID", null));
	}

	@Test
	public void setupSaysWhatWentWrong() throws Exception {
		McubeActivity setup = Robolectric.buildActivity(McubeActivity.class).setup().get();
		submit(setup, host, " ");
		assertEquals("All Fields Required", ShadowToast.getTextOfLatestToast());
		submit(setup, host, "nobody@shop.example");
		assertEquals("Invalid Email", ShadowToast.getTextOfLatestToast());
		submit(setup, closedHost(), "anna@shop.example");
		assertEquals("Check your internet connection", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(setup).getNextStartedActivity());
		assertFalse(setup.isFinishing());
	}

	@Test
	public void keyCheckReadsAnAnswerOnSeveralLinesAndSaysWhenNoneComes() throws Exception {
		prefs().edit().putString("URL", closedHost()).commit();
		Authkey key = Robolectric.buildActivity(Authkey.class, new Intent().putExtra("REQUESTID", "1001"))
				.setup().get();
		enterKey(key, "K-4711");
		assertEquals("Check your internet connection", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(key).getNextStartedActivity());

		prefs().edit().putString("URL", host).commit();
		serveAnswer("checkAuth2", "{\n  \"bid\": \"7\",\n  \"eid\": \"3\"\n}\n");
		enterKey(key, "K-4711");
		assertEquals(Information.class.getName(),
				shadowOf(key).getNextStartedActivity().getComponent().getClassName());
		assertEquals("7", prefs().getString("BID", null));
	}

	@Test
	public void setupClosesWithoutNetwork() {
		shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		McubeActivity setup = Robolectric.buildActivity(McubeActivity.class).setup().get();
		assertEquals("NO INTERENT CONNECTION", ShadowToast.getTextOfLatestToast());
		assertTrue(setup.isFinishing());
	}

	@Test
	public void savedKeyForwardsToInformation() {
		prefs().edit().putString("Authkey", "K-4711").commit();
		McubeActivity setup = Robolectric.buildActivity(McubeActivity.class).setup().get();
		assertEquals(Information.class.getName(),
				shadowOf(setup).getNextStartedActivity().getComponent().getClassName());
		assertTrue(setup.isFinishing());
	}

	private static void submit(McubeActivity setup, String url, String email) throws InterruptedException {
		((EditText) setup.findViewById(R.id.edt_url)).setText(url);
		((EditText) setup.findViewById(R.id.edt_email)).setText(email);
		setup.findViewById(R.id.next).performClick();
		finishTasks();
	}

	private static void enterKey(Authkey key, String authKey) throws InterruptedException {
		((EditText) key.findViewById(R.id.edit_authkey)).setText(authKey);
		key.findViewById(R.id.btn_auth_ok).performClick();
		finishTasks();
	}
}
