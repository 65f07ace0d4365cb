/*
 * Drives the conversation screen under Robolectric: it types a text, touches the send area, and
 * reads the result back from the app database with a join on the conversation's group. It then
 * posts a message to the screen's static seen handler and checks that the header updates. A second
 * test builds a received raw message in memory and checks that it decodes as a file. The first
 * test writes to the shared database, so the cleanup after each test is what keeps the runs
 * independent.
 */
package com.peltadex.android.horizoncalllibrary.layout;

import com.valnorix.start.AddressBook;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.TextView;

import com.peltadex.android.horizoncalllibrary.AppStrings;

import com.peltadex.android.horizoncalllibrary.Preference;
import com.peltadex.android.horizoncalllibrary.Preferences;
import com.peltadex.android.horizoncalllibrary.R;
import com.peltadex.android.horizoncalllibrary.database.AppDb;
import com.peltadex.android.horizoncalllibrary.datamessaging.DataMessageBinaryFile;
import com.peltadex.android.horizoncalllibrary.datamessaging.DataMessageSegmentType;
import com.peltadex.android.horizoncalllibrary.protocol_v2.RawDataMessageSegment_v2;
import com.peltadex.android.horizoncalllibrary.protocol_v2.RawDataMessage_v2;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MessagesActivityTest
{
	/** The app's database outlives the test; later tests expect no conversations there. */
	@After
	public void ForgetTheConversation()
	{
		AppDb.CleanDb();
	}
	
	@Test
	public void typedTextIsSentToTheContact()
	{
		AddressBook.Install();
		Preferences.setLong(Preference.UserExt, 4471234567L);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MessagesActivity.class)
				.putExtra(MessagesActivity.ARG_USEREXT, "+447700900123");
		// setup() runs create, start and resume, so the views read below exist and the send area
		// already accepts touches.
		MessagesActivity conversation = Robolectric.buildActivity(MessagesActivity.class, intent).setup().get();
		
		EditText box = (EditText) conversation.findViewById(R.id.editTextMessage);
		box.setText("See you at eight");
		// The event times come from uptimeMillis, the clock that MotionEvent times use.
		long now = SystemClock.uptimeMillis();
		// Only an ACTION_DOWN is dispatched, with no ACTION_UP, so the send area must act on the
		// down event itself; a plain click listener would not fire here.
		conversation.findViewById(R.id.linearLayoutSendButton).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, 0, 0));
		
		// The text leaves the box and waits, outgoing and pending, in the conversation with the
		// number as dialling rules write it.
		assertEquals("", box.getText().toString());
		// Messages are joined to Groups, so the row is found by the group's number rather than by
		// fields of the message itself.
		Cursor row = AppDb.getInstance().getReadableDatabase().rawQuery(
				"SELECT Message, Direction, Status FROM Messages JOIN Groups ON Messages.GroupID = Groups._id WHERE Groups.Number = ?",
				new String[] { "00447700900123" });
		assertTrue(row.moveToFirst());
		assertEquals("See you at eight", row.getString(0));
		assertEquals(1, row.getInt(1));
		assertEquals(5, row.getInt(2));
		// Exactly one matching row is required, so a single touch must store the text only once.
		assertEquals(1, row.getCount());
		row.close();

		// The contact's seen notice (RegistrationThread_v2) shows in the header of the open conversation.
		MessagesActivity.seenHandler.sendMessage(Message.obtain());
		// idle() runs the queued message on the main looper; without it the header check would
		// still see the screen unchanged.
		shadowOf(Looper.getMainLooper()).idle();
		TextView seen = (TextView) conversation.findViewById(R.id.textViewTyping);
		// isShown also needs every parent view to be visible, so the header row itself must be
		// showing.
		assertTrue(seen.isShown());
		// Only the prefix, AppStrings.Text_Seen and a space, is checked; whatever follows it is
		// left unchecked.
		assertTrue(seen.getText().toString().startsWith(AppStrings.Text_Seen + " "));
	}

	/** A file whose name has no extension, as UploadFile sends it, is taken in as a file message. */
	@Test
	public void fileWithoutAnExtensionIsReceived()
	{
		// The message is built directly from a file-name segment and a binary segment, so the
		// decode path runs without the network or the activity.
		RawDataMessage_v2 received = new RawDataMessage_v2("447700900123", Arrays.asList(
				new RawDataMessageSegment_v2(DataMessageSegmentType.FileName.getProtocolValue(), "notes".getBytes()),
				new RawDataMessageSegment_v2(DataMessageSegmentType.Binary.getProtocolValue(), "See you at eight".getBytes())));
		// GetMessage receives the same number that was given to the constructor as the sender.
		assertTrue(received.GetMessage("447700900123") instanceof DataMessageBinaryFile);
	}
}
