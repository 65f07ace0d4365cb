// Stand-in of the Umeng share SDK's UMQQSsoHandler (not served here): the QQ share target's handler.
package com.umeng.socialize.sso;

import android.app.Activity;

public class UMQQSsoHandler extends UMSsoHandler {

	public UMQQSsoHandler(Activity activity, String appId, String appKey) {
	}
}
