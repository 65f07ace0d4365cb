/*
 * Subclasses WebRequest and passes the activity and URI to its constructor; both overrides have
 * empty bodies, so responses are ignored and calling Send does nothing.
 */
package com.fenrovo.wechat;

import android.app.Activity;

import com.peltadex.android.horizoncalllibrary.network_v2.WebRequest;

import java.net.URI;
import java.util.Map;

public class SendWeiboUtil extends WebRequest {

	public SendWeiboUtil(Activity activity, URI iRequestURL) {
		super(activity, iRequestURL);
	}

	@Override
	protected void HandleResponse(String content) {

	}
	
	@Override
	public void Send(Map<String, String> headers) {
	}
}
