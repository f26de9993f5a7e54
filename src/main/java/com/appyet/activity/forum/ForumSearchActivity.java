/*
 * Shows a forum module's topics for a search query handed in by the launching intent, using a
 * topic fragment set to search mode. The query also becomes the screen title, and a chosen topic's
 * share address goes to the system as a view intent.
 */
package com.appyet.activity.forum;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.appyet.context.ApplicationContext;
import com.complete.christian.news.R;

import app.config.types.DisplayMode;
import app.core.data.forum.ForumItem;
import app.core.helper.ThemeHelper;
import app.forum.browse.ForumTopicFragment;
import app.service.ForumService;

/**
 * The topics of a forum module that match a submitted query.
 */
public class ForumSearchActivity extends AppCompatActivity implements ForumTopicFragment.OnTopicSelectedListener {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forum_search);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        ThemeHelper.apply(this);
        String query = getIntent().getStringExtra("ARG_SEARCH_QUERY");
        setTitle(query);
        // Only on a first start: after recreation the fragment manager restores the fragment, and
        // adding it again would stack a second one.
        if (savedInstanceState == null) {
            Bundle args = new Bundle();
            // A missing module id extra passes 0.
            args.putLong("ARG_MODULE_ID", getIntent().getLongExtra("ARG_MODULE_ID", 0));
            args.putString("ARG_SEARCH_QUERY", query);
            args.putSerializable("ARG_DISPLAY_MODE", DisplayMode.Search);
            ForumTopicFragment fragment = new ForumTopicFragment();
            fragment.setArguments(args);
            getSupportFragmentManager().beginTransaction().replace(R.id.forum_search_frame, fragment).commit();
        }
    }

    /**
     * A topic opens at its page on the forum's site.
     */
    @Override
    public void onTopicSelected(Long moduleId, String forumId, String topicId) {
        ApplicationContext app = (ApplicationContext) getApplicationContext();
        // The title and announcement flag come from the forum session's selected item, so that
        // item must be set to the tapped topic before this runs.
        ForumItem item = app.forumSession.selectedItem;
        app.openUrl(ForumService.buildShareUrl(app.forumService.getForumModule(moduleId), topicId, item.title, forumId, item.announcement));
    }
}
