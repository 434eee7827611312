/*
 * Keeps one shared store of dialer UI state (connection and call flags, status, balance, error and
 * call-status texts, the editor number) and passes connection and call actions on to a static
 * ActivityController. Screens read the texts through the update methods, call the handle methods
 * for user actions, and show toasts and AlertDialogs through it. It also writes a call log to the
 * private file "CLDTL", newest entry first, with a cap on its line count. initiate or
 * handleReconnect must create the controller before the controller methods run: some of them check
 * for null and return -1 or false, but others use the controller directly. setErrorCode maps error
 * bands to dialer state and messages, and release shuts down the controller and the timer
 * scheduler.
 */
package com.pelreria.core4voip.india24.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.TextView;
import android.widget.Toast;

import com.pelreria.core4voip.india24.R;
import com.pelreria.core4voip.india24.base.utility.FTimerScheduler;
import com.pelreria.core4voip.india24.controller.ActivityController;
import com.pelreria.core4voip.india24.exception.HandlerException;
import com.pelreria.core4voip.india24.handler.SettingsHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public final class DataStore {

/**
 * Created eagerly when the class loads; the constructor is private, so getInstance always returns
 * this one object.
 */
private static final DataStore instance = new DataStore();	

/**
 * Static and shared by every caller; null until initiate or handleReconnect creates one, and set
 * back to null by release.
 */
private static ActivityController controller = null;

// Class members
private boolean appFocused = false;
private boolean gsmActive = false;
private boolean toFront = false;
private boolean stdNoPressed = false;
private boolean callEnded = false;
private boolean popupShown = false;
private boolean saveSettings = false;
private boolean disconnectedByUser = false;
/**
 * The constructor sets this to 0; zero means no standard-number press is being timed.
 */
private long lastTimeStdNoPressed = -1;
private String strengthMessage = null;
private String balanceMessage = null;
private String statusMessage = null;
private String callStatusMessage = null;
private String errorMessage = null;
private int errorCode = 0;
private String ivrNum;
private boolean callNotLogged = false;
private String lastDuration, lastCallNumber, contactNumber;
/**
 * Records which button of a default dialog listener was clicked last; only those listeners write
 * it.
 */
private int pressed = -1;	
/**
 * Four progress-dot flags, filled by controlProgressBar and read through getAnimateStep with a
 * 1-based index.
 */
private boolean[] animStep;
	

// ---------------------------------------------------------------------
// General Class Routines
// ---------------------------------------------------------------------

public static final DataStore getInstance( ) {
return instance;
	}

/**
 * Each step has its own try block, so a failure while releasing the controller still lets the
 * timer scheduler stop.
 */
public static final void release( ) {
	try {
		if ( controller != null ) {
			controller.release( );
			controller = null;
			}
		}
	catch ( Throwable t ) {
		t.printStackTrace( );
		}
	try {
		FTimerScheduler.stop( );
		}
	catch ( Throwable t ) {
		t.printStackTrace( );
		}
	}

/**
 * Default texts and flags shown before the controller reports any state.
 */
private DataStore( ) {
	appFocused = true;
	gsmActive = false;
	toFront = true;
	stdNoPressed = false;
	popupShown = false;
	disconnectedByUser = false;
	lastTimeStdNoPressed = 0;
	strengthMessage = "Unregistered";
	balanceMessage = "--/--";
	statusMessage = " ";
	callStatusMessage = " ";
	errorMessage = " ";
	errorCode = Const.ERR_NONE;
	lastDuration = "";
	lastCallNumber = "";
	contactNumber = "";
	animStep = new boolean[4];
	}


/**
 * Toast.show only queues the toast and returns, so popupShown is true only while the toast is
 * being built and queued, not while it is on screen.
 */
public void showToast( Context c, String msg ) {
	setPopupShown( true );
	Toast.makeText( c, msg, Toast.LENGTH_SHORT ).show( );
	setPopupShown( false );
	}
	

// ---------------------------------------------------------------------
// Call Routines
// ---------------------------------------------------------------------
	
private void formatCallDuration( ) {
		// Cleared first so that every path below sets the result of this call.
		lastDuration = "";
		CallLogEntry entry = controller.getCallEntry( );
		// The call duration is in milliseconds; a missing entry or a negative value gives "--:--",
		// and exactly zero gives "00:00".
		int duration = entry != null ? entry.getCallDuration( ) : 0;
		if ( ( entry != null ) && ( duration >= 0 ) ) {
			if ( duration == 0 ) {
				lastDuration = "00:00";
				return;
				}
			// Example: 3725000 ms becomes 3725 s, so h=1, m=2, s=5 and the text is "01:02:05";
			// 65000 ms gives "01:05" with no hour field.
			duration /= 1000;
			int h = duration / 3600;
			int m = duration % 3600 / 60;
			int s = duration % 60;
			if ( h > 0 ) {
				if ( h < 10 ) lastDuration += "0";
				lastDuration += h + ":";
				}
			if ( m < 10 ) lastDuration += "0";
			lastDuration += m + ":";
			if ( s < 10 ) lastDuration += "0";
			lastDuration += s ;
			}
		else
			lastDuration = "--:--";
		}	
	
/**
 * Shows a toast and returns true when a mobile call or an app call is active; the mobile call is
 * checked first, so its message wins when both are active.
 */
public boolean checkCallInProgress( Context c ) {
	if ( isGsmActive( ) ) {
		showToast( c, "End active mobile call first" );
		return true;
		}
	else if ( getCallState( ) > Const.E_NOT_IN_CALL ) {
		showToast( c, "End active call first" );
		return true;
		}
	return false;
	}
	
public boolean isAppFocused( ) {
	return appFocused;
	}

public void setAppFocused( boolean isFocus ) {
	appFocused = isFocus;
	}

public boolean isGsmActive( ) {
	return gsmActive;
	}

/**
 * Only a change from active to inactive clears the status and asks to bring the app to the front;
 * this works because the old gsmActive value is read before the assignment below.
 */
public void setGsmActive( boolean isActive ) {
	if ( isActive ) setStatusMessage( "Please Wait" );
	else if ( gsmActive ) {
		setStatusMessage( " " );
		setBringToFront( true );
		}
	gsmActive = isActive;
	}

public boolean isBringToFront( ) {
	return toFront;
	}
	
public void setBringToFront( boolean isReq ) {
	toFront = isReq;
	}

private void updateLastTimeStdNoPressed( ) {
	lastTimeStdNoPressed = System.currentTimeMillis( );
	}

public boolean isStdNoPressed( ) {
	return stdNoPressed;
	}

/**
 * The timestamp is taken only on the first press, so repeated true calls while the key is held do
 * not restart the timer; false resets the timer to 0.
 */
public void setStdNoPressed( boolean isPressed ) {
	if ( isPressed ) {
		if ( !isStdNoPressed( ) ) updateLastTimeStdNoPressed( );
		}
	else lastTimeStdNoPressed = 0;
	stdNoPressed = isPressed;
	}

public boolean isPopupShown( ) {
	return popupShown;
	}

public void setPopupShown( boolean isShown ) {
	popupShown = isShown;
	}

public void setSaveSettings( boolean val ) {
	saveSettings = val;
	}

public boolean IsSaveSettings( ) {
	return saveSettings;
	}

public boolean isDisconnectedByUser( ) {
	return disconnectedByUser;
	}

public void setDisconnectedByUser( boolean isByUser ) {
	disconnectedByUser = isByUser;
	}

public long getLastTimeStdNoPressed( ) {
	return lastTimeStdNoPressed;
	}

/**
 * True once the key has been held at least 3000 ms; for example, pressed at t=10000 and checked at
 * t=13000 gives true, checked at t=12999 gives false.
 */
public boolean forceExit( ) {
	return ( getLastTimeStdNoPressed( ) > 0 &&
			( System.currentTimeMillis( ) - getLastTimeStdNoPressed( ) ) >= 3000 );
	}
	
public String getStrengthMessage( ) {
	return strengthMessage;
	}

public void setStrengthMessage( String strength ) {
	strengthMessage = strength;
	}

public String getBalanceMessage( ) {
	return balanceMessage;
	}

public void setBalanceMessage( String balance ) {
	balanceMessage = balance;
	}

public String getStatusMessage( ) {
	return statusMessage;
	}

public void setStatusMessage( String status ) {
	statusMessage = status;	
	}

public String getCallStatusMessage( ) {
	return callStatusMessage;
	}

/**
 * A new call status first resets the error code and the status text; when the code was not already
 * ERR_NONE, setErrorCode also clears the error message.
 */
public void setCallStatusMessage( String status ) {
	setErrorCode( Const.ERR_NONE );
	setStatusMessage( " " );
	callStatusMessage = status;	
	}
	
public String getErrorMessage( ) {
	return errorMessage;
	}

/**
 * Setting any error message also clears the last call number and duration, so updateDetails shows
 * nothing after an error.
 */
public void setErrorMessage( String error ) {
	lastCallNumber = "";
	lastDuration = "";
	errorMessage = error;
	}
	
public int getErrorCode( ) {
	return errorCode;
	}
	
/**
 * Does nothing when the code equals the current one, so dialer state and messages change only when
 * the code changes. The code's band, bounded by the ERR_* constants, picks the dialer state and
 * status text, then the switch picks the error message.
 */
public void setErrorCode( int code ) {
	if ( code != getErrorCode( ) ) {
		if ( code > Const.ERR_VPN_FAILED && code <= Const.ERR_AUTH_FAILED ) {
			setDialerState( Const.E_UNREGISTERED );
			setStatusMessage( "Authentication Failed" );
			}
		else if ( code > Const.ERR_BALANCE_FAILED && code <= Const.ERR_VPN_FAILED ) {
			setDialerState( Const.E_UNREGISTERED );
			setStatusMessage( "Connection Failed" );
			}
		else if ( code > Const.ERR_SIP_FAILED && code <= Const.ERR_BALANCE_FAILED ) {
			setBalanceMessage( "--/--" );
			}
		else if ( code > Const.ERR_RTP_FAILED && code <= Const.ERR_SIP_FAILED ) {
			setDialerState( Const.E_UNREGISTERED );
			setStatusMessage( "Registration Failed" );
			}
		else if ( code > Const.ERR_UNKNOWN_ERROR && code <= Const.ERR_RTP_FAILED ) {
			setDialerState( Const.E_UNREGISTERED );
			setStatusMessage( "Connection Failed" );
			}
		switch ( code ) {
				
			case Const.ERR_NONE:
				setStatusMessage( " " );
				setErrorMessage( " " );
				break;
					
			case Const.ERR_RTP_INVALID_RESPONSE:
			case Const.ERR_SIP_INVALID_RESPONSE:
			case Const.ERR_VPN_INVALID_RESPONSE:
			case Const.ERR_AUTH_INVALID_RESPONSE:
				setErrorMessage( "Invalid Response" );
				break;
				
			case Const.ERR_RTP_INVALID_REQUEST:
			case Const.ERR_SIP_INVALID_REQUEST:
			case Const.ERR_VPN_INVALID_REQUEST:
			case Const.ERR_AUTH_INVALID_REQUEST:
				setErrorMessage( "Invalid Request" );
				break;
				
			case Const.ERR_RTP_TIMEOUT:
			case Const.ERR_SIP_TIMEOUT:
			case Const.ERR_VPN_TIMEOUT:
			case Const.ERR_AUTH_TIMEOUT:
				setErrorMessage( "Connection Timeout" );
				break;
				
			case Const.ERR_RTP_CONNECTION_FAILED:
			case Const.ERR_SIP_CONNECTION_FAILED:
			case Const.ERR_VPN_RTP_CONFIG_FAILED:
			case Const.ERR_VPN_SIP_CONFIG_FAILED:
			case Const.ERR_VPN_HANDSHAKE_FAILED:
			case Const.ERR_VPN_CONNECTION_FAILED:
			case Const.ERR_AUTH_CONNECTION_FAILED:
				setErrorMessage( "Could not connect to server" );
				break;

			// balance errors only reset the balance message
			case Const.ERR_BALANCE_INVALID_RESPONSE:
			case Const.ERR_BALANCE_INVALID_REQUEST:
			case Const.ERR_BALANCE_TIMEOUT:
			case Const.ERR_BALANCE_CONNECTION_FAILED:
				break;

			case Const.ERR_AUTH_WRONG_OP_CODE:
				setErrorMessage( "Wrong Operator Code" );
				break;
	
			case Const.ERR_AUTH_INACTIVE:
				setErrorMessage( "Operator Code Inactive" );
				break;
					
			case Const.ERR_AUTH_EXPIRED:
				setErrorMessage( "Operator Code Expired" );
				break;

			case Const.ERR_AUTH_EXCEEDED:
				setErrorMessage( "User Limit Exceeded" );
				break;
					
			case Const.ERR_AUTH_PAYMENT:
				setErrorMessage( "Dialer Payment Due" );
				break;
					
			case Const.ERR_AUTH_NOT_OPTIMIZED:
				setErrorMessage( "Country Not Optimized" );
				break;
										
				default:
				setErrorMessage( "Unknown Error" );
				break;
			}
		// Stored only after all side effects have run, so the comparison above always sees the
		// previous code.
		errorCode = code;
		}
	}
	
public boolean isCallNotLogged( ) {
	return callNotLogged;
	}
	
public void setCallNotLogged( boolean notLogged ) {
	callNotLogged = notLogged;
	}
	
/**
 * Recomputed from the controller's current call entry on every call, so during a call it returns
 * the running time; it needs a controller.
 */
public String getLastCallDuration( ) {
	formatCallDuration( );
	return lastDuration;
	}
		
private void setLastCallDuration(  String duration ) {
	lastDuration = duration;
	}

public String getLastCallNumber( ) {
	return lastCallNumber;
	}
	
/**
 * setErrorMessage also wipes lastCallNumber, so the number has to be assigned after that call or
 * it would be lost.
 */
public void setLastCallNumber( String number ) {
	setErrorMessage( " " );
	lastCallNumber = number;
	}

public String getContactNumber( ) {
	return contactNumber;
	}

public void setContactNumber( String number ) {
	contactNumber = number;
	}
	
public boolean showSettingsView( ) {
	return !SettingsHandler.getInstance( ).isValidSettings( );
	}

public String getIvrNum( ) {
	return ivrNum;
	}
	
public void setIvrNum( String number ) {
	ivrNum = number;
	}
	
/**
 * Returns -1 when there is no controller.
 */
public int getDialerState( ) {
	return controller != null ? controller.getDialerState( ) : -1;
	}

public void setDialerState( int state ) {
	if ( controller != null ) controller.setDialerState( state );
	}

/**
 * Returns -1 when there is no controller.
 */
public int getCallState( ) {
	return controller != null ? controller.getCallState( ) : -1;
	}
	
public boolean isCallEnded( ) {
	return callEnded;
	}
	
public void setCallEnded( boolean isEnded ) {
	callEnded = isEnded;
	}


// ---------------------------------------------------------------------
// Init Routines
// ---------------------------------------------------------------------

public void initiate( final Context c ) throws HandlerException {
	// Releases any previous controller before creating and starting a new one, so only one
	// controller is ever started.
	if ( controller != null ) {
		controller.release( );
		controller = null;
		}
	controller = ActivityController.create( true );
	controller.start( c );
	}

	
// ---------------------------------------------------------------------
// Handle Routines
// ---------------------------------------------------------------------

public int getSpeakerMode( ) {
	return controller.getSpeakerMode( );
	}

public void toggleSpeakerMode( ) {
	controller.toggleSpeakerMode( );
	}

private void confirmReconnect( Context c, 
				DialogInterface.OnClickListener l1, 
				DialogInterface.OnClickListener l2 ) {
	showConfirmationDialog( c, "Net connection failed. Do you want to reconnect?", l1, l2, null );
	}

public void confirmExit( Context c, 
				DialogInterface.OnClickListener l1, 
				DialogInterface.OnClickListener l2, 
				DialogInterface.OnClickListener l3 ) {
	showConfirmationDialog( c, "Do you want to exit?", "Yes", l1, 
				"Run in Background", l2, "No", l3, true );
	}

public void handleBalance( ) {
	controller.requestBalance( );
	}

public void handleCalling( String cNo, String name ) {
	controller.calling( cNo, name );
	}

public void handleDtmf( int val ) {
	controller.sendDtmfInfo( val );
	}

public void handleMute( boolean mute ) {
	controller.setMute( mute );
	}

public void handleCallHold( ) {
	controller.holdCall( );
	if ( getCallState( ) != Const.E_PAUSED ) {
		if ( getSpeakerMode( ) != Const.E_HANDSET ) 
		getSpeakerMode( );
		}
	}
	
public void handleCallEnd( ) {
	controller.endSession( false );
	}

public boolean isReconnecting( ) {
	return controller.isReconnecting( );
	}

public void setReconnectFlag( boolean isReconnecting ) {
	controller.setReconnecting( isReconnecting );
	}

public void handleRenewal( ) {
	controller.terminateClients( );
	controller.reconnectClients( );
	}

public void handleReconnect( final Context c, final boolean force ) throws HandlerException {
	// With force set, the active-call check is skipped; otherwise, during a call, a toast is shown
	// and the controller is left as it is.
	if ( force || !checkCallInProgress( c ) ) {
		if ( controller != null ) {
			controller.release( );
			controller = null;
			}
		controller = ActivityController.create( true );
		controller.start( c );
		}
	}
		
public boolean doReconnect( ) {
	return controller != null ? controller.doReconnect( ) : false;
	}

public void setDoReconnect( boolean reconnect ) {
	controller.setDoReconnect( reconnect );
	}

public boolean isDisconnecting( ) {
	return controller.isDisconnecting( );
	}

public void handleDisconnect( final Context c ) {
	// Does nothing without a controller or during a call; the user-disconnect flag is set before
	// the controller is asked to disconnect.
	if ( controller != null ) {
		if ( checkCallInProgress( c ) ) return;
		setDisconnectedByUser( true );
		controller.disconnect( );
		}
	}

public void handleExiting( ) {
	release( );
	}

public void entryToCallLog( final Context c ) {
	// No log entry is written for calls to the IVR number. The record is
	// "$$number||date||duration||type||contactId" followed by a newline, and it is put before the
	// existing file content, so the newest call comes first.
	CallLogEntry entry = controller.getCallEntry( );
	if ( entry != null && !entry.getNumber( ).equals( getIvrNum( ) ) ) {
		SimpleDateFormat s = new SimpleDateFormat( "dd/MM/yyyy h:mma" );
		String format = s.format( Calendar.getInstance( ).getTime( ) );
		entry.setDateTimeForLog( format );
		// This also clears lastDuration through setErrorMessage, which is harmless because
		// getLastCallDuration below recomputes it.
		setLastCallNumber( entry.getNumber( ) );
		String str = "$$" + entry.getNumber( ) + "||" +
						format + "||" + getLastCallDuration( ) + "||" +
						entry.getType( ) + "||" + entry.getContactID( ) + "\n";
		byte[] tmp = readFile( c, "CLDTL" );
		if ( tmp != null ) {
			str += new String( tmp );
			// Ends the text with a newline so that saveCallLog counts every record as a full line.
			if ( !str.endsWith( "\n" ) ) str += "\n"; 
			}
		saveCallLog( c, str );	
		}
	}

// ---------------------------------------------------------------------
// Tasks Routines
// ---------------------------------------------------------------------

public void indeterminateProgress( int time ) {
	controlProgressBar( time );
	}
	
public void setExitFlag( boolean isReq ) {
	if ( controller != null ) controller.setCanExit( isReq );
	}
	
public boolean checkExit( ) {
	return controller != null ? controller.isCanExit( ) : false;
	}
	

// ---------------------------------------------------------------------
// UI Routines
// ---------------------------------------------------------------------

public void clearMessages( ) {
	setStatusMessage( " " );
	setErrorMessage( " " );
	setEditorNumber( "" );
	}
	
public void setEditorNumber( String number ) {
	// A null number is ignored; the number changes only when no call is in progress, so the editor
	// text stays fixed during a call.
	if ( number == null ) return;
	if ( getCallState( ) <= Const.E_NOT_IN_CALL ) 
		contactNumber = number;
	}
	
public String getEditorNumber( ) {
	return contactNumber;
	}
	
public void updateStrength( TextView tv ) {
	tv.setText( getStrengthMessage( ) );
	}
	
public void updateBalance( TextView tv ) {
	tv.setText( getBalanceMessage( ) );
	}
	
public void updateBrandName( TextView tv ) {
	tv.setText( SettingsHandler.getInstance( ).getBrandName( ) );
	}
	
public void updateStatusMessage( TextView tv ) {
	tv.setText( getStatusMessage( ) );
	}
	
public void updateErrorMessage( TextView tv ) {
	tv.setText( getErrorMessage( ) );
	}

public void updateDetails( TextView tv ) {
	// Shows "Last Call: <duration>" only when a last number is set, it is not the IVR number, and
	// the duration is known; otherwise a single space.
	String str = " ";
	if ( getLastCallNumber( ).length( ) > 0 && 
			 !getLastCallNumber( ).equals( getIvrNum( ) ) ) {
		if ( !getLastCallDuration( ).equals( "--:--" ) ) 
			 str = "Last Call: " + getLastCallDuration( );
		}
	tv.setText( str );
	}

public void updateCallStatus( TextView tv1, TextView tv2 ) {
	String str = "";
	// During a call, tv1 shows the call status and tv2 shows the running duration once the state
	// reaches E_IN_CALL; outside a call, tv1 shows "Call Disconnecting..." while a last number is
	// still set.
	if ( getCallState( ) > Const.E_NOT_IN_CALL ) {
		tv1.setText( getCallStatusMessage( ) );
		if ( getCallState( ) >= Const.E_IN_CALL ) 
			 str = getLastCallDuration( );
		}
	else {
		tv1.setText( "" );
		if ( getLastCallNumber( ).length( ) > 0 && 
				 !getLastCallNumber( ).equals( getIvrNum( ) ) ) 
				 tv1.setText( "Call Disconnecting..." );
		}
	tv2.setText( str );
	}
	
public void updateFooter( TextView tv ) {
	tv.setText( SettingsHandler.getInstance( ).getFooter( ) );
	}

public void showInfoDialog( Context c, String message ) { 
	showDialog( c, message, Const.INFO_DIALOG, 
				null, null, null, null, null, null, true );
	}
	
public void showErrorDialog( Context c, String message ) {
	showDialog( c, message, Const.ERROR_DIALOG, 
				null, null, null, null, null, null, true );
	}

public void showWarningDialog( Context c, String message ) {
	showDialog( c, message, Const.WARNING_DIALOG, 
				null, null, null, null, null, null, true );
	}

public void showConfirmationDialog( Context c, String message, 
				DialogInterface.OnClickListener l1, 
				DialogInterface.OnClickListener l2, 
				DialogInterface.OnClickListener l3 ) {
	showDialog( c, message, Const.CONFIRM_DIALOG, 
				null, l1, null, l2, null, l3, true );
	}	

public void showConfirmationDialog( Context c, String message,
				String str1, DialogInterface.OnClickListener l1,
				String str2, DialogInterface.OnClickListener l2,
				String str3, DialogInterface.OnClickListener l3, boolean cancel ) {
	showDialog( c, message, Const.CONFIRM_DIALOG, 
				str1, l1, str2, l2, str3, l3, cancel );
	}	

// type 9 is a confirmation dialog, every other type shows a single "Ok" button
public void showDialog( Context c, String message, final int type,
				String str1, DialogInterface.OnClickListener l1,
				String str2, DialogInterface.OnClickListener l2,
				String str3, DialogInterface.OnClickListener l3, boolean cancel ) {
	// A null or empty message shows nothing and leaves popupShown unchanged.
	if ( message == null || message.equals( "" ) ) return;
	try {
		setPopupShown( true );                
		AlertDialog.Builder alertbox = new AlertDialog.Builder( c );
		alertbox.setTitle( "SampleDialer" );
		alertbox.setCancelable( cancel );
		alertbox.setMessage( message  );
		alertbox.setIcon( R.drawable.ic_launcher );
		// Confirmation dialogs default to "Yes" and "No" buttons. The default listeners clear
		// popupShown and record the button in pressed; listeners passed in by the caller do
		// neither. A third button is added only when l3 is given.
		if ( type == Const.CONFIRM_DIALOG ) {
			if ( str1 == null ) str1 = "Yes";
			if ( l1 == null ) l1 = new DialogInterface.OnClickListener( ) {
					public void onClick( DialogInterface arg0, int arg1 ) {
					setPopupShown( false );
					pressed = Const.YES_BUTTON;
					}
				};
			alertbox.setPositiveButton( str1, l1 );
			if ( str2 == null ) str2 = "No";
			if ( l2 == null ) l2 = new DialogInterface.OnClickListener( ) {
					public void onClick( DialogInterface arg0, int arg1 ) {
					setPopupShown( false );
					pressed = Const.NO_BUTTON;
					arg0.cancel( );
					}
				};
			alertbox.setNegativeButton( str2, l2 );
			if ( l3 != null ) {
				if ( str3 == null ) str3 = "Cancel";
				if ( l3 == null ) l3 = new DialogInterface.OnClickListener( ) {
						public void onClick( DialogInterface arg0, int arg1 ) {
						setPopupShown( false );
						pressed = Const.CANCEL_BUTTON;
						arg0.cancel( );
					}
					};
				alertbox.setNeutralButton( str3, l3 );
				}
			}
		// Every other type gets one neutral "Ok" button, which uses l3 when one is given.
		if ( type != Const.CONFIRM_DIALOG ) {
			if ( l3 == null ) l3 = new DialogInterface.OnClickListener( ) {
					public void onClick( DialogInterface arg0, int arg1 ) {
					setPopupShown( false );
					pressed = Const.OK_BUTTON;
					}
				};
			alertbox.setNeutralButton( "Ok", l3 );
			}
		alertbox.create( ).show( );
		}
	catch ( Throwable t ) { throw t; }
	}
	
public int getFirstBallId( ) {
	// The first dot turns green only after the dialer state passes E_AUTHENTICATING.
	return getDialerState( ) <= Const.E_AUTHENTICATING ? R.drawable.reddot : R.drawable.greendot;
	}

public int getSecondBallId( ) {
	// The second dot turns green only after the dialer state passes E_HANDSHAKING.
	return getDialerState( ) <= Const.E_HANDSHAKING ? R.drawable.reddot : R.drawable.greendot;
	}

public int getThirdBallId( ) {
	// The third dot is green only in E_REGISTERED.
	return getDialerState( ) == Const.E_REGISTERED ? R.drawable.greendot : R.drawable.reddot;
	}
	
private void controlProgressBar( int time ) {
	// Animates while connecting (between ready and registered), while a call is being set up,
	// while exiting, or while disconnecting, and never when unregistered. The step advances every
	// 200 ms in a cycle of 8. Example: time=1000 gives 5, folded to 1, so dots 1 and 2 light;
	// time=1400 gives 7, folded to -1, so none light.
	if ( getDialerState( ) != Const.E_UNREGISTERED &&
			( ( getDialerState( ) > Const.E_READY_TO_INITIALIZE &&
				getDialerState( ) < Const.E_REGISTERED ) ||
			( getCallState( ) > Const.E_NOT_IN_CALL &&
				getCallState( ) < Const.E_IN_CALL ) ||
			getDialerState( ) == Const.E_EXITING ||
		getCallState( ) == Const.E_DISCONNECTING ) ) {
			for ( int i = 0; i <= 3; i++ ) animStep[i] = false;
			int mod = ( time / 200 ) % 8;
			if ( mod > 3 ) mod = 6 - mod;
			if ( mod <= 3 ) for ( int i = 0; i <= mod; i++ ) animStep[i] = true;
			}
	else {
		for ( int i = 0; i <= 3; i++ ) animStep[i] = false;
			}
	}

public boolean getAnimateStep( int step ) {
	// The index is 1-based; any index outside 1 to 4 returns false.
	return step >= 1 && step <= animStep.length ? animStep[step - 1] : false;
	}
	

// ---------------------------------------------------------------------
// File Routines
// ---------------------------------------------------------------------

public void logToFile( File file, String msg, boolean override, int logLevel ) {
	}

public void appendLog( String msg, int logLevel ) {
	}
	
// keeps at most the first 50 lines of the call log
public void saveCallLog( final Context c, final String calllog ) {
	// ind starts at the full length and moves to just after the newline that brings the count to
	// MAX_CALL_LOG, so the kept text ends on a whole line. An empty log deletes the file.
	int cnt = 0, ind = calllog.length( );
	for ( int i = 0; i < calllog.length( ); i++ ) {
		if ( calllog.charAt( i ) == '\n' ) {
			cnt++;
			if ( cnt >= Const.MAX_CALL_LOG ) {
				ind = i + 1;
				break;
				}
			}
		}
	if ( !"".equals( calllog ) ) 
		writeFile( c, "CLDTL", calllog.substring( 0, ind ).getBytes( ) );
	else {
		try {
			c.deleteFile( "CLDTL" );
			}
		catch( Throwable ignore ) { }
		}
	}
	
/**
 * Returns null when the file is missing or an error occurs; otherwise returns a copy cut to
 * exactly the bytes that one read call returned, at most 10*1024.
 */
public byte[] readFile( final Context c, final String fileName ) {
   byte[] data = null;
   FileInputStream fis = null;
   try {
      if ( ( new File( c.getFilesDir( ), fileName ) ).exists( ) ) {
      
         fis = c.openFileInput( fileName );
         byte[] tmp = new byte[10*1024];
         int read = fis.read( tmp, 0, tmp.length );
         if ( read != -1 ) {
            data = new byte[read];
            System.arraycopy( tmp, 0, data, 0, data.length );
            }
         }
      }
   catch ( Throwable ignore ) { ignore.printStackTrace( ); }
   finally {
      if ( fis != null ) {
         try {
            fis.close( );
            }
         catch ( Throwable ignore ) { }
         }
      }
   return data;
   }

public void writeFile( final Context c, final String fileName, final byte[] data ) {
   FileOutputStream fos = null;
   try {
      // MODE_PRIVATE replaces the whole file instead of appending to it; errors are printed and
      // not thrown, so a failed write leaves callers unaware.
      fos = c.openFileOutput( fileName, Context.MODE_PRIVATE );
      fos.write( data );
      fos.flush( );
      }
   catch ( Throwable t ) {
      t.printStackTrace( );
      }
   finally {
      if ( fos != null ) {
         try {
            fos.flush( );
            fos.close( );
            }
         catch ( Throwable ignore ) { }
         }
      }
   }
}
