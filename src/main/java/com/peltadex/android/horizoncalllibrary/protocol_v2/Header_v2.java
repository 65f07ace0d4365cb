/*
 * Builds the bytes of a v2 message header and can read one back. The building constructors, of
 * which the two shorter ones pass no file size and no generic entries to the full one, first work
 * out the total size. They then write a MiniHeader_v2 prefix, the instruction, identity and
 * location values taken from Preferences, the generic entries and the registration data, and
 * finally a signature over every preceding byte. The byte-array constructor reads the mini header,
 * user extension, terminal id and billing id back from a received array.
 */
package com.peltadex.android.horizoncalllibrary.protocol_v2;

import com.peltadex.android.horizoncalllibrary.Preference;
import com.peltadex.android.horizoncalllibrary.Preferences;
import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.protocol.LibSec;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.NoSuchAlgorithmException;

public class Header_v2
{
    private static final String logTag = Header_v2.class.getName();

    protected static final int RegistrationFlag = 0;
    protected static byte zeroBytes = 0;
    /**
     * Zero-length list passed by the shorter constructors, so getGenericSizes returns an empty
     * array and no entries are written.
     */
    protected static byte[][] emptyBytes = new byte[zeroBytes][zeroBytes];
    private byte[] data;
    public byte[] terminalId = new byte[10];
    public MiniHeader_v2 miniHeader;
    public long userext;
    public String terminalString;
    public long billingId;

    private static final int SignatureSize = 20;

    /**
     * Reads little-endian: 6 mini-header bytes, an 8-byte user extension, a 10-byte terminal id
     * and an 8-byte billing id, 32 bytes in all; a shorter array throws BufferUnderflowException.
     */
    public Header_v2(byte[] data)
    {
        ByteBuffer buffer = ByteBuffer.wrap(data);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        byte[] mHeader = new byte[6];
        buffer.get(mHeader);
        this.miniHeader = new MiniHeader_v2(mHeader);
        this.userext = buffer.getLong();
        buffer.get(this.terminalId);
        this.terminalString = new String(this.terminalId);
        this.billingId = buffer.getLong();
    }

    public Header_v2(byte[] salt, InstructionsNode inst,
            long destinationUserExtension, byte[] registrationData)
    {
        this(salt, inst, destinationUserExtension, 0, zeroBytes, emptyBytes,
                registrationData, false);
    }

    public Header_v2(byte[] salt, InstructionsNode inst,
            long destinationUserExtension, byte[] registrationData,
            boolean rerouted)
    {
        this(salt, inst, destinationUserExtension, 0, zeroBytes, emptyBytes,
                registrationData, rerouted);
    }

    /**
     * Gives 0 for a null entry; numGenericData must not exceed genericData.length, and a length
     * above 32767 wraps when cast to short.
     */
    private short[] getGenericSizes(byte[][] genericData, int numGenericData)
    {
        short[] genericSizes = new short[numGenericData];

        for (int i = 0; i < numGenericData; i++)
            genericSizes[i] = genericData[i] == null ? (short) 0
                    : (short) genericData[i].length;

        return genericSizes;
    }

    public Header_v2(byte[] salt, InstructionsNode inst,
            long destinationUserExtension, int fileSize, byte genericDataBytes,
            byte[][] genericData, byte[] registrationData, boolean rerouted)
    {
        int instruction;
        if (rerouted == true)
            instruction = inst.getIntValue()
                    | InstructionsNode.ReroutedFlag.getIntValue();
        else
            instruction = inst.getIntValue();

        short[] genericDataSizes = getGenericSizes(genericData, genericDataBytes);
        
        int sum = 0;
        for (int i = 0; i < genericDataSizes.length; i++)
            sum += genericDataSizes[i];

        // 55 is the fixed body written below, 4+10+8+8+4+4+2+2+8+4+1, and it holds only when the
        // terminal id encodes to exactly 10 bytes. Example: no entries and no registration data
        // give 75, an 87-byte array, with the signature in bytes 67 to 86.
        short miniHeaderSize = (short) (55 + sum + SignatureSize);
        
        // The 2-byte size prefixes are counted for every entry, as they are
        // written for every entry below.
        miniHeaderSize += genericDataSizes.length * 2;
        // Compound assignment narrows back to short, so the size is right only while the total
        // stays at most 32767.
        miniHeaderSize += registrationData.length;

        this.miniHeader = new MiniHeader_v2(miniHeaderSize);

        // The mini header's own 12 bytes are outside miniHeaderSize and are added here.
        this.setData(new byte[miniHeaderSize + MiniHeader_v2.Length]);

        ByteBuffer buffer = ByteBuffer.wrap(this.getData());
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        /**
         * GetValues
         */
        long userExt = Preferences.getLong(Preference.UserExt);
        String terminalIdString = Preferences
                .getString(Preference.TerminalID);
        long billingId = Preferences.getLong(Preference.BillingID);

        // These fields take the stored Preferences values, so the built header carries the locally
        // configured identity and not any value passed in.
        this.terminalId = terminalIdString.getBytes();
        this.billingId = billingId;
        this.userext = userExt;

        float lattitude = Preferences.getFloat(Preference.GPSLatitude);
        float longitude = Preferences.getFloat(Preference.GPSLongitude);
        short freeChannels = (short) 1;
        short totalChannelsDevice = (short) 1;

        buffer.put(this.miniHeader.data);
        buffer.putInt(instruction);
        buffer.put(this.terminalId);
        buffer.putLong(billingId);
        buffer.putLong(this.userext);
        buffer.putFloat(longitude);
        buffer.putFloat(lattitude);
        buffer.putShort(freeChannels);
        buffer.putShort(totalChannelsDevice);
        buffer.putLong(destinationUserExtension);

        buffer.putInt(fileSize);
        buffer.put(genericDataBytes);

        // Each entry is a 2-byte size followed by its bytes; a null or empty entry writes only a
        // size of 0.
        if (genericDataBytes > 0)
        {
            for (int i = 0; i < genericDataBytes; i++)
            {
                buffer.putShort(genericDataSizes[i]);
                if (genericDataSizes[i] > 0)
                {
                    DataMessageObfuscator obfuscator = new DataMessageObfuscator();
                    buffer.put(obfuscator.obfuscateByteArray(genericData[i]));
                }
            }
        }

        if (registrationData.length > 0)
            buffer.put(registrationData);

        int messageSize = miniHeaderSize + MiniHeader_v2.Length;
        // The signature covers everything except the reserved final 20 bytes, mini header
        // included. When the size sum matches what was written, the buffer position now equals
        // messageNoSigSize, so the signature lands in that slot.
        int messageNoSigSize = messageSize - SignatureSize;
        byte[] messageNoSig = new byte[messageNoSigSize];

        for (int i = 0; i < messageNoSigSize; i++)
            messageNoSig[i] = this.getData()[i];

        // A failure is only logged; the constructor still returns, and the last 20 bytes stay zero
        // as allocated.
        try
        {

            buffer.put(this.GetSignature(salt, messageNoSig));
        }
        catch (NoSuchAlgorithmException e)
        {

            Session.logMessage(logTag, "No Algo?", e);
        }
        catch (IOException e)
        {

            Session.logMessage(logTag, "IO Error?", e);
        }

    }

    /**
     * Combines the three terminal pins and the user PIN from Preferences with the salt. A result
     * longer than 20 bytes makes the constructor's put throw BufferOverflowException.
     */
    protected byte[] GetSignature(byte[] salt, byte[] data) throws NoSuchAlgorithmException, IOException
    {
        long pin1 = Preferences.getLong(Preference.TerminalPin1);
        long pin2 = Preferences.getLong(Preference.TerminalPin2);
        long pin3 = Preferences.getLong(Preference.TerminalPin3);
        long userPin = Preferences.getLong(Preference.UserPIN);

        return LibSec.CreateSignature_v2(data, salt, pin1, pin2, pin3, userPin);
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
