/*
 * Groups stickers under one set ID and derives the set's tab background file. The file name is the
 * set ID followed by "fff", and the path comes from FileSystem.GetStickerDir with the same two
 * parts.
 */
package com.peltadex.android.horizoncalllibrary.stickers;

import com.peltadex.android.horizoncalllibrary.support.FileSystem;

import java.util.ArrayList;

public class StickerSet
{
  public static final String TabBackground = "fff";

  protected String id;
  /**
   * Stays null until the list constructor supplies a list or AddSticker first creates one, so
   * GetStickers returns null for a set built from an ID alone.
   */
  protected ArrayList<Sticker> stickers;

	public static String GetTabBackgroundFilePathFromID(String id)
	{
		return FileSystem.GetStickerDir(id, TabBackground);
	}
  
  public String GetTabBackgroundFilePath()
  {
  	return GetTabBackgroundFilePathFromID(this.id);
  }

  public static String GetTabBackgroundFileNameFromID(String id)
  {
    return id + TabBackground;
  }

  public String GetTabBackgroundFileName()
  {
  	return GetTabBackgroundFileNameFromID(this.id);
  }

	public StickerSet(String id)
	{
		this.id = id;
	}
	
	public StickerSet(String id,ArrayList<Sticker> stickers)
	{
		this.id = id;
		this.stickers = stickers;
	}
	
	public void AddSticker(Sticker s)
	{
		if(this.stickers == null)
		{
			this.stickers = new ArrayList<Sticker>();
		}
		stickers.add(s);
	}
	
	public String GetID()
	{
		return this.id;
	}
	
	public ArrayList<Sticker> GetStickers()
	{
		return this.stickers;
	}
	
	public Sticker GetSticker(int index)
	{
		return this.stickers.get(index);
	}
	
	public String GetJSON()
	{
		return "";
	}
}
