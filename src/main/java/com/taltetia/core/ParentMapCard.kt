/*
 * Draws ParentMap for one child with every school in the model's snapshot, the child's id and the
 * given height, passing an empty JSONObject first and !model.offline fifth.
 */
package com.taltetia.core

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import com.taltetia.platform.list
import org.json.JSONObject

class ParentMapCard(private val model: TaltetiaModel, private val child: JSONObject, private val mapHeight: Int) {
    @Composable fun invoke(scope: ColumnScope) {
        ParentMap(JSONObject(), list(model.snapshot, "schools"), child.optInt("id"), mapHeight, !model.offline, child)
    }
}
