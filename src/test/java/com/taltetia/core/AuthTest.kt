package com.taltetia.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import androidx.compose.ui.semantics.SemanticsProperties
import backend.Backend
import com.taltetia.platform.json
import androidx.compose.ui.test.hasText
import org.junit.Test

class DriverAuthTest : AppTest() {
    @Test fun driverSignsInAndOtherProfilesAreRefused() {
        signIn("motorista@taltetia.test", "Errada2026!!x")
        assertTrue(model.token.isBlank() && model.notice.isNotBlank())
        signIn("responsavel@taltetia.test")
        // This account belongs to the other profile, so it gets no token, even with the right
        // password.
        assertTrue(model.token.isBlank() && model.notice.startsWith("Esta conta pertence ao outro aplicativo"))
        signIn("motorista@taltetia.test")
        assertTrue(shows("Olá, Roberto"))
        assertEquals("home", model.screen)
    }
}

class DriverRegistrationTest : AppTest() {
    @Test fun transporterRegistersAndVerifiesPhone() {
        tap("Criar conta transportador")
        mapOf("Nome completo" to "Ana Lima", "Telefone" to "11988887777", "E-mail" to "ana@vans.test", "Senha" to "VanEscolar2026",
            "Nome da empresa" to "Vans da Ana", "CPF/CNPJ • somente números" to "12345678901").forEach { (label, text) -> type(label, text) }
        // The confirmation is one character short, so Continuar must stay disabled; single() also
        // requires exactly one such button.
        type("Confirmar senha", "VanEscolar202")
        assertTrue(rule.onAllNodes(hasText("Continuar")).fetchSemanticsNodes().single().config.contains(SemanticsProperties.Disabled))
        type("Confirmar senha", "VanEscolar2026")
        tap("Continuar")
        assertEquals("phone", model.screen)
        tap("Gerar código de teste")
        // The code comes from the model rather than from a message.
        type("Código de 6 dígitos", model.phoneDemoCode)
        tap("Verificar e concluir")
        assertEquals("home", model.screen)
        assertTrue(model.snapshot.getJSONObject("user").getBoolean("phone_verified") && model.snapshot.getJSONObject("user").getBoolean("manager"))
    }
}

class DriverRecoveryTest : AppTest() {
    @Test fun resetsPasswordWithTheLinkFromTheMessagesFile() {
        tap("Esqueci a senha")
        type("E-mail da conta", "motorista@taltetia.test")
        tap("Solicitar link de recuperação")
        // The reset mail goes to the file the backend was given; \S stops the match at the link's
        // end.
        val link = Regex("http\\S*/redefinir-senha/\\S+").find(messages.readText())!!.value
        type("Token recebido ou link completo", link)
        type("Nova senha", "NovaSenha2027x")
        type("Confirmar nova senha", "NovaSenha2027x")
        tap("Redefinir senha")
        signIn("motorista@taltetia.test", "NovaSenha2027x")
        assertTrue(model.token.isNotBlank())
    }
}

class DriverSessionTest : AppTest() {
    @Test fun logoutWaitsUntilTheOutboxIsSent() {
        signIn("motorista@taltetia.test")
        val stop = model.trips.first().getJSONArray("stops").getJSONObject(0).getInt("id")
        // While offline, the absence goes into the outbox instead of failing.
        offline { rule.runOnUiThread { model.action("mark_absent", json("stop_id" to stop)) }; settle() }
        driverProfile(); tap("Sair da conta")
        // Logout is refused while the outbox is not empty, and the token is kept.
        assertTrue(model.token.isNotBlank() && model.notice.startsWith("Há eventos aguardando envio"))
        rule.runOnUiThread { model.refresh() }
        // The refresh runs back online and empties the outbox; the queue count may change after
        // settle returns, so poll for it.
        rule.waitUntil(5_000) { model.queueCount == 0 }
        tap("Sair da conta")
        assertTrue(model.token.isBlank() && shows("Entrar"))
    }

    @Test fun anExpiredSessionSignsOut() {
        signIn("motorista@taltetia.test")
        // A backend that never issued this token answers 401.
        val other = Backend(messages).start()
        System.setProperty("taltetia.api", other.api)
        rule.runOnUiThread { model.refresh() }
        // The 401 clears the token asynchronously, so poll up to 5 s.
        rule.waitUntil(5_000) { model.token.isBlank() }
        other.stop()
        assertTrue(shows("Sua sessão expirou. Entre novamente."))
    }
}
