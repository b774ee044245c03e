package cn.meltalin.zhexi.nativeui

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextLayoutResult
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.net.ServerSocket
import java.nio.file.Files
import java.time.Duration

/** Test helper: runs stubs/engine.py on a free loopback port and points Engine at it. */
class StandIn : AutoCloseable {
    val folder: File = Files.createTempDirectory("engine").toFile()
    val port = ServerSocket(0).use { it.localPort }
    val url = "http://127.0.0.1:$port"
    private val process = ProcessBuilder("python3", System.getProperty("stubs.dir", "stubs") + "/engine.py", "$port", "$folder")
        .redirectErrorStream(true).redirectOutput(File(folder, "log.txt")).start()

    init {
        Engine.baseUrl = url
        await(10_000) { runCatching { Engine.getJson("/api/settings") }.isSuccess }
    }

    fun settings(): JSONObject = Engine.getJson("/api/settings").getJSONObject("settings")

    fun tasks() = Engine.getJson("/api/downloads").getJSONArray("tasks").let { a -> List(a.length()) { a.getJSONObject(it) } }

    override fun close() {
        process.destroy()
    }
}

/** Runs the main looper and waits until the condition holds, failing after the timeout. */
fun await(ms: Long = 15_000, what: String = "condition", cond: () -> Boolean) {
    val end = System.currentTimeMillis() + ms
    while (!cond()) {
        check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        Thread.sleep(20)
    }
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
}

/**
 * The semantics nodes that the Compose screen of the activity shows now (unmerged), after the
 * measure and layout pass that a frame would run (Robolectric draws no frames).
 */
@OptIn(androidx.compose.ui.ExperimentalComposeUiApi::class)
fun Activity.nodes(): List<SemanticsNode> {
    fun all(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap { all(it) }
    return window.decorView.first(ViewRootForTest::class.java)?.let { it.measureAndLayoutForTest(); all(it.semanticsOwner.unmergedRootSemanticsNode) } ?: emptyList()
}

/** The first view of the type in the tree under this one, this one included. */
fun <T> View.first(type: Class<T>): T? = if (type.isInstance(this)) type.cast(this)
    else (this as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { g.getChildAt(it).first(type) } }

val SemanticsNode.text get() = config.getOrNull(SemanticsProperties.Text)?.joinToString("") { it.text }

fun Activity.texts() = nodes().mapNotNull { it.text }

fun Activity.node(text: String, index: Int = 0): SemanticsNode {
    await(what = text) { nodes().count { it.text == text } > index }
    return nodes().filter { it.text == text }[index]
}

/** Clicks the node, or the nearest ancestor that takes clicks, as a finger would. */
fun Activity.click(text: String, index: Int = 0) {
    var n: SemanticsNode? = node(text, index)
    while (n != null && n.config.getOrNull(SemanticsActions.OnClick) == null) n = n.parent
    n!!.config[SemanticsActions.OnClick].action!!.invoke()
    await { true }
}

fun Activity.type(text: String) {
    val field = nodes().first { it.config.getOrNull(SemanticsActions.SetText) != null }
    field.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(text))
    await { true }
}

/** How the text is laid out now: its style holds the colour and font family in force. */
fun SemanticsNode.layout(): TextLayoutResult {
    val out = mutableListOf<TextLayoutResult>()
    config[SemanticsActions.GetTextLayoutResult].action!!.invoke(out)
    return out.single()
}
