// Stand-in of the Umeng share SDK's UMSsoHandler (not served here): a share target's handler; no target app or sign-on exists here, so there is nothing to register.
package com.umeng.socialize.sso;

import android.content.Intent;

public class UMSsoHandler {

	public void addToSocialSDK() {
	}

	/** No sign-on is started here, so there is no result to take. */
	public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
	}
}
