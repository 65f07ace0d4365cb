/*
 * Shows the user's credit balance and offers up to three top-up routes, each button shown or
 * hidden by its own boolean preference. onCreate binds the views into static fields and reads the
 * host and page strings that InstantTopUp later joins into a browser URL, so onCreate must run
 * before any button is used. The in-app and voucher routes start their own screens and close this
 * one. Three main-looper handlers let other threads refresh the balance text or show a message
 * dialog, all through the static fields and the static instance.
 */
package com.peltadex.android.horizoncalllibrary.layout;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.peltadex.android.horizoncalllibrary.Preference;
import com.peltadex.android.horizoncalllibrary.Preferences;
import com.peltadex.android.horizoncalllibrary.R;
import com.peltadex.android.horizoncalllibrary.dialogs.AlertDialogOk;
import com.peltadex.android.horizoncalllibrary.network.ServerHub;

public class SelectTopUpActivity extends HorizonActivity
{

	/*******************************
	 * Local Variables
	 ******************************/
	protected static String Host;
	protected static String GPC_Page;

	protected static Button buttonBack;
	protected static Button buttonGoogleInAppPurchases;
	protected static Button buttonSendVoucher;
	protected static Button buttonInstantTopUp;

	protected static TextView textViewCurrentBalanceAmount;

	protected static SelectTopUpActivity instance;

	/**
	 * Ignores the message contents and re-reads the display string from ServerHub.userInfo, so a
	 * sender only needs to post an empty message; it relies on onCreate having set
	 * textViewCurrentBalanceAmount.
	 */
	public static final Handler displayedBalanceHandler = new Handler(Looper.getMainLooper())
	{
		@Override
		public void handleMessage(Message msg)
		{
			textViewCurrentBalanceAmount.setText(ServerHub.userInfo.GetCreditDisplay());
		}
	};

	{
		// Set in an instance initializer, so each new screen carries its own value.
		activityType = "M";
	}

	/*******************************
	 * Class overrides
	 *******************************/
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.select_topup);

		// Kept so the static ShowMessageWithOk can build a dialog against the live screen.
		instance = this;

		textViewCurrentBalanceAmount = (TextView) findViewById(R.id.textViewCurrentBalanceAmount);

		Host = getString(R.string.activation_host);
		GPC_Page = getString(R.string.gpc_page);

		buttonBack = (Button) findViewById(R.id.buttonBack);
		buttonGoogleInAppPurchases = (Button) findViewById(R.id.buttonGoogleInAppPurchases);
		buttonSendVoucher = (Button) findViewById(R.id.buttonSendVoucher);
		buttonInstantTopUp = (Button) findViewById(R.id.buttonInstantTopUp);

		// remove buttons that dont apply.

		boolean usesInAppPurchases = Preferences.getBoolean(Preference.AllowInAppPurchases);

		if (usesInAppPurchases)
		{
			buttonGoogleInAppPurchases.setVisibility(View.VISIBLE);
		}
		else
		{
			buttonGoogleInAppPurchases.setVisibility(View.GONE);
		}

		boolean usesVoucherTopUp = Preferences.getBoolean(Preference.AllowVoucherTopUp);

		if (usesVoucherTopUp)
		{
			buttonSendVoucher.setVisibility(View.VISIBLE);
		}
		else
		{
			buttonSendVoucher.setVisibility(View.GONE);
		}

		boolean usesGpc = Preferences.getBoolean(Preference.UsesGlobalPhoneCredit);

		if (usesGpc)
		{
			buttonInstantTopUp.setVisibility(View.VISIBLE);
		}
		else
		{
			buttonInstantTopUp.setVisibility(View.GONE);
		}

		buttonBack.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				finish();
			}
		});

		buttonGoogleInAppPurchases.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				ShowGoogleBilling();
			}
		});

		buttonSendVoucher.setOnClickListener(new View.OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				ShowVoucherTopUp();
			}
		});
		
		buttonInstantTopUp.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// Opens the top-up page first, then closes this screen so Back does not return
				// here.
				InstantTopUp();
				finish();
			}
		});

	}

	@Override
	protected void onResume()
	{
		super.onResume();

		// show latest balance
		textViewCurrentBalanceAmount.setText(ServerHub.userInfo.GetCreditDisplay());

	}

	protected void InstantTopUp()
	{
		long phoneNumber = Preferences.getLong(Preference.UserExt);

		String title = getResources().getString(R.string.Text_Top_Up);
		// With an extension of 1234 the URL ends in ?userextension=1234; Host and GPC_Page are set
		// in onCreate, so calling this before onCreate would put the text null into the URL.
		String url = "https://" + Host + GPC_Page + "?userextension=" + phoneNumber;

		MainActivity.OpenBrowser(this, title, url);
	}

	protected static final Handler resultHandler = new Handler(Looper.getMainLooper())
	{
		@Override
		public void handleMessage(Message message)
		{
			String text = (String) message.obj;
			SelectTopUpActivity.ShowMessageWithOk(text);
		}
	};

	protected void UpdateResult(String result)
	{
		// Hands the text to resultHandler so the dialog is built on the main thread, whatever
		// thread calls this.
		Message message = new Message();
		message.obj = result;
		resultHandler.sendMessage(message);
	}

	public static void ShowMessageWithOk(String message)
	{
		// Does nothing when no screen has been created yet, so early results are dropped without
		// notice.
		if (instance != null)
		{
			AlertDialogOk alertDialogOk = new AlertDialogOk(instance, "", message);
			alertDialogOk.Show();
		}
	}

	protected void ShowGoogleBilling()
	{
		Intent billingIntent = new Intent(this, GoogleInAppPurchasesActivity.class);
		billingIntent.putExtra("EXTRA_COMPLETE_PURCHASE", false);
		startActivity(billingIntent);
		finish();
	}
	
	protected void ShowVoucherTopUp()
	{
		
		Intent billingIntent = new Intent(this, VoucherTopUpActivity.class);
		
		startActivity(billingIntent);
		finish();
		
	}

	public void BackButtonClick(View view)
	{
		finish();
	}

	static final Handler balanceHandler = new Handler(Looper.getMainLooper())
	{
		@Override
		public void handleMessage(Message message)
		{
			String text = (String) message.obj;
			textViewCurrentBalanceAmount.setText(text);
		}
	};

	protected void UpdateBalance(float amount)
	{
		Message message = new Message();
		// The new total is the current balance plus amount, multiplied by 100 before it is stored:
		// current 2.5 and amount 1 give 3.5, passed on as 350. The display string is then read
		// back and posted to balanceHandler so the view is updated on the main thread.
		float current = ServerHub.userInfo.GetCreditBalance();

		float newAmount = (current + amount);

		ServerHub.userInfo.SetCreditBalance(newAmount * 100.0f);

		message.obj = ServerHub.userInfo.GetCreditDisplay();
		balanceHandler.sendMessage(message);
	}
}
