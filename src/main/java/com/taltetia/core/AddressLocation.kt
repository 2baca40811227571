/*
 * Holds a labelled map point and checks it can be used.
 */
package com.taltetia.core

data class AddressLocation(
    val label: String,
    val latitude: Double,
    val longitude: Double
) {
    /**
     * Example: latitude 86.0 is rejected, since the accepted band stops at ±85.
     */
    val isValid: Boolean
        get() = label.isNotBlank() &&
            latitude.isFinite() &&
            longitude.isFinite() &&
            latitude in -85.0..85.0 &&
            longitude in -180.0..180.0
}
