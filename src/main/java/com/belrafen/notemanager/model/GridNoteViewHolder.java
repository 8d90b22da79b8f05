/*
 * Holds the views of one note card in a grid: title and body text, an image with a count,
 * reminder, private and archived markers, pin and date, multi-selection controls (separator,
 * delete and archive icons, checkbox), a list container and two highlight views. Lookups happen
 * once in the constructor, so binding code reuses them each time RecyclerView recycles the holder.
 */
package com.belrafen.notemanager.model;

import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belrafen.notemanager.R;

public class GridNoteViewHolder extends RecyclerView.ViewHolder {
    public final View root;
    public final TextView titleText;
    public final TextView bodyText;
    public final ImageView imageView;
    public final TextView imageCountText;
    public final View reminderView;
    public final TextView reminderDateText;
    public final View privateView;
    public final View archivedView;
    public final ImageView pinIcon;
    public final TextView dateText;
    public final View massSelection;
    public final View multiSeparator;
    public final ImageView deleteIcon;
    public final ImageView archiveIcon;
    public final CheckBox multiCheckbox;
    public final LinearLayout listContainer;
    public final View highlightBorder;
    public final View highlightSolid;
    /**
     * Defaults to -1 and nothing here assigns it, so -1 means the card has not been bound with a
     * position.
     */
    public int position = -1;

    /**
     * Every field is final and comes from findViewById, which returns null for ids the inflated
     * layout lacks.
     */
    public GridNoteViewHolder(View v) {
        super(v);
        this.root = v;
        this.titleText = v.findViewById(R.id.grid_title);
        this.bodyText = v.findViewById(R.id.grid_text);
        this.imageView = v.findViewById(R.id.grid_img);
        this.imageCountText = v.findViewById(R.id.grid_img_count);
        this.reminderView = v.findViewById(R.id.grid_reminder);
        this.reminderDateText = v.findViewById(R.id.grid_reminder_date);
        this.privateView = v.findViewById(R.id.grid_private);
        this.archivedView = v.findViewById(R.id.grid_archived);
        this.pinIcon = v.findViewById(R.id.grid_pin);
        this.dateText = v.findViewById(R.id.grid_date);
        this.massSelection = v.findViewById(R.id.grid_mass_selection);
        this.multiSeparator = v.findViewById(R.id.grid_multi_separator);
        this.deleteIcon = v.findViewById(R.id.grid_delete_icon);
        this.archiveIcon = v.findViewById(R.id.grid_archive_icon);
        this.multiCheckbox = v.findViewById(R.id.grid_multi_checkbox);
        this.listContainer = v.findViewById(R.id.grid_list_container);
        this.highlightBorder = v.findViewById(R.id.highlight_border);
        this.highlightSolid = v.findViewById(R.id.highlight_solid);
        View highlightImgMargin = v.findViewById(R.id.grid_highlight_img_margin);
    }
}
