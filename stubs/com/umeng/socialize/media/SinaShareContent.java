// Stand-in of the Umeng share SDK's SinaShareContent (not served here): content of a share to Sina Weibo.
package com.umeng.socialize.media;

public class SinaShareContent extends ShareContent {
}
