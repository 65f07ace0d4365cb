// Plain stand-in of the Umeng share service (no share target app or SDK can be had here): content set on it goes nowhere, and each share reports to the listener that the target app is not available.
package com.umeng.socialize.controller;

import android.app.Activity;
import android.content.Context;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.umeng.socialize.media.ShareMedia;
import com.umeng.socialize.sso.UMSsoHandler;

public class UMSocialService {

	/** The status a share reports when its target app is not on this device. */
	public static final int STATUS_TARGET_NOT_AVAILABLE = 404;

	/** The service's settings. No sign-on is started and no toast shown here. */
	public static class Config {
		public void setSsoHandler(UMSsoHandler handler) {
		}

		public void closeToast() {
		}

		/** No sign-on is started here, so no activity result belongs to a handler. */
		public UMSsoHandler getSsoHandler(int requestCode) {
			return null;
		}
	}

	protected final Config config = new Config();

	UMSocialService(String descriptor) {
	}

	public Config getConfig() {
		return config;
	}

	public void setShareContent(String content) {
	}

	public void setShareMedia(ShareMedia media) {
	}

	/** There is no share panel here: no target can be chosen. */
	public void openShare(Activity activity, boolean forceLogin) {
	}

	public void directShare(Context context, SHARE_MEDIA platform, SocializeListeners.SnsPostListener listener) {
		if (listener != null) {
			listener.onStart();
			listener.onComplete(platform, STATUS_TARGET_NOT_AVAILABLE, null);
		}
	}
}
