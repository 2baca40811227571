/*
 * Runs the driver's location-sharing service under Robolectric on the driver-day fixture. service
 * builds and starts TrackingService with the trip id as the trip_id extra. fix makes a GPS
 * Location with a chosen accuracy and age. until refreshes the model up to 60 times, 100 ms apart,
 * because the service posts from its own thread. The tests check that a good fix reaches the trip
 * and that bad fixes do not. They also check that the service stops when consent is withdrawn or
 * when the trip ends.
 */
package com.taltetia.core

import android.content.Intent
import android.location.Location
import android.location.LocationManager
import com.taltetia.platform.json
import com.taltetia.platform.obj
import com.taltetia.platform.str
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class TrackingTest : DriverDay() {
    private fun service(tripId: Int) = Robolectric.buildService(TrackingService::class.java, Intent().putExtra("trip_id", tripId)).create().startCommand(0, 1)
    private fun fix(lat: Double, lng: Double, accuracy: Float = 12f, ageMs: Long = 0) = Location(LocationManager.GPS_PROVIDER).apply {
        // time is moved back by ageMs to mimic an old fix, while elapsedRealtimeNanos is set to
        // the current clock.
        latitude = lat; longitude = lng; this.accuracy = accuracy; time = System.currentTimeMillis() - ageMs; elapsedRealtimeNanos = android.os.SystemClock.elapsedRealtimeNanos()
    }
    /** Refreshes until [check] holds (the service posts from its own thread). */
    private fun until(check: () -> Boolean) { repeat(60) { rule.runOnUiThread { model.refresh() }; settle(); if (check()) return; Thread.sleep(100) } }

    @Test fun aGpsFixIsSharedAndStaleOrInaccurateFixesAreDropped() {
        signIn("motorista@taltetia.test")
        startTrip()
        val manager = application.getSystemService(LocationManager::class.java)
        // The GPS provider is enabled on the shadow manager before the service is started.
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        val controller = service(trip("ida").optInt("id"))
        assertEquals("Taltetia • viagem em andamento", shadowOf(controller.get()).lastForegroundNotification.extras.getCharSequence("android.title").toString())
        shadowOf(manager).simulateLocation(fix(-23.5962, -46.6428))
        until { !trip("ida").isNull("location") }
        assertEquals(-23.5962, trip("ida").obj("location").optDouble("latitude"), 1e-6)
        assertTrue(shows("GPS atualizado"))
        // A fix 120 seconds old and one with 5000 m accuracy go straight to the service. After a
        // half-second wait and one refresh, the trip must still hold the first fix's latitude.
        controller.get().onLocationChanged(fix(-23.50, -46.50, ageMs = 120_000))
        controller.get().onLocationChanged(fix(-23.51, -46.51, accuracy = 5000f))
        Thread.sleep(500); until { true }
        assertEquals(-23.5962, trip("ida").obj("location").optDouble("latitude"), 1e-6)
        controller.destroy()
    }

    @Test fun trackingStopsWhenConsentIsTurnedOffAndWhenTheTripEnds() {
        signIn("motorista@taltetia.test")
        startTrip()
        val id = trip("ida").optInt("id")
        val user = model.snapshot.obj("user")
        // Turning off location_consent in the profile must stop TrackingService and clear the
        // stored active trip.
        act("save_profile", json("name" to user.str("name"), "phone" to user.str("phone"), "preferences" to json("location_consent" to false)))
        assertEquals(TrackingService::class.java.name, shadowOf(application).nextStoppedService?.component?.className)
        assertTrue(model.store["active_trip"].isBlank())
        // The trip is finished from another session of the driver; a running service sees it on its next check.
        val phone = other("motorista@taltetia.test")
        // Every stop is marked absent first, because finish_trip refuses while any stop is pending
        // or boarded.
        stops("ida").forEach { phone.call("mobile/actions/mark_absent", json("stop_id" to it.optInt("id"))) }
        phone.call("mobile/actions/finish_trip", json("trip_id" to id))
        val controller = service(id)
        // Waits up to about 6 seconds for the service to notice the finished trip and stop itself.
        repeat(60) { if (!shadowOf(controller.get()).isStoppedBySelf) Thread.sleep(100) }
        assertTrue(shadowOf(controller.get()).isStoppedBySelf)
        assertTrue(model.store["active_trip"].isBlank())
        controller.destroy()
    }
}
