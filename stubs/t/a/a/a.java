package t.a.a;

import android.view.View;

/**
 * Stand-in for a badge library that no registry serves, under the names the app calls: the badge
 * shown on a view.
 */
public interface a {
    /** Text colour. */
    a a(int color);

    /** Binds the badge onto the target view. */
    a b(View target);

    /** Shows the text; an empty text hides the badge. */
    a c(String text);

    /** Background colour. */
    a d(int color);

    /** Hides the badge. */
    void e(boolean animate);
}
