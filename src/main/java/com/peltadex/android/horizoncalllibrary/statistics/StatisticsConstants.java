/*
 * Gives each screen a short code. MainStatistical records these codes with visit times and writes
 * them into the history text as code[ms];, so a code should not contain [, ] or ;.
 */
package com.peltadex.android.horizoncalllibrary.statistics;

/**
 * Represents the activity names
 * 
 */
public class StatisticsConstants {

	/**
	 * The one code that onPageStart and onPageEnd skip, so time on this screen is never recorded.
	 */
	public static final String MainActivity = "S";

	/**
	 * onPageEnd compares codes with equals when folding consecutive visits, so two screens sharing
	 * a code would have their times merged.
	 */
	public static final String MessageConversationsFragmentActivity = "A";

	public static final String MessagesActivity = "B";

	public static final String MoreActivity = "C";
	
	public static final String ProvisioningActivity = "D";
	
	public static final String QuickAllContactsChooserActivity = "E";
	
	public static final String QuickContactChooserActivity = "F";
	
	public static final String QuickMessageActivity = "G";
	
	public static final String QuickVoicemailActivity = "H";
	
	public static final String RegisterActivity = "I";
	
	public static final String ReregisterActivity = "J";
	
	public static final String RingingActivity = "K";
	
	public static final String SelectStickerActivity = "L";
	
	public static final String SelectTopUpActivity = "M";
	
	public static final String SettingsActivity = "N";
	
	public static final String ShowAdvertActivity = "O";
	
	public static final String TutorialActivity = "P";
	
	public static final String ViewContactActivity = "Q";
	
	public static final String ViewEmailActivity = "R";
	
	public static final String VoucherTopUpActivity = "T";
	
	public static final String AdvertActivity = "W";
	
	public static final String BillingActivity = "X";

	public static final String CallActivity = "Y";
	
	public static final String ComposeEmailActivity = "Z";
	
	/**
	 * Two-character codes add a digit to a letter; they are distinct strings from the single
	 * letters A, B and so on.
	 */
	public static final String ContactsFragmentActivity = "A1";

	public static final String CreateGroupActivity = "B1";
	
	public static final String GiftCentreActivity = "C1";
	
	public static final String GiftCentreTutorialActivity = "D1";
	
	public static final String GoogleInAppPurchasesActivity = "E1";

	public static final String ContactHistoryActivity = "F1";
	
	public static final String HorizonActivity = "WRONG";
	
	public static final String WebViewActivity = "U";
	
	public static final String WelcomeActivity = "V";
	
	public static final String NewRegisterActivity = "G1";
	
	public static final String AdvertPopupActivity = "H1";
	

}
