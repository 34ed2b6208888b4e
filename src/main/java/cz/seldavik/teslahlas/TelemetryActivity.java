/*
 * Shows read-only telemetry for the vehicle the stored account has selected, and closes itself
 * once the stored token or vehicle selection no longer matches what it was opened with. onCreate
 * captures the token, its fingerprint and the vehicle id under the Store lock, and bound()
 * rechecks them before every load and button click. load() sends one SeldavikClient.telemetry
 * request on a worker thread and posts the reply back to the UI thread. There, a generation
 * counter discards replies that load, onStop or onDestroy have made stale. render() rebuilds the
 * whole view tree each time from message, busy, loaded and data.
 */
package cz.seldavik.teslahlas;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public final class TelemetryActivity extends Activity {
    /**
     * Intent extra keys. The binding extra must equal the fingerprint of the token stored at
     * creation, or the activity finishes at once.
     */
    static final String EXTRA_VEHICLE = "vehicle_id";
    static final String EXTRA_BINDING = "telemetry_binding";
    /**
     * Requests run one after another off the UI thread; onDestroy shuts the executor down.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private String token = "";
    private String binding = "";
    private String vehicle = "";
    /**
     * Status text shown under the title; load and its callbacks replace it.
     */
    private String message = "Telemetrie zatím není načtená.";
    private JSONObject data = new JSONObject();
    /**
     * These flags are read and written only on the UI thread. busy is true while a request is
     * outstanding, and loaded is true once data holds a response that passed validation.
     */
    private boolean busy = false, loaded = false, foreground = false, destroyed = false;
    /**
     * load takes a new value from this counter, and onStop and onDestroy increment it, so a
     * callback carrying an older value is ignored.
     */
    private long generation = 0;

    @Override
    public void onCreate(Bundle s) {
        super.onCreate(s);
        getWindow().setStatusBarColor(DriveTheme.BG);
        getWindow().setNavigationBarColor(DriveTheme.BG);
        // The same lock is taken in bound() and in the auth-error path, so the token and the
        // vehicle prefs are read together as one snapshot.
        synchronized (Store.class) {
            try {
                token = Store.seldavikToken(this);
                binding = WidgetSnapshotPolicy.fingerprint(token);
                vehicle = getIntent().getStringExtra(EXTRA_VEHICLE);
                String intentBinding = getIntent().getStringExtra(EXTRA_BINDING);
                // The activity finishes without rendering if the vehicle extra is missing, the
                // binding differs, DriveFlow rejects the id, the id differs from the stored
                // selection, or a new selection is required; any exception also finishes it.
                if (vehicle == null || !binding.equals(intentBinding)
                        || !DriveFlow.usableVehicleId(vehicle)
                        || !vehicle.equals(Store.prefs(this).getString("seldavik_vehicle_id", ""))
                        || Store.prefs(this).getBoolean("seldavik_vehicle_selection_required", false)) { finish(); return; }
            } catch (Exception e) { finish(); return; }
        }
        // Shows only the initial message here; loading waits for onResume.
        render();
    }

    @Override
    protected void onResume() {
        super.onResume();
        foreground = true;
        // Rechecked on every resume, because the token or selection may have changed while the
        // activity was in the background.
        if (!bound()) { finish(); return; }
        // onStop clears busy, so a request cut off by stopping is started again on the next resume
        // unless data already loaded.
        if (!loaded && !busy) load();
        else render();
    }

    @Override
    protected void onStop() {
        foreground = false;
        // Invalidates any in-flight callback, and clearing busy lets onResume start a fresh load.
        generation++;
        busy = false;
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        destroyed = true;
        generation++;
        // shutdown does not cancel a running task, but its callback fails current() because
        // destroyed is set and generation has moved on.
        worker.shutdown();
        super.onDestroy();
    }

    private boolean bound() {
        synchronized (Store.class) {
            try {
                // Any exception while reading the store counts as not bound.
                return !destroyed && !isFinishing() && binding.equals(WidgetSnapshotPolicy.fingerprint(Store.seldavikToken(this)))
                        && vehicle.equals(Store.prefs(this).getString("seldavik_vehicle_id", ""))
                        && !Store.prefs(this).getBoolean("seldavik_vehicle_selection_required", false);
            } catch (Exception ignored) { return false; }
        }
    }

    /**
     * A callback may apply its result only while in the foreground, for the newest request, and
     * while still bound.
     */
    private boolean current(long value) { return foreground && value == generation && bound(); }

    private void load() {
        if (busy || !bound()) return;
        // Pre-increment gives this request its own id. For example, generation 3 gives request 4;
        // if onStop then raises generation to 5, request 4's callback is dropped.
        final long value = ++generation;
        busy = true; message = "Načítám telemetrii…"; render();
        worker.execute(() -> {
            try {
                // Runs on the worker thread using the token and vehicle captured in onCreate.
                JSONObject response = SeldavikClient.telemetry(this, token, vehicle);
                // A reply without success true, a current object and a samples array is handled
                // like any other failure.
                if (!response.optBoolean("success", false) || response.optJSONObject("current") == null
                        || response.optJSONArray("samples") == null) throw new Exception("Neúplná telemetrie.");
                // UI state changes only inside runOnUiThread, after current() confirms the request
                // is still wanted.
                runOnUiThread(() -> {
                    if (!current(value)) return;
                    data = response; loaded = true; busy = false;
                    message = "Aktuální údaje a nejvýše 100 posledních uložených vzorků.";
                    render();
                });
            } catch (SeldavikClient.AuthError e) {
                // Under the Store lock, the stored account is cleared only if it still holds the
                // token this request used, so a token stored since then is kept; the activity then
                // finishes.
                runOnUiThread(() -> {
                    synchronized (Store.class) {
                        if (!current(value)) return;
                        try { if (token.equals(Store.seldavikToken(this))) Store.clearSeldavik(this); }
                        catch (Exception ignored) {}
                        finish();
                    }
                });
            } catch (Exception e) {
                // Only busy and message change here. After a refresh, loaded is already false, so
                // earlier data stays hidden.
                runOnUiThread(() -> {
                    if (!current(value)) return;
                    busy = false;
                    message = "Telemetrii se nepodařilo načíst. Spící nebo nedostupné vozidlo automaticky neprobouzíme.";
                    render();
                });
            }
        });
    }

    /**
     * Builds a text line with 4dp of vertical padding in the theme font.
     */
    private TextView text(String v, int size, int color, boolean bold) {
        TextView t = new TextView(this); t.setText(v); t.setTextSize(size); t.setTextColor(color);
        DriveTheme.font(t, bold); t.setPadding(0, DriveTheme.dp(this, 4), 0, DriveTheme.dp(this, 4));
        return t;
    }

    private Button button(String label, Runnable r) {
        // Disabled while busy. The click handler checks busy and bound() again because the
        // rendered state may be stale.
        Button b = new Button(this); b.setText(label); DriveTheme.button(b, false); b.setEnabled(!busy);
        b.setOnClickListener(v -> { if (!busy && bound()) r.run(); });
        return b;
    }

    /**
     * Adds a full-width, wrap-height child with the given top margin in dp.
     */
    private void add(LinearLayout p, View v, int top) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.topMargin = DriveTheme.dp(this, top); p.addView(v, params);
    }

    private LinearLayout card(LinearLayout parent) {
        LinearLayout c = DriveTheme.plain(this); DriveTheme.panel(c); add(parent, c, 10); return c;
    }

    /**
     * Returns "Nedostupné" for a null source, a JSON null, or a non-numeric or non-finite value.
     * Whole numbers print with no decimals and others with one, in Czech format: 80.0 with " %"
     * gives "80 %", and 21.46 with " °C" gives "21,5 °C".
     */
    private String number(JSONObject source, String key, String suffix) {
        if (source == null || source.isNull(key)) return "Nedostupné";
        double value = source.optDouble(key, Double.NaN);
        if (!Double.isFinite(value)) return "Nedostupné";
        return String.format(Locale.forLanguageTag("cs-CZ"),
                value == Math.rint(value) ? "%.0f%s" : "%.1f%s", value, suffix);
    }

    /**
     * Non-numbers and values of zero or less read as unknown; the number is taken as epoch
     * milliseconds and formatted in the device locale.
     */
    private String time(Object value) {
        if (!(value instanceof Number)) return "Čas neznámý";
        long epoch = ((Number) value).longValue();
        if (epoch <= 0) return "Čas neznámý";
        return DateFormat.getDateTimeInstance().format(new Date(epoch));
    }

    /**
     * Two metrics share a row with equal weight, separated by an 8dp gap.
     */
    private void metricPair(LinearLayout parent, String l1, String v1, String l2, String v2) {
        LinearLayout row = new LinearLayout(this);
        LinearLayout.LayoutParams first = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        first.rightMargin = DriveTheme.dp(this, 8);
        row.addView(DriveTheme.metric(this, l1, v1), first);
        row.addView(DriveTheme.metric(this, l2, v2), new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        add(parent, row, 8);
    }

    /**
     * Rebuilds and sets the whole content view on every call, so rendering repeatedly is safe but
     * discards scroll position.
     */
    private void render() {
        if (destroyed || isFinishing()) return;
        LinearLayout root = DriveTheme.plain(this); root.setBackgroundColor(DriveTheme.BG);
        root.setPadding(DriveTheme.dp(this, 16), DriveTheme.dp(this, 10), DriveTheme.dp(this, 16), DriveTheme.dp(this, 16));
        root.addView(DriveTheme.brand(this));
        add(root, button("Zpět", this::finish), 6);
        add(root, text("Telemetrie vozidla", 24, DriveTheme.TEXT, true), 10);
        ScrollView scroll = new ScrollView(this); LinearLayout c = DriveTheme.plain(this); scroll.addView(c);
        // A height of 0 with weight 1 makes the scroll area fill the space left below the header.
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1); p.topMargin = DriveTheme.dp(this, 8); root.addView(scroll, p);
        setContentView(root);
        add(c, text(message, 13, DriveTheme.MUTED, false), 0);
        // Clearing loaded first means a failed refresh leaves no stale data shown.
        add(c, button(busy ? "Načítám…" : "Obnovit telemetrii", () -> { loaded = false; load(); }), 8);
        add(c, text("Načtení je pouze čtecí. Neodesílá ovládací příkaz a neprobouzí auto samostatným příkazem.", 12, DriveTheme.MUTED, false), 8);
        // Before data is loaded, only the header, message, refresh button and note appear.
        if (!loaded) return;

        JSONObject current = data.optJSONObject("current"); if (current == null) return;
        LinearLayout state = card(c);
        state.addView(text("Aktuální stav", 18, DriveTheme.TEXT, true));
        metricPair(state, "Baterie", number(current, "batteryLevel", " %"), "Použitelná", number(current, "usableBatteryLevel", " %"));
        metricPair(state, "Uvnitř", number(current, "insideTemp", " °C"), "Venku", number(current, "outsideTemp", " °C"));
        metricPair(state, "Výkon nabíjení", number(current, "chargerPower", " kW"), "Limit", number(current, "chargeLimitSoc", " %"));
        state.addView(text("Nabíjení: " + label(current.optString("chargingState", "")) + "\nTachometr: " + number(current, "odometerKm", " km") + "\nSoftware: " + label(current.optString("softwareVersion", "")), 13, DriveTheme.MUTED, false));

        // samples is required. When the server also sends series, three charts are drawn;
        // otherwise a fallback speed chart is built from the samples.
        JSONArray samples = data.optJSONArray("samples"); if (samples == null) return;
        JSONObject series = data.optJSONObject("series");
        if (series != null) {
            chart(c, "Vývoj baterie", "Skutečné uložené body baterie; chybějící údaje nejsou nula.",
                    new String[]{"Baterie"}, new int[]{DriveTheme.MINT}, new JSONArray[]{series.optJSONArray("battery")});
            chart(c, "Vývoj rychlosti", "Rychlost je zobrazena v km/h. Časové mezery zůstávají bez domyšlených bodů.",
                    new String[]{"Rychlost"}, new int[]{-11143}, new JSONArray[]{series.optJSONArray("speed")});
            chart(c, "Vývoj teplot", "Uvnitř (zelená), venku (zlatá), baterie (červená). Zobrazují se jen dostupné skutečné hodnoty.",
                    new String[]{"Uvnitř", "Venku", "Baterie"},
                    new int[]{DriveTheme.MINT, -11143, -28793},
                    new JSONArray[]{series.optJSONArray("insideTemp"), series.optJSONArray("outsideTemp"), series.optJSONArray("batteryTemp")});
        } else {
            LinearLayout speed = card(c);
            speed.addView(text("Rychlost v uložených vzorcích", 18, DriveTheme.TEXT, true));
            speed.addView(text("Graf používá nejvýše 30 posledních vzorků se známou rychlostí. Mezery znamenají chybějící data, nikoli nulovou rychlost.", 12, DriveTheme.MUTED, false));
            speed.addView(new SpeedChart(this, speeds(samples)), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, DriveTheme.dp(this, 150)));
        }

        LinearLayout history = card(c); history.addView(text("Poslední uložené vzorky", 18, DriveTheme.TEXT, true));
        if (samples.length() == 0) history.addView(text("Zatím nejsou uložené žádné vzorky historie.", 13, DriveTheme.MUTED, false));
        // Lists at most the first 20 entries in array order; null entries are skipped but still
        // count toward the 20.
        for (int i = 0; i < Math.min(20, samples.length()); i++) {
            JSONObject sample = samples.optJSONObject(i); if (sample == null) continue;
            add(history, text(time(sample.opt("captured_at")) + "\nRychlost: " + number(sample, "speed_kmh", " km/h") + " · Tachometr: " + number(sample, "odometer_km", " km") + "\nPřidaná energie: " + number(sample, "energy_added_kwh", " kWh") + " · Nabíjení: " + label(sample.optString("charging_state", "")), 13, DriveTheme.MUTED, false), 8);
        }
    }

    /**
     * Trims the value; null or blank becomes "Nedostupné".
     */
    private String label(String value) { return value == null || value.trim().isEmpty() ? "Nedostupné" : value.trim(); }

    /**
     * names, colors and raw are parallel arrays. The chart view is replaced by a text line only
     * when every series is empty after filtering.
     */
    private void chart(LinearLayout parent, String title, String note, String[] names, int[] colors, JSONArray[] raw) {
        List<List<Point>> values = new ArrayList<>(); int count = 0;
        for (JSONArray array : raw) {
            List<Point> points = points(array); values.add(points); count += points.size();
        }
        LinearLayout card = card(parent); card.addView(text(title, 18, DriveTheme.TEXT, true));
        card.addView(text(note, 12, DriveTheme.MUTED, false));
        if (count == 0) card.addView(text("Pro tento graf zatím nejsou uložená data.", 13, DriveTheme.MUTED, false));
        else card.addView(new SeriesChart(this, names, colors, values), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, DriveTheme.dp(this, 160)));
    }

    /**
     * Keeps array order and drops entries without a positive "at" or without a finite value; a
     * null array yields an empty list.
     */
    private List<Point> points(JSONArray raw) {
        List<Point> result = new ArrayList<>(); if (raw == null) return result;
        for (int i = 0; i < raw.length(); i++) {
            JSONObject p = raw.optJSONObject(i); if (p == null) continue;
            long at = p.optLong("at", 0); double value = p.optDouble("value", Double.NaN);
            if (at > 0 && Double.isFinite(value)) result.add(new Point(at, (float) value));
        }
        return result;
    }

    /**
     * Collects up to 30 valid speeds in the range 0 to below 500 from the start of the array, then
     * reverses them, so the first collected sample is drawn rightmost.
     */
    private List<Float> speeds(JSONArray samples) {
        List<Float> values = new ArrayList<>();
        for (int i = 0; i < samples.length() && values.size() < 30; i++) {
            JSONObject sample = samples.optJSONObject(i); if (sample == null || sample.isNull("speed_kmh")) continue;
            double value = sample.optDouble("speed_kmh", Double.NaN);
            if (Double.isFinite(value) && value >= 0 && value < 500) values.add((float) value);
        }
        Collections.reverse(values); return values;
    }

    /**
     * One chart point: a positive timestamp and a finite value.
     */
    private static final class Point { final long at; final float value; Point(long a, float v) { at = a; value = v; } }

    /**
     * Draws every series on one shared time axis and one shared value scale, so the lines can be
     * compared directly.
     */
    private static final class SeriesChart extends View {
        private final Paint line = new Paint(Paint.ANTI_ALIAS_FLAG), grid = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final List<List<Point>> series; private final int[] colors;
        SeriesChart(Context context, String[] names, int[] colors, List<List<Point>> series) {
            super(context); this.colors = colors; this.series = series;
            grid.setColor(DriveTheme.LINE); grid.setStrokeWidth(DriveTheme.dp(context, 1));
            StringBuilder description = new StringBuilder("Časový graf: ");
            for (int i = 0; i < names.length; i++) {
                if (i > 0) description.append(", ");
                // Requires series to have at least as many lists as there are names.
                description.append(names[i]).append(" ").append(series.get(i).size()).append(" bodů");
            }
            setContentDescription(description.toString());
        }
        @Override protected void onDraw(Canvas canvas) {
            super.onDraw(canvas); float w = getWidth(), h = getHeight(), p = DriveTheme.dp(getContext(), 12);
            canvas.drawLine(p, h - p, w - p, h - p, grid); canvas.drawLine(p, p, p, h - p, grid);
            long minX = Long.MAX_VALUE, maxX = Long.MIN_VALUE; float minY = Float.POSITIVE_INFINITY, maxY = Float.NEGATIVE_INFINITY;
            for (List<Point> values : series) for (Point value : values) {
                minX = Math.min(minX, value.at); maxX = Math.max(maxX, value.at);
                minY = Math.min(minY, value.value); maxY = Math.max(maxY, value.value);
            }
            // With no points at all, only the axes are drawn.
            if (minX == Long.MAX_VALUE) return;
            // Widens a flat range to avoid division by zero: if every value is 50, the range
            // becomes 49..51 and the line sits at mid-height.
            if (maxY <= minY) { minY--; maxY++; }
            for (int index = 0; index < series.size(); index++) {
                List<Point> values = series.get(index);
                line.setColor(colors[index]); line.setStrokeWidth(DriveTheme.dp(getContext(), 3)); line.setStyle(Paint.Style.STROKE);
                float lastX = 0, lastY = 0;
                for (int i = 0; i < values.size(); i++) {
                    Point value = values.get(i);
                    // Maps time linearly between the padded edges. With w=300 and p=12, the
                    // midpoint time gives 12+276*0.5=150; a single timestamp is centred.
                    float x = minX == maxX ? w / 2f : p + (w - 2 * p) * (value.at - minX) / (maxX - minX);
                    // Subtracts from the bottom because canvas y grows downward, so larger values
                    // draw higher.
                    float y = h - p - (h - 2 * p) * (value.value - minY) / (maxY - minY);
                    // Marks the first point of each series with a circle and joins each later
                    // point to the previous one in list order.
                    if (i > 0) canvas.drawLine(lastX, lastY, x, y, line); else canvas.drawCircle(x, y, DriveTheme.dp(getContext(), 3), line);
                    lastX = x; lastY = y;
                }
            }
        }
    }

    /**
     * Plots speeds at evenly spaced indexes, with the y axis running from 0 to the largest value.
     */
    private static final class SpeedChart extends View {
        private final Paint line = new Paint(Paint.ANTI_ALIAS_FLAG), grid = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final List<Float> values;
        SpeedChart(Context context, List<Float> values) { super(context); this.values = values; line.setColor(DriveTheme.MINT); line.setStrokeWidth(DriveTheme.dp(context, 3)); line.setStyle(Paint.Style.STROKE); grid.setColor(DriveTheme.LINE); grid.setStrokeWidth(DriveTheme.dp(context, 1)); setContentDescription(values.isEmpty() ? "Graf nemá dostupná data rychlosti" : "Graf rychlosti z " + values.size() + " uložených vzorků"); }
        @Override protected void onDraw(Canvas canvas) {
            super.onDraw(canvas); float w = getWidth(), h = getHeight(), p = DriveTheme.dp(getContext(), 12); canvas.drawLine(p, h - p, w - p, h - p, grid); canvas.drawLine(p, p, p, h - p, grid); if (values.isEmpty()) return;
            // Starting at 1 keeps an all-zero list from dividing by zero, so zeros sit on the
            // baseline.
            float maximum = 1; for (float v : values) maximum = Math.max(maximum, v);
            float lastX = 0, lastY = 0;
            for (int i = 0; i < values.size(); i++) {
                // Spaces points by index: with three values, w=300 and p=12, x is 12, 150 and 288.
                float x = values.size() == 1 ? w / 2 : p + (w - 2 * p) * i / (values.size() - 1f);
                float y = h - p - (h - 2 * p) * values.get(i) / maximum;
                if (i > 0) canvas.drawLine(lastX, lastY, x, y, line); else canvas.drawCircle(x, y, DriveTheme.dp(getContext(), 3), line);
                lastX = x; lastY = y;
            }
        }
    }
}
