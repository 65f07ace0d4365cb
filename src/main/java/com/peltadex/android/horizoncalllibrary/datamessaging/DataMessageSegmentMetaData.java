/*
 * Decodes a metadata segment made of a little-endian 8-byte user extension followed by an optional
 * friendly name, stored as a 4-byte length and then that many UTF-8 bytes. The getters and
 * toString expose the two decoded fields.
 */
package com.peltadex.android.horizoncalllibrary.datamessaging;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class DataMessageSegmentMetaData extends DataMessageSegment{
    protected long userExt;
    protected String friendlyName;

    public DataMessageSegmentMetaData(byte[] bytes) {
        super(DataMessageSegmentType.MetaData.getProtocolValue(), bytes);
    }

    @Override
    protected void HandleBytes(byte[] bytes) {
        ByteBuffer buf=ByteBuffer.wrap(bytes);
        buf.order(ByteOrder.LITTLE_ENDIAN);

        // Reads the first 8 bytes; a payload shorter than 8 bytes makes getLong throw
        // BufferUnderflowException.
        userExt = buf.getLong();

        // The name is optional: if fewer than 4 bytes follow the extension, there is no length
        // prefix and the name becomes empty.
        if(buf.remaining() >= 4) {
            int strlen = buf.getInt();
            // Checks the length before allocating. For example, a 12-byte payload leaves 0 bytes
            // after the prefix, so any strlen above 0 gives an empty name.
            if (strlen < 0 || strlen > buf.remaining()) {
                this.friendlyName = "";
                return;
            }
            byte [] str = new byte[strlen];
            buf.get(str, 0, strlen);
            try {
                this.friendlyName = new String(str, "UTF-8");
            }
            catch (Exception e)
            {
                this.friendlyName = "";
            }
        } else {
            this.friendlyName = "";
        }
    }

    @Override
    public String toString() {
        return String.valueOf(this.userExt);
    }

    public long getUserExt() { return this.userExt; }
    /**
     * Returns an empty string while friendlyName is still null.
     */
    public String getFriendlyName() { return (this.friendlyName == null) ? "" : this.friendlyName;}

    @Override
    public String GetTypeString() {
        return "MetaData";
    }
}
