/*
 * Holds the views of a note row that also carries a category header: date text, pin icon, and a
 * category button, count and bar, added on top of the note cell views that NoteViewHolder looks
 * up.
 */
package com.belrafen.notemanager.model;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrafen.notemanager.R;

public class CategoryHeaderViewHolder extends NoteViewHolder {
    public final TextView dateText;
    public final ImageView pinIcon;
    public final TextView categoryButton;
    public final TextView categoryCount;
    public final View categoryBar;

    /**
     * Any id missing from the inflated layout leaves its field null.
     */
    public CategoryHeaderViewHolder(View v) {
        super(v);
        this.dateText = v.findViewById(R.id.cell_note_small_date);
        this.pinIcon = v.findViewById(R.id.cell_note_small_pin);
        this.categoryButton = v.findViewById(R.id.header_cat_button);
        this.categoryCount = v.findViewById(R.id.header_cat_count);
        this.categoryBar = v.findViewById(R.id.header_cat_bar);
    }
}
