package com.taltetia.core

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import com.taltetia.platform.json

/**
 * The test subscription is saved with auto_renew false, and the button is live only in demo mode.
 */
@Composable internal fun ColumnScope.Premium(model: TaltetiaModel, demo: Boolean) { SectionTitle(if (model.isParent) "Recursos premium (opcional)" else "Plano profissional"); Text("A contratação real depende da configuração comercial e do provedor de pagamentos. O teste não cobra nenhum valor.", color = muted, fontSize = 12.sp); ActionButton(if (model.isParent) "Testar Premium sem cobrança" else "Testar plano Profissional", { model.action("save_subscription", json("plan" to if (model.isParent) "premium" else "professional", "auto_renew" to false)) }, enabled = demo) }
