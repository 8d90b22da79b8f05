/*
 * Holds a compact note row's date text, category button wrapper and pin icon, added to the cell
 * views found by NoteViewHolder.
 */
package com.belrafen.notemanager.model;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrafen.notemanager.R;

public class SmallNoteViewHolder extends NoteViewHolder {
    public final TextView dateText;
    public final FrameLayout catWrapper;
    public final ImageView pinIcon;

    /**
     * A null field means the inflated layout lacks that id.
     */
    public SmallNoteViewHolder(View v) {
        super(v);
        this.dateText = v.findViewById(R.id.cell_note_small_date);
        this.catWrapper = v.findViewById(R.id.small_cat_button_wrapper);
        this.pinIcon = v.findViewById(R.id.cell_note_small_pin);
    }
}
