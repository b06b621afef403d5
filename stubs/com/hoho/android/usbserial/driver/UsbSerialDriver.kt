/*
 * Stand-in for the usb-serial-for-android library (com.hoho.android.usbserial), which no Maven
 * repository serves: only the members this library calls, working on Android's USB host API.
 */
package com.hoho.android.usbserial.driver

import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import java.io.IOException

/**
 * A driver for one attached USB serial device and its ports.
 */
interface UsbSerialDriver {
    val device: UsbDevice
    val ports: List<UsbSerialPort>
}

/**
 * One serial port of a [UsbSerialDriver]. Timeouts are in milliseconds.
 */
interface UsbSerialPort {
    /** Claims the port's interfaces on a connection opened with UsbManager.openDevice. */
    @Throws(IOException::class)
    fun open(connection: UsbDeviceConnection)

    @Throws(IOException::class)
    fun close()

    /** Reads one transfer into dest; returns the byte count, 0 when nothing came in time. */
    @Throws(IOException::class)
    fun read(dest: ByteArray, timeout: Int): Int

    @Throws(IOException::class)
    fun write(src: ByteArray, timeout: Int)
}
