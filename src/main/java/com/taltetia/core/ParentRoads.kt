/*
 * Fetches a driving route through the given points from a directions HTTP service and turns the
 * first route's full GeoJSON geometry and first-leg duration and distance into a RoadRoute.
 * Callers share the memo map, and synchronized blocks make them read or write it one at a time
 * while the work runs on the IO dispatcher.
 */
package com.taltetia.core

import com.mapbox.geojson.Point
import com.taltetia.platform.directionsBase
import com.taltetia.platform.str
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal object ParentRoads {
    // Routes keyed by their coordinate string; entries expire after two minutes and the oldest is dropped past 20.
    private val cache = LinkedHashMap<String, Pair<Long, RoadRoute>>()

    suspend fun load(points: List<Point>, token: String): RoadRoute = withContext(Dispatchers.IO) {
        // Points are written longitude first, e.g. "-46.6,-23.5;-46.7,-23.6", and the same string
        // serves as cache key and URL path.
        val key = points.joinToString(";") { "${it.longitude()},${it.latitude()}" }
        // A hit younger than 120000 ms returns without a request; stale entries stay until
        // overwritten or evicted.
        synchronized(cache) { cache[key]?.takeIf { System.currentTimeMillis() - it.first < 120000 }?.second }?.let { return@withContext it }

        val url = URL(
            directionsBase() + "directions/v5/mapbox/driving/" +
                "$key?geometries=geojson&overview=full&steps=false&access_token=$token"
        )
        val connection = url.openConnection() as HttpURLConnection
        try {
            connection.connectTimeout = 10000
            connection.readTimeout = 10000
            // A non-200 status, or a body whose code is not "Ok", throws and caches nothing.
            if (connection.responseCode != HttpURLConnection.HTTP_OK) throw IllegalStateException("Rota indisponível")
            val payload = connection.inputStream.bufferedReader().use { it.readText() }
            val root = JSONObject(payload)
            if (root.str("code") != "Ok") throw IllegalStateException("Rota indisponível")
            val route = root.getJSONArray("routes").getJSONObject(0)
            val coordinates = route.getJSONObject("geometry").getJSONArray("coordinates")
            // Only the first leg is read, so with three points the duration and distance cover
            // just the first-to-second segment.
            val leg = route.getJSONArray("legs").getJSONObject(0)
            RoadRoute(
                points = List(coordinates.length()) { index ->
                    val coordinate = coordinates.getJSONArray(index)
                    // GeoJSON coordinate pairs are [longitude, latitude].
                    Point.fromLngLat(coordinate.getDouble(0), coordinate.getDouble(1))
                },
                firstLegSeconds = leg.getDouble("duration"),
                firstLegMeters = leg.getDouble("distance")
            ).also { loaded ->
                synchronized(cache) {
                    // LinkedHashMap keeps insertion order, so the first key is the earliest stored
                    // entry.
                    if (cache.size >= 20) cache.remove(cache.keys.first())
                    cache[key] = System.currentTimeMillis() to loaded
                }
            }
        } finally {
            // Runs after success and after any throw.
            connection.disconnect()
        }
    }
}
