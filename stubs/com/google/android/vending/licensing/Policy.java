// Stand-in of the Play licensing library's Policy (not served here): the answers a licence check can give, and the policy that is told each answer.
package com.google.android.vending.licensing;

public interface Policy {

	/** The answers of a licence check. */
	int LICENSED = 1;
	int NOT_LICENSED = 2;
	int RETRY = 3;

	/** Records the answer the licence server gave. */
	void processServerResponse(int response);
}
