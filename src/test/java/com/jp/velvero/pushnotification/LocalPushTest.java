/*
 * Checks the push plug-in under Robolectric, reading Robolectric's AlarmManager and
 * NotificationManager shadows to see what each call scheduled or posted. Before each test a
 * launcher-style start of the game activity runs, then the fields take the application context and
 * both managers. The deliver helper drives the whole path: schedule one key, fire its alarm, drain
 * the main looper so the receiver runs, then read the notification posted under that key as its
 * id.
 */
package com.jp.velvero.pushnotification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import jp.velvero.RebirthUnityPlayerActivity;
import jp.velvero.rebirth.resources.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

@RunWith(RobolectricTestRunner.class)
public class LocalPushTest {

    private Context app;
    private ShadowAlarmManager alarms;
    private NotificationManager notifications;

    /**
     * Runs before every test, so each test starts from a fresh activity and empty alarm and
     * notification lists.
     */
    @Before
    public void launchGame() {
        // As Android's launcher starts the game; its activity makes UnityPlayer.currentActivity.
        Robolectric.buildActivity(RebirthUnityPlayerActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        app = RuntimeEnvironment.getApplication();
        alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * The alarm's PendingIntent keeps the Intent it was made from, and its extras are what the
     * plug-in attached.
     */
    private static Intent intentOf(ScheduledAlarm alarm) {
        return shadowOf(alarm.operation).getSavedIntent();
    }

    // Schedules key, then fires its alarm as AlarmManager does, so the manifest's receiver posts it.
    private Notification deliver(int key, boolean isDayRepeat) {
        // The key also builds the texts, so key 7 gives "title7" and "message7", which the
        // delivery test checks.
        LocalPush.setLocalPush(key, 60, "title" + key, "message" + key, isDayRepeat);
        // This fires the earliest alarm, which is this key's only because every earlier deliver
        // call used a non-repeating key that leaves no alarm behind.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        // Without draining the looper the fired broadcast stays queued and no notification exists
        // yet.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(notifications).getNotification(key);
    }

    @Test
    public void scheduleSetsOneExactAlarmPerKey() {
        // Read before scheduling, so the later trigger checks compare against it.
        long now = System.currentTimeMillis();
        LocalPush.setLocalPush(5, 3600, "title", "message", false);
        Intent intent = intentOf(alarms.peekNextScheduledAlarm());
        assertEquals(LocalPushReceiver.class.getName(), intent.getComponent().getClassName());
        assertEquals("message", intent.getStringExtra("MESSAGE"));
        // With no repeat the extra is left out altogether, not stored as false.
        assertFalse(intent.hasExtra("IS_DAY_REPEAT"));

        // Scheduling key 5 again is expected to replace its alarm, taking the new title, delay and
        // repeat flag.
        LocalPush.setLocalPush(5, 60, "again", "message", true);
        assertEquals(1, alarms.getScheduledAlarms().size());
        ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        // ShadowAlarmManager records an AlarmClockInfo only for setAlarmClock, the exact kind of
        // alarm.
        assertNotNull(alarm.getAlarmClockInfo());
        // The 1000 ms tolerance covers clock time passing during the test.
        assertEquals(now + 60_000L, alarm.getTriggerAtMs(), 1000);
        assertEquals("again", intentOf(alarm).getStringExtra("TITLE"));
        assertEquals(5, intentOf(alarm).getIntExtra("KEY", 0));
        assertTrue(intentOf(alarm).getBooleanExtra("IS_DAY_REPEAT", false));
    }

    @Test
    public void cancelRemovesOnlyThatKey() {
        LocalPush.setLocalPush(1, 60, "one", "message", false);
        LocalPush.setLocalPush(2, 60, "two", "message", false);
        assertEquals("CancelLocalPushSuccess", LocalPush.cancelLocalPush(1));
        // Key 3 was never scheduled, yet the same success string comes back, so the result does
        // not say whether anything was removed.
        assertEquals("CancelLocalPushSuccess", LocalPush.cancelLocalPush(3));
        assertEquals(1, alarms.getScheduledAlarms().size());
        assertEquals(2, intentOf(alarms.peekNextScheduledAlarm()).getIntExtra("KEY", 0));
    }

    @Test
    public void deliveryShowsTheNotificationOnceOnItsKeysChannel() {
        Notification shown = deliver(7, false);
        assertEquals("title7", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("message7", shown.extras.getString(Notification.EXTRA_TEXT));
        // Each key gets its own channel, "app_key_" plus the key, named after the notification's
        // title.
        assertEquals("app_key_7", shown.getChannelId());
        assertEquals("title7", notifications.getNotificationChannel("app_key_7").getName());
        assertEquals(R.drawable.ic_stat_notify_logo, shown.getSmallIcon().getResId());
        assertNotNull(shown.getLargeIcon());
        assertEquals(0xFF347297, shown.color);
        // Auto-cancel removes the notification from the shade once it is tapped.
        assertTrue((shown.flags & Notification.FLAG_AUTO_CANCEL) != 0);
        // A non-repeating alarm leaves nothing scheduled after it fires.
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    @Test
    public void dailyRepeatSchedulesTheKeyADayLater() {
        long now = System.currentTimeMillis();
        deliver(8, true);
        ScheduledAlarm next = alarms.peekNextScheduledAlarm();
        // fireAlarm runs at once without moving the clock, so the next trigger lands about a day
        // after now, not a day plus the 60 s delay.
        assertEquals(now + 86400_000L, next.getTriggerAtMs(), 1000);
        assertTrue(intentOf(next).getBooleanExtra("IS_DAY_REPEAT", false));
    }

    @Test
    public void tappingAnEarlierNotificationOpensTheGame() throws Exception {
        Notification earlier = deliver(21, false);
        // Posting another notification before tapping shows that the earlier one's content intent
        // still opens the game.
        deliver(34, false);
        earlier.contentIntent.send();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(RebirthUnityPlayerActivity.class.getName(), started.getComponent().getClassName());
        // A non-null result means the manifest declares an activity matching the started intent.
        assertNotNull(app.getPackageManager().resolveActivity(started, 0));
    }

    @Test
    public void deleteClearsOneShownNotificationThenAll() {
        deliver(1, false);
        deliver(2, false);
        // The success string carries the key, here 2.
        assertEquals("DeleteNotifiedMessage2Success", LocalPush.deleteNotifiedMessage(2));
        assertNull(shadowOf(notifications).getNotification(2));
        assertNotNull(shadowOf(notifications).getNotification(1));
        assertEquals("DeleteNotifiedMessageSuccess", LocalPush.deleteNotifiedMessage());
        assertEquals(0, shadowOf(notifications).size());
    }
}
