/*
 * Checks ActivityController against DataStore under Robolectric. Each test gets a fresh, unstarted
 * controller from the inherited controller(), which also makes DataStore forward to it. The test
 * then pushes state numbers, SIP responses, time-outs or reconnect requests into it and reads back
 * the texts and flags DataStore derives. The SIP test has no started controller, so it puts a
 * CallHandler, an RtpHandler and a CallLogEntry into the controller's private fields by
 * reflection. The last test runs HomeActivity against a ContentProvider registered under this
 * test's own authority, to cover cleaning of picked contacts and edits of the selected text by the
 * dial pad.
 */
package com.pelreria.core4voip.india24.rules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.widget.EditText;

import com.pelreria.core4voip.india24.R;
import com.pelreria.core4voip.india24.activity.HomeActivity;
import com.pelreria.core4voip.india24.controller.ActivityController;
import com.pelreria.core4voip.india24.flib.sip.address.NameAddress;
import com.pelreria.core4voip.india24.flib.sip.address.SipURL;
import com.pelreria.core4voip.india24.flib.sip.call.ExtendedCall;
import com.pelreria.core4voip.india24.flib.sip.message.Message;
import com.pelreria.core4voip.india24.flib.sip.provider.SipProvider;
import com.pelreria.core4voip.india24.handler.AuthHandler;
import com.pelreria.core4voip.india24.handler.CallHandler;
import com.pelreria.core4voip.india24.handler.RtpHandler;
import com.pelreria.core4voip.india24.handler.VpnHandler;
import com.pelreria.core4voip.india24.util.CallLogEntry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The controller's state texts, call responses, time-out and soft reconnect, and the dial pad's number edits. */
@RunWith(RobolectricTestRunner.class)
public class ControllerRulesTest extends AppStateGuard {

	@Test
	public void dialerStatesShowTheirStatusText() throws Exception {
		ActivityController c = controller();
		// Each pair is a state and the status text it must produce. -1 and 2 share a text, and
		// state 1 expects a single space rather than an empty string.
		Object[][] states = { { -1, "Please Reconnect" }, { 13, "Exiting" }, { 2, "Please Reconnect" },
				{ 3, "Selecting Network" }, { 5, "Initializing" }, { 7, "Authenticating" }, { 8, "Connecting" },
				{ 10, "Registering" }, { 1, " " } };
		for (Object[] s : states) {
			// The status is reset every round, so a text left over from the previous state cannot
			// pass the check.
			ds.setStatusMessage("before");
			c.setDialerState((Integer) s[0]);
			assertEquals("state " + s[0], s[1], ds.getStatusMessage());
			assertEquals("Unregistered", ds.getStrengthMessage());
		}
		// 6 drops the registration and the call
		c.setRegistered(true);
		c.setCallState(19);
		c.setDialerState(6);
		assertFalse(c.isRegistered());
		assertEquals(-1, c.getCallState());
		// 12 registers; entering it again while a call runs keeps the call
		c.setDialerState(12);
		assertEquals("Registered", ds.getStrengthMessage());
		assertEquals(" ", ds.getStatusMessage());
		assertTrue(c.isRegistered());
		// Coming from -1, entering 12 sets the call state to 14, which the next test shows as an
		// empty call text.
		assertEquals(14, c.getCallState());
		c.setCallState(19);
		c.setDialerState(12);
		assertEquals(19, c.getCallState());
	}

	@Test
	public void callStatesShowTheirCallText() throws Exception {
		ActivityController c = controller();
		String[] texts = { "", "Dialing...", "Calling...", "Call In Progress...", "Ringing...", "In Call", "On Hold",
				"Call Disconnecting..." };
		// The expected text is texts[state - 14], so 17 maps to index 3, "Call In Progress...". 22
		// lies past the eight texts and expects "". Every call state also sets the status to a
		// single space.
		for (int state = 14; state <= 22; state++) {
			ds.setStatusMessage("before");
			c.setCallState(state);
			assertEquals("call state " + state, state < 22 ? texts[state - 14] : "", ds.getCallStatusMessage());
			assertEquals(" ", ds.getStatusMessage());
		}
	}

	/**
	 * A minimal response: a status line with the given code and a CSeq line naming the method,
	 * with no other headers.
	 */
	private static Message response(int code, String method) {
		return new Message("SIP/2.0 " + code + " Reason\r\nCSeq: 1 " + method + "\r\n\r\n");
	}

	@Test
	public void sipResponsesMoveTheCallAndRefusalsSetTheirReason() throws Exception {
		ActivityController c = controller();
		// The finally block below halts this provider whatever the test's outcome.
		SipProvider provider = new SipProvider("127.0.0.1", 0);
		try {
			CallHandler handler = new CallHandler(provider);
			NameAddress me = new NameAddress(new SipURL("alice", "127.0.0.1"));
			// The call under test. The handler's callClient is pointed at it, so only responses
			// passed with this object count as this call's; the second ExtendedCall built below is
			// treated as another call.
			ExtendedCall call = new ExtendedCall(provider, me, "alice", null, "pw", handler);
			set(handler, "callClient", call);
			set(c, "callHandler", handler);
			set(c, "rtpHandler", new RtpHandler(c));
			CallLogEntry entry = new CallLogEntry();
			set(c, "callEntry", entry);
			// The call starts at 15. 100 then moves it to 16, and 183 moves it to 17 and stamps
			// the entry's ring start.
			c.setCallState(15);
			// a response for another call is not this call's
			c.sipResponseReceived(new ExtendedCall(provider, me, "alice", null, "pw", handler), response(486, "INVITE"), "");
			assertEquals(15, c.getCallState());
			c.sipResponseReceived(call, response(100, "INVITE"), "");
			assertEquals(16, c.getCallState());
			c.sipResponseReceived(call, response(183, "INVITE"), "");
			assertEquals(17, c.getCallState());
			assertEquals("Call In Progress...", ds.getCallStatusMessage());
			assertTrue(entry.getRingStart() > 0);
			// Cleared first, so the isCallEnded check after the 486 proves that the refusal itself
			// ended the call.
			ds.setCallEnded(false);
			// 486 returns the call to 14, records 486 as the last status and sets terminate reason
			// 9, whose text is "User Busy".
			c.sipResponseReceived(call, response(486, "INVITE"), "");
			assertEquals(14, c.getCallState());
			assertEquals(486, c.getLastSipStatus());
			assertEquals(9, entry.getTerminateReason());
			assertEquals("User Busy", ds.getStatusMessage());
			assertTrue(ds.isCallEnded());
			// a message without a status line fails the call with the plain reason
			set(handler, "callClient", call);
			c.setCallState(16);
			// A request line where a status line belongs: the last status reads 0, the reason is 1
			// and the status text is "Call Disconnected".
			c.sipResponseReceived(call, new Message("BYE sip:alice@127.0.0.1 SIP/2.0\r\nCSeq: 2 BYE\r\n\r\n"), "");
			assertEquals(14, c.getCallState());
			assertEquals(0, c.getLastSipStatus());
			assertEquals(1, entry.getTerminateReason());
			assertEquals("Call Disconnected", ds.getStatusMessage());
			// an INVITE that can't be built ends the call as a failed one
			CallHandler failing = new CallHandler(new SipProvider("127.0.0.1", 0) {
				// Throwing here makes building the INVITE fail inside invite().
				public String getViaAddress() {
					throw new IllegalStateException("no address");
				}
			});
			set(c, "callHandler", failing);
			ds.setCallEnded(false);
			// The loop below polls isCallEnded every 20 ms for at most 100 rounds, about two
			// seconds, so an ending reported after invite returns still passes.
			failing.invite(14, "alice", "alice", "alice", "127.0.0.1", 5060, "127.0.0.1", 5060, "127.0.0.1", 5060, 4000);
			for (int i = 0; i < 100 && !ds.isCallEnded(); i++) Thread.sleep(20);
			assertTrue(ds.isCallEnded());
			assertEquals(14, c.getCallState());
			assertFalse(failing.isCallOnGoing());
		} finally {
			provider.halt();
		}
	}

	@Test
	public void timeOutDropsTheConnectionAndAsksForASoftReconnectUnlessACallRuns() throws Exception {
		ActivityController c = controller();
		ds.setGsmActive(false);
		// Dialer state 9 with GSM inactive: timeOut(-11050) returns 0, sets "Connection Timeout"
		// and requests an automatic soft reconnect.
		c.setDialerState(9);
		assertEquals(0, c.timeOut(-11050));
		assertEquals("Connection Timeout", ds.getErrorMessage());
		assertTrue(c.doReconnect());
		assertTrue(c.isAutoReconnect());
		// Cleared here so the next step can show that the two-argument form with false sets the
		// same error but leaves doReconnect off.
		c.setDoReconnect(false);
		assertEquals(0, c.timeOut(-10060, false));
		assertEquals("Connection Timeout", ds.getErrorMessage());
		assertFalse(c.doReconnect());

		// The handlers are put in by reflection, so timeOut has last receive times to update while
		// a call runs.
		AuthHandler auth = new AuthHandler();
		VpnHandler vpn = new VpnHandler();
		set(c, "authHandler", auth);
		set(c, "vpnHandler", vpn);
		c.setDialerState(9);
		// With call state 19, timeOut returns -1 and leaves the dialer state, call state and error
		// text unchanged. It requests no reconnect and leaves both handlers with a positive last
		// receive time.
		c.setCallState(19);
		ds.setErrorMessage("in call");
		assertEquals(-1, c.timeOut(-11050));
		assertEquals(9, c.getDialerState());
		assertEquals(19, c.getCallState());
		assertEquals("in call", ds.getErrorMessage());
		assertFalse(c.doReconnect());
		assertTrue(auth.getLastRecvTime() > 0 && vpn.getLastRecvTime() > 0);
	}

	@Test
	public void softReconnectTriggersTwiceThenRestsUntilRegisteredAgain() throws Exception {
		ActivityController c = controller();
		// The expected reconnect request per try: tries 1 and 2 trigger, try 3 does not, and try 4
		// triggers again as the first of a new round.
		boolean[] expected = { true, true, false, true };
		for (int i = 0; i < expected.length; i++) {
			c.setDoReconnect(false);
			c.softReconnect();
			assertEquals("try " + (i + 1), expected[i], c.doReconnect());
			assertEquals("try " + (i + 1), expected[i], c.isAutoReconnect());
		}
		c.softReconnect(); // the second of this round
		// Entering 12 resets the count, so the next try triggers even though this round has
		// already used both of its tries.
		c.setDialerState(12);
		c.setDoReconnect(false);
		c.softReconnect();
		assertTrue(c.doReconnect());
	}

	/** Contacts whose number is the last segment of the picked URI. */
	public static class Contacts extends ContentProvider {
		/**
		 * Returns one row whatever the query: the URI's decoded last segment in the first
		 * projected column and 2 in the second. The projection must therefore have exactly two
		 * columns.
		 */
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor c = new MatrixCursor(projection);
			c.addRow(new Object[] { uri.getLastPathSegment(), 2 });
			return c;
		}

		public boolean onCreate() { return true; }
		public String getType(Uri uri) { return null; }
		public Uri insert(Uri uri, ContentValues values) { return null; }
		public int delete(Uri uri, String s, String[] a) { return 0; }
		public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
	}

	@Test
	public void pickedNumbersAreCleanedAndSelectionsAreReplacedOrDeleted() {
		// READ_CONTACTS is granted for the contact pick. The provider is registered under the
		// authority that the picked URIs below use.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
		Robolectric.setupContentProvider(Contacts.class, "india24.rules.contacts");
		ds.setCallNotLogged(false); // what the home screen's timer would act on
		ds.setLastCallNumber("");
		// setup() takes the activity through create, start and resume before the clicks.
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		try {
			EditText field = home.findViewById(R.id.editText);
			// For the first pick, the leading "+" becomes "00", the digits, "*" and "#" are kept,
			// and spaces, brackets, "-" and letters are dropped, giving "001555012*3#" with the
			// cursor at 12. The second pick has nothing dialable and must leave that text and
			// cursor as they are.
			for (String picked : new String[] { "+1 (555) 01-2*3#x", "call me" }) {
				home.findViewById(R.id.contactBtn).performClick();
				Intent pick = shadowOf(home).getNextStartedActivityForResult().intent;
				// Started activities are popped until the ACTION_PICK one appears, skipping any
				// others the screen started first.
				while (!Intent.ACTION_PICK.equals(pick.getAction()))
					pick = shadowOf(home).getNextStartedActivityForResult().intent;
				shadowOf(home).receiveResult(pick, Activity.RESULT_OK,
						new Intent().setData(Uri.parse("content://india24.rules.contacts/" + Uri.encode(picked))));
				// nothing dialable leaves the field as it was
				assertEquals("001555012*3#", field.getText().toString());
				assertEquals(12, field.getSelectionStart());
			}
			// A key press replaces the selection. With "12345" and indices 1 to 3 selected,
			// pressing 9 gives "1" + "9" + "45", with the cursor after the 9 at 2.
			field.setText("12345");
			field.setSelection(1, 3);
			home.findViewById(R.id.Nine).performClick();
			assertEquals("1945", field.getText().toString());
			assertEquals(2, field.getSelectionStart());
			field.setSelection(1, 3);
			// Clear with a selection deletes only that selection: "1945" without indices 1 to 3 is
			// "15", with the cursor at 1.
			home.findViewById(R.id.clearBtn).performClick();
			assertEquals("15", field.getText().toString());
			assertEquals(1, field.getSelectionStart());
			// With the cursor at 0 there is nothing before it to delete, so clear leaves "15".
			field.setSelection(0);
			home.findViewById(R.id.clearBtn).performClick();
			assertEquals("15", field.getText().toString());
		} finally {
			home.finish();
		}
	}
}
