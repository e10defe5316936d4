/*
 * Holds what is known about the serving cell as plain fields that a telephony listener writes. It
 * turns those fields into up to seven text lines and a time-stamped track of at most ten entries,
 * and shows that text in a low-importance notification. Each update method rebuilds one line from
 * the current fields, so a caller sets the fields first and then calls the matching method.
 * describe() joins the lines and publishState() posts them. Optional SignalStrength and CellInfo
 * methods are found once by reflection at construction and stay null where the platform lacks
 * them, while raw CDMA positions go into a LookupTable so later events of the same station can
 * reuse them.
 */
package com.example.myandroid;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.telephony.CellInfo;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.util.Pair;

import java.lang.reflect.Method;
import java.util.ArrayDeque;
import java.util.Locale;

/**
 * Tracked state of the serving cell. The listener writes into it, the activity and the status
 * notification show it.
 */
final class CellTracker {

    /**
     * Gates the info log that findMethod writes when a reflected method is absent.
     */
    static final boolean DEBUG = true;
    static final boolean CALLBACKS_ENABLED = true;
    static final boolean DATA_STATE_MAPPING = true;
    // no offset set: the listener skips the offset branch
    static final double LAT_OFFSET = 0.0;
    static final double LON_OFFSET = 0.0;

    private static final String CHANNEL_ID = "cell";
    private static final int NOTIFICATION_ID = 1;
    /**
     * Upper bound on track entries; addTrack drops the oldest entry once this is exceeded.
     */
    private static final int TRACK_SIZE = 10;

    /**
     * Receives every update of the tracked state.
     */
    interface Callback {
        /**
         * Called through sendCellUpdate with the kind of event that caused it; MainActivity
         * implements it to redraw its text.
         */
        void onCellUpdate(CellUpdateSource source);
    }

    // settings
    /** which hex digit of the station id is the band, counted from the high end */
    int level = 1;
    /** 0 turns the lookup table off */
    int lookupMode = 1;
    boolean notifyEnabled = true;
    /**
     * Must be set before the first sendCellUpdate, which calls it with no null check.
     */
    Callback callback;

    final TelephonyManager telephonyManager;
    private final Context context;
    private final NotificationManager notificationManager;
    final LookupTable lookupTable = new LookupTable();

    // LTE getters of SignalStrength and the CellInfo timestamp pair, null where missing
    final Method ssMethod;
    final Method rsrpMethod;
    final Method rsrqMethod;
    final Method rssnrMethod;
    final Method cqiMethod;
    final Method timestampGetter;
    final Method timestampSetter;

    // event times
    long lastEventMillis;
    long lastCellMillis;
    long lastSignalMillis;
    long lastDataMillis;

    // network
    int radioType;
    /**
     * Operator MCC and MNC parsed as one number, e.g. "310260" becomes 310260; -1 when the
     * operator string is null or empty.
     */
    int gsmSystemId = -1;
    int dataNetworkType = -1;
    int dataConnectionState = -1;

    // GSM cell
    int lac = -1;
    int longCid = -1;
    int cid = -1;
    int rnc = -1;
    int psc = -1;
    int prevGsmSystemId = -1;
    int prevLac = -1;
    int prevCid = -1;

    // CDMA base station
    int baseStationId = -1;
    int systemId = -1;
    int networkId = -1;
    int prevBaseStationId = -1;
    int prevSystemId = -1;
    int prevNetworkId = -1;
    /**
     * Starts at Integer.MAX_VALUE rather than -1, since a raw coordinate can be negative, e.g.
     * -288000 for -20 degrees.
     */
    int baseLatRaw = Integer.MAX_VALUE;
    int baseLonRaw = Integer.MAX_VALUE;
    double baseLatitude;
    double baseLongitude;
    boolean hasBaseLocation;
    /**
     * Together with baseOracle, this picks the source word in updateBaseLocation: fixed wins over
     * table, and neither flag set means raw.
     */
    boolean baseFixed;
    boolean baseOracle;
    /**
     * Holds the result of computeBand; prevBand keeps the earlier value for the band up and band
     * down track entries.
     */
    int band = -1;
    int prevBand = -1;
    int delta;

    // signal
    boolean isGsm;
    /**
     * Written by refreshSignal with the kind of signal it last printed.
     */
    boolean prevIsGsm;
    int gsmSignal = -1;
    int gsmBer = -1;
    int cdmaDbm = -1;
    int cdmaEcio = -1;
    int evdoDbm = -1;
    int evdoSnr = -1;
    int evdoEcio = -1;

    // LTE
    boolean isLte;
    boolean wasLte;
    int mcc = -1;
    int mnc = -1;
    int tac = -1;
    int ci = -1;
    int pci = -1;
    int lteSignalStrength = -1;
    int lteRsrp = -1;
    int lteRsrq = -1;
    int lteRssnr = -1;
    int lteCqi = -1;
    int lteTa = -1;
    int timingAdvance = -1;

    // shown lines, null until first set
    private String cellLine;
    private String baseLine;
    private String signalLine;
    private String lteLine;
    private String lteSignalLine;
    private String dataLine;
    private String changeLine;
    /**
     * Oldest entry first; capped by TRACK_SIZE and emptied only by resetTracking.
     */
    private final ArrayDeque<String> track = new ArrayDeque<>();

    CellTracker(final Context context) {
        this.context = context;
        telephonyManager = context.getSystemService(TelephonyManager.class);
        notificationManager = context.getSystemService(NotificationManager.class);
        // The channel must exist before publishState posts on CHANNEL_ID; IMPORTANCE_LOW makes
        // updates appear without sound.
        notificationManager.createNotificationChannel(
                new NotificationChannel(CHANNEL_ID, "Cell", NotificationManager.IMPORTANCE_LOW));
        // Each lookup runs once here. A null field means the method is absent on this platform,
        // and any use of it has to skip it.
        ssMethod = findMethod(SignalStrength.class, "getLteSignalStrength");
        rsrpMethod = findMethod(SignalStrength.class, "getLteRsrp");
        rsrqMethod = findMethod(SignalStrength.class, "getLteRsrq");
        rssnrMethod = findMethod(SignalStrength.class, "getLteRssnr");
        cqiMethod = findMethod(SignalStrength.class, "getLteCqi");
        timestampGetter = findMethod(CellInfo.class, "getTimeStampType");
        // getMethod needs the exact parameter types, so the setter is looked up with a single int
        // parameter.
        timestampSetter = findMethod(CellInfo.class, "setTimeStampType", int.class);
    }

    /**
     * getMethod finds only public methods, inherited ones included. A missing method yields null
     * instead of an exception and is logged when DEBUG is on.
     */
    private static Method findMethod(final Class<?> type, final String name, final Class<?>... parameterTypes) {
        try {
            return type.getMethod(name, parameterTypes);
        } catch (NoSuchMethodException e) {
            if (DEBUG) Log.i("CellTracker", "no " + type.getSimpleName() + "." + name);
            return null;
        }
    }

    /**
     * Converts quarter arc seconds to degrees.
     */
    static double toDegrees(final int raw) {
        // 14400 is 3600 arc seconds per degree times four, so 144000 gives 10.0 degrees and
        // -288000 gives -20.0.
        return raw / 14400.0;
    }

    /**
     * Shifts a raw latitude and longitude by the offsets, converted from degrees to quarter arc
     * seconds.
     */
    static Pair<Integer, Integer> adjustCoordinates(final int latRaw, final int lonRaw, final double latOffset, final double lonOffset) {
        // Offsets are in degrees, so an offset of 0.5 becomes round(0.5 * 14400) = 7200 units
        // added to the raw value.
        return new Pair<>(latRaw + (int) Math.round(latOffset * 14400), lonRaw + (int) Math.round(lonOffset * 14400));
    }

    /**
     * The band is the hex digit of the station id at position (4 - level) from the low end.
     */
    int computeBand(final int stationId) {
        // Shifts right by (4 - level) * 4 bits and keeps one hex digit. With level 1, 0x1234
        // (4660) >> 12 = 0x1 gives band 1 and 0x5234 gives 5; with level 2, 0x12 & 0xF gives 2.
        return (stationId >> ((4 - level) * 4)) & 0xF;
    }

    /**
     * Reads the network type and the operator's MCC+MNC. Needs READ_PHONE_STATE.
     */
    void refreshNetworkState() {
        radioType = telephonyManager.getNetworkType();
        final String operator = telephonyManager.getNetworkOperator();
        // A null or empty operator gives -1; any other text goes to Integer.parseInt, which throws
        // NumberFormatException on non-digits, and that exception is not caught here.
        gsmSystemId = operator == null || operator.isEmpty() ? -1 : Integer.parseInt(operator);
    }

    /**
     * Sets the cell line the first time and when the ids differ from the previous event's.
     */
    void updateCellIdentity(final int radioType, final int system, final int network, final int cell, final boolean gsm) {
        // The previous ids are only read here, so the caller must keep them current. GSM ids are
        // compared with the GSM set and CDMA ids with the base station set.
        final boolean changed = gsm
                ? system != prevGsmSystemId || network != prevLac || cell != prevCid
                : system != prevSystemId || network != prevNetworkId || cell != prevBaseStationId;
        if (cellLine == null || changed) {
            // rnc, psc and band are read from fields, not parameters, so they must be set first.
            // For example, UMTS with 310260, 1234, -1, rnc -1 and psc 77 gives "UMTS
            // 310260:1234:-1 rnc -1 psc 77"; an unchanged identity keeps the old line even if rnc,
            // psc or band moved.
            cellLine = networkTypeName(radioType) + " " + system + ":" + network + ":" + cell
                    + (gsm ? " rnc " + rnc + " psc " + psc : " band " + band);
        }
    }

    /**
     * Clears the track: a new area starts a new track.
     */
    void resetTracking() {
        // Only the track is cleared; the shown lines keep their text.
        track.clear();
    }

    void onBandUp() {
        // prevBand and band must both be set before the call, e.g. 1 and 5 give "band up 1 > 5".
        addTrack("band up " + prevBand + " > " + band);
    }

    void onBandDown() {
        addTrack("band down " + prevBand + " > " + band);
    }

    /**
     * Sets the base line. A position from raw values is kept in the lookup table for later events
     * of the same station that carry none.
     */
    void updateBaseLocation(final boolean hasBaseLocation, final int band) {
        // Both branches print the band parameter, which shadows the field.
        if (!hasBaseLocation) {
            baseLine = "base none band " + band;
            return;
        }
        // Because fixed is tested first, having both flags set still reads "fixed".
        final String source = baseFixed ? "fixed" : baseOracle ? "table" : "raw";
        if (!baseFixed && !baseOracle) {
            // The key is built from the systemId, networkId and baseStationId fields, so these
            // must already hold this station's ids; a second put for the same key overwrites the
            // first.
            lookupTable.put(systemId, networkId, baseStationId, baseLatitude, baseLongitude);
        }
        // Locale.US keeps a dot as the decimal separator: 10.0 and -20.0 with band 1 print as
        // "base 10.000000 -20.000000 raw band 1".
        baseLine = String.format(Locale.US, "base %.6f %.6f %s band %d", baseLatitude, baseLongitude, source, band);
    }

    void refreshSignal() {
        signalLine = isGsm
                ? "GSM asu " + gsmSignal + " ber " + gsmBer
                : "CDMA " + cdmaDbm + " dBm ecio " + cdmaEcio + " EVDO " + evdoDbm + " dBm snr " + evdoSnr + " ecio " + evdoEcio;
        // Set after the line is built, so comparing isGsm with prevIsGsm before this call tells
        // whether the signal kind changed since the last line.
        prevIsGsm = isGsm;
    }

    void updateLteIdentity() {
        lteLine = "LTE " + mcc + "-" + mnc + " tac " + tac + " ci " + ci + " pci " + pci;
    }

    void refreshLteSignal() {
        // Unset values stay -1 and are printed as -1; ta and timing advance are printed separately
        // from two fields.
        lteSignalLine = "LTE ss " + lteSignalStrength + " rsrp " + lteRsrp + " rsrq " + lteRsrq + " rssnr " + lteRssnr
                + " cqi " + lteCqi + " ta " + lteTa + " timing advance " + timingAdvance;
    }

    void logDataState(final String text, final int stateInfo) {
        // The code goes in parentheses after the text, e.g. "DATA CONNECTED LTE" with 91 gives
        // "DATA CONNECTED LTE (91)". The line is also logged at info level under this tag.
        dataLine = text + " (" + stateInfo + ")";
        Log.i("logDataState", dataLine);
    }

    static String dataConnectionStateName(final int state) {
        switch (state) {
            case TelephonyManager.DATA_CONNECTED:
                return "CONNECTED";
            case TelephonyManager.DATA_DISCONNECTED:
                return "DISCONNECTED";
            case TelephonyManager.DATA_CONNECTING:
                return "CONNECTING";
            case TelephonyManager.DATA_SUSPENDED:
                return "SUSPENDED";
            default:
                // A state not listed prints as its number, so the result is never empty.
                return String.valueOf(state);
        }
    }

    String networkTypeName(final int networkType) {
        switch (networkType) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
                return "GPRS";
            case TelephonyManager.NETWORK_TYPE_EDGE:
                return "EDGE";
            case TelephonyManager.NETWORK_TYPE_UMTS:
                return "UMTS";
            case TelephonyManager.NETWORK_TYPE_CDMA:
                return "CDMA";
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
                return "EVDO_0";
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
                return "EVDO_A";
            case TelephonyManager.NETWORK_TYPE_1xRTT:
                return "1xRTT";
            case TelephonyManager.NETWORK_TYPE_HSDPA:
                return "HSDPA";
            case TelephonyManager.NETWORK_TYPE_HSUPA:
                return "HSUPA";
            case TelephonyManager.NETWORK_TYPE_HSPA:
                return "HSPA";
            case TelephonyManager.NETWORK_TYPE_IDEN:
                return "IDEN";
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
                return "EVDO_B";
            case TelephonyManager.NETWORK_TYPE_LTE:
                return "LTE";
            case TelephonyManager.NETWORK_TYPE_EHRPD:
                return "EHRPD";
            case TelephonyManager.NETWORK_TYPE_HSPAP:
                return "HSPAP";
            case TelephonyManager.NETWORK_TYPE_GSM:
                return "GSM";
            case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
                return "TD_SCDMA";
            case TelephonyManager.NETWORK_TYPE_IWLAN:
                return "IWLAN";
            case TelephonyManager.NETWORK_TYPE_NR:
                return "NR";
            case TelephonyManager.NETWORK_TYPE_UNKNOWN:
                return "UNKNOWN";
            default:
                // A type not listed prints as its number.
                return String.valueOf(networkType);
        }
    }

    /**
     * Sets the last change line: a cell location or a signal event, and its time.
     */
    void notifyCellChanged(final boolean location) {
        // %tT reads the long as epoch milliseconds and prints the time of day in the default time
        // zone, e.g. "last change cell 14:05:09".
        changeLine = String.format(Locale.US, "last change %s %tT", location ? "cell" : "signal", lastEventMillis);
    }

    /**
     * Adds an update to the track: 1 LTE lost, 2 base position, 3 LTE signal.
     */
    void sendUpdate(final int kind) {
        switch (kind) {
            case 1:
                addTrack("LTE lost");
                break;
            case 2:
                addTrack(String.format(Locale.US, "base %.6f %.6f", baseLatitude, baseLongitude));
                break;
            case 3:
                addTrack("LTE rsrp " + lteRsrp);
                break;
            default:
                // An unknown kind adds nothing to the track; it is only logged as an error.
                Log.e("sendUpdate", "unknown update " + kind);
                break;
        }
    }

    void sendCellUpdate(final CellUpdateSource source) {
        // This is a plain synchronous call on the caller's thread.
        callback.onCellUpdate(source);
    }

    /**
     * Posts the status notification with the tracked state.
     */
    void publishState() {
        // describe() runs once and its result fills both the short text and the big text, so the
        // expanded notification shows every line.
        final String state = describe();
        final Notification notification = new Notification.Builder(context, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setContentTitle(cellLine != null ? cellLine : "Cell")
                .setContentText(state)
                .setStyle(new Notification.BigTextStyle().bigText(state))
                .setOnlyAlertOnce(true)
                .build();
        // Reusing NOTIFICATION_ID replaces the earlier notification instead of adding another, and
        // setOnlyAlertOnce keeps the repost from alerting again.
        notificationManager.notify(NOTIFICATION_ID, notification);
    }

    /**
     * The shown lines, then the time-stamped track.
     */
    String describe() {
        final StringBuilder text = new StringBuilder();
        // The lines come in a fixed order: cell, base, signal, LTE, LTE signal, data, change.
        // Lines still null are skipped, so a tracker with no lines and no track gives an empty
        // string.
        for (String line : new String[]{cellLine, baseLine, signalLine, lteLine, lteSignalLine, dataLine, changeLine}) {
            if (line != null) text.append(line).append('\n');
        }
        // Track entries follow the lines, oldest first, one per line.
        for (String entry : track) {
            text.append(entry).append('\n');
        }
        return text.toString();
    }

    private void addTrack(final String entry) {
        // Each entry is prefixed with the current wall-clock time, e.g. "14:05:09 LTE lost".
        track.addLast(String.format(Locale.US, "%tT %s", System.currentTimeMillis(), entry));
        // Each call adds one entry, so removing one oldest entry keeps the size at TRACK_SIZE.
        if (track.size() > TRACK_SIZE) track.removeFirst();
    }
}
