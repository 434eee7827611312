/*
 * Exercises HomeActivity's dial pad under Robolectric: keys insert at the caret, clear deletes the
 * character before the caret or the selection, long presses add '+' or empty the field, and the
 * field holds at most 30 characters. The contact key first asks for READ_CONTACTS and only then
 * starts a phone pick, whose result is written into the field as digits only. setUp resets the app
 * and stores settings before building a resumed HomeActivity, so each test starts from the same
 * state. The nested provider answers the contacts query only in the pick test, where it is
 * registered.
 */
package com.pelreria.core4voip.india24;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.widget.EditText;

import com.pelreria.core4voip.india24.activity.HomeActivity;
import com.pelreria.core4voip.india24.util.DataStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;

/** The dial pad of HomeActivity. */
@RunWith(RobolectricTestRunner.class)
public class DialPadTest {
	private HomeActivity home;
	private EditText number;

	/** The contacts provider: one phone row, as a contact's number is stored. */
	public static class Contacts extends ContentProvider {
		/**
		 * Returns the same single row for any URI or selection, so the picked id 7 does not
		 * matter; the number carries '+', spaces, brackets and a dash for the app to strip.
		 */
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
			MatrixCursor cursor = new MatrixCursor(new String[] { Phone.NUMBER, Phone.TYPE });
			cursor.addRow(new Object[] { "+91 (98765) 432-10", Phone.TYPE_MOBILE });
			return cursor;
		}

		/**
		 * The other provider methods do nothing; only query is used by the pick.
		 */
		@Override public boolean onCreate() { return true; }
		@Override public String getType(Uri uri) { return Phone.CONTENT_ITEM_TYPE; }
		@Override public Uri insert(Uri uri, ContentValues values) { return null; }
		@Override public int delete(Uri uri, String s, String[] a) { return 0; }
		@Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
	}

	@Before
	public void setUp() {
		AppDriver.resetApp();
		AppDriver.storeSettings("tester", "secret", "5550100");
		// setup() runs create, start and resume, so the key listeners are attached before the
		// tests click.
		home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		number = (EditText) home.findViewById(R.id.editText);
	}

	@After
	public void tearDown() {
		AppDriver.resetApp();
	}

	@Test
	public void keysEditAtTheCaret() {
		press(R.id.One, R.id.Two, R.id.Three);
		assertField("123", 3);
		// With the caret after '1', "9*#" lands between '1' and "23", and the caret ends after the
		// insert at 4.
		number.setSelection(1);
		press(R.id.Nine, R.id.Star, R.id.Hash);
		assertField("19*#23", 4);
		// A long press on Zero inserts '+' at the caret instead of '0'.
		assertTrue(home.findViewById(R.id.Zero).performLongClick());
		assertField("19*#+23", 5);

		// With no selection, clear removes the '+' before caret 4 and moves the caret back to 4.
		press(R.id.clearBtn);
		assertField("19*#23", 4);
		// The selection 1..3 covers "9*"; clear removes it and leaves the caret at 1.
		number.setSelection(1, 3);
		press(R.id.clearBtn);
		assertField("1#23", 1);
		// At caret 0 there is nothing before it, so clear changes nothing.
		number.setSelection(0);
		press(R.id.clearBtn);
		assertField("1#23", 0);
		assertTrue(home.findViewById(R.id.clearBtn).performLongClick());
		assertField("", 0);

		// Thirty presses fill the field with "456" ten times; the 7, the 0 and the long-press '+'
		// that follow are all rejected.
		for (int i = 0; i < 10; i++) press(R.id.Four, R.id.Five, R.id.Six);
		press(R.id.Seven, R.id.Zero);
		assertTrue(home.findViewById(R.id.Zero).performLongClick());
		assertEquals("30 characters at most", 30, number.length());
		assertTrue(number.getText().toString().matches("(456){10}"));
	}

	@Test
	public void contactKeyPicksACleanedNumber() {
		String[] contacts = { Manifest.permission.READ_CONTACTS };
		press(R.id.contactBtn);
		PermissionsRequest request = shadowOf(home).getLastRequestedPermission();
		// 112 is the request code HomeActivity uses for the contacts permission.
		assertEquals(112, request.requestCode);
		assertEquals(contacts[0], request.requestedPermissions[0]);
		// Robolectric records the permission prompt as a started activity; taking it off the queue
		// lets the next line show that no pick was started yet.
		assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(home).getNextStartedActivityForResult().intent.getAction());
		assertEquals("no pick before the permission", null, shadowOf(home).peekNextStartedActivityForResult());

		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(contacts);
		// Delivering the grant starts the pick with no second key press.
		home.onRequestPermissionsResult(112, contacts, new int[] { PackageManager.PERMISSION_GRANTED });
		assertPick(shadowOf(home).getNextStartedActivityForResult());
		// Once the permission is held, the key starts the pick directly with request code 1.
		press(R.id.contactBtn);
		IntentForResult pick = shadowOf(home).getNextStartedActivityForResult();
		assertPick(pick);

		// The provider is registered only now; it is queried when the pick result arrives, not
		// when the pick starts.
		Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
		// The '1' typed first shows that the picked number replaces the whole field instead of
		// being inserted at the caret.
		press(R.id.One);
		shadowOf(home).receiveResult(pick.intent, Activity.RESULT_OK,
				new Intent().setData(ContentUris.withAppendedId(Phone.CONTENT_URI, 7)));
		// The '+' becomes "00" and the spaces, brackets and dash are dropped: "+91 (98765) 432-10"
		// becomes 0091 98765 43210, 14 characters, with the caret at the end. DataStore receives
		// the same text.
		assertField("00919876543210", 14);
		assertEquals("00919876543210", DataStore.getInstance().getEditorNumber());
	}

	private static void assertPick(IntentForResult pick) {
		assertEquals(1, pick.requestCode);
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
		assertEquals(Phone.CONTENT_TYPE, pick.intent.getType());
	}

	/**
	 * Fails as soon as a key has no click listener, because performClick returns false in that
	 * case.
	 */
	private void press(int... keys) {
		for (int key : keys) assertTrue(home.findViewById(key).performClick());
	}

	/**
	 * Checks the text and that the selection has collapsed to the caret.
	 */
	private void assertField(String text, int caret) {
		assertEquals(text, number.getText().toString());
		assertEquals(caret, number.getSelectionStart());
		assertEquals(caret, number.getSelectionEnd());
	}
}
