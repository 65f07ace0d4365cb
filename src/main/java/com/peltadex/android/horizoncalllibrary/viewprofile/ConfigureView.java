/*
 * Applies a list of view profiles to one row view. Run finds each profile's view id inside the row
 * and passes the found view to that profile's Configure, in list order.
 */
package com.peltadex.android.horizoncalllibrary.viewprofile;

import android.view.View;

import java.util.ArrayList;

public class ConfigureView {
    protected View rowView;  
    protected ArrayList<BaseViewProfile> viewProfiles;
    
    public ConfigureView(View rowView, ArrayList<BaseViewProfile> viewProfiles) throws IllegalArgumentException {
        if (rowView == null) {
            throw new IllegalArgumentException("Row View cannot be null.");
        }
        // An empty list is rejected along with null, so Run always has at least one profile to
        // apply.
        if (viewProfiles == null || viewProfiles.size() == 0) {
            throw new IllegalArgumentException("View Profiles cannot be null or empty.");
        }
        
        this.rowView = rowView;
        this.viewProfiles = viewProfiles;
    }
    
    public void Run() {
        for (BaseViewProfile profile : viewProfiles) {
            View view = rowView.findViewById(profile.viewId);
            // Ids not found in the row are skipped silently. If two profiles share an id, the
            // later one's visibility and attributes are the ones left.
            if (view != null) {
                profile.Configure(view);
            }
        }
    }
}
