/*
 * Compose screens for the parent account area: profile, profile editing, notification preferences,
 * password change, plans and invoices, and privacy. Most screens read the `user`, `subscription`
 * or `invoices` data from `model.snapshot`. They keep in-progress edits in local Compose state and
 * send changes through `model.action` with an action name and a JSON payload. Navigation happens
 * by assigning `model.screen`, and `model.editId` tells the invoice screen which record to show.
 * Sharing and export hand plain text to the Android send chooser.
 */
package com.taltetia.core

import android.content.Intent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.taltetia.platform.json
import com.taltetia.platform.list
import com.taltetia.platform.obj
import com.taltetia.platform.str
import org.json.JSONObject
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale

@Composable
fun ParentProfile(model: TaltetiaModel, onNotifications: () -> Unit) {
    val user = model.snapshot.obj("user")
    Page("") {
        ParentCard { profileDetailsCard(model, user) }
        SectionTitle("Meus filhos")
        model.students.forEach { student -> ParentCard { ParentChildCard(model, student).invoke(this) } }
        // The add row appears only when the student list is empty, so a parent with at least one
        // child gets no add entry here; editId is set to 0 before the screen switch.
        if (model.students.isEmpty()) ParentAddRow("Adicionar filho") { model.editId = 0; model.screen = "student_form" }
        ParentCard { profileActionsCard(onNotifications, model) }
        ActionButton("Sair da conta", { model.logout() }, danger = true, secondary = true, icon = TaltetiaIcons.logout)
    }
}

@Composable
fun EditParentProfile(model: TaltetiaModel) {
    val user = model.snapshot.obj("user")
    // Fields are seeded from the snapshot only on first composition and survive configuration
    // changes, so a later snapshot update does not overwrite text the user is typing.
    var email by rememberSaveable { mutableStateOf(user.str("email")) }
    var name by rememberSaveable { mutableStateOf(user.str("name")) }
    var phone by rememberSaveable { mutableStateOf(user.str("phone")) }
    Page("") {
        PhotoEditor(model, "profile", user.optInt("id"), name)
        Spacer(Modifier.height(8.dp))
        Field("Nome completo", name, { name = it })
        ParentPhoneField(phone) { phone = it }
        Field("E-mail", email, { email = it })
        Spacer(Modifier.height(18.dp))
        // Enabled only when name and phone are non-blank and the email contains "@". Only the
        // email is trimmed before sending; name and phone go as typed. The passed callback returns
        // to the profile screen.
        ActionButton("Salvar alterações", { model.action("save_profile", json("name" to name, "phone" to phone, "email" to email.trim())) { model.screen = "profile" } }, enabled = name.isNotBlank() && phone.isNotBlank() && email.contains("@"))
    }
}

@Composable
fun ParentPreference(label: String, value: Boolean, busy: Boolean, onChange: (Boolean) -> Unit) {
    Row(Modifier.fillMaxWidth().heightIn(min = 30.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(label, Modifier.weight(1f), color = muted, fontSize = 12.sp)
        // Fixed-size box keeps the scaled-down switch from taking its full layout size
        Box(Modifier.size(42.dp, 28.dp)) {
            // Scaling to 72% only shrinks the drawing. Checked state uses a white thumb on the
            // blue track; unchecked uses a white thumb on a grey track with no border.
            Switch(checked = value, onCheckedChange = onChange, Modifier.align(Alignment.Center).scale(.72f), enabled = !busy, colors = SwitchDefaults.colors(Color.White, blue, uncheckedThumbColor = Color.White, uncheckedTrackColor = Color(0xFF9DAAC0), uncheckedBorderColor = Color.Transparent))
        }
    }
}

@Composable
private fun PreferenceGroup(icon: ImageVector, title: String, content: @Composable ColumnScope.() -> Unit) {
    ParentCard {
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
            Icon(icon, null, Modifier.size(21.dp), tint = navy)
            Text(title, fontSize = 14.sp, fontWeight = FontWeight.Bold)
        }
        Column { content() }
    }
}

@Composable
fun ParentPreferences(model: TaltetiaModel) {
    // Preference values come from the nested `preferences` object of the user, and each group
    // below receives these same objects.
    val user = model.snapshot.obj("user"); val prefs = user.obj("preferences")
    Page("") {
        // The travel group is built as a receiver object used through `with`, while the other
        // groups are plain functions taking prefs, model and user.
        PreferenceGroup(TaltetiaIcons.notifications, "Notificações de viagem") { with(ParentPreferenceGroup(prefs, model, user)) { travelNotificationsContent() } }
        PreferenceGroup(TaltetiaIcons.home, "Notificações da escola") { schoolNotificationsContent(prefs, model, user) }
        PreferenceGroup(TaltetiaIcons.info, "Notificações gerais") { generalNotificationsContent(prefs, model, user) }
        PreferenceGroup(TaltetiaIcons.accessibility, "Acessibilidade") { accessibilityContent(prefs, model, user) }
    }
}
/**
 * Sends one preference through `save_profile` together with the current name and phone. For
 * example, key "k" and true produce {"name": …, "phone": …, "preferences": {"k": true}}. Email is
 * not part of this payload.
 */
internal fun saveParentPreference(model: TaltetiaModel, user: JSONObject, key: String, value: Boolean) {
    model.action("save_profile", json("name" to user.str("name"), "phone" to user.str("phone"), "preferences" to json(key to value)))
}

/**
 * Shows the three password rules, each with a dot that turns green when met. For "abcDEF123", the
 * length row stays muted at 9 characters, while the case and digit rows are green.
 */
@Composable
fun PasswordRequirements(password: String, confirmation: String = "") { Surface(shape = RoundedCornerShape(10.dp), color = softBlue) { Column(Modifier.fillMaxWidth().padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
    Text("A nova senha deve conter:", fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
    // Case and digit checks use the Unicode-aware Char predicates, so accented letters count as
    // upper or lower case.
    val hasUpper = password.any(Char::isUpperCase); val hasLower = password.any(Char::isLowerCase); val hasDigit = password.any(Char::isDigit)
    listOf((password.length >= 12) to "Pelo menos 12 caracteres", (hasUpper && hasLower) to "Letras maiúsculas e minúsculas", hasDigit to "Pelo menos um número").forEach { (ok, text) -> Row(horizontalArrangement = Arrangement.spacedBy(9.dp), verticalAlignment = Alignment.CenterVertically) { Box(Modifier.size(15.dp).background(if (ok) green else muted, CircleShape), contentAlignment = Alignment.Center) { Icon(TaltetiaIcons.check, null, Modifier.size(10.dp), tint = Color.White) }; Text(text, color = muted, fontSize = 11.sp) } }
} } }

@Composable
fun ParentPassword(model: TaltetiaModel) {
    var current by rememberSaveable { mutableStateOf("") }; var password by rememberSaveable { mutableStateOf("") }; var confirm by rememberSaveable { mutableStateOf("") }
    Page("") {
        Field("Senha atual", current, { current = it }, secret = true)
        Field("Nova senha", password, { password = it }, secret = true)
        Field("Confirmar nova senha", confirm, { confirm = it }, secret = true)
        PasswordRequirements(password, confirm)
        // Repeats the three rules shown by PasswordRequirements, and also requires a current
        // password and an exact match with the confirmation. Keep both places in step when
        // changing the rules.
        val valid = current.isNotBlank() && password.length >= 12 && password.any(Char::isUpperCase) && password.any(Char::isLowerCase) && password.any(Char::isDigit) && password == confirm
        // The callback clears all three fields before returning to the profile screen.
        ActionButton("Salvar nova senha", { model.action("change_password", json("current_password" to current, "password" to password, "password_confirmation" to confirm)) { current = ""; password = ""; confirm = ""; model.screen = "profile" } }, enabled = valid)
    }
}

@Composable
fun ParentPlans(model: TaltetiaModel) {
    // `pendingPremium` uses plain remember, so an open premium dialog closes on a configuration
    // change. `demo` gates every subscription change on this screen.
    val sub = model.snapshot.obj("subscription"); val demo = model.snapshot.optBoolean("demo_mode"); var pendingPremium by remember { mutableStateOf(false) }
    Page("") {
        ParentCard { planCard(sub) }
        Surface(onClick = { pendingPremium = true }, shape = RoundedCornerShape(12.dp), color = softYellow) { premiumCardContent() }
        ActionButton("Ver recursos premium", { pendingPremium = true }, secondary = true)
        SectionTitle("Minhas faturas")
        val invoices = model.snapshot.list("invoices")
        if (invoices.isEmpty()) ParentNote("Nenhuma fatura registrada. Você está no plano gratuito.", icon = TaltetiaIcons.receipt)
        else ParentCard { with(ParentPlansInvoices(invoices, model)) { invoicesCard() } }
        // Downgrading is offered only when the plan is not "free" and is enabled only in demo
        // mode. It also turns auto-renew off.
        if (sub.str("plan") != "free") ActionButton("Voltar ao plano gratuito", { model.action("save_subscription", json("plan" to "free", "auto_renew" to false)) }, secondary = true, enabled = demo)
    }
    // The confirm button closes the dialog before sending the premium request. The request is
    // always sent with auto-renew false, and the button is enabled only in demo mode.
    if (pendingPremium) AlertDialog(onDismissRequest = { pendingPremium = false }, confirmButton = { TextButton(onClick = { pendingPremium = false; model.action("save_subscription", json("plan" to "premium", "auto_renew" to false)) }, enabled = demo) { premiumConfirmLabel() } }, dismissButton = { TextButton(onClick = { pendingPremium = false }) { premiumDismissLabel() } }, title = premiumDialogTitle, text = premiumDialogText)
}

/**
 * Takes the first 10 characters of `created_at` as an ISO date. It formats them as the
 * Brazilian-Portuguese month name, "de", and the year, with the first letter capitalised. Any
 * parse or format failure yields "Fatura demonstrativa" instead.
 */
internal fun invoiceMonth(item: JSONObject) = try { LocalDate.parse(item.str("created_at").take(10)).format(DateTimeFormatter.ofPattern("MMMM 'de' yyyy", Locale("pt", "BR"))).replaceFirstChar { it.uppercase() } } catch (_: Throwable) { "Fatura demonstrativa" }

@Composable
fun ParentInvoice(model: TaltetiaModel) {
    // Picks the invoice whose id equals `editId`; with no match, an empty object lets the screen
    // render with blank values instead of failing.
    val item = model.snapshot.list("invoices").firstOrNull { it.optInt("id") == model.editId } ?: JSONObject()
    val context = LocalContext.current
    Page("") {
        ParentCard { invoiceDetailsCard(item) }
        SectionTitle("Itens da fatura")
        ParentCard { invoiceItemsContent() }
        ParentNote("Esta é uma fatura demonstrativa. Não há cobrança real.")
        ActionButton("Compartilhar fatura", {
            // The shared receipt always states a zero total, whatever the invoice holds.
            val receipt = "TALTETIA — FATURA DEMONSTRATIVA\n${invoiceMonth(item)}\n${item.str("description")}\nTotal: R$ 0,00\nSem cobrança real."
            // runCatching drops any failure to launch the chooser, so a device with no share
            // target does nothing instead of crashing.
            runCatching { context.startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, receipt), "Compartilhar fatura")) }
        }, secondary = true, icon = TaltetiaIcons.share)
    }
}

@Composable
fun ParentPrivacy(model: TaltetiaModel) {
    val user = model.snapshot.obj("user"); val context = LocalContext.current; var showDetails by remember { mutableStateOf(false) }
    Page("") {
        ParentCard { privacySummaryCard(user, model) }
        ParentDetailCard(TaltetiaIcons.database, "Uso dos seus dados", "Saiba como seus dados são usados\npara oferecer os serviços do Taltetia.", Color.White, navy) { showDetails = true }
        ParentDetailCard(TaltetiaIcons.receipt, "Política de privacidade", "Leia como coletamos, usamos e\nprotegemos seus dados.", Color.White, navy) { model.screen = "privacy_policy" }
        ParentDetailCard(TaltetiaIcons.arrowDownward, "Exportar meus dados", "Baixe uma cópia dos seus dados pessoais.", Color.White, navy) {
            // The export bundles the user with the students, absences and events arrays taken as
            // they stand in the snapshot.
            val data = json("user" to user, "students" to model.snapshot.optJSONArray("students"), "absences" to model.snapshot.optJSONArray("absences"), "events" to model.snapshot.optJSONArray("events"))
            // toString(2) pretty-prints the JSON with two-space indentation before it is shared as
            // plain text.
            runCatching { context.startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, data.toString(2)), "Exportar meus dados")) }
        }
        // The sync time shown is the snapshot's `server_time`, formatted by timeLabel, not the
        // device clock.
        ParentNote("Seus dados são atualizados automaticamente. Última sincronização: ${timeLabel(model.snapshot.str("server_time"))}", icon = TaltetiaIcons.schedule)
    }
    // An informational dialog with only a close button; dismissing or closing just hides it.
    if (showDetails) AlertDialog(onDismissRequest = { showDetails = false }, confirmButton = { TextButton(onClick = { showDetails = false }) { privacyDialogCloseLabel() } }, title = privacyDialogTitle, text = privacyDialogText)
}

/**
 * Static page that renders the policy text with no model access.
 */
@Composable
fun ParentPrivacyPolicy() { Page("", content = privacyPolicyContent) }
