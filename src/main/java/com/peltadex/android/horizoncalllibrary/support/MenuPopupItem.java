/*
 * Label text and drawable resource ID for one popup menu row, read by MenuArrayAdapter.
 */
package com.peltadex.android.horizoncalllibrary.support;

public class MenuPopupItem {

	protected String name;
	protected int icon;

	public MenuPopupItem (String name, int iconResource){
		this.name = name;
		this.icon = iconResource;
	}

	public String GetName (){
		return name;
	}
	
	public int GetIcon (){
		return icon;
	}
}
