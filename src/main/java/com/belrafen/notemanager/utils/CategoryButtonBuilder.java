/*
 * Builds the category and tag button views and lays category buttons out in rows that fit a given
 * width. Every category comes from the static CategoryCache, which the constructor fills from
 * NoteDatabase when it is empty, so all builders share one set of categories. Selection is held in
 * two forms: selectedId marks a single current category when layoutCategories gets an activity,
 * and selectedIds holds a multi-selection used otherwise, which round-trips through a
 * semicolon-separated string. layoutCategories rebuilds infoLayout, shows up to three rows
 * directly, and once four or more rows are needed moves every row after the second into a
 * collapsible container with show more and show less buttons. It records the views it made for
 * getLayouts, getPlusButton and isMoreVisible.
 */
package com.belrafen.notemanager.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import com.belrafen.notemanager.NoteDatabase;
import com.belrafen.notemanager.R;
import com.belrafen.notemanager.model.LabeledValue;
import com.belrafen.notemanager.model.NoteItem;

import androidx.core.view.ViewCompat;

import java.util.ArrayList;
import java.util.List;

public class CategoryButtonBuilder extends androidx.appcompat.app.AppCompatActivity {
    private Context context;
    private List<FrameLayout> layouts;
    private int selectedId = 1;    //la categoría por defecto siempre tiene id 1
    /**
     * Multi-selection of category ids, kept in insertion order and used by layoutCategories when
     * no activity is passed; addSelected keeps it free of duplicates.
     */
    private List<Integer> selectedIds = new ArrayList<Integer>();
    private FrameLayout showMoreButton;
    FrameLayout showLessButton;
    private FrameLayout plusButton;
    /**
     * Holds the rows beyond the second, or a lone '+' row. It is null before layoutCategories runs
     * and is set back to null when nothing needs to go in it, which makes isMoreVisible return
     * false.
     */
    private LinearLayout moreContainer;

    public CategoryButtonBuilder(Context context) {
        this.context = context;
        moreContainer = null;
        plusButton = null;
        showMoreButton = null;
        showLessButton = null;
        // Loads the shared cache only when it is empty, so later builders reuse the categories
        // already read. The id index is filled at the same time so that CategoryCache.getCategory
        // can find each one.
        if (CategoryCache.categories == null || CategoryCache.categories.isEmpty()) {
            NoteDatabase noteDatabase = NoteDatabase.getInstance(context);
            CategoryCache.categories = noteDatabase.getCategories(null, null);
            for (NoteItem category : CategoryCache.categories) {
                CategoryCache.categoriesById.put(category.getNoteId(), category);
            }
        }
    }

    /**
     * Inflates a tag chip whose outer layout carries the raw tag string as its view tag, while the
     * label shows it with a '#' prefix, so tag "work" is displayed as "#work". The chip fill comes
     * from the theme attribute themeColorTagBg.
     */
    public static FrameLayout createTagView(Context context, String tag) {
        FrameLayout layout = (FrameLayout) View.inflate(context, R.layout.btn_tag, null);
        layout.setTag(tag);
        TextView button = (TextView) layout.getChildAt(0);
        button.setTextSize(TypedValue.COMPLEX_UNIT_PX, AppSettings.text14Px);
        button.setText(String.format("#%1$s", tag));
        int colorTag = AppSettings.resolveAttrColor(context, R.attr.themeColorTagBg);
        button.setBackgroundColor(colorTag);
        button.setTextColor(ContextCompat.getColor(context, R.color.colorTagText));
        ViewCompat.setElevation(button, AppSettings.dp2Px);
        return layout;
    }

    /**
     * Builds a small delete-icon button whose fill follows the global theme flag: colorBlancoLight
     * in the dark theme and textDarkGray otherwise.
     */
    public static ConstraintLayout createIconButton(Context context) {
        ConstraintLayout layout = (ConstraintLayout) View.inflate(context, R.layout.btn_cat_icon_small, null);
        ImageView button = layout.findViewById(R.id.button_icon);
        button.setImageResource(R.drawable.ic_delete);
        button.setColorFilter(ContextCompat.getColor(context, R.color.colorBlancoDark));
        layout.setBackground(ContextCompat.getDrawable(context, R.drawable.button_icon_full));
        // modifica el color de fondo sin afectar el stroke
        GradientDrawable drawable = (GradientDrawable) ((GradientDrawable) layout.getBackground().getCurrent()).mutate();
        if (AppSettings.darkTheme) {
            drawable.setColor(ContextCompat.getColor(context, R.color.colorBlancoLight));
        } else {
            drawable.setColor(ContextCompat.getColor(context, R.color.textDarkGray));
        }
        layout.setPadding(AppSettings.dp2Px, AppSettings.dp2Px, AppSettings.dp2Px, AppSettings.dp2Px);
        return layout;
    }

    /**
     * Inflates the expander used for both show more and show less; layoutCategories swaps in the
     * ic_less image for show less.
     */
    private FrameLayout createUnfoldButton() {
        FrameLayout layout = (FrameLayout) View.inflate(context, R.layout.btn_unfold, null);
        return layout;
    }

    /**
     * Binds with the current global theme flag; the work is done in bindCategoryView.
     */
    public FrameLayout bindCategory(FrameLayout layout, int position) {
        return bindCategoryView(layout, position, AppSettings.darkTheme);
    }


    /**
     * Fills a category chip, reusing layout when one is given and inflating btn_cat_small
     * otherwise. position is passed to CategoryCache.getCategory as an id, so an unknown value
     * shows category 1, or a new placeholder item if that is missing too. The view tag keeps the
     * value, and each bind assigns a fresh view id.
     */
    public FrameLayout bindCategoryView(FrameLayout layout, int position, boolean isDark) {
        NoteItem note = CategoryCache.getCategory(position);
        if (layout == null) {
            layout = (FrameLayout) View.inflate(context, R.layout.btn_cat_small, null);
        }
        layout.setTag(position);
        layout.setId(NoteUtils.newViewId());
        TextView button = (TextView) layout.getChildAt(0);
        // Text color is changed here only for the dark theme.
        if (isDark) {
            button.setTextColor(ContextCompat.getColor(context, R.color.darkWidgetTextBlack));
        }
        button.setText(note.getName());
        button.setPressed(false);

        button.setBackground(ContextCompat.getDrawable(context, R.drawable.button_cat));
        // mutate() gives this view its own copy of the drawable's state, so setting the fill and
        // stroke does not spread to other views built from button_cat. getCurrent() picks the
        // drawable for the present state, and that drawable must be a GradientDrawable for the
        // cast to succeed.
        GradientDrawable drawable = (GradientDrawable) ((GradientDrawable) button.getBackground().getCurrent()).mutate();
        drawable.setColor(note.getBg50Color(isDark));
        // The stroke uses dp3Px, which is thinner than the dp5Px stroke of the full-size buttons
        // from createCategoryButton.
        drawable.setStroke(AppSettings.dp3Px, note.getStrokeColor(isDark));
        button.setBackground(drawable);
        button.setPadding(AppSettings.dp10Px, AppSettings.dp4Px, AppSettings.dp6Px, AppSettings.dp4Px);
        return layout;
    }

    /**
     * Appends a new chip to rowLayout and styles it with the color getters that take no theme
     * flag. It returns the chip, not the row.
     */
    public FrameLayout bindCategoryInRow(LinearLayout rowLayout, int position) {
        NoteItem note = CategoryCache.getCategory(position);
        // Inflating with `rowLayout` as root attaches the button and returns `rowLayout` itself.
        // The new button is the last child of the row.
        rowLayout = (LinearLayout) View.inflate(context, R.layout.btn_cat_small, rowLayout);
        FrameLayout layout = (FrameLayout) rowLayout.getChildAt(rowLayout.getChildCount() - 1);
        layout.setTag(position);
        layout.setId(NoteUtils.newViewId());
        TextView button = (TextView) layout.getChildAt(0);
        button.setText(note.getName());
        button.setPressed(false);

        button.setBackground(ContextCompat.getDrawable(context, R.drawable.button_cat));
        GradientDrawable drawable = (GradientDrawable) ((GradientDrawable) button.getBackground().getCurrent()).mutate();
        drawable.setColor(note.getBg50Color());
        drawable.setStroke(AppSettings.dp3Px, note.getStrokeColor());
        button.setBackground(drawable);
        button.setPadding(AppSettings.dp10Px, AppSettings.dp4Px, AppSettings.dp6Px, AppSettings.dp4Px);
        return layout;
    }

    /**
     * Builds a full-size category button. Both the layout and the text view are tagged "cat" plus
     * the id, for example "cat7", so either can be found by tag. isCurrent chooses between a
     * filled look (bg50 fill with the stroke color) and a white fill with the border color, and it
     * also sets the layout's activated state.
     */
    public FrameLayout createCategoryButton(NoteItem note, boolean isCurrent) {
        FrameLayout layout = (FrameLayout) View.inflate(context, R.layout.btn_cat, null);
        layout.setTag("cat" + note.getNoteId());
        TextView button = layout.findViewById(R.id.awe_cat_button);
        button.setTag("cat" + note.getNoteId());
        button.setId(NoteUtils.newViewId());
        button.setText(note.getName());
        // In the dark theme the filled current button gets dark gray text and the others get
        // normal text; in the light theme the layout's own color stays.
        if (AppSettings.darkTheme) {
            if (isCurrent) {
                button.setTextColor(ContextCompat.getColor(context, R.color.textDarkGray));
            } else {
                button.setTextColor(ContextCompat.getColor(context, R.color.textNormal));
            }
        }
        button.setPressed(false);
        layout.setActivated(isCurrent);

        button.setBackground(ContextCompat.getDrawable(context, R.drawable.button_cat));
        GradientDrawable drawable = (GradientDrawable) ((GradientDrawable) button.getBackground().getCurrent()).mutate();
        if (isCurrent) {
            drawable.setColor(note.getBg50Color());
            drawable.setStroke(AppSettings.dp5Px, note.getStrokeColor());
        } else {
            drawable.setColor(ContextCompat.getColor(context, R.color.colorBlanco));
            drawable.setStroke(AppSettings.dp5Px, note.getBorderColor());
        }
        button.setBackground(drawable);
        button.setPadding(AppSettings.dp15Px, AppSettings.dp14Px, AppSettings.dp15Px, AppSettings.dp14Px);
        // Elevation, and with it a shadow, is added only in the light theme.
        if (!AppSettings.darkTheme) {
            ViewCompat.setElevation(button, AppSettings.dp4Px);
        }
        return layout;
    }

    /**
     * Builds the same chip as createTagView, but with a caller-supplied color and the label of a
     * LabeledValue; no view tag is set.
     */
    public FrameLayout createColoredTag(LabeledValue tag, int colorTag) {
        FrameLayout view = (FrameLayout) View.inflate(context, R.layout.btn_tag, null);
        TextView button = (TextView) view.getChildAt(0);
        button.setTextSize(TypedValue.COMPLEX_UNIT_PX, AppSettings.text14Px);
        button.setText(String.format("#%1$s", tag.getLabel()));
        button.setBackgroundColor(colorTag);
        button.setTextColor(ContextCompat.getColor(context, R.color.colorTagText));
        ViewCompat.setElevation(button, AppSettings.dp2Px);
        return view;
    }


    /*
     * Distribuye los botones de categorías en filas dentro de infoLayout.
     * Las dos primeras filas se agregan a infoLayout y el resto a un contenedor desplegable,
     * con botones para mostrar más / mostrar menos. Opcionalmente agrega el botón '+'.
     * */

    public LinearLayout layoutCategories(final Activity activity, LinearLayout infoLayout, int layoutWidth, boolean plusEnable, boolean isMoreVisible, boolean onlyChecked) {
        // Each call starts from scratch: infoLayout is emptied and layouts and moreContainer are
        // replaced, so views from an earlier layout are no longer tracked.
        infoLayout.removeAllViews();
        layouts = new ArrayList<>();
        FrameLayout categoryLayout;
        // linearWidth is the width already used in infoRow, the previous row that can still take
        // narrow buttons. rowWidth is the width used in currentRow. rowCount counts rows already
        // pushed out to infoLayout or moreContainer.
        int linearWidth = 0;
        int rowWidth = 0;
        int rowCount = 0;
        moreContainer = new LinearLayout(context);
        moreContainer.setOrientation(LinearLayout.VERTICAL);
        moreContainer.setTag("moreCatsContainer");

        int maxLayoutWidth = layoutWidth - AppSettings.catContainerMargin;  //Ancho máximo para organizar las categorías.
        LinearLayout currentRow = new LinearLayout(context);
        currentRow.setOrientation(LinearLayout.HORIZONTAL);
        // infoRow stays null until the first row fills. From then on two rows are open at once,
        // infoRow and currentRow.
        LinearLayout infoRow = null;

        // Buttons are ordered as follows: the selected categories first, or the current category
        // when none is selected, then, unless onlyChecked is set, every other cached category in
        // cache order. List.contains skips categories already added.
        List<NoteItem> noteItems = new ArrayList<>();
        noteItems.addAll(getSelectedCategories());
        if (noteItems.isEmpty() && getCurrentCategory() != null) {
            noteItems.add(getCurrentCategory());
        }
        if (!onlyChecked) {
            for (NoteItem noteItem : CategoryCache.categories) {
                if (!noteItems.contains(noteItem)) {
                    noteItems.add(noteItem);
                }
            }
        }
        for (int i = 0; i < noteItems.size(); i++) {
            NoteItem noteItem = noteItems.get(i);
            if (noteItem != null && noteItem.getParentId() > 0 || activity != null) {
                //solo categorías con ParentId > 0, o todas si hay activity
                if (activity != null) {
                    // With an activity, the single selectedId marks the current button; without
                    // one, membership in selectedIds does.
                    categoryLayout = createCategoryButton(noteItem, selectedId == noteItem.getNoteId());
                } else {
                    categoryLayout = createCategoryButton(noteItem, selectedIds.contains(noteItem.getNoteId()));
                }
                // measure(0, 0) passes an UNSPECIFIED spec of size 0, so getMeasuredWidth gives
                // the button's natural width before it has any parent.
                categoryLayout.measure(0, 0);
                int layoutMargin = AppSettings.dp14Px;
                int widthCatLayout = categoryLayout.getMeasuredWidth();

                //Controlo si hay espacio... mide el ancho.
                if (infoRow != null && (linearWidth + widthCatLayout) < maxLayoutWidth) {       // si hay espacio en la fila anterior --> agrego el botón ahí
                    linearWidth += (widthCatLayout + layoutMargin);
                    infoRow.addView(categoryLayout);
                } else {                                                                        //si no hay espacio en la fila anterior
                    // The first overflow has no infoRow yet, so nothing is pushed and rowCount
                    // stays 0. The second and third overflows push rows into infoLayout, and the
                    // fourth is the first to add a row to moreContainer.
                    if ((rowWidth + widthCatLayout) >= maxLayoutWidth) {                        //si tampoco hay espacio en la actual => cierro la anterior y abro una fila nueva
                        if (infoRow != null) {
                            if (rowCount < 2) {
                                infoLayout.addView(infoRow);                    //las dos primeras filas van al layout
                            } else {
                                moreContainer.addView(infoRow);                 //el resto va al contenedor
                            }
                            rowCount++;
                        }

                        LinearLayout newRow = new LinearLayout(context);
                        newRow.setOrientation(LinearLayout.HORIZONTAL);
                        newRow.addView(categoryLayout);
                        // The old currentRow becomes infoRow, so its used width moves into
                        // linearWidth, and the new row starts at this button's width plus the
                        // margin.
                        linearWidth = rowWidth;
                        rowWidth = widthCatLayout + layoutMargin;
                        infoRow = currentRow;
                        currentRow = newRow;
                    } else {                                                    //agrego a la fila actual
                        rowWidth += (widthCatLayout + layoutMargin);
                        currentRow.addView(categoryLayout);
                    }
                }
                // Every placed button is recorded for getLayouts, whichever row it went into.
                layouts.add(categoryLayout);
            }
        }

        // infoRow is always set once a row has been pushed, so this is true exactly when two rows
        // have gone to infoLayout, that is, when the buttons need four or more rows.
        boolean needAddMoreButton = moreContainer.getChildCount() > 0 || (rowCount >= 2 && infoRow != null);
        if (plusEnable) {
            // The '+' button reuses the btn_cat layout and the button_cat drawable, restyled with
            // the accent color; it is kept in plusButton for getPlusButton.
            plusButton = (FrameLayout) View.inflate(context, R.layout.btn_cat, null);
            TextView button = (TextView) plusButton.getChildAt(0);      //awe_cat_button
            button.setId(NoteUtils.newViewId());
            button.setText("+");
            button.setTypeface(null, Typeface.BOLD);
            button.setTextSize(TypedValue.COMPLEX_UNIT_PX, AppSettings.text28Px);
            button.setTextColor(AppSettings.accentColor);
            button.setBackground(ContextCompat.getDrawable(context, R.drawable.button_cat));
            GradientDrawable drawable = (GradientDrawable) ((GradientDrawable) button.getBackground().getCurrent()).mutate();
            int plusColor = AppSettings.resolveAttrColor(context, R.attr.themeColorAccentBg);
            drawable.setColor(plusColor);
            drawable.setStroke(AppSettings.dp5Px, AppSettings.accentColor);
            button.setBackground(drawable);
            button.setPadding(AppSettings.dp16Px, AppSettings.dp4Px, AppSettings.dp16Px, AppSettings.dp5Px);
            // View.setElevation exists only from API 21, which is why the version is checked.
            if (Build.VERSION.SDK_INT >= 21) { // sombra y elevación del botón:
                button.setElevation(AppSettings.dp4Px);
            }

            currentRow.measure(0, 0);
            plusButton.measure(0, 0);
            // The '+' joins currentRow only if the row's natural width plus its own stays under
            // maxLayoutWidth minus dp12Px. plusEnable is then cleared so that neither branch below
            // gives it a row of its own.
            int plusWidth = currentRow.getMeasuredWidth() + plusButton.getMeasuredWidth();
            if (plusWidth < (maxLayoutWidth - AppSettings.dp12Px)) {                //si cabe el '+' en la fila actual lo agrego; si no, más tarde
                currentRow.addView(plusButton);
                plusEnable = false;
            }
        }


        if (needAddMoreButton) {                                        //AGREGAR LAS CATS EXCEDIDAS AL CONTENEDOR MORECONTAINER
            // In overflow mode the two rows still open, infoRow and currentRow, go into the
            // container, after the two rows already shown.
            if (infoRow != null) {
                moreContainer.addView(infoRow);
            }

            if (currentRow.getChildCount() > 0) {
                moreContainer.addView(currentRow);
            }

            if (plusEnable) {
                LinearLayout newRow = new LinearLayout(context);
                newRow.setOrientation(LinearLayout.HORIZONTAL);
                newRow.addView(plusButton);
                moreContainer.addView(newRow);
            }

            //BOTÓN PARA MOSTRAR MÁS
            LinearLayout firstRow = (LinearLayout) infoLayout.getChildAt(1); // segunda fila
            View lastNote = firstRow.getChildAt(firstRow.getChildCount() - 1);
            // lastButton is the row's last child if that child is exactly a FrameLayout, and
            // otherwise the child before it. It is the button that may be hidden to make room for
            // show more.
            FrameLayout lastButton = lastNote.getClass().equals(FrameLayout.class) ? (FrameLayout) lastNote : (FrameLayout) firstRow.getChildAt(firstRow.getChildCount() - 2);
            //agregar boton que muestra los demás
            showMoreButton = createUnfoldButton();
            showMoreButton.setTag("show more");

            firstRow.measure(0, 0);
            showMoreButton.measure(0, 0);
            int widthGet = firstRow.getMeasuredWidth() + showMoreButton.getMeasuredWidth();
            final boolean hideButton;
            // Example with maxLayoutWidth 500 and dp12Px taken as 12: a row measuring 470 and a
            // 40-wide button give 470 + 40 + 12 = 522 > 500, so the last button is hidden.
            // hideButton remembers this for show less.
            if ((widthGet + AppSettings.dp12Px) > maxLayoutWidth) { //si no cabe el botón, oculto la última categoría
                lastButton.setVisibility(View.GONE);
                hideButton = true;
            } else {
                hideButton = false;
            }

            // Show more reveals the container and the hidden last button, and hides itself until
            // show less brings it back.
            showMoreButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    hideKeyboard(activity);
                    v.setVisibility(View.GONE);
                    lastButton.setVisibility(View.VISIBLE);
                    moreContainer.setVisibility(View.VISIBLE);
                }
            });
            firstRow.addView(showMoreButton);


            // Show less is added only when the container holds more than one row.
            if (moreContainer.getChildCount() > 1) {                    // más de una fila en el contenedor --> agregar boton que oculta los demás
                showLessButton = createUnfoldButton();
                ((ImageView) showLessButton.getChildAt(0)).setImageResource(R.drawable.ic_less);
                showLessButton.setTag("show less");
                showLessButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        hideKeyboard(activity);
                        showMoreButton.setVisibility(View.VISIBLE);
                        // lastButton is hidden again only if it had to be hidden for room, which
                        // restores the collapsed look built above.
                        if (hideButton) {
                            lastButton.setVisibility(View.GONE);
                        }
                        moreContainer.setVisibility(View.GONE);
                    }
                });
                boolean addLastRow = false;
                // Show less goes at the end of the container's last row, or into a new row when
                // adding it there would exceed maxLayoutWidth.
                currentRow = (LinearLayout) moreContainer.getChildAt(moreContainer.getChildCount() - 1); // ultima fila
                currentRow.measure(0, 0);
                showLessButton.measure(0, 0);
                if ((currentRow.getMeasuredWidth() + showLessButton.getMeasuredWidth() + AppSettings.dp12Px) > maxLayoutWidth) {
                    //si no cabe el botón, se agrega otra fila (nueva)
                    currentRow = new LinearLayout(context);
                    currentRow.setOrientation(LinearLayout.HORIZONTAL);
                    addLastRow = true;
                }
                currentRow.addView(showLessButton);
                if (addLastRow) {
                    moreContainer.addView(currentRow);
                }
            }

            // The container is added as the last child of infoLayout, after the two visible rows.
            infoLayout.addView(moreContainer);

            // isMoreVisible starts the layout expanded, in the same state as after a show more
            // click.
            if (isMoreVisible) {
                showMoreButton.setVisibility(View.GONE);
                //mostrar todo.
                lastButton.setVisibility(View.VISIBLE);
                moreContainer.setVisibility(View.VISIBLE);
            } else {
                moreContainer.setVisibility(View.GONE);
            }
        } else {                                                        //AGREGAR TODO A LAYOUT INFO

            // With no overflow, the open rows go straight into infoLayout after any row already
            // pushed, so up to three rows show without an expander.
            if (infoRow != null) {
                infoLayout.addView(infoRow);    //añado al layout
            }
            if (currentRow.getChildCount() > 0) {
                infoLayout.addView(currentRow);
            }
            // A '+' that did not fit its row gets its own row inside moreContainer, which is added
            // visible and holds only that row; otherwise the container is dropped.
            if (plusEnable) {
                LinearLayout newRow = new LinearLayout(context);
                newRow.setOrientation(LinearLayout.HORIZONTAL);
                newRow.addView(plusButton);
                moreContainer.addView(newRow);
                infoLayout.addView(moreContainer);
            } else {
                moreContainer = null;
            }
        }

        return infoLayout;
    }


    /**
     * Hides the soft keyboard through the focused view's window token. It does nothing when
     * activity is null or when no view has focus.
     */
    public void hideKeyboard(Activity activity) {
        if (activity != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
            View focus = activity.getCurrentFocus();
            if (focus != null) {
                imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
            }
        }
    }

    /**
     * Applies the current-category look of createCategoryButton to an existing TextView, but
     * always adds elevation, whatever the theme.
     */
    public void styleCategoryText(TextView button, NoteItem note) {
        button.setText(note.getName());

        button.setBackground(ContextCompat.getDrawable(context, R.drawable.button_cat));
        GradientDrawable drawable = (GradientDrawable) ((GradientDrawable) button.getBackground().getCurrent()).mutate();
        drawable.setColor(note.getBg50Color());
        drawable.setStroke(AppSettings.dp5Px, note.getStrokeColor());
        button.setBackground(drawable);
        button.setPadding(AppSettings.dp15Px, AppSettings.dp14Px, AppSettings.dp15Px, AppSettings.dp14Px);
        ViewCompat.setElevation(button, AppSettings.dp4Px);
    }

    /**
     * Replaces the multi-selection with just this category, or clears it when note is null.
     */
    public void setSelectedCategory(NoteItem note) {
        selectedIds = new ArrayList<Integer>();
        if (note != null) {
            selectedIds.add(note.getNoteId());
        }
    }

    /**
     * Because the parameter is an Integer, List.remove(Object) is chosen and the id is removed by
     * value; an int argument would resolve to remove(int) and remove by index.
     */
    public void removeSelected(Integer selectedId) {
        selectedIds.remove(selectedId);
    }

    /**
     * Parses ids separated by ';', so "3;7" gives [3, 7], while null or an empty string clears the
     * selection. Each piece must parse as an int; otherwise NumberFormatException is thrown after
     * the earlier ids have already been added.
     */
    public void setSelectedFromString(String selected) {
        selectedIds = new ArrayList<Integer>();
        if (selected != null && !selected.isEmpty()) {
            String[] ids = selected.split(";");
            for (String id : ids) {
                selectedIds.add(Integer.parseInt(id));
            }
        }
    }

    public void addSelected(int selectedId) {
        boolean exists = false;
        for (Integer id : selectedIds) {
            // Comparing an Integer with an int unboxes it, so ids are compared by value.
            if (id == selectedId) {
                exists = true;
            }
        }
        if (!exists) {
            selectedIds.add(selectedId);
        }
    }

    public boolean isNotCurrent(int categoryId) {
        return selectedId != categoryId;
    }

    public void setSelectedId(int selectedId) {
        this.selectedId = selectedId;
    }

    public FrameLayout getPlusButton() {
        return plusButton;
    }

    public List<FrameLayout> getLayouts() {
        return layouts;
    }

    /**
     * CategoryCache.getCategory falls back to category 1 and then to a placeholder item.
     */
    public NoteItem getCurrentCategory() {
        return CategoryCache.getCategory(selectedId);
    }


    /**
     * Returns getSortKeyColor of the current category, or -1 when the lookup gives null.
     */
    public int getCurrentCategoryParent() {
        NoteItem currentCategory = CategoryCache.getCategory(selectedId);
        if (currentCategory != null) {
            return currentCategory.getSortKeyColor();
        }
        return -1;
    }

   
    public int getCurrentCategoryColor() {
        // An id missing from the cache resets the selection to the default category 1 before any
        // color is read.
        if (CategoryCache.getCategory(selectedId) == null) {
            selectedId = 1;
        }
        int depth = CategoryCache.getCategory(selectedId).getBg50Color();
        // The dark theme uses the thumbnail resource value as the color; the light theme uses
        // `getBg50Color()`.
        return AppSettings.darkTheme ? CategoryCache.getCategory(selectedId).getBorderColor() : depth;
    }

    /**
     * Collects the cached categories for the selected ids in selection order. Ids whose lookup
     * gives null are removed after the loop, not inside it, because removing from selectedIds
     * while iterating over it would throw ConcurrentModificationException.
     */
    public List<NoteItem> getSelectedCategories() {
        List<NoteItem> noteItems = new ArrayList<>(selectedIds.size());
        List<Integer> toDelete = new ArrayList<>();
        for (Integer id : selectedIds) {
            NoteItem item = CategoryCache.getCategory(id);
            if (item == null) {
                toDelete.add(id);
                continue;
            }
            noteItems.add(item);
        }
        if (!toDelete.isEmpty()) {
            for (Integer id : toDelete) {
                selectedIds.remove(id);
            }
        }
        return noteItems;
    }

    /**
     * Does the inverse of setSelectedFromString: the ids from getSelectedCategories are joined by
     * ';', for example "3;7", or an empty string is returned when there are none.
     */
    public String getSelectedIdsString() {
        String selected = "";
        List<NoteItem> noteItems = getSelectedCategories();
        for (NoteItem noteItem : noteItems) {
            if (!selected.isEmpty()) {
                selected += ";";
            }
            selected += noteItem.getNoteId();
        }
        return selected;
    }

    public boolean hasSelected() {
        return !selectedIds.isEmpty();
    }

    /**
     * True only after a layout that kept moreContainer, and only while that container is shown.
     */
    public boolean isMoreVisible() {
        return moreContainer != null && moreContainer.getVisibility() == View.VISIBLE;
    }

    /**
     * Restores the single selection to the default category.
     */
    public void resetSelected() {
        selectedId = 1;
    }
}
