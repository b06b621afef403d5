/*
 * Decides whether the license lets a device be used, and provides hex hash helpers. canUseDevice
 * reads LicenseManager.Shared and first looks for a local allocation match. Failing that, it asks
 * a server over HTTPS through fetchApproval. A yes stores the current time in private preferences,
 * under the MD5 of license UUID plus serial. A no deletes that entry, and an unknown answer falls
 * back to it.
 */
package com.dalsatra.universalsdk.internal

import android.content.Context
import android.util.Log
import com.dalsatra.universalsdk.LicenseManager
import com.dalsatra.universalsdk.LicenseManagerState
import com.dalsatra.universalsdk.internal.device.IDeviceCommon
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.SocketTimeoutException
import java.net.URL
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import javax.net.ssl.HttpsURLConnection

class AccessUtils {

    companion object {
        /**
         * Both limits are in milliseconds; connecting and each read can each wait up to 10
         * seconds, so canUseDevice may block that long.
         */
        const val HTTP_CONNECT_TIMEOUT_MS = 10000
        const val HTTP_READ_TIMEOUT_MS = 10000
        /**
         * Name of the private preferences file that holds, per device key, the time of its last
         * server approval.
         */
        const val DEVICE_PREFERENCES_FILE_KEY = "com.dalsatra.universalsdk.devices"

        /**
         * Returns the 64-bit... no: returns the 32-character lowercase hex MD5 of the text's UTF-8
         * bytes, or null if MD5 is unavailable.
         */
        fun md5(text: String): String? {
            try {
                val digest = MessageDigest.getInstance("MD5")
                val bytes = text.toByteArray()
                digest.update(bytes, 0, bytes.size)
                val sha1hash = digest.digest()

                val md5StringBuilder = StringBuilder()
                for (b in sha1hash) {
                    // OR-ing 0x100 forces three hex digits, so the substring keeps two with a
                    // leading zero: byte -1 gives 0x1FF, "1ff", "ff"; byte 5 gives 0x105, "105",
                    // "05".
                    md5StringBuilder.append(Integer.toHexString(b.toInt() and 0xFF or 0x100)
                        .substring(1, 3))
                }

                return md5StringBuilder.toString()
            } catch (e: NoSuchAlgorithmException) {/* do nothing */
            }
            return null
        }

        @SuppressWarnings("unused")
        fun sha256(text: String): String? {
            try {
                val digest = MessageDigest.getInstance("SHA-256")
                val bytes = text.toByteArray()
                digest.update(bytes, 0, bytes.size)
                val sha256hash = digest.digest()

                val sha256StringBuilder = StringBuilder()
                for (b in sha256hash) {
                    sha256StringBuilder.append(
                        Integer.toHexString(b.toInt() and 0xFF or 0x100)
                            .substring(1, 3))
                }

                return sha256StringBuilder.toString()
            } catch (e: NoSuchAlgorithmException) {/* do nothing */
            }
            return null
        }

        /**
         * Returns false unless the license is ACTIVE, and true when auth is not enforced. Under
         * enforcement, a device passes through an allocation match, a fresh server approval or the
         * grace period below.
         */
        fun canUseDevice(context: Context, device: IDeviceCommon): Boolean {

            if (LicenseManager.Shared.state != LicenseManagerState.ACTIVE) {
                return false
            }

            if (LicenseManager.Shared.enforceAuth) {

                // Devices covered by a license allocation are approved without a server check.
                if(LicenseManager.Shared.state == LicenseManagerState.ACTIVE) {
                    // A match returns at once, skipping both the server request and the preference
                    // updates.
                    for (allocation in LicenseManager.Shared.allocations) {
                        if (device.note.contains(allocation)) {
                            return true
                        }
                    }
                }

                val isApproved: Boolean?
                if (LicenseManager.Shared.state != LicenseManagerState.ACTIVE) {
                    isApproved = false
                }
                else {
                    val url =
                        "https://vendor.example/serial/Serial.php?UUID=" + LicenseManager.Shared.uuid + "&SERIAL=" + device.serialNumber
                    // fetchApproval yields true, false or null, and each branch below handles one
                    // of these.
                    isApproved = fetchApproval(url)
                }

                // If server returns null we'll allow the device to be
                // used for up to 30 days from the last successful test.
                if (isApproved != true) {
                    if (isApproved == false) {
                        if (LicenseManager.Shared.state == LicenseManagerState.ACTIVE) {
                            // An explicit denial deletes the saved timestamp, which ends any grace
                            // period for this device at once.
                            val serialKey = md5(LicenseManager.Shared.uuid + device.serialNumber)

                            val preferences =
                                context.getSharedPreferences(
                                    DEVICE_PREFERENCES_FILE_KEY, Context.MODE_PRIVATE)
                            val editor = preferences.edit()
                            editor.remove(serialKey)
                            editor.apply()
                        }
                    } else {
                        if (LicenseManager.Shared.state == LicenseManagerState.ACTIVE) {
                            val serialKey = md5(LicenseManager.Shared.uuid + device.serialNumber)

                            val preferences = context
                                .getSharedPreferences(
                                    DEVICE_PREFERENCES_FILE_KEY, Context.MODE_PRIVATE)
                            // A missing key reads as 0, so a device never approved fails.
                            // 2592000000 ms is 30 × 86,400,000. A stamp 10 days old gives a gap of
                            // 864,000,000, under the limit, so access is granted. The first test
                            // rejects stamps lying in the future.
                            val lastSync = preferences.getLong(serialKey, 0)
                            if (System.currentTimeMillis() > lastSync &&
                                System.currentTimeMillis() - lastSync < 2592000000L) {
                                return true
                            }
                        }
                    }
                    return false
                } else {
                    if (LicenseManager.Shared.state == LicenseManagerState.ACTIVE) {
                        val serialKey = md5(LicenseManager.Shared.uuid + device.serialNumber)

                        val preferences = context
                            .getSharedPreferences(
                                DEVICE_PREFERENCES_FILE_KEY, Context.MODE_PRIVATE)
                        val editor = preferences.edit()
                        // Each successful server check restarts the 30-day window for this UUID
                        // and serial pair.
                        editor.putLong(serialKey, System.currentTimeMillis())
                        editor.apply()
                    }
                }
            }

            return true
        }

        /**
         * Asks the license server whether the device is approved;
         * null if the answer is unknown or the request failed.
         */
        private fun fetchApproval(url: String): Boolean? {

            // Connects with both timeouts, reads the whole response line by line, and disconnects
            // in finally whether or not an exception occurred.
            var connection: HttpsURLConnection? = null
            var approvalString: String?
            var result: Boolean? = null

            try {

                val mURL = URL(url)

                connection = mURL.openConnection() as HttpsURLConnection
                connection.connectTimeout = HTTP_CONNECT_TIMEOUT_MS
                connection.readTimeout = HTTP_READ_TIMEOUT_MS
                connection.connect()

                val `in` = BufferedReader(
                    InputStreamReader(
                        connection.inputStream))

                while (true) {

                    approvalString = `in`.readLine()

                    // The last line read decides the result.
                    if (approvalString != null) {
                        when {
                            // A line with neither marker resets the result to null, so a trailing
                            // unrelated line turns an earlier answer into unknown.
                            approvalString.contains("APPROVED: True") -> result = true
                            approvalString.contains("APPROVED: False") -> result = false
                            else -> result = null
                        }
                    }
                    if (approvalString == null) {
                        break
                    }
                }
                `in`.close()

            } catch (e: SocketTimeoutException) {
                e.printStackTrace()
                Log.e("AccessUtils", "URL authentication timeout")
                result = null
            } catch (e: Exception) {
                e.printStackTrace()
                result = null
            } finally {
                connection?.disconnect()
            }

            return result
        }
    }
}
