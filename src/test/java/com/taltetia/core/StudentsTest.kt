/*
 * Covers the manager's student screens in the driver app. The tests search students by name and
 * filter by school, and add a school that must then appear in both the student and route forms.
 * They also add a student linked to a registered guardian and edit that student. student reads a
 * saved student from the model by name. Each test checks both the screen and the model's JSON.
 */
package com.taltetia.core

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import com.taltetia.platform.list
import com.taltetia.platform.str
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class StudentsTest : AppTest() {
    private fun student(name: String) = model.students.first { it.str("name") == name }

    @Test fun searchByNameAndFilterBySchool() {
        signIn("gestora@taltetia.test"); tap("Alunos")
        // The lowercase fragment "luc" still finds Lucas Souza, so the search matches partial
        // names regardless of case.
        type("Buscar aluno", "luc")
        assertTrue(shows("Lucas Souza")); assertFalse(shows("Beatriz Souza"))
        // The search is cleared first, otherwise it would still hide Beatriz under the school
        // filter.
        type("Buscar aluno", ""); tap("Todas"); tap("Colégio Monteiro Lobato")
        assertTrue(shows("Lucas Souza") && shows("Beatriz Souza"))
    }

    @Test fun schoolIsAddedAndOfferedInRouteAndStudentForms() {
        signIn("gestora@taltetia.test"); tap("Alunos"); tap("Cadastrar escola")
        type("Nome da escola", "Escola Estadual Ipiranga")
        // A name alone does not enable saving. The remaining fields are filled before the save.
        rule.onNode(hasText("Salvar escola")).assertIsNotEnabled()
        type("Endereço", "Rua Ipiranga, 10"); type("Latitude", "-23.54"); type("Longitude", "-46.64"); tap("Salvar escola")
        assertEquals("students", model.screen)
        assertEquals(-23.54, model.snapshot.getJSONArray("schools").let { a -> (0 until a.length()).map { a.getJSONObject(it) } }.first { it.str("name") == "Escola Estadual Ipiranga" }.getDouble("latitude"), 1e-9)
        tap("Todas"); tap("Escola Estadual Ipiranga")
        // The new school has no students, so filtering by it shows the empty message.
        assertTrue(shows("Nenhum aluno encontrado."))
        tap("+ Adicionar aluno"); tap("Selecione"); assertTrue(shows("Escola Estadual Ipiranga"))
        tap("Início"); tap("Minhas rotas recorrentes"); tap("+ Nova rota"); tap("Selecione"); assertTrue(shows("Escola Estadual Ipiranga"))
    }

    @Test fun studentIsAddedLinkedToGuardianAndEdited() {
        signIn("gestora@taltetia.test"); tap("Alunos"); tap("+ Adicionar aluno")
        type("Nome do aluno", "Pedro Lima"); tap("Selecione"); tap("Colégio Monteiro Lobato")
        type("E-mail do responsável cadastrado", "responsavel@taltetia.test")
        type("Endereço de embarque", "Rua Um, 1")
        // With the drop-off address still empty, saving stays disabled.
        rule.onNode(hasText("Salvar aluno")).assertIsNotEnabled()
        type("Endereço de desembarque", "Rua Dois, 2"); type("Latitude", "-23.6"); type("Longitude", "-46.7"); tap("Salvar aluno")
        assertEquals("students", model.screen)
        assertTrue(shows("Responsável: Mariana Souza"))
        val saved = student("Pedro Lima")
        assertEquals(-23.6, saved.getDouble("latitude"), 1e-9)
        // Clicks the last "Editar" button, taken to belong to the new student. The next assertion
        // confirms this through editId.
        rule.onAllNodes(hasContentDescription("Editar")).fetchSemanticsNodes().size.let { rule.onAllNodes(hasContentDescription("Editar"))[it - 1].performScrollTo().performClick() }; settle()
        assertEquals(saved.optInt("id"), model.editId)
        // Clearing both coordinate fields saves a null latitude. The guardian e-mail is not typed
        // again, yet the existing guardian stays linked.
        type("Turma / série", "3º ano C"); type("Latitude", ""); type("Longitude", ""); tap("Salvar aluno")
        val edited = student("Pedro Lima")
        assertEquals("3º ano C", edited.str("grade")); assertTrue(edited.isNull("latitude"))
        assertEquals("responsavel@taltetia.test", list(edited, "guardians").single().str("email"))
    }
}
