package com.taltetia.core

import androidx.compose.runtime.Composable
import com.taltetia.platform.list
import com.taltetia.platform.str
import org.json.JSONObject

/**
 * The driver's map: the trip's stops in route order joined to the school in the trip's direction
 * (pending stops in blue, the others muted), the school and the driver's last position.
 */
@Composable
fun MapPanel(trip: JSONObject, schools: List<JSONObject>, height: Int) {
    val type = trip.str("type")
    // Stops without coordinates are dropped from both the line and the markers, and each point
    // stays paired with its own status.
    val stops = trip.list("stops").mapNotNull { stop -> StudentLocations.coordinate(stop)?.let { mapPoint(it) to stop.str("status") } }
    val schoolId = StudentLocations.schoolId(trip, null)
    val school = StudentLocations.coordinate(schools.firstOrNull { it.optInt("id") == schoolId })?.let(::mapPoint)
    val driver = StudentLocations.coordinate(trip.optJSONObject("location"))?.let(::mapPoint)
    TripMap(
        height,
        SchoolJourney.planned(type, stops.map { it.first }, listOfNotNull(school)).flatten(),
        SchoolJourney.color(type),
        stops.map { (point, status) -> point to if (status == "pending") blue else muted } +
            listOfNotNull(school?.to(navy), driver?.to(green)),
    )
}
