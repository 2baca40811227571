package com.taltetia.core

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.taltetia.platform.obj
import com.taltetia.platform.str
import org.json.JSONObject

/** A missing or blank plan counts as the free plan; any other plan is shown by its name. */
private fun planName(sub: JSONObject) = sub.str("plan", "free").ifBlank { "free" }.let { if (it == "free") "Plano gratuito" else "Plano ${it.replaceFirstChar { c -> c.uppercase() }}" }

// Premium confirmation dialog (ParentPlans). The plan change is a demo simulation: the confirm
// button is live only in demo mode and never starts a payment.
@Composable fun premiumConfirmLabel() { Text("Ativar teste") }
@Composable fun premiumDismissLabel() { Text("Agora não") }
val premiumDialogTitle: @Composable () -> Unit = { Text("Testar Premium") }
val premiumDialogText: @Composable () -> Unit = { Text("O teste ativa o plano Premium sem cobrança e sem renovação automática. Disponível apenas no modo de demonstração; nenhum pagamento é feito no aplicativo.", fontSize = 13.sp) }

// "Uso dos seus dados" dialog (ParentPrivacy).
@Composable fun privacyDialogCloseLabel() { Text("Entendi") }
val privacyDialogTitle: @Composable () -> Unit = { Text("Uso dos seus dados") }
val privacyDialogText: @Composable () -> Unit = { Text("Usamos seus dados de contato para a sua conta e os avisos, os dados dos seus filhos e das pessoas autorizadas para o transporte e a entrega, e a localização do veículo somente durante as viagens.", fontSize = 13.sp) }

/** Page content of ParentPrivacyPolicy. */
val privacyPolicyContent: @Composable ColumnScope.() -> Unit = {
    listOf(
        "Dados que usamos" to "Nome, e-mail e telefone da sua conta; nome, escola, endereço de embarque e foto (opcional) dos seus filhos; e as pessoas que você autoriza a receber cada filho.",
        "Localização" to "A localização do veículo é registrada somente enquanto a viagem está em andamento, para você acompanhar o trajeto e o horário de chegada.",
        "Contato" to "Seu telefone e seu e-mail são usados para avisos sobre as viagens e para o transportador falar com você.",
        "Seus direitos" to "Você pode corrigir seus dados em Meus dados, exportar uma cópia em Privacidade e dados e pedir a exclusão da conta ao transportador responsável.",
    ).forEach { (title, text) ->
        SectionTitle(title)
        Text(text, color = muted, fontSize = 13.sp, lineHeight = 19.sp)
    }
}

/** Current plan of the parent (ParentPlans). */
@Composable
fun ColumnScope.planCard(sub: JSONObject) {
    Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
        Icon(TaltetiaIcons.crown, null, Modifier.size(24.dp), tint = navy)
        Column(Modifier.weight(1f)) {
            Text(planName(sub), fontSize = 15.sp, fontWeight = FontWeight.Bold)
            // A missing auto_renew reads as off.
            Text(if (sub.optBoolean("auto_renew")) "Renovação automática ligada" else "Renovação automática desligada", color = muted, fontSize = 12.sp)
        }
        // A blank status shows no pill; only "active" is green.
        if (sub.str("status").isNotBlank()) Status(statusLabel(sub.str("status")), if (sub.str("status") == "active") "green" else "blue")
    }
}

/** Content of the tappable premium card (ParentPlans wraps it in a Surface, so it pads itself). */
@Composable
fun premiumCardContent() {
    // Unlike the ColumnScope cards, this one adds its own 14 dp padding.
    Row(Modifier.fillMaxWidth().padding(14.dp), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
        Icon(TaltetiaIcons.crown, null, Modifier.size(24.dp), tint = navy)
        Column(Modifier.weight(1f)) {
            Text("Premium", fontSize = 15.sp, fontWeight = FontWeight.Bold)
            Text("Teste os recursos premium sem cobrança.", color = muted, fontSize = 12.sp)
        }
        Icon(TaltetiaIcons.chevronRight, null, Modifier.size(17.dp), tint = muted)
    }
}

/** Header of ParentInvoice: month, description, date and the simulated amount of one invoice. */
@Composable
fun ColumnScope.invoiceDetailsCard(item: JSONObject) {
    Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
        Icon(TaltetiaIcons.receipt, null, Modifier.size(24.dp), tint = navy)
        Column(Modifier.weight(1f)) {
            Text(invoiceMonth(item), fontSize = 15.sp, fontWeight = FontWeight.Bold)
            if (item.str("description").isNotBlank()) Text(item.str("description"), color = muted, fontSize = 12.sp)
        }
        Status("Sem cobrança real", "green")
    }
    HorizontalDivider(color = line)
    // A blank created_at shows "—". Non-timestamp text is shown as it came.
    invoiceLine("Emitida em", timeLabel(item.str("created_at")))
    // Every dot becomes a comma: "12.50" shows "R$ 12,50". A missing amount shows "R$ 0,00". No
    // thousands separator is added.
    invoiceLine("Valor simulado", "R$ ${item.str("amount", "0.00").replace(".", ",")}")
}

/** Items of a demo invoice: nothing is ever charged, so the total is always zero. */
@Composable
fun ColumnScope.invoiceItemsContent() {
    // Fixed lines: they never read the invoice, so the total is zero whatever amount the header
    // shows.
    invoiceLine("Plano de teste (simulação)", "R$ 0,00")
    HorizontalDivider(color = line)
    invoiceLine("Total cobrado", "R$ 0,00", bold = true)
}

@Composable
private fun invoiceLine(label: String, value: String, bold: Boolean = false) {
    // bold sets the weight of both texts and turns the label navy instead of muted.
    val weight = if (bold) FontWeight.Bold else FontWeight.Normal
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(label, Modifier.weight(1f), color = if (bold) navy else muted, fontSize = 12.sp, fontWeight = weight)
        Text(value, fontSize = 13.sp, fontWeight = weight)
    }
}

/** Who the data belongs to and what the account shares (ParentPrivacy). */
@Composable
fun ColumnScope.privacySummaryCard(user: JSONObject, model: TaltetiaModel) {
    ParentPerson(model, "profile", user, user.str("email"))
    HorizontalDivider(color = line)
    // location_consent defaults to on, as parentVisibleTrip reads it.
    val location = user.obj("preferences").optBoolean("location_consent", true)
    // Only exactly one child is singular; 0 reads "0 filhos cadastrados".
    Text("${model.students.size} ${if (model.students.size == 1) "filho cadastrado" else "filhos cadastrados"}", color = muted, fontSize = 12.sp)
    Status(if (location) "Localização só durante as viagens" else "Acompanhamento ao vivo desligado", if (location) "green" else "amber")
}

/** The parent's own data at the top of ParentProfile; tapping it opens the edit form. */
@Composable
fun ColumnScope.profileDetailsCard(model: TaltetiaModel, user: JSONObject) {
    // Blank email or phone is dropped before joining, so no empty line appears.
    ParentPerson(model, "profile", user, listOf(user.str("email"), user.str("phone")).filter(String::isNotBlank).joinToString("\n"), onClick = { model.screen = "edit_profile" })
    // A missing email_verified counts as not confirmed.
    Status(if (user.optBoolean("email_verified")) "E-mail confirmado" else "E-mail não confirmado", if (user.optBoolean("email_verified")) "green" else "amber")
}

/** The account's menu rows in ParentProfile, with dividers only between rows. */
@Composable
fun ColumnScope.profileActionsCard(onNotifications: () -> Unit, model: TaltetiaModel) {
    // Each Triple is icon, title and trailing text. Only the plan row has trailing text, the
    // current plan name.
    val rows: List<Pair<Triple<ImageVector, String, String>, () -> Unit>> = listOf(
        Triple(TaltetiaIcons.edit, "Meus dados", "") to { model.screen = "edit_profile" },
        Triple(TaltetiaIcons.groups, "Pessoas autorizadas", "") to { model.screen = "receivers" },
        Triple(TaltetiaIcons.calendarMonth, "Ausências programadas", "") to { model.screen = "absences" },
        Triple(TaltetiaIcons.schedule, "Histórico de viagens", "") to { model.screen = "history" },
        Triple(TaltetiaIcons.crown, "Plano e pagamentos", planName(model.snapshot.obj("subscription"))) to { model.screen = "plans" },
        Triple(TaltetiaIcons.notifications, "Notificações neste celular", "") to onNotifications,
        Triple(TaltetiaIcons.tune, "Preferências e acessibilidade", "") to { model.screen = "preferences" },
        Triple(TaltetiaIcons.shield, "Privacidade e dados", "") to { model.screen = "privacy" },
    )
    rows.forEachIndexed { index, (row, onClick) ->
        ParentRow(row.first, row.second, row.third, onClick = onClick)
        // No divider after the last row, so the card's edge isn't doubled.
        if (index < rows.lastIndex) HorizontalDivider(color = line)
    }
}

// Preference groups of ParentPreferences. Like ParentPreferenceGroup, a notification key absent
// from prefs shows as on; the accessibility keys default to off, as TaltetiaApp reads them.
@Composable
fun ColumnScope.schoolNotificationsContent(prefs: JSONObject, model: TaltetiaModel, user: JSONObject) {
    // Missing notification keys default to on, so a user who never saved a choice still gets these
    // alerts.
    ParentPreference("Avisos da escola", prefs.optBoolean("school_alerts", true), model.busy) { saveParentPreference(model, user, "school_alerts", it) }
    ParentPreference("Eventos da escola", prefs.optBoolean("school_events_alerts", true), model.busy) { saveParentPreference(model, user, "school_events_alerts", it) }
}

@Composable
fun ColumnScope.generalNotificationsContent(prefs: JSONObject, model: TaltetiaModel, user: JSONObject) {
    ParentPreference("Comunicados do Taltetia", prefs.optBoolean("general_alerts", true), model.busy) { saveParentPreference(model, user, "general_alerts", it) }
}

@Composable
fun ColumnScope.accessibilityContent(prefs: JSONObject, model: TaltetiaModel, user: JSONObject) {
    // Accessibility keys default to off.
    ParentPreference("Texto maior", prefs.optBoolean("large_text"), model.busy) { saveParentPreference(model, user, "large_text", it) }
    ParentPreference("Alto contraste", prefs.optBoolean("high_contrast"), model.busy) { saveParentPreference(model, user, "high_contrast", it) }
}

/** PrivacyScreen (drivers and transporters): what the service needs to work. */
@Composable
fun PrivacyRequired() {
    SectionTitle("Dados necessários")
    Text("Nome, telefone e e-mail da conta; alunos, escolas e paradas das rotas; e a localização do veículo, enviada somente entre Iniciar rota e a finalização da viagem.", color = muted, fontSize = 12.sp)
}

/** PrivacyScreen: requests the app does not carry out itself. */
@Composable
fun PrivacyPending() {
    SectionTitle("Correção e exclusão")
    Text("Corrija seus dados em Perfil. Para excluir a conta ou os dados de alunos, fale com o responsável pela empresa de transporte; o pedido fica pendente até ser atendido.", color = muted, fontSize = 12.sp)
}

/**
 * A plan summary with a usage bar. The bar compares the digits of [usage] with those of [cap]
 * ("50 viagens/mês" against "Cap: 1.000"); it is left out when either has no number.
 */
@Composable
fun PlanProgress(title: String, plan: String, detail: String, status: String, usage: String, cap: String) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(title, color = muted, fontSize = 12.sp)
            Text(plan, fontSize = 16.sp, fontWeight = FontWeight.Bold)
            Text(detail, color = muted, fontSize = 12.sp)
        }
        // The status pill is always green, whatever the status text.
        Status(status, "green")
    }
    // All digits are joined, so separators vanish: "Cap: 1.000" reads 1000, "50 viagens/mês" reads
    // 50 (a 5% bar), but "2,5" would read 25.
    val used = usage.filter(Char::isDigit).toFloatOrNull()
    val limit = cap.filter(Char::isDigit).toFloatOrNull()
    // limit > 0 avoids dividing by zero. Usage above the cap (1500 of 1000) shows a full bar.
    if (used != null && limit != null && limit > 0f) LinearProgressIndicator(progress = { (used / limit).coerceIn(0f, 1f) }, modifier = Modifier.fillMaxWidth().padding(top = 8.dp), color = blue, trackColor = line)
    Row(Modifier.fillMaxWidth()) {
        Text(usage, Modifier.weight(1f), color = muted, fontSize = 11.sp)
        Text(cap, color = muted, fontSize = 11.sp)
    }
}
