// Stand-in of the Umeng share SDK's content base (not served here): the text, title, link and image of a share to one target; nothing is sent here.
package com.umeng.socialize.media;

public class ShareContent implements ShareMedia {

	public void setShareContent(String shareContent) {
	}

	public void setTitle(String title) {
	}

	public void setTargetUrl(String targetUrl) {
	}

	public void setShareImage(UMImage shareImage) {
	}
}
