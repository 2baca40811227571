// Stand-in for the Mapbox Maps SDK, which is not served: a plain View that draws what it is given.
package com.mapbox.maps

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.view.MotionEvent
import android.view.View
import com.mapbox.geojson.Point
import com.mapbox.maps.plugin.annotation.generated.CircleAnnotationOptions
import com.mapbox.maps.plugin.annotation.generated.PolylineAnnotationOptions
import com.mapbox.maps.plugin.gestures.OnMapClickListener
import kotlin.math.PI
import kotlin.math.atan
import kotlin.math.cos
import kotlin.math.ln
import kotlin.math.min
import kotlin.math.sinh
import kotlin.math.tan

/** Web Mercator on a light background: routes as lines, annotations as filled circles, the camera fits its points. */
class MapView(context: Context) : View(context) {
    private val map = MapboxMap(this)
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private var started = false
    internal var camera: CameraOptions? = null
    internal val lines = mutableListOf<PolylineAnnotationOptions>()
    internal val circles = mutableListOf<CircleAnnotationOptions>()
    internal val clickListeners = mutableListOf<OnMapClickListener>()

    fun getMapboxMap(): MapboxMap = map

    fun onStart() {
        started = true
    }

    /** A stopped map takes no clicks. */
    fun onStop() {
        started = false
    }

    /**
     * This only empties the drawn lines, circles and click listeners; the SDK's onDestroy also
     * releases the map's renderer and its resources.
     */
    fun onDestroy() {
        lines.clear()
        circles.clear()
        clickListeners.clear()
    }

    override fun onDraw(canvas: Canvas) {
        paint.style = Paint.Style.FILL
        paint.color = Color.rgb(0xEE, 0xF2, 0xF5)
        // Only a flat light background is painted under the lines and circles, where the Mapbox
        // SDK renders the tiles and layers of a map style.
        canvas.drawRect(0f, 0f, width.toFloat(), height.toFloat(), paint)
        val density = resources.displayMetrics.density
        paint.style = Paint.Style.STROKE
        paint.strokeCap = Paint.Cap.ROUND
        paint.strokeJoin = Paint.Join.ROUND
        for (line in lines) {
            val path = Path()
            line.points.forEachIndexed { index, point ->
                val (x, y) = screen(point)
                if (index == 0) path.moveTo(x, y) else path.lineTo(x, y)
            }
            paint.color = line.lineColor
            paint.strokeWidth = line.lineWidth.toFloat() * density
            canvas.drawPath(path, paint)
        }
        paint.style = Paint.Style.FILL
        for (circle in circles) {
            val (x, y) = screen(circle.point ?: continue)
            val radius = circle.circleRadius.toFloat() * density
            paint.color = Color.WHITE
            canvas.drawCircle(x, y, radius + 2 * density, paint)
            paint.color = circle.circleColor
            canvas.drawCircle(x, y, radius, paint)
        }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (!started || clickListeners.isEmpty()) return false
        if (event.action == MotionEvent.ACTION_UP) {
            val point = pointAt(event.x, event.y)
            // As in the SDK, the first listener that answers true consumes the click.
            clickListeners.toList().any { it.onMapClick(point) }
        }
        return true
    }

    private fun pointAt(x: Float, y: Float): Point {
        val (cx, cy, scale, ox, oy) = frame()
        val worldX = cx + (x - ox) / scale
        val worldY = cy + (y - oy) / scale
        return Point.fromLngLat((worldX * 360 - 180).coerceIn(-180.0, 180.0), atan(sinh(PI * (1 - 2 * worldY))) * 180 / PI)
    }

    private fun screen(point: Point): Pair<Float, Float> {
        val (cx, cy, scale, ox, oy) = frame()
        return (ox + (worldX(point) - cx) * scale).toFloat() to (oy + (worldY(point) - cy) * scale).toFloat()
    }

    /** Centre of the camera in world units (0..1), pixels per world unit, and the screen point of that centre. */
    private fun frame(): Frame {
        val camera = camera ?: return Frame(0.5, 0.5, min(width, height).toDouble(), width / 2.0, height / 2.0)
        val padding = camera.padding
        val xs = camera.coordinates.map(::worldX)
        val ys = camera.coordinates.map(::worldY)
        val spanX = xs.max() - xs.min()
        val spanY = ys.max() - ys.min()
        val innerWidth = (width - padding.left - padding.right).coerceAtLeast(1.0)
        val innerHeight = (height - padding.top - padding.bottom).coerceAtLeast(1.0)
        // Zoom 16 at most, so one point or points close together still show their surroundings.
        val scale = min(min(innerWidth / spanX, innerHeight / spanY), 512.0 * (1 shl 16))
        return Frame(
            (xs.max() + xs.min()) / 2,
            (ys.max() + ys.min()) / 2,
            scale,
            padding.left + innerWidth / 2,
            padding.top + innerHeight / 2,
        )
    }

    private data class Frame(val cx: Double, val cy: Double, val scale: Double, val ox: Double, val oy: Double)

    private fun worldX(point: Point) = (point.longitude() + 180) / 360

    private fun worldY(point: Point): Double {
        val lat = point.latitude() * PI / 180
        return (1 - ln(tan(lat) + 1 / cos(lat)) / PI) / 2
    }
}
