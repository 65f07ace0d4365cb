/*
 * Refreshes the local record of group memberships from the group admin node and reports how many
 * groups there were. With no specific group it sends GetGroups and writes a group-details message
 * for each returned group. With a specific group it sends GetGroupDetails and writes one message
 * carrying that group's display name and user permissions. Each request runs on a single-thread
 * executor whose Future the background thread waits on, and every written message is also
 * announced through two publishProgress calls.
 */
package com.peltadex.android.horizoncalllibrary.asynctask;

import android.annotation.SuppressLint;
import android.app.Activity;

import com.peltadex.android.horizoncalllibrary.R;
import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.Strings;
import com.peltadex.android.horizoncalllibrary.datamessaging.DataMessageId;
import com.peltadex.android.horizoncalllibrary.datamessaging.DataMessageSegmentType;
import com.peltadex.android.horizoncalllibrary.dialogs.AlertDialogOk;
import com.peltadex.android.horizoncalllibrary.messaging.GroupTextMessage;
import com.peltadex.android.horizoncalllibrary.messaging.IDbMessage;
import com.peltadex.android.horizoncalllibrary.network_v2.GroupAdminNodeRequest;
import com.peltadex.android.horizoncalllibrary.network_v2.NodeStatus;
import com.peltadex.android.horizoncalllibrary.protocol_v2.GroupAdminSubInstruction;
import com.peltadex.android.horizoncalllibrary.support.Convert;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class GroupMembershipsCheckerTask extends AbstractWeakReferenceAsyncTask<String, String, Integer> {

	private final String logTag = GroupMembershipsCheckerTask.class.getName();

	protected static String ActivationHost;

	protected static int ActivationPort;
	
	protected static String ContactCheckerPage;
	
	protected static final int ERROR_NETWORK = -1;
	protected static final int ERROR_SERVER = -2;
	protected static final int ERROR_WRONGPARAMETERS = -3;
	protected static final int ERROR_URI = -4;
	protected static final int ERROR_HTTP = -5;
	protected static final int ERROR_UNKNOWN = -99;	
	protected static final int STATUS_OK = 200;
	protected static final int NO_USERS_FOUND = 0;

	/**
	 * Static fields that each constructor overwrites from the activity's resources, so all
	 * instances share the strings of the most recent one.
	 */
	public static String Error_Server_Error;

	public static String Error_Network_Error;

	public static String Error_Unknown_Error;
	
	public static String Text_Group_Info_Refreshed;
	
	public static String Text_Existing_Group_Found;
	
	public static String Text_Group_Memberships_Found;

	private final long specificGroup;
	private final String specificGroupName;
	private final boolean displayDialog;

	public GroupMembershipsCheckerTask(Activity activity, long specificGroup, String specificGroupName) {
		
		super(activity, false);

		Error_Server_Error = activity.getString(R.string.Error_Server_Error);
		Error_Network_Error = activity.getString(R.string.Error_Network_Error);
		Error_Unknown_Error = activity.getString(R.string.Error_Unknown_Error);		
		Text_Group_Info_Refreshed = activity.getString(R.string.Text_Group_Info_Refreshed);
		Text_Existing_Group_Found = activity.getString(R.string.Text_Existing_Group_Found);
		Text_Group_Memberships_Found = activity.getString(R.string.Text_Group_Memberships_Found);
		this.specificGroup = specificGroup;
		this.specificGroupName = specificGroupName;
		displayDialog = true;

	}	

	/**
	 * Fetch-all mode: specificGroup is 0 and the name is empty, so doInBackground requests every
	 * membership.
	 */
	public GroupMembershipsCheckerTask(Activity activity, boolean displayDialog) {

		super(activity, false);

		Error_Server_Error = activity.getString(R.string.Error_Server_Error);
		Error_Network_Error = activity.getString(R.string.Error_Network_Error);
		Error_Unknown_Error = activity.getString(R.string.Error_Unknown_Error);		
		Text_Group_Info_Refreshed = activity.getString(R.string.Text_Group_Info_Refreshed);
		Text_Existing_Group_Found = activity.getString(R.string.Text_Existing_Group_Found);
		Text_Group_Memberships_Found = activity.getString(R.string.Text_Group_Memberships_Found);

		this.specificGroup = 0;
		this.specificGroupName = "";
		this.displayDialog = displayDialog;
	}

	@Override
	protected void onPreExecute() {

		super.onPreExecute();

	}

	@SuppressLint("UseSparseArrays")
	@Override
	protected Integer doInBackground(String... arg0) {
		
		try{	

			//Get a list of groups
			Map<Long,String> groups = new HashMap<Long,String>();
			
			if(specificGroup <= 0) {
			
				final GroupAdminNodeRequest getGroups =	
							new GroupAdminNodeRequest(GroupAdminSubInstruction.GetGroups);


				// future.get blocks this background thread until the request finishes; the
				// executor is shut down once the request is submitted.
				ExecutorService executor = Executors.newSingleThreadExecutor();

				Callable<GroupAdminNodeRequest> worker = new Callable<GroupAdminNodeRequest>() {
				    final  GroupAdminNodeRequest request = getGroups;
					
				    @Override
				    public GroupAdminNodeRequest call() throws Exception {

						// Any exception from SendRequest becomes an Error status, so future.get
						// returns the request instead of throwing for it.
						try {
							request.setStatus(request.SendRequest());
						} catch (Exception ex)
						{
							request.setStatus(NodeStatus.Error);
						}
						
						return request;
				    }
				};

				Future<GroupAdminNodeRequest> future = executor.submit(worker);
				executor.shutdown();

				
				GroupAdminNodeRequest getGroupsResult = future.get();
				
				// The response map replaces the empty one; later code uses its keys as server
				// group IDs and its values as display names.
				groups = getGroupsResult.getGroupMemberships();
				
			} else {
				groups.put(specificGroup, specificGroupName);
			}

			
			for(long groupId : groups.keySet()) {
				 
				IDbMessage msg = null;
				Map<Long,Integer> permissions = null;
				String prettyName = "";
				
				//a single specific group: fetch its details
				if(groups.keySet().size() == 1 && specificGroup != 0) {
					
					final GroupAdminNodeRequest getGroupDetails = new GroupAdminNodeRequest(GroupAdminSubInstruction.GetGroupDetails,String.valueOf(groupId)); 
					ExecutorService getGroupDetailsExecutor = Executors.newSingleThreadExecutor();

					Callable<GroupAdminNodeRequest> getGroupDetailsWorker = new Callable<GroupAdminNodeRequest>() {
						final  GroupAdminNodeRequest request = getGroupDetails;

					    @Override

					    public GroupAdminNodeRequest call() throws Exception {

							try {
								request.setStatus(request.SendRequest());
							} catch (Exception ex)
							{
								request.setStatus(NodeStatus.Error);
							}
							
							return request;
					    }

					};

					Future<GroupAdminNodeRequest> getGroupDetailsfuture = getGroupDetailsExecutor.submit(getGroupDetailsWorker);
					getGroupDetailsExecutor.shutdown();
					GroupAdminNodeRequest result = getGroupDetailsfuture.get();
	
					// On an Error status or an empty display name, msg stays null and nothing is
					// written for this group, yet it still counts in the size returned below.
					if(result.getStatus() != NodeStatus.Error && !Strings.isNullOrEmpty(result.getPrettyName())) {
						
						Calendar c = Calendar.getInstance();				
						String date = Convert.GetGMTString(c);	
						long token = DataMessageId.createToken();
						
						msg = CreatePermissionsUpdateMessage(result.getGroupId(), date, token, Text_Group_Info_Refreshed);
						
						permissions = result.getUserPermissions();
					
						prettyName = result.getPrettyName();
					}					
				} 
				else {
					
					//create a group contact entry to get admin permissions and 
					//add to database
					prettyName = groups.get(groupId);
					// The server ID is the map key as text; this branch fetches no permissions, so
					// the stored admin permissions stay empty.
					String srvrGrId = String.valueOf(groupId);
					Calendar c = Calendar.getInstance();				
					String date = Convert.GetGMTString(c);	
					long token = DataMessageId.createToken();
					
					//Create message and return message for group contact entry
					msg = CreatePermissionsUpdateMessage(srvrGrId, date, token, Text_Existing_Group_Found);
				}
				
				if(msg != null) {
					
					 String adminPermissions = "";
					 
					 // Permissions come only from the details branch; an absent or empty map
					 // stores an empty string.
					 if(permissions != null && permissions.size() != 0) {
						 adminPermissions = GroupAdminSubInstruction.userPermissionsFromMap(permissions);
					 } 
					 
					 Session.WriteMessageToDb(msg, prettyName, adminPermissions, false);
					 
					 // Progress goes out as string codes for onProgressUpdate; the second call
					 // adds the group ID, the message text and the message number, in that order.
					 publishProgress("1002");							

					 publishProgress("1008", String.valueOf(groupId),	 						
							 msg.getMessage(), 
							 msg.getNumber());
					
				}
			}

			// Returns the number of groups handled, including any skipped after a failed details
			// request; three memberships return 3, which onPostExecute shows before
			// Text_Group_Memberships_Found.
			return groups.size();

		}
		catch(Exception e) {
			// Any failure here, including an interrupted or failed future.get, is logged and
			// reported as ERROR_UNKNOWN.
			Session.logMessage(logTag, "GroupMembershipsCheckerTask", e);
		}

		return ERROR_UNKNOWN;
	}
	
	/**
	 * Builds a GroupTextMessage from the group ID, the given text, the GroupDetails segment type's
	 * protocol value and the token; the same GMT date string fills both date arguments.
	 */
	private IDbMessage CreatePermissionsUpdateMessage(String serverGroupId, String date, long token, String message) {

		//Create message 
		boolean future = false;

		
		IDbMessage msg = new GroupTextMessage(serverGroupId, 1, message, 
				DataMessageSegmentType.GroupDetails.getProtocolValue(), date,
				date, 255, future, "", 
				"", token, 0, false);	

		return msg;
		
	}

	@Override
	protected void onPostExecute(Integer result) 
	{
		super.onPostExecute(result);

		//Display group memberships found if getting groups for 
		//all permissions
		if(specificGroup <= 0 && displayDialog){
			// Shows the group count returned by doInBackground, or the unknown error text when
			// it is ERROR_UNKNOWN after an exception.
			final String text = result == ERROR_UNKNOWN ? Error_Unknown_Error : result +" " + Text_Group_Memberships_Found;
			ShowMessageWithOk(text);
		}
	}

	protected void ShowMessageWithOk(String text) {

		// Skips the dialog when the activity is gone or finishing, so no dialog is attached to a
		// window that is closing.
		if(!ActivityIsNull() && !GetActivity().isFinishing()) {

			AlertDialogOk alertDialog = new AlertDialogOk(GetActivity(), "", text);
			alertDialog.Show();
		}
	}	

}
