/*
 * Offers two choices, a single occurrence or all of them, for editing or deleting a repeating
 * item, and hands the choice to the host activity. configure sets delete mode and the two ids
 * before the dialog is first shown. onSaveInstanceState and onCreateDialog carry those values and
 * the current choice across recreation. Tapping an option row calls selectOption, which moves the
 * check mark and, through updatePositiveColor, enables the positive button. The host's
 * onReminderSaved can then read getSelected, isDelete and the package-private ids.
 */
package com.belrafen.notemanager;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.DialogFragment;

import com.belrafen.notemanager.utils.AppSettings;

public class RepeatEditDeleteDialog extends DialogFragment {
    
    /**
     * Selects the delete wording, button label, title and the cannot-undo notice; when false, the
     * edit wording is used.
     */
    boolean delete = false;
    Dialog dialog = null;
    TextView positiveButton;
    ConfirmRepeatListener listener;
    
    /**
     * Stored and preserved across recreation; this class does nothing else with them.
     */
    long baseId;
    long singleId;
    
    /**
     * -1 means nothing is chosen. selectOption marks a check for 1 (single) and 3 (all), values
     * that come from the option views' tags.
     */
    int selected = -1;
    /**
     * True exactly when selected is above 0; the positive handler ignores taps otherwise.
     */
    boolean positiveEnabled = false;
    int selectedColor, unselectedColor;
    ImageView singleCheck, allCheck;
    View singleOption, allOption;
    View rootView;
    View selectedOption;

    public RepeatEditDeleteDialog() {
    }

    @Override
    public void onDestroyView() {
        if ( (getDialog() != null) && (getRetainInstance()) )
            getDialog().setDismissMessage(null);
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-applies the button state after recreation. positiveButton already exists here because
        // onCreateDialog runs before onResume.
        updatePositiveColor();
    }
    
    @Override
    public void onStart() {
        super.onStart();
        dialog = getDialog();
        dialog.setCanceledOnTouchOutside(false);
        if (dialog.getWindow() != null) {
            dialog.getWindow().clearFlags(131080);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            listener = (ConfirmRepeatListener) context;
        } catch (ClassCastException ex) {
            throw new ClassCastException(context.toString() + " must implement ConfirmRepeatListener");
        }
    }
    
    /**
     * Sets the mode and ids that onCreateDialog reads, so it must be called before the first show.
     * After recreation, the saved bundle supplies these values instead.
     */
    public void configure(Context context, boolean delete, long singleId, long baseId) {
        this.delete = delete;
        this.singleId = singleId;
        this.baseId = baseId;
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("selected", this.selected);
        outState.putBoolean("delete", this.delete);
        outState.putLong("singleId", this.singleId);
        outState.putLong("baseId", this.baseId);
    }
    
    public int getSelected() {
        return this.selected;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        
        Context context = requireContext();
        selectedColor = AppSettings.accentColor;
        unselectedColor = AppSettings.grayColor;
        
        rootView = View.inflate(context, R.layout.dialog_repeat_edit_delete, null);
        ScrollView scrollView = rootView.findViewById(R.id.dialog_scroll);
        singleOption = rootView.findViewById(R.id.edit_cancel_single);
        allOption = rootView.findViewById(R.id.edit_cancel_all);
        singleCheck = rootView.findViewById(R.id.edit_cancel_single_button);
        allCheck = rootView.findViewById(R.id.edit_cancel_all_button);
        
        if (savedInstanceState != null) {
            // Restored before any text is set, because delete decides the labels and the title
            // below.
            selected = savedInstanceState.getInt("selected");
            delete = savedInstanceState.getBoolean("delete");
            singleId = savedInstanceState.getLong("singleId");
            baseId = savedInstanceState.getLong("baseId");
        }
        
        if (delete) {
            TextView singleText = rootView.findViewById(R.id.edit_cancel_single_text);
            singleText.setText(R.string.delete_repeating_single);
            TextView allText = rootView.findViewById(R.id.edit_cancel_all_text);
            allText.setText(R.string.delete_repeating_all);
            rootView.findViewById(R.id.cannot_undo_delete).setVisibility(View.VISIBLE);
        }
        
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
        if (delete)
            positiveButton.setText(R.string.delete);
        else
            positiveButton.setText(R.string.edit);
        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps before an option is chosen do nothing.
                if (positiveEnabled) {
                    listener.onReminderSaved(RepeatEditDeleteDialog.this);
                    dialog.dismiss();
                }
            }
        });
        
        //List elements listeners
        View.OnClickListener highlightStateListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The option views' tags must hold numeric strings; parsing anything else would
                // throw here.
                selectOption(Integer.parseInt((String) v.getTag()));
            }
        };
        
        singleOption.setOnClickListener(highlightStateListener);
        allOption.setOnClickListener(highlightStateListener);
        
        // Re-applies a restored choice so the check mark and the button state match it.
        if (selected > -1)
            selectOption(selected);
        
        //Dialog builder
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setView(rootView);
        ViewGroup titleView = (ConstraintLayout) View.inflate(context, R.layout.dialog_title, null);
        TextView textTitle = titleView.findViewById(R.id.dialog_title);
        if (delete)
            textTitle.setText(getString(R.string.title_delete_repeating));
        else
            textTitle.setText(getString(R.string.title_edit_repeating));
        builder.setCustomTitle(titleView);
        
        AlertDialog alertDialog = builder.create();
        return alertDialog;
    }
    
    private void selectOption(int state) {
        
        selected = state;
        
        // Deactivating the previous check first keeps at most one check active.
        if (selectedOption != null)
            selectedOption.setActivated(false);
        
        // A value other than 1 or 3 activates no check, but it still becomes the selection and
        // enables the button if it is above 0.
        switch (state) {
            case 1:
                singleCheck.setActivated(true);
                selectedOption = singleCheck;
                break;
            case 3:
                allCheck.setActivated(true);
                selectedOption = allCheck;
                break;
        }
        updatePositiveColor();
    }
    
    private void updatePositiveColor() {
        if (selected > 0)
            positiveEnabled = true;
        else
            positiveEnabled = false;
        if (positiveEnabled)
            positiveButton.setTextColor(selectedColor);
        else
            positiveButton.setTextColor(unselectedColor);
    }

    /**
     * Lets the host tell which mode was confirmed when onReminderSaved arrives.
     */
    public boolean isDelete() {
        return delete;
    }
    
    public interface ConfirmRepeatListener {
        void onReminderSaved(DialogFragment dialog);
    }
    
}
