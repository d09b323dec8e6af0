/*
 * Base for the Robolectric tests. @Before resolves the package's launcher intent, builds and sets
 * up that activity, and takes the WebView and the three JavaScript objects it registered. Tests
 * call those objects as the page would. drain() steps the main looper one task at a time and
 * parses each evaluated script back into an event in received. latest() and await() search that
 * list from the newest end. @After destroys the activity if a test has not already done so, and
 * clears the shared microphone source.
 */
package dev.pages.shalvit_online_school.twa;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Looper;
import android.speech.RecognitionService;
import android.speech.tts.Voice;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowPausedLooper;
import org.robolectric.shadows.ShadowTextToSpeech;

/**
 * Opens the app from its launcher entry and plays the page: it calls `window.voice`, `window.hear`
 * and `window.ear` as the WebView offers them, and reads back the events the WebView evaluated.
 */
abstract class PageHarness {

    /**
     * The wildcard is needed because the activity class is read from the launch intent at runtime.
     */
    ActivityController<? extends android.app.Activity> controller;
    MainActivity activity;
    WebView webView;
    MainActivity.VoicePage voice;
    MainActivity.HearPage hear;
    MainActivity.EarPage ear;

    /** Every event the page received, as {"to": function name, "event": event}. */
    final List<JSONObject> received = new ArrayList<>();
    /**
     * The script string recorded last. toPage builds a fresh string for every event, so two events
     * with equal text are still different objects and both get recorded.
     */
    private String lastSeen;

    @Before
    public void openFromLauncher() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Going through the launcher intent means the cast on the next lines fails if the
        // manifest's launcher is not MainActivity.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends android.app.Activity> entry =
            Class.forName(launch.getComponent().getClassName()).asSubclass(android.app.Activity.class);
        controller = Robolectric.buildActivity(entry, launch).setup();
        activity = (MainActivity) controller.get();
        // setContentView(webView) makes the WebView the only child of the content frame.
        webView = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        voice = (MainActivity.VoicePage) shadowOf(webView).getJavascriptInterface("voice");
        hear = (MainActivity.HearPage) shadowOf(webView).getJavascriptInterface("hear");
        ear = (MainActivity.EarPage) shadowOf(webView).getJavascriptInterface("ear");
    }

    @After
    public void closeApp() {
        // The teardown test has already destroyed the activity, so the second destroy is skipped.
        if (!activity.isDestroyed()) controller.destroy();
        // The AudioRecord source is static, so it is cleared to keep one test's feed out of the
        // next.
        ShadowAudioRecord.clearSource();
    }

    /**
     * Makes a service resolvable for RecognitionService.SERVICE_INTERFACE, so the app can find a
     * recognizer.
     */
    static void offerRecognizer() {
        ResolveInfo info = new ResolveInfo();
        info.serviceInfo = new ServiceInfo();
        info.serviceInfo.packageName = "recognizer.example";
        info.serviceInfo.name = "recognizer.example.Service";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
            .addResolveInfoForIntent(new Intent(RecognitionService.SERVICE_INTERFACE), info);
    }

    /**
     * A microphone that hands out the given PCM and then reads nothing (reads of 0). The count it
     * returns is of those empty reads, so a test knows when all the PCM has been read.
     */
    static AtomicInteger feedMicrophone(byte[] pcm) {
        AtomicInteger emptyReads = new AtomicInteger();
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            private int at;
            @Override public int readInByteArray(byte[] buf, int offset, int size, boolean blocking) {
                // Hands out whatever is left, up to the requested size. For example, 16000 bytes
                // read 6400 at a time give 6400, 6400, 3200 and then 0 on every later read. Each
                // of those zero reads bumps the counter.
                int n = Math.min(size, pcm.length - at);
                System.arraycopy(pcm, at, buf, offset, n);
                at += n;
                if (n == 0) emptyReads.incrementAndGet();
                return n;
            }
        });
        return emptyReads;
    }

    static void awaitAllRead(AtomicInteger emptyReads) throws InterruptedException {
        // Waits at most 2000 × 5 ms, about 10 s. On timeout it returns quietly and leaves the
        // failure to later assertions.
        for (int tries = 0; tries < 2000 && emptyReads.get() == 0; tries++) Thread.sleep(5);
    }

    static Voice addVoice(String name, String languageTag) {
        // A plain voice with no features, registered statically so the engine that is built later
        // lists it.
        Voice v = new Voice(name, Locale.forLanguageTag(languageTag), Voice.QUALITY_NORMAL,
            Voice.LATENCY_NORMAL, false, Collections.emptySet());
        ShadowTextToSpeech.addVoice(v);
        return v;
    }

    /**
     * Runs a trigger on another thread, so that each event it sends reaches the page as its own
     * main-thread task and none hides another.
     */
    static void offMain(Runnable trigger) throws InterruptedException {
        // Off the main thread, runOnUiThread posts a separate task for each event instead of
        // running it inline. join() returns once every task has been posted.
        Thread t = new Thread(trigger);
        t.start();
        t.join();
    }

    /** Runs the main looper one task at a time and records each script the WebView evaluated. */
    void drain() throws Exception {
        // runOneTask exists only on the paused looper. The cast fails under any other looper mode.
        ShadowPausedLooper looper = (ShadowPausedLooper) shadowOf(Looper.getMainLooper());
        // Records first, to catch a script that was evaluated inline before any task ran.
        record();
        while (!looper.isIdle()) {
            looper.runOneTask();
            // The shadow only keeps the last evaluated script, so recording after every task is
            // what keeps events from hiding one another.
            record();
        }
    }

    private void record() throws Exception {
        String script = shadowOf(webView).getLastEvaluatedJavascript();
        if (script == null || script == lastSeen) return;
        lastSeen = script;
        // The function name is the text between "window." and the first space.
        String function = script.substring("window.".length(), script.indexOf(' '));
        if (!script.startsWith("window." + function + " && window." + function + "(")) fail(script);
        // The event JSON is everything between the first '(' and the final character. Handler
        // names contain no parentheses, so the first '(' is always the opening of the call.
        JSONObject event = new JSONObject(script.substring(script.indexOf('(') + 1, script.length() - 1));
        received.add(new JSONObject().put("to", function).put("event", event));
    }

    /** The latest event of this type sent to `window.<function>`, or null. */
    JSONObject latest(String function, String type) throws Exception {
        drain();
        // Searches from the newest event backwards, so repeated events return the most recent one.
        for (int i = received.size() - 1; i >= 0; i--) {
            JSONObject r = received.get(i);
            if (r.getString("to").equals(function) && r.getJSONObject("event").getString("type").equals(type)) {
                return r.getJSONObject("event");
            }
        }
        return null;
    }

    /** Waits for an event that a background thread sends, such as the ear's. */
    JSONObject await(String function, String type) throws Exception {
        // Robolectric's clock stands still on the main thread, so the wait counts its own sleeps.
        for (int tries = 0; tries < 2000; tries++, Thread.sleep(5)) {
            // Each try drains the looper again, so events posted meanwhile by a background thread
            // are picked up.
            JSONObject e = latest(function, type);
            if (e != null) return e;
        }
        fail("no " + type + " event reached " + function + "; received " + received);
        // fail throws, so this return is never reached. Java still requires it.
        return null;
    }
}
