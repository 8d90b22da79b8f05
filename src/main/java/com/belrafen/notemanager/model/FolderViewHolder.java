/*
 * Holds the views of one folder row in a swipeable list: image and foreground, initials ring and
 * text, folder and private icons, name and count, a tree toggle, a nested RecyclerView for
 * subfolders, and buttons for priority, reminders, private, archived and trash. Swipe behaviour
 * comes from SwipeViewHolder; this class only looks views up once at construction so binding code
 * can reach them without repeated findViewById calls.
 */
package com.belrafen.notemanager.model;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belrafen.notemanager.R;
import com.belrafen.notemanager.SwipeViewHolder;

public class FolderViewHolder extends SwipeViewHolder {
    public final ImageView folderImage;
    public final ImageView folderImageForeground;
    public final View initialsRing;
    public final ImageView folderIconView;
    public final TextView initialsText;
    public final View privateIconView;
    public final TextView nameText;
    public final TextView countText;
    public final TextView treeButtonIconText;
    public final View treeButton;
    public final RecyclerView subfoldersList;
    public final ImageView priorityButton;
    public final ImageView remindersButton;
    public final ImageView privateButton;
    public final ImageView archivedButton;
    public final ImageView trashButton;
    public final View folderBody;
    public final View margin;
    /**
     * Starts at -1 and is never changed in this class, so -1 means no other code has assigned it
     * yet.
     */
    public int dropIndex = -1;
    public final View rootView;

    public FolderViewHolder(View v) {
        super(v);
        // Same object as itemView, kept under a named field.
        this.rootView = v;
        this.folderBody = v.findViewById(R.id.folder_body);
        this.margin = v.findViewById(R.id.margin);
        this.folderImage = v.findViewById(R.id.folder_img);
        this.folderImageForeground = v.findViewById(R.id.folder_img_fg);
        this.initialsRing = v.findViewById(R.id.folder_initials_icon_ring);
        ImageView folderIcon = v.findViewById(R.id.folder_icon);
        this.folderIconView = folderIcon;
        this.initialsText = v.findViewById(R.id.folder_initials);
        this.privateIconView = v.findViewById(R.id.private_icon);
        this.nameText = v.findViewById(R.id.folder_name);
        this.countText = v.findViewById(R.id.folder_count);
        this.treeButtonIconText = v.findViewById(R.id.tree_button_icon);
        this.treeButton = v.findViewById(R.id.tree_clickable_button);
        // Its adapter and layout manager are not set here, so binding code must supply them before
        // it shows items.
        this.subfoldersList = v.findViewById(R.id.subfolders_list);
        this.priorityButton = v.findViewById(R.id.priority_button);
        this.remindersButton = v.findViewById(R.id.reminders_button);
        this.privateButton = v.findViewById(R.id.privated_button);
        this.archivedButton = v.findViewById(R.id.archived_button);
        this.trashButton = v.findViewById(R.id.trash_button);
    }
}
