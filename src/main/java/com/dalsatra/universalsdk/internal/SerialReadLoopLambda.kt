package com.dalsatra.universalsdk.internal

import com.hoho.android.usbserial.driver.UsbSerialPort
import java.io.ByteArrayOutputStream
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Reads until at least length bytes arrive, or fails when a read times out first. It may return
 * more than length, because whole reads are kept.
 */
internal suspend fun SerialService.serialReadLoop(port: UsbSerialPort, length: Int): SerialService.SerialResponse {
    serialConnectionState = SerialService.SerialConnectionState.STATE_BUSY
    val responseBuffer = ByteArrayOutputStream()
    val packetSize = 1024
    var numBytes = 0

    try {
        // Keep reading packets until at least the requested number of bytes has arrived
        do {
            val packet = ByteArray(packetSize) { 0 }
            // Each read waits up to 10000 ms.
            val bytesRead = port.read(packet, 10000)
            // A read that times out gives no bytes, so the device has stopped answering
            if (bytesRead == 0 && numBytes < length) {
                serialConnectionState = SerialService.SerialConnectionState.STATE_IDLE
                return SerialService.SerialResponse(SerialService.SerialStatus.ERROR_INTERNAL)
            }
            withContext(Dispatchers.IO) {
                responseBuffer.write(packet, 0, bytesRead)
            }
            // For example, with length 1500, reads of 1024 and 600 bytes total 1624 and end the
            // loop.
            numBytes += bytesRead
        } while (numBytes < length)
    } catch (e: IOException) {
        serialConnectionState = SerialService.SerialConnectionState.STATE_IDLE
        val internalError = SerialService.SerialStatus.ERROR_INTERNAL
        serialErrorListener?.onSerialError(this, internalError)
        return SerialService.SerialResponse(internalError)
    }
    serialConnectionState = SerialService.SerialConnectionState.STATE_IDLE
    return SerialService.SerialResponse(SerialService.SerialStatus.SUCCESS, responseBuffer.toByteArray())
}
