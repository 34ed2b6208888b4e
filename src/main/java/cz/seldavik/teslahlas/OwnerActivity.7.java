package cz.seldavik.teslahlas;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;
import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public final class OwnerActivity extends Activity {
    private boolean busy = false, connected = false, manageConnection = false, awaitingClarification = false, awaitingVirtualKey = false;
    private String status = "Přihlaste se účtem Seldavik.";
    private JSONArray vehicles = new JSONArray(); private JSONObject detail = new JSONObject();
    private boolean consentKnown = false, commandConsent = false; private String virtualKeyUrl = ""; private String voiceStatus = "Stiskněte mikrofon a řekněte jeden příkaz.";
    private volatile boolean canWake = false; private volatile JSONObject controlReport = new JSONObject();
    private LocalVoice localVoice; private CloudVoiceRecorder cloudVoice; private boolean cloudPending = false; private volatile boolean foreground = false; private volatile long voiceActionGeneration = 0;


  private void handleVoice(String question, String supplied, String turnId) {
    if (!foreground) {
      return;
    }
    if (busy) {
      voiceStatus = "Počkejte na dokončení probíhajícího požadavku.";
      render();
      return;
    }
    VoiceCommands.Result result = VoiceCommands.parse(question);
    // Snapshot is taken before the user turn is appended, so the cloud request gets the prior
    // conversation without the current question.
    JSONArray previous = conversationSnapshot();
    appendTurn("user", question);
    logVoice(result, supplied, turnId);
    // Cancel is handled before any sign-in or vehicle check so it always answers, but it only
    // clears local state.
    if (result.kind == VoiceCommands.Kind.CANCEL) {
      awaitingClarification = false;
      voiceAnswer("Rozpoznaný příkaz zrušen. Již odeslaný příkaz nelze tímto odvolat.");
      return;
    }
    // Unrecognized phrases that are not eligible for cloud interpretation are rejected without sending anything.
    if (!IntentProposal.cloudEligible(question) && result.kind == VoiceCommands.Kind.UNKNOWN) {
      awaitingClarification = false;
      voiceAnswer("Řekněte jeden krátký povel bez negace. Žádný příkaz neodesílám.");
      return;
    }
    // Only an eligible unknown phrase continues the clarification; any other outcome clears the
    // flag below.
    if (awaitingClarification && result.kind == VoiceCommands.Kind.UNKNOWN && IntentProposal.cloudEligible(question)) {
      requestIntent(question, previous, supplied, turnId);
      return;
    }
    awaitingClarification = false;
    if (result.kind == VoiceCommands.Kind.UNSUPPORTED_WINDOW) {
      String label = result.window == VoiceCommands.Window.FRONT_LEFT ? "Přední levé okno"
          : result.window == VoiceCommands.Window.FRONT_RIGHT ? "Přední pravé okno" : result.window == VoiceCommands.Window.REAR_LEFT ? "Zadní levé okno" : result.window == VoiceCommands.Window.REAR_RIGHT ? "Zadní pravé okno" : "Okna";
      voiceAnswer(label + ": " + result.explanation);
      return;
    }
    if (result.kind == VoiceCommands.Kind.UNKNOWN) {
      requestIntent(question, previous, supplied, turnId);
      return;
    }
    if (result.kind == VoiceCommands.Kind.UNSUPPORTED_CRUISE || result.kind == VoiceCommands.Kind.UNSUPPORTED) {
      voiceAnswer(result.explanation);
      return;
    }
    String vehicleId = Store.prefs(this).getString("seldavik_vehicle_id", "");
    // Read-only queries also need sign-in, a connection and a usable vehicle id, because they
    // fetch live vehicle data.
    if (!Store.seldavikSignedIn(this) || !connected || !DriveFlow.usableVehicleId(vehicleId)) {
      voiceAnswer("Nejprve se přihlaste, připojte Tesla účet a vyberte vozidlo.");
      return;
    }
    boolean mutation = result.kind == VoiceCommands.Kind.FLASH || result.kind == VoiceCommands.Kind.HORN || result.kind == VoiceCommands.Kind.WAKE
        || result.kind == VoiceCommands.Kind.CLIMATE_ON || result.kind == VoiceCommands.Kind.CLIMATE_OFF || result.kind == VoiceCommands.Kind.SET_TEMPS
        || result.kind == VoiceCommands.Kind.CHARGE_START || result.kind == VoiceCommands.Kind.CHARGE_STOP
        || result.kind == VoiceCommands.Kind.PRECONDITIONING_MAX_ON
        || result.kind == VoiceCommands.Kind.PRECONDITIONING_MAX_OFF;
    if (!mutation) {
      loadVoiceData(result.kind, question);
      return;
    }
    // WAKE has no explicit mapping and reaches "wake_up" as the final fallback; any new mutation
    // kind must be mapped here or it becomes a wake-up.
    String action = result.kind == VoiceCommands.Kind.FLASH ? "flash_lights" : result.kind == VoiceCommands.Kind.HORN ? "honk_horn" : result.kind == VoiceCommands.Kind.CLIMATE_ON ? "climate_on" : result.kind == VoiceCommands.Kind.CLIMATE_OFF ? "climate_off" : result.kind == VoiceCommands.Kind.SET_TEMPS ? "set_temps" : result.kind == VoiceCommands.Kind.CHARGE_START ? "charge_start" : result.kind == VoiceCommands.Kind.CHARGE_STOP ? "charge_stop" : result.kind == VoiceCommands.Kind.PRECONDITIONING_MAX_ON ? "preconditioning_max_on" : result.kind == VoiceCommands.Kind.PRECONDITIONING_MAX_OFF ? "preconditioning_max_off" : "wake_up";
    // Wake-up is gated only by canWake and skips verifyVoiceAction; every other mutation goes
    // through verification with the parsed temperature.
    if ("wake_up".equals(action)) {
      if (!canWake) {
        voiceAnswer("Probuzení není připravené. Ověřte propojení a oprávnění Tesla.");
        return;
      }
      vehicleAction(action, supplied, turnId);
    } else {
      verifyVoiceAction(action, supplied, turnId, result.temperatureC);
    }
  }

  private void loadVoiceData(VoiceCommands.Kind kind, String question) {
    // Generation, token and vehicle are captured before the request so a late response can be
    // discarded if any of them changed.
    final long action = voiceActionGeneration;
    // Without a readable token nothing is fetched and no answer is spoken.
    final String token; try { token = Store.seldavikToken(this); } catch (Exception exception) { return; }
    final String vehicle = Store.prefs(this).getString("seldavik_vehicle_id", "");
    // Single-element array lets the background lambda hand its result to the completion lambda.
    final JSONObject[] result = new JSONObject[1];
    run("Načítám údaje pro hlasovou odpověď", () -> result[0] = SeldavikClient.vehicle(this, vehicle), () -> {
      // Drops the answer if the activity left the foreground, a newer voice action started, or the
      // selected vehicle changed meanwhile.
      if (!foreground || action != voiceActionGeneration || !vehicle.equals(Store.prefs(this).getString("seldavik_vehicle_id", ""))) return;
      // Drops the answer if the user signed out or the token changed while loading.
      try { if (!token.equals(Store.seldavikToken(this))) return; } catch (Exception exception) { return; }
      detail = result[0].optJSONObject("vehicle"); if (detail == null) detail = new JSONObject();
      String answer;
      if (kind == VoiceCommands.Kind.TEMPERATURE) {
        // Czech locale gives a decimal comma, e.g. 21.46 becomes "21,5".
        answer = "Podle údajů vrácených Teslou: " + (detail.has("insideTemp") && !detail.isNull("insideTemp") ? "uvnitř " + String.format(Locale.forLanguageTag("cs-CZ"), "%.1f", detail.optDouble("insideTemp")) + " stupňů. " : "Vnitřní teplota není dostupná. ") + (detail.has("outsideTemp") && !detail.isNull("outsideTemp") ? "Venku " + String.format(Locale.forLanguageTag("cs-CZ"), "%.1f", detail.optDouble("outsideTemp")) + " stupňů." : "Venkovní teplota není dostupná.");
      } else if (question.toLowerCase(Locale.ROOT).contains("dojezd") || question.toLowerCase(Locale.ROOT).contains("ujedu")) {
        // Range is rounded to whole kilometres, e.g. 312.6 becomes 313.
        answer = "Podle údajů vrácených Teslou: " + (detail.has("rangeKm") && !detail.isNull("rangeKm") ? "dojezd přibližně " + (Math.round(detail.optDouble("rangeKm"))) + " kilometrů." : "Dojezd není dostupný.");
      } else {
        answer = "Podle údajů vrácených Teslou: " + (detail.has("batteryLevel") && !detail.isNull("batteryLevel") ? "baterie " + detail.optInt("batteryLevel") + " procent." : "Stav baterie není dostupný.");
        if (kind == VoiceCommands.Kind.STATUS) answer += " Nabíjení: " + VehicleActions.chargingState(detail.optString("chargingState", "")) + ".";
      }
      // A missing or zero timestamp is reported as unverifiable; data older than 120000 ms (two
      // minutes) is flagged as possibly stale.
      long timestamp = detail.optLong("timestamp", 0); if (timestamp == 0) answer += " Čas údajů není dostupný, čerstvost nelze ověřit."; else if (System.currentTimeMillis() - timestamp > 120000) answer += " Údaje mohou být starší.";
      voiceAnswer(answer);
    });
  }



  private void renderCommandSetup() {
    // The setup card is shown only when at least one vehicle is loaded.
    if (vehicles.length() == 0) return;
    LinearLayout card = card();
    add(card, text("Příprava ovládání", 20, 0xFFEDF5F2, true), 0);
    if (!detail.optString("softwareVersion").isEmpty()) add(card, text("Software: " + detail.optString("softwareVersion"), 12, 0xFF96A7A5, false), 8);
    actionButton(card, "session_probe");
    add(card, button("Zkontrolovat připravenost ovládání", false, this::loadControlStatus), 10);
    JSONArray reasons = controlReport.optJSONArray("reasons");
    if (reasons != null) for (int i = 0; i < reasons.length(); i++) add(card, text(reasons.optString(i), 12, 0xFF96A7A5, false), 6);
    add(card, text("1. Souhlas Tesla", 16, 0xFFEDF5F2, true), 12);
    add(card, text(!consentKnown ? "Stav souhlasu není ověřený. Pokud se nenačte, aktualizujte serverové API." : (commandConsent ? "Tesla oprávnění pro ovládání jsou udělená." : "Propojení zatím nemá všechna oprávnění pro ovládání a kontrolu parkování."), 13, commandConsent && consentKnown ? 0xFF9AF4D3 : 0xFF96A7A5, false), 8);
    // The consent button stays disabled until the consent state is known.
    Button command = button(commandConsent ? "Obnovit souhlas pro ovládání" : "Povolit ovládání přes Tesla", true, this::requestControlConsent); command.setEnabled(!busy && consentKnown); add(card, command, 12);
    add(card, text("2. Virtuální klíč v autě", 16, 0xFFEDF5F2, true), 18);
    add(card, text("Vyberte správné auto v oficiální aplikaci Tesla a potvrďte přidání klíče Seldavik. Pouhé otevření odkazu není potvrzením, že se klíč přidal.", 13, 0xFF96A7A5, false), 8);
    Button addKey = button("Přidat virtuální klíč v Tesla aplikaci", false, this::addVirtualKey); addKey.setEnabled(!busy && TeslaSetup.canAddKey(connected, commandConsent, vehicles.length() > 0, virtualKeyUrl)); add(card, addKey, 12);
    if (!commandConsent) add(card, text("Nejprve dokončete souhlas pro ovládání.", 12, 0xFF96A7A5, false), 8); else if (vehicles.length() == 0) add(card, text("K přidání klíče je potřeba dostupné vozidlo u tohoto Tesla účtu.", 12, 0xFF96A7A5, false), 8); else if (!TeslaSetup.validKeyUrl(virtualKeyUrl)) add(card, text("Server zatím nevrátil platný odkaz pro registrovanou doménu.", 12, 0xFF96A7A5, false), 8);
    // The "not-verified" defaults differ from the empty defaults, so missing verification records
    // never match an unset vehicle or user; both vehicle and user must match.
    boolean verifiedKey = Store.prefs(this).getString("seldavik_vehicle_id","").equals(Store.prefs(this).getString("key_verified_vehicle","not-verified")) && Store.prefs(this).getString("seldavik_user","").equals(Store.prefs(this).getString("key_verified_user","not-verified"));
    add(card, text((verifiedKey ? "Poslední ověření klíče: " + DateFormat.getDateTimeInstance().format(new Date(Store.prefs(this).getLong("key_verified_at",0))) + ". Před každým příkazem jej server ověří znovu." : "Stav virtuálního klíče: neověřený. Použijte ověření klíče v přehledu vozidla. Samotné otevření odkazu párování nepotvrzuje.") + " Soukromý klíč zůstává na serveru.", 12, 0xFF96A7A5, false), 10);
    add(card, button("Znovu načíst stav souhlasu", false, this::refresh), 12);
    add(card, text("Světla a klakson lze testovat v přehledu vozidla, pokud server splní všechny podmínky. Probuzení je samostatný nepodepisovaný požadavek. Stav klíče se nepotvrzuje pouze otevřením odkazu.", 12, 0xFF96A7A5, false), 12);
  }

  private void requestControlConsent() {
    if (!consentKnown || busy) return;
    new AlertDialog.Builder(this).setTitle("Obnovit oprávnění Tesla?").setMessage("Otevře se stránka Tesla s žádostí o ovládání vozidla včetně spuštění a zastavení nabíjení (vehicle_charging_cmds), čtení dat a polohy / jízdního stavu pro parkovací kontroly světel a klaksonu. Povolte požadované funkce přímo u Tesly. Po návratu obnovte přehled. Žádný příkaz se tím neposílá a nenahrazuje to přidání virtuálního klíče.").setNegativeButton("Zrušit", null).setPositiveButton("Pokračovat u Tesly", (d,w) -> connectMode(true)).show();
  }


  private void addVirtualKey() {
    // Conditions are checked again because the dialog can be opened from a button whose state is
    // out of date.
    if (busy || !TeslaSetup.canAddKey(connected, commandConsent, vehicles.length() > 0, virtualKeyUrl)) return;
    String name = Store.prefs(this).getString("seldavik_vehicle_name", "vybrané vozidlo");
    new AlertDialog.Builder(this).setTitle("Přidat virtuální klíč").setMessage("Vybrané auto: " + name + ".\n\nV oficiální Tesla aplikaci vyberte toto auto a potvrďte přidání klíče podle jejích pokynů. Může být potřeba být u vozidla. Odkaz sám auto nevybírá. Po dokončení se vraťte do Seldavik Drive.").setNegativeButton("Zrušit", null).setPositiveButton("Otevřít Tesla", (d,w)-> {
      // The flag is set before launching and cleared only when neither the Tesla app nor any other
      // handler can open the link.
      Uri uri = Uri.parse(virtualKeyUrl); awaitingVirtualKey = true;
      // Tries the Tesla app package first, then falls back to any app that can view the URL.
      try { startActivity(new Intent(Intent.ACTION_VIEW, uri).setPackage("com.teslamotors.tesla")); }
      catch (ActivityNotFoundException exact) { try { startActivity(new Intent(Intent.ACTION_VIEW, uri)); Toast.makeText(this, "Přidání dokončete v oficiální aplikaci Tesla.", Toast.LENGTH_LONG).show(); } catch (ActivityNotFoundException any) { awaitingVirtualKey = false; status = "Není dostupná Tesla aplikace ani prohlížeč."; render(); } }
    }).show();
  }

  /**
   * Incrementing the generation makes pending voice callbacks discard their results before the
   * demo starts.
   */
  private void startDemo() { if (busy || !foreground) return; voiceActionGeneration++; clearDialog(); if (localVoice != null) localVoice.cancel(); if (cloudVoice != null) cloudVoice.cancel(); cloudPending = false; startActivity(new Intent(this, DemoActivity.class)); }
    private void accountMenu() {
    // Any recording in progress is cancelled before the menu opens.
    if (localVoice != null) localVoice.cancel(); if (cloudVoice != null) cloudVoice.cancel(); cloudPending = false;
    new AlertDialog.Builder(this).setTitle(Store.prefs(this).getString("seldavik_user","Drive účet"))
      .setItems(new String[]{"Komunita Drive","Správa propojení","Vyzkoušet demo","Odhlásit z aplikace"},(d,i)->{if(i==0)openCommunity();else if(i==1){manageConnection=true;render();}else if(i==2)startDemo();else logout();}).setNegativeButton("Zavřít",null).show();
  }
  /**
   * Only a successful result for request 91 counts as a sign-in; the data is refreshed only once
   * ensureDriveTerms returns true.
   */
  @Override protected void onActivityResult(int request,int result,Intent data){super.onActivityResult(request,result,data);if(request==91&&result==RESULT_OK){status="Přihlášení proběhlo úspěšně. Před použitím potvrďte podmínky.";render();if(ensureDriveTerms())refresh();}}
    /**
     * Returns an empty string when the token cannot be read.
     */
    private String currentToken(){try{return Store.seldavikToken(this);}catch(Exception e){return "";}}
}
