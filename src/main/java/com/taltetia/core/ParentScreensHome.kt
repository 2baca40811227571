/*
 * Parent home and live tracking screens for the current child, plus the chip row that chooses that
 * child. Both screens resolve one trip through parentVisibleTrip and keep a road route in state
 * keyed by the trip's id. On the tracking screen ParentMap writes each route it reports into that
 * state, which ParentTrackingContent then reads. The chips write model.selectedStudentId and clear
 * model.selectedTripId, so tracking falls back to parentTrip for the newly chosen child.
 */
package com.taltetia.core

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.taltetia.platform.list
import com.taltetia.platform.str
import org.json.JSONObject

// A card without inner padding, for content that draws its own padding and full-width bands.
@Composable
private fun ParentFlatCard(content: @Composable () -> Unit) {
    Surface(Modifier.fillMaxWidth(), RoundedCornerShape(12.dp), Color.White, border = BorderStroke(1.dp, line)) { content() }
}

@Composable
fun ParentDashboard(model: TaltetiaModel) {
    val child = model.currentStudent
    val trip = parentVisibleTrip(model, parentTrip(model))
    val fresh = rememberPositionFresh(trip)
    // The road route belongs to one trip, so another trip starts without one.
    val road = remember(trip.optInt("id")) { mutableStateOf<RoadRoute?>(null) }
    Page("") {
        // With no children the page offers only the note and the add row; return@Page leaves out
        // the selector and the trip card.
        if (model.students.isEmpty()) {
            ParentNote("Cadastre seu filho para acompanhar o transporte escolar.")
            ParentAddRow("Adicionar filho") { model.editId = 0; model.screen = "student_form" }
            return@Page
        }
        ChildSelector(model)
        ParentFlatCard { ParentDashboardContent(model, trip, child, 200, road, fresh) }
        ParentCard {
            ParentRow(TaltetiaIcons.calendarMonth, "Informar ausência") { model.screen = "absence" }
            ParentRow(TaltetiaIcons.schedule, "Histórico de viagens") { model.screen = "history" }
        }
    }
}

@Composable
fun ParentTracking(model: TaltetiaModel) {
    val child = model.currentStudent
    // A trip chosen on the home card wins; the tab bar clears that choice, leaving the child's own trip.
    val trip = parentVisibleTrip(model, model.trips.firstOrNull { it.optInt("id") == model.selectedTripId } ?: parentTrip(model))
    val fresh = rememberPositionFresh(trip)
    val road = remember(trip.optInt("id")) { mutableStateOf<RoadRoute?>(null) }
    Page("") {
        ChildSelector(model)
        // An empty trip object means there is nothing to follow; the selector stays above it so
        // another child can be picked.
        if (trip.length() == 0) {
            SchoolLandscape()
            // Only the text before the first space of the name is shown; a name with no space is
            // shown whole.
            Empty("Nenhuma viagem encontrada para ${child.str("name").substringBefore(" ")}.")
            return@Page
        }
        ParentFlatCard {
            Column {
                // Roads are requested only while the app is not offline; each route ParentMap
                // reports, null when there is none or no driver position, replaces road for the
                // content below.
                ParentMap(trip, model.snapshot.list("schools"), child.optInt("id"), 320, !model.offline, child, onRouteUpdate = { road.value = it })
                ParentTrackingContent(trip, child, fresh, model, road).invoke()
            }
        }
    }
}

@Composable
fun ParentChildSelector(model: TaltetiaModel) {
    // The chip whose id matches the current student is drawn active.
    val selected = model.currentStudent.optInt("id")
    Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        model.students.forEach { child: JSONObject ->
            val active = child.optInt("id") == selected
            Box(
                Modifier
                    .clip(RoundedCornerShape(12.dp))
                    .background(if (active) softBlue else Color.White)
                    .border(1.dp, if (active) blue else line, RoundedCornerShape(12.dp))
                    .clickable {
                        // The tap stores this chip's child id as the selection; the trip choice is
                        // reset right after.
                        model.selectedStudentId = child.optInt("id")
                        // A trip picked for the previous child must not stay selected for this one.
                        model.selectedTripId = 0
                    },
            ) { ParentChildSelectorItem(model, child).invoke() }
        }
    }
}
