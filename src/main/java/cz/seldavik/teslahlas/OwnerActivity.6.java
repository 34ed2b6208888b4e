package cz.seldavik.teslahlas;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import java.util.Iterator;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen logic runs on the UI thread, and network calls go to the worker; results come back
 * through runOnUiThread.
 */
public final class OwnerActivity extends Activity {
    /**
     * A single thread runs background tasks one at a time, in the order they were submitted.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();

    private boolean busy = false;
    private boolean connected = false;
    private String status = "Přihlaste se účtem Seldavik.";
    private JSONArray vehicles = new JSONArray();
    private JSONObject detail = new JSONObject();
    private boolean manageConnection = false;
    private int selectedTab = 0;
    private boolean intentAvailable;
    private boolean textCloudConsent;
    /**
     * Set from the intent reply when the assistant asked a question; cleared when a new reply
     * arrives or the dialog is cleared.
     */
    private boolean awaitingClarification;
    /**
     * Dialog turns are held only in this field. clearDialog replaces it, and appendTurn trims it
     * to 6.
     */
    private JSONArray conversation = new JSONArray();
    private String voiceStatus = "Stiskněte mikrofon a řekněte jeden příkaz.";
    private String lastTranscript = "";
    private LinearLayout conversationView;
    private final UnlockPinDialog unlockPinDialog = new UnlockPinDialog();
    private AlertDialog unlockConfirmation;
    private AlertDialog termsDialog;
    /**
     * The worker thread reads this, so it is volatile. Pending intent requests capture it and are
     * dropped if it has changed.
     */
    private volatile long voiceActionGeneration;
    /**
     * The worker reads this before sending and before applying a reply. Nothing is sent or shown
     * while the screen is not in the foreground.
     */
    private volatile boolean foreground;
    private void renderPrivacySafety() {
        LinearLayout s = card();
        add(s, text("Soukromí a bezpečnost",20,0xFFEDF5F2,true),0);
        add(s, text("Komunikace s jiným uživatelem je dostupná pouze po zadání jeho celého přesného telefonního čísla a začíná žádostí. Obsah může zahrnovat text, fotografii, hlasovou zprávu a internetový hovor.\n\nAplikaci ani infotainment za jízdy neobsluhujte. Odvedení pozornosti může způsobit nevěnování se řízení, ztrátu kontroly nad vozidlem, nehodu, škodu, zranění nebo smrt. Službu používejte jen v bezpečně odstaveném vozidle a dodržujte právní předpisy.\n\nVýsledek každého pokusu o ovládání fyzicky ověřte u vozidla. Služba nezaručuje doručení komunikace, spojení hovoru ani provedení příkazu; při nejasném stavu akci automaticky neopakujte.",13,0xFF96A7A5,false),10);
        add(s, text("Aktuální verze je po potvrzení evidována serverem pod přihlášeným Drive účtem jako elektronické potvrzení. Nejde o kvalifikovaný elektronický podpis.",12,0xFF96A7A5,false),10);
        add(s, button("Ochrana soukromí a podmínky", false, OwnerActivity.this::openPrivacyPage),12);
    }

    private void openPrivacyPage() {
        // Without an app that can open the link, a toast is shown instead of crashing.
        try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.vendor-site.example/drive/privacy.php"))); } catch (ActivityNotFoundException e) { Toast.makeText(this,"Odkaz nelze otevřít.",Toast.LENGTH_LONG).show(); }
    }

    // Returns true when no consent is pending; otherwise shows the blocking consent dialog.
    private boolean ensureDriveTerms() {
        // With no login, or with consent already stored, nothing is pending and the caller may
        // continue.
        if (!Store.seldavikSignedIn(this) || Store.driveTermsAccepted(this)) return true;
        // A second call while the dialog is up must not stack another copy.
        if (termsDialog != null && termsDialog.isShowing()) return false;
        LinearLayout content = DriveTheme.plain(this);
        int m = dp(20); content.setPadding(m, dp(8), m, 0);
        content.addView(text("Komunikace s jiným uživatelem je dostupná pouze po zadání jeho celého přesného telefonního čísla a začíná žádostí. Obsah může zahrnovat text, fotografii, hlasovou zprávu a internetový hovor.\n\nAplikaci ani infotainment za jízdy neobsluhujte. Odvedení pozornosti může způsobit nevěnování se řízení, ztrátu kontroly nad vozidlem, nehodu, škodu, zranění nebo smrt. Službu používejte jen v bezpečně odstaveném vozidle a dodržujte právní předpisy.\n\nVýsledek každého pokusu o ovládání fyzicky ověřte u vozidla. Služba nezaručuje doručení komunikace, spojení hovoru ani provedení příkazu; při nejasném stavu akci automaticky neopakujte.\n\nStisknutím tlačítka bude aktuální verze elektronicky potvrzena vaším přihlášeným Drive účtem a evidována na serveru. Nejde o kvalifikovaný elektronický podpis.",13,0xFFEDF5F2,false));
        Button podminky = button("Otevřít úplné znění",false,OwnerActivity.this::openPrivacyPage);
        LinearLayout.LayoutParams pp = new LinearLayout.LayoutParams(-1,-2); pp.topMargin=dp(12); content.addView(podminky,pp);
        ScrollView scroll = new ScrollView(this); scroll.setFillViewport(true); scroll.addView(content);
        // The scroll area uses 58% of the screen height, so the buttons stay visible. For example,
        // 2000 px gives 1160 px.
        int height = (int) (getResources().getDisplayMetrics().heightPixels * 0.58f);
        scroll.setLayoutParams(new ViewGroup.LayoutParams(-1,height));
        // Both buttons get null listeners here. The real ones are set in the show listener, so a
        // click does not close the dialog before the server answers.
        termsDialog = new AlertDialog.Builder(this).setTitle("Soukromí a bezpečnost Seldavik Drive").setView(scroll).setCancelable(false).setNegativeButton("Nesouhlasím a odhlásit",null).setPositiveButton("Souhlasím a podepisuji",null).create();
        termsDialog.setOnShowListener(dialog -> {
            termsDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(view -> {
                // Declining logs the user out and clears vehicle data. The service never runs
                // without consent.
                Store.clearSeldavik(this); termsDialog.dismiss(); termsDialog=null; resetSetupState(); connected=false; vehicles=new JSONArray(); detail=new JSONObject(); status="Bez souhlasu nebyla služba spuštěna. Přihlášení bylo z telefonu odstraněno."; render();
            });
            termsDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> {
                Button positive=termsDialog.getButton(AlertDialog.BUTTON_POSITIVE), negative=termsDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                // Both buttons stay disabled until the request ends. This stops a double signature
                // or a logout in the middle of the request.
                positive.setEnabled(false); negative.setEnabled(false); positive.setText("Podepisuji…");
                worker.execute(() -> {
                    // An auth error logs out and starts a new login. Any other failure re-enables
                    // the buttons and shows the message.
                    try {
                        JSONObject consent = SeldavikClient.consentStatus(this).getJSONObject("consent");
                        String version=consent.getString("requiredVersion"), hash=consent.getString("termsHash");
                        // Only the one terms version this build knows, with a 64-char lowercase
                        // hex hash, is signed. Anything else asks the user to update.
                        if(!"2026-10-06.1".equals(version)||!hash.matches("[a-f0-9]{64}")) throw new Exception("Aplikace nezná aktuální verzi podmínek. Aktualizujte ji.");
                        JSONObject accepted = SeldavikClient.acceptConsent(this,version,hash).optJSONObject("consent");
                        // The server's reply must echo the same version and hash, report accepted,
                        // and name android as the source. Otherwise it does not count as consent.
                        if(accepted==null||!accepted.optBoolean("accepted",false)||!version.equals(accepted.optString("requiredVersion"))||!hash.equals(accepted.optString("termsHash"))||!"android".equals(accepted.optString("source"))) throw new Exception("Server nevrátil platné potvrzení aktuálního souhlasu.");
                        // Consent is stored on the phone only after the server confirms it. If the
                        // local write fails, the stored state does not claim consent.
                        if(!Store.acceptDriveTerms(this)) throw new Exception("Potvrzení nelze bezpečně uložit v telefonu.");
                        // The dialog is dismissed before refresh, so the next ensureDriveTerms
                        // call sees the stored consent.
                        runOnUiThread(() -> { termsDialog.dismiss(); termsDialog=null; status="Souhlas byl elektronicky potvrzen přihlášeným účtem."; render(); refresh(); });
                    } catch (SeldavikClient.AuthError e) { runOnUiThread(this::expireConsentLogin); } catch (Exception e) { runOnUiThread(() -> { positive.setEnabled(true); negative.setEnabled(true); positive.setText("Souhlasím a podepisuji"); Toast.makeText(this,e.getMessage() == null ? "Souhlas se nepodařilo evidovat." : e.getMessage(),Toast.LENGTH_LONG).show(); }); }
                });
            });
        });
        termsDialog.show();
        return false;
    }

    private void expireConsentLogin() {
        // The terms dialog is closed first, then local state is cleared, before a fresh login.
        Store.clearSeldavik(this); if(termsDialog!=null){termsDialog.dismiss();termsDialog=null;} resetSetupState(); connected=false; vehicles=new JSONArray(); detail=new JSONObject(); status="Přihlášení vypršelo. Přihlaste se znovu a potom potvrďte aktuální podmínky."; render(); login();
    }

    private void voiceAnswer(String answer) {
        // The view returns to tab 0 only when connected with at least one vehicle, so the reply is
        // visible.
        appendTurn("assistant", answer); voiceStatus="Odpověď je v dialogu."; if(connected&&vehicles.length()>0){selectedTab=0;manageConnection=false;} render(); speakAnswer(answer);
    }

    /**
     * Pending PIN and unlock dialogs are closed. Cloud consent is reset, so the next cloud request
     * asks again.
     */
    private void clearDialog() { unlockPinDialog.cancel(); if(unlockConfirmation!=null){unlockConfirmation.dismiss();unlockConfirmation=null;} conversation=new JSONArray(); lastTranscript=""; textCloudConsent=false; awaitingClarification=false; conversationView=null; voiceStatus="Stiskněte mikrofon a řekněte jeden příkaz."; }

    // Keeps at most the last 6 turns, each cut to 500 characters.
    private void appendTurn(String role,String text){if(text==null)return;try{conversation.put(new JSONObject().put("role",role).put("text",text.substring(0,Math.min(500,text.length()))));if(conversation.length()>6){JSONArray fresh=new JSONArray();for(int i=conversation.length()-6;i<conversation.length();i++)fresh.put(conversation.getJSONObject(i));conversation=fresh;}}catch(JSONException ignored){}renderConversation();}
    /**
     * Serialising and parsing gives an independent copy, so later appends do not change a request
     * already sent. On failure, an empty context is sent.
     */
    private JSONArray conversationSnapshot(){try{return new JSONArray(conversation.toString());}catch(JSONException e){return new JSONArray();}}
    /**
     * Only the last 4 of up to 6 stored turns are drawn.
     */
    private void renderConversation(){if(conversationView==null)return;conversationView.removeAllViews();for(int i=Math.max(0,conversation.length()-4);i<conversation.length();i++){JSONObject turn=conversation.optJSONObject(i);if(turn==null)continue;boolean user="user".equals(turn.optString("role"));TextView message=text((user?"Vy: ":"Asistent: ")+turn.optString("text"),14,0xFFEDF5F2,false);message.setPadding(dp(12),dp(10),dp(12),dp(10));message.setBackground(shape(user?0xFF20322D:0xFF172221));add(conversationView,message,6);}}

    /**
     * AI understanding is enabled only for intent API version exactly 1 with the flag set. A null
     * reply disables it.
     */
    private void applyIntentStatus(JSONObject reply){intentAvailable=reply!=null&&reply.optInt("intentApiVersion",0)==1&&reply.optBoolean("intentAvailable",false);}
    // The request is dropped if the generation, vehicle or login changed while the consent dialog was open.
    private void requestIntent(String transcript,JSONArray context,String origin,String requestId){if(!intentAvailable){awaitingClarification=false;voiceAnswer("AI porozumění není dostupné. Zkuste: Zapni klimu, Nastav teplotu na 22 stupňů nebo Stav baterie.");return;}if(!IntentProposal.cloudEligible(transcript)){voiceAnswer("Upřesněte jeden krátký povel. Nic neodesílám.");return;}long generation=voiceActionGeneration;String vehicle=Store.prefs(this).getString("seldavik_vehicle_id",""),token;try{token=Store.seldavikToken(this);}catch(Exception e){voiceAnswer("Nejprve se přihlaste.");return;}Runnable send=()->{if(!foreground||busy||generation!=voiceActionGeneration||!vehicle.equals(Store.prefs(this).getString("seldavik_vehicle_id",""))||!intentAvailable)return;try{if(!token.equals(Store.seldavikToken(this)))return;}catch(Exception e){return;}textCloudConsent=true;resolveIntent(transcript,context,origin,requestId,generation,vehicle,token);};if(textCloudConsent&&!"voice_local".equals(origin))send.run();else new AlertDialog.Builder(this).setTitle("Odeslat text pro AI porozumění?").setMessage("Seldavik a OpenAI obdrží tento text a nejvýše 6 posledních zpráv dialogu, každou do 500 znaků. Zvuk lokálního poslechu se neodesílá. Dialog zůstává pouze v paměti do opuštění aplikace. AI jen navrhne akci nebo položí otázku; akci vždy potvrdíte zvlášť.").setNegativeButton("Zůstat lokálně",(d,w)->voiceAnswer("Text neodesílám. Zkuste jeden podporovaný krátký povel.")).setPositiveButton("Souhlasím s odesláním textu",(d,w)->send.run()).show();}
    // The reply is accepted only with exactly the expected keys and types before it is validated as a proposal.
    private void resolveIntent(String transcript,JSONArray context,String origin,String requestId,long generation,String vehicle,String token){JSONObject[] replyRef={null};boolean[] failed={false};run("Upřesňuji povel",()->{if(!foreground||generation!=voiceActionGeneration||!token.equals(Store.seldavikToken(this))||!vehicle.equals(Store.prefs(this).getString("seldavik_vehicle_id","")))return;try{replyRef[0]=SeldavikClient.intent(this,transcript,context,requestId);}catch(SeldavikClient.AuthError e){throw e;}catch(Exception e){failed[0]=true;}},()->{if(!foreground||generation!=voiceActionGeneration||!vehicle.equals(Store.prefs(this).getString("seldavik_vehicle_id","")))return;try{if(!token.equals(Store.seldavikToken(this)))return;}catch(Exception ignored){return;}awaitingClarification=false;JSONObject reply=replyRef[0];boolean shape=reply!=null;if(reply!=null){Iterator<String> keys=reply.keys();while(keys.hasNext())if(!keys.next().matches("success|kind|action|temperatureC|reply"))shape=false;}IntentProposal proposal=failed[0]||!shape||!(reply.opt("success") instanceof Boolean)||!(reply.opt("kind") instanceof String)||!(reply.opt("reply") instanceof String)||reply.has("action")&&!reply.isNull("action")&&!(reply.opt("action") instanceof String)?null:IntentProposal.validate(reply.optBoolean("success",false),reply.optString("kind"),reply.isNull("action")?null:reply.optString("action",null),reply.isNull("temperatureC")?null:reply.opt("temperatureC"),reply.optString("reply"));if(proposal==null){voiceAnswer("AI nevrátila platný návrh. Nic neprovedu. Zkuste například: Zapni klimu nebo Nastav teplotu na 22 stupňů.");return;}if(!"proposal".equals(proposal.kind)){awaitingClarification="question".equals(proposal.kind);voiceAnswer(proposal.reply);return;}String action=proposal.action;if("status".equals(action)||"battery".equals(action)||"temperature".equals(action)){loadVoiceData("status".equals(action)?VoiceCommands.Kind.STATUS:"battery".equals(action)?VoiceCommands.Kind.BATTERY:VoiceCommands.Kind.TEMPERATURE,transcript);return;}appendTurn("assistant","Návrh: "+VehicleActions.label(action)+("set_temps".equals(action)?" · řidič i spolujezdec "+String.format(Locale.forLanguageTag("cs-CZ"),"%.1f °C",proposal.temperatureC):"")+". Vyžaduje potvrzení a kontrolu serveru.");if("wake_up".equals(action))vehicleAction(action,origin,requestId,proposal.temperatureC);else verifyVoiceAction(action,origin,requestId,proposal.temperatureC);});}
    /**
     * Each utterance gets a new request id. The "voice_local" origin makes requestIntent ask for
     * consent every time, even after an earlier approval.
     */
    private void handleVoice(String transcript){handleVoice(transcript,"voice_local",UUID.randomUUID().toString());}

}
