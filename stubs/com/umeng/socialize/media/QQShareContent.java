// Stand-in of the Umeng share SDK's QQShareContent (not served here): content of a share to QQ.
package com.umeng.socialize.media;

public class QQShareContent extends ShareContent {
}
