/*
 * Parses a version string of one alphanumeric prefix character followed by three dot-separated
 * alphanumeric parts. For example, "v1.2.3" gives prefix "v" and 1, 2, 3, while "12.3.4" gives
 * prefix "1" and 2, 3, 4. A string that does not match gives prefix "" and -1 for every number.
 * The original text is kept for toString.
 */
package com.dalsatra.universalsdk

import java.util.regex.Pattern

class DeviceVersion
constructor(string: String)
{

    companion object {
        const val VERSION_ERROR  = -1
        const val PREFIX_ERROR   = ""

        /**
         * Returns the fallback instead of throwing, so "v1.x.3" keeps major 1 and patch 3 but
         * gives minor -1.
         */
        fun String.toInt(fallback: Int): Int {
            return try { this.toInt() } catch (e: NumberFormatException) { fallback }
        }
    }

    private val versionString   = string
    val prefix: String
    val major: Int
    val minor: Int
    val patch: Int

    init {
        val version = "(\\p{Alnum})(\\p{Alnum}+)\\.(\\p{Alnum}+)\\.(\\p{Alnum}+)"
        val pattern = Pattern.compile(version)
        val matcher = pattern.matcher(string)

        if (matcher.matches()) {
            prefix = matcher.group(1) ?: ""
            major = matcher.group(2)?.toInt(VERSION_ERROR) ?: VERSION_ERROR
            minor = matcher.group(3)?.toInt(VERSION_ERROR) ?: VERSION_ERROR
            patch = matcher.group(4)?.toInt(VERSION_ERROR) ?: VERSION_ERROR
        } else {
            prefix = PREFIX_ERROR
            major = VERSION_ERROR
            minor = VERSION_ERROR
            patch = VERSION_ERROR
        }
    }

    val string: String
        get() = versionString

    override fun toString(): String {
        return versionString
    }
}
