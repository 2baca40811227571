/*
 * Renders one trip as a card inside a parent column: start time, trip name, a count of non-absent
 * stops with the vehicle plate, a status badge, and then one action chosen by the trip's status
 * string. Each action first writes the trip id to model.selectedTripId, so the next screen knows
 * which trip to show.
 */
package com.taltetia.core

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.taltetia.platform.list
import com.taltetia.platform.obj
import com.taltetia.platform.str

import org.json.JSONObject

@Composable
fun ColumnScope.DriverHomeTripCard(trip: JSONObject, model: TaltetiaModel, startTrip: (Int) -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(str(trip, "start_time"), Modifier.padding(end = 14.dp), fontSize = 21.sp, fontWeight = FontWeight.Bold)
        // A stop counts unless its status is exactly "absent", so a stop with no status still
        // counts; for example, stops with statuses present, absent and empty give "2 alunos".
        Column(Modifier.weight(1f)) { Text(str(trip, "name"), fontSize = 14.sp, fontWeight = FontWeight.SemiBold); Text("${list(trip, "stops").count { str(it, "status") != "absent" }} alunos • ${str(obj(trip, "vehicle"), "plate")}", color = muted, fontSize = 11.sp) }
    }
    // The badge is green only for "in_progress"; every other status, including unknown ones, gets
    // blue.
    Status(statusLabel(str(trip, "status")), if (str(trip, "status") == "in_progress") "green" else "blue")
    // A scheduled trip hands its id to startTrip instead of changing the screen itself. An
    // in-progress trip switches to "active_trip". Any other status falls through to "history".
    when (str(trip, "status")) {
        // Only the assigned driver may start a scheduled trip
        "scheduled" -> if (obj(trip, "driver").optInt("id") == obj(model.snapshot, "user").optInt("id")) ActionButton("Iniciar rota", { model.selectedTripId = trip.optInt("id"); startTrip(trip.optInt("id")) }) else Text("Motorista: ${str(obj(trip, "driver"), "name")}", color = muted, fontSize = 12.sp)
        "in_progress" -> ActionButton("Continuar viagem", { model.selectedTripId = trip.optInt("id"); model.screen = "active_trip" })
        else -> TextButton(onClick = { model.selectedTripId = trip.optInt("id"); model.screen = "history" }) { Text("Ver relatório") }
    }
}
