/*
 * Shows and edits the notification preferences for one category as a list. onCreate reads the
 * category from the launching intent. When the device is online, it sets the layout, titles the
 * screen and fetches preferences in the background. The fetched response is kept in a field that
 * the adapter reads on every call, and the adapter is installed only after the fetch succeeds. The
 * adapter shows either one row per notification, or a header per notification followed by one row
 * per subscribed group. Tapping a method icon flips its selection and sends the new state to the
 * server through a second background task.
 */
package com.midevan.community.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.midevan.community.R;
import com.midevan.community.model.ApiResponse;
import com.midevan.community.model.ConfigurableNotification;
import com.midevan.community.model.Group;
import com.midevan.community.model.NotificationRule;
import com.midevan.community.model.NotificationSetting;
import com.midevan.community.model.response.NotificationPreferencesResponse;
import com.midevan.community.task.ApiAsyncTask;
import com.midevan.community.util.ApiProxy;
import com.midevan.community.util.InternetUtils;
import com.midevan.community.util.Utils;
import com.midevan.community.util.ViewUtils;

public class EditNotificationsActivity extends BaseListActivity {

    private static final String TAG = EditNotificationsActivity.class.getName();
    /**
     * Key for the category extra. callEditNotificationsActivityForCategory writes it and onCreate
     * reads it, so both must use this constant.
     */
    private static final String INTENT_EXTRA__CATEGORY_NAME = "CategoryName";

    /**
     * Each rule name is used three ways: as the key passed to getRuleForType, as the entry looked
     * for in a setting's methods, and as the method sent in an update. One constant therefore ties
     * an icon to all three.
     */
    private static final String RULE_NAME_IPHONE_PUSH = "iphone_push";
    private static final String RULE_NAME_EMAIL = "email";
    private static final String RULE_NAME_PRIVATE_MESSAGE = "private_message";

    /**
     * Compared against NotificationRule.getValue(). A rule with any other value, or a null value,
     * leaves the icon's visibility and enabled state as the layout inflated them.
     */
    private static final String RULE_VALUE_ALWAYS_ON = "always";
    private static final String RULE_VALUE_NEVER = "never";

    /**
     * Stays null until the fetch succeeds. The adapter is created only after this is assigned, so
     * the adapter methods use it without null checks.
     */
    private NotificationPreferencesResponse mNotificationPreferencesResponse;
    /**
     * Read once in onCreate. It is used both in the title text and as the category argument of the
     * fetch.
     */
    private String mSelectedCategory;

    /**
     * Puts the category under the extra key so that onCreate can read it back from getIntent().
     */
    public static void callEditNotificationsActivityForCategory(Context context, String category) {
        Intent intent = new Intent(context, EditNotificationsActivity.class);
        intent.putExtra(INTENT_EXTRA__CATEGORY_NAME, category);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme is applied before either content view is set below, so the chosen layout is
        // inflated with it.
        setTheme(Utils.getCurrentTheme(this));

        Intent intent = getIntent();
        mSelectedCategory = intent.getStringExtra(INTENT_EXTRA__CATEGORY_NAME);

        // Connectivity is checked only at creation. The offline branch shows the no-internet view
        // and never fetches, so no adapter is set in that case.
        boolean isOnline = InternetUtils.isInternetAvailable(this);

        // If internet connectivity is available
        if (isOnline) {
            ViewUtils.setContentViewWithGCRetry(this, R.layout.community_notifications_activity);

            // The title is only written if the inflated layout contains tv_title.
            TextView titleTextView = (TextView) findViewById(R.id.tv_title);
            if (titleTextView != null) {
                titleTextView.setText(mSelectedCategory + " " + getString(R.string.notificationStr));
            }

            // Called after the content view is set, because the success path calls getListView().
            fetchNotificationPreferences();
        } else {
            ViewUtils.setContentViewNoInternet(this, getClass());
        }

    }

    /**
     * Runs the category lookup off the main thread. Only onPostSuccess is overridden here, so only
     * a successful result is cast to NotificationPreferencesResponse and used to build the list.
     */
    protected void fetchNotificationPreferences() {
        new ApiAsyncTask(this) {

            @Override
            protected ApiResponse doInBackground(Void... params) {
                return ApiProxy.RESTNotificationPreferences.notificationsForCategory(EditNotificationsActivity.this, mSelectedCategory);
            }

            @Override
            protected void onPostSuccess(Object aObject) {
                // Assigned before the adapter is built, because every adapter method reads this
                // field.
                mNotificationPreferencesResponse = (NotificationPreferencesResponse) aObject;
                updateUIWithPreferences();
            }

        }.execute();

    }

    /**
     * Installs a new adapter on each call instead of notifying an existing one, so the list is
     * rebuilt from whatever response is stored.
     */
    protected void updateUIWithPreferences() {
        getListView().setAdapter(new EditNotificationsAdapter());
    }

    /**
     * Exposes two layouts. Without group preferences there is one row per configurable
     * notification. With them, positions run in blocks of (groups + 1): a header for the
     * notification, then one row per subscribed group. With 3 groups, positions 0–3 belong to
     * notification 0 and 4–7 to notification 1.
     */
    private class EditNotificationsAdapter extends BaseAdapter {

        /**
         * View types must lie in the range 0 to getViewTypeCount() - 1. The plain row is 0, so it
         * stays valid when only one type is reported. The header value 1 only fits when two types
         * are reported.
         */
        private static final int VIEW_TYPE_EDIT_NOTIFICATION_HEADER = 1;
        private static final int VIEW_TYPE_EDIT_NOTIFICATION_ROW = 0;

        /**
         * A row is a header when its position is a multiple of the subscribed-group count plus one
         * and lies below (groups + 1) × notifications. With 3 groups and 2 notifications, positions
         * 0 and 4 are headers. If the groups are null or empty, every position is a plain row.
         */
        @Override
        public int getItemViewType(int position) {
            // Display header rows for only the first row in each group
            if (mNotificationPreferencesResponse.getSubscribedGroups() != null
                    && mNotificationPreferencesResponse.getSubscribedGroups().size() != 0
                    && (position % (mNotificationPreferencesResponse.getSubscribedGroups().size() + 1)) == 0
                    && position < ((mNotificationPreferencesResponse.getSubscribedGroups().size() + 1) * mNotificationPreferencesResponse
                            .getConfigurableNotifications().size())) {
                // For header view type
                return VIEW_TYPE_EDIT_NOTIFICATION_HEADER;
            } else {
                // For normal rows
                return VIEW_TYPE_EDIT_NOTIFICATION_ROW;
            }
        }

        @Override
        public int getViewTypeCount() {
            // Two view types with group preferences (regular row and header), otherwise one
            return mNotificationPreferencesResponse.hasGroupPreferences() ? 2 : 1;
        }

        /**
         * With group preferences there is one position per notification × (groups + header), for
         * example 2 × (3 + 1) = 8. Otherwise there is one per notification.
         */
        @Override
        public int getCount() {
            // hasGroupPreferences chooses between the grouped and plain layouts. getItem and
            // getView use the same test to decide how to read a position.
            if (mNotificationPreferencesResponse.hasGroupPreferences()) {
                // Row for each config notification and subscribed group combination, plus a header per notification
                return mNotificationPreferencesResponse.getConfigurableNotifications().size()
                        * (mNotificationPreferencesResponse.getSubscribedGroups().size() + 1);
            } else {
                // Row for each config notification
                return mNotificationPreferencesResponse.getConfigurableNotifications().size();
            }
        }

        @Override
        public Object getItem(int position) {
            // In plain mode the position indexes the configurable notification list directly.
            if (!mNotificationPreferencesResponse.hasGroupPreferences()) {
                return mNotificationPreferencesResponse.getConfigurableNotifications().get(position);
            }

            // In grouped mode a header maps to notification position / (groups + 1), so with 3
            // groups position 4 gives 1. A row maps to group notification (position % (groups +
            // 1)) - 1, so position 6 gives 6 % 4 - 1 = 1.
            int itemViewTypeForPosition = getItemViewType(position);
            if (itemViewTypeForPosition == VIEW_TYPE_EDIT_NOTIFICATION_ROW) {
                return mNotificationPreferencesResponse.getNotificationPreference().getGroupNotifications()
                        .get((position % (mNotificationPreferencesResponse.getSubscribedGroups().size() + 1)) - 1);
            } else {
                return mNotificationPreferencesResponse.getConfigurableNotifications().get(
                        position / (mNotificationPreferencesResponse.getSubscribedGroups().size() + 1));
            }

        }

        /**
         * Derives the id from the item: the name hash for a notification, the object hash for a
         * setting, and 0 for anything else.
         */
        @Override
        public long getItemId(int position) {
            Object item = getItem(position);
            if (item instanceof ConfigurableNotification) {
                return ((ConfigurableNotification) item).getName().hashCode();
            } else if (item instanceof NotificationSetting) {
                return ((NotificationSetting) item).hashCode();
            }
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new view is inflated on every call and convertView is not used. Each row therefore
            // starts from the layout's default icon states before the rules below are applied.
            View rowView = null;

            int itemViewTypeForPosition = getItemViewType(position);

            Log.e(TAG, "getView for position " + position + " with view type " + itemViewTypeForPosition);

            if (itemViewTypeForPosition == VIEW_TYPE_EDIT_NOTIFICATION_ROW) {

                rowView = getLayoutInflater().inflate(R.layout.community_edit_notifications_list_row, parent, false);
                TextView notificationNameTextView = (TextView) rowView.findViewById(R.id.notification_name_text_view);
                ImageView phoneIcon = (ImageView) rowView.findViewById(R.id.phone_icon);
                ImageView emailIcon = (ImageView) rowView.findViewById(R.id.email_icon);
                ImageView privateMessageIcon = (ImageView) rowView.findViewById(R.id.private_message_icon);

                // groupId stays null in plain mode. That null is captured for the click handlers
                // and passed on in every update from such a row.
                String notificationName = null;
                String groupId = null;
                ConfigurableNotification configurableNotification;
                NotificationSetting notificationSetting;

                // No preferences for specific groups, just display a row for each notification preference as per the 'default' group
                if (!mNotificationPreferencesResponse.hasGroupPreferences()) {
                    configurableNotification = (ConfigurableNotification) mNotificationPreferencesResponse
                            .getConfigurableNotifications().get(position);
                    // In plain mode the setting is looked up by the notification's type together
                    // with the notification's own group.
                    notificationSetting = mNotificationPreferencesResponse.getNotificationPreference().getNotificationSetting(
                            configurableNotification.getNotification(),
                            configurableNotification.getGroup());
                    notificationName = configurableNotification.getName();
                } else {
                    // Grouped mode picks the notification as position / (group count + 1), capped
                    // at the last index. With 3 groups and 2 notifications, position 5 gives
                    // min(1, 1) = 1. The group comes from (position % (group count + 1)) - 1, and
                    // the setting is the group setting of that notification and group.
                    int headerRowsUpToThisPosition = Math.min(position / (mNotificationPreferencesResponse.getSubscribedGroups().size() + 1),
                            mNotificationPreferencesResponse.getConfigurableNotifications().size() - 1);
                    configurableNotification = (ConfigurableNotification) mNotificationPreferencesResponse
                            .getConfigurableNotifications().get(headerRowsUpToThisPosition);
                    // Grouped rows show the group's name. The notification's name appears on the
                    // header row above the block.
                    notificationName = ((Group) mNotificationPreferencesResponse.getSubscribedGroups().get(
                            (position % (mNotificationPreferencesResponse.getSubscribedGroups().size() + 1)) - 1)).getName();
                    groupId = ((Group) mNotificationPreferencesResponse.getSubscribedGroups().get(
                            (position % (mNotificationPreferencesResponse.getSubscribedGroups().size() + 1)) - 1)).getGroupId();
                    // Scans all group settings. If several match both notification and group, the
                    // last one wins. If none match, the setting stays null and the icons reflect
                    // only the rule.
                    notificationSetting = null;
                    for (NotificationSetting groupSetting : mNotificationPreferencesResponse.getNotificationPreference().getGroupNotifications()) {
                        if (groupSetting.getName().equals(configurableNotification.getNotification()) && groupSetting.getGroupId().equals(groupId)) {
                            notificationSetting = groupSetting;
                        }
                    }
                }

                notificationNameTextView.setText(notificationName);

                // Sets each icon from the rule and the setting before the click handlers are
                // attached, so the first tap flips the state that was shown.
                updateIconForRuleAndSetting(phoneIcon, configurableNotification, notificationSetting, RULE_NAME_IPHONE_PUSH);
                updateIconForRuleAndSetting(emailIcon, configurableNotification, notificationSetting, RULE_NAME_EMAIL);
                updateIconForRuleAndSetting(privateMessageIcon, configurableNotification, notificationSetting, RULE_NAME_PRIVATE_MESSAGE);

                // Store the notification on the icons for retrieval when clicked
                phoneIcon.setTag(configurableNotification);
                emailIcon.setTag(configurableNotification);
                privateMessageIcon.setTag(configurableNotification);

                // groupId is reassigned above, so this final copy is what the anonymous handlers
                // can capture.
                final String selectedGroupId = groupId;

                phoneIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View icon) {
                        ConfigurableNotification configurableNotification = (ConfigurableNotification) icon.getTag();
                        NotificationRule notificationRule = configurableNotification.getRuleForType(RULE_NAME_IPHONE_PUSH);
                        // Only toggle when the rule doesn't disable this method
                        if (notificationRule == null || !RULE_VALUE_NEVER.equals(notificationRule.getValue())) {
                            // The selection is flipped on screen before the request is sent, and
                            // the flipped state is what goes to the server. Nothing here changes
                            // the icon back afterwards.
                            icon.setSelected(!icon.isSelected());
                            updateNotification(configurableNotification, configurableNotification.getNotification(), RULE_NAME_IPHONE_PUSH, icon.isSelected(),
                                    selectedGroupId);
                        }
                    }
                });

                // Same flow as the push icon, checked against the email rule.
                emailIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View icon) {
                        ConfigurableNotification configurableNotification = (ConfigurableNotification) icon.getTag();
                        NotificationRule notificationRule = configurableNotification.getRuleForType(RULE_NAME_EMAIL);
                        // Only toggle when the rule doesn't disable this method
                        if (notificationRule == null || !RULE_VALUE_NEVER.equals(notificationRule.getValue())) {
                            icon.setSelected(!icon.isSelected());
                            updateNotification(configurableNotification, configurableNotification.getNotification(), RULE_NAME_EMAIL, icon.isSelected(), selectedGroupId);
                        }
                    }
                });

                // Same flow as the push icon, checked against the private-message rule.
                privateMessageIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View icon) {
                        ConfigurableNotification configurableNotification = (ConfigurableNotification) icon.getTag();
                        NotificationRule notificationRule = configurableNotification.getRuleForType(RULE_NAME_PRIVATE_MESSAGE);
                        // Only toggle when the rule doesn't disable this method
                        if (notificationRule == null || !RULE_VALUE_NEVER.equals(notificationRule.getValue())) {
                            icon.setSelected(!icon.isSelected());
                            updateNotification(configurableNotification, configurableNotification.getNotification(), RULE_NAME_PRIVATE_MESSAGE, icon.isSelected(),
                                    selectedGroupId);
                        }
                    }
                });

            } else { // VIEW_TYPE_EDIT_NOTIFICATION_HEADER

                // Header rows carry no icons or handlers, only the notification's name.
                rowView = getLayoutInflater().inflate(R.layout.community_edit_notifications_list_row_header, parent, false);
                // The header item is the notification at position / (group count + 1).
                ConfigurableNotification notification = (ConfigurableNotification) getItem(position);
                TextView headerTextView = (TextView) rowView.findViewById(R.id.header_name);

                headerTextView.setText(notification.getName());

            }

            return rowView;
        }

        /**
         * Applies the rule first and the setting second. An "always" rule shows, enables and
         * selects the icon. A "never" rule hides, disables and deselects it. A setting that lists
         * the method then selects the icon, even after a "never" rule. This helper never deselects
         * an icon when the setting lacks the method, so the unselected state comes from the
         * freshly inflated layout. Example: with no rule and a setting whose methods contain
         * "email", only the email icon ends up selected.
         */
        private void updateIconForRuleAndSetting(ImageView icon, ConfigurableNotification configurableNotification,
                NotificationSetting notificationSetting, String ruleName) {
            // First apply the NotificationRule for this method
            NotificationRule notificationRule = configurableNotification.getRuleForType(ruleName);
            if (notificationRule != null) {
                if (notificationRule.getValue() != null && notificationRule.getValue().equals(RULE_VALUE_ALWAYS_ON)) {
                    // Always on
                    icon.setVisibility(View.VISIBLE);
                    icon.setSelected(true);
                    icon.setEnabled(true);
                } else if (notificationRule.getValue() != null && notificationRule.getValue().equals(RULE_VALUE_NEVER)) {
                    // Never
                    icon.setVisibility(View.INVISIBLE);
                    icon.setSelected(false);
                    icon.setEnabled(false);
                }
            }

            // Next, mark as selected if the NotificationSetting includes this method
            if (notificationSetting != null && notificationSetting.getMethods().contains(ruleName)) {
                icon.setSelected(true);
            }
        }

        /**
         * Sends the stored preference object along with the notification type, the method, the new
         * selected flag and the group id, which is null in plain mode. The success callback is
         * empty, so nothing in this class is changed once the request succeeds.
         */
        private void updateNotification(final ConfigurableNotification configurableNotification, final String notificationType,
                final String notificationMethod, final boolean isSelected, final String groupId) {
            new ApiAsyncTask(EditNotificationsActivity.this) {

                @Override
                protected ApiResponse doInBackground(Void... params) {
                    return ApiProxy.RESTNotificationPreferences.updateNotificationPreference(EditNotificationsActivity.this,
                            mNotificationPreferencesResponse.getNotificationPreference(), notificationType, notificationMethod, isSelected,
                            groupId);
                }

                @Override
                protected void onPostSuccess(Object aObject) {
                }

            }.execute();
        }

    }

}
