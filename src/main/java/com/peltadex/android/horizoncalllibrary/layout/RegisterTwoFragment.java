/*
 * Runs the second registration page, where the user enters the code received by SMS and activates
 * the account. The code, together with the prefix and phone number held statically on
 * NewRegisterActivity, goes to an activation task, and a successful activation finishes the
 * hosting activity. Each time the view is created, a two-minute countdown starts and keeps the
 * resend controls disabled until it ends. Either resend control sends the registration request
 * again and calls start on the countdown again. The code field is static so that SetToken and
 * onResume can fill in a token that arrives from outside the fragment.
 */
package com.peltadex.android.horizoncalllibrary.layout;

import android.app.Fragment;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.peltadex.android.horizoncalllibrary.R;
import com.peltadex.android.horizoncalllibrary.Strings;
import com.peltadex.android.horizoncalllibrary.asynctask.ActivateTask;
import com.peltadex.android.horizoncalllibrary.asynctask.RegisterTask;

public class RegisterTwoFragment extends Fragment{

	protected ViewFlipper viewFlipperAdverts;
	protected TextView textViewResendCode;
	protected LinearLayout linearLayoutResendCode, linearLayoutCountdown;
	protected TextView textViewBack;
	protected TextView textViewCountdown;
	protected Button buttonNext;
	/**
	 * Static so SetToken can reach the field without an instance; it holds the view of the most
	 * recently created fragment until that view is destroyed.
	 */
	protected static EditText editTextCode;
	/**
	 * Created and started in onCreateView; onPause cancels it only when the activity is finishing,
	 * so it keeps running across an ordinary pause.
	 */
	protected RegisterTwoCountDownTimer countdownTimer;
	
	/**
	 * Loaded from resources in each onCreateView and read by the text watcher, the Next button and
	 * the countdown callbacks.
	 */
	protected static String Text_Enter_Code, Text_Enter_Code_Here, Text_Next, Text_Resend_SMS, Text_Registration_2_Countdown_Finished, Text_Timer_Seconds;
	
	/**
	 * Read from an integer resource in onCreateView; a code shorter than this keeps Next disabled
	 * and is rejected if Next is clicked.
	 */
	protected static int MinRegCodeLength;
	
	@Override
	public void onResume()
	{
		super.onResume();
		// onResume runs after onCreateView has assigned the static field, so a token stored on the
		// activity reaches the field even if it arrived before the view existed.
		if(Strings.isNotNullAndNotEmpty(NewRegisterActivity.Token))
		{
			editTextCode.setText(NewRegisterActivity.Token);
		}
	}
	
	/**
	 * Does nothing while no page two view exists, because the field is null then; onResume
	 * fills the field from the activity's token instead.
	 */
	public static void SetToken(String token)
	{
		if(editTextCode != null)
		{
			editTextCode.setText(token);
		}
	}
		
	@Override
	public void onPause()
	{
		// The countdown is cancelled only when the activity is going away; otherwise it keeps
		// ticking while paused, and its callbacks check getActivity for null.
		if(countdownTimer != null && this.getActivity().isFinishing())
		{
			countdownTimer.cancel();
		}
		super.onPause();
	}

	@Override
	public void onDestroyView()
	{
		View view = getView();
		// The field is cleared only if it still points at this fragment's own view; if a newer
		// fragment has already replaced it, the newer reference is kept.
		if(view != null && editTextCode == view.findViewById(R.id.editTextCode))
		{
			editTextCode = null;
		}
		super.onDestroyView();
	}

	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// attachToRoot is false because the fragment framework attaches the returned view to the
		// container itself.
		View view = inflater.inflate(R.layout.register_2, container, false);
		
		MinRegCodeLength = this.getActivity().getResources().getInteger(R.integer.Preference_Min_Reg_Code_Size);
		
		Text_Next = this.getActivity().getResources().getString(R.string.Text_Registration_2_Button_Next);
		Text_Enter_Code = this.getActivity().getResources().getString(R.string.Text_Registration_2_Hint_Enter_Code);
		Text_Enter_Code_Here = this.getActivity().getResources().getString(R.string.Text_Registration_2_Hint_Enter_Code_Here);
		Text_Resend_SMS = this.getActivity().getResources().getString(R.string.Text_Registration_2_Button_Resend);
		Text_Registration_2_Countdown_Finished = this.getActivity().getResources().getString(R.string.Text_Registration_2_Countdown_Finished);
		Text_Timer_Seconds = this.getActivity().getResources().getString(R.string.Text_Timer_Seconds);
		
		viewFlipperAdverts = (ViewFlipper) view.findViewById(R.id.viewFlipperAdverts);
		viewFlipperAdverts.setInAnimation(this.getActivity(), R.anim.flipper_slide_in_right);
		viewFlipperAdverts.setOutAnimation(this.getActivity(), R.anim.flipper_slide_out_left);
		
		// Overwriting the static field makes SetToken target this view from now on.
		editTextCode = (EditText) view.findViewById(R.id.editTextCode);
		textViewResendCode = (TextView) view.findViewById(R.id.textViewResendCode);
		textViewBack = (TextView) view.findViewById(R.id.textViewBack);
		textViewCountdown = (TextView) view.findViewById(R.id.textViewCountdown);
		buttonNext = (Button) view.findViewById(R.id.buttonNext);
		linearLayoutResendCode = (LinearLayout) view.findViewById(R.id.linearLayoutResendCode);
		linearLayoutCountdown = (LinearLayout) view.findViewById(R.id.linearLayoutCountdown);
		
		//Start countdown timer.
		countdownTimer = new RegisterTwoCountDownTimer();
		countdownTimer.start();
		
		// The resend text and the countdown area do the same thing; onTick disables both, so they
		// only respond after onFinish enables them again.
		textViewResendCode.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				SendRegisterRequest();
			}
			
		});
		
		linearLayoutCountdown.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				SendRegisterRequest();
			}
			
		});
		
		// The cast assumes the host activity is a NewRegisterActivity.
		textViewBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				((NewRegisterActivity)getActivity()).ShowRegisterOne(false);
			}
			
		});
		
		buttonNext.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// The length is checked again on click. For example, with a minimum of 4, the
				// input "123" shows the too-short toast and no task is started.
				String regCode = editTextCode.getText().toString();
				if(regCode.length() >= MinRegCodeLength)
				{
					RegisterTwoActivateTask activateTask = new RegisterTwoActivateTask(regCode, NewRegisterActivity.Prefix, NewRegisterActivity.PhoneNumber);
					activateTask.Execute();
				}
				else
				{
					NewRegisterActivity.ShowToast(getActivity(), R.string.Error_Reg_Code_Too_Short);
				}
			}
			
		});
		
		// Only afterTextChanged does work: it enables Next and sets its label when the text
		// reaches the minimum length, and disables it with the enter-code label otherwise.
		editTextCode.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}

			@Override
			public void afterTextChanged(Editable code) {
				if(code.length() >= MinRegCodeLength)
				{
					buttonNext.setEnabled(true);
					buttonNext.setText(Text_Next);
				}
				else
				{
					buttonNext.setEnabled(false);
					buttonNext.setText(Text_Enter_Code);
				}
				
			}
			
	    });

		// Applies the same rule once to whatever text the field holds now, because the watcher
		// reacts only to later edits.
		if(editTextCode.getText().toString().length() >= MinRegCodeLength)
		{
			buttonNext.setEnabled(true);
			buttonNext.setText(Text_Next);
		}
		else
		{
			buttonNext.setEnabled(false);
			buttonNext.setText(Text_Enter_Code);
		}
		
        return view;
    }
	
	/**
	 * Re-sends registration with the voucher, prefix and number stored on NewRegisterActivity,
	 * then starts the countdown again so the resend controls are disabled for another two minutes.
	 */
	protected void SendRegisterRequest()
	{
		FragmentTwoRegisterTask registerTask = new FragmentTwoRegisterTask(NewRegisterActivity.VoucherCode, NewRegisterActivity.Prefix, NewRegisterActivity.PhoneNumber);
		registerTask.Execute();
		countdownTimer.start();
	}
	protected class RegisterTwoCountDownTimer extends CountDownTimer
	{

		public RegisterTwoCountDownTimer() {
			// 120000 ms in total with a tick every 1000 ms, so the label counts down from about
			// 119 to 0 seconds.
			super(120000, 1000);
		}
		
	     @Override
	     public void onTick(long millisUntilFinished) {
	    	 // Ticks can arrive after the fragment has left its activity, because the timer is not
	    	 // cancelled on every pause; the views are touched only while an activity is attached.
	    	 if(getActivity() != null)
	    	 {
	    		linearLayoutResendCode.setVisibility(View.INVISIBLE);
		 		// Integer division truncates: with 119500 ms left the label shows 119 followed by
		 		// the Text_Timer_Seconds suffix.
		 		textViewCountdown.setText(""+(millisUntilFinished / 1000)+Text_Timer_Seconds);
		 		textViewResendCode.setEnabled(false);
	    		linearLayoutCountdown.setEnabled(false);
	    	 }
	     }

	     @Override
	     public void onFinish() {
	    	 if(getActivity() != null)
	    	 {
				textViewCountdown.setText(Text_Registration_2_Countdown_Finished);
				textViewResendCode.setEnabled(true);
				linearLayoutResendCode.setVisibility(View.VISIBLE);
	    		linearLayoutCountdown.setEnabled(true);
	    	 }
	     }
		
	}
	
	protected class FragmentTwoRegisterTask extends RegisterTask
	{

		public FragmentTwoRegisterTask(String voucherCode, String prefix, String phoneNumber) 
		{
			// Binds the task to the activity that hosts the fragment when the task is constructed.
			super(getActivity(), voucherCode, prefix, phoneNumber);
		}

		@Override
		protected void OnSuccessfulRegister()
		{
			// Copies the task's inherited prefix and phoneNumber back into the activity's static
			// fields, so the later activation uses the values that were registered.
			NewRegisterActivity.Prefix = prefix;
			NewRegisterActivity.PhoneNumber = phoneNumber;
		}
		
	}
	
	protected class RegisterTwoActivateTask extends ActivateTask
	{

		public RegisterTwoActivateTask(String registrationCode, String prefix, String phoneNumber) {
			super(getActivity(), registrationCode, prefix, phoneNumber);
		}

		@Override
		protected void OnSuccessfulActivation()
		{
			// Finishing the host activity ends the registration flow once the code is accepted.
			getActivity().finish();
		}
		
	}
}
