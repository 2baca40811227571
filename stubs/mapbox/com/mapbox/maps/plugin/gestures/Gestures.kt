// Stand-in for the Mapbox Maps SDK, which is not served: map clicks reach these listeners.
package com.mapbox.maps.plugin.gestures

import com.mapbox.geojson.Point
import com.mapbox.maps.MapView

fun interface OnMapClickListener {
    /** True consumes the click. */
    fun onMapClick(point: Point): Boolean
}

class GesturesPlugin internal constructor(private val mapView: MapView) {
    fun addOnMapClickListener(listener: OnMapClickListener) {
        mapView.clickListeners += listener
    }

    fun removeOnMapClickListener(listener: OnMapClickListener) {
        mapView.clickListeners -= listener
    }
}

val MapView.gestures: GesturesPlugin
    get() = GesturesPlugin(this)
