/*
 * Runs an in-app rating prompt in which the user first picks one of three reactions. Each pick is
 * saved as a rating of 1, 2 or 3 and swaps the chooser for a matching message. The two lower
 * choices reveal a contact box; its button starts an email flow through FeedbackDialog, or,
 * without a usable mail app, copies the contact code and opens a contact link. The top choice
 * reveals a box with rate and share buttons. The flags answered and contactShown, set by the
 * choice listeners, decide whether Later reschedules the prompt and whether sending feedback also
 * closes this dialog.
 */
package com.belrafen.notemanager;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.DialogFragment;

import com.belrafen.notemanager.utils.AppSettings;
import com.belrafen.notemanager.utils.NoteUtils;

import java.util.List;

public class RateAppDialog extends DialogFragment {
    Context context;
    Dialog dialog = null;
    View contentView;
    private TextView titleView;
    /**
     * Built lazily by getContactCode and then reused, so the code shown, copied and placed in the
     * email address is the same within one dialog instance.
     */
    private String contactCode = null;
    /**
     * Becomes true once any of the three choices is tapped; Later reschedules only while it is
     * false.
     */
    private boolean answered = false;
    /**
     * Set only by the two lower choices, which are the ones that reveal the contact box.
     */
    private boolean contactShown = false;

    private String getContactCode() {
        if (contactCode == null)
            contactCode = AppSettings.buildLicenseCode(getActivity());

        return contactCode;
    }

    @Override
    public void onDestroyView() {
        if (getDialog()!=null && getRetainInstance())
            getDialog().setDismissMessage(null);
        super.onDestroyView();
    }

    @Override
    public void onStart() {
        super.onStart();

        dialog = getDialog();
        if (dialog != null && dialog.getWindow() !=null) {
            // Touches outside do not close this dialog, so closing it takes one of its buttons or
            // the back key.
            dialog.setCanceledOnTouchOutside(false);
            dialog.getWindow().clearFlags(WindowManager.LayoutParams
                    .FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        context = requireContext();
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        contentView = View.inflate(context, R.layout.dialog_rate_app2, null);

        View contactButton;
        final TextView contact, contactCodeView;
        final TextView rateMsg;
        final View loveBox;
        final View chooserBox;
        View noChooser, okChooser, loveChooser;

        // Once today's stamp reaches the date NoteUtils derives from the stored rate offset, the
        // expectation line switches to the update text.
        if (AppSettings.todayStamp >= NoteUtils.offsetDateAsInt(AppSettings.rateDayOffset, 10, 2)) {
            TextView rateExpectations = contentView.findViewById(R.id.rate_expectations);
            rateExpectations.setText(R.string.dialog_rate_update);
        }

        // rating chooser/choices
        chooserBox = contentView.findViewById(R.id.dialog_rate_chooserbox);
        noChooser = contentView.findViewById(R.id.rate_expect_no);
        okChooser = contentView.findViewById(R.id.rate_expect_psha);
        loveChooser = contentView.findViewById(R.id.rate_expect_love);

        // texts and contact box
        rateMsg = contentView.findViewById(R.id.rate_msg);
        contact = contentView.findViewById(R.id.contact);
        contactCodeView = contentView.findViewById(R.id.contact_code);
        contactButton = contentView.findViewById(R.id.contact_button);
        loveBox = contentView.findViewById(R.id.rate_love_box);

        noChooser.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // titleView is assigned further down in this method, before the dialog is
                // returned, so it is set by the time any chooser can be tapped.
                RateAppDialog.this.titleView.setText(R.string.your_opinion_counts);
                chooserBox.setVisibility(View.GONE);
                rateMsg.setVisibility(View.VISIBLE);
                rateMsg.setText(R.string.rate_msg_no);
                contact.setVisibility(View.VISIBLE);
                contact.setText(R.string.contact_text_problem);
                contactButton.setVisibility(View.VISIBLE);
                // Saves rating 1, while the okay and love choices save 2 and 3.
                AppSettings.saveLastRating(context, 1);
                contactCodeView.setText(getString(R.string.contact_code, getContactCode()));
                RateAppDialog.this.answered = true;
                contactShown = true;
            }
        });
        okChooser.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RateAppDialog.this.titleView.setText(R.string.your_opinion_counts);
                chooserBox.setVisibility(View.GONE);
                rateMsg.setVisibility(View.VISIBLE);
                rateMsg.setText(R.string.rate_msg_ok);
                contact.setVisibility(View.VISIBLE);
                contact.setText(R.string.contact_text);
                contactButton.setVisibility(View.VISIBLE);
                AppSettings.saveLastRating(context, 2);
                contactCodeView.setText(getString(R.string.contact_code, getContactCode()));
                RateAppDialog.this.answered = true;
                contactShown = true;
            }
        });
        // The top choice shows the love box and the fight_fake view instead of the contact box,
        // and it leaves contactShown false.
        loveChooser.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RateAppDialog.this.titleView.setText(R.string.your_opinion_counts);
                chooserBox.setVisibility(View.GONE);
                rateMsg.setVisibility(View.VISIBLE);
                rateMsg.setText(R.string.rate_msg_love);
                loveBox.setVisibility(View.VISIBLE);
                contentView.findViewById(R.id.fight_fake).setVisibility(View.VISIBLE);
                AppSettings.saveLastRating(context, 3);
                RateAppDialog.this.answered = true;
            }
        });
        contactButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Activity activity = requireActivity();
                String url = "mailto:";
                // The contact code from getContactCode is embedded in the recipient address, so
                // each message carries it.
                String address = "examplesoft.apps+" + getContactCode() + "@mail.example";
                Uri uri = Uri.parse(url + address);
                Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
                intent.putExtra(Intent.EXTRA_SUBJECT,"Examplesoft " + activity.getString(R.string.app_name) + " 4.4.1");
                intent.putExtra(Intent.EXTRA_TEXT, activity.getString(R.string.contact_email_body));

                ComponentName emailApp = intent.resolveActivity(activity.getPackageManager());
                // A resolved handler counts only when it is not the platform fallback activity. A
                // device without a real mail app therefore takes the clipboard and link path
                // below.
                if (emailApp != null && !emailApp.getClassName().equals("com.android.fallback.Fallback")) {
                    FeedbackDialog feedbackDialog = new FeedbackDialog();
                    feedbackDialog.setEmailIntent(intent);
                    feedbackDialog.setCancelable(true);
                    feedbackDialog.show(requireActivity().getSupportFragmentManager(), "DialogEmailInstructions");
                    // This dialog closes behind the email instructions only after a lower choice;
                    // otherwise it stays open underneath them.
                    if (contactShown)
                        dismiss();
                } else {
                    // Without a usable mail app, the contact code is copied to the clipboard and
                    // then revealed in the dialog so it can be pasted on the contact page. A
                    // missing clipboard service skips only the copy.
                    ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                    if (clipboard !=null) {
                        ClipData clip = ClipData.newPlainText(getString(R.string.app_name), getContactCode());
                        clipboard.setPrimaryClip(clip);
                    }

                    Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                    browserIntent.setData(Uri.parse(getString(R.string.contact_link)));
                    // Opens the contact link when some app can view it; otherwise a long toast
                    // names the link.
                    if (browserIntent.resolveActivity(activity.getPackageManager()) !=null)
                        activity.startActivity(browserIntent);
                    else
                        Toast.makeText(activity, activity.getString(R.string.no_app_for_intent, getString(R.string.contact_link)), Toast.LENGTH_LONG).show();

                    contactCodeView.setVisibility(View.VISIBLE);
                }
            }
        });
        contentView.findViewById(R.id.dialog_feedback_button_share).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FeedbackShareDialog ShareDialog;
                try {
                    ShareDialog = new FeedbackShareDialog();
                    ShareDialog.setCancelable(true);
                    ShareDialog.show(requireActivity().getSupportFragmentManager(), "DialogOptions");
                }
                catch (IllegalStateException e) {
                    // nothing to do
                }
                dialog.dismiss();
            }
        });
        contentView.findViewById(R.id.dialog_feedback_button_rate).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Scheduling uses AppSettings.lastRating and happens before the store check, so
                // the next prompt date is set even when no store app opens.
                AppSettings.scheduleRateDate(context, AppSettings.lastRating);
                final String appPackageName = context.getPackageName(); // getPackageName() from Context or Activity object
                Intent rateIntent = new Intent(Intent.ACTION_VIEW);
                rateIntent.setData(Uri.parse("market://details?id=" + appPackageName));

                // The market URI is used only to probe for a handler. When at least one exists,
                // the data is switched to the web store page before starting; with none, nothing
                // opens and the dialog simply closes.
                List<ResolveInfo> list = context.getPackageManager().queryIntentActivities(rateIntent, 0);
                // only open the store page when a store app can handle it
                if (list != null && !list.isEmpty()) {
                    rateIntent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName));
                    startActivity(rateIntent);
                }

                dialog.dismiss();
            }
        });

        final TextView button = contentView.findViewById(R.id.dialog_button_negative);
        button.setText(R.string.later);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // After a choice the rating is already recorded, so Later schedules with 0 only
                // when nothing was picked.
                if (!answered)
                    AppSettings.scheduleRateDate(getContext(), 0);
                dialog.dismiss();
            }
        });
        // Later is the only stock button left, because the positive button is hidden.
        contentView.findViewById(R.id.dialog_button_positive).setVisibility(View.GONE);
        builder.setView(contentView);

        // The custom title holds titleView, whose text the chooser listeners replace, plus an icon
        // that is made visible here.
        ConstraintLayout titleDialog = (ConstraintLayout) View.inflate(getContext(), R.layout.dialog_title, null);
        titleView = (titleDialog.findViewById(R.id.dialog_title));
        titleView.setText(R.string.dialog_rate_app_title);
        ImageView icon = (titleDialog.findViewById(R.id.dialog_title_icon));
        icon.setImageResource(R.drawable.ic_feedback);
        icon.setVisibility(View.VISIBLE);
        builder.setCustomTitle(titleDialog);

        return builder.create();
    }
}
