/*
 * Renders the pickup-point section of a student editor: a status heading, an Ida/Retorno toggle, a
 * map preview and an origin/destination summary. The caller owns every MutableState passed in.
 * Chip clicks write previewType, which shapes both the route object handed to ParentMap and the
 * direction of the summary text. Map taps write lat, lon and pickupConfirmed and reset
 * addressResults and addressError. invoke must run inside a composable context.
 */
package com.taltetia.core

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.mapbox.geojson.Point
import com.taltetia.platform.json
import com.taltetia.platform.str
import org.json.JSONObject

internal class ParentStudentEditorColumn(
    private val schools: List<JSONObject>,
    private val id: Int,
    private val model: TaltetiaModel,
    private val previewStudent: JSONObject?,
    private val lat: MutableState<String>,
    private val lon: MutableState<String>,
    private val pickupConfirmed: MutableState<Boolean>,
    private val addressResults: MutableState<List<AddressLocation>>,
    private val addressError: MutableState<String>,
    private val selectedSchool: JSONObject?,
    private val previewType: MutableState<String>,
    private val pickup: MutableState<String>,
) {
    @Composable
    fun invoke(scope: ColumnScope) {
        // Within this class pickupConfirmed is set to true only by a map tap; nothing here sets it
        // back to false.
        Text(
            if (pickupConfirmed.value) "Local de saída confirmado"
            else "Confira o local de saída no mapa",
            fontSize = 13.sp,
            fontWeight = FontWeight.Bold,
        )
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // The two chips form a single-choice toggle on previewType; any value other than "ida"
            // or "retorno" leaves both unselected.
            FilterChip(
                selected = previewType.value == "ida",
                onClick = { previewType.value = "ida" },
                label = { Text("Ida") },
                colors = FilterChipDefaults.filterChipColors(
                    selectedContainerColor = Color(0xffe8eeff),
                    selectedLabelColor = blue,
                ),
            )
            FilterChip(
                selected = previewType.value == "retorno",
                onClick = { previewType.value = "retorno" },
                label = { Text("Retorno") },
                colors = FilterChipDefaults.filterChipColors(
                    selectedContainerColor = Color(0xfff0e8fb),
                    selectedLabelColor = Color(0xff8551d8),
                ),
            )
        }
        // A fresh route object holding only the type key is built on each recomposition from the
        // current previewType.
        val selectedRoute = json("type" to previewType.value)
        // Tapping the map moves the pickup point and clears any address search state.
        ParentMap(selectedRoute, schools, id, 240,
            !model.offline,
            previewStudent,
            { point: Point ->
                lat.value = point.latitude().toString()
                // Coordinates are stored as Double.toString text, so a latitude of -23.5 becomes
                // "-23.5".
                lon.value = point.longitude().toString()
                // Setting pickupConfirmed along with clearing results and error means a tap
                // replaces any pending address search outcome.
                pickupConfirmed.value = true
                addressResults.value = emptyList()
                addressError.value = ""
            },
        )
        Text("Toque no mapa para ajustar o ponto exato onde a van deve buscar.", color = muted, fontSize = 11.sp)
        if (selectedSchool != null) {
            // For "retorno" the school name is the origin and the pickup text the destination; any
            // other type reverses them, so "ida" reads Saída: pickup, Destino: school name.
            val origin = if (previewType.value == "retorno") str(selectedSchool, "name") else pickup.value
            val dest = if (previewType.value == "retorno") pickup.value else str(selectedSchool, "name")
            Text("Saída: $origin\nDestino: $dest", color = muted, fontSize = 11.sp)
        } else {
            // Without a selected school only this prompt is shown, so no name is read from a null
            // school.
            Text("Selecione a escola para visualizar o destino.", color = muted, fontSize = 11.sp)
        }
    }
}
