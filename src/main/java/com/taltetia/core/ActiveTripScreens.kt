/*
 * Two Compose screens render the trip held in model.currentTrip: one shows its status, map, next
 * stop, progress and GPS freshness, and the other lists every stop. Both read JSON fields through
 * the platform helpers. They navigate by assigning model.screen and send changes through
 * model.action or the startTrip callback.
 */
package com.taltetia.core

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import com.taltetia.platform.json
import com.taltetia.platform.list
import com.taltetia.platform.str

@Composable
fun ActiveTripScreen(model: TaltetiaModel, startTrip: (Int) -> Unit) {
    val trip = model.currentTrip
    Page("Rota em andamento") {
        // An empty trip object means no trip is selected; return@Page leaves only the content
        // lambda, so the page title still renders.
        if (trip.length() == 0) {
            Empty("Nenhuma viagem selecionada.")
            return@Page
        }
        Status(statusLabel(trip.str("status")), if (trip.str("status") == "in_progress") "green" else "blue")
        MapPanel(trip, model.snapshot.list("schools"), 330)
        val stops = trip.list("stops")
        // Pending stops come first, and a boarded stop is shown only when none is pending; for
        // example, statuses [delivered, boarded, pending] pick the third stop.
        val next = stops.firstOrNull { it.str("status") == "pending" } ?: stops.firstOrNull { it.str("status") == "boarded" }
        if (next != null) {
            CardBlock { nextStopCard(next, model) }
        }
        // Absent stops count as finished, so [delivered, absent, pending] shows "2 de 3".
        val completed = stops.count { it.str("status") in listOf("delivered", "absent") }
        Text("$completed de ${trip.list("stops").size} paradas concluídas", color = muted, fontSize = 12.sp)
        val location = trip.optJSONObject("location")
        Hint(
            if (location == null) {
                "Aguardando primeira posição GPS."
            } else {
                val time = timeLabel(location.str("captured_at"))
                if (location.optBoolean("stale")) "Localização desatualizada • $time" else "GPS atualizado • $time"
            },
            location == null || location.optBoolean("stale"),
        )
        // The resume button is offered only while the trip is in progress.
        if (trip.str("status") == "in_progress") {
            ActionButton("Retomar compartilhamento GPS", { startTrip(trip.optInt("id")) }, true)
        }
        ActionButton("Paradas e alunos", { model.screen = "stops" }, true)
        ActionButton("Ocorrências e conexão", { model.screen = "occurrence" }, true)
    }
}

@Composable
fun StopsScreen(model: TaltetiaModel) {
    val trip = model.currentTrip
    Page("Paradas e ausências", trip.str("name")) {
        for (stop in trip.list("stops")) {
            CardBlock { StopCardContent(stop, model, trip) }
        }
        ActionButton(
            "Reorganizar por proximidade",
            { model.action("recalculate_trip", json("trip_id" to trip.optInt("id"))) },
            true,
            enabled = trip.str("status") in listOf("scheduled", "in_progress"),
        )
        Hint("A reorganização usa a distância entre coordenadas. Para condução nas vias, abra a navegação externa da parada.")
    }
}
