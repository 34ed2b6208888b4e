package cz.seldavik.teslahlas;

import android.app.Activity;
import android.app.AlertDialog;
import android.text.InputFilter;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import java.io.File;
import java.util.Arrays;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import org.json.JSONObject;

public final class OwnerActivity extends Activity {
    private boolean busy = false;
    private boolean intentAvailable = false;
    private boolean textCloudConsent = false;
    private LinearLayout root;
    private Button localMicrophoneView;
    private Button cloudMicrophoneView;
    private TextView voiceStatusView;
    private TextView transcriptView;
    private TextView speechStatusView;
    private LinearLayout conversationView;
    private LocalVoice localVoice;
    private CloudVoiceRecorder cloudVoice;
    private boolean voiceDetails = false;
    private boolean voiceListening = false;
    private String voiceStatus = "Stiskněte mikrofon a řekněte jeden příkaz.";
    private String lastTranscript = "";
    private boolean cloudRecording = false;
    private boolean cloudPending = false;
    private boolean speechAvailable = false;
    private boolean eventApiAvailable = false;
    private volatile boolean foreground = false;
    private String speechReason = "Stav API hlasu zatím není ověřený.";
    private String cloudRequestId = "";
    private String cloudVehicleId = "";
    private String cloudToken = "";
    private final ExecutorService eventWorker = Executors.newSingleThreadExecutor();
    private volatile long voiceActionGeneration = 0;
    private final UnlockPinDialog unlockPinDialog = new UnlockPinDialog();

    /**
     * Starting this flow bumps voiceActionGeneration. Any open cloud-voice consent dialog or
     * pending transcript captured an older generation, so it is dropped and cannot fire a command
     * alongside the unlock.
     */
    private void authorizeUnlockPin() {
        if (busy || !foreground) return;
        final String accountToken = currentToken();
        final String boundVehicleId = Store.prefs(this).getString("seldavik_vehicle_id", "");
        final long generation = ++voiceActionGeneration;
        // The token, vehicle and generation captured here are checked again when the PIN is
        // entered, on the worker, and before the result is used. A change of account or vehicle,
        // or another voice action, at any stage stops the unlock.
        if (!unlockBound(accountToken, boundVehicleId, generation)) return;
        unlockPinDialog.show(this, Store.prefs(this).getString("seldavik_vehicle_name", "Tesla"),
                false, false, (intensity, typedPin, secure) -> {
                    if (!unlockBound(accountToken, boundVehicleId, generation) || busy) return;
                    final String unlockRequestId = UUID.randomUUID().toString();
                    // The PIN is held in a one-element array so the worker can clear its reference
                    // in finally, whether authorize succeeds, fails or is skipped.
                    final String[] pin = {typedPin};
                    final JSONObject[] response = new JSONObject[1];
                    run("Overuji PIN a cerstve parkovani",
                            () -> {
                                try {
                                    if (unlockBound(accountToken, boundVehicleId, generation)) {
                                        response[0] = UnlockGuardClient.authorize(this,
                                                accountToken, boundVehicleId, unlockRequestId, pin[0]);
                                    }
                                } finally {
                                    Arrays.fill(pin, null);
                                }
                            },
                            () -> {
                                if (!unlockBound(accountToken, boundVehicleId, generation)
                                        || response[0] == null) return;
                                if (!response[0].optBoolean("success")) {
                                    showUnlockError(response[0]);
                                    return;
                                }
                                // The grant is removed from the response object once read, so the
                                // JSON kept in response[0] no longer carries it.
                                final String grant = response[0].optString("guardGrant");
                                response[0].remove("guardGrant");
                                // Only exactly 64 lowercase hex characters are accepted. Empty,
                                // missing or malformed grants stop here and no unlock command is
                                // sent.
                                if (!grant.matches("[a-f0-9]{64}")) {
                                    showDetails("Server nevratil platne overeni PIN. Prikaz nebyl odeslan.");
                                    return;
                                }
                                // The same request id that was authorized with the PIN is reused
                                // for the command.
                                vehicleAction("door_unlock", "button", unlockRequestId,
                                        Double.NaN, grant);
                            });
                });
    }

    private void showUnlockError(JSONObject body) {
        new AlertDialog.Builder(this).setTitle("Odemknuti - overeni")
                .setMessage(UnlockGuardClient.error(body))
                .setPositiveButton("Rozumim", null).show();
    }

    private void showDetails(String text) {
        new AlertDialog.Builder(this)
                .setTitle("Technické podrobnosti")
                .setMessage(text)
                .setPositiveButton("Zavřít", null)
                .show();
    }


    private void speakAnswer(String text) {
        // Answers are not spoken while any microphone capture or cloud transcription is active.
        if (!foreground || voiceListening || cloudRecording || cloudPending) return;
        if (localVoice != null && Store.prefs(this).getBoolean("voice_answers", true)) {
            localVoice.speak(text);
        }
    }

    private void updateVoicePanel() {
        // Views exist only after a render, and localMicrophoneView only while the details are
        // shown, so each one is null-checked.
        if (isDestroyed()) return;
        if (voiceStatusView != null) voiceStatusView.setText(voiceStatus);
        if (transcriptView != null) {
            transcriptView.setText(lastTranscript.isEmpty() ? "" : "Rozpoznáno: " + lastTranscript);
        }
        if (localMicrophoneView != null) {
            localMicrophoneView.setText(voiceListening ? "Zastavit lokální poslech" : "Mikrofon – lokálně");
            // The local microphone is disabled during any cloud activity. The cloud one is
            // disabled while local listening is on.
            localMicrophoneView.setEnabled(!busy && !cloudRecording && !cloudPending);
        }
        if (cloudMicrophoneView != null) {
            cloudMicrophoneView.setText(cloudRecording ? "Mluvím… Dokončit a přepsat" : "Říct povel");
            // While recording, the cloud button stays enabled even if speech becomes unavailable,
            // so the recording can still be finished.
            cloudMicrophoneView.setEnabled(!(busy || voiceListening || cloudPending)
                    && (speechAvailable || cloudRecording));
        }
        if (speechStatusView != null) speechStatusView.setText(speechReason);
    }

    private void checkSpeechStatus() {
        if (busy || cloudRecording) return;
        final JSONObject[] response = new JSONObject[1];
        run("Ověřuji API hlasu", () -> response[0] = SeldavikClient.speechStatus(this),
                () -> {
                    // Missing fields default to "unavailable", which disables the cloud
                    // microphone.
                    speechAvailable = response[0].optBoolean("available", false);
                    applyIntentStatus(response[0]);
                    speechReason = response[0].optString("reason", "Stav nelze ověřit.");
                    updateVoicePanel();
                });
    }

    private void startCloudVoice() {
        // A second press during recording finishes it, and the recording is then transcribed.
        if (cloudRecording) {
            cloudVoice.finish();
            return;
        }
        if (busy || cloudPending || voiceListening || !speechAvailable
                || !foreground || !Store.seldavikSignedIn(this)) return;
        final long consentGeneration = voiceActionGeneration;
        final String selectedVehicle = Store.prefs(this).getString("seldavik_vehicle_id", "");
        final String consentToken;
        // If the token cannot be read, the consent dialog is not shown at all.
        try {
            consentToken = Store.seldavikToken(this);
        } catch (Exception e) {
            return;
        }
        new AlertDialog.Builder(this)
                .setTitle("Hlas a AI porozumění")
                .setMessage("Nahrajete nejvýše 12 sekund řeči. Zvuk odešleme Nordvik a OpenAI pro přepis češtiny (ASR). Pokud lokální slovník nerozumí, může se nerozpoznaný text a posledních nejvýše 6 zpráv dialogu odeslat OpenAI pro porozumění a upřesnění. Může být zpoplatněné. Dialog držíme jen v paměti do opuštění aplikace; celý přepis neukládáme do historie. Každou navrženou akci i přesnou teplotu potvrdíte na displeji.")
                .setNegativeButton("Zrušit", null)
                .setPositiveButton("Souhlasím a nahrát", (dialog, which) -> {
                    // The dialog can stay open indefinitely, so every precondition is checked
                    // again on confirm. The vehicle and token must still match the values seen
                    // when it opened. An unlock flow started meanwhile changes the generation and
                    // voids this consent.
                    if (!foreground || isDestroyed() || isFinishing() || busy || cloudPending
                            || cloudRecording || voiceListening || !speechAvailable
                            || consentGeneration != voiceActionGeneration
                            || !Store.seldavikSignedIn(this)
                            || !selectedVehicle.equals(Store.prefs(this)
                            .getString("seldavik_vehicle_id", ""))) return;
                    try {
                        if (!consentToken.equals(Store.seldavikToken(this))) return;
                    } catch (Exception e) {
                        return;
                    }
                    textCloudConsent = true;
                    cloudToken = consentToken;
                    // Local listening is cancelled before cloudPending is set, so the two
                    // microphone paths never run together.
                    localVoice.cancel();
                    cloudPending = true;
                    updateVoicePanel();
                    // A new request id is made per recording. The start event and any later error
                    // event derive their ids from it with "-start" and "-error" suffixes.
                    cloudRequestId = UUID.randomUUID().toString();
                    cloudVehicleId = selectedVehicle;
                    reportVoiceEvent(cloudVehicleId, cloudRequestId + "-start", "audio_start",
                            "voice_api", "unspecified", "reported");
                    // The auto-finish preference is read only here, so toggling it affects the
                    // next recording, not one in progress.
                    cloudVoice.start(Store.prefs(this).getBoolean("voice_auto_finish", false));
                })
                .show();
    }

    private void uploadVoice(File audio) {
        // The recorded file is deleted on every path: here when the upload is refused, otherwise
        // in the worker's finally block.
        if (!foreground || busy || !Store.seldavikSignedIn(this)) {
            audio.delete();
            return;
        }
        // The request state is snapshotted before the background call. Another recording may
        // overwrite the cloud fields before the result arrives.
        final long voiceGeneration = voiceActionGeneration;
        final String requestId = cloudRequestId;
        final String requestVehicle = cloudVehicleId;
        final String boundToken = cloudToken;
        final JSONObject[] response = new JSONObject[1];
        run("Převádím český hlas přes API",
                () -> {
                    try {
                        // Throwing instead of returning makes an account switch during recording
                        // report audio_error and fail the run like a network error.
                        if (!boundToken.equals(Store.seldavikToken(this))) {
                            throw new Exception("Účet se během nahrávání změnil.");
                        }
                        response[0] = SeldavikClient.transcribe(this, audio, requestId);
                    } catch (Exception e) {
                        reportVoiceEvent(requestVehicle, requestId + "-error", "audio_error",
                                "voice_api", "unspecified", "error");
                        throw e;
                    } finally {
                        audio.delete();
                    }
                },
                () -> {
                    // Results from a superseded action or a changed account are dropped silently.
                    // A changed vehicle is reported to the user and also sends no command.
                    if (!foreground || voiceGeneration != voiceActionGeneration) return;
                    try {
                        if (!boundToken.equals(Store.seldavikToken(this))) return;
                    } catch (Exception e) {
                        return;
                    }
                    if (!requestVehicle.equals(Store.prefs(this)
                            .getString("seldavik_vehicle_id", ""))) {
                        voiceStatus = "Vozidlo se změnilo. Přepis neposílá žádný příkaz.";
                        updateVoicePanel();
                        return;
                    }
                    final String heard = response[0].optString("text", "");
                    lastTranscript = heard;
                    voiceStatus = "Přepis dokončen. Mikrofon je připraven.";
                    updateVoicePanel();
                    // An empty or whitespace-only transcript is shown as not recognized and never
                    // reaches handleVoice.
                    if (heard.trim().isEmpty()) {
                        voiceStatus = "API nerozpoznalo žádný text.";
                        updateVoicePanel();
                        return;
                    }
                    handleVoice(heard, "voice_api", requestId);
                });
    }

    private void logVoice(VoiceCommands.Result result, String source, String requestId) {
        if (!eventApiAvailable || !foreground) return;
        // The vehicle is read fresh from preferences, so the event is attributed to the currently
        // selected vehicle.
        final String eventVehicle = Store.prefs(this).getString("seldavik_vehicle_id", "");
        if (!DriveFlow.usableVehicleId(eventVehicle)) return;
        // Any kind not listed here or below becomes "unknown". UNSUPPORTED itself maps to
        // "unknown" but still gets the "unsupported" outcome.
        String type = result.kind == VoiceCommands.Kind.FLASH ? "flash"
                : result.kind == VoiceCommands.Kind.HORN ? "honk"
                : result.kind == VoiceCommands.Kind.WAKE ? "wake"
                : result.kind == VoiceCommands.Kind.BATTERY ? "battery"
                : result.kind == VoiceCommands.Kind.TEMPERATURE ? "temperature"
                : result.kind == VoiceCommands.Kind.STATUS ? "status"
                : result.kind == VoiceCommands.Kind.UNSUPPORTED_WINDOW ? "unsupported_window"
                : result.kind == VoiceCommands.Kind.UNSUPPORTED_CRUISE ? "unsupported_cruise"
                : result.kind == VoiceCommands.Kind.CANCEL ? "cancel" : "unknown";
        if (result.kind == VoiceCommands.Kind.CLIMATE_ON) type = "climate_on";
        else if (result.kind == VoiceCommands.Kind.CLIMATE_OFF) type = "climate_off";
        else if (result.kind == VoiceCommands.Kind.SET_TEMPS) type = "set_temps";
        else if (result.kind == VoiceCommands.Kind.CHARGE_START) type = "charge_start";
        else if (result.kind == VoiceCommands.Kind.CHARGE_STOP) type = "charge_stop";
        else if (result.kind == VoiceCommands.Kind.PRECONDITIONING_MAX_ON) type = "preconditioning_max_on";
        else if (result.kind == VoiceCommands.Kind.PRECONDITIONING_MAX_OFF) type = "preconditioning_max_off";
        // Locale.ROOT keeps the window name's case conversion independent of the device language,
        // so the value sent stays stable.
        reportVoiceEvent(eventVehicle, requestId, type, source,
                result.window.name().toLowerCase(Locale.ROOT),
                (type.startsWith("unsupported") || result.kind == VoiceCommands.Kind.UNSUPPORTED)
                        ? "unsupported" : ("cancel".equals(type) ? "cancelled" : "reported"));
    }

    private void reportVoiceEvent(String vehicleId, String requestId, String type,
                                  String source, String window, String outcome) {
        if (!eventApiAvailable || !DriveFlow.usableVehicleId(vehicleId)) return;
        try {
            // The token is captured on the calling thread. The worker sends nothing if the account
            // changed before the queued event runs.
            final String token = Store.seldavikToken(this);
            // The single-thread executor sends events one at a time, in the order they were
            // reported.
            eventWorker.execute(() -> {
                try {
                    if (!token.equals(Store.seldavikToken(this))) return;
                    SeldavikClient.event(this, vehicleId, requestId, type, source,
                            window, outcome);
                } catch (Exception ignored) {
                    // Event reporting is best-effort; failures are ignored.
                }
            });
        } catch (Exception ignored) {
        }
    }

    private void renderVoice() {
        LinearLayout c = DriveTheme.plain(this);
        add(root, c, 12);
        cloudMicrophoneView = button(
                cloudRecording ? "Mluvím… Dokončit a přepsat" : "Říct povel",
                true, () -> startCloudVoice());
        DriveTheme.microphone(cloudMicrophoneView);
        add(c, cloudMicrophoneView, 0);
        voiceStatusView = text(voiceStatus, 12, -6903899, false);
        add(c, voiceStatusView, 8);
        // The reason text is shown in this panel only when speech is unavailable.
        if (!speechAvailable) {
            add(c, text(speechReason, 12, -6903899, false), 6);
        }
        conversationView = new LinearLayout(this);
        conversationView.setOrientation(LinearLayout.VERTICAL);
        add(c, conversationView, 8);
        renderConversation();

        final EditText input = new EditText(this);
        DriveTheme.input(input);
        input.setHint("Napište povel či odpověď…");
        input.setSingleLine(true);
        // Typed commands are capped at 500 characters. They are trimmed, and blank input is
        // ignored.
        input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(500)});
        LinearLayout row = new LinearLayout(this);
        row.setGravity(android.view.Gravity.CENTER_VERTICAL);
        LinearLayout.LayoutParams grow = new LinearLayout.LayoutParams(0,
                ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        grow.rightMargin = dp(8);
        row.addView(input, grow);
        row.addView(button("Poslat", false, () -> {
            String value = input.getText().toString().trim();
            // Each typed command gets its own fresh request id and is tagged as source "button".
            if (!value.isEmpty()) handleVoice(value, "button", UUID.randomUUID().toString());
        }), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        add(c, row, 8);
        add(c,
                text(intentAvailable ? "AI upřesnění dostupné · jen s vaším souhlasem"
                        : "AI upřesnění není dostupné · podporované povely fungují bez něj", 11,
                        -6903899, false), 6);
        updateVoicePanel();
    }

    private void renderVoiceSettings() {
        LinearLayout winter = card();
        add(winter, text("Zimní příprava a widget", 20, -1182222, true), 0);
        add(winter,
                text("Podržte volné místo na domovské obrazovce > Widgety > Nordvik Drive a přetáhněte widget na plochu. Zobrazuje poslední načtený vzorek auta, ne živá data. Obnovuje se jen po skutečném načtení v aplikaci. Příprava auta otevře Drive, ověří podmínky a vyžádá potvrzení. Neprobouzí auto automaticky.",
                        13, -6903899, false), 8);
        LinearLayout c = card();
        add(c, text("Hlas a soukromí", 20, -1182222, true), 0);
        // Cleared on every render so updateVoicePanel never updates a button left over from a
        // render where the details were shown.
        localMicrophoneView = null;
        speechStatusView = text(speechReason, 12, -6903899, false);
        add(c, speechStatusView, 12);
        Switch autoFinish = new Switch(this);
        DriveTheme.switchTint(autoFinish);
        autoFinish.setMinHeight(dp(48));
        autoFinish.setText("Automaticky dokončit po tichu");
        autoFinish.setTextSize(13);
        autoFinish.setTextColor(-1182222);
        autoFinish.setChecked(Store.prefs(this).getBoolean("voice_auto_finish", false));
        autoFinish.setOnCheckedChangeListener((button, value) ->
                Store.prefs(this).edit().putBoolean("voice_auto_finish", value).apply());
        add(c, autoFinish, 8);
        add(c,
                text("Vypnuto: dokončíte tlačítkem. Zapnuto: po 3 s ticha a nejméně 6 s nahrávání, až po zachycení hlasu. Nejvýše 12 s. Změna platí pro příští nahrávku.",
                        12, -6903899, false), 6);
        updateVoicePanel();
        add(c,
                text("Řekněte například: Zapni klimu. Nastav teplotu na 22 stupňů. Spusť nabíjení. Jaká je teplota? Akci vždy potvrdíte na displeji.",
                        12, -6903899, false), 10);
        add(c,
                button(voiceDetails ? "Skrýt nastavení hlasu"
                        : "Nastavení a soukromí hlasu", false, () -> {
                    voiceDetails = !voiceDetails;
                    render();
                }), 10);
        if (voiceDetails) {
            /* Press once starts local listening, press again stops it. */
            localMicrophoneView = button(
                    voiceListening ? "Zastavit lokální poslech" : "Mikrofon – lokálně", false,
                    () -> {
                        if (voiceListening) {
                            localVoice.cancel();
                        } else if (foreground && !busy && !cloudRecording && !cloudPending) {
                            localVoice.start();
                        }
                    });
            add(c, localMicrophoneView, 8);
            updateVoicePanel();
            add(c,
                    text("Lokální rozpoznávání: žádáme nejméně 6 s a 3 s ticha, ale systémový poskytovatel může limity ignorovat. Délku lokálního poslechu nelze zaručit.",
                            12, -6903899, false), 8);
            add(c, button("Zkontrolovat API hlasu", false, this::checkSpeechStatus), 8);
            Switch answers = new Switch(this);
            DriveTheme.switchTint(answers);
            answers.setMinHeight(dp(48));
            answers.setText("Číst odpovědi českým offline hlasem");
            answers.setTextColor(-1182222);
            answers.setChecked(Store.prefs(this).getBoolean("voice_answers", true));
            answers.setOnCheckedChangeListener((button, value) ->
                    Store.prefs(this).edit().putBoolean("voice_answers", value).apply());
            add(c, answers, 12);
            add(c,
                    button("Český offline model rozpoznávání", false, () ->
                            new AlertDialog.Builder(this)
                                    .setTitle("Stáhnout český model?")
                                    .setMessage("Systémový poskytovatel může stáhnout český offline model. Stažení může využít internet; nahrávky neposíláme do cloudu. Vyžaduje Android 13+ a podporu poskytovatele.")
                                    .setNegativeButton("Zrušit", null)
                                    .setPositiveButton("Požádat o model",
                                            (d, w) -> localVoice.installRecognitionModel())
                                    .show()), 10);
            add(c, button("Nainstalovat systémový český hlas", false,
                    () -> localVoice.installVoiceData()), 10);
            add(c,
                    text("Lokální tlačítko používá pouze zařízení a dostupný český model. API tlačítko vyžaduje výslovný souhlas s odesláním zvuku OpenAI. Žádný automatický přechod do cloudu ani poslech na pozadí. Hlasové odpovědi zůstávají systémové offline.",
                            12, -6903899, false), 10);
            add(c,
                    button("Okna a tempomat – možnosti API", false, () ->
                            voiceAnswer("API nepodporuje jednotlivá okna ani jejich procentní polohu. Umí pouze společné pootevření nebo zavření oken, které zatím nezapojujeme. Tempomat/TACC na 120 km/h přes Fleet API nastavit nelze. Omezovač rychlosti není tempomat.")),
                    12);
        }
    }

}
