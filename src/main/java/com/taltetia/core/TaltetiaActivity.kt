/*
 * Builds a view model for the activity's profile and hands it to a Compose root that shows either
 * the sign-in screens or the app shell. While a token is set and the activity is started, the root
 * refreshes the model every 30 seconds. It turns notices newer than the last stored id into system
 * notifications and applies the large-text and high-contrast preferences. Starting a trip runs a
 * consent dialog, a location permission request, a profile save that records location consent, the
 * start_trip action and then the foreground tracking service. back maps each screen to the screen
 * above it.
 */
package com.taltetia.core

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Density
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.taltetia.platform.json
import com.taltetia.platform.list
import com.taltetia.platform.obj
import com.taltetia.platform.str
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import org.json.JSONObject

/** The driver app ("motorista"); ParentsActivity is the parents' app ("pais"). */
open class TaltetiaActivity : ComponentActivity() {
    /**
     * Passed to TaltetiaModel when it is created, and overridden by subclasses to select another
     * profile.
     */
    protected open val profile = "motorista"
    /**
     * The model is created lazily on first access and kept across configuration changes, so a
     * subclass's overridden profile is the value that reaches TaltetiaModel.
     */
    val model: TaltetiaModel by viewModels { viewModelFactory { initializer { TaltetiaModel(application, profile) } } }
    override fun onCreate(savedInstanceState: Bundle?) { super.onCreate(savedInstanceState); setContent { TaltetiaApp(model) } }
}
class ParentsActivity : TaltetiaActivity() { override val profile = "pais" }

@Composable
fun TaltetiaApp(model: TaltetiaModel) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    // A parent with no stored welcome_seen value starts at "welcome" and everyone else starts at
    // "login"; rememberSaveable keeps the choice across activity recreation.
    var authScreen by rememberSaveable { mutableStateOf(if (model.isParent && model.store["welcome_seen"].isBlank()) "welcome" else "login") }
    // Holds the trip id from the moment the dialog opens until the permission result arrives, and
    // is saveable so it survives recreation during the system prompt.
    var pendingTrip by rememberSaveable { mutableIntStateOf(0) }
    var gpsDialog by remember { mutableStateOf(false) }
    // Either precise or approximate location is enough, and the extra check also accepts an
    // approximate grant that is already in place.
    val permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { result ->
        val granted = (result[Manifest.permission.ACCESS_FINE_LOCATION] == true) ||
            result[Manifest.permission.ACCESS_COARSE_LOCATION] == true ||
            ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
        if (granted) launchTrip(model, context, pendingTrip) else model.message("Autorize a localização do motorista para iniciar o compartilhamento.")
    }
    val notificationLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        model.message(if (granted) "Notificações permitidas neste celular." else "Você pode permitir notificações nas configurações do Android.")
    }
    // Keyed on the token, so polling restarts after sign-in and stops when the token changes;
    // repeatOnLifecycle pauses the loop while the activity is below STARTED, and a busy model
    // skips that round.
    LaunchedEffect(model.token) {
        if (model.token.isNotBlank()) lifecycleOwner.lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
            while (isActive) { delay(30_000); if (!model.busy) model.refresh() }
        }
    }
    // Posts system notifications only for notices newer than the last one already seen on this device
    LaunchedEffect(model.snapshot) {
        val notifications = list(model.snapshot, "notifications")
        // Evaluates to 0 when the snapshot has no notifications.
        val newest = notifications.maxOfOrNull { it.optInt("id") } ?: 0
        // Null on a device's first snapshot, so nothing is posted then and only the baseline is
        // stored; with a baseline of 12 and notice ids 10, 13 and 15, only 13 and 15 qualify.
        val previous = model.store["last_notice"].toIntOrNull()
        // Drivers are notified unless trip_alerts is set to false, while parents are checked
        // notice by notice in the filter below.
        if (previous != null && newest > previous && (model.isParent || obj(obj(model.snapshot, "user"), "preferences").optBoolean("trip_alerts", true))) {
            // Below API 33, posting notifications needs no runtime permission.
            if (Build.VERSION.SDK_INT < 33 || ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
                val manager = context.getSystemService(NotificationManager::class.java)
                manager.createNotificationChannel(NotificationChannel("events", "Avisos de transporte", NotificationManager.IMPORTANCE_DEFAULT))
                notifications.filter {
                    it.optInt("id") > previous && (
                        !model.isParent || parentNotificationEnabled(it, obj(obj(model.snapshot, "user"), "preferences"))
                    )
                }.take(5).forEach { item ->
                    manager.notify(item.optInt("id") + 1000, NotificationCompat.Builder(context, "events")
                        .setSmallIcon(if (model.isParent) R.drawable.ic_taltetia_notification else R.drawable.ic_bus)
                        .setContentTitle(item.str("title")).setContentText(item.str("body"))
                        .setStyle(NotificationCompat.BigTextStyle().bigText(item.str("body"))).setAutoCancel(true).build())
                }
            }
        }
        // The baseline advances even when nothing was posted, so notices that were filtered out or
        // blocked by permission are not shown later.
        if (model.token.isNotBlank()) model.store["last_notice"] = newest.toString()
        // Tracking stops only when location_consent is present and false; a missing key leaves
        // tracking running.
        if (obj(obj(model.snapshot, "user"), "preferences").has("location_consent") && !obj(obj(model.snapshot, "user"), "preferences").optBoolean("location_consent")) model.stopTracking()
    }
    // When signed out, back returns to login from any other auth screen; when signed in, it walks
    // up from any screen other than home; otherwise the system default applies.
    val handleBack = if (model.token.isBlank()) authScreen != "login" else model.screen != "home"
    BackHandler(handleBack) { if (model.token.isBlank()) authScreen = "login" else back(model) }

    val baseDensity = LocalDensity.current
    val preferences = obj(obj(model.snapshot, "user"), "preferences")
    // large_text raises the font scale to at least 1.2 without lowering a larger system scale: 1.0
    // becomes 1.2, while 1.3 stays 1.3.
    val density = Density(
        density = baseDensity.density,
        fontScale = if (preferences.optBoolean("large_text")) maxOf(baseDensity.fontScale, 1.2f) else baseDensity.fontScale
    )
    // Every screen below reads these values, including whether parent styling and the screen
    // heading are used.
    CompositionLocalProvider(
        LocalBusy provides model.busy,
        LocalDensity provides density,
        LocalParentDesign provides model.isParent,
        LocalScreenHeading provides (model.isParent && model.token.isNotBlank() && model.screen != "home")
    ) {
        // High contrast replaces the color scheme; otherwise the scheme from the surrounding theme
        // is kept.
        val colors = if (preferences.optBoolean("high_contrast")) lightColorScheme(
            primary = Color(0xFF003A9B), background = Color.White,
            onBackground = Color.Black, surface = Color.White, onSurface = Color.Black
        ) else MaterialTheme.colorScheme
        MaterialTheme(colorScheme = colors) {
            Surface(Modifier.fillMaxSize().background(TaltetiaGradient).safeDrawingPadding()) {
                // Starting a trip here only stores its id and opens the consent dialog; the trip
                // itself starts after permissions are granted.
                if (model.token.isBlank()) AuthScreen(model, authScreen) { authScreen = it }
                else AppShell(model, askNotifications = {
                    if (Build.VERSION.SDK_INT >= 33) notificationLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
                    else model.message("Notificações disponíveis neste Android.")
                }, startTrip = { id -> pendingTrip = id; gpsDialog = true })
            }
        }
    }
    if (gpsDialog) AlertDialog(
        onDismissRequest = { gpsDialog = false },
        title = { Text("Compartilhar localização?") },
        text = { Text("Use GPS para enviar sua posição aos responsáveis autorizados. O rastreamento será encerrado exclusivamente quando você finalizar a rota.") },
        confirmButton = { TextButton({
            gpsDialog = false
            // Both location permissions are requested so the user may grant either one, plus
            // notifications on API 33 and above.
            val requested = mutableListOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
            if (Build.VERSION.SDK_INT >= 33) requested.add(Manifest.permission.POST_NOTIFICATIONS)
            permissionLauncher.launch(requested.toTypedArray())
        }) { Text("Autorizar e iniciar") } },
        dismissButton = { TextButton({ gpsDialog = false }) { Text("Cancelar") } }
    )
}

/**
 * The profile is saved with location_consent set to true, resending the current name and phone,
 * and the trip start is chained through that action's callback.
 */
private fun launchTrip(model: TaltetiaModel, context: Context, id: Int) {
    val user = obj(model.snapshot, "user")
    model.action("save_profile", json("name" to user.str("name"), "phone" to user.str("phone"), "preferences" to json("location_consent" to true))) {
        launchTripAfterConsent(model, context, id)
    }
}
private fun launchTripAfterConsent(model: TaltetiaModel, context: Context, id: Int) {
    model.action("start_trip", json("trip_id" to id)) {
        // Switches to the active trip screen and stores the trip id under active_trip.
        model.selectedTripId = id; model.screen = "active_trip"; model.store["active_trip"] = id.toString()
        // startForegroundService can throw, so a failure here leaves the trip started without GPS
        // and shows a message that points the user to resuming the sharing.
        val started = runCatching { ContextCompat.startForegroundService(context, Intent(context, TrackingService::class.java).putExtra("trip_id", id)) }
        if (started.isFailure) model.message("A viagem iniciou, mas o GPS não pôde ser ativado. Verifique as permissões e toque em Retomar compartilhamento.")
    }
}

/**
 * Unknown screens fall back to home, and repeated presses climb the chain step by step, for
 * example boarding to stops to active_trip to home.
 */
internal fun back(model: TaltetiaModel) { model.screen = when (model.screen) {
    "student_details", "receiver_form" -> if (model.screen == "receiver_form") "receivers" else "children"
    "students" -> "home"; "children", "routes", "tracking", "alerts", "plans", "licenses", "vehicles", "settings" -> "home"
    "receivers" -> "children"; "invite_driver" -> "company"
    "student_form" -> if (model.isParent) "children" else "students"
    "route_form" -> "routes"; "vehicle_form" -> "vehicles"; "school_form" -> "students"
    "delivery" -> "stops"; "delivery_code" -> "tracking"; "absences" -> "children"
    "profile" -> "home"
    "edit_profile", "password", "email_verification", "phone", "privacy", "preferences" -> "profile"
    "privacy_policy" -> "privacy"; "invoice_details" -> "plans"
    "stops", "occurrence" -> "active_trip"; "boarding" -> "stops"
    "active_trip" -> "home"
    else -> "home"
} }
