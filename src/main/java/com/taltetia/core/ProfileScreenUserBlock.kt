/*
 * Shows the user's name and email with a phone-verification badge.
 */
package com.taltetia.core

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import com.taltetia.platform.str
import org.json.JSONObject

/**
 * A missing phone_verified reads as false, giving the amber badge.
 */
@Composable internal fun ColumnScope.ProfileContent(user: JSONObject) { PersonRow(str(user, "name"), str(user, "email")); Status(if (user.optBoolean("phone_verified")) "Telefone verificado" else "Telefone não verificado", if (user.optBoolean("phone_verified")) "green" else "amber") }
