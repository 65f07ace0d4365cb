package com.peltadex.android.horizoncalllibrary.layout;

import android.app.Dialog;
import android.app.LoaderManager;
import android.database.Cursor;
import android.hardware.SensorEventListener;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.peltadex.android.horizoncalllibrary.AppStrings;
import com.peltadex.android.horizoncalllibrary.R;
import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.Strings;
import com.peltadex.android.horizoncalllibrary.asynctask.InviteUserTask;
import com.peltadex.android.horizoncalllibrary.protocol.GroupMemberStatus;
import com.peltadex.android.horizoncalllibrary.protocol.NodeUserInfo;
import com.peltadex.android.horizoncalllibrary.protocol_v2.GroupAdminSubInstruction;
import com.peltadex.android.horizoncalllibrary.protocol_v2.RouteCategory;
import com.peltadex.android.horizoncalllibrary.support.EditTextWithDelete;
import com.peltadex.android.horizoncalllibrary.support.GroupMember;
import com.peltadex.android.horizoncalllibrary.support.GroupMembersAdapter;
import com.peltadex.android.horizoncalllibrary.support.PatchedExpandableListView;
import com.peltadex.android.horizoncalllibrary.support.StartType;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MessagesActivity extends HorizonActivity implements LoaderManager.LoaderCallbacks<Cursor>, SensorEventListener
{
	private static final String logTag = MessagesActivity.class.getSimpleName();

	
	public static MessagesActivity activity;
	public static String groupId;
	protected static final String from = "";
	protected static PatchedExpandableListView expandableListGroupMembers;
	protected static List<GroupMember> groupMembers;
	protected static GroupMembersAdapter groupMembersAdapter;
	public static String groupPrettyName;
	protected static EditTextWithDelete editTextMessage;
	protected static StartType startType;

	protected static String ContactUserext = null;
	String newImageSaveFileName = null;
	
	public static void SetStartType(StartType type)
	{
		startType = type;
	}
	
	public static String GetContactUserext()
	{
		return ContactUserext;
	}
	
    /**
     * Reads the pending start type once and puts MESSAGE back, so a later read without a new
     * SetStartType gets MESSAGE.
     */
    public static StartType GetAndResetStartType()
    {
    	StartType storedType  = startType;
    	startType = StartType.MESSAGE;
    	return storedType;
    }
    
    @Override 
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
    	// The contact and pending image file name are saved so they can be restored after the
    	// activity is recreated.
    	savedInstanceState.putString("EXTRA_CONTACT_USEREXT", ContactUserext);    	
    	savedInstanceState.putString("SAVE_FILENAME", newImageSaveFileName);

    	super.onSaveInstanceState(savedInstanceState);   	
    }
    
    public static boolean ShowMessageSendAsSms(final MessagesActivity activity, final long rowId, final String destinationExt, final String message , final long messageId)
    {
    	if(activity ==  null)
			return false;
		
    	View view;
    	LayoutInflater inflater = LayoutInflater.from(activity);
    	view = inflater.inflate(R.layout.popup_invite, null, false);
    	final Dialog dialog = new Dialog(activity);
    	
    	dialog.setContentView(view);
		dialog.setCancelable(false);
		dialog.setTitle(AppStrings.Error_Invalid_Voicemail_Title);
		
		TextView textViewNumber = (TextView) view.findViewById(R.id.textViewNumber);
		TextView textViewMessage = (TextView) view.findViewById(R.id.textViewMessage);
		final Button buttonSendAsSms  = (Button) view.findViewById(R.id.buttonSendSMS);
		final Button buttonInvite = (Button) view.findViewById(R.id.buttonInvite);
		
		// Only the first "00" is replaced, wherever it occurs; for example "0044123" shows as
		// "+44123".
		String destinationExtWithPlus = destinationExt.replaceFirst("00", "+");
		textViewNumber.setText(destinationExtWithPlus);
		textViewMessage.setText(AppStrings.Text_Invalid_Number);
		
		
		
		buttonInvite.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The row is marked 9 right after the invite task is started, without waiting for
				// its result.
				InviteUserTask inviteUser = new InviteUserTask(activity, destinationExt);
				inviteUser.Execute(new String[0]);
				// 9 marks the message as invited
				Session.UpdateMessageStatus(rowId, 9);
				UpdateScreen();
				dialog.dismiss();
				
			}
		});
		
		buttonSendAsSms.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Switching to the SMS option first means UploadMessage sends by SMS; the original
				// row is removed afterwards so the message is not kept twice.
				activity.getButtonOptionSMS().performClick();
				editTextMessage.setText(message);
				UploadMessage();
				Session.DeleteMessageFromDb(rowId);
				dialog.dismiss();
			}
		});
		
		// The SMS button is only made visible here; if the layout shows it by default, a non-blank
		// last sent text leaves it as it is.
		if(Strings.isNullOrWhitespace(activity.getLastSentText()))
		{
			buttonSendAsSms.setVisibility(Button.VISIBLE);
		}
		
		dialog.show(); 
    	
    	return true;
    }
    
    protected void GetGroupMembers(Button buttonInviteToGroup, TextView textViewInviteToGroup)
	{
		try
		{
			if(Strings.isNotNullAndNotEmpty(groupPrettyName))
			{			
				String permissionString = Session.GetPermissionStringFromGroupPrettyName(groupPrettyName);
				if(Strings.isNotNullAndNotEmpty(permissionString))
				{					
					Map<Long,Integer> permissions = GroupAdminSubInstruction.mapFromUserPermissions(permissionString);
					
					List<String> userDIDs = NodeUserInfo.GetUserDIDList();
					
					// Each DID that is not privileged hides the invite controls, so with no DIDs
					// at all their visibility is left unchanged.
					for(String userDID : userDIDs)
					{
						try
						{
							// A non-numeric DID or a user missing from the permission map throws
							// here; the catch hides the invite controls for that DID.
							long me = Long.valueOf(userDID);
							Integer myPermissionsInt = permissions.get(me);
							int perm = myPermissionsInt.intValue();
							if(!RouteCategory.isPriviliged(perm))
							{
								buttonInviteToGroup.setVisibility(View.GONE);
								textViewInviteToGroup.setVisibility(View.GONE);
							}
							else
							{
								buttonInviteToGroup.setVisibility(View.VISIBLE);
								textViewInviteToGroup.setVisibility(View.VISIBLE);
								// One privileged DID is enough, so stop; a later unprivileged DID
								// must not hide the controls again.
								break;
							}
						}
						catch (Exception ex)
						{
							buttonInviteToGroup.setVisibility(View.GONE);
							textViewInviteToGroup.setVisibility(View.GONE);
						}
					}	
					
					
					// Every key in the permission map becomes one member, whatever its permission;
					// owners are checked inside the privileged branch, so an owner is always shown
					// as Owner, never as Admin.
					List<GroupMember> members = new ArrayList<GroupMember>(permissions.keySet().size());
					
					for(long userExt : permissions.keySet())
	           	  	{
	           		  int permission = permissions.get(userExt).intValue();
	           		  
	           		  if(RouteCategory.isPriviliged(permission))
	           		  {
	           			 
	           			  if(RouteCategory.isOwner(permission))
	           			  {
	           				  members.add(new GroupMember(String.valueOf(userExt), GroupMemberStatus.Owner));
	           			  }
	           			  else
	           			  {
	           				  members.add(new GroupMember(String.valueOf(userExt), GroupMemberStatus.Admin));
	           			  }
	           		  }
	           		  else
	           		  {
	           			members.add(new GroupMember(String.valueOf(userExt)));
	           		  }
	           	  	}
					
					
					SetGroupMembers(groupId, members);
				}			
			}
		}
		catch(Exception ex)
		{
			Session.logMessage(logTag, "Error getting group members.", ex);
		}
	}
    
    public static void SetGroupMembers(String groupNumber, List<GroupMember> groupMembersUpdate)
	{
		// The update is taken only for the conversation being shown, or whenever a group pretty
		// name is set, whichever group number is passed.
		if(("00"+groupNumber).equalsIgnoreCase(ContactUserext)
				|| Strings.isNotNullAndNotEmpty(groupPrettyName))
		{	
			groupMembers = groupMembersUpdate;
			// The adapter must be built on the UI thread, since this may be called from a
			// background task; a null activity throws here.
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					DisplayGroupMembers();				
				}
			});
		}
	}
   
	
	protected static void DisplayGroupMembers()
	{
		try
		{
			// A fresh adapter is set on each refresh, so expansion state from the last list is
			// dropped.
			groupMembersAdapter = new GroupMembersAdapter(activity, groupMembers);
			
			expandableListGroupMembers.setAdapter(groupMembersAdapter);

			// This will close the last group if a new one is selected.
			expandableListGroupMembers.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
				// Default the previous item to an invalid index
				int previousGroup = -1;
				@Override
				public void onGroupExpand(int groupPosition) {
				// This check will prevent the current group from closing; otherwise, there wouldn't be a child node anymore.  
				   if (previousGroup != groupPosition){
				      // On the first expand previousGroup is -1, which is passed to collapseGroup
				      // as it stands.
				      expandableListGroupMembers.collapseGroup(previousGroup);
				   }
				   previousGroup = groupPosition;
				}
			});
			
			if ( groupMembersAdapter != null )
			{
				groupMembersAdapter.notifyDataSetChanged();
			}
		}
		catch(Exception ex)
		{
			Session.logMessage(logTag, "Exception showing group members", ex);
		}
	}
	
	public int GetDipsFromPixel(float pixels)
	{
		// Get the screen's density scale
		final float scale = getResources().getDisplayMetrics().density;
		// Convert the dps to pixels, based on density scale
		return (int) (pixels * scale + 0.5f);
	}
    


}
