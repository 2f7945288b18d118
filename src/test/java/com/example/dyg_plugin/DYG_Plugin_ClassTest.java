/*
 * Runs DYG_Plugin_Class on a Robolectric activity of UnityPlayerActivity and checks what it did
 * through Robolectric shadows: the notification channel and its group, the country it reports, the
 * vibration time, the alarms it schedules and the notifications they post, and the install
 * referrer state. Each test gets a fresh activity, and that activity is handed to the static
 * Instantiate before a plugin instance is made. Notification tests fire the next alarm and idle
 * the main looper, then look for the notification under its id plus 1254.
 */
package com.example.dyg_plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Looper;
import android.os.Vibrator;
import android.telephony.TelephonyManager;

import com.google.android.finsky.externalreferrer.GetInstallReferrerService;
import com.unity3d.player.UnityPlayerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadow.api.Shadow;

@RunWith(RobolectricTestRunner.class)
public class DYG_Plugin_ClassTest {
    private Activity activity;
    private DYG_Plugin_Class plugin;

    @Before
    public void startPlugin() {
        // setup() takes the activity through create, start and resume, so the plug-in gets a
        // running activity.
        activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        // Instantiate must run before the plug-in is used; the channel test below relies on this
        // call alone to have made the channel.
        DYG_Plugin_Class.Instantiate(activity);
        plugin = new DYG_Plugin_Class();
    }

    @Test
    public void instantiateCreatesTheNotificationChannelInItsGroup() {
        NotificationManager manager = activity.getSystemService(NotificationManager.class);
        // The group's id and name are both "DYG_Yumi_Puzzle", while the channel's own id is
        // "DYG_YP".
        assertEquals("DYG_Yumi_Puzzle", manager.getNotificationChannelGroup("DYG_Yumi_Puzzle").getName());
        assertEquals("DYG_Yumi_Puzzle", manager.getNotificationChannel("DYG_YP").getGroup());
    }

    @Test
    public void getCountryReadsTheNetworkCountry() {
        // The lower-case "kr" comes back unchanged, so this path does not change the case of the
        // network country.
        shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkCountryIso("kr");
        assertEquals("kr", plugin.Get_Country());
    }

    @Test
    @Config(qualifiers = "fr-rFR")
    public void getCountryFallsBackToTheLocaleWithoutTelephony() {
        ((ShadowContextImpl) Shadow.extract(activity.getBaseContext())).removeSystemService(Context.TELEPHONY_SERVICE);
        // With the telephony service removed, the "fr-rFR" qualifier makes the locale's country
        // "FR" the expected answer.
        assertEquals("FR", plugin.Get_Country());
    }

    @Test
    public void vibratorStartVibratesForTheTimeGiven() {
        plugin.vibrator_Start(250);
        assertEquals(250, shadowOf(activity.getSystemService(Vibrator.class)).getMilliseconds());
    }

    /**
     * Fires the earliest alarm, then idles the main looper so the delivered broadcast can post its
     * notification; returns that notification, or null if none was posted under the id.
     */
    private Notification fireNextAlarm(ShadowAlarmManager alarms, int notificationId) {
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(activity.getSystemService(NotificationManager.class)).getNotification(notificationId);
    }

    @Test
    public void aScheduledNotificationIsPostedWhenItsExactAlarmFires() {
        long before = System.currentTimeMillis();
        plugin.SetLocalNotification(7, 60_000, "Zombies are back", "Come back and fight!", "Pixel Zombie");
        ShadowAlarmManager alarms = shadowOf(activity.getSystemService(AlarmManager.class));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        assertTrue(alarm.isAllowWhileIdle() && alarm.getWindowLengthMs() == ShadowAlarmManager.WINDOW_EXACT);
        // The trigger time lies between the time before the call plus 60_000 and now plus 60_000,
        // so the delay is added to the current wall-clock time: 60_000 ms means one minute from
        // now.
        assertTrue(alarm.getTriggerAtMs() >= before + 60_000 && alarm.getTriggerAtMs() <= System.currentTimeMillis() + 60_000);
        // The request code for id 7 is 7 + 1254 = 1261.
        assertEquals(7 + 1254, shadowOf(alarm.operation).getRequestCode());
        assertTrue(shadowOf(alarm.operation).isImmutable());

        Notification notification = fireNextAlarm(alarms, 7 + 1254);
        assertEquals("DYG_YP", notification.getChannelId());
        assertEquals("Zombies are back", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Come back and fight!", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("Pixel Zombie", notification.tickerText);
        // getIdentifier gives 0 when the drawable is missing, so checking for a nonzero id first
        // keeps the icon comparison from matching two zeros.
        int icon = activity.getResources().getIdentifier("noti_icon", "drawable", activity.getPackageName());
        assertNotEquals(0, icon);
        assertEquals(icon, notification.getSmallIcon().getResId());
        assertTrue((notification.flags & Notification.FLAG_AUTO_CANCEL) != 0);
        assertEquals(new ComponentName(activity, UnityPlayerActivity.class),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent());
        assertTrue(shadowOf(notification.contentIntent).isImmutable());
    }

    @Test
    public void tappingOneNotificationLeavesTheOthersTapIntoTheGame() throws Exception {
        ShadowAlarmManager alarms = shadowOf(activity.getSystemService(AlarmManager.class));
        plugin.SetLocalNotification(1, 1_000, "One", "First", "");
        Notification first = fireNextAlarm(alarms, 1 + 1254);
        plugin.SetLocalNotification(2, 1_000, "Two", "Second", "");
        Notification second = fireNextAlarm(alarms, 2 + 1254);
        first.contentIntent.send();
        second.contentIntent.send();
    }

    @Test
    public void anEmptyTickerLeavesTheTickerUnset() {
        plugin.SetLocalNotification(3, 1_000, "Daily reward", "Your reward is waiting", "");
        // An empty ticker string leaves tickerText null rather than empty.
        assertNull(fireNextAlarm(shadowOf(activity.getSystemService(AlarmManager.class)), 3 + 1254).tickerText);
    }

    @Test
    public void cancelNotificationRemovesThatAlarmOnly() {
        plugin.SetLocalNotification(1, 60_000, "One", "First", "");
        plugin.SetLocalNotification(2, 120_000, "Two", "Second", "");
        // Cancelling id 2 removes the alarm with request code 1256 and keeps the one for id 1,
        // request code 1255.
        plugin.CancelNotification(2);
        ShadowAlarmManager alarms = shadowOf(activity.getSystemService(AlarmManager.class));
        assertEquals(1, alarms.getScheduledAlarms().size());
        assertEquals(1 + 1254, shadowOf(alarms.peekNextScheduledAlarm().operation).getRequestCode());
    }

    @Test
    public void theReferrerComesFromThePlayStoresRecordOfThisInstall() {
        GetInstallReferrerService playStore = new GetInstallReferrerService();
        // A record for another package shows that only this app's own record is returned.
        playStore.recordInstall("some.other.game", "utm_source=other", 1L, 2L, false);
        playStore.recordInstall(activity.getPackageName(), "utm_source=zombie_ads", 1765400000L, 1765400060L, false);
        UnityHostExample.installPlayStore(activity, playStore);
        plugin.Get_Referrer_Start();
        // The state stays 0 until the main looper runs and delivers the answer.
        assertEquals(0, plugin.Get_Referrer_State_Value());
        // 1 is the state once the referrer has been read.
        assertEquals(1, UnityHostExample.pollReferrerState(plugin));
        assertEquals("utm_source=zombie_ads", plugin.Get_referrerUrl_Value());
    }

    @Test
    public void theReferrerStateIs2WithoutAPlayStoreAnd3WhenItsServiceCantBeBound() {
        // With no Play Store installed, the state becomes 2.
        plugin.Get_Referrer_Start();
        assertEquals(2, UnityHostExample.pollReferrerState(plugin));

        UnityHostExample.installPlayStore(activity, new GetInstallReferrerService());
        // With the service marked unbindable, binding fails and the state becomes 3.
        shadowOf(activity.getApplication()).declareComponentUnbindable(UnityHostExample.REFERRER_SERVICE);
        // A new plug-in is needed because the old one has already left state 0 with 2.
        plugin = new DYG_Plugin_Class();
        plugin.Get_Referrer_Start();
        assertEquals(3, UnityHostExample.pollReferrerState(plugin));
    }
}
