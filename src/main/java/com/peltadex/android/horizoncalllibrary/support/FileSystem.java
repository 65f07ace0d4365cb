/*
 * Handles the app's file work: it builds per-user directories inside app-private storage, writes
 * and reads byte files, saves conversation transcripts, and appends timestamped log lines and
 * stack traces to external storage. Each per-user path is an app-private directory plus the user
 * extension read from Preferences, ending in "/" so callers can append a file name directly.
 * Default stickers go from bundled drawables through PNG conversion into files under their set
 * directory and are then recorded in the sticker database. The external-storage writers check the
 * storage state first and skip the write, or return false, unless it is MEDIA_MOUNTED. Every
 * member is static, and the private constructor prevents instances.
 */
package com.peltadex.android.horizoncalllibrary.support;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Environment;

import com.peltadex.android.horizoncalllibrary.AppStrings;
import com.peltadex.android.horizoncalllibrary.Preference;
import com.peltadex.android.horizoncalllibrary.Preferences;
import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.stickers.Sticker;
import com.peltadex.android.horizoncalllibrary.stickers.StickerNumbering;
import com.peltadex.android.horizoncalllibrary.stickers.StickerSet;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;

public class FileSystem {
	
	private static final String logTag = FileSystem.class.getName();
	
	/**
	 * Conversation transcripts go under ConversationsDir; log output goes to LogFileDir + LogFile
	 * or LogFileDir + RegTraceFile.
	 */
	public static final String ConversationsDir = "sdcard/" + Session.AppName + "/Conversations/";
	public static final String LogFileDir = "sdcard/" + Session.AppName + "/Logs/";
	public static final String LogFile = Session.AppName + ".txt";
	public static final String RegTraceFile = "RegTrace.txt";
	public static final String VoicemailExtension = ".spx";

	/**
	 * GetDefaultStickers installs DefaultStickerSets sets of DefaultStickersPerSet stickers; the
	 * per-set count must not exceed StickerText's length, because the loop indexes that array by
	 * position.
	 */
	protected static final int DefaultStickerSets = 1;
	protected static final int DefaultStickersPerSet = 18;

	/**
	 * Seed values: the set ID also prefixes the drawable resource name, and the sticker filename
	 * is passed through GetNextStickerID before any sticker is saved.
	 */
	protected static final String DefaultStickerDir = "a00001";
	protected static final String DefaultStickerFilename = "000";

	/**
	 * Captions read by position: entry j goes with the sticker ID produced on the (j+1)th turn of
	 * the per-set loop.
	 */
	protected static final String[] StickerText = { 
		AppStrings.Text_Default_Sticker_1, 
		AppStrings.Text_Default_Sticker_2, 
		AppStrings.Text_Default_Sticker_3,
		AppStrings.Text_Default_Sticker_4, 
		AppStrings.Text_Default_Sticker_5,
		AppStrings.Text_Default_Sticker_6, 
		AppStrings.Text_Default_Sticker_7,
		AppStrings.Text_Default_Sticker_8, 
		AppStrings.Text_Default_Sticker_9,
		AppStrings.Text_Default_Sticker_10, 
		AppStrings.Text_Default_Sticker_11,
		AppStrings.Text_Default_Sticker_12, 
		AppStrings.Text_Default_Sticker_13,
		AppStrings.Text_Default_Sticker_14, 
		AppStrings.Text_Default_Sticker_15,
		AppStrings.Text_Default_Sticker_16,
		AppStrings.Text_Default_Sticker_17,
		AppStrings.Text_Default_Sticker_18 
		};

	private FileSystem() {

	}

	/**
	 * Looks up the bundled drawable named by the lowercased dir + stickerID (getIdentifier returns
	 * 0 when no such drawable exists), converts it to PNG bytes, and writes them to a file named
	 * stickerID in the set directory. Only after the file write succeeds is the sticker written to
	 * the database, so an IOException leaves no database row. A JSONException is not caught here
	 * and reaches the caller.
	 */
	protected static void SaveSticker(Context context, String setID,
			String stickerID, String dir, String text) throws JSONException {
		Sticker s = new Sticker(setID, stickerID, "png", GetStickerSetDir(dir)
				+ stickerID, text);

		int AndroidId = context.getResources().getIdentifier(
				(dir + stickerID).toLowerCase(), "drawable",
				Session.PackageName);

		Drawable d = context.getResources().getDrawable(AndroidId);

		try {
			byte[] arr = Convert.DrawableToByteArray(d,
					Bitmap.CompressFormat.PNG);
			// CreateFile makes the directory and an empty file if they are missing. The following
			// write appends, so a file that already existed keeps its earlier bytes ahead of the
			// new ones.
			CreateFile(GetStickerSetDir(dir), stickerID);
			WriteBytesToExitingFile(GetStickerSetDir(dir), stickerID, arr,
					arr.length);
			s.WriteStickerToDb();
		} catch (IOException ex) {
			Session.logMessage(logTag, "Write Stickers", ex);
		}
	}

	/**
	 * For each default set, it registers the set with Session, then saves the numbered stickers
	 * with their captions, and finally saves one extra sticker under the fixed ID "fff" with only
	 * the generic caption. With DefaultStickerSets at 1, the outer loop runs once and the advanced
	 * set ID at its end goes unused.
	 */
	public static void GetDefaultStickers(Context context) throws JSONException {
		String setID = DefaultStickerDir;

		for (int i = 1; i <= DefaultStickerSets; i++) {
			StickerSet set = new StickerSet(setID);

			Session.AddOrUpdateStickerSet(set.GetID(), set.GetJSON());

			String stickerID = DefaultStickerFilename;

			for (int j = 0; j < DefaultStickersPerSet; j++) {
				// The ID is advanced before saving, so the first sticker saved uses
				// GetNextStickerID("000") rather than the seed itself.
				stickerID = StickerNumbering.GetNextStickerID(stickerID);
				SaveSticker(context, set.GetID(), stickerID, setID,
						AppStrings.Text_Default_Sticker + " "
								+ StickerText[j]);
			}

			SaveSticker(context, set.GetID(), "fff", setID,
					AppStrings.Text_Default_Sticker);

			setID = StickerNumbering.GetNextSetID(setID);
		}
	}

	public static String GetStickerDir(String setID, String stickerID) {
		return GetStickerSetDir(setID) + stickerID;
	}

	public static String GetStickerSetDir(String setID) {
		return FileSystem.GetUserRootStickerDir() + setID + "/";
	}

	/**
	 * getDir creates the private directory when needed, but the per-user subdirectory is not
	 * created here. CreateFile or WriteBytesToFile make it on first write.
	 */
	public static String GetUserRootStickerDir() {
		return Session.getContext().getDir("stickers", Context.MODE_PRIVATE)
				.getPath() + "/" + Preferences.getLong(Preference.UserExt) + "/";
	}

	public static String GetUserVoicemailInboxDir() {
		return Session.getContext().getDir("inbox", Context.MODE_PRIVATE)
				.getPath() + "/" + Preferences.getLong(Preference.UserExt) + "/";
	}

	public static String GetUserVoicemailOutboxDir() {
		return Session.getContext().getDir("outbox", Context.MODE_PRIVATE)
				.getPath() + "/" + Preferences.getLong(Preference.UserExt) + "/";
	}
	
	public static String GetUserImagesDir() {
		return Session.getContext().getDir("images", Context.MODE_PRIVATE)
				.getPath() + "/" + Preferences.getLong(Preference.UserExt) + "/";
	}

	/**
	 * Builds "<day-month-year hour-minute-second>_<user ext>_<number>.spx", using hyphens inside
	 * the date and time parts. For example, with user ext 1234 and number 555, the name ends in
	 * "_1234_555.spx". Names repeat only when both calls fall in the same second for the same
	 * number.
	 */
	public static String GenerateVoicemailFilename(String number) {
		SimpleDateFormat dfm = new SimpleDateFormat("dd-MM-yyyy HH-mm-ss",
				Locale.getDefault());
		Date myDate = new Date();

		return dfm.format(myDate) + "_"
				+ Preferences.getLong(Preference.UserExt) + "_" + number
				+ VoicemailExtension;
	}

	// Checks whether the SD card is present or not and we can write data to it
	public static boolean IsSDCardAvailable() {
		// True only when the state equals MEDIA_MOUNTED; the read-only state fails the second test
		// as well.
		String state = Environment.getExternalStorageState();
		return !Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)
				&& Environment.MEDIA_MOUNTED.equals(state);
	}

	/**
	 * Replaces any earlier transcript with the same conversation ID, writing one line per message.
	 * FileWriter is opened without append, so earlier contents are lost. IOExceptions are printed
	 * and not rethrown. Nothing happens when external storage is not mounted.
	 */
	public static void WriteConversationToFile(String conversationid,
			String[] Messages) {
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			File f = new File(ConversationsDir);
			f.mkdirs();

			if (!f.exists()) {
				try {
					f.createNewFile();
				} catch (IOException ex) {
				}
			}

			f = new File(ConversationsDir + conversationid);
			PrintWriter fw = null;
			try {

				fw = new PrintWriter(new FileWriter(f));
				for (String s : Messages)
					fw.println(s);
			} catch (IOException ex) {
				ex.printStackTrace();
			} finally {
				if (fw != null)
					fw.close();
			}
		}
	}

	/**
	 * Writes the content of a byte array to a SD Card
	 * 
	 * @param b
	 *            byte[] byte array to be written to SD Card
	 * @return True if write was successful, false otherwise
	 * @throws IOException
	 *             if there is an error writing the file
	 */
	public static boolean WriteBytesToSDCard(String dir, String path, byte[] b)
			throws IOException {
		// Returns false without touching the disk when storage is not writable; otherwise it gives
		// the result of WriteBytesToFile.
		return !IsSDCardAvailable() ? false : WriteBytesToFile(dir, path, b);
	}

	/**
	 * Appends the content of a byte array to a file
	 * 
	 * @param b
	 *            byte[] byte array to be written to file
	 * @return True if write was successful
	 * @throws IOException
	 *             if there is an error writing the file
	 */
	public static boolean WriteBytesToFile(String dir, String path, byte[] b)
			throws IOException {
		try {
			Session.logMessage("Writing File", dir + path);
			File f = new File(dir);
			f.mkdirs();

			// Opens in append mode, so repeated calls with the same path add bytes to the end
			// rather than replacing them.
			FileOutputStream fo = new FileOutputStream(dir + path, true);
			try {
				fo.write(b);
			} finally {
				fo.close();
			}
		} catch (IOException ex) {
			Session.logMessage("WriteBytesToFile",
					"Exception writing file", ex);
			// The exception is logged and then rethrown, so this method never returns false; it
			// either returns true or throws.
			throw ex;
		}

		return true;
	}

	/*
	 * Opens the given path and returns the InputStream, or null if the file does not exist
	 */
	public static InputStream GetInputFileStream(String dir, String path)
			throws IOException {
		// Returns null rather than throwing when the file is missing. A non-null stream belongs to
		// the caller, who must close it.
		FileInputStream fis = null;
		try {
			File f = new File(dir + path);

			if (f.exists()) {
				Session.logMessage("Reading File", dir + path);
				fis = new FileInputStream(dir + path);
			} else {
				Session.logMessage(logTag, "File" + dir + path + " does not exist");
			}
		} catch (IOException ex) {
			Session.logMessage("ReadBytesFromFile",
					"Exception writing file", ex);
			throw ex;
		}

		return fis;
	}

	public static boolean CreateFile(String dir, String path)
			throws IOException {
		boolean successful = false;
		File f = new File(dir);

		// The result is true when the file already existed or was just created. It is false when
		// the directory cannot be made or createNewFile refuses. A newly created file gets the
		// current time as its modification time.
		if (f.exists() || f.mkdirs()) {
			f = new File(dir + path);
			if (!f.exists()) {
				if (f.createNewFile()) {
					Calendar n = Calendar.getInstance();
					f.setLastModified(n.getTimeInMillis());
					successful = true;
				}
			} else {
				successful = true;
			}
		}
		return successful;
	}

	public static void WriteBytesToExitingFile(String dir, String path,
			byte[] b, int length) throws IOException {
		// Appends only the first length bytes of b. A length larger than b.length makes write
		// throw IndexOutOfBoundsException after the file has been opened; the finally block still
		// closes it.
		FileOutputStream fo = new FileOutputStream(dir + path, true);
		try {
			fo.write(b, 0, length);
		} finally {
			fo.close();
		}
	}

	public static boolean RenameFile(String oldPath, String newPath) {
		File oldFile = new File(oldPath);
		File newFile = new File(newPath);

		// File.renameTo reports failure by returning false rather than throwing.
		return oldFile.renameTo(newFile);
	}

	/**
	 * Appends one line, "<yyyy-MM-dd HH:mm:ss> :  [tag] message", to RegTraceFile. The writer is
	 * flushed and closed on each call, so every line reaches the file before the method returns.
	 */
	public static void LogRegTraceToSDCard(String tag, String message) {
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			File f = new File(LogFileDir);
			f.mkdirs();

			if (!f.exists()) {
				try {
					f.createNewFile();
				} catch (IOException ex) {
				}
			}
			
			try {
				SimpleDateFormat dfm = new SimpleDateFormat(
						"yyyy-MM-dd HH:mm:ss", Locale.getDefault());
				Date now = new Date();

				String fileDateTime = dfm.format(now);

				BufferedWriter fw = null;

				fw = new BufferedWriter(new FileWriter(LogFileDir + RegTraceFile,
						true), 8192);
				try {
					fw.append(fileDateTime);
					fw.append(" :  ");
					fw.append("[");
					fw.append(tag);
					fw.append("] ");
					fw.append(message);
					fw.newLine();

					fw.flush();
				} finally {
					fw.close();
				}

			} catch (IOException ex) {
				Session.logMessage(tag, "Failed to write to SD Card", ex);
			}
		}
	}
	
	/**
	 * Same line format as LogRegTraceToSDCard, but it writes to the general LogFile.
	 */
	public static void LogMessageToSDCard(String tag, String message) {
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			File f = new File(LogFileDir);
			f.mkdirs();

			if (!f.exists()) {
				try {
					f.createNewFile();
				} catch (IOException ex) {
				}
			}
			
			try {
				SimpleDateFormat dfm = new SimpleDateFormat(
						"yyyy-MM-dd HH:mm:ss", Locale.getDefault());
				Date now = new Date();

				String fileDateTime = dfm.format(now);

				BufferedWriter fw = null;

				fw = new BufferedWriter(new FileWriter(LogFileDir + LogFile,
						true), 8192);
				try {
					fw.append(fileDateTime);
					fw.append(" :  ");
					fw.append("[");
					fw.append(tag);
					fw.append("] ");
					fw.append(message);
					fw.newLine();

					fw.flush();
				} finally {
					fw.close();
				}

			} catch (IOException ex) {
				Session.logMessage(tag, "Failed to write to SD Card", ex);
			}
		}
	}

	/**
	 * Writes nothing when the exception has neither a message nor a cause. Otherwise it appends a
	 * header "<time> :  [tag - error] : " followed by CRLF and the full stack trace. Because
	 * WriteToFile swallows its own errors, this catch only covers the formatting and stack-trace
	 * steps.
	 */
	public static void LogMessageToSDCard(String logTag, String error,
			Exception exception) {

		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {

			if (exception.getMessage() != null || exception.getCause() != null) {
				File f = new File(LogFileDir);
				f.mkdirs();

				if (!f.exists()) {
					try {
						f.createNewFile();
					} catch (IOException ex) {
					}
				}

				try {
					SimpleDateFormat dfm = new SimpleDateFormat(
							"yyyy-MM-dd HH:mm:ss", Locale.getDefault());
					Date now = new Date();

					String fileDateTime = dfm.format(now);
					fileDateTime += " :  ";
					fileDateTime += "[";
					fileDateTime += logTag;
					fileDateTime += " - " + error;
					fileDateTime += "] ";

					Writer result = new StringWriter();
					PrintWriter printWriter = new PrintWriter(result);
					exception.printStackTrace(printWriter);
					String stacktrace = result.toString();
					printWriter.close();

					WriteToFile(fileDateTime + ": " + "\r\n" + stacktrace,
							LogFileDir + LogFile);

				} catch (Exception ex) {
					Session.logMessage(logTag, "Failed to write stack trace to SD Card",
							ex);
				}

			}
		}
	}
	
	/**
	 * Overload resolution chooses the Exception version for Exception arguments, so this one
	 * receives only other Throwables, such as Errors. Its behaviour matches the Exception
	 * overload.
	 */
	public static void LogMessageToSDCard(String logTag, String error, Throwable e) {

		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
	
			if (e.getMessage() != null || e.getCause() != null) {
				File f = new File(LogFileDir);
				f.mkdirs();
	
				if (!f.exists()) {
					try {
						f.createNewFile();
					} catch (IOException ex) {
					}
				}
	
				try {
					SimpleDateFormat dfm = new SimpleDateFormat(
							"yyyy-MM-dd HH:mm:ss", Locale.getDefault());
					Date now = new Date();
	
					String fileDateTime = dfm.format(now);
					fileDateTime += " :  ";
					fileDateTime += "[";
					fileDateTime += logTag;
					fileDateTime += " - " + error;
					fileDateTime += "] ";
	
					Writer result = new StringWriter();
					PrintWriter printWriter = new PrintWriter(result);
					e.printStackTrace(printWriter);
					String stacktrace = result.toString();
					printWriter.close();
					
					WriteToFile(fileDateTime + ": " + "\r\n" + stacktrace,
							LogFileDir + LogFile);
	
				} catch (Exception ex) {
					Session.logMessage(logTag, "Failed to write throwable to SD Card",
							ex);
				}
	
			}
		}
	}

	/**
	 * Appends the text unchanged and ignores every exception. A failed log write leaves no trace
	 * anywhere.
	 */
	private static void WriteToFile(String stacktrace, String filename) {
		try {
			BufferedWriter writer = new BufferedWriter(new FileWriter(filename,
					true));
			try {
				writer.write(stacktrace);

				writer.flush();
			} finally {
				writer.close();
			}
		} catch (Exception e) {
		}
	}
}
