// Replacement for the app's REST server (not reachable): the app's own calls (KidfolioApiProxy): milestone feeds,
// the app's group, profile, cached data, usage, children, parenting infos, opened app and the push token.
// Settings and parenting infos come from stubs/data/kidfolio.json; milestones are the posts the app stored.
package stubserver;

import static stubserver.CommunityRoutes.*;
import static stubserver.ReplacementServer.fail;
import static stubserver.ReplacementServer.ok;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

class KidfolioRoutes
{
    private static final long DAY = 86400000L;

    static void register(final ReplacementServer aServer)
    {
        final Store s = aServer.store;
        final String vBase = baseUrl(aServer);

        // ---- milestone feeds: the app's group feed, or the posts of the user, the user's friends, a child
        // The server's own web pages: terms, privacy, FAQ and the app's social pages.
        aServer.route("GET", "/(tos_mobile|privacy_mobile|faq|facebook|twitter)", r -> aServer.store.data("pages").getString(r.group(1)));
        aServer.route("GET", API + "kidfolio/baby_milestones_feed\\.json", r -> {
            List<JSONObject> vRows = select(milestones(s), p -> inGroup(p, groupId(s)));
            if ("popular".equals(r.param("kind")))
                vRows.sort((a, b) -> likes(s, b) - likes(s, a));
            return feedResponse(s, vRows, r);
        });
        aServer.route("GET", API + "kidfolio/age_search\\.json", r -> {
            final double vMin = intParam(r, "min_age", 0), vMax = intParam(r, "max_age", 144);
            return feedResponse(s, select(milestones(s), p -> {
                if (!inGroup(p, groupId(s)))
                    return false;
                for (JSONObject c : children(s, p))
                {
                    double vMonths = (time(p) - c.getLong("birth_ms")) / (30.44 * DAY);
                    if (vMonths >= vMin && vMonths <= vMax + 1)
                        return true;
                }
                return false;
            }), r);
        });
        aServer.route("GET", API + "kidfolio/mine_feed\\.json", r -> {
            final long vId = me(r).getLong("id");
            return feedResponse(s, select(milestones(s), p -> p.optLong("user_id") == vId), r);
        });
        aServer.route("GET", API + "kidfolio/friends_feed\\.json", r -> {
            final long vId = me(r).getLong("id");
            return feedResponse(s, select(milestones(s), p -> {
                JSONObject f = PeopleRoutes.friendship(s, vId, p.optLong("user_id"));
                return f != null && f.getString("state").equals("accepted");
            }), r);
        });
        aServer.route("GET", API + "kidfolio/child_feed\\.json", r -> {
            final String vChild = String.valueOf(r.param("child_id"));
            final JSONObject u = r.user();
            return feedResponse(s, select(milestones(s), p -> visible(s, p, u) && p.optJSONArray("child_ids") != null
                    && p.getJSONArray("child_ids").toString().contains("\"" + vChild + "\"")), r);
        });
        aServer.route("GET", API + "kidfolio/badges_feed\\.json", r -> {
            final long vId = me(r).getLong("id");
            return feedResponse(s, select(milestones(s), p -> p.optLong("user_id") == vId && p.has("badge_id")), r);
        });
        aServer.route("GET", API + "kidfolio/baby_milestones_group\\.json", r -> w("group", groupView(s, s.find("groups", groupId(s)), r.user())));
        aServer.route("GET", API + "data/my_groups\\.json", r -> w("my_groups_response", myGroups(s, me(r))));

        // ---- profile, cached data, usage
        aServer.route("GET", API + "kidfolio/user_profile\\.json", r -> {
            JSONObject u = r.param("user_id") == null ? me(r) : s.find("users", Long.parseLong(r.param("user_id")));
            if (u == null)
                return fail("This user does not exist.");
            return w("kidfolio_user_profile", profile(s, u, r.user(), "true".equals(r.param("include_wants_friendship"))));
        });
        aServer.route("GET", API + "kidfolio/cached_kidfolio_data\\.json", r -> {
            JSONObject u = r.user(), vData = s.data("kidfolio");
            JSONObject vOut = new JSONObject().put("usage_info", usage(s, u)).put("supports_video", vData.getBoolean("supports_video"))
                    .put("kidfolio_group", w("group", groupView(s, s.find("groups", groupId(s)), u)))
                    .put("badges_with_categories_response", w("badges_with_categories_response", s.data("community").getJSONObject("badges")));
            if (u != null)
                vOut.put("my_groups_response", w("my_groups_response", myGroups(s, u)))
                        .put("kidfolio_user_profile", w("kidfolio_user_profile", profile(s, u, u, "true".equals(r.param("include_wants_friendship")))));
            return w("cached_kidfolio_data_response", vOut);
        });
        aServer.route("GET", API + "kidfolio/usage_info\\.json", r -> w("usage_info", usage(s, me(r))));

        // ---- children (multipart child[...]; an update is a PUT)
        aServer.route("POST", API + "children\\.json", r -> {
            JSONObject u = me(r);
            if (r.param("child[first_name]") == null || r.param("child[first_name]").trim().isEmpty())
                return fail("Please enter your child's name.");
            JSONObject c = new JSONObject().put("id", s.nextId()).put("user_id", u.getLong("id"));
            s.table("children").add(c);
            return w("child", childView(fillChild(aServer, c, r)));
        });
        aServer.route("PUT", API + "children/(\\d+)\\.json", r -> w("child", childView(fillChild(aServer, myChild(s, r), r))));
        aServer.route("DELETE", API + "children/(\\d+)\\.json", r -> {
            s.table("children").remove(myChild(s, r));
            return ok();
        });

        // ---- parenting infos by the child's age (served at the base URL, not under api/v2)
        aServer.route("GET", "/kidfolio/parenting_infos(?:\\.json)?", r -> {
            List<JSONObject> vInfos = StoreRoutes.list(s.data("kidfolio"), "parenting_infos");
            JSONObject c = r.param("child_id") == null ? null : s.find("children", Long.parseLong(r.param("child_id")));
            int vTz = intParam(r, "tz_offset", 0);
            long vAge = c == null || !c.has("birth_ms") ? 0 : (System.currentTimeMillis() + vTz * 3600000L - c.getLong("birth_ms")) / DAY;
            int i = 0;
            while (i + 1 < vInfos.size() && (r.param("info_id") != null ? vInfos.get(i).getInt("id") != intParam(r, "info_id", 0)
                    : c != null && vInfos.get(i + 1).getInt("min_days") <= vAge))
                i++;
            JSONObject e = vInfos.get(i);
            String vQuery = c == null ? "" : "&child_id=" + c.getLong("id") + "&tz_offset=" + vTz;
            JSONObject vOut = new JSONObject();
            for (String k : new String[] { "title", "body", "time_type", "time_value", "friendly_time_title" })
                vOut.put(k, e.get(k));
            vOut.put("html_link", vBase + "kidfolio/parenting_infos?info_id=" + e.getInt("id"))
                    .put("friendly_child_age", c == null ? "" : c.optString("first_name") + " is " + age(vAge))
                    .put("gender", c == null ? "" : c.optInt("gender") == 1 ? "male" : "female");
            if (i > 0)
                vOut.put("prev_link", vBase + "kidfolio/parenting_infos.json?info_id=" + vInfos.get(i - 1).getInt("id") + vQuery);
            if (i + 1 < vInfos.size())
                vOut.put("next_link", vBase + "kidfolio/parenting_infos.json?info_id=" + vInfos.get(i + 1).getInt("id") + vQuery);
            JSONArray vGroups = new JSONArray(), vPosts = new JSONArray();
            for (int g = 0; g < e.getJSONArray("group_ids").length(); g++)
            {
                JSONObject vGroup = s.find("groups", e.getJSONArray("group_ids").getLong(g));
                if (vGroup != null)
                    vGroups.put(w("group", groupView(s, vGroup, r.user())));
            }
            long vFrom = e.getLong("min_days"), vTo = i + 1 < vInfos.size() ? vInfos.get(i + 1).getLong("min_days") : Long.MAX_VALUE;
            for (JSONObject p : milestones(s))
                if (vPosts.length() < 6 && inGroup(p, groupId(s)) && p.optString("kind").matches("photo_post|video_post"))
                    for (JSONObject vChild : children(s, p))
                        if ((time(p) - vChild.getLong("birth_ms")) / DAY >= vFrom && (time(p) - vChild.getLong("birth_ms")) / DAY < vTo)
                        {
                            vPosts.put(item(s, p, r.user()));
                            break;
                        }
            JSONArray vSections = new JSONArray().put(w("parenting_info_section", new JSONObject().put("title", "Groups for you").put("items", vGroups)));
            if (vPosts.length() > 0)
                vSections.put(w("parenting_info_section", new JSONObject().put("title", "Milestones at this age").put("items", vPosts)));
            return vOut.put("sections", vSections);
        });

        // ---- app start and push token
        for (String vTable : new String[] { "startup_messages", "interstitial_ads" })
            for (int i = 0; i < s.data("kidfolio").optJSONArray(vTable).length(); i++)
                s.table(vTable).add(s.data("kidfolio").optJSONArray(vTable).optJSONObject(i));
        aServer.route("GET", "/mobile_service/openedApp", r -> {
            JSONObject u = r.user();
            s.table("app_launches").add(new JSONObject().put("id", s.nextId()).put("hardware_id", r.param("hardware_id"))
                    .put("user_id", u == null ? JSONObject.NULL : u.get("id")).put("launch_count", intParam(r, "launch_count", 0))
                    .put("lat", r.param("lat")).put("lng", r.param("lng")).put("created_at", now()));
            JSONObject vOut = new JSONObject().put("launch_count", intParam(r, "launch_count", 0)).put("minimum_runs", 0)
                    .put("banner_run_order", new JSONArray()).put("interstitial_run_order", new JSONArray());
            // the newest startup message and interstitial the server holds go out with the answer
            List<JSONObject> vMessages = s.table("startup_messages"), vAds = s.table("interstitial_ads");
            if (!vMessages.isEmpty())
                for (Iterator<String> k = vMessages.get(vMessages.size() - 1).keys(); k.hasNext();)
                {
                    String vKey = k.next();
                    vOut.put(vKey, vMessages.get(vMessages.size() - 1).get(vKey));
                }
            if (!vAds.isEmpty())
                vOut.put("interstitial_ad", vAds.get(vAds.size() - 1));
            return vOut;
        });
        aServer.route("POST", API + "android/notification_device_token\\.json", r -> {
            if (r.param("gcm_token") == null || r.param("gcm_token").isEmpty())
                return fail("No device token.");
            s.table("device_tokens").removeAll(select(s.table("device_tokens"), t -> t.optString("hardware_id").equals(r.param("hardware_id"))));
            JSONObject u = r.user();
            s.table("device_tokens").add(new JSONObject().put("id", s.nextId()).put("hardware_id", r.param("hardware_id"))
                    .put("gcm_token", r.param("gcm_token")).put("user_id", u == null ? JSONObject.NULL : u.get("id")));
            return ok();
        });
    }

    // ---- helpers (package-private: StoreRoutes uses some)

    /** The base URL the server is reached at, e.g. http://127.0.0.1:18089/ (for absolute links). */
    static String baseUrl(ReplacementServer aServer)
    {
        return aServer.baseUrl();
    }

    static int intParam(Req aReq, String aName, int aDefault)
    {
        try
        {
            return Integer.parseInt(aReq.param(aName).trim());
        }
        catch (Exception e)
        {
            return aDefault;
        }
    }

    private static long groupId(Store s) throws Exception
    {
        return s.data("kidfolio").getLong("milestones_group_id");
    }

    /** Posts that record a milestone: in the app's group, or for a child, a badge or a milestone text. */
    private static List<JSONObject> milestones(final Store s) throws Exception
    {
        final long vGroup = groupId(s);
        return select(allItems(s), p -> !p.optString("kind").equals("poll") && (inGroup(p, vGroup) || p.has("badge_id")
                || p.has("milestone_text") || p.optJSONArray("child_ids") != null && p.getJSONArray("child_ids").length() > 0));
    }

    private static boolean visible(Store s, JSONObject aPost, JSONObject aUser) throws Exception
    {
        if (inGroup(aPost, groupId(s)))
            return true;
        if (aUser == null)
            return false;
        JSONObject f = PeopleRoutes.friendship(s, aUser.getLong("id"), aPost.optLong("user_id"));
        return aPost.optLong("user_id") == aUser.getLong("id") || f != null && f.getString("state").equals("accepted");
    }

    private static int likes(Store s, JSONObject aPost)
    {
        int n = 0;
        for (JSONObject l : s.table("likes"))
            if (l.optString("kind").equals("post") && l.optLong("target_id") == aPost.optLong("id"))
                n++;
        return n;
    }

    private static JSONObject feedResponse(Store s, List<JSONObject> aRows, Req r) throws Exception
    {
        JSONObject vOut = feed(s, "feed_items", aRows, r);
        if ("true".equals(r.param("include_group")))
            vOut.put("group", w("group", groupView(s, s.find("groups", groupId(s)), r.user())));
        return w("group_feed_response", vOut);
    }

    private static List<JSONObject> children(final Store s, final JSONObject aPost) throws Exception
    {
        final String vIds = String.valueOf(aPost.optJSONArray("child_ids"));
        return select(s.table("children"), c -> c.has("birth_ms") && vIds.contains("\"" + c.getLong("id") + "\""));
    }

    /** When a milestone happened (its milestone date, else when it was posted), in ms. */
    private static long time(JSONObject aPost)
    {
        return parse(aPost.optString("milestone_date", aPost.optString("created_at")));
    }

    private static SimpleDateFormat format()
    {
        SimpleDateFormat vFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
        vFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        return vFormat;
    }

    private static long parse(String aDate)
    {
        try
        {
            return format().parse(aDate).getTime();
        }
        catch (Exception e)
        {
            return 0;
        }
    }

    private static String age(long aDays)
    {
        return aDays < 0 ? "not born yet" : aDays < 14 ? aDays + " days old" : aDays < 91 ? aDays / 7 + " weeks old"
                : aDays < 730 ? (int) (aDays / 30.44) + " months old" : aDays / 365 + " years old";
    }

    private static JSONObject myGroups(Store s, JSONObject aUser) throws Exception
    {
        JSONArray vList = new JSONArray();
        for (JSONObject g : s.table("groups"))
        {
            JSONObject m = membership(s, g.getLong("id"), aUser.getLong("id"));
            if (m != null && m.optString("state").equals("active"))
                vList.put(w("group", groupView(s, g, aUser)));
        }
        return new JSONObject().put("groups", vList);
    }

    /** The kidfolio profile of aUser as aViewer sees it: profile, children, earned badges, groups, friendships. */
    private static JSONObject profile(Store s, final JSONObject aUser, JSONObject aViewer, boolean aWithRequests) throws Exception
    {
        JSONArray vChildren = new JSONArray(), vBadges = new JSONArray(), vFriendships = new JSONArray();
        for (JSONObject c : select(s.table("children"), x -> x.optLong("user_id") == aUser.getLong("id")))
            vChildren.put(w("child", childView(c)));
        JSONArray vAll = s.data("community").getJSONObject("badges").getJSONArray("badges");
        for (int i = 0; i < vAll.length(); i++)
        {
            final String vId = vAll.getJSONObject(i).getJSONObject("badge").optString("id");
            if (!select(s.table("posts"), p -> p.optLong("user_id") == aUser.getLong("id") && vId.equals(p.optString("badge_id"))).isEmpty())
                vBadges.put(vAll.getJSONObject(i));
        }
        for (JSONObject f : PeopleRoutes.friendships(s, aUser.getLong("id"), aWithRequests))
            vFriendships.put(w("friendship", PeopleRoutes.friendshipView(s, f)));
        JSONObject v = new JSONObject().put("user_profile", w("user_profile", PeopleRoutes.profileView(s, aUser))).put("children", vChildren)
                .put("badges", vBadges).put("groups", myGroups(s, aUser).getJSONArray("groups")).put("friendships", vFriendships)
                .put("record_time_limit", s.data("kidfolio").getInt("record_time_limit"));
        if (aViewer == aUser)
            v.put("unread_messages_count", PeopleRoutes.unread(s, aUser.getLong("id")));
        return v;
    }

    /** The free plan (nothing here sells another); usage is the size of the user's stored media. */
    private static JSONObject usage(Store s, JSONObject aUser) throws Exception
    {
        long vUsed = 0;
        for (JSONObject p : s.table("posts"))
            if (aUser != null && p.optLong("user_id") == aUser.getLong("id"))
                vUsed += p.optLong("media_size");
        JSONObject vPlan = s.data("kidfolio").getJSONObject("free_plan");
        return new JSONObject().put("plan", vPlan.getString("plan")).put("usage_amount", vUsed).put("usage_limit", vPlan.getLong("usage_limit"));
    }

    private static JSONObject myChild(Store s, Req r) throws Exception
    {
        JSONObject c = s.find("children", Long.parseLong(r.group(1)));
        if (c == null || c.optLong("user_id") != me(r).getLong("id"))
            throw new Exception("This child does not exist.");
        return c;
    }

    /** Copies the multipart child[...] fields; birth_date is in seconds of the parent's local time. */
    private static JSONObject fillChild(ReplacementServer aServer, JSONObject c, Req r) throws Exception
    {
        for (String k : new String[] { "first_name", "middle_name", "last_name" })
            if (r.param("child[" + k + "]") != null)
                c.put(k, r.param("child[" + k + "]").trim());
        if (r.param("child[birth_date]") != null)
        {
            long vMs = Long.parseLong(r.param("child[birth_date]").trim()) * 1000;
            c.put("birth_ms", vMs).put("birth_date", format().format(new Date(vMs)));
        }
        if (r.param("child[gender]") != null)
            c.put("gender", intParam(r, "child[gender]", 0));
        if (r.file("child[photo]") != null)
            c.put("thumb_url", aServer.saveUpload(r.file("child[photo]")));
        return c.put("updated_at", System.currentTimeMillis());
    }

    private static JSONObject childView(JSONObject c) throws Exception
    {
        JSONObject v = copy(c).put("id", "" + c.getLong("id"));
        v.remove("birth_ms");
        return v;
    }
}
