/*
 * Builds analytics events about device connections, measurements and field calibrations, and posts
 * them to the Google Analytics Measurement Protocol endpoint. The outer companion functions send
 * nothing unless the license is active and tracking is enabled. When they do send, they build
 * parameter objects with Tracker's companion helpers and hand them to sendEventBlocking. That
 * method adds the client and user ids, may look up and cache the country, then POSTs the JSON. A
 * Tracker keeps clientId, userId, country and the lookup time across calls, and every send does
 * network I/O on the calling thread.
 */
package com.dalsatra.universalsdk.internal

import android.content.Context
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.JsonSyntaxException
import com.google.gson.annotations.SerializedName
import com.dalsatra.universalsdk.CommandStatus
import com.dalsatra.universalsdk.IDeviceCompat
import com.dalsatra.universalsdk.IMeasurementData
import com.dalsatra.universalsdk.LicenseManager
import com.dalsatra.universalsdk.LicenseManagerState
import com.dalsatra.universalsdk.R
import com.dalsatra.universalsdk.ScanMode
import com.dalsatra.universalsdk.internal.DataUtils.Companion.stringToBytes
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.SocketTimeoutException
import java.net.URL
import java.util.Locale
import java.util.UUID
import javax.net.ssl.HttpsURLConnection

internal class AnalyticsUtils {
    internal class Tracker(context: Context) {
        internal class GaEvent(
            @SerializedName("name")
            var name: String,

            @SerializedName("params")
            var params: JsonObject,
        )

        /**
         * Both values are read from string resources and go into the query string of the collect
         * URL.
         */
        val measurementId = context.getString(R.string.stream_measurement_id)
        val apiSecret = context.getString(R.string.stream_api_id)
        /**
         * Stored in shared preferences, so the same id is reused across app restarts until that
         * storage is cleared.
         */
        val clientId: String
        var userId: String? = null
        /**
         * Millisecond timestamp of the last country lookup attempt, used to throttle lookups while
         * country is still unknown.
         */
        var lastCountryLookup: Long = 0
        var country: String? = null

        init {
            val prefs = context.getSharedPreferences(
                "com.dalsatra.universalsdk.devices",
                Context.MODE_PRIVATE
            )

            // A missing or blank stored id is replaced by a random UUID, and apply() writes it
            // back asynchronously.
            clientId =
                prefs.getString("client_id", "").takeUnless { it.isNullOrBlank() } ?: UUID.randomUUID().toString().also {
                    prefs.edit().putString("client_id", it).apply()
                }

            // Constructing Gson once here makes a missing Gson dependency fail when the Tracker is
            // built, not at the first send.
            try {
                Gson()
            } catch (e: NoClassDefFoundError) {
                throw RuntimeException("Unable to resolve Gson dependency. Make sure to declare this dependency in the app level build.gradle file")
            }
        }

        /**
         * The serial number is hashed before use. The id stays on this Tracker, so later
         * measurement events also carry it.
         */
        fun setUserId(device: IDeviceCompat) {
            userId = AccessUtils.sha256(device.serialNumber)
        }

        /**
         * Network errors are printed and swallowed, so callers never see a failure. Each event's
         * params object is changed in place, because a country may be added to it.
         */
        fun sendEventBlocking(events: List<GaEvent>) {
            val payload = JsonObject().apply {
                addProperty("client_id", clientId)
                if (userId.orEmpty().isNotBlank()) addProperty("user_id", userId.orEmpty())
            }

            // The timestamp is set before the request, so a failed attempt also waits out the
            // 60000 ms window. For example, if a lookup fails at t=0, a send at t=30000 skips the
            // lookup and one at t=61000 tries again. Once a country is known, no further lookups
            // happen.
            if (country.orEmpty().isEmpty() && System.currentTimeMillis() - lastCountryLookup > 60000) {
                lastCountryLookup = System.currentTimeMillis()
                var client: HttpsURLConnection? = null
                try {
                    val url = URL("https://api.country.is/")
                    client = url.openConnection() as HttpsURLConnection
                    client.connectTimeout = 10000
                    client.readTimeout = 10000
                    client.connect()
                    BufferedReader(InputStreamReader(client.inputStream, "utf-8")).use { br ->
                        val response = StringBuilder()
                        while (true) {
                            // readLine returns null at end of stream, which breaks the loop.
                            val responseLine = br.readLine() ?: break
                            // Each line is trimmed and the lines are joined into one string before
                            // JSON parsing.
                            response.append(responseLine.trim { it <= ' ' })
                        }
                        try {
                            // If the response has no "country" field, the previous value is kept.
                            // A body that is not a JSON object throws an exception that the outer
                            // catch handles.
                            country =
                                JsonParser.parseString(response.toString()).asJsonObject.get("country")?.asString ?: country
                        } catch (e: JsonSyntaxException) {
                            e.printStackTrace()
                        }
                    }
                } catch (e: SocketTimeoutException) {
                    e.printStackTrace()
                    country = null
                } catch (e: Exception) {
                    e.printStackTrace()
                } finally {
                    client?.disconnect()
                }
            }

            // The country is only added when known, and it goes onto every event in the batch.
            if (!country.orEmpty().isEmpty()) {
                for (event in events) {
                    event.params.addProperty("country", this.country.orEmpty())
                }
            }

            // Each event is serialized as an object with "name" and "params", following the
            // SerializedName annotations.
            payload.add("events", Gson().toJsonTree(events))
            val measurementURL = "https://www.google-analytics.com/mp/collect?measurement_id=$measurementId&api_secret=$apiSecret"

            var urlConnection: HttpsURLConnection? = null
            try {
                val url = URL(measurementURL)
                urlConnection = url.openConnection() as HttpsURLConnection
                urlConnection.connectTimeout = 10000
                urlConnection.readTimeout = 10000
                urlConnection.requestMethod = "POST"
                urlConnection.setRequestProperty("Content-Type", "application/json")
                urlConnection.doOutput = true

                val dataOut = urlConnection.outputStream
                val bytes = stringToBytes(payload.toString())
                dataOut.write(bytes, 0, bytes.size)

                urlConnection.connect()
                // Reading the response code completes the request, but its value is not checked,
                // so a rejected request is not reported.
                urlConnection.responseCode // reading the response code completes the request
            } catch (e: SocketTimeoutException) {
                e.printStackTrace()
            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                urlConnection?.disconnect()
            }
        }

        companion object {
            /**
             * Locale.US keeps a dot as the decimal separator whatever the device locale is. For
             * example, 0.5 becomes "0.5000".
             */
            fun formatFourDecimals(d: Double): CharSequence {
                return String.format(Locale.US, "%.4f", d)
            }

            /**
             * Builds a fresh object on each call. The timestamp is milliseconds times 1000, so
             * 1000 ms becomes 1000000 microseconds.
             */
            fun baseParams(): JsonObject = JsonObject().apply {
                val manager = LicenseManager.Shared
                addProperty("session_id", manager.sessionId)
                addProperty("engagement_time_msec", 100)
                addProperty("sdk_uuid", manager.uuid)
                addProperty("is_demo", if (manager.isDemo) 1 else 0)
                addProperty("sdk_version", manager.libraryVersion)
                addProperty("os", "android")
                addProperty("timestamp_micros", System.currentTimeMillis() * 1000)
            }

            fun getConnectionTrackedObject(device: IDeviceCompat): JsonObject = baseParams().apply {
                addProperty("type", device.type.shortName)
                addProperty("hardware_version", device.hardwareVersion.string)
                addProperty("firmware_version", device.firmwareVersion.string)
                addProperty("note", device.note)
                addProperty("interface", device.interfaceType.value)
            }

            /**
             * Returns null for an empty map, which makes both callers skip sending.
             */
            fun getMeasurementTrackedObject(
                status: CommandStatus,
                measurements: Map<ScanMode, IMeasurementData>
            ): JsonObject? {
                val firstMeasurement = measurements.values.firstOrNull()
                val deviceType = firstMeasurement?.deviceType ?: return null

                return baseParams().apply {
                    addProperty("type", deviceType.shortName)
                    addProperty("command_status", status.value)

                    val modes = mutableListOf<String>()
                    val tileDelta = mutableListOf<Double>()
                    // Keys are sorted so the same set of modes always gives the same string. A
                    // tile delta is added only where it is non-null, so the two lists can differ
                    // in length. For example, modes "A, B" with a delta only on B give tile_delta
                    // "0.5000".
                    for (key in measurements.keys.sorted()) {
                        modes.add(key.fullName)
                        measurements[key]?.tileDelta?.toDouble()?.let { tileDelta.add(it) }
                    }

                    if (modes.isNotEmpty())
                        addProperty("modes", modes.joinToString(", "))
                    if (tileDelta.isNotEmpty())
                        addProperty("tile_delta", tileDelta.joinToString(", ") { formatFourDecimals(it) })
                }
            }
        }
    }

    companion object {
        /**
         * Sets the user id before sending, so this event and later ones from the same tracker
         * carry it.
         */
        fun trackDeviceConnectedBlocking(tracker: Tracker, device: IDeviceCompat) {
            if (LicenseManager.Shared.state == LicenseManagerState.ACTIVE && LicenseManager.Shared.enableTracking) {
                tracker.setUserId(device)
                tracker.sendEventBlocking(listOf(Tracker.GaEvent("device_connected", Tracker.getConnectionTrackedObject(device))))
            }
        }

        fun trackDeviceMeasurementBlocking(tracker: Tracker, status: CommandStatus, measurements: Map<ScanMode, IMeasurementData>) {
            if (LicenseManager.Shared.state == LicenseManagerState.ACTIVE && LicenseManager.Shared.enableTracking) {
                val events = mutableListOf<Tracker.GaEvent>()
                // With no measurements there is no event, so nothing is sent.
                Tracker.getMeasurementTrackedObject(status, measurements)?.let {
                    events.add(Tracker.GaEvent("measurement_completed", it))
                }
                if (events.isNotEmpty())
                    tracker.sendEventBlocking(events)
            }
        }

        /**
         * Same flow as the measurement tracker, with only the event name changed.
         */
        fun trackDeviceFieldCalibrationBlocking(tracker: Tracker, status: CommandStatus, measurements: Map<ScanMode, IMeasurementData>) {
            if (LicenseManager.Shared.state == LicenseManagerState.ACTIVE && LicenseManager.Shared.enableTracking) {
                val events = mutableListOf<Tracker.GaEvent>()
                Tracker.getMeasurementTrackedObject(status, measurements)?.let {
                    events.add(Tracker.GaEvent("field_calibration_completed", it))
                }
                if (events.isNotEmpty())
                    tracker.sendEventBlocking(events)
            }
        }
    }
}
