/*
 * Mutable per-cell display state: a level, count and total set together, an extra count shown as a
 * plus label, and hidden and locked flags that can be set but never cleared.
 */
package com.belrafen.notemanager.model;

public class CellState {
    private int level;
    private int count;
    private int total;
    private int extra;
    private boolean hidden = false;
    private boolean locked = false;

    public int getLevel() { return level; }

    public void setExtra(int ex) { this.extra = ex; }

    public void setLevels(int lvl, int count, int total) {
        this.level = lvl;
        this.count = count;
        this.total = total;
    }

    public int getCount() { return count; }

    public int getTotal() { return total; }

    /**
     * Shows one less than extra: extra 3 gives "+2", while extra 1 gives an empty string even
     * though hasExtra is true.
     */
    public String getExtraLabel() {
        if (extra > 1)
            return "+" + (extra - 1);
        return "";
    }

    public boolean isHidden() { return this.hidden; }

    public boolean isLocked() { return this.locked; }

    public boolean hasExtra() { return this.extra > 0; }

    public void hide() { this.hidden = true; }

    public void lock() { this.locked = true; }
}
