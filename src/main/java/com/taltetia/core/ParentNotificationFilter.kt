/*
 * Decides whether a parent gets a notice by mapping its title to a preference key.
 */
package com.taltetia.core

import com.taltetia.platform.str
import org.json.JSONObject

fun parentNotificationEnabled(notice: JSONObject, preferences: JSONObject): Boolean {
    val title = notice.str("title").lowercase()
    // Order matters: "desembarc" contains "embarc", so drop-off is tested first.
    val key = when {
        title.contains("desembarc") || title.contains("entrega confirmada") -> "dropoff_alerts"
        title.contains("embarc") -> "boarding_alerts"
        title.contains("evento") && title.contains("escola") -> "school_events_alerts"
        title.contains("escola") || title.contains("comunicado") -> "school_alerts"
        title.contains("taltetia") -> "general_alerts"
        else -> "trip_alerts"
    }
    // Keys absent from preferences count as enabled.
    return preferences.optBoolean(key, true)
}
