/*
 * Implements one family of USB serial colour-measuring devices on top of UsbDeviceCommon. connect
 * runs a fixed sequence: base connect, type check, unlock, serial number and notes, authorization,
 * version parsing, calibration slot 0, then, only on non-legacy firmware, the saved temperature
 * and calibration slot 1. Every request is a 21-byte message with the command byte at index 0, and
 * each read returns null unless the device state is IDLE. Calibration data lands in six private
 * arrays, which coefficientMap exposes per reference white. Temperatures are cached in nullable
 * fields behind fallback getters.
 */
package com.dalsatra.universalsdk.internal.device

import android.content.Context
import com.hoho.android.usbserial.driver.UsbSerialDriver
import com.dalsatra.universalsdk.DeviceState
import com.dalsatra.universalsdk.DeviceStatus
import com.dalsatra.universalsdk.DeviceType
import com.dalsatra.universalsdk.ReferenceWhite
import com.dalsatra.universalsdk.internal.DataUtils
import com.dalsatra.universalsdk.internal.OnInternalStateChangeListener
import java.io.ByteArrayOutputStream
import java.util.regex.Pattern
import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class UsbDeviceTypeA(
    context: Context,
    serialDriver: UsbSerialDriver,
    type: DeviceType
) : UsbDeviceCommon(context, serialDriver, type), IDeviceTypeA {

    /**
     * Set only in connect, and only when the firmware is not legacy, so it stays null otherwise.
     */
    private var factoryTemperatureValue: Int? = null
    /**
     * Refreshed after every requestScan call, including failed scans, and set to null when the
     * read fails.
     */
    private var fieldTemperatureValue: Int? = null

    override val factoryTemperature: Int
        get() = factoryTemperatureValue ?: INVALID_VALUE

    /**
     * Falls back to the factory value and then to INVALID_VALUE, so a device that never reported
     * any temperature yields INVALID_VALUE.
     */
    override val fieldTemperature: Int
        get() = fieldTemperatureValue ?: factoryTemperature

    /**
     * Arrays ending in 0 hold slot 0 and arrays ending in 1 hold slot 1, each written only by
     * storeCalibrationSlot.
     */
    private var calibrationX0: DoubleArray? = null
    private var calibrationY0: DoubleArray? = null
    private var calibrationZ0: DoubleArray? = null
    private var calibrationX1: DoubleArray? = null
    private var calibrationY1: DoubleArray? = null
    private var calibrationZ1: DoubleArray? = null

    override val coefficientMap: HashMap<ReferenceWhite, IDeviceTypeA.CalibrationCoefficients?>
        get() {
            // A new map is built on every access, so callers never see later changes.
            val map = HashMap<ReferenceWhite, IDeviceTypeA.CalibrationCoefficients?>()

            // A slot is left out entirely when any of its three arrays is missing, so the map can
            // be empty, for example on legacy firmware where slot 1 is never read.
            getCalibrationCoefficients(0)?.let {
                map[ReferenceWhite.D50_2] = it
            }
            getCalibrationCoefficients(1)?.let {
                map[ReferenceWhite.D65_10] = it
            }

            return map
        }

    override suspend fun connect(listener: OnInternalStateChangeListener): Boolean {
        // The steps below send commands in this order; each failure calls disconnect with a
        // specific status before returning false.
        if (!super.connect(listener)) {
            return false
        }

        if (!IDeviceTypeA.Util.isCompatible(type)) {
            disconnect(DeviceStatus.ERROR_UNSUPPORTED_DEVICE)

            return false
        }

        // unlock returns null when the state is not IDLE or the command fails.
        val unlocked = unlock()
        if (unlocked == null || unlocked == 0.toByte()) {
            disconnect(DeviceStatus.ERROR_INTERNAL)

            return false
        }

        // These reads are not checked, so a failed read stores null and connection still
        // continues.
        serialNumberValue = readSerialNumber()
        noteValue = readNotes()

        // Authorization runs on the IO dispatcher, and a false result ends the connection as
        // unauthorized.
        if (!withContext(Dispatchers.IO) { requestAuthorization() }) {
            disconnect(DeviceStatus.ERROR_UNAUTHORIZED)

            return false
        }

        // Version response has the form H<hardware>S<software>F<firmware>
        readVersion()?.let {
            // Greedy groups still match a single-marker reply, e.g. "H1.0S2.3F4.2" gives H1.0,
            // S2.3 and F4.2 after trimming each part.
            val matcher = Pattern.compile("H(\\p{ASCII}+)S(\\p{ASCII}+)F(\\p{ASCII}+)").matcher(it)
            if (matcher.matches()) {
                hardwareVersionValue = "H${matcher.group(1)?.trim() ?: ""}"
                softwareVersionValue = "S${matcher.group(2)?.trim() ?: ""}"
                firmwareVersionValue = "F${matcher.group(3)?.trim() ?: ""}"
            } else {
                // A reply in another form clears all three versions, while a null reply leaves the
                // earlier values untouched.
                hardwareVersionValue = null
                softwareVersionValue = null
                firmwareVersionValue = null
            }
        }

        readCalibrationSlot(0)?.let { storeCalibrationSlot(0, it) }

        // Version parsing runs before this check, which reads firmwareVersion.
        if (isLegacyFirmware()) {
            return true
        }

        factoryTemperatureValue = readSavedTemperature()

        readCalibrationSlot(1)?.let { storeCalibrationSlot(1, it) }

        return true
    }

    override suspend fun unlock(): Byte? {
        if (state != DeviceState.IDLE) {
            return null
        }

        // Only these four types get the unlock command; any other type reports success without
        // sending anything.
        when (type) {
            DeviceType.MINI, DeviceType.MINI2, DeviceType.PRO2, DeviceType.QC -> {}
            else -> return 1
        }

        val stream = ByteArrayOutputStream()
        DataUtils.writeBytesToStream(byteArrayOf(IDeviceTypeA.CommandTypeA.DEVICE_UNLOCK.value), stream)
        DataUtils.writeBytesToStream(IDeviceTypeB.UNLOCK_APPLICATION, stream)

        // Success is reported as 1, failure as null.
        return if (sendCommand(stream.toByteArray())) 1 else null
    }

    override suspend fun setLed(command: Byte): Boolean {
        if (state != DeviceState.IDLE) {
            return false
        }

        // Only bytes 0 and 1 are set; the remaining 19 stay zero.
        val message = ByteArray(21)

        message[0] = IDeviceTypeA.CommandTypeA.SET_LED.value
        message[1] = command

        return sendCommand(message)
    }

    override suspend fun requestScan(): IntArray? {
        if (state != DeviceState.IDLE) {
            return null
        }

        val message = ByteArray(21)

        message[0] = IDeviceTypeA.CommandTypeA.REQUEST_SCAN.value

        // Response holds four unsigned shorts; channels are taken from indices 1, 3 and 2
        val result = serialWriteWithResponse(message, 8)?.let { DataUtils.bytesToShortArray(it) }?.takeIf {
            it.size == 4
        }?.let {
            // toUShort keeps raw values above 32767 positive, e.g. a raw short of -1 becomes
            // 65535.
            intArrayOf(it[1].toUShort().toInt(), it[3].toUShort().toInt(), it[2].toUShort().toInt())
        }

        // The temperature read happens even when the scan result is null.
        fieldTemperatureValue = readAmbientTemperature()

        return result
    }

    private fun getCalibrationCoefficients(slot: Int): IDeviceTypeA.CalibrationCoefficients? {
        if (slot == 0) {
            // Each elvis return makes the whole slot null when any single axis is missing.
            return IDeviceTypeA.CalibrationCoefficients(
                calibrationX0 ?: return null,
                calibrationY0 ?: return null,
                calibrationZ0 ?: return null
            )
        } else if (slot == 1) {
            return IDeviceTypeA.CalibrationCoefficients(
                calibrationX1 ?: return null,
                calibrationY1 ?: return null,
                calibrationZ1 ?: return null
            )
        }

        return null
    }

    private fun isLegacyFirmware(): Boolean {
        return when (type) {
            DeviceType.MINI2, DeviceType.PRO2, DeviceType.QC -> {
                // Example: firmware 4.1 and 3.9 are legacy and 4.2 is not. Every other type,
                // including MINI, always counts as legacy.
                firmwareVersion.major < 4 || (firmwareVersion.major == 4 && firmwareVersion.minor <= 1)
            }

            else -> true
        }
    }

    internal suspend fun readSerialNumber(): String? {
        if (state != DeviceState.IDLE) {
            return null
        }

        val message = ByteArray(21)

        message[0] = IDeviceTypeA.CommandTypeA.READ_SERIAL.value

        // Expects a 20-byte reply and returns it as a hex string.
        return serialWriteWithResponse(message, 20)?.let { DataUtils.bytesToHexString(it) }
    }

    internal suspend fun readNotes(): String? {
        if (state != DeviceState.IDLE) {
            return null
        }

        // Same type gate as unlock; other types get null without any command being sent.
        when (type) {
            DeviceType.MINI, DeviceType.MINI2, DeviceType.PRO2, DeviceType.QC -> {}
            else -> return null
        }

        val message = ByteArray(21)

        message[0] = IDeviceTypeA.CommandTypeA.READ_NOTES.value

        return serialWriteWithResponse(message)?.let { DataUtils.bytesToString(it) }
    }

    private suspend fun readCalibrationSlot(slot: Int): ByteArray? {
        if (state != DeviceState.IDLE) {
            return null
        }

        // Slot indices are zero-based, while the command names count from 1: slot 0 maps to
        // READ_SLOT_1 and slot 1 maps to READ_SLOT_2. Any other slot yields null.
        val command = when (slot) {
            0 -> {
                IDeviceTypeA.CommandTypeA.READ_SLOT_1
            }

            1 -> {
                IDeviceTypeA.CommandTypeA.READ_SLOT_2
            }

            else -> {
                null
            }
        } ?: return null

        // The second slot is never requested from legacy firmware.
        if (command == IDeviceTypeA.CommandTypeA.READ_SLOT_2 && isLegacyFirmware()) {
            return null
        }

        val message = ByteArray(21)

        message[0] = command.value

        // The 240-byte reply length matches what storeCalibrationSlot requires.
        return serialWriteWithResponse(message, 240)
    }

    // A slot is 240 bytes: three 80-byte blocks of doubles for X, Y and Z
    private fun storeCalibrationSlot(slot: Int, response: ByteArray) {
        // A reply of any other length is silently ignored, so the earlier arrays are kept.
        if (response.size != 240) {
            return
        }

        repeat(3) { i ->
            val chunk = ByteArray(80)
            // Block i starts at offset i * 80, e.g. the Z block (i = 2) copies bytes 160 to 239.
            System.arraycopy(response, i * 80, chunk, 0, 80)
            val coefficients = DataUtils.bytesToDoubleArray(chunk)
            when (i) {
                0 -> {
                    if (slot == 0) {
                        calibrationX0 = coefficients
                    } else if (slot == 1) {
                        calibrationX1 = coefficients
                    }
                }

                1 -> {
                    if (slot == 0) {
                        calibrationY0 = coefficients
                    } else if (slot == 1) {
                        calibrationY1 = coefficients
                    }
                }

                2 -> {
                    if (slot == 0) {
                        calibrationZ0 = coefficients
                    } else if (slot == 1) {
                        calibrationZ1 = coefficients
                    }
                }
            }
        }
    }

    internal suspend fun readAmbientTemperature(): Int? {
        if (state != DeviceState.IDLE) {
            return null
        }

        if (isLegacyFirmware()) {
            return null
        }

        val message = ByteArray(21)

        message[0] = IDeviceTypeA.CommandTypeA.READ_AMBIENT_TEMPERATURE.value

        // The 2-byte reply is read as a signed short and widened to Int, so negative temperatures
        // stay negative.
        return serialWriteWithResponse(message, 2)?.let { DataUtils.bytesToShort(it).toInt() }
    }

    internal suspend fun readVersion(): String? {
        if (state != DeviceState.IDLE) {
            return null
        }

        when (type) {
            DeviceType.MINI, DeviceType.MINI2, DeviceType.PRO2, DeviceType.QC -> {}
            else -> return null
        }

        val message = ByteArray(21)

        message[0] = IDeviceTypeA.CommandTypeA.READ_VERSION.value

        return serialWriteWithResponse(message)?.let { DataUtils.bytesToString(it) }
    }

    /**
     * Same request shape and gates as readAmbientTemperature, but it issues the saved-temperature
     * command that connect stores as factoryTemperature.
     */
    internal suspend fun readSavedTemperature(): Int? {
        if (state != DeviceState.IDLE) {
            return null
        }

        if (isLegacyFirmware()) {
            return null
        }

        val message = ByteArray(21)

        message[0] = IDeviceTypeA.CommandTypeA.READ_SAVED_TEMPERATURE.value

        return serialWriteWithResponse(message, 2)?.let { DataUtils.bytesToShort(it).toInt() }
    }

    /**
     * The licence check for this device, run by [ConnectWithContextLambda].
     */
    private suspend fun CoroutineScope.requestAuthorization(): Boolean =
        suspendCoroutineUninterceptedOrReturn<Any?> {
            // The lambda receives this device and the current continuation; whatever value it
            // returns directly, or resumes with, is cast to Boolean.
            ConnectWithContextLambda(this@UsbDeviceTypeA, it).invoke(this, it)
        } as Boolean

    companion object {
        /**
         * The value factoryTemperature reports when no saved temperature is known.
         */
        private const val INVALID_VALUE = -32768
    }
}
