/*
 * Fixes how `window.voice` behaves. Speech is held until the engine warms up, and only the newest
 * held request survives. Voices are chosen by language and gender hint, with an English fallback.
 * A missing language is reported as an error event, and rate and pitch are clamped. A failed
 * engine stays unavailable for a cooldown and is then replaced. readyEngine creates the engine
 * through isAvailable and reports a successful init.
 */
package dev.pages.shalvit_online_school.twa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;

/** The rules that `window.voice` rests on. */
@RunWith(RobolectricTestRunner.class)
public class VoiceRulesTest extends PageHarness {

    private ShadowTextToSpeech readyEngine() {
        // This call creates the engine, which is why the last TextToSpeech instance is the
        // bridge's.
        voice.isAvailable();
        ShadowTextToSpeech engine = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        engine.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        return engine;
    }

    @Test
    public void onlyTheNewestSpeakWaitsForTheWarmEngine() {
        assertEquals("queued", voice.speak("first", null, null, 1, 1, 1));
        assertEquals("queued", voice.speak("second", null, null, 1, 1, 2));
        ShadowTextToSpeech engine = readyEngine();
        // The first request was replaced by the second while waiting, so only "second" is spoken.
        assertEquals("[second]", engine.getSpokenTextList().toString());
    }

    @Test
    public void genderHintPicksMaleNotFemaleAndOtherwiseANeutralVoice() {
        // The female voice comes first and its name contains "male". The test therefore passes
        // only if "Male" is not matched as part of "female".
        addVoice("en-us-female", "en-US");
        Voice male = addVoice("en-us-male", "en-US");
        Voice neutral = addVoice("en-us-x-standard", "en-US");
        ShadowTextToSpeech engine = readyEngine();
        // The hint's case and an underscore in the language tag are both accepted.
        voice.speak("hi", "en_US", "Male", 1, 1, 1);
        assertEquals(male, engine.getCurrentVoice());
        voice.speak("hi", "en-US", "", 1, 1, 2);
        // An empty hint picks the voice whose name has neither gender word.
        assertEquals(neutral, engine.getCurrentVoice());
    }

    @Test
    public void withoutALanguageAnEnglishVoiceOfTheFallbackCountryIsUsed() {
        addVoice("en-au-x-standard", "en-AU");
        Voice british = addVoice("en-gb-x-standard", "en-GB");
        ShadowTextToSpeech engine = readyEngine();
        voice.speak("hello", null, "female", 1, 1, 1);
        // With no language given, the en-GB voice wins over en-AU even though en-AU was added
        // first. The "female" hint finds no match and does not block the choice.
        assertEquals(british, engine.getCurrentVoice());
    }

    @Test
    public void aMissingLanguageIsReportedAsLangMissing() throws Exception {
        readyEngine();
        // An unsupported language still returns "started". The failure reaches the page as an
        // error event with id 4.
        assertEquals("started", voice.speak("bonjour", "fr-FR", null, 1, 1, 4));
        JSONObject error = latest("onVoiceEvent", "error");
        assertEquals("lang-missing", error.getString("error"));
        assertEquals(4, error.getInt("id"));
    }

    @Test
    public void rateAndPitchAreKeptInRange() {
        readyEngine();
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // Reads TextToSpeech's private parameter bundle by reflection. Rate and pitch are stored
        // there as hundredths, so 200 means 2.0.
        Bundle params = ReflectionHelpers.getField(tts, "mParams");
        voice.speak("fast", null, null, 9, 0.1, 1);
        // Rate 9 is clamped to 2.0 and pitch 0.1 to 0.5.
        assertEquals(200, params.getInt(TextToSpeech.Engine.KEY_PARAM_RATE));
        assertEquals(50, params.getInt(TextToSpeech.Engine.KEY_PARAM_PITCH));
        voice.speak("odd", null, null, Double.NaN, Double.POSITIVE_INFINITY, 2);
        // NaN and infinity both fall back to 1.0.
        assertEquals(100, params.getInt(TextToSpeech.Engine.KEY_PARAM_RATE));
        assertEquals(100, params.getInt(TextToSpeech.Engine.KEY_PARAM_PITCH));
    }

    @Test
    public void aFailedEngineIsUnavailableUntilTheCooldownPasses() throws Exception {
        assertEquals("queued", voice.speak("lost", null, null, 1, 1, 5));
        TextToSpeech failed = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // Reporting the failed init off the main thread puts "unavailable" and "error" on separate
        // tasks, so both get recorded.
        offMain(() -> shadowOf(failed).getOnInitListener().onInit(TextToSpeech.ERROR));
        assertEquals("unavailable", latest("onVoiceEvent", "unavailable").getString("type"));
        // The held speak is failed with its own id, 5.
        JSONObject error = latest("onVoiceEvent", "error");
        assertEquals(5, error.getInt("id"));
        assertEquals("unavailable", error.getString("error"));

        assertFalse(voice.isAvailable());
        assertEquals("unavailable", voice.speak("still lost", null, null, 1, 1, 6));

        // After the cooldown, isAvailable shuts down the failed engine and builds a new one.
        Thread.sleep(5_000); // The bridge times the cooldown by the wall clock.
        assertTrue(voice.isAvailable());
        assertTrue(shadowOf(failed).isShutdown());
        assertNotSame(failed, ShadowTextToSpeech.getLastTextToSpeechInstance());
        // The new engine has not reported init yet, so speech is held again.
        assertEquals("queued", voice.speak("back", null, null, 1, 1, 7));
    }
}
