package com.pelreria.core4voip.india24;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelreria.core4voip.india24.activity.HomeActivity;
import com.pelreria.core4voip.india24.controller.ActivityController;
import com.pelreria.core4voip.india24.standin.StandInServer;
import com.pelreria.core4voip.india24.util.Const;
import com.pelreria.core4voip.india24.util.DataStore;

import java.util.concurrent.Callable;

import org.junit.After;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowToast;

/**
 * Shared setup of the tests that run the app from SplashActivity against the stand-in servers:
 * one StandInServer, one AppDriver, and the release of the app's static singletons afterwards.
 */
public abstract class StandInAppBase {
	static final String USER = "alice", PASSWORD = "pw1";
	private static final int PING_DELAY = Const.PING_DELAY, SIP_REG_RENEW = Const.SIP_REG_RENEW;

	protected StandInServer server = new StandInServer(USER, PASSWORD);
	protected AppDriver app;

	@After
	public void releaseApp() {
		try {
			AppDriver.resetApp();
		} finally {
			server.stop();
			ShadowAudioRecord.clearSource();
			Const.PING_DELAY = PING_DELAY;
			Const.SIP_REG_RENEW = SIP_REG_RENEW;
		}
	}

	/** Launches the app with the given stored account (the server is started by the caller). */
	protected AppDriver launch(String user, String password) {
		AppDriver.storeSettings(user, password, "");
		AppDriver.grantPermissions();
		return app = new AppDriver().launch();
	}

	/** Starts the stand-in, launches with the right account and waits for "Registered". */
	protected HomeActivity launchRegistered() throws Exception {
		server.start();
		launch(USER, PASSWORD);
		waitFor("Registered", 30000, () -> registered());
		return home();
	}

	protected boolean registered() {
		return DataStore.getInstance().getDialerState() == 12 && app.current() instanceof HomeActivity
				&& text(R.id.strengthText).equals("Registered")
				&& greenDots() == 3;
	}

	protected HomeActivity home() {
		assertTrue("home screen expected, not " + app.current(), app.current() instanceof HomeActivity);
		return (HomeActivity) app.current();
	}

	protected void waitFor(String what, long millis, Callable<Boolean> condition) throws Exception {
		if (app.runUntil(millis, condition)) return;
		StringBuilder sip = new StringBuilder();
		for (String r : server.getSipRequests()) sip.append(r.split("\r?\n")[0]).append('\n');
		fail("waited " + millis + " ms for " + what + "; screen " + app.current() + ":\n" + app.screenText()
				+ "SIP requests:\n" + sip);
	}

	/** The text of a view of the current screen. */
	protected String text(int id) {
		Activity a = app.current();
		TextView v = a == null ? null : (TextView) a.findViewById(id);
		return v == null ? "" : v.getText().toString();
	}

	protected void click(int id) {
		app.current().findViewById(id).performClick();
		app.step();
	}

	/** Presses the dial-pad keys of a number. */
	protected void dial(String number) {
		int[] keys = { R.id.Zero, R.id.One, R.id.Two, R.id.Three, R.id.Four, R.id.Five, R.id.Six, R.id.Seven,
				R.id.Eight, R.id.Nine };
		for (char c : number.toCharArray()) click(keys[c - '0']);
	}

	/** How many of the home screen's three dots are green. */
	protected int greenDots() {
		int n = 0;
		for (int id : new int[] { R.id.authBall, R.id.connectBall, R.id.regBall }) {
			ImageView v = (ImageView) app.current().findViewById(id);
			if (v != null && shadowOf(v.getDrawable()).getCreatedFromResId() == R.drawable.greendot) n++;
		}
		return n;
	}

	/** The SIP requests of a method that reached the SIP server. */
	protected int requests(String method) {
		int n = 0;
		for (String r : server.getSipRequests()) if (r.startsWith(method + " ")) n++;
		return n;
	}

	protected String lastRequest(String method) {
		String last = null;
		for (String r : server.getSipRequests()) if (r.startsWith(method + " ")) last = r;
		return last;
	}

	protected static String lastToast() {
		return ShadowToast.getTextOfLatestToast();
	}

	protected static ActivityController controller() {
		return ActivityController.getInstance();
	}
}
