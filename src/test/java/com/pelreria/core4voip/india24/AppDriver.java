package com.pelreria.core4voip.india24;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelreria.core4voip.india24.activity.SplashActivity;
import com.pelreria.core4voip.india24.handler.SettingsHandler;
import com.pelreria.core4voip.india24.util.DataStore;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

/**
 * Runs the app as Android would under Robolectric: starts SplashActivity, starts each activity
 * that the app asks for, hands results back to startActivityForResult callers, and keeps the
 * main looper running.
 */
public class AppDriver {
	private static class Screen {
		ActivityController<? extends Activity> controller;
		Screen caller;
		int requestCode;
	}

	private final List<Screen> stack = new ArrayList<Screen>();

	/** Stores account settings in "India24_Settings" as SettingsActivity's Save does. */
	public static void storeSettings(String user, String password, String phone) {
		SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("India24_Settings", Context.MODE_PRIVATE);
		SettingsHandler handler = SettingsHandler.getInstance();
		handler.load(prefs);
		handler.setOpCode(213);
		handler.setUsername(user);
		handler.setPassword(password);
		handler.setPhoneNumber(phone);
		handler.commit(prefs.edit());
	}

	/**
	 * Puts the app's singletons back to a fresh process: stops the dialer (DataStore.release)
	 * and gives SettingsHandler and DataStore the fields a new instance has (no account).
	 */
	public static void resetApp() {
		DataStore.release();
		renew(SettingsHandler.getInstance());
		renew(DataStore.getInstance());
	}

	private static void renew(Object singleton) {
		try {
			java.lang.reflect.Constructor<?> c = singleton.getClass().getDeclaredConstructor();
			c.setAccessible(true);
			Object fresh = c.newInstance();
			for (java.lang.reflect.Field f : singleton.getClass().getDeclaredFields()) {
				if (java.lang.reflect.Modifier.isStatic(f.getModifiers())) continue;
				f.setAccessible(true);
				f.set(singleton, f.get(fresh));
			}
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The user allows what the app asks for. */
	public static void grantPermissions() {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.RECORD_AUDIO,
				Manifest.permission.READ_CONTACTS);
	}

	public AppDriver launch() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), SplashActivity.class);
		intent.setAction(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		push(Robolectric.buildActivity(SplashActivity.class, intent), null, -1);
		return this;
	}

	public Activity current() {
		return stack.isEmpty() ? null : stack.get(stack.size() - 1).controller.get();
	}

	/** Runs the main looper and follows the app's screens for the given time. */
	public void run(long millis) {
		long end = System.currentTimeMillis() + millis;
		do {
			step();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return;
			}
		} while (System.currentTimeMillis() < end);
		step();
	}

	/** Runs until the condition holds or the time is up; tells whether it held. */
	public boolean runUntil(long millis, java.util.concurrent.Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			step();
			if (condition.call()) return true;
			Thread.sleep(20);
		}
		return false;
	}

	public void step() {
		for (int guard = 0; guard < 20; guard++) {
			shadowOf(Looper.getMainLooper()).idle();
			IntentForResult next = current() == null ? null : shadowOf(current()).getNextStartedActivityForResult();
			if (next != null) {
				start(next.intent, next.requestCode);
				continue;
			}
			Screen top = stack.isEmpty() ? null : stack.get(stack.size() - 1);
			if (top == null || !top.controller.get().isFinishing()) return;
			stack.remove(stack.size() - 1);
			top.controller.pause().stop().destroy();
			Screen below = stack.isEmpty() ? null : stack.get(stack.size() - 1);
			if (top.caller != null && top.caller == below && top.requestCode >= 0) {
				shadowOf(below.controller.get()).callOnActivityResult(top.requestCode,
						shadowOf(top.controller.get()).getResultCode(), shadowOf(top.controller.get()).getResultIntent());
			}
			if (below != null && !below.controller.get().isFinishing()) below.controller.resume();
		}
	}

	@SuppressWarnings("unchecked")
	private void start(Intent intent, int requestCode) {
		if (intent.getComponent() == null) return; // a picker of another app: nothing answers it here
		try {
			Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
			Screen caller = stack.isEmpty() ? null : stack.get(stack.size() - 1);
			if (caller != null && !caller.controller.get().isFinishing()) caller.controller.pause();
			push(Robolectric.buildActivity(cls, intent), caller, requestCode);
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	private void push(ActivityController<? extends Activity> controller, Screen caller, int requestCode) {
		Screen screen = new Screen();
		screen.controller = controller;
		screen.caller = caller;
		screen.requestCode = requestCode;
		stack.add(screen);
		controller.setup();
	}

	/** The texts that the current screen shows, one a line. */
	public String screenText() {
		StringBuilder sb = new StringBuilder();
		if (current() != null) collect(current().getWindow().getDecorView(), sb);
		return sb.toString();
	}

	private static void collect(View v, StringBuilder sb) {
		if (v.getVisibility() != View.VISIBLE) return;
		if (v instanceof TextView && ((TextView) v).getText().toString().trim().length() > 0) {
			sb.append(((TextView) v).getText()).append('\n');
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), sb);
		}
	}
}
