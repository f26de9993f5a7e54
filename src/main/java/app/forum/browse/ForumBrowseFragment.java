/*
 * Shows one level of a module's forum tree as a list and moves deeper into the tree or on to topic
 * lists. onCreate caches the activity and application, onViewCreated sets up pull-to-refresh, and
 * onActivityCreated reads the ModuleId and optional ForumId arguments and starts LoadForumsTask.
 * The task fills the module's ForumModule in the background when its forum list is empty. On the
 * main thread it then rebuilds the shared forums list and a new ForumAdapter. A row tap goes
 * through openItem to either a URL or openForum, which pushes a topic fragment or a nested browse
 * fragment onto the parent fragment's child stack. The menu refresh and the swipe refresh both
 * clear the cache, null the forum list and run the task again.
 */
package app.forum.browse;

import android.app.Activity;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.URLUtil;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.appyet.activity.MainActivity;
import com.appyet.activity.forum.ForumSearchActivity;
import com.appyet.context.ApplicationContext;
import com.appyet.data.Module;
import com.appyet.view.MultiSwipeRefreshLayout;
import com.appyet.view.observablescrollview.ObservableListView;
import com.appyet.view.observablescrollview.ObservableScrollViewCallbacks;
import com.appyet.view.observablescrollview.ScrollState;
import com.complete.christian.news.R;

import app.core.data.forum.Forum;
import app.core.data.forum.ForumModule;
import app.core.common.BackgroundTask;
import app.core.common.ForumTitleFormatter;
import app.core.common.MenuIconTint;
import app.config.types.DisplayMode;
import app.core.util.ColorUtils;
import app.core.util.DimensionUtils;
import app.core.util.ErrorLogger;

import java.util.ArrayList;
import java.util.List;

/**
 * The fragment registers itself as the search view's query and close listener, the swipe layout's
 * refresh listener and the list's scroll callback.
 */
public class ForumBrowseFragment extends Fragment implements SearchView.OnQueryTextListener, SearchView.OnCloseListener, SwipeRefreshLayout.OnRefreshListener, ObservableScrollViewCallbacks {
    /**
     * Created on the thread that constructs the fragment; onRefresh uses it to stop the refresh
     * spinner after one second.
     */
    public final Handler handler;
    public ForumAdapter adapter;
    public ApplicationContext app;
    /**
     * Rows shown at this level: the selected forum itself when it is not a category, followed by
     * the direct children of forumId. LoadForumsTask rebuilds it in place, and the current adapter
     * wraps this same list.
     */
    public List<Forum> forums;
    public MainActivity mainActivity;
    public long moduleId;
    public Module module;
    public ObservableListView listView;
    public TextView emptyView;
    public LoadForumsTask loadTask;
    /**
     * The module's forum data from forumService. Its forums list serves as the cache: when it is
     * null or empty the task fetches it, and both refresh paths set it to null.
     */
    public ForumModule forumData;
    public MultiSwipeRefreshLayout swipeRefresh;
    /**
     * Adapter index of the last tapped row, already shifted past the header view.
     */
    public int selectedIndex;
    public View headerView;
    public SearchView searchView;
    public MenuItem searchMenuItem;
    /**
     * Id of the parent whose children are listed. "-1" means no ForumId argument was given, and
     * onPostExecute may replace it with a root parent id.
     */
    public String forumId;
    /**
     * Forum named by the ForumId argument, or null at the top level; it supplies the first row and
     * the action bar title.
     */
    public Forum selectedForum;

    /**
     * onAttach requires the host activity to implement this, but the fragment calls nothing on it.
     */
    public interface ForumSelectListener {
    }

    /**
     * Binds Forum items to rows with a title and an icon. When new-post tracking is on and the
     * user is logged in, forums without new posts get the theme's footer color instead of its
     * title color.
     */
    public class ForumAdapter extends ArrayAdapter<Forum> {
        public ApplicationContext appContext;
        public int layoutResId;
        public LayoutInflater inflater;
        public List<Forum> items;

        public ForumAdapter(Context context, int textViewResourceId, List<Forum> items, int layoutResId) {
            super(context, textViewResourceId, items);
            this.appContext = (ApplicationContext) context.getApplicationContext();
            this.items = items;
            this.layoutResId = layoutResId;
            this.inflater = (LayoutInflater) this.appContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View rowView = null;
            try {
                ViewHolder holder;
                // Reuses convertView and the ViewHolder stored in its tag, so findViewById runs
                // only for newly inflated rows.
                if (convertView == null) {
                    rowView = this.inflater.inflate(this.layoutResId, null, false);
                    holder = new ViewHolder();
                    holder.iconView = (ImageView) rowView.findViewById(R.id.icon);
                    holder.titleView = (TextView) rowView.findViewById(R.id.title);
                    rowView.setTag(holder);
                } else {
                    rowView = convertView;
                    holder = (ViewHolder) rowView.getTag();
                }
                Forum forum = this.items.get(position);
                holder.titleView.setText(forum.name);
                if (this.appContext.themeManager.isDarkTheme()) {
                    // The footer color is used only when all three conditions hold; otherwise the
                    // title color is used. The light-theme branch below applies the same rule.
                    if (ForumBrowseFragment.this.getForumData().isNewPostTrackingEnabled() && ForumBrowseFragment.this.getForumData().isLoggedIn() && !forum.hasNewPosts) {
                        holder.titleView.setTextColor(this.appContext.getResources().getColor(R.color.theme_dark_footer));
                        holder.iconView.setColorFilter(this.appContext.getResources().getColor(R.color.theme_dark_footer));
                    } else {
                        holder.titleView.setTextColor(this.appContext.getResources().getColor(R.color.theme_dark_title));
                        holder.iconView.setColorFilter(this.appContext.getResources().getColor(R.color.theme_dark_title));
                    }
                } else if (ForumBrowseFragment.this.getForumData().isNewPostTrackingEnabled() && ForumBrowseFragment.this.getForumData().isLoggedIn() && !forum.hasNewPosts) {
                    holder.titleView.setTextColor(this.appContext.getResources().getColor(R.color.theme_light_footer));
                    holder.iconView.setColorFilter(this.appContext.getResources().getColor(R.color.theme_light_footer));
                } else {
                    holder.titleView.setTextColor(this.appContext.getResources().getColor(R.color.theme_light_title));
                    holder.iconView.setColorFilter(this.appContext.getResources().getColor(R.color.theme_light_title));
                }
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
            return rowView;
        }
    }

    public class ViewHolder {
        public TextView titleView;
        public ImageView iconView;
    }

    /**
     * Loads the forum tree off the main thread, then builds the rows for forumId on the main
     * thread. The Boolean result is false only when loading threw.
     */
    public class LoadForumsTask extends BackgroundTask<Void, Void, Boolean> {
        @Override
        public void onPreExecute() {
            // Hides the empty text while loading and leaves the list's visibility unchanged.
            emptyView.setVisibility(View.GONE);
            ForumBrowseFragment.this.showProgressBar();
        }

        @Override
        public Boolean doInBackground(Void... params) {
            try {

                // Network calls happen only when the cache is empty; with forums already loaded
                // the task returns true at once, and onPostExecute only refilters.
                if (forumData.forums == null || forumData.forums.size() == 0) {
                    app.forumService.loadForumModule(moduleId);
                    // Config is fetched only while the module has none. Before that, if the
                    // service is not authenticated, it authenticates with the user name and id
                    // stored in the session for this module.
                    if (forumData.config == null) {

                        if (!app.forumService.isAuthenticated()) {
                            String userName = app.forumSession.getUserName(forumData);
                            String userId = app.forumSession.getUserId(forumData);
                            app.forumService.authenticate(userName, userId);
                        }

                        app.forumService.fetchConfig(moduleId);
                    }
                    // onPostExecute reads the fetched forums through forumData, the ForumModule
                    // obtained in onActivityCreated.
                    app.forumService.fetchForums(moduleId);
                }

            } catch (Exception ex) {
                ErrorLogger.log(ex);
                // Any exception ends up as false, which onPostExecute shows as the empty text plus
                // an error toast.
                return false;
            }
            return true;
        }

        @Override
        public void onProgressUpdate(Void... values) {
        }

        @Override
        public void onPostExecute(Boolean success) {
            // A result can arrive after the fragment is detached, when getString would throw.
            if (!isAdded()) return;
            // The null check guards unboxing of the Boolean result.
            if (success != null && success) {
                try {
                    // Clearing in place also empties the previous adapter, which wraps this same
                    // list, before a new adapter replaces it.
                    if (forums == null) {
                        forums = new ArrayList<>();
                    } else {
                        forums.clear();
                    }
                    // The selected non-category forum is listed first; tapping it opens its
                    // topics, because openForum treats an id equal to the current forumId as a
                    // topic list.
                    if (selectedForum != null && !selectedForum.isCategory) {
                        forums.add(selectedForum);
                    }

                    // Keeps only the direct children of forumId, in the order of forumData.forums.
                    for (Forum f : forumData.forums) {
                        if (f.parentId.equals(forumId)) {
                            forums.add(f);
                        }
                    }

                    // No parent given: start from the first forum whose parent is not in the list
                    if (forumId.equals("-1") && forumData.forums.size() > 0 && forums.size() == 0) {
                        // For example, with forum A whose parent is "0" and forum B whose parent
                        // is A's id, A's parent matches no forum id, so forumId becomes "0" and
                        // every forum whose parent is "0" is listed. Only the first such root is
                        // used.
                        for (Forum f : forumData.forums) {
                            boolean exist = false;
                            for (Forum parent : forumData.forums) {
                                if (f.parentId.equals(parent.id)) {
                                    exist = true;
                                    break;
                                }
                            }

                            if (!exist) {
                                // From here on, taps pass this root id as selectedForumId to
                                // openForum.
                                forumId = f.parentId;
                                for (Forum f2 : forumData.forums) {
                                    if (f2.parentId.equals(forumId)) {
                                        forums.add(f2);
                                    }
                                }
                                break;
                            }
                        }

                    }

                    // A new adapter is built on every load. Rows are inflated from
                    // forum_browse_item in getView.
                    adapter = new ForumAdapter(app, R.layout.forum_browse, forums, R.layout.forum_browse_item);
                    listView.setAdapter(adapter);

                    // The count excludes the header view, so a level with no forums shows the
                    // empty text instead of a list that holds only the header.
                    if (adapter == null || adapter.getCount() == 0) {
                        emptyView.setVisibility(View.VISIBLE);
                        listView.setVisibility(View.GONE);
                    } else {
                        emptyView.setVisibility(View.GONE);
                        listView.setVisibility(View.VISIBLE);
                    }
                } catch (Exception ex2) {
                    emptyView.setVisibility(View.VISIBLE);
                    listView.setVisibility(View.GONE);
                    Toast.makeText(ForumBrowseFragment.this.getActivity(), ForumBrowseFragment.this.getString(R.string.standard_error_message), Toast.LENGTH_LONG).show();
                }
            } else {
                emptyView.setVisibility(View.VISIBLE);
                listView.setVisibility(View.GONE);
                Toast.makeText(ForumBrowseFragment.this.getActivity(), ForumBrowseFragment.this.getString(R.string.standard_error_message), Toast.LENGTH_LONG).show();
            }
            // Every path that passes the isAdded check fades the progress bar out.
            ForumBrowseFragment.this.fadeOutProgress();
        }
    }

    @Override
    public void onDownMotionEvent() {
    }

    /**
     * An up gesture hides the toolbar and floating views, and a down gesture shows them; each acts
     * only when the toolbar is in the opposite state.
     */
    @Override
    public void onUpOrCancelMotionEvent(ScrollState state) {
        if (state == ScrollState.UP) {
            if (mainActivity.isToolbarVisible()) {
                mainActivity.hideToolbar(null);
                app.floatingViews.hide();
            }
        } else if (state == ScrollState.DOWN && !mainActivity.isToolbarVisible()) {
            mainActivity.showToolbar(null);
            app.floatingViews.show();
        }
    }

    /**
     * Defaults to the top level; onActivityCreated overwrites these values from the arguments.
     */
    public ForumBrowseFragment() {
        this.handler = new Handler();
        this.searchMenuItem = null;
        this.forumId = "-1";
        this.selectedForum = null;
    }

    /**
     * If this instance already has a finished task, as when it outlives its view, the existing
     * adapter is reattached instead of loading again. A task that is still running fills the new
     * view, because onPostExecute reads the view fields when it runs. Any exception, including
     * missing arguments, is logged and setup stops.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        try {
            Bundle args = getArguments();
            this.moduleId = args.getLong("ModuleId");
            this.module = this.app.moduleManager.getModule(this.moduleId);
            this.forumData = this.app.forumService.getForumModule(this.moduleId);
            // ForumId is present when openForum created this fragment and absent at the top level.
            if (args.containsKey("ForumId")) {
                this.forumId = args.getString("ForumId");
                this.selectedForum = this.app.forumService.getForum(this.moduleId, this.forumId);
            } else {
                this.forumId = "-1";
                this.selectedForum = null;
            }

            View view = getView();

            this.listView = (ObservableListView) view.findViewById(R.id.list);
            // A blank header view keeps the first row below the action bar.
            this.headerView = new View(getActivity());
            // The height leaves room for the action bar plus 54 dp; for example, a 168 px bar and
            // 162 px from dpToPx give 330 px. The minimum height is the bar height alone.
            this.headerView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, getActionBarHeight() + DimensionUtils.dpToPx(this.app, 54.0f)));
            this.headerView.setMinimumHeight(getActionBarHeight());
            this.headerView.setClickable(true);

            this.listView.addHeaderView(this.headerView);
            this.listView.setVisibility(View.GONE);
            this.listView.setScrollViewCallbacks(this);

            this.emptyView = (TextView) view.findViewById(R.id.empty);
            this.emptyView.setVisibility(View.GONE);
            if (this.app.themeManager.isDarkTheme()) {
                this.emptyView.setTextColor(getResources().getColor(R.color.main_text_dark));
            } else {
                this.emptyView.setTextColor(getResources().getColor(R.color.main_text_light));
            }
            // For example, the first forum row is at list position 1, which becomes adapter index
            // 0.
            this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // the list starts with the header view
                    selectedIndex = position - 1;
                    openItem(selectedIndex);
                }
            });

            // A null loadTask means this instance has never loaded, so a new task starts.
            if (this.loadTask == null) {
                this.loadTask = new LoadForumsTask();
                this.loadTask.execute();
            } else if (this.loadTask.getStatus() == BackgroundTask.Status.FINISHED) {
                // Every branch shows the empty text unless the adapter has at least one row.
                if (this.adapter == null) {
                    this.listView.setAdapter(this.adapter);
                    this.listView.setVisibility(View.GONE);
                    this.emptyView.setVisibility(View.VISIBLE);
                } else if (this.adapter.getCount() > 0) {
                    this.listView.setAdapter(this.adapter);
                    this.listView.setVisibility(View.VISIBLE);
                    this.emptyView.setVisibility(View.GONE);
                } else {
                    this.listView.setAdapter(this.adapter);
                    this.listView.setVisibility(View.GONE);
                    this.emptyView.setVisibility(View.VISIBLE);
                }
            }

            setUserVisibleHint(true);
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * The cast only verifies the activity's type; a failed cast is rethrown with a message.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            ForumSelectListener listener = (ForumSelectListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnHeadlineSelectedListener");
        }
    }

    /**
     * The host must be a MainActivity whose application context is an ApplicationContext; both are
     * cached for the other callbacks.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        this.mainActivity = (MainActivity) getActivity();
        this.app = (ApplicationContext) getActivity().getApplicationContext();
    }

    /**
     * Inflates the refresh and search items, wires the search view and tints both icons to
     * contrast with the action bar.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.forum_browse_option_menu, menu);
        try {
            MenuItem refreshMenu = menu.findItem(R.id.menu_refresh);
            this.searchMenuItem = menu.findItem(R.id.menu_search);
            if (this.app.searchSettings.getSearchMode() == 1) {
                this.searchMenuItem.setVisible(true);
            }

            // This if/else sets the item's visibility in both branches, so its final visibility
            // depends on guest search or login. The search view is set up only when it is visible.
            if (getForumData().isGuestSearchAllowed() || getForumData().isLoggedIn()) {
                this.searchMenuItem.setVisible(true);
                this.searchView = (SearchView) this.searchMenuItem.getActionView();
                setupSearchView();
            } else {
                this.searchMenuItem.setVisible(false);
            }

            // On a white foreground color both icons are tinted white; otherwise they are tinted
            // grey600.
            if (ColorUtils.getForegroundColor(this.app.themeManager.getThemeConfig().ActionBarBgColor) == Color.WHITE) {
                refreshMenu.setIcon(R.drawable.refresh);
                MenuIconTint.tint(this.app, refreshMenu, R.color.white);
                this.searchMenuItem.setIcon(R.drawable.magnify);
                MenuIconTint.tint(this.app, this.searchMenuItem, R.color.white);
            } else {
                refreshMenu.setIcon(R.drawable.refresh);
                MenuIconTint.tint(this.app, refreshMenu, R.color.grey600);
                this.searchMenuItem.setIcon(R.drawable.magnify);
                MenuIconTint.tint(this.app, this.searchMenuItem, R.color.grey600);
            }

        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.forum_browse, null);
    }

    /**
     * Refresh clears the service cache and state for the module and nulls the forum list so that
     * the task fetches again. A new task starts only when none is running.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_refresh) {
            this.app.forumService.resetCache(this.moduleId);
            this.app.forumService.resetState(this.moduleId);

            forumData.forums = null;

            if (this.loadTask == null || this.loadTask.getStatus() == BackgroundTask.Status.FINISHED) {
                this.loadTask = new LoadForumsTask();
                this.loadTask.execute();
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
    }

    /**
     * Sets the title and connects the custom app bar search box, which is shown only in search
     * mode 2.
     */
    @Override
    public void onResume() {
        super.onResume();
        try {
            setMenuVisibility(true);
            updateTitle();

            //fill custom action bar search
            TextView appBarSearch = (TextView) getActivity().findViewById(R.id.app_bar_search);
            appBarSearch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A tap on the box expands the search menu item and its search view.
                    searchMenuItem.expandActionView();
                }
            });

            if (app.searchSettings.getSearchMode() == 2) {
                appBarSearch.setVisibility(View.VISIBLE);
            } else {
                appBarSearch.setVisibility(View.GONE);
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * Pull-to-refresh works from either the list or the empty text, and the spinner is offset
     * below the action bar and header.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        this.swipeRefresh = (MultiSwipeRefreshLayout) view.findViewById(R.id.swipe_container);
        this.swipeRefresh.setOnRefreshListener(this);
        this.swipeRefresh.setColorSchemeResources(android.R.color.holo_red_light, android.R.color.holo_blue_light,
                android.R.color.holo_orange_light, android.R.color.holo_green_light);

        this.swipeRefresh.setSwipeableChildren(R.id.list, R.id.empty);

        int progressBarStartMargin = getResources().getDimensionPixelSize(R.dimen.swipe_refresh_progress_bar_start_margin);
        int progressBarEndMargin = getResources().getDimensionPixelSize(R.dimen.swipe_refresh_progress_bar_end_margin);
        // For example, a 168 px bar with dpToPx returning 150 gives 318, so the spinner's offsets
        // are the start margin plus 318 and 318 plus the end margin.
        int actionBarSize = getActionBarHeight() + DimensionUtils.dpToPx(getContext(), 50.0f);

        this.swipeRefresh.setProgressViewOffset(false, progressBarStartMargin + actionBarSize, actionBarSize + progressBarEndMargin);
        if (this.app.themeManager.isDarkTheme()) {
            this.swipeRefresh.setBackgroundColor(getResources().getColor(R.color.main_background_dark));
        } else {
            this.swipeRefresh.setBackgroundColor(getResources().getColor(R.color.main_background_light));
        }
    }

    /**
     * Reads actionBarSize from the activity's theme and returns -1 when it yields no dimension.
     * The TypedArray is recycled after reading.
     */
    public int getActionBarHeight() {
        TypedValue tv = new TypedValue();
        int[] actionBarSizeAttr = new int[]{R.attr.actionBarSize};
        TypedArray array = getActivity().obtainStyledAttributes(tv.data, actionBarSizeAttr);
        int actionBarHeight = array.getDimensionPixelSize(0, -1);
        array.recycle();
        return actionBarHeight;
    }

    /**
     * index is an adapter index, with the header already removed. A forum with a valid URL opens
     * as a link, and any other forum goes to openForum with the current forumId as the selected
     * id.
     */
    public final void openItem(int index) {
        Forum forum = this.adapter.getItem(index);
        try {
            if (forum.url == null || forum.url.length() <= 0 || !URLUtil.isValidUrl(forum.url)) {
                openForum(this.moduleId, forum.id, this.forumId);
            } else {
                this.app.openUrl(forum.url);
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * Chooses between a topic list and a deeper browse level, then replaces the parent's frame and
     * adds the step to the back stack, so Back returns to this level. An id that getForum cannot
     * resolve does nothing.
     */
    public void openForum(Long moduleId, String forumId, String selectedForumId) {
        Fragment fragment = null;
        boolean isSubForum = false;
        ForumModule forumModule = this.app.forumService.getForumModule(moduleId);
        Forum forum = this.app.forumService.getForum(moduleId, forumId);
        if (forum != null) {
            if (!forum.isCategory) {
                // Only non-category forums are scanned for children.
                for (Forum f : forumModule.forums) {
                    if (f.parentId.equals(forumId)) {
                        isSubForum = true;
                        break;
                    }
                }
            }

            // Forums without children (or the forum already shown) open their topics
            if (!forum.isCategory && !isSubForum || TextUtils.equals(selectedForumId, forumId)) {
                fragment = new ForumTopicFragment();
                Bundle bundle = new Bundle();
                bundle.putString("ARG_FORUM_ID", forumId);
                bundle.putLong("ARG_MODULE_ID", moduleId);
                bundle.putSerializable("ARG_DISPLAY_MODE", DisplayMode.Browse);
                fragment.setArguments(bundle);
                // getParentFragment must be the fragment that owns forum_browse_root_frame, so the
                // stack lives in its child manager.
                FragmentTransaction ft = getParentFragment().getChildFragmentManager().beginTransaction();
                ft.replace(R.id.forum_browse_root_frame, fragment, "ForumTopicFragment");
                ft.addToBackStack("ForumTopicFragment");
                ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                ft.commit();
            } else {
                fragment = new ForumBrowseFragment();
                Bundle bundle = new Bundle();
                bundle.putString("ForumId", forumId);
                bundle.putLong("ModuleId", moduleId);
                fragment.setArguments(bundle);
                FragmentTransaction ft = getParentFragment().getChildFragmentManager().beginTransaction();
                ft.replace(R.id.forum_browse_root_frame, fragment, "ForumBrowseFragment");
                ft.addToBackStack("ForumBrowseFragment");
                ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                ft.commit();
            }
        }
    }

    /**
     * Uses the module name at the top level and the selected forum's name below it, colored to
     * contrast with the action bar. Exceptions with a null message are not logged.
     */
    public void updateTitle() {
        // Updated ActionBar Title
        try {

            SpannableString s;
            if (this.selectedForum == null) {
                s = new SpannableString(ForumTitleFormatter.format(this.app, this.module.getName()));
            } else {
                s = new SpannableString(ForumTitleFormatter.format(this.app, this.selectedForum.name));
            }

            // The span covers the whole title.
            s.setSpan(new ForegroundColorSpan(ColorUtils.getForegroundColor(Color.parseColor
                    (this.app.themeManager.getThemeConfig().ActionBarBgColor))), 0, s.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
            ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(s);

        } catch (Exception ex) {
            if (ex.getMessage() != null) {
                ErrorLogger.log(ex);
            }
        }
    }

    /**
     * Collapsed by default, the search view gets searchable info from the activity's component,
     * and this fragment handles its query and close events.
     */
    public final void setupSearchView() {
        try {
            this.searchView.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
            this.searchView.setTextDirection(View.TEXT_DIRECTION_LOCALE);

            this.searchView.setIconifiedByDefault(true);
            this.searchView.setQueryHint(getString(R.string.search));
            SearchManager searchManager = (SearchManager) app.getSystemService(Context.SEARCH_SERVICE);
            SearchableInfo info;
            if (searchManager != null) {
                info = searchManager.getSearchableInfo(getActivity().getComponentName());
                searchView.setSearchableInfo(info);
            }

            this.searchView.setOnQueryTextListener(this);
            this.searchView.setOnCloseListener(this);
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * Opens ForumSearchActivity with the module id and the query, collapses the search item, and
     * returns true to mark the submit as handled.
     */
    @Override
    public boolean onQueryTextSubmit(String query) {
        Intent intent = new Intent(app, ForumSearchActivity.class);
        intent.putExtra("ARG_MODULE_ID", moduleId);
        intent.putExtra("ARG_SEARCH_QUERY", query);
        app.startActivity(intent);

        // collapse search view
        if (searchMenuItem != null && searchMenuItem.isActionViewExpanded()) {
            searchMenuItem.collapseActionView();
        }
        return true;
    }

    /**
     * Returning false leaves text changes to the search view's default handling.
     */
    @Override
    public boolean onQueryTextChange(String newText) {
        return false;
    }

    @Override
    public boolean onClose() {
        return false;
    }

    /**
     * The spinner stops after 1000 ms whether or not loading has finished. A new load starts only
     * when an earlier task exists and has finished.
     */
    @Override
    public void onRefresh() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                getSwipeRefresh().setRefreshing(false);
            }
        }, 1000);

        try {
            app.forumService.resetCache(moduleId);
            app.forumService.resetState(moduleId);

            forumData.forums = null;
            if (loadTask != null && loadTask.getStatus() == BackgroundTask.Status.FINISHED) {
                loadTask = new LoadForumsTask();
                loadTask.execute();
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    @Override
    public void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging) {
    }

    /**
     * A missing view or progress bar is logged.
     */
    public final void showProgressBar() {
        try {
            ((ProgressBar) getView().findViewById(R.id.progress)).setVisibility(View.VISIBLE);
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * The bar is hidden only when the fade ends, through HideProgressListener; nothing happens if
     * the view is gone.
     */
    public final void fadeOutProgress() {
        try {
            if (getView() != null) {
                ProgressBar progressBar = (ProgressBar) getView().findViewById(R.id.progress);
                Animation fadeOut = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out_fast);
                fadeOut.setAnimationListener(new HideProgressListener(progressBar));
                progressBar.startAnimation(fadeOut);
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * Hides the progress bar once the fade-out animation ends, so it does not reappear after the
     * animation.
     */
    public class HideProgressListener implements Animation.AnimationListener {
        public ProgressBar progressBar;

        public HideProgressListener(ProgressBar progressBar) {
            this.progressBar = progressBar;
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            this.progressBar.setVisibility(View.GONE);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationStart(Animation animation) {
        }
    }

    private MultiSwipeRefreshLayout getSwipeRefresh() {
        return this.swipeRefresh;
    }

    /**
     * The adapter and menu code read forum flags through this.
     */
    private ForumModule getForumData() {
        return this.forumData;
    }
}
