/*
 * Lets the user choose a list type for each placed home-screen widget and saves the choices. On
 * resume, LoadWidgetsTask gathers the widget ids of the light and dark providers in the
 * background. It turns each one into an "id_title_type" string, and the adapter splits that string
 * to fill one row. Tapping a row's type opens a RadioOptionsDialog. Its answer comes back through
 * onDialogDone() to the adapter, which records it in widgetOptions and sets changed. On back, or
 * OK once changed, each entry is written to default SharedPreferences under "<1000+id>_conf", the
 * widgets are refreshed 100 ms later, and ActivityConfig is opened.
 */
package com.belrafen.notemanager;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belrafen.notemanager.utils.AppSettings;
import com.belrafen.notemanager.widget.WidgetPinboard;
import com.belrafen.notemanager.widget.WidgetPinboardDark;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Receives the chosen radio option through onDialogDone().
 */
public class ActivityWidgetConfig extends BaseActivity implements
        RadioOptionsDialog.OptionSelectedListener
{
    ActivityWidgetConfig activity = this;

    View okButton;
    ImageView okIcon;
    int accentColor;
    int lightColor;
    int disabledColor;
    int accentMedColor;
    int bgColor;
    View loadingBackground;
    RecyclerView widgetList;
    WidgetListAdapter adapter;

    /***** WIDGET CONFIG *****/

    HashMap<String,String> widgetOptions = new HashMap<>();
    /**
     * widgetOptions maps widgetKey(id) as a string to the chosen type index as a string. changed
     * turns true once that map gains an entry, and it gates both the OK button and the saving in
     * onBackPressed().
     */
    boolean changed = false;

    /**
     * Compares a pixel size with the dimension thresholds, which getDimension() also returns in
     * pixels. The result is 1 below widget_d2, 2 below widget_d3, 3 below widget_d4, and 4
     * otherwise.
     */
    private int columnCount(int size)
    {
        if( size < getResources().getDimension(R.dimen.widget_d2) )
            return 1;					/* 1 columna mín. */
        else if( size < getResources().getDimension(R.dimen.widget_d3) )
            return 2;                   /* 2 columnas mín. */
        else if( size < getResources().getDimension(R.dimen.widget_d4) )
            return 3;                   /* 3 columnas mín. */
        return 4;
    }



    /***** ACTIVITY *****/

    private void bindListeners()
    {
        /* Botón cancelar */
        findViewById(R.id.button_cancel).setOnClickListener(new View.OnClickListener() {
            // Cancel opens settings without saving any choice.
            public void onClick(View view) {
                openSettings();
            }
        });

        /* Botón actualizar */
        okButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // OK does nothing until a choice is made. After that it follows the same save path
                // as the back key.
                if( changed ) {
                    onBackPressed();
                }
            }
        });

        // Sets the button's starting look. This relies on loadColors() having run first.
        updateOkButton();
    }

    /**
     * REORDER_TO_FRONT brings an existing ActivityConfig forward instead of stacking a new one.
     */
    private void openSettings()
    {
        Intent intent = new Intent(getBaseContext(), ActivityConfig.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);     // Traer la activity existente al frente
        startActivity(intent);
    }


    /**
     * Acts only while changed is false. The assignment in the condition sets changed to true as
     * soon as widgetOptions is non-empty, so the enabled look is applied once and never reverted.
     */
    private void updateOkButton()
    {
        if( !changed )
        {
            // Dark themes tint only the icon with the accent colour. Light themes tint the icon
            // light and fill the button with the medium accent.
            if( changed = (!widgetOptions.isEmpty()) )	/* Ponerlo activo */
            {
                /* Temas Oscuros */
                if( AppSettings.darkTheme )
                {
                    okIcon.setColorFilter(accentColor);
                }
                /* Temas Claros */
                else
                {
                    okIcon.setColorFilter(lightColor);
                    okButton.setBackgroundColor(accentMedColor);
                }
            }
            else	/* Ponerlo desactivo */
            {
                okButton.setBackgroundColor(bgColor);
                okIcon.setColorFilter(disabledColor);
            }
        }
    }


    private void findViews()
    {
        /* Cabecera */
        TextView header = findViewById(R.id.header_title);
        if( header != null )
            header.setText(R.string.config_widgets);

        /* Footer */
        okButton = findViewById(R.id.button_ok);
        okIcon = findViewById(R.id.icon_ok);

        /* Body */
        widgetList = findViewById(R.id.widget_list);
        // The list stays hidden behind the loading view until showWidgets() receives the task
        // result.
        loadingBackground = findViewById(R.id.loading_background);
        loadingBackground.setVisibility(View.VISIBLE);
        widgetList.setVisibility(View.GONE);
        adapter = new WidgetListAdapter(this);
        widgetList.setAdapter(adapter);
    }

    /**
     * Dark themes reuse the accent for the medium accent and use the primary colour as the
     * background. Light themes take separate medium-accent and accent-background attributes.
     */
    private void loadColors()
    {
        accentColor = AppSettings.getThemeColor(this,
                R.attr.themeColorAccent);
        if (AppSettings.darkTheme) {
            accentMedColor = accentColor;
            bgColor = AppSettings.getThemeColor(this,
                    R.attr.themeColorPrimary);
        } else {
            accentMedColor = AppSettings.getThemeColor(this,
                    R.attr.themeColorAccentMed);
            bgColor = AppSettings.getThemeColor(this,
                    R.attr.themeColorAccentBg);
        }
        disabledColor = ContextCompat.getColor(this, R.color.colorGris);
        lightColor = ContextCompat.getColor(this, R.color.colorBlancoLight);
    }

    private void loadWidgets()
    {
        LoadWidgetsTask loadWidgetsTask = new LoadWidgetsTask(this);
        loadWidgetsTask.execute();
    }


    /***** LIFE CYCLE *****/

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_with_footer_ok);
        ViewStub body = findViewById(R.id.body_stub);
        body.setLayoutResource(R.layout.activity_body_widget_config);
        body.inflate();
        // Colours load before findViews() and bindListeners(), because updateOkButton() and the
        // adapter's row binding read them.
        loadColors();
        findViews();
        bindListeners();
        AppSettings.setupActivity(activity);
    }

    @Override
    protected void onResume()
    {
        // Turns off the transition animation for this screen.
        overridePendingTransition(0, 0);
        super.onResume();
        // Loads only while the adapter has no rows, so returning to a screen that already has rows
        // keeps the current choices.
        if( canRefresh && adapter.needsLoading() )
            loadWidgets();
    }

    /**
     * Does not call super. The back key always leads to settings, after saving if anything
     * changed.
     */
    @Override
    public void onBackPressed()
    {
        /* Guardar en las preferencias los widgets seleccionados */
        if( changed )
        {
            // Every entry is written with the "_conf" suffix. For example, widget id 57 is stored
            // as "1057_conf". apply() saves asynchronously.
            SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(activity).edit();
            for(String key : widgetOptions.keySet())
            {
                prefs.putString(key + "_conf", widgetOptions.get(key));
            }
            prefs.apply();

            // Recargar widgets delay 100ms
            new Handler().postDelayed(new Runnable() {
                // The refresh runs 100 ms after the save on the main thread.
                public void run() {
                    WidgetPinboard.updateAll(activity);
                }
            }, 100);
        }

        openSettings();
    }


    /***** CALLBACKS *****/

    private void showWidgets(List<String> widgets)
    {
        // Swaps the loading view for the list and hands the rows to the adapter.
        loadingBackground.setVisibility(View.GONE);
        widgetList.setVisibility(View.VISIBLE);
        adapter.setWidgets(widgets);
    }


    /* Selección de opción del diálogo */
    @Override
    public void onDialogDone(DialogFragment dialog)
    {
        // Exact class match, so subclasses of RadioOptionsDialog are not handled here.
        if( RadioOptionsDialog.class.equals( dialog.getClass() ) )
        {
            // Forwards the chosen index to the adapter, which applies it to the row that opened
            // the dialog.
            RadioOptionsDialog optDialog = (RadioOptionsDialog) dialog;
            adapter.onOptionSelected(optDialog.getOptionValue());
        }
    }


    /***** HELPERS *****/

    int widgetKey(int widgetId)
    {
        // Offsets the id by 1000. The load and save paths both use this key, so a stored choice is
        // found again. For example, id 57 gives 1057.
        return 1000 + widgetId;
    }


    /***** TASK *****/

    private static class LoadWidgetsTask extends AsyncTask<Void, Void, List<String>>
    {
        /**
         * A weak reference, so a running task does not keep a closed activity alive.
         */
        private final WeakReference<ActivityWidgetConfig> activityRef;

        LoadWidgetsTask(ActivityWidgetConfig context) {
            this.activityRef = new WeakReference<>(context);
        }

        /**
         * Runs off the main thread and returns one "id_title_type" string per widget.
         */
        protected List<String> doInBackground(Void... params)
        {
            List<String> result = new ArrayList<>();

            ActivityWidgetConfig activity = activityRef.get();
            // If the activity is gone or closing, an empty list is returned.
            if( activity == null || activity.isFinishing() )
                return result;

            /* Get widget IDs */
            AppWidgetManager widgetManager = AppWidgetManager.getInstance( activity );
            int[] widgetIds = widgetManager.getAppWidgetIds(new ComponentName( activity,
                    WidgetPinboard.class) );
            int[] widgetDarkIds = widgetManager.getAppWidgetIds(new ComponentName( activity,
                    WidgetPinboardDark.class ));

            // Light-provider ids come first and dark ones after, and the index check below depends
            // on that order.
            ArrayList<Integer> allWidgetIds = new ArrayList<>();
            for( int id : widgetIds ) { allWidgetIds.add(id); }
            for( int id : widgetDarkIds ) { allWidgetIds.add(id); }

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences( activity );

            /* Crear los strings de widgets */
            int size;
            DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
            // index counts every widget from 1. Once it passes the number of light widgets, the
            // widget belongs to the dark provider. For example, with 2 light and 1 dark widget,
            // index 3 is dark. n numbers only the rows that are added.
            int index = 1, n = 1, lightMaxIndex = widgetIds.length;
            String listSize, listTitle, listType;
            for( int widgetId : allWidgetIds )
            {
                Bundle options = widgetManager.getAppWidgetOptions( widgetId );

                float d = options.getInt( AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH );
                // The widget's minimum width in dp is converted to pixels to match the thresholds
                // in columnCount(). The height is handled the same way to form a label such as
                // "2x3".
                size = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, d, metrics);
                if(activity.columnCount(size) > 0)
                {
                    listSize = activity.columnCount(size) + "x";
                    d = options.getInt( AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT );
                    size = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, d, metrics);
                    listSize += activity.columnCount(size);
                    /* Mostrar modo */
                    if( index > lightMaxIndex )
                        listSize = activity.getString(R.string.config_color_scheme_dark) + ", " + listSize;
                    // For a dark widget, the label is prefixed with the dark scheme name before it
                    // goes into the numbered title.
                    listTitle = activity.getString(R.string.widget_name_format, n, listSize);
                    // Without a saved choice the type defaults to "0", the first option.
                    listType = prefs.getString(activity.widgetKey(widgetId) + "_conf", "0");
                    result.add( widgetId + "_" + listTitle + "_" + listType );
                    n++;
                }
                index++;
            }

            return result;
        }

        /**
         * Rows are delivered only if the activity is still alive and not finishing.
         */
        protected void onPostExecute(List<String> result)
        {
            super.onPostExecute(result);

            ActivityWidgetConfig activity = activityRef.get();
            if( activity != null && !activity.isFinishing() )
                activity.showWidgets( result );
        }
    }


    /***** WIDGET LIST ADAPTER *****/

    private class WidgetListAdapter extends RecyclerView.Adapter<WidgetViewHolder>
    {
        /**
         * Null until the task delivers, and needsLoading() treats null or empty as not yet loaded.
         */
        List<String> widgets = null;
        /**
         * The row whose type was tapped last, which receives the next dialog result.
         */
        WidgetViewHolder selectedHolder = null;
        String[] typeOptions;

        /**
         * The option labels are read once. A row's listType is an index into this array.
         */
        WidgetListAdapter( Context context )
        {
            typeOptions = context.getResources().getStringArray( R.array.widgets_list_options );
        }

        void setWidgets( List<String> widgets )
        {
            this.widgets = widgets;
            notifyDataSetChanged();
        }

        boolean needsLoading()
        {
            return (widgets == null || widgets.isEmpty());
        }

        /**
         * Updates the remembered row's label and type and records the choice. The first recorded
         * choice makes updateOkButton() enable OK and set changed.
         */
        void onOptionSelected( int option )
        {
            if( selectedHolder != null )
            {
                selectedHolder.typeText.setText(typeOptions[option]);
                selectedHolder.listType = option;
                saveSelection(selectedHolder);
                if( !changed )
                    updateOkButton();
            }
        }

        @Override
        public int getItemCount()
        {
            return widgets != null ? widgets.size() : 0;
        }

        /**
         * res is the layout id returned by getItemViewType(), so it is inflated directly.
         */
        @Override
        public WidgetViewHolder onCreateViewHolder(ViewGroup parent, int res)
        {
            View view = LayoutInflater.from(parent.getContext()).inflate(res, parent, false);
            return new WidgetViewHolder( view );
        }

        @Override
        public void onBindViewHolder(final WidgetViewHolder holder, int position)
        {
            // Splits a row string, for example "57_Title_1" into id "57", title "Title" and type
            // 1. A missing third part leaves the type at 0.
            String[] data = widgets.get(position).split("_");

            holder.widgetId = data[0];
            holder.idText.setText(data[1]);
            int listType = 0;
            if( data.length > 2 )
            {
                listType = Integer.parseInt(data[2]);
            }
            holder.listType = listType;
            holder.typeText.setText(typeOptions[listType]);
            holder.typeText.setTextColor(accentColor);

            holder.typeText.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view)
                {
                    // The tapped holder is remembered before the dialog opens, so the result is
                    // applied to that row.
                    selectedHolder = holder;
                    try
                    {
                        RadioOptionsDialog optionsDialog = new RadioOptionsDialog();
                        optionsDialog.setTitleRes( R.string.config_widgets );
                        optionsDialog.setLabels( typeOptions );
                        optionsDialog.setOptionValue( holder.listType );
                        optionsDialog.setCancelable( true );
                        optionsDialog.show(getSupportFragmentManager(), "DialogOptions");
                    }
                    catch( IllegalStateException ignore ) {}
                }
            });
        }

        /**
         * Every row uses the same layout, and its id doubles as the view type passed to
         * onCreateViewHolder().
         */
        @Override
        public int getItemViewType(int pos)
        {
            return R.layout.cell_widget_config;
        }

        /**
         * Stores the choice under the same key that onBackPressed() writes with the "_conf"
         * suffix.
         */
        void saveSelection( WidgetViewHolder holder )
        {
            widgetOptions.put(String.valueOf(widgetKey(Integer.parseInt(holder.widgetId))), String.valueOf(holder.listType));
        }
    }

    /**
     * Holds one row's views plus the widget id as text and its current type index.
     */
    private static class WidgetViewHolder extends RecyclerView.ViewHolder
    {
        final TextView idText;
        final TextView typeText;

        String widgetId;
        int listType;

        WidgetViewHolder(View view)
        {
            super(view);
            idText = view.findViewById(R.id.widget_id);
            typeText = view.findViewById(R.id.widget_list_type);
        }

    }

}
