/*
 * Drives the parents' app through its home, map and delivery screens, using trips that driver
 * calls have already started and given a van position. The private helpers pick the driver's open
 * trip of a type, find a stop by student name, and start a trip with one position whose capture
 * time each test can set. Every test therefore runs driver actions first and the parent's sign-in
 * after. Assertions read both the rendered text and the model's JSON. The delivery test ends by
 * having the driver redeem the code the parent generated.
 */
package com.taltetia.core

import android.content.Intent
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.taltetia.platform.Api
import com.taltetia.platform.json
import com.taltetia.platform.list
import com.taltetia.platform.obj
import com.taltetia.platform.str
import java.time.Instant
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class ParentHomeTest : AppTest(parents = true) {
    /**
     * Completed trips are skipped, so a trip finished earlier is never picked again. first throws
     * NoSuchElementException when the driver has no open trip of that type.
     */
    private fun driverTrip(type: String) = driver().list("trips").first { it.str("type") == type && it.str("status") != "completed" }
    private fun stopOf(trip: JSONObject, name: String) = trip.list("stops").first { it.str("name") == name }
    /**
     * capturedAt defaults to the current instant so the position counts as fresh.
     * stalePositionGivesNoEstimate passes a time 300 seconds back instead.
     */
    private fun startWithVan(type: String, capturedAt: String = Instant.now().toString()): JSONObject {
        val trip = driverTrip(type)
        // The trip is started before the position is sent, because the location action refuses a
        // trip that is not in progress.
        driver("start_trip", json("trip_id" to trip.optInt("id")))
        driver("location", json("trip_id" to trip.optInt("id"), "latitude" to -23.5930, "longitude" to -46.6360, "captured_at" to capturedAt))
        return trip
    }

    @Test fun homeShowsGreetingTripRoadArrivalAndDriverCall() {
        startWithVan("ida")
        signIn("responsavel@taltetia.test")
        assertTrue(shows("Olá, Mariana!"))
        // Starting the trip above must have left the parent at least one unread notice.
        assertTrue(model.snapshot.list("notifications").any { it.isNull("read_at") })
        assertTrue(shows("Van a caminho") && shows("Lucas · Colégio Monteiro Lobato"))
        // The road-based estimate appears after the first frame, so the test waits up to 5000 ms
        // instead of asserting at once.
        rule.waitUntil(5000) { shows("pelas ruas até sua casa") }
        assertTrue(shows("Roberto Alves") && shows("Van escolar 15 lugares • BTV1A23"))
        // Clicks the last clickable node beside the driver's name after scrolling it into view.
        // Robolectric records the dial intent instead of opening a dialer.
        rule.onAllNodes(hasClickAction() and hasAnySibling(hasText("Roberto Alves"))).onLast().apply { performScrollTo() }.performClick()
        val call = shadowOf(rule.activity).nextStartedActivity
        assertEquals(Intent.ACTION_DIAL, call.action); assertEquals("tel:(11) 98888-2000", call.dataString)
    }

    @Test fun childWithoutTripShowsEmptyStates() {
        signIn("responsavel@taltetia.test")
        val school = model.students.first().optInt("school_id")
        rule.runOnUiThread { model.action("save_student", json("name" to "Clara Souza", "school_id" to school, "join_code" to "BEMTEVI",
            "pickup_address" to "Rua A, 1", "dropoff_address" to "Rua A, 1")) }
        settle()
        tap("Clara")
        // Clara has just been created and is on no trip, so every trip area shows its empty text.
        assertTrue(shows("Nenhuma viagem hoje") && shows("Sem viagem") && shows("Nenhuma viagem programada para hoje"))
        tap("Mapa")
        assertTrue(shows("Nenhuma viagem encontrada para Clara."))
    }

    @Test fun trackingShowsFreshPositionAndReceiveOnBoardedReturn() {
        val trip = startWithVan("retorno")
        // Lucas's return stop must be boarded before the "Receber meu filho" action can appear.
        driver("board", json("stop_id" to stopOf(trip, "Lucas Souza").optInt("id")))
        signIn("responsavel@taltetia.test")
        tap("Mapa")
        assertTrue(shows("Acompanhar viagem") && shows("Roberto Alves") && shows("Atualizado em"))
        rule.waitUntil(5000) { shows("pelas ruas até sua casa") }
        assertTrue(shows("Receber meu filho"))
        // Beatriz has not boarded, so once she is selected no clickable node may carry the action.
        tap("Beatriz")
        assertFalse(rule.onAllNodes(hasText("Receber meu filho") and hasClickAction()).fetchSemanticsNodes().isNotEmpty())
    }

    @Test fun stalePositionGivesNoEstimate() {
        // A capture time 300 seconds old is outside the 90-second freshness window checked in
        // RulesTest, so no travel estimate may appear.
        startWithVan("ida", Instant.now().minusSeconds(300).toString())
        signIn("responsavel@taltetia.test")
        tap("Mapa")
        assertTrue(shows("Sem localização recente") && shows("Aguardando a posição atualizada da van"))
        assertFalse(shows("pelas ruas"))
    }

    @Test fun deliveryCodeIsAcceptedByTheDriver() {
        val trip = startWithVan("retorno")
        val stop = stopOf(trip, "Lucas Souza").optInt("id")
        driver("board", json("stop_id" to stop))
        signIn("responsavel@taltetia.test")
        tap("Mapa"); tap("Receber meu filho")
        assertTrue(shows("Entrega pendente"))
        tap("Gerar código de entrega")
        // Two codes are generated. The second must be four digits, differ from the first and be on
        // screen.
        val first = model.deliveryCode.str("code")
        tap("Gerar novo código")
        val code = model.deliveryCode.str("code")
        assertTrue(code.matches(Regex("\\d{4}")) && code != first && shows(code))
        val mariana = model.snapshot.obj("user").optInt("id")
        // The second code replaced the first, so the driver's deliver call with the first one must
        // fail.
        val refused = runCatching { driver("deliver", json("stop_id" to stop, "receiver_id" to mariana, "code" to first)) }
        assertTrue(refused.isFailure)
        driver("deliver", json("stop_id" to stop, "receiver_id" to mariana, "code" to code))
        // The driver's trips are fetched again, because the trip object captured at the start
        // still holds the old stop status.
        assertEquals("delivered", stopOf(driver().list("trips").first { it.optInt("id") == trip.optInt("id") }, "Lucas Souza").str("status"))
    }

    @Test fun headerMenuOpensDeliveryOnCurrentChildStop() {
        val trip = startWithVan("retorno")
        val stop = stopOf(trip, "Beatriz Souza").optInt("id")
        driver("board", json("stop_id" to stop))
        signIn("responsavel@taltetia.test")
        tap("Beatriz"); parentMenu("Receber meu filho")
        // The menu entry must target the stop of the child selected in the header, Beatriz, and
        // not Lucas's stop on the same trip.
        assertEquals(stop, model.selectedStopId)
        tap("Gerar código de entrega")
        assertEquals(stop, model.deliveryCode.optInt("stop_id"))
        assertTrue(shows(model.deliveryCode.str("code")))
    }
}
