/*
 * Shows a form that adds a vehicle or edits an existing one, depending on whether model.editId is
 * positive. The record being edited is found by id in the snapshot's "vehicles" list. Each field
 * starts from that record or a default, and is held in saveable state so typed values survive
 * recreation. Saving builds a JSON payload from the current values and sends it as "save_vehicle"
 * through model.action. When the action completes, the callback switches model.screen back to
 * "vehicles".
 */
package com.taltetia.core

import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import com.taltetia.platform.json
import com.taltetia.platform.list
import com.taltetia.platform.str
import org.json.JSONArray
import org.json.JSONObject
import java.time.LocalDate

@Composable
fun VehicleForm(model: TaltetiaModel) {
    // If no vehicle has the matching id, an empty object is used, so every lookup below reads from
    // an empty record.
    val editing = list(model.snapshot, "vehicles").firstOrNull { it.optInt("id") == model.editId }
        ?: JSONObject()
    val name = rememberSaveable { mutableStateOf(str(editing, "model")) }
    val plate = rememberSaveable { mutableStateOf(str(editing, "plate")) }
    val capacity = rememberSaveable { mutableStateOf(str(editing, "capacity", "15")) }
    val year = rememberSaveable { mutableStateOf(str(editing, "year")) }
    val color = rememberSaveable { mutableStateOf(str(editing, "color")) }
    // Uses the record's driver_user_id first, then the id of the first team member, and 0 when the
    // team list is empty.
    val driver = rememberSaveable {
        mutableIntStateOf(
            editing.optInt(
                "driver_user_id",
                list(model.snapshot, "team").firstOrNull()?.optInt("id") ?: 0,
            )
        )
    }
    val status = rememberSaveable { mutableStateOf(str(editing, "status", "active")) }
    // Only the first document of the record is shown for editing.
    val document = rememberSaveable {
        mutableStateOf(list(editing, "documents").firstOrNull()?.let { str(it, "name") } ?: "CRLV")
    }
    val expiry = rememberSaveable {
        // A new document's expiry defaults to one year from today, written in ISO yyyy-MM-dd form.
        mutableStateOf(list(editing, "documents").firstOrNull()?.let { str(it, "valid_until") }
            ?: LocalDate.now().plusYears(1).toString())
    }
    Page(if (model.editId > 0) "Editar veículo" else "Adicionar veículo") {
        // Photos can only be edited once the vehicle has an id.
        if (model.editId > 0) PhotoEditor(model, "vehicle", model.editId, name.value)
        Field("Modelo", name.value, { name.value = it })
        Field("Placa", plate.value, { plate.value = it.uppercase() })
        Field("Capacidade", capacity.value, { capacity.value = it }, numeric = true)
        Field("Ano", year.value, { year.value = it }, numeric = true)
        Field("Cor", color.value, { color.value = it })
        Select(
            "Motorista associado",
            list(model.snapshot, "team").map { it.optInt("id") to str(it, "name") },
            driver.intValue,
            { driver.intValue = it },
        )
        Choice(
            listOf("active" to "Ativo", "suspended" to "Suspenso"),
            status.value,
            { status.value = it },
        )
        Field("Documento", document.value, { document.value = it })
        DateField("Validade do documento", expiry.value, { expiry.value = it })
        Hint(
            "Os dados documentais são informados pela operação; não representam validação por órgão oficial."
        )
        // Saving is enabled only when the model name is non-blank, the plate has at least 7
        // characters and the capacity parses to a positive number. For example, a capacity of "0"
        // or "abc" counts as 0 and disables the button.
        ActionButton(
            "Salvar veículo",
            {
                // Capacity and year go through toIntOrNull, so non-numeric text becomes null
                // instead of throwing. The documents array always holds the single edited
                // document.
                val data = json(
                    "model" to name.value,
                    "plate" to plate.value,
                    "capacity" to capacity.value.toIntOrNull(),
                    "year" to year.value.toIntOrNull(),
                    "color" to color.value,
                    "driver_user_id" to driver.intValue,
                    "status" to status.value,
                    "documents" to JSONArray(
                        listOf(
                            json(
                                "name" to document.value,
                                "valid_until" to expiry.value,
                            )
                        )
                    ),
                )
                // The id is only sent when an existing vehicle is being edited
                if (model.editId > 0) data.put("id", model.editId)
                model.action("save_vehicle", data) { model.screen = "vehicles" }
            },
            enabled = name.value.isNotBlank() && plate.value.length >= 7 &&
                (capacity.value.toIntOrNull() ?: 0) > 0,
        )
    }
}
