/*
 * Shows a screen where the user types a quick message, then hands that text to a contact chooser
 * screen. onCreate loads the animations, wires the send and cancel buttons, slides the edit area
 * in and schedules the keyboard to open. On send, non-blank text is kept in messageText, the edit
 * area slides away, and the chooser is started with the text as the "messageText" extra. The
 * chooser is launched through the static quickActivityInstance, so it depends on onCreate having
 * stored this instance.
 */
package com.peltadex.android.horizoncalllibrary.layout;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.peltadex.android.horizoncalllibrary.R;
import com.peltadex.android.horizoncalllibrary.Strings;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class QuickMessageActivity extends HorizonActivity implements View.OnClickListener {

    /**
     * Set in onCreate and read by the static ShowQuickContactChooserActivity to reach this
     * screen's text and context.
     */
    public static QuickMessageActivity quickActivityInstance;
    protected EditText editTextQuickMessage;
    protected LinearLayout linearLayoutEditQuickMessage;

    /**
     * Reset to "" in onCreate and on blank input, so getMessageText yields "" rather than null
     * once the screen is created.
     */
    protected String messageText;

    public String getMessageText() {
        return messageText;
    }

    protected RelativeLayout enterMessageLayout;
    protected RelativeLayout chooseContactLayout;
    protected TextView buttonSendQuickMessage;
    protected Button buttonNext2;
    protected Button buttonNext3;
    protected Button buttonCancelQuickMessage;
    protected Animation animSlideDown;
    protected Animation animSlideDownAwayQuickMessageEditText;
    protected Animation animSlideInLeft;
    protected Animation animSlideInRight;
    protected Animation animFadeIn;
    protected Animation animFadeOut;

    {
        // Instance initializer, so the type tag is set before onCreate runs.
        activityType = "G";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        messageText = "";
        quickActivityInstance = this;
        // initialize the layout
        setContentView(R.layout.quick_messages);

        // Load animations
        animSlideDown = AnimationUtils.loadAnimation(this,
                R.anim.quick_message_slide_down);
        animSlideDownAwayQuickMessageEditText = AnimationUtils
                .loadAnimation(this,
                        R.anim.quick_message_slide_down_away);
        animSlideInLeft = AnimationUtils.loadAnimation(this,
                R.anim.quick_message_slide_in_left);
        animSlideInRight = AnimationUtils.loadAnimation(this,
                R.anim.quick_message_slide_in_right);
        animFadeIn = AnimationUtils.loadAnimation(this,
                R.anim.quick_message_fade_in);
        animFadeOut = AnimationUtils.loadAnimation(this,
                R.anim.quick_message_fade_out);

        enterMessageLayout = (RelativeLayout) this
                .findViewById(R.id.enterMessageLayout);
        // When the slide-away animation ends, the message area is removed from layout with GONE
        // rather than left invisible in place.
        animSlideDownAwayQuickMessageEditText
                .setAnimationListener(new Animation.AnimationListener() {

                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        enterMessageLayout.setVisibility(View.GONE);

                    }
                });


        editTextQuickMessage = (EditText) this
                .findViewById(R.id.editTextQuickMessage);

        buttonSendQuickMessage = (Button) this
                .findViewById(R.id.buttonSendQuickMessage);
        final Activity activity = this;
        buttonSendQuickMessage.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {

                // Whitespace-only input such as "   " fails the check, so the text resets to ""
                // and the screen stays open with nothing sent.
                messageText = editTextQuickMessage.getText()
                        .toString();
                if (!Strings.isNotNullAndNotWhitespace(messageText)) {
                    messageText = "";
                    return;
                }

                // The keyboard is hidden before the slide-away so it does not cover the animating
                // area.
                InputMethodManager mgr = (InputMethodManager) activity
                        .getSystemService(INPUT_METHOD_SERVICE);
                mgr.hideSoftInputFromWindow(editTextQuickMessage.getWindowToken(), 0);

                SlideDownAway(enterMessageLayout, 500);
                // The chooser is started from a single-thread executor; shutdown lets that one
                // queued task finish and then frees the thread.
                ExecutorService executor = Executors.newSingleThreadExecutor();
                
                executor.execute(new Runnable() {
                    public void run() {
                        ShowQuickContactChooserActivity();
                    } //end of run
                }); //end of executor
                executor.shutdown();
                // This screen finishes right after queuing the launch; the chooser still reads the
                // text through the static instance.
                finish();
            }
        });

        buttonCancelQuickMessage = (Button) this
                .findViewById(R.id.buttonCancelQuickMessage);
        buttonCancelQuickMessage.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                InputMethodManager mgr = (InputMethodManager) activity
                        .getSystemService(INPUT_METHOD_SERVICE);
                mgr.hideSoftInputFromWindow(editTextQuickMessage.getWindowToken(), 0);
                finish();
            }
        });

        linearLayoutEditQuickMessage = (LinearLayout) this
                .findViewById(R.id.linearLayoutEditQuickMessage);
        // The edit area's slide-in waits 1000 ms.
        SlideDown(linearLayoutEditQuickMessage, 1000);

        // The keyboard is forced open 500 ms after create, before the edit area slides in.
        ScheduledExecutorService scheduleTaskExecutor= Executors.newSingleThreadScheduledExecutor();
        // The keyboard task runs on a background scheduler thread; shutdown still lets the already
        // scheduled task run.
        scheduleTaskExecutor.schedule(new Runnable() {
            public void run() {
                InputMethodManager imm = (InputMethodManager) activity.getSystemService(INPUT_METHOD_SERVICE);
                imm.toggleSoftInputFromWindow(editTextQuickMessage.getApplicationWindowToken(), InputMethodManager.SHOW_FORCED, 0);
            }
        }, 500, TimeUnit.MILLISECONDS);
        scheduleTaskExecutor.shutdown();
    }

    @Override
    public void onClick(View v) {
        // Only the buttonNext2 id finishes the screen here; the send id is matched and ignored,
        // and any other id does nothing.
        int viewId = v.getId();
        if (viewId == R.id.buttonSendQuickMessage) {
            // nothing to do here, the send button has its own listener
        } else if (viewId == R.id.buttonNext2) {
            this.finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();



    }

    /**
     * The delay is applied twice: as the animation's start offset and as the view animator's start
     * delay.
     */
    protected void SlideDown(View view, long delay) {
        animSlideDown.setStartOffset(delay);
        view.setAnimation(animSlideDown);
        view.animate().setStartDelay(delay).start();
    }

    /**
     * Unlike SlideDown, the delay here is applied only through the view animator, not as an offset
     * on the animation.
     */
    protected void SlideDownAway(View view, long delay) {
        view.setAnimation(animSlideDownAwayQuickMessageEditText);
        view.animate().setStartDelay(delay).start();
    }

    protected void SlideInLeft(View view, long delay) {
        view.setAnimation(animSlideInLeft);
        view.animate().setStartDelay(delay).start();
    }

    protected void SlideInRight(View view, long delay) {
        view.setAnimation(animSlideInRight);
        view.animate().setStartDelay(delay).start();
    }

    protected void FadeIn(View view) {
        view.startAnimation(animFadeIn);
    }

    protected void FadeOut(View view) {
        view.startAnimation(animFadeOut);
    }

    /**
     * Swaps two views with no animation: the first is removed from layout, the second shown.
     */
    protected void NextSlide(View hideView, View showView) {
        hideView.setVisibility(View.GONE);
        showView.setVisibility(View.VISIBLE);
    }

    public static void ShowQuickContactChooserActivity() {

        // The intent is built with MainActivity.instance as its context but started from this
        // screen; both static references must be set.
        Intent newIntent = new Intent(MainActivity.instance, QuickContactChooserActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("messageText", quickActivityInstance.getMessageText());
        newIntent.putExtras(bundle);

        quickActivityInstance.startActivity(newIntent);
    }
}
