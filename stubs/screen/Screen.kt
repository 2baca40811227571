// Stand-in for the phone's screen, finger and system: starts the real activity of one profile under Robolectric with
// native graphics against the stand-in backend, then reads steps from standard input, one a line:
//   tap <text>                  type <label> = <text>        back        quit
//   allow | deny                answers the pending permission request
//   pick <file>                 answers the pending "choose a file" request with that file
//   gps <lat> <lon> [accuracy]  a fix from the GPS provider (accuracy in m, default 10)
//   touch <x> <y>               a tap at that pixel of the PNG
//   place <lat> <lon> <address> what the geocoder answers to the app's next address search
//   wait <seconds>              the phone's clock moves on
//   date <yyyy-mm-dd>           sets the open date dialog and presses its OK
//   time <HH:mm>                sets the open time dialog and presses its OK
// Before each step the phone's clock moves on by the real time since the last one, so that it keeps up with the
// backend's. After each step it runs the services the app started, prints the pending permission request, the open
// date or time dialog, the activities the app started and the notifications it posted since the last step, then the
// texts on screen, and writes target/screen/step-N.png.
package screen

import android.app.Activity
import android.app.DatePickerDialog
import android.app.Notification
import android.app.NotificationManager
import android.app.Service
import android.app.TimePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TimePicker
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
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.util.Locale
import org.junit.Rule
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h760dp", shadows = [Screen.PhoneGeocoder::class])
class Screen {
    @Suppress("UNCHECKED_CAST")
    @get:Rule val rule = createAndroidComposeRule((if (profile == "pais") ParentsActivity::class.java else TaltetiaActivity::class.java) as Class<TaltetiaActivity>)
    private val app get() = rule.activity.application
    private val services = mutableMapOf<String, ServiceController<out Service>>()
    private val posted = mutableListOf<Notification>()
    private var permissionRequest: Intent? = null
    private var pickRequest: Intent? = null
    private var picks = 0

    /**
     * The phone's geocoder for the app's own Geocoder (Robolectric's ShadowGeocoder answers only the instance it
     * shadows): answers the next address search with what the last `place` step, or a test, gave.
     */
    @Implements(Geocoder::class)
    class PhoneGeocoder {
        companion object {
            var answer: List<Address> = emptyList()
            /**
             * Always true here, while on a device it depends on a geocoding service being present.
             */
            @JvmStatic @Implementation fun isPresent() = true
        }
        /**
         * The searched name is ignored, unlike Android's Geocoder: the answer is whatever was last
         * set, and it is used for one search only.
         */
        @Implementation fun getFromLocationName(name: String, max: Int, listener: Geocoder.GeocodeListener) =
            listener.onGeocode(answer.take(max).toMutableList().also { answer = emptyList() })
    }

    @Test fun run() {
        shadowOf(app.getSystemService(LocationManager::class.java)).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        val out = File("target/screen").apply { mkdirs() }
        var step = 0
        show(File(out, "step-0.png"))
        // Instant.now() reads the real clock; the app's System.currentTimeMillis() is the phone's.
        var last = Instant.now()
        for (line in generateSequence { readlnOrNull() }.map { it.trim() }.filter { it.isNotEmpty() }) {
            Instant.now().let { now -> moveClock(Duration.between(last, now)); last = now }
            val (command, rest) = line.split(" ", limit = 2).let { it[0] to it.getOrElse(1) { "" } }
            val args = rest.split(" ").filter { it.isNotEmpty() }
            runCatching {
                when (command) {
                    "quit" -> return
                    "back" -> rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
                    "tap" -> rule.onAllNodes(hasText(rest)).let { if (it.fetchSemanticsNodes().isEmpty()) rule.onAllNodes(hasText(rest, substring = true)) else it }
                        .onFirst().apply { runCatching { performScrollTo() } }.performClick()
                    "type" -> rest.split(" = ", limit = 2).let { (label, text) ->
                        rule.onAllNodes(hasSetTextAction() and (hasText(label, substring = true) or hasContentDescription(label, substring = true)))
                            .onFirst().apply { runCatching { performScrollTo() } }.performTextReplacement(text)
                    }
                    "allow", "deny" -> answer(command == "allow")
                    "pick" -> pick(File(rest))
                    "gps" -> shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
                        latitude = args[0].toDouble(); longitude = args[1].toDouble(); accuracy = args.getOrNull(2)?.toFloat() ?: 10f
                        time = System.currentTimeMillis(); elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
                    })
                    "touch" -> rule.runOnUiThread {
                        val now = SystemClock.uptimeMillis()
                        listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP).forEach { action ->
                            rule.activity.window.decorView.dispatchTouchEvent(MotionEvent.obtain(now, now + 50L * action, action, args[0].toFloat(), args[1].toFloat(), 0))
                        }
                    }
                    "place" -> PhoneGeocoder.answer = listOf(Address(Locale("pt", "BR")).apply {
                        latitude = args[0].toDouble(); longitude = args[1].toDouble(); setAddressLine(0, args.drop(2).joinToString(" "))
                    })
                    "wait" -> moveClock(Duration.ofSeconds(args[0].toLong()))
                    "date" -> (openDialog() as? DatePickerDialog ?: error("Nenhum diálogo de data aberto.")).run {
                        LocalDate.parse(rest).let { updateDate(it.year, it.monthValue - 1, it.dayOfMonth) }
                        getButton(DialogInterface.BUTTON_POSITIVE).performClick()
                    }
                    "time" -> (openDialog() as? TimePickerDialog ?: error("Nenhum diálogo de hora aberto.")).run {
                        LocalTime.parse(rest).let { updateTime(it.hour, it.minute) }
                        getButton(DialogInterface.BUTTON_POSITIVE).performClick()
                    }
                    else -> println("? tap <text> | type <label> = <text> | back | allow | deny | pick <file> | gps <lat> <lon> [m] | touch <x> <y> | place <lat> <lon> <address> | wait <s> | date <yyyy-mm-dd> | time <HH:mm> | quit")
                }
            }.onFailure { println("! ${it.message?.lineSequence()?.firstOrNull()}") }
            show(File(out, "step-${++step}.png"))
        }
    }

    private fun moveClock(time: Duration) { shadowOf(Looper.getMainLooper()).idleFor(time); rule.mainClock.advanceTimeBy(time.toMillis()) }

    /**
     * Grants or refuses what the pending permission request asked for and hands the answer to the activity as the
     * result of that request, as the system dialog does.
     */
    private fun answer(allow: Boolean) {
        val request = permissionRequest ?: error("Nenhum pedido de permissão pendente.")
        val permissions = request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)!!
        if (allow) shadowOf(app).grantPermissions(*permissions) else shadowOf(app).denyPermissions(*permissions)
        permissionRequest = null
        val results = IntArray(permissions.size) { if (allow) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED }
        shadowOf(rule.activity).receiveResult(request, Activity.RESULT_OK, Intent()
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, permissions).putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results))
    }

    private fun openDialog() = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }

    /** Hands [file] to the pending "choose a file" request as a content:// address. */
    private fun pick(file: File) {
        val request = pickRequest ?: error("Nenhum pedido de arquivo pendente.")
        if (!file.isFile) error("Arquivo não encontrado: $file")
        val uri = Uri.parse("content://screen/${++picks}/${file.name}")
        shadowOf(rule.activity.contentResolver).registerInputStreamSupplier(uri) { file.inputStream() }
        pickRequest = null
        shadowOf(rule.activity).receiveResult(request, Activity.RESULT_OK, Intent().setData(uri))
    }

    /** Starts and stops the services the app asked for, as the system would. */
    private fun runServices() {
        val shadow = shadowOf(app)
        generateSequence { shadow.nextStartedService }.forEach { intent ->
            @Suppress("UNCHECKED_CAST") val type = Class.forName(intent.component!!.className) as Class<Service>
            services.getOrPut(type.name) { Robolectric.buildService(type, intent).create() }.withIntent(intent).startCommand(0, 1)
        }
        generateSequence { shadow.nextStoppedService }.forEach { services.remove(it.component!!.className)?.destroy() }
        services.entries.removeAll { (_, service) -> shadowOf(service.get()).isStoppedBySelf.also { if (it) service.destroy() } }
    }

    /** Lets the app's requests finish, then prints what the phone shows and writes the window as a PNG. */
    private fun show(png: File) {
        repeat(15) { Thread.sleep(100); rule.waitForIdle(); runServices() }
        println("---- ${png.name}")
        generateSequence { shadowOf(rule.activity).nextStartedActivityForResult }.forEach {
            if (it.intent.action == PackageManager.ACTION_REQUEST_PERMISSIONS) permissionRequest = it.intent else pickRequest = it.intent
        }
        permissionRequest?.let { println("[permissão pedida] ${it.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)!!.joinToString()}") }
        when (val dialog = openDialog()) {
            is DatePickerDialog -> dialog.datePicker.run { println("[diálogo de data] ${LocalDate.of(year, month + 1, dayOfMonth)}") }
            is TimePickerDialog -> dialog.window?.decorView?.let { find(it, TimePicker::class.java) }?.run { println("[diálogo de hora] ${LocalTime.of(hour, minute)}") }
        }
        generateSequence { shadowOf(rule.activity).nextStartedActivity }.filter { it.action != PackageManager.ACTION_REQUEST_PERMISSIONS }.forEach { intent ->
            @Suppress("DEPRECATION") val text = intent.getStringExtra(Intent.EXTRA_TEXT) ?: intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)?.getStringExtra(Intent.EXTRA_TEXT)
            println("[atividade] ${intent.action}" + listOfNotNull(intent.data, intent.type, text).joinToString("") { " | $it" })
        }
        shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.filter { n -> posted.none { it === n } }.forEach {
            posted += it
            println("[notificação] ${it.extras.getCharSequence(Notification.EXTRA_TITLE)} — ${it.extras.getCharSequence(Notification.EXTRA_TEXT)}")
        }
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

        /** The first view of [type] in [view]'s tree. */
        fun <T : View> find(view: View, type: Class<T>): T? =
            if (type.isInstance(view)) type.cast(view) else (view as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it), type) } }

        @JvmStatic fun main(args: Array<String>) {
            // The apps' own settings win; without them this run starts its own stand-in backend.
            val backend = if (System.getProperty("taltetia.api") != null) null else Backend(File("target/messages.txt")).start().also {
                System.setProperty("taltetia.api", it.api)
                System.setProperty("taltetia.directions", it.directions)
                println("Stand-in backend on ${it.api}; messages in target/messages.txt")
            }
            val result = JUnitCore.runClasses(Screen::class.java)
            result.failures.forEach { println(it.trace) }
            backend?.stop()
            System.exit(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
