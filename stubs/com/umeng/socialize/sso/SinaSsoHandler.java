// Stand-in of the Umeng share SDK's SinaSsoHandler (not served here): the Sina Weibo sign-on handler.
package com.umeng.socialize.sso;

public class SinaSsoHandler extends UMSsoHandler {
}
