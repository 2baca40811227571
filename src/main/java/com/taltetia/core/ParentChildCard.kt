/*
 * Shows a child as a student person entry; tapping stores the child's "id" as the selected student
 * and switches the screen to "student_details".
 */
package com.taltetia.core

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import org.json.JSONObject

class ParentChildCard(private val model: TaltetiaModel, private val child: JSONObject) {
    @Composable fun invoke(scope: ColumnScope) {
        ParentPerson(model, "student", child, childDetail(child), { model.selectedStudentId = child.optInt("id"); model.screen = "student_details" }, 72)
    }
}
