package com.belrafen.notemanager;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.c;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belrafen.notemanager.utils.AppSettings;

/**
 * Grid of layout icons for one category. The choice is held as an index and exchanged with callers
 * as one character offset from AppSettings.alphaBase.
 */
public class LayoutPickerDialog extends c {

    interface LayoutPickerListener {
        void onLayoutPicked(c dialog);
    }

    LayoutPickerListener listener3;
    View contentView;
    RecyclerView recycler;
    Dialog dialog = null;
    private int category, selectedLayout;
    int requestId;
    Context context;
    private LayoutAdapter adapter2;

    @Override
    public void P() {
        if (l0() != null && z())
            l0().setDismissMessage(null);
        super.P();
    }

    @Override
    public void T() {
        super.T();
        dialog = l0();
        if (dialog != null && dialog.getWindow() != null) {
            dialog.setCanceledOnTouchOutside(false);
            dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                    | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        }
    }

    void configure(int requestId, int category, String selectedLayout) {
        this.requestId = requestId;
        this.category = category;
        // Only the first character is used, and an empty string throws. Example: the character two
        // past alphaBase gives index 2.
        this.selectedLayout = selectedLayout.charAt(0) - AppSettings.alphaBase;
    }

    @Override
    public void a(Context context) {
        super.a(context);
        try {
            // The host context must implement LayoutPickerListener. Otherwise a ClassCastException
            // naming the context is thrown.
            listener3 = (LayoutPickerListener) context;
        } catch (ClassCastException e) {
            // The context doesn't implement the interface, throw exception
            throw new ClassCastException(context.toString() + " must implement NoticeDialogListener");
        }
    }

    String getFilterState() {
        // This is the inverse of configure: index 2 maps back to the character two past alphaBase.
        return String.valueOf((char) (AppSettings.alphaBase + selectedLayout));
    }

    @Override
    public Dialog n(Bundle savedInstanceState) {
        context = g0();
        androidx.appcompat.app.b_2.a_2 builder = new androidx.appcompat.app.b_2.a_2(context);

        contentView = View.inflate(context, R.layout.dialog_layouts, null);
        recycler = contentView.findViewById(R.id.dialog_layouts_recycler);
        // Two columns.
        GridLayoutManager mLayoutManager = new GridLayoutManager(context, 2);
        recycler.setLayoutManager(mLayoutManager);
        // The adapter starts from the configured index, so that cell is shown activated when the
        // dialog opens.
        adapter2 = new LayoutAdapter(m(), selectedLayout);
        recycler.setAdapter(adapter2);

        TextView negativeBtn = contentView.findViewById(R.id.dialog_button_negative);
        negativeBtn.setText(R.string.cancel);
        negativeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        TextView positiveBtn = contentView.findViewById(R.id.dialog_button_positive);
        positiveBtn.setText(R.string.filter);
        positiveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The index is copied back only on confirm. Cancel leaves selectedLayout as
                // configured.
                selectedLayout = adapter2.getSelectedPosition();
                listener3.onLayoutPicked(LayoutPickerDialog.this);
                dialog.dismiss();
            }
        });

        builder.b(contentView);

        ConstraintLayout dialogTitle = (ConstraintLayout) View.inflate(m(), R.layout.dialog_title, null);
        TextView dialogTitleText = dialogTitle.findViewById(R.id.dialog_title);
        dialogTitleText.setText(R.string.dialog_layouts_title);
        builder.a(dialogTitle);

        // Create the AlertDialog object and return it
        return builder.a();
    }

    /**
     * Keeps a single selection: selectedView is the one activated selector, and it is deactivated
     * whenever another cell is chosen.
     */
    private class LayoutAdapter extends RecyclerView.g<LayoutAdapter.LayoutViewHolder> {

        int[] layouts;
        View selectedView;
        int selectedPosition;

        LayoutAdapter(Context context, int selectedPos) {
            BaseActivity activity = (BaseActivity) context;
            // category is read here, so configure must be called before the dialog is built.
            layouts = AppSettings.getLayoutIcons(category);
            selectedPosition = selectedPos;
        }

        @Override
        public LayoutViewHolder b(ViewGroup parent, int viewType) {
            return new LayoutViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.cell_select_layout, parent, false));
        }

        @Override
        public int a() {
            return layouts.length;
        }

        @Override
        public void b(final LayoutViewHolder holder, int position) {
            // Cells are recycled, so every bind sets the activated state explicitly. Otherwise a
            // reused view could keep an old highlight.
            if (position == selectedPosition) {
                if (selectedView != null)
                    selectedView.setActivated(false);
                holder.selectorButton.setActivated(true);
                selectedView = holder.selectorButton;
            } else
                holder.selectorButton.setActivated(false);
            holder.layoutImage.setImageResource(layouts[position]);
            holder.row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (selectedView != null)
                        selectedView.setActivated(false);
                    holder.selectorButton.setActivated(true);
                    selectedView = holder.selectorButton;
                    // Only the tracked views are toggled here. The adapter is not notified of the
                    // new position.
                    selectedPosition = holder.f();
                }
            });
        }

        int getSelectedPosition() {
            return selectedPosition;
        }

        class LayoutViewHolder extends RecyclerView.d0 {
            final View row;
            final View selectorButton;
            final ImageView layoutImage;

            LayoutViewHolder(View itemView) {
                super(itemView);
                row = itemView;
                selectorButton = itemView.findViewById(R.id.selector_button);
                layoutImage = itemView.findViewById(R.id.layout_img);
            }
        }
    }
}
