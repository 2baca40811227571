/*
 * Parent screens for managing children: a list of every child with links to authorized people and
 * absences, a detail page for the current child, and an add/edit form. Navigation works by writing
 * model.editId and then model.screen, and editId 0 stands for a new child. The form receives an id
 * and looks the child up in model.students. It keeps its fields in saveable state, turns the
 * pickup address into coordinates through an address search, and sends everything as one
 * save_student action that returns to the children screen.
 */
package com.taltetia.core

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import com.taltetia.platform.json
import com.taltetia.platform.list
import com.taltetia.platform.str
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.launch
import org.json.JSONObject

// Opens the student form on this child.
internal fun parentStudentDetailsEdit(model: TaltetiaModel, child: JSONObject) {
    // editId carries this child's id into the form; the add row in ParentChildren writes 0 to the
    // same field to mean a new child.
    model.editId = child.optInt("id")
    model.screen = "student_form"
}

@Composable
fun ParentChildren(model: TaltetiaModel) {
    Page("") {
        model.students.forEach { child -> ParentCard { ParentChildCard(model, child).invoke(this) } }
        ParentAddRow("Adicionar filho") { model.editId = 0; model.screen = "student_form" }
        ParentCard {
            ParentRow(TaltetiaIcons.groups, "Pessoas autorizadas") { model.screen = "receivers" }
            ParentRow(TaltetiaIcons.calendarMonth, "Ausências programadas") { model.screen = "absences" }
        }
    }
}

@Composable
fun ParentStudentDetails(model: TaltetiaModel) {
    val child = model.currentStudent
    Page("") {
        // An empty object here means there is no child to show, so the empty message appears and
        // return@Page skips every card below.
        if (child.length() == 0) { Empty("Nenhum filho cadastrado."); return@Page }
        ParentCard { ParentPerson(model, "student", child, childDetail(child), ParentStudentPersonEdit(model, child), 72) }
        ParentCard { ParentMapCard(model, child, 200).invoke(this) }
        ParentDetailCard(TaltetiaIcons.school, child.str("school_name"), child.str("grade"), Color.White, navy, ParentStudentSchoolEdit(model, child))
        ParentDetailCard(TaltetiaIcons.pin, "Endereços", "Embarque: ${child.str("pickup_address")}\nDesembarque: ${child.str("dropoff_address")}", Color.White, navy, ParentStudentAddressesEdit(model, child))
        ParentRow(TaltetiaIcons.calendarMonth, "Ausências programadas") { model.screen = "absences" }
        ActionButton("Editar dados", ParentStudentDetailsEditAction(model, child), secondary = true, icon = TaltetiaIcons.edit)
    }
}

/**
 * Parent's add/edit form for a child, drawn inside the caller's Page. A new child is linked to a
 * transporter by its join code, whose catalog brings the schools to choose from.
 */
@Composable
fun ColumnScope.ParentStudentEditor(model: TaltetiaModel, id: Int) {
    // An id with no matching child, including 0, yields an empty object, so every field below
    // starts blank.
    val existing = model.students.firstOrNull { it.optInt("id") == id } ?: JSONObject()
    var code by rememberSaveable { mutableStateOf("") }
    // rememberSaveable reads these initial values only once, so the fields keep the user's edits
    // across recomposition and recreation and do not follow later changes to existing.
    var name by rememberSaveable { mutableStateOf(existing.str("name")) }
    var birth by rememberSaveable { mutableStateOf(existing.str("birth_date")) }
    var schoolId by rememberSaveable { mutableIntStateOf(existing.optInt("school_id")) }
    var grade by rememberSaveable { mutableStateOf(existing.str("grade")) }
    var dropoff by rememberSaveable { mutableStateOf(existing.str("dropoff_address")) }
    var emergency by rememberSaveable { mutableStateOf(existing.str("emergency_phone")) }
    val pickup = rememberSaveable { mutableStateOf(existing.str("pickup_address")) }
    // A null coordinate starts as blank text rather than whatever str gives for null, so the
    // confirmed flag below treats it as missing.
    val lat = rememberSaveable { mutableStateOf(if (existing.isNull("latitude")) "" else existing.str("latitude")) }
    val lon = rememberSaveable { mutableStateOf(if (existing.isNull("longitude")) "" else existing.str("longitude")) }
    // The pickup counts as confirmed only when both coordinates are present; any edit to the
    // address text clears the flag, and picking a search result sets it again.
    val pickupConfirmed = rememberSaveable { mutableStateOf(lat.value.isNotBlank() && lon.value.isNotBlank()) }
    val previewType = rememberSaveable { mutableStateOf("ida") }
    // Search results and their error use plain remember, so unlike the fields they are not kept
    // when the activity is recreated.
    val addressResults = remember { mutableStateOf<List<AddressLocation>>(emptyList()) }
    val addressError = remember { mutableStateOf("") }
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // A school in the snapshot wins over the catalog copy with the same id.
    val schools = (model.snapshot.list("schools") + model.catalog.list("schools")).distinctBy { it.optInt("id") }
    val preview = json("id" to id, "name" to name, "school_id" to schoolId, "latitude" to lat.value.toDoubleOrNull(), "longitude" to lon.value.toDoubleOrNull())

    // Id 0 is a new child, which must be linked by a transporter's join code; an existing child
    // gets a photo editor instead.
    if (id == 0) {
        Field("Código do transportador", code, { code = it })
        // The trimmed code loads the catalog, whose schools join the choices offered by the Select
        // below.
        ActionButton("Localizar transportador", { model.loadCatalog(code.trim()) }, secondary = true, enabled = code.isNotBlank())
    } else PhotoEditor(model, "student", id, name)
    Field("Nome do aluno", name, { name = it })
    DateField("Data de nascimento", birth) { birth = it }
    Select("Escola", schools.map { it.optInt("id") to it.str("name") }, schoolId) { schoolId = it }
    Field("Turma / série", grade, { grade = it })
    Field("Endereço de embarque", pickup.value, { pickup.value = it; pickupConfirmed.value = false })
    ActionButton("Buscar endereço", {
        scope.launch {
            // An empty result list shows a not-found message; a timeout gets its own retry
            // message, and any other failure shows the exception's message or a generic one and
            // clears earlier results.
            runCatching { AddressLookup.search(context, pickup.value) }
                .onSuccess { addressResults.value = it; addressError.value = if (it.isEmpty()) "Nenhum endereço encontrado." else "" }
                .onFailure { addressResults.value = emptyList(); addressError.value = if (it is TimeoutCancellationException) "A busca demorou demais. Tente novamente." else it.message ?: "Não foi possível buscar o endereço." }
        }
    }, secondary = true, enabled = pickup.value.isNotBlank(), icon = TaltetiaIcons.search)
    if (addressError.value.isNotBlank()) Hint(addressError.value, alert = true)
    addressResults.value.forEach { result ->
        ParentRow(TaltetiaIcons.pin, result.label) {
            // Choosing a result copies its label and coordinates into the form, marks the pickup
            // confirmed and hides the list.
            pickup.value = result.label; lat.value = result.latitude.toString(); lon.value = result.longitude.toString()
            pickupConfirmed.value = true; addressResults.value = emptyList()
        }
    }
    ParentCard {
        // The chosen school is matched by schoolId and is null when no listed school has that id,
        // for example while schoolId is still 0.
        ParentStudentEditorColumn(schools, id, model, preview, lat, lon, pickupConfirmed, addressResults, addressError, schools.firstOrNull { it.optInt("id") == schoolId }, previewType, pickup).invoke(this)
    }
    Field("Endereço de desembarque", dropoff, { dropoff = it })
    Field("Telefone de emergência", emergency, { emergency = it })
    // Save needs a name, both addresses, a school and, for a new child, a join code; birth date,
    // grade and phone may stay blank, and coordinates go as null when their text is not numeric.
    ActionButton("Salvar", {
        val data = json(
            "name" to name, "birth_date" to birth, "school_id" to schoolId, "grade" to grade,
            "pickup_address" to pickup.value, "dropoff_address" to dropoff, "emergency_phone" to emergency,
            "latitude" to lat.value.toDoubleOrNull(), "longitude" to lon.value.toDoubleOrNull(),
        )
        // An id makes this an update of that child; without one the trimmed join code links the
        // new child to its transporter, and the callback below returns to the children list.
        if (id > 0) data.put("id", id) else data.put("join_code", code.trim())
        model.action("save_student", data) { model.screen = "children" }
    }, enabled = name.isNotBlank() && pickup.value.isNotBlank() && dropoff.isNotBlank() && schoolId > 0 && (id > 0 || code.isNotBlank()))
}
