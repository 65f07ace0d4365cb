package com.peltadex.android.horizoncalllibrary.asynctask;

import android.app.Activity;
import android.app.ProgressDialog;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.provider.ContactsContract;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.peltadex.android.horizoncalllibrary.Preference;
import com.peltadex.android.horizoncalllibrary.Preferences;
import com.peltadex.android.horizoncalllibrary.R;
import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.dialogs.AlertDialogOk;
import com.peltadex.android.horizoncalllibrary.layout.ContactsFragment;
import com.peltadex.android.horizoncalllibrary.network.ServerHub;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Locale;

import org.apache.http.util.EncodingUtils;

public class BulkContactCheckerTask2 extends AbstractWeakReferenceAsyncTask<String, String, Integer> {
	private final String logTag = BulkContactCheckerTask2.class.getName();

	protected final static String MappingSeperator = ",";
    protected final static String Seperator = ";";
    protected final static String WRONGPARAMETERS = "WRONGPARAMETER";
	protected final static String WRONGTOKEN = "WRONGTOKEN";
	protected final static String TOKENEXPIRED = "TOKENEXPIRED;";
	protected final static int MaxNumbers = 1000;
	protected Activity activity;
	private ProgressDialog progressDialog;
	protected boolean notify;
	protected static boolean showNotification;
	
	protected final static String ParamOK = "OK";
    protected final static String ParamError = "Error";
    protected static String Text_Number;
    protected static String Text_PIN;
    protected static String Text_Activation_Successful;
    protected static String Text_Registration_Complete;
    protected static String Text_Auto_Registration_Complete;
    protected static String Text_Users_Found;
    public static String Error_Server_Error;
	public static String Error_Network_Error;
	public static String Error_Unknown_Error;
	public static String Error_HTTP;
	public static String Error_URI;	
	protected static String ActivationHost;
	protected static String ContactCheckerPage;
	protected static int ActivationPort;
	
	protected final static int NO_USERS_FOUND = 0;
	protected final static int STATUS_OK = 200;
	protected final static int ERROR_NETWORK = -1;
    protected final static int ERROR_SERVER = -2;
    protected final static int ERROR_WRONGPARAMETERS = -3;
    protected final static int ERROR_URI = -4;
    protected final static int ERROR_HTTP = -5;
    protected final static int ERROR_UNKNOWN = -99;

	/**
	 * Constructor
	 * 
	 * @param activity
	 */
	public BulkContactCheckerTask2(Activity activity, boolean notifyFriends, boolean showNotifications) {
		super(activity, false);
		this.activity = activity;
		
		progressDialog = new ProgressDialog(activity);
		progressDialog.setIndeterminate(true);
		progressDialog.setMessage(activity.getResources().getString(R.string.Text_Please_Wait));
		
		notify = notifyFriends;
		showNotification = showNotifications;
		Error_Server_Error = activity.getString(R.string.Error_Server_Error);
		Error_Network_Error = activity.getString(R.string.Error_Network_Error);
		Error_Unknown_Error = activity.getString(R.string.Error_Unknown_Error);
		Error_HTTP = "HTTP Error";
		Error_URI = "URI Error";
		Text_Number = GetActivity().getString(R.string.Text_Number);
		Text_PIN = GetActivity().getString(R.string.Text_PIN);
		Text_Activation_Successful = GetActivity().getString(R.string.Text_Activation_Successful);
		Text_Registration_Complete = GetActivity().getString(R.string.Text_Registration_Complete);
		Text_Auto_Registration_Complete = GetActivity().getString(R.string.Text_Auto_Registration_Complete);
		Text_Users_Found = GetActivity().getString(R.string.Text_Users_Found);
		ActivationHost = GetActivity().getResources().getString(R.string.activation_host);
		ContactCheckerPage = GetActivity().getResources().getString(R.string.contacts_checker_page);
		try{
			String originalPort = GetActivity().getResources().getString(R.string.activation_port);
			ActivationPort = Integer.parseInt(originalPort);
		}
		catch(Exception ex){
			Session.logMessage(logTag, "Invalid actiavtion port number. Using default 443.", ex);
			ActivationPort = 443;
			Session.SetSynching(false);
		}
	}
	

	@Override
	protected void onCancelled(Integer result) {
		super.onCancelled(result);
		Session.SetSynching(false);
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}

	@Override
	protected Integer doInBackground(String... params) {
		Integer status = 0;
		try {
			status = PostData();			
		} catch (Exception ex) {
			Session.SetSynching(false);
			Session.logMessage(logTag, "ContactCheckerTask", ex);
			status = ERROR_UNKNOWN;
		}
		return status;
	}

	@Override
	protected void onPostExecute(Integer status) {
		super.onPostExecute(status);
		Session.SetSynching(false);
	}

	/**
	 * Shows a message with an 'OK' button
	 * 
	 * @param message
	 */
	protected void ShowMessageWithOk(String message) {
		if (!ActivityIsNull() && !GetActivity().isFinishing()) {
			AlertDialogOk alertDialogOk = new AlertDialogOk(GetActivity(), "", message);
			alertDialogOk.Show();
		}
	}

	/**
	 * Shows activation failed message
	 * 
	 * @param error
	 */
	protected void ShowActivationFailure(String error) {
		ShowMessageWithOk(error);
	}
	
	/**
	 * Checks is this a valid number (Length > 5)
	 * 
	 * @param number
	 * @return
	 */
	protected static boolean IsValidNumber(String number) {
		return number.length() > 5;
	}

	/**
	 * Gets all valid contact numbers and maps them
	 * to their userext
	 * 
	 * @return Contact numbers split into blocks of MaxNumbers
	 */	
	public String[] GetAllContactNumbers() {
		Session.logMessage(logTag, "Getting contact numbers");
		ArrayList<String> rejectedNumbers = new ArrayList<String>();
		String[] aUserExts = null;

		Uri uri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
		String[] projection = new String[] { ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER };
		String selection = "replace(" + ContactsContract.CommonDataKinds.Phone.NUMBER + ", ' ', '') LIKE '%%'";

		Cursor phones = GetActivity().getContentResolver().query(uri, projection, selection, null, null);

		try {
			int size = (phones.getCount() / MaxNumbers) + 1;
			aUserExts = new String[size];
			for (int i = 0; i < aUserExts.length; i++) {
				aUserExts[i] = "";
			}
			int index = 0;
			int count = 0;

			int indexNumber = phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);

			phones.moveToFirst();
			do {
				String rawNumber = phones.getString(indexNumber);
				String replaced = Session.ReplaceInvalidDigits(rawNumber);
				if (!IsValidNumber(replaced)) {
					rejectedNumbers.add(replaced);
					continue;
				}
				else {						
					try{
						String userExtString;
						// Apply dialling rules
						userExtString = ServerHub.callDetails.ApplyDiallingRules(replaced);							
						Long contactNumber = Long.parseLong(userExtString);
						userExtString = String.valueOf(contactNumber.longValue());
						// Convert the mapped userext to its complete form
						userExtString = ServerHub.callDetails.CompleteInboundPhoneNumber(String.valueOf(Session.getUserExtMappedToAlias(contactNumber)));
						
						if(userExtString != null && userExtString.startsWith("00")){
							userExtString = userExtString.replaceFirst("00", "");
						}
						
						aUserExts[index] = aUserExts[index] + userExtString + ";";
						count++;
						if(count == MaxNumbers){
							count = 0;
							index++;
						}							
					}
					catch(NumberFormatException ex){
						Session.logMessage(logTag, "Invalid Long", ex);
					}
				}
			} while (phones.moveToNext());

		} catch (Exception ex) {
			Session.logMessage("BulkContactFilter", "Exception", ex);
		} finally {
			if(phones!=null && !phones.isClosed()){
				phones.close();
			}
		}
		return aUserExts;
	}

	protected void OnResult() {

	}

	/**
	 * Posts the array to the server
	 * 
	 * @return Error code
	 */
	protected int PostData() {
		try {
			// Check if its already configured
			if (Preferences.getBoolean(Preference.AlreadyConfigured)) {
				// Send the contact lists
				SendWebRequest();	
			}
		} catch (URISyntaxException ex) {
			Session.logMessage(logTag, "Bad URL", ex);
		} catch(UnsupportedEncodingException ex){
			Session.logMessage(logTag, "UnsupportedEncodingException", ex);
		}		
		return STATUS_OK;
	}

	/**
	 * Posts each block of contact numbers to the server from a WebView
	 * Uses a secure https connection
	 * 
	 * @throws URISyntaxException
	 * @throws UnsupportedEncodingException 
	 */
	protected void SendWebRequest() throws URISyntaxException, UnsupportedEncodingException {

		int port = ActivationPort;
		String url = ActivationHost;
		String date = "";		
		String page = ContactCheckerPage;
		Locale locale = Locale.getDefault();
		String language = locale.toString();
		final String AllUsers[] = GetAllContactNumbers();
		
		if (AllUsers == null || AllUsers.length == 0){
			return;
		}		
		
		long username = Preferences.getLong(Preference.UserExt);
		long password = Preferences.getLong(Preference.UserPIN);
		
		// Dont include a date or data in the GET request. Add it as POST data.
        String userInfo = "";
        final URI uri = new URI("https", userInfo, url, port, page, date, "");
        
        String notifyFriends = "0";
        if (notify){
        	notifyFriends = "1";
        }
        
        for(int i = 0; i < AllUsers.length; i++){
        	final int currentIndex = i;
        	final byte[] postData = EncodingUtils.getBytes( "cli=" + username +"&pin="+ password + "&lang=" + language + "&notify=" + notifyFriends + "&users=" + AllUsers[i], "UTF-8");
	        
	        activity.runOnUiThread(new Runnable() {
	
				@Override
				public void run() {
					// Make a WebView
		            WebView webView = new WebView(activity);
		            webView.getSettings().setJavaScriptEnabled(true);
		            webView.addJavascriptInterface(new LoadListener(), "HTMLOUT");
		            webView.setWebViewClient(new WebViewClient() {
		            	// Sets the webview to use in this activity
		                @Override
		                public boolean shouldOverrideUrlLoading(WebView view, String url) {
		                    // For all other links, let the WebView do it's normal thing
		                	if (url.toLowerCase(Locale.getDefault()).startsWith("http") ||
		                		url.toLowerCase(Locale.getDefault()).startsWith("https") ||
		                		url.toLowerCase(Locale.getDefault()).startsWith("file")){
		                		view.loadUrl(url);
		                	}
		                    return true;
		                }
		                
		                @Override
		                public void onReceivedError (WebView view, int errorCode, String description, String failingUrl){
		                	return;
		                }
		                
		                @Override
		                public void onReceivedSslError (WebView view, SslErrorHandler handler, SslError error){
		                	handler.cancel();
		                	if (progressDialog != null && progressDialog.isShowing()){
		                		progressDialog.dismiss();
		                	}
		                	return;
		                }
		                
		                @Override
		                public void onPageFinished(WebView view, String url){
		                	// Get the html if we finished loading
		                	view.loadUrl("javascript:window.HTMLOUT.processHTML('<html>'+document.getElementsByTagName('html')[0].innerHTML+'</html>');");
		                	if (progressDialog != null && progressDialog.isShowing()){
		                		progressDialog.dismiss();
		                	}
		                }
		                
		                @Override
		                public void onPageStarted (WebView view, String url, Bitmap favicon){
		                	super.onPageStarted(view, url, favicon);
		                }
		            });
		            
		            Session.logMessage(logTag, "Sending contacts list #" + (currentIndex+1) + " of "+ AllUsers.length);
		            webView.setContentDescription("application/x-www-form-urlencoded");			
					webView.postUrl(uri.toASCIIString(), postData);
					if (!ActivityIsNull() && !GetActivity().isFinishing()){
						if(progressDialog != null && showNotification){
							progressDialog.show();
						}
					}
				}
	            	
	        });
        }
	}	
	
	/**
	 * Parses the response string and sets the alias and userext array
	 * 
	 * @param response
	 */
	protected int ParseResponse(String response){
		Session.logMessage(logTag, "ContactCheckResponse: " + response);
		int usersAdded = 0;
		
		if(response == null || response.equalsIgnoreCase("")){
			return usersAdded;
		}
		
		try{
        	String[] responseSplit = response.split(Seperator);
        	
        	if(responseSplit[0].equalsIgnoreCase(ParamOK)){
        		for(int i = 1; i < responseSplit.length; i++){
        			try{
        				if(responseSplit[i].contains(MappingSeperator)){
        					// It is a mapped name
        					long alias;
        					long userExt;
        					String localAliasString;
        					String localuserExtString;        					
        					String[] splits = responseSplit[i].split(MappingSeperator);        					
        					
        					localAliasString = splits[0];
        					localuserExtString = splits[1];
        					
        					alias = Long.parseLong(localAliasString);
        					userExt = Long.parseLong(localuserExtString);
        					
        					Session.addAlias(alias, userExt);
        					
        					// Complete the numbers
        					localAliasString = ServerHub.callDetails.CompleteInboundPhoneNumber(localAliasString);
        					localuserExtString = ServerHub.callDetails.CompleteInboundPhoneNumber(localuserExtString);
        					
        					// Change 00 prefix to nothing
        					if(localAliasString != null && localAliasString.startsWith("00")){
        						localAliasString = localAliasString.replaceFirst("00", "");
        					}
        					
        					if(localuserExtString != null && localuserExtString.startsWith("00")){
        						localuserExtString = localuserExtString.replaceFirst("00", "");
        					}
        					       					
        					Session.AddNumberToAppUsers(localuserExtString);
        					if (Session.AddNumberToAppUsers(localAliasString)){
        						usersAdded++;
        					}   					        					
        				}
        				else{
        					// Get the userext from the mapping function
	        				long phoneNumber;
		        			String userExtString;
		
		        			phoneNumber = Long.parseLong(responseSplit[i]);        			
		        			userExtString = String.valueOf(phoneNumber);
		        			userExtString = ServerHub.callDetails.CompleteInboundPhoneNumber(String.valueOf(Session.getAliasMappedToUserExt(phoneNumber)));
							
							if(userExtString != null && userExtString.startsWith("00")){
								userExtString = userExtString.replaceFirst("00", "");
							}
							if (Session.AddNumberToAppUsers(userExtString)){
								usersAdded++;
							} 
        				}        				
        				
        			} catch (NumberFormatException e) {}				        			
        		}	        		
        	}
        	else{
        		return NO_USERS_FOUND;
        	}	        	
        } catch (Exception ex) {
        	Session.logMessage(logTag, "Exception", ex);
        	return ERROR_SERVER;
        }		
		
        return usersAdded;
	}
	
	/**
	 * Checks if aStr is null or empty
	 * 
	 * @param aStr
	 * @return
	 */
	protected boolean IsNullOrEmpty(String aStr) {
		return (aStr == null || aStr.length() == 0);
	}
    
	 protected class LoadListener {
    	// Called from JavaScript once the POST request has loaded, with the returned html
		protected final static String Head = "<html><head></head><body>";
		protected final static String PreStart = "<pre style=\"word-wrap: break-word; white-space: pre-wrap;\">";
		protected final static String PreEnd = "</pre>";
		protected final static String Tail = "</body></html>";
	    @JavascriptInterface
	    public void processHTML(String html) {
	    	String responseStr = html;
	    	
	    	
	    	responseStr = responseStr.replace(Head, "");
	    	responseStr = responseStr.replace(PreStart, "");
	    	responseStr = responseStr.replace(PreEnd, "");
	    	responseStr = responseStr.replace(Tail, "");
	    		    		    	
	    	Session.logMessage(logTag, "Received response: " + responseStr);
	    	
	    	if (responseStr.equalsIgnoreCase(WRONGPARAMETERS)){
	    	}
	    	
	    	int totalUsersAdded = ParseResponse(responseStr);
	    	OnResult();
	    	ContactsFragment.RefreshContacts();
	    	
	    	if(showNotification){
				if(responseStr.equalsIgnoreCase(ParamError) || totalUsersAdded < 0){
					ShowActivationFailure(Error_Server_Error);
				}
				else{
					String replaceString = String.format(Text_Users_Found, totalUsersAdded, Session.AppName);
					ShowMessageWithOk(replaceString);
				}	
				
				Session.logMessage(logTag, "Contact check finsished");
	    	}
	    }
	}
    
}
