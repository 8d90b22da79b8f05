/*
 * Base RecyclerView holder that keeps the inflated row view in a public root field for subclasses.
 */
package com.belrafen.notemanager.model;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public abstract class BaseViewHolder extends RecyclerView.ViewHolder {
    public final View root;

    public BaseViewHolder(View v) {
        super(v);
        this.root = v;
    }
}
