/*
 * Runs the plug-in's calls in the order a game would make them and prints the scheduled alarms and
 * shown notifications after each step, with no assertions. Time is simulated by firing due alarms
 * while the clock stands still, and the show method reads the same shadowed AlarmManager and the
 * NotificationManager.
 */
package jp.velvero;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.service.notification.StatusBarNotification;

import com.jp.velvero.pushnotification.LocalPush;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

// README's example: plays Unity's part under Robolectric and prints what comes out.
@RunWith(RobolectricTestRunner.class)
public class UnityExample {

    /**
     * These initializers run when the runner creates the test instance, inside Robolectric's
     * environment.
     */
    private final Context app = RuntimeEnvironment.getApplication();
    private final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));

    @Test
    public void game() {
        // Android's launcher starts the game; its activity makes UnityPlayer.currentActivity.
        Robolectric.buildActivity(RebirthUnityPlayerActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();

        // The calls a game script makes through AndroidJavaClass.CallStatic.
        LocalPush.setLocalPush(1, 10, "Stamina", "Your stamina is full", false);
        // Key 2 repeats daily, so once it fires a new alarm about a day ahead shows up in the next
        // listing.
        LocalPush.setLocalPush(2, 20, "Daily bonus", "Your daily bonus is ready", true);
        show("after setLocalPush 1 and 2");

        // 30 s pass: each alarm due by then fires as AlarmManager does, and the receiver posts it.
        long later = System.currentTimeMillis() + 30_000;
        // Alarms fire in trigger order; both the 10 s and 20 s alarms are due, and key 2's new
        // alarm, about 86400 s ahead, ends the loop.
        for (ScheduledAlarm next; (next = alarms.peekNextScheduledAlarm()) != null && next.getTriggerAtMs() <= later; ) {
            alarms.fireAlarm(next);
            // Draining the looper lets the receiver post each notification before the next alarm
            // fires.
            shadowOf(Looper.getMainLooper()).idle();
        }
        show("30 s later");

        System.out.println("deleteNotifiedMessage(1) -> " + LocalPush.deleteNotifiedMessage(1));
        System.out.println("cancelLocalPush(2) -> " + LocalPush.cancelLocalPush(2));
        show("after those two");
        System.out.println("deleteNotifiedMessage() -> " + LocalPush.deleteNotifiedMessage());
        show("after that");
    }

    private void show(String when) {
        System.out.println("== " + when);
        for (ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            // Adding 500 before dividing rounds to the nearest second, so 86,399,700 ms ahead
            // prints 86400 s.
            System.out.println("alarm: key " + shadowOf(alarm.operation).getSavedIntent().getIntExtra("KEY", 0)
                    + ", " + (alarm.getTriggerAtMs() - System.currentTimeMillis() + 500) / 1000 + " s ahead");
        }
        for (StatusBarNotification shown : app.getSystemService(NotificationManager.class).getActiveNotifications()) {
            Notification n = shown.getNotification();
            System.out.println("shown: id " + shown.getId() + ", " + n.extras.getString(Notification.EXTRA_TITLE)
                    + " / " + n.extras.getString(Notification.EXTRA_TEXT) + ", channel " + n.getChannelId());
        }
    }
}
