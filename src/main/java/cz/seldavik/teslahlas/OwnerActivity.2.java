package cz.seldavik.teslahlas;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.InsetDrawable;
import android.net.Uri;
import android.view.Gravity;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public final class OwnerActivity extends Activity {
  private ScrollView scroll;
  private LinearLayout root;
  private boolean busy = false;
  private boolean connected = false;
  private String status = "Přihlaste se účtem Seldavik.";
  private JSONArray vehicles = new JSONArray();
  private JSONObject detail = new JSONObject();
  private boolean manageConnection = false;
  private int selectedTab = 0;
  private volatile boolean controlReady = false;
  private boolean cloudPending = false;
  private boolean allowIntentRefresh = true;
  private String widgetUnavailableMessage = "";
  private boolean requireVehicleSelection = false;
  // These references render voice status and transcript in the selected tab;
  // tab changes cancel an in-flight voice request.
  private LocalVoice localVoice;
  private CloudVoiceRecorder cloudVoice;
  private TextView voiceStatusView, transcriptView, speechStatusView;
  private Button localMicrophoneView, cloudMicrophoneView;
  private LinearLayout conversationView;

  private void render() {
    if (isFinishing() || isDestroyed()) return;
    // The views from the previous tree are about to be discarded, so these references are cleared
    // to keep later status updates from writing into detached views; anything built below may set
    // them again.
    voiceStatusView = null;
    transcriptView = null;
    speechStatusView = null;
    localMicrophoneView = null;
    cloudMicrophoneView = null;
    conversationView = null;
    // This must be read before the ScrollView is replaced, so that a rebuild keeps the user's
    // position instead of jumping to the top.
    int restoreScrollY = scroll == null ? 0 : scroll.getScrollY();
    boolean loggedIn = Store.seldavikSignedIn(this);
    DriveFlow.Phase phase = DriveFlow.phase(loggedIn, connected, vehicles.length());
    // Tab 5 is the settings tab, which also hosts connection management.
    if (manageConnection && phase == DriveFlow.Phase.VEHICLE) selectedTab = 5;
    boolean showConnection = selectedTab == 5 || manageConnection;
    LinearLayout page = new LinearLayout(this);
    page.setOrientation(LinearLayout.VERTICAL);
    page.setBackgroundColor(-15722217);
    // System bar insets become padding, so the header and tab bar stay clear of the status and
    // navigation bars. The insets are returned unconsumed.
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
        : "Osobní prostor · Nepřihlášený", 12, -6903899, false));
    header.addView(brand, new LinearLayout.LayoutParams(0, -2, 1));
    Button account = button(loggedIn ? "DD" : "Účet", false, () -> {
      if (loggedIn) accountMenu(); else login();
    });
    account.setContentDescription(loggedIn ? "Otevřít účet" : "Přihlásit se");
    account.setTextColor(-6621997);
    account.setPadding(0, 0, 0, 0);
    // The inset keeps the round background 4 dp inside the 48 dp touch target.
    account.setBackground(new InsetDrawable(DriveTheme.shape(this, -15722217, 22), dp(4)));
    header.addView(account, new LinearLayout.LayoutParams(dp(48), dp(48)));
    page.addView(header);
    scroll = new ScrollView(this);
    root = new LinearLayout(this);
    root.setOrientation(LinearLayout.VERTICAL);
    root.setPadding(dp(20), dp(8), dp(20), dp(24));
    scroll.addView(root);
    // Zero height with weight 1 lets the scroll area fill the space between the header and the tab
    // bar.
    page.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
    setContentView(page);

    // Vehicle selection takes precedence over every other state and returns early, so neither the
    // tab bar nor the restored scroll position is applied on this screen.
    if (loggedIn && requireVehicleSelection) {
      LinearLayout card = card();
      add(card, text("Vyberte vozidlo", 22, -1182222, true), 0);
      add(card, text("Vybrané vozidlo již není k dispozici. Zvolte prosím vozidlo ze seznamu.", 14, -6903899, false), 8);
      add(card, text("Žádné vozidlo není vybrané. Dostupná vozidla: " + vehicles.length(), 13, -6903899, false), 8);
      if (vehicles.length() > 0) add(card, button("Vybrat vozidlo", true, this::choose), 12);
      add(card, button(busy ? "Načítám…" : "Obnovit seznam", false, () -> {
        widgetUnavailableMessage = "";
        allowIntentRefresh = true;
        refresh();
      }), 8);
      add(card, button("Historie a náklady", false, this::openHistory), 8);
      return;
    }

    // A pending widget notice also replaces the whole page until it is dismissed, and no tab bar
    // is shown while it is visible.
    if (!widgetUnavailableMessage.isEmpty()) {
      LinearLayout unavailable = card();
      add(unavailable, text("Widget nelze použít", 22, -1182222, true), 0);
      add(unavailable, text(widgetUnavailableMessage, 14, -6903899, false), 8);
      // Rendering before refresh hides the notice at once, so the normal page is visible while the
      // refresh runs.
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
      add(first, text("1. Účet Seldavik Drive", 22, -1182222, true), 0);
      add(first, text("Přihlaste se do aplikace. Pokud účet nemáte, odešlete registraci a po schválení se přihlaste. Teprve potom připojíte svůj Tesla účet.", 14, -6903899, false), 12);
      add(first, button("Přihlásit se do aplikace", true, this::login), 16);
      add(first, button("Nemám účet – registrace", false, () -> startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://portal.example/drive/registrace.php")))), 10);
      add(first, button("Vyzkoušet demo", false, this::startDemo), 10);
    }

    if (loggedIn && showConnection) {
      LinearLayout second = card();
      add(second, text("2. Připojení účtu Tesla", 22, -1182222, true), 0);
      add(second, text(connected ? "Tesla účet je připojený" : "Přihlaste se přes Tesla a povolte propojení", 14, connected ? -6621997 : -6903899, false), 10);
      if (connected) {
        add(second, button("Obnovit propojení / změnit účet", false, this::connect), 14);
        add(second, button("Odpojit Tesla účet", false, this::disconnect), 10);
      } else {
        add(second, text("Přihlášení a souhlas proběhnou na stránce Tesla v zabezpečeném prohlížeči. Tesla heslo do této aplikace nezadáváte.", 13, -6903899, false), 10);
        add(second, button("Připojit účet Tesla", true, this::connect), 14);
      }
      add(second, button(busy ? "Načítám…" : "Obnovit stav připojení", false, this::refresh), 10);
      if (phase == DriveFlow.Phase.VEHICLE) add(second, button("Pokračovat k vozidlu", true, () -> { manageConnection = false; selectedTab = 0; render(); }), 10);
    }
    // The status line appears only in connection management or while a load is in progress.
    if (showConnection || busy) add(root, text(status, 13, -6903899, false), 10);

    if (phase == DriveFlow.Phase.NO_VEHICLES || phase == DriveFlow.Phase.TESLA) {
      LinearLayout card = card();
      add(card, text("Zatím tu není auto", 22, -1182222, true), 0);
      add(card, text("Vyzkoušejte ukázkovou aplikaci bez auta a přihlášení. Demo neposílá příkazy ani nemění váš účet. Připojení skutečného auta je samostatný krok.", 14, -6903899, false), 12);
      add(card, button("Vyzkoušet demo", true, this::startDemo), 10);
      add(card, button("Připojit/obnovit", false, connected ? this::refresh : this::connect), 10);
      add(card, button("Správa propojení", false, () -> { manageConnection = true; render(); }), 10);
    }

    if (phase == DriveFlow.Phase.VEHICLE && !manageConnection) {
      if (selectedTab == 0) { renderHome(); renderVoice(); renderLastResult(); }
      else if (selectedTab == 1) { renderControls(); renderLastResult(); }
      else if (selectedTab == 2) renderHistoryLanding();
      else if (selectedTab == 3) renderTelemetryLanding();
      else if (selectedTab == 4) renderCommunityLanding();
    }
    // This check ignores manageConnection, so voice settings still appear under the connection
    // cards in the settings tab.
    if (selectedTab == 5 && phase == DriveFlow.Phase.VEHICLE) {
      renderVoiceSettings();
    }

    // Command setup needs a signed-in, connected account with at least one vehicle, and appears
    // only in the connection view.
    if (loggedIn && connected && vehicles.length() > 0 && showConnection) renderCommandSetup();

    if (showConnection) {
      LinearLayout safety = card();
      add(safety, text("Bezpečné propojení", 18, -1182222, true), 0);
      add(safety, text("Drive přihlášení a Tesla propojení jsou dva různé kroky. Tesla tokeny zůstávají na serveru; heslo Tesla zadáváte jen na stránce Tesla.", 13, -6903899, false), 10);
    }
    if (showConnection) renderPrivacySafety();
    if (showConnection) add(root, text("Verze " + AppVersion.name(this), 11, -6903899, false), 16);
    // The tab bar is added after the scroll area, so it sits below the content and appears only
    // once a vehicle is ready.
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
          // In-flight voice requests are cancelled only on a real tab change; tapping the current
          // tab still clears connection management and scrolls to the top.
          if (selectedTab != tab) {
            if (localVoice != null) localVoice.cancel();
            if (cloudVoice != null) cloudVoice.cancel();
            cloudPending = false;
          }
          selectedTab = tab;
          manageConnection = false;
          if (scroll != null) scroll.scrollTo(0, 0);
          render();
        });
        // Tabs are disabled while busy, so the page cannot switch during a load.
        tabButton.setEnabled(!busy);
        tabs.addView(tabButton, new LinearLayout.LayoutParams(dp(96), -2));
      }
      tabScroll.addView(tabs);
      page.addView(tabScroll);
    }
    // The scroll position is restored in a posted task because the new ScrollView has no measured
    // content yet, and an immediate scrollTo would be clamped to 0.
    scroll.post(() -> scroll.scrollTo(0, restoreScrollY));
  }

  private boolean historyVehicleAvailable() {
    return !currentToken().isEmpty();
  }

  private void openHistory() {
    if (busy || !historyVehicleAvailable()) return;
    try {
      // The token and vehicle id are read under the Store.class lock, so code that takes the same
      // lock cannot change one between the two reads.
      synchronized (Store.class) {
        String sessionToken = Store.seldavikToken(this);
        String vehicleId = Store.prefs(this).getString("seldavik_vehicle_id", "");
        // Only a fingerprint of the session token is passed, never the token itself. An empty
        // token opens nothing.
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
    add(card, text("Historie a náklady", 20, -1182222, true), 0);
    add(card, text("Kniha jízd, nabíjení, náklady a exporty jsou vedené pro konkrétní účet a vozidlo. Otevření historie vozidlo neprobouzí a nemění vybrané auto pro ovládání.", 13, -6903899, false), 10);
    Button open = button("Otevřít historii", true, this::openHistory);
    open.setEnabled(!busy && historyVehicleAvailable());
    add(card, open, 12);
  }

  private void renderTelemetryLanding() {
    LinearLayout card = card();
    add(card, text("Telemetrie", 20, -1182222, true), 0);
    add(card, text("Aktuální baterie, teploty, nabíjení, software a poslední uložené vzorky rychlosti či tachometru. Načtení je pouze čtecí a nepošle ovládací příkaz.", 13, -6903899, false), 10);
    add(card, button("Otevřít telemetrii", true, this::openTelemetry), 12);
  }

  private void renderCommunityLanding() {
    LinearLayout card = card();
    add(card, text("Komunita Drive", 20, -1182222, true), 0);
    add(card, text("Soukromé kontakty vznikají pouze žádostí na celé přesné telefonní číslo. Telefonní číslo protistrany se nikde nezobrazuje a neexistuje veřejný seznam.", 13, -6903899, false), 10);
    add(card, button("Otevřít kontakty a zprávy", true, this::openCommunity), 12);
    add(card, text("Internetové audio hovory nejsou v Android aplikaci vydávány za nativní funkci. Jsou dostupné na Tesla web dashboardu.", 12, -6903899, false), 8);
  }

  private void openCommunity() {
    // Community stays closed until the Drive terms are accepted. Otherwise the terms flow starts
    // instead.
    if (!Store.driveTermsAccepted(this)) {
      ensureDriveTerms();
      return;
    }
    startActivity(new Intent(this, CommunityActivity.class));
  }

  private void openTelemetry() {
    if (busy || !historyVehicleAvailable()) return;
    try {
      synchronized (Store.class) {
        String sessionToken = Store.seldavikToken(this);
        String vehicleId = Store.prefs(this).getString("seldavik_vehicle_id", "");
        // Unlike history, telemetry is gated on a usable vehicle id rather than a non-empty
        // session token.
        if (DriveFlow.usableVehicleId(vehicleId)) startActivity(new Intent(this, TelemetryActivity.class)
            .putExtra("telemetry_binding", WidgetSnapshotPolicy.fingerprint(sessionToken))
            .putExtra("vehicle_id", vehicleId));
      }
    } catch (Exception e) {
      Toast.makeText(this, "Telemetrii nelze otevřít. Obnovte přihlášení a přehled auta.", Toast.LENGTH_LONG).show();
    }
  }

  private void renderHome() {
    LinearLayout card = DriveTheme.plain(this);
    add(root, card, 10);
    LinearLayout headerRow = new LinearLayout(this);
    headerRow.setGravity(Gravity.CENTER_VERTICAL);
    String vehicle = Store.prefs(this).getString("seldavik_vehicle_name", "Tesla");
    headerRow.addView(text(vehicle, 22, -1182222, true), new LinearLayout.LayoutParams(0, -2, 1));
    // controlReady is volatile, so this read sees a value written from another thread.
    TextView status = text(controlReady ? "Připraveno" : "Neověřeno", 10, -6621997, false);
    status.setPadding(dp(9), dp(5), dp(9), dp(5));
    status.setBackground(DriveTheme.shape(this, -14667219, 16));
    headerRow.addView(status);
    add(card, headerRow, 0);
    String model = Store.prefs(this).getString("seldavik_vehicle_model_name", "Model zatím není určen");
    add(card, text(model, 13, -6903899, false), 2);
    Bitmap illustration = VehicleArtwork.image(this, Store.prefs(this).getString("seldavik_vehicle_model", "unknown"));
    if (illustration != null) {
      ImageView image = new ImageView(this);
      image.setImageBitmap(illustration);
      DriveTheme.photo(image);
      image.setContentDescription("Ilustrační fotografie – " + model);
      LinearLayout.LayoutParams photoLp = new LinearLayout.LayoutParams(-1, dp(150));
      photoLp.topMargin = dp(12);
      card.addView(image, photoLp);
      add(card, text("Ilustrační fotografie · © Tesla", 10, -6903899, false), 5);
    }
    LinearLayout chips = new LinearLayout(this);
    String[] chipValues = {controlReady ? "Dostupné akce v Ovládání" : "Ovládání blokované / neověřené",
        VehicleActions.chargingState(detail.optString("chargingState", ""))};
    for (int i = 0; i < chipValues.length; i++) {
      TextView chip = text(chipValues[i], 11, -6903899, false);
      chip.setPadding(dp(8), dp(6), dp(8), dp(6));
      chip.setBackground(shape(-14667219));
      LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, -2, 1);
      lp.setMargins(0, 0, dp(4), 0);
      chips.addView(chip, lp);
    }
    add(card, chips, 8);
    String[] keys = {"batteryLevel", "rangeKm", "insideTemp", "outsideTemp"};
    String[] labels = {"Baterie", "Dojezd", "Uvnitř", "Venku"};
    String[] units = {" %", " km", " °C", " °C"};
    // Two rows of two metrics are built, and i = row * 2 + column indexes keys 0 to 3. Battery and
    // range are rounded, so 80.6 shows as "81 %". Temperatures keep one decimal in Czech format,
    // so 21.46 shows as "21,5 °C". A missing or non-numeric value becomes NaN and shows
    // "Nedostupné".
    for (int row = 0; row < 2; row++) {
      LinearLayout rowLayout = new LinearLayout(this);
      for (int column = 0; column < 2; column++) {
        int i = row * 2 + column;
        double number = detail.optDouble(keys[i], Double.NaN);
        String value = Double.isFinite(number) ? (i < 2 ? String.valueOf(Math.round(number))
            : String.format(Locale.forLanguageTag("cs-CZ"), "%.1f", number)) + units[i] : "Nedostupné";
        LinearLayout metric = DriveTheme.metric(this, labels[i], value);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, -1, 1);
        if (column == 0) lp.rightMargin = dp(8);
        rowLayout.addView(metric, lp);
      }
      add(card, rowLayout, 8);
    }
    // The timestamp is epoch milliseconds. A missing or zero value shows the unverified-freshness
    // text instead of a date.
    long updated = detail.optLong("timestamp", 0);
    add(card, text(updated > 0 ? "Údaje: " + DateFormat.getDateTimeInstance().format(new Date(updated)) : "Čerstvost údajů není ověřena.", 11, -6903899, false), 6);
    add(card, button(busy ? "Načítám…" : "Obnovit", false, this::refresh), 8);
    // The chooser is offered only when there is more than one vehicle to pick from.
    if (vehicles.length() > 1) add(card, button("Vybrat vozidlo", false, this::choose), 8);
    TextView link = text("Zimní příprava a widget: zobrazit možnosti", 12, -6621997, false);
    link.setMinHeight(dp(48));
    // This link switches straight to tab 1 and skips the voice cancellation that the tab buttons
    // perform.
    link.setOnClickListener(v -> { selectedTab = 1; render(); });
    add(card, link, 4);
  }

  private void login() {
    // Request code 91 identifies this login result when it is delivered back to the activity.
    startActivityForResult(new Intent(this, SeldavikLoginActivity.class), 91);
  }

}
