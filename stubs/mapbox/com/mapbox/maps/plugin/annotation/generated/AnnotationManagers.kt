// Stand-in for the Mapbox Maps SDK, which is not served: polylines and circles drawn by the stand-in MapView.
package com.mapbox.maps.plugin.annotation.generated

import android.graphics.Color
import com.mapbox.geojson.Point
import com.mapbox.maps.MapView
import com.mapbox.maps.plugin.annotation.AnnotationPlugin

/**
 * Managers add recorded options to the MapView's lines or circles and redraw; deleteAll removes
 * only what that manager created.
 */
class PolylineAnnotationOptions {
    internal var points: List<Point> = emptyList()
    internal var lineColor = Color.BLACK
    internal var lineWidth = 1.0

    fun withPoints(points: List<Point>) = apply { this.points = points }
    fun withLineColor(color: Int) = apply { lineColor = color }
    fun withLineWidth(width: Double) = apply { lineWidth = width }
}

class CircleAnnotationOptions {
    internal var point: Point? = null
    internal var circleColor = Color.BLACK
    internal var circleRadius = 5.0

    fun withPoint(point: Point) = apply { this.point = point }
    fun withCircleColor(color: Int) = apply { circleColor = color }
    fun withCircleRadius(radius: Double) = apply { circleRadius = radius }
}

class PolylineAnnotationManager internal constructor(private val mapView: MapView) {
    private val created = mutableListOf<PolylineAnnotationOptions>()

    /**
     * Returns nothing here, unlike Mapbox, where create returns the new annotation.
     */
    fun create(option: PolylineAnnotationOptions) {
        created += option
        mapView.lines += option
        mapView.invalidate()
    }

    fun deleteAll() {
        mapView.lines -= created.toSet()
        created.clear()
        mapView.invalidate()
    }
}

class CircleAnnotationManager internal constructor(private val mapView: MapView) {
    private val created = mutableListOf<CircleAnnotationOptions>()

    fun create(option: CircleAnnotationOptions) {
        created += option
        mapView.circles += option
        mapView.invalidate()
    }

    fun deleteAll() {
        mapView.circles -= created.toSet()
        created.clear()
        mapView.invalidate()
    }
}

fun AnnotationPlugin.createPolylineAnnotationManager() = PolylineAnnotationManager(mapView)

fun AnnotationPlugin.createCircleAnnotationManager() = CircleAnnotationManager(mapView)
