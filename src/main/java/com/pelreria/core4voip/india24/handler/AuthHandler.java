/*
 * Builds the encrypted datagrams a dialer sends to its server and reads the encrypted replies into
 * configuration. getAuthRequest, getPingRequest and getBalanceRequest each join their arguments
 * into '|'-separated text framed by '*' and '#', encrypt it with the shared encryptor and wrap it
 * in a DatagramPacket with no destination set. processResponse decrypts a reply and decides by its
 * decrypted length which kind it is. An auth reply fills the server, codec and logging fields,
 * some SettingsHandler values and the DataStore IVR number, then sets authComplete. A short reply
 * is treated as a balance string and goes to DataStore.
 */
package com.pelreria.core4voip.india24.handler;

import com.pelreria.core4voip.india24.base.crypto.FAESDecryptor;
import com.pelreria.core4voip.india24.base.crypto.FAESEncryptor;
import com.pelreria.core4voip.india24.base.net.FInetAddr;
import com.pelreria.core4voip.india24.exception.HandlerException;
import com.pelreria.core4voip.india24.util.Const;
import com.pelreria.core4voip.india24.util.DataStore;

import java.net.DatagramPacket;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;

final public class AuthHandler
{
	/**
	 * Wall-clock milliseconds, 0 after construction; updateRecvTime runs at the end of a fully
	 * parsed auth reply, and updateSendTime only when a caller invokes it.
	 */
	private long lastSendTime = -1;
	private long lastRecvTime = -1;
	/**
	 * Cleared by each getAuthRequest and set only once processAuth has read every field, so a
	 * reply that throws partway leaves it false.
	 */
	private boolean authComplete = false; 
	private String vpnIP = null;
	private int vpnPort = -1;
	private String sipIP = null;
	private int sipPort = -1;
	private String balanceIP = null;
	private int balancePort = -1;
	private String balanceLink = null;
	private String ivrNumber = null;
	/**
	 * Fields from here to useTCP hold constructor defaults until an auth reply carries a non-empty
	 * value for them.
	 */
	private int packetSize = -1;
	private int audioPtime = -1;
	private boolean useVpn = true;
	private int packetType = -1;
	private boolean platinum = false;
	private int connectionTimeout = -1;
	private int sipLogging = -1;
	private int rtpLogging = -1;
	private String localRealIP = null; 
	private int localRealPort = -1;
	
	/**
	 * One key backs both the encryptor and the decryptor, so requests and replies use the same
	 * key.
	 */
	private byte[] authKey = null;
	private boolean useTCP = false;
	
	private FAESEncryptor encryptor = null;
	private FAESDecryptor decryptor = null;
	
	public AuthHandler() throws HandlerException
	{
		// Zero, not -1, so elapsed-time checks against these values work before the first send or
		// receive.
		lastSendTime = lastRecvTime = 0;
		authKey = "YOUR_16_BYTE_KEY".getBytes();
		// A cipher that cannot be built fails construction with a HandlerException, so a built
		// handler always has both ciphers.
		try 
		{
			encryptor = new FAESEncryptor(authKey);
			decryptor = new FAESDecryptor(authKey);
		} 
		catch (Throwable e) 
		{
			e.printStackTrace();
			throw new HandlerException(e);
		}
		
		// Ports and packet type start at 0 and the tuning values come from Const; each stays as
		// set here unless an auth reply overwrites it.
		packetType = 0;
		balancePort = 0; 
		sipPort = 0;
		vpnPort = 0;
		packetSize = Const.KDefaultPacketSize;
		audioPtime = Const.KDefaultPtime;
		connectionTimeout = Const.CONNECTION_TIMEOUT;
		sipLogging = Const.SIP_LOG;
		rtpLogging = Const.RTP_LOG;
		useVpn = true;
		useTCP = false;
		platinum = false;
		authComplete = false;
	}
	
	public String toString()
	{
		return "" +
				"AuthHandler :: vpnIP=" + vpnIP + ", vpnPort=" + vpnPort + ", sipIP=" + sipIP + ", sipPort=" + sipPort + 
				", balanceIP=" + balanceIP + ", balancePort=" + balancePort + ", balanceLink=" + balanceLink + 
				", ivrNumber=" + ivrNumber + ", packetSize=" + packetSize + ", audioPtime=" + audioPtime + 
				", timeout=" + connectionTimeout + " :::: ";
	}
	
	public boolean isAuthComplete()
	{
		return authComplete;
	}
	
	public DatagramPacket getAuthRequest(int partnerId, int opCode, String imei, String event, 
			 String contact, String model, String countryCode, String networkId, String softwarePin) throws IllegalBlockSizeException, BadPaddingException
	{
		// The partner id is prefixed only when positive: partnerId 7 with opCode 100 gives
		// "7,100", partnerId 0 gives just "100".
		String tmp = "*getauthInfo|" + ((partnerId > 0) ? (partnerId + ",") : "") + opCode + "|" + imei + "|" + event + "|" + 
				 contact + "|" + model + "|" + "6.21" + "|Android|" + countryCode + "|" + 
				  networkId + "|" + softwarePin + "#";
		
		DatagramPacket packet = null;
		
		// Reset before sending, so isAuthComplete reports false until the reply to this request
		// has been processed.
		authComplete = false;
		
		try
		{
			// Encryption errors are printed and swallowed here, so a null packet, not an
			// exception, tells the caller that nothing can be sent.
			byte[] encrypted = encryptor.transform(tmp.getBytes(), (byte)32);
			packet = new DatagramPacket(encrypted, encrypted.length);
		}
		catch (Throwable e) 
		{
			e.printStackTrace();
		}
		
		return packet;
	}
	
	public DatagramPacket getPingRequest(int partnerId, int opCode, String imei, String event, 
			 String contact, String model, String countryCode, String networkId, String softwarePin)
	{
		// Field order differs from the auth request: contact comes before imei, and a fixed "2223"
		// field sits before the model.
		String tmp = "*ping|" + ((partnerId > 0) ? (partnerId + ",") : "") + opCode + "|" + contact + 
				   "|" + event + "|" + imei + "|2223|" + model + "|" + "6.21" + "|Android|" + countryCode + "|" + 
				  networkId + "|" + softwarePin + "#";
		
		DatagramPacket packet = null;
		
		try
		{
			byte[] encrypted = encryptor.transform(tmp.getBytes(), (byte)32);
			packet = new DatagramPacket(encrypted, encrypted.length);
		}
		catch (Throwable e) 
		{
			e.printStackTrace();
		}
		
		return packet;
	}
	
	public DatagramPacket getBalanceRequest(int partnerId, int opCode, String imei, String event, 
											 String contact, String model, String softwarePin)
	{
		// Carries no version, platform, country or network fields, unlike the auth and ping
		// requests.
		String tmp = "*Balance|" + ((partnerId > 0) ? (partnerId + ",") : "") + opCode + "|" + imei + "|" + 
				  softwarePin + "|" + event + "|" + contact + "|" + model + "#";
		
		DatagramPacket packet = null;
		
		try
		{
			byte[] encrypted = encryptor.transform(tmp.getBytes(), (byte)32);
			packet = new DatagramPacket(encrypted, encrypted.length);
		}
		catch (Throwable e) 
		{
			e.printStackTrace();
		}
		
		return packet;
	}
	
	public void processResponse(DatagramPacket p) throws HandlerException, IllegalBlockSizeException, BadPaddingException
	{
		try
		{
			String payload = null;
			
			// Copies just the received span, because getData can return a larger reused buffer and
			// the payload may start at an offset.
			byte[] bytes = new byte[p.getLength()];
			System.arraycopy(p.getData(), p.getOffset(), bytes, 0, bytes.length);
			
			byte[] decrypted = decryptor.transform(bytes);
			
			payload = new String(decrypted).trim();
			
			// The decrypted byte length decides the branch, not the content; any reply the auth
			// parser rejects is thrown to the caller.
			if(isAuthResponse(decrypted))
			{	
				processAuth(payload);
			}
			else if(isPingResponse(decrypted))
			{
				String balance;
				
				 try
				 {
					 // processBalance decrypts the packet again; parseDouble only checks that the
					 // text is numeric, and any failure leaves balance null.
					 balance = processBalance(p);
					 Double.parseDouble(balance);
				 }
				 catch(Throwable t)
				 {
					 t.printStackTrace();
					 balance = null;
				 }
					 
				 // A missing, blank or non-numeric balance is shown as "--/--"; "12.50" is stored
				 // as is.
				 balance = (balance == null || balance.trim().equals("")) ? 
							"--/--" : 
								balance;
				
				 DataStore.getInstance().setBalanceMessage(balance);
			}
		} 
		catch (Throwable e) 
		{
			throw e;
		}
	}
	
	private boolean isAuthResponse(byte[] input)
	{
		// More than 16 decrypted bytes means an auth reply, so a reply of 16 bytes or fewer goes
		// to the balance branch.
		return input.length > 16;
	}
	
	private boolean isPingResponse(byte[] input)
	{
		return !isAuthResponse(input);
	}
	
	private void processAuth(String str) throws HandlerException
	{
		// The error keywords below are matched anywhere in the decrypted text and are checked
		// before the '#' terminator.
		int pos1 = str.indexOf('#');
	
		if(str.indexOf("WrongOpCode") != -1)
			throw new HandlerException("Wrong Operator Code");
		if(str.indexOf("notoptimized") != -1)
			throw new HandlerException("Country Not Optimized");
		if(str.indexOf("inactive") != -1)
			throw new HandlerException("Operator Code Inactive");
		if(str.indexOf("expired") != -1)
			throw new HandlerException("Operator Code Expired");
		if(str.indexOf("exceed") != -1)
			throw new HandlerException("User Limit Exceeded");
		if(str.indexOf("payment") != -1)
			throw new HandlerException("Dialer Payment Due");
		
		// A reply with no '#', or with '#' as its first character, is rejected here.
		if(pos1 < 1)
			throw new IllegalArgumentException("Invalid Response");
		
		int pos2, pos3= 0, count = 0;
		
		String tmp = null;
		String commitBuffer = str.substring(1, pos1) + "|";
			
		// Each '|' closes the field starting at pos3, and count is its zero-based position in the
		// reply.
		for(pos2 = 0; pos2 < commitBuffer.length(); pos2++)
		{
			if(commitBuffer.charAt(pos2) == '|')
			{
				tmp = commitBuffer.substring(pos3, pos2);
				
				// An empty field keeps the current value; a non-numeric value in a numeric field
				// throws NumberFormatException, leaving earlier fields already applied and
				// authComplete unchanged.
				switch(count)
				{
				case 0:
					if(!tmp.equals(""))
						setVpnIP(tmp);
				break;
				case 1:
					if(!tmp.equals(""))
						setVpnPort(Integer.parseInt(tmp));
				break;
				case 2:
					if(!tmp.equals(""))
						setSipIP(tmp);
				break;
				case 3:
					if(!tmp.equals(""))
						setSipPort(Integer.parseInt(tmp));
				break;
				case 4:
					if(!tmp.equals(""))
						setBalanceIP(tmp);
				break;
				case 5:
					if(!tmp.equals(""))
						setBalancePort(Integer.parseInt(tmp));
				break;
				case 6:
					if(!tmp.equals(""))
						setBalanceLink(tmp);
				break;
				case 7:
					if(!tmp.equals(""))
						SettingsHandler.getInstance().setBrandName(tmp);
				break;
				
				case 8:
					if(!tmp.equals(""))
						SettingsHandler.getInstance().setFooter(tmp);
				break;
				case 9:
					if(!tmp.equals(""))
					{
						setIvrNumber(tmp);
						DataStore.getInstance().setIvrNum(tmp);
					}
				break;
				case 10:
					if(!tmp.equals(""))
						setPacketSize(Integer.parseInt(tmp));
				break;
				case 11:
					if(!tmp.equals(""))
						setAudioPtime(Integer.parseInt(tmp));
				break;
				case 12:
					if(!tmp.equals(""))
						setUseVpn(Integer.parseInt(tmp) != 0);
				break;
				case 13:
					if(!tmp.equals(""))
						setPacketType(Integer.parseInt(tmp));
				break;
				case 14:
					if(!tmp.equals(""))
						setPlatinum(Integer.parseInt(tmp) != 0);
				break;
				case 15:
					if(!tmp.equals(""))
						SettingsHandler.getInstance().setBrandColor(tmp);
				break;
				case 16:
					if(!tmp.equals(""))
						setConnectionTimeout(Integer.parseInt(tmp));
				break;
				case 17:
					if(!tmp.equals(""))
						setSipLogging(Integer.parseInt(tmp));
				break;
				case 18:
					if(!tmp.equals(""))
						setRtpLogging(Integer.parseInt(tmp));
				break;
				
				// the local address arrives as a numeric IPv4 value
				case 19:
					if(!tmp.equals(""))
					{
						setLocalRealIP(FInetAddr.getAddress2IP(Long.parseLong(tmp)));
					}
				break;
				case 20:
					if(!tmp.equals(""))
						setLocalRealPort(Integer.parseInt(tmp));
				break;					
				// Positions 21 to 25 and any past 26 are read but ignored.
				case 26:
					if(!tmp.equals(""))
						setEnableTCP(Integer.parseInt(tmp) != 0);
				break;
				}
				
				// The next field starts just after this separator; two adjacent '|' give an empty
				// field.
				pos3 = pos2 + 1;
				count++;
			}
		}
		
		// Reached only after every field has parsed, so the receive time and completion flag mark
		// a usable configuration.
		updateRecvTime();
		authComplete = true;
	}

	private void processPing(byte[] b)
	{
		// The first four bytes are read unsigned as dotted IPv4, so 0xC0 becomes 192 rather than
		// -64.
		localRealIP = (b[0] & 0xFF) + "." + 
					  (b[1] & 0xFF) + "." +
				      (b[2] & 0xFF) + "." + 
					  (b[3] & 0xFF);
		
		// Bytes 4 and 5 form a big-endian port: 0x13 and 0xC4 give 5060.
		localRealPort = ((b[4] & 0xFF) << 8) | (b[5] & 0xFF);
		
		updateRecvTime();
	}
	
	public String processBalance(DatagramPacket p) throws IllegalBlockSizeException, BadPaddingException
	{	
		String decryptedStr = null;
		try
		{
			int pos1, pos2;
			byte[] authResp = new byte[p.getLength()];
			System.arraycopy(p.getData(), p.getOffset(), authResp, 0, p.getLength());
		
			byte[] decrypted = decryptor.transform(authResp);
			
			decryptedStr = new String(decrypted).trim();
			// Text starts after the first '*'; with no '*', indexOf returns -1, so pos1 is 0 and
			// reading starts at the beginning.
			pos1 = decryptedStr.indexOf('*')+1;
			pos2 = decryptedStr.indexOf('#', pos1);
	
			// The end is the first '#' after the start, else a carriage return, else a line feed,
			// else the end of the text: "*12.50#" yields "12.50".
			if(pos2 == -1) pos2 = decryptedStr.indexOf('\r', pos1);
			if(pos2 == -1) pos2 = decryptedStr.indexOf('\n', pos1);
			if(pos2 == -1) pos2 = decryptedStr.length();
		
			decryptedStr = decryptedStr.substring(pos1, pos2);
		}
		catch (Throwable e) 
		{
			throw e;
		}
		
		return decryptedStr;
	}
	
	public long getLastSendTime()
	{
		return lastSendTime;
	}
	
	public void updateSendTime()
	{
		this.lastSendTime = System.currentTimeMillis();
	}
	
	public long getLastRecvTime()
	{
		return lastRecvTime;
	}
	
	public void updateRecvTime()
	{
		this.lastRecvTime = System.currentTimeMillis();
	}
	
	public String getVpnIP()
	{
		return vpnIP;
	}
	
	public long getVpnAddress()
	{
		return FInetAddr.getIP2Address(getVpnIP());
	}
	
	public int getVpnPort()
	{
		return vpnPort;
	}
	
	public String getSipIP()
	{
		return sipIP;
	}
	
	public long getSipAddress()
	{
		return FInetAddr.getIP2Address(getSipIP());
	}
	
	public int getSipPort()
	{
		return sipPort;
	}
	
	public String getBalanceIP()
	{
		return balanceIP;
	}
	
	public long getBalanceAddress()
	{
		return FInetAddr.getIP2Address(getBalanceIP());
	}
	
	public int getBalancePort()
	{
		return balancePort;
	}
	
	public String getBalanceLink()
	{
		return balanceLink;
	}

	public String getIvrNumber()
	{
		return ivrNumber;
	}
	
	public int getPacketSize() 
	{
		return packetSize;
	}

	public int getAudioPtime() 
	{
		return audioPtime;
	}

	public boolean isUseVpn() 
	{
		return useVpn;
	}
	
	public int getPacketType()
	{
		return packetType;
	}
	
	public boolean isPlatinum()
	{
		return platinum;
	}
	
	public int getConnectionTimeout()
	{
		return connectionTimeout;
	}

	public int getSipLogging()
	{
		return sipLogging;
	}
	
	public int getRtpLogging()
	{
		return rtpLogging;
	}

	public long getLocalRealAddress() 
	{
		return FInetAddr.getIP2Address(localRealIP);
	}

	public String getLocalRealIP()
	{
		return localRealIP;
	}
	
	public int getLocalRealPort()
	{
		return localRealPort;
	}
	
	public boolean isUseTCP()
	{
		return useTCP;
	}

	private void setLocalRealIP(String localRealIP) 
	{
		this.localRealIP = localRealIP;
	}

	private void setLocalRealPort(int localRealPort)
	{
		this.localRealPort = localRealPort;
	}

	private void setVpnIP(String vpnIP)
	{
		this.vpnIP = vpnIP;
	}

	private void setVpnPort(int vpnPort)
	{
		this.vpnPort = vpnPort;
	}

	private void setSipIP(String sipIP)
	{
		this.sipIP = sipIP;
	}

	private void setSipPort(int sipPort) 
	{
		this.sipPort = sipPort;
	}

	private void setBalanceIP(String balanceIP)
	{
		this.balanceIP = balanceIP;
	}

	private void setBalancePort(int balancePort)
	{
		this.balancePort = balancePort;
	}

	private void setBalanceLink(String balanceLink) 
	{
		this.balanceLink = balanceLink;
	}

	private void setIvrNumber(String ivrNumber)
	{
		this.ivrNumber = ivrNumber;
	}
	
	private void setPacketSize(int packetSize) 
	{
		this.packetSize = packetSize;
	}

	private void setAudioPtime(int audioPtime) 
	{
		this.audioPtime = audioPtime;
	}
	
	private void setUseVpn(boolean useVpn)
	{
		this.useVpn = useVpn;
	}
	
	private void setPacketType(int packetType)
	{
		this.packetType = packetType;
	}
	
	private void setPlatinum(boolean platinum)
	{
		this.platinum = platinum;
	}
	
	private void setConnectionTimeout(int connectionTimeout)
	{
		this.connectionTimeout = connectionTimeout;
	}
	
	private void setSipLogging(int sipLogging)
	{
		this.sipLogging = sipLogging;
	}
	
	private void setRtpLogging(int rtpLogging)
	{
		this.rtpLogging = rtpLogging;
	}
	
	private void setEnableTCP(boolean useTCP)
	{
		this.useTCP = useTCP;
	}
}
