package com.taltetia.core

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import com.taltetia.platform.obj
import org.json.JSONObject

// State accessors used by the vehicle form: get and set helpers for the
// name, plate, capacity, year, colour, driver, status, document and expiry fields,
// plus a factory that builds the driver state from a vehicle record and the model.

private fun vehicleFormGetName(nameDelegate: MutableState<String>): String { return nameDelegate.value }

private fun vehicleFormSetName(nameDelegate: MutableState<String>, s: String) { nameDelegate.value = s }

private fun vehicleFormGetPlate(plateDelegate: MutableState<String>): String { return plateDelegate.value }

private fun vehicleFormSetPlate(plateDelegate: MutableState<String>, s: String) { plateDelegate.value = s }

/**
 * Capacity is kept as raw text, so no number or range check happens here. Any string, including an
 * empty one, is stored as given.
 */
private fun vehicleFormGetCapacity(capacityDelegate: MutableState<String>): String { return capacityDelegate.value }

private fun vehicleFormSetCapacity(capacityDelegate: MutableState<String>, s: String) { capacityDelegate.value = s }

/**
 * Year is also stored as text with no validation, so partial input like "20" is kept unchanged.
 */
private fun vehicleFormGetYear(yearDelegate: MutableState<String>): String { return yearDelegate.value }

private fun vehicleFormSetYear(yearDelegate: MutableState<String>, s: String) { yearDelegate.value = s }

private fun vehicleFormGetColor(colorDelegate: MutableState<String>): String { return colorDelegate.value }

private fun vehicleFormSetColor(colorDelegate: MutableState<String>, s: String) { colorDelegate.value = s }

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
private fun vehicleFormGetDriver(driverDelegate: MutableIntState): Int { return driverDelegate.intValue }

/**
 * Any int is accepted, including zero or an id that matches no user.
 */
private fun vehicleFormSetDriver(driverDelegate: MutableIntState, i: Int) { driverDelegate.intValue = i }

private fun vehicleFormGetStatus(statusDelegate: MutableState<String>): String { return statusDelegate.value }

private fun vehicleFormSetStatus(statusDelegate: MutableState<String>, s: String) { statusDelegate.value = s }

private fun vehicleFormGetDocument(documentDelegate: MutableState<String>): String { return documentDelegate.value }

private fun vehicleFormSetDocument(documentDelegate: MutableState<String>, s: String) { documentDelegate.value = s }

private fun vehicleFormGetExpiry(expiryDelegate: MutableState<String>): String { return expiryDelegate.value }

private fun vehicleFormSetExpiry(expiryDelegate: MutableState<String>, s: String) { expiryDelegate.value = s }
