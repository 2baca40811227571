/*
 * Shows the subscription's plan title and status badge, plus a feature summary that depends on
 * whether the model's user is a parent.
 */
package com.taltetia.core

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import com.taltetia.platform.str
import org.json.JSONObject

/**
 * Only plan "free" gets a fixed title, and any other value appears raw after "Plano". The badge is
 * green only for status "active" and blue otherwise.
 */
@Composable internal fun ColumnScope.Subscription(subscription: JSONObject, model: TaltetiaModel) { SectionTitle(if (str(subscription, "plan") == "free") "Plano gratuito" else "Plano ${str(subscription, "plan")}"); Status(statusLabel(str(subscription, "status")), if (str(subscription, "status") == "active") "green" else "blue"); Text(if (model.isParent) "Acompanhamento, notificações, ausências e pessoas autorizadas." else "Organização de alunos, veículos, rotas e programação.", color = muted, fontSize = 13.sp) }
