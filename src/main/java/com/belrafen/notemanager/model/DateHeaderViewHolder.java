/*
 * Holds the views of a note row topped by a date header: header date text and count, a pin icon
 * and a category button wrapper, added to the shared note cell views from NoteViewHolder.
 */
package com.belrafen.notemanager.model;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrafen.notemanager.R;

public class DateHeaderViewHolder extends NoteViewHolder {
    public final FrameLayout catButtonWrapper;
    public final ImageView pinIcon;
    public final TextView headerDate;
    public final TextView headerDateCount;

    /**
     * Ids absent from the inflated layout leave their fields null.
     */
    public DateHeaderViewHolder(View v) {
        super(v);
        this.catButtonWrapper = v.findViewById(R.id.small_cat_button_wrapper2);
        this.pinIcon = v.findViewById(R.id.cell_note_small_pin);
        this.headerDate = v.findViewById(R.id.header_date);
        this.headerDateCount = v.findViewById(R.id.header_date_count);
        View headerSeparator = v.findViewById(R.id.header_date_separator);
    }
}
