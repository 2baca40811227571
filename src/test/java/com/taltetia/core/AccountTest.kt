package com.taltetia.core

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.text.TextLayoutResult
import com.taltetia.platform.json
import com.taltetia.platform.list
import com.taltetia.platform.obj
import com.taltetia.platform.str
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class AccountTest : AppTest() {
    private val user get() = obj(model.snapshot, "user")
    /** The text's current layout: the font scale and colour it was drawn with. */
    private fun layout(text: String): TextLayoutResult = mutableListOf<TextLayoutResult>().also { out ->
        val action = rule.onNode(hasText(text)).fetchSemanticsNode().config[SemanticsActions.GetTextLayoutResult].action!!; rule.runOnUiThread { action(out) } }.first()

    @Test fun demoPlanSwitchRenewalBackToFreeAndReceipt() {
        signIn("gestora@taltetia.test"); driverProfile(); tap("Plano e pagamentos")
        assertTrue(shows("Plano gratuito") && shows("Nenhuma cobrança registrada."))
        tap("Testar plano Profissional")
        assertTrue(shows("Plano professional"))
        toggle(0)
        assertTrue(obj(model.snapshot, "subscription").optBoolean("auto_renew"))
        tap("Ver simulada"); assertTrue(shows("Comprovante")); tap("Salvar/compartilhar")
        val receipt = sharedText()
        val invoice = list(model.snapshot, "invoices").single()
        assertTrue(receipt.contains("Registro: ${invoice.optInt("id")}") && receipt.contains(invoice.str("description")) && receipt.contains("R$ 0,00"))
        tap("Fechar"); tap("Cancelar plano de teste e voltar ao gratuito")
        assertEquals("free" to false, obj(model.snapshot, "subscription").let { it.str("plan") to it.optBoolean("auto_renew") })
        assertTrue(shows("Plano gratuito"))
    }

    @Test fun profileSavesNameAndPhotoAndEveryButtonReachesItsScreen() {
        signIn("motorista@taltetia.test"); driverProfile()
        type("Nome", ""); rule.onNode(hasText("Salvar meus dados")).assertIsNotEnabled()
        type("Nome", "Roberto Alves Lima"); type("Telefone", "(11) 90000-1111"); tap("Salvar meus dados")
        assertEquals(listOf("Roberto Alves Lima", "(11) 90000-1111", false), listOf(user.str("name"), user.str("phone"), user.optBoolean("phone_verified")))
        tap("Escolher foto")
        val uri = Uri.parse("content://fotos/eu.png")
        shadowOf(rule.activity.contentResolver).registerInputStream(uri, ByteArrayInputStream(ByteArrayOutputStream().also { ImageIO.write(BufferedImage(20, 20, BufferedImage.TYPE_INT_RGB), "png", it) }.toByteArray()))
        shadowOf(rule.activity).receiveResult(shadowOf(rule.activity).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(uri)); settle()
        rule.waitUntil(5000) { rule.onAllNodes(hasText("Salvar foto") and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        tap("Salvar foto")
        assertTrue(user.optBoolean("photo_available"))
        listOf("Verificar telefone" to "phone", "Preferências e acessibilidade" to "preferences", "Histórico de viagens" to "history", "Plano e pagamentos" to "plans",
            "Alterar senha" to "password", "Privacidade e meus dados" to "privacy").forEach { (label, screen) ->
            driverProfile(); tap(label); assertEquals(label, screen, model.screen)
        }
        driverProfile(); tap("Notificações neste celular")
        assertTrue(Manifest.permission.POST_NOTIFICATIONS in shadowOf(rule.activity).lastRequestedPermission.requestedPermissions)
        tap("Sair da conta"); assertTrue(model.token.isBlank() && shows("Entrar"))
    }

    @Test fun preferencesAreSavedChangeRenderingAndLocationOffStopsTracking() {
        signIn("motorista@taltetia.test"); driverProfile(); tap("Preferências e acessibilidade")
        val before = layout("Texto maior").layoutInput.let { it.density.fontScale to it.style.color }
        listOf("trip_alerts", "school_alerts", "general_alerts", "large_text", "high_contrast", "location_consent").forEachIndexed { i, key ->
            val was = obj(user, "preferences").optBoolean(key, i < 3); toggle(i)
            assertEquals(key, !was, obj(user, "preferences").getBoolean(key))
        }
        val after = layout("Texto maior").layoutInput.let { it.density.fontScale to it.style.color }
        assertEquals(1.0f to 1.2f, before.first to after.first)
        assertTrue(before.second != Color.Black && after.second == Color.Black)
        val trip = model.trips.first { it.str("scheduled_date") == model.snapshot.str("today") }.optInt("id")
        rule.runOnUiThread { model.action("start_trip", json("trip_id" to trip)) { model.store["active_trip"] = trip.toString() } }; settle()
        while (shadowOf(rule.activity.application).nextStoppedService != null) Unit
        toggle(5)
        assertFalse(obj(user, "preferences").getBoolean("location_consent"))
        assertEquals(TrackingService::class.java.name, shadowOf(rule.activity.application).nextStoppedService.component!!.className)
        assertEquals("", model.store["active_trip"])
    }

    @Test fun passwordChangeRefusesWrongCurrentAndNewOneSignsIn() {
        signIn("motorista@taltetia.test"); driverProfile(); tap("Alterar senha")
        type("Senha atual", "Errada2026!!x"); type("Nova senha", "Nova2026Senha!"); type("Confirmar nova senha", "Nova2026Senha?")
        rule.onNode(hasText("Salvar nova senha")).assertIsNotEnabled()
        type("Confirmar nova senha", "Nova2026Senha!"); tap("Salvar nova senha")
        assertEquals("A senha atual está incorreta." to "password", model.notice to model.screen)
        type("Senha atual", PASSWORD); tap("Salvar nova senha")
        assertEquals("profile", model.screen)
        rule.runOnUiThread { model.logout() }; settle()
        signIn("motorista@taltetia.test")
        assertTrue(model.token.isBlank())
        signIn("motorista@taltetia.test", "Nova2026Senha!")
        assertTrue(model.token.isNotBlank())
    }

    @Test fun privacyExportCarriesUserStudentsAbsencesAndEvents() {
        signIn("motorista@taltetia.test"); driverProfile(); tap("Privacidade e meus dados"); tap("Compartilhar meus dados de teste")
        val export = JSONObject(sharedText())
        assertEquals("motorista@taltetia.test", obj(export, "user").str("email"))
        assertEquals(listOf("Lucas Souza", "Beatriz Souza"), list(export, "students").map { it.str("name") })
        assertTrue(export.optJSONArray("absences") != null && export.optJSONArray("events") != null)
    }
}
