/*
 * Parent-facing screen chrome in Compose: a top header, a bottom tab bar and a login form, all
 * reading and writing one shared TaltetiaModel. Navigation works by assigning a string key to
 * model.screen. The header picks its title from that key, and the bottom bar uses it to decide
 * which tab to highlight. Navigation handlers set model.editId to 0 before switching screens, so
 * the header's form titles read as adding rather than editing. The login form keeps its inputs in
 * saveable state and keeps the remembered e-mail in model.store under "login_email".
 */
package com.taltetia.core

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.taltetia.platform.list
import com.taltetia.platform.obj
import com.taltetia.platform.str
import org.json.JSONObject

/**
 * Shows a back button at the start and the title centred in a 52dp bar. Both sides get the same
 * 48dp of padding, so the text stays centred and does not run under the back button.
 */
@Composable
fun ParentTitleBar(title: String, onBack: () -> Unit) {
    Box(Modifier.fillMaxWidth().height(52.dp)) {
        IconButton(
            onClick = onBack,
            modifier = Modifier.align(Alignment.CenterStart),
        ) { parentBackIcon() }
        Text(
            title,
            Modifier.align(Alignment.Center).padding(horizontal = 48.dp),
            navy,
            17.sp,
            fontWeight = FontWeight.Bold,
        )
    }
}

/**
 * Switches on model.screen. On "home" it shows a greeting with the avatar and a notification bell.
 * On any other screen it shows a title bar, and the "profile" screen also gets an overflow menu of
 * shortcuts.
 */
@Composable
fun ParentHeader(model: TaltetiaModel, onBack: () -> Unit) {
    // The map is rebuilt on each recomposition, so the form titles follow model.editId. For
    // example, an editId of 5 gives "Editar filho" and an editId of 0 gives "Adicionar filho".
    val titles = mapOf(
        "email_verification" to "Confirmar e-mail",
        "student_details" to "Dados do filho",
        "absences" to "Ausências programadas",
        "children" to "Meus filhos",
        "student_form" to if (model.editId > 0) "Editar filho" else "Adicionar filho",
        "tracking" to "Acompanhar viagem",
        "notices" to "Notificações",
        "receivers" to "Pessoas autorizadas",
        "receiver_form" to if (model.editId > 0) "Editar pessoa" else "Adicionar pessoa",
        "delivery_code" to "Receber meu filho",
        "absence" to "Informar ausência",
        "history" to "Histórico",
        "plans" to "Plano e pagamentos",
        "invoice_details" to "Detalhe da fatura",
        "profile" to "Perfil",
        "edit_profile" to "Meus dados",
        "preferences" to "Preferências",
        "password" to "Alterar senha",
        "phone" to "Verificar telefone",
        "privacy_policy" to "Política de privacidade",
        "privacy" to "Privacidade e dados",
    )
    // The background comes before statusBarsPadding in the chain, so the white fill also covers
    // the inset area behind the status bar.
    Column(Modifier.fillMaxWidth().background(Color.White).statusBarsPadding()) {
        if (model.screen == "home") {
            val user = model.snapshot.obj("user")
            Row(
                Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                ParentAvatar(model, "profile", user, size = 52)
                Column(Modifier.weight(1f)) {
                    // substringBefore returns only the first word of the name, so "Ana Souza"
                    // becomes "Ana". A name with no space is returned whole.
                    Text("Olá, ${user.str("name").substringBefore(" ")}!", fontSize = 22.sp, fontWeight = FontWeight.ExtraBold)
                    Text("Que bom te ver por aqui.", color = muted, fontSize = 12.sp)
                }
                // Tapping the bell only switches the screen key. It does not mark anything as read
                // here.
                IconButton({ model.screen = "notices" }) {
                    Box {
                        Icon(
                            TaltetiaIcons.notifications,
                            "Notificações",
                            Modifier.size(24.dp),
                        )
                        // Unread notifications have no read_at value
                        if (model.snapshot.list("notifications").any { it.isNull("read_at") }) {
                            // JSONObject.isNull is true both for an explicit null and for a
                            // missing key. The 7dp orange dot is drawn in the top-end corner of
                            // the icon's box.
                            Box(
                                Modifier.size(7.dp).align(Alignment.TopEnd)
                                    .background(Color(0xFFFFA629), CircleShape),
                            )
                        }
                    }
                }
            }
        } else {
            Box {
                // Screens not listed in titles fall back to "Taltetia" as the title.
                ParentTitleBar(titles[model.screen] ?: "Taltetia", onBack)
                if (model.screen == "profile") {
                    // This menu state uses plain remember, not rememberSaveable. It is therefore
                    // lost whenever this branch leaves composition, for example when the user
                    // moves to another screen.
                    var open by remember { mutableStateOf(false) }
                    Box(Modifier.align(Alignment.CenterEnd)) {
                        IconButton({ open = true }) { parentMenuIcon() }
                        // Dismissing the menu by tapping outside it closes it the same way that
                        // picking an item does.
                        DropdownMenu(open, { open = false }) {
                            listOf(
                                "children" to "Gerenciar filhos",
                                "history" to "Histórico de viagens",
                                "absence" to "Informar ausência",
                                "receivers" to "Pessoas autorizadas",
                                "delivery_code" to "Receber meu filho",
                                "password" to "Alterar senha",
                                "email_verification" to "Confirmar e-mail",
                            ).forEach { (destination, label) ->
                                DropdownMenuItem(
                                    text = { parentHeaderItemLabel(label) },
                                    onClick = {
                                        open = false
                                        model.editId = 0
                                        if (destination == "delivery_code") {
                                            // Only the delivery_code shortcut prepares a selection
                                            // before switching. It stores the trip returned by
                                            // parentTrip and looks for a stop on that trip for the
                                            // current student.
                                            val trip = parentTrip(model)
                                            model.selectedTripId = trip.optInt("id")
                                            // The first stop whose student_id matches the current
                                            // student's id is used. Note that optInt yields 0 for
                                            // a missing key, so a missing id is compared as 0.
                                            val stop = trip.list("stops").firstOrNull { it.optInt("student_id") == model.currentStudent.optInt("id") }
                                            // When no stop matches, selectedStopId is set to 0.
                                            model.selectedStopId = stop?.optInt("id") ?: 0
                                            // Any delivery code already held in the model is
                                            // replaced with an empty object before the screen
                                            // opens.
                                            model.deliveryCode = JSONObject()
                                        }
                                        model.screen = destination
                                    },
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Shows four equal tabs. The parent set is used when model.isParent is true, and the
 * student/company set otherwise.
 */
@Composable
fun ParentBottomBar(model: TaltetiaModel) {
    Column {
        HorizontalDivider(color = line)
        Row(
            Modifier
                .fillMaxWidth()
                .background(Color.White)
                .navigationBarsPadding()
                .height(62.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            (if (model.isParent) listOf(
                Triple("home", "Início", TaltetiaIcons.home),
                Triple("tracking", "Mapa", TaltetiaIcons.map),
                Triple("notices", "Avisos", TaltetiaIcons.notifications),
                Triple("profile", "Perfil", TaltetiaIcons.person),
            ) else listOf(
                Triple("home", "Início", TaltetiaIcons.home),
                Triple("students", "Alunos", TaltetiaIcons.school),
                Triple("notices", "Avisos", TaltetiaIcons.notifications),
                Triple("company", "Empresa", TaltetiaIcons.business),
            )).forEach { (screen, label, icon) ->
                val active = model.screen == screen || (screen == "profile" && model.screen in listOf("plans", "history", "receivers", "absences"))
                // Each tab takes weight 1f, so the four tabs split the row's width equally and
                // each whole column is clickable.
                Column(
                    Modifier
                        .weight(1f)
                        .fillMaxHeight()
                        .clickable {
                            // editId is cleared on every tab tap, so form titles reached
                            // afterwards read as adding.
                            model.editId = 0
                            // Choosing the map tab clears selectedTripId. The other tabs leave it
                            // unchanged.
                            if (screen == "tracking") model.selectedTripId = 0
                            model.screen = screen
                        },
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.Center,
                ) {
                    // The fixed 36x29 box keeps every label on the same baseline, even though the
                    // home and profile tabs swap to filled icons when active. The profile tab also
                    // counts as active on "plans", "history", "receivers" and "absences". For
                    // example, with screen "history", Perfil is drawn in blue with the filled
                    // person icon.
                    Box(Modifier.size(36.dp, 29.dp), contentAlignment = Alignment.Center) {
                        Icon(
                            if (active && screen == "home") TaltetiaIcons.homeFilled else if (active && screen == "profile") TaltetiaIcons.personFilled else icon,
                            label,
                            Modifier.size(21.dp),
                            tint = if (active) blue else muted,
                        )
                    }
                    // The label's colour and weight follow the same active flag as the icon tint.
                    Text(label, color = if (active) blue else muted, fontSize = 10.sp, fontWeight = if (active) FontWeight.Bold else FontWeight.Normal)
                }
            }
        }
    }
}

/**
 * A login form with e-mail, password and a "remember my e-mail" toggle. Submitting calls
 * model.login, and the two text buttons hand off to the caller's register and forgot-password
 * callbacks.
 */
@Composable
fun ParentLogin(model: TaltetiaModel, onRegister: () -> Unit, onForgot: () -> Unit) {
    // rememberSaveable keeps the typed values across configuration changes. The e-mail starts from
    // the stored value, and the password always starts empty.
    var email by rememberSaveable { mutableStateOf(model.store["login_email"]) }
    var password by rememberSaveable { mutableStateOf("") }
    // The toggle starts ticked only when a non-blank e-mail is already stored.
    var rememberEmail by rememberSaveable { mutableStateOf(model.store["login_email"].isNotBlank()) }
    BoxWithConstraints(Modifier.fillMaxSize()) {
        // maxHeight is the visible height. It is read before the column scrolls, because inside
        // verticalScroll the height constraint is unbounded.
        val viewportHeight = maxHeight
        // heightIn(min = viewportHeight) comes after verticalScroll, so the content is at least
        // one screen tall and still scrolls when the keyboard or a small display leaves less room.
        Column(
            Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .heightIn(min = viewportHeight)
                .padding(horizontal = 20.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            // Short viewports get a smaller top gap. For example, a height of 600dp gives a 16dp
            // gap and 800dp gives 36dp.
            Spacer(Modifier.height(if (viewportHeight < 650.dp) 16.dp else 36.dp))
            Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) { BrandMark(large = true) }
            Spacer(Modifier.height(24.dp))
            Text("Entrar na sua conta", fontSize = 25.sp, fontWeight = FontWeight.ExtraBold)
            Text("Acesse para acompanhar a\nrotina dos seus filhos.", color = muted, fontSize = 14.sp, lineHeight = 20.sp)
            Spacer(Modifier.height(2.dp))
            Field("seu@email.com", email, { email = it }, singleLine = true)
            Field("Sua senha", password, { password = it }, secret = true, singleLine = true)
            Row(
                Modifier
                    .fillMaxWidth()
                    .heightIn(min = 32.dp)
                    .clickable {
                        // Unticking erases the stored e-mail at once. Ticking saves nothing until
                        // Entrar is pressed.
                        rememberEmail = !rememberEmail
                        if (!rememberEmail) model.store["login_email"] = ""
                    },
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // With onCheckedChange set to null, the checkbox does not handle taps itself. The
                // whole row's click toggles it, which gives a larger touch target.
                Checkbox(
                    checked = rememberEmail,
                    onCheckedChange = null,
                    modifier = Modifier.size(22.dp),
                    colors = CheckboxDefaults.colors(checkedColor = blue, uncheckedColor = navy),
                )
                Text("Lembrar meu e-mail", color = muted, fontSize = 12.sp)
            }
            // The store is updated before login is called. It keeps the trimmed e-mail when the
            // toggle is on and a blank value when it is off. The button is enabled only when both
            // fields are non-blank.
            ActionButton("Entrar", { model.store["login_email"] = if (rememberEmail) email.trim() else ""; model.login(email, password) }, enabled = email.isNotBlank() && password.isNotBlank())
            TextButton(
                onClick = onForgot,
                modifier = Modifier.align(Alignment.CenterHorizontally),
                contentPadding = PaddingValues(0.dp),
            ) {
                // Zero content padding keeps the forgot-password text tight between the Entrar
                // button and the divider.
                parentForgotLabel()
            }
            // Two weighted dividers share the leftover width equally around the "ou" label.
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(14.dp)) {
                HorizontalDivider(Modifier.weight(1f), color = line)
                Text("ou", color = muted, fontSize = 12.sp)
                HorizontalDivider(Modifier.weight(1f), color = line)
            }
            // The secondary style marks account creation as the alternative to signing in. Tapping
            // it only calls onRegister.
            ActionButton("Criar uma conta nova", onRegister, secondary = true)
            Spacer(Modifier.height(16.dp))
        }
    }
}
