/*
 * Shows a message asking the user to send feedback by email and, on OK, opens a chooser for an
 * email intent. The intent is either one passed earlier through setEmailIntent or one built on the
 * first OK from the license code, the app name and a body string. The built intent is kept in the
 * field, so it is reused if OK runs again on this instance. onStart fetches the dialog used for
 * dismissal, makes it focusable, and stops outside touches from cancelling it.
 */
package com.belrafen.notemanager;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.DialogFragment;

import com.belrafen.notemanager.utils.AppSettings;

public class FeedbackDialog extends DialogFragment {

    Dialog dialog = null;
    /**
     * Optional: when it is left null, the OK handler builds and stores a default.
     */
    Intent emailIntent = null;
    Context context;

    @Override
    public void onDestroyView() {
        if (getDialog() != null && getRetainInstance()) {
            getDialog().setDismissMessage(null);
        }
        super.onDestroyView();
    }

    @Override
    public void onStart() {
        super.onStart();
        dialog = getDialog();
        if (dialog != null) {
            if (dialog.getWindow() != null) {
                dialog.setCanceledOnTouchOutside(false);
                dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
            }
        }
    }

    void setEmailIntent(Intent intent) {
        emailIntent = intent;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        context = requireContext();

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        View dialogView = View.inflate(context, R.layout.dialog_confirm, null);
        TextView tv = dialogView.findViewById(R.id.dialog_confirm_msg);
        // The message format gets two arguments: the app name, and a fixed release string that
        // also appears in the email subject.
        String msg = getString(R.string.dialog_contact_email_text, new Object[]{getString(R.string.app_name), "4.4.1"});
        tv.setText(msg);

        // The confirm layout is reused with its Cancel button hidden, leaving OK as the only
        // button.
        dialogView.findViewById(R.id.dialog_button_negative).setVisibility(View.GONE);
        TextView buttonOK = dialogView.findViewById(R.id.dialog_button_positive);
        buttonOK.setText(android.R.string.ok);
        buttonOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Activity activity = requireActivity();
                // The default intent uses ACTION_SENDTO with a mailto URI, so only apps that
                // handle mailto links are offered. The recipient address embeds the license code
                // from AppSettings.
                if (emailIntent == null) {
                    String license = AppSettings.buildLicenseCode(activity);
                    String[] recipients = new String[]{"examplesoft.apps+" + license + "@mail.example"};
                    Uri uri = Uri.parse("mailto:" + recipients[0]);
                    emailIntent = new Intent(Intent.ACTION_SENDTO, uri);
                    emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Examplesoft " + activity.getString(R.string.app_name) + " 4.4.1");
                    emailIntent.putExtra(Intent.EXTRA_TEXT, activity.getString(R.string.contact_email_body));
                }
                // Wrapping the intent in createChooser lets the user pick the email app each time.
                // The dialog closes right after the chooser is started.
                activity.startActivity(Intent.createChooser(emailIntent, activity.getString(R.string.contact_email_chooser)));
                dialog.dismiss();
            }
        });
        builder.setView(dialogView);

        ViewGroup dialogTitle = (ConstraintLayout) View.inflate(getContext(), R.layout.dialog_title, null);
        TextView tvDialogTitle = dialogTitle.findViewById(R.id.dialog_title);
        tvDialogTitle.setText(R.string.contact_email_chooser);
        // The shared title layout has an icon view, which is made visible here with the feedback
        // icon.
        ImageView dialogTitleIcon = dialogTitle.findViewById(R.id.dialog_title_icon);
        dialogTitleIcon.setImageResource(R.drawable.ic_feedback);
        dialogTitleIcon.setVisibility(View.VISIBLE);
        builder.setCustomTitle(dialogTitle);

        return builder.create();
    }
}
