/*
 * Shows a pickup receiver as a person entry whose detail line is its relationship plus a fixed
 * authorisation line; tapping stores its "id" in editId and opens "receiver_form".
 */
package com.taltetia.core

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import com.taltetia.platform.str
import org.json.JSONObject

class ReceiverCard(private val model: TaltetiaModel, private val receiver: JSONObject) {
    @Composable fun invoke(scope: ColumnScope) {
        ParentPerson(model, "receiver", receiver, str(receiver, "relationship") + "\nAutorizada para buscar", { model.editId = receiver.optInt("id"); model.screen = "receiver_form" })
    }
}
