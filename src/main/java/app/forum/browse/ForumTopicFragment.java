/*
 * Shows one forum module's topics, and in subscribed mode its subscribed forums as well, in a
 * paged list that loads more as the user scrolls. onActivityCreated reads the module, display
 * mode, forum, user and search query from the arguments. Each LoadTopicsTask fetches the next page
 * through the forum service, turns Topic and Forum records into ForumItem rows and hands them to
 * TopicAdapter, which draws two kinds of row. The shared fields pageIndex, hasMore and loading
 * control paging, and the refresh paths reset pageIndex to -1 and clear the adapter before loading
 * again. A header spacer shifts list positions by headerCount, so each position-based path
 * subtracts it or adds it back.
 */
package app.forum.browse;

import android.app.Activity;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.appyet.activity.MainActivity;
import com.appyet.activity.forum.ForumNewTopicActivity;
import com.appyet.activity.forum.ForumSearchActivity;
import com.appyet.activity.forum.ForumSignInActivity;
import com.appyet.context.ApplicationContext;
import com.appyet.view.MultiSwipeRefreshLayout;
import com.appyet.view.observablescrollview.ObservableListView;
import com.appyet.view.observablescrollview.ObservableScrollViewCallbacks;
import com.appyet.view.observablescrollview.ScrollState;
import com.complete.christian.news.R;
import com.facebook.drawee.view.SimpleDraweeView;
import com.github.clans.fab.FloatingActionButton;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import app.config.types.DisplayMode;
import app.config.types.ScreenName;
import app.core.common.BackgroundTask;
import app.core.common.MenuIconTint;
import app.core.data.forum.Forum;
import app.core.data.forum.ForumItem;
import app.core.data.forum.ForumModule;
import app.core.data.forum.Topic;
import app.core.util.ColorUtils;
import app.core.util.DateUtils;
import app.core.util.DimensionUtils;
import app.core.util.ErrorLogger;
import app.service.ForumService;

/**
 * The fragment is its own search-view, swipe-refresh and scroll-callback listener. The host
 * activity must implement OnTopicSelectedListener, which onAttach enforces.
 */
public class ForumTopicFragment extends Fragment implements SearchView.OnQueryTextListener, SearchView.OnCloseListener, SwipeRefreshLayout.OnRefreshListener, ObservableScrollViewCallbacks {
    /**
     * Holds the host activity cast in onAttach. openTopicItem sends each topic click to it.
     */
    private OnTopicSelectedListener listener;
    private ApplicationContext appContext;
    /**
     * Non-null only when the host is MainActivity. onUpOrCancelMotionEvent uses it to show or hide
     * the host's bottom bar.
     */
    private MainActivity activity;
    /**
     * Stays null until the first load starts. Scrolling, refresh and the refresh menu item start a
     * new task only when this one is FINISHED. If it is non-null when the view is rebuilt,
     * onActivityCreated reattaches the existing adapter instead of loading again.
     */
    private LoadTopicsTask loadTask;
    private ObservableListView listView;
    /**
     * Created by the first successful load. Later pages are appended with addAll, and the refresh
     * paths clear it rather than replace it.
     */
    private TopicAdapter adapter;
    private TextView emptyView;
    private long moduleId;
    /**
     * Read from ARG_DISPLAY_MODE. It picks the service call in doInBackground. Browse mode also
     * turns on the FAB and the new-thread menu item.
     */
    private DisplayMode displayMode;
    /**
     * Set only when the arguments contain ARG_FORUM_ID. It is used for Browse-mode loading and is
     * passed on when a new topic is started.
     */
    private String forumId;
    /**
     * Starts true. It turns false when a page comes back shorter than pageSize, or after a single
     * StartedBy or RepliedBy load. When false, the loading footer is removed and scrolling stops
     * asking for pages.
     */
    private boolean hasMore;
    /**
     * Inflated in onActivityCreated only while hasMore is true. LoadTopicsTask removes it and adds
     * it back.
     */
    private View footerView;
    /**
     * True from onPreExecute to onPostExecute of a load task. The scroll listener will not start
     * another page while it is set.
     */
    private boolean loading;
    /**
     * Index of the last page loaded, where -1 means none yet. Each request asks for pageIndex + 1.
     * The value advances only in onPostExecute, after a successful result that is not empty.
     */
    private int pageIndex;
    /**
     * Page size sent with every paged request. A page holding fewer topics than this ends paging.
     */
    private int pageSize;
    private SearchView searchView;
    private String searchQuery;
    private FloatingActionButton fab;
    private MultiSwipeRefreshLayout swipeRefresh;
    /**
     * Built when the fragment is constructed. onRefresh uses it to stop the swipe spinner after a
     * delay.
     */
    private final Handler handler = new Handler();
    /**
     * Assigned in onCreateOptionsMenu. The app-bar search text wired in onResume expands it, and
     * onQueryTextSubmit collapses it.
     */
    public MenuItem searchMenuItem = null;
    private View headerView;
    /**
     * Either 0 or 1. It is 1 when a header spacer was added, which happens for ForumSearchActivity
     * and MainActivity hosts. The list's positions are the adapter's positions plus this value.
     */
    private int headerCount;
    /**
     * Set from displayMode in onCreateOptionsMenu. The scroll callbacks show or hide the FAB only
     * while it is true.
     */
    private boolean browseMode = false;
    /**
     * Looked up in onActivityCreated. Row colouring and the menus read its login, new-post
     * tracking and guest-search flags.
     */
    private ForumModule forumModule;
    /**
     * Together with userId, comes from the arguments. Both are passed to the Participated,
     * StartedBy and RepliedBy service calls.
     */
    private String userName;
    private String userId;

    /**
     * The host implements this to open a topic, given the module, the topic's forum and the topic
     * id.
     */
    public interface OnTopicSelectedListener {
        public void onTopicSelected(Long moduleId, String forumId, String topicId);
    }

    /**
     * Sets the starting paging state: more pages expected, nothing loaded yet, and 20 items per
     * page. With pageIndex at -1, the first request asks for page 0.
     */
    public ForumTopicFragment() {
        hasMore = true;
        loading = false;
        pageIndex = -1;
        pageSize = 20;
    }

    /**
     * One holder class serves both kinds of row. Forum rows fill only forumItemIcon and
     * forumItemTitle, while topic rows fill the rest. The view type keeps a forum holder from
     * being reused for a topic row.
     */
    private class ViewHolder {
        public TextView authorText;
        public TextView topicTime;
        public TextView shortContent;
        public TextView titleText;
        public TextView likeCount;
        public TextView viewCount;
        public TextView replyCount;
        public TextView forumTitle;
        public TextView forumItemTitle;
        public SimpleDraweeView userIcon;
        public ImageView forumItemIcon;
        public ImageView breaker1;
        public ImageView likeIcon;
        public ImageView breaker2;
        public ImageView breaker3;
        public ImageView replyIcon;
        public ImageView viewIcon;
        public ImageView stickyIcon;
        public ImageView announcementIcon;
        public ImageView closeIcon;
        public ImageView subscribeIcon;
        public RelativeLayout forumTitleLayout;
    }

    /**
     * Forum rows use a card layout chosen by the theme. Topic rows use layoutResId, which
     * onPostExecute picks by theme when it creates the adapter. getView builds every row itself.
     */
    private class TopicAdapter extends ArrayAdapter<ForumItem> {
        private LayoutInflater inflater;
        private ApplicationContext appContext;
        private int layoutResId;

        /**
         * resource goes only to ArrayAdapter. Row inflation uses layoutResId or the forum card
         * layouts, through an inflater taken from the application context.
         */
        public TopicAdapter(Context context, int resource, List<ForumItem> objects, int layoutResId) {
            super(context, resource, objects);
            appContext = (ApplicationContext) context.getApplicationContext();
            this.layoutResId = layoutResId;
            inflater = (LayoutInflater) appContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getViewTypeCount() {
            // There are two view types, one per ForumItem type. The ordinal returned by
            // getItemViewType must stay below this count, and the list recycles a convertView only
            // into a row of the same type.
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            // The type's ordinal is the view type, so Forum and Topic items never share a recycled
            // row view.
            return adapter.getItem(position).type.ordinal();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View rowView = convertView;
            // Forum rows need only an icon and a title. Each other item gets the full topic row
            // below.
            if (getItemViewType(position) == ForumItem.ItemType.Forum.ordinal()) {
                ViewHolder holder = null;

                try {
                    // A new row is inflated only when there is no recycled view. Its holder is
                    // stored as the view's tag so a recycled row skips the findViewById lookups.
                    if (rowView == null) {
                        if (appContext.themeManager.isDarkTheme()) {
                            rowView = inflater.inflate(R.layout.forum_browse_item_card_dark, null, false);
                        } else {
                            rowView = inflater.inflate(R.layout.forum_browse_item_card_light, null, false);
                        }

                        holder = new ViewHolder();
                        holder.forumItemIcon = (ImageView)rowView.findViewById(R.id.icon);
                        holder.forumItemTitle = (TextView)rowView.findViewById(R.id.title);

                        rowView.setTag(holder);
                    } else {
                        holder = (ViewHolder)rowView.getTag();
                    }

                    // Looked up again for every call because recycled rows keep the text and
                    // colours of their previous item.
                    ForumItem item = adapter.getItem(position);

                    holder.forumItemTitle.setText(item.forumTitle);

                    if (appContext.themeManager.isDarkTheme()) {
                        // Titles of unread forums get the footer colour only when new-post
                        // tracking is on and the user is logged in. Every other row gets the
                        // normal title colour.
                        if (forumModule.isNewPostTrackingEnabled() && forumModule.isLoggedIn() && !item.read) {
                            holder.forumItemTitle.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
                            holder.forumItemIcon.setColorFilter(appContext.getResources().getColor(R.color.theme_dark_footer));

                        } else {
                            holder.forumItemTitle.setTextColor(appContext.getResources().getColor(R.color.theme_dark_title));
                            holder.forumItemIcon.setColorFilter(appContext.getResources().getColor(R.color.theme_dark_title));

                        }
                    } else {
                        if (forumModule.isNewPostTrackingEnabled() && forumModule.isLoggedIn() && !item.read) {
                            holder.forumItemTitle.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
                            holder.forumItemIcon.setColorFilter(appContext.getResources().getColor(R.color.theme_light_footer));

                        } else {
                            holder.forumItemTitle.setTextColor(appContext.getResources().getColor(R.color.theme_light_title));
                            holder.forumItemIcon.setColorFilter(appContext.getResources().getColor(R.color.theme_light_title));
                        }
                    }
                } catch (Exception ex) {
                    ErrorLogger.logException(ex);
                }
            } else {
                ViewHolder holder = null;

                try {
                    if (rowView == null) {
                        // Topic rows inflate the layout chosen for this adapter. The null parent
                        // means layout params come from the list when the row is attached.
                        rowView = inflater.inflate(layoutResId, null, false);

                        holder = new ViewHolder();
                        holder.titleText = (TextView)rowView.findViewById(R.id.topictitle);
                        holder.replyCount = (TextView)rowView.findViewById(R.id.reply_num);
                        holder.replyIcon = (ImageView)rowView.findViewById(R.id.reply_icon);
                        holder.breaker1 = (ImageView)rowView.findViewById(R.id.breaker);


                        holder.likeCount = (TextView)rowView.findViewById(R.id.like_num);
                        holder.likeIcon = (ImageView)rowView.findViewById(R.id.like_icon);
                        holder.breaker3 = (ImageView)rowView.findViewById(R.id.breaker3);

                        holder.viewCount = (TextView)rowView.findViewById(R.id.view_num);
                        holder.viewIcon = (ImageView)rowView.findViewById(R.id.view_icon);
                        holder.breaker2 = (ImageView)rowView.findViewById(R.id.breaker2);

                        holder.subscribeIcon = (ImageView)rowView.findViewById(R.id.subscribe_icon);

                        holder.authorText = (TextView)rowView.findViewById(R.id.topicauthor);
                        holder.shortContent = (TextView)rowView.findViewById(R.id.shortcontent);
                        holder.topicTime = (TextView)rowView.findViewById(R.id.topictime);
                        holder.userIcon = (SimpleDraweeView) rowView.findViewById(R.id.usericon);
                        holder.stickyIcon = (ImageView) rowView.findViewById(R.id.topic_sticky);
                        holder.announcementIcon = (ImageView) rowView.findViewById(R.id.topic_ann);
                        holder.closeIcon = (ImageView) rowView.findViewById(R.id.close);
                        holder.forumTitleLayout = (RelativeLayout) rowView.findViewById(R.id.forumtitle_lay);
                        holder.forumTitle = (TextView) rowView.findViewById(R.id.forumtitle);

                        rowView.setTag(holder);
                    } else {
                        holder = (ViewHolder)rowView.getTag();
                    }

                    ForumItem item = adapter.getItem(position);

                    // Topic titles follow the same unread rule as forum titles: the footer colour
                    // when tracking is on, the user is logged in and the item is unread, and the
                    // title colour otherwise.
                    if (appContext.themeManager.isDarkTheme()) {
                        if (forumModule.isNewPostTrackingEnabled() && forumModule.isLoggedIn() && !item.read) {
                            holder.titleText.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
                        } else {
                            holder.titleText.setTextColor(appContext.getResources().getColor(R.color.theme_dark_title));
                        }
                    } else {
                        if (forumModule.isNewPostTrackingEnabled() && forumModule.isLoggedIn() && !item.read) {
                            holder.titleText.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
                        } else {
                            holder.titleText.setTextColor(appContext.getResources().getColor(R.color.theme_light_title));
                        }
                    }

                    // A hidden topic is drawn with strike-through. The else branch clears the flag
                    // because a recycled row may still carry it from a hidden topic.
                    if (item.hidden) {
                        holder.titleText.setPaintFlags(holder.titleText.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                    } else {
                        holder.titleText.setPaintFlags(holder.titleText.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
                    }

                    holder.titleText.setText(item.title);

                    // Author, counts, time and snippet all share the theme's footer colour.
                    if (appContext.themeManager.isDarkTheme()) {
                        holder.authorText.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
                        holder.replyCount.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
                        holder.viewCount.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
                        holder.likeCount.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
                        holder.topicTime.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
                        holder.shortContent.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
                    } else {
                        holder.authorText.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
                        holder.replyCount.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
                        holder.likeCount.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
                        holder.viewCount.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
                        holder.topicTime.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
                        holder.shortContent.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
                    }

                    // The shown name is the first non-null of authorName, authorDisplayName and
                    // authorFallback. If all three are null, the text is set to empty, which also
                    // clears any name left from a recycled row.
                    String authorName = item.authorName;
                    if (authorName == null) authorName = item.authorDisplayName;
                    if (authorName == null) authorName = item.authorFallback;

                    if (authorName == null)
                        holder.authorText.setText("");
                    else
                        holder.authorText.setText(authorName);

                    // A count and its icon appear only when the value is above zero. A zero or
                    // negative count hides both, and the same rule holds for replies and likes
                    // below.
                    if (item.viewCount > 0) {
                        holder.viewCount.setText(String.valueOf(item.viewCount));
                        holder.viewCount.setVisibility(View.VISIBLE);
                        holder.viewIcon.setVisibility(View.VISIBLE);
                    } else {
                        holder.viewCount.setVisibility(View.GONE);
                        holder.viewIcon.setVisibility(View.GONE);
                    }
                    if (item.replyCount > 0) {
                        holder.replyCount.setText(String.valueOf(item.replyCount));
                        holder.replyCount.setVisibility(View.VISIBLE);
                        holder.replyIcon.setVisibility(View.VISIBLE);
                    } else {
                        holder.replyCount.setVisibility(View.GONE);
                        holder.replyIcon.setVisibility(View.GONE);
                    }

                    // Likes also control breaker3, so the separator goes away together with the
                    // like count.
                    if (item.likeCount > 0) {
                        holder.likeCount.setText(String.valueOf(item.likeCount));
                        holder.likeCount.setVisibility(View.VISIBLE);
                        holder.likeIcon.setVisibility(View.VISIBLE);
                        holder.breaker3.setVisibility(View.VISIBLE);
                    } else {
                        holder.likeCount.setVisibility(View.GONE);
                        holder.likeIcon.setVisibility(View.GONE);
                        holder.breaker3.setVisibility(View.GONE);
                    }

                    // The creation date is shown, or the last post date when there is no creation
                    // date. A date from today shows as a time, and any other day as a date, both
                    // in the device's default time zone.
                    Date topicDate = item.createdDate;
                    if (topicDate == null) topicDate = item.lastPostDate;

                    if (topicDate != null) {
                        holder.topicTime.setVisibility(View.VISIBLE);

                        Date now = new Date();
                        if (DateUtils.isSameDay(topicDate, now)) {
                            holder.topicTime.setText(DateUtils.formatTime(appContext, topicDate, TimeZone.getDefault()));
                        } else {
                            holder.topicTime.setText(DateUtils.formatDate(appContext, topicDate, TimeZone.getDefault()));
                        }
                    } else {
                        // With no date, the time view still stays visible with empty text, so it
                        // counts as visible in the separator logic below.
                        holder.topicTime.setVisibility(View.VISIBLE);
                        holder.topicTime.setText("");
                    }

                    if (item.shortContent != null && item.shortContent.length() > 0) {
                        holder.shortContent.setText(item.shortContent);
                        holder.shortContent.setVisibility(View.VISIBLE);
                    } else {
                        holder.shortContent.setVisibility(View.GONE);
                    }

                    if (item.avatarUrl != null && item.avatarUrl.length() > 0) {
                        Uri uri = Uri.parse(item.avatarUrl);
                        holder.userIcon.setImageURI(uri);
                    } else {
                        if (appContext.themeManager.isDarkTheme()) {
                            holder.userIcon.setImageResource(R.drawable.default_avatar_dark);
                        } else {
                            holder.userIcon.setImageResource(R.drawable.default_avatar_light);
                        }
                    }

                    if (item.closed) {
                        holder.closeIcon.setVisibility(View.VISIBLE);
                    } else {
                        holder.closeIcon.setVisibility(View.GONE);
                    }

                    if (item.sticky) {
                        holder.stickyIcon.setVisibility(View.VISIBLE);
                    } else {
                        holder.stickyIcon.setVisibility(View.GONE);
                    }

                    if (item.announcement) {
                        holder.announcementIcon.setVisibility(View.VISIBLE);
                    } else {
                        holder.announcementIcon.setVisibility(View.GONE);
                    }

                    // Both separators are reset first because a recycled row may have them
                    // showing.
                    holder.breaker1.setVisibility(View.GONE);
                    holder.breaker2.setVisibility(View.GONE);

                    // Separators are shown depending on how many of replies, views and time are visible
                    int visibleCount;
                    // Example: 5 replies, 0 views and a visible time give visibleCount 2. Replies
                    // and views are not both visible, so breaker2 shows and breaker1 stays hidden.
                    // With replies, views and time all visible, the count is 3 and both separators
                    // show.
                    if (holder.replyCount.getVisibility() == View.VISIBLE) {
                        visibleCount = 1;
                    } else {
                        visibleCount = 0;
                    }
                    if (holder.viewCount.getVisibility() == View.VISIBLE) {
                        visibleCount++;
                    }
                    if (holder.topicTime.getVisibility() == View.VISIBLE) {
                        visibleCount++;
                    }

                    if (visibleCount == 3) {
                        holder.breaker1.setVisibility(View.VISIBLE);
                        holder.breaker2.setVisibility(View.VISIBLE);
                    } else if (visibleCount == 2) {
                        if (holder.replyCount.getVisibility() == View.VISIBLE && holder.viewCount.getVisibility() == View.VISIBLE && holder.topicTime.getVisibility() == View.GONE) {
                            holder.breaker1.setVisibility(View.VISIBLE);
                            holder.breaker2.setVisibility(View.GONE);
                        } else {
                            holder.breaker1.setVisibility(View.GONE);
                            holder.breaker2.setVisibility(View.VISIBLE);
                        }
                    }

                    // The subscribe icon follows item.subscribed. toggleSubscribe also sets it on
                    // the visible row straight away.
                    if (item.subscribed) {
                        holder.subscribeIcon.setVisibility(View.VISIBLE);
                    } else {
                        holder.subscribeIcon.setVisibility(View.GONE);
                    }

                } catch (Exception ex) {
                    // An exception while binding is logged, and the row is returned as far as it
                    // was built.
                    ErrorLogger.logException(ex);
                }
            }
            return rowView;
        }
    }

    /**
     * Loads one page per instance, and each load creates a new instance. success and errorMessage
     * change only for the StartedBy and RepliedBy calls, which return a result object. For those
     * two modes onPostExecute reports the service's message.
     */
    protected class LoadTopicsTask extends BackgroundTask<Void, Void, Boolean> {
        public boolean success = true;
        public String errorMessage;
        private List<Topic> topics;
        private List<Forum> forums;

        private List<Topic> stickyTopics;
        private List<Topic> announcements;

        @Override
        public void onPreExecute() {
            loading = true;
            if (adapter == null || adapter.getCount() == 0) {
                showProgressBar();
            }
            // A reload from the first page pages on again, with the loading footer back.
            if (pageIndex == -1 && !hasMore) {
                hasMore = true;
                listView.addFooterView(footerView);
            }
        }

        @Override
        public Boolean doInBackground(Void... arg0) {

            try {
                int currentPageIndex = pageIndex + 1;
                if (forumModule.forumUrl == null) {
                    appContext.forumService.loadForumModule(moduleId);
                }

                if (forumModule.sessionToken == null) {
                    if (!appContext.forumService.isAuthenticated()) {
                        String cachedUserName = appContext.forumSession.getUserName(forumModule);
                        String cachedUserId = appContext.forumSession.getUserId(forumModule);
                        appContext.forumService.authenticate(cachedUserName, cachedUserId);
                    }

                    appContext.forumService.syncForumModule(moduleId);
                }
                if (displayMode == DisplayMode.Browse) {

                    // On the first page of Browse mode, the lists tagged TOP and ANN are also
                    // fetched. onPostExecute merges them in front of the ordinary topics.
                    if (currentPageIndex == 0) {
                        stickyTopics = appContext.forumService.getTopics(moduleId, forumId, currentPageIndex, pageSize, "TOP");
                        announcements = appContext.forumService.getTopics(moduleId, forumId, currentPageIndex, pageSize, "ANN");
                    }

                    topics = appContext.forumService.getTopics(moduleId, forumId, currentPageIndex, pageSize, "");

                } else if (displayMode == DisplayMode.Subscribed) {

                    // On page 0 the subscribed state is cleared and the subscribed forums are
                    // fetched, so forum rows appear only with the first page. On later pages
                    // forums stays null.
                    topics = appContext.forumService.getSubscribedTopics(moduleId, currentPageIndex, pageSize);
                    if (currentPageIndex == 0) {
                        appContext.forumService.clearSubscribed(moduleId);
                        forums = appContext.forumService.getSubscribedForums(moduleId);
                    }

                } else if (displayMode == DisplayMode.Participated) {
                    topics = appContext.forumService.getParticipatedTopics(moduleId, currentPageIndex, pageSize, userName, userId);
                } else if (displayMode == DisplayMode.Unread) {
                    topics = appContext.forumService.getUnreadTopics(moduleId, currentPageIndex, pageSize);
                } else if (displayMode == DisplayMode.Timeline) {
                    topics = appContext.forumService.getTimelineTopics(moduleId, currentPageIndex, pageSize);
                } else if (displayMode == DisplayMode.StartedBy) {
                    // This call takes no page index. One load returns everything, so hasMore is
                    // set false and the footer is removed afterwards. A null result leaves topics
                    // null, which onPostExecute shows as an empty list.
                    ForumService.ServiceResult<List<Topic>> result = appContext.forumService.getStartedByUser(moduleId, userName, userId);
                    if (result != null) {
                        topics = result.data;
                        success = result.success;
                        errorMessage = result.errorMessage;
                    }
                    hasMore = false;
                } else if (displayMode == DisplayMode.RepliedBy) {
                    ForumService.ServiceResult<List<Topic>> result = appContext.forumService.getRepliedByUser(moduleId, userName, userId);
                    if (result != null) {
                        topics = result.data;
                        success = result.success;
                        errorMessage = result.errorMessage;
                    }
                    hasMore = false;
                } else if (displayMode == DisplayMode.Search) {
                    // Search pages through the query taken from ARG_SEARCH_QUERY.
                    topics = appContext.forumService.searchTopics(moduleId, currentPageIndex, pageSize, searchQuery);
                }

            } catch (Exception ex) {
                ErrorLogger.logException(ex);
                return false;
            }

            return true;
        }

        @Override
        public void onProgressUpdate(Void... values) {
        }

        @Override
        public void onPostExecute(Boolean result) {
            try {
                // Whatever the result, the next page may be asked for.
                loading = false;
                // If the fragment is no longer attached, no view is touched. loading has already
                // been reset above.
                if (!isAdded()) return;

                // This path is reached only when a StartedBy or RepliedBy result reported failure.
                // Rows already loaded stay on screen, and the empty view shows only when there are
                // none. pageIndex does not change.
                if (!success) {
                    if (!TextUtils.isEmpty(errorMessage)) {
                        Toast.makeText(appContext, errorMessage, Toast.LENGTH_LONG).show();
                    }

                    if (adapter != null && adapter.getCount() > 0) {
                        emptyView.setVisibility(View.GONE);
                        listView.setVisibility(View.VISIBLE);
                    } else {
                        emptyView.setVisibility(View.VISIBLE);
                        listView.setVisibility(View.GONE);
                    }
                    hideProgressBar();
                    return;
                }

                if (result != null && result) {
                    // If the service returned neither topics nor forums, the empty view is shown.
                    // pageIndex does not advance and the footer stays, so a later scroll asks for
                    // the same page again.
                    if (topics == null && forums == null) {
                        listView.setVisibility(View.GONE);
                        emptyView.setVisibility(View.VISIBLE);
                        hideProgressBar();
                    } else {
                        // The page is counted only here. A first successful load moves it from -1
                        // to 0.
                        pageIndex++;

                        // Each sticky and each announcement is inserted at index 0, so
                        // announcements end up first in reverse order, then stickies in reverse
                        // order. Example: stickies [A, B] and announcements [X, Y] give [Y, X, B,
                        // A, ...ordinary topics]. Hidden ones are left out.
                        if (pageIndex == 0) {
                            if (stickyTopics != null && stickyTopics.size() > 0) {
                                for (Topic sticky : stickyTopics) {
                                    if (!sticky.hidden) {
                                        sticky.sticky = true;
                                        topics.add(0, sticky);
                                    }
                                }
                            }
                            if (announcements != null && announcements.size() > 0) {
                                for (Topic ann : announcements) {
                                    if (!ann.hidden) {
                                        ann.announcement = true;
                                        topics.add(0, ann);
                                    }
                                }
                            }
                        }

                        // Forum rows are added before topic rows, so subscribed forums head the
                        // first page.
                        List<ForumItem> forumTopics = new ArrayList<ForumItem>();

                        if (forums != null && forums.size() > 0) {
                            for (Forum forum : forums) {
                                ForumItem item = new ForumItem();
                                item.type = ForumItem.ItemType.Forum;
                                item.forumId = forum.id;
                                item.forumTitle = forum.name;
                                item.read = forum.read;

                                forumTopics.add(item);
                            }
                        }

                        // Each Topic is copied field by field into a topic-type ForumItem, which
                        // is what the adapter, the context menu and openTopicItem read.
                        for (Topic topic : topics) {
                            ForumItem item = new ForumItem();
                            item.type = ForumItem.ItemType.Topic;
                            item.forumId = topic.forumId;
                            item.topicId = topic.topicId;
                            item.title = topic.title;
                            item.sticky = topic.sticky;
                            item.announcement = topic.announcement;
                            item.closed = topic.closed;
                            item.hidden = topic.hidden;
                            item.replyCount = topic.replyCount;
                            item.read = topic.read;
                            item.viewCount = topic.viewCount;
                            item.authorName = topic.authorName;
                            item.authorDisplayName = topic.authorDisplayName;
                            item.authorFallback = topic.authorFallback;
                            item.likeCount = topic.likeCount;
                            item.createdDate = topic.createdDate;
                            item.lastPostDate = topic.lastPostDate;
                            item.shortContent = topic.shortContent;
                            item.avatarUrl = topic.avatarUrl;
                            item.subscribed = topic.subscribed;
                            item.lastPosterId = topic.lastPosterId;
                            item.lastPosterName = topic.lastPosterName;
                            item.lastPostId = topic.lastPostId;
                            item.lastPostUrl = topic.lastPostUrl;
                            item.canReply = topic.canReply;
                            item.canDelete = topic.canDelete;
                            item.canEdit = topic.canEdit;

                            forumTopics.add(item);
                        }

                        // The first page creates the adapter, and its topic row layout matches the
                        // current theme. Later pages append to the same adapter.
                        if (adapter == null) {
                            if (appContext.themeManager.isDarkTheme()) {
                                adapter = new TopicAdapter(appContext, R.layout.forum_topic, forumTopics, R.layout.forum_topic_item_card_dark);
                            } else {
                                adapter = new TopicAdapter(appContext, R.layout.forum_topic, forumTopics, R.layout.forum_topic_item_card_light);
                            }
                            listView.setAdapter(adapter);
                        } else {
                            adapter.addAll(forumTopics);
                            // The adapter is reattached when the list has none, for example when a
                            // new list view was built while this task was running.
                            if (listView.getAdapter() == null)
                                listView.setAdapter(adapter);
                        }

                        // The count includes the stickies and announcements merged into the first
                        // page. Example: 15 ordinary topics plus 5 stickies make 20, which equals
                        // pageSize, so hasMore stays true. 12 ordinary topics alone is fewer than
                        // 20 and ends paging.
                        if (topics.size() < pageSize) {
                            hasMore = false;
                        }

                        if (!hasMore) {
                            // Once removed here, the loading footer stays gone until the view is
                            // recreated or a reload from the first page adds it back.
                            listView.removeFooterView(footerView);

                        }

                        // The adapter may still be empty here, for example when every item of the
                        // first page was filtered out. In that case the empty view is shown.
                        if (adapter == null || adapter.getCount() == 0) {
                            listView.setVisibility(View.GONE);
                            emptyView.setVisibility(View.VISIBLE);
                        } else {
                            listView.setVisibility(View.VISIBLE);
                            emptyView.setVisibility(View.GONE);
                        }

                        // After a first page, including one loaded after a refresh, the list
                        // scrolls to the first row below the header.
                        if (pageIndex == 0) {
                            listView.setSelectionAfterHeaderView();
                        }

                        loading = false;

                        hideProgressBar();

                    }

                } else {
                    // A false result means doInBackground threw. A generic error toast shows and
                    // the list is hidden, even if earlier pages were loaded.
                    Toast.makeText(getActivity(), getString(R.string.standard_error_message), Toast.LENGTH_LONG).show();
                    listView.setVisibility(View.GONE);
                    emptyView.setVisibility(View.VISIBLE);

                    hideProgressBar();
                }
            } catch (Exception ex) {
                ErrorLogger.logException(ex);
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        try {
            Bundle args = getArguments();
            moduleId = args.getLong("ARG_MODULE_ID");
            userName = args.getString("ARG_USER_NAME");
            userId = args.getString("ARG_USER_ID");
            searchQuery = args.getString("ARG_SEARCH_QUERY");
            // Makes this module the current one before the module record is read.
            appContext.moduleManager.setCurrentModule(moduleId);
            forumModule = appContext.forumService.getForumModule(moduleId);

            displayMode = (DisplayMode) args.getSerializable("ARG_DISPLAY_MODE");
            if (args.containsKey("ARG_FORUM_ID"))
                forumId = args.getString("ARG_FORUM_ID");

            final View view = getView();
            emptyView = (TextView) view.findViewById(R.id.empty);
            listView = (ObservableListView) view.findViewById(R.id.list);
            headerCount = 0;
            // The spacer keeps the first row clear of the toolbar. Its height is the action bar
            // height plus 4 dp, or plus 54 dp in MainActivity. It sets headerCount to 1.
            if ((getActivity() instanceof ForumSearchActivity || getActivity() instanceof MainActivity)) {

                headerCount = 1;
                int headerToolBarHeight = 4;
                if (getActivity() instanceof MainActivity)
                    headerToolBarHeight += 50;

                headerView = new View(getActivity());
                headerView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getActionBarHeight() + DimensionUtils.dpToPx(appContext, headerToolBarHeight)));
                headerView.setMinimumHeight(getActionBarHeight());
                headerView.setClickable(true);
                listView.addHeaderView(headerView);
            }

            listView.setScrollViewCallbacks(this);

            fab = (FloatingActionButton) view.findViewById(R.id.float_action_button);
            try {
                // The FAB's normal colour comes from the theme, and its pressed colour is the same
                // colour darkened by 0.20. A colour string that cannot be parsed is logged here so
                // the rest of the setup still runs.
                fab.setColorNormal(Color.parseColor(appContext.themeManager.getThemeConfig().FloatActionButtonBgColor));
                int pressedColor = ColorUtils.darken(Color.parseColor(appContext.themeManager.getThemeConfig().FloatActionButtonBgColor), 0.20);
                fab.setColorPressed(pressedColor);
            } catch (Exception ex) {
                ErrorLogger.logException(ex);
            }

            // Uses whatever value browseMode holds at this point. onCreateOptionsMenu sets it
            // again from displayMode and shows or hides the FAB a second time.
            if (browseMode) {
                fab.setVisibility(View.VISIBLE);
                fab.show(false);
            } else {
                fab.setVisibility(View.GONE);
                fab.hide(false);
            }

            // A logged-out user goes to sign-in. Otherwise the new-topic screen opens with request
            // code 4, and a result of 1 makes onActivityResult reload from page 0.
            fab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (!forumModule.isLoggedIn()) {
                        Intent intent = new Intent(appContext, ForumSignInActivity.class);
                        intent.putExtra("ARG_MODULE_ID", moduleId);
                        appContext.startActivity(intent);
                    } else {
                        Intent intent = new Intent(appContext, ForumNewTopicActivity.class);
                        intent.putExtra("ARG_MODULE_ID", moduleId);
                        intent.putExtra("ARG_FORUM_ID", forumId);
                        startActivityForResult(intent, 4);
                    }
                }
            });

            // Both views stay hidden until a load decides which one to show. Meanwhile the
            // progress bar is what the user sees.
            listView.setVisibility(View.GONE);
            emptyView.setVisibility(View.GONE);
            registerForContextMenu(listView);


            if (appContext.themeManager.isDarkTheme()) {
                emptyView.setTextColor(getResources().getColor(R.color.main_text_dark));
            } else {
                emptyView.setTextColor(getResources().getColor(R.color.main_text_light));
            }

            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    ForumItem item = (ForumItem) parent.getItemAtPosition(position);
                    // The loading footer has no item.
                    if (item == null) return;
                    if (item.type == ForumItem.ItemType.Forum) {
                        // List positions include the header spacer, so headerCount is subtracted
                        // to reach the adapter index.
                        openForumItem(position - headerCount);
                    } else {
                        openTopicItem(position - headerCount);
                    }
                }
            });

            listView.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                    // Loading is due when the last list item, counting the footer, is on screen.
                    // Example: first visible 10, 8 visible and 18 in total gives 10 + 8 = 18, so a
                    // page loads. Nothing starts before the first task exists or while a task is
                    // still running.
                    boolean loadMore = hasMore && visibleItemCount > 0 && totalItemCount > 0 && firstVisibleItem + visibleItemCount == totalItemCount;
                    if (loadMore) {
                        if (!loading &&
                                loadTask != null && loadTask.getStatus() == BackgroundTask.Status.FINISHED) {
                            loadTask = new LoadTopicsTask();
                            loadTask.execute();
                        }
                    }
                }

                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                }
            });

            // The footer is added only while more pages are expected. A view rebuilt after paging
            // ended gets no footer.
            if (hasMore) {
                footerView = LayoutInflater.from(getActivity()).inflate(R.layout.footer_loading, listView, false);
                listView.addFooterView(footerView);
            }

            // An existing task means data already exists for this fragment. A finished task has
            // its adapter attached with no reload. A running task attaches the adapter itself in
            // onPostExecute. Only when there is no task at all does a first load start.
            if (loadTask != null) {
                if (loadTask.getStatus() == BackgroundTask.Status.FINISHED) {
                    if (adapter != null) {
                        if (adapter.getCount() > 0) {
                            listView.setAdapter(adapter);
                            listView.setVisibility(View.VISIBLE);
                            emptyView.setVisibility(View.GONE);
                        } else {
                            listView.setAdapter(adapter);
                            listView.setVisibility(View.GONE);
                            emptyView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        listView.setAdapter(adapter);
                        listView.setVisibility(View.GONE);
                        emptyView.setVisibility(View.VISIBLE);
                    }
                }
            } else {
                loadTask = new LoadTopicsTask();
                loadTask.execute();
            }
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Records the screen view each time the fragment resumes.
        appContext.analytics.trackScreen(ScreenName.FeedArticleView);
        // The host's app-bar search text, if it has one, expands the search action view. It is
        // shown only when the search mode setting is 2.
        TextView tv = (TextView) getActivity().findViewById(R.id.app_bar_search);
        if (tv != null) {
            tv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    searchMenuItem.expandActionView();
                }
            });

            if (appContext.searchSettings.getSearchMode() == 2) {
                tv.setVisibility(View.VISIBLE);
            } else {
                tv.setVisibility(View.GONE);
            }
        }

        setMenuVisibility(true);

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 4: {
                if (resultCode == 1) {

                    if (adapter != null) {
                        adapter.clear();
                        adapter.notifyDataSetChanged();

                        listView.setVisibility(View.GONE);
                        emptyView.setVisibility(View.GONE);
                    }

                    pageIndex = -1;

                    loadTask = new LoadTopicsTask();
                    loadTask.execute();
                }
                break;
            }
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            listener = (OnTopicSelectedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnHeadlineSelectedListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);

        if (getActivity() instanceof MainActivity)
            activity = (MainActivity) getActivity();

        appContext = (ApplicationContext) getActivity().getApplicationContext();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {

        if (!getUserVisibleHint()) return false;

        // The menu's position counts the header view, as the item-click path does
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuItem.getMenuInfo();

        try {
            // Subscribe and share receive the adapter index. The three jump items are consumed by
            // returning true.
            if (menuItem.getItemId() == R.id.menu_toggle_subscribe) {
                toggleSubscribe(info.position - headerCount);
                return true;
            } else if (menuItem.getItemId() == R.id.menu_share) {
                shareTopic(info.position - headerCount);
                return true;
            } else if (menuItem.getItemId() == R.id.menu_jump_to_original_post) {
                return true;
            } else if (menuItem.getItemId() == R.id.menu_jump_to_first_unread) {
                return true;
            } else if (menuItem.getItemId() == R.id.menu_jump_to_most_recent) {
                return true;
            }

        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }
        return super.onContextItemSelected(menuItem);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        try {

            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
            // The menu's position counts the header, so headerCount is subtracted. An exception
            // here is logged.
            ForumItem item = adapter.getItem(info.position - headerCount);

            if (item.title != null) {
                menu.setHeaderTitle(item.title);
            }

            MenuInflater inflater = getActivity().getMenuInflater();
            inflater.inflate(R.menu.forum_topic_context_menu, menu);

            MenuItem subscribeItem = menu.findItem(R.id.menu_toggle_subscribe);
            if (!forumModule.isLoggedIn()) {
                subscribeItem.setVisible(false);
            }
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.forum_topic_option_menu, menu);

        try {
            searchMenuItem = menu.findItem(R.id.menu_search);

            if (appContext.searchSettings.getSearchMode() == 1)
                searchMenuItem.setVisible(true);

            if (forumModule.isLoggedIn() || forumModule.isGuestSearchAllowed()) {
                searchMenuItem.setVisible(true);
                if (getActivity() instanceof MainActivity) {
                    searchView = (SearchView) searchMenuItem.getActionView();
                    setupSearchView();
                    searchMenuItem.setVisible(true);
                } else {
                    searchMenuItem.setVisible(false);
                }
            } else {
                searchMenuItem.setVisible(false);
            }

            MenuItem refreshItem = menu.findItem(R.id.menu_refresh);
            MenuItem newThreadItem = menu.findItem(R.id.menu_new_thread);
            // The new-thread item and the FAB appear only in Browse mode, because a new topic
            // needs forumId.
            newThreadItem.setVisible(displayMode == DisplayMode.Browse);
            browseMode = displayMode == DisplayMode.Browse;

            if (browseMode) {
                fab.show(false);
            } else {
                fab.hide(false);
            }

            // A white foreground colour gets white icon tints. Any other value gets grey600.
            if (ColorUtils.getForegroundColor(appContext.themeManager.getThemeConfig().ActionBarBgColor) == Color.WHITE) {
                refreshItem.setIcon(R.drawable.refresh);
                MenuIconTint.tint(appContext, refreshItem, R.color.white);

                newThreadItem.setIcon(R.drawable.pencil_outline);
                MenuIconTint.tint(appContext, newThreadItem, R.color.white);

                searchMenuItem.setIcon(R.drawable.magnify);
                MenuIconTint.tint(appContext, searchMenuItem, R.color.white);
            } else {
                refreshItem.setIcon(R.drawable.refresh);
                MenuIconTint.tint(appContext, refreshItem, R.color.grey600);

                newThreadItem.setIcon(R.drawable.pencil_outline);
                MenuIconTint.tint(appContext, newThreadItem, R.color.grey600);

                searchMenuItem.setIcon(R.drawable.magnify);
                MenuIconTint.tint(appContext, searchMenuItem, R.color.grey600);
            }

            // Subscribe appears only in the context menu. It is always hidden in the options menu.
            MenuItem subscribeItem = menu.findItem(R.id.menu_toggle_subscribe);
            subscribeItem.setVisible(false);
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is inflated without a parent. onViewCreated and onActivityCreated look up the
        // list, empty view, swipe container and FAB in it.
        return inflater.inflate(R.layout.forum_topic_card, null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_new_thread:
                if (!forumModule.isLoggedIn()) {
                    Intent intent = new Intent(appContext, ForumSignInActivity.class);
                    intent.putExtra("ARG_MODULE_ID", moduleId);
                    appContext.startActivity(intent);
                } else {
                    Intent intent = new Intent(appContext, ForumNewTopicActivity.class);
                    intent.putExtra("ARG_MODULE_ID", moduleId);
                    intent.putExtra("ARG_FORUM_ID", forumId);
                    startActivityForResult(intent, 4);
                }
                break;

            case R.id.menu_refresh:
                if (loadTask == null ||
                        loadTask.getStatus() == BackgroundTask.Status.FINISHED) {

                    if (displayMode == DisplayMode.Subscribed) {
                        appContext.forumService.clearSubscribedCache(moduleId);
                    }

                    if (adapter != null) {
                        adapter.clear();
                        adapter.notifyDataSetChanged();

                        listView.setVisibility(View.GONE);
                        emptyView.setVisibility(View.GONE);
                    }

                    // Resetting to -1 makes the next load ask for page 0. It also lets
                    // onPreExecute restore the footer if paging had ended.
                    pageIndex = -1;

                    loadTask = new LoadTopicsTask();
                    loadTask.execute();
                }
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        MenuItem refreshItem = menu.findItem(R.id.menu_refresh);
        refreshItem.setEnabled(true);
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * position is already an adapter index. "-1" is passed as the parent forum id.
     */
    private void openForumItem(int position) {
        try {
            ForumItem item = adapter.getItem(position);
            openForumFragment(moduleId, item.forumId, "-1");
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }
    }

    private void openTopicItem(int position) {
        try {
            ForumItem forumItem = adapter.getItem(position);

            // Positions with no item, or a forum item, open nothing here.
            if (forumItem == null) return;

            if (forumItem.type != ForumItem.ItemType.Topic)
                return;

            // The selected item is stored in forumSession before the listener is notified.
            appContext.forumSession.selectedItem = forumItem;

            listener.onTopicSelected(moduleId, forumItem.forumId, forumItem.topicId);
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        swipeRefresh = (MultiSwipeRefreshLayout) view.findViewById(R.id.swipe_container);
        swipeRefresh.setOnRefreshListener(this);
        swipeRefresh.setColorSchemeResources(android.R.color.holo_red_light, android.R.color.holo_blue_light, android.R.color.holo_orange_light, android.R.color.holo_green_light);
        int progressBarStartMargin = getResources().getDimensionPixelSize(R.dimen.swipe_refresh_progress_bar_start_margin);
        int progressBarEndMargin = getResources().getDimensionPixelSize(R.dimen.swipe_refresh_progress_bar_end_margin);
        int actionBarSize = getActionBarHeight() + DimensionUtils.dpToPx(getContext(), 50.0F);
        swipeRefresh.setProgressViewOffset(false,
                actionBarSize + progressBarStartMargin,
                actionBarSize + progressBarEndMargin);

        swipeRefresh.setSwipeableChildren(R.id.list, R.id.empty);

        if (appContext.themeManager.isDarkTheme()) {
            swipeRefresh.setBackgroundColor(getResources().getColor(R.color.main_background_dark));
        } else {
            swipeRefresh.setBackgroundColor(getResources().getColor(R.color.main_background_light));
        }
    }

    @Override
    public void onRefresh() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                swipeRefresh.setRefreshing(false);
            }
        }, 1000);

        if (loadTask == null ||
                loadTask.getStatus() == BackgroundTask.Status.FINISHED) {

            if (displayMode == DisplayMode.Subscribed) {
                appContext.forumService.clearSubscribedCache(moduleId);
            }

            if (adapter != null) {
                adapter.clear();
                adapter.notifyDataSetChanged();

                listView.setVisibility(View.GONE);
                emptyView.setVisibility(View.GONE);
            }

            pageIndex = -1;

            loadTask = new LoadTopicsTask();
            loadTask.execute();
        }
    }

    /**
     * Reads actionBarSize from the activity's theme in pixels. It returns -1 when the attribute
     * cannot be resolved.
     */
    public int getActionBarHeight() {
        final TypedValue tv = new TypedValue();
        final int[] actionBarSizeTypedArray = new int[]{R.attr.actionBarSize};
        final TypedArray a = getActivity().obtainStyledAttributes(tv.data, actionBarSizeTypedArray);
        int actionBarHeight = a.getDimensionPixelSize(0, -1);
        a.recycle();
        return actionBarHeight;
    }

    /**
     * Needs searchView to be assigned first, which onCreateOptionsMenu does. Submitted queries go
     * to onQueryTextSubmit, and closing goes to onClose.
     */
    public void setupSearchView() {
        try {
            searchView.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
            searchView.setTextDirection(View.TEXT_DIRECTION_LOCALE);
            searchView.setIconifiedByDefault(true);
            searchView.setQueryHint(getString(R.string.search));

            SearchManager searchManager = (SearchManager) appContext.getSystemService(Context.SEARCH_SERVICE);

            if (null != searchManager) {
                SearchableInfo searchableInfo = searchManager.getSearchableInfo(getActivity().getComponentName());
                searchView.setSearchableInfo(searchableInfo);
            }

            searchView.setOnQueryTextListener(this);
            searchView.setOnCloseListener(this);
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }
    }

    @Override
    public boolean onQueryTextChange(String s) {
        // Returning false lets SearchView handle text changes itself. No suggestion filtering
        // happens here.
        return false;
    }

    @Override
    public boolean onQueryTextSubmit(String s) {


        Intent intent = new Intent(appContext, ForumSearchActivity.class);
        intent.putExtra("ARG_MODULE_ID", moduleId);
        intent.putExtra("ARG_SEARCH_QUERY", s);
        appContext.startActivity(intent);

        if (searchMenuItem != null && searchMenuItem.isActionViewExpanded()) {
            searchMenuItem.collapseActionView();
        }

        return true;
    }

    @Override
    public boolean onClose() {
        // Returning false lets SearchView clear and iconify itself as usual.
        return false;
    }

    public void showProgressBar() {
        try {
            // An exception, such as the fragment having no view, is logged.
            ProgressBar pb = (ProgressBar) getView().findViewById(R.id.progress);
            pb.setVisibility(ProgressBar.VISIBLE);
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }
    }

    public void hideProgressBar() {
        // The bar fades out and is set GONE only when the animation ends. When the view is gone,
        // nothing happens.
        try {
            if (getView() != null) {
                ProgressBar pb = (ProgressBar) getView().findViewById(R.id.progress);
                Animation fadeOut = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out_fast);
                fadeOut.setAnimationListener(new HideProgressListener(pb));
                pb.startAnimation(fadeOut);
            }
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }
    }

    /**
     * Sets the progress bar it was given to GONE at the end of the fade-out animation.
     */
    private class HideProgressListener implements Animation.AnimationListener {
        private ProgressBar progressBar;

        public HideProgressListener(ProgressBar pb) {
            progressBar = pb;
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            progressBar.setVisibility(ProgressBar.GONE);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationStart(Animation animation) {
        }
    }

    /**
     * Toggles one topic's subscription in the background. position is an adapter index, and the
     * item is read on the main thread before the work runs.
     */
    public class SubscribeTask extends BackgroundTask<Void, Void, ForumService.ActionResult> {
        private int position;
        private ForumItem item;

        public SubscribeTask(int position) {
            this.position = position;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            showProgressBar();

            try {
                item = adapter.getItem(position);
                // Cancels when the position has no item or holds a forum row, since only topics
                // can be subscribed.
                if (item == null || item.type != ForumItem.ItemType.Topic) cancel(false);

            } catch (Exception ex) {
                ErrorLogger.logException(ex);
            }
        }

        @Override
        public ForumService.ActionResult doInBackground(Void... params) {
            try {
                if (item.subscribed) {
                    item.subscribed = false;
                    return appContext.forumService.unsubscribeTopic(moduleId, item.topicId);
                } else {
                    item.subscribed = true;
                    return appContext.forumService.subscribeTopic(moduleId, item.topicId);
                }
            } catch (Exception ex) {
                ErrorLogger.logException(ex);
            }
            return null;
        }

        @Override
        public void onPostExecute(ForumService.ActionResult result) {
            hideProgressBar();

            if (result == null || !result.success) {
                if (result != null && !TextUtils.isEmpty(result.errorMessage)) {
                    Toast.makeText(getActivity(), result.errorMessage, Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(getActivity(), getString(R.string.standard_error_message), Toast.LENGTH_LONG).show();
                }
            }

        }
    }

    /**
     * A forum that has subforums, or that any forum in the module names as its parent, opens in a
     * browse fragment. Any other forum opens in a new topic fragment in Browse mode. Both are
     * pushed onto the parent fragment's child back stack, so this fragment must be nested in a
     * parent with those frames. If the forum is unknown, nothing happens.
     */
    public void openForumFragment(Long moduleId, String currentForumId, String parentForumId) {
        FragmentTransaction trans;
        try {
            ForumModule fModule = appContext.forumService.getForumModule(moduleId);
            Forum currentForum = appContext.forumService.getForum(moduleId, currentForumId);

            if (currentForum == null) return;

            // A forum whose parent is the current one means the current forum has child forums
            boolean hasBrowseChild = false;
            if (!currentForum.hasSubforums) {
                // The scan runs only when the forum's own flag is false. It checks every forum of
                // the module for a parentId equal to this forum's id.
                for (Forum forum : fModule.forums) {
                    if (forum.parentId.equals(currentForumId)) {
                        hasBrowseChild = true;
                        break;
                    }
                }
            }
            if ((currentForum.hasSubforums || hasBrowseChild) && parentForumId != currentForumId) {

                // The browse fragment takes the ids under the keys ForumId and ModuleId, which
                // differ from the ARG_ keys this fragment reads.
                Fragment browseFragment = new ForumBrowseFragment();
                Bundle bundle = new Bundle();
                bundle.putString("ForumId", currentForumId);
                bundle.putLong("ModuleId", moduleId);
                browseFragment.setArguments(bundle);

                FragmentManager fm = getParentFragment().getChildFragmentManager();
                trans = fm.beginTransaction();
                trans.replace(R.id.forum_browse_root_frame, browseFragment, "ForumBrowseFragment");
                trans.addToBackStack("ForumBrowseFragment");
                trans.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                trans.commit();
                return;

            } else {
                Fragment topicFragment = new ForumTopicFragment();
                Bundle bundle = new Bundle();
                bundle.putString("ARG_FORUM_ID", currentForumId);
                bundle.putLong("ARG_MODULE_ID", moduleId);
                bundle.putSerializable("ARG_DISPLAY_MODE", DisplayMode.Browse);
                topicFragment.setArguments(bundle);

                FragmentManager fm = getParentFragment().getChildFragmentManager();
                trans = fm.beginTransaction();
                trans.replace(R.id.forum_topic_root_frame, topicFragment, "ForumTopicFragment");
                trans.addToBackStack("ForumTopicFragment");
                trans.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                trans.commit();
            }


        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }
    }

    @Override
    public void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging) {
    }

    @Override
    public void onDownMotionEvent() {
    }

    @Override
    public void onUpOrCancelMotionEvent(ScrollState scrollState) {
        if (scrollState == ScrollState.UP) {
            if (browseMode && !fab.isHidden()) {
                fab.hide(true);
            }
        } else if (scrollState == ScrollState.DOWN) {
            if (browseMode && fab.isHidden()) {
                fab.show(true);
            }
        }

        if (activity != null) {
            if (scrollState == ScrollState.UP) {
                if (activity.isBottomBarShown()) {
                    activity.hideBottomBar(null);
                    appContext.floatingViews.hide();
                }
            } else if (scrollState == ScrollState.DOWN) {
                if (!activity.isBottomBarShown()) {
                    activity.showBottomBar(null);
                    appContext.floatingViews.show();
                }
            }
        }
    }

    /**
     * Updates the subscribe icon of the row at once, based on the flag before the task flips it.
     * Then it starts the service call. position is the adapter's; the row's list position counts
     * the header too.
     */
    public void toggleSubscribe(int position) {
        try {
            ForumItem item = adapter.getItem(position);
            if (item.subscribed) {
                // getItemView expects a list position, so headerCount is added back to the adapter
                // index.
                ImageView subscribeIcon = (ImageView) getItemView(position + headerCount).findViewById(R.id.subscribe_icon);
                subscribeIcon.setVisibility(View.GONE);
            } else {

                ImageView subscribeIcon = (ImageView) getItemView(position + headerCount).findViewById(R.id.subscribe_icon);
                subscribeIcon.setVisibility(View.VISIBLE);
            }

            // The task flips item.subscribed and calls the service. The icon changed above already
            // shows the new state.
            SubscribeTask task = new SubscribeTask(position);
            task.execute();
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        } catch (Error error) {
            ErrorLogger.logError(error);
        }
    }

    /**
     * Shares topic rows only. The shared text is the title, a blank line and the URL built for the
     * topic, offered through a chooser.
     */
    public void shareTopic(int position) {
        try {
            ForumItem item = adapter.getItem(position);

            if (item == null) return;
            if (item.type != ForumItem.ItemType.Topic)
                return;

            String shareUrl = ForumService.buildShareUrl(forumModule, item.topicId, item.title, item.forumId, item.announcement);

            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, item.title);
            sendIntent.putExtra(Intent.EXTRA_TEXT, item.title + "\n\n" + shareUrl);
            sendIntent.setType("text/plain");
            startActivity(Intent.createChooser(sendIntent, getString(R.string.share)));
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        } catch (Error error) {
            ErrorLogger.logError(error);
        }
    }

    /**
     * position is a list position that counts the header. It returns null when that row is not on
     * screen. Example: with first visible position 5, position 7 maps to child index 2.
     */
    public View getItemView(int position) {
        try {
            int firstListItemPosition = listView.getFirstVisiblePosition();
            int lastListItemPosition = listView.getLastVisiblePosition();
            if (position < firstListItemPosition || position > lastListItemPosition) {
                return null;
            } else {
                int childIndex = position - firstListItemPosition;
                return listView.getChildAt(childIndex);
            }
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }
        return null;
    }
}
