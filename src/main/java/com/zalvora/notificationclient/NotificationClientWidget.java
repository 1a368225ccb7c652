package com.zalvora.notificationclient;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.widget.RemoteViews;

import com.zalvora.notificationclient.Database.Alerts.MessageProcessor;

public class NotificationClientWidget extends AppWidgetProvider
{
    private static final String LT = "CMASAlertWidget";
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds)
    {
        NLog.d(context,"Updating Widget");
        MessageProcessor mp = new MessageProcessor(context);
        // The count shown is whatever getNumAlerts returns for the whole app.
        long newMessages = mp.getNumAlerts();
        RemoteViews rv = new RemoteViews(context.getPackageName(),R.layout.widget_1x1);
        rv.setTextViewText(R.id.widget_message,String.valueOf(newMessages));
        // Updating by component name refreshes every instance of this widget at once, so
        // appWidgetIds is not used.
        ComponentName thisWidget = new ComponentName(context, NotificationClientWidget.class);
        appWidgetManager.updateAppWidget(thisWidget,rv);
    }
}
