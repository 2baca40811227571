/*
 * Covers parent sign-in, registration and password recovery, starting from the welcome screen.
 * Confirmation codes are read back from the messages text kept by the test environment.
 * Remembering the e-mail is checked both across a recreated model and across sign-outs.
 */
package com.taltetia.core

import androidx.activity.compose.setContent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class ParentAuthTest : AppTest(parents = true) {
    /**
     * Returns the last standalone six-digit number in the messages, which is the most recently
     * sent code.
     */
    private fun lastCode() = Regex("\\b\\d{6}\\b").findAll(messages.readText()).last().value

    @Test fun remembersTheEmailOnTheNextStart() {
        tap("Começar")
        type("seu@email.com", "responsavel@taltetia.test")
        // The password is wrong, so this sign-in fails, yet the ticked box is still expected to
        // keep the e-mail for the next start.
        type("Sua senha", "SenhaErrada2026")
        tap("Lembrar meu e-mail")
        tap("Entrar")
        // The next start: a new model and a new composition read only what the store kept.
        rule.runOnUiThread { rule.activity.setContent { TaltetiaApp(TaltetiaModel(rule.activity.application, "pais")) } }
        rule.waitForIdle()
        assertTrue(shows("Entrar na sua conta") && shows("responsavel@taltetia.test"))
        type("Sua senha", PASSWORD)
        tap("Entrar")
        rule.waitUntil(5_000) { shows("Olá, Mariana") }
    }

    @Test fun signingOutKeepsTheEmailOnlyWhenRemembered() {
        tap("Começar")
        // The box starts unticked, then ticked after a remembered sign-in: each tap flips it.
        for (remembered in listOf(true, false)) {
            type("seu@email.com", "responsavel@taltetia.test")
            type("Sua senha", PASSWORD)
            tap("Lembrar meu e-mail")
            tap("Entrar")
            tap("Perfil"); tap("Sair da conta")
            assertTrue(shows("Entrar na sua conta"))
            // The first pass ticks the box and expects the e-mail to be kept after sign-out; in
            // the second pass the same tap unticks it and expects the field to be empty.
            assertEquals(remembered, shows("responsavel@taltetia.test"))
        }
    }

    @Test fun registersAndConfirmsTheEmailWithTheCode() {
        tap("Começar"); tap("Criar uma conta nova")
        mapOf("Nome completo" to "Paula Reis", "Telefone" to "11977776666", "E-mail" to "paula@familia.test",
            "Senha" to "Familia2026ok", "Confirmar senha" to "Familia2026ok").forEach { (label, text) -> type(label, text) }
        tap("Continuar  →")
        assertEquals("email_verification", model.screen)
        type("Código de 6 dígitos", lastCode())
        tap("Verificar e concluir")
        assertTrue(model.snapshot.getJSONObject("user").getBoolean("email_verified"))
        assertEquals("home", model.screen)
    }

    @Test fun recoversByCode() {
        tap("Começar"); tap("Esqueci minha senha")
        type("seu@email.com", "responsavel@taltetia.test")
        tap("Enviar código")
        assertTrue(shows("Enviar novo código em"))
        type("Código de 6 dígitos", lastCode())
        // Advances the Compose clock by half a second; the code must still be valid, with its
        // countdown shown and no expiry message.
        rule.mainClock.advanceTimeBy(500); settle()
        assertTrue(shows("Código confirmado • válido por") && !shows("O código expirou"))
        type("Nova senha", "Recuperada2026")
        type("Confirmar nova senha", "Recuperada2026")
        tap("Salvar nova senha")
        assertTrue(shows("Sua senha foi atualizada"))
        tap("Entrar na minha conta")
        // The recovered password must work for a normal sign-in afterwards.
        signIn("responsavel@taltetia.test", "Recuperada2026")
        assertTrue(model.token.isNotBlank())
    }
}
