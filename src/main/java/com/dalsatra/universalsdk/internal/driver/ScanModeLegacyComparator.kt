package com.dalsatra.universalsdk.internal.driver

import com.dalsatra.universalsdk.ScanMode

import java.util.Comparator

/**
 * Comparator that compares two Universal SDK scanning modes using their [ScanMode.legacyValue] values.
 */
internal class ScanModeLegacyComparator : Comparator<ScanMode> {
    override fun compare(o1: ScanMode, o2: ScanMode): Int {
        // Orders modes by legacy value, smallest first, so sorting an array gives ascending legacy
        // order; equal legacy values compare as equal.
        return compareValues(o1.legacyValue, o2.legacyValue)
    }
}
