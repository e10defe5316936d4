package com.example.myandroid;

import android.util.Pair;

import java.util.HashMap;
import java.util.Map;

/**
 * Base station positions keyed by SID, NID and BSID, in degrees.
 */
final class LookupTable {

    private final Map<String, Pair<Double, Double>> positions = new HashMap<>();

    private static String key(final int sid, final int nid, final int bsid) {
        return sid + ":" + nid + ":" + bsid;
    }

    /**
     * Returns (latitude, longitude) of the station, or (0.0, 0.0) when it is not held.
     */
    Pair<Double, Double> lookup(final int sid, final int nid, final int bsid) {
        final Pair<Double, Double> position = positions.get(key(sid, nid, bsid));
        return position != null ? position : new Pair<>(0.0, 0.0);
    }

    void put(final int sid, final int nid, final int bsid, final double latitude, final double longitude) {
        positions.put(key(sid, nid, bsid), new Pair<>(latitude, longitude));
    }
}
