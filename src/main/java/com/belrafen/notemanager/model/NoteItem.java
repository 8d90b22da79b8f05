/*
 * Model of one note or folder entry, built from a database Cursor row or from a name with an
 * optional parent and type. ColorPalette supplies colors with the type as index, and AppSettings
 * flags decide whether text, summary and reminder links count as present. The reminder id also
 * links to another category: getCachedLevel follows that chain through CategoryCache via
 * computeDepth and turns the depth into a pixel indent, cached in the object and in CategoryCache.
 * Label ids live in a list and serialize to a pipe-delimited string that the Cursor constructor
 * parses back.
 */
package com.belrafen.notemanager.model;

import android.database.Cursor;
import android.os.Build;

import com.belrafen.notemanager.R;
import com.belrafen.notemanager.utils.AppSettings;
import com.belrafen.notemanager.utils.CategoryCache;

import java.util.ArrayList;
import java.util.List;

public class NoteItem {
    private int type = 0;
    private int noteId = -1;
    private int parentId = 0;
    private String name;
    private String title = "";
    private String text = "";
    private int color = -1;
    private int sortKey = -1;
    private String summary = "";
    /**
     * -1 means no link; isAlarmEnabled and getCachedLevel treat any other value as the id of a
     * category to follow.
     */
    private int reminderId = -1;
    /**
     * Null until labels are set or added; hasLabels tests only for null, so an empty list still
     * counts as having labels.
     */
    private List<Integer> labelIds = null;
    private int status = 0;
    private int cachedLevel = -1;

    public boolean getSwipeDirection() { return this.status == 1; }

    public String getName() { return this.name; }

    public int getColor() { return this.color; }

    public String getSummary() { return this.summary; }

    public String getText() { return this.text; }

    public String getTitle() { return this.title; }

    public int getNoteId() { return this.noteId; }

    public boolean isAlarmEnabled() { return AppSettings.subfoldersOwned && reminderId != -1; }

    public int getParentId() { return this.parentId; }

    public static int folderIconResource() { return R.drawable.ic_folders; }

    // Follows the chain of linked categories, counting at most five levels.
    private int computeDepth(NoteItem folder, int depth) {
        // Example: an item linking to A, A linking to B, and B with reminderId -1: the call starts
        // at 1 for A, becomes 2 at A, stops at B, and returns 2.
        if (depth < 5 && folder.isAlarmEnabled()) {
            depth++;
            depth = computeDepth(CategoryCache.getCategory(
                    folder.getReminderIdValue()), depth);
        }
        return depth;
    }

    public int getBg50Color() { return getBg50Color(AppSettings.darkTheme); }

    public int getStrokeColor() { return getStrokeColor(AppSettings.darkTheme); }

    public int getStatus() { return this.status; }

    public int getReminderIdValue() { return this.reminderId; }

    public int getSortKey() { return this.sortKey; }

    public void setLabelIds(List<Integer> labels) { this.labelIds = labels; }

    public List<Integer> getLabelIds() { return this.labelIds; }

    public int getType() { return this.type; }

    public void setReminderId(int id) { this.reminderId = id; }

    public void setTitle(String title) { this.title = title; }

    /**
     * Creates the list on first use even when the id is then rejected; negative ids and ids
     * already present are ignored, so labels stay unique.
     */
    public void addLabelId(int id) {
        if (labelIds == null) labelIds = new ArrayList<>(1);
        if (id > -1 && !labelIds.contains(id))
            labelIds.add(id);
    }

    public void setArchived(boolean archived) {
        // Resets to 0 first, so archived gives status 1 and anything else gives 0, replacing any
        // other value read from the Cursor.
        this.status = 0;
        if (archived) this.status += 1;
    }

    public void setNoteId(int id) { this.noteId = id; }

    public void setSummary(String summary) { this.summary = summary; }

    public void setColor(int color) { this.color = color; }

    public void setText(String text) { this.text = text; }

    public void setName(String name) { this.name = name; }

    public void setSortKey(int sortKey) { this.sortKey = sortKey; }

    public void setType(int type) { this.type = type; }

    public int getBg50Color(boolean dark) {
        return ColorPalette.getBg50ColorForTheme(type, dark);
    }

    public int getIconResource() {
        return folderIconResource();
    }

    public int getBorderColor() {
        int borderColor = ColorPalette.getBg50Color(type);
        // Below API 21 or in dark theme, the 100 shade replaces the 50 shade.
        if (Build.VERSION.SDK_INT < 21 || AppSettings.darkTheme)
            borderColor = ColorPalette.getBg100Color(type);

        return borderColor;
    }

    public int getStrokeColor(boolean dark) {
        return ColorPalette.getStrokeColorForTheme(type, dark);
    }

    public int getColor400() { return ColorPalette.getColor400(type); }

    public boolean hasText() {
        return AppSettings.folderStylingOwned && !text.isEmpty();
    }

    public boolean hasSummary() {
        return AppSettings.folderStylingOwned && summary != null && !summary.isEmpty();
    }

    public boolean hasSortKey() { return sortKey > -1; }

    public int getSortKeyColor() {
        return hasSortKey() ? ColorPalette.getBg75Color(sortKey) : -1;
    }

    public boolean hasLabels() { return this.labelIds != null; }

    public boolean hasReminder() {
        return AppSettings.subfoldersOwned && reminderId > -1;
    }

    public void removeLabelId(int id) {
        // Builds a fresh list without every copy of id, so labelIds is non-null afterwards even
        // when it started null.
        ArrayList<Integer> newLabels = new ArrayList<>();
        if (labelIds != null) {
            for (int label : labelIds) {
                if (label != id) newLabels.add(label);
            }
        }
        labelIds = newLabels;
    }

    /**
     * Example: labels [3, 7] give "_id <> 3 AND _id <> 7"; null or empty labels give an empty
     * string.
     */
    public String buildExcludeClause() {
        String exclude = "";
        if (labelIds != null && !labelIds.isEmpty()) {
            StringBuilder excludeBuilder = new StringBuilder();
            for (int labelId : labelIds) {
                if (excludeBuilder.length() > 0)
                    excludeBuilder.append(" AND ");

                excludeBuilder.append("_id <> ").append(labelId);
            }
            exclude = excludeBuilder.toString();
        }
        return exclude;
    }

    public int getCachedLevel() {
        // The -1 sentinel makes this compute once per object; later changes to settings or links
        // do not refresh it.
        if (cachedLevel == -1) {
            cachedLevel = 0;
            if (isAlarmEnabled()) {
                int depth;
                if (CategoryCache.hasDepthCache(noteId)) {
                    depth = CategoryCache.getDepthCache(noteId);
                } else {
                    // Depth 1 counts the direct link; computeDepth adds one per further linked
                    // category, up to 5.
                    depth = computeDepth(CategoryCache.getCategory(reminderId), 1);
                    CategoryCache.putDepthCache(noteId, depth);
                }
                // Each level indents by dp16Px less dp2Px per extra level. With dp16Px 32 and
                // dp2Px 4: depth 1 gives 32, depth 2 gives 2*(32-4)=56, and depth 3 gives
                // 3*(32-8)=72.
                cachedLevel = depth * (AppSettings.dp16Px - AppSettings.dp2Px * (depth - 1));
            }
        }

        return cachedLevel;
    }

    /**
     * Example: [3, 7] encodes as "|3|7|"; null or empty encodes as an empty string.
     */
    public String encodeLabelIds() {
        String labels = "";
        if (labelIds != null && !labelIds.isEmpty()) {
            StringBuilder labelsBuilder = new StringBuilder("|");
            for (int labelId : labelIds) {
                labelsBuilder.append(labelId).append("|");
            }
            labels = labelsBuilder.toString();
        }
        return labels;
    }

    /**
     * Reads a fixed column order: 0 id, 1 name, 2 type, 3 parent, 5 title, 6 text, 7 color, 9
     * summary, 10 sort key, 11 reminder id, 12 encoded labels, 13 status.
     */
    public NoteItem(Cursor c) {
        noteId = c.getInt(0);
        name = c.getString(1);
        type = c.getInt(2);
        parentId = c.getInt(3);
        title = c.getString(5);
        text = c.getString(6);
        color = c.getInt(7);
        summary = c.getString(9);
        sortKey = c.getInt(10);
        reminderId = c.getInt(11);
        String ids = c.getString(12);
        if (ids != null && !ids.isEmpty()) {
            // Splitting "|3|7|" gives "", "3", "7", because split drops trailing empties; the
            // empty check skips the leading token, and any non-numeric token throws
            // NumberFormatException.
            String[] splitIds = ids.split("\\|");
            labelIds = new ArrayList<>(splitIds.length);
            for (String id : splitIds)
                if (!id.isEmpty())
                    labelIds.add(Integer.parseInt(id));
        }
        status = c.getInt(13);
    }

    public NoteItem(String name) {
        this.name = name;
        this.parentId = 0;
    }

    public NoteItem(String name, int parentId, int type) {
        this.name = name;
        this.parentId = parentId;
        this.type = type;
    }
}
