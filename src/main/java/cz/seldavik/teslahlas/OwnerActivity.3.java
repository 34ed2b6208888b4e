package cz.seldavik.teslahlas;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public final class OwnerActivity extends Activity {
    private boolean busy = false;
    private String status = "Přihlaste se účtem Seldavik.";
    private int selectedTab = 0;
    private boolean intentAvailable = false;
    private volatile int commandApiVersion = 0;
    private double selectedTemperature = 22.0;
    private boolean awaitingTesla = false;
    private boolean awaitingVirtualKey = false;
    private boolean consentKnown = false;
    private boolean commandConsent = false;
    private String virtualKeyUrl = "";
    private volatile boolean canWake = false;
    private volatile boolean controlKnown = false;
    private volatile boolean controlReady = false;
    private volatile boolean uncertainCommand = false;
    private volatile JSONObject controlReport = new JSONObject();
    private boolean speechAvailable = false;
    private boolean eventApiAvailable = false;
    private volatile boolean foreground = false;
    private String speechReason = "Stav API hlasu zatím není ověřený.";
    private volatile long voiceActionGeneration = 0L;
    private boolean requireVehicleSelection = false;

    private void resetSetupState() {
        // Re-read on every reset, so a changed preference takes effect without restarting.
        requireVehicleSelection = Store.prefs(this)
                .getBoolean("seldavik_vehicle_selection_required", false);
        dropWidget();
        // Invalidates any voice check still waiting for its report.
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

    private void renderControls() {
        LinearLayout hero = card();
        add(hero, text("Ovládání vozidla", 20, 0xFFEDF5F2, true), 0);
        add(hero, text(controlReady
                ? "Před každou akcí znovu ověříme podmínky serveru."
                : controlKnown ? "Ovládání je blokované. Důvody najdete v Nastavení." : "Připravenost ovládání není ověřena.",
                13, controlReady ? 0xFF9AF4D3 : 0xFF96A7A5, false), 10);
        if (commandUncertain()) add(hero, text(controlBlockReason(), 13, 0xFF96A7A5, false), 8);
        LinearLayout climate = card();
        add(climate, text("Klimatizace", 15, 0xFFEDF5F2, true), 0);
        actionPair(climate, "climate_on", "climate_off");
        Spinner temperature = new Spinner(this);
        DriveTheme.picker(temperature);
        temperature.setContentDescription("Teplota řidiče i spolujezdce ve stupních Celsia");
        // 16.0 to 28.0 °C in half-degree steps
        String[] values = new String[25];
        for (int i = 0; i < values.length; i++) {
            // The Czech locale writes a decimal comma, e.g. i = 13 gives "22,5 °C".
            values[i] = String.format(Locale.forLanguageTag("cs-CZ"), "%.1f °C", 16 + i * 0.5);
        }
        temperature.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, values) {
            public View getView(int index, View convert, android.view.ViewGroup parent) {
                TextView item = (TextView) super.getView(index, convert, parent);
                DriveTheme.font(item, false);
                item.setTextSize(14);
                item.setTextColor(0xFFEDF5F2);
                item.setMinHeight(dp(48));
                return item;
            }

            public View getDropDownView(int index, View convert, android.view.ViewGroup parent) {
                TextView item = (TextView) super.getDropDownView(index, convert, parent);
                DriveTheme.font(item, false);
                item.setTextSize(14);
                item.setTextColor(0xFFEDF5F2);
                item.setBackgroundColor(0xFF172221);
                item.setMinHeight(dp(48));
                return item;
            }
        });
        // Inverse of the mapping in onItemSelected: 22.0 °C gives (22.0 − 16) × 2 = index 12.
        temperature.setSelection((int) ((selectedTemperature - 16) * 2));
        temperature.setEnabled(!busy && capable("set_temps"));
        temperature.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Position 13 gives 16 + 6.5 = 22.5 °C.
                selectedTemperature = 16 + position * 0.5;
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        LinearLayout pair = new LinearLayout(this);
        pair.setGravity(Gravity.CENTER_VERTICAL);
        // Equal weights with zero width split the row in half between the spinner and the button.
        pair.addView(temperature, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        LinearLayout tempButtonHolder = DriveTheme.plain(this);
        pair.addView(tempButtonHolder, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        actionButton(tempButtonHolder, "set_temps");
        add(climate, pair, 0);
        LinearLayout winter = card();
        add(winter, text("Příprava před odjezdem", 15, 0xFFEDF5F2, true), 0);
        actionButton(winter, "preconditioning_max_on");
        LinearLayout winterChoice = new LinearLayout(this);
        addWinterChoice(winterChoice, "Přejít na běžnou klimu", "preconditioning_max_off");
        addWinterChoice(winterChoice, "Vypnout vše – klimatizaci", "climate_off");
        add(winter, winterChoice, 4);
        add(winter, text("Běžná klima zruší maximální režim a ponechá aktuální nastavení teploty. Vypnout vše zde znamená vypnout klimatizaci, nikoli nabíjení nebo ostatní funkce auta.", 12, 0xFF96A7A5, false), 6);
        TextView advancedToggle = text("Příprava auta a baterie: zobrazit možnosti", 12, 0xFF96A7A5, false);
        advancedToggle.setMinHeight(dp(48));
        add(winter, advancedToggle, 4);
        TextView advanced = text("Maximální příprava může zvýšit spotřebu energie. Není to samostatný ohřev pouze baterie ani záruka připravenosti pro DC nabíjení; o zahřívání rozhoduje vůz. Vypnutí maximální přípravy nemusí vypnout klimatizaci.",
                12, 0xFF96A7A5, false);
        advanced.setVisibility(View.GONE);
        add(winter, advanced, 0);
        advancedToggle.setOnClickListener(v -> {
            // Any state other than VISIBLE counts as closed, so the first tap opens the text.
            boolean open = advanced.getVisibility() != View.VISIBLE;
            advanced.setVisibility(open ? View.VISIBLE : View.GONE);
            advancedToggle.setText(open ? "Příprava auta a baterie: skrýt možnosti"
                    : "Příprava auta a baterie: zobrazit možnosti");
        });
        add(winter, text("Maximální zimní příprava", 16, 0xFFEDF5F2, true), 12);
        add(winter, text("Použijte zapnutí maximální přípravy výše. Vyžaduje souhlas Tesla, ověřený virtuální klíč a vypnuté režimy Dog, Camp a Keep. Může zvýšit spotřebu; samostatný ohřev baterie ani její připravenost tím nejsou prokázané.", 12, 0xFF96A7A5, false), 6);
        add(winter, text(winterAdvice(), 12, 0xFF96A7A5, false), 6);
        add(winter, button("Jak přidat widget", false, () -> {
            selectedTab = 5;
            render();
        }), 6);
        LinearLayout charging = card();
        add(charging, text("Nabíjení", 15, 0xFFEDF5F2, true), 0);
        actionPair(charging, "charge_start", "charge_stop");
        // The reason is shown only when charging is blocked. The consent button appears only when
        // the server reports the charging scope code.
        if (!capable("charge_start")) {
            add(charging, text(actionBlockReason("charge_start"), 12, 0xFF96A7A5, false), 8);
            if (commandHasCode("charge_start", "scope_vehicle_charging_cmds")) {
                Button grant = button("Povolit nabíjení u Tesly", true, this::requestControlConsent);
                // Stays disabled until the consent state has been loaded.
                grant.setEnabled(!busy && consentKnown);
                add(charging, grant, 8);
            }
        }
        LinearLayout extra = card();
        add(extra, text("Další ovládání", 15, 0xFFEDF5F2, true), 0);
        actionPair(extra, "flash_lights", "honk_horn");
        actionButton(extra, "wake_up");
        actionButton(extra, "door_unlock");
        add(extra, button("Nastavit / zmenit PIN odemykani", false, this::setupUnlockPin), 8);
        add(extra, text("Zašedlé akce nejsou serverem povolené nebo nemají splněné předpoklady. Použijte Obnovit přehled nebo Správu Tesla propojení.", 12, 0xFF96A7A5, false), 10);
        if (commandUncertain()) add(extra, button("Po kontrole auta ověřit připravenost", false, this::loadControlStatus), 10);
        add(extra, text("Každou akci potvrdíte. Server ověřuje podmínky konkrétní akce. Příkazy se automaticky neopakují.",
                12, 0xFF96A7A5, false), 10);
    }

    private void actionPair(LinearLayout parent, String first, String second) {
        LinearLayout pair = new LinearLayout(this);
        String[] commands = {first, second};
        for (String command : commands) {
            LinearLayout cell = new LinearLayout(this);
            cell.setOrientation(LinearLayout.VERTICAL);
            LinearLayout.LayoutParams cellParams =
                    new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
            // If both commands are equal, both cells get the margin.
            if (command.equals(first)) cellParams.rightMargin = dp(8);
            pair.addView(cell, cellParams);
            actionButton(cell, command);
        }
        add(parent, pair, 0);
    }

    private void addWinterChoice(LinearLayout parent, String label, String command) {
        Button choice = button(label, false, () -> vehicleAction(command, "button", null));
        // Unlike wake_up, these choices are disabled while a command outcome is uncertain.
        choice.setEnabled(!busy && !commandUncertain() && capable(command));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        // Only the first child gets a right margin, so the call order decides which button has the
        // gap.
        if (parent.getChildCount() == 0) {
            params.rightMargin = dp(8);
        }
        parent.addView(choice, params);
    }

    private void renderLastResult() {
        // The stored result is shown only when it was recorded for the current vehicle and user.
        if (!Store.prefs(this).getString("seldavik_vehicle_id", "").equals(
                Store.prefs(this).getString("action_vehicle", ""))
                || !Store.prefs(this).getString("seldavik_user", "").equals(
                Store.prefs(this).getString("action_user", ""))) return;
        String summary = Store.prefs(this).getString("action_summary", "");
        // A message without a summary still gets a generic label, so the card is not hidden.
        if (summary.isEmpty() && !Store.prefs(this).getString("action_message", "").isEmpty()) {
            summary = "Uložený výsledek předchozího testu";
        }
        if (summary.isEmpty()) return;
        LinearLayout last = card();
        add(last, text("Poslední výsledek: " + summary, 13, 0xFFEDF5F2, false), 0);
        add(last, button("Podrobnosti", false,
                () -> showDetails(Store.prefs(this).getString("action_details", Store.prefs(this).getString("action_message", "")))), 8);
    }

    private boolean capable(String command) {
        return capable(command, controlReport);
    }

    private boolean capable(String command, JSONObject report) {
        // wake_up ignores the report completely, even a null one, and follows canWake alone.
        if ("wake_up".equals(command)) {
            return canWake;
        }
        if (report == null) return false;
        JSONObject readiness = report.optJSONObject("readinessByCommand");
        JSONObject item = readiness == null ? null : readiness.optJSONObject(command);
        // A per-command entry takes precedence. Only when the command has no entry is the
        // report-wide "ready" used.
        boolean ready = item == null ? report.optBoolean("ready", false) : item.optBoolean("ready", false);
        if ("door_unlock".equals(command)) {
            // Unlocking needs explicit per-command readiness and an advertised permission
            JSONArray allowed = report.optJSONArray("allowedCommands");
            // There is no fallback to the report-wide "ready" here. A missing entry, a command API
            // version below 2 (the initial value is 0) or a missing allowedCommands list each
            // block unlocking.
            if (!ready || item == null || commandApiVersion < 2 || allowed == null) return false;
            for (int index = 0; index < allowed.length(); index++) {
                if (command.equals(allowed.optString(index))) return true;
            }
            return false;
        }
        // Plain commands depend only on readiness, and allowedCommands is ignored for them.
        if (!VehicleActions.extended(command)) {
            return ready;
        }
        JSONArray array = report.optJSONArray("allowedCommands");
        // Stays null when the report has no allowedCommands list, and is passed on as null.
        String[] allowed = null;
        if (array != null) {
            allowed = new String[array.length()];
            for (int index = 0; index < allowed.length; index++) {
                allowed[index] = array.optString(index);
            }
        }
        return VehicleActions.advertised(command, commandApiVersion, ready, allowed);
    }

    private void actionButton(LinearLayout parent, String command) {
        String title = VehicleActions.label(command);
        // The lambda reads selectedTemperature when clicked, not when the button is built, so the
        // spinner's latest choice is sent. Commands without a value get NaN.
        Runnable action = "preconditioning_max_on".equals(command)
                ? this::winterPreparation
                : () -> vehicleAction(command, "button", null, "set_temps".equals(command) ? selectedTemperature : Double.NaN);
        Button item = button(title, false, action);
        // wake_up is the only action left enabled while an earlier command's outcome is unknown.
        boolean enabled = capable(command) && (!commandUncertain() || "wake_up".equals(command));
        item.setEnabled(!busy && enabled);
        item.setAlpha(item.isEnabled() ? 1f : .5f);
        add(parent, item, 10);
        // The explanation is attached only when the server state blocks the action. Being busy
        // alone does not add one.
        if (!enabled) {
            item.setContentDescription(VehicleActions.label(command) + ". "
                    + (commandUncertain() ? controlBlockReason()
                    : VehicleActions.extended(command)
                    ? "Server tuto akci zatím nepovolil. Obnovte přehled nebo otevřete správu propojení."
                    : "Akce není připravená. Ověřte oprávnění ve správě propojení."));
        }
    }

    private void loadControlStatus() {
        String vehicle = Store.prefs(this).getString("seldavik_vehicle_id", "");
        // Does nothing while another request runs or when no usable vehicle is selected.
        if (!DriveFlow.usableVehicleId(vehicle) || busy) return;
        JSONObject[] report = new JSONObject[1];
        run("Ověřuji stav ovládání", () -> report[0] = SeldavikClient.controlStatus(this, vehicle), () -> {
            // The uncertainty flag is cleared only when a fresh report shows at least one ready
            // action and no ControlReadiness entry is active for this user and vehicle. The check
            // and removal run under the ControlReadiness class lock, and commit() writes
            // synchronously so the flag cannot come back after the removal.
            if (anyReadyAction(report[0])) {
                synchronized (ControlReadiness.class) {
                    if (!ControlReadiness.active(uncertainKey())) {
                        uncertainCommand = false;
                        Store.prefs(this).edit().remove(uncertainKey()).remove("request:" + uncertainKey()).commit();
                    }
                }
            }
            // Runs after the flag may have been cleared, so controlReady is computed from the
            // updated uncertainty state.
            applyControlStatus(report[0]);
            status = controlReady ? "Dostupné akce najdete v Ovládání." : controlBlockReason();
        });
    }

    private String uncertainKey() {
        // Scoped per user and vehicle, so an unknown outcome on one vehicle does not block
        // another.
        return "uncertain_command:" + Store.prefs(this).getString("seldavik_user", "") + ":"
                + Store.prefs(this).getString("seldavik_vehicle_id", "");
    }

    private boolean commandUncertain() {
        // The persisted flag counts even when the in-memory one is false, so it survives a
        // restarted activity.
        return uncertainCommand
                || Store.prefs(this).getBoolean(uncertainKey(), false);
    }

    private boolean anyReadyAction(JSONObject report) {
        if (report == null) return false;
        // door_unlock and wake_up are absent, so neither of them can mark control as ready on its
        // own.
        String[] actions = {"session_probe", "flash_lights", "honk_horn", "climate_on", "climate_off",
                "set_temps", "charge_start", "charge_stop", "preconditioning_max_on",
                "preconditioning_max_off"};
        for (String action : actions) if (capable(action, report)) return true;
        return false;
    }

    private void applyControlStatus(JSONObject report) {
        // A null report becomes an empty object, so later opt* calls on controlReport need no null
        // check.
        controlKnown = report != null;
        controlReport = report == null ? new JSONObject() : report;
        // Stays false while a command is uncertain, even if the report says ready.
        controlReady = controlKnown && !commandUncertain() && anyReadyAction(controlReport);
    }

    private String controlBlockReason() {
        if (commandUncertain()) {
            return "Předchozí příkaz má neznámý výsledek. Nejprve fyzicky ověřte auto, potom ručně zkontrolujte připravenost. Příkaz neopakuji.";
        }
        JSONArray reasons = controlReport.optJSONArray("reasons");
        StringBuilder text = new StringBuilder();
        if (reasons != null) {
            // Shows at most 8 reasons, each cut to 300 characters. Blank entries are skipped.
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
            // Unlike controlBlockReason, entries here are neither trimmed nor shortened, and empty
            // ones are still listed.
            text.append("\n• ").append(reasons.optString(index));
        }
        return text.toString();
    }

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

    private void verifyVoiceAction(String command, String source, String detail, double value) {
        // Rejected at once, without asking the server, while a previous outcome is unknown.
        if (commandUncertain()) {
            voiceAnswer(controlBlockReason());
            return;
        }
        // Captured before the network call. resetSetupState increments the counter, which makes
        // this check drop its result.
        long generation = voiceActionGeneration;
        String vehicle = Store.prefs(this).getString("seldavik_vehicle_id", "");
        JSONObject[] report = new JSONObject[1];
        String authorizedUser;
        try {
            // The token is read before the request and compared afterwards. If no token can be
            // read, nothing is sent.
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
                        // A changed token, or one that can no longer be read, silently cancels the
                        // action.
                        if (!authorizedUser.equals(Store.seldavikToken(this))) return;
                    } catch (Exception error) {
                        return;
                    }
                    // The fresh report replaces the shown one before capable() is asked, so the
                    // decision never uses an older report.
                    applyControlStatus(report[0]);
                    if (!capable(command)) {
                        voiceAnswer(actionBlockReason(command));
                        return;
                    }
                    vehicleAction(command, source, detail, value);
                });
    }

    private void vehicleAction(String command, String source, String detail) {
        // NaN marks "no value" for commands that take no parameter.
        vehicleAction(command, source, detail, Double.NaN);
    }

    private void vehicleAction(String command, String source, String detail, double value) {
        vehicleAction(command, source, detail, value, null);
    }

}
