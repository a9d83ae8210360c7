/*
 * Turns one push message into a system notification and an in-app broadcast. The intent's "id",
 * "type" and "message" extras are read. When a type is present, both outputs are sent with isNews
 * set to true only for "news". The wakeful receiver's wake lock is released afterwards, including
 * when the type is missing.
 */
package ru.dalterel.service;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import ru.dalterel.R;
import ru.dalterel.activity.MainActivity;

public class GcmIntentService extends IntentService {

    public static final String EXTRA_DATA_BREAKING_ID = "EXTRA_DATA_BREAKING_ID", EXTRA_DATA_BREAKING_MESSAGE = "EXTRA_DATA_BREAKING_MESSAGE", EXTRA_DATA_BREAKING_IS_NEWS = "EXTRA_DATA_BREAKING_IS_NEWS";
    public static final String TAG = "GCM_log";
    public static final String NEWS = "news";
    public static final String INTERVIEWS = "interviews";
    public static final int NOTIFICATION_ID = 1;

    public static final String ACTION_BREAKING = "com.greensight.dalterel.ACTION_BREAKING";


    private NotificationManager mNotificationManager;

    public GcmIntentService() {
        super("GcmIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        String id = intent.getExtras().getString("id");
        String type = intent.getExtras().getString("type");
        String message= intent.getExtras().getString("message");

        // A message without a type is dropped silently, with no notification and no broadcast.
        if (type != null) {
            // Every type other than "news", "interviews" included, is treated as an interview.
            boolean isNews = type.equals(NEWS);
            sendNotification(id, isNews, message);
            sendIntent(id, isNews, message);
        }

        // Releases the wake lock held for this intent by the wakeful receiver, so it has to come
        // after the work above.
        GcmBroadcastReceiver.completeWakefulIntent(intent);
    }

    /**
     * Repeats the message as a broadcast inside the app so an open screen can react to it. Unlike
     * the notification, it also carries the message text.
     */
    private void sendIntent(String id, boolean isNews, String message) {
        Intent intent = new Intent(ACTION_BREAKING);
        intent.putExtra(EXTRA_DATA_BREAKING_ID, id);
        intent.putExtra(EXTRA_DATA_BREAKING_MESSAGE, message);
        intent.putExtra(EXTRA_DATA_BREAKING_IS_NEWS, isNews);
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);

    }

    /**
     * Tapping the notification opens MainActivity with the id and the isNews flag; the message
     * text is not passed on.
     */
    private void sendNotification(String id, boolean isNews, String msg) {
        mNotificationManager = (NotificationManager) this
                .getSystemService(Context.NOTIFICATION_SERVICE);

        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Bundle b = new Bundle();
        b.putString(EXTRA_DATA_BREAKING_ID, id);
        b.putBoolean(EXTRA_DATA_BREAKING_IS_NEWS, isNews);
        intent.putExtras(b);

        PendingIntent contentIntent = PendingIntent
                .getActivity(this, 0, intent, Intent.FLAG_ACTIVITY_NEW_TASK);


        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this)
                        .setSmallIcon(R.drawable.ic_launcher)
                        .setContentTitle(isNews ? "Экстренные новости" : "Экстренное интервью")
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(msg))
                        .setContentText(msg);

        mBuilder.setDefaults(Notification.DEFAULT_SOUND);
        // Sets the system's default notification sound as the sound URI.
        mBuilder.setSound(Settings.System.DEFAULT_NOTIFICATION_URI);
        // Auto-cancel removes the notification once it is tapped.
        mBuilder.setAutoCancel(true);
        mBuilder.setContentIntent(contentIntent);

        // The fixed id means each new message replaces the previous one. Id 1 is also the id
        // MusicPlayerService uses for its playback notification.
        mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
    }
}
