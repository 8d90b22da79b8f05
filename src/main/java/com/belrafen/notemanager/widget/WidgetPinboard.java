/*
 * Drives the light pinboard widget, a scrolling list of notes whose rows come from
 * WidgetListService. updateWidget builds the list layout and binds it to the service through an
 * intent specific to each widget. It then tints the border and background to match the app theme
 * and sets the click template that opens ActivityLauncher. updateAll reapplies all of this to
 * every placed widget, while notifyDataChanged only asks the existing lists to refetch their rows.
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

public class WidgetPinboard extends AppWidgetProvider {

    /**
     * The three arrays are parallel: index i of styleIds selects accentColors[i] and
     * accentBgColors[i], so they must keep the same length and order.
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

    static int[] accentColors = {
            R.color.themeColorAccent1,
            R.color.themeColorAccent5,
            R.color.themeColorAccent3,
            R.color.themeColorAccent4,
            R.color.themeColorAccent9,
            R.color.themeColorAccent11,
            R.color.themeColorAccent8,
            R.color.themeColorAccent7,
            R.color.themeColorAccent12,
            R.color.themeColorAccent2,
            R.color.themeColorAccent6,
            R.color.themeColorAccent10
    };

    static int[] accentBgColors = {
            R.color.themeColorAccentBg1,
            R.color.themeColorAccentBgLight5,
            R.color.themeColorAccentBg3,
            R.color.themeColorAccentBg4,
            R.color.themeColorAccentBg9,
            R.color.themeColorAccentBgLight11,
            R.color.themeColorAccentBgLight8,
            R.color.themeColorAccentBgLight7,
            R.color.themeColorAccentBgLight12,
            R.color.themeColorAccentBg2,
            R.color.themeColorAccentBg6,
            R.color.themeColorAccentBg10
    };

    public static void updateAll(Context context){

        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        int[] widgetIds = manager.getAppWidgetIds(new ComponentName(context, WidgetPinboard.class));

        for(int id : widgetIds)
            updateWidget(context, manager, id);

    }

    private static void updateWidget(Context context, AppWidgetManager appWidgetManager, int widgetId) {

        Intent intent = new Intent(context, WidgetListService.class);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        // Encoding the intent as its own data URI makes it differ for each widget id. Extras are
        // ignored when intents are compared, so without this every widget would share one factory.
        intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));
        intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);

        RemoteViews remoteViews = new RemoteViews(context.getPackageName(),
                R.layout.widget_list);

        remoteViews.setRemoteAdapter(R.id.widget_list, intent);
        remoteViews.setEmptyView(R.id.widget_list, R.id.widget_empty);

        // Finds the index of AppSettings.themeId. For R.style.color5red, i is 1, which gives
        // themeColorAccent5 and themeColorAccentBgLight5. If no style matches, the layout's own
        // colors stay.
        for(int i=0; i<styleIds.length; i++){

            int id = styleIds[i];

            if(id == AppSettings.themeId){

                remoteViews.setInt(R.id.widget_border, "setBackgroundColor", ContextCompat.getColor(context, accentColors[i]));
                remoteViews.setInt(R.id.widget_bg, "setBackgroundColor", ContextCompat.getColor(context, accentBgColors[i]));

                break;

            }

        }

        Intent toastIntent = new Intent(context, ActivityLauncher.class);
        // Row clicks merge their note_id fill-in intent into this template. FLAG_UPDATE_CURRENT
        // keeps a single PendingIntent for request code 500 and refreshes its extras.
        PendingIntent toastPending = PendingIntent.getActivity(context, 500, toastIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        remoteViews.setPendingIntentTemplate(R.id.widget_list, toastPending);

        appWidgetManager.updateAppWidget(widgetId, remoteViews);
    }

    public static void notifyDataChanged(Context context){

        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        int[] widgetIds = manager.getAppWidgetIds(new ComponentName(context, WidgetPinboard.class));
        // Makes the system call onDataSetChanged on each widget's factory; the view id here must
        // match the one bound with setRemoteAdapter.
        manager.notifyAppWidgetViewDataChanged(widgetIds, R.id.widget_list);

    }

    @Override
    public void onAppWidgetOptionsChanged(final Context context, final AppWidgetManager appWidgetManager, final int appWidgetId, Bundle newOptions) {
        // Rebuilds the whole view when the widget's options, such as its size, change.
        updateWidget(context, appWidgetManager, appWidgetId);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager,
                         int[] appWidgetIds){

        for (int widgetId : appWidgetIds)
            updateWidget(context, appWidgetManager, widgetId);

        super.onUpdate(context, appWidgetManager, appWidgetIds);

    }
}
