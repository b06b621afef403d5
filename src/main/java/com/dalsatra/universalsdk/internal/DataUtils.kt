package com.dalsatra.universalsdk.internal

import java.io.OutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.charset.Charset

/**
 * Conversions between values and the bytes of device messages and raw measurement data, all
 * little endian, the byte order of the devices.
 */
internal class DataUtils {
    companion object {
        private fun buffer(size: Int): ByteBuffer = ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN)

        private fun wrap(bytes: ByteArray): ByteBuffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)

        fun booleanToBytes(value: Boolean): ByteArray = byteArrayOf(if (value) 1 else 0)

        fun bytesToBool(bytes: ByteArray): Boolean = bytes[0].toInt() != 0

        /** The first byte, or 0 for no bytes. */
        fun bytesToByte(bytes: ByteArray?): Byte = bytes?.firstOrNull() ?: 0

        fun shortToBytes(value: Short): ByteArray = buffer(Short.SIZE_BYTES).putShort(value).array()

        fun bytesToShort(bytes: ByteArray): Short = wrap(bytes).short

        /** One short per two bytes; an odd trailing byte is dropped. */
        fun bytesToShortArray(bytes: ByteArray): ShortArray = wrap(bytes).let { b -> ShortArray(bytes.size / Short.SIZE_BYTES) { b.short } }

        fun intToBytes(value: Int): ByteArray = buffer(Int.SIZE_BYTES).putInt(value).array()

        fun bytesToInt(bytes: ByteArray): Int = wrap(bytes).int

        fun longToBytes(value: Long): ByteArray = buffer(Long.SIZE_BYTES).putLong(value).array()

        fun bytesToLong(bytes: ByteArray): Long = wrap(bytes).long

        fun floatToBytes(value: Float): ByteArray = buffer(Float.SIZE_BYTES).putFloat(value).array()

        fun bytesToFloat(bytes: ByteArray): Float = wrap(bytes).float

        fun floatArrayToBytes(values: FloatArray): ByteArray =
            buffer(values.size * Float.SIZE_BYTES).apply { values.forEach { putFloat(it) } }.array()

        fun bytesToFloatArray(bytes: ByteArray): FloatArray = wrap(bytes).let { b -> FloatArray(bytes.size / Float.SIZE_BYTES) { b.float } }

        fun doubleArrayToBytes(values: DoubleArray): ByteArray =
            buffer(values.size * Double.SIZE_BYTES).apply { values.forEach { putDouble(it) } }.array()

        fun bytesToDoubleArray(bytes: ByteArray): DoubleArray = wrap(bytes).let { b -> DoubleArray(bytes.size / Double.SIZE_BYTES) { b.double } }

        /** Upper-case hex, two digits a byte. */
        fun bytesToHexString(bytes: ByteArray): String = bytes.joinToString("") { String.format("%02X", it) }

        fun bytesToString(bytes: ByteArray, charset: Charset = Charsets.UTF_8): String = String(bytes, charset)

        fun stringToBytes(value: String, charset: Charset = Charsets.UTF_8): ByteArray = value.toByteArray(charset)

        fun writeBytesToStream(bytes: ByteArray, stream: OutputStream) = stream.write(bytes)
    }
}
