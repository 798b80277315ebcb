/*
 * Robolectric tests that drive the app's launch path, side drawer, web links, startup dialog and
 * interstitial ad against the fake server reached through mServer, whose store tables the tests
 * fill and inspect. Before each test, freshProcess resets the static config and caches that every
 * test shares, so each run starts as a cold launch. The tests create users, children, posts and
 * polls through the app's own REST helpers. They then read what the screens show, or which
 * activity a tap or link starts. The helpers openDrawer, drawer, link, linkTarget and shown are
 * reused across the tests.
 */
package com.midevan.kidfolio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.midevan.commerce.activity.ProductDetailActivity;
import com.midevan.commerce.activity.ShopHomeActivity;
import com.midevan.community.activity.CategorizedGroupsActivity;
import com.midevan.community.activity.GeneralFeedActivity;
import com.midevan.community.activity.InterstitialAdActivity;
import com.midevan.community.activity.MyFriendsActivity;
import com.midevan.community.activity.MyMessagesActivity;
import com.midevan.community.activity.PollDetailsActivity;
import com.midevan.community.activity.PostWithRepliesActivity;
import com.midevan.community.activity.UserInfoActivity;
import com.midevan.community.activity.signin.BaseSigninActivity;
import com.midevan.community.activity.signin.WelcomeActivity;
import com.midevan.community.model.Child;
import com.midevan.community.model.Poll;
import com.midevan.community.model.Post;
import com.midevan.community.model.User;
import com.midevan.community.model.UserProfile;
import com.midevan.community.model.response.LoginResponse;
import com.midevan.community.util.ApiProxy;
import com.midevan.community.util.Prefs;
import com.midevan.community.util.SlipCacheUtils;
import com.midevan.community.util.SlipConfig;
import com.midevan.kidfolio.activity.AddChildActivity;
import com.midevan.kidfolio.activity.CameraPostActivity;
import com.midevan.kidfolio.activity.ChildFeedActivity;
import com.midevan.kidfolio.activity.DashTab;
import com.midevan.kidfolio.activity.ParentingActivity;
import com.midevan.kidfolio.activity.ProfileActivity;
import com.midevan.kidfolio.activity.SettingsActivity;
import com.midevan.kidfolio.util.KidfolioApiProxy;
import com.midevan.kidfolio.util.KidfolioCache;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Arrays;
import java.util.Date;

public class StartTest extends AppTest {
	/** A fresh process: no config until the Application sets it, nothing cached yet. */
	@Before
	public void freshProcess() {
		// The config is cleared first so that calling onCreate again lets the Application set it,
		// as on a real cold start, instead of keeping the previous test's value.
		SlipConfig.setSlipConfig(null, null);
		RuntimeEnvironment.getApplication().onCreate();
		// These caches are static and outlive a single test, so they are emptied here to begin
		// with nothing cached.
		SlipCacheUtils.setCachedCategorizedGroupsResponse(null);
		KidfolioCache.clear(RuntimeEnvironment.getApplication());
	}

	@Test
	public void startOpensWelcomeOrDashTab() {
		// With no sign-in and nothing cached, the first start lands on the welcome screen.
		Activity vWelcome = startApp();
		assertEquals(WelcomeActivity.class, vWelcome.getClass());
		// Launch work runs in the background, so the test waits until the server holds exactly one
		// device token and the group list has been cached.
		waitFor(() -> mServer.store.table("device_tokens").size() == 1 && SlipCacheUtils.getCachedCategorizedGroupsResponse() != null);
		assertTrue(SlipCacheUtils.getCachedCategorizedGroupsResponse().getGroups().size() > 0);

		vWelcome.findViewById(R.id.welcomeClose).performClick();
		Activity vDash = follow(vWelcome);
		assertEquals(DashTab.class, vDash.getClass());
		// Exactly one launch row is expected, and usage info must be cached, once the dashboard
		// opens.
		waitFor(() -> mServer.store.table("app_launches").size() == 1 && KidfolioCache.getUsageInfo() != null);
		// After the welcome screen has been closed once, a new start goes straight to the
		// dashboard.
		assertEquals(DashTab.class, startApp().getClass());
	}

	/** Opens the drawer of aScreen by its button and returns it. */
	public static View openDrawer(Activity aScreen) {
		aScreen.findViewById(R.id.slider_button_left_root).performClick();
		frames(aScreen);
		return aScreen.findViewById(R.id.left_drawer);
	}

	/** Opens the drawer of aScreen, taps the item aItemId and returns the screen that opens. */
	public static <T extends Activity> T drawer(Activity aScreen, int aItemId) {
		View vItem = openDrawer(aScreen).findViewById(aItemId);
		// Checking visibility first makes a hidden item fail here rather than receive a click it
		// could never get from a user.
		assertTrue(vItem.isShown());
		vItem.performClick();
		frames(aScreen);
		// The item's click starts a new screen, and follow returns the one aScreen started.
		return follow(aScreen);
	}

	private static String text(View aView, int aId) {
		return ((TextView) aView.findViewById(aId)).getText().toString();
	}

	@Test
	public void drawer() throws Exception {
		Activity vWelcome = startApp();
		vWelcome.findViewById(R.id.welcomeClose).performClick();
		// DashTab hosts its tabs through a LocalActivityManager, so the drawer belongs to the
		// tab's current activity, not to DashTab itself.
		Activity vHome = ((DashTab) follow(vWelcome)).getLocalActivityManager().getCurrentActivity();
		// While signed out, the messages item opens the welcome screen with a login-required
		// description.
		vWelcome = drawer(vHome, R.id.lnv_messages);
		assertEquals(vWelcome.getString(R.string.must_be_logged_in_to_view_your_messages), text(vWelcome.getWindow().getDecorView(), R.id.welcomeDescription));

		User vAnn = signIn(vWelcome, "ann");
		// Signing in as lee after ann makes lee the sender of the private message to ann.
		signIn(vWelcome, "lee");
		assertTrue(ApiProxy.createPrivateMessage(vWelcome, vAnn.getId(), "Hi", "Hello Ann").isStatusSuccess());
		LoginResponse vLogin = (LoginResponse) ApiProxy.RESTAccount.login("ann", "secret1").getObj();
		// Logging ann back in makes the child and profile calls below act for her.
		BaseSigninActivity.setLoggedIn(vWelcome, vLogin.getUser(), vLogin.getToken());
		Child vChild = new Child();
		vChild.setFirstName("Mia");
		vChild.setLastName("Lee");
		// 400L keeps the product in long: 400 × 86,400,000 = 34,560,000,000 ms, which would
		// overflow int.
		vChild.setBirthDate(new Date(System.currentTimeMillis() - 400L * 24 * 3600 * 1000));
		assertTrue(KidfolioApiProxy.RESTChild.create(vWelcome, vChild).isStatusSuccess());
		UserProfile vProfile = ((User) ApiProxy.RESTUser.getInfo(vAnn.getId()).getObj()).getUserProfile();
		vProfile.setFirstName("Ann");
		vProfile.setLastName("Lee");
		// This name is what the drawer header should show as "Ann Lee".
		assertTrue(ApiProxy.updateUserProfile(vProfile).isStatusSuccess());

		DashTab vDash = (DashTab) startApp();
		vHome = vDash.getLocalActivityManager().getCurrentActivity();
		waitFor(() -> KidfolioCache.getCachedKidfolioUserProfile() != null);
		View vDrawer = openDrawer(vHome);
		// A second of main-looper time lets delayed drawer updates run before the header and
		// counts are read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals("Ann Lee", text(vDrawer, R.id.lnv_user_name));
		// The one unread message is the one lee sent.
		assertEquals("1", text(vDrawer, R.id.lnv_message_count_text));
		assertTrue(vDrawer.findViewById(R.id.lnv_message_count).isShown());
		LinearLayout vChildren = (LinearLayout) vDrawer.findViewById(R.id.lnv_children);
		assertEquals(1, vChildren.getChildCount());
		assertEquals("Mia", text(vChildren.getChildAt(0), R.id.lnv_child_name));
		vChildren.getChildAt(0).performClick();
		ChildFeedActivity vChildFeed = follow(vHome);

		Activity vScreen = drawer(vChildFeed, R.id.lnv_profile);
		assertEquals(ProfileActivity.class, vScreen.getClass());
		// These are parallel arrays: tapping vItems[i] must open vOpened[i]. Each hop starts from
		// the previous screen, so every one of these screens needs the drawer, and home brings
		// back DashTab.
		int[] vItems = { R.id.lnv_messages, R.id.lnv_friends, R.id.lnv_groups, R.id.lnv_parenting, R.id.lnv_settings, R.id.lnv_home };
		Class<?>[] vOpened = { MyMessagesActivity.class, MyFriendsActivity.class, CategorizedGroupsActivity.class, ParentingActivity.class, SettingsActivity.class, DashTab.class };
		for (int i = 0; i < vItems.length; i++) {
			vScreen = drawer(vScreen, vItems[i]);
			assertEquals(vOpened[i], vScreen.getClass());
			settle();
		}
		vHome = ((DashTab) vScreen).getLocalActivityManager().getCurrentActivity();
		assertEquals(CameraPostActivity.class, drawer(vHome, R.id.lnv_add_photo).getClass());
	}

	/** Opens aUrl as a browser would: the activity the manifest's link filters pick, given the link. */
	private static <T extends Activity> T link(String aUrl) throws Exception {
		// Adding CATEGORY_BROWSABLE matches only filters a browser may launch, so a filter without
		// that category will not resolve.
		Intent vIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(aUrl)).addCategory(Intent.CATEGORY_BROWSABLE);
		ResolveInfo vInfo = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(vIntent, 0);
		// The URL is the failure message, so an unmatched link names itself.
		assertNotNull(aUrl, vInfo);
		@SuppressWarnings("unchecked")
		Class<T> vClass = (Class<T>) Class.forName(vInfo.activityInfo.name);
		// Setting the resolved component explicitly starts exactly the picked activity, while the
		// link stays as the intent's data.
		return start(vClass, vIntent.setClassName(vInfo.activityInfo.packageName, vInfo.activityInfo.name));
	}

	@Test
	public void linksOpenTheirScreens() throws Exception {
		// Links are built on the server URL resource; for example, base +
		// "kidfolio/groups/401-sleep" opens group 401.
		String vSite = RuntimeEnvironment.getApplication().getString(R.string.kidfolio_server_url) + "kidfolio/";
		GeneralFeedActivity vGroup = link(vSite + "groups/401-sleep");
		waitFor(() -> "Sleep".equals(((TextView) vGroup.findViewById(R.id.tv_title)).getText().toString()));

		Activity vWelcome = startApp();
		// Signing in as ann lets her create a post and a poll in group 401, and their server ids
		// go into the links below.
		signIn(vWelcome, "ann");
		Post vPost = new Post();
		vPost.setForumId(401);
		vPost.setTitle("Naps");
		vPost.setBody("How long?");
		Post vMade = (Post) ApiProxy.RESTPost.create(vPost).getObj();
		Poll vPoll = new Poll();
		vPoll.setGroupId(401);
		vPoll.setName("Bedtime?");
		vPoll.setOptions(Arrays.asList("7pm", "8pm"));
		Poll vPollMade = (Poll) ApiProxy.RESTPoll.create(vPoll).getObj();

		GeneralFeedActivity vPostLink = link(vSite + "groups/401-sleep/posts/" + vMade.getId() + "-naps");
		// A post link first opens the group feed, and that feed starts the post screen.
		PostWithRepliesActivity vPostScreen = follow(vPostLink);
		waitFor(() -> "Naps".equals(((TextView) vPostScreen.findViewById(R.id.tv_title)).getText().toString()));
		GeneralFeedActivity vPollLink = link(vSite + "groups/401-sleep/polls/" + vPollMade.getId() + "-bedtime");
		PollDetailsActivity vPollScreen = follow(vPollLink);
		// The two poll options must appear as two radio buttons.
		waitFor(() -> ((RadioGroup) vPollScreen.findViewById(R.id.rg_poll_options)).getChildCount() == 2);

		UserInfoActivity vUser = link(vSite + "users/ann");
		// The title view may not exist yet, so it is null-checked before its text is read.
		waitFor(() -> vUser.findViewById(R.id.tv_title) != null && "ann".equals(((TextView) vUser.findViewById(R.id.tv_title)).getText().toString()));
		// Replacing "kidfolio/" gives base + "store/product/p1", a product link outside the
		// kidfolio path.
		assertEquals(ProductDetailActivity.class, link(vSite.replace("kidfolio/", "store/product/p1")).getClass());
		settle();
	}

	/** The screen the manifest's link filters pick for aIntent (an http link). */
	private static String linkTarget(Intent aIntent) {
		// addCategory changes aIntent itself. A null result lets assertEquals fail cleanly when no
		// filter matches.
		ResolveInfo vInfo = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(aIntent.addCategory(Intent.CATEGORY_BROWSABLE), 0);
		return vInfo == null ? null : vInfo.activityInfo.name;
	}

	/** The dialog on screen with the message aMessage, or null. */
	private static AlertDialog shown(String aMessage) {
		// Dialogs that are not alerts, are no longer showing or have no message are skipped; the
		// first showing alert whose message matches exactly is returned.
		for (Dialog vDialog : ShadowDialog.getShownDialogs())
			if (vDialog instanceof AlertDialog && vDialog.isShowing() && shadowOf((AlertDialog) vDialog).getMessage() != null
					&& aMessage.equals(shadowOf((AlertDialog) vDialog).getMessage().toString()))
				return (AlertDialog) vDialog;
		return null;
	}

	@Test
	public void startupMessageThenInterstitial() throws Exception {
		String vStore = RuntimeEnvironment.getApplication().getString(R.string.kidfolio_server_url) + "store";
		// The alternate button links to the store, so tapping it should lead to the shop screen.
		mServer.store.table("startup_messages").add(new JSONObject().put("message_title", "New: photo books")
				.put("message_text", "Print your first year.").put("alt_button_text", "Shop").put("alt_button_link", vStore));
		startApp();
		Activity vDash = startApp();
		waitFor(() -> {
			// Each poll advances the main looper by 100 ms, so delayed posting of the dialog can
			// happen while waiting.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			return shown("Print your first year.") != null;
		});
		AlertDialog vMessage = shown("Print your first year.");
		assertEquals("New: photo books", shadowOf(vMessage).getTitle().toString());
		vMessage.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling runs the work posted by the click before the next started activity is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(ShopHomeActivity.class.getName(), linkTarget(shadowOf(vDash).getNextStartedActivity()));

		// The uploaded HTML gives the ad a page URL served by the fake server.
		String vPage = mServer.saveUpload("<html><body>Photo books</body></html>".getBytes());
		// One ad sized 300 by 250 with a single button linking to the store.
		mServer.store.table("interstitial_ads").add(new JSONObject("{id:'7',url:'" + vPage + "',width:300,height:250,event_name:'BookAd',"
				+ "buttons:[{text:'See books',link:'" + vStore + "'}]}"));
		// a minute later
		Prefs.putLong(vDash, "LastCalledOpenedApp", System.currentTimeMillis() - 61000);
		vDash = startApp();
		// vDash is reassigned, so this effectively final copy is what the lambda reads.
		Activity vFrom = vDash;
		waitFor(() -> shadowOf(vFrom).peekNextStartedActivity() != null);
		InterstitialAdActivity vAd = follow(vDash);
		LinearLayout vButtons = (LinearLayout) vAd.findViewById(R.id.ll_buttons);
		assertEquals("See books", ((Button) vButtons.getChildAt(0)).getText().toString());
		vButtons.getChildAt(0).performClick();
		assertEquals(ShopHomeActivity.class.getName(), linkTarget(shadowOf(vAd).getNextStartedActivity()));
		// Tapping an ad button also finishes the ad screen.
		assertTrue(vAd.isFinishing());
	}

	@Test
	public void eventsRefreshCachesAndDrawer() {
		signIn(startApp(), "ann");
		DashTab vDash = (DashTab) startApp();
		waitFor(() -> KidfolioCache.getCachedChildren(vDash) != null);
		// A newly signed-in user with no children has an empty but non-null cached list.
		assertEquals(0, KidfolioCache.getCachedChildren(vDash).size());
		ParentingActivity vParenting = drawer(vDash.getLocalActivityManager().getCurrentActivity(), R.id.lnv_parenting);
		vParenting.findViewById(R.id.bn_child_name).performClick();
		AddChildActivity vAdd = follow(vParenting);
		((TextView) vAdd.findViewById(R.id.ed_baby_name)).setText("Mia Lee");
		// Only "Mia Lee" is typed, yet the cached child's first name is "Mia", so the name is
		// split on the way in.
		vAdd.findViewById(R.id.bn_add_milestone).performClick();
		// The test waits for both the add screen to finish and the shared cache to hold one child.
		waitFor(() -> vAdd.isFinishing() && KidfolioCache.getCachedChildren(vDash).size() == 1);
		assertEquals("Mia", KidfolioCache.getCachedChildren(vDash).get(0).getFirstName());
		LinearLayout vChildren = (LinearLayout) openDrawer(vParenting).findViewById(R.id.lnv_children);
		// A second of main-looper time lets the drawer rebuild its children list from the
		// refreshed cache.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals("Mia", text(vChildren.getChildAt(0), R.id.lnv_child_name));
	}
}
