/*
 * Lets the user type a date into separate year, month and day fields. The date given by
 * setSelectedMillis, or the current time, is shown as hints and is used for any field left empty.
 * Each field's TextWatcher trims impossible digits and calls validateDate. validateDate rebuilds
 * pickedCalendar, rejects nonexistent dates and dates before the optional minimum, clears the
 * offending fields with the watchers muted, and colours the OK button by the result. OK hands the
 * picked time to the ReminderDialog listener's applyDate, while the neutral button replaces this
 * dialog with a calendar picker, chosen by API level, that reports to the same listener. The
 * setters must be called before the dialog is built, because onCreateDialog reads selectedMillis
 * and minMillis only once.
 */
package com.belrafen.notemanager;

import android.app.Dialog;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.DialogFragment;

import com.belrafen.notemanager.utils.AppSettings;
import com.belrafen.notemanager.utils.NoteUtils;

import java.util.Calendar;
import java.util.Date;

public class DateInputDialog extends DialogFragment {

    /**
     * Kept as a field because validateDate recolours it. It exists only after onCreateDialog,
     * which is why the first validation runs in onStart.
     */
    private TextView positiveButton;
    
    private EditText yearInput, monthInput, dayInput;
    Dialog dialog = null;
    Context context;
    
    /**
     * currentCalendar holds the initial date, used for the hints and for empty fields.
     * pickedCalendar holds the last date validateDate built from the fields, and minCalendar holds
     * the optional lower bound.
     */
    private Calendar
            currentCalendar = Calendar.getInstance(),
            pickedCalendar = Calendar.getInstance(),
            minCalendar = Calendar.getInstance();
    
    private ReminderDialog dateListener;
    private InputMethodManager inputMethodManager;

    /**
     * dateValid mirrors the last validateDate result and gates OK. ignoreTextChanges is true in
     * normal operation; validateDate sets it false around its own setText calls, so that clearing
     * a field does not re-enter validation through the watchers.
     */
    private boolean dateValid, ignoreTextChanges = true;
    
    /**
     * 0 means no date was supplied; onCreateDialog replaces it with the current time.
     */
    private long selectedMillis = 0;
    /**
     * Null means there is no lower bound, and the minimum check is skipped.
     */
    private Long minMillis = null;
    /**
     * Set by validateDate when a date exists but falls before the minimum, so that the OK handler
     * can explain why it refuses.
     */
    private boolean belowMin = false;
    /**
     * Package-private, so callers can change the title before the dialog is built.
     */
    int titleRes = R.string.dialog_set_date;
    
    
    public DateInputDialog() {
    }
    
    @Override
    public void onDestroyView() {
        if ( (getDialog() != null) && (getRetainInstance()) )
            getDialog().setDismissMessage(null);
        super.onDestroyView();
    }
    
    @Override
    public void onStart() {
        super.onStart();
        dialog = getDialog();
        if ((dialog != null) && (dialog.getWindow() != null)) {
            dialog.setCanceledOnTouchOutside(false);
            dialog.getWindow().clearFlags(131080);
            // Runs once the dialog is showing, so the OK colour reflects the initial state. With
            // all fields empty, the hinted date itself counts as the entry and is valid unless it
            // is before the minimum.
            validateDate();
        }
    }
    
    public void setSelectedMillis(long selectedMillis) {
        this.selectedMillis = selectedMillis;
    }
    
    public void setDateListener(ReminderDialog dateListener) {
        this.dateListener = dateListener;
    }
    
    void setMinDate(Long minMillis) {
        this.minMillis = minMillis;
    }
    
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        
        context = requireContext();
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        View rootView = View.inflate(context, R.layout.dialog_date_input, null);
        // Forces left-to-right order on API 17 and later, so the year, month and day fields keep
        // the same order in right-to-left locales.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
            rootView.findViewById(R.id.input_container).setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        
        if (selectedMillis == 0)
            selectedMillis = new Date().getTime();
        currentCalendar.setTimeInMillis(selectedMillis);
        
        if (minMillis != null)
            minCalendar.setTimeInMillis(minMillis);
        
        inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        
        yearInput = rootView.findViewById(R.id.input_year);
        monthInput = rootView.findViewById(R.id.input_month);
        dayInput = rootView.findViewById(R.id.input_day);
        
        yearInput.setHint(String.valueOf(currentCalendar.get(Calendar.YEAR)));
        // Calendar months are zero-based, hence the +1. Single digits are zero-padded, so March
        // shows as 03.
        String monthText = String.valueOf(currentCalendar.get(Calendar.MONTH) + 1);
        monthText = monthText.length() == 1 ? "0"+monthText : monthText;
        monthInput.setHint(monthText);
        String dayText = String.valueOf(currentCalendar.get(Calendar.DAY_OF_MONTH));
        dayText = dayText.length() == 1 ? "0"+dayText : dayText;
        dayInput.setHint(dayText);
        
        yearInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int i, int i1, int i2) {}
            
            @Override
            public void onTextChanged(CharSequence s, int i, int i1, int i2) {}
            
            @Override
            public void afterTextChanged(Editable s) {
                // Year digits are filtered as they are typed. A first digit other than 1 or 2 is
                // removed, and a two-digit prefix other than 19 or 20 loses its first digit.
                // Deleting inside afterTextChanged calls this watcher again: typing 1 then 8 gives
                // 18, which becomes 8, which is removed as well, leaving the field empty. Typing 2
                // then 1 leaves 1.
                if (ignoreTextChanges) {
                    int length = s.length();
                    int value = length > 0 ? Integer.parseInt(s.toString()) : 0;
                    if ((length == 1) && ((value < 1) || (value > 2)))
                        s.delete(0, 1);
                    else if ((length == 2) && ((value < 19) || (value > 20)))
                        s.delete(0, 1);
                    validateDate();
                }
            }
        });
        
        yearInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                // The hint is cleared while the field has focus so the box is empty to type into;
                // on focus loss the initial year comes back as the hint.
                if (hasFocus) {
                    yearInput.setHint(null);
                    inputMethodManager.showSoftInput(yearInput, InputMethodManager.SHOW_IMPLICIT);
                }
                else
                    yearInput.setHint(String.valueOf(currentCalendar.get(Calendar.YEAR)));
            }
        });
        
        monthInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int i, int i1, int i2) {}
            
            @Override
            public void onTextChanged(CharSequence s, int i, int i1, int i2) {}
            
            @Override
            public void afterTextChanged(Editable s) {
                if (ignoreTextChanges) {
                    int length = s.length();
                    int value = length > 0 ? Integer.parseInt(s.toString()) : 0;
                    // A two-digit month above 12 loses its second digit, so 13 becomes 1. A month
                    // of 0 or 00 passes here, but it becomes -1 in validateDate and fails the
                    // range check.
                    if ((length == 2) && (value > 12))
                        s.delete(1, 2);
                    validateDate();
                }
            }
        });
        
        monthInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    monthInput.setHint(null);
                    inputMethodManager.showSoftInput(monthInput, InputMethodManager.SHOW_IMPLICIT);
                }
                else {
                    String text = String.valueOf(currentCalendar.get(Calendar.MONTH) + 1);
                    text = text.length() == 1 ? "0"+text : text;
                    monthInput.setHint(text);
                }
            }
        });
        
        dayInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int i, int i1, int i2) {}
            
            @Override
            public void onTextChanged(CharSequence s, int i, int i1, int i2) {}
            
            @Override
            public void afterTextChanged(Editable s) {
                if (ignoreTextChanges) {
                    int length = s.length();
                    int value = length > 0 ? Integer.parseInt(s.toString()) : 0;
                    // The same rule applies to days: 35 becomes 3. Whether the day exists in the
                    // chosen month is left to validateDate.
                    if ((length == 2) && (value > 31))
                        s.delete(1, 2);
                    validateDate();
                }
            }
        });
        
        dayInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    dayInput.setHint(null);
                    inputMethodManager.showSoftInput(dayInput, InputMethodManager.SHOW_IMPLICIT);
                }
                else {
                    String text = String.valueOf(currentCalendar.get(Calendar.DAY_OF_MONTH));
                    text = text.length() == 1 ? "0"+text : text;
                    dayInput.setHint(text);
                }
            }
        });
        
        //Negative button
        TextView negativeButton = rootView.findViewById(R.id.dialog_button_negative);
        negativeButton.setText(R.string.cancel);
        negativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        
        //Positive button
        positiveButton = rootView.findViewById(R.id.dialog_button_positive);
        positiveButton.setText(android.R.string.ok);
        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only a date that passed validateDate is applied; selectedMillis is updated to it
                // as well.
                if (dateValid) {
                    selectedMillis = pickedCalendar.getTimeInMillis();
                    dateListener.applyDate(selectedMillis);
                    dialog.dismiss();
                }
                else if (belowMin) {
                    // Shown only when the date falls before the minimum date.
                    String msg = getString(R.string.error_date_from_to, NoteUtils.formatShortDate(minCalendar));
                    Toast toast = Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT);
                    toast.setGravity(16, 0, 0);
                    toast.show();
                }
            }
        });
        
        //Neutral button
        TextView neutralButton = rootView.findViewById(R.id.dialog_button_neutral);
        neutralButton.setText(R.string.calendar);
        neutralButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                
                // API 22 and lower get DatePickerFragment2, and newer versions get
                // DatePickerFragment. Both report to dateListener, and the minimum is passed only
                // together with the selected time.
                if (Build.VERSION.SDK_INT <= 22) {
                    
                    DatePickerFragment2 newFragment = new DatePickerFragment2();
                    newFragment.setCancelable(true);
                    newFragment.setCallback(dateListener);
                    // Always true once the dialog is built, because onCreateDialog() replaced 0 with the
                    // current time.
                    if (selectedMillis > 0) {
                        newFragment.setSelectedTime(selectedMillis);
                        if (minMillis != null)
                            newFragment.setMinDate2(minMillis);
                    }
                    try {
                        newFragment.show(requireActivity().getSupportFragmentManager(), "DialogOldDatePicker");
                    } catch (IllegalStateException e) {
                        // Ignored: the picker is simply not shown
                    }
                }
                else {
                
                    DatePickerFragment newFragment = new DatePickerFragment();
                    newFragment.setCancelable(true);
                    newFragment.setListener(dateListener);
                    if (selectedMillis > 0) {
                        newFragment.setSelectedMillis(selectedMillis);
                        if (minMillis != null)
                            newFragment.setMinDate(minMillis);
                    }
                    try {
                        newFragment.show(requireActivity().getSupportFragmentManager(), "DialogCalendar");
                    } catch (IllegalStateException e) {
                        // Ignored: the picker is simply not shown
                    }
                }
                AppSettings.saveIntSetting(context, 42, 0);
                // This dialog is dismissed even if show() threw, in which case neither dialog
                // stays open.
                dialog.dismiss();
            }
        });
        neutralButton.setVisibility(View.VISIBLE);
        
        builder.setView(rootView);
        ViewGroup titleView = (ConstraintLayout) View.inflate(getContext(), R.layout.dialog_title, null);
        TextView textTitle = titleView.findViewById(R.id.dialog_title);
        textTitle.setText(titleRes);
        builder.setCustomTitle(titleView);
        
        AlertDialog alertDialog = builder.create();
        return alertDialog;
    }
    
    /**
     * Rebuilds pickedCalendar from the fields and sets dateValid, belowMin and the OK colour. The
     * year is only considered when it is empty or four digits long, so a partly typed year leaves
     * the date invalid. Empty fields take their values from currentCalendar.
     */
    private void validateDate() {
        boolean dateOK = false;
        belowMin = false;
        int length = yearInput.getText().length();
        if ((length == 0) || (length == 4)) {
            
            int year = length == 0 ? currentCalendar.get(Calendar.YEAR) : Integer.parseInt(yearInput.getText().toString());
            
            int month = monthInput.length() > 0 ? Integer.parseInt(monthInput.getText().toString()) -1 : currentCalendar.get(Calendar.MONTH);
            int day = dayInput.length() > 0 ? Integer.parseInt(dayInput.getText().toString()) : currentCalendar.get(Calendar.DAY_OF_MONTH);
            // This is only a coarse range check. The month is already zero-based here, so a typed
            // 12 is 11.
            if ((year > 1900) && (month >= 0) && (month < 12) && (day > 0) && (day < 32)) {
                dateOK = true;
                // Only the date fields are set. The time of day is the one pickedCalendar got when
                // the dialog was constructed; the minimum check below compares dates only.
                pickedCalendar.set(Calendar.YEAR, year);
                pickedCalendar.set(Calendar.MONTH, month);
                pickedCalendar.set(Calendar.DAY_OF_MONTH, day);
                
                // Calendar is lenient, so an impossible day rolls over: 30 February 2023 becomes 2
                // March, and the day read back (2) differs from the typed 30. The month is then
                // set back, with day 1, so that the message names the month the user meant, and
                // the day field is cleared.
                if (pickedCalendar.get(Calendar.DAY_OF_MONTH) != day) {
                    dateOK = false;
                    pickedCalendar.set(Calendar.MONTH, month);
                    pickedCalendar.set(Calendar.DAY_OF_MONTH, 1);
                    String msg = getString(R.string.error_date_nonexistent, new Object[] {NoteUtils.formatMonth(pickedCalendar), day});
                    Toast toast = Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT);
                    toast.setGravity(16, 0, 0);
                    toast.show();
                    ignoreTextChanges = false;
                    dayInput.setText("");
                    ignoreTextChanges = true;
                }
                // Only a date that exists is compared with the minimum. belowMin records this as
                // the reason the date failed, for the OK handler.
                if ((dateOK) && (minMillis != null) && (NoteUtils.formatDateKey(pickedCalendar.getTimeInMillis(), false) < NoteUtils.formatDateKey(minCalendar.getTimeInMillis(), false))) {
                    dateOK = false;
                    belowMin = true;
                    // Feedback waits until the day field holds at least two characters, so no
                    // toast appears after a single typed digit. Each field is then cleared on its
                    // own if its part is below the minimum's part. With a minimum of 15 March
                    // 2024, a typed 10 April 2023 clears the year and the day but keeps the month.
                    if (dayInput.length() > 1) {
                        String msg = getString(R.string.error_date_from_to, NoteUtils.formatShortDate(minCalendar));
                        Toast toast = Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT);
                        toast.setGravity(16, 0, 0);
                        toast.show();
                        ignoreTextChanges = false;
                        if (pickedCalendar.get(Calendar.YEAR) < minCalendar.get(Calendar.YEAR))
                            yearInput.setText("");
                        if (pickedCalendar.get(Calendar.MONTH) < minCalendar.get(Calendar.MONTH))
                            monthInput.setText("");
                        if (pickedCalendar.get(Calendar.DAY_OF_MONTH) < minCalendar.get(Calendar.DAY_OF_MONTH))
                            dayInput.setText("");
                        ignoreTextChanges = true;
                    }
                }
            }
        }
        
        // The accent colour signals that OK will act, and gray that it will not.
        if (dateOK) {
            dateValid = true;
            positiveButton.setTextColor(AppSettings.accentColor);
        }
        else {
            dateValid = false;
            positiveButton.setTextColor(AppSettings.grayColor);
        }
    }
    
}
