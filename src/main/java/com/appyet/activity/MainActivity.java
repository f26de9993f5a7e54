/*
 * Hosts the home list and one module screen at a time in main_content_frame. A back-stack listener
 * shows the home list again whenever the stack empties; it resets the title, tab strip and current
 * screen, then reloads the rows. Tapping a home row calls openModule, which picks a fragment by
 * the module's type and replaces the frame. setCurrentFragment and setRootFragmentCallback record
 * the screen so that Back, search intents and refresh can reach it. Article, topic and
 * conversation callbacks open web pages through app.openUrl.
 */
package com.appyet.activity;

import android.animation.Animator;
import android.app.SearchManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.appyet.ads.AdHelper;
import com.appyet.context.ApplicationContext;
import com.appyet.data.FeedItem;
import com.appyet.data.Module;
import com.appyet.view.BottomSheetBehaviorEx;
import com.complete.christian.news.R;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import app.core.callback.RootFragmentCallback;
import app.core.common.BackgroundTask;
import app.core.content.types.FeedType;
import app.core.helper.ThemeHelper;
import app.core.ui.ArticleListCallbacks;
import app.feed.ExploreFragment;
import app.feed.FeedArticleListFragment;
import app.feed.HomeData;
import app.feed.LocalMediaFragment;
import app.feed.RecyclerItemClicks;
import app.core.data.forum.ForumItem;
import app.forum.browse.ConversationListFragment;
import app.forum.browse.ForumBrowseFragment;
import app.forum.browse.ForumHomeFragment;
import app.forum.browse.ForumTopicFragment;
import app.service.ForumService;
import app.ui.list.HomeListAdapter;

/**
 * The launcher. It shows the home list of the followed modules, with their unread counts, and
 * opens each module's screen over it in main_content_frame.
 */
public class MainActivity extends AppCompatActivity implements FeedArticleListFragment.ArticleListener,
        ForumBrowseFragment.ForumSelectListener, ForumTopicFragment.OnTopicSelectedListener,
        ConversationListFragment.OnConversationSelectedListener {
    private ApplicationContext app;
    private AppBarLayout appBarLayout;
    private View tabFrame;
    private TabLayout tabLayout;
    private RecyclerView homeList;
    private HomeListAdapter homeAdapter;
    private BottomSheetBehavior<View> bottomSheet;
    /**
     * A single AdHelper for the activity, handed out by getAdHelper and told of each user action.
     */
    private final AdHelper adHelper = new AdHelper();
    /**
     * Asked first on Back; cleared when the back stack empties.
     */
    private RootFragmentCallback rootFragmentCallback;
    /**
     * The screen last recorded through setCurrentFragment, or null on the home list.
     */
    private Fragment currentFragment;
    /**
     * Set when a hide or show starts, not when its animation ends.
     */
    private boolean toolbarVisible = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app = (ApplicationContext) getApplicationContext();
        setContentView(R.layout.activity_main);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        ThemeHelper.apply(this);
        appBarLayout = findViewById(R.id.appBarLayout);
        tabFrame = findViewById(R.id.home_tab_frame);
        tabLayout = findViewById(R.id.home_tab_pager_tab);
        bottomSheet = BottomSheetBehaviorEx.from(findViewById(R.id.bottom_sheet_frame));
        // The player sheet starts hidden; showBottomBar brings it up collapsed.
        bottomSheet.setState(BottomSheetBehavior.STATE_HIDDEN);
        app.floatingViews.add(findViewById(R.id.bottom_sheet_frame));

        homeList = findViewById(R.id.home_list);
        homeList.setLayoutManager(new LinearLayoutManager(this));
        // Starts empty; the rows arrive when refreshCounts finishes.
        homeAdapter = new HomeListAdapter(app, new ArrayList<>(), R.layout.home_list_item, app.metadata.MetadataSetting.IsShowTabBar);
        // Stable ids let RecyclerView match rows by id across setItems.
        homeAdapter.setHasStableIds(true);
        homeList.setAdapter(homeAdapter);
        RecyclerItemClicks.addTo(homeList).setOnItemClickListener((parent, position, view) -> {
            HomeData.HomeItem item = homeAdapter.getItem(position);
            // Header rows have no id and do nothing on tap. Module rows open their screen with a
            // back-stack entry, so Back returns home.
            if (item.id != null) openModule(app.db.getModule(item.id), true, true);
        });
        // The listener fires after each push or pop; the direct call below covers the first start.
        getSupportFragmentManager().addOnBackStackChangedListener(this::showHomeIfEmpty);
        showHomeIfEmpty();
    }

    private void showHomeIfEmpty() {
        // No back-stack entry means no module screen is open.
        boolean home = getSupportFragmentManager().getBackStackEntryCount() == 0;
        homeList.setVisibility(home ? View.VISIBLE : View.GONE);
        if (home) {
            setToolbarTitle(getString(R.string.app_name));
            setTabStripVisibility(app.metadata.MetadataSetting.IsShowTabBar ? View.VISIBLE : View.GONE);
            // Forgetting the last screen keeps Back, search and refresh from reaching a fragment
            // that has been popped.
            currentFragment = null;
            rootFragmentCallback = null;
            refreshCounts();
        }
    }

    /**
     * Rebuilds the home rows from the followed modules and their unread counts.
     */
    public void refreshCounts() {
        new BackgroundTask<Void, Void, List<HomeData.HomeItem>>() {
            @Override
            public List<HomeData.HomeItem> doInBackground(Void... params) {
                HomeData data = new HomeData();
                // Counts are keyed by module id; a module with no entry, or with 0, shows no
                // badge.
                Map<Long, Integer> counts = app.db.getUnreadCounts();
                // Header rows without an id bracket the module rows; HomeDiffCallback tells the
                // two apart by whether they sit at position 0.
                data.items.add(headerRow());
                for (Module module : app.db.getModules()) {
                    // Inactive modules get no row.
                    if (!module.getIsActive()) continue;
                    HomeData.HomeItem item = new HomeData.HomeItem();
                    item.id = module.getModuleId();
                    item.title = module.getName();
                    Integer count = counts.get(module.getModuleId());
                    // 7 unread shows "7", while 0 shows no subtitle.
                    item.subtitle = count == null || count == 0 ? null : String.valueOf(count);
                    // Modules without an image get a placeholder built from their name.
                    item.images = Collections.singletonList(module.getImage() != null ? module.getImage()
                            : app.getPlaceholderImageUri(module.getName()));
                    data.items.add(item);
                }
                data.items.add(headerRow());
                return data.items;
            }

            @Override
            public void onPostExecute(List<HomeData.HomeItem> items) {
                // Hands the finished rows to the adapter, replacing the old list.
                homeAdapter.setItems(items);
            }
        }.execute();
    }

    /**
     * A module was followed or unfollowed: Home drops its row at once, or lists it again.
     */
    public void onModuleFollowChanged(long moduleId, boolean followed) {
        // A newly followed module needs its row and unread count from the database, so the whole
        // list is reloaded.
        if (followed) {
            refreshCounts();
            return;
        }
        // An unfollow only drops the row. Returning right after the removal stops the loop from
        // going on over the changed list.
        for (HomeData.HomeItem item : homeAdapter.items) {
            // Boxing the id makes header rows, whose ids are null, compare false instead of
            // failing.
            if (Long.valueOf(moduleId).equals(item.id)) {
                homeAdapter.removeItem(item);
                return;
            }
        }
    }

    private static HomeData.HomeItem headerRow() {
        HomeData.HomeItem row = new HomeData.HomeItem();
        row.isHeader = true;
        return row;
    }

    /**
     * Reloads an open article list's feeds, then the home counts.
     */
    public void refresh() {
        if (currentFragment instanceof FeedArticleListFragment) ((FeedArticleListFragment) currentFragment).loadFeeds();
        refreshCounts();
    }

    public void openModule(String type, Long moduleId, String guid, boolean addToBackStack, boolean animate) {
        // Looks the module up by its id alone and opens it the same way a tapped row does.
        openModule(app.db.getModule(moduleId), addToBackStack, animate);
    }

    /**
     * Opens a module's screen in main_content_frame: the forum's screen for "Forum", the modules to
     * follow for "Explore", the device's media for "LocalMedia", the article
     * list for the feed types (all
     * articles for "All", downloaded media for "Download", and for "Preview" the items of the link
     * in the module's JsonData, read without storing them).
     */
    private void openModule(Module module, boolean addToBackStack, boolean animate) {
        Bundle args = new Bundle();
        // Every screen except "All" receives the module id under "ModuleId".
        args.putLong("ModuleId", module.getModuleId());
        Fragment fragment;
        switch (module.getType()) {
            case "Feed":
            case "FeedGroup":
            case "FeedQuery":
            case "Media":
            case "Download":
                fragment = new FeedArticleListFragment();
                args.putString("DisplayType", module.getType());
                break;
            case "All":
                fragment = new FeedArticleListFragment();
                // The all-articles screen is given no module, so it gets no arguments at all.
                args = null;
                break;
            case "Preview":
                fragment = new FeedArticleListFragment();
                args.putString("DisplayType", "Preview");
                // JsonData must be a JSON object with a string "link"; otherwise parsing throws
                // here and nothing opens.
                args.putString("PreviewLink", JsonParser.parseString(module.getJsonData()).getAsJsonObject().get("link").getAsString());
                args.putString("PreviewTitle", module.getName());
                if (module.getImage() != null)
                    args.putStringArrayList("PreviewImages", new ArrayList<>(Collections.singletonList(module.getImage())));
                break;
            case "Forum":
                fragment = new ForumHomeFragment();
                break;
            case "Explore":
                fragment = new ExploreFragment();
                break;
            case "LocalMedia":
                fragment = new LocalMediaFragment();
                break;
            default:
                // A module type with no screen is an error, thrown before any transaction starts.
                throw new IllegalArgumentException("No screen for module type " + module.getType());
        }
        fragment.setArguments(args);
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        if (animate) ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        // Replacing instead of adding keeps a single screen in the frame, under the tag
        // ContentFrameFragment.
        ft.replace(R.id.main_content_frame, fragment, "ContentFrameFragment");
        // With an entry, Back pops this screen and the back-stack listener decides whether the
        // home list shows again.
        if (addToBackStack) ft.addToBackStack(null);
        ft.commit();
    }

    /**
     * A query from the system search dialog goes to the list on screen, as the search field's do.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Only a screen that implements the search view's listener gets the query; otherwise the
        // query is dropped.
        if (Intent.ACTION_SEARCH.equals(intent.getAction()) && currentFragment instanceof SearchView.OnQueryTextListener)
            ((SearchView.OnQueryTextListener) currentFragment).onQueryTextSubmit(intent.getStringExtra(SearchManager.QUERY));
    }

    @Override
    public void onBackPressed() {
        // Back goes first to the root callback, then to an article list; only a press neither
        // claims pops the back stack or closes the activity.
        if (rootFragmentCallback != null && rootFragmentCallback.onBackPressed()) return;
        if (currentFragment instanceof ArticleListCallbacks && ((ArticleListCallbacks) currentFragment).onBackPressed())
            return;
        super.onBackPressed();
    }

    /**
     * The toolbar's up arrow goes back as Back does.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() != android.R.id.home) return super.onOptionsItemSelected(item);
        onBackPressed();
        return true;
    }

    /**
     * An article is read once opened, at its own web address.
     */
    @Override
    public void loadArticles(List<FeedItem> feedItems, Module module, FeedType feedType, String searchTerm,
                             int page, boolean endReached, int position, Long moduleId) {
        // A null at this position, as a header or spacer row is, neither marks nor opens anything.
        FeedItem item = feedItems.get(position);
        if (item != null) app.db.setRead(item, true);
        if (item != null && item.getLink() != null) app.openUrl(item.getLink());
    }

    /**
     * A topic opens at its page on the forum's site.
     */
    @Override
    public void onTopicSelected(Long moduleId, String forumId, String topicId) {
        // The title and announcement flag come from the topic last stored in the forum session, so
        // selectedItem must be set before this runs.
        ForumItem item = app.forumSession.selectedItem;
        app.openUrl(ForumService.buildShareUrl(app.forumService.getForumModule(moduleId), topicId, item.title, forumId, item.announcement));
    }

    /**
     * A conversation opens at its page on the forum's site.
     */
    @Override
    public void onConversationSelected(Long moduleId, String conversationId) {
        // The page address is "conversation/" plus the id, resolved against the module's forum
        // address.
        app.openUrl(ApplicationContext.resolve(app.forumService.getForumModule(moduleId).forumUrl, "conversation/" + conversationId));
    }

    public void setRootFragmentCallback(RootFragmentCallback callback) {
        rootFragmentCallback = callback;
    }

    public void setCurrentFragment(Fragment fragment) {
        currentFragment = fragment;
    }

    public void setToolbarTitle(String title) {
        getSupportActionBar().setTitle(title);
    }

    public void setTabStripVisibility(int visibility) {
        tabFrame.setVisibility(visibility);
    }

    public void resetTabs() {
        tabLayout.removeAllTabs();
    }

    public boolean isToolbarVisible() {
        return toolbarVisible;
    }

    public void hideToolbar(Animator.AnimatorListener listener) {
        toolbarVisible = false;
        // Slides the app bar up by its own height; the flag above has already changed before the
        // slide ends.
        appBarLayout.animate().translationY(-appBarLayout.getHeight()).setListener(listener).start();
    }

    public void showToolbar(Animator.AnimatorListener listener) {
        toolbarVisible = true;
        appBarLayout.animate().translationY(0).setListener(listener).start();
    }

    /**
     * The bottom bar is the bottom sheet of the player panel, shown collapsed.
     */
    public boolean isBottomBarShown() {
        return bottomSheet.getState() != BottomSheetBehavior.STATE_HIDDEN;
    }

    public void hideBottomBar(Animator.AnimatorListener listener) {
        bottomSheet.setState(BottomSheetBehavior.STATE_HIDDEN);
    }

    public void showBottomBar(Animator.AnimatorListener listener) {
        bottomSheet.setState(BottomSheetBehavior.STATE_COLLAPSED);
    }

    public boolean isPanelExpanded() {
        return bottomSheet.getState() == BottomSheetBehavior.STATE_EXPANDED;
    }

    public void collapsePanel(Animator.AnimatorListener listener, boolean animate) {
        bottomSheet.setState(BottomSheetBehavior.STATE_COLLAPSED);
    }

    public AdHelper getAdHelper() {
        return adHelper;
    }

    public void onUserAction() {
        adHelper.onUserAction();
    }
}
