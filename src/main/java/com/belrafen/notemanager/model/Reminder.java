/*
 * Models a note reminder: its scheduling kind (fixed, timed or neither), optional Wi-Fi and
 * charging conditions, a repeat interval, and title, count and end time for endless repeats. It is
 * filled from a Bundle, from a database cursor or through setters. getTypeCode and the 1/0 flag
 * getters give back the same encodings that the bundle and cursor constructors read. formatTime
 * turns the state into a user-facing label, and isSameAs compares only the scheduling fields.
 * Cloneable is implemented so that copy can use Object.clone.
 */
package com.belrafen.notemanager.model;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;

import com.belrafen.notemanager.R;
import com.belrafen.notemanager.utils.AppSettings;
import com.belrafen.notemanager.utils.NoteUtils;

import java.util.Calendar;
import java.util.Date;
import java.util.UUID;

public class Reminder implements Cloneable {
    private boolean charging;
    private long endTime;
    private boolean endless;
    private boolean fixed;
    private long id;
    private long interval;
    private int jobId;
    private long noteId;
    private boolean repeating;
    private int repeatCount;
    private long time;
    private String title;
    private boolean timed;
    private String uuid;
    private boolean wifi;

    /**
     * Reads the keys id, noteId, jobId, milis (the time), selected (the type code), charging, wifi
     * and UUID. Missing keys give Bundle's defaults of 0 and false, and a missing UUID leaves uuid
     * null rather than "". The repeat fields and the title keep their empty defaults.
     */
    public Reminder(Bundle extras) {
        this.id = 0;
        this.noteId = 0;
        this.jobId = 0;
        this.time = 0;
        this.timed = false;
        this.wifi = false;
        this.charging = false;
        this.fixed = false;
        this.uuid = "";
        this.repeating = false;
        this.interval = 0;
        this.title = "";
        this.id = extras.getLong("id");
        this.noteId = extras.getLong("noteId");
        this.jobId = extras.getInt("jobId");
        this.time = extras.getLong("milis");
        setTypeFromFlags(extras.getInt("selected"));
        this.charging = extras.getBoolean("charging");
        this.wifi = extras.getBoolean("wifi");
        this.uuid = extras.getString("UUID");
    }

    /**
     * Columns: 0 id, 1 note id, 2 job id, 3 time, 4 timed, 5 charging, 6 wifi, 7 UUID and 8
     * interval, with booleans stored as 1 for true. A time of -1 marks the reminder fixed.
     */
    public Reminder(Cursor cursor) {
        this.id = 0;
        this.noteId = 0;
        this.jobId = 0;
        this.time = 0;
        this.timed = false;
        this.wifi = false;
        this.charging = false;
        this.fixed = false;
        this.uuid = "";
        this.repeating = false;
        this.interval = 0;
        this.title = "";
        this.id = cursor.getLong(0);
        this.noteId = cursor.getLong(1);
        this.jobId = cursor.getInt(2);
        long timeValue = cursor.getLong(3);
        this.time = timeValue;
        this.fixed = timeValue == -1;
        this.timed = cursor.getInt(4) == 1;
        this.charging = cursor.getInt(5) == 1;
        this.wifi = cursor.getInt(6) == 1;
        String string = cursor.getString(7);
        this.uuid = string;
        // A null UUID column becomes "" so that hasUuid can call isEmpty.
        if (string == null) {
            this.uuid = "";
        }
        long intervalValue = cursor.getInt(8);
        this.interval = intervalValue;
        boolean hasInterval = intervalValue > 0;
        this.repeating = hasInterval;
        // A repeating reminder is endless only when its time is -2. For example, interval 5 with
        // time -2 gives repeating and endless, while interval 0 with time -2 gives neither.
        boolean isEndless = hasInterval && this.time == -2;
        this.endless = isEndless;
        // Extra columns are only read for repeating reminders with a time of -2
        if (isEndless && cursor.getColumnCount() > 9) {
            String string2 = cursor.getString(9);
            this.title = string2;
            if (string2 == null) {
                this.title = "";
            }
            this.repeatCount = cursor.getInt(10);
            this.endTime = cursor.getLong(11);
        }
    }

    public Reminder() {
        this.id = 0;
        this.noteId = 0;
        this.jobId = 0;
        this.time = 0;
        this.timed = false;
        this.wifi = false;
        this.charging = false;
        this.fixed = false;
        this.uuid = "";
        this.repeating = false;
        this.interval = 0;
        this.title = "";
    }

    /** Every field is a primitive or a String, so the copy shares nothing with this one. */
    public Reminder copy() {
        // clone cannot throw here because the class implements Cloneable, so the catch only
        // reports a state that cannot occur.
        try {
            return (Reminder) clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Inverse of getTypeCode: 0 gives fixed, 2 gives timed, and any other code, such as 1, leaves
     * both false.
     */
    private void setTypeFromFlags(int type) {
        this.fixed = type == 0;
        this.timed = type == 2;
    }

    public String getTitle() {
        return this.title;
    }

    /**
     * Fixed reminders return only the fixed label. A future timed reminder reads as a relative
     * date, the at-label and h:mm. A future untimed one reads as the time remaining. A past or
     * current time leaves the label empty. A Wi-Fi or charging condition then appends the when
     * label after a space.
     */
    public String formatTime(Context ctx) {
        String suffix;
        String will = "";
        if (this.fixed) {
            return ctx.getString(R.string.reminder_fixed);
        }
        String pre;
        if (this.time > new Date().getTime()) {
            if (this.timed) {
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(this.time);
                // Calendar field 12 is MINUTE and 11 is HOUR_OF_DAY. Minutes are zero-padded, so 5
                // becomes "05".
                String beautify_mins = "" + calendar.get(12);
                if (beautify_mins.length() < 2) {
                    beautify_mins = "0".concat(beautify_mins);
                }
                int hh = calendar.get(11);
                if (AppSettings.time24h) {
                    suffix = will;
                } else {
                    // 12-hour conversion: hour 0 shows as 12 with the am string, 13 as 1 with pm,
                    // and 12 as 12 with pm. The suffix follows the minutes with no space; in
                    // 24-hour mode it is empty.
                    if (hh >= 12) {
                        hh -= 12;
                        suffix = ctx.getString(R.string.time_pm);
                    } else {
                        suffix = ctx.getString(R.string.time_am);
                    }
                    if (hh == 0) {
                        hh = 12;
                    }
                }
                will = NoteUtils.relativeDateLabel(ctx, this.time, false, false) + " " + ctx.getString(R.string.reminder_time_at) + " " + hh + ":" + beautify_mins + suffix;
            } else {
                will = NoteUtils.timeUntilLabel(ctx, this.time);
            }
        }
        pre = will;
        if (isConstrained()) {
            pre = will + " " + ctx.getString(R.string.when);
        }
        return pre;
    }

    public void setJobId(int jobId) {
        this.jobId = jobId;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setCharging(boolean charging) {
        this.charging = charging;
    }

    /**
     * A null argument gives false. Otherwise time, timed, Wi-Fi, charging, fixed and repeating
     * must all match. For a repeating reminder, the title and repeat count must match too. Ids,
     * job id, UUID, interval and end time are not compared. This reminder's title must be
     * non-null, because equals is called on it.
     */
    public boolean isSameAs(Reminder reminder) {
        boolean nn;
        boolean eq_time_timed_met;
        if (reminder == null) {
            nn = false;
        } else {
            nn = true;
        }
        if (nn) {
            if (this.time != reminder.getTime() || this.timed != reminder.isTimed() || this.wifi != reminder.isWifi() || this.charging != reminder.isCharging() || this.fixed != reminder.isFixed() || this.repeating != reminder.isRepeating()) {
                eq_time_timed_met = false;
            } else {
                eq_time_timed_met = true;
            }
            nn = eq_time_timed_met;
            if (eq_time_timed_met && this.repeating) {
                if (!this.title.equals(reminder.getTitle()) || this.repeatCount != reminder.getRepeatCount()) {
                    eq_time_timed_met = false;
                } else {
                    eq_time_timed_met = true;
                }
                return eq_time_timed_met;
            }
        }
        return nn;
    }

    public long getId() {
        return this.id;
    }

    public void setRepeatCount(int repeatCount) {
        this.repeatCount = repeatCount;
    }

    /**
     * A time of -1 also sets fixed, matching the cursor encoding. Any other value leaves fixed as
     * it was, so clearing it needs setFixed(false).
     */
    public void setTime(long time) {
        this.time = time;
        if (time == -1) {
            this.fixed = true;
        }
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public void setTimed(boolean timed) {
        this.timed = timed;
    }

    public void setFixed(boolean fixed) {
        this.fixed = fixed;
    }

    public void setNoteId(long noteId) {
        this.noteId = noteId;
    }

    public void setRepeating(boolean repeating) {
        this.repeating = repeating;
    }

    public void setInterval(long interval) {
        this.interval = interval;
    }

    public void setWifi(boolean wifi) {
        this.wifi = wifi;
    }

    public int getJobId() {
        return this.jobId;
    }

    public long getEndTime() {
        return this.endTime;
    }

    public long getTime() {
        return this.time;
    }

    public long getNoteId() {
        return this.noteId;
    }

    public long getInterval() {
        return this.interval;
    }

    /**
     * UUID.fromString throws IllegalArgumentException on an empty or malformed string; hasUuid
     * only checks for emptiness.
     */
    public UUID getUuidValue() {
        return UUID.fromString(this.uuid);
    }

    public String getUuid() {
        return this.uuid;
    }

    public int getRepeatCount() {
        return this.repeatCount;
    }

    /**
     * formatTime uses this to decide whether to append the when label.
     */
    public boolean isConstrained() {
        return this.wifi || this.charging;
    }

    public boolean hasUuid() {
        return !this.uuid.isEmpty();
    }

    public boolean isCharging() {
        return this.charging;
    }

    public boolean isTimed() {
        return this.timed;
    }

    public boolean isUntimed() {
        return !this.timed;
    }

    public boolean isFixed() {
        return this.fixed;
    }

    public boolean isRepeating() {
        return this.repeating;
    }

    public boolean isWifi() {
        return this.wifi;
    }

    /**
     * Returns the state after the flip, so callers can update a toggle control directly.
     */
    public boolean toggleCharging() {
        this.charging = !this.charging;
        return this.charging;
    }

    public boolean toggleWifi() {
        this.wifi = !this.wifi;
        return this.wifi;
    }

    /**
     * fixed takes precedence, so a reminder that is both fixed and timed still returns 0.
     */
    public int getTypeCode() {
        if (this.fixed) {
            return 0;
        }
        return this.timed ?  2 : 1;
    }

    /**
     * The 1/0 form matches the cursor columns, where only 1 reads back as true.
     */
    public int getChargingFlag() {
        return this.charging ? 1 : 0;
    }

    public int getTimedFlag() {
        return this.timed ? 1 : 0;
    }

    public int getWifiFlag() {
        return this.wifi ? 1 : 0;
    }
}
