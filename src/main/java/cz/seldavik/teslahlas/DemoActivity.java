/*
 * Runs a self-contained vehicle-control demo against an in-memory DemoVehicle, rebuilding the
 * whole view tree through render() whenever state changes. The three tabs (overview, controls and
 * settings) each draw into the shared root layout. Buttons and typed commands lead to propose(),
 * which checks vehicle.reason and then shows a confirmation dialog whose positive button applies
 * the action. A shared generation counter makes buttons and dialogs from before the latest screen
 * change inert. Vehicle state, the selected tab and the last answer survive recreation through the
 * saved Bundle; the message history does not.
 */
package cz.seldavik.teslahlas;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Locale;

/**
 * All demo state lives in the fields below, and every screen is rebuilt from them, so a change
 * only shows after render() runs or after a view is updated in place, as respond does.
 */
public final class DemoActivity extends Activity {
    /**
     * ARGB colors: BG for the window, status and navigation bars; CARD for message bubbles and
     * dropdown rows; TEXT for primary text; MUTED for secondary notes.
     */
    private static final int BG = 0xFF101917, CARD = 0xFF172221, TEXT = 0xFFEDF5F2, MUTED = 0xFF96A7A5;
    /**
     * MINT colors the scenario badge on the overview, and GOLD the demo warning under the header.
     */
    private static final int MINT = 0xFF9AF4D3, GOLD = 0xFFFFD479;
    // generation is bumped whenever the screen changes, so stale dialogs and buttons stop acting
    private DemoVehicle vehicle = new DemoVehicle(); private int selectedTab; private double selectedTemperature = 22; private String answer = "Skriptované demo bez OpenAI, cloudu a mikrofonu."; private boolean foreground; private boolean clarification; private long generation; private AlertDialog dialog; private LinearLayout root; private final ArrayList<String> messages = new ArrayList<>(); private String displayedAnswer = "";
    /**
     * State is restored before the first render. A scenario name that valueOf rejects becomes
     * UNKNOWN instead of crashing. The tab index is clamped into 0..2, so a stored 5 opens
     * settings. The picker temperature is taken from the vehicle's target, so an unconfirmed
     * picker choice is lost. The cable defaults to connected when the key is absent.
     */
    @Override public void onCreate(Bundle state) { super.onCreate(state); getWindow().setStatusBarColor(BG); getWindow().setNavigationBarColor(BG); if (state != null) { DemoVehicle.Scenario scenario; try { scenario = DemoVehicle.Scenario.valueOf(state.getString("demo.scenario", "READY")); } catch (IllegalArgumentException illegal) { scenario = DemoVehicle.Scenario.UNKNOWN; } vehicle = DemoVehicle.restored(scenario, state.getBoolean("demo.cable", true), state.getBoolean("demo.charging"), state.getBoolean("demo.climate"), state.getBoolean("demo.maximum"), state.getDouble("demo.temperature", 22)); selectedTab = Math.max(0, Math.min(2, state.getInt("demo.tab"))); selectedTemperature = vehicle.targetTemperature(); answer = state.getString("demo.answer", answer); } render(); }
    /**
     * foreground is set only here, so propose, openVoice and both send buttons ignore taps until
     * the activity has resumed.
     */
    @Override protected void onResume() { super.onResume(); foreground = true; }
    /**
     * Bumping generation first means a confirmation or send callback that still fires sees a stale
     * token and does nothing. Clearing clarification means a later "22" is not taken as the answer
     * to the cold question.
     */
    @Override protected void onStop() { foreground = false; generation++; clarification = false; dismissDialog(); super.onStop(); }
    /**
     * These keys must match the ones read in onCreate. The message list and any picker choice that
     * was not confirmed are not stored.
     */
    @Override protected void onSaveInstanceState(Bundle state) { super.onSaveInstanceState(state); state.putString("demo.scenario", vehicle.scenario().name()); state.putBoolean("demo.cable", vehicle.cable()); state.putBoolean("demo.charging", vehicle.charging()); state.putBoolean("demo.climate", vehicle.climate()); state.putBoolean("demo.maximum", vehicle.maximum()); state.putDouble("demo.temperature", vehicle.targetTemperature()); state.putInt("demo.tab", selectedTab); state.putString("demo.answer", answer); }

    /**
     * Converts dp to pixels with rounding; at density 2.75, dp(8) = round(22.0) = 22.
     */
    private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }
    private GradientDrawable shape(int color) { return DriveTheme.shape(this, color, 14); }
    private TextView text(String value, int sp, int color) { TextView view = new TextView(this); view.setText(value); view.setTextSize(sp); view.setTextColor(color); DriveTheme.font(view, false); view.setPadding(0, dp(4), 0, dp(4)); return view; }
    /**
     * Every child gets full width and an 8dp top margin; used both for root and for nested panels.
     */
    private void add(LinearLayout parent, View child) { LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT); params.topMargin = dp(8); parent.addView(child, params); }
    /**
     * Appends to the current root, so it is only meaningful inside render after root has been
     * replaced.
     */
    private LinearLayout card() { LinearLayout panel = new LinearLayout(this); panel.setOrientation(LinearLayout.VERTICAL); DriveTheme.panel(panel); add(root, panel); return panel; }
    /**
     * The listener runs the action unconditionally; token and foreground checks are left to the
     * callers.
     */
    private Button button(String value, boolean primary, Runnable action) { Button button = new Button(this); button.setText(value); DriveTheme.button(button, primary); button.setOnClickListener(view -> action.run()); return button; }

    /**
     * Replaces the entire content view, so views captured earlier (inputs, pickers) become
     * detached. The answer goes into the message history only when it differs from the one last
     * shown, which keeps repeated redraws from duplicating it. System window insets become padding
     * of the outer layout. A tab switch bumps generation, closes any dialog and drops
     * clarification before redrawing.
     */
    private void render() { if (!answer.equals(displayedAnswer)) { message("DEMO: " + answer); displayedAnswer = answer; } LinearLayout outer = new LinearLayout(this); outer.setOrientation(LinearLayout.VERTICAL); outer.setBackgroundColor(BG); outer.setOnApplyWindowInsetsListener((view, insets) -> { view.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(), insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom()); return insets; }); LinearLayout header = new LinearLayout(this); header.setOrientation(LinearLayout.VERTICAL); header.setPadding(dp(18), dp(8), dp(18), dp(8)); LinearLayout row = new LinearLayout(this); row.setGravity(Gravity.CENTER_VERTICAL); LinearLayout brand = DriveTheme.plain(this); brand.addView(DriveTheme.brand(this)); brand.addView(text("Demo bez přihlášení", 12, MUTED)); row.addView(brand, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)); Button exit = button("Ukončit", false, this::finish); exit.setContentDescription("Ukončit demo"); row.addView(exit, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)); header.addView(row); header.addView(text("DEMO — ukázková data, nic se neposílá autu", 11, GOLD)); outer.addView(header); ScrollView sv = new ScrollView(this); root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setPadding(dp(20), 0, dp(20), dp(16)); sv.addView(root); outer.addView(sv, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f)); if (selectedTab == 0) renderOverview(); else if (selectedTab == 1) renderControls(); else renderSettings(); LinearLayout tabs = new LinearLayout(this); tabs.setPadding(dp(8), dp(8), dp(8), dp(8)); String[] labels = {"Přehled", "Ovládání", "Nastavení"}; for (int i = 0; i < 3; i++) { int tab = i; tabs.addView(DriveTheme.tab(this, labels[i], i, selectedTab == i, () -> { generation++; dismissDialog(); clarification = false; selectedTab = tab; render(); }), new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)); } outer.addView(tabs); setContentView(outer); }
    /**
     * Builds the multi-line sample summary from the vehicle getters; it is shown on the controls
     * tab and in status replies.
     */
    private String sampleState() { return new StringBuilder().append("Ukázkové: ").append(vehicle.scenario().name()).append("\nKabel: ").append(vehicle.cable() ? "připojen" : "odpojen").append(" · nabíjení: ").append(vehicle.charging() ? "zapnuto" : "vypnuto").append("\nKlima: ").append(vehicle.climate() ? "zapnuta" : "vypnuta").append(" · cíl obou zón: ").append(vehicle.targetTemperature()).append(" °C\nMaximální příprava: ").append(vehicle.maximum() ? "zapnuta" : "vypnuta").toString(); }
    /**
     * Metrics are fixed sample strings, and the photo is skipped when VehicleArtwork returns null.
     * The send button captures generation at draw time, so it does nothing in the background,
     * after a newer change such as opening the voice dialog, or on blank input. It bumps
     * generation before evaluating, so a second tap is inert until a redraw creates a fresh
     * button; when propose only opens a dialog, no redraw happens.
     */
    private void renderOverview() { LinearLayout panel = DriveTheme.plain(this); add(root, panel); LinearLayout carHeader = new LinearLayout(this); carHeader.setGravity(Gravity.CENTER_VERTICAL); TextView car = text("Model 3", 22, TEXT); DriveTheme.font(car, true); carHeader.addView(car, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)); TextView demo = text(vehicle.scenario().name() + " · DEMO", 10, MINT); demo.setPadding(dp(9), dp(5), dp(9), dp(5)); demo.setBackground(DriveTheme.shape(this, DriveTheme.SECONDARY, 16)); carHeader.addView(demo); add(panel, carHeader); Bitmap image = VehicleArtwork.image(this, "model_3"); if (image != null) { ImageView carImage = new ImageView(this); carImage.setImageBitmap(image); DriveTheme.photo(carImage); carImage.setContentDescription("Ukázková ilustrační fotografie Model 3"); panel.addView(carImage, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(150))); } add(panel, text("Ilustrační fotografie · © Tesla", 10, MUTED)); String[] titles = {"Baterie", "Dojezd", "Uvnitř", "Venku"}; String[] values = {"61 %", "266 km", "21 °C", "17,5 °C"}; for (int row = 0; row < 2; row++) { LinearLayout grid = new LinearLayout(this); for (int column = 0; column < 2; column++) { int index = row * 2 + column; LinearLayout metric = DriveTheme.metric(this, titles[index] + " · DEMO", values[index]); LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f); if (column == 0) params.rightMargin = dp(8); grid.addView(metric, params); } add(panel, grid); } add(panel, text("Ukázkový vzorek, nikoli živé měření.", 11, MUTED)); LinearLayout voice = DriveTheme.plain(this); add(root, voice); Button demoVoice = button("Vyzkoušet hlas · DEMO", true, this::openVoice); DriveTheme.microphone(demoVoice); add(voice, demoVoice); add(voice, text("Skriptované příklady a psaný text. Bez OpenAI, cloudu a nahrávání hlasu.", 12, MUTED)); add(voice, text("Asistent · pevný DEMO skript · poslední 4", 11, MUTED)); for (String line : messages) { TextView bubble = text(line, 14, TEXT); bubble.setPadding(dp(12), dp(10), dp(12), dp(10)); bubble.setBackground(shape(CARD)); add(voice, bubble); } EditText input = new EditText(this); input.setSingleLine(true); DriveTheme.input(input); input.setHint("Napiš: je mi zima"); input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(500)}); LinearLayout row = new LinearLayout(this); row.setGravity(Gravity.CENTER_VERTICAL); LinearLayout.LayoutParams inputParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f); inputParams.rightMargin = dp(8); row.addView(input, inputParams); long token = generation; Button send = button("Poslat", false, () -> { if (!foreground || token != generation) return; String value = input.getText().toString().trim(); if (value.isEmpty()) return; message("Vy: " + value); generation++; evaluate(value, null, null); }); row.addView(send, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)); add(voice, row); }
    /**
     * Keeps a rolling window of four lines: after adding a, b, c, d and e, the list holds b
     * through e.
     */
    private void message(String value) { messages.add(value); if (messages.size() > 4) messages.remove(0); }
    /**
     * The picker offers 25 values, 16.0 to 28.0 °C in 0.5 steps (16 + 24 × 0.5 = 28), formatted
     * with Locale.ROOT so the decimal point is a dot. The selection index is (temperature − 16) ×
     * 2, so 22 gives index 12. Choosing an item only updates selectedTemperature; nothing is
     * proposed until the "Nastavit teplotu" button. The details toggle flips visibility in place
     * without a redraw.
     */
    private void renderControls() { LinearLayout panel = card(); add(panel, text("Ovládání · pouze SIMULACE", 20, TEXT)); add(panel, text(sampleState(), 12, MUTED)); LinearLayout climate = card(); add(climate, text("Klimatizace", 15, TEXT)); actionPair(climate, "climate_on", "climate_off"); Spinner picker = new Spinner(this); DriveTheme.picker(picker); picker.setContentDescription("Ukázková teplota obou zón"); String[] values = new String[25]; for (int i = 0; i < values.length; i++) values[i] = String.format(Locale.ROOT, "%.1f °C", 16 + i * 0.5); picker.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, values) { @Override public View getView(int position, View convertView, ViewGroup parent) { TextView value = (TextView) super.getView(position, convertView, parent); DriveTheme.font(value, false); value.setTextSize(14); value.setTextColor(TEXT); value.setMinHeight(dp(48)); return value; } @Override public View getDropDownView(int position, View convertView, ViewGroup parent) { TextView value = (TextView) super.getDropDownView(position, convertView, parent); DriveTheme.font(value, false); value.setTextSize(14); value.setTextColor(TEXT); value.setBackgroundColor(CARD); value.setMinHeight(dp(48)); return value; } }); picker.setSelection((int) ((selectedTemperature - 16) * 2)); picker.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() { @Override public void onItemSelected(AdapterView<?> parent, View view, int position, long id) { selectedTemperature = 16 + position * 0.5; } @Override public void onNothingSelected(AdapterView<?> parent) {} }); LinearLayout pickers = new LinearLayout(this); pickers.setGravity(Gravity.CENTER_VERTICAL); pickers.addView(picker, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)); pickers.addView(button("Nastavit teplotu", false, () -> propose("set_temps", selectedTemperature)), new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)); add(climate, pickers); LinearLayout charging = card(); add(charging, text("Nabíjení", 15, TEXT)); add(charging, text(vehicle.charging() ? "Nabíjí se · DEMO" : "Zastaveno · DEMO", 12, MUTED)); actionPair(charging, "charge_start", "charge_stop"); LinearLayout precondition = card(); add(precondition, text("Baterie a příprava auta", 15, TEXT)); actionPair(precondition, "preconditioning_max_on", "preconditioning_max_off"); TextView info = text("Příprava auta: zobrazit podrobnosti", 12, MUTED); info.setMinHeight(dp(48)); add(precondition, info); TextView details = text("Maximální příprava není samostatný ohřev baterie ani záruka DC připravenosti. Může zvýšit spotřebu energie. Vypnutí nemusí vypnout klimatizaci.", 12, MUTED); details.setVisibility(View.GONE); add(precondition, details); info.setOnClickListener(view -> { boolean shown = details.getVisibility() != View.VISIBLE; details.setVisibility(shown ? View.VISIBLE : View.GONE); info.setText(shown ? "Příprava auta: skrýt podrobnosti" : "Příprava auta: zobrazit podrobnosti"); }); LinearLayout wake = card(); add(wake, text("Další ovládání", 15, TEXT)); actionPair(wake, "flash_lights", "honk_horn"); add(wake, button(VehicleActions.label("wake_up"), false, () -> propose("wake_up", Double.NaN))); add(wake, text("Světla a klakson se jen simulují, bez ověřování parkování skutečného auta. Každou akci potvrdíte; nic se automaticky neopakuje." , 12, MUTED)); add(wake, text(answer, 14, TEXT)); }
    /**
     * The left button gets an 8dp right margin as a gap. Both buttons propose with NaN because
     * these actions carry no number.
     */
    private void actionPair(LinearLayout parent, String left, String right) { LinearLayout row = new LinearLayout(this); for (String action : new String[]{left, right}) { LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f); if (action.equals(left)) params.rightMargin = dp(8); row.addView(button(VehicleActions.label(action), false, () -> propose(action, Double.NaN)), params); } add(parent, row); }
    /**
     * Pairs label i with Scenario.values()[i], so the labels follow the enum's declaration order.
     * The current scenario's button is drawn as primary. Scenario and cable changes bump
     * generation and redraw.
     */
    private void renderSettings() { LinearLayout panel = card(); add(panel, text("Ukázkové scénáře", 20, TEXT)); String[] labels = {"Připraveno", "Offline", "Auto nepřipojeno", "Dostupnost neznámá"}; DemoVehicle.Scenario[] values = DemoVehicle.Scenario.values(); for (int i = 0; i < labels.length; i++) { DemoVehicle.Scenario target = values[i]; add(panel, button(labels[i], vehicle.scenario() == target, () -> { generation++; vehicle.scenario(target); render(); })); } add(panel, button(vehicle.cable() ? "Ukázkový kabel: připojen (odpojit)" : "Ukázkový kabel: odpojen (připojit)", false, () -> { generation++; vehicle.cable(!vehicle.cable()); render(); })); add(panel, text("Demo uchovává jen ukázkový stav v paměti a stavu obrazovky. Nečte ani nemění účet, tokeny nebo skutečné auto. Ukončení vrátí původní obrazovku. Nové spuštění začíná od výchozích dat.", 13, MUTED)); add(panel, text("Mikrofon není v demu zapojen; rozpoznávání na telefonu nebylo testováno. Použijte Demo povel a text.", 12, MUTED)); }
    /**
     * Nulling the field makes repeated calls no-ops.
     */
    private void dismissDialog() { if (dialog != null) { dialog.dismiss(); dialog = null; } }
    /**
     * Order matters: actions are refused in the background, any open dialog is closed, and a
     * non-empty vehicle.reason text rejects the action, becomes the answer and skips the dialog.
     * Otherwise the token is the freshly bumped generation. Confirming applies only if the
     * activity is still in the foreground, not finishing or destroyed, and nothing changed since.
     * Cancelling only rewrites the answer. The zone line appears only for set_temps.
     */
    private void propose(String action, double value) { if (!foreground) return; dismissDialog(); clarification = false; String rejected = vehicle.reason(action, value); if (!rejected.isEmpty()) { answer = rejected; render(); return; } long token = ++generation; dialog = new AlertDialog.Builder(this).setTitle("SIMULACE · potvrdit ukázku").setMessage(VehicleActions.label(action) + ("set_temps".equals(action) ? "\nObě zóny: " + value + " °C" : "") + "\nPouze demo, nic se neposílá autu.").setNegativeButton("Zrušit", (d, w) -> { answer = "SIMULACE zrušena. Ukázkový stav se nezměnil."; render(); }).setPositiveButton("Potvrdit SIMULACI", (d, w) -> { if (!foreground || isFinishing() || isDestroyed() || token != generation) return; answer = vehicle.apply(action, value); render(); }).create(); dialog.show(); }
    /**
     * Opening the voice dialog bumps generation, so the overview send button stays inert while it
     * is open; closing it with Zavřít or back redraws the overview with a fresh send button. Example
     * buttons only fill the input; evaluation runs on the separate button, which
     * is checked against its own token.
     */
    private void openVoice() { if (!foreground) return; dismissDialog(); clarification = false; LinearLayout box = new LinearLayout(this); box.setOrientation(LinearLayout.VERTICAL); box.setPadding(dp(18), dp(8), dp(18), dp(8)); TextView intro = text("Skriptované demo, ne AI. Vyberte příklad nebo napište povel.", 13, MUTED); box.addView(intro); EditText input = new EditText(this); input.setSingleLine(true); DriveTheme.input(input); input.setHint("Např. nastav teplotu na 22"); input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(500)}); box.addView(input); for (String example : new String[]{"blikni", "zapni klimatizaci", "nastav teplotu na 22", "je mi zima"}) add(box, button(example, false, () -> input.setText(example))); long token = ++generation; add(box, button("Vyhodnotit demo text", true, () -> { if (!foreground || token != generation) return; String value = input.getText().toString().trim(); if (value.isEmpty()) return; message("Vy: " + value); evaluate(value, intro, input); })); ScrollView scroll = new ScrollView(this); scroll.addView(box); dialog = new AlertDialog.Builder(this).setTitle("Demo povel · skriptovaná ukázka").setView(scroll).setNegativeButton("Zavřít", (d, w) -> render()).setOnCancelListener(d -> render()).create(); dialog.show(); }
    /**
     * Scripted flow: "je mi zima" in any letter case sets clarification, asks for degrees and
     * clears the input. If the next input is exactly "22", it is parsed as "nastav teplotu na 22";
     * any other input clears clarification. CANCEL closes the dialog and redraws. A non-empty
     * voiceAction result is proposed with the parsed temperature. Status, battery and temperature
     * kinds get the sample reply, and anything else gets the parser's explanation. output and
     * input are null when the call comes from the overview.
     */
    private void evaluate(String value, TextView output, EditText input) { if ("je mi zima".equalsIgnoreCase(value)) { clarification = true; respond("Skriptovaná otázka: Na kolik stupňů? Napište 22.", output); if (input != null) input.setText(""); return; } String actual = clarification && "22".equals(value) ? "nastav teplotu na 22" : value; VoiceCommands.Result result = VoiceCommands.parse(actual); clarification = false; if (result.kind == VoiceCommands.Kind.CANCEL) { dismissDialog(); answer = "SIMULACE zrušena, beze změny stavu."; render(); return; } String action = DemoVehicle.voiceAction(result.kind); if (!action.isEmpty()) propose(action, result.temperatureC); else if (result.kind == VoiceCommands.Kind.STATUS || result.kind == VoiceCommands.Kind.BATTERY || result.kind == VoiceCommands.Kind.TEMPERATURE) respond("Ukázkové: baterie 61 %, dojezd 266 km, uvnitř 21 °C, venku 17,5 °C.\n" + sampleState(), output); else respond("Demo: " + result.explanation + " Nic se nezměnilo.", output); }
    /**
     * Inside the voice dialog (output non-null), the reply is written straight into the intro text
     * and recorded as displayedAnswer, so the redraw after the dialog closes does not add it
     * again. Without a dialog, render shows it through the answer-change check.
     */
    private void respond(String value, TextView output) { answer = value; if (output != null) { output.setText(value); message("DEMO: " + value); displayedAnswer = value; } else render(); }
}
