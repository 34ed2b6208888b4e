package cz.seldavik.teslahlas;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.widget.Button;
import android.widget.LinearLayout;
import java.util.Arrays;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class OwnerActivity extends Activity {
    private CloudVoiceRecorder cloudVoice;
    private LocalVoice localVoice;
    private final UnlockPinDialog unlockPinDialog = new UnlockPinDialog();
    private AlertDialog unlockConfirmation;
    private boolean busy = false, cloudPending = false;
    private String status = "P\u0159ihlaste se \u00fa\u010dtem Seldavik.";
    private volatile boolean controlReady = false, uncertainCommand = false, foreground = false;
    private volatile long voiceActionGeneration = 0;

    private void vehicleAction(String action, String source, String idempotencyKey, double temperature,
            String merCertificate) {
        // Voice input is cancelled before any check, so even a rejected action stops listening.
        if (localVoice != null) localVoice.cancel();
        if (cloudVoice != null) cloudVoice.cancel();
        cloudPending = false;
        if (busy || !VehicleActions.manualAllowed(action)) return;
        // Unlock is only accepted from the button source, never from voice or other sources.
        if ("door_unlock".equals(action) && !"button".equals(source)) return;
        final String commandVehicle = Store.prefs(this).getString("seldavik_vehicle_id", "");
        if (!DriveFlow.usableVehicleId(commandVehicle) || !capable(action)
                || (!"wake_up".equals(action) && commandUncertain())) return;
        // Without a certificate, unlock goes through PIN authorization first instead of this
        // confirmation.
        if ("door_unlock".equals(action) && merCertificate == null) {
            authorizeUnlockPin();
            return;
        }
        if ("set_temps".equals(action)
                && !(Double.isFinite(temperature) && temperature >= 16 && temperature <= 28
                && (temperature * 2) == Math.rint(temperature * 2))) return;
        final JSONObject body;
        try {
            // Only set_temps carries a body; every other action sends null.
            body = "set_temps".equals(action)
                    ? new JSONObject().put("temperatureC", temperature) : null;
        } catch (JSONException error) {
            return;
        }
        String label = VehicleActions.label(action);
        String consequence;
        if ("wake_up".equals(action))
            consequence = "Ode\u0161le se jeden po\u017eadavek na probuzen\u00ed. Probuzen\u00ed m\u016f\u017ee zv\u00fd\u0161it spot\u0159ebu baterie a nemus\u00ed b\u00fdt okam\u017eit\u00e9. Potom ru\u010dn\u011b obnovte dostupnost auta.";
        else if ("session_probe".equals(action))
            consequence = "Provede se jen handshake. Neode\u0161le se bliknut\u00ed ani klakson.";
        else consequence = "Potvrzuji, \u017ee auto stoj\u00ed, je v Park (P) a m\u00e1m opr\u00e1vn\u011bn\u00ed tento test prov\u00e9st. Ode\u0161le se jeden p\u0159\u00edkaz. P\u0159i nezn\u00e1m\u00e9m v\u00fdsledku se automaticky neopakuje.";
        // Replaces the text chosen above entirely; the additions below still append to it.
        if (VehicleActions.extended(action)) consequence = "Ode\u0161le se jeden p\u0159\u00edkaz. Server ov\u011b\u0159\u00ed opr\u00e1vn\u011bn\u00ed a podm\u00ednky t\u00e9to akce."
                + " P\u0159i nezn\u00e1m\u00e9m v\u00fdsledku se p\u0159\u00edkaz neopakuje.";
        if ("climate_on".equals(action))
            consequence += " Zapnut\u00ed klimatizace m\u016f\u017ee zv\u00fd\u0161it spot\u0159ebu energie. Nepotvrzuje samostatn\u00e9 zah\u0159\u00edv\u00e1n\u00ed baterie.";
        if ("climate_off".equals(action))
            consequence += " Vypnut\u00ed je blokovan\u00e9 p\u0159i aktivn\u00edm nebo neov\u011b\u0159en\u00e9m re\u017eimu Dog, Camp \u010di Keep.";
        if ("preconditioning_max_on".equals(action)
                || "preconditioning_max_off".equals(action)) {
            consequence += " Server mus\u00ed p\u0159ed odesl\u00e1n\u00edm ov\u011b\u0159it \u010derstv\u00fd climate_state a vypnut\u00e9 "
                    + "re\u017eimy Dog, Camp a Keep. Pou\u017eije se manual_override=false, bez ru\u010dn\u00edho p\u0159eps\u00e1n\u00ed "
                    + "ochrann\u00fdch re\u017eim\u016f. Maxim\u00e1ln\u00ed p\u0159\u00edprava m\u016f\u017ee zv\u00fd\u0161it spot\u0159ebu energie. "
                    + "Nejde o samostatn\u00e9 zah\u0159\u00edv\u00e1n\u00ed pouze baterie ani o z\u00e1ruku p\u0159ipravenosti pro DC nab\u00edjen\u00ed; "
                    + "o zah\u0159\u00edv\u00e1n\u00ed rozhoduje v\u016fz.";
            if ("preconditioning_max_off".equals(action)) {
                consequence += " Vypnut\u00ed maxim\u00e1ln\u00ed p\u0159\u00edpravy nemus\u00ed vypnout klimatizaci.";
            }
            if ("preconditioning_max_on".equals(action)) {
                consequence += " Vy\u017eaduje ov\u011b\u0159en\u00fd virtu\u00e1ln\u00ed kl\u00ed\u010d. " + winterAdvice();
            }
        }
        if (action.startsWith("charge_"))
            consequence += " Nab\u00edjen\u00ed vy\u017eaduje odpov\u00eddaj\u00edc\u00ed Tesla souhlas a aktu\u00e1ln\u00ed nab\u00edjec\u00ed stav.";
        // The temperature is shown with one decimal in Czech formatting, so 21.5 appears as "21,5
        // °C".
        if (body != null)
            consequence = "\u0158idi\u010d i spolujezdec: " + String.format(Locale.forLanguageTag("cs-CZ"),
                    "%.1f \u00b0C", temperature) + ".\n\n" + consequence;
        // Captured so that any later bump of voiceActionGeneration, such as the one in
        // setupUnlockPin, makes this confirmation's Potvrdit handler and its result dialog do
        // nothing.
        final long generation = voiceActionGeneration;
        final String confirmedUncertainKey = uncertainKey();
        final String user = Store.prefs(this).getString("seldavik_user", "");
        final String sessionToken;
        // If the token cannot be read, no dialog is shown.
        try { sessionToken = Store.seldavikToken(this); } catch (Exception error) { return; }
        final AlertDialog confirmation = new AlertDialog.Builder(this).setTitle(label)
                .setMessage(Store.prefs(this).getString("seldavik_vehicle_name", "Tesla") + "\n\n" + consequence)
                .setNegativeButton("Zru\u0161it", null)
                .setPositiveButton("Potvrdit", (d, w) -> {
                    // Rechecked on tap because the dialog can stay open while the app goes to the
                    // background, the generation changes or another vehicle is selected.
                    if (!foreground || generation != voiceActionGeneration
                            || !commandVehicle.equals(Store.prefs(this).getString("seldavik_vehicle_id", ""))) return;
                    final boolean sameToken;
                    try {
                        sameToken = sessionToken.equals(Store.seldavikToken(OwnerActivity.this));
                    } catch (Exception error) {
                        return;
                    }
                    if (!sameToken) return;
                    // A caller-supplied key is reused as is; otherwise each confirmation gets a
                    // fresh UUID. A reused key can come back with "replayed" set.
                    final String key = idempotencyKey != null ? idempotencyKey : UUID.randomUUID().toString();
                    final JSONObject[] result = new JSONObject[1];
                    final JSONObject[] status = new JSONObject[1];
                    run(label, () -> {
                        if (!"wake_up".equals(action)) {
                            // Control status is fetched fresh before every action except wake_up.
                            // All bindings are then rechecked because that network call takes
                            // time.
                            status[0] = SeldavikClient.controlStatus(this, commandVehicle);
                            if (!foreground || generation != voiceActionGeneration
                                    || !commandVehicle.equals(Store.prefs(this).getString("seldavik_vehicle_id", ""))
                                    || !sessionToken.equals(Store.seldavikToken(this)) || commandUncertain()
                                    || !capable(action, status[0])) {
                                result[0] = new JSONObject().put("status", "error")
                                        .put("message",
                                        "Podm\u00ednky se zm\u011bnily nebo server akci nepovolil. P\u0159\u00edkaz nebyl odesl\u00e1n.");
                                return;
                            }
                        }
                        // Applies to wake_up too. Returning here leaves result[0] null, so the UI
                        // callback silently does nothing.
                        if (!foreground || generation != voiceActionGeneration
                                || !commandVehicle.equals(Store.prefs(this).getString("seldavik_vehicle_id", ""))
                                || !sessionToken.equals(Store.seldavikToken(this))) return;
                        if (!"wake_up".equals(action)) {
                            // The pending request is persisted before sending so an unknown outcome survives a restart.
                            synchronized (ControlReadiness.class) {
                                // Checked and written under one lock, so only one request per
                                // vehicle key can be marked in progress at a time.
                                if (!ControlReadiness.begin(confirmedUncertainKey, key)) {
                                    result[0] = new JSONObject().put("status", "error")
                                            .put("message",
                                            "Jin\u00fd po\u017eadavek tohoto auta je\u0161t\u011b prob\u00edh\u00e1. P\u0159\u00edkaz nebyl odesl\u00e1n.");
                                    return;
                                }
                                // commit() is synchronous and reports failure. Without a stored
                                // marker an unknown outcome could not be recovered after a
                                // restart, so the command is not sent.
                                if (!Store.prefs(this).edit().putBoolean(confirmedUncertainKey, true)
                                        .putString("request:" + confirmedUncertainKey, key).commit()) {
                                    ControlReadiness.end(confirmedUncertainKey, key);
                                    result[0] = new JSONObject().put("status", "error")
                                            .put("message",
                                            "Nelze bezpe\u010dn\u011b ulo\u017eit stav po\u017eadavku. P\u0159\u00edkaz nebyl odesl\u00e1n.");
                                    return;
                                }
                            }
                        }
                        try {
                            result[0] = "door_unlock".equals(action)
                                    ? SeldavikClient.guardedUnlock(this, sessionToken, commandVehicle, key, merCertificate)
                                    : "wake_up".equals(action) ? SeldavikClient.wake(this, commandVehicle, key, source)
                                    : SeldavikClient.command(this, commandVehicle, action, key, source, body);
                        } catch (SeldavikClient.AuthError error) {
                            // Readiness is released before the auth error propagates; no outcome
                            // is recorded for this request.
                            if (!"wake_up".equals(action)) ControlReadiness.end(confirmedUncertainKey, key);
                            throw error;
                        } catch (Exception error) {
                            // Any other failure is treated as an unknown outcome, not an error.
                            // The pending marker stays, so the command is not silently retried.
                            result[0] = new JSONObject();
                            result[0].put("status", "unknown");
                            result[0].put("message",
                                    "Spojen\u00ed nedalo potvrzen\u00fd v\u00fdsledek. Ov\u011b\u0159te auto; po\u017eadavek automaticky neopakujte.");
                        }
                        if (!"wake_up".equals(action)) {
                            synchronized (ControlReadiness.class) {
                                // Only the request whose key is still stored may write its
                                // outcome, so a newer request's record is never overwritten.
                                if (key.equals(Store.prefs(this).getString("request:" + confirmedUncertainKey, ""))) {
                                    SharedPreferences.Editor editor = Store.prefs(this).edit();
                                    String outcome = result[0].optString("status", "unknown");
                                    // Only a confirmed outcome clears the pending marker.
                                    if ("ok".equals(outcome) || "error".equals(outcome)) {
                                        editor.remove(confirmedUncertainKey).remove("request:" + confirmedUncertainKey);
                                    }
                                    editor.putString("result:" + confirmedUncertainKey, outcome)
                                            .putString("details:" + confirmedUncertainKey,
                                                    result[0].optString("message", "")).commit();
                                    Store.prefs(this).edit().putString("action_vehicle", commandVehicle)
                                            .putString("action_user", user)
                                            .putString("action_summary", VehicleActions.resultTitle(action, outcome))
                                            .putString("action_status", outcome)
                                            .putString("action_details", result[0].optString("message", ""))
                                            .putLong("action_time", System.currentTimeMillis()).commit();
                                }
                            }
                        }
                        // Released only after the outcome is persisted, so a concurrent begin
                        // cannot slip in before it.
                        if (!"wake_up".equals(action)) ControlReadiness.end(confirmedUncertainKey, key);
                        if (ControlReadiness.refreshAfter(action, result[0].optString("status", "unknown"))) {
                            try {
                                // A refresh failure is ignored; status[0] keeps the value fetched
                                // before sending, or null for wake_up.
                                status[0] = SeldavikClient.controlStatus(this, commandVehicle);
                            } catch (Exception error) {}
                        }
                    }, () -> {
                        if (result[0] == null) return;
                        // Dropped if the vehicle or signed-in user changed while the request ran,
                        // so results are never shown for another account or car.
                        if (!commandVehicle.equals(Store.prefs(this).getString("seldavik_vehicle_id", ""))
                                || !user.equals(Store.prefs(this).getString("seldavik_user", ""))) return;
                        String rawStatus = result[0].optString("status", "unknown");
                        String summary = VehicleActions.resultTitle(action, rawStatus);
                        // A replayed result reports an earlier outcome for the same key; no new
                        // command was sent.
                        if (result[0].optBoolean("replayed", false))
                            summary = "D\u0159\u00edv\u011bj\u0161\u00ed v\u00fdsledek \u2013 nov\u00fd p\u0159\u00edkaz neodesl\u00e1n";
                        String message = summary + "\n" + result[0].optString("message", "V\u00fdsledek nebyl potvrzen.");
                        JSONObject check = result[0].optJSONObject("parkingCheck");
                        if (result[0].has("eventReference"))
                            message += "\nZ\u00e1znam u auta: " + result[0].optString("eventReference");
                        if (check != null) message += "\nKontrola parkov\u00e1n\u00ed: p\u0159evodov\u00fd stav "
                                + check.optString("gear", "nevr\u00e1cen") + ", rychlost " + check.optString("speed", "nevr\u00e1cena")
                                + ", st\u00e1\u0159\u00ed \u00fadaj\u016f " + check.optString("age_ms", "nezji\u0161t\u011bno") + " ms.";
                        String spoken = VehicleActions.shortMessage(action, rawStatus,
                                result[0].optBoolean("replayed", false));
                        this.status = "Po\u017eadavek dokon\u010den. V\u00fdsledek je v ovl\u00e1d\u00e1n\u00ed vozidla.";
                        Store.prefs(this).edit().putString("action_vehicle", commandVehicle)
                                .putString("action_user", Store.prefs(this).getString("seldavik_user", ""))
                                .putString("action_message", message).putString("action_details", message)
                                .putString("action_summary", summary).putString("action_status", rawStatus)
                                .putLong("action_time", System.currentTimeMillis()).apply();
                        // Only a fresh, successful session_probe records key verification, tied to
                        // this vehicle and user.
                        if ("session_probe".equals(action) && "ok".equals(rawStatus)
                                && !result[0].optBoolean("replayed", false)) Store.prefs(this).edit()
                                .putString("key_verified_vehicle",
                                        commandVehicle)
                                .putString("key_verified_user", Store.prefs(this).getString("seldavik_user", ""))
                                .putLong("key_verified_at", System.currentTimeMillis()).apply();
                        // An unknown outcome marks the command uncertain and control not ready
                        // instead of applying a status that may predate the command.
                        if (!"wake_up".equals(action) && "unknown".equals(rawStatus)) {
                            uncertainCommand = true;
                            controlReady = false;
                        } else if (status[0] != null) {
                            applyControlStatus(status[0]);
                        } else if (ControlReadiness.refreshAfter(action, rawStatus)) {
                            applyControlStatus(null);
                        }
                        JSONArray reasons = result[0].optJSONArray("requirementsReasons");
                        if ("error".equals(rawStatus) && reasons != null && reasons.length() > 0) {
                            message += "\nNespln\u011bn\u00e9 p\u0159edpoklady p\u0159i pokusu:";
                            // At most 8 reasons are appended, whatever the array length.
                            for (int index = 0; index < Math.min(reasons.length(), 8); index++)
                                message += "\n\u2022 " + reasons.optString(index);
                            Store.prefs(this).edit().putString("action_details", message).apply();
                        }
                        // Preferences above are updated even in the background; the dialog is
                        // shown only while in the foreground and within the same generation.
                        if (!foreground || generation != voiceActionGeneration) return;
                        final AlertDialog[] active = new AlertDialog[1];
                        final String finalMessage = message;
                        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                                .setTitle(summary).setMessage(spoken)
                                .setNeutralButton("Podrobnosti", (d2, w2) -> showDetails(finalMessage))
                                .setPositiveButton("Rozum\u00edm", null);
                        if ("preconditioning_max_on".equals(action)
                                && "ok".equals(rawStatus) && !result[0].optBoolean("replayed", false)) {
                            builder.setMessage(spoken + "\n\nMaxim\u00e1ln\u00ed re\u017eim byl zapnut. To nen\u00ed "
                                    + "potvrzen\u00ed dosa\u017een\u00ed teploty baterie. A\u017e budete cht\u00edt p\u0159\u00edpravu "
                                    + "ukon\u010dit, m\u016f\u017eete ponechat b\u011b\u017enou klimu, nebo vypnout klimatizaci.");
                            LinearLayout box = DriveTheme.plain(this);
                            box.setPadding(dp(20), dp(8), dp(20), dp(8));
                            // Bound when the result dialog is built, so the follow-up buttons stop
                            // working after any newer voice or unlock action.
                            final long boundGeneration = voiceActionGeneration;
                            for (int item = 0; item < 2; item++) {
                                final String followUp = item == 0 ? "preconditioning_max_off"
                                        : "climate_off";
                                final String title = item == 0 ? "P\u0159ej\u00edt na b\u011b\u017enou klimu"
                                        : "Vypnout v\u0161e \u2013 klimatizaci";
                                Button followButton = button(title, false, () -> {
                                    if (!foreground || boundGeneration != voiceActionGeneration) return;
                                    if (!commandVehicle.equals(Store.prefs(this).getString("seldavik_vehicle_id", ""))) return;
                                    if (!sessionToken.equals(currentToken())) return;
                                    if (active[0] != null) active[0].dismiss();
                                    vehicleAction(followUp, "button", null);
                                });
                                // Enabled state is computed once when the dialog is built; the
                                // click handler re-checks foreground, generation, vehicle and
                                // token.
                                followButton.setEnabled(capable(followUp) && !commandUncertain());
                                add(box, followButton, 8);
                            }
                            builder.setView(box);
                        }
                        if ("preconditioning_max_off".equals(action)
                                && "ok".equals(rawStatus) && !result[0].optBoolean("replayed", false)) {
                            builder.setMessage(spoken + "\n\nKlimatizace m\u016f\u017ee d\u00e1l b\u011b\u017eet. "
                                    + "Jej\u00ed vypnut\u00ed je samostatn\u00e1 akce.");
                            if (capable("climate_off")) builder.setNegativeButton("Vypnout i klimu",
                                    (d2, w2) -> {
                                        if (commandVehicle.equals(Store.prefs(this).getString("seldavik_vehicle_id", "")))
                                            vehicleAction("climate_off", "button", null);
                                    });
                        }
                        active[0] = builder.show();
                        speakAnswer(summary);
                    });
                }).create();
        if ("door_unlock".equals(action)) {
            unlockConfirmation = confirmation;
            confirmation.setOnDismissListener(ignored -> {
                // Clears the field only if it still points to this dialog, so dismissing an older
                // dialog cannot drop a newer one.
                if (unlockConfirmation == confirmation) unlockConfirmation = null;
            });
        }
        confirmation.show();
    }

    private boolean unlockBound(String sessionToken, String vehicleId, long generation) {
        // Requires the activity to be alive as well as the session, vehicle, generation and
        // foreground bindings to still match.
        return !isDestroyed() && !isFinishing() && UnlockInputPolicy.bound(sessionToken,
                vehicleId, generation, currentToken(), Store.prefs(this).getString("seldavik_vehicle_id", ""),
                voiceActionGeneration, foreground,
                Store.prefs(this).getBoolean("seldavik_vehicle_selection_required", false));
    }

    private void setupUnlockPin() {
        if (busy || !foreground) return;
        if (localVoice != null) localVoice.cancel();
        if (cloudVoice != null) cloudVoice.cancel();
        cloudPending = false;
        final String sessionToken = currentToken();
        final String vehicleId = Store.prefs(this).getString("seldavik_vehicle_id", "");
        // Incrementing here invalidates any open action confirmation and any result dialog
        // captured with an older generation.
        final long generation = ++voiceActionGeneration;
        final JSONObject[] status = new JSONObject[1];
        if (!unlockBound(sessionToken, vehicleId, generation)) return;
        run("Overuji PIN guard", () -> {
            if (unlockBound(sessionToken, vehicleId, generation)) {
                status[0] = UnlockGuardClient.status(this, sessionToken, vehicleId);
            }
        }, () -> {
            // status[0] stays null when the binding was lost before the fetch.
            if (!unlockBound(sessionToken, vehicleId, generation) || status[0] == null) return;
            if (!status[0].optBoolean("success")) {
                showUnlockError(status[0]);
                return;
            }
            // A lockout is reported as an error even when the request itself succeeded.
            if (status[0].optInt("lockedSeconds", 0) > 0) {
                showUnlockError(status[0]);
                return;
            }
            unlockPinDialog.show(this,
                    Store.prefs(this).getString("seldavik_vehicle_name", "Tesla"), true,
                    status[0].optBoolean("configured"), (heslo, pin, potvrzeni) -> {
                        if (!unlockBound(sessionToken, vehicleId, generation) || busy) return;
                        // Kept in an array so the references can be dropped in finally, whether
                        // setup succeeds or throws. The String contents themselves are immutable
                        // and not wiped.
                        final String[] secrets = {heslo, pin, potvrzeni};
                        final JSONObject[] saved = new JSONObject[1];
                        run("Overuji heslo a nastavuji PIN", () -> {
                            try {
                                if (unlockBound(sessionToken, vehicleId, generation)) {
                                    saved[0] = UnlockGuardClient.setup(this, sessionToken,
                                            vehicleId, secrets[0], secrets[1], secrets[2]);
                                }
                            } finally { Arrays.fill(secrets, null); }
                        }, () -> {
                            if (!unlockBound(sessionToken, vehicleId, generation) || saved[0] == null) return;
                            if (!saved[0].optBoolean("success")) {
                                showUnlockError(saved[0]);
                                return;
                            }
                            this.status = "PIN odemykani byl nastaven. Zadny prikaz autu nebyl odeslan.";
                            // Only local status is refreshed; setting the PIN sends nothing to the
                            // vehicle.
                            applyControlStatus(null);
                            new AlertDialog.Builder(this).setTitle("PIN nastaven")
                                    .setMessage("Obnovte prehled pro overeni pripravenosti odemykani.")
                                    .setPositiveButton("Rozumim", null).show();
                        });
                    });
        });
    }

}
