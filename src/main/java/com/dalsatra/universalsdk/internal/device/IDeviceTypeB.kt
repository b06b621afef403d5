package com.dalsatra.universalsdk.internal.device

import com.dalsatra.universalsdk.CommandStatus

/**
 * Devices of type B run scans themselves and answer with a scan status byte; the type A drivers
 * build the same byte for their scans.
 */
interface IDeviceTypeB : IDeviceCommon {

    companion object {
        /** Status bit: the scan completed and its data can be read */
        const val SCAN_STATUS_COMPLETED = 0x01

        /** Status bit: ambient light reached the sensor during the scan */
        const val SCAN_STATUS_AMBIENT_LIGHT = 0x10

        /**
         * The command status of a scan status byte; null (no answer) is a timeout.
         */
        fun commandStatus(status: Byte?): CommandStatus {
            val flags = status?.toInt() ?: return CommandStatus.ERROR_TIMEOUT
            return when {
                flags and SCAN_STATUS_AMBIENT_LIGHT != 0 -> CommandStatus.ERROR_AMBIENT_LIGHT
                flags and SCAN_STATUS_COMPLETED != 0 -> CommandStatus.SUCCESS
                else -> CommandStatus.ERROR_INTERNAL
            }
        }

        fun isScanCompleted(status: Byte?): Boolean =
            status != null && status.toInt() and SCAN_STATUS_COMPLETED != 0
    }
}
