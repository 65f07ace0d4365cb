/*
 * Builds a fixed 32-byte Ringing packet: the MiniHeader for the Ringing instruction, the session
 * id as conversation id, the number to reserve and the terminal id's raw bytes. The bytes are
 * written once in the constructor, and the setters change the fields only, not the contents of
 * data.
 */
package com.peltadex.android.horizoncalllibrary.protocol;

import com.peltadex.android.horizoncalllibrary.Session;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class Ringing
{
  private static final String logTag = Ringing.class.getName();
  
  private MiniHeader miniHeader;
  private long       conversationId;
  private long       numberToReserve;
  private String     terminalId;
  
  /**
   * Bytes left after the terminal id stay zero.
   */
  private byte data[] = new byte[32];
  
  public Ringing(long sessionId, long numberToReserve, String terminalId)
  {
    try
    {
      // If UTF-8 is reported unsupported the field stays null, but the packet is still built
      // below.
      this.terminalId = new String(terminalId.getBytes(), "UTF-8");
    }
    catch (UnsupportedEncodingException e)
    {
      Session.logMessage(logTag, "Error converting terminal id to utf 8 encoding");
    }
    ByteBuffer buffer = ByteBuffer.wrap(data);
    buffer.order(ByteOrder.LITTLE_ENDIAN);
    miniHeader = new MiniHeader(InstructionsTerminal.Ringing);
    this.conversationId = sessionId;
    buffer.put(miniHeader.data);
    buffer.putLong(sessionId); //conversationId
    buffer.putLong(numberToReserve);
    // Uses the platform default charset; terminal id bytes beyond the space left in the 32-byte
    // buffer throw BufferOverflowException.
    buffer.put(terminalId.getBytes());
  }

  public MiniHeader getMiniHeader()
  {
    return miniHeader;
  }

  public void setMiniHeader(MiniHeader miniHeader)
  {
    this.miniHeader = miniHeader;
  }

  public long getSessionId()
  {
    return conversationId;
  }

  public void setSessionId(long sessionId)
  {
    this.conversationId = sessionId;
  }

  public long getNumberToReserve()
  {
    return numberToReserve;
  }

  public void setNumberToReserve(long numberToReserve)
  {
    this.numberToReserve = numberToReserve;
  }

  public String getTerminalId()
  {
    return terminalId;
  }

  public void setTerminalId(String terminalId)
  {
    this.terminalId = terminalId;
  }

  public byte[] getData()
  {
    return data;
  }

  public void setData(byte[] data)
  {
    this.data = data;
  }
}
