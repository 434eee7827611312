package com.pelreria.core4voip.india24;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ListView;

import com.pelreria.core4voip.india24.activity.CallActivity;
import com.pelreria.core4voip.india24.activity.CallLogActivity;
import com.pelreria.core4voip.india24.activity.HomeActivity;
import com.pelreria.core4voip.india24.activity.MenuActivity;
import com.pelreria.core4voip.india24.base.utility.FTimerScheduler;
import com.pelreria.core4voip.india24.controller.ActivityController;
import com.pelreria.core4voip.india24.standin.StandInServer;
import com.pelreria.core4voip.india24.util.DataStore;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.util.ReflectionHelpers;

/** Calls, the in-call keys, the call log, IVR, reconnect and mobile calls. */
@RunWith(RobolectricTestRunner.class)
public class CallTest extends StandInAppBase {
	/** Bytes played and the loudness (RMS) of the last buffer written to an AudioTrack. */
	private final AtomicLong played = new AtomicLong();
	private volatile double playedRms;
	private final ShadowAudioTrack.OnAudioDataWrittenListener player = (track, data, format) -> {
		double sum = 0;
		for (int i = 0; i + 1 < data.length; i += 2) {
			short s = (short) ((data[i] & 0xff) | (data[i + 1] << 8));
			sum += s * (double) s;
		}
		playedRms = Math.sqrt(sum / Math.max(1, data.length / 2));
		played.addAndGet(data.length);
	};

	/** The microphone: a 400 Hz tone at 8 kHz, 16-bit, in real time. */
	@Before
	public void microphoneAndSpeaker() {
		final long[] t = { 0 };
		ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInByteArray(byte[] b, int offset, int size, boolean blocking) {
				int n = Math.min(size, 320) & ~1;
				for (int i = 0; i < n; i += 2) {
					short s = (short) (8000 * Math.sin(2 * Math.PI * 400 * t[0]++ / 8000.0));
					b[offset + i] = (byte) s;
					b[offset + i + 1] = (byte) (s >> 8);
				}
				try {
					Thread.sleep(n / 16);
				} catch (InterruptedException e) {
				}
				return n;
			}
		});
		ShadowAudioTrack.addAudioDataListener(player);
	}

	@After
	public void removeSpeaker() {
		ShadowAudioTrack.removeAudioDataListener(player);
	}

	/**
	 * A call from the dial pad rings, is answered and counts its duration;
	 * the tone from the microphone goes out as RTP and its echo is played; DTMF, mute, hold,
	 * resume and speaker work; End sends BYE; the balance is asked again; the call is logged
	 * first in the CLDTL file, which keeps 50 lines; the call log lists it and a tap returns the
	 * number to the dial pad.
	 */
	@Test
	public void answeredCallCarriesAudioAndIsLogged() throws Exception {
		StringBuilder old = new StringBuilder();
		for (int i = 0; i < 50; i++) old.append("$$90000").append(i < 10 ? "0" : "").append(i).append("||01/01/2020 1:00PM||00:05||0||\n");
		FileOutputStream out = RuntimeEnvironment.getApplication().openFileOutput("CLDTL", Context.MODE_PRIVATE);
		out.write(old.toString().getBytes(StandardCharsets.US_ASCII));
		out.close();
		launchRegistered();

		dial("23");
		click(R.id.callBtn);
		CallActivity call = (CallActivity) app.current();
		assertEquals("23", text(R.id.numberText));
		assertTrue(lastRequest("INVITE").startsWith("INVITE sip:23@"));
		waitFor("Ringing", 3000, () -> text(R.id.callStatusText).equals("Ringing..."));
		waitFor("In Call", 5000, () -> text(R.id.callStatusText).equals("In Call"));
		waitFor("a running duration", 5000, () -> text(R.id.durationText).matches("00:0[2-9]"));

		waitFor("RTP out and its echo played", 5000, () -> server.getRtpPackets() > 20 && played.get() > 10000 && playedRms > 1000);

		click(R.id.dtmf5);
		waitFor("INFO", 3000, () -> requests("INFO") == 1);
		assertTrue(lastRequest("INFO").contains("Signal=5"));

		click(R.id.muteBtn);
		assertEquals("Unmute", text(R.id.muteBtn));
		waitFor("silence played while muted", 5000, () -> playedRms < 50);
		click(R.id.muteBtn);
		waitFor("the tone again", 5000, () -> playedRms > 1000);

		int invites = requests("INVITE");
		click(R.id.holdBtn);
		waitFor("On Hold", 3000, () -> text(R.id.callStatusText).equals("On Hold") && requests("INVITE") == invites + 1);
		assertTrue(lastRequest("INVITE").contains("a=sendonly"));
		click(R.id.holdBtn);
		waitFor("In Call again", 3000, () -> text(R.id.callStatusText).equals("In Call") && requests("INVITE") == invites + 2);
		assertTrue(lastRequest("INVITE").contains("a=sendrecv"));
		waitFor("the tone after resuming", 5000, () -> playedRms > 1000);

		AudioManager audio = (AudioManager) app.current().getSystemService(Context.AUDIO_SERVICE);
		click(R.id.speakerBtn);
		assertTrue(audio.isSpeakerphoneOn());
		click(R.id.speakerBtn);
		assertFalse(audio.isSpeakerphoneOn());

		server.setBalance("11.75");
		click(R.id.endBtn);
		waitFor("BYE and the home screen", 5000, () -> requests("BYE") == 1 && app.current() instanceof HomeActivity);
		assertFalse("the closed call screen still ticks",
				ReflectionHelpers.<List<?>>getStaticField(FTimerScheduler.class, "listeners").contains(call));
		waitFor("the balance asked again", 3000, () -> text(R.id.amountText).equals("11.75"));
		assertEquals("Call Ended", text(R.id.statusText));
		assertEquals(0, requests("CANCEL"));

		waitFor("the call logged", 3000, () -> new String(DataStore.getInstance().readFile(home(), "CLDTL")).startsWith("$$23||"));
		String[] lines = new String(DataStore.getInstance().readFile(home(), "CLDTL")).split("\n");
		assertEquals(50, lines.length);
		assertTrue(lines[0].matches("\\$\\$23\\|\\|.+\\|\\|00:0\\d\\|\\|0\\|\\|"));
		assertTrue(lines[1].startsWith("$$9000000||"));
		assertTrue(lines[49].startsWith("$$9000048||"));

		app.current().findViewById(R.id.clearBtn).performLongClick();
		click(R.id.callBtn);
		assertTrue(app.current() instanceof CallLogActivity);
		assertEquals(View.GONE, app.current().findViewById(R.id.txt_cdr_no_data).getVisibility());
		ListView list = (ListView) app.current().findViewById(R.id.listView1);
		assertEquals(50, list.getAdapter().getCount());
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("23", ((android.widget.TextView) row.findViewById(R.id.nameView)).getText().toString());
		list.performItemClick(row, 0, 0);
		app.step();
		assertEquals("23", home().<android.widget.EditText>findViewById(R.id.editText).getText().toString());
	}

	/**
	 * A refused call shows its reason ("User Busy" for 486) and a call ended while it
	 * rings sends CANCEL, not BYE; neither is logged.
	 */
	@Test
	public void refusedAndCancelledCallsAreNotLogged() throws Exception {
		launchRegistered();
		dial("486");
		click(R.id.callBtn);
		waitFor("User Busy", 5000, () -> app.current() instanceof HomeActivity && text(R.id.statusText).equals("User Busy"));
		assertEquals(2, requests("INVITE"));

		server.setRingMillis(60000);
		app.current().findViewById(R.id.clearBtn).performLongClick();
		dial("23");
		click(R.id.callBtn);
		waitFor("Ringing", 5000, () -> text(R.id.callStatusText).equals("Ringing..."));
		click(R.id.endBtn);
		waitFor("CANCEL and the home screen", 5000, () -> requests("CANCEL") == 1 && app.current() instanceof HomeActivity);
		app.run(500);
		assertEquals(0, requests("BYE"));
		assertNull(DataStore.getInstance().readFile(home(), "CLDTL"));
	}

	/**
	 * A long press on 1 and the menu's IVR row call the gateway's IVR number;
	 * IVR calls are not logged (the call log stays "No calls yet"); Reconnect is refused during a
	 * call and otherwise tears the connection down and registers again.
	 */
	@Test
	public void ivrCallsAndReconnect() throws Exception {
		HomeActivity home = launchRegistered();
		openCallLogAndCancel();

		home.findViewById(R.id.One).performLongClick();
		app.step();
		assertEquals(StandInServer.IVR, text(R.id.numberText));
		assertTrue(lastRequest("INVITE").startsWith("INVITE sip:" + StandInServer.IVR + "@"));
		waitFor("In Call", 5000, () -> text(R.id.callStatusText).equals("In Call"));
		click(R.id.endBtn);
		waitFor("home", 5000, () -> app.current() instanceof HomeActivity && requests("BYE") == 1);

		click(R.id.layMenu);
		assertTrue(app.current() instanceof MenuActivity);
		assertEquals(View.VISIBLE, app.current().findViewById(R.id.LayIVR).getVisibility());
		click(R.id.LayIVR);
		assertTrue(app.current() instanceof CallActivity);
		assertEquals(StandInServer.IVR, text(R.id.numberText));
		waitFor("In Call", 5000, () -> text(R.id.callStatusText).equals("In Call"));

		ActivityController first = controller();
		int registers = requests("REGISTER");
		home.displayPage(R.id.LayReconnect);	// as the menu's Reconnect row does
		assertEquals("End active call first", lastToast());
		app.run(300);
		assertSame(first, controller());
		assertEquals("In Call", text(R.id.callStatusText));
		click(R.id.endBtn);
		waitFor("home", 5000, () -> app.current() instanceof HomeActivity && requests("BYE") == 2);
		openCallLogAndCancel();

		click(R.id.layMenu);
		click(R.id.LayReconnect);
		assertTrue(first != controller());
		assertEquals(2, first.getDialerState());	// released: "Please Reconnect"
		waitFor("Registered again", 15000, () -> registered() && requests("REGISTER") >= registers + 2);
	}

	private void openCallLogAndCancel() {
		click(R.id.callBtn);
		assertTrue(app.current() instanceof CallLogActivity);
		assertEquals(View.VISIBLE, app.current().findViewById(R.id.txt_cdr_no_data).getVisibility());
		assertTrue(app.screenText().contains("No calls yet"));
		((CallLogActivity) app.current()).onCancel();
		app.step();
		home();
	}

	/**
	 * While a mobile call is off-hook no VoIP call can start; a mobile call holds the
	 * VoIP call in progress and resumes it when idle again, and ends one that is still ringing.
	 * This also holds after a reconnect.
	 */
	@Test
	public void mobileCallHoldsVoipCall() throws Exception {
		HomeActivity home = launchRegistered();
		TelephonyManager phone = (TelephonyManager) home.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
		dial("23");
		click(R.id.callBtn);
		assertEquals("End active mobile call first", lastToast());
		assertSame(home, app.current());
		assertEquals(0, requests("INVITE"));
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);

		holdAndResumeByMobileCall(phone);

		server.setRingMillis(60000);
		click(R.id.callBtn);
		waitFor("Ringing", 5000, () -> text(R.id.callStatusText).equals("Ringing..."));
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING);
		waitFor("the ringing call ended", 5000, () -> app.current() instanceof HomeActivity && requests("CANCEL") == 1);
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
		server.setRingMillis(500);

		// after a reconnect (a new controller) the mobile call still holds the VoIP call
		ActivityController first = controller();
		int registers = requests("REGISTER");
		home.displayPage(R.id.LayReconnect);
		waitFor("Registered again", 15000, () -> controller() != first && registered() && requests("REGISTER") >= registers + 2);
		holdAndResumeByMobileCall(phone);
	}

	private void holdAndResumeByMobileCall(TelephonyManager phone) throws Exception {
		click(R.id.callBtn);
		waitFor("In Call", 5000, () -> text(R.id.callStatusText).equals("In Call"));
		int invites = requests("INVITE");
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
		waitFor("On Hold", 3000, () -> text(R.id.callStatusText).equals("On Hold") && requests("INVITE") == invites + 1);
		assertTrue(lastRequest("INVITE").contains("a=sendonly"));
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
		waitFor("In Call again", 3000, () -> text(R.id.callStatusText).equals("In Call") && requests("INVITE") == invites + 2);
		int byes = requests("BYE");
		click(R.id.endBtn);
		waitFor("home", 5000, () -> app.current() instanceof HomeActivity && requests("BYE") == byes + 1);
	}
}
