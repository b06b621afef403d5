/*
 * Stand-in for usb-serial-for-android's prober (see UsbSerialDriver.kt): finds the attached devices
 * listed in a ProbeTable and makes their drivers.
 */
package com.hoho.android.usbserial.driver

import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager

/**
 * Maps a USB vendor id and product id to the driver class that serves the device.
 */
class ProbeTable {
    private val products = HashMap<Pair<Int, Int>, Class<out UsbSerialDriver>>()

    fun addProduct(vendorId: Int, productId: Int, driverClass: Class<out UsbSerialDriver>): ProbeTable {
        products[Pair(vendorId, productId)] = driverClass
        return this
    }

    fun findDriver(vendorId: Int, productId: Int): Class<out UsbSerialDriver>? =
        products[Pair(vendorId, productId)]
}

class UsbSerialProber(private val probeTable: ProbeTable) {
    /**
     * A driver for every attached device in the table, built through its (UsbDevice) constructor.
     */
    fun findAllDrivers(usbManager: UsbManager): List<UsbSerialDriver> =
        usbManager.deviceList.values.mapNotNull { probeDevice(it) }

    fun probeDevice(device: UsbDevice): UsbSerialDriver? =
        probeTable.findDriver(device.vendorId, device.productId)
            ?.getConstructor(UsbDevice::class.java)?.newInstance(device)
}
