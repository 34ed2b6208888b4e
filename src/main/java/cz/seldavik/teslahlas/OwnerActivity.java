package cz.seldavik.teslahlas;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;
import android.content.ActivityNotFoundException;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.InsetDrawable;
import android.text.InputFilter;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Switch;
import java.text.DateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import org.json.JSONException;

public final class OwnerActivity extends Activity {
    private static final String PRIVACY_URL = "https://www.vendor.example/drive/privacy.php";
    private static final String PRIVACY_SUMMARY =
            "Komunikace s jiným uživatelem je dostupná pouze po zadání jeho celého přesného telefonního čísla a začíná žádostí. Obsah může zahrnovat text, fotografii, hlasovou zprávu a internetový hovor.\n\nAplikaci ani infotainment za jízdy neobsluhujte. Odvedení pozornosti může způsobit nevěnování se řízení, ztrátu kontroly nad vozidlem, nehodu, škodu, zranění nebo smrt. Službu používejte jen v bezpečně odstaveném vozidle a dodržujte právní předpisy.\n\nVýsledek každého pokusu o ovládání fyzicky ověřte u vozidla. Služba nezaručuje doručení komunikace, spojení hovoru ani provedení příkazu; při nejasném stavu akci automaticky neopakujte.";
    private static final int BG = 0xFF101917, CARD = 0xFF172221, TEXT = 0xFFEDF5F2, MUTED = 0xFF96A7A5, ACCENT=0xFF9AF4D3;
    /**
     * Shown in the selection-required card, and set as the status whenever refresh finds that the
     * stored vehicle choice no longer fits the loaded roster.
     */
    private static final String VEHICLE_SELECTION_MESSAGE="Vybrané vozidlo již není k dispozici. Zvolte prosím vozidlo ze seznamu.";
    /**
     * Runs each run() task and the terms-acceptance request one after another on a single thread,
     * so server work started here never overlaps on this executor.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private LinearLayout root, conversationView; private ScrollView scroll;
    private TextView transcriptView, voiceStatusView, speechStatusView; private Button localMicrophoneView, cloudMicrophoneView;
    private AlertDialog termsDialog;
    /**
     * busy is true from the start of run() until its continuation posts back to the UI thread;
     * buttons built while it is set are disabled, and run() itself ignores calls made during that
     * time. vehicles holds only roster entries with a usable ID, and detail holds the last vehicle
     * sample, replaced by refresh and loadVoiceData and emptied on each selection.
     */
    private boolean busy=false, connected=false; private String status="Přihlaste se účtem Seldavik."; private JSONArray vehicles=new JSONArray(); private JSONObject detail=new JSONObject();
    /**
     * selectedTab indexes the six tab names built in render, from 0 for the vehicle tab to 5 for
     * settings; manageConnection shows the connection cards and hides the vehicle tabs' content
     * until it is cleared.
     */
    private boolean manageConnection=false; private int selectedTab=0;
    /**
     * commandApiVersion is volatile because capable() also runs on the worker thread inside
     * vehicleAction's background step. selectedTemperature stays on the spinner grid of 16.0 to
     * 28.0 in 0.5 steps, where 22.0 is spinner index 12. awaitingTesla and awaitingVirtualKey make
     * the next onResume refresh once after the user returns from the external authorization page
     * or the key-adding app.
     */
    private boolean intentAvailable=false; private boolean textCloudConsent=false; private boolean awaitingClarification=false; private JSONArray conversation=new JSONArray(); private boolean voiceDetails=false; private volatile int commandApiVersion=0; private double selectedTemperature=22.0; private boolean awaitingTesla=false, awaitingVirtualKey=false, consentKnown=false, commandConsent=false;
    private String virtualKeyUrl="";
    /**
     * These are read on the worker thread during vehicleAction through capable() and
     * commandUncertain(), hence volatile. controlReport is the last readiness report; an empty
     * object means nothing is known, and capable() then falls back to a missing ready flag, which
     * reads as false.
     */
    private volatile boolean canWake=false, controlKnown=false, controlReady=false, uncertainCommand=false; private volatile JSONObject controlReport=new JSONObject();
    /**
     * Voice state mirrored into the views by updateVoicePanel. cloudPending covers the gap between
     * confirming a cloud recording and the recorder reporting that it started or stopped; while it
     * or cloudRecording is set, local listening is disabled and spoken answers are held back.
     */
    private LocalVoice localVoice; private CloudVoiceRecorder cloudVoice; private boolean voiceListening=false; private String voiceStatus="Stiskněte mikrofon a řekněte jeden příkaz."; private String lastTranscript=""; private boolean cloudRecording=false, cloudPending=false; private boolean speechAvailable=false, eventApiAvailable=false;
    private volatile boolean foreground=false; private String speechReason="Stav API hlasu zatím není ověřený.";
    /**
     * Snapshot taken when a cloud recording is confirmed. uploadVoice copies these fields before
     * its background call, so a later recording that overwrites them cannot redirect an earlier
     * clip's transcript.
     */
    private String cloudRequestId="", cloudVehicleId="", cloudToken=""; private long cloudGeneration;
    /**
     * Separate executor for best-effort event reports, so they neither wait behind run() requests
     * nor set busy.
     */
    private final ExecutorService eventWorker=Executors.newSingleThreadExecutor();
    /**
     * Incremented on each change that must void pending work: a new intent, a vehicle change,
     * onStop, logout, disconnect, the demo and each new voice or unlock flow. Callbacks capture
     * the value and return when it has moved on; it is volatile because vehicleAction compares it
     * on the worker thread.
     */
    private volatile long voiceActionGeneration=0;
    private final UnlockPinDialog unlockPinDialog=new UnlockPinDialog();
    /**
     * Widget preparation waiting for consumeWidget. pendingWidgetGeneration is the generation seen
     * when the tap was accepted; after dropWidget it is -1 and the owner is empty, which
     * consumeWidget treats as nothing pending.
     */
    private String pendingWidgetOwner="", pendingWidgetVehicle=""; private long pendingWidgetGeneration=-1;
    /**
     * Cleared by rejectWidget so onCreate, onNewIntent and onResume skip their automatic refresh
     * after a refused widget link; the manual refresh buttons and a new vehicle choice set it back
     * to true.
     */
    private boolean allowIntentRefresh=true;
    /**
     * destroyedOwner is read on the worker thread under the Store lock in run()'s auth-error path.
     * widgetRefreshVehicle is the vehicle a widget asked the next refresh to load, and a non-empty
     * widgetUnavailableMessage makes render show only the widget error card.
     */
    private volatile boolean destroyedOwner=false; private String widgetRefreshVehicle="", widgetUnavailableMessage=""; private boolean requireVehicleSelection=false;
    /**
     * pendingDashboardPair holds a validated pairing token until promptDashboardPair can show its
     * dialog; unlockConfirmation keeps the open unlock confirmation so clearDialog can dismiss it.
     */
    private String pendingDashboardPair=""; private AlertDialog unlockConfirmation;

    /**
     * Appends view to layout at full width and content height, with the top margin given in dp.
     */
    private void add(LinearLayout layout,View view,int top){LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
        params.topMargin=dp(top);layout.addView(view,params);}
    /**
     * Builds a themed button that is disabled and drawn at half opacity when busy is set at build
     * time; since run() re-renders whenever busy changes, buttons follow busy only through render.
     */
    private Button button(String label,boolean primary,Runnable action){Button button=new Button(this);button.setText(label);DriveTheme.button(button,primary);
        button.setEnabled(!busy);button.setAlpha(busy?0.5F:1.0F);button.setOnClickListener(view->action.run());return button;}
    /**
     * Creates a themed panel and appends it to root, so it must only be called after render has
     * created the current root.
     */
    private LinearLayout card(){LinearLayout layout=DriveTheme.plain(this);DriveTheme.panel(layout);add(root,layout,12);return layout;}
    private int dp(int value){return DriveTheme.dp(this,value);}
    private GradientDrawable shape(int color){return DriveTheme.shape(this,color,14);}
    /**
     * Themed label with the size in sp and 3 dp of extra line spacing.
     */
    private TextView text(String value,int size,int color,boolean bold){TextView view=new TextView(this);view.setText(value);view.setTextColor(color);
        view.setTextSize(size);view.setLineSpacing(dp(3),1.0F);DriveTheme.font(view,bold);return view;}

    /**
     * Creates both voice sources first, because handleIntent cancels them, then handles the launch
     * intent and renders before any refresh starts.
     */
    @Override public void onCreate(Bundle s){
        super.onCreate(s);
        getWindow().setStatusBarColor(BG); getWindow().setNavigationBarColor(BG);
        localVoice=new LocalVoice(this,new LocalVoice.Listener(){
            // Local transcripts are acted on only while the screen is in the foreground; each one
            // gets a fresh random request ID used for event logging and as the server idempotency
            // key.
            @Override public void onTranscript(String text){if(!isDestroyed()&&foreground){
                lastTranscript=text;updateVoicePanel();handleVoice(text,"voice_local",UUID.randomUUID().toString());}}
            @Override public void onMessage(String value){if(isDestroyed())return;voiceStatus=value;updateVoicePanel();}
            @Override public void onListening(boolean value){voiceListening=value;if(!isDestroyed())updateVoicePanel();}});
        cloudVoice=new CloudVoiceRecorder(this,new CloudVoiceRecorder.Listener(){
            // Recorder callbacks clear cloudPending once the recorder reports back; onClip hands
            // the finished audio file to uploadVoice, which deletes it in every branch.
            @Override public void onRecording(boolean recording){cloudPending=false;cloudRecording=recording;updateVoicePanel();}
            @Override public void onMessage(String value){if(!cloudRecording)cloudPending=false;voiceStatus=value;updateVoicePanel();}
            @Override public void onClip(File clip){cloudPending=false;uploadVoice(clip);}});
        // On recreation with saved state, a widget action still on the intent is cleared so the
        // old tap is not handled again. The selection-required flag is read from preferences
        // whatever that condition gave, because only setAction belongs to the if.
        if(s!=null&&getIntent()!=null&&!WidgetSnapshotPolicy.action(getIntent().getAction()).isEmpty())
            getIntent().setAction(null);requireVehicleSelection=Store.prefs(this).getBoolean("seldavik_vehicle_selection_required",false);
        // A refresh starts only for a signed-in account that has accepted the terms, and only if
        // handleIntent did not refuse a widget link.
        handleIntent(getIntent()); render(); if(allowIntentRefresh&&Store.seldavikSignedIn(this)&&Store.driveTermsAccepted(this))refresh();}
    /**
     * setIntent makes getIntent return the new intent later; processing then follows the same
     * order as onCreate.
     */
    @Override protected void onNewIntent(Intent intent){super.onNewIntent(intent);setIntent(intent);
        handleIntent(intent);render();if(allowIntentRefresh&&Store.seldavikSignedIn(this)&&Store.driveTermsAccepted(this))refresh();}
    /**
     * foreground must be set before render and consumeWidget, which both check it. If the terms
     * still need consent, the blocking dialog is shown and nothing else in onResume runs.
     */
    @Override protected void onResume(){super.onResume();foreground=true;render();if(!ensureDriveTerms())return;
        // A return from the external authorization page or the key-adding app triggers one
        // refresh; after the key flow, connection management is opened so the user sees the new
        // setup state.
        consumeWidget();promptDashboardPair();if(allowIntentRefresh&&(awaitingTesla||awaitingVirtualKey)&&!busy&&Store.seldavikSignedIn(this)){
            if(awaitingVirtualKey)manageConnection=true; awaitingTesla=awaitingVirtualKey=false;refresh();}}

    /**
     * Forgets the queued widget preparation; consumeWidget then does nothing because the owner is
     * empty.
     */
    private void dropWidget(){pendingWidgetOwner="";pendingWidgetVehicle="";pendingWidgetGeneration=-1;}
    /**
     * Refuses a widget tap: stops the automatic refresh for this intent, sets the status and makes
     * render show the widget error card with the message.
     */
    private void rejectWidget(String message){dropWidget();allowIntentRefresh=false;widgetRefreshVehicle="";widgetUnavailableMessage=message;status=message;if(foreground)Toast.makeText(this,message,Toast.LENGTH_LONG).show();}
    /**
     * Each incoming intent starts clean: queued widget work is dropped, the generation moves on so
     * older callbacks stop, both voice sources are cancelled and any widget error is cleared.
     */
    private void handleIntent(Intent intent){dropWidget();voiceActionGeneration++;allowIntentRefresh=true;widgetRefreshVehicle="";widgetUnavailableMessage="";if(localVoice!=null)localVoice.cancel();if(cloudVoice!=null)cloudVoice.cancel();cloudPending=false;
        String widgetAction=WidgetSnapshotPolicy.action(intent==null?null:intent.getAction());
        // Widget branch. The extras are read once and then removed and the action cleared, so the
        // same intent cannot trigger the action a second time.
        if(!widgetAction.isEmpty()){String snapshotOwner=intent.getStringExtra("widget_owner");String snapshotVehicle=intent.getStringExtra("widget_vehicle");
            int widgetId=intent.getIntExtra("widget_id",-1);
            intent.removeExtra("widget_owner");intent.removeExtra("widget_vehicle");intent.removeExtra("widget_id");
            intent.setAction(null);
            // A busy screen refuses the tap instead of queueing it.
            if(busy){rejectWidget("Probíhá jiný požadavek. Po dokončení klepněte na widget znovu. Žádnou další akci neodesílám.");return;}
            // The widget ID must belong to the provider, and the owner and vehicle from the tap
            // must still match the stored snapshot; otherwise the tap is refused.
            if(!DriveWidgetProvider.instance(this,widgetId)||!WidgetSnapshotStore.matches(this,snapshotOwner,snapshotVehicle)){
                rejectWidget("Neplatný odkaz widgetu nebo neznámé vozidlo. Ručně načtěte auto a klepněte znovu. Žádnou akci neodesílám.");return;}
            // An accepted tap makes the next refresh target its vehicle and shows the vehicle tab.
            // Only the preparation action queues work, stamped with the generation just set so
            // consumeWidget can tell whether anything changed before it runs.
            widgetRefreshVehicle=snapshotVehicle;selectedTab=0; manageConnection=false;
            if(WidgetSnapshotPolicy.PREP.equals(widgetAction)){pendingWidgetOwner=snapshotOwner;pendingWidgetVehicle=snapshotVehicle;pendingWidgetGeneration=voiceActionGeneration;}
            return;}
        Uri data=intent==null?null:intent.getData();
        // Widget links are accepted only as actions. A seldavik-widget URI is always rejected and
        // triggers no refresh.
        if(data!=null&&"seldavik-widget".equals(data.getScheme())){
            rejectWidget("Odkaz widgetu už byl spotřebován nebo přerušen. Klepněte znovu; žádnou akci neodesílám.");return;}
        // Pairing link: scheme, host and path must match exactly. The data is removed from the
        // intent so a repeated delivery is not paired again; an invalid token leaves nothing
        // pending.
        if(data!=null&&"teslahlas".equals(data.getScheme())&&"seldavik".equals(data.getHost())&&"/pair".equals(data.getPath())){
            String token=dashboardPairToken(data);intent.setData(null);
            status=token.isEmpty()?"Párovací QR kód není platný.":
                    (Store.seldavikSignedIn(this)?"Ověřuji párování Tesla dashboardu…":"Nejprve se přihlaste do aplikace; po načtení účtu párování znovu ověřím.");
            if(!token.isEmpty())pendingDashboardPair=token;return;}
        // Return from the external authorization page; the following refresh asks the server for
        // the outcome of the stored flow.
        if(data!=null&&"teslahlas".equals(data.getScheme())&&"seldavik".equals(data.getHost())&&"/finished".equals(data.getPath())){
            awaitingTesla=false;manageConnection=false;status="Dokončuji propojení a načítám vozidla…";}}
    /**
     * Returns the pairing token or an empty string. User info, an explicit port or a fragment are
     * refused; the query must hold exactly one parameter, named token, with one value, and that
     * value must match the strict pattern of prefix p1, 32 lowercase hex digits and 43 URL-safe
     * characters. For example a query with token and a second parameter has two names and yields
     * an empty string; a parse failure also yields one.
     */
    private static String dashboardPairToken(Uri uri){if(uri==null||uri.getUserInfo()!=null||uri.getPort()!=-1||uri.getFragment()!=null)return "";
        try{Set<String> names=uri.getQueryParameterNames();List<String> values=uri.getQueryParameters("token");
            String token=names.size()==1&&names.contains("token")&&values.size()==1?values.get(0):"";
            return token!=null&&token.matches("p1\\.[a-f0-9]{32}\\.[A-Za-z0-9_-]{43}")?token:"";}
        catch(Exception invalid){return "";}}

    /**
     * Runs the queued widget preparation once the screen is idle and in the foreground; called
     * from onResume and at the end of a refresh. The queue is emptied before any outcome, so one
     * tap yields at most one attempt.
     */
    private void consumeWidget(){if(pendingWidgetOwner.isEmpty()||busy||!foreground)return;
        // Fresh means no generation change since the tap was accepted and the stored snapshot
        // still matches the tap's account and vehicle.
        boolean fresh=pendingWidgetGeneration==voiceActionGeneration&&WidgetSnapshotStore.matches(this,pendingWidgetOwner,pendingWidgetVehicle);dropWidget();
        if(!fresh){voiceAnswer("Účet nebo auto se změnilo. Klepněte na widget znovu. Žádnou akci neodesílám.");return;}
        // Preparation starts only if the account is connected and the loaded detail belongs to the
        // selected vehicle; otherwise the user is told to refresh, and the car is not woken.
        if(connected&&Store.prefs(this).getString("seldavik_vehicle_id","").equals(detail.optString("id",""))) winterPreparation();
        else voiceAnswer("Údaje auta nejsou dostupné. Ručně obnovte přehled a klepněte na widget znovu. Auto automaticky neprobouzím.");}

    /**
     * Shows the pairing confirmation once the account is signed in, idle and in the foreground.
     * Without a connected account and a usable, confirmed vehicle, the token stays pending and the
     * next refresh, which ends by calling this again, retries.
     */
    private void promptDashboardPair(){if(pendingDashboardPair.isEmpty()||busy||!foreground||!Store.seldavikSignedIn(this))return;
        String vehicleId=Store.prefs(this).getString("seldavik_vehicle_id","");
        if(!connected||!DriveFlow.usableVehicleId(vehicleId)||Store.prefs(this).getBoolean("seldavik_vehicle_selection_required",false)){
            status="Pro párování nejprve načtěte a vyberte vozidlo.";return;}
        // The token leaves the pending field before the dialog appears, so cancelling the dialog
        // discards it.
        String token=pendingDashboardPair;String vehicleName=Store.prefs(this).getString("seldavik_vehicle_name","Tesla");pendingDashboardPair="";
        new AlertDialog.Builder(this).setTitle("Přihlásit Tesla prohlížeč?")
                .setMessage("Vozidlo: "+vehicleName+"\n\nJednorázově přihlásíte právě čekající prohlížeč. QR kód neobsahuje heslo a po potvrzení jej nelze použít znovu.")
                .setNegativeButton("Zrušit",null).setPositiveButton("Potvrdit párování",(d,i)->{JSONObject[] r=new JSONObject[1];
                    // Approval runs through run(); the server reply lands in r[0], and its
                    // message, or a default, becomes the status and a toast.
                    run("Páruji Tesla dashboard",()->r[0]=SeldavikClient.approveDashboardPair(this,token,vehicleId),
                            ()->{status=r[0].optString("message","Tesla dashboard byl spárován.");Toast.makeText(this,status,Toast.LENGTH_LONG).show();});}).show();}

    /**
     * Starts maximum preconditioning for the widget and the controls button: it voids older voice
     * work, stops both voice sources and lets verifyVoiceAction fetch fresh readiness before the
     * confirmation dialog.
     */
    private void winterPreparation(){if(!foreground||busy)return;dropWidget();voiceActionGeneration++;
        if(localVoice!=null)localVoice.cancel();if(cloudVoice!=null)cloudVoice.cancel();
        cloudPending=false;verifyVoiceAction("preconditioning_max_on","button",null,Double.NaN);}

    /**
     * Returns the frost warning only when the sample timestamp is positive and less than 120 s old
     * and outsideTemp is a finite number from -80 up to but not including 0. For example a sample
     * 90 s old at -3.5 gives the warning, while the same value 150 s old, or a reading of 0.0,
     * gives the generic advice.
     */
    private String winterAdvice(){long now=System.currentTimeMillis();long stamp=WidgetSnapshotPolicy.timestamp(detail.opt("timestamp"),now);
        Object value=detail.opt("outsideTemp");if(stamp>0&&now-stamp<120_000L&&value instanceof Number&&
                Double.isFinite(((Number)value).doubleValue())&&((Number)value).doubleValue()>=-80.0&&((Number)value).doubleValue()<0)
            return "Čerstvý vzorek ukazuje teplotu pod nulou. Pozor na námrazu; před jízdou ručně zkontrolujte výhled a očistěte skla. Stav oken neznáme a žádný příkaz oknům neposíláme.";
        return "Za mrazu před jízdou ručně zkontrolujte výhled a očistěte skla. Aktuální riziko námrazy ani stav oken z dostupných údajů nepotvrzujeme.";}


  /**
   * Rebuilds the entire content view from current state. Cached view references are cleared first
   * so updateVoicePanel never writes into the previous tree; only the panels that create them
   * again restore them.
   */
  private void render() {
    if (isFinishing() || isDestroyed()) return;
    voiceStatusView = null;
    transcriptView = null;
    speechStatusView = null;
    localMicrophoneView = null;
    cloudMicrophoneView = null;
    conversationView = null;
    // The old scroll position is read before scroll is replaced, and the post at the end restores
    // it.
    int restoreScrollY = scroll == null ? 0 : scroll.getScrollY();
    boolean loggedIn = Store.seldavikSignedIn(this);
    // The phase follows from sign-in, connection and roster size and decides which cards below are
    // built.
    DriveFlow.Phase phase = DriveFlow.phase(loggedIn, connected, vehicles.length());
    // Tab 5 is the settings tab, which also hosts connection management.
    if (manageConnection && phase == DriveFlow.Phase.VEHICLE) selectedTab = 5;
    // The connection view appears for the settings tab or when management was requested.
    boolean showConnection = selectedTab == 5 || manageConnection;
    LinearLayout page = new LinearLayout(this);
    page.setOrientation(LinearLayout.VERTICAL);
    page.setBackgroundColor(BG);
    // Pads the page by the system bar insets so the header and the tab bar stay clear of them.
    page.setOnApplyWindowInsetsListener((v, insets) -> {
      v.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(),
          insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
      return insets;
    });
    LinearLayout header = new LinearLayout(this);
    header.setOrientation(LinearLayout.HORIZONTAL);
    header.setGravity(Gravity.CENTER_VERTICAL);
    header.setPadding(dp(20), dp(8), dp(20), dp(8));
    LinearLayout brand = new LinearLayout(this);
    brand.setOrientation(LinearLayout.VERTICAL);
    brand.addView(DriveTheme.brand(this));
    brand.addView(text(loggedIn
        ? "Osobní prostor · " + Store.prefs(this).getString("seldavik_user", "Seldavik účet")
        : "Osobní prostor · Nepřihlášený", 12, MUTED, false));
    header.addView(brand, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
    // The account button opens the account menu when signed in and the login screen otherwise.
    Button account = button(loggedIn ? "DD" : "Účet", false, () -> {
      if (loggedIn) accountMenu(); else login();
    });
    account.setContentDescription(loggedIn ? "Otevřít účet" : "Přihlásit se");
    account.setTextColor(ACCENT);
    account.setPadding(0, 0, 0, 0);
    account.setBackground(new InsetDrawable(DriveTheme.shape(this, BG, 22), dp(4)));
    header.addView(account, new LinearLayout.LayoutParams(dp(48), dp(48)));
    page.addView(header);
    // New scroll and root containers replace the old ones; every card() call below appends to this
    // root.
    scroll = new ScrollView(this);
    root = new LinearLayout(this);
    root.setOrientation(LinearLayout.VERTICAL);
    root.setPadding(dp(20), dp(8), dp(20), dp(24));
    scroll.addView(root);
    page.addView(scroll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
    setContentView(page);

    // When the stored selection must be redone, only the selection card is built and render
    // returns before the tab bar is added.
    if (loggedIn && requireVehicleSelection) {
      LinearLayout card = card();
      add(card, text("Vyberte vozidlo", 22, TEXT, true), 0);
      add(card, text(VEHICLE_SELECTION_MESSAGE, 14, MUTED, false), 8);
      add(card, text("Žádné vozidlo není vybrané. Dostupná vozidla: " + vehicles.length(), 13, MUTED, false), 8);
      if (vehicles.length() > 0) add(card, button("Vybrat vozidlo", true, this::choose), 12);
      add(card, button(busy ? "Načítám…" : "Obnovit seznam", false, () -> {
        widgetUnavailableMessage = "";
        allowIntentRefresh = true;
        refresh();
      }), 8);
      add(card, button("Historie a náklady", false, this::openHistory), 8);
      return;
    }

    // A refused widget link shows just its error card until the user refreshes or dismisses it.
    if (!widgetUnavailableMessage.isEmpty()) {
      LinearLayout unavailable = card();
      add(unavailable, text("Widget nelze použít", 22, TEXT, true), 0);
      add(unavailable, text(widgetUnavailableMessage, 14, MUTED, false), 8);
      add(unavailable, button("Obnovit přehled ručně", true, () -> {
        widgetUnavailableMessage = "";
        allowIntentRefresh = true;
        render();
        refresh();
      }), 12);
      add(unavailable, button("Zavřít upozornění", false, () -> {
        widgetUnavailableMessage = "";
        render();
      }), 8);
      return;
    }

    if (phase == DriveFlow.Phase.LOGIN) {
      LinearLayout first = card();
      add(first, text("1. Účet Seldavik Drive", 22, TEXT, true), 0);
      add(first, text("Přihlaste se do aplikace. Pokud účet nemáte, odešlete registraci a po schválení se přihlaste. Teprve potom připojíte svůj Tesla účet.", 14, MUTED, false), 12);
      add(first, button("Přihlásit se do aplikace", true, this::login), 16);
      add(first, button("Nemám účet – registrace", false, () -> startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://portal.example/drive/registrace.php")))), 10);
      add(first, button("Vyzkoušet demo", false, this::startDemo), 10);
    }

    // Connection card for a signed-in account; it offers reconnect and disconnect when connected
    // and a first connection otherwise.
    if (loggedIn && showConnection) {
      LinearLayout second = card();
      add(second, text("2. Připojení účtu Tesla", 22, TEXT, true), 0);
      add(second, text(connected ? "Tesla účet je připojený" : "Přihlaste se přes Tesla a povolte propojení", 14, connected ? ACCENT : MUTED, false), 10);
      if (connected) {
        add(second, button("Obnovit propojení / změnit účet", false, this::connect), 14);
        add(second, button("Odpojit Tesla účet", false, this::disconnect), 10);
      } else {
        add(second, text("Přihlášení a souhlas proběhnou na stránce Tesla v zabezpečeném prohlížeči. Tesla heslo do této aplikace nezadáváte.", 13, MUTED, false), 10);
        add(second, button("Připojit účet Tesla", true, this::connect), 14);
      }
      add(second, button(busy ? "Načítám…" : "Obnovit stav připojení", false, this::refresh), 10);
      // Leaving management returns to the vehicle tab.
      if (phase == DriveFlow.Phase.VEHICLE) add(second, button("Pokračovat k vozidlu", true, () -> { manageConnection = false; selectedTab = 0; render(); }), 10);
    }
    // The status line appears only in the connection view or while a request runs.
    if (showConnection || busy) add(root, text(status, 13, MUTED, false), 10);

    // No vehicle yet: offers the demo, and connecting or refreshing depending on whether the
    // account is already connected.
    if (phase == DriveFlow.Phase.NO_VEHICLES || phase == DriveFlow.Phase.TESLA) {
      LinearLayout card = card();
      add(card, text("Zatím tu není auto", 22, TEXT, true), 0);
      add(card, text("Vyzkoušejte ukázkovou aplikaci bez auta a přihlášení. Demo neposílá příkazy ani nemění váš účet. Připojení skutečného auta je samostatný krok.", 14, MUTED, false), 12);
      add(card, button("Vyzkoušet demo", true, this::startDemo), 10);
      add(card, button("Připojit/obnovit", false, connected ? this::refresh : this::connect), 10);
      add(card, button("Správa propojení", false, () -> { manageConnection = true; render(); }), 10);
    }

    // Vehicle content per tab; the settings tab is handled below, and management mode shows none
    // of this.
    if (phase == DriveFlow.Phase.VEHICLE && !manageConnection) {
      if (selectedTab == 0) { renderHome(); renderVoice(); renderLastResult(); }
      else if (selectedTab == 1) { renderControls(); renderLastResult(); }
      else if (selectedTab == 2) renderHistoryLanding();
      else if (selectedTab == 3) renderTelemetryLanding();
      else if (selectedTab == 4) renderCommunityLanding();
    }
    if (selectedTab == 5 && phase == DriveFlow.Phase.VEHICLE) {
      renderVoiceSettings();
    }

    // Command setup appears inside the connection view once at least one vehicle is loaded.
    if (loggedIn && connected && vehicles.length() > 0 && showConnection) renderCommandSetup();

    if (showConnection) {
      LinearLayout safety = card();
      add(safety, text("Bezpečné propojení", 18, TEXT, true), 0);
      add(safety, text("Drive přihlášení a Tesla propojení jsou dva různé kroky. Tesla tokeny zůstávají na serveru; heslo Tesla zadáváte jen na stránce Tesla.", 13, MUTED, false), 10);
    }
    if (showConnection) renderPrivacySafety();
    if (showConnection) add(root, text("Verze " + AppVersion.name(this), 11, MUTED, false), 16);
    // The tab bar is added to page after the scroll view, so it sits below the content; its
    // buttons are disabled while busy.
    if (phase == DriveFlow.Phase.VEHICLE) {
      HorizontalScrollView tabScroll = new HorizontalScrollView(this);
      tabScroll.setHorizontalScrollBarEnabled(false);
      tabScroll.setFillViewport(true);
      LinearLayout tabs = new LinearLayout(this);
      tabs.setPadding(dp(12), dp(8), dp(12), dp(8));
      String[] names = {"Vozidlo", "Ovládání", "Historie", "Telemetrie", "Komunita", "Nastavení"};
      for (int i = 0; i < names.length; i++) {
        final int tab = i;
        Button tabButton = DriveTheme.tab(this, names[i], i, selectedTab == i, () -> {
          // Moving to another tab cancels any voice capture; pressing the current tab again does
          // not.
          if (selectedTab != tab) {
            if (localVoice != null) localVoice.cancel();
            if (cloudVoice != null) cloudVoice.cancel();
            cloudPending = false;
          }
          selectedTab = tab;
          manageConnection = false;
          // Scrolling to the top before render makes render read 0 as the position to restore.
          if (scroll != null) scroll.scrollTo(0, 0);
          render();
        });
        tabButton.setEnabled(!busy);
        tabs.addView(tabButton, new LinearLayout.LayoutParams(dp(96), LinearLayout.LayoutParams.WRAP_CONTENT));
      }
      tabScroll.addView(tabs);
      page.addView(tabScroll);
    }
    // Restores the saved position once the new tree has been laid out.
    scroll.post(() -> scroll.scrollTo(0, restoreScrollY));
  }


  /**
   * True when a session token can be read and is non-empty; currentToken maps read errors to an
   * empty string.
   */
  private boolean historyVehicleAvailable() {
    return !currentToken().isEmpty();
  }


  /**
   * Opens history for the selected vehicle. The token and vehicle ID are read under the Store lock
   * so they come from the same session, and only a fingerprint of the token is passed as the
   * binding extra.
   */
  private void openHistory() {
    if (busy || !historyVehicleAvailable()) return;
    try {
      synchronized (Store.class) {
        String sessionToken = Store.seldavikToken(this);
        String vehicleId = Store.prefs(this).getString("seldavik_vehicle_id", "");
        if (!sessionToken.isEmpty()) startActivity(new Intent(this, HistoryActivity.class)
            .putExtra("history_binding", WidgetSnapshotPolicy.fingerprint(sessionToken))
            .putExtra("vehicle_id", vehicleId));
      }
    } catch (Exception e) {
      Toast.makeText(this, "Historii nelze otevřít. Obnovte přihlášení a přehled auta.", Toast.LENGTH_LONG).show();
    }
  }


  private void renderHistoryLanding() {
    LinearLayout card = card();
    add(card, text("Historie a náklady", 20, TEXT, true), 0);
    add(card, text("Kniha jízd, nabíjení, náklady a exporty jsou vedené pro konkrétní účet a vozidlo. Otevření historie vozidlo neprobouzí a nemění vybrané auto pro ovládání.", 13, MUTED, false), 10);
    Button open = button("Otevřít historii", true, this::openHistory);
    // Disabled while busy or when no session token is readable, matching the guard in openHistory.
    open.setEnabled(!busy && historyVehicleAvailable());
    add(card, open, 12);
  }


  private void renderTelemetryLanding() {
    LinearLayout card = card();
    add(card, text("Telemetrie", 20, TEXT, true), 0);
    add(card, text("Aktuální baterie, teploty, nabíjení, software a poslední uložené vzorky rychlosti či tachometru. Načtení je pouze čtecí a nepošle ovládací příkaz.", 13, MUTED, false), 10);
    add(card, button("Otevřít telemetrii", true, this::openTelemetry), 12);
  }


  private void renderCommunityLanding() {
    LinearLayout card = card();
    add(card, text("Komunita Drive", 20, TEXT, true), 0);
    add(card, text("Soukromé kontakty vznikají pouze žádostí na celé přesné telefonní číslo. Telefonní číslo protistrany se nikde nezobrazuje a neexistuje veřejný seznam.", 13, MUTED, false), 10);
    add(card, button("Otevřít kontakty a zprávy", true, this::openCommunity), 12);
    add(card, text("Internetové audio hovory nejsou v Android aplikaci vydávány za nativní funkci. Jsou dostupné na Tesla web dashboardu.", 12, MUTED, false), 8);
  }


  /**
   * Community needs accepted terms; otherwise the consent dialog is shown instead of the screen.
   */
  private void openCommunity() {
    if (!Store.driveTermsAccepted(this)) {
      ensureDriveTerms();
      return;
    }
    startActivity(new Intent(this, CommunityActivity.class));
  }


  /**
   * Like openHistory, but it opens only when the stored vehicle ID is usable, and it passes the
   * token fingerprint as the telemetry binding.
   */
  private void openTelemetry() {
    if (busy || !historyVehicleAvailable()) return;
    try {
      synchronized (Store.class) {
        String sessionToken = Store.seldavikToken(this);
        String vehicleId = Store.prefs(this).getString("seldavik_vehicle_id", "");
        if (DriveFlow.usableVehicleId(vehicleId)) startActivity(new Intent(this, TelemetryActivity.class)
            .putExtra("telemetry_binding", WidgetSnapshotPolicy.fingerprint(sessionToken))
            .putExtra("vehicle_id", vehicleId));
      }
    } catch (Exception e) {
      Toast.makeText(this, "Telemetrii nelze otevřít. Obnovte přihlášení a přehled auta.", Toast.LENGTH_LONG).show();
    }
  }


  /**
   * Builds the vehicle summary: name with readiness badge, model, optional illustration, two
   * status chips, four metrics in a two-by-two grid, the sample time and actions. It is added to
   * root directly, without card() and its panel styling.
   */
  private void renderHome() {
    LinearLayout card = DriveTheme.plain(this);
    add(root, card, 10);
    LinearLayout headerRow = new LinearLayout(this);
    headerRow.setGravity(Gravity.CENTER_VERTICAL);
    String vehicle = Store.prefs(this).getString("seldavik_vehicle_name", "Tesla");
    headerRow.addView(text(vehicle, 22, TEXT, true), new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
    // The badge reflects controlReady from the last applied report, not a live check.
    TextView status = text(controlReady ? "Připraveno" : "Neověřeno", 10, ACCENT, false);
    status.setPadding(dp(9), dp(5), dp(9), dp(5));
    status.setBackground(DriveTheme.shape(this, DriveTheme.SECONDARY, 16));
    headerRow.addView(status);
    add(card, headerRow, 0);
    String model = Store.prefs(this).getString("seldavik_vehicle_model_name", "Model zatím není určen");
    add(card, text(model, 13, MUTED, false), 2);
    // The illustration is looked up by the stored model key; when none exists, the photo and its
    // credit line are omitted.
    Bitmap illustration = VehicleArtwork.image(this, Store.prefs(this).getString("seldavik_vehicle_model", "unknown"));
    if (illustration != null) {
      ImageView image = new ImageView(this);
      image.setImageBitmap(illustration);
      DriveTheme.photo(image);
      image.setContentDescription("Ilustrační fotografie – " + model);
      LinearLayout.LayoutParams photoLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(150));
      photoLp.topMargin = dp(12);
      card.addView(image, photoLp);
      add(card, text("Ilustrační fotografie · © Tesla", 10, MUTED, false), 5);
    }
    LinearLayout chips = new LinearLayout(this);
    String[] chipValues = {controlReady ? "Dostupné akce v Ovládání" : "Ovládání blokované / neověřené",
        VehicleActions.chargingState(detail.optString("chargingState", ""))};
    for (int i = 0; i < chipValues.length; i++) {
      TextView chip = text(chipValues[i], 11, MUTED, false);
      chip.setPadding(dp(8), dp(6), dp(8), dp(6));
      chip.setBackground(shape(DriveTheme.SECONDARY));
      LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
      lp.setMargins(0, 0, dp(4), 0);
      chips.addView(chip, lp);
    }
    add(card, chips, 8);
    String[] keys = {"batteryLevel", "rangeKm", "insideTemp", "outsideTemp"};
    String[] labels = {"Baterie", "Dojezd", "Uvnitř", "Venku"};
    String[] units = {" %", " km", " °C", " °C"};
    // Index i = row * 2 + column walks keys 0 to 3. Battery and range are rounded to whole
    // numbers, temperatures formatted with one decimal in Czech style, and a missing or
    // non-numeric value, for which optDouble gives NaN, shows as unavailable. For example rangeKm
    // 312.6 shows 313 km and insideTemp 21.4 shows 21,4 °C.
    for (int row = 0; row < 2; row++) {
      LinearLayout rowLayout = new LinearLayout(this);
      for (int column = 0; column < 2; column++) {
        int i = row * 2 + column;
        double number = detail.optDouble(keys[i], Double.NaN);
        String value = Double.isFinite(number) ? (i < 2 ? String.valueOf(Math.round(number))
            : String.format(Locale.forLanguageTag("cs-CZ"), "%.1f", number)) + units[i] : "Nedostupné";
        LinearLayout metric = DriveTheme.metric(this, labels[i], value);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1);
        if (column == 0) lp.rightMargin = dp(8);
        rowLayout.addView(metric, lp);
      }
      add(card, rowLayout, 8);
    }
    // A missing timestamp reads as 0 and is shown as unverified freshness.
    long updated = detail.optLong("timestamp", 0);
    add(card, text(updated > 0 ? "Údaje: " + DateFormat.getDateTimeInstance().format(new Date(updated)) : "Čerstvost údajů není ověřena.", 11, MUTED, false), 6);
    add(card, button(busy ? "Načítám…" : "Obnovit", false, this::refresh), 8);
    // The vehicle picker is offered here only when more than one vehicle exists.
    if (vehicles.length() > 1) add(card, button("Vybrat vozidlo", false, this::choose), 8);
    TextView link = text("Zimní příprava a widget: zobrazit možnosti", 12, ACCENT, false);
    link.setMinHeight(dp(48));
    // This link switches straight to tab 1 and cancels voice as the tab buttons do.
    link.setOnClickListener(v -> { if (localVoice != null) localVoice.cancel(); if (cloudVoice != null) cloudVoice.cancel(); cloudPending = false; selectedTab = 1; render(); });
    add(card, link, 4);
  }


  /**
   * Request code 91 is matched in onActivityResult.
   */
  private void login() {
    startActivityForResult(new Intent(this, SeldavikLoginActivity.class), 91);
  }


    /**
     * Clears everything learned about setup and readiness for the account, voids pending callbacks
     * through the generation, closes dialogs and returns to the first tab. Callers reset
     * connected, vehicles and detail themselves.
     */
    private void resetSetupState() {
        requireVehicleSelection = Store.prefs(this)
                .getBoolean("seldavik_vehicle_selection_required", false);
        dropWidget();
        voiceActionGeneration += 1;
        clearDialog();
        intentAvailable = false;
        selectedTab = 0;
        uncertainCommand = false;
        consentKnown = false;
        commandConsent = false;
        virtualKeyUrl = "";
        awaitingTesla = false;
        awaitingVirtualKey = false;
        canWake = false;
        controlKnown = false;
        controlReady = false;
        controlReport = new JSONObject();
        speechAvailable = false;
        eventApiAvailable = false;
        speechReason = "Stav API hlasu zatím není ověřený.";
    }


    /**
     * Builds the controls tab: climate, temperature, preconditioning, charging and other actions.
     * Each action button's enabled state comes from capable() on the last report and from the
     * unknown-outcome marker.
     */
    private void renderControls() {
        LinearLayout hero = card();
        add(hero, text("Ovládání vozidla", 20, TEXT, true), 0);
        add(hero, text(controlReady
                ? "Před každou akcí znovu ověříme podmínky serveru."
                : controlKnown ? "Ovládání je blokované. Důvody najdete v Nastavení." : "Připravenost ovládání není ověřena.",
                13, controlReady ? ACCENT : MUTED, false), 10);
        // The unknown-outcome reason is shown at the top while a previous command is unresolved.
        if (commandUncertain()) add(hero, text(controlBlockReason(), 13, MUTED, false), 8);
        LinearLayout climate = card();
        add(climate, text("Klimatizace", 15, TEXT, true), 0);
        actionPair(climate, "climate_on", "climate_off");
        Spinner temperature = new Spinner(this);
        DriveTheme.picker(temperature);
        temperature.setContentDescription("Teplota řidiče i spolujezdce ve stupních Celsia");
        // 16.0 to 28.0 °C in half-degree steps
        String[] values = new String[25];
        for (int i = 0; i < values.length; i++) {
            values[i] = String.format(Locale.forLanguageTag("cs-CZ"), "%.1f °C", 16 + i * 0.5);
        }
        temperature.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, values) {
            public View getView(int index, View convert, android.view.ViewGroup parent) {
                TextView item = (TextView) super.getView(index, convert, parent);
                DriveTheme.font(item, false);
                item.setTextSize(14);
                item.setTextColor(TEXT);
                item.setMinHeight(dp(48));
                return item;
            }

            public View getDropDownView(int index, View convert, android.view.ViewGroup parent) {
                TextView item = (TextView) super.getDropDownView(index, convert, parent);
                DriveTheme.font(item, false);
                item.setTextSize(14);
                item.setTextColor(TEXT);
                item.setBackgroundColor(CARD);
                item.setMinHeight(dp(48));
                return item;
            }
        });
        // The index is (temperature - 16) * 2, so 22.0 selects index 12 and 16.0 index 0; the
        // listener maps back with 16 + position * 0.5.
        temperature.setSelection((int) ((selectedTemperature - 16) * 2));
        // The spinner is enabled only while set_temps is currently allowed.
        temperature.setEnabled(!busy && capable("set_temps"));
        temperature.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                selectedTemperature = 16 + position * 0.5;
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        LinearLayout pair = new LinearLayout(this);
        pair.setGravity(Gravity.CENTER_VERTICAL);
        pair.addView(temperature, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        LinearLayout tempButtonHolder = DriveTheme.plain(this);
        pair.addView(tempButtonHolder, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        // The set_temps button reads selectedTemperature at click time, so a spinner change
        // applies to the next press.
        actionButton(tempButtonHolder, "set_temps");
        add(climate, pair, 0);
        LinearLayout winter = card();
        add(winter, text("Příprava před odjezdem", 15, TEXT, true), 0);
        // This button goes through winterPreparation, which fetches readiness again before
        // confirming.
        actionButton(winter, "preconditioning_max_on");
        LinearLayout winterChoice = new LinearLayout(this);
        addWinterChoice(winterChoice, "Přejít na běžnou klimu", "preconditioning_max_off");
        addWinterChoice(winterChoice, "Vypnout vše – klimatizaci", "climate_off");
        add(winter, winterChoice, 4);
        add(winter, text("Běžná klima zruší maximální režim a ponechá aktuální nastavení teploty. Vypnout vše zde znamená vypnout klimatizaci, nikoli nabíjení nebo ostatní funkce auta.", 12, MUTED, false), 6);
        TextView advancedToggle = text("Příprava auta a baterie: zobrazit možnosti", 12, MUTED, false);
        advancedToggle.setMinHeight(dp(48));
        add(winter, advancedToggle, 4);
        TextView advanced = text("Maximální příprava může zvýšit spotřebu energie. Není to samostatný ohřev pouze baterie ani záruka připravenosti pro DC nabíjení; o zahřívání rozhoduje vůz. Vypnutí maximální přípravy nemusí vypnout klimatizaci.",
                12, MUTED, false);
        advanced.setVisibility(View.GONE);
        add(winter, advanced, 0);
        advancedToggle.setOnClickListener(v -> {
            boolean open = advanced.getVisibility() != View.VISIBLE;
            advanced.setVisibility(open ? View.VISIBLE : View.GONE);
            advancedToggle.setText(open ? "Příprava auta a baterie: skrýt možnosti"
                    : "Příprava auta a baterie: zobrazit možnosti");
        });
        add(winter, text("Maximální zimní příprava", 16, TEXT, true), 12);
        add(winter, text("Použijte zapnutí maximální přípravy výše. Vyžaduje souhlas Tesla, ověřený virtuální klíč a vypnuté režimy Dog, Camp a Keep. Může zvýšit spotřebu; samostatný ohřev baterie ani její připravenost tím nejsou prokázané.", 12, MUTED, false), 6);
        add(winter, text(winterAdvice(), 12, MUTED, false), 6);
        // Jumps to the settings tab, where the widget instructions are shown.
        add(winter, button("Jak přidat widget", false, () -> {
            selectedTab = 5;
            render();
        }), 6);
        LinearLayout charging = card();
        add(charging, text("Nabíjení", 15, TEXT, true), 0);
        actionPair(charging, "charge_start", "charge_stop");
        // When charging is not allowed its reasons are listed; the consent button appears only
        // when the server reports the missing charging scope code, and it needs known consent
        // state to be enabled.
        if (!capable("charge_start")) {
            add(charging, text(actionBlockReason("charge_start"), 12, MUTED, false), 8);
            if (commandHasCode("charge_start", "scope_vehicle_charging_cmds")) {
                Button grant = button("Povolit nabíjení u Tesly", true, this::requestControlConsent);
                grant.setEnabled(!busy && consentKnown);
                add(charging, grant, 8);
            }
        }
        LinearLayout extra = card();
        add(extra, text("Další ovládání", 15, TEXT, true), 0);
        actionPair(extra, "flash_lights", "honk_horn");
        actionButton(extra, "wake_up");
        actionButton(extra, "door_unlock");
        // PIN setup does not depend on readiness and sends no command to the car.
        add(extra, button("Nastavit / zmenit PIN odemykani", false, this::setupUnlockPin), 8);
        add(extra, text("Zašedlé akce nejsou serverem povolené nebo nemají splněné předpoklady. Použijte Obnovit přehled nebo Správu Tesla propojení.", 12, MUTED, false), 10);
        // After an unknown outcome, readiness is checked again only on this explicit request.
        if (commandUncertain()) add(extra, button("Po kontrole auta ověřit připravenost", false, this::loadControlStatus), 10);
        add(extra, text("Každou akci potvrdíte. Server ověřuje podmínky konkrétní akce. Příkazy se automaticky neopakují.",
                12, MUTED, false), 10);
    }


    /**
     * Places two action buttons side by side in equal-width cells, with a gap after the first.
     */
    private void actionPair(LinearLayout parent, String first, String second) {
        LinearLayout pair = new LinearLayout(this);
        String[] commands = {first, second};
        for (String command : commands) {
            LinearLayout cell = new LinearLayout(this);
            cell.setOrientation(LinearLayout.VERTICAL);
            LinearLayout.LayoutParams cellParams =
                    new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
            if (command.equals(first)) cellParams.rightMargin = dp(8);
            pair.addView(cell, cellParams);
            actionButton(cell, command);
        }
        add(parent, pair, 0);
    }


    /**
     * Adds one equal-width button that sends command straight through vehicleAction; the first
     * child of parent gets the right gap. It is disabled while busy, while a command is unresolved
     * or when the command is not allowed.
     */
    private void addWinterChoice(LinearLayout parent, String label, String command) {
        Button choice = button(label, false, () -> vehicleAction(command, "button", null));
        choice.setEnabled(!busy && !commandUncertain() && capable(command));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        if (parent.getChildCount() == 0) {
            params.rightMargin = dp(8);
        }
        parent.addView(choice, params);
    }


    /**
     * Shows the stored last result only if it was recorded for the selected vehicle and the
     * current user. If only an older message exists a placeholder summary is used; details prefer
     * action_details and fall back to action_message.
     */
    private void renderLastResult() {
        if (!Store.prefs(this).getString("seldavik_vehicle_id", "").equals(
                Store.prefs(this).getString("action_vehicle", ""))
                || !Store.prefs(this).getString("seldavik_user", "").equals(
                Store.prefs(this).getString("action_user", ""))) return;
        String summary = Store.prefs(this).getString("action_summary", "");
        if (summary.isEmpty() && !Store.prefs(this).getString("action_message", "").isEmpty()) {
            summary = "Uložený výsledek předchozího testu";
        }
        if (summary.isEmpty()) return;
        LinearLayout last = card();
        add(last, text("Poslední výsledek: " + summary, 13, TEXT, false), 0);
        add(last, button("Podrobnosti", false,
                () -> showDetails(Store.prefs(this).getString("action_details", Store.prefs(this).getString("action_message", "")))), 8);
    }


    private boolean capable(String command) {
        return capable(command, controlReport);
    }


    /**
     * Decides whether report allows command. wake_up depends only on canWake. Otherwise
     * per-command readiness, when present, overrides the report-level ready flag, and a null
     * report gives false. For example, with ready true but readinessByCommand.flash_lights.ready
     * false, flash_lights is refused.
     */
    private boolean capable(String command, JSONObject report) {
        if ("wake_up".equals(command)) {
            return canWake;
        }
        if (report == null) return false;
        JSONObject readiness = report.optJSONObject("readinessByCommand");
        JSONObject item = readiness == null ? null : readiness.optJSONObject(command);
        boolean ready = item == null ? report.optBoolean("ready", false) : item.optBoolean("ready", false);
        if ("door_unlock".equals(command)) {
            // Unlocking needs explicit per-command readiness and an advertised permission
            JSONArray allowed = report.optJSONArray("allowedCommands");
            // Command API version 2 or higher is also required, so the report-level ready flag
            // alone never allows unlocking.
            if (!ready || item == null || commandApiVersion < 2 || allowed == null) return false;
            for (int index = 0; index < allowed.length(); index++) {
                if (command.equals(allowed.optString(index))) return true;
            }
            return false;
        }
        // Commands outside the extended set need nothing beyond readiness.
        if (!VehicleActions.extended(command)) {
            return ready;
        }
        // Extended commands also pass the advertised list, or null when the report has none,
        // together with the API version to VehicleActions.advertised.
        JSONArray array = report.optJSONArray("allowedCommands");
        String[] allowed = null;
        if (array != null) {
            allowed = new String[array.length()];
            for (int index = 0; index < allowed.length; index++) {
                allowed[index] = array.optString(index);
            }
        }
        return VehicleActions.advertised(command, commandApiVersion, ready, allowed);
    }


    /**
     * Adds one action button. set_temps captures the temperature at click time and
     * preconditioning_max_on goes through winterPreparation. While a command's outcome is unknown,
     * only wake_up stays enabled.
     */
    private void actionButton(LinearLayout parent, String command) {
        String title = VehicleActions.label(command);
        Runnable action = "preconditioning_max_on".equals(command)
                ? this::winterPreparation
                : () -> vehicleAction(command, "button", null, "set_temps".equals(command) ? selectedTemperature : Double.NaN);
        Button item = button(title, false, action);
        boolean enabled = capable(command) && (!commandUncertain() || "wake_up".equals(command));
        item.setEnabled(!busy && enabled);
        item.setAlpha(item.isEnabled() ? 1f : .5f);
        add(parent, item, 10);
        // Disabled buttons carry the reason in their content description so screen readers can
        // explain why.
        if (!enabled) {
            item.setContentDescription(VehicleActions.label(command) + ". "
                    + (commandUncertain() ? controlBlockReason()
                    : VehicleActions.extended(command)
                    ? "Server tuto akci zatím nepovolil. Obnovte přehled nebo otevřete správu propojení."
                    : "Akce není připravená. Ověřte oprávnění ve správě propojení."));
        }
    }


    /**
     * Fetches readiness for the selected vehicle on request. The unknown-outcome marker is cleared
     * only when the report allows at least one action and ControlReadiness has no active request
     * for the key; commit writes synchronously so the marker is gone before the report is applied.
     */
    private void loadControlStatus() {
        String vehicle = Store.prefs(this).getString("seldavik_vehicle_id", "");
        if (!DriveFlow.usableVehicleId(vehicle) || busy) return;
        JSONObject[] report = new JSONObject[1];
        run("Ověřuji stav ovládání", () -> report[0] = SeldavikClient.controlStatus(this, vehicle), () -> {
            if (anyReadyAction(report[0])) {
                synchronized (ControlReadiness.class) {
                    if (!ControlReadiness.active(uncertainKey())) {
                        uncertainCommand = false;
                        Store.prefs(this).edit().remove(uncertainKey()).remove("request:" + uncertainKey()).commit();
                    }
                }
            }
            applyControlStatus(report[0]);
            status = controlReady ? "Dostupné akce najdete v Ovládání." : controlBlockReason();
        });
    }


    /**
     * Key of the unknown-outcome marker, scoped to user and vehicle as
     * uncertain_command:user:vehicle; the same key prefixed with request:, result: or details:
     * holds the request ID and the last outcome.
     */
    private String uncertainKey() {
        return "uncertain_command:" + Store.prefs(this).getString("seldavik_user", "") + ":"
                + Store.prefs(this).getString("seldavik_vehicle_id", "");
    }


    /**
     * True after an unresolved command in this process, or while the persisted marker survives
     * from an earlier run.
     */
    private boolean commandUncertain() {
        return uncertainCommand
                || Store.prefs(this).getBoolean(uncertainKey(), false);
    }


    /**
     * True when report allows at least one listed action. wake_up and door_unlock are not listed,
     * so they never make the control state ready on their own.
     */
    private boolean anyReadyAction(JSONObject report) {
        if (report == null) return false;
        String[] actions = {"session_probe", "flash_lights", "honk_horn", "climate_on", "climate_off",
                "set_temps", "charge_start", "charge_stop", "preconditioning_max_on",
                "preconditioning_max_off"};
        for (String action : actions) if (capable(action, report)) return true;
        return false;
    }


    /**
     * A null report means unknown: it is replaced by an empty object, and readiness then needs
     * both a report and no unresolved command.
     */
    private void applyControlStatus(JSONObject report) {
        controlKnown = report != null;
        controlReport = report == null ? new JSONObject() : report;
        controlReady = controlKnown && !commandUncertain() && anyReadyAction(controlReport);
    }


    /**
     * Builds the block reason. The unresolved-command text takes priority; otherwise at most the
     * first 8 reasons are listed, each trimmed, skipped when blank and cut to 300 characters.
     */
    private String controlBlockReason() {
        if (commandUncertain()) {
            return "Předchozí příkaz má neznámý výsledek. Nejprve fyzicky ověřte auto, potom ručně zkontrolujte připravenost. Příkaz neopakuji.";
        }
        JSONArray reasons = controlReport.optJSONArray("reasons");
        StringBuilder text = new StringBuilder();
        if (reasons != null) {
            for (int index = 0; index < Math.min(reasons.length(), 8); index++) {
                String reason = reasons.optString(index, "").trim();
                if (!reason.isEmpty()) {
                    if (text.length() > 0) text.append("\n");
                    text.append("• ").append(reason.substring(0, Math.min(reason.length(), 300)));
                }
            }
        }
        return text.length() > 0 ? "Ovládání není připravené:\n" + text
                : "Připravenost ovládání není čerstvě ověřená. Použijte Zkontrolovat připravenost ovládání.";
    }


    /**
     * Per-command reasons, at most 8, are listed untrimmed; no reasons give the generic refusal.
     */
    private String actionBlockReason(String command) {
        if (commandUncertain()) return controlBlockReason();
        JSONObject readiness = controlReport.optJSONObject("readinessByCommand");
        JSONObject item = readiness == null ? null : readiness.optJSONObject(command);
        JSONArray reasons = item == null ? null : item.optJSONArray("reasons");
        if (reasons == null || reasons.length() == 0) {
            return "Server tuto akci zatím nepovolil. Obnovte přehled nebo souhlas Tesla v Nastavení. Žádný příkaz neodesílám.";
        }
        StringBuilder text = new StringBuilder(VehicleActions.label(command) + " není připravené:");
        for (int index = 0; index < Math.min(reasons.length(), 8); index++) {
            text.append("\n• ").append(reasons.optString(index));
        }
        return text.toString();
    }


    /**
     * True when the command's readiness entry lists code among its codes; false when anything on
     * that path is missing.
     */
    private boolean commandHasCode(String command, String code) {
        JSONObject readiness = controlReport.optJSONObject("readinessByCommand");
        JSONObject item = readiness == null ? null : readiness.optJSONObject(command);
        JSONArray codes = item == null ? null : item.optJSONArray("codes");
        if (codes == null) return false;
        for (int index = 0; index < codes.length(); index++) {
            if (code.equals(codes.optString(index))) return true;
        }
        return false;
    }


    /**
     * Entry for voice and widget actions: an unresolved command is answered at once; otherwise
     * readiness is fetched fresh, and the confirmation follows only if the command is still
     * allowed. The value captured as authorizedUser is the session token, compared again when the
     * result arrives.
     */
    private void verifyVoiceAction(String command, String source, String detail, double value) {
        if (commandUncertain()) {
            voiceAnswer(controlBlockReason());
            return;
        }
        long generation = voiceActionGeneration;
        String vehicle = Store.prefs(this).getString("seldavik_vehicle_id", "");
        JSONObject[] report = new JSONObject[1];
        String authorizedUser;
        try {
            authorizedUser = Store.seldavikToken(this);
        } catch (Exception error) {
            voiceAnswer("Nejprve se přihlaste.");
            return;
        }
        run("Ověřuji podmínky hlasového příkazu",
                () -> report[0] = SeldavikClient.controlStatus(this, vehicle), () -> {
                    // Drop the result if the screen, vehicle, session or request changed meanwhile
                    if (!foreground || generation != voiceActionGeneration
                            || !vehicle.equals(Store.prefs(this).getString("seldavik_vehicle_id", ""))) {
                        return;
                    }
                    try {
                        if (!authorizedUser.equals(Store.seldavikToken(this))) return;
                    } catch (Exception error) {
                        return;
                    }
                    // The fresh report is applied first, so capable() and the block reason both
                    // use it.
                    applyControlStatus(report[0]);
                    if (!capable(command)) {
                        voiceAnswer(actionBlockReason(command));
                        return;
                    }
                    vehicleAction(command, source, detail, value);
                });
    }


    private void vehicleAction(String command, String source, String detail) {
        vehicleAction(command, source, detail, Double.NaN);
    }


    private void vehicleAction(String command, String source, String detail, double value) {
        vehicleAction(command, source, detail, value, null);
    }


    /**
     * Sends one confirmed command. Callers pass the voice or unlock request ID as idempotencyKey
     * and the unlock grant as merCertificate. Checks run in order: idle and accepted by
     * VehicleActions.manualAllowed, unlock only from a button, usable vehicle, capable and not
     * unresolved, with wake_up exempt from the last; unlock without a grant first goes through the
     * PIN dialog, which calls back here with one.
     */
    private void vehicleAction(String action, String source, String idempotencyKey, double temperature,
            String merCertificate) {
        if (localVoice != null) localVoice.cancel();
        if (cloudVoice != null) cloudVoice.cancel();
        cloudPending = false;
        // Voice capture is cancelled before any early return below.
        if (busy || !VehicleActions.manualAllowed(action)) return;
        if ("door_unlock".equals(action) && !"button".equals(source)) return;
        final String commandVehicle = Store.prefs(this).getString("seldavik_vehicle_id", "");
        if (!DriveFlow.usableVehicleId(commandVehicle) || !capable(action)
                || (!"wake_up".equals(action) && commandUncertain())) return;
        if ("door_unlock".equals(action) && merCertificate == null) {
            authorizeUnlockPin();
            return;
        }
        // set_temps needs a finite value from 16 to 28 on the half-degree grid, checked by
        // comparing twice the value with its rounded form: 22.5 gives 45 and passes, while 22.3
        // gives 44.6 and the call returns without any message.
        if ("set_temps".equals(action)
                && !(Double.isFinite(temperature) && temperature >= 16 && temperature <= 28
                && (temperature * 2) == Math.rint(temperature * 2))) return;
        // Only set_temps sends a body, holding the temperature in Celsius.
        final JSONObject body;
        try {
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
        // For extended commands this text replaces the one chosen above; the command-specific
        // notes below are then appended.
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
        // The chosen temperature is placed in front of the consequence text.
        if (body != null)
            consequence = "\u0158idi\u010d i spolujezdec: " + String.format(Locale.forLanguageTag("cs-CZ"),
                    "%.1f \u00b0C", temperature) + ".\n\n" + consequence;
        // Generation, marker key, user and session token are captured now and compared again at
        // confirmation, before sending and when the result is shown.
        final long generation = voiceActionGeneration;
        final String confirmedUncertainKey = uncertainKey();
        final String user = Store.prefs(this).getString("seldavik_user", "");
        final String sessionToken;
        try { sessionToken = Store.seldavikToken(this); } catch (Exception error) { return; }
        // The dialog is created rather than shown here, so door_unlock can keep a reference for
        // clearDialog first.
        final AlertDialog confirmation = new AlertDialog.Builder(this).setTitle(label)
                .setMessage(Store.prefs(this).getString("seldavik_vehicle_name", "Tesla") + "\n\n" + consequence)
                .setNegativeButton("Zru\u0161it", null)
                .setPositiveButton("Potvrdit", (d, w) -> {
                    // Confirming after the screen, generation, vehicle or session changed does
                    // nothing.
                    if (!foreground || generation != voiceActionGeneration
                            || !commandVehicle.equals(Store.prefs(this).getString("seldavik_vehicle_id", ""))) return;
                    final boolean sameToken;
                    try {
                        sameToken = sessionToken.equals(Store.seldavikToken(OwnerActivity.this));
                    } catch (Exception error) {
                        return;
                    }
                    if (!sameToken) return;
                    // The key is sent as the server-side idempotency key; voice and unlock flows
                    // reuse their request ID, so a repeated send can be answered as replayed.
                    final String key = idempotencyKey != null ? idempotencyKey : UUID.randomUUID().toString();
                    final JSONObject[] result = new JSONObject[1];
                    final JSONObject[] status = new JSONObject[1];
                    // Worker step. Except for wake_up, readiness is fetched again and checked
                    // against the new report; any change ends here with an error result and
                    // nothing sent.
                    run(label, () -> {
                        if (!"wake_up".equals(action)) {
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
                        // A change between the readiness call and now ends the step with no
                        // result, which the UI continuation ignores.
                        if (!foreground || generation != voiceActionGeneration
                                || !commandVehicle.equals(Store.prefs(this).getString("seldavik_vehicle_id", ""))
                                || !sessionToken.equals(Store.seldavikToken(this))) return;
                        if (!"wake_up".equals(action)) {
                            // The pending request is persisted before sending so an unknown outcome survives a restart.
                            synchronized (ControlReadiness.class) {
                                // ControlReadiness.begin refuses a second request for the same
                                // key; the marker and request ID are then committed synchronously,
                                // and a failed commit releases the slot and aborts before sending.
                                if (!ControlReadiness.begin(confirmedUncertainKey, key)) {
                                    result[0] = new JSONObject().put("status", "error")
                                            .put("message",
                                            "Jin\u00fd po\u017eadavek tohoto auta je\u0161t\u011b prob\u00edh\u00e1. P\u0159\u00edkaz nebyl odesl\u00e1n.");
                                    return;
                                }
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
                        // An auth error releases the slot, leaves the persisted marker in place
                        // and is rethrown so run() can end the session. Any other failure becomes
                        // status unknown, because the command may or may not have reached the car.
                        try {
                            result[0] = "door_unlock".equals(action)
                                    ? SeldavikClient.guardedUnlock(this, sessionToken, commandVehicle, key, merCertificate)
                                    : "wake_up".equals(action) ? SeldavikClient.wake(this, commandVehicle, key, source)
                                    : SeldavikClient.command(this, commandVehicle, action, key, source, body);
                        } catch (SeldavikClient.AuthError error) {
                            if (!"wake_up".equals(action)) ControlReadiness.end(confirmedUncertainKey, key);
                            throw error;
                        } catch (Exception error) {
                            result[0] = new JSONObject();
                            result[0].put("status", "unknown");
                            result[0].put("message",
                                    "Spojen\u00ed nedalo potvrzen\u00fd v\u00fdsledek. Ov\u011b\u0159te auto; po\u017eadavek automaticky neopakujte.");
                        }
                        // Results are stored only while the persisted request ID is still this
                        // key, so a newer request's record is not overwritten.
                        if (!"wake_up".equals(action)) {
                            synchronized (ControlReadiness.class) {
                                if (key.equals(Store.prefs(this).getString("request:" + confirmedUncertainKey, ""))) {
                                    SharedPreferences.Editor editor = Store.prefs(this).edit();
                                    String outcome = result[0].optString("status", "unknown");
                                    // Only a confirmed outcome clears the pending marker.
                                    if ("ok".equals(outcome) || "error".equals(outcome)) {
                                        editor.remove(confirmedUncertainKey).remove("request:" + confirmedUncertainKey);
                                    }
                                    // Outcome and message are kept under the result: and details:
                                    // keys for this user and vehicle.
                                    editor.putString("result:" + confirmedUncertainKey, outcome)
                                            .putString("details:" + confirmedUncertainKey,
                                                    result[0].optString("message", "")).commit();
                                    // The last result is committed from the worker so it is kept
                                    // even if the UI continuation never runs.
                                    Store.prefs(this).edit().putString("action_vehicle", commandVehicle)
                                            .putString("action_user", user)
                                            .putString("action_summary", VehicleActions.resultTitle(action, outcome))
                                            .putString("action_status", outcome)
                                            .putString("action_details", result[0].optString("message", ""))
                                            .putLong("action_time", System.currentTimeMillis()).commit();
                                }
                            }
                        }
                        // The slot is released only after the record is written.
                        if (!"wake_up".equals(action)) ControlReadiness.end(confirmedUncertainKey, key);
                        // Some outcomes call for a new readiness report; a failure here is ignored
                        // and leaves status[0] as it was.
                        if (ControlReadiness.refreshAfter(action, result[0].optString("status", "unknown"))) {
                            try {
                                status[0] = SeldavikClient.controlStatus(this, commandVehicle);
                            } catch (Exception error) {}
                        }
                    }, () -> {
                        // No result means the worker step stopped without sending.
                        if (result[0] == null) return;
                        // A result for another vehicle or user is neither shown nor stored again.
                        if (!commandVehicle.equals(Store.prefs(this).getString("seldavik_vehicle_id", ""))
                                || !user.equals(Store.prefs(this).getString("seldavik_user", ""))) return;
                        String rawStatus = result[0].optString("status", "unknown");
                        String summary = VehicleActions.resultTitle(action, rawStatus);
                        // Replayed means the server answered from an earlier request with the same
                        // key, so no new command went out.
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
                        // this.status is the screen field; the local array named status holds
                        // readiness reports.
                        this.status = "Po\u017eadavek dokon\u010den. V\u00fdsledek je v ovl\u00e1d\u00e1n\u00ed vozidla.";
                        // The full message overwrites the summary stored by the worker, this time
                        // asynchronously.
                        Store.prefs(this).edit().putString("action_vehicle", commandVehicle)
                                .putString("action_user", Store.prefs(this).getString("seldavik_user", ""))
                                .putString("action_message", message).putString("action_details", message)
                                .putString("action_summary", summary).putString("action_status", rawStatus)
                                .putLong("action_time", System.currentTimeMillis()).apply();
                        // A new successful session probe records that the key was verified for
                        // this user and vehicle; renderCommandSetup shows that record.
                        if ("session_probe".equals(action) && "ok".equals(rawStatus)
                                && !result[0].optBoolean("replayed", false)) Store.prefs(this).edit()
                                .putString("key_verified_vehicle",
                                        commandVehicle)
                                .putString("key_verified_user", Store.prefs(this).getString("seldavik_user", ""))
                                .putLong("key_verified_at", System.currentTimeMillis()).apply();
                        // An unknown outcome keeps the screen blocked; otherwise a fresh report is
                        // applied, and if one was wanted but not obtained, readiness is reset to
                        // unknown.
                        if (!"wake_up".equals(action) && "unknown".equals(rawStatus)) {
                            uncertainCommand = true;
                            controlReady = false;
                        } else if (status[0] != null) {
                            applyControlStatus(status[0]);
                        } else if (ControlReadiness.refreshAfter(action, rawStatus)) {
                            applyControlStatus(null);
                        }
                        // On error, unmet requirements, at most 8, are appended to the stored
                        // details.
                        JSONArray reasons = result[0].optJSONArray("requirementsReasons");
                        if ("error".equals(rawStatus) && reasons != null && reasons.length() > 0) {
                            message += "\nNespln\u011bn\u00e9 p\u0159edpoklady p\u0159i pokusu:";
                            for (int index = 0; index < Math.min(reasons.length(), 8); index++)
                                message += "\n\u2022 " + reasons.optString(index);
                            Store.prefs(this).edit().putString("action_details", message).apply();
                        }
                        // The result dialog appears only if nothing changed since confirmation;
                        // the stored result remains either way.
                        if (!foreground || generation != voiceActionGeneration) return;
                        final AlertDialog[] active = new AlertDialog[1];
                        final String finalMessage = message;
                        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                                .setTitle(summary).setMessage(spoken)
                                .setNeutralButton("Podrobnosti", (d2, w2) -> showDetails(finalMessage))
                                .setPositiveButton("Rozum\u00edm", null);
                        // After maximum preconditioning starts, two follow-up buttons offer
                        // regular climate or switching climate off. Each checks generation,
                        // vehicle and session again, dismisses the result dialog through
                        // active[0], which is filled once the dialog is shown, and starts a new
                        // confirmed action.
                        if ("preconditioning_max_on".equals(action)
                                && "ok".equals(rawStatus) && !result[0].optBoolean("replayed", false)) {
                            builder.setMessage(spoken + "\n\nMaxim\u00e1ln\u00ed re\u017eim byl zapnut. To nen\u00ed "
                                    + "potvrzen\u00ed dosa\u017een\u00ed teploty baterie. A\u017e budete cht\u00edt p\u0159\u00edpravu "
                                    + "ukon\u010dit, m\u016f\u017eete ponechat b\u011b\u017enou klimu, nebo vypnout klimatizaci.");
                            LinearLayout box = DriveTheme.plain(this);
                            box.setPadding(dp(20), dp(8), dp(20), dp(8));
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
                                followButton.setEnabled(capable(followUp) && !commandUncertain());
                                add(box, followButton, 8);
                            }
                            builder.setView(box);
                        }
                        // After maximum mode is turned off, climate off is offered when allowed,
                        // provided the same vehicle is still selected.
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
                        // The summary is spoken unless a microphone is active or spoken answers
                        // are off.
                        speakAnswer(summary);
                    });
                }).create();
        // Tracked so clearDialog can close a pending unlock confirmation; the listener clears the
        // field only if it still refers to this dialog.
        if ("door_unlock".equals(action)) {
            unlockConfirmation = confirmation;
            confirmation.setOnDismissListener(ignored -> {
                if (unlockConfirmation == confirmation) unlockConfirmation = null;
            });
        }
        confirmation.show();
    }


    /**
     * True while the activity is alive and UnlockInputPolicy.bound accepts the captured token,
     * vehicle and generation against the current ones, together with foreground state and the
     * selection-required flag.
     */
    private boolean unlockBound(String sessionToken, String vehicleId, long generation) {
        return !isDestroyed() && !isFinishing() && UnlockInputPolicy.bound(sessionToken,
                vehicleId, generation, currentToken(), Store.prefs(this).getString("seldavik_vehicle_id", ""),
                voiceActionGeneration, foreground,
                Store.prefs(this).getBoolean("seldavik_vehicle_selection_required", false));
    }


    /**
     * Sets or changes the unlock PIN. The pre-increment gives this flow its own generation and
     * voids older callbacks; the binding is checked before the request, on the worker and in each
     * continuation. A failed status or a lock, lockedSeconds above 0, shows the server's error
     * instead of the dialog.
     */
    private void setupUnlockPin() {
        if (busy || !foreground) return;
        if (localVoice != null) localVoice.cancel();
        if (cloudVoice != null) cloudVoice.cancel();
        cloudPending = false;
        final String sessionToken = currentToken();
        final String vehicleId = Store.prefs(this).getString("seldavik_vehicle_id", "");
        final long generation = ++voiceActionGeneration;
        final JSONObject[] status = new JSONObject[1];
        if (!unlockBound(sessionToken, vehicleId, generation)) return;
        run("Overuji PIN guard", () -> {
            if (unlockBound(sessionToken, vehicleId, generation)) {
                status[0] = UnlockGuardClient.status(this, sessionToken, vehicleId);
            }
        }, () -> {
            if (!unlockBound(sessionToken, vehicleId, generation) || status[0] == null) return;
            if (!status[0].optBoolean("success")) {
                showUnlockError(status[0]);
                return;
            }
            if (status[0].optInt("lockedSeconds", 0) > 0) {
                showUnlockError(status[0]);
                return;
            }
            unlockPinDialog.show(this,
                    Store.prefs(this).getString("seldavik_vehicle_name", "Tesla"), true,
                    status[0].optBoolean("configured"), (heslo, pin, potvrzeni) -> {
                        if (!unlockBound(sessionToken, vehicleId, generation) || busy) return;
                        // The three entries sit in an array that is cleared in finally once the
                        // setup call returns or throws.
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
                            // Readiness is reset to unknown so unlocking needs a new check after
                            // the PIN change.
                            applyControlStatus(null);
                            new AlertDialog.Builder(this).setTitle("PIN nastaven")
                                    .setMessage("Obnovte prehled pro overeni pripravenosti odemykani.")
                                    .setPositiveButton("Rozumim", null).show();
                        });
                    });
        });
    }


    /**
     * Collects the unlock PIN and obtains a grant for door_unlock. A random request ID per attempt
     * is sent with the PIN and reused as the command's idempotency key, and the PIN array is
     * cleared after the call.
     */
    private void authorizeUnlockPin() {
        if (busy || !foreground) return;
        final String accountToken = currentToken();
        final String boundVehicleId = Store.prefs(this).getString("seldavik_vehicle_id", "");
        final long generation = ++voiceActionGeneration;
        if (!unlockBound(accountToken, boundVehicleId, generation)) return;
        unlockPinDialog.show(this, Store.prefs(this).getString("seldavik_vehicle_name", "Tesla"),
                false, false, (intensity, typedPin, secure) -> {
                    if (!unlockBound(accountToken, boundVehicleId, generation) || busy) return;
                    final String unlockRequestId = UUID.randomUUID().toString();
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
                                // The grant is removed from the response and must be exactly 64
                                // lowercase hex digits, otherwise nothing is sent. A valid grant
                                // re-enters vehicleAction, which checks everything again and asks
                                // for confirmation.
                                final String grant = response[0].optString("guardGrant");
                                response[0].remove("guardGrant");
                                if (!grant.matches("[a-f0-9]{64}")) {
                                    showDetails("Server nevratil platne overeni PIN. Prikaz nebyl odeslan.");
                                    return;
                                }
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



    /**
     * Speaks text only in the foreground with no microphone active and only when spoken answers
     * are on, which is the default.
     */
    private void speakAnswer(String text) {
        if (!foreground || voiceListening || cloudRecording || cloudPending) return;
        if (localVoice != null && Store.prefs(this).getBoolean("voice_answers", true)) {
            localVoice.speak(text);
        }
    }


    /**
     * Writes voice state into whichever views the last render created, skipping null ones. The
     * cloud button stays enabled during recording so a second press can finish it, even if speech
     * has meanwhile become unavailable.
     */
    private void updateVoicePanel() {
        if (isDestroyed()) return;
        if (voiceStatusView != null) voiceStatusView.setText(voiceStatus);
        if (transcriptView != null) {
            transcriptView.setText(lastTranscript.isEmpty() ? "" : "Rozpoznáno: " + lastTranscript);
        }
        if (localMicrophoneView != null) {
            localMicrophoneView.setText(voiceListening ? "Zastavit lokální poslech" : "Mikrofon – lokálně");
            localMicrophoneView.setEnabled(!busy && !cloudRecording && !cloudPending);
        }
        if (cloudMicrophoneView != null) {
            cloudMicrophoneView.setText(cloudRecording ? "Mluvím… Dokončit a přepsat" : "Říct povel");
            cloudMicrophoneView.setEnabled(!(busy || voiceListening || cloudPending)
                    && (speechAvailable || cloudRecording));
        }
        if (speechStatusView != null) speechStatusView.setText(speechReason);
    }


    /**
     * Asks the server for speech and intent availability and updates the panel in place.
     */
    private void checkSpeechStatus() {
        if (busy || cloudRecording) return;
        final JSONObject[] response = new JSONObject[1];
        run("Ověřuji API hlasu", () -> response[0] = SeldavikClient.speechStatus(this),
                () -> {
                    speechAvailable = response[0].optBoolean("available", false);
                    applyIntentStatus(response[0]);
                    speechReason = response[0].optString("reason", "Stav nelze ověřit.");
                    updateVoicePanel();
                });
    }


    /**
     * The first press asks for consent and starts recording; a press during recording finishes it.
     * Vehicle, generation and token are captured before the dialog and checked again on confirm,
     * so a change in between cancels the recording.
     */
    private void startCloudVoice() {
        if (cloudRecording) {
            cloudVoice.finish();
            return;
        }
        if (busy || cloudPending || voiceListening || !speechAvailable
                || !foreground || !Store.seldavikSignedIn(this)) return;
        final long consentGeneration = voiceActionGeneration;
        final String selectedVehicle = Store.prefs(this).getString("seldavik_vehicle_id", "");
        final String consentToken;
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
                    // This consent also covers sending text for intent resolution until
                    // clearDialog resets it.
                    textCloudConsent = true;
                    cloudToken = consentToken;
                    cloudGeneration = consentGeneration;
                    localVoice.cancel();
                    cloudPending = true;
                    updateVoicePanel();
                    cloudRequestId = UUID.randomUUID().toString();
                    cloudVehicleId = selectedVehicle;
                    // The start event uses the request ID with a -start suffix, and upload errors
                    // use -error.
                    reportVoiceEvent(cloudVehicleId, cloudRequestId + "-start", "audio_start",
                            "voice_api", "unspecified", "reported");
                    // Auto-finish is read now, so a change takes effect on the next recording.
                    cloudVoice.start(Store.prefs(this).getBoolean("voice_auto_finish", false));
                })
                .show();
    }


    private void uploadVoice(File audio) {
        // The clip is deleted when the screen cannot use it.
        if (!foreground || busy || !Store.seldavikSignedIn(this)) {
            audio.delete();
            return;
        }
        // The request state is snapshotted before the background call. Another recording may
        // overwrite the cloud fields before the result arrives. The generation is the one seen when
        // recording was confirmed, so an action started during the recording drops the transcript.
        final long voiceGeneration = cloudGeneration;
        final String requestId = cloudRequestId;
        final String requestVehicle = cloudVehicleId;
        final String boundToken = cloudToken;
        final JSONObject[] response = new JSONObject[1];
        run("Převádím český hlas přes API",
                () -> {
                    // A token mismatch throws into run()'s generic error path; the audio file is
                    // deleted whatever happens.
                    try {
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
                    // The transcript is dropped if the generation moved on since consent or the
                    // token changed.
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
                    // An empty transcript ends with a notice and no command.
                    if (heard.trim().isEmpty()) {
                        voiceStatus = "API nerozpoznalo žádný text.";
                        updateVoicePanel();
                        return;
                    }
                    handleVoice(heard, "voice_api", requestId);
                });
    }


    /**
     * Reports the parsed voice result when the event API is available. Kinds map to event types
     * and the outcome is unsupported, cancelled or reported; for example an UNSUPPORTED_CRUISE
     * result becomes type unsupported_cruise with outcome unsupported.
     */
    private void logVoice(VoiceCommands.Result result, String source, String requestId) {
        if (!eventApiAvailable || !foreground) return;
        final String eventVehicle = Store.prefs(this).getString("seldavik_vehicle_id", "");
        if (!DriveFlow.usableVehicleId(eventVehicle)) return;
        String type = result.kind == VoiceCommands.Kind.FLASH ? "flash"
                : result.kind == VoiceCommands.Kind.HORN ? "honk"
                : result.kind == VoiceCommands.Kind.WAKE ? "wake"
                : result.kind == VoiceCommands.Kind.BATTERY ? "battery"
                : result.kind == VoiceCommands.Kind.TEMPERATURE ? "temperature"
                : result.kind == VoiceCommands.Kind.STATUS ? "status"
                : result.kind == VoiceCommands.Kind.UNSUPPORTED_WINDOW ? "unsupported_window"
                : result.kind == VoiceCommands.Kind.UNSUPPORTED_CRUISE ? "unsupported_cruise"
                : result.kind == VoiceCommands.Kind.CANCEL ? "cancel" : "unknown";
        // Climate, temperature, charging and preconditioning kinds replace the fallback unknown
        // from the chain above.
        if (result.kind == VoiceCommands.Kind.CLIMATE_ON) type = "climate_on";
        else if (result.kind == VoiceCommands.Kind.CLIMATE_OFF) type = "climate_off";
        else if (result.kind == VoiceCommands.Kind.SET_TEMPS) type = "set_temps";
        else if (result.kind == VoiceCommands.Kind.CHARGE_START) type = "charge_start";
        else if (result.kind == VoiceCommands.Kind.CHARGE_STOP) type = "charge_stop";
        else if (result.kind == VoiceCommands.Kind.PRECONDITIONING_MAX_ON) type = "preconditioning_max_on";
        else if (result.kind == VoiceCommands.Kind.PRECONDITIONING_MAX_OFF) type = "preconditioning_max_off";
        reportVoiceEvent(eventVehicle, requestId, type, source,
                result.window.name().toLowerCase(Locale.ROOT),
                (type.startsWith("unsupported") || result.kind == VoiceCommands.Kind.UNSUPPORTED)
                        ? "unsupported" : ("cancel".equals(type) ? "cancelled" : "reported"));
    }


    /**
     * Sends one event on eventWorker when the API is available and the vehicle ID is usable. The
     * token is read on the UI thread and compared again before sending, so an event from a
     * previous session is not posted; a failed token read skips the event.
     */
    private void reportVoiceEvent(String vehicleId, String requestId, String type,
                                  String source, String window, String outcome) {
        if (!eventApiAvailable || !DriveFlow.usableVehicleId(vehicleId)) return;
        try {
            final String token = Store.seldavikToken(this);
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


    /**
     * Builds the voice panel of the vehicle tab and sets the view fields that updateVoicePanel
     * writes to.
     */
    private void renderVoice() {
        LinearLayout c = DriveTheme.plain(this);
        add(root, c, 12);
        cloudMicrophoneView = button(
                cloudRecording ? "Mluvím… Dokončit a přepsat" : "Říct povel",
                true, () -> startCloudVoice());
        DriveTheme.microphone(cloudMicrophoneView);
        add(c, cloudMicrophoneView, 0);
        voiceStatusView = text(voiceStatus, 12, MUTED, false);
        add(c, voiceStatusView, 8);
        if (!speechAvailable) {
            add(c, text(speechReason, 12, MUTED, false), 6);
        }
        conversationView = new LinearLayout(this);
        conversationView.setOrientation(LinearLayout.VERTICAL);
        add(c, conversationView, 8);
        renderConversation();

        final EditText input = new EditText(this);
        DriveTheme.input(input);
        input.setHint("Napište povel či odpověď…");
        input.setSingleLine(true);
        // Typed text is capped at 500 characters, the same length appendTurn keeps per turn.
        input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(500)});
        LinearLayout row = new LinearLayout(this);
        row.setGravity(android.view.Gravity.CENTER_VERTICAL);
        LinearLayout.LayoutParams grow = new LinearLayout.LayoutParams(0,
                ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        grow.rightMargin = dp(8);
        row.addView(input, grow);
        row.addView(button("Poslat", false, () -> {
            String value = input.getText().toString().trim();
            // Typed input is handled with source button and a new request ID; blank input is
            // ignored.
            if (!value.isEmpty()) handleVoice(value, "button", UUID.randomUUID().toString());
        }), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        add(c, row, 8);
        add(c,
                text(intentAvailable ? "AI upřesnění dostupné · jen s vaším souhlasem"
                        : "AI upřesnění není dostupné · podporované povely fungují bez něj", 11,
                        MUTED, false), 6);
        updateVoicePanel();
    }


    /**
     * Builds the settings tab's widget help and voice options; localMicrophoneView stays null
     * unless the details are expanded.
     */
    private void renderVoiceSettings() {
        LinearLayout winter = card();
        add(winter, text("Zimní příprava a widget", 20, TEXT, true), 0);
        add(winter,
                text("Podržte volné místo na domovské obrazovce > Widgety > Nordvik Drive a přetáhněte widget na plochu. Zobrazuje poslední načtený vzorek auta, ne živá data. Obnovuje se jen po skutečném načtení v aplikaci. Příprava auta otevře Drive, ověří podmínky a vyžádá potvrzení. Neprobouzí auto automaticky.",
                        13, MUTED, false), 8);
        LinearLayout c = card();
        add(c, text("Hlas a soukromí", 20, TEXT, true), 0);
        localMicrophoneView = null;
        speechStatusView = text(speechReason, 12, MUTED, false);
        add(c, speechStatusView, 12);
        Switch autoFinish = new Switch(this);
        DriveTheme.switchTint(autoFinish);
        autoFinish.setMinHeight(dp(48));
        autoFinish.setText("Automaticky dokončit po tichu");
        autoFinish.setTextSize(13);
        autoFinish.setTextColor(TEXT);
        autoFinish.setChecked(Store.prefs(this).getBoolean("voice_auto_finish", false));
        autoFinish.setOnCheckedChangeListener((button, value) ->
                Store.prefs(this).edit().putBoolean("voice_auto_finish", value).apply());
        add(c, autoFinish, 8);
        add(c,
                text("Vypnuto: dokončíte tlačítkem. Zapnuto: po 3 s ticha a nejméně 6 s nahrávání, až po zachycení hlasu. Nejvýše 12 s. Změna platí pro příští nahrávku.",
                        12, MUTED, false), 6);
        updateVoicePanel();
        add(c,
                text("Řekněte například: Zapni klimu. Nastav teplotu na 22 stupňů. Spusť nabíjení. Jaká je teplota? Akci vždy potvrdíte na displeji.",
                        12, MUTED, false), 10);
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
                        // Toggles local listening; it starts only in the foreground while no
                        // request runs and no cloud recording is active or pending.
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
                            12, MUTED, false), 8);
            add(c, button("Zkontrolovat API hlasu", false, this::checkSpeechStatus), 8);
            Switch answers = new Switch(this);
            DriveTheme.switchTint(answers);
            answers.setMinHeight(dp(48));
            answers.setText("Číst odpovědi českým offline hlasem");
            answers.setTextColor(TEXT);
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
                            12, MUTED, false), 10);
            add(c,
                    button("Okna a tempomat – možnosti API", false, () ->
                            voiceAnswer("API nepodporuje jednotlivá okna ani jejich procentní polohu. Umí pouze společné pootevření nebo zavření oken, které zatím nezapojujeme. Tempomat/TACC na 120 km/h přes Fleet API nastavit nelze. Omezovač rychlosti není tempomat.")),
                    12);
        }
    }

    /**
     * Privacy and safety card shown in the connection view.
     */
    private void renderPrivacySafety() {
        LinearLayout s = card();
        add(s, text("Soukromí a bezpečnost",20,TEXT,true),0);
        add(s, text("Komunikace s jiným uživatelem je dostupná pouze po zadání jeho celého přesného telefonního čísla a začíná žádostí. Obsah může zahrnovat text, fotografii, hlasovou zprávu a internetový hovor.\n\nAplikaci ani infotainment za jízdy neobsluhujte. Odvedení pozornosti může způsobit nevěnování se řízení, ztrátu kontroly nad vozidlem, nehodu, škodu, zranění nebo smrt. Službu používejte jen v bezpečně odstaveném vozidle a dodržujte právní předpisy.\n\nVýsledek každého pokusu o ovládání fyzicky ověřte u vozidla. Služba nezaručuje doručení komunikace, spojení hovoru ani provedení příkazu; při nejasném stavu akci automaticky neopakujte.",13,MUTED,false),10);
        add(s, text("Aktuální verze je po potvrzení evidována serverem pod přihlášeným Drive účtem jako elektronické potvrzení. Nejde o kvalifikovaný elektronický podpis.",12,MUTED,false),10);
        add(s, button("Ochrana soukromí a podmínky", false, OwnerActivity.this::openPrivacyPage),12);
    }


    private void openPrivacyPage() {
        try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.vendor-site.example/drive/privacy.php"))); } catch (ActivityNotFoundException e) { Toast.makeText(this,"Odkaz nelze otevřít.",Toast.LENGTH_LONG).show(); }
    }


    // Returns true when no consent is pending; otherwise shows the blocking consent dialog.
    private boolean ensureDriveTerms() {
        // Not being signed in and having already accepted both count as no consent pending; a
        // dialog already showing is not opened twice.
        if (!Store.seldavikSignedIn(this) || Store.driveTermsAccepted(this)) return true;
        if (termsDialog != null && termsDialog.isShowing()) return false;
        LinearLayout content = DriveTheme.plain(this);
        int m = dp(20); content.setPadding(m, dp(8), m, 0);
        content.addView(text("Komunikace s jiným uživatelem je dostupná pouze po zadání jeho celého přesného telefonního čísla a začíná žádostí. Obsah může zahrnovat text, fotografii, hlasovou zprávu a internetový hovor.\n\nAplikaci ani infotainment za jízdy neobsluhujte. Odvedení pozornosti může způsobit nevěnování se řízení, ztrátu kontroly nad vozidlem, nehodu, škodu, zranění nebo smrt. Službu používejte jen v bezpečně odstaveném vozidle a dodržujte právní předpisy.\n\nVýsledek každého pokusu o ovládání fyzicky ověřte u vozidla. Služba nezaručuje doručení komunikace, spojení hovoru ani provedení příkazu; při nejasném stavu akci automaticky neopakujte.\n\nStisknutím tlačítka bude aktuální verze elektronicky potvrzena vaším přihlášeným Drive účtem a evidována na serveru. Nejde o kvalifikovaný elektronický podpis.",13,TEXT,false));
        Button podminky = button("Otevřít úplné znění",false,OwnerActivity.this::openPrivacyPage);
        LinearLayout.LayoutParams pp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT); pp.topMargin=dp(12); content.addView(podminky,pp);
        ScrollView scroll = new ScrollView(this); scroll.setFillViewport(true); scroll.addView(content);
        // The scroll area takes 58 percent of the screen height so the dialog buttons stay
        // visible.
        int height = (int) (getResources().getDisplayMetrics().heightPixels * 0.58f);
        scroll.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,height));
        // Button listeners are attached in the show listener, replacing the default ones, so a
        // click does not dismiss the dialog by itself.
        termsDialog = new AlertDialog.Builder(this).setTitle("Soukromí a bezpečnost Seldavik Drive").setView(scroll).setCancelable(false).setNegativeButton("Nesouhlasím a odhlásit",null).setPositiveButton("Souhlasím a podepisuji",null).create();
        termsDialog.setOnShowListener(dialog -> {
            termsDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(view -> {
                // Declining removes the local login and all account state from the screen.
                Store.clearSeldavik(this); termsDialog.dismiss(); termsDialog=null; resetSetupState(); connected=false; vehicles=new JSONArray(); detail=new JSONObject(); status="Bez souhlasu nebyla služba spuštěna. Přihlášení bylo z telefonu odstraněno."; render();
            });
            termsDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> {
                // Both buttons stay disabled while the acceptance request runs on the worker.
                Button positive=termsDialog.getButton(AlertDialog.BUTTON_POSITIVE), negative=termsDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                positive.setEnabled(false); negative.setEnabled(false); positive.setText("Podepisuji…");
                worker.execute(() -> {
                    try {
                        JSONObject consent = SeldavikClient.consentStatus(this).getJSONObject("consent");
                        String version=consent.getString("requiredVersion"), hash=consent.getString("termsHash");
                        // Only the terms version this app knows and a hash of 64 lowercase hex
                        // digits are accepted; the server's confirmation must then echo the
                        // version, the hash, accepted true and source android before the local
                        // flag is stored.
                        if(!Store.DRIVE_TERMS_VERSION.equals(version)||!hash.matches("[a-f0-9]{64}")) throw new Exception("Aplikace nezná aktuální verzi podmínek. Aktualizujte ji.");
                        JSONObject accepted = SeldavikClient.acceptConsent(this,version,hash).optJSONObject("consent");
                        if(accepted==null||!accepted.optBoolean("accepted",false)||!version.equals(accepted.optString("requiredVersion"))||!hash.equals(accepted.optString("termsHash"))||!"android".equals(accepted.optString("source"))) throw new Exception("Server nevrátil platné potvrzení aktuálního souhlasu.");
                        if(!Store.acceptDriveTerms(this)) throw new Exception("Potvrzení nelze bezpečně uložit v telefonu.");
                        // On success the dialog closes and a refresh starts; an auth error ends
                        // the login, and other errors re-enable the buttons and show the message.
                        runOnUiThread(() -> { termsDialog.dismiss(); termsDialog=null; status="Souhlas byl elektronicky potvrzen přihlášeným účtem."; render(); refresh(); });
                    } catch (SeldavikClient.AuthError e) { runOnUiThread(this::expireConsentLogin); } catch (Exception e) { runOnUiThread(() -> { positive.setEnabled(true); negative.setEnabled(true); positive.setText("Souhlasím a podepisuji"); Toast.makeText(this,e.getMessage() == null ? "Souhlas se nepodařilo evidovat." : e.getMessage(),Toast.LENGTH_LONG).show(); }); }
                });
            });
        });
        termsDialog.show();
        return false;
    }


    /**
     * Clears the login after an auth error during consent and reopens the login screen.
     */
    private void expireConsentLogin() {
        Store.clearSeldavik(this); if(termsDialog!=null){termsDialog.dismiss();termsDialog=null;} resetSetupState(); connected=false; vehicles=new JSONArray(); detail=new JSONObject(); status="Přihlášení vypršelo. Přihlaste se znovu a potom potvrďte aktuální podmínky."; render(); login();
    }


    /**
     * Adds an assistant turn, shows the vehicle tab when a vehicle view exists so the conversation
     * is visible, re-renders and speaks the answer.
     */
    private void voiceAnswer(String answer) {
        appendTurn("assistant", answer); voiceStatus="Odpověď je v dialogu."; if(connected&&vehicles.length()>0){selectedTab=0;manageConnection=false;} render(); speakAnswer(answer);
    }


    /**
     * Closes unlock dialogs and resets the conversation, the cloud text consent and the
     * clarification state.
     */
    private void clearDialog() { unlockPinDialog.cancel(); if(unlockConfirmation!=null){unlockConfirmation.dismiss();unlockConfirmation=null;} conversation=new JSONArray(); lastTranscript=""; textCloudConsent=false; awaitingClarification=false; conversationView=null; voiceStatus="Stiskněte mikrofon a řekněte jeden příkaz."; }


    // Keeps at most the last 6 turns, each cut to 500 characters.
    private void appendTurn(String role,String text){if(text==null)return;try{conversation.put(new JSONObject().put("role",role).put("text",text.substring(0,Math.min(500,text.length()))));if(conversation.length()>6){JSONArray fresh=new JSONArray();for(int i=conversation.length()-6;i<conversation.length();i++)fresh.put(conversation.getJSONObject(i));conversation=fresh;}}catch(JSONException ignored){}renderConversation();}

    /**
     * Deep copy through a string round trip, so later turns do not alter what is sent.
     */
    private JSONArray conversationSnapshot(){try{return new JSONArray(conversation.toString());}catch(JSONException e){return new JSONArray();}}

    /**
     * Shows at most the last 4 of the up to 6 stored turns.
     */
    private void renderConversation(){if(conversationView==null)return;conversationView.removeAllViews();for(int i=Math.max(0,conversation.length()-4);i<conversation.length();i++){JSONObject turn=conversation.optJSONObject(i);if(turn==null)continue;boolean user="user".equals(turn.optString("role"));TextView message=text((user?"Vy: ":"Asistent: ")+turn.optString("text"),14,TEXT,false);message.setPadding(dp(12),dp(10),dp(12),dp(10));message.setBackground(shape(user?DriveTheme.SECONDARY:CARD));add(conversationView,message,6);}}


    /**
     * Intent resolution is available only for intentApiVersion exactly 1 with intentAvailable
     * true.
     */
    private void applyIntentStatus(JSONObject reply){intentAvailable=reply!=null&&reply.optInt("intentApiVersion",0)==1&&reply.optBoolean("intentAvailable",false);}

    // The request is dropped if the generation, vehicle or login changed while the consent dialog was open.
    private void requestIntent(String transcript,JSONArray turns,String origin,String requestId){if(!intentAvailable){awaitingClarification=false;voiceAnswer("AI porozumění není dostupné. Zkuste: Zapni klimu, Nastav teplotu na 22 stupňů nebo Stav baterie.");return;}if(!IntentProposal.cloudEligible(transcript)){voiceAnswer("Upřesněte jeden krátký povel. Nic neodesílám.");return;}long generation=voiceActionGeneration;String vehicle=Store.prefs(this).getString("seldavik_vehicle_id",""),token;try{token=Store.seldavikToken(this);}catch(Exception e){voiceAnswer("Nejprve se přihlaste.");return;}Runnable send=()->{if(!foreground||busy||generation!=voiceActionGeneration||!vehicle.equals(Store.prefs(this).getString("seldavik_vehicle_id",""))||!intentAvailable)return;try{if(!token.equals(Store.seldavikToken(this)))return;}catch(Exception e){return;}textCloudConsent=true;resolveIntent(transcript,turns,origin,requestId,generation,vehicle,token);};if(textCloudConsent&&!"voice_local".equals(origin))send.run();else new AlertDialog.Builder(this).setTitle("Odeslat text pro AI porozumění?").setMessage("Seldavik a OpenAI obdrží tento text a nejvýše 6 posledních zpráv dialogu, každou do 500 znaků. Zvuk lokálního poslechu se neodesílá. Dialog zůstává pouze v paměti do opuštění aplikace. AI jen navrhne akci nebo položí otázku; akci vždy potvrdíte zvlášť.").setNegativeButton("Zůstat lokálně",(d,w)->voiceAnswer("Text neodesílám. Zkuste jeden podporovaný krátký povel.")).setPositiveButton("Souhlasím s odesláním textu",(d,w)->send.run()).show();}

    // The reply is accepted only with exactly the expected keys and types before it is validated as a proposal.
    private void resolveIntent(String transcript,JSONArray turns,String origin,String requestId,long generation,String vehicle,String token){JSONObject[] replyRef={null};boolean[] failed={false};run("Upřesňuji povel",()->{if(!foreground||generation!=voiceActionGeneration||!token.equals(Store.seldavikToken(this))||!vehicle.equals(Store.prefs(this).getString("seldavik_vehicle_id","")))return;try{replyRef[0]=SeldavikClient.intent(this,transcript,turns,requestId);}catch(SeldavikClient.AuthError e){throw e;}catch(Exception e){failed[0]=true;}},()->{if(!foreground||generation!=voiceActionGeneration||!vehicle.equals(Store.prefs(this).getString("seldavik_vehicle_id","")))return;try{if(!token.equals(Store.seldavikToken(this)))return;}catch(Exception ignored){return;}awaitingClarification=false;JSONObject reply=replyRef[0];boolean shape=reply!=null;if(reply!=null){Iterator<String> keys=reply.keys();while(keys.hasNext())if(!keys.next().matches("success|kind|action|temperatureC|reply"))shape=false;}IntentProposal proposal=failed[0]||!shape||!(reply.opt("success") instanceof Boolean)||!(reply.opt("kind") instanceof String)||!(reply.opt("reply") instanceof String)||reply.has("action")&&!reply.isNull("action")&&!(reply.opt("action") instanceof String)?null:IntentProposal.validate(reply.optBoolean("success",false),reply.optString("kind"),reply.isNull("action")?null:reply.optString("action",null),reply.isNull("temperatureC")?null:reply.opt("temperatureC"),reply.optString("reply"));if(proposal==null){voiceAnswer("AI nevrátila platný návrh. Nic neprovedu. Zkuste například: Zapni klimu nebo Nastav teplotu na 22 stupňů.");return;}if(!"proposal".equals(proposal.kind)){awaitingClarification="question".equals(proposal.kind);voiceAnswer(proposal.reply);return;}String action=proposal.action;if("status".equals(action)||"battery".equals(action)||"temperature".equals(action)){loadVoiceData("status".equals(action)?VoiceCommands.Kind.STATUS:"battery".equals(action)?VoiceCommands.Kind.BATTERY:VoiceCommands.Kind.TEMPERATURE,transcript);return;}appendTurn("assistant","Návrh: "+VehicleActions.label(action)+("set_temps".equals(action)?" · řidič i spolujezdec "+String.format(Locale.forLanguageTag("cs-CZ"),"%.1f °C",proposal.temperatureC):"")+". Vyžaduje potvrzení a kontrolu serveru.");if("wake_up".equals(action))vehicleAction(action,origin,requestId,proposal.temperatureC);else verifyVoiceAction(action,origin,requestId,proposal.temperatureC);});}

    /**
     * Local transcripts get a fresh request ID.
     */
    private void handleVoice(String transcript){handleVoice(transcript,"voice_local",UUID.randomUUID().toString());}



  /**
   * Routes one utterance. The previous turns are copied before the new user turn is added, so
   * intent resolution gets the history and the transcript separately. Order: cancel, ineligible
   * unknown phrase, reply to a clarification, window request, other unknown phrase, unsupported,
   * sign-in checks, then data queries or actions.
   */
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
    JSONArray previous = conversationSnapshot();
    appendTurn("user", question);
    logVoice(result, supplied, turnId);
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
    // A reply to an AI question goes back to intent resolution.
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
    // Any other eligible unknown phrase also goes to intent resolution.
    if (result.kind == VoiceCommands.Kind.UNKNOWN) {
      requestIntent(question, previous, supplied, turnId);
      return;
    }
    if (result.kind == VoiceCommands.Kind.UNSUPPORTED_CRUISE || result.kind == VoiceCommands.Kind.UNSUPPORTED) {
      voiceAnswer(result.explanation);
      return;
    }
    String vehicleId = Store.prefs(this).getString("seldavik_vehicle_id", "");
    // Data answers and actions need sign-in, a connected account and a usable vehicle.
    if (!Store.seldavikSignedIn(this) || !connected || !DriveFlow.usableVehicleId(vehicleId)) {
      voiceAnswer("Nejprve se přihlaste, připojte Tesla účet a vyberte vozidlo.");
      return;
    }
    boolean mutation = result.kind == VoiceCommands.Kind.FLASH || result.kind == VoiceCommands.Kind.HORN || result.kind == VoiceCommands.Kind.WAKE
        || result.kind == VoiceCommands.Kind.CLIMATE_ON || result.kind == VoiceCommands.Kind.CLIMATE_OFF || result.kind == VoiceCommands.Kind.SET_TEMPS
        || result.kind == VoiceCommands.Kind.CHARGE_START || result.kind == VoiceCommands.Kind.CHARGE_STOP
        || result.kind == VoiceCommands.Kind.PRECONDITIONING_MAX_ON
        || result.kind == VoiceCommands.Kind.PRECONDITIONING_MAX_OFF;
    // Non-mutating kinds such as battery, temperature and status load fresh data instead.
    if (!mutation) {
      loadVoiceData(result.kind, question);
      return;
    }
    // WAKE is the only mutating kind left for the final default of this chain.
    String action = result.kind == VoiceCommands.Kind.FLASH ? "flash_lights" : result.kind == VoiceCommands.Kind.HORN ? "honk_horn" : result.kind == VoiceCommands.Kind.CLIMATE_ON ? "climate_on" : result.kind == VoiceCommands.Kind.CLIMATE_OFF ? "climate_off" : result.kind == VoiceCommands.Kind.SET_TEMPS ? "set_temps" : result.kind == VoiceCommands.Kind.CHARGE_START ? "charge_start" : result.kind == VoiceCommands.Kind.CHARGE_STOP ? "charge_stop" : result.kind == VoiceCommands.Kind.PRECONDITIONING_MAX_ON ? "preconditioning_max_on" : result.kind == VoiceCommands.Kind.PRECONDITIONING_MAX_OFF ? "preconditioning_max_off" : "wake_up";
    // Wake skips the fresh readiness fetch; vehicleAction still checks canWake through capable().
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


  /**
   * Loads fresh vehicle data and answers from it; it also replaces detail, so the home metrics
   * show the new sample at the next render.
   */
  private void loadVoiceData(VoiceCommands.Kind kind, String question) {
    final long action = voiceActionGeneration;
    final String token; try { token = Store.seldavikToken(this); } catch (Exception exception) { return; }
    final String vehicle = Store.prefs(this).getString("seldavik_vehicle_id", "");
    final JSONObject[] result = new JSONObject[1];
    run("Načítám údaje pro hlasovou odpověď", () -> result[0] = SeldavikClient.vehicle(this, vehicle), () -> {
      if (!foreground || action != voiceActionGeneration || !vehicle.equals(Store.prefs(this).getString("seldavik_vehicle_id", ""))) return;
      try { if (!token.equals(Store.seldavikToken(this))) return; } catch (Exception exception) { return; }
      detail = result[0].optJSONObject("vehicle"); if (detail == null) detail = new JSONObject();
      String answer;
      if (kind == VoiceCommands.Kind.TEMPERATURE) {
        // A missing or null temperature is named as unavailable instead of formatted.
        answer = "Podle údajů vrácených Teslou: " + (detail.has("insideTemp") && !detail.isNull("insideTemp") ? "uvnitř " + String.format(Locale.forLanguageTag("cs-CZ"), "%.1f", detail.optDouble("insideTemp")) + " stupňů. " : "Vnitřní teplota není dostupná. ") + (detail.has("outsideTemp") && !detail.isNull("outsideTemp") ? "Venku " + String.format(Locale.forLanguageTag("cs-CZ"), "%.1f", detail.optDouble("outsideTemp")) + " stupňů." : "Venkovní teplota není dostupná.");
      } else if (question.toLowerCase(Locale.ROOT).contains("dojezd") || question.toLowerCase(Locale.ROOT).contains("ujedu")) {
        // Range is chosen by keyword in the lowercased question; for example a question containing
        // dojezd with rangeKm 287.4 answers 287 kilometres.
        answer = "Podle údajů vrácených Teslou: " + (detail.has("rangeKm") && !detail.isNull("rangeKm") ? "dojezd přibližně " + (Math.round(detail.optDouble("rangeKm"))) + " kilometrů." : "Dojezd není dostupný.");
      } else {
        // Otherwise the battery level is given, and for a status question also the charging state.
        answer = "Podle údajů vrácených Teslou: " + (detail.has("batteryLevel") && !detail.isNull("batteryLevel") ? "baterie " + detail.optInt("batteryLevel") + " procent." : "Stav baterie není dostupný.");
        if (kind == VoiceCommands.Kind.STATUS) answer += " Nabíjení: " + VehicleActions.chargingState(detail.optString("chargingState", "")) + ".";
      }
      // Timestamp 0 means freshness is unknown; a sample older than 120 000 ms adds a staleness
      // note.
      long timestamp = detail.optLong("timestamp", 0); if (timestamp == 0) answer += " Čas údajů není dostupný, čerstvost nelze ověřit."; else if (System.currentTimeMillis() - timestamp > 120000) answer += " Údaje mohou být starší.";
      voiceAnswer(answer);
    });
  }




  /**
   * Command setup: session probe, readiness check, consent and virtual-key steps with their
   * current state.
   */
  private void renderCommandSetup() {
    if (vehicles.length() == 0) return;
    LinearLayout card = card();
    add(card, text("Příprava ovládání", 20, TEXT, true), 0);
    if (!detail.optString("softwareVersion").isEmpty()) add(card, text("Software: " + detail.optString("softwareVersion"), 12, MUTED, false), 8);
    actionButton(card, "session_probe");
    add(card, button("Zkontrolovat připravenost ovládání", false, this::loadControlStatus), 10);
    JSONArray reasons = controlReport.optJSONArray("reasons");
    if (reasons != null) for (int i = 0; i < reasons.length(); i++) add(card, text(reasons.optString(i), 12, MUTED, false), 6);
    add(card, text("1. Souhlas Tesla", 16, TEXT, true), 12);
    // The consent text distinguishes unknown, granted and missing permissions.
    add(card, text(!consentKnown ? "Stav souhlasu není ověřený. Pokud se nenačte, aktualizujte serverové API." : (commandConsent ? "Tesla oprávnění pro ovládání jsou udělená." : "Propojení zatím nemá všechna oprávnění pro ovládání a kontrolu parkování."), 13, commandConsent && consentKnown ? ACCENT : MUTED, false), 8);
    Button command = button(commandConsent ? "Obnovit souhlas pro ovládání" : "Povolit ovládání přes Tesla", true, this::requestControlConsent); command.setEnabled(!busy && consentKnown); add(card, command, 12);
    add(card, text("2. Virtuální klíč v autě", 16, TEXT, true), 18);
    add(card, text("Vyberte správné auto v oficiální aplikaci Tesla a potvrďte přidání klíče Seldavik. Pouhé otevření odkazu není potvrzením, že se klíč přidal.", 13, MUTED, false), 8);
    // Adding a key needs a connected account, granted consent, a vehicle and a valid key URL, all
    // checked by TeslaSetup.canAddKey.
    Button addKey = button("Přidat virtuální klíč v Tesla aplikaci", false, this::addVirtualKey); addKey.setEnabled(!busy && TeslaSetup.canAddKey(connected, commandConsent, vehicles.length() > 0, virtualKeyUrl)); add(card, addKey, 12);
    if (!commandConsent) add(card, text("Nejprve dokončete souhlas pro ovládání.", 12, MUTED, false), 8); else if (vehicles.length() == 0) add(card, text("K přidání klíče je potřeba dostupné vozidlo u tohoto Tesla účtu.", 12, MUTED, false), 8); else if (!TeslaSetup.validKeyUrl(virtualKeyUrl)) add(card, text("Server zatím nevrátil platný odkaz pro registrovanou doménu.", 12, MUTED, false), 8);
    // Verification counts only for the vehicle and user recorded by a successful session probe;
    // missing records default to not-verified and so match no stored ID.
    boolean verifiedKey = Store.prefs(this).getString("seldavik_vehicle_id","").equals(Store.prefs(this).getString("key_verified_vehicle","not-verified")) && Store.prefs(this).getString("seldavik_user","").equals(Store.prefs(this).getString("key_verified_user","not-verified"));
    add(card, text((verifiedKey ? "Poslední ověření klíče: " + DateFormat.getDateTimeInstance().format(new Date(Store.prefs(this).getLong("key_verified_at",0))) + ". Před každým příkazem jej server ověří znovu." : "Stav virtuálního klíče: neověřený. Použijte ověření klíče v přehledu vozidla. Samotné otevření odkazu párování nepotvrzuje.") + " Soukromý klíč zůstává na serveru.", 12, MUTED, false), 10);
    add(card, button("Znovu načíst stav souhlasu", false, this::refresh), 12);
    add(card, text("Světla a klakson lze testovat v přehledu vozidla, pokud server splní všechny podmínky. Probuzení je samostatný nepodepisovaný požadavek. Stav klíče se nepotvrzuje pouze otevřením odkazu.", 12, MUTED, false), 12);
  }


  /**
   * Explains the consent scope and starts a commands-mode authorization when the user continues.
   */
  private void requestControlConsent() {
    if (!consentKnown || busy) return;
    new AlertDialog.Builder(this).setTitle("Obnovit oprávnění Tesla?").setMessage("Otevře se stránka Tesla s žádostí o ovládání vozidla včetně spuštění a zastavení nabíjení (vehicle_charging_cmds), čtení dat a polohy / jízdního stavu pro parkovací kontroly světel a klaksonu. Povolte požadované funkce přímo u Tesly. Po návratu obnovte přehled. Žádný příkaz se tím neposílá a nenahrazuje to přidání virtuálního klíče.").setNegativeButton("Zrušit", null).setPositiveButton("Pokračovat u Tesly", (d,w) -> connectMode(true)).show();
  }



  /**
   * Opens the key URL in the car maker's app, falling back to any handler; awaitingVirtualKey is
   * set first so onResume refreshes and shows connection management.
   */
  private void addVirtualKey() {
    if (busy || !TeslaSetup.canAddKey(connected, commandConsent, vehicles.length() > 0, virtualKeyUrl)) return;
    String name = Store.prefs(this).getString("seldavik_vehicle_name", "vybrané vozidlo");
    new AlertDialog.Builder(this).setTitle("Přidat virtuální klíč").setMessage("Vybrané auto: " + name + ".\n\nV oficiální Tesla aplikaci vyberte toto auto a potvrďte přidání klíče podle jejích pokynů. Může být potřeba být u vozidla. Odkaz sám auto nevybírá. Po dokončení se vraťte do Seldavik Drive.").setNegativeButton("Zrušit", null).setPositiveButton("Otevřít Tesla", (d,w)-> {
      Uri uri = Uri.parse(virtualKeyUrl); awaitingVirtualKey = true;
      try { startActivity(new Intent(Intent.ACTION_VIEW, uri).setPackage("com.teslamotors.tesla")); }
      catch (ActivityNotFoundException exact) { try { startActivity(new Intent(Intent.ACTION_VIEW, uri)); Toast.makeText(this, "Přidání dokončete v oficiální aplikaci Tesla.", Toast.LENGTH_LONG).show(); } catch (ActivityNotFoundException any) { awaitingVirtualKey = false; status = "Není dostupná Tesla aplikace ani prohlížeč."; render(); } }
    }).show();
  }


  /**
   * Voids pending work and closes dialogs before opening the demo.
   */
  private void startDemo() { if (busy || !foreground) return; voiceActionGeneration++; clearDialog(); if (localVoice != null) localVoice.cancel(); if (cloudVoice != null) cloudVoice.cancel(); cloudPending = false; startActivity(new Intent(this, DemoActivity.class)); }

    /**
     * Account menu; choices map by index 0 to 3.
     */
    private void accountMenu() {
    if (localVoice != null) localVoice.cancel(); if (cloudVoice != null) cloudVoice.cancel(); cloudPending = false;
    new AlertDialog.Builder(this).setTitle(Store.prefs(this).getString("seldavik_user","Drive účet"))
      .setItems(new String[]{"Komunita Drive","Správa propojení","Vyzkoušet demo","Odhlásit z aplikace"},(d,i)->{if(i==0)openCommunity();else if(i==1){manageConnection=true;render();}else if(i==2)startDemo();else logout();}).setNegativeButton("Zavřít",null).show();
  }

  /**
   * After login the terms are asked for first; refresh runs at once only if no consent is pending.
   */
  @Override protected void onActivityResult(int request,int result,Intent data){super.onActivityResult(request,result,data);if(request==91&&result==RESULT_OK){status="Přihlášení proběhlo úspěšně. Před použitím potvrďte podmínky.";render();if(ensureDriveTerms())refresh();}}

    /**
     * Session token, or an empty string when it cannot be read; continuations use it as the
     * account identity.
     */
    private String currentToken(){try{return Store.seldavikToken(this);}catch(Exception e){return "";}}


    interface Work { void run() throws Exception; }


    /**
     * Runs work on the worker and success on the UI thread. It returns at once when busy;
     * otherwise it sets busy, cancels voice and shows message as status. busy is cleared before
     * success runs, so success may start another run().
     */
    private void run(String message, Work work, Runnable success) {
        if (busy) return;
        // Bind the continuation to the authenticated account observed when the
        // request begins; a login change must suppress stale owner callbacks.
        String account = currentToken();
        busy = true;
        if (localVoice != null) localVoice.cancel(); if (cloudVoice != null) cloudVoice.cancel();
        status = message + "…"; render();
        worker.execute(() -> {
            try {
                work.run();
                runOnUiThread(() -> {
                    busy = false;
                    // A result for a different session, or one arriving after destruction, is
                    // dropped without re-rendering.
                    if (isDestroyed() || !account.equals(currentToken())) return;
                    success.run();
                    render();
                });
            } catch (SeldavikClient.AuthError authError) {
                boolean[] authenticatedAccount = new boolean[1];
                // Clear the session only if it still belongs to the account that made the request
                // and the Activity is still alive; checked under the Store lock.
                synchronized (Store.class) {
                    if (!destroyedOwner && !isDestroyed() && account.equals(currentToken())) {
                        Store.clearSeldavik(OwnerActivity.this);
                        authenticatedAccount[0] = true;
                    }
                }
                boolean closedAccount = authenticatedAccount[0];
                runOnUiThread(() -> {
                    busy = false;
                    // The UI is reset only when this request cleared the session and no new login
                    // has appeared since.
                    if (isDestroyed() || !closedAccount || !currentToken().isEmpty()) return;
                    resetSetupState();
                    connected = false;
                    vehicles = new JSONArray();
                    detail = new JSONObject();
                    status = "Přihlášení vypršelo. Přihlaste se znovu.";
                    render();
                    speakAnswer(status);
                });
            } catch (Exception error) {
                // Any other failure drops widget work, resets consent and key state, and shows a
                // details dialog only in the foreground.
                runOnUiThread(() -> {
                    busy = false;
                    dropWidget();
                    if (isDestroyed() || !account.equals(currentToken())) return;
                    consentKnown = false;
                    commandConsent = false;
                    virtualKeyUrl = "";
                    status = "Požadavek se nepodařilo dokončit. Podrobnosti jsou dostupné níže.";
                    render();
                    if (!foreground) return;
                    String details = error.getMessage() == null ? "Bez dalších údajů." : error.getMessage();
                    new AlertDialog.Builder(this)
                        .setTitle("Seldavik Drive")
                        .setMessage("Požadavek se nepodařilo dokončit.")
                        .setNeutralButton("Podrobnosti", (dialog, selected) -> showDetails(details))
                        .setPositiveButton("Rozumím", null)
                        .show();
                    speakAnswer("Požadavek se nepodařilo dokončit.");
                });
            }
        });
    }


    /**
     * Reloads connection, roster, readiness, detail and speech status in one run(). The selection,
     * its required flag and the widget target are snapshotted first; the target is consumed so it
     * applies to this refresh only.
     */
    private void refresh() {
        if (!Store.seldavikSignedIn(this) || !Store.driveTermsAccepted(this) || busy) return;
        String account;
        try {
            account = Store.seldavikToken(this);
        } catch (Exception keystoreError) {
            dropWidget();
            return;
        }
        String selectedSnapshot = Store.prefs(this).getString("seldavik_vehicle_id", "");
        boolean selectionRequired = Store.prefs(this).getBoolean("seldavik_vehicle_selection_required", false);
        requireVehicleSelection = selectionRequired;
        String widgetTarget = widgetRefreshVehicle;
        widgetRefreshVehicle = "";
        JSONObject[] connectionResponse = new JSONObject[1];
        JSONObject[] vehicleResponse = new JSONObject[1];
        JSONObject[] statusResponse = new JSONObject[1];
        JSONObject[] detailResponse = new JSONObject[1];
        JSONObject[] speechResponse = new JSONObject[1];
        // Pending OAuth flow, if any; the server reports its status with the connection state.
        String pendingFlow = Store.prefs(this).getString("seldavik_flow", "");
        run("Načítám propojení a vozidla", () -> {
            connectionResponse[0] = SeldavikClient.connectStatus(this, pendingFlow);
            vehicleResponse[0] = SeldavikClient.vehicles(this);
            // Resolve the vehicle to query from the roster, the stored selection and any widget target.
            String refreshVehicle = VehicleSelectionPolicy.target(availableVehicleIds(
                vehicleResponse[0].optBoolean("connected")
                    ? vehicleResponse[0].optJSONArray("vehicles") : null), selectedSnapshot, selectionRequired, widgetTarget);
            // Readiness is fetched only when the server supports the command API; a failure other
            // than auth gives a not-ready report with one reason.
            if (!refreshVehicle.isEmpty()
                    && connectionResponse[0].optInt("commandApiVersion", 0) >= 1) {
                try {
                    statusResponse[0] = SeldavikClient.controlStatus(this, refreshVehicle);
                } catch (SeldavikClient.AuthError authError) {
                    throw authError;
                } catch (Exception incompatibleServer) {
                    statusResponse[0] = new JSONObject();
                    statusResponse[0].put("ready", false);
                    statusResponse[0].put("reasons", new JSONArray()
                        .put("Stav příkazového API se nepodařilo ověřit. Zkontrolujte nasazení serverových souborů."));
                }
            }
            if (!refreshVehicle.isEmpty()) {
                try {
                    detailResponse[0] = SeldavikClient.vehicle(this, refreshVehicle);
                } catch (SeldavikClient.AuthError authError) {
                    throw authError;
                } catch (Exception telemetryUnavailable) {
                    // Vehicle detail is optional; the refresh continues without it.
                }
            }
            // Speech status is fetched only for speech API version 1 or higher; null later means
            // the server lacks it.
            if (connectionResponse[0].optInt("speechApiVersion", 0) >= 1) {
                try { speechResponse[0] = SeldavikClient.speechStatus(this); }
                catch (SeldavikClient.AuthError authError) { throw authError; }
                catch (Exception unavailable) {
                    speechResponse[0] = new JSONObject();
                    speechResponse[0].put("available", false);
                    speechResponse[0].put("reason", "Hlasové API se nepodařilo ověřit. Zkontrolujte jeho nasazení.");
                }
            }
        }, () -> {
            // Results are discarded if the session, the selection or the selection flag changed
            // meanwhile.
            try {
                if (!account.equals(Store.seldavikToken(this))
                        || !selectedSnapshot.equals(Store.prefs(this).getString("seldavik_vehicle_id", ""))
                        || selectionRequired != Store.prefs(this).getBoolean("seldavik_vehicle_selection_required", false)) {
                    dropWidget();
                    return;
                }
            } catch (Exception keystoreError) {
                dropWidget();
                return;
            }
            // Consent is known only when the server reports onboarding version 1+ and the field itself;
            // otherwise command consent is treated as not granted.
            consentKnown = connectionResponse[0].optInt("onboardingVersion", 0) >= 1
                && connectionResponse[0].has("commandConsent");
            commandConsent = consentKnown
                && connectionResponse[0].optBoolean("commandConsent", false);
            virtualKeyUrl = connectionResponse[0].optString("virtualKeyUrl", "");
            // Wake needs wake API version 1 or higher plus canWake true.
            canWake = connectionResponse[0].optInt("wakeApiVersion", 0) >= 1
                && connectionResponse[0].optBoolean("canWake", false);
            commandApiVersion = connectionResponse[0].optInt("commandApiVersion", 0);
            eventApiAvailable = connectionResponse[0].optInt("eventApiVersion", 0) >= 1;
            speechAvailable = speechResponse[0] != null && speechResponse[0].optBoolean("available", false);
            applyIntentStatus(speechResponse[0]);
            speechReason = speechResponse[0] == null
                ? "Server potřebuje aktualizaci hlasového API." : speechResponse[0].optString("reason", "Stav nelze ověřit.");
            // The roster keeps only entries with a usable ID, and only while connected.
            connected = vehicleResponse[0].optBoolean("connected");
            vehicles = new JSONArray();
            JSONArray response = vehicleResponse[0].optJSONArray("vehicles");
            if (connected && response != null) {
                for (int i = 0; i < response.length(); i++) {
                    JSONObject vehicle = response.optJSONObject(i);
                    if (vehicle != null && VehicleSelectionPolicy.usableId(vehicle.optString("id"))) {
                        vehicles.put(vehicle);
                    }
                }
            }
            // An invalid selection is cleared and the continuation ends; run() still renders the
            // selection card afterwards.
            if (VehicleSelectionPolicy.requiresSelection(availableVehicleIds(vehicles),
                    selectedSnapshot, selectionRequired)) {
                invalidateVehicleSelection(true);
                status = VEHICLE_SELECTION_MESSAGE;
                return;
            }
            if (!widgetTarget.isEmpty()) {
                boolean available = false;
                for (int i = 0; i < vehicles.length(); i++) {
                    JSONObject candidate = vehicles.optJSONObject(i);
                    // A requested target that is no longer in the roster forces a new selection.
                    if (candidate != null && widgetTarget.equals(candidate.optString("id"))) available = true;
                }
                if (!available) {
                    invalidateVehicleSelection(true);
                    status = VEHICLE_SELECTION_MESSAGE;
                    return;
                }
            }
            // select() empties detail, so the loaded detail must be applied after it.
            selectExisting();
            if (detailResponse[0] != null) {
                detail = detailResponse[0].optJSONObject("vehicle");
                if (detail == null) detail = new JSONObject();
            }
            // The widget snapshot is cleared when disconnected and otherwise republished for this
            // account and sample.
            if (!connected) WidgetSnapshotStore.clear(this);
            else WidgetSnapshotStore.publish(this, account, detail);
            applyControlStatus(statusResponse[0]);
            String connectionStatus = connectionResponse[0] == null ? "" : connectionResponse[0].optString("status");
            // The stored authorization flow is dropped once the server reports it connected or
            // failed.
            if ("connected".equals(connectionStatus) || "error".equals(connectionStatus)) {
                Store.prefs(this).edit().remove("seldavik_flow").apply();
            }
            if ("error".equals(connectionStatus)) {
                manageConnection = true;
                status = connectionResponse[0].optString("message", "Tesla propojení se nezdařilo.");
            } else if (connected) {
                if ("connected".equals(connectionStatus)) manageConnection = false;
                status = vehicles.length() == 0 ? "Tesla účet je připojený, ale není dostupné žádné vozidlo."
                    : "Vozidlo je připravené pro zobrazení údajů.";
            }
            else status = "Připojte svůj Tesla účet.";
            // busy is already false here, so a queued widget action or pairing prompt can start
            // its own request.
            consumeWidget();
            promptDashboardPair();
        });
    }


    /** Returns the vehicle IDs of a roster; entries that are not objects give an empty ID. */
    private static String[] availableVehicleIds(JSONArray response) {
        // For example a roster holding an object with id A and a bare number gives A and an empty
        // string.
        int count = response == null ? 0 : response.length();
        String[] result = new String[count];
        for (int i = 0; i < count; i++) {
            JSONObject vehicle = response.optJSONObject(i);
            result[i] = vehicle == null ? "" : vehicle.optString("id", "");
        }
        return result;
    }


    /** Drops the selected vehicle and all state derived from it. */
    private void invalidateVehicleSelection(boolean required) {
        dropWidget();
        voiceActionGeneration++;
        clearDialog(); if (localVoice != null) localVoice.cancel();
        if (cloudVoice != null) cloudVoice.cancel(); cloudPending = false;
        widgetRefreshVehicle = "";
        widgetUnavailableMessage = "";
        requireVehicleSelection = required;
        detail = new JSONObject();
        canWake = false;
        controlKnown = false;
        controlReady = false;
        controlReport = new JSONObject();
        uncertainCommand = false;
        // Removes the stored vehicle fields and records whether the user must pick again.
        Store.prefs(this).edit().remove("seldavik_vehicle_id").remove("seldavik_vehicle_name")
            .remove("seldavik_vehicle_model").remove("seldavik_vehicle_model_name")
            .putBoolean("seldavik_vehicle_selection_required", required).apply();
        WidgetSnapshotStore.clear(this);
    }


    /**
     * Reselects the stored vehicle if VehicleSelectionPolicy still finds it in the roster;
     * otherwise clears the selection, marking it required when the policy says so.
     */
    private void selectExisting() {
        String selected = Store.prefs(this).getString("seldavik_vehicle_id", "");
        boolean selectionRequired = Store.prefs(this).getBoolean("seldavik_vehicle_selection_required", false);
        String[] ids = availableVehicleIds(vehicles);
        String target = VehicleSelectionPolicy.target(ids, selected, selectionRequired, "");
        for (int i = 0; i < vehicles.length(); i++) {
            JSONObject vehicle = vehicles.optJSONObject(i);
            if (vehicle != null && target.equals(vehicle.optString("id"))) { select(vehicle); return; }
        }
        invalidateVehicleSelection(VehicleSelectionPolicy.requiresSelection(ids, selected, selectionRequired));
    }


    /**
     * Stores vehicle as the selection. A different ID voids pending work and the conversation. The
     * model is reduced to a key known to VehicleArtwork, else unknown, and detail and readiness
     * are emptied for the next refresh to fill.
     */
    private void select(JSONObject vehicle) {
        boolean changed = !vehicle.optString("id").equals(Store.prefs(this).getString("seldavik_vehicle_id", ""));
        if (changed) {
            dropWidget();
            voiceActionGeneration++;
            clearDialog();
            uncertainCommand = false;
        }
        String model = vehicle.optString("model", "unknown");
        if (!VehicleArtwork.known(model)) model = "unknown";
        // Store the whole selection in one edit so the ID and model fields always describe the same vehicle.
        Store.prefs(this).edit()
            .putString("seldavik_vehicle_id", vehicle.optString("id"))
            .putString("seldavik_vehicle_name", vehicle.optString("name", "Tesla"))
            .putString("seldavik_vehicle_model", model)
            .putString("seldavik_vehicle_model_name", model.equals("unknown")
                ? "Model zatím není určen" : vehicle.optString("modelName", "Tesla"))
            .apply();
        // A snapshot describes exactly one vehicle; drop the previous vehicle's snapshot on a change.
        if (changed) WidgetSnapshotStore.clear(this);
        detail = new JSONObject();
        controlKnown = false;
        controlReady = false;
        controlReport = new JSONObject();
    }


    /**
     * Shows the vehicle picker. A choice counts only if nothing changed since opening and the
     * vehicle is still in the current roster; it then resets per-vehicle state, clears the
     * selection-required flag and refreshes.
     */
    private void choose() {
        if (busy) return; if (localVoice != null) localVoice.cancel(); if (cloudVoice != null) cloudVoice.cancel(); cloudPending = false;
        // Snapshot the roster, account and generation so a stale picker choice is ignored.
        JSONArray pickerVehicles = vehicles;
        String pickerAccount = currentToken();
        long pickerGeneration = voiceActionGeneration;
        String[] labels = new String[pickerVehicles.length()];
        for (int i = 0; i < labels.length; i++) {
            JSONObject vehicle = pickerVehicles.optJSONObject(i);
            labels[i] = vehicle.optString("name", "Tesla")
                + (vehicle.optString("vinMasked").isEmpty() ? "" : " · " + vehicle.optString("vinMasked"));
        }
        new AlertDialog.Builder(this).setTitle("Vyberte vozidlo").setItems(labels, (dialog, which) -> {
            JSONObject selectedVehicle = pickerVehicles.optJSONObject(which);
            if (busy || isDestroyed() || !foreground || pickerGeneration != voiceActionGeneration
                    || !pickerAccount.equals(currentToken()) || selectedVehicle == null
                    || !VehicleSelectionPolicy.contains(
                        availableVehicleIds(vehicles), selectedVehicle.optString("id"))) return;
            dropWidget();
            voiceActionGeneration++;
            clearDialog();
            // A new choice revokes any pending refresh target left from before.
            uncertainCommand = false;
            widgetRefreshVehicle = "";
            widgetUnavailableMessage = "";
            allowIntentRefresh = true;
            select(selectedVehicle);
            Store.prefs(this).edit().putBoolean("seldavik_vehicle_selection_required", false).apply();
            requireVehicleSelection = false;
            render();
            refresh();
        }).show();
    }


    /**
     * With consent already granted, reconnecting goes through the consent explanation in commands
     * mode.
     */
    private void connect() {
        if (commandConsent) requestControlConsent();
        else connectMode(false);
    }


    /**
     * Asks the server for an authorization URL and opens it. The URL must be https on the expected
     * authorization host with no user info or explicit port, the flow ID non-empty and, in
     * commands mode, consentMode commands; the flow ID is stored for the next refresh to query.
     */
    private void connectMode(boolean commands) {
        JSONObject[] response = new JSONObject[1];
        run(commands ? "Připravuji souhlas pro ovládání" : "Připravuji bezpečné přihlášení", () -> response[0] = SeldavikClient.connect(this, commands), () -> {
            String url = response[0].optString("authorizationUrl");
            String flow = response[0].optString("flowId");
            Uri authorizationUri = Uri.parse(url);
            if (!"https".equals(authorizationUri.getScheme()) || !"auth.tesla.com".equals(authorizationUri.getHost())
                || authorizationUri.getUserInfo() != null || authorizationUri.getPort() != -1 || flow.isEmpty()
                || (commands && !"commands".equals(response[0].optString("consentMode")))) {
                status = "Server nevrátil platnou adresu nebo správný typ souhlasu Tesla."; return;
            }
            Store.prefs(this).edit().putString("seldavik_flow", flow).apply();
            status = "Dokončete souhlas v prohlížeči Tesla."; awaitingTesla = true; manageConnection = true;
            try { startActivity(new Intent(Intent.ACTION_VIEW, authorizationUri)); }
            catch (ActivityNotFoundException missingBrowser) { awaitingTesla = false; status = "Není dostupný prohlížeč pro přihlášení Tesla."; }
        });
    }


    /**
     * Disconnects after confirmation. The widget snapshot is cleared before the request and again
     * afterwards; stored vehicle fields are removed only after the server call succeeds.
     */
    private void disconnect() {
        new AlertDialog.Builder(this)
            .setTitle("Odpojit Tesla účet?")
            .setMessage("Server odstraní uložené Tesla tokeny. Účet Seldavik zůstane přihlášený.")
            .setNegativeButton("Zrušit", null)
            .setPositiveButton("Odpojit", (dialog, which) -> {
                dropWidget();
                voiceActionGeneration++;
                WidgetSnapshotStore.clear(this);
                run("Odpojuji Tesla účet", () -> SeldavikClient.disconnect(this), () -> {
                    connected = false;
                    vehicles = new JSONArray();
                    detail = new JSONObject();
                    Store.prefs(OwnerActivity.this).edit().remove("seldavik_vehicle_id")
                        .remove("seldavik_vehicle_name").remove("seldavik_vehicle_model")
                        .remove("seldavik_vehicle_model_name").remove("seldavik_vehicle_selection_required").apply();
                    resetSetupState();
                    WidgetSnapshotStore.clear(this);
                    status = "Tesla účet byl odpojen.";
                });
            })
            .show();
    }


    /**
     * Logs out after confirmation; the local session is cleared only when the server call
     * succeeds.
     */
    private void logout() {
        new AlertDialog.Builder(this)
            .setTitle("Odhlásit z Dataria?")
            .setNegativeButton("Zrušit", null)
            .setPositiveButton("Odhlásit", (dialog, which) -> {
                dropWidget();
                voiceActionGeneration++;
                WidgetSnapshotStore.clear(this);
                run("Odhlašuji", () -> SeldavikClient.logout(this), () -> {
                    Store.clearSeldavik(this);
                    resetSetupState();
                    connected = false;
                    vehicles = new JSONArray();
                    detail = new JSONObject();
                    status = "Odhlášeno.";
                });
            })
            .show();
    }


    /**
     * Permission results are forwarded to both voice sources.
     */
    @Override public void onRequestPermissionsResult(int code, String[] permissions, int[] results) {
        super.onRequestPermissionsResult(code, permissions, results);
        if (localVoice != null) localVoice.onPermissionResult(code, permissions, results);
        if (cloudVoice != null) cloudVoice.onPermissionResult(code, permissions, results);
    }


    /**
     * Leaving the foreground voids all pending callbacks through the generation, drops widget
     * work, closes dialogs and stops voice.
     */
    @Override protected void onStop() {
        voiceActionGeneration++;
        dropWidget();
        foreground = false; cloudPending = false; clearDialog(); if (localVoice != null) localVoice.cancel(); if (cloudVoice != null) cloudVoice.cancel();
        super.onStop();
    }


    @Override protected void onDestroy() {
        // Mark the owner destroyed first so pending background continuations stop acting on it.
        destroyedOwner = true;
        dropWidget();
        if (termsDialog != null) termsDialog.dismiss();
        if (localVoice != null) localVoice.destroy();
        if (cloudVoice != null) cloudVoice.destroy();
        // shutdown lets queued tasks finish; their UI continuations check destruction or the
        // session before acting.
        worker.shutdown();
        eventWorker.shutdown();
        super.onDestroy();
    }

}
