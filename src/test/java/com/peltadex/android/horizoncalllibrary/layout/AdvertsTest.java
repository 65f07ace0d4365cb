package com.peltadex.android.horizoncalllibrary.layout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.peltadex.android.horizoncalllibrary.CallManager;
import com.peltadex.android.horizoncalllibrary.PeerPhone;
import com.peltadex.android.horizoncalllibrary.Preference;
import com.peltadex.android.horizoncalllibrary.Preferences;
import com.peltadex.android.horizoncalllibrary.R;
import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.StubServers;
import com.peltadex.android.horizoncalllibrary.database.AppDb;
import com.peltadex.android.horizoncalllibrary.datamessaging.DataMessage;
import com.peltadex.android.horizoncalllibrary.datamessaging.DataMessageId;
import com.peltadex.android.horizoncalllibrary.datamessaging.DataMessageSegmentHelper;
import com.peltadex.android.horizoncalllibrary.datamessaging.DataMessageSegmentType;
import com.peltadex.android.horizoncalllibrary.messaging.DbMessage;
import com.peltadex.android.horizoncalllibrary.network.ServerHub;
import com.peltadex.android.horizoncalllibrary.protocol_v2.RawDataMessageSegment_v2;
import com.peltadex.android.horizoncalllibrary.protocol_v2.RawDataMessage_v2;
import com.peltadex.android.horizoncalllibrary.support.Convert;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

/**
 * Adverts as they arrive in a data message: kept in the gift centre, offered for a call made
 * without credit.
 */
@RunWith(RobolectricTestRunner.class)
public class AdvertsTest
{
	private static final long ADVERT_ID = 4711L;
	private static final String SPONSOR = "447700900777";

	/** The adverts, the balance and the call stay in the app's database and statics beyond the test. */
	@After
	public void forgetTheAdverts()
	{
		ServerHub.userInfo.SetCreditBalance(0);
		ServerHub.callDetails.ResetSponsoredCall();
		AppDb.CleanDb();
	}

	@Test
	public void advertsArriveFromTheNode() throws Exception
	{
		StubServers.Start();
		ServiceController<CallManager> service = null;
		try
		{
			service = PeerPhone.ComeOnline("7700900401");
			// The node's adverts, made at its start, arrive as data messages and go to the gift centre.
			JSONArray adverts = StubServers.Store().getJSONArray("adverts");
			StubServers.Await(() -> Session.GetActiveAdverts() == adverts.length(), 30);
			for (int i = 0; i < adverts.length(); i++)
				assertEquals(String.valueOf(adverts.getJSONObject(i).getInt("credit")),
						PeerPhone.Query("SELECT CurrentBalance FROM Adverts WHERE AdvertID = " + adverts.getJSONObject(i).getLong("id")));
		}
		finally
		{
			if (service != null)
				service.destroy();
			CallManager.registrationThread = null;
			StubServers.Stop();
			// The node's charges are recent: the app takes no raise of its balance until its minimum billing time is past.
			StubServers.Await(Session::PastMinBillingTime, 15);
		}
	}

	@Test
	public void receivedAdvertShowsInTheGiftCentreAndOpens()
	{
		ReceiveAdvert(250);
		GiftCentreActivity giftCentre = Robolectric.buildActivity(GiftCentreActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();

		// The tab is added twice on resume; the list shown on top is the one the fragment fills.
		ListView active = ActiveAdvertsFragment.listViewAdverts;
		assertEquals(1, active.getCount());
		View row = active.getAdapter().getView(0, null, active);
		assertEquals("2.5", ((TextView) row.findViewById(R.id.textViewUnitsValue)).getText().toString());

		row.findViewById(R.id.imageViewBanner).performClick();
		Intent shown = Started(giftCentre, ShowAdvertActivity.class);
		assertEquals(ADVERT_ID, shown.getLongExtra(ShowAdvertActivity.EXTRA_ADVERT_ID, 0));
		ShowAdvertActivity advert = Robolectric.buildActivity(ShowAdvertActivity.class, shown).setup().get();
		assertEquals("2.5", ((TextView) advert.findViewById(R.id.textViewUnitsValue)).getText().toString());
		// Opened from the gift centre, the advert offers no call.
		assertFalse(advert.findViewById(R.id.buttonCall).isShown());
	}

	@Test
	public void deletedAdvertLeavesTheGiftCentreList()
	{
		ReceiveAdvert(250);
		Robolectric.buildActivity(GiftCentreActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		ListView active = ActiveAdvertsFragment.listViewAdverts;
		assertEquals(1, active.getCount());

		// A long press on the banner offers Delete; the deleted advert leaves the list.
		active.getAdapter().getView(0, null, active).findViewById(R.id.imageViewBanner).performLongClick();
		ArrayList<View> delete = new ArrayList<View>();
		ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewsWithText(delete, "Delete", View.FIND_VIEWS_WITH_TEXT);
		delete.get(0).performClick();
		assertEquals(0, active.getCount());
		assertEquals(View.VISIBLE, ActiveAdvertsFragment.relativeLayoutNoAdverts.getVisibility());
	}

	@Test
	public void giftCentreGoneWithItsMenuOpenLeavesTheNextOneItsMenu()
	{
		ReceiveAdvert(250);
		ActivityController<GiftCentreActivity> giftCentre = Robolectric.buildActivity(GiftCentreActivity.class).setup();
		shadowOf(Looper.getMainLooper()).idle();
		ListView active = ActiveAdvertsFragment.listViewAdverts;
		active.getAdapter().getView(0, null, active).findViewById(R.id.imageViewBanner).performLongClick();
		Dialog menu = ShadowDialog.getLatestDialog();

		// Turned or closed by the system with the menu open: its menu is never dismissed.
		giftCentre.destroy();
		Robolectric.buildActivity(GiftCentreActivity.class).setup();
		shadowOf(Looper.getMainLooper()).idle();
		active = ActiveAdvertsFragment.listViewAdverts;
		active.getAdapter().getView(0, null, active).findViewById(R.id.imageViewBanner).performLongClick();
		assertNotSame(menu, ShadowDialog.getLatestDialog());
		ShadowDialog.getLatestDialog().findViewById(R.id.buttonCancel).performClick();
	}

	@Test
	public void callWithoutCreditGoesThroughASponsor()
	{
		ReceiveAdvert(250);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ServerHub.userInfo.SetCreditBalance(0);

		MainActivity.CreateCall(main, "447700900123", false);
		Intent offer = Started(main, AdvertActivity.class);
		assertEquals("447700900123", offer.getStringExtra(AdvertActivity.ExtraPhoneNumber));

		// The sponsor's banner opens the advert with the call button, unlocked after the countdown.
		AdvertActivity adverts = Robolectric.buildActivity(AdvertActivity.class, offer).setup().get();
		ListView list = adverts.getListView();
		list.getAdapter().getView(0, null, list).findViewById(R.id.imageViewBanner).performClick();
		assertTrue(adverts.isFinishing());
		ShowAdvertActivity advert = Robolectric.buildActivity(ShowAdvertActivity.class, Started(adverts, ShowAdvertActivity.class)).setup().get();
		TextView call = (TextView) advert.findViewById(R.id.buttonCall);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
		assertEquals(ShowAdvertActivity.Text_Call, call.getText().toString());
		call.performClick();

		Intent callIntent = Started(advert, CallActivity.class);
		assertEquals("447700900123", callIntent.getStringExtra("PhoneNumber"));
		assertTrue(ServerHub.callDetails.IsSponsoredCall());
		assertEquals(ADVERT_ID, ServerHub.callDetails.GetAdvertID());
		assertTrue(advert.isFinishing());

		// With credit of its own, and sponsor offers turned off, the call goes straight ahead.
		ServerHub.userInfo.SetCreditBalance(100);
		Preferences.setBoolean(Preference.ShowSponsorOffers, false);
		MainActivity.CreateCall(main, "447700900123", false);
		assertEquals(CallActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	/**
	 * An advert message from the node (advert id, credit and expiry, text, duration) stored the
	 * way the registration thread stores an incoming message.
	 */
	private static void ReceiveAdvert(int credit)
	{
		long expiry = System.currentTimeMillis() + 7L * 24 * 3600 * 1000;
		byte[] advert = ByteBuffer.allocate(20).order(ByteOrder.LITTLE_ENDIAN)
				.putLong(ADVERT_ID).putInt(credit).putLong(621355968000000000L + expiry * 10000L).array();
		byte[] body = new RawDataMessage_v2(SPONSOR, Arrays.asList(
				new RawDataMessageSegment_v2(DataMessageSegmentType.Advert.getProtocolValue(), advert),
				new RawDataMessageSegment_v2(DataMessageSegmentType.Text.getProtocolValue(), "A gift of call credit".getBytes()),
				new RawDataMessageSegment_v2(DataMessageSegmentType.Duration.getProtocolValue(), Convert.IntToByteArray(20)))).GetBytes();

		DataMessage message = new RawDataMessage_v2(SPONSOR, body).GetMessage(SPONSOR);
		long dbId = Session.WriteMessageToDb(new DbMessage(SPONSOR, 0, message.toString(), message.GetType(),
				Convert.GetGMTString(Calendar.getInstance()), 0, true, message.GetPath(), "", DataMessageId.createToken(), 0, false));
		new DataMessageSegmentHelper().unpackAdvert(message, dbId);
	}

	/** The next activity the given one started of the given class, others it started on the way skipped. */
	private static Intent Started(Activity activity, Class<?> type)
	{
		Intent intent;
		do
		{
			intent = shadowOf(activity).getNextStartedActivity();
			if (intent == null)
				throw new AssertionError(type.getSimpleName() + " was not started");
		}
		while (!type.getName().equals(intent.getComponent().getClassName()));
		return intent;
	}
}
