/*
 * Lets the user redeem a voucher code for call credit and shows the current balance. A tap on the
 * send button runs ProcessVoucher, which signs the query with the terminal pins from Preferences
 * and sends it over HTTPS while a progress dialog is shown. WebRequestTopUp parses the reply,
 * updates the balance in ServerHub.userInfo and cancels the dialog. The static handlers run on the
 * main looper and write to the static views, so they act on whichever instance last ran onCreate.
 */
package com.peltadex.android.horizoncalllibrary.layout;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.peltadex.android.horizoncalllibrary.Preference;
import com.peltadex.android.horizoncalllibrary.Preferences;
import com.peltadex.android.horizoncalllibrary.R;
import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.Strings;
import com.peltadex.android.horizoncalllibrary.dialogs.AlertDialogOk;
import com.peltadex.android.horizoncalllibrary.network.ServerHub;
import com.peltadex.android.horizoncalllibrary.network_v2.WebRequest;
import com.peltadex.android.horizoncalllibrary.protocol.LibSec;
import com.peltadex.android.horizoncalllibrary.support.Convert;

import java.net.URI;
import java.net.URISyntaxException;
import java.security.NoSuchAlgorithmException;

/**
 * Views and resource strings are held in static fields so the static handlers and
 * ShowMessageWithOk can reach them without an instance reference.
 */
public class VoucherTopUpActivity extends HorizonActivity {
	protected static String TopUpPage;
	private static final String logTag = VoucherTopUpActivity.class.getName();
	protected static String ActivationHost;
	protected static int ActivationPort;
	protected static String Host;
	protected static String Error_Invalid_Voucher_Format;
	protected static String Text_Please_Wait;
	protected static Button buttonBack;
	protected static Button buttonSendVoucher;

	protected static TextView textViewCurrentBalanceAmount;
	protected TextView textViewEmailLabel;
	protected static TextView textViewVoucherResult;
	protected EditText editTextEmail;

	protected static EditText editTextVoucherCode;
	
	protected Spinner spinnerTopUpAmount;
    protected static String Text_Top_Up_PIN_Invalid;

	private LinearLayout linearLayoutDummyFocus;
	
	{
		activityType = "T";
	}
	protected ProgressDialog progress;
	/**
	 * Set in onCreate; ShowMessageWithOk does nothing while it is null.
	 */
	protected static VoucherTopUpActivity instance = null;

    @Override
	public void onCreate(Bundle savedInstanceState) {	
    	super.onCreate(savedInstanceState);
		setContentView(R.layout.voucher_topup);
		instance = this;

		
		textViewCurrentBalanceAmount = (TextView) findViewById(R.id.textViewCurrentBalanceAmount);
		
		Host = getString(R.string.activation_host);
		
		Error_Invalid_Voucher_Format = getString(R.string.Error_Invalid_Voucher_Format);
		Text_Please_Wait = getString(R.string.Text_Please_Wait);
		Text_Top_Up_PIN_Invalid = getResources().getString(R.string.Text_Top_Up_PIN_Invalid);
		
		editTextVoucherCode = (EditText) findViewById(R.id.editTextVoucherCode);
		linearLayoutDummyFocus = (LinearLayout) findViewById(R.id.linearLayoutDummyFocusTopUp);
		
		buttonBack = (Button) findViewById(R.id.buttonBack);
        buttonSendVoucher = (Button) findViewById(R.id.buttonSendVoucher);
        ActivationHost = getResources().getString(R.string.activation_host);
        TopUpPage = getResources().getString(R.string.topup_page);

    	// A port string that is not an integer falls back to 443, the default HTTPS port.
    	try{
    		String portString = getResources().getString(R.string.activation_port);
        	ActivationPort = Integer.parseInt(portString);    			
    	}catch(Exception ex){
    		Session.logMessage(logTag, "Invalid actiavtion port number. Using default 443.", ex);
    		ActivationPort = 443;
    	}
        
        buttonBack.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
        
        buttonSendVoucher.setOnClickListener(new Button.OnClickListener() {

			public void onClick(View v) {
				ProcessVoucher();
				
			}
	
		});
        
        // Gaining focus wipes the field, so each new entry starts from an empty box.
        editTextVoucherCode.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus){
					editTextVoucherCode.setText("");
				}
				
			}
		});
	}
    
	@Override
	protected void onResume() {
		super.onResume();
		textViewCurrentBalanceAmount.setText(ServerHub.userInfo.GetCreditDisplay());
		
		// Focus moves to the dummy layout so the voucher field does not hold focus after a resume;
		// the next tap gives it focus again, which clears the old text.
		editTextVoucherCode.clearFocus();
		linearLayoutDummyFocus.requestFocus();
	}

    public static final Handler	displayedBalanceHandler	= new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			textViewCurrentBalanceAmount.setText(ServerHub.userInfo.GetCreditDisplay());												
		}
	};
    
    /**
     * Posts to the main looper, so UpdateResult can be called from any thread and the dialog is
     * still built on the UI thread.
     */
    protected static final Handler resultHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message message) {
			String text = (String)message.obj;
			ShowMessageWithOk(text);
		}
	};
	
	
	/**
     * Shows the balance text carried by the message.
     */
    static final Handler balanceHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message message) {
        	String text = (String)message.obj;
        	textViewCurrentBalanceAmount.setText(text);
        }
    };
    

    /**
     * The no-argument Handler binds to the looper of the thread that first loads this class.
     */
    protected static final Handler clearVoucherHandler = new Handler(){

    	@Override
		public void handleMessage(Message message) {
    		editTextVoucherCode.setText("");
    	}
    };
    
    protected void UpdateResult(String result) {
        Message message = new Message();
        
        message.obj = result;
        resultHandler.sendMessage(message);
	}
    
    protected class WebRequestTopUp extends WebRequest {

		public WebRequestTopUp(Activity activity, URI url) {

			super(activity, url);

		}

		

		/**
		 * Runs when the reply arrives: shows the parsed message, then AfterTopUp(0) cancels the
		 * progress dialog and refreshes the balance display through UpdateBalance.
		 */
		@Override

		protected void HandleResponse(String response) {

			String message = ParseResponse(response);

			ShowMessageWithOk(message);

			// ParseResponse has already added a SUCCESS amount to the balance; this only shows it.

		

			AfterTopUp(0);

		}

		protected void AfterTopUp(float topupAmount){

			if(VoucherTopUpActivity.this.progress != null){

				VoucherTopUpActivity.this.progress.cancel();

			}

			VoucherTopUpActivity.this.UpdateBalance(topupAmount);

		}

		/**
		 * The response is split on ';' into a code, a message, and on SUCCESS an amount. Any code
		 * other than an empty one reads the second field, which is empty when the reply has only
		 * one field.
		 */
		protected String ParseResponse(String response) {

			String[] responseParts = response.split(";");
			if (responseParts.length < 2) {
				responseParts = new String[] { responseParts.length > 0 ? responseParts[0] : "", "" };
			}

			String message = "";



			// Pull the code out of the response string which is the first parameter

			String code = responseParts[0];

			if (code.equalsIgnoreCase("")) {

				message = Error_Server_Error;

			}

			else if (code.equalsIgnoreCase("WAIT")) {

				VoucherTopUpActivity.this.ClearVoucherCode();

				message = responseParts[1];

			}

			else if (code.equalsIgnoreCase("SUCCESS")) {

				if (responseParts.length > 2) {

					try {

						// The code is cleared before the amount is parsed, so a non-numeric amount
						// still clears it while the balance stays unchanged.
						VoucherTopUpActivity.this.ClearVoucherCode();

						String topupAmount = responseParts[2];



						int amount = Integer.parseInt(topupAmount);

						float currentBalance = ServerHub.userInfo.GetCreditBalance();

						currentBalance *= 100;

						currentBalance += amount;

						ServerHub.userInfo.SetCreditBalance(currentBalance);



					}

					catch (NumberFormatException ex) {

						Session.logMessage(logTag, "TopUp Value was not a number", ex);

					}

				}



				message = responseParts[1];

			}

			else {

				message = responseParts[1];

			}

			return message;

		}

	}
    

	/**
	 * Returns early when there is no connectivity or the code is empty; otherwise it builds the
	 * signed URL, sends it and shows a progress dialog.
	 */
	public void ProcessVoucher() {
		try {
			// Check connectivity and the entered voucher code
			if (!Session.CheckConnectivity(VoucherTopUpActivity.this)){
				return;
			}
			
			if(Strings.isNullOrEmpty(editTextVoucherCode.getText().toString())){
				this.UpdateResult(Text_Top_Up_PIN_Invalid);
				return;
			}
		}
		catch (NumberFormatException ex) {
			ShowMessageWithOk(Text_Top_Up_PIN_Invalid);
			return;
		}

		

		long user = Preferences.getLong(Preference.UserExt);
		String terminalId = Preferences.getString(Preference.TerminalID);
		long ip1 = Preferences.getLong(Preference.TerminalPin1);
		long ip2 = Preferences.getLong(Preference.TerminalPin2);
		long ip3 = Preferences.getLong(Preference.TerminalPin3);
		final WebRequestTopUp webRequest ;
		String voucherCode = editTextVoucherCode.getText().toString();
		try {

			// The signature covers exactly this string with a leading "?", so the parameter order
			// and the sig parameter going last must be kept.
			String urlParameters = "cli=" + user + "&vc=" + voucherCode + "&tid=" + terminalId;

			// Sign the query string
			byte[] signature = LibSec.CreateSignature("?" + urlParameters, ip1, ip2, ip3);
			String signatureString = Convert.ByteArrayToHex(signature);

			// Add the encoded signature to the parameter list
			String signatureParam = "sig=" + signatureString;
			urlParameters += "&" + signatureParam;

			// Newlines are stripped from the query before the URI is built; the user-info and
			// fragment parts are passed as empty strings.
			URI url = new URI("https", "", ActivationHost, ActivationPort,
					TopUpPage, urlParameters.replaceAll("\n", ""), "");
			
			webRequest= new WebRequestTopUp(this, url);
			webRequest.Send(null);
			progress = new ProgressDialog(this);
            progress.setIndeterminate(true);
            progress.setMessage(getResources().getString(R.string.Text_Please_Wait));
            // Dismissing the dialog stops the pending request. The final webRequest local lets the
            // listener refer to it.
            progress.setOnDismissListener(new DialogInterface.OnDismissListener() {
			    public void onDismiss(DialogInterface dialog) {
			    	if(webRequest != null){
			    		webRequest.StopLoading();
			    	}
			    }
			});
            progress.show();
		}
		
		catch (URISyntaxException ex) {
			Session.logMessage(logTag, "Invalid URI", ex);
		}
		catch (NoSuchAlgorithmException ex) {
			Session.logMessage(logTag, "Hash alrorithm not found", ex);
		}
	}
	
	/**
	 * Static so the handlers can call it; it builds the dialog on the last created instance.
	 */
	public static void ShowMessageWithOk(String message){
		if(instance != null){
			final AlertDialogOk alertDialogOk = new AlertDialogOk(instance, "", message);

			alertDialogOk.Show();
		}
	}
	
	public void BackButtonClick(View view) {
		finish();
	}
	
	/**
	 * Reads the balance, adds the amount and stores the sum times 100, then posts the display text
	 * to balanceHandler so the label is set on the main thread.
	 */
	protected void UpdateBalance(float add) {
    	 Message message = new Message();
    	 float currentBalance = ServerHub.userInfo.GetCreditBalance();
    	 currentBalance += add;
    	 ServerHub.userInfo.SetCreditBalance(currentBalance*100);
    	 message.obj = ServerHub.userInfo.GetCreditDisplay();
         balanceHandler.sendMessage(message);
	}
	
	/**
	 * Sent through a handler so WebRequestTopUp can clear the field while it parses the reply.
	 */
	protected void ClearVoucherCode() {
   	 	Message message = new Message();
        clearVoucherHandler.sendMessage(message);
	}
	
	/**
	 * Opens the in-app purchase screen and closes this one, so Back does not return here.
	 */
	protected void ShowGoogleBilling(){
		Intent googleBillingIntent = new Intent(VoucherTopUpActivity.this, GoogleInAppPurchasesActivity.class);
		startActivity(googleBillingIntent);
		finish();
	}
}
