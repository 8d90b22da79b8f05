/*
 * Lets the user enter a snooze duration as hours and minutes and stores it in AppSettings. Text
 * watchers on both inputs keep the plural labels in step, clamp out-of-range or zero entries, and
 * recolor the positive button to show whether anything is entered. Saving converts the fields to
 * milliseconds, writes AppSettings.snoozeTime, and updates the summary view given through
 * setSummaryView, which must be set before the user saves. The fields are prefilled from the
 * current snoozeTime, and that prefill passes through the same watchers.
 */
package com.belrafen.notemanager;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.DialogFragment;

import com.belrafen.notemanager.utils.AppSettings;
import com.belrafen.notemanager.utils.NoteUtils;

import java.util.concurrent.TimeUnit;

public class SnoozeDialogFragment extends DialogFragment {

    private Dialog dialog = null;
    private View contentView;

    private TextView hoursLabel;
    private TextView minutesLabel;
    private EditText hoursInput;
    private EditText minutesInput;
    private TextView positiveButton;
    /**
     * Mirrors whether either input has text; the positive button does nothing while it is false.
     */
    private boolean hasInput = false;

    private InputMethodManager inputMethodManager;
    private TextView summaryView = null;

    /**
     * Sets hasInput and the button color together, so the color always matches whether saving is
     * possible.
     */
    private void updateButtonState() {
        if (hoursInput.getText().length() > 0 || minutesInput.getText().length() > 0)
        {
            hasInput = true;
            positiveButton.setTextColor(AppSettings.accentColor);
        }
        else
        {
            hasInput = false;
            // The disabled color depends on the theme.
            if(AppSettings.darkTheme)
                positiveButton.setTextColor(AppSettings.hintTextColor);
            else
                positiveButton.setTextColor(AppSettings.grayColor);
        }
    }

    private void clearFocusAndHide() {
        // The current focus is read again after clearFocus, because clearing can move focus or
        // leave none. The keyboard is hidden only if a window token is still reachable.
        View focused = dialog.getCurrentFocus();
        if (focused != null) {
            focused.clearFocus();
            if (inputMethodManager != null && dialog.getCurrentFocus() != null)
                inputMethodManager.hideSoftInputFromWindow(dialog.getCurrentFocus().getWindowToken(), 0);
            contentView.requestFocus();
        }
    }

    @Override
    public void onDestroyView() {
        // Keep a retained dialog from sending its dismiss message
        if (getDialog() != null && getRetainInstance())
            getDialog().setDismissMessage(null);
        super.onDestroyView();
    }

    @Override
    public void onStart() {
        super.onStart();
        dialog = getDialog();
        if (dialog != null && dialog.getWindow() != null) {
            dialog.setCanceledOnTouchOutside(false);
            // Let the inputs of the dialog use the soft keyboard
            dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                    | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        }

        // Runs after onCreateDialog has prefilled the inputs, so the button color matches the
        // restored values when the dialog appears.
        updateButtonState();
    }

    void setSummaryView(TextView view){
        this.summaryView = view;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Context dialogActivity = requireContext();
        final AlertDialog.Builder builder = new AlertDialog.Builder(dialogActivity);

        inputMethodManager = (InputMethodManager) requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

        contentView = View.inflate(dialogActivity, R.layout.dialog_snooze, null);

        hoursLabel = contentView.findViewById(R.id.reminder_time_hours);
        minutesLabel = contentView.findViewById(R.id.reminder_time_minutes);
        hoursInput = contentView.findViewById(R.id.hours);
        minutesInput = contentView.findViewById(R.id.mins);

        hoursInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                int i = 0;
                if (editable.length() > 0)
                    i = Integer.parseInt(editable.toString());
                hoursLabel.setText(getResources().getQuantityString(R.plurals.hours, i));
                // A zero entry is removed, so "0" leaves the field empty and its hint shows.
                if (editable.length() > 0 && i == 0)
                    editable.clear();
                // Typing "2" then "5" gives 25, which is over 23, so the second digit is deleted
                // and "2" remains.
                if (editable.length() == 2 && i > 23)
                    editable.delete(1, 2);
                updateButtonState();
            }
        });
        hoursInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    hoursInput.setHint(null);
                    inputMethodManager.showSoftInput(hoursInput, InputMethodManager.SHOW_IMPLICIT);
                } else {
                    hoursInput.setHint(R.string.zer0);
                }
            }
        });

        minutesInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                int i = 0;
                if (editable.length() > 0)
                    i = Integer.parseInt(editable.toString());
                minutesLabel.setText(getResources().getQuantityString(R.plurals.minutes, i));
                // Minutes above 59 lose the second digit; for example "75" becomes "7".
                if (editable.length() == 2 && i > 59)
                    editable.delete(1, 2);
                else if (editable.length() > 0 && i == 0)
                    editable.clear();
                updateButtonState();
            }
        });
        minutesInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                // On the keyboard's done action, the keyboard is hidden and focus dropped; any
                // other action goes to the default handling.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    inputMethodManager.hideSoftInputFromWindow(textView.getWindowToken(), 0);
                    textView.clearFocus();
                    return true;
                }
                return false;
            }
        });
        minutesInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    minutesInput.setHint(null);
                    inputMethodManager.showSoftInput(minutesInput, InputMethodManager.SHOW_IMPLICIT);
                } else {
                    minutesInput.setHint(R.string.zer0);
                }
            }
        });
        contentView.findViewById(R.id.dialog_container).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tapping the empty area of the dialog closes the keyboard and moves focus away
                // from both inputs.
                clearFocusAndHide();
            }
        });

        // Cancel button
        TextView buttonNo = contentView.findViewById(R.id.dialog_button_negative);
        buttonNo.setText(R.string.cancel);
        buttonNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        // Save button
        positiveButton = contentView.findViewById(R.id.dialog_button_positive);
        positiveButton.setText(R.string.filter);
        positiveButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // With both fields empty, the tap is ignored and the dialog stays open.
                if (hasInput) {
                    long time = 0;
                    if (hoursInput.length() > 0)
                        time = TimeUnit.HOURS.toMillis(Integer.parseInt(hoursInput.getText().toString()));
                    if (minutesInput.length() > 0)
                        time += TimeUnit.MINUTES.toMillis(Integer.parseInt(minutesInput.getText().toString()));
                    AppSettings.snoozeTime = time;
                    AppSettings.saveIntSetting(getContext(), 14, 0);
                    // Dereferences summaryView without a check, so setSummaryView must have been
                    // called before the user saves.
                    summaryView.setText(NoteUtils.timeUntilLabel(getContext(), time));
                    dialog.dismiss();
                }
            }
        });

        builder.setView(contentView);

        // Restore duration values
        long hours = TimeUnit.MILLISECONDS.toHours(AppSettings.snoozeTime);
        long mins = TimeUnit.MILLISECONDS.toMinutes(AppSettings.snoozeTime - TimeUnit.HOURS.toMillis(hours));

        // The watchers and positiveButton are already set up, so this prefill is clamped and
        // labeled like typed input. A stored 0 ends up as two empty fields, and 25 hours shows as
        // "2".
        hoursInput.setText(String.valueOf(hours));
        minutesInput.setText(String.valueOf(mins));

        // The title is built in the same way as the other dialogs' titles, with the alarm icon
        // always shown and tinted with the accent color.
        ConstraintLayout title = (ConstraintLayout) View.inflate(getContext(), R.layout.dialog_title, null);
        ((TextView) title.findViewById(R.id.dialog_title)).setText(getString(R.string.dialog_snooze_title));
        ImageView icon = title.findViewById(R.id.dialog_title_icon);
        icon.setImageResource(R.drawable.ic_alarm);
        icon.setColorFilter(AppSettings.accentColor);
        icon.setVisibility(View.VISIBLE);

        builder.setCustomTitle(title);

        return builder.create();
    }
}
