/*
 * Sends an invitation for one contact number to the server and shows the server's reply text.
 * GetPostData builds a single request object from the dialled number, the user's stored extension
 * and PIN, the invite text and the brand name. ParseJSONArray reads the invitation status and
 * reply text from each response item. onPostExecute shows the reply only when the invitation is
 * pending or accepted.
 */
package com.peltadex.android.horizoncalllibrary.asynctask;

import android.app.Activity;

import com.peltadex.android.horizoncalllibrary.Preference;
import com.peltadex.android.horizoncalllibrary.Preferences;
import com.peltadex.android.horizoncalllibrary.R;
import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.dialogs.AlertDialogOk;
import com.peltadex.android.horizoncalllibrary.layout.MainActivity;
import com.peltadex.android.horizoncalllibrary.network.ServerHub;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InviteUserTask extends AbstractRESTfulTask {

	protected static final String InvitePage = MainActivity.getInstance()
			.getResources().getString(R.string.invite_user_page);

	protected static final String HeaderCLI = "Cli";

	protected static final String HeaderPIN = "Pin";

	protected static final String HeaderInviteNumber = "InviteNumber";

	protected static final String HeaderText = "Text";

	protected static final String HeaderSecurityToken = "SecurityToken";

	protected static final String BrandName = "BrandName";

	protected static final String HeaderInvitationCode = "InvitationCode";

	protected static final String HeaderInvitationStatus = "InvitationStatus";

	protected static String Text_Invite;

	protected static String Text_Response;

	protected final String contactNumber;

	private String responseText;

	/**
	 * The values match the invitation status integers in the response, which onPostExecute
	 * compares against.
	 */
	protected enum InviteStatus {

		Cancelled(0), Pending(1), Accepted(2), Rejected(3);

		private final int value;

		InviteStatus(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}
	}

	public InviteUserTask(Activity activity, String contactNumber) {
		super(activity, InvitePage, false);

		this.activity = activity;
		this.contactNumber = contactNumber;
		reqeustUsesArray = true;
		responseUsesArray = true;
		// The invite text is the SMS text and its URL joined by one space, with the app name
		// substituted; it is kept in a static field that GetPostData reads.
		String inviteText = activity.getResources().getString(R.string.Text_SMSInvite);
		inviteText += " " + activity.getResources().getString(R.string.Text_SMSInvite_Url);
		Text_Invite = Session.ReplaceAppName(inviteText);
		Text_Users_Found = GetActivity().getString(R.string.Text_Users_Found);

	}

	@Override
	protected void onPostExecute(Integer result) {
		super.onPostExecute(result);

		// Cancelled (0), Rejected (3) and the -1 from an empty response show nothing, and a
		// missing or finishing activity also suppresses the dialog.
		if ((result == InviteStatus.Pending.getValue() || result == InviteStatus.Accepted
				.getValue())
				&& activity != null && !activity.isFinishing()) {
			AlertDialogOk alertDialog = new AlertDialogOk(activity, "",
					responseText);
			alertDialog.Show();
		}

	}

	@Override
	protected JSONArray GetPostData() throws JSONException {
		// Dialling rules turn the raw contact number into the form sent as InviteNumber.
		String number = ServerHub.callDetails.ApplyDiallingRules(contactNumber);

		long cli = Preferences.getLong(Preference.UserExt);
		long pin = Preferences.getLong(Preference.UserPIN);

		JSONObject inviteUser = new JSONObject();
		// The extension and PIN are stored as longs and sent as decimal strings.
		inviteUser.put(InviteUserTask.HeaderCLI, String.valueOf(cli));
		inviteUser.put(InviteUserTask.HeaderPIN, String.valueOf(pin));
		inviteUser.put(InviteUserTask.HeaderInviteNumber, number);
		inviteUser.put(InviteUserTask.HeaderText, InviteUserTask.Text_Invite);
		inviteUser.put(InviteUserTask.HeaderSecurityToken, "");
		inviteUser.put(InviteUserTask.BrandName, Session.BrandName);

		JSONArray jArray = new JSONArray();
		jArray.put(inviteUser);

		return jArray;
	}

	@Override
	protected int ParseJSONArray(JSONArray jResult) throws JSONException {

		int status = -1;

		// Each item overwrites the status and reply text, so the last one wins: statuses 1 then 3
		// return 3, and an empty array returns -1.
		for (int i = 0; i < jResult.length(); i++) {

			// Get JsonObject in JsonArray
			JSONObject item = jResult.getJSONObject(i);

			String code = (String) item
					.get(InviteUserTask.HeaderInvitationCode);
			// InvitationStatus must be a JSON integer and Text a string, or the casts throw
			// ClassCastException; a missing key throws JSONException.
			status = (Integer) item.get(InviteUserTask.HeaderInvitationStatus);
			Text_Response = (String) item.get(InviteUserTask.HeaderText);
			responseText = Text_Response;

			code.trim();

		}

		return status;
	}

	@Override
	protected int ParseJSONArray(JSONObject jItem) throws JSONException {
		return 0;
	}
}
