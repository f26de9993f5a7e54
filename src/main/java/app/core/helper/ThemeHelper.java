/*
 * Wraps the shipped MetadataTheme and turns its colour strings into colour ints on every call,
 * caching nothing. Instances answer the dark flag and the primary and badge colours, and style a
 * snackbar. The static apply reaches the app's shared instance through
 * ApplicationContext.themeManager and paints an AppCompat activity's bars. Text colours come from
 * ColorUtils.getForegroundColor, so text keeps contrast on whatever background the theme sets.
 */
package app.core.helper;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.appyet.context.ApplicationContext;
import com.appyet.metadata.MetadataTheme;
import com.complete.christian.news.R;
import com.google.android.material.snackbar.Snackbar;

import app.core.util.ColorUtils;

/**
 * The theme of the shipped data: light or dark, and the colours of the bars, buttons and badges.
 */
public class ThemeHelper {
    private final MetadataTheme theme;

    public ThemeHelper(MetadataTheme theme) {
        this.theme = theme;
    }

    public boolean isDarkTheme() {
        return theme.IsDark;
    }

    public MetadataTheme getThemeConfig() {
        return theme;
    }

    /**
     * Color.parseColor reads forms such as #RRGGBB or #AARRGGBB and throws
     * IllegalArgumentException on text it cannot read.
     */
    public int getPrimaryColor() {
        return Color.parseColor(theme.PrimaryColor);
    }

    public int getBadgeBackgroundColor() {
        return Color.parseColor(theme.BadgeBgColor);
    }

    public int getBadgeTextColor() {
        return Color.parseColor(theme.BadgeTextColor);
    }

    public void styleSnackbar(Snackbar snackbar) {
        snackbar.getView().setBackgroundColor(getPrimaryColor());
        TextView text = snackbar.getView().findViewById(com.google.android.material.R.id.snackbar_text);
        text.setTextColor(ColorUtils.getForegroundColor(getPrimaryColor()));
    }

    /**
     * Colours the activity's action bar from the theme, and its title to read on it.
     */
    public static void apply(Activity activity) {
        ThemeHelper themeManager = ((ApplicationContext) activity.getApplicationContext()).themeManager;
        // Activities that are not AppCompat are left unstyled, because the support action bar used
        // below exists only there.
        if (!(activity instanceof AppCompatActivity)) return;
        int color = Color.parseColor(themeManager.getThemeConfig().ActionBarBgColor);
        ActionBar actionBar = ((AppCompatActivity) activity).getSupportActionBar();
        if (actionBar != null) actionBar.setBackgroundDrawable(new ColorDrawable(color));
        View toolbar = activity.findViewById(R.id.toolbar);
        // For example, #1976D2 has brightness 0.299·25 + 0.587·118 + 0.114·210 ≈ 101. That is
        // below 160, so the title turns white.
        if (toolbar instanceof Toolbar) ((Toolbar) toolbar).setTitleTextColor(ColorUtils.getForegroundColor(color));
    }
}
