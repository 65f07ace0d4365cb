// Stand-in of the Umeng share SDK's TencentWbShareContent (not served here): content of a share to Tencent Weibo.
package com.umeng.socialize.media;

public class TencentWbShareContent extends ShareContent {
}
