/*
 * Lets the user choose how notes are ordered by date: the modified or creation field, newest or
 * oldest first, and the date or time choice. It then writes these to AppSettings and refreshes a
 * summary TextView that the caller supplies. onCreateDialog inflates the layout, seeds the three
 * choices from the saved Bundle or from AppSettings, and wires click listeners to the three helper
 * methods that keep each pair of radio buttons consistent. The date/time pair is tracked by the
 * dateSelected and timeSelected fields rather than by button state. onSaveInstanceState writes the
 * current choices so that a recreated dialog starts from them.
 */
package com.belrafen.notemanager;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.DialogFragment;

import com.belrafen.notemanager.utils.AppSettings;

public class DateOrderDialog extends DialogFragment {

    /**
     * These buttons are set only from code, in pairs: creation/modified, newest/oldest, and
     * date/time. Each of rbDateDate and rbDateTime has an Unchecked partner that is checked
     * whenever it is not.
     */
    private RadioButton rbDateModified, rbDateCreation, rbDateNewest, rbDateOldest, rbDateDate, rbDateTime, rbDateDateUnchecked, rbDateTimeUnchecked;
    /**
     * These two flags are kept opposite to each other, and toggleDateTimeSelection flips both.
     * They start with date selected, so a fresh dialog moves to time only through one toggle in
     * onCreateDialog.
     */
    private boolean dateSelected = true, timeSelected = false;
    /**
     * Taken from getDialog() in onStart. The Cancel and OK handlers dismiss through it, which
     * relies on onStart having run before the buttons are clicked.
     */
    Dialog dialog = null;
    private TextView summaryView;
    View dialogView;

    /**
     * Clears the RadioGroup holding rbDateCreation, then checks whichever of creation/modified has
     * the same id as the given button. For example, passing rbDateCreation leaves creation checked
     * and modified unchecked.
     */
    private void selectCreationGroup(RadioButton radioButton) {
        ((RadioGroup) rbDateCreation.getParent()).clearCheck();
        rbDateCreation.setChecked(rbDateCreation.getId() == radioButton.getId());
        rbDateModified.setChecked(rbDateModified.getId() == radioButton.getId());
    }

    /**
     * Same pattern for the newest/oldest pair, except that it clears the group of the button
     * passed in. The passed button must be one of that pair, or neither button ends up checked.
     */
    private void selectNewestOldestGroup(RadioButton radioButton) {
        ((RadioGroup) radioButton.getParent()).clearCheck();
        rbDateNewest.setChecked(rbDateNewest.getId() == radioButton.getId());
        rbDateOldest.setChecked(rbDateOldest.getId() == radioButton.getId());
    }

    /**
     * Switches between date and time by flipping both flags, clearing the groups of rbDateDate and
     * rbDateTime, and then checking each button or its Unchecked partner to match. For example,
     * starting from date, dateSelected becomes false, so rbDateDateUnchecked and rbDateTime become
     * checked.
     */
    private void toggleDateTimeSelection() {
        dateSelected = !dateSelected;
        timeSelected = !timeSelected;
        ((RadioGroup) rbDateDate.getParent()).clearCheck();
        ((RadioGroup) rbDateTime.getParent()).clearCheck();
        rbDateDate.setChecked(dateSelected);
        rbDateDateUnchecked.setChecked(!dateSelected);
        rbDateTime.setChecked(timeSelected);
        rbDateTimeUnchecked.setChecked(!timeSelected);
    }

    @Override
    public void onDestroyView() {
        // Keep a retained dialog from being dismissed when its view is destroyed.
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
                // Clearing these flags lets the dialog window take focus and work with the input
                // method. Touches outside the dialog do not cancel it.
                dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
            }
        }
    }

    /**
     * Receives the view whose text the OK handler replaces with AppSettings.getDateSubtext. It
     * must be set before the user presses OK, because the handler uses it without a null check.
     */
    void setSummaryView(TextView textView) {
        summaryView = textView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These keys are read back in onCreateDialog. "tempTime" carries timeSelected, and a true
        // value there makes onCreateDialog toggle to time on restore.
        outState.putBoolean("creation", rbDateCreation.isChecked());
        outState.putBoolean("old", rbDateOldest.isChecked());
        outState.putBoolean("tempTime", timeSelected);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Context context = requireContext();

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        dialogView = View.inflate(context, R.layout.dialog_date_order, null);
        rbDateModified = dialogView.findViewById(R.id.rb_date_modified);
        rbDateCreation = dialogView.findViewById(R.id.rb_date_creation);
        rbDateNewest = dialogView.findViewById(R.id.rb_date_newest);
        rbDateOldest = dialogView.findViewById(R.id.rb_date_oldest);
        rbDateDate = dialogView.findViewById(R.id.rb_date_date);
        rbDateTime = dialogView.findViewById(R.id.rb_date_time);
        rbDateDateUnchecked = dialogView.findViewById(R.id.rb_date_date_unchecked);
        rbDateTimeUnchecked = dialogView.findViewById(R.id.rb_date_time_unchecked);
        View timeSelector = dialogView.findViewById(R.id.rb_date_time_selector);
        // Each of creation, old and isDate means "apply the non-default choice". The buttons start
        // at their layout defaults, and each true flag calls the matching helper below once.
        boolean creation, old, isDate;
        if (savedInstanceState != null) {
            creation = savedInstanceState.getBoolean("creation");
            old = savedInstanceState.getBoolean("old");
            isDate = savedInstanceState.getBoolean("tempTime");
        } else {
            // With no saved state, the stored codes decide: dateFieldChoice 1 selects creation,
            // dateOrderChoice 3 selects oldest, and dateTimeChoice 5 selects time. Any other value
            // keeps the default.
            creation = AppSettings.dateFieldChoice == 1;
            old = AppSettings.dateOrderChoice == 3;
            isDate = AppSettings.dateTimeChoice == 5;
        }

        View.OnClickListener radioButtonClickListener1 = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final RadioButton rb = (RadioButton) view;
                // The pair is re-applied only when the clicked button reports that it is
                // unchecked. Otherwise the click leaves the pair as it is.
                if (!rb.isChecked()) {
                    selectCreationGroup(rb);
                }
            }
        };

        View.OnClickListener radioButtonClickListener2 = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final RadioButton rb = (RadioButton) view;
                if (!rb.isChecked()) {
                    selectNewestOldestGroup(rb);
                }
            }
        };

        View.OnClickListener radioButtonClickListener3 = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Toggles only when the clicked side is not already selected. A RadioButton view
                // is treated as the date side and any other view as the time side, so clicking the
                // current choice changes nothing.
                if (view instanceof RadioButton ? !dateSelected : !timeSelected) {
                    toggleDateTimeSelection();
                }
            }
        };

        rbDateModified.setOnClickListener(radioButtonClickListener1);
        rbDateCreation.setOnClickListener(radioButtonClickListener1);
        rbDateNewest.setOnClickListener(radioButtonClickListener2);
        rbDateOldest.setOnClickListener(radioButtonClickListener2);
        rbDateDate.setOnClickListener(radioButtonClickListener3);
        timeSelector.setOnClickListener(radioButtonClickListener3);
        // The helpers run after the listeners are set, but they only call setChecked, which does
        // not fire click listeners.
        if (creation) {
            selectCreationGroup(rbDateCreation);
        }
        if (old) {
            selectNewestOldestGroup(rbDateOldest);
        }
        if (isDate) {
            toggleDateTimeSelection();
        }

        TextView buttonCancel = dialogView.findViewById(R.id.dialog_button_negative);
        buttonCancel.setText(R.string.cancel);
        buttonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        TextView buttonOK = dialogView.findViewById(R.id.dialog_button_positive);
        buttonOK.setText(R.string.filter);
        buttonOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The stored options take the modified and newest check states plus dateSelected,
                // so they mirror the buttons as they stand when OK is pressed. The summary is
                // refreshed from the new settings before the dialog is dismissed.
                AppSettings.setDateOptions(rbDateModified.isChecked(), rbDateNewest.isChecked(), dateSelected);
                summaryView.setText(AppSettings.getDateSubtext(getContext()));
                dialog.dismiss();
            }
        });
        builder.setView(dialogView);

        // The title is a separately inflated layout passed as a custom title, replacing the
        // standard AlertDialog title.
        ViewGroup dialogTitle = (ConstraintLayout) View.inflate(getContext(), R.layout.dialog_title, null);
        TextView tvDialogTitle = dialogTitle.findViewById(R.id.dialog_title);
        tvDialogTitle.setText(R.string.order_date_by);
        builder.setCustomTitle(dialogTitle);

        return builder.create();
    }
}
