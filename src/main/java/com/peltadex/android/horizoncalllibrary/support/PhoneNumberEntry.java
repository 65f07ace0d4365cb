/*
 * Pairs a phone number with a type code kept as a string, and turns that code into a label only
 * when GetType is called.
 */
package com.peltadex.android.horizoncalllibrary.support;

import com.peltadex.android.horizoncalllibrary.Session;

public class PhoneNumberEntry {
    private String type;
    private String number;

    public PhoneNumberEntry(String type, String number) {
        this.type = type;
        this.number = number;
    }

    public String GetNumber() {
        return number;
    }

    /**
     * Maps codes 1, 2 and 3 to "mobile", "home" and "work". Any other number falls through to "".
     * A non-numeric or null type throws inside parseInt, is logged through Session and also
     * returns "".
     */
    public String GetType() {
        String retval = "";

        try {
            switch (Integer.parseInt(type)) {
                case 1:
                    retval = "mobile";
                    break;
                case 2:
                    retval = "home";
                    break;
                case 3:
                    retval = "work";
                    break;
            }
        } catch (Exception e) {
            Session.logMessage("PhoneNumberEntry", "Exception parsing type string.", e);
        }

        return retval;
    }
}
