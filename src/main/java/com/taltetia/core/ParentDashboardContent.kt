/*
 * Renders a parent's view of one child's current trip as a tappable summary card, then a map, then
 * the driver's contact. Tapping the card stores the trip id in the shared model and switches its
 * screen to tracking. The map writes each road route it computes into the caller-owned road state.
 * The arrival lines read that state, so a route update recomposes them with the latest route.
 */
package com.taltetia.core

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.taltetia.platform.list
import com.taltetia.platform.str
import org.json.JSONObject

@Composable
fun ParentDashboardContent(
    model: TaltetiaModel,
    trip: JSONObject,
    child: JSONObject,
    mapHeight: Int,
    road: MutableState<RoadRoute?>,
    fresh: Boolean,
) {
    Column {
        Column(
            Modifier
                .fillMaxWidth()
                .background(softGreen)
                .clickable {
                    // optInt yields 0 when the trip JSON has no id.
                    model.selectedTripId = trip.optInt("id")
                    model.screen = "tracking"
                }
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                Box(
                    Modifier.size(44.dp).background(Color(0xFFC3F0DE), CircleShape),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(TaltetiaIcons.directionsBus, null, tint = green, modifier = Modifier.size(27.dp))
                }
                Column(Modifier.weight(1f)) {
                    Text(tripHeadline(trip, child.optInt("id"), fresh), fontSize = 14.sp, fontWeight = FontWeight.Bold)
                    // substringBefore keeps only the first space-separated word of the child's
                    // name; a name without spaces is shown whole.
                    Text(
                        "${child.str("name").substringBefore(" ")} · ${child.str("school_name")}",
                        color = muted,
                        fontSize = 11.sp,
                    )
                }
                Icon(TaltetiaIcons.chevronRight, null, tint = navy, modifier = Modifier.size(18.dp))
            }
            // The arrival text is split on " • ". For "10 min • 07:40" this line shows "10 min"
            // and the next shows "07:40". Without the separator, the whole text appears here.
            Text(arrivalText(trip, road.value, child.optInt("id"), fresh).substringBefore(" • "), fontSize = 24.sp, fontWeight = FontWeight.ExtraBold, lineHeight = 28.sp)
            // When the separator is missing, the fixed fallback hint is shown instead.
            Text(
                arrivalText(trip, road.value, child.optInt("id"), fresh).substringAfter(" • ", "Acompanhe os detalhes da viagem"),
                color = muted,
                fontSize = 12.sp,
            )
        }
        // Connectivity is passed as the negation of model.offline. onRouteUpdate feeds the road
        // state that the arrival lines above read.
        ParentMap(trip, model.snapshot.list("schools"), child.optInt("id"), mapHeight, !model.offline, child, onRouteUpdate = { road.value = it })
        HorizontalDivider(color = line)
        Box(modifier = Modifier.padding(12.dp)) {
            DriverContact(trip)
        }
    }
}
