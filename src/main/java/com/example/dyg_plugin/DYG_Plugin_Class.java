/*
 * Native helpers for a host that must first call Instantiate with its Activity, because every
 * method that reaches a system service goes through the static m_activity set there. It covers a
 * country lookup, vibration, notification channel setup, and exact alarms that later fire
 * LocalNotiReceiver to post a notification. The install referrer lookup is asynchronous:
 * Get_Referrer_Start connects, and its callback fills Get_Referrer_State and Get_referrerUrl,
 * which the caller then polls through the two getter methods.
 */
package com.example.dyg_plugin;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationChannelGroup;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.RemoteException;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;

public class DYG_Plugin_Class {
	/**
	 * Shared by all instances and static methods; it is null until Instantiate runs, so earlier
	 * calls throw NullPointerException.
	 */
	private static Activity m_activity;

	/**
	 * Stays 0 until the referrer callback runs; it is then 1 for OK, 2 for feature not supported,
	 * or 3 for service unavailable, and any other response code leaves it unchanged.
	 */
	int Get_Referrer_State = 0;
	/**
	 * Changes only when Get_Referrer_Init reads a non-null response.
	 */
	String  Get_referrerUrl = "";
	InstallReferrerClient referrerClient;	
	
	/**
	 * The same id is used to create the channel and by LocalNotiReceiver to build notifications on
	 * O and later, so changing it here affects both.
	 */
	public static String NotiChID = "DYG_YP";
	public static String NotiTag = "DYG_Yumi_Puzzle";

	public static void Instantiate(Activity pluginActivity) {
		m_activity = pluginActivity;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			createNotificationChannel();
		}
	}

	/**
	 * Returns whatever the network country lookup gives if it does not throw; only an exception
	 * switches to the country of the first configured locale, or the legacy locale field before N.
	 */
	public String Get_Country()
	{
		String _country;

		try{
			TelephonyManager tm = (TelephonyManager) m_activity.getSystemService(Context.TELEPHONY_SERVICE);
			_country = tm.getNetworkCountryIso();
			Log.v("Android_Native", "_country = "+_country);

		}catch (Exception e){
			Log.v("Android_Native", "Get_Country_Exception = "+e);
			
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {             
				_country = m_activity.getResources().getConfiguration().getLocales().get(0).getCountry();
			} else {             
				_country = m_activity.getResources().getConfiguration().locale.getCountry();
			}         
		}

		return _country;
	}

	/**
	 * vibrateTime is in milliseconds; on O and later it becomes a one-shot effect at the default
	 * amplitude.
	 */
	public void vibrator_Start(long vibrateTime){
		Vibrator vibrator = (Vibrator) m_activity.getSystemService(Context.VIBRATOR_SERVICE);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			vibrator.vibrate(VibrationEffect.createOneShot(vibrateTime, VibrationEffect.DEFAULT_AMPLITUDE));
		} else {
			vibrator.vibrate(vibrateTime);
		}
	}

	/**
	 * triggerTime is a delay from now, not an absolute time, and id is offset before use as both
	 * request code and notification id; for example id 3 with triggerTime 60000 schedules request
	 * code 1257 about one minute after the call.
	 */
	public void SetLocalNotification(int id, long triggerTime, String Title,  String MSG, String TikerMSG) {
		Log.v("Android_Native", "SetLocalNotification id :"+id+" MSG:"+MSG);

		AlarmManager alarmManager = (AlarmManager) m_activity.getSystemService(Context.ALARM_SERVICE);

		// CancelNotification adds the same offset, so both must change together.
		id += 1254;
		Intent alarmIntent = new Intent(m_activity, LocalNotiReceiver.class);
		alarmIntent.putExtra("TikerMsg", TikerMSG);
		alarmIntent.putExtra("Title", Title);
		alarmIntent.putExtra("Msg", MSG);
		alarmIntent.putExtra("id", id);

		// RTC_WAKEUP expects absolute wall-clock milliseconds.
		triggerTime = System.currentTimeMillis() + triggerTime;
		
		// From M the alarm is exact and may fire during idle, from KitKat it is exact, and earlier
		// it uses plain set.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP,triggerTime,
					PendingIntent.getBroadcast(m_activity,id,alarmIntent,PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE));
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			alarmManager.setExact(AlarmManager.RTC_WAKEUP,triggerTime,
					PendingIntent.getBroadcast(m_activity,id,alarmIntent,PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE));
		} else {
			alarmManager.set(AlarmManager.RTC_WAKEUP, triggerTime,
					PendingIntent.getBroadcast(m_activity,id,alarmIntent,PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE));
		}			
	}

	/**
	 * Takes the same unoffset id the caller passed to SetLocalNotification. PendingIntent matching
	 * ignores extras, so a bare intent to the same receiver with the same request code finds the
	 * scheduled one. It stops the pending alarm but does not remove a notification already shown.
	 */
	public void CancelNotification(int id){
		Log.v("Android_Native", "CancelNotification id :"+id);

		AlarmManager alarmManager = (AlarmManager) m_activity.getSystemService(Context.ALARM_SERVICE);

		Intent intent = new Intent(m_activity, LocalNotiReceiver.class);
		PendingIntent pendingIntent = PendingIntent.getBroadcast(m_activity,id+1254,intent,PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);

		alarmManager.cancel(pendingIntent);
		pendingIntent.cancel();
	}

	private static NotificationManager getManager() {
		return (NotificationManager) m_activity.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	/**
	 * Creates a group and a channel, using NotiTag as the group id and both names, at default
	 * importance with private lock-screen visibility; creating an existing id again does not add a
	 * duplicate.
	 */
	public static void createNotificationChannel() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

			NotificationChannelGroup notificationChannelGroup = new NotificationChannelGroup(NotiTag, NotiTag);
			getManager().createNotificationChannelGroup(notificationChannelGroup);

			NotificationChannel mChannel = new NotificationChannel(NotiChID, NotiTag, NotificationManager.IMPORTANCE_DEFAULT);
			mChannel.setGroup(NotiTag);
			mChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
			getManager().createNotificationChannel(mChannel);
		}		
	}

	public int Get_Referrer_State_Value()
	{
		return Get_Referrer_State;
	}

	public String Get_referrerUrl_Value()
	{
		return Get_referrerUrl;
	}

	/**
	 * Returns at once; the result arrives later in the listener, so callers poll
	 * Get_Referrer_State_Value until it leaves 0.
	 */
	public void Get_Referrer_Start()
	{
		referrerClient = InstallReferrerClient.newBuilder(m_activity).build();
		referrerClient.startConnection(new InstallReferrerStateListener() {

                @Override
                public void onInstallReferrerSetupFinished(int responseCode) {
                    switch (responseCode) {
                        case InstallReferrerClient.InstallReferrerResponse.OK:
                    	{
                        	Log.v("Android_Native", "InstallReferrerClient.InstallReferrerResponse.OK :");

                        	Get_Referrer_Init();
							
							// Set after Get_Referrer_Init, so by the time a poll sees 1 the URL
							// read has already been attempted.
							Get_Referrer_State = 1;
							
                            break;
                    	}
						case InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED:
						{
							Log.v("Android_Native", "InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED :");

							Get_Referrer_State = 2;
							
                            break;
                    	}
						case InstallReferrerClient.InstallReferrerResponse.SERVICE_UNAVAILABLE:
						{
							Log.v("Android_Native", "InstallReferrerClient.InstallReferrerResponse.SERVICE_UNAVAILABLE :");
							
							Get_Referrer_State = 3;
							
                            break;
						}
                    }
                }
                @Override
                public void onInstallReferrerServiceDisconnected() {
					Log.v("Android_Native", "onInstallReferrerServiceDisconnected()");
                }
            }
        );
	}

	/**
	 * Must run after the connection reports OK, since it reads from referrerClient. Only the
	 * referrer URL is kept; click time, install time and the instant flag are just logged. A
	 * RemoteException leaves Get_referrerUrl unchanged and the defaults get logged.
	 */
	public void Get_Referrer_Init()
	{
		boolean  instantExperienceLaunched = false; 

		String referrerUrl = "";

		long referrerClickTime = 0L;
		long appInstallTime = 0L;

		try{

			ReferrerDetails response = referrerClient.getInstallReferrer();
			if(response == null){

				Log.v("Android_Native", "response null !! ");
			
				// Returns before the detail logging, leaving Get_referrerUrl unchanged.
				return;
			}

			referrerUrl = response.getInstallReferrer();
			referrerClickTime = response.getReferrerClickTimestampSeconds();
			appInstallTime = response.getInstallBeginTimestampSeconds();
			instantExperienceLaunched = response.getGooglePlayInstantParam();

			Get_referrerUrl = referrerUrl;

		}catch (RemoteException e){

			Log.v("Android_Native", "Get_Referrer_Init RemoteException :"+e);
		}

		Log.v("Android_Native", "referrerUrl :"+referrerUrl);
		Log.v("Android_Native", "referrerClickTime :"+referrerClickTime);
		Log.v("Android_Native", "appInstallTime :"+appInstallTime);
		Log.v("Android_Native", "instantExperienceLaunched :"+instantExperienceLaunched);

	}

}
