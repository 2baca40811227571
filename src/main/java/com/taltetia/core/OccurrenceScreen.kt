/*
 * Renders the occurrence and connection page for the current trip. It shows the offline status or
 * the send queue, lets the user pick an occurrence type and describe it, and sends occurrence,
 * reorder and finish actions through model.action with the trip id taken from model.currentTrip.
 * The chosen type and the notes live in saveable state that is read and written through small
 * private helpers. Sync errors from model.store appear in a yellow card with a retry button.
 * Finishing is allowed only while the trip is in progress and no stop is pending or boarded.
 */
package com.taltetia.core

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.unit.sp
import com.taltetia.platform.json
import com.taltetia.platform.list
import com.taltetia.platform.str
import org.json.JSONObject

private fun readDeliveryCode(codeState: MutableState<String>): String {
    return codeState.value
}

private fun writeDeliveryCode(codeState: MutableState<String>, value: String) {
    codeState.value = value
}

private fun readDeliveryStopped(stoppedState: MutableState<Boolean>): Boolean {
    return stoppedState.value
}

private fun writeDeliveryStopped(stoppedState: MutableState<Boolean>, value: Boolean) {
    stoppedState.value = value
}

private fun readDeliveryReceiver(receiverState: MutableIntState): Int {
    return receiverState.intValue
}

private fun writeDeliveryReceiver(receiverState: MutableIntState, value: Int) {
    receiverState.intValue = value
}

@Composable
fun OccurrenceScreen(model: TaltetiaModel) {
    val currentTrip: JSONObject = model.currentTrip
    // rememberSaveable keeps the chosen type and the typed notes across configuration changes; the
    // type starts as "delay".
    val typeState = rememberSaveable { mutableStateOf("delay") }
    val notesState = rememberSaveable { mutableStateOf("") }
    Page("Ocorrências e conexão") {
        // Both branches show model.queueCount; only the offline branch uses the warning hint.
        if (model.offline) {
            Hint("Sem conexão • ${model.queueCount} eventos aguardando envio", true)
        } else {
            Status("Conectado • ${model.queueCount} pendentes", "green")
        }
        Choice(
            listOf("delay" to "Atraso", "incident" to "Incidente", "other" to "Outra ocorrência"),
            readOccurrenceType(typeState),
            { writeOccurrenceType(typeState, it) }
        )
        Field("Descrição", readOccurrenceNotes(notesState), { writeOccurrenceNotes(notesState, it) }, multiline = true)
        // The button is enabled only when the notes are not blank and the trip status is
        // "in_progress"; notes of only spaces keep it disabled.
        ActionButton(
            "Registrar e avisar responsáveis",
            {
                // The trailing lambda, when model.action calls it, clears the notes, which
                // disables the button again.
                model.action(
                    "occurrence",
                    json(
                        "trip_id" to currentTrip.optInt("id"),
                        "type" to readOccurrenceType(typeState),
                        "notes" to readOccurrenceNotes(notesState)
                    )
                ) { writeOccurrenceNotes(notesState, "") }
            },
            enabled = readOccurrenceNotes(notesState).isNotBlank() && str(currentTrip, "status") == "in_progress"
        )
        ActionButton("Sincronizar agora", { model.refresh() }, secondary = true)
        // A blank sync_errors value hides the whole error card.
        val errors = model.store.get("sync_errors")
        if (errors.isNotBlank()) {
            CardBlock(color = softYellow) {
                OccurrenceErrorsSection(errors, model)
                ActionButton("Tentar novamente agora", { model.refresh() })
            }
        }
        // The GPS hint appears only when the trip has a location object, and the stale flag
        // selects the warning style.
        currentTrip.optJSONObject("location")?.let {
            Hint("Último sinal GPS: " + timeLabel(str(it, "captured_at")), it.optBoolean("stale"))
        }
        ActionButton(
            "Reorganizar paradas",
            { model.action("recalculate_trip", json("trip_id" to currentTrip.optInt("id"))) },
            secondary = true,
            enabled = str(currentTrip, "status") == "in_progress"
        )
        // The route can only be finished once no stop is still pending or boarded.
        val canFinish = str(currentTrip, "status") == "in_progress" &&
            list(currentTrip, "stops").none { str(it, "status") in listOf("pending", "boarded") }
        ActionButton(
            "Finalizar rota",
            {
                // The callback moves the app back to the home screen.
                model.action("finish_trip", json("trip_id" to currentTrip.optInt("id"))) {
                    model.screen = "home"
                }
            },
            danger = true,
            enabled = canFinish
        )
        // The note also shows when the trip is simply not in progress.
        if (!canFinish) {
            Text(
                "Todas as entregas/desembarques ou ausências devem ser confirmados antes de finalizar.",
                color = muted,
                fontSize = 11.sp
            )
        }
    }
}

/**
 * Reading value here during composition makes Compose recompose when the state changes.
 */
private fun readOccurrenceType(typeState: MutableState<String>): String {
    return typeState.value
}

private fun writeOccurrenceType(typeState: MutableState<String>, value: String) {
    typeState.value = value
}

private fun readOccurrenceNotes(notesState: MutableState<String>): String {
    return notesState.value
}

private fun writeOccurrenceNotes(notesState: MutableState<String>, value: String) {
    notesState.value = value
}
