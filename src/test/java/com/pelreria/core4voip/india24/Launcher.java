/*
 * Runs the app for a set time against a StandInServer on this machine, then prints the current
 * activity's name and screen text and saves a PNG of its window. The server is started first and
 * is stopped in finally, even when launching or running fails. Account settings are stored only
 * when a user is given; the server always gets an account, with "user" and an empty password by
 * default.
 */
package com.pelreria.core4voip.india24;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.pelreria.core4voip.india24.standin.StandInServer;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as a user would, against the stand-in servers on 127.0.0.1 (not part of the
 * test run; see README). -Dindia24.user, -Dindia24.password and -Dindia24.phone store account
 * settings first; -Dindia24.seconds says how long it runs (10 s).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class Launcher {
	@Test
	public void run() throws Exception {
		String user = System.getProperty("india24.user");
		String password = System.getProperty("india24.password", "");
		StandInServer server = new StandInServer(user != null ? user : "user", password);
		server.start();
		try {
			// Without india24.user nothing is stored, so the app starts as on a first run.
			if (user != null) AppDriver.storeSettings(user, password, System.getProperty("india24.phone", ""));
			AppDriver.grantPermissions();
			AppDriver app = new AppDriver().launch();
			// india24.seconds defaults to 10 and is converted to milliseconds for AppDriver.run.
			app.run(Long.getLong("india24.seconds", 10) * 1000);
			System.out.println("=== " + app.current().getClass().getSimpleName() + " ===");
			System.out.print(app.screenText());
			screenshot(app.current().getWindow().getDecorView(), new File("target/screen.png"));
		} finally {
			server.stop();
		}
	}

	/**
	 * Failures are printed and not thrown, so a missing screenshot never fails the run; for
	 * example, a view with zero width makes createBitmap throw.
	 */
	private static void screenshot(View view, File file) {
		try {
			Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
			view.draw(new Canvas(bitmap));
			FileOutputStream out = new FileOutputStream(file);
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
			System.out.println("screenshot: " + file);
		} catch (Throwable t) {
			System.out.println("no screenshot: " + t);
		}
	}
}
