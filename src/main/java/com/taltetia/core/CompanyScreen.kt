/*
 * Renders the carrier management page as three tabs (company, team and plan) built from the
 * objects that model.snapshot holds. The user's "manager" flag decides whether company data is
 * editable and whether the driver sign-up button appears. Edits to company fields live only in
 * local saveable state until the save button sends them through model.action. Navigation buttons
 * leave this screen by assigning a key to model.screen.
 */
package com.taltetia.core

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.taltetia.platform.json
import com.taltetia.platform.list
import com.taltetia.platform.obj
import com.taltetia.platform.str

@Composable
fun CompanyScreen(model: TaltetiaModel) {
    // The tab key survives recomposition and state restoration; any key other than "company" or
    // "team" falls through to the plan branch.
    var tab by rememberSaveable { mutableStateOf("company") }
    val company = obj(model.snapshot, "company")
    val user = obj(model.snapshot, "user")
    val manager = user.optBoolean("manager", false)
    // The snapshot value only seeds the field on first composition or when no saved state exists,
    // so a later snapshot change does not overwrite text the manager is typing.
    var name by rememberSaveable { mutableStateOf(str(company, "name")) }
    var phone by rememberSaveable { mutableStateOf(str(company, "phone")) }
    var addr by rememberSaveable { mutableStateOf(str(company, "address")) }

    Page("Gestão do transportador") {
        Choice(listOf("company" to "Empresa", "team" to "Equipe", "plan" to "Plano"), tab, { tab = it })
        when (tab) {
            "company" -> {
                // Managers edit the company data; everyone else sees it read-only.
                if (manager) {
                    Field("Nome da empresa", name, { name = it })
                    Field("Telefone", phone, { phone = it })
                    Field("Endereço", addr, { addr = it })
                    Text("CPF/CNPJ: ${str(company, "document")}", color = muted, fontSize = 12.sp)
                    // The action sends the edited local values for name, phone and address; the
                    // document number is shown but never sent.
                    ActionButton("Salvar empresa", { model.action("save_company", json("name" to name, "phone" to phone, "address" to addr)) })
                } else {
                    CardBlock {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Box(Modifier.size(42.dp).background(softGreen, RoundedCornerShape(14.dp)).padding(11.dp)) { Icon(TaltetiaIcons.person, null, tint = blue, modifier = Modifier.fillMaxSize()) }
                            Spacer(Modifier.width(10.dp))
                            Column(Modifier.weight(1f)) { Text(str(company, "name"), fontSize = 20.sp, fontWeight = FontWeight.Bold); Text(str(company, "document"), color = muted) }
                            // A blank status counts as active, so "" becomes "status: active",
                            // while a status such as "suspended" is shown as it stands.
                            StatusPill(if (str(company, "status").ifBlank { "active" } == "active") "status: active" else str(company, "status"), softGreen, green)
                        }
                        Spacer(Modifier.height(8.dp))
                        Text(str(company, "phone"), color = muted)
                        Text(str(company, "address"), color = muted)
                    }
                }
                // The join code is shown to managers and non-managers alike.
                Hint("Código para responsáveis vincularem novos alunos: ${str(company, "join_code")}")
                ActionButton("Veículos e documentos", { model.screen = "vehicles" }, true)
                ActionButton("Meu perfil e preferências", { model.screen = "profile" }, true)
            }
            "team" -> {
                // Each team entry gets its own card, and an empty team list renders no cards
                // before the button or hint.
                list(model.snapshot, "team").forEach { member ->
                    CardBlock {
                        Row {
                            Column(Modifier.weight(1f)) {
                                Text(str(member, "name"), fontWeight = FontWeight.Bold)
                                Text(roleLabel(str(member, "role")), color = muted, fontSize = 12.sp)
                            }
                            // The blank-as-active rule picks the label, background and text colour
                            // together: "active" gives "ativo" in green on softGreen, while
                            // "inactive" shows "inactive" in muted text on line.
                            StatusPill(
                                if (str(member, "status").ifBlank { "active" } == "active") "ativo" else str(member, "status"),
                                if (str(member, "status").ifBlank { "active" } == "active") softGreen else line,
                                if (str(member, "status").ifBlank { "active" } == "active") green else muted
                            )
                        }
                    }
                }
                if (manager) ActionButton("+ Cadastrar motorista", { model.screen = "invite_driver" })
                else Hint("O cadastro da equipe é feito pelo transportador ou operador autorizado.")
            }
            else -> CardBlock {
                // Every plan figure here is a fixed string rather than a snapshot value.
                PlanProgress("Plano", "Vitalício - Motorista", "Todas as funcionalidades liberadas", "Ativo", "50 viagens/mês", "Cap: 1.000")
                Spacer(Modifier.height(10.dp))
                Text("plano vitalício", color = muted, fontSize = 12.sp)
                Text("renovação: vitalício", color = muted, fontSize = 12.sp)
            }
        }
        // This button sits outside the when block, so it appears under every tab.
        ActionButton("Histórico de viagens", { model.screen = "history" }, true)
    }
}
