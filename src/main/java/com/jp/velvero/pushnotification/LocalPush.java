/*
 * Schedules, cancels and clears local notifications for a Unity app on Android. The Unity-facing
 * methods take the application context from UnityPlayer.currentActivity. setPushData packs the
 * title, message and key into a broadcast for LocalPushReceiver and sets an alarm for sec seconds
 * ahead. The key is used as the PendingIntent request code, so scheduling the same key again
 * replaces the earlier alarm, and cancelLocalPush with that key finds it. The receiver also uses
 * the key as the notification id, which deleteNotifiedMessage(int) clears.
 */
package com.jp.velvero.pushnotification;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.util.Calendar;

public class LocalPush {

    /**
     * Requires UnityPlayer.currentActivity to be set, because its application context is read
     * before anything is scheduled.
     */
    public static void setLocalPush(int key, int sec, String title, String message, boolean isDayRepeat) {
        Log.i("Unity", "------- setLocalPush ---------");
        Context cont = UnityPlayer.currentActivity.getApplicationContext();
        Log.i("Unity", "------- get context ---------");
        setPushData(cont, key, sec, title, message, isDayRepeat);
    }


    public static void setPushData(Context context, int key, int sec, String title, String message, boolean isDayRepeat) {
        Log.i("Unity", "------- setPushData ---------");
        Intent alarmIntent = new Intent(context, LocalPushReceiver.class);
        alarmIntent.putExtra("TITLE", title);
        alarmIntent.putExtra("MESSAGE", message);
        alarmIntent.putExtra("KEY", key);

        // The extra is only added when true, and the receiver defaults it to false, so leaving it
        // out means a one-shot notification.
        if (isDayRepeat) {
            alarmIntent.putExtra("IS_DAY_REPEAT", isDayRepeat);
        }

        Log.i("Unity", "----------------");
        Log.i("Unity", title);
        Log.i("Unity", message);
        Log.i("Unity", "----------------");

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());

        // The trigger time is relative to the call: for example, sec 3600 fires one hour after
        // this line runs.
        calendar.add(Calendar.SECOND, sec);

        // PendingIntent identity ignores extras, so the same key reuses the existing PendingIntent
        // and FLAG_UPDATE_CURRENT swaps in the new title and message.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, key, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        // API 21 and later use an alarm-clock alarm, API 19–20 use an exact alarm, and older
        // versions use set, which was exact before API 19.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            alarmManager.setAlarmClock(new AlarmManager.AlarmClockInfo(calendar.getTimeInMillis(), null), pendingIntent);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
        } else {
            alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
        }
    }

    public static String cancelLocalPush(int key) {
        Context context = UnityPlayer.currentActivity.getApplicationContext();
        Intent alarmIntent = new Intent(context, LocalPushReceiver.class);
        // The intent is rebuilt without extras, which still matches the scheduled one because
        // extras are not compared.
        PendingIntent sender = PendingIntent.getBroadcast(context, key, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(sender);
        sender.cancel();

        return "CancelLocalPushSuccess";
    }

    // 配信済みメッセージの削除
    public static String deleteNotifiedMessage() {
        NotificationManager notificationManager = (NotificationManager)UnityPlayer.currentActivity.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        // Only notifications already shown are removed; pending alarms keep firing.
        notificationManager.cancelAll();
        return "DeleteNotifiedMessageSuccess";
    }

    // 配信済みメッセージの削除(key 指定)
    public static String deleteNotifiedMessage(int key) {
        NotificationManager notificationManager = (NotificationManager)UnityPlayer.currentActivity.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        // The key matches the id the receiver passes to notify.
        notificationManager.cancel(key);
        return "DeleteNotifiedMessage"+key+"Success";
    }
}
