/*
 * Home-screen widget whose tap opens CameraActivity with the action set to the SettingsActivity
 * class name and a from extra naming this widget. onUpdate rebuilds the RemoteViews for every id
 * passed in. Using the widget id as the PendingIntent request code keeps each widget's intent
 * separate under FLAG_UPDATE_CURRENT.
 */
package com.tallavia.SilentCamera;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.in.app.camcap.R;

public class SettingsWidget extends AppWidgetProvider {

    static void updateSettingsWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {

        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_settings);

        {
            Intent intent = new Intent(context, CameraActivity.class);
            // NEW_TASK is required because the widget starts the activity from outside any
            // activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setAction(SettingsActivity.class.getSimpleName());
            intent.putExtra("from", SettingsWidget.class.getSimpleName());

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
            updateSettingsWidget(context, appWidgetManager, appWidgetId);
        }
    }
}
