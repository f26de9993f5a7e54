package t.a.a;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * Stand-in for the badge library's badge view (not served by any registry), written from the
 * app's calls: a small rounded label that is bound over a target view by wrapping the target in a
 * frame and drawing the label in a corner of it (or at the gravity given).
 */
public class e_2 extends AppCompatTextView implements a {
    private final GradientDrawable background = new GradientDrawable();
    private int gravity = Gravity.TOP | Gravity.END;

    public e_2(Context context) {
        super(context);
        background.setCornerRadius(px(10, true));
        background.setColor(0xFFD32F2F);
        setBackground(background);
        setTextColor(0xFFFFFFFF);
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
        setGravity(Gravity.CENTER);
        setMinWidth((int) px(20, true));
        setPadding((int) px(5, true), 0, (int) px(5, true), 0);
        setVisibility(GONE);
    }

    private float px(float value, boolean isDp) {
        return isDp ? TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics()) : value;
    }

    /** Padding around the text. */
    public a z(int padding, boolean isDp) {
        int p = (int) px(padding, isDp);
        setPadding(p, p, p, p);
        return this;
    }

    /** Where on the target the badge sits (a Gravity value). */
    public a h(int gravity, boolean isDp) {
        this.gravity = gravity;
        applyGravity();
        return this;
    }

    /** With or without a shadow. */
    public a g(boolean showShadow) {
        setElevation(showShadow ? px(2, true) : 0);
        return this;
    }

    /** Offset from the badge's place. */
    public a f(int x, int y, boolean isDp) {
        setTranslationX(px(x, isDp));
        setTranslationY(px(y, isDp));
        return this;
    }

    @Override
    public a a(int color) {
        setTextColor(color);
        return this;
    }

    @Override
    public a d(int color) {
        background.setColor(color);
        return this;
    }

    @Override
    public a b(View target) {
        ViewGroup parent = (ViewGroup) target.getParent();
        FrameLayout frame = new FrameLayout(getContext());
        if (parent != null) {
            int index = parent.indexOfChild(target);
            ViewGroup.LayoutParams params = target.getLayoutParams();
            parent.removeView(target);
            parent.addView(frame, index, params);
        }
        frame.addView(target, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        frame.addView(this, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        applyGravity();
        return this;
    }

    private void applyGravity() {
        if (getLayoutParams() instanceof FrameLayout.LayoutParams) {
            ((FrameLayout.LayoutParams) getLayoutParams()).gravity = gravity;
            requestLayout();
        }
    }

    @Override
    public a c(String text) {
        setText(text);
        setVisibility(text == null || text.isEmpty() ? GONE : VISIBLE);
        return this;
    }

    @Override
    public void e(boolean animate) {
        setVisibility(GONE);
    }
}
