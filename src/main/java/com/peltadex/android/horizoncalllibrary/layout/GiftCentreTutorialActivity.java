/*
 * Shows a short tutorial over the gift screen as a series of coach-mark panels. onCreate binds the
 * panels, the buttons and five loaded animations, and registers this activity as the click
 * listener for each panel and its button. onClick reads the clicked view's id: the first two steps
 * hide the current panel, show the next one and fade in its button, and the last steps close the
 * activity. The slide helpers attach an animation and start a delayed view animator.
 */
package com.peltadex.android.horizoncalllibrary.layout;

import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.peltadex.android.horizoncalllibrary.R;
import com.peltadex.android.horizoncalllibrary.support.TextViewTutorial;

public class GiftCentreTutorialActivity extends HorizonActivity implements View.OnClickListener
{
	protected RelativeLayout coachMark1;
	protected RelativeLayout coachMark2;
	protected RelativeLayout coachMark3;
	protected RelativeLayout coachMark4;
	
	/**
	 * Bound from the layout; no other code in this class uses it.
	 */
	protected TextViewTutorial textView1;
	
	protected Button buttonNext1;
	protected Button buttonNext2;
	protected Button buttonNext3;
	protected Button buttonFinish;
	
	protected Animation animSlideDown;
	protected Animation animSlideInLeft;
	protected Animation animSlideInRight;
	protected Animation animFadeIn;
	protected Animation animFadeOut;
	
	{ activityType = "D1"; }
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.coach_marks_gift_centre);
		
		coachMark1 = (RelativeLayout)this.findViewById(R.id.coachMark1);
		coachMark2 = (RelativeLayout)this.findViewById(R.id.coachMark2);
		coachMark3 = (RelativeLayout)this.findViewById(R.id.coachMark3);
		coachMark4 = (RelativeLayout)this.findViewById(R.id.coachMark4);

		
		textView1 = (TextViewTutorial)this.findViewById(R.id.textView1);
		
		buttonNext1 = (Button)this.findViewById(R.id.buttonNext1);
		buttonNext2 = (Button)this.findViewById(R.id.buttonNext2);
		buttonNext3 = (Button)this.findViewById(R.id.buttonNext3);
		buttonFinish = (Button)this.findViewById(R.id.buttonFinish);
		
		animSlideDown = AnimationUtils.loadAnimation(this, R.anim.tutorial_slide_down);
		animSlideInLeft = AnimationUtils.loadAnimation(this, R.anim.tutorial_slide_in_left);
		animSlideInRight = AnimationUtils.loadAnimation(this, R.anim.tutorial_slide_in_right);
		animFadeIn = AnimationUtils.loadAnimation(this, R.anim.tutorial_fade_in);
		animFadeOut = AnimationUtils.loadAnimation(this, R.anim.tutorial_fade_out);
		
		// Both a panel and its button are registered, so a tap on either advances the tutorial.
		coachMark1.setOnClickListener(this);
		buttonNext1.setOnClickListener(this);
		coachMark2.setOnClickListener(this);
		buttonNext2.setOnClickListener(this);
		coachMark3.setOnClickListener(this);
		buttonNext3.setOnClickListener(this);
		coachMark4.setOnClickListener(this);
		buttonFinish.setOnClickListener(this);
}

	@Override
	public void onClick(View view)
	{
		final int viewID = view.getId();
		
		if(viewID == R.id.coachMark1 || viewID == R.id.buttonNext1)
		{
			// The next button fades in after its panel is shown, so it is not already visible
			// before the fade starts.
			NextSlide(coachMark1, coachMark2);
			FadeIn(buttonNext2);
		}
		else if(viewID == R.id.coachMark2 || viewID == R.id.buttonNext2)
		{
			NextSlide(coachMark2, coachMark3);
			FadeIn(buttonNext3);
		}
		else if(viewID == R.id.coachMark3 || viewID == R.id.buttonNext3)
		{
			// The third step ends the tutorial at once; coachMark4 and buttonFinish are handled
			// only if they receive a click.
			finish();
		}		
		else if(viewID == R.id.coachMark4 || viewID == R.id.buttonFinish)
		{
			finish();
		}		
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}
	
	/**
	 * The loaded animation is attached to the view, then a ViewPropertyAnimator with the given
	 * start delay in milliseconds is started. SlideInLeft and SlideInRight follow the same
	 * pattern.
	 */
	protected void SlideDown(View view, long startDelay)
	{
		view.setAnimation(animSlideDown);
		view.animate()
		.setStartDelay(startDelay)
		.start();
	}
	
	protected void SlideInLeft(View view, long startDelay)
	{
		view.setAnimation(animSlideInLeft);
		view.animate()
		.setStartDelay(startDelay)
		.start();
	}
	
	protected void SlideInRight(View view, long startDelay)
	{
		view.setAnimation(animSlideInRight);
		view.animate()
		.setStartDelay(startDelay)
		.start();
	}
	
	protected void FadeIn(View view)
	{
		view.startAnimation(animFadeIn);
	}
	
	protected void FadeOut(View view)
	{
		view.startAnimation(animFadeOut);
	}
	
	protected void NextSlide(View hideView, View showView)
	{
		// GONE removes the old panel from layout so the new one can take its place; the swap
		// happens at once, without animation.
		hideView.setVisibility(View.GONE);
		showView.setVisibility(View.VISIBLE);
	}
}
