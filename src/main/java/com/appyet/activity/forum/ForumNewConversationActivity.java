/*
 * Collects recipients, subject and message for a new conversation, and returns result code 1 when
 * the forum accepts it.
 */
package com.appyet.activity.forum;

import android.view.View;
import android.widget.Button;

import com.complete.christian.news.R;

import java.util.ArrayList;
import java.util.List;

import app.service.ForumService;

/**
 * Sends a new private conversation to other forum users; result code 1 tells the list to reload.
 */
public class ForumNewConversationActivity extends ForumFormActivity {
    @Override
    protected void setUp(Button submit) {
        setTitle(R.string.new_conversation);
        first.setHint(R.string.recipients);
        second.setHint(R.string.subject);
        third.setHint(R.string.message);
        // The message needs the third field, which this form makes visible.
        third.setVisibility(View.VISIBLE);
        submit.setText(R.string.send);
    }

    @Override
    protected ForumService.ActionResult submit() throws Exception {
        List<String> recipients = new ArrayList<>();
        // Names are split on commas and trimmed, and blank ones are dropped, so "a, , b " gives
        // [a, b].
        for (String name : first.getText().toString().split(",")) if (!name.trim().isEmpty()) recipients.add(name.trim());
        return app.forumService.newConversation(moduleId, recipients, second.getText().toString(), third.getText().toString());
    }

    @Override
    protected void onSubmitted() {
        setResult(1);
        finish();
    }
}
