package com.welderio.meetingrecorder

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.app.Service
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Rect
import android.os.Looper
import android.view.Gravity
import android.view.WindowManager
import android.view.WindowManagerGlobal
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.welderio.meetingrecorder.core.network.AppContainer
import com.welderio.meetingrecorder.stubs.MediaStoreStandIn
import com.welderio.meetingrecorder.stubs.MicrophoneStandIn
import java.io.File
import java.time.Duration
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Starts the real app (MeetingRecorderApp, MainActivity) under Robolectric for a person to look at;
 * not part of the suite (the name does not end in Test). tools/run-app.sh runs it against the
 * backend stand-in:
 *   mvn -q test -Dtest=AppLauncher -Dmeetingrecorder.baseUrl=http://127.0.0.1:8787/ [-Dsteps=…]
 * It writes target/screenshots/start.png and prints the texts on screen. `steps` (";"-separated)
 * drives the app further: `click:TEXT` (the first clickable node with that text or description),
 * `type:LABEL=VALUE`, `wait:TEXT`, `shot:NAME`, `idle:SECONDS` (lets that much of the app's clock
 * pass: under Robolectric it stands still otherwise; it also follows the wall clock between steps
 * and while waiting), `scroll:TEXT` (scrolls the first lazy list until a row with TEXT shows),
 * `restart:` (the app's process dies and starts again, see [restart]); in VALUE, {captcha} and
 * {sms} stand for the last codes the stand-in printed to the file -DbackendLog names.
 * The microphone and the media store are the stand-ins in stubs/android; recording is permitted.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi", shadows = [MicrophoneStandIn::class])
class AppLauncher {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test fun start() {
        MediaStoreStandIn.register()
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS)
        settle()
        shot("start")
        System.getProperty("steps").orEmpty().split(";").filter { it.isNotBlank() }.forEach { step ->
            val (verb, arg) = step.trim().split(":", limit = 2)
            println("> $step")
            when (verb) {
                "click" -> rule.onAllNodes((hasText(arg) or hasContentDescription(arg)) and hasClickAction()).onFirst().run {
                    runCatching { performScrollTo() } // nodes outside a scrolling list (tabs, dialogs) need none
                    performClick()
                }
                "type" -> {
                    val (label, value) = arg.split("=", limit = 2)
                    rule.onAllNodes(hasSetTextAction() and hasText(label)).onFirst().performTextReplacement(codes(value))
                }
                "scroll" -> rule.onAllNodes(hasScrollToIndexAction()).onFirst().performScrollToNode(hasText(arg, substring = true))
                "wait" -> rule.waitUntil(20_000) { followWallClock(); rule.onAllNodes(hasText(arg, substring = true)).fetchSemanticsNodes().isNotEmpty() }
                "shot" -> shot(arg)
                "idle" -> shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(arg.toLong()))
                "restart" -> restart()
            }
            settle()
            runServices()
        }
    }

    private val app get() = ApplicationProvider.getApplicationContext<MeetingRecorderApp>()
    private var scenario: ActivityScenario<MainActivity>? = null

    /**
     * As if the app's process had died and started again (a recording still running stays behind in
     * the engine's folder): the activity and services end, AppContainer's instance is dropped,
     * MeetingRecorderApp.onCreate runs its start-up again and a new MainActivity opens.
     */
    private fun restart() {
        (scenario ?: rule.activityRule.scenario).close()
        services.values.forEach { it.destroy() }
        services.clear()
        AppContainer::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        app.onCreate()
        scenario = ActivityScenario.launch(MainActivity::class.java)
    }

    private val services = mutableMapOf<String, ServiceController<Service>>()

    /** Robolectric only records startService/stopService: runs the started services, prints their notification. */
    private fun runServices() {
        val started = shadowOf(app)
        generateSequence { started.nextStartedService }.forEach { intent ->
            @Suppress("UNCHECKED_CAST") val type = Class.forName(intent.component!!.className) as Class<Service>
            val service = services.getOrPut(type.name) { Robolectric.buildService(type, intent).create() }.startCommand(0, 1).get()
            shadowOf(service).lastForegroundNotification?.let { n ->
                val channel = app.getSystemService(NotificationManager::class.java)?.getNotificationChannel(n.channelId)?.name
                println("  service ${type.simpleName} in the foreground, notification [$channel] " +
                    "${n.extras.getString(Notification.EXTRA_TITLE)}: ${n.extras.getString(Notification.EXTRA_TEXT)}")
            }
        }
        generateSequence { started.nextStoppedService }.forEach { intent ->
            services.remove(intent.component!!.className)?.destroy()
            println("  service ${intent.component!!.shortClassName} stopped")
        }
    }

    private fun settle() = repeat(20) {
        Thread.sleep(100)
        followWallClock()
        rule.waitForIdle()
    }

    private var wallClock = System.currentTimeMillis()

    /** Between steps and while waiting the app's clock moves on with the wall clock, so its timers run as on a device. */
    private fun followWallClock() {
        val now = System.currentTimeMillis()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - wallClock))
        wallClock = now
    }

    private fun codes(value: String): String {
        val log = System.getProperty("backendLog")?.let { File(it).readLines() }.orEmpty()
        fun last(kind: String) = log.lastOrNull { it.startsWith(kind) }?.substringAfterLast("code=").orEmpty()
        return value.replace("{captcha}", last("[captcha]")).replace("{sms}", last("[sms]"))
    }

    private fun shot(name: String) {
        // every window of the app, the activity's first (a bottom sheet or a dialog has a window of
        // its own), placed by its gravity and dimming what lies behind it as the window manager does
        val roots = WindowManagerGlobal.getInstance().let { g -> g.viewRootNames.map(g::getRootView) }
        val bitmap = Bitmap.createBitmap(roots.first().width, roots.first().height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        roots.forEach { view ->
            val params = view.layoutParams as WindowManager.LayoutParams
            if (params.flags and WindowManager.LayoutParams.FLAG_DIM_BEHIND != 0) {
                canvas.drawColor(Color.argb((params.dimAmount * 255).toInt(), 0, 0, 0))
            }
            val at = Rect().also { Gravity.apply(params.gravity, view.width, view.height, Rect(0, 0, bitmap.width, bitmap.height), it) }
            canvas.save()
            canvas.translate(at.left.toFloat(), at.top.toFloat())
            view.draw(canvas)
            canvas.restore()
        }
        val out = File("target/screenshots/$name.png")
        out.parentFile.mkdirs()
        out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: ${out.absolutePath}")
        rule.onAllNodes(SemanticsMatcher("any") { true }, useUnmergedTree = true).fetchSemanticsNodes().forEach { node ->
            val texts = node.config.getOrNull(SemanticsProperties.Text).orEmpty() +
                listOfNotNull(node.config.getOrNull(SemanticsProperties.EditableText))
            texts.map { it.text }.filter { it.isNotBlank() }.forEach { println("  text: $it") }
        }
    }

    companion object {
        /**
         * Draws each window in its frames, as a device does; Robolectric draws none by default. A
         * dialog's window is measured twice by its DecorView, and the layout its text field then
         * asks for runs only in a draw: without one, Compose never gets idle once the nickname
         * dialog opens.
         */
        @BeforeClass @JvmStatic fun drawWindows() {
            System.setProperty("robolectric.useRealDrawTraversals", "true")
        }
    }
}
