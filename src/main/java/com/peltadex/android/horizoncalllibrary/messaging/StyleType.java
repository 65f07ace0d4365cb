/*
 * Integer keys for conversation appearance items and tones, numbered 0 to 12 with no gaps. UNKNOWN
 * sits at 127, outside that run, so a table of 13 entries covers every known key.
 */
package com.peltadex.android.horizoncalllibrary.messaging;

public class StyleType {

    public static final int ConversationAvatar = 0;
    public static final int ConversationListRowBackground = 1;
    public static final int ConversationListRowTextColour = 2;
    public static final int ConversationListRowBorderColour = 3;
    public static final int ConversationViewBackground = 4;
    public static final int ConversationViewTitleBarBackground = 5;
    public static final int ConversationViewTitleBarTextColour = 6;
    public static final int ConversationViewBubbleFromBackground = 7;
    public static final int ConversationViewBubbleFromTextColour = 8;
    public static final int ConversationViewBubbleToBackground = 9;
    public static final int ConversationViewBubbleToTextColour = 10;
    public static final int IncomingMessageTone = 11;
    public static final int IncomingCallTone = 12;
    /**
     * Lies outside the contiguous range, so check for it before using a key as an index.
     */
    public static final int UNKNOWN = 127;

    
    
}
