/*
 * Builds a one-object JSON payload from a voucher code, a phone number made of a prefix plus a
 * number, the stored download token and the brand name. It then reads each reply object's Result
 * and Text fields. A Success result calls the OnSuccessfulRegister hook. Any other result shows
 * the reply text or reports ERROR_SERVER. onPostExecute turns a non-OK status into an OK dialog,
 * and ParseValues can write a full set of node and account settings into Preferences.
 * Text_Response is static, so the last reply text read by any instance is what the failure dialog
 * shows.
 */
package com.peltadex.android.horizoncalllibrary.asynctask;

import android.app.Activity;

import com.peltadex.android.horizoncalllibrary.AppStrings;
import com.peltadex.android.horizoncalllibrary.Preference;
import com.peltadex.android.horizoncalllibrary.Preferences;
import com.peltadex.android.horizoncalllibrary.R;
import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.dialogs.AlertDialogOk;
import com.peltadex.android.horizoncalllibrary.layout.MainActivity;
import com.peltadex.android.horizoncalllibrary.network.ServerHub;
import com.peltadex.android.horizoncalllibrary.network_v2.DNSHelper;
import com.peltadex.android.horizoncalllibrary.network_v2.NodeRequestHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RegisterTask extends AbstractRESTfulTask
{
	/**
	 * Resolved once from a string resource in the static initializer below, then passed to the
	 * base constructor by every instance.
	 */
	protected static final String RegisterPage;	
	protected static final String HeaderResult = "Result";	
	protected static final String HeaderDownloadToken = "DownloadToken";
	protected static final String HeaderPhoneNumber = "PhoneNumber";
	protected static final String HeaderVoucherCode = "VoucherCode";
	protected static final String HeaderDeviceId = "DeviceId";
	protected static final String HeaderText = "Text";
		
	protected static final String BrandName = "BrandName";
	
	protected static final String Response_Success = "Success";
	protected static final String Response_Error = "Error";	
	
	
    protected String voucherCode;
    protected String phoneNumber;
    protected String prefix;

	/**
	 * Static and shared by all instances. It starts as the generic error string and is overwritten
	 * each time a reply carries a readable Text field.
	 */
	protected static String Text_Response = AppStrings.Error_Error;
	
	private final String logTag = RegisterTask.class.getName();
		
	/**
	 * MainActivity.getInstance() must return a live activity when this class is first loaded,
	 * because the page resource is read here and not per instance.
	 */
	static 
	{
		RegisterPage = MainActivity.getInstance().getResources().getString(R.string.register_page);		
	}
	
	public RegisterTask(Activity activity, final String voucherCode, final String prefix, final String phoneNumber)
	{
		super(activity, RegisterPage, true);
		this.voucherCode = voucherCode;
		this.prefix = prefix;
		this.phoneNumber = phoneNumber;
	}

    /**
     * Empty hook, called from ParseJSONArray(JSONObject) when Result matches Success ignoring
     * case.
     */
    protected void OnSuccessfulRegister()
    {
    	
    }

    /**
     * Hook run by ParseValues after every setting is written and reregistration is triggered, just
     * before STATUS_OK is returned.
     */
    protected void ActivateApp()
    {
    	//noop by default
    }

	@Override
	protected void onPostExecute(final Integer result)
	{
		super.onPostExecute(result);
		// ERROR_SERVER gets the generic server error text; any other non-OK status shows the last
		// reply text. Both dialogs are skipped when the activity is gone or finishing.
		if(result.intValue() != STATUS_OK)
		{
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
		final int downloadToken = Preferences.getInt(Preference.DownloadToken);
		final String deviceInfo = NodeRequestHelper.GetPhoneData();

		
		long longPhoneNumber = 0;
		
		// The prefix and number are joined as text before parsing; for example, "44" and "7700123"
		// become 447700123.
		final String strPhoneNumber = prefix + phoneNumber;
		
		try
		{
			longPhoneNumber = Long.valueOf(strPhoneNumber);
		}
		catch(final NumberFormatException nfe)
		{
			// A non-numeric or overlong join, for example one containing "+" or a null part, is
			// logged here, and the phone number is sent as 0.
			Session.logMessage(logTag,"Invalid long for JSON param");
		}
		
		params.put(HeaderVoucherCode, voucherCode);
		params.put(HeaderPhoneNumber, longPhoneNumber);
		params.put(HeaderDownloadToken, downloadToken);
		params.put(BrandName, Session.BrandName);
		// DeviceId is always sent as 0 from this task.
		params.put(HeaderDeviceId, 0);		
		
		
		final JSONArray array = new JSONArray();	      
		array.put(params);
		
		return array;	
	}	
		
	protected int ParseJSONArray(final JSONArray jsonResult) throws JSONException
	{
		// Each element is parsed in turn, and the status of each object parse is not carried back.
		// The method returns STATUS_OK after the loop, while a JSONException from any element
		// propagates to the caller.
		for (int i = 0; i < jsonResult.length(); i++) 
		{
	        final JSONObject jsonObject = jsonResult.getJSONObject(i);
	        ParseJSONArray(jsonObject);	             
		}
		
		return STATUS_OK;
	}
	
	protected int ParseJSONArray(final JSONObject jsonObject) throws JSONException
	{	         
		// A missing Result key throws JSONException, and a non-string value throws
		// ClassCastException; neither is caught here.
		final String result = (String) jsonObject.get(HeaderResult);

        // Any failure reading Text, including a missing key, is only logged, and Text_Response
        // keeps its previous value.
        try
        {
        	Text_Response = (String) jsonObject.get(HeaderText);
        }
        catch(final Exception ex)
        {
        	Session.logMessage(logTag,"Null message", ex);
        }

        if(result.equalsIgnoreCase(Response_Success))
        {       
        	OnSuccessfulRegister();
        }
        else
        {    	
            // When a message is available it is shown here and the method still returns STATUS_OK.
            // Only a null text yields ERROR_SERVER.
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
	 * Of its parameters, creditBalance, deviceID and phoneNumber are handled beyond what
	 * ReregisterTask.ParseValues takes: deviceID and phoneNumber are written to Preferences and
	 * creditBalance is not.
	 */
	protected int ParseValues(final long nodeId, final int deviceID, final long userExt, final long userPin, final int creditBalance, 
			final String terminalID, final long billingID, final long secKey1, final long secKey2, final long secKey3, final int basePort, 
			final String gpsLat, final String gpsLong, final boolean usesGPC, final long phoneNumber)
	{
		int httpResponse = ERROR_SERVER;
		
		try
		{
			// The primary and failover addresses are derived from the node id first, so the same
			// values can be written to Preferences further down.
			ServerHub.ServerIP = DNSHelper.ipFromNodeId(nodeId);
			ServerHub.ServerIPFailover = DNSHelper.failoverIpFromNodeId(nodeId);
			Preferences.setLong(Preference.NodeID, nodeId);
			Preferences.setInt(Preference.DeviceID, deviceID);
			Preferences.setLong(Preference.UserExt, userExt);
			Preferences.setLong(Preference.UserPIN, userPin);
			Preferences.setString(Preference.TerminalID, terminalID);
			Preferences.setLong(Preference.BillingID, billingID);
			Preferences.setLong(Preference.TerminalPin1, secKey1);
			Preferences.setLong(Preference.TerminalPin2, secKey2);
			Preferences.setLong(Preference.TerminalPin3, secKey3);
			boolean isV2 = Preferences.getBoolean(Preference.IsV2);			
			Preferences.setBoolean(Preference.IsV2, true);
			Preferences.setLong(Preference.UserCID, 0);
			Preferences.setString(Preference.UserDIDList, "");
			Preferences.setBoolean(Preference.CaptureSMS, true);
			Preferences.setBoolean(Preference.SendTypingAndSeen, true);
			Preferences.setBoolean(Preference.SendTypingAndSeenSet, true);
			Preferences.setInt(Preference.RejoinPause, 2);
			Preferences.setInt(Preference.SendReceivedDelta, 60000);
			Preferences.setBoolean(Preference.UsesGlobalPhoneCredit, usesGPC);
			Preferences.setLong(Preference.PhoneNumber, phoneNumber);
			
			Preferences.setString(Preference.ServerIP, ServerHub.ServerIP);
			Preferences.setString(Preference.ServerIPFailover, ServerHub.ServerIPFailover);
							
			// A positive port is stored as given. Zero or a negative value stores 3010.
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
							
			// A null string leaves the stored latitude untouched. Text that does not parse as a
			// float stores 0.0, for example "abc" becomes 0.0.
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

			// Reregistration is triggered only after every preference above has been written.
			MainActivity.triggerReregistration();
										
			ActivateApp();
			
			httpResponse = STATUS_OK;	
		}
		catch(final NumberFormatException nfe)
		{
			// NumberFormatException extends IllegalArgumentException, so this catch must come
			// before the broader one. Either path returns ERROR_SERVER.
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
