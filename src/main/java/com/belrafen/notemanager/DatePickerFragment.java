/*
 * Shows a calendar dialog for picking a day and passes the result as epoch milliseconds to a
 * ReminderDialog listener. Tapping a day sets the calendar field to midnight of that day, and OK
 * hands that value to the listener. The Text button swaps to a DateInputDialog wired to the same
 * listener. setSelectedMillis, setListener and setMinDate must run before the dialog is created,
 * because onCreateDialog reads them. The dialog field used by the button handlers is only assigned
 * in onStart.
 */
package com.belrafen.notemanager;

import android.app.Dialog;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.CalendarView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.DialogFragment;
import androidx.appcompat.app.AlertDialog;

import com.belrafen.notemanager.utils.AppSettings;
import com.belrafen.notemanager.utils.NoteUtils;

import java.util.Calendar;

public class DatePickerFragment extends DialogFragment {
    Dialog dialog = null;
    Context context;
    View dialogView;
    private Calendar calendar = Calendar.getInstance();
    /**
     * Zero means no preselected date. The calendar then keeps the time from fragment construction,
     * so pressing OK without tapping a day returns that moment, not midnight.
     */
    private long selectedMillis = 0;
    /**
     * Null means no lower bound. setMinDate stores the start of the given day, so that whole day
     * stays selectable.
     */
    private Long minMillis = null;
    private ReminderDialog listener;
    int titleResId = R.string.dialog_datepicker_pickdate;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        context = requireContext();
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        dialogView = View.inflate(context, R.layout.dialog_calendar, null);
        CalendarView calendarView = dialogView.findViewById(R.id.calendar);
        if (Build.VERSION.SDK_INT >= 17)
            calendarView.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        calendarView.setOnDateChangeListener(new CalendarView.OnDateChangeListener() {
            @Override
            public void onSelectedDayChange(CalendarView view, int year, int month, int dayOfMonth) {
                // Only the calendar field changes here; selectedMillis stays as given until OK is
                // pressed.
                calendar.set(year, month, dayOfMonth, 0, 0, 0);
            }
        });
        if (selectedMillis != 0) {
            calendar.setTimeInMillis(selectedMillis);  // preselect the existing date
            calendarView.setDate(selectedMillis);
        }
        if (minMillis != null) {
            calendarView.setMinDate(minMillis);
        }

        TextView cancelButton = dialogView.findViewById(R.id.dialog_button_negative);
        cancelButton.setText(R.string.cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        TextView okButton = dialogView.findViewById(R.id.dialog_button_positive);
        okButton.setText(android.R.string.ok);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectedMillis = calendar.getTimeInMillis();
                listener.applyDate(selectedMillis);
                dialog.dismiss();
            }
        });

        builder.setView(dialogView);

        TextView textButton = dialogView.findViewById(R.id.dialog_button_neutral);
        textButton.setText(R.string.text);
        textButton.setVisibility(View.VISIBLE);
        textButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DateInputDialog dateInputDialog = new DateInputDialog();
                dateInputDialog.setCancelable(true);
                dateInputDialog.setDateListener(listener);
                // Taps on the calendar never reach selectedMillis, so the text dialog starts from
                // the date passed to setSelectedMillis, not from the day tapped here.
                if (selectedMillis > 0) {   // preselect the existing date
                    dateInputDialog.setSelectedMillis(selectedMillis);
                    // The minimum is forwarded only when a preselected date exists; with
                    // selectedMillis at 0 the text dialog gets no bound.
                    if (minMillis != null)
                        dateInputDialog.setMinDate(minMillis);
                }
                // If show throws IllegalStateException, the setting is not saved and this dialog
                // stays open, since both steps follow show.
                try {
                    dateInputDialog.show(requireActivity().getSupportFragmentManager(), "DialogDateInput");
                    AppSettings.saveIntSetting(context, 42, 1);
                    dialog.dismiss();
                } catch (IllegalStateException e) {
                    // ignored
                }
            }
        });

        ConstraintLayout titleLayout = (ConstraintLayout) View.inflate(getContext(), R.layout.dialog_title, null);
        TextView text = titleLayout.findViewById(R.id.dialog_title);
        text.setText(titleResId);
        builder.setCustomTitle(titleLayout);
        return builder.create();
    }

    @Override
    public void onDestroyView() {
        // The dismiss message is cleared only for a retained instance with a live dialog, before
        // the superclass tears the view down.
        if (getDialog() != null && getRetainInstance()) {
            getDialog().setDismissMessage(null);
        }
        super.onDestroyView();
    }

    @Override
    public void onStart() {
        super.onStart();
        dialog = getDialog();
        if (dialog != null && dialog.getWindow() != null) {
            // Outside taps do not close the dialog. Clearing these two window flags lets the
            // window take focus and work with the input method.
            dialog.setCanceledOnTouchOutside(false);
            dialog.getWindow().clearFlags(
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                            | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        }
    }

    public void setSelectedMillis(long millis) {
        selectedMillis = millis;
    }

    public void setListener(ReminderDialog dateListener) {
        listener = dateListener;
    }

    void setMinDate(Long millis) {
        // Normalising to start of day keeps the minimum day itself pickable in both this calendar
        // and the forwarded text dialog.
        minMillis = NoteUtils.startOfDay(millis);
    }
}
