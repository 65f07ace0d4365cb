/*
 * Lists the in-app products named in preferences and runs purchases through the Play billing
 * service that onCreate binds. When the service connects, serviceConnection either queries product
 * details for the list or, if EXTRA_COMPLETE_PURCHASE was true, processes purchases the user
 * already owns. Tapping a row calls PurchaseItem, whose buy flow comes back to onActivityResult.
 * Each purchase, new or already owned, becomes a NotifyGEConsumeProduct task that shows a progress
 * dialog and consumes the token on an OK response. The billing service, views and adapter are
 * static, so they are shared through the class rather than held per instance.
 */
package com.peltadex.android.horizoncalllibrary.layout;

import android.app.Activity;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.android.vending.billing.IInAppBillingService;
import com.peltadex.android.horizoncalllibrary.Preference;
import com.peltadex.android.horizoncalllibrary.Preferences;
import com.peltadex.android.horizoncalllibrary.R;
import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.Strings;
import com.peltadex.android.horizoncalllibrary.billing.GoogleProduct;
import com.peltadex.android.horizoncalllibrary.billing.NotifyGEGoogleInAppPurchaseTask;
import com.peltadex.android.horizoncalllibrary.billing.PurchasedGoogleProduct;
import com.peltadex.android.horizoncalllibrary.dialogs.AlertDialogError;
import com.peltadex.android.horizoncalllibrary.dialogs.AlertDialogOk;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class GoogleInAppPurchasesActivity extends HorizonActivity {

	/**
	 * Boolean extra read in onCreate; true makes the connected service process owned purchases
	 * instead of listing products.
	 */
	public static final String EXTRA_COMPLETE_PURCHASE = "EXTRA_COMPLETE_PURCHASE";

	/**
	 * Set in onCreate and used as the Context for the adapter, dialogs and
	 * startIntentSenderForResult, including from inner classes and the connection callback.
	 */
	private static GoogleInAppPurchasesActivity instance;

	protected String Text_Verify_Purchase;

	{
		// Statistics code checked by HorizonActivity.onCreate; an instance initializer runs before
		// onCreate, so the check sees this value.
		activityType = "E1";
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.google_in_app_purchases);

		Bundle extras = getIntent().getExtras();
		// completePurchase stays false unless the extra is present, so a plain launch lists
		// products.
		if (extras != null) {
			if (getIntent().hasExtra(EXTRA_COMPLETE_PURCHASE)) {
				completePurchase = extras.getBoolean(EXTRA_COMPLETE_PURCHASE);
			}
		}

		Resources r = getResources();
		Text_Verify_Purchase = r.getString(R.string.Text_Verify_Purchase);
		// Used later as the NotifyGEConsumeProduct progress message.
		Text_Verify_Purchase = Session.ReplaceAppName(Text_Verify_Purchase);

		// Binding is asynchronous: billingService stays null until onServiceConnected runs, and
		// that callback starts the first billing query.
		Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		serviceIntent.setPackage("com.android.vending");
		bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);

		// Connection callbacks arrive on the main thread after onCreate returns, so instance is
		// already set when they use it.
		instance = this;

		textViewEmpty = (TextView) findViewById(R.id.textViewEmpty);
		listViewProducts = (ListView) findViewById(R.id.listViewProducts);

		buttonBack = (Button) findViewById(R.id.buttonBack);
		buttonBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

	}

	@Override
	public void onContentChanged() {
		super.onContentChanged();
	}

	/**
	 * Fetches owned in-app purchases and starts one verification task for each, pairing each
	 * purchase JSON with the signature at the same index. The continuation token is null, so only
	 * the first page of results is read.
	 */
	protected void GetPurchases() throws RemoteException {
		Bundle result = billingService.getPurchases(3, Session.PackageName, "inapp", null);

		int response = result.getInt("RESPONSE_CODE");

		if (response == 0) {
			ArrayList<String> responseList = result.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
			ArrayList<String> signatureList = result.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");

			// No owned purchases means nothing is pending, so the flag is cleared and the activity
			// closes.
			if (responseList.size() == 0) {
				Preferences.setBoolean(Preference.HasPendingGooglePurchases, false);
				finish();
			}

			for (int i = 0; i < responseList.size(); ++i) {
				try {
					// A purchase whose JSON fails to parse is skipped and the loop goes on.
					JSONObject object = new JSONObject(responseList.get(i));
					PurchasedGoogleProduct purchasedProduct = new PurchasedGoogleProduct(object, signatureList.get(i));

					// Building the task shows its progress dialog; consumption follows in
					// HandleOKResponse.
					NotifyGEConsumeProduct notify = new NotifyGEConsumeProduct(this, purchasedProduct.productId,
							purchasedProduct.purchaseToken);
				} catch (JSONException e) {
				}
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 1001 is the request code PurchaseItem passes to startIntentSenderForResult.
		if (requestCode == 1001) {
			int responseCode = data.getIntExtra("RESPONSE_CODE", 0);
			String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
			String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");

			// Only RESULT_OK is handled; any other result returns without a message.
			if (resultCode == RESULT_OK) {
				try {
					JSONObject object = new JSONObject(purchaseData);
					PurchasedGoogleProduct purchasedProduct = new PurchasedGoogleProduct(object, dataSignature);

					NotifyGEConsumeProduct notify = new NotifyGEConsumeProduct(this, purchasedProduct.productId,
							purchasedProduct.purchaseToken);
				} catch (JSONException e) {
					// Bad purchase data shows an alert instead of starting verification.
					AlertDialogOk alert = new AlertDialogOk(instance, "Google Purchase Failed", "Invalid Response");
					alert.Show();
				}
			}
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Unbinding is skipped while billingService is null, as onServiceDisconnected leaves it.
		if (billingService != null) {
			unbindService(serviceConnection);
		}
	}

	/**
	 * Builds ITEM_ID_LIST from the comma-separated Preference.GoogleItemIDs, for example "a,b"
	 * gives [a, b], asks the service for details and shows one row per returned JSON entry. An
	 * unset or empty preference returns without changing the views.
	 */
	protected void QueryPurchaseItems() throws RemoteException, JSONException {
		ArrayList<String> skuList = new ArrayList<String>();

		String itemIDs = Preferences.getString(Preference.GoogleItemIDs);

		if (Strings.isNullOrEmpty(itemIDs)) {
			return;
		}

		String[] parts = itemIDs.split(",");

		// split drops trailing empty strings, so a value such as "," yields an empty array and
		// returns here.
		if (parts.length == 0) {
			return;
		}

		// Entries are not trimmed, so "a, b" sends " b" with its leading space.
		for (String s : parts) {
			skuList.add(s);
		}

		Bundle querySkus = new Bundle();

		querySkus.putStringArrayList("ITEM_ID_LIST", skuList);
		Bundle skuDetails = billingService.getSkuDetails(3, Session.PackageName, "inapp", querySkus);

		int response = skuDetails.getInt("RESPONSE_CODE");
		// A nonzero response code and an empty DETAILS_LIST both end in ShowNoItems.
		if (response == 0) {
			ArrayList<String> responseList = skuDetails.getStringArrayList("DETAILS_LIST");
			if (responseList.size() > 0) {
				productsAdapter = new ProductsAdapter(instance, R.layout.google_product_listitem, responseList);
				listViewProducts.setAdapter(productsAdapter);

				textViewEmpty.setVisibility(View.GONE);
			} else {
				ShowNoItems();
			}
		} else {
			ShowNoItems();
		}
	}

	/**
	 * Registering the text as the list's empty view makes the ListView show it whenever the
	 * adapter has no rows.
	 */
	protected void ShowNoItems() {
		textViewEmpty.setVisibility(View.VISIBLE);
		listViewProducts.setEmptyView(textViewEmpty);
	}

	/**
	 * Each item is a raw SKU-details JSON string, parsed into a GoogleProduct every time a row is
	 * bound.
	 */
	protected class ProductsAdapter extends ArrayAdapter<String> {
		public ProductsAdapter(Context context, int resource, List<String> objects) {
			super(context, resource, objects);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Recycled rows are reused; the code below rebinds their text and click listener for
			// the current position.
			if (convertView == null) {
				convertView = LayoutInflater.from(getContext()).inflate(R.layout.google_product_listitem, parent,
						false);
			}

			LinearLayout linearLayoutListRow = (LinearLayout) convertView.findViewById(R.id.linearLayoutListRow);

			TextView textViewProductID = (TextView) convertView.findViewById(R.id.textViewProductID);
			TextView textViewName = (TextView) convertView.findViewById(R.id.textViewName);

			String entry = getItem(position);

			// On a parse failure the row is returned as inflated or as recycled, with its previous
			// text and listener.
			try {
				JSONObject object = new JSONObject(entry);
				final GoogleProduct product = new GoogleProduct(object);

				textViewProductID.setText(product.productId);
				// A title "Coins" with price "1.00" shows as "Coins (1.00)".
				textViewName.setText(product.title + " (" + product.price + ")");

				linearLayoutListRow.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						try {
							PurchaseItem(product.productId);
						} catch (RemoteException e) {
						} catch (IntentSender.SendIntentException e) {
						}
					}
				});
			} catch (JSONException e) {
			}

			return convertView;
		}
	}

	/**
	 * Verification task for one purchase: the constructor shows the dialog, Shutdown dismisses it,
	 * and an OK response consumes the purchase token.
	 */
	public class NotifyGEConsumeProduct extends NotifyGEGoogleInAppPurchaseTask {

		public NotifyGEConsumeProduct(Activity container, String productId, String productToken) {
			super(container, productId, productToken);
			progressDialog = new ProgressDialog(container);
			progressDialog.setIndeterminate(true);
			progressDialog.setCanceledOnTouchOutside(false);
			progressDialog.setMessage(Text_Verify_Purchase);

			// Showing is skipped when the container is finishing.
			if (container != null && !container.isFinishing() && progressDialog != null) {
				progressDialog.show();
			}
		}

		@Override
		protected void Shutdown() {
			super.Shutdown();
			// isShowing is checked because the dialog is not shown if the container was finishing.
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.cancel();
			}
		}

		@Override
		protected void HandleOKResponse(String[] responses) {
			// The superclass handles the response first, then the token is consumed through the
			// static service.
			super.HandleOKResponse(responses);
			try {
				ConsumeItem(productToken);
			} catch (RemoteException e) {
			}
		}

	}

	/**
	 * Returns the response code of consumePurchase, or -1 when no service is connected.
	 */
	protected static int ConsumeItem(String purchaseToken) throws RemoteException {
		if (billingService != null) {
			return billingService.consumePurchase(3, Session.PackageName, purchaseToken);
		}

		return -1;
	}

	/**
	 * Starts the Play purchase flow for productID with a fresh random developer payload. If the
	 * bundle has no BUY_INTENT, GetPurchases runs instead, so owned purchases are verified and
	 * consumed.
	 */
	protected void PurchaseItem(String productID) throws RemoteException, IntentSender.SendIntentException {
		DeveloperPayload = GenerateRandomToken();

		Bundle buyIntentBundle = billingService.getBuyIntent(3, instance.getPackageName(), productID, "inapp",
				DeveloperPayload);
		PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");

		if (pendingIntent == null) {
			GetPurchases();
		} else {
			// The three zeros are the flagsMask, flagsValues and extraFlags arguments.
			instance.startIntentSenderForResult(pendingIntent.getIntentSender(), 1001, new Intent(), Integer
					.valueOf(0).intValue(), Integer.valueOf(0).intValue(), Integer.valueOf(0).intValue());
		}
	}

	/**
	 * Builds a 20-character string in which SecureRandom picks each character uniformly from the
	 * 73-character alphabet below.
	 */
	public static String GenerateRandomToken() {
		char[] chars = new char[20];

		SecureRandom random = new SecureRandom();
		String tokenData = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789!\u00a3$%^&*()_+";
		for (int i = 0; i < chars.length; i++) {
			chars[i] = tokenData.charAt(random.nextInt(tokenData.length()));
		}

		String token = new String(chars);

		return token;
	}

	protected ProgressDialog progressDialog;
	protected Button buttonBack;
	protected boolean completePurchase = false;

	/**
	 * Static view and adapter references, reassigned in each onCreate and QueryPurchaseItems.
	 */
	protected static ProductsAdapter productsAdapter;
	protected static TextView textViewEmpty;
	protected static ListView listViewProducts;

	/**
	 * Set on connect and cleared on disconnect; ConsumeItem and onDestroy treat null as not
	 * connected.
	 */
	protected static IInAppBillingService billingService;

	protected ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceDisconnected(ComponentName name) {
			billingService = null;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// An existing static service is kept rather than replaced by the new binder.
			if (billingService == null) {
				billingService = IInAppBillingService.Stub.asInterface(service);
			}

			// RemoteException comes from either billing call; JSONException is declared by
			// QueryPurchaseItems. Both end in an error dialog.
			try {
				if (completePurchase) {
					GetPurchases();
				} else {
					QueryPurchaseItems();
				}
			} catch (RemoteException e) {
				AlertDialogError alert = new AlertDialogError(instance, "Google Billing", "Unable to retrieve items");
				alert.Show();
			} catch (JSONException e) {
				AlertDialogError alert = new AlertDialogError(instance, "Google Billing", "Server response error");
				alert.Show();
			}
		}
	};

	/**
	 * Payload from the most recent PurchaseItem call, passed to getBuyIntent.
	 */
	protected static String DeveloperPayload = null;
}
