/*
 * Reads device facts fresh on each access: the JVM http.agent property, and the default locale's
 * country, which is null when empty.
 */
package com.velvovik.internal.services

import java.util.Locale

/**
 * What the library knows of this device and its place.
 */
internal object Session {
    @JvmField
    val deviceInfo = DeviceInfo()

    @JvmField
    val geoInfo = GeoInfo()

    class DeviceInfo {
        val userAgent: String?
            get() = System.getProperty("http.agent")
    }

    class GeoInfo {
        val countryCode: String?
            get() = Locale.getDefault().country.ifEmpty { null }
    }
}
