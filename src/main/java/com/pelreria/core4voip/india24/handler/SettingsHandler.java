package com.pelreria.core4voip.india24.handler;

import android.content.SharedPreferences;
import android.graphics.Color;

import com.pelreria.core4voip.india24.util.Const;

/**
 * Process-wide singleton holding account and branding settings. load() reads them from
 * SharedPreferences and commit() writes them back.
 */
public final class SettingsHandler {

	/** The username. */
	private static final String USERNAME = "username";

	/** The password. */
	private static final String PASSWORD = "password";

	/** The phone. */
	private static final String PHONE = "phoneNumber";

	/** The brand name. */
	private static final String BRAND_NAME = "brandName";

	/** The footer. */
	private static final String FOOTER = "footer";

	/** The auth ip. */
	private static final String AUTH_IP = "authIP";

	/** The auth port. */
	private static final String AUTH_PORT = "authPort";

	/** The brand color. */
	private static final String BRAND_COLOR = "brandColor";

	/** The comm type. */
	private static final String COMM_TYPE = "commType";

	/** The op code. */
	private static final String OPCODE = "opcode";

	/** The prefix. */
	private static final String PREFIX = "prefix";

	/** The instance. */
	private static final SettingsHandler instance = new SettingsHandler();

	/** The prefix. */
	private int prefix = -1;

	/** The op code. */
	private int opCode = -1;

	/** The username. */
	private String username = null;

	/** The password. */
	private String password = null;

	/** The phone number. */
	private String phoneNumber = null;

	/** The brand name. */
	private String brandName = null;

	/** The footer. */
	private String footer = null;

	/** The auth ip. */
	private String authIP = null;

	/** The auth port. */
	private int authPort = -1;

	/** The brand color. */
	private String brandColor = null;

	/** The comm type. */
	private int commType = -1;

	/**
	 * Gets the single instance of SettingsHandler.
	 * 
	 * @return single instance of SettingsHandler
	 */
	public static SettingsHandler getInstance() {
		return instance;
	}

	/**
	 * Instantiates a new settings handler.
	 */
	private SettingsHandler() {
		// Username and password start empty, so isValidSettings is false until both are set.
		prefix = 1;
		opCode = 213;
		username = "";
		password = "";
		phoneNumber = "";
		brandName = " ";
		footer = "www.brand-home.example";
		authIP = "";
		brandColor = "#000000";
	}

	/**
	 * Gets the prefix.
	 * 
	 * @return the prefix
	 */
	public int getPrefix() {
		return prefix;
	}

	/**
	 * Sets the prefix.
	 * 
	 * @param prefix
	 *            the new prefix
	 */
	private void setPrefix(final int prefix) {
		// A negative value is ignored and the previous prefix is kept.
		if (prefix < 0) {
			return;
		}
		this.prefix = prefix;
	}

	/**
	 * Gets the op code.
	 * 
	 * @return the op code
	 */
	public int getOpCode() {
		return opCode;
	}

	/**
	 * Sets the op code.
	 * 
	 * @param opCode
	 *            the new op code
	 */
	public void setOpCode(final int opCode) {
		// A non-positive code throws. load catches this, so a missing stored value (read as 0)
		// keeps the current opCode.
		if (opCode <= 0) {
			throw new IllegalArgumentException("Wrong operator code");
		}
		this.opCode = opCode;
	}

	/**
	 * Gets the username.
	 * 
	 * @return the username
	 */
	public String getUsername() {
		return username;
	}

	/**
	 * Sets the username.
	 * 
	 * @param username
	 *            the new username
	 */
	public void setUsername(final String username) {
		// Null or empty input throws. load relies on this to keep the current value when nothing
		// is stored, and setPassword does the same.
		if ((username == null) || username.equals("")) {
			throw new IllegalArgumentException("Please enter username");
		}
		this.username = username;
	}

	/**
	 * Gets the password.
	 * 
	 * @return the password
	 */
	public String getPassword() {
		return password;
	}

	/**
	 * Sets the password.
	 * 
	 * @param password
	 *            the new password
	 */
	public void setPassword(final String password) {
		if ((password == null) || password.equals("")) {
			throw new IllegalArgumentException("Please enter password");
		}
		this.password = password;
	}

	/**
	 * Gets the phone number.
	 * 
	 * @return the phone number
	 */
	public String getPhoneNumber() {
		return phoneNumber;
	}

	/**
	 * Sets the phone number.
	 * 
	 * @param phone
	 *            the new phone number
	 */
	public void setPhoneNumber(final String phone) {
		// Null or empty input falls back to "123456".
		this.phoneNumber = ((phone == null) || phone.equals("")) ? "123456" : phone;
	}

	/**
	 * Gets the brand name.
	 * 
	 * @return the brand name
	 */
	public String getBrandName() {
		// A blank value, including the " " placeholder from setBrandName, reads as "DemoBrand".
		// commit stores this returned value, not the raw field.
		if ((brandName == null) || brandName.trim().equals("")) {
			return "DemoBrand";
		}
		return brandName;
	}

	/**
	 * Sets the brand name.
	 * 
	 * @param brandName
	 *            the new brand name
	 */
	public void setBrandName(final String brandName) {
		// Empty input stores a single space, which getBrandName then reports as "DemoBrand".
		this.brandName = ((brandName == null) || brandName.equals("")) ? " " : brandName;
	}

	/**
	 * Gets the footer.
	 * 
	 * @return the footer
	 */
	public String getFooter() {
		return footer;
	}

	/**
	 * Sets the footer.
	 * 
	 * @param footer
	 *            the new footer
	 */
	public void setFooter(final String footer) {
		this.footer = ((footer == null) || ("".equals(footer))) ? "www.brand-home.example" : footer;
	}

	/**
	 * @return the authIP
	 */
	public String getAuthIP() {
		return authIP;
	}

	/**
	 * @param authIP
	 *            the authIP to set
	 */
	public void setAuthIP(final String authIP) {
		this.authIP = (authIP == null) ? "" : authIP;
	}

	/**
	 * @return the authPort
	 */
	public int getAuthPort() {
		return authPort;
	}

	/**
	 * @param authPort
	 *            the authPort to set
	 */
	public void setAuthPort(final int authPort) {
		// A port outside 0..65535 falls back to the first entry of Const.AUTH_PORTS. Until this is
		// called, authPort stays -1.
		this.authPort = ((authPort < 0) || (authPort > 65535)) ? Const.AUTH_PORTS[0] : authPort;
	}

	/**
	 * @return the brandColor
	 */
	public int getBrandColor() {
		// A stored string that Color.parseColor rejects reads as white.
		try {
			return Color.parseColor(brandColor);
		}
		catch (final Throwable th) {
		}
		return Color.WHITE;
	}

	/**
	 * @return the brandColorH
	 */
	private String getBrandColorH() {
		return brandColor;
	}

	/**
	 * @param brandColor
	 *            the brandColor to set
	 */
	public void setBrandColor(String brandColor) {
		// Anything Color.parseColor throws on, null included, is replaced by "#000000" before
		// storing.
		try {
			Color.parseColor(brandColor);
		}
		catch (final Throwable th) {
			brandColor = "#000000";
		}
		this.brandColor = brandColor;
	}

	/**
	 * @return the commType
	 */
	public int getCommType() {
		return commType;
	}

	/**
	 * @param commType
	 *            the commType to set
	 */
	public void setCommType(final int commType) {
		// A negative type is clamped to 0.
		this.commType = (commType < 0) ? 0 : commType;
	}

	/**
	 * Checks if is valid settings.
	 * 
	 * @return true, if is valid settings
	 */
	public boolean isValidSettings() {
		// Settings count as valid with a positive opCode and a non-empty username and password.
		return getOpCode() > 0 && !getUsername().equals("") && !getPassword().equals("");
	}

	/**
	 * Load preferences.
	 * 
	 * @param sharedPref
	 *            the shared pref
	 */
	public final void load(final SharedPreferences sharedPref) {
		if (sharedPref == null) {
			throw new IllegalArgumentException("Invalid pref editor : null");
		}
		try {
			// The prefix is not read from preferences. It is reset to 0 on every load, and commit
			// does not save it.
			setPrefix(0);
		}
		catch (final Throwable th) {
		}
		// Each setting is loaded in its own try. A bad or wrong-typed stored value then keeps that
		// field unchanged and the remaining settings still load.
		try {
			setOpCode(sharedPref.getInt(OPCODE, 0));
		}
		catch (final Throwable th) {
		}
		try {
			setUsername(sharedPref.getString(USERNAME, ""));
		}
		catch (final Throwable th) {
		}
		try {
			setPassword(sharedPref.getString(PASSWORD, ""));
		}
		catch (final Throwable th) {
		}
		try {
			setPhoneNumber(sharedPref.getString(PHONE, "123456"));
		}
		catch (final Throwable th) {
		}
		try {
			setBrandName(sharedPref.getString(BRAND_NAME, " "));
		}
		catch (final Throwable th) {
		}
		try {
			setFooter(sharedPref.getString(FOOTER, "www.brand-home.example"));
		}
		catch (final Throwable th) {
		}
		try {
			setAuthIP(sharedPref.getString(AUTH_IP, ""));
		}
		catch (final Throwable th) {
		}
		try {
			setAuthPort(sharedPref.getInt(AUTH_PORT, Const.AUTH_PORTS[0]));
		}
		catch (final Throwable th) {
		}
		try {
			setBrandColor(sharedPref.getString(BRAND_COLOR, "#000000"));
		}
		catch (final Throwable th) {
		}
		try {
			setCommType(sharedPref.getInt(COMM_TYPE, 0));
		}
		catch (final Throwable th) {
		}
	}

	/**
	 * Commit a shared editor
	 * 
	 * @param editor
	 *            of a shared preference
	 */
	public void commit(final SharedPreferences.Editor editor) {
		if (editor == null) {
			throw new IllegalArgumentException("Invalid pref editor : null");
		}
		// All fields are written in one chained Editor.commit(), which writes synchronously. The
		// brand colour is saved as its raw string.
		editor.putInt(OPCODE, getOpCode()).putString(USERNAME, getUsername()).putString(PASSWORD, getPassword())
				.putString(PHONE, getPhoneNumber()).putString(BRAND_NAME, getBrandName()).putString(FOOTER, getFooter())
				.putString(AUTH_IP, getAuthIP()).putInt(AUTH_PORT, getAuthPort()).putString(BRAND_COLOR, getBrandColorH())
				.putInt(COMM_TYPE, getCommType()).commit();
	}
}
