/*
 * Sends bytes to a USB serial port with a 10000 ms timeout, keeping the service in STATE_BUSY
 * until the write returns or throws.
 */
package com.dalsatra.universalsdk.internal

import com.hoho.android.usbserial.driver.UsbSerialPort
import java.io.IOException

internal suspend fun SerialService.portWrite(port: UsbSerialPort, value: ByteArray): SerialService.SerialResponse {
    serialConnectionState = SerialService.SerialConnectionState.STATE_BUSY
    try {
        port.write(value, 10000)
    } catch (e: IOException) {
        // Returns to idle before notifying, so an IOException never leaves the service busy; only
        // this path calls the error listener.
        serialConnectionState = SerialService.SerialConnectionState.STATE_IDLE
        val internalError = SerialService.SerialStatus.ERROR_INTERNAL
        serialErrorListener?.onSerialError(this, internalError)
        return SerialService.SerialResponse(internalError)
    }
    serialConnectionState = SerialService.SerialConnectionState.STATE_IDLE
    return SerialService.SerialResponse(SerialService.SerialStatus.SUCCESS)
}
