/*
 * Renders a student card body: name with school and grade, whose action stores the student id and
 * sets the screen to student_form, then the pickup address and one contact line per guardian.
 */
package com.taltetia.core

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import com.taltetia.platform.list
import com.taltetia.platform.str
import org.json.JSONObject

@Composable
fun ColumnScope.StudentCardContent(student: JSONObject, model: TaltetiaModel) {
    PersonRow(str(student, "name"), "${str(student, "school_name")} • ${str(student, "grade")}", onAction = { model.editId = student.optInt("id"); model.screen = "student_form" })
    Text(str(student, "pickup_address"), color = muted, fontSize = 12.sp)
    // An empty guardians list adds no lines.
    for (guardian in list(student, "guardians")) Text("Responsável: ${str(guardian, "name")} • ${str(guardian, "phone")}", color = muted, fontSize = 11.sp)
}
