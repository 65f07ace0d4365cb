package com.peltadex.android.horizoncalllibrary.leanbrowser;

import com.peltadex.android.horizoncalllibrary.Session;

import java.net.Socket;
import java.nio.channels.SocketChannel;

public abstract class Macs extends Peer
{
    /**
     * FLAG_NEW_HOST, FLAG_NOT_VLA_COMPLIANT and FLAG_COMPRESSED all use the top bit, so they
     * cannot be told apart inside one byte. They must sit in different bytes or be read by
     * context.
     */
    public static final byte FLAG_NEW_HOST = (byte)-128;  // 1000 0000
    public static final byte FLAG_NEW_REQUEST = (byte)32; // 0010 0000
    public static final byte FLAG_NEW_TLS_TUNNEL = (byte)64; // 0100 0000
    public static final byte FLAG_NOT_VLA_COMPLIANT = (byte)-128; // 1000 0000
    public static final byte FLAG_COMPRESSED = (byte)-128; // 1000 0000
    
    public static final int HEADER_INSTRUCTION_SIZE = 1;
    public static final int HEADER_SESSIONID_SIZE = 1;
    public static final int HEADER_DATA_SIZE = 2;
    public static final int HEADER_HOSTNAME_END_SIZE = 1;
    /**
     * The per-train header is a 1-byte session ID plus a 2-byte data length, 1 + 2 = 3 bytes.
     */
    public static final int TRAIN_HEADER_SIZE = HEADER_SESSIONID_SIZE + HEADER_DATA_SIZE;
    /**
     * The instruction byte plus the train header gives 1 + 3 = 4 bytes. The response header below
     * has the same layout and size.
     */
    public static final int REQUEST_HEADER_SIZE = HEADER_INSTRUCTION_SIZE + TRAIN_HEADER_SIZE;
    public static final int RESPONSE_HEADER_SIZE = HEADER_INSTRUCTION_SIZE + TRAIN_HEADER_SIZE;
    
    /**
     * 65535 is the largest length the 2-byte data field can hold, so a packet body never exceeds
     * it.
     */
    public static int _sa_maxDataPacketSize = 65535;
    /**
     * Peer indexes are bytes, so 127 is the highest count a signed byte can reach.
     */
    public static byte _sa_maxPeersCount = 127;
    
    private static final String logTag = Macs.class.getName();

    public int _packetSize = 0;

    public String _headerString = null;
    
    public boolean _v_runAllInstances;
    
    protected int _selectPeriod = 200000;    
    
    protected Peer[] _peers = null;
    protected int _peerCount = 0;
    
    public Macs()
    {
        // Fixed-size slot array. Only the first _peerCount slots are filled.
        _peers = new Peer[_sa_maxPeersCount];
    }

    /**
     * Creates a new instance of Peer subclass
     * @param index - the index assigned to the peer 
     * @return - the instance of the type that derived from Peer
     */
    protected abstract Peer createPeer(byte index);
    
    
    public void stop(boolean sendShutdown) throws Exception
    {
        super.stop(sendShutdown);
        try
        {
            stopAllPeers();
        }
        catch (Exception e)
        {
            Session.logMessage(logTag, e.getMessage(), e);
        }
    }
    
    protected void stopAllPeers() throws Exception
    {
        Session.logMessage(logTag, "STOPPING ALL PEERS");
        // Only filled slots are visited. The byte counter matches the 127-peer cap.
        for (byte i = 0; i < _peerCount; i++)
        {
            Session.logMessage(logTag, "STOPPING Peer (stopAllPeers).  " + _instruction_index + ", " + _sessionID);
            _peers[i].stop(true);
        }
    }
    
    /**
     * Converts the specified Socket instance to a Peer instance. Used to identify the peer in Select loop
     * @param socket - a socket to convert
     * @return The Peer instance corresponding to the socket or null
     */
    protected Peer socketToPeer(Socket socket)
    {
        // Linear scan by reference identity. Returns the first peer holding this exact Socket
        // object, or null when none does.
        Peer p;
        for (byte i = 0; i < _peerCount; i++)
        {
            p = _peers[i];
            if (p._socket == socket)
                return p;
        }
        return null;
    }
    
    /**
     * Same lookup as above, matched on the NIO channel instead of the Socket.
     */
    protected Peer socketToPeer(SocketChannel channel)
    {
        Peer p;
        for (byte i = 0; i < _peerCount; i++)
        {
            p = _peers[i];
            if (p.sc == channel)
                return p;
        }
        return null;
    }
}
