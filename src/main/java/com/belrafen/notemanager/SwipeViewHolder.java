/*
 * Holds the views of a list row that has a start-side and an end-side swipe area, and tracks which
 * side is swiped. The direction constants select a side, and the getters map a direction to that
 * side's icon, background and swiped flag.
 */
package com.belrafen.notemanager;

import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

public class SwipeViewHolder extends RecyclerView.ViewHolder {
    /**
     * Never assigned, so it is 0 by Java default. These constants are public and static but not
     * final.
     */
    public static int DIRECTION_START;
    public static int DIRECTION_END = 1;
    public static int DIRECTION_NONE = -1;


    public final View startView;
    public final View startClick;
    public final ImageView startIcon;
    public final View endView;
    public final View endClick;
    public final View endIcon;

    public boolean startSwiped=false;
    public boolean endSwiped=false;

    public SwipeViewHolder(View itemView){
        super(itemView);
        startView = itemView.findViewById(R.id.note_swipe_start);
        startClick = itemView.findViewById(R.id.swipe_start_click);
        startIcon = itemView.findViewById(R.id.swipe_start_icon);
        endView = itemView.findViewById(R.id.note_swipe_end);
        endClick = itemView.findViewById(R.id.swipe_end_click);
        endIcon = itemView.findViewById(R.id.swipe_end_icon);
    }
    public int getSwipeDirection(){
        int swipeDirection = DIRECTION_NONE;
        // If both flags are set, start wins; if neither is set, the result is DIRECTION_NONE.
        if(startSwiped){
            swipeDirection = DIRECTION_START;
        }
        else if(endSwiped){
            swipeDirection = DIRECTION_END;
        }
        return swipeDirection;
    }
    public void setSwiped(int swipeDirection, boolean isSwiped){
        // Any direction other than DIRECTION_START, including DIRECTION_NONE, sets the end flag.
        if(swipeDirection==DIRECTION_START)
            startSwiped=isSwiped;
        else
            endSwiped=isSwiped;
    }

    public View getIconView(int swipeDirection){
        // Only DIRECTION_END selects the end side; any other value, including DIRECTION_NONE,
        // gives the start side. getBackgroundView and isSwiped follow the same rule.
        View iconView = startIcon;
        if(swipeDirection==DIRECTION_END)
            iconView = endIcon;
        return iconView;
    }
    public View getBackgroundView(int swipeDirection){
        View iconView = startView;
        if(swipeDirection==DIRECTION_END)
            iconView = endView;
        return iconView;
    }
    public boolean isSwiped(int swipeDirection){
        boolean isSwiped = startSwiped;
        if(swipeDirection==DIRECTION_END)
            isSwiped = endSwiped;
        return isSwiped;
    }
}
