/*
 * Converts an audio file to MP3, WAV or M4A and reports any failure as a message string rather
 * than an exception. transcode chooses a path by target: MP3 goes whole to Mp3Encoder, while WAV
 * and M4A build a PcmSink (WavSink or AacSink) and pass it to an Mp3Encoder decode method, with
 * close run by try-with-resources. A source that is already WAV and bound for WAV is copied byte
 * for byte. Both sinks expect start before write and finish. Both turn each int sample into 16
 * bits by keeping its top half, and both write at most two channels.
 */
package cn.meltalin.zhexi;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

/**
 * 导出转码：MP3、WAV 或 M4A（系统 AAC 编码器）。
 *
 * transcode 返回 null 表示成功，非 null 为带原因的错误；失败时清理空的输出文件。
 */
public final class AudioExporter {

    private static final String TAG = "AudioExporter";
    private static final String MIME_AAC = "audio/mp4a-latm";

    private AudioExporter() {}

    /** 当前设备可用的导出目标："mp3" / "wav" / "m4a"。 */
    public static String[] availableTargets() {
        List<String> out = new ArrayList<>();
        if (Mp3Encoder.isAvailable()) out.add("mp3");
        out.add("wav");
        if (hasEncoder(MIME_AAC)) out.add("m4a");
        return out.toArray(new String[0]);
    }

    /**
     * Returns null on success. A missing source or a null or empty target is rejected before the
     * output is touched. quality reaches only the MP3 path, and the bitrate is not used for WAV.
     */
    public static String transcode(String sourcePath, String destPath, String targetOrEmpty,
                                   int bitrateKbps, int quality) {
        File src = new File(sourcePath);
        File dst = new File(destPath);
        if (!src.isFile()) return "源文件不存在";
        // Mapping null to an empty string keeps the string switch below from throwing on null.
        String target = targetOrEmpty == null ? "" : targetOrEmpty;
        if (target.isEmpty()) return "未指定输出格式";
        try {
            switch (target) {
                case "mp3":
                    // The encoder's own return value is passed through, so it follows the same
                    // null-or-message rule.
                    return Mp3Encoder.encodeToMp3(sourcePath, destPath, bitrateKbps, quality);
                case "wav":
                    exportWav(src, dst);
                    return null;
                case "m4a":
                    exportM4a(src, dst, bitrateKbps);
                    return null;
                default:
                    return "不支持的输出格式：" + target;
            }
        } catch (Throwable e) {
            // Any Throwable, including codec errors, becomes text such as "转 M4A 失败：IOException
            // 这台设备没有 AAC 编码器，无法转 M4A". A null message leaves only the class name.
            Log.e(TAG, "转码到 " + target + " 失败", e);
            String msg = e.getMessage();
            return "转 " + target.toUpperCase() + " 失败：" + e.getClass().getSimpleName()
                    + (msg == null ? "" : " " + msg);
        } finally {
            // This runs after success as well as failure: a zero-length destination is deleted, so
            // copying an empty WAV returns null and leaves no file.
            if (dst.exists() && dst.length() == 0) dst.delete();
        }
    }

    private static void exportWav(File src, File dst) throws Exception {
        // A WAV source is kept with its own header and sample format. Anything else is decoded and
        // rewritten as 16-bit PCM.
        if (isWaveFile(src)) {
            copyFile(src, dst);
            return;
        }
        try (WavSink sink = new WavSink(dst)) {
            Mp3Encoder.decodePlatform(src, sink);
        }
    }

    /**
     * A name ending in .wav, in any case, is accepted without reading the file. Otherwise up to 12
     * bytes are read, looping because read may return fewer, and the code checks for RIFF at bytes
     * 0–3 and WAVE at 8–11. A file shorter than 12 bytes does not count as WAVE.
     */
    private static boolean isWaveFile(File src) throws IOException {
        String name = src.getName().toLowerCase();
        if (name.endsWith(".wav")) return true;
        try (InputStream in = new FileInputStream(src)) {
            byte[] head = new byte[12];
            int n = 0;
            while (n < head.length) {
                int r = in.read(head, n, head.length - n);
                if (r <= 0) break;
                n += r;
            }
            return n == head.length
                    && head[0] == 'R' && head[1] == 'I' && head[2] == 'F' && head[3] == 'F'
                    && head[8] == 'W' && head[9] == 'A' && head[10] == 'V' && head[11] == 'E';
        }
    }

    private static void exportM4a(File src, File dst, int kbps) throws Exception {
        // This check runs first, so a device without AAC fails with a clear message before any
        // output file is opened.
        if (!hasEncoder(MIME_AAC)) throw new IOException("这台设备没有 AAC 编码器，无法转 M4A");
        try (AacSink sink = new AacSink(dst, kbps)) {
            // WAV input goes through decodeWav and everything else through decodePlatform. Both
            // feed the same sink.
            if (isWaveFile(src)) Mp3Encoder.decodeWav(src, sink);
            else Mp3Encoder.decodePlatform(src, sink);
        }
    }

    static boolean hasEncoder(String mime) {
        try {
            // REGULAR_CODECS leaves out codecs meant only for tunneled or secure use. If the query
            // fails, it is logged and treated as no encoder.
            MediaCodecList list = new MediaCodecList(MediaCodecList.REGULAR_CODECS);
            for (MediaCodecInfo info : list.getCodecInfos()) {
                if (!info.isEncoder()) continue;
                for (String type : info.getSupportedTypes()) {
                    if (mime.equalsIgnoreCase(type)) return true;
                }
            }
        } catch (Throwable t) {
            Log.w(TAG, "查询编码器失败", t);
        }
        return false;
    }

    static void copyFile(File src, File dst) throws IOException {
        try (InputStream in = new FileInputStream(src);
             OutputStream out = new FileOutputStream(dst)) {
            // Copies in 256 KiB chunks until read returns 0 or -1. FileOutputStream truncates an
            // existing destination first.
            byte[] buf = new byte[256 * 1024];
            int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        }
    }

    /**
     * Writes a 44-byte PCM WAV header with a zero data size at start, then appends interleaved
     * little-endian 16-bit samples. At finish it seeks back and rewrites the header with the real
     * size. raf stays null until start, so write and finish called before it do nothing.
     */
    static final class WavSink implements Mp3Encoder.PcmSink {
        private final File dst;
        private RandomAccessFile raf;
        private int channels = 2;
        private int sampleRate = 44100;
        private long dataBytes;

        WavSink(File dst) { this.dst = dst; }

        @Override public void start(int ch, int sr) throws IOException {
            // Only left and right are ever written, so the channel count is 1 or 2. A
            // non-positive sample rate falls back to 44100.
            channels = ch >= 2 ? 2 : 1;
            sampleRate = sr > 0 ? sr : 44100;
            raf = new RandomAccessFile(dst, "rw");
            // Mode "rw" would keep the tail of a longer file already at dst, so the length is cut
            // to zero first.
            raf.setLength(0);
            raf.write(header(0));
            dataBytes = 0;
        }

        @Override public void write(int[] left, int[] right, int frames) throws IOException {
            if (raf == null) return;
            // Two bytes per sample per channel: 1024 stereo frames take 4096 bytes. In mono the
            // right array is never read.
            byte[] pcm = new byte[frames * channels * 2];
            int pos = 0;
            for (int i = 0; i < frames; i++) {
                // Keeps the top 16 bits: 0x12345678 becomes 0x1234 and is stored as 0x34, then
                // 0x12.
                short l = (short) (left[i] >> 16);
                pcm[pos++] = (byte) (l & 0xff);
                pcm[pos++] = (byte) ((l >> 8) & 0xff);
                if (channels == 2) {
                    short r = (short) (right[i] >> 16);
                    pcm[pos++] = (byte) (r & 0xff);
                    pcm[pos++] = (byte) ((r >> 8) & 0xff);
                }
            }
            raf.write(pcm, 0, pos);
            dataBytes += pos;
        }

        @Override public void finish() throws IOException {
            if (raf == null) return;
            raf.seek(0);
            // Rewrites the whole header, but only the size fields at 4 and 40 change, because the
            // format fields were fixed at start.
            raf.write(header(dataBytes));
        }

        @Override public void close() throws IOException {
            if (raf != null) {
                raf.close();
                raf = null;
            }
        }

        private byte[] header(long dataSize) {
            // For 44100 Hz stereo, byteRate is 176400 and blockAlign is 4. One second of audio
            // gives a dataSize of 176400 and a RIFF size of 176436.
            long byteRate = (long) sampleRate * channels * 2L;
            int blockAlign = channels * 2;
            byte[] h = new byte[44];
            h[0] = 'R'; h[1] = 'I'; h[2] = 'F'; h[3] = 'F';
            // The RIFF size counts what follows this field: the 36 remaining header bytes plus the
            // data.
            writeU32LE(h, 4, 36 + dataSize);
            h[8] = 'W'; h[9] = 'A'; h[10] = 'V'; h[11] = 'E';
            h[12] = 'f'; h[13] = 'm'; h[14] = 't'; h[15] = ' ';
            // A 16-byte fmt chunk follows: format tag 1 (integer PCM), then channels, rate, byte
            // rate, block align and 16 bits per sample.
            writeU32LE(h, 16, 16);
            writeU16LE(h, 20, 1);
            writeU16LE(h, 22, channels);
            writeU32LE(h, 24, sampleRate);
            writeU32LE(h, 28, byteRate);
            writeU16LE(h, 32, blockAlign);
            writeU16LE(h, 34, 16);
            h[36] = 'd'; h[37] = 'a'; h[38] = 't'; h[39] = 'a';
            writeU32LE(h, 40, dataSize);
            return h;
        }

        /**
         * Stores the low 32 bits of v, least significant byte first.
         */
        private static void writeU32LE(byte[] h, int at, long v) {
            h[at] = (byte) (v & 0xff);
            h[at + 1] = (byte) ((v >> 8) & 0xff);
            h[at + 2] = (byte) ((v >> 16) & 0xff);
            h[at + 3] = (byte) ((v >> 24) & 0xff);
        }

        private static void writeU16LE(byte[] h, int at, int v) {
            h[at] = (byte) (v & 0xff);
            h[at + 1] = (byte) ((v >> 8) & 0xff);
        }
    }

    /**
     * Encodes 16-bit PCM with the system AAC-LC encoder and writes the result to an MPEG-4 file
     * through MediaMuxer. The muxer track is added and started only when the encoder first reports
     * its output format, and only output after that point is written. finish sends end of stream
     * and drains what is left. close releases the codec and the muxer.
     */
    static final class AacSink implements Mp3Encoder.PcmSink {
        private final File dst;
        private final int kbps;
        private MediaCodec codec;
        private MediaMuxer muxer;
        private int trackIndex = -1;
        private int sampleRate = 44100;
        private int channels = 2;
        private long framesWritten;
        private boolean muxStarted;
        private boolean inputDone;
        private final MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();

        AacSink(File dst, int kbps) { this.dst = dst; this.kbps = kbps; }

        @Override public void start(int ch, int sr) throws IOException {
            channels = ch >= 2 ? 2 : 1;
            sampleRate = sr > 0 ? sr : 44100;
            MediaFormat format = MediaFormat.createAudioFormat(MIME_AAC, sampleRate, channels);
            format.setInteger(MediaFormat.KEY_AAC_PROFILE,
                    MediaCodecInfo.CodecProfileLevel.AACObjectLC);
            // kbps is used as given: 128 becomes 128000 bit/s. The 64 KiB input size is only a
            // request; feedPcm still splits each block to every buffer's real capacity.
            format.setInteger(MediaFormat.KEY_BIT_RATE, kbps * 1000);
            format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 64 * 1024);
            try {
                codec = MediaCodec.createEncoderByType(MIME_AAC);
            } catch (Throwable t) {
                throw new IOException("系统缺少 AAC 编码器");
            }
            codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            codec.start();
            // The muxer opens the destination file here, after the codec has started. It is
            // started later, in drain.
            muxer = new MediaMuxer(dst.getAbsolutePath(),
                    MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        }

        @Override public void write(int[] left, int[] right, int frames) throws IOException {
            if (frames <= 0) return;
            feedPcm(left, right, frames);
            drain(false);
        }

        /**
         * Interleaves the block into native-order 16-bit samples, the order MediaCodec reads raw
         * PCM in. It then copies them across as many input buffers as the block needs.
         */
        private void feedPcm(int[] left, int[] right, int frames) throws IOException {
            ByteBuffer pcm = ByteBuffer.allocate(frames * channels * 2)
                    .order(ByteOrder.nativeOrder());
            for (int i = 0; i < frames; i++) {
                pcm.putShort((short) (left[i] >> 16));
                if (channels == 2) pcm.putShort((short) (right[i] >> 16));
            }
            ((Buffer) pcm).flip();
            int total = pcm.limit();
            int offset = 0;
            while (offset < total) {
                // Waits 10 ms per try and retries with no limit until an input buffer frees up;
                // between tries it takes the ready output, which is what frees input buffers.
                int inIndex = codec.dequeueInputBuffer(10_000);
                if (inIndex < 0) { drain(false); continue; }
                ByteBuffer in = codec.getInputBuffer(inIndex);
                if (in == null) throw new IOException("AAC 输入缓冲区不可用");
                ((Buffer) in).clear();
                int n = Math.min(in.capacity(), total - offset);
                byte[] chunk = new byte[n];
                ((Buffer) pcm).position(offset);
                pcm.get(chunk, 0, n);
                in.put(chunk, 0, n);
                // The timestamp comes from frames already written plus the frames in this block so
                // far. At 44100 Hz stereo with 44100 earlier frames and an offset of 8192 bytes
                // (2048 frames), this gives 46148 × 1000000 / 44100 = 1046439 µs.
                long ptsUs = (framesWritten + offset / (channels * 2)) * 1_000_000L / sampleRate;
                codec.queueInputBuffer(inIndex, 0, n, ptsUs, 0);
                offset += n;
            }
            // Advanced only after the whole block is queued, so the next block's timestamps
            // continue from here.
            framesWritten += frames;
        }

        /**
         * Without endOfStream, it polls without waiting and returns once no output is ready. With
         * endOfStream, it waits 10 ms per try. It stops on the end-of-stream flag, after more than
         * 600 empty tries in a row (about 6 s), or once 120 s have passed since the call began.
         */
        private void drain(boolean endOfStream) throws IOException {
            long deadline = System.currentTimeMillis() + 120_000L;
            // 连续空等的次数，拿到任何输出后清零
            int emptyWaits = 0;
            while (true) {
                int outIndex = codec.dequeueOutputBuffer(info, endOfStream ? 10_000 : 0);
                if (outIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
                    if (!endOfStream) return;
                    if (++emptyWaits > 600 || System.currentTimeMillis() > deadline) return;
                    continue;
                }
                emptyWaits = 0;
                if (outIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    // The track is added once, because the muxer accepts tracks only before start.
                    if (!muxStarted) {
                        trackIndex = muxer.addTrack(codec.getOutputFormat());
                        muxer.start();
                        muxStarted = true;
                    }
                    continue;
                }
                // Other negative codes, such as an output-buffers-changed notice, carry no data
                // and are skipped.
                if (outIndex < 0) continue;
                ByteBuffer out = codec.getOutputBuffer(outIndex);
                // Empty output, or output that arrives before the muxer starts, is released
                // without being written.
                if (out != null && info.size > 0 && muxStarted && trackIndex >= 0) {
                    ((Buffer) out).position(info.offset);
                    ((Buffer) out).limit(info.offset + info.size);
                    muxer.writeSampleData(trackIndex, out, info);
                }
                codec.releaseOutputBuffer(outIndex, false);
                if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) return;
            }
        }

        @Override public void finish() throws IOException {
            if (codec == null) return;
            // If no input buffer frees within 10 ms, the end-of-stream mark is not queued, and
            // drain then ends only on its empty-wait or time limit.
            if (!inputDone) {
                int inIndex = codec.dequeueInputBuffer(10_000);
                if (inIndex >= 0) {
                    // The end mark is stamped just past the last frame: 441000 frames at 44100 Hz
                    // give 10000000 µs.
                    long ptsUs = framesWritten * 1_000_000L / sampleRate;
                    codec.queueInputBuffer(inIndex, 0, 0, ptsUs,
                            MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                    inputDone = true;
                }
            }
            drain(true);
            if (muxStarted) {
                // Stopping the muxer completes the MP4 file. An exception from stop is ignored
                // here.
                try { muxer.stop(); } catch (Throwable ignored) {}
                muxStarted = false;
            }
        }

        @Override public void close() throws IOException {
            // Each release step ignores its own errors and nulls its field, so close can follow a
            // failed start or run more than once.
            if (codec != null) {
                try { codec.stop(); } catch (Throwable ignored) {}
                try { codec.release(); } catch (Throwable ignored) {}
                codec = null;
            }
            if (muxer != null) {
                try { muxer.release(); } catch (Throwable ignored) {}
                muxer = null;
            }
        }
    }
}
