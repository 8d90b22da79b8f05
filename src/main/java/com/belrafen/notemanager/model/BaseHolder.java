/*
 * A RecyclerView view holder that only passes its view to the superclass, along with mutable
 * static view-type codes; typeCount starts at 0.
 */
package com.belrafen.notemanager.model;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class BaseHolder extends RecyclerView.ViewHolder {
    public static int typeCount;
    public static int typeNone = -1;
    public static int typeNote = 1;

    protected BaseHolder(View itemView) {
        super(itemView);
    }
}
