package com.dalsatra.universalsdk.internal.device

import com.dalsatra.universalsdk.DeviceType
import com.dalsatra.universalsdk.ReferenceWhite
import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * Devices of type A (Mini, Mini 2, Pro, Pro 2, QC): the host switches the LEDs and takes raw
 * three-channel scans, and turns them into colour with the coefficients read from the device.
 */
interface IDeviceTypeA : IDeviceCommon {

    /**
     * Named Util, so Java callers reach these as IDeviceTypeA.Util.
     */
    companion object Util {
        /**
         * A dark scan (LEDs off) reading above this many counts on any channel means ambient
         * light reaches the sensor.
         */
        const val AMBIENT_LIGHT_THRESHOLD = 1000

        fun isCompatible(type: DeviceType): Boolean = when (type) {
            // No type here appears in IDeviceTypeB.isCompatible, so a type is never claimed by
            // both.
            DeviceType.MINI, DeviceType.MINI2, DeviceType.PRO, DeviceType.PRO2, DeviceType.QC -> true
            else -> false
        }

        /**
         * The test is strictly greater, so a channel at exactly 1000 counts passes. An empty scan
         * never reports ambient light.
         */
        fun isAmbientLightDetected(darkScan: IntArray): Boolean =
            darkScan.any { it > AMBIENT_LIGHT_THRESHOLD }
    }

    /**
     * The commands of the type A serial protocol; [value] is the first byte of a command frame.
     */
    enum class CommandTypeA(val value: Byte) {
        /**
         * Each value is the byte sent to the device, so changing one breaks the protocol.
         */
        SET_LED(0x01),
        REQUEST_SCAN(0x02),
        READ_SERIAL(0x03),
        READ_NOTES(0x04),
        READ_SLOT_1(0x05),
        READ_SLOT_2(0x06),
        READ_AMBIENT_TEMPERATURE(0x07),
        READ_SAVED_TEMPERATURE(0x08),
        READ_VERSION(0x09),
        DEVICE_UNLOCK(0x0A),
    }

    /**
     * One second-order polynomial per output (X, Y, Z) over the three raw channels r, g, b, ten
     * coefficients each in the order r*(r*c0 + g*c1 + b*c2 + c3) + g*(g*c4 + b*c5 + c6) +
     * b*(b*c7 + c8) + c9. The polynomials give percent; XYZ in the library has Y = 1 for white.
     */
    class CalibrationCoefficients(
        private val x: DoubleArray,
        private val y: DoubleArray,
        private val z: DoubleArray,
    ) {
        companion object {
            /** Stands in for XYZ values that could not be computed */
            val ERROR_ARRAY = doubleArrayOf(Double.NaN, Double.NaN, Double.NaN)
        }

        /** XYZ of a raw scan, or null when the scan or a coefficient set has the wrong size */
        fun applyToRaw(raw: IntArray): DoubleArray? {
            // Sizes are checked first, so the destructuring and c[0]..c[9] below cannot go out of
            // bounds.
            if (raw.size != 3 || listOf(x, y, z).any { it.size != 10 }) return null
            val (r, g, b) = raw.map { it.toDouble() }
            // Percent to unit scale: a polynomial result of 95.0 for Y becomes 0.95.
            return listOf(x, y, z).map { c ->
                r * (r * c[0] + g * c[1] + b * c[2] + c[3]) + g * (g * c[4] + b * c[5] + c[6]) +
                    b * (b * c[7] + c[8]) + c[9]
            }.map { it / 100 }.toDoubleArray()
        }
    }

    /**
     * Relative change of each raw channel per unit of temperature, as the device reports it.
     * Compensation scales a scan taken at tScan to what it reads at tRef.
     */
    class TemperatureCoefficients(private val coefficients: DoubleArray) {
        companion object {
            /** A temperature the device could not give */
            const val TEMPERATURE_UNKNOWN = -32768

            /** How far field and factory temperature may differ before results are flagged */
            const val TEMPERATURE_RANGE = 500

            /**
             * The coefficients for the LED group measured for [reference]. No drift figures are
             * known for these devices, so the coefficients are neutral.
             */
            @Suppress("UNUSED_PARAMETER")
            fun forDevice(device: IDeviceTypeA, reference: ReferenceWhite) =
                TemperatureCoefficients(DoubleArray(3))

            /**
             * An unknown temperature on either side is flagged. The test is strict, so 2600
             * against 2100 (difference 500) passes, while 2601 is flagged.
             */
            fun isTemperatureOutOfRange(tScan: Int, tRef: Int): Boolean =
                tScan == TEMPERATURE_UNKNOWN || tRef == TEMPERATURE_UNKNOWN || abs(tScan - tRef) > TEMPERATURE_RANGE
        }

        /** The compensated scan, or null when its size does not match the coefficients */
        fun applyToRaw(raw: IntArray, tScan: Int, tRef: Int): IntArray? {
            // forDevice yields three coefficients, so only three-channel scans get through.
            if (raw.size != coefficients.size) return null
            // A raw value of 10000 with coefficient 0.001 and tRef - tScan = 20 gives 10000 * 1.02
            // = 10200. Neutral coefficients return the scan unchanged. A NaN product makes
            // roundToInt throw, and values past the Int range clamp.
            return IntArray(raw.size) { i -> (raw[i] * (1 + coefficients[i] * (tRef - tScan))).roundToInt() }
        }
    }

    /** Calibration coefficients for each reference white the device holds */
    val coefficientMap: Map<ReferenceWhite, CalibrationCoefficients?>

    /** Temperature at which the device was calibrated */
    val factoryTemperature: Int

    /** Temperature at the latest scan */
    val fieldTemperature: Int

    /**
     * Switch the LEDs: 0x00 off, 0xFF all (group 1), 0xFE group 2
     *
     * @return true if the device took the command
     */
    suspend fun setLed(command: Byte): Boolean

    /**
     * Take one raw scan with the LEDs as they are
     *
     * @return the three raw channels, or null if the scan failed
     */
    suspend fun requestScan(): IntArray?
}
