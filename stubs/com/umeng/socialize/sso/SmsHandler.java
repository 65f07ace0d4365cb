// Stand-in of the Umeng share SDK's SmsHandler (not served here): the SMS share target's handler.
package com.umeng.socialize.sso;

public class SmsHandler extends UMSsoHandler {
}
