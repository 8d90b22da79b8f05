/*
 * Lets the user pick which stored data to delete, then confirms the choice before deleting it. One
 * checkbox is built for each entry of the delete_labels string array, and its tag holds that
 * entry's index. checkedOptions holds the ticked indices and is rebuilt on every click, and each
 * click also greys out or re-enables the delete button. The delete button opens a
 * ConfirmDialogFragment that carries the list. The dialog calls back onReminderSaved, which passes
 * the indices to NoteUtils.ensureSourcesReady, shows the result in a toast and closes the screen;
 * the selection survives recreation through the saved instance state.
 */
package com.belrafen.notemanager;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import com.belrafen.notemanager.utils.NoteUtils;

import java.util.ArrayList;

public class ActivityManageSpace extends AppCompatActivity implements ConfirmDialogFragment.ConfirmListener {

    /**
     * Gates clicks on the delete button, and updateDeleteButton sets it false whenever no box is
     * ticked; it starts true to match the first layout, where at least one box is ticked.
     */
    boolean deleteEnabled = true;
    TextView positiveButton;
    /**
     * Indices (the checkbox tags) of the ticked options in label order; they are handed to the
     * dialog as its id list and saved across recreation.
     */
    ArrayList<Integer> checkedOptions;
    /**
     * Generated view ids of the checkboxes, one per label and in label order.
     */
    ArrayList<Integer> checkBoxIds;

    /**
     * Rebuilds the list from scratch by reading each checkbox, so its order follows label order;
     * for example, boxes 0 and 2 ticked out of three give [0, 2].
     */
    private void collectCheckedOptions(){
        checkedOptions.clear();
        for(int id : checkBoxIds){
            CheckBox cb = findViewById(id);
            if(cb.isChecked())  checkedOptions.add( (int) cb.getTag() );
        }
    }

    private void updateDeleteButton(){
        collectCheckedOptions();
        // With nothing ticked the button turns grey and its clicks are ignored; any ticked box
        // brings back the accent color and the click.
        if(checkedOptions.isEmpty()){
            deleteEnabled=false;
            positiveButton.setTextColor(ContextCompat.getColor(getBaseContext(), R.color.colorGris));
        }else{
            deleteEnabled=true;
            positiveButton.setTextColor(ContextCompat.getColor(getBaseContext(), R.color.colorAccent));
        }
    }

    /**
     * Picks the message from the first ticked index, so checkedOptions must not be empty; the
     * delete button only calls this while deleteEnabled is set.
     */
    private void showConfirmDialog(){
        int msg = R.string.dialog_delete_all;
        // If option 0 is unticked the message is delete_all_files, if only option 0 is ticked it
        // is delete_just_db, and option 0 with any other keeps delete_all: [1, 2] hits the first
        // branch, [0] the second, and [0, 2] neither.
        if(checkedOptions.get(0)!=0)  msg = R.string.dialog_delete_all_files;
        else if(checkedOptions.size()==1)  msg = R.string.dialog_delete_just_db;

        // show commits a fragment transaction, which throws IllegalStateException once the
        // activity state has been saved; the exception is swallowed and no dialog appears.
        try {
            ConfirmDialogFragment confirmDeleteDialogFragment = new ConfirmDialogFragment();
            confirmDeleteDialogFragment.setTexts(
                    R.string.dialog_confirm_delete,
                    msg,
                    R.string.delete);
            confirmDeleteDialogFragment.setIcon(R.drawable.ic_delete);
            // The ticked indices travel with the dialog and come back through getNoteIdList in
            // onReminderSaved.
            confirmDeleteDialogFragment.setNoteIdList(checkedOptions);
            confirmDeleteDialogFragment.setCancelable(true);
            confirmDeleteDialogFragment.show(getSupportFragmentManager(), "DialogConfirm");
        } catch (IllegalStateException ignored) {
        }
    }

    @Override
    public void onReminderSaved(DialogFragment dialogFragment) {
        // Only a ConfirmDialogFragment whose positive button is labelled delete starts the
        // deletion; any other dialog reaching this callback is ignored.
        if (ConfirmDialogFragment.class.equals(dialogFragment.getClass())) {
            ConfirmDialogFragment dialog = (ConfirmDialogFragment)dialogFragment;
            if (dialog.getPositiveButtonRes() == R.string.delete) {
                // The boolean result chooses between the success and the failure toast.
                boolean allDeleted = NoteUtils.ensureSourcesReady(ActivityManageSpace.this, dialog.getNoteIdList());
                Toast.makeText(this, allDeleted? R.string.config_msg_deleted_ok : R.string.config_msg_deleted_ko, Toast.LENGTH_SHORT).show();
                // Handler() binds to the calling thread's looper, so finish runs on the UI thread
                // 1500 ms after the toast is shown.
                new Handler().postDelayed(new Runnable() {
                    public void run() { finish(); }
                },1500);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manage_space);
        setTitle(R.string.app_name);
        LinearLayout subContainer = findViewById(R.id.manage_space_container);

        String[] labels = getResources().getStringArray(R.array.delete_labels);
        int deleteOptionsCount = labels.length;

        checkBoxIds = new ArrayList<>(deleteOptionsCount);
        checkedOptions = new ArrayList<>(deleteOptionsCount);

        // After recreation the saved list replaces the empty one, so the boxes built below get
        // back their earlier state.
        if (savedInstanceState != null) {
            checkedOptions = savedInstanceState.getIntegerArrayList("checkedOptions");
        }

        for(int i=0; i<deleteOptionsCount; i++){
            // Each option gets its own copy of cell_checkbox, so all copies share the same child
            // ids until the checkbox is given a new id below.
            LinearLayout itemsLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.cell_checkbox, null);

            TextView labelView = itemsLayout.findViewById(R.id.checkboxcell_label);
            labelView.setText( labels[i] );

            CheckBox checkbox = itemsLayout.findViewById(R.id.checkboxcell_checkbox);
            // An empty list means a fresh start and ticks every box; otherwise only saved indices
            // are ticked, e.g. a saved [1] with three labels ticks just the second box.
            checkbox.setChecked(checkedOptions.isEmpty() || checkedOptions.contains(i));
            // A unique id for each checkbox lets collectCheckedOptions find it with findViewById
            // despite the shared layout id; the tag keeps the label index, which is the value
            // collected.
            checkbox.setId(NoteUtils.newViewId());
            checkBoxIds.add(checkbox.getId());
            checkbox.setTag(i);
            checkbox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    updateDeleteButton();
                }
            });

            subContainer.addView(itemsLayout);
        }
        // Brings checkedOptions in line with the boxes just built, so the first delete click sees
        // the right selection.
        collectCheckedOptions();

        TextView negativeButton = findViewById(R.id.dialog_button_negative);
        negativeButton.setText(R.string.cancel);
        negativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) { finish(); }
        });

        positiveButton = findViewById(R.id.dialog_button_positive);
        positiveButton.setText(R.string.delete);
        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) { if(deleteEnabled) showConfirmDialog(); }
        });
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the current indices under the key that onCreate reads back.
        outState.putIntegerArrayList("checkedOptions", checkedOptions);
    }

}
