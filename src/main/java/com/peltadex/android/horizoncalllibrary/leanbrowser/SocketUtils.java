/*
 * Static stream helpers: a four-byte integer read that reports success and value as a "bool;int"
 * string, a whole-array write, an offset write, and an exact-length read loop. Failures are logged
 * and turned into false or null returns instead of being thrown. sendBytes also refuses to write
 * when the user's real-time minimum units reach the credit balance, and returns false in that case
 * just as it does for an I/O error.
 */
package com.peltadex.android.horizoncalllibrary.leanbrowser;

import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.network.ServerHub;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SocketUtils
{
    private static String logTag = SocketUtils.class.getName();
    
    /**
     * Returns "true;<value>" after reading exactly four bytes and decoding them with
     * MacsClient.getInt. Returns "false;<result>", echoing the caller's result, when nothing is
     * read or the stream ends early, and returns null on an IOException.
     */
    public static String receiveInt32(InputStream soket, byte[] data, int result)
    {
    	int dataReadIn = 0;
        try 
        {
            
        	boolean isSuccess = false;
        	// read the 32-bit data into the 'data' array and store the size in 'dataReadIn'
            dataReadIn = soket.read(data, 0, 4);
            
            
            // A first read of 0 or -1 skips the loop and reports false with result unchanged; a
            // short first read, say 2 bytes, leaves the loop to fetch the other 2.
            if (dataReadIn > 0)
            {
                while (dataReadIn < 4)
                {
                	
                    int read = soket.read(data, dataReadIn, 4 - dataReadIn);
                    
                    if (read <= 0)
                    {
                        // An early end partway through the integer returns false, and data may
                        // hold a partial value.
                        return String.valueOf(false) + ";" + result;
                    }
                    
                    dataReadIn += read;
                }
                result = MacsClient.getInt(data, 0);
                isSuccess = true;
            }
            return String.valueOf(isSuccess) + ";" + result;
        } 
        catch (IOException e) 
        {
            Session.logMessage(logTag, "receiveInt32: " + e, e);
        	e.printStackTrace();
        }
        return null;
    }
    
    public static boolean send(OutputStream socket, byte[] data)
    {
        boolean result = false;
        try 
        { 
            socket.write(data);
            result = true; 
        } 
        catch (IOException e) 
        {
            Session.logMessage(logTag, "send: " + e, e);
        	e.printStackTrace();
         }

        
        return result;
    }
    
    public static boolean sendBytes(OutputStream socket, byte[] data, int offset, int size)
    {
        boolean result = false;

        // The write is skipped when the minimum units are at or above the balance, e.g. a minimum
        // of 5 with a balance of 5 blocks the send.
        if (ServerHub.userInfo.getMinUnitsRealTime() >= ServerHub.userInfo.GetCreditBalance())
            result = false;
        else
        {
            try 
            { 
            	Session.logMessage(logTag, offset + "--" + size);
                socket.write(data, offset, size);
                result = true; 
            } 
            catch (IOException e) 
            {
            	e.printStackTrace();
            	Session.logMessage(logTag, "" + e);
            }
         } 
        
        return result;
        }
    
    /**
     * Fills data[0, size). Returns false on a zero-byte read, end of stream or an exception, and
     * the array may then be partly filled.
     */
    public static boolean receiveBytes(InputStream socket, byte[] data, int size)
    {
        // read exactly 'size' bytes into 'data'
        boolean result = false;
        int offset = 0;
        int totalOffset = offset + size;
        
        // Short reads are normal for streams, so the loop continues at the advanced offset; e.g.
        // size 8 with reads of 3 and 5 ends at offset 8. A size of 0 skips the loop and returns
        // true.
        while (offset < totalOffset)
        {
            try
            {
            	// read up to the remaining size; 'readSize' is the actual number of bytes read
                int readSize = socket.read(data, offset, totalOffset - offset);
                
                if (readSize <= 0)
                {
                    return result;
                }
                
               	offset += readSize;
            }
            catch(Exception e)
            {
            	Session.logMessage(logTag, "receiveBytes: " + e, e);
            	e.printStackTrace();
                return result;
            }
        }
		result = true;
        
        return result;
    }
}
