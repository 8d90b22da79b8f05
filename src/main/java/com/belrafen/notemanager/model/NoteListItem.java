package com.belrafen.notemanager.model;

import android.content.Context;
import android.database.Cursor;

import com.belrafen.notemanager.R;
import com.belrafen.notemanager.utils.NoteUtils;

import java.util.List;

public class NoteListItem {
    private int color;
    private String preview;
    private int dateKey;
    private int month;
    private int day;
    private long id;
    private String title;
    private String category;
    private boolean noReminder;
    private boolean starred;
    private boolean locked;
    private long reminderTime;

    /**
     * Column order: 0 id, 1 title, 2 text, 3 check items, 4 categories, 5 colors, 6 reminder time
     * (-1 for none), 7 starred and 8 locked.
     */
    public NoteListItem(Cursor cursor, Context context) {
        this.category = "";
        this.id = (long) cursor.getInt(0);
        this.title = cursor.getString(1);
        this.preview = cursor.getString(2);
        String newline = "\n";
        if (this.preview != null && !this.preview.isEmpty()) {
            // Removing separators and newlines turns multi-line text into one line for the row.
            this.preview = this.preview.replace("\u21a9", "");
            this.preview = this.preview.replace(newline, "");
        }
        String equalsSign = "=";
        String space = " ";
        // Without text, the preview is built from the first non-empty group of check items
        if (this.preview == null || this.preview.isEmpty()) {
            this.preview = cursor.getString(3);
            if (this.preview != null && !this.preview.isEmpty()) {
                List<String> parts = NoteUtils.splitKeepEmpty(this.preview, "\u21a9");
                StringBuilder contents = new StringBuilder();
                String itemEmpty = context.getString(R.string.checkitem_empty);
                String itemSelected = context.getString(R.string.checkitem_selected);
                for (String line : parts) {
                    if (!(line == null || line.isEmpty())) {
                        // Each part is a stored check item of the form <flag>=<text>. An empty
                        // part would make charAt(0) throw, and any flag other than '0' counts as
                        // checked.
                        for (String part : line.split("\\|")) {
                            if (part.charAt(0) == '0') {
                                contents.append(itemEmpty);
                                contents.append(space);
                            } else {
                                contents.append(itemSelected);
                                contents.append(space);
                            }
                            // substring(2) skips the flag and '=', then escaped equals signs are
                            // restored. For example, "0=a&equals;b" adds the unchecked marker, a
                            // space, then "a=b" followed by a trailing space.
                            contents.append(part.substring(2).replaceAll("&equals;", equalsSign));
                            contents.append(space);
                        }
                        // Only the first non-empty group is rendered; later groups are ignored.
                        break;
                    }
                }
                // If every group was empty, the raw check-item string is kept as the preview.
                if (contents.length() > 0) {
                    this.preview = contents.toString();
                }
            }
        }
        // Makes sure the preview is never null, even when both the text and check-item columns are
        // null.
        if (this.preview == null) {
            this.preview = "";
        }
        String categoryStr = cursor.getString(4);
        if (categoryStr == null || categoryStr.isEmpty()) {
            this.category = "";
        } else {
            for (String entry : NoteUtils.splitKeepEmpty(categoryStr, "\u21a9")) {
                if (entry != null && !entry.isEmpty()) {
                    // Keeps the text before the first '|', so "Work|x" gives "Work". If every
                    // entry is empty, category stays "".
                    this.category = entry.split("\\|")[0];
                    break;
                }
            }
            // Colors are read only when a category was found; otherwise color keeps its default of
            // 0.
            if (this.category != null && !this.category.isEmpty()) {
                String colorStr = cursor.getString(5);
                if (colorStr != null && !colorStr.isEmpty()) {
                    for (String entry : NoteUtils.splitKeepEmpty(colorStr, "\u21a9")) {
                        if (!entry.isEmpty()) {
                            // The chosen color entry must start with a decimal integer before any
                            // '|', or parseInt throws NumberFormatException.
                            this.color = Integer.parseInt(entry.split("\\|")[0]);
                            break;
                        }
                    }
                } else {
                    this.color = 0;
                }
            }
        }
        this.reminderTime = cursor.getLong(6);
        this.noReminder = this.reminderTime == -1;
        if (this.noReminder) {
            // Notes without a reminder are keyed to NoteUtils.todayDateKey.
            this.dateKey = (int) NoteUtils.todayDateKey;
        } else {
            this.dateKey = (int) NoteUtils.formatDateKey(this.reminderTime, false);
        }
        // Month and day are taken from fixed digit positions of the date key
        String dateStr = String.valueOf(this.dateKey);
        // A key with fewer than eight digits makes substring throw. parseInt drops a leading zero,
        // so "05" becomes 5.
        this.month = Integer.parseInt(dateStr.substring(4, 6));
        this.day = Integer.parseInt(dateStr.substring(6, 8));
        // Flags are true only for exactly 1; any other stored value reads as false.
        this.starred = cursor.getInt(7) == 1;
        this.locked = cursor.getInt(8) == 1;
    }

    public int getDateKey() {
        return this.dateKey;
    }

    public int getDay() {
        return this.day;
    }

    public String getCategory() {
        return this.category;
    }

    public int getColor() {
        return this.color;
    }

    public long getReminderTime() {
        return this.reminderTime;
    }

    public int getMonth() {
        return this.month;
    }

    public long getId() {
        return this.id;
    }

    public String getPreview() {
        return this.preview;
    }

    public String getTitle() {
        return this.title;
    }

    public boolean hasCategory() {
        return this.category != null && !this.category.isEmpty();
    }

    public boolean hasPreview() {
        return this.preview != null && !this.preview.isEmpty();
    }

    public boolean hasTitle() {
        return this.title != null && !this.title.isEmpty();
    }

    public boolean isStarred() {
        return this.starred;
    }

    public boolean isUnscheduled() {
        return this.noReminder;
    }

    public boolean isLocked() {
        return this.locked;
    }
}
