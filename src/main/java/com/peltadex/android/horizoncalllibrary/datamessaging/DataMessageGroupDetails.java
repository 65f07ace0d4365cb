/*
 * Turns a group administration message into text for display. toString splits the stored text on
 * semicolons and looks up the instruction code in the third field. It then replaces the sender and
 * the affected member with "You" when they match the stored user extension, or with a contact name
 * otherwise. Finally it picks a formatted string for the instruction. Text with fewer than three
 * fields, or an instruction that no branch handles, is returned unchanged.
 */
package com.peltadex.android.horizoncalllibrary.datamessaging;

import com.peltadex.android.horizoncalllibrary.AppStrings;
import com.peltadex.android.horizoncalllibrary.Preference;
import com.peltadex.android.horizoncalllibrary.Preferences;
import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.Strings;
import com.peltadex.android.horizoncalllibrary.protocol_v2.GroupAdminSubInstruction;

public class DataMessageGroupDetails extends DataMessage {
	public DataMessageGroupDetails(String destinationExtension, String text, String senderUserExt, String affectedMember) {
		super(destinationExtension);	
		
		messageText = text;
		this.senderUserExt = senderUserExt;
		this.affectedMember = affectedMember;
	}
	
	public String getMessageText(){
		return messageText;	
	}
	
	@Override
	public String toString() {
		
		// For example, "a;b;c" splits into three parts, so "c" is looked up as the instruction
		// code; "a;b" has only two parts and is returned as is.
		String[] split = messageText.split(";");
		
		if (split.length > 2)
		{
			GroupAdminSubInstruction instruction = GroupAdminSubInstruction.valueOfDmCode(split[2]);
			
			// Both names start as "You" and change only when the extension differs from the user
			// extension stored in preferences, compared as a decimal string.
			String from = YOU;
			String affectedNumber = YOU;
							
			if (!senderUserExt.equals(String.valueOf(Preferences.getLong(Preference.UserExt)))){
				if (Strings.isNotNullAndNotEmpty(senderUserExt)){
					// A non-empty extension that is not the user's own is replaced by the name
					// Session returns for that number.
					String nickname = Session.GetNameFromPhoneNumber(senderUserExt, true);
					from = nickname;
				}else{
					if (senderUserExt.startsWith("+")){
						from = senderUserExt;
					}else{
						from = "+"+senderUserExt;
					}
				}
			}
			if (!affectedMember.equals(String.valueOf(Preferences.getLong(Preference.UserExt)))){
				if (Strings.isNotNullAndNotEmpty(affectedMember)){
					String nickname = Session.GetNameFromPhoneNumber(affectedMember, true);
					affectedNumber = nickname;
				}else{
					if (affectedMember.startsWith("+")){
						affectedNumber = affectedMember;
					}else{
						affectedNumber = "+"+affectedMember;
					}
				}				
			}
			
			// Create and join messages name the sender. Add, remove and admin messages name the
			// affected member, and the fixed "You" wording is used when that member is the current
			// user.
			if (instruction == GroupAdminSubInstruction.CreateGroup){
				return String.format(AppStrings.Text_Number_Created_A_Group, from);
			}else if (instruction == GroupAdminSubInstruction.AddMember){
				if (affectedNumber.equals(YOU)){
					return AppStrings.Text_You_Were_Added_To_The_Group;
				}else{
					return String.format(AppStrings.Text_Number_Was_Added_To_The_Group, affectedNumber);
				}
			}else if (instruction == GroupAdminSubInstruction.JoinGroup){
				return String.format(AppStrings.Text_Number_Joined_The_Group, from);
			}else if (instruction == GroupAdminSubInstruction.LeaveGroup){
				if (affectedNumber.equals(YOU)){
					return AppStrings.Text_You_Have_Left_The_Group;
				}else{
					return String.format(AppStrings.Text_Number_Has_Left_The_Group, from);
				}
			}else if (instruction == GroupAdminSubInstruction.RemoveGroupMembers){
				if (affectedNumber.equals(YOU)){
					return AppStrings.Text_You_Have_Been_Removed;
				}else{
					return String.format(AppStrings.Text_Number_Has_Been_Removed, affectedNumber);
				}
			}else if (instruction == GroupAdminSubInstruction.DeleteGroup){
				if (affectedNumber.equals(YOU)){
					return AppStrings.Text_You_Have_Deleted_The_Group;
				}else{
					return String.format(AppStrings.Text_Number_Has_Deleted_The_Group, from);
				}
			}else if (instruction == GroupAdminSubInstruction.SetPermissions || instruction == GroupAdminSubInstruction.AddPermissions){
				if (affectedNumber.equals(YOU)){
					return AppStrings.Text_You_Have_Been_Made_An_Admin;
				}else{
					return String.format(AppStrings.Text_Number_Has_Been_Made_An_Admin, affectedNumber);
				}
			}else if (instruction == GroupAdminSubInstruction.SetPermissions || instruction == GroupAdminSubInstruction.RemovePermissions){
				if (affectedNumber.equals(YOU)){
					return AppStrings.Text_You_Are_No_Longer_An_Admin;
				}else{
					return String.format(AppStrings.Text_Number_Is_No_Longer_An_Admin, affectedNumber);
				}
			}else{
				// An instruction code not matched by any branch above falls back to the raw
				// message text.
				return messageText;
			}
		}else{
			return messageText;
		}
		
	}

	@Override
	public String GetPath() {
		return null;
	}

	@Override
	public byte GetType() {
		return DataMessageSegmentType.GroupDetails.getProtocolValue();
	}
	
	protected String messageText;
	protected String senderUserExt;
	protected String affectedMember;
	
	/**
	 * Compared by value to tell whether the sender or the affected member is the current user.
	 */
	private static final String YOU = "You";
	
}
