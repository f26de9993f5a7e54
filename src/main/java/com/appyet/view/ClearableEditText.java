/*
 * Shows a clear icon at the chosen end of the field while it holds text and removes it when the
 * field is empty, by setting the icon as a compound drawable on each text change. A touch that
 * ends over the icon's area empties the field, notifies the listener if one is set, and consumes
 * the event. Every other touch goes to the normal edit handling.
 */
package com.appyet.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.core.content.ContextCompat;

/**
 * A text field with a clear icon at one end, shown while it holds text; a tap on the icon empties
 * it and tells the listener.
 */
public class ClearableEditText extends AppCompatEditText {
    public enum Location {LEFT, RIGHT}

    public interface Listener {
        void didClearText();
    }

    private Location location = Location.RIGHT;
    private Listener listener;
    private final Drawable clearIcon;

    public ClearableEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        clearIcon = ContextCompat.getDrawable(context, android.R.drawable.ic_menu_close_clear_cancel);
        // setCompoundDrawables draws a drawable with the bounds it already has, so they are set
        // once here to the icon's own size.
        clearIcon.setBounds(0, 0, clearIcon.getIntrinsicWidth(), clearIcon.getIntrinsicHeight());
        addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Runs on each edit, including the setText("") in onTouchEvent, which hides the
                // icon again.
                showClearIcon(s.length() > 0);
            }

            public void afterTextChanged(Editable s) {
            }
        });
    }

    public void setClearIconLocation(Location location) {
        this.location = location;
        // Redraws for the current text so the icon moves at once, without waiting for the next
        // edit.
        showClearIcon(length() > 0);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    private void showClearIcon(boolean visible) {
        Drawable icon = visible ? clearIcon : null;
        // Passing null on both sides when the field is empty removes the icon from both ends.
        setCompoundDrawables(location == Location.LEFT ? icon : null, null, location == Location.RIGHT ? icon : null, null);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP && length() > 0) {
            // The hit area is the icon's width plus the left padding, measured from whichever edge
            // holds the icon; e.g. a 48px icon with 16px padding in a 500px-wide field accepts x >
            // 436 at the right end.
            int size = clearIcon.getIntrinsicWidth() + getPaddingLeft();
            boolean onIcon = location == Location.LEFT ? event.getX() < size : event.getX() > getWidth() - size;
            if (onIcon) {
                setText("");
                if (listener != null) listener.didClearText();
                // Returning true keeps the tap from also moving the cursor or opening the
                // keyboard.
                return true;
            }
        }
        return super.onTouchEvent(event);
    }
}
