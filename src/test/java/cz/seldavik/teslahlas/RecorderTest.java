/*
 * Exercises CloudVoiceRecorder against Robolectric's shadowed AudioRecord. A listener appends each
 * recording-state change and each message to events, and each finished clip to clips, and the
 * tests wait for "recording false" before they assert anything. The tests cover the 12 s cap,
 * finishing after silence, refusing a clip that is too short, cancelling, and asking for the
 * microphone permission. The audio source is cleared after each test, so a source set in one test
 * cannot feed the next one.
 */
package cz.seldavik.teslahlas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;

/** CloudVoiceRecorder's limits: the 12 s cap, auto-finish after silence, too short, cancel, permission. */
@RunWith(RobolectricTestRunner.class)
public class RecorderTest {
    final List<String> events = new ArrayList<>();
    final List<File> clips = new ArrayList<>();
    CloudVoiceRecorder recorder;

    @Before public void recorder() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The listener only records what it receives; the tests read events and clips after the
        // recorder reports that it has stopped.
        recorder = new CloudVoiceRecorder(activity, new CloudVoiceRecorder.Listener() {
            @Override public void onRecording(boolean recording) { events.add("recording " + recording); }
            @Override public void onMessage(String message) { events.add(message); }
            @Override public void onClip(File clip) { clips.add(clip); }
        });
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
    }

    @After public void microphone() { ShadowAudioRecord.clearSource(); }

    void record(boolean autoFinish) {
        recorder.start(autoFinish);
        App.until(() -> events.contains("recording false"));
    }

    @Test public void speechRunsToTheTwelveSecondCapUnlessAutoFinishHearsSilence() throws Exception {
        // The same microphone setup is used with and without auto-finish, so the difference
        // between the 12 s clip and the 6 s clip comes from the flag alone.
        App.microphone(2000, Long.MAX_VALUE);
        record(false);
        // A 44-byte WAV header plus 12 s × 32000 bytes per second gives 384044 bytes.
        assertEquals(44 + 12 * 32000, clips.get(0).length());
        assertTrue(events.contains("Dosažen limit 12 s. Odesílám nahrávku k přepsání."));
        byte[] header = Files.readAllBytes(clips.get(0).toPath());
        assertEquals("RIFF", new String(header, 0, 4, "US-ASCII"));

        events.clear();
        App.microphone(2000, Long.MAX_VALUE);
        record(true);
        // With auto-finish on, the clip stops at 44 + 6 × 32000 = 192044 bytes.
        assertEquals(44 + 6 * 32000, clips.get(1).length());
        assertTrue(events.contains("Ticho po povelu. Odesílám nahrávku k přepsání."));

        events.clear();
        // When the first microphone argument is 0, even auto-finish runs to the full 12 s cap,
        // unlike the run above with 2000.
        App.microphone(0, Long.MAX_VALUE);
        record(true);
        assertEquals(44 + 12 * 32000, clips.get(2).length());
    }

    @Test public void aClipUnderThreeTenthsOfASecondIsRefusedAndCancelDropsTheAudio() {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            // Every read returns 0 bytes, so finishing yields less than 0.3 s of audio, and the
            // clip is refused with the message below.
            @Override public int readInByteArray(byte[] data, int offset, int size, boolean blocking) { return 0; }
        });
        recorder.start(false);
        recorder.finish();
        App.until(() -> events.contains("recording false"));
        assertTrue(events.contains("Nahrávka je kratší než 0,3 s. Zkuste to znovu."));

        events.clear();
        recorder.start(false);
        recorder.cancel();
        App.until(() -> events.contains("recording false"));
        // A finish after a cancel still delivers no clip. The empty clips list also shows that the
        // refused clip above was never handed on.
        recorder.finish();
        App.until(() -> true);
        assertTrue(clips.isEmpty());
    }

    @Test public void withoutPermissionItAsksAndReportsTheAnswer() {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.RECORD_AUDIO);
        recorder.start(false);
        assertEquals("Povolte mikrofon; nahrávání pak spustíte dalším stisknutím.", events.get(0));
        // A second start while the permission question is open adds no new message, so events
        // keeps its single entry.
        recorder.start(false);
        assertEquals(1, events.size());
        // A result with request code 95 and the grant value -1, which is
        // PackageManager.PERMISSION_DENIED, produces the refusal message.
        recorder.onPermissionResult(95, new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{-1});
        assertEquals("Mikrofon není povolen. Hlasový příkaz nelze nahrát.", events.get(1));
    }
}
