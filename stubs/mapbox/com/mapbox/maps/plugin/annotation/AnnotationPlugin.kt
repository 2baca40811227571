// Stand-in for the Mapbox Maps SDK, which is not served: the entry point of annotation managers.
package com.mapbox.maps.plugin.annotation

import com.mapbox.maps.MapView

class AnnotationPlugin internal constructor(internal val mapView: MapView)

val MapView.annotations: AnnotationPlugin
    get() = AnnotationPlugin(this)
