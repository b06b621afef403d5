package com.dalsatra.universalsdk

import android.hardware.usb.UsbDevice

/**
 * The colour-measurement device types. [value] is the code used in licences and raw measurement
 * data, [fullName] the name the device advertises over Bluetooth LE, [usbPid] its USB product id.
 */
enum class DeviceType(val value: Int, val fullName: String, val shortName: String, val usbPid: Int) {
    UNKNOWN(0, "Unknown", "unknown", 0),
    MINI(1, "Mini", "mini", 0x0001),
    MINI2(2, "Mini 2", "mini2", 0x0002),
    MINI3(3, "Mini 3", "mini3", 0x0003),
    PRO(4, "Pro", "pro", 0x0004),
    PRO2(5, "Pro 2", "pro2", 0x0005),
    QC(6, "QC", "qc", 0x0006),
    SPECTRO2(7, "Spectro 2", "spectro2", 0x0007),
    SPECTROL(8, "Spectro L", "spectroL", 0x0008);

    /**
     * Spectral and density data come from the spectral types only; basic data from every type.
     */
    fun isFeatureSupported(feature: LicenseFeature): Boolean = when (feature) {
        LicenseFeature.BASIC_DATA -> this != UNKNOWN
        LicenseFeature.SPECTRAL_DATA, LicenseFeature.DENSITY_DATA -> this in SPECTRAL_TYPES
    }

    companion object {
        private val SPECTRAL_TYPES = setOf(MINI3, SPECTRO2, SPECTROL)

        /**
         * The types a licence that lists none allows.
         */
        val ALLOWED_TYPES_DEFAULT: Set<DeviceType> = entries.filter { it != UNKNOWN }.toSet()

        fun findByInt(value: Int): DeviceType = entries.firstOrNull { it.value == value } ?: UNKNOWN

        fun findByByte(value: Byte): DeviceType = findByInt(value.toInt() and 0xFF)

        fun findByAdvertisingName(name: String?): DeviceType =
            entries.firstOrNull { it != UNKNOWN && it.fullName == name } ?: UNKNOWN

        fun findByUsbPid(device: UsbDevice): DeviceType =
            entries.firstOrNull { it != UNKNOWN && it.usbPid == device.productId } ?: UNKNOWN
    }
}
