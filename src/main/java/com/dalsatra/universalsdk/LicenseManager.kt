package com.dalsatra.universalsdk

import android.content.Context
import android.net.UrlQuerySanitizer
import android.util.Base64
import android.util.Log
import java.security.KeyFactory
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.util.Date

class LicenseManager private constructor(context: Context, options: String, signature: String) {
    companion object Shared {
        /**
         * The shared instance of the manager.
         */
        private var instance: LicenseManager? = null

        /**
         * Returns false, never throws, when the bundled key cannot be loaded or verification
         * fails, so a broken key resource surfaces as a bad signature.
         */
        private fun validateSignature(context: Context, data: ByteArray, sign: ByteArray): Boolean {
            val pk = try {
                val keyStr = context.resources.getString(R.string.nix_sdk_public_key)
                KeyFactory.getInstance("EC")
                    .generatePublic(X509EncodedKeySpec(Base64.decode(keyStr, Base64.NO_WRAP)))
            } catch (e: Exception) {
                e.printStackTrace()
                null
            }

            if (pk != null) {
                return try {
                    val publicSignature = Signature.getInstance("SHA256withECDSA").apply {
                        initVerify(pk)
                        update(data)
                    }
                    publicSignature.verify(sign)
                } catch (e: Exception) {
                    Log.e("LicenseManager", "Could not read public key")
                    false
                }
            }
            return false
        }

        /**
         * Malformed Base64 yields an empty array, which then fails verification instead of
         * throwing from the constructor.
         */
        private fun decodeBase64(str: String, flags: Int): ByteArray {
            return try {
                Base64.decode(str, flags) ?: ByteArray(0)
            } catch (e: Exception) {
                e.printStackTrace()
                ByteArray(0)
            }
        }

        /**
         * The current state of the manager.
         */
        val state: LicenseManagerState
            get() = instance?.run {
                // Checked in order: signature, then UUID, then expiry; only the first failure is
                // reported.
                if (!signatureValid) LicenseManagerState.ERROR_LICENSE_BAD_SIGNATURE
                else {
                    if (uuid.isNullOrEmpty()) LicenseManagerState.ERROR_LICENSE_INVALID_OPTIONS
                    else if (isExpired()) LicenseManagerState.ERROR_LICENSE_EXPIRED
                    else LicenseManagerState.ACTIVE
                }
            } ?: LicenseManagerState.INACTIVE

        /**
         * The current session ID used for tracking.
         */
        internal val sessionId: String
            get() = (instance?.sessionId ?: 0L).toString()

        /**
         * The current allocations (entitlement tokens).
         */
        val allocations: List<String>
            get() = instance?.allocations ?: emptyList()

        /**
         * The device types allowed by the current license.
         */
        val allowedDeviceTypes: Set<DeviceType>
            get() {
                val state = this.state
                return when {
                    // An expired license still exposes its device types and features; only
                    // signature and option errors, or no activation, give an empty set.
                    state != LicenseManagerState.ACTIVE && state != LicenseManagerState.ERROR_LICENSE_EXPIRED -> emptySet()
                    else -> instance?.allowedDeviceTypes ?: DeviceType.ALLOWED_TYPES_DEFAULT
                }
            }

        /**
         * Check if the current instance enables tracking or not.
         */
        internal val enableTracking: Boolean
            get() = instance?.enableTracking ?: true

        /**
         * Check if the current instance enables authentication or not.
         */
        internal val enforceAuth: Boolean
            get() = instance?.enforceAuth ?: true

        /**
         * The current expiry date.
         */
        val expiry: Date
            get() = Date((instance?.expiry ?: 0L) * 1000)

        /**
         * The current enabled [LicenseFeature]s.
         */
        val features: Set<LicenseFeature>
            get() {
                val state = this.state
                return when {
                    // Same gating as allowedDeviceTypes; a valid license listing no features
                    // enables every LicenseFeature.
                    state != LicenseManagerState.ACTIVE && state != LicenseManagerState.ERROR_LICENSE_EXPIRED -> emptySet()
                    else -> instance?.features ?: LicenseFeature.entries.toSet()
                }
            }

        /**
         * Check if the current instance is for demo or not.
         */
        internal val isDemo: Boolean
            get() = instance?.isDemo ?: false

        /**
         * The current UUID of the instance.
         */
        val uuid: String
            get() = instance?.uuid ?: ""

        /**
         * The current version of the library.
         */
        val libraryVersion: String
            get() = "4.2.1"

        /**
         * Checks if the provided [type] is supported or not.
         */
        fun isDeviceTypeSupported(type: DeviceType): Boolean =
            allowedDeviceTypes.contains(type)

        /**
         * Checks if the provided [LicenseFeature] is enabled by the current license or not.
         */
        fun isFeatureEnabled(feature: LicenseFeature): Boolean = features.contains(feature)

        /**
         * Activates a [LicenseManager] with the received [options] and [signature].
         * After the manager is activated then the [state] will reflect the validation status.
         */
        fun activate(context: Context, options: String, signature: String): LicenseManagerState {
            // Replaces any earlier instance, so the session ID restarts with each activation.
            instance = LicenseManager(context, options, signature)

            // The detailed dump is logged only when the debug resource flag is set.
            if (context.resources.getBoolean(R.bool.nix_sdk_is_debug_build)) {
                Log.d("LicenseManager", "State: ${state.name}")
                Log.d("LicenseManager", "UUID: $uuid")
                Log.d("LicenseManager", "Expiry: $expiry")
                Log.d("LicenseManager", "Allocations: ${allocations.joinToString()}")
                Log.d("LicenseManager", "Allowed devices: ${allowedDeviceTypes.joinToString()}")
                Log.d("LicenseManager", "Features: ${features.joinToString()}")
                Log.d("LicenseManager", "Enforce auth: $enforceAuth")
                Log.d("LicenseManager", "Enable tracking: $enableTracking")
                Log.d("LicenseManager", "Is demo: $isDemo")
                Log.d("LicenseManager", "Session ID: $sessionId")
                Log.d("LicenseManager", "NixUniversalSDK version: $libraryVersion")
            }

            return state
        }

        /**
         * Deactivates a [LicenseManager].
         */
        fun deactivate() {
            // After this, state is INACTIVE and the getters return their defaults.
            instance = null
        }

        /**
         * (**U**) UUID of the license.
         */
        private const val LICENSE_UUID = "u"

        /**
         * (**E**) is authentication enforced?
         */
        private const val LICENSE_ENFORCE_AUTH = "e"

        /**
         * (**D**) *(int)* int of devices that can be used with the token - multiple usages: [...]&d=[number1]&d=[number2][...]
         */
        private const val LICENSE_TYPES = "d"

        /**
         * (**F**) *(int)* int of feature(s) the token has access to - multiple usages: [...]&f=[feature1]&f=[feature2][...]
         */
        private const val LICENSE_FEATURES = "f"

        /**
         * (**T**) *(int)* (UNIX timestamp) until which the token is valid.
         */
        private const val LICENSE_EXPIRY = "t"

        /**
         * (**A**) *(string)* allocation string (entitlement token) - multiple usages: [...]&a=[allocation 1]&a=[allocation 2][...]
         */
        private const val LICENSE_ALLOCATIONS = "a"

        /**
         * (**N**) 1 - demo; 0 - true signed token (production)
         */
        private const val LICENSE_IS_DEMO = "n"

        /**
         * (**R**) 1 - record telemetry; 0 - no telemetry
         */
        private const val LICENSE_ENABLE_TRACKING = "r"
    }

    /**
     * Defines if we should track while using this manager.
     */
    private var enableTracking: Boolean? = null

    /**
     * Defines if authentication is enforced.
     */
    private var enforceAuth: Boolean? = null

    /**
     * Epoch timestamp in seconds.
     */
    private var expiry: Long? = null

    /**
     * Features list Hashset of [LicenseFeature].
     */
    private var features: HashSet<LicenseFeature>? = null

    /**
     * The allocation strings.
     */
    private var allocations: ArrayList<String>? = null

    /**
     * Allowed device types.
     */
    private var allowedDeviceTypes: HashSet<DeviceType>? = null

    /**
     * A flag that marks if this license is for demo features or not.
     */
    private var isDemo: Boolean? = null

    /**
     * The unique ID of the current license.
     */
    private var uuid: String? = null

    /**
     * The session ID: the epoch time in seconds when this [LicenseManager] was created.
     */
    private val sessionId: Long = (System.currentTimeMillis() / 1000)

    /**
     * Indicates whether or not the validation of the license signature succeeded.
     */
    private val signatureValid: Boolean

    init {
        // The signature covers the raw bytes of the options string exactly as received, so options
        // must not be re-encoded or reordered before this call.
        signatureValid = LicenseManager.validateSignature(context,
            options.toByteArray(), decodeBase64(signature, Base64.NO_WRAP))

        // Options are parsed only after a valid signature. With a bad signature every field stays
        // null and state reports the signature error.
        if (signatureValid) {
            val sanitizer = UrlQuerySanitizer().apply {
                allowUnregisteredParamaters = true
                parseQuery(options)
            }

            val allocations = arrayListOf<String>()
            val allowedDeviceTypes = hashSetOf<DeviceType>()
            val features = hashSetOf<LicenseFeature>()

            // Repeated keys accumulate for device types, features and allocations; for the
            // single-valued keys the last occurrence wins.
            sanitizer.parameterList?.forEach {
                val parameter = it?.mParameter
                val value = it?.mValue

                if (parameter != null && value != null) {
                    when (parameter) {
                        LICENSE_UUID -> uuid = value
                        // A value that is not an integer counts as 1, so a malformed flag turns
                        // the option on.
                        LICENSE_ENFORCE_AUTH -> enforceAuth = (value.toIntOrNull() ?: 1) != 0
                        // Unknown or non-numeric device codes are dropped rather than stored as
                        // UNKNOWN.
                        LICENSE_TYPES -> DeviceType.findByInt(value.toIntOrNull() ?: DeviceType.UNKNOWN.value).apply {
                            if (this != DeviceType.UNKNOWN) {
                                allowedDeviceTypes.add(this)
                            }
                        }
                        LICENSE_FEATURES -> value.toIntOrNull()?.let {
                            LicenseFeature.Util.findByInt(it)?.apply {
                                features.add(this)
                            }
                        }
                        // An unparsable expiry becomes 0, which isExpired treats as already past.
                        LICENSE_EXPIRY -> expiry = value.toLongOrNull() ?: 0
                        LICENSE_ALLOCATIONS -> allocations.add(value)
                        LICENSE_IS_DEMO -> isDemo = (value.toIntOrNull() ?: 1) != 0
                        LICENSE_ENABLE_TRACKING -> enableTracking = (value.toIntOrNull() ?: 1) != 0
                    }
                }
            }

            // Default expiry when the options don't set one.
            if (expiry == null) expiry = 4_102_444_800

            // Add basic data if we have any other feature.
            if (features.isNotEmpty()) features.add(LicenseFeature.BASIC_DATA)

            // Empty collections are stored as null so the companion getters fall back to their
            // defaults.
            this.allocations = allocations.ifEmpty { null }
            this.allowedDeviceTypes = allowedDeviceTypes.ifEmpty { null }
            this.features = features.ifEmpty { null }
        }
    }

    /**
     * Checks if the expiry timestamp lies in the past.
     */
    private fun isExpired(): Boolean = (expiry ?: 0L) < System.currentTimeMillis() / 1000
}
