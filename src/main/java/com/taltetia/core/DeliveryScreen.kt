/*
 * Renders the confirmation step for the model's current trip and stop, keeping the stopped flag,
 * typed code and chosen receiver in saveable state. The trip's "type" field picks one of two
 * branches, and each branch sends a single named action through model.action with a JSON payload
 * keyed by the stop's id. The lambda passed to each call sets model.screen to "stops".
 */
package com.taltetia.core

import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.sp
import com.taltetia.platform.json
import com.taltetia.platform.list
import com.taltetia.platform.str

// Confirms the current stop: a school drop-off on "ida" trips, otherwise a delivery
// validated with an authorized receiver's 4-digit code. Both require the vehicle to be stopped.
@Composable
fun DeliveryScreen(model: TaltetiaModel) {
    val trip = model.currentTrip
    val stop = model.currentStop
    var stopped by rememberSaveable { mutableStateOf(false) }
    var code by rememberSaveable { mutableStateOf("") }
    var receiverId by rememberSaveable {
        // Defaults to the first receiver's id. With no receivers it is 0, which keeps the delivery
        // button disabled because that button needs receiverId above 0.
        mutableIntStateOf(list(stop, "receivers").firstOrNull()?.optInt("id") ?: 0)
    }
    Page(if (str(trip, "type") == "ida") "Desembarque na escola" else "Confirmar entrega", null) {
        Status(if (stopped) "Veículo parado" else "Pare o veículo para confirmar", if (stopped) "green" else "amber")
        Row(verticalAlignment = Alignment.CenterVertically) {
            Checkbox(stopped, { stopped = it })
            Text("Estou com o veículo parado", fontSize = 13.sp)
        }
        CardBlock { StopCardContent(stop, model, trip) }
        if (str(trip, "type") == "ida") {
            Hint("Confirme o desembarque do aluno na escola. No retorno, será exigido um código de uma pessoa autorizada.")
            ActionButton("Confirmar desembarque na escola", {
                // The button is enabled only while the stopped box is checked and the stop's
                // status is "boarded".
                model.action("school_dropoff", json("stop_id" to stop.optInt("id"))) { model.screen = "stops" }
            }, enabled = stopped && str(stop, "status") == "boarded")
        } else {
            Select(
                "Pessoa autorizada",
                list(stop, "receivers").map { it.optInt("id") to "${str(it, "name")} • ${str(it, "relationship")}" },
                receiverId
            ) { receiverId = it }
            // Non-digits are dropped before the cut to four characters, so typing "12a345" stores
            // "1234".
            Field("Código de autorização • 4 dígitos", code, { code = it.filter { c -> c.isDigit() }.take(4) }, numeric = true)
            Hint("A entrega só será registrada após validação online do código. A chegada ao endereço não confirma a entrega.")
            ActionButton("Validar código e confirmar", {
                model.action(
                    "deliver",
                    json("stop_id" to stop.optInt("id"), "receiver_id" to receiverId, "code" to code)
                ) { code = ""; model.screen = "stops" }
            }, enabled = stopped && code.length == 4 && receiverId > 0 && str(stop, "status") == "boarded")
        }
    }
}
