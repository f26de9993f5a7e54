/*
 * Builds its list view in code and reloads module rows on the BackgroundTask executor at every
 * resume. It filters those rows on the main thread as the search text changes. load reads every
 * module except Explore ones from app.db, grouping them by type in first-seen order and counting
 * feeds per module. all and query are the shared state: the text watcher sets query, the load task
 * replaces all, and both then call showRows to rebuild the visible rows. A tap flips a row, writes
 * the change to the database, redraws the row and tells MainActivity.
 */
package app.feed;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.appyet.activity.MainActivity;
import com.appyet.context.ApplicationContext;
import com.appyet.data.Feed;
import com.appyet.data.Module;
import com.complete.christian.news.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import app.core.common.BackgroundTask;
import app.ui.list.ExploreListAdapter;

/**
 * The modules of the app to follow, grouped by type under a header and the search box. A module
 * row is checked while the module is followed; a tap follows or unfollows it, and Home follows.
 * Text in the search box narrows the rows to the modules whose title holds it.
 */
public class ExploreFragment extends Fragment {
    private ApplicationContext app;
    private ExploreListAdapter adapter;
    /**
     * Every row from the last load, headers included. It is empty until the first load ends, so
     * showRows shows nothing before then.
     */
    private List<ExploreData.ExploreItem> all = new ArrayList<>();
    /**
     * Held in lower case. The empty string matches every title, since contains("") is true.
     */
    private String query = "";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        app = (ApplicationContext) getActivity().getApplicationContext();
        RecyclerView list = new RecyclerView(getActivity());
        list.setId(R.id.explore_list);
        list.setLayoutManager(new LinearLayoutManager(getActivity()));
        list.setBackgroundResource(R.color.main_background_light);
        // The adapter starts with no rows; showRows supplies them.
        adapter = new ExploreListAdapter(app, null, new ArrayList<>(), R.layout.home_list_item) {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                RecyclerView.ViewHolder holder = super.onCreateViewHolder(parent, viewType);
                // Only the search row's holder gets the watcher, and it is attached once, when the
                // holder is created.
                if (holder instanceof SearchViewHolder) ((SearchViewHolder) holder).searchEditText.addTextChangedListener(new TextWatcher() {
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                    }

                    public void afterTextChanged(Editable s) {
                        query = s.toString().toLowerCase();
                        showRows();
                    }
                });
                return holder;
            }
        };
        list.setAdapter(adapter);
        // The position indexes the filtered rows the adapter holds, not all.
        RecyclerItemClicks.addTo(list).setOnItemClickListener((parent, position, view) -> toggle(adapter.getItem(position)));
        return list;
    }

    @Override
    public void onResume() {
        super.onResume();
        MainActivity activity = (MainActivity) getActivity();
        // The fragment needs arguments with the ModuleId of an existing module, whose name becomes
        // the toolbar title.
        activity.setToolbarTitle(app.db.getModule(getArguments().getLong("ModuleId")).getName());
        activity.setTabStripVisibility(View.GONE);
        // A fresh task on every resume, because a BackgroundTask runs only once. This also lets
        // follow changes made elsewhere show up.
        new BackgroundTask<Void, Void, List<ExploreData.ExploreItem>>() {
            @Override
            public List<ExploreData.ExploreItem> doInBackground(Void... params) {
                return load().items;
            }

            @Override
            public void onPostExecute(List<ExploreData.ExploreItem> items) {
                // query is kept, so the current filter is applied to the new rows.
                all = items;
                showRows();
            }
        }.execute();
    }

    /**
     * Shows the modules whose title holds the search text, ignoring case, each under its group,
     * below the header and the search box.
     */
    private void showRows() {
        List<ExploreData.ExploreItem> rows = new ArrayList<>();
        ExploreData.ExploreItem group = null;
        // Header and search rows have a null id and always pass. A group row is added only before
        // its first matching module and then cleared, so it appears once. With groups A (Alpha,
        // Beta) and B (Gamma) and query "ta", the rows are the header, the search box, A and Beta.
        for (ExploreData.ExploreItem item : all) {
            if (item.type.equals("_GROUP")) group = item;
            else if (item.id == null) rows.add(item);
            else if (item.title.toLowerCase().contains(query)) {
                if (group != null) rows.add(group);
                group = null;
                rows.add(item);
            }
        }
        adapter.setItems(rows);
    }

    private ExploreData load() {
        Map<Long, Integer> feedCounts = new LinkedHashMap<>();
        // Each feed adds 1 to its module's count, so modules without feeds have no entry.
        for (Feed feed : app.db.getFeeds()) feedCounts.merge(feed.getModuleId(), 1, Integer::sum);
        Map<String, List<Module>> byType = new LinkedHashMap<>();
        for (Module module : app.db.getModules()) {
            // LinkedHashMap keeps module types in the order they first appear.
            if (!module.getType().equals("Explore")) byType.computeIfAbsent(module.getType(), t -> new ArrayList<>()).add(module);
        }
        ExploreData data = new ExploreData();
        data.items.add(row("_HEADER", null));
        data.items.add(row("_SEARCH", null));
        for (Map.Entry<String, List<Module>> group : byType.entrySet()) {
            // Each module type needs a string resource named module_type_ plus the type. A missing
            // one gives id 0, and getString then throws Resources.NotFoundException.
            data.items.add(row("_GROUP", getString(getResources().getIdentifier("module_type_" + group.getKey(), "string", app.getPackageName()))));
            for (Module module : group.getValue()) {
                ExploreData.ExploreItem item = row(module.getType(), module.getName());
                item.id = module.getModuleId();
                Integer feeds = feedCounts.get(module.getModuleId());
                // The subtitle is the feed count as text, such as "3", or null with no feeds.
                item.subtitle = feeds == null ? null : String.valueOf(feeds);
                item.images = Collections.singletonList(module.getImage() != null ? module.getImage()
                        : app.getPlaceholderImageUri(module.getName()));
                item.selected = module.getIsActive();
                data.items.add(item);
            }
        }
        return data;
    }

    private static ExploreData.ExploreItem row(String type, String title) {
        ExploreData.ExploreItem item = new ExploreData.ExploreItem();
        item.type = type;
        item.title = title;
        return item;
    }

    private void toggle(ExploreData.ExploreItem item) {
        // Header, search and group rows have no id, so taps on them do nothing.
        if (item.id == null) return;
        // The flag is flipped in place on an object that all also holds, so the change survives
        // refiltering.
        item.selected = !item.selected;
        // The new state is written before the redraw, and the next resume reads it back through
        // load.
        app.db.setModuleActive(item.id, item.selected);
        adapter.refreshItem(item);
        ((MainActivity) getActivity()).onModuleFollowChanged(item.id, item.selected);
    }
}
