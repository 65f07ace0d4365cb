/*
 * Runs one HTTP GET on a background thread and hands the whole response body to HandleResponse, or
 * sends any failure to HandleError; subclasses override both. The constructor loads localized
 * messages from the activity's resources into static strings shared by every instance.
 * ShowMessageWithOk posts an OK dialog to the activity's UI thread. StopLoading can abort the
 * request in flight because Send stores its HttpGet in a field.
 */
package com.peltadex.android.horizoncalllibrary.network_v2;

import android.app.Activity;

import com.peltadex.android.horizoncalllibrary.R;
import com.peltadex.android.horizoncalllibrary.dialogs.AlertDialogOk;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URI;
import java.util.Locale;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class WebRequest {
	/**
	 * Replaced on each Send; a second Send overwrites the client and request fields, so
	 * StopLoading then aborts only the latest request.
	 */
	protected DefaultHttpClient httpClient;
	protected HttpGet httpGet;
	protected URI url;
	protected Activity activity;

	protected static final String WRONGPARAMETERS = "WRONGPARAMETERS";
	protected static final String WRONGTOKEN = "WRONGTOKEN";
	protected static final String TOKENEXPIRED = "TOKENEXPIRED";
	protected static final String WRONGNUMBERFORMAT = "WRONGNUMBERFORMAT";
	protected static final String NEGATIVE = "NEGATIVE";
	protected static final String NOSUCHPREFIX = "NOSUCHPREFIX";
	protected static final String TRYAGAIN = "TRYAGAIN";
	protected static final int STATUS_SUCCESS = 200;
	protected static final int STATUS_WAIT = 201;

	protected static final String RESPONSE_SUCCESS = "SUCCESS";
	protected static final String RESPONSE_WAIT = "WAIT";
	protected static final String RESPONSE_ERROR = "ERROR";

	protected static final String RESPONSE_WRONGPARAMETERS = "WRONGPARAMETERS";
	protected static final String RESPONSE_WRONGREQUEST = "WRONGREQUEST";
	protected static final String RESPONSE_WRONGVOUCHER = "WRONGVOUCHER";

	protected static final int ERROR_NETWORK = 501;
	protected static final int ERROR_SERVER = 502;
	protected static final int ERROR_WRONGPARAMETERS = 503;
	protected static final int ERROR_WRONGREQUEST = 504;
	protected static final int ERROR_WRONGVOUCHER = 505;
	protected static final int ERROR_UNKNOWN = 801;

	protected static final int ERROR_NO_TOKEN = 401;
	protected static final int ERROR_HTTP = 508;
	protected static final int ERROR_URI = 507;
	protected static final int ERROR_NEGATIVE = 510;

	/**
	 * Static, so each new WebRequest overwrites these with strings from its own activity's
	 * resources; they stay null until the first instance is built.
	 */
	public static String Error_Server_Error;
	public static String Error_Network_Error;
	public static String Error_Wrong_PIN;
	public static String Error_Invalid_Token;
	public static String Error_Token_Expired;
	public static String Error_No_Token;
	public static String Error_Unknown_Error;
	public static String Error_HTTP;
	public static String Error_URI;
	protected static String Text_Number;
	protected static String Text_PIN;
	protected static String Text_OK;
	protected static String Text_Activation_Successful;
	protected static String Text_Activation_Successful_Title;

	public WebRequest(Activity activity, URI url) {

		this.activity = activity;
		this.url = url;

		// Needs a non-null activity, since every lookup here calls it.
		Error_Server_Error = activity.getString(R.string.Error_Server_Error);

		Error_Network_Error = activity.getString(R.string.Error_Network_Error);

		Error_Wrong_PIN = activity.getString(R.string.Error_Wrong_PIN);

		Error_Invalid_Token = activity.getString(R.string.Error_Invalid_Token);

		Error_Token_Expired = activity.getString(R.string.Error_Token_Expired);

		Error_No_Token = activity.getString(R.string.Error_No_Token);

		Error_Unknown_Error = activity.getString(R.string.Error_Unknown_Error);

		Error_HTTP = "HTTP Error";

		Error_URI = "URI Error";

		Text_OK = activity.getString(R.string.Text_OK);

		Text_Number = activity.getString(R.string.Text_Number);

		Text_PIN = activity.getString(R.string.Text_PIN);

		Text_Activation_Successful = activity.getString(R.string.Text_Activation_Successful);
	}

	protected void HandleError() {

	}

	protected void HandleResponse(String response) {

	}

	public void StopLoading() {
		if (httpGet != null) {
			httpGet.abort();
		}
	}

	public void Send(Map<String, String> additionalHeaders) {

		// Read on the calling thread before the worker starts; Locale.toString gives forms such as
		// "en_US".
		final String userLocale = Locale.getDefault().toString();

		new Thread(new Runnable() {

			@Override
			public void run() {

				// A fresh client for each call, shut down in the finally block whether the request
				// succeeds or fails.
				final DefaultHttpClient client = new DefaultHttpClient();
				httpClient = client;
				try {
					httpGet = new HttpGet(url);

					httpGet.addHeader("Content-Type", "text/plain; charset=utf-8");
					httpGet.addHeader("Accept-Language", userLocale);

					HttpResponse httpResponse;

					httpResponse = httpClient.execute(httpGet);
					HttpEntity entity = httpResponse.getEntity();

					BufferedReader in = new BufferedReader(new InputStreamReader(entity.getContent(), "UTF-8"));
					StringBuilder sb = new StringBuilder();
					String line = null;
					// readLine drops line breaks, so a body of "a\nb" reaches HandleResponse as
					// "ab".
					while ((line = in.readLine()) != null) {

						sb.append(line);

					}
					in.close();

					final String response = sb.toString();

					// Runs on the worker thread, not the UI thread, so overrides must post any UI
					// work themselves, as ShowMessageWithOk does.
					HandleResponse(response);

				} catch (Exception e) {
					// Any exception lands here, including the one that follows an abort from
					// StopLoading, and no detail of it is passed on.
					HandleError();
				} finally {
					client.getConnectionManager().shutdown();
				}
			}

		}).start();

	}

	public boolean ShowMessageWithOk(String message) {

		// Returns false without showing anything when there is no activity or it is finishing;
		// true means the dialog has only been queued on the UI thread, not yet shown.
		if (activity != null && !activity.isFinishing()) {

			final String text = message;

			final Activity localActivity = activity;

			activity.runOnUiThread(new Runnable() {

				@Override
				public void run() {

					AlertDialogOk alertDialogOk = new AlertDialogOk(localActivity, "", text);

					alertDialogOk.Show();
				}
			});

			return true;
		}

		return false;
	}
}
