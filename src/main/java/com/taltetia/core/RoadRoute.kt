/*
 * Holds a route's points plus its first leg's duration and distance.
 */
package com.taltetia.core

import com.mapbox.geojson.Point

data class RoadRoute(
    val points: List<Point>,
    val firstLegSeconds: Double,
    val firstLegMeters: Double,
)
