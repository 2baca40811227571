package com.taltetia.core

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.mapbox.geojson.Point
import com.mapbox.maps.EdgeInsets
import com.mapbox.maps.MapView
import com.mapbox.maps.plugin.annotation.annotations
import com.mapbox.maps.plugin.annotation.generated.CircleAnnotationOptions
import com.mapbox.maps.plugin.annotation.generated.PolylineAnnotationOptions
import com.mapbox.maps.plugin.annotation.generated.createCircleAnnotationManager
import com.mapbox.maps.plugin.annotation.generated.createPolylineAnnotationManager
import com.mapbox.maps.plugin.gestures.OnMapClickListener
import com.mapbox.maps.plugin.gestures.gestures
import com.taltetia.platform.list
import com.taltetia.platform.str
import kotlin.coroutines.cancellation.CancellationException
import org.json.JSONObject

/**
 * The child's pickup point and school, joined in the trip's direction. While the driver's position
 * is known the line runs from the driver through what is left of the journey, and that road route
 * is reported to onRouteUpdate (null when there is none, so arrival texts fall back to distance).
 * Roads are asked for only while live; otherwise the points are joined by straight lines.
 */
@Composable
fun ParentMap(
    trip: JSONObject,
    schools: List<JSONObject>,
    studentId: Int,
    height: Int,
    live: Boolean,
    student: JSONObject?,
    onMapClick: ((Point) -> Unit)? = null,
    onRouteUpdate: ((RoadRoute?) -> Unit)? = null,
) {
    // Trip type drives the direction of the line, its colour and its label.
    val type = trip.str("type")
    // This child's stop on the trip; null when the child has no stop, which leaves the pickup to
    // the student record alone.
    val stop = trip.list("stops").firstOrNull { it.optInt("student_id") == studentId }
    val home = StudentLocations.pickup(stop, student)?.let(::mapPoint)
    val schoolId = StudentLocations.schoolId(trip, student)
    val school = StudentLocations.coordinate(schools.firstOrNull { it.optInt("id") == schoolId })?.let(::mapPoint)
    // The driver's last known position, taken from the trip; null when the trip carries no
    // location.
    val driver = StudentLocations.coordinate(trip.optJSONObject("location"))?.let(::mapPoint)
    // planned already drops a missing end; filterNotNull only tells the compiler so.
    val planned = SchoolJourney.planned(type, home, school).filterNotNull()
    // Whether the child is on board decides which end of the journey comes next.
    val next = SchoolJourney.nextDestination(type, stop?.str("status") == "boarded", home, school)
    // Remaining journey only: with planned [home, school] and next = school this gives [driver,
    // school]; with next = home it gives [driver, home, school].
    val points = if (driver != null && next != null) listOf(driver) + planned.drop(planned.indexOf(next)) else planned
    // Kept across recompositions; only the effect below replaces it.
    var road by remember { mutableStateOf<RoadRoute?>(null) }
    // The effect always calls the latest callback without restarting when only the callback
    // changes.
    val report by rememberUpdatedState(onRouteUpdate)
    // Reruns whenever the driver moves, the ends change or live flips; the previous load is
    // cancelled first.
    LaunchedEffect(points, live) {
        road = if (live && points.size > 1) {
            // Cancellation is rethrown so a superseded load is not taken for a failed one; any
            // other failure falls back to straight lines.
            try { ParentRoads.load(points, "") } catch (e: CancellationException) { throw e } catch (e: Exception) { null }
        } else null
        // Reports null while the driver is unknown, even if a road was loaded.
        report?.invoke(road.takeIf { driver != null })
    }
    Box {
        // A loaded road replaces the straight segments; markers stay on the original points.
        TripMap(
            height,
            road?.points ?: points,
            SchoolJourney.color(type),
            listOfNotNull(home?.to(blue), school?.to(navy), driver?.to(green)),
            onMapClick,
        )
        Text(
            SchoolJourney.label(type),
            Modifier.padding(10.dp).background(Color.White, RoundedCornerShape(12.dp)).padding(horizontal = 10.dp, vertical = 4.dp),
            color = navy,
            fontSize = 11.sp,
            fontWeight = FontWeight.Bold,
        )
    }
}

/**
 * Pairs are (latitude, longitude) while Point takes longitude first: (-23.5, -46.6) becomes lng
 * -46.6, lat -23.5.
 */
internal fun mapPoint(coordinate: Pair<Double, Double>): Point = Point.fromLngLat(coordinate.second, coordinate.first)

/**
 * A map of the given height with one line (lineColor as "#RRGGBB") and coloured markers, the
 * camera fitting them all; it follows the screen's lifecycle and passes taps to onMapClick.
 */
@Composable
internal fun TripMap(
    height: Int,
    line: List<Point>,
    lineColor: String,
    markers: List<Pair<Point, Color>>,
    onMapClick: ((Point) -> Unit)? = null,
) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    // One MapView per context, kept across recompositions so the map is not rebuilt on every
    // redraw.
    val mapView = remember(context) { MapView(context) }
    // Both managers belong to this MapView and are recreated only with it.
    val lineManager = remember(mapView) { mapView.annotations.createPolylineAnnotationManager() }
    val markerManager = remember(mapView) { mapView.annotations.createCircleAnnotationManager() }
    // Keyed on owner and view, so a new lifecycle owner gets its own observer and the old one is
    // removed on dispose.
    DisposableEffect(lifecycleOwner, mapView) {
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_START -> mapView.onStart()
                Lifecycle.Event.ON_STOP -> mapView.onStop()
                else -> Unit
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        ParentMapLifecycleDisposable(lifecycleOwner, observer, mapView)
    }
    // When onMapClick turns null this effect leaves composition and its disposable runs.
    if (onMapClick != null) {
        // The listener reads the latest callback, so a new lambda does not re-register it.
        val click by rememberUpdatedState(onMapClick)
        DisposableEffect(mapView) {
            // Returning true marks the tap as handled.
            val listener = OnMapClickListener { point -> click(point); true }
            mapView.gestures.addOnMapClickListener(listener)
            ParentMapClickDisposable(mapView, listener)
        }
    }
    AndroidView({ mapView }, Modifier.fillMaxWidth().height(height.dp))
    // Redrawn only when what it shows changes, so other recompositions keep the camera as the user left it.
    LaunchedEffect(line, lineColor, markers) {
        // Everything is cleared first, so redraws never pile up old lines or markers.
        lineManager.deleteAll()
        markerManager.deleteAll()
        // A line needs two points; a single one is already a marker.
        if (line.size > 1) {
            // parseColor throws on text that is not a colour, so lineColor must be well formed.
            lineManager.create(PolylineAnnotationOptions().withPoints(line).withLineColor(android.graphics.Color.parseColor(lineColor)).withLineWidth(5.0))
        }
        for ((point, color) in markers) {
            markerManager.create(CircleAnnotationOptions().withPoint(point).withCircleColor(color.toArgb()).withCircleRadius(8.0))
        }
        // The camera fits the line and every marker, 48 px in from each edge.
        val all = line + markers.map { it.first }
        if (all.isNotEmpty()) mapView.getMapboxMap().setCamera(mapView.getMapboxMap().cameraForCoordinates(all, EdgeInsets(48.0, 48.0, 48.0, 48.0)))
    }
}
