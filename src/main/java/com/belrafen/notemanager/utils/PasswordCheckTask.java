/*
 * Verifies a password on AsyncTask's background thread while a ProgressDialog is shown, then
 * passes the boolean to ActivityLockApp.onUnlockResult on the main thread. The context and
 * activity are held weakly, so the task does not keep a closed screen alive.
 */
package com.belrafen.notemanager.utils;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.belrafen.notemanager.ActivityLockApp;

import java.lang.ref.WeakReference;

/**
 * Checks the lock screen's password against the stored hash off the main thread and hands the
 * answer to ActivityLockApp.onUnlockResult. setProgressMessage must come before execute.
 */
public class PasswordCheckTask extends AsyncTask<String, Void, Boolean> {
    private WeakReference<Context> contextRef;
    private WeakReference<ActivityLockApp> activityRef;
    private String message;
    private ProgressDialog progressDialog;

    public void setProgressMessage(Context context, String text) {
        contextRef = new WeakReference<>(context);
        message = text;
    }

    public void setActivity(ActivityLockApp activity) {
        activityRef = new WeakReference<>(activity);
    }

    @Override
    protected void onPreExecute() {
        progressDialog = new ProgressDialog(contextRef.get());
        progressDialog.setMessage(message);
        try {
            progressDialog.show();
        } catch (IllegalStateException ignored) {
        }
    }

    @Override
    protected Boolean doInBackground(String... passwords) {
        Context context = contextRef.get();
        // A collected context yields false instead of a check.
        return context != null && PasswordHelper.verifyPassword(context, passwords[0]);
    }

    @Override
    protected void onPostExecute(Boolean result) {
        try {
            // Dismissing after the dialog's window is gone throws IllegalArgumentException, which
            // is ignored.
            if (progressDialog.isShowing()) progressDialog.dismiss();
        } catch (IllegalArgumentException ignored) {
        }
        ActivityLockApp activity = activityRef != null ? activityRef.get() : null;
        // The answer is dropped when the activity is gone or finishing, so a closed screen gets no
        // callback.
        if (activity != null && !activity.isFinishing()) activity.onUnlockResult(result);
    }
}
