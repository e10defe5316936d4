package com.example.myandroid;

/**
 * The telephony event that caused a tracker callback.
 */
enum CellUpdateSource {
    BASE, SSI, CELLINFO, DATA
}
