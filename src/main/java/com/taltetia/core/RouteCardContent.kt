/*
 * Renders a route card's body in a column: name, direction and active-state badges, a summary
 * line, weekday labels and an edit button. Data is only read from the route JSONObject; the button
 * alone writes to the shared TaltetiaModel.
 */
package com.taltetia.core

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.taltetia.platform.list
import com.taltetia.platform.str
import org.json.JSONObject

@Composable
fun ColumnScope.RouteCardContent(route: JSONObject, model: TaltetiaModel) {
    Text(str(route, "name"), fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
        // Any type other than "ida", including a missing one, is shown as Retorno in blue.
        Status(if (str(route, "type") == "ida") "Ida" else "Retorno", if (str(route, "type") == "ida") "amber" else "blue")
        Status(if (route.optBoolean("is_active")) "Ativa" else "Suspensa", if (route.optBoolean("is_active")) "green" else "amber")
    }
    Text("${str(route, "start_time")} • ${list(route, "stops").size} alunos • ${str(route, "plate")}", color = muted, fontSize = 12.sp)
    // Days 1..7 listed in the route's "weekdays" array, shown with short labels starting at SEG
    val weekdays = route.optJSONArray("weekdays")
    // A null array yields no days; values outside 1..7 drop out and duplicates collapse, so [5, 1,
    // 1, 9] gives [1, 5], shown as "SEG SEX".
    val days = (1..7).filter { day -> (0 until (weekdays?.length() ?: 0)).any { weekdays?.optInt(it) == day } }
    Text(days.joinToString(" ") { listOf("SEG", "TER", "QUA", "QUI", "SEX", "SÁB", "DOM")[it - 1] }, color = muted, fontSize = 11.sp)
    ActionButton("Editar rota", { model.editId = route.optInt("id"); model.screen = "route_form" })
}
