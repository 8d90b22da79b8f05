/*
 * Holds the views of a note row topped by a pinned header: the note date, a category wrapper, and
 * a header pin icon, count and bar, added to the cell views from NoteViewHolder.
 */
package com.belrafen.notemanager.model;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrafen.notemanager.R;

public class PinHeaderViewHolder extends NoteViewHolder {
    public final TextView dateText;
    public final FrameLayout catWrapper;
    public final ImageView pinHeaderIcon;
    public final TextView pinHeaderCount;
    public final View pinHeaderBar;

    /**
     * Header views that are not in the inflated layout come back null.
     */
    public PinHeaderViewHolder(View v) {
        super(v);
        this.dateText = v.findViewById(R.id.cell_note_small_date);
        this.catWrapper = v.findViewById(R.id.small_cat_button_wrapper);
        this.pinHeaderIcon = v.findViewById(R.id.header_pin);
        this.pinHeaderCount = v.findViewById(R.id.header_pin_count);
        this.pinHeaderBar = v.findViewById(R.id.header_pin_bar);
    }
}
