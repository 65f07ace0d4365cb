/*
 * Sticker selection screen that only inflates the select_stickers layout; resume adds nothing
 * beyond the base activity.
 */
package com.peltadex.android.horizoncalllibrary.layout;

import android.os.Bundle;

import com.peltadex.android.horizoncalllibrary.R;

public class SelectStickerActivity extends HorizonActivity {

	{activityType = "L";}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.select_stickers);
	}
	
	@Override
	protected void onResume() {
    	super.onResume();
    }

}
