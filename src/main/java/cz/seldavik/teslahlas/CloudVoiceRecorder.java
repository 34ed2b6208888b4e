/*
 * Captures microphone audio on a background thread and hands the caller a WAV file. start checks
 * the microphone permission, opens an AudioRecord and spawns the capture thread with the current
 * session number. finish sets a flag that this thread polls, while cancel and destroy bump the
 * session so the thread's result is dropped. The loop gathers 0.1 s chunks and tracks loudness for
 * auto-finish, then writes the clip and posts the outcome to the main thread, where a stale
 * session deletes the file instead of reporting it. onPermissionResult must receive the activity's
 * permission callback, and a grant does not start recording by itself.
 */
package cz.seldavik.teslahlas;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Records one short clip in the foreground as a WAV of 16 kHz mono 16-bit PCM: at least 0.3 s and
 * at most 12 s. Every callback reaches the listener on the main thread.
 */
final class CloudVoiceRecorder {
    /**
     * Request code matched in onPermissionResult; it differs from LocalVoice's.
     */
    private static final int REQUEST_AUDIO = 95;
    /**
     * At 16000 samples a second the byte limits below come to 9600 (0.3 s), 384000 (12 s), 192000
     * (6 s) and 96000 (3 s); multiplying before dividing by 10 keeps 0.3 s exact in integer math.
     */
    static final int RATE = 16000;
    /** PCM bytes: 0.3 s and 12 s at 2 bytes a sample. */
    static final int MIN_BYTES = RATE * 2 * 3 / 10, MAX_BYTES = RATE * 2 * 12;
    /** Auto-finish: at least 6 s recorded, then 3 s of silence, once voice was heard. */
    static final int AUTO_MIN_BYTES = RATE * 2 * 6, SILENCE_BYTES = RATE * 2 * 3;
    /** A chunk whose loudest sample reaches this level counts as voice. */
    static final int VOICE_LEVEL = 1000;

    /**
     * onRecording(true) follows a successful start. At the end onRecording(false) and a message
     * come first, then onClip only when a file was written. A clip dropped by cancel or destroy is
     * deleted without any callback.
     */
    interface Listener {
        void onRecording(boolean recording);

        void onMessage(String message);

        void onClip(File clip);
    }

    private final Handler main = new Handler(Looper.getMainLooper());
    private final Activity activity;
    private final Listener listener;
    /**
     * Bumped by every start and cancel; a capture thread whose value is no longer current
     * discards its audio.
     */
    private volatile int session;
    /**
     * Written by finish and start and read by the capture thread on each loop pass, hence
     * volatile; start clears it so an earlier request cannot end a new recording.
     */
    private volatile boolean finishRequested;
    /**
     * Touched by the public methods and by the result posted to the main handler, never directly
     * by the capture thread.
     */
    private boolean recording, permissionPending, destroyed;

    CloudVoiceRecorder(Activity activity, Listener listener) {
        this.activity = activity;
        this.listener = listener;
    }

    void start(boolean autoFinish) {
        if (destroyed || recording || permissionPending) return;
        if (activity.checkSelfPermission(android.Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
            try {
                // Set before asking so a second press cannot stack another request; the catch
                // clears it because no result will arrive.
                permissionPending = true;
                activity.requestPermissions(new String[]{android.Manifest.permission.RECORD_AUDIO}, REQUEST_AUDIO);
                listener.onMessage("Povolte mikrofon; nahrávání pak spustíte dalším stisknutím.");
            } catch (RuntimeException e) {
                permissionPending = false;
                listener.onMessage("O oprávnění k mikrofonu nelze požádat.");
            }
            return;
        }
        AudioRecord source;
        try {
            // The buffer is at least 6400 bytes, 0.2 s of audio, twice the 0.1 s chunk the capture
            // loop reads.
            int buffer = Math.max(AudioRecord.getMinBufferSize(RATE, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT), RATE * 2 / 5);
            source = new AudioRecord(MediaRecorder.AudioSource.VOICE_RECOGNITION, RATE,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, buffer);
            if (source.getState() != AudioRecord.STATE_INITIALIZED) {
                source.release();
                listener.onMessage("Mikrofon není dostupný.");
                return;
            }
            source.startRecording();
        } catch (RuntimeException e) {
            listener.onMessage("Mikrofon nelze spustit.");
            return;
        }
        // The session is bumped only once the source runs, so a failed start leaves an earlier
        // capture's number alone; the thread keeps its own copy to compare later.
        int current = ++session;
        finishRequested = false;
        recording = true;
        listener.onRecording(true);
        listener.onMessage("Nahrávám nejvýše 12 s. Stiskněte znovu, chcete-li nahrávku dokončit a přepsat.");
        new Thread(() -> capture(source, current, autoFinish), "cloud-voice").start();
    }

    /**
     * Ends the recording and hands the clip on; it needs at least 0.3 s.
     */
    void finish() {
        // Only raises the flag; the thread stops after its current read, up to 0.1 s later, and
        // the result arrives through the posted callback.
        if (recording) finishRequested = true;
    }

    /**
     * Stops recording and discards the audio.
     */
    void cancel() {
        if (!recording) return;
        // Makes the capture thread leave its loop and its posted result delete the clip. recording
        // drops at once, so a new start may begin while the old thread still releases its source.
        session++;
        recording = false;
        listener.onRecording(false);
    }

    void destroy() {
        // Cancel runs while recording still reads true; destroyed then blocks start and makes any
        // pending result be discarded.
        cancel();
        destroyed = true;
    }

    boolean onPermissionResult(int requestCode, String[] permissions, int[] results) {
        // Other request codes return false so the caller can route them elsewhere; a matching code
        // returns true even after destroy.
        if (requestCode != REQUEST_AUDIO) return false;
        permissionPending = false;
        if (destroyed) return true;
        boolean granted = false;
        if (permissions != null && results != null) {
            // The loop stops at the shorter array; if the permission appears twice the last entry
            // decides, and an empty result counts as denied.
            for (int i = 0; i < permissions.length && i < results.length; i++)
                if (android.Manifest.permission.RECORD_AUDIO.equals(permissions[i]))
                    granted = results[i] == PackageManager.PERMISSION_GRANTED;
        }
        listener.onMessage(granted
                ? "Mikrofon povolen. Pro nahrávání znovu stiskněte tlačítko."
                : "Mikrofon není povolen. Hlasový příkaz nelze nahrát.");
        return true;
    }

    /**
     * Runs on its own thread until finish, cancel, the 12 s cap or, with autoFinish, the silence
     * after speech.
     */
    private void capture(AudioRecord source, int current, boolean autoFinish) {
        ByteArrayOutputStream pcm = new ByteArrayOutputStream();
        // 3200 bytes: 1600 samples, 0.1 s of audio.
        byte[] chunk = new byte[RATE / 5];
        boolean heard = false, failed = false, silence = false;
        int quiet = 0;
        try {
            while (session == current && !finishRequested && pcm.size() < MAX_BYTES && !silence) {
                // The request shrinks near the cap, e.g. with 383000 bytes held only 1000 are
                // asked for, so pcm never exceeds MAX_BYTES.
                int read = source.read(chunk, 0, Math.min(chunk.length, MAX_BYTES - pcm.size()));
                if (read < 0) {
                    failed = true;
                    break;
                }
                pcm.write(chunk, 0, read);
                // A loud chunk resets the quiet count; otherwise the bytes read are added, so a
                // 0-byte read adds nothing.
                if (level(chunk, read) >= VOICE_LEVEL) {
                    heard = true;
                    quiet = 0;
                } else quiet += read;
                // With autoFinish, speech for 1 s then quiet: at 4 s quiet is 96000 bytes but only
                // 128000 are recorded, so capture runs until 6 s. Speech until 5 s ends at 8 s.
                silence = autoFinish && heard && pcm.size() >= AUTO_MIN_BYTES && quiet >= SILENCE_BYTES;
            }
        } catch (RuntimeException e) {
            failed = true;
        } finally {
            // stop may throw; release still runs.
            try { source.stop(); } catch (RuntimeException ignored) {}
            source.release();
        }
        File clip = null;
        String message;
        // A read failure outranks a short clip, which outranks the cap, silence and plain
        // messages; only those last three write a file.
        if (failed) message = "Mikrofon přestal nahrávat. Zkuste to znovu.";
        else if (pcm.size() < MIN_BYTES) message = "Nahrávka je kratší než 0,3 s. Zkuste to znovu.";
        else {
            message = pcm.size() >= MAX_BYTES ? "Dosažen limit 12 s. Odesílám nahrávku k přepsání."
                    : silence ? "Ticho po povelu. Odesílám nahrávku k přepsání." : "Odesílám nahrávku k přepsání.";
            try {
                clip = wav(pcm.toByteArray());
            } catch (Exception e) {
                message = "Nahrávku nelze uložit.";
            }
        }
        File result = clip;
        String shown = message;
        main.post(() -> {
            // A cancel, a newer start or destroy has happened since this capture began; cancel
            // already reported onRecording(false), so the clip is only deleted.
            if (session != current || destroyed) {
                if (result != null) result.delete();
                return;
            }
            recording = false;
            listener.onRecording(false);
            listener.onMessage(shown);
            if (result != null) listener.onClip(result);
        });
    }

    /** The loudest absolute sample among the little-endian 16-bit samples read. */
    private static int level(byte[] data, int length) {
        int peak = 0;
        // The low byte is masked to 0–255 and the high byte's sign carries through the shift:
        // bytes 0x40, 0x1F give 8000. abs on an int turns -32768 into 32768; a trailing odd byte
        // is skipped.
        for (int i = 0; i + 1 < length; i += 2) peak = Math.max(peak, Math.abs((short) ((data[i] & 0xFF) | (data[i + 1] << 8))));
        return peak;
    }

    /** Writes the PCM behind a 44-byte RIFF header into the cache directory. */
    private File wav(byte[] pcm) throws Exception {
        File file = File.createTempFile("cloud-voice-", ".wav", activity.getCacheDir());
        byte[] header = new byte[44];
        put(header, 0, "RIFF");
        // The RIFF size counts everything after its own 8 bytes, 36 header bytes plus the data:
        // 9636 for a 9600-byte clip.
        int32(header, 4, 36 + pcm.length);
        put(header, 8, "WAVEfmt ");
        int32(header, 16, 16);
        // Single-byte fields rely on the zeroed array for their high byte: format 1 (PCM) here,
        // one channel at 22, block align 2 at 32, 16 bits at 34.
        header[20] = 1;
        header[22] = 1;
        int32(header, 24, RATE);
        int32(header, 28, RATE * 2);
        header[32] = 2;
        header[34] = 16;
        put(header, 36, "data");
        int32(header, 40, pcm.length);
        try (OutputStream output = new FileOutputStream(file)) {
            output.write(header);
            output.write(pcm);
        } catch (Exception e) {
            // A partly written file is removed and the error rethrown, so capture reports that the
            // clip could not be saved.
            file.delete();
            throw e;
        }
        return file;
    }

    private static void put(byte[] target, int offset, String ascii) {
        for (int i = 0; i < ascii.length(); i++) target[offset + i] = (byte) ascii.charAt(i);
    }

    private static void int32(byte[] target, int offset, int value) {
        // Lowest byte first: 16000 (0x3E80) becomes 0x80, 0x3E, 0, 0.
        for (int i = 0; i < 4; i++) target[offset + i] = (byte) (value >> (8 * i));
    }
}
