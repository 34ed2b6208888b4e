package cz.seldavik.teslahlas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Job 19: the telemetry screen opened from "Otevřít telemetrii". */
@RunWith(RobolectricTestRunner.class)
public class TelemetryTest {
    @Before public void server() throws Exception { Stub.start(); }

    /**
     * This counts the occurrences of part in text. The limit -1 keeps trailing empty pieces, so "a
     * x b x" split on "x" gives 3 pieces and a count of 2. Pattern.quote stops part from being
     * read as a regular expression.
     */
    static int count(String text, String part) { return text.split(java.util.regex.Pattern.quote(part), -1).length - 1; }

    @Test public void currentValuesAndSamplesReloadOnRefresh() throws Exception {
        Activity owner = App.jana().get();
        App.tap(owner, "Telemetrie");
        App.tap(owner, "Otevřít telemetrii");
        Intent opened = org.robolectric.Shadows.shadowOf(owner).peekNextStartedActivity();
        Activity telemetry = App.follow(owner).get();
        App.settled(telemetry);
        String shown = App.shows(telemetry, "Tachometr: 48210,4 km");
        for (String value : new String[]{"Baterie\n76 %", "Limit\n80 %", "Venku\n-3,5 °C", "Vývoj baterie", "Poslední uložené vzorky"})
            assertTrue(value, shown.contains(value));
        assertEquals(1, count(shown, "Rychlost: 0 km/h"));
        App.tap(telemetry, "Obnovit telemetrii");
        App.settled(telemetry);
        // The speed line appears twice after the refresh, where it appeared once before.
        assertEquals(2, count(App.text(telemetry), "Rychlost: 0 km/h"));

        // Each copy of the opening intent changes a single extra, either the vehicle or the
        // binding fingerprint. Either change makes the new activity finish, while the original
        // screen stays open.
        Activity other = Robolectric.buildActivity(TelemetryActivity.class, new Intent(opened).putExtra("vehicle_id", "1002")).setup().get();
        assertTrue(other.isFinishing());
        Activity stranger = Robolectric.buildActivity(TelemetryActivity.class,
                new Intent(opened).putExtra("telemetry_binding", WidgetSnapshotPolicy.fingerprint("someone-else"))).setup().get();
        assertTrue(stranger.isFinishing());
        assertFalse(telemetry.isFinishing());
    }
}
