/*
 * Holds one call's log record: the dialled number, contact, type, display strings, timestamps and
 * RTP packet counters. The no-argument setters stamp the current clock time, and getCallDuration
 * works out elapsed time from those stamps. setTerminateReason also pushes a user-facing status
 * message into the DataStore singleton and decides whether the call counts as successful.
 * resetDuration clears only the timing state, so the counters and reason survive it.
 */
package com.pelreria.core4voip.india24.util;

/*
* Holds the details and counters of a single call for the call log
* 
*/
public class CallLogEntry {

	private String number = null;
	private String contactID = null;
	private String type = null;
	private String dateTime = null;
	private String durationForLog = null;
	private boolean success = false;

	// Duration
	private long callStart = -1;
	private long callEnd = -1;
	private long ringStart = -1;
	private long ringEnd = -1;
	private int callDuration = -1;

	/**
	 * Starts as MISSED until setTerminateReason stores a real end reason.
	 */
	private int terminateReason = -1;

	public static final int OUTGOING = 0;
	public static final int INCOMING = 1;
	public static final int MISSED = 2;

	private long rtpInCounter = -1;
	private long rtpOutCounter = -1;
	private long missedRtpInCounter = -1;
	private long missedRtpOutCounter = -1;

	/**
	 * Replaces the -1 field defaults with zeros, so a timestamp of 0 means "not yet stamped".
	 * callDuration stays at -1 until a duration can be computed.
	 */
	public CallLogEntry() {
		number = "";
		type = "0";
		contactID = "";
		dateTime = "";
		durationForLog = "";
		success = false;
		ringEnd = 0;
		ringStart = 0;
		callEnd = 0;
		callStart = 0;

		missedRtpOutCounter = 0;
		missedRtpInCounter = 0;
		rtpOutCounter = 0;
		rtpInCounter = 0;

		callDuration = -1;
		terminateReason = MISSED;
	}

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public String getContactID() {
		return contactID;
	}

	public void setContactID(String id) {
		// A null id is stored as an empty string, so getContactID never returns null.
		this.contactID = id == null ? "" : id;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getDateTimeForLog() {
		return dateTime;
	}

	public void setDateTimeForLog(String dateTimeForLog) {
		this.dateTime = dateTimeForLog;
	}

	public String getDurationForLog() {
		return durationForLog;
	}

	public void setDurationForLog(String durationForLog) {
		this.durationForLog = durationForLog;
	}

	public boolean isSuccess() {
		return success;
	}

	public void setSuccess(boolean success) {
		this.success = success;
	}

	public long getCallStart() {
		return callStart;
	}

	public void setCallStart() {
		this.callStart = System.currentTimeMillis();
	}

	public long getCallEnd() {
		return callEnd;
	}

	public void setCallEnd() {
		this.callEnd = System.currentTimeMillis();
	}

	/**
	 * Measures from ringEnd, not callStart, and uses the current time while callEnd is still 0.
	 * Example: ringEnd=1000, callEnd=0, now=6000 gives 5000 ms. If ringEnd is 0, the last stored
	 * value is returned, which is -1 after construction or resetDuration.
	 */
	public int getCallDuration() {
		if (ringEnd > 0) {
			long callEndTime = callEnd == 0 ? System.currentTimeMillis()
					: callEnd;
			callDuration = (int) (callEndTime - ringEnd);
		}
		return callDuration;
	}

	public long getRingStart() {
		return ringStart;
	}

	public void setRingStart() {
		this.ringStart = System.currentTimeMillis();
	}

	public long getRingEnd() {
		return ringEnd;
	}

	public void setRingEnd() {
		this.ringEnd = System.currentTimeMillis();
	}

	public int getTerminateReason() {
		return terminateReason;
	}

	public void setTerminateReason(int terminateReason) {
		final DataStore db = DataStore.getInstance();

		// Any code not listed falls to the default "Call Disconnected" message. The status message
		// is set before the reason is stored.
		switch (terminateReason) {

		case Const.E_SERVICE_UNAVAILABLE: {
			db.setStatusMessage(Const.MSG_CALL_UNAVAILABLE);
			break;
		}

		case Const.E_ONE_SIDED_CALL: {
			db.setStatusMessage(Const.MSG_CALL_ONE_SIDED);
			break;
		}

		case Const.E_ENDED: {
			db.setStatusMessage(Const.MSG_CALL_ENDED);
			break;
		}

		case Const.E_USER_BUSY: {
			db.setStatusMessage(Const.MSG_CALL_USER_BUSY);
			break;
		}

		case Const.E_DROPPED: {
			db.setStatusMessage(Const.MSG_CALL_DROPPED);
			break;
		}

		case Const.E_FORBIDDEN: {
			db.setStatusMessage(Const.MSG_CALL_FORBIDDEN);
			break;
		}

		case Const.E_NO_ANSWER: {
			db.setStatusMessage(Const.MSG_CALL_NO_ANSWER);
			break;
		}

		case Const.E_NOT_FOUND: {
			db.setStatusMessage(Const.MSG_CALL_NO_ROUTE);
			break;
		}

		case Const.E_NOISY: {
			db.setStatusMessage(Const.MSG_CALL_NOISY);
			break;
		}

		default: {
			db.setStatusMessage(Const.MSG_CALL_CANCELLED);
			break;
		}
		}

		// Only E_ENDED marks the call successful; every other reason clears success.
		setSuccess(terminateReason == Const.E_ENDED);

		this.terminateReason = terminateReason;
	}

	/**
	 * Leaves terminateReason, success and the RTP counters unchanged.
	 */
	public void resetDuration() {
		ringEnd = 0;
		ringStart = 0;
		callEnd = 0;
		callStart = 0;
		callDuration = -1;
	}

	public long getRtpInCounter() {
		return rtpInCounter;
	}

	/**
	 * Counts up from 0 as set in the constructor.
	 */
	public void increaseRtpInCounter() {
		rtpInCounter += 1;
	}

	public long getRtpOutCounter() {
		return rtpOutCounter;
	}

	public void increaseRtpOutCounter() {
		rtpOutCounter += 1;
	}

	public long getMissedRtpInCounter() {
		return missedRtpInCounter;
	}

	public void increaseMissedRtpInCounter() {
		missedRtpInCounter += 1;
	}

	public long getMissedRtpOutCounter() {
		return missedRtpOutCounter;
	}

	public void increaseMissedRtpOutCounter() {
		missedRtpOutCounter += 1;
	}
}
