package com.taltetia.core

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Checkbox
import androidx.compose.material3.TextButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.taltetia.platform.json
import com.taltetia.platform.obj
import com.taltetia.platform.str
import org.json.JSONObject

// The boarding screen confirms that the vehicle is stopped and lets the driver
// board students or mark them absent.
@Composable
fun BoardingScreen(model: TaltetiaModel) {
    val context = LocalContext.current
    val stop = model.currentStop
    // When no student matches the stop's student_id, the card falls back to generic text and the
    // emergency call button is not shown.
    val student = model.students.firstOrNull { it.optInt("id") == stop.optInt("student_id") }
    // The checkbox state is kept across recreation by rememberSaveable, so rotating the screen
    // does not clear the stopped confirmation.
    var stopped by rememberSaveable { mutableStateOf(false) }
    // Any queued outbox entry whose data.stop_id matches this stop counts as pending, whatever its
    // action, so a queued board or mark_absent blocks both buttons until it syncs. Keyed on
    // queueCount so the screen reads the queue again when an event is queued or sent.
    val pendingAction = remember(model.queueCount, stop.optInt("id")) { model.outbox.entries().any { it.obj("data").optInt("stop_id") == stop.optInt("id") } }
    Page("Confirmar embarque") {
        // An empty stop object means none is selected. Returning early keeps the actions from
        // sending a stop_id of 0.
        if (stop.length() == 0) { Empty("Selecione uma parada."); return@Page }
        Status(if (stopped) "Ve\u00edculo parado" else "Confirme que o ve\u00edculo est\u00e1 parado", if (stopped) "green" else "amber")
        Row(verticalAlignment = Alignment.CenterVertically) {
            Checkbox(checked = stopped, onCheckedChange = { stopped = it })
            Text("Estou com o ve\u00edculo parado", fontSize = 13.sp)
        }
        CardBlock {
            Text("Parada #${stop.str("stop_number")} ${stop.str("scheduled_time")} \u00b7 ${student?.str("name") ?: "Aluno"}", fontWeight = FontWeight.SemiBold)
            Text(student?.str("address") ?: "Com sobrenome mascarado", color = muted)
            if (student?.optString("special_notes")?.isNotBlank() == true) Text("Observa\u00e7\u00e3o operacional: ${student.str("special_notes")}", color = red)
        }
        if (pendingAction) Hint("Este evento aguarda sincroniza\u00e7\u00e3o.", alert = true)
        // Boarding needs the stopped checkbox, a stop still in "pending" status and no queued
        // event for this stop. Otherwise a second tap could queue a duplicate board or absence.
        ActionButton("\u2713 Confirmar embarque", { model.action("board", json("stop_id" to stop.optInt("id"))) { model.screen = "stops" } }, enabled = stopped && stop.str("status") == "pending" && !pendingAction)
        ActionButton("Registrar aus\u00eancia", { model.action("mark_absent", json("stop_id" to stop.optInt("id"))) { model.screen = "stops" } }, secondary = true, danger = true, enabled = stopped && stop.str("status") == "pending" && !pendingAction)
        ActionButton("Abrir navega\u00e7\u00e3o at\u00e9 a parada", { navigate(context, stop) }, secondary = true)
        // runCatching keeps the screen from crashing when the device has no app that handles the
        // dialer intent.
        student?.str("emergency_phone")?.takeIf { it.isNotBlank() }?.let { phone -> TextButton(onClick = { runCatching { context.startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:$phone"))) } }) { Text("Ligar para contato de emergência") } }
    }
}
