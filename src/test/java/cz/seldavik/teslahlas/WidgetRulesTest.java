package cz.seldavik.teslahlas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** WidgetSnapshotPolicy: the checks behind the widget's actions, bindings and values. */
public class WidgetRulesTest {
    @Test public void onlyTheTwoWidgetActionsCount() {
        assertEquals("cz.seldavik.teslahlas.widget.PREP", WidgetSnapshotPolicy.action("cz.seldavik.teslahlas.widget.PREP"));
        assertEquals("cz.seldavik.teslahlas.widget.OPEN", WidgetSnapshotPolicy.action("cz.seldavik.teslahlas.widget.OPEN"));
        assertEquals("", WidgetSnapshotPolicy.action("android.intent.action.MAIN"));
        assertEquals("", WidgetSnapshotPolicy.action(null));
    }

    @Test public void theFingerprintIsAStableHexDigestOfTheToken() {
        String first = WidgetSnapshotPolicy.fingerprint("token-a");
        assertTrue(first.matches("[a-f0-9]{64}"));
        assertEquals(first, WidgetSnapshotPolicy.fingerprint("token-a"));
        assertNotEquals(first, WidgetSnapshotPolicy.fingerprint("token-b"));
        assertEquals("", WidgetSnapshotPolicy.fingerprint(""));
        assertEquals("", WidgetSnapshotPolicy.fingerprint(null));
        assertTrue(HistoryLedger.launchBinding("token-a", first));
    }

    @Test public void implausibleValuesBecomeUnknown() {
        assertEquals(0, WidgetSnapshotPolicy.soc(0));
        assertEquals(100, WidgetSnapshotPolicy.soc(100));
        assertEquals(-1, WidgetSnapshotPolicy.soc(101));
        assertEquals(-1, WidgetSnapshotPolicy.soc(-5));
        assertEquals(352.4, WidgetSnapshotPolicy.range(352.4), 0);
        assertTrue(Double.isNaN(WidgetSnapshotPolicy.range(-1)));
        assertTrue(Double.isNaN(WidgetSnapshotPolicy.range(Double.POSITIVE_INFINITY)));
    }

    @Test public void samplesNeedAPastTimeAndAgeAfterTwoMinutes() {
        long now = 1_800_000_000_000L;
        assertEquals(now - 5, WidgetSnapshotPolicy.timestamp(now - 5, now));
        assertEquals(now - 5, WidgetSnapshotPolicy.timestamp((double) (now - 5), now));
        assertEquals(0, WidgetSnapshotPolicy.timestamp("1800000000000", now));
        assertEquals(0, WidgetSnapshotPolicy.timestamp(0L, now));
        assertEquals(0, WidgetSnapshotPolicy.timestamp(now + 600_000, now));
        assertEquals(0, WidgetSnapshotPolicy.timestamp(Double.NaN, now));
        assertFalse(WidgetSnapshotPolicy.stale(now - 119_999, now));
        assertTrue(WidgetSnapshotPolicy.stale(now - 120_000, now));
    }
}
