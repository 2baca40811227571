/*
 * Drives the fleet screens as the manager account and checks what the app stored in model.snapshot
 * after each save. The first test fills the new-vehicle form, including an empty capacity that
 * must keep saving disabled. The second edits a listed vehicle, feeds an in-memory PNG through the
 * system content picker, and waits for its preview and then for the stored photo.
 */
package com.taltetia.core

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performTextReplacement
import com.taltetia.platform.list
import com.taltetia.platform.str
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.time.LocalDate
import javax.imageio.ImageIO
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class FleetTest : AppTest() {
    /**
     * Finds a vehicle in the current snapshot by its exact plate, so the plate must already be
     * upper-cased; first throws when none matches.
     */
    private fun vehicle(plate: String) = list(model.snapshot, "vehicles").first { it.str("plate") == plate }

    @Test fun vehicleIsAddedWithUpperCasePlateDocumentAndDriver() {
        signIn("gestora@taltetia.test"); tap("Empresa"); tap("Veículos e documentos"); tap("+ Adicionar veículo")
        type("Modelo", "Micro-ônibus"); type("Placa", "abc1d23"); type("Capacidade", "")
        rule.onNode(hasText("Salvar veículo")).assertIsNotEnabled()
        // Both drivers are tapped, and the saved driver is expected to be the later one, so a
        // second pick replaces the first.
        type("Capacidade", "20"); type("Documento", "Seguro"); tap("Carla Menezes"); tap("Roberto Alves"); tap("Suspenso")
        tap("Salvar veículo")
        assertEquals("vehicles", model.screen); assertTrue(shows("ABC1D23"))
        val saved = vehicle("ABC1D23")
        // driver_user_id is resolved to a name through the team list of the same snapshot, and the
        // tapped "Suspenso" is expected to be stored as suspended.
        assertEquals(listOf(20, "suspended", "Roberto Alves"), listOf(saved.optInt("capacity"), saved.str("status"), list(model.snapshot, "team").first { it.optInt("id") == saved.optInt("driver_user_id") }.str("name")))
        // The document is typed without a date and is expected to be valid until today plus one
        // year, in ISO form.
        assertEquals("Seguro" to LocalDate.now().plusYears(1).toString(), list(saved, "documents").single().let { it.str("name") to it.str("valid_until") })
    }

    @Test fun vehicleIsEditedAndItsPhotoUploadedAndShown() {
        signIn("gestora@taltetia.test"); tap("Empresa"); tap("Veículos e documentos"); tap("BTV1A23")
        type("Cor", "Branca"); tap("Salvar veículo")
        assertEquals("Branca", vehicle("BTV1A23").str("color"))
        tap("BTV1A23"); tap("Escolher foto")
        // Encodes a blank 40 by 30 RGB image as PNG bytes and registers them for the content URI,
        // so the app gets real image data when it reads the chosen picture.
        val png = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", it) }.toByteArray()
        val uri = Uri.parse("content://fotos/van.png")
        shadowOf(rule.activity.contentResolver).registerInputStream(uri, ByteArrayInputStream(png))
        val request = shadowOf(rule.activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, request.intent.action)
        shadowOf(rule.activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(uri)); settle()
        rule.waitUntil(5000) { shows("Salvar foto") && rule.onAllNodes(hasContentDescription("Nova foto de Van escolar 15 lugares")).fetchSemanticsNodes().isNotEmpty() }
        tap("Salvar foto")
        assertEquals("Foto salva.", model.notice)
        assertTrue(vehicle("BTV1A23").optBoolean("photo_available"))
        tap("Empresa"); tap("Veículos e documentos"); tap("BTV1A23")
        rule.waitUntil(5000) { rule.onAllNodes(hasContentDescription("Foto de Van escolar 15 lugares")).fetchSemanticsNodes().isNotEmpty() }
    }
}
