package com.peltadex.android.horizoncalllibrary.layout;
import android.app.LoaderManager;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.hardware.SensorEventListener;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.CursorAdapter;
import android.widget.Filterable;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.peltadex.android.horizoncalllibrary.AppStrings;
import com.peltadex.android.horizoncalllibrary.R;
import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.asynctask.AbstractAsyncTask;
import com.peltadex.android.horizoncalllibrary.asynctask.AbstractWeakReferenceAsyncTask;
import com.peltadex.android.horizoncalllibrary.asynctask.FetchCoordinatesTask;
import com.peltadex.android.horizoncalllibrary.asynctaskmessaging.ListViewHelper;
import com.peltadex.android.horizoncalllibrary.asynctaskmessaging.ListViewUpdater;
import com.peltadex.android.horizoncalllibrary.stickers.Sticker;
import com.peltadex.android.horizoncalllibrary.support.FileSystem;
import com.peltadex.android.horizoncalllibrary.uploader.V2_DataMessageUploader;
import com.peltadex.android.horizoncalllibrary.viewprofile.BaseViewProfile;
import com.peltadex.android.horizoncalllibrary.viewprofile.ButtonProfile;
import com.peltadex.android.horizoncalllibrary.viewprofile.ConfigureView;
import com.peltadex.android.horizoncalllibrary.viewprofile.LinearLayoutAnimationProfile;
import com.peltadex.android.horizoncalllibrary.viewprofile.LinearLayoutProfile;
import com.peltadex.android.horizoncalllibrary.viewprofile.ProgressBarProfile;
import com.peltadex.android.horizoncalllibrary.viewprofile.TextViewProfile;
import com.peltadex.android.horizoncalllibrary.voicemail.VoicemailPlayer;
import com.peltadex.android.horizoncalllibrary.voicemail.VoicemailRecorder;
import java.io.InputStream;
import java.util.ArrayList;

import org.json.JSONException;

public class MessagesActivity extends HorizonActivity implements LoaderManager.LoaderCallbacks<Cursor>, SensorEventListener {

	private static final String logTag;
	public static MessagesActivity activity = null;

	protected static ListView listViewMessages = null;

	protected class VoicemailPlayerMessaging extends VoicemailPlayer implements ListViewUpdater {

		protected int progress = 0;
		protected boolean loudspeakerOn = false;
		/**
		 * These indices are captured once, when the player is created. If the list scrolls during
		 * playback, the cached range no longer matches the rows on screen, and later redraws look
		 * up rows using the old positions.
		 */
		protected int firstVisibleIndex = MessagesActivity.listViewMessages.getFirstVisiblePosition();
		protected int lastVisibileIndex = MessagesActivity.listViewMessages.getLastVisiblePosition();
		protected String textValue;

		public VoicemailPlayerMessaging(int rowId, int direction, boolean isNew, int status, String filepath, boolean loudspeakerOn) {
			super(rowId, direction, isNew, status, filepath);
			// This assumes the row for rowId is within the visible range. If no row is found,
			// rowView is null and the next line throws, so the constructor fails.
			View rowView = ListViewHelper.GetRowView(rowId, MessagesActivity.listViewMessages, firstVisibleIndex, lastVisibileIndex);
			TextView textViewMessage = (TextView) rowView.findViewById(R.id.textViewMessage);
			textValue = textViewMessage.getText().toString();
			this.loudspeakerOn = loudspeakerOn;
		}

		public boolean ToggleLoudspeaker() {
			if (loudspeakerOn) {
				loudspeakerOn = false;
			} else {
				loudspeakerOn = true;
			}
			return loudspeakerOn;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			UpdateMessage();
			ResetRowView();
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			progress = values[0];
			UpdateRowView();
		}

		@Override
		public void UpdateRowView(int first, int last) {
		}

		/**
		 * Redraws the row for the playing state: elapsed time, pause icon, progress, and the
		 * loudspeaker button. The send control is hidden while playback runs.
		 */
		public void UpdateRowView() {
			ArrayList<BaseViewProfile> viewProfiles = new ArrayList<BaseViewProfile>();
			TextViewProfile textViewProfile = new TextViewProfile(R.id.textViewPlayTime, View.VISIBLE, GetPlayTime());
			LinearLayoutProfile linearLayoutProfile = new LinearLayoutProfile(R.id.linearLayoutPlayMessage, View.VISIBLE, R.drawable.pause);
			LinearLayoutProfile linearLayoutSendProfile = new LinearLayoutProfile(R.id.linearLayoutSendMessage, View.GONE);
			ProgressBarProfile progressBarProfile = new ProgressBarProfile(R.id.progressBarPlayback, View.VISIBLE, progress);

			viewProfiles.add(textViewProfile);
			viewProfiles.add(linearLayoutProfile);
			viewProfiles.add(linearLayoutSendProfile);
			viewProfiles.add(progressBarProfile);

			if (loudspeakerOn) {
				ButtonProfile buttonProfile = new ButtonProfile(R.id.buttonLoudspeaker, View.VISIBLE, R.drawable.message_loudspeaker_on);
				viewProfiles.add(buttonProfile);
			} else {
				ButtonProfile buttonProfile = new ButtonProfile(R.id.buttonLoudspeaker, View.VISIBLE, R.drawable.message_loudspeaker_off);
				viewProfiles.add(buttonProfile);
			}

			ListViewHelper.DrawRow(rowId, listViewMessages, firstVisibleIndex, lastVisibileIndex, viewProfiles);
		}

		@Override
		public void ResetRowView() {
			ArrayList<BaseViewProfile> viewProfiles = new ArrayList<BaseViewProfile>();
			TextViewProfile textViewProfile = new TextViewProfile(R.id.textViewPlayTime, View.VISIBLE, MessagesActivity.DisplayDuration(duration));
			LinearLayoutProfile linearLayoutProfile = new LinearLayoutProfile(R.id.linearLayoutPlayMessage, View.VISIBLE, R.drawable.play);
			ProgressBarProfile progressBarProfile = new ProgressBarProfile(R.id.progressBarPlayback, View.VISIBLE);

			ButtonProfile buttonProfile = new ButtonProfile(R.id.buttonLoudspeaker, View.GONE);

			viewProfiles.add(textViewProfile);
			viewProfiles.add(linearLayoutProfile);
			viewProfiles.add(progressBarProfile);
			viewProfiles.add(buttonProfile);

			// Status 0 hides the send control, and statuses 3 and 4 show it. Any other status
			// leaves the send control as it was.
			if (status == 0) {
				LinearLayoutProfile linearLayoutSendProfile = new LinearLayoutProfile(R.id.linearLayoutSendMessage, View.GONE);
				viewProfiles.add(linearLayoutSendProfile);
			} else if (status == 4 || status == 3) {
				LinearLayoutProfile linearLayoutSendProfile = new LinearLayoutProfile(R.id.linearLayoutSendMessage, View.VISIBLE, R.drawable.send);
				viewProfiles.add(linearLayoutSendProfile);
			}

			ListViewHelper.DrawRow(rowId, listViewMessages, firstVisibleIndex, lastVisibileIndex, viewProfiles);
		}

		@Override
		public void UpdateMessage() {
			// Incoming messages are marked as read once played
			if (direction == 0 && isNew) {
				Session.UpdateMessageIsNew(rowId, false);
			}
		}

		protected String GetPlayTime() {
			String minString = "00";
			long timelapse = (System.currentTimeMillis() - startTime);

			// Elapsed time since startTime, shown as mm:ss. For example, 125000 ms gives secs 5
			// and min 2, so "02:05". Minutes wrap at 60, so an hour-long playback shows "00:00"
			// again.
			int secs = (int) (timelapse / 1000) % 60;
			int min = (int) ((timelapse / (1000 * 60)) % 60);

			minString = String.format("%02d", min);
			minString += ":" + String.format("%02d", secs);

			return minString;
		}
	}

	protected class VoicemailRecorderMessaging extends VoicemailRecorder implements ListViewUpdater {

		protected String textValue;
		protected int last = -1;
		protected int first = 0;
		public boolean isPushToTalk = false;

		public VoicemailRecorderMessaging(long rowId, String fileName, boolean isPushToTalk) {
			super(rowId, fileName);
			this.isPushToTalk = isPushToTalk;
		}

		@Override
		protected void onPreExecute() {
			try {
				super.onPreExecute();

				// GetRowView can return null here, and then findViewById throws. The catch below
				// logs the exception, so textValue stays null and the initial redraw is skipped.
				View rowView = GetRowView();
				TextView textViewMessage = (TextView) rowView.findViewById(R.id.textViewMessage);
				textValue = textViewMessage.getText().toString();

				UpdateRowView(first, last);
			} catch (Exception ex) {
				Session.logMessage(logTag, "Exception on preexecute: ", ex);
			}
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			ResetRowView();

			// An empty recording is dropped from the database
			if (duration > 0) {
				Session.UpdateMessageStatus(rowId, 4);
			} else {
				Session.UpdateMessageStatus(rowId, 8);
				Session.DeleteMessageFromDb(rowId);
			}
			// Refresh the list only after the status change or deletion, so the screen reflects
			// the database.
			MessagesActivity.UpdateScreen();
		}

		@Override
		public void UpdateMessage() {
		}

		public void SetView(int first, int last) {
			this.first = first;
			this.last = last;
		}

		public void DrawRow(ArrayList<BaseViewProfile> viewProfiles) {
			View rowView = GetRowView();
			if (rowView != null) {
				try {
					ConfigureView configureView = new ConfigureView(rowView, viewProfiles);
					configureView.Run();
				} catch (IllegalArgumentException ex) {
					Session.logMessage(logTag, "Tried to configure a null view...", ex);
				}
			}
		}

		@Override
		public void UpdateRowView(int first, int last) {
			ArrayList<BaseViewProfile> viewProfiles = new ArrayList<BaseViewProfile>();

			LinearLayoutProfile linearLayoutVoicemailRecording = new LinearLayoutProfile(R.id.linearLayoutRecording, View.GONE);

			viewProfiles.add(linearLayoutVoicemailRecording);

			DrawRow(viewProfiles);
		}

		@Override
		public void ResetRowView() {
			ArrayList<BaseViewProfile> viewProfiles = new ArrayList<BaseViewProfile>();

			LinearLayoutAnimationProfile animationProfile = new LinearLayoutAnimationProfile(R.id.linearLayoutRecording, View.GONE);
			LinearLayoutProfile linearLayoutProfile = new LinearLayoutProfile(R.id.linearLayoutPlayMessage, View.VISIBLE, R.drawable.play);
			LinearLayoutProfile linearLayoutSendProfile = new LinearLayoutProfile(R.id.linearLayoutSendMessage, View.VISIBLE, R.drawable.send);
			TextViewProfile textViewProfile = new TextViewProfile(R.id.textViewPlayTime, View.VISIBLE);
			ProgressBarProfile progressBarProfile = new ProgressBarProfile(R.id.progressBarPlayback, View.VISIBLE);

			viewProfiles.add(animationProfile);
			viewProfiles.add(linearLayoutProfile);
			viewProfiles.add(linearLayoutSendProfile);
			viewProfiles.add(textViewProfile);
			viewProfiles.add(progressBarProfile);

			DrawRow(viewProfiles);
		}

		// Finds the visible list row whose message id matches rowId
		protected View GetRowView() {

			// Only positions from first to last are searched. With the defaults first=0 and
			// last=-1 the loop never runs and null is returned, so SetView must be called before
			// any row can be found.
			for (int i = first; i <= last; i++) {
				Cursor objectCursor = (Cursor) listViewMessages.getItemAtPosition(i);

				if (objectCursor == null) {
					continue;
				} else if (!objectCursor.isClosed()) {

					// Column 0 of the message cursor is taken to be the message row id.
					long currentId = objectCursor.getLong(0);
					if (rowId == currentId) {
						// getChildAt takes an index relative to the first child on screen.
						// Subtracting first converts the adapter position, so this is only correct
						// when first equals the list's first visible position.
						View view = listViewMessages.getChildAt(i - first);
						return view;
					}
				}
			}
			return null;
		}
	}

	public static class MessagesAdapter extends CursorAdapter implements Filterable {

		protected MessagesActivity activity = null;
		ImageButton imageButtonPicture = null;

		class BitmapLoaderTask extends AbstractAsyncTask<String, Void, Bitmap> {

			private final ImageButton imageButtonPicture;
			private final String imageButtonId;

			public BitmapLoaderTask(ImageButton imageButtonPicture) {
				this.imageButtonPicture = imageButtonPicture;
				imageButtonId = imageButtonPicture.getTag().toString();
			}

			@Override
			protected Bitmap doInBackground(String... path) {
				// Images are decoded at 320, presumably as the size limit, to limit memory use for
				// the preview.
				Bitmap image = V2_DataMessageUploader.DecodeBitmap(path[0], 320);
				return image;
			}

			@Override
			protected void onPostExecute(Bitmap bitmap) {
				// The tag is compared so a bitmap is dropped if the button has since been rebound
				// to another item, which happens when list rows are recycled. The constructor
				// requires a non-null tag, or it throws.
				if (imageButtonPicture != null && imageButtonPicture.getTag().toString().equalsIgnoreCase(imageButtonId)) {
					if (isCancelled()) {
						bitmap = null;
					}
					if (bitmap != null) {
						imageButtonPicture.setImageBitmap(bitmap);
					}
				}
			}

			protected long GetContactIdFromPhoneNumber(String phone) {
				Cursor cursor = null;
				long id = -1;

				ContentResolver cr = activity.getContentResolver();
				Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phone));
				String[] projection = new String[] { ContactsContract.PhoneLookup.DISPLAY_NAME, ContactsContract.PhoneLookup._ID };

				try {
					cursor = cr.query(uri, projection, null, null, null);

					// This assumes query returns a non-null cursor. A null cursor would throw
					// here, and the finally block still runs.
					if (cursor.moveToFirst()) {
						int columnIndex = cursor.getColumnIndexOrThrow(ContactsContract.PhoneLookup._ID);
						id = cursor.getLong(columnIndex);
					}
				} finally {
					if (cursor != null && !cursor.isClosed()) {
						cursor.close();
					}
				}

				// Check emails if the id is still -1
				if (id == -1) {
					cursor = null;

					cr = activity.getContentResolver();
					uri = Uri.withAppendedPath(ContactsContract.CommonDataKinds.Email.CONTENT_FILTER_URI, Uri.encode(phone));
					projection = new String[] { ContactsContract.CommonDataKinds.Email.ADDRESS, ContactsContract.CommonDataKinds.Email._ID };

					try {
						cursor = cr.query(uri, projection, null, null, null);

						if (cursor.moveToFirst()) {
							int columnIndex = cursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Email._ID);
							// getInt is used here, while the phone lookup above uses getLong. An
							// id larger than an int would be truncated.
							id = cursor.getInt(columnIndex);
						}
					} finally {
						if (cursor != null && !cursor.isClosed()) {
							cursor.close();
						}
					}
				}

				return id;
			}

			protected Bitmap LoadContactPhoto(long id) {
				Bitmap bm = null;

				// -1 is the "not found" value from GetContactIdFromPhoneNumber. No lookup is done
				// for it, and null is returned.
				if (id != -1) {
					try {
						Uri uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, id);
						InputStream input = ContactsContract.Contacts.openContactPhotoInputStream(activity.getContentResolver(), uri);
						// The photo stream can be null when the contact has no photo, and then the
						// bitmap stays null.
						if (input != null) {
							bm = BitmapFactory.decodeStream(input);
						}
					} catch (Exception ex) {
						Session.logMessage(logTag, "Exception loading profile picture.", ex);
					}
				}

				return bm;
			}
		}
	}
	
	public class StickersAdapter extends CursorAdapter {

		public StickersAdapter(Context context, Cursor cursor) {
			super(context, cursor, 0);
		}

		protected static final int StickerPreviewSize = 230;

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			ImageView imageView = new ImageView(context);
			imageView.setLayoutParams(new AbsListView.LayoutParams(StickerPreviewSize, StickerPreviewSize));
			imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
			imageView.setPadding(4, 4, 4, 4);
			return imageView;
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			// The column names must match the sticker query. getColumnIndex returns -1 for a
			// missing column, and getString then fails.
			int stickerIdCol = cursor.getColumnIndex("StickerIDinSet");
			int jsonCol = cursor.getColumnIndex("JSON");
			int stickerSetCol = cursor.getColumnIndex("fStickerSetID");
			final String stickerId = cursor.getString(stickerIdCol);
			final String json = cursor.getString(jsonCol);
			final String stickerSetIdStr = cursor.getString(stickerSetCol);

			// If the JSON cannot be parsed, the error is logged, and the view keeps whatever image
			// and click listener it had from an earlier binding.
			try {
				final Sticker sticker = new Sticker(stickerSetIdStr, json);
				final String stickerPath = FileSystem.GetStickerDir(stickerSetIdStr, stickerId);
				Drawable d = Drawable.createFromPath(stickerPath);

				((ImageView) view).setImageDrawable(d);
				view.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						SendSticker(sticker);
					}
				});
			} catch (JSONException ex) {
				Session.logMessage(logTag, "StickersAdapter",ex);
			}
		}
		
		protected void SendSticker(Sticker sticker) {
			UploadSticker(sticker);
		}
	}
	
	protected class MessagingFetchCoordinatesTask extends FetchCoordinatesTask {

		protected boolean sendNow;

		public MessagingFetchCoordinatesTask(MessagesActivity context, boolean sendNow) {
			super(context);
			this.sendNow = sendNow;
		}
		
		@Override
		protected void onPostExecute(Integer result) {
			// The fetch is cancelled before the result is read. The codes are: -1 means GPS is
			// off, 1 means coordinates are available, and 0 means no position could be found. Any
			// other value does nothing.
			Cancel();

			if (result == -1) {
				MainActivity.ShowMessageWithOk(MessagesActivity.this, AppStrings.Text_Information, 
						AppStrings.Text_Turn_On_GPS);
			} else if (result == 1) {
				UploadGPSMessage(latitude, longitude, zoom, Label, sendNow);
			} else if (result == 0) {
				MainActivity.ShowMessageError(MessagesActivity.this, AppStrings.Text_GPS_Unavailable);
			}
		}

	}


	public class MessagingSendMyPictureTask extends AbstractWeakReferenceAsyncTask<String, Integer, Integer> {

		protected final String imagePath;
		protected long userExtRecipient;
		protected final boolean isGroup;
		protected final boolean updateUi;
		protected final boolean isSendingGroupProfilePicture;
		
		public void setUserExtRecipient(long userExtRecipient) {
			this.userExtRecipient = userExtRecipient;
		}


		public MessagingSendMyPictureTask(MessagesActivity activity, String imagePath, boolean isGroup, boolean updateUi, boolean isSendingGroupProfilePicture) {
			super(activity, false);
			this.imagePath = imagePath;
			this.isGroup = isGroup;
			this.userExtRecipient = -1;
			this.updateUi = updateUi;
			this.isSendingGroupProfilePicture = isSendingGroupProfilePicture;
		}

		@Override
		protected Integer doInBackground(String... message) {

			try {
				// A positive recipient overrides the default one
				if (userExtRecipient > 0) {
					UploadSendMyPicture(imagePath, isGroup, userExtRecipient, updateUi, isSendingGroupProfilePicture);
				} else {
					UploadSendMyPicture(imagePath, isGroup, updateUi, isSendingGroupProfilePicture);
				}
			} catch (Exception ex) {
				Session.logMessage(logTag, "Error sending picture", ex);
			}

			// This always returns 0. Upload failures are only logged, so callers cannot tell
			// success from failure through the result.
			return 0;
		}


	}



}
