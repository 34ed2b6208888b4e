/*
 * Drives Czech voice input and output for an activity using only on-device speech recognition and
 * text-to-speech, and reports state and Czech status text through a Listener. Each public entry
 * point hands its work to run(), so state changes happen on the main looper. Each
 * releaseRecognizer() call bumps a session counter. Recognizer callbacks and speak() compare the
 * counter with a captured value to drop stale results and to detect a listener call that
 * re-entered this class. The usual order is start(), then a transcript callback, then speak();
 * destroy() ends all further work.
 */
package cz.seldavik.teslahlas;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.speech.tts.Voice;

import java.util.ArrayList;
import java.util.Set;

/**
 * Speech is recognized and synthesized only through on-device services.
 * Missing offline Czech support fails locally; it never falls back to an
 * online service.
 */
public final class LocalVoice {
    /**
     * Request code passed to requestPermissions; onPermissionResult handles only results carrying
     * it.
     */
    private static final int REQUEST_AUDIO = 94;

    /**
     * Every call from this class into the listener is wrapped, so a RuntimeException thrown by the
     * caller is swallowed.
     */
    public interface Listener {
        /**
         * Called only when the flag actually changes: true once recognition starts, false on a
         * release.
         */
        void onListening(boolean value);

        /**
         * Receives the first recognition result untrimmed, and only when it is not blank.
         */
        void onTranscript(String text);

        /**
         * Receives user-facing Czech status and error text; nothing is sent after destroy().
         */
        void onMessage(String text);
    }

    private final Handler main = new Handler(Looper.getMainLooper());
    private final Activity activity;
    final Listener listener;

    private SpeechRecognizer recognizer;
    private TextToSpeech tts;

    /**
     * Generation counter bumped by releaseRecognizer(); any step holding an older value knows its
     * recognizer was released or replaced.
     */
    int session;
    private boolean ttsReady;
    boolean destroyed;
    private boolean listening;
    /**
     * True from the permission request until onPermissionResult, so repeated start() calls do not
     * stack dialogs.
     */
    private boolean permissionPending;
    /**
     * Voice chosen by the last successful selectVoice(); speak() compares its name with the
     * engine's active voice.
     */
    private Voice offlineVoice;

    public LocalVoice(Activity activity, Listener listener) {
        if (activity == null || listener == null)
            throw new IllegalArgumentException("activity and listener required");
        this.activity = activity;
        this.listener = listener;
        // Building the engine in a posted task lets a destroy() that reaches the main looper first
        // prevent its creation; the init status is posted again so initVoice runs on the main
        // looper.
        main.post(() -> {
            if (destroyed) return;
            try {
                tts = new TextToSpeech(activity.getApplicationContext(),
                        status -> main.post(() -> initVoice(status)));
            } catch (RuntimeException e) {
                message("Systémová syntéza hlasu není dostupná.");
            }
        });
    }

    /**
     * Runs inline on the main thread, otherwise queues, so the action may not have finished when
     * run() returns.
     */
    private void run(Runnable action) {
        if (Looper.myLooper() == Looper.getMainLooper()) action.run();
        else main.post(action);
    }

    final void message(String value) {
        if (destroyed) return;
        try { listener.onMessage(value); } catch (RuntimeException ignored) {}
    }

    /**
     * Deduplicates notifications, so the listener only ever sees alternating values.
     */
    private void listening(boolean value) {
        if (listening == value) return;
        listening = value;
        try { listener.onListening(value); } catch (RuntimeException ignored) {}
    }

    private boolean available() {
        // isOnDeviceRecognitionAvailable exists only from API 31, so older devices are refused
        // before it is called; an exception from the check counts as unavailable.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            message("Offline rozpoznávání vyžaduje Android 12 nebo novější.");
            return false;
        }
        try {
            if (SpeechRecognizer.isOnDeviceRecognitionAvailable(activity))
                return true;
        } catch (RuntimeException ignored) {}
        message("Zařízení nemá dostupné offline rozpoznávání řeči.");
        return false;
    }

    private Intent recognitionIntent() {
        // Requests one free-form Czech result with a minimum input length of 6 s and end-of-speech
        // after 3 s of silence.
        return new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
                .putExtra(RecognizerIntent.EXTRA_LANGUAGE, "cs-CZ")
                .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
                .putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1)
                .putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, false)
                .putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_MINIMUM_LENGTH_MILLIS, 6_000L)
                .putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_COMPLETE_SILENCE_LENGTH_MILLIS, 3_000L)
                .putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_POSSIBLY_COMPLETE_SILENCE_LENGTH_MILLIS, 3_000L)
                .putExtra(RecognizerIntent.EXTRA_PREFER_OFFLINE, true);
    }

    public void start() {
        run(() -> {
            // If any guard fails, start() does nothing; available() reports its own reason.
            if (destroyed || listening || permissionPending || !available()) return;
            if (activity.checkSelfPermission(android.Manifest.permission.RECORD_AUDIO)
                    != PackageManager.PERMISSION_GRANTED) {
                // The flag is cleared again if the request throws, otherwise start() would stay
                // blocked until a permission result arrived.
                try {
                    permissionPending = true;
                    activity.requestPermissions(
                            new String[]{android.Manifest.permission.RECORD_AUDIO}, REQUEST_AUDIO);
                } catch (RuntimeException e) {
                    permissionPending = false;
                    message("O oprávnění k mikrofonu nelze požádat.");
                }
                // Granting does not resume listening; start() must be called again.
                return;
            }
            // Releasing first bumps session and drops any recognizer left by
            // installRecognitionModel(); the value captured next identifies this recognizer's
            // generation.
            releaseRecognizer();
            int session = this.session;
            try {
                if (tts != null) tts.stop();
                recognizer = SpeechRecognizer.createOnDeviceSpeechRecognizer(activity);
                recognizer.setRecognitionListener(new RecognitionListener() {
                    // Returns false once destroyed or once any release has moved session past the
                    // captured value, so late callbacks from an old recognizer are ignored.
                    private boolean active() {
                        return !destroyed && LocalVoice.this.session == session;
                    }

                    @Override public void onReadyForSpeech(Bundle params) {}
                    @Override public void onBeginningOfSpeech() {}
                    @Override public void onRmsChanged(float rmsdB) {}
                    @Override public void onBufferReceived(byte[] buffer) {}
                    @Override public void onEndOfSpeech() {}
                    @Override public void onPartialResults(Bundle partialResults) {}
                    @Override public void onEvent(int eventType, Bundle params) {}

                    @Override
                    public void onError(int error) {
                        if (!active()) return;
                        // Releasing before reporting means listening is already false when the
                        // message arrives.
                        releaseRecognizer();
                        message(recognitionError(error));
                    }

                    @Override
                    public void onResults(Bundle results) {
                        if (!active()) return;
                        ArrayList<String> values = results == null ? null :
                                results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
                        // The release bumps session to exactly session + 1. Example: captured 4,
                        // the release makes it 5 and the check passes. If onListening(false)
                        // re-entered cancel(), the value becomes 6 and the transcript is
                        // discarded.
                        releaseRecognizer();
                        if (destroyed || LocalVoice.this.session != session + 1) return;
                        // A null bundle, a missing list, or a null or whitespace-only first entry
                        // all count as no speech.
                        if (values == null || values.isEmpty() || values.get(0) == null
                                || values.get(0).trim().isEmpty()) {
                            message("Neslyšel jsem příkaz. Zkus to znovu.");
                            return;
                        }
                        try { listener.onTranscript(values.get(0)); }
                        catch (RuntimeException ignored) {}
                    }
                });
                // listening(true) calls the listener, which may cancel; the check below then sees
                // a changed session or a null recognizer and skips startListening.
                listening(true);
                if (!destroyed && this.session == session && recognizer != null)
                    recognizer.startListening(recognitionIntent());
            } catch (RuntimeException e) {
                releaseRecognizer();
                message("Offline rozpoznávání nelze spustit. Ověř oprávnění a český model.");
            }
        });
    }

    /**
     * Maps SpeechRecognizer error codes to Czech messages. No-match and speech timeout share the
     * text used for an empty transcript. Network errors state that no online fallback happens, and
     * unknown codes get a generic retry text.
     */
    static String recognitionError(int code) {
        switch (code) {
            case SpeechRecognizer.ERROR_AUDIO: return "Mikrofon není dostupný.";
            case SpeechRecognizer.ERROR_RECOGNIZER_BUSY: return "Offline rozpoznávání je zaneprázdněné. Zkus to znovu.";
            case SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS: return "Mikrofon není povolen.";
            case SpeechRecognizer.ERROR_LANGUAGE_NOT_SUPPORTED: return "Poskytovatel nepodporuje české offline rozpoznávání.";
            case SpeechRecognizer.ERROR_LANGUAGE_UNAVAILABLE: return "Český offline model není nainstalovaný. Použij tlačítko instalace modelu.";
            case SpeechRecognizer.ERROR_NETWORK: case SpeechRecognizer.ERROR_NETWORK_TIMEOUT:
                return "Offline poskytovatel hlásí chybu sítě. Na online rozpoznávání nepřepínám.";
            case SpeechRecognizer.ERROR_NO_MATCH: case SpeechRecognizer.ERROR_SPEECH_TIMEOUT:
                return "Neslyšel jsem příkaz. Zkus to znovu.";
            default: return "Offline rozpoznávání selhalo. Zkus to znovu.";
        }
    }

    /**
     * Returns false for other request codes so the caller can route them elsewhere; for
     * REQUEST_AUDIO it returns true at once while the handling goes through run().
     */
    public boolean onPermissionResult(int requestCode, String[] permissions, int[] results) {
        if (requestCode != REQUEST_AUDIO) return false;
        run(() -> {
            if (destroyed) return;
            permissionPending = false;
            boolean granted = false;
            if (permissions != null && results != null) {
                // Scans the paired arrays up to the shorter length; if RECORD_AUDIO appears twice,
                // the last entry decides.
                for (int i = 0; i < permissions.length && i < results.length; i++)
                    if (android.Manifest.permission.RECORD_AUDIO.equals(permissions[i]))
                        granted = results[i] == PackageManager.PERMISSION_GRANTED;
            }
            message(granted
                    ? "Mikrofon povolen. Pro poslech znovu stiskni tlačítko."
                    : "Mikrofon není povolen. Hlasový příkaz nelze nahrát.");
        });
        return true;
    }

    /**
     * Asks the on-device provider to download the Czech model for the same intent start() uses;
     * requires API 33 and is refused while listening.
     */
    public void installRecognitionModel() {
        run(() -> {
            if (destroyed) return;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                message("Stažení modelu z aplikace vyžaduje Android 13 nebo novější.");
                return;
            }
            if (!available()) return;
            if (listening) {
                message("Nejprve ukonči poslech.");
                return;
            }
            try {
                // A recognizer created here stays assigned until the next releaseRecognizer(),
                // which both start() and speak() perform.
                if (recognizer == null)
                    recognizer = SpeechRecognizer.createOnDeviceSpeechRecognizer(activity);
                recognizer.triggerModelDownload(recognitionIntent());
                message("Poskytovatel dostal žádost o český offline model. Stažení není zaručeno; zkus poslech po instalaci.");
            } catch (RuntimeException e) {
                message("Stažení českého offline modelu není dostupné.");
            }
        });
    }

    /**
     * Opens the system TTS data installer; speak() reruns selectVoice() on every call, so a newly
     * installed voice is picked up there.
     */
    public void installVoiceData() {
        run(() -> {
            if (destroyed) return;
            try {
                activity.startActivity(new Intent(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA));
                offlineVoice = null;
            } catch (RuntimeException e) {
                message("Instalátor systémových hlasů není dostupný.");
            }
        });
    }

    /**
     * A null tts here means destroy() already ran; ttsReady becomes true only for a SUCCESS
     * status.
     */
    private void initVoice(int status) {
        if (destroyed || tts == null) return;
        if (status != TextToSpeech.SUCCESS) {
            ttsReady = false;
            message("Systémová syntéza hlasu není dostupná.");
            return;
        }
        try {
            ttsReady = true;
            tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                @Override public void onStart(String id) {}
                @Override public void onDone(String id) {}

                // The single-argument error callback is routed to the two-argument one with
                // ERROR_SYNTHESIS, which gets the generic message.
                @Override public void onError(String id) { onError(id, TextToSpeech.ERROR_SYNTHESIS); }

                @Override
                public void onError(String id, int errorCode) {
                    // Progress callbacks may arrive off the main thread, so the message goes
                    // through run().
                    run(() -> {
                        if (errorCode == TextToSpeech.ERROR_NETWORK
                                || errorCode == TextToSpeech.ERROR_NETWORK_TIMEOUT)
                            message("Offline TTS hlásí chybu sítě. Na online hlas nepřepínám.");
                        else if (errorCode == TextToSpeech.ERROR_NOT_INSTALLED_YET)
                            message("Chybí nainstalovaný offline český hlas. Nainstaluj hlasový balíček.");
                        else message("Offline hlas nemohl přečíst odpověď.");
                    });
                }
            });
            // If no voice is found, selectVoice reports it but ttsReady stays true; speak()
            // retries the selection.
            selectVoice();
        } catch (RuntimeException e) {
            offlineVoice = null;
            message("Offline český hlas není dostupný.");
        }
    }

    /**
     * Picks the first voice in the engine's set order that is Czech, needs no network, is not
     * flagged as not installed, and that setVoice accepts. offlineVoice is cleared first, so a
     * failure never leaves a stale choice.
     */
    private boolean selectVoice() {
        offlineVoice = null;
        Set<Voice> voices = tts.getVoices();
        if (voices == null) {
            message("Chybí nainstalovaný offline český hlas. Nainstaluj hlasový balíček v systémovém TTS.");
            return false;
        }
        for (Voice voice : voices) {
            Set<String> features = voice == null ? null : voice.getFeatures();
            if (voice != null && "cs".equals(voice.getLocale().getLanguage())
                    && !voice.isNetworkConnectionRequired()
                    && (features == null || !features.contains(
                    TextToSpeech.Engine.KEY_FEATURE_NOT_INSTALLED))
                    && tts.setVoice(voice) == TextToSpeech.SUCCESS) {
                offlineVoice = voice;
                return true;
            }
        }
        message("Chybí nainstalovaný offline český hlas. Nainstaluj hlasový balíček v systémovém TTS.");
        return false;
    }

    public void speak(String spokenResult) {
        run(() -> {
            // Blank text and requests made while listening are dropped without a message.
            if (destroyed || listening || spokenResult == null || spokenResult.trim().isEmpty()) return;
            try {
                if (tts == null || !ttsReady) {
                    message("Systémový hlas ještě není připraven.");
                    return;
                }
                if (!selectVoice()) return;
                // Before speaking, confirms by name that the engine really applied the chosen
                // voice and that it needs no network.
                Voice active = tts.getVoice();
                if (active == null || active.isNetworkConnectionRequired()
                        || !offlineVoice.getName().equals(active.getName())) {
                    message("Systém nepotvrdil offline český hlas. Odpověď nepřečtu.");
                    return;
                }
                int session = this.session;
                // Drops any idle recognizer left by installRecognitionModel(). As in onResults,
                // session must be exactly one higher afterwards; otherwise a listener call
                // re-entered this class and nothing is spoken.
                releaseRecognizer();
                if (destroyed || this.session != session + 1) return;
                // QUEUE_FLUSH discards speech still queued; failures that happen later arrive
                // through the progress listener's onError.
                if (tts.speak(spokenResult, TextToSpeech.QUEUE_FLUSH, null, "local-answer")
                        == TextToSpeech.ERROR) {
                    message("Offline hlas nemohl přečíst odpověď.");
                }
            } catch (RuntimeException e) {
                offlineVoice = null;
                message("Offline český hlas není dostupný.");
            }
        });
    }

    /**
     * Incrementing session before touching the recognizer makes its pending callbacks fail
     * active(); cancel and destroy are guarded separately, so a failing cancel still destroys.
     */
    final void releaseRecognizer() {
        session++;
        SpeechRecognizer old = recognizer;
        recognizer = null;
        if (old != null) {
            try { old.cancel(); } catch (RuntimeException ignored) {}
            try { old.destroy(); } catch (RuntimeException ignored) {}
        }
        listening(false);
    }

    /**
     * Stops recognition and speech but keeps the TTS engine, so speak() still works afterwards.
     */
    public void cancel() {
        run(() -> {
            if (destroyed) return;
            releaseRecognizer();
            if (tts != null) try { tts.stop(); } catch (RuntimeException ignored) {}
        });
    }

    /**
     * Can be called repeatedly; destroyed is set first so message() and recognizer callbacks fall
     * silent during teardown, and afterwards the run() actions of public methods return early.
     */
    public void destroy() {
        run(() -> {
            if (destroyed) return;
            destroyed = true;
            releaseRecognizer();
            if (tts != null) {
                try { tts.stop(); } catch (RuntimeException ignored) {}
                try { tts.shutdown(); } catch (RuntimeException ignored) {}
                tts = null;
            }
            offlineVoice = null;
            ttsReady = false;
        });
    }
}
