/*
 * Runs the dialpad screen. A keypad builds a number in a contact filter view, plays a tone for
 * each key and sends tones into a running call. Below it is a list of recent calls read from the
 * local database, which can be searched or narrowed to missed calls. onCreate loads the sounds,
 * onCreateView inflates the layout and wires the listeners, and onResume rebinds widgets into
 * static fields and resets the screen. Because widgets, filter strings and the resumed fragment
 * live in static fields, the static methods can be called from other classes and act on whichever
 * view was bound last. Typing a number enters dialling mode, and emptying the number leaves it.
 */
package com.peltadex.android.horizoncalllibrary.layout;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.peltadex.android.horizoncalllibrary.Preference;
import com.peltadex.android.horizoncalllibrary.Preferences;
import com.peltadex.android.horizoncalllibrary.R;
import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.Strings;
import com.peltadex.android.horizoncalllibrary.database.AppDb;
import com.peltadex.android.horizoncalllibrary.dialogs.AlertDialogConfirmCancel;
import com.peltadex.android.horizoncalllibrary.network.ServerHub;
import com.peltadex.android.horizoncalllibrary.notifications.UserNotification;
import com.peltadex.android.horizoncalllibrary.support.AbbeyContactFilter;
import com.peltadex.android.horizoncalllibrary.support.PatchedExpandableListView;
import com.peltadex.android.horizoncalllibrary.support.RecentCallsAdapter;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class DialpadFragment extends Fragment {
	public static final int Tag = 10001;

	private static final String logTag = DialpadFragment.class.getName(); //$NON-NLS-1$
	
	/**
	 * The last query's cursor is kept so GetRecentsByType can close it before opening the next
	 * one. The adapter built over it reads from it until then.
	 */
	private static AppDb db = null;
	private static Cursor recentCallCursor = null;
	/**
	 * Set to the resumed instance in onResume. Static code uses it to reach the hosting activity
	 * and skips adapter work while that activity is null.
	 */
	private static DialpadFragment dialpadFragment;
	
	/**
	 * Created in onCreate and released in onDestroy. PlaySound does nothing while it is null.
	 */
	protected SoundPool sounds;
	/**
	 * KeypadPress stops inserting characters once the number reaches this length. HandleDTMF still
	 * runs first, so tones still reach a running call.
	 */
	protected int maxDialledDigits = 20;
	/**
	 * KeypadCall treats a dialled string starting with this prefix as a command that reads or sets
	 * the DtxSkip preference, and places no call.
	 */
	protected static final String CommandDtxSuppress = "0000389"; //$NON-NLS-1$
	/**
	 * Character code of '0'. Subtracting it turns a digit character into its value, so '7' (55)
	 * becomes 7.
	 */
	protected static final int CharNumberOffset = 48;
	protected static boolean IsDiallingMode = false;
	/**
	 * Both filters are wrapped in % wildcards for a LIKE match, so an empty string matches every
	 * row. FilterConstraint follows the search box text; CallTypeConstraint is "Missed" or empty.
	 */
	protected static String FilterConstraint = ""; //$NON-NLS-1$
	protected static String CallTypeConstraint = ""; //$NON-NLS-1$
	protected int soundPriority = 1;
	/**
	 * Sound IDs returned by SoundPool.load in onCreate. The star key plays dtmf10 and the hash key
	 * plays dtmf11.
	 */
	protected int dtmf0;
	protected int dtmf1;
	protected int dtmf2;
	protected int dtmf3;
	protected int dtmf4;
	protected int dtmf5;
	protected int dtmf6;
	protected int dtmf7;
	protected int dtmf8;
	protected int dtmf9;
	protected int dtmf10;
	protected int dtmf11;
	protected int voice_quality;
	protected int callQuality;
	protected int toggle;
	protected int delete;
	
	/**
	 * Widgets are static so the static methods, some called from other classes, can reach them.
	 * Each field holds the view bound most recently in onCreateView or onResume.
	 */
	protected static Button buttonCall;
	protected static Button buttonDeleteRecents;
	protected static Button buttonClearSearch; 
	protected static Button buttonCancelSearch;
	
	protected static EditText editTextFilter; 
	
	protected static ToggleButton toggleButtonSettings;
	protected static ToggleButton toggleButtonMinimizeDialpad;
	protected static ToggleButton toggleButtonSearch;
	protected static ToggleButton toggleButtonShowCallsMissed;
	protected static ImageView tabShowKeypadImageView;
	protected static LinearLayout linearLayoutFilter;
	protected static LinearLayout linearLayoutTabsDialpad;
	protected static LinearLayout linearLayoutKeypad;
	protected static LinearLayout linearLayoutOptions;
	protected static LinearLayout linearLayoutRecents;
	protected static LinearLayout linearLayoutTabShowKeypad;
	private static RelativeLayout relativeLayoutNoRecents;
	private static PatchedExpandableListView expandableListViewRecents;
	/**
	 * Rounded default avatar, built only while the field is null and then kept across inflations.
	 */
	public static Bitmap defaultContact;
	private static RecentCallsAdapter recentCallsAdapter;
	protected static AbbeyContactFilter ContactFilter;	
	/**
	 * Set by the call button. HideKeyboard reads and clears it to decide whether to delay showing
	 * the tabs.
	 */
	public static boolean recentsDialClicked = false;

	//Our interface
    protected RefreshListener refreshListener;
    
    protected static String Text_Call;
    protected static String AdUrl;
    protected static String Text_Back;
    
	protected static TextView textViewTitle;
	protected static TextView tabShowKeypadTextViewTitle;
	
	/**
	 * Row limit of the recents query.
	 */
	private static final int maxEntries = 100;
	protected static final int SQLCallGroupingInterval = 3600; // 1 Hour
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The view is not attached here; the fragment framework attaches the returned view to the
		// container.
		View view = inflater.inflate(R.layout.dialpad, container, false);
		
		final Button keypad_1 = (Button) view.findViewById(R.id.button1);
		final Button keypad_2 = (Button) view.findViewById(R.id.button2);
		final Button keypad_3 = (Button) view.findViewById(R.id.button3);
		final Button keypad_4 = (Button) view.findViewById(R.id.button4);
		final Button keypad_5 = (Button) view.findViewById(R.id.button5);
		final Button keypad_6 = (Button) view.findViewById(R.id.button6);
		final Button keypad_7 = (Button) view.findViewById(R.id.button7);
		final Button keypad_8 = (Button) view.findViewById(R.id.button8);
		final Button keypad_9 = (Button) view.findViewById(R.id.button9);
		final Button keypad_star = (Button) view.findViewById(R.id.buttonAsterisk);
		final Button keypad_0 = (Button) view.findViewById(R.id.button0);
		final Button keypad_hash = (Button) view.findViewById(R.id.buttonHash);
		final Button keypad_add = (Button) view.findViewById(R.id.buttonAddPerson);
		
		linearLayoutTabShowKeypad = (LinearLayout) view.findViewById(R.id.linearLayoutTabShowKeypad);
		tabShowKeypadImageView = (ImageView) view.findViewById(R.id.tabShowKeypadImageView);
		tabShowKeypadTextViewTitle = (TextView) view.findViewById(R.id.tabShowKeypadTextViewTitle);
		
		linearLayoutTabsDialpad = (LinearLayout) view.findViewById(R.id.linearLayoutTabsDialpad);
		buttonCall = (Button) view.findViewById(R.id.tabDialpadCall);
		final Button buttonDelete = (Button) view.findViewById(R.id.tabDialpadDelete);
		
		linearLayoutKeypad = (LinearLayout) view.findViewById(R.id.linearLayoutKeypad);
		linearLayoutRecents = (LinearLayout) view.findViewById(R.id.linearLayoutRecents);
		
		ContactFilter = (AbbeyContactFilter) view.findViewById(R.id.viewAbbeyContactFilter);	
		ContactFilter.AllowTouchPhoneNumber(false);
				
		// The decode and rounding run once; later inflations reuse the cached bitmap.
		if(defaultContact == null) {
			defaultContact = Session.createRoundedBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.default_avatar));
		}

		linearLayoutFilter = (LinearLayout) view.findViewById(R.id.linearLayoutFilter);
		editTextFilter = (EditText) view.findViewById(R.id.editTextFilter);
		buttonClearSearch = (Button) view.findViewById(R.id.buttonClearSearch);
		buttonCancelSearch = (Button) view.findViewById(R.id.buttonCancelSearch);

		relativeLayoutNoRecents = (RelativeLayout)view.findViewById(R.id.relativeLayoutNoRecents);
		expandableListViewRecents = (PatchedExpandableListView) view.findViewById(R.id.expandableListViewRecents);
		
		expandableListViewRecents.setVerticalScrollBarEnabled(false);
		expandableListViewRecents.setHorizontalScrollBarEnabled(false);
		
		// Tapping the empty-recents panel or the list footer switches the main activity to tab 2.
		relativeLayoutNoRecents.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				MainActivity.SetCurrentTab(2);
			}
		});
		
		View listViewFooter = inflater.inflate(R.layout.recents_list_footer, null);

		listViewFooter.setOnClickListener(new View.OnClickListener() {
	        @Override
	        public void onClick(View v) {
				MainActivity.SetCurrentTab(2);
	        }
	    });
		// The footer is a list child, so a list showing only the footer has one child. The
		// getChildCount() <= 1 checks below treat that as no call rows.
		expandableListViewRecents.addFooterView(listViewFooter);

		buttonDeleteRecents = (Button)view.findViewById(R.id.buttonDeleteRecents);
		toggleButtonSearch = (ToggleButton)view.findViewById(R.id.toggleButtonSearch);
		toggleButtonShowCallsMissed = (ToggleButton) view.findViewById(R.id.toggleButtonShowCallsMissed);
		toggleButtonSettings = (ToggleButton) view.findViewById(R.id.toggleButtonSettings);	
		linearLayoutOptions = (LinearLayout) view.findViewById(R.id.linearLayoutOptions);
		textViewTitle = (TextView) view.findViewById(R.id.textViewTitle);
		linearLayoutFilter = (LinearLayout) view.findViewById(R.id.linearLayoutFilter);

		
		// The search bar hides itself as soon as it loses focus.
		linearLayoutFilter.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(!hasFocus) {
					linearLayoutFilter.setVisibility(View.GONE);
				}
			}
		});

		editTextFilter = (EditText)view.findViewById(R.id.editTextFilter);
		editTextFilter.setInputType(InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
		
		// Every edit reruns the recents query, including setText("") from the clear button,
		// closing search and onResume. For example, typing "07" filters with Number LIKE '%07%'.
		editTextFilter.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				FilterConstraint = s.toString();
				GetRecentsByType();
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			
			@Override
			public void afterTextChanged(Editable s) {}
		});

		buttonClearSearch = (Button)view.findViewById(R.id.buttonClearSearch);
		buttonClearSearch.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				editTextFilter.setText(""); //$NON-NLS-1$
			}
		});			
		
		buttonCancelSearch.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				ToggleShowSearch();
			}
		});
		
		toggleButtonSettings.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				ToggleShowSettings();
			}
		});
		
		linearLayoutTabShowKeypad.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				ToggleMinimizeDialpad();
			}
		});
		
		toggleButtonSearch.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				ToggleShowSearch();
			}
		});
		
		// The settings panel is closed first. The rows are only deleted if the user confirms the
		// dialog.
		buttonDeleteRecents.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				HideSettings();
				DeleteRecents();
			}
		});
		
		// The checked state picks both the icon and the filter: checked limits the list to Type
		// LIKE '%Missed%', and unchecked clears the type filter.
		toggleButtonShowCallsMissed.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				if(toggleButtonShowCallsMissed.isChecked()) {
					toggleButtonShowCallsMissed.setBackgroundResource(R.drawable.menu_recent_missed_selected);
					ShowMissed();
				} else {
					toggleButtonShowCallsMissed.setBackgroundResource(R.drawable.menu_recent_missed);
					ShowAll();
				}
			}
		});
		// Each digit key plays its tone and then inserts the digit. KeypadPress also forwards the
		// tone to a running call.
		keypad_1.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				PlaySound(dtmf1);
				KeypadPress('1');
			}
		});
		keypad_2.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				PlaySound(dtmf2);
				KeypadPress('2');
			}
		});
		keypad_3.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				PlaySound(dtmf3);
				KeypadPress('3');
			}
		});
		keypad_4.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				PlaySound(dtmf4);
				KeypadPress('4');
			}
		});
		keypad_5.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				PlaySound(dtmf5);
				KeypadPress('5');
			}
		});
		keypad_6.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				PlaySound(dtmf6);
				KeypadPress('6');
			}
		});
		keypad_7.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				PlaySound(dtmf7);
				KeypadPress('7');
			}
		});
		keypad_8.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				PlaySound(dtmf8);
				KeypadPress('8');
			}
		});
		keypad_9.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				PlaySound(dtmf9);
				KeypadPress('9');
			}
		});
		keypad_star.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				PlaySound(dtmf10);
				KeypadPress('*');
			}
		});
		// A long press on star acts like a click. Returning true consumes the event, so no click
		// follows it.
		keypad_star.setOnLongClickListener(new OnLongClickListener() {
			public boolean onLongClick(View view) {
				PlaySound(dtmf10);
				KeypadPress('*');
				return true;
			}
		});

		keypad_0.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				PlaySound(dtmf0);
				KeypadPress('0');
			}
		});
		// Outside a call, hash is accepted only when the number is empty or exactly "#". So "#"
		// then "#" gives "##", but a third press, or a press after "12", returns with no tone and
		// no insert. During a call every press goes through.
		keypad_hash.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				if(!Session.IsLoggedIn()) {
					MainActivity.ShowMessageWithOk(DialpadFragment.this, "", MainActivity.Error_Login); //$NON-NLS-1$
				} else {
					if(Session.IsCallInProgress()) {
						PlaySound(dtmf11);
						KeypadPress('#');
					} else {
						String numberDialled = ContactFilter.GetText();
						if(Strings.isNotNullAndNotEmpty(numberDialled) && !numberDialled.equalsIgnoreCase("#"))
							return;
						PlaySound(dtmf11);
						KeypadPress('#');
					}
				}
			}
		});

		keypad_add.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				KeypadAddContact(ContactFilter.GetText(), view);
			}
		});	

		// The flag makes HideKeyboard delay showing the tabs after a dial from this screen.
		buttonCall.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				recentsDialClicked = true;
				KeypadCall(ContactFilter.GetText(), view);
			}
		});

		
		buttonDelete.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				KeypadErase();
			}
		});

		// A long press on zero inserts '+' with no tone. HandleDTMF maps '+' (43) to -5, so no
		// tone is sent to a call either.
		keypad_0.setOnLongClickListener(new OnLongClickListener() {
			public boolean onLongClick(View view) {
				KeypadPress('+');
				return true;
			}
		});
		
		// A long press on delete clears the whole number and leaves dialling mode.
		buttonDelete.setOnLongClickListener(new OnLongClickListener() {
			public boolean onLongClick(View view) {
				PlaySound(delete);
				ContactFilter.SetText(""); //$NON-NLS-1$
				DisableDiallingMode();
				return true;
			}
		});
		
		view.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				//Empty click, will prevent from selecting Recents
			}
		});
		
		return view;	
	}
	
	/**
	 * Plays at full volume on both channels, priority 1, no loop, normal rate.
	 */
	protected void PlaySound(int soundId) {
		if(sounds != null)
			sounds.play(soundId, 1f, 1f, 1, 0, 1);
	}
	
	/**
	 * The result is the argument multiplied by screen density and rounded half up. At density 1.5,
	 * an input of 7 gives 10.5 + 0.5 = 11.
	 */
	public int GetDipsFromPixel(float pixels) {
	    // Get the screen's density scale
	    final float scale = getResources().getDisplayMetrics().density;
	    // Convert the dps to pixels, based on density scale
	    return (int) (pixels * scale + 0.5f);
	}
	
	protected static void HideSettings() {
		MainActivity.AnimateHideSettings(toggleButtonSettings, linearLayoutOptions, textViewTitle);
	}
	
	protected static void ShowSettings() {
		MainActivity.AnimateShowSettings(toggleButtonSettings, linearLayoutOptions, textViewTitle);
	}
	
	/**
	 * Chooses hide or show by the options panel's current visibility. It does nothing before the
	 * panel is bound.
	 */
	protected static void ToggleShowSettings() {
		if(linearLayoutOptions != null) {
			
			if(linearLayoutOptions.getVisibility() == View.VISIBLE) {
				HideSettings();
			} else {
				ShowSettings();
			}
		}
	}

	// Returns the keypad visibility after toggling
	public static int ToggleMinimizeDialpad() {
		// With no keypad bound, it reports GONE and changes nothing.
		if(linearLayoutKeypad == null) {
			return View.GONE;
		}
		
		if(IsDialpadMinimized()) {
			RestoreDialpad();
		} else {
			MinimizeDialpad();
		}
		return linearLayoutKeypad.getVisibility();
	}

	/**
	 * An unbound keypad counts as minimized, as does any visibility other than VISIBLE.
	 */
	public static boolean IsDialpadMinimized() {
		return linearLayoutKeypad == null || linearLayoutKeypad.getVisibility() != View.VISIBLE;
	}

	/**
	 * Hides the keypad and shows the empty-recents panel when the list has no call rows. It then
	 * switches the tab to its restore icon and "show" title.
	 */
	public static void MinimizeDialpad() {
		if(linearLayoutKeypad != null) {
			linearLayoutKeypad.setVisibility(View.GONE);
			if (expandableListViewRecents.getChildCount() <= 1) {
				relativeLayoutNoRecents.setVisibility(View.VISIBLE);
			}
			MainActivity.ShowTabDialpadRestore();
			MainActivity.SetTabBackground(tabShowKeypadImageView, MainActivity.dialpadRestore);
			tabShowKeypadTextViewTitle.setText(MainActivity.Text_Show_Dialpad);
		}
	}

	/**
	 * Mirror of MinimizeDialpad: shows the keypad, hides the empty-recents panel when there are no
	 * rows, and sets the minimise icon and "hide" title.
	 */
	public static void RestoreDialpad() {
		if(linearLayoutKeypad != null) {
			linearLayoutKeypad.setVisibility(View.VISIBLE);
			if (expandableListViewRecents.getChildCount() <= 1) {
				relativeLayoutNoRecents.setVisibility(View.GONE);
			}
			MainActivity.ShowTabDialpadMinimise();
			MainActivity.SetTabBackground(tabShowKeypadImageView, MainActivity.dialpadMinimise);
			tabShowKeypadTextViewTitle.setText(MainActivity.Text_Hide_Dialpad);
		}
	}

	/**
	 * ShowMissed and ShowAll only set the type filter; UpdateScreen reruns the query with it.
	 */
	public static void ShowMissed() {
		CallTypeConstraint = "Missed"; //$NON-NLS-1$
		
		UpdateScreen();
	}
	
	public static void ShowAll() {
		CallTypeConstraint = ""; //$NON-NLS-1$
		
		UpdateScreen();
	}
	
	/**
	 * Hides the main tabs, switches the search box to numeric input and forces the soft keyboard
	 * open for its window.
	 */
	protected static void ShowKeyboard() {
		if(editTextFilter != null) {
			MainActivity.HideTabs();
			editTextFilter.setInputType(InputType.TYPE_CLASS_NUMBER);
			InputMethodManager imm = (InputMethodManager) MainActivity.getInstance().getSystemService(Context.INPUT_METHOD_SERVICE);;
			imm.toggleSoftInputFromWindow(editTextFilter.getApplicationWindowToken(), InputMethodManager.SHOW_FORCED, 0);
		}
	}
	
	/**
	 * After a dial from this screen, the tabs reappear 500 ms later on a one-shot executor thread.
	 * Otherwise they reappear at once. Either way the soft keyboard is hidden.
	 */
	protected static void HideKeyboard() {
		if(editTextFilter != null) {
			if(recentsDialClicked) {
				recentsDialClicked = false;
				ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor();
				worker.schedule(new Runnable() {
					public void run() {
						MainActivity.ShowTabs();
					}
				}, 500, TimeUnit.MILLISECONDS);
				// Calling shutdown right after schedule still lets the pending delayed task run,
				// then ends the thread.
				worker.shutdown();
			} else {
				MainActivity.ShowTabs();
			}
			InputMethodManager imm = (InputMethodManager) MainActivity.getInstance().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(editTextFilter.getWindowToken(), 0);
		}
	}
	
	/**
	 * Opening search hides the title, the settings and missed-call toggles and the options panel,
	 * minimizes the keypad, then focuses the box and opens the keyboard. Closing it restores the
	 * toggles and keypad.
	 */
	public static void ToggleShowSearch() {
		if(!IsSearchVisible()) {
			linearLayoutOptions.setVisibility(View.GONE);
			textViewTitle.setVisibility(View.GONE);
			toggleButtonSettings.setVisibility(View.GONE);
			toggleButtonShowCallsMissed.setVisibility(View.GONE);
			MinimizeDialpad();
			linearLayoutFilter.setVisibility(View.VISIBLE);
			editTextFilter.requestFocus();
			ShowKeyboard();
		} else {
			HideKeyboard();
			toggleButtonSettings.setVisibility(View.VISIBLE);
			toggleButtonShowCallsMissed.setVisibility(View.VISIBLE);
			RestoreDialpad();
			linearLayoutFilter.setVisibility(View.GONE);
			// Clearing the text fires the text watcher, which empties FilterConstraint and reruns
			// the query.
			editTextFilter.setText(""); //$NON-NLS-1$
		}
	}
		
	/**
	 * The search toggle is unchecked even when search was already closed.
	 */
	protected void HideSearchBarIfVisible() {
		if(IsSearchVisible()) {
			ToggleShowSearch();
		}
		
		toggleButtonSearch.setChecked(false);
	}

	/**
	 * A stored country code of 0 means none is set. The prompt is shown with action 1 and the
	 * number is kept on ServerHub.callDetails. A true result tells the caller not to place the
	 * call.
	 */
	private static boolean PromptForCountryCode(String numberDialled) {
		boolean displayedPrompt = false;
		int countryCode = Preferences.getInt(Preference.CountryCode);
		if(countryCode == 0){
			MainActivity.ShowMessageAskForCountryCode(MainActivity.getInstance(), 1);
			displayedPrompt = true;
			ServerHub.callDetails.SetPhoneNumber(numberDialled);
		}
		return displayedPrompt;
	}

	/**
	 * Checks run in order and short-circuit: if the no-credit alert is shown, the country code is
	 * not checked. The call is created only when neither returns true.
	 */
	public void MakeCall(String numberDialled) {
		if (!MainActivity.AlertNoCredit(null, this, numberDialled) && !PromptForCountryCode(numberDialled)) {
			MainActivity.CreateCall(MainActivity.getInstance(), numberDialled, true);
		}
	}

	
	/**
	 * Any visibility other than GONE, including INVISIBLE, counts as visible.
	 */
	public static boolean IsSearchVisible() {
		return linearLayoutFilter != null && linearLayoutFilter.getVisibility() != View.GONE;
	}
	
	/**
	 * Only opens the confirmation dialog. ClearCallLogs runs from its Confirm.
	 */
	public static void DeleteRecents() {
		AlertDialogClearCallLogs alertDialog = new AlertDialogClearCallLogs(MainActivity.instance, null, MainActivity.Text_Erase_Call_History);
		alertDialog.Show();
	}
	
	protected static void ClearCallLogs() {
		AppDb db = AppDb.getInstance();
		// A null where clause deletes every row of the table.
		db.getWritableDatabase().delete("Recent_Calls", null, null); //$NON-NLS-1$
		GetRecentsByType();
		// ShowAll clears the type filter and queries again, so the list and badge match the
		// emptied table. The missed toggle is then reset to unchecked.
		ShowAll();
		toggleButtonShowCallsMissed.setChecked(false);
		toggleButtonShowCallsMissed.setBackgroundResource(R.drawable.menu_recent_missed);
	}
	
	public static void HideIconsDuringSearch() {    
		buttonDeleteRecents.setVisibility(View.GONE);
	} 

	public static void ShowIconsAfterSearch() {
		buttonDeleteRecents.setVisibility(View.VISIBLE);
	} 
	
	/**
	 * Refreshes the missed-calls badge and reruns the query, but only once the list view has been
	 * bound. Any exception is logged and not rethrown.
	 */
	public static void UpdateScreen() {
		try {
			if (expandableListViewRecents != null) {
				MainActivity.UpdateMissedCallsBadge();
				GetRecentsByType();
				if (recentCallsAdapter != null && dialpadFragment.getActivity()!=null) {			
					recentCallsAdapter.notifyDataSetChanged();
				}
			}
		} catch (Exception ex) {
			Session.logMessage(logTag, "Exception updating screen", ex); //$NON-NLS-1$
		}
	}

	/**
	 * Caches the display strings in static fields and loads the 15 sounds into a new SoundPool.
	 * Each load returns the ID that PlaySound later takes.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		AdUrl = getResources().getString(R.string.ad_url);
		Text_Call = getResources().getString(R.string.Text_Call);
		Text_Back = getResources().getString(R.string.Text_Back);
		
		getActivity().setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);	
		
		// Session.MaxStreams caps how many sounds play at once; the sounds use the music stream.
		sounds = new SoundPool(Session.MaxStreams, AudioManager.STREAM_MUSIC, 0);
		
		getActivity().setVolumeControlStream(AudioManager.STREAM_MUSIC);

		dtmf0 = sounds.load(getActivity(), R.raw.dtmf_0, soundPriority);
		dtmf1 = sounds.load(getActivity(), R.raw.dtmf_1, soundPriority);
		dtmf2 = sounds.load(getActivity(), R.raw.dtmf_2, soundPriority);
		dtmf3 = sounds.load(getActivity(), R.raw.dtmf_3, soundPriority);
		dtmf4 = sounds.load(getActivity(), R.raw.dtmf_4, soundPriority);
		dtmf5 = sounds.load(getActivity(), R.raw.dtmf_5, soundPriority);
		dtmf6 = sounds.load(getActivity(), R.raw.dtmf_6, soundPriority);
		dtmf7 = sounds.load(getActivity(), R.raw.dtmf_7, soundPriority);
		dtmf8 = sounds.load(getActivity(), R.raw.dtmf_8, soundPriority);
		dtmf9 = sounds.load(getActivity(), R.raw.dtmf_9, soundPriority);
		dtmf10 = sounds.load(getActivity(), R.raw.dtmf_10, soundPriority);
		dtmf11 = sounds.load(getActivity(), R.raw.dtmf_11, soundPriority);
		voice_quality = sounds.load(getActivity(), R.raw.voice_quality, soundPriority);
		toggle = sounds.load(getActivity(), R.raw.toggle, soundPriority);
		delete = sounds.load(getActivity(), R.raw.number_delete, soundPriority);
	}
	
	/**
	 * Callable from any thread: it posts an empty message, and updateHandler runs
	 * ChangeCallButtonText on the main thread. It does nothing before the call button is bound.
	 */
	public static void UpdateCallButton() {
		if(buttonCall != null) {    	    
			try{
				Message message = new Message();
				updateHandler.sendMessage(message);
			} catch (Exception e) {
				Session.logMessage("KeypadActivity", "Exception updating screen.", e); //$NON-NLS-1$ //$NON-NLS-2$
			}
		}
	}

	/**
	 * Bound to the main looper when the class loads, so its handleMessage always runs on the UI
	 * thread.
	 */
	final static Handler updateHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message message) { 
			ChangeCallButtonText();
		}
	};

	/**
	 * The call button's background depends on whether a call is in progress.
	 */
	protected static void ChangeCallButtonText() {
		if(Session.IsCallInProgress()) {
			buttonCall.setBackgroundResource(R.layout.dialpad_incall);
		} else {
			buttonCall.setBackgroundResource(R.drawable.tab_dialpad_call);
		}
	}

	/**
	 * Closes the soft keyboard and brings the tabs back before the fragment stops being
	 * interactive.
	 */
	@Override
	public void onPause() {
		HideKeyboard();
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();

		// Registers this instance for static code, then rebinds the keypad, filter and recents
		// widget references to this fragment's view.
		dialpadFragment = this;
		linearLayoutTabShowKeypad = (LinearLayout) getView().findViewById(R.id.linearLayoutTabShowKeypad);
		tabShowKeypadImageView = (ImageView) getView().findViewById(R.id.tabShowKeypadImageView);
		tabShowKeypadTextViewTitle = (TextView) getView().findViewById(R.id.tabShowKeypadTextViewTitle);
		
		linearLayoutTabsDialpad = (LinearLayout) getView().findViewById(R.id.linearLayoutTabsDialpad);
		buttonCall = (Button) getView().findViewById(R.id.tabDialpadCall);
		final Button buttonDelete = (Button) getView().findViewById(R.id.tabDialpadDelete);
		
		linearLayoutKeypad = (LinearLayout) getView().findViewById(R.id.linearLayoutKeypad);
		linearLayoutRecents = (LinearLayout) getView().findViewById(R.id.linearLayoutRecents);
		
		ContactFilter = (AbbeyContactFilter) getView().findViewById(R.id.viewAbbeyContactFilter);	
		ContactFilter.AllowTouchPhoneNumber(false);
				
		if(defaultContact == null) {
			defaultContact = Session.createRoundedBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.default_avatar));
		}
		
		linearLayoutFilter = (LinearLayout) getView().findViewById(R.id.linearLayoutFilter);
		editTextFilter = (EditText) getView().findViewById(R.id.editTextFilter);
		buttonClearSearch = (Button) getView().findViewById(R.id.buttonClearSearch);
		buttonCancelSearch = (Button) getView().findViewById(R.id.buttonCancelSearch);

		relativeLayoutNoRecents = (RelativeLayout)getView().findViewById(R.id.relativeLayoutNoRecents);
		expandableListViewRecents = (PatchedExpandableListView) getView().findViewById(R.id.expandableListViewRecents);
		
		expandableListViewRecents.setVerticalScrollBarEnabled(false);
		expandableListViewRecents.setHorizontalScrollBarEnabled(false);

		// Resets the missed-call count; clearing both texts then empties the search filter and the
		// dialled number.
		UserNotification.ResetMissedCalls();
		
		if(editTextFilter != null) {
			editTextFilter.setText(""); //$NON-NLS-1$
		}
		
		if(ContactFilter != null) {
			ContactFilter.SetText(""); //$NON-NLS-1$
		}
		
		// Enabling then disabling dialling mode shows the keypad and hides the empty-recents panel
		// when there are no rows. It then clears the flag, shows the recents, hides the dial tabs
		// and number view, and shows the main tabs.
		RestoreDialpad();
		EnableDiallingMode();
		DisableDiallingMode();
		linearLayoutOptions.setVisibility(View.GONE);
		textViewTitle.setVisibility(View.VISIBLE);
		GetRecentsByType();
		Session.isCallMode = true;
		ChangeCallButtonText();
		
		callQuality = Preferences.getInt(Preference.CallQuality);
	}
	
	/**
	 * Rebuilds the recents list from the database using both filters. It toggles the keypad, empty
	 * panel and recents section by the row count. Any failure is logged and not rethrown.
	 */
	protected static void GetRecentsByType() {
		try {
			// Detaching the adapter first means the list no longer holds an adapter over the
			// cursor that is about to be closed.
			expandableListViewRecents.setAdapter((ExpandableListAdapter)null);

			// The bucket expression floors each call's epoch seconds to a multiple of
			// SQLCallGroupingInterval. A call at 14:47:12 falls in the 14:00:00 bucket, so calls
			// to one number of one type within that hour form one row with their count. The newest
			// 100 rows are kept.
			String[] constraints = {"%" + CallTypeConstraint + "%", "%" + FilterConstraint + "%"};
			// Calls to the same number of the same type are grouped per interval
			final String callDetailsQuery = "SELECT _id, Type, Number, Date, Duration, Units, Data_Used, " +
											"COUNT(*),  datetime((strftime('%s',Date) / "+ SQLCallGroupingInterval + ") * "+ SQLCallGroupingInterval + ", 'unixepoch') interval " +
											" FROM " + "Recent_Calls" 
											+ " WHERE Type LIKE ? AND Number LIKE ? " + 
											"GROUP BY "+
											"Number" + ", " +
											"Type" + ", " +
											"interval " +
											"ORDER BY "+
											"Date" + " DESC LIMIT "+ maxEntries;
			db = AppDb.getInstance();	
			if(recentCallCursor != null) {
				recentCallCursor.close();
			}
			recentCallCursor  = db.getReadableDatabase().rawQuery(callDetailsQuery, constraints);
			int intResults = recentCallCursor.getCount();
			// With no rows, the empty panel and keypad are shown and the recents section is
			// hidden. With rows, recents show, and an open search bar leaves dialling mode instead
			// of forcing the keypad visible.
			if(intResults == 0) {
				relativeLayoutNoRecents.setVisibility(View.VISIBLE);
				linearLayoutKeypad.setVisibility(View.VISIBLE);
				ShowRecents(false);
			} else {	
				relativeLayoutNoRecents.setVisibility(View.GONE);
				ShowRecents(true);

				if(linearLayoutFilter.getVisibility() == View.VISIBLE) {
					DisableDiallingMode();
				} else {
					linearLayoutKeypad.setVisibility(View.VISIBLE);
				}
			}
			
			// The adapter needs the hosting activity, so the list is left without one while the
			// fragment is detached.
			if(dialpadFragment.getActivity()!=null){
				recentCallsAdapter = new RecentCallsAdapter(dialpadFragment.getActivity(), dialpadFragment.getActivity(), recentCallCursor);
				expandableListViewRecents.setAdapter(recentCallsAdapter);
				// Remembers the last expanded group and collapses it when a different group
				// expands.
				expandableListViewRecents.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
				    int previousGroup = -1;

				    @Override
				    public void onGroupExpand(int groupPosition) {
				        if(previousGroup != groupPosition) {
				        	expandableListViewRecents.collapseGroup(previousGroup);
				        }
				        previousGroup = groupPosition;
				    }
				});
			}
		} catch(Exception dbE) {
			Session.logMessage(logTag, "Error contacting Db", dbE); //$NON-NLS-1$
		}
	}
	
	/**
	 * Frees the loaded sounds before the fragment is destroyed.
	 */
	@Override
	public void onDestroy() {
		sounds.release();
		super.onDestroy();
	}

	/**
	 * Star maps to 10, hash to 11 and a digit to its value. Any other character gives a negative
	 * value, which is never sent. Tones go out only while a call is in progress.
	 */
	protected void HandleDTMF(char value) {
		int DTMF;
		
		if(value == '*')
			DTMF = 10;
		else if (value == '#')
			DTMF = 11;
		else
			DTMF = Integer.valueOf(value - CharNumberOffset);
		
		if(Session.IsCallInProgress() && DTMF >= 0) {
			CallActivity.SendDTMF(DTMF);
		}
	}
	
	protected static void ShowRecents(boolean show) {
		if(show)
			linearLayoutRecents.setVisibility(View.VISIBLE);
		else
			linearLayoutRecents.setVisibility(View.GONE);
	}
	
	/**
	 * The tone goes out before the length check. A number already at maxDialledDigits still sends
	 * tones but is not extended.
	 */
	protected void KeypadPress(char value) {
		HandleDTMF(value);
		
		ContactFilter.setVisibility(View.VISIBLE);
		if(ContactFilter.GetText().length() < maxDialledDigits) {			
			ContactFilter.InsertChar(value);
			if(Strings.isNullOrEmpty(ContactFilter.GetText())) {
				DisableDiallingMode();
			} else {
				EnableDiallingMode();
			}
		}
	}
	
	/**
	 * Dialling mode hides the recents and main tabs and shows the keypad, the dial tabs and the
	 * number view. The empty panel is hidden when there are no rows.
	 */
	protected static void EnableDiallingMode() {
		IsDiallingMode = true;
		ShowRecents(false);
		linearLayoutKeypad.setVisibility(View.VISIBLE);
		if (expandableListViewRecents.getChildCount() <= 1) {
			relativeLayoutNoRecents.setVisibility(View.GONE);
		}
		linearLayoutTabsDialpad.setVisibility(View.VISIBLE);
		ContactFilter.setVisibility(View.VISIBLE);
		MainActivity.HideTabs();
		
	}
		
	/**
	 * Leaving dialling mode shows the recents and main tabs and hides the dial tabs and number
	 * view. It does not change keypad visibility.
	 */
	protected static void DisableDiallingMode() {
		IsDiallingMode = false;
		ShowRecents(true);
		linearLayoutTabsDialpad.setVisibility(View.GONE);
		ContactFilter.setVisibility(View.GONE);
		MainActivity.ShowTabs();		
	}

	/**
	 * Removes one character and then picks the mode by what is left. Erasing the last character
	 * leaves dialling mode.
	 */
	protected void KeypadErase() {
		PlaySound(delete);
		ContactFilter.RemoveChar();
		if(Strings.isNullOrEmpty(ContactFilter.GetText())) {
			DisableDiallingMode();
		} else {
			EnableDiallingMode();
		}
	}

	/**
	 * Nothing happens without connectivity. A running call brings CallActivity back to the front,
	 * marked as a resumed call, before the number is examined.
	 */
	protected void KeypadCall(String numberDialled, View view){			
		if(Session.CheckConnectivity(getActivity())) {
			if(Session.IsCallInProgress()) {
				Intent intent = new Intent(view.getContext(), CallActivity.class);   

				intent.putExtra("ResumeCall", true); //$NON-NLS-1$

				startActivity(intent); 
			}
			// Numbers shorter than 3 characters are neither dialled nor treated as commands. If a
			// call is already running, the call screen is resumed first; a command is still
			// handled, but no second call is placed.
			if(ContactFilter.GetText().length() >= 3) {
				// Text after the prefix sets DtxSkip. "00003895" stores 5 and shows "5". The bare
				// prefix or non-numeric text shows the stored value instead. replace removes every
				// occurrence of the prefix, not only the leading one.
				if(numberDialled.startsWith(CommandDtxSuppress)) {
					String dtxSkipSetting = numberDialled.replace(CommandDtxSuppress, ""); //$NON-NLS-1$

					if(Strings.isNullOrEmpty(dtxSkipSetting)) {
						ContactFilter.SetText("" + Preferences.getInt(Preference.DtxSkip)); //$NON-NLS-1$
					} else {
						int dtxSkipValue;							
						try {
							dtxSkipValue = Integer.parseInt(dtxSkipSetting);
							Preferences.setInt(Preference.DtxSkip, dtxSkipValue);
							ContactFilter.SetText(dtxSkipSetting);
						} catch (NumberFormatException nfe) {
							ContactFilter.SetText("" + Preferences.getInt(Preference.DtxSkip)); //$NON-NLS-1$
						}
					}

				} else if(!Session.IsCallInProgress() && !MainActivity.AlertNoCredit(null, this, numberDialled) &&
						!PromptForCountryCode(view, numberDialled, 1)) {
					// Reached only with no call in progress and when neither the credit alert nor
					// the country-code prompt was shown. The dialled text is then saved as the
					// last number.
					MainActivity.CreateCall(getActivity(), numberDialled, true);
					Session.SetLastNumberDialled(ContactFilter.GetText());
				} 
			}
		}
	}
	
	/**
	 * Same check as the static version, but it prompts on this fragment's activity with the
	 * caller's action code.
	 */
	protected boolean PromptForCountryCode(View view, String numberDialled, int action) {
		boolean displayedPrompt = false;
		int countryCode = Preferences.getInt(Preference.CountryCode);
		if(countryCode == 0){
			MainActivity.ShowMessageAskForCountryCode(getActivity(), action);
			displayedPrompt = true;
			ServerHub.callDetails.SetPhoneNumber(numberDialled);
		}
		return displayedPrompt;
	}

	/**
	 * During a call this does nothing. Otherwise it marks contacts as changed and opens the system
	 * contact insert screen with the number filled in, but only if some activity can handle that
	 * intent.
	 */
	protected void KeypadAddContact(String numberDialled, View view) {
		if(!Session.IsCallInProgress()) {
			Session.contactsChanged = true;
			Intent newContactIntent = new Intent(Intent.ACTION_INSERT);
			newContactIntent.setType(ContactsContract.Contacts.CONTENT_TYPE);
			newContactIntent.putExtra(ContactsContract.Intents.Insert.PHONE, numberDialled);
			
			if(MainActivity.CanHandleIntent(newContactIntent)) {
				startActivityForResult(newContactIntent, Session.PICK_CONTACT_CODE);
			}
		}
	}
	
	/**
	 * Confirmation dialog whose OK button reads as delete. Confirm clears the call log after the
	 * base handling, and Cancel only does the base handling.
	 */
	protected static class AlertDialogClearCallLogs extends AlertDialogConfirmCancel {
		public AlertDialogClearCallLogs(Activity currentActivity, String title, String message) {
			super(currentActivity, title, message);
			
			buttonOk.setText(MainActivity.Text_Delete);
		}

		@Override 
		public void Confirm() {
			super.Confirm();
			ClearCallLogs();
		}

		@Override
		public void Cancel() {
			super.Cancel();
		}
	}
	
	public interface RefreshListener {
	    public void Refresh();
	}
	
}
