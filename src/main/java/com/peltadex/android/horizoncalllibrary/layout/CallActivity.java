/*
 * Runs the in-call screen: it builds a dialpad, shows the callee, call status, duration, units and
 * charge rate, and either places an outgoing call or accepts an incoming one through IpPhone_v2.
 * Most view references, strings and call flags are static, so static methods and the Handler
 * fields let code on other threads update the display by posting messages. In onResume, the
 * Session flags decide whether a new call starts, whether an existing ipPhone is re-attached, or
 * whether the screen only redraws. The sound pool and proximity listener are rebuilt on each
 * resume and released in onPause. Whether finishing the screen also ends the call depends on
 * userClosedScreen.
 */
package com.peltadex.android.horizoncalllibrary.layout;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.peltadex.android.horizoncalllibrary.AppStrings;
import com.peltadex.android.horizoncalllibrary.Preference;
import com.peltadex.android.horizoncalllibrary.Preferences;
import com.peltadex.android.horizoncalllibrary.R;
import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.Strings;
import com.peltadex.android.horizoncalllibrary.asynctask.IpPhone_v2;
import com.peltadex.android.horizoncalllibrary.network.ServerHub;
import com.peltadex.android.horizoncalllibrary.network.ServerHub_v2;
import com.peltadex.android.horizoncalllibrary.network_v2.CallReservationDetails;
import com.peltadex.android.horizoncalllibrary.notifications.UserNotification;
import com.peltadex.android.horizoncalllibrary.protocol.MetaCommand;
import com.peltadex.android.horizoncalllibrary.support.Convert;

import java.io.IOException;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.text.DecimalFormat;
import java.util.Locale;
import java.util.Random;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Implements SensorEventListener so the proximity sensor registered in onResume reports to
 * onSensorChanged. The view fields are static so that static helpers and handlers can reach the
 * views of the latest instance.
 */
public class CallActivity extends HorizonActivity implements
		SensorEventListener {

	{
		// The instance initialiser sets this screen's own activityType.
		activityType = "Y";
	}

	/** The textview that shows the callee. */
	protected static TextView textViewNumber = null;
	/** The text view that shows the call status. */
	protected static TextView textViewStatus = null;
	/** The text view that shows the dialpad's number. */
	protected static TextView textViewDialpadNumber = null;
	/** The image view that shows the caller's profile picture. */
	protected static ImageView imageViewContact = null;
	/** The image view that shows the blurred profile picture background. */
	protected static ImageView imageViewContactBackground = null;
	protected static ImageView imageViewContactBackgroundOverlay;
	/** The image shown when the contact has no photo. */
	protected static Bitmap defaultContactImage;
	/** Single instance of this activity */
	protected static CallActivity instance = null;
	/** The text view that shows the call duration. */
	protected static TextView durationValue = null;
	/** The text view that shows the call units. */
	protected static TextView textViewUnitsValue = null;
	/** The text view that shows the call units label. */
	protected static TextView textViewUnitsLabel = null;
	/** The text view that shows the charge rate. */
	protected static TextView textViewCharges = null;
	/** The text view that shows the charge type. */
	protected static TextView textViewChargeType = null;
	/** The dial pad button */
	protected static Button buttonShowDialpad = null;
	/** The linear layout that contains the dial pad. */
	protected static LinearLayout linearLayoutKeypad = null;
	/** The mute button */
	protected static Button buttonMute = null;
	/** The loudspeaker button */
	protected static Button buttonLoudspeaker = null;
	/** The quality button */
	protected static Button buttonSetQuality = null;
	/** The layout manager */
	protected static FrameLayout layoutManager = null;
	/** The audio manager */
	protected AudioManager audioManager = null;
	/** The call duration timer */
	public static Chronometer callTimer = null;

	/**
	 * Intent extra keys read in onResume: the number to dial, whether to place rather than accept
	 * a call, and the flag passed on to IpPhone_v2 and CallReservationDetails.
	 */
	public static final String ExtraPhoneNumber = "PhoneNumber";
	public static final String ExtraCreateCall = "CreateCall";
	public static final String ExtraAllowTransmutation = "AllowTransmutation";

	/** The Log Tag */
	private static final String logTag = CallActivity.class.getName();

	/**
	 * Stream id returned by SoundPool.play for the busy tone; StopBusyTone uses it to stop that
	 * playback.
	 */
	protected static int busyToneStream = 0;
	/**
	 * Sound id returned by SoundPool.load in onResume; it refers to a sound in the pool that
	 * loaded it.
	 */
	protected static int busyTone = 0;
	protected static int soundPriority = 1;
	/**
	 * Built in onResume and released in onPause; PlaySound skips playback while it is null.
	 */
	protected static SoundPool sounds = null;
	private static SensorManager sensorManager;
	private static Sensor proximitySensor;
	/**
	 * Character code of '0', so subtracting it turns a digit character into its value: '7' is
	 * 0x37, and 0x37 - 0x30 gives 7.
	 */
	protected static final int CharNumberOffset = 0x30;
	/**
	 * True to place an outgoing call and false to accept an incoming one. It is assigned only when
	 * the intent carries the extra, so otherwise it keeps its earlier static value.
	 */
	public static boolean createCall;
	/**
	 * Cleared by CallConnected.
	 */
	protected static boolean isCallSetup = false;
	protected static boolean isCallHeld = false;
	/**
	 * Reset to true in onResume when the intent has extras but not this one.
	 */
	public static boolean allowTransmutation = true;

	/**
	 * Set by the exit button and by back. When onPause sees the activity finishing with this still
	 * false, it marks the call ended. onResume clears it again.
	 */
	protected static boolean userClosedScreen = false;
	/**
	 * Loaded from resources in onCreate into static fields so static methods can use them; they
	 * stay null until the first onCreate.
	 */
	public static String Text_Call_Ended;
	private static String Text_Calling;
	public static String Text_On_Hold;
	private static String Text_Data;
	private static String Text_CHARGES;
	private static String Text_FREE;
	private static String Text_ON_NET;
	private static String Text_OFF_NET;
	private static String Text_Units;

	/**
	 * Compared with equals in the error methods to choose a looping busy tone over a single one.
	 */
	private static String Error_Busy;
	private static String Error_Out_Of_Credit;
	public static String Error_Audio_Error;

	/** IP Phone object to deal with call to peer */
	private static IpPhone_v2 ipPhone = null;
	/** Dtmf number tone sound ids 0-9, * and # */
	protected int dtmf0, dtmf1, dtmf2, dtmf3, dtmf4;
	protected int dtmf5, dtmf6, dtmf7, dtmf8, dtmf9;
	/**
	 * dtmf10 holds the '*' tone and dtmf11 the '#' tone, matching the numbers 10 and 11 that
	 * HandleDTMF sends for those keys.
	 */
	protected int dtmf10, dtmf11;
	/** The quality setting sound id. */
	protected int voice_quality;
	/** The button toggle sound id */
	protected int toggle;
	/** The button delete sound id */
	protected int delete;

	/**
	 * A Handler built with no arguments is bound to the looper of the thread that creates it, here
	 * the thread that initialises this class. It receives unit text such as "1kB" or "4.50" in
	 * msg.obj from UpdateDataCounter and UpdateUnitCounter.
	 */
	public static final Handler displayUnitsHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			String value = (String) msg.obj;
			textViewUnitsValue.setText(value);
		}
	};
	/**
	 * Receives a name or error text in msg.obj and puts it in the callee view; used by
	 * displayItemsOnReturn and SetErrorMessageFromOtherThread.
	 */
	public static final Handler textViewNumberHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			String value = (String) msg.obj;
			textViewNumber.setText(value);
		}
	};
	/**
	 * Ignores the message content and only clears the duration text.
	 */
	public static final Handler durationValueHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			durationValue.setText("");
		}
	};
	/**
	 * Sent by displayItemsOnReturn to restore the charges label and to start and show the call
	 * timer once it has been found.
	 */
	public static final Handler textViewChargesHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			textViewCharges.setText(Text_CHARGES);
			textViewCharges.setVisibility(View.VISIBLE);
			if (callTimer != null) {
				callTimer.start();
				callTimer.setVisibility(View.VISIBLE);
			}
		}
	};
	public static final Handler buttonShowDialpadHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// obj must hold a Boolean; unboxing a null obj here would throw NullPointerException.
			boolean value = (Boolean) msg.obj;
			buttonShowDialpad.setEnabled(value);
		}
	};

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.peltadex.android.horizoncalllibrary.layout.HorizonActivity#onCreate
	 * (android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The layout must be set before findViewById, and instance is stored so that static code
		// such as UpdateUnitCounter and Close can reach this screen.
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.call);
		instance = this;

		Session.logMessage(logTag, "!!! IN A CALL !!!");
		final Button button1 = (Button) findViewById(R.id.button1);
		final Button button2 = (Button) findViewById(R.id.button2);
		final Button button3 = (Button) findViewById(R.id.button3);
		final Button button4 = (Button) findViewById(R.id.button4);
		final Button button5 = (Button) findViewById(R.id.button5);
		final Button button6 = (Button) findViewById(R.id.button6);
		final Button button7 = (Button) findViewById(R.id.button7);
		final Button button8 = (Button) findViewById(R.id.button8);
		final Button button9 = (Button) findViewById(R.id.button9);
		// In the keypad, button10 is '*', button11 is '0' and button12 is '#'.
		final Button button10 = (Button) findViewById(R.id.buttonAsterisk);
		final Button button11 = (Button) findViewById(R.id.button0);
		final Button button12 = (Button) findViewById(R.id.buttonHash);
		final Button buttonCloseDialpad = (Button) findViewById(R.id.buttonCloseDialpad);
		final Button buttonErase = (Button) findViewById(R.id.buttonErase);
		final Button buttonExitCall = (Button) findViewById(R.id.buttonExitCall);

		// Each digit key plays its local tone first, then KeypadPress sends the DTMF digit, which
		// only happens during a call, and appends it to the dialpad text.
		button1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				PlaySound(dtmf1);
				KeypadPress('1');
			}
		});

		button2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				PlaySound(dtmf2);
				KeypadPress('2');
			}
		});

		button3.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				PlaySound(dtmf3);
				KeypadPress('3');
			}
		});

		button4.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				PlaySound(dtmf4);
				KeypadPress('4');
			}
		});

		button5.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				PlaySound(dtmf5);
				KeypadPress('5');
			}
		});

		button6.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				PlaySound(dtmf6);
				KeypadPress('6');
			}
		});

		button7.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				PlaySound(dtmf7);
				KeypadPress('7');
			}
		});

		button8.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				PlaySound(dtmf8);
				KeypadPress('8');
			}
		});
		button9.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				PlaySound(dtmf9);
				KeypadPress('9');
			}
		});

		button10.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				PlaySound(dtmf10);
				KeypadPress('*');
			}
		});

		// A long press on '*' acts like a click; returning true consumes the press.
		button10.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				PlaySound(dtmf10);
				KeypadPress('*');
				return true;
			}
		});

		button11.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				PlaySound(dtmf0);
				KeypadPress('0');
			}
		});

		// Unlike the other keys, '#' neither plays its tone nor appears in the dialpad text unless
		// a call is in progress.
		button12.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (Session.IsCallInProgress()) {
					PlaySound(dtmf11);
					KeypadPress('#');
				}
			}
		});

		buttonCloseDialpad.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				linearLayoutKeypad.setVisibility(View.GONE);
			}
		});

		// Setting userClosedScreen before finish keeps onPause from ending the call, and onPause
		// then posts the ongoing-call notification while the call runs on.
		buttonExitCall.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				userClosedScreen = true;
				finish();
			}
		});

		buttonErase.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				KeypadErase();
			}
		});

		// A long press on 0 only appends '+' to the display; HandleDTMF sends no tone for it.
		button11.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View view) {
				KeypadPress('+');
				return true;
			}
		});

		// A boolean resource can lock this screen to portrait.
		if (getResources().getBoolean(R.bool.portrait_only)) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		textViewNumber = (TextView) findViewById(R.id.numberTextView);
		imageViewContact = (ImageView) findViewById(R.id.imageViewContact);
		imageViewContactBackground = (ImageView) findViewById(R.id.imageViewContactBackground);
		// Each tag is "R" or "B" followed by the string form of a new Random object.
		imageViewContact.setTag("R" + new Random(System.currentTimeMillis()));
		imageViewContactBackground.setTag("B"
				+ new Random(System.currentTimeMillis()));
		// The rounded default avatar is decoded once and kept in a static field for later
		// instances.
		if (defaultContactImage == null) {
			defaultContactImage = Session
					.createRoundedBitmap(BitmapFactory.decodeResource(
							getResources(), R.drawable.default_avatar));
		}
		durationValue = (TextView) findViewById(R.id.textViewDurationValue);
		textViewCharges = (TextView) findViewById(R.id.textViewCharges);
		textViewChargeType = (TextView) findViewById(R.id.textViewChargeType);
		textViewUnitsLabel = (TextView) findViewById(R.id.textViewUnitsLabel);
		textViewUnitsValue = (TextView) findViewById(R.id.textViewUnits);
		textViewStatus = (TextView) findViewById(R.id.textViewStatus);
		textViewDialpadNumber = (TextView) findViewById(R.id.textViewDialpadNumber);
		linearLayoutKeypad = (LinearLayout) findViewById(R.id.linearLayoutKeypad);
		// Swallow clicks so they do not reach the views beneath the keypad
		linearLayoutKeypad.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
			}
		});
		layoutManager = (FrameLayout) findViewById(R.id.layoutManager);
		buttonLoudspeaker = (Button) findViewById(R.id.buttonLoudspeaker);
		buttonShowDialpad = (Button) findViewById(R.id.buttonShowDialpad);
		buttonMute = (Button) findViewById(R.id.buttonMute);
		buttonSetQuality = (Button) findViewById(R.id.buttonSetQuality);

		// These static strings must be loaded before any static error method compares against
		// Error_Busy or shows these texts.
		Text_Calling = getResources().getString(R.string.Text_Calling);
		Text_Units = getResources().getString(R.string.Text_Units);
		Text_Data = getResources().getString(R.string.Text_DATA);
		Text_CHARGES = getResources().getString(R.string.Text_CHARGES);
		Text_FREE = getResources().getString(R.string.Text_FREE);
		Text_ON_NET = getResources().getString(R.string.Text_ON_NET);
		Text_OFF_NET = getResources().getString(R.string.Text_OFF_NET);
		Text_On_Hold = getString(R.string.Text_On_Hold);
		Text_Call_Ended = getString(R.string.Text_Call_Ended);
		Error_Busy = getResources().getString(R.string.Error_Busy);
		Error_Out_Of_Credit = getResources().getString(
				R.string.Error_Out_Of_Credit);
		Error_Audio_Error = getResources().getString(R.string.Error_Audio_Error);

		// Each press moves to the next quality level through ChangeQuality.
		buttonSetQuality.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				ChangeQuality(view);
			}
		});

		buttonShowDialpad.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				ShowKeypad();
			}
		});

	}

	/**
	 * The ids come from SoundPool.load in onResume. The arguments mean full left and right volume,
	 * priority 1, no loop and normal rate.
	 */
	protected void PlaySound(int soundID) {
		// Is the sound pool initialised?
		if (sounds != null) {
			sounds.play(soundID, 1, 1, 1, 0, 1f);
		}
	}

	/**
	 * The digit is appended even when HandleDTMF sends nothing, so the dialpad text grows whether
	 * or not a call is running.
	 */
	protected void KeypadPress(char digit) {
		HandleDTMF(digit);
		String currentString = textViewDialpadNumber.getText().toString();
		textViewDialpadNumber.setText(currentString + digit);
	}

	/**
	 * The delete sound plays even when the text is already empty; otherwise one trailing character
	 * is removed.
	 */
	protected void KeypadErase() {
		PlaySound(delete);
		String currentString = textViewDialpadNumber.getText().toString();
		if (currentString.length() != 0) {
			String newString = currentString.substring(0,
					currentString.length() - 1);
			textViewDialpadNumber.setText(newString);
		}
	}

	/**
	 * Maps '*' to 10, '#' to 11 and digit characters to their value, then sends the number only
	 * during a call.
	 */
	protected void HandleDTMF(char character) {
		Integer number = null;
		if (character == '*') {
			number = 10;
		} else if (character == '#') {
			number = 11;
		} else {
			// '+' is 0x2B, which gives -5, so the check below rejects it.
			number = character - CharNumberOffset;
		}
		if (Session.IsCallInProgress() && number >= 0) {
			SendDTMF(number);
		}
	}

	/**
	 * Does nothing until onCreate has set textViewStatus. During a call the timer replaces the
	 * status text; otherwise the timer is hidden and the status shows the given text.
	 */
	public static void SetCallStatus(boolean callInProgress, String status) {
		if (textViewStatus != null) {
			if (callInProgress) {
				if (callTimer != null) {
					callTimer.setVisibility(View.VISIBLE);
				}
				textViewStatus.setVisibility(View.GONE);
			} else {
				if (callTimer != null) {
					callTimer.setVisibility(View.GONE);
				}
				textViewStatus.setVisibility(View.VISIBLE);
				textViewStatus.setText(status);
			}
		}
	}

	@Override
	protected void onResume() {
		// Every step sits in one try block, so an exception is logged and all steps after it are
		// skipped for this resume.
		try {
			super.onResume();

			// These flags let the call screen appear over the lock screen, wake the display and
			// keep it on during the call.
			getWindow()
					.addFlags(
							WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
									| WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
									| WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
									| WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);

			Bundle extra = getIntent().getExtras();
			if (extra != null) {
				// The number is stored as both the phone number and the dialled number in the
				// shared callDetails.
				if (getIntent().hasExtra(ExtraPhoneNumber)) {
					String phoneNumber = extra.getString(ExtraPhoneNumber);
					ServerHub.callDetails.SetPhoneNumber(phoneNumber);
					ServerHub.callDetails.SetDialledNumber(phoneNumber);
				}
				if (getIntent().hasExtra(ExtraCreateCall)) {
					// deprecated
					Session.logMessage(logTag, "Defunct extra was sent.");
					createCall = extra.getBoolean(ExtraCreateCall);
				}
				if (getIntent().hasExtra(ExtraAllowTransmutation)) {
					allowTransmutation = extra
							.getBoolean(ExtraAllowTransmutation);
				} else {
					allowTransmutation = true;
				}
			}

			// A call that is already running gets its charge rate label refreshed.
			if (Session.IsCallInProgress()) {
				UpdateChargeRate();
			}
			userClosedScreen = false;
			// The ongoing-call notification is cleared while this screen is visible; onPause posts
			// it again if the call is still running.
			UserNotification.ClearOngiongCallNotification(this);
			// A new call starts only when none is in progress and the previous one ended. The
			// flags are flipped first so that a later resume does not start a second call.
			if (!Session.IsCallInProgress() && Session.IsCallEnded()) {
				Session.SetCallEnded(false);
				Session.SetCallInProgress(true);
				// MakeCall returns true when the device is offline. The flags are then put back,
				// the screen closes, and the return skips the rest of the setup.
				if (createCall) {
					Session.SetLastNumberDialled(ServerHub.callDetails
							.GetDialledNumber());
					if (MakeCall(allowTransmutation)) {
						Session.SetCallInProgress(false);
						Session.SetCallEnded(true);
						finish();
						return;
					}
				} else {
					// AcceptCall declares UnknownHostException and SocketException, both
					// IOException subclasses. On failure a message is shown and the flags are
					// reset, but the screen stays open.
					try {
						AcceptCall();
					} catch (IOException e) {
						MainActivity.ShowMessageWithOk("Network Error");
						Session.SetCallInProgress(false);
						Session.SetCallEnded(true);
						Session.logMessage(logTag,
								"Exception thrown when accepting a call", e);
					}
				}
			}

			// The listener is registered on every resume and removed in onPause, so proximity
			// events only arrive while this screen is in front.
			sensorManager = (SensorManager) this
					.getSystemService(Context.SENSOR_SERVICE);
			proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
			if (sensorManager != null) {
				sensorManager.registerListener(this,
						sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY),
						SensorManager.SENSOR_DELAY_UI);
			}
			// Any busy tone from the previous pool is stopped before that pool is replaced.
			StopBusyTone();

			// A new pool is needed because onPause releases the old one, and the sound ids loaded
			// below are only valid for this pool.
			sounds = new SoundPool(Session.MaxStreams, AudioManager.STREAM_MUSIC, 0);
			busyTone = sounds.load(this, R.raw.busy, soundPriority);
			dtmf0 = sounds.load(this, R.raw.dtmf_0, soundPriority);
			dtmf1 = sounds.load(this, R.raw.dtmf_1, soundPriority);
			dtmf2 = sounds.load(this, R.raw.dtmf_2, soundPriority);
			dtmf3 = sounds.load(this, R.raw.dtmf_3, soundPriority);
			dtmf4 = sounds.load(this, R.raw.dtmf_4, soundPriority);
			dtmf5 = sounds.load(this, R.raw.dtmf_5, soundPriority);
			dtmf6 = sounds.load(this, R.raw.dtmf_6, soundPriority);
			dtmf7 = sounds.load(this, R.raw.dtmf_7, soundPriority);
			dtmf8 = sounds.load(this, R.raw.dtmf_8, soundPriority);
			dtmf9 = sounds.load(this, R.raw.dtmf_9, soundPriority);
			dtmf10 = sounds.load(this, R.raw.dtmf_10, soundPriority);
			dtmf11 = sounds.load(this, R.raw.dtmf_11, soundPriority);
			voice_quality = sounds.load(this, R.raw.voice_quality,
					soundPriority);
			toggle = sounds.load(this, R.raw.toggle, soundPriority);
			delete = sounds.load(this, R.raw.number_delete, soundPriority);

			// InitialiseAudio runs first because InitialiseDisplay reads audioManager to set the
			// mute and loudspeaker icons.
			InitialiseAudio();
			InitialiseDisplay(ServerHub.callDetails.GetDialledNumber());

			if (!createCall) {
				// Quality cannot be changed on an incoming call.
				buttonSetQuality.setEnabled(false);
			}

			// When data is counted, prepaid users see the units label and others see the data
			// label with "0kb". When data is not counted, the units label is shown.
			if (IpPhone_v2.IsCountingData(createCall)) {
				if (ServerHub.userInfo.isPrepaid) {
					// Charge units label
					textViewUnitsLabel
							.setText(Text_Units.toUpperCase(Locale.getDefault()));
				} else {
					// Data units label
					textViewUnitsLabel.setText(Text_Data);
					textViewUnitsValue.setText("0kb");
				}
			} else {
				// Charge units label
				textViewUnitsLabel.setText(Text_Units.toUpperCase(Locale
						.getDefault()));
			}
			// Charges label
			textViewCharges.setText(Text_CHARGES);

			// When the call is still live and an ipPhone exists, it is pointed at this instance
			// and resumed, and the quality icon follows its current level.
			if (!Session.CallRejected && !Session.IsCallEnded()
					&& Session.IsCallInProgress() && ipPhone != null) {
				ipPhone.SetCallActivity(this);
				ipPhone.ResumeCall();
				UpdateQualityDisplay(ipPhone.GetQuality());
			}
		} catch (Exception e) {
			Session.logMessage(logTag, "Exception resuming CallActivity", e);
		}

	}

	/**
	 * Uses the same data-counting test as onResume, but without the prepaid case.
	 */
	protected static void SetUnitsLabel() {
		if (IpPhone_v2.IsCountingData(createCall)) {
			// Data units label
			textViewUnitsLabel.setText(Text_Data);
		} else {
			// Charge units label
			textViewUnitsLabel.setText(Text_Units.toUpperCase(Locale
					.getDefault()));
		}
	}

	/**
	 * Update charge rate for display to the user.
	 */
	public void UpdateChargeRate() {
		// Only acts when there is an active callee and charging starts immediately. Prepaid users
		// see FREE for a zero rate or the rate per minute. Other users see off-net for line calls
		// and on-net otherwise.
		if (ipPhone != null && ipPhone.getActiveCallee() != null
				&& ipPhone.isStartChargingImmediately()) {
			SetUnitsLabel();
			String chargeType = "";
			if (ServerHub.userInfo.isPrepaid) {
				float charge = ipPhone.getChargeRate();
				if (charge == 0) {
					chargeType = Text_FREE;
				} else {
					String strCharge = Convert.RoundUpFloat(charge);
					// A non-zero rate whose rounded text is "0.00" is shown as "0.01/min", so a
					// small paid rate never reads as zero.
					if (strCharge.equalsIgnoreCase("0.00")) {
						strCharge = "0.01";
					}
					chargeType = strCharge + "/min";
				}
			} else {
				if (ipPhone.getActiveCallee().isLineCall()) {
					chargeType = Text_OFF_NET;
				} else {
					chargeType = Text_ON_NET;
				}
			}
			textViewChargeType.setText(chargeType);
		}
	}

	@Override
	protected void onPause() {
		// The busy tone is stopped and the sensor listener removed before the pool is released, on
		// every pause.
		StopBusyTone();

		if (sensorManager != null) {
			sensorManager.unregisterListener(this);
		}
		if (sounds != null) {
			sounds.unload(busyToneStream);
			sounds.release();
		}

		// Finishing without the user closing the screen, as EndCall and Close do, marks the call
		// ended. Leaving through the exit button or back keeps the call running.
		if (isFinishing()) {
			if (!userClosedScreen) {
				Session.SetCallEnded(true);
				Session.SetCallInProgress(false);
			}
		}

		// While the call continues in the background, a notification with the dialled number is
		// posted.
		if (Session.IsCallInProgress()) {
			UserNotification.NotifyOngoingCall(Session.getContext(),
					ServerHub.callDetails.GetDialledNumber());
		}

		super.onPause();

	}

	@Override
	public void onBackPressed() {
		userClosedScreen = true;
		// Same effect as the exit button: the call keeps running after the screen closes.
		super.onBackPressed();
	}

	/** This can be called to end a call activity instance. */
	public void Close() {
		// Finishes the stored static instance, which can be a different object from this one; its
		// onPause then ends the call unless userClosedScreen was set.
		if (instance != null) {
			instance.finish();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onDestroy() {
		StopBusyTone();
		// The timer is stopped and the audio mode restored only when no call is running, so a call
		// left running in the background keeps them.
		if (!Session.IsCallInProgress()) {
			if (callTimer != null) {
				callTimer.stop();
			}
			if (audioManager != null) {
				audioManager.setMode(AudioManager.MODE_NORMAL);
			}
		}
		super.onDestroy();

	}

	/**
	 * Marks the call setup as finished.
	 */
	public void CallConnected() {
		// isCallSetup is static, so this clears it for every instance.
		this.isCallSetup = false;
	}

	@Override
	public boolean onKeyLongPress(int keyCode, KeyEvent event) {
		// A long press on play/pause ends the call and is still passed on to the superclass.
		if (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) {
			EndCall();
		}
		return super.onKeyLongPress(keyCode, event);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean returnValue = false;
		// Play/pause, the call key and the headset hook end the call and consume the event; all
		// other keys go to the superclass.
		if (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE
				|| keyCode == KeyEvent.KEYCODE_CALL
				|| keyCode == KeyEvent.KEYCODE_HEADSETHOOK) {
			EndCall();
			returnValue = true;
		} else {
			returnValue = super.onKeyDown(keyCode, event);
		}
		return returnValue;
	}

	/** Initialise audio settings for use with the call, bluetooth supported. */
	private void InitialiseAudio() {
		// Volume keys on this screen then adjust the voice-call stream, and Session takes care of
		// Bluetooth routing.
		audioManager = (AudioManager) Session.getContext().getSystemService(
				Context.AUDIO_SERVICE);
		setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
		Session.ActivateBluetooth(audioManager);
	}

	/** Set up the display and appropriate threads. */
	protected void InitialiseDisplay(String phoneNumber) {
		// The quality icon starts from the static IpPhone_v2.quality.
		SetPhoneNumber(phoneNumber);
		UpdateQualityDisplay(IpPhone_v2.quality);

		// Set caller icons and profile details
		long contactId = Session.GetContactIdFromPhoneNumber(phoneNumber);
		// A photo is looked up only when a contact matches. The number, after
		// ReplaceInvalidDigits, is parsed as the profile id, and any parse failure gives id 0.
		if (contactId > 0) {
			long id = 0;
			if (Strings.isNotNullAndNotEmpty(phoneNumber)) {
				try {
					id = Long.parseLong(Session
							.ReplaceInvalidDigits(phoneNumber));
				} catch (Exception e) {
					id = 0;
				}
			}
			// The profile photo comes first and the contact photo is the fallback. The blurred
			// background is set only for a real photo; the default avatar leaves it unchanged.
			Bitmap bitmap = Session.LoadProfilePhoto(this, id);
			if (bitmap == null) {
				bitmap = Session.LoadContactPhoto(this, contactId, true);
			}
			if (bitmap == null) {
				imageViewContact.setImageBitmap(defaultContactImage);
			} else {
				imageViewContact.setImageBitmap(bitmap);
				imageViewContactBackground.setImageBitmap(Session
						.BlurRenderScript(this, bitmap));
			}
		}

		// audioManager comes from InitialiseAudio, which runs just before this in onResume.
		if (audioManager != null) {
			// Set mute button icon image
			if (audioManager.isMicrophoneMute()) {
				buttonMute
						.setBackgroundResource(R.drawable.in_call_mute_on);
			} else {
				buttonMute
						.setBackgroundResource(R.drawable.in_call_mute_off);
			}

			// Set loudspeaker button icon image
			if (audioManager.isSpeakerphoneOn()) {
				buttonLoudspeaker
						.setBackgroundResource(R.drawable.in_call_loudspeaker_on);
			} else {
				buttonLoudspeaker
						.setBackgroundResource(R.drawable.in_call_loudspeaker_off);
			}
		}

		// The timer view is looked up here, so StartCallTimer has no effect on the timer before
		// the first InitialiseDisplay.
		callTimer = (Chronometer) findViewById(R.id.chrono);
		if (ServerHub.userInfo.isPrepaid) {
			if (ServerHub.callDetails.IsSponsoredCall()) {
				// Advert credit is held in hundredths: 250 becomes 2.5 and is shown as "2.50".
				// checkRunningBalance is false here, so no out-of-credit check runs.
				int advertCredit = Session
						.GetAdvertCredit(ServerHub.callDetails.GetAdvertID());
				float balance = (float) advertCredit / 100;
				UpdateUnitCounter((double) balance, 0, false);
			} else {
				UpdateUnitCounter((double) ServerHub.userInfo
						.GetCreditBalance(), 0, false);
			}
		} else {
			UpdateDataCounter(0);
		}

		// A startTime above zero means the call was already timed, so the restarted timer keeps
		// the same base.
		if (ipPhone != null && ipPhone.startTime > 0) {
			StartCallTimer(ipPhone.startTime);
		}
	}

	/**
	 * Start the call duration timer.
	 * 
	 * @param startTime
	 */
	public void StartCallTimer(long startTime) {
		// Chronometer measures from a SystemClock.elapsedRealtime base, so startTime must be in
		// that timebase for the elapsed time to read correctly.
		if (callTimer != null) {
			callTimer.setVisibility(View.VISIBLE);
			callTimer.setBase(startTime);
			callTimer.start();
		}
		if (textViewStatus != null) {
			textViewStatus.setVisibility(View.GONE);
		}
	}

	/** Stop the call duration timer. */
	public void StopCallTimer() {
		if (callTimer != null) {
			callTimer.stop();
		}
	}

	/**
	 * Set the phone number to display.
	 * 
	 * @param phoneNumber
	 */
	public void SetPhoneNumber(String phoneNumber) {
		// Dialling rules are applied before the name lookup, and the view shows whatever text
		// GetNameFromPhoneNumber returns for that number.
		phoneNumber = ServerHub.callDetails.ApplyDiallingRules(phoneNumber);
		textViewNumber
				.setText(Session.GetNameFromPhoneNumber(phoneNumber, false));
	}

	/**
	 * Show a general message.
	 * 
	 * @param message
	 */
	public void ShowMessage(String message) {
		// Writes views directly, so it must run on the UI thread.
		textViewStatus.setText(message);
		textViewNumber.setText(message);
	}

	/**
	 * Open the top up screen.
	 * 
	 * @param currentActivity
	 */
	public static void PromptToTopUp(Activity currentActivity) {
		MainActivity.ShowMessageOutOfCredit(currentActivity,
				AppStrings.Error_Out_Of_Credit);
	}

	/**
	 * Show an error message
	 * 
	 * @param errorMessage
	 */
	public static void SetErrorMessage(String errorMessage) {
		// Writes views directly, so it must run on the UI thread; SetErrorMessageFromOtherThread
		// does the same work through the handlers. A busy error loops the busy tone, and any other
		// error plays it once.
		textViewStatus.setText(errorMessage);
		textViewNumber.setText(errorMessage);
		durationValue.setText("");

		if (errorMessage.equals(Error_Busy)) {
			PlayBusyTone(true);
		} else {
			PlayBusyTone(false);
		}

		// Turn off dialpad access
		buttonShowDialpad.setEnabled(false);
	}

	/**
	 * Show an error message
	 * 
	 * @param errorMessage
	 */
	public static void SetErrorMessageFromOtherThread(String errorMessage) {
		// Plays tones by default.
		SetErrorMessageFromOtherThread(errorMessage, false);
	}

	/**
	 * Show an error message
	 * 
	 * @param errorMessage
	 */
	public static void SetErrorMessageFromOtherThread(String errorMessage,
			boolean noTones) {
		// Each handler gets its own Message, because one Message cannot be queued twice. Unlike
		// SetErrorMessage, this leaves textViewStatus unchanged.
		Message msgNumber = new Message();
		msgNumber.obj = errorMessage;
		textViewNumberHandler.sendMessage(msgNumber);
		durationValueHandler.sendMessage(new Message());

		if (!noTones) {
			if (errorMessage.equals(Error_Busy)) {
				PlayBusyTone(true);
			} else {
				PlayBusyTone(false);
			}
		}
		// Turn off dialpad access
		Message msgDialpad = new Message();
		// Wrapped as a Boolean because the handler casts obj to Boolean.
		msgDialpad.obj = Boolean.valueOf(false);
		buttonShowDialpadHandler.sendMessage(msgDialpad);
	}

	/**
	 * Play a busy tone to the user.
	 * 
	 * @param loop
	 */
	protected static void PlayBusyTone(boolean loop) {
		// A missing pool is created here, but busyTone is a sound id loaded into the pool built in
		// onResume. A loop value of -1 repeats until stopped, and 0 plays once.
		try {
			if (sounds == null) {
				sounds = new SoundPool(Session.MaxStreams, AudioManager.STREAM_MUSIC, 0);
			}
			if (loop) {
				busyToneStream = sounds.play(busyTone, 1, 1, 1, -1, 1f);
			} else {
				busyToneStream = sounds.play(busyTone, 1, 1, 1, 0, 1f);
			}
		} catch (Exception e) {
			Session.logMessage(logTag, "PlayBusyTone Exception", e);
		}
	}

	/**
	 * Stop playing the busy tone.
	 */
	public void StopBusyTone() {
		// Stops the stream saved by PlayBusyTone.
		if (sounds != null) {
			sounds.stop(busyToneStream);
		}
	}

	/**
	 * Update the number of bytes counted.
	 * 
	 * @param byteCount
	 */
	public void UpdateDataCounter(int byteCount) {
		Message msg = new Message();
		// Integer division truncates before formatting: 1999 bytes gives 1 and shows "1kB".
		msg.obj = new DecimalFormat("#").format(byteCount / 1000) + "kB";
		displayUnitsHandler.sendMessage(msg);
		displayItemsOnReturn();
	}

	/**
	 * This method checks if the running balance and display the correct balance
	 * to the user.
	 * 
	 * @param runningBalance
	 * @param lastConsumedAmount
	 * @param checkRunningBalance
	 */
	public static void UpdateUnitCounter(double runningBalance,
			double lastConsumedAmount, boolean checkRunningBalance) {
		Message msg = new Message();
		// String.format without a locale uses the default locale, so 3.456 becomes "3.46", or
		// "3,46" where commas mark decimals.
		String strRunningBalance = String.format("%.2f", runningBalance);
		msg.obj = strRunningBalance;
		// The credit check runs only when the caller asks for it and the user cannot call without
		// credit. The balance comes from advert credit in hundredths for sponsored calls,
		// otherwise from the account.
		if (!ServerHub.userInfo.CanPlaceCallWithNoCredit()
				&& checkRunningBalance) {
			double currentBalance;
			if (ServerHub.callDetails.IsSponsoredCall()) {
				int advertCredit = Session
						.GetAdvertCredit(ServerHub.callDetails.GetAdvertID());
				currentBalance = (double) advertCredit / 100;
			} else {
				currentBalance = (double) ServerHub.userInfo
						.GetCreditBalance();
			}
			Session.logMessage(logTag, "UpdateUnitCounter: currentBalance-runningBalance (" + currentBalance + "-" + runningBalance + "==)" + (currentBalance - runningBalance));
			// When the running cost reaches the balance, the call ends and the user is prompted to
			// top up. For example, balance 1.00, running 1.20 and last 0.05 give a difference of
			// -0.20, and a non-sponsored balance is stored as 1.00 - 1.25 = -0.25.
			if (currentBalance - runningBalance <= 0) {
				ipPhone.EndCallOutOfCredit();
				// Alert the user
				PromptToTopUp(instance);
				SetErrorMessage(Error_Out_Of_Credit);
				if (!ServerHub.callDetails.IsSponsoredCall()) {
					ServerHub.userInfo
							.SetCreditBalance((float) (currentBalance - (runningBalance + lastConsumedAmount)));
				}
			}
		}
		// The units text is posted whether or not the credit ran out.
		displayUnitsHandler.sendMessage(msg);
		displayItemsOnReturn();
	}

	private static void displayItemsOnReturn() {
		// If the callee view is empty or hidden, the dialled name is posted back and the charges
		// label and timer are restarted. The view itself is read on the calling thread.
		if (textViewNumber.getText().length() == 0
				|| textViewNumber.getVisibility() == View.GONE) {
			Message msg2 = new Message();
			msg2.obj = Session.GetNameFromPhoneNumber(
					ServerHub.callDetails.GetDialledNumber(), false);
			textViewNumberHandler.sendMessage(msg2);
			textViewChargesHandler.sendMessage(new Message());
		}
	}

	/**
	 * This method makes a call.
	 * 
	 * @param allowTransmutation
	 * @return True if the device is offline and no call was placed
	 */
	protected boolean MakeCall(boolean allowTransmutation) {
		// Applies the saved quality, which updates the icon and only changes transmission if an
		// ipPhone is already talking. The duration view shows the calling text until the call
		// connects.
		boolean closeActivity = false;
		SetQuality(Preferences.getInt(Preference.CallQuality));
		if (ServerHub.userInfo.isPrepaid) {
			textViewUnitsValue.setText("0.00");
		}
		SetQuality(Preferences.getInt(Preference.CallQuality));
		durationValue.setText(Text_Calling);

		// Online, a new IpPhone_v2 is built with a callee whose two flags both come from
		// allowTransmutation, and it is started. Offline, true tells onResume to close the screen.
		if (Session.IsOnline()) {
			ipPhone = new IpPhone_v2(this, allowTransmutation);
			ipPhone.setActiveCallee(new CallReservationDetails(
					allowTransmutation, allowTransmutation));
			ipPhone.Execute();
		} else {
			closeActivity = true;
		}
		return closeActivity;
	}

	/**
	 * This method accepts a call.
	 * 
	 * @throws UnknownHostException
	 * @throws SocketException
	 */
	protected void AcceptCall() throws UnknownHostException, SocketException {
		// Address, port and quality come from the shared callDetails. The exceptions from the
		// IpPhone_v2 constructor reach onResume's IOException handler.
		UpdateQualityDisplay(ServerHub.callDetails.quality);
		ipPhone = new IpPhone_v2(this, ServerHub.callDetails.GetUDPIP(),
				ServerHub.callDetails.GetUDPPort(),
				ServerHub.callDetails.quality);
		ipPhone.setActiveCallee(new CallReservationDetails(allowTransmutation,
				allowTransmutation));
		ipPhone.Execute();
	}

	/**
	 * When end call button is clicked.
	 * 
	 * @param view
	 */
	public void EndCall(View view) {
		EndCall();
	}

	/**
	 * End call.
	 */
	protected void EndCall() {
		// The call is stopped locally and on both servers before finish. Because userClosedScreen
		// is false, onPause also marks the call ended.
		if (ipPhone != null) {
			ipPhone.EndCall();
		}
		Session.SetCallInProgress(false);

		IpPhone_v2.StopCallTone();
		StopBusyTone();

		Session.Server.CancelClientCalling();
		ServerHub_v2.CancelActiveCall();

		setResult(RESULT_OK, new Intent());
		finish();

		// Trigger registration
		ScheduledExecutorService scheduledExecutor = Executors
				.newSingleThreadScheduledExecutor();
		// Ten seconds later registration is refreshed. shutdown lets this already-scheduled
		// delayed task still run, under the executor's default policy, while refusing new tasks.
		scheduledExecutor.schedule(new Runnable() {
			@Override
			public void run() {
				Preferences.setBoolean(
						Preference.RegisterRefreshCompleted, false);
				MainActivity.triggerReregistration();
			}
		}, 10, TimeUnit.SECONDS);
		scheduledExecutor.shutdown();
	}

	/**
	 * When loudspeaker button is clicked.
	 * 
	 * @param view
	 */
	public void LoudspeakerOnOff(View view) {
		loudSpeakerOnOff();
	}

	/**
	 * Turn loudspeaker on or off
	 */
	private void loudSpeakerOnOff() {
		// audioManager is created here when onResume has not set it yet; speakerphone is then
		// toggled and the icon updated to match.
		if (audioManager == null) {
			audioManager = (AudioManager) Session.getContext().getSystemService(
					Context.AUDIO_SERVICE);
		}
		if (audioManager.isSpeakerphoneOn()) {
			audioManager.setSpeakerphoneOn(false);
			buttonLoudspeaker
					.setBackgroundResource(R.drawable.in_call_loudspeaker_off);
		} else {
			audioManager.setSpeakerphoneOn(true);
			buttonLoudspeaker
					.setBackgroundResource(R.drawable.in_call_loudspeaker_on);
		}
	}

	/**
	 * This method is called when toggle dialpad button is clicked.
	 */
	public void ShowKeypad() {
		linearLayoutKeypad.setVisibility(View.VISIBLE);
	}

	/**
	 * This method is called when mute button is clicked.
	 * 
	 * @param view
	 */
	public void MuteCall(View view) {
		// Relies on audioManager from InitialiseAudio; it toggles the microphone mute and the
		// matching icon.
		boolean muted = false;
		muted = audioManager.isMicrophoneMute();
		if (muted) {
			// Unmute call
			audioManager.setMicrophoneMute(false);
			buttonMute.setBackgroundResource(R.drawable.in_call_mute_off);
		} else {
			// Mute call
			audioManager.setMicrophoneMute(true);
			buttonMute.setBackgroundResource(R.drawable.in_call_mute_on);
		}
	}

	/**
	 * Trigger a rejoin of the call.
	 * 
	 * @param view
	 */
	public void Rejoin(View view) {
		IpPhone_v2.triggerRejoin();
	}

	/**
	 * Send a DTMF tone
	 * 
	 * @param number
	 */
	public static void SendDTMF(int number) {
		// Static, and does nothing when there is no ipPhone.
		if (ipPhone != null) {
			ipPhone.SendDTMF(number);
		}
	}

	/**
	 * Set transmission quality to level 1.
	 * 
	 * @param view
	 */
	public void LowQuality(View view) {
		// Levels 0, 1 and 2 show icons in_call_quality_1 to _3 and send MetaCommand Quality_0 to
		// Quality_2; the buttons act only during a call.
		if (Session.IsCallInProgress()) {
			SetQuality(0);
		}
	}

	/**
	 * Set transmission quality to level 2.
	 * 
	 * @param view
	 */
	public void MediumQuality(View view) {
		if (Session.IsCallInProgress()) {
			SetQuality(1);
		}
	}

	/**
	 * Set transmission quality to level 3.
	 * 
	 * @param view
	 */
	public void HighQuality(View view) {
		if (Session.IsCallInProgress()) {
			SetQuality(2);
		}
	}

	/**
	 * Set user transmission quality to level 1.
	 */
	private void SetLowQuality() {
		// The quality command is sent only while ipPhone reports that it is talking.
		if (ipPhone != null) {
			if (ipPhone.IsTalking())
				ipPhone.SetQuality(MetaCommand.Quality_0);
		}
	}

	/**
	 * Set user transmission quality to level 2.
	 */
	private void SetMediumQuality() {
		if (ipPhone != null) {
			if (ipPhone.IsTalking())
				ipPhone.SetQuality(MetaCommand.Quality_1);
		}
	}

	/**
	 * Set user transmission quality to level 3.
	 */
	private void SetHighQuality() {
		if (ipPhone != null) {
			if (ipPhone.IsTalking())
				ipPhone.SetQuality(MetaCommand.Quality_2);
		}
	}

	/**
	 * Update the quality display.
	 * 
	 * @param quality
	 */
	public void UpdateQualityDisplay(int quality) {
		// Any value other than 0, 1 or 2 leaves the icon unchanged.
		if (quality == 0) {
			buttonSetQuality.setBackgroundResource(R.drawable.in_call_quality_1);
		} else if (quality == 1) {
			buttonSetQuality.setBackgroundResource(R.drawable.in_call_quality_2);
		} else if (quality == 2) {
			buttonSetQuality.setBackgroundResource(R.drawable.in_call_quality_3);
		}
	}

	/**
	 * Set transmission quality.
	 * 
	 * @param quality
	 */
	public void SetQuality(int quality) {
		// The icon is updated even when no command can be sent.
		UpdateQualityDisplay(quality);
		if (quality == 0) {
			SetLowQuality();
		} else if (quality == 1) {
			SetMediumQuality();
		} else if (quality == 2) {
			SetHighQuality();
		}
	}

	/**
	 * This is called when the change quality button is clicked.
	 * 
	 * @param view
	 */
	public void ChangeQuality(View view) {
		// Cycles 0, 1, 2 and back to 0: a stored 2 becomes 3 and wraps to 0. The new level is
		// saved so the next MakeCall starts from it.
		int quality = Preferences.getInt(Preference.CallQuality);
		quality++;
		if (quality > 2) {
			quality = 0;
		}
		SetQuality(quality);
		Preferences.setInt(Preference.CallQuality, quality);
	}

	/**
	 * Turns the screen on or off depending on sensor data.
	 * 
	 * @param screenOn
	 */
	public void ScreenOn(boolean screenOn) {
		// Only switches the fullscreen flags and the layout's visibility. When hidden, the layout
		// stays in place but cannot be seen or pressed.
		if (screenOn) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
			getWindow().clearFlags(
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
			layoutManager.setVisibility(View.VISIBLE);
		} else {
			getWindow().addFlags(
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
			layoutManager.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	@Override
	public void onSensorChanged(SensorEvent event) {

		// With no call in progress, the layout is always shown and the reading is ignored.
		if (!Session.IsCallInProgress()) {
			ScreenOn(true);
			return;
		}
		float value = event.values[0];

		Session.logMessage(logTag, "Sensor Value: " + value);

		// Proximity sensors report less than their maximum range when something is close, such as
		// the user's ear, so the call layout is hidden to avoid accidental presses.
		if (value < event.sensor.getMaximumRange()) {
			ScreenOn(false);
			Session.logMessage(logTag, "Value below maximum range - turning off screen...");
		} else {
			ScreenOn(true);
			Session.logMessage(logTag, "Value at maximum range - turning on screen!");
		}
	}

}
