/*
 * Holds an icon image and a text label for one cell, with the row view itself kept in root by
 * BaseViewHolder.
 */
package com.belrafen.notemanager.model;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrafen.notemanager.R;

public class IconViewHolder extends BaseViewHolder {
    public final ImageView iconView;
    public final TextView textView;

    public IconViewHolder(View v) {
        super(v);
        this.iconView = v.findViewById(R.id.cell_icon);
        this.textView = v.findViewById(R.id.cell_text);
    }
}
