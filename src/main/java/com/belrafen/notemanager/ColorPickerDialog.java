package com.belrafen.notemanager;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.DialogFragment;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;

import com.belrafen.notemanager.model.ColorPalette;
import com.belrafen.notemanager.utils.AppSettings;

/**
 * Color swatch grid. setFolderColors and setNotesBgColor pick the palette; with neither set, the
 * list colors are used. The caller reads the result through getSelectedColor.
 */
public class ColorPickerDialog extends DialogFragment {

    private Context context;
    private Dialog dialog = null;
    private GridView colorGrid;
    private ColorPickListener listener;
    private View selectedView = null;
    private int borderColor;
    private int accentColor;
    private int selectedColor;
    private boolean folderColors = false;
    private boolean notesBgColors = false;


    public interface ColorPickListener {
        void onReminderSaved(DialogFragment dialog);
    }


    /**
     * The dismiss message is cleared before super so the window does not keep the dismiss
     * callback.
     */
    @Override
    public void onDestroyView() {
        // Evitar fuga: Elimina la referencia de onDismiss de la ventana
        if (getDialog() != null && getRetainInstance()) getDialog().setDismissMessage(null);
        super.onDestroyView();
    }


    @Override
    public void onStart() {
        super.onStart();
        // prevents the dialog window from closing when its background is touched.
        dialog = getDialog();
        if (dialog != null && dialog.getWindow() != null) {
            dialog.setCanceledOnTouchOutside(false);
            dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                    | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        }
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Verificar que la activity padre implemente la interfaz callback
        try {
            // The hosting context must implement ColorPickListener, otherwise attaching fails.
            listener = (ColorPickListener) context;
        } catch (ClassCastException e) {
            // La Activity no implementa la interfaz, lanza una excepción
            throw new ClassCastException(context.toString()
                    + " must implement NoticeDialogListener");
        }
    }


    /**
     * Takes a palette index, not a color value; it decides which swatch is drawn as selected at
     * first.
     */
    void setSelectedColor(int checkedId) {
        selectedColor = checkedId;
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("isFolderColors", folderColors);
        outState.putBoolean("isNotesBgColor", notesBgColors);
        outState.putInt("selectedColorId", selectedColor);
    }


    /**
     * Returns the selected swatch position. The method returns 0 when no swatch has been marked as
     * selected.
     */
    int getSelectedColor() {
        if (selectedView != null) return selectedColor;
        return 0;
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        context = requireContext();
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        if (savedInstanceState != null) {
            selectedColor = savedInstanceState.getInt("selectedColorId", 0);
            folderColors = savedInstanceState.getBoolean("isFolderColors", false);
            notesBgColors = savedInstanceState.getBoolean("isNotesBgColor", false);
        }

        accentColor = AppSettings.resolveAttrColor(context, R.attr.themeColorAccent);
        // The border color depends on the palette and, for note backgrounds, on the dark theme.
        if (notesBgColors) {
            if (AppSettings.darkTheme) borderColor = ContextCompat.getColor(context, R.color.textDarkGray);
            else borderColor = ContextCompat.getColor(context, R.color.colorGris);
        } else {
            borderColor = ContextCompat.getColor(context, R.color.textHint);
        }

        View view = View.inflate(context,  R.layout.dialog_edit_cat, null);

        // Reuses the category edit layout, showing only the color grid.
        view.findViewById(R.id.cat_edit_container).setVisibility(View.GONE);

        colorGrid = view.findViewById(R.id.dialog_edit_cat_color_picker);

        final ColorAdapter adapter = new ColorAdapter(selectedColor);
        colorGrid.setAdapter(adapter);
        colorGrid.setVisibility(View.VISIBLE);
        colorGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // The first child of each grid cell is the swatch that carries the position tag.
                View textView = ((FrameLayout) view).getChildAt(0);

                // Tapping the already selected swatch changes nothing. Otherwise invalidateViews
                // redraws every cell, so getView moves the accent stroke.
                if (selectedView == null || !textView.getTag().equals(selectedColor)) {
                    adapter.setSelectedIndex((Integer) textView.getTag());
                    selectedColor = (Integer) textView.getTag();
                    selectedView = textView;
                    colorGrid.invalidateViews();
                }

            }
        });

        // Listener de los botones del bottom
        TextView negativeView = view.findViewById(R.id.dialog_button_negative);
        negativeView.setText(android.R.string.cancel);
        negativeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            };
        });

        TextView positiveView = view.findViewById(R.id.dialog_button_positive);
        positiveView.setText(R.string.save);
        positiveView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onReminderSaved(ColorPickerDialog.this);
                dialog.dismiss();
            }
        });


        // Inflate and set the layout for the dialog
        builder.setView(view);

        ConstraintLayout dialogTitle = (ConstraintLayout) View.inflate(context, R.layout.dialog_title, null);
        TextView dialogTitleText = dialogTitle.findViewById(R.id.dialog_title);
        dialogTitleText.setText(R.string.pick_color);
        builder.setCustomTitle(dialogTitle);


        // Create the AlertDialog object
        return builder.create();
    }


    boolean isFolderColors() {
        return folderColors;
    }


    boolean isNotesBgColor() {
        return notesBgColors;
    }


    void setFolderColors() {
        folderColors = true;
    }


    void setNotesBgColor() {
        notesBgColors = true;
    }


    private class ColorAdapter extends BaseAdapter {

        int selectedIndex;

        ColorAdapter(int selectedIndex) {
            this.selectedIndex = selectedIndex;
        }

        void setSelectedIndex(int index) {
            selectedIndex = index;
        }

        @Override
        public int getCount() {
            // Both folder and note background modes take their count from bgColors50, even though
            // they read different color getters.
            return folderColors || notesBgColors ? ColorPalette.bgColors50.length : ColorPalette.colors.size();
        }

        // FUNCIÓN OBLIGATORIA: devolver un objeto con una posición específica
        @Override
        public Object getItem(int arg0) {
            return null; // lo dejamos sin implementar
        }

        // FUNCIÓN OBLIGATORIA: devolver el ID de un objeto con una posición específica
        @Override
        public long getItemId(int arg0) {
            return 0;
        }

        // Función principal del GridView. Aquí definimos cada elemento del listado
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // position: posición del elemento en la lista, si fuera un array de String es posicion_0, posicion_1, etc.
            //convertView: es nuestra "estructura" que hemos creado para cada item del grid. Si no lo hemos creado lo pondremos a nulo y lo crearemos:

            FrameLayout layoutItem;

            // Solo reutilizara la vista layoutItem si no es nula. Si lo es la creará de nuevo.
            if (convertView == null) {
                // Cells are recycled, so everything below has to be reset on every call.
                layoutItem = (FrameLayout) View.inflate(context, R.layout.btn_colorpicker, null);
            } else {
                layoutItem = (FrameLayout) convertView;
            }

            TextView textView = (TextView) layoutItem.getChildAt(0);
            // Both the click handler and getSelectedColor read this position tag.
            textView.setTag(position);


            GradientDrawable bgShape = (GradientDrawable) textView.getBackground().getCurrent();
            // Mutated so that changing the color or stroke affects only this swatch.
            bgShape = (GradientDrawable) bgShape.mutate();


            // Color del botón
            if (folderColors) {
                bgShape.setColor(ColorPalette.getColor400(position));
            } else if (notesBgColors) {
                bgShape.setColor(ColorPalette.getBg75Color(position));
            } else {
                bgShape.setColor(ColorPalette.getListColor(position));
            }


            // Color del botón seleccionado
            if (position == selectedIndex) {
                // The selected swatch gets a wider accent stroke. Because selectedView is
                // reassigned while drawing, it follows whichever swatch was last drawn at the
                // selected index.
                bgShape.setStroke(AppSettings.dp5Px, accentColor);
                ViewCompat.setElevation(textView, AppSettings.dp4Px);
                selectedView = textView;
            } else {
                // Unselected swatches get a thinner border and an elevation of 0.
                bgShape.setStroke(AppSettings.dp3Px, borderColor);
                ViewCompat.setElevation(textView, 0.0F);
            }

            textView.setBackground(bgShape);

            // The daynight view is hidden only for list colors at or beyond
            // ColorPalette.fixedCount. It is set back to visible otherwise, because recycled cells
            // may have it hidden.
            if (!folderColors && !notesBgColors && position >= ColorPalette.fixedCount) layoutItem.findViewById(R.id.daynight).setVisibility(View.GONE);
            else layoutItem.findViewById(R.id.daynight).setVisibility(View.VISIBLE);

            return layoutItem;
        }

    }

}
