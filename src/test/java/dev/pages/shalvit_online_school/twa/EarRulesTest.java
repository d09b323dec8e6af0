/*
 * Fixes the recording rules behind `window.ear`. The WAV header must match the fed PCM, and a
 * second start must report busy. Cancel must drop the audio, a failing microphone must count as no
 * speech, a recording has a minimum length, and a microphone that never pauses must be cut off at
 * a byte cap.
 */
package dev.pages.shalvit_online_school.twa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;

/** The rules that `window.ear` rests on. */
@RunWith(RobolectricTestRunner.class)
public class EarRulesTest extends PageHarness {

    @Test
    public void theWavHeaderDescribesTheFedPcm() throws Exception {
        // 16000 zero bytes at 32000 bytes a second come to 500 ms.
        AtomicInteger emptyReads = feedMicrophone(new byte[16000]);
        ear.start(10000);
        awaitAllRead(emptyReads);
        ear.stop();
        JSONObject done = await("onEarEvent", "done");
        assertEquals(500, done.getLong("durationMs"));

        ByteBuffer wav = ByteBuffer.wrap(Base64.decode(done.getString("audio"), Base64.NO_WRAP))
            .order(ByteOrder.LITTLE_ENDIAN);
        // The buffer holds the 44-byte header plus 16000 bytes of PCM.
        assertEquals(16044, wav.capacity());
        assertEquals("RIFF", new String(wav.array(), 0, 4, StandardCharsets.US_ASCII));
        // The RIFF size counts everything after its first 8 bytes: 16044 − 8 = 16036.
        assertEquals(16036, wav.getInt(4));
        assertEquals("WAVEfmt ", new String(wav.array(), 8, 8, StandardCharsets.US_ASCII));
        assertEquals(16, wav.getInt(16));
        assertEquals(1, wav.getShort(20));      // PCM
        assertEquals(1, wav.getShort(22));      // mono
        assertEquals(16000, wav.getInt(24));    // sample rate
        // Byte rate is 16000 samples × 2 bytes × 1 channel. Block align is 2 bytes per mono 16-bit
        // frame.
        assertEquals(32000, wav.getInt(28));    // byte rate
        assertEquals(2, wav.getShort(32));      // block align
        assertEquals(16, wav.getShort(34));     // bits per sample
        assertEquals("data", new String(wav.array(), 36, 4, StandardCharsets.US_ASCII));
        // The data chunk size equals the number of PCM bytes.
        assertEquals(16000, wav.getInt(40));
    }

    @Test
    public void aSecondStartIsBusyAndCancelDropsTheAudio() throws Exception {
        feedMicrophone(new byte[6400]);
        ear.start(10000);
        await("onEarEvent", "level");
        // A start while a recording runs is refused with a "busy" error, and the first recording
        // goes on.
        ear.start(10000);
        assertEquals("busy", latest("onEarEvent", "error").getString("error"));
        ear.cancel();
        await("onEarEvent", "cancelled");
        // Cancel sends "cancelled" and never "done", so the page gets no audio.
        assertNull(latest("onEarEvent", "done"));
    }

    @Test
    public void aMicrophoneThatGivesNothingIsNoSpeech() throws Exception {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override public int readInByteArray(byte[] buf, int offset, int size, boolean blocking) {
                return -3; // AudioRecord.ERROR_INVALID_OPERATION
            }
        });
        ear.start(10000);
        assertEquals("no-speech", await("onEarEvent", "error").getString("error"));
    }

    @Test
    public void aRecordingEndsByItselfAfterTheShortestLength() throws Exception {
        feedMicrophone(new byte[3200]);
        long started = System.nanoTime();
        // The page asks for 0 ms, yet the recording still lasts about 5 s of wall time before it
        // ends by itself. durationMs reports only the captured audio: 3200 bytes / 32000 per
        // second = 100 ms.
        ear.start(0);
        assertEquals(100, await("onEarEvent", "done").getLong("durationMs"));
        assertTrue((System.nanoTime() - started) / 1_000_000 >= 4_900);
    }

    @Test
    public void aMicrophoneThatNeverPausesStopsAtTheByteCap() throws Exception {
        // The page asks for 65000 ms, but "done" reports 62000 ms. At 32 bytes per ms, capture
        // stops after 1,984,000 bytes.
        ear.start(65000); // Robolectric's default microphone fills every read at once.
        assertEquals(62000, await("onEarEvent", "done").getLong("durationMs"));
    }
}
