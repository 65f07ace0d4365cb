/*
 * Turns a node status and its raw status text into display text for an error dialog: either the
 * message part or the code part of a "code,message" string. Both methods share one fallback chain.
 * They start from the localized cannot-connect string, then replace it with the status text when
 * the status is Error, or with the status's own call-activity message otherwise.
 */
package com.peltadex.android.horizoncalllibrary.dialogs;

import com.peltadex.android.horizoncalllibrary.AppStrings;
import com.peltadex.android.horizoncalllibrary.R;
import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.Strings;
import com.peltadex.android.horizoncalllibrary.layout.MainActivity;
import com.peltadex.android.horizoncalllibrary.network_v2.NodeStatus;

public class ErrorResponseHelper {

    public final String extractErrorMessage(NodeStatus nodeStatus, String statusMessage) {
        // Default result, kept when the status is Error but the text is null or empty, or when the
        // other branch yields no message.
        String msg = Session.getContext().getResources().getString(R.string.Error_Cannot_Connect);

        String errorMessage = msg;
        if (nodeStatus == NodeStatus.Error) {
            if (Strings.isNotNullAndNotEmpty(statusMessage)) {
                // A wrong-version status is returned whole, commas included, instead of being
                // split.
                if (statusMessage.startsWith(AppStrings.Error_Wrong_Version)) {
                    errorMessage = statusMessage;
                } else {
                    // Status is "code,message"; prefer the message part
                    String[] ErrorItems = statusMessage.split(",");
                    // For "42,Server busy" this picks "Server busy". For "a,b,c" it picks "b" and
                    // drops "c". Text without a comma falls to the next branch and is returned as
                    // is.
                    if (ErrorItems.length > 1) {
                        errorMessage = ErrorItems[1];
                    } else if (ErrorItems.length > 0) {
                        errorMessage = ErrorItems[0];
                    }
                }
            }
        } else {
            // Any non-Error status asks the status itself for a message against the main activity.
            String sTemp = nodeStatus.getCallActivityErrorMessage(MainActivity.getInstance());
            errorMessage = Strings.isNullOrEmpty(sTemp) ? msg : sTemp;
        }
        return errorMessage;
    }

    public final String extractErrorCode(NodeStatus nodeStatus, String statusMessage) {
        String msg = Session.getContext().getResources().getString(R.string.Error_Cannot_Connect);

        String errorMessage = msg;
        if (nodeStatus == NodeStatus.Error) {
            if (Strings.isNotNullAndNotEmpty(statusMessage)) {
                if (statusMessage.startsWith(AppStrings.Error_Wrong_Version)) {
                    errorMessage = statusMessage;
                } else {
                    // Status is "code,message"; take the code part
                    String[] ErrorItems = statusMessage.split(",");
                    // For "42,Server busy" this yields "42". A lone "," splits into no parts, so
                    // the cannot-connect default stays.
                    if (ErrorItems.length > 0) {
                        errorMessage = ErrorItems[0];
                    }
                }
            }
        } else {
            String sTemp = nodeStatus.getCallActivityErrorMessage(MainActivity.getInstance());
            errorMessage = Strings.isNullOrEmpty(sTemp) ? msg : sTemp;
        }
        return errorMessage;
    }
}
