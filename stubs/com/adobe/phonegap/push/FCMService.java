/*
 * Stand-in for the push plugin's FCMService (not served here): turns the message's data
 * map into a Bundle, calls createNotification, which posts a plain notification with the
 * bundle's title and message.
 */
package com.adobe.phonegap.push;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

/**
 * Extends plain Service, unlike the push plugin's FCMService, which extends
 * FirebaseMessagingService, so only a direct call reaches onMessageReceived here.
 */
public class FCMService extends Service {
    private static final String CHANNEL_ID = "PushPluginChannel";

    private static int notificationId;

    public void onMessageReceived(RemoteMessage message) {
        Bundle extras = new Bundle();
        if (message != null && message.getData() != null) {
            for (Map.Entry<String, String> entry : message.getData().entrySet()) {
                extras.putString(entry.getKey(), entry.getValue());
            }
        }
        createNotification(getApplicationContext(), extras);
    }

    public void createNotification(Context context, Bundle extras) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Push", NotificationManager.IMPORTANCE_DEFAULT));
        android.app.Notification notification = new android.app.Notification.Builder(context, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_dialog_info)
                .setContentTitle(extras.getString("title"))
                .setContentText(extras.getString("message"))
                .build();
        manager.notify(++notificationId, notification);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
