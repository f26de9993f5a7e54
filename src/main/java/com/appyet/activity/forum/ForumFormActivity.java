/*
 * Base for forum form screens with three text fields and a submit button. onCreate reads the
 * module id, binds the fields and calls setUp. The button runs submit in a BackgroundTask, and the
 * result decides whether onSubmitted runs or an error toast appears.
 */
package com.appyet.activity.forum;

import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.appyet.context.ApplicationContext;
import com.complete.christian.news.R;

import app.core.common.BackgroundTask;
import app.core.helper.ThemeHelper;
import app.core.util.ErrorLogger;
import app.service.ForumService;

/**
 * A forum screen that sends a short form to the forum (signing in, a new topic, a new message):
 * the server's answer either ends the screen or is shown as a toast.
 */
public abstract class ForumFormActivity extends AppCompatActivity {
    protected ApplicationContext app;
    protected long moduleId;
    protected EditText first;
    protected EditText second;
    protected EditText third;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app = (ApplicationContext) getApplicationContext();
        // Without the extra the id is 0.
        moduleId = getIntent().getLongExtra("ARG_MODULE_ID", 0);
        setContentView(R.layout.forum_form);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        ThemeHelper.apply(this);
        first = findViewById(R.id.form_first);
        second = findViewById(R.id.form_second);
        third = findViewById(R.id.form_third);
        Button submit = findViewById(R.id.form_submit);
        submit.setOnClickListener(v -> new SubmitTask().execute());
        // Runs after the fields are found, so subclasses can set hints and visibility on them.
        setUp(submit);
    }

    /**
     * Titles the screen and labels its fields and button.
     */
    protected abstract void setUp(Button submit);

    /**
     * Called from the background task; any exception is logged and ends as the standard error
     * toast.
     */
    protected abstract ForumService.ActionResult submit() throws Exception;

    /**
     * Called only after a result whose success flag is set.
     */
    protected abstract void onSubmitted();

    private class SubmitTask extends BackgroundTask<Void, Void, ForumService.ActionResult> {
        @Override
        public ForumService.ActionResult doInBackground(Void... params) {
            try {
                // A thrown error and a null result both end as null here, which onPostExecute
                // shows as the standard error message.
                return submit();
            } catch (Exception ex) {
                ErrorLogger.log(ex);
                return null;
            }
        }

        @Override
        public void onPostExecute(ForumService.ActionResult result) {
            if (result != null && result.success) {
                onSubmitted();
            } else {
                // The server's own message wins; a failed result without one, or no result at all,
                // shows the standard error.
                String message = result != null && result.errorMessage != null ? result.errorMessage
                        : getString(R.string.standard_error_message);
                Toast.makeText(ForumFormActivity.this, message, Toast.LENGTH_LONG).show();
            }
        }
    }
}
