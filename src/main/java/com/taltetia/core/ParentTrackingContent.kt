/*
 * Renders a parent's view of a child's trip: a two-part arrival text, the last location update
 * time, the driver contact, and possibly a button to receive the child. The arrival text is
 * rebuilt from the trip JSON, the child's id, the freshness flag and the road route state. Because
 * invoke reads roadState.value during composition, storing a new route recomposes the content. The
 * button appears only on return trips once the child has boarded. Pressing it stores the selected
 * trip and stop ids on the model and switches the screen to delivery_code.
 */
package com.taltetia.core

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.taltetia.platform.list
import com.taltetia.platform.str
import org.json.JSONObject

internal class ParentTrackingContent(
    private val trip: JSONObject,
    private val child: JSONObject,
    private val fresh: Boolean,
    private val model: TaltetiaModel,
    private val roadState: MutableState<RoadRoute?>
) {
    @Composable
    operator fun invoke() {
        Column(
            modifier = Modifier.padding(18.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // Shows only the text before the first " • " separator. If the arrival text has no
            // separator, the whole text appears here.
            Text(
                arrivalText(
                    trip,
                    roadState.value,
                    child.optInt("id"),
                    fresh
                ).substringBefore(" • "),
                color = green,
                fontSize = 23.sp,
                fontWeight = FontWeight.ExtraBold
            )
            // Shows the text after the separator. When there is no separator, the trip headline is
            // shown instead.
            Text(
                arrivalText(
                    trip,
                    roadState.value,
                    child.optInt("id"),
                    fresh
                )
                    .substringAfter(
                        " • ",
                        tripHeadline(
                            trip,
                            child.optInt("id"),
                            fresh
                        )
                    ),
                color = muted,
                fontSize = 12.sp
            )
            // Rendered only when the trip JSON carries a location object.
            trip.optJSONObject("location")?.let { location ->
                Text(
                    "Atualizado em ${timeLabel(str(location, "captured_at"))}",
                    color = muted,
                    fontSize = 10.sp,
                    modifier = Modifier.align(Alignment.End)
                )
            }

            DriverContact(trip)
            // The stop that belongs to this child on the trip
            val stop = list(trip, "stops").firstOrNull { it.optInt("student_id") == child.optInt("id") }
            // Requires a "retorno" trip and a matching stop whose status is "boarded". If no stop
            // matches this child, no button is shown.
            if (str(trip, "type") == "retorno" && stop != null && str(
                    stop,
                    "status"
                ) == "boarded") {
                ActionButton("Receber meu filho", {
                    model.selectedTripId = trip.optInt("id")
                    model.selectedStopId = stop.optInt("id")
                    model.screen = "delivery_code"
                })
            }
        }
    }
}
