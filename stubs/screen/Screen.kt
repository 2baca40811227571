// Stand-in for the phone's screen and finger: starts the real activity of one profile under Robolectric with native
// graphics and the stand-in backend, then reads steps from standard input, one a line:
//   tap <text>            type <label> = <text>            back            quit
// After each step it prints the texts on screen and writes target/screen/step-N.png.
package screen

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import backend.Backend
import com.taltetia.core.ParentsActivity
import com.taltetia.core.TaltetiaActivity
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h760dp")
class Screen {
    @Suppress("UNCHECKED_CAST")
    @get:Rule val rule = createAndroidComposeRule((if (profile == "pais") ParentsActivity::class.java else TaltetiaActivity::class.java) as Class<TaltetiaActivity>)

    @Test fun run() {
        val out = File("target/screen").apply { mkdirs() }
        var step = 0
        show(File(out, "step-0.png"))
        for (line in generateSequence { readlnOrNull() }.map { it.trim() }.filter { it.isNotEmpty() }) {
            runCatching {
                when {
                    line == "quit" -> return
                    line == "back" -> rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
                    line.startsWith("tap ") -> line.removePrefix("tap ").let { text ->
                        rule.onAllNodes(hasText(text)).let { if (it.fetchSemanticsNodes().isEmpty()) rule.onAllNodes(hasText(text, substring = true)) else it }
                    }.onFirst().apply { runCatching { performScrollTo() } }.performClick()
                    line.startsWith("type ") -> line.removePrefix("type ").split(" = ", limit = 2).let { (label, text) ->
                        rule.onAllNodes(hasSetTextAction() and hasText(label, substring = true)).onFirst().performTextReplacement(text)
                    }
                    else -> println("? tap <text> | type <label> = <text> | back | quit")
                }
            }.onFailure { println("! ${it.message?.lineSequence()?.firstOrNull()}") }
            show(File(out, "step-${++step}.png"))
        }
    }

    /** Lets the app's requests finish, then prints the texts on screen and writes the window as a PNG. */
    private fun show(png: File) {
        repeat(15) { Thread.sleep(100); rule.waitForIdle() }
        println("---- ${png.name}")
        rule.onAllNodes(isRoot()).fetchSemanticsNodes().forEach { printTexts(it) }
        val view = rule.activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        rule.runOnUiThread { view.draw(Canvas(bitmap)) }
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    private fun printTexts(node: SemanticsNode) {
        val texts = node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            listOfNotNull(node.config.getOrNull(SemanticsProperties.EditableText)?.text?.takeIf { it.isNotEmpty() })
        if (texts.isNotEmpty()) println(texts.joinToString(" | "))
        node.children.forEach { printTexts(it) }
    }

    companion object {
        val profile: String = System.getProperty("profile", "motorista")

        @JvmStatic fun main(args: Array<String>) {
            val backend = Backend(File("target/messages.txt")).start()
            System.setProperty("taltetia.api", backend.api)
            System.setProperty("taltetia.directions", backend.directions)
            println("Stand-in backend on ${backend.api}; messages in target/messages.txt")
            val result = JUnitCore.runClasses(Screen::class.java)
            result.failures.forEach { println(it.trace) }
            backend.stop()
            System.exit(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
