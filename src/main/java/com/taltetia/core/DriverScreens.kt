/*
 * Compose screens for a driver: a row of weekday chips, a home page of today's trips and a list of
 * recurring routes. The screens read JSON from model.snapshot and model.trips, and change view by
 * assigning model.screen.
 */
package com.taltetia.core

import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import com.taltetia.platform.list
import com.taltetia.platform.obj
import com.taltetia.platform.str
import org.json.JSONObject

@Composable
private fun dayChips(activeDays: String, onToggle: (Int) -> Unit) {
    // Parses a comma-separated list of day numbers and drops entries that are not integers, so "1,
    // 3,x" gives {1, 3}.
    val active = activeDays.split(",").mapNotNull { it.trim().toIntOrNull() }.toSet()
    Section("Dias de operação") {}
    // Days run from 1 to 7 and index DAYS at d - 1, so DAYS must hold at least seven labels.
    Row {
        (1..7).forEach { d ->
            Chip(DAYS[d - 1], d in active) { onToggle(d) }
        }
    }
}

@Composable
fun DriverHome(model: TaltetiaModel, startTrip: (Int) -> Unit) {
    val today = str(model.snapshot, "today")
    // Keeps only trips whose scheduled_date string exactly equals the snapshot's "today" value.
    val list = model.trips.filter { str(it, "scheduled_date") == today }
    val profile = obj(model.snapshot, "user")
    // Greets the driver by the first word of the name, or by the whole name if it has no space.
    Page("Olá, ${str(profile, "name").substringBefore(" ")}",
        "Minha programação • $today") {
        Hint("Programação gerada automaticamente a partir das rotas recorrentes.")
        if (list.isEmpty()) Empty("Nenhuma rota programada para hoje. Cadastre uma rota com os dias da semana.")
        list.forEach { trip ->
            CardBlock { DriverHomeTripCard(trip, model, startTrip) }
        }
        ActionButton("Minhas rotas recorrentes", { model.screen = "routes" }, secondary = true)
    }
}



@Composable
fun RoutesScreen(model: TaltetiaModel) {
    Page("Rotas recorrentes") {
        ActionButton("+ Nova rota", { model.editId = 0; model.screen = "route_form" })
        val routes = list(model.snapshot, "routes")
        if (routes.isEmpty()) Empty("Cadastre sua primeira rota. A programação diária será criada automaticamente.")
        routes.forEach { route -> CardBlock { RouteCardContent(route, model) } }
    }
}
