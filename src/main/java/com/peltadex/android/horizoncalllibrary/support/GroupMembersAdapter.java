/*
 * Backs an expandable list of a group's members, where each member row opens onto exactly one
 * child row of call, message, delete and admin-toggle buttons. Member rows turn the stored number
 * into a "+"-prefixed display number and look up a contact id and name through the Session caches,
 * then start an avatar load. The button handlers hide the options row and call the group-admin
 * methods. Each of those sends a GroupAdminNodeRequest on a single-thread executor and waits for
 * it, writes a notification to the message database and starts a GroupStatusDataMessageUploader.
 * The member list and the user's own entry, found once in the constructor, are shared by all of
 * these, while the group id and name come from static MessagesActivity state.
 */
package com.peltadex.android.horizoncalllibrary.support;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.peltadex.android.horizoncalllibrary.AppStrings;
import com.peltadex.android.horizoncalllibrary.Preference;
import com.peltadex.android.horizoncalllibrary.Preferences;
import com.peltadex.android.horizoncalllibrary.R;
import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.Strings;
import com.peltadex.android.horizoncalllibrary.asynctask.BitmapLoaderTask;
import com.peltadex.android.horizoncalllibrary.datamessaging.DataMessageId;
import com.peltadex.android.horizoncalllibrary.datamessaging.DataMessageSegmentType;
import com.peltadex.android.horizoncalllibrary.groupmessaging.GroupMessage;
import com.peltadex.android.horizoncalllibrary.groupmessaging.GroupStatusDataMessageUploader;
import com.peltadex.android.horizoncalllibrary.layout.MainActivity;
import com.peltadex.android.horizoncalllibrary.layout.MessagesActivity;
import com.peltadex.android.horizoncalllibrary.messaging.DbMessage;
import com.peltadex.android.horizoncalllibrary.messaging.GroupTextMessage;
import com.peltadex.android.horizoncalllibrary.messaging.IDbMessage;
import com.peltadex.android.horizoncalllibrary.network_v2.GroupAdminNodeRequest;
import com.peltadex.android.horizoncalllibrary.network_v2.NodeStatus;
import com.peltadex.android.horizoncalllibrary.protocol.NodeUserInfo;
import com.peltadex.android.horizoncalllibrary.protocol_v2.GroupAdminSubInstruction;
import com.peltadex.android.horizoncalllibrary.protocol_v2.RouteCategory;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Group positions index straight into groupMembers. getGroup and getChild return null, every id is
 * 0 and hasStableIds is false, so the list works by position alone.
 */
public class GroupMembersAdapter extends BaseExpandableListAdapter
{

	private static final String logTag = GroupMembersAdapter.class.getName();

	/**
	 * Held by reference as passed in. getGroupView, getChildView, GetGroupUser and the delete
	 * handler all read it by group position or by iteration.
	 */
	protected List<GroupMember> groupMembers;

	protected LinearLayout linearLayoutMemberRow;

	protected LayoutInflater inflater;

	protected MessagesActivity messagesActivity;

	protected RelativeLayout relativeLayoutOptions;

	/**
	 * The current user's own entry in groupMembers, found once at construction, or null when none
	 * of the user's DIDs match a member. It decides which option buttons appear and whether a
	 * delete click calls Remove.
	 */
	protected GroupMember groupUser;

	/**
	 * These are static but set in every constructor call, so each new adapter overwrites the
	 * colours for all instances.
	 */
	protected static int ColourBlack;
	protected static int ColourWhite;
	protected static int ColourGreyed;

	public GroupMembersAdapter(MessagesActivity messagesActivity, List<GroupMember> groupMembers)
	{
		this.groupMembers  = groupMembers;
		this.messagesActivity = messagesActivity;
		this.inflater = (LayoutInflater)messagesActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Must come after groupMembers is assigned, since GetGroupUser iterates that list.
		groupUser = GetGroupUser();
		ColourBlack = messagesActivity.getResources().getColor(R.color.Black);
		ColourWhite = messagesActivity.getResources().getColor(R.color.White);
		ColourGreyed = messagesActivity.getResources().getColor(R.color.RecentChildBackground);
	}

	@Override
	public int getGroupCount() {
		return groupMembers.size();
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// Every member has exactly one child, its options row built by getChildView.
		return 1;
	}

	@Override
	public Object getGroup(int groupPosition) {
		return null;
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return null;
	}

	@Override
	public long getGroupId(int groupPosition) {
		return 0;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return 0;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {

		// convertView is not reused: a new row is inflated on every call. The ViewHolder is never
		// stored as a tag and only gathers the lookups for this bind.
		convertView = inflater.inflate( R.layout.group_member_listitem, parent, false);

		final ViewHolder viewHolder = new ViewHolder();
		viewHolder.linearLayoutMemberRow =  (LinearLayout)convertView.findViewById(R.id.linearLayoutMemberRow);
		viewHolder.textViewId =  (TextView)convertView.findViewById(R.id.textViewId);
		viewHolder.textViewDisplayName =  (TextView)convertView.findViewById(R.id.textViewDisplayName);
		viewHolder.textViewPhoneNumber =  (TextView)convertView.findViewById(R.id.textViewPhoneNumber);
		viewHolder.imageViewContact =  (ImageView)convertView.findViewById(R.id.imageViewContact);
		viewHolder.imageViewStatus =  (ImageView)convertView.findViewById(R.id.imageViewStatus);

		final GroupMember groupMember = groupMembers.get(groupPosition) ;
		final String groupNumber = groupMember.GetNumber();
		String number = groupNumber;

		// Numeric member numbers are shown as the alias mapped to that extension
		try {
			// Example: a stored "1234" is parsed to 1234 and replaced by the alias mapped to that
			// extension. A value such as "#12" throws NumberFormatException and is kept as is.
			// Only that exception type is caught here.
			number = String.valueOf(Long.valueOf(Session.getAliasMappedToUserExt(Long.parseLong(groupNumber))));
		} catch (NumberFormatException ex) {
		}
		// The "+" is added unconditionally, so an unparsed "#12" is shown as "+#12". The
		// "+"-prefixed form is also the key for every cache lookup below.
		number = "+" + number;

		// The id and name are read from the Session caches first. On a miss they are looked up
		// from the phone number and stored in NumberIDMap and NumberNameMap under the same key, so
		// later rows with this number skip the lookup.
		Long personID = Session.GetCachedID(number);
		if (personID == null) {
			personID = Session.GetContactIdFromPhoneNumber(number);
			Session.NumberIDMap.put(number, personID);
		}

		String personName = Session.GetCachedName(number);
		if (personName == null) {
			personName = Session.GetNameFromPhoneNumber(number, true);
			Session.NumberNameMap.put(number, personName);
		}

		viewHolder.textViewPhoneNumber.setText(number);

		viewHolder.textViewDisplayName.setText(personName);

		// Owner is checked before admin, so an owner row gets only the owner label. The invited
		// clock icon is set only when the member is neither owner nor admin.
		if (groupMember.IsOwner())
		{
			viewHolder.linearLayoutMemberRow.setBackgroundColor(ColourBlack);
			viewHolder.textViewDisplayName.setText(personName + " (" + AppStrings.Text_Group_Owner + ")" );
		}
		else if (groupMember.IsAdmin())
		{
			viewHolder.linearLayoutMemberRow.setBackgroundColor(ColourBlack);
			viewHolder.textViewDisplayName.setText(personName + " (" + AppStrings.Text_Group_Admin + ")" );
		}
		else if (groupMember.IsInvited())
		{
			viewHolder.imageViewStatus.setBackgroundResource(R.drawable.time_white);
		}

		// The banned check runs on its own. A banned member is greyed and its status icon is set
		// to the ban drawable, replacing any invited icon set just above.
		if (groupMember.IsBanned())
		{
			viewHolder.textViewPhoneNumber.setTextColor(ColourGreyed);
			viewHolder.textViewDisplayName.setTextColor(ColourGreyed);
			viewHolder.imageViewStatus.setBackgroundResource(R.drawable.ban_white);
		} else
		{
			viewHolder.textViewPhoneNumber.setTextColor(ColourWhite);
			viewHolder.textViewDisplayName.setTextColor(ColourWhite);
		}


		// personID is unboxed here. An avatar load starts when the contact id is 0 or more, or
		// when Session has a non-empty friendly name for the number. Otherwise the default avatar
		// is shown at once.
		if (personID > -1 || Strings.isNotNullAndNotEmpty(Session.findFriendlyName(number)))
		{


			// On each bind the image view gets a new tag built from "R" and the string form of a
			// fresh Random instance.
			viewHolder.imageViewContact.setTag("R" + new Random(System.currentTimeMillis()));

			// numberLong holds the number after ReplaceInvalidDigits, parsed as a long, and is
			// handed to BitmapLoaderTask. Any parse failure leaves it at 0. Because number always
			// has the "+" prefix by now, the emptiness check always passes.
			long numberLong = 0;
			if(Strings.isNotNullAndNotEmpty(number)) {
				try {
					numberLong = Long.parseLong(Session.ReplaceInvalidDigits(number));
				}catch (Exception ex) {
					numberLong = 0;
				}
			}
			final BitmapLoaderTask bitmapLoader = new BitmapLoaderTask(messagesActivity, viewHolder.imageViewContact, MessagesActivity.defaultAvatar,numberLong);
			bitmapLoader.Execute(personID);

		} else {
			viewHolder.imageViewContact.setImageBitmap(MessagesActivity.defaultAvatar);
		}

		return convertView;
	}

	@Override
	public View getChildView(int groupPosition, final int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {


		// As with the group view, a new options view is inflated on every call instead of using
		// convertView.
		final View optionsView = inflater.inflate( R.layout.group_member_options_listitem, parent, false);

		final ViewHolder viewHolder = new ViewHolder();
		viewHolder.buttonCall =  (Button)optionsView.findViewById(R.id.buttonCall);
		viewHolder.buttonMessage =  (Button)optionsView.findViewById(R.id.buttonMessage);
		viewHolder.buttonDelete =  (Button)optionsView.findViewById(R.id.buttonDelete);
		viewHolder.buttonToggleAdmin =  (Button)optionsView.findViewById(R.id.buttonToggleAdmin);

		final GroupMember groupMember = groupMembers.get(groupPosition) ;
		final String number = groupMember.GetNumber() ;

		// If the user owns a group of more than one member, delete and toggle show on every row,
		// the owner's own row included. Otherwise only the user's own row, matched by the raw
		// number against UserExt as a string, shows delete, and all other rows hide both. Example:
		// the owner of a one-member group falls to the second branch and sees delete only. The
		// call and message buttons are not changed here.
		if (groupUser != null && groupUser.IsOwner() && groupMembers.size() > 1) {

			viewHolder.buttonDelete.setVisibility(View.VISIBLE);

			viewHolder.buttonToggleAdmin.setVisibility(View.VISIBLE);

		} else if (groupMember.GetNumber().equals(String.valueOf(Preferences.getLong(Preference.UserExt)))) {

			viewHolder.buttonDelete.setVisibility(View.VISIBLE);

			viewHolder.buttonToggleAdmin.setVisibility(View.GONE);
		} else
		{
			viewHolder.buttonDelete.setVisibility(View.GONE);

			viewHolder.buttonToggleAdmin.setVisibility(View.GONE);
		}

		viewHolder.buttonCall.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// Hides the view that holds this options row before acting on the click.
				final View parent = (View)optionsView.getParent();

				parent.setVisibility(View.GONE);

				String number2 = number;

				// Example: "4471" becomes "+4471", while "+4471", "004471" and "#12" pass through
				// unchanged.
				if(!number.startsWith("#") && !number.startsWith("+") && !number.startsWith("00")) {
					number2 = "+" + number;
				}

				Call(number2);
			}
		});

		viewHolder.buttonDelete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				final View parent = (View)optionsView.getParent();

				parent.setVisibility(View.GONE);

				final List<Long> affectedMembers = new ArrayList<Long>();

				// Only the clicked member goes into the list, and Remove branches on its first
				// element.
				affectedMembers.add(Long.valueOf(groupMember.GetNumber()));
				long newOwner = 0;
				long mynumber = Preferences.getLong(Preference.UserExt);

				// newOwner is the first member in list order whose number differs from the user's
				// UserExt, or 0 if there is none. Example: members 100 (the user), 200 and 300
				// with UserExt 100 give 200. Remove uses it only when the user is leaving as
				// owner.
				for (int i = 0; i < groupMembers.size(); i++) {

					// A boxed Long compared with a primitive long is unboxed, so this is a numeric
					// comparison and not an identity check.
					if (Long.valueOf(groupMembers.get(i).GetNumber()) != mynumber) {
						newOwner = Long.valueOf(groupMembers.get(i).GetNumber());
						break;
					}
				}
				// With no resolved groupUser, Remove is skipped and only the menu is closed.
				// isOwner describes the current user, not the clicked member.
				if(groupUser != null)
				{
					Remove(affectedMembers, MessagesActivity.groupId, groupUser.IsOwner(), newOwner);
				}
				// This runs after Remove returns, so it follows the ShowGroupMenu(true) call made
				// inside Remove.
				MessagesActivity.ShowGroupMenu(false);
			}
		});

		viewHolder.buttonMessage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				final View parent = (View)optionsView.getParent();

				parent.setVisibility(View.GONE);
				// The messages screen is closed before the message view is opened for the member,
				// whose number gets the same "+" normalisation as the call button.
				MessagesActivity.close();

				String number2 = number;

				if(!number.startsWith("#") && !number.startsWith("+") && !number.startsWith("00")) {
					number2 = "+" + number;
				}

				MainActivity.ShowMessageActivity(number2, StartType.MESSAGE, null, null);
			}
		});

		viewHolder.buttonToggleAdmin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				final View parent = (View)optionsView.getParent();

				parent.setVisibility(View.GONE);

				final List<Long> affectedMembers = new ArrayList<Long>();

				affectedMembers.add(Long.valueOf(groupMember.GetNumber()));

				// An admin or owner row is demoted through RemovePermissions, and any other row is
				// promoted through AddPermissions. So toggling the owner's own row sends a
				// demotion.
				if(groupMember.IsAdmin() == true || groupMember.IsOwner() == true) {

					UnMakeAdmin(affectedMembers, MessagesActivity.groupId);

				} else {
					MakeAdmin(affectedMembers, MessagesActivity.groupId);
				}

				MessagesActivity.ShowGroupMenu(false);
			}
		});

		return optionsView;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition)
	{
		return false;
	}

	/**
	 * Gathers the view lookups for a single bind. One is created per getGroupView or getChildView
	 * call, and each fills only the fields for its own layout.
	 */
	protected class ViewHolder
	{
		protected LinearLayout linearLayoutMemberRow;
		protected TextView textViewId;
		protected TextView textViewDisplayName;
		protected TextView textViewPhoneNumber;
		protected Button buttonCall;
		protected Button buttonMessage;
		protected Button buttonDelete;
		protected Button buttonToggleAdmin;
		protected ImageView imageViewContact;
		protected ImageView imageViewStatus;
	}

	/**
	 * Finds the current user in groupMembers by comparing aliases. Each local DID is mapped to its
	 * alias and checked against the alias of every member's number, and the first match wins, in
	 * DID order and then member order. Example: DID "5550" with alias 77 matches member "9001" if
	 * that member also maps to 77. An exception for one DID moves on to the next DID. The method
	 * returns null when nothing matches or the member list is empty.
	 */
	protected GroupMember GetGroupUser()
	{
		try
		{

			String member;

			List<String> local_DIDs = NodeUserInfo.GetUserDIDList();

			for(String did : local_DIDs) {

				try
				{
					Long long_did = Long.parseLong(did);

					Long alias = Session.getAliasMappedToUserExt(long_did);

					member = String.valueOf(alias);

					// A member number that cannot be parsed ends the search for this DID
					for (final GroupMember groupMember : groupMembers)
					{
						long long_member_did = Long.parseLong(groupMember.GetNumber());

						alias = Session.getAliasMappedToUserExt(long_member_did);

						if (member.equalsIgnoreCase(String.valueOf(alias)))
						{
							return groupMember;
						}
					}
				}
				catch(Exception ex)
				{
					continue;
				}
			}



		} catch (NumberFormatException e)
		{
		}
		return null;
	}

	/**
	 * The ArrayList parameter shadows the groupMembers field, so inside this method the name
	 * refers to the list passed in. Any exception is logged and swallowed.
	 */
	protected void AddMember(ArrayList<Long> groupMembers ) {

		try {

			GroupMessage addMemberMessage = new GroupMessage((byte) 3, groupMembers);

			DbMessage message = new DbMessage(MessagesActivity.GetContactUserext(), 1, "",
					DataMessageSegmentType.GroupManagement.getProtocolValue(), null, 0x00ff, false, null, null, DataMessageId.createToken(), 0, false);

			MessagesActivity.ShowGroupMenu(false);

		} catch (Exception ex)
		{
			Session.logMessage(logTag,"Error getting group members.", ex);
		}
	}

	/**
	 * Places the call through the owning activity and then closes the group menu.
	 */
	protected void Call(String number)
	{
		messagesActivity.CallContact(number);
		MessagesActivity.ShowGroupMenu(false);
	}


	protected void Refresh(String number) {
		MessagesActivity.ShowGroupMenu(false);
		return;
	}

	/**
	 * Branches on whether the first affected member is the user's own UserExt. Example: with
	 * UserExt 100, a list holding 100 takes the leave path and a list holding 200 takes the
	 * removal path. Only element 0 is checked. Exceptions from either path, including a failed
	 * future.get(), are logged and swallowed, and the group menu is then not reopened here.
	 */
	public void Remove(List<Long> affectedMembers, String groupID, boolean isOwner, long newOwner) {

		try {
			long mynumber = Preferences.getLong(Preference.UserExt);
			long first = affectedMembers.get(0);

			if (mynumber ==  first) {

				Map<Long, Integer> currentPermissions;

				// An owner who is leaving first hands ownership to newOwner, and the permissions
				// returned by that request are used for the leave message, or the locally stored
				// ones if it fails. A non-owner uses the locally stored permission string instead.
				if(isOwner) {

					List<Long> ownerslist = new ArrayList<Long>();
					ownerslist.add(newOwner);

					// MakeOwner returns null when its request fails or throws, which triggers the
					// fallback on the next line.
					currentPermissions = MakeOwner(ownerslist, groupID);
					if (currentPermissions == null) {
						currentPermissions = GroupAdminSubInstruction.mapFromUserPermissions(Session.GetPermissionStringFromGroupPrettyName(MessagesActivity.groupPrettyName));
					}

					// Drops the leaving user from the map so that the stored and uploaded leave
					// message no longer lists them.
					currentPermissions.remove(mynumber);
				} else {

					currentPermissions = GroupAdminSubInstruction.mapFromUserPermissions(Session.GetPermissionStringFromGroupPrettyName(MessagesActivity.groupPrettyName));

					currentPermissions.remove(mynumber);
				}

				// In this path the leave notification is written and uploaded before the leave
				// request is sent to the node.
				Calendar localDate = Calendar.getInstance();
				String gmtDate = Convert.GetGMTString(localDate);
				long messageId = DataMessageId.createToken();

				String receivedRequest = String.format(AppStrings.Text_Has_Left_The_Group, Session.GetNameFromPhoneNumber(String.valueOf(affectedMembers.get(0)), true));

				IDbMessage notification = new GroupTextMessage(MessagesActivity.groupId, 1, receivedRequest, DataMessageSegmentType.GroupDetails.getProtocolValue(), gmtDate, gmtDate, 255, true, "", "", messageId, 0, false );

				long dbMessageID = Session.WriteMessageToDb(notification, MessagesActivity.groupPrettyName, GroupAdminSubInstruction.userPermissionsFromMap(currentPermissions));

				GroupStatusDataMessageUploader dataMessageUploader = new GroupStatusDataMessageUploader(MainActivity.getInstance(), dbMessageID, notification, messageId, Preferences.getLong(Preference.UserExt),  GroupAdminSubInstruction.LeaveGroup, currentPermissions);
				dataMessageUploader.setGroupId(Long.valueOf(MessagesActivity.groupId));
				dataMessageUploader.setPrettyName(MessagesActivity.groupPrettyName);
				dataMessageUploader.Execute();
				// This path, unlike the others, calls get() on the uploader right after Execute(),
				// before it builds the leave request.
				dataMessageUploader.get();

				GroupAdminNodeRequest leaveGroupRequest = new GroupAdminNodeRequest(GroupAdminSubInstruction.LeaveGroup,groupID, affectedMembers, String.valueOf(RouteCategory.GroupAdmin.getRouteCategoryBit()));

				ExecutorService executor = Executors.newSingleThreadExecutor();
				Callable<GroupAdminNodeRequest> worker = new Callable<GroupAdminNodeRequest>() {

					// The instance initializer copies the final local request into the worker's
					// field. call() turns any exception into an Error status, so future.get()
					// returns the request and does not rethrow the send failure.
					private final GroupAdminNodeRequest request;
					{
						request = leaveGroupRequest;
					}

					@Override
					public GroupAdminNodeRequest call() throws Exception {
						try {
							NodeStatus status = request.SendRequest();
							request.setStatus(status);
						}catch(Exception exception) {
							request.setStatus(NodeStatus.Error);
						}
						return request;
					}
				};

				// Blocks the calling thread until the request completes. Any exception from
				// SendRequest is turned into an Error status rather than thrown. The executor is
				// shut down once the request has been submitted.
				Future<GroupAdminNodeRequest> future = executor.submit(worker);
				executor.shutdown();
				// The status of the leave request is not read here. The method goes straight on to
				// reopen the group menu.
				GroupAdminNodeRequest leaveGroupResult = future.get();
			}
			else {
				// Removing another member sends RemoveGroupMembers on the GroupAdmin route
				// category through the same executor-and-wait pattern.
				GroupAdminNodeRequest makeAdminGroupRequest = new GroupAdminNodeRequest(
						GroupAdminSubInstruction.RemoveGroupMembers, groupID, affectedMembers,
						String.valueOf(RouteCategory.GroupAdmin.getRouteCategoryBit()));

				ExecutorService executor = Executors.newSingleThreadExecutor();
				Callable<GroupAdminNodeRequest> worker = new Callable<GroupAdminNodeRequest>() {

					private final GroupAdminNodeRequest request;
					{
						request = makeAdminGroupRequest;
					}

					@Override
					public GroupAdminNodeRequest call() throws Exception {
						try {
							NodeStatus status = request.SendRequest();
							request.setStatus(status);
						}catch(Exception exception) {
							request.setStatus(NodeStatus.Error);
						}
						return request;
					}
				};

				Future<GroupAdminNodeRequest> future = executor.submit(worker);
				executor.shutdown();
				GroupAdminNodeRequest leaveGroupResult = future.get();

				// OK, KeepOpen and CloseSocket all count as success. Any other status, including
				// the Error set by the worker, skips the notification and upload.
				if (leaveGroupResult.getStatus() == NodeStatus.OK || leaveGroupResult.getStatus() == NodeStatus.KeepOpen || leaveGroupResult.getStatus() == NodeStatus.CloseSocket) {

					Calendar localDate = Calendar.getInstance();
					String gmtDate = Convert.GetGMTString(localDate);
					long messageId = DataMessageId.createToken();

					String receivedRequest = "You removed " + Session.GetNameFromPhoneNumber(String.valueOf(affectedMembers.get(0)), true);

					// The group id and the pretty name used for the database come from the node
					// result. The uploader is still given the pretty name held by
					// MessagesActivity.
					IDbMessage notification = new GroupTextMessage(leaveGroupResult.getGroupId(), 1, receivedRequest, DataMessageSegmentType.GroupDetails.getProtocolValue(), gmtDate, gmtDate, 255, true, "", "", messageId, 0, false);

					long dbMessageID = Session.WriteMessageToDb(notification, leaveGroupResult.getPrettyName(), GroupAdminSubInstruction.userPermissionsFromMap(leaveGroupResult.getUserPermissions()));

					Map<Long, Integer> userPermissions = leaveGroupResult.getUserPermissions();

					// The uploader is sent with the acting user's UserExt as its user, together
					// with the permissions the node returned.
					GroupStatusDataMessageUploader dataMessageUploader = new GroupStatusDataMessageUploader(MainActivity.getInstance(), dbMessageID, notification, messageId, Preferences.getLong(Preference.UserExt), GroupAdminSubInstruction.RemoveGroupMembers, userPermissions);
					dataMessageUploader.setGroupId(Long.valueOf(leaveGroupResult.getGroupId()));
					dataMessageUploader.setPrettyName(MessagesActivity.groupPrettyName);
					dataMessageUploader.Execute();

					Session.logMessage(logTag, receivedRequest);
				}
			}
			// This is reached by both branches whenever no exception was thrown.
			MessagesActivity.ShowGroupMenu(true);

		} catch(Exception ex) {
			Session.logMessage(logTag, "Error Changing the Group Members Permissions to Admin.", ex);
		}
	}

	/**
	 * Promotes the listed members by sending AddPermissions on the GroupAdmin route category. It
	 * waits for the result on this thread, and on a success status it records and uploads a
	 * promotion notice. Errors are logged and not rethrown.
	 */
	protected void MakeAdmin(List<Long> affectedMembers, String groupID) {

		try {

			GroupAdminNodeRequest makeAdminGroupRequest = new GroupAdminNodeRequest(GroupAdminSubInstruction.AddPermissions,groupID, affectedMembers, String.valueOf(RouteCategory.GroupAdmin.getRouteCategoryBit()));

			ExecutorService executor = Executors.newSingleThreadExecutor();
			Callable<GroupAdminNodeRequest> worker = new Callable<GroupAdminNodeRequest>() {

				private final GroupAdminNodeRequest request;
				{
					request = makeAdminGroupRequest;
				}

				@Override
				public GroupAdminNodeRequest call() throws Exception {
					try {
						NodeStatus status = request.SendRequest();
						request.setStatus(status);
					}catch(Exception exception) {
						request.setStatus(NodeStatus.Error);
					}
					return request;
				}
			};


			Future<GroupAdminNodeRequest> future = executor.submit(worker);
			executor.shutdown();
			GroupAdminNodeRequest makeAdminGroupResult = future.get();

			if (makeAdminGroupResult.getStatus() == NodeStatus.OK || makeAdminGroupResult.getStatus() == NodeStatus.KeepOpen || makeAdminGroupResult.getStatus() == NodeStatus.CloseSocket) {

				Calendar localDate = Calendar.getInstance();
				String gmtDate = Convert.GetGMTString(localDate);
				long messageId = DataMessageId.createToken();

				// The promoted member's name, looked up from their number, is placed into the
				// Text_Promoted_To_Admin format.
				String receivedRequest = String.format(AppStrings.Text_Promoted_To_Admin, Session.GetNameFromPhoneNumber(String.valueOf(affectedMembers.get(0)), true));

				IDbMessage notification = new GroupTextMessage(makeAdminGroupResult.getGroupId(), 1, receivedRequest, DataMessageSegmentType.GroupDetails.getProtocolValue(), gmtDate, gmtDate, 255, true, "", "", messageId, 0, false );

				long dbMessageID = Session.WriteMessageToDb(notification, makeAdminGroupResult.getPrettyName(), GroupAdminSubInstruction.userPermissionsFromMap(makeAdminGroupResult.getUserPermissions()));

				Map<Long, Integer> userPermissions = makeAdminGroupResult.getUserPermissions();

				GroupStatusDataMessageUploader dataMessageUploader = new GroupStatusDataMessageUploader(MainActivity.getInstance(), dbMessageID, notification, messageId, Preferences.getLong(Preference.UserExt),  GroupAdminSubInstruction.AddPermissions, userPermissions);
				dataMessageUploader.setGroupId(Long.valueOf(makeAdminGroupResult.getGroupId()));
				dataMessageUploader.setPrettyName(MessagesActivity.groupPrettyName);
				dataMessageUploader.Execute();

				Session.logMessage(logTag, receivedRequest);
			}

			MessagesActivity.ShowGroupMenu(true);

		} catch(Exception ex) {
			Session.logMessage(logTag, "Error Changing the Group Members Permissions to Admin.", ex);
		}
	}

	/**
	 * The mirror of MakeAdmin. It sends RemovePermissions on the GroupAdmin route category and, on
	 * a success status, records and uploads a demotion notice built from Text_Demoting_From_Admin.
	 */
	protected void UnMakeAdmin(List<Long> affectedMembers, String groupID) {

		try {

			GroupAdminNodeRequest makeAdminGroupRequest = new GroupAdminNodeRequest(GroupAdminSubInstruction.RemovePermissions,groupID, affectedMembers, String.valueOf(RouteCategory.GroupAdmin.getRouteCategoryBit()));

			ExecutorService executor = Executors.newSingleThreadExecutor();
			Callable<GroupAdminNodeRequest> worker = new Callable<GroupAdminNodeRequest>() {

				private final GroupAdminNodeRequest request;
				{
					request = makeAdminGroupRequest;
				}

				@Override
				public GroupAdminNodeRequest call() throws Exception {
					try {
						NodeStatus status = request.SendRequest();
						request.setStatus(status);
					}catch(Exception exception) {
						request.setStatus(NodeStatus.Error);
					}
					return request;
				}
			};


			Future<GroupAdminNodeRequest> future = executor.submit(worker);
			executor.shutdown();
			GroupAdminNodeRequest makeAdminGroupResult = future.get();

			if (makeAdminGroupResult.getStatus() == NodeStatus.OK || makeAdminGroupResult.getStatus() == NodeStatus.KeepOpen || makeAdminGroupResult.getStatus() == NodeStatus.CloseSocket) {

				Calendar localDate = Calendar.getInstance();
				String gmtDate = Convert.GetGMTString(localDate);
				long messageId = DataMessageId.createToken();

				String receivedRequest = String.format(AppStrings.Text_Demoting_From_Admin, Session.GetNameFromPhoneNumber(String.valueOf(affectedMembers.get(0)), true));

				IDbMessage notification = new GroupTextMessage(makeAdminGroupResult.getGroupId(), 1, receivedRequest, DataMessageSegmentType.GroupDetails.getProtocolValue(), gmtDate, gmtDate, 255, true, "", "", messageId, 0, false );

				long dbMessageID = Session.WriteMessageToDb(notification, makeAdminGroupResult.getPrettyName(), GroupAdminSubInstruction.userPermissionsFromMap(makeAdminGroupResult.getUserPermissions()));

				Map<Long, Integer> userPermissions = makeAdminGroupResult.getUserPermissions();

				GroupStatusDataMessageUploader dataMessageUploader = new GroupStatusDataMessageUploader(MainActivity.getInstance(), dbMessageID, notification, messageId, Preferences.getLong(Preference.UserExt),  GroupAdminSubInstruction.RemovePermissions, userPermissions);
				dataMessageUploader.setGroupId(Long.valueOf(makeAdminGroupResult.getGroupId()));
				dataMessageUploader.setPrettyName(MessagesActivity.groupPrettyName);
				dataMessageUploader.Execute();

				Session.logMessage(logTag, receivedRequest);
			}

			MessagesActivity.ShowGroupMenu(true);

		} catch(Exception ex) {
			Session.logMessage(logTag, "Error Demoting the Group Members Permissions from Admin.", ex);
		}
	}

	/**
	 * Sends the same AddPermissions instruction as MakeAdmin but on the GroupOwner route category.
	 * It returns the node's permission map when the status is OK, KeepOpen or CloseSocket, and
	 * null on any other status or on an exception. Remove depends on that null to fall back to the
	 * stored permissions.
	 */
	protected Map<Long, Integer> MakeOwner(List<Long> affectedMembers, String groupID) {

		Map<Long, Integer> userPermissions = null;
		try {

			GroupAdminNodeRequest makeAdminAndOwnerGroupRequest = new GroupAdminNodeRequest(GroupAdminSubInstruction.AddPermissions,groupID, affectedMembers, String.valueOf(RouteCategory.GroupOwner.getRouteCategoryBit()));

			ExecutorService executor = Executors.newSingleThreadExecutor();
			Callable<GroupAdminNodeRequest> worker = new Callable<GroupAdminNodeRequest>() {

				private final GroupAdminNodeRequest request;
				{
					request = makeAdminAndOwnerGroupRequest;
				}

				@Override
				public GroupAdminNodeRequest call() throws Exception {
					try {
						NodeStatus status = request.SendRequest();
						request.setStatus(status);
					}catch(Exception exception) {
						request.setStatus(NodeStatus.Error);
					}
					return request;
				}
			};


			Future<GroupAdminNodeRequest> future = executor.submit(worker);
			executor.shutdown();
			GroupAdminNodeRequest makeOwnerGroupResult = future.get();

			if (makeOwnerGroupResult.getStatus() == NodeStatus.OK || makeOwnerGroupResult.getStatus() == NodeStatus.KeepOpen || makeOwnerGroupResult.getStatus() == NodeStatus.CloseSocket) {

				Calendar localDate = Calendar.getInstance();
				String gmtDate = Convert.GetGMTString(localDate);
				long messageId = DataMessageId.createToken();

				String receivedRequest = String.format(AppStrings.Text_Promoted_To_Owner, Session.GetNameFromPhoneNumber(String.valueOf(affectedMembers.get(0)), true));

				IDbMessage notification = new GroupTextMessage(makeOwnerGroupResult.getGroupId(), 1, receivedRequest, DataMessageSegmentType.GroupDetails.getProtocolValue(), gmtDate, gmtDate, 255, true, "", "", messageId, 0, false );

				long dbMessageID = Session.WriteMessageToDb(notification, makeOwnerGroupResult.getPrettyName(), GroupAdminSubInstruction.userPermissionsFromMap(makeOwnerGroupResult.getUserPermissions()));

				 userPermissions = makeOwnerGroupResult.getUserPermissions();

				// Unlike the other uploads, this one passes the new owner, the first affected
				// member, as the uploader's user instead of UserExt.
				GroupStatusDataMessageUploader dataMessageUploader = new GroupStatusDataMessageUploader(MainActivity.getInstance(), dbMessageID, notification, messageId, affectedMembers.get(0),  GroupAdminSubInstruction.AddPermissions, userPermissions);
				dataMessageUploader.setGroupId(Long.valueOf(makeOwnerGroupResult.getGroupId()));
				dataMessageUploader.setPrettyName(MessagesActivity.groupPrettyName);
				dataMessageUploader.Execute();

				Session.logMessage(logTag, receivedRequest);
			}

			// During an owner's leave this runs inside Remove, so the group menu is reopened here
			// and again at the end of Remove.
			MessagesActivity.ShowGroupMenu(true);

		} catch(Exception ex) {
			Session.logMessage(logTag, "Error Changing the Group Members Permissions to Admin.", ex);
		}

		return userPermissions;
	}

}
