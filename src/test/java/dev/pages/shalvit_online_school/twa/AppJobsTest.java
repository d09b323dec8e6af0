/*
 * Covers each job of the app end to end: loading the site, speaking, recognising speech, recording
 * and teardown. Every test calls the page objects the way the site's script would. It plays the
 * engines' side through Robolectric shadows, then reads the events the page received through
 * PageHarness.latest and await.
 */
package dev.pages.shalvit_online_school.twa;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;
import android.util.Base64;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowTextToSpeech;

/** One test for each job of the app, through the page objects that MainActivity offers. */
@RunWith(RobolectricTestRunner.class)
public class AppJobsTest extends PageHarness {

    @Test
    public void startLoadsTheSiteAndOffersVoiceHearAndEar() {
        // Checks that the start URL from resources is the page that gets loaded.
        assertEquals("https://shalvit-online-school.pages.dev/", shadowOf(webView).getLastLoadedUrl());
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertNotNull(voice);
        assertNotNull(hear);
        assertNotNull(ear);
        // Index 0 is checked because onCreate asks for the microphone permission alone.
        assertEquals(android.Manifest.permission.RECORD_AUDIO,
            shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void speakIsQueuedWhileWarmingThenSpokenWithTheChosenVoice() throws Exception {
        // Both voices are he-IL, so only the gender hint can pick between them. The female voice
        // is added second, so taking the first match would fail.
        addVoice("he-il-male", "he-IL");
        Voice female = addVoice("he-il-female", "he-IL");
        assertTrue(voice.isAvailable());
        // The engine has not reported init yet, so speech is held and "queued" comes back while
        // nothing has been spoken.
        assertEquals("queued", voice.speak("Shalom", "he-IL", "female", 1.2, 0.9, 7));
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        ShadowTextToSpeech engine = shadowOf(tts);
        assertNull(engine.getLastSpokenText());

        // A successful init speaks the held text with the chosen voice. It then sends "ready" and
        // an "end" event that carries the page's id 7.
        engine.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals("Shalom", engine.getLastSpokenText());
        assertEquals(female, engine.getCurrentVoice());
        assertNotNull(latest("onVoiceEvent", "ready"));
        assertEquals(7, latest("onVoiceEvent", "end").getInt("id"));

        // Once the engine is warm, speak starts at once. A null language or gender is accepted.
        assertEquals("started", voice.speak("Again", null, null, 1, 1, 8));
        assertEquals("Again", engine.getLastSpokenText());
        // Text that is only whitespace is refused as "unavailable".
        assertEquals("unavailable", voice.speak("  ", null, null, 1, 1, 9));
        voice.stop();
        assertTrue(engine.isStopped());
    }

    @Test
    public void recognitionSendsReadyEndAndTheTranscriptToThePage() throws Exception {
        // Registers a recognition service so that hear.isAvailable can be true.
        offerRecognizer();
        assertTrue(hear.isAvailable());
        // The test runs on the main thread, so the posted start runs inline and the recognizer
        // exists on the next line.
        hear.start("en-US");
        assertTrue(hear.isActive());
        ShadowSpeechRecognizer recognizer = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
        assertEquals("en-US", recognizer.getLastRecognizerIntent().getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));

        recognizer.triggerOnReadyForSpeech(new Bundle());
        assertNotNull(latest("onHearingEvent", "ready"));
        recognizer.triggerOnEndOfSpeech();
        assertNotNull(latest("onHearingEvent", "end"));
        Bundle results = new Bundle();
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION,
            new ArrayList<>(Arrays.asList("good morning", "good mourning")));
        // The first entry becomes the transcript and the whole list becomes alternatives. A result
        // also ends listening.
        recognizer.triggerOnResults(results);
        JSONObject result = latest("onHearingEvent", "result");
        assertEquals("good morning", result.getString("transcript"));
        assertEquals("[\"good morning\",\"good mourning\"]", result.getJSONArray("alternatives").toString());
        assertFalse(hear.isActive());
    }

    @Test
    public void recordingComesBackAsTheFedPcmInAWav() throws Exception {
        byte[] pcm = new byte[32000];
        // A varying byte pattern, so the test would catch a dropped, shifted or reordered byte in
        // the WAV.
        for (int i = 0; i < pcm.length; i++) pcm[i] = (byte) (i * 7);
        AtomicInteger emptyReads = feedMicrophone(pcm);
        ear.start(10000);
        assertNotNull(await("onEarEvent", "ready"));
        assertTrue(await("onEarEvent", "level").getDouble("rms") > 0);
        // Stopping only after the feed is used up makes the WAV hold all 32000 bytes.
        awaitAllRead(emptyReads);
        ear.stop();

        JSONObject done = await("onEarEvent", "done");
        assertEquals("audio/wav", done.getString("mime"));
        // The feed is 16-bit mono at 16000 Hz, which is 32000 bytes a second, so 32000 bytes come
        // to 1000 ms.
        assertEquals(1000, done.getLong("durationMs"));
        byte[] wav = Base64.decode(done.getString("audio"), Base64.NO_WRAP);
        // A 44-byte WAV header comes before the raw PCM.
        assertEquals(44 + pcm.length, wav.length);
        assertArrayEquals(pcm, Arrays.copyOfRange(wav, 44, wav.length));
    }

    @Test
    public void destroyingTheActivityTearsEverythingDown() throws Exception {
        offerRecognizer();
        voice.isAvailable();
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        hear.start("en");
        // An empty feed keeps the recording open, and the counter then ticks on every read.
        AtomicInteger reads = feedMicrophone(new byte[0]);
        ear.start(60000);
        await("onEarEvent", "ready");

        // This runs onDestroy, which shuts down the bridge and the WebView.
        controller.destroy();
        assertTrue(shadowOf(tts).isShutdown());
        assertTrue(shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).isDestroyed());
        assertTrue(shadowOf(webView).wasDestroyCalled());
        // The read count is taken twice, 100 ms apart. If the two counts match, the recording
        // thread has stopped reading.
        Thread.sleep(100);
        int after = reads.get();
        Thread.sleep(100);
        assertEquals(after, reads.get());
        // Any event still queued on the main looper would show up after the drain, so the list
        // must stay empty.
        received.clear();
        drain();
        assertTrue(received.toString(), received.isEmpty());
    }
}
