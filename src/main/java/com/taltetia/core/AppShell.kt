package com.taltetia.core

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Signed out: the auth screens in the same content column, with no bars; no trip or notification action is reachable there. */
@Composable
fun AuthScreen(model: TaltetiaModel, screen: String, onScreen: (String) -> Unit) =
    TaltetiaAppPaddingContent(model, screen, onScreen, askNotifications = {}, startTrip = {})(PaddingValues())

/** Signed in: the scaffold around the content; parents get their header, both get their tab bar. No auth screen shows here. */
@Composable
fun AppShell(model: TaltetiaModel, askNotifications: () -> Unit, startTrip: (Int) -> Unit) = Scaffold(
    topBar = { if (model.isParent) ParentHeader(model) { back(model) } },
    bottomBar = { ParentBottomBar(model) },
) { padding -> TaltetiaAppPaddingContent(model, "login", {}, askNotifications, startTrip)(padding) }

/** The notice banner's text with a button that dismisses it. */
@Composable
internal fun noticeBody(model: TaltetiaModel) {
    Row(Modifier.fillMaxWidth().padding(start = 12.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(model.notice, Modifier.weight(1f), navy, 12.sp)
        IconButton(model::dismiss) { Icon(TaltetiaIcons.close, "Fechar aviso", tint = navy) }
    }
}
