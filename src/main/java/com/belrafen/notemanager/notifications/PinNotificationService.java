/*
 * Handles the keep-pinned action from a reminder notification. It attaches a new Reminder with
 * time -1 and an empty UUID to the note, deletes the note's repeat reminder when the note is
 * archived, and then cancels the reminder notification named by the notif_id extra. The
 * notification is cancelled even when the note no longer exists in the database.
 */
package com.belrafen.notemanager.notifications;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;

import com.belrafen.notemanager.NoteDatabase;
import com.belrafen.notemanager.model.NoteModel;
import com.belrafen.notemanager.model.Reminder;

public class PinNotificationService extends IntentService {

    public PinNotificationService(){
        super("PinNotificationService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            if (intent.hasExtra("note_id")) {
                Bundle extras = intent.getExtras();
                if (extras != null) {
                    long noteId = extras.getLong("note_id");
                    NoteDatabase db = NoteDatabase.getInstance(getBaseContext());
                    // The reminder is built before the note lookup but is only saved when the note
                    // exists.
                    Reminder reminder = new Reminder();
                    reminder.setTime(-1);
                    reminder.setUuid("");
                    reminder.setNoteId(noteId);
                    NoteModel note = db.getNote(noteId);
                    if (note != null) {
                        note.setOrigin(reminder);
                        db.attachReminder(note);
                        if (note.isArchived()) {
                            // The repeat reminder id is found through the note's getArchivedAt
                            // value and then deleted for this note's row.
                            long repeatId = db.getRepeatReminderId(note.getArchivedAt());
                            db.deleteRepeatReminder(repeatId, note.getRowId());
                        }
                    }
                    // A missing notif_id reads as 0, so notification id 0 would be cancelled.
                    NotificationHelper.cancelNotification(this, extras.getInt("notif_id"));
                }
            }
        }
    }

}
