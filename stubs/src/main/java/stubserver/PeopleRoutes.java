// Replacement for the app's REST server (not reachable): users and profiles, friendships, private messages,
// invites, contacts, notification preferences, application data and Facebook shares, answered from the Store.
// The notification categories and the stand-in address book come from stubs/data/people.json.
package stubserver;

import static stubserver.CommunityRoutes.*;
import static stubserver.ReplacementServer.fail;
import static stubserver.ReplacementServer.ok;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

class PeopleRoutes
{
    private static final String[] PROFILE_KEYS = { "user_photo_type", "slogan", "location_description", "first_name", "last_name", "show_due_date",
            "show_full_name", "show_slogan", "show_location", "only_moderators_can_send_pms", "reverse_read" };

    static void register(final ReplacementServer aServer)
    {
        final Store s = aServer.store;

        // ---- users and profiles
        aServer.route("GET", API + "users/([^/]+)\\.json", r -> {
            String vKey = r.group(1);
            JSONObject u = vKey.matches("\\d+") ? s.find("users", Long.parseLong(vKey)) : findUser(s, "username", vKey);
            if (u == null)
                return fail("This user does not exist.");
            JSONObject vMe = r.user(), v = userView(s, u, vMe);
            List<JSONObject> vPosts = select(allItems(s), p -> p.optLong("user_id") == u.getLong("id"));
            int vPolls = select(vPosts, p -> p.optString("kind").equals("poll")).size();
            v.put("user_profile", w("user_profile", profileView(s, u))).put("num_posts", vPosts.size() - vPolls).put("num_polls", vPolls)
                    .put("num_replies", select(s.table("replies"), x -> x.optLong("user_id") == u.getLong("id")).size());
            JSONObject f = vMe == null ? null : friendship(s, vMe.getLong("id"), u.getLong("id"));
            if (f != null)
                v.put("friendship", w("friendship", copy(f)));
            if (vMe == u)
                v.put("unread_messages_count", unread(s, u.getLong("id")));
            return w("user", v);
        });
        aServer.route("PUT", API + "user_profiles/(\\d+)\\.json", r -> {
            JSONObject u = me(r), vProfile = profile(s, u);
            if (vProfile.getLong("id") != Long.parseLong(r.group(1)))
                return fail("You can only change your own profile.");
            JSONObject vIn = r.body() == null ? null : r.body().optJSONObject("user_profile");
            if (vIn == null)
                return fail("Nothing to update.");
            JSONObject vFlags = vIn.optJSONObject("notification_preference_attributes");
            if (vFlags != null)
            {
                if (!vProfile.has("notification_flags"))
                    vProfile.put("notification_flags", new JSONObject());
                for (java.util.Iterator<String> i = vFlags.keys(); i.hasNext();)
                {
                    String k = i.next();
                    vProfile.getJSONObject("notification_flags").put(k, vFlags.get(k));
                }
                return ok();
            }
            for (String k : PROFILE_KEYS)
                if (vIn.has(k))
                    vProfile.put(k, vIn.get(k));
            String vUrl = vProfile.optInt("user_photo_type") == 1 ? vProfile.optString("uploaded_photo_url", null) : null;
            u.put("user_photo_url", vUrl == null ? JSONObject.NULL : vUrl).put("user_photo_thumbnail_url", vUrl == null ? JSONObject.NULL : vUrl);
            return ok();
        });
        aServer.route("POST", API + "user_photos\\.json", r -> {
            JSONObject u = me(r);
            if (r.file("photo[photo]") == null)
                return fail("No photo was sent.");
            String vUrl = aServer.saveUpload(r.file("photo[photo]"));
            profile(s, u).put("uploaded_photo_url", vUrl);
            return new JSONObject().put("url", vUrl);
        });

        // ---- friendships
        aServer.route("GET", API + "friendships\\.json", r -> {
            final long vId = Long.parseLong(r.param("user_id"));
            final boolean vWants = "true".equals(r.param("include_wants_friendship"));
            JSONArray vOut = new JSONArray();
            for (JSONObject f : friendships(s, vId, vWants))
                vOut.put(w("friendship", friendshipView(s, f)));
            return vOut;
        });
        aServer.route("POST", API + "friendships\\.json", r -> {
            JSONObject u = me(r);
            JSONObject vIn = r.body() == null ? null : r.body().optJSONObject("friendship");
            JSONObject f = vIn == null ? null : request(s, u, vIn.optLong("friend_id"));
            return f == null ? fail("This user does not exist.") : w("friendship", friendshipView(s, f));
        });
        aServer.route("POST", API + "friendships/bulk_create\\.json", r -> {
            JSONObject u = me(r);
            for (String vId : r.params("user_ids[]"))
                request(s, u, Long.parseLong(vId));
            return ok();
        });
        aServer.route("POST", API + "friendships/(\\d+)/(accept|decline)\\.json", r -> {
            JSONObject u = me(r), f = s.find("friendships", Long.parseLong(r.group(1)));
            if (f == null || f.getLong("friend_id") != u.getLong("id") || !f.getString("state").equals("requested"))
                return fail("There is no friend request to answer.");
            if (r.group(2).equals("accept"))
                f.put("state", "accepted");
            else
                s.table("friendships").remove(f);
            return ok();
        });
        aServer.route("DELETE", API + "friendships/(\\d+)\\.json", r -> {
            JSONObject u = me(r), f = s.find("friendships", Long.parseLong(r.group(1)));
            if (f == null || (f.getLong("user_id") != u.getLong("id") && f.getLong("friend_id") != u.getLong("id")))
                return fail("This friendship does not exist.");
            s.table("friendships").remove(f);
            return ok();
        });

        // ---- private messages
        aServer.route("GET", API + "messages\\.json", r -> {
            final long vId = me(r).getLong("id");
            List<JSONObject> vRows = select(s.table("messages"), m -> m.getLong("receiver_id") == vId);
            vRows.sort((a, b) -> Long.compare(b.optLong("id"), a.optLong("id")));
            JSONObject vOut = new JSONObject();
            JSONArray vList = new JSONArray();
            for (JSONObject m : page(vRows, r, vOut))
                vList.put(w("private_message", messageView(s, m)));
            return w("my_messages_response", vOut.put("messages", vList));
        });
        aServer.route("POST", API + "messages\\.json", r -> {
            JSONObject u = me(r);
            JSONObject vIn = r.body() == null ? null : r.body().optJSONObject("private_message");
            if (vIn == null || vIn.optString("body").trim().isEmpty())
                return fail("Your message is empty.");
            JSONObject vTo = s.find("users", vIn.optLong("receiver_id"));
            if (vTo == null)
                return fail("This user does not exist.");
            if (profile(s, vTo).optBoolean("only_moderators_can_send_pms") && select(s.table("groups"), g -> canModerate(s, g, u)).isEmpty())
                return fail(vTo.optString("username") + " accepts messages only from group moderators.");
            return messageView(s, message(s, u, vTo.getLong("id"), vIn.optString("subject"), vIn.optString("body")));
        });
        aServer.route("GET", API + "messages/(\\d+)\\.json", r -> w("private_message", messageView(s, myMessage(s, r))));
        aServer.route("POST", API + "messages/(\\d+)/mark_as_read\\.json", r -> {
            myMessage(s, r).put("has_been_read", true);
            return ok();
        });
        aServer.route("DELETE", API + "messages/(\\d+)\\.json", r -> {
            s.table("messages").remove(myMessage(s, r));
            return ok();
        });
        aServer.route("DELETE", API + "messages/mass_delete", r -> {
            final long vId = me(r).getLong("id");
            for (String m : r.params("id[]"))
                s.table("messages").removeAll(select(s.table("messages"), x -> x.getLong("id") == Long.parseLong(m) && x.getLong("receiver_id") == vId));
            return ok();
        });

        // ---- invites and contacts
        aServer.route("POST", API + "invites\\.json", r -> {
            JSONObject u = me(r);
            JSONObject vIn = r.body() == null ? null : r.body().optJSONObject("invite");
            if (vIn == null)
                return fail("Nobody to invite.");
            JSONArray vUsers = vIn.optJSONArray("users");
            String vType = vIn.optString("invite_type"), vMethod = vIn.optString("invite_method");
            JSONObject g = vType.equals("join_group") ? group(s, vIn.optString("entity_id")) : null;
            s.table("invites").add(copy(vIn).put("id", s.nextId()).put("user_id", u.getLong("id")).put("created_at", now()));
            for (int i = 0; vMethod.equals("private_message") && vUsers != null && i < vUsers.length(); i++)
            {
                long vTo = Long.parseLong(vUsers.getString(i));
                if (s.find("users", vTo) == null)
                    continue;
                if (g == null)
                    message(s, u, vTo, "Let's be friends", u.optString("username") + " invites you to be friends.");
                else
                {
                    message(s, u, vTo, "Join " + g.optString("name"), u.optString("username") + " invites you to join the group " + g.optString("name") + ".");
                    // only a secret group needs an invitation to be joined (the app accepts it there)
                    if (g.optInt("membership_type") == 2 && membership(s, g.getLong("id"), vTo) == null)
                        s.table("memberships").add(new JSONObject().put("id", s.nextId()).put("group_id", g.getLong("id")).put("user_id", vTo)
                                .put("state", "invited").put("created_at", now()));
                }
            }
            return ok();
        });
        aServer.route("GET", API + "contacts\\.json", r -> {
            JSONObject u = me(r);
            JSONArray vList = new JSONArray();
            JSONObject vOut = new JSONObject();
            if ("email".equals(r.param("kind")))
            {
                if (r.param("username") == null || r.param("username").trim().isEmpty() || r.param("password") == null || r.param("password").isEmpty())
                    return fail("Please enter the email address and password of your address book.");
                JSONObject vAccount = null;
                for (JSONObject a : StoreRoutes.list(s.data("people"), "mail_accounts"))
                    if (a.getString("provider").equals(r.param("provider")) && a.getString("email").equalsIgnoreCase(r.param("username").trim()))
                        vAccount = a;
                if (vAccount == null || !vAccount.getString("password").equals(r.param("password")))
                    return fail("The email address or password of this mail account is not right.");
                JSONArray vBook = vAccount.getJSONArray("contacts");
                for (int i = 0; i < vBook.length(); i++)
                {
                    JSONObject c = copy(vBook.getJSONObject(i));
                    JSONObject vUser = findUser(s, "email", c.getString("email"));
                    vList.put(w("contact", c.put("id", vUser == null ? 0 : vUser.getLong("id"))));
                }
                return w("my_contacts_response", vOut.put("contacts", vList).put("num_pages", 1));
            }
            final String vPhrase = String.valueOf(r.param("phrase")).trim().toLowerCase();
            List<JSONObject> vRows = select(s.table("users"), x -> x != u && x.optString("username").toLowerCase().contains(vPhrase));
            for (JSONObject x : page(vRows, r, vOut))
                vList.put(w("contact", new JSONObject().put("id", x.getLong("id")).put("name", x.optString("username"))
                        .put("photo_url", x.optString("user_photo_thumbnail_url", null))));
            return w("my_contacts_response", vOut.put("contacts", vList));
        });

        // ---- notification preferences
        aServer.route("GET", API + "notification_preferences/categories\\.json", r -> {
            JSONArray vOut = new JSONArray();
            for (JSONObject c : StoreRoutes.list(s.data("people"), "notification_categories"))
                vOut.put(c.getString("name"));
            return vOut;
        });
        aServer.route("GET", API + "notification_preferences/notifications_for_category\\.json", r -> {
            JSONObject vPrefs = preferences(s, me(r));
            for (JSONObject c : StoreRoutes.list(s.data("people"), "notification_categories"))
                if (c.getString("name").equals(r.param("category")))
                {
                    JSONArray vSettings = new JSONArray();
                    for (JSONObject n : StoreRoutes.list(c, "notifications"))
                    {
                        String vType = n.getJSONObject("configurable_notification").getString("notification");
                        vSettings.put(w("notification_setting", new JSONObject().put("name", vType).put("group_id", "null")
                                .put("methods", vPrefs.getJSONObject("settings").optJSONArray(vType) == null ? new JSONArray() : vPrefs.getJSONObject("settings").getJSONArray(vType))));
                    }
                    return w("notification_preferences_response", new JSONObject().put("configurable_notifications", c.getJSONArray("notifications"))
                            .put("notification_preference", new JSONObject().put("notification_preference_id", "" + vPrefs.getLong("id"))
                                    .put("user_id", "" + vPrefs.getLong("user_id")).put("notifications", vSettings).put("group_notifications", new JSONArray()))
                            .put("subscribed_groups", new JSONArray()));
                }
            return fail("No such category.");
        });
        aServer.route("PUT", API + "notification_preferences/(\\d+)\\.json", r -> {
            JSONObject vPrefs = preferences(s, me(r));
            if (vPrefs.getLong("id") != Long.parseLong(r.group(1)))
                return fail("You can only change your own settings.");
            String vType = r.param("notification_type"), vMethod = r.param("notification_method");
            JSONArray vOld = vPrefs.getJSONObject("settings").optJSONArray(vType), vNew = new JSONArray();
            for (int i = 0; vOld != null && i < vOld.length(); i++)
                if (!vOld.getString(i).equals(vMethod))
                    vNew.put(vOld.getString(i));
            if ("1".equals(r.param("updated_value")))
                vNew.put(vMethod);
            vPrefs.getJSONObject("settings").put(vType, vNew);
            return ok();
        });

        // ---- application data (one user's named JSON documents) and Facebook shares
        aServer.route("GET", API + "application_datas\\.json", r -> {
            final long vId = me(r).getLong("id");
            JSONArray vOut = new JSONArray();
            for (JSONObject d : select(s.table("application_datas"), x -> x.getLong("user_id") == vId))
                vOut.put(w("application_data", dataView(d)));
            return vOut;
        });
        aServer.route("POST", API + "application_datas\\.json", r -> {
            JSONObject d = new JSONObject().put("id", s.nextId()).put("user_id", me(r).getLong("id"));
            s.table("application_datas").add(d);
            return w("application_data", dataView(fillData(d, r)));
        });
        aServer.route("GET", API + "application_datas/(\\d+)\\.json", r -> w("application_data", dataView(myData(s, r))));
        aServer.route("PUT", API + "application_datas/(\\d+)\\.json", r -> w("application_data", dataView(fillData(myData(s, r), r))));
        aServer.route("DELETE", API + "application_datas/(\\d+)\\.json", r -> {
            s.table("application_datas").remove(myData(s, r));
            return ok();
        });
        aServer.route("POST", API + "facebook_shares\\.json", r -> {
            JSONObject vIn = r.body() == null ? null : r.body().optJSONObject("facebook_share");
            if (vIn == null || vIn.optString("entity_type", "").isEmpty())
                return fail("Nothing to share.");
            JSONObject u = r.user();
            s.table("facebook_shares").add(copy(vIn).put("id", s.nextId()).put("user_id", u == null ? JSONObject.NULL : u.get("id")).put("created_at", now()));
            return ok();
        });
    }

    // ---- helpers (package-private: KidfolioRoutes uses them)

    /** A user as another user sees it; the e-mail address only for the user itself. */
    static JSONObject userView(Store s, JSONObject aUser, JSONObject aViewer)
    {
        JSONObject v = pub(aUser);
        if (aViewer != aUser)
            v.remove("email");
        return v;
    }

    /** The user's profile row, made on first use. */
    static JSONObject profile(Store s, JSONObject aUser) throws Exception
    {
        for (JSONObject p : s.table("user_profiles"))
            if (p.getLong("user_id") == aUser.getLong("id"))
                return p;
        JSONObject p = new JSONObject().put("id", s.nextId()).put("user_id", aUser.getLong("id")).put("user_photo_type", 0)
                .put("show_full_name", true).put("show_slogan", true).put("show_location", true).put("show_due_date", true);
        s.table("user_profiles").add(p);
        return p;
    }

    static JSONObject profileView(Store s, JSONObject aUser) throws Exception
    {
        JSONObject v = copy(profile(s, aUser));
        v.remove("uploaded_photo_url");
        v.remove("notification_flags");
        String vName = (v.optString("first_name") + " " + v.optString("last_name")).trim();
        return v.put("full_name", vName.isEmpty() ? JSONObject.NULL : vName).put("gender", aUser.optInt("gender"))
                .put("user_photo_thumbnail_url", aUser.opt("user_photo_thumbnail_url"));
    }

    static int unread(Store s, final long aUserId) throws Exception
    {
        return select(s.table("messages"), m -> m.getLong("receiver_id") == aUserId && !m.optBoolean("has_been_read")).size();
    }

    static JSONObject friendship(Store s, long aUserId, long aOtherId)
    {
        for (JSONObject f : s.table("friendships"))
            if (f.optLong("user_id") == aUserId && f.optLong("friend_id") == aOtherId || f.optLong("user_id") == aOtherId && f.optLong("friend_id") == aUserId)
                return f;
        return null;
    }

    /** The user's accepted friendships, and the pending requests too if aWithRequests. */
    static List<JSONObject> friendships(Store s, final long aUserId, final boolean aWithRequests) throws Exception
    {
        return select(s.table("friendships"), f -> (f.getLong("user_id") == aUserId || f.getLong("friend_id") == aUserId)
                && (aWithRequests || f.getString("state").equals("accepted")));
    }

    static JSONObject friendshipView(Store s, JSONObject aFriendship) throws Exception
    {
        return copy(aFriendship).put("user", userView(s, s.find("users", aFriendship.getLong("user_id")), null))
                .put("friend", userView(s, s.find("users", aFriendship.getLong("friend_id")), null));
    }

    private static JSONObject request(Store s, JSONObject aUser, long aFriendId) throws Exception
    {
        if (s.find("users", aFriendId) == null || aFriendId == aUser.getLong("id"))
            return null;
        JSONObject f = friendship(s, aUser.getLong("id"), aFriendId);
        if (f == null)
        {
            f = new JSONObject().put("id", s.nextId()).put("user_id", aUser.getLong("id")).put("friend_id", aFriendId).put("state", "requested")
                    .put("created_at", now());
            s.table("friendships").add(f);
        }
        return f;
    }

    private static JSONObject message(Store s, JSONObject aFrom, long aTo, String aSubject, String aBody) throws Exception
    {
        JSONObject m = new JSONObject().put("id", s.nextId()).put("sender_id", aFrom.getLong("id")).put("receiver_id", aTo)
                .put("subject", aSubject).put("body", aBody).put("has_been_read", false).put("created_at", now());
        s.table("messages").add(m);
        return m;
    }

    private static JSONObject messageView(Store s, JSONObject aMessage) throws Exception
    {
        JSONObject v = copy(aMessage).put("id", "" + aMessage.getLong("id"));
        JSONObject u = s.find("users", aMessage.getLong("sender_id"));
        if (u != null)
            v.put("sender_username", u.optString("username")).put("sender_photo_url", u.opt("user_photo_thumbnail_url"));
        return v;
    }

    private static JSONObject myMessage(Store s, Req r) throws Exception
    {
        JSONObject m = s.find("messages", Long.parseLong(r.group(1)));
        if (m == null || m.getLong("receiver_id") != me(r).getLong("id") && m.getLong("sender_id") != me(r).getLong("id"))
            throw new Exception("This message does not exist.");
        return m;
    }

    private static JSONObject preferences(Store s, JSONObject aUser) throws Exception
    {
        for (JSONObject p : s.table("notification_preferences"))
            if (p.getLong("user_id") == aUser.getLong("id"))
                return p;
        JSONObject p = new JSONObject().put("id", s.nextId()).put("user_id", aUser.getLong("id"))
                .put("settings", copy(s.data("people").getJSONObject("default_methods")));
        s.table("notification_preferences").add(p);
        return p;
    }

    private static JSONObject myData(Store s, Req r) throws Exception
    {
        JSONObject d = s.find("application_datas", Long.parseLong(r.group(1)));
        if (d == null || d.getLong("user_id") != me(r).getLong("id"))
            throw new Exception("This data does not exist.");
        return d;
    }

    private static JSONObject fillData(JSONObject aData, Req r) throws Exception
    {
        JSONObject vIn = r.body() == null ? null : r.body().optJSONObject("application_data");
        if (vIn != null)
            aData.put("name", vIn.opt("name")).put("json", vIn.opt("json"));
        return aData;
    }

    private static JSONObject dataView(JSONObject aData) throws Exception
    {
        JSONObject v = copy(aData);
        v.remove("user_id");
        return v;
    }
}
