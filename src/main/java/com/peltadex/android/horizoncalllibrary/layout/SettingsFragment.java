/*
 * Builds the account and settings screen: it shows the profile picture and friendly name, the
 * status and balances, the caller ID choice, echo settings and the voicemail box and custom
 * progress media options. onCreateView finds the widgets, stores most of them in static fields,
 * wires the click listeners and checks the stored media choice. onResume binds the CallManager
 * service, triggers reregistration and fills the status and settings. onPause saves the echo
 * fields, unbinds, and marks metadata to be sent if the picture or friendly name changed. Results
 * from file pickers come back through onActivityResult, and later status refreshes arrive through
 * the static UpdateScreen, which throttles LoadStatus through a main-looper handler.
 */
package com.peltadex.android.horizoncalllibrary.layout;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.peltadex.android.horizoncalllibrary.AppStrings;
import com.peltadex.android.horizoncalllibrary.CallManager;
import com.peltadex.android.horizoncalllibrary.Preference;
import com.peltadex.android.horizoncalllibrary.Preferences;
import com.peltadex.android.horizoncalllibrary.R;
import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.Strings;
import com.peltadex.android.horizoncalllibrary.asynctask.BulkContactCheckerTask2;
import com.peltadex.android.horizoncalllibrary.dialogs.AlertDialogEntrySetFriendlyName;
import com.peltadex.android.horizoncalllibrary.dialogs.AlertDialogError;
import com.peltadex.android.horizoncalllibrary.dialogs.AlertDialogMp3RecordCancel;
import com.peltadex.android.horizoncalllibrary.dialogs.AlertDialogRecordGreeting;
import com.peltadex.android.horizoncalllibrary.network.ServerHub;
import com.peltadex.android.horizoncalllibrary.network.TCPSocket;
import com.peltadex.android.horizoncalllibrary.network_v2.DbAdminNodeRequest;
import com.peltadex.android.horizoncalllibrary.network_v2.NodeRequest;
import com.peltadex.android.horizoncalllibrary.network_v2.NodeStatus;
import com.peltadex.android.horizoncalllibrary.protocol.NodeUserInfo;
import com.peltadex.android.horizoncalllibrary.protocol_v2.DbAdminSubInstruction;
import com.peltadex.android.horizoncalllibrary.support.Convert;
import com.peltadex.android.horizoncalllibrary.support.FileSystem;
import com.peltadex.android.horizoncalllibrary.uploader.V2_DataMessageUploader;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * Most widgets, strings and colours are static so that the static LoadStatus, UpdateStatus and
 * handlers can reach them without an instance. They point at the views from the latest
 * onCreateView call, so those methods depend on a view having been created first.
 */
public class SettingsFragment extends Fragment implements OnItemSelectedListener
{
	private static final String logTag = SettingsFragment.class.getName();

	/**
	 * Records which profile parts changed since the last pause. onCreateView creates it empty, a
	 * picked picture and a confirmed friendly name add to it, and onPause turns a non-empty set
	 * into a single metadata send and then clears it.
	 */
	private EnumSet<ProfileInfo> changedProfileInfo;
	/**
	 * SaveSettings writes this value, and the one below, when the matching edit field does not
	 * parse as an integer.
	 */
	public static final int DefaultEchoTailLength = 800;
	public static final int DefaultEchoDelayBufferSize = 24;

	/**
	 * Passed to Session.LoadProfilePhoto as the id of the user's own photo.
	 */
	public final static int MY_PROFILE_PICTURE = -200;
	/**
	 * Request codes for startActivityForResult. onActivityResult uses them to tell a picked
	 * picture from a picked progress media file.
	 */
	protected static final int GET_PROFILE_PICTURE = 12302;
	protected static final int GET_CUSTOM_PROGRESS_MEDIA = 12303;
	/**
	 * Name of the recorded progress media file in the voicemail inbox directory. Switching the
	 * toggle off deletes it, and customProgressMediaPathDisplay shows a "recorded" label instead
	 * of this name.
	 */
	public final static String PROGRESS_MEDIA_SPX = "progress_media.spx";

	/**
	 * Set in onCreateView. The static LoadStatus needs it to create the inner CallerIDAdapter, and
	 * several listeners use it as the fragment or activity context.
	 */
	protected static SettingsFragment instance;

	/**
	 * Runs on the main looper, so work posted from background threads, such as ShowToast and the
	 * voicemail box result, can touch views.
	 */
	protected final Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * Passed directly to Toast.makeText as its duration argument.
	 */
	protected int showMessageDuration = 2000;
	protected Button buttonSync;
	protected Button buttonFindUsers;
	protected static TextView editTextServerIP;
	protected static EditText editTextEchoTailLength;
	protected static EditText editTextEchoDelayBufferSize;
	protected static Spinner spinnerCallerIDs;
	protected static TextView textViewCountryCodeLabel;
	protected static TextView textViewUserExtension;
	protected static TextView textViewUserExtensionLabel;
	protected static TextView textViewUserStatus;
	protected static TextView textViewNewMessages;
	protected static TextView textViewCreditBalance;
	protected static TextView textViewGiftBalance;
	protected static TextView textViewVersion;
	protected static TextView textViewLink;
	protected static TextView textViewFriendlyName;
	protected static TextView textViewChosenCustomProgressMedia;

	protected static ToggleButton toggleButtonOnline;
	protected static ToggleButton toggleButtonShowSponsors;
	protected ToggleButton toggleButtonOptions;

	protected RelativeLayout relativeLayoutProfilePicture;
	protected static RelativeLayout relativeLayoutOptions;

	protected static RelativeLayout relativeLayoutCredit;
	protected static RelativeLayout relativeLayoutGiftCentre;
	protected static RelativeLayout relativeLayoutFriendlyName;
	protected static ImageView imageViewNewGift;

	protected static RelativeLayout tableRowMe;
	protected static RelativeLayout tableRowVoicemailBox;
	protected static RelativeLayout tableRowCustomProgressMedia;
	protected static RelativeLayout tableRowTopUp;
	protected static RelativeLayout tableRowRentNumber;
	protected static RelativeLayout tableRowRates;
	protected static RelativeLayout tableRowInvite;
	protected static RelativeLayout tableRowSettings;
	protected static RelativeLayout tableRowShare;
	protected static RelativeLayout tableRowGiftCentre;

	protected static RelativeLayout relativeLayoutRecordVoicemail;
	protected static RelativeLayout relativeLayoutListenToVoicemail;
	protected static RelativeLayout relativeLayoutRecordRingBackTune;
	protected static RelativeLayout relativeLayoutListenToRingBackTune;

	protected ImageView imageViewProfilePicture;
	protected ImageView imageViewProfilePictureBackground;

	protected static TextView textViewShare;
	protected static TextView textViewVoicemailBox;
	protected static TextView textViewCustomProgressMedia;
	protected static TextView textViewListenToVoicemail;
	protected static TextView textViewListenToRingBackTune;
	/**
	 * Throttles screen refreshes. Each message runs LoadStatus only if the refresh period has
	 * passed and no NodeRequest is in progress. Messages that arrive during the period are dropped
	 * and never retried.
	 */
	static final Handler updateHandler = new Handler(Looper.getMainLooper())
	{
		private static final long UPDATE_PERIOD = 5000;
		private long nextUpdateTime = 0;

		public void handleMessage(Message msg)
		{
			long nextTime = nextUpdateTime;
			// A value of 0 means no refresh has happened yet. The next time is set one millisecond
			// in the past, so the first message passes the check below at once.
			if (nextTime == 0)
			{
				nextTime = new Date().getTime() - 1;
				nextUpdateTime = nextTime;
			}

			long currentTime = new Date().getTime();
			// Example: a refresh at t=10000 sets the next time to 15000. A message at 12000 is
			// ignored, and one at 15001 refreshes again as long as no node request is running.
			if ((currentTime > nextTime) && NodeRequest.requestIsNotInProgress())
			{
				LoadStatus();
				nextUpdateTime = currentTime + UPDATE_PERIOD;
			}
		}
	};

	protected final static int LOCATION_SETTINGS_REQUEST = 12301;
	protected static String Error_Login;
	protected static String AccountPage;
	protected static String Text_App_Number;
	protected static String LinkPageDisplay;
	protected static String LinkPageUrl;
	protected static String Text_Country_Code;
	protected static String Text_Country_Area_Code;
	protected static int colourRegisteredGreen;
	protected static int colourRegisteredOrange;
	protected static int colourRegisteredRed;
	protected static int colourSettingsRow;
	protected static int colourNewGiftHighlight;

	protected static CallManager callManagerService = new CallManager();
	protected boolean isBound;
	protected static String version;
	protected static List<String> callerIDList = new ArrayList<>();
	/**
	 * Puts the String carried in msg.obj into the status text view. UpdateStatus calls
	 * handleMessage directly, so the code runs on the caller's thread rather than through the
	 * queue.
	 */
	protected static final Handler statusHandler = new Handler(Looper.getMainLooper())
	{
		public void handleMessage(Message msg)
		{
			try
			{
				String newStatus = (String) msg.obj;
				textViewUserStatus.setText(newStatus);
			}
			catch (Exception ex)
			{
				Session.logMessage(logTag, "UpdateScreen from handler failed.", ex);
			}
		}

	};

	/**
	 * Ignores the message and reads the stored ChosenCustomProgressMedia path again, so the label
	 * always matches the preference.
	 */
	protected static final Handler chosenCustomProgressMediaHandler = new Handler(Looper.getMainLooper())
	{
		public void handleMessage(Message msg)
		{
			try
			{
				textViewChosenCustomProgressMedia.setText(customProgressMediaPathDisplay(Preferences.getString(Preference.ChosenCustomProgressMedia)));
			}
			catch (Exception ex)
			{
				Session.logMessage(logTag, "Update chosen custom progress media from text field from handler failed.", ex);
			}
		}

	};

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == GET_CUSTOM_PROGRESS_MEDIA)
		{
			if (data != null)
			{
				Uri selectedMp3Uri = data.getData();

				// Builds the file path in three steps. It starts from the raw URI path, uses
				// Convert.GetFilePathFromURI when that returns a value, and on KitKat or later
				// uses Session.GetKitKatPathFromURI whenever that one returns non-null.
				String fileManagerString = selectedMp3Uri.getPath();
				String selectedMp3Path = Convert.GetFilePathFromURI(getActivity(), selectedMp3Uri);

				if (selectedMp3Path == null)
				{
					selectedMp3Path = fileManagerString;
				}

				//if on Android Kit Kat (version 19 or above) OR if api level is set to 19 then use another GetKitKatPathFromURI to get the path.
				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT)
				{
					String kitKatMp3Path = Session.GetKitKatPathFromURI(getActivity(), selectedMp3Uri);
					if (kitKatMp3Path != null)
					{
						selectedMp3Path = kitKatMp3Path;
					}
				}

				File selectedMp3 = new File(selectedMp3Path);

				// A path that does not resolve to an existing file is dropped silently, and the
				// toggle stays as the user left it.
				if (!selectedMp3.exists())
				{
					return;
				}


				// The extension check is case-sensitive, so "tune.mp3" is accepted but "tune.MP3"
				// is rejected and the toggle is unchecked.
				if (!(selectedMp3.getAbsolutePath().endsWith(".mp3") || selectedMp3.getAbsolutePath().endsWith(".spx")))
				{
					toggleButtonCustomProgressMedia.setChecked(false);
					AlertDialogError wrongFormat = new AlertDialogError(getActivity(), AppStrings.Error_Wrong_File_Format, AppStrings.Text_Allowed_File_Formats_Custom_Progress);
					wrongFormat.Show();
				}
				else
				{
					// The absolute path is stored as given. onCreateView later clears it if the
					// file has been removed.
					Preferences.setString(Preference.ChosenCustomProgressMedia, selectedMp3Path);
					textViewChosenCustomProgressMedia.setText(customProgressMediaPathDisplay(selectedMp3Path));
				}
			}
			else
			{
				toggleButtonCustomProgressMedia.setChecked(false);
			}
		}
		else if ((requestCode == GET_PROFILE_PICTURE) && (data != null))
		{
			Uri selectedImageUri = data.getData();

			String fileManagerString = selectedImageUri.getPath();
			String selectedImagePath = Convert.GetFilePathFromURI(getActivity(), selectedImageUri);

			if (selectedImagePath == null)
			{
				selectedImagePath = fileManagerString;
			}

			//if on Android Kit Kat (version 19 or above) OR if api level is set to 19 then use another GetKitKatPathFromURI to get the path.
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT)
			{
				String kitKatImagePath = Session.GetKitKatPathFromURI(getActivity(), selectedImageUri);
				if (kitKatImagePath != null)
				{
					selectedImagePath = kitKatImagePath;
				}
			}

			File profilePic = new File(selectedImagePath);
			// The file size is checked before decoding, so a file that is too large shows an error
			// and leaves the current picture unchanged.
			if (!MessagesActivity.CheckArrayFitsInMemory(profilePic.length()))
			{
				MainActivity.ShowMessageError(this, AppStrings.Error_Exceeded_Max_Upload_File_Size);
			}
			else
			{
				Bitmap sendPictureBig = V2_DataMessageUploader.DecodeBitmap(selectedImagePath, 200);
				// The last path segment is used as the MediaStore display name for the rotation
				// lookup. For example, "/storage/DCIM/Camera/IMG_1.jpg" gives "IMG_1.jpg".
				String[] pathParts = selectedImagePath.split("/");
				String filename = pathParts[pathParts.length - 1];
				sendPictureBig = CorrectRotatedBitmap(sendPictureBig, filename);

				// The picture is always stored under this fixed name in the user images directory,
				// so each new pick replaces the old one.
				String imageFileName = "profile_picture.png";

				File currentFile = new File(FileSystem.GetUserImagesDir(), imageFileName);
				// Any old profile picture is deleted first, so a failed write leaves no stale
				// file. Compression and write errors are logged, and the new picture is then
				// neither shown nor marked as changed.
				if (currentFile.exists())
				{
					currentFile.delete();
				}

				try
				{
					ByteArrayOutputStream stream = new ByteArrayOutputStream();
					// PNG is lossless, so the quality argument of 100 has no effect on the output.
					sendPictureBig.compress(Bitmap.CompressFormat.PNG, 100, stream);
					byte[] byteArray = stream.toByteArray();
					FileSystem.WriteBytesToFile(FileSystem.GetUserImagesDir(), imageFileName, byteArray);

				}
				catch (Exception ex1)
				{
					Session.logMessage(logTag, "Saving profile picture failed.", ex1);
					return;
				}

				// The shown picture is rounded, and the background is a blurred copy of that
				// rounded picture. The same pair is built when the view is created.
				Bitmap sendPictureRoundedBig = Session.createRoundedBitmap(sendPictureBig);
				imageViewProfilePicture.setImageBitmap(sendPictureRoundedBig);
				Bitmap blurredImage = Session.BlurRenderScript(getActivity(), sendPictureRoundedBig);
				imageViewProfilePictureBackground.setImageBitmap(blurredImage);

				// An EnumSet ignores duplicates, so the contains check only skips an add that
				// would change nothing.
				if (!changedProfileInfo.contains(ProfileInfo.ProfilePicture))
				{
					changedProfileInfo.add(ProfileInfo.ProfilePicture);
				}

			}

		}

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// The layout is inflated before the try. Any setup exception is logged and the partly
		// wired view is still returned, which can leave later static fields null.
		View view = inflater.inflate(R.layout.settings, container, false);
		try
		{
			// The set of profile changes starts empty each time the view is created.
			changedProfileInfo = EnumSet.noneOf(ProfileInfo.class);
			instance = this;
			tableRowMe = (RelativeLayout) view.findViewById(R.id.tableRowMe);
			tableRowVoicemailBox = (RelativeLayout) view.findViewById(R.id.tableRowVoicemailBox);
			tableRowCustomProgressMedia = (RelativeLayout) view.findViewById(R.id.tableRowCustomProgressMedia);

			tableRowTopUp = (RelativeLayout) view.findViewById(R.id.tableRowTopUp);

			// Feature preferences hide the voicemail box row and the progress media row. The rows
			// are still wired below, so only their visibility changes.
			boolean voicemailBoxFeatureAllowed = Preferences.getBoolean(Preference.AllowVoicemailBoxFeature);
			if (!voicemailBoxFeatureAllowed)
			{
				tableRowVoicemailBox.setVisibility(View.GONE);
			}

			boolean customProgressMediaAllowed = Preferences.getBoolean(Preference.AllowCustomProgressMedia);
			if (!customProgressMediaAllowed)
			{
				tableRowCustomProgressMedia.setVisibility(View.GONE);
			}

			tableRowRentNumber = (RelativeLayout) view.findViewById(R.id.tableRowRentNumber);
			tableRowRates = (RelativeLayout) view.findViewById(R.id.tableRowRates);
			tableRowInvite = (RelativeLayout) view.findViewById(R.id.tableRowInvite);

			tableRowSettings = (RelativeLayout) view.findViewById(R.id.tableRowSettings);
			tableRowShare = (RelativeLayout) view.findViewById(R.id.tableRowShare);
			tableRowGiftCentre = (RelativeLayout) view.findViewById(R.id.tableRowGiftCentre);
			textViewShare = (TextView) view.findViewById(R.id.textViewShare);
			relativeLayoutCredit = (RelativeLayout) view.findViewById(R.id.relativeLayoutCredit);
			relativeLayoutGiftCentre = (RelativeLayout) view.findViewById(R.id.relativeLayoutGiftCentre);
			toggleButtonOptions = (ToggleButton) view.findViewById(R.id.toggleButtonOptions);
			relativeLayoutOptions = (RelativeLayout) view.findViewById(R.id.relativeLayoutOptions);
			relativeLayoutFriendlyName = (RelativeLayout) view.findViewById(R.id.relativeLayoutFriendlyName);
			relativeLayoutRecordVoicemail = (RelativeLayout) view.findViewById(R.id.relativeLayoutRecordVoicemail);
			relativeLayoutListenToVoicemail = (RelativeLayout) view.findViewById(R.id.relativeLayoutListenToVoicemail);
			relativeLayoutRecordRingBackTune = (RelativeLayout) view.findViewById(R.id.relativeLayoutRecordRingBackTune);
			relativeLayoutListenToRingBackTune = (RelativeLayout) view.findViewById(R.id.relativeLayoutListenToRingBackTune);

			textViewFriendlyName = (TextView) view.findViewById(R.id.textViewFriendlyName);
			textViewVoicemailBox = (TextView) view.findViewById(R.id.textViewVoicemailBox);
			textViewListenToVoicemail = (TextView) view.findViewById(R.id.textViewListenToVoicemail);
			textViewCustomProgressMedia = (TextView) view.findViewById(R.id.textViewCustomProgressMedia);
			textViewListenToRingBackTune = (TextView) view.findViewById(R.id.textViewListenToRingBackTune);

			textViewListenToRingBackTune = (TextView) view.findViewById(R.id.textViewListenToRingBackTune);
			textViewListenToVoicemail = (TextView) view.findViewById(R.id.textViewListenToVoicemail);

			toggleButtonOptions.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View view)
				{
					ToggleShowOptions();
				}
			});

			// Attaching any click listener makes the layout clickable, so taps on the options
			// panel are consumed here even though nothing runs.
			relativeLayoutOptions.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View view)
				{

				}
			});

			relativeLayoutFriendlyName.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View view)
				{
					GetFriendlyName(view);
				}
			});

			relativeLayoutRecordVoicemail.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View view)
				{
					// callOnClick runs the toggle's listener without flipping its checked state.
					// The voicemail listener flips the preference itself, so this row works the
					// same as tapping the toggle.
					toggleButtonVoicemailBox.callOnClick();
				}
			});

			relativeLayoutListenToVoicemail.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View view)
				{
					PlayVoicemail();
				}
			});

			relativeLayoutRecordRingBackTune.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View view)
				{
					// Because callOnClick leaves the checked state alone, the listener sees the
					// current state. If the toggle is on, the record dialog opens. If it is off,
					// the recording and stored choice are cleared.
					toggleButtonCustomProgressMedia.callOnClick();
				}
			});

			relativeLayoutListenToRingBackTune.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View view)
				{
					PlayRingBackTune();
				}
			});

			relativeLayoutProfilePicture = (RelativeLayout) view.findViewById(R.id.relativeLayoutProfilePicture);
			imageViewProfilePicture = (ImageView) view.findViewById(R.id.imageViewProfilePicture);
			imageViewProfilePictureBackground = (ImageView) view.findViewById(R.id.imageViewProfilePictureBackground);
			textViewFriendlyName = (TextView) view.findViewById(R.id.textViewFriendlyName);
			String friendlyName = Preferences.getString(Preference.FriendlyName);
			// Falls back to the "change friendly name" prompt text when no name is stored or the
			// stored name is empty.
			textViewFriendlyName.setText(Strings.isNotNullAndNotEmpty(friendlyName) ? friendlyName : AppStrings.Text_Change_Friendly_Name);

			imageViewProfilePicture.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					GetProfilePicture(view);
				}
			});

			// When no photo is stored, both image views keep whatever the layout provides.
			Bitmap myProfilePicture = Session.LoadProfilePhoto(getActivity(), MY_PROFILE_PICTURE);
			if (myProfilePicture != null)
			{
				imageViewProfilePicture.setImageBitmap(myProfilePicture);
				Bitmap blurredImage = Session.BlurRenderScript(getActivity(), myProfilePicture);
				imageViewProfilePictureBackground.setImageBitmap(blurredImage);
			}

			// ServerHub.userInfo must already exist. Non-prepaid accounts lose both the top-up row
			// and the gift centre row.
			boolean isPrepaid = ServerHub.userInfo.isPrepaid;

			if (!isPrepaid)
			{
				tableRowTopUp.setVisibility(View.GONE);
				tableRowGiftCentre.setVisibility(View.GONE);
			}

			String shareText = textViewShare.getText().toString();
			textViewShare.setText(Session.ReplaceAppName(shareText));

			tableRowMe.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View view)
				{
					MainActivity.ShowMyAccount(instance.getActivity());
				}
			});

			tableRowTopUp.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View view)
				{
					CreditTopUp(view);
				}
			});

			tableRowRentNumber.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View view)
				{
					ShowRentNumberPage();
				}
			});

			tableRowRates.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View view)
				{
					ShowRatesPage();
				}
			});

			tableRowInvite.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View view)
				{
					ShowInvitePage();
				}
			});

			tableRowSettings.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View view)
				{
					ShowMore(view);
				}
			});

			tableRowShare.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View view)
				{
					ShowSharePage();
				}
			});

			tableRowGiftCentre.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View view)
				{
					ShowSponsors();
				}
			});

			relativeLayoutCredit.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View view)
				{
					CreditTopUp(view);
				}
			});

			relativeLayoutGiftCentre.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View view)
				{
				}
			});

			buttonSync = (Button) view.findViewById(R.id.buttonSync);
			textViewCountryCodeLabel = (TextView) view.findViewById(R.id.textViewCountryCodeLabel);
			editTextServerIP = (TextView) view.findViewById(R.id.editTextServerIp);
			editTextEchoTailLength = (EditText) view.findViewById(R.id.editTextEchoTailLength);
			editTextEchoDelayBufferSize = (EditText) view.findViewById(R.id.editTextEchoDelayBufferSize);
			textViewUserExtension = (TextView) view.findViewById(R.id.textViewUserExtension);
			textViewUserStatus = (TextView) view.findViewById(R.id.textViewUserStatus);
			spinnerCallerIDs = (Spinner) view.findViewById(R.id.spinnerCallerIDs);
			textViewNewMessages = (TextView) view.findViewById(R.id.textViewNewMessages);
			textViewCreditBalance = (TextView) view.findViewById(R.id.textViewCreditBalance);
			textViewGiftBalance = (TextView) view.findViewById(R.id.textViewGiftBalance);
			imageViewNewGift = (ImageView) view.findViewById(R.id.imageViewNewGift);

			Resources res = getResources();
			colourRegisteredGreen = res.getColor(R.color.RegisteredGreen);
			colourRegisteredOrange = res.getColor(R.color.RegisteredOrange);
			colourRegisteredRed = res.getColor(R.color.RegisteredRed);
			colourSettingsRow = res.getColor(R.color.SettingsRow);
			colourNewGiftHighlight = res.getColor(R.color.NewGiftHighlight);
			LinkPageDisplay = res.getString(R.string.link_page_display);
			LinkPageUrl = res.getString(R.string.link_page_url);
			AccountPage = res.getString(R.string.account_page);
			Text_Country_Code = res.getString(R.string.Text_Country_Code);
			Text_Country_Area_Code = res.getString(R.string.Text_Country_Area_Code);
			Error_Login = getString(R.string.Error_Login);
			buttonSync.setOnClickListener(new Button.OnClickListener()
			{
				public void onClick(View v)
				{
					// Clearing RegisterRefreshCompleted before each reregistration is the same
					// pattern used in onResume and ToggleDoNotDisturb.
					Preferences.setBoolean(Preference.RegisterRefreshCompleted, false);
					MainActivity.triggerReregistration();
				}
			});

			buttonFindUsers = (Button) view.findViewById(R.id.buttonFindUsers);

			buttonFindUsers.setOnClickListener(new Button.OnClickListener()
			{
				public void onClick(View v)
				{
					// Runs the contact check against MainActivity.instance with both flags true.
					// FindFriends uses the fragment's activity and passes false for the first
					// flag.
					BulkContactCheckerTask2 bulkChecker = new BulkContactCheckerTask2(MainActivity.instance, true, true);
					bulkChecker.Execute(new String[]{});
				}
			});

			// The server address is shown but cannot be edited here.
			editTextServerIP.setEnabled(false);

			textViewVersion = (TextView) view.findViewById(R.id.textViewVersion);
			Text_App_Number = res.getString(R.string.Text_App_Number);
			Text_App_Number = Session.ReplaceAppName(Text_App_Number);
			textViewLink = (TextView) view.findViewById(R.id.textViewLink);
			textViewUserExtensionLabel = (TextView) view.findViewById(R.id.textViewUserExtensionLabel);

			textViewUserExtensionLabel.setText(Text_App_Number);
			textViewLink.setText(LinkPageDisplay);
			textViewLink.setOnClickListener(new OnClickListener()
			{
				public void onClick(View v)
				{
					OpenBrowser(LinkPageUrl);
				}
			});

			toggleButtonOnline = (ToggleButton) view.findViewById(R.id.toggleButtonOnline);
			toggleButtonOnline.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View view)
				{
					TryToggleDoNotDisturb();

				}
			});

			toggleButtonShowSponsors = (ToggleButton) view.findViewById(R.id.toggleButtonShowSponsors);
			toggleButtonShowSponsors.setOnClickListener(new OnClickListener()
			{
				public void onClick(View view)
				{
					// Flips the stored preference instead of reading the button. This relies on
					// LoadSettings having set the button from the same preference on resume.
					boolean currentSetting = Preferences.getBoolean(Preference.ShowSponsorOffers);
					Preferences.setBoolean(Preference.ShowSponsorOffers, !currentSetting);
				}
			});

			textViewChosenCustomProgressMedia = (TextView) view.findViewById(R.id.textViewChosenCustomProgressMedia);
			toggleButtonCustomProgressMedia = (ToggleButton) view.findViewById(R.id.toggleButtonCustomProgressMedia);

			toggleButtonCustomProgressMedia.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					// isChecked already reflects the new state from the user's tap. Turning it on
					// opens the record-or-cancel dialog, and turning it off deletes the recorded
					// Speex file and clears the stored path and label.
					boolean customProgressMediaEnabled = toggleButtonCustomProgressMedia.isChecked();

					String customProgressMediaSpeex = FileSystem.GetUserVoicemailInboxDir() + "/" + PROGRESS_MEDIA_SPX;
					String customProgressMediaMp3 = FileSystem.GetUserVoicemailInboxDir() + "/progress_media.mp3";
					if (customProgressMediaEnabled)
					{
						AlertDialogMp3RecordCancel dialog = new AlertDialogMp3RecordCancel(instance, AppStrings.Text_CustomProgressMedia, AppStrings.Text_Record_New_Color_Ring);
						dialog.Show();
					}
					else
					{
						File spxFile = new File(customProgressMediaSpeex);
						if (spxFile.exists())
						{
							spxFile.delete();
						}

						Preferences.setString(Preference.ChosenCustomProgressMedia, "");
						textViewChosenCustomProgressMedia.setText("");
					}
				}
			});

			// Checks the stored choice at creation. A missing file, an empty string or null all
			// reset the preference to empty and leave the toggle off. Only an existing file turns
			// the toggle on.
			String chosenCustomProgressMedia = Preferences.getString(Preference.ChosenCustomProgressMedia);
			if (Strings.isNotNullAndNotEmpty(chosenCustomProgressMedia))
			{
				File chosenCustomProgressMediaFile = new File(chosenCustomProgressMedia);
				if (chosenCustomProgressMediaFile.exists() == true)
				{
					textViewChosenCustomProgressMedia.setText(customProgressMediaPathDisplay(chosenCustomProgressMedia));
					toggleButtonCustomProgressMedia.setChecked(true);
				}
				else
				{
					textViewChosenCustomProgressMedia.setText("");
					Preferences.setString(Preference.ChosenCustomProgressMedia, "");
					toggleButtonCustomProgressMedia.setChecked(false);
				}
			}
			else//defaults to off if this field isn't set.
			{
				textViewChosenCustomProgressMedia.setText("");
				Preferences.setString(Preference.ChosenCustomProgressMedia, "");
				toggleButtonCustomProgressMedia.setChecked(false);
			}

			toggleButtonVoicemailBox = (ToggleButton) view.findViewById(R.id.toggleButtonVoicemailBox);
			toggleButtonVoicemailBox.setOnClickListener(new OnClickListener()
			{
				public void onClick(View view)
				{
					// The preference is flipped before the server is asked. The task below flips
					// it back when the response is missing or reports Error.
					boolean currentSetting = Preferences.getBoolean(Preference.VoicemailBoxFeatureEnabled);
					Preferences.setBoolean(Preference.VoicemailBoxFeatureEnabled, !currentSetting);

					// A single worker runs the request. Calling shutdown right after submit lets
					// that task finish and then frees the thread.
					ExecutorService executor = Executors.newSingleThreadScheduledExecutor();

					final Future<NodeStatus> future = executor.submit(new Callable<NodeStatus>()
					{
						@Override
						public NodeStatus call() throws Exception
						{
							NodeStatus status = NodeStatus.OK;
							DbAdminNodeRequest enableVoicemailBoxRequest = new DbAdminNodeRequest(DbAdminSubInstruction.ToggleVoicemailBoxEnabled);
							enableVoicemailBoxRequest.SendRequest();

							// A null response counts the same as an Error status, and both restore
							// the preference.
							if (enableVoicemailBoxRequest.getNodeResponse() == null || enableVoicemailBoxRequest.getNodeResponse().getStatus() == NodeStatus.Error)
							{
								boolean currentSetting = Preferences.getBoolean(Preference.VoicemailBoxFeatureEnabled);
								Preferences.setBoolean(Preference.VoicemailBoxFeatureEnabled, !currentSetting);
								status = NodeStatus.Error;
							}
							return status;
						}
					});
					executor.shutdown();

					new Thread(new Runnable()
					{
						public void run()
						{
							try
							{
								// Waits on a background thread for up to TCPSocket.ReceiveTimeout
								// milliseconds for the server. A timeout throws and is only logged. In
								// that case the toggle is not resynchronised here, though the task may
								// still roll the preference back later.
								final NodeStatus result = future.get(TCPSocket.ReceiveTimeout, TimeUnit.MILLISECONDS);

								if (result != null)
								{
									// The UI update is posted to the main-looper handler because
									// this watcher runs on its own thread.
									handler.post(new Runnable()
									{
										public void run()
										{
											try
											{
												if (result != NodeStatus.Error)
												{
													// On success, status 200 is set, which
													// SetHumanReadableStatus shows as empty text in
													// green.
													ServerHub.userInfo.setUserStatus(200);
												}

												boolean voicemailBoxEnabled = Preferences.getBoolean(Preference.VoicemailBoxFeatureEnabled);
												// The toggle is synced to the preference, so after a
												// rollback it returns to its earlier state. The
												// greeting dialog opens only when the feature ends
												// up enabled.
												toggleButtonVoicemailBox.setChecked(voicemailBoxEnabled);

												if (voicemailBoxEnabled)
												{
													AlertDialogRecordGreeting dialog = new AlertDialogRecordGreeting(SettingsFragment.this.getActivity(), AppStrings.Text_Record_Greeting, AppStrings.Text_Record_New_Greeting);
													dialog.Show();
												}
											}
											catch (Exception ex)
											{
												Session.logMessage(logTag, "Exception enabling voicemail box. ", ex);
											}
										}
									});
								}
							}

							catch (Exception ex)
							{
								Session.logMessage(logTag, "Exception enabling voicemail box. ", ex);
							}
						}
					}).start();

				}
			});

			// The toggle starts from the stored preference, not from any server state.
			boolean voicemailBoxEnabled = Preferences.getBoolean(Preference.VoicemailBoxFeatureEnabled);
			toggleButtonVoicemailBox.setChecked(voicemailBoxEnabled);

			// Stored in a static field so LoadStatus can show it.
			version = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;

			// Goes through UpdateScreen, so this first refresh is also subject to the throttle.
			LoadDetails();

		}

		catch (Exception ex)
		{
			Session.logMessage(logTag, "Error creating SettingsFragment", ex);
		}

		return view;
	}

	/**
	 * Has no body here, so tapping the listen row does nothing unless a subclass overrides this
	 * method.
	 */
	protected void PlayVoicemail()
	{
	}

	protected void PlayRingBackTune()
	{

	}

	/**
	 * The options panel and the profile picture area are shown one at a time. Visibility of the
	 * options panel decides which one is swapped in.
	 */
	protected void ToggleShowOptions()
	{
		if (relativeLayoutOptions.getVisibility() == RelativeLayout.GONE)
		{
			ShowOptions();
		}
		else
		{
			HideOptions();
		}
	}

	protected void ShowOptions()
	{
		relativeLayoutOptions.setVisibility(RelativeLayout.VISIBLE);
		relativeLayoutProfilePicture.setVisibility(RelativeLayout.GONE);

	}

	protected void HideOptions()
	{
		relativeLayoutOptions.setVisibility(RelativeLayout.GONE);
		relativeLayoutProfilePicture.setVisibility(RelativeLayout.VISIBLE);

	}

	/**
	 * Asks for any image through ACTION_GET_CONTENT. The pick returns through onActivityResult
	 * with GET_PROFILE_PICTURE, and nothing starts if MainActivity finds no handler.
	 */
	public void GetProfilePicture(View view)
	{
		Intent intent = new Intent();

		intent.setType("image/*");
		intent.setAction(Intent.ACTION_GET_CONTENT);

		if (MainActivity.CanHandleIntent(intent) == true)
		{
			startActivityForResult(Intent.createChooser(intent, AppStrings.Text_Profile_Picture), GET_PROFILE_PICTURE);
		}

	}

	/**
	 * Uses this class's CanHandleIntent, which shows a toast when no app can supply audio. A pick
	 * returns through onActivityResult with GET_CUSTOM_PROGRESS_MEDIA.
	 */
	public void GetCustomProgressMedia()
	{
		Intent intent = new Intent();

		intent.setType("audio/mpeg3");
		intent.setAction(Intent.ACTION_GET_CONTENT);

		if (CanHandleIntent(intent) == true)
		{
			startActivityForResult(Intent.createChooser(intent, AppStrings.Text_CustomProgressMedia), GET_CUSTOM_PROGRESS_MEDIA);
		}
	}

	/**
	 * Resolves the bare intent with MATCH_DEFAULT_ONLY using MainActivity.instance's package
	 * manager. It returns true if any activity matches; otherwise it shows Error_Not_Available and
	 * returns false.
	 */
	public static boolean CanHandleIntent(Intent intent)
	{
		boolean canHandleIt = false;

		PackageManager packageManager = MainActivity.instance.getPackageManager();
		ResolveInfo info = packageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
		if (info != null)
		{
			canHandleIt = true;
		}
		else
		{
			MainActivity.ShowMessageWithOk(AppStrings.Error_Not_Available);
		}

		return canHandleIt;
	}

	/**
	 * The dialog subclass below does the work when the user confirms. It opens with an empty
	 * message.
	 */
	public void GetFriendlyName(View view)
	{
		SettingsAlertDialogEntrySetFriendlyName alertDialogEntry = new SettingsAlertDialogEntrySetFriendlyName(getActivity(), AppStrings.Text_Friendly_Name, "");
		alertDialogEntry.Show();
	}

	/**
	 * Returns true only if tracking is allowed in preferences and the network or GPS provider is
	 * enabled. A missing LocationManager counts as disabled.
	 */
	protected boolean IsTrackingEnabled()
	{
		boolean provider_is_enabled = false;
		if (Preferences.getBoolean(Preference.TrackingAllowed) == true)
		{
			LocationManager service = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
			if (service == null)
			{
				provider_is_enabled = false;
			}
			else
			{
				boolean network_enabled = service.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
				boolean gps_enabled = service.isProviderEnabled(LocationManager.GPS_PROVIDER);

				provider_is_enabled = (network_enabled || gps_enabled);
			}
		}
		return provider_is_enabled;
	}

	@Override
	public void onResume()
	{
		// Order on resume: bind the call service, clear the refresh flag and reregister, refresh
		// status directly (skipping the throttle), then refill the settings widgets.
		super.onResume();
		bindService();

		Preferences.setBoolean(Preference.RegisterRefreshCompleted, false);
		MainActivity.triggerReregistration();

		LoadStatus();
		LoadSettings();
	}

	@Override
	public void onPause()
	{
		try
		{
			// Echo settings are saved before unbinding. Profile changes cause at most one metadata
			// send per pause, and the set is then emptied.
			SaveSettings();
			unbindService();

			boolean hasProfileChanges = changedProfileInfo.size() > 0;
			if (hasProfileChanges)
			{
				Session.markMetaDataNeedsToBeSent();
			}
			changedProfileInfo.clear();

			super.onPause();
		}
		catch (Exception ex)
		{
			Session.logMessage(logTag, "Error Pausing Settings.", ex);
		}
	}

	/**
	 * Does nothing until the status view exists. When it exists, the text is set on the calling
	 * thread through a direct handleMessage call.
	 */
	private static void UpdateStatus(String userStatus)
	{
		try
		{
			Message msg = new Message();
			msg.obj = userStatus;

			if (textViewUserStatus != null)
			{
				statusHandler.handleMessage(msg);
			}
		}
		catch (Exception ex)
		{
			Session.logMessage(logTag, "Exception UpdatingStatus.", ex);
		}
	}

	/**
	 * The message content is ignored. Other code can call this after changing the stored choice to
	 * refresh the label, once the view exists.
	 */
	public static void UpdateChosenCustomProgressMedia()
	{
		try
		{
			Message msg = new Message();
			msg.obj = "";

			if (textViewChosenCustomProgressMedia != null)
			{
				chosenCustomProgressMediaHandler.handleMessage(msg);
			}
		}
		catch (Exception ex)
		{
			Session.logMessage(logTag, "Exception UpdatingStatus.", ex);
		}

	}

	/**
	 * Sends through the queue, so LoadStatus always runs on the main looper even when this is
	 * called from a background thread. Nothing is sent before the status view exists.
	 */
	public static void UpdateScreen()
	{
		/*If there has been no update request in the past x seconds then do an update request, this will prevent it being blocked by too many requests*/
		try
		{
			if (textViewUserStatus != null)
			{
				if (updateHandler != null)
				{
					Message msg = new Message();
					updateHandler.sendMessage(msg);
				}
			}
		}
		catch (Exception ex)
		{
			Session.logMessage(logTag, "Exception updating screen.", ex);
		}

	}

	/**
	 * Shows a long toast in MainActivity.instance's context. No dialog or button is created.
	 */
	public static void ShowMessageWithOk(String messageToDisplay)
	{
		Context context = MainActivity.instance;

		Toast.makeText(context, messageToDisplay, Toast.LENGTH_LONG).show();

	}

	/**
	 * Refreshes the status and, unless the status is -99, the extension, caller IDs, message
	 * count, balances and version. Exceptions are logged, so fields set before a failure keep
	 * their new values.
	 */
	private static void LoadStatus()
	{
		try
		{
			textViewUserStatus.setText(SetHumanReadableStatus());

			if (Preferences.getBoolean(Preference.HasUnseenGifts) == true)
			{
				imageViewNewGift.setVisibility(RelativeLayout.GONE);
				tableRowGiftCentre.setBackgroundColor(colourNewGiftHighlight);
			}
			else
			{
				imageViewNewGift.setVisibility(RelativeLayout.GONE);
				tableRowGiftCentre.setBackgroundColor(colourSettingsRow);
			}

			// SetHumanReadableStatus gives -99 the registered text in green. This line then turns
			// it red, and the rest of the refresh is skipped for that status.
			if (ServerHub.userInfo.GetUserStatus() == -99)
			{
				textViewUserStatus.setTextColor(colourRegisteredRed);
			}
			else
			{
				textViewUserExtension.setText("+" + ServerHub.userInfo.GetUserExt());

				// The caller ID list is rebuilt from the DID list. The selected index is the last
				// entry whose text equals the stored UserCID. Example: UserCID 447700 with DIDs
				// ["441", "447700"] selects index 1, and no match selects 0.
				callerIDList.clear();
				long callerID = Preferences.getLong(Preference.UserCID);
				String cidString = String.valueOf(callerID);
				int selectedIndex = 0;

				List<String> callerDIDList = NodeUserInfo.GetUserDIDList();

				if (callerDIDList.size() > 0)
				{
					for (int didListIndex = 0; didListIndex < callerDIDList.size(); didListIndex++)
					{
						String didToCheckIfMacthesGlobalCid = callerDIDList.get(didListIndex);
						callerIDList.add(didToCheckIfMacthesGlobalCid);

						if (cidString.equalsIgnoreCase(didToCheckIfMacthesGlobalCid))
						{
							selectedIndex = didListIndex;
						}
					}
				}
				else
				{
					// With no DIDs, the spinner holds a single entry made from the stored UserExt.
					String oldFormatExt = String.valueOf(Preferences.getLong(Preference.UserExt));
					callerIDList.add(oldFormatExt);
				}

				// The adapter is an inner class, so it needs the live fragment in instance to be
				// created.
				CallerIDAdapter idAdapter = instance.new CallerIDAdapter();
				idAdapter.setDropDownViewResource(R.layout.spinner_caller_ids_textview);
				spinnerCallerIDs.setAdapter(idAdapter);
				spinnerCallerIDs.setSelection(selectedIndex);

				spinnerCallerIDs.setOnItemSelectedListener(new OnItemSelectedListener()
				{

					@Override
					public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
					{
						// Parses the chosen entry as a long and stores it as the caller ID used
						// from then on.
						String dnisString = callerIDList.get(position);
						Long cid = Long.parseLong(dnisString);
						Preferences.setLong(Preference.UserCID, cid);
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent)
					{

					}
				});

				textViewNewMessages.setText(String.valueOf(ServerHub.userInfo.GetMessageCount()));

				String balance = ServerHub.userInfo.GetCreditDisplay();
				textViewCreditBalance.setText(balance);
				// Start setting giftbalance
				int giftBalanceInt = Session.GetAdvertsBalance();
				// The balance is held as an integer in hundredths. For example, 1234 becomes 12.34
				// and is then formatted to two decimals by Convert.SetFLoatPrecision.
				float giftBalance = (float) giftBalanceInt / 100;

				textViewGiftBalance.setText(Convert.SetFLoatPrecision(String.valueOf(giftBalance), 2));
				textViewVersion.setText(version);

			}
		}

		catch (Exception ex)
		{
			Session.logMessage(logTag, "Unable to update screen.", ex);
		}

	}

	/**
	 * Does nothing while a call is in progress. When offline, it only sets user status 1 and
	 * leaves the DoNotDisturb preference as it was. When online, ToggleDoNotDisturb runs on a new
	 * thread.
	 */
	public void TryToggleDoNotDisturb()
	{
		if (!Session.IsCallInProgress())
		{
			if (!Session.IsOnline())
			{
				ServerHub.userInfo.setUserStatus(1);
			}
			else
			{
				try
				{
					Thread registerThread = new Thread(new Runnable()
					{

						public void run()
						{
							try
							{
								ToggleDoNotDisturb();
							}
							catch (Exception ex)
							{
								Session.logMessage(logTag, "TryRegister", ex);
							}

						}
					});
					registerThread.start();
				}
				catch (Exception ex)
				{
					Session.logMessage(logTag, "TryRegister", ex);
				}
			}
		}
	}

	/**
	 * Reads the button state that the tap just set. Checked means online: DoNotDisturb is cleared
	 * and status set to 1. Unchecked sets DoNotDisturb. Both trigger reregistration, and
	 * LoadDetails reaches the views through the main-looper updateHandler.
	 */
	public void ToggleDoNotDisturb()
	{
		try
		{
			if (toggleButtonOnline.isChecked())
			{
				Preferences.setBoolean(Preference.DoNotDisturb, false);
				ServerHub.userInfo.setUserStatus(1);

				Preferences.setBoolean(Preference.RegisterRefreshCompleted, false);
				MainActivity.triggerReregistration();
			}
			else
			{
				Preferences.setBoolean(Preference.DoNotDisturb, true);
				Preferences.setBoolean(Preference.RegisterRefreshCompleted, false);
				MainActivity.triggerReregistration();
			}

			LoadDetails();
		}

		catch (Exception ex)
		{
			Session.logMessage(logTag, "ToggleDoNotDisturb", ex);
		}
	}

	/**
	 * True when either the stored extension or the PIN is 0.
	 */
	public static boolean HasNoSettings()
	{
		long extension = Preferences.getLong(Preference.UserExt);
		long pin = Preferences.getLong(Preference.UserPIN);
		return (extension == 0) || (pin == 0);
	}

	/**
	 * Resets the options toggle and fills the echo fields and both toggles from preferences. The
	 * online toggle shows the inverse of DoNotDisturb.
	 */
	protected void LoadSettings()
	{
		try
		{
			toggleButtonOptions.setChecked(false);

			editTextEchoTailLength.setText(String.valueOf(Preferences.getInt(Preference.EchoTailLength)));
			editTextEchoDelayBufferSize.setText(String.valueOf(Preferences.getInt(Preference.EchoDelayBufferSize)));

			boolean showAdverts = Preferences.getBoolean(Preference.ShowSponsorOffers);

			toggleButtonOnline.setChecked(!Preferences.getBoolean(Preference.DoNotDisturb));
			toggleButtonShowSponsors.setChecked(showAdverts);
		}

		catch (Exception ex)
		{
			Session.logMessage(logTag, "Exception loading advanced settings", ex);
		}
	}

	@SuppressLint("SetJavaScriptEnabled")
	public void OpenBrowser(String paymentLink)
	{
		WebView webview = new WebView(getActivity());
		getActivity().setContentView(webview);
		WebSettings settings = webview.getSettings();
		settings.setJavaScriptEnabled(true);
		final Activity activity = getActivity();
		webview.setWebChromeClient(new WebChromeClient()
		{
			public void onProgressChanged(WebView view, int progress)
			{
				// Activities and WebViews measure progress with different scales.
				activity.setProgress(progress * 1000);
			}
		});
		webview.setWebViewClient(new WebViewClient()
		{
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
			{
				Toast.makeText(activity, "Error " + errorCode + " : " + description, Toast.LENGTH_SHORT).show();
			}
		});

		webview.loadUrl(paymentLink);
	}

	/**
	 * Only forwards to UpdateScreen, so the 5-second throttle applies here too.
	 */
	public static void LoadDetails()
	{
		try
		{
			UpdateScreen();
		}
		catch (Exception ex)
		{
			Session.logMessage(logTag, "LoadDetails", ex);
		}
	}

	/**
	 * CreditTopUp and ShowMore open their activities using the clicked view's context. The page
	 * methods below hand the fragment's activity to MainActivity.
	 */
	public void CreditTopUp(View view)
	{
		Intent intent = new Intent(view.getContext(), SelectTopUpActivity.class);
		startActivity(intent);
	}

	public void ShowMore(View view)
	{
		Intent intent = new Intent(view.getContext(), MoreActivity.class);
		startActivity(intent);
	}

	public void ShowRentNumberPage()
	{
		MainActivity.ShowRentNumberPage(getActivity());
	}

	public void ShowRatesPage()
	{
		MainActivity.ShowRatesPage(getActivity());
	}

	public void ShowInvitePage()
	{
		MainActivity.ShowInvitePage(getActivity());
	}

	public void ShowSharePage()
	{
		MainActivity.ShowSharePage(getActivity());
	}

	public void ShowSponsors()
	{
		Intent intent = new Intent(getActivity(), GiftCentreActivity.class);
		startActivity(intent);
	}

	protected boolean IsNullOrEmpty(String string)
	{
		return Strings.isNullOrEmpty(string);
	}

	/**
	 * Maps the status code to display text and sets the status colour as a side effect. For
	 * example, 200 gives empty text in green, 1 gives Text_Active in red, and -6 gives Text_No_DNS
	 * in red. Codes not listed, such as 7, show Text_Not_Registered and leave the colour
	 * unchanged.
	 */
	private static String SetHumanReadableStatus()
	{
		int conection_status = ServerHub.userInfo.GetUserStatus();
		String status = "";

		switch (conection_status)
		{
		case -99:
			status = AppStrings.Text_Registered;
			textViewUserStatus.setTextColor(colourRegisteredGreen);

			break;

		case -56:
		case 200:
			status = "";
			textViewUserStatus.setTextColor(colourRegisteredGreen);

			break;

		case -6:

			status = AppStrings.Text_No_DNS;
			textViewUserStatus.setTextColor(colourRegisteredRed);
			break;

		case -3:
		case -2:
		case -1:
		case 0:
		case 2:
		case 3:
		case 255:
			status = AppStrings.Text_Not_Registered;
			textViewUserStatus.setTextColor(colourRegisteredRed);
			break;

		case 1:
			status = AppStrings.Text_Active;
			textViewUserStatus.setTextColor(colourRegisteredRed);
			break;

		default:
			status = AppStrings.Text_Not_Registered;
			break;

		}
		return status;
	}

	/**
	 * Same contact check as the find users button, but with the fragment's activity and false for
	 * the first flag.
	 */
	public void FindFriends(View view)
	{
		BulkContactCheckerTask2 bulkContactCheckerTask = new BulkContactCheckerTask2(getActivity(), false, true);
		bulkContactCheckerTask.Execute(new String[]{});
	}

	/**
	 * Skipped entirely during a call. A positive number is stored, zero or a negative number
	 * leaves the stored value as it was, and text that is not a number, including an empty field,
	 * stores the default. For example, "0" keeps the old tail length, while "" stores 800.
	 */
	private void SaveSettings()
	{
		if (!Session.IsCallInProgress())
		{
			try
			{
				String TailLengthString = editTextEchoTailLength.getText().toString();
				int echoTailLength = Integer.parseInt(TailLengthString);
				if (echoTailLength > 0)
				{
					Preferences.setInt(Preference.EchoTailLength, echoTailLength);
				}
			}
			catch (NumberFormatException nfe)
			{
				Preferences.setInt(Preference.EchoTailLength, DefaultEchoTailLength);
			}

			try
			{
				String DelayBufferSizeString = editTextEchoDelayBufferSize.getText().toString();
				int echoDelayBufferSize = Integer.parseInt(DelayBufferSizeString);
				if (echoDelayBufferSize > 0)
				{
					Preferences.setInt(Preference.EchoDelayBufferSize, echoDelayBufferSize);
				}
			}
			catch (NumberFormatException nfe)
			{
				Preferences.setInt(Preference.EchoDelayBufferSize, DefaultEchoDelayBufferSize);
			}
		}
	}

	/**
	 * Posts to the main-looper handler, so this can be called from any thread.
	 */
	public void ShowToast(final String message)
	{
		handler.post(new Runnable()
		{
			public void run()
			{
				Toast.makeText(getActivity(), message, showMessageDuration).show();
			}
		});
	}

	/**
	 * Hides the keyboard before the base Confirm runs. friendlyName and editTextValue come from
	 * the base dialog. Only a non-empty name updates the label and preference and is recorded as a
	 * profile change; an empty entry keeps the old name.
	 */
	protected class SettingsAlertDialogEntrySetFriendlyName extends AlertDialogEntrySetFriendlyName
	{
		private final Activity dialogActivity;

		public SettingsAlertDialogEntrySetFriendlyName(Activity promptUser, String title, String message)
		{
			super(promptUser, title, message);
			dialogActivity = promptUser;
		}

		@Override
		public void Confirm()
		{
			HideKeyboard();
			super.Confirm();
			if (Strings.isNotNullAndNotEmpty(friendlyName))
			{
				textViewFriendlyName.setText(String.valueOf(friendlyName));
				Preferences.setString(Preference.FriendlyName, friendlyName);
				if (!changedProfileInfo.contains(ProfileInfo.FriendlyName))
				{
					changedProfileInfo.add(ProfileInfo.FriendlyName);
				}
			}
		}

		protected void HideKeyboard()
		{
			InputMethodManager inputManager = (InputMethodManager) dialogActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
			inputManager.hideSoftInputFromWindow(editTextValue.getWindowToken(), 0);
		}
	}

	/**
	 * isBound prevents binding twice. It is set right after the bind call, and unbindService
	 * clears it.
	 */
	void bindService()
	{
		if (isBound)
		{
			return;
		}
		else
		{
			getActivity().bindService(new Intent(getActivity(), CallManager.class), connection, Context.BIND_AUTO_CREATE);
			isBound = true;
		}
	}

	/**
	 * On connect, callManagerService is replaced by the bound service instance. On disconnect it
	 * is set to null, so code that uses it must allow for null.
	 */
	ServiceConnection connection = new ServiceConnection()
	{
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			callManagerService = ((CallManager.LocalBinder) service).getService();
			Session.logMessage(logTag, "Call Service Connected");
		}

		public void onServiceDisconnected(ComponentName className)
		{
			callManagerService = null;

			Session.logMessage(logTag, "Call Service has Crashed.");
		}
	};

	void unbindService()
	{
		if (!isBound)
		{
			return;
		}
		else
		{
			getActivity().unbindService(connection);
			isBound = false;
		}
	}

	/**
	 * Stores the chosen caller ID. An entry that is not a number is silently ignored.
	 */
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
	{
		try
		{
			String didString = callerIDList.get(position);
			Long didLong = Long.parseLong(didString);
			Preferences.setLong(Preference.UserCID, didLong);
		}
		catch (NumberFormatException ex)
		{
		}
	}

	/**
	 * Shows the file name in brackets. It uses the last '/' or else the last '\\', and a path with
	 * neither comes back unchanged. The recorded file shows a label instead. Longer names are cut:
	 * "/sdcard/a_very_long_song_title.mp3" becomes "  [a_very_long_song_ti]". The path must be
	 * non-null.
	 */
	public static String customProgressMediaPathDisplay(String selectedMp3Path)
	{
		String customProgressMediaPath = selectedMp3Path;
		int lastInstanceOfForwardSlashIndex = selectedMp3Path.lastIndexOf("/");
		if (lastInstanceOfForwardSlashIndex == -1)
		{
			//Contingency operation in case a file path on Windows is used
			lastInstanceOfForwardSlashIndex = selectedMp3Path.lastIndexOf("\\");
		}
		if (lastInstanceOfForwardSlashIndex != -1)
		{
			String truncatedFileName = selectedMp3Path.substring(lastInstanceOfForwardSlashIndex + 1, selectedMp3Path.length());
			if (truncatedFileName.equals(PROGRESS_MEDIA_SPX))
			{
				customProgressMediaPath = "  [ " + AppStrings.Text_Recorded + " ]";
			}
			else
			{
				if (truncatedFileName.length() > 20)
				{
					// Names of exactly 20 characters are kept whole. Anything longer keeps only
					// its first 19 characters.
					truncatedFileName = truncatedFileName.substring(0, 19);
				}
				customProgressMediaPath = "  [" + truncatedFileName + "]";
			}
		}
		return customProgressMediaPath;
	}

	/**
	 * Same name extraction as customProgressMediaPathDisplay, but without the recorded-file label
	 * or truncation.
	 */
	public static String customProgressMediaPathFile(String selectedMp3Path)
	{
		String customProgressMediaPath = selectedMp3Path;
		int lastInstanceOfForwardSlashIndex = selectedMp3Path.lastIndexOf("/");
		if (lastInstanceOfForwardSlashIndex == -1)
		{
			//Contingency operation in case a file path on Windows is used
			lastInstanceOfForwardSlashIndex = selectedMp3Path.lastIndexOf("\\");
		}
		if (lastInstanceOfForwardSlashIndex != -1)
		{
			String truncatedFileName = selectedMp3Path.substring(lastInstanceOfForwardSlashIndex + 1, selectedMp3Path.length());
			customProgressMediaPath = "  [" + truncatedFileName + "]";
		}
		return customProgressMediaPath;
	}

	public void onNothingSelected(AdapterView<?> parent)
	{

	}

	public void turnOffCustomProgressMedia()
	{

		// setChecked does not call the click listener, so the stored choice and any recorded file
		// are left in place.
		toggleButtonCustomProgressMedia.setChecked(false);

	}

	/**
	 * Reads from the static callerIDList instead of the ArrayAdapter's own storage. Rebuilding
	 * that list in LoadStatus therefore changes what the spinner shows. Drop-down rows come from
	 * ArrayAdapter using the resource set in LoadStatus.
	 */
	public class CallerIDAdapter extends ArrayAdapter<String> implements SpinnerAdapter
	{
		protected Activity activity;

		public CallerIDAdapter()
		{
			super(MainActivity.instance, R.layout.spinner_caller_ids_textview);
			this.activity = MainActivity.instance;
		}

		public int getCount()
		{
			return callerIDList.size();
		}

		public String getItem(int position)
		{
			return callerIDList.get(position);
		}

		public long getItemId(int position)
		{
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent)
		{
			View rowView = convertView;
			// Reuses convertView when one is given and inflates the closed-spinner row only when
			// needed.
			if (convertView == null)
			{
				LayoutInflater inflater = activity.getLayoutInflater();
				rowView = inflater.inflate(R.layout.spinner_caller_ids, parent, false);
			}

			TextView textViewCallerID = (TextView) rowView.findViewById(R.id.textViewCallerId);

			String callerID = callerIDList.get(position);
			textViewCallerID.setText(callerID);

			return rowView;
		}
	}

	/**
	 * Assigned in onCreateView and shared with listeners, onActivityResult and
	 * turnOffCustomProgressMedia.
	 */
	protected static ToggleButton	toggleButtonVoicemailBox;
	protected static ToggleButton	toggleButtonCustomProgressMedia;

	/**
	 * Returns -2 for a null filename. Otherwise it blocks the calling thread for one second, then
	 * queries MediaStore for images with that display name, newest first. It returns the first
	 * positive orientation found, or -1 when there is none. For example, rows with orientations 0
	 * then 90 return 90.
	 */
	protected int GetImageRotation(String filename)
	{
		int rotation = -1;
		if (filename == null)
		{
			Session.logMessage(logTag, "No filename returned from the camera!");
			rotation = -2;
		}
		else
		{
			// Give the system some time to update the media index to include the new image
			try
			{
				Thread.sleep(1000);
			}
			catch (InterruptedException e)
			{
				Session.logMessage(logTag, "Sleep error", e);
			}

			// Match the image in the media store by its display name
			String[] projection = {MediaStore.Images.ImageColumns.ORIENTATION, MediaStore.Images.Media.DISPLAY_NAME};
			String selection = MediaStore.Images.Media.DISPLAY_NAME + "=?";
			String[] selectionArgs = {filename};
			String sortOrder = MediaStore.Images.Media.DATE_ADDED + " desc";

			Uri uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;

			Cursor cursor = getActivity().getContentResolver().query(uri, projection, selection, selectionArgs, sortOrder);

			if (cursor != null && cursor.getCount() != 0)
			{
				while (cursor.moveToNext())
				{
					rotation = cursor.getInt(0);
					if (rotation > 0)
					{
						cursor.close();
						return rotation;
					}
				}
			}
			if (cursor != null)
			{
				cursor.close();
			}
			rotation = -1;
		}
		return rotation;
	}

	/**
	 * Rotate the given (big) bitmap image based on the orientation detected from the given filename
	 */
	protected Bitmap CorrectRotatedBitmap(Bitmap bm, String filename)
	{
		// Only a positive rotation creates a rotated copy. When the DCIM file does not exist, a
		// JPEG of the rotated image is written there. A write failure is logged, and the rotated
		// bitmap is still returned.
		int rotation = GetImageRotation(filename);
		Bitmap bmRotated;
		if (rotation > 0)
		{
			Matrix matrix = new Matrix();
			matrix.postRotate(rotation);
			bmRotated = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), matrix, true);

			String filePath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM) + "/" + filename;

			// A file already there, such as the picked photo itself, is kept.
			if (new File(filePath).exists())
			{
				return bmRotated;
			}

			try
			{
				FileOutputStream out = new FileOutputStream(filePath);
				bmRotated.compress(Bitmap.CompressFormat.JPEG, 100, out);
				out.close();
			}
			catch (Exception e)
			{
				Session.logMessage(logTag, "Saving Bitmap Error", e);
			}
		}
		else
		{
			bmRotated = bm;
		}

		return bmRotated;
	}

}
