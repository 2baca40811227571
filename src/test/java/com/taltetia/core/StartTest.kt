/*
 * Checks each app's first screen: login for the driver app, welcome for the parents' app.
 */
package com.taltetia.core

import org.junit.Assert.assertTrue
import org.junit.Test

class DriverStartTest : AppTest() {
    @Test fun opensOnLogin() { settle(); assertTrue(shows("Entrar") && shows("Esqueci a senha")) }
}

class ParentsStartTest : AppTest(parents = true) {
    @Test fun opensOnWelcome() { settle(); assertTrue(shows("Mais perto,") && shows("Começar")) }
}
