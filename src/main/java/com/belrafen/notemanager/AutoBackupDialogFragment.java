/*
 * Shows a confirmation dialog about automatic backup and reports acceptance to the hosting
 * context. The message it shows depends on flags in AppSettings. The host must implement
 * AutoBackupDialogListener, which onAttach checks. onStart stores the shown dialog in a field that
 * both buttons use to dismiss it. Accepting writes two boolean settings and then calls the
 * listener; choosing later only dismisses.
 */
package com.belrafen.notemanager;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.DialogFragment;
import androidx.appcompat.app.AlertDialog;

import com.belrafen.notemanager.utils.AppSettings;

public class AutoBackupDialogFragment extends DialogFragment {
    /**
     * Set in onStart, which runs before any button can be tapped, so the click handlers can
     * dismiss through it.
     */
    private Dialog dialog = null;
    private AutoBackupDialogListener listener;
    @Override
    public void onDestroyView() {
        // With a retained instance, clearing the dismiss message stops the dialog from being
        // dismissed when its view is torn down and rebuilt, as on a configuration change.
        if (getDialog() != null && getRetainInstance())
            getDialog().setDismissMessage(null);
        super.onDestroyView();
    }
    @Override
    public void onStart() {
        super.onStart();
        dialog = getDialog();
        if (dialog != null && dialog.getWindow() != null) {
            dialog.setCanceledOnTouchOutside(true);
            // Clearing these flags lets the dialog window take focus and work with the input
            // method.
            dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        }
    }
    @Override
     public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The host context itself is the listener, so a host that does not implement the
            // interface fails here at attach time rather than at the first tap.
            listener = (AutoBackupDialogListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement NoticeDialogListener");
        }
    }
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Context context = requireContext();
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        View view = View.inflate(context, R.layout.dialog_confirm, null);
        TextView dialog_msg = view.findViewById(R.id.dialog_confirm_msg);
        // deleteOldVersionBackup takes priority over backupOverdue, and the default text shows
        // only when both are false.
        if (AppSettings.deleteOldVersionBackup)
            dialog_msg.setText(R.string.dialog_autobackup_change);
        else if (AppSettings.backupOverdue) {
            // Marks the backup as deferred as soon as the dialog is built, whether or not the user
            // then taps a button.
            AppSettings.backupDeferred = true;
            dialog_msg.setText(R.string.dialog_autobackup_connection);
        }
        else
            dialog_msg.setText(R.string.dialog_autobackup_msg);
        dialog_msg.setTextSize(TypedValue.COMPLEX_UNIT_PX, AppSettings.text16Px);
        TextView cancelButton = view.findViewById(R.id.dialog_button_negative);
        cancelButton.setText(R.string.later);
        cancelButton.setOnClickListener(v -> {
            dialog.dismiss();
        });
        TextView okButton = view.findViewById(R.id.dialog_button_positive);
        okButton.setText(R.string.check);
        okButton.setOnClickListener(v -> {
            // Both settings are written before the listener runs, so the host sees them already
            // saved.
            AppSettings.saveBooleanSetting(getContext(),
                    17, true);
            AppSettings.saveBooleanSetting(getContext(),
                    18, true);
            listener.onReminderSaved(AutoBackupDialogFragment.this);
            dialog.dismiss();
        });
        builder.setView(view);
        ViewGroup title_layout = (ConstraintLayout) View.inflate(getContext(), R.layout.dialog_title, null);
        TextView title = title_layout.findViewById(R.id.dialog_title);
        title.setText(R.string.dialog_autobackup_title);
        ImageView title_icon = title_layout.findViewById(R.id.dialog_title_icon);
        title_icon.setImageResource(R.drawable.ic_sync_cloud);
        title_icon.setVisibility(View.VISIBLE);
        builder.setCustomTitle(title_layout);
        return builder.create();
    }
    public interface AutoBackupDialogListener {
        void onReminderSaved(DialogFragment dialog);
    }
}
