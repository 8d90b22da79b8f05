/*
 * Holds the views of one date cell: the date text, a reminder count and icon, and bottom and right
 * border views, with root kept as the whole cell view.
 */
package com.belrafen.notemanager.model;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belrafen.notemanager.R;

public class DateViewHolder extends RecyclerView.ViewHolder {
    public final View root;
    public final TextView dateText;
    public final TextView reminderCountText;
    public final View reminderIcon;
    public final View bottomBorder;
    public final View rightBorder;

    /**
     * Each lookup returns null if the layout lacks that id, so this holder must be paired with a
     * layout that defines them.
     */
    public DateViewHolder(View v) {
        super(v);
        this.root = v;
        this.dateText = v.findViewById(R.id.date);
        this.reminderCountText = v.findViewById(R.id.num_reminders);
        this.reminderIcon = v.findViewById(R.id.reminder_icon);
        this.bottomBorder = v.findViewById(R.id.border_btm);
        this.rightBorder = v.findViewById(R.id.border_rt);
    }
}
