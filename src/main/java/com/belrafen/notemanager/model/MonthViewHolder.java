/*
 * Holds the views of one month cell: an accent and month label, top border and body, date, an
 * image with a video play marker, reminder and pinned icons, title, text and reminder date, and
 * charging and wifi indicators. Because it extends BaseViewHolder, the cell view is also reachable
 * as root.
 */
package com.belrafen.notemanager.model;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrafen.notemanager.R;

public class MonthViewHolder extends BaseViewHolder {
    public final View accentView;
    public final TextView monthText;
    public final View topBorder;
    public final View body;
    public final TextView dateText;
    public final ImageView imageView;
    public final View videoPlayView;
    public final View reminderIconView;
    public final ImageView pinnedView;
    public final TextView titleText;
    public final TextView textView;
    public final TextView reminderDateText;
    public final View chargingView;
    public final View wifiView;
    /**
     * Not set by the constructor, so it starts at 0 by Java's int default until outside code
     * assigns it.
     */
    public int selectedIndex;

    public MonthViewHolder(View itemView) {
        super(itemView);
        this.accentView = itemView.findViewById(R.id.cell_month_accent);
        this.monthText = itemView.findViewById(R.id.cell_month);
        this.topBorder = itemView.findViewById(R.id.cell_border_top);
        this.body = itemView.findViewById(R.id.cell_body);
        this.dateText = itemView.findViewById(R.id.cell_date);
        this.imageView = itemView.findViewById(R.id.cell_image);
        this.videoPlayView = itemView.findViewById(R.id.cell_videoplay);
        this.reminderIconView = itemView.findViewById(R.id.cell_reminder_icon);
        this.pinnedView = itemView.findViewById(R.id.cell_pinned);
        this.titleText = itemView.findViewById(R.id.cell_title);
        this.textView = itemView.findViewById(R.id.cell_text);
        this.reminderDateText = itemView.findViewById(R.id.cell_reminder_date);
        this.chargingView = itemView.findViewById(R.id.cell_charging);
        this.wifiView = itemView.findViewById(R.id.cell_wifi);
    }
}
