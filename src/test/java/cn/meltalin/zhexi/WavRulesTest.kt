package cn.meltalin.zhexi

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import java.io.File
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder

/** The WAV rules that MP3 and WAV export rest on: header variants and the header WavSink writes. */
class WavRulesTest {
    private class Capture : Mp3Encoder.PcmSink {
        var format = listOf<Int>()
        val left = mutableListOf<Int>()
        val right = mutableListOf<Int>()
        override fun start(channels: Int, sampleRate: Int) { format = listOf(channels, sampleRate) }
        override fun write(l: IntArray, r: IntArray, count: Int) { for (i in 0 until count) { left += l[i]; right += r[i] } }
        override fun finish() {}
    }

    private fun temp(bytes: ByteArray = ByteArray(0)) = File.createTempFile("rule", ".bin").apply { writeBytes(bytes) }

    private fun decode(vararg chunks: Pair<String, ByteArray>) = Capture().also { Mp3Encoder.decodeWav(temp(riff(*chunks)), it) }

    private fun floats(vararg f: Float) = ByteBuffer.allocate(4 * f.size).order(ByteOrder.LITTLE_ENDIAN).apply { f.forEach { putFloat(it) } }.array()

    @Test
    fun floatAndExtensibleFloatAreScaledAndClamped() {
        // cbSize 22, 32 valid bits, channel mask, then the sub-format GUID whose first two bytes are the format tag.
        val extensible = fmt(0xFFFE, 1, 8000, 32, le(2, 22, 32) + le(4, 4) + le(2, 3) + ByteArray(14))
        for (f in listOf(fmt(3, 1, 8000, 32), extensible)) {
            val c = decode("fmt " to f, "data" to floats(0.5f, -1f, 2f))
            assertEquals(listOf(1, 8000), c.format)
            assertEquals(listOf(16384 shl 16, -32767 shl 16, 32767 shl 16), c.left)
        }
    }

    @Test
    fun integerDepthsKeepTheirTop16Bits() {
        assertEquals(listOf(0, 127 * 256 shl 16, -128 * 256 shl 16), decode("fmt " to fmt(1, 1, 8000, 8), "data" to byteArrayOf(-128, -1, 0)).left)
        val c = decode("fmt " to fmt(1, 2, 48000, 32), "data" to le(4, 0x12345678, -0x10000))
        assertEquals(listOf(listOf(2, 48000), listOf(0x1234 shl 16), listOf(-1 shl 16)), listOf(c.format, c.left, c.right))
    }

    @Test
    fun oddSizedChunksBeforeTheDataAreSkippedWithTheirPadByte() {
        val c = decode("fmt " to fmt(1, 1, 8000, 16), "LIST" to ByteArray(3), "data" to le(2, 1000, -1000))
        assertEquals(listOf(1000 shl 16, -1000 shl 16), c.left)
    }

    @Test
    fun aFileWithoutADataChunkIsRefused() {
        val e = runCatching { decode("fmt " to fmt(1, 2, 44100, 16)) }.exceptionOrNull()
        assertEquals(IOException::class.java to "WAV 里没有音频数据", e!!.javaClass to e.message)
    }

    @Test
    fun wavSinkHeaderCountsWhatWasWritten() {
        val f = temp()
        AudioExporter.WavSink(f).use { it.start(1, 0); it.write(intArrayOf(0x12345678, -1), IntArray(2), 2); it.finish() }
        assertArrayEquals(riff("fmt " to fmt(1, 1, 44100, 16), "data" to le(2, 0x1234, -1)), f.readBytes())
    }
}
