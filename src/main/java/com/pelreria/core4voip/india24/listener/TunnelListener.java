package com.pelreria.core4voip.india24.listener;

import com.pelreria.core4voip.india24.base.utility.FRtpPacket;

/**
 * @description SIP response and RTP data transfer Listener
 */
public interface TunnelListener{
	void processSipResponse(String message);
	/**
	 * first is true for the first RTP packet unpacked from a received bundle.
	 */
	void processRtpData(FRtpPacket packet, boolean first);
}
