/*
 * Shows a single-choice dialog whose labels come from layout_entries and whose stored values come
 * from layout_values, matched index for index. After newInstance, the caller sets moduleId, module
 * and layoutListener directly as fields before showing the dialog. A pick writes the value to the
 * database, passes it to the listener and closes the dialog; onDismiss then forwards the dismissal
 * to any dismiss listener.
 */
package app.feed;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.appyet.context.ApplicationContext;
import com.appyet.data.Module;
import com.complete.christian.news.R;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.util.Arrays;

/**
 * The layout chooser of an article list: the module's layout is checked; a choice is stored on the
 * module's row and handed to the listener.
 */
public class PlayerSpeedFragment extends DialogFragment {
    public interface PlayerSpeedListener {
        void onLayoutSelected(String layout);
    }

    public Long moduleId;
    public Module module;
    /**
     * Must be set before the user picks an entry, because it is called without a null check.
     */
    public PlayerSpeedListener layoutListener;
    private DialogInterface.OnDismissListener dismissListener;

    public static PlayerSpeedFragment newInstance() {
        return new PlayerSpeedFragment();
    }

    public void setDismissListener(DialogInterface.OnDismissListener listener) {
        dismissListener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final String[] layouts = getResources().getStringArray(R.array.layout_values);
        // indexOf returns -1 when the stored layout is not among the values, and -1 checks no
        // item, the same as a null module. With values {"list","card"} and the layout "card", item
        // 1 is checked.
        int checked = module == null ? -1 : Arrays.asList(layouts).indexOf(module.getLayout());
        return new MaterialAlertDialogBuilder(requireActivity())
                .setTitle(R.string.layout)
                .setSingleChoiceItems(R.array.layout_entries, checked, (dialog, which) -> {
                    ((ApplicationContext) requireContext().getApplicationContext()).db.setModuleLayout(moduleId, layouts[which]);
                    layoutListener.onLayoutSelected(layouts[which]);
                    // dismiss leads to onDismiss, which passes the event on to dismissListener.
                    dismiss();
                })
                .create();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Called after the base class has handled the dismissal; with no listener set, nobody is
        // told.
        if (dismissListener != null) dismissListener.onDismiss(dialog);
    }
}
