package com.taltetia.core

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import com.taltetia.platform.obj
import org.json.JSONObject

// State accessors used by the vehicle form: get and set helpers for the
// name, plate, capacity, year, colour, driver, status, document and expiry fields,
// plus a factory that builds the driver state from a vehicle record and the model.

private fun vehicleFormGetName(nameState: MutableState<String>): String { return nameState.value }

private fun vehicleFormSetName(nameState: MutableState<String>, value: String) { nameState.value = value }

private fun vehicleFormGetPlate(plateState: MutableState<String>): String { return plateState.value }

private fun vehicleFormSetPlate(plateState: MutableState<String>, value: String) { plateState.value = value }

/**
 * Capacity is kept as raw text, so no number or range check happens here. Any string, including an
 * empty one, is stored as given.
 */
private fun vehicleFormGetCapacity(capacityState: MutableState<String>): String { return capacityState.value }

private fun vehicleFormSetCapacity(capacityState: MutableState<String>, value: String) { capacityState.value = value }

/**
 * Year is also stored as text with no validation, so partial input like "20" is kept unchanged.
 */
private fun vehicleFormGetYear(yearState: MutableState<String>): String { return yearState.value }

private fun vehicleFormSetYear(yearState: MutableState<String>, value: String) { yearState.value = value }

private fun vehicleFormGetColor(colorState: MutableState<String>): String { return colorState.value }

private fun vehicleFormSetColor(colorState: MutableState<String>, value: String) { colorState.value = value }

// Defaults to the signed-in user's id when the vehicle has no assigned driver.
private fun vehicleFormCreateDriver(vehicle: JSONObject, model: TaltetiaModel): MutableIntState {
    // The user fallback is evaluated on every call, even when the vehicle already names a driver.
    // optInt also returns it when "driver_user_id" is absent or is not a number.
    return mutableIntStateOf(
        vehicle.optInt("driver_user_id", obj(model.snapshot, "user").optInt("id"))
    )
}

/**
 * The driver is an int state, read through intValue, so the id is not boxed on each read.
 */
private fun vehicleFormGetDriver(driverState: MutableIntState): Int { return driverState.intValue }

/**
 * Any int is accepted, including zero or an id that matches no user.
 */
private fun vehicleFormSetDriver(driverState: MutableIntState, value: Int) { driverState.intValue = value }

private fun vehicleFormGetStatus(statusState: MutableState<String>): String { return statusState.value }

private fun vehicleFormSetStatus(statusState: MutableState<String>, value: String) { statusState.value = value }

private fun vehicleFormGetDocument(documentState: MutableState<String>): String { return documentState.value }

private fun vehicleFormSetDocument(documentState: MutableState<String>, value: String) { documentState.value = value }

private fun vehicleFormGetExpiry(expiryState: MutableState<String>): String { return expiryState.value }

private fun vehicleFormSetExpiry(expiryState: MutableState<String>, value: String) { expiryState.value = value }
