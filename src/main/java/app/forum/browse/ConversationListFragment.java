/*
 * Shows a paged list of forum conversations for one module, loading each page in the background
 * and appending it as the user scrolls to the end. onActivityCreated sets up the list with a
 * header spacer, a loading footer and a scroll listener, then either rebinds an adapter from an
 * earlier finished load or starts LoadConversationsTask. That task reads pageIndex and pageSize
 * and fetches the next page from the forum service. On success it advances pageIndex, grows the
 * shared adapter, and drops the footer once a short page arrives. Refresh, and result 1 from the
 * new-conversation screen, reset pageIndex to -1 and reload from the first page, while tapping a
 * row stores the item in the forum session and reports its id to the host activity.
 */
package app.forum.browse;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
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
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.appyet.activity.forum.ForumNewConversationActivity;
import com.appyet.activity.forum.ForumSignInActivity;
import com.appyet.context.ApplicationContext;
import com.complete.christian.news.R;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;

import app.core.data.forum.ConversationItem;
import app.core.data.forum.ConversationPage;
import app.core.data.forum.ForumModule;
import app.core.util.ColorUtils;
import app.core.util.DateUtils;
import app.core.util.DimensionUtils;
import app.core.util.ErrorLogger;
import app.core.common.BackgroundTask;
import app.core.common.MenuIconTint;
import app.service.ForumService.ServiceResult;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

public class ConversationListFragment extends Fragment {
    public ApplicationContext appContext;
    public ConversationAdapter adapter;
    public ForumModule forumModule;
    /**
     * The latest load task, kept on the fragment so onActivityCreated can tell whether a load
     * already ran, and so that refresh and scrolling start a new one only after it has FINISHED.
     */
    public LoadConversationsTask loadTask;
    public TextView emptyView;
    public ListView listView;
    /**
     * The loading row, inflated once in onActivityCreated and added back to the list when paging
     * restarts.
     */
    public View footerView;
    public OnConversationSelectedListener listener;

    public long moduleId;
    /**
     * -1 means no page has loaded yet; the task requests pageIndex + 1, so the first request is
     * page 0, and pageIndex moves forward only after a successful result.
     */
    public int pageIndex = -1;
    /**
     * Rows requested per page; a page with fewer rows than this marks the end of the list.
     */
    public int pageSize = 20;
    /**
     * Whether another page may exist; it gates scroll-triggered loads and decides whether the
     * loading footer is in the list.
     */
    public boolean hasMore = true;
    /**
     * Checked by the scroll listener, which starts a load only while this is false.
     */
    public boolean loading = false;

    /**
     * Implemented by the host activity, which onAttach casts to; it receives the module id and the
     * chosen conversation's id.
     */
    public interface OnConversationSelectedListener {
        public void onConversationSelected(Long moduleId, String conversationId);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        View view = getView();
        try {
            // ActionBar
            ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);


            // Module id
            moduleId = this.getArguments().getLong("ARG_MODULE_ID");
            forumModule = appContext.forumService.getForumModule(moduleId);

            // EmptyView
            emptyView = (TextView) view.findViewById(R.id.empty);
            // List and empty view both start hidden; the load result or the reuse branch below
            // decides which one shows.
            emptyView.setVisibility(View.GONE);
            if (appContext.themeManager.isDarkTheme()) {
                emptyView.setTextColor(getResources().getColor(R.color.main_text_dark));
            } else {
                emptyView.setTextColor(getResources().getColor(R.color.main_text_light));
            }

            // ListView
            listView = (ListView) view.findViewById(R.id.list);
            listView.setVisibility(View.GONE);

            // Header below the action bar, then item click
            View emptyHeader = new View(getActivity());
            AbsListView.LayoutParams lp = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT);
            // Header height is the action bar height plus 2 dp in pixels, e.g. a 56 dp bar at
            // density 2 gives 112 + 4 = 116 px, so the first row starts below the bar's height.
            lp.height = getActionBarHeight() + DimensionUtils.dpToPx(appContext, 2.0F);
            emptyHeader.setLayoutParams(lp);
            emptyHeader.setMinimumHeight(getActionBarHeight());
            emptyHeader.setClickable(true);
            // Adding the header shifts every click position by one, which openConversation undoes
            // by subtracting one.
            listView.addHeaderView(emptyHeader);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    openConversation(position);
                }
            });

            // Scroll listner
            listView.setOnScrollListener(new AbsListView.OnScrollListener() {

                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                    // True only when the last visible row is the last row, e.g. first 15 + visible
                    // 7 == total 22 (header and footer included), while more pages may exist and
                    // no load is flagged.
                    if (hasMore && visibleItemCount > 0 && totalItemCount > 0 && (firstVisibleItem + visibleItemCount == totalItemCount) && !loading) {
                        // A scroll starts a load only after the previous task has FINISHED, so
                        // fast scrolling does not start several fetches for the same page; with no
                        // task at all, scrolling starts nothing.
                        if (loadTask != null && loadTask.getStatus() == BackgroundTask.Status.FINISHED) {
                            loadTask = new LoadConversationsTask();
                            loadTask.execute();
                        }
                    }
                }

                public void onScrollStateChanged(AbsListView view, int scrollState) {
                }
            });

            // Footer
            if (hasMore) {
                footerView = LayoutInflater.from(getActivity())
                        .inflate(R.layout.footer_loading, listView, false);
                listView.addFooterView(footerView);
            }

            // Reuse finished results or start loading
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
                        // A finished task that left no adapter, such as a failed first load, shows
                        // the empty view.
                        listView.setAdapter(adapter);
                        listView.setVisibility(View.GONE);
                        emptyView.setVisibility(View.VISIBLE);
                    }
                }
            } else {
                loadTask = new LoadConversationsTask();
                loadTask.execute();
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 8 matches the new-conversation launch in onOptionsItemSelected; a result
        // code of 1 from it clears the list and refetches from the first page.
        if (requestCode == 8 && resultCode == 1) {
            if (adapter != null) {
                adapter.clear();
                adapter.notifyDataSetChanged();
                listView.setVisibility(View.GONE);
                emptyView.setVisibility(View.GONE);
            }
            // Resetting to -1 makes the next request page 0 and lets onPreExecute restore the
            // footer if paging had ended.
            pageIndex = -1;
            loadTask = new LoadConversationsTask();
            loadTask.execute();
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The host activity must implement the listener; otherwise attaching fails with a
            // ClassCastException.
            listener = (OnConversationSelectedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnHeadlineSelectedListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // ActionBar
        setHasOptionsMenu(true);
        // appContext is set here, before onActivityCreated and the options menu use it.
        appContext = (ApplicationContext)getActivity().getApplicationContext();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.forum_conversationbox_option_menu, menu);
        try {
            MenuItem refreshMenuItem = menu.findItem(R.id.menu_refresh);
            MenuItem newConversationMenuItem = menu.findItem(R.id.menu_new_conversation);
            // Icons are tinted white when white is the foreground color picked for the theme's
            // action bar background, and grey otherwise, so they contrast with the bar.
            if (ColorUtils.getForegroundColor(appContext.themeManager.getThemeConfig().ActionBarBgColor) == Color.WHITE) {
                refreshMenuItem.setIcon(R.drawable.refresh);
                MenuIconTint.tint(appContext, refreshMenuItem, R.color.white);
                newConversationMenuItem.setIcon(R.drawable.pencil_outline);
                MenuIconTint.tint(appContext, newConversationMenuItem, R.color.white);
            } else {
                refreshMenuItem.setIcon(R.drawable.refresh);
                MenuIconTint.tint(appContext, refreshMenuItem, R.color.grey600);
                newConversationMenuItem.setIcon(R.drawable.pencil_outline);
                MenuIconTint.tint(appContext, newConversationMenuItem, R.color.grey600);
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.forum_conversation_box, null);
    }

    @Override
    public void onDestroy() {


        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_new_conversation:
                if (!forumModule.isLoggedIn()) {
                    Intent intent = new Intent(appContext, ForumSignInActivity.class);
                    intent.putExtra("ARG_MODULE_ID", moduleId);
                    appContext.startActivity(intent);
                } else {
                    Intent intent = new Intent(appContext, ForumNewConversationActivity.class);
                    intent.putExtra("ARG_MODULE_ID", moduleId);
                    // A signed-in user gets the new-conversation screen with request code 8, which
                    // this fragment's onActivityResult matches. Otherwise the sign-in screen opens
                    // with no result expected.
                    startActivityForResult(intent, 8);
                }
                break;
            case R.id.menu_refresh:
                // Refresh is ignored while a load is running; otherwise the adapter is emptied in
                // place, keeping the same bound instance, and paging restarts from page 0.
                if (loadTask == null || (loadTask.getStatus() == BackgroundTask.Status.FINISHED)) {
                    if (adapter != null) {
                        adapter.clear();
                        adapter.notifyDataSetChanged();
                        listView.setVisibility(View.GONE);
                        emptyView.setVisibility(View.GONE);
                    }
                    pageIndex = -1;
                    loadTask = new LoadConversationsTask();
                    loadTask.execute();
                }
                break;
        }

        // Both handled items fall through to the superclass call instead of returning true
        // directly.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        MenuItem refreshMenu = menu.findItem(R.id.menu_refresh);
        // Refresh is re-enabled each time the menu is prepared; onOptionsItemSelected decides
        // whether a press does anything.
        refreshMenu.setEnabled(true);
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onResume() {
        super.onResume();

        setMenuVisibility(true);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Binds conversation rows from the list given to the constructor; ArrayAdapter keeps that same
     * list object, so addAll and clear on the adapter change what getView reads through items.
     */
    public class ConversationAdapter extends ArrayAdapter<ConversationItem> {
        public List<ConversationItem> items;
        public ApplicationContext appContext;
        public LayoutInflater inflater;
        public int layoutResId;

        public ConversationAdapter(Context context, int textViewResourceId, List<ConversationItem> objects, int layoutId) {
            super(context, textViewResourceId, objects);
            this.appContext = (ApplicationContext)context.getApplicationContext();
            this.items = objects;
            this.layoutResId = layoutId;
            inflater = (LayoutInflater) this.appContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            try {
                ViewHolder holder;
                // Each new row is inflated once and its child views cached in a ViewHolder tag, so
                // a recycled convertView skips findViewById.
                if (convertView == null) {
                    convertView = inflater.inflate(layoutResId, null, false);
                    holder = new ViewHolder();
                    holder.authorView = (TextView) convertView.findViewById(R.id.conversationauthor);
                    holder.timeView = (TextView) convertView.findViewById(R.id.conversationtime);
                    holder.titleView = (TextView) convertView.findViewById(R.id.conversationtitle);
                    holder.contentView = (TextView) convertView.findViewById(R.id.shortcontent);
                    holder.avatarView = (SimpleDraweeView) convertView.findViewById(R.id.usericon);
                    convertView.setTag(holder);
                } else
                    holder = (ViewHolder) convertView.getTag();

                ConversationItem item = items.get(position);

                String userIconUrl = null;
                String userName = null;

                // participants maps user ids to per-user maps; the author's entry supplies the
                // avatar URL and the user name, which arrives as bytes and is decoded with the
                // platform default charset.
                if (item.participants != null) {
                    if (item.participants.containsKey(item.authorId)) {
                        HashMap<String, Object> subOtherInfo = (HashMap<String, Object>) item.participants.get(item.authorId);
                        if (subOtherInfo.containsKey("icon_url")) {
                            userIconUrl = (String) subOtherInfo.get("icon_url");
                        }
                        if (subOtherInfo.containsKey("username")) {
                            userName = new String((byte[]) subOtherInfo.get("username"));
                        }
                    }

                    // A non-empty URL is loaded through Fresco, passing the view's old controller
                    // so the recycled view can reuse it; otherwise a default avatar matching the
                    // theme is shown.
                    if (userIconUrl != null && !userIconUrl.equals("") && userIconUrl.length() > 0) {
                        Uri imageUri = Uri.parse(userIconUrl);
                        PipelineDraweeControllerBuilder builder = Fresco.newDraweeControllerBuilder().setUri(imageUri);
                        builder.setAutoPlayAnimations(true);
                        builder.setOldController(holder.avatarView.getController());
                        DraweeController controller = builder.build();
                        holder.avatarView.setController(controller);
                    } else {
                        if (appContext.themeManager.isDarkTheme())
                            holder.avatarView.setImageResource(R.drawable.default_avatar_dark);
                        else
                            holder.avatarView.setImageResource(R.drawable.default_avatar_light);
                    }
                }

                // Falls back to the raw author id when no user name was found.
                holder.authorView.setText(userName == null ? item.authorId : userName);
                if (item.time != null) {
                    holder.timeView.setVisibility(View.VISIBLE);
                    // Conversations from today show only the time and older ones only the date,
                    // both in the device's default time zone.
                    if (DateUtils.isSameDay(item.time, new Date()))
                        holder.timeView.setText(DateUtils.formatTime(appContext, item.time, TimeZone.getDefault()));
                    else
                        holder.timeView.setText(DateUtils.formatDate(appContext, item.time, TimeZone.getDefault()));
                } else {
                    // A missing time clears the text so that a recycled row does not keep another
                    // conversation's time.
                    holder.timeView.setVisibility(View.VISIBLE);
                    holder.timeView.setText("");
                }

                // Colors are set on every bind because rows are recycled and the theme is read at
                // bind time.
                if (appContext.themeManager.isDarkTheme()) {
                    holder.titleView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_title));
                    holder.timeView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
                    holder.authorView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
                    holder.contentView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
                } else {
                    holder.titleView.setTextColor(appContext.getResources().getColor(R.color.theme_light_title));
                    holder.timeView.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
                    holder.authorView.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
                    holder.contentView.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
                }

                // A null or empty title hides the title view and gives up its space.
                if (item.title != null && item.title.length() > 0) {
                    holder.titleView.setVisibility(View.VISIBLE);
                    holder.titleView.setText(item.title);
                } else {
                    holder.titleView.setVisibility(View.GONE);
                }
            } catch (Exception e) {
                // A binding error is logged and the row is still returned, possibly only partly
                // bound, so the list keeps drawing.
                ErrorLogger.log(e);
            }
            return convertView;
        }
    }

    /**
     * Fetches the page after pageIndex off the main thread and merges it into the list on the main
     * thread; pageIndex and the adapter change only in onPostExecute.
     */
    public class LoadConversationsTask extends BackgroundTask<Void, Void, ServiceResult<ConversationPage>> {

        @Override
        public void onPreExecute() {
            emptyView.setVisibility(View.GONE);
            showProgress();
            // A reload from the first page pages on again, with the loading footer back.
            if (pageIndex == -1 && !hasMore) {
                hasMore = true;
                listView.addFooterView(footerView);
            }
        }

        @Override
        public ServiceResult<ConversationPage> doInBackground(Void... params) {
            try {
                // Reads pageIndex without changing it, e.g. after pages 0 and 1 have loaded,
                // pageIndex is 1 and this asks for page 2.
                int newPageIndex = pageIndex + 1;

                return appContext.forumService.getConversations(moduleId, newPageIndex, pageSize);
            } catch (Exception ex) {
                // An exception becomes a null result, which onPostExecute treats as failure and
                // reports with the standard error message.
                ErrorLogger.log(ex);
            }
            return null;
        }

        @Override
        public void onPostExecute(ServiceResult<ConversationPage> result) {
            // Skips all view work when the fragment is no longer added to its activity by the time
            // the fetch returns.
            if (!isAdded()) return;

            if (result != null && result.success && result.data != null && result.data.conversations != null && result.data.conversations.size() >= 0) {
                // pageIndex advances only on success, so a failed page is requested again on the
                // next load.
                pageIndex++;

                // The first successful page creates the adapter around the returned list itself,
                // with the dark or light card layout; later pages are appended to it.
                if (adapter == null) {
                    if (appContext.themeManager.isDarkTheme())
                        adapter = new ConversationAdapter(appContext, R.layout.forum_conversation_box, result.data.conversations, R.layout.forum_conversation_box_card_dark);
                    else
                        adapter = new ConversationAdapter(appContext, R.layout.forum_conversation_box, result.data.conversations, R.layout.forum_conversation_box_card_light);
                    listView.setAdapter(adapter);
                } else {
                    adapter.addAll(result.data.conversations);
                    if (listView.getAdapter() == null)
                        listView.setAdapter(adapter);
                }

                // A short page ends paging, e.g. a page of 20 keeps hasMore true while 7 rows set
                // it false; when the total is an exact multiple of pageSize, one more empty fetch
                // is needed to end it.
                if (result.data.conversations.size() < pageSize) {
                    hasMore = false;
                }

                if (!hasMore) {
                    // This footer is the one added in onActivityCreated; once it is removed, no
                    // more loading row shows at the bottom until a reload from the first page.
                    listView.removeFooterView(footerView);
                }

                // Visibility follows the adapter's total count, so an empty first page shows the
                // empty view.
                if ((adapter == null) || (adapter.getCount() == 0)) {
                    listView.setVisibility(View.GONE);
                    emptyView.setVisibility(View.VISIBLE);
                } else {
                    listView.setVisibility(View.VISIBLE);
                    emptyView.setVisibility(View.GONE);
                }

                // After the first page the list is scrolled to just below the header, so a reload
                // starts at the top.
                if (pageIndex == 0)
                    listView.setSelectionAfterHeaderView();

                loading = false;

                fadeOutProgress();
            } else {
                listView.setVisibility(View.GONE);
                emptyView.setVisibility(View.VISIBLE);
                String msg;
                if (result != null && result.errorMessage != null && result.errorMessage.length() > 0)
                    msg = result.errorMessage;
                else
                    msg = getString(R.string.standard_error_message);

                // A failure shows a long toast with the service's message or a generic string, and
                // leaves pageIndex, hasMore and the adapter's contents unchanged.
                Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG).show();
            }
            // The progress bar shown in onPreExecute fades out on both the success and failure
            // paths.
            fadeOutProgress();
        }

        @Override
        public void onProgressUpdate(Void... params) {
        }
    }

    /**
     * Child views of one row, stored as that row's tag by ConversationAdapter.
     */
    public class ViewHolder {
        public TextView authorView;
        public TextView timeView;
        public TextView titleView;
        public TextView contentView;
        public SimpleDraweeView avatarView;
    }

    public int getActionBarHeight() {
        // Calculate ActionBar height
        int actionBarHeight;
        TypedValue tv = new TypedValue();
        int[] actionBarSizeAttr = new int[] { R.attr.actionBarSize };
        // Resolves the actionBarSize attribute against the activity's theme; if it cannot be
        // resolved, the pixel size falls back to -1.
        TypedArray a = getActivity().obtainStyledAttributes(tv.data, actionBarSizeAttr);
        actionBarHeight = a.getDimensionPixelSize(0, -1);
        // The TypedArray is recycled right after reading, as the platform requires for styled
        // attributes.
        a.recycle();

        return actionBarHeight;
    }

    /**
     * Fades the progress bar out and hides it when the animation ends through FadeOutListener; it
     * does nothing when the fragment has no view.
     */
    public final void fadeOutProgress() {
        try {
            if (getView() != null) {
                ProgressBar progressBar = (ProgressBar) getView().findViewById(R.id.progress);
                Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out_fast);
                anim.setAnimationListener(new FadeOutListener(progressBar));
                progressBar.startAnimation(anim);
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    public final void openConversation(int position) {
        // Position 0 is the header view, and the loading footer comes after the last item
        if (position > adapter.getCount()) return;
        // The adapter index is the list position minus one for the header, e.g. tapping position 3
        // opens adapter item 2.
        ConversationItem item = adapter.getItem(position - 1);
        // The item is stored in the shared forum session before the host is notified, so the
        // screen that opens next can read it.
        appContext.forumSession.currentConversation = item;
        listener.onConversationSelected(moduleId, item.conversationId);
    }

    /**
     * Sets the progress bar to GONE when its fade-out ends, so it stops taking layout space once
     * the animation is over.
     */
    public class FadeOutListener implements Animation.AnimationListener {

        public ProgressBar progressBar;

        public FadeOutListener(ProgressBar progressBar) {
            this.progressBar = progressBar;
        }

        public void onAnimationEnd(Animation animation) {
            progressBar.setVisibility(View.GONE);
        }

        public void onAnimationRepeat(Animation animation) { }
        public void onAnimationStart(Animation animation) { }

    }

    /**
     * Called from onPreExecute on the main thread; failures such as a missing view are logged
     * rather than thrown.
     */
    public final void showProgress() {
        try {
            ProgressBar progressBar = (ProgressBar) getView().findViewById(R.id.progress);
            progressBar.setVisibility(View.VISIBLE);
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }
}
