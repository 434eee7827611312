package com.pelreria.core4voip.india24.util;

/**
 * @description This file hosts all the major constants that are used in this
 *              application.
 */

public final class Const {

	/**
	 * Default color
	 */
	public static final String DEFAULT_COLOR = "#000000";

	/**
	 * Default space
	 */
	public static final String MSG_SPACE = " ";

	/**
	 * Default messages
	 */
	public static final String MSG_EMPTY = "";
	public static final String MARKER = "?";
	public static final String DEFAULT_PHONE = "123456";
	public static final String DEFAULT_DATE = "---";
	public static final String MSG_DEFAULT_DURATION = "--:--";
	public static final String MSG_DEFAULT_BALANCE = "--/--";
	public static final String DEFAULT_FOOTER = "www.dialer.example";

	/**
	 * Default SIP User port assigned
	 */
	public static final int PORT_TRY_OUT = 2;
	public static final int PORT_COUNT = 3;

	/**
	 * Application name and version
	 */
	public static final String APP_VERSION = "6.21";
	/**
	 * SIP_UA, ABOUT, USER_PREFS and KSessionName are built from this, so renaming it changes the
	 * user agent, the about text, the settings key and the session name.
	 */
	public static final String APP_NAME = "India24";
	/**
	 * With APP_VERSION at 6.21 this reads "Core4Dialer v6.21", and the version part always follows
	 * APP_VERSION.
	 */
	public static final String SIP_UA = "Core4Dialer v" + APP_VERSION;

	/**
	 * File location for storing settings and Call Log Entries
	 */
	public static final String KConfigPath = "STGS";
	/**
	 * Keep these names stable, since data already saved under an old name is not looked up under a
	 * new one.
	 */
	public static final String KCallLogPath = "CLDTL";

	public static final int NOTIFICATION_ID = 11;
	/**
	 * About information string.
	 */
	public static final String ABOUT = APP_NAME
			+ " Mobile Dialer\nVersion "
			+ APP_VERSION
			+ "\n\nCopyright \u00A92005-2019, Example Soft Ltd. All rights reserved.\n\n"
			+ "User of this application is solely responsible for any regulatory violation"
			+ " of the state law.";

	/**
	 * Settings name for user preferences
	 */
	public static final String USER_PREFS = APP_NAME + "_Settings";

	/**
	 * Calling request error messages
	 */
	public static final String MSG_ERR_WAIT = "Please Wait";
	public static final String MSG_ERR_RECONNECT = "Please Reconnect";
	public static final String MSG_ERR_ACTION_NOT_ALLOWED = "Action not allowed";
	public static final String MSG_ERR_END_ACTIVE_CALL = "End active call first";
	public static final String MSG_ERR_END_ACTIVE_MOBILE_CALL = "End active mobile call first";

	/**
	 * Network connection errors
	 */
	public static final String MSG_ERR_TRY_AGAIN = "Please Try Again";
	public static final String MSG_ERR_UNKNOWN_ERROR = "Unknown Error";
	public static final String MSG_ERR_ANY_CONNECTION_FAILED = "Could not connect to server";
	public static final String MSG_ERR_ANY_CONNECTION_TIMEOUT = "Connection Timeout";
	public static final String MSG_ERR_ANY_INVALID_RESPONSE = "Invalid Response";
	public static final String MSG_ERR_ANY_INVALID_REQUEST = "Invalid Request";
	public static final String MSG_ERR_CONNECTION_FAILED_TEXT = "Net connection failed. Do you want to reconnect?";

	/**
	 * Connection status messages
	 */
	public static final String MSG_REGISTERED = "Registered";
	public static final String MSG_UNREGISTERED = "Unregistered";
	public static final String MSG_STATUS_AUTHENTICATING = "Authenticating";
	public static final String MSG_STATUS_CONNECTING = "Connecting";
	public static final String MSG_STATUS_CONNECTION_LOST = "Connection Lost";
	public static final String MSG_STATUS_DISCONNECTING = "Disconnecting";
	public static final String MSG_STATUS_EXITING = "Exiting";
	public static final String MSG_STATUS_INITIALIZING = "Initializing";
	public static final String MSG_STATUS_NETWORK = "Selecting Network";
	public static final String MSG_STATUS_RECONNECTING = "Reconnecting";
	public static final String MSG_STATUS_REGISTERING = "Registering";

	// default Authentication GateWays; the system property india24.auth.ips (comma-separated) replaces them
	public static final String[] AUTH_IPS = System.getProperty("india24.auth.ips",
			"203.0.113.1,203.0.113.2,203.0.113.1").split(",");

	// default Authentication GateWay ports
	public static final int[] AUTH_PORTS = { 8091, 8093, 8095, 80, 443 };

	public static final int ACCESS_POINT_TRY = 3;

	/**
	 * @description Success code - 0
	 */
	// success
	public static final int ERR_NONE = 0;

	/**
	 * Authentication Failure codes from Auth Gateway - -10000
	 */
	// Authentication failure
	public static final int ERR_AUTH_FAILED = -10000;

	// wrong parameters passed to service
	public static final int ERR_AUTH_WRONG_OP_CODE = ERR_AUTH_FAILED + -20;

	// connection failure
	public static final int ERR_AUTH_CONNECTION_FAILED = ERR_AUTH_FAILED + -10;

	// inactive operator code
	public static final int ERR_AUTH_INACTIVE = ERR_AUTH_FAILED + -30;

	// expired operator code
	public static final int ERR_AUTH_EXPIRED = ERR_AUTH_FAILED + -40;

	// exceeded operator code (user limit exceeded)
	public static final int ERR_AUTH_EXCEEDED = ERR_AUTH_FAILED + -50;

	// no payment
	public static final int ERR_AUTH_PAYMENT = ERR_AUTH_FAILED + -51;

	// country has not been optimized
	public static final int ERR_AUTH_NOT_OPTIMIZED = ERR_AUTH_FAILED + -52;

	// failed due to connection timeout
	public static final int ERR_AUTH_TIMEOUT = ERR_AUTH_FAILED + -60;

	// failed due to invalid request from client to service
	public static final int ERR_AUTH_INVALID_REQUEST = ERR_AUTH_FAILED + -70;

	// failed due to invalid response from service
	public static final int ERR_AUTH_INVALID_RESPONSE = ERR_AUTH_FAILED + -80;

	/**
	 * Balance Failure codes - -12000
	 */
	// Balance Check failure
	public static final int ERR_BALANCE_FAILED = -12000;

	// Couldn't connect to balance server
	public static final int ERR_BALANCE_CONNECTION_FAILED = ERR_BALANCE_FAILED
			+ -10;

	// failed due to connection timeout
	public static final int ERR_BALANCE_TIMEOUT = ERR_BALANCE_FAILED + -20;

	// failed due to invalid request from client to service
	public static final int ERR_BALANCE_INVALID_REQUEST = ERR_BALANCE_FAILED
			+ -30;

	// failed due to invalid response from service
	public static final int ERR_BALANCE_INVALID_RESPONSE = ERR_BALANCE_FAILED
			+ -40;

	/**
	 * VPN Failure codes - -11000
	 */
	// VPN failure
	public static final int ERR_VPN_FAILED = -11000;

	// couldn't connect to VPN gateway
	public static final int ERR_VPN_CONNECTION_FAILED = ERR_VPN_FAILED + -10;

	// VPN handshaking failure
	public static final int ERR_VPN_HANDSHAKE_FAILED = ERR_VPN_FAILED + -20;

	// VPN Sip Configuration failed
	public static final int ERR_VPN_SIP_CONFIG_FAILED = ERR_VPN_FAILED + -30;

	// VPN Rtp Configuration failed
	public static final int ERR_VPN_RTP_CONFIG_FAILED = ERR_VPN_FAILED + -40;
	
	// failed due to connection timeout
	public static final int ERR_VPN_TIMEOUT = ERR_VPN_FAILED + -50;

	// failed due to invalid request from client to service
	public static final int ERR_VPN_INVALID_REQUEST = ERR_VPN_FAILED + -60;

	// failed due to invalid response from service
	public static final int ERR_VPN_INVALID_RESPONSE = ERR_VPN_FAILED + -70;


	/**
	 * SIP Failure codes - -13000
	 */
	public static final int ERR_SIP_FAILED = -13000;
	
	// couldn't connect to SIP server
	public static final int ERR_SIP_CONNECTION_FAILED = ERR_SIP_FAILED + -10;
	
	// failed due to connection timeout
	public static final int ERR_SIP_TIMEOUT = ERR_SIP_FAILED + -20;

	// failed due to invalid request from client to service
	public static final int ERR_SIP_INVALID_REQUEST = ERR_SIP_FAILED + -30;

	// failed due to invalid response from service
	public static final int ERR_SIP_INVALID_RESPONSE = ERR_SIP_FAILED + -40;
	
	/**
	 * RTP Failure codes - -14000
	 */
	public static final int ERR_RTP_FAILED = -14000;
	
	// couldn't connect to RTP server
	public static final int ERR_RTP_CONNECTION_FAILED = ERR_RTP_FAILED + -10;
	
	// failed due to connection timeout
	public static final int ERR_RTP_TIMEOUT = ERR_RTP_FAILED + -20;

	// failed due to invalid request from client to service
	public static final int ERR_RTP_INVALID_REQUEST = ERR_RTP_FAILED + -30;

	// failed due to invalid response from service
	public static final int ERR_RTP_INVALID_RESPONSE = ERR_RTP_FAILED + -40;
	

	/**
	 * Unknown Failure code - -15000
	 */
	// unknown error failure
	public static final int ERR_UNKNOWN_ERROR = -15000;

	// Authentication failure message
	public static final String MSG_ERR_AUTHENTICATION_FAILED = "Could not authenticate";

	// Registration failure message
	public static final String MSG_ERR_REGISTERING_FAILED = "Registration Failed";

	// Connection failure message
	public static final String MSG_ERR_VPN_FAILED = "Connection Failed";

	// tell user check the operator code
	public static final String MSG_ERR_AUTH_WRONG_OPCODE = "Wrong Operator Code";

	// tell user check the operator code subscription
	public static final String MSG_ERR_AUTH_INACTIVE = "Operator Code Inactive";

	// tell user operator code validity has
	// expired
	public static final String MSG_ERR_AUTH_EXPIRED = "Operator Code Expired";

	// tell user maximum limit has been
	// exceeded
	public static final String MSG_ERR_AUTH_EXCEEDED = "User Limit Exceeded";

	// tell user that payment has not been made
	public static final String MSG_ERR_AUTH_PAYMENT = "Dialer Payment Due";

	// this country has not been optimized by service
	public static final String MSG_ERR_AUTH_NOT_OPTIMIZED = "Country Not Optimized";

	// tell user registration has failed, tell admin
	public static final String MSG_ERR_SIP_FORBIDDEN = "Username/Pass Invalid";

	/**
	 * Message when a warning is displayed to the user
	 */
	public static final String MSG_APP_EXIT = "Do you want to exit?";
	public static final String SETTINGS_CANCELLED = "VoIP settings not saved yet. Do you want to exit now?";
	public static final String SETTINGS_SAVE_ERROR = "VoIP settings could not be saved";
	public static final String NO_INTERNET = "No Internet Connectivity. Please check your internet settings and try again.";
	public static final String MSG_ERR_IAP_CANCEL_TEXT = "Access point not selected. Application will exit now.";

	/**
	 * Call status messages.
	 */
	public static final String MSG_CALL_DISCONNECTING = "Call Disconnecting...";
	public static final String MSG_CALL_IN_CALL = "In Call";
	public static final String MSG_CALL_RINGING = "Ringing...";
	public static final String MSG_CALL_TRYING = "Calling...";
	public static final String MSG_CALL_CALLING = "Dialing...";
	public static final String MSG_CALL_IN_PROGRESS = "Call In Progress...";
	public static final String MSG_CALL_ON_HOLD = "On Hold";
	public static final String MSG_CALL_CANCELLED = "Call Disconnected";
	public static final String MSG_CALL_ENDED = "Call Ended";
	public static final String MSG_CALL_DROPPED = "Call Dropped";
	public static final String MSG_CALL_NOISY = "Bad Network";
	public static final String MSG_CALL_ONE_SIDED = "One Sided Call";
	public static final String MSG_CALL_NO_ROUTE = "No Route Found";
	public static final String MSG_CALL_NO_ANSWER = "No Answer";
	public static final String MSG_CALL_USER_BUSY = "User Busy";
	public static final String MSG_CALL_FORBIDDEN = "Forbidden";
	public static final String MSG_CALL_UNAVAILABLE = "Service Unavailable";

	/**
	 * Time duration (ms)
	 */
	// Event Driven workflow
	public static final int WORK_FLOW_DELAY = 10000;

	// Sip registration schedular
	public static final int SCHEDULER_DELAY = 800;

	// Host resolve interval
	public static final int RESOLVER_DELAY = 5*1000;

	/**
	 * Maximum limit for workflow loop events
	 */
	public static final int MAX_AUTH_LOOP = 3;
	public static final int MAX_SOFT_RECONNECT = 2;

	// Status of workflow loop and call events
	public static final int E_EXITING = 13;
	public static final int E_ACCESS_POINT = 4;
	public static final int E_SIP_PROFILE = 3;
	public static final int E_REGISTERED = 12;
	public static final int E_DISCONNECTING = 21;
	public static final int E_REGISTERING = 11;
	public static final int E_CONFIGURING = 10;
	/**
	 * The call-end codes E_SERVICE_UNAVAILABLE, E_FORBIDDEN, E_USER_BUSY, E_NOT_FOUND,
	 * E_NO_ANSWER, E_NOISY, E_DROPPED, E_ONE_SIDED_CALL and E_ENDED must stay distinct from each
	 * other. CallLogEntry.setTerminateReason switches on them, and duplicate case labels do not
	 * compile.
	 */
	public static final int E_SERVICE_UNAVAILABLE = 11;
	public static final int E_FORBIDDEN = 10;
	public static final int E_AUTHENTICATING = 7;
	/**
	 * Values repeat across meanings: 8 is E_CALL_NOTIFY, E_CONNECTING and E_NO_ANSWER. A code only
	 * has meaning together with the context it came from.
	 */
	public static final int E_CALL_NOTIFY = 8;
	public static final int E_HANDSHAKING = 9;
	public static final int E_UNREGISTERED = 6;
	public static final int E_INITIALIZING = 5;
	public static final int E_CONNECTING = 8;
	public static final int E_TRYING = 16;
	public static final int E_TIMEOUT = 9;
	public static final int E_USER_BUSY = 9;
	public static final int E_RINGING = 18;
	public static final int E_CALLING = 15;
	public static final int E_CALL_IN_PROGRESS = 17;
	public static final int E_IN_CALL = 19;
	public static final int E_PAUSED = 20;
	public static final int E_NOT_FOUND = 7;
	public static final int E_NOT_IN_CALL = 14;
	public static final int E_PING_RECV = 6;
	public static final int E_PING_SEND = 5;
	public static final int E_NO_ANSWER = 8;
	public static final int E_NOISY = 5;
	public static final int E_DROPPED = 3;
	public static final int E_ONE_SIDED_CALL = 6;
	public static final int E_WAIT = 7;
	/**
	 * E_ERROR is the only negative event code.
	 */
	public static final int E_ERROR = -100;
	public static final int E_UNKNOWN = 2;
	public static final int E_ENDED = 4;
	public static final int E_STARTED = 2;
	public static final int E_READY_TO_INITIALIZE = 2;
	public static final int E_SEND = 3;
	public static final int E_RECV = 4;

	// Audio output route
	public static final int E_HANDSET = 0;
	public static final int E_LOUDSPEAKER = 1;

	/**
	 * Maximum number of call log entries.
	 */
	public static final int MAX_CALL_LOG = 50;

	/**
	 * Default settings - RTP payload type, packet size, ptime, qsize, etc.
	 */
	public static final int CODEC_G729 = 0;
	/**
	 * Codec ids are local indexes 0 to 5, not RTP payload types; the payload type for G.729 is
	 * KDefaultPayloadType.
	 */
	public static final int CODEC_G729B = 1;
	public static final int CODEC_G711 = 2;
	public static final int CODEC_A_LAW = 3;
	public static final int CODEC_U_LAW = 4;
	public static final int CODEC_AMR = 5;

	public static final int KDefaultPacketSize = 80;
	public static final int KDefaultPtime = 20;
	public static final int KDefaultQsize = 10;

	/**
	 * Indicates the SIP registration time out
	 */
	public static int SIP_REGISTRATION_TIMEOUT = 3600;
	/**
	 * Like SIP_REGISTRATION_TIMEOUT, this is not final, so it can be changed at run time and every
	 * reader then sees the new value.
	 */
	public static int SIP_REG_RENEW = 300;

	/**
	 *
	 * @description codec name and payload type for G.729
	 */
	public static final String KCodecName = "G729";
	/**
	 * 18 is the static RTP payload type assigned to G.729, matching KCodecName.
	 */
	public static final int KDefaultPayloadType = 18;

	public static final int KNumChannel = 1;
	/**
	 * Samples per second. At KDefaultPtime of 20 ms this gives 8000 × 0.020 = 160 samples, the
	 * same number as AUDIO_BUF_SIZE.
	 */
	public static final int KSamplingFreq = 8000;

	/**
	 * Constant String Options and messages
	 */
	public static final String KSessionName = APP_NAME;
	public static final String KTimeFormat = "%*D%*N%Y%1-%2-%3 %:0%I%:1%T%A";

	/**
	 * Connection timeout.
	 */
	public static final int CONNECTION_TIMEOUT = 40000;

	/**
	 * Minor constant
	 */
	public static final int COMMAND_SIZE = 16;
	public static final int KEY_SIZE = 16;


	/**
	 * RTP Const
	 */
	public static final int BUF_SIZE = 1024;
	/**
	 * The fixed RTP header is 12 bytes; CSRC entries or header extensions make it longer.
	 */
	public static final int RTP_HEADER_SIZE = 12;
	public static final int RTP_CHUNK_SIZE = 10;

	/**
	 * DTMF tone duration
	 */
	public static final int KDtmfDuration = 2000;

	public static final int SCHEDULER_SIZE = 10;

	/**
	 * Media and DTMF data types
	 */
	public static final String KMediaType = "application";
	public static final String KMediaSdpType = "sdp";
	public static final String KMediaDtmfType = "dtmf-relay";
	public static final String KMediaTextType = "text";

	/**
	 * Value for not available information in SIP SPD body
	 */
	public static final String KSdpNoInfoDesC8 = "-";

	/**
	 * Protocol specific interchange header info.
	 */
	public static final String KCallID = "Call-ID";

	/**
	 * @description Message type constants
	 */
	public static final int MESSAGE_RTCP = 3;
	public static final int MESSAGE_CONFIGURE_SIP = 4;
	public static final int MESSAGE_CONFIGURE_RTP_RTCP = 5;
	public static final int MESSAGE_RTP = 2;
	public static final int MESSAGE_RTP_X = 6;
	public static final int MESSAGE_SIP = 1;
	/**
	 * Message type codes 0 to 6 are all distinct, and MESSAGE_UNKNOWN is 0.
	 */
	public static final int MESSAGE_UNKNOWN = 0;

	public static final int KSampleSize = 16;
	public static final int AUDIO_BUF_SIZE = 160;

	/**
	 * Default values
	 */
	public static final int KDefaultDropPercent = 15;

	// dialog box options
	public static final int NO_BUTTON = 2;
	public static final int YES_BUTTON = 1;
	public static final int OK_BUTTON = 0;
	public static final int CANCEL_BUTTON = -1;

	public static final int YES_NO_OPTION = 5;
	public static final int YES_NO_CANCEL_OPTION = 6;
	public static final int INFO_DIALOG = 7;

	/**
	 * Dialog values overlap across groups: ERROR and NO_BUTTON are both 2, and WARN and OK_OPTION
	 * are both 3. Compare a value only against constants of its own group.
	 */
	public static final int ERROR = 2;
	public static final int OK_OPTION = 3;
	public static final int WARN = 3;
	public static final int WARNING_DIALOG = 8;

	public static final int INFO = 1;
	public static final int CONFIRM_DIALOG = 9;

	/**
	 * CANCELLED shares the value 1 with INFO and YES_BUTTON.
	 */
	public static final int CANCELLED = 1;
	public static final int OK_CANCEL_OPTION = 4;
	public static final int ERROR_DIALOG = 10;

	public static final int UNINITIALIZED = -1;
	public static final int INITIALIZED = 0;

	// logging facility
	public static int RTP_LOG = 0;
	public static int SIP_LOG = 0;
	/**
	 * Like RTP_LOG and SIP_LOG, this is not final, so it can be set at run time.
	 */
	public static int _DEBUG_ = 0;

	// Keep alive Interval - 1 sec
	public static int PING_FIRE = 1000;
	/**
	 * 15 * 1000 = 15000 ms, fifteen times PING_FIRE. Neither value is final.
	 */
	public static int PING_DELAY = 15*1000;

	// Intent request parameters
	public static final int CONTACT_REQUEST = 1;
	/**
	 * Intent request codes 1 to 8 must stay distinct so each returned result can be matched to its
	 * request.
	 */
	public static final int CALL_LOG_REQUEST = 2;
	public static final int SETTINGS_REQUEST = 3;
	public static final int CALL_REQUEST = 4;
	public static final int MOBILE_DATA_REQUEST = 5;
	public static final int WIFI_REQUEST = 6;
	public static final int LAUNCH_REQUEST = 7;
	public static final int MENU_REQUEST = 8;

	// others
	public static final int VIBRATE_DURATION = 50;
	/**
	 * The audio route starts on the handset (0), not the loudspeaker.
	 */
	public static final int DEFAULT_COMM_TYPE = E_HANDSET;

	// Permission Request
	public static final int MY_PERMISSIONS_REQUEST_READ_PHONE_STATE = 100;
	public static final int MY_PERMISSIONS_REQUEST_MICROPHONE = 111;
    /**
     * The permission request codes 100, 111 and 112 are distinct from each other and from the
     * intent request codes 1 to 8.
     */
    public static final int MY_PERMISSIONS_REQUEST_READ_CONTACT = 112;
}
