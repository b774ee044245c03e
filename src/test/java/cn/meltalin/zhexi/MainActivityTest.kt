package cn.meltalin.zhexi

import android.app.Notification
import android.app.NotificationManager
import android.media.AudioFormat
import android.media.MediaFormat
import android.webkit.WebView
import cn.meltalin.zhexi.nativeui.Engine
import cn.meltalin.zhexi.nativeui.first
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.util.DataSource
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.file.Files
import kotlin.math.sin

/** Little-endian bytes of the values, each `size` bytes wide. */
fun le(size: Int, vararg v: Long) = ByteBuffer.allocate(size * v.size).order(ByteOrder.LITTLE_ENDIAN).apply {
    for (x in v) when (size) { 2 -> putShort(x.toShort()); 4 -> putInt(x.toInt()); else -> repeat(size) { put((x shr (8 * it)).toByte()) } }
}.array()

/** A RIFF/WAVE file of the chunks, each odd-sized one padded as RIFF asks. */
fun riff(vararg chunks: Pair<String, ByteArray>): ByteArray {
    val body = chunks.fold("WAVE".toByteArray()) { acc, (id, data) ->
        acc + id.toByteArray() + le(4, data.size.toLong()) + data + ByteArray(data.size % 2)
    }
    return "RIFF".toByteArray() + le(4, body.size.toLong()) + body
}

fun fmt(tag: Int, channels: Int, rate: Int, bits: Int, ext: ByteArray = ByteArray(0)) =
    le(2, tag.toLong(), channels.toLong()) + le(4, rate.toLong(), rate.toLong() * channels * bits / 8) +
        le(2, channels * bits / 8L, bits.toLong()) + ext

/** A sine tone: `frames` frames of `channels` samples, each `bits` wide. */
fun tone(frames: Int, channels: Int, bits: Int) =
    le(bits / 8, *LongArray(frames * channels) { (sin(it / channels * 0.05) * ((1L shl (bits - 2)))).toLong() })

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val dir: File = Files.createTempDirectory("audio").toFile()

    /** Starts MainActivity and returns the bridge its page gets as window.ZxAudio. */
    private fun bridge(): MainActivity.Bridge {
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val web = a.window.decorView.first(WebView::class.java)!!
        assertEquals(Engine.baseUrl + "/", shadowOf(web).lastLoadedUrl)
        return shadowOf(web).getJavascriptInterface("ZxAudio") as MainActivity.Bridge
    }

    private fun file(name: String, bytes: ByteArray) = File(dir, name).apply { writeBytes(bytes) }.path

    /** Runs one job through the bridge as the page does: submit, poll until done, forget. */
    private fun MainActivity.Bridge.run(src: String, dst: String, fmt: String, kbps: Int = 128): String {
        val id = submitTarget(src, dst, fmt, kbps, 5)
        while (poll(id) == "PENDING") Thread.sleep(20)
        return poll(id).also { forget(id) }
    }

    private fun registerAac() {
        val aac = MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, 2)
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("c2.test.aac.encoder").setIsEncoder(true)
            .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(aac).setIsEncoder(true).build())
            .build())
        ShadowMediaCodec.addEncoder("audio/mp4a-latm", ShadowMediaCodec.CodecConfig(4096, 4096) { input, out -> out.put(input) })
    }

    @Test
    fun wavBecomesPlayableMp3() {
        val b = bridge()
        val stereo = file("s16.wav", riff("fmt " to fmt(1, 2, 44100, 16), "data" to tone(44100, 2, 16)))
        val mono = file("m24.wav", riff("fmt " to fmt(1, 1, 22050, 24), "data" to tone(22050, 1, 24)))
        val sizes = listOf(64, 192).map { kbps ->
            val out = File(dir, "s$kbps.mp3")
            assertEquals("OK", b.run(stereo, out.path, "mp3", kbps))
            out.readBytes().also { assertTrue(it[0] == 0xFF.toByte() && it[1].toInt() and 0xE0 == 0xE0) }.size
        }
        assertTrue("$sizes", sizes[1] > sizes[0] * 2)
        assertEquals("OK", b.run(mono, "$dir/m.mp3", "mp3"))
        assertTrue(File(dir, "m.mp3").readBytes().let { it.size > 1000 && it[0] == 0xFF.toByte() })
    }

    @Test
    fun wavTargetCopiesWavAndWrapsRawTracks() {
        val b = bridge()
        val wav = riff("fmt " to fmt(1, 2, 44100, 16), "data" to tone(100, 2, 16))
        assertEquals("OK", b.run(file("in.wav", wav), "$dir/copy.wav", "wav"))
        assertArrayEquals(wav, File(dir, "copy.wav").readBytes())

        val pcm = tone(1000, 2, 16)
        val raw = file("track.pcm", ByteArray(16))
        val format = MediaFormat.createAudioFormat("audio/raw", 22050, 2)
        format.setInteger(MediaFormat.KEY_PCM_ENCODING, AudioFormat.ENCODING_PCM_16BIT)
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(raw), format, pcm)
        assertEquals("OK", b.run(raw, "$dir/raw.wav", "wav"))
        assertArrayEquals(riff("fmt " to fmt(1, 2, 22050, 16), "data" to pcm), File(dir, "raw.wav").readBytes())
    }

    @Test
    fun compressedTracksAreDecodedToTheirFirstTwoChannels() {
        ShadowMediaCodec.addDecoder("audio/mp4a-latm", ShadowMediaCodec.CodecConfig(64 * 1024, 64 * 1024) { input, out -> out.put(input) })
        val b = bridge()
        // An ADTS AAC file begins FF F1; the decoder hands on its 5.1 samples as 16-bit PCM.
        val surround = tone(1000, 6, 16)
        val aac = file("surround.aac", byteArrayOf(-1, -15, 80, -128) + ByteArray(12))
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(aac), MediaFormat.createAudioFormat("audio/mp4a-latm", 48000, 6), surround)
        assertEquals("OK", b.run(aac, "$dir/front.wav", "wav"))
        val front = surround.toList().chunked(12).flatMap { it.take(4) }.toByteArray()
        assertArrayEquals(riff("fmt " to fmt(1, 2, 48000, 16), "data" to front), File(dir, "front.wav").readBytes())
        assertEquals("OK", b.run(aac, "$dir/front.mp3", "mp3"))
        // Encoded by LAME, not copied: an MPEG-1 Layer III header at 48 kHz.
        assertEquals(listOf(-1, -5), File(dir, "front.mp3").readBytes().take(2).map { it.toInt() })
    }

    private fun m4aSource() = file("in.wav", riff("fmt " to fmt(1, 2, 44100, 16), "data" to tone(44100, 2, 16)))

    /** Each 64 KiB write takes more input buffers than the codec has, so it goes on only as its output is drained. */
    @Test(timeout = 60_000)
    fun m4aWithAnAacEncoder() {
        registerAac()
        val b = bridge()
        assertEquals("""["mp3","wav","m4a"]""", b.supportedTargets())
        assertEquals("OK", b.run(m4aSource(), "$dir/a.m4a", "m4a"))
        assertTrue(File(dir, "a.m4a").length() > 0)
    }

    @Test
    fun m4aWithoutAnEncoderIsHiddenAndRefused() {
        val b = bridge()
        assertEquals("""["mp3","wav"]""", b.supportedTargets())
        assertEquals("ERR:转 M4A 失败：IOException 这台设备没有 AAC 编码器，无法转 M4A", b.run(m4aSource(), "$dir/a.m4a", "m4a"))
        assertTrue(!File(dir, "a.m4a").exists())
    }

    @Test
    fun badRequestsReturnTheirReasons() {
        val b = bridge()
        val src = file("in.wav", riff("fmt " to fmt(1, 1, 8000, 16), "data" to tone(100, 1, 16)))
        assertEquals("ERR:未指定输出格式", b.run(src, "$dir/x", ""))
        assertEquals("ERR:源文件不存在", b.run("$dir/none.wav", "$dir/x.mp3", "mp3"))
        assertEquals("ERR:不支持的输出格式：ogg", b.run(src, "$dir/x.ogg", "ogg"))
        assertTrue(!File(dir, "x.ogg").exists())
    }

    @Test
    fun poolRunsJobsInTheBackground() {
        val b = bridge()
        assertTrue(b.poolThreads() in 2..4)
        val src = file("long.wav", riff("fmt " to fmt(1, 2, 44100, 16), "data" to tone(44100 * 8, 2, 16)))
        val ids = listOf(b.submit(src, "$dir/1.mp3", 128, 5), b.submitTarget(src, "$dir/2.mp3", "mp3", 128, 5))
        assertEquals(listOf("PENDING", "PENDING"), ids.map { b.poll(it) })
        ids.forEach { id -> while (b.poll(id) == "PENDING") Thread.sleep(20) }
        assertEquals(listOf("OK", "OK"), ids.map { b.poll(it) })
        assertEquals("MISSING", b.poll("no-such-job"))
        // A job that ends while it is polled goes from PENDING straight to its result.
        repeat(20000) {
            val id = b.submit("$dir/none.wav", "$dir/none.mp3", 128, 5)
            assertEquals("ERR:源文件不存在", generateSequence { b.poll(id) }.first { it != "PENDING" })
        }
        b.forget(ids[0])
        assertEquals(listOf("MISSING", "OK"), ids.map { b.poll(it) })
    }

    @Test
    fun progressNotificationsOpenTheApp() {
        val b = bridge()
        val app = RuntimeEnvironment.getApplication()
        val nm = shadowOf(app.getSystemService(NotificationManager::class.java))
        b.begin(2)
        val started = shadowOf(app).nextStartedService
        assertEquals(TranscodeService::class.java.name, started.component!!.className)
        val service = Robolectric.buildService(TranscodeService::class.java, started).create().startCommand(0, 1)
        b.tick(1, 2, "a.wav")
        val progress = nm.getNotification(1001).extras
        assertEquals(listOf(1, 2, "a.wav"), listOf(progress.getInt(Notification.EXTRA_PROGRESS),
            progress.getInt(Notification.EXTRA_PROGRESS_MAX), progress.getCharSequence(Notification.EXTRA_TEXT).toString()))
        b.finish("完成 2 个")
        assertEquals(null, nm.getNotification(1001))
        val done = nm.getNotification(1002)
        assertEquals("完成 2 个", done.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        assertEquals(MainActivity::class.java.name, shadowOf(done.contentIntent).savedIntent.component!!.className)
        // The app's own resources, linked by aapt under the ids of R.java.
        assertEquals(R.drawable.ic_stat_music, done.smallIcon.resId)
        assertEquals(24, app.getDrawable(R.drawable.ic_stat_music)!!.intrinsicWidth)
        assertEquals("Zhexi", app.getString(R.string.app_name))
        b.clear()
        assertEquals(0, nm.size())
        service.destroy()
        // A batch that ends before its service has started stops the service once it starts.
        b.begin(1)
        b.finish("完成 1 个")
        val late = Robolectric.buildService(TranscodeService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1).get()
        assertTrue(shadowOf(late).isStoppedBySelf)
        assertEquals(null, nm.getNotification(1001))
    }
}
