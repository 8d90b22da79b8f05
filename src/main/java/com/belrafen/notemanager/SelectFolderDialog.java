/*
 * Shows the user's folders in a list so one can be picked, and hands the result back to the host
 * activity. onCreateDialog restores saved flags, queries the folders from NoteDatabase with
 * optional exclusion and privacy filters, and builds FolderAdapter over that list. Tapping a row
 * updates selectedId and selectedFolder, which the host reads through getSelectedId and
 * getSelectedFolder when the positive button fires its callback. The setters setMoveMode,
 * showAddFolderRow, onFrequencySelected and setSelectedId must run before the dialog is attached
 * and created, because onAttach and onCreateDialog read the fields they set.
 */
package com.belrafen.notemanager;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.fragment.app.DialogFragment;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.belrafen.notemanager.model.NoteItem;
import com.belrafen.notemanager.utils.AppSettings;
import com.belrafen.notemanager.utils.CategoryCache;
import com.belrafen.notemanager.utils.ThumbnailLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * Folder picker with two modes. In move mode (after setMoveMode) it reports through
 * FolderSelectListener, which also has a cancel callback. Otherwise it reports through
 * FolderPickListener. With showAddFolderRow it puts an extra "add folder" row at position 0.
 */
public class SelectFolderDialog extends DialogFragment {

    /**
     * Assigned in onStart; the button and add-row click handlers dismiss through this field, so
     * they rely on onStart having run first.
     */
    private Dialog dialog = null;
    private FolderPickListener pickListener;
    private FolderSelectListener moveListener;
    /**
     * Id of the chosen folder; compared against each row's note id to decide which select button
     * starts activated, and set to -2 when the add-folder row is tapped.
     */
    private int selectedId;
    /**
     * Folder id left out of the query; -1 means nothing is excluded, since the filter only applies
     * for values above -1.
     */
    private int excludeFolderId = -1;
    private int dialogBgColor;
    /**
     * Filled in onCreateDialog before the adapter is attached; getItemCount and onBindViewHolder
     * both read it.
     */
    private List<NoteItem> folders;
    private NoteItem selectedFolder = null;

    /**
     * Chooses which listener onAttach fills, the positive button and title text, and whether
     * cancel is reported.
     */
    private boolean multipleMove = false;
    private boolean addFolder = false; // Para mostrar la opción de crear un "Nuevo grupo"


    /**
     * Implemented by the host in pick mode; the dialog passes itself so the host can read the
     * selection from it.
     */
    interface FolderPickListener {
        void onReminderSaved(DialogFragment dialog);
    }


    /**
     * Implemented by the host in move mode; onMoveCancel is only called from the negative button.
     */
    interface FolderSelectListener {
        void onReminderSaved(DialogFragment dialog);
        void onMoveCancel(DialogFragment dialog);
    }


    /**
     * The dismiss message is cleared before calling super, and only while getRetainInstance() holds. Any
     * IllegalStateException from dismiss() is swallowed so the rest of this teardown still completes.
     */
    @Override
    public void onDestroyView() {
        // Evitar fuga: Elimina la referencia de onDismiss de la ventana
        if (getDialog() != null && getRetainInstance()) getDialog().setDismissMessage(null);
        super.onDestroyView();
        // Calls dismiss() after super. Its IllegalStateException is ignored here, unlike the call in
        // R().
        try { dismiss(); }
        catch (IllegalStateException ignored) {}
    }


    /**
     * Closes the dialog each time the fragment pauses, so it does not stay open after the host
     * leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        dismiss();
    }


    @Override
    public void onStart() {
        super.onStart();
        // prevents the dialog window from closing when its background is touched.
        dialog = getDialog();
        // Both the dialog and its window are checked, since either can be null at this point.
        if (dialog != null && dialog.getWindow() != null) {
            dialog.setCanceledOnTouchOutside(false);
            // Clearing both flags lets the dialog window take focus and work with the input
            // method.
            dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                    | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        }
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Verificar que la activity padre implemente la interfaz callback
        try {
            // The current value of multipleMove decides which interface the context is cast to.
            // Only that listener field gets filled, so setMoveMode has to be called before this
            // runs.
            if (multipleMove)
                moveListener = (FolderSelectListener) context;
            else
                pickListener = (FolderPickListener) context;


        } catch (ClassCastException e) {
            // La Activity no implementa la interfaz, lanza una excepción
            throw new ClassCastException(context.toString()
                    + " must implement NoticeDialogListener");
        }
    }


    /**
     * Stores the folder id that the folder query leaves out; must be called before onCreateDialog
     * builds the list.
     */
    void onFrequencySelected (int folderId) {
        excludeFolderId = folderId;
    }
    /**
     * Sets the initially highlighted folder by id; it does not set selectedFolder.
     */
    void setSelectedId (int checkedId) {
        selectedId = checkedId;
    }


    /**
     * These keys must match the ones read back in onCreateDialog(); a renamed key silently restores defaults.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("multipleMove2Folder", multipleMove);
        outState.putInt("selectedId", selectedId);
        outState.putInt("excludeFolderId", excludeFolderId);
        outState.putBoolean("addFolder", addFolder);
    }


    /**
     * Returns null until a folder row is tapped. The initial selection from setSelectedId does
     * not set it, and it is not saved with the instance state.
     */
    NoteItem getSelectedFolder() {
        return selectedFolder;
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        Context context = requireContext();
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        if (savedInstanceState != null) {
            // Saved values replace anything set through the setters; with no saved key, selectedId
            // falls back to 0 and multipleMove to false.
            multipleMove = savedInstanceState.getBoolean("multipleMove2Folder");
            selectedId = savedInstanceState.getInt("selectedId");
            excludeFolderId = savedInstanceState.getInt("excludeFolderId", -1);
            addFolder = savedInstanceState.getBoolean("addFolder", false);
        }

        // Used as the foreground tint for folders without a sort key, so their overlay blends with
        // the dialog background.
        dialogBgColor = ContextCompat.getColor(context, R.color.dialogBg);

        View view = View.inflate(context,  R.layout.dialog_select_folder, null);

        // Load the list of folders.
        NoteDatabase dbHelper = NoteDatabase.getInstance(context);
        // Collects condition strings for getCategories. For example, excludeFolderId 7 adds "_id
        // <> 7" plus the category's exclude clause when that clause is not empty.
        List<String> whereArgs = new ArrayList<>(1);
        if (excludeFolderId > -1) {
            whereArgs.add("_id <> " + excludeFolderId);
            String catFilter = CategoryCache.getCategory(excludeFolderId).buildExcludeClause();
            if (!catFilter.isEmpty()) whereArgs.add(catFilter);
        }
        // When the private filter is off, the condition "isPrivate = 0" is added so private
        // folders are not listed.
        if (!AppSettings.privateFilterEnabled)
            whereArgs.add("isPrivate = 0");
        folders = dbHelper.getCategories(whereArgs, AppSettings.getFolderOrder());

        ((RecyclerView) view.findViewById(R.id.dialog_select_recycler))
                .setAdapter(new FolderAdapter((BaseActivity) requireActivity()));


        TextView negativeView = view.findViewById(R.id.dialog_button_negative);
        negativeView.setText(R.string.cancel);
        negativeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // In pick mode cancelling reports nothing to the host; only move mode gets
                // onMoveCancel.
                if (multipleMove) {
                    moveListener.onMoveCancel(SelectFolderDialog.this);
                }
                dialog.dismiss();
            };
        });

        TextView positiveView = view.findViewById(R.id.dialog_button_positive);
        if (multipleMove) {
            positiveView.setText(R.string.move);
        } else {
            positiveView.setText(R.string.select);
        }
        positiveView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The host callback runs before dismiss, so the host can read getSelectedId and
                // getSelectedFolder while the dialog is still attached.
                if (multipleMove) {
                    moveListener.onReminderSaved(SelectFolderDialog.this);
                } else {
                    pickListener.onReminderSaved(SelectFolderDialog.this);
                }

                dialog.dismiss();
            }
        });

        // Inflate and set the layout for the dialog
        builder.setView(view);

        // Inflates the custom title from getContext(), the same context that requireContext()
        // returned above.
        ConstraintLayout dialogTitle = (ConstraintLayout) View.inflate(getContext(), R.layout.dialog_title, null);
        TextView dialogTitleText = dialogTitle.findViewById(R.id.dialog_title);
        if (multipleMove) {
            dialogTitleText.setText(R.string.dialog_move_to_folder);
        } else {
            dialogTitleText.setText(R.string.dialog_select_folder_title);
        }
        builder.setCustomTitle(dialogTitle);

        // Create the AlertDialog object
        return builder.create();
    }


    int getSelectedId() {
        return selectedId;
    }


    void setMoveMode() {
        multipleMove = true;
    }


    void showAddFolderRow() {
        addFolder = true;
    }


    /**
     * Binds one row per folder, plus the optional add row; selectedView tracks the activated
     * select button so that only one stays activated.
     */
    private class FolderAdapter extends RecyclerView.Adapter<FolderAdapter.FolderViewHolder> {

        /**
         * The select button currently shown as activated; a later tap deactivates it before
         * activating the new one.
         */
        View selectedView = null;
        BaseActivity activity;
        int lightColor;
        int accentColor;
        int footerColor;


        /**
         * Colors are resolved once here rather than on every bind.
         */
        FolderAdapter(BaseActivity activity) {
            super();
            this.activity = activity;

            lightColor = ContextCompat.getColor(activity, R.color.colorBlancoLight);
            accentColor = AppSettings.resolveAttrColor(activity, R.attr.themeColorAccent);
            footerColor = AppSettings.resolveAttrColor(activity, R.attr.themeColorFooter);
        }


        class FolderViewHolder extends RecyclerView.ViewHolder {

            final View itemView;
            final ImageView selectButton;
            final ImageView folderImage;
            final ImageView folderImageFg;
            final View initialsRing;
            final ImageView folderIcon;
            final TextView initialsText;
            final TextView folderNameText;

            FolderViewHolder(View itemView) {

                super(itemView);
                this.itemView = itemView;
                selectButton = itemView.findViewById(R.id.folder_select_button);
                folderImage = itemView.findViewById(R.id.folder_img);
                folderImageFg = itemView.findViewById(R.id.folder_img_fg);
                initialsRing = itemView.findViewById(R.id.folder_initials_icon_ring);
                folderIcon = itemView.findViewById(R.id.folder_icon);
                initialsText = itemView.findViewById(R.id.folder_initials);
                folderNameText = itemView.findViewById(R.id.folder_name);
            }
        }


        /**
         * The add row adds one to the count: 5 folders with addFolder set give 6 rows.
         */
        @Override
        public int getItemCount() {
            int size = folders.size();
            if (addFolder) size++;
            return size;
        }


        @Override
        public FolderViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            return new FolderViewHolder(
                    LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_folder_select, parent, false)
            );
        }


        @Override
        public void onBindViewHolder(final FolderViewHolder holder, final int position) {

            // Shifts past the add row: with addFolder set, position 3 maps to folders index 2;
            // without it, positions map one to one.
            int folderPos = addFolder ? position - 1 : position;
            NoteItem note;

            // Fila especial "Añadir un nuevo grupo"
            if (addFolder && position == 0) {

                // The add row reuses the folder cell layout, so each view whose state a folder row
                // may have left behind is set explicitly.
                holder.selectButton.setImageResource(R.drawable.ic_add_small);

                holder.itemView.setBackgroundColor(Color.TRANSPARENT);

                // Aspecto del centro de la celda
                holder.folderImage.setVisibility(View.GONE);
                holder.folderImageFg.setVisibility(View.GONE);

                holder.initialsRing.setVisibility(View.VISIBLE);
                holder.initialsText.setVisibility(View.GONE);
                holder.folderIcon.setVisibility(View.VISIBLE);
                holder.folderIcon.setImageResource(R.drawable.ic_add_folder);
                holder.folderIcon.setColorFilter(accentColor);

                // mutate() gives this view its own drawable state, so setting the color does not
                // change other views built from the same drawable.
                GradientDrawable bgShape = (GradientDrawable) holder.folderIcon.getBackground().getCurrent();
                bgShape = (GradientDrawable) bgShape.mutate();
                bgShape.setColor(footerColor);
                holder.folderIcon.setBackground(bgShape);


                // Etiqueta
                holder.folderNameText.setText(R.string.add_folder);

                // Tapping the add row returns at once through pickListener with selectedId -2,
                // without waiting for the positive button.
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        // La opción si es simple, lo devuelve y punto.
                        selectedId = -2;
                        pickListener.onReminderSaved(SelectFolderDialog.this);
                        dialog.dismiss();
                    }
                });


            } else {
                // folderPos is always valid here because position 0 is taken by the add row when
                // addFolder is set.
                note = folders.get(folderPos);

                holder.selectButton.setImageResource(R.drawable.button_select);

                // Selección
                if (note.getNoteId() == selectedId) {
                    // Remembered so a later tap on another row can deactivate this button.
                    selectedView = holder.selectButton;
                    selectedView.setActivated(true);
                    holder.selectButton.setActivated(true);
                } else {
                    // Recycled holders may still be activated from an earlier row, so the state is
                    // reset for each unselected folder.
                    holder.selectButton.setActivated(false);
                }


                // Color del fondo
                if (note.hasSortKey()) {
                    // A folder with a sort key tints both the row background and the image overlay
                    // with its color.
                    int color = note.getSortKeyColor();

                    holder.itemView.setBackgroundColor(color);
                    holder.folderImageFg.setColorFilter(color);

                } else {
                    // Resets the background for recycled rows, and tints the overlay with the
                    // dialog background instead.
                    holder.itemView.setBackgroundColor(Color.TRANSPARENT);
                    holder.folderImageFg.setColorFilter(dialogBgColor);
                }


                // Aspecto del centro de la celda
                if (note.hasText()) {
                    // A folder with text shows a thumbnail and hides the initials ring and icon.
                    holder.folderImage.setVisibility(View.VISIBLE);
                    holder.folderImageFg.setVisibility(View.VISIBLE);

                    holder.initialsRing.setVisibility(View.GONE);


                    ThumbnailLoader taskLoadImage = new ThumbnailLoader();
                    // The value of getColor() picks which loader call and flags are used for the
                    // thumbnail.
                    if (note.getColor() == 3) {
                        taskLoadImage.loadImage(activity, note.getText(), AppSettings.minithumbPx, true);
                    } else if (note.getColor() == 10) {
                        taskLoadImage.loadUri(activity, note.getText(), AppSettings.minithumbPx, true);
                    } else {
                        taskLoadImage.loadImage(activity, note.getText(), AppSettings.minithumbPx, false, true);
                    }
                    taskLoadImage.enableRoundPlaceholder();

                    // Loads asynchronously into the row's image view, using a round placeholder
                    // until the image is ready.
                    taskLoadImage.execute(holder.folderImage);


                } else if (note.hasSummary()) {
                    // Without text, a summary is shown as initials on a circle filled with the
                    // folder's 400 color.
                    holder.folderImage.setVisibility(View.GONE);
                    holder.folderImageFg.setVisibility(View.GONE);

                    holder.initialsRing.setVisibility(View.VISIBLE);
                    holder.folderIcon.setVisibility(View.GONE);
                    holder.initialsText.setVisibility(View.VISIBLE);

                    holder.initialsText.setText(note.getSummary());
                    GradientDrawable bgShape = (GradientDrawable) holder.initialsText.getBackground().getCurrent();
                    bgShape = (GradientDrawable) bgShape.mutate();
                    bgShape.setColor(note.getColor400());
                    holder.initialsText.setBackground(bgShape);

                } else {
                    // With neither text nor summary, the folder's icon is shown tinted light on
                    // its 400 color.
                    holder.folderImage.setVisibility(View.GONE);
                    holder.folderImageFg.setVisibility(View.GONE);

                    holder.initialsRing.setVisibility(View.VISIBLE);
                    holder.initialsText.setVisibility(View.GONE);
                    holder.folderIcon.setVisibility(View.VISIBLE);
                    holder.folderIcon.setImageResource(note.getIconResource());
                    holder.folderIcon.setColorFilter(lightColor);
                    GradientDrawable bgShape = (GradientDrawable) holder.folderIcon.getBackground().getCurrent();
                    bgShape = (GradientDrawable) bgShape.mutate();
                    bgShape.setColor(note.getColor400());
                    holder.folderIcon.setBackground(bgShape);
                }


                // Etiqueta
                holder.folderNameText.setText(note.getName());
                // The note id is kept as the tag so the click handler reads it back as the new
                // selectedId.
                holder.itemView.setTag(note.getNoteId());


                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        // Deactivates the previously activated button, so only one row appears
                        // selected at a time.
                        if (selectedView != null) selectedView.setActivated(false);

                        holder.selectButton.setActivated(true);
                        selectedView = holder.selectButton;
                        // Sets the selection only; the host is not told until the positive button
                        // is pressed.
                        getOuter().selectedId = (Integer) view.getTag();
                        selectedFolder = note;
                    }
                });
            }

        }

        /**
         * Returns the enclosing dialog instance, which the click handler uses to write selectedId.
         */
        SelectFolderDialog getOuter() {
            return SelectFolderDialog.this;
        }
    }

}
