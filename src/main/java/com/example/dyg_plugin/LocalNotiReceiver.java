/*
 * Handles the alarm broadcasts scheduled by DYG_Plugin_Class.SetLocalNotification and posts a
 * notification built from their title, message and optional ticker extras. Tapping it opens
 * UnityPlayerActivity. The id extra serves as both the tap PendingIntent request code and the
 * notification id.
 */
package com.example.dyg_plugin;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;
import android.util.Log;

import com.unity3d.player.UnityPlayerActivity;

public class LocalNotiReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        NotificationManager manager = (NotificationManager) context.getSystemService( Context.NOTIFICATION_SERVICE );

        String tickerMessage = intent.getStringExtra("TikerMsg");
        String contentTitle = intent.getStringExtra("Title");
        String contentText = intent.getStringExtra("Msg");

        Log.v("Android_Native", "LocalNotiReceiver :" +contentTitle+" MSG:"+contentText);

        // Falls back to a fixed id when the extra is absent.
        int id = intent.getIntExtra("id",0x1A29);

        Resources resources = context.getResources();
        // Finds the icon by name at run time; it resolves to 0 if the app has no drawable called
        // noti_icon.
        int resId = resources.getIdentifier("noti_icon", "drawable", context.getPackageName());

        Class<?> intentActivityClass = UnityPlayerActivity.class;
        Intent newIntent = new Intent(context, intentActivityClass);
        // Using id as the request code gives each notification its own tap PendingIntent.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, id, newIntent,PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);

        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Relies on the channel made by createNotificationChannel already existing.
            builder = new Notification.Builder(context,DYG_Plugin_Class.NotiChID);
        } else {
            builder = new Notification.Builder(context);
        }

        builder.setContentIntent(pendingIntent);
        builder.setSmallIcon(resId);
        builder.setContentTitle(contentTitle);
        builder.setContentText(contentText);
        builder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE);

        // The ticker is set only when the extra is present and non-empty.
        if(tickerMessage != null){
            if (tickerMessage.length() > 0) {
                builder.setTicker(tickerMessage);
            }
        }

        builder.setAutoCancel(true);

        Notification notification = null;
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
            notification = builder.build();
        }
        // Posting with an id already showing replaces that notification.
        manager.notify(id, notification);

        Log.v("Android_Native", "notify End");
    }
}
