/*
 * Sends and receives datagrams for one destination address and port, resolved when the object is
 * built. It keeps byte and packet counts that add UDP_Header_Size to each payload until
 * ResetByteCount. Construction failures are only logged, so clientSocket or ipAddress may be null
 * afterwards; SendPacket then skips the send but still counts it.
 */
package com.peltadex.android.horizoncalllibrary.network;

import com.peltadex.android.horizoncalllibrary.Session;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;

public class UDP
{
	private static final String logTag = UDP.class.getName();	
	public static final int UDP_Header_Size = 28;
	public static final int maxCompressedPacketSize = 229;
	private DatagramSocket clientSocket = null;	
	public InetAddress ipAddress;
	public int port;		
	private int byteCountIn = 0;
	private int byteCountOut = 0;
	private int packetCountIn = 0;
	private int packetCountOut = 0;
	
	public UDP(String ipAddress, int port, int timeout){
		this.port = port;
		
		try
		{
			clientSocket = new DatagramSocket();			
			clientSocket.setTrafficClass(1);
			// The timeout bounds each receive; RecievePacket turns an expiry into a null result.
			clientSocket.setSoTimeout(timeout);
		} catch (SocketException ex) {
			Session.logMessage(logTag, "Error creating DatagramSocket.");
			Session.logMessage(logTag, "UDP", ex);
		}
		
		try{
			this.ipAddress = InetAddress.getByName(ipAddress);
		} catch (Exception ex) {
			Session.logMessage(logTag, "UDP", ex);
		}
	}	
	
	public void ResetByteCount()
	{
		byteCountIn = 0;
		byteCountOut = 0;
		packetCountIn = 0;
		packetCountOut = 0;
	}
	
	public int GetByteCountIn()
	{		
		return byteCountIn;			
	}
	
	public int GetByteCountOut()
	{		
		return byteCountOut;
	}	
	
	public int GetPacketCountIn()
	{		
		return packetCountIn;			
	}
	
	public int GetPacketCountOut()
	{		
		return packetCountOut;
	}	
	
	public int GetTotalByteCount()
	{
		return GetByteCountIn() + GetByteCountOut();
	}
	
	public void SendPacket(byte[] data, int packetSize){
		
		try{			
			
			DatagramPacket send_packet = new DatagramPacket(data, packetSize, ipAddress, port);						
			// Counters move before the send, so a skipped or failed send is still counted: a
			// 100-byte payload adds 128 bytes.
			byteCountOut += (packetSize+UDP_Header_Size);
			packetCountOut++;
			if (clientSocket != null){
				clientSocket.send(send_packet);
			}
		} catch (SocketException ex) {			
			Session.logMessage(logTag, "SendPacket()", ex);	
		} catch (IOException ex) {						
			Session.logMessage(logTag, "SendPacket()", ex);
		} 		
	}
	
	public void SendMetaPacket(int metaPacketType)
	{				
		// Meta packets are padded with zeros after the type byte to maxCompressedPacketSize, so
		// each adds 229 + 28 = 257 to byteCountOut. The cast keeps only the low 8 bits, so 300
		// becomes 44.
		byte[] data = new byte[maxCompressedPacketSize];
		data[0] = (byte)metaPacketType;
		int packetSize = data.length;				
		
		// SendPacket already updates the byte and packet counters
		SendPacket(data, packetSize);
	}
	
	public DatagramPacket RecievePacket(int uncompressedPacketSize){
		try
		{
			// A datagram longer than uncompressedPacketSize is cut to the buffer length by the
			// socket, and getLength reports only the bytes kept.
			byte[] receiveData = new byte[uncompressedPacketSize];
		    DatagramPacket packet = new DatagramPacket(receiveData, receiveData.length);
						
			clientSocket.receive(packet);				
			byteCountIn += (packet.getLength()+UDP_Header_Size);
			packetCountIn++;
			return packet;
		} catch (SocketTimeoutException ex) {
			// timed out: no packet received
		} catch (IOException ex) {			
			Session.logMessage(logTag, "RecievePacket()", ex);
		} 		
		
		return null;
	}
	
	public void Close(){
		
		if(clientSocket != null){
			if(clientSocket.isConnected()){
				Session.logMessage(logTag, "Socket was connected. Disconnecting.");
				clientSocket.disconnect();
			}
			// Close can be called more than once; later calls find the socket closed and do
			// nothing.
			if(!clientSocket.isClosed()){
				clientSocket.close();	
			}	
		}
	}			
}
