/*
 * Receives telephony callbacks and writes decoded cell identity, base-station location and signal
 * metrics straight into the fields of a shared CellTracker, then calls its refresh, update and
 * publish methods. Location callbacks parse the text form of a GSM or CDMA location; a CDMA base
 * station gets coordinates from the raw reported values, from the tracker's lookup table, or from
 * offset-adjusted values. Signal callbacks copy the framework values, read LTE values through
 * reflected getters, and send updates when the LTE state changes. Cell-info callbacks overwrite
 * the LTE identity with the known values only. The network type stored by
 * onDataConnectionStateChanged later decides isLte in onSignalStrengthsChanged.
 */
package com.example.myandroid;

import android.os.Build;
import android.telephony.CellIdentityLte;
import android.telephony.CellInfo;
import android.telephony.CellInfoLte;
import android.telephony.CellLocation;
import android.telephony.CellSignalStrengthLte;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;
import android.util.Log;
import android.util.Pair;

import java.lang.reflect.InvocationTargetException;
import java.util.List;
import java.util.Locale;

/**
 * Listener for mobile telephony state.
 */
final class CellStateListener extends PhoneStateListener {

    /**
     * Shared mutable state: every callback reads and writes this tracker's fields directly, and
     * many steps depend on values that earlier callbacks left there.
     */
    private final CellTracker tracker;

    CellStateListener(final CellTracker tracker) {
        this.tracker = tracker;
    }

    /**
     * Processes new cell location.
     */
    @Override
    public final void onCellLocationChanged(final CellLocation cellLocation) {
        super.onCellLocationChanged(cellLocation);
        // cellLocation must be non-null, because toString is called on it before any type check.
        Log.v("onCellLocationChanged", "cellLocation " + cellLocation.toString());

        // reset base station state
        tracker.lastCellMillis = tracker.lastEventMillis = System.currentTimeMillis();
        // Integer.MAX_VALUE marks a raw coordinate as not parsed. If the CDMA string yields no
        // latitude, the coordinate check below sees this value and takes the lookup branch. A GSM
        // cell also drops any earlier CDMA location this way.
        tracker.baseLatRaw = Integer.MAX_VALUE;
        tracker.baseLonRaw = Integer.MAX_VALUE;
        tracker.hasBaseLocation = false;
        tracker.baseFixed = tracker.baseOracle = false;

        if (cellLocation instanceof GsmCellLocation) {
            final String gsmLocationString = cellLocation.toString();
            if (CellTracker.DEBUG) Log.e("onCellLocationChanged",
                    "gsmLocationString [LAC, CID, PSC]: " + gsmLocationString);
            decodeGsmLocationString(gsmLocationString);

            // update first time and on subsequent ids
            tracker.updateCellIdentity(tracker.radioType, tracker.gsmSystemId, tracker.lac, tracker.cid, true);
            // updateCellIdentity has already received the new ids, and the prev fields are updated
            // only afterwards, so this comparison is against the previous cell. resetTracking runs
            // only when the system id or LAC changed, not on a CID change alone.
            if (tracker.gsmSystemId != tracker.prevGsmSystemId || tracker.lac != tracker.prevLac) {
                tracker.resetTracking();
                tracker.prevGsmSystemId = tracker.gsmSystemId;
                tracker.prevLac = tracker.lac;
            }
            if (tracker.cid != tracker.prevCid) {
                tracker.prevCid = tracker.cid;
            }

        } else if (cellLocation instanceof CdmaCellLocation) {
            // CDMA: BS values
            final String strCdmaCellLoc = cellLocation.toString();

            // break decode leaves the try block early, skipping only the fallback TAC/CI parse.
            // Fields already assigned keep their new values, and control continues at the
            // coordinate check.
            decode:
            try {
                if (CellTracker.DEBUG) Log.e("decodeCdmaLocationStr", "cdmaLocationString " + strCdmaCellLoc);
                // An empty string skips parsing, so the raw coordinates stay at MAX_VALUE and the
                // other ids keep their previous values.
                if (strCdmaCellLoc.length() != 0) {
                    final String[] subs;
                    // Only the first character is removed, so this assumes the bracket opens the
                    // string.
                    if (strCdmaCellLoc.contains("[")) {
                        // trim off the leading [
                        subs = strCdmaCellLoc.substring(1).split(",");
                    } else {
                        subs = strCdmaCellLoc.split(",");
                    }
                    final int length = subs.length;
                    // Example: "[1234,-100,200,5,6]" splits into five fields, giving BSID 1234,
                    // raw latitude -100, raw longitude 200 and SID 5. The last field "6]" is
                    // trimmed to NID 6. With fewer than five fields nothing is assigned.
                    if (length >= 5) {
                        tracker.baseStationId = Integer.parseInt(subs[0]);
                        tracker.baseLatRaw = Integer.parseInt(subs[1]);
                        tracker.baseLonRaw = Integer.parseInt(subs[2]);
                        tracker.systemId = Integer.parseInt(subs[3]); // SID
                        String val = subs[4];
                        // trim off last character if it is a ]
                        if (val.contains("]")) {
                            val = val.substring(0, val.length() - 1);
                        }
                        tracker.networkId = Integer.parseInt(val); // NID
                        if (CellTracker.DEBUG) Log.w("decodeCdmaLocationStr", tracker.systemId + ":" + tracker.networkId + ":" + tracker.baseStationId + " (0X" + Integer.toHexString(tracker.baseStationId).toUpperCase(Locale.US) + ")  bsLatRaw " + tracker.baseLatRaw + " bsLonRaw " + tracker.baseLonRaw);
                        // Seven or more fields also carry a TAC and a CI in fields 5 and 6.
                        if (length >= 7) {
                            val = subs[5];
                            tracker.tac = Integer.parseInt(val); // TAC
                            val = subs[6];
                            // trim off last character if it is a ]
                            if (val.contains("]")) {
                                val = val.substring(0, val.length() - 1);
                            }
                            tracker.ci = Integer.parseInt(val); // CI
                            // A negative TAC or CI falls back to fields 7 and 8. That needs at
                            // least nine fields and a non-empty field 7. Example: fields "[310"
                            // and "42]" give TAC 310 and CI 42.
                            if (tracker.tac < 0 || tracker.ci < 0) {
                                // fall back to the trailing TAC, CI pair
                                if (length < 9) {
                                    break decode;
                                }
                                if (subs[7].length() == 0) {
                                    break decode;
                                }
                                val = subs[7];

                                if (val.contains("[")) {
                                    val = val.substring(1);
                                }
                                tracker.tac = Integer.parseInt(val);
                                // replace removes every ']', not only a trailing one.
                                tracker.ci = Integer.parseInt(subs[8].replace("]", ""));
                            }
                            if (CellTracker.DEBUG)
                                Log.w("decodeCdmaLocationStr", "TAC " + tracker.tac + " (0X" + Integer.toHexString(tracker.tac).toUpperCase(Locale.US) + ") CI " + tracker.ci + " (0X" + Integer.toHexString(tracker.ci).toUpperCase(Locale.US) + ")");
                        }
                    }
                }
            } catch (NumberFormatException nfe) {
                // A parse error stops at the failing field. Earlier fields keep their new values
                // and later ones keep their previous values. If the latitude parse was never
                // reached, baseLatRaw stays MAX_VALUE.
                Log.e("decodeCdmaLocationStr", "FAILED PARSING " + nfe);
            } catch (StringIndexOutOfBoundsException sioobe) {
                Log.e("decodeCdmaLocationStr", "StringIndexOutOfBounds " + sioobe);
            } catch (ArrayIndexOutOfBoundsException aioobe) {
                Log.e("decodeCdmaLocationStr", "ArrayIndexOutOfBounds " + aioobe);
            }

            // 1296000 is 90 × 3600 × 4 and 2592000 is 180 × 3600 × 4. Coordinates in this range
            // are used as reported, so both baseFixed and baseOracle are false.
            if (tracker.baseLatRaw >= -1296000 && tracker.baseLatRaw <= 1296000
                    && tracker.baseLonRaw >= -2592000 && tracker.baseLonRaw <= 2592000) {
                // within +-90 / +-180 degrees in quarter arc seconds
                tracker.baseLatitude = CellTracker.toDegrees(tracker.baseLatRaw);
                tracker.baseLongitude = CellTracker.toDegrees(tracker.baseLonRaw);
                tracker.hasBaseLocation = true;
                tracker.baseFixed = tracker.baseOracle = false;
                if (CellTracker.DEBUG) {
                    Log.w("onCellLocationChanged", "bsLatRaw " + tracker.baseLatRaw + " bsLonRaw " + tracker.baseLonRaw);
                }
            } else if (tracker.baseLatRaw == 0 || tracker.baseLatRaw == Integer.MAX_VALUE) {
                // no usable raw location, try the lookup table
                if (tracker.lookupMode != 0) {
                    // Only runs when lookupMode is non-zero, and the lookup is keyed by SID, NID
                    // and BSID.
                    final Pair<Double, Double> location = tracker.lookupTable.lookup(tracker.systemId, tracker.networkId, tracker.baseStationId);
                    tracker.baseLatitude = location.first;
                    tracker.baseLongitude = location.second;
                    // A zero in either coordinate counts as no result. The latitude and longitude
                    // fields are still overwritten, but hasBaseLocation stays false.
                    if (tracker.baseLatitude != 0.0 && tracker.baseLongitude != 0.0) {
                        tracker.hasBaseLocation = tracker.baseOracle = true;
                        tracker.baseFixed = false;
                        if (CellTracker.DEBUG) {
                            Log.w("onCellLocationChanged", " bsLatTable " + tracker.baseLatitude + " bsLonTable " + tracker.baseLongitude);
                        }
                    }
                }
            } else if (CellTracker.LAT_OFFSET != 0.0 && CellTracker.LON_OFFSET != 0.0) {
                // Reached when the raw values are out of range but not the MAX_VALUE marker, and
                // only when both offsets are non-zero. Otherwise no base location is set.
                // Coordinates derived here are flagged baseFixed.
                final Pair<Integer, Integer> adjusted = CellTracker.adjustCoordinates(tracker.baseLatRaw, tracker.baseLonRaw, CellTracker.LAT_OFFSET, CellTracker.LON_OFFSET);
                final int bsLatAdjusted = adjusted.first;
                final int bsLonAdjusted = adjusted.second;
                if (CellTracker.DEBUG) Log.w("onCellLocationChanged", " bsLatAdjusted " + bsLatAdjusted + " bsLonAdjusted " + bsLonAdjusted);
                tracker.baseLatitude = CellTracker.toDegrees(bsLatAdjusted);
                tracker.baseLongitude = CellTracker.toDegrees(bsLonAdjusted);
                tracker.hasBaseLocation = tracker.baseFixed = true;
                tracker.baseOracle = false;
                if (CellTracker.DEBUG) Log.w("onCellLocationChanged", " bsLatitude " + tracker.baseLatitude + " bsLongitude " + tracker.baseLongitude);
            }
            if (CellTracker.DEBUG) {
                Log.w("onCellLocationChanged", "bBase...Flag: " + tracker.hasBaseLocation + " bBase...Fixed: " + tracker.baseFixed + " bBase...Oracle: " + tracker.baseOracle);
            }

            // The band is computed before delta, so delta compares the new band with prevBand from
            // the previous call.
            tracker.band = tracker.computeBand(tracker.baseStationId);

            // update first time and on subsequent ids
            if (!(tracker.systemId == tracker.prevSystemId
                    && tracker.networkId == tracker.prevNetworkId)) {
                // A new system or network resets delta to 0. If the system and BSID are both
                // unchanged, delta keeps its previous value.
                tracker.delta = 0;
            } else if (tracker.baseStationId != tracker.prevBaseStationId) {
                // The XOR holds the differing bits of the old and new BSID, and the mask clears
                // the 4-bit nibble at position (4 - level) * 4. Delta is computed only when the
                // IDs differ in that nibble alone. Example: level 2 gives mask 0xF00. For 0x1234
                // and 0x1534 the XOR is 0x0700, the masked result is 0, and delta is computed.
                if ((~(0xF << ((4 - tracker.level) * 4)) & (tracker.baseStationId ^ tracker.prevBaseStationId)) == 0) {
                    tracker.delta = tracker.band - tracker.prevBand;
                    // Changes of -1, 0 or +1 trigger nothing. Example: band 5 after band 2 gives
                    // delta 3, which calls onBandUp.
                    if (tracker.delta < -1) {
                        tracker.onBandDown();
                    } else if (tracker.delta > 1) {
                        tracker.onBandUp();
                    }
                } else {
                    tracker.delta = 0;
                }
            }
            // Unlike the GSM path, this call passes false as its last argument.
            tracker.updateCellIdentity(tracker.radioType, tracker.systemId, tracker.networkId, tracker.baseStationId, false);
            // resetTracking runs after delta has been computed against the old ids. The prev
            // fields are updated after it, so the next call compares against this cell.
            if (tracker.systemId != tracker.prevSystemId || tracker.networkId != tracker.prevNetworkId) {
                tracker.resetTracking();
                tracker.prevSystemId = tracker.systemId;
                tracker.prevNetworkId = tracker.networkId;
            }
            if (tracker.baseStationId != tracker.prevBaseStationId) {
                tracker.prevBaseStationId = tracker.baseStationId;
            }
            // prevBand is updated last so the next call's delta starts from this band.
            if (tracker.band != tracker.prevBand) {
                tracker.prevBand = tracker.band;
            }
        } else {
            // Other location classes return before any notification, but the reset of the
            // base-location state above has already taken effect.
            Log.e("onCellLocationChanged", "ERROR not GSM or CDMA class " + cellLocation.getClass());
            return;
        }

        // Common tail for both GSM and CDMA.
        tracker.notifyCellChanged(true);

        if (tracker.hasBaseLocation) {
            // Sent only when one of the CDMA branches produced a base location.
            tracker.sendUpdate(2);
        }

        // Recomputed on both paths. The GSM path does not assign baseStationId, so there the band
        // comes from whatever value that field already holds.
        tracker.band = tracker.computeBand(tracker.baseStationId);

        tracker.updateBaseLocation(tracker.hasBaseLocation, tracker.band);

        // Needs both the compile-time switch and a registered callback.
        if (CellTracker.CALLBACKS_ENABLED && tracker.callback != null) {
            tracker.sendCellUpdate(CellUpdateSource.BASE);
        }

        if (tracker.notifyEnabled) {
            tracker.publishState();
        }
    }

    /**
     * Parses a GSM location string "[LAC,CID,PSC]".
     */
    private void decodeGsmLocationString(final String gsmLocationString) {
        // An empty string is ignored, and every tracker field keeps its value.
        if (gsmLocationString.length() != 0) {
            // The first and last characters are stripped whether or not they are brackets. A
            // one-character string throws StringIndexOutOfBoundsException, which is caught below.
            try {
                // trim off the enclosing brackets
                final String[] subs = gsmLocationString.substring(1, gsmLocationString.length() - 1).split(",");
                // With fewer than three fields nothing is assigned.
                if (subs.length >= 3) {
                    tracker.lac = Integer.parseInt(subs[0]);
                    tracker.longCid = Integer.parseInt(subs[1]);
                    // A CID of -1 means unknown, so the derived CID and RNC are both set to -1 as
                    // well.
                    if (tracker.longCid != -1) {
                        // low 16 bits are the cell id, the upper bits the RNC
                        tracker.cid = tracker.longCid & 0xFFFF;
                        tracker.rnc = tracker.longCid >>> 16;
                    } else {
                        tracker.cid = -1;
                        tracker.rnc = -1;
                    }
                    tracker.psc = Integer.parseInt(subs[2]);
                    if (CellTracker.DEBUG) Log.w("decodeGsmLocationString",
                            "RNC " + tracker.rnc + " CID " + tracker.cid + " LAC " + tracker.lac + " PSC " + tracker.psc);
                }
            } catch (NumberFormatException nfe) {
                // Fields parsed before the failing one keep their new values, for example lac when
                // the CID is not a number.
                Log.e("decodeGsmLocationString", "FAILED PARSING " + nfe);
            } catch (StringIndexOutOfBoundsException sioobe) {
                Log.e("decodeGsmLocationString", "StringIndexOutOfBounds " + sioobe);
            } catch (IndexOutOfBoundsException ioobe) {
                Log.e("decodeGsmLocationString", "ArrayIndexOutOfBounds " + ioobe);
            }
        }
    }

    /**
     * Process a new signal strength.
     */
    @Override
    public final void onSignalStrengthsChanged(final SignalStrength signalStrength) {
        super.onSignalStrengthsChanged(signalStrength);
        // lastEventMillis is shared with the other callbacks, while lastSignalMillis tracks only
        // this one.
        tracker.lastEventMillis = tracker.lastSignalMillis = System.currentTimeMillis();
        Log.v("onSignalStrengthsChanged", "signalStrengths " + signalStrength);

        tracker.isGsm = signalStrength.isGsm();
        // prevIsGsm is only compared for logging here and is not updated by this method.
        if (tracker.isGsm != tracker.prevIsGsm) {
            if (CellTracker.DEBUG) Log.i("onSignalStrengthsChanged", "bIsGsmOrLte " + tracker.isGsm + " bPhoneGsmFlag " + tracker.prevIsGsm);
        }

        final String signalStrengthString = signalStrength.toString();
        if (CellTracker.DEBUG) {
            Log.w("onSignalStrengthsChanged", signalStrengthString);
        }

        // assign basics across GSM, CDMA and EVDO
        tracker.gsmSignal = signalStrength.getGsmSignalStrength();
        tracker.gsmBer = signalStrength.getGsmBitErrorRate();
        // These values are copied on every call, whatever the current network type.
        tracker.cdmaDbm = signalStrength.getCdmaDbm();
        tracker.cdmaEcio = signalStrength.getCdmaEcio();
        tracker.evdoDbm = signalStrength.getEvdoDbm();
        tracker.evdoSnr = signalStrength.getEvdoSnr();
        tracker.evdoEcio = signalStrength.getEvdoEcio();

        // LTE values through reflected getters
        try {
            // Each reflected getter is optional and skipped when null. The result is unboxed to
            // int. A throw from any getter skips the remaining ones, which keep their previous
            // values.
            if (tracker.ssMethod != null) tracker.lteSignalStrength = (int) tracker.ssMethod.invoke(signalStrength);
            if (tracker.rsrpMethod != null) tracker.lteRsrp = (int) tracker.rsrpMethod.invoke(signalStrength);
            if (tracker.rsrqMethod != null) tracker.lteRsrq = (int) tracker.rsrqMethod.invoke(signalStrength);
            if (tracker.rssnrMethod != null) tracker.lteRssnr = (int) tracker.rssnrMethod.invoke(signalStrength);
            if (tracker.cqiMethod != null) tracker.lteCqi = (int) tracker.cqiMethod.invoke(signalStrength);
            if (CellTracker.DEBUG) Log.w("extractSignalStrengthLte", "SS: " + tracker.lteSignalStrength + " RSRP: " + tracker.lteRsrp + " RSRQ: " + tracker.lteRsrq + " RSSNR: " + tracker.lteRssnr + " CQI: " + tracker.lteCqi);
        } catch (SecurityException e) {
            Log.e("extractSignalStrengthLte", "SecurityException " + e);
        } catch (InvocationTargetException e) {
            Log.e("extractSignalStrengthLte", "InvocationTargetException " + e);
        } catch (IllegalAccessException e) {
            Log.e("extractSignalStrengthLte", "IllegalAccessException " + e);
        } catch (IllegalArgumentException e) {
            Log.e("extractSignalStrengthLte", "IllegalArgumentException " + e);
        } catch (Exception e) {
            // The catch-all also covers a ClassCastException or NullPointerException from the
            // unboxing cast.
            Log.e("extractSignalStrengthLte", "Exception " + e);
        }
        // isLte depends on the network type last stored by onDataConnectionStateChanged, not on
        // the signal values just read.
        tracker.isLte = tracker.dataNetworkType == TelephonyManager.NETWORK_TYPE_LTE;
        Log.e("onSignalStrengthsChanged", "bIsLte " + tracker.isLte);

        // The signal and network state are refreshed before notifyCellChanged, so the notification
        // sees the new values.
        tracker.refreshSignal();
        tracker.refreshNetworkState();
        tracker.notifyCellChanged(false);

        if (CellTracker.CALLBACKS_ENABLED && tracker.callback != null) {
            tracker.sendCellUpdate(CellUpdateSource.SSI);
        }

        // LTE sends update 3 on every call. Leaving LTE sends update 1 once. Other transitions
        // send nothing.
        if (tracker.isLte) {
            tracker.sendUpdate(3);
        } else if (tracker.wasLte) {
            tracker.sendUpdate(1);
        } // else GSM->GSM or CDMA->CDMA

        // Stored after the check so the next call can detect a transition. Example: LTE, LTE, GSM,
        // GSM sends 3, 3, 1 and then nothing.
        tracker.wasLte = tracker.isLte;

        if (tracker.notifyEnabled) {
            tracker.publishState();
        }
    }

    // CellInfo needs API 17
    @Override
    public final void onCellInfoChanged(final List<CellInfo> cellInfos) {
        Log.v("onCellInfoChanged", String.valueOf(cellInfos));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            // A null list is ignored, and a size other than one is only logged. Entries are
            // handled in order, so a later LTE entry overwrites the tracker fields set by an
            // earlier one.
            if (cellInfos != null) {
                final int size = cellInfos.size();
                if (size != 1) {
                    Log.e("onCellInfoChanged", "size " + size);
                }
                for (CellInfo cellInfo : cellInfos) {
                    if (cellInfo != null) {
                        // Both reflected methods must be present. The int read from the cell info
                        // is passed back to the setter on the same object. A failure is only
                        // logged, and LTE handling continues.
                        if (tracker.timestampGetter != null && tracker.timestampSetter != null) {
                            try {
                                final int reported = (int) tracker.timestampGetter.invoke(cellInfo);
                                tracker.timestampSetter.invoke(cellInfo, reported);
                            } catch (SecurityException e) {
                                Log.e("getTimeStampType", "SecurityException " + e);
                            } catch (InvocationTargetException e) {
                                Log.e("getTimeStampType", "InvocationTargetException " + e);
                            } catch (IllegalAccessException e) {
                                Log.e("getTimeStampType", "IllegalAccessException " + e);
                            } catch (IllegalArgumentException e) {
                                Log.e("getTimeStampType", "IllegalArgumentException " + e);
                            } catch (Exception e) {
                                Log.e("getTimeStampType", "Exception " + e);
                            }
                        }
                        if (cellInfo instanceof CellInfoLte) {
                            final CellInfoLte cellInfoLte = (CellInfoLte) cellInfo;

                            // LTE info
                            final CellIdentityLte cellIdentityLte = cellInfoLte.getCellIdentity();
                            int mcc;
                            int mnc;
                            int tac;
                            int ci;
                            int pci;
                            mcc = cellIdentityLte.getMcc();
                            // Integer.MAX_VALUE is the framework's "unavailable" value, normalised
                            // to -1 for each identity field.
                            if (mcc == Integer.MAX_VALUE) mcc = -1;
                            mnc = cellIdentityLte.getMnc();
                            if (mnc == Integer.MAX_VALUE) mnc = -1;
                            tac = cellIdentityLte.getTac();
                            if (tac == Integer.MAX_VALUE) tac = -1;
                            ci = cellIdentityLte.getCi();
                            if (ci == Integer.MAX_VALUE) ci = -1;
                            pci = cellIdentityLte.getPci();
                            if (pci == Integer.MAX_VALUE) pci = -1;
                            // The error-level log fires when any of MCC, MNC, TAC or CI is
                            // unknown. PCI is not part of this check.
                            if (mcc == -1 || mnc == -1 || tac == -1 || ci == -1) {
                                Log.e("CellInfoLte", "mMCC " + mcc + " mMNC " + mnc + " mTAC " + tac + " mCI " + ci + " mPCI " + pci);
                            } else {
                                Log.w("CellInfoLte", "mMCC " + mcc + " mMNC " + mnc + " mTAC " + tac + " mCI " + ci + " mPCI " + pci);
                            }
                            // Only known values overwrite the tracker, so an unknown field keeps
                            // what an earlier callback stored, such as a TAC from the CDMA parse.
                            if (mcc != -1) tracker.mcc = mcc;
                            if (mnc != -1) tracker.mnc = mnc;
                            if (tac != -1) tracker.tac = tac;

                            if (ci != -1) {
                                tracker.ci = ci;
                            }
                            if (pci != -1) tracker.pci = pci;
                            // Called only after all five identity fields have been applied.
                            tracker.updateLteIdentity();

                            final CellSignalStrengthLte cellSignalStrengthLte = cellInfoLte.getCellSignalStrength();
                            if (CellTracker.DEBUG) Log.e("onCellInfoChanged", cellSignalStrengthLte.toString());
                            tracker.timingAdvance = cellSignalStrengthLte.getTimingAdvance();
                            // timingAdvance comes from the getter, while lteTa is filled
                            // separately from the string parse below.
                            if (tracker.timingAdvance == Integer.MAX_VALUE) tracker.timingAdvance = -1;
                            parseSignalStrengthLte(cellSignalStrengthLte.toString());

                            // Refreshed after the string parse so the refresh uses the new
                            // metrics, and the callback is sent after that.
                            tracker.refreshLteSignal();

                            if (CellTracker.CALLBACKS_ENABLED && tracker.callback != null) {
                                tracker.sendCellUpdate(CellUpdateSource.CELLINFO);
                            }
                        } else {
                            // Non-LTE entries are only logged.
                            Log.e("onCellInfoChanged", "CellInfo is class " + cellInfo.getClass());
                        }
                    }
                }
            }
        }
    }

    // Parses the space separated key=value pairs of a CellSignalStrengthLte string
    private void parseSignalStrengthLte(final String stateString) {
        // An empty string leaves every LTE metric unchanged.
        if (stateString.length() != 0) {
            try {
                // Example: "ss=20 rsrp=-95 rsrq=-8" sets the signal strength to 20, RSRP to -95
                // and RSRQ to -8. Tokens without '=' are skipped.
                final String[] subs = stateString.split(" ");
                for (String sub : subs) {
                    if (sub.contains("=")) {
                        final String[] keyval = sub.split("=");
                        // "ta=" splits into a single element, because split drops trailing empty
                        // strings, so it is logged rather than parsed.
                        if (keyval.length < 2) {
                            Log.e("decodeSignalStrengthLteString", "not key=value: " + sub);
                        } else {
                            switch (keyval[0]) {
                                case "ss":
                                    tracker.lteSignalStrength = Integer.parseInt(keyval[1]);
                                    // Integer.MAX_VALUE becomes -1, the same unknown marker used
                                    // for the identity fields.
                                    if (tracker.lteSignalStrength == Integer.MAX_VALUE) tracker.lteSignalStrength = -1;
                                    break;
                                case "rsrp":
                                    tracker.lteRsrp = Integer.parseInt(keyval[1]);
                                    if (tracker.lteRsrp == Integer.MAX_VALUE) tracker.lteRsrp = -1;
                                    break;
                                case "rsrq":
                                    tracker.lteRsrq = Integer.parseInt(keyval[1]);
                                    if (tracker.lteRsrq == Integer.MAX_VALUE) tracker.lteRsrq = -1;
                                    break;
                                case "rssnr":
                                    tracker.lteRssnr = Integer.parseInt(keyval[1]);
                                    if (tracker.lteRssnr == Integer.MAX_VALUE) tracker.lteRssnr = -1;
                                    break;
                                case "cqi":
                                    tracker.lteCqi = Integer.parseInt(keyval[1]);
                                    if (tracker.lteCqi == Integer.MAX_VALUE) tracker.lteCqi = -1;
                                    else if (tracker.lteCqi != -1) {
                                        Log.e("decodeSignalStrengthLteString", "CQI: " + tracker.lteCqi);
                                    }
                                    break;
                                case "ta":
                                    tracker.lteTa = Integer.parseInt(keyval[1]);
                                    if (tracker.lteTa == Integer.MAX_VALUE) tracker.lteTa = -1;
                                    else Log.e("decodeSignalStrengthLteString", "TA: " + tracker.lteTa);
                                    break;
                                default:
                                    Log.e("decodeSignalStrengthLteString", "Unknown " + sub);
                                    break;
                            }
                        }
                    }
                }
            } catch (NumberFormatException nfe) {
                // A bad number stops the loop, so later keys keep their previous values.
                Log.e("decodeSignalStrengthLteString", "NumberFormatException " + nfe);
            } catch (StringIndexOutOfBoundsException sioobe) {
                Log.e("decodeSignalStrengthLteString", "StringIndexOutOfBounds " + sioobe);
            } catch (ArrayIndexOutOfBoundsException aioobe) {
                Log.e("decodeSignalStrengthLteString", "ArrayIndexOutOfBoundsException " + aioobe);
            }
            if (CellTracker.DEBUG)
                Log.w("decodeSignalStrengthLteString", "SS: " + tracker.lteSignalStrength + " RSRP: " + tracker.lteRsrp + " RSRQ: " + tracker.lteRsrq + " RSSNR: " + tracker.lteRssnr + " CQI: " + tracker.lteCqi + " TA: " + tracker.lteTa);
        }
    }

    /**
     * Processes a new data activity direction.
     */
    @Override
    public final void onDataActivity(final int direction) {
        // Only logs, with the connection state stored by onDataConnectionStateChanged. With DEBUG
        // off this method does nothing.
        switch (direction) {
            // The logged state is the one stored by the last onDataConnectionStateChanged. Any
            // direction value outside these four matches no case.
            case TelephonyManager.DATA_ACTIVITY_NONE:
                final String msgNone = "DATA_ACTIVITY_NONE " + tracker.dataConnectionState;
                if (tracker.dataConnectionState == TelephonyManager.DATA_CONNECTED) {
                    if (CellTracker.DEBUG) Log.i("onDataActivity", msgNone);
                } else if (CellTracker.DEBUG) Log.w("onDataActivity", msgNone);
                break;
            case TelephonyManager.DATA_ACTIVITY_IN:
                final String msgIn = "DATA_ACTIVITY_IN " + tracker.dataConnectionState;
                if (tracker.dataConnectionState == TelephonyManager.DATA_CONNECTED) {
                    if (CellTracker.DEBUG) Log.i("onDataActivity", msgIn);
                } else if (CellTracker.DEBUG) Log.w("onDataActivity", msgIn);
                break;
            case TelephonyManager.DATA_ACTIVITY_OUT:
                final String msgOut = "DATA_ACTIVITY_OUT " + tracker.dataConnectionState;
                if (tracker.dataConnectionState == TelephonyManager.DATA_CONNECTED) {
                    if (CellTracker.DEBUG) Log.i("onDataActivity", msgOut);
                } else if (CellTracker.DEBUG) Log.w("onDataActivity", msgOut);
                break;
            case TelephonyManager.DATA_ACTIVITY_INOUT:
                final String msgInOut = "DATA_ACTIVITY_INOUT " + tracker.dataConnectionState;
                if (tracker.dataConnectionState == TelephonyManager.DATA_CONNECTED) {
                    if (CellTracker.DEBUG) Log.i("onDataActivity", msgInOut);
                } else if (CellTracker.DEBUG) Log.w("onDataActivity", msgInOut);
                break;
        }
    }

    /**
     * Processes a change of the data connection state and network type.
     */
    @Override
    public final void onDataConnectionStateChanged(final int state, final int networkType) {
        super.onDataConnectionStateChanged(state, networkType);
        // lastEventMillis is shared with the other callbacks, while lastDataMillis tracks only
        // this one.
        tracker.lastEventMillis = tracker.lastDataMillis = System.currentTimeMillis();

        // Stored first. onSignalStrengthsChanged later derives isLte from this type, and
        // onDataActivity logs this state.
        tracker.dataNetworkType = networkType;
        tracker.dataConnectionState = state;
        final String dataStateString = "DATA " + CellTracker.dataConnectionStateName(state) + " " + tracker.networkTypeName(networkType);

        // Stays 0 for states other than connected or disconnected, and for network types not
        // listed. It is -1 whenever the mapping is off.
        int stateInfo = 0;
        if (CellTracker.DATA_STATE_MAPPING) {
            if (state == TelephonyManager.DATA_CONNECTED) {
                switch (networkType) {
                    case TelephonyManager.NETWORK_TYPE_EVDO_A:
                        stateInfo = 6;
                        break;
                    case TelephonyManager.NETWORK_TYPE_1xRTT:
                        stateInfo = 3;
                        break;
                    case TelephonyManager.NETWORK_TYPE_LTE:
                        stateInfo = 91;
                        break;
                    case TelephonyManager.NETWORK_TYPE_EHRPD:
                        stateInfo = 90;
                        break;
                    default:
                        break;
                }
            } else if (state == TelephonyManager.DATA_DISCONNECTED) {
                switch (networkType) {
                    case TelephonyManager.NETWORK_TYPE_EVDO_A:
                        stateInfo = 4;
                        break;
                    case TelephonyManager.NETWORK_TYPE_1xRTT:
                        stateInfo = 1;
                        break;
                    case TelephonyManager.NETWORK_TYPE_LTE:
                        stateInfo = 86;
                        break;
                    case TelephonyManager.NETWORK_TYPE_EHRPD:
                        stateInfo = 94;
                        break;
                    default:
                        break;
                }
            }
        } else {
            stateInfo = -1;
        }
        // logDataState therefore receives 0, -1 or one of the listed codes.
        tracker.logDataState(dataStateString, stateInfo);
        if (CellTracker.DEBUG) Log.w("onDataConnectionState", dataStateString);

        // A non-LTE type clears the five LTE metrics to -1. isLte is only raised here, and it is
        // lowered when onSignalStrengthsChanged next recomputes it.
        if (tracker.dataNetworkType != TelephonyManager.NETWORK_TYPE_LTE) {
            tracker.lteSignalStrength = tracker.lteRsrp = tracker.lteRsrq = tracker.lteRssnr = tracker.lteCqi = -1;
        } else {
            tracker.isLte = true;
        }

        if (CellTracker.CALLBACKS_ENABLED && tracker.callback != null) {
            tracker.sendCellUpdate(CellUpdateSource.DATA);
        }

        // Published before the three refresh calls below run.
        if (tracker.notifyEnabled) {
            tracker.publishState();
        }

        tracker.refreshNetworkState();
        tracker.updateLteIdentity();
        tracker.refreshLteSignal();
    }
}
