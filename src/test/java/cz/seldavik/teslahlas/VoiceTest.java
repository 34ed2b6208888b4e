package cz.seldavik.teslahlas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.os.Bundle;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowTextToSpeech;

/** Jobs 12–15: typed commands, AI clarification, local voice, cloud voice. */
@RunWith(RobolectricTestRunner.class)
public class VoiceTest {
    @Before public void server() throws Exception { Stub.start(); }

    @After public void microphone() { ShadowAudioRecord.clearSource(); }

    /**
     * The command field is taken as the first EditText on the current screen, so callers must
     * first open the tab that holds it.
     */
    static void say(Activity owner, String typed) {
        EditText field = App.views(owner, EditText.class).get(0);
        field.setText(typed);
        App.tap(owner, "Poslat");
    }

    @Test public void typedCommandsAskForConfirmationAnswerAndCancel() throws Exception {
        Activity owner = App.controls().get();
        App.tap(owner, "Vozidlo");
        // A blank command opens no dialog.
        say(owner, "   ");
        assertNull(App.dialog());
        // "22 stupňů" is confirmed as 22,0 °C for both seats, and Zrušit dismisses that
        // confirmation.
        say(owner, "Nastav teplotu na 22 stupňů");
        App.shows(owner, "Řidič i spolujezdec: 22,0 °C.");
        App.tap(owner, "Zrušit");
        say(owner, "Jaká je teplota?");
        App.shows(owner, "uvnitř 18,5 stupňů");
        say(owner, "Zruš");
        App.shows(owner, "Asistent: Rozpoznaný příkaz zrušen.");
        String events = Stub.call("GET", "/stub/events");
        for (String action : new String[]{"set_temps", "temperature", "cancel"})
            assertTrue(events, events.contains("\"action\":\"" + action + "\""));
    }

    @Test public void anUnknownPhraseIsClarifiedByTheAssistantAfterConsent() throws Exception {
        Activity owner = App.controls().get();
        App.tap(owner, "Vozidlo");
        // This phrase is not in the local grammar, so the app asks for consent before it sends the
        // text out.
        say(owner, "Je mi zima");
        App.shows(owner, "Odeslat text pro AI porozumění?");
        App.tap(owner, "Souhlasím s odesláním textu");
        App.shows(owner, "Asistent: Je vám zima. Na kolik stupňů mám nastavit teplotu?");
        // The bare answer "22" completes the clarification into the same two-seat temperature
        // confirmation.
        say(owner, "22");
        App.shows(owner, "Řidič i spolujezdec: 22,0 °C.");
    }

    @Test public void localVoiceRecognizesSpeaksAndInstalls() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // The Czech voice must be registered before the activity starts. The shadow does not call
        // the init listener, so the test reports success itself.
        ShadowTextToSpeech.addVoice(new Voice("cs-offline", new Locale("cs", "CZ"), Voice.QUALITY_HIGH, Voice.LATENCY_LOW, false, null));
        Activity owner = App.controls().get();
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        App.tap(owner, "Nastavení");
        App.tap(owner, "Nastavení a soukromí hlasu");
        App.tap(owner, "Mikrofon – lokálně");
        Bundle heard = new Bundle();
        heard.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(java.util.List.of("zruš")));
        // The shadow recognizer delivers "zruš" as its result. The spoken reply is checked only
        // after the wait below sees that something was spoken.
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(heard);
        App.shows(owner, "Asistent: Rozpoznaný příkaz zrušen.");
        App.until(() -> shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText() != null);
        assertTrue(shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText().startsWith("Rozpoznaný příkaz zrušen."));

        App.tap(owner, "Nastavení");
        App.tap(owner, "Mikrofon – lokálně");
        heard.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(java.util.List.of("zapni klimu")));
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(heard);
        // "zapni klimu" opens the confirmation that names the vehicle, and it is cancelled so that
        // no command is sent.
        App.shows(owner, "Zapnout klimatizaci\nModrá trojka");
        App.tap(owner, "Zrušit");

        App.tap(owner, "Nastavení");
        App.tap(owner, "Nainstalovat systémový český hlas");
        // The install entry starts the system's text-to-speech data installer, and the model entry
        // makes the recognizer request a model download.
        assertEquals(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA, shadowOf(owner).getNextStartedActivity().getAction());
        App.tap(owner, "Český offline model rozpoznávání");
        App.tap(owner, "Požádat o model");
        assertTrue(shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).getLatestModelDownloadIntent() != null);
    }

    @Test public void cloudVoiceRecordsTranscribesAndHandlesTheCommand() throws Exception {
        Activity owner = App.controls().get();
        App.tap(owner, "Nastavení");
        App.tap(owner, "Nastavení a soukromí hlasu");
        App.tap(owner, "Zkontrolovat API hlasu");
        App.settled(owner);
        assertTrue(App.text(owner).contains("Přepis češtiny je dostupný (stand-in)."));
        App.tap(owner, "Vozidlo");
        App.tap(owner, "Říct povel");
        App.tap(owner, "Souhlasím a nahrát");
        // The first recording attempt only asks for RECORD_AUDIO. The test grants it and passes
        // the result with the grant value 0, which is PackageManager.PERMISSION_GRANTED, back to
        // the activity.
        assertTrue(shadowOf(owner).getLastRequestedPermission().requestedPermissions[0].equals(Manifest.permission.RECORD_AUDIO));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        owner.onRequestPermissionsResult(shadowOf(owner).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{0});
        App.shows(owner, "Mikrofon povolen.");

        // The returned supplier is read until it reaches 3000, and only then is the recording
        // finished by tapping the same button.
        java.util.function.LongSupplier heard = App.microphone(2000, 3000);
        App.tap(owner, "Říct povel");
        App.tap(owner, "Souhlasím a nahrát");
        App.shows(owner, "Mluvím… Dokončit a přepsat");
        App.until(() -> heard.getAsLong() >= 3000);
        App.tap(owner, "Mluvím… Dokončit a přepsat");
        // The transcribed recording ends in the same climate-on confirmation, which is still open
        // as a dialog.
        App.shows(owner, "Zapnout klimatizaci\nModrá trojka");
        assertTrue(App.text(owner).contains("Zapnout klimatizaci"));
        assertFalse(App.dialog() == null);
    }
}
