/*
 * Walks the public API in four steps and prints each outcome instead of asserting it. The steps
 * are: activate a licence, start a scanner, connect a virtual device and measure from it, and
 * decode a raw measurement into Lab, RGB and a hex colour. Each step's input comes from a system
 * property when one is set and otherwise from a built-in default. Callbacks posted to the main
 * looper run only when idle() drains it, so idle() is called after each asynchronous step. The
 * licence is deactivated at the end.
 */
package com.dalsatra.universalsdk.example

import android.os.Looper
import com.dalsatra.universalsdk.CommandStatus
import com.dalsatra.universalsdk.DeviceStatus
import com.dalsatra.universalsdk.DeviceType
import com.dalsatra.universalsdk.IColorData
import com.dalsatra.universalsdk.IDeviceCompat
import com.dalsatra.universalsdk.IDeviceScanner
import com.dalsatra.universalsdk.IMeasurementData
import com.dalsatra.universalsdk.LicenseManager
import com.dalsatra.universalsdk.MeasurementData
import com.dalsatra.universalsdk.OnDeviceResultListener
import com.dalsatra.universalsdk.ReferenceWhite
import com.dalsatra.universalsdk.ScanMode
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The library used as an app uses it, with Robolectric as the Android host. Run, not tested:
 * `bash build.sh test -Dtest=Example -Dsurefire.failIfNoSpecifiedTests=false` (see README).
 * Properties: example.options, example.signature (the licence), example.type (a DeviceType name),
 * example.raw (a measurement's Base64 raw string).
 */
@RunWith(RobolectricTestRunner::class)
class Example {
    private val context = RuntimeEnvironment.getApplication()

    /**
     * Runs everything queued on the main looper, which is how the posted scanner and device
     * callbacks get delivered here.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun run() {
        // 1. Licence
        val state = LicenseManager.activate(
            context,
            System.getProperty("example.options") ?: "u=example&d=6&d=8&f=1&f=2",
            System.getProperty("example.signature") ?: "MEUCIQCmadeUpSignatureForTheExample0000000000000000000000000000000=",
        )
        println("1. licence: state=$state types=${LicenseManager.allowedDeviceTypes} features=${LicenseManager.features}")

        // 2. Scanner
        val scanner = IDeviceScanner.create(context)
        scanner.setOnScannerStateChangeListener(object : IDeviceScanner.OnScannerStateChangeListener {
            override fun onScannerStarted(sender: IDeviceScanner) = println("2. scanner started")
            override fun onScannerStopped(sender: IDeviceScanner) = println("2. scanner stopped")
        })
        val found = mutableListOf<IDeviceCompat>()
        // start returns its state at once. Results arrive through the listener into found, and the
        // idle() that follows lets posted callbacks run before the list is printed.
        val scanState = scanner.start(object : IDeviceScanner.OnDeviceFoundListener {
            override fun onScanResult(sender: IDeviceScanner, device: IDeviceCompat) {
                found.add(device)
            }
        }, 1000)
        idle()
        println("2. scanner: start -> $scanState, devices=${found.map { "${it.type} ${it.id}" }}")

        // 3. Virtual device
        val type = DeviceType.valueOf(System.getProperty("example.type") ?: "QC")
        val device = IDeviceCompat.getVirtual(context, type)
        // A null from getVirtual skips the connect and measure step entirely.
        if (device == null) {
            println("3. virtual $type: none given (the licence does not allow it)")
        } else {
            device.connect(object : IDeviceCompat.OnDeviceStateChangeListener {
                override fun onConnected(sender: IDeviceCompat) {
                    println("3. connected: ${sender.type} serial=${sender.serialNumber}")
                    // The measurement starts inside onConnected, so it runs only after a
                    // successful connection. Its result arrives as a map from scan mode to
                    // measurement, or null.
                    sender.measure(object : OnDeviceResultListener {
                        override fun onDeviceResult(status: CommandStatus,
                                                    measurements: Map<ScanMode, IMeasurementData>?) {
                            println("3. measure: $status ${measurements?.keys}")
                        }
                    })
                }
                override fun onDisconnected(sender: IDeviceCompat, status: DeviceStatus) = println("3. disconnected: $status")
                override fun onBatteryStateChanged(sender: IDeviceCompat, newState: Int) = Unit
                override fun onExtPowerStateChanged(sender: IDeviceCompat, newState: Boolean) = Unit
            })
            // Gives the connection and measurement about a second (50 rounds of idling plus a 20
            // ms sleep) to report. Nothing waits for them beyond that.
            repeat(50) { idle(); Thread.sleep(20) }
        }

        // 4. A measurement's raw string
        val raw = System.getProperty("example.raw")
            ?: MeasurementData.Pro(0, doubleArrayOf(0.17785, 0.19976, 0.43446)).raw
        val measurement = IMeasurementData.fromRaw(raw)
        if (measurement == null) {
            println("4. raw $raw: not a measurement")
        } else {
            // Both conversions ask for D50_2. A measurement that does not provide it gives null,
            // which is printed as null.
            val lab = measurement.toColorData(ReferenceWhite.D50_2, IColorData.ColorType.CIELAB)?.value
            val rgb = measurement.toRgbValue(ReferenceWhite.D50_2)
            println("4. raw $raw: type=${measurement.deviceType} mode=${measurement.mode} " +
                "Lab(D50/2)=${lab?.joinToString { "%.2f".format(it) }} sRGB=${rgb?.joinToString()} " +
                "hex=#%06X".format((measurement.toColorInt(ReferenceWhite.D50_2) ?: 0) and 0xFFFFFF))
        }
        // Leaves LicenseManager inactive for any test that runs after this one.
        LicenseManager.deactivate()
    }
}
