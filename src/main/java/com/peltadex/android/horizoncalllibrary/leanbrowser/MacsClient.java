/*
 * Relays local browser connections through one upstream surf-server socket. A background thread
 * accepts each local connection and hands it to a free PeerServer slot, connecting upstream first
 * when no upstream socket exists. post64kPacket packs each peer's request into a shared send
 * buffer. sendBufferedRequests flushes that buffer, deflating it when that makes it smaller, once
 * the buffering period has run out, when space runs out, or when 127 entries are queued. A second
 * thread loops prepareSocketLists, select and analyseSocketLists, and processResponse hands framed
 * upstream replies back to the peer named by their instruction byte.
 */
package com.peltadex.android.horizoncalllibrary.leanbrowser;

import android.annotation.SuppressLint;
import android.os.Message;

import com.peltadex.android.horizoncalllibrary.CompressionLevel;
import com.peltadex.android.horizoncalllibrary.Preference;
import com.peltadex.android.horizoncalllibrary.Preferences;
import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.Strings;
import com.peltadex.android.horizoncalllibrary.layout.LeanBrowsingFragment;
import com.peltadex.android.horizoncalllibrary.network.ServerHub;
import com.peltadex.android.horizoncalllibrary.protocol.Header;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

@SuppressLint("DefaultLocale")
public class MacsClient extends Macs
{
	private static final String logTag = MacsClient.class.getName();

	/**
	 * Holds one maximum data packet plus five bytes; post64kPacket measures spaceLeft against this
	 * size, so each batch stays within it.
	 */
	private static final int _sendBufferSize = _sa_maxDataPacketSize + 5;
	/**
	 * Deflated output can be larger than its input, so this adds 7 bytes and a 1000-byte margin to
	 * a maximum packet. In processResponse the same length is also the cap on how large an
	 * inflated response may be.
	 */
	private static final int COMPRESSED_BUFFER_SIZE = _sa_maxDataPacketSize + 7 + 1000;
		
	/**
	 * Static, so it is shared by every instance. prepareSocketLists clears it right after it posts
	 * the stop-loading message, so that message goes out once per loading period unless the client
	 * is stopping.
	 */
	public static volatile boolean isLoading = false;
	
	/**
	 * These static counters are never reset in this class. _totalRequests counts non-CONNECT first
	 * requests, _totalTlsConnections counts CONNECT requests, and _totalPacketsSent counts calls
	 * to sendBufferedRequests.
	 */
	public static int _totalRequests = 0;
	public static int _totalNonRequests = 0;
	public static int _totalBlockedRequests = 0;
	public static int _totalTlsConnections = 0;
	public static int _totalPacketsSent = 0;
	
	private final ServerSocket _listeningSocket;
	private int _totalStarted = 0;
	/**
	 * Highest number of entries ever seen in one batch, updated at the start of each flush.
	 */
	private byte _maxPacketCountInSendBuffer = 0;
    
	/**
	 * Shared scratch area: it holds the 40-byte session header in connectToServer, the 4-byte
	 * response header and then its payload in processResponse, and the peer data that
	 * post64kPacket copies from.
	 */
	private final byte[] _packetBuffer;
	
	private volatile boolean _v_sa_enableHeaderCompression = true;
	/**
	 * Milliseconds a batch may wait before it is flushed. A value above zero flushes by timer in
	 * prepareSocketLists, and a value below zero flushes after every post64kPacket. With zero,
	 * neither path flushes, so batches go out only when space or the 127-entry cap forces it.
	 */
	private volatile int _v_sa_bufferingPeriod = 200;

	/**
	 * Sent at connect time as level + 64, and later in a 3-byte control message after a flush
	 * whenever the changed flag is set.
	 */
	private volatile int _picCompressionLevel = CompressionLevel.Max.getValue( );
	private volatile boolean _picCompressionLevelHasChanged = false;
	/**
	 * Written by the accept thread and read right away by startNewPeerServer, which either starts
	 * a peer with it or closes it.
	 */
	private Socket _acceptSocket = null;
	
	private PeerServer _currentPeerServer = null;
	/**
	 * Starts 2000 ms in the past so that the "stopped too recently" guard in startNewPeerServer
	 * lets the first connection through. Milliseconds are cut to int, but the subtraction wraps
	 * the same way on both sides, so short differences stay correct.
	 */
	private int _stopTicks = (int) System.currentTimeMillis() - 2000;
	private int _firstPacketTicks = 0;
	/**
	 * Capped at 127 by post64kPacket, so the count fits in 7 bits. sendBufferedRequests writes it
	 * as the first byte, or as count - 128 to also set the compressed flag.
	 */
	private byte _packetCountInSendBuffer = 0;
	private byte[] _sendBuffer = null;
	/**
	 * Entries are appended after the header area; index 0 of _sendBuffer gets the entry count just
	 * before a raw send.
	 */
	private int _sendBufferOffset = Macs.HEADER_INSTRUCTION_SIZE;

	/**
	 * Rebuilt by prepareSocketLists on each pass, then replaced by the list that select returns
	 * (only sockets with pending bytes), which analyseSocketLists then walks.
	 */
	private ArrayList<Socket> _checkReceiving = new ArrayList<Socket>();
	private final String surfServerIp;
	private final int surfServerPort;
	private final long conversationId;
	private int _bytesSent = 0;
	private int _bytesReceived = 0;
	private boolean _maxPeersCountReached = false;
	private String _method = null;
	private int _hostnameLength = 0;
	private String _previousHostname = null;
	private int _headersSize = 0;
	private boolean _isVLA = false;  //Passed as 0 indicates VLA surfing instead of SA
	
	private boolean _filterHostnames = false;
	private byte[] _compressionBuffer = null;
	/**
	 * Allocates the three working buffers and sets the run flag. The listening socket must already
	 * be bound; the upstream connection is made later, when the first local connection is
	 * accepted.
	 */
	public MacsClient(ServerSocket listeningSocket, String ssIp, int ssPort, long ssConversationId)
	{
		_v_runAllInstances = true;
		_listeningSocket = listeningSocket;
		_sendBuffer = new byte[_sendBufferSize];
		_packetBuffer = new byte[Macs._sa_maxDataPacketSize];
		_compressionBuffer = new byte[COMPRESSED_BUFFER_SIZE];
		surfServerIp = ssIp;
		surfServerPort = ssPort;
		conversationId = ssConversationId;
	}

	@Override
	public void stop(boolean sendShutdown)
	{
		// The run flag is cleared first so that both background loops leave after their current
		// pass.
		_v_runAllInstances = false;
		// Exceptions from the base stop are only logged, so the timestamp and buffer reset below
		// always run.
		try
		{
			super.stop(sendShutdown);
		}
		catch (Exception ex)
		{
			Session.logMessage(logTag, "Exception while shutting down macs client. ", ex);
		}
		
		// Recorded for the 2-second guard in startNewPeerServer.
		_stopTicks = (int)System.currentTimeMillis();
		
		// Resetting the offset and count throws away any batch that was queued but not yet sent.
		_sendBufferOffset = Macs.HEADER_INSTRUCTION_SIZE;
		_packetCountInSendBuffer = 0;
		_bytesReceived = 0;
		_bytesSent = 0;
	}

	/**
	 * Sets the select period as 1000 times the remaining milliseconds, flushing the batch if it is
	 * already due. Example: with a 200 ms period and the first packet queued 150 ms ago,
	 * _selectPeriod becomes 1000 * 50 = 50000; at 200 ms or more it flushes and uses the full
	 * period. It then lists the upstream socket plus the socket of every peer not in the Stopped
	 * state.
	 */
	private void prepareSocketLists() throws IOException
	{
		if (_v_sa_bufferingPeriod > 0)
		{
			if (_packetCountInSendBuffer > 0)
			{
				// Data in send buffer
				int elapsed = (int)System.currentTimeMillis() - _firstPacketTicks;
				if (elapsed >= _v_sa_bufferingPeriod)
				{
					// Need to send
					if (!sendBufferedRequests()) stop(false);
					_selectPeriod = 1000 * _v_sa_bufferingPeriod;
				}

				else
				{
					_selectPeriod = 1000 * (_v_sa_bufferingPeriod - elapsed);
				}
			}

			else
			{
				_selectPeriod = 1000 * _v_sa_bufferingPeriod;
			}
		}
		else
		{
			// A period of zero or less gives a fixed 200 ms wait and never flushes by timer.
			_selectPeriod = 1000 * 200;
		}

		_checkReceiving.clear();

		if ( _socket != null)
			_checkReceiving.add(_socket);

		// Add Peer Servers
		int totalPeersActive = 0;
		// Only slots below _peerCount are read; startNewPeerServer fills slots in index order, so
		// each of these slots has a peer.
		for (byte i = 0; i < _peerCount; i++)
		{
			_currentPeerServer = (PeerServer)_peers[i];

			if (_currentPeerServer._state.value > PeerServer.State.Stopped.value)
			{
				_checkReceiving.add(_currentPeerServer._socket);
				totalPeersActive++;
			}
		}

		// Stop the webview loading when no peer is active or the client is stopping
		if (((totalPeersActive == 0 && isLoading) || _v_runAllInstances == false))
		{
			Session.logMessage(logTag, "No more active peers.  Stopping the webview loading.");
			LeanBrowsingFragment.webviewStopLoadingHandler.sendMessage(Message.obtain());
			isLoading = false;
		}
	}
	
	/**
	 * Walks the sockets that select reported as readable. The upstream socket goes to
	 * processResponse, and any other socket goes to its peer's processRequest; sockets with no
	 * peer, or a stopped one, are skipped. The first failure stops the client and ends the pass,
	 * leaving the remaining sockets unread.
	 */
	private void analyseSocketLists( ) throws IOException,Exception
	{
		boolean succeeded;
		
		for (Socket socket : _checkReceiving)
		{
			if ( socket == _socket)
			{
				Session.logMessage( logTag, " MacsClient has a new response Packet");
				succeeded = processResponse();
				if ( succeeded )
					continue;
				
				stop( false );
				break;
			}
			else	
			{
				Session.logMessage( logTag, "PeerServer has a new Packet");
				_currentPeerServer = (PeerServer)socketToPeer( socket );
				
				if ( _currentPeerServer == null || _currentPeerServer._state == PeerServer.State.Stopped )
					continue;
				
				succeeded = _currentPeerServer.processRequest( );
				if ( succeeded )
					continue;
				
				stop( false);
				break;
			}
		}
	}
	
	/**
	 * Opens the upstream connection with a 20 s timeout, writes the 40-byte session header and
	 * waits for one reply byte. Reply -56 means normal mode and reply 0 switches to VLA mode; both
	 * clear the pending compression-level change, since the level just went out in the header. Any
	 * other reply, or a failed send or receive, closes the socket and returns false.
	 */
	public boolean connectToServer() throws Exception
	{
		boolean bytesSentSuccess;
		boolean bytesRecvSuccess;

		Session.logMessage(logTag, "START TO CONNECT TO SURF SERVER....");

		// The socket becomes _socket only once its reply byte is read: the polling thread reads
		// _socket as a response stream as soon as data is there, and would take the reply byte.
		Socket socket = new Socket( );
		SocketAddress remoteAddr = new InetSocketAddress(surfServerIp, surfServerPort);
		socket.connect( remoteAddr, 20000 );

		// Send the session header with the requested compression level

		Header.setSessionHeader (getPacketBuffer( ),
								  (byte)(_picCompressionLevel + 64),
								  Preferences.getLong( Preference.UserExt), 
								  Preferences.getString( Preference.TerminalID), 
								  Preferences.getLong( Preference.BillingID), 
								  BigDecimal.valueOf( conversationId)
							);

		bytesSentSuccess = SocketUtils.sendBytes( socket.getOutputStream( ), getPacketBuffer( ), 0, 40 );

		// Wait for 'Ok' response
		bytesRecvSuccess = SocketUtils.receiveBytes( socket.getInputStream( ), getPacketBuffer( ),  1 );

		if (bytesSentSuccess && bytesRecvSuccess )
		{
			_socket = socket;
			// The counters are updated only on success, so a failed handshake is never counted.
			_bytesSent += 40;
			_bytesReceived ++;
			
			byte replyCode = getPacketBuffer()[0];
			// -56 is the signed form of unsigned byte 200.
			if ( replyCode == -56 )
			{
				_picCompressionLevelHasChanged = false;
				return true;
			}
			else if ( replyCode == 0 )
			{
				setIsVLA(true);
				_picCompressionLevelHasChanged = false;
				return true;
			}

		}
		
		socket.close( );
		
		Session.logMessage( logTag, "Unable to connect to the Node with a Surf Request on port=" + surfServerPort +  " using ip=" + surfServerIp);
		return false;
	}

	/**
	 * Runs on the accept thread for each accepted connection. If no upstream socket exists it
	 * connects first, holding the lock on this, unless the client stopped less than 2 s ago; in
	 * that case the new connection is closed and true is returned. It then starts the first
	 * Stopped peer slot with the connection, creating missing slots as it goes. If every slot is
	 * busy it sets the max-peers flag and closes the connection.
	 */
	private boolean startNewPeerServer( ) throws Exception
	{
		Session.logMessage( logTag, "began to start new peer server..");
		
		boolean result = true;
		PeerServer peerServer;
		
		Session.logMessage( logTag, "At this point, all the _peerServers are be stopped");

		if ( _socket == null)
		{
			// Int millisecond difference; wraparound gives the right small value here too.
			if ( (int)System.currentTimeMillis( ) - _stopTicks < 2000)
			{
				// Stopped too recently: accept the connection, shut it down and close it
				Socket socket = _acceptSocket;
				socket.shutdownInput( );
				socket.shutdownOutput( );
				socket.close( );
				return result;
			}

			//Try to connect to the Surf Server
			synchronized(this)
			{
				// Runs on the same monitor as the compression-level message in
				// sendBufferedRequests, so the two cannot mix.
				if ( !connectToServer( ) )
				{
					if ( _acceptSocket != null) _acceptSocket.close( );
					stop( true );
					return false;
				}
			}
			
			_totalStarted ++;
			Session.logMessage( logTag, _totalStarted + "_STARTED" );
		}
		
		int i = 0;
		for (; i< Macs._sa_maxPeersCount; i++)
		{
			peerServer = (PeerServer)_peers[i];
			// Slots are created only when first needed, and _peerCount grows with each one, which
			// makes the slot visible to prepareSocketLists.
			if ( peerServer == null)
			{
				Session.logMessage( logTag, "start to create peerServer");
				peerServer = (PeerServer)this.createPeer((byte)i);
				_peers[i] = peerServer;
				_peerCount++;
			}
			
			if (peerServer._state == PeerServer.State.Stopped)
			{
				Session.logMessage( logTag, "STARTING PEER: (webview->MacsClient) start to start peerServer");
				// Stops at the first Stopped slot, so each accepted connection starts at most one
				// peer.
				if ( _acceptSocket != null) peerServer.start(_acceptSocket);
				break;
			}
		}
		
		// No stopped peer was found
		if (i >= Macs._sa_maxPeersCount)
		{
			Session.logMessage( logTag, "**** MAX PEER COUNT REACHED !");
			this.setMaxPeersCountReached(true);
			if ( _acceptSocket != null) _acceptSocket.close( );
		}
		return result;
	}

	/**
	 * Reads 4 bytes little-endian. Example: bytes 01 02 00 00 at index give 0x0201 = 513.
	 */
	public static int getInt( byte[] bb, int index )
	{
		return ((bb[index + 3] & 0xff) << 24) | ((bb[index + 2] & 0xff) << 16) | ((bb[index + 1] & 0xff) << 8) | ((bb[index + 0] & 0xff) << 0);
	}
	
    /**
     * @param b       The destination byte array.
     * @param s       the short data to write into b.
     * @param index   the index into b where the short should start.
     */
    public static void putShort(byte[] b, short s, int index) {
      // Low byte first. Example: 0x1234 stores 0x34 at index and 0x12 at index + 1.
      b[index+1] = (byte) (s >> 8);
      b[index+0] = (byte) (s >> 0);
    }
    
    /**
     * Writes two uppercase hex digits per byte, adding a leading zero where needed. Example:
     * {0x0A, 0xFF} gives "0AFF"; an empty array gives "".
     */
    public static final String bytesToHexString ( byte[] bArray )
    {
       StringBuffer sb = new StringBuffer(bArray.length);
       String sTemp;

       for (int i = 0;  i < bArray.length;  i++)
       {
          sTemp = Integer.toHexString( 0xFF & bArray[i]);

          if (sTemp.length() < 2)
          {
        	  	sb.append(0);
          }
          sb.append(sTemp.toUpperCase( ));
       }

       return sb.toString( );
    }	    
    
	/**
	 * Raw deflate (nowrap, so no zlib header or trailer) of the whole data array. size is only the
	 * chunk and starting capacity, not an input length. If an exception occurs, the input array is
	 * returned unchanged. end() releases the deflater's native memory.
	 */
	public static byte[] compress(byte[] data, int size) {  

        Deflater compresser = new Deflater(Deflater.DEFAULT_COMPRESSION, true);  
        compresser.reset();  
        compresser.setInput(data);  
        compresser.finish();  

        ByteArrayOutputStream bos = new ByteArrayOutputStream(size);  
        byte[] output;
        try {  
            byte[] buf = new byte[size];  
            while (!compresser.finished()) {  
                int i = compresser.deflate(buf);  
                bos.write(buf, 0, i);  
            }  
            output = bos.toByteArray( );  
        } catch (Exception e) {  
            output = data;  
            Session.logMessage(logTag, e.getMessage(), e);  
        } finally {  
            try {  
                bos.close();  
            } catch (IOException e) {  
                Session.logMessage(logTag, e.getMessage(), e);
            }  
        }  
        
        compresser.end( );  
                
        return output;  
    }  

    public static byte[] decompress(byte[] data, int size) {  
        // Also uses nowrap, to match compress. On failure null is returned.
        Inflater decompresser = new Inflater( true );  
        decompresser.reset( );  
        decompresser.setInput(data);  
        
        ByteArrayOutputStream bos = new ByteArrayOutputStream(size);  
        byte[] output;
        
        try {  
            byte[] buf = new byte[size];  
            while (!decompresser.finished()) {  
                int i = decompresser.inflate(buf);  
                bos.write(buf, 0, i);  
            }  
            output = bos.toByteArray( );  
        } catch (Exception e) {  
            output = data;  
            Session.logMessage(logTag, e.getMessage(), e);  
        } finally {  
            try {  
                bos.close();  
            } catch (IOException e) {  
                Session.logMessage(logTag, e.getMessage(), e);
            }  
        }  
        
        decompresser.end( );  
        return output;  
    }  	
    
    // Inflates data, returning null when the output would exceed limit bytes
    private static byte[] decompressWithLimit(byte[] data, int limit) {
        Inflater decompresser = new Inflater( true );
        decompresser.setInput(data);
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] output;
        try {
            byte[] buf = new byte[1024];
            while (!decompresser.finished()) {
                int i = decompresser.inflate(buf);
                // If inflate returns no bytes and still needs input or a dictionary, the stream is
                // cut short, so the loop stops and keeps what it has.
                if (i == 0 && (decompresser.needsInput() || decompresser.needsDictionary())) break;
                // Checked before writing, so the output never exceeds limit. Example: with limit
                // 100, 90 bytes held and a 20-byte chunk, the result is null.
                if (bos.size() + i > limit) return null;
                bos.write(buf, 0, i);
            }
            output = bos.toByteArray( );
        } catch (Exception e) {
            output = null;
            Session.logMessage(logTag, e.getMessage(), e);
        } finally {
            // The finally block ends the inflater on every path, including the early null return.
            decompresser.end( );
        }
        return output;
    }
    
	/**
	 * Reads a 4-byte header: instruction byte, session id, and a 16-bit little-endian payload
	 * size. Example: bytes 83 05 10 00 give index -125 (unsigned 131), session 5, size 16, peer
	 * slot 131 & 0x3F = 3, and the compressed path. The payload is read into the same packet
	 * buffer even if the reply is then ignored, which keeps the stream lined up. Replies with no
	 * payload signal resume (0x40), an error page and stop (0x80), or a plain stop.
	 */
	private boolean processResponse( ) throws IOException, DataFormatException
	{
		Session.logMessage( logTag, "start to process Response..");
		
		// Counted before the read, so a failed read is still counted.
		_bytesReceived += 4;
		boolean isSuc = SocketUtils.receiveBytes( _socket.getInputStream( ), getPacketBuffer( ),  4 );
		
		if ( !isSuc )
		{
			Session.logMessage( logTag, "Unsuccessful read of response on peer " + _instruction_index + ", " + _sessionID);
			return false;
		}
        
		this._instruction_index = this.getPacketBuffer()[0];
		this._sessionID = getPacketBuffer()[1]; 
		this._packetSize = ByteBuffer.wrap(getPacketBuffer(), 2, 2).order(ByteOrder.LITTLE_ENDIAN).getShort() & 0xFFFF;
		Session.logMessage( logTag, "-_packetSize " + _packetSize);
		
		if( _instruction_index == 0x40)
			_currentPeerServer = (PeerServer)_peers[0];
		else
			// The top two bits are the compressed and resume flags; the peer's index is below them.
			_currentPeerServer = (PeerServer)_peers[ ((int)_instruction_index) & 0x3F];
		
		if (_packetSize > 0)
		{
			// Sizes larger than the packet buffer are refused before reading, so a size of up to
			// 65535 cannot overrun it.
			if (_packetSize > getPacketBuffer().length)
			{
				Session.logMessage( logTag, "Response packet size out of range: " + _packetSize);
				return false;
			}
			_bytesReceived += _packetSize;
			if ( !SocketUtils.receiveBytes( _socket.getInputStream( ), getPacketBuffer( ), _packetSize ) )
				return false;
		}
		
		// The payload has already been read, so ignoring a reply for a stale or stopped peer does
		// not shift the stream.
		if (_currentPeerServer == null || _currentPeerServer._state == null || _currentPeerServer._state == PeerServer.State.Stopped || _currentPeerServer._sessionID != _sessionID)
		{
			//Other end is leading. Ignore instruction.
		}
		else if (_packetSize > 0)
		{
			//Unsigned instruction index values of 128 and above mark a compressed packet
			int instruction_index = _instruction_index >= 0 ? (int)_instruction_index : 256 + _instruction_index;
			if( instruction_index < 128) {
				Session.logMessage( logTag, "no compress...");
				_currentPeerServer.send64kPacket(getPacketBuffer( ));
			}
			else
			{
				Session.logMessage( logTag, String.valueOf(getCompressionBuffer().length));
				Session.logMessage( logTag, String.valueOf(getPacketBuffer()[0]) +"~"+String.valueOf(getPacketBuffer()[1]));
				// A fresh buffer is used on each compressed reply; callers must not keep the old
				// reference from getCompressionBuffer.
				_compressionBuffer = new byte[COMPRESSED_BUFFER_SIZE];
				byte[] _result = decompressWithLimit(getPacketBuffer(), getCompressionBuffer().length);
				if (_result == null || _result.length < 2)
				{
					Session.logMessage( logTag, "Decompressed response size out of range");
					return false;
				}
				Session.logMessage( logTag, "compress the buffer to get the size of the packetbuffer: " + _result.length); 
				
				System.arraycopy(_result, 0, getCompressionBuffer(), 0,  _result.length);
				// The inflated data starts with its own 2-byte little-endian length. Example: a
				// 50-byte result passes with an inner size of 48 and is refused with 49.
				_packetSize = ByteBuffer.wrap(getCompressionBuffer(), 0, 2).order(ByteOrder.LITTLE_ENDIAN).getShort() & 0xFFFF;
				if (_packetSize < 0 || _packetSize + 2 > _result.length)
				{
					Session.logMessage( logTag, "Decompressed packet size out of range: " + _packetSize);
					return false;
				}
				// Moves the payload to index 0, over the length prefix, before handing it to the
				// peer.
				System.arraycopy(_result, 2, getCompressionBuffer(), 0, _packetSize);
				Session.logMessage( logTag, "Decompress -> =" + _packetSize); 
				
				_currentPeerServer.send64kPacket(getCompressionBuffer( ));
			}
		}
		else if (( ((int)_instruction_index) & 0x40 )> 0) // We are told to resume.
		{
			_currentPeerServer.send64kPacket(null);
		}
		else if (( ((int)_instruction_index) & 0x80 ) > 0)
		{
			_currentPeerServer.sendMessageToBrowserAndStop(" (S-AV)");
		}
		else
		{
			Session.logMessage( logTag, "STOPPING Peer (processResponse).  " + _instruction_index + ", " + _sessionID);
			_currentPeerServer.stop( true );
		}
		
		return true;
	}

	/**
	 * Counts by how much the length drops when every match is removed. Example: "ab" in "xabyab"
	 * gives (6 - 2) / 2 = 2. An empty subStr divides by zero and throws ArithmeticException.
	 */
	public static int countSubstring(String subStr, String str){
	    // return the number of occurrences of subStr in str
	    return (str.length() - str.replace(subStr, "").length()) / subStr.length();
	}

	/**
	 * Sends the queued batch. A compressed frame is [count | 0x80][uint16 size][raw deflate] and
	 * is used only when it is smaller; otherwise the raw buffer is sent with the count at index 0.
	 * Both paths reset the offset and count before sending, so a failed send loses the batch, and
	 * any exception returns false, which leads callers to stop the client. After a successful
	 * send, a pending compression-level change is sent as 3 bytes while holding the lock on this.
	 */
	private boolean sendBufferedRequests( )
	{
		Session.logMessage( logTag, "start to send Buffered Request..");
		
		int size;
		
		_totalPacketsSent++;
		
		try
		{
			if (_packetCountInSendBuffer > _maxPacketCountInSendBuffer)
			{
				_maxPacketCountInSendBuffer = _packetCountInSendBuffer;
			}

			
			// Compression is tried only for batches longer than 350 bytes, or longer than 10 when
			// the current method is CONNECT.
			int minSendBufferOffset = 10 + 340;
			String requestString;
			if(Strings.isNotNullAndNotEmpty(_method)){
				if(_method.equals("CONNECT")){
					minSendBufferOffset = 10;
				}
			}
			
			// Reads _currentPeerServer._state, so a current peer must be set before any flush.
			Session.logMessage( logTag, "judge.."+ (_v_sa_enableHeaderCompression && _currentPeerServer._state != PeerServer.State.TlsWaiting && _sendBufferOffset > minSendBufferOffset) );
			boolean isSuc;
			int size2;
			if (_v_sa_enableHeaderCompression && _currentPeerServer._state != PeerServer.State.TlsWaiting && _sendBufferOffset > minSendBufferOffset)
			{
				Session.logMessage( logTag, "Macs.HEADER_INSTRUCTION_SIZE:"+Macs.HEADER_INSTRUCTION_SIZE +"  _sendBufferOffset - Macs.HEADER_INSTRUCTION_SIZE:"+(_sendBufferOffset - Macs.HEADER_INSTRUCTION_SIZE) );
				
				byte[] target = new byte[_sendBufferOffset - Macs.HEADER_INSTRUCTION_SIZE ];
				
				System.arraycopy(_sendBuffer, Macs.HEADER_INSTRUCTION_SIZE, target, 0, _sendBufferOffset - Macs.HEADER_INSTRUCTION_SIZE );
				
				byte[] targetForHeaderManipulation = new byte[target.length - 4];
				
				// The copy starts 4 bytes further into the batch, so the rewrite below leaves
				// target's first 4 bytes as they were.
				System.arraycopy(_sendBuffer, 5, targetForHeaderManipulation, 0, _sendBufferOffset - Macs.HEADER_INSTRUCTION_SIZE - 4);
				requestString = new String(targetForHeaderManipulation, "ISO-8859-1");
				
				//Change - Accept-Encoding: gzip, deflate
				//To - Accept-Encoding: identity
				
				if(requestString.contains("Accept-Encoding: gzip, deflate") && requestString.contains("HTTP/1.1")){
					
					int numHeaders = countSubstring("Accept-Encoding: gzip, deflate", requestString);
					
					// Both replacements keep the text length: the 13-character encoding value
					// becomes "identity" plus 5 spaces, and HTTP/1.1 becomes HTTP/1.0, so no entry
					// size field changes. replaceAll treats its first argument as a regex, so the
					// dots in "HTTP/1.1" match any character.
					String newRequestString = requestString.replaceAll("Accept-Encoding: gzip, deflate", "Accept-Encoding: identity     ");
					String newRequestString2 = newRequestString.replaceAll("HTTP/1.1", "HTTP/1.0");
					
					byte[] newTarget = newRequestString2.getBytes("ISO-8859-1");
					// The replacement strings have the same length as the originals, so the rewritten
					// text fills target exactly, starting past its first 4 bytes.
					System.arraycopy(newTarget, 0, target, 4, newTarget.length);
					
					Session.logMessage( logTag, "Request Header(a) (occurances: "+numHeaders +"): " + newRequestString2);
					
				}
				else
					Session.logMessage( logTag, "Request Header(b): " + requestString);
					
				// Only the target copy was rewritten; if compression is not used, the raw path
				// below sends the original _sendBuffer bytes.
				byte[] result = compress(target, target.length);

				_compressionBuffer = new byte[COMPRESSED_BUFFER_SIZE];
				//Leave an unused byte at 0 so you can fill in the packet flags.  At 1 leave two bytes blank so we can put the size in there.
				System.arraycopy(result, 0, getCompressionBuffer(), 3, result.length);
				
				
				size = result.length;
				size2 = size+3;
				
				Session.logMessage( logTag, "compression size:"+size2+" _sendBufferOffset:"+_sendBufferOffset);
				
				// If compression results in a smaller payload
				if (size2 < _sendBufferOffset)
				{				
					Session.logMessage( logTag, _packetCountInSendBuffer + " buffered packet(s) COMPRESSED: " + size + " / " + _sendBufferOffset);
	
					// Packet count with the compressed flag set
					getCompressionBuffer()[0] = (byte)(_packetCountInSendBuffer - 128);
										
					Session.logMessage( logTag, "Compressed flag "+ (int)getCompressionBuffer()[0] );
					
					// The size field covers only the deflated bytes, not the 3-byte prefix.
					_compressionBuffer = setUInt16(getCompressionBuffer(), (short)size, 1);
					
					_sendBufferOffset = Macs.HEADER_INSTRUCTION_SIZE;
					_packetCountInSendBuffer = 0;
					
					isSuc = SocketUtils.sendBytes( _socket.getOutputStream( ), getCompressionBuffer(), 0, size2 );
					_bytesSent +=  size2;
					if (!isSuc)
					{
						return false;
					}
					Session.logMessage( logTag, "send Bytes success");
					
					Session.logMessage( logTag, "MacsClient._picCompressionLevelHasChanged: " + _picCompressionLevelHasChanged);
					synchronized(this)
					{
						if (_picCompressionLevelHasChanged) 
						{
							_picCompressionLevelHasChanged = false;
							// _sendBuffer can be reused here because the offset was already reset
							// by the flush.
							_sendBuffer[0] = 0;
							_sendBuffer[1] = (byte)_picCompressionLevel;
							Session.logMessage( logTag, "_picCompressionLevel: " + _sendBuffer[1]);
							isSuc = SocketUtils.sendBytes( _socket.getOutputStream(), _sendBuffer, 0, 3 );
							
							_bytesSent +=  3;
							return isSuc;
						}
						else return true;
					}
					
				}
			}
			else
			{
				// This branch only logs; the raw send below is shared with the "compression not
				// smaller" case.
				requestString = new String(_sendBuffer, "UTF-8");
				Session.logMessage( logTag, "Raw Send Buffer: " + requestString);
			}
			
			_sendBuffer[0] = _packetCountInSendBuffer;
			// The raw size includes the header area at the front of the buffer.
			size = _sendBufferOffset;
			_sendBufferOffset = Macs.HEADER_INSTRUCTION_SIZE;
			_packetCountInSendBuffer = 0;
			isSuc = SocketUtils.sendBytes( _socket.getOutputStream( ), _sendBuffer, 0, size );
			_bytesSent +=  size;
			if (!isSuc)
			{
				return false;
			}
			Session.logMessage( logTag, "MacsClient._picCompressionLevelHasChanged: " + _picCompressionLevelHasChanged);
			synchronized(this)
			{
				if (_picCompressionLevelHasChanged) 
				{
					_picCompressionLevelHasChanged = false;
					_sendBuffer[0] = 0;
					_sendBuffer[1] = (byte)_picCompressionLevel;
					Session.logMessage( logTag, "_picCompressionLevel: " + _sendBuffer[1]);
					isSuc = SocketUtils.sendBytes( _socket.getOutputStream(), _sendBuffer, 0, 3 );
					_bytesSent += 3;
					return isSuc;
				}
			}
		}
		catch ( Exception ex)
		{
			Session.logMessage( logTag, ex.getMessage( ), ex);
			return false;
		}

		return true;
	}
	
	/**
	 * Returns true for anything that is not an ASCII digit or letter. Example: '-' (45) gives true
	 * and 'a' (97) gives false.
	 */
	private boolean isNotAValidFirstCharacter(char character)
	{
		int rawChar = (int)character;
		return !( (rawChar > 47 && rawChar < 58) || (rawChar > 64 && rawChar < 91) || (rawChar > 96 && rawChar < 123) );
	}
	
	@Override
	protected Peer createPeer(byte index )
	{
		Session.logMessage( logTag, "create peer..");
		return new PeerServer( this, index );
	}

	/**
	 * Counts the bytes before the read, whether or not the read succeeds.
	 */
	protected boolean socketRead( int size )
	{
		_bytesReceived += size;
		
		return socketRead( getPacketBuffer( ), size);
	}
	
	@Override
	protected boolean socketWrite( byte[] buffer, int size)
	{
		_bytesSent += size;
		return super.socketWrite( buffer, size);
	}
	
	/**
	 * Appends _currentPeerServer's data (_packetSize bytes of the packet buffer) as entries of the
	 * form [instruction][session][uint16 size][data]. A peer's first request also carries a
	 * hostname: CONNECT uses index - 0x20 and drops the first getHeadersSize() bytes; other
	 * methods use index - 0x60 when the hostname changed, or a plain entry with 0x20 added when it
	 * did not. Data that does not fit continues in a plain entry after a flush. Example: hostname
	 * length 11 and a 300-byte packet give totalToSend 316 and a size field of 312.
	 */
	public boolean post64kPacket( )
	{
		// Room for a 4-byte entry header and at least one data byte.
		int totalToSend = 5;
		int spaceLeft = _sendBufferSize - this._sendBufferOffset;
		int peerOffset = 0;
		int extraFlag = 0;
		
		Session.logMessage( logTag, " start to post 64k packet..");
		
		if (_currentPeerServer._state == PeerServer.State.WaitingForRequest)
		{
			if (_method.equals("CONNECT"))
			{
				Session.logMessage( logTag, " start to post 64k packet..method=CONNECT");
				_totalTlsConnections++;
				_currentPeerServer._state = PeerServer.State.TlsTunnelInit;
				
				totalToSend = this.getHostnameLength() + 5 + 1;

				// The 127 cap keeps the count in 7 bits for the compressed flag.
				if ( spaceLeft < totalToSend || this._packetCountInSendBuffer == 127)
				{
					if ( !sendBufferedRequests( ) ) return false;
					
					spaceLeft = _sendBufferSize - this._sendBufferOffset;
				}
								
				// The timer starts with a batch's first entry; prepareSocketLists flushes the
				// batch once it has waited a full period.
				if (_packetCountInSendBuffer == 0)
				{
					_firstPacketTicks = (int)System.currentTimeMillis();
				}
				_packetCountInSendBuffer++;
				
				_sendBuffer[_sendBufferOffset++] = (byte)(_currentPeerServer._instruction_index - 0x20);
				_sendBuffer[_sendBufferOffset++] = _currentPeerServer._sessionID;
				
				// For CONNECT, the first getHeadersSize() bytes of the packet buffer are not sent.
				totalToSend = this.getHostnameLength() + 5 + _packetSize - this.getHeadersSize();
				Session.logMessage( logTag, "post64kpacket..toalToSend: " + totalToSend + "  spaceLeft: " + spaceLeft);
				
				if ( spaceLeft >= totalToSend )
				{
					totalToSend = totalToSend - 4;
					
					_sendBuffer = this.setUInt16(_sendBuffer,(short)totalToSend, _sendBufferOffset);
					_sendBufferOffset += 2;
					
					_sendBuffer[_sendBufferOffset++] = (byte)this.getHostnameLength();
					// This deprecated String.getBytes overload copies the low 8 bits of each char.
					_currentPeerServer._hostname.getBytes(0, getHostnameLength(), _sendBuffer, _sendBufferOffset);
					_sendBufferOffset += getHostnameLength();
					
					System.arraycopy( getPacketBuffer(), this.getHeadersSize(), _sendBuffer, _sendBufferOffset, _packetSize - this.getHeadersSize() );
					_sendBufferOffset += (_packetSize - this.getHeadersSize());
					
					if ( _v_sa_bufferingPeriod < 0 ) return sendBufferedRequests( );
					return true;
				}

				// Split case: the size field records only what fits, and the rest goes through the
				// plain-entry path below.
				spaceLeft = spaceLeft - 4;
				
				_sendBuffer = this.setUInt16(_sendBuffer,(short)spaceLeft,_sendBufferOffset);
				_sendBufferOffset += 2;
				
				_sendBuffer[_sendBufferOffset++] = (byte)this.getHostnameLength();
				
				byte[] hosts = null; 
				
				try 
				{ 
					hosts = _currentPeerServer._hostname.getBytes("US-ASCII"); 
				}
			    catch (Exception e)
				{
			    	Session.logMessage( logTag, e.getMessage( ), e);
				}
				
				System.arraycopy(hosts, 0, _sendBuffer, _sendBufferOffset, getHostnameLength());
				_sendBufferOffset += this.getHostnameLength();
				
				spaceLeft = spaceLeft - (this.getHostnameLength() + 1);
				System.arraycopy(getPacketBuffer(), this.getHeadersSize(), _sendBuffer, _sendBufferOffset, spaceLeft);
				
				_sendBufferOffset += spaceLeft;
				// The stripped headers are counted too, so peerOffset points just past the data
				// already sent.
				_packetSize -= spaceLeft + this.getHeadersSize();
				
				peerOffset = spaceLeft + this.getHeadersSize();
				spaceLeft = 0;
				
				totalToSend = 5;
			}
			else
			{
				Session.logMessage( logTag, " start to post 64k packet..method=GET");
				
				_totalRequests++;
				_currentPeerServer._state = PeerServer.State.WaitingForResponse;
				
				Session.logMessage( logTag, this.getPreviousHostname() + " " + _currentPeerServer._hostname);
				// When the hostname equals getPreviousHostname(), no hostname entry is written and
				// extraFlag marks the plain entry instead.
				if (!( _currentPeerServer._hostname.equals(this.getPreviousHostname()) ))
				{
					totalToSend = this.getHostnameLength() + 5 + 1;
					
					if (spaceLeft < totalToSend || _packetCountInSendBuffer == 127)
					{	
						if ( !sendBufferedRequests( ) ) return false;
						
						spaceLeft = _sendBufferSize - this._sendBufferOffset;
					}
					
					if (_packetCountInSendBuffer == 0)
					{
						_firstPacketTicks = (int)System.currentTimeMillis();
					}
					_packetCountInSendBuffer ++;
					
					_sendBuffer[_sendBufferOffset++] = (byte)(_currentPeerServer._instruction_index - 0x60);
					_sendBuffer[_sendBufferOffset++] = _currentPeerServer._sessionID;
					
					totalToSend = this.getHostnameLength() + 5 + _packetSize;
					if ( spaceLeft >= totalToSend )
					{
						totalToSend = totalToSend - 4;
						
						_sendBuffer = setUInt16(_sendBuffer,(short)totalToSend, _sendBufferOffset);
						_sendBufferOffset += 2;
						
						_sendBuffer[_sendBufferOffset++] = (byte)this.getHostnameLength();
						
						byte[] hosts = null; 
						try 
						{
							hosts = _currentPeerServer._hostname.getBytes("US-ASCII"); 
						}
					    catch (Exception e)
						{
					    	Session.logMessage( logTag, e.getMessage( ), e);
						}
						
						System.arraycopy(hosts, 0, _sendBuffer, _sendBufferOffset, getHostnameLength());
						_sendBufferOffset += getHostnameLength();
						
						System.arraycopy(getPacketBuffer(), 0, _sendBuffer, _sendBufferOffset, _packetSize);
						_sendBufferOffset += _packetSize;
						
						if ( _v_sa_bufferingPeriod < 0 ) return sendBufferedRequests();
						return true;
					}
					
					spaceLeft = spaceLeft - 4;
					
					_sendBuffer = setUInt16(_sendBuffer,(short)spaceLeft, _sendBufferOffset);
					_sendBufferOffset += 2;
					
					_sendBuffer[_sendBufferOffset++] = (byte)this.getHostnameLength();
					
					byte[] hosts = null; 
					try 
					{ 
						hosts = _currentPeerServer._hostname.getBytes("US-ASCII"); 
					}
				    catch (Exception e)
					{
				    	Session.logMessage( logTag, e.getMessage( ), e);
					}
					
					System.arraycopy(hosts, 0, _sendBuffer, _sendBufferOffset, getHostnameLength());
					_sendBufferOffset += getHostnameLength();
					
					spaceLeft = spaceLeft - (getHostnameLength() + 1);
					System.arraycopy(getPacketBuffer(), 0, _sendBuffer, _sendBufferOffset, spaceLeft);
					
					_sendBufferOffset += spaceLeft;
					_packetSize -= spaceLeft;
					peerOffset = spaceLeft;
					spaceLeft = 0;
					
					totalToSend = 5;
				}
				else
				{
					extraFlag = 0x20;
				}
			}
		}
		
		// Reached for continuation data, for a same-host request, and for the tail left after a
		// hostname entry was split; peerOffset marks where the unsent data starts.
		if (spaceLeft < totalToSend || _packetCountInSendBuffer == 127)
		{
			if ( !sendBufferedRequests( ) ) return false;

			spaceLeft = _sendBufferSize - this._sendBufferOffset;
		}
		
		if (_packetCountInSendBuffer == 0)
		{
			_firstPacketTicks = (int)System.currentTimeMillis();
		}
		Session.logMessage( logTag, " start to update the packet count in send buffer..");
		
		_packetCountInSendBuffer ++;
		
		this._sendBuffer[_sendBufferOffset++] = (byte)(_currentPeerServer._instruction_index + extraFlag);
		this._sendBuffer[_sendBufferOffset++] = _currentPeerServer._sessionID;
		
		totalToSend = _packetSize + 4;
		Session.logMessage( logTag, " spaceLeft<totalToSend.." +(spaceLeft < totalToSend));
		
		// Fills the remaining space, flushes, and opens a new entry for the rest. Example: with
		// spaceLeft 104 and a 300-byte packet, 100 bytes go now, 200 remain and peerOffset moves
		// forward by 100.
		if ( spaceLeft < totalToSend )
		{
			spaceLeft = spaceLeft - 4;

			Session.logMessage( logTag, "_instruction_index=" + _currentPeerServer._instruction_index + " Size=" + spaceLeft);
			_sendBuffer = this.setUInt16(_sendBuffer,(short)spaceLeft, _sendBufferOffset);
			_sendBufferOffset += 2;

			System.arraycopy(getPacketBuffer( ), peerOffset, _sendBuffer, _sendBufferOffset, spaceLeft);
			_sendBufferOffset += spaceLeft;
			
			_packetSize -= spaceLeft;
			peerOffset = peerOffset + spaceLeft;
			if ( !sendBufferedRequests( ) ) return false;
			// The flush emptied the batch, so the timer restarts and the new entry counts as its
			// first.
			_firstPacketTicks = (int)System.currentTimeMillis();	
			_packetCountInSendBuffer ++;	
	
			this._sendBuffer[_sendBufferOffset++] = (byte)(_currentPeerServer._instruction_index + extraFlag);
			this._sendBuffer[_sendBufferOffset++] = _currentPeerServer._sessionID;
		}
		
		Session.logMessage( logTag, "_instruction_index=" + _currentPeerServer._instruction_index + " Size=" + spaceLeft);
		
		// The size field holds the data bytes only, not the 4-byte entry header.
		_sendBuffer = this.setUInt16(_sendBuffer, (short)_packetSize, _sendBufferOffset);
		_sendBufferOffset +=2;

		System.arraycopy(getPacketBuffer( ), peerOffset, _sendBuffer, _sendBufferOffset, _packetSize);
		_sendBufferOffset += _packetSize;
		
		if ( _v_sa_bufferingPeriod < 0 ) return sendBufferedRequests( );
		
		return true;
	}
	
	// Writes value little-endian into buffer at offset
	private byte[] setUInt16(byte[] buffer, short value, int offset)
    {
        ByteBuffer bb;

        bb = ByteBuffer.allocate(2);
        bb.order(ByteOrder.LITTLE_ENDIAN);
        bb.putShort(0, value);
        byte[] bytes = bb.array();
        // Returns the same array. Example: 0x0134 is stored as 0x34, 0x01.
        buffer[offset] = bytes[0];
        buffer[offset + 1] = bytes[1];
        return buffer;
    }
	
	/**
	 * Stops with shutdown, then closes the listening socket, which makes a blocked accept() throw
	 * so the accept thread can see the cleared run flag.
	 */
	public void destroy()
	{
		if (ServerHub.userInfo.isPrepaid && _bytesReceived+_bytesSent > 0)
		{
			int bytesUsed = (int)(460L + Math.round(( (double)((_bytesReceived+_bytesSent) / 1360) ))*40L + 40L);
			Session.logMessage(logTag, "Destroying MacsCients-->0");
		}
		
		stop( true);
		try 
		{
			_listeningSocket.close();
			_checkReceiving.clear( );
			_checkReceiving = null;
		} 
		catch (IOException e) 
		{
			Session.logMessage( logTag, e.getMessage( ), e);
		}
	}
	
	/**
	 * Starts an accept thread and a polling thread, then returns at once; shutdown() lets each
	 * queued task run to the end but accepts no new ones. destroy is called here only if the
	 * client was already stopped by that time.
	 */
	public void threadProc( )
	{	
		final MacsClient client = this;
		
		ExecutorService executor = Executors.newSingleThreadExecutor();
		executor.execute( new Runnable()
		{			
			@Override
			public void run() 
			{
				while( client._v_runAllInstances)
				{
					try
					{
						// Blocks until a browser connects; startNewPeerServer then consumes
						// _acceptSocket before the next accept.
						_acceptSocket = _listeningSocket.accept( );
						if (_acceptSocket != null) 
						{ 
							startNewPeerServer( );
						}
						else
						{
							try 
							{
								Thread.sleep(500);
							} 
							catch (InterruptedException e) 
							{
								Thread.currentThread( ).interrupt();
							}							
						}
					}
					catch ( Exception e )
					{
						Session.logMessage( logTag,  e.getMessage( ), e);
					}					
					try 
					{
						// Each accept is followed by a 500 ms pause, so new connections are taken
						// about two per second at most.
						Thread.sleep(500);
					} 
					catch (InterruptedException e) 
					{
						Thread.currentThread( ).interrupt( );
					}
				}
			}
		});
		
		executor.shutdown( );
		
		ExecutorService executor2 = Executors.newSingleThreadExecutor();
		executor2.execute( new Runnable()
		{			
			@Override
			public void run() 
			{
				while( client._v_runAllInstances)
				{
					try
					{
						// Any exception from a pass ends this inner loop; the outer loop waits 500
						// ms and starts over while the client is running.
						while (client._v_runAllInstances)
		        		{
							prepareSocketLists( );
							_checkReceiving = select( _checkReceiving, (long)_selectPeriod );
							analyseSocketLists( );
		        		}
					}
					catch ( Exception e )
					{
						Session.logMessage( logTag,  e.getMessage( ), e);
					}					
					try 
					{
						Thread.sleep(500);
					} 
					catch (InterruptedException e) 
					{
						Thread.currentThread().interrupt();
					}
				}
			}
		});
		executor2.shutdown( );
		
		
		if (!_v_runAllInstances) 
		{
			destroy( );
		}
	}
	
	/**
	 * Uses available(), which reports unread bytes without blocking; returns 0 for a null socket
	 * or after an I/O error.
	 */
	private int getAvailable(Socket currentSocket)
    {
        int available = 0;

        try
        {
	        if (currentSocket != null && currentSocket.getInputStream() != null)
	        {
	        		available = currentSocket.getInputStream().available();
	        		if (available > 0 ) Session.logMessage( logTag, "currentSocket has data size:" + available);
	        }
        }
        
        catch (IOException ex)
        {
        	Session.logMessage(logTag, ex.getMessage( ), ex);
        }

        return available;

    }

	/**
	 * Checks each connected socket once with available() and never waits for data, returning the
	 * sockets that have unread bytes, each listed once. It returns null when the client is
	 * stopping, and errors are logged, keeping the sockets found so far.
	 */
	private ArrayList<Socket> select(ArrayList<Socket> checkReceiving, long selectPeriod)
	{
		Socket currentSocket;
		long endTime;
		ArrayList<Socket> socketsWithAvailable = new ArrayList<Socket>();
		
		if (!_v_runAllInstances)
		{
			socketsWithAvailable = null;
		}
		else
		{
	        try 
	        {
		        for (int i = 0; i < checkReceiving.size(); i++) 
		        {
		        	currentSocket = checkReceiving.get(i);
		        	
		        	endTime = System.currentTimeMillis( ) + selectPeriod;
		        	
		            // Check once whether the socket has data available
		            if (System.currentTimeMillis( ) < endTime) 
		            {
		                if (currentSocket != null && currentSocket.isConnected())
					    	{
		                		if ((this.getAvailable(currentSocket) > 0) && !socketsWithAvailable.contains(currentSocket))
		                		{
		                			socketsWithAvailable.add(currentSocket);
		                		}
					    	}
		            }
		        }
	        } 
	        
	        catch (Exception ex)
	        {
	        		Session.logMessage(logTag, "ERROR during select. " + ex.getMessage( ), ex);
	        }
		}

        return socketsWithAvailable;
    }
	
	public String getHttpMethod() {
		return _method;
	}

	public void setHttpMethod(String httpMethod) {
		this._method = httpMethod;
	}

	public boolean isFilterHostnames() {
		return _filterHostnames;
	}

	public int getHostnameLength() {
		return _hostnameLength;
	}

	public void setHostnameLength(int _hostnameLength) {
		this._hostnameLength = _hostnameLength;
	}

	public String getPreviousHostname() {
		return _previousHostname;
	}

	public void setPreviousHostname(String _previousHostname) {
		this._previousHostname = _previousHostname;
	}

	public int getHeadersSize() {
		return _headersSize;
	}

	public void setHeadersSize(int _headersSize) {
		this._headersSize = _headersSize;
	}

	public boolean isVLA() {
		return _isVLA;
	}

	public void setIsVLA(boolean _isVLA) {
		this._isVLA = _isVLA;
	}

	public boolean isMaxPeersCountReached() {
		return _maxPeersCountReached;
	}
	
	public void setMaxPeersCountReached(boolean _maxPeersCountReached) {
		this._maxPeersCountReached = _maxPeersCountReached;
	}

	/**
	 * One shared array for the whole client; its contents are overwritten by each response and
	 * each posted packet.
	 */
	protected byte[] getPacketBuffer() {
		return _packetBuffer;
	}
	
	/**
	 * The field is replaced with a new array on each compressed send or receive, so call this
	 * again rather than keeping the result.
	 */
	protected byte[] getCompressionBuffer() {
		return _compressionBuffer;
	}
}
