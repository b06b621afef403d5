/*
 * Stand-in for usb-serial-for-android's CDC ACM driver (see UsbSerialDriver.kt): one port on the
 * device's CDC data interface, written with bulk transfers and read through a UsbRequest.
 */
package com.hoho.android.usbserial.driver

import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbRequest
import java.io.IOException
import java.nio.ByteBuffer
import java.util.concurrent.LinkedBlockingDeque
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

class CdcAcmSerialDriver(override val device: UsbDevice) : UsbSerialDriver {

    override val ports: List<UsbSerialPort> = listOf(CdcAcmSerialPort())

    inner class CdcAcmSerialPort : UsbSerialPort {
        private var connection: UsbDeviceConnection? = null
        private var writeEndpoint: UsbEndpoint? = null
        private var readRequest: UsbRequest? = null
        private var packetSize = 0
        // Packets taken in by the reader thread; CLOSED last once the connection ends.
        private var received = LinkedBlockingDeque<ByteArray>()

        @Suppress("DEPRECATION") // UsbRequest.queue(buffer, length) is the form API 21 has
        override fun open(connection: UsbDeviceConnection) {
            if (this.connection != null) throw IOException("Port already open")
            var readEndpoint: UsbEndpoint? = null
            for (i in 0 until device.interfaceCount) {
                val usbInterface = device.getInterface(i)
                if (!connection.claimInterface(usbInterface, true)) throw IOException("Could not claim interface $i")
                if (usbInterface.interfaceClass != UsbConstants.USB_CLASS_CDC_DATA) continue
                for (j in 0 until usbInterface.endpointCount) {
                    val endpoint = usbInterface.getEndpoint(j)
                    if (endpoint.type != UsbConstants.USB_ENDPOINT_XFER_BULK) continue
                    if (endpoint.direction == UsbConstants.USB_DIR_IN) readEndpoint = endpoint else writeEndpoint = endpoint
                }
            }
            if (readEndpoint == null || writeEndpoint == null) throw IOException("No CDC data endpoints")
            val request = UsbRequest()
            if (!request.initialize(connection, readEndpoint)) throw IOException("Could not initialize read request")
            this.connection = connection
            readRequest = request
            packetSize = readEndpoint.maxPacketSize
            val queue = LinkedBlockingDeque<ByteArray>().also { received = it }
            thread(isDaemon = true, name = "CdcAcmSerialPort read") {
                try {
                    while (true) {
                        val buffer = ByteBuffer.allocate(packetSize)
                        if (!request.queue(buffer, packetSize) || connection.requestWait() == null) break
                        if (buffer.position() > 0) queue.put(buffer.array().copyOf(buffer.position()))
                    }
                } catch (e: Exception) {
                    // the connection is gone; CLOSED below tells the reader
                }
                queue.put(CLOSED)
            }
        }

        /**
         * Reads one transfer: packets up to a short one, or, where packets run together, up to a
         * pause of [GAP_MS]. Returns 0 when nothing arrives within timeout ms.
         */
        override fun read(dest: ByteArray, timeout: Int): Int {
            if (connection == null) throw IOException("Port not open")
            var count = 0
            var wait = timeout.toLong()
            while (true) {
                val packet = received.pollFirst(wait, TimeUnit.MILLISECONDS) ?: return count
                if (packet === CLOSED || count + packet.size > dest.size) {
                    received.putFirst(packet)
                    if (count == 0 && packet === CLOSED) throw IOException("Connection closed")
                    return count
                }
                packet.copyInto(dest, count)
                count += packet.size
                if (packet.size < packetSize) return count
                // The GAP_MS wait between full packets belongs to this stub. The library's read
                // makes one transfer and returns without waiting for a pause.
                wait = GAP_MS
            }
        }

        override fun write(src: ByteArray, timeout: Int) {
            val connection = connection ?: throw IOException("Port not open")
            var offset = 0
            while (offset < src.size) {
                val written = connection.bulkTransfer(writeEndpoint, src, offset, src.size - offset, timeout)
                if (written <= 0) throw IOException("Error writing ${src.size - offset} bytes at offset $offset")
                offset += written
            }
        }

        override fun close() {
            val connection = connection ?: throw IOException("Port not open")
            this.connection = null
            readRequest?.cancel()
            readRequest?.close()
            readRequest = null
            for (i in 0 until device.interfaceCount) connection.releaseInterface(device.getInterface(i))
            connection.close()
        }
    }

    private companion object {
        val CLOSED = ByteArray(0)
        const val GAP_MS = 100L
    }
}
