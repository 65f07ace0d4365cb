// Stand-in of the Umeng share SDK's WeiXinShareContent (not served here): content of a share to WeChat friends.
package com.umeng.socialize.weixin.media;

import com.umeng.socialize.media.ShareContent;

public class WeiXinShareContent extends ShareContent {
}
