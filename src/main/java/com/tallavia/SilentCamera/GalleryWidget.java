/*
 * Home-screen widget whose tap opens CameraActivity with the action set to the GalleryActivity
 * class name and a from extra naming this widget. onUpdate rebuilds the RemoteViews for every id
 * the system passes. Each widget id is used as its own PendingIntent request code, so
 * FLAG_UPDATE_CURRENT refreshes only that widget's intent.
 */
package com.tallavia.SilentCamera;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.in.app.camcap.R;

public class GalleryWidget extends AppWidgetProvider {

    static void updateGalleryWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {

        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_gallery);

        {
            Intent intent = new Intent(context, CameraActivity.class);
            // NEW_TASK is required because the activity is started from outside any activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setAction(GalleryActivity.class.getSimpleName());
            intent.putExtra("from", GalleryWidget.class.getSimpleName());

            PendingIntent pendingIntent = PendingIntent.getActivity(
                    context, appWidgetId, intent, PendingIntent.FLAG_UPDATE_CURRENT);

            views.setOnClickPendingIntent(R.id.frameLayoutMain, pendingIntent);
        }

        appWidgetManager.updateAppWidget(appWidgetId, views);
    }

    @Override
    public void onUpdate(
            Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {

        for (int appWidgetId : appWidgetIds) {
            updateGalleryWidget(context, appWidgetManager, appWidgetId);
        }
    }
}
