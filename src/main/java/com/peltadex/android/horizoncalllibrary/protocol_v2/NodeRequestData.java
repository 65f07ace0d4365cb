/*
 * Holds header bytes that subclasses set and hands them out unchanged through GetHeader.
 */
package com.peltadex.android.horizoncalllibrary.protocol_v2;

public class NodeRequestData
{
    protected byte[] headerBytes;

    public byte[] GetHeader()
    {
        return this.headerBytes;
    }
}
