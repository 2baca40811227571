/*
 * Runs parent-account flows against the app and the test server: notifications and their
 * preferences, child-filtered history, profile and e-mail confirmation, accessibility preferences,
 * password change, the simulated premium plan and the privacy export. Server-side changes are made
 * through driver(...) calls before or during a session. Results are checked both on screen and in
 * model.snapshot. idaStop picks today's ida trip and one child's stop id, so those driver calls
 * can target them.
 */
package com.taltetia.core

import android.Manifest
import android.app.NotificationManager
import android.content.Intent
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.performClick
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import com.taltetia.platform.Api
import com.taltetia.platform.json
import com.taltetia.platform.list
import com.taltetia.platform.obj
import com.taltetia.platform.str
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class ParentAccountTest : AppTest(parents = true) {
    /**
     * Returns the whole trip together with the stop id, because start_trip needs the trip id while
     * board and school_dropoff need the stop id; first throws if today has no ida trip or no stop
     * with that name.
     */
    private fun idaStop(name: String) = driver().list("trips").first { it.str("type") == "ida" && it.str("scheduled_date") == LocalDate.now().toString() }
        .let { trip -> trip to trip.list("stops").first { it.str("name") == name }.optInt("id") }
    /** The [index]th switch of the screen, top to bottom. */
    /** The font scale the text [label] was laid out with. */
    private fun fontScale(label: String) = mutableListOf<TextLayoutResult>().also { rule.onAllNodes(hasText(label)).onFirst().fetchSemanticsNode().config[SemanticsActions.GetTextLayoutResult].action!!(it) }
        .first().layoutInput.density.fontScale

    @Test fun noticesListMarkReadAndSystemNotificationsFollowPreferences() {
        // Granting POST_NOTIFICATIONS lets the app post system notifications, which the shadow
        // NotificationManager records.
        shadowOf(rule.activity.application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val (trip, lucas) = idaStop("Lucas Souza")
        driver("start_trip", json("trip_id" to trip.optInt("id")))
        signIn("responsavel@taltetia.test")
        rule.onNode(hasContentDescription("Notificações")).performClick(); settle()
        assertTrue(shows("Viagem iniciada") && shows("começou às"))
        tap("Marcar como lida")
        assertFalse(model.snapshot.list("notifications").any { it.isNull("read_at") })
        assertFalse(shows("Marcar como lida"))
        // Turning off boarding_alerts before the boarding means the boarding should still appear
        // in the in-app list but not as a system notification.
        rule.runOnUiThread { saveParentPreference(model, model.snapshot.obj("user"), "boarding_alerts", false) }; settle()
        driver("board", json("stop_id" to lucas))
        driver("school_dropoff", json("stop_id" to lucas))
        rule.runOnUiThread { model.refresh() }
        rule.waitUntil(5000) { shows("Desembarcou na escola") }
        assertTrue(shows("Embarcou no transporte"))
        // Titles are read from the android.title extra of every posted notification; only the
        // drop-off is expected, so exactly one notification is posted during the whole test.
        val posted = shadowOf(rule.activity.getSystemService(NotificationManager::class.java)).allNotifications
            .map { it.extras.getString("android.title") }
        assertEquals(listOf("Desembarcou na escola"), posted)
    }

    @Test fun historyShowsTheSelectedChildsEvents() {
        val (trip, lucas) = idaStop("Lucas Souza")
        driver("start_trip", json("trip_id" to trip.optInt("id")))
        driver("board", json("stop_id" to lucas))
        signIn("responsavel@taltetia.test")
        tap("Histórico de viagens")
        assertTrue(shows("Histórico") && shows("Embarque confirmado") && shows("Viagem iniciada"))
        tap("Beatriz")
        // Filtering to Beatriz hides Lucas's boarding, while the trip start stays visible for her
        // too.
        assertFalse(shows("Embarque confirmado"))
        assertTrue(shows("Viagem iniciada"))
    }

    @Test fun profileEditEmailConfirmationAndLogout() {
        signIn("responsavel@taltetia.test")
        tap("Perfil")
        assertTrue(shows("Mariana Souza") && shows("responsavel@taltetia.test") && shows("E-mail confirmado") && shows("Lucas Souza"))
        tap("Meus dados")
        type("Nome completo", "Mariana Souza Lima"); type("E-mail", "mariana.taltetia.test")
        // The address has no @, so saving must stay disabled; hasClickAction picks the button
        // rather than other text with the same label.
        rule.onNode(hasText("Salvar alterações") and hasClickAction()).assertIsNotEnabled()
        type("E-mail", "mariana@taltetia.test"); tapLast("Salvar alterações")
        assertEquals("Dados salvos.", model.notice); assertEquals("profile", model.screen)
        assertTrue(shows("Mariana Souza Lima") && shows("mariana@taltetia.test") && shows("E-mail não confirmado"))
        rule.onNode(hasContentDescription("Mais opções")).performClick(); settle()
        tap("Confirmar e-mail")
        tap("Enviar novo código")
        // Takes the last code in the messages text, so codes from earlier sends are ignored.
        val code = Regex("código de confirmação é (\\d{6})").findAll(messages.readText()).last().groupValues[1]
        // Types a code that is sure to differ from the real one: 000000 when the real code is
        // anything else, and 111111 when it is 000000.
        rule.onNode(hasContentDescription("Código de 6 dígitos")).performTextReplacement(if (code == "000000") "111111" else "000000"); rule.waitForIdle()
        tap("Verificar e concluir")
        assertEquals("Código inválido ou expirado.", model.notice); assertEquals("email_verification", model.screen)
        rule.onNode(hasContentDescription("Código de 6 dígitos")).performTextReplacement(code); rule.waitForIdle()
        tap("Verificar e concluir")
        assertEquals("E-mail confirmado.", model.notice); assertEquals("home", model.screen)
        assertTrue(model.snapshot.obj("user").optBoolean("email_verified"))
        tap("Perfil"); tapLast("Sair da conta")
        // After sign-out the token is empty, and the next sign-in uses the changed e-mail address
        // with the same password.
        assertEquals("", model.token)
        signIn("mariana@taltetia.test"); assertTrue(shows("Olá, Mariana!"))
    }

    @Test fun preferencesAreSavedAndApplied() {
        signIn("responsavel@taltetia.test")
        tap("Perfil"); tap("Preferências e acessibilidade")
        assertEquals(1f, fontScale("Texto maior"), 0.001f)
        // Eight switches are expected on the preferences screen; the toggled indexes depend on
        // their top-to-bottom order.
        assertEquals(8, rule.onAllNodes(isToggleable()).fetchSemanticsNodes().size)
        // Embarque do meu filho, Avisos da escola, Comunicados do Taltetia, Texto maior
        listOf(0, 3, 5, 6).forEach(::toggle)
        val saved = model.snapshot.obj("user").obj("preferences")
        // After the toggles, all three alert preferences read false and large_text reads true;
        // with large text on, the same label is laid out at font scale 1.2 instead of 1.
        assertFalse(saved.optBoolean("boarding_alerts") || saved.optBoolean("school_alerts") || saved.optBoolean("general_alerts"))
        assertTrue(saved.optBoolean("large_text"))
        assertEquals(1.2f, fontScale("Texto maior"), 0.001f)
    }

    @Test fun passwordChangeChecksAndSignsInWithTheNewOne() {
        signIn("responsavel@taltetia.test")
        parentMenu("Alterar senha")
        // Gives a wrong current password and a mismatched confirmation; the mismatch alone keeps
        // saving disabled until the confirmation matches.
        type("Senha atual", "Errada2026!!x"); type("Nova senha", "NovaSenha2027"); type("Confirmar nova senha", "NovaSenha2028")
        rule.onNode(hasText("Salvar nova senha") and hasClickAction()).assertIsNotEnabled()
        type("Confirmar nova senha", "NovaSenha2027"); tapLast("Salvar nova senha")
        // The server refuses the wrong current password and the user stays on the password screen,
        // with the old password still valid for the next attempt.
        assertEquals("A senha atual está incorreta.", model.notice); assertEquals("password", model.screen)
        type("Senha atual", PASSWORD); tapLast("Salvar nova senha")
        assertEquals("Senha alterada.", model.notice); assertEquals("profile", model.screen)
        rule.runOnUiThread { model.logout() }; settle()
        signIn("responsavel@taltetia.test", "NovaSenha2027")
        assertTrue(shows("Olá, Mariana!"))
    }

    @Test fun plansPremiumTestInvoiceShareAndBackToFree() {
        signIn("responsavel@taltetia.test")
        tap("Perfil"); tap("Plano e pagamentos")
        assertTrue(shows("Plano gratuito") && shows("Nenhuma fatura registrada"))
        tap("Ver recursos premium"); assertTrue(shows("Testar Premium"))
        tap("Ativar teste")
        assertEquals("Plano de teste atualizado. Nenhuma cobrança foi feita.", model.notice)
        assertTrue(shows("Plano Premium") && shows("Renovação automática desligada"))
        // The trial shows an invoice of R$ 0,00, and tapping its amount opens the invoice details.
        tap("R$ 0,00")
        assertEquals("invoice_details", model.screen); assertTrue(shows("Detalhe da fatura") && shows("Total cobrado"))
        tap("Compartilhar fatura")
        // The shared invoice text is a demonstration that names the premium plan as a simulation
        // with no charge.
        assertTrue(sharedText().let { it.startsWith("TALTETIA — FATURA DEMONSTRATIVA") && it.contains("Plano premium • simulação sem cobrança") })
        tap("Perfil"); tap("Plano e pagamentos"); tap("Voltar ao plano gratuito")
        assertEquals("free", model.snapshot.obj("subscription").str("plan")); assertTrue(shows("Plano gratuito"))
    }

    @Test fun privacyDialogPolicyAndExport() {
        signIn("responsavel@taltetia.test")
        tap("Perfil"); tap("Privacidade e dados")
        assertTrue(shows("2 filhos cadastrados") && shows("Localização só durante as viagens"))
        tap("Uso dos seus dados"); assertTrue(shows("Usamos seus dados de contato"))
        tap("Entendi"); assertFalse(shows("Usamos seus dados de contato"))
        tap("Política de privacidade"); assertTrue(shows("Dados que usamos") && shows("Seus direitos"))
        tap("Perfil"); tap("Privacidade e dados"); tap("Exportar meus dados")
        // The export is shared as JSON text, which is parsed here to check the user's e-mail and
        // the children in order.
        val export = JSONObject(sharedText())
        assertEquals("responsavel@taltetia.test", export.obj("user").str("email"))
        assertEquals(listOf("Lucas Souza", "Beatriz Souza"), export.list("students").map { it.str("name") })
    }
}
