/*
 * Static entry points that wrap each server operation (registration, registration lookup, data and
 * SMS delivery, extension check, call reservation) in a request object, send it, and return a
 * NodeStatus or NodeResponse. Call setup keeps static state shared by all callers. V2_Reserve
 * stores the in-flight request in activeCall, so CancelActiveCall can stop it while V2_Reserve is
 * still blocked. It also stores the connected-call outcome in connectedCallDetails for
 * getConnectedCallDetails.
 */
package com.peltadex.android.horizoncalllibrary.network;

import com.peltadex.android.horizoncalllibrary.Preference;
import com.peltadex.android.horizoncalllibrary.Preferences;
import com.peltadex.android.horizoncalllibrary.ReserveNodeType;
import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.network_v2.CheckIfRegisteredNodeRequest;
import com.peltadex.android.horizoncalllibrary.network_v2.CheckUserExtNodeRequest;
import com.peltadex.android.horizoncalllibrary.network_v2.NodeResponse;
import com.peltadex.android.horizoncalllibrary.network_v2.NodeStatus;
import com.peltadex.android.horizoncalllibrary.network_v2.PutDataNodeRequest;
import com.peltadex.android.horizoncalllibrary.network_v2.RegisterNodeRequest;
import com.peltadex.android.horizoncalllibrary.network_v2.ReserveNodeRequest;
import com.peltadex.android.horizoncalllibrary.network_v2.SMSNodeRequest;
import com.peltadex.android.horizoncalllibrary.network_v2.UdpDetails;
import com.peltadex.android.horizoncalllibrary.protocol_v2.RawDataMessage_v2;

import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

public class ServerHub_v2
{
	private static final String logTag = ServerHub_v2.class.getName();		
	public static final int DefaultBasePort = 3010;
	
	private static UdpDetails connectedCallDetails;	
	public static ReserveNodeRequest activeCall;
	protected static boolean cancelCalling;
	
	public static UdpDetails getConnectedCallDetails() 
	{
		return connectedCallDetails;
	}
	
	public static void CancelActiveCall()
	{
		// Reads the field once, so the null check and the cancel act on the same request even if
		// activeCall is reassigned in between. Clearing it first means a repeated call finds null
		// and does nothing.
		ReserveNodeRequest call = activeCall;
		if(call != null)
		{
			activeCall = null;
			call.cancelAllExceptWinner();
		}
	}

	public static NodeStatus V2_RegisterRequest(long userExt, boolean isRefresh, boolean isReregister)
	{
		RegisterNodeRequest request = new RegisterNodeRequest(userExt, isRefresh, isReregister);
		return request.SendRequest();
	}
	
	public static long[] V2_CheckIfRegistered(Long[] userExts)
	{	
		// Null means the request did not return OK; the results are read only on OK.
		long[] registeredUserExts = null;
		CheckIfRegisteredNodeRequest request = new CheckIfRegisteredNodeRequest(0L, userExts);
		NodeStatus status = request.SendRequest();
		if(status == NodeStatus.OK)
		{
			registeredUserExts = request.GetResults();
		}
			
		return registeredUserExts;
	}
	
	public static NodeResponse V2_PutDataMessage(long destinationUserExt, RawDataMessage_v2 message, int origin, long headerUUID)
	{
		PutDataNodeRequest putDataNodeRequest = new PutDataNodeRequest(destinationUserExt, message, origin, headerUUID);
		// The NodeStatus from SendRequest is dropped; callers read the outcome from the returned
		// NodeResponse.
		putDataNodeRequest.SendRequest();
		return putDataNodeRequest.getNodeResponse();
	}
	
	public static NodeStatus V2_PutUserSMS(long destinationUserExt, String message)
	{
		SMSNodeRequest smsNodeRequest = new SMSNodeRequest(destinationUserExt, message);
		NodeStatus status = smsNodeRequest.SendRequest();
		NodeResponse nodeResponse = smsNodeRequest.getNodeResponse();
		
		// The first generic data entry holds ';'-separated fields. If the first field starts with
		// "-11", the result becomes NoCredit: "-11;x" gives NoCredit, while "0;x" keeps the status
		// from SendRequest.
		List<String> returnData = nodeResponse.getGenericData();		
		if(returnData != null && returnData.size() > 0 )
		{
			String results = returnData.get(0);
			String [] subresults = results.split(";");
			
			if(subresults.length > 0)
			{
				String successCode = subresults[0];
				
				if(successCode.startsWith("-11"))
				{
					status = NodeStatus.nodeStatusFromProtocolValue(NodeStatus.NoCredit.getProtocolValue()); 
				}
			}
		}
		
		return status;
	}
	
	public static NodeStatus V2_CheckUserExt(long userExt)
	{
		CheckUserExtNodeRequest checkUserExtNodeRequest = new CheckUserExtNodeRequest(userExt);
		return checkUserExtNodeRequest.SendRequest();
	}
	
	public static NodeStatus V2_Reserve(String numberDialledString, boolean allowLine, BlockingQueue<Integer> triggerRingingQueue, boolean isForcedCollectCall, String advertId)
	{							
		NodeStatus status;
		cancelCalling = false;									
				
		try
		{
			// If ParseNumberDialled throws, or the wait on the queue is interrupted, control lands
			// in the catch and the result is Error.
			long destinationUserExt = ServerHub.ParseNumberDialled(numberDialledString);			
									
			ReserveNodeRequest call = new ReserveNodeRequest(destinationUserExt, allowLine, triggerRingingQueue, isForcedCollectCall, advertId, ReserveNodeType.Call);
			// Published before sending so CancelActiveCall can reach this request while
			// SendRequest or the ringing wait blocks; it is left set after the method returns.
			activeCall = call;
			status = call.SendRequest();
			// A status other than OK is returned unchanged, and connectedCallDetails keeps
			// whatever an earlier call left there.
			if(status == NodeStatus.OK)
			{				
				BlockingQueue<UdpDetails> conntectedCallQueue =	call.getConnectedCallQueue();						
				// poll returns null if nothing arrives within RingingTimeout seconds. Null and the
				// ABORTED sentinel both map to Cancel, and that value stays in
				// connectedCallDetails.
				connectedCallDetails = conntectedCallQueue.poll(Preferences.getInt(Preference.RingingTimeout), TimeUnit.SECONDS);
				
				if (connectedCallDetails != null && connectedCallDetails != UdpDetails.ABORTED)
				{
					// Sentinels are compared by identity: a caller timeout gives NoAnswer, a
					// callee timeout NotAvailable, and busy gives ReserveBusy. Any other
					// UdpDetails is a real connection.
					if (connectedCallDetails == UdpDetails.ABORTED_TIMEOUT_CALLER)
					{
						status = NodeStatus.NoAnswer;
					}
					else if (connectedCallDetails == UdpDetails.ABORTED_TIMEOUT_CALLEE)
					{
						status = NodeStatus.NotAvailable;
					}
					else if (connectedCallDetails == UdpDetails.ABORTED_BUSY)
					{
						status = NodeStatus.ReserveBusy;
					}
					else
					{
						// A real connection won, so the request's other outstanding attempts are
						// cancelled before reporting Reserved.
						call.cancelAllExceptWinner();
						status = NodeStatus.Reserved;
					}
				}	
				else
				{
					status = NodeStatus.Cancel;					
				}
			}
								
	    } catch (Exception ex)
	    {
	    	Session.logMessage(logTag, "ClientRouting", ex);
	    	status = NodeStatus.Error;
	    }	    		    	
	    	    	
    	return status;
	}
}
