/*
 * Creates or edits a category, held as a NoteItem, through a name field and a color palette, and
 * hands the result back to the host activity, which must implement CategorySaveListener. To edit
 * an existing item, the caller passes it through setCategory before the dialog is created.
 * Otherwise onCreateDialog builds a new item with an empty name and a random palette index. The
 * chosen palette index lives in the tag of the color button and is updated by the grid's item
 * clicks, while selectedColorView and ColorAdapter.selectedId track which grid cell is raised.
 * Save writes the trimmed name and the tag into the item and calls onCategorySaved with this
 * fragment, and a Delete button opens a confirmation dialog for items whose note id is above 1.
 */
package com.belrafen.notemanager;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.core.view.ViewCompat;

import com.belrafen.notemanager.model.NoteItem;
import com.belrafen.notemanager.model.ColorPalette;
import com.belrafen.notemanager.utils.AppSettings;

public class EditCategoryDialog extends DialogFragment {

    Dialog dialog = null;
    Context context;
    View dialogView;
    CategorySaveListener listener;
    /**
     * The anonymous listeners below pass this reference, since "this" inside them would refer to
     * the listener object.
     */
    EditCategoryDialog self = this;
    TextView saveButton;
    NoteItem category;
    EditText nameEdit;
    /**
     * Points at the colored view of the raised palette cell. ColorAdapter.getView sets it when it
     * draws the selected index, and item clicks replace it.
     */
    View selectedColorView = null;
    /**
     * Kept in step with the name field by updateSaveButton. The Save handler does nothing while it
     * is false.
     */
    boolean nameEntered = false;
    GridView colorPicker;

    private void updateSaveButton() {
        // A name made only of spaces counts as empty: for example, "  " trims to "", so Save stays
        // in the disabled color. That disabled color depends on the theme.
        nameEntered = !nameEdit.getText().toString().trim().isEmpty();
        if (nameEntered) {
            saveButton.setTextColor(AppSettings.enabledTextColor);
        } else {
            if (AppSettings.darkTheme) {
                saveButton.setTextColor(AppSettings.hintTextColor);
            } else {
                saveButton.setTextColor(AppSettings.grayColor);
            }
        }
    }

    @Override
    public void onDestroyView() {
        // Keep a retained dialog from being dismissed when its view is destroyed.
        if (getDialog() != null && getRetainInstance()) {
            getDialog().setDismissMessage(null);
        }
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Needed because the existing name is put into the field before the TextWatcher is added,
        // so the watcher never sees it. This call sets nameEntered and the Save color for that
        // initial text.
        updateSaveButton();
    }

    @Override
    public void onStart() {
        super.onStart();
        dialog = getDialog();
        // Touches outside the dialog do not cancel it.
        dialog.setCanceledOnTouchOutside(false);
        Window window = dialog.getWindow();
        if (window != null) {
            // Allow the soft keyboard to show
            window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        }
    }

    public void onFloatNoOp(float noop) {
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try {
            // The host context must implement CategorySaveListener. Otherwise attaching fails with
            // a ClassCastException that carries the context's description.
            listener = (CategorySaveListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement NoticeDialogListener");
        }
    }

    /**
     * Must be called before the dialog is created in order to edit an existing item. The same
     * object is changed in place on Save and returned by getCategory.
     */
    public void setCategory(NoteItem category) {
        this.category = category;

        category.getName();
    }

    public NoteItem getCategory() {
        return category;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        context = requireContext();

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        dialogView = View.inflate(context, R.layout.dialog_edit_cat, null);
        nameEdit = dialogView.findViewById(R.id.dialog_edit_cat_name);
        ImageButton colorView = dialogView.findViewById(R.id.dialog_edit_cat_color);
        colorPicker = dialogView.findViewById(R.id.dialog_edit_cat_color_picker);

        int titleStr;
        // A null category means a new item. It is built from an empty name, 0 and a random palette
        // index, and the hint is shown in place of a name.
        if (category == null) {
            titleStr = R.string.dialog_edit_cat_title_new;
            category = new NoteItem("", 0, ColorPalette.randomIndex());
            nameEdit.setHint(R.string.dialog_edit_cat_name);
            nameEdit.setHintTextColor(ContextCompat.getColor(context, R.color.textHint));
        } else {
            titleStr = R.string.dialog_edit_cat_title_edit;
            nameEdit.setText(category.getName());
        }
        nameEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                updateSaveButton();
            }
        });

        // getCurrent picks the drawable for the button's current state, and mutate gives that
        // drawable its own state. Without mutate, recoloring it would also change other views that
        // share the same drawable resource. The fill and stroke come from the item's colors for
        // the current theme.
        GradientDrawable background = (GradientDrawable) ((GradientDrawable) colorView.getBackground().getCurrent()).mutate();
        background.setColor(category.getBg50Color(AppSettings.darkTheme));
        background.setStroke(AppSettings.dp5Px, category.getStrokeColor(AppSettings.darkTheme));
        colorView.setBackground(background);
        // The tag holds the selected palette index. Save reads it back as an Integer, so it must
        // stay a boxed int.
        colorView.setTag(category.getType());
        colorView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The button's activated state records whether the grid is open, so each click
                // flips between showing and hiding it.
                boolean isColorPickerShowing = view.isActivated();
                if (isColorPickerShowing) {
                    colorPicker.setVisibility(View.GONE);
                } else {
                    colorPicker.setVisibility(View.VISIBLE);
                }
                view.setActivated(!isColorPickerShowing);
            }
        });

        // The adapter starts with the item's current type as the raised cell. The grid stays
        // hidden until the color button is pressed.
        colorPicker.setAdapter(new ColorAdapter(category.getType()));
        colorPicker.setVisibility(View.GONE);
        colorPicker.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int index, long id) {
                // Each grid cell is a FrameLayout whose first child is the colored view, tagged
                // with its position.
                View selectedView = ((FrameLayout) view).getChildAt(0);

                // Ignore a click on the already selected color
                if (selectedColorView != null && selectedView.getTag().equals(selectedColorView.getTag())) {
                    return;
                }

                // Raises the clicked cell and copies its color into the color button, whose tag
                // becomes the clicked index. For example, clicking cell 4 makes Save store type 4.
                GradientDrawable background = (GradientDrawable) ((GradientDrawable) selectedView.getBackground().getCurrent()).mutate();
                background.setStroke(AppSettings.dp5Px, ColorPalette.getStrokeColor(index));
                selectedView.setBackground(background);
                ViewCompat.setElevation(selectedView, AppSettings.dp6Px);

                GradientDrawable colorViewBackground = (GradientDrawable) ((GradientDrawable) colorView.getBackground().getCurrent()).mutate();
                colorViewBackground.setColor(ColorPalette.getBg50Color(index));
                colorViewBackground.setStroke(AppSettings.dp5Px, ColorPalette.getStrokeColor(index));
                colorView.setBackground(colorViewBackground);
                colorView.setTag(index);

                // Reset elevation of the previously selected color
                if (selectedColorView != null) {
                    GradientDrawable background2 = (GradientDrawable) selectedColorView.getBackground().getCurrent();
                    // The previous cell's own tag gives its index, so its stroke is redrawn in its
                    // own palette color.
                    int colorId = (int) selectedColorView.getTag();
                    background2 = (GradientDrawable) background2.mutate();
                    background2.setStroke(AppSettings.dp5Px, ColorPalette.getStrokeColor(colorId));
                    selectedColorView.setBackground(background2);
                    ViewCompat.setElevation(selectedColorView, 0.0F);
                }

                ((ColorAdapter) colorPicker.getAdapter()).selectedId = index;
                // The clicked cell becomes the one compared against on the next click. The
                // adapter's selectedId, set just above, keeps the raise correct when cells are
                // redrawn.
                selectedColorView = selectedView;
            }
        });

        TextView buttonCancel = dialogView.findViewById(R.id.dialog_button_negative);
        buttonCancel.setText(R.string.cancel);
        buttonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        saveButton = dialogView.findViewById(R.id.dialog_button_positive);
        saveButton.setText(R.string.save);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Save does nothing until a non-blank name is typed. Then it writes the trimmed
                // name and the tag's index into the same NoteItem, notifies the host with this
                // fragment (from which getCategory returns the item), and closes.
                if (nameEntered) {
                    category.setName(nameEdit.getText().toString().trim());
                    category.setType((Integer) colorView.getTag());
                    listener.onCategorySaved(self);
                    dialog.dismiss();
                }
            }
        });

        // Delete category button
        if (category.getNoteId() > 1) {
            TextView deleteButton = dialogView.findViewById(R.id.dialog_button_neutral);
            deleteButton.setVisibility(View.VISIBLE);
            deleteButton.setText(R.string.delete);
            deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The confirmation fragment is shown, with this fragment as its owner, before
                    // this dialog closes. If an IllegalStateException is thrown, for example by
                    // requireActivity while detached, nothing further happens and this dialog
                    // stays open.
                    try {
                        ConfirmDialogFragment fragment = new ConfirmDialogFragment();
                        fragment.setTexts(R.string.dialog_confirm_delete, R.string.dialog_delete_cat_message, R.string.delete);
                        fragment.setIcon(R.drawable.ic_delete);
                        fragment.setReminderOwner(self);
                        fragment.setFlagged();
                        fragment.show(requireActivity().getSupportFragmentManager(), "DialogConfirm");
                        dialog.dismiss();
                    } catch (IllegalStateException ignored) {
                    }
                }
            });
        }

        builder.setView(dialogView);

        ViewGroup dialogTitle = (ConstraintLayout) View.inflate(getContext(), R.layout.dialog_title, null);
        TextView tvDialogTitle = dialogTitle.findViewById(R.id.dialog_title);
        tvDialogTitle.setText(titleStr);
        builder.setCustomTitle(dialogTitle);

        return builder.create();
    }

    /**
     * Draws one cell per entry of ColorPalette.bgColors50, inflating a new cell for each call.
     * getItem and getItemId return placeholders because clicks are handled by position.
     */
    private class ColorAdapter extends BaseAdapter {
        /**
         * Index of the raised cell. It is set from the item's type at construction and updated by
         * item clicks.
         */
        int selectedId;

        ColorAdapter(int selectedId) {
            this.selectedId = selectedId;
        }

        @Override
        public int getCount() {
            return ColorPalette.bgColors50.length;
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int position, View view, ViewGroup viewGroup) {
            FrameLayout shortLayout = (FrameLayout) View.inflate(context, R.layout.btn_colorpicker, null);
            TextView sampleView = (TextView) shortLayout.getChildAt(0);
            sampleView.setTag(position);

            GradientDrawable background = (GradientDrawable) ((GradientDrawable) sampleView.getBackground().getCurrent()).mutate();
            background.setColor(ColorPalette.getBg50Color(position));
            // Both branches use the same stroke. The selected cell differs only by its elevation
            // and by becoming selectedColorView, which lets the click handler lower it later.
            if (position == selectedId) {
                background.setStroke(AppSettings.dp5Px, ColorPalette.getStrokeColor(position));
                ViewCompat.setElevation(sampleView, AppSettings.dp6Px);
                selectedColorView = sampleView;
            } else {
                background.setStroke(AppSettings.dp5Px, ColorPalette.getStrokeColor(position));
            }
            sampleView.setBackground(background);
            return shortLayout;
        }
    }

    /**
     * Implemented by the host activity. onCategorySaved receives this dialog, whose getCategory
     * returns the saved item.
     */
    public interface CategorySaveListener {

        public void onCategorySaved(DialogFragment dialogFragment);
    }
}
