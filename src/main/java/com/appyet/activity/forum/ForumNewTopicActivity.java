/*
 * Turns the shared two-field form into a new-topic form: a subject and message hint, a post
 * button, and the forum id read from the launching intent's ARG_FORUM_ID extra.
 */
package com.appyet.activity.forum;

import android.widget.Button;

import com.complete.christian.news.R;

import app.service.ForumService;

/**
 * Posts a new topic to a forum; result code 1 tells the topic list to reload.
 */
public class ForumNewTopicActivity extends ForumFormActivity {
    @Override
    protected void setUp(Button submit) {
        setTitle(R.string.new_thread);
        first.setHint(R.string.subject);
        second.setHint(R.string.message);
        submit.setText(R.string.post);
    }

    @Override
    protected ForumService.ActionResult submit() throws Exception {
        // A missing ARG_FORUM_ID extra passes null as the forum id.
        return app.forumService.newTopic(moduleId, getIntent().getStringExtra("ARG_FORUM_ID"),
                first.getText().toString(), second.getText().toString());
    }

    @Override
    protected void onSubmitted() {
        setResult(1);
        finish();
    }
}
