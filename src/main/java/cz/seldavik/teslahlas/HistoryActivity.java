/*
 * Shows one account's history books of charging sessions, trips, reference fuel fill-ups and
 * automatic-history settings, all fetched from and written to a server through
 * SeldavikClient.history. onCreate ties the screen to the account token it was launched with, and
 * bound() ends the screen as soon as the stored token no longer matches. Every request goes
 * through sendSnapshot on one background worker. Each request captures the lifecycle generation
 * and the ledger, and its results are dropped once either is stale. Writes are saved in
 * HistoryPendingStore before they are sent and block new writes until the server confirms them or
 * the user replays them. Exports run from a system document picker through onActivityResult into
 * writeExport.
 */
package cz.seldavik.teslahlas;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.OutputStream;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Single screen whose whole view tree is rebuilt by render() from the fields below. It is called
 * on the UI thread, except where the worker lambdas touch token, vehicle and the lifecycle checks.
 */
public final class HistoryActivity extends Activity {
    /**
     * Intent extra key for the preferred history book ID. It is only a hint, checked together with
     * the stored preference in onCreate.
     */
    static final String EXTRA_VEHICLE = "vehicle_id";
    /**
     * Intent extra key for the launch binding that onCreate checks against the stored token before
     * anything else runs.
     */
    static final String EXTRA_BINDING = "history_binding";
    /**
     * Success callback that runs on the UI thread. If it throws, sendSnapshot shows a generic
     * invalid-response message instead of crashing.
     */
    private interface Result { void accept(JSONObject value) throws Exception; }

    /**
     * The single thread runs requests and exports one at a time in submission order. onDestroy
     * shuts it down.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * binding is the fingerprint of the token and scopes the pending-write store. message is the
     * status line that render shows at the top of the page.
     */
    private String token = "", binding = "", message = "Historie zatím není načtená.";
    /**
     * Selected history book ID, with empty meaning none is chosen. It is volatile because worker
     * threads read it through current(serial, scope).
     */
    private volatile String vehicle = "";
    /**
     * Catalog from the last successful "vehicles" response, with IDs that are unique by
     * construction in loadCatalog.
     */
    private List<HistoryLedger> catalog = new ArrayList<>();
    /**
     * Frozen unconfirmed write for the current book, reloaded by refreshPending.
     * pendingUnavailable records that the stored state could not be read.
     */
    private HistoryPendingStore.Frozen pending;
    private boolean pendingUnavailable, catalogLoaded;
    /**
     * Holds the foreground/destroyed flags, the request generation counter and the export target
     * URI that is waiting to be written.
     */
    private final HistoryLifecycle<Uri> life = new HistoryLifecycle<>();
    /**
     * busy is set while a request or export runs. exportPending is set while the document picker
     * is open. Both disable the buttons.
     */
    private boolean busy = false, loaded = false, exportPending = false;
    /**
     * tab is 0 for charges, 1 for trips, 2 for fuel and 3 for settings. exportRequest is -1 when
     * no picker result is expected, and nextExportRequest supplies a fresh request code for each
     * export.
     */
    private int tab = 0, nextExportRequest=710, exportRequest=-1;
    private LinearLayout root;
    private JSONObject data = new JSONObject();
    /**
     * Export parameters are kept between the picker launch and writeExport: the request body, the
     * format and the book it was built for.
     */
    private String month = "", exportBody, exportLedger = ""; private boolean exportPdf; private AlertDialog activeDialog;

    /**
     * Every failure path in onCreate calls finish() and returns, so render only runs once the
     * token, binding and vehicle hint are set.
     */
    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved);
        // Reading the token, and the account checks that follow, lock on Store.class, the same
        // lock the auth-expiry handlers hold while clearing the stored session.
        synchronized (Store.class) {
            try {
                token = Store.seldavikToken(this);
                // The screen closes at once unless the token and the launch binding extra pass
                // HistoryLedger.launchBinding.
                if (!HistoryLedger.launchBinding(token, getIntent().getStringExtra(EXTRA_BINDING))) { finish(); return; }
                // This fingerprint, not the raw token, is the key that pending-write reads and
                // writes in HistoryPendingStore use.
                binding = WidgetSnapshotPolicy.fingerprint(token);
                // The vehicle is chosen from the intent hint and the saved "seldavik_vehicle_id"
                // preference by HistoryLedger.initialHint. It may stay empty, which leads to
                // loading the catalog.
                vehicle = HistoryLedger.initialHint(getIntent().getStringExtra(EXTRA_VEHICLE), Store.prefs(this).getString("seldavik_vehicle_id", ""));
            } catch (Exception unavailable) { finish(); return; }
        }
        getWindow().setStatusBarColor(DriveTheme.BG);
        getWindow().setNavigationBarColor(DriveTheme.BG);
        // The bars are colored before the bound check, so an early finish here still happens after
        // the window has been styled.
        if (!bound()) { finish(); return; }
        // The restored tab is clamped to 0..3, so a saved 7 becomes 3 and -2 becomes 0. The month
        // is normalized again through HistoryFormat.month.
        if (saved != null) { tab = Math.max(0, Math.min(3, saved.getInt("tab",0))); month = HistoryFormat.month(saved.getString("month","")); nextExportRequest=saved.getInt("next_export_request",710); }
        // Data is not requested here. onResume decides whether to load the catalog or the book.
        render();
    }

    // The activity stays usable only while it is alive and the stored account still matches the launch token.
    private boolean bound() {
        synchronized(Store.class) {
            try { if (life.destroyed || isDestroyed() || isFinishing()) return false; return HistoryLedger.account(token,Store.seldavikToken(this)); } catch (Exception e) { return false; }
        }
    }

    /**
     * A result stays valid only while its captured generation is current and the activity is
     * alive, not finishing and still bound to the account.
     */
    private boolean current(long serial) { return life.current(serial) && !isDestroyed() && !isFinishing() && bound(); }
    /**
     * Also passes the ledger captured at request time and the ledger selected now to
     * HistoryLedger.request, so work started for a different book can be rejected.
     */
    private boolean current(long serial, String scope) { return current(serial) && HistoryLedger.request(scope,vehicle); }

    /**
     * Runs the first load after creation and also finishes a picked export that arrived while the
     * activity was in the background.
     */
    @Override protected void onResume() {
        super.onResume(); life.resume(); if (!bound()) { finish(); return; }
        // An export target left by onActivityResult is written before anything else, and no reload
        // starts in that case.
        if (life.hasTarget()) { writeExport(); return; }
        // Loading is automatic only when nothing is loaded or running. Without a book, the catalog
        // is fetched once per activity instance. With a book, the list is fetched.
        if (!loaded && !busy && !exportPending) { if (vehicle.isEmpty()&&!catalogLoaded) { loadCatalog(); return; } if(!vehicle.isEmpty()) { load(); return; } }
        render();
    }
    /**
     * Dialogs are dismissed because they hold listeners tied to this render. The export body
     * survives the stop only while the document picker is open, since opening the picker itself
     * stops this activity. busy is cleared so that buttons are usable again after returning.
     */
    @Override protected void onStop(){life.stop();if(activeDialog!=null){activeDialog.dismiss();activeDialog=null;}if(!exportPending)exportBody=null;busy=false;super.onStop();}
    /**
     * Marks the lifecycle as destroyed so queued callbacks fail current(), and drops export and
     * pending data.
     */
    @Override protected void onDestroy() { life.destroy(); exportBody = null; pending=null; worker.shutdown(); super.onDestroy(); }
    /**
     * Typed field text is not saved (see field), only the tab, the month filter and the export
     * request counter.
     */
    @Override protected void onSaveInstanceState(Bundle outState){outState.putInt("tab",tab);outState.putString("month",month);outState.putInt("next_export_request",nextExportRequest);super.onSaveInstanceState(outState);}
    /**
     * The pending write is read only for a valid book ID while still bound. A read error sets
     * pendingUnavailable rather than leaving pending null, so an unreadable state is not taken as
     * meaning there is no pending write.
     */
    private void refreshPending(){pending=null;pendingUnavailable=false;if(HistoryFormat.vehicle(vehicle)&&bound()) try{pending=HistoryPendingStore.read(getApplicationContext(),binding,vehicle);}catch(Exception corrupt){pendingUnavailable=true;}}
    // New writes stay blocked while an unconfirmed original write exists or its encrypted state cannot be read.
    private boolean writesBlocked(){refreshPending();return !PendingIdentityPolicy.newWriteAllowed(pending!=null,pendingUnavailable);}
    /**
     * Every operation except "vehicles" carries the selected book as "id". Without a valid book it
     * throws before any request is built.
     */
    private JSONObject body(String operation) throws JSONException { JSONObject value = new JSONObject(); value.put("op", operation); if(!"vehicles".equals(operation)){if(!HistoryFormat.vehicle(vehicle))throw new JSONException("Není vybraná historická kniha.");value.put("id",vehicle);} return value; }

    /**
     * Reloads the selected book, or falls back to the catalog when no book is chosen.
     */
    private void load() {
        if(vehicle.isEmpty()){loadCatalog();return;}
        // The response is accepted only if it has the settings object and the charges, trips and
        // fuel arrays. Otherwise the JSONException is turned into the invalid-response message by
        // sendSnapshot, and data stays as it was.
        try{JSONObject value=body("list");if(!month.isEmpty()) value.put("month", month); send(value,false,createdData->{ if(createdData.optJSONObject("settings")==null||createdData.optJSONArray("charges")==null||createdData.optJSONArray("trips")==null||createdData.optJSONArray("fuel")==null) throw new JSONException("Neúplná historie."); data=createdData; loaded=true; message="Posledních nejvýše 50 záznamů každého typu. Časy: Praha."; });}catch(Exception unavailable){error("Historii nelze načíst.");}
    }
    /**
     * The new list is built aside and only replaces catalog after every row is parsed, so a
     * duplicate ID or a bad row leaves the previous catalog and the catalogLoaded flag untouched.
     */
    private void loadCatalog() { try{send(body("vehicles"),false,createdData->{JSONArray values=createdData.getJSONArray("vehicles");List<HistoryLedger>next=new ArrayList<>();Set<String>seen=new HashSet<>();for(int i=0;i<values.length();i++){JSONObject row=values.getJSONObject(i);HistoryLedger item=new HistoryLedger(row.get("id"),row.get("name"),row.get("archived"));if(!seen.add(item.id))throw new JSONException("Duplicitní kniha.");next.add(item);}catalog=next;catalogLoaded=true;message=next.isEmpty()?"Pro tento účet není dostupná žádná ověřená historická kniha.":"Vyberte historickou knihu. Katalog nemění vozidlo pro ovládání.";});}catch(Exception unavailable){error("Katalog historie nelze načíst.");}}
    /**
     * Switching books first invalidates the lifecycle generation and clears every export and busy
     * flag and the open dialog. Only then does it change vehicle, reset data and the pending
     * state, and load the new book. Items not in the current catalog, or an unbound session, are
     * ignored.
     */
    private void selectLedger(HistoryLedger item){if(!catalog.contains(item)||!bound())return;life.invalidate();exportRequest=-1;exportPending=false;exportBody=null;exportLedger="";busy=false;if(activeDialog!=null){activeDialog.dismiss();activeDialog=null;}vehicle=item.id;data=new JSONObject();loaded=false;refreshPending();load();}

    /**
     * Requests built in memory are serialized once, so the string that is checked, stored and sent
     * is the same text.
     */
    private void send(JSONObject request, boolean write, Result result) { sendSnapshot(request.toString(),write,false,result); }
    // Writes are frozen in the pending store before sending; a replay resends the stored original body unchanged.
    private void sendSnapshot(String json, boolean write, boolean original, Result result) {
        // Silently ignored while another request or a picker is active, while in the background,
        // or when unbound. Callers therefore must not assume that a send started.
        if (busy || exportPending || !life.foreground || !bound()) return;
        // The generation, ledger, app context and store binding are captured on the UI thread so
        // that the worker and its callbacks compare against values from the moment of sending.
        long serial = life.generation; String ledger=vehicle; Context appContext=getApplicationContext(); String scope=binding; HistoryPendingStore.Frozen reservation;
        // The body is parsed again and its op and id must match the captured ledger under
        // HistoryLedger.bodyScope. A mismatch drops the request without a message.
        try{JSONObject unsafe=new JSONObject(json);if(!HistoryLedger.bodyScope(unsafe.optString("op"),unsafe.has("id"),unsafe.optString("id"),ledger))return;
         // Reads reserve nothing. A replay fetches the stored reservation for this exact body. A
         // new write is refused while writesBlocked and is otherwise recorded by begin before
         // anything goes over the network. Any exception in these steps means nothing is sent.
         if(!write)reservation=null;else if(original)reservation=HistoryPendingStore.replay(appContext,scope,ledger,json);else{if(writesBlocked()){message="Nový zápis je blokován původním požadavkem nebo nedostupným šifrovaným stavem.";render();return;}reservation=HistoryPendingStore.begin(appContext,scope,ledger,json);}}catch(Exception blocked){message="Požadavek nebyl odeslán. Původní stav se změnil nebo jej nelze bezpečně uložit / přečíst. Nový zápis při nejasném stavu není povolen.";render();return;}
        // For writes the body sent is the reservation's stored body, so what reaches the server
        // matches what was persisted.
        String deliver=reservation==null?json:reservation.body; busy = true; message = write?"Ukládám původní schválený požadavek. Automatické opakování je vypnuté.":"Načítám…"; render();
        // A final copy for the lambda, named so that it shadows the binding field inside this
        // method.
        final HistoryPendingStore.Frozen binding=reservation;
        // The reservation is completed only after a response with success=true, and that happens
        // even if the screen went stale meanwhile. A failed or unknown write result leaves it in
        // the store and keeps writes blocked. An expired login clears the stored session under the
        // Store lock, drops any export target and closes the screen. Each UI-thread step rechecks
        // current so that late results from an older generation or another book are discarded.
        worker.execute(() -> { try { if(!current(serial,ledger))return; JSONObject response=SeldavikClient.history(this,token,new JSONObject(deliver)); if(!response.optBoolean("success",false))throw new Exception("Neplatná odpověď."); if(write)HistoryPendingStore.complete(appContext,scope,ledger,binding); if(!current(serial,ledger))return; runOnUiThread(()->{if(!current(serial,ledger))return;busy=false;try{result.accept(response);render();}catch(Exception invalid){message="Odpověď historie není platná.";render();}});} catch(SeldavikClient.AuthError authExpired){runOnUiThread(()->{synchronized(Store.class){if(!current(serial,ledger))return;Store.clearSeldavik(this);busy=false;life.takeTarget();error("Přihlášení vypršelo. Přihlaste se znovu.");finish();}});}catch(Exception unavailable){runOnUiThread(()->{if(!current(serial,ledger))return;busy=false;message=write?"Výsledek původního zápisu není potvrzen. Mohl být uložen. Nový požadavek je blokován; použijte Ověřit původní zápis se stejným UUID. Obnova seznamu blokaci neruší.":"Historii se nepodařilo načíst. Zkontrolujte připojení a zkuste Obnovit.";render();});} });
    }

    /**
     * The dialog only shows when a pending write exists. Confirming resends replayed.body with
     * original=true, which goes through HistoryPendingStore.replay instead of the writesBlocked
     * check, so the same requestId and body are sent again.
     */
    private void verifyOriginal(){refreshPending();HistoryPendingStore.Frozen replayed=pending;if(replayed==null){render();return;}long serial=life.generation;String ledger=vehicle;activeDialog=new AlertDialog.Builder(this).setTitle("Ověřit původní zápis?").setMessage("Znovu odešlete pouze původní schválený požadavek "+replayed.op+" se stejným UUID "+replayed.requestId+" a beze změny těla. Pokud dříve nedorazil, může tím být dokončen. Serverová idempotence musí zajistit jedinou mutaci; nejde o nové zadání. Nic se neopakuje automaticky.").setNegativeButton("Zrušit",null).setPositiveButton("Odeslat původní požadavek",(dialog,which)->{if(current(serial,ledger)){activeDialog=null;sendSnapshot(replayed.body,true,true,result->{loaded=false;message="Původní zápis potvrzen. Obnovte historii pro aktuální údaje.";});}}).show();}
    /**
     * Standard themed label with 4dp vertical padding, used for every text line on the page and in
     * the dialogs.
     */
    private TextView text(String value,int size){TextView view=new TextView(this);view.setText(value);view.setTextSize(size);view.setTextColor(DriveTheme.TEXT);DriveTheme.font(view,false);view.setPadding(0,DriveTheme.dp(this,4),0,DriveTheme.dp(this,4));return view;}
    /**
     * The enabled state only reflects busy/exportPending at render time. The click handler checks
     * them and the binding again because state can change before the next render.
     */
    private Button button(String label, Runnable action) { Button value = new Button(this); value.setText(label); DriveTheme.button(value,false); value.setEnabled(!busy && !exportPending); value.setOnClickListener(click->{ if(!busy&&!exportPending&&bound()) action.run(); }); return value; }
    /**
     * Rebuilds the whole page on every call. The header, tabs and refresh and catalog buttons come
     * first, then the selected book, the month filter and pending-write warnings. It stops early
     * when no book is selected, nothing is loaded, or the settings tab is open. For lists it draws
     * at most 50 cards. Catalog buttons are forced enabled and only check foreground and binding,
     * so a book can be switched even while busy. A non-manual record with a null endAt is shown as
     * open and gets no edit button.
     */
    private void render(){if(life.destroyed||isFinishing())return;if(!bound()){finish();return;}refreshPending();LinearLayout page=DriveTheme.plain(this);page.setBackgroundColor(DriveTheme.BG);page.setOnApplyWindowInsetsListener((view,insets)->{view.setPadding(insets.getSystemWindowInsetLeft(),insets.getSystemWindowInsetTop(),insets.getSystemWindowInsetRight(),insets.getSystemWindowInsetBottom());return insets;});page.addView(DriveTheme.brand(this));page.addView(button("Zpět",this::finish));page.addView(text("Historie a náklady",24));LinearLayout tabs=new LinearLayout(this);String[]names={"Nabíjení","Jízdy","PHM","Nastavení"};for(int index=0;index<4;index++){int selected=index;Button button=button(names[index],()->{tab=selected;render();});button.setTextSize(11);button.setTextColor(tab==index?DriveTheme.MINT:DriveTheme.MUTED);tabs.addView(button,new LinearLayout.LayoutParams(0,LinearLayout.LayoutParams.WRAP_CONTENT,1));}page.addView(tabs);ScrollView scroll=new ScrollView(this);root=DriveTheme.plain(this);int padding=DriveTheme.dp(this,16);root.setPadding(padding,padding,padding,padding);scroll.addView(root);page.addView(scroll,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,0,1));setContentView(page);root.addView(text(message,13));root.addView(button("Obnovit historii",this::load));if(!vehicle.isEmpty()){HistoryLedger current=null;for(HistoryLedger item:catalog)if(item.id.equals(vehicle))current=item;root.addView(text(current==null?"Historická kniha · ID "+vehicle:current.label(),16));}root.addView(button("Načíst katalog historických knih",this::loadCatalog));if(catalogLoaded){root.addView(text("Katalog obsahuje pouze serverem ověřené knihy. Archiv je údaj serveru o posledním známém stavu, nikoli potvrzení aktuálního vlastnictví či propojení. Výběr nemění ovládací vozidlo.",13));for(HistoryLedger item:catalog){Button choice=button(item.label(),()->selectLedger(item));choice.setEnabled(true);choice.setOnClickListener(click->{if(life.foreground&&bound())selectLedger(item);});root.addView(choice);}}if(vehicle.isEmpty()){if(catalogLoaded&&catalog.isEmpty())root.addView(text("Žádná dostupná historie. Můžete se vrátit zpět.",16));return;}EditText monthField=field(root,"Měsíc YYYY-MM (prázdné = vše)",month);root.addView(button("Použít měsíc",()->{try{month=HistoryFormat.month(monthField.getText().toString());loaded=false;load();}catch(Exception invalid){error(invalid.getMessage());}}));if(pendingUnavailable)root.addView(text("Šifrovaný stav původního zápisu není dostupný. Nové zápisy jsou z bezpečnostních důvodů blokovány; historii lze číst. Původní stav nemažeme.",13));if(pending!=null){root.addView(text("Původní zápis může být uložený nebo stále probíhat. Nové zápisy do této knihy jsou blokovány i po obnovení seznamu. Žádné automatické opakování.",13));root.addView(button("Ověřit původní zápis",this::verifyOriginal));}if(!loaded)return;if(tab==3){settings();return;}root.addView(button(tab==0?"Přidat nabíjení":tab==1?"Přidat jízdu":"Přidat tankování",()->{if(tab==2)editFuel(null);else edit(null);}));root.addView(button("Export CSV / PDF",this::export));if(tab==0)root.addView(text("Energie přidaná do baterie, ne odběr ze sítě; nezahrnuje ztráty ani poplatky.",13));else if(tab==1)root.addView(text("Kniha jízd: řidiče, účel, odkud a kam doplňte ručně. GPS ani daňovou správnost neodvozujeme. PHM je pouze benchmark podle ručních předpokladů; náklady nabíjení nerozdělujeme mezi jízdy.",13));else root.addView(text("PHM: ruční tankování referenčního spalovacího vozidla, nikoli spotřeba benzínu Teslou.",13));JSONArray values=data.optJSONArray(tab==0?"charges":tab==1?"trips":"fuel");if(values==null||values.length()==0){root.addView(text("Zatím žádné záznamy.",16));return;}for(int i=0;i<Math.min(50,values.length());i++){JSONObject item=values.optJSONObject(i);if(item==null)continue;LinearLayout card=DriveTheme.plain(this);DriveTheme.panel(card);LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);params.topMargin=DriveTheme.dp(this,10);root.addView(card,params);if(tab==2){card.addView(text(HistoryFormat.dateLabel(item.opt("at")),15));card.addView(text(HistoryFormat.number(item.opt("liters")," l","Litry neznámé")+" · "+HistoryFormat.number(item.opt("totalCost")," CZK","Cena neznámá"),20));card.addView(text(HistoryFormat.number(item.opt("pricePerLiter")," CZK/l","Cena/l neznámá")+"\n"+label(item,"fuelType")+" · "+label(item,"station")+"\nReferenční vozidlo: "+label(item,"referenceVehicle")+"\n"+label(item,"note"),14));card.addView(text(HistoryFormat.provenance(item.optString("source"),"manual"),12));if(item.optLong("id",0)>0)card.addView(button("Upravit",()->editFuel(item)));}else{card.addView(text(HistoryFormat.dateLabel(item.opt("startAt"))+" → "+HistoryFormat.dateLabel(item.opt("endAt")),15));if(tab==0){card.addView(text(HistoryFormat.number(item.opt("energyKwh")," kWh","Energie neznámá"),20));card.addView(text(HistoryFormat.number(item.opt("cost")," CZK","Cena neznámá"),18));card.addView(text(HistoryFormat.number(item.opt("ratePerKwh")," CZK/kWh","Tarif neznámý"),13));}else{card.addView(text(HistoryFormat.number(item.opt("distanceKm")," km","Vzdálenost neznámá"),20));card.addView(text("Řidič: "+label(item,"driver")+"\nÚčel: "+label(item,"purpose")+"\nOdkud: "+label(item,"from")+"\nKam: "+label(item,"to"),14));card.addView(text("Tachometr: "+HistoryFormat.number(item.opt("odometerStartKm")," km","neznámý")+" → "+HistoryFormat.number(item.opt("odometerEndKm")," km","neznámý"),13));}card.addView(text(HistoryFormat.provenance(item.optString("source"),item.optString("quality")),12));if(tab==0)card.addView(text("SOC: "+HistoryFormat.number(item.opt("startSoc")," %","neznámé")+" → "+HistoryFormat.number(item.opt("endSoc")," %","neznámé")+" · "+label(item,"tariff"),12));else card.addView(text("Elektřina: "+HistoryFormat.number(item.opt("electricityCost")," CZK","neznámá")+"\nPHM benchmark: "+HistoryFormat.number(item.opt("fuelEquivalentCost")," CZK","neznámý")+"\nRozdíl: "+HistoryFormat.number(item.opt("saving")," CZK","neznámý"),13));boolean automatic=!"manual".equals(item.optString("source"))&&item.isNull("endAt");if(automatic)card.addView(text("Otevřený záznam: neupravujte probíhající transakci.",13));else if(item.optLong("id",0)>0)card.addView(button("Upravit",()->edit(item)));}}}
    /**
     * Null, missing or empty values all show the "Nedoplněno" placeholder.
     */
    private String label(JSONObject item,String name){String value=item.isNull(name)?"":item.optString(name,"");return value.isEmpty()?"Nedoplněno":value;}
    /**
     * Errors are dropped when the activity is destroyed or not in the foreground, so a late
     * failure cannot open a dialog over another screen.
     */
    private void error(String value){if(life.destroyed||!life.foreground)return;activeDialog=new AlertDialog.Builder(this).setMessage(value).setPositiveButton("Zavřít",null).show();}
    /**
     * Saving is disabled because render recreates every field from the given value. Automatic
     * restore of typed text would otherwise fight with it.
     */
    private EditText field(LinearLayout layout,String hint,String value){layout.addView(text(hint,13));EditText view=new EditText(this);DriveTheme.input(view);view.setSingleLine(true);view.setText(value);view.setSaveEnabled(false);layout.addView(view);return view;}
    /**
     * Prefills an edit field: a null item or JSON null gives an empty string, and anything else is
     * its String.valueOf form.
     */
    private String value(JSONObject item,String name){return item==null||item.isNull(name)?"":String.valueOf(item.opt(name));}
    /**
     * The date picker starts at today in HistoryFormat.ZONE, then opens a 24-hour time picker at
     * 12:00. The picker's zero-based month is shifted up by one, so monthIndex 2 is written as
     * "03" in "yyyy-MM-dd HH:mm".
     */
    private EditText dateField(LinearLayout layout,String hint,String value){EditText view=field(layout,hint+" (Praha, prázdné = neznámé)",value);view.setHint("yyyy-MM-dd HH:mm");layout.addView(button("Vybrat "+hint.toLowerCase(Locale.ROOT),()->{LocalDate day=LocalDate.now(HistoryFormat.ZONE);new DatePickerDialog(this,(picker,year,monthIndex,date)->new TimePickerDialog(this,(timePicker,hour,minute)->view.setText(String.format(Locale.ROOT,"%04d-%02d-%02d %02d:%02d",year,monthIndex+1,date,hour,minute)),12,0,true).show(),day.getYear(),day.getMonthValue()-1,day.getDayOfMonth()).show();}));return view;}

    /**
     * The upper bound is given as a string and passed to HistoryFormat.decimal with the scale and
     * the optional flag. Every caller here uses scale 4.
     */
    private BigDecimal numeric(EditText view,String maximum,int scale,boolean optional){return HistoryFormat.decimal(view.getText().toString(),new BigDecimal(maximum),scale,optional);}
    // An unchanged date text keeps the original stored timestamp instead of the minute-rounded parsed value.
    private Long dateValue(EditText view,JSONObject item,String key){String text=view.getText().toString();if(item!=null&&item.opt(key)instanceof Number&&text.equals(HistoryFormat.entry(item.opt(key))))return ((Number)item.opt(key)).longValue();return HistoryFormat.date(text);}
    /**
     * org.json drops a key when it is put with a Java null, so JSONObject.NULL keeps an explicit
     * null field in the request.
     */
    private Object nullable(Object value){return value==null?JSONObject.NULL:value;}
    /**
     * Selects the entry equal to current. When nothing matches, for example an empty value, the
     * spinner stays on the first entry. Only the closed view is restyled, and dropdown rows use
     * the platform layout.
     */
    private Spinner choice(LinearLayout layout,String label,String[]values,String current){layout.addView(text(label,13));Spinner view=new Spinner(this);ArrayAdapter<String>adapter=new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item,values){@Override public View getView(int position,View reused,ViewGroup parent){TextView rendered=(TextView)super.getView(position,reused,parent);DriveTheme.input(rendered);return rendered;}};adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);view.setAdapter(adapter);DriveTheme.picker(view);for(int i=0;i<values.length;i++)if(values[i].equals(current))view.setSelection(i);layout.addView(view);return view;}
    /**
     * The form is checked against writesBlocked before it opens, and the book, generation and
     * charge/trip mode are captured at that point. The positive button listener is set in onShow
     * so that a validation error keeps the dialog open and shows its message in the status line.
     * Values are validated in this order: dates, then measure, then the type-specific fields.
     * Energy is optional for charges, while distance is required for trips. The op becomes add_ or
     * update_ plus charge or trip. A fresh requestId is generated for each submit, and the dialog
     * closes before send starts.
     */
    private void edit(JSONObject item){if(writesBlocked()){error("Nejprve použijte Ověřit původní zápis. Obnova seznamu blokaci neruší.");return;}long serial=life.generation;String ledger=vehicle;boolean charge=tab==0;LinearLayout panel=DriveTheme.plain(this);int padding=DriveTheme.dp(this,16);panel.setPadding(padding,padding,padding,padding);panel.setBackgroundColor(DriveTheme.PANEL);if(item!=null&&!"manual".equals(item.optString("source")))panel.addView(text("Oprava automatického záznamu jej označí jako ručně opravený. Časy jsou hranice vzorkování, nikoli ověřený přesný začátek a konec. Otevřené transakce neopravujte.",13));EditText start=dateField(panel,"Začátek",item==null?"":HistoryFormat.entry(item.opt("startAt")));EditText end=dateField(panel,"Konec",item==null?"":HistoryFormat.entry(item.opt("endAt")));EditText energy=field(panel,charge?"Energie (kWh, 0 až 1000, prázdné = neznámá)":"Vzdálenost (km, 0 až 100000)",value(item,charge?"energyKwh":"distanceKm"));EditText rate=charge?field(panel,"Tarif CZK/kWh (neznámý = prázdné)",value(item,"ratePerKwh")):null;EditText driver=charge?null:field(panel,"Řidič (max. 120 znaků)",value(item,"driver"));EditText purpose=charge?null:field(panel,"Účel (max. 500 znaků)",value(item,"purpose"));EditText from=charge?null:field(panel,"Odkud (max. 190 znaků)",value(item,"from"));EditText to=charge?null:field(panel,"Kam (max. 190 znaků)",value(item,"to"));EditText odometerStart=charge?null:field(panel,"Tachometr začátek (km, nepovinné)",value(item,"odometerStartKm"));EditText odometerEnd=charge?null:field(panel,"Tachometr konec (km, nepovinné)",value(item,"odometerEndKm"));EditText socStart=charge?field(panel,"SOC začátek (0 až 100, nepovinné)",value(item,"startSoc")):null;EditText socEnd=charge?field(panel,"SOC konec (0 až 100, nepovinné)",value(item,"endSoc")):null;Spinner tariff=charge?choice(panel,"Tarif",new String[]{"custom","home","ac","dc"},value(item,"tariff")):null;EditText tripEnergy=charge?null:field(panel,"Energie jízdy kWh (prázdné = neznámá)",value(item,"energyKwh"));EditText tripRate=charge?null:field(panel,"Tarif jízdy CZK/kWh (prázdné = neznámý)",value(item,"ratePerKwh"));TextView status=text("Čísla: čárka nebo tečka. Neznámé časy ponechte prázdné.",13);panel.addView(status);ScrollView scroll=new ScrollView(this);scroll.addView(panel);AlertDialog dialog=new AlertDialog.Builder(this).setTitle(item==null?"Nový záznam":"Upravit záznam").setView(scroll).setNegativeButton("Zrušit",null).setPositiveButton("Uložit",null).create();activeDialog=dialog;dialog.setOnShowListener(ignored->dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(click->{if(busy||!current(serial,ledger))return;try{Long beginning=dateValue(start,item,"startAt"),finish=dateValue(end,item,"endAt");HistoryFormat.dates(beginning,finish);JSONObject request=body((item==null?"add_":"update_")+(charge?"charge":"trip"));request.put("startAt",nullable(beginning));request.put("endAt",nullable(finish));BigDecimal measure=numeric(energy,charge?"1000":"100000",4,charge);request.put(charge?"energyKwh":"distanceKm",nullable(measure));if(charge){request.put("ratePerKwh",nullable(numeric(rate,"10000",4,true)));request.put("currency","CZK");request.put("startSoc",nullable(HistoryFormat.soc(socStart.getText().toString())));request.put("endSoc",nullable(HistoryFormat.soc(socEnd.getText().toString())));request.put("tariff",tariff.getSelectedItem().toString());}else{request.put("driver",HistoryFormat.text(driver.getText().toString(),120));request.put("purpose",HistoryFormat.text(purpose.getText().toString(),500));request.put("from",HistoryFormat.text(from.getText().toString(),190));request.put("to",HistoryFormat.text(to.getText().toString(),190));BigDecimal odometerBegin=numeric(odometerStart,"20000000",4,true),odometerStop=numeric(odometerEnd,"20000000",4,true);HistoryFormat.odometers(odometerBegin,odometerStop,measure);request.put("odometerStartKm",nullable(odometerBegin));request.put("odometerEndKm",nullable(odometerStop));request.put("energyKwh",nullable(numeric(tripEnergy,"1000",4,true)));request.put("ratePerKwh",nullable(numeric(tripRate,"10000",4,true)));}if(item!=null)request.put("recordId",item.getLong("id"));request.put("requestId",UUID.randomUUID().toString());dialog.dismiss();activeDialog=null;send(request,true,result->{loaded=false;message="Uloženo. Obnovte historii pro aktuální údaje.";});}catch(Exception invalid){status.setText(invalid instanceof IllegalArgumentException?invalid.getMessage():"Záznam nelze odeslat. Zkontrolujte pole.");}}));dialog.show();}

    /**
     * Builds the settings form below the header. The current[0] array records whether automatic
     * history is confirmed: ticking the box unticks it and opens a dialog, and confirming sets
     * current[0] before ticking it again, so the listener returns at once. Saving requires both
     * the tick and current[0]. A saved response replaces data entirely and is treated as loaded.
     * Save also rechecks the captured generation and book and the pending-write block.
     */
    private void settings(){long serial=life.generation;String ledger=vehicle;JSONObject config=data.optJSONObject("settings");if(config==null)config=new JSONObject();root.addView(text("Automatická historie je ve výchozím stavu vypnutá. Mobil sám nevzorkuje vozidlo. Pokud je dostupná Fleet Telemetry, data proudí přímo z auta na zabezpečený server; jinak zůstává serverový polling.",14));JSONObject telemetry=data.optJSONObject("telemetry");if(telemetry!=null){String state=telemetry.isNull("synced")?"neověřena":telemetry.optBoolean("synced")?"synchronizována":"čeká na vozidlo";root.addView(text("Fleet Telemetry: "+telemetryStatus(telemetry.optString("status","inactive"))+" · synchronizace "+state+" · příjem "+(telemetry.optBoolean("routeEnabled",false)?"aktivní":"vypnutý"),14));String error=telemetry.optString("lastErrorCode","");if(!error.isEmpty())root.addView(text("Bezpečný kód poslední chyby: "+error,12));if(telemetry.optBoolean("available",false))root.addView(button("Ověřit stav Fleet Telemetry",this::refreshTelemetry));else root.addView(text("Řídicí spojení Fleet Telemetry zatím není na serveru nakonfigurováno.",12));}CheckBox enabled=new CheckBox(this);enabled.setText("Plánovat automatickou historii");enabled.setTextColor(DriveTheme.TEXT);enabled.setButtonTintList(ColorStateList.valueOf(DriveTheme.MINT));enabled.setChecked(config.optBoolean("enabled",false));enabled.setEnabled(!busy);root.addView(enabled);boolean[]current={config.optBoolean("enabled",false)};enabled.setOnCheckedChangeListener((view,value)->{if(!value){current[0]=false;return;}if(current[0])return;enabled.setChecked(false);activeDialog=new AlertDialog.Builder(this).setTitle("Povolit automatickou historii?").setMessage("Server se pokusí nastavit Tesla Fleet Telemetry bez GPS. Pokud řídicí spojení ještě není dostupné, použije stávající polling. Auto se neprobouzí příkazem wake. Krátké jízdy mohou mít mezery a hranice záznamů jsou odhady. GPS, trasu, řidiče ani účel automaticky nezjišťujeme.").setNegativeButton("Zrušit",null).setPositiveButton("Rozumím, povolit",(dialog,choice)->{current[0]=true;enabled.setChecked(true);}).show();});EditText rate=field(root,"Budoucí tarif CZK/kWh (prázdné = neznámý)",value(config,"ratePerKwh"));EditText interval=field(root,"Interval 5 až 1440 minut",String.valueOf(config.optInt("pollMinutes",15)));EditText homeRate=field(root,"Domácí CZK/kWh (neznámé = prázdné)",value(config,"homeRatePerKwh"));EditText acRate=field(root,"AC CZK/kWh (neznámé = prázdné)",value(config,"acRatePerKwh"));EditText dcRate=field(root,"DC CZK/kWh (neznámé = prázdné)",value(config,"dcRatePerKwh"));Spinner activeTariff=choice(root,"Aktivní tarif: custom = vlastní, home = domácí",new String[]{"custom","home","ac","dc"},value(config,"activeTariff"));Spinner fuel=choice(root,"PHM referenčního vozidla: petrol = benzín, diesel = nafta",new String[]{"petrol","diesel"},value(config,"fuelType"));EditText consumption=field(root,"Ruční předpoklad spotřeby l/100 km (0 až 100, prázdné = neznámé)",value(config,"fuelConsumptionL100"));EditText fuelPrice=field(root,"Ruční předpoklad ceny CZK/l (0 až 10000, prázdné = neznámé)",value(config,"fuelPricePerLiter"));root.addView(text("Benchmark = km × l/100 km × CZK/l. Rozdíl vůči elektřině pouze při známé energii a tarifu konkrétní jízdy. Nejde o skutečnou spotřebu PHM Teslou ani rozúčtování nabíjení.",13));root.addView(text("Změna tarifu nepřepočítá ceny starých záznamů. Jejich uložené tarify zůstávají zachované; oprava je možná jednotlivě.",13));TextView status=text("",13);root.addView(status);root.addView(button("Uložit nastavení",()->{if(!current(serial,ledger))return;if(writesBlocked()){error("Nejprve použijte Ověřit původní zápis. Obnova seznamu blokaci neruší.");return;}try{JSONObject request=body("settings");request.put("enabled",enabled.isChecked()&&current[0]);request.put("ratePerKwh",nullable(numeric(rate,"10000",4,true)));request.put("homeRatePerKwh",nullable(numeric(homeRate,"10000",4,true)));request.put("acRatePerKwh",nullable(numeric(acRate,"10000",4,true)));request.put("dcRatePerKwh",nullable(numeric(dcRate,"10000",4,true)));request.put("activeTariff",activeTariff.getSelectedItem().toString());request.put("fuelType",fuel.getSelectedItem().toString());request.put("fuelConsumptionL100",nullable(numeric(consumption,"100",4,true)));request.put("fuelPricePerLiter",nullable(numeric(fuelPrice,"10000",4,true)));request.put("currency","CZK");request.put("pollMinutes",HistoryFormat.interval(interval.getText().toString()));request.put("requestId",UUID.randomUUID().toString());send(request,true,result->{data=result;loaded=true;message="Nastavení uloženo. Stav Fleet Telemetry je uveden níže.";});}catch(Exception invalid){status.setText(invalid instanceof IllegalArgumentException?invalid.getMessage():"Nastavení nelze odeslat.");}}));}

    /**
     * Server status strings are mapped to Czech labels. Any unknown or missing value shows as
     * inactive.
     */
    private String telemetryStatus(String value){if("synced".equals(value))return"aktivní";if("pending".equals(value)||"applying".equals(value))return"čeká na potvrzení";if("disable_pending".equals(value))return"příjem vypnut, odstranění čeká";if("error".equals(value))return"chyba konfigurace";return"neaktivní";}
    /**
     * Only the telemetry object inside data is replaced. A response without it throws in the
     * callback and shows the invalid-response message.
     */
    private void refreshTelemetry(){try{send(body("telemetry_status"),false,result->{JSONObject telemetry=result.getJSONObject("telemetry");data.put("telemetry",telemetry);message="Stav Fleet Telemetry byl ověřen u Tesly.";});}catch(Exception unavailable){error("Stav Fleet Telemetry nelze ověřit.");}}
    /**
     * The export type follows the open list tab. The settings tab never shows this button, so tab
     * 3 does not occur here. Both format buttons recheck the generation and book captured when the
     * dialog opened.
     */
    private void export(){long serial=life.generation;String ledger=vehicle;String type=tab==0?"charges":tab==1?"trips":"fuel";activeDialog=new AlertDialog.Builder(this).setTitle("Export: "+(month.isEmpty()?"vše":month)).setMessage("CSV i PDF použijí stejný serverový dataset, nejvýše 2000 záznamů, nikoli jen 50 na obrazovce. PDF je podklad, dlouhé buňky jsou zkrácené; úplné texty jsou v CSV. Osobní údaje uložíte pouze do vybraného dokumentu.").setNegativeButton("Zrušit",null).setNeutralButton("CSV",(dialog,choice)->{if(current(serial,ledger))chooseExport(type,false);}).setPositiveButton("PDF",(dialog,choice)->{if(current(serial,ledger))chooseExport(type,true);}).show();}
    /**
     * The body and book are stored before the picker starts, and the request code is advanced for
     * each export. Any failure while preparing resets the export state so that buttons work again.
     */
    private void chooseExport(String type,boolean pdf){try{JSONObject request=body("export");request.put("type",type);if(!month.isEmpty())request.put("month",month);exportBody=request.toString();exportPdf=pdf;exportLedger=vehicle;Intent intent=new Intent(Intent.ACTION_CREATE_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION).setType(pdf?"application/pdf":"text/csv").putExtra(Intent.EXTRA_TITLE,HistoryFormat.filename(type,month,pdf));activeDialog=null;exportPending=true;exportRequest=nextExportRequest++;startActivityForResult(intent,exportRequest);}catch(Exception unavailable){exportPending=false;exportRequest=-1;exportBody=null;error("Export nelze připravit.");}}
    /**
     * Results with other request codes, or for another book, are ignored by
     * HistoryLedger.exportResult. Cancellation, an unbound session, a non-content URI or a missing
     * write grant clear the body. A valid target is handed to life and written now, or from
     * onResume if the screen is not yet in the foreground.
     */
    @Override protected void onActivityResult(int requestCode,int result,Intent data){super.onActivityResult(requestCode,result,data);if(!HistoryLedger.exportResult(requestCode,exportRequest,exportLedger,vehicle))return;exportRequest=-1;exportPending=false;if(result!=RESULT_OK||data==null||data.getData()==null||!bound()||exportBody==null){exportBody=null;message="Export zrušen.";return;}if(!"content".equals(data.getData().getScheme())||(data.getFlags()&Intent.FLAG_GRANT_WRITE_URI_PERMISSION)==0){exportBody=null;message="Neplatný cíl nebo chybí oprávnění k zápisu.";return;}life.target(data.getData());if(life.foreground)writeExport();}

    /**
     * The target and body are taken once and cleared, so a second call does nothing. The worker
     * checks the request scope again, validates the server filename, and for CSV parses the text
     * before converting it. Output is opened in "wt" mode, which truncates the file, and written
     * in 4096-byte chunks with a current check before each chunk. A 10000-byte file is written as
     * 4096, 4096 and 1808 bytes.
     */
    private void writeExport(){Uri target=life.takeTarget();String body=exportBody;exportBody=null;boolean pdf=exportPdf;long serial=life.generation;String ledger=exportLedger;exportLedger="";if(target==null||body==null||!current(serial,ledger))return;busy=true;message="Připravuji export (nejvýše 2000 záznamů)…";render();worker.execute(()->{try{if(!current(serial,ledger))return;JSONObject request=new JSONObject(body);if(!HistoryLedger.bodyScope(request.optString("op"),request.has("id"),request.optString("id"),ledger))throw new Exception();JSONObject response=SeldavikClient.history(this,token,request);if(!current(serial,ledger))return;if(!response.optBoolean("success",false))throw new Exception();HistoryFormat.serverFilename(response.getString("filename"));String csv=response.getString("csv");if(!pdf)HistoryFormat.parseCsv(csv);byte[] bytes=pdf?HistoryPdf.create(csv,request.getString("type"),request.optString("month")):HistoryFormat.csv(csv);if(!current(serial,ledger))return;try(OutputStream output=getContentResolver().openOutputStream(target,"wt")){if(output==null||!current(serial,ledger))throw new Exception();for(int offset=0;offset<bytes.length;offset+=4096){if(!current(serial,ledger))throw new Exception();output.write(bytes,offset,Math.min(4096,bytes.length-offset));}}runOnUiThread(()->{if(!current(serial,ledger))return;busy=false;message="Export uložen do vybraného dokumentu.";render();});}catch(SeldavikClient.AuthError authExpired){runOnUiThread(()->{synchronized(Store.class){if(!current(serial,ledger))return;Store.clearSeldavik(this);error("Přihlášení vypršelo.");finish();}});}catch(Exception unavailable){runOnUiThread(()->{if(!current(serial,ledger))return;busy=false;message="Export se nepodařilo uložit. Cílový dokument může být prázdný nebo neúplný; žádný zápis se automaticky neopakuje.";
// After a failure the page is redrawn with the warning and busy cleared, so the user can start a
// new export by hand.
render();});}});}

    /**
     * Like edit, the dialog opens only when writes are not blocked, and it validates inside its
     * own click handler. Liters and price per liter are required (optional=false), while the time
     * may be null. The op becomes add_fuel or update_fuel, each submit gets a new requestId, and
     * the dialog closes before send.
     */
    private void editFuel(JSONObject item){if(writesBlocked()){error("Nejprve použijte Ověřit původní zápis. Obnova seznamu blokaci neruší.");return;}long serial=life.generation;String ledger=vehicle;LinearLayout panel=DriveTheme.plain(this);DriveTheme.panel(panel);panel.addView(text("Ruční tankování referenčního spalovacího vozidla, nikoli Tesly.",13));EditText at=dateField(panel,"Čas tankování",item==null?"":HistoryFormat.entry(item.opt("at")));Spinner fuel=choice(panel,"petrol = benzín, diesel = nafta",new String[]{"petrol","diesel"},value(item,"fuelType"));EditText liters=field(panel,"Litry (0 až 1000)",value(item,"liters"));EditText price=field(panel,"Cena CZK/l (0 až 10000)",value(item,"pricePerLiter"));EditText station=field(panel,"Stanice (max. 190 znaků)",value(item,"station"));EditText referenceVehicle=field(panel,"Referenční vozidlo (max. 120 znaků)",value(item,"referenceVehicle"));EditText note=field(panel,"Poznámka (max. 500 znaků)",value(item,"note"));TextView status=text("",13);panel.addView(status);ScrollView scroll=new ScrollView(this);scroll.addView(panel);AlertDialog dialog=new AlertDialog.Builder(this).setTitle("Tankování PHM").setView(scroll).setNegativeButton("Zrušit",null).setPositiveButton("Uložit",null).create();activeDialog=dialog;dialog.setOnShowListener(ignored->dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(click->{try{if(busy||!current(serial,ledger))return;JSONObject request=body(item==null?"add_fuel":"update_fuel");request.put("at",nullable(dateValue(at,item,"at")));request.put("fuelType",fuel.getSelectedItem().toString());request.put("liters",numeric(liters,"1000",4,false));request.put("pricePerLiter",numeric(price,"10000",4,false));request.put("station",HistoryFormat.text(station.getText().toString(),190));request.put("referenceVehicle",HistoryFormat.text(referenceVehicle.getText().toString(),120));request.put("note",HistoryFormat.text(note.getText().toString(),500));if(item!=null)request.put("recordId",item.getLong("id"));request.put("requestId",UUID.randomUUID().toString());dialog.dismiss();activeDialog=null;send(request,true,result->{loaded=false;message="Uloženo. Obnovte historii.";});}catch(Exception invalid){status.setText(invalid instanceof IllegalArgumentException?invalid.getMessage():"Zkontrolujte pole tankování.");}}));dialog.show();}
}
