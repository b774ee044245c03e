package cn.meltalin.zhexi.nativeui

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.webkit.WebView
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import cn.meltalin.zhexi.MainActivity
import coil.imageLoader
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * Not a test: the app's host here. Starts NativeHomeActivity and MainActivity under Robolectric
 * against the engine at Engine.baseUrl (-Dzhexi.engine=…), prints what each screen shows and saves
 * a PNG of each in target/screens; with -Dlink=… it first probes that link on the 解析 tab.
 * Run: mvn test -Dtest=AppLauncher
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h800dp")
class AppLauncher {
    @Test
    fun launch() {
        val home = Robolectric.buildActivity(NativeHomeActivity::class.java).setup().get()
        await(30_000, "boot") { home.texts().none { it == "正在启动引擎…" } }
        show(home, "native-boot")
        System.getProperty("link")?.let { link ->
            home.type(link)
            home.click("开始解析")
            await(30_000, "probe") { home.texts().none { it == "解析中…" } }
            if (home.nodes().any { it.config.getOrNull(SemanticsProperties.ContentDescription) == listOf("封面") })
                await(30_000, "cover") { home.imageLoader.memoryCache!!.size > 0 } // coil loads it in the background
            show(home, "native-解析")
        }
        if ("设置" in home.texts()) {
            for (tab in listOf("下载", "设置")) {
                home.click(tab, home.texts().count { it == tab } - 1) // the bottom bar's, after the items' 下载
                Thread.sleep(1200) // one refresh of the downloads list
                await { true }
                show(home, "native-$tab")
            }
        }
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val web = main.window.decorView.first(WebView::class.java)!!
        println("== MainActivity: WebView at ${shadowOf(web).lastLoadedUrl}, page bridge ZxAudio = ${shadowOf(web).getJavascriptInterface("ZxAudio")}")
        show(main, "classic")
    }

    private fun show(a: Activity, name: String) {
        println("== $name")
        a.texts().forEach { println("   $it") }
        val v = a.window.decorView
        val bitmap = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)
        v.draw(Canvas(bitmap))
        val png = File("target/screens/$name.png").apply { parentFile.mkdirs() }
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("   screenshot: $png")
    }
}
