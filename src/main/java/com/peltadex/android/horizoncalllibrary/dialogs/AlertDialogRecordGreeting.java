/*
 * Records a voice greeting or, when the four-argument constructor is given true, a progress media
 * clip. Each constructor deletes older matching recordings from the outbox and creates a recorder
 * for a fixed file name. The OK button drives a state machine through handleClick: PreRecord
 * starts a three-second animated countdown, Recording stops the recorder, and Confirming either
 * moves the clip into the inbox or uploads the greeting. Recording stops by itself after ten
 * seconds if the user has not stopped it. The Cancel button cancels the recorder and calls
 * Confirm.
 */
package com.peltadex.android.horizoncalllibrary.dialogs;

import android.app.Activity;
import android.view.View;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.TextView;

import com.peltadex.android.horizoncalllibrary.AppStrings;
import com.peltadex.android.horizoncalllibrary.R;
import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.asynctaskmessaging.DataMessageUploaderMessaging;
import com.peltadex.android.horizoncalllibrary.datamessaging.DataMessageId;
import com.peltadex.android.horizoncalllibrary.datamessaging.DataMessageSegmentType;
import com.peltadex.android.horizoncalllibrary.support.FileSystem;
import com.peltadex.android.horizoncalllibrary.uploader.V2_DataMessageUploader;
import com.peltadex.android.horizoncalllibrary.voicemail.VoicemailRecorder;

import java.io.File;
import java.io.FilenameFilter;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class AlertDialogRecordGreeting extends AlertDialogConfirmCancel {

	private static final String logTag = AlertDialogRecordGreeting.class.getName();
    /**
     * File name given to the recorder in greeting mode.
     */
    private static final String GREETING_SPEEX_FILE = "greeting.spx";
    /**
     * Used both as the recorder's file name and as the fixed name of the moved file in the inbox.
     */
    private static final String PROGRESS_MEDIA_SPEEX_FILE = "progress_media.spx";
	/**
	 * Current step of the PreRecord, Recording, Confirming sequence that handleClick advances.
	 */
	private RecordGreetingState recordGreetingState;
	private final VoicemailRecorder voicemailRecorder;
	private boolean isRecordingProgressMedia = false;
	/**
	 * Set when the countdown starts.
	 */
	private boolean isCountingDown = false;
	/**
	 * Used to post the automatic stop back to the UI thread.
	 */
	private final Activity settingsActivity;

	/**
	 * This constructor leaves isRecordingProgressMedia false, so it always records a greeting.
	 */
	public AlertDialogRecordGreeting( Activity activity, String title, String message ) {
		super( activity, title, message, true );
		this.settingsActivity = activity;
		recordGreetingState = RecordGreetingState.PreRecord;
		File f = new File(FileSystem.GetUserVoicemailOutboxDir());
		File[] files = f.listFiles(new FilenameFilter() {
			public boolean accept(File dir, String name) {
				// Matches names such as "greeting_1.spx" but not "greeting.spx", which has no
				// underscore. Files that fail to delete are only logged.
				return name.matches("greeting_.*\\.spx");
			}
		});
		if (files != null) {
			for (File file : files) {
				if (!file.delete()) {
					Session.logMessage( logTag, "Cannot remove " + file );
				}
			}
		}
		voicemailRecorder = new VoicemailRecorder( -1, GREETING_SPEEX_FILE );

        alertDialog.setFeatureDrawableResource(Window.FEATURE_LEFT_ICON,
				R.drawable.record_greeting_icon);
		buttonOk.setText(AppStrings.Text_Record);
		final Activity settingsActivity1 = activity;
		buttonOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				handleClick(settingsActivity1);
			}
		});
        buttonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancelling the recorder and then calling Confirm uses the same exit as a
                // finished recording.
                voicemailRecorder.cancel(true);
                Confirm();
            }
        });
	}

    public AlertDialogRecordGreeting(Activity activity, String title, String message, boolean recordAncillaryMedia) {
        super(activity, title, message, true);
        isRecordingProgressMedia = recordAncillaryMedia;
        recordGreetingState = RecordGreetingState.PreRecord;
        this.settingsActivity = activity;
        File f = new File(FileSystem.GetUserVoicemailOutboxDir());
        File[] files = f.listFiles(new FilenameFilter() {
            public boolean accept(File dir, String name) {
                // Matches "progress_media_2.spx" but not the plain "progress_media.spx".
                return name.matches("progress_media_.*\\.spx");
            }
        });
        if (files != null) {
            for (File file : files) {
                if (!file.delete()) {
                    Session.logMessage(logTag, "Cannot remove " + file);
                }
            }
        }
        voicemailRecorder = new VoicemailRecorder(-1, PROGRESS_MEDIA_SPEEX_FILE);

        alertDialog.setFeatureDrawableResource(Window.FEATURE_LEFT_ICON,
                R.drawable.record_greeting_icon);
        buttonOk.setText(AppStrings.Text_Record);
        final Activity settingsActivity1 = activity;
        buttonOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleClick(settingsActivity1);
            }
        });
        buttonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                voicemailRecorder.cancel(true);
                Confirm();
            }
        });
    }

    public void handleClick(Activity settingsActivity1) {
		// From PreRecord a click starts a 3-second countdown. Repeated clicks during the countdown
		// are ignored.
		if (recordGreetingState == RecordGreetingState.PreRecord) {
			if (!isCountingDown) {
				isCountingDown = true;
				countDown(buttonOk, 3);
			}
		} else if (recordGreetingState == RecordGreetingState.Recording) {
			// The state is changed before stopping, so the pending automatic stop sees Confirming
			// and does nothing.
			recordGreetingState = RecordGreetingState.Confirming;
			voicemailRecorder.Stop();

            if (isRecordingProgressMedia) {
                buttonOk.setText(AppStrings.Text_OK);
            } else {
                buttonOk.setText(AppStrings.Text_Upload);
            }
			textViewMessage.setText(AppStrings.Text_Please_Confirm);
		} else if (recordGreetingState == RecordGreetingState.Confirming) {
			textViewMessage.setText(AppStrings.Text_Uploading);
			buttonOk.setText(AppStrings.Text_OK);
			// Cancel is disabled while the file is moved or uploaded, and enabled again only if
			// the move fails.
			buttonCancel.setEnabled(false);
            File f;
            if (isRecordingProgressMedia) {
                f = new File(FileSystem.GetUserVoicemailOutboxDir()
                        + voicemailRecorder.getFileName());
                // Progress media is kept locally by moving it into the inbox. It is not uploaded.
                if (!f.renameTo(new File(FileSystem.GetUserVoicemailInboxDir()
                        + PROGRESS_MEDIA_SPEEX_FILE))) {
                    Session.logMessage(logTag, "Cannot move " + f);
                    textViewMessage.setText(AppStrings.Text_Please_Confirm);
                    buttonCancel.setEnabled(true);
                    return;
                }
            } else {
                try {
                    // Pauses the calling thread for one second before the upload is built.
                    Thread.sleep(1000L);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                // Uploads the recorded outbox file as a greeting segment with a fresh token; the
                // recorder's duration is attached before Execute.
                V2_DataMessageUploader uploader = new DataMessageUploaderMessaging(
                        settingsActivity1, null, 0, String.valueOf(0),
                        AppStrings.Text_Voicemail,
                        DataMessageSegmentType.VoiceMailGreeting.getProtocolValue(),
                        FileSystem.GetUserVoicemailOutboxDir()
                                + voicemailRecorder.getFileName(),
                        "",
                        DataMessageId.createToken());
                uploader.AddDuration(voicemailRecorder.getDuration());
                uploader.Execute();

				// short delay before the dialog closes
				try {
					Thread.sleep(1000L);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			}
			Confirm();
		}
	}

	/**
	 * While Recording, fades the message over one second and calls itself when the fade ends; once
	 * the state changes it shows Text_Please_Confirm and stops repeating.
	 */
	private void recordPulse(final TextView textViewMessage) {
		if (recordGreetingState != RecordGreetingState.Recording) {
			textViewMessage.setText(AppStrings.Text_Please_Confirm);
		} else {
			AlphaAnimation anim = new AlphaAnimation(1F, 0.0f);
			anim.setDuration(1000);
			anim.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					recordPulse(textViewMessage);
				}
			});
			textViewMessage.startAnimation(anim);
		}

	}

	/**
	 * While count is above zero, shows it on the button, fades for one second and recurses with
	 * count - 1; starting from 3 shows "3", "2", "1" and then records after about three seconds.
	 */
	private void countDown(final Button buttonOk, final int count) {
		if (count == 0) {
			recordGreetingState = RecordGreetingState.Recording;
			buttonOk.setText(AppStrings.Text_Stop_Recording);
			textViewMessage.setText(AppStrings.Text_Recording);

			voicemailRecorder.Execute();
			// A single-thread scheduler runs the automatic stop ten seconds after recording
			// begins.
			final ScheduledExecutorService worker = Executors
					.newSingleThreadScheduledExecutor();
			final AlertDialogRecordGreeting greeting = this;
			// The executor is shut down after scheduling, so its thread ends once the task has run.
			// handleClick is posted to the UI thread.
			worker.schedule(new Runnable() {
				public void run() {
					settingsActivity.runOnUiThread(new Runnable() {
						public void run() {
							// Checked again on the UI thread so an automatic stop after a manual
							// one is skipped.
							if (greeting.recordGreetingState == RecordGreetingState.Recording) {
								greeting.handleClick(settingsActivity);
							}
						}
					});
				}
			}, 10, TimeUnit.SECONDS);
			worker.shutdown();
			// Starts the repeating pulse on the message while recording.
			recordPulse(textViewMessage);
		} else {
			buttonOk.setText(String.valueOf(count));
			AlphaAnimation anim = new AlphaAnimation(1F, 0.0f);
			anim.setDuration(1000);
			anim.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					countDown(buttonOk, count - 1);
				}
			});
			buttonOk.startAnimation(anim);
		}
	}

	protected int GetLayout() {
		return R.layout.abbey_dialog_record_greeting;
	}
}
