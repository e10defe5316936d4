/*
 * Feeds data connection, data activity, signal strength and cell info events to the listener of an
 * app running on LTE. It then checks the screen, the notification, the tracker's LTE fields and
 * the log. Data connection and data activity events call the listener directly, while signal
 * strength and cell info go through the telephony shadow.
 */
package com.example.myandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.telephony.CellIdentityLte;
import android.telephony.CellSignalStrengthLte;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
import android.util.Log;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.CellIdentityLteBuilder;
import org.robolectric.shadows.CellInfoLteBuilder;
import org.robolectric.shadows.CellSignalStrengthLteBuilder;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.SignalStrengthBuilder;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TelephonyEventsTest {

    /**
     * JUnit creates a new instance for each test method, so each test starts with its own app.
     */
    private final RunningApp app = new RunningApp(TelephonyManager.NETWORK_TYPE_LTE, new GsmCellLocation());

    private static CellSignalStrengthLte lteSignal() {
        return CellSignalStrengthLteBuilder.newBuilder()
                .setRsrp(-95).setRsrq(-10).setRssnr(15).setCqi(12).setTimingAdvance(5).build();
    }

    private void dataConnection(final int state, final int networkType) {
        // Calls the registered listener directly; the shadow is used only to fetch it.
        app.telephony.getListener().onDataConnectionStateChanged(state, networkType);
    }

    /** How often the notification, posted after the update, holds the text. */
    private int count(final String text) {
        // The text is a regex for split, and the limit -1 keeps trailing empty parts, so a text
        // found twice gives three parts and a count of 2 even when it ends the notification.
        return app.notification().split(text, -1).length - 1;
    }

    @Test
    public void dataConnectionShowsStateAndMappedCode() {
        dataConnection(TelephonyManager.DATA_CONNECTED, TelephonyManager.NETWORK_TYPE_LTE);
        assertTrue(app.screen(), app.screen().startsWith("DATA\n"));
        // The number in parentheses is the mapped code, and each of the three network types here
        // expects its own value.
        assertTrue(app.screen(), app.screen().contains("DATA CONNECTED LTE (91)\n"));
        dataConnection(TelephonyManager.DATA_DISCONNECTED, TelephonyManager.NETWORK_TYPE_EVDO_A);
        assertTrue(app.screen(), app.screen().contains("DATA DISCONNECTED EVDO_A (4)\n"));
        dataConnection(TelephonyManager.DATA_CONNECTED, TelephonyManager.NETWORK_TYPE_UMTS);
        assertTrue(app.notification(), app.notification().contains("DATA CONNECTED UMTS (0)\n"));
    }

    @Test
    public void signalStrengthTracksLteUntilItIsLost() {
        dataConnection(TelephonyManager.DATA_CONNECTED, TelephonyManager.NETWORK_TYPE_LTE);
        app.telephony.setSignalStrength(SignalStrengthBuilder.newBuilder()
                .setCellSignalStrengths(List.of(lteSignal())).build());
        assertTrue(app.screen(), app.screen().startsWith("SSI\n"));
        // Exactly one "LTE rsrp -95" entry shows the LTE signal was added to the track once.
        assertEquals(app.notification(), 1, count(" LTE rsrp -95\n"));
        assertEquals(-10, app.tracker.lteRsrq);
        assertEquals(15, app.tracker.lteRssnr);
        assertEquals(12, app.tracker.lteCqi);

        dataConnection(TelephonyManager.DATA_CONNECTED, TelephonyManager.NETWORK_TYPE_EVDO_A);
        // Moving the data connection off LTE resets the LTE values to -1.
        assertEquals(-1, app.tracker.lteRsrp);
        assertEquals(-1, app.tracker.lteCqi);
        final SignalStrength noLte = SignalStrengthBuilder.newBuilder().build();
        app.telephony.setSignalStrength(noLte);
        assertEquals(app.notification(), 1, count(" LTE lost\n"));
        app.telephony.setSignalStrength(noLte);
        // A second signal without LTE must not add another "LTE lost" entry.
        assertEquals(app.notification(), 1, count(" LTE lost\n"));
    }

    @Test
    public void cellInfoShowsLteIdentityAndKeepsTheLastKnown() {
        final CellIdentityLte identity = CellIdentityLteBuilder.newBuilder()
                .setMcc("310").setMnc("260").setTac(12345).setCi(19088743).setPci(321).build();
        app.telephony.setAllCellInfo(List.of(CellInfoLteBuilder.newBuilder()
                .setCellIdentity(identity).setCellSignalStrength(lteSignal()).build()));
        assertTrue(app.screen(), app.screen().startsWith("CELLINFO\n"));
        assertTrue(app.screen(), app.screen().contains("LTE 310-260 tac 12345 ci 19088743 pci 321\n"));
        assertTrue(app.screen(), app.screen().contains(" rsrp -95 rsrq -10 rssnr 15 cqi 12 ta 5 timing advance 5\n"));

        app.telephony.setAllCellInfo(List.of(CellInfoLteBuilder.newBuilder()
                .setCellIdentity(CellIdentityLteBuilder.newBuilder().build()).build()));
        assertTrue(app.screen(), app.screen().contains("LTE 310-260 tac 12345 ci 19088743 pci 321\n"));
    }

    @Test
    public void dataActivityIsLoggedWithTheConnectionState() {
        dataConnection(TelephonyManager.DATA_CONNECTED, TelephonyManager.NETWORK_TYPE_LTE);
        app.telephony.getListener().onDataActivity(TelephonyManager.DATA_ACTIVITY_INOUT);
        dataConnection(TelephonyManager.DATA_DISCONNECTED, TelephonyManager.NETWORK_TYPE_LTE);
        app.telephony.getListener().onDataActivity(TelephonyManager.DATA_ACTIVITY_IN);
        final List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("onDataActivity");
        // Only the two data activity events log under this tag, one per call.
        assertEquals(2, logs.size());
        assertEquals(Log.INFO, logs.get(0).type);
        // The number after the name is the connection state: DATA_CONNECTED is 2 and logs at info
        // level, while DATA_DISCONNECTED is 0 and logs as a warning.
        assertEquals("DATA_ACTIVITY_INOUT 2", logs.get(0).msg);
        assertEquals(Log.WARN, logs.get(1).type);
        assertEquals("DATA_ACTIVITY_IN 0", logs.get(1).msg);
    }
}
