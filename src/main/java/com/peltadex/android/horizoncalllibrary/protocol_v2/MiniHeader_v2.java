/*
 * Builds and reads the 12-byte prefix of a v2 message: a four-byte marker, a version, a device
 * class and the length of the bytes that follow. Header_v2 creates one from the size of its
 * remaining bytes and copies its data in front of them. The byte-array constructor wraps received
 * bytes, and ValidateHeader checks the marker.
 */
package com.peltadex.android.horizoncalllibrary.protocol_v2;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

public class MiniHeader_v2
{
    public static final int Length = 12;

    public static final int version = 0x02020200;

    public static final short DeviceClass = 4;

    public byte[] data = new byte[Length];

    public byte instruction;

    public MiniHeader_v2(short messageLength)
    {
        ByteBuffer buffer = ByteBuffer.wrap(data);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        
        buffer.put((byte)0x8c);
        buffer.put((byte)0x9e);
        buffer.put((byte)0x8e);
        buffer.put((byte)0x9e);
        
        // Written little-endian, so the version goes out as 00 02 02 02 in bytes 4 to 7, the
        // device class as 04 00 in bytes 8 and 9, and the length in bytes 10 and 11; a length of
        // 75 becomes 4B 00.
        buffer.putInt(version);
        buffer.putShort(DeviceClass);
        buffer.putShort(messageLength);
    }

    /**
     * Keeps the given array itself rather than a copy and takes byte 5 as the instruction, so it
     * needs at least 6 bytes; the length-based constructor leaves instruction at 0.
     */
    public MiniHeader_v2(byte[] data)
    {
        this.data = data;
        this.instruction = data[5];
    }

    public boolean ValidateHeader()
    {
        // Checks the marker in the order the constructor writes it: byte 0 against 0x8c, and
        // bytes 1 to 3 against -0x62, -0x72, -0x62. Only a match here returns true.
        if ((this.data[0] == (byte) 0x8c) && (this.data[1] == (byte) -0x62)
                && (this.data[2] == (byte) -0x72)
                && (this.data[3] == (byte) -0x62))
            return true;

        return false;
    }

    @Override
    public String toString()
    {
        return "MiniHeader_v2 [data=" + Arrays.toString(data)
                + ", instruction=" + instruction + "]";
    }

    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = 1;
        result = prime * result + Arrays.hashCode(data);
        result = prime * result + instruction;
        return result;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        MiniHeader_v2 other = (MiniHeader_v2) obj;
        if (!Arrays.equals(data, other.data))
            return false;
        if (instruction != other.instruction)
            return false;
        return true;
    }
}
