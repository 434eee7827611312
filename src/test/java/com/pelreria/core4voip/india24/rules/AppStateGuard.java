package com.pelreria.core4voip.india24.rules;

import com.pelreria.core4voip.india24.AppDriver;
import com.pelreria.core4voip.india24.controller.ActivityController;
import com.pelreria.core4voip.india24.handler.SettingsHandler;
import com.pelreria.core4voip.india24.util.DataStore;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Before;

/**
 * DataStore, SettingsHandler and the controller are process-wide singletons that outlive a test
 * under Robolectric: each test here starts and ends with them as a fresh process has them.
 */
public abstract class AppStateGuard {
	protected final DataStore ds = DataStore.getInstance();
	protected final SettingsHandler settings = SettingsHandler.getInstance();

	/** Sets a field, private or not, of an object (or of a class, given the class). */
	static void set(Object target, String name, Object value) throws Exception {
		Class<?> k = target instanceof Class ? (Class<?>) target : target.getClass();
		Field f = k.getDeclaredField(name);
		f.setAccessible(true);
		f.set(target instanceof Class ? null : target, value);
	}

	/** A fresh controller, not started, that DataStore forwards to as it does in the app. */
	protected ActivityController controller() throws Exception {
		ActivityController controller = ActivityController.create(true);
		set(DataStore.class, "controller", controller);
		return controller;
	}

	@Before
	@After
	public void resetApp() {
		AppDriver.resetApp();
	}
}
