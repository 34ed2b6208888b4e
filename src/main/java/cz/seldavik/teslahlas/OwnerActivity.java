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

public final class OwnerActivity extends Activity {
    private static final String PRIVACY_URL = "https://www.vendor.example/drive/privacy.php";
    private static final String PRIVACY_SUMMARY =
            "Komunikace s jiným uživatelem je dostupná pouze po zadání jeho celého přesného telefonního čísla a začíná žádostí. Obsah může zahrnovat text, fotografii, hlasovou zprávu a internetový hovor.\n\nAplikaci ani infotainment za jízdy neobsluhujte. Odvedení pozornosti může způsobit nevěnování se řízení, ztrátu kontroly nad vozidlem, nehodu, škodu, zranění nebo smrt. Službu používejte jen v bezpečně odstaveném vozidle a dodržujte právní předpisy.\n\nVýsledek každého pokusu o ovládání fyzicky ověřte u vozidla. Služba nezaručuje doručení komunikace, spojení hovoru ani provedení příkazu; při nejasném stavu akci automaticky neopakujte.";
    private static final int BG = 0xFF101917, CARD = 0xFF172221, TEXT = 0xFFEDF5F2, MUTED = 0xFF96A7A5, ACCENT=0xFF9AF4D3;
    private static final String VEHICLE_SELECTION_MESSAGE="Vybrané vozidlo již není k dispozici. Zvolte prosím vozidlo ze seznamu.";
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private LinearLayout root, conversationView; private ScrollView scroll;
    private TextView transcriptView, voiceStatusView, speechStatusView; private Button localMicrophoneView, cloudMicrophoneView;
    private AlertDialog termsDialog;
    private boolean busy=false, connected=false; private String status="Přihlaste se účtem Seldavik."; private JSONArray vehicles=new JSONArray(); private JSONObject detail=new JSONObject();
    private boolean manageConnection=false; private int selectedTab=0;
    private boolean intentAvailable=false; private boolean textCloudConsent=false; private boolean awaitingClarification=false; private JSONArray conversation=new JSONArray(); private boolean voiceDetails=false; private volatile int commandApiVersion=0; private double selectedTemperature=22.0; private boolean awaitingTesla=false, awaitingVirtualKey=false, consentKnown=false, commandConsent=false;
    private String virtualKeyUrl="";
    private volatile boolean canWake=false, controlKnown=false, controlReady=false, uncertainCommand=false; private volatile JSONObject controlReport=new JSONObject();
    private LocalVoice localVoice; private CloudVoiceRecorder cloudVoice; private boolean voiceListening=false; private String voiceStatus="Stiskněte mikrofon a řekněte jeden příkaz."; private String lastTranscript=""; private boolean cloudRecording=false, cloudPending=false; private boolean speechAvailable=false, eventApiAvailable=false;
    private volatile boolean foreground=false; private String speechReason="Stav API hlasu zatím není ověřený.";
    private String cloudRequestId="", cloudVehicleId="", cloudToken="";
    private final ExecutorService eventWorker=Executors.newSingleThreadExecutor();
    private volatile long voiceActionGeneration=0;
    private final UnlockPinDialog unlockPinDialog=new UnlockPinDialog();
    /**
     * A generation of -1 means that no widget action is pending.
     */
    private String pendingWidgetOwner="", pendingWidgetVehicle=""; private long pendingWidgetGeneration=-1;
    private boolean allowIntentRefresh=true;
    private volatile boolean destroyedOwner=false; private String widgetRefreshVehicle="", widgetUnavailableMessage=""; private boolean requireVehicleSelection=false;
    private String pendingDashboardPair=""; private AlertDialog unlockConfirmation;

    private void add(LinearLayout layout,View view,int top){LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(-1,-2);
        params.topMargin=dp(top);layout.addView(view,params);}
    private Button button(String label,boolean primary,Runnable action){Button button=new Button(this);button.setText(label);DriveTheme.button(button,primary);
        // Buttons built while a request runs are disabled and dimmed, so a second action cannot
        // start.
        button.setEnabled(!busy);button.setAlpha(busy?0.5F:1.0F);button.setOnClickListener(view->action.run());return button;}
    private LinearLayout card(){LinearLayout layout=DriveTheme.plain(this);DriveTheme.panel(layout);add(root,layout,12);return layout;}
    private int dp(int value){return DriveTheme.dp(this,value);}
    private GradientDrawable shape(int color){return DriveTheme.shape(this,color,14);}
    private TextView text(String value,int size,int color,boolean bold){TextView view=new TextView(this);view.setText(value);view.setTextColor(color);
        view.setTextSize(size);view.setLineSpacing(dp(3),1.0F);DriveTheme.font(view,bold);return view;}

    @Override public void onCreate(Bundle s){
        super.onCreate(s);
        getWindow().setStatusBarColor(BG); getWindow().setNavigationBarColor(BG);
        localVoice=new LocalVoice(this,new LocalVoice.Listener(){
            // Transcripts that arrive while the activity is in the background are ignored, so no
            // command is issued out of view.
            @Override public void onTranscript(String text){if(!isDestroyed()&&foreground){
                lastTranscript=text;updateVoicePanel();handleVoice(text,"voice_local",UUID.randomUUID().toString());}}
            @Override public void onMessage(String value){if(isDestroyed())return;voiceStatus=value;updateVoicePanel();}
            @Override public void onListening(boolean value){voiceListening=value;if(!isDestroyed())updateVoicePanel();}});
        cloudVoice=new CloudVoiceRecorder(this,new CloudVoiceRecorder.Listener(){
            @Override public void onRecording(boolean recording){cloudPending=false;cloudRecording=recording;updateVoicePanel();}
            @Override public void onMessage(String value){if(!cloudRecording)cloudPending=false;voiceStatus=value;updateVoicePanel();}
            @Override public void onClip(File clip){cloudPending=false;uploadVoice(clip);}});
        // A recreated activity gets its original intent back, so a widget action is cleared here
        // and is not replayed after a configuration change or process restore.
        if(s!=null&&getIntent()!=null&&!WidgetSnapshotPolicy.action(getIntent().getAction()).isEmpty())
            getIntent().setAction(null);requireVehicleSelection=Store.prefs(this).getBoolean("seldavik_vehicle_selection_required",false);
        handleIntent(getIntent()); render(); if(allowIntentRefresh&&Store.seldavikSignedIn(this)&&Store.driveTermsAccepted(this))refresh();}
    @Override protected void onNewIntent(Intent intent){super.onNewIntent(intent);setIntent(intent);
        handleIntent(intent);render();if(allowIntentRefresh&&Store.seldavikSignedIn(this)&&Store.driveTermsAccepted(this))refresh();}
    /**
     * This returns early until the drive terms are accepted. After returning from the Tesla or
     * virtual-key flow, it refreshes once and opens connection management for the virtual key.
     */
    @Override protected void onResume(){super.onResume();foreground=true;render();if(!ensureDriveTerms())return;
        consumeWidget();promptDashboardPair();if(allowIntentRefresh&&(awaitingTesla||awaitingVirtualKey)&&!busy&&Store.seldavikSignedIn(this)){
            if(awaitingVirtualKey)manageConnection=true; awaitingTesla=awaitingVirtualKey=false;refresh();}}

    private void dropWidget(){pendingWidgetOwner="";pendingWidgetVehicle="";pendingWidgetGeneration=-1;}
    /**
     * Turning off allowIntentRefresh stops the automatic refresh in onCreate, onNewIntent and
     * onResume, so a rejected widget tap loads nothing.
     */
    private void rejectWidget(String message){dropWidget();allowIntentRefresh=false;widgetRefreshVehicle="";widgetUnavailableMessage=message;status=message;if(foreground)Toast.makeText(this,message,Toast.LENGTH_LONG).show();}
    /**
     * Every new intent cancels any recording and bumps voiceActionGeneration, so earlier voice
     * results and queued widget actions count as stale.
     */
    private void handleIntent(Intent intent){dropWidget();voiceActionGeneration++;allowIntentRefresh=true;widgetRefreshVehicle="";widgetUnavailableMessage="";if(localVoice!=null)localVoice.cancel();if(cloudVoice!=null)cloudVoice.cancel();cloudPending=false;
        String widgetAction=WidgetSnapshotPolicy.action(intent==null?null:intent.getAction());
        if(!widgetAction.isEmpty()){String snapshotOwner=intent.getStringExtra("widget_owner");String snapshotVehicle=intent.getStringExtra("widget_vehicle");
            int widgetId=intent.getIntExtra("widget_id",-1);
            // The widget extras and action are stripped before validation, so the same intent can
            // never be acted on twice, even when it is rejected.
            intent.removeExtra("widget_owner");intent.removeExtra("widget_vehicle");intent.removeExtra("widget_id");
            intent.setAction(null);
            if(busy){rejectWidget("Probíhá jiný požadavek. Po dokončení klepněte na widget znovu. Žádnou další akci neodesílám.");return;}
            if(!DriveWidgetProvider.instance(this,widgetId)||!WidgetSnapshotStore.matches(this,snapshotOwner,snapshotVehicle)){
                rejectWidget("Neplatný odkaz widgetu nebo neznámé vozidlo. Ručně načtěte auto a klepněte znovu. Žádnou akci neodesílám.");return;}
            widgetRefreshVehicle=snapshotVehicle;selectedTab=0; manageConnection=false;
            // Only the PREP action queues work. The generation is recorded so consumeWidget can
            // tell whether another intent arrived in between.
            if("cz.seldavik.teslahlas.widget.PREP".equals(widgetAction)){pendingWidgetOwner=snapshotOwner;pendingWidgetVehicle=snapshotVehicle;pendingWidgetGeneration=voiceActionGeneration;}
            return;}
        Uri data=intent==null?null:intent.getData();
        // Widget links are accepted only as actions. A seldavik-widget URI is always rejected and
        // triggers no refresh.
        if(data!=null&&"seldavik-widget".equals(data.getScheme())){
            rejectWidget("Odkaz widgetu už byl spotřebován nebo přerušen. Klepněte znovu; žádnou akci neodesílám.");return;}
        if(data!=null&&"teslahlas".equals(data.getScheme())&&"seldavik".equals(data.getHost())&&"/pair".equals(data.getPath())){
            // Clearing the data keeps the pairing token from being processed again when the intent
            // is redelivered.
            String token=dashboardPairToken(data);intent.setData(null);
            status=token.isEmpty()?"Párovací QR kód není platný.":
                    (Store.seldavikSignedIn(this)?"Ověřuji párování Tesla dashboardu…":"Nejprve se přihlaste do aplikace; po načtení účtu párování znovu ověřím.");
            // The token waits here until promptDashboardPair sees a signed-in, connected, non-busy
            // foreground state.
            if(!token.isEmpty())pendingDashboardPair=token;return;}
        if(data!=null&&"teslahlas".equals(data.getScheme())&&"seldavik".equals(data.getHost())&&"/finished".equals(data.getPath())){
            awaitingTesla=false;manageConnection=false;status="Dokončuji propojení a načítám vozidla…";}}
    /**
     * Returns "" for anything suspicious: user info, an explicit port, a fragment, any query
     * parameter other than a single "token", or a parse failure. An accepted token has the form
     * "p1." + 32 lowercase hex characters + "." + 43 base64url characters.
     */
    private static String dashboardPairToken(Uri uri){if(uri==null||uri.getUserInfo()!=null||uri.getPort()!=-1||uri.getFragment()!=null)return "";
        try{Set<String> names=uri.getQueryParameterNames();List<String> values=uri.getQueryParameters("token");
            String token=names.size()==1&&names.contains("token")&&values.size()==1?values.get(0):"";
            return token!=null&&token.matches("p1\\.[a-f0-9]{32}\\.[A-Za-z0-9_-]{43}")?token:"";}
        catch(Exception invalid){return "";}}

    private void consumeWidget(){if(pendingWidgetOwner.isEmpty()||busy||!foreground)return;
        // The widget is dropped before acting, so it runs at most once. It stays fresh only if no
        // intent or voice action has bumped the generation and the snapshot still matches the
        // account and vehicle.
        boolean fresh=pendingWidgetGeneration==voiceActionGeneration&&WidgetSnapshotStore.matches(this,pendingWidgetOwner,pendingWidgetVehicle);dropWidget();
        if(!fresh){voiceAnswer("Účet nebo auto se změnilo. Klepněte na widget znovu. Žádnou akci neodesílám.");return;}
        // Preparation starts only when the loaded detail belongs to the stored vehicle. Otherwise
        // nothing is sent, and the car is not woken.
        if(connected&&Store.prefs(this).getString("seldavik_vehicle_id","").equals(detail.optString("id",""))) winterPreparation();
        else voiceAnswer("Údaje auta nejsou dostupné. Ručně obnovte přehled a klepněte na widget znovu. Auto automaticky neprobouzím.");}

    private void promptDashboardPair(){if(pendingDashboardPair.isEmpty()||busy||!foreground||!Store.seldavikSignedIn(this))return;
        String vehicleId=Store.prefs(this).getString("seldavik_vehicle_id","");
        if(!connected||!DriveFlow.usableVehicleId(vehicleId)||Store.prefs(this).getBoolean("seldavik_vehicle_selection_required",false)){
            status="Pro párování nejprve načtěte a vyberte vozidlo.";return;}
        // The token and vehicle id are captured and cleared before the dialog is shown, so
        // cancelling discards the pairing and a later vehicle change cannot redirect it.
        String token=pendingDashboardPair;String vin=Store.prefs(this).getString("seldavik_vehicle_name","Tesla");pendingDashboardPair="";
        new AlertDialog.Builder(this).setTitle("Přihlásit Tesla prohlížeč?")
                .setMessage("Vozidlo: "+vin+"\n\nJednorázově přihlásíte právě čekající prohlížeč. QR kód neobsahuje heslo a po potvrzení jej nelze použít znovu.")
                .setNegativeButton("Zrušit",null).setPositiveButton("Potvrdit párování",(d,i)->{JSONObject[] r=new JSONObject[1];
                    run("Páruji Tesla dashboard",()->r[0]=SeldavikClient.approveDashboardPair(this,token,vehicleId),
                            ()->{status=r[0].optString("message","Tesla dashboard byl spárován.");Toast.makeText(this,status,Toast.LENGTH_LONG).show();});}).show();}

    /**
     * Bumping the generation and cancelling both recorders invalidates any voice command still in
     * flight before the button action is verified.
     */
    private void winterPreparation(){if(!foreground||busy)return;dropWidget();voiceActionGeneration++;
        if(localVoice!=null)localVoice.cancel();if(cloudVoice!=null)cloudVoice.cancel();
        cloudPending=false;verifyVoiceAction("preconditioning_max_on","button",null,Double.NaN);}

    /**
     * The frost warning needs a sample newer than 120 000 ms and an outside temperature in [-80,
     * 0). For example, -3.5 °C read 90 s ago warns, while the same reading 130 s ago, 0 °C, or a
     * missing timestamp gives the generic advice.
     */
    private String winterAdvice(){long now=System.currentTimeMillis();long stamp=WidgetSnapshotPolicy.timestamp(detail.opt("timestamp"),now);
        Object value=detail.opt("outsideTemp");if(stamp>0&&now-stamp<120_000L&&value instanceof Number&&
                Double.isFinite(((Number)value).doubleValue())&&((Number)value).doubleValue()>=-80.0&&((Number)value).doubleValue()<0)
            return "Čerstvý vzorek ukazuje teplotu pod nulou. Pozor na námrazu; před jízdou ručně zkontrolujte výhled a očistěte skla. Stav oken neznáme a žádný příkaz oknům neposíláme.";
        return "Za mrazu před jízdou ručně zkontrolujte výhled a očistěte skla. Aktuální riziko námrazy ani stav oken z dostupných údajů nepotvrzujeme.";}

}
