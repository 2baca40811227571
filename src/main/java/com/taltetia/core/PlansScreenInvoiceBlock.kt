/*
 * Renders one invoice entry as its description, creation time and amount, marked as a simulation
 * with no charge. The button writes the entry into the caller-owned invoice state.
 */
package com.taltetia.core

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.taltetia.platform.str
import org.json.JSONObject

/**
 * A missing amount shows as "0.00", and dots become commas, so "12.50" displays as "R$ 12,50".
 */
@Composable internal fun ColumnScope.Invoice(item: JSONObject, invoice: MutableState<JSONObject?>) { Text(str(item, "description"), fontSize = 13.sp, fontWeight = FontWeight.Medium); Text("${timeLabel(str(item, "created_at"))} • R$ ${str(item, "amount", "0.00").replace(".", ",")}", color = muted, fontSize = 11.sp); Status("Simulação • sem cobrança", "amber"); TextButton({ invoice.value = item }) { Text("Ver simulada") } }
