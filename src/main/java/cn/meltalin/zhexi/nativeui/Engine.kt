package cn.meltalin.zhexi.nativeui

import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.mutableStateOf
import org.json.JSONObject
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/**
 * The app's client for the local download engine, an HTTP service answering under /api/… with
 * JSON objects that carry ok and, on failure, error.
 */
object Engine {
    /** The engine's address: this machine's loopback unless -Dzhexi.engine=… points elsewhere. */
    @JvmField
    var baseUrl: String = System.getProperty("zhexi.engine", "http://127.0.0.1:18650")

    /** The saved settings, loaded by boot and changed through saveSettings. */
    val settings = mutableStateOf(ZxSettings())

    interface BootListener {
        fun onBoot(ok: Boolean, error: String?)
    }

    /**
     * Reaches the engine and loads its saved settings on a worker thread, then applies them and
     * reports on the main thread.
     */
    fun boot(listener: BootListener) {
        Thread {
            val result = try {
                settingsOf(getJson("/api/settings").optJSONObject("settings") ?: JSONObject())
            } catch (e: Exception) {
                e
            }
            Handler(Looper.getMainLooper()).post {
                if (result is ZxSettings) {
                    settings.value = result
                    ZxLook.apply(result.theme, result.font, result.zoom, result.style, result.blur, result.glass)
                    listener.onBoot(true, null)
                } else {
                    listener.onBoot(false, (result as Exception).message ?: result.toString())
                }
            }
        }.start()
    }

    /** Posts the pairs as one JSON object; returns the answer or throws with the engine's error. */
    fun postJson(path: String, vararg pairs: Pair<String, Any?>): JSONObject =
        call(path, JSONObject().apply { for ((k, v) in pairs) put(k, v) }.toString())

    fun getJson(path: String): JSONObject = call(path, null)

    private fun call(path: String, body: String?): JSONObject {
        val c = URL(baseUrl + path).openConnection() as HttpURLConnection
        c.connectTimeout = 5000
        c.readTimeout = 60000
        try {
            if (body != null) {
                c.requestMethod = "POST"
                c.doOutput = true
                c.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                c.outputStream.use { it.write(body.toByteArray()) }
            }
            val code = c.responseCode
            val text = (if (code < 400) c.inputStream else c.errorStream)?.bufferedReader()?.use { it.readText() }
            val answer = try { JSONObject(text ?: "") } catch (e: Exception) { throw IOException("HTTP $code") }
            if (code >= 400 || !answer.optBoolean("ok", true)) throw IOException(answer.optString("error", "HTTP $code"))
            return answer
        } finally {
            c.disconnect()
        }
    }

    private fun settingsOf(j: JSONObject) = ZxSettings().run {
        ZxSettings(
            j.optString("theme", theme), j.optString("style", style), j.optString("font", font),
            j.optBoolean("blur", blur), j.optBoolean("glass", glass), j.optInt("zoom", zoom),
            j.optInt("workers", workers), j.optInt("retries", retries), j.optBoolean("clipboard", clipboard),
            j.optBoolean("beta", beta), j.optBoolean("showRecommend", showRecommend), j.optBoolean("showAbout", showAbout),
        )
    }

    /** The settings as the pairs that postJson sends to /api/settings. */
    fun settingsPairs(s: ZxSettings) = arrayOf(
        "theme" to s.theme, "style" to s.style, "font" to s.font, "blur" to s.blur, "glass" to s.glass,
        "zoom" to s.zoom, "workers" to s.workers, "retries" to s.retries, "clipboard" to s.clipboard,
        "beta" to s.beta, "showRecommend" to s.showRecommend, "showAbout" to s.showAbout,
    )
}
