/*
 * Holds the views of one list note cell and tracks its selection for each swipe side. The static
 * primarySelection and secondarySelection number the two sides, and noSelection means neither;
 * each side has a checked and a dragging flag, and the helper methods map a side number to its
 * flag, swipe view or icon. The constructor looks up the body, compact text and checklist, image,
 * reminder, status icons, swipe panels and checkboxes, and the header subclasses add their own
 * views on top.
 */
package com.belrafen.notemanager.model;

import android.view.View;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belrafen.notemanager.R;

public class NoteViewHolder extends RecyclerView.ViewHolder {
    /**
     * Static and not final, so all holders share these values, and the methods below compare
     * against whatever they hold at call time.
     */
    public static int primarySelection = 0;
    public static int secondarySelection = 1;
    public static int noSelection = -1;
    public final View bodyView;
    public final View smallView;
    public final TextView smallTitle;
    public final TextView smallText;
    public final LinearLayout checklistContainer;
    public final View separatorTop;
    public final View separatorBottom;
    public final ImageView smallImage;
    public final TextView imageCountText;
    public final View videoPlayView;
    public final View reminderView;
    public final View reminderRepeatView;
    public final TextView reminderDateText;
    public final View smallHeaderView;
    public final View marginView;
    public final View archivedIconView;
    public final View privateIconView;
    public final View swipeSeparatorTop;
    public final View swipeSeparatorBottom;
    public final View swipeStartView;
    public final View swipeStartClick;
    public final View swipeEndView;
    public final View swipeEndClick;
    public final View highlightBorder;
    public final ImageView swipeStartIcon;
    public final ImageView swipeEndIcon;
    public final CheckBox endCheckbox;
    public final FrameLayout endCheckboxButtonFrame;
    public final FrameLayout startCheckboxButtonFrame;
    public int position = -1;
    /**
     * Set through setSelectionFlag; setting one flag does not clear the other, so both can be true
     * at once.
     */
    public boolean primaryChecked = false;
    public boolean secondaryChecked = false;
    /**
     * The dragging flags are plain fields that no method here reads.
     */
    public boolean primaryDragging = false;
    public boolean secondaryDragging = false;

    /**
     * When both flags are set the primary side wins and primarySelection is returned.
     */
    public int getSelectionState() {
        int selection = noSelection;
        if (this.primaryChecked) {
            selection = primarySelection;
        } else if (this.secondaryChecked) {
            selection = secondarySelection;
        }
        return selection;
    }

    /**
     * Any index other than primarySelection, including noSelection, writes the secondary flag.
     */
    public void setSelectionFlag(int index, boolean value) {
        if (index == primarySelection) {
            this.primaryChecked = value;
        } else {
            this.secondaryChecked = value;
        }
    }

    /**
     * Only secondarySelection picks the end icon; primarySelection, noSelection or any other value
     * picks the start icon.
     */
    public View getIconViewFor(int index) {
        View view = this.swipeStartIcon;
        return index == secondarySelection ? this.swipeEndIcon : view;
    }

    /**
     * Uses the same mapping: the end swipe view only for secondarySelection, otherwise the start
     * view.
     */
    public View getSwipeViewFor(int index) {
        View view = this.swipeStartView;
        return index == secondarySelection ? this.swipeEndView : view;
    }

    /**
     * Reads the secondary flag for secondarySelection and the primary flag for every other index.
     */
    public boolean isFlagFor(int index) {
        boolean isPressed = this.primaryChecked;
        return index == secondarySelection ? this.secondaryChecked : isPressed;
    }

    /**
     * findViewById returns null for ids the layout lacks, so subclasses that share this
     * constructor may hold null fields.
     */
    public NoteViewHolder(View itemView) {
        super(itemView);
        this.bodyView = itemView.findViewById(R.id.cell_note_body);
        this.smallView = itemView.findViewById(R.id.cell_note_small);
        this.smallTitle = itemView.findViewById(R.id.cell_note_small_title);
        this.smallText = itemView.findViewById(R.id.cell_note_small_text);
        this.checklistContainer = itemView.findViewById(R.id.cell_note_small_checklist_container);
        this.separatorTop = itemView.findViewById(R.id.cell_note_small_separator);
        this.separatorBottom = itemView.findViewById(R.id.cell_note_small_separator2);
        this.smallImage = itemView.findViewById(R.id.cell_note_small_image);
        this.imageCountText = itemView.findViewById(R.id.cell_img_count);
        this.videoPlayView = itemView.findViewById(R.id.cell_videoplay);
        this.reminderView = itemView.findViewById(R.id.cell_note_reminder);
        this.reminderDateText = itemView.findViewById(R.id.cell_note_reminder_date);
        this.reminderRepeatView = itemView.findViewById(R.id.cell_note_reminder_repeat);
        this.smallHeaderView = itemView.findViewById(R.id.cell_note_small_header);
        this.marginView = itemView.findViewById(R.id.cell_note_margin);
        this.archivedIconView = itemView.findViewById(R.id.cell_note_archived_icon);
        this.privateIconView = itemView.findViewById(R.id.cell_note_private_icon);
        this.swipeSeparatorTop = itemView.findViewById(R.id.cell_note_swipe_separator_top);
        this.swipeSeparatorBottom = itemView.findViewById(R.id.cell_note_swipe_separator_btm);
        this.swipeStartView = itemView.findViewById(R.id.note_swipe_start);
        this.swipeStartClick = itemView.findViewById(R.id.swipe_start_click);
        this.swipeStartIcon = itemView.findViewById(R.id.swipe_start_icon);
        this.swipeEndView = itemView.findViewById(R.id.note_swipe_end);
        this.swipeEndClick = itemView.findViewById(R.id.swipe_end_click);
        this.swipeEndIcon = itemView.findViewById(R.id.swipe_end_icon);
        this.endCheckboxButtonFrame = itemView.findViewById(R.id.end_checkbox_button);
        this.endCheckbox = itemView.findViewById(R.id.end_checkbox);
        this.startCheckboxButtonFrame = itemView.findViewById(R.id.start_checkbox_button);
        CheckBox startCheckbox = itemView.findViewById(R.id.start_checkbox);
        this.highlightBorder = itemView.findViewById(R.id.highlight_border);
    }
}
