// Stand-in of the Umeng share SDK's SmsShareContent (not served here): content of a share to SMS.
package com.umeng.socialize.media;

public class SmsShareContent extends ShareContent {
}
