package com.midevan.community.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.midevan.community.os.Log;

/**
 * An Implementations EventManager extends this and adds events to the EVENT_TYPE's section
 * This class is responsible for static EventManager.send("EVENT_TYPE") calls
 * and calling the onReceiveEvent which then passes the event to the inheriting EventManagers
 * implementation of onReceive
 */
public class EventManager extends BroadcastReceiver {

	protected static final String TAG = EventManager.class.getSimpleName();
	/**
	 * Action shared by send and onReceive. Receivers must be registered for this action, or their
	 * intents are ignored.
	 */
	protected static final String INTENT_FILTER_EVENT = "com.midevan.community.event";
	protected static final String EXTRA_EVENT_TYPE = "EVENT_TYPE";
	
	// Event types
	
	public static final String EVENT_TYPE_UpdateCompleted = "EVENT_TYPE_UpdateCompleted";
	public static final String EVENT_TYPE_UpdatePost = "EVENT_TYPE_UpdatePost";
	
	public static final String EVENT_TYPE_GroupCreated = "EVENT_TYPE_GroupCreated";
	public static final String EVENT_TYPE_InviteByEmails = "EVENT_TYPE_InviteByEmails";
	public static final String EVENT_TYPE_RequestUserProfile = "EVENT_TYPE_RequestUserProfile";
	public static final String EVENT_TYPE_UpdateUserProfile = "EVENT_TYPE_UpdateUserProfile";
	public static final String EVENT_TYPE_AddFriendship = "EVENT_TYPE_AddFriendship";
	public static final String EVENT_TYPE_AcceptFriendship = "EVENT_TYPE_AcceptFriendship";
	public static final String EVENT_TYPE_DeclineFriendship = "EVENT_TYPE_DeclineFriendship";
	public static final String EVENT_TYPE_RevokeFriendship = "EVENT_TYPE_RevokeFriendship";
	public static final String EVENT_TYPE_RemoveFriendship = "EVENT_TYPE_RemoveFriendship";
	public static final String EVENT_TYPE_InviteContacts = "EVENT_TYPE_InviteContacts";
	
	/**
	 * Send an Event - NOTE EVENTS MUST BE LISTENED TO FIRST THEN SENT
	 * @param aContext - Context to send from
	 * @param aEventId - EventId (see the EVENT_TYPE_... constants above)
	 */
	public static void send(Context aContext, String aEventId) {
		// Every send is logged at error level.
		Log.e(TAG, "send:" + aEventId);
		Intent intent = new Intent(INTENT_FILTER_EVENT);
		intent.putExtra(EXTRA_EVENT_TYPE, aEventId);
		// Delivery is limited to receivers in the sender's own package.
		intent.setPackage(aContext.getPackageName());
		// The broadcast is not sticky, so a receiver registered after this call never sees the
		// event.
		aContext.sendBroadcast(intent);
	}

	/**
	 * The EventManager single source entry point for events, it determines the
	 * event type and calls onReceiveEvent
	 */
	@Override
	public void onReceive(Context aContext, Intent aIncomingIntent) {
		// A null action or null event type is logged with a stack trace and dropped. Any other
		// action is ignored without logging.
		String receivedAction = aIncomingIntent.getAction();
		Log.e(getClass().getSimpleName(), "onReceive: " + receivedAction);
		if (receivedAction == null) {
			Log.e(getClass().getSimpleName(), "onReceive: ", new Exception("EventManager: NULL intent"));
		} else if (receivedAction.equals(INTENT_FILTER_EVENT)) {
			String eventType = aIncomingIntent.getStringExtra(EXTRA_EVENT_TYPE);
			Log.e(getClass().getSimpleName(), "onReceive event: event type:" + eventType);
			if (eventType == null) {
				Log.e(getClass().getSimpleName(), "onReceive: ", new Exception("EventManager: event type NULL"));
			} else {
					// The event type is not checked against the constants; any non-null string
					// reaches the subclass hook.
					onReceiveEvent(aContext, eventType);
			}
		}
	}

	/**
	 * All inheriting EventManagers are called from here with the EventType
	 * 
	 * @param aContext the context the event was received in
	 * @param aEventType the EVENT_TYPE (hopefully one of the above EVENT_TYPE_* constants)
	 */
	protected void onReceiveEvent(Context aContext, String aEventType) {
    }

}
