/*
 * Subclasses WXCallbackActivity without adding members, so all of its behavior is inherited.
 */
package com.fenrovo.wxapi;

import com.umeng.socialize.weixin.view.WXCallbackActivity;

public class WXEntryActivity extends WXCallbackActivity {
}
