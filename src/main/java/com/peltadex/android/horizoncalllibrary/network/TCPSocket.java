/*
 * Wraps one java.net.Socket for blocking TCP traffic. Constructors connect at once, and some retry
 * a primary address before switching to a failover address. The Send, Receive and ReadByte methods
 * move bytes and tally payload counts in byteCountIn and byteCountOut until ResetByteCount. The
 * failover constructors share Session.isFailedOver: once a failover connection succeeds, later
 * instances built through them skip the primary retries. GetByteCountIn and GetByteCountOut report
 * estimates that add per-block overhead to the raw tallies.
 */
package com.peltadex.android.horizoncalllibrary.network;

import com.peltadex.android.horizoncalllibrary.Session;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

public class TCPSocket
{
	private static final String logTag = TCPSocket.class.getName();
	protected Socket socket;		
	public InetSocketAddress ipAddress = null;				
	protected InputStream in;
	protected OutputStream out;
	protected int byteCountIn = 0;
	protected int byteCountOut = 0;
	public int port;
	protected ServerSocket serverSocket;
	
	/**
	 * Milliseconds: 30 000 for ReadByte, and 5 000 for constructors without a timeout argument and
	 * for every failover attempt. Both are static and non-final, so changing them affects all
	 * later uses.
	 */
	public static int ReceiveTimeout = 1000 * 30;	
	public static int ConnectionTimeout = 1000 * 5;
	
	/**
	 * Sentinel built by the private constructor with no socket: IsConnected returns false and
	 * IsAvailable returns -987 for it.
	 */
	public static final TCPSocket NOT_AVAILABLE = new TCPSocket();

	private TCPSocket()
	{
	}
	
	public TCPSocket(String ipAddress, int port) throws IOException
	{
		this.port = port;		
		try
		{			
			socket = new Socket();
			this.ipAddress = new InetSocketAddress(ipAddress, port);									 
			
			socket.connect(this.ipAddress, ConnectionTimeout);
			Session.logMessage(logTag, "New Socket Created to ipAddress " + ipAddress + " on port " + port);
					 			
		}catch (IOException ex){
			throw ex;
		}
	}
	
	public TCPSocket(String ipAddress, int port, int timeout) throws IOException
	{
		this.port = port;		
		try
		{			
			socket = new Socket();
			this.ipAddress = new InetSocketAddress(ipAddress, port);									 
			
			socket.connect(this.ipAddress, timeout);
					 			
		}catch (IOException ex){
			Session.logMessage(logTag, "Error connecting to " + this.ipAddress + ":" + this.port, ex);
			throw ex;
		}
	}
	
	/**
	 * Tries the primary address up to three times with 500 ms pauses, then the failover address.
	 * If Session.isFailedOver is already set, only the first primary attempt is made. Worst case,
	 * with every connect timing out, is 5 + 0.5 + 5 + 0.5 + 5 + 0.5 + 5 = 21.5 s.
	 */
	public TCPSocket(String ipAddress, String failoverIpAddress, int port) throws IOException
	{
		this.port = port;			
		try
		{			
			socket = new Socket();
			this.ipAddress = new InetSocketAddress(ipAddress, port);									 
			
			socket.connect(this.ipAddress, ConnectionTimeout);
			Session.logMessage(logTag, "New Socket Created to ipAddress " + ipAddress + " on port " + port);
					 			
		}catch (IOException ex){
			//already failed over before: go straight to the failover address
			if(Session.isFailedOver)
			{				
				establishFailoverConnection(failoverIpAddress, port, ex);
			}
			else
			{
				//retry the primary address twice before failing over
				try
				{					
					try
					{
						// Once the interrupt flag is restored, each later Thread.sleep throws at
						// once. The remaining pauses are skipped, but the connects still run.
						Thread.sleep(500);
					}catch (InterruptedException iex){
					    // Restore the interrupted status
						Thread.currentThread().interrupt();
					}
					socket = new Socket();
					this.ipAddress = new InetSocketAddress(ipAddress, port);									 					
					socket.connect(this.ipAddress, ConnectionTimeout);
					Session.logMessage(logTag, "New Socket Created to ipAddress " + ipAddress + " on port " + port);										
				
				}catch (IOException ioex){
					//second retry of the primary address
					try
					{
						Thread.sleep(500);
					}catch (InterruptedException iex){
					    // Restore the interrupted status
						Thread.currentThread().interrupt();
					}
					
					try
					{
						socket = new Socket();
						this.ipAddress = new InetSocketAddress(ipAddress, port);									 					
						socket.connect(this.ipAddress, ConnectionTimeout);
						Session.logMessage(logTag, "New Socket Created to ipAddress " + ipAddress + " on port " + port);
						
					}catch (IOException idex){
						
						//both retries failed: try the failover address
						establishFailoverConnection(failoverIpAddress, port, ex);						

					}
					
				}
				
			}
		}
	}

	/**
	 * Same retry and failover order as the three-argument variant. Primary attempts use the given
	 * timeout, while the failover attempt still uses ConnectionTimeout, and attempt only numbers
	 * the log lines. With timeout 2000 and every attempt timing out, the wait is about 2 + 0.5 + 2
	 * + 0.5 + 2 + 0.5 + 5 = 12.5 s.
	 */
	public TCPSocket(String ipAddress, String failoverIpAddress, int port, int timeout) throws IOException
	{
		this.port = port;	
		int attempt = 1;
		
		try
		{			
			socket = new Socket();
			this.ipAddress = new InetSocketAddress(ipAddress, port);									 
			
			socket.connect(this.ipAddress, timeout);
					 			
		}catch (IOException ex){
			
			Session.logMessage(logTag, "Error connecting to " + this.ipAddress + ":" + this.port + ", attempt: " + attempt, ex);

			attempt++;
			
			//already failed over before: go straight to the failover address
			if(Session.isFailedOver)
			{				
				establishFailoverConnection(failoverIpAddress, port, ex);
			}
			else
			{
				//retry the primary address twice before failing over
				try
				{					
					try
					{
						Thread.sleep(500);
					}catch (InterruptedException iex){
					    // Restore the interrupted status
						Thread.currentThread().interrupt();
					}
					socket = new Socket();
					this.ipAddress = new InetSocketAddress(ipAddress, port);									 					
					socket.connect(this.ipAddress, timeout);
				
				}catch (IOException ioex){
					
					Session.logMessage(logTag, "Error connecting to " + this.ipAddress + ":" + this.port + ", attempt: " + attempt, ioex);
					attempt++;
					
					//second retry of the primary address
					try
					{
						Thread.sleep(500);
					}catch (InterruptedException iex){
					    // Restore the interrupted status
						Thread.currentThread().interrupt();
					}
					
					try
					{
						socket = new Socket();
						this.ipAddress = new InetSocketAddress(ipAddress, port);									 					
						socket.connect(this.ipAddress, timeout);
						
					}catch (IOException idex){
						
						Session.logMessage(logTag, "Error connecting to " + this.ipAddress + ":" + this.port + ", attempt: " + attempt, idex);
						attempt++;
						
						//both retries failed: try the failover address
						establishFailoverConnection(failoverIpAddress, port, ex);						

					}
					
				}
				
			}
			
		}
	}
	
	
	/**
	 * Connects a Socket supplied by the caller, so options set on it beforehand apply. The port
	 * argument is stored as given but not used for the connect, which goes to the address's own
	 * port.
	 */
	public TCPSocket(InetSocketAddress ipAddress, int port, int connectionTimeout, Socket socket) throws IOException
	{
		try
		{			
			this.port = port;		
			this.socket = socket;
			this.ipAddress = ipAddress;
			this.socket.connect(this.ipAddress, connectionTimeout);
		}catch (IOException ex){
			Session.logMessage(logTag, "Error connecting to " + this.ipAddress + ":" + this.port, ex);
			throw ex;
		}
	}

	/**
	 * InetAddress.getByAddress rejects arrays whose length is not 4 or 16. The constructor then
	 * logs and returns normally, leaving socket and ipAddress null and port 0, so IsConnected
	 * reports false.
	 */
	public TCPSocket(byte[] ipAddress, int port)  throws IOException
	{
		InetAddress inetAddress;					
		try
		{
			inetAddress = InetAddress.getByAddress(ipAddress);
		} catch (UnknownHostException ex) {
			Session.logMessage(logTag, "Unknown Host", ex);			
			return;
		}
		socket = new Socket();
		this.port = port;
		this.ipAddress = new InetSocketAddress(inetAddress, this.port);
		try
		{
			socket.connect(this.ipAddress, ConnectionTimeout);
		}catch (IOException ex){
			Session.logMessage(logTag, "Error connecting to " + this.ipAddress + ":" + this.port, ex);
			throw ex;
		}
	}
	    
	public Socket getSocket() 
	{
		return this.socket;
	}
	
	/**
	 * Blocks on serverSocket until a client connects. The returned wrapper copies this instance's
	 * port and ipAddress rather than the peer's, and is null when accept throws an IOException.
	 */
	public TCPSocket accept() 
	{
		TCPSocket tcpsocket = null;
		
		try 
		{
			Socket socket = serverSocket.accept();
			tcpsocket = new TCPSocket();
			tcpsocket.port = port;
			tcpsocket.ipAddress = ipAddress;
			tcpsocket.socket = socket;
		} catch (IOException e) {
			Session.logMessage(logTag, "Error accepting server socket connection: " + e.toString());
		}
		
		return tcpsocket;
	}

	public void ResetByteCount(){
		byteCountIn = 0;
		byteCountOut = 0;
	}
	
	/**
	 * size / 1360 is integer division, so 40 bytes are added for each of floor(size / 1360) + 1
	 * blocks. 3000 gives 3000 / 1360 = 2, (2 + 1) * 40 = 120, total 3120; 1360 gives 80 extra and
	 * 0 gives 40.
	 */
	public static int AddTCPOverheadIncoming(int size)
	{		
		return (size + ((Math.round(size / 1360) + 1) * 40));
	}	
	
	/**
	 * Same block count plus a fixed 460 bytes: 3000 gives 3000 + 460 + 120 = 3580.
	 */
	public static int AddTCPOverheadOutgoing(int size)
	{		
		return (size + 460 + ((Math.round(size / 1360) + 1) * 40));
	}	
	
	/**
	 * Returns the estimate rather than the raw byteCountIn, so it is never below 40, even right
	 * after ResetByteCount.
	 */
	public int GetByteCountIn(){		
		return AddTCPOverheadIncoming(byteCountIn);			
	}
	
	public int GetByteCountOut(){		
		return AddTCPOverheadOutgoing(byteCountOut);
	}
	
	public int GetTotalByteCount(){
		return GetByteCountIn() + GetByteCountOut();
	}

	/**
	 * Pauses 500 ms, then replaces socket and ipAddress with a connection to the failover address
	 * using ConnectionTimeout. The failover's own exception is discarded.
	 */
	private void establishFailoverConnection(String failoverIpAddress, int port, IOException ex) throws IOException {
		try
		{
			Thread.sleep(500);
		}catch (InterruptedException iex){
		    // Restore the interrupted status
			Thread.currentThread().interrupt();
		}
		
		try
		{
			socket = new Socket();
			ipAddress = new InetSocketAddress(failoverIpAddress, port);									 											
			socket.connect(ipAddress, ConnectionTimeout);
			
			//marks that later connections go straight to the failover address
			Session.isFailedOver = true;
			
			Session.logMessage(logTag, "New Socket Created to **failoverIpAddress** " + failoverIpAddress + " on port " + port);
						
		}catch (IOException ioex){			

			//failover failed too: rethrow the original error
			throw ex;
		}
	}

	public int GetAvailable() throws IOException{
		int available = 0;

		if(socket != null && socket.getInputStream() != null)
		{		
			available = socket.getInputStream().available();
		}
		
		return available;
	}
	
	/**
	 * Connects with no timeout, so it blocks until the connection is made or fails. Socket.connect
	 * throws if the socket is already connected or closed.
	 */
	public void Connect() throws IOException{
		
		try 
		{
			socket.connect(ipAddress);
		}
		catch(IOException ex)
		{
			Session.logMessage(logTag, "Connect()", ex);
			throw ex;
		}
	}
	
	/**
	 * Socket.isConnected stays true after close; this returns false after Close only because Close
	 * nulls socket.
	 */
	public boolean IsConnected(){
		if (socket == null)
		{
			return false;
		}
		else
		{
			return socket.isConnected();
		}
	}

	public int IsAvailable() throws IOException {

		// -987 marks no socket, a negative available() result, or an IOException from available().
		// An IOException from getInputStream still propagates.
		int ret = -987;

		if (null == socket) { 
			ret = -987;
		} else {
			InputStream inputStream = socket.getInputStream();

			try {
				int available = inputStream.available();

				if (available > 0) {
					ret = available;
				} else if (available == 0) {
					ret = 0;
				} else {
					ret = -987;
				}

			} catch (IOException ex) {
				Session.logMessage(logTag, "IOException while checking " + "availability of socket");
				ret = -987;
			}
		}

		return ret;
	}
	
	public boolean ShutdownInput() throws IOException, SocketException{
		boolean ret = false;

		try
		{
			// Returns true only when this call shut the input down. It returns false for no
			// socket, an unconnected socket, or input already shut.
			if(null != socket && socket.isConnected() && !socket.isInputShutdown())
			{
				socket.shutdownInput();	
				ret = true;
			}
		}
		catch(SocketException ex)
		{
			Session.logMessage(logTag, "ShutdownInput()", ex);
			throw ex;
		}
		catch(IOException ex)
		{
			Session.logMessage(logTag, "ShutdownInput()", ex);
			throw ex;
		}

		return ret;		
	}
	
	public boolean ShutdownOutput() throws IOException, SocketException{
		boolean ret = false;

		try
		{
			if(null != socket && socket.isConnected() && !socket.isOutputShutdown())
			{
				socket.shutdownOutput();
				ret = true;
			}
		}
		catch(SocketException ex)
		{
			Session.logMessage(logTag, "ShutdownOutput()", ex);
			throw ex;
		}
		catch(IOException ex)
		{
			Session.logMessage(logTag, "ShutdownOutput()", ex);
			throw ex;
		}

		return ret;		
	}

	public int Send(byte value) throws IOException {
		try 
		{
			// The output stream is fetched on every send and kept in out. OutputStream.write(int)
			// sends only the low 8 bits of the widened byte.
			out = socket.getOutputStream();
			out.write(value);
			byteCountOut++;
			
			return 1;		// bytes sent
		} 
		catch (IOException ex) 
		{
			Session.logMessage(logTag, "Send byte", ex);
			throw ex;
		}
	}
	
	public int SendPingByte() throws IOException
	{
		
		try 
		{
			out = socket.getOutputStream();
			// ReadByteWithTimeout returns this 255 value as the byte -1.
			out.write(255);
			byteCountOut++;
			
			return 1;		// bytes sent
		} 
		catch (IOException ex) 
		{
			Session.logMessage(logTag, "SendPingByte()", ex);
			throw ex;
		}		
		
	}

	public int Send(byte[] packet, int offset, int len) throws IOException
	{

		try 
		{
			out = socket.getOutputStream();
			out.write(packet, offset, len);
			// Counts len once write returns; write either sends the whole range or throws, so a
			// failed send adds nothing.
			byteCountOut += len;
			
			return len;		// bytes sent
		} 
		catch (IOException ex) 
		{
			Session.logMessage(logTag, "Send bytes", ex);
			throw ex;
		}
	}

	public int Send(byte[] packet) throws IOException
	{

		try 
		{
			out = socket.getOutputStream();
			out.write(packet);
			byteCountOut += packet.length;

			return packet.length;		// bytes sent
		}
		catch (IOException ex) 
		{
			Session.logMessage(logTag, "Send bytes", ex);
			throw ex;
		}
	}

	/**
	 * One read call, so it may return fewer than len bytes. End of stream is reported as an
	 * EOFException.
	 */
	public int Receive(byte[] data, int offset, int len, int timeout) throws IOException{ 		

		int byteCount;
		
		try {
			// A blocked read throws SocketTimeoutException after timeout ms, and 0 means wait
			// forever. The setting stays on the socket after this call.
			socket.setSoTimeout(timeout);
			
			in = socket.getInputStream();
		  	DataInputStream input = new DataInputStream(in);
		  		  	
		  	byteCount = input.read(data, offset, len);
		  	if (byteCount == -1) {
		  		throw new EOFException();
		  	}
		  	byteCountIn += byteCount;
		  	
			return byteCount;
			
		}
		catch (IOException ex) 
		{
			Session.logMessage(logTag, "Receive()", ex);
			throw ex;
		}	
	}

	/**
	 * Loops until noBytes are read or the stream ends, applying timeout to each read, so the total
	 * wait can exceed timeout while bytes keep arriving. End of stream returns the short count
	 * instead of throwing: asking for 10 and getting 4 before the end returns 4. A noBytes of 0
	 * returns 0 without reading.
	 */
	public int Receive(byte[] data, int noBytes, int timeout) throws IOException, SocketTimeoutException { 		

		int byteCount = 0, rawByteCount = 0;
		
		try {
			socket.setSoTimeout(timeout);
			
			in = socket.getInputStream();
		  	DataInputStream input = new DataInputStream(in);
		  		  	
		  	// block until all bytes received
		  	while ( byteCount < noBytes )
		  	{
		  		// On a timeout partway through, bytes already placed in data stay counted in
		  		// byteCountIn, but the exception carries no count.
		  		rawByteCount = input.read(data, byteCount, noBytes - byteCount);

		  		if ( rawByteCount >= 0 ) {
		  			byteCount += rawByteCount;
		  			byteCountIn += rawByteCount;
		  		} else {
		  			break;
		  		}
		  		
		  	}  
		  			  			
			return byteCount;
			
		}
		catch (SocketTimeoutException ex) 
		{
			Session.logMessage(logTag, "Socket timed out on read", ex);
			throw ex;
		}		
		catch (IOException ex) 
		{
			Session.logMessage(logTag, "TCP Recieve IOException", ex);
			throw ex;
		}		
		
	}
	
	public byte ReadByte() throws IOException, SocketTimeoutException{
		
		return (ReadByteWithTimeout(ReceiveTimeout));
	}	
	
	public byte ReadByteWithTimeout(int timeout) throws IOException, SocketTimeoutException{
		
		return (ReadByteWithTimeout(timeout, false));
	}		
	
	/**
	 * expectFailure only drops the exception from the log entry; the exception is rethrown either
	 * way.
	 */
	public byte ReadByteWithTimeout(int timeout, boolean expectFailure) throws IOException, SocketTimeoutException{

		int byteIn = 0;
		
		try
		{
			socket.setSoTimeout(timeout);
			
			in = socket.getInputStream();
			DataInputStream input = new DataInputStream(in);
			
			// read returns -1 at end of stream; that is reported as an EOFException so it is
			// not mistaken for the ping byte 0xFF.
			byteIn = input.read();
			if (byteIn == -1)
			{
				throw new EOFException();
			}
			byteCountIn++;
			
		}catch (SocketTimeoutException ex){
			if (expectFailure)
			{
				Session.logMessage(logTag, "ReadByte() timed out on read");		
			}
			else
			{
				Session.logMessage(logTag, "ReadByte() timed out on read", ex);	
			}
			throw ex;
		}catch (IOException ex) {
			if (expectFailure)
			{
				Session.logMessage(logTag, "ReadByte()");
			}
			else
			{
				Session.logMessage(logTag, "ReadByte()", ex);
			}
			throw ex;
		}
	
		// The 0 to 255 value from read is narrowed, so 255 comes back as -1 and callers must mask
		// with 0xFF to get the unsigned value.
		return (byte) byteIn;

	}
	
	public void Close() {

		// socket is nulled only when close succeeds; on failure the reference stays and
		// IsConnected may still report true.
		if (socket != null){
			try 
			{
				socket.close();
				socket = null;
			} 
			catch (IOException ex) 
			{
				Session.logMessage(logTag, "Close()", ex);
			}			
		}
	}
	
}
