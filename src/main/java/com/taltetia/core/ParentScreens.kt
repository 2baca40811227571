/*
 * Builds the parent-facing screens and the trip helpers they share, reading the JSON snapshot held
 * in TaltetiaModel through the obj, str and list helpers. parentTrip picks which trip belongs to
 * the selected student. DriverContact and ArrivalEstimate then render parts of that trip. Most
 * screen functions hand off to a Parent* composable when model.isParent is true. Otherwise they
 * draw a form or list inline.
 */
package com.taltetia.core

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Call
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.taltetia.platform.list
import com.taltetia.platform.obj
import com.taltetia.platform.str
import java.time.LocalDate
import java.util.Locale
import org.json.JSONObject

// Without location consent, the trip is shown with tracking disabled and no live location.
internal fun parentVisibleTrip(model: TaltetiaModel, trip: JSONObject) =
    if (obj(obj(model.snapshot, "user"), "preferences").optBoolean("location_consent", true)) trip
    else JSONObject(trip.toString()).put("tracking_allowed",false).put("location",JSONObject.NULL)

/**
 * Only trips with a stop for the selected student are considered. A missing id reads as 0 through
 * optInt.
 */
internal fun parentTrip(model: TaltetiaModel): JSONObject {
    val current = model.currentStudent.optInt("id")
    val matching = model.trips.filter { list(it,"stops").any { stop -> stop.optInt("student_id") == current } }
    // Fallback order: a trip in progress first, then one scheduled on the snapshot's "today"
    // (plain string equality), then any matching trip, then an empty object. For example, with a
    // completed trip and a trip scheduled for today, the scheduled one is returned.
    return matching.firstOrNull { str(it,"status") == "in_progress" }
        ?: matching.firstOrNull { str(it,"scheduled_date") == str(model.snapshot,"today") && str(it,"status") == "scheduled" }
        ?: matching.firstOrNull() ?: JSONObject()
}

@Composable
internal fun ChildSelector(model: TaltetiaModel) {
    ParentChildSelector(model)
}

@Composable
internal fun DriverContact(trip: JSONObject) {
    // The context is read during composition because composition locals cannot be read inside the
    // click lambda.
    val context = LocalContext.current
    val driver = obj(trip,"driver"); val vehicle = obj(trip,"vehicle")
    Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
        Avatar(str(driver,"name"))
        Column(Modifier.weight(1f)) {
            Text(str(driver,"name"), fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
            Text("${str(vehicle,"model")} • ${str(vehicle,"plate")}", color = muted, fontSize = 10.sp)
        }
        // runCatching discards any failure from startActivity, such as no app handling
        // ACTION_DIAL, so a tap never crashes the screen. The phone string is put into the tel:
        // URI as stored.
        IconButton({ runCatching { context.startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:${str(driver,"phone")}"))) } }) { Icon(Icons.Default.Call, null, tint = blue) }
    }
}

@Composable
internal fun ArrivalEstimate(trip: JSONObject, studentId: Int) {
    // Every early return leaves the estimate out entirely. When parentVisibleTrip has replaced
    // location with JSON null, optJSONObject yields null and nothing is drawn.
    val live = trip.optJSONObject("location") ?: return
    // Only the student's first stop still marked "pending" is used, so stops already served are
    // ignored.
    val stop = list(trip,"stops").firstOrNull { it.optInt("student_id") == studentId && str(it,"status") == "pending" } ?: return
    if (live.optBoolean("stale") || stop.isNull("latitude") || stop.isNull("longitude") || !trip.optBoolean("tracking_allowed")) return
    // An exception from distanceKm becomes null, which hides the estimate instead of failing
    // composition.
    val km = runCatching { TravelEstimate.distanceKm(live.optDouble("latitude"), live.optDouble("longitude"), stop.optDouble("latitude"), stop.optDouble("longitude")) }.getOrNull() ?: return
    val minutes = TravelEstimate.minutes(km)
    // The pt-BR locale uses a decimal comma, so a distance of 3.456 km is shown as "3,5 km".
    Text("Chegada aproximada: $minutes min • ${"%.1f".format(Locale("pt","BR"), km)} km", fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
    Text("Estimativa por distância, sem dados de trânsito.", color = muted, fontSize = 10.sp)
}

@Composable
internal fun ParentHome(model: TaltetiaModel) { ParentDashboard(model) }

@Composable
internal fun ChildrenScreen(model: TaltetiaModel) { ParentChildren(model) }

@Composable
internal fun StudentForm(model: TaltetiaModel) {
    if (model.isParent) {
        // Parents get the dedicated editor, and the return skips all the local form state below.
        Page("") { ParentStudentEditor(model, model.editId) }
        return
    }
    // With no student matching editId, this is a new record, and every field starts from an empty
    // object.
    val existing = model.students.firstOrNull { it.optInt("id") == model.editId } ?: JSONObject()
    val name = rememberSaveable { mutableStateOf(str(existing,"name")) }
    val grade = rememberSaveable { mutableStateOf(str(existing,"grade")) }
    val pickup = rememberSaveable { mutableStateOf(str(existing,"pickup_address")) }
    val dropoff = rememberSaveable { mutableStateOf(str(existing,"dropoff_address")) }
    val school = rememberSaveable { mutableIntStateOf(existing.optInt("school_id")) }
    val invite = rememberSaveable { mutableStateOf("") }
    val guardian = rememberSaveable { mutableStateOf(list(existing,"guardians").firstOrNull()?.let { str(it,"email") } ?: "") }
    // isNull is checked so that a JSON null coordinate becomes an empty field instead of str's
    // rendering of null.
    val latitude = rememberSaveable { mutableStateOf(if (existing.isNull("latitude")) "" else str(existing,"latitude")) }
    val longitude = rememberSaveable { mutableStateOf(if (existing.isNull("longitude")) "" else str(existing,"longitude")) }
    val emergency = rememberSaveable { mutableStateOf(str(existing,"emergency_phone")) }
    // Schools from the snapshot and the catalog are merged. distinctBy keeps the first entry per
    // id, so snapshot entries win over catalog duplicates.
    val schools = (list(model.snapshot,"schools") + list(model.catalog,"schools")).distinctBy { it.optInt("id") }
    Page(if (model.editId > 0) "Editar aluno" else if (model.isParent) "Adicionar filho" else "Adicionar aluno") {
        // The saveable states are owned here and passed into StudentFormFields, so typed values
        // survive recreation.
        with(StudentFormFields(model, invite, name, schools, school, guardian, grade, pickup, dropoff, emergency, latitude, longitude)) { invoke() }
    }
}

@Composable
internal fun TrackingScreen(model: TaltetiaModel) { ParentTracking(model) }

@Composable
internal fun NoticesScreen(model: TaltetiaModel) {
    if (model.isParent) {
        ParentNotices(model)
        return
    }
    // Non-parent notices list, shown in the order the snapshot gives.
    Page("Notificações") {
        Hint("Os avisos são recebidos na atualização do aplicativo. A entrega push em segundo plano depende da configuração do Firebase.")
        val items = list(model.snapshot,"notifications")
        if (items.isEmpty()) Empty("Você ainda não tem avisos.")
        items.forEach { item ->
            CardBlock(color = if (item.isNull("read_at")) softBlue else Color.White) { NoticeBlock(item, model) }
        }
    }
}

@Composable
internal fun AbsenceScreen(model: TaltetiaModel) { ParentAbsence(model) }

@Composable
internal fun ReceiversScreen(model: TaltetiaModel) { ParentReceivers(model) }

@Composable
internal fun DeliveryCodeScreen(model: TaltetiaModel) { ParentDelivery(model) }

@Composable
internal fun HistoryScreen(model: TaltetiaModel) {
    if (model.isParent) {
        ParentHistory(model)
        return
    }
    // The period is kept as the Choice key string, "7" or "30", and is parsed to a day count
    // below.
    val days = rememberSaveable { mutableStateOf("30") }
    Page("Histórico") {
        if (model.isParent) ChildSelector(model)
        Choice(listOf("7" to "Últimos 7 dias", "30" to "Últimos 30 dias"), days.value) { days.value = it }
        // The cutoff is an ISO yyyy-MM-dd string compared as text. A created_at on the cutoff day
        // shares the prefix but is longer, so it sorts after the cutoff and is included.
        val cutoff = LocalDate.now().minusDays(days.value.toLong()).toString()
        val events = list(model.snapshot,"events").filter {
            (!model.isParent || it.optInt("student_id") == model.currentStudent.optInt("id")) &&
                str(it,"created_at") >= cutoff
        }
        if (events.isEmpty()) Empty("Nenhum evento no período selecionado.")
        events.forEach { event -> CardBlock { HistoryEventBlock(model, event) } }
    }
}
