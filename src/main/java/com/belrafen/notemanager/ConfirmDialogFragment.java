/*
 * Shows a confirmation dialog and hands the caller's choice back to the hosting screen. Callers
 * fill in texts, an optional icon, note ids, a note, a duration with a mode and an owner through
 * setters before showing it. onCreateDialog builds an AlertDialog from a custom content layout and
 * a custom title layout. The positive button passes the fragment itself to the host's
 * ConfirmListener, and the host reads the stored values back through the getters. onAttach
 * requires the host context to implement ConfirmListener and throws ClassCastException otherwise.
 */
package com.belrafen.notemanager;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.DialogFragment;

import com.belrafen.notemanager.model.NoteModel;
import com.belrafen.notemanager.utils.AppSettings;

import java.util.List;

public class ConfirmDialogFragment extends DialogFragment {
    /**
     * Stored by setDuration and returned by getMode; building the dialog never reads it.
     */
    private int mode;
    int titleRes;
    int messageRes;
    private int positiveButtonRes;
    private int iconRes;
    ConfirmListener listener;
    private EditCategoryDialog reminderOwner;
    /**
     * Kept only for the host to read back through getNote; the dialog text does not use it.
     */
    private NoteModel noteRef = null;
    /**
     * When non-null, the message is formatted with the id count instead of being shown as a plain
     * string.
     */
    private long noteIds[] = null;
    private List<Integer> noteIdList;
    Context context;

    Dialog dialog = null;
    View contentView;
    boolean refreshRequested = false;
    private boolean iconVisible = false;
    private boolean flagged = false;

    /**
     * Stays -1 until setDuration is called, so getDuration returning -1 means no duration was set.
     */
    private long durationMillis = -1;

    @Override
    public void onDestroyView() {
        // Keep a retained dialog from sending its dismiss message
        if (getDialog() != null && getRetainInstance())
            getDialog().setDismissMessage(null);
        super.onDestroyView();
    }

    @Override
    public void onStart(){
        super.onStart();
        // Both button handlers dismiss through this field, so they depend on onStart having stored
        // the dialog here.
        dialog = getDialog();
        if (dialog != null && dialog.getWindow() != null) {
            dialog.setCanceledOnTouchOutside(false);
            // Let the dialog use the soft keyboard
            dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                    | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        }
    }

    public void setTexts(int title, int message, int positiveButton)
    {
        this.titleRes = title;
        this.messageRes = message;
        this.positiveButtonRes = positiveButton;
    }

    void setDuration(long durationMillis, int mode)
    {
        this.durationMillis = durationMillis;
        this.mode = mode;
    }
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // Fails early on attach, so the positive button can call listener without a null or
            // type check.
            listener = (ConfirmListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement NoticeDialogListener");
        }
    }

    public void setNote(NoteModel note)
    {
        this.noteRef = note;
    }

    void setReminderOwner(EditCategoryDialog f)
    {
        reminderOwner = f;
    }

    void setNoteIdList(List<Integer> i){noteIdList = i;}

    void setNoteIds(long noteIds[]){
        this.noteIds = noteIds;
    }

    boolean isFlagged()
    {
        return flagged;
    }

    void requestRefresh()
    {
        refreshRequested = true;
    }

    public void setIcon(int iconRes) {
        this.iconRes = iconRes;
        this.iconVisible = true;
    }

    /**
     * The four resource ids and the note ids go into the bundle. Note, duration, mode and owner
     * live only in fields.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("title", titleRes);
        outState.putInt("msg", messageRes);
        outState.putInt("posButton", positiveButtonRes);
        outState.putInt("icon", iconRes);
        outState.putLongArray("noteIds", noteIds);
    }

    List<Integer> getNoteIdList()
    {
        return this.noteIdList;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        context = requireContext();
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);

        if (savedInstanceState != null) {
            titleRes = savedInstanceState.getInt("title");
            messageRes = savedInstanceState.getInt("msg");
            positiveButtonRes = savedInstanceState.getInt("posButton");
            // Visibility comes from the saved id instead of being saved itself: a non-zero icon id
            // comes back visible, and 0 comes back hidden even if setIcon(0) had been called.
            iconVisible = savedInstanceState.getInt("icon") != 0;
            iconRes = savedInstanceState.getInt("icon");
            // A null array saved in the bundle comes back null here, so the restored dialog falls
            // back to the plain message.
            noteIds = savedInstanceState.getLongArray("noteIds");
        }

        contentView = View.inflate(context, R.layout.dialog_confirm, null);

        TextView textView = contentView.findViewById(R.id.dialog_confirm_msg);
        // With ids, messageRes is a format taking the count, a "selected" plural and a "notes"
        // plural. For example, 3 ids give getString(messageRes, 3, selected-for-3, notes-for-3).
        if(noteIds != null)
        {
            String items = getResources().getQuantityString(R.plurals.notes, noteIds.length);
            String selectedItems = getResources().getQuantityString(R.plurals.selected, noteIds.length);
            textView.setText(getString(messageRes, noteIds.length,selectedItems, items));
        }else {
            // Without ids, messageRes is used as a plain string resource with no format arguments.
            textView.setText(messageRes);
        }
        // getDimension returns pixels, so the size is applied in pixel units to avoid scaling it a
        // second time.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.text_sp17));
        // Cancel button
        TextView buttonNo = contentView.findViewById(R.id.dialog_button_negative);
        buttonNo.setText(R.string.cancel);
        buttonNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Dismisses without calling the listener, so a cancel leaves the host unaware of
                // the dialog.
                dialog.dismiss();
            }
        });

        // Save button
        TextView positiveButton = contentView.findViewById(R.id.dialog_button_positive);
        positiveButton.setText(positiveButtonRes);
        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The host gets this fragment rather than a result value and reads the stored
                // fields through the getters before the dialog is dismissed.
                listener.onReminderSaved(ConfirmDialogFragment.this);
                dialog.dismiss();
            }
        });

        builder.setView(contentView);

        ConstraintLayout title = (ConstraintLayout) View.inflate(context, R.layout.dialog_title, null);
        ((TextView) title.findViewById(R.id.dialog_title)).setText(titleRes);

        // Set by setIcon, or restored from a non-zero saved id. Otherwise the title icon keeps its
        // visibility from the layout.
        if (iconVisible) {
            ImageView icon = title.findViewById(R.id.dialog_title_icon);
            icon.setImageResource(iconRes);
            icon.setColorFilter(AppSettings.accentColor);
            icon.setVisibility(View.VISIBLE);
        }

        builder.setCustomTitle(title);

        return builder.create();
    }
    public interface ConfirmListener {
        /**
         * Called only from the positive button, with this fragment as the argument.
         */
        void onReminderSaved(DialogFragment dialog);
    }

    long getDuration()
    {
        return durationMillis;
    }

    EditCategoryDialog getReminderOwner()
    {
        return reminderOwner;
    }
    int getMode()
    {
        return mode;
    }


    public NoteModel getNote()
    {
        return noteRef;
    }

    int getPositiveButtonRes()
    {
        return positiveButtonRes;
    }

    long[] getNoteIds()
    {
        return noteIds;
    }

    public int getTitleRes()
    {
        return titleRes;
    }

    /**
     * Sets the flag that isFlagged reports.
     */
    void setFlagged()
    {
        flagged = true;
    }
}
