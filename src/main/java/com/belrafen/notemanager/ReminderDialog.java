/*
 * Edits a reminder in a dialog: the user keeps a note fixed, sets an exact time on a chosen day,
 * or sets a countdown in hours and minutes. Optional wifi and charging conditions can be added,
 * and exact times can also repeat with a frequency and an end. The static filterState copy made by
 * setFilterState is the state every update method reads and changes, so enableEditSingle,
 * disableRepeating and setFilterState must be called before the dialog is created. onCreateDialog
 * finds the views, restores or derives the mode, date and fields, wires the listeners and ends
 * with bindListeners for the repeat section. Most input changes end in updateSaveButton, which
 * sets canSave. Date pickers report back through applyDate, and onSaveClicked turns the fields
 * into a time in milliseconds, encodes the repeat in the title and notifies listener8 before
 * dismissing.
 */
package com.belrafen.notemanager;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.DialogFragment;
import androidx.appcompat.app.AlertDialog;

import com.belrafen.notemanager.model.Reminder;
import com.belrafen.notemanager.utils.AppSettings;
import com.belrafen.notemanager.utils.NoteUtils;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import static java.util.Calendar.DAY_OF_MONTH;
import static java.util.Calendar.DAY_OF_WEEK;
import static java.util.Calendar.DAY_OF_YEAR;
import static java.util.Calendar.HOUR_OF_DAY;
import static java.util.Calendar.MINUTE;
import static java.util.Calendar.MONTH;
import static java.util.Calendar.TUESDAY;
import static java.util.Calendar.YEAR;
import static java.util.concurrent.TimeUnit.DAYS;
import static java.util.concurrent.TimeUnit.HOURS;

public class ReminderDialog extends DialogFragment {

    /**
     * -1 means no mode has been laid out yet. onFrequencySelected compares against it so the time
     * fields are reset and relabelled only when the exact/countdown mode actually changes, and
     * onCreateDialog sets it back to -1 so that its first call always lays them out.
     */
    private int selectedOption = -1;
    private InputMethodManager inputMethodManager2;
    private View dialogView3;

    private ScrollView scrollView;
    private ImageView chargingButton;
    private ImageView wifiButton;
    private ImageView wifiIcon;
    private ImageView chargingIcon;
    private ImageView titleIcon;
    private RadioButton exactRadio;
    private RadioButton intervalRadio;
    private RadioButton keepFixedRadio;
    private View milisContainer;
    private View dateContainer;
    private TextView todayDateView;
    private TextView customDateView;
    private TextView timeStartView;
    private TextView timeExactView;
    private TextView timeHoursView;
    private TextView timeMinutesView;
    private EditText hoursEdit;
    private EditText minsEdit;
    private View filterConditionsContainer;
    private View conditionsButton;
    private TextView conditionsTextView;
    private CheckBox conditionsCheckBox;
    TextView positiveButton2;
    private boolean filterEnabled = false;
    private View repeatButton;
    private CheckBox repeatCheckBox;
    private TextView repeatReminderAtView;
    private View repeatContainer;
    private View freqDailyView;
    private View freqWeeklyView;
    private TextView frequencyWeeklyTextView;
    private View freqMonthlyView;
    private TextView frequencyMonthlyTextView;
    private View freqYearlyView;
    private ImageView freqDailyButton;
    private ImageView freqWeeklyButton;
    private ImageView freqMonthlyButton;
    private ImageView freqYearlyButton;
    private View selectedFrequencyButton;
    private View untilDateView;
    private View untilForeverView;
    private ImageView untilDateButton;
    private ImageView untilForeverButton;
    private View selectedUntilButton;
    private TextView repeatUntilDateView;
    /**
     * Shared scratch calendar holding the chosen start day. isValidTime writes the hour and minute
     * into it and onSaveClicked then reads the final time from it; updateFrequencyTexts also reads
     * its day, which is why showDatePicker resets it after computing a minimum date.
     */
    private Calendar calendar;
    /**
     * Static, so every instance shares it. onCreateDialog() reads it without a null check when there is no
     * saved state, so setFilterState must be called before the dialog is built.
     */
    static Reminder filterState;
    private boolean repeatVisible;
    private boolean repeatEnabled = false;
    private boolean editingUntilDate = false;
    /**
     * Repeat frequency: 1 daily, 2 weekly, 3 monthly, 4 yearly, as selectFrequency and the saved
     * title use it.
     */
    private int frequency = 1;
    /**
     * Repeat end: 0 none chosen, 1 until a date, 3 forever. With repeat on, saving needs 3 or a
     * positive untilDate.
     */
    private int untilType = 0;
    /**
     * Until date as the int from NoteUtils.formatDateKey, 0 meaning none; it is saved as the
     * reminder's repeat count.
     */
    private int untilDate = 0;
    Context context3;
    private int colorEnabled;
    private int colorAccent;
    private int colorDisabled;

    /**
     * Set when repeat settings are loaded or restored, so the first updateFrequencyTexts and
     * selectFrequency keep them instead of clearing the until choice; selectFrequency turns it off
     * again.
     */
    private boolean skipReset = false;
    private boolean disableRepeating = false;
    private boolean editSingle = false;
    private boolean editAll = false;
    private boolean plLocale = false; // polish locale
    /**
     * Used only in 12-hour mode, where the hours field holds the 12-hour value and PM adds 12 on
     * save and on the repeat check.
     */
    private boolean isTimeAM = true;
    /**
     * Kept for Cancel, which puts it back into filterState.
     */
    private static Reminder originalFilterState;

    /**
     * Assigned in onStart; hideKeyboard and resizeWindow do nothing while it is null.
     */
    Dialog dialog = null;
    private ReminderDialog self = this;
    ReminderDialogListener listener8;
    /**
     * Kept up to date by updateSaveButton; onSaveClicked saves only when it is true.
     */
    boolean canSave = false;

    interface ReminderDialogListener {
        void onReminderSaved(DialogFragment dialog);
    }

    private void updateTitleIcon() {
        if (filterState.isFixed())
            titleIcon.setImageResource(R.drawable.ic_pin_0);
        else
            titleIcon.setImageResource(R.drawable.ic_alarm);
    }

    private void updateChargingFilter() {
        chargingButton.setActivated(filterState.isCharging());
        chargingIcon.setActivated(!filterState.isCharging());
    }

    /**
     * Reflects repeatEnabled in the checkbox, label and section, then re-evaluates saving.
     */
    private void updateRepeatView() {

        repeatCheckBox.setChecked(repeatEnabled);

        if (repeatEnabled) {

            // Empty fields count as 0, so hours "9" and minutes "5" show as 9 and "05".
            int hours = hoursEdit.length() > 0 ? Integer.parseInt(hoursEdit.getText().toString()) : 0;
            int mins = minsEdit.length() > 0 ? Integer.parseInt(minsEdit.getText().toString()) : 0;
            repeatReminderAtView.setText(getString(R.string.dialog_repeat_reminder_at, hours, String.format("%02d", mins)));

            repeatContainer.setVisibility(View.VISIBLE);

            // The scroll is delayed so it runs after the newly visible container has been laid out
            // and untilForeverButton has its final bottom position.
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    scrollView.smoothScrollTo(0, untilForeverButton.getBottom());
                }
            }, 100);

        } else {

            repeatReminderAtView.setText(R.string.dialog_repeat_reminder);

            repeatContainer.setVisibility(View.GONE);
        }

        updateSaveButton();
    }

    /**
     * Turning conditions off also clears wifi and charging in filterState, so hidden conditions
     * are not saved with the reminder.
     */
    private void updateConditionsView() {

        conditionsCheckBox.setChecked(filterEnabled);

        if (filterEnabled) {
            conditionsTextView.setText(R.string.filter_conditions);
            filterConditionsContainer.setVisibility(View.VISIBLE);
        } else {

            conditionsTextView.setText(R.string.filter_show_conditions);
            filterConditionsContainer.setVisibility(View.GONE);

            filterState.setWifi(false);
            filterState.setCharging(false);

            updateWifiFilter();
            updateChargingFilter();
        }
    }

    /**
     * Hiding the repeat button also switches repeat off and collapses its section through
     * updateRepeatView, so a hidden option cannot stay on.
     */
    private void updateRepeatVisibility() {

        if (repeatVisible) {
            repeatButton.setVisibility(View.VISIBLE);
            updateSaveButton();
        } else {
            repeatEnabled = false;
            updateRepeatView();
            repeatButton.setVisibility(View.GONE);
        }
    }

    private void updateWifiFilter() {
        wifiButton.setActivated(filterState.isWifi());
        wifiIcon.setActivated(!filterState.isWifi());
    }

    /**
     * Stores the start of the chosen day as the reminder time; the hour and minute are added on
     * save by isValidTime. updateFrequencyTexts then relabels the weekly and monthly options for
     * the new day and, unless skipReset is set, clears the until choice.
     */
    private void setSelectedDate(long selectedTimeMillis) {

        calendar.setTimeInMillis(NoteUtils.startOfDay(selectedTimeMillis));

        filterState.setTime(calendar.getTimeInMillis());

        updateFrequencyTexts();
    }

    /**
     * Writes hour and minute into calendar on the day it already holds and leaves them there,
     * which onSaveClicked relies on to read the final time. Only exact-time reminders are checked:
     * a time at or before now shows a toast and returns false, while countdowns always pass.
     */
    private boolean isValidTime(int hour, int minute) {

        calendar.set(HOUR_OF_DAY, hour);
        calendar.set(MINUTE, minute);

        if (filterState.isTimed() && calendar.getTimeInMillis() <= new Date().getTime()) {
            Toast toast = Toast.makeText(getActivity(), R.string.error_exact_day, Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
            toast.show();
            return false;
        }

        return true;
    }

    /**
     * Option 0 keeps the note fixed, 2 is an exact time and any other value a countdown; values
     * come from the radio buttons' tags and, on creation, from getTypeCode.
     */
    private void onFrequencySelected(int selectedOption) {

        hideKeyboard();

        if (selectedOption == 0) { // fixed enabled
            filterState.setFixed(true);

            // Fixed reminders cannot repeat, so repeat is switched off in both the reminder and
            // the dialog.
            filterState.setRepeating(false);
            repeatEnabled = false;

            // this.selectedOption is not changed for the fixed choice, so going back to the mode
            // shown before keeps its typed time.
            milisContainer.setVisibility(View.GONE);
            conditionsButton.setVisibility(View.GONE);
            filterConditionsContainer.setVisibility(View.GONE);

        } else {

            filterState.setFixed(false);

            // exact if on second option
            filterState.setTimed(selectedOption == 2);

            milisContainer.setVisibility(View.VISIBLE);
            conditionsButton.setVisibility(View.VISIBLE);

            // Switching between exact and countdown clears both fields, since an "at" time and an
            // "in" duration are read differently on save.
            if (this.selectedOption != selectedOption) {

                if (filterState.isTimed()) { // exact time

                    dateContainer.setVisibility(View.VISIBLE);
                    timeStartView.setText(getString(R.string.reminder_time_at));
                    timeExactView.setVisibility(View.VISIBLE);
                    timeHoursView.setVisibility(View.GONE);
                    timeMinutesView.setVisibility(View.GONE);
                    // The AM/PM toggle shows only in 12-hour mode and never for countdowns.
                    if (AppSettings.time24h)
                        time12hView.setVisibility(View.GONE);
                    else
                        time12hView.setVisibility(View.VISIBLE);

                    minsEdit.setHint(R.string.zer00);

                    hoursEdit.setText("");
                    minsEdit.setText("");

                } else { // countdown

                    // A countdown cannot repeat either.
                    filterState.setRepeating(false);
                    repeatEnabled = false;

                    dateContainer.setVisibility(View.GONE);
                    timeStartView.setText(getString(R.string.reminder_time_in));
                    timeExactView.setVisibility(View.GONE);
                    timeHoursView.setVisibility(View.VISIBLE);
                    timeMinutesView.setVisibility(View.VISIBLE);
                    time12hView.setVisibility(View.GONE);

                    minsEdit.setHint(R.string.zer0);

                    hoursEdit.setText("");
                    minsEdit.setText("");
                }

                this.selectedOption = selectedOption;
            }

            hideKeyboard();
        }

        ((RadioGroup) exactRadio.getParent()).clearCheck();

        // After the group is cleared the radios are set from filterState rather than from the
        // click, so the checked one always reflects the stored mode.
        keepFixedRadio.setChecked(filterState.isFixed());
        exactRadio.setChecked(!filterState.isFixed() && filterState.isTimed());
        intervalRadio.setChecked(!filterState.isFixed() && filterState.isUntimed());

        updateTitleIcon();

        // Repeat is offered only for exact times and only when disableRepeating was not called.
        repeatVisible = exactRadio.isChecked() && !disableRepeating;
        updateRepeatVisibility();
        updateSaveButton();
    }

    /**
     * Marks the chosen frequency button; a value outside 1 to 4 is still stored but leaves no
     * button marked.
     */
    private void selectFrequency(int frequency) {

        this.frequency = frequency;

        if (selectedFrequencyButton != null) {
            selectedFrequencyButton.setActivated(false);
        }

        switch (frequency) {

            case 1: // daily
                freqDailyButton.setActivated(true);
                selectedFrequencyButton = freqDailyButton;
                break;

            case 2: // weekly
                freqWeeklyButton.setActivated(true);
                selectedFrequencyButton = freqWeeklyButton;
                break;

            case 3: // monthly
                freqMonthlyButton.setActivated(true);
                selectedFrequencyButton = freqMonthlyButton;
                break;

            case 4: // yearly
                freqYearlyButton.setActivated(true);
                selectedFrequencyButton = freqYearlyButton;
                break;

        }

        // A new frequency changes the earliest allowed until date, so the until choice is cleared
        // and must be picked again before saving; skipReset spares loaded settings once.
        if (!skipReset) {

            untilType = 0;
            untilDate = 0;

            selectUntil(0);
        }

        // skipReset protects only the first call after loading.
        skipReset = false;

        updateSaveButton();
    }

    /**
     * Any value other than 1 or 3, including 0, leaves neither until button activated and hides
     * the date label.
     */
    private void selectUntil(int until) {

        untilType = until;

        if (selectedUntilButton != null) {
            selectedUntilButton.setActivated(false);
        }

        switch (until) {

            case 1: // until date
                untilDateButton.setActivated(true);
                selectedUntilButton = untilDateButton;
                repeatUntilDateView.setVisibility(View.VISIBLE);
                break;

            case 3: // forever
                untilForeverButton.setActivated(true);
                selectedUntilButton = untilForeverButton;
                repeatUntilDateView.setVisibility(View.GONE);
                break;

            default:
                repeatUntilDateView.setVisibility(View.GONE);
                break;
        }

        updateSaveButton();
    }

    /**
     * With true the picker edits the repeat-until date and sets editingUntilDate so applyDate
     * routes the result there; with false it picks the start day.
     */
    private void showDatePicker(boolean startDate) {

        long selectedTimeMillis = filterState.getTime();

        // A reminder without a time starts the picker from now.
        if (selectedTimeMillis == 0)
            selectedTimeMillis = new Date().getTime();

        calendar.setTimeInMillis(selectedTimeMillis);

        long minTime = NoteUtils.todayOffsetMillis(1, 0); // tomorrow

        if (startDate) {

            editingUntilDate = true;

            // The until date must be at least one repeat period after the reminder time: a monthly
            // reminder on 10 March gets 10 April as the minimum, a weekly one 17 March, a daily
            // one 11 March.
            if (frequency == 3) {
                calendar.add(MONTH, 1);
                minTime = calendar.getTimeInMillis();
            } else if (frequency == 4) {
                calendar.add(YEAR, 1);
                minTime = calendar.getTimeInMillis();
            } else {
                int frequencyDays = frequency == 2 ? 7 : 1;
                long frequencyMillis = DAYS.toMillis(frequencyDays);
                minTime = frequencyMillis + calendar.getTimeInMillis();
            }

            // A saved until date earlier than that minimum is raised to it.
            long initialTime = untilDate > 0 ? Math.max(minTime, NoteUtils.parseCompactDate(untilDate)) : minTime;

            // Puts calendar back on the reminder time, which the monthly and yearly branches
            // moved.
            calendar.setTimeInMillis(selectedTimeMillis);

            selectedTimeMillis = initialTime;

        } else if (NoteUtils.isSameDayAsToday(calendar)) {

            // When the current day is today the picker opens on the next day, the same day as the
            // default minimum.
            selectedTimeMillis += DAYS.toMillis(1);
        }

        // dateInputFormat 0 uses a calendar picker, with DatePickerFragment2 on API 22 and lower;
        // any other value uses DateInputDialog.
        if (AppSettings.dateInputFormat == 0) {

            try {
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1) {
                    DatePickerFragment2 dialog = new DatePickerFragment2();
                    dialog.setCallback(self);
                    dialog.setSelectedTime(selectedTimeMillis);
                    dialog.setMinDate2(minTime);
                    dialog.setIncludeTime(editingUntilDate);
                    dialog.setCancelable(true);
                    dialog.show(((BaseActivity) context3).getSupportFragmentManager(), "DialogOldDatePicker");
                } else {
                    DatePickerFragment dialog = new DatePickerFragment();
                    dialog.setListener(self);
                    dialog.setSelectedMillis(selectedTimeMillis);
                    dialog.setMinDate(minTime);
                    dialog.setCancelable(true);
                    dialog.show(((BaseActivity) context3).getSupportFragmentManager(), "DialogCalendar");
                }
            } catch (IllegalStateException e) {
                // the picker is not shown in this state
            }

        } else {
            DateInputDialog dialog = new DateInputDialog();
            dialog.setCancelable(true);
            dialog.setDateListener(self);
            dialog.setSelectedMillis(selectedTimeMillis);
            dialog.setMinDate(minTime);
            try {
                dialog.show(requireActivity().getSupportFragmentManager(), "DialogDateInput");
            } catch (IllegalStateException e) {
                // the picker is not shown in this state
            }
        }

        hideKeyboard();
    }

    /**
     * A countdown needs hours or minutes, and repeating needs a positive frequency plus either
     * forever or an until date. && binds tighter than ||, so untilType 1 with untilDate 0 blocks
     * saving while untilType 3 passes with any date. The button stays clickable; only its colour
     * changes, and onSaveClicked checks canSave.
     */
    private void updateSaveButton() {

        boolean canSave = true;

        if (!filterState.isFixed() && filterState.isUntimed() && hoursEdit.getText().length() == 0 && minsEdit.getText().length() == 0)
            canSave = false;

        if (canSave && repeatEnabled) {

            if (frequency <= 0 || untilType != 3 && untilDate <= 0)
                canSave = false;
        }

        if (canSave) {
            this.canSave = true;
            positiveButton2.setTextColor(colorEnabled);
        } else {
            this.canSave = false;
            // The dark theme marks the disabled state with the hint colour, other themes with the
            // gray one.
            if (AppSettings.darkTheme)
                positiveButton2.setTextColor(colorAccent);
            else
                positiveButton2.setTextColor(colorDisabled);
        }
    }

    private void onSaveClicked() {

        if (canSave) {

            if (filterState.isFixed()) {

                filterState.setTime(-1); //time set to negative for fixed

                // listener8 is told before the dialog closes, so it can read getReminder.
                listener8.onReminderSaved(self);
                dialog.dismiss();

            } else {

                if (filterState.getUuid() == null)
                    filterState.setUuid("");

                // set jobId to 0 if it's > 900, but only if it's not stored fixed anymore
                if (filterState.getJobId() > 900 && !filterState.isFixed())
                    filterState.setJobId(0);

                int hour;
                int minute;
                if (filterState.isUntimed()) { // convert time in to exact

                    // Countdown time is now plus 30 seconds plus the typed hours and minutes; at
                    // 10:00:00 with 1 and 30 typed it becomes 11:30:30, and Calendar.add carries
                    // over day boundaries.
                    calendar.setTimeInMillis(new Date().getTime());
                    calendar.add(Calendar.SECOND, 30);

                    if (hoursEdit.length() > 0) {
                        hour = Integer.parseInt(hoursEdit.getText().toString());
                        calendar.add(Calendar.HOUR_OF_DAY, hour);
                    }

                    if (minsEdit.length() > 0) {
                        minute = Integer.parseInt(minsEdit.getText().toString());
                        calendar.add(Calendar.MINUTE, minute);
                    }

                    filterState.setTime(calendar.getTimeInMillis());
                } else {

                    //timed - exact time

                    if (hoursEdit.length() > 0) {
                        // In PM mode hours below 12 get 12 added, so 3 becomes 15.
                        hour = Integer.parseInt(hoursEdit.getText().toString());
                        if (!isTimeAM && hour < 12)
                            hour += 12;
                    } else
                        hour = 0;

                    if (minsEdit.length() > 0)
                        minute = Integer.parseInt(minsEdit.getText().toString());
                    else
                        minute = 0;

                    // isValidTime puts hour and minute into calendar on the chosen day; a past
                    // exact time stops the save here and the dialog stays open.
                    if (!isValidTime(hour, minute))
                        return;

                    filterState.setTime(calendar.getTimeInMillis());
                    filterState.setRepeating(repeatEnabled);

                    if (repeatEnabled) {

                        // Day stays 0 for daily, otherwise the weekday, day of month or day of
                        // year of the reminder date. A weekly reminder on a Tuesday at 15:05
                        // stores "2;3;15;5", Calendar.TUESDAY being 3.
                        int scheduledDay = 0;

                        if (frequency == 2)
                            scheduledDay = calendar.get(DAY_OF_WEEK);
                        else if (frequency == 3)
                            scheduledDay = calendar.get(DAY_OF_MONTH);
                        else if (frequency == 4)
                            scheduledDay = calendar.get(DAY_OF_YEAR);

                        // frequency;day;hour;minute

                        filterState.setTitle(frequency + ";" + scheduledDay + ";" + hour + ";" + minute);

                        // The repeat count carries the until date and -1 marks forever;
                        // setFilterState reads any count not above 0 back as forever.
                        if (untilType == 1)
                            filterState.setRepeatCount(untilDate);
                        else
                            filterState.setRepeatCount(-1);
                    }
                }

                listener8.onReminderSaved(self);
                dialog.dismiss();
            }

        } else {

            // Only the repeat case explains the blocked save; a countdown with empty fields gives
            // no message.
            if (repeatEnabled) {
                Toast toast = Toast.makeText(getActivity(), R.string.repeat_error, Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }
        }
    }

    /**
     * Moving focus to the root view after hiding the keyboard leaves no field focused, so the
     * fields' focus listeners restore their hints.
     */
    private void hideKeyboard() {
        if (dialog != null) {
            View focusView = dialog.getCurrentFocus();
            if (focusView != null) {
                focusView.clearFocus();
                inputMethodManager2.hideSoftInputFromWindow(focusView.getWindowToken(), 0);
                dialogView3.requestFocus();
            }
        }
    }

    /**
     * Full width and content height; it runs on resume and after each applyDate, since the shown
     * content may change size.
     */
    private void resizeWindow() {
        if (dialog != null && dialog.getWindow() != null) {
            WindowManager.LayoutParams layout = dialog.getWindow().getAttributes();
            layout.width = WindowManager.LayoutParams.MATCH_PARENT;
            layout.height = WindowManager.LayoutParams.WRAP_CONTENT;
            dialog.getWindow().setAttributes(layout);
        }
    }

    /**
     * Sets up the repeat section. It runs at the end of onCreateDialog, after the time fields are
     * filled, so updateRepeatView shows the loaded time.
     */
    private void bindListeners() {

        updateRepeatVisibility();
        updateRepeatView();

        repeatButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                hideKeyboard();

                repeatEnabled = !repeatEnabled;

                // Switching repeat on checks the entered time the same way a save does.
                int hours = hoursEdit.length() > 0 ? Integer.parseInt(hoursEdit.getText().toString()) : 0;
                int mins = minsEdit.length() > 0 ? Integer.parseInt(minsEdit.getText().toString()) : 0;
                // PM adds 12 as on save. Switching repeat off needs no time check.
                if (!isTimeAM && hours < 12)
                    hours += 12;

                // If the check fails the flag is flipped back and the view is left as it was.
                if (!repeatEnabled || isValidTime(hours, mins))
                    updateRepeatView();
                else
                    repeatEnabled = !repeatEnabled;
            }
        });

        ((ImageView) dialogView3.findViewById(R.id.freq_icon)).setColorFilter(colorEnabled);
        ((ImageView) dialogView3.findViewById(R.id.until_icon)).setColorFilter(colorEnabled);

        // Both this and selectFrequency read skipReset and only selectFrequency clears it, so
        // loaded until settings survive both calls.
        updateFrequencyTexts();

        selectFrequency(frequency);

        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each frequency view's tag holds its frequency number as a string.
                selectFrequency(Integer.parseInt((String) v.getTag()));
            }
        };

        freqDailyView.setOnClickListener(listener);
        freqWeeklyView.setOnClickListener(listener);
        freqMonthlyView.setOnClickListener(listener);
        freqYearlyView.setOnClickListener(listener);

        selectUntil(untilType);

        View.OnClickListener endDateListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                int tagValue = Integer.parseInt((String) v.getTag());

                selectUntil(tagValue);

                // Choosing the until-date option without a date opens the picker at once.
                if (tagValue == 1 && untilDate == 0)
                    showDatePicker(true);
            }
        };

        untilDateView.setOnClickListener(endDateListener);
        untilForeverView.setOnClickListener(endDateListener);

        if (untilDate > 0) {
            repeatUntilDateView.setText(NoteUtils.relativeDateLabel(context3, untilDate, false, true));
        }

        repeatUntilDateView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDatePicker(true);
            }
        });
    }

    /**
     * Labels the weekly and monthly options from the day in calendar, e.g. day 14 gives "14" plus
     * AppSettings' ordinal suffix.
     */
    private void updateFrequencyTexts() {

        String weekDay = NoteUtils.formatWeekdayName(calendar.getTimeInMillis());

        // For Polish, a Tuesday uses its own string resource.
        int weeklyString = R.string.frequency_weekly_all;

        // if polish language, check if it's tuesday

        if (plLocale && calendar.get(DAY_OF_WEEK) == TUESDAY)
            weeklyString = R.string.frequency_weekly_tues;

        frequencyWeeklyTextView.setText(getString(weeklyString, weekDay));

        String dayNumber = String.valueOf(calendar.get(DAY_OF_MONTH));

        frequencyMonthlyTextView.setText(getString(R.string.frequency_monthly, dayNumber, AppSettings.getOrdinalSuffix(dayNumber)));

        // The until minimum depends on the start day, so a new day clears the until choice and its
        // label unless skipReset is set.
        if (!skipReset) {
            selectUntil(0);

            if (untilDate > 0) {
                untilDate = 0;
                repeatUntilDateView.setText("");
            }
        }
    }

    private TextView time12hView;

    private void updateAmPm() {

        if (isTimeAM)
            time12hView.setText(R.string.time_am);
        else
            time12hView.setText(R.string.time_pm);
    }

    @Override
    public void onDestroyView() {
        // With a retained instance, clearing the dismiss message keeps the dialog from being
        // dismissed when its view is destroyed on a configuration change.
        if ((getDialog() != null) && getRetainInstance())
            getDialog().setDismissMessage(null);

        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();

        resizeWindow();
    }

    @Override
    public void onStart() {
        super.onStart();

        // dialog is first set here, after onCreateDialog has built it.
        dialog = getDialog();
        if (dialog != null && dialog.getWindow() != null) {

            // Outside touches do not close the dialog; only Cancel or a save does.
            dialog.setCanceledOnTouchOutside(false);

            // allow focus and the soft keyboard in the dialog window
            dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                    | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        }
    }

    /**
     * Takes a picked date. In until mode a positive value becomes untilDate and the label, while
     * zero or less re-labels the untilDate already held; yearly repeats show only the year.
     * Otherwise the value becomes the start day. The mode flag is cleared afterward, so the next
     * call sets a start date unless showDatePicker(true) runs again.
     */
    void applyDate(long selectedTimeMillis) {

        if (editingUntilDate) {

            String buttonText;

            if (selectedTimeMillis > 0) {

                // yearly

                if (frequency == 4) {

                    buttonText = NoteUtils.yearOf(selectedTimeMillis);
                } else {

                    buttonText = NoteUtils.relativeDateLabel(context3, selectedTimeMillis, false, true);
                }

                untilDate = (int) NoteUtils.formatDateKey(selectedTimeMillis, false);
            } else {

                // yearly

                if (frequency == 4) {

                    buttonText = NoteUtils.yearOf(untilDate);
                } else {

                    buttonText = NoteUtils.relativeDateLabel(context3, untilDate, false, true);
                }

            }

            repeatUntilDateView.setText(buttonText);
            repeatUntilDateView.setVisibility(View.VISIBLE);

            updateSaveButton();

            editingUntilDate = false;
        } else {

            setSelectedDate(selectedTimeMillis);

            customDateView.setText(NoteUtils.relativeDateLabel(getContext(), selectedTimeMillis, false, false));
        }

        resizeWindow();
    }

    /**
     * Lets a caller choose the mode before applying the date.
     */
    void applyDate(long selectedTimeMillis, boolean editingUntilDate) {
        this.editingUntilDate = editingUntilDate;
        applyDate(selectedTimeMillis);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try {
            // The host activity must implement ReminderDialogListener, otherwise attaching fails
            // with a ClassCastException.
            listener8 = (ReminderDialogListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement NoticeDialogListener");
        }
    }

    /**
     * A null reminder is replaced by a new one, while originalFilterState keeps the null for
     * Cancel. The dialog edits a copy, so Cancel leaves the given reminder as it was.
     * enableEditSingle must be called before this to skip loading the repeat settings.
     */
    public void setFilterState(Reminder reminder) {

        originalFilterState = reminder;

        if (reminder == null)
            reminder = new Reminder();

        filterState = reminder.copy();

        // With editSingle set, repeat settings are not loaded and repeat starts off.
        if (!editSingle && reminder.isRepeating()) {

            // skipReset keeps these until settings through the first frequency selection.
            skipReset = true;
            repeatEnabled = true;

            // frequency;day;hour;minute
            String[] repeat = reminder.getTitle().split(";");

            try {

                // Only the title's first field is used here, the until setting coming from the
                // repeat count; title "3;14;9;0" with count 0 gives monthly, forever.
                frequency = Integer.parseInt(repeat[0]);

                untilDate = reminder.getRepeatCount();

                if (untilDate > 0) {
                    untilType = 1;
                } else {
                    untilType = 3;
                }

            } catch (NumberFormatException e) {
                // A title whose first field is not a number leaves repeat off in the dialog.
                repeatEnabled = false;
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Keys must match those read back in onCreateDialog(). The repeat keys are written only when repeating,
        // and read only then.
        super.onSaveInstanceState(outState);

        outState.putLong("calendar", calendar.getTimeInMillis());
        outState.putBoolean("activeToday", todayDateView.isActivated());
        // After Cancel filterState may be null, so an empty Reminder is saved in its place.
        if (filterState == null)
            filterState = new Reminder();
        // These keys describe the reminder itself; on restore the whole bundle goes to new
        // Reminder(savedInstanceState).
        outState.putLong("id", filterState.getId());
        outState.putLong("noteId", filterState.getNoteId());
        outState.putInt("jobId", filterState.getJobId());
        outState.putLong("milis", filterState.getTime());
        outState.putInt("selected", selectedOption);
        outState.putBoolean("wifi", filterState.isWifi());
        outState.putBoolean("charging", filterState.isCharging());
        outState.putString("UUID", filterState.getUuid());

        outState.putBoolean("repeat", repeatEnabled);
        if (repeatEnabled) {
            outState.putInt("tempFreq", frequency);
            outState.putInt("tempUntil", untilType);
            outState.putInt("tempUntilDate", untilDate);
        }

        outState.putBoolean("disableRepeating", disableRepeating);
        outState.putBoolean("editSingle", editSingle);
        outState.putBoolean("editAll", editAll);
        outState.putBoolean("isTimeAM", isTimeAM);
    }

    /**
     * Returns the edited copy; after Cancel it is the reference passed to setFilterState, which
     * may be null.
     */
    public Reminder getReminder() {
        return filterState;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        context3 = requireContext();
        Activity activity = requireActivity();

        AlertDialog.Builder builder = new AlertDialog.Builder(context3);

        calendar = Calendar.getInstance();

        Locale defaultLocale = Locale.getDefault();
        // An empty AppSettings.langCode falls back to the device locale; plLocale affects only the
        // weekly label.
        Locale locale = AppSettings.langCode.isEmpty() ? defaultLocale : new Locale(AppSettings.langCode);

        plLocale = "pl".equalsIgnoreCase(locale.getLanguage());

        colorEnabled = AppSettings.accentColor;
        colorAccent = AppSettings.hintTextColor;
        colorDisabled = AppSettings.grayColor;

        boolean activeToday;

        // Rebuilds the reminder and dialog flags from the bundle written by onSaveInstanceState.
        if (savedInstanceState != null && savedInstanceState.containsKey("calendar")) {

            calendar.setTimeInMillis(savedInstanceState.getLong("calendar"));
            filterState = new Reminder(savedInstanceState);
            activeToday = savedInstanceState.getBoolean("activeToday");
            selectedOption = savedInstanceState.getInt("selected", -1);

            repeatEnabled = savedInstanceState.getBoolean("repeat", false);

            if (repeatEnabled) {
                skipReset = true;
                frequency = savedInstanceState.getInt("tempFreq", 1);
                untilType = savedInstanceState.getInt("tempUntil", 0);

                // untilDate is read only when an until type was saved.
                if (untilType > 0)
                    untilDate = savedInstanceState.getInt("tempUntilDate");
            }

            disableRepeating = savedInstanceState.getBoolean("disableRepeating");
            editSingle = savedInstanceState.getBoolean("editSingle");
            editAll = savedInstanceState.getBoolean("editAll");
            isTimeAM = savedInstanceState.getBoolean("isTimeAM");

        } else {

            // Today is preselected for countdowns, reminders without a time, and exact times less
            // than one full day away, since toDays truncates: 23 hours ahead gives 0. The code
            // further down switches to the custom date when the time falls on another calendar
            // day.
            if (!filterState.isTimed() || filterState.getTime() <= 0 || TimeUnit.MILLISECONDS.toDays(filterState.getTime() - new Date().getTime()) == 0) {

                activeToday = true;
            } else {
                activeToday = false;
            }
        }

        // Forces the first onFrequencySelected to lay out and clear the time fields; they are
        // refilled from the reminder further down.
        selectedOption = -1;

        inputMethodManager2 = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);

        dialogView3 = View.inflate(context3, R.layout.dialog_reminder, null);
        scrollView = dialogView3.findViewById(R.id.scroll);

        keepFixedRadio = dialogView3.findViewById(R.id.rb_keep_fixed);
        exactRadio = dialogView3.findViewById(R.id.rb_reminder_exact);
        intervalRadio = dialogView3.findViewById(R.id.rb_reminder_interval);
        milisContainer = dialogView3.findViewById(R.id.reminder_milis_container);
        dateContainer = dialogView3.findViewById(R.id.reminder_date_container);
        todayDateView = dialogView3.findViewById(R.id.reminder_date_today);
        customDateView = dialogView3.findViewById(R.id.reminder_date_custom);
        timeStartView = dialogView3.findViewById(R.id.reminder_time_start);
        timeExactView = dialogView3.findViewById(R.id.reminder_time_exact);
        timeHoursView = dialogView3.findViewById(R.id.reminder_time_hours);
        timeMinutesView = dialogView3.findViewById(R.id.reminder_time_minutes);
        time12hView = dialogView3.findViewById(R.id.reminder_time_12h);
        hoursEdit = dialogView3.findViewById(R.id.hours);
        minsEdit = dialogView3.findViewById(R.id.mins);
        conditionsButton = dialogView3.findViewById(R.id.dialog_conditions_button);
        conditionsTextView = dialogView3.findViewById(R.id.conditions_text);
        conditionsCheckBox = dialogView3.findViewById(R.id.conditions_checkbox);
        filterConditionsContainer = dialogView3.findViewById(R.id.filter_conditions_container);
        repeatButton = dialogView3.findViewById(R.id.dialog_repeat_button);
        repeatCheckBox = dialogView3.findViewById(R.id.repeat_checkbox);
        repeatContainer = dialogView3.findViewById(R.id.dialog_repeat_container);
        repeatReminderAtView = dialogView3.findViewById(R.id.repeat_reminder_at);
        freqDailyView = dialogView3.findViewById(R.id.frequency_daily);
        freqWeeklyView = dialogView3.findViewById(R.id.frequency_weekly);
        frequencyWeeklyTextView = dialogView3.findViewById(R.id.frequency_weekly_text);
        freqMonthlyView = dialogView3.findViewById(R.id.frequency_monthly);
        frequencyMonthlyTextView = dialogView3.findViewById(R.id.frequency_monthly_text);
        freqYearlyView = dialogView3.findViewById(R.id.frequency_yearly);
        freqDailyButton = dialogView3.findViewById(R.id.frequency_daily_button);
        freqWeeklyButton = dialogView3.findViewById(R.id.frequency_weekly_button);
        freqMonthlyButton = dialogView3.findViewById(R.id.frequency_monthly_button);
        freqYearlyButton = dialogView3.findViewById(R.id.frequency_yearly_button);
        untilDateView = dialogView3.findViewById(R.id.repeat_until_date);
        untilForeverView = dialogView3.findViewById(R.id.repeat_until_forever);
        untilDateButton = dialogView3.findViewById(R.id.repeat_until_date_button);
        untilForeverButton = dialogView3.findViewById(R.id.repeat_until_forever_button);
        repeatUntilDateView = dialogView3.findViewById(R.id.repeat_until_date_date);
        positiveButton2 = dialogView3.findViewById(R.id.dialog_button_positive);

        // Title View

        ConstraintLayout titleContainer = (ConstraintLayout) View.inflate(getContext(), R.layout.dialog_title, null);
        TextView titleView = titleContainer.findViewById(R.id.dialog_title);
        titleView.setText(getString(R.string.dialog_reminder_title));
        titleIcon = titleContainer.findViewById(R.id.dialog_title_icon);
        updateTitleIcon();
        titleIcon.setVisibility(View.VISIBLE);
        titleIcon.setColorFilter(colorEnabled);


        // Must follow all view lookups, since onFrequencySelected touches most of these views.
        onFrequencySelected(filterState.getTypeCode());

        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each radio's tag holds its option number as a string.
                onFrequencySelected(Integer.parseInt((String) v.getTag()));
            }
        };

        keepFixedRadio.setOnClickListener(listener);
        exactRadio.setOnClickListener(listener);
        intervalRadio.setOnClickListener(listener);

        todayDateView.setActivated(activeToday);
        todayDateView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Choosing today resets the start day to today and restores the custom button's
                // label.
                if (!v.isActivated()) {
                    todayDateView.setActivated(true);
                    customDateView.setActivated(false);

                    setSelectedDate(new Date().getTime());
                }

                customDateView.setText(R.string.other_date);

                hideKeyboard();
            }
        });

        customDateView.setActivated(!activeToday);
        customDateView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The custom date button opens the picker even when it is already active.
                if (!v.isActivated()) {
                    customDateView.setActivated(true);
                    todayDateView.setActivated(false);
                }

                showDatePicker(false);
            }
        });

        repeatVisible = filterState.isTimed() && !disableRepeating;

        if (filterState.isTimed() && filterState.getTime() > 0) {

            calendar.setTimeInMillis(filterState.getTime());

            // An exact time on another calendar day activates the custom button and shows that
            // date on it.
            if (!NoteUtils.isSameDayAsToday(calendar)) {
                customDateView.setActivated(true);
                todayDateView.setActivated(false);

                customDateView.setText(NoteUtils.relativeDateLabel(getContext(), filterState.getTime(), false, false));
            }
        }

        hoursEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {

                scrollView.smoothScrollTo(0, hoursEdit.getTop());

                int hours = s.length() > 0 ? Integer.parseInt(s.toString()) : 0;

                // A countdown switches between the singular and plural hour label.
                if (filterState.isUntimed()) {

                    if (hours == 1)
                        timeHoursView.setText(R.string.in_1_hour);
                    else
                        timeHoursView.setText(R.string.in_x_hours);

                } else {

                    // In 12-hour mode typing 13 to 23 switches to PM and rewrites the hour, so
                    // "15" becomes "3" with PM; the rewrite re-enters this watcher with "3", which
                    // changes nothing more.
                    if (!AppSettings.time24h) {
                        if (hours > 12 && hours < 24) {
                            isTimeAM = false;
                            updateAmPm();
                            hours -= 12;

                            s.clear();
                            s.append(String.valueOf(hours));
                        }
                    }
                }

                // Two digits above 23 lose the second one: "25" becomes "2".
                if (s.length() == 2 && hours > 23)
                    s.delete(1, 2);

                updateSaveButton();

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                scrollView.scrollTo(0, hoursEdit.getTop());
            }
        });

        hoursEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {

                if (hasFocus) {
                    // The hint is hidden while the field has focus and returns when it loses
                    // focus.
                    hoursEdit.setHint(null);
                    inputMethodManager2.showSoftInput(hoursEdit, InputMethodManager.SHOW_IMPLICIT);
                } else {
                    hoursEdit.setHint(R.string.zer0);
                }
            }
        });


        minsEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {

                scrollView.smoothScrollTo(0, minsEdit.getTop());

                int minutes = s.length() > 0 ? Integer.parseInt(s.toString()) : 0;

                if (filterState.isUntimed()) {

                    if (minutes == 1)
                        timeMinutesView.setText(R.string.in_1_minute);
                    else
                        timeMinutesView.setText(R.string.in_x_minutes);

                    // In a countdown a zero minute entry is cleared, so an empty field stands for
                    // no minutes.
                    if (s.length() > 0 && minutes == 0)
                        s.clear();
                }

                // Minutes above 59 lose their second digit: "75" becomes "7".
                if (minutes > 59)
                    s.delete(1, 2);

                updateSaveButton();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                scrollView.scrollTo(0, minsEdit.getTop());
            }
        });

        minsEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                if (actionId == EditorInfo.IME_ACTION_DONE) {

                    // On Done a one-digit minute of an exact time is padded, "5" becoming "05".
                    if (filterState.isTimed() && minsEdit.getText().length() == 1) {
                        minsEdit.getText().insert(0, "0");
                    }

                    inputMethodManager2.hideSoftInputFromWindow(v.getWindowToken(), 0);

                    v.clearFocus();

                    return true;
                }
                return false;
            }
        });

        minsEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {

                if (hasFocus) {
                    minsEdit.setHint(null);
                    inputMethodManager2.showSoftInput(minsEdit, InputMethodManager.SHOW_IMPLICIT);
                } else {
                    // Exact mode uses a different minute hint from countdown mode.
                    if (filterState.isTimed())
                        minsEdit.setHint(R.string.zer00);
                    else
                        minsEdit.setHint(R.string.zer0);
                }
            }
        });

        View dialogContainer = dialogView3.findViewById(R.id.dialog_container);
        // Tapping empty space in the dialog hides the keyboard.
        dialogContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard();
            }
        });

        // The conditions section opens already expanded if the reminder has a condition set.
        if (filterState.isWifi() || filterState.isCharging()) {
            filterEnabled = true;
            updateConditionsView();
        }

        conditionsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard();

                filterEnabled = !filterEnabled;

                updateConditionsView();
            }
        });

        View wifiFilterView = dialogView3.findViewById(R.id.filter_wifi);
        wifiIcon = dialogView3.findViewById(R.id.filter_wifi_icon);
        // Icons start activated; updateWifiFilter and updateChargingFilter are called only when
        // the condition is on.
        wifiIcon.setActivated(true);
        wifiButton = dialogView3.findViewById(R.id.wifi_button);
        if (filterState.isWifi())
            updateWifiFilter();
        wifiFilterView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                filterState.toggleWifi();
                updateWifiFilter();

                hideKeyboard();
            }
        });

        View chargingFilterView = dialogView3.findViewById(R.id.filter_charging);
        chargingIcon = dialogView3.findViewById(R.id.filter_charging_icon);
        chargingIcon.setActivated(true);
        chargingButton = dialogView3.findViewById(R.id.charging_button);
        if (filterState.isCharging())
            updateChargingFilter();
        chargingFilterView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                filterState.toggleCharging();
                updateChargingFilter();

                hideKeyboard();
            }
        });

        TextView negativeButton = dialogView3.findViewById(R.id.dialog_button_negative);
        negativeButton.setText(R.string.cancel);
        negativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Cancel restores the reference given to setFilterState, possibly null, and closes
                // without notifying listener8.
                filterState = originalFilterState;

                dialog.dismiss();
            }
        });

        positiveButton2.setText(R.string.filter);
        positiveButton2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                onSaveClicked();
            }
        });

        // Fields are filled here because onFrequencySelected cleared them. A countdown splits the
        // time left from now into hours and minutes, so 90 minutes ahead gives 1 and 30, and zero
        // parts stay empty so the hints show. An exact time shows its hour and zero-padded minute.
        if (filterState.getTime() > 0) {

            long remaining, hour, minute;
            String minString;

            if (filterState.isUntimed()) {

                remaining = filterState.getTime() - new Date().getTime();
                hour = TimeUnit.MILLISECONDS.toHours(remaining);
                remaining -= HOURS.toMillis(hour);
                minute = TimeUnit.MILLISECONDS.toMinutes(remaining);
                minString = String.valueOf(minute);
            } else {

                calendar.setTimeInMillis(filterState.getTime());
                hour = calendar.get(HOUR_OF_DAY);
                minute = calendar.get(Calendar.MINUTE);
                minString = String.valueOf(minute);
                if (minute < 10)
                    minString = "0" + minString;
            }

            if (filterState.isTimed() || hour > 0)
                hoursEdit.setText(String.valueOf(hour));

            // In 12-hour mode afternoon hours appear in 12-hour form with PM, so 15 shows as 3.
            if (!AppSettings.time24h && filterState.isTimed())
                if (hour > 12) {
                    isTimeAM = false;
                    hoursEdit.setText(String.valueOf(hour - 12));
                }

            if (filterState.isTimed() || minute > 0)
                minsEdit.setText(minString);
        }

        // AM/PM toggle for 12-hour time
        if (!AppSettings.time24h) {
            // The toggle changes only isTimeAM and its label; the hour field is converted on save.
            time12hView.setTextColor(AppSettings.accentColor);
            updateAmPm();
            time12hView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    isTimeAM = !isTimeAM;
                    updateAmPm();
                }
            });
        }

        bindListeners();

        builder.setView(dialogView3);
        builder.setCustomTitle(titleContainer);

        return builder.create();
    }

    boolean isEditAll() {
        return editAll;
    }

    boolean isEditSingle() {
        return editSingle;
    }

    /**
     * Must be called before the dialog is created, which reads it to decide repeatVisible.
     */
    void disableRepeating() {
        this.disableRepeating = true;
    }

    void enableEditAll() {
        this.editAll = true;
    }

    /**
     * Also disables repeating, so the repeat option stays hidden.
     */
    void enableEditSingle() {
        this.editSingle = true;
        disableRepeating = true;
    }
}
