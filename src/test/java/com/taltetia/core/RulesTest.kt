/*
 * Checks the core rules directly, without the UI. These cover which failures the outbox retries
 * and which actions it may queue, and the outbox's size limits and flush behaviour. They also
 * cover position freshness, travel estimates, which notices a parent preference mutes, coordinate
 * checks, trip direction and address validity. Robolectric supplies the application context that
 * SecureStore needs. Each test feeds boundary values and asserts the result on both sides of the
 * limit.
 */
package com.taltetia.core

import com.taltetia.platform.Api
import com.taltetia.platform.SecureStore
import com.taltetia.platform.json
import java.time.Instant
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class RulesTest {
    @Test fun outboxPolicyRetriesOnlyTransientFailures() {
        // Status 0 is retried along with 408, 429 and server errors. Client errors such as 400,
        // 401, 403, 404 and 422 are not retried.
        assertTrue(listOf(0, 408, 429, 500, 503).all(OutboxPolicy::shouldRetry))
        assertFalse(listOf(400, 401, 403, 404, 422).any(OutboxPolicy::shouldRetry))
        // Only these five action names may be queued. finish_trip is not among them, and the next
        // test relies on that.
        assertEquals(setOf("board", "school_dropoff", "mark_absent", "occurrence", "location"), OutboxPolicy.queueable)
    }

    @Test fun outboxKeepsOneLocationPerTripRefusesOtherActionsAndCapsAt200() {
        // clear() empties the store so entries left by earlier tests do not count toward the cap.
        val outbox = Outbox(SecureStore(RuntimeEnvironment.getApplication()).apply { clear() })
        outbox.enqueue("location", json("trip_id" to 1, "latitude" to 1.0))
        outbox.enqueue("location", json("trip_id" to 2, "latitude" to 2.0))
        // A second location for trip 1 replaces the first one and lands after trip 2's entry. The
        // latitudes read 2.0 then 3.0, and 1.0 is gone.
        outbox.enqueue("location", json("trip_id" to 1, "latitude" to 3.0))
        assertEquals(listOf(2.0, 3.0), outbox.entries().map { it.getJSONObject("data").getDouble("latitude") })
        assertTrue(runCatching { outbox.enqueue("finish_trip", json("trip_id" to 1)) }.isFailure)
        // Two entries are already queued, so 198 boards bring the count to exactly 200. The next
        // enqueue throws the full-queue message and the count stays at 200.
        repeat(198) { outbox.enqueue("board", json("stop_id" to it)) }
        assertEquals("Fila local cheia. Conecte à internet antes de registrar novos eventos.", runCatching { outbox.enqueue("board", json("stop_id" to 999)) }.exceptionOrNull()?.message)
        assertEquals(200, outbox.count())
    }

    @Test fun outboxFlushStopsAtANetworkFailureAndKeepsTheQueue() {
        val store = SecureStore(RuntimeEnvironment.getApplication()).apply { clear() }
        val outbox = Outbox(store)
        outbox.enqueue("board", json("stop_id" to 1)); outbox.enqueue("occurrence", json("trip_id" to 1, "notes" to "x"))
        // Binds a free port and closes it at once, so the API points at a port with nothing
        // listening and every request fails at the network level.
        val port = java.net.ServerSocket(0).use { it.localPort }
        System.setProperty("taltetia.api", "http://127.0.0.1:$port/api/v1/")
        // The network failure ends the flush with no returned messages. Both entries stay queued
        // and sync_errors stays empty.
        try { assertEquals(emptyList<String>(), runBlocking { outbox.flush(Api()) }) } finally { System.clearProperty("taltetia.api") }
        assertEquals(2, outbox.count())
        assertEquals("", store["sync_errors"])
        // Unparseable stored queue data counts as an empty queue instead of throwing.
        store.put("outbox", "not json")
        assertEquals(0, outbox.count())
    }

    @Test fun positionIsFreshFrom30SecondsAheadTo90SecondsAgoAndNotWhenMarkedStale() {
        val now = Instant.parse("2026-03-02T10:00:00Z")
        // Against 10:00:00Z, 09:58:30Z is exactly 90 seconds old and fresh, and one second earlier
        // is stale. 07:00:30-03:00 equals 10:00:30Z, 30 seconds ahead, and is fresh, while 31
        // seconds ahead is not. The stale flag or an unparseable time gives false.
        assertTrue(PositionFreshness.isFresh("2026-03-02T09:58:30Z", false, now))
        assertFalse(PositionFreshness.isFresh("2026-03-02T09:58:29Z", false, now))
        assertTrue(PositionFreshness.isFresh("2026-03-02T07:00:30-03:00", false, now))
        assertFalse(PositionFreshness.isFresh("2026-03-02T10:00:31Z", false, now))
        assertFalse(PositionFreshness.isFresh("2026-03-02T10:00:00Z", true, now))
        assertFalse(PositionFreshness.isFresh("ontem", false, now))
    }

    @Test fun travelEstimateMeasuresKilometresAndRoundsMinutesUpAtLeastOne() {
        // One degree of latitude gives 111.19 km and half the equator gives 20015.09 km, both
        // consistent with a sphere of radius 6371 km (6371 × π = 20015.09).
        assertEquals(111.19, TravelEstimate.distanceKm(0.0, 0.0, 1.0, 0.0), 0.01)
        assertEquals(20015.09, TravelEstimate.distanceKm(0.0, 0.0, 0.0, 180.0), 0.01)
        // 5 km gives 15 minutes and 1.01 km gives 4, consistent with 3 minutes per km rounded up
        // (3.03 becomes 4). 0 km still gives 1.
        assertEquals(15, TravelEstimate.minutes(5.0))
        assertEquals(1, TravelEstimate.minutes(0.0))
        assertEquals(4, TravelEstimate.minutes(1.01))
        // A latitude of 91 and a NaN distance throw instead of returning a value.
        assertTrue(runCatching { TravelEstimate.distanceKm(91.0, 0.0, 0.0, 0.0) }.isFailure)
        assertTrue(runCatching { TravelEstimate.minutes(Double.NaN) }.isFailure)
    }

    @Test fun parentNoticeFollowsThePreferenceOfItsKind() {
        // Every preference starts switched off. Each kind is then turned on alone, and only its
        // own titles must become enabled.
        val off = json("dropoff_alerts" to false, "boarding_alerts" to false, "school_events_alerts" to false, "school_alerts" to false, "general_alerts" to false, "trip_alerts" to false)
        fun enabled(title: String, prefs: JSONObject) = parentNotificationEnabled(json("title" to title), prefs)
        val kinds = mapOf("Desembarcou na escola" to "dropoff_alerts", "Entrega confirmada" to "dropoff_alerts", "Embarcou no transporte" to "boarding_alerts",
            "Evento na escola" to "school_events_alerts", "Comunicado" to "school_alerts", "Novidades Taltetia" to "general_alerts", "Viagem iniciada" to "trip_alerts")
        kinds.forEach { (title, key) ->
            assertFalse(title, enabled(title, off))
            assertTrue(title, enabled(title, JSONObject(off.toString()).put(key, true)))
        }
        // With no preferences stored, trip notices are enabled.
        assertTrue(enabled("Viagem iniciada", JSONObject()))
    }

    @Test fun studentLocationsRejectBadCoordinatesAndPreferStopThenTrip() {
        // coordinate gives null for a null value, latitude 86, longitude 181, a non-numeric string
        // or a missing object.
        assertEquals(-23.5 to -46.6, StudentLocations.coordinate(json("latitude" to -23.5, "longitude" to -46.6)))
        assertNull(StudentLocations.coordinate(json("latitude" to JSONObject.NULL, "longitude" to -46.6)))
        assertNull(StudentLocations.coordinate(json("latitude" to 86.0, "longitude" to 0.0)))
        assertNull(StudentLocations.coordinate(json("latitude" to 0.0, "longitude" to 181.0)))
        assertNull(StudentLocations.coordinate(json("latitude" to "x", "longitude" to 0.0)))
        assertNull(StudentLocations.coordinate(null))
        val student = json("latitude" to 1.0, "longitude" to 2.0, "school_id" to 7)
        // pickup prefers the stop's own coordinates and falls back to the student's. schoolId
        // prefers a positive school_id in settings, then the student's, and gives 0 when neither
        // exists.
        assertEquals(3.0 to 4.0, StudentLocations.pickup(json("latitude" to 3.0, "longitude" to 4.0), student))
        assertEquals(1.0 to 2.0, StudentLocations.pickup(json("id" to 1), student))
        assertEquals(9, StudentLocations.schoolId(json("settings" to json("school_id" to 9)), student))
        assertEquals(7, StudentLocations.schoolId(json("settings" to json("school_id" to 0)), student))
        assertEquals(0, StudentLocations.schoolId(JSONObject(), null))
    }

    @Test fun schoolJourneyFollowsTheTripDirection() {
        // planned gives home then school for "ida" and the reverse for "retorno", and drops a null
        // home. For nextDestination, true leads to school on "ida" and home on "retorno", and
        // false does the opposite.
        assertEquals(listOf("casa", "escola"), SchoolJourney.planned("ida", "casa", "escola"))
        assertEquals(listOf("escola", "casa"), SchoolJourney.planned("retorno", "casa", "escola"))
        assertEquals(listOf("escola"), SchoolJourney.planned<String?>("ida", null, "escola"))
        assertEquals("escola", SchoolJourney.nextDestination("ida", true, "casa", "escola"))
        assertEquals("casa", SchoolJourney.nextDestination("ida", false, "casa", "escola"))
        assertEquals("escola", SchoolJourney.nextDestination("retorno", false, "casa", "escola"))
        assertEquals("casa", SchoolJourney.nextDestination("retorno", true, "casa", "escola"))
        assertEquals("Escola → Casa" to "Casa → Escola", SchoolJourney.label("retorno") to SchoolJourney.label("ida"))
        assertTrue(SchoolJourney.color("retorno") != SchoolJourney.color("ida"))
    }

    @Test fun addressLocationNeedsALabelAndCoordinatesInRange() {
        assertTrue(AddressLocation("Rua A, 1", -23.5, -46.6).isValid)
        assertFalse(AddressLocation(" ", -23.5, -46.6).isValid)
        // Latitude 85.1 and longitude -180.5 are out of range, and a NaN latitude is rejected as
        // well.
        assertFalse(AddressLocation("Rua A, 1", 85.1, 0.0).isValid)
        assertFalse(AddressLocation("Rua A, 1", 0.0, -180.5).isValid)
        assertFalse(AddressLocation("Rua A, 1", Double.NaN, 0.0).isValid)
    }
}
