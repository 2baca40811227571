/*
 * Renders one history event as stacked texts in a column: a Portuguese title picked from the event
 * type, its time, the matching trip's name, optional notes and receiver, then driver and plate.
 * The trip is looked up once and reused by later lines.
 */
package com.taltetia.core

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.taltetia.platform.obj
import com.taltetia.platform.str
import org.json.JSONObject

// Card content for a single history event, with the trip it belongs to when known.
@Composable
internal fun ColumnScope.HistoryEventBlock(
    model: TaltetiaModel,
    event: JSONObject,
) {
    // Matches trips by integer id; with no match trip is null, so the name line falls back to
    // "Viagem" and the driver line is skipped.
    val trip =
        model.trips.firstOrNull { it.optInt("id") == event.optInt("trip_id") }
    // Missing or unrecognised types reach the else branch, so any new event type still renders
    // under a generic label.
    val title =
        when (str(
            event,
            "type",
        )) {
            "trip_started" -> "Viagem iniciada"
            "board" -> "Embarque confirmado"
            "mark_absent" -> "Ausência"
            "school_dropoff" -> "Desembarque na escola"
            "delivery" -> "Entrega confirmada"
            "trip_finished" -> "Viagem finalizada"
            else -> "Ocorrência"
        }
    Text(
        text = title,
        fontSize = 14.sp,
        fontWeight = FontWeight.SemiBold,
    )
    Text(
        text = timeLabel(str(event, "created_at")),
        color = muted,
        fontSize = 11.sp,
    )
    Text(
        text = trip?.let { str(it, "name") } ?: "Viagem",
        fontSize = 12.sp,
    )
    if (str(event, "notes").isNotBlank()) {
        Text(
            text = str(event, "notes"),
            fontSize = 12.sp,
        )
    }
    // Shown only when metadata holds a non-blank receiver_name, tinted green to stand apart from
    // the muted lines.
    if (str(obj(event, "metadata"), "receiver_name").isNotBlank()) {
        Text(
            text = "Recebido por ${str(obj(event, "metadata"), "receiver_name")}",
            color = green,
            fontSize = 12.sp,
        )
    }
    if (trip != null) {
        Text(
            text = "${str(obj(trip, "driver"), "name")} • ${str(obj(trip, "vehicle"), "plate")}",
            color = muted,
            fontSize = 11.sp,
        )
    }
}
