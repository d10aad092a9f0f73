/*
 * Turns an alarm broadcast from LocalPush.setPushData into a shown notification. It reads the
 * title, message and key extras and, on Android O and later, creates a channel for each key named
 * after the title. It then builds a notification whose tap opens the app's launcher activity and
 * posts it with the key as its id. For daily repeats it calls setPushData again, so the chain
 * continues only while each delivery schedules the next.
 */
package com.jp.velvero.pushnotification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

public class LocalPushReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i("Unity", "------- onReceive ---------");
        String title = intent.getStringExtra("TITLE");
        String message = intent.getStringExtra("MESSAGE");
        // A missing key defaults to 0, which then doubles as notification id and channel suffix.
        int key = intent.getIntExtra("KEY", 0);

        boolean isDayRepeat = intent.getBooleanExtra("IS_DAY_REPEAT", false);
        NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Log.i("Unity", "------- >= Build.VERSION_CODES.O ---------");
            // For example, key 3 gives "app_key_3"; the builder step rebuilds the same string, and
            // the two must stay identical.
            String channelId = "app_key_" + key;
            NotificationChannel channel = new NotificationChannel(channelId, title , NotificationManager.IMPORTANCE_DEFAULT);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            notificationManager.createNotificationChannel(channel);
        }
        Log.i("Unity", "------- set intent ---------");
        Intent intentComp = new Intent("android.intent.action.MAIN");
        intentComp.addCategory("android.intent.category.LAUNCHER");
        // This class name must match the activity declared in the app's manifest, or the tap does
        // nothing.
        intentComp.setClassName(context.getPackageName(), "jp.velvero.RebirthUnityPlayerActivity");
        intentComp.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        // All deliveries share request code 0 and the same intent, so every notification shown
        // holds one live tap intent.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
                intentComp,
                PendingIntent.FLAG_UPDATE_CURRENT);

        // AndroidManifest.xmlからMETA_DATAをとる
        PackageManager pm = context.getPackageManager();
        ApplicationInfo appInfo;
        try {
            // If the lookup fails, the method returns before posting, so a daily repeat is also
            // not rescheduled.
            appInfo = pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return;
        }

        int appIcon = appInfo.icon;

        Bitmap appLargeIcon = BitmapFactory.decodeResource(context.getResources(), appIcon);
        // getIdentifier returns 0 when no drawable by this name exists in the package.
        int smallIconId = context.getResources().getIdentifier("ic_stat_notify_logo", "drawable", context.getPackageName());

        int activeColor = Color.parseColor("#347297");
        NotificationCompat.Builder builder;
        builder = new NotificationCompat.Builder(context);

        // タップされた時のインテントを設定
        builder.setContentIntent(contentIntent);
        builder.setSmallIcon(smallIconId);
        builder.setLargeIcon(appLargeIcon);
        builder.setTicker(title);
        builder.setColor(activeColor);
        // タイトルを設定
        builder.setContentTitle(title);
        // 内容を設定
        builder.setContentText(message);
        builder.setWhen(System.currentTimeMillis());
        builder.setDefaults(Notification.DEFAULT_ALL);
        // タップされた時に消えるように設定
        builder.setAutoCancel(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder.setChannelId("app_key_" + key);
        }

        // Posting with an id that is still on screen replaces that notification rather than adding
        // a second one.
        notificationManager.notify(key, builder.build());
        Log.i("Unity", "------- set end! ---------");
        if (isDayRepeat) {
            Log.i("Unity", "------- isDayRepeat ---------");
            // 86400 seconds is one day, counted from this delivery, so any delivery delay carries
            // into the next day's time.
            int sec = 60 * 60 * 24;
            LocalPush.setPushData(context, key, sec, title, message, isDayRepeat);
        }
    }
}
