/*
 * Turns the shared two-field form into a sign-in form with a masked password field, and sends the
 * user name and password for the module to the forum service.
 */
package com.appyet.activity.forum;

import android.text.InputType;
import android.widget.Button;

import com.complete.christian.news.R;

import app.service.ForumService;

/**
 * Signs the user in to a forum module's forum; the session is kept for the module.
 */
public class ForumSignInActivity extends ForumFormActivity {
    @Override
    protected void setUp(Button submit) {
        setTitle(R.string.sign_in);
        first.setHint(R.string.user_name);
        second.setHint(R.string.password);
        // The password variation masks the typed characters.
        second.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        submit.setText(R.string.sign_in);
    }

    @Override
    protected ForumService.ActionResult submit() throws Exception {
        return app.forumService.signIn(moduleId, first.getText().toString(), second.getText().toString());
    }

    @Override
    protected void onSubmitted() {
        // Closes with no result code set, unlike the new-topic form, which returns 1.
        finish();
    }
}
