/*
 * A home screen widget that opens the gallery in filter mode. onUpdate runs updateWidget for every
 * id passed in. updateWidget builds the widget_editor layout, attaches a tap intent to its main
 * frame, and hands the views to the widget manager.
 */
package com.tallavia.SilentCamera;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.in.app.camcap.R;

public class EditorWidget extends AppWidgetProvider {
    //Widget更新処理
    static void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId){
        // RemoteViewsインスタンス、WidgetプロバイダとなるWidget Layoutを作成
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_editor);
        //クリック処理を設定
        Intent i=new Intent(context, GalleryActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The "FilterMode" action, together with a "from" extra naming this widget, tells
        // GalleryActivity it was opened from here rather than from inside the app.
        i.setAction("FilterMode");
        i.putExtra("from", EditorWidget.class.getSimpleName());
        // Using the widget id as the request code gives each widget its own PendingIntent, and
        // FLAG_UPDATE_CURRENT rewrites the extras of one that already exists.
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
