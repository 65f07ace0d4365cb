/*
 * Collects integer constants for a binary request and reply protocol. Some are field widths built
 * from the SIZE_1, SIZE_2 and SIZE_4 units. Others are per-message lengths, either written as
 * literals or summed from those widths. Derived entries such as HEADER,
 * VS_REQ_GET_USER_INFO_ANONYMOUS and VS_REQ_GET_SURF_CONFIG add up other constants, so changing a
 * unit or a field width here moves every total that includes it. The class has no state or methods
 * and is only read through its static fields.
 */
package com.peltadex.android.horizoncalllibrary.protocol;

public class SurfRequestSize
{
	/**
	 * Base units for the other widths; 1, 2 and 4 match the byte widths of Java byte, short and
	 * int, and SIZE_4 * 2 gives the 8 of a long or double.
	 */
	public static final int SIZE_4 = 4;
	public static final int SIZE_2 = 2;
	public static final int SIZE_1 = 1;
	public static final int DATA_SIZE_1 = SurfRequestSize.SIZE_1;
	public static final int REPLY_SIZE_1 = SurfRequestSize.SIZE_1;
	public static final int REPLY_CODE = SurfRequestSize.SIZE_1;
	public static final int SIGNATURE = 20;
	/**
	 * These repeat the values of SIZE_2 and SIZE_4 as literals, so unlike the aliases above they
	 * would not follow a change to those units.
	 */
	public static final int TOTAL_SIZE_2 = 2;
	public static final int TOTAL_SIZE_4 = 4;
	public static final int REQUEST_TYPE = SurfRequestSize.SIZE_1;
	public static final int VERSION_H = SurfRequestSize.SIZE_1;
	public static final int VERSION_L = SurfRequestSize.SIZE_1;
	/**
	 * Eight bytes (SIZE_4 * 2); USER_ID and NUMBER_DIALED are defined from it, so changing CID
	 * also changes both of them and, through USER_ID, the HEADER total.
	 */
	public static final int CID = SurfRequestSize.SIZE_4 * 2;
	public static final int USER_ID = SurfRequestSize.CID;
	public static final int IS_ACTIVE = SurfRequestSize.SIZE_1;
	public static final int USER_STATUS = SurfRequestSize.SIZE_1;
	public static final int SALT = SurfRequestSize.SIZE_4;
	public static final int IP_ADDRESS = SurfRequestSize.SIZE_4;
	public static final int IP_PORT = SurfRequestSize.SIZE_2;
	public static final int UDP_PORT = SurfRequestSize.SIZE_1;
	public static final int NUMBER_DIALED = SurfRequestSize.CID;
	public static final int QUALITY = SurfRequestSize.SIZE_1;
	public static final int PROTOCOL = SurfRequestSize.SIZE_4;
	public static final int DATA_COEF = SurfRequestSize.SIZE_4;
	public static final int VOIP_COEF = SurfRequestSize.SIZE_4;
	public static final int ORIGIN = SurfRequestSize.SIZE_4;
	public static final int TCP_MIN_UNITS = SurfRequestSize.SIZE_4;
	public static final int UDP_MIN_UNITS = SurfRequestSize.SIZE_4;
	public static final int EMAIL_MIN_UNITS = SurfRequestSize.SIZE_4;
	public static final int SURF_MIN_UNITS = SurfRequestSize.SIZE_4;
	/**
	 * A literal count of six four-byte slots, 4 * 6 = 24, not a sum of the individual *_MIN_UNITS
	 * widths, so adding or removing one of those leaves it unchanged.
	 */
	public static final int ALL_MIN_UNITS = SurfRequestSize.SIZE_4 * (6);
	public static final int MESSAGE_COUNT = SurfRequestSize.SIZE_1;
	public static final int NEW_EMAIL_COUNT = SurfRequestSize.SIZE_1;
	public static final int CREDIT_BALANCE_INT = SurfRequestSize.SIZE_4;
	public static final int CREDIT_BALANCE_DOUBLE = SurfRequestSize.SIZE_4 * (2);
	public static final int TEXT_MIN_UNITS= SurfRequestSize.SIZE_4;
	public static final int SMS_MIN_UNITS = SurfRequestSize.SIZE_4;
	public static final int VMAIL_MIN_UNITS = SurfRequestSize.SIZE_4;
	public static final int CID_TYPE = SurfRequestSize.SIZE_1;
	/**
	 * Eight bytes like CID but written out separately, so it does not track CID; HEADER adds it as
	 * its last part.
	 */
	public static final int SEC_ID = SurfRequestSize.SIZE_4 * 2;
	public static final int DM_TYPE = SurfRequestSize.SIZE_1;
	public static final int EMAILHEADER_COUNT = SurfRequestSize.SIZE_1;
	public static final int EMAILBOX_COUNT = SurfRequestSize.SIZE_1;
	public static final int EMAILATTACHMENT_COUNT = SurfRequestSize.SIZE_1;
	public static final int EMAILATTACHMENT_INDEX = SurfRequestSize.SIZE_1;
	public static final int TEXT_MESSAGE_FLAG = SurfRequestSize.SIZE_1;
	public static final int CLASS_ID = SurfRequestSize.SIZE_1;
	public static final int INSTRUCTION_ID = SurfRequestSize.SIZE_1;
	public static final int POS_XY = SurfRequestSize.SIZE_2;
	public static final int TXT_REQ_NEW_MESSAGE = 0x107;
	public static final int TXT_REQ_NEW_MESSAGE_ARRIVED = 0x10f;
	/**
	 * Summed in this order: 2+1+1+2+2+1+1+4+2 = 16 from the base units, then USER_ID 8 and SEC_ID
	 * 8, for a total of 32; the anonymous user-info and surf-config request lengths below start
	 * from this value.
	 */
	public static final int HEADER = SurfRequestSize.SIZE_2+
									SurfRequestSize.SIZE_1+
									SurfRequestSize.SIZE_1+
									SurfRequestSize.SIZE_2+
									SurfRequestSize.SIZE_2+
									SurfRequestSize.SIZE_1+
									SurfRequestSize.SIZE_1+
									SurfRequestSize.SIZE_4+
									SurfRequestSize.SIZE_2+
									SurfRequestSize.USER_ID+
									SurfRequestSize.SEC_ID;
	/**
	 * Built only from base units, 2 + 2 + 1 + 1 = 6, so it depends on none of the named field
	 * widths.
	 */
	public static final int MINI_HEADER = SurfRequestSize.SIZE_2+
										  SurfRequestSize.SIZE_2+
										  SurfRequestSize.SIZE_1+
										  SurfRequestSize.SIZE_1;
	public static final int CREDIT_TOPUP_REPLY_CODE = 1;
	public static final int CREDIT_CODE = 8;
	public static final int EXTRA_CREDIT_INT = 4;
	
	public static final int SESSION_HEADER = 40;	
	public static final int CRLF = 2;
	
	public static final int GENERIC_SIZE = SIZE_2;
	public static final int TXT_REP_OPEN_SESSION = 0x90602;
	public static final int TXT_REP_OPEN_SESSION_PER_CHANNEL = 0x906;
	public static final int SESSION_ID = 8;
	public static final int CHANNEL_ID = 4;
	public static final int CHANNEL_NAME = 256;	
	public static final int TXT_REQ_MEMBER_LEFT = 9;
	public static final int TXT_REQ_MEMBER_ARRIVED = 13;
	public static final int TXT_REQ_OPEN_SESSION = 0x20;
	public static final int TXT_REQ_CLOSE_SESSION = 1;
	
	public static final int TERMINAL_ID = 10;
	/**
	 * The _new and _old variants are separate literals beside the plain names;
	 * R_REP_CLIENT_ROUTING_new and R_REP_SERVER_ROUTING_old share the value 21, so 21 alone does
	 * not tell them apart.
	 */
	public static final int R_REP_CLIENT_ROUTING = 17;
	public static final int R_REP_CLIENT_ROUTING_new = 21;
	public static final int R_REP_SERVER_ROUTING = 59;
	public static final int R_REP_SERVER_ROUTING_old = 21;
	
	public static final int R_REQ_SERVER_ROUTING_ = 48;
	public static final int R_REQ_CLIENT_ROUTING = 50;
	
	/**
	 * Values repeat across entries, such as TS_REP_CLIENT_ROUTING_ and TS_REP_SERVER_RINGING_2
	 * both being 1, as do several other REP entries set to 1, so none of these values is unique to
	 * one name.
	 */
	public static final int TS_REP_CLIENT_ROUTING_ = 1;
	public static final int TS_REP_CLIENT_CALLING_ = 2;
	public static final int TS_REP_CLIENT_CALLING_NEW = 3;
	public static final int TS_REP_SERVER_RINGING_1 = 12;
	public static final int TS_REP_SERVER_RINGING_1_NEW = 13;
	public static final int TS_REP_SERVER_RINGING_2 = 1;
	
	/**
	 * Decimal and hexadecimal literals are mixed here (0x72 is 114), and none of them is derived
	 * from HEADER.
	 */
	public static final int TS_REQ_CLIENT_CALLING_ = 24;
	public static final int TS_REQ_CLIENT_ROUTING_ = 76;
	public static final int TS_REQ_CLIENT_ROUTING_2 = 0x72;
	public static final int TS_REQ_SERVER_RINGING_ = 14;
	public static final int TS_REQ_SERVER_RINGING_2 = 1;
	
	public static final int TC_REP_SERVER_ROUTING_ = 1;
	
	public static final int TC_REQ_SERVER_ROUTING_ = 0x22;
	
	public static final int SS_REP_FIRST_REQUEST = 1;
	
	public static final int SS_REQ_FIRST_REQUEST = 0x20;
	public static final int SS_REQ_FIRST_REQUEST_TUNNEL = 0x121;
	public static final int SS_REQ_CUSTOM_REQUEST = 5;
	
	/**
	 * TOKEN, BILLING_ID, DATE_TIME and ALLOWED_SEG_TYPES each take 8 (SIZE_4 * 2), PKEY and
	 * BYTE_COUNT 4, and the rest 1.
	 */
	public static final int VCALL_INDEX = SIZE_1;
	public static final int TOKEN = SIZE_4*2;
	public static final int BILLING_ID = SIZE_4*2;
	public static final int PKEY = SIZE_4;
	public static final int DATE_TIME = SIZE_4*2;
	public static final int CALL_MIN_TIME = SIZE_1;
	public static final int CALL_INCREMENTAL_TIME = SIZE_1;
	public static final int BYTE_COUNT = SIZE_4;
	public static final int ALLOWED_SEG_TYPES = SIZE_4*2;
	
	
	public static final int VS_REQ_USERREQUEST = 0x12a;
	public static final int VS_REP_USERREQUEST = SIZE_2;
	public static final int VS_REP_CHECK_USER_EXT = SIZE_2;
	
	public static final int VS_REQ_GET_USER_NEWS = 40;
	public static final int VS_REP_GET_USER_NEWS = 11;
	public static final int VS_REP_GET_USER_NEWS_MOBILE = 17;
	public static final int VS_REQ_GET_USER_NEWS_GENERIC = 42;
	public static final int VS_REP_GET_USER_NEWS_GENERIC = 19;
	
	public static final int VS_REQ_GET_USER_INFO_MOBILE_GENERIC = 34;
	
	public static final int VS_REQ_GET_USER_INFO = 32;
	/**
	 * HEADER 32 + SIZE_2 2 + POS_XY 2 + PKEY 4 + BILLING_ID 8 = 48, so it grows with any of those
	 * widths.
	 */
	public static final int VS_REQ_GET_USER_INFO_ANONYMOUS = HEADER + SIZE_2 + POS_XY + PKEY +BILLING_ID;
	
	/**
	 * VS_REQ_CHECK_USER_EXT, VS_REQ_RESOLVE_ALIAS and VS_REQ_CREDIT_TOPUP are all the literal 48,
	 * the same value the anonymous user-info entry reaches by its sum.
	 */
	public static final int VS_REQ_CHECK_USER_EXT = 48;
	public static final int VS_REQ_RESOLVE_ALIAS = 48;
	public static final int VS_REP_RESOLVE_ALIAS = 9;
	public static final int VS_REP_GET_USER_INFO = 35;
	public static final int VS_REP_GET_USER_INFO_HORIZON = 70;
	public static final int VS_REP_GET_USER_INFO_HORIZON_SEC = 90;
	public static final int VS_REP_GET_USER_INFO_MOBILE = 83;
	public static final int VS_REP_GET_USER_INFO_MOBILE_GENERIC = 77;
	public static final int VS_REP_GET_USER_INFO_ANONYMOUS = 37;
	public static final int VS_REQ_GET_USER_INFO_PBX = 56;
	public static final int VS_REP_GET_USER_INFO_PBX = 51;
	public static final int VS_REQ_CREDIT_TOPUP = 48;
	public static final int VS_REP_CREDIT_TOPUP = 6;
	
	/**
	 * HEADER 32 + EXTRA_CREDIT_INT 4 + 2 * SIZE_1 2 + SIZE_2 2 = 40, equal to the literal
	 * SESSION_HEADER.
	 */
	public static final int VS_REQ_GET_SURF_CONFIG = HEADER+EXTRA_CREDIT_INT+2*SIZE_1+SIZE_2;
	public static final int VS_REP_GET_SURF_CONFIG = 5;
	public static final int VS_REP_GET_SURF_CONFIG_C = 9;
	
	public static final int T_REQ_ADMIN_COMMAND = 7;
	public static final int T_REP_ADMIN_COMMAND = 1;	
	
	public static final int T_REQ_ADMIN_PUT_UPDATEPACKAGE = 12;
	public static final int T_REP_ADMIN_PUT_UPDATEPACKAGE = 1;
	public static final int T_REQ_ADMIN_GET_FILE = 264;
	public static final int T_REP_ADMIN_GET_FILE = 5;
	public static final int T_REQ_ADMIN_CREATE_DIRECTORY = 264;
	public static final int T_REP_ADMIN_CREATE_DIRECTORY = 1;
	
	
	public static final int T_REQ_PUT_UPDATE_PACKAGE = 11;
	public static final int T_REP_PUT_UPDATE_PACKAGE = 1;
	
	
	
	public static final int ES_REP_PUT_EMAIL_1 = 1;
	public static final int ES_REP_PUT_EMAIL_2 = 24;
	public static final int ES_REQ_PUT_EMAIL = 47;
	
	/**
	 * Hexadecimal values here are 0x102 = 258, 0x129 = 297, 0x224 = 548 and 0x111 = 273, mixed
	 * with decimal ones.
	 */
	public static final int ES_REP_EXECUTE_REQUEST = 0x102;
	public static final int ES_REQ_EXECUTE_REQUEST = 0x129;
	public static final int ES_REP_GET_EMAILATTACHMENT = 5;
	public static final int ES_REQ_GET_EMAILATTACHMENT = 45;
	public static final int ES_REP_GET_EMAILBODY = 9;
	public static final int ES_REQ_GET_EMAILBODY = 44;
	public static final int ES_REP_GET_EMAILHEADERS = 0x224;
	public static final int ES_REQ_GET_EMAILHEADERS = 52;
	public static final int ES_REP_GET_EMAILBOXES = 0x111;
	public static final int ES_REQ_GET_EMAILBOXES = 40;
	public static final int EMAIL_PRIORITY = 1;
	
	public static final int FS_REP_PUT_VOICE_MAIL = 1;
	public static final int FS_REQ_PUT_VOICE_MAIL = 50;
	public static final int FS_REP_GET_VOICE_MAIL = 3;
	public static final int FS_REQ_GET_VOICE_MAIL = 40;
	public static final int FS_REQ_PUT_CDR = 42;
	public static final int FS_REP_PUT_CDR = 1;
	public static final int FS_REP_GET_SOFTWARE_1 = 3;
	public static final int FS_REP_GET_SOFTWARE_2 = 7;
	public static final int FS_REQ_GET_SOFTWARE = 26;
	
	public static final int ADMIN_COMMAND = SIZE_1;
	public static final int OPTION_ID = SIZE_1;
	public static final int ADMIN_PARAMETER = SIZE_4*2;
}
