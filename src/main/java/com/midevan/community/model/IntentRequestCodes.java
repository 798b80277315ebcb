/*
 * Integer codes for Android activity results, grouped by the screen they belong to. The groups
 * are: login 1–33, send message 100–106, create account 200, mail-contact import 300–303, post
 * with replies 400–401, create group 500–501, share-to 600–601 and group info 700. No value
 * repeats anywhere in the class, so any code can be matched in a result callback without
 * ambiguity. AUDIO_FILENAME is the one String constant and is not a request code.
 */
package com.midevan.community.model;

public class IntentRequestCodes {

	/**
	 * Lone code at 700, the top of the used ranges.
	 */
	public static final int GROUP_INFO_ACTIVITY__INTENT_REQUEST_CODE__REQUEST_NOTE = 700;


	/**
	 * Sole member of the 200 block.
	 */
	public static final int CREATE_ACCOUNT_ACTIVITY__INTENT_REQUEST_CODE__CREATE_ACCOUNT = 200;


	/**
	 * The create-group pair uses 500 and 501; 502 onward is free before the share-to block at 600.
	 */
	public static final int CREATE_GROUP__INTENT_REQUEST_CODE_CREATED_GROUP = 500;

	public static final int CREATE_GROUP__INTENT_REQUEST_GROUP_INFO = 501;

	/**
	 * IMPORT CONTACTS
	 */
	public static final int IMPORT_MAIL_CONTACTS_ACTIVITY__INTENT_REQUEST_CODE__MAILTYPE__GMAIL = 300;
	/**
	 * 300 through 303 are consecutive, one per mail provider; a new provider should stay below 400
	 * to avoid the post-with-replies block.
	 */
	public static final int IMPORT_MAIL_CONTACTS_ACTIVITY__INTENT_REQUEST_CODE__MAILTYPE__YAHOO = 301;
	public static final int IMPORT_MAIL_CONTACTS_ACTIVITY__INTENT_REQUEST_CODE__MAILTYPE__MSN_HOTMAIL = 302;
	public static final int IMPORT_MAIL_CONTACTS_ACTIVITY__INTENT_REQUEST_CODE__MAILTYPE__AOL = 303;


	/**
	 * POST WITH REPLIES ACTIVITY
	 */
	public static final int POST_WITH_REPLIES_ACTIVITY__INTENT_REQUEST_CODE__POST_UPDATE = 400;
	/**
	 * 400 and 401 are the only codes in this block.
	 */
	public static final int POST_WITH_REPLIES_ACTIVITY__INTENT_REQUEST_CODE__MEDIA_POST_UPDATE = 401;


	/**
	 * SEND MESSAGE ACTIVITY
	 */
	public static final int SEND_MESSAGE_ACTIVITY__INTENT_REQUEST_CODE__MESSAGETYPE__SEND_MESSAGE 		= 100;
	/**
	 * The send-message codes run 100 to 106 without gaps, and the constant names tell the message
	 * kinds apart.
	 */
	public static final int SEND_MESSAGE_ACTIVITY__INTENT_REQUEST_CODE__MESSAGETYPE__POST_REPLY 		= 101;
	public static final int SEND_MESSAGE_ACTIVITY__INTENT_REQUEST_CODE__MESSAGETYPE__EDIT_REPLY 		= 102;
	public static final int SEND_MESSAGE_ACTIVITY__INTENT_REQUEST_CODE__MESSAGETYPE__CREATE_POST    	= 103;
	public static final int SEND_MESSAGE_ACTIVITY__INTENT_REQUEST_CODE__MESSAGETYPE__CREATE_PHOTO_POST  = 104;
	public static final int SEND_MESSAGE_ACTIVITY__INTENT_REQUEST_CODE__MESSAGETYPE__EDIT_POST    	= 105;
	public static final int SEND_MESSAGE_ACTIVITY__INTENT_REQUEST_CODE__MESSAGETYPE__EDIT_PHOTO_POST  = 106;


	/**
	 * A text key rather than an int code, so it never takes part in request-code matching.
	 */
	public static final String AUDIO_FILENAME = "audio_filename";

	/**
	 * LOGIN ACTIVITY
	 */
	public static final int LOGIN_ACTIVITY__INTENT_REQUEST_CODE__LOGIN = 1;
	/**
	 * Login codes run 1 to 33 without gaps, one per action named in the constant; each must stay
	 * unique because the code is the only thing that distinguishes them.
	 */
	public static final int LOGIN_ACTIVITY__INTENT_REQUEST_CODE__CREATE_GROUP = 2;
	public static final int LOGIN_ACTIVITY__INTENT_REQUEST_CODE__JOIN_GROUP = 3;
	public static final int LOGIN_ACTIVITY__INTENT_REQUEST_CODE__LEAVE_GROUP = 4;
	public static final int LOGIN_ACTIVITY__INTENT_REQUEST_CODE__ADD_FAVORITE = 5;
	public static final int LOGIN_ACTIVITY__INTENT_REQUEST_CODE__REMOVE_FAVORITE = 6;
	public static final int LOGIN_ACTIVITY__INTENT_REQUEST_CODE__INVITE_FRIENDS = 7;
	public static final int LOGIN_ACTIVITY__INTENT_REQUEST_CODE__FRIENDSHIP_ACTION_BUTTON1 = 8;
	public static final int LOGIN_ACTIVITY__INTENT_REQUEST_CODE__REMOVE_FROM_FRIENDS = 9;
	public static final int LOGIN_ACTIVITY__INTENT_REQUEST_CODE__SEND_MESSAGE = 10;
	public static final int LOGIN_ACTIVITY__INTENT_REQUEST_CODE__CREATE_NEW_POST = 11;
	public static final int LOGIN_ACTIVITY__INTENT_REQUEST_CODE__CREATE_NEW_POLL = 12;
	public static final int LOGIN_ACTIVITY__INTENT_REQUEST_CODE__CREATE_NEW_PHOTO_POST = 13;
	public static final int LOGIN_ACTIVITY__INTENT_REQUEST_CODE__REPORT_ABUSE = 14;

	public static final int LOGIN_ACTIVITY__INTENT_REQUEST_CODE__REPLY = 15;
	public static final int LOGIN_ACTIVITY__INTENT_REQUEST_CODE__LIKE = 16;
	public static final int LOGIN_ACTIVITY__INTENT_REQUEST_CODE__HELPFUL = 17;
	public static final int LOGIN_ACTIVITY__INTENT_REQUEST_CODE__SUPPORTIVE = 18;
	public static final int LOGIN_ACTIVITY__INTENT_REQUEST_CODE__REPORT_REPLY_AS_ABUSIVE = 19;
	public static final int LOGIN_ACTIVITY__INTENT_REQUEST_CODE__VOTE = 20;
	public static final int LOGIN_ACTIVITY__INTENT_REQUEST_CODE__MINE_PRIVATE_MESSAGE = 21;
	public static final int LOGIN_ACTIVITY__INTENT_REQUEST_CODE__MINE_POST = 22;
	public static final int LOGIN_ACTIVITY__INTENT_REQUEST_CODE__MINE_REPLY = 23;
	public static final int LOGIN_ACTIVITY__INTENT_REQUEST_CODE__MINE_POLL = 24;
	public static final int LOGIN_ACTIVITY__INTENT_REQUEST_CODE__MINE_PHOTO = 25;
	public static final int LOGIN_ACTIVITY__INTENT_REQUEST_CODE__MINE_FAVORITE = 26;
	public static final int LOGIN_ACTIVITY__INTENT_REQUEST_CODE__MINE_EDIT_SETTINGS = 27;
	public static final int LOGIN_ACTIVITY__INTENT_REQUEST_CODE__FRIENDSHIP_ACTION_BUTTON2 = 28;
	public static final int LOGIN_ACTIVITY__INTENT_REQUEST_CODE__ADD_CHILD = 29;
	public static final int LOGIN_ACTIVITY__INTENT_REQUEST_CODE__ADD_MILESTONE = 30;

	/**
	 * Continues the login block; the next new login code would be 34.
	 */
	public static final int LOGIN_ACTIVITY__INTENT_REQUEST_CODE__DELETE_POLL = 31;
	public static final int LOGIN_ACTIVITY__INTENT_REQUEST_CODE__BACKUPS = 32;
	public static final int LOGIN_ACTIVITY__INTENT_REQUEST_CODE__SHARE_FACEBOOK = 33;



	/**
	 * SHARE_TO ACTIVITY
	 */
	public static final int SHARE_TO_ACTIVITY__INTENT_REQUEST_CODE__SHARE_WITH_GROUPS = 600;
	/**
	 * 600 and 601 make up the share-to block; this name drops the usual "__CODE__" segment, but it
	 * is still a plain int.
	 */
	public static final int SHARE_TO_ACTIVITY__INTENT_REQUEST_INVITE_FRIENDS = 601;

}
