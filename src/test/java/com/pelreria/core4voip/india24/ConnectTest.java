package com.pelreria.core4voip.india24;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import com.pelreria.core4voip.india24.controller.ActivityController;
import com.pelreria.core4voip.india24.handler.VpnHandler;
import com.pelreria.core4voip.india24.standin.StandInServer;
import com.pelreria.core4voip.india24.util.Const;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Connecting and registering, and its refusals, the balance, and keep-alive and recovery. */
@RunWith(RobolectricTestRunner.class)
public class ConnectTest extends StandInAppBase {

	/**
	 * The dots turn green one by one with the status (the SIP server is held back to see
	 * "Registering"), then "Registered" with the brand, footer and balance from the gateway.
	 */
	@Test
	public void connectsAndRegistersStepByStep() throws Exception {
		server.setBalance("12.50");
		final List<String> seen = new ArrayList<String>();
		synchronized (server) {	// the SIP server answers nothing while this is held
			server.start();
			launch(USER, PASSWORD);
			waitFor("Registering", 15000, () -> observe(seen).equals("2 Registering"));
		}
		waitFor("Registered", 15000, () -> observe(seen).equals("3 Registered") && text(R.id.amountText).equals("12.50"));
		assertEquals(StandInServer.BRAND, text(R.id.brandText));
		assertEquals(StandInServer.FOOTER, text(R.id.footerText));
		assertEquals(" ", text(R.id.errorText));
		// every status seen came with its dots, and no dot ever went back to red
		int green = 0;
		for (String s : seen) {
			int n = s.charAt(0) - '0';
			assertTrue("dots went back: " + seen, n >= green);
			green = n;
			assertTrue("status and dots disagree: " + seen, s.matches("0 Initializing|0 Authenticating|1 Connecting|2 Registering|3 Registered|\\d\\s*"));
		}
	}

	/** The green dots and the status of the home screen, e.g. "2 Registering", added to seen when new. */
	private String observe(List<String> seen) {
		if (!(app.current() instanceof com.pelreria.core4voip.india24.activity.HomeActivity)) return "";
		String status = text(R.id.strengthText).equals("Registered") ? "Registered" : text(R.id.statusText);
		String s = greenDots() + " " + status;
		if (seen.isEmpty() || !seen.get(seen.size() - 1).equals(s)) seen.add(s);
		return s;
	}

	/** An operator code the gateway does not know gives "Wrong Operator Code" and no connection. */
	@Test
	public void wrongOperatorCodeIsRefused() throws Exception {
		server.start();
		AppDriver.storeSettings(USER, PASSWORD, "");
		RuntimeEnvironment.getApplication().getSharedPreferences("India24_Settings", 0).edit().putInt("opcode", 999).commit();
		AppDriver.grantPermissions();
		app = new AppDriver().launch();
		waitFor("Wrong Operator Code", 10000, () -> text(R.id.errorText).equals("Wrong Operator Code")
				&& text(R.id.statusText).equals("Authenticating"));
		assertEquals(0, greenDots());
		assertEquals(0, requests("REGISTER"));
	}

	/** A wrong password is refused by the SIP server (403): "Username/Pass Invalid", not registered. */
	@Test
	public void wrongPasswordIsRefused() throws Exception {
		server.start();
		launch(USER, "wrong");
		waitFor("Username/Pass Invalid", 15000, () -> text(R.id.errorText).equals("Username/Pass Invalid"));
		app.run(1000);	// the app stops there: it neither retries nor clears the message
		assertEquals("Username/Pass Invalid", text(R.id.errorText));
		assertEquals("Unregistered", text(R.id.strengthText));
		assertEquals(0, greenDots());
	}

	/**
	 * With no gateway at all the home screen shows "Authenticating", three red dots,
	 * no balance and the built-in brand, and after its tries (about 60 s) "Connection Timeout".
	 */
	@Test
	public void noGatewayTimesOut() throws Exception {
		launch(USER, PASSWORD);
		waitFor("Authenticating during the first try", 3000, () -> text(R.id.statusText).equals("Authenticating"));
		assertEquals(0, greenDots());
		assertEquals("--/--", text(R.id.amountText));
		assertEquals("Unregistered", text(R.id.strengthText));
		assertEquals("DemoBrand", text(R.id.brandText));
		waitFor("Connection Timeout", 90000, () -> text(R.id.errorText).equals("Connection Timeout"));
		assertEquals("Authentication Failed", text(R.id.statusText));
		assertEquals(0, greenDots());
	}

	/**
	 * The VPN ping after Const.PING_DELAY of silence is answered, the balance is
	 * refreshed by the same keep-alive, RegistrationTimer renews the registration every
	 * Const.SIP_REG_RENEW s; when the VPN has been silent for 40 s the app drops the connection
	 * and reconnects on its own to the server that is back.
	 */
	@Test
	public void keepAliveRenewsAndRecovers() throws Exception {
		Const.PING_DELAY = 1500;
		Const.SIP_REG_RENEW = 1;
		launchRegistered();
		ActivityController first = controller();
		VpnHandler vpn = vpnHandler(first);

		long heard = vpn.getLastRecvTime();
		int registers = requests("REGISTER");
		server.setBalance("7.25");
		waitFor("balance refresh", 6000, () -> text(R.id.amountText).equals("7.25"));
		waitFor("ping answered", 6000, () -> vpn.getLastRecvTime() > heard);
		waitFor("registration renewed", 6000, () -> requests("REGISTER") >= registers + 2);
		assertTrue(lastRequest("REGISTER").contains("Authorization"));
		assertEquals(first, controller());

		// the VPN goes away; when it has been silent for 40 s the app reconnects to the new one
		server.stop();
		server.start();
		int before = requests("REGISTER");
		Field last = VpnHandler.class.getDeclaredField("lastRecvTime");
		last.setAccessible(true);
		last.setLong(vpn, System.currentTimeMillis() - 40000);
		waitFor("soft reconnect", 15000, () -> controller() != first && registered());
		assertNotSame(first, controller());
		assertTrue(requests("REGISTER") > before);
		assertEquals("7.25", text(R.id.amountText));
	}

	private static VpnHandler vpnHandler(ActivityController c) throws Exception {
		Field f = ActivityController.class.getDeclaredField("vpnHandler");
		f.setAccessible(true);
		return (VpnHandler) f.get(c);
	}
}
