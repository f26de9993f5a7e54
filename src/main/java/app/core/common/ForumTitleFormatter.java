package app.core.common;

import android.content.Context;
import android.text.Html;

public class ForumTitleFormatter {
    /**
     * Titles come from feeds and forums with HTML entities and stray spaces; this gives the plain
     * text the action bar shows.
     */
    public static String format(Context context, String title) {
        if (title == null) return "";
        return Html.fromHtml(title).toString().trim();
    }
}
