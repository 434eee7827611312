/*
 * Runs a softphone's connection workflow and call control as one process-wide object, with the
 * decisions made by a worker thread and by network callbacks. The worker in run() steps an integer
 * dialer state: it finds an auth server from fixed IPs and resolved host names across several
 * ports, then requests info, a handshake and SIP configuration from a VPN server, and finally
 * registers a SIP provider whose outbound proxy is a local UDP relay. Replies arrive through
 * packetReceived and packetSent, which call small transition methods; each sets the next state and
 * wakes the worker through cancelSchedule. Once registered, calls are placed through CallHandler,
 * SIP responses drive the call state and RTP channel setup, and captured audio is wrapped into
 * tunnel packets. The dialer state, call state, retry counters and client references are shared
 * between these threads with no lock; the only monitor guards the worker's wait.
 */
package com.pelreria.core4voip.india24.controller;

import android.content.Context;

import com.pelreria.core4voip.india24.Codec;
import com.pelreria.core4voip.india24.base.audio.FAudioService;
import com.pelreria.core4voip.india24.base.net.FInetAddr;
import com.pelreria.core4voip.india24.base.net.FPacket;
import com.pelreria.core4voip.india24.base.net.FRelayListener;
import com.pelreria.core4voip.india24.base.net.FSocketListener;
import com.pelreria.core4voip.india24.base.utility.FRtpPacket;
import com.pelreria.core4voip.india24.base.utility.RegistrationTimer;
import com.pelreria.core4voip.india24.client.ClientFactory;
import com.pelreria.core4voip.india24.client.FClient;
import com.pelreria.core4voip.india24.client.PingClient;
import com.pelreria.core4voip.india24.client.ResolverClient;
import com.pelreria.core4voip.india24.client.UdpRelay;
import com.pelreria.core4voip.india24.exception.HandlerException;
import com.pelreria.core4voip.india24.flib.sip.address.SipURL;
import com.pelreria.core4voip.india24.flib.sip.call.Call;
import com.pelreria.core4voip.india24.flib.sip.message.Message;
import com.pelreria.core4voip.india24.flib.sip.net.IpAddress;
import com.pelreria.core4voip.india24.flib.sip.provider.SipProvider;
import com.pelreria.core4voip.india24.handler.AuthHandler;
import com.pelreria.core4voip.india24.handler.CallHandler;
import com.pelreria.core4voip.india24.handler.DeviceHandler;
import com.pelreria.core4voip.india24.handler.RegistrationHandler;
import com.pelreria.core4voip.india24.handler.RtpHandler;
import com.pelreria.core4voip.india24.handler.SettingsHandler;
import com.pelreria.core4voip.india24.handler.SipHandler;
import com.pelreria.core4voip.india24.handler.VpnHandler;
import com.pelreria.core4voip.india24.listener.AudioListener;
import com.pelreria.core4voip.india24.listener.PingListener;
import com.pelreria.core4voip.india24.listener.ResolverListener;
import com.pelreria.core4voip.india24.listener.SipListener;
import com.pelreria.core4voip.india24.listener.TunnelListener;
import com.pelreria.core4voip.india24.util.CallLogEntry;
import com.pelreria.core4voip.india24.util.Const;
import com.pelreria.core4voip.india24.util.DataStore;
import com.pelreria.core4voip.india24.util.Logger;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.SocketException;

/**
 * Every client, relay, resolver, pinger and audio service created here is given this object as its
 * listener, so all network and audio events for the dialer come back into these methods.
 */
public class ActivityController 
	implements FSocketListener, FRelayListener, PingListener, 
			 AudioListener, ResolverListener, TunnelListener, 
			 SipListener, Runnable {
	
	/**
	 * Monitor used only for the wait in schedule and the notify in cancelSchedule; no other field
	 * is read or written under it.
	 */
	private final Object sync = new Object();
	/**
	 * Stays null until create(true) runs, so getInstance before then returns null.
	 */
	private static ActivityController instance;
	/**
	 * Identifies the current worker. It is volatile so that a worker can see it has been replaced
	 * by start or cleared by stop, and then leave its loop.
	 */
	private volatile Thread thread = null;
	/**
	 * Starts true so no worker loops until start clears it.
	 */
	private boolean stop = true;
	private DataStore dStore = null;
	/**
	 * Milliseconds that schedule waits between passes. run resets it on every pass, and the auth
	 * stage raises it to 7000 for that pass only.
	 */
	private int delay;
	/**
	 * Dialer and call states are compared with < and >, so the relative order of the Const values
	 * carries meaning.
	 */
	private int dialerState;
	private int callState;
	private UdpRelay relay;
	private ResolverClient resolver;
	private FClient authClient;
	private FClient vpnClient;
	private FClient tunnelClient;
	private FClient rtpClient;
	private boolean useVpn;
	private int speakerMode;
	private PingClient pinger;
	private AuthHandler authHandler;
	private SipHandler sipHandler;
	private VpnHandler vpnHandler;
	private RtpHandler rtpHandler;
	private DeviceHandler devHandler;
	private String authIP;
	private int authPort;
	/**
	 * Index into Const.AUTH_PORTS. It advances after each full round of auth candidates, and the
	 * worker times out when it reaches a multiple of 3.
	 */
	private int authPortIndex;
	private boolean autoReconnect;
	/**
	 * Number of soft reconnect requests made since the last reset, limited by
	 * Const.MAX_SOFT_RECONNECT.
	 */
	private int softTryOut;
	/**
	 * Filled by the resolver callback. The auth stage clears it each time it starts a new lookup,
	 * so a non-empty value on the next pass must belong to that lookup.
	 */
	private String resolvedIP;
	private String localIP;
	/**
	 * Static, yet replaced by every constructor call, so the newest instance's service is the one
	 * all code uses.
	 */
	private static FAudioService audioService;
	private boolean reconnecting;
	private boolean disconnecting;
	/**
	 * Exposed through doReconnect and setDoReconnect. Within this class, softReconnect is the only
	 * place that sets it.
	 */
	private boolean triggerReconnect;
	private boolean canExit;
	private CallLogEntry callEntry;
	private int authAddressTried;
	/**
	 * Selects the auth candidate in the run switch. The default case sets it to -1 so that the
	 * increment at the end of the pass brings it back to 0.
	 */
	private int authTryOut;
	/**
	 * Counts VPN requests sent in the connect, handshake and config stages. Any VPN reply and
	 * every stage transition reset it to 0.
	 */
	private int vpnTryOut;
	private int regTryOut;
	private SipProvider sipProvider;
	private RegistrationHandler regHandler;
	private CallHandler callHandler;
	private int lastSipStatus;
	/**
	 * Process-wide counter that gives each worker thread a distinct name.
	 */
	private static int index;
	private int commType;
	private RegistrationTimer registTimer;
	private boolean registered;
	
	private final static String AuthIP1 = Const.AUTH_IPS[0];
	/**
	 * Math.min makes a one-entry AUTH_IPS reuse its only address here, so the index stays in
	 * range.
	 */
	private final static String AuthIP2 = Const.AUTH_IPS[Math.min(1, Const.AUTH_IPS.length - 1)];
	
	private final static String AuthAddress1 = "auth1.example";
	private final static String AuthAddress2 = "auth2.example";
	private final static String AuthAddress3 = "auth3.example";
	
	/**
	 * The constructor assigns dialerState directly instead of calling setDialerState, so no status
	 * text is written here.
	 */
	private ActivityController() {
		dStore = DataStore.getInstance();
		delay = Const.WORK_FLOW_DELAY;
		speakerMode = Const.E_HANDSET;
		audioService = new FAudioService(this);
		autoReconnect = false;
		softTryOut = 0;
		dialerState = Const.E_READY_TO_INITIALIZE;
	}
	
	public static ActivityController getInstance() {
		return create(false);
	}
	
	/**
	 * Passing true builds a fresh singleton without releasing the previous one. Passing false
	 * returns the current instance, which may be null.
	 */
	public static ActivityController create(boolean renew) {
		if (renew) instance = new ActivityController();
		return instance;
	}
	
	/**
	 * Unlike stop, this passes true to the teardown helpers, so SIP objects and clients are
	 * removed even during a call, and audio resources are freed too.
	 */
	public void release() {
		stop = true;
		// Dialer state 1 is the value run() treats as a signal to return, and stop is already set,
		// so the worker woken next leaves.
		setDialerState(1);
		cancelSchedule();
		removeSipObjects(true);
		stopClients(true);
		resetInstances();
		removeOthers();
	}
	
	/**
	 * Fills fields with -1 or empty sentinels, then ends in E_READY_TO_INITIALIZE, which sets the
	 * status text to "Please Reconnect". Nulling the handlers makes isAuthPacket, isVpnPacket and
	 * doPing ignore any input that arrives later.
	 */
	private void resetInstances() {
		setCallState(-1);
		setDialerState(-1);
		speakerMode = -1;
		commType = -1;
		authIP = "";
		resolvedIP = "";
		authPort = -1;
		authPortIndex = -1;
		autoReconnect = false;
		softTryOut = 0;
		authTryOut = -1;
		authAddressTried = -1;
		vpnTryOut = -1;
		regTryOut = -1;
		lastSipStatus = -1;
		callEntry = null;
		devHandler = null;
		authHandler = null;
		vpnHandler = null;
		sipHandler = null;
		rtpHandler = null;
		setDialerState(Const.E_READY_TO_INITIALIZE);
	}
	
	/**
	 * When anything is false and a call is active, this does nothing and returns false. The
	 * provider is halted last because the timer and handlers above were built around it.
	 */
	private boolean removeSipObjects(boolean anything) {
		if (!anything && getCallState() > Const.E_NOT_IN_CALL) return false;
		
		setRegistered(false);
		
		if (registTimer != null) {
			registTimer.release();
			registTimer = null;
		}
		
		if (callHandler != null) {
			callHandler.release();
			callHandler = null;
		}
		
		if (regHandler != null) {
			regHandler.release();
			regHandler = null;
		}
		
		if (sipProvider != null) {
			sipProvider.halt();
			sipProvider = null;
		}
		
		return true;
	}
	
	/**
	 * Uses the same call-state guard as removeSipObjects. The relay and pinger are removed
	 * together with the network clients.
	 */
	private boolean stopClients(boolean anything) {
		if (!anything && getCallState() > Const.E_NOT_IN_CALL) return false;
		
		if (relay != null) {
			relay.release();
			relay = null;
		}
		
		if (pinger != null) {
			pinger.release();
			pinger = null;
		}
		
		if (authClient != null) {
			authClient.release();
			authClient = null;
		}
		
		if (vpnClient != null) {
			vpnClient.release();
			vpnClient = null;
		}
	    if (tunnelClient != null) {
			tunnelClient.release();
			tunnelClient = null;
		}	    
	    if (rtpClient != null) {
			rtpClient.release();
			rtpClient = null;
		}
	    
	    if (resolver != null) {
	    	resolver.release();
	    	resolver = null;
	    }
	    return true;
	}
	
	private void removeOthers() {
		if (audioService != null) {
			audioService.releaseResource();
		}
	}
	
	/**
	 * Resets the per-connection counters and handlers, then starts a new worker. When the settings
	 * view still has to be shown, it throws IllegalStateException before changing anything.
	 */
	public void start(Context context) throws HandlerException {
		
		if (dStore.showSettingsView()) throw new IllegalStateException("Not Ready");
		
		disconnecting = false;
		autoReconnect = false;
		authPortIndex = 0;
		authPort = -1;
		authTryOut = 0;
		authAddressTried = 1;
		vpnTryOut = 0;
		regTryOut = 0;
		authHandler = new AuthHandler();
		vpnHandler = new VpnHandler();
		sipHandler = new SipHandler();
		devHandler = new DeviceHandler(context);
		speakerMode = Const.E_HANDSET;
		// Each setDialerState writes status text: E_SIP_PROFILE shows "Selecting Network" briefly,
		// and E_INITIALIZING then replaces it with "Initializing".
		setDialerState(Const.E_SIP_PROFILE);
		
		dStore.setErrorCode(Const.ERR_NONE);
		dStore.setBalanceMessage("--/--");
		dStore.setStatusMessage("Initializing");
		dStore.setCallStatusMessage("");
		
		setDialerState(Const.E_INITIALIZING);
		commType = 1;
	
		// stop must be cleared before the thread starts, or the loop condition fails on its first
		// check.
		stop = false;
		thread = new Thread(this, "ActivityController-" + ++index);
		thread.start();
	}
	
	/**
	 * Unlike release, this keeps SIP objects and clients alive while a call is running. The thread
	 * is not joined; it leaves the loop when woken because stop is set, or because a new worker
	 * has replaced it.
	 */
	private void stop() {
		dStore.clearMessages();
		dStore.setStrengthMessage("Unregistered");
		dStore.setBalanceMessage("--/--");
		dStore.setLastCallNumber("");
		
		stop = true;
	
		// State 1 is set before the wake-up, so a worker blocked in schedule returns at its state
		// check.
		setDialerState(1);
		cancelSchedule();
		thread = null;
	
		// Passing false keeps the SIP objects and clients in place while a call is active.
		removeSipObjects(false); 
		stopClients(false);
		resetInstances();
	}

	public void run() {
		
		// A worker that a stop and a quick start (reconnect) left behind ends at its next pass.
		while (!stop && thread == Thread.currentThread()) {
			// Resetting here means the 7000 ms used by the auth stage applies to one wait only.
			delay = Const.WORK_FLOW_DELAY;
			// Re-applying the current state refreshes the status and strength text on every pass;
			// for E_REGISTERED it also makes sure the pinger and registration timer exist.
			setDialerState(getDialerState());
			
			// E_INITIALIZING becomes E_UNREGISTERED, and the check near the end of the loop turns
			// that into E_AUTHENTICATING with no wait in between.
			if (getDialerState() == Const.E_INITIALIZING) {

				dStore.setDisconnectedByUser(false);
				setDialerState(Const.E_UNREGISTERED);
			}

			//--------------- Send request to auth ----------------
			if (getDialerState() == Const.E_AUTHENTICATING) {
				
				// The longer wait gives the resolver time to answer before the next pass reads
				// resolvedIP.
				delay = 7000;
				if (resolver == null) resolver = new ResolverClient(this);
				// Each pass tries one candidate. Case 0 uses AuthIP1 and looks up AuthAddress1.
				// Case 1 uses that lookup's answer, or else falls into case 2, which uses AuthIP2
				// and looks up AuthAddress2. Case 3 uses the second answer and looks up
				// AuthAddress3. Case 4 uses the third answer, or else falls into default. Example:
				// in case 1 with no answer, authTryOut becomes 2 and the request goes to AuthIP2;
				// the increment at the end of the pass then makes it 3.
				switch (authTryOut) {
				case 0: {
					setAuthIP(AuthIP1);
	    			resolver.resolveHost(AuthAddress1);
					resolvedIP = "";
					break;
				}
				case 1: {
					if (resolvedIP.length() > 0) {
						setAuthIP(resolvedIP);
						break;
					}
					authTryOut ++;
				}
				case 2: {
					setAuthIP(AuthIP2);
	    			resolver.resolveHost(AuthAddress2);
					resolvedIP = "";
					break;
				}
				case 3: {
					// With no answer, authIP becomes empty and no request is sent this pass, but
					// the third lookup still starts.
					if (resolvedIP.length() > 0) setAuthIP(resolvedIP);
					else setAuthIP("");
	    			resolver.resolveHost(AuthAddress3);
					resolvedIP = "";
					break;
				}
				case 4: {
					if (resolvedIP.length() > 0) {
						setAuthIP(resolvedIP);
						break;
					}
				}
				// Ends a round: authIP is cleared and the next auth port is chosen. Starting from
				// index 0, rounds one and two retry at once through E_UNREGISTERED; round three
				// reaches index 3 and calls timeOut without a soft reconnect.
				default: {
					setAuthIP("");
					authPortIndex ++;
					authTryOut = -1;
					
					if (authPortIndex % 3 == 0) {
						timeOut(Const.ERR_AUTH_TIMEOUT, false);
						// Returning here skips the stop update after the loop, but timeOut has
						// already set stop.
						return;
					}
					setDialerState(Const.E_UNREGISTERED);
				}
				}
				
				// Only one auth socket is kept, so the previous pass's client is released before a
				// new one is made.
				if (authClient != null) {
					authClient.release();
					authClient = null;
				}
				
				if (getAuthIP().length() > 0) {
					authPort = Const.AUTH_PORTS[authPortIndex];
					try {
						FInetAddr authAddr = new FInetAddr(FInetAddr.getIP2Address(getAuthIP()), getAuthPort());
						authClient = ClientFactory.getClient(0, this);
						authClient.connectTo(authAddr);
						// The auth request carries the prefix, operator code, network and device
						// identifiers, and "arm" or "java" depending on whether Codec is
						// initialised.
						FPacket packet = new FPacket(authHandler.getAuthRequest(
								SettingsHandler.getInstance().getPrefix(), 
								SettingsHandler.getInstance().getOpCode(), 
								devHandler.getCountryCode(), 
								devHandler.getNetworkId(), 
								devHandler.getIMEI(), 
								devHandler.getDeviceModel(), 
								devHandler.getManufacturer(), 
								devHandler.getOsVersion(),
								Codec.isInited() ? "arm" : "java"), authAddr);
						authClient.notifyWrite(packet);
						authHandler.updateSendTime();
					} catch (Throwable t) {
					}
				}
				// Runs even when the send above threw, so a failed send still moves on to the next
				// candidate. An auth reply sets the counter back to 0 in packetReceived.
				authTryOut ++;
			}
			//--------------- Send request to auth ----------------

			//--------------- Send request to vpn -----------------
			if (getDialerState() == Const.E_CONNECTING) {

				// The resolver is needed only while finding the auth server, so it is released
				// once the VPN stage begins.
				if (resolver != null) {
					resolver.release();
					resolver = null;
				}
				// The VPN client is built once per connection, with the comm type that
				// connecting() stored. If building it throws, the worker loop ends.
				if (vpnClient == null) {
					try {
						FInetAddr vpnAddress = new FInetAddr(authHandler.getVpnAddress(), authHandler.getVpnPort());
						vpnClient = ClientFactory.getClient(SettingsHandler.getInstance().getCommType(), this);
						vpnClient.connectTo(vpnAddress);
					} catch (Throwable t) {
						t.printStackTrace();
						return;
					}
				}
				
				setReconnecting(false);
				// Allows Const.CONNECTION_TIMEOUT / delay sends without a reply. Example: a
				// timeout of 30000 ms with a delay of 3000 ms allows 10 passes. packetReceived
				// resets vpnTryOut on every VPN reply.
				if (vpnTryOut >= Const.CONNECTION_TIMEOUT / delay) {
					delay = Const.WORK_FLOW_DELAY;
					timeOut(Const.ERR_VPN_TIMEOUT);
					return;
				}
				try {
					FInetAddr vpnAddress = new FInetAddr(authHandler.getVpnAddress(), authHandler.getVpnPort());
					// When a reply completes the info exchange, packetReceived records the local
					// IP and moves to E_HANDSHAKING.
					FPacket vpnPacket = new FPacket(vpnHandler.getInfoRequest(authHandler.getPacketType()), vpnAddress);
					vpnClient.notifyWrite(vpnPacket);
					vpnHandler.updateSendTime();
					// "--/--" is the placeholder that start writes, so a balance request is
					// repeated only until some balance text has replaced it.
					if (dStore.getBalanceMessage().equals("--/--")) {
						requestBalance();
					}
					vpnTryOut ++;
				} catch (Throwable t) {
					t.printStackTrace();
				}
			}
			//--------------- Send request to vpn -----------------

			//--------------- Send handshake to vpn ---------------
			if (getDialerState() == Const.E_HANDSHAKING) {

				// Reuses the VPN client made in the connecting stage. When a reply completes the
				// handshake, packetReceived moves to E_CONFIGURING.
				if (vpnTryOut >= Const.CONNECTION_TIMEOUT / delay) {
					delay = Const.WORK_FLOW_DELAY;
					timeOut(Const.ERR_VPN_TIMEOUT);
					return;
				}
				try {
					FInetAddr vpnAddress = new FInetAddr(authHandler.getVpnAddress(), authHandler.getVpnPort());
					FPacket vpnPacket = new FPacket(vpnHandler.getHandshakeRequest(
							SettingsHandler.getInstance().getOpCode(), 
							0,
							vpnHandler.getLocalRealPort(),
							authHandler.getSipLogging(),
							authHandler.getRtpLogging(),
							authHandler.getPacketSize(),
							authHandler.getPacketType()), 
							vpnAddress);
					vpnClient.notifyWrite(vpnPacket);
					vpnHandler.updateSendTime();
					if (dStore.getBalanceMessage().equals("--/--")) {
						requestBalance();
					}
					vpnTryOut ++;
				} catch (Throwable t) {
					t.printStackTrace();
				}
			}
			//--------------- Send handshake to vpn ---------------

			//--------------- Send sip config to vpn --------------
			if (getDialerState() == Const.E_CONFIGURING) {

				if (vpnTryOut >= Const.CONNECTION_TIMEOUT / delay) {
					delay = Const.WORK_FLOW_DELAY;
					timeOut(Const.ERR_VPN_TIMEOUT);
					return;
				}
				// The tunnel client targets the tunnel-in port learned from the VPN replies, and
				// it stays in use afterwards for SIP traffic.
				if (tunnelClient == null) {
					try {
						tunnelClient = ClientFactory.getClient(SettingsHandler.getInstance().getCommType(), this);
						FInetAddr tunnelAddress = new FInetAddr(authHandler.getVpnAddress(), vpnHandler.getTunnelInPort());
						tunnelClient.connectTo(tunnelAddress);
					} catch (Throwable t) {
						t.printStackTrace();
						return;
					}
				}
				try {
					FInetAddr sipAddress = new FInetAddr(authHandler.getSipAddress(), authHandler.getSipPort());
					FInetAddr vpnAddress;
					// Each pass sends ten copies of the SIP config request. The first send
					// packetSent sees completed to the tunnel marks SIP config done and moves to
					// E_REGISTERING.
					for (int i = 0; i < 10; i++) {
						vpnAddress = new FInetAddr(authHandler.getVpnAddress(), vpnHandler.getTunnelInPort());
						FPacket vpnPacket = new FPacket(
								vpnHandler.getSipConfigRequest(sipAddress, authHandler.getPacketType()), vpnAddress);
						tunnelClient.notifyWrite(vpnPacket);
					}
					vpnHandler.updateSendTime();
					if (dStore.getBalanceMessage().equals("--/--")) {
						requestBalance();
					}
					vpnTryOut ++;
				} catch (Throwable t) {
					t.printStackTrace();
				}
			}
			//--------------- Send sip config to vpn --------------

			//--------------- Send registration to vpn ------------
			if (getDialerState() == Const.E_REGISTERING) {
				// registering() sets regTryOut to 0, so the provider and registration are built
				// once per entry into this state; later passes only wait.
				if (regTryOut == 0) {
					regTryOut ++;
					if (sipProvider != null) {
						sipProvider.halt();
						sipProvider = null;
					}
					if (regHandler != null) {
						regHandler.release();
						regHandler = null;
					}
					// The relay gives the SIP provider a local UDP endpoint. If it cannot be
					// created, the dialer returns to E_READY_TO_INITIALIZE and the worker loop
					// ends.
					if (relay == null) {
						try {
							relay = new UdpRelay(this); 
						} catch (Throwable t) {
							setDialerState(Const.E_READY_TO_INITIALIZE);
							t.printStackTrace();
							return;
						}
					}
					// The outbound proxy is the relay's port on localIP, which was recorded when
					// the VPN info exchange completed. remoteWrite turns relayed SIP text into
					// tunnel packets, and processSipResponse writes replies back through the
					// relay.
					sipProvider = new SipProvider(null, authHandler.getSipPort());
					sipProvider.setDefaultTransport("udp");
					sipProvider.setNMaxConnections(1);
					sipProvider.setOutboundProxy(new SipURL(localIP, relay.getLocalPort()));
					sipProvider.setRport(true);
					regHandler = new RegistrationHandler(sipProvider);
					regHandler.register(
						authHandler.getSipIP(), 
						SettingsHandler.getInstance().getUsername(),
						SettingsHandler.getInstance().getPassword(),
						authHandler.getVpnIP(),
						vpnHandler.getSipPort(),
						localIP,
						relay.getLocalPort());
					if (dStore.getBalanceMessage().equals("--/--")) {
						requestBalance();
					}
				}
			}
			//--------------- Send registration to vpn ------------

			if (getDialerState() == Const.E_ACCESS_POINT) {
				// States 4 and 6 are transient and move on without waiting; a stopped worker (timeOut)
				// leaves the 6 that setErrorCode sets after it.
				setDialerState(Const.E_INITIALIZING);
				continue;
			} 
			// Moves straight on to authentication without waiting, unless a stop has been
			// requested.
			if (getDialerState() == Const.E_UNREGISTERED && !stop) {
				setDialerState(Const.E_AUTHENTICATING);
				continue;
			} 
			// State 1, set by stop, release and timeOut, ends the worker immediately.
			if (getDialerState() == 1) {
				return;
			}

			// Waits up to delay milliseconds; a transition that calls cancelSchedule ends the wait
			// early.
			schedule();
		}
		
		// Only the current worker marks stop when it exits, so a replaced worker cannot stop the
		// one that took its place.
		if (thread == Thread.currentThread()) stop = true;
	}
	
	/**
	 * The wait ends on notify, on timeout or on interrupt, and an interrupt is ignored. A notify
	 * sent while no thread is waiting is lost, but the next pass re-reads the dialer state anyway.
	 */
	public void schedule() {
		if (stop) return;
		synchronized (sync) {
			try {
				sync.wait(delay);
			} catch (InterruptedException e) {
			}
		}
	}

	public void cancelSchedule() {
		synchronized (sync) {
			sync.notify();
		}
	}
	
	private void initializing() {
		setDialerState(Const.E_INITIALIZING);
		cancelSchedule();
	}
	
	/**
	 * Each transition helper resets its stage's retry counter, clears the error, sets the state
	 * and wakes the worker, so the new stage sends its first request without waiting out the
	 * delay.
	 */
	private void authenticating() {
		authTryOut = 0;
		dStore.setErrorCode(Const.ERR_NONE);
		setDialerState(Const.E_AUTHENTICATING);
		cancelSchedule();
	}
	
	private void connecting() {
		// Saves the transport the auth reply chose (1 when it asks for TCP, otherwise 0) and the
		// auth IP and port that worked. That comm type then selects the client kind for the VPN,
		// tunnel and RTP sockets.
		SettingsHandler.getInstance().setCommType(authHandler.isUseTCP() ? 1 : 0);
		SettingsHandler.getInstance().setAuthIP(getAuthIP());
		SettingsHandler.getInstance().setAuthPort(getAuthPort());
		dStore.setSaveSettings(true);
		vpnTryOut = 0;
		dStore.setErrorCode(Const.ERR_NONE);
		setDialerState(Const.E_CONNECTING);
		cancelSchedule();
	}
	
	private void handshaking() {
		vpnTryOut = 0;
		dStore.setErrorCode(Const.ERR_NONE);
		setDialerState(Const.E_HANDSHAKING);
		cancelSchedule();
	}
	
	private void sipConfiguring() {
		vpnTryOut = 0;
		dStore.setErrorCode(Const.ERR_NONE);
		setDialerState(Const.E_CONFIGURING);
		cancelSchedule();
	}
	
	private void registering() {
		regTryOut = 0;
		dStore.setErrorCode(Const.ERR_NONE);
		setDialerState(Const.E_REGISTERING);
		cancelSchedule();
	}
	
	public boolean isCanExit() {
		return canExit;
	}

	public void setCanExit(boolean canExit) {
		this.canExit = canExit;
	}
	
	public boolean isReconnecting() {
		return reconnecting;
	}

	public void setReconnecting(boolean reconnecting) {
		this.reconnecting = reconnecting;
	}
	
	/**
	 * Restarts on the caller's thread. reconnecting stays true through stop and is cleared once
	 * the VPN stage starts or an auth reply arrives. start can throw IllegalStateException.
	 */
	public void reconnect(Context context) throws HandlerException {
		dStore.setStatusMessage("Reconnecting");
		dStore.setErrorMessage("Please Wait");
		setReconnecting(true);
		autoReconnect = false;
		softTryOut = 0;
		stop();
		start(context);
	}
	
	/**
	 * Sets the auto-reconnect and trigger flags and counts the request; it does not reconnect by
	 * itself. Once the count reaches the maximum, %= wraps it to 0 and auto-reconnect is cleared.
	 * Example with a maximum of 3: calls one to three set the flags, and the fourth resets the
	 * count and returns.
	 */
	public void softReconnect() {
		if (softTryOut >= Const.MAX_SOFT_RECONNECT) {
			softTryOut %= Const.MAX_SOFT_RECONNECT;
			autoReconnect = false;
			return;
		} else {
			autoReconnect = true;
			setDoReconnect(true);
			softTryOut ++;
		}
	}

	public boolean isDisconnecting() {
		return disconnecting;
	}
	
	/**
	 * disconnecting stays true until the next start clears it.
	 */
	public void disconnect() {
		setReconnecting(false);
		disconnecting = true;
		autoReconnect = false;
		softTryOut = 0;
		if (isRegistered()) setRegistered(false);
		stop();
	}

	public boolean doReconnect() {
		return triggerReconnect;
	}

	public void setDoReconnect(boolean reconnect) {
		this.triggerReconnect = reconnect;
	}
	
	public boolean isAutoReconnect() {
		return autoReconnect;
	}

	private void setAutoReconnect(boolean autoReconnect) {
		this.autoReconnect = autoReconnect;
	}

	public boolean isRegistered() {
		return registered;
	}

	public void setRegistered(boolean registered) {
		this.registered = registered;
	}

	public int timeOut(int errorCode) {
		
		return timeOut(errorCode, true);
	}
	
	public int timeOut(int errorCode, boolean doReconnect) {
		// While GSM is active or a call is running, only refresh the timers
		if (dStore.isGsmActive() || getCallState() > Const.E_NOT_IN_CALL) {
			
			// Refreshing the timestamps pushes back doPing's timeout check, so the connection is
			// kept until GSM ends or the call finishes.
			authHandler.updateSendTime();
			authHandler.updateRecvTime();
			vpnHandler.updateSendTime();
			vpnHandler.updateRecvTime();
			
			return -1;
		}
		
		// Returns 0 after tearing down the clients. SIP objects stay in place, so a later
		// reconnect or release has to remove them.
		stop = true;
		setDialerState(1);
		cancelSchedule();
		setReconnecting(false);
		stopClients(true);
		dStore.setErrorCode(errorCode);
		if (doReconnect) softReconnect();
		
		return 0;
	}
	
	/**
	 * Releases the auth, VPN, tunnel and RTP clients but leaves the relay, pinger and resolver
	 * running; doPing calls reconnectClients right after this.
	 */
	public void terminateClients() {
		if (authClient != null) {
			authClient.release();
			authClient = null;
		}
			
		if (vpnClient != null) {
			vpnClient.release();
			vpnClient = null;
		}
		
	    if (tunnelClient != null) {
			tunnelClient.release();
			tunnelClient = null;
		}	    
	    if (rtpClient != null) {
			rtpClient.release();
			rtpClient = null;
		}
	}
	
	/**
	 * Recreates any missing or stopped client in this order: auth, tunnel, RTP (only during a
	 * call) and VPN. It returns -1 at the first failure and leaves later clients untouched; 0
	 * means all were ready.
	 */
	public int reconnectClients() {
		
		//----------- Auth Client -----------
		if (authClient == null 
				|| !authClient.isRunning()) {
			if (authClient != null) authClient.release();
			try {
				FInetAddr authAddr = new FInetAddr(FInetAddr.getIP2Address(getAuthIP()), getAuthPort());
				authClient = ClientFactory.getClient(1, this);
				authClient.connectTo(authAddr);
			} catch (Throwable t) {
				t.printStackTrace();
				authClient = null;
				return -1;
			}
		}
		//------------ Tunnel Client ---------------------
		if (tunnelClient == null 
				|| !tunnelClient.isRunning()) {
			if (tunnelClient != null) tunnelClient.release();
			try {
				FInetAddr tunnelAddr = new FInetAddr(authHandler.getVpnAddress(), vpnHandler.getTunnelInPort());
				tunnelClient = ClientFactory.getClient(SettingsHandler.getInstance().getCommType(), this);
				tunnelClient.connectTo(tunnelAddr);
			} catch (Throwable t) {
				t.printStackTrace();
				tunnelClient = null;
				return -1;
			}
		}
		
		if (getCallState() > Const.E_NOT_IN_CALL) {
			
			//--------------- RTP Client --------------------------
			if (rtpClient == null 
					|| !rtpClient.isRunning()) {
				if (rtpClient != null) rtpClient.release();
				try {
					FInetAddr rtpAddress = new FInetAddr(authHandler.getVpnAddress(), vpnHandler.getTunnelInPort());
					rtpClient = ClientFactory.getClient(SettingsHandler.getInstance().getCommType(), this);
					rtpClient.connectTo(rtpAddress);
				} catch (Throwable t) {
					t.printStackTrace();
					rtpClient = null;
					return -1;
				}
			}
		}
		//------------- VPN Client --------------------------
		if (vpnClient == null 
				|| !vpnClient.isRunning()) {
			if (vpnClient != null) vpnClient.release();
			try {
				FInetAddr vpnAddress = new FInetAddr(authHandler.getVpnAddress(), authHandler.getVpnPort());
				vpnClient = ClientFactory.getClient(SettingsHandler.getInstance().getCommType(), this);
				vpnClient.connectTo(vpnAddress);
				
				//--------- Send local real port -----------
				int tmpPort = vpnHandler.getLocalRealPort();
				// Big-endian 16-bit form of the port. Example: 4000 is 0x0FA0, giving {0x0F,
				// 0xA0}; any bits above 16 are dropped.
				byte[] buf = {
						(byte)((tmpPort >> 8) & 0xff),
						(byte)(tmpPort & 0xff)
						};
				FPacket localPortPacket = new FPacket(new DatagramPacket(buf, buf.length), vpnAddress);
				vpnClient.notifyWrite(localPortPacket);
				
			} catch (Throwable t) {
				t.printStackTrace();
				vpnClient = null;
				return -1;
			}
		}
		
		return 0;
	}
	
	public int getDialerState() {
		return dialerState;
	}
	
	public void setDialerState(int state) {
		// State 12 means registered; every other state updates the status text
		if (state == Const.E_REGISTERED) {
			
			// On first entry into E_REGISTERED, the call state, error, status and auto-reconnect
			// are reset. When run re-applies the state each pass, only the strength text is
			// refreshed and the pinger and timer are created if missing.
			setRegistered(true);
			if (regHandler != null) {
				regHandler.release();
				regHandler = null;
			}
			dStore.setStrengthMessage("Registered");
			// This compares against the old state, because dialerState is assigned only at the end
			// of the method.
			if (getDialerState() != Const.E_REGISTERED) {
				setCallState(Const.E_NOT_IN_CALL);
				dStore.setErrorCode(Const.ERR_NONE);
				dStore.setStatusMessage(" ");
				autoReconnect = false;
				softTryOut = 0;
			}
			
			if (pinger == null) pinger = new PingClient(this);
			if (registTimer == null) registTimer = new RegistrationTimer(this);
			
		} else {
			// Every state other than registered clears the last dialled number and shows
			// "Unregistered".
			dStore.setLastCallNumber("");
			dStore.setStrengthMessage("Unregistered");
			if (state == -1) {
				dStore.setStatusMessage("Please Reconnect");
			} else if (state == Const.E_EXITING) {
				dStore.setStatusMessage("Exiting");
			} else switch (state) {
			case Const.E_READY_TO_INITIALIZE:
				dStore.setStatusMessage("Please Reconnect");
				break;
			case Const.E_SIP_PROFILE:
			case Const.E_ACCESS_POINT:
				dStore.setStatusMessage("Selecting Network");
				break;
			case Const.E_INITIALIZING:
				dStore.setStatusMessage("Initializing");
				break;
			case Const.E_UNREGISTERED:
				// E_UNREGISTERED leaves the status text as it was but clears registration and sets
				// the call state to -1.
				setRegistered(false);
				setCallState(-1);
				break;
			case Const.E_AUTHENTICATING:
				dStore.setStatusMessage("Authenticating");
				break;
			case Const.E_CONNECTING:
			case Const.E_HANDSHAKING:
				dStore.setStatusMessage("Connecting");
				break;
			case Const.E_CONFIGURING:
			case Const.E_REGISTERING:
				dStore.setStatusMessage("Registering");
				break;
			default:
				dStore.setStatusMessage(" ");
			}
		}
		dialerState = state;
	}
	
	public int getCallState() {
		return callState;
	}
	
	/**
	 * Each state maps to its call status text; -1 and any unknown value clear it.
	 */
	public void setCallState(int state) {
		switch (state) {
		case Const.E_NOT_IN_CALL :
			dStore.setCallStatusMessage("");
			break;
		case Const.E_CALLING :
			dStore.setCallStatusMessage("Dialing...");
			break;
		case Const.E_TRYING :
			dStore.setCallStatusMessage("Calling...");
			break;
		case Const.E_CALL_IN_PROGRESS :
			dStore.setCallStatusMessage("Call In Progress...");
			break;
		case Const.E_RINGING :
			dStore.setCallStatusMessage("Ringing...");
			break;
		case Const.E_IN_CALL :
			dStore.setCallStatusMessage("In Call");
			break;
		case Const.E_PAUSED :
			dStore.setCallStatusMessage("On Hold");
			break;
		case Const.E_DISCONNECTING :
			dStore.setCallStatusMessage("Call Disconnecting...");
			break;
		default:
			dStore.setCallStatusMessage("");
		}
		callState = state;
	}
	
	public boolean isUseVpn() {
		return useVpn;
	}

	public void setUseVpn(boolean useVpn) {
		this.useVpn = useVpn;
	}

	public String getAuthIP() {
		return authIP;
	}

	public void setAuthIP(String authIP) {
		this.authIP = authIP;
	}

	public int getAuthPort() {
		return authPort;
	}

	public String getResolvedIP() {
		return resolvedIP;
	}

	public void setResolvedIP(String resolvedIP) {
		this.resolvedIP = resolvedIP;
	}
	
	public String getLocalIP() {
		return localIP;
	}

	public void setLocalIP(String localIP) {
		this.localIP = localIP;
	}

	/**
	 * Returns an empty realm after resetInstances has dropped the SIP handler.
	 */
	public String getRealm() {
		return sipHandler != null ? sipHandler.getRealm() : "";
	}

	public int getLastSipStatus() {
		return lastSipStatus;
	}

	public void setLastSipStatus(int lastSipStatus) {
		this.lastSipStatus = lastSipStatus;
	}
	
	/**
	 * Always stops, and restarts only while a reconnect is pending. A failure to restart is
	 * ignored and leaves the dialer stopped.
	 */
	public void unregistered(Context context) {
		stop();
		if (isReconnecting()) {
			try {
				start(context);
				return;
			} catch (Throwable t) {
			}
		}
	}
	
	public long getLocalRealAddress() {
		return vpnHandler.getLocalRealIP();
	}
	
	public long getVpnAddress() {
		return authHandler.getVpnAddress();
	}

	public long getSipAddress() {
		return authHandler.getSipAddress();
	}

	public int getVpnRtpPort() {
		return vpnHandler.getRtpPort();
	}

	/**
	 * Does nothing before an auth client exists. The request goes to the auth server that was
	 * chosen, and its reply is handled as an auth packet in packetReceived.
	 */
	public void requestBalance() {
		if (authClient == null) return;
		try {
			FInetAddr authAddr = new FInetAddr(getAuthIP(), getAuthPort());
			FPacket packet = new FPacket(authHandler.getBalanceRequest(
					SettingsHandler.getInstance().getPrefix(), 
					SettingsHandler.getInstance().getOpCode(), 
					devHandler.getIMEI(), 
					devHandler.getCountryCode(), 
					devHandler.getNetworkId(), 
					devHandler.getDeviceModel(), 
					SettingsHandler.getInstance().getUsername()), authAddr);
			authClient.notifyWrite(packet);
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	public void calling(String number, String contactId) {
		// Refused unless the dialer is registered and no call is active.
		if (getDialerState() < Const.E_REGISTERED || getCallState() > Const.E_NOT_IN_CALL) return;
		setLastSipStatus(0);
		dStore.setErrorCode(Const.ERR_NONE);
		callEntry = new CallLogEntry();
		callEntry.setNumber(number);
		callEntry.setContactID(contactId);
		if (callHandler != null) {
			callHandler.release();
			callHandler = null;
		}
		// Each call gets a fresh CallHandler and RtpHandler, and any old RTP client is released so
		// that setupRtpChannel builds a new one.
		callHandler = new CallHandler(sipProvider);
		if (rtpHandler != null) rtpHandler = null;
		if (rtpClient != null) {
			rtpClient.release();
			rtpClient = null;
		}
		rtpHandler = new RtpHandler(this);
		rtpHandler.setPtime(authHandler.getAudioPtime());
		rtpHandler.setMaxDropPercent(vpnHandler.getRtpDropMax());
		rtpHandler.setMaxQsize(vpnHandler.getRtpQueueMax());
		//--------------- Send Invite --------------------
		callHandler.invite(getCallState(), number,
			SettingsHandler.getInstance().getUsername(),
			SettingsHandler.getInstance().getPassword(),
			authHandler.getSipIP(),
			authHandler.getSipPort(),
			authHandler.getVpnIP(),
			vpnHandler.getSipPort(),
			getLocalIP(),
			relay.getLocalPort(),
			vpnHandler.getRtpPort());
		// The call log start time is taken after the INVITE has been handed to the call handler.
		callEntry.setCallStart();
	}
	
	public void sendDtmfInfo(int digit) {
		// DTMF is sent only in call states strictly between E_TRYING and E_PAUSED.
		if (getCallState() <= Const.E_TRYING || getCallState() >= Const.E_PAUSED) return;
		callHandler.sendDtmf(digit);
	}
	
	public void setMute(boolean mute) {
		if (getCallState() < Const.E_IN_CALL) return;
		audioService.setMute(mute);
	}
	
	public void holdCall() {
		if (getCallState() < Const.E_IN_CALL) return;
		//--------------- HOLD-UNHOLD --------------------
		boolean hold = getCallState() == Const.E_PAUSED;
		callHandler.hold(!hold, authHandler.getVpnIP(), vpnHandler.getRtpPort());
		audioService.setHold(!hold);
		setCallState(!hold ? Const.E_PAUSED : Const.E_IN_CALL);
	}
	
	/**
	 * The call state becomes E_NOT_IN_CALL before the branches run, so callbacks that fire during
	 * teardown see no active call. The old state chooses what gets sent and how the call is
	 * logged.
	 */
	public void endSession(boolean local) {
		int tmp = getCallState();
		if (tmp < Const.E_CALLING) return;
		setCallState(Const.E_NOT_IN_CALL);
		switch (tmp) {
		case Const.E_CALLING:
			callHandler.cancelInvite();
			setCallState(Const.E_NOT_IN_CALL);
			if (callEntry != null) {
				callEntry.resetDuration();
				callEntry.setTerminateReason(Const.CANCELLED);
			}
			break;
		// Early media is stopped, then this case falls into E_TRYING. With local true the handler
		// is only released; with local false the INVITE is cancelled.
		case Const.E_CALL_IN_PROGRESS:
		case Const.E_RINGING:
			startStream(false);
		case Const.E_TRYING:
			if (!local) callHandler.cancelInvite();
			else callHandler.release();
			setCallState(Const.E_NOT_IN_CALL);
			if (callEntry != null) {
				callEntry.resetDuration();
				callEntry.setTerminateReason(Const.CANCELLED);
			}
			break;
		// Every other state from E_CALLING up (E_IN_CALL, E_PAUSED, E_DISCONNECTING) sends BYE
		// unless local is true. Only answered or held calls are logged as ended with a duration,
		// and the not-logged flag is raised once per call.
		default:
			//--------------- Send Rel --------------------
			if (!local) callHandler.bye();
			startStream(false);
			setCallState(Const.E_NOT_IN_CALL);
			if (callEntry != null) {
				switch (tmp) {
				case Const.E_IN_CALL:
				case Const.E_PAUSED:
					callEntry.setCallEnd();
					callEntry.setTerminateReason(Const.E_ENDED);
					if (!callHandler.isCallLogged()) {
						dStore.setCallNotLogged(true);
						callHandler.setCallLogged(true);
					}
					break;
				default:
					callEntry.resetDuration();
					callEntry.setTerminateReason(Const.CANCELLED);
				}
			}
		}
		// Refreshes the balance after every ended call and marks the session closed for the call
		// handler and the data store.
		requestBalance();
		callHandler.setSipSessionId(-1);
		callHandler.setCallOnGoing(false);
		dStore.setCallEnded(true);
	}

	public void sipResponseReceived(Call call, Message msg, String status) {
		// Responses for any call other than the current one are ignored.
		if (call != callHandler.getCallClient()) return;
		try {
			String sdp = call.getRemoteSessionDescriptor();
			int tmp = 0;
			// If msg is null or has no status line, the status stays 0 and the CSeq method is
			// empty, so the response falls into the failure branch and ends the session.
			try {
				tmp = msg.getStatusLine().getCode();
			} catch (Throwable t) {
			}
			setLastSipStatus(tmp);
			String cseq = null;
			if (msg != null) cseq = msg.getCSeqHeader().getMethod();
			if (cseq == null) cseq = "";
			if (tmp >= 200 && tmp < 300) {
				//--------- Call connect ---------->>>
				if (cseq.equals("INVITE")) {
					FInetAddr rtpAddress = callHandler.getIPAddressFromMessage(sdp);
					// Every 2xx to an INVITE is acknowledged, but the RTP setup and the move to
					// E_IN_CALL happen only the first time, while the state is still below
					// E_IN_CALL.
					call.ackWithAnswer(null);
					if (getCallState() < Const.E_IN_CALL) {
						try {
							setupRtpChannel(rtpAddress);
						} catch (Throwable t) {
							t.printStackTrace();
						}
						setCallState(Const.E_IN_CALL);
						if (callEntry != null) {
							// If no 180 or 183 arrived, ring start is set now, so the ring
							// duration for a call answered straight away is close to zero.
							if (callEntry.getRingStart() == 0) callEntry.setRingStart();
							callEntry.setRingEnd();
						}
						callHandler.setCallLogged(false);
						startSendingRtp(rtpHandler.getPayloadType(), 0);
					}
				} else if (cseq.equals("BYE")) {
				}
			} else if (tmp == 183 || tmp == 180) {
				//--------- Call ring --------->>>
				if (sdp != null && sdp.length() > 0) {
					FInetAddr rtpAddress = callHandler.getIPAddressFromMessage(sdp);
					callHandler.setSipSessionId(callHandler.getSessionIdFromMessage(sdp));
					try {
						setupRtpChannel(rtpAddress);
					} catch (Throwable t) {
						t.printStackTrace();
					}
				}
				if (tmp == 180) {
					setCallState(Const.E_RINGING);
				} else if (tmp == 183) {
					setCallState(Const.E_CALL_IN_PROGRESS);
				}
				startSendingRtp(rtpHandler.getPayloadType(), 0);
				if (callEntry != null) {
					if (callEntry.getRingStart() == 0) callEntry.setRingStart();
				}
				//--------- Call ring <<<---------
			} else if (tmp >= 100 && tmp < 200) {
				setCallState(Const.E_TRYING);
				//-------- Call failed --------->>>
			} else {
				// endSession first records CANCELLED; the codes listed below then replace that
				// reason, and any other failure code keeps it.
				endSession(true);
				if (callEntry != null) {
					switch (tmp) {
					case 403:{
						callEntry.setTerminateReason(Const.E_FORBIDDEN);
						break;
					}
					case 404:{
						callEntry.setTerminateReason(Const.E_NOT_FOUND);
						break;
					}
					case 480:{
						callEntry.setTerminateReason(Const.E_NO_ANSWER);
						break;
					}
					case 486:{
						callEntry.setTerminateReason(Const.E_USER_BUSY);
						break;
					}
					case 503: {
						callEntry.setTerminateReason(Const.E_SERVICE_UNAVAILABLE);
						break;
					}} 
				}
			}
			//--------- Call failure <<<---------
			
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}
	
	public void sipByeReceived(Call call, Message msg) {
		try {
			endSession(true);
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}
	
	public void setupRtpChannel(FInetAddr rtpAddr) throws SocketException {
		// Once RTP is configured this does nothing; until then, each call replaces the RTP client.
		if (rtpHandler.isRtpConfigured()) return;
		if (rtpClient != null) {
			rtpClient.release();
			rtpClient = null;
		}
		rtpClient = ClientFactory.getClient(SettingsHandler.getInstance().getCommType(), this);
		try {
			FInetAddr tunnelAddr = new FInetAddr(authHandler.getVpnAddress(), vpnHandler.getTunnelInPort());
			rtpClient.connectTo(tunnelAddr);
			FInetAddr vpnAddress;
			// Ten copies of the RTP config go to the tunnel. packetSent then marks RTP configured
			// and starts sending audio.
			for (int i = 0; i < 10; i++) {
				vpnAddress = new FInetAddr(authHandler.getVpnAddress(), vpnHandler.getTunnelInPort());
				FPacket vpnPacket = new FPacket(
						vpnHandler.getRtpConfigRequest(rtpAddr, authHandler.getPacketType()), vpnAddress);
				rtpClient.notifyWrite(vpnPacket);
			}
			rtpHandler.setRtpConfiguring(true);
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	public int getSpeakerMode() {
		return speakerMode;
	}
	
	public void toggleSpeakerMode() {
		// Any value other than E_HANDSET, including the -1 set by resetInstances, switches to
		// E_HANDSET.
		speakerMode = (speakerMode == Const.E_HANDSET) ? Const.E_LOUDSPEAKER : Const.E_HANDSET;
	}
	
	public CallLogEntry getCallEntry() {
		return callEntry;
	}
	
	public int getPayloadType() {
		return rtpHandler.getPayloadType();
	}
	
	public void setPayloadType(int type) {
		rtpHandler.setPayloadType(type);
	}
	
	public int getAudioPtime() {
		return rtpHandler.getPtime();
	}
	
	public void setAudioPtime(int time) {
		rtpHandler.setPtime(time);
	}
	
	/**
	 * The port argument is not used; only the payload type is applied before audio starts.
	 */
	public void startSendingRtp(int payloadType, int port) {
		rtpHandler.setPayloadType(payloadType);
		startStream(true);
	}
	
	public void startStream(final boolean start) {
		if (start) {
			try {
				// Starting takes place on the caller's thread and opens the service only if it is
				// not already open, stopping it first.
				synchronized (audioService) {
					if (!audioService.isOpen()) {
						audioService.stopService();
						audioService.recordAndPlay();
					} 
				}
			} catch (Throwable t) {
				t.printStackTrace();
			}
		} else {
			// Stopping runs on its own thread, so the caller is not held up. The shared monitor
			// keeps it from overlapping a start, but it does not fix which of the two runs first.
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						synchronized (audioService) {
							audioService.stopService();
						}
					} catch (Throwable t) {
						t.printStackTrace();
					}
				}
			}, "AudioStopper").start();
		}
	}
	
	public void playAudioData(byte[] data) {
		audioService.playAudio(data);
	}
	
	/**
	 * Each captured frame becomes an RTP packet, is wrapped as a MESSAGE_RTP_X tunnel request and
	 * goes to the tunnel port. Frames are dropped while there is no RTP client, or when either
	 * builder returns null.
	 */
	public void recordedAudioData(byte[] data) {
		if (rtpClient == null) return;
		try {
			FRtpPacket rtpPacket = rtpHandler.preparePacket(data);
			if (rtpPacket == null) return;
			DatagramPacket datagramPacket = vpnHandler.getTunnelRequest(
					rtpPacket.getBuffer(), 
					Const.MESSAGE_RTP_X, 
					authHandler.getPacketSize(), 
					authHandler.getPacketType());
			if (datagramPacket == null) return;
			FInetAddr rtpAddress = new FInetAddr(authHandler.getVpnAddress(), vpnHandler.getTunnelInPort());
			FPacket packet = new FPacket(datagramPacket, rtpAddress);
			rtpClient.notifyWrite(packet);
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	//-----------------------------------------------------------------------------------//
	//----------------------- Implementation of Ping Listener ---------------------------//
	public void doPing() {
		if (authHandler == null) return;
		
		if (vpnHandler == null) return;
		
		// Once PING_DELAY has passed since the last auth receive, a balance request is sent.
		// Updating the receive time as well makes the next request wait a full interval even if no
		// reply comes.
		if ((int) (System.currentTimeMillis() - authHandler.getLastRecvTime()) >= Const.PING_DELAY) {

			try {
				authHandler.updateSendTime();
				authHandler.updateRecvTime();
				requestBalance();
			} catch (Throwable t) {
				t.printStackTrace();
			}
		}

		// During a configured call, more than 2000 ms without RTP activity makes the clients be
		// rebuilt. The timestamp also moves on tunnel sends in packetSent and on incoming RTP in
		// processRtpData.
		if (getCallState() > Const.E_NOT_IN_CALL && rtpHandler.isRtpConfigured()) {
			boolean rtpFailed = ((int) (System.currentTimeMillis() - vpnHandler.getLastRtpRecvTime()) > 2000);
			if (rtpFailed) {
				terminateClients();
				reconnectClients();
			}
		}
		
		int timeout = (int) (System.currentTimeMillis() - vpnHandler.getLastRecvTime());
		// If timeOut only refreshed the timers (GSM active or a call running), the method carries
		// on and sends a ping below.
		if (timeout >= Const.CONNECTION_TIMEOUT) {
			if (timeOut(Const.ERR_VPN_TIMEOUT) == 0) return;
		}
		
		if (timeout >= Const.PING_DELAY) {

			if (vpnClient != null) try {
				FInetAddr vpnAddress = new FInetAddr(authHandler.getVpnAddress(), authHandler.getVpnPort());
				FPacket vpnPacket = new FPacket(vpnHandler.getPingRequest(authHandler.getPacketType()), vpnAddress);
				vpnClient.notifyWrite(vpnPacket);
				vpnHandler.updateSendTime();
			} catch (Throwable t) {
				t.printStackTrace();
			}
		}
	}
	//-----------------------------------------------------------------------------------//
	public void remoteWrite(String message) {
		
		try {
			// sipHandler rewrites the relayed SIP text using the VPN, SIP and local addresses; the
			// result is sent as a MESSAGE_SIP tunnel packet.
			String sipData = sipHandler.processRequest(
					message,
					authHandler.getVpnIP(), 
					vpnHandler.getSipPort(), 
					authHandler.getSipIP(), 
					authHandler.getSipPort(), 
					getLocalIP(), 
					relay.getLocalPort());
			
			Logger.log("************* TO VPN SERVER *************", Logger.INFO);
			Logger.log(sipData, Logger.INFO);
			
			FInetAddr tunnelAddress = new FInetAddr(authHandler.getVpnAddress(), vpnHandler.getTunnelInPort());
			FPacket tunnelPacket = new FPacket(
					vpnHandler.getTunnelRequest(
							sipData.getBytes(),
							Const.MESSAGE_SIP,
							authHandler.getPacketSize(), 
							authHandler.getPacketType()), 
					tunnelAddress);
			tunnelClient.notifyWrite(tunnelPacket);
			vpnHandler.updateSendTime();
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}
	//-----------------------------------------------------------------------------------//
	public void packetSent(DatagramPacket packet, int offset, int length,
			FInetAddr destination) {
		
		// In state 10 a completed send to the tunnel, not a reply, marks SIP config done and starts
		// registering.
		// During a call, the first send after setupRtpChannel marks RTP as configured and starts
		// audio.
		if (getDialerState() == Const.E_CONFIGURING && isTunnelPacket(destination)) {
			vpnHandler.setSipConfigured(true);
			
			registering();
		} else if (rtpHandler != null 
				&& !rtpHandler.isRtpConfigured() 
				&& rtpHandler.isRtpConfiguring() 
				&& getDialerState() == Const.E_REGISTERED 
				&& getCallState() >= Const.E_CALLING) {
			rtpHandler.setRtpConfiguring(false);
			rtpHandler.setRtpConfigured(true);
			startSendingRtp(rtpHandler.getPayloadType(), 0);
		}
		// A completed tunnel send during a call counts as RTP activity for doPing's 2000 ms check.
		if (getCallState() > Const.E_NOT_IN_CALL && isTunnelPacket(destination)) {
			vpnHandler.updateRtpRecvTime();
		}
	}
	//-----------------------------------------------------------------------------------//
	public void packetReceived(DatagramPacket packet, int offset, int length,
			FInetAddr source) {

		// Matches both the VPN port and the tunnel port. Until SIP is configured, a completed
		// handshake is checked before completed info, so the later stage wins.
		if (isVpnPacket(source)) {
			try {
				vpnTryOut = 0;
				vpnHandler.processResponse(packet, authHandler.getPacketType(), this);
				if (!vpnHandler.isSipConfigured()) {
					if (vpnHandler.isHandshakeComplete()) {
						sipConfiguring();
					} else if (vpnHandler.isInfoComplete()) {
						// This local address is the one used for the relay, the outbound proxy and
						// the SIP rewriting.
						setLocalIP(IpAddress.getLocalHostAddress().toString());
						handshaking();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (isAuthPacket(source)) {
			try {
				authTryOut = 0;
				authHandler.processResponse(packet);
				// The move to the VPN stage happens only while VPN info is still incomplete, so
				// auth or balance replies that arrive later do not restart the connection.
				if (!vpnHandler.isInfoComplete()) {
					connecting();
				}
				setReconnecting(false);
			} catch (HandlerException he) {
				// The handler's rejection message is shown to the user, and no transition follows.
				dStore.setErrorMessage(he.getMessage());
			} catch (Throwable t) {
				t.printStackTrace();
			}
		}
	}
	
	/**
	 * Checks the IP and the port separately against the configured lists. An address obtained
	 * through the resolver is accepted only if it also appears in Const.AUTH_IPS.
	 */
	private boolean isAuthPacket(FInetAddr source) {
		if (authHandler == null) return false;
		boolean ip = false, port = false;
		for (int i = 0; i < Const.AUTH_IPS.length; i ++) {
			if (source.getAddress32() == FInetAddr.getIP2Address(Const.AUTH_IPS[i])) {
				ip = true;
				break;
			}
		}
		for (int i = 0; i < Const.AUTH_PORTS.length; i ++) {
			if (source.getPort() == Const.AUTH_PORTS[i]) {
				port = true;
				break;
			}
		}
		
		return ip && port;
	}
	
	private boolean isVpnPacket(FInetAddr source) {
		if (authHandler == null || vpnHandler == null) return false;
		return source.getAddress32() == authHandler.getVpnAddress()
				&& (source.getPort() == authHandler.getVpnPort()
				|| source.getPort() == vpnHandler.getTunnelInPort());
	}
	
	/**
	 * Matches the balance endpoint the auth reply supplied, or the chosen auth endpoint once
	 * authentication is complete.
	 */
	private boolean isBalancePacket(FInetAddr source) {
		if (authHandler == null) return false;
		return (source.getAddress32() == authHandler.getBalanceAddress()
				&& source.getPort() == authHandler.getBalancePort())
				|| (authHandler.isAuthComplete() 
						&& source.getAddress32() == FInetAddr.getIP2Address(getAuthIP())
							&& source.getPort() == getAuthPort());
	}
	
	private boolean isTunnelPacket(FInetAddr source) {
		if (authHandler == null || vpnHandler == null) return false;
		return source.getAddress32() == authHandler.getVpnAddress()
				&& source.getPort() == vpnHandler.getTunnelInPort();
	}
	
	public void socketClosed() {
	}
	//-----------------------------------------------------------------------------------//
	//---------------------- Implementation of Resolver Listener ---------------------------//
	public void resolvedHostIP(InetAddress ia) {
		// Stores the text form of the address; the auth switch reads it on its next pass.
		setResolvedIP(ia.getHostAddress());
	}
	//-----------------------------------------------------------------------------------//
	public void renewRegistration() {
		try {
			// Sends the registration message from the SIP handler through the tunnel the same way
			// remoteWrite does, with no relay in between.
			String sipData = sipHandler.getRegistrationMessage();
			FInetAddr tunnelAddress = new FInetAddr(authHandler.getVpnAddress(), vpnHandler.getTunnelInPort());
			FPacket tunnelPacket = new FPacket(
					vpnHandler.getTunnelRequest(
							sipData.getBytes(),
							Const.MESSAGE_SIP,
							authHandler.getPacketSize(), 
							authHandler.getPacketType()), 
					tunnelAddress);
			tunnelClient.notifyWrite(tunnelPacket);
			vpnHandler.updateSendTime();
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}
	public void processSipResponse(String response) {
		// Responses are ignored before SIP configuration starts. REGISTER responses are dropped
		// once regHandler has been released at registration.
		if (getDialerState() < Const.E_CONFIGURING) return;
		if (response == null || response.length() == 0) return;
		Logger.log("************* TO SIP CLIENT *************", Logger.INFO);
		Logger.log(response, Logger.INFO);
		String key = sipHandler.getCSeq(response);
		if (regHandler == null && key.contains("REGISTER")) return;
		try {
			// A SIP status line starts "SIP/2.0 ", so characters 8 to 10 hold the code; for
			// example "SIP/2.0 200 OK" gives 200. Text that is not a status line fails to parse,
			// and it is still passed on below.
			int statusNumber = Integer.parseInt(response.substring(8, 11));
			if (statusNumber == 487 && getLastSipStatus() == 487) {
				return;
			} else if (statusNumber == 100 
					&& getDialerState() < Const.E_REGISTERED) {
				return;
			} else if (statusNumber != 401 && statusNumber != 407) {
				setLastSipStatus(statusNumber);
			}
		} catch (Exception e) {
		}
		try {
			String resp = sipHandler.processResponse(
				response,
				getDialerState(), 
				SettingsHandler.getInstance().getUsername(),
				authHandler.getVpnIP(),
				vpnHandler.getSipPort(),
				authHandler.getSipIP(),
				authHandler.getSipPort(),
				getLocalIP(),
				relay.getLocalPort());
			relay.notifyWrite(resp);
		} catch (Throwable t) {
		}
	}
	public void processRtpData(FRtpPacket rtpPacket, boolean first) {
		try {
			// Each processed packet refreshes the RTP receive time that doPing checks during a
			// call.
			rtpHandler.processPacket(rtpPacket);
			vpnHandler.updateRtpRecvTime();
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}
	@Override
	public String toString() {
		String log = "ActivityController :: " +
				"dialerState=" + getDialerState() + ", " + 
				"callState=" + getCallState() + ", " + 
				"delay=" + delay + ", " +
				"authIP=" + authIP + ", " +
				"resolvedIP=" + resolvedIP +
				" :::: ";
		return log;
	}
}
