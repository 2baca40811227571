package com.taltetia.core

import android.Manifest
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import java.time.Duration
import java.time.LocalDate
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.taltetia.platform.Api
import com.taltetia.platform.json
import com.taltetia.platform.list
import com.taltetia.platform.obj
import com.taltetia.platform.str
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** The driver's day: sign-in as the demo driver and the steps the screens take (shared by the driver test files). */
abstract class DriverDay : AppTest() {
    val application get() = rule.activity.application
    /**
     * Matches the backend's "today" from the snapshot, not the device clock. It throws if no trip
     * of that type is scheduled today.
     */
    fun trip(type: String): JSONObject = model.trips.first { it.str("type") == type && it.str("scheduled_date") == model.snapshot.str("today") }
    fun stops(type: String) = trip(type).list("stops")
    fun act(action: String, data: JSONObject) { rule.runOnUiThread { model.action(action, data) }; settle() }
    /**
     * Granting through the shadow means startTrip never waits on a permission prompt; the
     * notification permission is included.
     */
    fun grantLocation() = shadowOf(application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.POST_NOTIFICATIONS)
    /** Taps "Iniciar rota" on the home card of [type] (ida is the first card) and accepts the GPS dialog. */
    fun startTrip(type: String = "ida") {
        grantLocation()
        // The ida card comes first, so the first match is right; any other type uses the last
        // clickable match.
        if (type == "ida") tap("Iniciar rota") else tapLast("Iniciar rota")
        tap("Autorizar e iniciar")
    }
    /**
     * onNode needs exactly one toggleable on screen: the vehicle-stopped check.
     */
    fun checkStopped() { rule.onNode(isToggleable()).apply { runCatching { performScrollTo() } }.performClick(); settle() }
}

class DriverTripTest : DriverDay() {
    @Test fun homeListsTodaysTripsAndOnlyTheAssignedDriverStarts() {
        signIn("gestora@taltetia.test")
        // A manager sees the trips but no start button.
        assertTrue(shows("Manhã • Colégio Monteiro Lobato") && shows("Tarde • volta para casa") && shows("Motorista: Roberto Alves") && !shows("Iniciar rota"))
        act("start_trip", json("trip_id" to trip("ida").optInt("id")))
        assertEquals("Somente o motorista designado pode operar esta viagem.", model.notice)
        rule.runOnUiThread { model.logout() }; settle()
        signIn("motorista@taltetia.test")
        // One start button per trip card, ida and retorno.
        assertEquals(2, rule.onAllNodes(hasText("Iniciar rota")).fetchSemanticsNodes().size)
        val ida = trip("ida").optInt("id")
        act("start_trip", json("trip_id" to ida))
        // Every stop must be closed before finish_trip; absences are the quickest way.
        stops("ida").forEach { act("mark_absent", json("stop_id" to it.optInt("id"))) }
        act("finish_trip", json("trip_id" to ida))
        assertEquals("completed", trip("ida").str("status"))
        tap("Ver relatório")
        assertEquals("history", model.screen)
    }

    @Test fun startingATripSavesConsentStartsItAndStartsTracking() {
        signIn("motorista@taltetia.test")
        startTrip()
        assertEquals("active_trip", model.screen)
        assertTrue(shows("Rota em andamento"))
        assertEquals("in_progress", trip("ida").str("status"))
        assertTrue(model.snapshot.obj("user").obj("preferences").optBoolean("location_consent"))
        // Each read takes the next started service from the shadow's queue.
        val service = shadowOf(application).nextStartedService
        assertEquals(TrackingService::class.java.name, service.component?.className)
        assertEquals(trip("ida").optInt("id"), service.getIntExtra("trip_id", 0))
    }

    @Test fun refusedLocationPermissionShowsTheMessageAndStartsNothing() {
        signIn("motorista@taltetia.test")
        tap("Iniciar rota"); tap("Autorizar e iniciar")
        val request = shadowOf(rule.activity).lastRequestedPermission
        assertTrue(Manifest.permission.POST_NOTIFICATIONS in request.requestedPermissions)
        // -1 is PackageManager.PERMISSION_DENIED, so every requested permission is refused and the
        // trip must stay scheduled.
        rule.runOnUiThread { rule.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, IntArray(request.requestedPermissions.size) { -1 }) }
        settle()
        assertTrue(shows("Autorize a localização do motorista para iniciar o compartilhamento."))
        assertEquals("scheduled", trip("ida").str("status"))
    }

    @Test fun activeTripShowsStatusNextStopProgressAndGpsHint() {
        signIn("motorista@taltetia.test")
        startTrip()
        val first = stops("ida").first()
        assertTrue(shows("Em andamento") && shows("Próxima parada") && shows(first.str("name")) && shows("0 de 2 paradas concluídas") && shows("Aguardando primeira posição GPS."))
        // A fix captured 120 s ago must count as stale. The next one, stamped now, must count as
        // fresh.
        act("location", json("trip_id" to trip("ida").optInt("id"), "latitude" to -23.59, "longitude" to -46.64, "accuracy" to 10, "captured_at" to java.time.Instant.now().minusSeconds(120).toString()))
        assertTrue(shows("Localização desatualizada"))
        act("location", json("trip_id" to trip("ida").optInt("id"), "latitude" to -23.59, "longitude" to -46.64, "accuracy" to 10, "captured_at" to java.time.Instant.now().toString()))
        assertTrue(shows("GPS atualizado"))
        act("mark_absent", json("stop_id" to first.optInt("id")))
        assertTrue(shows("1 de 2 paradas concluídas") && shows(stops("ida")[1].str("name")))
        // Drains services started earlier so the next read is the one the resume starts.
        while (shadowOf(application).nextStartedService != null) Unit
        tap("Retomar compartilhamento GPS"); tap("Autorizar e iniciar")
        assertEquals(trip("ida").optInt("id"), shadowOf(application).nextStartedService.getIntExtra("trip_id", 0))
        assertEquals("active_trip", model.screen)
    }

    @Test fun stopsListAndReorderByProximity() {
        signIn("motorista@taltetia.test")
        startTrip()
        tap("Paradas e alunos")
        stops("ida").forEach { assertTrue(shows(it.str("name"))) }
        assertTrue(shows("Aguardando"))
        // From a point beside the second child, that child's stop becomes the first.
        val second = stops("ida")[1]
        // A fix at the second stop's own coordinates makes it the nearest.
        act("location", json("trip_id" to trip("ida").optInt("id"), "latitude" to second.optDouble("latitude"), "longitude" to second.optDouble("longitude"), "accuracy" to 5, "captured_at" to java.time.Instant.now().toString()))
        tap("Reorganizar por proximidade")
        assertEquals(second.optInt("id"), stops("ida")[0].optInt("id"))
        // Renumbering starts at 1.
        assertEquals(1, stops("ida")[0].optInt("stop_number"))
    }

    @Test fun boardingNeedsTheStoppedVehicleThenBoardsOrMarksAbsent() {
        signIn("motorista@taltetia.test")
        startTrip()
        tap("Paradas e alunos"); tap("Ver embarque")
        assertEquals("boarding", model.screen)
        // Boarding stays disabled until the vehicle-stopped check is ticked.
        rule.onNode(hasText("✓ Confirmar embarque")).assertIsNotEnabled()
        tap("Abrir navegação até a parada")
        // The demo stop's latitude starts with -23.59.
        assertTrue(shadowOf(rule.activity).nextStartedActivity.data.toString().startsWith("geo:-23.59"))
        tap("Ligar para contato de emergência")
        shadowOf(rule.activity).nextStartedActivity.let { assertEquals(Intent.ACTION_DIAL, it.action); assertTrue(it.data.toString().startsWith("tel:")) }
        checkStopped()
        tap("✓ Confirmar embarque")
        assertEquals("stops", model.screen)
        assertEquals("boarded", stops("ida")[0].str("status"))
        tap("Ver embarque"); checkStopped(); tap("Registrar ausência")
        assertEquals(listOf("boarded", "absent"), stops("ida").map { it.str("status") })
        assertTrue(shows("Embarcado") && shows("Ausente"))
    }

    @Test fun idaDropsOffAtSchool() {
        signIn("motorista@taltetia.test")
        startTrip()
        act("board", json("stop_id" to stops("ida")[0].optInt("id")))
        tap("Paradas e alunos"); tap("Confirmar desembarque na escola")
        assertEquals("delivery", model.screen)
        // The screen's button is the last match, after a card with the same words.
        checkStopped(); tapLast("Confirmar desembarque na escola")
        assertEquals("delivered", stops("ida")[0].str("status"))
        assertTrue(model.snapshot.list("events").any { it.str("type") == "school_dropoff" })
    }

    @Test fun retornoDeliversOnlyWithTheParentsCode() {
        signIn("motorista@taltetia.test")
        startTrip("retorno")
        assertEquals("retorno", model.currentTrip.str("type"))
        val stop = stops("retorno")[0]
        act("board", json("stop_id" to stop.optInt("id")))
        // The delivery code is fetched as the parent, as the other app would show it.
        val code = other("responsavel@taltetia.test").call("mobile/actions/delivery_code", json("stop_id" to stop.optInt("id"))).str("code")
        // The wrong code always differs from the real one.
        val wrong = if (code == "0000") "1111" else "0000"
        tap("Paradas e alunos"); tap("Confirmar entrega")
        checkStopped()
        rule.onNode(hasSetTextAction() and hasText("Código de autorização • 4 dígitos")).performTextReplacement(wrong); settle()
        tap("Validar código e confirmar")
        assertTrue(shows("Código inválido. Confira o código com a pessoa autorizada."))
        rule.onNode(hasSetTextAction() and hasText("Código de autorização • 4 dígitos")).performTextReplacement(code); settle()
        tap("Validar código e confirmar")
        assertEquals("delivered", stops("retorno")[0].str("status"))
        val event = model.snapshot.list("events").first { it.str("type") == "delivery" }
        assertEquals("Mariana Souza", event.obj("metadata").str("receiver_name"))
    }

    @Test fun occurrenceIsRegisteredAndTheTripFinishesOnlyWhenNoStopIsOpen() {
        signIn("motorista@taltetia.test")
        startTrip()
        tap("Ocorrências e conexão")
        rule.onNode(hasSetTextAction() and hasText("Descrição")).performTextReplacement("Trânsito intenso na avenida")
        tap("Registrar e avisar responsáveis")
        assertTrue(model.snapshot.list("events").any { it.str("type") == "occurrence" && it.str("notes") == "Trânsito intenso na avenida" })
        // The registered occurrence left nothing queued.
        assertTrue(shows("Conectado • 0 pendentes"))
        rule.onNode(hasText("Finalizar rota")).assertIsNotEnabled()
        assertTrue(shows("Todas as entregas/desembarques ou ausências devem ser confirmados"))
        act("board", json("stop_id" to stops("ida")[0].optInt("id")))
        act("school_dropoff", json("stop_id" to stops("ida")[0].optInt("id")))
        act("mark_absent", json("stop_id" to stops("ida")[1].optInt("id")))
        tap("Reorganizar paradas")
        rule.onNode(hasText("Finalizar rota")).assertIsEnabled()
        tap("Finalizar rota")
        assertEquals("home", model.screen)
        assertEquals("completed", trip("ida").str("status"))
        // Finishing the trip must stop the tracking service and clear the stored active trip.
        assertEquals(TrackingService::class.java.name, shadowOf(application).nextStoppedService.component?.className)
        assertTrue(model.store["active_trip"].isBlank())
    }

    @Test fun historyShowsTheTripsEvents() {
        signIn("motorista@taltetia.test")
        startTrip()
        act("board", json("stop_id" to stops("ida")[0].optInt("id")))
        tap("Empresa"); tap("Histórico de viagens")
        assertTrue(shows("Últimos 30 dias") && shows("Viagem iniciada") && shows("Embarque confirmado") && shows("Roberto Alves • BTV1A23"))
        tap("Últimos 7 dias")
        assertTrue(shows("Embarque confirmado"))
    }

    @Test fun newNoticesBecomeSystemNotificationsRefreshEvery30SecondsAndAreMarkedRead() {
        grantLocation()
        val parent = other("responsavel@taltetia.test")
        val kids = parent.call("mobile/bootstrap?profile=pais").list("students")
        // Each call records an absence for today's ida on one child; the driver receives one
        // notice per call.
        val absent = { kid: JSONObject -> parent.call("mobile/actions/save_absence", json("student_id" to kid.optInt("id"), "date" to LocalDate.now().toString(), "period" to "ida")) }
        absent(kids[0])
        signIn("motorista@taltetia.test")
        val notifications = shadowOf(application.getSystemService(NotificationManager::class.java))
        assertEquals(1, model.snapshot.list("notifications").size)
        // A notice that existed before sign-in is in the snapshot but posts no system
        // notification.
        assertEquals(0, notifications.allNotifications.size)
        absent(kids[1])
        // Both clocks move past 30 s: the main looper runs Android timers, and the Compose clock
        // drives its effects.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31)); rule.mainClock.advanceTimeBy(31_000)
        // The timed refresh does not hold busy, so wait for its snapshot.
        repeat(100) { if (model.snapshot.list("notifications").size < 2) { Thread.sleep(50); rule.waitForIdle() } }
        assertEquals(2, model.snapshot.list("notifications").size)
        // single(): only the notice that arrived after sign-in was posted.
        assertEquals("Ausência informada pelo responsável", notifications.allNotifications.single().extras.getCharSequence("android.title").toString())
        tap("Avisos")
        tap("Marcar como lida")
        // Exactly one notice is now read.
        assertEquals(1, model.snapshot.list("notifications").count { !it.isNull("read_at") })
        // With trip_alerts off, a driver's new notice posts nothing.
        val user = model.snapshot.obj("user")
        act("save_profile", json("name" to user.str("name"), "phone" to user.str("phone"), "preferences" to json("trip_alerts" to false)))
        parent.call("mobile/actions/save_absence", json("student_id" to kids[0].optInt("id"), "date" to LocalDate.now().toString(), "period" to "retorno"))
        // The notice-reading action returns a snapshot that brings in the third notice. With
        // trip_alerts off, the posted count stays at one.
        act("read_notification", json("id" to model.snapshot.list("notifications").first { it.isNull("read_at") }.optInt("id")))
        assertEquals(3, model.snapshot.list("notifications").size)
        assertEquals(1, notifications.allNotifications.size)
    }
}
