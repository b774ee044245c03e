package cn.meltalin.zhexi.nativeui

import androidx.compose.ui.graphics.luminance
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NativeHomeActivityTest {
    private val engine = StandIn()

    @After
    fun stop() = engine.close()

    private fun start() = Robolectric.buildActivity(NativeHomeActivity::class.java).setup().get()

    @Test
    fun bootShowsTabsInTheSavedTheme() {
        Engine.postJson("/api/settings", "theme" to "dark")
        val a = start()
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
        assertEquals(listOf<String>(), a.texts().filter { it == "解析" })
    }
}
