/*
 * Runs a foreground service that shares location for one trip and keeps a heartbeat loop going.
 * onStartCommand picks the trip, saves it as the active trip, registers the location providers and
 * starts the loop. onLocationChanged posts each usable fix and queues failed posts in the Outbox.
 * Every 30 seconds the loop flushes the Outbox and checks the trip list, stopping the service once
 * the trip is gone, no longer in progress, or the token is refused. Both paths share one IO
 * coroutine scope that onDestroy cancels.
 */
package com.taltetia.core

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.IBinder
import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationCompat
import com.taltetia.platform.Api
import com.taltetia.platform.ApiException
import com.taltetia.platform.SecureStore
import com.taltetia.platform.json
import com.taltetia.platform.list
import com.taltetia.platform.str
import java.time.Instant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class TrackingService : Service(), LocationListener {
  private lateinit var store: SecureStore
  private lateinit var manager: LocationManager
  private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
  private var tripId = 0
  private var heartbeat: Job? = null
  override fun onCreate() { super.onCreate(); store = SecureStore(this); manager = getSystemService(LOCATION_SERVICE) as LocationManager
    (getSystemService(NOTIFICATION_SERVICE) as NotificationManager).createNotificationChannel(NotificationChannel("tracking", "Viagem em andamento", NotificationManager.IMPORTANCE_LOW))
    val notification = NotificationCompat.Builder(this, "tracking").setSmallIcon(R.drawable.ic_bus).setContentTitle("Taltetia • viagem em andamento").setContentText("Compartilhando localização com responsáveis autorizados.").setOngoing(true).build(); startForeground(42, notification) }
  /**
   * The intent extra is used only when positive; otherwise the stored active trip applies, so a
   * sticky restart with a null intent resumes the same trip, and a missing or unparsable value
   * gives 0.
   */
  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int { tripId = intent?.getIntExtra("trip_id", 0)?.takeIf { it > 0 } ?: store.get("active_trip").toIntOrNull() ?: 0
    if (tripId == 0 || store.get("token").isBlank()) { stopSelf(); return START_NOT_STICKY }
    store.put("active_trip", tripId.toString())
    // The service stops unless fine or coarse location permission is granted.
    if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) { stopSelf(); return START_NOT_STICKY }
    // Each enabled provider reports every 10 seconds or 8 metres, and a last known fix at most 90
    // seconds old is sent at once; runCatching keeps one failing provider from skipping the other.
    listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER).forEach { provider -> runCatching { if (manager.isProviderEnabled(provider)) { manager.requestLocationUpdates(provider, 10_000, 8f, this); manager.getLastKnownLocation(provider)?.takeIf { System.currentTimeMillis() - it.time <= 90_000 }?.let(::onLocationChanged) } } }
    // Repeated start commands would otherwise run two heartbeat loops.
    heartbeat?.cancel()
    // Flushes queued actions periodically and stops once the trip is no longer in progress.
    heartbeat = scope.launch {
      while (isActive) {
        try {
          val api = Api { store.get("token") }
          Outbox(store).flush(api)
          val bootstrap = api.request("mobile/bootstrap?profile=motorista")
          val active = bootstrap.list("trips").firstOrNull { it.optInt("id") == tripId }
          // Clearing active_trip keeps a later restart from resuming a finished trip.
          if (active == null || active.str("status") != "in_progress") { store.put("active_trip", ""); stopSelf(); break }
        } catch (e: ApiException) { if (e.status == 401 || e.status == 403) { stopSelf(); break } } catch (_: Exception) {}
        // Errors other than 401 or 403 fall through to this wait, so the loop retries.
        delay(30_000)
      }
    }
    return START_STICKY
  }
  override fun onLocationChanged(location: Location) {
    // A fix is dropped when no trip is set, accuracy is worse than 3000 metres, or it is older
    // than 90 seconds.
    if (tripId == 0 || location.accuracy > 3000 || System.currentTimeMillis() - location.time > 90_000) return
    val body = json("trip_id" to tripId, "latitude" to location.latitude, "longitude" to location.longitude, "accuracy" to location.accuracy, "captured_at" to Instant.ofEpochMilli(location.time).toString())
    // A 401, 403 or 422 stops the service; other API errors are queued only when
    // OutboxPolicy.shouldRetry allows, while non-API failures are always queued for the next
    // heartbeat flush.
    scope.launch { try { val api = Api { store.get("token") }; api.request("mobile/actions/location", body) } catch (e: ApiException) { if (e.status == 401 || e.status == 403 || e.status == 422) stopSelf() else if (OutboxPolicy.shouldRetry(e.status)) runCatching { Outbox(store).enqueue("location", body) } } catch (_: Exception) { runCatching { Outbox(store).enqueue("location", body) } } }
  }
  override fun onDestroy() { manager.removeUpdates(this); scope.cancel(); super.onDestroy() }
  override fun onBind(intent: Intent?): IBinder? = null
}
