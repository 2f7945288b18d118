package com.example.dyg_plugin;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Vibrator;
import android.telephony.TelephonyManager;

import com.unity3d.player.UnityPlayerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadow.api.Shadow;

@RunWith(RobolectricTestRunner.class)
public class DYG_Plugin_ClassTest {
    private Activity activity;
    private DYG_Plugin_Class plugin;

    @Before
    public void startPlugin() {
        activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        DYG_Plugin_Class.Instantiate(activity);
        plugin = new DYG_Plugin_Class();
    }

    @Test
    public void instantiateCreatesTheNotificationChannelInItsGroup() {
        NotificationManager manager = activity.getSystemService(NotificationManager.class);
        assertEquals("DYG_Yumi_Puzzle", manager.getNotificationChannelGroup("DYG_Yumi_Puzzle").getName());
        assertEquals("DYG_Yumi_Puzzle", manager.getNotificationChannel("DYG_YP").getGroup());
    }

    @Test
    public void getCountryReadsTheNetworkCountry() {
        shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkCountryIso("kr");
        assertEquals("kr", plugin.Get_Country());
    }

    @Test
    @Config(qualifiers = "fr-rFR")
    public void getCountryFallsBackToTheLocaleWithoutTelephony() {
        ((ShadowContextImpl) Shadow.extract(activity.getBaseContext())).removeSystemService(Context.TELEPHONY_SERVICE);
        assertEquals("FR", plugin.Get_Country());
    }

    @Test
    public void vibratorStartVibratesForTheTimeGiven() {
        plugin.vibrator_Start(250);
        assertEquals(250, shadowOf(activity.getSystemService(Vibrator.class)).getMilliseconds());
    }
}
