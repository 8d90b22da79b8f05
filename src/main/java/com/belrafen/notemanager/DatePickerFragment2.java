/*
 * Wraps the platform DatePickerDialog so the user can pick a day, and passes the result to a
 * ReminderDialog. Before showing, the caller sets the starting time, an optional earliest day, the
 * includeTime flag and the callback. onCreateDialog() opens the picker on the starting time or on
 * today, and onDateSet() writes the chosen day into the same Calendar and passes its millisecond
 * value with includeTime to applyDate().
 */
package com.belrafen.notemanager;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.DialogFragment;

import com.belrafen.notemanager.utils.NoteUtils;

import java.util.Calendar;
import java.util.Date;

public class DatePickerFragment2 extends DialogFragment implements
        DatePickerDialog.OnDateSetListener {

    /**
     * Created in onCreateDialog() and reused by onDateSet(), so the picked date inherits the time
     * of day of the starting time.
     */
    private Calendar c = null;
    /**
     * Zero means no starting time was given, and the picker then opens on the current date.
     */
    private long selectedTimeMillis = 0;
    private Long minDate = null;
    /**
     * Must be set before the user confirms a date, because onDateSet() calls it directly.
     */
    private ReminderDialog callback;
    int titleRes = R.string.dialog_datepicker_pickdate;
    /**
     * Only passed through to applyDate(); the picker itself shows no time.
     */
    private boolean includeTime = false;
    Dialog dialog = null;

    @Override
    public void onDestroyView() {
        if (getDialog() != null && getRetainInstance())
            getDialog().setDismissMessage(null);
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
        dialog = getDialog();
        if (dialog != null && dialog.getWindow() != null) {
            dialog.setCanceledOnTouchOutside(false);
            dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                    | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        }
    }

    public void setSelectedTime(long time) {
        selectedTimeMillis = time;
    }

    public void setCallback(ReminderDialog callback) {
        this.callback = callback;
    }

    void setMinDate2(Long minDate) {
        // Calling longValue() on a null argument throws NullPointerException, so callers must pass
        // a real value.
        this.minDate = NoteUtils.truncateToDay(minDate.longValue());
    }

    void setIncludeTime(boolean includeTime) {
        this.includeTime = includeTime;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the selected time, or else the current date, as the default date in the picker
        Context context = requireContext();
        c = Calendar.getInstance();
        if (selectedTimeMillis != 0)
            c.setTimeInMillis(selectedTimeMillis);
        else
            c.setTime(new Date());
        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH);
        int day = c.get(Calendar.DAY_OF_MONTH);
        // Calendar months are zero-based, as DatePickerDialog expects, so the month is passed
        // unchanged.
        DatePickerDialog picker = new DatePickerDialog(requireActivity(),
                this, year, month, day);
        // Without a minimum date, every day the picker offers can be chosen.
        if (minDate != null)
            picker.getDatePicker().setMinDate(minDate);
        ConstraintLayout dialogTitle = (ConstraintLayout) View.inflate(context, R.layout.dialog_title, null);
        TextView dialogTitleText = dialogTitle.findViewById(R.id.dialog_title);
        dialogTitleText.setText(titleRes);
        picker.setCustomTitle(dialogTitle);
        // Read once in pixels and captured by the show listener below.
        int size = (int) context.getResources().getDimension(R.dimen.text_sp15);
        // The buttons exist only once the dialog is shown, so sizing is applied then.
        picker.setOnShowListener(d -> {
            Button positiveBtn = picker.getButton(DatePickerDialog.BUTTON_POSITIVE);
            if (positiveBtn != null)
                positiveBtn.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
            Button negativeBtn = picker.getButton(DatePickerDialog.BUTTON_NEGATIVE);
            if (negativeBtn != null)
                negativeBtn.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
        });
        return picker;
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int day) {
        // Only year, month and day change. Example: a starting time of 14:30 on one day, followed
        // by picking a different day, gives 14:30 on that new day.
        c.set(year, month, day);
        selectedTimeMillis = c.getTimeInMillis();
        callback.applyDate(selectedTimeMillis, includeTime);
    }
}
