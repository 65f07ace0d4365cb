/*
 * Extends the group message encoding with one trailing invite-response byte, appended after the
 * bytes the base class produces.
 */
package com.peltadex.android.horizoncalllibrary.groupmessaging;

import java.io.Serializable;
import java.nio.ByteBuffer;
import java.util.List;

public class GroupMessageInvite extends GroupMessage implements Serializable{
    private static final long serialVersionUID = 2001L;

    public static final byte REJECT_INVITE = 0;
    public static final byte ACCEPT_INVITE = 1;

    protected byte inviteResponse;

    protected final static int Size = 15;


    public GroupMessageInvite(byte type, List<Long> owners) {
        super(type, owners);
        // -1 marks that no response is set; it is still appended as the last byte.
        inviteResponse = -1;
    }

    /**
     * Passes no members, so GetData yields the type byte followed by the response: two bytes in
     * all.
     */
    public GroupMessageInvite(byte type, byte response) {
        super(type, null);
        inviteResponse = response;
    }

    @Override
    public byte[] GetData() {
        byte[] data =  super.GetData();
        ByteBuffer buf = ByteBuffer.allocate(data.length + 1);
        buf.put(data);
        buf.put(inviteResponse);
        return buf.array();
    }
}
