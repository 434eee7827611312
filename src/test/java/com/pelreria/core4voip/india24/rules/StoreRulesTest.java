/*
 * Checks the rules that parse and store the app's data under Robolectric. AuthHandler replies are
 * built by gateway() with WireRulesTest's sealing helper and auth key. SettingsHandler is checked
 * for its validation and for its round trip through SharedPreferences. CallLogEntry is checked for
 * durations and terminate reasons, and DataStore for the texts, states and call log file it
 * derives from all of these. Tests that need the controller take a fresh one from controller(), so
 * DataStore's error codes and progress steps act on it. Private timestamps are set by reflection
 * to get exact durations without waiting.
 */
package com.pelreria.core4voip.india24.rules;

import static com.pelreria.core4voip.india24.rules.WireRulesTest.AUTH_KEY;
import static com.pelreria.core4voip.india24.rules.WireRulesTest.serverSeal;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;

import com.pelreria.core4voip.india24.controller.ActivityController;
import com.pelreria.core4voip.india24.exception.HandlerException;
import com.pelreria.core4voip.india24.handler.AuthHandler;
import com.pelreria.core4voip.india24.util.CallLogEntry;

import java.net.DatagramPacket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The gateway replies, the settings, the call log entry and the texts DataStore derives from them. */
@RunWith(RobolectricTestRunner.class)
public class StoreRulesTest extends AppStateGuard {

	/** A gateway reply: AES with the auth key, padded with spaces. */
	private static DatagramPacket gateway(String text) throws Exception {
		// The text is padded with spaces and sealed with the auth key, then wrapped as a packet
		// that processResponse reads as if it had been received.
		byte[] b = serverSeal(AUTH_KEY, text.getBytes(), ' ');
		return new DatagramPacket(b, b.length);
	}

	@Test
	public void authReplyFieldsReachTheHandlerSettingsAndStore() throws Exception {
		AuthHandler a = new AuthHandler();
		// A full reply: "*" opens it, "#" closes it and "|" separates the fields.
		a.processResponse(gateway("*10.9.8.7|40000|198.51.100.20|5090|198.51.100.21|8093|http://bal.example|BrandX"
				+ "|www.footer.example|1234|160|30|0|2|1||30000|1|1|3325256711|40001||||||1#"));
		assertTrue(a.isAuthComplete());
		// One joined string compares every getter at once. Fields of 0 and 1 read back as false
		// and true where the getter is boolean.
		assertEquals("10.9.8.7:40000 198.51.100.20:5090 198.51.100.21:8093 http://bal.example 1234 160 30 false 2 true"
				+ " 30000 1 1 198.51.100.7:40001 true", a.getVpnIP() + ":" + a.getVpnPort() + " " + a.getSipIP() + ":"
				+ a.getSipPort() + " " + a.getBalanceIP() + ":" + a.getBalancePort() + " " + a.getBalanceLink() + " "
				+ a.getIvrNumber() + " " + a.getPacketSize() + " " + a.getAudioPtime() + " " + a.isUseVpn() + " "
				+ a.getPacketType() + " " + a.isPlatinum() + " " + a.getConnectionTimeout() + " " + a.getSipLogging() + " "
				+ a.getRtpLogging() + " " + a.getLocalRealIP() + ":" + a.getLocalRealPort() + " " + a.isUseTCP());
		// The brand and footer fields go to SettingsHandler, and the IVR number reaches DataStore.
		assertEquals("BrandX www.footer.example 1234", settings.getBrandName() + " " + settings.getFooter() + " " + ds.getIvrNum());
		// empty fields keep the defaults
		a = new AuthHandler();
		// Only the VPN address and port are given. The empty fields leave the defaults: SIP
		// address null, packet size 80, ptime 20, connection timeout 40000, VPN on and TCP off.
		a.processResponse(gateway("*10.9.8.7|40000||||||||||||||||||||||||#"));
		assertEquals("null 80 20 40000 true false", a.getSipIP() + " " + a.getPacketSize() + " " + a.getAudioPtime() + " "
				+ a.getConnectionTimeout() + " " + a.isUseVpn() + " " + a.isUseTCP());
	}

	@Test
	public void eachRefusalWordGivesItsMessageAndAReplyWithoutEndIsInvalid() throws Exception {
		// Each refusal word as the first field makes processResponse throw HandlerException with
		// its text and leaves authentication incomplete.
		String[][] refusals = { { "WrongOpCode", "Wrong Operator Code" }, { "notoptimized", "Country Not Optimized" },
				{ "inactive", "Operator Code Inactive" }, { "expired", "Operator Code Expired" },
				{ "exceed", "User Limit Exceeded" }, { "payment", "Dialer Payment Due" } };
		for (String[] r : refusals) {
			AuthHandler a = new AuthHandler();
			DatagramPacket p = gateway("*" + r[0] + "|refused by the gateway#");
			assertEquals(r[1], assertThrows(HandlerException.class, () -> a.processResponse(p)).getMessage());
			assertFalse(a.isAuthComplete());
		}
		// Without the closing "#", the reply is refused with IllegalArgumentException.
		DatagramPacket noEnd = gateway("*10.9.8.7|40000|no end mark");
		assertEquals("Invalid Response", assertThrows(IllegalArgumentException.class, () -> new AuthHandler().processResponse(noEnd)).getMessage());
	}

	@Test
	public void shortRepliesAreBalancesAndOnlyNumbersAreShown() throws Exception {
		AuthHandler a = new AuthHandler();
		ds.setBalanceMessage("--/--");
		// "*12.50#" is short, so it is read as a balance and stored as the balance text.
		a.processResponse(gateway("*12.50#"));
		assertEquals("12.50", ds.getBalanceMessage());
		// 16 bytes or less is a balance reply, so a refusal word there is just not a number
		a.processResponse(gateway("*expired#"));
		assertEquals("--/--", ds.getBalanceMessage());
		assertFalse(a.isAuthComplete());
		// processBalance returns the value after "*" even when no "#" follows.
		assertEquals("9.75", a.processBalance(gateway("*9.75")));
	}

	@Test
	public void settingsRefuseMissingAccountValuesAndFallBackForTheRest() throws Exception {
		// Opcode 0, an empty username and a null password are refused with their prompt texts. The
		// setters below fall back to defaults instead of refusing.
		assertEquals("Wrong operator code", assertThrows(IllegalArgumentException.class, () -> settings.setOpCode(0)).getMessage());
		assertEquals("Please enter username", assertThrows(IllegalArgumentException.class, () -> settings.setUsername("")).getMessage());
		assertEquals("Please enter password", assertThrows(IllegalArgumentException.class, () -> settings.setPassword(null)).getMessage());
		settings.setPhoneNumber("");
		assertEquals("123456", settings.getPhoneNumber());
		settings.setBrandName("");
		assertEquals("DemoBrand", settings.getBrandName());
		settings.setFooter(null);
		assertEquals("www.brand-home.example", settings.getFooter());
		// 70000 is out of range, so the default 8091 is kept.
		settings.setAuthPort(70000);
		assertEquals(8091, settings.getAuthPort());
		settings.setBrandColor("not a colour");
		assertEquals(Color.BLACK, settings.getBrandColor());
		// A negative comm type falls back to 0.
		settings.setCommType(-2);
		assertEquals(0, settings.getCommType());
		settings.setOpCode(213);
		settings.setUsername("alice");
		settings.setPassword("secret");
		// With opcode, username and password all set, the settings are valid and DataStore asks
		// for no settings view.
		assertTrue(settings.isValidSettings());
		assertFalse(ds.showSettingsView());
		set(settings, "password", "");
		// The password is cleared by reflection, past the setter's check, which makes the settings
		// invalid again.
		assertFalse(settings.isValidSettings());
	}

	@Test
	public void settingsCommitThenLoadRoundTripsAndBadStoredValuesKeepTheCurrentOnes() throws Exception {
		// The preference file that commit writes to and load reads from.
		SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("India24_Settings", Context.MODE_PRIVATE);
		settings.setOpCode(415);
		settings.setUsername("alice");
		settings.setPassword("secret");
		settings.setPhoneNumber("5550100");
		// A blank brand name is committed as the default, as the prefs check below shows.
		settings.setBrandName(" ");
		settings.setAuthPort(8093);
		settings.setBrandColor("#00FF00");
		settings.setCommType(1);
		settings.commit(prefs.edit());
		assertEquals(415, prefs.getInt("opcode", 0));
		assertEquals("DemoBrand", prefs.getString("brandName", null));
		assertEquals("#00FF00", prefs.getString("brandColor", null));
		// These values are changed after the commit, so load must restore every stored one.
		settings.setOpCode(1);
		settings.setUsername("bob");
		settings.setPhoneNumber("1");
		settings.setAuthPort(1);
		settings.setBrandColor("#FFFFFF");
		settings.setCommType(0);
		settings.load(prefs);
		// The committed values come back, along with a prefix of 0.
		assertEquals("415 alice secret 5550100 8093 1 0", settings.getOpCode() + " " + settings.getUsername() + " "
				+ settings.getPassword() + " " + settings.getPhoneNumber() + " " + settings.getAuthPort() + " "
				+ settings.getCommType() + " " + settings.getPrefix());
		// "#00FF00" loads as opaque green, 0xFF00FF00.
		assertEquals(0xFF00FF00, settings.getBrandColor());
		// A string under "opcode" and an int under "username" must not replace the current values.
		// The phone number, now missing from the file, falls back to "123456".
		prefs.edit().clear().putString("opcode", "x").putInt("username", 5).commit();
		settings.load(prefs);
		assertEquals(415, settings.getOpCode());
		assertEquals("alice", settings.getUsername());
		assertEquals("secret", settings.getPassword());
		assertEquals("123456", settings.getPhoneNumber());
		// Loading from null preferences is refused.
		assertThrows(IllegalArgumentException.class, () -> settings.load(null));
	}

	@Test
	public void callDurationCountsFromTheAnswerAndResetClearsIt() throws Exception {
		// The duration is -1 until the call is answered.
		CallLogEntry e = new CallLogEntry();
		assertEquals(-1, e.getCallDuration());
		// ringEnd is set 5 s back. With no call end the duration runs up to now, so it is at least
		// 5000 ms.
		long answered = System.currentTimeMillis() - 5000;
		set(e, "ringEnd", answered);
		int running = e.getCallDuration();
		assertTrue(running >= 5000 && running < 60000);
		set(e, "callEnd", answered + 60000);
		// Once callEnd is set, the duration is callEnd − ringEnd, here 60000 ms.
		assertEquals(60000, e.getCallDuration());
		e.resetDuration();
		assertEquals(-1, e.getCallDuration());
	}

	@Test
	public void forceExitWaitsForALongPressOfTheNumberKey() throws Exception {
		// The key press starts the timing: 50 ms is too short to force an exit, a press 3000 ms
		// old is long enough, and releasing the key turns it off again.
		ds.setStdNoPressed(true);
		Thread.sleep(50);
		assertFalse(ds.forceExit());
		set(ds, "lastTimeStdNoPressed", System.currentTimeMillis() - 3000);
		assertTrue(ds.forceExit());
		ds.setStdNoPressed(false);
		assertFalse(ds.forceExit());
	}

	@Test
	public void terminateReasonsShowTheirMessageAndOnlyEndedIsSuccess() {
		// Setting a reason also sets the status text, and only reason 4 counts as success.
		Object[][] reasons = { { 11, "Service Unavailable" }, { 6, "One Sided Call" }, { 4, "Call Ended" },
				{ 9, "User Busy" }, { 3, "Call Dropped" }, { 10, "Forbidden" }, { 8, "No Answer" },
				{ 7, "No Route Found" }, { 5, "Bad Network" }, { 1, "Call Disconnected" } };
		CallLogEntry e = new CallLogEntry();
		for (Object[] r : reasons) {
			e.setTerminateReason((Integer) r[0]);
			assertEquals(r[1], ds.getStatusMessage());
			assertEquals(r[0], e.getTerminateReason());
			assertEquals((String) r[1], (Integer) r[0] == 4, e.isSuccess());
		}
	}

	@Test
	public void errorCodesSetTheirBandStatusStateAndMessage() throws Exception {
		ActivityController c = controller();
		// code, status text (null: unchanged), error text (null: unchanged), dialer state 6 or not
		Object[][] codes = { { -10020, "Authentication Failed", "Wrong Operator Code", true },
				{ -10030, "Authentication Failed", "Operator Code Inactive", true },
				{ -10040, "Authentication Failed", "Operator Code Expired", true },
				{ -10050, "Authentication Failed", "User Limit Exceeded", true },
				{ -10051, "Authentication Failed", "Dialer Payment Due", true },
				{ -10052, "Authentication Failed", "Country Not Optimized", true },
				{ -11050, "Connection Failed", "Connection Timeout", true },
				{ -11040, "Connection Failed", "Could not connect to server", true },
				{ -12010, null, null, false },
				{ -13040, "Registration Failed", "Invalid Response", true },
				{ -13000, "Registration Failed", "Unknown Error", true },
				{ -14030, "Connection Failed", "Invalid Request", true },
				{ -15500, null, "Unknown Error", false },
				{ 0, " ", " ", false } };
		// Each round restarts at state 9 with known balance, status and error texts, so any text a
		// code leaves alone reads "before" or "1.00".
		for (Object[] r : codes) {
			c.setDialerState(9);
			ds.setBalanceMessage("1.00");
			ds.setStatusMessage("before");
			ds.setErrorMessage("before");
			ds.setErrorCode((Integer) r[0]);
			String at = "code " + r[0];
			assertEquals(at, r[0], ds.getErrorCode());
			assertEquals(at, r[1] != null ? r[1] : "before", ds.getStatusMessage());
			assertEquals(at, r[2] != null ? r[2] : "before", ds.getErrorMessage());
			assertEquals(at, (Boolean) r[3] ? 6 : 9, c.getDialerState());
			// Only codes from −12000 to −12999 reset the balance to "--/--": for example, −12010 /
			// 1000 is −12 in integer division.
			assertEquals(at, (Integer) r[0] / 1000 == -12 ? "--/--" : "1.00", ds.getBalanceMessage());
		}
		// the same code again changes nothing
		ds.setErrorCode(-11050);
		ds.setErrorMessage("kept");
		ds.setErrorCode(-11050);
		assertEquals("kept", ds.getErrorMessage());
	}

	@Test
	public void callDurationTextShowsHoursOnlyPastAnHour() throws Exception {
		ActivityController c = controller();
		// Both with no entry and with an entry that was never answered, the text is "--:--".
		assertEquals("--:--", ds.getLastCallDuration());
		CallLogEntry e = new CallLogEntry();
		set(c, "callEntry", e);
		assertEquals("--:--", ds.getLastCallDuration());
		// The first column is in ms: 65000 gives "01:05", and 3725000 is 1 h 2 min 5 s, giving
		// "01:02:05". The second column is not read.
		long[][] cases = { { 0, 0 }, { 65000, 0 }, { 3725000, 0 } };
		String[] texts = { "00:00", "01:05", "01:02:05" };
		for (int i = 0; i < cases.length; i++) {
			set(e, "ringEnd", 1000000L);
			set(e, "callEnd", 1000000L + cases[i][0]);
			assertEquals(texts[i], ds.getLastCallDuration());
		}
	}

	@Test
	public void callLogKeepsNewestFirstCutsAtFiftyLinesAndSkipsTheIvrNumber() throws Exception {
		Context ctx = RuntimeEnvironment.getApplication();
		ActivityController c = controller();
		StringBuilder old = new StringBuilder();
		// Fifty old lines, each "$$" followed by "||"-separated fields and a newline, fill the log
		// to its limit.
		for (int i = 0; i < 50; i++) old.append("$$old").append(i).append("||01/01/2020 1:00PM||00:10||0||\n");
		ds.writeFile(ctx, "CLDTL", old.toString().getBytes());
		ds.setIvrNum("1000");
		CallLogEntry e = new CallLogEntry();
		e.setNumber("5551234");
		e.setContactID("42");
		set(e, "ringEnd", 1000000L);
		set(e, "callEnd", 1065000L);
		set(c, "callEntry", e);
		// The new entry goes first and the oldest line, old49, drops out, so 50 lines remain.
		ds.entryToCallLog(ctx);
		String[] lines = new String(ds.readFile(ctx, "CLDTL")).split("\n", -1);
		assertEquals(51, lines.length); // 50 lines, the last one ended by its newline
		assertEquals("", lines[50]);
		// The new line holds "$$" and the number, date and time, the duration 01:05 from 65000 ms,
		// a 0 field and the contact ID.
		assertTrue(lines[0], lines[0].matches("\\$\\$5551234\\|\\|\\d\\d/\\d\\d/\\d{4} \\d{1,2}:\\d\\d(AM|PM|am|pm)\\|\\|01:05\\|\\|0\\|\\|42"));
		assertEquals("$$old0||01/01/2020 1:00PM||00:10||0||", lines[1]);
		assertEquals("$$old48||01/01/2020 1:00PM||00:10||0||", lines[49]);
		assertEquals("5551234", ds.getLastCallNumber());

		String before = new String(ds.readFile(ctx, "CLDTL"));
		// A call to the IVR number set above is not logged, so the file stays the same.
		e.setNumber("1000");
		ds.entryToCallLog(ctx);
		assertEquals(before, new String(ds.readFile(ctx, "CLDTL")));
		// Saving an empty log leaves no file, so reading it returns null.
		ds.saveCallLog(ctx, "");
		assertNull(ds.readFile(ctx, "CLDTL"));
	}

	@Test
	public void progressStepsRunAnEightFrameCycleWhileConnectingOrCalling() throws Exception {
		ActivityController c = controller();
		// Dialer state 7 makes the progress steps animate, and the frames below check which steps
		// are lit.
		c.setDialerState(7);
		// frame (time / 200) % 8 lights steps 1..n: 0->1, 3->4, 5->2, 7->none
		int[][] frames = { { 0, 1 }, { 600, 4 }, { 1000, 2 }, { 1400, 0 } };
		for (int[] f : frames) {
			ds.indeterminateProgress(f[0]);
			for (int step = 1; step <= 4; step++) assertEquals(f[0] + "/" + step, step <= f[1], ds.getAnimateStep(step));
		}
		// Steps 0 and 5 lie outside 1 to 4 and are never lit.
		assertFalse(ds.getAnimateStep(0));
		assertFalse(ds.getAnimateStep(5));
		// Dialer state 6 stops the animation. With dialer state 1, call state 18 animates and 19
		// does not.
		c.setDialerState(6);
		ds.indeterminateProgress(600);
		assertFalse(ds.getAnimateStep(1));
		c.setDialerState(1);
		c.setCallState(18);
		ds.indeterminateProgress(600);
		assertTrue(ds.getAnimateStep(4));
		c.setCallState(19);
		ds.indeterminateProgress(600);
		assertFalse(ds.getAnimateStep(1));
	}
}
