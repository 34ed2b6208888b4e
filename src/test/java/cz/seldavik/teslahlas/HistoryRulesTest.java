package cz.seldavik.teslahlas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.math.BigDecimal;
import java.time.YearMonth;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules that the history screen rests on: formats, pending writes, ledgers, lifecycle. */
@RunWith(RobolectricTestRunner.class)
public class HistoryRulesTest {
    @Test public void formFieldsAreParsedStrictly() {
        assertEquals(new BigDecimal("12.5"), HistoryFormat.decimal(" 12,5 ", new BigDecimal("100"), 2, false));
        assertNull(HistoryFormat.decimal("", new BigDecimal("100"), 2, true));
        assertThrows(IllegalArgumentException.class, () -> HistoryFormat.decimal("", new BigDecimal("100"), 2, false));
        assertThrows(IllegalArgumentException.class, () -> HistoryFormat.decimal("1,234", new BigDecimal("100"), 2, false));
        assertThrows(IllegalArgumentException.class, () -> HistoryFormat.decimal("100,5", new BigDecimal("100"), 2, false));
        assertThrows(IllegalArgumentException.class, () -> HistoryFormat.decimal("-1", new BigDecimal("100"), 2, false));
        assertEquals(Long.valueOf(1764608400000L), HistoryFormat.date("2025-12-01 18:00"));
        assertNull(HistoryFormat.date(" "));
        assertThrows(IllegalArgumentException.class, () -> HistoryFormat.date("2025-02-30 10:00"));
        assertThrows(IllegalArgumentException.class, () -> HistoryFormat.date("2025-03-30 02:30"));
        assertThrows(IllegalArgumentException.class, () -> HistoryFormat.date("2099-01-01 10:00"));
        assertThrows(IllegalArgumentException.class, () -> HistoryFormat.dates(2L, 1L));
        HistoryFormat.dates(1L, null);
        assertEquals("2025-07", HistoryFormat.month("2025-07"));
        assertThrows(IllegalArgumentException.class, () -> HistoryFormat.month("2025-7"));
        assertThrows(IllegalArgumentException.class, () -> HistoryFormat.month(YearMonth.now().plusMonths(2).toString()));
        assertEquals(5, HistoryFormat.interval("5"));
        assertThrows(IllegalArgumentException.class, () -> HistoryFormat.interval("1441"));
        HistoryFormat.odometers(new BigDecimal("100"), new BigDecimal("150.1"), new BigDecimal("50"));
        assertThrows(IllegalArgumentException.class, () -> HistoryFormat.odometers(new BigDecimal("100"), new BigDecimal("150.2"), new BigDecimal("50")));
        assertThrows(IllegalArgumentException.class, () -> HistoryFormat.odometers(new BigDecimal("100"), null, new BigDecimal("50")));
        assertEquals("Praha", HistoryFormat.text("  Praha ", 5));
        assertThrows(IllegalArgumentException.class, () -> HistoryFormat.text("Br\u0007no", 10));
        assertThrows(IllegalArgumentException.class, () -> HistoryFormat.text("Pardubice", 5));
    }

    @Test public void exportsAreNamedAndParsedSafely() {
        assertEquals("Seldavik-phm-vse.csv", HistoryFormat.filename("fuel", "", false));
        assertEquals("Seldavik-jizdy-2025-07.pdf", HistoryFormat.filename("trips", "2025-07", true));
        HistoryFormat.serverFilename("Seldavik-nabijeni-vse.csv");
        assertThrows(IllegalArgumentException.class, () -> HistoryFormat.serverFilename("../etc.csv"));
        assertThrows(IllegalArgumentException.class, () -> HistoryFormat.serverFilename("a..b.csv"));
        assertEquals("a;b", HistoryFormat.parseCsv("\uFEFFx;y\r\n\"a;b\";\"c\"\"d\"\n").get(1).get(0));
        assertEquals("c\"d", HistoryFormat.parseCsv("x;y\n\"a\";\"c\"\"d\"").get(1).get(1));
        assertThrows(IllegalArgumentException.class, () -> HistoryFormat.parseCsv("x;y\n1\n"));
        assertThrows(IllegalArgumentException.class, () -> HistoryFormat.parseCsv("x\n\"a\"b\n"));
        assertThrows(IllegalArgumentException.class, () -> HistoryFormat.parseCsv("x\n\"a\n"));
        assertEquals("12,5 km", HistoryFormat.number(12.50, " km", "?"));
        assertEquals("?", HistoryFormat.number(Double.NaN, " km", "?"));
        assertEquals("Serverové vzorkování · ručně opravené, mezery ve vzorcích", HistoryFormat.provenance("polling", "estimated,corrected,gaps"));
    }

    static final String OWNER = WidgetSnapshotPolicy.fingerprint("history-token");

    static String charge(String requestId, String extra) {
        return "{\"op\":\"add_charge\",\"id\":\"1001\",\"startAt\":null,\"endAt\":null,\"energyKwh\":5,\"ratePerKwh\":null,\"currency\":\"CZK\""
                + extra + ",\"requestId\":\"" + requestId + "\"}";
    }

    @Test public void aPendingWriteBlocksOthersAndOnlyItsOwnReplayOrCompletion() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Store.saveSeldavikToken(context, "history-token");
        String first = charge("123e4567-e89b-12d3-a456-426614174000", "");
        HistoryPendingStore.Frozen pending = HistoryPendingStore.begin(context, OWNER, "1001", first);
        assertThrows(Exception.class, () -> HistoryPendingStore.begin(context, OWNER, "1001", charge("123e4567-e89b-12d3-a456-426614174001", "")));
        assertThrows(Exception.class, () -> HistoryPendingStore.replay(context, OWNER, "1001", charge("123e4567-e89b-12d3-a456-426614174000", ",\"tariff\":\"dc\"")));
        assertEquals(first, HistoryPendingStore.replay(context, OWNER, "1001", first).body);
        assertThrows(Exception.class, () -> HistoryPendingStore.begin(context, OWNER, "1002", charge("123e4567-e89b-12d3-a456-426614174002", "")));
        assertThrows(Exception.class, () -> HistoryPendingStore.begin(context, OWNER, "1001", charge("123e4567-e89b-12d3-a456-426614174003", ",\"gps\":1")));
        assertThrows(Exception.class, () -> HistoryPendingStore.read(context, WidgetSnapshotPolicy.fingerprint("other"), "1001"));
        HistoryPendingStore.complete(context, OWNER, "1001", pending);
        assertNull(HistoryPendingStore.read(context, OWNER, "1001"));

        assertThrows(IllegalArgumentException.class, () -> PendingIdentityPolicy.key(OWNER.toUpperCase(), "1001"));
        assertThrows(IllegalArgumentException.class, () -> PendingIdentityPolicy.hash(new String(new char[8193]).replace('\0', 'č')));
        assertFalse(PendingIdentityPolicy.same("123e4567-e89b-12d3-a456-426614174000", OWNER, "123e4567-e89b-12d3-a456-426614174000", OWNER.toUpperCase()));
    }

    @Test public void ledgersAndTheScreenLifecycleGuardEveryRequest() throws Exception {
        assertEquals("Kniha · ID 7 · Archiv", new HistoryLedger("7", " Kniha ", true).label());
        assertThrows(IllegalArgumentException.class, () -> new HistoryLedger(7, "Kniha", false));
        assertThrows(IllegalArgumentException.class, () -> new HistoryLedger("07", "Kniha", false));
        assertFalse(HistoryLedger.launchBinding("token", WidgetSnapshotPolicy.fingerprint("other")));
        assertTrue(HistoryLedger.bodyScope("vehicles", false, "", "1001"));
        assertFalse(HistoryLedger.bodyScope("vehicles", true, "1001", "1001"));
        assertFalse(HistoryLedger.bodyScope("list", true, "1002", "1001"));
        assertFalse(HistoryLedger.exportResult(711, 710, "1001", "1001"));
        assertEquals("", HistoryLedger.initialHint("1002", "1001"));

        HistoryLifecycle<String> life = new HistoryLifecycle<>();
        life.resume();
        long started = life.generation;
        life.target("document");
        life.invalidate();
        assertFalse(life.current(started));
        assertFalse(life.hasTarget());
        life.target("document");
        life.stop();
        assertNull(life.takeTarget());
        life.destroy();
        life.target("late");
        assertFalse(life.hasTarget());
    }
}
