/*
 * Renders a delivery status row with a yellow circle holding a lock icon, next to a column with a
 * bold title and a fixed instruction line for the monitor.
 */
package com.taltetia.core

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

class ParentDeliveryStatus(private val available: Boolean) {
    @Composable
    operator fun invoke() {
        // The row's padding and its spacing are both 14 dp, so the circle sits 14 dp from the edge
        // and 14 dp from the text column.
        Row(Modifier.fillMaxWidth().padding(14.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(14.dp)) {
            // The 28 dp icon is centred in the 54 dp circle, which leaves 13 dp of yellow
            // background on each side.
            Box(Modifier.size(54.dp).background(Color(0xFFFFBC28), CircleShape), contentAlignment = Alignment.Center) { Icon(TaltetiaIcons.lock, null, Modifier.size(28.dp), tint = navy) }
            Column {
                // The title is the only text that depends on available; the icon and the
                // instruction line stay the same in both states.
                Text(if (available) "Entrega pendente" else "Entrega protegida", fontSize = 20.sp, fontWeight = FontWeight.Bold)
                Text("Apresente o código abaixo para o monitor no momento da entrega.", color = Color(0xFF785925), fontSize = 12.sp, lineHeight = 17.sp)
            }
        }
    }
}
