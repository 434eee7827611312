/*
 * Tests start-up from SplashActivity through AppDriver, and the settings screen. When settings are
 * stored, Splash asks for READ_PHONE_STATE with code 100: a denial closes the app and a grant
 * opens Home and starts the dialer. Without settings, Splash opens Settings without asking, and
 * Save checks the operator code, then the username, then the password before it stores the
 * settings in "India24_Settings" and reconnects. Cancel or back without saved settings asks for
 * confirmation, and "Yes" closes the dialer. Each test resets the app on both sides.
 */
package com.pelreria.core4voip.india24;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import com.pelreria.core4voip.india24.activity.HomeActivity;
import com.pelreria.core4voip.india24.activity.SettingsActivity;
import com.pelreria.core4voip.india24.util.DataStore;

import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Launch and settings, started from SplashActivity as Android starts the app. */
@RunWith(RobolectricTestRunner.class)
public class LaunchSettingsTest {
	/**
	 * The single-permission array passed to onRequestPermissionsResult, matching what Splash
	 * requested.
	 */
	private static final String[] PHONE_STATE = { Manifest.permission.READ_PHONE_STATE };

	@Before
	public void setUp() {
		AppDriver.resetApp();
	}

	@After
	public void tearDown() {
		AppDriver.resetApp();
	}

	/** With stored settings: READ_PHONE_STATE is asked; denied closes, granted starts the dialer. */
	@Test
	public void storedSettingsAskPhoneStateThenStartDialer() throws Exception {
		AppDriver.storeSettings("tester", "secret", "5550100");

		AppDriver denied = new AppDriver().launch();
		Activity splash = denied.current();
		// Splash asks only after some time has passed, so the driver runs until a request is seen
		// (up to 3 s).
		assertTrue(denied.runUntil(3000, () -> shadowOf(splash).getLastRequestedPermission() != null));
		PermissionsRequest request = shadowOf(splash).getLastRequestedPermission();
		assertEquals(100, request.requestCode);
		assertEquals(Manifest.permission.READ_PHONE_STATE, request.requestedPermissions[0]);
		// The result is delivered by hand, because Robolectric shows no prompt.
		splash.onRequestPermissionsResult(100, PHONE_STATE, new int[] { PackageManager.PERMISSION_DENIED });
		// One step lets the finish take effect; current() is then null because no activity is
		// left.
		denied.step();
		assertNull("a denied permission closes the splash", denied.current());
		assertEquals("dialer not started", -1, DataStore.getInstance().getDialerState());

		AppDriver granted = new AppDriver().launch();
		Activity splash2 = granted.current();
		assertTrue(granted.runUntil(3000, () -> shadowOf(splash2).getLastRequestedPermission() != null));
		// The permission is granted in the shadow before the result is delivered, so later
		// permission checks by the app also pass.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PHONE_STATE);
		splash2.onRequestPermissionsResult(100, PHONE_STATE, new int[] { PackageManager.PERMISSION_GRANTED });
		assertTrue(granted.runUntil(3000, () -> granted.current() instanceof HomeActivity));
		assertTrue(splash2.isFinishing());
		assertTrue("DataStore.initiate started the dialer", DataStore.getInstance().getDialerState() > 0);
		// After 300 ms more, the app is still on Home, showing that valid stored settings do not
		// redirect to Settings.
		granted.run(300);
		assertTrue("valid settings stay on the home screen", granted.current() instanceof HomeActivity);
	}

	/**
	 * A first run goes Splash -> Home -> Settings; Save checks the operator code,
	 * username and password, then stores the settings and reconnects.
	 */
	@Test
	public void firstRunSettingsValidateSaveAndReconnect() throws Exception {
		// Permissions are granted up front, so the check that none are asked depends only on the
		// missing settings.
		AppDriver.grantPermissions();
		AppDriver app = new AppDriver().launch();
		Activity splash = app.current();
		assertTrue(app.runUntil(3000, () -> app.current() instanceof SettingsActivity));
		assertNull("no permission asked without settings", shadowOf(splash).getLastRequestedPermission());
		Activity settings = app.current();
		assertEquals("213 is the built-in operator code", "213", text(settings, R.id.operator));

		set(settings, R.id.operator, "21x");
		// "21x" is not a number, so Save shows "Wrong operator code" and stays open.
		assertToastOnSave(app, settings, "Wrong operator code");
		set(settings, R.id.operator, "213");
		// The checks run in order: a valid code with an empty username reports the username first,
		// and the password is checked only after the username.
		assertToastOnSave(app, settings, "Please enter username");
		set(settings, R.id.username, "tester");
		assertToastOnSave(app, settings, "Please enter password");
		// No failed Save starts the dialer.
		assertEquals(-1, DataStore.getInstance().getDialerState());

		set(settings, R.id.password, "secret");
		set(settings, R.id.phone, "5550100");
		click(settings, "Save");
		app.step();
		assertTrue(app.current() instanceof HomeActivity);
		// The values are read back from the same preference file and keys that
		// wrongOperatorCodeIsRefused writes.
		SharedPreferences prefs = settings.getSharedPreferences("India24_Settings", Context.MODE_PRIVATE);
		assertEquals(213, prefs.getInt("opcode", 0));
		assertEquals("tester", prefs.getString("username", null));
		assertEquals("secret", prefs.getString("password", null));
		assertEquals("5550100", prefs.getString("phoneNumber", null));
		assertTrue("Save reconnects", DataStore.getInstance().getDialerState() > 0);

		((HomeActivity) app.current()).displayPage(R.id.LayoutSettings);
		app.step();
		Activity again = app.current();
		assertTrue(again instanceof SettingsActivity);
		assertEquals("operator field hidden once stored", View.GONE, again.findViewById(R.id.operatorLayout).getVisibility());
		assertEquals("tester", text(again, R.id.username));
	}

	/** Cancel (or back) without valid settings asks first; No stays, Yes closes the dialer. */
	@Test
	public void cancelWithoutSettingsConfirmsAndClosesDialer() throws Exception {
		// Neither settings nor permissions are stored, so Splash goes straight to Settings.
		AppDriver app = new AppDriver().launch();
		assertTrue(app.runUntil(3000, () -> app.current() instanceof SettingsActivity));
		Activity settings = app.current();

		click(settings, "Cancel");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("VoIP settings not saved yet. Do you want to exit now?", shadowOf(dialog).getMessage());
		// The negative button keeps Settings open; only the dialog is dismissed.
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		app.step();
		assertFalse(dialog.isShowing());
		assertTrue(app.current() instanceof SettingsActivity);

		settings.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		settings.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
		// Back raises a new confirmation dialog, not the dismissed one.
		assertTrue(again != dialog && again.isShowing());
		again.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		app.step();
		// "Yes" finishes both Settings and Home, so no activity is current.
		assertNull("Settings and Home closed: the dialer exits", app.current());
	}

	/**
	 * The toast log is reset first, so a toast from an earlier Save cannot satisfy the check.
	 */
	private static void assertToastOnSave(AppDriver app, Activity settings, String toast) {
		ShadowToast.reset();
		click(settings, "Save");
		app.step();
		assertEquals(toast, ShadowToast.getTextOfLatestToast());
		assertFalse(settings.isFinishing());
	}

	private static String text(Activity a, int id) {
		return ((EditText) a.findViewById(id)).getText().toString();
	}

	private static void set(Activity a, int id, String value) {
		((EditText) a.findViewById(id)).setText(value);
	}

	/**
	 * Finds the button by its visible text and requires exactly one match, so a label shared by
	 * two views fails the test.
	 */
	private static void click(Activity a, String label) {
		ArrayList<View> found = new ArrayList<View>();
		a.getWindow().getDecorView().findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
		assertEquals(label, 1, found.size());
		assertTrue(found.get(0).performClick());
	}
}
