package com.dalsatra.universalsdk.internal.device

import android.content.Context
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import com.dalsatra.universalsdk.DeviceType
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowUsbManager
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter.from
import java.io.IOException
import java.lang.reflect.Proxy
import kotlin.concurrent.thread

/**
 * Test stand-in for a USB colour-measurement device (no hardware): a CDC data interface attached to
 * Robolectric's UsbManager that answers each serial command with [reply]'s bytes, over the
 * connection the library opens. A type A command is a 21-byte frame (its unlock frame aside), a
 * type B command one write. Its bulk IN endpoint sends one byte per packet, because Robolectric's
 * UsbRequest completes only when full. Needs @Config(shadows = [UsbDeviceStandIn.Manager::class]).
 */
internal class UsbDeviceStandIn(val type: DeviceType, private val reply: (ByteArray) -> ByteArray?) {
    val device: UsbDevice
    /** When set, the device answers nothing more and drops off the bus at its next command. */
    @Volatile var unplugged = false

    init {
        val data = UsbInterface(1, 0, null, UsbConstants.USB_CLASS_CDC_DATA, 0, 0)
        // Max packet sizes are 1 byte for IN and 64 for OUT; a 1-byte IN packet lets each reply
        // byte complete a request.
        data.setEndpoints(arrayOf(UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 1, 0),
            UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)))
        val configuration = UsbConfiguration(1, null, 0, 50)
        configuration.setInterfaces(arrayOf(data))
        // Primitive classes are needed for callConstructor to match UsbDevice's constructor
        // signature.
        val bool = Boolean::class.javaPrimitiveType!!
        val int = Int::class.javaPrimitiveType!!
        val serialReader = Class.forName("android.hardware.usb.IUsbSerialReader")
        // The device reports vendor 0x2AF6 and its type's PID. The serial reader proxy answers
        // every call with null.
        device = ReflectionHelpers.callConstructor(UsbDevice::class.java,
            from(String::class.java, "/dev/bus/usb/001/002"), from(int, 0x2AF6), from(int, type.usbPid),
            from(int, UsbConstants.USB_CLASS_COMM), from(int, 0), from(int, 0),
            from(String::class.java, null), from(String::class.java, type.fullName), from(String::class.java, "1.0"),
            from(Array<UsbConfiguration>::class.java, arrayOf(configuration)),
            from(serialReader, Proxy.newProxyInstance(serialReader.classLoader, arrayOf(serialReader)) { _, _, _ -> null }),
            from(bool, false), from(bool, false), from(bool, false), from(bool, false), from(bool, false))
    }

    fun attach(hasPermission: Boolean = true): UsbDeviceStandIn {
        attached = this
        val usbManager = RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE) as UsbManager
        shadowOf(usbManager).addOrUpdateUsbDevice(device, hasPermission)
        return this
    }

    private fun serve(connection: UsbDeviceConnection) {
        val usb = shadowOf(connection)
        thread(isDaemon = true, name = "UsbDeviceStandIn") {
            // Robolectric makes the outgoing pipe when the library claims the interface
            while (ReflectionHelpers.getField<Any?>(usb, "outgoingDataPipedInputStream") == null) Thread.sleep(5)
            val commands = usb.outgoingDataStream
            val buffer = ByteArray(1024)
            while (true) {
                // An IOException ends serving, the same as end of stream.
                val length = try { commands.read(buffer) } catch (e: IOException) { -1 }
                // unplugged is checked after the read, so the command read then gets no answer.
                if (length < 0 || unplugged) break
                var offset = 0
                // Splits one read into commands: type B takes the whole read, a type A unlock
                // takes 1 + UNLOCK_APPLICATION.size bytes, and any other type A command takes 21.
                // coerceAtMost keeps a short tail in range, so 30 bytes split as 21 then 9.
                while (offset < length) {
                    val size = when {
                        IDeviceTypeB.isCompatible(type) -> length - offset
                        buffer[offset] == IDeviceTypeA.CommandTypeA.DEVICE_UNLOCK.value -> 1 + IDeviceTypeB.UNLOCK_APPLICATION.size
                        else -> 21
                    }.coerceAtMost(length - offset)
                    // A null reply writes nothing back.
                    reply(buffer.copyOfRange(offset, offset + size))?.let { usb.writeIncomingData(it) }
                    offset += size
                }
            }
        }
    }

    /** Robolectric's UsbManager, with the attached stand-in serving every connection opened to it. */
    @Implements(UsbManager::class)
    class Manager : ShadowUsbManager() {
        @Implementation
        override fun openDevice(device: UsbDevice?): UsbDeviceConnection? =
            super.openDevice(device).also { connection -> attached?.takeIf { it.device == device }?.serve(connection) }
    }

    companion object {
        @Volatile var attached: UsbDeviceStandIn? = null
    }
}
