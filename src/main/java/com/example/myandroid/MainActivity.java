/*
 * Starts cell tracking once location and phone state permissions are held. It registers a
 * CellStateListener built on a shared CellTracker for five telephony events and unregisters it on
 * destroy. The tracker reports each update through onCellUpdate, which shows the event source
 * above the tracker's text.
 */
package com.example.myandroid;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.telephony.PhoneStateListener;
import android.widget.TextView;

/**
 * Tracks the serving cell and shows its state.
 */
public final class MainActivity extends Activity implements CellTracker.Callback {

    private static final int PERMISSION_REQUEST = 1;
    /**
     * These same five flags are asserted by MainActivityTest.
     */
    private static final int EVENTS = PhoneStateListener.LISTEN_CELL_LOCATION
            | PhoneStateListener.LISTEN_SIGNAL_STRENGTHS
            | PhoneStateListener.LISTEN_CELL_INFO
            | PhoneStateListener.LISTEN_DATA_ACTIVITY
            | PhoneStateListener.LISTEN_DATA_CONNECTION_STATE;

    private TextView stateView;
    private CellTracker tracker;
    private CellStateListener listener;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        stateView = new TextView(this);
        setContentView(stateView);
        tracker = new CellTracker(this);
        // Set before the listener exists, so the first event already has a callback to reach.
        tracker.callback = this;
        listener = new CellStateListener(tracker);
        if (hasPermissions()) {
            startListening();
        } else {
            // Notification permission is requested as well, but hasPermissions checks only
            // location and phone state, so listening can start without it.
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.READ_PHONE_STATE, Manifest.permission.POST_NOTIFICATIONS}, PERMISSION_REQUEST);
        }
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        // The permissions are checked again instead of reading grantResults, so listening starts
        // only when both required ones are held.
        if (requestCode == PERMISSION_REQUEST && hasPermissions()) {
            startListening();
        }
    }

    private boolean hasPermissions() {
        return checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                && checkSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED;
    }

    private void startListening() {
        // the first location event already has the operator
        tracker.refreshNetworkState();
        tracker.telephonyManager.listen(listener, EVENTS);
    }

    @Override
    protected void onDestroy() {
        // LISTEN_NONE removes the listener, so no further events reach this activity.
        tracker.telephonyManager.listen(listener, PhoneStateListener.LISTEN_NONE);
        super.onDestroy();
    }

    @Override
    public void onCellUpdate(final CellUpdateSource source) {
        // The source name comes first, e.g. "BASE", followed by describe()'s lines.
        stateView.setText(source + "\n" + tracker.describe());
    }
}
