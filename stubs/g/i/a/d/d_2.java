package g.i.a.d;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.util.List;

/**
 * Stand-in for a bottom-sheet menu library that no registry serves, under the names the app
 * calls: a view that lists a menu resource's entries, one row each, and hands a tapped entry to
 * the listener.
 */
public class d_2 extends LinearLayout {
    /** How the entries are laid out; only a list is needed. */
    public enum c_2 {LIST}

    /** Receives the tapped entry. */
    public interface d_3 {
        boolean onMenuItemClick(MenuItem menuItem);
    }

    private final d_3 listener;
    private final boolean dark;

    public d_2(Context context, c_2 style, CharSequence title, d_3 listener, boolean dark) {
        super(context);
        setOrientation(VERTICAL);
        this.listener = listener;
        this.dark = dark;
        if (title != null) addView(row(title));
    }

    /**
     * Lists the entries of the menu resource, leaving out those whose ids are given; a disabled
     * entry is a label that takes no taps.
     */
    public void g(int menuRes, List<Integer> excludedIds) {
        Menu menu = new PopupMenu(getContext(), this).getMenu();
        new MenuInflater(getContext()).inflate(menuRes, menu);
        for (int i = 0; i < menu.size(); i++) {
            final MenuItem item = menu.getItem(i);
            if (excludedIds.contains(item.getItemId()) || !item.isVisible()) continue;
            TextView row = row(item.getTitle());
            row.setId(item.getItemId());
            if (item.isEnabled()) row.setOnClickListener(v -> listener.onMenuItemClick(item));
            addView(row);
        }
    }

    private TextView row(CharSequence text) {
        TextView row = new TextView(getContext());
        row.setText(text);
        row.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        row.setTextColor(dark ? Color.WHITE : Color.BLACK);
        row.setGravity(Gravity.CENTER_VERTICAL);
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics());
        row.setPadding(padding, padding, padding, padding);
        return row;
    }
}
