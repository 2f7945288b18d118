/*
 * Plays Unity's part as a Robolectric test and holds helpers that DYG_Plugin_ClassTest shares.
 * installPlayStore installs a package, a service and an intent filter so that binding to the
 * referrer action reaches the given binder. pollReferrerState idles the main looper until the
 * plug-in's referrer state changes. run() calls the plug-in in the order a game would, with
 * Instantiate first, then country, vibration, notifications and referrer. It prints each result to
 * standard output and makes no assertions.
 */
package com.example.dyg_plugin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.IBinder;
import android.os.Looper;
import android.os.Vibrator;
import android.service.notification.StatusBarNotification;
import android.telephony.TelephonyManager;

import com.google.android.finsky.externalreferrer.GetInstallReferrerService;
import com.unity3d.player.UnityPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPackageManager;

/**
 * The start: does Unity's part on Robolectric's Android device, as the game's C# scripts would.
 * Kept out of the plain test run by its name; run it with {@code mvn -q test -Dtest=UnityHostExample}.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
    /**
     * Its package name becomes the installed package, and tests also use it to make the service
     * unbindable.
     */
    static final ComponentName REFERRER_SERVICE = new ComponentName("com.android.vending",
            "com.google.android.finsky.externalreferrer.GetInstallReferrerService");

    /** The device's side: a Play Store with its install referrer service, served by {@code service}. */
    static void installPlayStore(Activity activity, IBinder service) {
        // Installs a package under this name with a version code, so package queries for it find
        // it.
        PackageInfo playStore = new PackageInfo();
        playStore.packageName = REFERRER_SERVICE.getPackageName();
        playStore.setLongVersionCode(80837300);
        ShadowPackageManager packages = shadowOf(activity.getPackageManager());
        packages.installPackage(playStore);
        // The service is registered first, then given a filter on the bind action, so an intent
        // with that action resolves to this component.
        packages.addServiceIfNotPresent(REFERRER_SERVICE);
        packages.addIntentFilterForService(REFERRER_SERVICE,
                new IntentFilter("com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE"));
        // A bind to this component then hands service to the connection as its IBinder.
        shadowOf(activity.getApplication()).setComponentNameAndServiceForBindService(REFERRER_SERVICE, service);
    }

    /** Frames pass until the plug-in's referrer state leaves 0, as a Unity script polls it. */
    static int pollReferrerState(DYG_Plugin_Class plugin) {
        // Stops after at most 10 idles; a state still 0 is returned as is, so a missing answer
        // shows up as a failed check and the run does not hang.
        for (int frame = 0; frame < 10 && plugin.Get_Referrer_State_Value() == 0; frame++) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        return plugin.Get_Referrer_State_Value();
    }

    @Test
    public void run() {
        // Sends the plug-in's Log output to standard output, next to the printed results.
        ShadowLog.stream = System.out;
        Activity activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        // Set before Get_Country, so the country printed below is "kr".
        shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkCountryIso("kr");

        DYG_Plugin_Class.Instantiate(activity);
        DYG_Plugin_Class plugin = new DYG_Plugin_Class();
        NotificationManager notifications = activity.getSystemService(NotificationManager.class);
        // Looks both up by the plug-in's own constants; a null lookup here means Instantiate did
        // not create them.
        System.out.println("channel made: " + notifications.getNotificationChannel(DYG_Plugin_Class.NotiChID).getId()
                + " in group " + notifications.getNotificationChannelGroup(DYG_Plugin_Class.NotiTag).getId());

        System.out.println("Get_Country() = " + plugin.Get_Country());

        plugin.vibrator_Start(300);
        System.out.println("vibrating for " + shadowOf(activity.getSystemService(Vibrator.class)).getMilliseconds() + " ms");

        plugin.SetLocalNotification(1, 60_000, "Zombies are back", "Come back and fight!", "Pixel Zombie");
        plugin.SetLocalNotification(2, 120_000, "Daily reward", "Your reward is waiting", "");
        // After this cancel, the loop prints only id 1's alarm: request code 1255, about 60 s
        // away.
        plugin.CancelNotification(2);
        ShadowAlarmManager alarms = shadowOf(activity.getSystemService(AlarmManager.class));
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            System.out.println("alarm left: request code " + shadowOf(alarm.operation).getRequestCode()
                    + " in " + Math.round((alarm.getTriggerAtMs() - System.currentTimeMillis()) / 1000.0) + " s");
        }
        // the time comes: the device fires the due alarm
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        shadowOf(Looper.getMainLooper()).idle();
        // Takes the first active notification, which is the one posted by id 1's fired alarm.
        StatusBarNotification posted = notifications.getActiveNotifications()[0];
        Notification shown = posted.getNotification();
        System.out.println("notification " + posted.getId()
                + ": title=" + shown.extras.getString(Notification.EXTRA_TITLE)
                + " text=" + shown.extras.getString(Notification.EXTRA_TEXT) + " ticker=" + shown.tickerText
                + " icon=" + activity.getResources().getResourceEntryName(shown.getSmallIcon().getResId()));

        GetInstallReferrerService playStore = new GetInstallReferrerService();
        // Recorded under this app's package name, because the answer is looked up by the package
        // the request names.
        playStore.recordInstall(activity.getPackageName(), "utm_source=zombie_ads&utm_medium=banner", 1765400000L, 1765400060L, false);
        installPlayStore(activity, playStore);
        plugin.Get_Referrer_Start();
        // Prints 0, since nothing answers until the main looper is idled in pollReferrerState.
        System.out.println("referrer state before the answer = " + plugin.Get_Referrer_State_Value());
        System.out.println("referrer state = " + pollReferrerState(plugin) + ", referrer = " + plugin.Get_referrerUrl_Value());
    }
}
