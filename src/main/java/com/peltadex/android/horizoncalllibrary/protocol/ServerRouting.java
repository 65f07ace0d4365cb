/*
 * Parses a little-endian routing packet: MiniHeader, user id, a 19-byte length-prefixed slot
 * holding an IPv4 address or a terminal name, conversation id, dialled number, TCP port and
 * generic-data size. A name in the slot is resolved to an address through DNSHelper while the
 * constructor runs. The generic data is not read from this buffer; callers pass it in later
 * through parseGenericData, which stores it and hands it to the inherited parseJson. equals,
 * hashCode and toString cover every instance field, including that generic data.
 */
package com.peltadex.android.horizoncalllibrary.protocol;

import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.network_v2.DNSHelper;
import com.peltadex.android.horizoncalllibrary.protocol_v2.PollingSocketRequest;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

public class ServerRouting extends PollingSocketRequest {

  private final static String logTag = ServerRouting.class.getName();
  /**
   * The fields read after the MiniHeader take 8+19+8+8+2+2 = 47 bytes; the constructor does not
   * consult this constant.
   */
  public static final int Length = 53;
  private final byte[] miniHeaderBytes = new byte[MiniHeader.Length];
  private final MiniHeader miniHeader;
  private final long userId;
  /**
   * Stays four zero bytes when the slot's first byte matches neither case below.
   */
  private byte[] ipAddress = new byte[4];
  private final long conversationId;
  private final byte routingType;
  private final short tcpPort;
  private final short genericDataSize;
  private String genericData;
  private final long numberDialled;
  /**
   * Empty for an address, the decoded name for a name, and null when neither case applies.
   */
  private String terminalId;

  public ServerRouting(byte[] data) {
    ByteBuffer bb = ByteBuffer.wrap(data);
    bb.order(ByteOrder.LITTLE_ENDIAN);
    bb.get(miniHeaderBytes);
    miniHeader = new MiniHeader(miniHeaderBytes);
    userId = bb.getLong();
    byte[] nameOrIp = new byte[19]; //could be either the FQDN or IP
    bb.get(nameOrIp);
    // A first byte of 4 marks an address: slot 04 0A 00 00 01 gives ipAddress {10, 0, 0, 1}.
    if (nameOrIp[0] == 0x04) {
      //I think this is an IP
      ipAddress[0] = nameOrIp[1];
      ipAddress[1] = nameOrIp[2];
      ipAddress[2] = nameOrIp[3];
      ipAddress[3] = nameOrIp[4];
      terminalId = "";
    }
    else if (nameOrIp[0] > 6) {
      //I think this is likely a name of the terminal
      try {
        byte[] terminalBytes = new byte[nameOrIp[0]];
        System.arraycopy(nameOrIp, 1, terminalBytes, 0, nameOrIp[0]);
        terminalId = new String(terminalBytes, "UTF-8");
        //DNS lookup
        ipAddress = DNSHelper.ipFromFqdnAsBytes(terminalId);
      }
      catch (Exception e) {
        Session.logMessage(logTag, "Error while converting terminal id of reserve request");
      }
    }
    // Reading resumes after the full 19-byte slot whichever branch ran, because bb.get consumed
    // all of it.
    this.conversationId = bb.getLong();
    Session.logMessage(logTag, "conversationId: " + conversationId);
    this.numberDialled = bb.getLong();
    // Read as a signed short, so ports above 32767 come out negative; mask with 0xFFFF for the
    // unsigned value.
    this.tcpPort = bb.getShort();
    genericDataSize = bb.getShort();
    // No separate byte is read for this; it copies the MiniHeader instruction.
    routingType = miniHeader.instruction;
  }

  public String getTerminalId() {
      return terminalId;
  }

  public String getGenericData() {
    return genericData;
  }

  /**
   * Always attempts to parse data.
   * @param genericData
   * @param overwriteCredit
   */
  public void parseGenericData(String genericData, boolean overwriteCredit) {
    this.genericData = genericData;
    parseJson(this.genericData, overwriteCredit);
  }

  /**
   * Delegates with overwriteCredit set to true.
   */
  public void parseGenericData(String genericData) {
    this.genericData = genericData;
    parseGenericData(this.genericData, true);
  }

  public short getGenericDataSize() {
    return genericDataSize;
  }

  public long getNumberDialled() {
    return numberDialled;
  }

  public byte[] getMiniHeaderBytes() {
    return miniHeaderBytes;
  }

  public MiniHeader getMiniHeader() {
    return miniHeader;
  }

  public long getUserId() {
    return userId;
  }

  public byte[] getIpAddress() {
    return ipAddress;
  }

  public void setIpAddress(byte[] ipAddress) {
    this.ipAddress = ipAddress;
  }

  public long getConversationId() {
    return conversationId;
  }

  public byte getRoutingType() {
    return routingType;
  }

  public short getTcpPort() {
    return tcpPort;
  }


   /**
    * Uses the same fields as equals; each long is folded by XOR of its halves, so conversationId
    * 0x0000000100000002 contributes 3.
    */
   @Override
   public int hashCode()
   {
      final int prime = 31;
      int result = 1;
      result = prime * result + (int) (conversationId ^ (conversationId >>> 32));
      result = prime * result + ((genericData == null) ? 0 : genericData.hashCode());
      result = prime * result + genericDataSize;
      result = prime * result + Arrays.hashCode(ipAddress);
      result = prime * result + ((miniHeader == null) ? 0 : miniHeader.hashCode());
      result = prime * result + Arrays.hashCode(miniHeaderBytes);
      result = prime * result + (int) (numberDialled ^ (numberDialled >>> 32));
      result = prime * result + routingType;
      result = prime * result + tcpPort;
      result = prime * result + ((terminalId != null) ? terminalId.hashCode() : 0);
      result = prime * result + (int) (userId ^ (userId >>> 32));
      return result;
   }

   /**
    * Exact class match means a subclass instance never equals a ServerRouting; arrays compare by
    * content, and strings and the header compare null-safely.
    */
   @Override
   public boolean equals(Object obj)
   {
      if (this == obj)
         return true;
      if (obj == null)
         return false;
      if (getClass() != obj.getClass())
         return false;
      ServerRouting other = (ServerRouting) obj;
      if (conversationId != other.conversationId)
         return false;
      if (genericData == null)
      {
         if (other.genericData != null)
            return false;
      }
      else if (!genericData.equals(other.genericData))
         return false;
      if (genericDataSize != other.genericDataSize)
         return false;
      if (!Arrays.equals(ipAddress, other.ipAddress))
         return false;
      if (miniHeader == null)
      {
         if (other.miniHeader != null)
            return false;
      }
      else if (!miniHeader.equals(other.miniHeader))
         return false;
      if (!Arrays.equals(miniHeaderBytes, other.miniHeaderBytes))
         return false;
      if (numberDialled != other.numberDialled)
         return false;
      if (routingType != other.routingType)
         return false;
      if (tcpPort != other.tcpPort)
         return false;
      if (terminalId == null)
      {
         if (other.terminalId != null)
            return false;
      }
      else if (!terminalId.equals(other.terminalId))
         return false;
      if (userId != other.userId)
         return false;
      return true;
   }

   /**
    * The genericDataLength label prints genericDataSize.
    */
   @Override
   public String toString()
   {
      StringBuilder builder = new StringBuilder();
      builder.append("ServerRouting [numberDialled=");
      builder.append(numberDialled);
      builder.append(", miniHeaderBytes=");
      builder.append(Arrays.toString(miniHeaderBytes));
      builder.append(", miniHeader=");
      builder.append(miniHeader);
      builder.append(", userId=");
      builder.append(userId);
      builder.append(", ipAddress=");
      builder.append(Arrays.toString(ipAddress));
      builder.append(", conversationId=");
      builder.append(conversationId);
      builder.append(", routingType=");
      builder.append(routingType);
      builder.append(", tcpPort=");
      builder.append(tcpPort);
      builder.append(", terminalId=");
      builder.append(terminalId);
      builder.append(", genericDataLength=");
      builder.append(genericDataSize);
      builder.append(", genericData=");
      builder.append(genericData);
      builder.append("]");
      return builder.toString();
   }




}
