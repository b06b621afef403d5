/*
 * Models one colour measurement per device family by packing its fields into a fixed-length byte
 * record, which is exposed as a NO_WRAP Base64 string in raw and rebuilt by each class's fromRaw.
 * There are three record layouts. Pro holds three doubles in 26 bytes, QC holds two sets of three
 * doubles plus integer temperatures and flags in 60 bytes, and Spectro2 holds a 31-band spectrum
 * with float temperatures and a scan mode in 137 bytes. Each layout starts with the device type
 * byte and the status byte, and every other class reuses one of these three, so its fromRaw
 * returns an instance of the base class. Colour requests go to ColorData for the fixed-reference
 * layouts and to SpectralData for the spectral one.
 */
package com.dalsatra.universalsdk

import android.util.Base64

import androidx.annotation.Size

import com.dalsatra.universalsdk.internal.DataUtils.Companion.booleanToBytes
import com.dalsatra.universalsdk.internal.DataUtils.Companion.bytesToDoubleArray
import com.dalsatra.universalsdk.internal.DataUtils.Companion.bytesToFloat
import com.dalsatra.universalsdk.internal.DataUtils.Companion.bytesToFloatArray
import com.dalsatra.universalsdk.internal.DataUtils.Companion.bytesToInt
import com.dalsatra.universalsdk.internal.DataUtils.Companion.doubleArrayToBytes
import com.dalsatra.universalsdk.internal.DataUtils.Companion.floatToBytes
import com.dalsatra.universalsdk.internal.DataUtils.Companion.intToBytes

class MeasurementData {

    /**
     * Layout of the 26-byte record: byte 0 is the device type, byte 1 the status, and bytes 2 to
     * 25 the three doubles of scanData at 8 bytes each. The scan mode is fixed to M2, and every
     * temperature, tile, spectral and density value is null.
     */
    open class Pro(status: Byte, @Size(3) scanData: DoubleArray, deviceType: DeviceType = DeviceType.PRO) : IMeasurementData {

        final override val deviceType: DeviceType
        final override val status: Byte
        final override val mode: ScanMode
        private val bytes: ByteArray
        final override val raw: String

        init {
            this.deviceType = deviceType

            this.status = status
            this.mode = ScanMode.M2

            this.bytes = ByteArray(26) { 0 }
            // Keeps the low 8 bits of the device type value; fromRaw reads this byte back and
            // resolves it with DeviceType.findByByte.
            this.bytes[0] = (deviceType.value and 0xFF).toByte()
            this.bytes[1] = status
            // scanData must encode to at most 24 bytes, because a longer array makes copyInto
            // throw IndexOutOfBoundsException; a shorter one leaves trailing zero bytes.
            doubleArrayToBytes(scanData).copyInto(this.bytes, 2)

            // raw is computed once from the finished buffer, so it reflects only the constructor
            // arguments.
            this.raw = this.bytes.toBase64()
        }

        override val tScan: Float?
            get() = null

        override val tRef: Float?
            get() = null

        override val tCompEnabled: Boolean?
            get() = null

        override val tileEnabled: Boolean?
            get() = null

        override val tReal: Boolean?
            get() = null

        override val tileDelta: Double?
            get() = null

        override val spectralData: ISpectralData?
            get() = null

        override fun toDensityData(status: DensityStatus): IDensityData? {
            return null
        }

        override fun providesColor(reference: ReferenceWhite): Boolean {
            // The stored doubles are served only as the D50 2-degree reference; any other white
            // gives false, and toColorData then returns null.
            return reference == ReferenceWhite.D50_2
        }

        override fun toColorData(reference: ReferenceWhite, type: IColorData.ColorType): IColorData? {
            if (!providesColor(reference)) return null

            // Slices the 24 scan bytes back out of the record instead of keeping scanData, so a
            // Pro rebuilt by fromRaw answers the same way as the original.
            val d50Bytes = bytes.copyOfRange(2, 26)

            // The doubles are wrapped with the requested reference and the fixed M2 mode, and
            // convertTo turns them into the requested colour type.
            return ColorData(bytesToDoubleArray(d50Bytes), reference, mode).convertTo(type)
        }

        companion object {

            fun fromRaw(raw: String): IMeasurementData? {
                try {
                    val bytes = Base64.decode(raw, Base64.NO_WRAP) ?: return null

                    // Any decoded length other than 26 is rejected, so a QC or Spectro2 raw string
                    // passed here gives null instead of being misread.
                    if (bytes.size != 26) return null

                    val status = bytes[1]
                    val deviceType = bytes[0]
                    val scanBytes = bytes.copyOfRange(2, 26)

                    // Always builds a Pro, even for a MINI record; the device type survives only
                    // as the deviceType value.
                    return Pro(status, bytesToDoubleArray(scanBytes), DeviceType.findByByte(deviceType))
                } catch (ex: IllegalArgumentException) {
                    // Base64.decode throws IllegalArgumentException for malformed input, which
                    // becomes a null result; other exceptions are not caught here.
                    ex.printStackTrace()
                    return null
                }
            }
        }

    }

    /*
        Sub-classes Pro as the binary structure is the same
     */
    class Mini(status: Byte, @Size(3) scanData: DoubleArray) : Pro(status, scanData, DeviceType.MINI) {
        /**
         * Mini differs from Pro only in the device type byte it writes. Its fromRaw returns a Pro
         * and accepts any 26-byte record, whatever its device type byte.
         */
        companion object {
            fun fromRaw(raw: String): IMeasurementData? {
                return Pro.fromRaw(raw)
            }
        }
    }

    /*
        Sub-classes QC as the binary structure is the same
     */
    class Mini2(
        status: Byte,
        scanDataA: DoubleArray,
        scanDataB: DoubleArray,
        tRefInteger: Int,
        tScanInteger: Int,
        tCompEnabled: Boolean,
        ) : QC(status, scanDataA, scanDataB, tRefInteger, tScanInteger, tCompEnabled, false, deviceType = DeviceType.MINI2) {

        /**
         * Mini2 passes false as tileEnabled, so byte 11 of its record is zero. It reports
         * tileEnabled and tileDelta as null instead of the QC values, even after setTileDelta.
         */
        override val tileEnabled: Boolean?
            get() = null

        override val tileDelta: Double?
            get() = null

        companion object {
            fun fromRaw(raw: String): IMeasurementData? {
                // Returns a plain QC, whose tileEnabled is read from byte 11 and whose tileDelta
                // is not forced to null.
                return QC.fromRaw(raw)
            }
        }
    }

    /*
        Sub-classes Spectro2 as the binary structure is the same
     */
    class Mini3(
        status: Byte,
        scanBytes: ByteArray,
        tRef: Float,
        tScan: Float,
        tCompEnabled: Boolean,
        tileEnabled: Boolean,
    ) : Spectro2(status, scanBytes, ScanMode.M2, tRef, tScan, tCompEnabled, tileEnabled, DeviceType.MINI3) {
        /**
         * Mini3 always records scan mode M2. fromRaw returns a Spectro2 that uses the mode byte
         * stored in the record.
         */
        companion object {
            fun fromRaw(raw: String): IMeasurementData? {
                return Spectro2.fromRaw(raw)
            }
        }
    }

    /*
        Sub-classes QC as the binary structure is the same
     */
    class Pro2(
        status: Byte,
        scanDataA: DoubleArray,
        scanDataB: DoubleArray,
        tRefInteger: Int,
        tScanInteger: Int,
        tCompEnabled: Boolean,
        ) : QC(status, scanDataA, scanDataB, tRefInteger, tScanInteger, tCompEnabled, false, deviceType = DeviceType.PRO2) {

        /**
         * Same overrides as Mini2; only the device type byte differs.
         */
        override val tileEnabled: Boolean?
            get() = null

        override val tileDelta: Double?
            get() = null

        companion object {
            fun fromRaw(raw: String): IMeasurementData? {
                return QC.fromRaw(raw)
            }
        }
    }

    /**
     * Layout of the 60-byte record: byte 0 is the device type and byte 1 the status. Bytes 2 to 5
     * hold tRef and 6 to 9 hold tScan as integers, byte 10 the compensation flag and byte 11 the
     * tile flag. Bytes 12 to 35 hold the D50 2-degree doubles and bytes 36 to 59 the D65 10-degree
     * doubles.
     */
    open class QC(
        status: Byte,
        scanDataA: DoubleArray,
        scanDataB: DoubleArray,
        tRefInteger: Int,
        tScanInteger: Int,
        tCompEnabled: Boolean,
        tileEnabled: Boolean,
        deviceType: DeviceType = DeviceType.QC
    ) : IMeasurementData {

        final override val deviceType: DeviceType
        final override val status: Byte
        final override val mode: ScanMode
        final override val tRef: Float?
        final override val tScan: Float?
        final override val tReal: Boolean?
        final override val tCompEnabled: Boolean?
        override val tileEnabled: Boolean? = tileEnabled

        private val bytes: ByteArray
        final override val raw: String

        /**
         * Holds the tile delta set after construction through setTileDelta. It is not part of the
         * bytes, so raw does not carry it and an object rebuilt by fromRaw reports null.
         */
        private var tileDeltaValue: Double? = null

        init {
            this.deviceType = deviceType

            this.status = status
            this.mode = ScanMode.M2

            this.bytes = ByteArray(60) { 0 }
            this.bytes[0] = (deviceType.value and 0xFF).toByte()
            this.bytes[1] = status
            intToBytes(tRefInteger).copyInto(this.bytes, 2)
            intToBytes(tScanInteger).copyInto(this.bytes, 6)
            booleanToBytes(tCompEnabled).copyInto(this.bytes, 10)
            booleanToBytes(tileEnabled).copyInto(this.bytes, 11)
            doubleArrayToBytes(scanDataA).copyInto(this.bytes, 12)
            doubleArrayToBytes(scanDataB).copyInto(this.bytes, 36)

            this.raw = this.bytes.toBase64()

            // The integer temperatures are exposed as floats, for example tRefInteger 25 gives
            // tRef 25.0, and tReal is false for this layout.
            this.tRef = tRefInteger.toFloat()
            this.tScan = tScanInteger.toFloat()
            this.tReal = false

            this.tCompEnabled = tCompEnabled
        }

        override val tileDelta: Double?
            get() = tileDeltaValue

        internal fun setTileDelta(delta: Double) {
            tileDeltaValue = delta
        }

        override val spectralData: ISpectralData?
            get() = null

        override fun toDensityData(status: DensityStatus): IDensityData? {
            return null
        }

        override fun providesColor(reference: ReferenceWhite): Boolean {
            return reference == ReferenceWhite.D50_2 || reference == ReferenceWhite.D65_10
        }

        override fun toColorData(reference: ReferenceWhite, type: IColorData.ColorType): IColorData? {
            // D50 2-degree reads the first double block and D65 10-degree the second, matching
            // providesColor; any other reference returns null.
            val colorBytes = when(reference) {
                ReferenceWhite.D50_2 -> bytes.copyOfRange(12, 36)
                ReferenceWhite.D65_10 -> bytes.copyOfRange(36, 60)
                else -> null
            } ?: return null

            return ColorData(bytesToDoubleArray(colorBytes), reference, mode).convertTo(type)
        }
        companion object {
            fun fromRaw(raw: String): IMeasurementData? {
                try {
                    val bytes = Base64.decode(raw, Base64.NO_WRAP) ?: return null

                    // Only an exact 60-byte record is accepted.
                    if (bytes.size != 60) return null

                    val deviceType = bytes[0]
                    val status = bytes[1]
                    val tRefBytes = bytes.copyOfRange(2, 6)
                    val tScanBytes = bytes.copyOfRange(6, 10)
                    // A flag byte decodes as true only when positive: a stored 1 gives true, while
                    // 0 or any value from 0x80 up, which is negative as a Kotlin Byte, gives
                    // false.
                    val tCompEnabledBytes = bytes[10]
                    val tileEnabledBytes = bytes[11]
                    val scanBytesA = bytes.copyOfRange(12, 36)
                    val scanBytesB = bytes.copyOfRange(36, 60)

                    // Always returns a QC whatever the stored device type, so Mini2 and Pro2
                    // records come back as QC instances.
                    return QC(
                        status,
                        bytesToDoubleArray(scanBytesA),
                        bytesToDoubleArray(scanBytesB),
                        bytesToInt(tRefBytes),
                        bytesToInt(tScanBytes),
                        tCompEnabledBytes > 0,
                        tileEnabledBytes > 0,
                        DeviceType.findByByte(deviceType),
                    )
                } catch (ex: IllegalArgumentException) {
                    ex.printStackTrace()
                    return null
                }
            }
        }
    }

    /**
     * Unlike Mini3, SpectroL passes its scan mode through. fromRaw returns a Spectro2.
     */
    class SpectroL(
        status: Byte,
        scanBytes: ByteArray,
        mode: ScanMode,
        tRef: Float,
        tScan: Float,
        tCompEnabled: Boolean,
        tileEnabled: Boolean,
    ) : Spectro2(status, scanBytes, mode, tRef, tScan, tCompEnabled, tileEnabled, DeviceType.SPECTROL) {
        companion object {
            fun fromRaw(raw: String): IMeasurementData? {
                return Spectro2.fromRaw(raw)
            }
        }
    }

    /**
     * Layout of the 137-byte record: byte 0 is the device type and byte 1 the status. Bytes 2 to 5
     * hold tRef and 6 to 9 hold tScan as floats, bytes 10 and 11 the compensation and tile flags,
     * and byte 12 the scan mode. Bytes 13 to 136 hold the 124 scan bytes, matching 31 bands at
     * four bytes each.
     */
    open class Spectro2(
        status: Byte,
        scanBytes: ByteArray,
        mode: ScanMode,
        tRef: Float,
        tScan: Float,
        tCompEnabled: Boolean,
        tileEnabled: Boolean,
        deviceType: DeviceType = DeviceType.SPECTRO2
    ) : IMeasurementData {

        final override val deviceType: DeviceType
        final override val status: Byte
        final override val mode: ScanMode
        final override val tRef: Float
        final override val tScan: Float
        final override val tCompEnabled: Boolean
        final override val tileEnabled: Boolean

        private val bytes: ByteArray
        private val spectrum: SpectralData
        final override val raw: String
        /**
         * tReal is true for this layout and its subclasses, unlike QC, where it is false.
         */
        override val tReal: Boolean? = true

        private var tileDeltaValue: Double? = null

        init {
            this.deviceType = deviceType
            this.status = status
            this.mode = mode

            this.bytes = ByteArray(137) { 0 }

            this.bytes[0] = (deviceType.value and 0xFF).toByte()
            this.bytes[1] = status
            floatToBytes(tRef).copyInto(this.bytes, 2)
            floatToBytes(tScan).copyInto(this.bytes, 6)
            booleanToBytes(tCompEnabled).copyInto(this.bytes, 10)
            booleanToBytes(tileEnabled).copyInto(this.bytes, 11)

            this.bytes[12] = mode.byteValue

            // scanBytes longer than 124 bytes makes copyInto throw IndexOutOfBoundsException. The
            // spectrum below is built from scanBytes itself, not from this copy.
            scanBytes.copyInto(this.bytes, 13)

            // 31 bands from 400 nm to 700 nm in 10 nm steps
            val wavelengths = IntArray(31)
            for (i in 0 until 31) wavelengths[i] = 400 + (i * 10)
            // values comes straight from scanBytes, so its length depends on the caller, while
            // wavelengths always has 31 entries.
            val values = bytesToFloatArray(scanBytes)

            this.spectrum = SpectralData(wavelengths, values, mode)

            this.raw = this.bytes.toBase64()

            this.tRef = tRef
            this.tScan = tScan
            this.tCompEnabled = tCompEnabled
            this.tileEnabled = tileEnabled
        }

        override val tileDelta: Double?
            get() = tileDeltaValue

        internal fun setTileDelta(delta: Double) {
            tileDeltaValue = delta
        }

        /**
         * The spectrum is exposed only when providesSpectral allows it, and density likewise only
         * under providesDensity.
         */
        override val spectralData: ISpectralData?
            get() = if (providesSpectral) spectrum else null

        override fun toDensityData(status: DensityStatus): IDensityData? {
            return if (providesDensity) spectrum.toDensityData(status) else null
        }

        /**
         * Every reference except NONE is served, because colour is computed from the spectrum
         * rather than from stored fixed-reference values.
         */
        override fun providesColor(reference: ReferenceWhite): Boolean {
            return reference != ReferenceWhite.NONE
        }

        override fun toColorData(reference: ReferenceWhite, type: IColorData.ColorType): IColorData? {
            if (!providesColor(reference)) return null

            return spectrum.toColorData(reference, type)
        }


        companion object {
            fun fromRaw(raw: String): IMeasurementData? {
                try {
                    val bytes = Base64.decode(raw, Base64.NO_WRAP) ?: return null

                    // Only an exact 137-byte record is accepted.
                    if (bytes.size != 137) return null

                    val deviceType = bytes[0]
                    val status = bytes[1]
                    val tRefBytes = bytes.copyOfRange(2, 6)
                    val tScanBytes = bytes.copyOfRange(6, 10)
                    val tCompEnabledBytes = bytes[10]
                    val tileEnabledBytes = bytes[11]
                    // If ScanMode.fromByte or DeviceType.findByByte throws
                    // IllegalArgumentException, it is caught below and the result is null.
                    val mode = bytes[12]
                    val scanBytes = bytes.copyOfRange(13, 137)

                    // Always returns a Spectro2, so Mini3 and SpectroL records come back as
                    // Spectro2 instances with their device type byte kept.
                    return Spectro2(
                        status,
                        scanBytes,
                        ScanMode.fromByte(mode),
                        bytesToFloat(tRefBytes),
                        bytesToFloat(tScanBytes),
                        tCompEnabledBytes > 0,
                        tileEnabledBytes > 0,
                        DeviceType.findByByte(deviceType),
                    )
                } catch (ex: IllegalArgumentException) {
                    ex.printStackTrace()
                    return null
                }
            }
        }
    }

    companion object Util {
        /**
         * NO_WRAP keeps raw on one line with no trailing newline, matching the NO_WRAP flag that
         * every fromRaw decodes with.
         */
        fun ByteArray.toBase64(): String {
            return Base64.encodeToString(this, Base64.NO_WRAP)
        }
    }
}
