/*
 * Runs a four-page registration wizard in one frame, swapping in each page as a fragment through
 * ShowFragment. CurrentPage tracks the page requested last, so the back button can step one page
 * back. The opening page depends on saved preferences: a configured setup opens page three, an
 * unfinished registration opens page two, and otherwise the start page appears. Static fields hold
 * the live activity and the values gathered across pages, so fragments can reach them without a
 * reference to the activity.
 */
package com.peltadex.android.horizoncalllibrary.layout;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.peltadex.android.horizoncalllibrary.Preference;
import com.peltadex.android.horizoncalllibrary.Preferences;
import com.peltadex.android.horizoncalllibrary.R;
import com.peltadex.android.horizoncalllibrary.Session;

public class NewRegisterActivity extends HorizonActivity {
	protected static final String RegisterStartFragmentTag = "RegisterStartFragmentTag";
	protected static final String RegisterOneFragmentTag = "RegisterOneFragmentTag";
	protected static final String RegisterTwoFragmentTag = "RegisterTwoFragmentTag";
	protected static final String RegisterThreeFragmentTag = "RegisterThreeFragmentTag";
	/**
	 * Set in onCreate; ShowFragment needs it non-null and Close checks it.
	 */
	private static NewRegisterActivity instance = null;
	/**
	 * Values 0 to 3 match the Show methods. Being static, the value persists across instances.
	 */
	protected static int CurrentPage = 0; // 0 is home, 1 is One etc
	public static String VoucherCode = "";
	public static String Token = "";
	public static String Prefix = "";
	public static String PhoneNumber = "";
	
	{
		activityType = "G1";
	}
	
	@Override
    protected void onCreate(Bundle savedInstanceState) 
	{
        super.onCreate(savedInstanceState);
        setContentView(R.layout.new_register);
        instance = this;
        String textWelcome = getResources().getString(R.string.Text_Welcome);
		Session.ReplaceAppName(textWelcome);
        // AlreadyConfigured is tested first, so when both flags are set, page three wins.
        if (Preferences.getBoolean(Preference.AlreadyConfigured))
		{
        	this.ShowRegisterThree(true);	
		}
		else if (Preferences.getBoolean(Preference.RegisterInProgress))
		{
			this.ShowRegisterTwo(true);
		}
		else
		{
			this.ShowRegisterStart(true);
		}
    }

	/**
	 * Forwards the token to RegisterTwoFragment's static setter, so page two receives it even when
	 * it is not showing.
	 */
	public static void SetToken(String token)
	{
		Token = token;
		RegisterTwoFragment.SetToken(Token);
	}
	
	protected void StartRegister()
	{
		this.ShowRegisterOne(true);
	}
	
	/**
	 * Starts ReregisterActivity on top of this one, which stays on the activity stack.
	 */
	protected void StartReregister()
	{
		Intent myIntent = new Intent(this, ReregisterActivity.class);
	     startActivity(myIntent);
	}
	
	public void ShowRegisterStart(boolean direction)
	{
		ShowFragment(new RegisterStartFragment(), RegisterStartFragmentTag, direction);
		// Set after ShowFragment, so it records the requested page even though the commit has not
		// run yet.
		this.CurrentPage = 0;
	}
	
	public void ShowRegisterOne(boolean direction)
	{
		ShowFragment(new RegisterOneFragment(), RegisterOneFragmentTag, direction);
		this.CurrentPage = 1;
	}
	
	public void ShowRegisterTwo(boolean direction)
	{
		ShowFragment(new RegisterTwoFragment(), RegisterTwoFragmentTag, direction);
		this.CurrentPage = 2;
	}
	
	public void ShowRegisterThree(boolean direction)
	{
		ShowFragment(new RegisterThreeFragment(), RegisterThreeFragmentTag, direction);
		this.CurrentPage  = 3;
	}

	/**
	 * direction true (used on start and forward) enters with slide_in_left; false (used by back)
	 * uses the mirrored pair. replace removes whatever page is in the frame, so only one page
	 * shows at a time.
	 */
	protected static void ShowFragment(Fragment fragment, String tag, boolean direction)
	{
		FragmentManager fragmentManager = instance.getFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		
		if (direction)
		{
			fragmentTransaction.setCustomAnimations(R.animator.slide_in_left, R.animator.slide_out_right, 0, 0);
			fragmentTransaction.replace(R.id.frameLayoutRegister,fragment, tag);	
		}
		else
		{
			fragmentTransaction.setCustomAnimations(R.animator.slide_in_right, R.animator.slide_out_left, 0, 0);
			fragmentTransaction.replace(R.id.frameLayoutRegister,fragment, tag);
		}
		 
	     // No back-stack entry is added, so system back does not pop pages; onBackPressed
	     // navigates by CurrentPage instead.
	     fragmentTransaction.commit();
	}
	
	public void onBackPressed()
	{
		
		// Example: on page 2, back shows page one with the reverse slide. Page 3 finishes the
		// activity when already configured, since the earlier pages were skipped, and otherwise
		// returns to page two. Any other value gets default handling.
		if (CurrentPage == 0)
		{				
			finish();
		}
		else if (CurrentPage == 1)
		{
			this.ShowRegisterStart(false);
		}
		else if (CurrentPage == 2)
		{
			this.ShowRegisterOne(false);
		}
		else if (CurrentPage == 3)
		{
			if (Preferences.getBoolean(Preference.AlreadyConfigured))
			{				
				finish();
			}
			else
			{
				this.ShowRegisterTwo(false);
			}

		}
		else
		{
			super.onBackPressed();
		}
		
		
	}
	
	public static void Close()
	{
		// Does nothing if no activity has been created yet.
		if (instance != null)
		{
			instance.finish();
		}
		
	}
	
	/**
	 * Shows a long toast with the given string resource in the given activity.
	 */
	public static void ShowToast (Activity activity,int id_string)
	{
		Toast message = Toast.makeText(activity, id_string,
				Toast.LENGTH_LONG);
		// Keeps the LENGTH_LONG set on the line above.
		message.setDuration(Toast.LENGTH_LONG);
		message.show();
	}
}
