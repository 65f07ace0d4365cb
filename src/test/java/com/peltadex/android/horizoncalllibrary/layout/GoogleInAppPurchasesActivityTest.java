/*
 * Runs the Google purchase screen under Robolectric against a billing service that setUp builds
 * and binds. The service's onBind binder is registered with the shadow application, so a
 * bindService call for the store's BIND intent receives that binder. One test configures two item
 * IDs and expects no product rows, with the list falling back to its empty view. The other starts
 * the screen in complete-purchase mode with the pending flag set, and expects the flag cleared and
 * the screen finishing. Each test idles the main looper after setup so that posted work and
 * service connection callbacks run before the assertions.
 */
package com.peltadex.android.horizoncalllibrary.layout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;
import android.widget.ListView;

import com.android.vending.billing.InAppBillingService;
import com.peltadex.android.horizoncalllibrary.Preference;
import com.peltadex.android.horizoncalllibrary.Preferences;
import com.peltadex.android.horizoncalllibrary.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GoogleInAppPurchasesActivityTest
{
	private Application app;
	
	/** The screen binds the store's billing service; here that is the unpaid stand-in. */
	@Before
	public void BindBillingStandIn()
	{
		app = RuntimeEnvironment.getApplication();
		// The shadow answers only bindService calls whose intent equals this one, so the action
		// and the package both have to match what the screen sends.
		Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		IBinder binder = Robolectric.buildService(InAppBillingService.class, bind).create().get().onBind(bind);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName(app, InAppBillingService.class), binder);
	}
	
	@Test
	public void unpaidStoreOffersNothingToBuy()
	{
		Preferences.setString(Preference.GoogleItemIDs, "credit_5,credit_10");
		GoogleInAppPurchasesActivity activity = Robolectric.buildActivity(GoogleInAppPurchasesActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		
		ListView products = (ListView) activity.findViewById(R.id.listViewProducts);
		assertEquals(0, products.getCount());
		// The check is by identity: the list's empty view must be the very textViewEmpty of the
		// screen, not just some view.
		assertSame(activity.findViewById(R.id.textViewEmpty), products.getEmptyView());
	}
	
	@Test
	public void pendingPurchaseCheckFindingNoneClosesTheScreen()
	{
		Preferences.setBoolean(Preference.HasPendingGooglePurchases, true);
		Intent intent = new Intent(app, GoogleInAppPurchasesActivity.class)
				.putExtra(GoogleInAppPurchasesActivity.EXTRA_COMPLETE_PURCHASE, true);
		GoogleInAppPurchasesActivity activity = Robolectric.buildActivity(GoogleInAppPurchasesActivity.class, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		
		assertFalse(Preferences.getBoolean(Preference.HasPendingGooglePurchases));
		assertTrue(activity.isFinishing());
	}
}
