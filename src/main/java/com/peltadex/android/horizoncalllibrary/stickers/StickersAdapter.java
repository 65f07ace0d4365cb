/*
 * Shows each sticker row of a database cursor as an image. newView makes a padded, centred
 * ImageView, and bindView fills it: it reads the sticker id, JSON and set id columns, rebuilds a
 * Sticker from the JSON, and loads the image file that FileSystem.GetStickerDir gives for that set
 * and sticker. It then wires a click on the view to SendSticker with that sticker, which
 * subclasses can override to act on the chosen sticker.
 */
package com.peltadex.android.horizoncalllibrary.stickers;

import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.CursorAdapter;
import android.widget.ImageView;

import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.support.FileSystem;

import org.json.JSONException;

public class StickersAdapter extends CursorAdapter
{
	private static final String logTag = StickersAdapter.class.getName();
	private Context mContext;
	protected static final int StickerPreviewSize = 250;

	public StickersAdapter(Context context, Cursor cursor)
	{
		// Flags 0 turn off both auto-requery and content-observer registration, so the owner must
		// swap in a new cursor to show changes.
		super(context, cursor, 0);
		this.mContext = context;
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent)
	{	
    ImageView imageView = new ImageView(this.mContext);
    // AbsListView layout params are used because the view is placed directly into an AdapterView.
    imageView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.WRAP_CONTENT,AbsListView.LayoutParams.WRAP_CONTENT));
    imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
    imageView.setPadding(4, 4, 4, 4);
    return imageView;
	}
	
	@Override
	public void bindView(final View view, Context context, Cursor cursor)
	{
		// Get Colunm Indexes
		int iIDColumnIndex = cursor.getColumnIndex("StickerIDinSet");
		int iJSONColumnIndex = cursor.getColumnIndex("JSON");
		int iStickerSetColumnIndex = cursor.getColumnIndex("fStickerSetID");

		// Read Colunm values
		String stickerID = cursor.getString(iIDColumnIndex);
		String stickerJSON = cursor.getString(iJSONColumnIndex);
		String stickerSetID = cursor.getString(iStickerSetColumnIndex);

		try
		{
			final Sticker sticker = new Sticker(stickerSetID, stickerJSON);
			
			String pathName = FileSystem.GetStickerDir(stickerSetID, stickerID);

			// createFromPath returns null when the file is missing or can't be decoded, which
			// leaves the image view empty.
			Drawable drawableImage = Drawable.createFromPath(pathName);
			ImageView imageView = (ImageView) view;
			imageView.setImageDrawable(drawableImage);
			// The listener is replaced on each bind, so a recycled view sends the sticker of its
			// current row.
			view.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					SendSticker(sticker);
				}
			});
		}
		catch(JSONException e)
		{
			// On bad JSON the view keeps whatever image and click listener it had from an earlier
			// row.
			Session.logMessage(logTag, "StickersAdapter", e);
		}

	}
	
	protected void SendSticker(Sticker s)
	{
		
	}
}
