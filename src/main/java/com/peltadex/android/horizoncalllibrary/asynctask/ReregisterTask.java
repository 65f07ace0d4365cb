/*
 * Sends a stored extension and PIN as credentials to the reregister page and, on a Success reply,
 * provisions the device from the reply. ParseJSONArray reads the node id, keys, billing id,
 * terminal id, coordinates, global credit flag and optional base port. It hands them to
 * ParseValues, which resolves the server addresses, writes everything into Preferences, triggers
 * reregistration and then, through ActivateApp, marks the app configured and closes the register
 * screen. onPostExecute finishes the calling activity and starts the contact and group membership
 * checker tasks on success, or shows an error dialog. Text_Response is static, so the last message
 * read is shared by every instance.
 */
package com.peltadex.android.horizoncalllibrary.asynctask;

import android.app.Activity;

import com.peltadex.android.horizoncalllibrary.Preference;
import com.peltadex.android.horizoncalllibrary.Preferences;
import com.peltadex.android.horizoncalllibrary.R;
import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.dialogs.AlertDialogOk;
import com.peltadex.android.horizoncalllibrary.layout.MainActivity;
import com.peltadex.android.horizoncalllibrary.layout.NewRegisterActivity;
import com.peltadex.android.horizoncalllibrary.network.ServerHub;
import com.peltadex.android.horizoncalllibrary.network_v2.DNSHelper;
import com.peltadex.android.horizoncalllibrary.network_v2.NodeRequestHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReregisterTask extends AbstractRESTfulTask
{
	/**
	 * Filled once from a string resource in the static initializer, so MainActivity.getInstance()
	 * must already return an activity when this class first loads.
	 */
	protected static final String ReregisterPage;
	
	protected static final String HeaderResult = "Result";	
	protected static final String HeaderMessage = "Message";
	
	protected static final String HeaderCreditBalance = "CreditBalance";
	protected static final String HeaderCordX = "CordX";	
	protected static final String HeaderCordY = "CordY";	
	protected static final String HeaderGPC = "GPC";
	
	protected static final String HeaderCLI = "Cli";
	protected static final String HeaderPIN = "Pin";
	protected static final String HeaderDownloadToken = "DownloadToken";
	protected static final String HeaderSecurityToken = "SecurityToken";
	protected static final String HeaderDeviceInfo = "DeviceInfo";
	protected static final String HeaderTerminalType = "TerminalType";
	protected static final String HeaderDeviceId = "DeviceId";
	protected static final String HeaderTerminalId = "TerminalId";	
	protected static final String BrandName = "BrandName";
	protected static final String NodeBasePort = "NodeBasePort";		
	
	protected static final String HeaderNodeId = "NodeId";
	protected static final String HeaderBillingId = "BillingId";
	protected static final String HeaderSecKey1 = "SecKey1";
	protected static final String HeaderSecKey2 = "SecKey2";
	protected static final String HeaderSecKey3 = "SecKey3";
	
	protected static final String Response_Success = "Success";
	protected static final String Response_Error = "Error";
		
	protected String userExt;
	protected String userPin;
	
	/**
	 * Starts as null, so a failure dialog before any reply message has been read carries no text.
	 */
	protected static String Text_Response = null;
	
	private final String logTag = ReregisterTask.class.getName();
			
	static 
	{
		ReregisterPage = MainActivity.getInstance().getResources().getString(R.string.reregister_page);		
	}
		
	/**
	 * The extension and PIN are kept as strings and sent back as strings in GetPostData.
	 */
	public ReregisterTask(final Activity activity, final String userExt, final String userPin)
	{
		super(activity, ReregisterPage, true);
		this.userExt = userExt;
		this.userPin = userPin;
	}
		
	/**
	 * Runs at the end of a successful ParseValues: the configured flag is set before the register
	 * screen is closed.
	 */
	protected void ActivateApp()
	{
		Preferences.setBoolean(Preference.AlreadyConfigured, true);		
	    NewRegisterActivity.Close();			
	}
	
	@Override
	protected void onPostExecute(final Integer result)
	{
		super.onPostExecute(result);
		
		// Follow-up work runs only when the activity still exists and is not finishing. Finishing
		// it first keeps a second success from starting the checker tasks again.
		if(result.intValue() == STATUS_OK)
		{
			if(ActivityNotNull())
			{
				if(!GetActivity().isFinishing())
				{
					GetActivity().finish();
					
					// Both checker tasks are bound to MainActivity.instance and not the finished
					// activity, so they outlive the screen that started them.
					BulkContactCheckerTask2 task = new BulkContactCheckerTask2(MainActivity.instance, false, false);
					task.Execute();
					
					GroupMembershipsCheckerTask task2 = new GroupMembershipsCheckerTask(MainActivity.instance, false);
					task2.Execute();
					
				}
			}
		}
		else
		{
			// ERROR_SERVER shows the generic server error; other failures show the last reply
			// message, which may still be null.
			if(result.intValue() == ERROR_SERVER)
			{
				if(activity != null && !activity.isFinishing())
				{
					final AlertDialogOk alertDialog = new AlertDialogOk(activity, "", Error_Server_Error);
					alertDialog.Show();
				}
			}
			else
			{
				if(activity != null && !activity.isFinishing())
				{
					final AlertDialogOk alertDialog = new AlertDialogOk(activity, "", Text_Response);
					alertDialog.Show();
				}
			}
		}
	}
	
	protected JSONArray GetPostData() throws JSONException
	{
		final JSONObject params = new JSONObject();
		// The download token, security token, terminal type, device id and terminal id are always
		// sent as zero or empty. Only the extension, PIN, device info and brand name vary.
		final int downloadToken = 0;
		final String securityToken = "";
		final int TerminalType = 0;
		final int deviceID = 0;		
		final String TerminaID = "";		
		final String deviceInfo = NodeRequestHelper.GetPhoneData();
				
		// String.valueOf turns a null extension or PIN into the text "null" instead of throwing.
		params.put(HeaderCLI, String.valueOf(this.userExt));
		params.put(HeaderPIN, String.valueOf(this.userPin));
		params.put(HeaderDownloadToken, downloadToken);
		params.put(HeaderSecurityToken, securityToken);
		params.put(HeaderTerminalType, TerminalType);
		params.put(HeaderDeviceId, deviceID);		
		params.put(HeaderTerminalId, TerminaID);
		params.put(HeaderDeviceInfo, deviceInfo);
		params.put(BrandName, Session.BrandName);
		
		final JSONArray array = new JSONArray();	      
		array.put(params);
		
		return array;	
	}	
		
	protected int ParseJSONArray(final JSONArray jsonResult) throws JSONException
	{
		for (int i = 0; i < jsonResult.length(); i++) 
		{
	        final JSONObject jsonObject = jsonResult.getJSONObject(i);
	        ParseJSONArray(jsonObject);	             
		}
		
		return STATUS_OK;
	}
	
	protected int ParseJSONArray(final JSONObject jsonObject) throws JSONException
	{	         
		// A missing or non-string Result throws and is not caught, so the exception leaves this
		// method.
		final String result = (String) jsonObject.get(HeaderResult);

        try
        {
        	Text_Response = (String) jsonObject.get(HeaderMessage);
        }
        catch(final Exception ex)
        {
        	Session.logMessage(logTag, "Null message", ex);
        }

        if(result.equalsIgnoreCase(Response_Success))
        {       
        	// With org.json, each of these getters throws JSONException when its key is missing or
        	// cannot be converted. That makes every one of these fields required in a Success
        	// reply, including CreditBalance, which is read here but not passed on.
        	double creditBalance = jsonObject.getInt(HeaderCreditBalance);
            
        	final long networkId = jsonObject.getInt(HeaderNodeId);
    		final long userExt = jsonObject.getLong(HeaderCLI);
    		final long userPin = jsonObject.getLong(HeaderPIN);
    		final long billingId = jsonObject.getLong(HeaderBillingId);
    		final String networkServer = jsonObject.getString(HeaderTerminalId);       		
    		final long key1 = jsonObject.getLong(HeaderSecKey1);    		
    		final long key2 = jsonObject.getLong(HeaderSecKey2);    		
    		final long key3 = jsonObject.getLong(HeaderSecKey3);    		
    		final String gpsLat = jsonObject.getString(HeaderCordX);    		
    		final String gpsLong = jsonObject.getString(HeaderCordY);    		
    		final boolean usesGPC = jsonObject.getBoolean(HeaderGPC);   		

    		int basePort = 0;    		
    		// NodeBasePort is the only optional field. When it is absent basePort stays 0, and
    		// ParseValues then stores 3010.
    		if(jsonObject.has(NodeBasePort))
    		{
    			basePort = jsonObject.getInt(NodeBasePort);
    		}
    		    		
    		// The status returned by ParseValues is not checked, so this path still returns
    		// STATUS_OK.
    		ParseValues(networkId, userExt, userPin, networkServer, billingId, key1, key2, key3, basePort, gpsLat, gpsLong, usesGPC);
    		
        }
        else
        {    	
            if(Text_Response != null)
        	{
        		ShowMessageWithOk(Text_Response);
        	}
            else
            {
            	return ERROR_SERVER;
            }        		
        }         
  
        return STATUS_OK;		
	}

	/**
	 * Shares its logic with RegisterTask.ParseValues but takes no device id or phone number, so
	 * those preferences keep whatever values they already had.
	 */
	protected int ParseValues(final long nodeId, final long userExt, final long userPin, final String terminalID, 
			final long billingID, final long secKey1, final long secKey2, final long secKey3, final int basePort, 
			final String gpsLat, final String gpsLong, final boolean usesGPC)
	{
		int httpResponse = ERROR_SERVER;
		
		try
		{
			// Both addresses are derived from the node id and written to the static ServerHub
			// fields first; the same values are persisted further down.
			ServerHub.ServerIP = DNSHelper.ipFromNodeId(nodeId);
			ServerHub.ServerIPFailover = DNSHelper.failoverIpFromNodeId(nodeId);
			Preferences.setLong(Preference.NodeID, nodeId);
			Preferences.setLong(Preference.UserExt, userExt);
			Preferences.setLong(Preference.UserPIN, userPin);
			Preferences.setString(Preference.TerminalID, terminalID);
			Preferences.setLong(Preference.BillingID, billingID);
			Preferences.setLong(Preference.TerminalPin1, secKey1);
			Preferences.setLong(Preference.TerminalPin2, secKey2);
			Preferences.setLong(Preference.TerminalPin3, secKey3);
			boolean isV2 = Preferences.getBoolean(Preference.IsV2);	
			isV2 = true;
			Preferences.setBoolean(Preference.IsV2, isV2);
			Preferences.setLong(Preference.UserCID, 0);
			Preferences.setString(Preference.UserDIDList, "");
			Preferences.setBoolean(Preference.CaptureSMS, true);
			Preferences.setBoolean(Preference.SendTypingAndSeen, true);
			Preferences.setBoolean(Preference.SendTypingAndSeenSet, true);
			Preferences.setInt(Preference.RejoinPause, 2);
			Preferences.setInt(Preference.SendReceivedDelta, 60000);
			Preferences.setBoolean(Preference.UsesGlobalPhoneCredit, usesGPC);
			
			Preferences.setString(Preference.ServerIP, ServerHub.ServerIP);
			Preferences.setString(Preference.ServerIPFailover, ServerHub.ServerIPFailover);
							
			// For example, a reply without NodeBasePort arrives here as 0 and stores 3010, while
			// 5060 is stored as is.
			if(basePort > 0)
			{
				try
				{
					Preferences.setInt(Preference.BasePort, basePort);
				}
				catch(final NumberFormatException nfe)
				{
					Session.logMessage(logTag,"Base Port was not an integer", nfe);
					Preferences.setInt(Preference.BasePort, 3000);
				}						
			}
			else
			{//default to port 3010
				Preferences.setInt(Preference.BasePort, 3010);
			}
							
			// Null coordinates leave the saved value unchanged, and unparseable text such as an
			// empty string resets it to 0.0.
			if(gpsLat != null)
			{//if the server sent the gps lat then set it or clear the old value
				try
				{
					float flGPSLat = Float.parseFloat(gpsLat);
					Preferences.setFloat(Preference.GPSLatitude, flGPSLat);
				}
				catch(final NumberFormatException e)
				{
					Preferences.setFloat(Preference.GPSLatitude, 0.0f);
				}						
			}
			
			if(gpsLong != null)
			{//if the server sent the gps long then set it or clear the old value
				try
				{
					float flGPSLong = Float.parseFloat(gpsLong);
					Preferences.setFloat(Preference.GPSLongitude, flGPSLong);
				}
				catch(final NumberFormatException e)
				{
					Preferences.setFloat(Preference.GPSLongitude, 0.0f);
				}
			}

			// Reregistration is triggered only after every preference above has been written;
			// ActivateApp then closes the register screen.
			MainActivity.triggerReregistration();
			
			ActivateApp();
			
			httpResponse = STATUS_OK;	
		}
		catch(final NumberFormatException nfe)
		{
			// This catch must precede IllegalArgumentException because it is a subclass. Both give
			// ERROR_SERVER, and ActivateApp is skipped.
			Session.logMessage(logTag, "Invalid parameter format. Auto-provision failed.");
			httpResponse = ERROR_SERVER;
		}
		catch(final java.lang.IllegalArgumentException e)
		{
			httpResponse = ERROR_SERVER;
		}

		return httpResponse;
	}

}
