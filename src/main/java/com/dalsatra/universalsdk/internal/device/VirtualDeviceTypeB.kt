/*
 * Simulates a Type B spectral device entirely in memory: most commands go through waitBusy, which
 * reports the device busy for a fixed delay and then idle, and then return canned results.
 * Parameters live in a map keyed by (key, index) short pairs; init seeds it, setParameter and
 * saveFieldCalibration write to it, and getParameter and getScanSettings read it back. startScan
 * picks a row index shared by three tables of Base64 strings, so getSpectralData returns rows from
 * the same index for modes M0, M1 and M2 until the next scan. spectroFieldCalibration makes the
 * next two scans keep that index. Four legacy entry points throw, while legacy field calibration
 * forwards to the current one.
 */
package com.dalsatra.universalsdk.internal.device

import android.content.Context
import android.util.Base64

import com.dalsatra.universalsdk.DeviceState
import com.dalsatra.universalsdk.DeviceStatus
import com.dalsatra.universalsdk.DeviceType
import com.dalsatra.universalsdk.R
import com.dalsatra.universalsdk.ScanMode
import com.dalsatra.universalsdk.internal.DataUtils
import com.dalsatra.universalsdk.internal.OnInternalStateChangeListener
import com.dalsatra.universalsdk.internal.ScanModeLegacy

import kotlin.math.roundToInt

import kotlinx.coroutines.delay

@Suppress("KotlinConstantConditions")
internal class VirtualDeviceTypeB(
    context: Context,
    type: DeviceType
) : VirtualDeviceCommon(context, type), IDeviceTypeB {

    /**
     * Uses the IDeviceTypeB implementation.
     */
    override fun isTileKeyValid(tileKey: String) = super<IDeviceTypeB>.isTileKeyValid(tileKey)

    /**
     * Reported as false to match the legacy overrides below, four of which throw instead of
     * running.
     */
    override val usesLegacyMode = false

    // Number of upcoming scans that keep the current sample before a new one is picked
    private var scanSkips = 0
    /**
     * Row index shared by all three spectral tables. It starts at 0, so getSpectralData before any
     * scan serves row 0. Because it is drawn from spectralTable0.indices, spectralTable1 and
     * spectralTable2 must hold at least as many rows as spectralTable0.
     */
    private var selectedScanIndex = 0

    /**
     * Pair compares by value, so a lookup with a freshly built (key, index) pair finds an entry
     * stored under an equal pair. Entries are only added or overwritten, never removed, so every
     * key seeded in init stays present.
     */
    private val parameterBytes = hashMapOf<Pair<Short, Short>, ByteArray>()

    init {
        parameterBytes[0x210E.toShort() to 0x0000] = DataUtils.booleanToBytes(true)
        parameterBytes[0x210D.toShort() to 0x0000] = DataUtils.booleanToBytes(true)
        parameterBytes[0x2204.toShort() to 0x0000] = DataUtils.booleanToBytes(true)
        parameterBytes[0x2208.toShort() to 0x0000] = DataUtils.booleanToBytes(true)
        // Mode byte that getScanSettings returns first: 0x05 for SPECTRO2 and 0x00 for every other
        // type.
        parameterBytes[0x2201.toShort() to 0x0000] = byteArrayOf(if (type == DeviceType.SPECTRO2) 0x05 else 0x00)
        // Seeds the entry that saveFieldCalibration later overwrites, using the construction time
        // in milliseconds so a read before any calibration still returns a timestamp.
        parameterBytes[0x2002.toShort() to 0x0000] = DataUtils.longToBytes(System.currentTimeMillis())

        // Size of one temperature unit in degrees for each type. It is the divisor for the stored
        // temperature below.
        val temperatureStep = when (type) {
            DeviceType.SPECTRO2, DeviceType.SPECTROL -> 0.0625f
            DeviceType.MINI3 -> 0.25f
            else -> 0f
        }
        // Key for the stored temperature. For types other than SPECTRO2, SPECTROL and MINI3 it
        // falls back to 0x0000.
        val temperatureKey = when (type) {
            DeviceType.SPECTRO2 -> 0x0107
            DeviceType.SPECTROL, DeviceType.MINI3 -> 0x1101
            else -> 0x0000
        }
        // Derives the stored short from the temperature step. SPECTRO2 and SPECTROL give 23 /
        // 0.0625 = 368, and MINI3 gives 23 / 0.25 = 92. For any other type temperatureStep is 0,
        // so the division yields Infinity. roundToInt then clamps it to Int.MAX_VALUE, which truncates to
        // the short -1.
        parameterBytes[temperatureKey.toShort() to 0x0000] = DataUtils.shortToBytes((VIRTUAL_AMBIENT_TEMPERATURE / temperatureStep).roundToInt().toShort())
        // Second key that receives the same derived value. SPECTROL and MINI3 share 0x1102, and
        // SPECTRO2 uses 0x0207.
        val referenceTemperatureKey = when (type) {
            DeviceType.SPECTRO2 -> 0x0207
            DeviceType.SPECTROL, DeviceType.MINI3 -> 0x1102
            else -> 0x0000
        }
        // Stores the same value as temperatureKey under the second key. For types outside the three
        // listed, both keys become 0x0000, so this write replaces the previous one.
        parameterBytes[referenceTemperatureKey.toShort() to 0x0000] = DataUtils.shortToBytes((VIRTUAL_AMBIENT_TEMPERATURE / temperatureStep).roundToInt().toShort())
    }

    /**
     * Fails early if the base connection fails. When the base succeeds but the type is not
     * compatible with IDeviceTypeB, the device disconnects with ERROR_UNSUPPORTED_DEVICE and
     * reports failure. Otherwise it spends one busy cycle of 10 × 5 = 50 ms before reporting
     * success.
     */
    override suspend fun connect(listener: OnInternalStateChangeListener): Boolean {
        if (!super.connect(listener)) return false
        if (!IDeviceTypeB.isCompatible(type)) {
            disconnect(DeviceStatus.ERROR_UNSUPPORTED_DEVICE)
            return false
        }
        waitBusy(10L, 5)
        return true
    }

    /**
     * Accepted only in IDLE and returns null otherwise. With scanSkips at 2, the next two scans
     * only decrement it and keep the current row, and the third draws a new random row. The
     * simulated scan then takes 1000 ms and reports 0x01.
     */
    override suspend fun startScan(): Byte?  = if (state == DeviceState.IDLE) {
        if (scanSkips > 0) {
            scanSkips--
        } else {
            selectedScanIndex = spectralTable0.indices.random()
        }
        waitBusy(1000L, 1)
        0x01
    } else null

    /**
     * The busy cycle runs before the mode is checked, so an unsupported mode still takes 10 ms and
     * then yields null. Each call decodes the stored string again and returns a new array.
     */
    override suspend fun getSpectralData(mode: ScanMode): ByteArray? = if (state == DeviceState.IDLE) {
        waitBusy(10L, 1)
        when (mode) {
            ScanMode.M0 -> Base64.decode(spectralTable0[selectedScanIndex], Base64.NO_WRAP)
            ScanMode.M1 -> Base64.decode(spectralTable1[selectedScanIndex], Base64.NO_WRAP)
            ScanMode.M2 -> Base64.decode(spectralTable2[selectedScanIndex], Base64.NO_WRAP)
            else -> null
        }
    } else null

    /**
     * Reports the ambient constant from 3 sensors for SPECTRO2 and SPECTROL and from 2 for MINI3,
     * and null for other types. It neither checks the state nor goes through waitBusy.
     */
    override suspend fun getTemperatureData(): FloatArray? {
        val length = when (type) {
            DeviceType.SPECTRO2, DeviceType.SPECTROL -> 3
            DeviceType.MINI3 -> 2
            else -> 0
        }
        return if (length > 0) FloatArray(length) { VIRTUAL_AMBIENT_TEMPERATURE } else null
    }


    /**
     * Unlike most commands, it runs without checking for IDLE. The busy cycle happens before
     * rawValue is checked, so a parameter without a raw value still costs 10 ms, stores nothing
     * and returns null. A null index is stored as 0x0000, and a write under an existing pair
     * replaces the earlier bytes.
     */
    override suspend fun setParameter(param: IDeviceTypeB.DeviceParameter): Boolean? {
        waitBusy(10L, 1)
        val rawValue = param.rawValue ?: return null
        parameterBytes[param.key to (param.index ?: 0x0000)] = rawValue
        return true
    }

    /**
     * Only the state check and a 50 ms busy cycle take effect. param and offset are not read, and
     * nothing is stored.
     */
    override suspend fun setParameterBatch(param: IDeviceTypeB.DeviceParameter, offset: Byte): Boolean  = if (state == DeviceState.IDLE) {
        waitBusy(10L, 5)
        true
    } else false

    /**
     * Applies the same null-index-to-0x0000 rule as setParameter, so a parameter written without
     * an index can be read back without one. A pair that was never seeded or written yields null.
     * A hit is wrapped in a new DeviceParameter carrying the stored bytes.
     */
    override suspend fun getParameter(param: IDeviceTypeB.DeviceParameter): IDeviceTypeB.DeviceParameter? {
        val key = param.key
        val index: Short = param.index ?: 0x0000
        waitBusy(10L, 1)
        val value = parameterBytes[key to index]
        return if (value == null) null else IDeviceTypeB.DeviceParameter(key, index, value)
    }

    override suspend fun getScanSettings(): ByteArray {
        // Reads back the seeded entries, or whatever setParameter last wrote to them. The result
        // is always three bytes in the order mode, field calibration,
        // temperature compensation.
        val mode = DataUtils.bytesToByte(parameterBytes[0x2201.toShort() to 0x0000])
        val fieldCalibration = DataUtils.bytesToByte(parameterBytes[0x2204.toShort() to 0x0000])
        val temperatureCompensation = DataUtils.bytesToByte(parameterBytes[0x2208.toShort() to 0x0000])
        // The values are read before the 1000 ms busy cycle, so a write that lands during the
        // delay is not reflected in this result.
        waitBusy(1000L, 1)
        return byteArrayOf(mode, fieldCalibration, temperatureCompensation)
    }

    /**
     * Writes the given time under the same (0x2002, 0x0000) pair seeded in init, replacing the
     * construction timestamp, and passes on setParameter's result.
     */
    override suspend fun saveFieldCalibration(time: Long): Boolean? = setParameter(
        IDeviceTypeB.DeviceParameter(0x2002, 0x0000, DataUtils.longToBytes(time))
    )

    /**
     * tileKey is not read. Setting scanSkips to 2 before the delay makes the next two startScan
     * calls reuse the current row, so calibration does not change which sample is served. Outside
     * IDLE it returns null and leaves scanSkips unchanged.
     */
    override suspend fun spectroFieldCalibration(tileKey: String): Byte? = if (state == DeviceState.IDLE) {
        scanSkips = 2
        waitBusy(1000L, 1)
        0x01
    } else null

    /**
     * key is not read. In IDLE it takes 10 × 10 = 100 ms and then reports success, and otherwise
     * it returns false without waiting.
     */
    override suspend fun syncFlash(key: Short?): Boolean  = if (state == DeviceState.IDLE) {
        waitBusy(10L, 10)
        true
    } else false

    /**
     * id is not read. In IDLE it performs one 10 ms busy cycle and reports success.
     */
    override suspend fun feedbackTest(id: IDeviceTypeB.DeviceTypeBFeedbackEvent): Boolean = if (state == DeviceState.IDLE) {
        waitBusy(10L, 1)
        true
    } else false


    /**
     * Reports BUSY_RUNNING_COMMAND, waits unit × multiplier milliseconds and then reports IDLE.
     * For example, (1000, 1) gives 1 s and (10, 5) gives 50 ms. While the delay runs, concurrent
     * calls that require IDLE get null or false.
     */
    internal suspend fun waitBusy(unit: Long, multiplier: Int) {
        updateState(DeviceState.BUSY_RUNNING_COMMAND, DeviceStatus.SUCCESS)
        delay(unit * multiplier)
        updateState(DeviceState.IDLE, DeviceStatus.SUCCESS)
    }

    /**
     * Throws with a localized message from the library resources. No state change or delay happens
     * first.
     */
    @Suppress("UNREACHABLE_CODE")
    override suspend fun startScanLegacy(mode: ScanModeLegacy): Byte? {
        throw UnsupportedOperationException(context.getString(R.string.exc_virtual_type_b_legacy))
    }

    /**
     * Throws the same localized UnsupportedOperationException as startScanLegacy.
     */
    @Suppress("UNREACHABLE_CODE")
    override suspend fun getSpectralDataLegacy(): ByteArray? {
        throw UnsupportedOperationException(context.getString(R.string.exc_virtual_type_b_legacy))
    }

    /**
     * Throws the same localized exception as the other legacy reads, even though
     * getTemperatureData itself is supported.
     */
    @Suppress("UNREACHABLE_CODE")
    override suspend fun getTemperatureDataLegacy(): FloatArray? {
        throw UnsupportedOperationException(context.getString(R.string.exc_virtual_type_b_legacy))
    }

    /**
     * Throws the same localized exception, so only getScanSettings reports scan settings.
     */
    @Suppress("UNREACHABLE_CODE")
    override suspend fun getScanSettingsLegacy(): ByteArray? {
        throw UnsupportedOperationException(context.getString(R.string.exc_virtual_type_b_legacy))
    }

    /**
     * Forwards directly, so the legacy call also needs IDLE and also sets scanSkips to 2.
     */
    override suspend fun spectroFieldCalibrationLegacy(tileKey: String): Byte? = spectroFieldCalibration(tileKey)


    companion object {
        // Degrees used both for the derived temperature entries in init and for every value
        // getTemperatureData reports.
        private const val VIRTUAL_AMBIENT_TEMPERATURE = 23.0f

        // Twenty Base64 strings, decoded with NO_WRAP in getSpectralData for mode M0. Row i here
        // is served together with row i of the other two tables.
        private val spectralTable0 = arrayListOf(
            "Zce2Pkj5IT+7fmk/FNCAP9KMgT93oXk/4JxxP89mbT8UBWo/CylnP+2ZZT+JB2Q/W3xiP/fpYD+e718/rWleP4oCXT/koFw/fCxdP5YhXj/gvl4/hQhgPz7QYj/ZX2Y/OzZqP9L7bj+4WHE/mYFyPwUXcz/9n3M/Fw50Pw==",
            "mnyTPlc++z4T8jE/3xVJP4dtUz9iSlQ/KJtSP+53UD8iGk0/eNFHP9CzQT9y4Tg//yEtP6zFHz8A4xE/JGICP/kx5j6Uas8+jbTEPotPwT7Z670+eja7Pp88vD5Zi78+Zw/EPmmpzD4LRtU+86vZPmwh2D6eKdQ+otHNPg==",
            "YeBZPg2ruD4YIQQ/V0MaP7KAKT8lBjE/ih8zP4mYMj9LyC8/BJAqP9RIIz/ONhc/gnMGP/s/5z62SsA+d0qXPuIjYj5diis+g90QPursBD5V+/Q9kujlPZLo5T0YeO49q+z7PUDeCz7Kphw+b/AlPvryIj79pBo+5zoNPg==",
            "RpQ2Pup4nD5UjOM+JhkJP5HtHD+V1Ck/ttYvPxYwMT8BMC4/OL4mPxPVGz+i7gs/ArfuPqH4wT6EKpU+g0xSPlovBj6BQ6g9RdhwPcrDQj2GAyE9Pj8MPXiXCz22+BQ9s9IkPWU2SD16cHc9e2aJPRTQhD3t03E9DhBMPQ==",
            "Ap+vPv8JHj8WNWg/FjCBP+RJgj8e/no/OZdyPwd8bj8WE2s/Gw1oP1GlZj8rGGU/MIFjP0fmYT+N7mA/wXNfP18HXj+5pV0/dTxeP6EtXz+RuF8/NgJhP3GsYz/XNGc/0SJrP4T1bz+8eXI/gqhzP7gjdD9Pr3Q/JUB1Pw==",
            "r1+APopZzz7HgAw/MC8YP5LLFz/cgA8/GosGP9uK/T7A7O4+5lfjPh3m2z4IWtE+/ibEPikFvT5l5Lw+Dau4PnfWrj5WSKk+lMHBPoKtAj/d0iI/WaM2P4o8QT9zhUc/7j1MP/KYUT9ivlQ/xlBWP+epVj/4pVY/dTxWPw==",
            "JnArPrKFgD65jaY+NuqxPsherz5agaE+R3eQPgStgD6tF2M+IzJMPnwsPT4XvCg+5NoQPuQPBj5wzgg+l8UEPrkZ7j1I/uA9acYiPmd+pT4cCAE/Cf4fP7n8Lz9KKTg/ml89PxLaQj/5MUY/KdBHPxr6Rz/pt0c/9wZHPw==",
            "vCL4Pem3Lz45C1s+ObRoPu5aYj7/7Ec+CyQoPmBZCT6GWtM97N2fPYOGfj2jkjo9IEHxPP3BwDxS7dM8QX3LPM3kmzyunpM82etdPQDGUz5rt80+/IwLP8sQHz9Csig/IGMuP/rtMz+daDc/zhk5P01KOT/VBDk/x0Y4Pw==",
            "W5S5Pm6LIj94KGo/vJGBPxtkgj+rBHs/ICRzP+rPbj9pOms/2UJoP6zKZj+aX2U/5stjP3k7Yj9cIGE/QbdfP/tXXj9V9l0/CI9eP41/Xz/wFmA/KlJhP0sCZD9qh2c/AmVrP6M7cD+MvnI/qdlzPxNJdD91zXQ/XFp1Pw==",
            "TBpDPhmtkz4Ncbw++PzAPkRpvz73r7w+nDOyPqRwrT5Lzb4+QNn0PgSQGj96xzE//bxBPw4VSz8X2U4/9OBOP6WDTT/kFE0/eNFPP7oxVT+rIVk/2QhcP11QXz+H+WI/4dFmP0OQaz/Q7W0/VvFuP2dhbz8z4W8/lWVwPw==",
            "nge3PRpuAD4Q6Rc+bkwPPrmqDD5bmRA+IJgDPtdM/j3SjCU+002SPjyD5j6IYxU/6+IuP7TIPj8IlEU/tmdGPyIaRT/bokQ/vTVIPylcTz8Kv1Q/glZYPzD1Wz8g0l8/qdljPxWpaD/IJGs/uklsPxqobD+eJG0/u7htPw==",
            "1EM0PdjwdD2uZIc9qfZpPYofYz15knQ9TOBWPYQNTz1jKKc98WNMPuZ5wD7+SAk/JV0rP4EmQj/G+Us/5q5NP9IYTT+MFU0/0vtOP60vUj9zulQ//wRXP3tOWj8kKF4/OiNiPxIUZz8FqGk/5+NqP9Zuaz/P92s/knlsPw==",
            "ZEDGPorNJz9cd2s/86uBP7Zngj+xUHs/wTlzP530bj9dims/MsloP8U4Zz/FyWU/1lZkP8HFYj8ZymE/TmJgP7MpXz956V4/hIFfP2FxYD8lBmE/PUliPxXjZD+tTGg//iZsPyLgcD/vVXM/rHN0P0nXdD/5SXU/QMF1Pw==",
            "YKskPiV6eT6bG6M+b2SuPvhrsj5BmrE+PwCpPhFToj7a5qY+eR68PtXs0T7Pvdc+mZ7QPpSHxT66a7k+P5GnPrpmkj4YJoM+w56GPkfJmz53+Ks+P+OyPn2Wtz4YIbw+KCzBPgr0yT5EqNI+CRbXPiS01T572tE+2ZTLPg==",
            "qKllPW6Gmz0VdLs93ze+PRpuwD1R98E9GVaxPczRoz1bmbA9gsXhPUZ8Bz7t2Ag+F2X2PWAf3T2WQ8s9QN6rPejegz2x3FI9nG1uPUoHqz03VMw9mEzVPUME3D11zeQ9QSvwPcE5Az4mHhA+/mUXPp6YFT646Q8+gnMGPg==",
            "6rIYPNrmRjxPXXk87GmHPN5xijxcyY48oKaWPA8omzwQBp48ud+hPGO5pTy0sKc8GoumPFrwojyNf588CD2bPFCNlzza/pU82v6VPFd4lzyob5k8NJ2dPPQVpDwqHaw8CCC1PBpuwDyhSs08paDbPEMc6zyZR/487UcKPQ==",
            "4xnEPo4jJj/ghGo/tTKBP9/9gT8Htno/GLJyP197bj+lLGs/uXBoP4LnZj8nZmU/SNxjP9I6Yj++MGE/Q8pfP/59Xj+OI14/dsNeP8+9Xz8XSGA/d6FhP35XZD/S42c/26drP/ZicD+ny3I/a9RzP7k2dD8+s3Q/Njx1Pw==",
            "ysPCPakTED5XBD8+HPBZPmiWZD7C3Vk+2ZlCPiF2Jj4qAAY+NdLSPSmuqj0lBoE9pwUvPaJdBT034PM89dbAPG3FfjxT6Dw8rW51PHCZ0zwGDf08Vkj5PFhzAD3BxQo9LNQaPRKlPT1+42s91VuDPUHUfT3bhWY9u35BPQ==",
            "9u4PPVr1OT3W4lM9ZOlDPTlFRz28P149+HBJPZ+wRD2ER5s9tYkzPkBNnT5hicc+bkzPPq67uT7hC5M+fZFQPiEHBT4ktKU9bsBnPflJNT3SNRM9qB3+PIqT+zxLWQY9Iy0VPcbcNT0jZ2E92qx6PVsIcj0E/1s9lE05PQ==",
            "YeC5PNc07zw0SwI9LJ/lPN/42jz9pNo8SkG3PGjonzzG3LU81ewBPVoSID3KbBA9+grSPPGAsjz3ksY8pb3BPKhvmTyvfJY87s5aPU8jTT7S+8Y+g/oGPwa7GT9gyCI/y/gnPw1xLD92wy4/hQgwPxniMD9xyTE/D7QyPw=="
        )
        // Mode M1 rows, indexed by the same selectedScanIndex as spectralTable0, so this table
        // must hold at least as many rows.
        private val spectralTable1 = arrayListOf(
            "WYa4PkrvIz+XHG8/sAOHP8bEhj9mvYA/1NR6P7bzdT/WkHA/v4JsP8cpaj/mkWc/S+pkPxWMYj9UNWE/g25fPxy2XT8ZHF0/D39dPwVpXj8p6F4/ZCNgPz7QYj/ZX2Y/OzZqP9L7bj+4WHE/mYFyPwUXcz/9n3M/Fw50Pw==",
            "TImUPiqM/T7vODU/3GhQP166WT8EIVk/wFtYP/LSVT+1MlE/yCRLP8eARD9cAzs/uY0uP5qxID+jkhI/LucCP/ze5j5N288+9P3EPnWOwT49D74+Ek67Pp88vD5Zi78+Zw/EPmmpzD4LRtU+86vZPmwh2D6eKdQ+otHNPg==",
            "QPZaPnLcuT7p1AU/5iIeP1PoLD8HsTM/ZVM2P/+VNT8wEjI/f2osP/rVJD9XYBg/LzQHP3Yy6D5q9sA+XcSXPg+0Yj5+4ys+kBQRPnoZBT6EKvU9BwjmPZLo5T0YeO49q+z7PUDeCz7Kphw+b/AlPvryIj79pBo+5zoNPg==",
            "DDw3PgkznT5qpOU+z4MLP6gYHz/zjis/w/AxP7coMz+rsi8/3PQnP/rVHD+wrAw/L6jvPm6Lwj4ijpU+1NRSPl97Bj4lkqg9pDZxPa0XQz30NyE9s14MPXiXCz22+BQ9s9IkPWU2SD16cHc9e2aJPRTQhD3t03E9DhBMPQ==",
            "uFixPgn+Hz/P2m0/wXOHP+uQhz8yd4E/vOh7Py0hdz/ZsXE/OnVtP0ZCaz9crGg/rvVlP6SNYz+LN2I/NXtgP+i8Xj8+Il4/WJBeP7h1Xz/a4V8/vR1hP3GsYz/XNGc/0SJrP4T1bz+8eXI/gqhzP7gjdD9Pr3Q/JUB1Pw==",
            "lWCBPqqC0T40gA8/4L4eP6FKHT9wmRM/3EYLP8cRAz9TXPU+G4HoPps94D5yp9Q+m1rGPrd6vj5fB74+vJG5PnFyrz4xsak+SgzCPt3SAj8c6yI/Y7Q2P4o8QT9zhUc/7j1MP/KYUT9ivlQ/xlBWP+epVj/4pVY/dTxWPw==",
            "wJUsPni0gT6Lw6k+uOS4PnMutT5+xqU+SUuVPonvhD5nRGk+1QRRPvsiQT4zpys+/rcSPjlFBz47wgk+lIcFPmIV7z0NpuE9kQojPliopT6HFgE/LQkgP7n8Lz9KKTg/ml89PxLaQj/5MUY/KdBHPxr6Rz/pt0c/9wZHPw==",
            "d6H5PaQ2MT5XBF8+21BxPnR7aT71EE0+N8MtPrkZDj7JyNk9knmkPQjJgj0DPj89Tn/2PODzwzxwd9Y8knTNPFk0nTxehZQ8rWlePc/3Uz4Uy80+2ZQLP8sQHz9Csig/IGMuP/rtMz+daDc/zhk5P01KOT/VBDk/x0Y4Pw==",
            "71W7Pm+BJD+sxW8/pMeHPwaehz9QcIE/A2B8P3Bfdz96x3E/NJ1tP9Vbaz9G62g/fjpmP+jeYz+6ZmI/F7xgPzUMXz8ycl4/nOFeP6THXz+SP2A/sW1hP0sCZD9qh2c/AmVrP6M7cD+MvnI/qdlzPxNJdD91zXQ/XFp1Pw==",
            "tHFEPuwSlT69NcA+PwDJPrAbxj4hyME+Lhy4Pt7lsj4iN8M+w/X4PvSJHD8vbjM/FO1CP23nSz89fk8//mVPP77eTT/OU00/EfxPPxVXVT+kNlk/RBdcP11QXz+H+WI/4dFmP0OQaz/Q7W0/VvFuP2dhbz8z4W8/lWVwPw==",
            "vCK4PdaLAT6wyRo+wi8VPiaNET6IaBQ+/+wHPikiAz5aDSk+uTaUPiWS6D7jiBU/evwuP2baPj8joUU/2nJGP1chRT8aqEQ/rDlIP8heTz8BwVQ/KldYPzD1Wz8g0l8/qdljPxWpaD/IJGs/uklsPxqobD+eJG0/u7htPw==",
            "fT81PSnodj3T2Yk92IFzPUoHaz3L1no92etdPch7VT3KT6o9nG1OPjihwD4QWAk/oWcrP7YtQj+s/0s/fbNNP3EbTT+DF00/Iv1OP/0wUj/Du1Q//wRXP3tOWj8kKF4/OiNiPxIUZz8FqGk/5+NqP9Zuaz/P92s/knlsPw==",
            "5gXIPkTAKT9i+HA/cr+HP3eEhz+ygIE/hUJ8P5tVdz8K9HE/XwduPwexaz9wQmk/UrhmPwNgZD9CCWM/5WFhP/3ZXz8PYl8/yNJfP4C3YD/HLmE/c2NiPxXjZD+tTGg//iZsPyLgcD/vVXM/rHN0P0nXdD/5SXU/QMF1Pw==",
            "r5QlPrthez4ktKU+KAq0Ps42tz67RLU+E0StPnU8pj5a9ak+XMm+Pi5W1D5lpdk+5ujRPtlfxj6RD7o+Ew+oPv63kj7VW4M+J8KGPgzqmz5vDaw+WvCyPn2Wtz4YIbw+KCzBPgr0yT5EqNI+CRbXPiS01T572tE+2ZTLPg==",
            "ZmZmPWtInD2kcL09qWrCPeDzwz2fsMQ9xm20PRKgpj3U1LI9CtfjPe53CD6InQk+v2D3PSbH3T0svMs9YTesPZMYhD0YJlM9CqJuPYEhqz3xY8w9FVfVPUME3D11zeQ9QSvwPcE5Az4mHhA+/mUXPp6YFT646Q8+gnMGPg==",
            "r1oZPHQMSDxIUHw8wcWKPN9PjTyX/5A8qG+ZPC2ynTxaEqA8J4OjPN8ypzxN1qg82EenPC9uozxo6J8865CbPEG3lzzTE5Y80xOWPFCNlzyhhJk8LbKdPPQVpDwqHaw8CCC1PBpuwDyhSs08paDbPEMc6zyZR/487UcKPQ==",
            "Zd/FPvAWKD98CnA/c0uHP+Iehz9MN4E/CcR7P+Lkdj+InXE/zLRtPwJlaz8Z4mg/ZEBmP2LWYz83cWI/KctgP/EuXz9znV4/uhRfP5YEYD8RcGA/VrxhP35XZD/S42c/26drP/ZicD+ny3I/a9RzP7k2dD8+s3Q/Njx1Pw==",
            "WVHDPdejED7NkkA+pHBdPn2WZz55Hlw+VyFFPh6nKD7Chgc+cAjVPVJhrD2/K4I9MlUwPd0kBj3RBfU8rKjBPAfrfzwKuj08gex1PFrY0zz/If08T135PFhzAD3BxQo9LNQaPRKlPT1+42s91VuDPUHUfT3bhWY9u35BPQ==",
            "XDgQPSeIOj1TXFU9XdxGPdvEST0GTGA9LLxLPeHRRj2pTZw93C40PgxZnT6Oksc+/FLPPpy/uT6ADpM+vJZQPhkcBT4dyaU9Z9VnPfJeNT1PQBM9qB3+PIqT+zxLWQY9Iy0VPcbcNT0jZ2E92qx6PVsIcj0E/1s9lE05PQ==",
            "H526PFuZ8Dwe+QM93UHsPP5g4DyJ0t48ste7PArXozyjI7k8xoUDPVOWIT3ohxE9hlrTPKhSszy9Osc8clDCPIvDmTygppY8Y+5aPU8jTT7S+8Y+g/oGPwa7GT9gyCI/y/gnPw1xLD92wy4/hQgwPxniMD9xyTE/D7QyPw=="
        )
        // Mode M2 rows, with the same indexing and length requirement as spectralTable1.
        private val spectralTable2 = arrayListOf(
            "ARi/PkyOEz/dDEc/WthbP72pYD/whWE/w/BhP8UDYj/MYmI/IbBiP4y+Yj8wEmI/rTRhP/kUYD/bbV8/ERleP4bJXD92bFw/twtdP8kCXj9znV4/5fJfPyvBYj8LQWY/iBFqPynobj9nRHE/hV9yP9/4cj+AgnM/Uu1zPw==",
            "mnecPryu7z4rhx4/1/oyPz+pPj+ugUU/p+hIPw+5ST80aEg/twtFP4UIQD9q+zc/H4AsPxlzHz8gtRE/r0ICP1JE5j46WM8+arzEPmFswT6i0b0+0SK7PlxyvD5Ktb8+PSzEPq+ZzD6EKtU+d6HZPnlY2D44Z9Q+U9DNPg==",
            "Kh1sPukruD7RdPY+vtkOP/1qHj+w5ig/a7ctP3fWLj96GS0/dAcpP+5aIj8lrxY/YRoGP13c5j5SJ8A+zjaXPkIhYj4mcCs+5NoQPuIBBT7Y8PQ9mdPlPbos5j2GrO49owH8PWLWCz5GsRw+aAUmPoofIz6N0Ro+oUoNPg==",
            "jQtHPiP4nz6Indk+JxQCP6ziFT+0cSQ/GjQsP6CmLj/eVCw/qKklP6c/Gz/Pgws/si7uPqyowT48FJU+MSVSPtY5Bj6ILqg9TMNwPbvtQj1+GCE9RSoMPXGsCz0rGBU9KPIkPVdgSD3vj3c9umuJPUP/hD1NMnI9ixpMPQ==",
            "W3y6PhlWET+c4UY/HuFcPy14YT8Le2I/RS9jPx8RYz+xUGM/845jP16dYz/+K2M/FytiP1n6YD+ndGA/fSJfP6TkXT9egF0/9x5ePwkWXz8/kV8/nddgPzS6Yz9AMGc/AvFqPyDSbz/JPHI/iIBzPxo0dD8BwXQ/Kxh1Pw==",
            "VvGGPn15wT50RvQ+51IEP0aZBT/68gI/+Db9PuOq8j5hiec+jh7fPshB2T6Ius8+yCTDPiVYvD4yj7w+sHK4Pmbarj6AK6k+Z7jBPmnGAj/BxSI/T5I2PypSQT82k0c/P1JMP2FsUT9OnFQ/SDNWP1K4Vj9jtFY/uRlWPw==",
            "F0gwPo51cT7F/pI+C9KcPtobnD7XaZQ+fH6IPoWZdj4tQ1w+V2BIPgrcOj5wXyc+LQkQPq+UBT5Bnwg+RZ4EPrkZ7j2U2eA9w9giPmO5pT4CDgE/wvofP1oSMD8eMzg/D389P065Qj+MEEY/q7JHP7sPSD8p0Ec/cOtGPw==",
            "Y5z/PfeSJj5k6UM+ba1PPhCvSz7b3Dg+JjYfPl6dAz6sc8w9jKGcPV6iej3Hujg9hhvwPGOcvzxwmdM8JNHLPNy6mzzEX5M8vD9ePTVBVD6b5s0+gZULP4czHz9DxSg/7YEuP1HaMz/rVjc/uwo5P9RlOT/pJjk/F0g4Pw==",
            "izfCPofEFT8Bh0g/ZmtdP1fPYT/tu2I/RS9jP3NLYz9nm2M/zeRjP1HaYz+Qa2M/529iPxlWYT8ouGA/Q1ZfP0gzXj/g1l0/43BeP15jXz9o6F8/9DdhP0MEZD/Bc2c/ZydrP48ZcD9seHI/7KNzP1FOdD9S1XQ/jSh1Pw==",
            "UaVGPmdEiT6SeaQ+ww2oPra+qD4L0qw+e/enProspj56x7k+xY/xPs8sGT+twDA/CflAPx6KSj/4pU4/P6lOP5tyTT/0/Uw/FsFPP3oZVT9I/lg/8u9bP8dLXz+z72I/P6lmP5hpaz+fq20/vcZuP51obz8H628/mz1wPw==",
            "BVG3PZme8D1bzgU+0zD8PZj6+T1D/wQ+XTP5PZY+9D0cfCE+RdiQPggg5T5szxQ/xlAuP9lfPj9ma0U/LjlGP/4ORT8yj0Q/CyRIP4hGTz/jjVQ/fzBYP/rtWz++wV8/MZRjP2uCaD+E02o/bw1sP3O6bD/4Nm0/2XdtPw==",
            "CW05PfOTaj2H+XI9k1JQPV+YTD2ny2I9vodLPdNqSD29+6M93dJKPrXDvz7v/gg/4QsrP0j5QT9A3ks/5ZtNPz86TT9M/Uw/pvJOP1dDUj+Do1Q/nfRWPz5cWj8kKF4/4zZiP4LnZj8cfGk/csRqP12Kaz9EF2w/A2BsPw==",
            "AJHOPsJRGj+TqUo/iEteP/wdYj9/+2I/TaFjP9GWYz+p2WM/lStkP9RDZD900mM/fNViPxnKYT/SUmE/3QdgP67wXj/4pV4/k1dfPw5KYD8P0WA/1xJiP+jZZD8eM2g/fuNrP0zDcD+RCnM/ECN0P87fdD+iXXU/44h1Pw==",
            "0qkrPm6Lcj7eVJQ+D3+dPjXSoj7bhaY+fgCiPtuKnT4xlKM+vRi6PrKF0D5v2NY++RTQPmxDxT6eXrk+AIynPtZzkj4pIoM+P6mGPtj1mz7Y9as+LueyPl3Etz7uPbw+Mj3BPhHfyT7ZmdI+CRbXPmXf1T4dA9I+H4XLPg==",
            "GAltPUMEnD3XErI91NSyPUPntT0fnbo9wJWsPaqaoD10Ka49RFHgPfXzBj5/pAg+JTv2PfrV3D0ZOcs9vOirPSbkgz3AslI9f8FuPWtgqz11Wcw9kWHVPWtI3D0hB+U9eEXwPYofAz4mHhA+220XPlG9FT7MCxA+43AGPg==",
            "bTkXPMsQRzzQJ3I8JuSDPGcngzwK9Ik8ezGUPJKumTx24Jw8+yKhPGO5pTy7m6c8IXamPD1Eozx+qZ8846WbPEG3lzzi6ZU80xOWPEmilzyamZk8HtydPMmTpDwUXKw8HuG0PBpuwDyaX808nrXbPBea6zxm2v485lwKPQ==",
            "ixrMPjI9GT9Tlkk/2GRdP5VgYT9YVmI/dxBjP1UYYz/OcGM/UMdjP8PTYz9tc2M/vHliP4tPYT+cxGA/RGlfP8ZQXj/8410/RpReP46SXz9sIWA/73JhP95UZD+Bz2c/AmVrP1slcD+ZgXI/nKJzPyRFdD98uHQ/6ux0Pw==",
            "iEvOPUQXFD6Cyjg+FalQPtEiWz5WK1M+wYs+PkjcIz5+VwQ+l//QPef7qT1CsoA9Vn0uPcAJBT1GtvM82CrBPG3FfjxwlDw8VWp2PC5W1DwO+Pw8OZz5PL68AD0v+go9ofMaPY6vPT13+Gs9kGuDPbbzfT3UmmY9tJNBPQ==",
            "/5UVPUXwPz00hU4910w+Pd8VQT0Z4lg9kElGPWtlQj3jNpo9cTgzPiwrnT7bbcc+SS7PPsaiuT5vEpM+oIlQPsAJBT71hKU9+aBnPWd+NT1WKxM9mUf+PEhQ/DzAeAY9pyIVPcbcNT0qUmE96IJ6PayQcj3Kplw9EFg5PQ==",
            "Njy9PIVf6jyc3O88cHfWPKhXyjwOEMw8X0axPLA4nDzqlbI8i08BPbEWHz0FxQ891nPSPAdCsjz+fcY8j/zBPKhvmTzMKJY8wkxbPW7dTT4oScc+WRcHPwnhGT8B3iI/7wMoP2xbLD9Ipy4/avsvP1D8MD+53zE/MZkyPw=="
        )
    }
}
