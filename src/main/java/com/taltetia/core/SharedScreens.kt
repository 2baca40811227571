/*
 * Composable account screens for plans and payments, profile, preferences, phone verification,
 * password change and privacy. Each screen reads its data from the JSON in model.snapshot and
 * sends changes through model.action, which takes an action name and a JSON payload. It moves
 * between screens by setting model.screen. Every screen except PhoneScreen hands parent users to a
 * Parent* variant and returns before drawing anything else. Form input lives in rememberSaveable
 * state, and buttons stay disabled until that input passes local checks.
 */
package com.taltetia.core

import android.content.Intent
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import androidx.compose.runtime.saveable.rememberSaveable
import com.taltetia.platform.json
import com.taltetia.platform.list
import com.taltetia.platform.obj
import com.taltetia.platform.str
import org.json.JSONObject

@Composable
fun PlansScreen(model: TaltetiaModel) {
    // The early return means a parent never composes the Page below.
    if (model.isParent) {
        ParentPlans(model)
        return
    }
    val context = LocalContext.current
    val subscription = model.snapshot.obj("subscription")
    // demo_mode decides whether the auto-renew switch and the cancel button are enabled.
    val demoMode = model.snapshot.optBoolean("demo_mode")
    // The same state object goes to every Invoice row, so a row can set the invoice that the
    // dialog below shows; `invoice` is a delegate over that state, and a non-null value opens the
    // dialog.
    val invoiceState = remember { mutableStateOf<JSONObject?>(null) }; var invoice by invoiceState
    Page("Plano e pagamentos") {
        CardBlock { Subscription(subscription, model) }
        if (demoMode) Hint("Modo de teste: alterações de plano e comprovantes são simulações sem cobrança real.", true)
        CardBlock(color = softYellow) { Premium(model, demoMode) }
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            val autoRenew = subscription.optBoolean("auto_renew")
            Column(Modifier.weight(1f)) { Text("Renovação automática", fontSize = 13.sp); Text("Somente mediante sua autorização.", color = muted, fontSize = 10.sp) }
            // The switch shows the snapshot value, so it changes only when the snapshot does. A
            // toggle resends the current plan ("free" if the key is missing) with the new flag. It
            // is disabled outside demo mode and while model.busy is set.
            Switch(autoRenew, { enabled -> model.action("save_subscription", json("plan" to subscription.str("plan", "free"), "auto_renew" to enabled)) }, enabled = demoMode && !model.busy)
        }
        // Shown for any plan other than "free". It resets both the plan and auto-renew in a single
        // save_subscription action.
        if (subscription.str("plan") != "free") {
            ActionButton("Cancelar plano de teste e voltar ao gratuito", { model.action("save_subscription", json("plan" to "free", "auto_renew" to false)) }, secondary = true, danger = true, enabled = demoMode)
        }
        SectionTitle("Histórico de cobranças")
        val invoices = model.snapshot.list("invoices")
        if (invoices.isEmpty()) Empty("Nenhuma cobrança registrada.")
        invoices.forEach { item -> CardBlock { Invoice(item, invoiceState) } }
    }
    // Both dismissing the dialog and pressing "Fechar" clear the state, which closes it. Sharing
    // leaves it open.
    invoice?.let { item ->
        val invoiceText = "APP EXEMPLO — COMPROVANTE DE TESTE\nSem valor financeiro e sem cobrança real.\nRegistro: ${item.optInt("id")}\n${item.str("description")}\n${timeLabel(item.str("created_at"))}\nValor cobrado: R$ 0,00"
        // runCatching swallows any exception from starting the share chooser, for example when no
        // activity can handle it, so the tap does nothing instead of crashing.
        AlertDialog({ invoice = null }, { TextButton({ runCatching { context.startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, invoiceText), "Salvar ou compartilhar comprovante")) } }) { Text("Salvar/compartilhar") } }, dismissButton = { TextButton({ invoice = null }) { Text("Fechar") } }, title = { Text("Comprovante") }, text = { Text(invoiceText, fontSize = 13.sp) })
    }
}

@Composable
fun ProfileScreen(model: TaltetiaModel, onNotifications: () -> Unit) {
    if (model.isParent) {
        ParentProfile(model, onNotifications)
        return
    }
    val user = model.snapshot.obj("user")
    // The initial value comes from the snapshot only the first time. Later snapshot updates do not
    // overwrite what the user has typed, and the value survives recreation.
    var name by rememberSaveable { mutableStateOf(user.str("name")) }
    var phone by rememberSaveable { mutableStateOf(user.str("phone")) }
    Page("Perfil e preferências") {
        CardBlock { ProfileContent(user) }
        // Receives the edited name, not the saved one.
        PhotoEditor(model, "profile", user.optInt("id"), name)
        Field("Nome", name, { name = it })
        Field("Telefone", phone, { phone = it })
        // Both fields must contain a non-whitespace character. A phone made only of spaces keeps
        // the button disabled.
        ActionButton("Salvar meus dados", { model.action("save_profile", json("name" to name, "phone" to phone)) }, enabled = name.isNotBlank() && phone.isNotBlank())
        if (model.isParent) ActionButton("Meus filhos", { model.screen = "children" }, secondary = true)
        if (model.isParent) ActionButton("Pessoas autorizadas", { model.screen = "receivers" }, secondary = true)
        ActionButton("Verificar telefone", { model.screen = "phone" }, secondary = true)
        // Notifications goes through the caller's callback instead of a model.screen value.
        ActionButton("Notificações neste celular", onNotifications, secondary = true)
        ActionButton("Preferências e acessibilidade", { model.screen = "preferences" }, secondary = true)
        ActionButton("Histórico de viagens", { model.screen = "history" }, secondary = true)
        ActionButton("Plano e pagamentos", { model.screen = "plans" }, secondary = true)
        ActionButton("Alterar senha", { model.screen = "password" }, secondary = true)
        ActionButton("Privacidade e meus dados", { model.screen = "privacy" }, secondary = true)
        ActionButton("Sair da conta", model::logout, secondary = true, danger = true)
    }
}

@Composable
fun PreferencesScreen(model: TaltetiaModel) {
    if (model.isParent) { ParentPreferences(model); return }
    val user = model.snapshot.obj("user")
    val prefs = user.obj("preferences")
    // Each toggle sends the saved name and phone from the snapshot, not any unsaved edits on
    // ProfileScreen, along with a one-key preferences object. For example, turning off large text
    // sends "preferences": {"large_text": false}.
    fun save(key: String, value: Boolean) = model.action("save_profile", json("name" to user.str("name"), "phone" to user.str("phone"), "preferences" to json(key to value)))
    Page("Preferências") {
        SectionTitle("Notificações")
        // Alert preferences default to on when the key is absent. Accessibility and location
        // preferences further down default to off.
        PreferenceToggle("Viagem e desembarque", prefs.optBoolean("trip_alerts", true), { save("trip_alerts", it) }, model.busy)
        PreferenceToggle("Avisos da escola", prefs.optBoolean("school_alerts", true), { save("school_alerts", it) }, model.busy)
        PreferenceToggle("Comunicados gerais", prefs.optBoolean("general_alerts", true), { save("general_alerts", it) }, model.busy)
        SectionTitle("Acessibilidade")
        PreferenceToggle("Texto maior", prefs.optBoolean("large_text"), { save("large_text", it) }, model.busy)
        PreferenceToggle("Alto contraste", prefs.optBoolean("high_contrast"), { save("high_contrast", it) }, model.busy)
        if (!model.isParent) {
            SectionTitle("Localização")
            // The hint below ties this consent to the route's GPS service.
            PreferenceToggle("Permitir compartilhamento durante a viagem", prefs.optBoolean("location_consent"), { save("location_consent", it) }, model.busy)
            Hint("O GPS é iniciado pela ação Iniciar rota e para ao finalizar. Desligar esta preferência também interrompe o serviço neste celular.")
        }
    }
}

/**
 * A controlled switch: it shows whatever the caller passes and reports changes through onChange.
 * It is disabled while busy.
 */
@Composable fun PreferenceToggle(label: String, value: Boolean, onChange: (Boolean) -> Unit, busy: Boolean = false) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) { Text(label, Modifier.weight(1f), fontSize = 13.sp); Switch(value, onChange, enabled = !busy) }
}

@Composable
fun PhoneScreen(model: TaltetiaModel) {
    var code by rememberSaveable { mutableStateOf("") }
    Page("Verificar telefone") {
        if (model.isParent) RegistrationSteps(1)
        val phone = model.snapshot.obj("user").str("phone")
        Text(phone, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
        Hint("Neste ambiente, o código é gerado para teste e exibido aqui. Nenhum SMS real é enviado.", true)
        ActionButton("Gerar código de teste", { model.action("send_phone_code") })
        // The test code is shown only after the model has stored one, which presumably follows
        // send_phone_code.
        if (model.phoneDemoCode.isNotBlank()) Status("Código de teste: ${model.phoneDemoCode}", "amber")
        // Non-digits are dropped first, then the result is cut to six characters. For example,
        // pasting "12-34 567" leaves "123456".
        Field("Código de 6 dígitos", code, { code = it.filter(Char::isDigit).take(6) }, false, true)
        // The trailing lambda clears the stored test code and returns home. The button needs
        // exactly six digits.
        ActionButton("Verificar e concluir", { model.action("verify_phone_code", json("code" to code)) { model.phoneDemoCode = ""; model.screen = "home" } }, enabled = code.length == 6)
        ActionButton("Agora não", { model.screen = "home" }, secondary = true)
    }
}

@Composable
fun PasswordScreen(model: TaltetiaModel) {
    if (model.isParent) {
        ParentPassword(model)
        return
    }
    // rememberSaveable keeps the typed passwords across configuration changes until a successful
    // save clears them.
    var currentPassword by rememberSaveable { mutableStateOf("") }
    var password by rememberSaveable { mutableStateOf("") }
    var confirmation by rememberSaveable { mutableStateOf("") }
    Page("Alterar senha") {
        Field("Senha atual", currentPassword, { currentPassword = it }, true)
        Field("Nova senha", password, { password = it }, true)
        Field("Confirmar nova senha", confirmation, { confirmation = it }, true)
        Hint("Use pelo menos 12 caracteres, maiúscula, minúscula e número.")
        // Of the rules in the hint, only the 12-character minimum is checked here. Confirmation
        // must match exactly, and the current password must not be blank. On success all three
        // fields are emptied and the profile screen opens.
        ActionButton("Salvar nova senha", { model.action("change_password", json("current_password" to currentPassword, "password" to password, "password_confirmation" to confirmation)) { currentPassword = ""; password = ""; confirmation = ""; model.screen = "profile" } }, enabled = currentPassword.isNotBlank() && password.length >= 12 && password == confirmation)
    }
}

@Composable
fun PrivacyScreen(model: TaltetiaModel) {
    if (model.isParent) { ParentPrivacy(model); return }
    val context = LocalContext.current
    Page("Privacidade e meus dados") {
        CardBlock { PrivacyPending() }
        CardBlock { PrivacyRequired() }
        Hint("Este é um ambiente de teste. Utilize dados demonstrativos para experimentar os aplicativos.", true)
        ActionButton("Compartilhar meus dados de teste", {
            // Collects the user object and the students, absences and events arrays from the
            // snapshot into one JSON object.
            val export = json("user" to model.snapshot.obj("user"), "students" to model.snapshot.optJSONArray("students"), "absences" to model.snapshot.optJSONArray("absences"), "events" to model.snapshot.optJSONArray("events"))
            // toString(2) pretty-prints with two-space indentation for the shared text. As with
            // the invoice, runCatching absorbs a failed chooser launch.
            runCatching { context.startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, export.toString(2)), "Exportar meus dados de teste")) }
        }, secondary = true)
        ActionButton("Preferências", { model.screen = "preferences" }, secondary = true)
    }
}
