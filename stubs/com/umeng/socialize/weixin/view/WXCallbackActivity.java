// Stand-in of the Umeng share SDK's WXCallbackActivity (not served here): the screen WeChat would call back; with no WeChat here there is no result to take, so it closes.
package com.umeng.socialize.weixin.view;

import android.app.Activity;
import android.os.Bundle;

public class WXCallbackActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		finish();
	}
}
