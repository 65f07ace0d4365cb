// Stand-in of the Umeng share SDK's SHARE_MEDIA (not served here): the share targets AllShareActivity names.
package com.umeng.socialize.bean;

public enum SHARE_MEDIA {
	WEIXIN, WEIXIN_CIRCLE, QQ, QZONE, SINA, TENCENT, SMS
}
