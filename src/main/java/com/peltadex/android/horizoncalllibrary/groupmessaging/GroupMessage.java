/*
 * Encodes a group message as a little-endian byte array of a type byte, an int member count and
 * one long per member, and decodes such an array back into those fields in the same order. Two
 * static helpers turn any Serializable object into a string and back through Java object
 * serialization.
 */
package com.peltadex.android.horizoncalllibrary.groupmessaging;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

public class GroupMessage implements Serializable {
    private static final long serialVersionUID = 1001L;

    protected byte   type;
    protected int    count;
    /**
     * Kept as the caller's list, not a copy; it is null when null was passed, and count then stays
     * at 0.
     */
    protected List<Long> members;

    protected final static int  Size = 15;

    public GroupMessage(byte type, List<Long> members) {
        this.type = type;
        if (members != null) {
            count = members.size();
            this.members = members;
        }
    }

    /**
     * Needs at least five bytes, or ByteBuffer throws BufferUnderflowException, as it also does
     * when count exceeds the longs present; a count of zero or less gives an empty list.
     */
    public GroupMessage(byte[] data) {
        ByteBuffer message = ByteBuffer.wrap(data);
        message.order(ByteOrder.LITTLE_ENDIAN);
        type = message.get();
        count = message.getInt();
        members = new ArrayList<Long>();

        for (int i=0; i<count; i++) {
            Long userext = message.getLong();
            this.members.add(userext);
        }
    }

    public byte GetType() {
        return type;
    }

    public int GetCount() {
        return count;
    }

    public List<Long> GetMembers() {
        return members;
    }

    public byte[] GetData() {

        ByteBuffer message;
        // Two members give 5 + 2 * 8 = 21 bytes; with no members only the type byte is written.
        if (count > 0) {
            // type byte + count int + one long per member
            int bufferSize = count * 8 + 5;
            message = ByteBuffer.allocate(bufferSize);
            message.order(ByteOrder.LITTLE_ENDIAN);
            message.put(this.type);
            message.putInt(this.count);

            for (Long userExt : members) {
                message.putLong(userExt);
            }
        } else {
            byte[] b = new byte[1];
            message = ByteBuffer.wrap(b);
            message.order(ByteOrder.LITTLE_ENDIAN);
            message.put(this.type);
        }
        return message.array();
    }

    public static Object fromString(String serialisedObject) throws IOException, ClassNotFoundException {
        // ISO-8859-1 maps each byte to one char and back, so bytes written by toString survive the
        // round trip.
        byte[] data = serialisedObject.getBytes("ISO-8859-1");
        ByteArrayInputStream bis = new ByteArrayInputStream(data);
        ObjectInputStream deSerializer = new ObjectInputStream( bis );
        Object object = deSerializer.readObject();
        deSerializer.close();
        return object;
    }

    public static String toString(Serializable serializableObject) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        ObjectOutputStream serializer = new ObjectOutputStream( bos );
        serializer.writeObject(serializableObject);
        serializer.flush();
        serializer.close();

        String str = bos.toString("ISO-8859-1");
        return str;
    }
}
