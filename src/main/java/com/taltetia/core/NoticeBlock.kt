/*
 * Renders one notice in a column: an icon row with its title, then the body and formatted time in
 * muted text. While the notice has no read time, a button sends a read_notification action
 * carrying the notice id to the model.
 */
package com.taltetia.core

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.taltetia.platform.json
import com.taltetia.platform.str
import org.json.JSONObject

// Card content for a single notice; unread notices get a button to mark them as read.
@Composable
internal fun ColumnScope.NoticeBlock(notice: JSONObject, model: TaltetiaModel) {
    Row(
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            imageVector = TaltetiaIcons.notifications,
            contentDescription = null,
            tint = blue,
        )
        Spacer(
            modifier = Modifier.width(8.dp),
        )
        Text(
            text = str(notice, "title"),
            fontSize = 14.sp,
            fontWeight = FontWeight.SemiBold,
        )
    }
    Text(
        text = str(notice, "body"),
        color = muted,
        fontSize = 12.sp,
    )
    Text(
        text = timeLabel(str(notice, "created_at")),
        color = muted,
        fontSize = 10.sp,
    )
    // JSONObject.isNull is true both when read_at is absent and when it holds JSON null, so either
    // case counts as unread.
    if (notice.isNull("read_at")) {
        // The click only forwards the id through model.action; nothing here edits the notice, so
        // whether the button shows depends on the notice object passed in on the next composition.
        TextButton(
            onClick = {
                model.action("read_notification", json("id" to notice.optInt("id")))
            },
        ) {
            Text("Marcar como lida")
        }
    }
}
