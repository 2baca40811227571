/*
 * Shows three trip notification switches for a parent. Each switch reads its state from prefs, is
 * passed model.busy, and saves any change through saveParentPreference under the same key it
 * reads.
 */
package com.taltetia.core

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

import org.json.JSONObject

internal class ParentPreferenceGroup(
    private val prefs: JSONObject,
    private val model: TaltetiaModel,
    private val user: JSONObject
) {
    @Composable
    fun ColumnScope.travelNotificationsContent() {
        // optBoolean falls back to true, so a missing or non-boolean key shows the switch as on.
        ParentPreference(
            "Embarque do meu filho",
            prefs.optBoolean("boarding_alerts", true),
            model.busy
        ) {
            saveParentPreference(model, user, "boarding_alerts", it)
        }
        ParentPreference(
            "Desembarque do meu filho",
            prefs.optBoolean("dropoff_alerts", true),
            model.busy
        ) {
            saveParentPreference(model, user, "dropoff_alerts", it)
        }
        ParentPreference(
            "Alterações na rota",
            prefs.optBoolean("trip_alerts", true),
            model.busy
        ) {
            saveParentPreference(model, user, "trip_alerts", it)
        }
    }
}
