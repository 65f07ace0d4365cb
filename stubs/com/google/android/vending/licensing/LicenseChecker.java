// Stand-in of the Play licensing library's LicenseChecker (not served here): no licence server can be reached, so every check is refused as not licensed.
package com.google.android.vending.licensing;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class LicenseChecker {

	private final Policy policy;
	private final Handler handler = new Handler(Looper.getMainLooper());

	public LicenseChecker(Context context, Policy policy, String encodedPublicKey) {
		this.policy = policy;
	}

	/** The answer comes on the main thread, as the app's callback shows dialogs. */
	public void checkAccess(final LicenseCheckerCallback callback) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				policy.processServerResponse(Policy.NOT_LICENSED);
				callback.dontAllow(Policy.NOT_LICENSED);
			}
		});
	}

	public void onDestroy() {
		handler.removeCallbacksAndMessages(null);
	}
}
