/*
 * Collects a new driver's details and an initial password, then sends them as an "invite_driver"
 * action on the model, whose success callback switches the screen to "company".
 */
package com.taltetia.core

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import com.taltetia.platform.json

@Composable fun InviteDriverScreen(model: TaltetiaModel) {
    // rememberSaveable keeps typed values across configuration changes such as rotation.
    var name by rememberSaveable { mutableStateOf("") }; var email by rememberSaveable { mutableStateOf("") }; var phone by rememberSaveable { mutableStateOf("") }
    var password by rememberSaveable { mutableStateOf("") }; var confirm by rememberSaveable { mutableStateOf("") }
    fun submit() = model.action("invite_driver", json("name" to name, "email" to email, "phone" to phone, "password" to password, "password_confirmation" to confirm)) { model.screen = "company" }
    // The button is enabled only when all three text fields are non-blank, the password has at
    // least 12 characters and it equals the confirmation, so an 11-character password keeps it
    // off.
    Page("Cadastrar motorista") { Field("Nome", name, { name = it }); Field("E-mail", email, { email = it }); Field("Telefone", phone, { phone = it }); Field("Senha inicial", password, { password = it }, secret = true); Field("Confirmar senha", confirm, { confirm = it }, secret = true); Hint("Use 12 caracteres, maiúscula, minúscula e número. O motorista poderá alterar a senha no próprio perfil."); ActionButton("Cadastrar motorista", ::submit, enabled = name.isNotBlank() && email.isNotBlank() && phone.isNotBlank() && password.length >= 12 && password == confirm) }
}
