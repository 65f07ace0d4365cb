// Stand-in of the Play licensing library's LicenseCheckerCallback (not served here): what a licence check reports to the app.
package com.google.android.vending.licensing;

public interface LicenseCheckerCallback {

	void allow(int reason);

	void dontAllow(int reason);

	void applicationError(int errorCode);
}
