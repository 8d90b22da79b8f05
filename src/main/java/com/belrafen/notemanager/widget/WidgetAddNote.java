/*
 * Builds a one-button home screen widget: on each update it renders a vector icon into a bitmap,
 * sets a click that opens ActivityLauncher with a marker extra, and pushes the same view to every
 * widget id.
 */
package com.belrafen.notemanager.widget;

import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.widget.RemoteViews;

import com.belrafen.notemanager.ActivityLauncher;
import com.belrafen.notemanager.R;
import com.belrafen.notemanager.utils.MediaThumbnails;

public class WidgetAddNote extends AppWidgetProvider {

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager,
                         int[] appWidgetIds) {

        RemoteViews remoteViews = new RemoteViews(context.getPackageName(),
                R.layout.widget_button);

        // The vector drawable is turned into a Bitmap and handed over with setImageViewBitmap
        // rather than being referenced by resource id.
        Bitmap bm = MediaThumbnails.drawableToBitmap(
                VectorDrawableCompat.create(context.getResources(), R.drawable.ic_widget_button, context.getTheme()));
        remoteViews.setImageViewBitmap(R.id.widget_icon, bm);

        Intent launchIntent = new Intent(context, ActivityLauncher.class);
        // ActivityLauncher can read this boolean extra to tell a tap on the widget from an
        // ordinary launch.
        launchIntent.putExtra("WidgetAddNote", true);
        launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        PendingIntent pending = PendingIntent.getActivity(context, 0, launchIntent, 0);
        remoteViews.setOnClickPendingIntent(R.id.widget_button, pending);

        // One RemoteViews instance serves all ids, since every instance of this widget looks the
        // same.
        for (int widgetId : appWidgetIds)
            appWidgetManager.updateAppWidget(widgetId, remoteViews);

    }
}
