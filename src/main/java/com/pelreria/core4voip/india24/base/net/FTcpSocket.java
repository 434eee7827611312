/*
 * Carries DatagramPacket payloads over one TCP connection by framing each one as a two-byte
 * big-endian length followed by the bytes. The constructor binds a random local port in 1 to 4000.
 * connect then opens the streams that sendTo and recvFrom use, so connect must come before any
 * transfer. recvFrom keeps its progress in locals across the 20 ms read timeouts until a whole
 * frame arrives or cancelRecv sets the flag. release cancels any receive and closes the streams
 * and the socket.
 */
package com.pelreria.core4voip.india24.base.net;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.Random;

public class FTcpSocket extends FSocket
{

	private Socket socket		  = null;
	private OutputStream outStream= null;
	private InputStream  inStream = null;
	
	public FTcpSocket()
		throws 
			SocketException 
	{
		// Makes up to 4000 attempts, each on a random port from 1 to 4000. Ports can repeat, so
		// some ports may never be tried.
		int maxTries    = 4000;
		
		Random random = new Random();
		
		this.localPort = -1;
			
		for (int i = 0; i < maxTries; i++) 
		{
			int port = 1 + random.nextInt(maxTries);
			try {

				this.socket = new Socket();
				this.socket.setKeepAlive(true);
				this.socket.setTcpNoDelay(true);
				this.socket.setReuseAddress(true);
				// The short read timeout makes blocked reads return often, so recvFrom can check
				// the cancel flag.
				this.socket.setSoTimeout(20);

				SocketAddress localSocketAddress = new InetSocketAddress( port );
				socket.bind(localSocketAddress);

				this.localPort = port;

			} catch (IOException e) {
				// Each attempt makes a new Socket, so the failed one is closed before the next
				// try.
				try{
				this.socket.close();
				}catch(IOException ioE){}
				continue;
			} catch (IllegalArgumentException e) {
				// bind can also throw IllegalArgumentException, which is handled in the same way
				// as a failed bind.
				try{
				this.socket.close();
				}catch(IOException ioE){}
				continue;
			}

			break;
		}			
		
		// localPort still set to -1 means every attempt failed.
		if (this.localPort == -1) 
		{
			throw new SocketException("Socket bind failed");
		}		
	}
	
	public String toString()
	{
		return(
				new StringBuilder()
					.append("FTcpSocket :: ")
					.append("localPort=").append(this.localPort)
					.append(", recvCancelled=").append(this.recvCancelled)
					.append(", isConnected=").append(this.isConnected())
					.toString()
		);
	}
	
	public boolean isConnected()
	{
		return( this.socket.isConnected() );
	}
	
	public void 	connect(FInetAddr addr)
			throws 
				IOException
	{
		if ( !this.isConnected() )
		{
			// A timeout of 0 waits until the connection is made. A call on an already connected
			// socket does nothing.
			this.socket.connect(new InetSocketAddress(addr.getAddress(), addr.getPort()), 0);
			
			this.outStream= this.socket.getOutputStream();
			this.inStream = this.socket.getInputStream();	
		}
	}
	
	public boolean isClosed()
	{
		return(this.socket.isClosed());
	}
	
	/**
	 * Sets the cancel flag first, so a recvFrom that is looping on timeouts stops at its next
	 * check. Close errors are ignored, and each reference is set to null.
	 */
	public void release()
	{
		this.cancelRecv();
		
		if ( this.inStream != null )
		{
			try{
			this.inStream.close();
			}catch(IOException ioE){}
			this.inStream = null;
		}
		
		if ( this.outStream != null )
		{
			try{
				this.outStream.close();
			}catch(IOException ioE){}
			this.outStream = null;
		}
				
		if ( this.socket != null )
		{
			try{
			this.socket.close();
			}catch(IOException ioE){}
			this.socket = null;
		}
	}
	
	public void	sendTo(DatagramPacket datagram)	
			throws
				IOException
	{
		byte[] lenTxt  = null;
			
		if ( datagram == null )
			throw new IllegalArgumentException("Illegal packet : null");
		
		if ( !this.isConnected() )
			throw new IOException("Socket not connected");
		
		// Only the connected peer is accepted, so the datagram's address and port must match the
		// remote end. FPacket's constructor sets both from its FInetAddr.
		if ( !this.socket.getInetAddress().equals( datagram.getAddress() ) ||
			 this.socket.getPort() != datagram.getPort() )
			throw new IOException("Target address is different");
		
		// prefix the length of the packet before sending the data
		lenTxt = new byte[] {
				(byte)((datagram.getLength() >> 8) & 255),
				(byte)( datagram.getLength() & 255) };
				
		// For a 300-byte payload the prefix is 0x01 0x2C, and the payload follows it.
		this.outStream.write(lenTxt, 0, lenTxt.length);		
		this.outStream.write(datagram.getData(), datagram.getOffset(), datagram.getLength());
		// flush pushes the frame out, and with TCP_NODELAY set the small prefix is not held back.
		this.outStream.flush();
	}
	
	public void	recvFrom(DatagramPacket datagram)
			throws 
				IOException
	{			
		byte[] data     = null;
		byte[] lenTxt   = null;
		// midOff counts the payload bytes read, lenRead counts the header bytes read, and
		// packetLen stays -1 until a header is complete. All three survive timeouts within one
		// call.
		int midOff   	= -1;
		int packetLen   = -1;
		int lenOff      = -1;
		int dataOff   	= -1;
		int dataLen     = -1;
		int lenRead     = 0;

		if ( datagram == null )
			throw new IllegalArgumentException("Illegal packet instance : null");

		if ( !this.isConnected() )
			throw new IOException("Socket not connected");

		midOff = 0;

		// Clearing the flag on entry means a cancelRecv made before this call has no effect on it.
		this.recvCancelled = false;

		data   = datagram.getData();
		lenOff = datagram.getOffset();
		// dataLen is the buffer capacity taken from the datagram's current length, not the size of
		// the frame.
		dataLen= datagram.getLength();

		lenTxt = new byte[2];

		while (!this.recvCancelled) 
		{
			int bytesRead = 0;

			try {
				
				if (packetLen == -1) 
				{
					// read the 2-byte length prefix, which may come in two reads, skipping zero-length headers
					do{
						// After a timeout, lenRead keeps any header byte already read, so the next
						// pass resumes in the middle of the header. At end of stream the loop
						// exits, the payload read below also gets -1, and an IOException follows.
						int n = this.inStream.read( lenTxt, lenRead, lenTxt.length - lenRead );
						if ( n == -1 )
							break;
						
						lenRead += n;
						if ( lenRead < lenTxt.length )
							continue;
						
						lenRead = 0;
						// Header bytes 0x01 0x2C give a packetLen of 300. A header of 0 leaves
						// packetLen at 0, so the loop reads another header.
						packetLen = ((lenTxt[0] & 0xFF) << 8) | (lenTxt[1] & 0xFF);
					} while ( packetLen <= 0 );
				}

				dataOff = lenOff + midOff;
				
				// a packet longer than the buffer is read to its end, and the rest of it dropped
				do{
					// Reads one byte at a time. A timeout here resumes on the next pass at dataOff
					// = lenOff + midOff.
					bytesRead = this.inStream.read();
					if ( bytesRead == -1 )
						break;
					
					// Bytes beyond dataLen are read but not stored, so the stream stays lined up
					// on the next header.
					if ( midOff < dataLen )
						data[dataOff++] = (byte) bytesRead;
					midOff++;
				} while ( midOff < packetLen );

				if ( bytesRead == -1 ) {
					throw new IOException("socket is closed");
				}

			} catch (SocketTimeoutException ste) {
			}
			
			// With an incomplete frame, control goes back to the top of the loop, which exits if
			// the receive has been cancelled in the meantime.
			if (midOff <= 0 || midOff < packetLen)
				continue;

			// The reported length is the number of bytes stored, so a 300-byte frame read into a
			// 256-byte buffer reports 256.
			datagram.setLength(Math.min(midOff, dataLen));
			datagram.setAddress(this.socket.getInetAddress());
			datagram.setPort(this.socket.getPort());

			this.recvCancelled = false;

			break;
		}

		// A cancelled call returns the datagram with a new empty buffer and a length of 0.
		if (recvCancelled) 
		{
			datagram.setData(new byte[0], 0, 0);
			datagram.setLength(0);
		}				
	}
	
}
