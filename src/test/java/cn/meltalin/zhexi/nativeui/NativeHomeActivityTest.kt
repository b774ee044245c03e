/*
 * Robolectric tests that boot NativeHomeActivity against a stub engine and check what its Compose
 * screen shows and what the engine ends up holding. Each test gets its own StandIn, which starts
 * the stub process and points Engine at it. The tests drive the screen through the semantics
 * helpers node, click, type and await, then check texts, text styles, the VideoView, toasts, or
 * settings and tasks read back over HTTP. Settings posted before start are what boot reads.
 * restart() clears the in-memory settings so that a second start sees only what the engine saved.
 */
package cn.meltalin.zhexi.nativeui

import android.app.Activity
import android.widget.VideoView
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.state.ToggleableState
import org.junit.Assert.assertNotEquals
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowVideoView
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NativeHomeActivityTest {
    /**
     * JUnit builds a fresh instance for each test, so each test gets its own temp folder, port and
     * stub process.
     */
    private val engine = StandIn()

    @After
    fun stop() = engine.close()

    private fun start() = Robolectric.buildActivity(NativeHomeActivity::class.java).setup().get()

    @Test
    fun bootShowsTabsInTheSavedTheme() {
        // Saved before start so that boot loads the dark theme from the engine.
        Engine.postJson("/api/settings", "theme" to "dark")
        val a = start()
        // node waits for the label, so returning here means boot has finished.
        a.node("开始解析")
        assertTrue(a.texts().containsAll(listOf("解析", "下载", "设置")))
        // Dark scheme: a filled button's label turns from white to deep purple.
        assertTrue(a.node("开始解析").layout().layoutInput.style.color.luminance() < 0.2f)
    }

    @Test
    fun bootErrorWhenTheEngineIsDown() {
        engine.close()
        val a = start()
        await { a.texts().any { it.startsWith("引擎启动失败：") } }
        // In the boot-error state no tab label is shown.
        assertEquals(listOf<String>(), a.texts().filter { it == "解析" })
    }

    /** Opens the 解析 tab on a page of the stand-in's that holds two videos and one image. */
    private fun probed(): Activity {
        File(engine.folder, "page.html").writeText(
            """<html><head><title>Test clip</title><meta name="author" content="Alice"></head><body>
            <video src="a.mp4" poster="c.png"></video><video><source src="b.mp4"></video><img src="c.png"></body></html>""",
        )
        // Only b.mp4 is written to the folder, as 4096 zero bytes; a.mp4 and c.png do not exist
        // there.
        File(engine.folder, "b.mp4").writeBytes(ByteArray(4096))
        val a = start()
        // The link comes after other words, so the probe has to pick the URL out of the field
        // text.
        a.type("看看 ${engine.url}/page.html")
        a.click("开始解析")
        // The page title showing up marks the end of the probe.
        a.node("Test clip")
        return a
    }

    @Test
    fun probeShowsTheResultOrItsError() {
        val a = probed()
        assertTrue(a.texts().containsAll(listOf("Alice · 共 3 项", "1. 视频", "2. 视频", "3. 图片", "a.mp4", "b.mp4", "c.png")))
        // b.mp4 is not a page, so probing it directly gives the video/mp4 error checked below.
        a.type("${engine.url}/b.mp4")
        a.click("开始解析")
        a.node("解析失败：链接不是网页：video/mp4")
    }

    /**
     * Returns null when the tree holds no VideoView, which is how the stop check below works.
     */
    private fun Activity.video() = window.decorView.first(VideoView::class.java)

    @Test
    fun previewPlaysSwitchesAndStops() {
        val a = probed()
        a.click("▶")
        assertEquals("${engine.url}/a.mp4", shadowOf(a.video()).videoPath)
        a.click("▶") // item 2: item 1 now reads 停止
        val player = a.video()!!
        assertEquals("${engine.url}/b.mp4", shadowOf(player).videoPath)
        a.click("停止")
        // player is kept from before the stop so its final state can still be read after the view
        // is gone.
        assertEquals(null, a.video())
        assertEquals(ShadowVideoView.STOP, shadowOf(player).currentVideoState)
    }

    @Test
    fun downloadOneItem() {
        val a = probed()
        // Index 1 selects the second item's 下载 button, which is why only b.mp4 is queued.
        a.click("下载", 1)
        await { ShadowToast.getTextOfLatestToast() == "已加入下载队列" }
        assertEquals(listOf("b.mp4"), engine.tasks().map { it.getString("name") })
    }

    @Test
    fun downloadAllItems() {
        val a = probed()
        a.click("全部下载")
        await { ShadowToast.getTextOfLatestToast() == "已加入 3 个媒体" }
        assertEquals(listOf("a.mp4", "b.mp4", "c.png"), engine.tasks().map { it.getString("name") })
    }

    @Test
    fun downloadsTabFollowsTheTasksWhileShown() {
        // 300_000 bytes is 292.97 KB, which the list shows as "293.0 KB / 293.0 KB".
        File(engine.folder, "song.mp3").writeBytes(ByteArray(300_000))
        Engine.postJson("/api/downloads/add", "url" to "${engine.url}/song.mp3", "name" to "song.mp3")
        // This download is meant to fail, and the 失败 and 错误： checks below expect exactly that.
        Engine.postJson("/api/downloads/add", "url" to "http://127.0.0.1:1/gone.mp4", "name" to "gone.mp4")
        val a = start()
        a.click("下载")
        a.node("已完成")
        a.node("失败")
        assertTrue(a.texts().containsAll(listOf("song.mp3", "293.0 KB / 293.0 KB", "gone.mp4")))
        assertTrue(a.texts().any { it.startsWith("错误：") })
        a.click("设置")
        // Leaving the tab must end the thread named downloads-refresh.
        await(what = "refresh to stop") { Thread.getAllStackTraces().keys.none { it.name == "downloads-refresh" } }
    }

    private fun Activity.selected(text: String): Boolean {
        var n: SemanticsNode? = node(text)
        // Climbs to the nearest ancestor that carries Selected; the !! below throws if there is
        // none.
        while (n != null && n.config.getOrNull(SemanticsProperties.Selected) == null) n = n.parent
        return n!!.config[SemanticsProperties.Selected]
    }

    /** Starts the app again as after a restart, with nothing but what the engine saved. */
    private fun restart(): Activity {
        // Clears the in-memory settings so the new start reads only what the engine stored.
        Engine.settings.value = ZxSettings()
        return start().apply { click("设置") }
    }

    @Test
    @Config(qualifiers = "h1400dp")
    fun appearanceCardAppliesLiveAndSaves() {
        val a = start()
        a.click("设置")
        val style = { a.node("主题").layout().layoutInput.style }
        // Each call reads the bounds again, so tabBefore keeps the values from before the clicks.
        val tab = { a.node("解析").parent!!.boundsInRoot } // read now: a node reads its layout live
        val (font, tabBefore) = style().fontFamily to tab()
        assertTrue(style().color.luminance() < 0.5f)
        // A positive left edge means the tab bar starts inset; after 全宽贴底 it has to sit at 0.
        assertTrue(tabBefore.left > 0f)
        a.click("深色")
        assertTrue(style().color.luminance() > 0.5f)
        a.click("110%")
        assertTrue(tab().height > tabBefore.height)
        a.click("宋体")
        assertNotEquals(font, style().fontFamily)
        a.click("全宽贴底")
        assertEquals(0f, tab().left)
        a.click("模糊")
        a.click("液态玻璃")
        // Saving is asynchronous, so the test waits for the last toggle. optBoolean defaults to
        // true, so a missing key counts as not saved yet.
        await(what = "saved") { engine.settings().optBoolean("glass", true) == false }
        val saved = engine.settings()
        assertEquals(listOf("dark", 110, "song", "bar", false), listOf(saved["theme"], saved["zoom"], saved["font"], saved["style"], saved["blur"]))
        val b = restart()
        assertTrue(listOf("深色", "110%", "宋体", "全宽贴底").all { b.selected(it) })
        // The toggle state is held by the parent row, not by the label node.
        assertEquals(listOf(ToggleableState.Off, ToggleableState.Off), listOf("模糊", "液态玻璃").map { b.node(it).parent!!.config[SemanticsProperties.ToggleableState] })
    }

    @Test
    @Config(qualifiers = "h1400dp")
    fun downloadCardSavesWorkersAndRetriesForNewDownloads() {
        val a = start()
        a.click("设置")
        a.click("8 线程（最快）")
        a.click("重试 2 次")
        a.click("自动识别剪贴板")
        // 自动识别剪贴板 is the last click, so once it is saved the earlier choices are saved too.
        await(what = "saved") { !engine.settings().optBoolean("clipboard", true) }
        assertEquals(listOf(8, 2), engine.settings().let { listOf(it["workers"], it["retries"]) })
        // A task added after the change must take workers 8 and retries 2 from the settings.
        Engine.postJson("/api/downloads/add", "url" to "${engine.url}/", "name" to "page.html")
        val task = engine.tasks().single()
        assertEquals(listOf(8, 2), listOf(task["workers"], task["retries"]))
        val b = restart()
        assertTrue(b.selected("8 线程（最快）") && b.selected("重试 2 次"))
        assertEquals(ToggleableState.Off, b.node("自动识别剪贴板").parent!!.config[SemanticsProperties.ToggleableState])
    }
}
