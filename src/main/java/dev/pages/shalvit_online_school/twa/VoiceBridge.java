package dev.pages.shalvit_online_school.twa;

import android.content.Context;
import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.speech.tts.Voice;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Native speech bridge.  Three independent subsystems live behind the
 * same lifecycle:
 *
 *   VOICE   — TextToSpeech, the local Android synth (lazy init on first
 *             use).  Holds a single pending speak while the engine is
 *             warming up.
 *   HEARING — SpeechRecognizer, started with a new Intent every turn;
 *             the bridge emits {ready,end,result,error} events.
 *   EAR     — AudioRecord capture of 16-bit mono PCM at 16 kHz into a
 *             capped memory stream, encoded to WAV at finish.
 *
 * EAR capture runs on its own daemon Thread because AudioRecord.read
 * blocks; earStop() / earCancel() stop the recorder from the caller's
 * thread to unblock the read loop.
 *
 * Every event is forwarded as a JSON string through {@link EventSink}.
 *
 * Error vocabulary:
 *   - voice.speak: "unavailable" | "lang-missing" | "error"
 *   - hear.start: "unavailable" | "not-allowed" | "busy" |
 *     "no-speech" | "network" | "audio-capture" | "aborted"
 *   - ear.start: "busy" | "audio-capture" | "no-speech"
 */
final class VoiceBridge {

    interface EventSink {
        void onVoiceEvent(String eventJson);
        void onHearingEvent(String eventJson);
        void onEarEvent(String eventJson);
    }

    private static final int EAR_SAMPLE_RATE = 16000;
    private static final int EAR_MIN_MAX_MS = 5000;
    private static final int EAR_MAX_MAX_MS = 65000;
    // Hard cap on captured PCM bytes so a runaway reader can't grow the
    // buffer unbounded.
    private static final int EAR_MAX_BYTES = 1984000;

    private static final int TTS_UNKNOWN = 0;
    private static final int TTS_WARMING = 1;
    private static final int TTS_READY = 2;
    private static final int TTS_FAILED = 3;
    // After a TTS_FAILED we wait this long before re-warming, so a
    // transient engine-bind failure doesn't permanently disable voice
    // while repeated calls don't re-warm on every poll.
    private static final long TTS_RETRY_COOLDOWN_MS = 5_000L;

    private final Context appContext;
    private final EventSink sink;

    // VOICE state.
    private TextToSpeech tts;
    private int ttsState = TTS_UNKNOWN;
    private long ttsFailedAtMs = 0L;
    private PendingSpeak pendingSpeak;

    // HEARING state.
    private SpeechRecognizer recognizer;
    private boolean hearingActive;

    // EAR state — touched from both the capture thread and the caller's
    // thread, so it moves through earLock.
    private final Object earLock = new Object();
    private volatile boolean earActive;
    private volatile boolean earStopRequested;
    private volatile boolean earCancelRequested;
    /** Set by {@link #shutdown} so the capture thread exits WITHOUT emitting
     *  any further event.  Unlike earCancel, which still emits a
     *  `cancelled` event. */
    private volatile boolean earShutdownRequested;
    private volatile AudioRecord earRecorder;
    private ByteArrayOutputStream earCapture;
    private Thread earThread;

    private static final class PendingSpeak {
        final String text;
        final String lang;
        final String gender;
        final float rate;
        final float pitch;
        final int id;
        PendingSpeak(String text, String lang, String gender, float rate, float pitch, int id) {
            this.text = text;
            this.lang = lang;
            this.gender = gender;
            this.rate = rate;
            this.pitch = pitch;
            this.id = id;
        }
    }

    VoiceBridge(Context context, EventSink sink) {
        // Only the application context is kept, so the bridge doesn't pin the Context passed in.
        this.appContext = context.getApplicationContext();
        this.sink = sink;
    }

    private void voiceEvent(JSONObject event) {
        // Sink failures are swallowed so an event can't break the TTS, recognizer or
        // capture-thread callback that emits it.
        try { sink.onVoiceEvent(event.toString()); } catch (Throwable ignored) {}
    }

    private void hearingEvent(JSONObject event) {
        try { sink.onHearingEvent(event.toString()); } catch (Throwable ignored) {}
    }

    private void earEvent(JSONObject event) {
        try { sink.onEarEvent(event.toString()); } catch (Throwable ignored) {}
    }

    private JSONObject baseEvent(String type) {
        JSONObject event = new JSONObject();
        try { event.put("type", type); } catch (Throwable ignored) {}
        return event;
    }

    // -----------------------------------------------------------------
    // VOICE
    // -----------------------------------------------------------------

    /**
     * Synchronous availability check for `voice.isAvailable()`.
     *
     * Starts the warm if it hasn't started yet; once the FAILED
     * cooldown has elapsed, the next call re-warms the engine.
     */
    synchronized boolean voiceIsAvailable() {
        try {
            if (ttsState == TTS_FAILED) maybeRetryFailed();
            if (ttsState != TTS_FAILED) {
                if (ttsState == TTS_UNKNOWN) startTts();
                // A warming engine counts as available, because a speak issued now is queued and
                // not refused.
                return ttsState != TTS_FAILED;
            }
            return false;
        } catch (Throwable ignored) {
            return false;
        }
    }

    private void maybeRetryFailed() {
        if (ttsState != TTS_FAILED) return;
        // A failure at t makes calls before t + 5000 ms return at once. The first call at or after
        // t + 5000 discards the old engine and warms a new one.
        if (System.currentTimeMillis() - ttsFailedAtMs < TTS_RETRY_COOLDOWN_MS) return;
        try {
            if (tts != null) {
                try { tts.stop(); } catch (Throwable ignored) {}
                try { tts.shutdown(); } catch (Throwable ignored) {}
                tts = null;
            }
        } catch (Throwable ignored) {}
        ttsState = TTS_UNKNOWN;
        startTts();
    }

    /**
     * Lazy warm — only fires when voice.speak() or voice.isAvailable()
     * is called.
     */
    private void startTts() {
        ttsState = TTS_WARMING;
        try {
            // The callback takes the same monitor as voiceSpeak, so the READY switch and draining
            // the pending speak cannot interleave with a new speak. A cleared tts counts as a
            // failed init.
            tts = new TextToSpeech(appContext, status -> {
                synchronized (VoiceBridge.this) {
                    if (status == TextToSpeech.SUCCESS && tts != null) {
                        ttsState = TTS_READY;
                        try {
                            tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                                @Override public void onStart(String utteranceId) {
                                    JSONObject e = baseEvent("start");
                                    putId(e, utteranceId);
                                    voiceEvent(e);
                                }
                                @Override public void onDone(String utteranceId) {
                                    JSONObject e = baseEvent("end");
                                    putId(e, utteranceId);
                                    voiceEvent(e);
                                }
                                @SuppressWarnings("deprecation")
                                @Override public void onError(String utteranceId) {
                                    JSONObject e = baseEvent("error");
                                    putId(e, utteranceId);
                                    try { e.put("error", "error"); } catch (Throwable ignored) {}
                                    voiceEvent(e);
                                }
                            });
                        } catch (Throwable ignored) {}
                        // Drain the single pending speak (if any) at warm
                        // completion.
                        voiceEvent(baseEvent("ready"));
                        PendingSpeak p = pendingSpeak;
                        pendingSpeak = null;
                        if (p != null) {
                            speakNow(p.text, p.lang, p.gender, p.rate, p.pitch, p.id);
                        }
                    } else {
                        ttsState = TTS_FAILED;
                        ttsFailedAtMs = System.currentTimeMillis();
                        failPending("unavailable");
                        voiceEvent(baseEvent("unavailable"));
                    }
                }
            });
        } catch (Throwable t) {
            ttsState = TTS_FAILED;
            ttsFailedAtMs = System.currentTimeMillis();
            failPending("unavailable");
        }
    }

    private void putId(JSONObject e, String utteranceId) {
        // Ids that don't parse as an int are left out of the event rather than failing it.
        try { e.put("id", Integer.parseInt(utteranceId)); } catch (Throwable ignored) {}
    }

    private void failPending(String errorKind) {
        PendingSpeak p = pendingSpeak;
        pendingSpeak = null;
        if (p != null) {
            JSONObject e = baseEvent("error");
            try {
                e.put("id", p.id);
                e.put("error", errorKind);
            } catch (Throwable ignored) {}
            voiceEvent(e);
        }
    }

    /**
     * Synchronous result for `voice.speak(...)` → 'started' |
     * 'queued' | 'unavailable'.  'queued' means the speak fires once
     * the engine has warmed up; 'unavailable' means the synth can't be
     * used right now.
     *
     * Single-slot pending queue: a speak issued while warming replaces
     * any earlier pending one.
     */
    synchronized String voiceSpeak(String text, String lang, String gender,
                                   double rate, double pitch, int id) {
        try {
            // Empty or whitespace-only text is refused before any engine warm starts.
            if (text == null || text.trim().isEmpty()) return "unavailable";
            // Start the warm here too, so a first speak doesn't depend
            // on an earlier voice.isAvailable() call.
            if (ttsState == TTS_UNKNOWN) startTts();
            if (ttsState == TTS_FAILED) maybeRetryFailed();
            if (ttsState == TTS_FAILED) {
                return "unavailable";
            }
            // Rate is kept to 0.3–2.0 and pitch to 0.5–2.0, so a PendingSpeak already holds the
            // clamped values.
            float clampedRate = (float) clamp(rate, 0.3, 2.0);
            float clampedPitch = (float) clamp(pitch, 0.5, 2.0);
            if (ttsState == TTS_WARMING) {
                // Only one speak waits per warm. A newer one overwrites the older, and the older
                // gets no error event.
                pendingSpeak = new PendingSpeak(text, lang, gender, clampedRate, clampedPitch, id);
                return "queued";
            }
            boolean started = speakNow(text, lang, gender, clampedRate, clampedPitch, id);
            return started ? "started" : "unavailable";
        } catch (Throwable ignored) {
            return "unavailable";
        }
    }

    private double clamp(double v, double lo, double hi) {
        // A NaN or infinite value falls back to 1.0, which lies inside both the rate range and the
        // pitch range.
        if (Double.isNaN(v) || Double.isInfinite(v)) return 1.0;
        return Math.max(lo, Math.min(hi, v));
    }

    private boolean speakNow(String text, String lang, String gender, float rate, float pitch, int id) {
        try {
            Locale locale = localeFor(lang);
            Voice chosen = pickVoice(locale, gender);
            if (chosen != null) {
                if (tts.setVoice(chosen) == TextToSpeech.ERROR) chosen = null;
            }
            // With no usable voice and no locale, neither setVoice nor setLanguage runs, so the
            // engine keeps whatever voice or language it was last given.
            if (chosen == null && locale != null) {
                int lResult = tts.setLanguage(locale);
                if (lResult == TextToSpeech.LANG_MISSING_DATA || lResult == TextToSpeech.LANG_NOT_SUPPORTED) {
                    JSONObject e = baseEvent("error");
                    e.put("id", id);
                    e.put("error", "lang-missing");
                    voiceEvent(e);
                    // The language failure has already been reported as an event, so this returns
                    // true and voiceSpeak answers "started". Only a thrown exception makes it
                    // report "unavailable".
                    return true;
                }
            }
            try { tts.setSpeechRate(rate); } catch (Throwable ignored) {}
            try { tts.setPitch(pitch); } catch (Throwable ignored) {}
            Bundle params = new Bundle();
            params.putString(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, String.valueOf(id));
            // QUEUE_FLUSH drops whatever is speaking or queued, so each speak interrupts the
            // previous one. The id string is parsed back to an int by putId.
            if (tts.speak(text, TextToSpeech.QUEUE_FLUSH, params, String.valueOf(id)) == TextToSpeech.ERROR) {
                JSONObject e = baseEvent("error");
                e.put("id", id);
                e.put("error", "error");
                voiceEvent(e);
            }
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Match a voice by gender hint + locale.  The gender is guessed
     * from "female" / "male" in the voice name; if no voice matches
     * the hint, a voice with neither in its name is used, and failing
     * that the engine's default voice.
     */
    private Voice pickVoice(Locale locale, String gender) {
        try {
            if (tts == null) return null;
            List<Voice> voices = new ArrayList<>();
            try {
                Set<Voice> available = tts.getVoices();
                if (available != null) voices.addAll(available);
            } catch (Throwable ignored) {}
            String genderHint = gender == null ? "" : gender.trim().toLowerCase(Locale.ROOT);
            // Only the first letter of the hint counts, so "f", "female" and "Fem" all ask for a
            // female voice. Any other hint picks the first neutral voice.
            boolean wantsFemale = genderHint.startsWith("f");
            boolean wantsMale = genderHint.startsWith("m");

            // Candidate locales: the requested one, or English fallbacks
            // (GB, US, generic) which must also match the country.
            List<Locale> candidates = new ArrayList<>();
            if (locale != null) candidates.add(locale);
            else {
                candidates.add(new Locale("en", "GB"));
                candidates.add(new Locale("en", "US"));
                candidates.add(Locale.ENGLISH);
            }
            for (Locale tgt : candidates) {
                List<Voice> sameLang = new ArrayList<>();
                for (Voice v : voices) {
                    try {
                        if (v.getLocale() == null) continue;
                        if (!sameLanguage(v.getLocale(), tgt)) continue;
                        // Only the English fallbacks must match the country. sameCountry treats a
                        // target with no country, such as Locale.ENGLISH, as matching any country.
                        if (locale == null && !sameCountry(v.getLocale(), tgt)) continue;
                        sameLang.add(v);
                    } catch (Throwable ignored) {}
                }
                if (sameLang.isEmpty()) continue;
                // A gender match first, else the first neutral voice.
                Voice genderMatch = null;
                Voice neutral = null;
                for (Voice v : sameLang) {
                    String n = v.getName() == null ? "" : v.getName().toLowerCase(Locale.ROOT);
                    boolean isFemale = n.contains("female");
                    // Every name containing "female" also contains "male", so the female check
                    // must exclude it here.
                    boolean isMale = n.contains("male") && !isFemale;
                    if (wantsFemale && isFemale) { genderMatch = v; break; }
                    if (wantsMale && isMale) { genderMatch = v; break; }
                    if (!isFemale && !isMale && neutral == null) neutral = v;
                }
                // The first candidate locale with any matching voice decides the result. If it has
                // neither a gender match nor a neutral voice, the engine default is returned and
                // later locales are not tried.
                Voice chosen = genderMatch != null ? genderMatch : neutral;
                if (chosen != null) return chosen;
                return defaultVoiceOrNull();
            }
            return defaultVoiceOrNull();
        } catch (Throwable ignored) {}
        return null;
    }

    private Voice defaultVoiceOrNull() {
        try { return tts != null ? tts.getDefaultVoice() : null; } catch (Throwable ignored) {}
        return null;
    }

    private boolean sameLanguage(Locale a, Locale b) {
        try { return a.getLanguage().equals(b.getLanguage()); } catch (Throwable ignored) {}
        return false;
    }

    private boolean sameCountry(Locale a, Locale b) {
        try {
            String ca = a.getCountry() == null ? "" : a.getCountry();
            String cb = b.getCountry() == null ? "" : b.getCountry();
            return cb.isEmpty() || ca.equalsIgnoreCase(cb);
        } catch (Throwable ignored) {}
        return false;
    }

    private Locale localeFor(String lang) {
        try {
            if (lang == null || lang.trim().isEmpty()) return null;
            // Underscores become hyphens so tags like "en_US" parse, since forLanguageTag expects
            // hyphen-separated tags.
            String tag = lang.trim().replace('_', '-');
            return Locale.forLanguageTag(tag);
        } catch (Throwable ignored) {}
        return null;
    }

    synchronized void voiceStop() {
        try {
            // Discard pending — caller intent is "stop entirely".
            pendingSpeak = null;
            // While warming, only the pending speak is dropped. The engine is stopped only once it
            // is ready.
            if (tts != null && ttsState == TTS_READY) {
                tts.stop();
            }
        } catch (Throwable ignored) {}
    }

    // -----------------------------------------------------------------
    // HEARING
    // -----------------------------------------------------------------

    /**
     * Synchronous availability probe for `hear.isAvailable()`, backed by
     * `SpeechRecognizer.isRecognitionAvailable`.
     */
    boolean hearingIsAvailable() {
        try { return SpeechRecognizer.isRecognitionAvailable(appContext); }
        catch (Throwable ignored) { return false; }
    }

    /**
     * True from the moment `hearingStart` is called until the
     * recognizer reports `onResults` / `onError`, or start fails.
     */
    boolean isHearingActive() {
        return hearingActive;
    }

    /**
     * Fire-and-forget — results and errors (including any error
     * mapping) flow through the hearing event channel.
     */
    void hearingStart(String lang) {
        try {
            // One recognizer is created lazily and reused across turns. Only the Intent is rebuilt
            // each time.
            if (recognizer == null) {
                recognizer = SpeechRecognizer.createSpeechRecognizer(appContext);
                recognizer.setRecognitionListener(new RecognitionListener() {
                    @Override public void onReadyForSpeech(Bundle params) {
                        hearingEvent(baseEvent("ready"));
                    }
                    @Override public void onBeginningOfSpeech() { }
                    @Override public void onRmsChanged(float rmsdB) { }
                    @Override public void onBufferReceived(byte[] buffer) { }
                    // End of speech does not release the gate. hearingActive stays true until
                    // onResults or onError.
                    @Override public void onEndOfSpeech() {
                        hearingEvent(baseEvent("end"));
                    }
                    @Override public void onError(int error) {
                        hearingActive = false;
                        JSONObject e = baseEvent("error");
                        try { e.put("error", mapError(error)); } catch (Throwable ignored) {}
                        hearingEvent(e);
                    }
                    @Override public void onResults(Bundle results) {
                        // The recogniser has cleared its listening
                        // state — the gate drops here so the next
                        // hear.start() can run cleanly.
                        hearingActive = false;
                        ArrayList<String> matches = null;
                        try { matches = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION); } catch (Throwable ignored) {}
                        JSONObject e = baseEvent("result");
                        try {
                            JSONArray alts = new JSONArray();
                            String top = "";
                            if (matches != null) {
                                // At most 3 alternatives are kept, null entries become "", and the
                                // first one becomes the transcript. With no matches the transcript
                                // is "" and the list is empty.
                                for (int i = 0; i < matches.size() && i < 3; i++) {
                                    String m = matches.get(i);
                                    m = m == null ? "" : m;
                                    if (i == 0) top = m;
                                    alts.put(m);
                                }
                            }
                            e.put("transcript", top);
                            e.put("alternatives", alts);
                        } catch (Throwable ignored) {}
                        hearingEvent(e);
                    }
                    @Override public void onPartialResults(Bundle partial) { }
                    @Override public void onEvent(int eventType, Bundle params) { }
                });
            }
            Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
            // The recognizer is asked for 3 results, matching the 3 alternatives kept in
            // onResults.
            intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 3);
            intent.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, false);
            Locale locale = localeFor(lang);
            if (locale != null) {
                intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, locale.toLanguageTag());
            }
            // Flip the gate BEFORE startListening; the catch below
            // resets it if startListening throws.
            hearingActive = true;
            recognizer.startListening(intent);
        } catch (Throwable t) {
            hearingActive = false;
            JSONObject e = baseEvent("error");
            try { e.put("error", "unavailable"); } catch (Throwable ignored) {}
            hearingEvent(e);
        }
    }

    void hearingStop() {
        try {
            // The gate drops in onResults / onError when the
            // recogniser is finally done.
            if (recognizer != null && hearingActive) recognizer.stopListening();
        } catch (Throwable ignored) {}
    }

    private String mapError(int code) {
        switch (code) {
            case SpeechRecognizer.ERROR_AUDIO:
                return "audio-capture";
            case SpeechRecognizer.ERROR_CLIENT:
                return "aborted";
            case SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS:
                return "not-allowed";
            case SpeechRecognizer.ERROR_NETWORK:
            case SpeechRecognizer.ERROR_NETWORK_TIMEOUT:
            case SpeechRecognizer.ERROR_SERVER:
                return "network";
            case SpeechRecognizer.ERROR_NO_MATCH:
            case SpeechRecognizer.ERROR_SPEECH_TIMEOUT:
                return "no-speech";
            case SpeechRecognizer.ERROR_RECOGNIZER_BUSY:
                return "busy";
            // Rate limiting and unknown codes fall into "aborted", the same as ERROR_CLIENT.
            case SpeechRecognizer.ERROR_TOO_MANY_REQUESTS:
            default:
                return "aborted";
        }
    }

    // -----------------------------------------------------------------
    // EAR — AudioRecord-based WAV capture.  The bridge reads raw
    // 16-bit mono PCM at 16 kHz from the VOICE_RECOGNITION source and
    // writes a WAV header at finish time.
    //
    // The capture loop reads from a daemon thread; ear events are
    // emitted from that thread.
    // -----------------------------------------------------------------

    void earStart(int maxMs) {
        try {
            // The requested length is clamped to 5000–65000 ms, so 0 becomes 5000 and 120000
            // becomes 65000.
            int capped = Math.max(EAR_MIN_MAX_MS, Math.min(EAR_MAX_MAX_MS, maxMs));
            // The busy check and setting earActive happen under one lock, so two concurrent starts
            // cannot both pass.
            synchronized (earLock) {
                if (earActive) {
                    JSONObject busy = baseEvent("error");
                    try { busy.put("error", "busy"); } catch (Throwable ignored) {}
                    earEvent(busy);
                    return;
                }
                earActive = true;
                earStopRequested = false;
                earCancelRequested = false;
                earShutdownRequested = false;
                earCapture = new ByteArrayOutputStream();
            }
            Thread t = new Thread(() -> runEarCapture(capped), "BrightleafEar");
            t.setDaemon(true);
            synchronized (earLock) {
                earThread = t;
            }
            t.start();
        } catch (Throwable t) {
            // If creating or starting the thread throws, the gate is released so a later earStart
            // isn't reported as busy.
            synchronized (earLock) {
                earActive = false;
            }
            JSONObject e = baseEvent("error");
            try { e.put("error", "audio-capture"); } catch (Throwable ignored) {}
            earEvent(e);
        }
    }

    private void runEarCapture(int maxMs) {
        AudioRecord recorder = null;
        boolean captureFailed = false;
        try {
            int channelConfig = AudioFormat.CHANNEL_IN_MONO;
            int encoding = AudioFormat.ENCODING_PCM_16BIT;
            int minBuf = AudioRecord.getMinBufferSize(EAR_SAMPLE_RATE, channelConfig, encoding);
            // A value of zero or below is an error code from getMinBufferSize, not a size, so a
            // fixed default is used instead.
            if (minBuf <= 0) minBuf = 4096;
            int bufBytes = Math.max(minBuf, 8192);
            recorder = new AudioRecord(
                MediaRecorder.AudioSource.VOICE_RECOGNITION,
                EAR_SAMPLE_RATE,
                channelConfig,
                encoding,
                bufBytes);
            if (recorder.getState() != AudioRecord.STATE_INITIALIZED) {
                try { recorder.release(); } catch (Throwable ignored) {}
                synchronized (earLock) {
                    earActive = false;
                    earRecorder = null;
                }
                JSONObject e = baseEvent("error");
                try { e.put("error", "audio-capture"); } catch (Throwable ignored) {}
                earEvent(e);
                try { recorder.stop(); } catch (Throwable ignored) {}
                try { recorder.release(); } catch (Throwable ignored) {}
                return;
            }
            synchronized (earLock) {
                // The recorder is published before startRecording, so earStop, earCancel and
                // shutdown can stop it to unblock a blocking read. A request that arrives earlier
                // is caught by the loop condition.
                earRecorder = recorder;
            }
            recorder.startRecording();
            earEvent(baseEvent("ready"));

            // 2048 bytes is 1024 samples, which is 64 ms at 16 kHz.
            byte[] buf = new byte[2048];
            long startTs = System.currentTimeMillis();
            long lastLevelTs = 0L;
            while (!earStopRequested && !earCancelRequested
                    && !earShutdownRequested
                    && (System.currentTimeMillis() - startTs) < maxMs) {
                int total;
                synchronized (earLock) {
                    total = earCapture == null ? 0 : earCapture.size();
                }
                if (total >= EAR_MAX_BYTES) break;
                // Reading at most the remaining room makes the buffer land exactly on
                // EAR_MAX_BYTES instead of overshooting by part of a chunk.
                int want = Math.min(buf.length, EAR_MAX_BYTES - total);
                int read;
                try {
                    read = recorder.read(buf, 0, want);
                } catch (Throwable t) {
                    break;
                }
                // A negative read is an error code, and the recorder stopped from another thread
                // also ends up here or at the loop check.
                if (read < 0) break;
                if (read == 0) continue;
                synchronized (earLock) {
                    if (earCapture != null) earCapture.write(buf, 0, read);
                }
                long now = System.currentTimeMillis();
                // Level events go out at most once per 200 ms. Starting lastLevelTs at 0 makes the
                // first chunk report at once.
                if ((now - lastLevelTs) >= 200) {
                    JSONObject lvl = baseEvent("level");
                    try { lvl.put("rms", rmsOf(buf, read)); } catch (Throwable ignored) {}
                    earEvent(lvl);
                    lastLevelTs = now;
                }
            }
        } catch (Throwable t) {
            // Only failures outside read() count as capture failures. A throwing read just ends
            // the loop and keeps what was captured.
            captureFailed = true;
        }
        try { if (recorder != null) recorder.stop(); } catch (Throwable ignored) {}
        try { if (recorder != null) recorder.release(); } catch (Throwable ignored) {}
        // Snapshot everything the post-loop block needs under the
        // lock and then check earShutdownRequested BEFORE
        // emitting any event: shutdown() sets it to mean "don't
        // deliver any further event".
        boolean cancelled;
        boolean shutdown;
        byte[] pcmSnapshot = null;
        synchronized (earLock) {
            cancelled = earCancelRequested;
            shutdown = earShutdownRequested;
            // Cancel and shutdown discard the captured audio. Only a stop, a timeout or the byte
            // cap keep it for the "done" event.
            if (earCapture != null && !cancelled && !shutdown) {
                pcmSnapshot = earCapture.toByteArray();
            }
            earCapture = null;
            earRecorder = null;
            earThread = null;
            earActive = false;
        }
        if (shutdown) {
            // Silently exit — the bridge is being torn down.
            return;
        }
        try {
            // Cancel wins over a capture failure, which wins over empty audio. Empty audio is
            // reported as "no-speech".
            if (cancelled) {
                earEvent(baseEvent("cancelled"));
            } else if (captureFailed) {
                JSONObject e = baseEvent("error");
                try { e.put("error", "audio-capture"); } catch (Throwable ignored) {}
                earEvent(e);
            } else if (pcmSnapshot == null || pcmSnapshot.length == 0) {
                JSONObject e = baseEvent("error");
                try { e.put("error", "no-speech"); } catch (Throwable ignored) {}
                earEvent(e);
            } else {
                byte[] wav = buildWav(pcmSnapshot);
                // Each second of 16 kHz, 16-bit mono audio is 32000 bytes, so 320000 bytes gives
                // 10000 ms. The long cast keeps the product out of int arithmetic; at the byte cap
                // it reaches 1,984,000,000.
                long durationMs = ((long) pcmSnapshot.length * 1000L) / (EAR_SAMPLE_RATE * 2);
                JSONObject e = baseEvent("done");
                try {
                    e.put("audio", Base64.encodeToString(wav, Base64.NO_WRAP));
                    e.put("mime", "audio/wav");
                    e.put("durationMs", durationMs);
                } catch (Throwable ignored) {}
                earEvent(e);
            }
        } catch (Throwable ignored) {}
    }

    /**
     * Cheap RMS approximation for the live input-level animation.  Not
     * an absolute dB calculation — just a magnitude value to scale a
     * level indicator.
     *
     * @param buf    raw PCM 16-bit little-endian bytes
     * @param length number of valid bytes
     */
    private double rmsOf(byte[] buf, int length) {
        try {
            int samples = length / 2;
            if (samples <= 0) return 0.0;
            double sumSq = 0;
            // Stepping by 2 with i + 1 < length skips a trailing odd byte, which matches samples =
            // length / 2.
            for (int i = 0; i + 1 < length; i += 2) {
                // The low byte is masked with 0xff so it is not sign-extended. The high byte keeps
                // its sign through the short cast, so bytes 0x00, 0x80 give -32768.
                int sample = (short) ((buf[i] & 0xff) | (buf[i + 1] << 8));
                sumSq += (double) sample * sample;
            }
            return Math.sqrt(sumSq / samples);
        } catch (Throwable ignored) {
            return 0.0;
        }
    }

    /**
     * Build a complete WAV byte sequence — RIFF + fmt + data — over
     * the captured PCM.
     */
    private byte[] buildWav(byte[] pcm) {
        // 16000 samples/s × 2 bytes per mono 16-bit sample gives 32000 bytes/s. blockAlign is the
        // 2 bytes of one sample frame.
        int byteRate = EAR_SAMPLE_RATE * 2; // mono * 16-bit
        int blockAlign = 2;
        int totalSize = 44 + pcm.length;
        byte[] wav = new byte[totalSize];
        // RIFF header
        wav[0] = 'R'; wav[1] = 'I'; wav[2] = 'F'; wav[3] = 'F';
        // The RIFF size excludes its first 8 bytes. For 32000 PCM bytes the file is 32044 bytes,
        // this field is 32036 and the data field is 32000.
        putIntLE(wav, 4, totalSize - 8);
        wav[8] = 'W'; wav[9] = 'A'; wav[10] = 'V'; wav[11] = 'E';
        // fmt sub-chunk
        wav[12] = 'f'; wav[13] = 'm'; wav[14] = 't'; wav[15] = ' ';
        putIntLE(wav, 16, 16); // PCM fmt chunk size
        putShortLE(wav, 20, (short) 1); // PCM
        putShortLE(wav, 22, (short) 1); // mono
        putIntLE(wav, 24, EAR_SAMPLE_RATE);
        putIntLE(wav, 28, byteRate);
        putShortLE(wav, 32, (short) blockAlign);
        putShortLE(wav, 34, (short) 16); // bits per sample
        // data sub-chunk
        wav[36] = 'd'; wav[37] = 'a'; wav[38] = 't'; wav[39] = 'a';
        putIntLE(wav, 40, pcm.length);
        System.arraycopy(pcm, 0, wav, 44, pcm.length);
        return wav;
    }

    /**
     * WAV header fields are little-endian, which is why the low byte is written first.
     */
    private void putIntLE(byte[] dst, int offset, int v) {
        dst[offset]     = (byte) (v & 0xff);
        dst[offset + 1] = (byte) ((v >> 8) & 0xff);
        dst[offset + 2] = (byte) ((v >> 16) & 0xff);
        dst[offset + 3] = (byte) ((v >> 24) & 0xff);
    }

    private void putShortLE(byte[] dst, int offset, short v) {
        dst[offset]     = (byte) (v & 0xff);
        dst[offset + 1] = (byte) ((v >> 8) & 0xff);
    }

    /**
     * Stop keeps the captured audio and ends in a "done" event, unlike earCancel. The recorder is
     * stopped outside earLock so the blocked read can return while the lock is free.
     */
    void earStop() {
        try {
            AudioRecord r;
            synchronized (earLock) {
                if (!earActive) return;
                earStopRequested = true;
                r = earRecorder;
            }
            if (r != null) {
                try { r.stop(); } catch (Throwable ignored) {}
            }
        } catch (Throwable ignored) {}
    }

    void earCancel() {
        try {
            AudioRecord r;
            synchronized (earLock) {
                if (!earActive) return;
                earCancelRequested = true;
                r = earRecorder;
            }
            if (r != null) {
                try { r.stop(); } catch (Throwable ignored) {}
            }
        } catch (Throwable ignored) {}
    }

    /**
     * Tear down voice + hearing + ear.
     *
     * Distinct from earCancel: cancel emits a `cancelled` event for
     * UI cleanup; shutdown silently exits the capture state.
     */
    synchronized void shutdown() {
        try {
            AudioRecord r;
            // earLock is never held while taking this object's monitor in this class, so
            // nesting it here cannot deadlock. The capture thread is not joined and exits on its
            // own without events.
            synchronized (earLock) {
                earShutdownRequested = true;
                r = earRecorder;
            }
            if (r != null) {
                try { r.stop(); } catch (Throwable ignored) {}
            }
        } catch (Throwable ignored) {}
        try {
            if (recognizer != null) {
                recognizer.destroy();
                recognizer = null;
            }
        } catch (Throwable ignored) {}
        try {
            if (tts != null) {
                tts.stop();
                tts.shutdown();
                tts = null;
            }
        } catch (Throwable ignored) {}
        hearingActive = false;
        pendingSpeak = null;
    }
}
