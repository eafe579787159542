package com.welderio.meetingrecorder

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import java.io.File
import java.util.concurrent.TimeUnit
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper

/**
 * Starts the real app (MeetingRecorderApp, MainActivity) under Robolectric for a person to look at;
 * not part of the suite (the name does not end in Test). tools/run-app.sh runs it against the
 * backend stand-in:
 *   mvn -q test -Dtest=AppLauncher -Dmeetingrecorder.baseUrl=http://127.0.0.1:8787/ [-Dsteps=…]
 * It writes target/screenshots/start.png and prints the texts on screen. `steps` (";"-separated)
 * drives the app further: `click:TEXT`, `type:LABEL=VALUE`, `wait:TEXT`, `shot:NAME`, `scroll:TEXT` (scrolls
 * the first lazy list until a row with TEXT shows); in VALUE,
 * {captcha} and {sms} stand for the last codes the stand-in printed to the file -DbackendLog names.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class AppLauncher {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test fun start() {
        settle()
        shot("start")
        System.getProperty("steps").orEmpty().split(";").filter { it.isNotBlank() }.forEach { step ->
            val (verb, arg) = step.trim().split(":", limit = 2)
            println("> $step")
            when (verb) {
                // Texts outside a scrolling container (the tab bar, say) are clicked where they are.
                "click" -> rule.onAllNodes(hasText(arg)).onFirst().apply { runCatching { performScrollTo() } }.performClick()
                "type" -> {
                    val (label, value) = arg.split("=", limit = 2)
                    rule.onAllNodes(hasSetTextAction() and hasText(label)).onFirst().performTextReplacement(codes(value))
                }
                "scroll" -> rule.onAllNodes(hasScrollToIndexAction()).onFirst().performScrollToNode(hasText(arg, substring = true))
                "wait" -> rule.waitUntil(20_000) { followWallClock(); rule.onAllNodes(hasText(arg, substring = true)).fetchSemanticsNodes().isNotEmpty() }
                "shot" -> shot(arg)
            }
            settle()
        }
    }

    private fun settle() = repeat(20) {
        Thread.sleep(100)
        followWallClock()
        rule.waitForIdle()
    }

    private var wallClock = System.currentTimeMillis()

    /** The main looper's clock stands still under Robolectric: move it on with the wall clock, so the app's timers run. */
    private fun followWallClock() {
        val now = System.currentTimeMillis()
        ShadowLooper.idleMainLooper(now - wallClock, TimeUnit.MILLISECONDS)
        wallClock = now
    }

    private fun codes(value: String): String {
        val log = System.getProperty("backendLog")?.let { File(it).readLines() }.orEmpty()
        fun last(kind: String) = log.lastOrNull { it.startsWith(kind) }?.substringAfterLast("code=").orEmpty()
        return value.replace("{captcha}", last("[captcha]")).replace("{sms}", last("[sms]"))
    }

    private fun shot(name: String) {
        val root = rule.activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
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
}
