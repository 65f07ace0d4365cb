/*
 * Shows a gift popup that opens in two taps. The first tap on the image, title, open text or
 * background plays the opening animation, hides the top image and relabels the open text. The next
 * such tap asks MainActivity to show the gift centre and closes the popup, while the close text
 * finishes the activity at once. onCreate loads the layout, the relabel string and the animations,
 * and each click listener routes to ShowAnimation, whose shouldCloseOnTap flag carries the state
 * between taps.
 */
package com.peltadex.android.horizoncalllibrary.layout;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.peltadex.android.horizoncalllibrary.R;

public class AdvertPopupActivity extends HorizonActivity
{
    {
        // Set in an instance initializer, so the value is in place before onCreate runs.
        activityType = "H1";
    }
    public static final String logTag = AdvertPopupActivity.class.getName();

    protected ImageView imageViewPresentTop;
    protected ImageView imageViewPresentBottom;
    protected TextView textViewTitle;
    protected TextView textViewOpen;
    protected TextView textViewClose;
    protected RelativeLayout relativeLayoutMain;

    /**
     * False until the first tap has opened the gift; each new activity instance starts false
     * again.
     */
    protected boolean shouldCloseOnTap = false;

    /**
     * Static, so it is shared by every instance and refreshed from resources on each onCreate; it
     * is read only in ShowAnimation, after onCreate has set it.
     */
    protected static String Text_Go_To_Gift_Centre;

    protected Animation animOpenGift;

    protected Animation animSlideDown;
    protected Animation animSlideDownAwayQuickMessageEditText;
    protected Animation animSlideInLeft;
    protected Animation animSlideInRight;
    protected Animation animFadeIn;
    protected Animation animFadeOut;

    public static String EXTRA_CHOOSE_CONTACT = "EXTRA_CHOOSE_CONTACT";

    protected static final Handler countHandler = new Handler(Looper.getMainLooper()){
        @Override
        public void handleMessage(Message msg) {

        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.advert_popup);

        Text_Go_To_Gift_Centre = getResources().getString(R.string.Text_Go_To_Gift_Centre);

        relativeLayoutMain = (RelativeLayout) findViewById(R.id.relativeLayoutMain);
        textViewTitle = (TextView) findViewById(R.id.textViewTitle);
        textViewOpen = (TextView) findViewById(R.id.textViewOpen);
        textViewClose = (TextView) findViewById(R.id.textViewClose);

        imageViewPresentTop = (ImageView) findViewById(R.id.imageViewPresentTop);
        imageViewPresentBottom = (ImageView) findViewById(R.id.imageViewPresentBottom);

        animOpenGift = AnimationUtils.loadAnimation(this, R.anim.open_gift);

        animSlideDown = AnimationUtils.loadAnimation(this, R.anim.quick_message_slide_down);

        animSlideDownAwayQuickMessageEditText = AnimationUtils.loadAnimation(this,
                R.anim.quick_message_slide_down_away);
        animSlideInLeft = AnimationUtils.loadAnimation(this, R.anim.quick_message_slide_in_left);
        animSlideInRight = AnimationUtils.loadAnimation(this, R.anim.quick_message_slide_in_right);
        animFadeIn = AnimationUtils.loadAnimation(this, R.anim.quick_message_fade_in);
        animFadeOut = AnimationUtils.loadAnimation(this, R.anim.quick_message_fade_out);

        // Every tap target except the close text calls ShowAnimation, so a tap anywhere on the
        // popup advances the same two-step state.
        imageViewPresentTop.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                ShowAnimation();
            }
        });

        imageViewPresentBottom.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                ShowAnimation();
            }
        });

        relativeLayoutMain.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                ShowAnimation();
            }
        });

        textViewTitle.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                ShowAnimation();
            }
        });

        textViewOpen.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                ShowAnimation();
            }
        });

        textViewClose.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Closes without the two-tap flow, whatever shouldCloseOnTap holds.
                finish();
            }
        });
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
    }

    protected void ShowAnimation()
    {
        if ( !shouldCloseOnTap ) {
            imageViewPresentTop.startAnimation(animOpenGift);
            imageViewPresentTop.setVisibility(View.GONE);
            textViewOpen.setText(Text_Go_To_Gift_Centre);
            shouldCloseOnTap = true;
        } else {
            // Passes the static MainActivity.instance as the context for the gift centre, then
            // closes the popup.
            MainActivity.ShowGiftCentre(MainActivity.instance);
            finish();
        }
    }

    /**
     * Only starts the fade-out; the view's visibility is left as it was.
     */
    protected void FadeOut(View view)
    {
        view.startAnimation(animFadeOut);
    }
}
