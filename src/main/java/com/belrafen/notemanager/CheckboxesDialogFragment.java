package com.belrafen.notemanager;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.DialogFragment;

import com.belrafen.notemanager.utils.AppSettings;
import com.belrafen.notemanager.utils.NoteUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Dialog listing the options as checkboxes. The host reads the checked option indices after OK.
 */
public class CheckboxesDialogFragment extends DialogFragment {
    String[] options;
    /**
     * Holds option indices from the checkbox tags, not view ids. With options A, B, C and B
     * unchecked, it is [0, 2].
     */
    ArrayList<Integer> checkedOptions;
    List<Integer> checkBoxIds;
    Dialog dialog = null;

    LinearLayout container;

    int titleResId;

    boolean noOptions = false;
    boolean hasSelection = true;

    CheckboxesDialogListener listener;
    TextView positiveButton;

    /**
     * Does nothing.
     */
    public void onOptionToggled(int filterId) {
    }

    private void updateCheckedOptions() {
        // The list is rebuilt from the checkbox states each time. The ids are walked in creation
        // order, so the indices come out ascending.
        checkedOptions.clear();

        for (int id : checkBoxIds) {
            CheckBox checkBox = container.findViewById(id);
            if (checkBox.isChecked()) {
                checkedOptions.add((Integer) checkBox.getTag());
            }
        }
    }

    private void refreshPositiveButton() {
        updateCheckedOptions();

        // Manage OK button
        if (checkedOptions.isEmpty()) {
            // Only the text color changes. The button stays clickable, and its click handler
            // checks hasSelection.
            hasSelection = false;
            if (AppSettings.darkTheme)
                positiveButton.setTextColor(AppSettings.hintTextColor);
            else
                positiveButton.setTextColor(AppSettings.grayColor);
        } else {
            hasSelection = true;
            positiveButton.setTextColor(AppSettings.accentColor);
        }
    }

    @Override
    public void onDestroyView() {
        if (getDialog() != null && getRetainInstance())
            getDialog().setDismissMessage(null);
        super.onDestroyView();
    }

    @Override
    public void onStart() {
        super.onStart();

        dialog = getDialog(); // Save reference to dialog
        if (dialog != null) {
            // Nothing to show without options; otherwise let the dialog take focus
            if (noOptions) {
                // With null options, no rows or buttons are set up, so the dialog closes as soon
                // as it starts.
                dialog.dismiss();
            } else {
                dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Verify that the host activity implements the callback interface
        try {
            // Instantiate the DialogCheckboxesListener so we can send events to the host
            listener = (CheckboxesDialogListener) context;
        } catch (ClassCastException e) {
            // The context doesn't implement the interface, throw exception
            throw new ClassCastException(context.toString() + " must implement DialogCheckboxesListener");
        }
    }

    public void setOptions(String[] options) {
        this.options = options;
    }

    public void setTitleResId(int titleResId) {
        this.titleResId = titleResId;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves the checked indices, which onCreateDialog() restores when it is given a saved state.
        super.onSaveInstanceState(outState);
        // Save the state of the dialog
        outState.putIntegerArrayList("checkedOptions", checkedOptions);
    }

    public List<Integer> getCheckedOptions() {
        // Returns the live list. It changes whenever a checkbox is clicked.
        return checkedOptions;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater = getActivity().getLayoutInflater();

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.dialog_checkboxes, null);

        // Get the layout
        container = view.findViewById(R.id.container);

        // Determine if there are options
        noOptions = options == null;

        if (!noOptions) {
            int numberOfOptions = options.length;

            // Initialize the checkBox list
            checkBoxIds = new ArrayList<>(numberOfOptions);
            checkedOptions = new ArrayList<>(numberOfOptions);

            if (savedInstanceState != null) {
                // A restored list replaces the empty one. An empty list makes every box start
                // checked.
                checkedOptions = savedInstanceState.getIntegerArrayList("checkedOptions");
            }

            // Generate the dialog contents
            LinearLayout lineCheckbox;
            CheckBox checkBox;
            TextView label;
            for (int i = 0; i < numberOfOptions; i++) {
                // Inflate the checkbox row
                lineCheckbox = (LinearLayout) inflater.inflate(R.layout.cell_checkbox, null);

                // Set the checkbox label
                label = lineCheckbox.findViewById(R.id.checkboxcell_label);
                label.setText(options[i]);

                // Set the checkBox value
                checkBox = lineCheckbox.findViewById(R.id.checkboxcell_checkbox);

                // Check if there are selected options and if the current option is selected
                // use the value or set all checkBoxes to true
                checkBox.setChecked(checkedOptions.isEmpty() || checkedOptions.contains(i));

                // Give an id to the checkBox
                checkBox.setId(NoteUtils.newViewId());
                // Each box gets a generated id so updateCheckedOptions can find it in the
                // container later.
                checkBoxIds.add(checkBox.getId());

                // Keep the current position
                checkBox.setTag(i);

                // Set the listener for the checkBox
                checkBox.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        refreshPositiveButton();
                    }
                });

                // Add the row to the layout
                container.addView(lineCheckbox);
            }

            // Syncs checkedOptions with the initial checkbox states before any click happens.
            updateCheckedOptions();

            // Cancel button
            TextView negativeButton = view.findViewById(R.id.dialog_button_negative);
            negativeButton.setText(R.string.cancel);
            negativeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                }
            });

            // OK button
            positiveButton = view.findViewById(R.id.dialog_button_positive);
            // The positive button is labeled with R.string.delete.
            positiveButton.setText(R.string.delete);
            positiveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Set dialog result
                    if (CheckboxesDialogFragment.this.hasSelection) {
                        // When nothing is checked, the click does nothing and the dialog stays
                        // open.
                        listener.onReminderSaved(CheckboxesDialogFragment.this);
                        dialog.dismiss();
                    }
                }
            });
        }
        // Build the dialog
        AlertDialog.Builder localDialogBuilder = new AlertDialog.Builder(getActivity());
        localDialogBuilder.setView(view);

        // Set the title
        View titleView = (ConstraintLayout) View.inflate(getContext(), R.layout.dialog_title, null);
        TextView titleText = titleView.findViewById(R.id.dialog_title);
        // titleResId must be set before the dialog is built. It defaults to 0.
        titleText.setText(titleResId);
        localDialogBuilder.setCustomTitle(titleView);

        return localDialogBuilder.create();
    }

    /**
     * The activity that creates an instance of this dialog fragment must
     * implement this interface in order to receive event callbacks.
     * Each method passes the DialogFragment in case the host needs to query it.
     */
    public interface CheckboxesDialogListener {
        void onReminderSaved(DialogFragment dialog);
    }
}
