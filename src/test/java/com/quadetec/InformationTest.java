package com.quadetec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.Menu;
import android.widget.TextView;

import java.io.FileWriter;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenu;

public class InformationTest extends ServerTest {

	@Test
	public void confirmationWritesTheBusinessNumbers() throws Exception {
		register(host);
		Information info = Robolectric.buildActivity(Information.class).setup().get();
		finishTasks();
		String text = ((TextView) info.findViewById(R.id.text_info)).getText().toString();
		assertTrue(text.startsWith("Your mobile is now registered"));
		assertEquals("5550100,5550101", listedNumbers());
	}

	@Test
	public void failedNumberListKeepsTheFile() throws Exception {
		try (FileWriter out = new FileWriter(numbersFile())) {
			out.write("5550100\n");
		}
		register(host);
		prefs().edit().putString("BID", "8").commit(); // a business the server doesn't know
		Robolectric.buildActivity(Information.class).setup();
		finishTasks();
		register(closedHost());
		Robolectric.buildActivity(Information.class).setup();
		finishTasks();
		assertEquals("5550100", listedNumbers());
	}

	@Test
	public void reconfigureRemovesTheKeyAndReopensSetup() throws Exception {
		register(host);
		Information info = Robolectric.buildActivity(Information.class).setup().get();
		finishTasks();
		select(info, "Reconfigure");

		assertFalse(prefs().contains("Authkey"));
		Intent setup = shadowOf(info).getNextStartedActivity();
		assertEquals(McubeActivity.class.getName(), setup.getComponent().getClassName());
		assertTrue(info.isFinishing());
		assertFalse(Robolectric.buildActivity(McubeActivity.class, setup).setup().get().isFinishing());
	}

	@Test
	public void refreshWritesTheFileAgainAndCloses() throws Exception {
		register(host);
		Information info = Robolectric.buildActivity(Information.class).setup().get();
		finishTasks();
		assertTrue(numbersFile().delete());

		select(info, "Refresh");
		assertTrue(info.isFinishing());
		finishTasks();
		assertEquals("5550100,5550101", listedNumbers());
	}

	/** Picks the menu item with this title, as a tap in the options menu does. */
	private static void select(Information info, String title) {
		Menu menu = new RoboMenu(info);
		info.onCreateOptionsMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			if (menu.getItem(i).getTitle().equals(title)) {
				info.onOptionsItemSelected(menu.getItem(i));
			}
		}
	}
}
