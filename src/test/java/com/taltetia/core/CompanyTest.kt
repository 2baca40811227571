package com.taltetia.core

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import com.taltetia.platform.list
import com.taltetia.platform.obj
import com.taltetia.platform.str
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class CompanyTest : AppTest() {

    @Test fun managerEditsCompanyAndBlankNameIsRefused() {
        signIn("gestora@taltetia.test"); tap("Empresa")
        assertTrue(shows("Código para responsáveis vincularem novos alunos: BEMTEVI"))
        // An emptied name must be refused with this exact notice, before anything is saved.
        type("Nome da empresa", ""); tap("Salvar empresa")
        assertEquals("Informe o nome da empresa.", model.notice)
        type("Nome da empresa", "Bem-te-vi Transportes"); type("Telefone", "(11) 3000-0000"); tap("Salvar empresa")
        assertEquals(listOf("Bem-te-vi Transportes", "(11) 3000-0000"), obj(model.snapshot, "company").let { listOf(it.str("name"), it.str("phone")) })
    }

    @Test fun driverSeesCompanyReadOnlyAndTeamWithoutInvite() {
        signIn("motorista@taltetia.test"); tap("Empresa")
        assertTrue(shows("Transportes Escolares Bem-te-vi") && shows("BEMTEVI"))
        // A driver sees no save button and no editable field at all.
        assertFalse(shows("Salvar empresa") || rule.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().isNotEmpty())
        tap("Equipe")
        assertTrue(shows("Carla Menezes") && shows("Roberto Alves") && shows("O cadastro da equipe é feito pelo transportador"))
        assertFalse(shows("+ Cadastrar motorista"))
    }

    @Test fun invitedDriverJoinsTeamAndSignsIn() {
        signIn("gestora@taltetia.test"); tap("Empresa"); tap("Equipe"); tap("+ Cadastrar motorista")
        type("Nome", "Paulo Dias"); type("E-mail", "paulo@taltetia.test"); type("Telefone", "(11) 91111-2222")
        type("Senha inicial", "Inicial2026!x"); type("Confirmar senha", "Inicial2026!y")
        // The first node with this exact text is a different one, so the button is at index 1. A
        // mismatched confirmation must keep it disabled.
        rule.onAllNodes(hasText("Cadastrar motorista"))[1].assertIsNotEnabled()
        type("Confirmar senha", "Inicial2026!x"); rule.onAllNodes(hasText("Cadastrar motorista"))[1].apply { performScrollTo() }.performClick(); settle()
        assertEquals("company", model.screen)
        assertTrue(list(model.snapshot, "team").any { it.str("name") == "Paulo Dias" && it.str("role") == "driver" })
        // The invitation mail goes to the backend's messages file.
        assertTrue(messages.readText().contains("To: paulo@taltetia.test"))
        rule.runOnUiThread { model.logout() }; settle()
        // The invited driver signs in with the password the manager chose.
        signIn("paulo@taltetia.test", "Inicial2026!x")
        assertEquals("Paulo Dias", obj(model.snapshot, "user").str("name"))
    }
}
