/*
 * Shows the stored sync error text under a heading, with a button that clears it.
 */
package com.taltetia.core

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

@Composable
fun ColumnScope.OccurrenceErrorsSection(errors: String, model: TaltetiaModel) {
    SectionTitle("Eventos que precisam de atenção")
    Text(errors, fontSize = 12.sp)
    // Clearing stores an empty string under "sync_errors" instead of removing the key, then
    // confirms through model.message.
    TextButton({ model.store.put("sync_errors", ""); model.message("Avisos de sincronização limpos.") }) { Text("Limpar avisos", fontWeight = FontWeight.Bold) }
}
