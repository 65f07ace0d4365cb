/*
 * Holds one client socket with an instruction index and a session id, and wraps it in blocking
 * helpers: read loops that fill an exact byte range, writes that turn exceptions into a false
 * result, and a stop that shuts the socket down and then closes it. The read and write helpers log
 * failures through Session instead of throwing, so callers must check the boolean they return. The
 * read, write and shutdown helpers use _socket without a null check, so they are only usable after
 * a socket is assigned and before stop clears it.
 */
package com.peltadex.android.horizoncalllibrary.leanbrowser;

import com.peltadex.android.horizoncalllibrary.Session;

import java.net.Socket;
import java.nio.channels.SocketChannel;

public class Peer
{
    private static final String logTag = Peer.class.getName();

    /**
     * Null until a socket is assigned; stop sets it back to null.
     */
    public Socket _socket = null;
    
    /**
     * PeerServer's constructor stores the peer's index here, and stop logs print it together with
     * _sessionID.
     */
    public byte _instruction_index = 0;
    
    public byte _sessionID = 0;
    
    /**
     * Macs.socketToPeer(SocketChannel) compares this by identity to find the peer for a channel;
     * this class never assigns it.
     */
    public SocketChannel sc = null;
    
    /**
     * Shuts down and closes the peer's socket, if any
     * @param sendShutdown - not used here
     * @throws Exception
     */
    public void stop(boolean sendShutdown) throws Exception
    {
        // With a null socket stop does nothing, so a second call after a completed stop has no
        // effect.
        if (_socket != null)
        {
            // Failures in the shutdown are logged inside socketShutdown, so close still runs
            // afterwards.
            socketShutdown();
            _socket.close();
            // Clearing the field makes later stop calls skip this block.
            _socket = null;
        }
    }


    /**
     * Fills buffer[0, length) completely. Returns false on an exception, a zero-byte read or end of
     * stream, and
     * the buffer may then be partly filled.
     */
    protected boolean socketRead(byte[] buffer, int length)  
    {
        boolean result = false;
        int offset = 0;
        
        // InputStream.read may return fewer bytes than requested, so the loop keeps reading at the
        // advanced offset; e.g. length 10 with reads of 6 and then 4 ends at offset 10 and returns
        // true.
        while (offset < length)
        {
            try
            {
                int readLength = _socket.getInputStream().read(buffer, offset, length - offset);
                
                // read returns -1 at end of stream; zero is treated as a failure too, so the loop
                // cannot spin without progress.
                if (readLength <= 0)
                {
                    return result;
                }
                
                offset += readLength;
            }
            catch(Exception e)
            {
                Session.logMessage(logTag, e.getMessage(), e);
                return result;
            }
        }
        
        return true;
    }
    
  
    protected boolean socketRead(byte[] buffer, int offset, int length)
    {
        boolean result = false;
        // totalOffset is one past the last byte to fill; e.g. offset 4 with length 6 fills
        // buffer[4..10).
        int totalOffset = offset + length;
        
        while (offset < totalOffset)
        {
            try
            {
                int readLength = _socket.getInputStream().read(buffer, offset, totalOffset - offset);
                
                if (readLength <= 0)
                {
                    return result;
                }
                
                offset += readLength;
            }
            catch(Exception e)
            {
                Session.logMessage(logTag, e.getMessage(), e);
                return result;
            }
        }
        
        return true;
    }
    
  
    protected boolean socketWrite(byte[] buffer, int length)
    {
        boolean result = false;
        
        try 
        {
            // write either passes all length bytes to the stream or throws; an exception is logged
            // and becomes a false return.
            _socket.getOutputStream().write(buffer, 0, length);
            result = true;
        } 
        catch(Exception e) 
        {
            Session.logMessage(logTag, e.getMessage(), e);
        }
        
        return result;
    }
    
    protected boolean socketWrite(byte[] buffer, int offset, int length)
    {
        boolean result = false;
        
        try 
        {
            _socket.getOutputStream().write(buffer, offset, length);
            result = true;
        } 
        catch(Exception e) 
        {
            Session.logMessage(logTag, e.getMessage(), e);
        }
        
        return result;
    }
    
    protected void socketShutdown() throws Exception  
    {
        try
        {
            // Either call can throw if the direction is already shut or the socket is closed, and
            // a throw from shutdownInput skips shutdownOutput.
            _socket.shutdownInput();
            _socket.shutdownOutput();
        }
        catch (Exception e)
        {
            Session.logMessage(logTag, "Caught exception on shutdown.", e);
        }
    }
    
}
