/*
 * Lets the user choose one layout from a two-column grid of icons for a category, and reports the
 * choice to the hosting activity. configure() must run before the dialog is built: it turns the
 * first character of the current layout code into an index by subtracting AppSettings.alphaBase.
 * The inner adapter tracks which cell is highlighted. Pressing the positive button copies the
 * adapter's position into selectedLayout and calls onLayoutPicked(); getSelectedLayout() then adds
 * alphaBase back to produce a one-character code.
 */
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
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.appcompat.app.AlertDialog;

import com.belrafen.notemanager.utils.AppSettings;

public class LayoutPickerDialog extends DialogFragment {

    interface LayoutPickerListener {
        void onLayoutPicked(DialogFragment dialog);
    }

    /**
     * Set in onAttach() by casting the context; a host that does not implement
     * LayoutPickerListener gets a ClassCastException there.
     */
    LayoutPickerListener listener3;
    View contentView;
    RecyclerView recycler;
    Dialog dialog = null;
    /**
     * category selects which icon set the adapter loads; selectedLayout is a zero-based index into
     * that set.
     */
    private int category, selectedLayout;
    /**
     * Only stored here; the listener receives this fragment and can read it back.
     */
    int requestId;
    Context context;
    private LayoutAdapter adapter2;

    @Override
    public void onDestroyView() {
        if (getDialog() != null && getRetainInstance())
            getDialog().setDismissMessage(null);
        super.onDestroyView();
    }

    @Override
    public void onStart() {
        super.onStart();
        dialog = getDialog();
        if (dialog != null && dialog.getWindow() != null) {
            dialog.setCanceledOnTouchOutside(false);
            dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                    | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        }
    }

    void configure(int requestId, int category, String selectedLayout) {
        this.requestId = requestId;
        this.category = category;
        // Only the first character counts, and an empty string throws
        // StringIndexOutOfBoundsException. The index is that character's offset from alphaBase, so
        // consecutive characters map to consecutive grid cells.
        this.selectedLayout = selectedLayout.charAt(0) - AppSettings.alphaBase;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            listener3 = (LayoutPickerListener) context;
        } catch (ClassCastException e) {
            // The context doesn't implement the interface, throw exception
            throw new ClassCastException(context.toString() + " must implement NoticeDialogListener");
        }
    }

    String getSelectedLayout() {
        // The reverse of configure(): the index is added to alphaBase and cast to char, so index 0
        // yields the character alphaBase itself.
        return String.valueOf((char) (AppSettings.alphaBase + selectedLayout));
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        context = requireContext();
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        contentView = View.inflate(context, R.layout.dialog_layouts, null);
        recycler = contentView.findViewById(R.id.dialog_layouts_recycler);
        GridLayoutManager mLayoutManager = new GridLayoutManager(context, 2);
        recycler.setLayoutManager(mLayoutManager);
        // The adapter starts with the configured index highlighted, and taps change only the
        // adapter's copy until the positive button is pressed.
        adapter2 = new LayoutAdapter(getContext(), selectedLayout);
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
                // Cancel leaves selectedLayout at its configured value; only this button commits
                // the adapter's choice.
                selectedLayout = adapter2.getSelectedPosition();
                listener3.onLayoutPicked(LayoutPickerDialog.this);
                dialog.dismiss();
            }
        });

        builder.setView(contentView);

        ConstraintLayout dialogTitle = (ConstraintLayout) View.inflate(getContext(), R.layout.dialog_title, null);
        TextView dialogTitleText = dialogTitle.findViewById(R.id.dialog_title);
        dialogTitleText.setText(R.string.dialog_layouts_title);
        builder.setCustomTitle(dialogTitle);

        // Create the AlertDialog object and return it
        return builder.create();
    }

    private class LayoutAdapter extends RecyclerView.Adapter<LayoutAdapter.LayoutViewHolder> {

        /**
         * Drawable ids for the category; their order defines the indices that selectedLayout uses.
         */
        int[] layouts;
        /**
         * The selector view that is currently highlighted, kept so a tap can clear the old
         * highlight without rebinding the list.
         */
        View selectedView;
        int selectedPosition;

        LayoutAdapter(Context context, int selectedPos) {
            BaseActivity activity = (BaseActivity) context;
            layouts = AppSettings.getLayoutIcons(category);
            selectedPosition = selectedPos;
        }

        @Override
        public LayoutViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new LayoutViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.cell_select_layout, parent, false));
        }

        @Override
        public int getItemCount() {
            return layouts.length;
        }

        @Override
        public void onBindViewHolder(final LayoutViewHolder holder, int position) {
            // Holders are reused, so every bind sets the activated state explicitly; otherwise a
            // recycled cell could keep an old highlight.
            if (position == selectedPosition) {
                // The old view is cleared first so that at most one selector stays activated when
                // the selected cell is bound into a different holder.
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
                    // The position is read at click time because the position given to
                    // onBindViewHolder can be out of date by then.
                    selectedPosition = holder.getAdapterPosition();
                }
            });
        }

        int getSelectedPosition() {
            return selectedPosition;
        }

        class LayoutViewHolder extends RecyclerView.ViewHolder {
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
