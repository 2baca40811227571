/*
 * Checks the parent's children, authorized people and absences, verifying results both in the
 * parent UI and in the data the driver account receives through driver(). driverStop finds a
 * child's stop on today's trip of a given type. The add-child test replaces the geocoder with
 * PhoneGeocoder, whose answer is set before searching, and taps the map to move the pickup point.
 * The past-date test drives the platform DatePickerDialog directly.
 */
package com.taltetia.core

import android.app.DatePickerDialog
import android.content.DialogInterface
import android.location.Address
import android.os.SystemClock
import android.view.MotionEvent
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import com.mapbox.maps.MapView
import com.taltetia.platform.Api
import com.taltetia.platform.json
import com.taltetia.platform.list
import com.taltetia.platform.str
import java.time.LocalDate
import java.util.Locale
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import screen.Screen.Companion.find
import screen.Screen.PhoneGeocoder

class ParentChildrenTest : AppTest(parents = true) {
    /**
     * Picks today's trip of the given type, then the stop named after the child; first throws if
     * either is missing.
     */
    private fun driverStop(type: String, name: String) = driver().list("trips").first { it.str("type") == type && it.str("scheduled_date") == LocalDate.now().toString() }
        .list("stops").first { it.str("name") == name }

    @Test fun childrenAndDetailsShowOnlyOwnChildren() {
        signIn("responsavel@taltetia.test")
        parentMenu("Gerenciar filhos")
        assertTrue(shows("Meus filhos") && shows("Lucas Souza") && shows("Beatriz Souza") && shows("5º ano B"))
        tap("Beatriz Souza")
        assertTrue(shows("Dados do filho") && shows("Colégio Monteiro Lobato") && shows("2º ano A") && shows("Embarque: Rua Domingos de Morais"))
        tap("Editar dados")
        assertEquals("student_form", model.screen); assertTrue(shows("Editar filho") && shows("Beatriz Souza"))
        // A second parent is registered straight through the API, outside the UI, so that signing
        // in as her shows an account with no children or trips.
        runBlocking { Api().request("auth/register", json("name" to "Outra Mãe", "email" to "outra@taltetia.test", "phone" to "(11) 90000-0000",
            "password" to PASSWORD, "password_confirmation" to PASSWORD, "role" to "parent")) }
        rule.runOnUiThread { model.logout() }; settle()
        signIn("outra@taltetia.test")
        assertTrue(model.students.isEmpty() && model.trips.isEmpty() && shows("Cadastre seu filho"))
    }

    @Config(shadows = [PhoneGeocoder::class])
    @Test fun addChildWithJoinCodeAddressSearchAndMapPoint() {
        signIn("responsavel@taltetia.test")
        parentMenu("Gerenciar filhos"); tap("Adicionar filho")
        type("Código do transportador", "NAOEXISTE"); tap("Localizar transportador")
        rule.waitUntil(5000) { model.notice.isNotBlank() }
        assertEquals("Código do transportador não encontrado.", model.notice)
        // Clearing the notice makes the next wait see only the answer to the second lookup;
        // otherwise the earlier not-found notice would satisfy it at once.
        rule.runOnUiThread { model.dismiss() }
        type("Código do transportador", "bemtevi"); tap("Localizar transportador")
        rule.waitUntil(5000) { model.notice.isNotBlank() }
        assertEquals("Transportador localizado.", model.notice)
        type("Nome do aluno", "Clara Souza")
        tap("Escola"); tap("Colégio Monteiro Lobato")
        type("Turma / série", "1º ano A")
        // The shadow geocoder is given this one address to return, so both the search result and
        // the saved pickup address are known in advance.
        PhoneGeocoder.answer = listOf(Address(Locale("pt", "BR")).apply { setAddressLine(0, "Rua Vergueiro, 3000 - Vila Mariana"); latitude = -23.5890; longitude = -46.6370 })
        type("Endereço de embarque", "Rua Vergueiro 3000"); tap("Buscar endereço")
        rule.waitUntil(5000) { shows("Rua Vergueiro, 3000 - Vila Mariana") }
        tap("Rua Vergueiro, 3000 - Vila Mariana")
        assertTrue(shows("Local de saída confirmado"))
        rule.runOnUiThread {
            val map = find(rule.activity.window.decorView, MapView::class.java)!!
            val now = SystemClock.uptimeMillis()
            // Sends a down and then an up event 50 ms apart at one third of the map's width and
            // height, away from its center, to move the pickup point.
            map.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, map.width / 3f, map.height / 3f, 0))
            map.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, map.width / 3f, map.height / 3f, 0))
        }
        settle()
        type("Endereço de desembarque", "Rua Vergueiro, 3000")
        tapLast("Salvar")
        assertEquals("Aluno salvo.", model.notice); assertEquals("children", model.screen)
        assertTrue(shows("Clara Souza"))
        val clara = driver().list("students").first { it.str("name") == "Clara Souza" }
        assertEquals("Rua Vergueiro, 3000 - Vila Mariana", clara.str("pickup_address"))
        // The saved latitude must differ from the geocoded -23.5890, which shows the map tap moved
        // the point, and must still lie between -24 and -23.
        assertTrue(clara.optDouble("latitude") != -23.5890 && clara.optDouble("latitude") in -24.0..-23.0)
    }

    @Test fun receiversAddEditAndReachTheDriversStop() {
        signIn("responsavel@taltetia.test")
        tap("Perfil"); tap("Pessoas autorizadas")
        assertTrue(shows("Helena Souza") && shows("Ricardo Souza") && shows("Avó"))
        tap("Adicionar pessoa")
        type("Nome completo", "Joana Lima"); type("Parentesco", "Madrinha")
        // Saving stays disabled while the phone is empty; the last Salvar node with a click action
        // is the form's button.
        rule.onAllNodes(hasText("Salvar") and hasClickAction()).onLast().assertIsNotEnabled()
        type("Telefone", "11944443333"); tapLast("Salvar")
        assertEquals("Pessoa autorizada salva.", model.notice); assertTrue(shows("Joana Lima") && shows("Madrinha"))
        tap("Helena Souza"); assertTrue(shows("Editar pessoa"))
        type("Parentesco", "Avó materna"); tapLast("Salvar")
        assertTrue(shows("Avó materna"))
        // Receivers are read from the driver's view of Lucas's return stop, so both the new person
        // and the edited relationship must reach the driver.
        val receivers = driverStop("retorno", "Lucas Souza").list("receivers")
        assertTrue(receivers.any { it.str("name") == "Joana Lima" && it.str("relationship") == "Madrinha" })
        assertTrue(receivers.any { it.str("name") == "Helena Souza" && it.str("relationship") == "Avó materna" })
    }

    @Test fun absenceTurnsTodaysStopAbsentAndCancelRestoresIt() {
        signIn("responsavel@taltetia.test")
        tap("Informar ausência")
        assertTrue(shows("Lucas"))
        tap("Ida"); type("Motivo (opcional)", "Consulta médica")
        tapLast("Informar ausência")
        assertEquals("Ausência registrada. O motorista foi avisado.", model.notice); assertEquals("absences", model.screen)
        assertTrue(shows("Ida") && shows("Consulta médica"))
        // Only the ida trip was chosen, so today's return stop stays pending.
        assertEquals("absent", driverStop("ida", "Lucas Souza").str("status"))
        assertEquals("pending", driverStop("retorno", "Lucas Souza").str("status"))
        rule.onNode(hasContentDescription("Cancelar ausência")).performClick(); settle()
        assertEquals("Ausência cancelada.", model.notice); assertTrue(shows("Nenhuma ausência programada."))
        assertEquals("pending", driverStop("ida", "Lucas Souza").str("status"))
    }

    @Test fun absenceInThePastIsRefused() {
        signIn("responsavel@taltetia.test")
        tap("Informar ausência")
        tap("Data")
        val yesterday = LocalDate.now().minusDays(1)
        (ShadowDialog.getLatestDialog() as DatePickerDialog).apply {
            // DatePicker months start at zero, hence monthValue - 1; March, for example, has
            // monthValue 3 and is passed as 2.
            updateDate(yesterday.year, yesterday.monthValue - 1, yesterday.dayOfMonth); getButton(DialogInterface.BUTTON_POSITIVE).performClick() }
        settle()
        tapLast("Informar ausência")
        assertEquals("Não é possível informar ausência em data passada.", model.notice); assertEquals("absence", model.screen)
        // The refusal leaves the user on the absence form with no absence in the snapshot.
        assertFalse(model.snapshot.list("absences").isNotEmpty())
    }
}
