/*
 * Dark twin of the pinboard widget provider. It follows the same flow of binding a list to
 * WidgetListService, tinting to the theme and setting a click template, but uses the dark layout
 * and list view id. The "dark" extra on the service intent makes the factory draw dark rows. Only
 * the border is tinted, from primaryColors, and the background keeps the dark layout's own color.
 */
package com.belrafen.notemanager.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.RemoteViews;

import androidx.core.content.ContextCompat;

import com.belrafen.notemanager.ActivityLauncher;
import com.belrafen.notemanager.R;
import com.belrafen.notemanager.utils.AppSettings;

public class WidgetPinboardDark extends AppWidgetProvider {

    /**
     * Parallel with primaryColors: a theme matched at index i tints the border with
     * primaryColors[i], so R.style.color3green selects themeColorPrimary3.
     */
    static int[] styleIds = {
            R.style.color1blue,
            R.style.color5red,
            R.style.color3green,
            R.style.color4purple,
            R.style.color9turquoise,
            R.style.color11brown,
            R.style.color8mustard,
            R.style.color7pink,
            R.style.color12grayblue,
            R.style.color2crimson,
            R.style.color6lime,
            R.style.color10orange
    };

    static int[] primaryColors = {
            R.color.themeColorPrimary1,
            R.color.themeColorPrimary5,
            R.color.themeColorPrimary3,
            R.color.themeColorPrimary4,
            R.color.themeColorPrimary9,
            R.color.themeColorPrimary11,
            R.color.themeColorPrimary8,
            R.color.themeColorPrimary7,
            R.color.themeColorPrimary12,
            R.color.themeColorPrimary2,
            R.color.themeColorPrimary6,
            R.color.themeColorPrimary10
    };

    public static void updateAll(Context context){

        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        int[] widgetIds = manager.getAppWidgetIds(new ComponentName(context, WidgetPinboardDark.class));

        for(int id : widgetIds)
            updateWidget(context, manager, id);

    }

    private static void updateWidget(Context context, AppWidgetManager appWidgetManager, int widgetId) {

        Intent intent = new Intent(context, WidgetListService.class);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        // The extra is added before toUri, so it also becomes part of the data URI that keeps each
        // widget's intent distinct.
        intent.putExtra("dark", true);
        intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));
        intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);

        RemoteViews remoteViews = new RemoteViews(context.getPackageName(),
                R.layout.widget_list_dark);

        // The adapter and the empty view both use widget_list_dark, and notifyDataChanged must
        // target that same id.
        remoteViews.setRemoteAdapter(R.id.widget_list_dark, intent);
        remoteViews.setEmptyView(R.id.widget_list_dark, R.id.widget_empty);

        for(int i=0; i<styleIds.length; i++){

            int id = styleIds[i];

            // With no matching theme, the border keeps the layout's color.
            if(id == AppSettings.themeId){

                remoteViews.setInt(R.id.widget_border, "setBackgroundColor", ContextCompat.getColor(context, primaryColors[i]));

                break;

            }

        }

        Intent toastIntent = new Intent(context, ActivityLauncher.class);
        // Same request code and target as the light provider, so under FLAG_UPDATE_CURRENT both
        // widget kinds share this PendingIntent.
        PendingIntent toastPending = PendingIntent.getActivity(context, 500, toastIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        remoteViews.setPendingIntentTemplate(R.id.widget_list_dark, toastPending);

        appWidgetManager.updateAppWidget(widgetId, remoteViews);
    }

    public static void notifyDataChanged(Context context){

        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        int[] widgetIds = manager.getAppWidgetIds(new ComponentName(context, WidgetPinboardDark.class));
        // Triggers onDataSetChanged in every dark widget's factory, which refetches the notes
        // without rebuilding borders or click handling.
        manager.notifyAppWidgetViewDataChanged(widgetIds, R.id.widget_list_dark);

    }

    @Override
    public void onAppWidgetOptionsChanged(final Context context, final AppWidgetManager appWidgetManager, final int appWidgetId, Bundle newOptions) {
        updateWidget(context, appWidgetManager, appWidgetId);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager,
                         int[] appWidgetIds){

        // Each id gets its own RemoteViews, since the service intent embeds the widget id.
        for (int widgetId : appWidgetIds)
            updateWidget(context, appWidgetManager, widgetId);

        super.onUpdate(context, appWidgetManager, appWidgetIds);

    }
}
