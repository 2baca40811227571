/*
 * Parent screens for authorized receivers, delivery codes, absences, notices and trip history.
 * Each screen reads its list from model.snapshot, filtered to the current child where the records
 * belong to one, and writes through model.action with a named action and its data; where a
 * callback is given it navigates by setting model.screen. Forms use editId 0 for a new record and
 * a positive id for an edit. Dates are handled as ISO text, so the filters compare them as
 * strings.
 */
package com.taltetia.core

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.taltetia.platform.json
import com.taltetia.platform.list
import com.taltetia.platform.str
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale
import org.json.JSONObject

// Absence periods: the whole day or one trip direction, named as trip types are.
private val absencePeriods = listOf("both" to "Dia todo", "ida" to "Ida", "retorno" to "Volta")

@Composable
fun ParentReceivers(model: TaltetiaModel) {
    val receivers = model.snapshot.list("receivers")
    Page("") {
        ParentNote("Somente as pessoas desta lista podem receber seus filhos na entrega.", icon = TaltetiaIcons.shield)
        if (receivers.isEmpty()) Empty("Nenhuma pessoa autorizada.")
        receivers.forEach { receiver -> ParentCard { ReceiverCard(model, receiver).invoke(this) } }
        ParentAddRow("Adicionar pessoa") { model.editId = 0; model.screen = "receiver_form" }
    }
}

@Composable
fun ParentReceiverEditor(model: TaltetiaModel) {
    // editId 0 or an id not in the list gives an empty object, so the form opens blank as a new
    // receiver.
    val existing = model.snapshot.list("receivers").firstOrNull { it.optInt("id") == model.editId } ?: JSONObject()
    // rememberSaveable reads these initial values once, so typed text survives recomposition and
    // recreation.
    var name by rememberSaveable { mutableStateOf(existing.str("name")) }
    var relationship by rememberSaveable { mutableStateOf(existing.str("relationship")) }
    var phone by rememberSaveable { mutableStateOf(existing.str("phone")) }
    Page("") {
        // A photo can only be attached to a receiver that already has an id.
        if (model.editId > 0) PhotoEditor(model, "receiver", model.editId, name)
        Field("Nome completo", name, { name = it })
        Field("Parentesco", relationship, { relationship = it })
        ParentPhoneField(phone) { phone = it }
        ActionButton("Salvar", {
            // Name and relationship are trimmed; the phone goes as ParentPhoneField left it.
            val data = json("name" to name.trim(), "relationship" to relationship.trim(), "phone" to phone)
            // With an id the action updates that receiver; without one it adds a new one.
            if (model.editId > 0) data.put("id", model.editId)
            model.action("save_receiver", data) { model.screen = "receivers" }
        }, enabled = name.isNotBlank() && relationship.isNotBlank() && phone.isNotBlank())
        if (model.editId > 0) ActionButton("Remover autorização", {
            // editId goes back to 0 so the form state no longer holds the removed receiver's id.
            model.action("delete_receiver", json("id" to model.editId)) { model.editId = 0; model.screen = "receivers" }
        }, secondary = true, danger = true, icon = TaltetiaIcons.deleteOutline)
    }
}

@Composable
fun ParentDelivery(model: TaltetiaModel) {
    // A missing trip or stop becomes an empty object, so available is false and the code button
    // stays disabled.
    val trip = model.trips.firstOrNull { it.optInt("id") == model.selectedTripId } ?: JSONObject()
    val stop = trip.list("stops").firstOrNull { it.optInt("id") == model.selectedStopId } ?: JSONObject()
    // A code can be asked for only while the child is on board on the way home.
    val available = trip.str("type") == "retorno" && stop.str("status") == "boarded"
    // A code fetched for another stop is never shown.
    val code = model.deliveryCode.takeIf { it.optInt("stop_id") == stop.optInt("id") && it.str("code").isNotBlank() }
    Page("") {
        Surface(Modifier.fillMaxWidth(), RoundedCornerShape(12.dp), softYellow) { ParentDeliveryStatus(available).invoke() }
        // A matching code is shown large and centred. Without one, a note explains the wait only
        // while no code can be asked for; when one can be, only the button is shown.
        if (code != null) ParentCard {
            Text(code.str("code"), Modifier.fillMaxWidth(), color = navy, fontSize = 40.sp, fontWeight = FontWeight.ExtraBold, letterSpacing = 8.sp, textAlign = TextAlign.Center)
            // The expiry line appears only when the code has expires_at, formatted by timeLabel.
            if (code.str("expires_at").isNotBlank()) Text("Válido até ${timeLabel(code.str("expires_at"))}", Modifier.fillMaxWidth(), color = muted, fontSize = 12.sp, textAlign = TextAlign.Center)
        } else if (!available) ParentNote("O código fica disponível quando ${model.currentStudent.str("name").substringBefore(" ")} estiver a bordo na viagem de volta.", warning = true)
        // No callback is given, so the screen stays as it is; a code appears once
        // model.deliveryCode holds a nonblank one for this stop's id.
        ActionButton(if (code == null) "Gerar código de entrega" else "Gerar novo código", {
            model.action("delivery_code", json("stop_id" to stop.optInt("id")))
        }, enabled = available)
        ParentRow(TaltetiaIcons.groups, "Pessoas autorizadas") { model.screen = "receivers" }
    }
}

@Composable
fun ParentAbsence(model: TaltetiaModel) {
    val child = model.currentStudent
    // The date starts as the snapshot's today, with the device's date in ISO form passed as the
    // fallback.
    var date by rememberSaveable { mutableStateOf(model.snapshot.str("today", LocalDate.now().toString())) }
    // The period holds one of the keys in absencePeriods and starts as the whole day.
    val period = rememberSaveable { mutableStateOf("both") }
    var reason by rememberSaveable { mutableStateOf("") }
    Page("") {
        ParentCard { ParentAbsenceStudentCard(model).invoke(this) }
        DateField("Data", date) { date = it }
        SectionTitle("Período")
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Each option takes an equal share of the row, and the one matching period is filled
            // blue; a tap stores its key.
            absencePeriods.forEach { (id, label) ->
                Box(
                    Modifier.weight(1f)
                        .background(if (period.value == id) blue else Color.White, RoundedCornerShape(8.dp))
                        .clickable { period.value = id },
                    contentAlignment = Alignment.Center,
                ) { ParentAbsencePeriodButton(id, label, period).invoke() }
            }
        }
        Field("Motivo (opcional)", reason, { reason = it })
        // Sending needs a child with a positive id and a nonblank date; the reason is trimmed and
        // may be empty, and on success the list of scheduled absences opens.
        ActionButton("Informar ausência", {
            model.action("save_absence", json("student_id" to child.optInt("id"), "date" to date, "period" to period.value, "reason" to reason.trim())) { model.screen = "absences" }
        }, enabled = child.optInt("id") > 0 && date.isNotBlank())
        ParentRow(TaltetiaIcons.calendarMonth, "Ausências programadas") { model.screen = "absences" }
    }
}

@Composable
fun ParentScheduledAbsences(model: TaltetiaModel) {
    val childId = model.currentStudent.optInt("id")
    // Only the selected child's absences from today on; dates are ISO text, so they compare as text.
    val absences = model.snapshot.list("absences").filter { it.optInt("student_id") == childId && it.str("date") >= model.snapshot.str("today") }
    Page("") {
        ChildSelector(model)
        // The add row below still shows when the list is empty.
        if (absences.isEmpty()) Empty("Nenhuma ausência programada.")
        absences.forEach { absence ->
            ParentCard {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text(absenceDate(absence.str("date")), fontSize = 14.sp, fontWeight = FontWeight.Bold)
                        // A known period key shows its label, so "ida" reads "Ida"; an unknown key
                        // is shown as it is.
                        Text(absencePeriods.firstOrNull { it.first == absence.str("period") }?.second ?: absence.str("period"), color = muted, fontSize = 12.sp)
                        if (absence.str("reason").isNotBlank()) Text(absence.str("reason"), color = muted, fontSize = 12.sp)
                    }
                    // Cancelling sends only the absence id and gives no callback, so the screen
                    // stays as it is.
                    IconButton({ model.action("cancel_absence", json("id" to absence.optInt("id"))) }) {
                        Icon(TaltetiaIcons.deleteOutline, "Cancelar ausência", tint = muted)
                    }
                }
            }
        }
        ParentAddRow("Informar ausência") { model.screen = "absence" }
    }
}

// "2024-06-03" reads "segunda-feira, 03/06/2024"; text that is not an ISO date is shown as it is.
private fun absenceDate(iso: String) =
    runCatching { LocalDate.parse(iso).format(DateTimeFormatter.ofPattern("EEEE, dd/MM/yyyy", Locale("pt", "BR"))) }.getOrDefault(iso)

@Composable
fun ParentNotices(model: TaltetiaModel) {
    // All notifications are listed, with no filter by child.
    val items = model.snapshot.list("notifications")
    Page("") {
        if (items.isEmpty()) Empty("Você ainda não tem avisos.")
        // Unread notices (no read_at) sit on the soft blue background.
        items.forEach { item -> ParentCard(color = if (item.isNull("read_at")) softBlue else Color.White) { NoticeBlock(item, model) } }
    }
}

@Composable
fun ParentHistory(model: TaltetiaModel) {
    // The range is kept as the choice key text, "7" or "30", and turned into a day count with
    // toLong below.
    var days by rememberSaveable { mutableStateOf("30") }
    Page("") {
        ChildSelector(model)
        Choice(listOf("7" to "Últimos 7 dias", "30" to "Últimos 30 dias"), days) { days = it }
        // created_at begins with an ISO date, so text comparison against the cutoff date works.
        val cutoff = LocalDate.now().minusDays(days.toLong()).toString()
        // Events are kept for the current child from the cutoff on; an event stamped during the
        // cutoff day sorts after the bare date text because it shares that prefix and is longer,
        // so that whole day counts.
        val events = model.snapshot.list("events").filter { it.optInt("student_id") == model.currentStudent.optInt("id") && it.str("created_at") >= cutoff }
        if (events.isEmpty()) Empty("Nenhum evento no período selecionado.")
        events.forEach { event -> ParentCard { HistoryEventBlock(model, event) } }
    }
}
