// Stand-in for the Mapbox Maps SDK, which is not served: the camera keeps the points it must show.
package com.mapbox.maps

import com.mapbox.geojson.Point

class MapboxMap internal constructor(private val mapView: MapView) {
    /**
     * No centre or zoom here, unlike the SDK.
     */
    fun cameraForCoordinates(coordinates: List<Point>, padding: EdgeInsets): CameraOptions =
        CameraOptions(coordinates, padding)

    fun setCamera(cameraOptions: CameraOptions) {
        mapView.camera = cameraOptions.takeIf { it.coordinates.isNotEmpty() }
        mapView.invalidate()
    }
}

/** The map fits these coordinates inside its size less the padding when it draws. */
class CameraOptions internal constructor(internal val coordinates: List<Point>, internal val padding: EdgeInsets)

/** Padding in pixels. */
class EdgeInsets(internal val top: Double, internal val left: Double, internal val bottom: Double, internal val right: Double)
