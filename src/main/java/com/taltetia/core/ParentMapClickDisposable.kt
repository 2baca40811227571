/*
 * Removes a map click listener from the map view's gesture plugin when the owning Compose effect
 * is disposed, so clicks stop reaching it.
 */
package com.taltetia.core

import androidx.compose.runtime.DisposableEffectResult
import com.mapbox.maps.MapView
import com.mapbox.maps.plugin.gestures.OnMapClickListener
import com.mapbox.maps.plugin.gestures.gestures

internal class ParentMapClickDisposable(
    private val mapView: MapView,
    private val listener: OnMapClickListener
) : DisposableEffectResult {
    override fun dispose() {
        mapView.gestures.removeOnMapClickListener(listener)
    }
}
