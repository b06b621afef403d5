package com.dalsatra.universalsdk.internal

import android.app.Service
import android.content.Context
import android.content.Intent
import android.hardware.usb.UsbManager
import android.os.Binder
import android.os.IBinder
import android.util.Log
import com.hoho.android.usbserial.driver.UsbSerialDriver
import com.hoho.android.usbserial.driver.UsbSerialPort
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.IOException

/**
 * Bound service that holds the open serial port of a USB device. Writes go through [portWrite],
 * reads through [serialReadLoop]; a failed one reports to the serial error listener.
 */
class SerialService : Service() {

    enum class SerialStatus { SUCCESS, ERROR_INTERNAL }

    enum class SerialConnectionState { STATE_DISCONNECTED, STATE_IDLE, STATE_BUSY }

    class SerialResponse(val status: SerialStatus, val bytes: ByteArray? = null)

    interface OnSerialErrorListener {
        fun onSerialError(sender: SerialService, status: SerialStatus) {
            Log.e(TAG, "Serial error ${status.name}")
        }
    }

    inner class LocalBinder : Binder() {
        val service: SerialService
            get() = this@SerialService
    }

    private val binder = LocalBinder()
    private var port: UsbSerialPort? = null
    private var errorListener: OnSerialErrorListener? = null

    var serialConnectionState = SerialConnectionState.STATE_DISCONNECTED

    val serialErrorListener: OnSerialErrorListener?
        get() = errorListener

    fun setSerialErrorListener(listener: OnSerialErrorListener?) {
        errorListener = listener
    }

    override fun onBind(intent: Intent?): IBinder = binder

    override fun onDestroy() {
        disconnect()
        super.onDestroy()
    }

    /**
     * Opens the driver's first port on a new connection to its device
     */
    fun connect(driver: UsbSerialDriver): SerialStatus {
        if (port != null) disconnect()
        val usbManager = getSystemService(Context.USB_SERVICE) as UsbManager? ?: return SerialStatus.ERROR_INTERNAL
        val connection = usbManager.openDevice(driver.device) ?: return SerialStatus.ERROR_INTERNAL
        val newPort = driver.ports.firstOrNull()
        try {
            newPort?.open(connection) ?: throw IOException("Driver has no port")
        } catch (e: IOException) {
            Log.e(TAG, "Could not open serial port", e)
            connection.close()
            return SerialStatus.ERROR_INTERNAL
        }
        port = newPort
        serialConnectionState = SerialConnectionState.STATE_IDLE
        return SerialStatus.SUCCESS
    }

    fun disconnect() {
        errorListener = null
        try {
            port?.close()
        } catch (e: IOException) {
            Log.w(TAG, "Exception when closing serial port")
        }
        port = null
        serialConnectionState = SerialConnectionState.STATE_DISCONNECTED
    }

    suspend fun writeRaw(bytes: ByteArray): SerialResponse = withContext(Dispatchers.IO) {
        port?.let { portWrite(it, bytes) } ?: SerialResponse(SerialStatus.ERROR_INTERNAL)
    }

    /**
     * Reads at least length bytes, or one transfer when length is 0
     */
    suspend fun readRaw(length: Int): SerialResponse = withContext(Dispatchers.IO) {
        port?.let { serialReadLoop(it, length) } ?: SerialResponse(SerialStatus.ERROR_INTERNAL)
    }

    companion object {
        private const val TAG = "SerialService"
    }
}
