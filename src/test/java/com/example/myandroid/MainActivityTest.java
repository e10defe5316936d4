/*
 * Checks that starting the activity registers a CellStateListener for exactly five events, and
 * that a UMTS location reaches both the screen and the notification.
 */
package com.example.myandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startListensForFiveEventsAndShowsGsmLocation() {
        final RunningApp app = new RunningApp(TelephonyManager.NETWORK_TYPE_UMTS, new GsmCellLocation());
        // The shadow keeps the flags last passed to listen in a private field, which is read here
        // by reflection.
        final int flags = ReflectionHelpers.getField(app.telephony, "lastEventFlags");
        assertEquals(PhoneStateListener.LISTEN_CELL_LOCATION | PhoneStateListener.LISTEN_SIGNAL_STRENGTHS
                | PhoneStateListener.LISTEN_CELL_INFO | PhoneStateListener.LISTEN_DATA_ACTIVITY
                | PhoneStateListener.LISTEN_DATA_CONNECTION_STATE, flags);
        assertSame(CellStateListener.class, app.telephony.getListener().getClass());

        final GsmCellLocation location = new GsmCellLocation();
        location.setLacAndCid(1234, 1234567);
        location.setPsc(77);
        app.telephony.setCellLocation(location);

        // The long CID 1234567 is 0x12D687, so its upper part 0x12 = 18 is shown as the RNC and
        // its lower 16 bits 0xD687 = 54919 as the CID.
        final String cell = "UMTS 310260:1234:54919 rnc 18 psc 77";
        assertTrue(app.screen(), app.screen().startsWith("BASE\n" + cell + "\n"));
        // The notification has no source line, so it starts directly with the cell line.
        assertTrue(app.notification(), app.notification().startsWith(cell + "\n"));
    }
}
