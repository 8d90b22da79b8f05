/*
 * Handles the snooze action from a reminder notification. It moves the reminder named by
 * reminder_id to now plus AppSettings.snoozeTime, and if that reminder is gone it attaches a new
 * one to the note and saves the note. It then raises the shared dbWasEmpty and pendingReload flags
 * and cancels the notification named by notif_id.
 */
package com.belrafen.notemanager.notifications;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;

import com.belrafen.notemanager.NoteDatabase;
import com.belrafen.notemanager.model.NoteModel;
import com.belrafen.notemanager.model.Reminder;
import com.belrafen.notemanager.utils.AppSettings;
import com.belrafen.notemanager.utils.NoteUtils;

import java.util.Date;

public class SnoozeService extends IntentService {

    public SnoozeService() {
        super("SnoozeService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            if (intent.hasExtra("reminder_id")) {
                Bundle extras = intent.getExtras();
                // Snoozing and the flag updates need note_id, but the notification is still
                // cancelled without it.
                if (extras != null && extras.containsKey("note_id")) {
                    snoozeReminder(extras.getLong("note_id"), extras.getLong("reminder_id"));
                    // These flags are set after every snooze attempt, whether or not a reminder or
                    // note was found.
                    AppSettings.dbWasEmpty = true;
                    AppSettings.pendingReload = true;
                }
                if (extras != null && extras.containsKey("notif_id"))
                    NotificationHelper.cancelNotification(this, extras.getInt("notif_id"));
            }
        }
    }

    private void snoozeReminder(long noteId, long reminderId) {
        // snoozeTime is added to epoch milliseconds, so it counts milliseconds: a value of 600000
        // pushes the reminder ten minutes past now.
        long time = new Date().getTime() + AppSettings.snoozeTime;
        NoteDatabase db = NoteDatabase.getInstance(getBaseContext());
        Reminder reminder = db.getReminder(reminderId);
        if (reminder != null) {
            reminder.setTime(time);
            // An existing reminder is updated in place with its new time, tied to this note.
            db.updateReminderForNote(reminder, noteId);
        } else {
            // When the reminder row is gone, a new Reminder becomes the note's origin and is
            // stored by saving the whole note; if the note is also gone, nothing is saved.
            NoteModel note = db.getNote(noteId);
            if (note != null) {
                reminder = new Reminder();
                reminder.setTime(time);
                reminder.setNoteId(noteId);
                note.setOrigin(reminder);
                NoteUtils.initDateFormats();
                db.saveNote(note);
            }
        }
    }

}
