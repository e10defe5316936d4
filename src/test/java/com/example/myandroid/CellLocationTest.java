/*
 * Drives CDMA and GSM cell locations through Robolectric's telephony shadow into a running
 * MainActivity, then checks the text it shows and posts. Most CDMA locations are built from their
 * printed form, so the tests can feed raw positions, extra TAC and CI fields and unparsable text.
 * One helper instead builds a CdmaCellLocation through its setter. Station ids are picked so their
 * hex digits make the band easy to read.
 */
package com.example.myandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.telephony.CellLocation;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class CellLocationTest {

    /** A CDMA location printed as a device prints it, with its raw position or extra fields. */
    private static CellLocation cdma(final String text) {
        // Only toString differs from a default CdmaCellLocation, so the given text is the part
        // each test controls.
        return new CdmaCellLocation() {
            @Override
            public String toString() {
                return text;
            }
        };
    }

    private static CellLocation cdma(final int bsid) {
        final CdmaCellLocation location = new CdmaCellLocation();
        // The arguments are BSID, raw latitude, raw longitude, SID and NID: 4660 with 144000 and
        // -288000 quarter arc seconds (10 and -20 degrees), SID 4139 and NID 3.
        location.setCellLocationData(bsid, 144000, -288000, 4139, 3);
        return location;
    }

    @Test
    public void gsmUnknownCellIdStaysUnknown() {
        final RunningApp app = new RunningApp(TelephonyManager.NETWORK_TYPE_UMTS, new GsmCellLocation());
        final GsmCellLocation location = new GsmCellLocation();
        // A CID of -1 must come through as -1 with rnc -1 rather than being split into parts.
        location.setLacAndCid(1234, -1);
        location.setPsc(77);
        app.telephony.setCellLocation(location);
        assertTrue(app.screen(), app.screen().contains("UMTS 310260:1234:-1 rnc -1 psc 77\n"));
    }

    @Test
    public void cdmaPositionFromRawValuesThenFromTable() {
        final RunningApp app = new RunningApp(TelephonyManager.NETWORK_TYPE_EVDO_A, new GsmCellLocation());
        // 4660 is 0x1234, which is band 1 at level 1, and the raw position converts to 10 and -20
        // degrees.
        app.telephony.setCellLocation(cdma("[4660,144000,-288000,4139,3]"));
        assertTrue(app.screen(), app.screen().startsWith("BASE\nEVDO_A 4139:3:4660 band 1\n"
                + "base 10.000000 -20.000000 raw band 1\n"));
        // The position is also the newest track entry, after its time stamp.
        assertTrue(app.screen(), app.screen().endsWith(" base 10.000000 -20.000000\n"));
        assertTrue(app.notification(), app.notification().contains("base 10.000000 -20.000000 raw band 1\n"));

        // SDK 35 prints the position hashed: the same station is found in the table
        app.telephony.setCellLocation(cdma(4660));
        // The first event stored this station, so its position now comes from the table.
        assertTrue(app.screen(), app.screen().contains("base 10.000000 -20.000000 table band 1\n"));

        app.telephony.setCellLocation(cdma(4661));
        // BSID 4661 was never stored, so no position is shown.
        assertTrue(app.screen(), app.screen().contains("EVDO_A 4139:3:4661 band 1\nbase none band 1\n"));
    }

    @Test
    public void cdmaBandJumpBetweenNeighboursIsTracked() {
        final RunningApp app = new RunningApp(TelephonyManager.NETWORK_TYPE_EVDO_A, new GsmCellLocation());
        app.telephony.setCellLocation(cdma("[4660,0,0,4139,3]")); // 0x1234, band 1
        app.telephony.setCellLocation(cdma("[21044,0,0,4139,3]")); // 0x5234, band 5
        // Going from 0x1234 to 0x5234 changes only the top digit, from 1 to 5, so a band up entry
        // is logged.
        assertTrue(app.screen(), app.screen().contains(" band up 1 > 5\n"));
        app.telephony.setCellLocation(cdma("[16948,0,0,4139,3]")); // 0x4234: a jump of one
        // Going from 5 to 4 is a jump of one, and no entry is logged.
        assertFalse(app.screen(), app.screen().contains("band down"));
        app.telephony.setCellLocation(cdma("[4660,0,0,4139,3]"));
        assertTrue(app.screen(), app.screen().contains(" band down 4 > 1\n"));
        app.telephony.setCellLocation(cdma("[21060,0,0,4139,3]")); // 0x5244 is no neighbour
        // An equal first and last index means at most one band up entry exists.
        assertEquals(app.screen(), app.screen().indexOf("band up"), app.screen().lastIndexOf("band up"));

        // another system starts a new track
        app.telephony.setCellLocation(cdma("[4660,0,0,4140,3]"));
        // SID 4140 differs from 4139, so the track is reset and the earlier band up entry is gone.
        assertFalse(app.screen(), app.screen().contains("band up"));
    }

    @Test
    public void cdmaTacAndCiFields() {
        final RunningApp app = new RunningApp(TelephonyManager.NETWORK_TYPE_EVDO_A, new GsmCellLocation());
        // The sixth and seventh fields are read as TAC and CI.
        app.telephony.setCellLocation(cdma("[4660,144000,-288000,4139,3,12345,19088743]"));
        assertEquals(12345, app.tracker.tac);
        assertEquals(19088743, app.tracker.ci);

        // a negative TAC or CI falls back to fields 7 and 8, when there are nine
        app.telephony.setCellLocation(cdma("[4660,144000,-288000,4139,3,-1,-1],[23456,1193046]"));
        assertEquals(23456, app.tracker.tac);
        assertEquals(1193046, app.tracker.ci);
        app.telephony.setCellLocation(cdma("[4660,144000,-288000,4139,3,12345,-1]"));
        // With only seven fields, a negative CI stays -1.
        assertEquals(-1, app.tracker.ci);

        app.telephony.setCellLocation(cdma("[4661,144000,-288000,4139,x]"));
        assertTrue(ShadowLog.getLogsForTag("decodeCdmaLocationStr").stream()
                .anyMatch(log -> log.msg.startsWith("FAILED PARSING")));
        // Even after the parse failure, the event is still shown with BSID 4661 and band 1.
        assertTrue(app.screen(), app.screen().startsWith("BASE\nEVDO_A 4139:3:4661 band 1\n"));
    }
}
