/*
 * A home screen widget whose only job is to open CameraActivity. onUpdate calls updateWidget for
 * each widget id it is given. updateWidget inflates the widget_camera layout, attaches a launch
 * intent to its main frame, and pushes the views to the widget manager.
 */
package com.tallavia.SilentCamera;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.in.app.camcap.R;

public class CameraWidget extends AppWidgetProvider {
    //Widget更新処理
    static void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId){
        // RemoteViewsインスタンス、WidgetプロバイダとなるWidget Layoutを作成
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_camera);
        //クリック処理を設定
        Intent i=new Intent(context, CameraActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.setAction(CameraActivity.class.getSimpleName());
        // The "from" extra lets CameraActivity tell a widget launch apart from the tile or a
        // notification, which send different values.
        i.putExtra("from", CameraWidget.class.getSimpleName());
        // The widget id is used as the request code, so each widget owns a separate PendingIntent.
        // FLAG_UPDATE_CURRENT refreshes the extras of an existing one instead of creating a
        // duplicate.
        views.setOnClickPendingIntent(R.id.frameLayoutMain, PendingIntent.getActivity(context,appWidgetId,i,PendingIntent.FLAG_UPDATE_CURRENT));
        //Widgetを更新する
        appWidgetManager.updateAppWidget(appWidgetId, views);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        //指定されたWidgetすべての更新処理をupdateWidgetで実施する。
        for(int appWidgetId : appWidgetIds){
            updateWidget(context,appWidgetManager,appWidgetId);
        }
    }
}
