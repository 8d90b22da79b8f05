/*
 * Holds the views of a compact note row with a date header: date text, category button wrapper,
 * pin icon, and header date and count, added to NoteViewHolder's cell views.
 */
package com.belrafen.notemanager.model;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrafen.notemanager.R;

public class SmallDateViewHolder extends NoteViewHolder {
    public final TextView dateText;
    public final FrameLayout cardWrapper;
    public final ImageView pinIcon;
    public final TextView headerDateText;
    public final TextView headerDateCount;

    /**
     * Uses the same header ids as DateHeaderViewHolder but the wrapper id that PinHeaderViewHolder
     * and SmallNoteViewHolder use.
     */
    public SmallDateViewHolder(View v) {
        super(v);
        this.dateText = v.findViewById(R.id.cell_note_small_date);
        this.cardWrapper = v.findViewById(R.id.small_cat_button_wrapper);
        this.pinIcon = v.findViewById(R.id.cell_note_small_pin);
        this.headerDateText = v.findViewById(R.id.header_date);
        this.headerDateCount = v.findViewById(R.id.header_date_count);
        View headerSeparator = v.findViewById(R.id.header_date_separator);
    }
}
