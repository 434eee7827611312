/*
 * Follows the phone's own call state and adjusts the app's call through the DataStore singleton: a
 * phone call ringing or off hook holds or ends it, and idle calls handleCallHold for a paused
 * call. Callbacks do nothing before init or after release.
 */
package com.pelreria.core4voip.india24.handler;

import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.pelreria.core4voip.india24.util.Const;
import com.pelreria.core4voip.india24.util.DataStore;

/**
 * The Class TelephonyHandler.
 */
public class TelephonyHandler extends PhoneStateListener {

	private DataStore dStore = null;

	/**
	 * Initialize objects.
	 */
	public void init(){
		dStore = DataStore.getInstance();
	}
	/**
	 * Release objects.
	 */
	public void release() {
		dStore = null;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * android.telephony.PhoneStateListener#onCallStateChanged(int,
	 * java.lang.String)
	 */
	@Override
	public void onCallStateChanged(final int state, final String incomingNumber) {
		if (dStore != null) {
			final int callState = dStore.getCallState();
			switch (state) {
			case TelephonyManager.CALL_STATE_IDLE:
				if (callState == Const.E_PAUSED) {
					dStore.handleCallHold();
				}
				dStore.setGsmActive(false);
				break;
			case TelephonyManager.CALL_STATE_OFFHOOK:
			case TelephonyManager.CALL_STATE_RINGING:
				// An in-call session is held; any other state above E_NOT_IN_CALL except paused is
				// ended, and the GSM flag is set either way.
				if (callState == Const.E_IN_CALL) {
					dStore.handleCallHold();
				}
				else if ((callState != Const.E_PAUSED) && (callState > Const.E_NOT_IN_CALL)) {
					dStore.handleCallEnd();
				}
				dStore.setGsmActive(true);
				break;
			default:
				break;
			}
		}
		super.onCallStateChanged(state, incomingNumber);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.telephony.PhoneStateListener#onDataConnectionStateChanged(
	 * int)
	 */
	@Override
	public void onDataConnectionStateChanged(final int state) {
		super.onDataConnectionStateChanged(state);
	}

	@Override
	public String toString() {
		return "TelephonyHandler";
	}

}
