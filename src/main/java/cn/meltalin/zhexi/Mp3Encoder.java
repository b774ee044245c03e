/*
 * Converts one audio file into an MP3 at dstPath. An MP3 source is copied byte for byte, a
 * RIFF/RF64 WAV is parsed directly, and anything else is decoded through Android's MediaExtractor
 * and MediaCodec. Each decoder turns its samples into left/right int arrays at full 32-bit scale
 * and drives a PcmSink in a fixed order: start once with channels and rate, write per block, then
 * finish. LameSink opens the output on start and hands blocks to a LameWriter wrapping jump3r's
 * LAME encoder. The static job methods at the end only forward to EncoderPool and AudioExporter.
 */
package cn.meltalin.zhexi;

import android.media.AudioFormat;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.util.Log;

import de.sciss.jump3r.mp3.BitStream;
import de.sciss.jump3r.mp3.GainAnalysis;
import de.sciss.jump3r.mp3.GetAudio;
import de.sciss.jump3r.mp3.ID3Tag;
import de.sciss.jump3r.mp3.Lame;
import de.sciss.jump3r.mp3.LameGlobalFlags;
import de.sciss.jump3r.mp3.MPEGMode;
import de.sciss.jump3r.mp3.Parse;
import de.sciss.jump3r.mp3.Presets;
import de.sciss.jump3r.mp3.Quantize;
import de.sciss.jump3r.mp3.QuantizePVT;
import de.sciss.jump3r.mp3.Reservoir;
import de.sciss.jump3r.mp3.Takehiro;
import de.sciss.jump3r.mp3.VBRTag;
import de.sciss.jump3r.mp3.Version;
import de.sciss.jump3r.mpg.Common;
import de.sciss.jump3r.mpg.Interface;
import de.sciss.jump3r.mpg.MPGLib;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.nio.charset.StandardCharsets;

/**
 * 纯 Java 的 MP3 编码（jump3r = LAME 的 Java 移植 + 平台 PCM 解码器）。
 *
 * <p>解码路径：
 * <ul>
 *   <li>MP3：直接复制；</li>
 *   <li>WAV（含 RF64/扩展头）：按头解析，8/16/24/32bit 整型、32bit 浮点统一换算后直灌 LAME；</li>
 *   <li>其他格式：{@link MediaExtractor} + {@link MediaCodec}，输出按 PCM 编码（整型 16 或
 *       浮点 32）处理；找不到音频轨道或系统缺少解码器时抛 {@link UnsupportedFileException}，
 *       提示改选「保持原始格式」。</li>
 * </ul>
 * 可预期的错误通过返回字符串传回调用方，意外异常写 logcat（TAG=Mp3Encoder）
 * 后返回带异常类型的「转码失败」。
 */
public final class Mp3Encoder {

    /**
     * Only static members; instances are never created.
     */
    private Mp3Encoder() {}

    /**
     * Logcat tag shared by every log call in this class.
     */
    private static final String TAG = "Mp3Encoder";

    /** 检查 jump3r（LAME Java port）能否加载。 */
    public static boolean isAvailable() {
        // Class.forName loads and initializes Lame; catching Throwable also covers linkage errors
        // such as NoClassDefFoundError, not just ClassNotFoundException.
        try {
            Class.forName("de.sciss.jump3r.mp3.Lame");
            return true;
        } catch (Throwable t) {
            Log.e(TAG, "jump3r 不可用", t);
            return false;
        }
    }

    /** 同步转码入口。src 可为 MP3（直接复制）、WAV（直解）或其他已知 MIME（走 MediaExtractor + MediaCodec）。 */
    public static String encodeToMp3(String srcPath, String dstPath, int bitrate, int quality) {
        File src = new File(srcPath);
        File dst = new File(dstPath);
        if (!src.isFile()) return "源文件不存在";
        // The checks run in order: MP3 by name or frame sync, then the RIFF/RF64 header, then the
        // platform decoder as the fallback.
        try {
            if (isMp3(src)) {
                copyFile(src, dst);
            } else if (isWav(src)) {
                // try-with-resources closes the sink's file stream even when decoding throws; the
                // file is opened only in start, so a failure while parsing headers creates no
                // file.
                try (LameSink sink = new LameSink(dst, bitrate, quality)) {
                    decodeWav(src, sink);
                }
            } else {
                try (LameSink sink = new LameSink(dst, bitrate, quality)) {
                    decodePlatform(src, sink);
                }
            }
            // null means success; any other return value is a message meant for the user.
            return null;
        } catch (UnsupportedFileException e) {
            // Expected failures already carry a message phrased for the user, so it is returned as
            // is.
            return e.getMessage();
        } catch (Throwable t) {
            Log.e(TAG, "encodeToMp3 失败", t);
            String m = t.getMessage();
            // The text names the exception class and, when present, its message, e.g.
            // "转码失败：IOException 编码缓冲区不足".
            return "转码失败：" + t.getClass().getSimpleName() + (m == null ? "" : " " + m);
        } finally {
            // Runs on every path, success included: an output that was created but never written
            // (zero length) is removed.
            if (dst.exists() && dst.length() == 0) dst.delete();
        }
    }

    // ---------- PCM sink ----------

    interface PcmSink extends AutoCloseable {
        /**
         * Called once before any write, with the output channel count (always 1 or 2 from the
         * decoders here) and the input sample rate.
         */
        void start(int channels, int sampleRate) throws IOException;
        /**
         * left and right each hold count samples at full 32-bit scale; the arrays may be longer
         * than count and are reused between calls.
         */
        void write(int[] left, int[] right, int count) throws IOException;
        /**
         * Drains samples still buffered in the encoder; decoders call it after their last write.
         */
        void finish() throws IOException;
        /**
         * close does nothing unless an implementation overrides it.
         */
        @Override default void close() throws IOException {}
    }

    /**
     * Opening the destination is deferred to start because LAME needs the channel count and sample
     * rate, which decoders learn only from the stream.
     */
    static final class LameSink implements PcmSink {
        private final File dst;
        private final int bitrate;
        private final int quality;
        private OutputStream out;
        private LameWriter writer;

        LameSink(File dst, int bitrate, int quality) {
            this.dst = dst;
            this.bitrate = bitrate;
            this.quality = quality;
        }

        @Override
        public void start(int channels, int sampleRate) throws IOException {
            // Creates or truncates dst; this sink owns the stream and closes it in close.
            out = new FileOutputStream(dst);
            writer = new LameWriter(channels, sampleRate, bitrate, quality, out);
        }

        @Override
        public void write(int[] left, int[] right, int count) throws IOException {
            // Relies on start having run first, since writer is null until then.
            writer.write(left, right, count);
        }

        @Override
        public void finish() throws IOException {
            // The null check makes finish a no-op when start never ran.
            if (writer != null) writer.flush();
        }

        @Override
        public void close() throws IOException {
            // Clearing the field makes a second close a no-op.
            if (out != null) {
                out.close();
                out = null;
            }
        }
    }

    // ---------- jump3r LAME 编码适配器 ----------

    private static final class LameWriter implements AutoCloseable {
        // 标准 MPEG 采样率；不在其中的输入采样率会把输出采样率定为 44100
        private static final int[] VALID_RATES = {8000, 11025, 12000, 16000, 22050, 24000, 32000, 44100, 48000};

        private final OutputStream out;
        final int channels;
        private final Lame lame = new Lame();
        private final ID3Tag id3 = new ID3Tag();
        private final Version version = new Version();
        private final LameGlobalFlags gfp;
        /**
         * Output scratch of 1152 × 128 = 147456 bytes, reused by every encode and flush call;
         * encoded bytes are written out before the next call reuses it.
         */
        private final byte[] buffer = new byte[1152 * 128];
        /**
         * Guards close so lame_close runs at most once.
         */
        private boolean closed;

        /**
         * Order matters: modules are wired before lame_init, and every gfp field is set before
         * lame_init_params, which checks them and fixes the encoder setup.
         */
        LameWriter(int channels, int inSampleRate, int brate, int quality, OutputStream out) throws IOException {
            this.channels = channels;
            this.out = out;
            wireModules();

            // A zero or negative rate is treated as 44100 Hz.
            if (inSampleRate <= 0) inSampleRate = 44100;
            boolean rateSupported = isValidRate(inSampleRate);
            // 非标准且低于 32000 Hz 的采样率：码率上限压到 160
            if (!rateSupported && inSampleRate < 32000 && brate > 160) brate = 160;

            gfp = lame.lame_init();
            gfp.num_channels = channels;
            gfp.in_samplerate = inSampleRate;
            // Example: 44056 Hz is not listed, so LAME is told to resample to 44100; a listed rate
            // leaves out_samplerate as lame_init set it.
            if (!rateSupported) gfp.out_samplerate = 44100;
            // 单声道用 MONO；其他走立体声模式
            gfp.mode = channels == 1 ? MPEGMode.MONO : MPEGMode.JOINT_STEREO;
            // brate is the caller's bitrate in kbps, after the 160 cap above.
            gfp.brate = brate;
            gfp.quality = quality;
            // ID3 state is initialised, but automatic tag writing is turned off so no ID3 tag is
            // emitted, and replay-gain analysis is skipped.
            id3.id3tag_init(gfp);
            gfp.write_id3tag_automatic = false;
            gfp.findReplayGain = false;
            // A negative result means LAME rejected the parameters; the IOException reaches
            // encodeToMp3, which reports it as 转码失败.
            int r = lame.lame_init_params(gfp);
            if (r < 0) throw new IOException("LAME 初始化失败（错误码 " + r + "）");
        }

        /**
         * Linear scan over the nine listed rates.
         */
        private static boolean isValidRate(int rate) {
            for (int v : VALID_RATES) if (v == rate) return true;
            return false;
        }

        /** jump3r 的各模块需手动互相装配，须在 lame_init 之前完成。 */
        private void wireModules() {
            // All objects are created first and cross-linked afterwards, because several pairs
            // refer to each other, for example bitStream and vbrTag.
            GetAudio getAudio = new GetAudio();
            GainAnalysis gainAnalysis = new GainAnalysis();
            BitStream bitStream = new BitStream();
            Presets presets = new Presets();
            QuantizePVT quantizePVT = new QuantizePVT();
            Quantize quantize = new Quantize();
            VBRTag vbrTag = new VBRTag();
            Reservoir reservoir = new Reservoir();
            Takehiro takehiro = new Takehiro();
            Parse parse = new Parse();
            MPGLib mpgLib = new MPGLib();
            Interface intf = new Interface();
            Common common = new Common();

            lame.setModules(gainAnalysis, bitStream, presets, quantizePVT, quantize, vbrTag, version, id3, mpgLib);
            bitStream.setModules(gainAnalysis, mpgLib, version, vbrTag);
            id3.setModules(bitStream, version);
            presets.setModules(lame);
            quantize.setModules(bitStream, reservoir, quantizePVT, takehiro);
            // Reads lame.enc.psy, so it depends on the lame field having been constructed before
            // this method runs.
            quantizePVT.setModules(takehiro, reservoir, lame.enc.psy);
            reservoir.setModules(bitStream);
            takehiro.setModules(quantizePVT);
            vbrTag.setModules(lame, bitStream, version);
            getAudio.setModules(parse, mpgLib);
            parse.setModules(version, id3, presets);
            mpgLib.setModules(intf, common);
            intf.setModules(vbrTag, common);
        }

        /**
         * numSamples counts samples per channel; the 32-bit scaled ints from the decoders go
         * straight to lame_encode_buffer_int.
         */
        void write(int[] left, int[] right, int numSamples) throws IOException {
            // Zero or negative counts return without calling LAME.
            if (numSamples <= 0) return;
            int n = lame.lame_encode_buffer_int(gfp, left, right, numSamples, buffer, 0, buffer.length);
            if (n == -1) throw new IOException("编码缓冲区不足");
            if (n < -1) throw new IOException("LAME 编码失败（错误码 " + n + "）");
            // A result of 0 means LAME is still buffering input and has no complete frame to emit
            // yet.
            if (n > 0) out.write(buffer, 0, n);
        }

        void flush() throws IOException {
            // Emits the last partly filled frames held inside LAME; only a positive byte count is
            // written.
            int n = lame.lame_encode_flush(gfp, buffer, 0, buffer.length);
            if (n > 0) out.write(buffer, 0, n);
            out.flush();
        }

        @Override
        public void close() {
            // Any error from lame_close is swallowed, so close never throws.
            if (closed) return;
            closed = true;
            try { lame.lame_close(gfp); } catch (Throwable ignored) {}
        }
    }

    // ---------- 扩展名 / 文件头探测 ----------

    private static boolean isMp3(File f) throws IOException {
        String name = f.getName().toLowerCase();
        if (name.endsWith(".mp3")) return true;
        // Only the first two of the four bytes are examined; a file shorter than two bytes is not
        // MP3.
        byte[] head = readHead(f, 4);
        // MPEG frame sync: the first 11 bits are all ones, and the layer bits are not 00, which
        // ADTS AAC (FF F1) has. Example: a file starting FF FB matches.
        // Any file named .mp3 is taken as MP3 without this check.
        return head.length >= 2 && (head[0] & 0xff) == 0xff && (head[1] & 0xe0) == 0xe0
                && (head[1] & 0x06) != 0;
    }

    private static boolean isWav(File f) throws IOException {
        // Needs at least 12 bytes, but only the first four (RIFF or RF64) are compared.
        byte[] head = readHead(f, 12);
        if (head.length < 12) return false;
        boolean riff = head[0] == 'R' && head[1] == 'I' && head[2] == 'F' && head[3] == 'F';
        boolean rf64 = head[0] == 'R' && head[1] == 'F' && head[2] == '6' && head[3] == '4';
        return riff || rf64;
    }

    /**
     * Loops because one read may return fewer bytes than asked; stops at end of file.
     */
    private static byte[] readHead(File f, int n) throws IOException {
        byte[] buf = new byte[n];
        int read = 0;
        try (InputStream in = new FileInputStream(f)) {
            while (read < n) {
                int r = in.read(buf, read, n - read);
                if (r <= 0) break;
                read += r;
            }
        }
        // A short file yields a trimmed copy, so callers can test the real length.
        if (read == n) return buf;
        byte[] out = new byte[read];
        System.arraycopy(buf, 0, out, 0, read);
        return out;
    }

    // ---------- WAV 解码 ----------

    static void decodeWav(File src, PcmSink sink) throws IOException {
        // Walks the chunk list up to the data chunk, taking format from the last fmt chunk seen,
        // then streams the payload in 64 KiB reads with partial frames carried over.
        try (InputStream in = new FileInputStream(src)) {
            byte[] riff = new byte[12];
            // A short file leaves zeros in riff, which the tag check below rejects.
            readFully(in, riff);
            // "RIFF" or "RF64"; RF64's data size 0xFFFFFFFF is capped at the file length below.
            if (riff[0] != 'R' || (riff[1] != 'I' && riff[1] != 'F')) {
                throw new IOException("WAV 头损坏");
            }

            // Defaults apply when no fmt chunk comes before data: 2 channels, 44100 Hz, 16-bit
            // integer.
            int channels = 2;
            int sampleRate = 44100;
            int bitDepth = 16;
            boolean isFloat = false;
            long dataBytes = 0;
            boolean gotData = false;

            // Each pass reads an 8-byte chunk header (4-byte ASCII id, 32-bit little-endian size);
            // the loop ends at the data chunk or at end of stream.
            while (!gotData) {
                byte[] chunkHdr = new byte[8];
                if (!readFully(in, chunkHdr)) break;
                String id = new String(chunkHdr, 0, 4, StandardCharsets.ISO_8859_1);
                long size = readU32LE(chunkHdr, 4);
                if ("fmt ".equals(id)) {
                    // At most 64 bytes of fmt are kept; offsets follow WAVEFORMATEX: tag at 0,
                    // channels at 2, rate at 4, bits per sample at 14.
                    int fmtLen = (int) Math.min(size, 64);
                    byte[] fmt = new byte[fmtLen];
                    readFully(in, fmt);
                    int formatTag = (int) readU16LE(fmt, 0);
                    channels = (int) readU16LE(fmt, 2);
                    sampleRate = (int) readU32LE(fmt, 4);
                    bitDepth = (int) readU16LE(fmt, 14);
                    if (formatTag == 0x0003) { // float
                        isFloat = true;
                    } else if (formatTag == 0xFFFE && fmtLen >= 26) {
                        // EXTENSIBLE: subformat GUID 前 2 字节
                        int subformat = (int) readU16LE(fmt, 24);
                        isFloat = subformat == 0x0003;
                    }
                    // Skips whatever part of the fmt chunk lies beyond the 64 bytes kept.
                    if (size > fmtLen) skipFully(in, size - fmtLen);
                } else if ("data".equals(id)) {
                    // The payload is not consumed here; the stream stays positioned at its first
                    // byte for the read loop below.
                    dataBytes = size;
                    gotData = true;
                } else {
                    // RIFF pads an odd-sized chunk with one byte, which is skipped too.
                    skipFully(in, size + (size & 1));
                }
            }
            if (!gotData || dataBytes <= 0) {
                throw new IOException("WAV 里没有音频数据");
            }
            // A zero channel count from a broken header is treated as mono; the output never
            // exceeds two channels.
            int srcChannels = Math.max(1, channels);
            int outChannels = srcChannels >= 2 ? 2 : 1;
            // Sample width rounds up to whole bytes; e.g. 24-bit stereo gives bytesPerSample 3 and
            // frameBytes 6.
            int bytesPerSample = (bitDepth + 7) / 8;
            int frameBytes = bytesPerSample * srcChannels;
            sink.start(outChannels, sampleRate);

            long remaining = Math.min(dataBytes, src.length());
            byte[] buf = new byte[64 * 1024];
            int[] L = new int[0];
            int[] R = new int[0];
            int carry = 0; // 上次读取中不足一帧、留在 buf 开头的字节数
            while (remaining > 0) {
                // New bytes are appended after the carried partial frame, bounded by the free
                // space in buf and by the bytes left in the data chunk.
                int n = in.read(buf, carry, (int) Math.min(buf.length - carry, remaining));
                if (n <= 0) break;
                remaining -= n;
                int avail = carry + n;
                // Example with frameBytes 6: carry 2, n 65534 gives avail 65536, frames 10922
                // (65532 bytes) and a new carry of 4.
                int frames = avail / frameBytes;
                carry = avail - frames * frameBytes;
                // Less than one frame in hand: the bytes already sit at the front of buf, so just
                // read more.
                if (frames <= 0) continue;
                // The arrays only grow and are reused; sink.write receives the valid count
                // separately.
                if (L.length < frames) {
                    L = new int[frames];
                    R = new int[frames];
                }
                for (int i = 0; i < frames; i++) {
                    int base = i * frameBytes;
                    // sampleAt gives a 16-bit value; scale16 moves it to the top of the int, the
                    // scale LameWriter is fed.
                    int l16 = scale16(sampleAt(buf, base, bitDepth, isFloat));
                    int r16;
                    if (srcChannels == 2) {
                        r16 = scale16(sampleAt(buf, base + bytesPerSample, bitDepth, isFloat));
                    } else {
                        r16 = l16;
                    }
                    L[i] = l16;
                    R[i] = r16;
                }
                sink.write(L, R, frames);
                // Moves the leftover partial frame to the front so the next read completes it;
                // without this every later sample would be misaligned.
                System.arraycopy(buf, frames * frameBytes, buf, 0, carry);
            }
            sink.finish();
        }
    }

    /**
     * Decodes one little-endian sample at off into the signed 16-bit range; unknown depths, and
     * float at any width but 32, give silence (0).
     */
    private static int sampleAt(byte[] b, int off, int bits, boolean isFloat) {
        if (isFloat) {
            if (bits != 32) return 0;
            // Assembles the four bytes into IEEE bits; e.g. 0.5f becomes round(0.5 × 32767) =
            // 16384.
            float f = Float.intBitsToFloat(((b[off] & 0xff)) | ((b[off + 1] & 0xff) << 8)
                    | ((b[off + 2] & 0xff) << 16) | ((b[off + 3] & 0xff) << 24));
            // 浮点 [-1,1] → 16bit
            return (int) Math.round(clamp(f) * 32767.0);
        }
        switch (bits) {
            // Example: byte 0x80 is the unsigned midpoint and maps to 0; 0xFF maps to 127 × 256 =
            // 32512.
            case 8:
                // WAV 8bit 是无符号
                return ((b[off] & 0xff) - 128) * 256;
            case 16:
                // The short cast sign-extends; bytes FF 7F give 32767 and 00 80 give -32768.
                return (short) ((b[off] & 0xff) | ((b[off + 1] & 0xff) << 8));
            case 24: {
                int v = (b[off] & 0xff) | ((b[off + 1] & 0xff) << 8) | ((b[off + 2] & 0xff) << 16);
                // Sign-extends from bit 23, and the shift keeps the top 16 bits; bytes 00 00 80
                // give -8388608, then -32768.
                if (v >= 0x800000) v -= 0x1000000;
                return v >> 8;
            }
            case 32:
                int v32 = (b[off] & 0xff) | ((b[off + 1] & 0xff) << 8)
                        | ((b[off + 2] & 0xff) << 16) | ((b[off + 3] & 0xff) << 24);
                // Arithmetic shift keeps the sign and the top 16 bits.
                return v32 >> 16;
            default:
                return 0;
        }
    }

    // ---------- 平台解码（MediaExtractor + MediaCodec） ----------

    static final class UnsupportedFileException extends Exception {
        /**
         * Checked exception whose message encodeToMp3 returns to the user unchanged.
         */
        UnsupportedFileException(String msg) { super(msg); }
    }

    /**
     * 用 MediaExtractor + MediaCodec 解码；输出按 {@link MediaFormat#KEY_PCM_ENCODING} 分别按
     * PCM 16 / PCM 浮点 32 处理；audio/raw 轨道直接交给 {@link #decodeRawPcm}。
     */
    static void decodePlatform(File src, PcmSink sink) throws IOException, UnsupportedFileException {
        MediaExtractor extractor = new MediaExtractor();
        MediaCodec codec = null;
        try {
            extractor.setDataSource(src.getAbsolutePath());
            int trackIndex = -1;
            MediaFormat format = null;
            // Takes the first track whose MIME starts with "audio/"; any later audio tracks are
            // ignored.
            for (int i = 0; i < extractor.getTrackCount(); i++) {
                MediaFormat f = extractor.getTrackFormat(i);
                String m = f.getString(MediaFormat.KEY_MIME);
                if (m != null && m.startsWith("audio/")) {
                    trackIndex = i;
                    format = f;
                    break;
                }
            }
            if (trackIndex < 0 || format == null) {
                throw new UnsupportedFileException(
                        "文件里没有可识别的音频轨道（APE / WMA 等系统不支持解码，请选择「保持原始格式」）");
            }
            String mime = format.getString(MediaFormat.KEY_MIME);
            if ("audio/raw".equals(mime)) {
                // Extractor 直接给出 PCM，跳过 codec
                extractor.selectTrack(trackIndex);
                decodeRawPcm(extractor, format, sink);
                return;
            }

            try {
                // Only a failure to create the decoder is reported as a missing codec; errors from
                // configure or start below surface as 转码失败.
                codec = MediaCodec.createDecoderByType(mime);
            } catch (Throwable t) {
                throw new UnsupportedFileException("系统缺少 " + mime + " 解码器，无法转 MP3（请选择「保持原始格式」）");
            }
            codec.configure(format, null, null, 0);
            codec.start();
            // The track is selected only once the codec is running; readSampleData reads from
            // selected tracks.
            extractor.selectTrack(trackIndex);

            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            int[] L = new int[0];
            int[] R = new int[0];
            boolean inputDone = false;
            boolean outputDone = false;
            int outChannels = 2;
            boolean started = false;
            // Counts consecutive output polls that came back empty.
            int idleLoops = 0;

            // Each pass offers at most one input buffer and handles at most one output event,
            // until a buffer carries the end-of-stream flag.
            while (!outputDone) {
                if (!inputDone) {
                    // Waits up to 10 ms (10_000 µs) for a free input buffer; a negative index just
                    // means none was free this pass.
                    int inIdx = codec.dequeueInputBuffer(10_000);
                    if (inIdx >= 0) {
                        ByteBuffer inBuf = codec.getInputBuffer(inIdx);
                        if (inBuf == null) throw new IOException("输入缓冲区不可用");
                        inBuf.clear();
                        int size = extractor.readSampleData(inBuf, 0);
                        // A negative size means the extractor is exhausted: an empty buffer
                        // flagged END_OF_STREAM tells the decoder to drain, and input stops.
                        if (size < 0) {
                            codec.queueInputBuffer(inIdx, 0, 0, 0,
                                    MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                            inputDone = true;
                        } else {
                            long pts = extractor.getSampleTime();
                            codec.queueInputBuffer(inIdx, 0, size, pts, 0);
                            extractor.advance();
                        }
                    }
                }

                int outIdx = codec.dequeueOutputBuffer(info, 10_000);
                if (outIdx == MediaCodec.INFO_TRY_AGAIN_LATER) {
                    idleLoops++;
                    // 600 consecutive passes without output, each waiting up to 10 ms for it,
                    // abort the decode.
                    if (idleLoops > 600) throw new IOException("解码器无响应（文件可能已损坏）");
                    continue;
                }
                // Any result other than a timeout resets the idle counter.
                idleLoops = 0;
                if (outIdx == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    // The sink starts from the first reported output format, which carries the
                    // decoded rate and channels; later format changes leave channels and rate as
                    // first set.
                    if (!started) {
                        MediaFormat of = codec.getOutputFormat();
                        outChannels = outChannels(of);
                        sink.start(outChannels, of.getInteger(MediaFormat.KEY_SAMPLE_RATE));
                        started = true;
                    }
                    continue;
                }
                // Other negative indices carry no data.
                if (outIdx < 0) continue;

                ByteBuffer outBuf = codec.getOutputBuffer(outIdx);
                // Covers decoders that deliver data without a format-changed event first.
                if (!started) {
                    MediaFormat of = codec.getOutputFormat();
                    outChannels = outChannels(of);
                    sink.start(outChannels, of.getInteger(MediaFormat.KEY_SAMPLE_RATE));
                    started = true;
                }
                if (info.size > 0 && outBuf != null) {
                    // Restricts the view to this buffer's valid bytes.
                    outBuf.position(info.offset);
                    outBuf.limit(info.offset + info.size);
                    // The encoding is read from the current output format for each buffer; an
                    // absent key means 16-bit.
                    boolean floatPcm = isFloatPcm(codec);
                    int bytesPerSamp = floatPcm ? 4 : 2;
                    // Frames hold every decoded channel; only the first two are kept. Example:
                    // 4096 bytes of 16-bit stereo make 1024 frames. A trailing partial frame is
                    // ignored.
                    int srcChannels = srcChannels(codec.getOutputFormat());
                    int frames = info.size / (bytesPerSamp * srcChannels);
                    if (L.length < frames) {
                        L = new int[frames];
                        R = new int[frames];
                    }
                    if (floatPcm) {
                        // asFloatBuffer starts at the buffer's position, info.offset, so index 0
                        // is the first valid sample.
                        FloatBuffer fb = outBuf.order(ByteOrder.nativeOrder()).asFloatBuffer();
                        for (int i = 0; i < frames; i++) {
                            int base = i * srcChannels;
                            // Float goes straight to the full int range: 0.5f gives round(0.5 ×
                            // 2147483647) = 1073741824.
                            int l = (int) Math.round(clamp(fb.get(base)) * (double) Integer.MAX_VALUE);
                            int r = srcChannels >= 2
                                    ? (int) Math.round(clamp(fb.get(base + 1)) * (double) Integer.MAX_VALUE)
                                    : l;
                            L[i] = l;
                            R[i] = r;
                        }
                    } else {
                        ShortBuffer sb = outBuf.order(ByteOrder.nativeOrder()).asShortBuffer();
                        for (int i = 0; i < frames; i++) {
                            // Shifting left 16 puts the 16-bit sample at the same scale scale16
                            // gives WAV input.
                            int l = sb.get(i * srcChannels) << 16;
                            int r = srcChannels >= 2 ? sb.get(i * srcChannels + 1) << 16 : l;
                            L[i] = l;
                            R[i] = r;
                        }
                    }
                    sink.write(L, R, frames);
                }
                // Every output buffer, empty or not, goes back to the codec before the
                // end-of-stream check.
                codec.releaseOutputBuffer(outIdx, false);
                if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    outputDone = true;
                }
            }
            // finish is skipped when the sink was never started.
            if (started) sink.finish();
        } finally {
            // Cleanup errors are swallowed so they cannot replace an exception already in flight;
            // the extractor is released on every path.
            if (codec != null) {
                try { codec.stop(); } catch (Throwable ignored) {}
                try { codec.release(); } catch (Throwable ignored) {}
            }
            extractor.release();
        }
    }

    /**
     * Extractor 直接给出 PCM 时按 {@link MediaFormat#KEY_PCM_ENCODING} 用
     * {@link #rawSample(ByteBuffer, int, int)} 解码。
     * 覆盖 PCM_8BIT / PCM_16BIT / PCM_24BIT / PCM_32BIT / PCM_FLOAT；缺省 PCM_16BIT。
     */
    static void decodeRawPcm(MediaExtractor extractor, MediaFormat format, PcmSink sink)
            throws IOException {
        // Missing format keys fall back to 44100 Hz, stereo and 16-bit PCM.
        int sr = format.containsKey(MediaFormat.KEY_SAMPLE_RATE)
                ? format.getInteger(MediaFormat.KEY_SAMPLE_RATE) : 44100;
        int channels = format.containsKey(MediaFormat.KEY_CHANNEL_COUNT)
                ? format.getInteger(MediaFormat.KEY_CHANNEL_COUNT) : 2;
        int encoding = format.containsKey(MediaFormat.KEY_PCM_ENCODING)
                ? format.getInteger(MediaFormat.KEY_PCM_ENCODING) : AudioFormat.ENCODING_PCM_16BIT;
        int srcCh = Math.max(1, channels);
        int outCh = srcCh >= 2 ? 2 : 1;
        int bps;
        // The default covers PCM_16BIT and any encoding not listed.
        switch (encoding) {
            case AudioFormat.ENCODING_PCM_8BIT: bps = 1; break;
            case AudioFormat.ENCODING_PCM_24BIT_PACKED: bps = 3; break;
            case AudioFormat.ENCODING_PCM_32BIT:
            case AudioFormat.ENCODING_PCM_FLOAT: bps = 4; break;
            default: bps = 2;
        }
        // Example: 24-bit packed stereo gives 3 × 2 = 6 bytes per frame.
        int frameBytes = bps * srcCh;
        sink.start(outCh, sr);

        // A 1 MiB direct buffer is reused for every sample; little-endian order makes getShort,
        // getInt and getFloat in rawSample read PCM byte order.
        ByteBuffer bb = ByteBuffer.allocateDirect(1 << 20).order(ByteOrder.LITTLE_ENDIAN);
        int[] L = new int[0];
        int[] R = new int[0];
        while (true) {
            bb.clear();
            // Copies the current sample into bb from offset 0; a negative size marks the end of
            // the track.
            int size = extractor.readSampleData(bb, 0);
            if (size < 0) break;
            if (size == 0) {
                if (!extractor.advance()) break;
                continue;
            }
            // Position and limit cover exactly the bytes just read; rawSample reads by absolute
            // offset.
            bb.position(0);
            bb.limit(size);
            // Bytes past the last whole frame of a sample are dropped, not carried into the next
            // one.
            int frames = size / frameBytes;
            if (frames <= 0) {
                if (!extractor.advance()) break;
                continue;
            }
            if (L.length < frames) {
                L = new int[frames];
                R = new int[frames];
            }
            for (int i = 0; i < frames; i++) {
                int base = i * frameBytes;
                int l = scale16(rawSample(bb, base, encoding));
                int r = srcCh == 2 ? scale16(rawSample(bb, base + bps, encoding)) : l;
                L[i] = l;
                R[i] = r;
            }
            sink.write(L, R, frames);
            // advance returns false once no samples remain.
            if (!extractor.advance()) break;
        }
        sink.finish();
    }

    /**
     * Returns one sample in the signed 16-bit range, following the same rules as sampleAt.
     */
    private static int rawSample(ByteBuffer bb, int off, int encoding) throws IOException {
        switch (encoding) {
            case AudioFormat.ENCODING_PCM_8BIT:
                // 8bit PCM 是无符号
                return ((bb.get(off) & 0xff) - 128) * 256;
            case AudioFormat.ENCODING_PCM_24BIT_PACKED: {
                int v = (bb.get(off) & 0xff) | ((bb.get(off + 1) & 0xff) << 8) | ((bb.get(off + 2) & 0xff) << 16);
                if (v >= 0x800000) v -= 0x1000000;
                return v >> 8;
            }
            // Arithmetic shift keeps the sign and the top 16 bits.
            case AudioFormat.ENCODING_PCM_32BIT: return bb.getInt(off) >> 16;
            case AudioFormat.ENCODING_PCM_FLOAT:
                return (int) Math.round(clamp(bb.getFloat(off)) * 32767.0);
            // Covers PCM_16BIT and any encoding not listed.
            default: return bb.getShort(off);
        }
    }

    /**
     * Caps output at stereo; e.g. 6 decoded channels give 2.
     */
    private static int outChannels(MediaFormat of) {
        return srcChannels(of) >= 2 ? 2 : 1;
    }

    /** The decoded channel count, at least 1; a missing count is taken as stereo. */
    private static int srcChannels(MediaFormat of) {
        try {
            return Math.max(1, of.getInteger(MediaFormat.KEY_CHANNEL_COUNT));
        } catch (Throwable t) {
            return 2;
        }
    }

    /**
     * Any failure to read the encoding, including a missing key, counts as 16-bit integer PCM.
     */
    private static boolean isFloatPcm(MediaCodec codec) {
        try {
            MediaFormat mf = codec.getOutputFormat();
            return mf.getInteger(MediaFormat.KEY_PCM_ENCODING) == AudioFormat.ENCODING_PCM_FLOAT;
        } catch (Throwable t) {
            return false;
        }
    }

    // ---------- 共用 IO 工具 ----------

    private static void copyFile(File src, File dst) throws IOException {
        // Plain byte copy in 64 KiB chunks; dst is created or truncated.
        try (InputStream in = new FileInputStream(src);
             OutputStream out = new FileOutputStream(dst)) {
            byte[] buf = new byte[64 * 1024];
            int n;
            while ((n = in.read(buf)) != -1) out.write(buf, 0, n);
        }
    }

    /** 尽量填满整个 buf；一个字节都没读到就结束时返回 false。 */
    private static boolean readFully(InputStream in, byte[] buf) throws IOException {
        int off = 0;
        while (off < buf.length) {
            int n = in.read(buf, off, buf.length - off);
            // A partial read before end of stream still returns true, leaving the rest of buf as
            // it was.
            if (n <= 0) return off > 0;
            off += n;
        }
        return true;
    }

    /**
     * Stops early, without signalling, when skip makes no progress, e.g. at end of file.
     */
    private static void skipFully(InputStream in, long n) throws IOException {
        while (n > 0) {
            long s = in.skip(n);
            if (s <= 0) break;
            n -= s;
        }
    }

    /**
     * Masks with 0xffL so each byte counts as unsigned; bytes 44 AC give 0xAC44 = 44100.
     */
    private static long readU16LE(byte[] b, int off) {
        return (b[off] & 0xffL) | ((b[off + 1] & 0xffL) << 8);
    }

    /**
     * Same unsigned assembly over four bytes; 44 AC 00 00 also gives 44100.
     */
    private static long readU32LE(byte[] b, int off) {
        return (b[off] & 0xffL) | ((b[off + 1] & 0xffL) << 8)
                | ((b[off + 2] & 0xffL) << 16) | ((b[off + 3] & 0xffL) << 24);
    }

    /**
     * Keeps float samples in [-1, 1] so scaling cannot overflow; NaN passes through, and
     * Math.round later turns it into 0.
     */
    private static float clamp(float v) {
        if (v > 1f) return 1f;
        if (v < -1f) return -1f;
        return v;
    }

    /**
     * Moves a 16-bit sample to the top half of an int; e.g. 16384 becomes 1073741824.
     */
    private static int scale16(int v16) { return v16 << 16; }

    // ---------- 后台线程池：池本体在 {@link EncoderPool} ----------

    /** 线程池本身在 {@link EncoderPool}。 */
    public static int poolThreads() {
        // Forwards to EncoderPool.
        return EncoderPool.threads();
    }

    /**
     * 把 MP3 转码任务派发到全局池，返回 jobId，结果用 {@link #poll} 轮询。
     * 非 MP3 目标请改用 {@link #submitTarget}。
     */
    public static String submit(String srcPath, String dstPath, int bitrate, int quality) {
        // Forwards with the target format fixed to "mp3"; returns the job id from EncoderPool.
        return EncoderPool.submit(srcPath, dstPath, "mp3", bitrate, quality);
    }

    /** 派发一条指定目标格式的任务；fmt 传 "mp3" 等价于 submit。 */
    public static String submitTarget(String srcPath, String dstPath,
                                      String fmt, int bitrate, int quality) {
        // The format string goes to EncoderPool unchanged.
        return EncoderPool.submit(srcPath, dstPath, fmt, bitrate, quality);
    }

    /** 当前设备可导出的目标格式。 */
    public static String[] supportedTargets() {
        // Forwards to AudioExporter.
        return AudioExporter.availableTargets();
    }

    /**
     * Returns whatever EncoderPool reports for the job id.
     */
    public static String poll(String jobId) { return EncoderPool.poll(jobId); }

    /**
     * Forwards to EncoderPool for the given job id.
     */
    public static void forget(String jobId) { EncoderPool.forget(jobId); }

}
