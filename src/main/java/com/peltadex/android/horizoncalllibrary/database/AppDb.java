/*
 * Creates, migrates and wipes the app's local SQLite database through one shared SQLiteOpenHelper.
 * Table and column names are public string constants, and each table's CREATE statement is
 * assembled from them. CreateDb is the centre of the schema logic: it creates each table that
 * sqlite_master does not list, then probes columns and adds or rebuilds what older schemas lack.
 * Both onCreate and onUpgrade route through CreateDb, so a version bump keeps existing rows rather
 * than starting over. CleanDb and ResetContactTable drop tables and build them again, discarding
 * their rows.
 */
package com.peltadex.android.horizoncalllibrary.database;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.peltadex.android.horizoncalllibrary.Session;

import java.io.File;

public class AppDb extends SQLiteOpenHelper {

	
	/**
	 * Full class name, used as the log tag for the cleaning and migration messages below.
	 */
	private static final String logTag = AppDb.class.getName();

	public static final String DATABASE_NAME = "Database";

	/**
	 * Set once by getInstance and never cleared, so every caller shares the same helper and its
	 * open connection; reads and writes of it are guarded by the synchronized getInstance.
	 */
	private static AppDb instance;

	/**
	 * Lazily creates one shared helper from the application context, so no Activity context is
	 * retained. The method is synchronised, so concurrent first calls share one helper.
	 */
	public static synchronized AppDb getInstance() {

		if (instance == null) {
			// Requires Session to already hold a context at the first call; later calls return the
			// cached helper and never touch Session again.
			instance = new AppDb(Session.getContext().getApplicationContext());
		}
		return instance;
	}

	/**
	 * Private, so getInstance is the only way to obtain a helper; the version passed here is
	 * compared with the one stored in the database file when it is first opened.
	 */
	private AppDb(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);

	}

	/**
	 * Column names shared across tables: for example "Number" is a column of Recent_Calls, Users,
	 * Groups and Horizon_Users, so one constant serves queries on all four.
	 */
	public static final String DATE_FIELD = "Date";
	public static final String TYPE_FIELD = "Type";
	public static final String NUMBER_FIELD = "Number";
	/**
	 * Same column name as NUMBER_FIELD, so either constant selects the "Number" column.
	 */
	public static final String USER_NUMBER_FIELD = "Number";
	public static final String ID = "_id";
	public static final String USER_ID_FIELD = "UserID";
	public static final String IS_APP_USER_FIELD = "IsAppUser";
	public static final String PRETTY_NAME_FIELD = "PrettyName";
	public static final String CONTACT_ID_FIELD = "ContactID";
	public static final String USEREXT_FRIENDLY_NAME_FIELD = "UserExt";
	public static final String FRIENDLY_NAME_FIELD = "FriendlyName";
	public static final String GROUP_ID_FIELD = "GroupID";
	public static final String STATUS_FIELD = "Status";
	public static final String MESSAGE_FIELD = "Message";
	public static final String DIRECTION_FIELD = "Direction";
	public static final String DURATION_FIELD = "Duration";
	public static final String UNITS_FIELD = "Units";
	public static final String COST_FIELD = "Cost";
	public static final String DATA_FIELD = "Data_Used";
	public static final String HEADER_ID_FIELD = "HeaderId";
	public static final String MESSAGE_ID_FIELD = "MessageId";  
	public static final String JSON_FIELD = "JSON";
	/**
	 * Column named "Data2" in Messages, declared like Date with a timestamp default in
	 * MESSAGES_TABLE_CREATE.
	 */
	public static final String DATE2_FIELD = "Data2";
	public static final String IS_NEW_FIELD = "Is_New";
	public static final String REFERENCE_FIELD = "Reference";
	public static final String REFERENCE2_FIELD = "Reference2";
	public static final String IS_CARBON_COPY_FIELD = "Is_CarbonCopy";
	public static final String ACK_COUNT_FIELD = "AckCount";
	public static final String NEW_TEXT_MESSAGES_FIELD = "NewTextMessages";
	public static final String NEW_VOICEMAILS_FIELD = "NewVoicemails";
	public static final String UNSENT_MESSAGES_FIELD = "UnsentMessages";
	public static final String USE_SMS_FIELD = "UseSMS";

	/**
	 * Table names; each must match the name used in its CREATE string, in DropDb and in the
	 * TableExists check in CreateDb.
	 */
	public static final String TABLE_RECENTS = "Recent_Calls";
	public static final String TABLE_USERS = "Users";
	public static final String TABLE_ALIASS = "Aliass";
	public static final String TABLE_MESSAGES = "Messages";
	public static final String TABLE_CHATS = "Chats";
	/**
	 * Private because only the StyleID rebuild in CreateDb and DropDb use this table.
	 */
	private static final String TABLE_CHATS_TEMP = "Chats_Temp";
	public static final String TABLE_FRIENDLY_NAMES = "FriendlyNames";
	public static final String TABLE_GROUPS = "Groups";
	public static final String FROM_FIELD = "FromLabel"; 

	public static final String TABLE_APP_USERS = "Horizon_Users";
	public static final String TABLE_APP_USERS_CONTACT_ID = "Users_Contact_ID";

	public static final String TABLE_LAST_USER_INFO = "LastUserUnfo";
	public static final String USER_INFO_FIELD = "UserInfo";

	public static final String TABLE_HEADER_ID = "HeaderId";
	
	public static final String TABLE_STYLE = "Style";
	public static final String STYLE_ID_FIELD = "StyleID";
	
	/**
	 * Raising this number makes the helper call onUpgrade on the next open, which reruns CreateDb;
	 * a new column therefore needs both a change to the CREATE string and a probe in CreateDb.
	 */
	public static final int DATABASE_VERSION = 43;

	/**
	 * Date falls back to SQLite's CURRENT_TIMESTAMP when an insert omits it, stored as UTC text
	 * such as "2000-01-31 13:45:00".
	 */
	private static final String RECENT_CALLS_TABLE_CREATE = "CREATE TABLE "
			+ TABLE_RECENTS + " (" + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
			+ "Type INTEGER, Number TEXT, "
			+ "Date DATE DEFAULT CURRENT_TIMESTAMP, "
			+ "Duration INTEGER, Units INTEGER, "
			+ "Data_Used INTEGER);";

	private static final String USERS_TABLE_CREATE = "CREATE TABLE "
			+ TABLE_USERS + " (" + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
			+ "Number TEXT);";

	/**
	 * No primary key, so the same Alias value can appear on several rows.
	 */
	private static final String ALIASS_TABLE_CREATE = "CREATE TABLE "
			+ TABLE_ALIASS + " (" + "Alias INTEGER, "
			+ "UserExt INTEGER);";

	/**
	 * Column names of the Aliass table; "UserExt" here equals USEREXT_FRIENDLY_NAME_FIELD.
	 */
	public static final String ALIASS_TABLE__ALIAS_FIELD = "Alias";
	public static final String ALIASS_TABLE__USER_EXT_FIELD = "UserExt";

	/**
	 * Each message row points at its group through GroupID referring to Groups._id; Date and Data2
	 * both default to the insert time.
	 */
	private static final String MESSAGES_TABLE_CREATE = "CREATE TABLE "
			+ TABLE_MESSAGES + " ("
			+ "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
			+ "GroupID INTEGER, Direction INTEGER, " + "Message TEXT, "
			+ "Type INTEGER, "
			+ "Date DATE DEFAULT CURRENT_TIMESTAMP, "
			+ "Data2 DATE DEFAULT CURRENT_TIMESTAMP, "
			+ "Status INT, Is_New INT, "
			+ "Reference TEXT, Reference2 TEXT, "
			+ "Cost INTEGER, "
			+ "MessageId INT, HeaderId INT, "
			+ "Is_CarbonCopy INT, AckCount INT, FOREIGN KEY (GroupID) REFERENCES "
			+ TABLE_GROUPS + "(" + ID + ")" + ");";

	private static final String GROUPS_TABLE_CREATE = "CREATE TABLE "
			+ TABLE_GROUPS + " (" + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
			+ "Number TEXT);";
	
	/**
	 * Full current Chats schema; the StyleID rebuild in CreateDb reuses this string, so any column
	 * added here lands in the rebuilt table as well.
	 */
	private static final String CHATS_TABLE_CREATE = "CREATE TABLE "
			+ TABLE_CHATS + " (" + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
			+ "UserID INTEGER, GroupID INTEGER, StyleID INTEGER, "
			+ "Date DATE DEFAULT CURRENT_TIMESTAMP, "
			+ "NewTextMessages INTEGER, NewVoicemails INTEGER, UnsentMessages INTEGER, "
			+ "UseSMS INTEGER, FromLabel TEXT, PrettyName TEXT, UserPermissions TEXT, NewMetaDataSent INTEGER DEFAULT 1, "
			+ "FOREIGN KEY (UserID) REFERENCES " + TABLE_USERS + "(" + ID + "), "
			+ "FOREIGN KEY (GroupID) REFERENCES " + TABLE_GROUPS + "(" + ID + "), "
			+ "FOREIGN KEY (StyleID)" + "REFERENCES " + TABLE_STYLE + "(" + ID + ")" +");";

	/**
	 * No primary key, so nothing in the schema stops two rows from sharing a UserExt.
	 */
	private static final String FRIENDLY_NAMES_TABLE_CREATE = "CREATE TABLE "
			+ TABLE_FRIENDLY_NAMES + " (" + 
			"UserExt TEXT, "
			+ "FriendlyName TEXT );";

	private static final String APP_USERS_TABLE_CREATE = "CREATE TABLE "
			+ TABLE_APP_USERS + " (" + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
			+ "Number TEXT, "
			+ "Date TEXT, " 
			+ "Status INTEGER);";

	private static final String APP_USERS_CONTACT_ID_TABLE_CREATE = "CREATE TABLE "
			+ TABLE_APP_USERS_CONTACT_ID + " (" + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
			+ "ContactID INTEGER);";

	private static final String LAST_USER_INFO_TABLE_CREATE = "CREATE TABLE "
			+ TABLE_LAST_USER_INFO + " ("
			+ "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
			+ "UserInfo TEXT);";

	/**
	 * A single untyped-key column with no primary key.
	 */
	private static final String HEADER_ID_TABLE_CREATE = "CREATE TABLE "
			+ TABLE_HEADER_ID + " (" + "HeaderId INTEGER);";
	
	/**
	 * Per-conversation appearance and tone settings, all stored as TEXT; the column constants
	 * below must match these names exactly.
	 */
	private static final String STYLE_TABLE_CREATE = "CREATE TABLE "
			+ TABLE_STYLE + " (" 
			+ "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
			+ "ConversationAvatar TEXT, "
			+ "ConversationListBackground TEXT, ConversationListTextColour TEXT, ConversationListBorderColour TEXT, "
			+ "ConversationBackground TEXT, " 
			+ "ConversationTitlebarBackground TEXT, ConversationTitlebarTextColour TEXT, "
			+ "ConversationBubbleFromBackground TEXT, ConversationBubbleFromTextColour TEXT, "
			+ "ConversationBubbleToBackground TEXT, ConversationBubbleToTextColour TEXT, "
			+ "IncomingMessageTone TEXT, IncomingCallTone TEXT"
			+");";
	public static final String CONVERSATION_AVATAR_FIELD = "ConversationAvatar";
	public static final String CONVERSATION_LIST_BACKGROUND_FIELD = "ConversationListBackground";
	public static final String CONVERSATION_LIST_TEXT_COLOUR_FIELD = "ConversationListTextColour";
	public static final String CONVERSATION_LIST_BORDER_COLOUR_FIELD = "ConversationListBorderColour";
	public static final String CONVERSATION_BACKGROUND_FIELD = "ConversationBackground";
	public static final String CONVERSATION_TITLEBAR_BACKGROUND_FIELD = "ConversationTitlebarBackground";
	public static final String CONVERSATION_TITLEBAR_TEXT_COLOUR_FIELD = "ConversationTitlebarTextColour";
	public static final String CONVERSATION_BUBBLE_FROM_BACKGROUND_FIELD = "ConversationBubbleFromBackground";
	public static final String CONVERSATION_BUBBLE_FROM_TEXT_COLOUR_FIELD = "ConversationBubbleFromTextColour";
	public static final String CONVERSATION_BUBBLE_TO_BACKGROUND_FIELD = "ConversationBubbleToBackground";
	public static final String CONVERSATION_BUBBLE_TO_TEXT_COLOUR_FIELD = "ConversationBubbleToTextColour";
	public static final String INCOMING_MESSAGE_TONE_FIELD = "IncomingMessageTone";
	public static final String INCOMING_CALL_TONE_FIELD = "IncomingCallTone";
	
	/**
	 * Chats columns present in CHATS_TABLE_CREATE; NewMetaDataSent starts at 1 for new rows and
	 * for rows present when the column was added.
	 */
	public static final String USER_PERMISSIONS_FIELD = "UserPermissions";
	public static final String NEW_META_DATA_SENT_FIELD = "NewMetaDataSent";

	public static final String TABLE_ADVERTS = "Adverts";
	/**
	 * Each advert row can point at a message through fMessageID; the balance timestamp and
	 * expiration date default to the insert time when an insert leaves them out.
	 */
	private static final String ADVERTS_TABLE_CREATE = "CREATE TABLE "
			+ TABLE_ADVERTS + " ("
			+ "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
			+ "fMessageID INTEGER, "
			+ "AdvertID INTEGER, " 
			+ "Duration INTEGER, "
			+ "TotalBalance INTEGER, "
			+ "CurrentBalance INTEGER, " 
			+ "BalanceUpdateTimestamp DATE DEFAULT CURRENT_TIMESTAMP, "
			+ "AdvertBanner TEXT, "
			+ "ExpirationDate DATE DEFAULT CURRENT_TIMESTAMP, "
			+ "LargeAdvertImage TEXT, "
			+ "FOREIGN KEY (fMessageID) REFERENCES " + TABLE_MESSAGES + "("
			+ ID + ")" + ");";
	
	/**
	 * Column names of the Adverts table; TOTAL_BALANCE through LARGE_ADVERT_IMAGE have no _FIELD
	 * suffix but are used the same way.
	 */
	public static final String F_MESSAGE_ID_FIELD = "fMessageID";
	public static final String ADVERT_ID_FIELD = "AdvertID";
	public static final String TOTAL_BALANCE = "TotalBalance";
	public static final String CURRENT_BALANCE = "CurrentBalance";
	public static final String BALANCE_UPDATE_TIMESTAMP = "BalanceUpdateTimestamp";
	public static final String ADVERT_BANNER = "AdvertBanner";
	public static final String EXPIRATION_DATE = "ExpirationDate";
	public static final String LARGE_ADVERT_IMAGE = "LargeAdvertImage";
	
	public static final String TABLE_STICKER_SET = "StickerSet";
	/**
	 * Sets keep their identifier in the text column SticketSetID alongside the JSON payload;
	 * stickers refer to that column, not to _id.
	 */
	private static final String STICKER_SET_TABLE_CREATE = "CREATE TABLE "
			+ TABLE_STICKER_SET + " (" + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
			+ "SticketSetID TEXT, "
			+ "JSON TEXT);";
	public static final String STICKER_SET_ID_FIELD = "SticketSetID";
	
	public static final String TABLE_STICKERS = "Stickers";
	/**
	 * fStickerSetID holds a set's SticketSetID text value, linking each sticker to its set.
	 */
	private static final String STICKERS_TABLE_CREATE = "CREATE TABLE "
			+ TABLE_STICKERS + " ("
			+ "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
			+ "StickerIDinSet TEXT, "
			+ "JSON TEXT, " 
			+ "Date DATE DEFAULT CURRENT_TIMESTAMP, "
			+ "fStickerSetID TEXT, "
			+ "FOREIGN KEY (fStickerSetID) REFERENCES " + TABLE_STICKER_SET + "("
			+ STICKER_SET_ID_FIELD + ")" + ");";
	
	public static final String F_STICKER_SET_ID_FIELD = "fStickerSetID";
	public static final String STICKER_ID_IN_SET_FIELD = "StickerIDinSet";
	
	public static final String TABLE_CONTACTS = "Contacts";
	/**
	 * Rebuilt by ResetContactTable, so anything stored here can be discarded and repopulated at
	 * any time.
	 */
	private static final String CONTACTS_TABLE_CREATE = "CREATE TABLE "
			+ TABLE_CONTACTS + " (" + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
			+ "ContactID INTEGER, " 
			+ "DisplayName TEXT, " 
			+ "SortName TEXT, "
			+ "IsAppUser INTEGER"
			+ ");";
	
	public static final String DISPLAY_NAME_FIELD = "DisplayName";
	public static final String SORT_NAME_FIELD = "SortName";
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		// The helper calls this when the database file has no schema yet; on an empty database
		// every table is created from the current strings, so each column probe in CreateDb then
		// succeeds.
		CreateDb(db);
		
	}
	
	@Override
	public SQLiteDatabase getWritableDatabase() {		
		// Delegates unchanged; the first call opens or creates the file and runs onCreate or
		// onUpgrade as needed before returning.
		return super.getWritableDatabase();
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Upgrades ignore the old and new version numbers and rely on CreateDb being repeatable:
		// existing tables and rows stay, and only missing tables and columns are added.
		onCreate(db);
	}

	
	/**
	 * Drops Contacts and creates it again empty, leaving every other table as it was.
	 */
	public static void ResetContactTable() {
		AppDb appDb = AppDb.getInstance();
		SQLiteDatabase Db = appDb.getWritableDatabase();
	
		DropTable(Db, TABLE_CONTACTS);
		Db.execSQL(CONTACTS_TABLE_CREATE);
	}

	protected static void DropTable(SQLiteDatabase db, String tableName) {
	
		// The name is concatenated because SQL cannot bind a table name as a parameter; callers
		// here only pass the table constants.
		db.execSQL("DROP TABLE IF EXISTS " + tableName);
	}
	
	/**
	 * Each drop uses IF EXISTS, so tables already absent are skipped without error.
	 */
	public static void DropDb(SQLiteDatabase db) {
		
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_RECENTS);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_USERS);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_MESSAGES);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_CHATS);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_CHATS_TEMP);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_GROUPS);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_GROUPS);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_GROUPS);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_LAST_USER_INFO);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_HEADER_ID);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_STYLE);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_APP_USERS);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_APP_USERS_CONTACT_ID);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_ADVERTS);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_STICKER_SET);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_STICKERS);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_CONTACTS);
		
	}
	
	/**
	 * Wipes the database by dropping the tables in DropDb's list and recreating the full schema on
	 * the same connection. Aliass and FriendlyNames are not in that list, so CreateDb finds them
	 * present and their rows survive. The steps run without a transaction, so a failure partway
	 * leaves the tables dropped so far gone; it is logged and not rethrown.
	 */
	public static void CleanDb() {

		Session.logMessage(logTag, "Cleaning Db...");
		
		try 
		{
		AppDb appDb = AppDb.getInstance();
		SQLiteDatabase Db = appDb.getWritableDatabase();
			
			DropDb(Db);
			CreateDb(Db);
			
		Session.logMessage(logTag, "Cleaned.");
		
		}
		catch (SQLException ex) {
			Session.logMessage(logTag, "DropDb Exception", ex);
		}
	}

	/**
	 * Can be called repeatedly: every CREATE is guarded by TableExists and every column addition
	 * by a probe, so a second pass on an up-to-date schema changes nothing.
	 */
	public static void CreateDb(SQLiteDatabase db) {
		
		if (!TableExists(db, TABLE_RECENTS))
			db.execSQL(RECENT_CALLS_TABLE_CREATE);
		
		if (!TableExists(db, TABLE_USERS))
			db.execSQL(USERS_TABLE_CREATE);

		if (!TableExists(db, TABLE_ALIASS))
			db.execSQL(ALIASS_TABLE_CREATE);
		
		if (!TableExists(db, TABLE_MESSAGES))
			db.execSQL(MESSAGES_TABLE_CREATE);
		
		if (!TableExists(db, TABLE_LAST_USER_INFO))
			db.execSQL(LAST_USER_INFO_TABLE_CREATE);
		
		if (!TableExists(db, TABLE_HEADER_ID))
			db.execSQL(HEADER_ID_TABLE_CREATE);
		
		if (!TableExists(db, TABLE_CHATS))
			db.execSQL(CHATS_TABLE_CREATE);
		
		if (!TableExists(db, TABLE_FRIENDLY_NAMES))
			db.execSQL(FRIENDLY_NAMES_TABLE_CREATE);
		
		if (!TableExists(db, TABLE_GROUPS))
			db.execSQL(GROUPS_TABLE_CREATE);
		
		if (!TableExists(db, TABLE_APP_USERS))
			db.execSQL(APP_USERS_TABLE_CREATE);
		
		if (!TableExists(db, TABLE_APP_USERS_CONTACT_ID))
			db.execSQL(APP_USERS_CONTACT_ID_TABLE_CREATE);
		
		if (!TableExists(db, TABLE_STYLE))
			db.execSQL(STYLE_TABLE_CREATE);
		
		if (!TableExists(db, TABLE_ADVERTS))
			db.execSQL(ADVERTS_TABLE_CREATE);
		
		if (!TableExists(db, TABLE_STICKER_SET))
			db.execSQL(STICKER_SET_TABLE_CREATE);
		
		if (!TableExists(db, TABLE_STICKERS))
			db.execSQL(STICKERS_TABLE_CREATE);
		
		if (!TableExists(db, TABLE_CONTACTS))
			db.execSQL(CONTACTS_TABLE_CREATE);

		
		// Update tables: add columns missing from older schemas
		
		try {
			// SQLite reports an unknown column when the statement is compiled, so rawQuery throws
			// here on a schema that lacks the column, and only then are the missing columns added.
			// The cursor returned on success is closed at once.
			db.rawQuery("SELECT NewTextMessages from "+ TABLE_CHATS, null).close();
		} catch (Exception ex) {
			// Only NewTextMessages is probed, so this step assumes all three columns are missing
			// together; if one already existed, its ALTER would throw out of CreateDb.
			db.execSQL("ALTER TABLE " + TABLE_CHATS
					+ " ADD COLUMN NewTextMessages INTEGER");
			db.execSQL("ALTER TABLE " + TABLE_CHATS
					+ " ADD COLUMN NewVoicemails INTEGER");
			db.execSQL("ALTER TABLE " + TABLE_CHATS
					+ " ADD COLUMN UnsentMessages INTEGER");

		}

		try {
			// Adds Reference2 to Messages tables created before the column existed.
			db.rawQuery("SELECT Reference2 from "+ TABLE_MESSAGES, null).close();
		} catch (Exception ex) {
			db.execSQL("ALTER TABLE " + TABLE_MESSAGES
					+ " ADD COLUMN Reference2 TEXT");
		}

		try {
			// Duration is probed on behalf of all three call-usage columns, which are added
			// together.
			db.rawQuery("SELECT Duration from " + TABLE_RECENTS, null).close();
		} catch (Exception ex) {
			db.execSQL("ALTER TABLE " + TABLE_RECENTS
					+ " ADD COLUMN Duration INTEGER");
			db.execSQL("ALTER TABLE " + TABLE_RECENTS
					+ " ADD COLUMN Units INTEGER");
			db.execSQL("ALTER TABLE " + TABLE_RECENTS
					+ " ADD COLUMN Data_Used INTEGER");

		}
		
		try {
			// Adds UseSMS when missing; this and the FromLabel step must run before the StyleID
			// rebuild, whose copy reads both columns from the renamed table.
			db.rawQuery("SELECT UseSMS from "+ TABLE_CHATS, null).close();
		} catch (Exception ex) {
			db.execSQL("ALTER TABLE " + TABLE_CHATS
					+ " ADD COLUMN UseSMS INTEGER");
		}
		
		try {
			// Adds FromLabel to older Chats tables.
			db.rawQuery("SELECT FromLabel from "+ TABLE_CHATS, null).close();
		} catch (Exception ex) {
			db.execSQL("ALTER TABLE " + TABLE_CHATS
					+ " ADD COLUMN FromLabel TEXT");
		}
		
		try {
			// Adds the Date column to older Horizon_Users tables, as TEXT to match the CREATE
			// string.
			db.rawQuery("SELECT Date from " + TABLE_APP_USERS, null).close();
		} catch (Exception ex) {
			db.execSQL("ALTER TABLE " + TABLE_APP_USERS
					+ " ADD COLUMN Date TEXT");
		}
		
		try {
			// StyleID comes with a foreign key, so instead of ALTER ADD COLUMN the table is
			// rebuilt: it is renamed to Chats_Temp, recreated from the full schema, and ten
			// columns are copied back with StyleID set to null. PrettyName and UserPermissions are
			// not copied and start empty, and NewMetaDataSent takes its default 1. A failure at
			// any step is logged and swallowed, and CreateDb continues.
			db.rawQuery("SELECT StyleID from " + TABLE_CHATS, null).close();
		} catch (Exception ex) {	
			try {
				// Rename the Chats table to a temp table
				db.execSQL("ALTER TABLE " + TABLE_CHATS + " RENAME TO " + TABLE_CHATS_TEMP);
				// Recreate Chats table with new field StyleID
				db.execSQL(CHATS_TABLE_CREATE);
				// Copy data from Chats_Temp to Chats
				db.execSQL("INSERT INTO " + TABLE_CHATS + " (_id, UserID, GroupID, StyleID, Date, NewTextMessages, NewVoicemails, UnsentMessages, UseSMS, FromLabel)"
						+ " SELECT _id, UserID, GroupID, null, Date, NewTextMessages, NewVoicemails, UnsentMessages, UseSMS, FromLabel FROM " + TABLE_CHATS_TEMP);
			}
			catch (Exception e) {
				Session.logMessage(logTag, "Something happens: ", e);
			}
		}
		
				try {
					// Adds Status to older Horizon_Users tables.
					db.rawQuery("SELECT Status from "+ TABLE_APP_USERS, null).close();
				} catch (Exception ex) {
					db.execSQL("ALTER TABLE " + TABLE_APP_USERS
							+ " ADD COLUMN Status INTEGER");
				}
		
				try {
					// Rows present when Data2 is added read NULL there; only tables created fresh
					// get the timestamp default.
					db.rawQuery("SELECT Data2 from "+ TABLE_MESSAGES, null).close();
				} catch (Exception ex) {
					db.execSQL("ALTER TABLE " + TABLE_MESSAGES
							+ " ADD COLUMN Data2 NULL");
				}
		
				try {
					// Rows present when the column is added read the default 1.
					db.rawQuery("SELECT NewMetaDataSent from "+ TABLE_CHATS, null).close();
				} catch (Exception ex) {
					db.execSQL("ALTER TABLE " + TABLE_CHATS
							+ " ADD COLUMN NewMetaDataSent INTEGER DEFAULT 1");
				}
				
				try {
					// Adds LargeAdvertImage to older Adverts tables.
					db.rawQuery("SELECT LargeAdvertImage from "+ TABLE_ADVERTS, null).close();
				} catch (Exception ex) {
					db.execSQL("ALTER TABLE " + TABLE_ADVERTS
							+ " ADD COLUMN LargeAdvertImage TEXT");
			}
				
	}

	/**
	 * Checks only that the database file exists on disk, without opening it; on a fresh install
	 * this is false until the helper first opens the database.
	 */
	public static boolean DatabaseExists() {
		
		File path = Session.getContext().getDatabasePath(DATABASE_NAME);
		 
		return path.exists();
	}
	
	/**
	 * Returns true only when sqlite_master lists a table with exactly this name. The name is bound
	 * as a parameter, and any query error is reported as false, so CreateDb would then try the
	 * CREATE.
	 */
	public static boolean TableExists(SQLiteDatabase db , String tableName) {
		
		Cursor c = null;
		try {
			c = db.rawQuery("SELECT * FROM sqlite_master WHERE "
					+ "name = ?"
					+ " and type='table'", new String[] { tableName });
			
			return c.moveToFirst();
			
		} catch (Exception ex) {
			return false;
		}
		
		finally {	
			
			// Runs on every path, including the early return, so the cursor is closed whether the
			// lookup succeeded or threw.
			if (c != null && c.isClosed() == false)
				c.close();  
			
		}
		
	}
	
	/**
	 * Qualifies a column with its table for joins where names clash; for example TABLE_CHATS with
	 * ID gives "Chats._id".
	 */
	public static String GetTableColumn(String table,String column) {
		return table + "." + column;
	}

}
