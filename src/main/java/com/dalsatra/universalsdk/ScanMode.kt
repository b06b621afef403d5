package com.dalsatra.universalsdk

/**
 * The measurement modes of ISO 13655: M0 (no filter), M1 (D50, with UV), M2 (UV cut); NA where no
 * mode applies. [byteValue] is the code in raw measurement data, [legacyValue] the code of the
 * legacy scan protocol.
 */
enum class ScanMode(val byteValue: Byte, val legacyValue: Byte, val fullName: String) {
    M0(0, 1, "M0"),
    M1(1, 2, "M1"),
    M2(2, 4, "M2"),
    NA(-1, 0, "N/A");

    companion object {
        /** The mode with the raw code [value], or [NA]. */
        fun fromByte(value: Byte): ScanMode = entries.firstOrNull { it.byteValue == value } ?: NA

        /** The mode with the legacy code [value], or [NA]. */
        fun fromLegacy(value: Byte): ScanMode = entries.firstOrNull { it.legacyValue == value } ?: NA
    }
}
