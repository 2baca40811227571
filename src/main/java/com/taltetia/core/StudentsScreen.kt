package com.taltetia.core

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import com.taltetia.platform.list
import com.taltetia.platform.str
import org.json.JSONObject

// StudentsScreen shows the student search field, the school filter, the filtered student
// cards and the buttons that open the add-student and add-school forms.
@Composable
fun StudentsScreen(model: TaltetiaModel) {
var query by rememberSaveable { mutableStateOf("") }
// Selected school id for the filter; 0 means all schools.
var school by rememberSaveable { mutableIntStateOf(0) }
Page("Alunos") {
// editId 0 opens the form for a new student instead of editing one.
ActionButton("+ Adicionar aluno", { model.editId = 0; model.screen = "student_form" })
Field("Buscar aluno", query, { query = it })
// The "Todas" entry with id 0 is put first so the filter can always be reset to all schools.
val schoolOptions = listOf(0 to "Todas") + list(model.snapshot, "schools").map { it.optInt("id") to it.str("name") }
Select("Escola", schoolOptions, school, { school = it })
// A student is shown only if it matches the school filter (0 passes every school) and its name
// contains the query, ignoring case; an empty query matches every name.
val visible = model.students.filter { (school == 0 || it.optInt("school_id")==school) && it.str("name").contains(query, true) }
if(visible.isEmpty()) Empty("Nenhum aluno encontrado.")
visible.forEach { student: JSONObject -> CardBlock {
StudentCardContent(student, model)
} }
ActionButton("Cadastrar escola", { model.editId = 0; model.screen = "school_form" }, secondary=true)
}
}
