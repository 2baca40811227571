/*
 * Renders the student create/edit form inside a Compose column and sends it through the model's
 * "save_student" action. Every input reads and writes a state holder passed in by the caller. The
 * form branches on two model flags: isParent, and editId, which is positive for an existing record
 * and 0 for a new one. Parents supply a transporter code, and other users supply a guardian
 * e-mail.
 */
package com.taltetia.core

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.taltetia.platform.json
import com.taltetia.platform.str
import org.json.JSONObject

/**
 * Holds no state of its own, so field values live in the caller's MutableState holders and outlast
 * this object.
 */
internal class StudentFormFields(
  private val model: TaltetiaModel,
  private val codeState: MutableState<String>,
  private val nameState: MutableState<String>,
  private val schools: List<JSONObject>,
  private val schoolIdState: MutableIntState,
  private val guardianState: MutableState<String>,
  private val gradeState: MutableState<String>,
  private val pickupState: MutableState<String>,
  private val dropoffState: MutableState<String>,
  private val emergencyState: MutableState<String>,
  private val latState: MutableState<String>,
  private val lonState: MutableState<String>,
) {

  @Composable
  operator fun ColumnScope.invoke() {
    // Code entry and transporter lookup appear only while a parent creates a new student, not
    // while editing one.
    if (model.isParent && model.editId == 0) {
    Field("Código do transportador", codeState.value, { codeState.value = it })
    ActionButton("Localizar transportador", { model.loadCatalog(codeState.value) }, true, enabled = codeState.value.isNotBlank())
    }

    // The photo editor needs a record id, so it is shown only for an existing student.
    if (model.editId > 0) PhotoEditor(model, "student", model.editId, nameState.value)
    Field("Nome do aluno", nameState.value, { nameState.value = it })
    // Schools become (id, name) pairs. The chosen id stays in schoolIdState, and saving is
    // disabled until it is above 0.
    Select("Escola", schools.map { it.optInt("id") to it.str("name") }, schoolIdState.intValue, { schoolIdState.intValue = it })
    if (!model.isParent) {
      // Offered only when the school list is empty, and it switches the model's screen to the
      // school form.
      if (schools.isEmpty()) ActionButton("Cadastrar escola", { model.screen = "school_form" }, true)
      Field("E-mail do responsável cadastrado", guardianState.value, { guardianState.value = it })
    }
    Field("Turma / série", gradeState.value, { gradeState.value = it })
    Field("Endereço de embarque", pickupState.value, { pickupState.value = it })
    Field("Endereço de desembarque", dropoffState.value, { dropoffState.value = it })
    Field("Telefone de emergência", emergencyState.value, { emergencyState.value = it })
    SectionTitle("Localização da parada (opcional)")
    Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
      Column(Modifier.weight(1f)) { Field("Latitude", latState.value, { latState.value = it }) }
      Column(Modifier.weight(1f)) { Field("Longitude", lonState.value, { lonState.value = it }) }
    }
    Hint("Use coordenadas reais para exibir a parada no mapa. Exemplo: latitude -23.55 e longitude -46.63.")
    ActionButton("Salvar aluno", {
      val data = json(
        "name" to nameState.value,
        "school_id" to schoolIdState.intValue,
        "grade" to gradeState.value,
        "pickup_address" to pickupState.value,
        "dropoff_address" to dropoffState.value,
        "emergency_phone" to emergencyState.value,
        "latitude" to latState.value.toDoubleOrNull(),
        "longitude" to lonState.value.toDoubleOrNull(),
      )
      // Only edits carry an id, so a payload without one describes a new student.
      if (model.editId > 0) data.put("id", model.editId)
      // Parents link the student through the transporter's code; others through the guardian's e-mail
      if (model.isParent) data.put("join_code", codeState.value) else data.put("guardian_email", guardianState.value)
      // Navigation is passed to action as a callback: parents go to "children", and others go to
      // "students".
      model.action("save_student", data) { model.screen = if (model.isParent) "children" else "students" }
    }, enabled = nameState.value.isNotBlank() && pickupState.value.isNotBlank() && dropoffState.value.isNotBlank() && schoolIdState.intValue > 0)
  }
}
