/*
 * Extends the common virtual device with LED control, scans that return three integers, and fixed
 * calibration and temperature data. Each command runs only from IDLE, passes through
 * BUSY_RUNNING_COMMAND for a short delay and returns to IDLE, which emits two state events.
 * setLed(-1) picks a random row of sampleScanTable into currentData, and requestScan returns that
 * row while the last LED command is nonzero, or zeros otherwise. connect adds a compatibility
 * check and seeds the battery queue with the current level, which is 90 if nothing has been queued
 * yet.
 */
package com.dalsatra.universalsdk.internal.device

import android.content.Context
import com.dalsatra.universalsdk.DeviceState
import com.dalsatra.universalsdk.DeviceStatus
import com.dalsatra.universalsdk.DeviceType
import com.dalsatra.universalsdk.ReferenceWhite
import com.dalsatra.universalsdk.internal.OnInternalStateChangeListener
import kotlinx.coroutines.delay

// Device Type A Mock:
class VirtualDeviceTypeA(context: Context, type: DeviceType) :
    VirtualDeviceCommon(context, type),
    IDeviceTypeA {
    /**
     * Stays 0 until setLed succeeds, so scans before that return zeros.
     */
    private var ledCommand: Byte = 0
    /**
     * Keeps the last random row across later LED commands other than -1, so setLed(-1) and then
     * setLed(1) still scan that row.
     */
    private var currentData: IntArray = intArrayOf(0, 0, 0)

    companion object {
        // Sample scan values, one of which is picked at random when the LED command is -1
        private val sampleScanTable: ArrayList<IntArray> = arrayListOf(
            intArrayOf(45441, 55948, 24783),
            intArrayOf(2367, 2518, 1270),
            intArrayOf(3677, 4134, 1973),
            intArrayOf(12315, 14949, 6552),
            intArrayOf(11151, 13613, 6154),
            intArrayOf(29434, 36153, 16250),
            intArrayOf(3671, 3673, 2920),
            intArrayOf(7704, 9986, 10676),
            intArrayOf(7091, 12083, 3527),
            intArrayOf(7080, 12090, 2882),
            intArrayOf(33681, 41476, 2892),
            intArrayOf(24641, 22457, 2691),
            intArrayOf(8505, 7472, 2860),
            intArrayOf(10758, 7211, 2062),
        )
    }

    /**
     * Rebuilt on every read; the D65_10 entry is present only for MINI2, PRO2 and QC, so other
     * types map only D50_2.
     */
    override val coefficientMap: HashMap<ReferenceWhite, IDeviceTypeA.CalibrationCoefficients>
        get() {
            return hashMapOf<ReferenceWhite, IDeviceTypeA.CalibrationCoefficients>().apply {
                getCoefficients(0)?.let{ this.set(ReferenceWhite.D50_2, it) }
                getCoefficients(1)?.let{ this.set(ReferenceWhite.D65_10, it) }
            }
        }
    /**
     * 1400 for MINI2, PRO2 and QC; every other type reports TEMPERATURE_UNKNOWN.
     */
    override val factoryTemperature: Int
        get() =
            when (type) {
                DeviceType.MINI2 -> 1400
                DeviceType.PRO2 -> 1400
                DeviceType.QC -> 1400
                else -> IDeviceTypeA.TemperatureCoefficients.TEMPERATURE_UNKNOWN
            }

    /**
     * Mirrors factoryTemperature, so both properties always read the same value.
     */
    override val fieldTemperature: Int
        get() = factoryTemperature

    override suspend fun connect(listener: OnInternalStateChangeListener): Boolean {
        // The base connect fails only when the device is busy, and in that case this returns
        // before any further state change.
        if (!super.connect(listener)) {
            return false
        }
        // By now the base connect has already reported IDLE, so an incompatible type emits IDLE
        // and then DISCONNECTED with ERROR_UNSUPPORTED_DEVICE.
        if (!IDeviceTypeA.Util.isCompatible(type)) {
            disconnect(DeviceStatus.ERROR_UNSUPPORTED_DEVICE)
            return false
        }
        // Save initial battery state:
        batteryQueue.add(batteryLevel)
        // A short busy cycle that reports BUSY_RUNNING_COMMAND and then IDLE, as the real commands
        // do.
        updateState(DeviceState.BUSY_RUNNING_COMMAND, DeviceStatus.SUCCESS)
        delay(10) // Simulated processing time
        updateState(DeviceState.IDLE, DeviceStatus.SUCCESS)
        return true
    }

    override suspend fun setLed(command: Byte): Boolean {
        // Rejected while disconnected or busy, without storing the command.
        if (state != DeviceState.IDLE) {
            return false
        }
        ledCommand = command
        // Compares as an Int because the command is a Byte; only -1 changes the scan data.
        if (ledCommand.toInt() == -1) {
            currentData = sampleScanTable.random()
        }
        updateState(DeviceState.BUSY_RUNNING_COMMAND, DeviceStatus.SUCCESS)
        delay(10) // Simulated processing time
        updateState(DeviceState.IDLE, DeviceStatus.SUCCESS)
        return true
    }

    override suspend fun requestScan(): IntArray? {
        // Returns null rather than zeros when the device is disconnected or busy, so callers can
        // tell a rejected scan from a dark one.
        if (state != DeviceState.IDLE) {
            return null
        }
        updateState(DeviceState.BUSY_RUNNING_COMMAND, DeviceStatus.SUCCESS)
        delay(500) // Simulated processing time

        updateState(DeviceState.IDLE, DeviceStatus.SUCCESS)
        // For example, after setLed(-1) picks {2367, 2518, 1270}, scans return that row until
        // setLed(0), which makes them return {0, 0, 0}.
        return if (ledCommand.toInt() != 0) {
            currentData
        } else {
            intArrayOf(0, 0, 0)
        }
    }

    /**
     * Index 0 gives D50_2 coefficients for every type and index 1 gives D65_10 only for MINI2,
     * PRO2 and QC; any other index or type returns null. Each array holds ten values, one array
     * per channel.
     */
    fun getCoefficients(referenceWhiteIndex: Int): IDeviceTypeA.CalibrationCoefficients? {
        return when (referenceWhiteIndex) {
            // D50_2:
            0 ->
                IDeviceTypeA.CalibrationCoefficients(
                    doubleArrayOf(0.0, 0.0, 0.0, 0.00213224522541245, 0.0, 0.0, 8.11736721250909E-6, 0.0, -0.000272280034174677, -1.79046426830256),
                    doubleArrayOf(0.0, 0.0, 0.0, 0.000141506219974922, 0.0, 0.0, 0.00164173291295305, 0.0, -0.000168644484721946, -1.28115156384186),
                    doubleArrayOf(0.0, 0.0, 0.0, -9.11497134537012E-5, 0.0, 0.0, 6.6430041664037E-5, 0.0, 0.00300764036379232, -1.23432871884095),
                )
            // D65_10:
           1 -> {
               // Other types get null here, which leaves D65_10 out of coefficientMap.
               if (type == DeviceType.MINI2 || type == DeviceType.PRO2 || type == DeviceType.QC) {
                   IDeviceTypeA.CalibrationCoefficients(
                       doubleArrayOf(0.0, 0.0, 0.0, 0.00162967634640304, 0.0, 0.0, 0.00025774194302474, 0.0, 5.97716210963895E-6, -1.64116591627512),
                       doubleArrayOf(0.0, 0.0, 0.0, -6.44325887420377E-5, 0.0, 0.0, 0.0016545983111268, 0.0, 0.000167164472258359, -1.22828208314715),
                       doubleArrayOf(0.0, 0.0, 0.0, -2.64309709881023E-5, 0.0, 0.0, -3.82689598065907E-5, 0.0, 0.00398941864596456, -1.6056677053689),
                   )
               } else {
                   null
               }
           }
           else -> null
        }
    }
}
