/*
 * Records a short greeting for custom progress media, driven by recordGreetingState, which moves
 * from PreRecord to Recording to Confirming. Pressing the record button deletes leftover
 * progress_media_*.spx files from the outbox, disables OK and calls handleClick. In PreRecord,
 * handleClick starts a 3-2-1 countdown on the button and then recording, with an automatic stop
 * after 10 seconds. The next handleClick, from the button or the timer, stops the recorder, moves
 * the file into the inbox as progress_media.spx, stores that path in preferences and calls
 * Confirm, which closes the dialog. Cancel stops any recording and tells the settings fragment to
 * turn the custom media off.
 */
package com.peltadex.android.horizoncalllibrary.dialogs;

import android.app.Fragment;
import android.view.View;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.TextView;

import com.peltadex.android.horizoncalllibrary.AppStrings;
import com.peltadex.android.horizoncalllibrary.Preference;
import com.peltadex.android.horizoncalllibrary.Preferences;
import com.peltadex.android.horizoncalllibrary.R;
import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.layout.SettingsFragment;
import com.peltadex.android.horizoncalllibrary.support.FileSystem;
import com.peltadex.android.horizoncalllibrary.voicemail.VoicemailRecorder;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class AlertDialogMp3RecordCancel extends AlertDialogConfirmCancel 
{
	protected Button buttonRecord;
	final SettingsFragment settingsFragment;
	private RecordGreetingState recordGreetingState;
	private final VoicemailRecorder voicemailRecorder;

	private static final long NO_ROW_ID = -1;
	private static final String logTag = AlertDialogMp3RecordCancel.class.getName();

	public AlertDialogMp3RecordCancel(Fragment callerFragment, String title, String message)
	{
		super(callerFragment.getActivity(), title, message);
		// The caller must be a SettingsFragment; any other fragment makes this cast throw
		// ClassCastException.
		settingsFragment = (SettingsFragment)callerFragment;
		// Set after the superclass constructor has already run BuildDialog; the state is first
		// read only when a click arrives.
		recordGreetingState = RecordGreetingState.PreRecord;
		alertDialog.requestWindowFeature(Window.FEATURE_LEFT_ICON);
		voicemailRecorder = new VoicemailRecorder(NO_ROW_ID, "progress_media.spx");
	}

	@Override
	protected int GetLayout()
	{
		return R.layout.abbey_dialog_cancel_mp3_record;
	}

	@Override
	public void Cancel()
	{
		if (recordGreetingState == RecordGreetingState.Recording) {
			voicemailRecorder.Stop();
		}
		// Moving to Confirming before the dismiss makes a pending auto-stop timer do nothing, and
		// ends the recordPulse loop at its next animation end.
		recordGreetingState = RecordGreetingState.Confirming;
		settingsFragment.turnOffCustomProgressMedia();
		this.alertDialog.dismiss();
	}

	@Override
	protected View BuildDialog() 
	{
		final View view = super.BuildDialog();

		if (view != null)
		{
			buttonRecord = (Button) view.findViewById(R.id.buttonRecord);
			final AlertDialogMp3RecordCancel cancel = this;

			buttonRecord.setOnClickListener(new View.OnClickListener() 
			{
				public void onClick(View v)
				{
					// listFiles returns null when the directory is missing or cannot be read,
					// which the check below handles.
					File fList= new File(FileSystem.GetUserVoicemailOutboxDir());
					File[] files = fList.listFiles(new FilenameFilter(){
						public boolean accept(File dir, String name){
							return name.matches("progress_media_.*\\.spx");
						}});	    
					if (files != null) {
						for (File f : files) {
							if (!f.delete()) {
								Session.logMessage(logTag, "Cannot remove "+f);
							}
						}
					}

					// OK stays disabled from the first record press; this class does not re-enable
					// it.
					buttonOk.setEnabled(false);
					cancel.handleClick(settingsFragment);
				}
			});
		}

		return view;
	}

	@Override
	public void Confirm()
	{
		// Reached from handleClick after a recording is saved; the cancel also clears the shared
		// isShowing flag. In PreRecord or Recording the fragment is asked for its custom media
		// instead.
		if (recordGreetingState == RecordGreetingState.Confirming) {
			if ((weakActivity.get() != null && !weakActivity.get().isFinishing()) && alertDialog != null)
			{
				alertDialog.cancel();
			}
			isShowing = false;
		} else {
			settingsFragment.GetCustomProgressMedia();
			alertDialog.dismiss();
		}
	}

	private void countDown(final Button buttonRecord, final int count) {
		// Ends the countdown chain if Cancel moved the state out of PreRecord partway through.
		if (recordGreetingState != RecordGreetingState.PreRecord) {
			return;
		}
		// Example: countDown(3) shows "3" and fades it over one second, then shows 2 and 1 the
		// same way. At 0, after about three seconds, recording starts.
		if (count == 0) {
			recordGreetingState = RecordGreetingState.Recording;
			buttonRecord.setText(AppStrings.Text_Stop_Recording);
			textViewMessage.setText(AppStrings.Text_Recording);
			voicemailRecorder.Execute();
			// A single-thread scheduler runs the stop. Calling shutdown right after scheduling
			// still lets this delayed task run, by the default executor policy, and the thread
			// then exits.
			ScheduledExecutorService executor =
				Executors.newSingleThreadScheduledExecutor();
			final AlertDialogMp3RecordCancel cancel = this;

			// Stop the recording automatically after 10 seconds
			executor.schedule(new Runnable() {
				@Override
				public void run() {
					// post runs the stop on the UI thread, because handleClick updates views.
					buttonRecord.post(new Runnable() {
						@Override
						public void run() {
							// A manual stop or Cancel within the 10 seconds has already left
							// Recording, so the timer then does nothing.
							if (cancel.recordGreetingState == RecordGreetingState.Recording) {
								cancel.handleClick(settingsFragment);
							}
						}
					});
				}
			}, 10, TimeUnit.SECONDS);
			executor.shutdown();
			recordPulse(textViewMessage);
		} else {
			buttonRecord.setText(String.valueOf(count));
			AlphaAnimation animation = new AlphaAnimation(1.0f, 0.0f);
			animation.setDuration(1000);
			animation.setAnimationListener(new Animation.AnimationListener() 
			{
				public void onAnimationEnd(Animation anim) 
				{
					countDown(buttonRecord, count - 1);
				}

				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}
			});

			buttonRecord.startAnimation(animation);
		}
	}

	private void recordPulse(final TextView textViewMessage) {
		// Each one-second fade restarts itself while Recording. After the state changes, the next
		// animation end replaces the message with the confirm prompt.
		if (recordGreetingState != RecordGreetingState.Recording) {
			textViewMessage.setText(AppStrings.Text_Please_Confirm);
		} else {
			AlphaAnimation animation = new AlphaAnimation(1.0f, 0.0f);
			animation.setDuration(1000);
			animation.setAnimationListener(new Animation.AnimationListener() 
			{
				public void onAnimationEnd(Animation anim) 
				{
					recordPulse(textViewMessage);
				}

				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}
			});

			textViewMessage.startAnimation(animation);
		}
	}

	public void handleClick(Fragment voicemailFragment) {
		if (recordGreetingState == RecordGreetingState.PreRecord) {
			countDown(buttonRecord, 3);
		} else if (recordGreetingState == RecordGreetingState.Recording) {
			// The state changes first so that the timer and the pulse loop see Confirming.
			recordGreetingState = RecordGreetingState.Confirming;
			voicemailRecorder.Stop();
			buttonRecord.setText(AppStrings.Text_Saving);
			textViewMessage.setText(AppStrings.Text_Saving);
			try {
				// Both callers run on the UI thread, so this blocks it for one second before the
				// file is moved; an interruption restores the thread's interrupt status.
				Thread.sleep(1000);
			} catch (InterruptedException ie) { Thread.currentThread().interrupt(); }
			File outBoxDir = new File(FileSystem.GetUserVoicemailOutboxDir());
			outBoxDir.mkdirs();
			if (!outBoxDir.exists()) {
				try {
					outBoxDir.createNewFile();
				} catch (IOException ioe) {
				}
			}
			File inboxDir = new File(FileSystem.GetUserVoicemailInboxDir());
			inboxDir.mkdirs();
			if (!inboxDir.exists()) {
				try {
					inboxDir.createNewFile();
				} catch (IOException ioe) {
				}
			}
			// The directory strings are joined directly to file names, so they must end with a
			// path separator.
			final String newFileName = FileSystem.GetUserVoicemailInboxDir()+"progress_media.spx";
			File newFile = new File(newFileName);
			File recordedFile = new File(FileSystem.GetUserVoicemailOutboxDir()+voicemailRecorder.getFileName());
			// renameTo may fail when the target exists, so an older greeting is removed first once a
			// recording exists. The preference is only updated when the move succeeds.
			if (newFile.exists() && recordedFile.exists()) {
				newFile.delete();
			}
			boolean isMoved = recordedFile.renameTo(newFile);
			if (!isMoved) {
				Session.logMessage(logTag, "Failed to move " + recordedFile.getAbsolutePath() + " to " + newFile.getAbsolutePath());
			} else {
				// The preference changes only after a successful move, so a failed move leaves the
				// stored path unchanged.
				Preferences.setString(Preference.ChosenCustomProgressMedia, newFileName);
				SettingsFragment.UpdateChosenCustomProgressMedia();
			}
			// The state is now Confirming, so Confirm cancels the dialog instead of asking the
			// fragment for its media.
			Confirm();
		}
	}
}
