// Stand-in of the Umeng share SDK's CircleShareContent (not served here): content of a share to WeChat Moments.
package com.umeng.socialize.weixin.media;

import com.umeng.socialize.media.ShareContent;

public class CircleShareContent extends ShareContent {
}
