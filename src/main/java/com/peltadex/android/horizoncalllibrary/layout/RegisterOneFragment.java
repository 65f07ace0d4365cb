/*
 * Drives the first registration screen, which collects the user's country and phone number and
 * starts a registration request once the terms toggle is on. onCreateView loads three parallel
 * country lists, wires the views and gets the telephony service. onResume then picks a country
 * index and fills the country views, and the number field when it is empty. The Next button is
 * checked twice: a text watcher checks the length, and the click handler checks it again. A
 * successful registration stores its values on NewRegisterActivity and moves that activity to its
 * second step.
 */
package com.peltadex.android.horizoncalllibrary.layout;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;
import android.widget.ViewFlipper;

import com.peltadex.android.horizoncalllibrary.AppStrings;
import com.peltadex.android.horizoncalllibrary.Preference;
import com.peltadex.android.horizoncalllibrary.Preferences;
import com.peltadex.android.horizoncalllibrary.R;
import com.peltadex.android.horizoncalllibrary.Strings;
import com.peltadex.android.horizoncalllibrary.asynctask.RegisterTask;
import com.peltadex.android.horizoncalllibrary.dialogs.AlertDialogError;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class RegisterOneFragment extends Fragment
{
	public final static int ChooseCountryRequest = 10001;
	public final static String EXTRA_SELECTION = "EXTRA_SELECTION";
	protected static String Text_Enter_Phone_Number;
	protected static String Text_Next;
	protected static CountryCodeHelper cch;
	/**
	 * GetNumberAndCountryCode strips '+' only from line numbers of at most this many characters,
	 * so a 17-character number keeps it.
	 */
	protected static int maxDigits = 16;
	/**
	 * onCreateView overwrites this from an integer resource, and both the watcher and the click
	 * handler compare the typed length against it with >=.
	 */
	protected static int MinPhoneNumberLength = 7;
	
	/**
	 * Being static, this is shared by every instance. CountryCodeHelper sets it in onCreateView,
	 * and onResume falls back to it when no country was chosen and the SIM country is not found.
	 */
	protected static int defaultIndex = 0;
	/**
	 * -1 means no country has been chosen. Any other value is an index into the country lists and
	 * takes priority over the SIM country in onResume.
	 */
	protected static int selectedIndex = -1;
	
	protected Button buttonNext;
	protected EditText editTextNumber;
	protected TelephonyManager telephonyManager;
	protected RelativeLayout relativeLayoutLocation;
	protected TextView textViewCountryCode;
	protected TextView textViewCountryName;
	protected TextView textViewNumberCountryCode;
	protected ToggleButton toggleButtonAgree;
	protected TextView textViewViewEula;
	protected ViewFlipper viewFlipperAdverts;
	
	/**
	 * CountryCodeHelper.ReadCountryCodes fills these three lists together, so one index gives a
	 * country's dial code, name and ISO code.
	 */
	protected List<String> countryCodes = new ArrayList<String>();
	protected List<String> countryList = new ArrayList<String>();
	protected List<String> countryIsoList = new ArrayList<String>();
	
	public RegisterOneFragment()
	{
	}
	
	public static void SetSelectedIndex(int selected)
	{
		selectedIndex = selected;
	}
	
	/**
	 * Looks up the upper-cased SIM country ISO in countryIsoList and returns -1 when it is absent;
	 * it relies on telephonyManager having been set in onCreateView.
	 */
	protected int GetCountryCodeIndex()
	{
		String iso = telephonyManager.getSimCountryIso().toUpperCase(Locale.getDefault());
		int index = -1;
		
		if (iso != null)
		{
			index = countryIsoList.indexOf(iso);
		}
		
		return index;
	}
	
	/**
	 * The chosen country wins, then the SIM country, then defaultIndex. For example, with
	 * selectedIndex -1 and a SIM ISO missing from the list, GetCountryCodeIndex gives -1 and
	 * defaultIndex is shown.
	 */
	@Override
	public void onResume()
	{
		super.onResume();
		
			int index;
			
			if (selectedIndex == -1)
			{
				index = GetCountryCodeIndex();
				
				if (index < 0)
				{
					index = defaultIndex;
				}
			}
			else 
			{
				index = selectedIndex;
			}
			
			// Runs before the country views are filled, and fills the number field with the
			// line number only while the field is still empty.
			if (editTextNumber.getText().length() == 0)
			{
				GetNumberAndCountryCode(index);
			}
			
			Preferences.getBoolean(Preference.RegisterInProgress);
			
			String countryName = countryList.get(index);
			String countryCode = countryCodes.get(index);
			
			textViewCountryName.setText(countryName);
			textViewCountryCode.setText(countryCode);
			textViewNumberCountryCode.setText(countryCode);
			
			
	}
	
	
	protected void StartRegister(String voucherCode, String countryCode, String phoneNumber)
	{
		FragmentOneRegisterTask task = new FragmentOneRegisterTask(voucherCode, countryCode, phoneNumber);
		task.Execute();
		
	}
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{		
		View view = inflater.inflate(R.layout.register_1, container, false);
		
		MinPhoneNumberLength = getActivity().getResources().getInteger(R.integer.Preference_Min_Phone_Number_Size);
		Text_Next = getActivity().getResources().getString(R.string.Text_Registration_1_Submit);
		Text_Enter_Phone_Number = getActivity().getResources().getString(R.string.Text_Registration_1_Hint_Enter_Phone_Number);
		
		textViewCountryName = (TextView) view.findViewById(R.id.textViewCountryName);
		textViewCountryCode = (TextView) view.findViewById(R.id.textViewCountryCode);
		textViewNumberCountryCode = (TextView) view.findViewById(R.id.textViewNumberCountryCode);
		textViewViewEula = (TextView) view.findViewById(R.id.textViewViewEula);
		editTextNumber = (EditText) view.findViewById(R.id.editTextNumber);
		buttonNext = (Button) view.findViewById(R.id.buttonNext);
		toggleButtonAgree = (ToggleButton) view.findViewById(R.id.toggleButtonAgree);
		viewFlipperAdverts = (ViewFlipper) view.findViewById(R.id.viewFlipperAdverts);
		
		viewFlipperAdverts.setInAnimation(getActivity(), R.anim.flipper_slide_in_right);
		viewFlipperAdverts.setOutAnimation(getActivity(), R.anim.flipper_slide_out_left);
		
		CountryCodeHelper cch = new CountryCodeHelper();
		cch.ReadCountryCodes(getActivity(), countryCodes, countryList, countryIsoList);
		
		defaultIndex = cch.GetDefaultIndex();
		textViewCountryName.setText(countryList.get(defaultIndex));
		textViewCountryCode.setText(countryCodes.get(defaultIndex));
		
		// Only afterTextChanged acts: it enables the button with the submit text from
		// MinPhoneNumberLength characters up, and otherwise disables it and shows the hint.
		editTextNumber.addTextChangedListener(new TextWatcher(){
			   public void afterTextChanged(Editable s){
			    // enable the button only once the number is long enough
				   if (s.length() >= MinPhoneNumberLength)
				   {
					   buttonNext.setEnabled(true);
						 buttonNext.setText(Text_Next);
				   }
				   else
				   {
					   buttonNext.setEnabled(false);
					   buttonNext.setText(Text_Enter_Phone_Number);
				   }
			   }

			   @Override
			   public void beforeTextChanged(CharSequence s, int start,
			     int count, int after)
			   {
			        
			   }

			   @Override
			   public void onTextChanged(CharSequence s, int start, int before,
			     int count)
			   {
			        
			   }
			  });
		
		buttonNext.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				String phoneNumber = editTextNumber.getText().toString();
				
				// The length is checked again here, then the terms toggle; a failed check shows a
				// toast or dialog and nothing is sent.
				if (phoneNumber.length() >= MinPhoneNumberLength)
				{
					String countryCode = textViewCountryCode.getText().toString();
					
					if (toggleButtonAgree.isChecked())
					{
						StartRegister("", countryCode, phoneNumber);
					}
					else
					{
						AlertDialogError alertDialog = new AlertDialogError(getActivity(), "", AppStrings.Error_Accept_Terms_And_Conditions);
						alertDialog.Show();
					}
				}
				else
				{
					NewRegisterActivity.ShowToast(getActivity(), R.string.Error_Phone_Number_Too_Short);
				}
			}
		});
		
		relativeLayoutLocation = (RelativeLayout) view.findViewById(R.id.relativeLayoutLocation);
		relativeLayoutLocation.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				Intent intent = new Intent(getActivity(), RegisterCountryPicker.class);
		        
				// The picked country comes back under ChooseCountryRequest, and SetSelectedIndex
				// stores a choice that the next onResume reads.
				startActivityForResult(intent, ChooseCountryRequest);
			}
		});
		
		textViewViewEula.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				MainActivity.ShowEULAPage(getActivity());
			}
		});
		
    	telephonyManager = (TelephonyManager) getActivity().getBaseContext().getSystemService(Context.TELEPHONY_SERVICE);
    	
    	
    	return view;
	}
	
	/**
	 * Fills the number field with the device line number, minus the country's dial code. For
	 * example, with dial code "44" and line number "+447700900123", the '+' is removed and then
	 * the leading "44" is cut, leaving "7700900123". A null line number leaves the field
	 * unchanged, but the dial code view is still set.
	 */
	protected void GetNumberAndCountryCode(int index)
	{
		String countryCode = countryCodes.get(index);
		String phone = telephonyManager.getLine1Number();
		if (!Strings.isNullOrEmpty(phone))
		{
			if (phone.length() <= maxDigits)
			{
				phone = telephonyManager.getLine1Number().replace("+", "");
			}
		}
		
		if (phone != null)
		{
			if (phone.startsWith(countryCode))
			{
				phone = phone.replaceFirst(countryCode, "");
			}
			
			editTextNumber.setText(phone);
		}
		
		textViewCountryCode.setText(countryCode);
	}
	
	/**
	 * OnSuccessfulRegister reads voucherCode, prefix and phoneNumber, which are not declared here
	 * and so come from RegisterTask.
	 */
	protected class FragmentOneRegisterTask extends RegisterTask
	{
		public FragmentOneRegisterTask(String voucherCode, String prefix, String phoneNumber)
		{
			super(getActivity(), voucherCode, prefix, phoneNumber);
		}
		
		/**
		 * Marks registration as in progress in preferences and copies the values into
		 * NewRegisterActivity's static fields. It then asks the host to show step two, and the
		 * cast requires the host to be a NewRegisterActivity.
		 */
		protected void OnSuccessfulRegister()
		{
			Preferences.setBoolean(Preference.RegisterInProgress, true);
			NewRegisterActivity.VoucherCode = voucherCode;
			NewRegisterActivity.Prefix = prefix;
			NewRegisterActivity.PhoneNumber = phoneNumber;
			
			NewRegisterActivity registerActivity = (NewRegisterActivity) getActivity();
			registerActivity.ShowRegisterTwo(true);
		
		}
	}
}
