// Stand-in of the Umeng share SDK's QZoneSsoHandler (not served here): the QZone share target's handler.
package com.umeng.socialize.sso;

import android.app.Activity;

public class QZoneSsoHandler extends UMSsoHandler {

	public QZoneSsoHandler(Activity activity, String appId, String appKey) {
	}
}
