/*
 * Builds a compact selector entry for a child: a 46 dp student avatar beside a column with the
 * child's first name in bold and its age in muted text. The first name is the stored name cut at
 * its first space, or the whole name when it has none. The class is itself a @Composable () ->
 * Unit, so it can be passed as a content lambda.
 */
package com.taltetia.core

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.taltetia.platform.str
import org.json.JSONObject

class ParentChildSelectorItem(private val model: TaltetiaModel, private val child: JSONObject) : @Composable () -> Unit {
    @Composable override fun invoke() {
        // Centres the avatar vertically against the two text lines, with 9 dp between them.
        Row(Modifier.padding(horizontal = 10.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(9.dp)) {
            ParentAvatar(model, "student", child, 46)
            Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                // First name only
                Text(str(child, "name").substringBefore(" "), fontSize = 14.sp, fontWeight = FontWeight.Bold)
                Text(childAge(child), color = muted, fontSize = 12.sp)
            }
        }
    }
}
