package com.pelreria.core4voip.india24.listener;

import com.pelreria.core4voip.india24.base.utility.FRtpPacket;

/**
 * @description SIP response and RTP data transfer Listener
 */
public interface TunnelListener{
	void processSipResponse(String message);
	/**
	 * isSend tells sent packets from received ones, so one handler serves both directions.
	 */
	void processRtpData(FRtpPacket packet, boolean isSend);
}
