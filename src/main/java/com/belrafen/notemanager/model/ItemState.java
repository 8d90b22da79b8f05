/*
 * Holds the display flags of one list item, an optional thumbnail bitmap and an integer mode of 0,
 * 1 or 2. Each constructor first clears every flag, then sets only what its arguments call for. No
 * mutator clears a flag once it is set; flags change only toward true. setMode, setModeDefault,
 * setModeZero and resetMode change only the mode. markSynced and clearThumbnail change the mode
 * together with a flag.
 */
package com.belrafen.notemanager.model;

import android.graphics.Bitmap;

public class ItemState {
    private boolean archived;
    private boolean collapsed;
    private boolean hidden;
    private boolean loaded;
    private boolean locked;
    private int mode;
    private boolean pinned;
    private Bitmap thumbnail;
    private boolean selected;
    private boolean starred;
    private boolean synced;

    public ItemState() {
        this.collapsed = false;
        this.pinned = false;
        this.archived = false;
        this.starred = false;
        this.selected = false;
        this.locked = false;
        this.hidden = false;
        this.loaded = false;
        this.synced = false;
        this.thumbnail = null;
        // Mode 2 is the value that isDefaultMode checks and setModeDefault restores.
        this.mode = 2;
    }

    public ItemState(Bitmap bitmap, int mode) {
        this.collapsed = false;
        this.pinned = false;
        this.archived = false;
        this.starred = false;
        this.selected = false;
        this.locked = false;
        this.hidden = false;
        this.loaded = false;
        this.synced = false;
        this.thumbnail = bitmap;
        this.mode = mode;
    }

    /**
     * pinned and archived always end up opposite: passing true gives pinned, false gives archived.
     * modeZero picks mode 0, otherwise mode 2.
     */
    public ItemState(boolean modeZero, boolean pinned) {
        this.collapsed = false;
        this.pinned = false;
        this.archived = false;
        this.starred = false;
        this.selected = false;
        this.locked = false;
        this.hidden = false;
        this.loaded = false;
        this.synced = false;
        this.thumbnail = null;
        this.pinned = pinned;
        this.archived = !pinned;
        if (modeZero) {
            this.mode = 0;
        } else {
            this.mode = 2;
        }
    }

    /**
     * Uses the same media codes as Attachment.resolveIcon: 10 adds no flag, 11 sets collapsed, 12
     * sets pinned, and any other code sets archived. Every case is marked loaded, with mode 0 and
     * no thumbnail.
     */
    public ItemState(int mediaType) {
        this.collapsed = false;
        this.pinned = false;
        this.archived = false;
        this.starred = false;
        this.selected = false;
        this.locked = false;
        this.hidden = false;
        this.loaded = false;
        this.synced = false;
        this.mode = 0;
        this.loaded = true;
        if (mediaType == 10) {
            return;
        }
        if (mediaType == 11) {
            this.collapsed = true;
        } else if (mediaType == 12) {
            this.pinned = true;
        } else {
            this.archived = true;
        }
    }

    public Bitmap getThumbnail() {
        return this.thumbnail;
    }

    public void setThumbnail(Bitmap bitmap) {
        this.thumbnail = bitmap;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public boolean isPinned() {
        return this.pinned;
    }

    public boolean isArchived() {
        return this.archived;
    }

    public boolean isSelected() {
        return this.selected;
    }

    public boolean isDefaultMode() {
        return this.mode == 2;
    }

    /**
     * Mode 1 is reached only through setMode or the bitmap constructor.
     */
    public boolean isModeOne() {
        return this.mode == 1;
    }

    public boolean isSynced() {
        return this.synced;
    }

    public boolean hasNoThumbnail() {
        return this.thumbnail == null;
    }

    public boolean isHidden() {
        return this.hidden;
    }

    public boolean isStarred() {
        return this.starred;
    }

    public boolean isModeZero() {
        return this.mode == 0;
    }

    public boolean isLoaded() {
        return this.loaded;
    }

    public boolean isLocked() {
        return this.locked;
    }

    public boolean isCollapsed() {
        return this.collapsed;
    }

    public void select() {
        this.selected = true;
    }

    public void setModeDefault() {
        this.mode = 2;
    }

    public void noOp() {
    }

    /**
     * Also forces the mode back to 2, so a synced item reads as default mode until the mode is set
     * again.
     */
    public void markSynced() {
        this.mode = 2;
        this.synced = true;
    }

    /**
     * Dropping the thumbnail also sets mode 0 and hidden, so hasNoThumbnail, isModeZero and
     * isHidden all become true together.
     */
    public void clearThumbnail() {
        this.thumbnail = null;
        this.mode = 0;
        this.hidden = true;
    }

    public void setModeZero() {
        this.mode = 0;
    }

    public void markLoaded() {
        this.loaded = true;
    }

    public void markLocked() {
        this.locked = true;
    }

    /**
     * Same effect as setModeZero.
     */
    public void resetMode() {
        this.mode = 0;
    }

    public void markCollapsed() {
        this.collapsed = true;
    }

    public void markStarred() {
        this.starred = true;
    }
}
