/*
 * Serves one browser connection of a local proxy. It reads a request's headers into the
 * MacsClient's packet buffer, rewrites the request line in place, and then either refuses the
 * request with a 403 or hands the buffer to MacsClient.post64kPacket. Reply data comes back
 * through send64kPacket, which also sends the "200 Connection established" answer that opens a
 * CONNECT tunnel. The State field decides what processRequest does: in WaitingForRequest it parses
 * headers, and in any other state it forwards the raw bytes. The buffer, _packetSize, method and
 * hostname length are all read and written through the MacsClient, so they hold only the values of
 * the request handled most recently.
 */
package com.peltadex.android.horizoncalllibrary.leanbrowser;

import android.annotation.SuppressLint;

import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.layout.LeanBrowsingFragment;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.regex.Pattern;

@SuppressLint("DefaultLocale")
public class PeerServer extends Peer
{
    /**
     * This class sets WaitingForRequest in start, Stopped in stop, changes WaitingForResponse to
     * WaitingForRequest when reply data is sent, and changes TlsTunnelInit to TlsWaiting when the
     * tunnel reply is sent; value matches the ordinal.
     */
    public enum State
    {
        Stopped(0),
        WaitingForRequest(1),
        WaitingForResponse(2),
        TlsTunnelInit(3),
        TlsWaiting(4);
        
        public int value;
        
        State(int value)
        {
            this.value = value;
        }
    }

    private static String logTag = PeerServer.class.getName();

    public static int _sa_tcpTimeout = 4000;

    /**
     * The byte array and the string hold the same text, so the string's length gives the number of
     * bytes that send64kPacket writes.
     */
    private static byte[] _tlsConnectionEstablished = "HTTP/1.1 200 Connection established\r\n\r\n".getBytes();
    public static final String TLS_CON_ESTABLISHED = "HTTP/1.1 200 Connection established\r\n\r\n";

    public State _state = State.Stopped;
    
    public String _hostname = null;
    
    private MacsClient _macsClient = null;

    /**
     * Matches a path that ends in one of the listed media extensions. It is applied to the
     * lower-cased path with any query removed, so /clip.MP4?x=1 becomes /clip.mp4 and matches.
     */
    private static String _vlaRegex = "\\.(mp(eg)?[234]|mpe?g|flv|avi|wm[va]|asf|mov|divx|xvid)$";
    
    /**
     * parseAndChangeRequestLine clears this at its start and sets it for each request, so a block
     * does not carry over to the next request.
     */
    private boolean _vlaBlocked = false;

    /**
     * Used only to check that the text built by getUTCTimeStr parses; the parsed value is
     * discarded.
     */
    @SuppressLint("SimpleDateFormat")
    private static DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
    
    public PeerServer(MacsClient macsClient, byte index)
    {
        super();
        _macsClient = macsClient;
        _instruction_index = index;
    }

    public boolean processRequest()
    {
        // Stays true, so every path returns true except the ones that return the result of
        // post64kPacket.
        boolean result = true;
        try 
        {
            if (_state == State.WaitingForRequest)
            {
                // Both steps must succeed: receiveHeaders fills the buffer up to and past the
                // blank line, then parseAndChangeRequestLine rewrites the first line. A false from
                // either one falls through to stop.
                if (receiveHeaders() && parseAndChangeRequestLine())
                {
                    // A media request blocked under the VLA setting is counted and answered with a
                    // 403 before the hostname filter is checked.
                    if (_vlaBlocked)
                    {
                        MacsClient._totalBlockedRequests++;
                        sendMessageToBrowserAndStop(" (C-AV)");
                        return result;
                    }
                    // When hostname filtering is on, this path refuses every parsed request; the
                    // rewritten buffer is forwarded only when filtering is off.
                    if (!_macsClient.isFilterHostnames())
                        return _macsClient.post64kPacket();
                    else
                    {
                        MacsClient._totalBlockedRequests++;
                        
                        sendMessageToBrowserAndStop(" (C-WL)");
                        return result;
                    }
                }
            }
            else
            {
                MacsClient._totalNonRequests++;
                // In any state other than WaitingForRequest, such as TlsWaiting, the bytes are
                // forwarded without parsing: at most one packet's worth is read into the shared
                // buffer from offset 0.
                _macsClient._packetSize = _socket.getInputStream().read(_macsClient.getPacketBuffer(), 0, Macs._sa_maxDataPacketSize);
                // A null method marks the packet as raw data rather than a parsed request.
                _macsClient.setHttpMethod(null);
                // A read of -1 at end of stream, or 0, falls through to stop.
                if (_macsClient._packetSize > 0)
                {
                    return _macsClient.post64kPacket();
                }
            }
        } 
        catch (Exception e) 
        { 
            Session.logMessage(logTag, "Error on processRequest. ", e); 
        }
        Session.logMessage(logTag, "STOPPING Peer (processRequest).  " + _instruction_index + ", " + _sessionID);
        // Reached on header or parse failure, a zero-byte read or end of stream, or an exception. The peer is
        // stopped, but true is still returned.
        stop(false);
        return result;
    }
    
    public void send64kPacket(byte[] data)
    {   
        // A null data argument is the signal to answer a pending CONNECT; in any state other than
        // TlsTunnelInit it does nothing.
        if (data == null)
        {
            if (_state == State.TlsTunnelInit)
            {
                try 
                {
                    // The state changes before the send; if the send fails, stop resets it to
                    // Stopped.
                    _state = State.TlsWaiting;
    
                    // sendBytes also returns false without writing when the credit check fails,
                    // and that stops the peer in the same way.
                    if (!SocketUtils.sendBytes(_socket.getOutputStream(), _tlsConnectionEstablished, 0, TLS_CON_ESTABLISHED.length()))
                    {
                        Session.logMessage(logTag, "STOPPING Peer (send64kPacket).  " + _instruction_index + ", " + _sessionID);
                        stop(false);
                        Session.logMessage(logTag, "-------------------send failure");
                    }
                } 
                catch (Exception e) 
                { 
                    Session.logMessage(logTag, "Error on send64kPacket(b). ", e);
                }
            }
        }
        else
        {
            if (_state == State.WaitingForResponse)
            {
                // Sending reply data lets the peer parse the next request on this connection.
                _state = State.WaitingForRequest;
            }
    
            try 
            {
            	Session.logMessage(logTag, "start to send the data to the client");
            	Session.logMessage(logTag, "send to the web view: " + new String(data, "UTF-8"));
                // The byte count is taken from _macsClient._packetSize, not data.length, so the
                // caller must set it to this packet's size first.
                if (!SocketUtils.sendBytes(_socket.getOutputStream(), data, 0, _macsClient._packetSize))
                {
                    stop(false);
                    Session.logMessage(logTag, "-------------------send failure2");
                }
            } 
            catch (Exception e) 
            { 
                Session.logMessage(logTag, "Error on send64kPacket. ", e); 
            }
        }
    }
    
    protected void start(Socket socket)
    {
        // Each new socket increments _sessionID, a byte that wraps from 127 to -128, so logs can
        // tell apart successive connections on the same peer index.
        _sessionID++;
        
        _state = State.WaitingForRequest;
        
        _socket = socket;
    }
 
    
    @Override
    public void stop(boolean sendShutdown)
    {
        try 
        {
            Session.logMessage(logTag, "STOPPING PEER: start to start peerServer");
            // State and hostname are reset before the socket is closed, so they are cleared even
            // if closing throws.
            _state = State.Stopped;
            
            _hostname = null;
            
            super.stop(sendShutdown);
            
            // Every stop clears the owner's max-peers-reached flag.
            if (_macsClient.isMaxPeersCountReached())
                _macsClient.setMaxPeersCountReached(false);
        } 
        catch (Exception e) 
        { 
            Session.logMessage(logTag, "Error on stop peer. ", e);
        }
    }
    
    /**
     * Called before _packetSize grows, so the new bytes occupy [_packetSize, _packetSize +
     * readCount), and endOffset keeps i + 3 inside the filled bytes. For example, if 10 bytes end
     * in \r\n\r at indexes 7 to 9 and the next read brings \n, scanning starts at 7 and returns
     * 11. Returns -1 when no blank line is found.
     */
    private int findHeadersSize(int readCount)
    {
        int endOffset = _macsClient._packetSize + readCount - 3;
        // resume a few bytes before the new data so a terminator split across reads is still found
        int startOffset = _macsClient._packetSize - 3;
        if (startOffset < 0)
            startOffset = 0;
        for (int i = startOffset; i < endOffset; i++)
        {
            if (_macsClient.getPacketBuffer()[i] == '\r' && 
            		_macsClient.getPacketBuffer()[i + 1] == '\n' && 
            		_macsClient.getPacketBuffer()[i + 2] == '\r' && 
            		_macsClient.getPacketBuffer()[i + 3] == '\n')
            {
            	// the offset where the contents begin, i.e. the length of all the headers
                return i + 4; 
            }
        }
        return -1;
    }

    /**
     * Fills the shared buffer from offset 0 until the header end appears. Returns false at end of
     * stream, on a zero read, or when the buffer is full without a terminator, because the last
     * read then asks for 0 bytes and gets 0.
     */
    private boolean receiveHeaders() throws IOException
    {
        boolean result = true;

        MacsClient.isLoading = true;
        _macsClient._packetSize = 0;
        // This peer's previous hostname is saved before parsing replaces _hostname.
        _macsClient.setPreviousHostname(_hostname);
        int readCount = _socket.getInputStream().read(_macsClient.getPacketBuffer(), _macsClient._packetSize, Macs._sa_maxDataPacketSize - _macsClient._packetSize);
        
        while (readCount > 0)
        {
            // Must run before _packetSize is increased, because findHeadersSize treats the old
            // size as the start of the new bytes.
            _macsClient.setHeadersSize(findHeadersSize(readCount));
            _macsClient._packetSize += readCount;

            if (_macsClient.getHeadersSize() > -1) 
                return result;
            
            readCount = _socket.getInputStream().read(_macsClient.getPacketBuffer(), _macsClient._packetSize,  Macs._sa_maxDataPacketSize - _macsClient._packetSize);
        }
        
        result = false;
        return result;
    }
    
    /**
     * Appends pad until the length reaches n, e.g. padRight("ab", 5, "_") gives "ab___"; a string
     * that is already long enough comes back unchanged. A pad longer than one character adds its
     * whole length on each pass, so the result can be longer than n.
     */
    public static String padRight(String s, int n, String pad) 
    {
    	String padding = "";
    	int sLen = s.length();
    	if (sLen < n)
    	{
    		for (int i = 0; i < (n - sLen); i++)
    		{
    			padding += pad;
    		}
    	}
    	return s + padding;
    }
    
    /**
     * Works on the buffer's first line. A non-CONNECT absolute-URI line is rewritten in place to
     * carry only the path plus a Via header, and the hostname is recorded. Returns false, with the
     * buffer unchanged, when no CRLF occurs within _packetSize bytes or the line lacks the parts
     * it needs.
     */
    @SuppressLint({ "DefaultLocale", "NewApi" })
    private boolean parseAndChangeRequestLine() throws UnsupportedEncodingException
    {
        boolean result = true;
        int i = 0;
        String newUri = null;
        _vlaBlocked = false;

        while (i + 1 < _macsClient._packetSize)
        {
            if (_macsClient.getPacketBuffer()[i] == '\r' && _macsClient.getPacketBuffer()[i + 1] == '\n')
            {
                // end of the request line found; log it
                String requestLine = new String(_macsClient.getPacketBuffer(), 0, i);
                Session.logMessage(logTag, "requestLine : " + requestLine);
                // separate the request string into 3 parts 
                // 1. method
                // 2. uri
                // 3. version
                String[] parts = requestLine.split(" ");
                // A line with fewer than two space-separated parts is not treated as a request
                // line; the loop breaks and false is returned.
                if (parts.length < 2)
                    break;
                _macsClient.setHttpMethod(parts[0]);
                Session.logMessage(logTag, "parts:" + Arrays.toString(parts));
                Session.logMessage(logTag, "_macsClient._method:=" + _macsClient.getHttpMethod());
                // A CONNECT line is not rewritten; only the hostname and its length are recorded.
                if (_macsClient.getHttpMethod().equals("CONNECT"))
                {
                        // CONNECT host.example:443 HTTP/1.1; the port goes with the host, as a request's does
                        _hostname = parts[1];
                        _macsClient.setHostnameLength(_hostname.length());
                }
                else
                {
                        // uri
                        if (parts.length < 3 || parts[1].length() < 7)
                            break;
                        String uri = parts[1].substring(7);
                        Session.logMessage(logTag, "uri:=" + uri);
                        int hostnameEnd = uri.indexOf("/");
                        if (hostnameEnd < 0)
                            break;
                        _macsClient.setHostnameLength(hostnameEnd); // the hostname length
                        _hostname = uri.substring(0, _macsClient.getHostnameLength());
                        Session.logMessage(logTag, "_hostname:=" + _hostname);
                        newUri = uri.substring(_macsClient.getHostnameLength());
                        Session.logMessage(logTag, "newUri:=" + newUri);
                        if (_macsClient.isVLA())
                        {
                            String mediaType = newUri.split("\\?")[0].toLowerCase();
                            _vlaBlocked = Pattern.compile(_vlaRegex).matcher(mediaType).find();
                        }
                        Session.logMessage(logTag, "_macsClient._method : " + _macsClient.getHttpMethod());
                        Session.logMessage(logTag, "newUri : " + newUri);
                        Session.logMessage(logTag, "parts[2] : " + parts[2]);
                        Session.logMessage(logTag, "_macsClient._hostnameLength : " + _macsClient.getHostnameLength());
                        String replacement = _macsClient.getHttpMethod() + " " + newUri + " " 
                                        + parts[2] + "\r\nVia: " + 
                                        (padRight("1.1 Horizon-Proxy", _macsClient.getHostnameLength(), "_"))
                                        .substring(0, _macsClient.getHostnameLength()) + "\r\n";
                        Session.logMessage(logTag, "replacement:=" + replacement);
                        // Writes the low byte of each char over the start of the buffer. Because
                        // the length is unchanged, the headers that follow and _packetSize stay
                        // valid without any shifting.
                        replacement.getBytes(0, replacement.length(), _macsClient.getPacketBuffer(), 0);
                }
                return result;
            }
            i++;
        }
        result = false;
        return result;
    }
    
public static String getUTCTimeStr()
{
    StringBuffer utcTimeBuffer = new StringBuffer();
                    
    Calendar cal = Calendar.getInstance();
                    
    int zoneOffset = cal.get(Calendar.ZONE_OFFSET);
    int dstOffset = cal.get(Calendar.DST_OFFSET);
    // Subtracting the zone and daylight offsets turns local calendar fields into UTC fields.
    cal.add(Calendar.MILLISECOND, -(zoneOffset + dstOffset));
    
    int year = cal.get(Calendar.YEAR);
    // Calendar.MONTH counts from 0, so 1 is added. Fields are appended without zero padding, so
    // single-digit values show as one digit.
    int month = cal.get(Calendar.MONTH) + 1;
    int day = cal.get(Calendar.DATE);
    int hour = cal.get(Calendar.HOUR_OF_DAY);
    int minute = cal.get(Calendar.MINUTE);
    
    utcTimeBuffer.append(year).append("-").append(month).append("-").append(day);
    utcTimeBuffer.append(" ").append(hour).append(":").append(minute);
   
    String utcTimeStr;
    try
    {
        format.parse(utcTimeBuffer.toString());
        utcTimeStr = utcTimeBuffer.toString();
    } 
    catch (ParseException e)
    {
        Session.logMessage(logTag, "Error on getUTCTimeStr. ", e);
        utcTimeStr = null;
    }

    return utcTimeStr;
}
    
    public void sendMessageToBrowserAndStop(String note)
    {
        try 
        {
            // If getUTCTimeStr returns null, the concatenation writes the text null into the Date
            // header.
            String message = "HTTP/1.1 403 Forbidden\r\nDate: " + getUTCTimeStr()+ "\r\nConnection: close\r\n\r\n";
            
		LeanBrowsingFragment.addBlockedUrl(_hostname + note);
          
            // The message overwrites the start of the buffer and replaces the request that was
            // parsed there; getBytes copies one byte per char, so message.length() is the byte
            // count.
            message.getBytes(0, message.length(), _macsClient.getPacketBuffer(), 0);
    
            if (SocketUtils.sendBytes(_socket.getOutputStream(), _macsClient.getPacketBuffer(), 0, message.length()))
            {
                Session.logMessage(logTag, "STOPPING Peer (sendMessageToBrowserAndStop-a).  " + _instruction_index + ", " + _sessionID);
                // Peer.stop does not read sendShutdown, so both branches close the socket in the
                // same way.
                stop(true);
            }
            else
            {
                Session.logMessage(logTag, "STOPPING Peer (sendMessageToBrowserAndStop-b).  " + _instruction_index + ", " + _sessionID);
                stop(false);
            }
        }
        catch (Exception e)
        {
            Session.logMessage(logTag, "Error on sendMessageToBrowserAndStop. ", e); 
        }
    }
}
