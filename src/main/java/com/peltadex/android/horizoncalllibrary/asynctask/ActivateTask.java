/*
 * Registers the device with the activation service by posting a registration code, phone number
 * and device data. On a successful reply it stores the returned account, node and security values
 * in Preferences and marks the app configured. GetPostData builds the request, and the reply
 * passes through the two ParseJSONArray overloads to ParseValues, which writes the settings and
 * calls ActivateApp. onPostExecute then runs on the UI thread: on success it saves the country and
 * area codes and starts the contact and group checks, otherwise it shows an error dialog.
 * Text_Response is static and carries the server's Message from parsing to that dialog.
 */
package com.peltadex.android.horizoncalllibrary.asynctask;

import android.app.Activity;

import com.peltadex.android.horizoncalllibrary.AppStrings;
import com.peltadex.android.horizoncalllibrary.Preference;
import com.peltadex.android.horizoncalllibrary.Preferences;
import com.peltadex.android.horizoncalllibrary.R;
import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.Strings;
import com.peltadex.android.horizoncalllibrary.dialogs.AlertDialogOk;
import com.peltadex.android.horizoncalllibrary.layout.MainActivity;
import com.peltadex.android.horizoncalllibrary.network.ServerHub;
import com.peltadex.android.horizoncalllibrary.network_v2.DNSHelper;
import com.peltadex.android.horizoncalllibrary.network_v2.NodeRequestHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivateTask extends AbstractRESTfulTask 
{
	/**
	 * These key names are used both in the request object and in the reply object that
	 * ParseJSONArray reads.
	 */
	protected static final String HeaderCLI 	    		= "Cli";
	protected static final String HeaderPIN 	    		= "Pin";
	protected static final String HeaderCordX 	    		= "CordX";
	protected static final String HeaderCordY 	    		= "CordY";
	protected static final String HeaderGPC 	    		= "GPC";
	protected static final String HeaderNodeBasePort 		= "NodeBasePort";
    protected static final String HeaderCreditBalance 		= "CreditBalance";
    protected static final String HeaderBillingId 			= "BillingId";
    protected static final String HeaderSecKey1 			= "SecKey1";
    protected static final String HeaderSecKey2 			= "SecKey2";
    protected static final String HeaderSecKey3 			= "SecKey3";
    protected static final String HeaderMessage 			= "Message";
	protected static final String HeaderResult 				= "Result";
	protected static final String HeaderNodeId 				= "NodeId";
	protected static final String HeaderTerminalId 			= "TerminalId";
	protected static final String HeaderDeviceInfo 			= "DeviceInfo";
	protected static final String HeaderDeviceId   			= "DeviceId";
	protected static final String HeaderRegistrationCode   	= "RegistrationCode";
	protected static final String HeaderDownloadToken  		= "DownloadToken";
	protected static final String HeaderTerminalType  		= "TerminalType";
	protected static final String HeaderPhoneNumber  		= "PhoneNumber";
	protected static final String BrandName 				= "BrandName";

	
	
	protected static final String Response_Error     		= "Error";
	protected static final String Response_Success   		= "Success";
	
	protected String registrationCode;
	protected String prefix;
	protected String phoneNumber;
	
	/**
	 * Starts as a generic error text and is replaced by each reply's Message, so a failure dialog
	 * shows the latest server message.
	 */
	protected static String Text_Response = AppStrings.Error_Error;
	
	private final String logTag = ActivateTask.class.getName();
	
	/**
	 * This is read once when the class loads, so MainActivity.getInstance() must already return an
	 * instance by the first use of ActivateTask.
	 */
	protected static final String ActivatePage = MainActivity.getInstance().getResources().getString(R.string.activate_page);

	public ActivateTask(Activity activity, String registrationCode, String prefix, String phoneNumber) 
	{
		// Activation always shows the progress dialog.
		super(activity, ActivatePage, true);

		this.registrationCode = registrationCode;
		this.prefix = prefix;
		this.phoneNumber = phoneNumber; 
	}
	
	@Override
    protected void onPostExecute(Integer result) 
    {
        super.onPostExecute(result);
    	
        // This is 200 only when the reply's Result was Success and its values were saved.
        if(result == STATUS_OK)
		{
        	// A country code of 1 also stores the first three digits of the number as the area
        	// code: prefix "1" and phoneNumber "4155550123" save CountryCode 1 and AreaCode 415.
        	if(Strings.isNotNullAndNotEmpty(prefix) && Strings.isNotNullAndNotEmpty(phoneNumber))
        	{
            	int intPrefix = Integer.parseInt(prefix);
            	Preferences.setInt(Preference.CountryCode, intPrefix);
            	
            	if(intPrefix == 1)
            	{
	            	String strAreaCode = phoneNumber.substring(0, 3);
	            	int intAreaCode = Integer.parseInt(strAreaCode);
	            	Preferences.setInt(Preference.AreaCode, intAreaCode);
            	}
        	}
        	
			// The follow-up checks start only after a successful activation and run on
			// MainActivity.instance, not on the task's own activity.
			BulkContactCheckerTask2 checkerTask = new BulkContactCheckerTask2(MainActivity.instance, false, false);
			checkerTask.Execute();
        	GroupMembershipsCheckerTask groupTask = new GroupMembershipsCheckerTask(MainActivity.instance, false);
        	groupTask.Execute();
		}
		else if(result == ERROR_SERVER)
		{
	    	if(activity != null && !activity.isFinishing())
	    	{
				AlertDialogOk alertDialog = new AlertDialogOk(activity, "", Error_Server_Error);
				alertDialog.Show();
	    	}
		}
		else
		{

	    	if(activity != null && !activity.isFinishing())
	    	{
				AlertDialogOk alertDialog = new AlertDialogOk(activity, "", Text_Response);
				alertDialog.Show();
	    	}
		}
    }

	
	
	@Override
	protected JSONArray GetPostData() throws JSONException 
	{
	    JSONObject jData = new JSONObject();
	    // DownloadToken comes from stored preferences, and TerminalType is always sent as 0.
	    int DownloadToken  = Preferences.getInt(Preference.DownloadToken); 
	    int TerminalType = 0;
	    
	    String DeviceInfo = NodeRequestHelper.GetPhoneData();
	    
	    // Prefix and number are joined and sent as one number: "44" and "2071234567" give
	    // 442071234567. Text that is not a valid long is logged and sent as 0.
	    String phoneNumberString = prefix + phoneNumber;
	    long PhoneNumber   = 0;
	    
	    try
	    {
	    	PhoneNumber = Long.valueOf(phoneNumberString);
	    }
	    catch(NumberFormatException ex)
	    {
	    	Session.logMessage(logTag, "Invalid long for JSON param");
	    }
	    
	    jData.put(HeaderRegistrationCode, String.valueOf(registrationCode));
	    jData.put(HeaderPhoneNumber, PhoneNumber);
	    jData.put(HeaderDownloadToken, DownloadToken);
	    jData.put(HeaderTerminalType, TerminalType);
	    jData.put(HeaderDeviceInfo, DeviceInfo);
	    jData.put(BrandName, Session.BrandName);
	    
	    // The object is wrapped in an array to match the base contract; because reqeustUsesArray
	    // stays false, MakeRequest sends only this object.
	    JSONArray jsonArray = new JSONArray();
	    jsonArray.put(jData);
	    return jsonArray;
	}

	@Override
	protected int ParseJSONArray(JSONArray jsonResult) throws JSONException 
	{
	    // Stops at the first element whose status is not OK and returns that code; an empty array
	    // yields OK.
	    for (int i = 0; i < jsonResult.length(); i++) 
	    {
	        JSONObject jData = jsonResult.getJSONObject(i);
	                
	        int status = ParseJSONArray(jData);
	        if(status != STATUS_OK)
	        	return status;
	    }
		    
	    // OK only when every element's own result was OK.
	    return STATUS_OK;
	}
	
	@Override
	protected int ParseJSONArray(JSONObject jData) throws JSONException
	{
		// Result is required: a missing key throws JSONException, which PostData maps to
		// ERROR_HTTP.
		Object resultObj = jData.get(HeaderResult);
	    String Result = (String) resultObj;

	    // Message is optional; if it is missing, the failure is logged and Text_Response keeps its
	    // earlier value.
	    try
	    {
		    resultObj = jData.get(HeaderMessage);
		    Text_Response = (String) resultObj;
	    }
	    catch(Exception ex)
	    {
	    	Session.logMessage(logTag, "Null message", ex);
	    }
	    
	    // On success every field below is required; any missing or mistyped one throws
	    // JSONException before anything is saved.
	    if(Result.equalsIgnoreCase("Success"))
	    {
	    	long UserExt = jData.getLong(HeaderCLI);
	    	long UserPin     = jData.getLong(HeaderPIN);
	    	int CreditBalance  = jData.getInt(HeaderCreditBalance);
	    	String TerminalID   = jData.getString(HeaderTerminalId);
	    	long BillingID     = jData.getLong(HeaderBillingId);
	    	long TerminalPin1   = jData.getLong(HeaderSecKey1);
	    	long TerminalPin2   = jData.getLong(HeaderSecKey2);
	    	long TerminalPin3   = jData.getLong(HeaderSecKey3);
	    	
	    	int NodeID         = jData.getInt(HeaderNodeId);
	    	int DeviceID       = jData.getInt(HeaderDeviceId);
	    	
			String GPSLatitude = jData.getString(HeaderCordX);
			String GPSLongitude = jData.getString(HeaderCordY);
			boolean UsesGPC = jData.getBoolean(HeaderGPC);
	    	int BasePort = jData.getInt(HeaderNodeBasePort);
	    	
	    	long PhoneNumber = jData.getLong(HeaderPhoneNumber);
	    	
	    	return ParseValues(NodeID, DeviceID, UserExt, UserPin, CreditBalance, 
	    			    TerminalID, BillingID, TerminalPin1, TerminalPin2, TerminalPin3, BasePort, GPSLatitude, GPSLongitude, UsesGPC, PhoneNumber);
	    }
	    else
	    {
	    	// A failed Result returns ERROR_SERVER either way; the message dialog is tried only
	    	// when a message exists.
	    	if(Text_Response == null)
	    		return ERROR_SERVER;
	    	
	    	ShowMessageWithOk(Text_Response);
	    	return ERROR_SERVER;
	    }
	}
	/**
	 * Saves the activation values and returns STATUS_OK only after every write and ActivateApp
	 * have finished. A NumberFormatException or any other IllegalArgumentException leaves the
	 * status at ERROR_SERVER.
	 */
	protected int ParseValues(long NodeID, int DeviceID, long UserExt, long UserPin, int CreditBalance, 
		    String TerminalID, long BillingID, long TerminalPin1, long TerminalPin2, long TerminalPin3, int BasePort, String GPSLatitude, String GPSLongitude, boolean UsesGPC,
		    long PhoneNumber)
	{
	    int status = ERROR_SERVER;
	    
		try
		{
			// The server and failover addresses are derived from the node id and set on ServerHub
			// before they are stored, so the live connection settings and the saved ones agree.
			String serverIP = DNSHelper.ipFromNodeId(NodeID);
			ServerHub.ServerIP = serverIP;
			
			String serverIPFailover = DNSHelper.failoverIpFromNodeId(NodeID);
			ServerHub.ServerIPFailover = serverIPFailover;
			
			Preferences.setLong(Preference.NodeID, NodeID);
			Preferences.setInt(Preference.DeviceID, DeviceID);
			Preferences.setLong(Preference.UserExt, UserExt);
			Preferences.setLong(Preference.UserPIN, UserPin);
			Preferences.setString(Preference.TerminalID, TerminalID);
			Preferences.setLong(Preference.BillingID, BillingID);
			Preferences.setLong(Preference.TerminalPin1, TerminalPin1);
			Preferences.setLong(Preference.TerminalPin2, TerminalPin2);
			Preferences.setLong(Preference.TerminalPin3, TerminalPin3);
			
			// This block runs on every successful activation and resets the v2 defaults, including
			// clearing UserCID to 0 and emptying the DID list.
			boolean isV2 = Preferences.getBoolean(Preference.IsV2);
			{
				Preferences.setBoolean(Preference.IsV2, true);
				
				Preferences.setLong(Preference.UserCID, 0);
				Preferences.setString(Preference.UserDIDList, "");
				
				Preferences.setBoolean(Preference.CaptureSMS, true);
				Preferences.setBoolean(Preference.SendTypingAndSeen, true);
				Preferences.setBoolean(Preference.SendTypingAndSeenSet, true);
				
				Preferences.setInt(Preference.RejoinPause, 2);
				Preferences.setInt(Preference.SendReceivedDelta, 60000);
			}
			
			Preferences.setBoolean(Preference.UsesGlobalPhoneCredit, UsesGPC);
			Preferences.setLong(Preference.PhoneNumber, PhoneNumber);
			
			Preferences.setString(Preference.ServerIP, ServerHub.ServerIP);
			Preferences.setString(Preference.ServerIPFailover, ServerHub.ServerIPFailover);
			
			// A positive port from the reply is stored as given; zero or a negative value stores
			// 3010, so BasePort 0 gives 3010.
			int basePortValue = 3010;
			if(BasePort > 0)
			{
				try{
					basePortValue = BasePort;
					Preferences.setInt(Preference.BasePort, BasePort);
				}
				catch(NumberFormatException e)
				{
					Session.logMessage(logTag, "Base Port was not an integer", e);
					Preferences.setInt(Preference.BasePort, 3000);
				}
			}
			else
				Preferences.setInt(Preference.BasePort, basePortValue);
			
			// Coordinates arrive as text; a value that does not parse as a float, such as "n/a",
			// is stored as 0.
			if(GPSLatitude != null)
			{
				try{
					float latitude = Float.parseFloat(GPSLatitude);
					Preferences.setFloat(Preference.GPSLatitude, latitude);
				}
				catch(NumberFormatException e)
				{
					Preferences.setFloat(Preference.GPSLatitude, 0);
				}
			}
			if(GPSLongitude != null)
			{
				try{
					float longitude = Float.parseFloat(GPSLongitude);
					Preferences.setFloat(Preference.GPSLongitude, longitude);
				}
				catch(NumberFormatException e)
				{
					Preferences.setFloat(Preference.GPSLongitude, 0);
				}
			}
			
	    	// Re-registration is triggered before the app is marked configured.
	    	MainActivity.triggerReregistration();
			
			ActivateApp();
			
			status = STATUS_OK;
		}
		catch (NumberFormatException e) 
		{
			Session.logMessage(logTag, "Invalid parameter format. Auto-provision failed.");
			status = ERROR_SERVER;
		} 
		catch (IllegalArgumentException e) 
		{
			
		}
	    
	    return status;
	}
	
	/**
	 * Empty hook that ActivateApp calls after AlreadyConfigured is set; subclasses can override it
	 * to react to activation.
	 */
	protected void OnSuccessfulActivation()
	{
	}
	
	protected void ActivateApp()
	{
		Preferences.setBoolean(Preference.AlreadyConfigured, true);

		OnSuccessfulActivation();
	}
}
