/*
 * Wraps one outgoing SIP call for a dialer and passes its call events to the shared
 * ActivityController. invite sets the controller to calling and then builds an ExtendedCall on a
 * new thread, sending a G.729 SDP offer whose origin uses a lazily drawn session id. sendDtmf,
 * hold and bye also run their network work on short-lived threads and act on the shared callClient
 * field, which bye clears before hanging up. The listener callbacks forward each response, timeout
 * or BYE to the controller. getIPAddressFromMessage and getSessionIdFromMessage read the remote
 * media address, port, payload type and session id out of SDP text.
 */
package com.pelreria.core4voip.india24.handler;

import com.pelreria.core4voip.india24.base.net.FInetAddr;
import com.pelreria.core4voip.india24.controller.ActivityController;
import com.pelreria.core4voip.india24.flib.sip.address.NameAddress;
import com.pelreria.core4voip.india24.flib.sip.address.SipURL;
import com.pelreria.core4voip.india24.flib.sip.call.Call;
import com.pelreria.core4voip.india24.flib.sip.call.CallListenerAdapter;
import com.pelreria.core4voip.india24.flib.sip.call.ExtendedCall;
import com.pelreria.core4voip.india24.flib.sip.message.Message;
import com.pelreria.core4voip.india24.flib.sip.provider.SipProvider;
import com.pelreria.core4voip.india24.util.Const;
import com.pelreria.core4voip.india24.util.DataStore;

import java.util.Random;

public class CallHandler extends CallListenerAdapter
{	
	/**
	 * Required by the constructor, which rejects null.
	 */
	private SipProvider provider = null;
	private ActivityController controller = null;
	private DataStore dStore = null;
	/**
	 * Written by the invite thread and cleared by bye and release from other threads; every user
	 * reads it once and checks for null.
	 */
	private ExtendedCall callClient = null;
	private boolean callLogged = false;
	private long sipSessionId = -1;
	private boolean callOnGoing = false;
	
	public CallHandler(SipProvider provider)
	{
		super();
		
		if(provider == null) throw new IllegalArgumentException("Provider : null");
		
		this.provider = provider;
		this.dStore = DataStore.getInstance();
		this.controller = ActivityController.getInstance();
	}
	
	public Call getCallClient()
	{
		return callClient;
	}
	
	public void setCallLogged(boolean flag)
	{
		callLogged = flag;
	}
	
	public boolean isCallLogged()
	{
		return callLogged;
	}
	
	public void setSipSessionId(int sessionId)
	{
		sipSessionId = sessionId;	
	}
	
	/**
	 * Draws a value from 0 to Integer.MAX_VALUE - 1 on first use and keeps it, so each SDP of a
	 * call shares one id; setSipSessionId with a value of 0 or less makes the next call draw a new
	 * one.
	 */
	public long getSipSessionId()
	{
		if(sipSessionId > 0)
			return sipSessionId;
		else
		{			
			sipSessionId = new Random().nextInt(Integer.MAX_VALUE);
			
			return sipSessionId;
		}
	}
	
	public boolean isCallOnGoing()
	{
		return callOnGoing;
	}
	
	public void setCallOnGoing(boolean isOnGoing)
	{
		callOnGoing = isOnGoing;
	}

	public void invite(int callState, final String number, final String username, 
						final String password, final String sipIP, final int sipPort, 
						final String vpnIP, final int vpnPort,
						final String localIP, final int localPort, final int rtpPort)
	{
		// only proceed while no call is in progress
		if(callState != Const.E_NOT_IN_CALL)
			return;
		
		// The state changes on the caller's thread before the worker starts, so a second call to
		// invite sees E_CALLING instead of E_NOT_IN_CALL.
		controller.setCallState(Const.E_CALLING);
		callLogged = false;
		
		if(callClient != null)
			callClient = null;
		
		callOnGoing = true;
		
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				try 
				{
					NameAddress src     = new NameAddress(new SipURL(username, sipIP));
					NameAddress contact = new NameAddress(new SipURL(number, sipIP, sipPort));
					
					callClient = new ExtendedCall(provider, src, username, null, password, CallHandler.this);
					String sdpString = prepareSDP(false, vpnIP, rtpPort);
					
					callClient.call(contact, src, sdpString);
					
					// a call ended before callClient was set was missed by bye: hang it up now
					if(controller.getCallState() < Const.E_CALLING)
						bye();
				} 
				catch (Throwable e) 
				{
					e.printStackTrace();
					// the call could not be placed: it ends as a failed call
					controller.endSession(true);
				}
			}
		}, "CallHandler").start();		
	}

	public void sendDtmf(final int num)
	{
		new Thread(new Runnable() 
		{		
			@Override
			public void run() 
			{
				try 
				{
					if(callClient != null)
					{
						String sdpInfo = prepareDtmfSDP(num, Const.KDtmfDuration);
						callClient.info(sdpInfo);
					}
				} 
				catch (Throwable e)
				{
					e.printStackTrace();
				}
			}
		}, "CallHandler").start();
	}
	
	public void hold(boolean holdFlag, String localRealIP, int localRTPPort)
	{
		if(!callOnGoing)
			return;
		
		// The SDP is built on the caller's thread; only the send runs on the worker, and it sends
		// nothing if bye has already cleared callClient.
		final String sdp = prepareSDP(holdFlag, localRealIP, localRTPPort);
		
		new Thread(new Runnable() 
		{	
			@Override
			public void run() 
			{
				try 
				{
					if(callClient != null)
					{
						callClient.call(new Message(sdp));
					}
				} 
				catch (Throwable e) 
				{
					e.printStackTrace();
				}
			}
		}, "CallHandler").start();
	}
	
	private String prepareSDP(boolean isHoldOn, String localRealIP, int localRtpPort)
	{
		// The origin version is the session id plus one while on hold: session 1234 gives "o=-
		// 1234 1235" and "a=sendonly", otherwise "o=- 1234 1234" and "a=sendrecv".
		String sdp = "v=0\r\n" + 
					 "o=- " + getSipSessionId() + " " + (getSipSessionId()+((isHoldOn) ? 1 : 0)) + " IN IP4 " + localRealIP + "\r\n" + 
					 "s=" + "SampleDialer" + "\r\n" + 
					 "c=IN IP4 " + localRealIP + "\r\n" + 
					 "t=0 0\r\n" + 
					 "m=audio " + localRtpPort + " RTP/AVP 18\r\n" + 
					 "a=" + ((!isHoldOn) ? "sendrecv" : "sendonly") + "\r\n" + 
					 "a=rtpmap:18 G729/8000/1\r\n" +
					 "a=ptime:20\r\n";
		
		return sdp;	
	}
	
	private String prepareDtmfSDP(int pin, int duration)
	{
		// Body for the INFO request: pin 5 with duration 160 gives "Signal=5" and "Duration=160"
		// lines.
		String sdp = "Signal=" + pin + "\r\n"
					+ "Duration=" + duration + "\r\n";
		
		return sdp;
	}
	
	public void cancelInvite()
	{
		bye();
	}
	
	public void bye()
	{
		// Taking the reference and clearing the field first means a second bye, or a later
		// sendDtmf or hold, does not act on this call.
		final ExtendedCall tempClient = callClient;
		
		callClient = null;
		
		new Thread(new Runnable() 
		{
			@Override
			public void run() 
			{
				try 
				{
					if(tempClient != null)
						tempClient.hangup();
				}
				catch (Throwable e)
				{
					e.printStackTrace();
				}
			}
		}, "CallHandler").start();
	}
	
	public FInetAddr getIPAddressFromMessage(String str)
	{
		FInetAddr addr = null;
		
		try
		{
			int pos;
			int mediaPort = -1;
			String[] dataSegments = str.split("\r\n");
			
			for(int count = 0; count<dataSegments.length; count++)
			{
				if(dataSegments[count].toLowerCase().startsWith("c=in"))
				{
					pos = dataSegments[count].lastIndexOf(' ');
					if(pos > 0)
					{
						addr = new FInetAddr();
						addr.setAddress(FInetAddr.getIP2Address(dataSegments[count].substring(pos+1)));
						break;
					}
				}
			}
			
			// Returns null when no connection line is found; the port stays -1 if there is no
			// audio media line.
			if(addr != null)
			{
				mediaPort = getMediaFieldsL(dataSegments);
				addr.setPort(mediaPort);
			}
		}
		catch (Throwable e) 
		{
			e.printStackTrace();
		}
		
		return addr;
	}
	
	private int getMediaFieldsL(String[] dataSegments)
	{
		int port = -1;
		
		try
		{
			for(int count = 0; count<dataSegments.length; count++)
			{
				String[] items = dataSegments[count].split(" ");
				
				// "m=audio 4000 RTP/AVP 18" gives port 4000 and reports payload type 18, the first
				// listed format, to the controller.
				if(items[0].equals("m=audio"))
				{
					port = Integer.parseInt(items[1]);
					
					controller.setPayloadType(Integer.parseInt(items[3]));
					
					return port;
				}
			}
		}
		catch (Throwable e) 
		{
			e.printStackTrace();
		}
		
		return port;
	}
	
	public int getSessionIdFromMessage(String str)
	{
		int sessionId = -1;
		
		try
		{
			int pos, prevPos;
			
			String[] dataSegments = str.split("\r\n");
			
			for(int count = 0; count<dataSegments.length; count++)
			{
				// The second token of the origin line is the session id: "o=- 1234 1235 IN IP4 x"
				// gives 1234; a value too large for an int fails to parse and -1 is returned.
				if(dataSegments[count].startsWith("o="))
				{
					pos = dataSegments[count].indexOf(' ');
					if(pos > 0)
					{
						prevPos = pos+1;
						pos = dataSegments[count].indexOf(' ', prevPos);
						sessionId = Integer.parseInt(dataSegments[count].substring(prevPos, pos));
						break;
					}
				}
			}
		}
		catch (Throwable e)
		{
			e.printStackTrace();
		}
		
		return sessionId;
	}
	
	@Override
	public void onCallTrying(Call call, Message resp) 
	{
		controller.sipResponseReceived(call, resp, null);
	}

	@Override
	public void onCallProgress(Call call, Message resp) 
	{
		controller.sipResponseReceived(call, resp, null);
	}

	@Override
	public void onCallRinging(Call call,  Message resp) 
	{
		controller.sipResponseReceived(call, resp, null);
	}

	@Override
	public void onCallAccepted(Call call, String contact,  Message resp) 
	{
		controller.sipResponseReceived(call, resp, null);
	}

	@Override
	public void onCallRefused(Call call, String reason,  Message resp)
	{
		controller.sipResponseReceived(call, resp, reason);
	}

	/**
	 * A closed call is not reported to the controller.
	 */
	@Override
	public void onCallClosed(Call call,  Message resp) 
	{
	}

	@Override
	public void onCallTimeout(Call call) 
	{
		controller.sipResponseReceived(call, null, null);
	}

	@Override
	public void onCallBye(Call call,  Message resp) 
	{
		controller.sipByeReceived(call, resp);
	}
	
	/**
	 * Drops the call reference without hanging up, unlike bye.
	 */
	public void release()
	{
		callClient = null;
	}
}
