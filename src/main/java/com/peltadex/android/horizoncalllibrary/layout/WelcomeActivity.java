/*
 * Shows the welcome pages as fragments stacked in one container and records that the user has seen
 * them. onCreate stores the instance and shows the first page. The static ShowWelcome methods and
 * Close act on that stored instance, so they only work between onCreate and onDestroy.
 */
package com.peltadex.android.horizoncalllibrary.layout;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;

import com.peltadex.android.horizoncalllibrary.Preference;
import com.peltadex.android.horizoncalllibrary.Preferences;
import com.peltadex.android.horizoncalllibrary.R;
import com.peltadex.android.horizoncalllibrary.Session;

public class WelcomeActivity extends HorizonActivity {
	private static WelcomeActivity instance = null;
	private static final String WelcomeOneFragmentTag = "WelcomeOneFragmentTag";
	private static final String WelcomeTwoFragmentTag = "WelcomeTwoFragmentTag";
	private static final String WelcomeThreeFragmentTag = "WelcomeThreeFragmentTag";
	
	{
		activityType = "V";
	}
	public static void SetPage(int page) {

	}

	public static void NextPage() {

	}

    @Override
	protected void onCreate(Bundle savedInstanceState) {	
    	super.onCreate(savedInstanceState);
		setContentView(R.layout.welcome);
		instance = this;
		String textWelcome = getResources().getString(R.string.Text_Welcome);
		Session.ReplaceAppName(textWelcome);
    
		ShowWelcomeOne(true);
		Preferences.setBoolean(Preference.HasSeenWelcomeScreen, true);
		
	}
	
	/**
	 * animateLeft picks the slide direction handed on to ShowFragment.
	 */
	public static void ShowWelcomeOne(boolean animateLeft){
        WelcomeOneFragment welcomeOneFragment = new WelcomeOneFragment();
        ShowFragment(welcomeOneFragment, WelcomeOneFragmentTag, animateLeft);
	}
	
	public static void ShowWelcomeTwo(boolean animateLeft){
		WelcomeTwoFragment welcomeTwoFragment = new WelcomeTwoFragment();
		ShowFragment(welcomeTwoFragment, WelcomeTwoFragmentTag, animateLeft);
	}
	
	public static void ShowWelcomeThree(boolean animateLeft){
		WelcomeThreeFragment welcomeThreeFragment = new WelcomeThreeFragment();
		ShowFragment(welcomeThreeFragment, WelcomeThreeFragmentTag, animateLeft);	
	}
	
	/**
	 * Adds the new fragment on top of those already in frameLayoutWelcome rather than replacing
	 * them. true uses slide_in_left/slide_out_right and false uses the right/left pair, both with
	 * no pop animations. It needs a live instance.
	 */
	protected static void ShowFragment(Fragment newFragment, String fragmentTag, boolean animateFromLeft){

		FragmentManager fragmentManager = instance.getFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentManager.findFragmentByTag(fragmentTag);
    
        if(animateFromLeft){
        	fragmentTransaction.setCustomAnimations(R.animator.slide_in_left, R.animator.slide_out_right, 0, 0);
        	fragmentTransaction.add(R.id.frameLayoutWelcome, newFragment, fragmentTag);
        } else{
        	fragmentTransaction.setCustomAnimations(R.animator.slide_in_right, R.animator.slide_out_left, 0, 0); 
        	fragmentTransaction.add(R.id.frameLayoutWelcome, newFragment, fragmentTag);
        }
        fragmentTransaction.commit();
	}
	
	@Override
	protected void onDestroy() {
		// The reference is cleared only if it still points here, so a newer instance created first
		// keeps its own.
		if (instance == this) {
			instance = null;
		}
		super.onDestroy();
	}
	
	@Override
	public void onBackPressed(){
		Close();
		super.onBackPressed();
	}
	
	/**
	 * Sets the seen flag again and finishes the activity if one is live, so leaving by Back or by
	 * any other caller of Close counts as having seen the pages.
	 */
	protected static void Close(){
		Preferences.setBoolean(Preference.HasSeenWelcomeScreen, true);
		if(instance != null){
			instance.finish();
		}
	}
	
	
}
