/*
 * Posts reminder notifications as queued JobIntentService work: JobNotesReminder enqueues an
 * intent carrying noteId and sound on API 26 and later, and onHandleWork loads settings and passes
 * both values to NotificationHelper.
 */
package com.belrafen.notemanager.notifications;

import android.content.Context;
import android.content.Intent;

import androidx.core.app.JobIntentService;

import com.belrafen.notemanager.utils.AppSettings;

public class NotifJobIntentService extends JobIntentService {

    static void enqueueWork(Context context, Intent work) {
        // JobIntentService expects one fixed job id per service class, so every enqueue uses 9081.
        JobIntentService.enqueueWork(context, NotifJobIntentService.class, 9081, work);
    }

    @Override
    protected void onHandleWork(Intent intent) {
        // Intents without noteId are dropped. The -1 fallback below applies only if the extra
        // exists but isn't a long.
        if (intent.hasExtra("noteId")) {
            // Loads AppSettings before posting, just as the worker does on older API levels.
            AppSettings.loadSettings(this);
            //The sound extra decides whether the reminder is shown with sound.
            boolean sound = intent.getBooleanExtra("sound", true);
            NotificationHelper.showReminderNotification(this,
                    intent.getLongExtra("noteId", -1),
                    sound);
        }
    }

}
