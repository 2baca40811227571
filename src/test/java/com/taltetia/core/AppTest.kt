package com.taltetia.core

import android.content.Intent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import backend.Backend
import com.taltetia.platform.Api
import com.taltetia.platform.json
import com.taltetia.platform.str
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import java.io.File
import java.net.ServerSocket
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The tests' one helper: a fresh stand-in backend on a free port, the real activity of one profile, and sign-in. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest(parents: Boolean = false) {
    /**
     * JUnit builds a new instance for every test method, so each test gets its own backend,
     * messages file and data, set up before the rule below launches the activity.
     */
    val messages: File = File.createTempFile("messages", ".txt")
    val backend = Backend(messages).start().also {
        System.setProperty("taltetia.api", it.api)
        System.setProperty("taltetia.directions", it.directions)
    }
    @Suppress("UNCHECKED_CAST")
    @get:Rule val rule = createAndroidComposeRule((if (parents) ParentsActivity::class.java else TaltetiaActivity::class.java) as Class<TaltetiaActivity>)
    val model get() = rule.activity.model

    /**
     * Stops the backend after each test so its port and thread do not outlive the test.
     */
    @After fun stopBackend() = backend.stop()

    /** Points the app at a port nobody listens on while [block] runs. */
    fun offline(block: () -> Unit) {
        // Port 0 lets the system pick a free port; closing the socket at once leaves an address
        // that refuses connections.
        val port = ServerSocket(0).use { it.localPort }
        System.setProperty("taltetia.api", "http://127.0.0.1:$port/api/v1/")
        // The finally block restores the live backend even when the block throws.
        try { block() } finally { System.setProperty("taltetia.api", backend.api) }
    }

    /** Waits for the model's requests to finish. */
    fun settle() { repeat(100) { rule.waitForIdle(); if (!model.busy) { Thread.sleep(30); rule.waitForIdle(); if (!model.busy) return }; Thread.sleep(30) } }

    fun signIn(email: String, password: String = PASSWORD) { rule.runOnUiThread { model.login(email, password) }; settle() }

    /** Taps the node whose text is [text], or else the first that contains it. */
    fun tap(text: String) {
        // An exact match comes first, because a substring search would also hit longer labels that
        // contain the text. Scrolling is best-effort, since a node outside any scroll container
        // makes it throw.
        rule.onAllNodes(hasText(text)).let { if (it.fetchSemanticsNodes().isEmpty()) rule.onAllNodes(hasText(text, substring = true)) else it }
            .onFirst().apply { runCatching { performScrollTo() } }.performClick()
        settle()
    }

    /** Taps the last button showing [text] (the screen's own button, after a card that repeats it). */
    fun tapLast(text: String) { rule.onAllNodes(hasText(text) and hasClickAction()).onLast().apply { runCatching { performScrollTo() } }.performClick(); settle() }

    /** The driver's profile: the Empresa tab, then its profile button. */
    fun driverProfile() { tap("Empresa"); tap("Meu perfil e preferências") }

    /** A parent's header menu on the Perfil tab, then [item]. */
    fun parentMenu(item: String) { tap("Perfil"); rule.onNode(hasContentDescription("Mais opções")).performClick(); settle(); tap(item) }

    /**
     * The index follows the order of all toggleable nodes in the semantics tree.
     */
    fun toggle(index: Int) { rule.onAllNodes(isToggleable())[index].apply { runCatching { performScrollTo() } }.performSemanticsAction(SemanticsActions.OnClick); settle() }

    /** The text that the last share chooser carries. */
    fun sharedText(): String = shadowOf(rule.activity).nextStartedActivity.let { chooser ->
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The chooser wraps the real ACTION_SEND intent, which carries the text.
        @Suppress("DEPRECATION") (chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!).also { assertEquals(Intent.ACTION_SEND, it.action) }.getStringExtra(Intent.EXTRA_TEXT)!!
    }

    /** Types into the text field whose label is [label]. */
    fun type(label: String, text: String) { rule.onAllNodes(hasSetTextAction() and (hasText(label) or hasContentDescription(label))).onFirst().apply { runCatching { performScrollTo() } }.performTextReplacement(text); settle() }

    /** Signs another demo account in straight against the backend, as the other app or a second phone would. */
    fun other(email: String): Api = runBlocking { Api().request("auth/login", json("email" to email, "password" to PASSWORD, "device_name" to "teste")) }.str("token").let { t -> Api { t } }
    fun Api.call(path: String, body: JSONObject? = null): JSONObject = runBlocking { request(path, body) }
    /** The demo driver's side: one action, or the driver's snapshot when [action] is blank. */
    fun driver(action: String = "", body: JSONObject = JSONObject()) =
        other("motorista@taltetia.test").call(if (action.isBlank()) "mobile/bootstrap?profile=motorista" else "mobile/actions/$action", body.takeIf { action.isNotBlank() })

    /**
     * Matches substrings anywhere in the semantics tree, whether or not the node is scrolled into
     * view.
     */
    fun shows(text: String) = rule.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()

    companion object { const val PASSWORD = "Taltetia2026!" }
}
