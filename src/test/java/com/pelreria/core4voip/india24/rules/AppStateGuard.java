package com.pelreria.core4voip.india24.rules;

import com.pelreria.core4voip.india24.base.utility.FTimerScheduler;
import com.pelreria.core4voip.india24.controller.ActivityController;
import com.pelreria.core4voip.india24.handler.SettingsHandler;
import com.pelreria.core4voip.india24.util.DataStore;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;

/**
 * DataStore, SettingsHandler and the controller are process-wide singletons that outlive a test
 * under Robolectric: each test here starts without a running controller and puts every field back
 * afterwards, so the other tests of the run see the app state they left.
 */
public abstract class AppStateGuard {
	private final Map<Field, Object> saved = new LinkedHashMap<Field, Object>();
	private final Map<Field, Object> savedStatic = new LinkedHashMap<Field, Object>();
	protected final DataStore ds = DataStore.getInstance();
	protected final SettingsHandler settings = SettingsHandler.getInstance();
	private ActivityController controller;

	/** Sets a field, private or not, of an object (or of a class, given the class). */
	static void set(Object target, String name, Object value) throws Exception {
		Class<?> k = target instanceof Class ? (Class<?>) target : target.getClass();
		Field f = k.getDeclaredField(name);
		f.setAccessible(true);
		f.set(target instanceof Class ? null : target, value);
	}

	/** A fresh controller, not started, that DataStore forwards to as it does in the app. */
	protected ActivityController controller() throws Exception {
		controller = ActivityController.create(true);
		set(DataStore.class, "controller", controller);
		return controller;
	}

	private static Object copy(Object v) {
		return v instanceof boolean[] ? ((boolean[]) v).clone() : v;
	}

	@Before
	public void saveAppState() throws Exception {
		for (Object o : new Object[] { ds, settings }) {
			for (Field f : o.getClass().getDeclaredFields()) {
				if (Modifier.isStatic(f.getModifiers())) continue;
				f.setAccessible(true);
				saved.put(f, copy(f.get(o)));
			}
		}
		for (Field f : new Field[] { DataStore.class.getDeclaredField("controller"),
				ActivityController.class.getDeclaredField("instance") }) {
			f.setAccessible(true);
			savedStatic.put(f, f.get(null));
		}
		set(DataStore.class, "controller", null);
	}

	@After
	public void restoreAppState() throws Exception {
		if (controller != null) controller.release();
		FTimerScheduler.stop();
		for (Map.Entry<Field, Object> e : saved.entrySet())
			e.getKey().set(e.getKey().getDeclaringClass() == DataStore.class ? ds : settings, copy(e.getValue()));
		for (Map.Entry<Field, Object> e : savedStatic.entrySet()) e.getKey().set(null, e.getValue());
	}
}
