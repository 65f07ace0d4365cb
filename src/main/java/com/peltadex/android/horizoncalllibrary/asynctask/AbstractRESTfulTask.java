/*
 * Runs one JSON POST to a configured HTTPS host off the UI thread and turns the reply into an
 * integer status for subclasses. The constructor loads the host, port, wait dialog and message
 * strings from resources. onPreExecute shows the dialog, and doInBackground calls PostData, which
 * calls SendWebRequest. SendWebRequest builds the URI, gets the body from the subclass through
 * GetPostData, sends it with MakeRequest and passes the reply text to ParseResponse. Subclasses
 * build the body and read the reply through the abstract methods, and the result is STATUS_OK, a
 * subclass value, or one of the negative ERROR_ codes.
 */
package com.peltadex.android.horizoncalllibrary.asynctask;

import android.app.Activity;
import android.app.ProgressDialog;
import android.util.Base64;

import com.peltadex.android.horizoncalllibrary.R;
import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.dialogs.AlertDialogOk;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Locale;

import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class AbstractRESTfulTask extends AbstractWeakReferenceAsyncTask<String, String, Integer> 
{
	private final String logTag = AbstractRESTfulTask.class.getName();
	protected Activity activity;
	
	/**
	 * Negative codes mark local failures, kept apart from 200 for success; PostData and
	 * ParseResponse return them.
	 */
	protected static final int ERROR_NETWORK = -1;
	protected static final int ERROR_SERVER = -2;
	protected static final int ERROR_WRONGPARAMETERS = -3;
	protected static final int ERROR_URI = -4;
	protected static final int ERROR_HTTP = -5;
	protected static final int ERROR_UNKNOWN = -99;
	protected static final int STATUS_OK = 200;
	
    /**
     * Username and Password are joined by getB64Auth into the Basic Authorization header sent with
     * every request.
     */
    protected static final String Username = "HorizonSvc";
    protected static final String Password = "YOUR_SERVICE_PASSWORD";
    protected static final String ParamError = "Error";
    protected static final String ParamOK = "OK";
    
    protected static final String WRONGTOKEN = "WRONGTOKEN";
    protected static final String WRONGPARAMETERS   = "WRONGPARAMETER";
    protected static final String TOKENEXPIRED = "TOKENEXPIRED;";
    
    protected static final int NO_USERS_FOUND   = 0;
    
    /**
     * These are static, so each constructor call overwrites them for all tasks; subclasses read
     * them when they show errors.
     */
    public static String Error_Server_Error;
    public static String Error_Network_Error;
    public static String Error_Unknown_Error;
    public static String Error_HTTP;
    public static String Error_URI;


    protected static String Text_Number;
    protected static String Text_PIN;
    protected static String Text_Activation_Successful;
    protected static String Text_Registration_Complete;
    protected static String Text_Auto_Registration_Complete;
    protected static String Text_Users_Found;
    
    /**
     * These flags pick the wire shape: when false, MakeRequest sends only the first element of
     * GetPostData as a JSON object, and ParseResponse parses the reply as an object rather than an
     * array.
     */
    protected boolean reqeustUsesArray = false;
	protected boolean responseUsesArray = false;
    
    /**
     * This is static, so the value set by the most recently built task decides whether any task
     * shows or dismisses its dialog.
     */
    protected static boolean ShowProgress; 
    /**
     * Each task holds its own dialog, and this field hides the base class field of the same name.
     */
    private ProgressDialog progressDialog;

    /**
     * SendWebRequest builds the URI from these values: https, RestfulHost, ActivationPort, and
     * RESTfulPage as the path.
     */
    protected String RestfulHost;
    protected String RESTfulPage;
    protected int ActivationPort;
    
    public AbstractRESTfulTask(Activity activity, String page, boolean showProgressDialog) 
    {
		// Passing false means the base class builds no dialog of its own; this class shows and
		// dismisses its own one.
		super(activity, false);
		this.activity = activity;
		
		RESTfulPage = page;
		ShowProgress = showProgressDialog;
		
    	progressDialog = new ProgressDialog(activity);
    	progressDialog.setIndeterminate(true);
    	progressDialog.setMessage(activity.getResources().getString(R.string.Text_Please_Wait));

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
		
		
		RestfulHost = GetActivity().getResources().getString(R.string.restful_host);
		// If the port resource is not a whole number, for example "abc", the task falls back to
		// 443, the standard HTTPS port.
		try
		{
			String port = GetActivity().getResources().getString(R.string.activation_port);
			ActivationPort = Integer.parseInt(port);
		}
		catch (Exception ex)
		{
			Session.logMessage(logTag, "Invalid actiavtion port number. Using default 443.", ex);
			ActivationPort = 443;
		}
	}
    
    @Override
    protected void onPreExecute() 
    {
    	super.onPreExecute();
    	
    	if(progressDialog != null && ShowProgress)
    		progressDialog.show();
    }

	@Override
	protected Integer doInBackground(String... params) 
	{
		// The params are never read, since all input comes from GetPostData; any exception that
		// escapes PostData becomes ERROR_UNKNOWN instead of ending the worker thread.
		try
		{
			return PostData();
		}
		catch(Exception ex)
		{
			Session.logMessage(logTag, "AbstractRESTfulTask", ex);
			return ERROR_UNKNOWN;
		}
	}
	
	@Override
	protected void onPostExecute(Integer result) 
	{
		// The dialog is dismissed only while the activity is alive and not finishing; the base
		// onPostExecute runs afterwards in every case.
		if(ActivityNotNull())
		{
			if(!GetActivity().isFinishing())
			{
		    	if(progressDialog != null && ShowProgress)
		    		progressDialog.dismiss();
			}
		}
		
		super.onPostExecute(result);
	}
	protected void ShowMessageWithOk(String msg)
	{
		// No dialog is shown when the activity is gone or finishing.
		if(!ActivityIsNull() && !GetActivity().isFinishing())
		{
			AlertDialogOk alertDialog = new AlertDialogOk(GetActivity(), "", msg);
			alertDialog.Show();
		}
	}
	protected void ShowActivationFailure(String msg)
	{
		ShowMessageWithOk(msg);
	}

	
	protected abstract JSONArray GetPostData() throws JSONException;
	protected abstract int ParseJSONArray(JSONArray jsonResult) throws JSONException;
	protected abstract int ParseJSONArray(JSONObject jsonObject) throws JSONException;
	
	
	/**
	 * Each failure maps to a code. A bad URI gives ERROR_URI, and a JSON error while building,
	 * sending or parsing gives ERROR_HTTP. An encoding error or any other exception, including a
	 * reply rejected by BasicResponseHandler, leaves ERROR_UNKNOWN.
	 */
	protected int PostData() 
	{
	    int status = ERROR_UNKNOWN;
		try 
		{
            status = SendWebRequest();
		} 
	    catch (URISyntaxException e) 
	    {
			Session.logMessage(logTag, "Bad URL", e);
			status = ERROR_URI;
		} 
	    catch (UnsupportedEncodingException e) 
	    {
			Session.logMessage(logTag, "UnsupportedEncodingException", e);
		} 
	    catch (JSONException e) 
	    {
			Session.logMessage(logTag, "JSONExcpetion", e);
		    status = ERROR_HTTP;
		} 
	    catch (Exception e)
	    {
			Session.logMessage(logTag, "Exception", e);
	    }
	    return status;
	}
	
	/**
	 * Builds the Basic header value from "login:pass" in URL-safe Base64 without line breaks;
	 * login "a" and pass "b" give "a:b", then "Basic YTpi".
	 */
	private static String getB64Auth(String login, String pass) 
	{
		String source=login+":"+pass;
	    String ret="Basic "+Base64.encodeToString(source.getBytes(), Base64.URL_SAFE|Base64.NO_WRAP);
	    return ret;
	}
	
	/**
	 * Sends postData as the body of a single POST and returns the reply body as text. Each call
	 * makes a new client and shuts down its connection manager in finally, so no connection
	 * outlives the request. BasicResponseHandler throws for a status of 300 or above, so only
	 * success replies are returned.
	 */
	public String MakeRequest(String getUrl, JSONArray postData) throws Exception
	{
		// Create a new HttpClient and Post Header
		DefaultHttpClient httpclient = new DefaultHttpClient();
		try
		{
		HttpPost httppost = new HttpPost(getUrl);

		String currentLocale = Locale.getDefault().toString();
		
		StringEntity dataEntity = null;
		if(reqeustUsesArray)
		{
			 dataEntity = new StringEntity(postData.toString());
		}
		else
		{
			// When the flag is false, postData must hold at least one element; get(0) on an empty
			// array throws JSONException, which PostData turns into ERROR_HTTP.
			JSONObject jsonObject = (JSONObject) postData.get(0);
			dataEntity = new StringEntity(jsonObject.toString());
		}
		httppost.setEntity(dataEntity);

		// Accept-Language carries the device locale as Locale.toString gives it, for example
		// en_US.
		httppost.setHeader("Accept-Language", currentLocale);
		httppost.setHeader("Accept", "application/json");
		httppost.setHeader("Content-Type", "application/json");
		httppost.setHeader("Authorization", getB64Auth(Username, Password));

		Session.logMessage(logTag, getUrl);
		// Request body may hold registration codes, so only its size is logged
		Session.logMessage(logTag, "JSON request items: " + postData.length());
		
		// Execute HTTP Post Request
		ResponseHandler<String> responseHandler = new BasicResponseHandler();
		String jsonResponse = httpclient.execute(httppost, responseHandler);
		return jsonResponse;
		}
		finally
		{
			httpclient.getConnectionManager().shutdown();
		}
	}
	
	protected int SendWebRequest() throws Exception 
	{
		String userInfo	  = "";
		String query  = "";
		// A host or page that cannot form a valid URI throws URISyntaxException, which PostData
		// maps to ERROR_URI.
		URI	website = new URI("https", userInfo, RestfulHost, ActivationPort, RESTfulPage, query, "");

		JSONArray postData = GetPostData();
		String jsonResponse = MakeRequest(website.toASCIIString(), postData);
		
		// Reply may hold PINs and security keys, so its content is not logged
		Session.logMessage(logTag, "JSON reply received");
		
		return ParseResponse(jsonResponse);
	}
	
	/**
	 * A null or empty reply counts as ERROR_SERVER. Otherwise the flag picks which ParseJSONArray
	 * overload gets the parsed reply, and text that is not valid JSON throws JSONException up to
	 * PostData.
	 */
	protected int ParseResponse(String jsonResponse) throws JSONException
	{
		int status = 0;
		if(jsonResponse != null && !jsonResponse.equalsIgnoreCase(""))
		{
			if(responseUsesArray)
			{
				JSONArray jsonResult = new JSONArray(jsonResponse);
				status = ParseJSONArray(jsonResult);
			}
			else
			{
				JSONObject jsonResult = new JSONObject(jsonResponse);
				status = ParseJSONArray(jsonResult);
			}
		}
		else
			status = ERROR_SERVER;
		
		return status;
	}

}
