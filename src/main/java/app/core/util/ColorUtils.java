package app.core.util;

import android.graphics.Color;

public class ColorUtils {
    /**
     * The text colour that reads on the given background: white (-1) on dark colours, black on
     * light ones, judged by perceived brightness.
     */
    public static int getForegroundColor(int backgroundColor) {
        double brightness = 0.299 * Color.red(backgroundColor) + 0.587 * Color.green(backgroundColor)
                + 0.114 * Color.blue(backgroundColor);
        return brightness < 160 ? Color.WHITE : Color.BLACK;
    }

    public static int getForegroundColor(String backgroundColor) {
        return getForegroundColor(Color.parseColor(backgroundColor));
    }

    /**
     * Moves each channel towards black by the fraction given, 0.20 giving 80% of the colour.
     */
    public static int darken(int color, double fraction) {
        return Color.argb(Color.alpha(color), (int) (Color.red(color) * (1 - fraction)),
                (int) (Color.green(color) * (1 - fraction)), (int) (Color.blue(color) * (1 - fraction)));
    }
}
