package com.peltadex.android.horizoncalllibrary.layout;

import android.app.Activity;
import android.app.LoaderManager;
import android.database.Cursor;
import android.graphics.Color;
import android.hardware.SensorEventListener;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.peltadex.android.horizoncalllibrary.AppStrings;
import com.peltadex.android.horizoncalllibrary.Preference;
import com.peltadex.android.horizoncalllibrary.Preferences;
import com.peltadex.android.horizoncalllibrary.R;
import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.Strings;
import com.peltadex.android.horizoncalllibrary.asynctaskmessaging.DataMessageUploaderMessaging;
import com.peltadex.android.horizoncalllibrary.datamessaging.DataMessageId;
import com.peltadex.android.horizoncalllibrary.datamessaging.DataMessageSegmentType;
import com.peltadex.android.horizoncalllibrary.messaging.DbMessage;
import com.peltadex.android.horizoncalllibrary.messaging.GroupTextMessage;
import com.peltadex.android.horizoncalllibrary.messaging.IDbMessage;
import com.peltadex.android.horizoncalllibrary.network_v2.NodeRequestHelper;
import com.peltadex.android.horizoncalllibrary.support.AbbeyContactFilter;
import com.peltadex.android.horizoncalllibrary.support.Convert;
import com.peltadex.android.horizoncalllibrary.uploader.V2_DataMessageUploader;

import java.io.File;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class MessagesActivity extends HorizonActivity implements LoaderManager.LoaderCallbacks<Cursor>, SensorEventListener {
	
	protected static String ContactUserext;
	String	newImageSaveFileName=null;
	public static MessagesActivity   activity;


	protected static ImageView       imageViewSendPicture;
	protected static ImageView       imageViewSendVideo;
	protected static TextView        textViewSendAttachment;
	protected static TextView        textViewContactNumber;
	protected static EditText        editTextFilterContact;
	protected static AbbeyContactFilter abbeyContactFilter;
	protected static String  		MENU_ITEM_CLEAR_MESSAGES;
	protected static String         MENU_ITEM_ADD_TO_CONTACTS;

	public static boolean             isGroupMessage;
	public static String              groupId;
	public static String              groupPrettyName;

	protected static String	Menu_Messaging_Disable_Notifications;
	protected static String	Menu_Messaging_Enable_Notifications;		
	protected static String	Text_Delete_Messages;
	protected static String	Text_Delete_All_Messages;
	protected static String	Text_Select_Picture;
	protected static String	Text_Select_Video;
	protected static String	Text_Select_File;
	protected static String	Text_Copy_Text;
	protected static String	Text_Forward;
	protected static String 	Text_Undelivered;
	protected static String 	Text_Cancel;
	protected static String 	Text_No_Reply;
	protected static String 	Text_Delete;
	protected static String 	Text_Please_Wait;
	protected static String 	Text_Delete_Message;
	protected static String 	Text_Units;
	protected static String 	Text_Video;
	protected static String 	Text_Image;
    protected static String 	Error_Not_Found;
	protected static String	Text_Send_Credit_To;
	protected static String	Text_Turn_Loudspeaker_On;
    protected static String	Text_Turn_Loudspeaker_Off;
    protected static String	Text_Hint_SMS;
    protected static String	Menu_Add_Edit_Contact;
	protected static int     ColourBlack;
	protected static int     ColourWhite;
	protected static int     ColourLightBlue;
	protected static int     ColourBlue;
	protected static int     ColourOrange;
	protected static int     ColourLightGrey;
	protected static int     ColourStatusGreen;
	protected static int     ColourStatusGreenDark;
	protected static int     ColourStatusGrey;
	protected static int     ColourStatusGreyDark;

	/**
	 * Sends an image file as a metadata message, with the JPEG or PNG segment type passed
	 * separately. The local database is not written here, so the uploader gets row id 0. The
	 * static isGroupMessage picks the group or direct path. The isGroup parameter only picks which
	 * user extension goes into the metadata.
	 */
	protected void UploadSendMyPicture ( final String filename, boolean isGroup, long sender, boolean isRefresh, final boolean isSendingGroupProfilePicture ) {
		byte        	pictureMessageType;
		String         	messageBody;

		final Activity	thisActivity = this;
		
		// The filename must contain a dot. lastIndexOf returns -1 when there is none, and
		// substring(-1) throws StringIndexOutOfBoundsException. The extension keeps its leading
		// dot, so "a.JPG" gives ".JPG".
		String extension = filename.substring ( filename.lastIndexOf ('.'));

		// The message itself always carries the MetaData type. The actual image format travels
		// through setPictureMessageType below.
		byte messageType = DataMessageSegmentType.MetaData.getProtocolValue();

		

		// Only .jpg, .jpeg and .png are accepted, in any letter case. Anything else shows an error
		// and returns before any upload or screen refresh.
		if ( extension.equalsIgnoreCase(".jpg" ) || extension.equalsIgnoreCase(".jpeg" ) ) {
			pictureMessageType = DataMessageSegmentType.Jpeg.getProtocolValue();
			messageBody = Convert.EncloseInSquareBrackets(AppStrings.TEXT_IMAGE);
		} else if ( extension.equalsIgnoreCase(".png" ) ) {
			pictureMessageType = DataMessageSegmentType.Png.getProtocolValue();
			messageBody = Convert.EncloseInSquareBrackets(AppStrings.TEXT_IMAGE);
		} else {
			// The error dialog is posted to the UI thread, so this method may be called from a
			// background thread.
			runOnUiThread(new Runnable() {
				public void run() {
					MainActivity.ShowMessageError( thisActivity, AppStrings.Error_Not_Allowed );
				}
			});
			return;
		}		

		Calendar calendar =  GregorianCalendar.getInstance();
    	String messageTimeUTC = Convert.GetGMTString(calendar);

		if(isGroupMessage)
		{
			// A positive sender overrides the current contact as the message address. Zero or a
			// negative value falls back to ContactUserext.
			GroupTextMessage groupTextMessage = new GroupTextMessage( 		sender > 0 ? String.valueOf(sender) : ContactUserext,
					 												1,
					 												messageBody,
					 												messageType,
					 												messageTimeUTC,
					 												5,
					 		 										true, 
					 		 										filename,
					 		 										"",
					 		 										DataMessageId.createToken(),
					 												0,
					 												false);
			
			DataMessageUploaderMessaging dataMessageUploaderMessaging = new DataMessageUploaderMessaging(this, 0, groupTextMessage, groupTextMessage.getMessageId());
			// groupId must hold a decimal long, or Long.valueOf throws NumberFormatException
			// before anything is sent.
			dataMessageUploaderMessaging.setGroupId(Long.valueOf(groupId));
			dataMessageUploaderMessaging.setPrettyName(groupPrettyName);
			dataMessageUploaderMessaging.setPictureMessageType(pictureMessageType);
			dataMessageUploaderMessaging.setIsSendingGroupProfilePicture(isSendingGroupProfilePicture);
			
			// The cleaned contact extension must parse as a long, or parseLong throws
			// NumberFormatException.
			long userext = Long.parseLong(Session.ReplaceInvalidDigits(MessagesActivity.GetContactUserext()));
			// For a non-group send on the group path, the metadata carries the alias mapped to
			// this user's own extension instead of the contact's.
			if (isGroup == false)
				userext = Session.getAliasMappedToUserExt(Preferences.getLong (Preference.UserExt));

			dataMessageUploaderMessaging.SetMetaData(userext);
			dataMessageUploaderMessaging.Execute();	
		} else {	// !isGroupMessage
			IDbMessage message = new DbMessage( 	sender > 0 ? String.valueOf(sender) : ContactUserext,
												1,
												messageBody,
												messageType,
												messageTimeUTC,
												5,
		 										true, 
		 										filename,
		 										"",
		 										DataMessageId.createToken(),
												0,
				 								false);

			DataMessageUploaderMessaging dataMessageUploaderMessaging = new DataMessageUploaderMessaging( this, 0, message, message.getMessageId() );
			dataMessageUploaderMessaging.setPictureMessageType(pictureMessageType);
			long userext = Long.parseLong(Session.ReplaceInvalidDigits(MessagesActivity.GetContactUserext()));
			// For a direct non-group send, the metadata uses the contact's caller id when the node
			// lookup returns one. Otherwise it uses this user's own extension. callerId must then
			// be numeric, or Long.valueOf throws.
			if (isGroup == false){
				NodeRequestHelper helper = new NodeRequestHelper();
				String callerId = helper.GetCallerId(userext);
				if (Strings.isNotNullAndNotWhitespace(callerId))
					userext =  Long.valueOf(callerId);
				else
					userext=(Preferences.getLong (Preference.UserExt));
			}
			dataMessageUploaderMessaging.SetMetaData((userext));
			dataMessageUploaderMessaging.setIsSendingGroupProfilePicture(isSendingGroupProfilePicture);
			dataMessageUploaderMessaging.Execute();	
		}
		// The refresh is optional, so callers that batch several sends can redraw once.
		if (isRefresh)
			UpdateScreen();	
	}

	/**
	 * Sends a typing-or-seen signal with an empty body and no file. Like the picture send, it is
	 * not stored locally (row id 0). The screen is always refreshed afterwards.
	 */
	protected void UploadTypingOrSeen (boolean typingAndSeen, boolean isGroup ) {
		String         	messageBody;

		byte messageType = DataMessageSegmentType.TypingOrSeen.getProtocolValue();

		messageBody = "";

		Calendar calendar =  GregorianCalendar.getInstance();
    	String messageTimeUTC = Convert.GetGMTString(calendar);

		if(isGroupMessage)
		{
			GroupTextMessage groupTextMessage = new GroupTextMessage( 		ContactUserext,
					 												1,
					 												messageBody,
					 												messageType,
					 												messageTimeUTC,
					 												5,
					 		 										true, 
					 		 										"",
					 		 										"",
					 		 										DataMessageId.createToken(),
																	0,
																	false);
			
			DataMessageUploaderMessaging dataMessageUploaderMessaging = new DataMessageUploaderMessaging(this, 0, groupTextMessage, groupTextMessage.getMessageId());
			dataMessageUploaderMessaging.setGroupId(Long.valueOf(groupId));
			dataMessageUploaderMessaging.setPrettyName(groupPrettyName);
			dataMessageUploaderMessaging.SetTypingAndSeen(typingAndSeen);
			dataMessageUploaderMessaging.Execute();	
		} else {	// !isGroupMessage
			IDbMessage message = new DbMessage( 	ContactUserext,
												1,
												messageBody,
												messageType,
												messageTimeUTC,
												5,
		 										true, 
		 										"",
		 										"",
		 										DataMessageId.createToken(),
												0,
												false);

			DataMessageUploaderMessaging dataMessageUploaderMessaging = new DataMessageUploaderMessaging( this, 0, message, message.getMessageId() );
			
			dataMessageUploaderMessaging.SetTypingAndSeen(typingAndSeen);
			dataMessageUploaderMessaging.Execute();	
		}
		UpdateScreen();	
	}
	
	/**
	 * Sends a request to recall the message with id recallId. The body is empty and nothing is
	 * stored locally (row id 0). The isGroup parameter is not read. The path is chosen by the
	 * static isGroupMessage.
	 */
	public void UploadRecallMessage (long recallId, boolean isGroup ) {
		String         	messageBody;

		byte messageType = DataMessageSegmentType.RecallMessage.getProtocolValue();

		messageBody = "";

		Calendar calendar =  GregorianCalendar.getInstance();
    	String messageTimeUTC = Convert.GetGMTString(calendar);

		if(isGroupMessage)
		{
			GroupTextMessage groupTextMessage = new GroupTextMessage( 		ContactUserext,
					 												1,
					 												messageBody,
					 												messageType,
					 												messageTimeUTC,
					 												5,
					 		 										true, 
					 		 										"",
					 		 										"",
					 		 										DataMessageId.createToken(),
																	0,
																	false);
			
			DataMessageUploaderMessaging dataMessageUploaderMessaging = new DataMessageUploaderMessaging(this, 0, groupTextMessage, groupTextMessage.getMessageId());
			dataMessageUploaderMessaging.setGroupId(Long.valueOf(groupId));
			dataMessageUploaderMessaging.setPrettyName(groupPrettyName);
			dataMessageUploaderMessaging.setRecallMessageId(recallId);
			dataMessageUploaderMessaging.Execute();	
		} else {	// !isGroupMessage
			IDbMessage message = new DbMessage( 	ContactUserext,
												1,
												messageBody,
												messageType,
												messageTimeUTC,
												5,
		 										true, 
		 										"",
		 										"",
		 										DataMessageId.createToken(),
												0,
												false);

			DataMessageUploaderMessaging dataMessageUploaderMessaging = new DataMessageUploaderMessaging( this, 0, message, message.getMessageId() );
			dataMessageUploaderMessaging.setRecallMessageId(recallId);
			
			dataMessageUploaderMessaging.Execute();	
		}
		UpdateScreen();	
	}
	
	/**
	 * Sends the video whose path is held in the tag of imageViewSendVideo. It returns silently
	 * when the view or its tag is null, so nothing happens until a video has been picked.
	 */
	protected void UploadVideo ( ) {
		if (imageViewSendVideo == null)
			return;
		if (imageViewSendVideo.getTag() == null)
			return;

		long	rowId=0; 

		String filename = ((String)imageViewSendVideo.getTag());
		V2_DataMessageUploader dataMessageUploader; 

		Calendar calendar =  GregorianCalendar.getInstance();
		String messageTimeUTC = Convert.GetGMTString(calendar);



		if(isGroupMessage) 
		{
			GroupTextMessage groupTextMessage = new GroupTextMessage(			ContactUserext, 
																1, 
																Convert.EncloseInSquareBrackets(AppStrings.TEXT_VIDEO),
																DataMessageSegmentType.Mp4.getProtocolValue(),
																messageTimeUTC, 
																5, 
																true,
																filename,
																"", 
																DataMessageId.createToken(),
																0,
																false);
			
			// The message is written to the database first so the uploader receives its real row
			// id. The picture and signal sends above pass 0 instead.
			rowId = Session.WriteMessageToDb(groupTextMessage, groupPrettyName);
			
			dataMessageUploader = new DataMessageUploaderMessaging(this, rowId, groupTextMessage, groupTextMessage.getMessageId()); 
			dataMessageUploader.setGroupId(Long.valueOf(groupId));
			dataMessageUploader.setPrettyName(groupPrettyName);
			dataMessageUploader.Execute();
		}
		else 
		{
			IDbMessage message = new DbMessage(			ContactUserext, 
					 									1, 
														Convert.EncloseInSquareBrackets(AppStrings.TEXT_VIDEO),
														DataMessageSegmentType.Mp4.getProtocolValue(),
														messageTimeUTC, 
														5, 
														true, 
														filename,
														"",
														DataMessageId.createToken(),
														0,
														false);

			rowId = Session.WriteMessageToDb(message);
			
			dataMessageUploader = new DataMessageUploaderMessaging(this, rowId, message, message.getMessageId() ); 
			dataMessageUploader.Execute();	
		}
		UpdateScreen();	

		// The pending video is cleared only after the upload has been started and the screen
		// redrawn. Clearing earlier would leave nothing to show in the pending state.
		ClearUploadVideo();
	} 

	/**
	 * Sends the file whose path is held in the tag of textViewSendAttachment. It returns silently
	 * while no file is attached.
	 */
	protected void UploadFile() {
		if (textViewSendAttachment == null)
			return;

		if (textViewSendAttachment.getTag() == null)
			return;

		String filename = ((String)textViewSendAttachment.getTag());

		File file = new File(filename);
		// File.length returns 0 for a path that does not exist, so a missing file passes the size
		// check below.
		long length = file.length();

		// Files too large to load into one array are rejected with an error. The attachment stays
		// in place so the user can see what failed.
		if(!CheckArrayFitsInMemory(length))
		{
			MainActivity.ShowMessageError( this, AppStrings.Error_Exceeded_Max_Upload_File_Size );
			return ;
		}

		String messageTimeUTC = Convert.GetGMTString(GregorianCalendar.getInstance());

		if(isGroupMessage)
		{
			GroupTextMessage groupTextMessage = new GroupTextMessage(ContactUserext,
																     1,
																     Convert.EncloseInSquareBrackets(AppStrings.TEXT_FILE),
																     DataMessageSegmentType.Binary.getProtocolValue(),
																     messageTimeUTC,
																     5,
																     true,
																     filename,
																     "",
																     DataMessageId.createToken(),
																		0,
																	false);
			
			long rowId = Session.WriteMessageToDb(groupTextMessage, groupPrettyName);
			V2_DataMessageUploader dataMessageUploader = new DataMessageUploaderMessaging(this, rowId, groupTextMessage, groupTextMessage.getMessageId()); 
			dataMessageUploader.setGroupId(Long.valueOf(groupId));
			dataMessageUploader.setPrettyName(groupPrettyName);
			dataMessageUploader.Execute();
		}
		else
		{
			IDbMessage message = new DbMessage(ContactUserext,
					 						  1,
										      Convert.EncloseInSquareBrackets(AppStrings.TEXT_FILE),
										      DataMessageSegmentType.Binary.getProtocolValue(),
										      messageTimeUTC,
										      5,
										      true,
										      filename,
										      "",
										      DataMessageId.createToken(),
												0,
												false);

			long rowId = Session.WriteMessageToDb(message);
			V2_DataMessageUploader dataMessageUploader = new DataMessageUploaderMessaging(this, rowId, message, message.getMessageId());
			dataMessageUploader.Execute(); 			
		}
		// Unlike the video send, this path does not call UpdateScreen.
		ClearUploadFile();
	}

	/**
	 * These clear methods reset the tag, which is what the upload methods test, as well as the
	 * preview. After a clear, a repeated upload call does nothing.
	 */
	protected void ClearUploadImage () {
		imageViewSendPicture.setTag (  null );
		imageViewSendPicture.setImageBitmap ( null );
		imageViewSendPicture.setVisibility ( View.GONE );
	}

	protected void ClearUploadVideo () {
		imageViewSendVideo.setTag (  null );
		imageViewSendVideo.setImageBitmap ( null );
		imageViewSendVideo.setVisibility ( View.GONE );
	}

	protected void ClearUploadFile() {
	  textViewSendAttachment.setTag( null );
	  textViewSendAttachment.setText("");
	  textViewSendAttachment.setVisibility( View.GONE );
	}

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The static reference is set before CreateView so code reached from it can use
        // MessagesActivity.activity. Line 503 also reads it.
        MessagesActivity.activity= this;
        setContentView(R.layout.messaging);
        View view = this.findViewById(android.R.id.content);
        
        // CreateView runs before the setup below, which dereferences editTextFilterContact and
        // textViewContactNumber.
        CreateView (view);

        if (savedInstanceState != null) {
        	// Restores the open conversation after the activity is recreated, using the same key
        	// it was saved under.
        	if (savedInstanceState.containsKey("EXTRA_CONTACT_USEREXT")) {
                String userext = savedInstanceState.getString("EXTRA_CONTACT_USEREXT");
                SetContactUserext (userext);
        	}
        }
        if (savedInstanceState != null) {
        	// Keeps the pending image file name across recreation, for example while the camera
        	// app is in front.
        	if (savedInstanceState.containsKey("SAVE_FILENAME")) {
        		newImageSaveFileName = savedInstanceState.getString("SAVE_FILENAME");
        	}
        }
        
        //Volume keys control the voice call stream
        setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
        
        // The labels and colours are static. Each new instance overwrites them, so they reflect
        // the resources of the latest onCreate.
        Text_Undelivered = getResources().getString(R.string.Text_Undelivered);   
        Text_Units = getResources().getString(R.string.Text_Units);   
        Text_Please_Wait = getResources().getString(R.string.Text_Please_Wait);   
        Text_Delete_Message = getResources().getString(R.string.Text_Message_Options);   
        Text_Delete = getResources().getString(R.string.Text_Delete);   
        Text_Delete_Messages = getResources().getString(R.string.Text_Delete_Messages);   
        Text_Delete_All_Messages = getResources().getString(R.string.Text_Delete_All_Messages);   
        Text_Cancel = getResources().getString(R.string.Text_Cancel);   
        Text_Copy_Text = getResources().getString(R.string.Text_Copy_Text);   
        Text_No_Reply = getResources().getString(R.string.Text_No_Reply);
        Text_Image = getResources().getString(R.string.Text_Image);
        Text_Video = getResources().getString(R.string.Text_Video);
        Error_Not_Found = getResources().getString(R.string.Error_Not_Found);
        Text_Select_Picture = getResources().getString(R.string.Text_Select_Picture);
        Text_Select_Video = getResources().getString(R.string.Text_Select_Video);
        Text_Select_File = getResources().getString(R.string.Text_Select_File);
        Menu_Messaging_Enable_Notifications = getResources().getString(R.string.Menu_Messaging_Enable_Notifications);
        Menu_Messaging_Disable_Notifications = getResources().getString(R.string.Menu_Messaging_Disable_Notifications);
        Text_Forward = getResources().getString(R.string.Text_Forward);   
        Menu_Add_Edit_Contact = getResources().getString(R.string.Menu_Add_Edit_Contact);
        Text_Send_Credit_To = getResources().getString(R.string.Text_Send_Credit_To);   
        Text_Turn_Loudspeaker_On =  getResources().getString(R.string.Text_Turn_Loudspeaker_On);
        Text_Turn_Loudspeaker_Off =  getResources().getString(R.string.Text_Turn_Loudspeaker_Off);
        Text_Hint_SMS  = getResources().getString(R.string.Text_Hint_SMS); 
        ColourWhite = getResources().getColor(R.color.White);
        ColourLightBlue = getResources().getColor(R.color.LightBlue);
        ColourLightGrey = getResources().getColor(R.color.LightGrey);
        ColourBlue = getResources().getColor(R.color.SettingHeader);
        ColourOrange = getResources().getColor(R.color.TabConversations);
        ColourBlack = getResources().getColor(R.color.Black);
        ColourStatusGreen = getResources().getColor(R.color.StatusGreen);
        ColourStatusGreenDark = getResources().getColor(R.color.StatusGreenDark);
        ColourStatusGrey = getResources().getColor(R.color.StatusGrey);
        ColourStatusGreyDark = getResources().getColor(R.color.StatusGreyDark);        
        
        MENU_ITEM_ADD_TO_CONTACTS = getResources().getString(R.string.Text_Add_To_Contacts);
        // The menu text is built from two resources joined by a space, for example "Delete" + " "
        // + "Messages".
        MENU_ITEM_CLEAR_MESSAGES = getResources().getString(R.string.Text_Delete) + " " + getResources().getString(R.string.Text_Messages);


        editTextFilterContact.setTextSize(18.0f);
        editTextFilterContact.setHint("Type name or number");
        editTextFilterContact.setWidth(210);
        editTextFilterContact.setBackgroundResource(R.drawable.edittext_activated);
        
        // The contact number row is hidden for named groups and for email-address contacts. This
        // reads the static groupPrettyName and ContactUserext, which may still hold values from an
        // earlier conversation.
        if(Strings.isNotNullAndNotEmpty(groupPrettyName) || ViewContactActivity.isAnEmailAddress(ContactUserext))
        	textViewContactNumber.setVisibility(View.GONE);
        // ADJUST_RESIZE shrinks the layout when the soft keyboard opens, so the input row stays
        // visible.
        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

	/**
	 * Gives touch feedback by switching the background to light blue on press and white on
	 * release. Other actions, such as ACTION_CANCEL, leave the current colour in place.
	 */
	protected void OptionPressChangeColour ( View view, MotionEvent motionEvent ) {
		switch (motionEvent.getAction()) {
		case MotionEvent.ACTION_DOWN: 
			view.setBackgroundColor (getResources().getColor(R.color.LightBlue )); 
			break;
		case MotionEvent.ACTION_UP: 
			view.setBackgroundColor (Color.WHITE); 
		    break;
		}
	}
    
    /**
     * Every key press clears the contact filter name before normal key handling runs.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) { 
        abbeyContactFilter.SetContactName("");
        return super.onKeyDown(keyCode, event);
    }		
}
