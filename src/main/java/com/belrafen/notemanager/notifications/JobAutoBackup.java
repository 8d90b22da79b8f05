/*
 * Declares a WorkManager worker whose doWork reports success straight away, plus a static helper
 * that cancels the WorkManager job whose id is stored in AppSettings.autobackupWorkId and then
 * clears that stored id.
 */
package com.belrafen.notemanager.notifications;

import android.content.Context;

import androidx.work.ListenableWorker;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.belrafen.notemanager.utils.AppSettings;

import java.util.UUID;

public class JobAutoBackup extends Worker {

    public JobAutoBackup(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @Override
    public ListenableWorker.Result doWork() {
        return ListenableWorker.Result.success();
    }

    public static void cancelBackup(Context context) {
        String workId = String.valueOf(AppSettings.autobackupWorkId);
        // An empty stored id skips both steps. Any other value must parse as a UUID or
        // UUID.fromString throws, and the id is cleared only after its job has been cancelled.
        if (!workId.isEmpty()) {
            WorkManager.getInstance(context).cancelWorkById(UUID.fromString(workId));
            AppSettings.saveAutobackupWorkId(context, "");
        }
    }

}
