/*
 * Shows one device contact and lets the user pick one of its phone numbers or email addresses to
 * act on. On each resume it reads the contact's phones and emails from the contacts provider,
 * loads a photo with a blurred copy for the header, and binds the entries to a list through the
 * inner adapter. Each row has a tick box that selects one entry at a time. The floating menu, call
 * button and dialogs read that entry through GetCheckedNumbers or selectedNumber and pass it to
 * MainActivity, often finishing this screen. A registration check task runs on the parsed phone
 * numbers; its results update the per-row online flags, Session's app-user and last-seen records,
 * and the refresh button. Several fields are static, so instances share them and they keep their
 * last assigned values.
 */
package com.peltadex.android.horizoncalllibrary.layout;

import android.annotation.SuppressLint;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.peltadex.android.horizoncalllibrary.AppStrings;
import com.peltadex.android.horizoncalllibrary.R;
import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.Strings;
import com.peltadex.android.horizoncalllibrary.asynctask.CheckIfRegisteredTask_v2;
import com.peltadex.android.horizoncalllibrary.datamessaging.DataMessageSegmentType;
import com.peltadex.android.horizoncalllibrary.dialogs.AlertDialogEntryCreditTransfer;
import com.peltadex.android.horizoncalllibrary.dialogs.AlertDialogEntryInviteUser;
import com.peltadex.android.horizoncalllibrary.network.ServerHub;
import com.peltadex.android.horizoncalllibrary.support.Convert;
import com.peltadex.android.horizoncalllibrary.support.MenuPopupItem;
import com.peltadex.android.horizoncalllibrary.support.StartType;
import com.peltadex.android.horizoncalllibrary.support.UserLastSeen;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ViewContactActivity extends HorizonActivity
{
	/**
	 * Intent extra keys read in onResume. The contact id must parse as a long: if it does not,
	 * onResume logs the error and returns once the name and star state are set.
	 */
	public final static String ARG_CONTACT_ID = "ARG_CONTACT_ID";
	public final static String ARG_CONTACT_NAME = "ARG_CONTACT_NAME";

	// HorizonActivity
	{
		// This block runs for each new instance and sets its own activity type.
		activityType = "Q";
	}

	/**
	 * One list entry, either a phone number or an email address, holding the provider's type code
	 * as a string and a selection flag that starts false. The adapter keeps at most one entry
	 * selected: its checkbox listener clears every flag before setting one, and TickHorizonNumbers
	 * selects only when nothing is selected yet.
	 */
	class ContactNumber
	{
		private final String type;
		private final String number;
		private boolean selected;

		public ContactNumber(String type, String number)
		{
			this.type = type;
			this.number = number;

			selected = false;
		}

		public String GetType()
		{
			return type;
		}

		public String GetNumber()
		{
			return number;
		}

		public void SetSelected(boolean isSelected)
		{
			selected = isSelected;
		}

		public boolean GetSelected()
		{
			return selected;
		}
	}

	public static boolean isNotAnEmailAddress(String number)
	{
		return !isAnEmailAddress(number);
	}

	public static boolean isAnEmailAddress(String email)
	{
		boolean isEmail = false;

		try
		{
			Pattern pattern = Pattern
					.compile("^[a-zA-Z0-9.!#$%&'*+/=?^_`{|}~-]+@((\\[[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\])|(([a-zA-Z\\-0-9]+\\.)+[a-zA-Z]{2,}))$");
			Matcher matcher = pattern.matcher(email);
			isEmail = matcher.matches();
		}
		catch (Exception ex)
		{

		}

		return isEmail;
	}

	/**
	 * Builds one row per ContactNumber and drives selection. The row widget fields are reassigned
	 * on every getView call, so TickHorizonNumbers and floatingOptionsForEmail act on the widgets
	 * of the row built most recently.
	 */
	public class ViewContactAdapter extends ArrayAdapter<ContactNumber>
	{
		protected int selectedRow = -1;
		/**
		 * Owning activity, used as the context for the call helpers in MainActivity.
		 */
		protected ViewContactActivity activity;
		/**
		 * Same list object that was passed in as items; the selection flags live in its
		 * ContactNumber entries, so the activity's ResetCheckedNumbers affects what this adapter
		 * sees.
		 */
		protected ArrayList<ContactNumber> numbers;

		/**
		 * Widgets of the row currently being built; getView overwrites them each time it runs.
		 */
		protected LinearLayout linearLayoutListRowHolder;
		protected TextView textViewType;
		protected TextView textViewNumber;
		protected CheckBox checkBoxUseNumber;
		protected Button buttonCall;
		protected ImageView imageViewContact;
		protected Button buttonMessage;
		protected ImageView imageViewUser;
		protected LinearLayout linearLayoutDivider;

		public ViewContactAdapter(ViewContactActivity contextActivity, int resource, ArrayList<ContactNumber> items)
		{
			super(contextActivity, resource, items);

			activity = contextActivity;
			// With notify-on-change on, ArrayAdapter's own add, insert, remove and clear calls
			// trigger notifyDataSetChanged without a separate call.
			setNotifyOnChange(true);
			numbers = items;
		}

		/**
		 * Stops at the first selected entry; an empty list gives false.
		 */
		public boolean IsAlreadyChecked()
		{
			boolean checkTicked = false;

			for (ContactNumber n : numbers)
			{
				if (n.GetSelected())
				{
					checkTicked = true;
					break;
				}
			}

			return checkTicked;
		}

		/**
		 * Returns the number of the first selected entry, or null when none is selected or the
		 * list is empty. The activity's method of the same name turns null into an empty string.
		 */
		public String GetCheckedNumbers()
		{
			String ret = null;

			for (ContactNumber n : numbers)
			{
				if (n.GetSelected())
				{
					ret = n.GetNumber();
					break;
				}
			}

			return ret;
		}

		/**
		 * Does anything only while no entry is selected, so the first app-user row drawn becomes
		 * the default selection. With rows [non-user, user] drawn in order, row 0 turns purple and
		 * unticked, and row 1 turns green and selected. The flag is set before setChecked, so the
		 * checkbox listener, already attached, finds the flag equal to the new state and returns
		 * early.
		 */
		protected void TickHorizonNumbers(ContactNumber data)
		{
			if (!IsAlreadyChecked())
			{
				if (Session.IsAppUser(data.GetNumber()))
				{
					data.SetSelected(true);
					checkBoxUseNumber.setChecked(true);
					linearLayoutListRowHolder.setBackgroundColor(ColourStatusGreen);
				}
				else
				{
					data.SetSelected(false);
					checkBoxUseNumber.setChecked(false);
					linearLayoutListRowHolder.setBackgroundColor(ColourStatusPurple);
					imageViewUser.setVisibility(View.INVISIBLE);
				}
			}
		}

		// FloatingMenu

		private void floatingOptionsForEmail(ContactNumber data)
		{
			// Email entries hide the six phone-only floating options and this row's call button,
			// and use the email background on the message button. Other entries show those options
			// and restore the message background. The divider is hidden in both cases.
			FloatingMenu f = floatingMenu;
			Button contDetails = buttonMessage;

			if (isAnEmailAddress(data.GetNumber()))
			{
				f.getButtonOptionSendFile().setVisibility(View.GONE);
				f.getButtonOptionCamera().setVisibility(View.GONE);
				f.getButtonOptionSMS().setVisibility(View.GONE);
				f.getButtonOptionVideo().setVisibility(View.GONE);
				f.getButtonOptionVoicemail().setVisibility(View.GONE);
				f.getButtonOptionLocation().setVisibility(View.GONE);

				contDetails.setBackgroundResource(R.layout.button_contact_details_email);
				buttonCall.setVisibility(View.INVISIBLE);
				linearLayoutDivider.setVisibility(View.GONE);
			}
			else
			{
				f.getButtonOptionSendFile().setVisibility(View.VISIBLE);
				f.getButtonOptionCamera().setVisibility(View.VISIBLE);
				f.getButtonOptionSMS().setVisibility(View.VISIBLE);
				f.getButtonOptionVideo().setVisibility(View.VISIBLE);
				f.getButtonOptionVoicemail().setVisibility(View.VISIBLE);
				f.getButtonOptionLocation().setVisibility(View.VISIBLE);
				
				contDetails.setBackgroundResource(R.layout.button_contact_details_message);
				buttonCall.setVisibility(View.VISIBLE);
				linearLayoutDivider.setVisibility(View.GONE);
			}
				
		}

		// END - FloatingMenu

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			// Inflates a new row on every call and does not reuse convertView. It rebinds the
			// widgets and listeners, applies the default tick, and sets the number, type label and
			// email- or phone-specific buttons. It then styles app-user entries and highlights the
			// row whose number equals selectedNumber.
			LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View rowView = inflater.inflate(R.layout.viewcontact_listitem, parent, false);

			linearLayoutListRowHolder = (LinearLayout) rowView.findViewById(R.id.linearLayoutListRowHolder);
			textViewType = (TextView) rowView.findViewById(R.id.textViewType);
			textViewNumber = (TextView) rowView.findViewById(R.id.textViewNumber);
			checkBoxUseNumber = (CheckBox) rowView.findViewById(R.id.checkBoxUseNumber);
			buttonCall = (Button) rowView.findViewById(R.id.buttonCall);
			linearLayoutDivider = (LinearLayout) rowView.findViewById(R.id.linearLayoutDivider);
			buttonMessage = (Button) rowView.findViewById(R.id.buttonMessage);
			imageViewContact = (ImageView) rowView.findViewById(R.id.imageViewContact);
			imageViewUser = (ImageView) rowView.findViewById(R.id.imageViewUser);

			// Returning false leaves the touch unconsumed, so the checkbox still toggles normally.
			checkBoxUseNumber.setOnTouchListener(new OnTouchListener()
			{
				public boolean onTouch(View v, MotionEvent event)
				{
					return false;
				}
			});

			checkBoxUseNumber.setOnCheckedChangeListener(new OnCheckedChangeListener()
			{
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
				{
					// The early return covers the programmatic setChecked calls in this method,
					// whose flags already match. It also stops the notifyDataSetChanged rebuild
					// from looping back through this listener.
					if (numbers.get(position).GetSelected() == isChecked)
					{
						return;
					}
					// Clearing every flag first keeps the selection single: ticking row 2 unticks
					// row 0. Unticking leaves nothing selected, so on the redraw
					// TickHorizonNumbers selects the first app-user row again, if there is one.
					for (int i = 0; i < numbers.size(); i++)
					{
						ContactNumber data = numbers.get(i);

						data.SetSelected(false);
					}

					numbers.get(position).SetSelected(isChecked);
					ContactNumber data = numbers.get(position);
					floatingOptionsForEmail(data);
					notifyDataSetChanged();
				}
			});

			// Passes the row position so CallContact can look up this row's online flag.
			buttonCall.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					ContactNumber data = numbers.get(position);
					CallContact(view, position, data.GetNumber());
				}
			});

			// Opens the message screen for this row's number without finishing this activity.
			buttonMessage.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					ContactNumber data = numbers.get(position);
					MainActivity.ShowMessageActivity(data.GetNumber(), StartType.MESSAGE, null, null);
				}
			});

			ContactNumber data = numbers.get(position);
			TickHorizonNumbers(data);

			textViewNumber.setText(data.GetNumber());
			
			// A single entry is always shown ticked. If its flag is still false, the listener
			// selects it and redraws; on the redraw the flag matches and the listener returns
			// early.
			if (numbers.size() == 1)
			{
				checkBoxUseNumber.setChecked(true);
			}
			else
			{
				checkBoxUseNumber.setChecked(data.GetSelected());
			}

			// GetTypeName returns an empty string when the stored type does not parse.
			String numberType = GetTypeName(data.GetType(), data.GetNumber());

			// Per-row status hook; it does nothing here.
			GetStatus(position, data.GetNumber());

			textViewType.setText(numberType);

			// Row clicks are ignored while Session reports a call in progress.
			rowView.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					if (!Session.IsCallInProgress())
					{
						OnRowClick(view, position);
					}
				}
			});

			// Email rows cannot be called. An empty provider label falls back to Text_Email.
			if (isAnEmailAddress(data.GetNumber()))
			{
				buttonCall.setVisibility(View.INVISIBLE);
				linearLayoutDivider.setVisibility(View.GONE);

				buttonMessage.setBackgroundResource(R.layout.button_contact_details_email);

				if (numberType.equalsIgnoreCase(""))
				{
					textViewType.setText(Text_Email);
				}
			}
			else
			{
				buttonCall.setVisibility(View.VISIBLE);
				linearLayoutDivider.setVisibility(View.GONE);

				buttonMessage.setBackgroundResource(R.layout.button_contact_details_message);
			}

			// App-user entries show Session.AppName in place of both the provider label and the
			// email fallback.
			if (Session.IsAppUser(data.GetNumber()))
			{
				textViewType.setTextColor(ColourContactViewHorizonUser);
				textViewType.setText(Session.AppName);
				imageViewUser.setVisibility(View.VISIBLE);
			}
			else
			{
				textViewType.setTextColor(ColourLightGreyText);
				imageViewUser.setVisibility(View.INVISIBLE);
			}

			// selectedNumber is set only by a row click through SetTransferCredit or
			// SetInviteUser; while it is null, equalsIgnoreCase returns false and no row is
			// highlighted.
			if (data.GetNumber().equalsIgnoreCase(selectedNumber))
			{
				linearLayoutListRowHolder.setBackgroundColor(ColourContactViewHighlight);
			}

			return rowView;
		}

		protected void GetStatus(int position, String number)
		{

		}

		/**
		 * Maps the provider type code to a label using the email table for addresses and the phone
		 * table for everything else, with an empty default. A null or non-numeric type makes
		 * parseInt throw; the error is logged and the label is empty.
		 */
		protected String GetTypeName(String stringType, String number)
		{
			String item = "";

			int intType = 0;

			try
			{
				intType = Integer.parseInt(stringType);

				// Email type codes use the email label table and other codes the phone label
				// table; a type that fails to parse yields an empty label.
				if (isAnEmailAddress(number))
				{
					item = (String) Email.getTypeLabel(getContext().getResources(), intType, "");
				}
				else
				{
					item = (String) ContactsContract.CommonDataKinds.Phone.getTypeLabel(getContext().getResources(),
							intType, "");
				}
			}
			catch (Exception ex)
			{
				Session.logMessage("PhoneNumberEntry", "Exception parsing type string.", ex);
				item = "";
			}

			return item;
		}

		/**
		 * Redraws through the static contactsAdapter, the adapter that UpdateList last attached.
		 */
		protected void ResetRowViews()
		{
			if (contactsAdapter != null)
			{
				contactsAdapter.notifyDataSetChanged();
			}
		}

		/**
		 * Phone entries record the number as selectedNumber and show the transfer button for app
		 * users or the invite button for others. Email entries open messaging and finish. The two
		 * email tests are complementary, so every number takes exactly one branch.
		 */
		protected void OnRowClick(View view, int position)
		{
			ContactNumber data = numbers.get(position);

			ResetRowViews();

			String number = data.GetNumber();
			if (isNotAnEmailAddress(number))
			{
				if (Session.IsAppUser(data.GetNumber()))
				{
					SetTransferCredit(number);
				}
				else
				{
					SetInviteUser(number);
				}
			}
			else if (isAnEmailAddress(number))
			{
				MainActivity.ShowMessageActivity(number, StartType.MESSAGE, null, null);
				finish();
			}
		}

		protected void ShowKeypad(String phoneNumber)
		{
			Session.SetLastNumberDialled(phoneNumber);

			Intent newIntent = new Intent(activity, DialpadFragment.class);
			startActivity(newIntent);
		}

		/**
		 * Goes ahead only when both MainActivity checks return false. transmute is true when this
		 * row's online flag is false, and false when the flag is true or no check has allocated
		 * the array. Phone entries come first in the list, so a phone row's position indexes
		 * isContactOnline directly: if row 1 is offline, transmute is true.
		 */
		protected void CallContact(View view, int position, String number)
		{
			if (!MainActivity.AlertNoCredit(activity, null, number))
			{
				if (!MainActivity.PromptForCountryCode(activity, number, 1))
				{
					boolean transmute = false;

					if (isContactOnline != null)
					{
						if (isContactOnline[position])
						{
							transmute = false;
						}
						else
						{
							transmute = true;
						}
					}

					MainActivity.CreateCall(activity, number, transmute);
				}
			}
		}
	}

	protected static final int HEADER_INDEX = -888;

	/**
	 * Request code passed with the contact edit intent.
	 */
	private static final int EDIT_CONTACT = 20001;

	/**
	 * Rebuilt on every resume, phones first and then emails; the adapter shares this list.
	 */
	protected ArrayList<ContactNumber> contactNumbers = null;
	/**
	 * One slot per phone row, filled only for numbers that parse after dialling rules, so unused
	 * slots at the end stay null. With three phones where the second fails, it holds [first,
	 * third, null], and that array goes to the check task.
	 */
	protected Long[] checkNumbers = null;
	/**
	 * One flag per phone row, allocated in onResume and filled by the check task according to
	 * result index.
	 */
	boolean[] isContactOnline = null;

	protected String selectedNumber = null;

	/**
	 * Static, so the values carry over to later instances; onResume overwrites them only when the
	 * intent has extras.
	 */
	protected static String contactId = null;
	protected static String contactName = null;

	/**
	 * Replaced by each UpdateList call and read by the activity-level selection helpers.
	 */
	protected static ViewContactAdapter contactsAdapter = null;

	protected static LinearLayout linearLayoutFloatingMenu = null;
	protected static FloatingMenu floatingMenu = null;

	protected Button buttonBack;
	protected Button buttonCall;
	protected Button buttonFavourite;
	protected ImageView imageViewContact;
	protected ImageView imageViewContactBackground;
	protected RelativeLayout relativeLayoutViewContact;
	/**
	 * Rounded default avatar, decoded once and reused by every instance in the process.
	 */
	private static Bitmap defaultContact;
	protected TextView textViewName;
	protected TextView textViewLastSeen;
	protected TextView textViewLastSeenLabel;
	protected LinearLayout linearLayoutStatus;
	protected ListView listViewNumbers;
	protected RelativeLayout buttonOnlineStatus;
	/**
	 * Mirrors the provider's STARRED value for this contact: 0 or 1 after SetFavouite, and as read
	 * by GetStarred.
	 */
	protected int Starred;
	protected Button buttonEdit;
	protected static Button buttonTransferCredit;
	protected static Button buttonInvite;
	protected RelativeLayout relativeLayoutButtonCheckStatus;
	protected LinearLayout linearLayoutRefreshStatus;
	protected Button buttonRefreshStatus;

	protected String Text_Online;
	protected String Text_Offline;
	protected String Text_Invite;
	protected String Text_SMSInvite;
	protected String Text_Email;

	/**
	 * Loaded from resources in every onCreate and read by the adapter when it styles rows.
	 */
	protected static int ColourLightGreyText;
	protected static int ColourBlack;
	protected static int ColourStatusGreen;
	protected static int ColourStatusPurple;
	protected static int ColourContactViewHorizonUser;
	protected static int ColourContactViewHighlight;
	protected static int TabColour;

	// Animation
	protected float ROTATE_FROM = (float) 0.0;
	protected float ROTATE_TO = (float) 1800.0;
	protected long ANIMATION_DURATION = 1000;
	/**
	 * Pivots on the view centre (0.5 relative on both axes); 1800 degrees is five full turns.
	 */
	protected RotateAnimation rotateAnimation = new RotateAnimation(ROTATE_FROM, ROTATE_TO, Animation.RELATIVE_TO_SELF,
			0.5f, Animation.RELATIVE_TO_SELF, 0.5f);

	private static final String logTag = ViewContactActivity.class.getName();

	//
	// Lifecycle
	//
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// Only loads resources, binds views and sets listeners here; onResume reads the contact
		// and fills the list.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.viewcontact);
		// The boolean resource lets some configurations lock the screen to portrait.
		if (getResources().getBoolean(R.bool.portrait_only))
		{
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		ColourLightGreyText = getResources().getColor(R.color.LightGreyText);
		ColourBlack = getResources().getColor(R.color.Black);
		ColourStatusGreen = getResources().getColor(R.color.StatusGreen);
		ColourStatusPurple = getResources().getColor(R.color.StatusPurple);
		ColourContactViewHorizonUser = getResources().getColor(R.color.ContactViewHorizonUser);
		ColourContactViewHighlight = getResources().getColor(R.color.ContactViewHighlight);
		TabColour = getResources().getColor(R.color.TabConversations);

		Text_Online = getResources().getString(R.string.Text_Online);
		Text_Offline = getResources().getString(R.string.Text_Offline);
		Text_Invite = getResources().getString(R.string.Text_Invite);
		Text_SMSInvite = getResources().getString(R.string.Text_SMSInvite);
		Text_Email = getResources().getString(R.string.Text_Email);

		relativeLayoutButtonCheckStatus = (RelativeLayout) findViewById(R.id.relativeLayoutButtonCheckStatus);
		linearLayoutRefreshStatus = (LinearLayout) findViewById(R.id.linearLayoutRefreshStatus);
		buttonRefreshStatus = (Button) findViewById(R.id.buttonRefreshStatus);
		// The refresh button starts spinning at once; the check task's onPostExecute clears the
		// animation.
		buttonRefreshStatus.startAnimation(rotateAnimation);

		buttonBack = (Button) findViewById(R.id.buttonBack);
		buttonCall = (Button) findViewById(R.id.buttonCall);
		buttonEdit = (Button) findViewById(R.id.buttonEdit);
		buttonFavourite = (Button) findViewById(R.id.buttonFavourite);
		textViewName = (TextView) findViewById(R.id.textViewName);

		textViewLastSeen = (TextView) findViewById(R.id.textViewLastSeen);
		textViewLastSeenLabel = (TextView) findViewById(R.id.textViewLastSeenLabel);

		linearLayoutStatus = (LinearLayout) findViewById(R.id.linearLayoutStatus);

		listViewNumbers = (ListView) findViewById(R.id.listViewNumbers);

		if (defaultContact == null)
		{
			defaultContact = Session.createRoundedBitmap(BitmapFactory.decodeResource(getResources(),
					R.drawable.default_avatar));
		}

		relativeLayoutViewContact = (RelativeLayout) findViewById(R.id.relativeLayoutViewContact);
		imageViewContact = (ImageView) findViewById(R.id.imageViewContact);
		imageViewContactBackground = (ImageView) findViewById(R.id.imageViewContactBackground);
		// The default avatar stays in place unless onResume loads a photo.
		imageViewContact.setImageBitmap(defaultContact);

		// FloatingMenu

		linearLayoutFloatingMenu = (LinearLayout) findViewById(R.id.linearLayoutFloatingMenu);
		View mainView = findViewById(android.R.id.content);
		floatingMenu = new FloatingMenu(this, mainView, linearLayoutFloatingMenu);
		floatingMenu.ConfigureMenu(true, true, true, true, true, false, false, true, false);

		// The floating menu starts hidden.
		linearLayoutFloatingMenu.setVisibility(View.GONE);

		// END - FloatingMenu

		buttonTransferCredit = (Button) findViewById(R.id.buttonTransferCredit);
		buttonInvite = (Button) findViewById(R.id.buttonInvite);

		// Credit transfer needs both a prepaid account and the transfer data-segment permission;
		// SetTransferCredit and onResume use the same condition before showing the button.
		if ((!ServerHub.userInfo.isPrepaid)
				|| (!ServerHub.userInfo.HasDataSegmentPermission(DataMessageSegmentType.CreditTransfer
						.getProtocolValue())))
		{
			buttonTransferCredit.setVisibility(View.GONE);
		}

		buttonBack.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				finish();
			}
		});

		textViewName.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Nothing yet
			}
		});

		// Menu options

		final ViewContactActivity activity = this;

		// Each option reads the ticked entry through GetCheckedNumbers, which already shows a
		// toast when nothing is ticked, so an empty selection also shows this branch's toast.
		// Message is the only option that accepts email entries.
		floatingMenu.getButtonOptionMessage().setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				String number = GetCheckedNumbers();

				if (Strings.isNullOrEmpty(number))
				{
					MainActivity.ShowToast(activity, R.string.Text_Please_Select_A_Number);
				}
				else
				{
					MainActivity.ShowMessageActivity(number, StartType.MESSAGE, null, null);
					finish();
				}
			}
		});

		// Like the options below it, this rejects email entries as well as an empty selection
		// before opening the message screen in the matching start mode and finishing.
		floatingMenu.getButtonOptionSMS().setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				String number = GetCheckedNumbers();

				if (Strings.isNullOrEmpty(number) || isAnEmailAddress(number))
				{
					MainActivity.ShowToast(activity, R.string.Text_Please_Select_A_Number);
				}
				else
				{
					MainActivity.ShowMessageActivity(number, StartType.SMS, null, null);
					finish();
				}
			}
		});

		floatingMenu.getButtonOptionVoicemail().setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				String number = GetCheckedNumbers();

				if (Strings.isNullOrEmpty(number) || isAnEmailAddress(number))
				{
					MainActivity.ShowToast(activity, R.string.Text_Please_Select_A_Number);
				}
				else
				{
					MainActivity.ShowMessageActivity(number, StartType.VOICEMAIL, null, null);
					finish();
				}
			}
		});

		floatingMenu.getButtonOptionCamera().setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				String number = GetCheckedNumbers();

				if (Strings.isNullOrEmpty(number) || isAnEmailAddress(number))
				{
					MainActivity.ShowToast(activity, R.string.Text_Please_Select_A_Number);
				}
				else
				{
					MainActivity.ShowMessageActivity(number, StartType.TAKE_PICTURE, null, null);
					finish();
				}
			}
		});

		floatingMenu.getButtonOptionVideo().setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				String number = GetCheckedNumbers();

				if (Strings.isNullOrEmpty(number) || isAnEmailAddress(number))
				{
					MainActivity.ShowToast(activity, R.string.Text_Please_Select_A_Number);
				}
				else
				{
					MainActivity.ShowMessageActivity(number, StartType.TAKE_VIDEO, null, null);
					finish();
				}
			}
		});

		// Shows a two-item popup. Position 0 selects a picture and position 1 a video; any other
		// position only hides the popup and finishes.
		floatingMenu.getButtonOptionGallery().setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				String number = GetCheckedNumbers();

				if (Strings.isNullOrEmpty(number) || isAnEmailAddress(number))
				{
					MainActivity.ShowToast(activity, R.string.Text_Please_Select_A_Number);
				}
				else
				{
					List<MenuPopupItem> listItems = new ArrayList<MenuPopupItem>();
					listItems.add(new MenuPopupItem(AppStrings.Text_Select_Image, R.drawable.menu_camera));
					listItems.add(new MenuPopupItem(AppStrings.Text_Select_Video, R.drawable.menu_video));

					OnItemClickListener menuClickListener = new OnItemClickListener()
					{
						@Override
						public void onItemClick(AdapterView<?> parent, View view, int position, long id)
						{
							if (position == 0)
							{
								MainActivity.ShowMessageActivity(number, StartType.SELECT_PICTURE, null, null);
							}
							else if (position == 1)
							{
								MainActivity.ShowMessageActivity(number, StartType.SELECT_VIDEO, null, null);
							}

							floatingMenu.HideOptions();
							finish();
						}
					};

					floatingMenu.ShowOptions(ViewContactActivity.this, R.id.buttonOptionGallery, listItems,
							menuClickListener, 3);
				}
			}
		});

		floatingMenu.getButtonOptionLocation().setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				String number = GetCheckedNumbers();

				// Location makes the same empty and email checks as the other options.
				if (Strings.isNullOrEmpty(number) || isAnEmailAddress(number))
				{
					MainActivity.ShowToast(activity, R.string.Text_Please_Select_A_Number);
				}
				else
				{
					MainActivity.ShowMessageActivity(number, StartType.GET_LOCATION, null, null);
					finish();
				}
			}
		});

		// The item order must match the position checks: 0 picture, 1 video, 2 file, 3 location.
		// Reordering the list without updating the branches sends the wrong start type.
		floatingMenu.getButtonOptionSendFile().setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				String number = GetCheckedNumbers();

				if (Strings.isNullOrEmpty(number) || isAnEmailAddress(number))
				{
					MainActivity.ShowToast(activity, R.string.Text_Please_Select_A_Number);
				}
				else
				{
					List<MenuPopupItem> listItems = new ArrayList<MenuPopupItem>();
					listItems.add(new MenuPopupItem(AppStrings.Text_Select_Image, R.drawable.menu_camera));
					listItems.add(new MenuPopupItem(AppStrings.Text_Select_Video, R.drawable.menu_video));
					listItems.add(new MenuPopupItem(AppStrings.Text_Select_File, R.drawable.menu_attach));
					listItems.add(new MenuPopupItem(AppStrings.Text_Location, R.drawable.menu_location));

					OnItemClickListener menuClickListener = new OnItemClickListener()
					{
						@Override
						public void onItemClick(AdapterView<?> parent, View view, int position, long id)
						{
							if (position == 0)
							{
								MainActivity.ShowMessageActivity(number, StartType.SELECT_PICTURE, null, null);
							}
							else if (position == 1)
							{
								MainActivity.ShowMessageActivity(number, StartType.SELECT_VIDEO, null, null);
							}
							else if (position == 2)
							{
								MainActivity.ShowMessageActivity(number, StartType.SELECT_FILE, null, null);
							}
							else if (position == 3)
							{
								MainActivity.ShowMessageActivity(number, StartType.GET_LOCATION, null, null);
							}

							floatingMenu.HideOptions();
							finish();
						}
					};

					floatingMenu.ShowOptions(ViewContactActivity.this, R.id.buttonOptionSendFile, listItems,
							menuClickListener, 4);
				}
			}
		});

		// END - Menu options

		buttonTransferCredit.setOnClickListener(new OnClickListener()
		{
			// The transfer goes ahead only when selectedNumber is set, which requires an earlier
			// row click. When it is null, GetCheckedNumbers still runs and may show its own toast
			// before this one.
			@Override
			public void onClick(View v)
			{
				String number = null;

				if (selectedNumber != null)
				{
					number = selectedNumber;
				}
				else
				{
					number = GetCheckedNumbers();
				}

				if ((selectedNumber == null) || (Strings.isNullOrEmpty(number)) || isAnEmailAddress(number))
				{
					MainActivity.ShowToast(activity, R.string.Text_Please_Select_A_Number);
				}
				else
				{
					TransferCredit(number);
				}
			}
		});

		// Unlike transfer, invite falls back to the ticked entry when no row has been clicked.
		buttonInvite.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				String number = null;

				if (selectedNumber != null)
				{
					number = selectedNumber;
				}
				else
				{
					number = GetCheckedNumbers();
				}

				if ((Strings.isNullOrEmpty(number)) || isAnEmailAddress(number))
				{
					MainActivity.ShowToast(activity, R.string.Text_Please_Select_A_Number);
				}
				else
				{
					InviteUser(number);
				}
			}
		});

		mainView.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
			}
		});

		// Both controls start a fresh check task on the current checkNumbers.
		relativeLayoutButtonCheckStatus.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				ViewContactCheckIfRegisteredTask checkIsRegistered = new ViewContactCheckIfRegisteredTask(checkNumbers);
				checkIsRegistered.Execute();
			}
		});

		buttonRefreshStatus.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				ViewContactCheckIfRegisteredTask checkIsRegistered = new ViewContactCheckIfRegisteredTask(checkNumbers);
				checkIsRegistered.Execute();
			}
		});

		// Toggles the star in the provider, then asks the contacts list to reload so it shows the
		// change.
		buttonFavourite.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				SetFavouite();
				ContactsFragment.RefreshContacts();
			}
		});

		// The header call uses transmute false and finishes. The row call button goes through
		// CallContact instead, with its credit and country-code checks and its online lookup.
		buttonCall.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				String number = GetCheckedNumbers();

				if ((Strings.isNullOrEmpty(number)) || isAnEmailAddress(number))
				{
					MainActivity.ShowToast(activity, R.string.Text_Please_Select_A_Number);
				}
				else
				{
					MainActivity.CreateCall(ViewContactActivity.this, number, false);
					finish();
				}
			}
		});

		// An id that does not parse is logged and the click does nothing. The edit screen opens
		// only when some app can handle the intent.
		buttonEdit.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				long contactIdLong = 0;

				try
				{
					contactIdLong = Long.parseLong(contactId);
				}
				catch (Exception ex)
				{
					Session.logMessage(logTag, "Invalid contactId", ex);
					return;
				}

				Intent intent = new Intent(Intent.ACTION_EDIT);
				Uri contactUri = ContentUris.withAppendedId(Contacts.CONTENT_URI, contactIdLong);
				intent.setData(contactUri);

				if (MainActivity.CanHandleIntent(intent))
				{
					startActivityForResult(intent, EDIT_CONTACT);
				}
			}
		});

		MessagingMenuHelper.EnactPermissions(mainView, floatingMenu, true);
	}

	// Blur

	@SuppressLint("NewApi")
	private Bitmap BlurRenderScript(Bitmap bmp)
	{
		// On API 19 and above, returns a new blurred copy of the bitmap, or null when the input is
		// null. Below 19, returns the input unchanged. The RenderScript context is destroyed once
		// the result is copied out.
		Bitmap bitmap = bmp;
		if (Integer.valueOf(Build.VERSION.SDK_INT) >= 19)
		{
			Bitmap outputBitmap = null;
			if (bmp != null)
			{
				outputBitmap = Bitmap.createBitmap(bmp.getWidth(), bmp.getHeight(), bmp.getConfig());
				RenderScript rs = RenderScript.create(this);

				ScriptIntrinsicBlur theIntrinsic = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));
				Allocation tmpIn = Allocation.createFromBitmap(rs, bmp, Allocation.MipmapControl.MIPMAP_NONE,
						Allocation.USAGE_GRAPHICS_TEXTURE);
				Allocation tmpOut = Allocation.createFromBitmap(rs, outputBitmap);

				// ScriptIntrinsicBlur accepts radii above 0 and up to 25; 1 gives a light blur.
				float blurRadius = 1;

				theIntrinsic.setRadius(blurRadius);
				theIntrinsic.setInput(tmpIn);
				theIntrinsic.forEach(tmpOut);

				tmpOut.copyTo(outputBitmap);
				rs.destroy();
			}

			bitmap = outputBitmap;
		}

		return bitmap;
	}

	/**
	 * Records the number for the row highlight and the transfer button. The transfer button
	 * appears only under the prepaid-and-permission condition, and invite is always hidden.
	 */
	protected void SetTransferCredit(String number)
	{
		selectedNumber = number;
		if ((ServerHub.userInfo.isPrepaid)
				&& (ServerHub.userInfo.HasDataSegmentPermission(DataMessageSegmentType.CreditTransfer
						.getProtocolValue())))
		{
			buttonTransferCredit.setVisibility(View.VISIBLE);
		}
		buttonInvite.setVisibility(View.GONE);
	}

	/**
	 * Records the number for highlighting and for the invite button, and shows invite in place of
	 * transfer.
	 */
	protected void SetInviteUser(String number)
	{
		selectedNumber = number;
		buttonTransferCredit.setVisibility(View.GONE);
		buttonInvite.setVisibility(View.VISIBLE);
	}

	/**
	 * The dialog text is formatted with the current credit display and the target number; the
	 * dialog takes the number as well.
	 */
	protected void TransferCredit(String number)
	{
		AlertDialogEntryCreditTransfer transferDialog = new AlertDialogEntryCreditTransfer(this, "",
				String.format(AppStrings.Text_Credit_Transfer_Dialog, ServerHub.userInfo.GetCreditDisplay(), number),
				number);

		transferDialog.SetCanCancel(true);
		transferDialog.Show();
	}

	protected void InviteUser(String number)
	{
		// Text_SMSInvite is used as a format string, with the number as its argument.
		AlertDialogEntryInviteUser transferDialog = new AlertDialogEntryInviteUser(this, "",
				String.format(Text_SMSInvite, number), number);

		transferDialog.SetCanCancel(true);
		transferDialog.Show();
	}

	/**
	 * Never returns null. When the adapter or list is missing or empty, or nothing is ticked, it
	 * shows a long toast and returns an empty string, which callers reject with isNullOrEmpty.
	 */
	protected String GetCheckedNumbers()
	{
		String numbers = null;

		if ((contactsAdapter != null) && (listViewNumbers != null) && (listViewNumbers.getCount() > 0))
		{
			numbers = contactsAdapter.GetCheckedNumbers();
		}

		if (numbers == null)
		{
			Toast toast = Toast.makeText(this, AppStrings.Text_Please_Select_A_Number, Toast.LENGTH_LONG);
			toast.show();

			numbers = "";
		}

		return numbers;
	}

	/**
	 * A missing record or date shows Text_Never. Otherwise the date is formatted as "yyyy-MM-dd
	 * HH-mm-ss", with hyphens in the time, for Convert.GetRelativeTime to parse. A parse failure
	 * is logged and leaves the label unchanged.
	 */
	protected void SetLastSeen(String[] numbers)
	{
		UserLastSeen dateTime = Session.GetUserLastSeen(numbers);

		if ((dateTime == null) || (dateTime.getDate() == null))
			SetLastSeen(AppStrings.Text_Never);
		else
		{
			SimpleDateFormat dateFormatLong = new SimpleDateFormat("yyyy-MM-dd HH-mm-ss", Locale.getDefault());
			String dateFormattedLong = dateFormatLong.format(dateTime.getDate().getTime());

			String dateString = "";

			try
			{
				dateString = Convert.GetRelativeTime(dateFormattedLong);
			}
			catch (ParseException ex)
			{
				Session.logMessage(logTag, "Stored date was invalid", ex);
				return;
			}

			SetLastSeen(dateString);
		}
	}

	protected void SetLastSeen(String variantDateTimeString)
	{
		textViewLastSeen.setText(variantDateTimeString);
	}

	/**
	 * True only when Session has a record with a date and status 1; the check task writes status 1
	 * for online results and 0 for offline known users.
	 */
	protected boolean AlreadySeenOnline(String[] numbers)
	{
		UserLastSeen dateTime = Session.GetUserLastSeen(numbers);

		if ((dateTime == null) || (dateTime.getDate() == null))
			return false;

		if (dateTime.getStatus() == 1)
			return true;

		return false;
	}

	/**
	 * Looks up the contact's row only among contacts in a visible group; when no row matches, the
	 * result is 0.
	 */
	protected int GetStarred()
	{
		String[] STAR_PROJECTION = new String[] { Contacts._ID, Contacts.STARRED };

		String STAR_SELECTION = Contacts.IN_VISIBLE_GROUP + "='1' AND " + "_id" + "=?";
		String[] STAR_SELECTION_ARGS = new String[] { String.valueOf(contactId) };

		Cursor c = getContentResolver().query(Contacts.CONTENT_URI, STAR_PROJECTION, STAR_SELECTION,
				STAR_SELECTION_ARGS, null);

		int starred = 0;

		if (c.moveToFirst())
		{
			// Column 1 is STARRED, by the projection order above.
			starred = c.getInt(1);
		}

		c.close();

		return starred;
	}

	protected void SetFavouite()
	{
		long contactIdLong;

		contactIdLong = Long.parseLong(contactId);

		Uri contactUri = ContentUris.withAppendedId(Contacts.CONTENT_URI, contactIdLong);

		ContentValues values = new ContentValues();

		// 0 becomes 1 and any other value becomes 0; the display updates before the provider
		// write.
		Starred = (Starred == 0) ? 1 : 0;
		SetStarredDisplay();
		values.put(Contacts.STARRED, Starred);

		getContentResolver().update(contactUri, values, null, null);
	}

	protected void SetStarredDisplay()
	{
		if (Starred == 0)
		{
			buttonFavourite.setBackgroundResource(R.drawable.favourite_unselected);
		}
		else
		{
			buttonFavourite.setBackgroundResource(R.drawable.favourite_selected);
		}
	}

	/**
	 * Chooses one of the two layout hooks, both empty in this class.
	 */
	protected void SetRefreshButtonLayout(boolean isOnline)
	{
		if (isOnline)
		{
			ChangeOnline();
		}
		else
		{
			ChangeOffline();
		}
	}

	protected void ChangeOnline()
	{
	}

	protected void ChangeOffline()
	{
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// This runs on every resume, including a return from the edit screen, so the contact is
		// re-read each time.
		Bundle b = getIntent().getExtras();
		if (b != null)
		{
			contactId = b.getString(ARG_CONTACT_ID);
			contactName = b.getString(ARG_CONTACT_NAME);
		}

		// The star lookup runs before the id is validated, so a bad id still sets the star state
		// and name.
		Starred = GetStarred();
		SetStarredDisplay();
		textViewName.setText(contactName);

		long contactIdLong = 0;

		try
		{
			contactIdLong = Long.parseLong(contactId);
		}
		catch (NumberFormatException ex)
		{
			Session.logMessage(logTag, "Invalid ContactID", ex);
			return;
		}

		boolean picLoadNeeded = true;

		// contactId has just parsed as a long, so the selection text added here is a plain
		// integer.
		Cursor phoneCursor = getContentResolver().query(Phone.CONTENT_URI, null, Phone.CONTACT_ID + " = "
				+ contactId, null, null);

		// A null cursor counts as zero rows.
		int phoneCount = (phoneCursor == null ? 0 : phoneCursor.getCount());
		contactNumbers = new ArrayList<ContactNumber>();
		if (phoneCount > 0)
		{
			int counter = 0;

			checkNumbers = new Long[phoneCursor.getCount()];

			while (phoneCursor.moveToNext())
			{
				String number_type = phoneCursor.getString(phoneCursor.getColumnIndex(Phone.TYPE));
				String number = phoneCursor.getString(phoneCursor.getColumnIndex(Phone.NUMBER));
				// A photo is tried for each number until one loads. The profile photo keyed by the
				// cleaned number comes first, then the contact's own photo. A loaded photo also
				// fills the blurred background and stops further attempts; a failure applies the
				// tab colour and hides the background view.
				if ((picLoadNeeded) && (Strings.isNotNullAndNotEmpty(number)))
				{
					Bitmap loadedContact = null;

					try
					{
						loadedContact = Session.LoadProfilePhoto(this,
								Long.parseLong(Session.ReplaceInvalidDigits(number)));
					}
					catch (Exception ex)
					{
						Session.logMessage(logTag, "Error loading contacts picture for "
								+ Session.ReplaceInvalidDigits(number));
					}

					if (loadedContact == null)
					{
						loadedContact = Session.LoadContactPhoto(this, contactIdLong, true);
					}

					if (loadedContact != null)
					{
						imageViewContact.setImageBitmap(loadedContact);
						picLoadNeeded = false;

						imageViewContactBackground.setVisibility(View.VISIBLE);
						Bitmap bl = BlurRenderScript(loadedContact);
						imageViewContactBackground.setImageBitmap(bl);
					}
					else
					{
						relativeLayoutViewContact.setBackgroundColor(TabColour);
						imageViewContactBackground.setVisibility(View.GONE);
					}
				}

				// Fill in numbers
				contactNumbers.add(new ContactNumber(number_type, number));

				try
				{
					// Numbers that do not parse after dialling rules are logged and skipped
					// without advancing counter, so their entry appears in the list but gets no
					// checkNumbers slot.
					long longNumber = Long.parseLong(ServerHub.callDetails.ApplyDiallingRules(number));

					String aliasNumber = ServerHub.callDetails.CompleteInboundPhoneNumber(String.valueOf(Session
							.getUserExtMappedToAlias(longNumber)));

					if (aliasNumber != null)
					{
						if (aliasNumber.startsWith("00"))
						{
							aliasNumber.replaceFirst("00", "");
						}
					}

					checkNumbers[counter++] = longNumber;
				}
				catch (Exception ex)
				{
					Session.logMessage(logTag, "Number: " + number, ex);
				}
			}

			if (checkNumbers.length > 0)
			{
				String[] numbers = new String[contactNumbers.size()];

				for (int i = 0; i < contactNumbers.size(); i++)
				{
					ContactNumber contact = contactNumbers.get(i);
					numbers[i] = contact.GetNumber();
				}

				// Reallocated on every resume, so all flags start false until the check task
				// reports.
				isContactOnline = new boolean[checkNumbers.length];

				SetLastSeen(numbers);
				SetRefreshButtonLayout(AlreadySeenOnline(numbers));

				// At this point contactNumbers holds only phone entries, because emails are added
				// below.
				if (IsContactAppUser())
				{
					if ((ServerHub.userInfo.isPrepaid)
							&& (ServerHub.userInfo.HasDataSegmentPermission(DataMessageSegmentType.CreditTransfer
									.getProtocolValue())))
					{
						buttonTransferCredit.setVisibility(View.VISIBLE);
					}
					buttonInvite.setVisibility(View.GONE);
				}
				else
				{
					buttonTransferCredit.setVisibility(View.GONE);
					buttonInvite.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				buttonTransferCredit.setVisibility(View.GONE);
				buttonInvite.setVisibility(View.GONE);
			}

		}

		if ((phoneCursor != null) && (!phoneCursor.isClosed()))
		{
			phoneCursor.close();
		}

		// Fill in emails
		Cursor emailCursor = getContentResolver().query(Email.CONTENT_URI, null, Email.CONTACT_ID + " = " + contactId,
				null, null);

		int emailCount = (emailCursor == null ? 0 : emailCursor.getCount());

		if (emailCount > 0)
		{
			while (emailCursor.moveToNext())
			{
				try
				{
					String email_type = emailCursor.getString(emailCursor.getColumnIndex(Email.TYPE));
					String email = emailCursor.getString(emailCursor.getColumnIndex(Email.DATA));

					contactNumbers.add(new ContactNumber(email_type, email));
				}
				catch (Exception ex)
				{
					Session.logMessage(logTag, "Error reading email address details", ex);
				}
			}

		}

		if ((emailCursor != null) && (!emailCursor.isClosed()))
		{
			emailCursor.close();
		}

		// The task runs on every resume. For a contact without phones, checkNumbers is not
		// reassigned: it keeps the previous value, null on the first resume.
		ViewContactCheckIfRegisteredTask checkIsRegistered = new ViewContactCheckIfRegisteredTask(checkNumbers);
		checkIsRegistered.Execute();

		// With no entries the list is not rebound, so any earlier adapter stays attached.
		if (phoneCount > 0 || emailCount > 0)
		{
			UpdateList();
		}
	}

	/**
	 * Returns true as soon as any entry is a known app user, otherwise false.
	 */
	protected boolean IsContactAppUser()
	{
		boolean result = false;

		for (ContactNumber contactNumber : contactNumbers)
		{
			if (Session.IsAppUser(contactNumber.GetNumber()))
			{
				return true;
			}

		}

		return result;
	}

	/**
	 * Clears every flag so that, on the redraw after a check, TickHorizonNumbers picks the default
	 * selection again using fresh app-user data.
	 */
	public void ResetCheckedNumbers()
	{
		for (ContactNumber num : contactNumbers)
		{
			num.SetSelected(false);
		}
	}

	/**
	 * Creates and attaches a new adapter over the current list and stores it in the static field.
	 * getView inflates its own row layout rather than using the resource passed here.
	 */
	protected void UpdateList()
	{
		if (contactNumbers != null)
		{
			contactsAdapter = new ViewContactAdapter(this, R.layout.viewcontact, contactNumbers);

			listViewNumbers.setAdapter(contactsAdapter);
		}
	}

	/**
	 * Runs the registration check for the given numbers and spins the refresh button while it
	 * runs.
	 */
	public class ViewContactCheckIfRegisteredTask extends CheckIfRegisteredTask_v2
	{
		protected float ROTATE_FROM = (float) 0.0;
		protected float ROTATE_TO = (float) 1800.0;
		protected long ANIMATION_DURATION = 3000;
		protected RotateAnimation rotateAnimation = new RotateAnimation(ROTATE_FROM, ROTATE_TO,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);

		public ViewContactCheckIfRegisteredTask(Long... contactNumbers)
		{
			super(contactNumbers);
			// 1800 degrees over 3000 ms is five turns every three seconds, repeated until the
			// animation is cleared.
			rotateAnimation.setDuration(ANIMATION_DURATION);
			rotateAnimation.setRepeatCount(Animation.INFINITE);
		}

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();

			// Start animation
			buttonRefreshStatus.startAnimation(rotateAnimation);
		}

		/**
		 * Clears the selection, then walks the results by index. A value above zero marks slot i
		 * online and records both the value and its mapped alias as app users with status 1. Other
		 * values set status 0 only for numbers already known as app users. It then stops the spin,
		 * updates the layout hooks and redraws the rows.
		 */
		@Override
		protected void onPostExecute(long[] checkResults)
		{
			super.onPostExecute(checkResults);

			ResetCheckedNumbers();

			boolean isOnline = false;

			if (checkResults != null)
			{
				for (int i = 0; i < checkResults.length; i++)
				{
					// The result value, as a string, is treated as the user extension.
					String userExtension = String.valueOf(checkResults[i]);
					if ((isContactOnline != null) && (i < isContactOnline.length))
					{
						isContactOnline[i] = checkResults[i] > 0;
					}
					String aliasNumber = ServerHub.callDetails
							.CompleteInboundPhoneNumber(String.valueOf(Session.getAliasMappedToUserExt(checkResults[i])));
					if (checkResults[i] > 0)
					{
						isOnline = true;

						// Store last seen user extension
						Session.AddNumberToAppUsers(userExtension);
						Session.UpdateUserLastSeen(userExtension, 1);
						// Each online result refreshes the last-seen label twice, so the alias's
						// value is the one left showing.
						SetLastSeen(new String[] { userExtension });

						// Store last seen alias
						Session.AddNumberToAppUsers(aliasNumber);
						Session.UpdateUserLastSeen(aliasNumber, 1);
						SetLastSeen(new String[] { aliasNumber });
					}
					else
					{
						if (Session.IsAppUser(userExtension))
						{
							Session.UpdateUserLastSeen(userExtension, 0);
						}

						if (Session.IsAppUser(aliasNumber))
						{
							Session.UpdateUserLastSeen(aliasNumber, 0);
						}
					}

					Session.GetUserLastSeen(ViewContactActivity.this.contactNumbers.get(i).GetNumber());
				}
			}

			// Stop animation
			buttonRefreshStatus.clearAnimation();

			// isOnline is true when any result exceeded zero.
			SetRefreshButtonLayout(isOnline);

			// The redraw applies the updated Session app-user data and the fresh default tick to
			// every row.
			if (contactsAdapter != null)
			{
				contactsAdapter.notifyDataSetChanged();
			}
		}
	}
}
