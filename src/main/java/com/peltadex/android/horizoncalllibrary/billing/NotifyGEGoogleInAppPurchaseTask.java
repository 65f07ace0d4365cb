/*
 * Reports a Google in-app purchase to the activation server and shows the outcome. The constructor
 * builds a signed query string from session and preference values, sets the pending-purchases
 * flag, and sends the request through the nested WebRequest subclass. That subclass parses a
 * comma-separated reply and hands it to the OK or error handler, or shows a message itself. The
 * pending flag is cleared only by the OK handler, so every other reply path leaves the purchase
 * marked pending.
 */
package com.peltadex.android.horizoncalllibrary.billing;

import android.app.Activity;

import com.peltadex.android.horizoncalllibrary.Preference;
import com.peltadex.android.horizoncalllibrary.Preferences;
import com.peltadex.android.horizoncalllibrary.R;
import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.Strings;
import com.peltadex.android.horizoncalllibrary.layout.MainActivity;
import com.peltadex.android.horizoncalllibrary.network.ServerHub;
import com.peltadex.android.horizoncalllibrary.network_v2.WebRequest;
import com.peltadex.android.horizoncalllibrary.protocol.LibSec;
import com.peltadex.android.horizoncalllibrary.support.Convert;

import java.net.URI;
import java.net.URISyntaxException;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Locale;

public class NotifyGEGoogleInAppPurchaseTask {
	
	/**
	 * All the work happens here: constructing the object builds and sends the request straight
	 * away.
	 */
	public NotifyGEGoogleInAppPurchaseTask(Activity activity, String productId, String productToken) {
		this.activity = activity;
		this.productId = productId;
		this.productToken = productToken;
		
		String packageName = Session.PackageName;
		long userExt = Preferences.getLong(Preference.UserExt);
		String terminalID = Preferences.getString(Preference.TerminalID);
		// The stored user extension becomes the client id, written as a decimal string.
		String clientId = String.valueOf(userExt);
		String lang = Locale.getDefault().toString();
		
		String host = activity.getResources().getString(R.string.activation_host);
		String path = activity.getResources().getString(R.string.validate_receipt_page);

		long pin1 = Preferences.getLong(Preference.TerminalPin1);
		long pin2 = Preferences.getLong(Preference.TerminalPin2);
		long pin3 = Preferences.getLong(Preference.TerminalPin3);
		int port = 443;

		// The signature is computed over this exact string with a leading "?", so changing any
		// field or its order changes the sig value that is sent.
		String fields = "packageName="+packageName+"&productId="+productId+"&token="+productToken+"&cli="+clientId+"&lang="+lang+"&deviceType=APK&terminalId="+terminalID;
		
		try {
			byte[] sigArray;
			sigArray = LibSec.CreateSignature("?"+fields, pin1, pin2, pin3);
			String sig = Convert.ByteArrayToHex(sigArray);
			// The hex signature is appended after the signed fields, so it is not itself covered
			// by the signature.
			fields = fields + "&sig=" + sig;

			URI uri;
			// Newlines are removed from the query before the https URI is built for port 443.
			uri = new URI("https", "", host, port, path, fields.replaceAll("\n", ""), "");

			// The same values are also sent as request headers alongside the query string.
			HashMap<String, String> headerFields = new HashMap<String, String>();
			headerFields.put("packageName", packageName);
			headerFields.put("productId ", productId);
			headerFields.put("token ", productToken);
			headerFields.put("cli ", clientId);
			headerFields.put("lang", lang);
			headerFields.put("deviceType", "APK");
			headerFields.put("terminalId",terminalID);
			headerFields.put("sig",sig);
			
			// The flag is set before sending, so the purchase stays marked pending until an OK
			// reply clears it, even if no reply ever arrives.
			Preferences.setBoolean(Preference.HasPendingGooglePurchases, true);
			NotifyGEGoogleInAppPurchaseWebRequest request = new NotifyGEGoogleInAppPurchaseWebRequest(activity, uri);
			request.Send(headerFields);
		} catch (URISyntaxException e) {
			Session.logMessage(logTag, "Invalid URI", e);
		} catch (NoSuchAlgorithmException e) {
		}
	}
	
	public class NotifyGEGoogleInAppPurchaseWebRequest extends WebRequest
	{

		public NotifyGEGoogleInAppPurchaseWebRequest(Activity activity, URI uri) {
			super(activity, uri);
		}

		@Override
		protected void HandleResponse(String responseText) {
			// The reply is read as comma-separated fields with a status code first, compared
			// without regard to case; an empty reply, fewer than two fields or an unknown code
			// each leave the flag set and show a message.
			if (Strings.isNotNullAndNotEmpty(responseText)) {
				String[] response = responseText.split(",");
				if (response.length > 1) {						/// note must have AT LEAST 2 fields
					String code = response[0];
					if (code.equalsIgnoreCase("OK")) {
						HandleOKResponse(response);
					} else if (code.equalsIgnoreCase("ERROR")) {
						HandleErrorResponse(response);
					} else {
						Preferences.setBoolean(Preference.HasPendingGooglePurchases, true);
						MainActivity.ShowMessageWithOk(activity, "Process purchase failed");
					}
				} else {
					Preferences.setBoolean(Preference.HasPendingGooglePurchases, true);
					MainActivity.ShowMessageWithOk(activity, "Invalid reply from server");
				}

			} else {
				Preferences.setBoolean(Preference.HasPendingGooglePurchases, true);
				MainActivity.ShowMessageWithOk(activity, "No reply from server");
			}
			// Runs after every reply path; in this class the hook does nothing.
			Shutdown();
		}
	}
	

	// {OK,message,credit remaining,expiry}
	protected void HandleOKResponse(String[] response) {
		// This is the only place the pending flag is cleared, and it happens before the credit
		// field is parsed.
		Preferences.setBoolean(Preference.HasPendingGooglePurchases, false);
		
		String message =  response[1];
		String creditRemaining = response[2];
		if (response.length > 3) {
			String expiry = response[3];
		}
		try {
			// The credit is shown divided by 100; for example "1250" parses to 1250.0 and displays
			// as "Credit Balance: 12.5".
			float flCreditRemaining = Float.valueOf(creditRemaining);
			ServerHub.userInfo.SetCreditBalance(flCreditRemaining);
			
			MainActivity.ShowMessageWithOk(activity, message+ "\nCredit Balance: " + (flCreditRemaining/100));
			
		} catch (NumberFormatException e) {
			// A non-numeric credit leaves the stored balance untouched, but the pending flag has
			// already been cleared.
			MainActivity.ShowMessageWithOk(activity, "Invalid credit balance sent");
		}
	}

	protected void HandleErrorResponse(String[] response) {
		// The second field is the server's own message, which is shown unchanged.
		String message = response[1];
		MainActivity.ShowMessageWithOk(activity, message);
		Preferences.setBoolean(Preference.HasPendingGooglePurchases, true);
	}
	
	protected void Shutdown()
	{
	}
	/**
	 * Log tag taken from the nested request class name.
	 */
	private static final String logTag = NotifyGEGoogleInAppPurchaseWebRequest.class.getName();
	protected final Activity activity;
	protected final String productId;
	protected final String productToken;

}
