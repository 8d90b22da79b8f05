/*
 * Builds and posts the app's two kinds of note notifications: reminder alerts and ongoing pinned
 * notes. Each public show method starts an AsyncTask. On a background thread the task creates the
 * API 26 notification channel if it is missing, fills a NotificationCompat builder with a title,
 * preview text and a large icon chosen from the note's first attachment, and posts it under an id.
 * Both tasks write that notification id into the note's Reminder and clear its UUID, so the stored
 * reminder then refers to the posted notification rather than a scheduled job. Ids come from
 * AppSettings.nextNotificationId, and cancelNotification and isNotificationActive look
 * notifications up by the same id.
 */
package com.belrafen.notemanager.notifications;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.service.notification.StatusBarNotification;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.belrafen.notemanager.ActivityLauncher;
import com.belrafen.notemanager.NoteDatabase;
import com.belrafen.notemanager.R;
import com.belrafen.notemanager.model.ColorPalette;
import com.belrafen.notemanager.model.ItemState;
import com.belrafen.notemanager.model.NoteModel;
import com.belrafen.notemanager.model.Reminder;
import com.belrafen.notemanager.utils.AppSettings;
import com.belrafen.notemanager.utils.MediaThumbnails;

import java.lang.ref.WeakReference;
import java.util.concurrent.ExecutionException;

public class NotificationHelper {

    /**
     * Returns the newly allocated notification id, or -1 when note is null so the caller can tell
     * nothing was posted. Posting happens asynchronously, so the notification may not be showing
     * yet when this returns.
     */
    public static int pinNote(Context context, NoteModel note) {
        int result = -1;
        if (note != null) {
            int notificationId = AppSettings.nextNotificationId(context);
            showPinnedNotification(context, note, notificationId, true);
            result = notificationId;
        }
        return result;
    }

    /**
     * Does nothing if the notification service is unavailable; cancelling an id that isn't showing
     * has no effect.
     */
    public static void cancelNotification(Context context, int id) {
        NotificationManager nManager = (NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nManager != null) nManager.cancel(id);
    }

    /**
     * Returns at once; the note lookup and the posting run in ReminderNotificationTask on a
     * background thread.
     */
    public static void showReminderNotification(Context context, long noteId, boolean sound) {
        new ReminderNotificationTask(context, noteId, sound).execute();
    }

    public static void updatePinnedNotification(Context context, NoteModel note, int notificationId) {
        //Remove the old version with the same id first.
        cancelNotification(context, notificationId);
        // Passes false for increaseImportance, so an update uses the defaults value 4 instead of
        // the -1 used when pinNote first shows the note.
        showPinnedNotification(context, note, notificationId, false);
    }

    /**
     * A null note posts nothing. The id is used as given, so posting again under a showing id
     * replaces that notification.
     */
    public static void showPinnedNotification(Context context, NoteModel note, int notificationId, boolean increaseImportance) {
        if (note != null)
            new PinnedNoteTask(context, note, notificationId, increaseImportance).execute();
    }

    /**
     * Always false below API 23, where getActiveNotifications is not available, so callers on
     * those versions can't tell whether the notification is still showing.
     */
    public static boolean isNotificationActive(Context context, int notificationId) {
        boolean result = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            NotificationManager nManager = (NotificationManager)
                    context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nManager != null)
                for (StatusBarNotification n : nManager.getActiveNotifications())
                    if (n.getId() == notificationId) {
                        result = true; break;
                    }
        }
        return result;
    }

    /**
     * Loads the note by id, builds the reminder notification with snooze and keep-pinned actions,
     * posts it and updates the stored Reminder. The Context is held weakly, so if it is gone by
     * the time the task runs, nothing is shown or saved.
     */
    private static class ReminderNotificationTask extends AsyncTask<Void, Void, Void> {
        private final WeakReference<Context> contextRef;
        long noteId;
        boolean sound;

        ReminderNotificationTask(Context context, long noteId, boolean sound) {
            contextRef = new WeakReference<>(context);
            this.noteId = noteId;
            this.sound = sound;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            Context context = contextRef.get();
            if (context != null) {
                // Initialises ColorPalette only while its bgColors50 table is still null, so
                // repeated tasks don't redo it.
                if (ColorPalette.bgColors50 == null) ColorPalette.init(context);
                NoteDatabase db = NoteDatabase.getInstance(context);
                NoteModel note = db.getNote(noteId);
                // Notes that are missing, or for which usesSecondSortKey or isStarred is true, get
                // no notification, and their reminder is left unchanged.
                if (note != null && !(note.usesSecondSortKey() || note.isStarred())) {
                    int notificationId = AppSettings.nextNotificationId(context);
                    // Prefers the Reminder attached to the note and otherwise looks one up by the
                    // note's getUpdatedAt value. If both fail, nothing is posted, although a
                    // notification id has already been taken.
                    Reminder reminder = note.getOrigin();
                    if (reminder == null) reminder = db.getReminder(note.getUpdatedAt());
                    if (reminder != null) {
                        Intent launchIntent = new Intent(context, ActivityLauncher.class);
                        launchIntent.putExtra("note_id", note.getRowId());
                        launchIntent.putExtra("from_reminder", true);
                        // Offsets on the note id give each of the note's three PendingIntents its
                        // own request code: for note 7 they are 1007 for launch, 10007 for snooze
                        // and 50007 for pin. Launch uses FLAG_UPDATE_CURRENT, so an existing
                        // matching PendingIntent keeps working with the new extras.
                        PendingIntent launchPendingIntent = PendingIntent.getActivity(context,
                                (int)((noteId % Integer.MAX_VALUE) +1000), launchIntent,
                                PendingIntent.FLAG_UPDATE_CURRENT);

                        // Snooze carries the note, reminder and notification ids, so SnoozeService
                        // can move that reminder and dismiss this notification.
                        Intent snoozeIntent = new Intent(context, SnoozeService.class);
                        snoozeIntent.putExtra("note_id", note.getRowId());
                        snoozeIntent.putExtra("reminder_id", reminder.getId());
                        snoozeIntent.putExtra("notif_id", notificationId);
                        // FLAG_CANCEL_CURRENT cancels any earlier PendingIntent with this code, so
                        // a snooze button on an older notification for the same note stops
                        // working.
                        PendingIntent snoozePendingIntent = PendingIntent.getService(context,
                                (int)((noteId % Integer.MAX_VALUE) +10000), snoozeIntent,
                                PendingIntent.FLAG_CANCEL_CURRENT);

                        // Pin carries the note and notification ids; PinNotificationService
                        // attaches a new reminder to the note and cancels this notification.
                        Intent pinNoteIntent = new Intent(context, PinNotificationService.class);
                        pinNoteIntent.putExtra("note_id", note.getRowId());
                        pinNoteIntent.putExtra("notif_id", notificationId);
                        PendingIntent pinNotePendingIntent = PendingIntent.getService(context,
                                (int)((noteId % Integer.MAX_VALUE) +50000), pinNoteIntent,
                                PendingIntent.FLAG_CANCEL_CURRENT);

                        // Stays empty below API 26 or when no NotificationManager is returned, and
                        // then setChannelId is skipped further down.
                        String notifChannelId = "";
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            NotificationManager nManager = context.getSystemService(NotificationManager.class);
                            if (nManager != null) {
                                NotificationChannel notifChannel = nManager.getNotificationChannel("NOTE_REMINDER_CHANNEL");
                                // The channel is created only when it doesn't exist yet, so the
                                // name, description and importance set here apply only on first
                                // creation.
                                if (notifChannel == null) {
                                    String notifChannelName = context.getString(R.string.channel_reminder);
                                    String notifChannelDescription = context.getString(R.string.channel_reminder_description);
                                    notifChannel = new NotificationChannel("NOTE_REMINDER_CHANNEL", notifChannelName, NotificationManager.IMPORTANCE_DEFAULT);
                                    notifChannel.setDescription(notifChannelDescription);
                                    nManager.createNotificationChannel(notifChannel);
                                }
                                notifChannelId = notifChannel.getId();
                            }
                        }

                        // The ternary binds looser than +, so a note with a title shows only its
                        // title, while one without shows the style name followed by ", " and
                        // joinAttachmentNames() when hasTagsRaw is true. Auto-cancel removes the
                        // notification once it is tapped.
                        NotificationCompat.Builder builder = new NotificationCompat.Builder(context,
                                "NOTE_REMINDER_CHANNEL")
                                .setColor(note.getStyleStrokeColor())
                                .setColorized(true)
                                .setSmallIcon(R.drawable.ic_notif_reminder)
                                .setContentTitle(note.hasTitle() ?
                                        note.getTitle() : note.getStyleName() +
                                        (note.hasTagsRaw() ? ", " + note.joinAttachmentNames() : ""))
                                .setContentIntent(launchPendingIntent)
                                .addAction(R.drawable.ic_stat_alarm_blue, context.getString(R.string.snooze), snoozePendingIntent)
                                .addAction(R.drawable.ic_notif_pin_blue, context.getString(R.string.keep_pinned), pinNotePendingIntent)
                                .setGroup("NOTE_REMINDER_CHANNEL")
                                .setAutoCancel(true);

                        // The sound flag from the job chooses between the two defaults values; the
                        // pinned task uses the same pair, keyed on increaseImportance.
                        if (sound) builder.setDefaults(-1);
                        else builder.setDefaults(4);

                        //Style "Bigtext".
                        String contentPreview = note.buildPreview(context, 10);
                        // Falls back to the attachment names only when the note has a title,
                        // because a titled note's title line doesn't include them.
                        if (contentPreview.isEmpty() && note.hasTitle() && note.hasTagsRaw())
                            contentPreview = note.joinAttachmentNames();
                        // With no preview text the notification shows just its title and gets no
                        // BigText style.
                        if (!contentPreview.isEmpty()) {
                            builder.setContentText((CharSequence) contentPreview);
                            NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
                            bigTextStyle.bigText(contentPreview);
                            builder.setStyle(bigTextStyle);
                        }

                        //Notification icon
                        if (note.hasSelections()) {
                            // modeZero decides below whether the loaded bitmap is set as the large
                            // icon.
                            Bitmap bitmapIcon = null;
                            boolean modeZero = true;
                            // The large icon is attempted only when WRITE_EXTERNAL_STORAGE is
                            // granted; otherwise the notification has none.
                            if (ContextCompat.checkSelfPermission(context, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                    == PackageManager.PERMISSION_GRANTED) {
                                // getFirstSelection picks the loader. 0 and 10 use image
                                // thumbnails from a path or a Uri, 1 and 11 use video thumbnails,
                                // 3 uses Glide, and every other value gets a tinted drawable.
                                int notifIconSize = (int) context.getResources().getDimension(R.dimen.notif_icon_size);
                                if (note.getFirstSelection() == 0) {
                                    ItemState state = MediaThumbnails.getImageFileThumbnail(context, note.getFirstUri(), notifIconSize, false, true, true);
                                    bitmapIcon = state.getThumbnail();
                                    // This branch always sets the thumbnail, whatever the
                                    // ItemState reports.
                                    modeZero = true;
                                } else if (note.getFirstSelection() == 1) {
                                    ItemState state = MediaThumbnails.loadVideoThumbnail(context, note.getFirstUri(), notifIconSize);
                                    bitmapIcon = state.getThumbnail();
                                    // Here modeZero comes from ItemState, and when it is false no
                                    // large icon is set, even if a bitmap was loaded.
                                    modeZero = state.isModeZero();
                                } else if (AppSettings.onlinePicturesOwned && (note.getFirstSelection() == 3 || note.getFirstUri().endsWith(".gif"))) {
                                    boolean success = true;
                                    try {
                                        RequestBuilder<Bitmap> iconLoader = Glide.with(context).asBitmap();
                                        iconLoader.load(note.getFirstUri());
                                        // get() blocks this background thread until Glide delivers
                                        // a bitmap requested at notifIconSize square.
                                        bitmapIcon = iconLoader.submit(notifIconSize, notifIconSize).get();
                                    } catch (ExecutionException e) {
                                        e.printStackTrace();
                                        success = false;
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                        success = false;
                                    }
                                    // A failed or interrupted load falls back to a tinted
                                    // online-picture drawable at dp36 size.
                                    if (!success) {
                                        bitmapIcon = MediaThumbnails.createTintedIcon(context, R.drawable.ic_media_online_pic, (int)
                                                (context.getResources().getDimension(R.dimen.dp36)), false);
                                        modeZero = true;
                                    }
                                }else if (note.getFirstSelection() == 10) {
                                    ItemState state =  MediaThumbnails.getImageThumbnail(context, Uri.parse(note.getFirstUri()), notifIconSize, false, true, true);
                                    bitmapIcon = state.getThumbnail();
                                    modeZero = state.isModeZero();
                                }else if (note.getFirstSelection() == 11) {
                                    ItemState state =  MediaThumbnails.getVideoThumbnail(context, Uri.parse(note.getFirstUri()), notifIconSize, true);
                                    bitmapIcon = state.getThumbnail();
                                    modeZero = state.isModeZero();
                                } else {
                                    // The drawable is audio for selections 2 and 12, online file
                                    // for 5, and a generic file for everything else.
                                    int iconId = R.drawable.ic_media_file;
                                    if (note.getFirstSelection() == 2
                                            || note.getFirstSelection() == 12)
                                        iconId = R.drawable.ic_audio;
                                    else if (note.getFirstSelection() == 5)
                                        iconId = R.drawable.ic_media_online_file;
                                    bitmapIcon = MediaThumbnails.createTintedIcon(context, iconId, (int)
                                            (context.getResources().getDimension(R.dimen.dp36)), false);
                                }
                                if (modeZero) builder.setLargeIcon(bitmapIcon);
                            }
                        }

                        if (!notifChannelId.isEmpty()) builder.setChannelId(notifChannelId);
                        // Priority takes effect only before API 26, where channels don't exist;
                        // the reminder uses 1 and the pinned note 0.
                        builder.setPriority(1);
                        NotificationManager nManager = (NotificationManager)
                                context.getSystemService(Context.NOTIFICATION_SERVICE);
                        // If no NotificationManager is returned nothing is posted, but the
                        // reminder below is still updated.
                        if (nManager != null) nManager.notify(notificationId, builder.build());
                        // Clears the job UUID and records the notification id in its place, then
                        // writes the reminder back to the database.
                        reminder.setUuid("");
                        reminder.setJobId(notificationId);
                        db.updateReminder(reminder);
                        // For repeating reminders the shared AppSettings.remindersReady flag is
                        // raised for other code to act on.
                        if (reminder.isRepeating()) AppSettings.remindersReady = true;
                    }
                }
            }
            return null;
        }
    }

    /**
     * Posts an ongoing notification for a note already held in memory, so unlike the reminder task
     * it doesn't reload the note. The Context is held weakly, so nothing happens if it is gone
     * when the task runs.
     */
    private static class PinnedNoteTask extends AsyncTask<Void, Void, Void> {
        private final WeakReference<Context> contextRef;
        boolean increaseImportance;
        NoteModel note;
        int notificationId;

        PinnedNoteTask(Context context, NoteModel note, int notificationId, boolean increaseImportance) {
            contextRef = new WeakReference<>(context);
            this.note = note;
            this.notificationId = notificationId;
            this.increaseImportance = increaseImportance;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            Context context = contextRef.get();
            if (context != null) {
                if (ColorPalette.bgColors50 == null) ColorPalette.init(context);

                // The pin is posted whether or not a reminder is found; a found reminder is
                // updated in the same way as in the reminder task, storing this pin's notification
                // id.
                Reminder reminder = note.getOrigin();
                if (reminder == null) {
                    NoteDatabase db = NoteDatabase.getInstance(context);
                    reminder = db.getReminder(note.getUpdatedAt());
                }
                if (reminder != null) {
                    reminder.setUuid("");
                    reminder.setJobId(notificationId);
                    NoteDatabase.getInstance(context).updateReminder(reminder);
                }

                Intent launchIntent = new Intent(context, ActivityLauncher.class);
                launchIntent.putExtra("note_id", note.getRowId());
                launchIntent.putExtra("from_reminder", true);
                // Built the same way as the reminder's launch intent with the +1000 offset, but
                // keyed on getRowId() instead of a passed-in id.
                PendingIntent pendingIntent = PendingIntent.getActivity(context,
                        (int)((note.getRowId() % Integer.MAX_VALUE) +1000), launchIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT);

                String notifChannelId = "";
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    NotificationManager nManager = context.getSystemService(NotificationManager.class);
                    if (nManager != null) {
                        NotificationChannel notifChannel = nManager.getNotificationChannel("PINNED_NOTES_CHANNEL");
                        if (notifChannel == null) {
                            String notifChannelName = context.getString(R.string.channel_pinned_notes);
                            String notifChannelDescription = context.getString(R.string.channel_pinned_description);
                            notifChannel = new NotificationChannel("PINNED_NOTES_CHANNEL", notifChannelName, NotificationManager.IMPORTANCE_DEFAULT);
                            notifChannel.setDescription(notifChannelDescription);
                            // The pinned channel is created without sound, so on API 26 and later
                            // pins make no sound whatever defaults are set below.
                            notifChannel.setSound(null, null);
                            nManager.createNotificationChannel(notifChannel);
                        }
                        notifChannelId = notifChannel.getId();
                    }
                }

                // setOngoing(true) and setAutoCancel(false) keep the pin showing until it is
                // cancelled by id, as updatePinnedNotification and cancelNotification do.
                NotificationCompat.Builder builder = new NotificationCompat.Builder(context,
                        "PINNED_NOTES_CHANNEL")
                        .setColor(note.getStyleStrokeColor())
                        .setColorized(true)
                        .setSmallIcon(R.drawable.ic_notif_pin)
                        .setContentTitle(note.hasTitle() ?
                                note.getTitle() : note.getStyleName() +
                                (note.hasTagsRaw() ? ", " + note.joinAttachmentNames() : ""))
                        .setContentIntent(pendingIntent)
                        .setOngoing(true)
                        .setGroup("PINNED_NOTES_CHANNEL")
                        .setAutoCancel(false);

                // pinNote passes true and updatePinnedNotification passes false, so a fresh pin
                // uses -1 and a content update uses 4.
                if (increaseImportance) builder.setDefaults(-1);
                else builder.setDefaults(4);

                //Style "Bigtext".
                String contentPreview = note.buildPreview(context, 10);
                if (contentPreview.isEmpty() && note.hasTitle() && note.hasTagsRaw())
                    contentPreview = note.joinAttachmentNames();
                if (!contentPreview.isEmpty()) {
                    builder.setContentText((CharSequence) contentPreview);
                    NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
                    bigTextStyle.bigText(contentPreview);
                    builder.setStyle(bigTextStyle);
                }

                //Notification icon
                if (note.hasSelections() &&
                    ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        == PackageManager.PERMISSION_GRANTED) {
                    // bitmapIcon has no initial value, so every branch below must assign it.
                    // Branch 0 leaves modeZero true without consulting ItemState.
                    Bitmap bitmapIcon;
                    boolean modeZero = true;
                    int notifIconSize = (int) context.getResources().getDimension(R.dimen.notif_icon_size);
                    if (note.getFirstSelection() == 0) {
                        ItemState state = MediaThumbnails.getImageFileThumbnail(context, note.getFirstUri(), notifIconSize, false, true, true);
                        bitmapIcon = state.getThumbnail();
                    } else if (note.getFirstSelection() == 1) {
                        ItemState state = MediaThumbnails.loadVideoThumbnail(context, note.getFirstUri(), notifIconSize);
                        bitmapIcon = state.getThumbnail();
                        modeZero = state.isModeZero();
                    } else if (AppSettings.onlinePicturesOwned && (note.getFirstSelection() == 3 || note.getFirstUri().endsWith(".gif"))) {
                        boolean success = true;
                        try {
                            RequestBuilder<Bitmap> iconLoader = Glide.with(context).asBitmap();
                            iconLoader.load(note.getFirstUri());
                            bitmapIcon = iconLoader.submit(notifIconSize, notifIconSize).get();
                        } catch (ExecutionException e) {
                            e.printStackTrace();
                            success = false;
                            // Assigned in each catch so bitmapIcon is definitely assigned before
                            // the fallback check.
                            bitmapIcon = null;
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                            success = false;
                            bitmapIcon = null;
                        }
                        if (!success) {
                            bitmapIcon = MediaThumbnails.createTintedIcon(context, R.drawable.ic_media_online_pic, (int)
                            (context.getResources().getDimension(R.dimen.dp36)), false);
                        }
                    }else if (note.getFirstSelection() == 10) {
                        ItemState state =  MediaThumbnails.getImageThumbnail(context, Uri.parse(note.getFirstUri()), notifIconSize, false, true, true);
                        bitmapIcon = state.getThumbnail();
                        modeZero = state.isModeZero();
                    }else if (note.getFirstSelection() == 11) {
                        ItemState state =  MediaThumbnails.getVideoThumbnail(context, Uri.parse(note.getFirstUri()), notifIconSize, true);
                        bitmapIcon = state.getThumbnail();
                        modeZero = state.isModeZero();
                    } else {
                        int iconId = R.drawable.ic_media_file;
                        if (note.getFirstSelection() == 2
                            || note.getFirstSelection() == 12)
                            iconId = R.drawable.ic_audio;
                        else if (note.getFirstSelection() == 5)
                            iconId = R.drawable.ic_media_online_file;
                        bitmapIcon = MediaThumbnails.createTintedIcon(context, iconId, (int)
                            (context.getResources().getDimension(R.dimen.dp36)), false);
                    }
                    if (modeZero) builder.setLargeIcon(bitmapIcon);
                }

                if (!notifChannelId.isEmpty()) builder.setChannelId(notifChannelId);

                // Priority 0 applies before API 26; from API 26 the channel's importance governs
                // instead.
                builder.setPriority(0);

                NotificationManager nManager = (NotificationManager)
                        context.getSystemService(Context.NOTIFICATION_SERVICE);
                // If no NotificationManager is returned the pin isn't shown, although its reminder
                // was already updated above.
                if (nManager != null) nManager.notify(notificationId, builder.build());
            }
            return null;
        }
    }

}
