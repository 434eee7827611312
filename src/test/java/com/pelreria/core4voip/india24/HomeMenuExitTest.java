/*
 * Drives HomeActivity's menu, about dialog and exit prompt under Robolectric. Activities started
 * for a result are read from the shadow's queue, built by hand from the recorded intent, and their
 * results are fed back with receiveResult, because the shadows do not pass results between
 * activities. The back key opens a three-way exit dialog whose answers are checked through
 * notification id 11, task state, the static FTimerScheduler listener list and DataStore's dialer
 * state. Each test resets the app before and after, so the DataStore and static state do not carry
 * over.
 */
package com.pelreria.core4voip.india24;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;

import com.pelreria.core4voip.india24.activity.CallLogActivity;
import com.pelreria.core4voip.india24.activity.HomeActivity;
import com.pelreria.core4voip.india24.activity.MenuActivity;
import com.pelreria.core4voip.india24.base.utility.FTimerScheduler;
import com.pelreria.core4voip.india24.util.DataStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

/** The menu, the about dialog and exit on HomeActivity. */
@RunWith(RobolectricTestRunner.class)
public class HomeMenuExitTest {
	private ActivityController<HomeActivity> controller;
	private HomeActivity home;

	@Before
	public void setUp() {
		AppDriver.resetApp();
		AppDriver.storeSettings("tester", "secret", "5550100");
		// The ActivityController is kept so the exit test can pause, restart and recreate the same
		// activity.
		controller = Robolectric.buildActivity(HomeActivity.class).setup();
		home = controller.get();
	}

	@After
	public void tearDown() {
		AppDriver.resetApp();
	}

	/** The menu area and the menu key open the menu; a row's choice is carried out by Home. */
	@Test
	public void menuOpensAndItsRowIsCarriedOut() {
		assertTrue(home.findViewById(R.id.layMenu).performClick());
		IntentForResult open = shadowOf(home).getNextStartedActivityForResult();
		assertEquals(MenuActivity.class.getName(), open.intent.getComponent().getClassName());
		// 8 is the request code for the menu; "MenuType" passes the registration state, which is
		// "Unregistered" here because no server answers.
		assertEquals(8, open.requestCode);
		assertEquals("Unregistered", open.intent.getStringExtra("MenuType"));

		// The menu is built from the exact intent Home recorded, so it sees the same MenuType
		// extra.
		MenuActivity menu = Robolectric.buildActivity(MenuActivity.class, open.intent).setup().get();
		for (int row : new int[] { R.id.LayCallLog, R.id.LayoutSettings, R.id.LayReconnect, R.id.LayAbout }) {
			assertEquals(View.VISIBLE, menu.findViewById(row).getVisibility());
		}
		assertEquals("IVR only when registered", View.GONE, menu.findViewById(R.id.LayIVR).getVisibility());
		// The same intent with MenuType "Registered" makes the IVR row visible; an intent with no
		// extras hides it like "Unregistered" does.
		Intent registered = new Intent(open.intent).putExtra("MenuType", "Registered");
		MenuActivity menu2 = Robolectric.buildActivity(MenuActivity.class, registered).setup().get();
		assertEquals(View.VISIBLE, menu2.findViewById(R.id.LayIVR).getVisibility());
		MenuActivity bare = Robolectric.buildActivity(MenuActivity.class).setup().get();
		assertEquals("no menu type: no IVR", View.GONE, bare.findViewById(R.id.LayIVR).getVisibility());

		// A row click finishes the menu with RESULT_OK and puts the row's view id in
		// "menu_item_id", which Home uses to choose the action.
		assertTrue(menu.findViewById(R.id.LayCallLog).performClick());
		assertTrue(menu.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(menu).getResultCode());
		assertEquals(R.id.LayCallLog, shadowOf(menu).getResultIntent().getIntExtra("menu_item_id", 0));
		shadowOf(home).receiveResult(open.intent, shadowOf(menu).getResultCode(), shadowOf(menu).getResultIntent());
		IntentForResult callLog = shadowOf(home).getNextStartedActivityForResult();
		assertEquals(CallLogActivity.class.getName(), callLog.intent.getComponent().getClassName());
		// Home opens the call log with request code 2.
		assertEquals(2, callLog.requestCode);

		key(KeyEvent.KEYCODE_MENU);
		IntentForResult byKey = shadowOf(home).getNextStartedActivityForResult();
		assertNotNull("the menu key opens the menu", byKey);
		assertEquals(MenuActivity.class.getName(), byKey.intent.getComponent().getClassName());
	}

	/** The About row shows the about dialog; Ok closes it. */
	@Test
	public void aboutRowShowsAboutDialog() {
		assertTrue(home.findViewById(R.id.layMenu).performClick());
		IntentForResult open = shadowOf(home).getNextStartedActivityForResult();
		MenuActivity menu = Robolectric.buildActivity(MenuActivity.class, open.intent).setup().get();
		assertTrue(menu.findViewById(R.id.LayAbout).performClick());
		shadowOf(home).receiveResult(open.intent, shadowOf(menu).getResultCode(), shadowOf(menu).getResultIntent());

		AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(about.isShowing());
		String message = shadowOf(about).getMessage().toString();
		// Only the start and end of the message are checked, leaving the text in between free.
		assertTrue(message, message.startsWith("India24 Mobile Dialer\nVersion 6.21\n\nCopyright ©2005-2019"));
		assertTrue(message, message.endsWith("solely responsible for any regulatory violation of the state law."));
		assertEquals("Ok", about.getButton(AlertDialog.BUTTON_NEUTRAL).getText().toString());
		about.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		// The dismissal is posted to the main looper, so the looper is idled before isShowing is
		// checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(about.isShowing());
		assertFalse(home.isFinishing());
	}

	/** Back asks "Do you want to exit?"; No stays, Run in Background notifies, Yes exits. */
	@Test
	public void backAsksToExitWithThreeAnswers() throws Exception {
		NotificationManager notifications = (NotificationManager) home.getSystemService(Context.NOTIFICATION_SERVICE);

		AlertDialog dialog = back();
		assertEquals("Do you want to exit?", shadowOf(dialog).getMessage());
		assertEquals("Yes", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
		assertEquals("Run in Background", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
		assertEquals("No", dialog.getButton(AlertDialog.BUTTON_NEUTRAL).getText().toString());
		// The neutral button is "No": the activity stays and no notification 11 is posted.
		answer(dialog, AlertDialog.BUTTON_NEUTRAL);
		assertFalse(home.isFinishing());
		assertNull(shadowOf(notifications).getNotification(11));

		// "Run in Background" posts an ongoing notification 11 and moves the task back without
		// finishing.
		answer(back(), AlertDialog.BUTTON_NEGATIVE);
		Notification ongoing = shadowOf(notifications).getNotification(11);
		assertNotNull("background notification", ongoing);
		assertTrue((ongoing.flags & Notification.FLAG_ONGOING_EVENT) != 0);
		assertTrue(shadowOf(home).isTaskMovedToBack());
		assertFalse(home.isFinishing());
		// Returning through restart to resume must cancel notification 11.
		controller.pause().stop().restart().start().resume();
		assertNull("coming back withdraws it", shadowOf(notifications).getNotification(11));
		// a home screen that Android recreates leaves the timer to the new one
		HomeActivity old = home;
		// After recreate, the static FTimerScheduler listener list must hold the new activity and
		// no longer the old one, or the timer would keep calling a destroyed screen.
		home = controller.recreate().get();
		List<?> ticked = ReflectionHelpers.getStaticField(FTimerScheduler.class, "listeners");
		assertFalse(ticked.contains(old));
		assertTrue(ticked.contains(home));

		// initiate starts the dialer so the answer "Yes" has a running dialer (state > 0) to
		// release back to -1.
		DataStore.getInstance().initiate(home);
		assertTrue(DataStore.getInstance().getDialerState() > 0);
		answer(back(), AlertDialog.BUTTON_POSITIVE);
		assertTrue(home.isFinishing());
		assertEquals("dialer released", -1, DataStore.getInstance().getDialerState());
	}

	/**
	 * Opens the exit dialog with the back key and checks that back alone leaves the activity
	 * running.
	 */
	private AlertDialog back() {
		key(KeyEvent.KEYCODE_BACK);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertFalse("back alone does not close", home.isFinishing());
		return dialog;
	}

	/** A key press as the window delivers it to the activity. */
	private void key(int code) {
		// Dispatches both down and up, because some key handling acts on the release.
		home.getWindow().getDecorView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
		home.getWindow().getDecorView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
		// Idling runs the dialog or intent work the key has posted.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void answer(AlertDialog dialog, int button) {
		// After the click, the looper is idled so the dismissal completes before the dialog is
		// checked.
		dialog.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(dialog.isShowing());
	}
}
