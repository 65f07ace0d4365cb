/*
 * Fills the five recent-contact slots of the quick contact chooser from the local chat database
 * and makes each slot send the pending message. The constructor looks up the row layouts, avatar
 * images and name texts by id in slot order, then calls getRecentDetails. That method queries the
 * newest chats, fills slot i from the i-th row and hides any slot with no row. The three view
 * lists and recentPhoneNumbersList share one index, so a clicked slot always sends to the number
 * stored at its own index.
 */
package com.peltadex.android.horizoncalllibrary.layout;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.peltadex.android.horizoncalllibrary.Preference;
import com.peltadex.android.horizoncalllibrary.Preferences;
import com.peltadex.android.horizoncalllibrary.R;
import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.Strings;
import com.peltadex.android.horizoncalllibrary.asynctask.BitmapLoaderHorizonUserTask;
import com.peltadex.android.horizoncalllibrary.database.AppDb;
import com.peltadex.android.horizoncalllibrary.network.ServerHub;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class QuickRecents {
	
    /**
     * Owning activity: it supplies the views and the extras passed to the sender, and it is
     * finished after a slot is clicked.
     */
    private final QuickContactChooserActivity quickContactChooserActivity;
    /**
     * Rounded default avatar, decoded once and reused for every slot without a contact and as the
     * photo loader's fallback.
     */
    private final Bitmap defaultContactImage;
    
	private List<ImageView> imageViewRecentAvatarList;
	private List<TextView> textViewRecentNameList;
	private List<LinearLayout> linearLayoutRecentList;
	/**
	 * Numbers with dialling rules applied, in slot order; rebuilt by each getRecentDetails call
	 * and read later by the click listeners.
	 */
	private List<String> recentPhoneNumbersList;
	
	/**
	 * Number of slots; it must match the five views added to each list in the constructor, or
	 * get(i) would fail.
	 */
	private static final int RECENTS_SIZE = 5;
	
	/**
	 * Index of Groups.Number, the only column the query selects.
	 */
	private static final int TABLE_GROUPS_NUMBER_FIELD_INDEX = 0;
	
	public QuickRecents(QuickContactChooserActivity quickContactChooserActivity) {
		this.quickContactChooserActivity = quickContactChooserActivity;
    	
		defaultContactImage = Session.createRoundedBitmap(BitmapFactory.decodeResource(this.quickContactChooserActivity.getResources(), R.drawable.default_avatar));
    	
		// Get references to the 5 recent linearlayout titles
		this.linearLayoutRecentList = new ArrayList<LinearLayout>();
		// The order of these adds fixes slot order: index 0 shows the first row of the query, the
		// newest chat.
		this.linearLayoutRecentList.add((LinearLayout)this.quickContactChooserActivity.findViewById(R.id.linearLayoutRecent1));
		this.linearLayoutRecentList.add((LinearLayout)this.quickContactChooserActivity.findViewById(R.id.linearLayoutRecent2));
		this.linearLayoutRecentList.add((LinearLayout)this.quickContactChooserActivity.findViewById(R.id.linearLayoutRecent3));
		this.linearLayoutRecentList.add((LinearLayout)this.quickContactChooserActivity.findViewById(R.id.linearLayoutRecent4));
		this.linearLayoutRecentList.add((LinearLayout)this.quickContactChooserActivity.findViewById(R.id.linearLayoutRecent5));
		// Get references to the 5 recent icons
		this.imageViewRecentAvatarList = new ArrayList<ImageView>();
		this.imageViewRecentAvatarList.add((ImageView)this.quickContactChooserActivity.findViewById(R.id.imageViewRecentAvatar1));
		this.imageViewRecentAvatarList.add((ImageView)this.quickContactChooserActivity.findViewById(R.id.imageViewRecentAvatar2));
		this.imageViewRecentAvatarList.add((ImageView)this.quickContactChooserActivity.findViewById(R.id.imageViewRecentAvatar3));
		this.imageViewRecentAvatarList.add((ImageView)this.quickContactChooserActivity.findViewById(R.id.imageViewRecentAvatar4));
		this.imageViewRecentAvatarList.add((ImageView)this.quickContactChooserActivity.findViewById(R.id.imageViewRecentAvatar5));
		// Get references to the 5 recent name texts
		this.textViewRecentNameList = new ArrayList<TextView>();
		this.textViewRecentNameList.add((TextView)this.quickContactChooserActivity.findViewById(R.id.textViewRecentName1));
		this.textViewRecentNameList.add((TextView)this.quickContactChooserActivity.findViewById(R.id.textViewRecentName2));
		this.textViewRecentNameList.add((TextView)this.quickContactChooserActivity.findViewById(R.id.textViewRecentName3));
		this.textViewRecentNameList.add((TextView)this.quickContactChooserActivity.findViewById(R.id.textViewRecentName4));
		this.textViewRecentNameList.add((TextView)this.quickContactChooserActivity.findViewById(R.id.textViewRecentName5));
		
		// Called last so that all three view lists are filled before it indexes them.
		getRecentDetails();
	}
	
	/**
	 * Reads up to RECENTS_SIZE rows and wires each slot; an empty result hides all five.
	 */
	private void getRecentDetails() {
		Cursor cursor;
		recentPhoneNumbersList = new ArrayList<String>();
		
        // Fetch the five or less most recent conversations and fetch first phone number
        String whereCause = "SELECT _id FROM Users WHERE Number="
        					+ Preferences.getLong(Preference.UserExt);

        // Selects the Groups number of each chat whose UserID belongs to a Users row with Number
        // equal to the stored UserExt, keeping only chats with an empty PrettyName, newest Date
        // first.
        String query = "SELECT "
						+ AppDb.GetTableColumn("Groups", "Number")
				 		+ " FROM Chats, Groups"
				 		+ " WHERE "
					 	+ AppDb.GetTableColumn("Chats", "UserID")
					 	+ " IN ("
					 	+ whereCause
					 	+ ") AND "
					 	+ AppDb.GetTableColumn("Chats", "GroupID")
					 	+ "="
					 	+ AppDb.GetTableColumn("Groups", "_id")
					 	+ " AND "
					 	+ AppDb.GetTableColumn("Chats", "PrettyName")
					 	+ "=''"
					 	+ " ORDER BY "
					 	+ AppDb.GetTableColumn("Chats", "Date")
					 	+ " DESC;";
  
        AppDb appDb = AppDb.getInstance();
   	    SQLiteDatabase db = appDb.getWritableDatabase();        	
        cursor = db.rawQuery(query, null);

        // Once moveToNext returns false the cursor stays past the end, so every later slot is
        // hidden too; with three rows, slots 0 to 2 are filled and slots 3 and 4 hidden.
        for (int i=0; i<RECENTS_SIZE; i++) {
	        if (cursor.moveToNext()) {
	        	String phoneNumber = cursor.getString(TABLE_GROUPS_NUMBER_FIELD_INDEX);
	        	// The stored number has dialling rules applied for sending, while the name lookup
	        	// and contact id use the raw number.
	        	recentPhoneNumbersList.add(ServerHub.callDetails.ApplyDiallingRules(phoneNumber));
	        	
	        	textViewRecentNameList.get(i).setText(Session.GetNameFromPhoneNumber(phoneNumber, true));
		        imageViewRecentAvatarList.get(i).setTag("R" + new Random(System.currentTimeMillis()));

		        long contactId = Session.GetContactIdFromPhoneNumber(phoneNumber);
		        
		        if (contactId > 0) {
		        	long phoneMap=0;
		        	// phoneMap stays 0 if the number is empty or if the digits left by
		        	// ReplaceInvalidDigits fail Long.parseLong.
		        	if (Strings.isNotNullAndNotEmpty(phoneNumber)) {
		        		try {
		        			phoneMap = Long.parseLong(Session.ReplaceInvalidDigits(phoneNumber));
		        		} catch (Exception e) {}
		        	}
		        		
		        	// Loads the contact photo asynchronously into this slot's view, with the
		        	// default avatar as fallback.
		        	BitmapLoaderHorizonUserTask bitmapLoader = new BitmapLoaderHorizonUserTask(quickContactChooserActivity, imageViewRecentAvatarList.get(i), null, defaultContactImage, phoneMap);
		        	bitmapLoader.Execute(contactId);
		        } else {
		        	imageViewRecentAvatarList.get(i).setImageBitmap(defaultContactImage);
		        }
		        
			    // The listener needs a final copy of i; it selects the number stored for this slot
			    // above.
			    final int currentIndex = i;
			    
		        linearLayoutRecentList.get(i).setOnClickListener(new View.OnClickListener() {
		        	
			        @Override
			        public void onClick(View v) {
			        	// Send the file!
			            QuickMessageSender quickMessageSender = new QuickMessageSender(quickContactChooserActivity.getExtras(), recentPhoneNumbersList.get(currentIndex), quickContactChooserActivity);
			            // Sends the activity's extras to the clicked slot's number, then closes
			            // the chooser.
			            quickMessageSender.send();
			            quickContactChooserActivity.finish();
			        }
			    });
	        } else {
	        	// No more recents to add. Let's get rid of the layout
	        	linearLayoutRecentList.get(i).setVisibility(View.GONE);
	        }
        }
        // Closed after the loop whether or not every row was read.
        cursor.close();
	}
}
