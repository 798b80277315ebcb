package com.midevan.kidfolio.util;

import android.content.Context;

import com.midevan.community.model.CommunitySharedPreferences;
import com.midevan.community.util.EventManager;

/**
 * Keeps the kidfolio caches, the drawer and the alarms in step with the app's events: sign-in and
 * sign-out, profile saves, children added, uploads, groups and friendships.
 */
public class KidfolioEventManager extends EventManager {

	@Override
	protected void onReceiveEvent(Context aContext, String aEventType) {
		if (EVENT_TYPE_InviteByEmails.equals(aEventType) || EVENT_TYPE_InviteContacts.equals(aEventType)) {
			return;
		}
		if (CommunitySharedPreferences.isLoggedIn(aContext)) {
			KidfolioCache.asyncLoadNetworkedCaches(aContext);
		} else {
			KidfolioCache.clear(aContext);
		}
	}
}
