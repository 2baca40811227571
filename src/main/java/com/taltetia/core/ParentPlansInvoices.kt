/*
 * Draws a clickable list of a parent's invoices in a Compose column, one row per JSON object.
 * Tapping a row writes the invoice id into the shared model and sets its screen to the invoice
 * details, so navigation works by changing model fields.
 */
package com.taltetia.core

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import org.json.JSONObject

internal class ParentPlansInvoices(
    private val invoices: List<JSONObject>,
    private val model: TaltetiaModel
) {
    @Composable
    fun ColumnScope.invoicesCard() {
        invoices.forEachIndexed { index, item ->
            Row(
                modifier = Modifier.fillMaxWidth().clickable {
                    // optInt yields 0 when the item lacks a numeric "id", so such a row still
                    // navigates with editId 0.
                    model.editId = item.optInt("id")
                    model.screen = "invoice_details"
                }.padding(vertical = 5.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                Icon(TaltetiaIcons.receipt, null, Modifier.size(22.dp), tint = navy)
                Column(Modifier.weight(1f)) {
                    Text(invoiceMonth(item), fontSize = 12.sp)
                    // The amount is fixed text, the same for every invoice, and is not read from
                    // item.
                    Text(
                        "R$ 0,00",
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Bold
                    )
                }
                Status(
                    "Sem cobran\u00e7a real",
                    "green"
                )
                Icon(
                    TaltetiaIcons.chevronRight,
                    null,
                    Modifier.size(16.dp)
                )
            }
            // Dividers go only between rows: with three invoices, indices 0 and 1 get one and
            // index 2 does not; an empty list draws nothing.
            if (index < invoices.lastIndex) HorizontalDivider(color = line)
        }
    }
}
