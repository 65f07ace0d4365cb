/*
 * Orders group members by ascending status value, so lower statuses sort first.
 */
package com.peltadex.android.horizoncalllibrary.groupmessaging;

import com.peltadex.android.horizoncalllibrary.support.GroupMember;

import java.util.Comparator;

public class GroupMemberComparator implements Comparator<GroupMember> {
    public int compare(GroupMember left, GroupMember right) {

        // Negative when left's status is lower, and zero when both are equal.
        return left.GetStatus() - right.GetStatus();
    }

}
