/*
 * Shows the current student through ParentPerson, with the student's line-separated detail joined
 * by " · ", and a callback that switches model.screen to "children".
 */
package com.taltetia.core

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

class ParentAbsenceStudentCard(private val model: TaltetiaModel) {
    @Composable
    operator fun invoke(scope: ColumnScope) {
        ParentPerson(model, "student", model.currentStudent, childDetail(model.currentStudent).replace("\n", " · "), { model.screen = "children" })
    }
}
