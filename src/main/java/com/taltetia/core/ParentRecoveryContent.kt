/*
 * Renders a four-step password-recovery flow inside a column, driven by `stage`: 0 asks for the
 * e-mail, 1 for a six-digit code, 2 for a new password, and any other value shows the success
 * screen. All state is owned by the caller and passed in as mutable holders, so this composable
 * only reads them while composing and writes them from click handlers; each write causes
 * recomposition into the matching step. Requests and resends go through `requestCode` and
 * `resendCode`, and checking the code goes through `verifyCode`. Each of these helpers receives
 * `stage` and the fields it may change. The final save goes through `model.recover`, whose
 * trailing callback moves the flow to stage 3.
 */
package com.taltetia.core

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.taltetia.platform.json

@Composable
fun ColumnScope.ParentRecoveryContent(
    stage: MutableIntState,
    onBack: () -> Unit,
    code: MutableState<String>,
    model: TaltetiaModel,
    email: MutableState<String>,
    password: MutableState<String>,
    confirmation: MutableState<String>,
    validUntil: MutableLongState,
    cooldownEnd: MutableLongState,
    strong: Boolean,
    remaining: MutableLongState,
    cooldown: MutableIntState,
) {
    ParentTitleBar(
        "Recuperar acesso",
        {
            // From the code or new-password steps, go back to the e-mail step instead of leaving
            if (stage.intValue == 0 || stage.intValue == 3) {
                onBack()
            } else {
                stage.intValue = 0
                code.value = ""
                model.dismiss()
            }
        },
    )
    Box(
        Modifier
            .fillMaxWidth()
            .padding(vertical = 12.dp),
        contentAlignment = Alignment.Center,
    ) {
        ProposalArtwork("brand", Modifier.size(170.dp, 107.dp))
    }
    // The `else` branch covers stage 3 and also any out-of-range value, matching the `else` of the
    // body below.
    Text(
        when (stage.intValue) {
            0 -> "Esqueceu sua senha?"
            1 -> "Confirme o código"
            2 -> "Crie uma nova senha"
            else -> "Senha atualizada!"
        },
        fontSize = 25.sp,
        fontWeight = FontWeight.ExtraBold,
    )

    when (stage.intValue) {
        0 -> {
            Text(
                "Informe seu e-mail para receber um código de recuperação.",
                color = muted,
                fontSize = 14.sp,
                lineHeight = 21.sp,
            )
            Field(
                "seu@email.com",
                email.value,
                { email.value = it },
                keyboardEmail = true,
            )
            ActionButton(
                "Enviar código",
                {
                    // Passes every holder the request may need to update, including `stage`,
                    // `validUntil` and `cooldownEnd`, so the helper can advance the step and start
                    // timers.
                    requestCode(model, email, code, password, confirmation, stage, validUntil, cooldownEnd)
                },
                enabled = email.value.contains("@"),
            )
        }

        1 -> {
            Text(
                "Digite os seis números do e-mail enviado para ${email.value}. O código vale por 10 minutos.",
                color = muted,
                fontSize = 14.sp,
                lineHeight = 21.sp,
            )
            // Each edit of the code also calls `model.dismiss()`, as every step change in this
            // function does.
            AccessCodeField(code.value) {
                code.value = it
                model.dismiss()
            }
            // The label follows `model.busy`, but enabling depends only on the code being exactly
            // six characters long.
            ActionButton(
                if (model.busy) "Verificando código…" else "Confirmar código",
                {
                    verifyCode(model, code, email, stage, validUntil, remaining)
                },
                enabled = code.value.length == 6,
            )
            TextButton(
                {
                    resendCode(model, email, code, password, confirmation, stage, validUntil, cooldownEnd)
                },
                enabled = cooldown.intValue == 0 && !model.busy,
            ) { ResendLabel(cooldown) }
        }

        2 -> {
            val message =
                if (remaining.longValue > 0) {
                    "Código confirmado • válido por ${
                        "%02d:%02d".format(remaining.longValue / 60, remaining.longValue % 60)
                    }"
                } else {
                    "O código expirou. Solicite outro para continuar."
                }
            ParentNote(message, warning = remaining.longValue <= 0, icon = TaltetiaIcons.shield)
            Field(
                "Nova senha",
                password.value,
                { password.value = it },
                true,
            )
            Field(
                "Confirmar nova senha",
                confirmation.value,
                { confirmation.value = it },
                true,
            )
            // The checklist is display only. The save button is gated by the caller's `strong`
            // flag instead, so editing these rules does not change when saving is allowed.
            val conditions =
                listOf(
                    (password.value.length >= 12) to "Pelo menos 12 caracteres",
                    (password.value.any { it.isUpperCase() } && password.value.any { it.isLowerCase() }) to
                        "Letras maiúsculas e minúsculas",
                    password.value.any { it.isDigit() } to "Pelo menos um número",
                    (confirmation.value.isNotBlank() && password.value == confirmation.value) to "Senhas iguais",
                )
            conditions.forEach { (ok, label) ->
                Text(
                    "${if (ok) "✓" else "○"} $label",
                    color = if (ok) green else muted,
                    fontSize = 12.sp,
                )
            }
            ActionButton(
                "Salvar nova senha",
                {
                    // Only the e-mail is trimmed; the password and its confirmation are sent
                    // exactly as typed.
                    model.recover(
                        "reset-password-code",
                        json(
                            "email" to email.value.trim(),
                            "code" to code.value,
                            "password" to password.value,
                            "password_confirmation" to confirmation.value,
                        ),
                    ) {
                        // On completion it shows the success step and clears the code and both
                        // password fields from state.
                        stage.intValue = 3
                        code.value = ""
                        password.value = ""
                        confirmation.value = ""
                        model.dismiss()
                    }
                },
                enabled = remaining.longValue > 0 && strong && password.value == confirmation.value,
            )
            // Returns to code entry without requesting a new code, clearing the entered code and
            // zeroing `validUntil`.
            TextButton({
                stage.intValue = 1
                code.value = ""
                validUntil.longValue = 0
                model.dismiss()
            }) { Text("Usar um código diferente") }
        }

        else -> {
            ParentNote("Sua senha foi atualizada. Entre com a nova senha.", icon = TaltetiaIcons.check)
            ActionButton("Entrar na minha conta", onBack)
        }
    }

    // Hidden on stage 3, where the success button already calls `onBack`. Unlike the title-bar
    // back, it leaves from any step without resetting fields.
    if (stage.intValue != 3) {
        TextButton(onBack, modifier = Modifier.align(Alignment.CenterHorizontally)) { Text("Voltar ao acesso") }
    }
    // The spam hint appears only on the e-mail step.
    if (stage.intValue == 0) {
        Spacer(Modifier.height(16.dp))
        ParentNote(
            "Não encontrou o e-mail? Confira a caixa de spam e adicione o remetente do Taltetia aos seus contatos.",
            icon = TaltetiaIcons.mail,
        )
    }
}
