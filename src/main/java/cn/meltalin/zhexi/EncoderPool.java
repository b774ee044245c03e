/*
 * Runs transcode jobs on a small shared thread pool and tracks each job by a random id. submit
 * returns the id at once. When the job ends it stores its result in FINISHED and leaves RUNNING.
 * poll reads both maps to report OK, an error, pending or missing. Results stay until forget
 * removes them.
 */
package cn.meltalin.zhexi;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public final class EncoderPool {

    /**
     * Between 2 and 4 threads: a single-core device still gets 2, and an eight-core device gets 4.
     */
    private static final int THREADS = Math.max(2, Math.min(4, Runtime.getRuntime().availableProcessors()));

    private static final ExecutorService POOL = Executors.newFixedThreadPool(THREADS, r -> {
        Thread t = new Thread(r, "mp3-encoder");
        t.setDaemon(true);
        return t;
    });

    private static final Map<String, Future<?>> RUNNING = new ConcurrentHashMap<>();
    /**
     * Holds "" for success and the error text otherwise.
     */
    private static final Map<String, String> FINISHED = new ConcurrentHashMap<>();

    private EncoderPool() {}

    public static int threads() { return THREADS; }

    public static String submit(String src, String dst, String format, int bitrateKbps, int quality) {
        final String id = UUID.randomUUID().toString();
        Future<?> f = POOL.submit(() -> {
            String err;
            try {
                err = AudioExporter.transcode(src, dst, format, bitrateKbps, quality);
            } catch (Throwable t) {
                // This catches whatever escapes transcode, so the job still stores a result.
                err = t.getClass().getSimpleName() + ": " + t.getMessage();
            }
            FINISHED.put(id, err == null ? "" : err);
            RUNNING.remove(id);
            return null;
        });
        RUNNING.put(id, f);
        // 任务可能在登记前就已结束
        if (FINISHED.containsKey(id)) RUNNING.remove(id);
        return id;
    }

    public static String poll(String id) {
        if (id == null) return "MISSING";
        String done = FINISHED.get(id);
        if (done != null) return done.isEmpty() ? "OK" : "ERR:" + done;
        if (RUNNING.containsKey(id)) return "PENDING";
        // The job may have finished between the two lookups above.
        return FINISHED.containsKey(id) ? poll(id) : "MISSING";
    }

    public static void forget(String id) {
        if (id == null) return;
        FINISHED.remove(id);
        RUNNING.remove(id);
    }

    public static int active() { return RUNNING.size(); }
}
