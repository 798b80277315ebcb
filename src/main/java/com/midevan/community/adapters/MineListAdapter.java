/*
 * Feeds an Android list with a fixed "mine" block (a title plus six entries, each showing a count)
 * followed by optional favorite-group and other-joined-group sections taken from a
 * DatasMineResponse. getCount, isEnabled, getItem, getItemViewType and getView each work out a
 * row's meaning from the position constants plus the sizes of the two group lists, so all of them
 * must agree on the same offsets. Each mine row stores a holder carrying its position in the view
 * tag. The click listener, which is this adapter unless another one is passed, reads that tag to
 * open a group feed, the messages screen or a feed of the user's own content, or shows a dialog
 * when the count is zero. The data is fixed at construction, and no data set observers are kept.
 */
package com.midevan.community.adapters;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.database.DataSetObserver;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.midevan.community.R;
import com.midevan.community.activity.CommonLib;
import com.midevan.community.activity.GeneralFeedActivity;
import com.midevan.community.activity.MyMessagesActivity;
import com.midevan.community.model.Group;
import com.midevan.community.model.response.DatasMineResponse;
import com.midevan.community.util.Utils;

import java.util.List;
import java.util.Locale;

/**
 * Implements OnClickListener so that the adapter can act as the default listener for the rows it
 * inflates.
 */
public class MineListAdapter implements ListAdapter, View.OnClickListener
{

    /**
     * Row layout: 0 is the "mine" title, 1 to 6 are the six mine items, 7 is the first group
     * title and group rows start at 8. With 3 favorite and 2 joined groups, rows 8 to 10 are
     * favorites, 11 is the "other joined groups" title and 12 to 13 are joined groups.
     */
    public static final int POSITION_MINE_NAME = 0;
    public static final int POSITION_MINE_ITEMS_START = 1;
    public static final int POSITION_MINE_ITEM_PRIVATE_MESSAGE = POSITION_MINE_ITEMS_START;
    public static final int POSITION_MINE_ITEM_POSTS = POSITION_MINE_ITEMS_START + 1;
    public static final int POSITION_MINE_ITEM_REPLIES = POSITION_MINE_ITEMS_START + 2;
    public static final int POSITION_MINE_ITEM_POLLS = POSITION_MINE_ITEMS_START + 3;
    public static final int POSITION_MINE_ITEM_FAVORITES = POSITION_MINE_ITEMS_START + 4;
    public static final int POSITION_MINE_ITEM_PHOTOS = POSITION_MINE_ITEMS_START + 5;
    /**
     * Inclusive end with the same value as POSITION_MINE_ITEM_PHOTOS (6); every range check below
     * uses <= against it.
     */
    public static final int POSITION_MINE_ITEMS_END = POSITION_MINE_ITEMS_START + 5;
    /**
     * The first section title sits at row 7 and group rows start at row 8, whichever group section
     * comes first.
     */
    public static final int POSITION_GROUP_NAME_START = POSITION_MINE_ITEMS_END + 1;
    public static final int POSITION_GROUP_ITEMS_START = POSITION_GROUP_NAME_START + 1;


    private static final String TAG = MineListAdapter.class.getSimpleName();
    private Activity mActivity = null;
    /**
     * Source of the counts and group lists; may be null, in which case only rows 0 to 6 exist.
     */
    private DatasMineResponse mMineResponse = null;


    /**
     * All title rows, including the "mine" title at row 0, share type 0. Every value must stay
     * below what getViewTypeCount returns.
     */
    private static final int VIEW_TYPE_GROUP_NAME = 0;
    private static final int VIEW_TYPE_MINE_ITEM = 1;
    private static final int VIEW_TYPE_GROUP_ITEM = 2;


    /**
     * Given to each inflated mine row and each group row, so a listener passed to the constructor
     * replaces this adapter's onClick handling entirely.
     */
    private View.OnClickListener mOnClickListener = null;

    public MineListAdapter(Activity aActivity, DatasMineResponse aMineResponse)
    {
        this(aActivity, aMineResponse, null);
    }

    public MineListAdapter(Activity aActivity, DatasMineResponse aMineResponse, View.OnClickListener anOnClickListener)
    {
        mActivity = aActivity;
        mMineResponse = aMineResponse;
        mOnClickListener = anOnClickListener != null ? anOnClickListener : this;
    }
    @Override
    public boolean areAllItemsEnabled()
    {
        // Title rows are disabled, so not every row is enabled.
        return false;
    }

    @Override
    public boolean isEnabled(int position)
    {
        boolean isEnabled = false;

        // The six mine rows are always enabled, even when there is no response.
        if((position >= POSITION_MINE_ITEMS_START) && (position <= POSITION_MINE_ITEMS_END))
        {
            isEnabled = true;
        }
        else if(mMineResponse!= null)
        {
            List<Group> favoriteGroups = mMineResponse.getFavoriteGroups();
            List<Group> joinedGroups = mMineResponse.getJoinedGroups();
            if(favoriteGroups != null && favoriteGroups.size() > 0)
            {
                // Favorites fill rows 8 to 8 + f - 1. With f = 3 these are rows 8, 9 and 10, and
                // row 7 (the title) stays disabled.
                if((position >= POSITION_GROUP_ITEMS_START)
                        && (position <= (POSITION_GROUP_ITEMS_START + favoriteGroups.size() - 1)))
                {
                    isEnabled = true;
                }
                else if((joinedGroups != null && joinedGroups.size() > 0)
                    && (position >= ((POSITION_GROUP_ITEMS_START + favoriteGroups.size() - 1) + 2))
                    && (position <= ((POSITION_GROUP_ITEMS_START + favoriteGroups.size() - 1) + 2 +  joinedGroups.size() - 1)))
                {
                    isEnabled = true;
                }
            }
            else if(((position >= POSITION_GROUP_ITEMS_START)
                    && (position <= (POSITION_GROUP_ITEMS_START +  joinedGroups.size() - 1))))
            {
                isEnabled = true;
            }
        }

        return isEnabled;
    }


    @Override
    public int getCount()
    {
        // One "mine" title plus six mine items, rows 0 to 6. With no response the list has only
        // these rows.
        int size = 7;//"mine" title and mine items
        if(mMineResponse!= null)
        {
            List<Group> favoriteGroups = mMineResponse.getFavoriteGroups();
            List<Group> joinedGroups = mMineResponse.getJoinedGroups();
            if(favoriteGroups != null && favoriteGroups.size() > 0)
            {
                // A favorites title is added only when there is at least one favorite.
                size = size + 1 /* title "favorite groups" */
                        + favoriteGroups.size();
            }
            // A non-null joined list adds its title row even when it is empty. With 3 favorites
            // and 2 joined groups the count is 7 + 4 + 3 = 14, rows 0 to 13.
            if(joinedGroups != null)
            {
                size = size + 1 /* title "other joined groups" */
                        + joinedGroups.size();
            }
        }

        return size;
    }

    @Override
    public Object getItem(int position)
    {
        Object object = null;

        if(position == POSITION_MINE_NAME)
        {
            object = mActivity.getString(R.string.mine);
        }else if(position >= POSITION_MINE_ITEMS_START && position <= POSITION_MINE_ITEMS_END)
        {
           switch (position)
           {
               case POSITION_MINE_ITEM_PRIVATE_MESSAGE:
                   object = mActivity.getString(R.string.private_messages);
                   break;
               case POSITION_MINE_ITEM_POSTS:
                   object = mActivity.getString(R.string.posts_capitalized);
                   break;
               case POSITION_MINE_ITEM_REPLIES:
                   object = mActivity.getString(R.string.replies_capitalized);
                   break;
               case POSITION_MINE_ITEM_POLLS:
                   object = mActivity.getString(R.string.polls_capitalized);
                   break;
               case POSITION_MINE_ITEM_FAVORITES:
                   object = mActivity.getString(R.string.favorites_capitalized);
                   break;
               case POSITION_MINE_ITEM_PHOTOS:
                   object = mActivity.getString(R.string.photos_capitalized);
                   break;
           }
        }else
        {
            // Rows past 6 exist only when a response is present (see getCount), so the response is
            // read here without a null check.
            List<Group> favoriteGroups = mMineResponse.getFavoriteGroups();
            List<Group> joinedGroups = mMineResponse.getJoinedGroups();
            if(favoriteGroups != null && favoriteGroups.size() > 0)
            {
                //favorite groups
                if(position == POSITION_GROUP_NAME_START)
                {
                    object = mActivity.getString(R.string.favorite_groups);
                }
                else if((position >= POSITION_GROUP_ITEMS_START)
                        && (position <= (POSITION_GROUP_ITEMS_START + favoriteGroups.size() - 1)))
                {
                    object = favoriteGroups.get(position - POSITION_GROUP_ITEMS_START);
                }
                //other groups
                else if(position == (POSITION_GROUP_ITEMS_START + favoriteGroups.size()))
                {
                    object = mActivity.getString(R.string.other_joined_groups);
                }
                else if((position >= ((POSITION_GROUP_ITEMS_START + favoriteGroups.size() - 1) + 2))
                        && (position <= ((POSITION_GROUP_ITEMS_START + favoriteGroups.size() - 1) + 2 +  joinedGroups.size() - 1)))
                {
                    // With 3 favorites, row 12 maps to joined index 0.
                    object = joinedGroups.get(position - ((POSITION_GROUP_ITEMS_START + favoriteGroups.size() - 1) + 2));
                }
            }
            else
            {
                // With no favorites, the joined groups take the slots from 7 onwards and no
                // favorites title appears.
                if(position == POSITION_GROUP_NAME_START)
                {
                    object = mActivity.getString(R.string.other_joined_groups);
                }
                else if(((position >= POSITION_GROUP_ITEMS_START)
                        && (position <= (POSITION_GROUP_ITEMS_START +  joinedGroups.size() - 1))))
                {
                    // With no favorites, row 8 maps to joined index 0.
                    object = joinedGroups.get(position - POSITION_GROUP_ITEMS_START);
                }
            }
        }

        // Positions outside every range give null.
        return object;
    }

    @Override
    public long getItemId(int position)
    {
        Object item = getItem(position);
        long itemId;
        if(item instanceof Group)
        {
            itemId = ((Group)item).getId();
        }
        else
        {
            // Non-group rows get ids of -1 - position, which differ for each row: row 0 gets -1
            // and row 7 gets -8. Because positions are fixed per row kind, these stay stable along
            // with the group ids.
            itemId = -1 - position;
        }
        return itemId;
    }

    @Override
    public int getItemViewType(int position)
    {
        int viewType;

        // Mine rows are decided by position alone, without calling getItem.
        if((position >= POSITION_MINE_ITEMS_START) && (position <= POSITION_MINE_ITEMS_END))
        {
            viewType = VIEW_TYPE_MINE_ITEM;
        }
        else
        {
            Object item = getItem(position);
            // Any row that does not map to a Group, including row 0 and both section titles, is a
            // title view. createGroupNameView rewrites the text, so a recycled title view can
            // serve any title row.
            viewType = item instanceof Group ? VIEW_TYPE_GROUP_ITEM : VIEW_TYPE_GROUP_NAME;
        }
        return viewType;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        View view;
        if(position == POSITION_MINE_NAME) {
            view = createGroupNameView(convertView, parent, R.string.mine, null);
        }
        else if(position >= POSITION_MINE_ITEMS_START && position <= POSITION_MINE_ITEMS_END)
        {
            switch (position)
            {
                case POSITION_MINE_ITEM_PRIVATE_MESSAGE:
                    view = createMineItemView(convertView,
                            parent,
                            R.string.private_messages,
                            mMineResponse != null ? mMineResponse.getMyMessagesCount() : 0,
                            R.string.unread,
                            position);
                    break;
                case POSITION_MINE_ITEM_POSTS:
                    view = createMineItemView(convertView,
                            parent,
                            R.string.posts_capitalized,
                            mMineResponse != null ? mMineResponse.getMyPostsCount() : 0,
                            R.string.posts,
                            position);
                    break;
                case POSITION_MINE_ITEM_REPLIES:
                    view = createMineItemView(convertView,
                            parent,
                            R.string.replies_capitalized,
                            mMineResponse != null ? mMineResponse.getMyRepliesCount() : 0,
                            R.string.replies,
                            position);
                    break;
                case POSITION_MINE_ITEM_POLLS:
                    view = createMineItemView(convertView,
                            parent,
                            R.string.polls_capitalized,
                            mMineResponse != null ? mMineResponse.getMyPollsCount() : 0,
                            R.string.polls,
                            position);
                    break;
                case POSITION_MINE_ITEM_FAVORITES:
                    view = createMineItemView(convertView,
                            parent,
                            R.string.favorites_capitalized,
                            mMineResponse != null ? mMineResponse.getMyFavoritesCount() : 0,
                            R.string.favorites,
                            position);
                    break;
                case POSITION_MINE_ITEM_PHOTOS:
                    view = createMineItemView(convertView,
                            parent,
                            R.string.photos_capitalized,
                            mMineResponse != null ? mMineResponse.getMyPhotosCount() : 0,
                            R.string.photos,
                            position);
                    break;
                default:
                    view = null;
            }
        }
        else if(position == POSITION_GROUP_NAME_START && mMineResponse.getFavoriteGroups() != null
                && mMineResponse.getFavoriteGroups().size() > 0)
        {
            view = createGroupNameView(convertView, parent, R.string.favorite_groups, null);
        }
        else
        {
        //group items, anything else is the "other joined groups" title
            Object item = getItem(position);
            // Anything that is not a Group at this point is a joined section title, because the
            // mine and favorites titles were handled above.
            if(item instanceof Group)
            {
               view = createGroupView((Group)item, convertView, parent);
            }
            else
            {
               view = createGroupNameView(convertView, parent, R.string.other_joined_groups, null);
            }
        }
        return view;
    }

    @Override
    public int getViewTypeCount()
    {
        // With no response getCount is 7, so only the title and mine item types can occur.
        return mMineResponse == null ? 2 : 3;
    }

    @Override
    public boolean hasStableIds()
    {
        return true;
    }

    @Override
    public boolean isEmpty()
    {
        return false;
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer)
    {
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer)
    {
    }

    private View createGroupNameView(View vGroupName, ViewGroup parent, int stringResId, Object tagObject)
    {
        TextView tvGroupName;

        // A recycled view is reused as is; only a null convertView inflates a new title layout.
        if(vGroupName == null)
        {
            vGroupName = mActivity.getLayoutInflater().inflate(R.layout.community_mine_activity_group_name, parent, false);
            tvGroupName = ((ViewGroup)vGroupName).findViewById(R.id.tv_group_name);
        }
        else
        {
            tvGroupName = ((ViewGroup)vGroupName).findViewById(R.id.tv_group_name);
        }

        // The text is set on every call, because a recycled title view may have shown a different
        // section.
        tvGroupName.setText(stringResId);

        return vGroupName;
    }

    private View createMineItemView(View vMineItem, ViewGroup parent, int titleStringResId, int count, int countTypeStringResId, int position)
    {
        ViewGroup mineItem = null;
        MineItemViewHolder viewHolder = null;

        if(vMineItem == null)
        {
            mineItem = (ViewGroup) mActivity.getLayoutInflater().inflate(R.layout.community_mine_activity_mine_item, parent, false);
            // The listener is attached only on fresh inflation; recycled rows already carry it
            // from when they were created.
            mineItem.setOnClickListener(mOnClickListener);
        }
        else
        {
            mineItem = (ViewGroup)vMineItem;
            // Recycled mine rows normally carry the holder set below, which saves repeating the
            // findViewById lookups.
            viewHolder = (MineItemViewHolder)mineItem.getTag();
        }

        // Runs for a new row, or for a recycled one whose tag is not a holder, and looks up the
        // three text views once.
        if(viewHolder == null)
        {
            viewHolder = new MineItemViewHolder();

            viewHolder.tvItemTitle = mineItem.findViewById(R.id.tv_item_title);
            viewHolder.tvCount = mineItem.findViewById(R.id.tv_count);
            viewHolder.tvCountType = mineItem.findViewById(R.id.tv_count_type);
        }

        // Stored on each bind because a recycled row may have shown another mine entry;
        // onClickMineItem switches on this value.
        viewHolder.position = position;
        viewHolder.tvItemTitle.setText(titleStringResId);
        // Concatenating with "" passes a CharSequence; TextView.setText(int) would treat the count
        // as a string resource id.
        viewHolder.tvCount.setText("" + count);
        viewHolder.tvCountType.setText(countTypeStringResId);

        // The holder is set as the tag, and onClick relies on the tag's type to route the click.
        mineItem.setTag(viewHolder);
        return mineItem;
    }

    private View createGroupView(Group group, View existingView, ViewGroup viewContainer) {
        // Building and binding of the group row is left to CommonLib, which receives the shared
        // click listener and the view to reuse.
        View groupView = CommonLib.createGroupFeedItemView(mActivity.getLayoutInflater(), group, viewContainer,
                mActivity, mOnClickListener, 1, existingView);
        return groupView;
    }

    /**
     * These getters read the response directly, so they assume the adapter was built with a
     * non-null response.
     */
    public int getMyPostsCount(){
        return mMineResponse.getMyPostsCount();
    }
    public int getMyRepliesCount(){
        return mMineResponse.getMyRepliesCount();
    }
    public int getMyPollsCount(){
        return mMineResponse.getMyPollsCount();
    }
    public int getMyFavoritesCount(){
        return mMineResponse.getMyFavoritesCount();
    }


    @Override
    public void onClick(View view)
    {
        Object tagObj = view.getTag();
        // Clicks are routed by the tag's type: group rows carry CommonLib's holder and mine rows
        // carry MineItemViewHolder.
        if(tagObj instanceof CommonLib.GroupFeedViewHolder )
        {
            CommonLib.GroupFeedViewHolder viewHolder = (CommonLib.GroupFeedViewHolder)tagObj;
            GeneralFeedActivity.callGeneralFeedActivityForGroup(mActivity, viewHolder.getGroup());
        }
        else if(tagObj instanceof MineItemViewHolder)
        {
            MineItemViewHolder viewHolder = (MineItemViewHolder)tagObj;
            onClickMineItem(viewHolder);
        }
        else
        {
            // Views whose tag is neither holder type are only logged.
            Log.e(TAG, "onClick unknown object: " +  view.getTag());
        }
    }

    private void onClickMineItem(MineItemViewHolder aHolder)
    {
        // Each case except private messages checks its count first, so an empty category shows a
        // dialog instead of opening an empty feed.
        switch (aHolder.position)
        {
            case POSITION_MINE_ITEM_PRIVATE_MESSAGE:
                // Private messages open without a count check.
                MyMessagesActivity.callMyMessagesActivityForResult(mActivity, 100);
                break;
            case POSITION_MINE_ITEM_POSTS:
                if(getMyPostsCount() == 0)
                {
                    showError(mActivity, R.string.posts_capitalized);
                }
                else
                {
                    GeneralFeedActivity.callGeneralFeedActivityForMyPosts(mActivity);
                }
                break;
            case POSITION_MINE_ITEM_REPLIES:
                if(getMyRepliesCount() == 0)
                {
                    showError(mActivity, R.string.replies_capitalized);
                }
                else
                {
                    GeneralFeedActivity.callGeneralFeedActivityForMyReplies(mActivity);
                }
                break;
            case POSITION_MINE_ITEM_POLLS:
                if(getMyPollsCount() == 0)
                {
                    showError(mActivity, R.string.polls_capitalized);
                }else
                {
                    GeneralFeedActivity.callGeneralFeedActivityForMyPolls(mActivity);
                }
                break;
            case POSITION_MINE_ITEM_FAVORITES:
                if(getMyFavoritesCount() == 0)
                {
                    showError(mActivity, R.string.favorites_capitalized);
                }else
                {
                    GeneralFeedActivity.callGeneralFeedActivityForMyFavorites(mActivity);
                }
                break;
            case POSITION_MINE_ITEM_PHOTOS:
                // Photos read the count from the response directly rather than through a getter.
                if(mMineResponse.getMyPhotosCount() == 0)
                {
                    showError(mActivity, R.string.photos_capitalized);
                }else
                {
                    GeneralFeedActivity.callGeneralFeedActivityForMyPhotoPost(mActivity);
                }
                break;
        }
    }

    /**
     * Builds the "nothing here" dialog: the type's title text fills the title format as it is, and
     * it is lowercased in the default locale before filling the description format.
     */
    @SuppressLint("DefaultLocale")
    private void showError(Context aContext, int aTypeResId){
        String messageType = aContext.getString(aTypeResId);
        String title = String.format(aContext.getString(R.string.no_message_format), messageType);
        String body = String.format(Locale.getDefault(), aContext.getString(R.string.no_message_description_format), messageType.toLowerCase(Locale.getDefault()));
        Utils.ThemeAlertDialog.show(aContext, title, body);
    }

    /**
     * Tag object for mine rows, written in createMineItemView and read by onClick to learn which
     * entry was tapped.
     */
    public static class MineItemViewHolder
    {
        /**
         * The row position, which is one of the POSITION_MINE_ITEM constants; it is public so
         * click handlers can switch on it.
         */
        public int position;
        TextView tvItemTitle;
        TextView tvCount;
        TextView tvCountType;
    }
}
