/*
 * Renders the app's main content inside the padding it is given, stacking status banners above
 * exactly one screen chosen from state. From top to bottom it shows a progress bar while the model
 * is busy, a notice banner, and an offline line for signed-in users, then fills the rest of the
 * height with the current screen. A blank token means signed out, so the caller's authScreen
 * string picks the auth screen and onAuthScreen switches it. Otherwise model.screen selects the
 * screen, and the askNotifications and startTrip callbacks are handed down to the screens that
 * need them.
 */
package com.taltetia.core

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.taltetia.platform.str

/** The content column: busy/notice/offline banners, then the screen switch. */
internal class TaltetiaAppPaddingContent(
    private val model: TaltetiaModel,
    private val authScreen: String,
    private val onAuthScreen: (String) -> Unit,
    private val askNotifications: () -> Unit,
    private val startTrip: (Int) -> Unit,
) {
    /**
     * The operator lets an instance be called like a composable function with the padding as its
     * only argument.
     */
    @Composable
    operator fun invoke(padding: PaddingValues) {
            // The padding is applied before any child is laid out, so every banner and screen sits
            // inside it. Only parent users also get imePadding, which shrinks the column above the
            // on-screen keyboard; the driver layout keeps its full height.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(padding)
                    .then(if (model.isParent) Modifier.imePadding() else Modifier),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                if (model.busy) LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                // The banner appears only when the notice has non-whitespace text. It turns yellow
                // while offline and blue otherwise, matching the yellow of the offline line below.
                if (model.notice.isNotBlank()) Surface(
                    color = if (model.offline) softYellow else softBlue
                ) {
                    noticeBody(model)
                }
                // The offline line needs a token as well, so signed-out users never see it. Its
                // time comes from the snapshot's server_time, formatted by timeLabel.
                if (model.offline && model.token.isNotBlank()) {
                    Text("Sem conexão • última atualização ${timeLabel(str(model.snapshot, "server_time"))}", fontSize = 10.sp, color = muted, modifier = Modifier.fillMaxWidth().background(softYellow).padding(10.dp))
                }

                // weight(1f) gives the screen area all the height the banners leave, so banners
                // push the screen down instead of overlapping it.
                Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                    if (model.token.isBlank()) {
                        // Both "register" and "forgot" return to "login" when done. "welcome"
                        // writes welcome_seen to the store before switching, so the flag is saved
                        // by the time login shows. Any other value, "login" included, shows
                        // LoginScreen.
                        when (authScreen) {
                            "register" -> RegisterScreen(model) { onAuthScreen("login") }
                            "forgot" -> RecoveryScreen(model) { onAuthScreen("login") }
                            "welcome" -> ParentWelcome { model.store.put("welcome_seen", "true");onAuthScreen("login") }
                            else -> LoginScreen(model, {onAuthScreen("register") }, {onAuthScreen("forgot") })
                        }
                    } else key(model.screen, model.editId) {
                        // The enclosing key on screen and editId throws away remembered state
                        // whenever either changes, so a form reopened for another item starts
                        // fresh. An unknown screen name falls back to the same parent-or-driver
                        // home as "home".
                        when (model.screen) {
                            "home" -> if (model.isParent) ParentHome(model) else DriverHome(model, startTrip)
                            "phone" -> PhoneScreen(model)
                            "profile" -> ProfileScreen(model, askNotifications)
                            "student_form" -> StudentForm(model)
                            "school_form" -> SchoolForm(model)
                            "tracking" -> TrackingScreen(model)
                            "plans" -> PlansScreen(model)
                            "invite_driver" -> InviteDriverScreen(model)
                            "privacy" -> PrivacyScreen(model)
                            "password" -> PasswordScreen(model)
                            "receivers" -> ReceiversScreen(model)
                            "receiver_form" -> ParentReceiverEditor(model)
                            "email_verification" -> ParentEmailVerification(model)
                            "company" -> CompanyScreen(model)
                            "absences" -> ParentScheduledAbsences(model)
                            "absence" -> AbsenceScreen(model)
                            "preferences" -> PreferencesScreen(model)
                            "edit_profile" -> EditParentProfile(model)
                            "privacy_policy" -> ParentPrivacyPolicy()
                            "student_details" -> ParentStudentDetails(model)
                            "invoice_details" -> ParentInvoice(model)
                            "notices" -> NoticesScreen(model)
                            "students" -> StudentsScreen(model)
                            "stops" -> StopsScreen(model)
                            "children" -> ChildrenScreen(model)
                            "boarding" -> BoardingScreen(model)
                            "vehicle_form" -> VehicleForm(model)
                            "active_trip" -> ActiveTripScreen(model, startTrip)
                            "occurrence" -> OccurrenceScreen(model)
                            "vehicles" -> VehiclesScreen(model)
                            "routes" -> RoutesScreen(model)
                            "route_form" -> RouteForm(model)
                            "delivery" -> DeliveryScreen(model)
                            "delivery_code" -> DeliveryCodeScreen(model)
                            "history" -> HistoryScreen(model)
                            else -> if (model.isParent) ParentHome(model) else DriverHome(model, startTrip)
                        }
                    }
                }
            }
    }
}
