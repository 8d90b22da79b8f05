/*
 * Caches the four child views of one attachment row, so a RecyclerView adapter can bind data
 * without repeated findViewById lookups. The lookups run once, when the holder is created.
 */
package com.belrafen.notemanager.model;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belrafen.notemanager.R;

public class AttachmentHolder extends RecyclerView.ViewHolder {
    public final TextView nameView;
    public final View previewView;
    public final TextView titleView;
    public final ImageView iconView;

    public AttachmentHolder(View root) {
        super(root);
        this.iconView = root.findViewById(R.id.uri_icon);
        this.titleView = root.findViewById(R.id.note_title);
        this.nameView = root.findViewById(R.id.file_name);
        this.previewView = root.findViewById(R.id.uri_preview);
    }
}
