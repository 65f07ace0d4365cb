/*
 * Extends the data message upload task so the group details it sends also carry a group status
 * segment: the admin sub-instruction and the users' permissions. The constructor forwards the
 * activity, row id, message and message id to the base uploader. It keeps the affected user, the
 * instruction and the permission map for this class. HandleGroupDetails overrides the base method
 * and appends the segment to the bytes the base method returns.
 */
package com.peltadex.android.horizoncalllibrary.groupmessaging;

import android.app.Activity;

import com.peltadex.android.horizoncalllibrary.asynctaskmessaging.DataMessageUploaderMessaging;
import com.peltadex.android.horizoncalllibrary.messaging.IDbMessage;
import com.peltadex.android.horizoncalllibrary.protocol_v2.GroupAdminSubInstruction;

import java.util.Map;

public class GroupStatusDataMessageUploader extends DataMessageUploaderMessaging {
    
    /**
     * In this class the affected user id is only stored and exposed through its getter and
     * toString.
     */
    private final long affectedUserExtInGroup;
    private final GroupAdminSubInstruction groupInstruction;
    private final Map<Long, Integer> userPermissions;
    
    public GroupStatusDataMessageUploader(Activity taskHandler, long rowId,
            IDbMessage msg, long messageId, 
            final long affectedUserExtInGroup, 
            final GroupAdminSubInstruction groupInstruction, 
            final Map<Long, Integer> userPermissions) {
        super(taskHandler, rowId, msg, messageId);
        this.affectedUserExtInGroup = affectedUserExtInGroup;
        this.groupInstruction = groupInstruction;
        this.userPermissions = userPermissions;
    }

    @Override
    protected byte[] HandleGroupDetails() {
        // Base details come first and the segment follows them, so the base bytes keep their
        // positions unchanged.
        byte[] groupDetailsBytes = super.HandleGroupDetails();
        
        // Permissions are flattened to one string by GroupAdminSubInstruction before being joined.
        String up = GroupAdminSubInstruction.userPermissionsFromMap(userPermissions);
        
        // The segment has the form ";" + instruction + ";" + permissions, each part led by a
        // semicolon that separates it from the data before it.
        String groupStatusSegmentContents = ";" + groupInstruction.getDmInstruction() +
                ";" + up;
        
        // The segment is encoded with the platform default charset.
        byte[] sGroupStatusSegmentContents = groupStatusSegmentContents.getBytes();
        
        //Now append the group status segment to the information provided in the superclass.
        
        byte[] newArray = new byte[groupDetailsBytes.length + sGroupStatusSegmentContents.length];
        
        //First copy in the information from the superclass.
        System.arraycopy(groupDetailsBytes, 0, newArray, 0, groupDetailsBytes.length);
        
        //Second, copy in the group status segment information.
        System.arraycopy(sGroupStatusSegmentContents, 0, newArray, 
                groupDetailsBytes.length, sGroupStatusSegmentContents.length);
        
        // The result length is the base length plus the segment length; both copies together fill
        // it exactly.
        return newArray;
    }

    /**
     * @return the affectedUserExtInGroup
     */
    public long getAffectedUserExtInGroup() {
        return affectedUserExtInGroup;
    }

    /**
     * @return the groupInstruction
     */
    public GroupAdminSubInstruction getGroupInstruction() {
        return groupInstruction;
    }

    /**
     * @return the userPermissions
     */
    public Map<Long, Integer> getUserPermissions() {
        return userPermissions;
    }

    @Override
    public String toString() {
        // Lists only the three fields this class adds, not those of the base uploader.
        return "GroupStatusDataMessageUploader [affectedUserExtInGroup="
                + affectedUserExtInGroup + ", groupInstruction="
                + groupInstruction + ", userPermissions=" + userPermissions
                + "]";
    }
    
    
}
