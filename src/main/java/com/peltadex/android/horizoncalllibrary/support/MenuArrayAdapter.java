/*
 * Adapter that shows MenuPopupItem entries as rows of the given layout, each with a title text and
 * an icon.
 */
package com.peltadex.android.horizoncalllibrary.support;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.peltadex.android.horizoncalllibrary.R;

import java.util.List;

public class MenuArrayAdapter extends ArrayAdapter<MenuPopupItem> {

	protected int layoutResourceId;
	protected Activity activity;
	/**
	 * The same list passed to the superclass; getView reads items from it by position.
	 */
	protected List<MenuPopupItem> listItems;

	public MenuArrayAdapter(Activity activity, int layoutResourceId,
			List<MenuPopupItem> listItems) {
		super(activity, layoutResourceId, listItems);
		this.activity = activity;
		this.layoutResourceId = layoutResourceId;
		this.listItems = listItems;
	}

	/**
	 * Inflates a fresh row for each call with attachToRoot false, so the parent's layout params
	 * apply but the list adds the row itself. The layout must contain textViewTitle and
	 * imageViewIcon, otherwise findViewById returns null and the setters throw.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = activity.getLayoutInflater();

		View rowView = inflater.inflate(layoutResourceId, parent, false);
		TextView txtTitle = (TextView) rowView.findViewById(R.id.textViewTitle);
		ImageView imageView = (ImageView) rowView.findViewById(R.id.imageViewIcon);

		MenuPopupItem item = listItems.get(position);

		txtTitle.setText(item.GetName());
		imageView.setImageResource(item.GetIcon());

		return rowView;
	}
}
