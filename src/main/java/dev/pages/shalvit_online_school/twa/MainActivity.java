/*
 * Shows the start page in a WebView with JavaScript turned on and connects three JavaScript
 * objects to one VoiceBridge: `voice` for speech, `hear` for recognition and `ear` for recording.
 * Calls from the page go through these objects to the bridge. The bridge reports back through the
 * EventSink methods, and each report is turned into a guarded script that runs on the UI thread.
 * The bridge exists before the page loads, and it is shut down before the WebView is destroyed.
 */
package dev.pages.shalvit_online_school.twa;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * The launcher entry: shows the school's site in a WebView and offers it the native speech
 * bridge as `window.voice`, `window.hear` and `window.ear`. Every bridge event goes back to the
 * page as `window.onVoiceEvent(...)`, `window.onHearingEvent(...)` or `window.onEarEvent(...)`.
 */
public class MainActivity extends Activity implements VoiceBridge.EventSink {

    /**
     * Request code passed to requestPermissions for the microphone prompt.
     */
    private static final int RECORD_AUDIO_REQUEST = 1;

    private WebView webView;
    /**
     * One bridge serves all three page objects. They read this field each time they are called, so
     * it must be assigned before loadUrl lets the page call in.
     */
    private VoiceBridge bridge;

    /** `window.voice`. */
    final class VoicePage {
        @JavascriptInterface public boolean isAvailable() { return bridge.voiceIsAvailable(); }
        @JavascriptInterface public String speak(String text, String lang, String gender,
                                                 double rate, double pitch, int id) {
            return bridge.voiceSpeak(text, lang, gender, rate, pitch, id);
        }
        @JavascriptInterface public void stop() { bridge.voiceStop(); }
    }

    /** `window.hear`. A SpeechRecognizer must be created and used on the main thread. */
    final class HearPage {
        @JavascriptInterface public boolean isAvailable() { return bridge.hearingIsAvailable(); }
        @JavascriptInterface public boolean isActive() { return bridge.isHearingActive(); }
        /**
         * Both calls are posted to the UI thread, so start returns before recognition has begun.
         * When the caller is already on the UI thread, runOnUiThread runs the work at once.
         */
        @JavascriptInterface public void start(String lang) { runOnUiThread(() -> bridge.hearingStart(lang)); }
        @JavascriptInterface public void stop() { runOnUiThread(bridge::hearingStop); }
    }

    /** `window.ear`. */
    final class EarPage {
        /**
         * The ear calls go straight to the bridge on the calling thread. The bridge then sends the
         * ear's events from a background thread.
         */
        @JavascriptInterface public void start(int maxMs) { bridge.earStart(maxMs); }
        @JavascriptInterface public void stop() { bridge.earStop(); }
        @JavascriptInterface public void cancel() { bridge.earCancel(); }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient());
        setContentView(webView);

        // The activity acts as both the bridge's Context and its EventSink.
        bridge = new VoiceBridge(this, this);
        webView.addJavascriptInterface(new VoicePage(), "voice");
        webView.addJavascriptInterface(new HearPage(), "hear");
        webView.addJavascriptInterface(new EarPage(), "ear");

        // The permission prompt is asynchronous, so the page loads without waiting for the answer.
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[] {Manifest.permission.RECORD_AUDIO}, RECORD_AUDIO_REQUEST);
        }
        webView.loadUrl(getString(R.string.start_url));
    }

    @Override public void onVoiceEvent(String eventJson) { toPage("onVoiceEvent", eventJson); }
    @Override public void onHearingEvent(String eventJson) { toPage("onHearingEvent", eventJson); }
    @Override public void onEarEvent(String eventJson) { toPage("onEarEvent", eventJson); }

    private void toPage(String function, String eventJson) {
        // The `f && f(...)` guard skips the call when the page has not defined the handler.
        // eventJson is spliced in as it is, so it must be a JavaScript literal. For example,
        // ("onEarEvent", {"type":"ready"}) becomes `window.onEarEvent &&
        // window.onEarEvent({"type":"ready"})`.
        String script = "window." + function + " && window." + function + "(" + eventJson + ")";
        // evaluateJavascript must run on the UI thread, and events can arrive from the bridge's
        // worker threads.
        runOnUiThread(() -> webView.evaluateJavascript(script, null));
    }

    @Override
    protected void onDestroy() {
        // The bridge stops first, so its engines and threads end while the WebView still exists.
        // The teardown test expects no event to reach the page after this.
        bridge.shutdown();
        webView.destroy();
        super.onDestroy();
    }
}
