/*
 * Loads the app's user-visible text from Android resources into public static String fields, so
 * any class can read it without holding a Context. A caller constructs one AppStrings with a
 * Context. The constructor resolves each resource id through context.getString and writes the
 * result into the matching static field. Until that constructor has run, every field holds null.
 * Each later construction overwrites the fields with text resolved against the new Context's
 * configuration, and one entry is also passed through Session.ReplaceAppName before it is stored.
 */
package com.peltadex.android.horizoncalllibrary;

import android.content.Context;

/**
 * All fields are static and the class declares no instance state, so creating an object only fills
 * the shared fields. The object can be dropped once the constructor returns, and every reader sees
 * the values from the most recent construction.
 */
public class AppStrings
{	

	/**
	 * Sticker texts, one unnumbered and eighteen numbered from 1 to 18. The constructor's sticker
	 * region fills them from string resources with the same names. Each number maps to exactly one
	 * resource, so the numbering here and there must stay in step.
	 */
	public static String Text_Default_Sticker;
	public static String Text_Default_Sticker_1;
	public static String Text_Default_Sticker_2;
	public static String Text_Default_Sticker_3;
	public static String Text_Default_Sticker_4;
	public static String Text_Default_Sticker_5;
	public static String Text_Default_Sticker_6;
	public static String Text_Default_Sticker_7;
	public static String Text_Default_Sticker_8;
	public static String Text_Default_Sticker_9;
	public static String Text_Default_Sticker_10;
	public static String Text_Default_Sticker_11;
	public static String Text_Default_Sticker_12;
	public static String Text_Default_Sticker_13;
	public static String Text_Default_Sticker_14;
	public static String Text_Default_Sticker_15;
	public static String Text_Default_Sticker_16;
	public static String Text_Default_Sticker_17;
	public static String Text_Default_Sticker_18;

	/**
	 * Declared as a String even though it comes from a colour resource. The constructor reads it
	 * through getString, which returns the colour value in text form. Code that needs a packed int
	 * colour therefore has to convert this text rather than use it directly.
	 */
	public static String Color_Notification_Orange;
	public static String Text_CustomProgressMedia,
	Text_Allowed_File_Formats_Custom_Progress;
	/**
	 * Unlike the other fields, this one is read from the lower-case resource id app_protocol_link.
	 * A search for the field name in the resources will not find its source.
	 */
	public static String AppProtocolLink;
	public static String 
			Text_Saving;
	
	public static String Text_Change_Friendly_Name;
	
	public static String Text_Please_Confirm;
	
	public static String Text_Upload,
	Text_OK,
	Text_VoicemailBox;
	
	/**
	 * Recording-related labels. They are assigned in the constructor's recording block together
	 * with Text_Record, Text_Record_Greeting and Text_Stop_Recording.
	 */
	public static String Text_Recording,
	Text_Uploading;	
	public static String 
		Text_Recorded;
	public static String Text_Stop_Recording
	;
	public static String Text_Record_Greeting
	;
	public static String Text_Record,
	Text_Record_New_Greeting,
	Text_Record_New_Color_Ring
	;

	/**
	 * The double semicolon that ends this declaration is only an empty declaration in Java and
	 * adds no field. Each name listed here is filled near the end of the constructor's Strings
	 * region.
	 */
	public static String Text_Enter_A_Value
	,Text_Please_Wait
	,Text_Units
	,Text_Subject
	,Text_Top_Up
	,Text_Share_Online_Status
	,Text_Friendly_Name
	,Text_Profile_Picture;;
	/**
	 * There are three version-error fields. Error_WrongVersion reads its own resource,
	 * Error_WrongVersion. Error_Wrong_Version and Text_Wrong_Version both read
	 * R.string.Error_Wrong_Version, so those two always hold identical text after construction.
	 */
	public static String Error_WrongVersion;
	public static String Error_Invalid_Number;
	public static String Error_Insufficient_Credit;
	/**
	 * Message state labels. The constructor loads them in a different order from this declaration,
	 * which has no effect because each assignment stands alone and reads nothing else.
	 */
	public static String Text_Send_Invite_To
	,Text_Typing
	,Text_Seen
	,Text_Read
	,Text_Recalled
	,Text_Delivered
	,Text_Status_Sent
	,Text_Sent_Received
	,Text_Received
	,Text_Sent
	,Text_Please_Select_A_Number
	,Text_Send_Group_Picture
	,Text_Send_My_Picture;
	/**
	 * Group event texts, mostly in pairs prefixed You_ and Number_. The constructor assigns the
	 * members of each pair on adjacent lines, so an added pair is easiest to check when it is kept
	 * together there too.
	 */
	public static String Text_Group_Admin,
	Text_Group_Owner
	,Text_You_Are_No_Longer_An_Admin,
	Text_Number_Is_No_Longer_An_Admin
	,Text_You_Have_Been_Made_An_Admin
	,Text_Number_Has_Been_Made_An_Admin
	,Text_You_Have_Deleted_The_Group
	,Text_Number_Has_Deleted_The_Group
	,Text_You_Have_Been_Removed
	,Text_Number_Has_Been_Removed
	,Text_You_Have_Left_The_Group
	,Text_Number_Has_Left_The_Group
	,Text_Number_Joined
	,Text_Number_Joined_The_Group
	,Text_Number_Was_Added_To_The_Group
	,Text_You_Were_Added_To_The_Group
	,Text_Number_Created_A_Group
	,Text_Group_Created
	,Text_Demoting_From_Admin
	,Text_Promoted_To_Owner
	,Text_Promoted_To_Admin
	,Text_You_Joined_The_Group
	,Text_Has_Left_The_Group;
	
	/**
	 * Notification-summary texts. They are loaded in the constructor's first block, beside the
	 * missed-call and new-message strings.
	 */
	public static String Text_You_Have
	,Text_Received_New_Message
	,Text_Received_New_Messages;
	public static String Menu_New_Message
	,Menu_Recall_Message;
	public static String Text_Joined_The_Group;

	public static String Text_Credit_Transfer_Dialog;
	public static String Text_Has_Credited_Your_Account;
	public static String Text_You_Have_Credited;

	public static String Error_Invalid_Country_Code;

	public static String Error_Wrong_Version;

	public static String Error_Wrong_File_Format;

	public static String Text_Add_To_Group;
	public static String Text_Added_To_Group;

	public static String Text_Complete_Call_Using
	,Text_Choose_Background
	,Text_Leave_Group
	,Text_Invite_To_Group;

	public static String Text_Enter_Number
	,Text_Country_Code
	,Text_Area_Code;
	
	public static String Text_All_Contacts	
	,Text_Favourites
	,Text_Location;
	
	public static String Text_Select_Image
	,Text_Select_Video
	,Text_Take_Picture
	,Text_Record_Video
	,Text_Select_File;
	
	/**
	 * TEXT_IMAGE, TEXT_VIDEO, TEXT_FILE and TEXT_NOT_SUPPORTED are upper case in Java but load
	 * Text_Image, Text_Video, Text_File and Text_Not_Supported. A renaming has to match them by
	 * the ids used in the constructor, not by spelling.
	 */
	public static String Text_SMS
	,TEXT_IMAGE
	,TEXT_VIDEO
	,TEXT_FILE
	,TEXT_NOT_SUPPORTED	
	,Text_Message;
	
	public static String Text_New_Advert;
	public static String Text_Prompt_Top_Up
	,Text_No_Route_SMS
	,Text_Prompt_Send_SMS;	
	
	/**
	 * Text_Preactivation here and Text_PreActivation further down are separate fields that both
	 * load R.string.Text_PreActivation. Editing that resource changes both fields, but assigning
	 * one of them in code leaves the other as loaded.
	 */
	public static String Text_Ongoing_Call_Notification
	,Text_Preactivation
	,Text_Return_To_App;
	
	/**
	 * Call progress, missed-call and new-message texts, plus the GPS prompts and Text_Amount. All
	 * of them are resolved in the opening lines of the constructor's Strings region.
	 */
	public static String Text_Connecting
	,Text_Ringing
	,Text_Missed_Call
	,Text_Missed_Call_Text	
	,Text_New_Message
	,Text_New_Message_Text
	,Text_New_Messages
	,Text_Missed_Calls_Text
	,Error_Sync_Failed
	,Text_Calling
	,Text_GPS_Unavailable	
	,Text_Turn_On_GPS
	,Text_Amount;
	
	public static String Error_SD_Card;
	public static String Error_Recording_Voicemail;
	public static String Error_Playback;	
	public static String Error_Invalid_Voicemail_Title;
	
	public static String Text_Enable_Tracking_Message;
	public static String Text_Enable;
	public static String Text_Cancel;	
	public static String Text_Free;
	public static String Text_Now;
	/**
	 * Relative-time labels come as plural and singular pairs (Minutes and Minute, Hours and Hour,
	 * Days and Day), together with Text_Now and Text_Secs. Code choosing a form needs both members
	 * of a pair, and the constructor sets all of them on consecutive lines.
	 */
	public static String Text_Minutes_Ago;
	public static String Text_Minute_Ago;
	public static String Text_Hours_Ago;
	public static String Text_Hour_Ago;
	public static String Text_Days_Ago;
	public static String Text_Day_Ago;
	public static String Text_Secs;	
	
	public static String 
	Text_Get_Location
	,Text_Map
	,Text_My_Location 
	;
	
	public static String
		Error_Error,
		Error_Login;	
	
	public static String Error_Download_Failed;
	
	public static String Text_Information;	
	public static String Text_No_Internet_Connection;
	public static String Error_No_Connection;
	public static String Error_No_Answer;	
	public static String Error_Upload_Failed;
	public static String Error_Out_Of_Credit;	
	public static String Error_Not_Allowed;
	public static String Error_Not_Available;
	public static String Error_Exceeded_Max_Upload_File_Size;
	public static String Error_Audio_Error;	
	public static String Text_Voicemail;
	public static String Text_Active;
	/**
	 * Registration-state labels. The constructor fills them in one block that starts with
	 * Text_Registering. Text_Wrong_Version in that block is the one loaded from the Error_
	 * resource.
	 */
	public static String Text_PreActivation;
	public static String Text_Registered;
	public static String Text_Not_Registered;
	public static String Text_Wrong_PIN;
	public static String Text_Wrong_Version;
	public static String Text_Expired
	,Text_No_DNS
	,Error_Accept_Terms_And_Conditions;
	
	public static String Text_Invalid_Number;
	public static String Text_No_Connection;
	public static String Text_Not_Connected;
	public static String Text_Invalid_Session;
	public static String Text_Registering;
	/**
	 * The crash-report address and subject are read from resources like any other text. They can
	 * therefore differ by configuration and are only available after construction.
	 */
	public static String Crash_Report_Email_Address;
	public static String Crash_Report_Email_Subject;
	public static String Text_Delete_Contact;
	public static String Text_Never;	
	
		
	/**
	 * Resolves each resource against the given context, so the text follows that context's
	 * configuration at call time, such as its locale. Strings that are already stored do not
	 * change when the configuration changes, only when this constructor runs again. The context is
	 * used only during the call and is not kept. The order of assignments matters only for
	 * Text_Invalid_Number, whose second step reads the first; every other line is independent.
	 */
	public AppStrings(Context context)
	{
		//region protocol link
		AppProtocolLink = context.getString(R.string.app_protocol_link);
		//endregion
		
		//region Strings
		Text_Return_To_App = context.getString(R.string.Text_Return_To_App);
		// Only Text_Return_To_App and this terms error are loaded ahead of the call and message
		// texts. Their position here places no constraint on the lines that follow.
		Error_Accept_Terms_And_Conditions = context.getString(R.string.Error_Accept_Terms_And_Conditions);
		
		Text_Ongoing_Call_Notification = context.getString(R.string.Text_Ongoing_Call_Notification);		
		Text_Connecting =  context.getString(R.string.Text_Connecting);			
		Text_Calling = context.getString(R.string.Text_Calling);
		Text_Ringing = context.getString(R.string.Text_Ringing);	
		Text_Missed_Call = context.getString(R.string.Text_Missed_Call);
		Text_Missed_Call_Text = context.getString(R.string.Text_Missed_Call_Text);	
		Text_New_Message = context.getString(R.string.Text_New_Message);
		Text_New_Message_Text = context.getString(R.string.Text_New_Message_Text);	
		Text_New_Messages = context.getString(R.string.Text_New_Messages);
		Text_Missed_Calls_Text = context.getString(R.string.Text_Missed_Calls_Text);	
		Error_Sync_Failed = context.getString(R.string.Error_Sync_Failed);
		Text_You_Have = context.getString(R.string.Text_You_Have);
		Text_Received_New_Message = context.getString(R.string.Text_Received_New_Message);
		Menu_New_Message = context.getString(R.string.Menu_New_Message);
		Menu_Recall_Message = context.getString(R.string.Menu_Recall_Message);
		Text_Received_New_Messages = context.getString(R.string.Text_Received_New_Messages);
		
		
		
		
		// Text_New_Advert has no dependency on the surrounding lines and can be moved freely
		// within the constructor.
		Text_New_Advert = context.getString(R.string.Text_New_Advert);
		
		Text_Information = context.getString(R.string.Text_Information);
		Text_Voicemail = context.getString(R.string.Text_Voicemail);
		
		// The upper-case fields load mixed-case resource ids. Matching the two needs these lines,
		// not the names alone.
		TEXT_IMAGE = context.getString(R.string.Text_Image);
		TEXT_VIDEO = context.getString(R.string.Text_Video);
		TEXT_FILE = context.getString(R.string.Text_File);
		TEXT_NOT_SUPPORTED =context.getString(R.string.Text_Not_Supported);
		
		Text_Prompt_Send_SMS = context.getString(R.string.Text_Prompt_Send_SMS);
		Text_No_Route_SMS = context.getString(R.string.Text_No_Route_SMS);
		Text_GPS_Unavailable = context.getString(R.string.Text_GPS_Unavailable);
		Text_Turn_On_GPS = context.getString(R.string.Text_Turn_On_GPS);
		Text_Amount = context.getString(R.string.Text_Amount);
		
		// This reads the same resource as Text_PreActivation further down. Both fields end up with
		// equal text.
		Text_Preactivation = context.getString(R.string.Text_PreActivation);	
		
		Text_Please_Wait = context.getString(R.string.Text_Please_Wait);
		
		
		
		
		Text_Get_Location = context.getString(R.string.Text_Get_Location);
		Text_Map = context.getString(R.string.Text_Map);
		
		Text_My_Location = context.getString(R.string.Text_My_Location);
		
		
		
		// This starts the error block. Each line is a plain lookup except the Text_Invalid_Number
		// pair just below.
		Error_Error = context.getString(R.string.Error_Error);
		Error_Login = context.getString(R.string.Error_Login);
		Error_Download_Failed = context.getString(R.string.Error_Download_Failed);
		Error_SD_Card = context.getString(R.string.Error_SD_Card);
		Error_Recording_Voicemail = context.getString(R.string.Error_Recording_Voicemail);
		Error_Playback = context.getString(R.string.Error_Playback);
		Error_Invalid_Voicemail_Title = context.getString(R.string.Error_Invalid_Voicemail_Title);
		// The raw resource text is stored first and then replaced on the next line by the result
		// of Session.ReplaceAppName. The two steps must stay in this order because the second step
		// reads the value the first one stored.
		Text_Invalid_Number = context.getString(R.string.Text_Invalid_Number);		
		// This is the only entry not kept exactly as the resource reads. It calls into Session
		// during construction, so the stored text is whatever ReplaceAppName returns at that
		// moment and is never recomputed afterwards.
		Text_Invalid_Number = Session.ReplaceAppName(Text_Invalid_Number);
		Text_No_Internet_Connection = context.getString(R.string.Text_No_Internet_Connection);
		Error_No_Connection = context.getString(R.string.Error_No_Connection);
		Error_Upload_Failed = context.getString(R.string.Error_Upload_Failed);
		Error_Out_Of_Credit= context.getString(R.string.Error_Out_Of_Credit);
		Error_Not_Allowed = context.getString(R.string.Error_Not_Allowed);
		Error_Not_Available = context.getString(R.string.Error_Not_Available);
		Error_No_Answer = context.getString(R.string.Error_No_Answer);
		Error_Exceeded_Max_Upload_File_Size = context.getString(R.string.Error_Exceeded_Max_Upload_File_Size);
		Error_Audio_Error = context.getString(R.string.Error_Audio_Error);
		// The field and resource names differ here: Text_Enable_Tracking_Message is loaded from
		// Text_Enable_Tracking. The same happens with Text_Free from Text_FREE and
		// Text_Select_Image from Text_Select_Picture.
		Text_Enable_Tracking_Message  = context.getString(R.string.Text_Enable_Tracking);
		Text_Enable  = context.getString(R.string.Text_Enable);
		Text_Cancel = context.getString(R.string.Text_Cancel);
		// The resource id is upper case, Text_FREE, while the field is Text_Free.
		Text_Free = context.getString(R.string.Text_FREE);
		Text_Now = context.getString(R.string.Text_Now);
		Text_Minutes_Ago = context.getString(R.string.Text_Minutes_Ago);
		Text_Minute_Ago = context.getString(R.string.Text_Minute_Ago);
		Text_Hours_Ago = context.getString(R.string.Text_Hours_Ago);
		Text_Hour_Ago = context.getString(R.string.Text_Hour_Ago);
		Text_Days_Ago = context.getString(R.string.Text_Days_Ago);
		Text_Day_Ago = context.getString(R.string.Text_Day_Ago);
		Text_Secs = context.getString(R.string.Text_Secs);
		
		// The crash-report subject and address are filled here. Until the first construction both
		// are null, like every other field.
		Crash_Report_Email_Subject = context.getString(R.string.Crash_Report_Email_Subject);
		Crash_Report_Email_Address = context.getString(R.string.Crash_Report_Email_Address);
		Text_Never = context.getString(R.string.Text_Never);	
		
		Text_Registering = context.getString(R.string.Text_Registering);
		Text_No_Connection = context.getString(R.string.Text_No_Connection);
		Text_Not_Connected = context.getString(R.string.Text_Not_Connected);
		Text_Invalid_Session = context.getString(R.string.Text_Invalid_Session);
		// This is the second field that loads R.string.Text_PreActivation, alongside
		// Text_Preactivation set earlier.
		Text_PreActivation = context.getString(R.string.Text_PreActivation);
		Text_Active = context.getString(R.string.Text_Active);
		Text_Registered = context.getString(R.string.Text_Registered);
		Text_Not_Registered = context.getString(R.string.Text_Not_Registered);
		Text_No_DNS = context.getString(R.string.Text_No_DNS);
		Text_Wrong_PIN = context.getString(R.string.Text_Wrong_PIN);
		// This reads the Error_ resource rather than a Text_ one, so it carries the same text as
		// Error_Wrong_Version, which is set further down.
		Text_Wrong_Version = context.getString(R.string.Error_Wrong_Version);
		
		Text_Expired = context.getString(R.string.Text_Expired);
		
		Text_Delete_Contact = context.getString(R.string.Text_Delete_Contact);
		Text_Message = context.getString(R.string.Text_Message);
		Text_SMS = context.getString(R.string.Text_SMS);
		// The field is named Image but the resource is Text_Select_Picture.
		Text_Select_Image = context.getString(R.string.Text_Select_Picture);		
		Text_Select_Video = context.getString(R.string.Text_Select_Video);
		Text_Take_Picture = context.getString(R.string.Text_Take_Picture);
		Text_Record_Video = context.getString(R.string.Text_Record_Video);
		Text_Select_File = context.getString(R.string.Text_Select_File);
		
		Text_Location = context.getString(R.string.Text_Location);
		
		Text_Favourites = context.getString(R.string.Text_Favourites);
		Text_All_Contacts = context.getString(R.string.Text_All_Contacts);
		
		Text_Country_Code = context.getString(R.string.Text_Country_Code);
		Text_Area_Code = context.getString(R.string.Text_Area_Code);
		Text_Enter_Number = context.getString(R.string.Text_Enter_Number);
		
		Text_Invite_To_Group = context.getString(R.string.Text_Invite_To_Group);
		Text_Leave_Group = context.getString(R.string.Text_Leave_Group);
		
		Text_Choose_Background = context.getString(R.string.Text_Choose_Background);
		Text_Complete_Call_Using = context.getString(R.string.Text_Complete_Call_Using);
		Text_Add_To_Group = context.getString(R.string.Text_Add_To_Group);
		
		// This shares its resource with Text_Wrong_Version above. It is distinct from
		// Error_WrongVersion, which is loaded from a separate id.
		Error_Wrong_Version = context.getString(R.string.Error_Wrong_Version);
		Error_Invalid_Country_Code = context.getString(R.string.Error_Invalid_Country_Code);
		
		Text_Credit_Transfer_Dialog = context.getString(R.string.Text_Credit_Transfer_Dialog);
		
		Text_Added_To_Group = context.getString(R.string.Text_Added_To_Group);
		
		Text_You_Joined_The_Group = context.getString(R.string.Text_You_Joined_The_Group);
		Text_Group_Created = context.getString(R.string.Text_Group_Created);
		
		Text_Promoted_To_Admin = context.getString(R.string.Text_Promoted_To_Admin);
		Text_Promoted_To_Owner = context.getString(R.string.Text_Promoted_To_Owner);
		Text_Demoting_From_Admin = context.getString(R.string.Text_Demoting_From_Admin);
		Text_Has_Left_The_Group = context.getString(R.string.Text_Has_Left_The_Group);
		// The credit-transfer texts are split across this line and the next assignment,
		// Text_You_Have_Credited, with Text_Credit_Transfer_Dialog loaded a few lines earlier.
		Text_Has_Credited_Your_Account = context.getString(R.string.Text_Has_Credited_Your_Account);
		
		Text_You_Have_Credited = context.getString(R.string.Text_You_Have_Credited);
		
		Text_Prompt_Top_Up = context.getString(R.string.Text_Prompt_Top_Up);
		Text_Joined_The_Group = context.getString(R.string.Text_Joined_The_Group);
		
		// This starts the paired group-event texts. Each You_ line is followed by its Number_
		// counterpart.
		Text_Number_Created_A_Group = context.getString(R.string.Text_Number_Created_A_Group);
		
		Text_You_Were_Added_To_The_Group = context.getString(R.string.Text_You_Were_Added_To_The_Group);
		Text_Number_Was_Added_To_The_Group = context.getString(R.string.Text_Number_Was_Added_To_The_Group);
		
		Text_Number_Joined_The_Group = context.getString(R.string.Text_Number_Joined_The_Group);
		Text_Number_Joined = context.getString(R.string.Text_Number_Joined);
		
		Text_You_Have_Left_The_Group = context.getString(R.string.Text_You_Have_Left_The_Group);
		Text_Number_Has_Left_The_Group = context.getString(R.string.Text_Number_Has_Left_The_Group);
		
		Text_You_Have_Been_Removed = context.getString(R.string.Text_You_Have_Been_Removed);
		Text_Number_Has_Been_Removed = context.getString(R.string.Text_Number_Has_Been_Removed);
		Text_You_Have_Deleted_The_Group = context.getString(R.string.Text_You_Have_Deleted_The_Group);
		Text_Number_Has_Deleted_The_Group = context.getString(R.string.Text_Number_Has_Deleted_The_Group);
		
		Text_You_Have_Been_Made_An_Admin = context.getString(R.string.Text_You_Have_Been_Made_An_Admin);
		Text_Number_Has_Been_Made_An_Admin = context.getString(R.string.Text_Number_Has_Been_Made_An_Admin);
		
		Text_You_Are_No_Longer_An_Admin = context.getString(R.string.Text_You_Are_No_Longer_An_Admin);
		Text_Number_Is_No_Longer_An_Admin = context.getString(R.string.Text_Number_Is_No_Longer_An_Admin);
		
		Text_Group_Owner = context.getString(R.string.Text_Group_Owner);
		Text_Group_Admin = context.getString(R.string.Text_Group_Admin);
		
		Text_Send_My_Picture = context.getString(R.string.Text_Send_My_Picture);
		Text_Send_Group_Picture = context.getString(R.string.Text_Send_Group_Picture);
		
		// Message state labels are loaded here in a different order from their declaration.
		Text_Please_Select_A_Number = context.getString(R.string.Text_Please_Select_A_Number);
		Text_Sent = context.getString(R.string.Text_Sent);
		Text_Received = context.getString(R.string.Text_Received);
		Text_Sent_Received = context.getString(R.string.Text_Sent_Received);
		
		Text_Status_Sent = context.getString(R.string.Text_Status_Sent);
		Text_Delivered = context.getString(R.string.Text_Delivered);
		Text_Recalled = context.getString(R.string.Text_Recalled);
		Text_Read = context.getString(R.string.Text_Read);
		Text_Seen = context.getString(R.string.Text_Seen);
		Text_Typing = context.getString(R.string.Text_Typing);
		
		Text_Send_Invite_To = context.getString(R.string.Text_Send_Invite_To);
		Error_Insufficient_Credit = context.getString(R.string.Error_Insufficient_Credit);
		Error_Invalid_Number = context.getString(R.string.Error_Invalid_Number);
		// Error_WrongVersion, with no underscore between Wrong and Version, has its own resource
		// id. It is therefore not tied to the text of Error_Wrong_Version.
		Error_WrongVersion = context.getString(R.string.Error_WrongVersion);
		
		Text_Profile_Picture = context.getString(R.string.Text_Profile_Picture);
		Text_Friendly_Name = context.getString(R.string.Text_Friendly_Name);
		Text_Share_Online_Status = context.getString(R.string.Text_Share_Online_Status);
		Text_Top_Up = context.getString(R.string.Text_Top_Up);
		Text_Subject = context.getString(R.string.Text_Subject);
		Text_Units = context.getString(R.string.Text_Units);
		Text_Enter_A_Value = context.getString(R.string.Text_Enter_A_Value);
		
		// The recording labels are grouped here, followed by the dialog buttons Text_OK and
		// Text_Upload.
		Text_Record_New_Greeting = context.getString(R.string.Text_Record_New_Greeting);
		Text_Record_New_Color_Ring = context.getString(R.string.Text_Record_New_Color_Ring);
		Text_Record = context.getString(R.string.Text_Record);
		Text_Record_Greeting = context.getString(R.string.Text_Record_Greeting);
		Text_Stop_Recording = context.getString(R.string.Text_Stop_Recording);
		Text_Recording = context.getString(R.string.Text_Recording);
		Text_Uploading = context.getString(R.string.Text_Uploading);
		Text_OK = context.getString(R.string.Text_OK);
		Text_Upload = context.getString(R.string.Text_Upload);
		
		
		Text_Please_Confirm = context.getString(R.string.Text_Please_Confirm);
		Text_VoicemailBox = context.getString(R.string.Text_VoicemailBox);		
		// The allowed-formats text for custom progress media is loaded ahead of
		// Text_CustomProgressMedia at the end of this region.
		Text_Allowed_File_Formats_Custom_Progress = context.getString(R.string.Text_Allowed_File_Formats_Custom_Progress);		
		Text_Change_Friendly_Name = context.getString(R.string.Text_Change_Friendly_Name);
		Text_Saving = context.getString(R.string.Text_Saving);
		Text_Recorded = context.getString(R.string.Text_Recorded);
		Error_Wrong_File_Format = context.getString(R.string.Error_Wrong_File_Format);
		
		

		
		
		// This is the last assignment in the Strings region. The sticker region that follows also
		// sets the notification colour.
		Text_CustomProgressMedia = context.getString(R.string.Text_CustomProgressMedia);
		//endregion
		
		
		//region Sticker Packs
		Color_Notification_Orange = context.getString(R.color.Color_Notification_Orange);
		// The unnumbered default sticker text is loaded first, then 1 to 18 in numeric order. A
		// new pack needs a declared field, a string resource and a line in this sequence.
		Text_Default_Sticker = context.getString(R.string.Text_Default_Sticker);
		Text_Default_Sticker_1 = context.getString(R.string.Text_Default_Sticker_1);
		Text_Default_Sticker_2  = context.getString(R.string.Text_Default_Sticker_2);
		Text_Default_Sticker_3  = context.getString(R.string.Text_Default_Sticker_3);
		Text_Default_Sticker_4  = context.getString(R.string.Text_Default_Sticker_4);
		Text_Default_Sticker_5  = context.getString(R.string.Text_Default_Sticker_5);
		Text_Default_Sticker_6  = context.getString(R.string.Text_Default_Sticker_6);
		Text_Default_Sticker_7  = context.getString(R.string.Text_Default_Sticker_7);
		Text_Default_Sticker_8  = context.getString(R.string.Text_Default_Sticker_8);
		Text_Default_Sticker_9  = context.getString(R.string.Text_Default_Sticker_9);
		Text_Default_Sticker_10 = context.getString(R.string.Text_Default_Sticker_10);
		Text_Default_Sticker_11 = context.getString(R.string.Text_Default_Sticker_11);
		Text_Default_Sticker_12 = context.getString(R.string.Text_Default_Sticker_12);
		Text_Default_Sticker_13 = context.getString(R.string.Text_Default_Sticker_13);
		Text_Default_Sticker_14 = context.getString(R.string.Text_Default_Sticker_14);
		Text_Default_Sticker_15 = context.getString(R.string.Text_Default_Sticker_15);
		Text_Default_Sticker_16 = context.getString(R.string.Text_Default_Sticker_16);
		Text_Default_Sticker_17 = context.getString(R.string.Text_Default_Sticker_17);
		// This is the last assignment, Text_Default_Sticker_18. Once it returns, every field read
		// through getString in this constructor holds text for the given context.
		Text_Default_Sticker_18 = context.getString(R.string.Text_Default_Sticker_18);
		//endregion
	}
}
