/*
 * Schedules note reminders as one-time WorkManager jobs and shows them when a job runs.
 * scheduleReminder packs the note id and sound flag into the job's input data, turns the
 * Reminder's charging and wifi flags into constraints, and delays the job until the reminder time;
 * doWork reads the same keys back. On API 26 and later doWork hands the note to
 * NotifJobIntentService, and below that it posts the notification itself through
 * NotificationHelper. rescheduleReminder cancels the earlier job by UUID before enqueuing a new
 * one, and the UUID returned by scheduling is what cancelling needs.
 */
package com.belrafen.notemanager.notifications;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.belrafen.notemanager.model.Reminder;
import com.belrafen.notemanager.utils.AppSettings;

import java.util.Date;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

public class JobNotesReminder extends Worker {

    public JobNotesReminder(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @Override
    public ListenableWorker.Result doWork() {
        Data data = getInputData();
        // Reads the keys scheduleReminder writes; a missing note_id gives 0 and a missing sound
        // flag gives true.
        long noteId = data.getLong("note_id", 0);
        boolean sound = data.getBoolean("sound", true);
        // From API 26 the notification is built through NotifJobIntentService; on older versions
        // it is built directly from this worker.
        if (Build.VERSION.SDK_INT >= 26) {
            Intent intent = new Intent(getApplicationContext(), NotifJobIntentService.class);
            intent.putExtra("noteId", noteId);
            intent.putExtra("sound", sound);
            NotifJobIntentService.enqueueWork(getApplicationContext(), intent);
        } else {
            // Loads settings first because the notification code reads AppSettings, including
            // onlinePicturesOwned and nextNotificationId.
            AppSettings.loadSettings(getApplicationContext());
            NotificationHelper.showReminderNotification(getApplicationContext(), noteId, sound);
        }
        // Success is reported as soon as the work is handed off, before the notification itself
        // has been built.
        return ListenableWorker.Result.success();
    }

    public static UUID scheduleReminder(final Reminder reminder, final boolean sound) {
        OneTimeWorkRequest.Builder builder = new OneTimeWorkRequest.Builder(JobNotesReminder.class);

        Data.Builder dataBuilder = new Data.Builder();
        dataBuilder.putLong("note_id", reminder.getNoteId());
        dataBuilder.putBoolean("sound", sound);
        Data data = dataBuilder.build();
        builder.setInputData(data);

        // Charging is always set from the reminder, while the unmetered-network requirement is
        // added only when isWifi is true; otherwise no network constraint applies.
        Constraints.Builder constraintsBuilder = new Constraints.Builder();
        constraintsBuilder.setRequiresCharging(reminder.isCharging());
        if (reminder.isWifi()) constraintsBuilder.setRequiredNetworkType(NetworkType.UNMETERED);
        Constraints constraints = constraintsBuilder.build();
        builder.setConstraints(constraints);

        // The delay is the reminder time minus now in milliseconds, raised to at least 300 ms: a
        // time 5000 ms in the past gives -5000 and runs after 300 ms, while one 60000 ms ahead
        // waits 60000 ms.
        long timeFromNow = reminder.getTime() - new Date().getTime();
        builder.setInitialDelay(timeFromNow < 300 ? 300 : timeFromNow, TimeUnit.MILLISECONDS);
        OneTimeWorkRequest request = builder.build();
        WorkManager.getInstance().enqueue(request);
        // The returned id is the one cancelReminder and rescheduleReminder expect.
        return request.getId();
    }

    public static void cancelReminder(UUID uuid) {
        WorkManager.getInstance().cancelWorkById(uuid);
    }

    public static UUID rescheduleReminder(final Reminder reminder, final boolean sound) {
        // Cancels the earlier job only when the reminder holds a UUID, then enqueues a fresh job
        // and returns its new id.
        if (reminder.hasUuid()) cancelReminder(reminder.getUuidValue());
        return scheduleReminder(reminder, sound);
    }

}
