/*
 * Hosts the conversation list and the message screen as fragments in a top frame and, on tablets,
 * a bottom frame. The activity, its FragmentManager, both frames and the tablet flag live in
 * static fields so that static helpers called from elsewhere can swap fragments. onCreate must run
 * first to fill those fields. Before that, and after onDestroy clears the manager,
 * ShowConversationsFragment and ClearBackStack do nothing and PopBackStack returns false. A
 * saved-state boolean decides whether a recreated activity reopens the message screen or the list,
 * and the list is shown at start only when the database holds a chat for the user's own number.
 */
package com.peltadex.android.horizoncalllibrary.layout;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import com.peltadex.android.horizoncalllibrary.Preference;
import com.peltadex.android.horizoncalllibrary.Preferences;
import com.peltadex.android.horizoncalllibrary.R;
import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.database.AppDb;
import com.peltadex.android.horizoncalllibrary.support.StartType;

public class MessageConversationsFragmentActivity extends HorizonActivity {
	private static final String logTag = "MessageContactsActivityGroup";
	private static final String MessagesActivityTag = "TagMessagesActivity";
	private static final String ConversationFragmentTag = "TagConversationFragment";
	public static final String EXTRA_CONTACT_NAME = "EXTRA_CONTACT_NAME";
	public static final String EXTRA_CONTACT_ID = "EXTRA_CONTACT_ID";
	protected static final String CreatedFromParent = "CreateFromParent";
	protected static final String SAVE_FRAGMENTTOSHOW = "SAVE_FRAGMENTTOSHOW";
	/**
	 * Read from a resource boolean in onCreate; it picks which frame ShowConversationsFragment
	 * fills.
	 */
	protected static boolean isTablet = false;
	protected static FrameLayout fragment_content_top = null;
	protected static FrameLayout fragment_content_bottom = null;
	public static Activity instance = null;
	protected static FragmentManager fragmentManager = null;
	/**
	 * Static, so it outlives a single instance; onCreate overwrites it only when the saved bundle
	 * carries the key.
	 */
	protected static boolean ShowMessages = false;
	
	{
		activityType = "A";
	}
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        instance = this;
        fragmentManager = getFragmentManager();
        isTablet = getResources().getBoolean(R.bool.isTablet);
        setContentView(R.layout.contact_fragment_display);
        fragment_content_top = (FrameLayout) this.findViewById(R.id.fragment_content_top);
        fragment_content_bottom = (FrameLayout) this.findViewById(R.id.fragment_content_bottom);
        
        // The containsKey check means a first launch keeps whatever ShowMessages already holds
        // instead of resetting it to false.
        if (savedInstanceState != null && savedInstanceState.containsKey(MessageConversationsFragmentActivity.SAVE_FRAGMENTTOSHOW))
		{
        	ShowMessages = savedInstanceState.getBoolean(MessageConversationsFragmentActivity.SAVE_FRAGMENTTOSHOW);
		}
        
        if (MessageConversationsFragmentActivity.ShowMessages)
		{
        	// Reopens the message screen for the contact MessagesActivity currently reports,
        	// without checking for conversations.
        	MainActivity.ShowMessageActivity(MessagesActivity.GetContactUserext(), StartType.MESSAGE,null,null);
		}
        else
        {
        	// With no chat rows, no fragment is added and both frames stay empty.
        	if (HasConversations())
        	{
        		ShowConversationsFragment();
        	}
        }
    }
    

	protected void onSaveInstanceState(Bundle outState) 
	{
    	super.onSaveInstanceState(outState);
        // Stores the inverse of MessagesActivity.IsHidden, so a hidden message screen saves false
        // and onCreate takes the conversation-list path.
        if (MessagesActivity.IsHidden)
        {
        	outState.putBoolean(MessageConversationsFragmentActivity.SAVE_FRAGMENTTOSHOW, false);	
        }
        else
        {
        	outState.putBoolean(MessageConversationsFragmentActivity.SAVE_FRAGMENTTOSHOW, true);
        }
        
    }

	/**
	 * Searches for the message fragment first, then the conversation fragment, and returns null
	 * when neither is attached. The parameter shadows the static field, so the caller's manager is
	 * the one searched.
	 */
	public static Fragment GetVisibleFragment(FragmentManager fragmentManager){
	    Fragment aFragment = fragmentManager.findFragmentByTag(MessagesActivityTag);
	    if ( aFragment == null )
	        aFragment = fragmentManager.findFragmentByTag(ConversationFragmentTag);
	    
	    return aFragment;
	}
	
	public void ShowConversations(View view)
	{
		MessageConversationsFragmentActivity.ShowConversationsFragment();
	}
	
	/**
	 * Returns true only when there was a back-stack entry to pop. It returns false when no manager
	 * is set or the stack is empty, so the caller can fall back to default back handling.
	 */
	public static boolean PopBackStack()
	{
		boolean rc = true;
		if (fragmentManager != null && fragmentManager.getBackStackEntryCount() >= 1)
		{
			fragmentManager.popBackStack();	
		}
		else
		{
			rc = false;
		}
		
		return rc;
	}

	@Override
	protected void onDestroy() {
		// Cleared so static helpers called after destruction do nothing instead of using a dead
		// manager; a newer live instance keeps its manager.
		if (instance == this)
		{
			fragmentManager = null;
		}
		super.onDestroy();
	}
	
	public static void ShowConversationsFragment()
	{
		if (fragmentManager != null)
		{
    		Session.logMessage(logTag, "BackStack Count: " + fragmentManager.getBackStackEntryCount());
    		
			FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
			Fragment fragment = fragmentManager.findFragmentByTag(ConversationFragmentTag);
			// On a phone, the first call adds the list and later calls replace it, keeping a
			// single list in the top frame. On a tablet, both branches show the bottom frame and
			// add a DialpadFragment tagged as the message fragment.
			if (fragment == null)
			{
				if (isTablet)
				{
					fragment_content_bottom.setVisibility(View.VISIBLE);
					fragmentTransaction.add(R.id.fragment_content_bottom, new DialpadFragment(), MessagesActivityTag);
				}
				else
				{
					fragmentTransaction.add(R.id.fragment_content_top, new MessageConversationsFragment(), ConversationFragmentTag);
				}
				
			}
			else
			{
				if (isTablet)
				{
					fragment_content_bottom.setVisibility(View.VISIBLE);
					fragmentTransaction.add(R.id.fragment_content_bottom, new DialpadFragment(), MessagesActivityTag);
				}
				else
				{
				    fragmentTransaction.replace(R.id.fragment_content_top, new MessageConversationsFragment(),ConversationFragmentTag);	
				}
				
			}
		    
		    // commitAllowingStateLoss lets this run after onSaveInstanceState without an
		    // IllegalStateException. Nothing is added to the back stack, so PopBackStack does not
		    // undo it.
		    fragmentTransaction.commitAllowingStateLoss();
		}
		
	}
	
	/**
	 * Joins Chats to the Users rows whose Number equals the UserExt preference, and returns true
	 * when at least one row exists. Any exception is logged and yields false.
	 */
	protected boolean HasConversations()
	{
		boolean rc = false;
		try {
			AppDb appDb = AppDb.getInstance();
			SQLiteDatabase Db = appDb.getWritableDatabase();

			// The preference is concatenated as a long, so it lands in the SQL as a numeric
			// literal.
			String sql = "SELECT * FROM Chats, Users WHERE Users.Number="
					+ Preferences.getLong(Preference.UserExt)
					+ " AND Chats.UserID=Users._id";

			Cursor chats = Db.rawQuery(sql, null);

			if (chats.moveToFirst()) {

				rc = true;

			}
			chats.close();
		} catch (Exception ex) {
			Session.logMessage("Session", "SaveNumberToDb Exception", ex);
		}

		return rc;
	}
	
	/**
	 * Popping with a null name and POP_BACK_STACK_INCLUSIVE removes every back-stack entry;
	 * without a manager it is a no-op.
	 */
	public static void ClearBackStack()
	{
		if (fragmentManager != null)
		{
			fragmentManager.popBackStack(null,FragmentManager.POP_BACK_STACK_INCLUSIVE);
		}
		
	}

}
