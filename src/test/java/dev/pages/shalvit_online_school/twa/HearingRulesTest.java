/*
 * Fixes how `window.hear` reports recognition. Recognizer error codes become the page's error
 * words, and any error ends listening. Results keep at most three alternatives, and missing
 * entries become empty strings. @Before starts listening, and each test then fires callbacks
 * through the recognizer's shadow.
 */
package dev.pages.shalvit_online_school.twa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.speech.SpeechRecognizer;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSpeechRecognizer;

/** The rules that `window.hear` rests on. */
@RunWith(RobolectricTestRunner.class)
public class HearingRulesTest extends PageHarness {

    /**
     * Captured once in listen(). The error loop keeps firing through this same shadow after every
     * restart.
     */
    private ShadowSpeechRecognizer recognizer;

    @Before
    public void listen() {
        // The recognition service must be registered before start, or hearing is not available.
        offerRecognizer();
        hear.start("en");
        recognizer = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
    }

    @Test
    public void recognizerErrorsAreMappedToThePagesWords() throws Exception {
        // Each row pairs a recognizer error code with the word the page receives. 999, a code
        // missing from the list, falls back to "aborted".
        Object[][] table = {
            {SpeechRecognizer.ERROR_AUDIO, "audio-capture"},
            {SpeechRecognizer.ERROR_CLIENT, "aborted"},
            {SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS, "not-allowed"},
            {SpeechRecognizer.ERROR_NETWORK, "network"},
            {SpeechRecognizer.ERROR_NETWORK_TIMEOUT, "network"},
            {SpeechRecognizer.ERROR_SERVER, "network"},
            {SpeechRecognizer.ERROR_NO_MATCH, "no-speech"},
            {SpeechRecognizer.ERROR_SPEECH_TIMEOUT, "no-speech"},
            {SpeechRecognizer.ERROR_RECOGNIZER_BUSY, "busy"},
            {SpeechRecognizer.ERROR_TOO_MANY_REQUESTS, "aborted"},
            {999, "aborted"},
        };
        for (Object[] row : table) {
            // Listening restarts before each row because the previous error ended it.
            hear.start("en");
            recognizer.triggerOnError((Integer) row[0]);
            assertEquals("code " + row[0], row[1], latest("onHearingEvent", "error").getString("error"));
            assertFalse(hear.isActive());
        }
    }

    @Test
    public void atMostThreeAlternativesAreKeptAndMissingOnesAreEmpty() throws Exception {
        Bundle results = new Bundle();
        // A null first entry becomes "" in both transcript and alternatives. The fourth entry is
        // dropped.
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION,
            new ArrayList<>(Arrays.asList(null, "two", "three", "four")));
        recognizer.triggerOnResults(results);
        JSONObject result = latest("onHearingEvent", "result");
        assertEquals("", result.getString("transcript"));
        assertEquals("[\"\",\"two\",\"three\"]", result.getJSONArray("alternatives").toString());

        // A bundle with no RESULTS_RECOGNITION list still sends a result, with an empty transcript
        // and no alternatives.
        recognizer.triggerOnResults(new Bundle());
        result = latest("onHearingEvent", "result");
        assertEquals("", result.getString("transcript"));
        assertEquals(0, result.getJSONArray("alternatives").length());
    }
}
