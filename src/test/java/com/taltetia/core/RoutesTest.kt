/*
 * Exercises recurring routes through the driver app's UI. A manager creates a route, a driver
 * edits a route's name, stop order and times, and a driver reorders only today's trip. pick opens
 * a "Selecione" dropdown and taps an option. route looks up a saved route by name in the model
 * snapshot. Each test checks the saved route and, where it matters, today's trip in the model.
 */
package com.taltetia.core

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import com.taltetia.platform.list
import com.taltetia.platform.str
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class RoutesTest : AppTest() {
    private fun pick(option: String) { tap("Selecione"); tap(option) }
    private fun route(name: String) = list(model.snapshot, "routes").first { it.str("name") == name }

    @Test fun managerCreatesRouteAndTodaysTripFollowsIt() {
        signIn("gestora@taltetia.test"); tap("Minhas rotas recorrentes"); tap("+ Nova rota")
        pick("Colégio Monteiro Lobato"); pick("BTV1A23 • Van escolar 15 lugares"); pick("Roberto Alves")
        pick("Beatriz Souza"); tap("+ Adicionar parada"); pick("Lucas Souza"); tap("+ Adicionar parada")
        val today = LocalDate.now().dayOfWeek.value
        // Weekday values run from 1 (Monday) to 7 (Sunday). On 6 or 7, today's chip is tapped so
        // the route covers today and the trip lookup below finds a trip.
        if (today > 5) { rule.onNode(hasText("$today") and hasClickAction()).performSemanticsAction(SemanticsActions.OnClick); settle() }
        // With school, vehicle, driver and stops chosen but no name, saving is still disabled.
        rule.onNode(hasText("Salvar rota")).assertIsNotEnabled()
        type("Nome da rota", "Integral • tarde"); tap("Salvar rota")
        assertEquals("routes", model.screen)
        assertTrue(shows("Integral • tarde"))
        val saved = route("Integral • tarde")
        assertEquals(listOf("Beatriz Souza", "Lucas Souza"), list(saved, "stops").map { it.str("name") })
        val trip = model.trips.first { it.optInt("route_id") == saved.optInt("id") && it.str("scheduled_date") == model.snapshot.str("today") }
        assertEquals(listOf("Beatriz Souza", "Lucas Souza"), list(trip, "stops").map { it.str("name") })
        assertEquals("Roberto Alves", trip.getJSONObject("driver").str("name"))
    }

    @Test fun editingRouteChangesNameOrderAndTimes() {
        signIn("motorista@taltetia.test"); tap("Minhas rotas recorrentes"); tap("Editar rota")
        // "Descer" moves the first stop down, which puts Beatriz first. Only one time field is
        // typed, and Lucas's 06:50 is asserted below.
        type("Nome da rota", "Manhã • nova ordem"); tap("Descer")
        type("Horário previsto", "06:45"); tap("Salvar rota")
        val saved = route("Manhã • nova ordem")
        assertEquals(listOf("Beatriz Souza" to "06:45", "Lucas Souza" to "06:50"), list(saved, "stops").map { it.str("name") to it.str("scheduled_time") })
    }

    @Test fun onlyTodayReordersTripAndKeepsRoute() {
        signIn("motorista@taltetia.test"); tap("Minhas rotas recorrentes"); tap("Editar rota"); tap("Somente esta data")
        val id = model.editId
        // After "Salvar ordem somente hoje", today's trip lists Beatriz first while the recurring
        // route keeps Lucas first.
        tap("Descer"); tap("Salvar ordem somente hoje")
        val trip = model.trips.first { it.optInt("route_id") == id && it.str("scheduled_date") == model.snapshot.str("today") }
        assertEquals(listOf("Beatriz Souza", "Lucas Souza"), list(trip, "stops").map { it.str("name") })
        assertEquals(listOf("Lucas Souza", "Beatriz Souza"), list(route("Manhã • Colégio Monteiro Lobato"), "stops").map { it.str("name") })
    }
}
