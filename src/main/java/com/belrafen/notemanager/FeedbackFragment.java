/*
 * Drives a feedback screen where the user picks one of three ratings and is then offered ways to
 * get in touch. Each rating handler hides the chooser, shows a message and the contact controls,
 * and saves the rating (1, 2 or 3) through AppSettings. onResume redraws the screen from
 * AppSettings.lastRating, so a returning user sees the post-rating state. The contact button sends
 * a mailto intent carrying a per-install contact code when a mail app can take it. Otherwise it
 * copies the code to the clipboard and opens a contact link. setActivity must run before the view
 * is used, because the listeners and getContactCode use activity and accentColor.
 */
package com.belrafen.notemanager;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.belrafen.notemanager.utils.AppSettings;

import java.util.List;

public class FeedbackFragment extends Fragment {

    /**
     * Resolved from the theme in setActivity and applied to the report-bug text on each onResume.
     */
    private int accentColor;
    private View feedbackChooser;
    private TextView rateMsg;
    private TextView contactLabel;
    private TextView contactCode;
    private View contactButton;
    private View loveBox;
    private TextView reportBug;
    /**
     * Stays null until setActivity. Only the contact button checks for null; the other handlers
     * dereference it directly.
     */
    private ActivityConfigFrame activity = null;
    private int tapCount = 0;

    /**
     * Built on first use so the label, the mail address and the clipboard all show the same code.
     */
    private String contactCodeCache = null;

    private String getContactCode()
    {
        // Computed once per fragment instance; later calls return the cached string even if the
        // settings behind it change.
        if(contactCodeCache == null)
            contactCodeCache = AppSettings.buildLicenseCode(activity);
        return contactCodeCache;
    }

    public void setActivity(ActivityConfigFrame parentActivity)
    {
        activity = parentActivity;
        accentColor = AppSettings.resolveAttrColor(activity, R.attr.themeColorAccent);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View layout = inflater.inflate(R.layout.frag_config_feedback, container, false);
        ((TextView) layout.findViewById(R.id.app_version)).setText(getString(R.string.app_version, "4.4.1"));
        // Looks up the same view that was just given its text, this time to attach the click
        // handlers.
        TextView appVersionView = layout.findViewById(R.id.app_version);
        appVersionView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        });
        appVersionView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if(tapCount==7)
                {
                    AppSettings.savePackValue(activity, "p_nm_pack4", "Promo_code");
                    Toast.makeText(getActivity(), R.string.premium_title_pack, Toast.LENGTH_SHORT).show();
                }
                return true;
            }
        });

        feedbackChooser = layout.findViewById(R.id.feedback_rate_chooserbox);
        final View rateExpNo = layout.findViewById(R.id.rate_expect_no);
        final View rateExpOk = layout.findViewById(R.id.rate_expect_psha);
        final View rateExpLove = layout.findViewById(R.id.rate_expect_love);
        rateMsg = layout.findViewById(R.id.rate_msg);
        contactLabel = layout.findViewById(R.id.contact);
        contactCode = layout.findViewById(R.id.contact_code);
        contactButton = layout.findViewById(R.id.contact_button);
        loveBox = layout.findViewById(R.id.rate_love_box);

        // Shared by the "no" rating and the report-bug link, so both lead to the same
        // problem-report state and save rating 1.
        View.OnClickListener reportProblem = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                feedbackChooser.setVisibility(View.GONE);
                rateMsg.setVisibility(View.VISIBLE);
                rateMsg.setText(R.string.rate_msg_no);
                contactLabel.setVisibility(View.VISIBLE);
                contactLabel.setText(R.string.contact_text_problem);
                contactButton.setVisibility(View.VISIBLE);
                AppSettings.saveLastRating(activity, 1);
                contactCode.setText(getString(R.string.contact_code, getContactCode()));
            }
        };
        rateExpNo.setOnClickListener(reportProblem);
        reportBug = layout.findViewById(R.id.rate_report_bug);
        reportBug.setOnClickListener(reportProblem);

        rateExpOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                feedbackChooser.setVisibility(View.GONE);
                rateMsg.setVisibility(View.VISIBLE);
                rateMsg.setText(R.string.rate_msg_ok);
                contactLabel.setVisibility(View.VISIBLE);
                contactLabel.setText(R.string.contact_text);
                contactButton.setVisibility(View.VISIBLE);
                // Rating 2 shows the same contact controls as a problem report, but with the
                // neutral message and contact text.
                AppSettings.saveLastRating(activity, 2);
                contactCode.setText(getString(R.string.contact_code, getContactCode()));
            }
        });
        rateExpLove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                feedbackChooser.setVisibility(View.GONE);
                rateMsg.setVisibility(View.VISIBLE);
                rateMsg.setText(R.string.rate_msg_love);
                // Only this rating shows the love box; onResume shows it again when the saved
                // rating is 3.
                loveBox.setVisibility(View.VISIBLE);
                contactLabel.setVisibility(View.VISIBLE);
                contactLabel.setText(R.string.contact_text);
                contactButton.setVisibility(View.VISIBLE);
                contactCode.setText(getString(R.string.contact_code, getContactCode()));
                AppSettings.saveLastRating(activity, 3);
            }
        });

        contactButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (activity != null) {

                    // The contact code goes into the address after a plus sign, so each mail
                    // carries the code without the user typing it.
                    String mailto = "examplesoft+" + getContactCode() + "@mail.example";
                    Uri uri = Uri.parse("mailto:" + mailto);
                    Intent intent = new Intent(Intent.ACTION_SENDTO, uri);

                    intent.putExtra(Intent.EXTRA_SUBJECT, "Examplesoft " +
                            activity.getString(R.string.app_name) + " 4.4.1");
                    intent.putExtra(Intent.EXTRA_TEXT, activity.getString(R.string.contact_email_body));

                    ComponentName emailApp = intent.resolveActivity(activity.getPackageManager());
                    // Treats the platform's fallback activity as if no mail app were found, so
                    // that case takes the clipboard path below.
                    if (emailApp != null && !emailApp.getClassName().equals("com.android.fallback.Fallback")) {
                        // The intent is handed to FeedbackDialog, which is left to start it; this
                        // handler does not start the mail app itself.
                        FeedbackDialog dialog = new FeedbackDialog();
                        dialog.setEmailIntent(intent);
                        dialog.setCancelable(true);
                        dialog.show(activity.getSupportFragmentManager(), "DialogEmailInstructions");
                    } else {
                        // Without a mail app, the code is copied to the clipboard before the
                        // contact link opens, so the user can paste it there.
                        ClipboardManager clipboard = ((ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE));
                        if (clipboard != null) {
                            String app = getString(R.string.app_name);
                            ClipData clip = ClipData.newPlainText(app, getContactCode());
                            clipboard.setPrimaryClip(clip);
                        }
                        Intent idIntent = new Intent(Intent.ACTION_VIEW);
                        idIntent.setData(Uri.parse(getString(R.string.contact_link)));
                        if (idIntent.resolveActivity(activity.getPackageManager()) != null)
                            activity.startActivity(idIntent);
                        else
                            Toast.makeText(activity, activity.getString(R.string.no_app_for_intent, getString(R.string.contact_link)), Toast.LENGTH_LONG).show();

                        // Shows the code on screen as well, so it stays visible after the
                        // clipboard copy or a failed link.
                        contactCode.setVisibility(View.VISIBLE);
                    }
                }
            }
        });

        layout.findViewById(R.id.dialog_feedback_button_share).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // An IllegalStateException from showing the dialog is swallowed, so the tap simply
                // does nothing in that case.
                try {
                    FeedbackShareDialog dialog = new FeedbackShareDialog();
                    dialog.setCancelable(true);
                    dialog.show(activity.getSupportFragmentManager(), "DialogOptions");
                } catch (IllegalStateException ignored) {
                }
            }
        });

        layout.findViewById(R.id.dialog_feedback_button_rate).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Scheduled before the store check, so the rate date is recorded even when no
                // store app is found.
                AppSettings.scheduleRateDate(activity, AppSettings.lastRating);
                Intent rateApp = new Intent(Intent.ACTION_VIEW);
                rateApp.setData(Uri.parse("market://details?id=" + activity.getPackageName()));
                List<ResolveInfo> list = activity.getPackageManager().queryIntentActivities(rateApp, 0);
                // Opens the store page only when a market app can handle it
                if (list != null && !list.isEmpty()) {
                    // The intent is checked against the market scheme, but the intent that is
                    // started carries the https store link instead.
                    rateApp.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + activity.getPackageName()));
                    activity.startActivity(rateApp);
                }
            }
        });

        return layout;
    }

    @Override
    public void onResume() {
        super.onResume();
        // A rating of 0 means none was chosen yet, so the screen goes back to the chooser with
        // every follow-up view hidden.
        if (AppSettings.lastRating == 0) {
            feedbackChooser.setVisibility(View.VISIBLE);
            rateMsg.setVisibility(View.GONE);
            loveBox.setVisibility(View.GONE);
            contactLabel.setVisibility(View.GONE);
            contactButton.setVisibility(View.GONE);
            contactCode.setVisibility(View.GONE);
        } else {
            // After a rating, the chooser stays hidden across visits.
            feedbackChooser.setVisibility(View.GONE);
            if (AppSettings.lastRating == 3) {
                loveBox.setVisibility(View.VISIBLE);
            }

            // The rating message is hidden on a return visit and shown only right after a tap. The
            // contact label and button stay visible.
            rateMsg.setVisibility(View.GONE);
            contactLabel.setVisibility(View.VISIBLE);
            contactButton.setVisibility(View.VISIBLE);
            // The code text is refilled here, but its visibility is left unchanged; only the
            // contact button's clipboard path shows it.
            contactCode.setText(getString(R.string.contact_code, getContactCode()));
        }

        reportBug.setTextColor(accentColor);
    }
}
