/*
 * Holds one sticker: its set ID, sticker ID, caption, image type and path, optional audio, and the
 * JSON form that is written to the database. A sticker is built in one of three ways: from a
 * nine-character shop ID when one is picked to send, from stored JSON that ParseJSON reads, or
 * from import fields that CreateJSON turns into JSON. WriteStickerToDb then hands that JSON to
 * Session, keyed by set and sticker ID.
 */
package com.peltadex.android.horizoncalllibrary.stickers;

import android.util.Base64;

import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.Strings;

import org.json.JSONException;
import org.json.JSONObject;

public class Sticker
{
  public static final String THUMBNAIL_PREVIEW_ID = "fff";
  public static final String JSON_ID = "id";
  public static final String JSON_IMAGE = "image";
  public static final String JSON_TEXT = "text";
  public static final String JSON_IMAGE_TYPE = "imagetype";
  public static final String JSON_AUDIO = "audio";
  public static final String JSON_AUDIO_TYPE = "audiotype";
  public static final String IMAGE_TYPE_JPEG = "jpeg";
  public static final String IMAGE_TYPE_JPG = "jpg";
  public static final String IMAGE_TYPE_PNG = "png";
  
	protected String stickerSet;
	protected String id;
	protected String text;
	protected String imageFilePath;
	protected String imageType;
	protected String audioType;
	protected byte[] audioBytes;
	protected String audioFilePath;
	/**
	 * JSON form of the sticker. Every constructor except the shop-ID one sets it, and it is what
	 * WriteStickerToDb stores.
	 */
	protected JSONObject json;
	
	// Construct from sticker shop ID,
	// User has clicked a sticker to send
	// stickerShopID is stickersetid + stickerid e.g. setidstickerid => 000aaa000 
	public Sticker(String stickerShopID)
	{
		// Example: "00012A0B3" gives sticker ID "0b3" and set ID "00012a". IDs shorter than nine
		// characters make substring throw.
		this.id = GetStickerID(stickerShopID);
		this.stickerSet = GetStickerSetID(stickerShopID);
	}
	
	// Consruct a sticker from JSON read for the database
	public Sticker(String stickerSetID,String jsonString) throws JSONException
	{
		this.stickerSet = stickerSetID.toLowerCase();
		this.json = new JSONObject(jsonString);
		ParseJSON(this.json);
	}

	public Sticker(String strickerSetID, JSONObject stickerJSON) throws JSONException
	{
		this.stickerSet = strickerSetID.toLowerCase();
		this.json = stickerJSON;
		ParseJSON(stickerJSON);
	}

	// Consruct a sticker from user import process
	public Sticker(String stickerSetID, String id, String imageType, String imageFilePath, String text) throws JSONException
	{
		this.stickerSet = stickerSetID.toLowerCase();
		this.id = id.toLowerCase();
		this.imageType = imageType;
		this.imageFilePath = imageFilePath;
		this.text = text;
		CreateJSON(id, imageType, imageFilePath, text);
	}
	
	protected void CreateJSON(String id, String imageType, String imageFilePath, String text) throws JSONException
	{
		this.json = new JSONObject();
		this.json.put(JSON_ID, id.toLowerCase());
		this.json.put(JSON_TEXT, text);
		this.json.put(JSON_IMAGE_TYPE, imageType);
		this.json.put(JSON_IMAGE, imageFilePath);
	}
	
	/**
	 * The id, text, imagetype and image keys are required, because getString throws JSONException
	 * when a key is missing. Audio is read only when audiotype is present, and then the audio key
	 * must hold Base64 text, which is decoded into audioBytes.
	 */
	protected void ParseJSON(JSONObject sticker) throws JSONException
	{
		this.id = sticker.getString(JSON_ID);
	  this.text = sticker.getString(JSON_TEXT);
		this.imageType = sticker.getString(JSON_IMAGE_TYPE);
		this.imageFilePath = sticker.getString(JSON_IMAGE);
		if(sticker.has(JSON_AUDIO_TYPE))
		{
			this.audioType = sticker.getString(JSON_AUDIO_TYPE);
			this.audioBytes =Base64.decode(sticker.getString(JSON_AUDIO),Base64.DEFAULT);
		}	
	}

	/**
	 * The result is the default-charset bytes of the joined IDs, so set "00012a" and sticker "0b3"
	 * send as "00012a0b3", the same form the shop-ID constructor splits.
	 */
	public byte[] GetSendBytes()
	{
		// Sticker set ID followed by sticker ID
		return (this.stickerSet.toString() + this.id.toString()).getBytes();
	}

	public void SetImageFilePath(String imageFilePath)
	{
		this.imageFilePath = imageFilePath;
	}
	
	public String GetID()
	{
		return this.id.toLowerCase();
	}
	
	public String GetText()
	{
		return this.text;
	}
	
	public String GetImageType()
	{
		return this.imageType;
	}
	
	public String GetImageFilePath()
	{
		return this.imageFilePath;
	}
	
	/**
	 * Returns false without writing when the JSON text is null or empty. Otherwise it returns
	 * Session.AddOrUpdateSticker's result for this set and sticker ID.
	 */
	public boolean WriteStickerToDb()
	{
		String s = this.json.toString();
		if(Strings.isNullOrEmpty(s))
		{
			return false;
		}
		else
		{
	 		return Session.AddOrUpdateSticker(this.stickerSet, this.id, this.json.toString());
		}
	}

	public static String GetStickerID(String stickerShopID)
	{
		String id = stickerShopID.substring(6, 9);
		return id.toLowerCase();
	}

	public static String GetStickerSetID(String stickerShopID)
	{
		String id = stickerShopID.substring(0, 6);
		return id.toLowerCase();
	}
}
