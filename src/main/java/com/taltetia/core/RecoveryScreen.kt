/*
 * Shows the account-recovery page. Parent accounts are passed to ParentRecovery, and everyone else
 * gets a two-step form. Step one sends the e-mail to model.recover as "forgot-password". Step two
 * sends the e-mail, token, new password and confirmation as "reset-password". The four inputs are
 * saveable Compose state and decide which buttons are enabled.
 */
package com.taltetia.core

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.unit.sp
import com.taltetia.platform.json

// ── Recuperação de acesso ──────────────────────────────────────────────────
// Contas de responsável usam o próprio fluxo de recuperação.
@Composable
fun RecoveryScreen(model: TaltetiaModel, onBack: () -> Unit) {
    // The early return comes before the state declarations below, so parent accounts never create
    // this form's saved fields.
    if (model.isParent) {
        ParentRecovery(model, onBack)
        return
    }
    var email by rememberSaveable { mutableStateOf("") }
    var token by rememberSaveable { mutableStateOf("") }
    var password by rememberSaveable { mutableStateOf("") }
    var confirmation by rememberSaveable { mutableStateOf("") }

    Page("Recuperar acesso") {
        // Passo 1 — pedir o link de recuperação.
        Field("E-mail da conta", email, { email = it })
        ActionButton("Solicitar link de recuperação", { model.recover("forgot-password", json("email" to email)) }, enabled = email.isNotBlank())
        Hint("No ambiente de teste, o administrador encontra o link no arquivo privado de mensagens. Com o serviço de e-mail configurado, o link é enviado ao endereço da conta.", true)

        // Passo 2 — o link chegou: trocar a senha.
        SectionTitle("Já recebeu o link?")
        Field("Token recebido ou link completo", token, { token = it })
        Field("Nova senha", password, { password = it }, secret = true)
        Field("Confirmar nova senha", confirmation, { confirmation = it }, secret = true)
        Text("Use 12 caracteres, maiúscula, minúscula e número.", color = muted, fontSize = 11.sp)
        // The button is enabled only when the e-mail and token are non-blank, the password has at
        // least 12 characters and it equals the confirmation; the case and digit rules in the hint
        // are not checked here.
        ActionButton(
            "Redefinir senha",
            {
                // Aceita tanto o token puro quanto o link completo.
                val receivedToken = token.trim().substringAfter("/redefinir-senha/", token.trim()).substringBefore("?")
                model.recover("reset-password", json("email" to email, "token" to receivedToken, "password" to password, "password_confirmation" to confirmation), after = onBack)
            },
            enabled = email.isNotBlank() && token.isNotBlank() && password.length >= 12 && password == confirmation,
        )
        ActionButton("Voltar para entrar", onBack, true)
    }
}
