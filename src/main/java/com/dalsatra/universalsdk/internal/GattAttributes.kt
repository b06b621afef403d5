/*
 * Holds the service and characteristic UUID strings the SDK looks up on a connected device,
 * grouped by service. Standard entries use the Bluetooth base UUID form
 * 0000xxxx-0000-1000-8000-00805f9b34fb with a 16-bit assigned number. Each sensor family uses its
 * own 128-bit base, in which only the leading field changes. All strings are lowercase, which
 * matches what java.util.UUID.toString() returns.
 */
package com.dalsatra.universalsdk.internal

/**
 * Holds no instance state, and every entry is a companion const read as GattAttributes.NAME.
 */
internal class GattAttributes {
    companion object {
        // Generic Access
        const val GENERIC_ACCESS = "00001800-0000-1000-8000-00805f9b34fb"
        const val GENERIC_DEVICE_NAME_CHARACTERISTIC = "00002a00-0000-1000-8000-00805f9b34fb"

        // Device information
        const val DEVICE_INFO_SERVICE = "0000180a-0000-1000-8000-00805f9b34fb"
        const val DEVICE_INFO_SERIAL_CHARACTERISTIC = "00002a25-0000-1000-8000-00805f9b34fb"
        const val DEVICE_INFO_FIRMWARE_CHARACTERISTIC = "00002a26-0000-1000-8000-00805f9b34fb"
        const val DEVICE_INFO_HARDWARE_CHARACTERISTIC = "00002a27-0000-1000-8000-00805f9b34fb"
        const val DEVICE_INFO_SOFTWARE_CHARACTERISTIC = "00002a28-0000-1000-8000-00805f9b34fb"
        const val DEVICE_INFO_MANUFACTURER_CHARACTERISTIC = "00002a29-0000-1000-8000-00805f9b34fb"

        // Battery
        const val BATTERY_SERVICE = "0000180f-0000-1000-8000-00805f9b34fb"
        const val BATTERY_LEVEL_CHARACTERISTIC = "00002a19-0000-1000-8000-00805f9b34fb"
        /**
         * Standard 0x2902 is the Client Characteristic Configuration descriptor, not a
         * characteristic. It sits in the Battery group, but it applies to any characteristic that
         * offers notifications or indications.
         */
        const val CLIENT_CHARACTERISTIC_CONFIGURATION = "00002902-0000-1000-8000-00805f9b34fb"

        // Color Sensor
        const val COLOR_SERVICE = "bebc4000-c4ba-e4a6-4422-dbb176d3a537"
        const val COLOR_INIT_SCAN_CHARACTERISTIC = "bebc4001-c4ba-e4a6-4422-dbb176d3a537"
        const val COLOR_DATA_CHARACTERISTIC = "bebc4002-c4ba-e4a6-4422-dbb176d3a537"
        const val COLOR_SET_LED_CHARACTERISTIC = "bebc4003-c4ba-e4a6-4422-dbb176d3a537"
        const val COLOR_USB_CONNECTION_CHARACTERISTIC = "bebc4004-c4ba-e4a6-4422-dbb176d3a537"
        const val COLOR_READY_CHARACTERISTIC = "bebc4005-c4ba-e4a6-4422-dbb176d3a537"
        const val COLOR_CALIBRATION_X_CHARACTERISTIC = "bebc400b-c4ba-e4a6-4422-dbb176d3a537"
        const val COLOR_CALIBRATION_Y_CHARACTERISTIC = "bebc400c-c4ba-e4a6-4422-dbb176d3a537"
        const val COLOR_CALIBRATION_Z_CHARACTERISTIC = "bebc400d-c4ba-e4a6-4422-dbb176d3a537"
        const val COLOR_CALIBRATION_X2_CHARACTERISTIC = "bebc400f-c4ba-e4a6-4422-dbb176d3a537"
        const val COLOR_CALIBRATION_Y2_CHARACTERISTIC = "bebc4010-c4ba-e4a6-4422-dbb176d3a537"
        const val COLOR_CALIBRATION_Z2_CHARACTERISTIC = "bebc4011-c4ba-e4a6-4422-dbb176d3a537"
        const val COLOR_CALIBRATION_X3_CHARACTERISTIC = "bebc4012-c4ba-e4a6-4422-dbb176d3a537"
        const val COLOR_CALIBRATION_Y3_CHARACTERISTIC = "bebc4013-c4ba-e4a6-4422-dbb176d3a537"
        const val COLOR_CALIBRATION_Z3_CHARACTERISTIC = "bebc4014-c4ba-e4a6-4422-dbb176d3a537"
        const val COLOR_CALIBRATION_X4_CHARACTERISTIC = "bebc4015-c4ba-e4a6-4422-dbb176d3a537"
        const val COLOR_CALIBRATION_Y4_CHARACTERISTIC = "bebc4016-c4ba-e4a6-4422-dbb176d3a537"
        const val COLOR_CALIBRATION_Z4_CHARACTERISTIC = "bebc4017-c4ba-e4a6-4422-dbb176d3a537"
        const val COLOR_CALIBRATION_I3_CHARACTERISTIC = "bebc4020-c4ba-e4a6-4422-dbb176d3a537"
        const val COLOR_CALIBRATION_I4_CHARACTERISTIC = "bebc4021-c4ba-e4a6-4422-dbb176d3a537"
        /**
         * List order is not UUID order: the serial number 400e falls between Z 400d and X2 400f,
         * and temp level 4018 comes before temp calibration 4019. Check the hex values rather than
         * a neighbouring line when adding an entry.
         */
        const val COLOR_SERIAL_NUMBER_CHARACTERISTIC = "bebc400e-c4ba-e4a6-4422-dbb176d3a537"
        const val COLOR_TEMP_CALIBRATION_CHARACTERISTIC = "bebc4019-c4ba-e4a6-4422-dbb176d3a537"
        const val COLOR_TEMP_LEVEL_CHARACTERISTIC = "bebc4018-c4ba-e4a6-4422-dbb176d3a537"
        /**
         * The tile entries 401c and 401d are listed before the notes entry 401a, though they come
         * after it numerically.
         */
        const val TILE_CALIBRATION_CHARACTERISTIC = "bebc401c-c4ba-e4a6-4422-dbb176d3a537"
        const val TILE_CALIBRATION_LAST_CHARACTERISTIC = "bebc401d-c4ba-e4a6-4422-dbb176d3a537"
        const val COLOR_NOTES_CHARACTERISTIC = "bebc401a-c4ba-e4a6-4422-dbb176d3a537"

        // Spectro Sensor
        const val SPECTRO_SERVICE = "72d51000-b0da-4368-952f-dd2a64db5b61"
        /**
         * Power state uses 1001, right after the service and outside the grouped ranges.
         */
        const val SPECTRO_POWER_STATE_CHARACTERISTIC = "72d51001-b0da-4368-952f-dd2a64db5b61"
        const val SPECTRO_SCAN_SPEC_VAR_CHARACTERISTIC = "72d51101-b0da-4368-952f-dd2a64db5b61"
        const val SPECTRO_SCAN_MODE_VAR_CHARACTERISTIC = "72d51102-b0da-4368-952f-dd2a64db5b61"
        const val SPECTRO_SCAN_TEMP_CHARACTERISTIC = "72d51103-b0da-4368-952f-dd2a64db5b61"
        const val SPECTRO_SCAN_RSNC_CHARACTERISTIC = "72d51104-b0da-4368-952f-dd2a64db5b61"
        const val SPECTRO_SCAN_TC_CHARACTERISTIC = "72d51105-b0da-4368-952f-dd2a64db5b61"
        const val SPECTRO_SCAN_SPEC_M0_CHARACTERISTIC = "72d51106-b0da-4368-952f-dd2a64db5b61"
        const val SPECTRO_SCAN_SPEC_M1_CHARACTERISTIC = "72d51107-b0da-4368-952f-dd2a64db5b61"
        const val SPECTRO_SCAN_SPEC_M2_CHARACTERISTIC = "72d51108-b0da-4368-952f-dd2a64db5b61"
        /**
         * Each group's status entry sits at the top of its range, at fe for scan and at ff for
         * color and setting, apart from its numbered members.
         */
        const val SPECTRO_SCAN_STATUS_CHARACTERISTIC = "72d511fe-b0da-4368-952f-dd2a64db5b61"
        const val SPECTRO_COLOR_XYZ_CHARACTERISTIC = "72d51201-b0da-4368-952f-dd2a64db5b61"
        const val SPECTRO_COLOR_LAB_CHARACTERISTIC = "72d51202-b0da-4368-952f-dd2a64db5b61"
        const val SPECTRO_COLOR_ILLUMINANT_CHARACTERISTIC = "72d51203-b0da-4368-952f-dd2a64db5b61"
        const val SPECTRO_COLOR_OBSERVER_CHARACTERISTIC = "72d51204-b0da-4368-952f-dd2a64db5b61"
        const val SPECTRO_COLOR_STATUS_CHARACTERISTIC = "72d512ff-b0da-4368-952f-dd2a64db5b61"
        const val SPECTRO_SETTING_KEY_CHARACTERISTIC = "72d51301-b0da-4368-952f-dd2a64db5b61"
        const val SPECTRO_SETTING_VALUE_CHARACTERISTIC = "72d51302-b0da-4368-952f-dd2a64db5b61"
        const val SPECTRO_SETTING_INDEX_CHARACTERISTIC = "72d51303-b0da-4368-952f-dd2a64db5b61"
        const val SPECTRO_SETTING_STATUS_CHARACTERISTIC = "72d513ff-b0da-4368-952f-dd2a64db5b61"
        const val SPECTRO_COMMAND_CHARACTERISTIC = "72d51f01-b0da-4368-952f-dd2a64db5b61"
    }
}
