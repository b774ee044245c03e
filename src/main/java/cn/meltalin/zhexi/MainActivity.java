package cn.meltalin.zhexi;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import org.json.JSONArray;

import java.util.Arrays;

import cn.meltalin.zhexi.nativeui.Engine;

/**
 * Classic UI host: shows the engine's page in a WebView and hands the page the audio-export bridge.
 */
public class MainActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView web = new WebView(this);
        web.getSettings().setJavaScriptEnabled(true);
        web.getSettings().setDomStorageEnabled(true);
        web.addJavascriptInterface(new Bridge(getApplicationContext()), "ZxAudio");
        setContentView(web);
        web.loadUrl(Engine.baseUrl + "/");
    }

    /** The page's window.ZxAudio: each method passes straight to the export core. */
    static final class Bridge {
        private final Context ctx;

        Bridge(Context ctx) { this.ctx = ctx; }

        /** A JSON array such as ["mp3","wav","m4a"]. */
        @JavascriptInterface
        public String supportedTargets() { return new JSONArray(Arrays.asList(Mp3Encoder.supportedTargets())).toString(); }

        @JavascriptInterface
        public String submit(String src, String dst, int bitrate, int quality) {
            return Mp3Encoder.submit(src, dst, bitrate, quality);
        }

        @JavascriptInterface
        public String submitTarget(String src, String dst, String fmt, int bitrate, int quality) {
            return Mp3Encoder.submitTarget(src, dst, fmt, bitrate, quality);
        }

        @JavascriptInterface
        public String poll(String jobId) { return Mp3Encoder.poll(jobId); }

        @JavascriptInterface
        public void forget(String jobId) { Mp3Encoder.forget(jobId); }

        @JavascriptInterface
        public int poolThreads() { return Mp3Encoder.poolThreads(); }

        @JavascriptInterface
        public void begin(int total) { TranscodeService.begin(ctx, total); }

        @JavascriptInterface
        public void tick(int done, int total, String name) { TranscodeService.tick(done, total, name); }

        @JavascriptInterface
        public void finish(String summary) { TranscodeService.finish(summary); }

        @JavascriptInterface
        public void clear() { TranscodeService.clear(); }
    }
}
