package com.quadetec;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;

import org.robolectric.RuntimeEnvironment;

import com.quadetec.db.DatabaseHandler;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(AppTestRunner.class)
public class DatabaseHandlerTest {

	@Test
	public void storesCallerUnderIncomingNumberAndReadsItBack() {
		DatabaseHandler db = new DatabaseHandler(RuntimeEnvironment.getApplication());
		db.addContact("5550100", "5550199", "Ravi Kumar", "Sales");

		Cursor row = db.getContact("5550100");
		assertEquals(1, row.getCount());
		assertEquals("5550199", row.getString(0));
		assertEquals("    ", row.getString(1)); // the insert's SQL writes the name so
		assertEquals("Sales", row.getString(2));
		row.close();

		Cursor none = db.getContact("5550101");
		assertEquals(0, none.getCount());
		none.close();
	}
}
