/*
 * Sets up a fake phone with the permissions granted, operator 310260, a chosen network type and a
 * first cell location. It then builds MainActivity through its full start-up, so the listener is
 * registered at once. Helpers read back the activity's text view, the first posted notification's
 * big text and the private tracker.
 */
package com.example.myandroid;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.telephony.CellLocation;
import android.telephony.TelephonyManager;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.util.ReflectionHelpers;

/**
 * MainActivity started as the launcher starts it, with the permissions granted and an operator set.
 */
final class RunningApp {

    final Application application = RuntimeEnvironment.getApplication();
    final TelephonyManager telephonyManager = application.getSystemService(TelephonyManager.class);
    final ShadowTelephonyManager telephony = shadowOf(telephonyManager);
    final MainActivity activity;
    final CellTracker tracker;

    RunningApp(final int networkType, final CellLocation initialLocation) {
        // Granted before the activity is built, so onCreate starts listening instead of requesting
        // permissions.
        shadowOf(application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.POST_NOTIFICATIONS);
        telephony.setNetworkOperator("310260");
        telephony.setNetworkType(networkType);
        telephony.setCellLocation(initialLocation);
        // setup() takes the activity through create, start and resume.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        tracker = ReflectionHelpers.getField(activity, "tracker");
    }

    String screen() {
        // setContentView placed the TextView as the only child of the content frame.
        return ((TextView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0)).getText().toString();
    }

    String notification() {
        // The big text holds the full describe() output; get(0) reads the first notification
        // posted.
        return shadowOf(application.getSystemService(NotificationManager.class)).getAllNotifications()
                .get(0).extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString();
    }
}
