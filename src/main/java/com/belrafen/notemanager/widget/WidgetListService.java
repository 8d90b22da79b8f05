/*
 * Supplies the rows of the pinboard list widgets. The service hands out a NoteListFactory for each
 * request and switches it to dark styling when the intent carries a "dark" extra. The system calls
 * onDataSetChanged to load matching notes from NoteDatabase into the notes field. It then calls
 * getCount and getViewAt, which turn each note into a RemoteViews row with pin, reminder,
 * category, title, preview and date. Each row carries a fill-in intent holding the note's row id,
 * and that intent merges with the click template set by the pinboard providers.
 */
package com.belrafen.notemanager.widget;

import androidx.core.content.ContextCompat;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import com.belrafen.notemanager.NoteDatabase;
import com.belrafen.notemanager.R;
import com.belrafen.notemanager.model.ColorPalette;
import com.belrafen.notemanager.model.NoteModel;
import com.belrafen.notemanager.utils.AppSettings;
import com.belrafen.notemanager.utils.CategoryButtonBuilder;
import com.belrafen.notemanager.utils.CategoryCache;
import com.belrafen.notemanager.utils.MediaThumbnails;
import com.belrafen.notemanager.utils.NoteUtils;

import java.util.ArrayList;
import java.util.List;

public class WidgetListService extends RemoteViewsService {

    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {

        NoteListFactory factory = new NoteListFactory(getApplicationContext());
        // Only whether the extra is present matters, not its value; WidgetPinboardDark is the
        // provider that sets it.
        if(intent.hasExtra("dark"))
            factory.enableDark();

        return factory;
        
    }

    private class NoteListFactory implements RemoteViewsFactory {

        /**
         * Stays null until the first onDataSetChanged, and getCount reports 0 until then.
         */
        List<NoteModel> notes;
        /**
         * Conditions passed to getNotes: only notes with a positive priority that are neither
         * archived nor private are listed.
         */
        List<String> filters = new ArrayList<>();
        NoteDatabase database;
        CategoryButtonBuilder categoryViewBuilder;
        private Context context;
        boolean dark = false;

        NoteListFactory(Context context){

            this.context = context;

            database = NoteDatabase.getInstance(context);

            // These loads happen up front because getViewAt later reads AppSettings.text1Sp, the
            // category cache through the builder, and ColorPalette.
            AppSettings.loadSettings(context);

            CategoryCache.loadCategories(database);
            categoryViewBuilder = new CategoryButtonBuilder(context);
            ColorPalette.init(context);

            filters.add("priority > 0");
            filters.add("archived = 0");
            filters.add("private = 0");

        }

        /**
         * Maps statuses 1 to 3 to fixed tints for the dark pin. Any other value gives -1, which as
         * an ARGB int is opaque white.
         */
        private int colorForPriority(int priority){
            if(priority == 1) return Color.parseColor("#176c0a");
            else if(priority == 2) return Color.parseColor("#817d0c");
            else if(priority == 3) return Color.parseColor("#810c0c");
            else return -1;
        }

        /**
         * Light-mode counterpart of colorForPriority: returns a ready-made pin drawable for 1 to 3
         * and -1 for anything else.
         */
        private int iconForPriority(int priority){
            if(priority == 1) return R.drawable.ic_pin_1_widget;
            else if(priority == 2) return R.drawable.ic_pin_2_widget;
            else if(priority == 3) return R.drawable.ic_pin_3_widget;
            else return -1;
        }

        void enableDark(){
            dark = true;
        }

        @Override
        public int getCount() {
            return notes != null ? notes.size() : 0;
        }

        @Override
        public long getItemId(int pos) {
            // The position doubles as the item id.
            return pos;
        }

        @Override
        public RemoteViews getLoadingView() {
            // Returning null lets the widget host show its default loading view.
            return null;
        }

        @Override
        public RemoteViews getViewAt(int pos) {

            int layoutId = dark ? R.layout.cell_note_widget_dark : R.layout.cell_note_widget;

            RemoteViews row = new RemoteViews(context.getPackageName(), layoutId);

            long id = -1;

            // A position past the end of the list yields a hidden row whose click carries note_id
            // -1.
            if(pos < notes.size()) {

                NoteModel note = notes.get(pos);

                id = note.getRowId();

                // A positive getUpdatedAt value shows an alarm icon tinted with the accent color;
                // otherwise the icon is removed from the layout.
                if(note.getUpdatedAt() > 0) {

                    VectorDrawableCompat background = VectorDrawableCompat.create(context.getResources(), R.drawable.ic_alarm, context.getTheme());
                    background.setTint(ContextCompat.getColor(context, R.color.colorAccent));
                    row.setImageViewBitmap(R.id.cell_note_widget_reminder, MediaThumbnails.drawableToBitmap(background));
                    row.setViewVisibility(R.id.cell_note_widget_reminder, View.VISIBLE);

                } else row.setViewVisibility(R.id.cell_note_widget_reminder, View.GONE);

                Bitmap pinBgBmp;

                // Dark rows tint one shared pin vector per priority, while light rows load a
                // separate pin bitmap for each priority.
                if(dark){
                    VectorDrawableCompat background = VectorDrawableCompat.create(context.getResources(), R.drawable.ic_pin_0, context.getTheme());
                    background.setTint(colorForPriority(note.getStatus()));
                    pinBgBmp = MediaThumbnails.drawableToBitmap(background);
                } else pinBgBmp = MediaThumbnails.loadResourceBitmap(context, iconForPriority(note.getStatus()));

                row.setImageViewBitmap(R.id.cell_note_widget_pin, pinBgBmp);

                // The category chip is built as an ordinary view and recolored, then drawn into a
                // bitmap for the row.
                FrameLayout catView = categoryViewBuilder.bindCategoryView(null, note.getStyleId(), dark);
                TextView tv = (TextView) catView.getChildAt(0);
                tv.setTextColor(ContextCompat.getColor(context, R.color.textGray));

                // measure(0, 0) passes UNSPECIFIED specs, so the chip sizes itself to its content;
                // without this call getMeasuredWidth would be 0 and the capture would be empty.
                catView.measure(0,0);
                Bitmap catBmp = MediaThumbnails.captureViewWithWidth(catView, catView.getMeasuredWidth());

                row.setImageViewBitmap(R.id.cell_note_widget_cat, catBmp);

                if(note.hasTitle()){

                    row.setTextViewText(R.id.cell_note_widget_title, NoteUtils.parseMarkdownStyles(note.getTitle()));
                    // getLayoutConfig is pipe-separated: field 1 feeds the size and field 2 the
                    // palette index. For "a|3|5", fontSize is 1 and the title is drawn at text1Sp
                    // * 18 pixels in ColorPalette.getListColor(5).
                    String[] style = note.getLayoutConfig().split("\\|");
                    int fontSize = Integer.parseInt(style[1])-2;
                    row.setTextViewTextSize(R.id.cell_note_widget_title, TypedValue.COMPLEX_UNIT_PX, AppSettings.text1Sp * (fontSize + 17));
                    row.setTextColor(R.id.cell_note_widget_title, ColorPalette.getListColor(Integer.parseInt(style[2])));

                } else if (note.hasTitle()){

                    row.setTextViewText(R.id.cell_note_widget_title, note.getTitle());

                }

                if (note.hasFirstText() || note.hasEntries()) {

                    row.setTextViewText(R.id.cell_note_widget_text, NoteUtils.parseMarkdownStyles(note.buildPreview(context, 2)));
                    // Style comes from the first text's color string if there is one, otherwise
                    // from the first entry's icon string, in the same pipe format as the title.
                    String style[] = note.hasFirstText() ? note.getFirstColor().split("\\|") : note.getFirstIcon().split("\\|");
                    // Body text subtracts 1 where the title subtracts 2: a size field of 3 gives
                    // text1Sp * (2 + 17) = 19 text1Sp pixels.
                    int fontSize = Integer.parseInt(style[1])-1;
                    row.setTextViewTextSize(R.id.cell_note_widget_text, TypedValue.COMPLEX_UNIT_PX, AppSettings.text1Sp * (fontSize + 17));
                    row.setTextColor(R.id.cell_note_widget_text, ColorPalette.getListColor(Integer.parseInt(style[2])));

                } else row.setTextViewText(R.id.cell_note_widget_text, "");

                row.setTextViewText(R.id.cell_note_widget_date, NoteUtils.relativeDateLabel(context, note.getEffectiveTime(), false, false));

                row.setViewVisibility(R.id.widget_list_row, View.VISIBLE);

            } else row.setViewVisibility(R.id.widget_list_row, View.GONE);

            // The fill-in intent only adds note_id; the target activity comes from the template
            // PendingIntent that the provider sets on the list.
            Intent fillInIntent = new Intent();
            fillInIntent.putExtra("note_id", id);
            row.setOnClickFillInIntent(R.id.widget_list_row, fillInIntent);

            return row;

        }

        @Override
        public int getViewTypeCount() {
            return 1;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public void onCreate() {}

        @Override
        public void onDataSetChanged() {
            // Runs when a provider calls notifyAppWidgetViewDataChanged, and replaces the whole
            // list with a fresh query using the fixed filters.
            notes = database.getNotes(filters, 0, 0, false);
        }

        @Override
        public void onDestroy() {}

    }

}
