/*
 * Resolves a trip's pickup point and school ID, preferring stop and trip data and falling back to
 * the student record.
 */
package com.taltetia.core

import com.taltetia.platform.obj
import org.json.JSONObject
import kotlin.math.abs

object StudentLocations {
    fun coordinate(item: JSONObject?): Pair<Double, Double>? {
        if (item == null || item.isNull("latitude") || item.isNull("longitude")) return null
        val lat = item.optDouble("latitude"); val lng = item.optDouble("longitude")
        // NaN from non-numeric values fails these checks. Latitude 89.0 also returns null.
        return if (abs(lat) <= Double.MAX_VALUE && abs(lng) <= Double.MAX_VALUE && lat in -85.0..85.0 && lng in -180.0..180.0) lat to lng else null
    }

    /**
     * A settings school_id of 0 or below falls back to the student's value, and with no student
     * the result is 0.
     */
    fun schoolId(trip: JSONObject, student: JSONObject?): Int =
        obj(trip, "settings").optInt("school_id").takeIf { it > 0 } ?: student?.optInt("school_id") ?: 0

    /**
     * The student's coordinate is used only when the stop has no valid one.
     */
    fun pickup(stop: JSONObject?, student: JSONObject?): Pair<Double, Double>? =
        coordinate(stop) ?: coordinate(student)
}
