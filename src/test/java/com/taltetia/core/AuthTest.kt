package com.taltetia.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class DriverAuthTest : AppTest() {
    @Test fun driverSignsInAndOtherProfilesAreRefused() {
        signIn("motorista@taltetia.test", "Errada2026!!x")
        assertTrue(model.token.isBlank() && model.notice.isNotBlank())
        signIn("responsavel@taltetia.test")
        assertTrue(model.token.isBlank() && model.notice.startsWith("Esta conta pertence ao outro aplicativo"))
        signIn("motorista@taltetia.test")
        assertTrue(shows("Olá, Roberto"))
        assertEquals("home", model.screen)
    }
}
