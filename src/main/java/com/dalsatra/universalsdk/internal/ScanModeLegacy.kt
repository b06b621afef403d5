package com.dalsatra.universalsdk.internal

import com.dalsatra.universalsdk.ScanMode

/**
 * Scan modes of the legacy scan protocol (type B firmware below 2). [byteValue] is the code the
 * legacy start-scan command sends and the legacy scan settings report: [ScanMode.legacyValue].
 */
enum class ScanModeLegacy(val byteValue: Byte) {
    NA(ScanMode.NA.legacyValue),
    M0(ScanMode.M0.legacyValue),
    M1(ScanMode.M1.legacyValue),
    M2(ScanMode.M2.legacyValue);

    companion object {
        /** The legacy mode with the code [value], or [NA]. */
        fun fromByte(value: Byte): ScanModeLegacy = entries.firstOrNull { it.byteValue == value } ?: NA

        /** The legacy mode that scans [mode], or [NA]. */
        fun fromMode(mode: ScanMode): ScanModeLegacy = fromByte(mode.legacyValue)
    }
}
