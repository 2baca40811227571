/*
 * Renders one trip stop: a person row, a status badge and an action picked by the stop status. The
 * trip's status gates whether buttons are enabled and its type words the boarded button; a press
 * stores the stop id in the model, then sets the screen.
 */
package com.taltetia.core

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import com.taltetia.platform.str
import org.json.JSONObject

@Composable
fun ColumnScope.StopCardContent(stop: JSONObject, model: TaltetiaModel, trip: JSONObject) {
    PersonRow(str(stop, "name"), "${str(stop, "scheduled_time")} • ${str(stop, "address")}")
    Status(
        statusLabel(str(stop, "status")),
        when (str(stop, "status")) {
            "delivered" -> "green"
            "absent" -> "red"
            else -> "blue"
        },
    )
    // Only absent, pending and boarded add anything; a delivered or unknown status shows just the
    // badge.
    when (str(stop, "status")) {
        "absent" -> Text("Parada removida desta viagem. Rota padrão preservada.", color = muted, fontSize = 11.sp)
        "pending" -> ActionButton("Ver embarque", { model.selectedStopId = stop.optInt("id"); model.screen = "boarding" }, enabled = str(trip, "status") == "in_progress")
        "boarded" -> ActionButton(
            if (str(trip, "type") == "ida") "Confirmar desembarque na escola" else "Confirmar entrega",
            { model.selectedStopId = stop.optInt("id"); model.screen = "delivery" },
            enabled = str(trip, "status") == "in_progress",
        )
    }
}
