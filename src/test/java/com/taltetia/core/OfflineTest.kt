/*
 * Exercises the driver's offline queue: events made while offline go to model.outbox, and sync()
 * taps the manual refresh and polls until the queue is empty and a new snapshot object has
 * arrived. The first test queues several events and checks their effect after sending. It then
 * re-enqueues the same entries to show the server does not record them twice. The second test
 * checks that a boarding the server already accepted is not queued when only the following refresh
 * fails.
 */
package com.taltetia.core

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasText
import com.taltetia.platform.json
import com.taltetia.platform.list
import com.taltetia.platform.str
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class OfflineTest : DriverDay() {
    /** "Sincronizar agora" refreshes without holding busy, so this waits until the queue is sent and the snapshot is back. */
    private fun sync() {
        val before = model.snapshot
        tap("Sincronizar agora")
        // Polls at most 100 times with 50 ms sleeps, about five seconds. The snapshot is compared
        // by reference, so any newly received snapshot ends the wait even if its content is equal.
        // Iterations after the condition clears do nothing.
        repeat(100) { if (model.outbox.count() > 0 || model.snapshot === before) { Thread.sleep(50); rule.waitForIdle() } }
    }

    @Test fun queuedEventsWaitOfflineBlockTheStopAndAreSentOnceInOrder() {
        signIn("motorista@taltetia.test")
        startTrip()
        val (first, second) = stops("ida")
        val tripId = trip("ida").optInt("id")
        tap("Paradas e alunos"); tap("Ver embarque"); checkStopped()
        offline {
            tap("✓ Confirmar embarque")
            assertEquals("Sem conexão. Evento salvo neste celular e aguardando envio.", model.notice)
            assertEquals("boarding", model.screen)
            assertTrue(shows("Este evento aguarda sincronização."))
            rule.onNode(hasText("✓ Confirmar embarque")).assertIsNotEnabled()
            // Sent in order: the boarding, then a drop-off that needs it, then an absence the server will refuse.
            act("school_dropoff", json("stop_id" to first.optInt("id")))
            act("mark_absent", json("stop_id" to first.optInt("id")))
            act("occurrence", json("trip_id" to tripId, "type" to "delay", "notes" to "Pneu furado"))
            act("start_trip", json("trip_id" to tripId))
            assertEquals(4, model.queueCount)
            tap("Início"); tap("Continuar viagem"); tap("Ocorrências e conexão")
            assertTrue(shows("Sem conexão • 4 eventos aguardando envio"))
        }
        // Captured before syncing, while the queue still holds every entry, so the same entries
        // can be enqueued again afterwards.
        val sent = model.outbox.entries()
        sync()
        assertEquals(0, model.queueCount)
        val status = { stop: org.json.JSONObject -> stops("ida").first { it.optInt("id") == stop.optInt("id") }.str("status") }
        // The first stop ends delivered because the queued boarding and drop-off were applied in
        // that order; the second stop was untouched.
        assertEquals("delivered" to "pending", status(first) to status(second))
        // The absence that the server refused is shown among the events needing attention, with
        // the refusal message.
        assertTrue(shows("Eventos que precisam de atenção") && shows("Esta parada não está pendente."))
        assertEquals(1, model.snapshot.list("events").count { it.str("type") == "occurrence" })
        // The same events sent again (same client_id) are not recorded twice.
        sent.forEach { model.outbox.enqueue(it.str("action"), it.getJSONObject("data")) }
        sync()
        assertEquals(1, model.snapshot.list("events").count { it.str("type") == "occurrence" })
        assertEquals(1, model.snapshot.list("events").count { it.str("type") == "board" })
    }

    @Test fun anEventTheServerTookIsNotQueuedAgainWhenTheRefreshAfterItFails() {
        signIn("motorista@taltetia.test")
        startTrip()
        val stop = stops("ida").first().optInt("id")
        var after = false
        rule.runOnUiThread { model.action("board", json("stop_id" to stop)) { after = true } }
        // The app's refresh waits on the main looper, so the connection drops after the server took the boarding.
        val boarded = { driver().list("trips").flatMap { it.list("stops") }.any { it.optInt("id") == stop && it.str("status") == "boarded" } }
        // Polls the driver-side data until the server reports the stop as boarded, up to 100 tries
        // of 50 ms.
        for (attempt in 1..100) if (boarded()) break else Thread.sleep(50)
        offline { settle() }
        // An empty queue and after set to true mean the callback still ran and the accepted event
        // was not put in the outbox.
        assertEquals(0 to true, model.queueCount to after)
        assertEquals("Sem conexão. Os últimos dados recebidos podem estar desatualizados.", model.notice)
    }
}
