/*
 * Background task that either checks a typed password or stores it, showing a progress dialog
 * meanwhile, and then acts on one target screen or check box. Callers call setContextAndMessage,
 * then one target setter, then execute with the password as the first argument. Without a target
 * the task stays inactive: doInBackground returns false and onPostExecute only dismisses the
 * dialog. On success, the first non-null reference in the order note, folder editor, folder list,
 * main list decides the action. The check box is the fallback.
 */
package com.belrafen.notemanager;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.Gravity;
import android.widget.CheckBox;
import android.widget.Toast;

import com.belrafen.notemanager.utils.AppSettings;
import com.belrafen.notemanager.utils.PasswordHelper;

import java.lang.ref.WeakReference;

public class PasswordTask extends AsyncTask<String, Void, Boolean> {
    private ProgressDialog progressDialog;
    /**
     * Weak references, so a running task does not keep the calling screens or view alive. Each is
     * read with get() when the task ends.
     */
    private WeakReference<Context> contextRef;
    private WeakReference<ActivityAddNote> noteRef;
    private WeakReference<ActivityEditFolder> editFolderRef;
    private WeakReference<ActivityFolders> folderRef;
    private WeakReference<ActivityMainList> listRef;
    private WeakReference<CheckBox> checkBoxRef;
    private String message;
    /**
     * removeMode selects storing over verifying. active is set only by the target setters.
     */
    private boolean removeMode, active = false;

    @Override
    protected Boolean doInBackground(String... strings) {
        if (active) {
            // In remove mode, the given text is stored and success is reported without any
            // verification.
            if (removeMode) {
                PasswordHelper.savePassword(contextRef.get(), strings[0]);
                return true;
            } else {
                return PasswordHelper.verifyPassword(contextRef.get(), strings[0]);
            }
        }
        return false;
    }

    /**
     * Must be called before execute, since onPreExecute builds the dialog from contextRef.
     */
    void setContextAndMessage(Context context, String text) {
        contextRef = new WeakReference<>(context);
        message = text;
    }

    void setCheckBoxTarget(CheckBox checkBox, boolean remMode) {
        active = true;
        checkBoxRef = new WeakReference<>(checkBox);
        removeMode = remMode;
    }

    void setNoteTarget(ActivityAddNote activity, boolean remMode) {
        active = true;
        noteRef = new WeakReference<>(activity);
        removeMode = remMode;
    }

    void setEditFolderTarget(ActivityEditFolder activity, boolean remMode) {
        active = true;
        editFolderRef = new WeakReference<>(activity);
        removeMode = remMode;
    }

    /**
     * Takes no mode argument, so removeMode keeps its value, which is false unless set earlier.
     */
    void setFolderTarget(ActivityFolders activity) {
        active = true;
        folderRef = new WeakReference<>(activity);
    }

    void setListTarget(ActivityMainList activity, boolean remMode) {
        active = true;
        listRef = new WeakReference<>(activity);
        removeMode = remMode;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        // The dialog's window is gone when the calling screen was destroyed meanwhile.
        try {
            progressDialog.dismiss();
        } catch (IllegalArgumentException ignored) {
        }
        if (active) {
            if (result) {
                // Both settings flags are set to true before the target is updated.
                AppSettings.dbWasEmpty = true;
                AppSettings.reserved = true;
                if (noteRef != null) {
                    noteRef.get().isPrivate = true;
                    noteRef.get().updatePrivateUi();
                } else if (editFolderRef != null) {
                    // The folder editor flips its private state rather than setting it to true.
                    editFolderRef.get().isPrivate = !editFolderRef.get().isPrivate;
                    editFolderRef.get().updatePrivateState();
                } else if (folderRef != null) {
                    Intent intent = new Intent(folderRef.get(), ActivityMainList.class);
                    // Opens the main list with folderId -5, reordered to the front without
                    // animation.
                    intent.putExtra("folderId", -5);
                    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    folderRef.get().startActivity(intent);
                } else if (listRef != null) {
                    // Puts the main list into multi-select with mode 3.
                    listRef.get().enterMultiSelect(3, false);
                } else {
                    // Reached only when no activity target was set, so checkBoxRef is the one from
                    // setCheckBoxTarget.
                    checkBoxRef.get().setChecked(true);
                }
            } else {
                // Verification failed, so a short toast centered vertically reports the wrong
                // password.
                Toast toast = Toast.makeText(contextRef.get(),
                        R.string.error_pwd_wrong, Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
                toast.show();
            }
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // Runs on the main thread before doInBackground, so the dialog is up for the whole check.
        progressDialog = new ProgressDialog(contextRef.get());
        progressDialog.setMessage(message);
        try {
            progressDialog.show();
        } catch (IllegalStateException ignored) {
            // the dialog is skipped when it can no longer be shown
        }
    }

}
