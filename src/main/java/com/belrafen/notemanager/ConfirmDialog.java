/*
 * Shows a one-button notice whose title, message and optional title icon come from resource ids
 * set by the caller before it is shown. setTitleAndMessage(), setIcon() and enableLinks() only
 * store values. onCreateDialog() reads them, or the copies written by onSaveInstanceState() when
 * the fragment is recreated, and builds an AlertDialog with a custom title view and content
 * layout. onStart() keeps the shown dialog in a field, and both the OK button and onDestroyView()
 * dismiss it through that field.
 */
package com.belrafen.notemanager;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.DialogFragment;
import androidx.appcompat.app.AlertDialog;

import com.belrafen.notemanager.utils.AppSettings;

public class ConfirmDialog extends DialogFragment {

    /**
     * Assigned in onStart(), so it is null until the dialog has started; the OK button and
     * onDestroyView() both use it.
     */
    private Dialog dialog = null;
    /**
     * These are resource ids, not literal text, and stay zero until a setter runs or saved state
     * is read back.
     */
    private int messageResId, titleResId, iconResId;
    private boolean hasIcon = false;
    private boolean linksEnabled = false;

    @Override
    public void onDestroyView() {
        // With a retained instance, the dismiss message is cleared so no dismiss message is sent
        // for the dialog when its view is destroyed.
        if (getDialog() != null && getRetainInstance())
            getDialog().setDismissMessage(null);
        super.onDestroyView();
        dialog.dismiss();
    }

    @Override
    public void onStart() {
        super.onStart();
        dialog = getDialog();
        if (dialog != null && dialog.getWindow() != null) {
            // Tapping outside closes it, since the only choice offered is OK.
            dialog.setCanceledOnTouchOutside(true);
            // Clearing both flags makes the window focusable, so its views can receive input and
            // key events.
            dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                    | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        }
    }

    public void setTitleAndMessage(int title, int msg) {
        titleResId = title;
        messageResId = msg;
    }

    public void setIcon(int iconId) {
        iconResId = iconId;
        hasIcon = true;
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putInt("msg", messageResId);
        savedInstanceState.putInt("title", titleResId);
        // The icon key is written only when an icon was set, so its presence alone tells
        // onCreateDialog() whether to show one.
        if (hasIcon)
            savedInstanceState.putInt("icon", iconResId);
        savedInstanceState.putBoolean("links", linksEnabled);
    }

    void enableLinks() {
        linksEnabled = true;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Context context = requireContext();
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        // A recreated fragment starts with default field values, so the saved copies replace
        // whatever the setters stored.
        if (savedInstanceState != null) {
            messageResId = savedInstanceState.getInt("msg");
            titleResId = savedInstanceState.getInt("title");
            linksEnabled = savedInstanceState.getBoolean("links");
            hasIcon = savedInstanceState.containsKey("icon");
            if (hasIcon)
                iconResId = savedInstanceState.getInt("icon");
        }

        View contentView = View.inflate(context, R.layout.dialog_confirm, null);
        TextView content = contentView.findViewById(R.id.dialog_confirm_msg);
        content.setText(messageResId);
        // getDimension() already returns pixels, so the size is applied in PX units to avoid
        // scaling the sp value a second time.
        content.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                context.getResources().getDimension(R.dimen.text_sp17));
        // Without a LinkMovementMethod, links in the message are drawn but tapping them does
        // nothing.
        if (linksEnabled)
            content.setMovementMethod(LinkMovementMethod.getInstance());

        View negativeBtn = contentView.findViewById(R.id.dialog_button_negative);
        // The shared layout has two buttons; this notice hides the negative one and keeps only OK.
        negativeBtn.setVisibility(View.GONE);
        TextView positiveBtn = contentView.findViewById(R.id.dialog_button_positive);
        positiveBtn.setText(android.R.string.ok);
        positiveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        builder.setView(contentView);

        ConstraintLayout dialogTitle = (ConstraintLayout) View.inflate(getContext(), R.layout.dialog_title, null);
        TextView titleText = dialogTitle.findViewById(R.id.dialog_title);
        titleText.setText(titleResId);
        if (hasIcon) {
            ImageView icon = dialogTitle.findViewById(R.id.dialog_title_icon);
            icon.setImageResource(iconResId);
            icon.setVisibility(View.VISIBLE);
            // Only the grid icon is tinted with the theme accent colour; any other icon keeps its
            // own colours.
            if (iconResId == R.drawable.ic_grid)
                icon.setColorFilter(AppSettings.resolveAttrColor(context, R.attr.themeColorAccent));
        }
        builder.setCustomTitle(dialogTitle);

        // Create the AlertDialog object and return it
        return builder.create();
    }
}
