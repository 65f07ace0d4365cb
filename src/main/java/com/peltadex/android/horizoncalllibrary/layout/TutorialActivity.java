/*
 * Runs a tutorial of coach-mark panels that are shown one at a time. onCreate binds the views,
 * loads the animations, and rewrites the welcome text through Session.ReplaceAppName. It also
 * slides in the heading and the first panel's text on delays and sends every panel and button
 * click to this activity's onClick. Each click on a panel or its button hides that panel, shows
 * the next one and fades in the next button; clicking the last panel or the finish button closes
 * the activity.
 */
package com.peltadex.android.horizoncalllibrary.layout;

import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.peltadex.android.horizoncalllibrary.R;
import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.support.TextViewTutorial;

public class TutorialActivity extends HorizonActivity implements View.OnClickListener
{

	protected RelativeLayout coachMark1;
	protected RelativeLayout coachMark2;
	protected RelativeLayout coachMark4;
	
	protected TextViewTutorial textViewWelcome;
	protected TextViewTutorial textView1;
	
	protected Animation animSlideDown;
	protected Animation animSlideInLeft;
	protected Animation animSlideInRight;
	protected Animation animFadeIn;
	protected Animation animFadeOut;
	
	protected Button buttonNext1;
	protected Button buttonNext2;
	protected Button buttonFinish;
	
	
	

	{
		// Instance initializer sets the inherited activityType field before onCreate runs.
		activityType = "P";
	}

	/*******************************
	 * Class overrides
	 *******************************/
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.coach_marks);
		
		// form structure
		coachMark1 = (RelativeLayout) findViewById(R.id.coachMark1);
		coachMark2 = (RelativeLayout) findViewById(R.id.coachMark2);
		coachMark4 = (RelativeLayout) findViewById(R.id.coachMark4);

		textViewWelcome = (TextViewTutorial)findViewById(R.id.textViewWelcome);
		textView1 = (TextViewTutorial)findViewById(R.id.textView1);
		
		buttonNext1 = (Button)findViewById(R.id.buttonNext1);
		buttonNext2 = (Button)findViewById(R.id.buttonNext2);
		buttonFinish = (Button)findViewById(R.id.buttonFinish);
		
		// animations
		animSlideDown = AnimationUtils.loadAnimation(this,R.anim.tutorial_slide_down);
		animSlideInLeft = AnimationUtils.loadAnimation(this,R.anim.tutorial_slide_in_left);
		animSlideInRight = AnimationUtils.loadAnimation(this,R.anim.tutorial_slide_in_right);
		animFadeIn = AnimationUtils.loadAnimation(this,R.anim.tutorial_fade_in);
		animFadeOut = AnimationUtils.loadAnimation(this,R.anim.tutorial_fade_out);
		
		
		// set welcome text with app name
		String welcomeText= textViewWelcome.getText().toString();
		// Reads the welcome text from the layout and writes back the string returned by
		// Session.ReplaceAppName.
		textViewWelcome.setText(Session.ReplaceAppName(welcomeText));
		
		// animate heading and coach mark 1 
		SlideDown(textViewWelcome, 1000);
		// Start offsets are in milliseconds, so the heading starts sliding after 1000 ms and
		// textView1 after 4000 ms.
		SlideInRight(textView1, 4000);
		
		// set click listeners
		coachMark1.setOnClickListener(this);
		buttonNext1.setOnClickListener(this);
		coachMark2.setOnClickListener(this);
		buttonNext2.setOnClickListener(this);
		coachMark4.setOnClickListener(this);
		buttonFinish.setOnClickListener(this);
		
	}

	@Override
	public void onClick(View v)
	{
		// A panel and its button share one branch, so tapping either advances the tutorial the
		// same way, in the order coachMark1, coachMark2, coachMark4.
		int viewID = v.getId();
		if (viewID == R.id.coachMark1 || viewID == R.id.buttonNext1)
		{
				NextSlide(coachMark1, coachMark2);
				FadeIn(buttonNext2);
		}
		else if (viewID == R.id.coachMark2 || viewID == R.id.buttonNext2)
		{
				NextSlide(coachMark2, coachMark4);
				FadeIn(buttonFinish);
		}
		else if (viewID == R.id.coachMark4 || viewID == R.id.buttonFinish)
		{
			finish();
		}
		
	}
	
	
	@Override
	protected void onResume()
	{
		super.onResume();
	  
		
	}
	
	protected void SlideDown(View view, long startDelay)
	{
		// The offset is stored on the shared animation instance, so it stays in effect for any
		// later start of animSlideDown; the other slide helpers behave the same way for their own
		// animations.
		animSlideDown.setStartOffset(startDelay);
		//Delay Start
		view.startAnimation(animSlideDown);
	}
	
	protected void SlideInLeft(View view, long startDelay)
	{
		animSlideInLeft.setStartOffset(startDelay);
		view.startAnimation(animSlideInLeft);
	}
	
	protected void SlideInRight(View view, long startDelay)
	{
		animSlideInRight.setStartOffset(startDelay);
		//Delay Start
		view.startAnimation(animSlideInRight);
	}
	
	/**
	 * Sets no start offset, so the fade-in plays with whatever offset the loaded animation already
	 * has.
	 */
	protected void FadeIn(View view)
	{
		view.startAnimation(animFadeIn);
	}
	
	protected void FadeOut(View view)
	{
		view.startAnimation(animFadeOut);
	}
	
	/**
	 * GONE takes the hidden panel out of the layout, so it uses no space and gets no more clicks,
	 * while the next panel becomes VISIBLE.
	 */
	protected void NextSlide(View hideView, View showView)
	{
		hideView.setVisibility(View.GONE);
		showView.setVisibility(View.VISIBLE);
	}
	
} // end class
