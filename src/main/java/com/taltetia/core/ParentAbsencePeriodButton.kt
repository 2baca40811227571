package com.taltetia.core

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Several buttons share one periodState, and each compares its own id against its value to
 * decide its colour.
 */
class ParentAbsencePeriodButton(private val id: String, private val label: String, private val periodState: MutableState<String>) {
    @Composable
    operator fun invoke() {
        // The label turns white only while the shared period state equals this button's id, so
        // exactly one button among those sharing the state looks selected.
        Text(label, modifier = Modifier.padding(vertical = 12.dp), color = if (periodState.value == id) Color.White else navy, fontSize = 12.sp, textAlign = TextAlign.Center)
    }
}
