/*
 * Builds a bare RecyclerView in code, then on each resume sets the toolbar title from the module
 * in the arguments, hides the tab strip and reads the media store off the main thread. load calls
 * read twice, once for audio and once for video, and both fill one map keyed by parent folder
 * path. The groups are then flattened into one list, each group led by a header row, and handed to
 * a new adapter on the main thread. A tap reaches open, which ignores header rows.
 */
package app.feed;

import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.appyet.activity.MainActivity;
import com.appyet.context.ApplicationContext;
import com.appyet.entity.mediastore.MediaStoreItem;
import com.complete.christian.news.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import app.core.common.BackgroundTask;
import app.ui.list.MediaStoreListAdapter;

/**
 * The device's audio and video, from its media store, under a header for each folder. A tap opens
 * the file in the app that views it.
 */
public class LocalMediaFragment extends Fragment {
    /**
     * read takes these columns by index, so this order matters: 0 id, 1 file path, 2 title, 3
     * duration.
     */
    private static final String[] COLUMNS = {MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DATA,
            MediaStore.MediaColumns.TITLE, MediaStore.MediaColumns.DURATION};
    private ApplicationContext app;
    private RecyclerView list;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Kept for the module lookup in onResume and for the content resolver in read.
        app = (ApplicationContext) getActivity().getApplicationContext();
        list = new RecyclerView(getActivity());
        list.setId(R.id.media_list);
        list.setLayoutManager(new LinearLayoutManager(getActivity()));
        list.setBackgroundResource(R.color.main_background_light);
        // The top padding, together with setClipToPadding(false), starts the first row below the
        // toolbar while still letting rows scroll under it.
        list.setPadding(0, getResources().getDimensionPixelSize(R.dimen.toolbar_space), 0, 0);
        list.setClipToPadding(false);
        return list;
    }

    @Override
    public void onResume() {
        super.onResume();
        MainActivity activity = (MainActivity) getActivity();
        // The arguments must carry a ModuleId long, because the title is looked up from it on
        // every resume.
        activity.setToolbarTitle(app.db.getModule(getArguments().getLong("ModuleId")).getName());
        activity.setTabStripVisibility(View.GONE);
        // The query runs on every resume, so coming back to this screen reloads the media and
        // installs a fresh adapter.
        new BackgroundTask<Void, Void, List<MediaStoreItem>>() {
            @Override
            public List<MediaStoreItem> doInBackground(Void... params) {
                return load();
            }

            @Override
            public void onPostExecute(List<MediaStoreItem> items) {
                MediaStoreListAdapter adapter = new MediaStoreListAdapter(app, items, R.layout.media_local_item);
                list.setAdapter(adapter);
                // addTo reuses the helper already stored on the view, so each reload replaces the
                // click listener rather than stacking another one; the lambda uses this load's
                // adapter.
                RecyclerItemClicks.addTo(list).setOnItemClickListener((parent, position, view) -> open(adapter.getItem(position)));
            }
        }.execute();
    }

    /**
     * Audio (type 1) and video (type 2) files by folder, each folder led by a header row (type 0).
     */
    private List<MediaStoreItem> load() {
        // A TreeMap keeps the folders sorted by path, so headers appear in path order. Audio and
        // video from one folder share a group: audio rows come first in title order, then video
        // rows in title order.
        TreeMap<String, List<MediaStoreItem>> folders = new TreeMap<>();
        read(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, 1, folders);
        read(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, 2, folders);
        List<MediaStoreItem> items = new ArrayList<>();
        for (List<MediaStoreItem> folder : folders.values()) {
            MediaStoreItem header = new MediaStoreItem();
            // Lists are created only when an item is added to them, so every group has an element
            // 0. For /sdcard/Music/a.mp3 the header title is "Music", and its path is the first
            // file's path, not the folder's.
            header.title = new File(folder.get(0).path).getParentFile().getName();
            header.path = folder.get(0).path;
            items.add(header);
            items.addAll(folder);
        }
        return items;
    }

    private void read(Uri collection, int type, TreeMap<String, List<MediaStoreItem>> folders) {
        // try-with-resources closes the cursor. A null cursor ends the loop at once, and closing
        // is skipped for a null resource. Rows arrive sorted by title.
        try (Cursor cursor = app.getContentResolver().query(collection, COLUMNS, null, null, MediaStore.MediaColumns.TITLE)) {
            while (cursor != null && cursor.moveToNext()) {
                MediaStoreItem item = new MediaStoreItem();
                item.type = type;
                // The content URI is the collection URI with the row id appended; open hands this
                // URI to the viewing app.
                item.uri = ContentUris.withAppendedId(collection, cursor.getLong(0)).toString();
                item.path = cursor.getString(1);
                item.title = cursor.getString(2);
                item.duration = cursor.getLong(3);
                // Items are grouped by their file's parent directory path.
                folders.computeIfAbsent(new File(item.path).getParent(), f -> new ArrayList<>()).add(item);
            }
        }
    }

    private void open(MediaStoreItem item) {
        if (item == null || item.type == 0) return;
        // FLAG_GRANT_READ_URI_PERMISSION gives the app that handles the view intent read access to
        // this content URI.
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(item.uri)).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
    }
}
