/*
 * Shows a paged, scrollable list of feed articles for a module, feed group, query, search, the
 * download list, all items, or a preview of a remote feed link, and handles the per-row actions.
 * Background tasks load rows from the database, or parse the preview feed, then insert null
 * entries: a header at position 0 and spacers at fixed intervals. The list then goes to a
 * FeedItemAdapter whose row layouts and grid span applyLayout picks from the module's layout
 * string. Scrolling to the end appends 50-row pages through LoadMoreTask, using page and pageSize
 * values that RefreshTask and attachScrollListener reset. While the fragment is resumed, a sync
 * broadcast receiver, a bottom-sheet callback and a one-second poll of download and playback
 * states are active; onPause removes them and sets paused so the next onResume refreshes row
 * states.
 */
package app.feed;

import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.provider.SearchRecentSuggestions;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.appyet.activity.MainActivity;
import com.appyet.context.ApplicationContext;
import com.appyet.data.Feed;
import com.appyet.data.FeedItem;
import com.appyet.data.Module;
import com.appyet.exoplayer.DownloadTracker;
import com.appyet.exoplayer.ExoDownLoadManger;
import com.appyet.metadata.MetadataModule;
import com.appyet.metadata.MetadataModuleFeed;
import com.appyet.metadata.MetadataModuleFeedSql;
import com.appyet.view.BottomSheetBehaviorEx;
import com.appyet.view.MultiSwipeRefreshLayout;
import com.appyet.view.observablescrollview.ObservableRecyclerView;
import com.appyet.view.observablescrollview.ObservableScrollViewCallbacks;
import com.appyet.view.observablescrollview.ScrollState;
import com.complete.christian.news.R;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.offline.Download;
import com.google.android.exoplayer2.offline.DownloadRequest;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.Gson;

import app.core.common.BackgroundTask;
import app.core.common.ForumTitleFormatter;
import app.core.common.MenuIconTint;
import app.core.content.types.FeedType;
import app.config.types.ScreenName;
import app.ui.list.FeedItemAdapter;
import app.core.helper.ThemeHelper;
import app.core.model.FeedGroupData;
import app.core.parser.xml.AtomParser;
import app.core.parser.xml.ParseResult;
import app.core.parser.xml.RdfParser;
import app.core.parser.xml.RssParser;
import app.core.receiver.ListRefreshCallback;
import app.core.receiver.SyncBroadcastReceiver;
import app.core.ui.ArticleListCallbacks;
import app.core.ui.BottomSheetMenuDialog;
import app.core.util.ColorUtils;
import app.core.util.DimensionUtils;
import app.core.util.ErrorLogger;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The fragment is its own listener for search, swipe refresh, scroll motion, sync broadcasts and
 * the layout picker, so all of those call back into this instance. The host activity must
 * implement ArticleListener, which onAttach checks.
 */
public class FeedArticleListFragment extends Fragment implements ListRefreshCallback, SearchView.OnQueryTextListener,
        SearchView.OnSuggestionListener, SearchView.OnCloseListener, SwipeRefreshLayout.OnRefreshListener,
        ObservableScrollViewCallbacks, ArticleListCallbacks, PlayerSpeedFragment.PlayerSpeedListener {
    public static final Uri PIXEL_IMAGE_URI = Uri.parse("assets://html/pixel.webp");
    /**
     * Used only by onRefresh to stop the swipe spinner. The polling loop runs on hideHandler
     * instead, so onPause can cancel that loop without touching this handler.
     */
    public final Handler handler = new Handler();
    public ApplicationContext appContext = null;
    public MainActivity mainActivity = null;
    public ObservableRecyclerView recyclerView = null;
    public FeedItemAdapter adapter = null;
    public MultiSwipeRefreshLayout swipeRefresh = null;
    public TextView emptyView = null;
    /**
     * Read from the ModuleId argument. Bundle.getLong yields 0 when the key is absent, so a list
     * opened with a DisplayType but no ModuleId gets 0 rather than null. The field stays null only
     * when no DisplayType argument was passed at all.
     */
    public Long moduleId = null;
    public SearchView searchView = null;
    public MenuItem searchMenuItem = null;
    public boolean pauseOnScroll = false;
    public boolean pauseOnFling = true;
    /**
     * Filled by RefreshTask and then published as appContext.feedCache.feeds, so both names refer
     * to the same table. The preview feed with id -1 is put into it as well.
     */
    public Hashtable<Long, Feed> feedsById = null;
    public Hashtable<Long, Module> modulesById = null;
    /**
     * Counts the operations that asked for the spinner through showRefreshing.
     * clearPendingAndStopRefresh sets it straight to zero instead of decrementing it, so a single
     * finishing task cancels any spinner still waiting to appear.
     */
    public int pendingRefreshCount = 0;
    public FeedType feedType;
    public String searchTerm;
    public String previewLink;
    public String previewTitle;
    public List<String> previewImages;
    public ArticleListener listener;
    public Module module = null;
    public SyncBroadcastReceiver syncReceiver;
    /**
     * Stays -1 until onActivityCreated records the real orientation. onConfigurationChanged and
     * onResume compare against it to detect a rotation that needs a new grid.
     */
    public int orientation = -1;
    /**
     * One-shot scroll state. It is captured on pause, on save, on state restore and on rotation.
     * The next layout manager that applyLayout builds restores it, and the field is then set to
     * null so it is never applied twice.
     */
    public Parcelable savedLayoutState;
    public RefreshTask loadTask;
    public RefreshStatesTask refreshStatesTask;
    public int itemSpacing;
    public RelativeLayout tabFrame = null;
    public TabLayout tabLayout = null;
    public AppBarLayout appBarLayout = null;
    public TextView appBarSearchView = null;
    /**
     * After a full load this holds the number of real rows, counted before spacers and the header
     * are added. After a LoadMoreTask it holds the adapter's full item count instead.
     */
    public int loadedCount = 0;
    public LoadMoreTask loadMoreTask = null;
    public EndlessScrollListener scrollListener;
    public boolean hideTabStrip = true;
    /**
     * Paging state shared by RefreshTask, LoadMoreTask and attachScrollListener. RefreshTask loads
     * pageSize * (page + 1) rows from offset 0. Each LoadMoreTask first increments page and then
     * loads 50 rows from offset pageSize + (page - 1) * 50.
     */
    public int page = 0;
    public long pageSize;
    /**
     * Set once a page comes back empty or shorter than 50 entries, after which LoadMoreTask skips
     * its query; RefreshTask clears it again. It starts true here, but onCreate sets it to false
     * before any load.
     */
    public boolean endReached = true;
    /**
     * Set by onPause and consumed by onResume, which then runs refreshStates once to pick up
     * changes made while the list was not resumed.
     */
    public boolean paused = false;
    /**
     * Carries the one-second updateRunnable loop. onPause removes all of its callbacks, which ends
     * the loop until onResume posts it again.
     */
    public Handler hideHandler = new Handler();

    /**
     * Id of an item to bring back into view. onConfigurationChanged records the first fully
     * visible item here, and scrollToItem consumes the value and clears it.
     */
    public Long scrollToItemId;

    /**
     * Asks the sync manager to sync only this fragment's module. onRefresh uses it for modules of
     * type Feed.
     */
    public final void syncModule() {
        appContext.syncManager.syncModule(moduleId, true);
    }

    /**
     * The try guards only the start of the task. Errors inside the task body are caught and logged
     * by the task itself.
     */
    public final void togglePlayed(int position) {
        try {
            new TogglePlayedTask(position).execute();
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    public final void toggleRead(int position) {
        try {
            new ToggleReadTask(position).execute();
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    public final void toggleStar(int position) {
        try {
            new ToggleStarTask(position).execute();
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * Called from onPause to undo the registration made in each onResume.
     * Context.unregisterReceiver throws IllegalArgumentException for a receiver that is not
     * registered, so these two calls must stay paired.
     */
    public final void unregisterSyncReceiver() {
        getActivity().unregisterReceiver(syncReceiver);
    }

    /**
     * Asks before running UnsubscribeTask, which deactivates the module and pops this fragment off
     * the back stack. Cancel only dismisses the dialog.
     */
    public final void confirmUnsubscribe() {
        try {
            final SweetAlertDialog dialog = new SweetAlertDialog(getActivity(), SweetAlertDialog.WARNING_TYPE);
            dialog.setContentText(getResources().getString(R.string.confirm_message));
            dialog.setConfirmText(getResources().getString(R.string.yes).toUpperCase());
            dialog.setCancelText(getResources().getString(R.string.cancel).toUpperCase());
            dialog.setCancelable(true);
            dialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                @Override
                public void onClick(SweetAlertDialog dialog) {
                    new UnsubscribeTask().execute();
                    dialog.dismiss();
                }
            });
            dialog.setCancelButton(getResources().getString(R.string.cancel), new SweetAlertDialog.OnSweetClickListener() {
                @Override
                public void onClick(SweetAlertDialog dialog) {
                    dialog.dismiss();
                }
            });
            dialog.show();
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * Polled once a second while the view exists. For each visible row with a real id, it compares
     * the cached download state and percentage with the download tracker, and the row's playing
     * flag with appContext. It calls notifyItemChanged only for rows whose state actually moved,
     * so the rest of the list is not rebound every second.
     */
    public final void updateVisibleStates() {
        try {
            DownloadTracker tracker = ExoDownLoadManger.getSingle().getExoDownloadTracker();
            // With no layout manager, no layout has been applied yet. Returning here skips the
            // repost at the end of the method, so the loop only starts again on the next onResume.
            GridLayoutManager mLayoutManager = (GridLayoutManager) recyclerView.getLayoutManager();
            if (mLayoutManager == null) {
                return;
            }

            int first = mLayoutManager.findFirstVisibleItemPosition();
            int last = mLayoutManager.findLastVisibleItemPosition();
            for (int i = first; i <= last; i++) {
                FeedItem feedItem = adapter.getItem(i);
                // Null header and spacer entries, and items without a non-negative id, are
                // skipped.
                if (feedItem == null || feedItem.getFeedItemId() == null || feedItem.getFeedItemId() < 0) {
                    continue;
                }

                // Only items with an enclosure are checked against the tracker, which is keyed by
                // the item's media URL.
                if (feedItem.getEnclosureLink() != null && tracker != null) {
                    Download download = tracker.getDownload(feedItem.getMediaUrl());
                    if (download != null) {
                        if (feedItem.DownloadState != download.state || feedItem.PercentDownloaded != download.getPercentDownloaded()) {
                            feedItem.DownloadState = download.state;
                            feedItem.PercentDownloaded = download.getPercentDownloaded();
                            adapter.notifyItemChanged(i, feedItem);
                            ErrorLogger.debug("mAdapter: " + i);
                        }
                    } else {
                        // With no tracked download, the item is set to -1 and rebound unless its
                        // state is already -1 or -2. A removed download therefore triggers one
                        // rebind instead of one every second.
                        if (feedItem.DownloadState != -2 && feedItem.DownloadState != -1) {
                            feedItem.DownloadState = -1;
                            adapter.notifyItemChanged(i, feedItem);
                            ErrorLogger.debug("mAdapter: " + i);
                        }
                    }
                }

                // && binds tighter than ||, so this fires when the item's isPlaying flag
                // disagrees, in either direction, with whether the item is appContext's playing
                // item.
                if (!feedItem.isPlaying && feedItem.getFeedItemId().equals(appContext.playingFeedItemId) ||
                        feedItem.isPlaying && !feedItem.getFeedItemId().equals(appContext.playingFeedItemId)) {
                    adapter.notifyItemChanged(i, feedItem);
                    ErrorLogger.debug("mAdapter: " + i);
                }

                // For the item that is currently playing, a change in play state alone also
                // triggers a rebind.
                if (feedItem.isPlaying && feedItem.getFeedItemId().equals(appContext.playingFeedItemId) && feedItem.playState != appContext.playState) {
                    adapter.notifyItemChanged(i, feedItem);
                    ErrorLogger.debug("mAdapter: " + i);
                }
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
        if (getView() != null) {
            // Post on the handler that onPause clears so the loop stops while paused
            hideHandler.postDelayed(updateRunnable, 1000);
        }
    }

    /**
     * updateVisibleStates reposts this runnable itself, so a single post from onResume keeps it
     * running until onPause clears hideHandler.
     */
    public final Runnable updateRunnable = new Runnable() {
        @Override
        public void run() {
            updateVisibleStates();
        }
    };

    /**
     * Binds a fresh EndlessScrollListener to the current GridLayoutManager, because the listener
     * is built around a specific manager and applyLayout may have just replaced it. onLoadMore
     * starts a new LoadMoreTask only when there is none or the last one is pending or finished, so
     * no second page load starts while one is running.
     */
    public final void attachScrollListener() {
        if (recyclerView != null && recyclerView.getLayoutManager() != null) {
            if (scrollListener == null) {
                scrollListener = new EndlessScrollListener((GridLayoutManager) recyclerView.getLayoutManager()) {
                    @Override
                    public void onLoadMore(int currentPage) {
                        if (loadMoreTask == null || loadMoreTask.getStatus() == BackgroundTask.Status.PENDING || loadMoreTask.getStatus() == BackgroundTask.Status.FINISHED) {
                            loadMoreTask = new LoadMoreTask();
                            loadMoreTask.execute();
                        }
                    }
                };
            } else {
                scrollListener = new EndlessScrollListener((GridLayoutManager) recyclerView.getLayoutManager()) {
                    @Override
                    public void onLoadMore(int currentPage) {
                        if (loadMoreTask == null || loadMoreTask.getStatus() == BackgroundTask.Status.PENDING || loadMoreTask.getStatus() == BackgroundTask.Status.FINISHED) {
                            loadMoreTask = new LoadMoreTask();
                            loadMoreTask.execute();
                        }
                    }
                };
                // The rows paged in so far count as the first page, so the next page starts
                // after them.
                if (adapter != null && adapter.getItemCount() > 50) {
                    // Example: pageSize 50 and page 2 become pageSize 150 and page 0. The next
                    // load-more then raises page to 1 and reads from offset 150 + 0 = 150.
                    pageSize += page * 50;
                    page = 0;
                } else {
                    // At 50 entries or fewer, the default page size of 50 is restored.
                    pageSize = 50;
                }
            }
        }
        // Clearing first leaves the new listener as the only scroll listener, even after repeated
        // calls.
        recyclerView.clearOnScrollListeners();
        recyclerView.addOnScrollListener(scrollListener);
    }

    /**
     * Always removes index 0 until none remain, because each removal shifts the remaining
     * decorations down.
     */
    public final void removeItemDecorations() {
        while (recyclerView.getItemDecorationCount() > 0) {
            recyclerView.removeItemDecorationAt(0);
        }
    }

    /**
     * Chooses row layouts and the grid span from the module's layout string. When needSetAdapter
     * is true it builds a new FeedItemAdapter over feedItems. It builds a new GridLayoutManager
     * only when the recycler has none or changeGrid is true. It never attaches the adapter to the
     * recycler; callers do that after their empty check. Each layout branch returns after its own
     * setup, and anything unmatched falls through to the plain list at the end.
     */
    public final void applyLayout(boolean needSetAdapter, List<FeedItem> feedItems, boolean scrollTo, boolean changeGrid) {
        // Get the display dimensions
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        display.getMetrics(displayMetrics);

        // Display width in dp
        float displayWidth = displayMetrics.widthPixels / getResources().getDisplayMetrics().density;

        // Calculate columns based on our desired width
        int columns = 1;

        FragmentActivity activity = getActivity();
        if (activity != null) {
            // Example: with itemSpacing 0 the first threshold is 660 dp, so a 700 dp wide display
            // gets 2 columns and a 411 dp one gets 1. The second threshold also yields 2, so
            // columns is at most 2.
            columns = displayWidth >= 640 + itemSpacing * 2 + 20 ? 2 : 1;
            columns = displayWidth >= 960 + itemSpacing * 2 + 20 ? 2 : columns;
        }
        // SpanSize
        int spanSize = 1 * columns;
        int feedItemLayoutResourceId = R.layout.feeditem_list_item_classic_nice;
        int feedItemSingleColumnLayoutResourceId = R.layout.feeditem_list_item_classic_nice_3thumb;
        String layout = "LIST";

        if (module != null) {
            // A module with no layout gets the preference default written back into it, so later
            // calls and padWithSpacers read the same value.
            if (!TextUtils.isEmpty(module.getLayout())) layout = module.getLayout();
            else {
                module.setLayout(appContext.preferences.getDefaultLayout());
                layout = module.getLayout();
            }
            // The grid family uses 3 cells per column, or 2 for TILE. One column gives a span of
            // 3, or 2 for TILE; two columns give 6, or 4.
            if (layout.equals("GRID") || layout.equals("GRID_COMPACT") || layout.equals("TILE")) {
                if (appContext.themeManager.isDarkTheme()) {
                    getView().setBackgroundResource(R.color.main_background_dark);
                } else {
                    getView().setBackgroundResource(R.color.main_background_light);
                }

                spanSize = 3 * columns;

                if (layout.equals("GRID_COMPACT")) {
                    feedItemLayoutResourceId = R.layout.feeditem_grid_item_classic_simple_compact;
                } else if (layout.equals("TILE")) {
                    spanSize = 2 * columns;
                    feedItemLayoutResourceId = R.layout.feeditem_tile_item_classic_simple;
                } else {
                    feedItemLayoutResourceId = R.layout.feeditem_grid_item_classic_simple;
                }

                // With needSetAdapter false, the existing adapter is kept and only the background
                // and, if needed, the layout manager change.
                if (needSetAdapter) {
                    adapter = new FeedItemAdapter(appContext, feedItems, module, feedsById, modulesById,
                            feedItemLayoutResourceId, -1, DimensionUtils.dpToPx(appContext, 6f), true, false, layout, mainActivity.getAdHelper(), spanSize + 1);
                    adapter.setHasStableIds(false);
                }

                // An existing manager is kept unless changeGrid is true. So with a manager already
                // set and changeGrid false, this branch only sets the background and, if asked,
                // builds the adapter.
                if (recyclerView.getLayoutManager() == null || changeGrid) {
                    GridLayoutManager mLayoutManager = new GridLayoutManager(appContext, spanSize);
                    final int finalSpanSize = spanSize;
                    // Spacer, lead and header rows stretch across the whole row, and every other
                    // row takes one cell. Example: with a span of 3, grid items sit three to a
                    // row, while a header row fills a row by itself.
                    mLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {

                        @Override
                        public int getSpanSize(int position) {
                            if (adapter == null) {
                                return 1;
                            }
                            switch (adapter.getItemViewType(position)) {
                                case FeedItemAdapter.TYPE_SPACER:
                                    return finalSpanSize;
                                case FeedItemAdapter.TYPE_LEAD:
                                    return finalSpanSize;
                                case FeedItemAdapter.TYPE_HEADER:
                                    return finalSpanSize;
                                default:
                                    return 1; // SINGLE Cell
                            }
                        }
                    });

                    // The saved scroll state is restored onto the manager before it is attached,
                    // then cleared so it is used only once.
                    if (savedLayoutState != null) {
                        mLayoutManager.onRestoreInstanceState(savedLayoutState);
                        savedLayoutState = null;
                    }

                    recyclerView.setLayoutManager(mLayoutManager);

                    // These steps run after the new manager is set: the scroll listener is bound
                    // to that manager, and click handling is hooked onto the recycler.
                    attachScrollListener();
                    removeItemDecorations();
                    getHeaderOffset();
                    setupItemClicks();
                    // Grid layouts scroll to the remembered item minus one full row of cells, the
                    // span.
                    if (scrollTo) {
                        scrollToItem(spanSize);
                    }
                }
                return;
            } else if (layout.equals("LIST") || layout.equals("LIST_RICH")) {
                if (appContext.themeManager.isDarkTheme()) {
                    getView().setBackgroundResource(R.color.main_background_dark);
                } else {
                    getView().setBackgroundResource(R.color.card_background_light);
                }

                spanSize = columns;
                // LIST and LIST_RICH differ only in the main row layout; both use the same
                // three-thumbnail single-column layout.
                if (module.getLayout().equals("LIST_RICH")) {
                    feedItemLayoutResourceId = R.layout.feeditem_list_item_classic_rich_ex;
                    feedItemSingleColumnLayoutResourceId = R.layout.feeditem_list_item_classic_rich_3thumb;
                } else {
                    feedItemLayoutResourceId = R.layout.feeditem_list_item_classic_rich;
                    feedItemSingleColumnLayoutResourceId = R.layout.feeditem_list_item_classic_rich_3thumb;
                }

                if (needSetAdapter) {
                    adapter = new FeedItemAdapter(appContext, feedItems, module, feedsById, modulesById,
                            feedItemLayoutResourceId, feedItemSingleColumnLayoutResourceId, DimensionUtils.dpToPx(appContext, 4f), false, true, layout, mainActivity.getAdHelper(), spanSize + 1);

                    adapter.setHasStableIds(false);
                }

                if (recyclerView.getLayoutManager() == null || changeGrid) {
                    final GridLayoutManager mLayoutManager = new GridLayoutManager(appContext, spanSize);
                    final int finalSpanSize = spanSize;
                    mLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {

                        @Override
                        public int getSpanSize(int position) {
                            if (adapter == null) {
                                return 1;
                            }
                            switch (adapter.getItemViewType(position)) {
                                case FeedItemAdapter.TYPE_SPACER:
                                    return finalSpanSize;
                                case FeedItemAdapter.TYPE_LEAD:
                                    return finalSpanSize;
                                case FeedItemAdapter.TYPE_HEADER:
                                    return finalSpanSize;
                                default:
                                    return 1; // SINGLE Cell
                            }
                        }
                    });

                    if (savedLayoutState != null) {
                        mLayoutManager.onRestoreInstanceState(savedLayoutState);
                        savedLayoutState = null;
                    }
                    recyclerView.setLayoutManager(mLayoutManager);

                    attachScrollListener();
                    removeItemDecorations();
                    getHeaderOffset();
                    setupItemClicks();
                    if (scrollTo) {
                        // List rows scroll exactly to the remembered item, with an offset of 0.
                        scrollToItem(0);
                    }
                }
                return;
            } else if (layout.equals("CARD_MAGAZINE") || layout.equals("CARD_MAGAZINE_X2") || layout.equals("CARD_MAGAZINE_X3") || layout.equals("CARD_MAGAZINE_FLAT") || layout.equals("CARD_MAGAZINE_FLAT_X2") || layout.equals("CARD_MAGAZINE_FLAT_X3")) {
                if (appContext.themeManager.isDarkTheme()) {
                    getView().setBackgroundResource(R.color.main_background_dark);
                } else {
                    getView().setBackgroundResource(R.color.main_background_light);
                }

                spanSize = columns;

                // FLAT selects the flat card layouts. The X2 and X3 suffixes multiply the span by
                // 2 or 3 and pick the matching layout; for example, CARD_MAGAZINE_X3 on two
                // columns gives a span of 6. Plain variants keep a span equal to the column count.
                if (module.getLayout().contains("FLAT")) {
                    if (module.getLayout().equals("CARD_MAGAZINE_FLAT_X2")) {
                        spanSize = columns * 2;
                        feedItemLayoutResourceId = R.layout.feeditem_list_item_classic_mg_card_flat_light;
                        feedItemSingleColumnLayoutResourceId = R.layout.feeditem_list_item_classic_mg_card_flat_light;
                    } else if (module.getLayout().equals("CARD_MAGAZINE_FLAT_X3")) {
                        spanSize = columns * 3;
                        feedItemLayoutResourceId = R.layout.feeditem_list_item_classic_mg_card_flat_x3_light;
                        feedItemSingleColumnLayoutResourceId = R.layout.feeditem_list_item_classic_mg_card_flat_x3_light;
                    } else {
                        feedItemLayoutResourceId = R.layout.feeditem_list_item_classic_mg_card_flat_light;
                        feedItemSingleColumnLayoutResourceId = R.layout.feeditem_list_item_classic_mg_card_flat_light;
                    }
                } else {
                    if (module.getLayout().equals("CARD_MAGAZINE_X2")) {
                        spanSize = columns * 2;
                        feedItemLayoutResourceId = R.layout.feeditem_list_item_classic_mg_card_light;
                        feedItemSingleColumnLayoutResourceId = R.layout.feeditem_list_item_classic_mg_card_light;
                    } else if (module.getLayout().equals("CARD_MAGAZINE_X3")) {
                        spanSize = columns * 3;
                        feedItemLayoutResourceId = R.layout.feeditem_list_item_classic_mg_card_x3_light;
                        feedItemSingleColumnLayoutResourceId = R.layout.feeditem_list_item_classic_mg_card_x3_light;
                    } else {
                        feedItemLayoutResourceId = R.layout.feeditem_list_item_classic_mg_card_light;
                        feedItemSingleColumnLayoutResourceId = R.layout.feeditem_list_item_classic_mg_card_light;
                    }
                }

                if (needSetAdapter) {
                    adapter = new FeedItemAdapter(appContext, feedItems, module, feedsById, modulesById,
                            feedItemLayoutResourceId, feedItemSingleColumnLayoutResourceId, DimensionUtils.dpToPx(appContext, 4f), false, false, layout, mainActivity.getAdHelper(), spanSize + 1);
                    adapter.setHasStableIds(false);
                }

                if (recyclerView.getLayoutManager() == null || changeGrid) {
                    GridLayoutManager mLayoutManager = new GridLayoutManager(appContext, spanSize);

                    final int finalSpanSize = spanSize;
                    mLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {

                        @Override
                        public int getSpanSize(int position) {
                            if (adapter == null) {
                                return 1;
                            }
                            switch (adapter.getItemViewType(position)) {
                                case FeedItemAdapter.TYPE_SPACER:
                                    return finalSpanSize;
                                case FeedItemAdapter.TYPE_LEAD:
                                    return finalSpanSize;
                                case FeedItemAdapter.TYPE_HEADER:
                                    return finalSpanSize;
                                default:
                                    return 1; // SINGLE Cell
                            }
                        }
                    });

                    if (savedLayoutState != null) {
                        mLayoutManager.onRestoreInstanceState(savedLayoutState);
                        savedLayoutState = null;
                    }
                    recyclerView.setLayoutManager(mLayoutManager);

                    attachScrollListener();
                    removeItemDecorations();
                    getHeaderOffset();
                    setupItemClicks();
                    if (scrollTo) {
                        // Card layouts scroll to the position one before the remembered item.
                        scrollToItem(1);
                    }
                }
                return;
            } else if (layout.equals("CARD_FLAT")) {
                if (appContext.themeManager.isDarkTheme()) {
                    getView().setBackgroundResource(R.color.main_background_dark);
                } else {
                    getView().setBackgroundResource(R.color.main_background_light);
                }

                feedItemLayoutResourceId = R.layout.feeditem_list_item_classic_nice_flat_stroke;
                feedItemSingleColumnLayoutResourceId = R.layout.feeditem_list_item_classic_nice_flat_stroke_3thumb;

                if (needSetAdapter) {
                    adapter = new FeedItemAdapter(appContext, feedItems, module, feedsById, modulesById,
                            feedItemLayoutResourceId, feedItemSingleColumnLayoutResourceId, DimensionUtils.dpToPx(appContext, 4f), false, false, layout, mainActivity.getAdHelper(), columns + 1);

                    adapter.setHasStableIds(false);
                }

                if (recyclerView.getLayoutManager() == null || changeGrid) {
                    GridLayoutManager mLayoutManager = new GridLayoutManager(appContext, columns);
                    final int finalSpanSize = columns;
                    mLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {

                        @Override
                        public int getSpanSize(int position) {
                            if (adapter == null) {
                                return 1;
                            }
                            switch (adapter.getItemViewType(position)) {
                                case FeedItemAdapter.TYPE_SPACER:
                                    return finalSpanSize;
                                case FeedItemAdapter.TYPE_LEAD:
                                    return finalSpanSize;
                                case FeedItemAdapter.TYPE_HEADER:
                                    return finalSpanSize;
                                default:
                                    return 1; // SINGLE Cell
                            }
                        }
                    });

                    if (savedLayoutState != null) {
                        mLayoutManager.onRestoreInstanceState(savedLayoutState);
                        savedLayoutState = null;
                    }
                    recyclerView.setLayoutManager(mLayoutManager);

                    attachScrollListener();
                    removeItemDecorations();
                    getHeaderOffset();
                    setupItemClicks();
                    if (scrollTo) {
                        scrollToItem(1);
                    }
                }
                return;
            }
        }

        // No module or an unknown layout: plain list
        if (appContext.themeManager.isDarkTheme()) {
            getView().setBackgroundResource(R.color.main_background_dark);
        } else {
            getView().setBackgroundResource(R.color.main_background_light);
        }

        // The fallback keeps the classic nice layouts chosen at the top and a span of one cell per
        // column.
        if (needSetAdapter) {
            adapter = new FeedItemAdapter(appContext, feedItems, module, feedsById, modulesById,
                    feedItemLayoutResourceId, feedItemSingleColumnLayoutResourceId, DimensionUtils.dpToPx(appContext, 4f), false, true, layout, mainActivity.getAdHelper(), columns + 1);

            adapter.setHasStableIds(false);
        }

        if (recyclerView.getLayoutManager() == null || changeGrid) {
            GridLayoutManager mLayoutManager = new GridLayoutManager(appContext, spanSize);
            final int finalSpanSize = spanSize;
            mLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {

                @Override
                public int getSpanSize(int position) {
                    if (adapter == null) {
                        return 1;
                    }
                    switch (adapter.getItemViewType(position)) {
                        case FeedItemAdapter.TYPE_SPACER:
                            return finalSpanSize;
                        case FeedItemAdapter.TYPE_LEAD:
                            return finalSpanSize;
                        case FeedItemAdapter.TYPE_HEADER:
                            return finalSpanSize;
                        default:
                            return 1; // SINGLE Cell
                    }
                }
            });

            if (savedLayoutState != null) {
                mLayoutManager.onRestoreInstanceState(savedLayoutState);
                savedLayoutState = null;
            }
            recyclerView.setLayoutManager(mLayoutManager);

            attachScrollListener();
            removeItemDecorations();
            getHeaderOffset();
            setupItemClicks();
            if (scrollTo) {
                scrollToItem(1);
            }
        }
    }

    /**
     * Reloads the list whenever the bottom sheet settles hidden or collapsed. onResume registers
     * this callback and onPause removes it, so only the resumed fragment reacts.
     */
    public BottomSheetBehavior.BottomSheetCallback bottomSheetCallback = new BottomSheetBehavior.BottomSheetCallback() {
        @Override
        public void onStateChanged(View view, int newState) {
            try {
                if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                    loadFeeds();
                } else if (newState == BottomSheetBehavior.STATE_COLLAPSED) {
                    loadFeeds();
                }
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
        }

        @Override
        public void onSlide(View view, float slideOffset) {

        }
    };


    /**
     * readOnly becomes DeleteAllTask's skipUnread, so the delete-all-read action keeps unread
     * items while delete-all removes read and unread alike. Starred items are kept in both cases,
     * and both passes offer undo.
     */
    public void confirmDeleteAll(boolean readOnly) {
        try {
            final SweetAlertDialog dialog = new SweetAlertDialog(getActivity(), SweetAlertDialog.WARNING_TYPE);
            dialog.setContentText(getResources().getString(R.string.confirm_message));
            dialog.setConfirmText(getResources().getString(R.string.yes).toUpperCase());
            dialog.setCancelText(getResources().getString(R.string.cancel).toUpperCase());
            dialog.setCancelable(true);
            dialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                @Override
                public void onClick(SweetAlertDialog dialog) {
                    new DeleteAllTask(null, true, readOnly).execute();
                    dialog.dismiss();
                }
            });
            dialog.setCancelButton(getResources().getString(R.string.cancel), new SweetAlertDialog.OnSweetClickListener() {
                @Override
                public void onClick(SweetAlertDialog dialog) {
                    dialog.dismiss();
                }
            });
            dialog.show();
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * Marks the in-memory item deleted before the task runs, so a second request for the same row
     * while the first is pending does nothing.
     */
    public void deleteItemAt(int position) {
        FeedItem item = getItemAt(position);
        if (item == null) return;
        if (!item.getIsDeleted()) {
            item.setIsDeleted(true);
            new DeleteItemTask(item, true).execute();
        }
    }

    /**
     * Starts a download only when the tracker has none for this media URL. It passes the feed item
     * id as a string and "mp4" as the type, then shows a 6000 ms snackbar naming the item.
     */
    public void downloadItemAt(int position)
    {
        FeedItem item = getItemAt(position);
        if (item == null) return;
        if (ExoDownLoadManger.getSingle() == null) return;
        DownloadTracker tracker = ExoDownLoadManger.getSingle().getExoDownloadTracker();
        if (tracker.getDownload(item.getMediaUrl()) == null) {
            tracker.download(getFragmentManager(), item.getFeedItemId().toString(), item.getTitle(), item.getMediaUrl(),"mp4", new DefaultRenderersFactory(getContext()));
            Snackbar snackbar = Snackbar.make(getActivity().findViewById(R.id.main_coordinator_layout), getResources().getString(R.string.downloading) + ": " + item.getTitle(), 6000);
            appContext.themeManager.styleSnackbar(snackbar);
            snackbar.show();
            mainActivity.onUserAction();
        }
    }

    // Toolbar height, plus the tab strip when nested in a parent fragment
    public int getHeaderOffset() {
        // Example: in portrait inside a parent fragment this returns dpToPx(56 + 46) =
        // dpToPx(102); in landscape without a parent it returns dpToPx(48). onResume adds the
        // result to both swipe spinner offsets.
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (getParentFragment() != null) {
                return DimensionUtils.dpToPx(appContext, 48 + 46);
            } else {

                return DimensionUtils.dpToPx(appContext, 48);
            }
        } else {
            if (getParentFragment() != null) {
                return DimensionUtils.dpToPx(appContext, 56 + 46);
            } else {
                return DimensionUtils.dpToPx(appContext, 56);
            }
        }
    }

    /**
     * Delegates straight to the adapter with no position translation, as checkPosition describes.
     */
    public final FeedItem getItemAt(int position) {
        return adapter.getItem(position);
    }

    // List positions map directly to adapter positions
    public final int checkPosition(int position) {
        return position;
    }

    /**
     * Builds a bottom-sheet menu for a long-pressed row and hides the entries that the item, its
     * download or the settings do not allow. Nothing opens without a module, in preview mode, for
     * a null row, or for an item with an enclosure when the download manager singleton is missing.
     */
    public final void showItemMenu(final int position) {
        if (module == null) {
            return;
        }

        if (feedType == FeedType.Preview) {
            return;
        }
        checkPosition(position);
        // Get the selectedItem
        final FeedItem selectedItem = getItemAt(position);
        if (selectedItem == null) return;

        // Per-feed settings are looked up by feed id in the map RefreshTask fills; a feed without
        // metadata gets no restriction from it.
        MetadataModuleFeed mMetadataModuleFeed = appContext.feedCache.metadataFeeds.get(selectedItem.getFeed().getFeedId());

        final int theme = appContext.themeManager.isDarkTheme() ? R.style.BottomSheetDialogDark : R.style.BottomSheetDialogLight;
        final BottomSheetMenuDialog dialog = new BottomSheetMenuDialog(getActivity(), theme);
        g.i.a.d.d_2 menuView = new g.i.a.d.d_2(getActivity(), g.i.a.d.d_2.c_2.LIST,
                null, new g.i.a.d.d_2.d_3() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                // The sheet closes before the action runs, and every branch ends by returning
                // true, so the click always counts as handled.
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
                if (menuItem.getItemId() == R.id.feeditem_context_menu_toggle_star) {
                    toggleStar(position);
                    return true;
                } else if (menuItem.getItemId() == R.id.feeditem_context_menu_toggle_read) {
                    toggleRead(position);
                    return true;
                } else if (menuItem.getItemId() == R.id.feeditem_context_menu_goto_channel) {
                    openModule(position);
                    return true;
                } else if (menuItem.getItemId() == R.id.feeditem_context_menu_toggle_played) {
                    togglePlayed(position);
                } else if (menuItem.getItemId() == R.id.feeditem_context_menu_delete) {
                    deleteItemAt(position);
                    return true;
                } else if (menuItem.getItemId() == R.id.menu_media_download) {
                    downloadItemAt(position);
                    return true;
                } else if (menuItem.getItemId() == R.id.menu_delete) {
                    appContext.mediaManager.removeDownload(selectedItem);
                    adapter.refreshItem(selectedItem);
                    return true;
                } else if (menuItem.getItemId() == R.id.menu_resume) {
                    appContext.mediaManager.resumeDownload(selectedItem);
                    adapter.refreshItem(selectedItem);
                    return true;
                } else if (menuItem.getItemId() == R.id.menu_pause) {
                    appContext.mediaManager.pauseDownload(selectedItem);
                    adapter.refreshItem(selectedItem);
                }
                return true;
            }
        }, appContext.themeManager.isDarkTheme());
        List<Integer> hiddenIds = new ArrayList<>();
        if (mMetadataModuleFeed != null) {
            // Delete is hidden if either the feed's metadata or the global setting forbids it, but
            // only when the feed has metadata. Without metadata, the global flag is not consulted
            // here.
            if (!mMetadataModuleFeed.IsAllowDelete || !appContext.metadata.MetadataSetting.IsAllowDelete) {
                hiddenIds.add(R.id.feeditem_context_menu_delete);
            }
        }
        // Go to channel appears only for FeedQuery and FeedGroup modules.
        if (!module.getType().equals("FeedQuery") && !module.getType().equals("FeedGroup")) {
            hiddenIds.add(R.id.feeditem_context_menu_goto_channel);
        }

        if (selectedItem.getEnclosureLink() != null) {
            if (ExoDownLoadManger.getSingle() == null) return;
            DownloadTracker tracker = ExoDownLoadManger.getSingle().getExoDownloadTracker();
            Download download = tracker.getDownload(selectedItem.getMediaUrl());
            // Download controls follow the tracker. With no download, only the download entry
            // remains. With an existing download, download is hidden, resume is hidden while
            // downloading, pause is hidden when failed, stopped or queued, and both are hidden
            // when completed.
            if (download == null) {
                hiddenIds.add(R.id.menu_resume);
                hiddenIds.add(R.id.menu_pause);
                hiddenIds.add(R.id.menu_delete);
            } else {
                hiddenIds.add(R.id.menu_media_download);
                if (download.state == Download.STATE_DOWNLOADING) {
                    hiddenIds.add(R.id.menu_resume);
                }
                if (download.state == Download.STATE_FAILED || download.state == Download.STATE_STOPPED || download.state == Download.STATE_QUEUED) {
                    hiddenIds.add(R.id.menu_pause);
                }
                if (download.state == Download.STATE_COMPLETED) {
                    hiddenIds.add(R.id.menu_resume);
                    hiddenIds.add(R.id.menu_pause);
                }
            }
        } else {
            // Items without an enclosure get no media entries and no played toggle.
            hiddenIds.add(R.id.menu_resume);
            hiddenIds.add(R.id.menu_pause);
            hiddenIds.add(R.id.menu_delete);
            hiddenIds.add(R.id.menu_media_download);
            hiddenIds.add(R.id.feeditem_context_menu_toggle_played);
        }

        // menu_download is hidden when the item has no enclosure or already has a tracked
        // download, so it shows only for an enclosure with no download yet.
        boolean showDownload = false;
        if (selectedItem.getEnclosureLink() != null) {
            if (ExoDownLoadManger.getSingle() == null) return;
            DownloadTracker tracker = ExoDownLoadManger.getSingle().getExoDownloadTracker();
            Download download = tracker.getDownload(selectedItem.getMediaUrl());
            if (download != null) showDownload = true;
        } else {
            showDownload = true;
        }

        if (showDownload) {
            hiddenIds.add(R.id.menu_download);
        }

        // The global podcast-download switch overrides the rules above and hides every download
        // control.
        if (!appContext.metadata.MetadataSetting.IsAllowPodcastDownload) {
            hiddenIds.add(R.id.menu_resume);
            hiddenIds.add(R.id.menu_pause);
            hiddenIds.add(R.id.menu_delete);
            hiddenIds.add(R.id.menu_media_download);
        }


        menuView.g(R.menu.feeditem_context_menu, hiddenIds);
        if (appContext.themeManager.isDarkTheme()) menuView.setBackgroundResource(R.drawable.menu_bottom_sheet_dark);
        else menuView.setBackgroundResource(R.drawable.menu_bottom_sheet_light);


        // Opens the sheet fully expanded and skips the collapsed state, so the whole menu is
        // visible at once.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                BottomSheetDialog dialogs = (BottomSheetDialog) dialog;
                FrameLayout bottomSheet = (FrameLayout) dialogs.findViewById(R.id.design_bottom_sheet);
                BottomSheetBehavior behavior = BottomSheetBehavior.from(bottomSheet);
                behavior.setSkipCollapsed(true);
                behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
            }
        });
        dialog.setContentView(menuView);
        dialog.setCanceledOnTouchOutside(true);
        dialog.setCancelable(true);
        dialog.show();
    }

    /**
     * Hands the adapter's list, the paging state, the tapped position and the module id to the
     * host activity.
     */
    public final void openArticle(int position) {
        listener.loadArticles(adapter.getItems(), module, feedType,
                searchTerm, page, endReached, position, moduleId);
    }

    public final void openModule(int position) {
        new OpenModuleTask(position).execute();
    }

    /**
     * Scans every adapter entry for the remembered id and scrolls to that index minus offset. The
     * id is cleared in finally, so each remembered id is used at most once, whether or not it was
     * found.
     */
    public final void scrollToItem(int offset) {
        try {
            if (scrollToItemId != null && adapter != null) {
                for (int i = 0; i < adapter.getItemCount(); i++) {
                    FeedItem feedItem = adapter.getItem(i);
                    if (feedItem != null && feedItem.getFeedItemId().equals(scrollToItemId)) {
                        recyclerView.getLayoutManager().scrollToPosition(i - offset);
                    }
                }
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        } finally {
            scrollToItemId = null;
        }
    }

    /**
     * Wires the views once the activity exists. It finds the shared app bar and tab views on the
     * activity, sets up the recycler and swipe refresh, and reads the arguments into feedType. It
     * then either starts a load or, if an adapter already exists, as in a retained instance,
     * applies the layout to it.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        try {
            View view = getView();

            appBarLayout = getActivity().findViewById(R.id.appBarLayout);
            tabLayout = getActivity().findViewById(R.id.home_tab_pager_tab);
            tabFrame = getActivity().findViewById(R.id.home_tab_frame);

            // Hookup empty view
            emptyView = view.findViewById(R.id.empty);
            if (appContext.themeManager.isDarkTheme()) {
                emptyView.setTextColor(getResources().getColor(R.color.theme_dark_footer));
            } else {
                emptyView.setTextColor(getResources().getColor(R.color.theme_light_footer));
            }

            // Hookup recycler
            recyclerView = view.findViewById(R.id.feeditem_recycler);
            recyclerView.setHasFixedSize(true);
            recyclerView.setScrollViewCallbacks(this);
            recyclerView.setVerticalFadingEdgeEnabled(false);
            // Shares the view pool held on the application context, so row views can be reused by
            // other recyclers that use the same pool.
            recyclerView.setRecycledViewPool(appContext.recycledViewPool);
            registerForContextMenu(recyclerView);

            // Hookup swipe
            swipeRefresh = view.findViewById(R.id.swipe_container);
            swipeRefresh.setOnRefreshListener(this);
            swipeRefresh.setColorSchemeResources(android.R.color.holo_red_light, android.R.color.holo_blue_light,
                    android.R.color.holo_orange_light, android.R.color.holo_green_light);
            // Swipe to refresh works whether the list or one of the empty views is showing.
            swipeRefresh.setSwipeableChildren(R.id.feeditem_recycler, R.id.feeditem_empty_container, R.id.empty);

            // Get parameters
            Bundle args = getArguments();
            if (args != null && args.containsKey("DisplayType")) {
                String displayType = args.getString("DisplayType");
                moduleId = args.getLong("ModuleId");

                // Feed maps to the same Module type as Module. An unknown DisplayType leaves
                // feedType unset.
                if (displayType.equals("Module")) {
                    this.feedType = FeedType.Module;
                } else if (displayType.equals("Search")) {
                    this.feedType = FeedType.Search;
                    this.searchTerm = args.getString("SearchTerm");
                } else if (displayType.equals("FeedQuery")) {
                    this.feedType = FeedType.FeedQuery;
                } else if (displayType.equals("Feed")) {
                    this.feedType = FeedType.Module;
                } else if (displayType.equals("FeedGroup")) {
                    this.feedType = FeedType.FeedGroup;
                } else if (displayType.equals("Preview")) {
                    this.feedType = FeedType.Preview;
                    this.previewLink = args.getString("PreviewLink");
                    this.previewTitle = args.getString("PreviewTitle");
                    this.previewImages = args.getStringArrayList("PreviewImages");
                } else if (displayType.equals("Download")) {
                    this.feedType = FeedType.Download;
                } else if (displayType.equals("Media")) {
                    this.feedType = FeedType.Media;
                }
            } else {
                // Without a DisplayType argument the list shows all items, and moduleId stays
                // null.
                this.feedType = FeedType.All;
            }

            if (args != null && args.containsKey("HideTabStrip")) {
                hideTabStrip = args.getBoolean("HideTabStrip");
            } else {
                hideTabStrip = true;
            }

            // Tabs are reset unless this list sits inside a FeedTabFragment.
            if (hideTabStrip) mainActivity.setTabStripVisibility(View.GONE);
            if (!(getParentFragment() instanceof FeedTabFragment)) {
                mainActivity.resetTabs();
            }

            // The pause flags come back from onSaveInstanceState; when a key is absent, the field
            // keeps its initial value.
            if ((savedInstanceState != null) && savedInstanceState.containsKey("STATE_PAUSE_ON_SCROLL")) {
                pauseOnScroll = savedInstanceState.getBoolean("STATE_PAUSE_ON_SCROLL", false);
            }
            if ((savedInstanceState != null) && savedInstanceState.containsKey("STATE_PAUSE_ON_FLING")) {
                pauseOnFling = savedInstanceState.getBoolean("STATE_PAUSE_ON_FLING", true);
            }

            appContext.analytics.trackScreen("FeedArticleList");

            // Save the orientation so we can tell when it changes
            orientation = getActivity().getResources().getConfiguration().orientation;

            // An existing adapter is reused with only a layout pass. This path treats 0 entries as
            // empty, while the task paths compare with 1 because their lists always hold the
            // header entry.
            if (adapter == null) {
                // Load it
                loadFeeds();
            } else {
                // Apply layout
                applyLayout(false, null, false, false);

                // Check if there is any results
                if (adapter.getItemCount() == 0) {
                    emptyView.setVisibility(View.VISIBLE);
                    recyclerView.setVisibility(View.GONE);
                } else {
                    emptyView.setVisibility(View.GONE);
                    if (recyclerView.getAdapter() == null) {
                        recyclerView.setAdapter(adapter);
                    }
                    recyclerView.setVisibility(View.VISIBLE);
                }
            }

            // Cleared so the first onResume does not run refreshStates on top of the initial load.
            paused = false;

        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * CursorAdapter.getItem moves the suggestion cursor to this row, which is then read from its
     * first text column.
     */
    public final String getSuggestionText(int position) {
        Cursor cursor = (Cursor) searchView.getSuggestionsAdapter().getItem(position);
        return cursor.getString(cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1));
    }

    /**
     * The host activity must implement ArticleListener; otherwise attaching fails with a
     * ClassCastException that names the activity.
     */
    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        try {
            listener = (ArticleListener) getActivity();
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnHeadlineSelectedListener");
        }
    }

    /**
     * Handles the platform context menu built in onCreateContextMenu. Any failure, including
     * missing menu info, falls back to the superclass handling.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        int position = 0;
        try {
            position = info.position;
            position = checkPosition(position);

            if (item.getItemId() == R.id.feeditem_context_menu_toggle_star) {
                toggleStar(position);
                return true;
            } else if (item.getItemId() == R.id.feeditem_context_menu_toggle_read) {
                toggleRead(position);
                return true;
            } else if (item.getItemId() == R.id.feeditem_context_menu_toggle_played) {
                togglePlayed(position);
                return true;
            } else if (item.getItemId() == R.id.feeditem_context_menu_delete) {
                deleteItemAt(position);
                return true;
            } else {
                return super.onContextItemSelected(item);
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
            return super.onContextItemSelected(item);
        }
    }

    /**
     * Reapplies the theme and remembers the first fully visible item's id. On a real orientation
     * change it saves the scroll state and detaches the layout manager, which makes applyLayout
     * build a new grid. It also pads the list again, because the column count, and with it the
     * spacer spacing, can change.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        try {
            ThemeHelper.apply(getActivity());

            if (recyclerView.getLayoutManager() != null && adapter != null) {
                GridLayoutManager mLayoutManager = (GridLayoutManager) recyclerView.getLayoutManager();
                int index = mLayoutManager.findFirstCompletelyVisibleItemPosition();
                FeedItem feedItem = adapter.getItem(index);
                if (feedItem != null) scrollToItemId = feedItem.getFeedItemId();
            }

            if (newConfig.orientation != orientation) {
                orientation = newConfig.orientation;

                // Store scroll position
                if (recyclerView != null && recyclerView.getLayoutManager() != null) {
                    savedLayoutState = recyclerView.getLayoutManager().onSaveInstanceState();
                }
                recyclerView.setLayoutManager(null);

                // Spacers are rebuilt only when ads are not disabled. All old nulls, header
                // included, are removed, new ones are inserted for the new span, and the header
                // null is put back at index 0.
                if (adapter != null && adapter.getItems() != null && !appContext.adsDisabled) {
                    padWithSpacers(adapter.getItems(), true, false);
                    adapter.getItems().add(0, null);
                }
            }

            applyLayout(false, null, false, false);
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }


    // Inserts null spacer items into the list at a fixed interval for the current layout
    public final void padWithSpacers(List<FeedItem> list, boolean ignoreNulls, boolean reverse) {
        // With ignoreNulls, every existing null is removed first through the iterator, including
        // the header at 0, so callers must add the header again afterwards.
        if (ignoreNulls) {
            Iterator<FeedItem> i = list.iterator();
            while (i.hasNext()) {
                FeedItem item = i.next();
                if (item == null) i.remove();
            }
        }

        Display display = getActivity().getWindowManager().getDefaultDisplay();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        display.getMetrics(displayMetrics);

        // Display width in dp
        float displayWidth = displayMetrics.widthPixels / getResources().getDisplayMetrics().density;

        // Calculate columns based on our desired width
        int columns = 1;

        FragmentActivity activity = getActivity();
        if (activity != null) {
            columns = displayWidth >= 640 + itemSpacing * 2 + 20 ? 2 : 1;
            columns = displayWidth >= 960 + itemSpacing * 2 + 20 ? 2 : columns;
        }
        // SpanSize
        int spanSize = 1 * columns;
        // nativeJump is the number of entries between spacers: 10 by default, otherwise five rows
        // of cells (spanSize * 5). Example: GRID on one column gives span 3 and jump 15; TILE on
        // two columns gives span 4 and jump 20; plain CARD_MAGAZINE keeps span equal to the column
        // count and jump 10.
        int nativeJump = 10;
        if (module != null) {
            // A module without a layout gets the preference default here too, the same way
            // applyLayout does.
            if (TextUtils.isEmpty(module.getLayout())) {
                module.setLayout(appContext.preferences.getDefaultLayout());
            }
            if (module.getLayout().equals("GRID") || module.getLayout().equals("GRID_COMPACT") || module.getLayout().equals("TILE")) {
                spanSize = 3 * columns;
                nativeJump = spanSize * 5;
                if (module.getLayout().equals("TILE")) {
                    spanSize = 2 * columns;
                    nativeJump = spanSize * 5;
                }
            } else if (module.getLayout().equals("CARD_MAGAZINE") || module.getLayout().equals("CARD_MAGAZINE_X2") || module.getLayout().equals("CARD_MAGAZINE_X3") || module.getLayout().equals("CARD_MAGAZINE_FLAT") || module.getLayout().equals("CARD_MAGAZINE_FLAT_X2") || module.getLayout().equals("CARD_MAGAZINE_FLAT_X3")) {
                spanSize = 1 * columns;
                if (module.getLayout().contains("FLAT")) {
                    if (module.getLayout().equals("CARD_MAGAZINE_FLAT_X2")) {
                        spanSize = 2 * columns;
                        nativeJump = spanSize * 5;
                    } else if (module.getLayout().equals("CARD_MAGAZINE_FLAT_X3")) {
                        spanSize = 3 * columns;
                        nativeJump = spanSize * 5;
                    }
                } else {
                    if (module.getLayout().equals("CARD_MAGAZINE_X2")) {
                        spanSize = 2 * columns;
                        nativeJump = spanSize * 5;
                    } else if (module.getLayout().equals("CARD_MAGAZINE_X3")) {
                        spanSize = 3 * columns;
                        nativeJump = spanSize * 5;
                    }
                }
            }
        }

        // Reverse mode pads a page that is about to be appended. The first spacer goes at
        // nativeJump minus a remainder taken from the adapter's current size less spanSize and 2.
        // Example: span 1, jump 10 and 40 adapter entries give (40 - 1 - 2) % 11 = 4, so a 50-row
        // page gets nulls at 6, 17, 28, 39 and 50. A null page is left untouched.
        if (reverse && !ignoreNulls) {
            int remainder = ((adapter.getItems().size() - spanSize - 2) % (nativeJump + 1));
            if (list != null) {
                // The bound i <= list.size() is reread after each insert, so the growing list can
                // receive a spacer at its very end.
                for (int i = nativeJump - remainder; i <= list.size(); i += nativeJump + 1) {
                    list.add(i, null);
                }
            }
        } else {
            if (list != null) {
                // Forward mode inserts at spanSize and then every nativeJump + 1. Example: a
                // one-column list with 25 rows gets nulls at 1, 12 and 23, leaving ten rows
                // between spacers; the next candidate, 34, is past the size of 28 and stops the
                // loop.
                for (int i = spanSize; i <= list.size(); i += nativeJump + 1) {
                    list.add(i, null);
                }
            }
        }
    }

    /**
     * Resolves the application context and host activity used everywhere, resets paging and the
     * scroll target, and reloads preferences before any view exists. setHasOptionsMenu makes the
     * option menu callbacks run for this fragment.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appContext = (ApplicationContext) getActivity().getApplicationContext();
        mainActivity = (MainActivity) getActivity();
        page = 0;
        endReached = false;
        scrollToItemId = null;
        this.setHasOptionsMenu(true);
        appContext.preferences.reload();

        itemSpacing = DimensionUtils.dpToPx(appContext, 0f);
    }

    /**
     * Builds the platform context menu for a long press on the recycler registered in
     * onActivityCreated. Null rows get no menu.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);

        try {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
            int position = 0;

            position = info.position;
            position = checkPosition(position);

            FeedItem item = getItemAt(position);
            if (item == null) return;

            if (item.getTitle() != null) {
                menu.setHeaderTitle(item.getTitle());
            }

            MetadataModuleFeed mMetadataModuleFeed = appContext.feedCache.metadataFeeds.get(item.getFeed().getFeedId());

            MenuInflater menuInflater = getActivity().getMenuInflater();
            menuInflater.inflate(R.menu.feeditem_context_menu, menu);

            MenuItem delete = menu.findItem(R.id.feeditem_context_menu_delete);
            // Unlike the bottom-sheet menu, this one shows delete by default and consults only the
            // feed's own flag.
            if (mMetadataModuleFeed != null) delete.setVisible(mMetadataModuleFeed.IsAllowDelete);
            else delete.setVisible(true);
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * Search mode 1 shows the toolbar search action. The icon is tinted white or grey according to
     * the foreground color ColorUtils picks for the action bar background.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        super.onCreateOptionsMenu(menu, menuInflater);
        menuInflater.inflate(R.menu.feeditem_option_menu, menu);

        try {
            searchMenuItem = menu.findItem(R.id.menu_search);
            if (appContext.searchSettings.getSearchMode() == 1) searchMenuItem.setVisible(true);
            searchView = (SearchView) searchMenuItem.getActionView();
            setupSearch();

            if (ColorUtils.getForegroundColor(appContext.themeManager.getThemeConfig().ActionBarBgColor) == Color.WHITE) {
                searchMenuItem.setIcon(R.drawable.magnify);
                MenuIconTint.tint(appContext, searchMenuItem, R.color.white);
            } else {
                searchMenuItem.setIcon(R.drawable.magnify);
                MenuIconTint.tint(appContext, searchMenuItem, R.color.grey600);
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
        return inflater.inflate(R.layout.feeditem, null);
    }

    /**
     * Detaches the adapter from the recycler when the fragment is destroyed; the adapter field
     * itself is left as it is.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            if (recyclerView != null) recyclerView.setAdapter(null);
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    @Override
    public void onDownMotionEvent() {
    }

    /**
     * Frees the app-level caches before the default low-memory handling.
     */
    @Override
    public void onLowMemory() {
        appContext.clearMemory();
        super.onLowMemory();
    }

    /**
     * Every case falls through to the superclass, whose result is returned. Show-read and
     * hide-read flip the preference and reload, and menu_search hands off to the activity's search
     * request.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_show_read:
                appContext.preferences.setHideRead(false);
                loadFeeds();
                break;
            case R.id.menu_hide_read:
                appContext.preferences.setHideRead(true);
                loadFeeds();
                break;
            case R.id.menu_mark_all_read:
                confirmMarkAllRead();
                break;
            case R.id.menu_delete_all:
                confirmDeleteAll(false);
                break;
            case R.id.menu_deleteallread:
                confirmDeleteAll(true);
                break;
            case R.id.menu_sortby:
                showSortDialog();
                break;
            case R.id.menu_search:
                getActivity().onSearchRequested();
                break;
            case R.id.menu_unsubscribe:
                confirmUnsubscribe();
                break;
            case R.id.menu_layout:
                showLayoutDialog();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Opens PlayerSpeedFragment as the layout picker for this module. The choice comes back
     * through onLayoutSelected because this fragment is set as its layoutListener, and the dismiss
     * listener does nothing.
     */
    public final void showLayoutDialog() {

        PlayerSpeedFragment speedFragment = PlayerSpeedFragment.newInstance();
        speedFragment.moduleId = moduleId;
        speedFragment.module = module;
        speedFragment.layoutListener = this;
        speedFragment.show(getActivity().getSupportFragmentManager(), "exoVideoPlayerSpeedFragment");
        speedFragment.setDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
            }
        });

    }


    /**
     * Applies a chosen layout without going back to the database. It stores the layout on the
     * module, pads the current list again for the new span, detaches the adapter and manager, and
     * builds a new adapter and grid over the same list.
     */
    @Override
    public void onLayoutSelected(String layout) {
        module.setLayout(layout);
        List<FeedItem> list = adapter.getItems();
        if (!appContext.adsDisabled) {
            padWithSpacers(list, true, false);
            list.add(0, null);
        }

        recyclerView.setAdapter(null);
        recyclerView.setLayoutManager(null);

        applyLayout(true, list,false, true);

        // Check if there is any results
        if (adapter.getItemCount() == 0) {
            emptyView.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        } else {
            emptyView.setVisibility(View.GONE);
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(adapter);
            }
            recyclerView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Removes everything onResume set up: the sync receiver, the polling loop and the bottom-sheet
     * callback. It also saves the scroll state and sets paused so the next onResume refreshes row
     * states.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (adapter != null) adapter.setResumed(false);
        // Unregister sync receiver
        unregisterSyncReceiver();
        if (searchMenuItem != null && searchMenuItem.isActionViewExpanded()) {
            searchMenuItem.collapseActionView();
        }
        if (recyclerView != null && recyclerView.getLayoutManager() != null) {
            savedLayoutState = recyclerView.getLayoutManager().onSaveInstanceState();
        }
        paused = true;
        hideHandler.removeCallbacksAndMessages(null);
        // The cast requires the activity's bottom sheet frame to use BottomSheetBehaviorEx; any
        // other behavior throws ClassCastException.
        BottomSheetBehaviorEx mBottomSheetBehaviorEx = (BottomSheetBehaviorEx) BottomSheetBehavior.from(getActivity().findViewById(R.id.bottom_sheet_frame));
        mBottomSheetBehaviorEx.removeBottomSheetCallback(bottomSheetCallback);
    }

    /**
     * Preview hides every list action and leaves the layout switch untouched. Otherwise exactly
     * one of show-read and hide-read is visible, the opposite of the current preference, and both
     * disappear when hiding read items is not allowed.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItemShowRead = menu.findItem(R.id.menu_show_read);
        MenuItem menuItemHideRead = menu.findItem(R.id.menu_hide_read);
        MenuItem menuItemDelete = menu.findItem(R.id.menu_unsubscribe);
        MenuItem menuItemSearch = menu.findItem(R.id.menu_search);
        MenuItem menuItemMarkAllRead = menu.findItem(R.id.menu_mark_all_read);
        MenuItem menuItemDeleteAll = menu.findItem(R.id.menu_delete_all);
        MenuItem menuItemDeleteAllRead = menu.findItem(R.id.menu_deleteallread);
        MenuItem menuSortBy = menu.findItem(R.id.menu_sortby);
        MenuItem menuLayout = menu.findItem(R.id.menu_layout);
        // Hide the list actions in preview
        if (feedType == FeedType.Preview) {
            menuItemShowRead.setVisible(false);
            menuItemHideRead.setVisible(false);
            menuItemSearch.setVisible(false);
            menuItemMarkAllRead.setVisible(false);
            menuItemDeleteAll.setVisible(false);
            menuItemDeleteAllRead.setVisible(false);
            menuSortBy.setVisible(false);
            menuItemDelete.setVisible(false);
        } else {
            menuItemShowRead.setEnabled(true);
            menuItemHideRead.setEnabled(true);

            if (appContext.preferences.isHideRead()) {
                menuItemShowRead.setVisible(true);
                menuItemHideRead.setVisible(false);
            } else {
                menuItemShowRead.setVisible(false);
                menuItemHideRead.setVisible(true);
            }

            if (appContext.metadata.MetadataSetting.IsAllowHideRead == false) {
                menuItemShowRead.setVisible(false);
                menuItemHideRead.setVisible(false);
            }

            if (appContext.metadata.MetadataSetting.IsAllowDelete == false) {
                menuItemDeleteAll.setVisible(false);
                menuItemDeleteAllRead.setVisible(false);
            }


            menuItemDelete.setVisible(false);

            // The layout switch needs a module id and the switch-layout setting.
            menuLayout.setVisible(true);
            if (moduleId == null) menuLayout.setVisible(false);
            if (appContext.metadata.MetadataSetting.IsAllowSwitchLayout == false) menuLayout.setVisible(false);
        }

        super.onPrepareOptionsMenu(menu);
    }

    /**
     * Restores the live state onPause removed and refreshes the screen chrome. It marks this as
     * the current fragment, expands the app bar, collapses an expanded panel and sets up the app
     * bar search field. It also registers the sync receiver and the bottom-sheet callback again
     * and restarts the one-second state poll.
     */
    @Override
    public void onResume() {
        super.onResume();
        mainActivity.setCurrentFragment(this);
        if (adapter != null) adapter.setResumed(true);
        // Tell user if read items are hidden
        if (appContext.preferences.isHideRead()) {
            String message = getString(R.string.read_hidden_hint);
            Toast.makeText(appContext, message, Toast.LENGTH_LONG).show();
        }
        setMenuVisibility(true);
        appBarLayout.setExpanded(true);

        if (mainActivity.isPanelExpanded()) {
            mainActivity.collapsePanel(null, false);
        }

        appBarSearchView = getActivity().findViewById(R.id.app_bar_search);
        // Search tabs and previews hide the app bar search field. Otherwise search mode 2 shows
        // it, and tapping it expands the toolbar search action.
        if ((getParentFragment() instanceof SearchTabFragment) || (feedType == FeedType.Preview)) {
            appBarSearchView.setVisibility(View.GONE);
        } else {
            if (appBarSearchView != null) {
                appBarSearchView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        searchMenuItem.expandActionView();
                    }
                });
                if (appContext.searchSettings.getSearchMode() == 2) appBarSearchView.setVisibility(View.VISIBLE);
                else appBarSearchView.setVisibility(View.GONE);
            }
        }

        registerSyncReceiver();
        appContext.analytics.trackScreen(ScreenName.FeedArticleView);

        // If orientation switched while paused, force change again
        if (orientation != getActivity().getResources().getConfiguration().orientation) {
            if (recyclerView != null && recyclerView.getLayoutManager() != null) {
                // Store scroll position
                savedLayoutState = recyclerView.getLayoutManager().onSaveInstanceState();
            }
            // Uses the same padding steps as onConfigurationChanged, then forces a new grid with
            // changeGrid true because the rotation happened while this fragment was paused.
            if (adapter != null && adapter.getItems() != null && !appContext.adsDisabled) {
                padWithSpacers(adapter.getItems(), true, false);
                adapter.getItems().add(0, null);
            }
            applyLayout(false, null, false, true);
            orientation = getActivity().getResources().getConfiguration().orientation;
        }

        updateTitle();

        // Set by onPause; the first resume after onActivityCreated skips this step.
        if (paused) {
            refreshStates();
            paused = false;
        }

        BottomSheetBehaviorEx mBottomSheetBehaviorEx = (BottomSheetBehaviorEx) BottomSheetBehavior.from(getActivity().findViewById(R.id.bottom_sheet_frame));
        mBottomSheetBehaviorEx.addBottomSheetCallback(bottomSheetCallback);
        // Starts the polling loop, which onPause stops through hideHandler.
        hideHandler.postDelayed(updateRunnable, 1000);

        // Both spinner offsets include the header height from getHeaderOffset, plus the start and
        // end margin dimensions.
        int progressBarStartMargin = getResources()
                .getDimensionPixelSize(R.dimen.swipe_refresh_progress_bar_start_margin);
        int progressBarEndMargin = getResources()
                .getDimensionPixelSize(R.dimen.swipe_refresh_progress_bar_end_margin);
        int actionBarSize = getHeaderOffset();
        swipeRefresh.setProgressViewOffset(false, progressBarStartMargin + actionBarSize,
                actionBarSize + progressBarEndMargin);

        if (!appContext.adsDisabled) mainActivity.onUserAction();
    }

    /**
     * Writes the scroll state under LIST_STATE_KEY. onViewStateRestored reads it back into
     * savedLayoutState for the next layout manager.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putBoolean("STATE_PAUSE_ON_SCROLL", pauseOnScroll);
        outState.putBoolean("STATE_PAUSE_ON_FLING", pauseOnFling);

        // Save scroll position
        if (recyclerView != null && recyclerView.getLayoutManager() != null) {
            savedLayoutState = recyclerView.getLayoutManager().onSaveInstanceState();
            outState.putParcelable("LIST_STATE_KEY", savedLayoutState);
        }
    }

    @Override
    public void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging) {
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * An upward scroll state hides the toolbar and a downward one shows it. The media manager is
     * told only when the visibility actually changes.
     */
    @Override
    public void onUpOrCancelMotionEvent(ScrollState scrollState) {

        if (scrollState == ScrollState.UP) {
            if (mainActivity.isToolbarVisible()) {
                mainActivity.hideToolbar(null);
                appContext.mediaManager.onToolbarHidden();
            }
        } else if (scrollState == ScrollState.DOWN) {
            if (!mainActivity.isToolbarVisible()) {
                mainActivity.showToolbar(null);
                appContext.mediaManager.onToolbarShown();
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Takes the scroll state saved by onSaveInstanceState; applyLayout applies it to the next
     * manager it builds.
     */
    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        // Restore position
        if (savedInstanceState != null) {
            savedLayoutState = savedInstanceState.getParcelable("LIST_STATE_KEY");
        }
    }

    /**
     * Starts a RefreshTask only when none exists or the last one has finished. A request made
     * while one is running is dropped, not queued.
     */
    public void loadFeeds() {
        try {
            if (loadTask == null || loadTask.getStatus() == BackgroundTask.Status.FINISHED) {
                loadTask = new RefreshTask();
                loadTask.execute();
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * Follows the same single-run rule for RefreshStatesTask, which updates existing rows in place
     * instead of reloading the list.
     */
    public void refreshStates() {
        try {
            if (refreshStatesTask == null || refreshStatesTask.getStatus() == BackgroundTask.Status.FINISHED) {
                refreshStatesTask = new RefreshStatesTask();
                refreshStatesTask.execute();
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * The title is the search term, then the preview title, then the formatted module name.
     * Nothing is set until onResume has found the app bar search view.
     */
    public void updateTitle() {
        try {
            if (appBarSearchView != null) {
                if (!TextUtils.isEmpty(searchTerm)) {
                    mainActivity.setToolbarTitle(searchTerm);
                } else if (!TextUtils.isEmpty(previewTitle)) {
                    mainActivity.setToolbarTitle(previewTitle);
                } else if (module != null) {
                    String title = ForumTitleFormatter.format(appContext, module.getName());
                    mainActivity.setToolbarTitle(title);
                }
            }
        } catch (Exception ex) {
            // Exceptions without a message are dropped without logging.
            if (ex.getMessage() != null) {
                ErrorLogger.log(ex);
            }
        }
    }

    public void confirmMarkAllRead() {
        try {
            DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            new MarkAllReadTask().execute();
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                            // No button clicked
                            break;
                    }
                }
            };

            // The confirm preference decides whether to ask first; the negative button does
            // nothing.
            if (appContext.preferences.isConfirmMarkAllRead()) {
                MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(getActivity());
                builder.setMessage(R.string.confirm_message).setPositiveButton(getString(R.string.ok), dialogClickListener)
                        .setNegativeButton(getString(R.string.cancel), dialogClickListener).show();
            } else {
                new MarkAllReadTask().execute();
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * Saving the new order and setting the adapter to null sends the next RefreshTask down its
     * applyLayout path, which builds a fresh adapter, because it reuses only an adapter that is
     * non-null and attached.
     */
    public final void showSortDialog() {
        try {
            CharSequence[] choices = getResources().getTextArray(R.array.sortarticleby_entries);
            MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(getActivity());
            builder.setSingleChoiceItems(choices, appContext.preferences.getArticleSortOrder(), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    appContext.preferences.setArticleSortOrder(which);

                    // Set adapter to null so it forces a create
                    adapter = null;
                    recyclerView.setAdapter(null);
                    loadFeeds();

                    // Dismiss dialog
                    dialog.dismiss();
                }
            }).show();
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * Registers a new receiver for appContext.syncAction on each onResume, built with this
     * fragment as its callback. onPause unregisters it.
     */
    public final void registerSyncReceiver() {
        syncReceiver = new SyncBroadcastReceiver(this);
        IntentFilter filter = new IntentFilter(appContext.syncAction);
        getActivity().registerReceiver(syncReceiver, filter);
    }

    @Override
    public void onActivityRefresh() {
        mainActivity.refresh();
    }

    /**
     * A sync broadcast reloads the list only while this fragment is visible.
     */
    @Override
    public void onSyncIntent(Intent intent) {
        try {
            // Reload if visible
            if (isVisible()) {
                loadFeeds();
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * A tap passes the list and position to the host through openArticle. A long press opens the
     * bottom-sheet menu and consumes the event.
     */
    public final void setupItemClicks() {
        RecyclerItemClicks.addTo(recyclerView).setOnItemClickListener((parent, position, view) -> openArticle(position));

        RecyclerItemClicks.addTo(recyclerView).setOnItemLongClickListener((parent, position, view) -> {
            showItemMenu(position);
            return true;
        });
    }

    /**
     * Binds the SearchView to the activity's searchable configuration when the SearchManager is
     * available, and routes query, close and suggestion events to this fragment.
     */
    public final void setupSearch() {
        searchView.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
        searchView.setTextDirection(View.TEXT_DIRECTION_LOCALE);
        searchView.setIconifiedByDefault(true);
        searchView.setQueryHint(getString(R.string.search));

        final SearchManager searchManager = (SearchManager) appContext.getSystemService(Context.SEARCH_SERVICE);
        if (searchManager != null) {
            SearchableInfo info = searchManager.getSearchableInfo(getActivity().getComponentName());
            searchView.setSearchableInfo(info);
        }

        searchView.setOnQueryTextListener(this);
        searchView.setOnCloseListener(this);
        searchView.setOnSuggestionListener(this);
    }

    /**
     * The spinner appears only if work is still pending 500 ms later. Example: a task that
     * completes in 200 ms calls clearPendingAndStopRefresh, the count drops to 0, and the delayed
     * check never shows the spinner.
     */
    public final void showRefreshing() {
        pendingRefreshCount++;
        swipeRefresh.postDelayed(new Runnable() {

            @Override
            public void run() {
                if (pendingRefreshCount > 0) {
                    swipeRefresh.setRefreshing(true);
                }
            }

        }, 500);
    }

    /**
     * Zeroes the counter at once and stops a visible spinner 500 ms later.
     */
    public final void clearPendingAndStopRefresh() {
        pendingRefreshCount = 0;
        swipeRefresh.postDelayed(() -> {
            if (swipeRefresh.isRefreshing()) swipeRefresh.setRefreshing(false);
        }, 500);

    }

    @Override
    public void onRefresh() {
        // Stop the refresh indicator after a second
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                swipeRefresh.setRefreshing(false);
            }

        }, 1000);

        // Load it
        loadFeeds();

        // Start a sync
        if (feedType != FeedType.Preview) {
            // Feed modules sync alone. Anything else starts a full sync only when the sync count
            // is 0; otherwise only the toast appears. Previews never sync.
            if (module != null && module.getType().equals("Feed")) {
                syncModule();
            } else {
                if (appContext.getSyncCount() == 0) {
                    Toast.makeText(appContext, R.string.sync_started, Toast.LENGTH_LONG).show();
                    appContext.syncManager.syncAll(true);
                } else {
                    Toast.makeText(appContext, R.string.sync_started, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Returning false lets the SearchView clear and iconify itself as usual.
     */
    @Override
    public boolean onClose() {
        return false;
    }

    /**
     * Returns false, so back presses are not consumed here.
     */
    @Override
    public boolean onBackPressed() {
        return false;
    }

    /**
     * Returns false, so the SearchView handles text changes itself.
     */
    @Override
    public boolean onQueryTextChange(String newText) {
        return false;
    }

    /**
     * setQuery with submit true runs onQueryTextSubmit, so a suggestion opens a search list just
     * like a typed query.
     */
    @Override
    public boolean onSuggestionClick(int position) {
        String suggestion = getSuggestionText(position);
        searchView.setQuery(suggestion, true);
        return true;
    }

    @Override
    public boolean onSuggestionSelect(int position) {
        return false;
    }

    /**
     * Saves the query as a recent suggestion under the package's suggestion provider authority. It
     * then replaces the main content with a new instance of this fragment in Search mode, scoped
     * to this module when one is set, and adds it to the back stack so back returns here. The new
     * instance is retained across configuration changes, which is how onActivityCreated can find
     * an adapter already present.
     */
    @Override
    public boolean onQueryTextSubmit(String query) {
        SearchRecentSuggestions suggestions = new SearchRecentSuggestions(getActivity(),
                getActivity().getPackageName() + ".suggestion.provider", 1);
        suggestions.saveRecentQuery(query, null);
        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
        Fragment frag = new FeedArticleListFragment();
        Bundle args = new Bundle();
        args.putString("DisplayType", "Search");
        if (moduleId != null) args.putLong("ModuleId", moduleId);
        args.putString("SearchTerm", query);
        args.putBoolean("HideTabStrip", true);
        frag.setArguments(args);
        frag.setRetainInstance(true);
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        ft.replace(R.id.main_content_frame, frag, "ContentFrameFragment");
        ft.addToBackStack(null);
        ft.commit();

        if (searchMenuItem != null && searchMenuItem.isActionViewExpanded()) {
            searchMenuItem.collapseActionView();
        }

        return true;
    }

    /**
     * Implemented by the host activity, as onAttach checks. openArticle passes it the current
     * list, the paging state and the tapped position.
     */
    public interface ArticleListener {
        void loadArticles(List<FeedItem> feedItems, Module module, FeedType feedType, String searchTerm,
                          int page, boolean endReached, int position, Long moduleId);
    }

    /**
     * Soft-deletes or restores one item. With isDelete true, the row leaves the adapter at once
     * and a 6-second snackbar offers undo, which runs this task again with isDelete false. A
     * restore reloads the list after 500 ms to bring the row back.
     */
    public class DeleteItemTask extends BackgroundTask<Void, Void, Void> {
        public FeedItem item;
        public final boolean isDelete;

        public DeleteItemTask(FeedItem item, boolean isDelete) {
            this.item = item;
            this.isDelete = isDelete;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();

            // Show refreshing
            showRefreshing();
        }

        @Override
        public Void doInBackground(Void... params) {
            try {
                // Feeds whose metadata forbids deletion are left unchanged in the database.
                MetadataModuleFeed mMetadataModuleFeed = appContext.feedCache.metadataFeeds.get(item.getFeed().getFeedId());
                if (mMetadataModuleFeed != null) {
                    if (mMetadataModuleFeed.IsAllowDelete == false) return null;
                }

                appContext.db.setDeleted(item, isDelete);
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);

            if (!isAdded()) return;

            // The removal is done on the UI thread, both in the adapter and in the list it
            // returns.
            if (isDelete) {
                adapter.removeItem(item);
                List<FeedItem> itemsToRemove = adapter.getItems();
                if (appContext.feedCache != null) {
                    if (itemsToRemove != null) {
                        itemsToRemove.remove(item);
                    }
                }

                Snackbar snackbar = Snackbar
                        .make(getActivity().findViewById(R.id.main_coordinator_layout), "1 " + getResources().getString(R.string.deleted), 6000);
                appContext.themeManager.styleSnackbar(snackbar);
                // The undo action reuses the same item object and only flips the database flag
                // back.
                snackbar.setAction(R.string.undo, view -> new DeleteItemTask(item, false).execute());
                snackbar.show();
                mainActivity.onUserAction();
            } else {
                // Reload
                new Handler().postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        // Load it
                        loadFeeds();
                    }

                }, 500);
            }

            // Clear refreshing
            clearPendingAndStopRefresh();
            mainActivity.refreshCounts();
        }
    }

    /**
     * Marks many items deleted in one database call. Without a list, it fetches up to 50000 rows
     * for the current list type and filters them. With a list, as the undo action passes, it uses
     * that list as given, without filtering.
     */
    public class DeleteAllTask extends BackgroundTask<Void, Void, Void> {
        public List<FeedItem> items;
        public List<FeedItem> fetched;
        public int deletedCount = 0;
        public final boolean withUndo;
        public boolean usesProvidedItems;
        public boolean skipUnread;

        /**
         * A null list selects fetch mode. A given list is kept as it is, and usesProvidedItems is
         * set.
         */
        public DeleteAllTask(List<FeedItem> items, boolean withUndo, boolean skipUnread) {
            this.withUndo = withUndo;
            if (items == null) {
                this.items = new ArrayList<>();
                this.skipUnread = skipUnread;
                this.usesProvidedItems = false;
            } else {
                this.items = items;
                this.skipUnread = skipUnread;
                this.usesProvidedItems = true;
            }
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            try {
                // Show refreshing
                showRefreshing();
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
        }

        @Override
        public Void doInBackground(Void... params) {
            try {

                // Check if items where provided
                if (!usesProvidedItems) {
                    switch (feedType) {
                        case Media:
                            fetched = appContext.db.getFeedItemsByModule(moduleId, 50000, 0);
                            break;

                        case Module:
                            fetched = appContext.db.getFeedItemsByModule(moduleId, 50000, 0);
                            break;
                        case FeedGroup: {
                            FeedGroupData mFeedGroupData = new Gson().fromJson(module.getJsonData(), FeedGroupData.class);
                            if (mFeedGroupData != null && mFeedGroupData.feeds != null && mFeedGroupData.feeds.size() > 0) {
                                fetched = appContext.db.getFeedItemsByFeedGroup(mFeedGroupData, 50000, 0);
                            }
                            break;
                        }
                        case All:
                            fetched = appContext.db.getAllFeedItems(50000, 0);
                            break;
                        case Search:
                            fetched = appContext.db.searchFeedItems(searchTerm, 50000, 0);
                            break;

                        case FeedQuery:
                            fetched = appContext.feedCache.getFeedItems(module, 50000, 0);
                            break;
                        case Download:
                            fetched = appContext.db.getFeedItemsWhere("EnclosureLink is not null AND IsDeleted = 0", collectDownloadIds(), 50000, 0);
                            break;
                    }

                    // Set to delete
                    for (FeedItem item : fetched) {
                        // Starred items are always kept, unread ones are kept when skipUnread is
                        // set, and items from feeds whose metadata forbids deletion are skipped.
                        // Example: with skipUnread true, a read, unstarred item is deleted and an
                        // unread one stays.
                        if ((skipUnread && !item.getIsRead()) || item.getIsStar()) {
                            continue;
                        }

                        // Do not delete items for modules that does not allow it
                        MetadataModuleFeed mMetadataModuleFeed = appContext.feedCache.metadataFeeds.get(item.getFeed().getFeedId());
                        if (mMetadataModuleFeed != null) {
                            if (mMetadataModuleFeed.IsAllowDelete == false) continue;
                        }
                        items.add(item);
                    }
                }

                // Delete all
                if (items != null) {
                    // setDeletedItems returns the count shown in the snackbar. The undo action
                    // reuses the same items list.
                    deletedCount = appContext.db.setDeletedItems(items, withUndo);
                }
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);

            try {
                if (!isAdded()) {
                    return;
                }

                // Only the undoable pass shows a snackbar, so an undo cannot itself be undone. The
                // undo pass does not clear the refresh counter here; the RefreshTask it starts
                // does that when it finishes.
                if (withUndo) {
                    // Load it
                    loadFeeds();

                    // Clear refreshing
                    clearPendingAndStopRefresh();
                    mainActivity.refreshCounts();

                    Snackbar snackbar = Snackbar
                            .make(getActivity().findViewById(R.id.main_coordinator_layout), deletedCount + " " + getResources().getString(R.string.deleted), 6000);
                    appContext.themeManager.styleSnackbar(snackbar);
                    snackbar.setAction(R.string.undo, view -> new DeleteAllTask(items, false, skipUnread).execute());
                    snackbar.show();
                    mainActivity.onUserAction();

                } else {
                    // Load it
                    loadFeeds();
                }
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
        }
    }

    /**
     * Reloads the whole list. It rebuilds the module and feed lookups, fetches rows for feedType
     * or parses the preview feed, pads spacers and prepends the header null. The new list then
     * goes into the adapter on the UI thread.
     */
    public class RefreshTask extends BackgroundTask<Void, Void, Void> {
        public List<FeedItem> items;

        @Override
        public void onPreExecute() {
            super.onPreExecute();

            // Do not show empty
            emptyView.setVisibility(View.GONE);

            // Show refreshing
            showRefreshing();

            // Reset data...
            page = 0;
            endReached = false;
            if (scrollListener != null) scrollListener.reset();

            // When the adapter holds more than one page, the reload asks for as many rows as the
            // adapter held. Example: 137 entries make pageSize 137, so the fetch limit is 137 * (0
            // + 1).
            if (adapter != null && adapter.getItemCount() > 50) {
                pageSize = adapter.getItemCount();
            } else {
                pageSize = 50;
            }
        }

        @Override
        public Void doInBackground(Void... params) {
            try {
                // Always fetch the modules
                List<Module> modules = appContext.db.getModules();

                // Check if modulesById has not been initialized
                if (modulesById == null) {
                    modulesById = new Hashtable<>();
                }

                // Did we get any modules?
                if (modules != null) {
                    // Refresh the hashtable
                    for (Module module : modules) {
                        modulesById.put(module.getModuleId(), module);
                    }
                } else {
                    // No modules exist, remove anything existing
                    modulesById.clear();
                }

                // Try to get this particular module
                if (moduleId != null) {
                    // module is looked up again on every refresh, so changes stored in the
                    // database, such as its name or layout, reach this list.
                    module = modulesById.get(moduleId);
                } else {
                    module = null;
                }

                // Always fetch the feeds
                List<Feed> feeds = appContext.db.getFeeds();
                appContext.feedCache.feedList = feeds;

                // Check if feedsById has not been initialized
                if (feedsById == null) {
                    feedsById = new Hashtable<>();
                }

                // Initialize or clear the metadata feeds by id
                if (appContext.feedCache.metadataFeeds == null) {
                    appContext.feedCache.metadataFeeds = new Hashtable<>();
                } else {
                    appContext.feedCache.metadataFeeds.clear();
                }

                // Did we get any feeds?
                if (feeds != null) {
                    // Refresh the hashtable
                    for (Feed feed : feeds) {
                        feedsById.put(feed.getFeedId(), feed);
                        // Feed metadata is matched by Guid. The first match for each feed wins,
                        // and a feed with no match gets no entry, which the delete checks treat as
                        // no restriction.
                        for (MetadataModuleFeed mMetadataModuleFeed : appContext.metadata.MetadataModuleFeeds) {
                            if (mMetadataModuleFeed.Guid.equals(feed.getGuid())) {
                                appContext.feedCache.metadataFeeds.put(feed.getFeedId(), mMetadataModuleFeed);
                                break;
                            }
                        }
                    }
                } else {
                    // No feeds exist, remove anything existing
                    feedsById.clear();
                }

                // Publishes this fragment's table as the shared feed cache, so later puts, such as
                // the preview feed below, change both.
                appContext.feedCache.feeds = feedsById;
                long id = 0;

                // Every type except Preview fetches pageSize * (page + 1) rows from offset 0.
                // onPreExecute has just set page to 0, so the limit is pageSize.
                switch (feedType) {
                    case Media:
                        items = appContext.db.getFeedItemsByModule(moduleId, pageSize * (page + 1), 0);
                        break;

                    case Module:
                        items = appContext.db.getFeedItemsByModule(moduleId, pageSize * (page + 1), 0);
                        break;
                    case FeedGroup: {
                        // A FeedGroup module's JSON lists its feeds. A group with no feeds leaves
                        // items null, which becomes an empty list below.
                        FeedGroupData mFeedGroupData = new Gson().fromJson(module.getJsonData(), FeedGroupData.class);
                        if (mFeedGroupData != null && mFeedGroupData.feeds != null && mFeedGroupData.feeds.size() > 0) {
                            items = appContext.db.getFeedItemsByFeedGroup(mFeedGroupData, pageSize * (page + 1), 0);
                        }

                        break;
                    }
                    case All:
                        items = appContext.db.getAllFeedItems(pageSize * (page + 1), 0);
                        break;
                    case Search:
                        items = appContext.db.searchFeedItems(searchTerm, pageSize * (page + 1), 0);
                        break;

                    case FeedQuery:
                        items = appContext.feedCache.getFeedItems(module, pageSize * (page + 1), 0);
                        break;

                    case Download:
                        items = appContext.db.getFeedItemsWhere("EnclosureLink is not null AND IsDeleted = 0", collectDownloadIds(), pageSize * (page + 1), 0);
                        break;

                    case Preview:
                        // Create feed
                        Feed feed = new Feed();
                        feed.setLink(previewLink);
                        try {

                            // Retrieve preview list: try RSS, then Atom, then RDF
                            RssParser rssParser = new RssParser(appContext);
                            ParseResult result = rssParser.parse(feed);
                            if (result != null && result.getStatus() == ParseResult.ParseStatus.Success) {
                                result.getFeed().setFeedType(Feed.FeedTypeEnum.RSS);
                            }
                            // Each fallback runs only when the previous parser returned null or
                            // Failed, and a success tags the feed with that parser's type.
                            if (result == null || result.getStatus() == ParseResult.ParseStatus.Failed) {
                                AtomParser atomParser = new AtomParser(appContext);
                                result = atomParser.parse(feed);
                                if (result != null && result.getStatus() == ParseResult.ParseStatus.Success) {
                                    result.getFeed().setFeedType(Feed.FeedTypeEnum.ATOM);
                                }
                            }

                            if (result == null || result.getStatus() == ParseResult.ParseStatus.Failed) {
                                result = new RdfParser(appContext).parse(feed);
                                if (result != null && result.getStatus() == ParseResult.ParseStatus.Success) {
                                    result.getFeed().setFeedType(Feed.FeedTypeEnum.RDF);
                                }
                            }

                            // Failure, a missing feed or item list, and NoChange all return before
                            // the list is normalized, so items stays null.
                            if (result == null || result.getStatus() == ParseResult.ParseStatus.Failed || result.getFeed() == null || result.getFeed().getFeedItems() == null) {
                                return null;
                            } else if (result.getStatus() == ParseResult.ParseStatus.NoChange) {
                                return null;
                            }

                            // Set items
                            items = result.getFeed().getFeedItems();

                            // Set module
                            module = new Module();

                            // Set feed
                            Feed previewFeed = new Feed();
                            // The preview feed uses id -1, and its items get ids 0, 1, 2 and so on
                            // in list order. Those ids pass the non-negative checks in
                            // updateVisibleStates and RefreshStatesTask.
                            previewFeed.setFeedId(-1L);
                            previewFeed.setLink(previewLink);
                            previewFeed.setTitle(previewTitle);
                            if (previewImages != null && previewImages.size() > 0) {
                                // Use the first image
                                previewFeed.setImageLink(previewImages.get(0));
                            }

                            // Append the feed
                            appContext.feedCache.feeds.put(previewFeed.getFeedId(), previewFeed);

                            // Set feed and item ids
                            for (FeedItem item : items) {
                                item.setFeed(previewFeed);
                                item.setFeedItemId(id);
                                appContext.syncManager.prepareFeedItem(previewFeed, item);
                                id++;
                            }
                            appContext.syncManager.prepareFeedItems(items, false);
                        } catch (Exception ex) {
                            ErrorLogger.log(ex);
                        }
                        break;
                }

                // Set list to add if null (never return null)
                if (items == null) {
                    items = new ArrayList<>();
                }

                // loadedCount counts real rows, taken before spacers and the header are added.
                loadedCount = items.size();

                if (items != null) {
                    for (int i = 0; i < items.size(); i++) {
                        FeedItem item = items.get(i);
                        // Every loaded row has its flag reset to None.
                        item.setFlag(FeedItem.FlagEnum.None);
                    }
                }

                // Padding runs before the header insert, so spacer positions are computed without
                // the header.
                if (!appContext.adsDisabled) {
                    padWithSpacers(items, false, false);
                }

                // Add a null item for the header
                items.add(0, null);
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);
            try {
                // A task that finishes after the fragment was detached returns before loadTask is
                // cleared. loadFeeds still accepts that finished task and starts a new one.
                if (!isAdded()) {
                    return;
                }

                // Clear refreshing
                clearPendingAndStopRefresh();

                if (!(getParentFragment() instanceof FeedTabFragment)) {
                    updateTitle();
                }

                // An attached adapter receives the new list. Otherwise applyLayout builds an
                // adapter and grid around it, and the recycler gets the adapter below when there
                // are rows.
                if (adapter != null && recyclerView.getAdapter() != null) {
                    adapter.setItems(items);
                } else {
                    applyLayout(true, items, false, false);
                }

                // Check if there is any results
                if (adapter.getItemCount() == 1) {
                    // A count of 1 means only the header entry is present, that is, no rows.
                    emptyView.setVisibility(View.VISIBLE);
                    recyclerView.setVisibility(View.GONE);
                } else {
                    emptyView.setVisibility(View.GONE);
                    if (recyclerView.getAdapter() == null) {
                        recyclerView.setAdapter(adapter);
                    }

                    recyclerView.setVisibility(View.VISIBLE);
                }

            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }

            // Remove task
            loadTask = null;
        }
    }

    /**
     * Updates existing rows in place from the database without replacing the list. It reloads the
     * adapter's items, indexes them by id and applies differences to the matching rows, skipping
     * nulls and ids below 0.
     */
    public class RefreshStatesTask extends BackgroundTask<Void, Void, Void> {
        public List<FeedItem> items;
        public Hashtable<Long, FeedItem> itemsById;
        public boolean changed;

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            // Do not show empty
            emptyView.setVisibility(View.GONE);

            // Show refreshing
            showRefreshing();

            // Do not change adapter here (let it change in postexecute)
        }

        @Override
        public Void doInBackground(Void... params) {
            try {
                items = appContext.db.reloadFeedItems(adapter.getItems());
                itemsById = new Hashtable<>();
                for (FeedItem item : items) {
                    itemsById.put(item.getFeedItemId(), item);
                }
                for (int i = 0; i < adapter.getItemCount(); i++) {
                    FeedItem currentItem = adapter.getItem(i);
                    if (currentItem == null) continue;
                    if (currentItem.getFeedItemId() == null || currentItem.getFeedItemId() < 0) {
                        continue;
                    }
                    FeedItem newItem = itemsById.get(currentItem.getFeedItemId());
                    if (newItem != null) {
                        // changed is set only when compare reports a difference, and the current
                        // row object receives the new values through applyChange.
                        if (!newItem.compare(currentItem, appContext)) {
                            currentItem.applyChange(newItem);
                            changed = true;
                        }
                    }
                }

            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);
            try {
                if (!isAdded()) {
                    return;
                }

                // Clear refreshing
                clearPendingAndStopRefresh();

                if (!(getParentFragment() instanceof FeedTabFragment)) {
                    updateTitle();
                }

                // A full notifyDataSetChanged runs only when at least one row changed.
                if (adapter != null && recyclerView.getAdapter() != null && changed) {
                    adapter.notifyDataSetChanged();
                }

                // Check if there is any results
                if (adapter.getItemCount() == 1) {
                    emptyView.setVisibility(View.VISIBLE);
                    recyclerView.setVisibility(View.GONE);
                } else {
                    emptyView.setVisibility(View.GONE);
                    if (recyclerView.getAdapter() == null) {
                        recyclerView.setAdapter(adapter);
                    }
                    recyclerView.setVisibility(View.VISIBLE);
                }

                // With needSetAdapter false, and changeGrid false while a manager exists, this
                // call only refreshes the background.
                applyLayout(false, null, false, false);

            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }

            // Remove task
            refreshStatesTask = null;
        }
    }

    /**
     * Appends the next page of 50 rows when the endless scroll listener asks. page is incremented
     * on every run, even when endReached skips the query.
     */
    public class LoadMoreTask extends BackgroundTask<Void, Void, Void> {
        public List<FeedItem> items;

        @Override
        public void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        public Void doInBackground(Void... params) {
            try {
                page++;
                // Get items from db if adapter exists
                if (adapter != null) {
                    if (!endReached) {
                        switch (feedType) {
                            case Media:
                            case Module:
                                // Media and Module share this query. Example: after a refresh
                                // pageSize is 50, so the first run sets page to 1 and reads 50
                                // rows from offset 50, and the second reads from offset 100.
                                items = appContext.db.getFeedItemsByModule(moduleId, 50, pageSize + ((page - 1) * 50));
                                break;
                            case FeedGroup: {
                                FeedGroupData mFeedGroupData = new Gson().fromJson(module.getJsonData(),
                                        FeedGroupData.class);
                                if (mFeedGroupData != null && mFeedGroupData.feeds != null
                                        && mFeedGroupData.feeds.size() > 0) {
                                    items = appContext.db.getFeedItemsByFeedGroup(mFeedGroupData, 50, pageSize + ((page - 1) * 50));
                                }
                                break;
                            }
                            case All:
                                items = appContext.db.getAllFeedItems(50, pageSize + ((page - 1) * 50));
                                break;
                            case Search:
                                items = appContext.db.searchFeedItems(searchTerm, 50, pageSize + ((page - 1) * 50));
                                break;

                            case FeedQuery:
                                items = appContext.feedCache.getFeedItems(module, 50, pageSize + ((page - 1) * 50));
                                break;
                            case Download:
                                items = appContext.db.getFeedItemsWhere("EnclosureLink is not null AND IsDeleted = 0", collectDownloadIds(), 50, pageSize + ((page - 1) * 50));
                                break;
                        }
                    }
                }

                if (!appContext.adsDisabled) {
                    // Reverse padding bases the first spacer of the page on the adapter's current
                    // size. A null page passes through unchanged.
                    padWithSpacers(items, false, true);
                }
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);
            try {
                if (!isAdded()) {
                    return;
                }

                // An empty or null page ends paging. A page shorter than 50 entries is still
                // appended and also ends paging.
                if (items == null || items.size() == 0) {
                    endReached = true;
                } else {
                    adapter.addItems(items);
                    loadedCount = adapter.getItemCount();

                    // Detect if last page
                    if (items.size() < 50) {
                        // Prevent another request
                        endReached = true;
                    }
                }
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
        }
    }

    public class MarkAllReadTask extends BackgroundTask<Void, Void, Void> {

        @Override
        public void onPreExecute() {
            super.onPreExecute();

            // Show refreshing
            showRefreshing();
        }

        @Override
        public Void doInBackground(Void... params) {
            try {
                // Feed, Media and FeedGroup modules are marked read as a whole by id. FeedQuery
                // runs the stored query of the metadata module with the same Guid. Other module
                // types, and the all-items list, mark the rows the adapter currently holds.
                if (module == null || !module.getType().equals("Feed") && !module.getType().equals("Media")
                        && !module.getType().equals("FeedGroup")) {
                    if (module != null && module.getType().equals("FeedQuery")) {
                        // Run the query of the matching metadata module
                        for (MetadataModuleFeedSql feedSql : appContext.metadata.MetadataModuleFeedSqls) {
                            // The loops stop at the first metadata module whose Id equals the
                            // query's ModuleId and whose Guid equals this module's. With no match,
                            // nothing is marked.
                            for (MetadataModule metadataModule : appContext.metadata.MetadataModules) {
                                if (metadataModule.Id == feedSql.ModuleId && metadataModule.Guid.equals(module.getGuid())) {
                                    appContext.db.markReadByQuery(feedSql.Query);
                                    return null;
                                }
                            }
                        }
                    } else {
                        List<FeedItem> items = adapter.getItems();
                        appContext.db.markRead(items);
                    }
                } else {
                    appContext.db.markModuleRead(moduleId);
                }
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (!isAdded()) return;
            // Reloads and refreshes the counts whichever path ran.
            loadFeeds();
            clearPendingAndStopRefresh();
            mainActivity.refreshCounts();
        }
    }

    /**
     * Finds the module that owns a row's feed, through feedsById and the database, and opens it
     * through the activity. A row without a known feed opens nothing.
     */
    public class OpenModuleTask extends BackgroundTask<Void, Void, Void> {
        public Module targetModule;
        public final int position;

        public OpenModuleTask(int position) {
            this.position = position;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            try {
                // Show refreshing
                showRefreshing();
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
        }

        @Override
        public Void doInBackground(Void... params) {
            try {
                FeedItem item = adapter.getItem(position);
                if (item != null && item.getFeed() != null) {
                    Feed feed = feedsById.get(item.getFeed().getFeedId());
                    if (feed != null) {
                        targetModule = appContext.db.getModule(feed.getModuleId());
                    }
                }
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);
            try {
                if (!isAdded()) {
                    return;
                }
                if (targetModule != null) {
                    mainActivity.openModule(targetModule.getType(), targetModule.getModuleId(), targetModule.getGuid(), true, true);
                }
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
        }
    }

    /**
     * Deactivates this fragment's module, runs the database cleanup and pops the back stack to
     * leave the list. No spinner is shown.
     */
    public class UnsubscribeTask extends BackgroundTask<Void, Void, Void> {

        @Override
        public void onPreExecute() {
        }

        @Override
        public Void doInBackground(Void... params) {
            appContext.db.setModuleActive(moduleId, false);
            appContext.db.cleanUp();
            return null;
        }

        @Override
        public void onProgressUpdate(Void... values) {
        }

        @Override
        public void onPostExecute(Void result) {
            if (!isAdded()) return;
            getActivity().getSupportFragmentManager().popBackStack();
        }
    }

    /**
     * The item is resolved in onPreExecute on the UI thread, before the background step runs. The
     * background step flips the read flag and saves it, and then the row and the counts refresh.
     */
    public class ToggleReadTask extends BackgroundTask<Void, Void, Void> {
        public int position;
        public FeedItem item;

        public ToggleReadTask(int position) {
            this.position = position;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();

            // Show refreshing
            showRefreshing();

            try {
                item = getItemAt(position);
                if (item == null) return;
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
        }

        @Override
        public Void doInBackground(Void... params) {
            try {
                if (item.getIsRead()) {
                    item.setIsRead(false);
                    appContext.db.setRead(item, false);
                } else {
                    item.setIsRead(true);
                    appContext.db.setRead(item, true);
                }
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            if (!isAdded()) return;
            clearPendingAndStopRefresh();
            adapter.refreshItem(item);
            mainActivity.refreshCounts();
        }
    }

    /**
     * Collects the request ids of every download the tracker knows; the Download list queries pass
     * them to getFeedItemsWhere. Long.valueOf throws NumberFormatException for a non-numeric id,
     * which the calling task's catch logs.
     */
    public final List<Long> collectDownloadIds() {
        List<Long> ids = new ArrayList<>();

        DownloadTracker tracker = ExoDownLoadManger.getSingle().getExoDownloadTracker();
        Map<Uri, Download> downloads = tracker.getDownloads();

        for (Map.Entry<Uri, Download> entry : downloads.entrySet()) {
            Download d = entry.getValue();
            if (d != null) {
                DownloadRequest downloadRequest = d.request;

                if (downloadRequest != null) {
                    ids.add(Long.valueOf(downloadRequest.id));
                }
            }
        }
        return ids;
    }

    /**
     * Switches an enclosure between played and unplayed using the stored playback position, and
     * keeps the read flag in step with it.
     */
    public class TogglePlayedTask extends BackgroundTask<Void, Void, Void> {
        public int position;
        public FeedItem item;

        public TogglePlayedTask(int position) {
            this.position = position;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();

            // Show refreshing
            showRefreshing();

            try {
                item = getItemAt(position);
                if (item == null) return;
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
        }

        @Override
        public Void doInBackground(Void... params) {
            try {
                // Example: duration 300 with position 300 counts as played, so the position resets
                // to 0 and the item becomes unread. Duration 300 with position 120 jumps to 300
                // and marks the item read.
                if (item.getEnclosureCurrentPosition() != null && item.getEnclosureDuration() != null && item.getEnclosureDuration().intValue() > 0 && item.getEnclosureDuration().equals(item.getEnclosureCurrentPosition())) {
                    if (item.getIsRead()) {
                        item.setIsRead(false);
                        appContext.db.setRead(item, false);
                    }
                    item.setEnclosureCurrentPosition(0);
                    appContext.db.setEnclosureCurrentPosition(item.getFeedItemId(), 0);
                } else if (item.getEnclosureDuration() != null && item.getEnclosureDuration().intValue() != 0) {
                    item.setEnclosureCurrentPosition(item.getEnclosureDuration());
                    if (!item.getIsRead()) {
                        item.setIsRead(true);
                        appContext.db.setRead(item, true);
                    }
                    appContext.db.setEnclosureCurrentPosition(item.getFeedItemId(), item.getEnclosureCurrentPosition());
                } else if (item.getEnclosureCurrentPosition() != null && item.getEnclosureCurrentPosition().intValue() > 0) {
                    item.setEnclosureCurrentPosition(0);
                    if (item.getIsRead()) {
                        item.setIsRead(false);
                        appContext.db.setRead(item, false);
                    }
                    appContext.db.setEnclosureCurrentPosition(item.getFeedItemId(), 0);
                } else {
                    item.setEnclosureCurrentPosition(1);
                    if (!item.getIsRead()) {
                        item.setIsRead(true);
                        appContext.db.setRead(item, true);
                    }
                    appContext.db.setEnclosureCurrentPosition(item.getFeedItemId(), item.getEnclosureCurrentPosition());
                }
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            if (!isAdded()) return;
            clearPendingAndStopRefresh();
            adapter.refreshItem(item);
            mainActivity.refreshCounts();
        }
    }

    /**
     * Flips the star. Starring also clears read when the mark-unread-on-star preference is set;
     * unstarring leaves read alone.
     */
    public class ToggleStarTask extends BackgroundTask<Void, Void, Void> {
        public FeedItem item;
        public int position;

        public ToggleStarTask(int position) {
            this.position = position;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();

            // Show refreshing
            showRefreshing();

            try {
                item = getItemAt(position);
                if (item == null) return;
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
        }

        @Override
        public Void doInBackground(Void... params) {
            try {
                // A row that resolved to null in onPreExecute is skipped here.
                if (item == null) return null;

                if (item.getIsStar()) {
                    item.setIsStar(false);
                    appContext.db.setStar(item.getFeedItemId(), false);
                } else {
                    item.setIsStar(true);
                    appContext.db.setStar(item.getFeedItemId(), true);

                    // Also mark as unread based on preferences
                    if (appContext.preferences.isMarkUnreadOnStar()) {
                        item.setIsRead(false);
                        appContext.db.setRead(item, false);
                    }
                }
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);

            if (!isAdded()) return;

            clearPendingAndStopRefresh();
            adapter.refreshItem(item);
        }
    }
}
