/*
 * Tears down a map view when its Compose effect is disposed. It stops observing the owner's
 * lifecycle, then calls the map's onStop and onDestroy in that order.
 */
package com.taltetia.core

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.mapbox.maps.MapView

internal class ParentMapLifecycleDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
    private val mapView: MapView
) : DisposableEffectResult {
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
        mapView.onStop()
        mapView.onDestroy()
    }
}
