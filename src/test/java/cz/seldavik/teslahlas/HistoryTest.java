package cz.seldavik.teslahlas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** Job 18: the history screen opened from "Otevřít historii". */
@RunWith(RobolectricTestRunner.class)
public class HistoryTest {
    /**
     * The activity under test, set in open() and used by every helper and test, so the helpers
     * only work after open() has run.
     */
    Activity history;

    @Before public void open() throws Exception {
        Stub.start();
        Activity owner = App.jana().get();
        App.tap(owner, "Historie");
        App.tap(owner, "Otevřít historii");
        // The history activity is the one reached from the owner's screen after the two taps, and
        // it is settled before any test touches it.
        history = App.follow(owner).get();
        App.settled(history);
    }

    /** Fills the open form's fields in order and saves it. */
    void save(String... values) {
        // The index of a value is the position of its field, and a null entry skips that field, so
        // an edit can retype one field and keep the earlier ones as they are.
        for (int i = 0; i < values.length; i++) if (values[i] != null) App.type(history, i, values[i]);
        App.tap(history, "Uložit");
    }

    /**
     * Settling before the tap lets earlier work end first, and settling after it lets the reloaded
     * list appear before the caller asserts on it.
     */
    void refresh() {
        App.settled(history);
        App.tap(history, "Obnovit historii");
        App.settled(history);
    }

    @Test public void ledgersListsEntriesEditsAndTheMonthFilter() {
        App.tap(history, "Načíst katalog historických knih");
        App.shows(history, "[Bílý ypsilon · ID 1002]");
        App.tap(history, "Modrá trojka · ID 1001");
        App.shows(history, "Zatím žádné záznamy.");

        App.tap(history, "Přidat nabíjení");
        // The start of 20:30 is later than the end of 18:00, so the save is refused with the
        // message below and the form stays open. The next save therefore retypes only the two
        // times, while 30 and 5,5 remain in place.
        save("2026-12-01 20:30", "2026-12-01 18:00", "30", "5,5");
        App.shows(history, "Konec nesmí být před začátkem.");
        save("2026-12-01 18:00", "2026-12-01 20:30");
        App.shows(history, "Uloženo. Obnovte historii pro aktuální údaje.");
        refresh();
        // The price is derived from the two typed numbers: 30 kWh × 5,5 CZK/kWh = 165 CZK.
        App.shows(history, "30 kWh\n165 CZK\n5,5 CZK/kWh");

        App.tap(history, "Upravit");
        // Only the third field changes, to 32. The expected 32 × 5,5 = 176 CZK proves that the
        // rate survived the edit.
        save(null, null, "32");
        refresh();
        App.shows(history, "32 kWh\n176 CZK");

        App.tap(history, "Jízdy");
        App.tap(history, "Přidat jízdu");
        // The odometer readings 48000 and 48042,5 differ by exactly the typed distance of 42,5 km.
        save("2026-11-20 07:10", "2026-11-20 08:00", "42,5", "Jana", "Porada", "Praha", "Brno", "48000", "48042,5");
        refresh();
        App.shows(history, "42,5 km\nŘidič: Jana\nÚčel: Porada\nOdkud: Praha\nKam: Brno");

        // The 2026-12 filter hides the trip dated 2026-11-20. Switching to Nabíjení still shows
        // the December charge, so the filter also holds for that tab.
        App.type(history, 0, "2026-12");
        App.tap(history, "Použít měsíc");
        App.settled(history);
        App.shows(history, "Zatím žádné záznamy.");
        App.tap(history, "Nabíjení");
        App.shows(history, "32 kWh");
    }

    @Test public void settingsAndFleetTelemetryStatus() {
        App.tap(history, "Nastavení");
        App.shows(history, "Fleet Telemetry: neaktivní");
        // Field 2 of the settings form. Reading it back at the end shows that the saved value
        // stays in the field after the status check.
        App.type(history, 2, "30");
        App.tap(history, "Uložit nastavení");
        App.shows(history, "Nastavení uloženo.");
        App.tap(history, "Ověřit stav Fleet Telemetry");
        App.shows(history, "Stav Fleet Telemetry byl ověřen u Tesly.");
        assertEquals("30", App.views(history, android.widget.EditText.class).get(2).getText().toString());
    }

    /** Exports through the document picker, which the test answers with a writable document. */
    byte[] export(String kind) {
        // The picker request must be ACTION_CREATE_DOCUMENT. The test registers a byte stream for
        // a content Uri and answers with RESULT_OK and write permission, so whatever the app
        // writes ends up in written.
        App.tap(history, "Export CSV / PDF");
        App.tap(history, kind);
        ShadowActivity.IntentForResult picked = shadowOf(history).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picked.intent.getAction());
        Uri document = Uri.parse("content://documents/export-" + kind);
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        shadowOf(history.getContentResolver()).registerOutputStream(document, written);
        shadowOf(history).receiveResult(picked.intent, Activity.RESULT_OK,
                new Intent().setData(document).addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
        App.shows(history, "Export uložen do vybraného dokumentu.");
        return written.toByteArray();
    }

    @Test public void csvAndPdfExportsAreWrittenToThePickedDocument() {
        App.tap(history, "Přidat nabíjení");
        // This gives 12 kWh at 4 CZK/kWh, which appears in the CSV row below as the price 48.
        save("2026-12-02 18:00", "2026-12-02 19:00", "12", "4");
        refresh();
        String csv = new String(export("CSV"), StandardCharsets.UTF_8);
        // The CSV begins with a UTF-8 byte order mark and uses semicolons, and its first column
        // holds the date split from the time.
        assertTrue(csv, csv.startsWith("\uFEFFDatum;Čas;Konec;Energie kWh"));
        assertTrue(csv, csv.contains("2026-12-02;18:00;2026-12-02 19:00;12;4;48"));
        byte[] pdf = export("PDF");
        // Only the first four bytes are checked, which must be the PDF signature.
        assertEquals("%PDF", new String(pdf, 0, 4, StandardCharsets.US_ASCII));
    }

    @Test public void anUnconfirmedWriteBlocksNewOnesUntilTheOriginalIsResent() throws Exception {
        Stub.call("POST", "/stub/drop?path=history.php");
        App.tap(history, "Přidat nabíjení");
        save("2026-12-03 18:00", "2026-12-03 19:00", "8");
        App.shows(history, "Výsledek původního zápisu není potvrzen.");
        // While the first write is unconfirmed, a new charge form is refused and the user is sent
        // to verify the original.
        App.tap(history, "Přidat nabíjení");
        App.shows(history, "Nejprve použijte Ověřit původní zápis.");
        App.tap(history, "Zavřít");
        App.tap(history, "Ověřit původní zápis");
        // Resending the original request confirms it. After the refresh the 8 kWh entry is listed,
        // and the verify button is gone.
        App.tap(history, "Odeslat původní požadavek");
        App.shows(history, "Původní zápis potvrzen.");
        refresh();
        App.shows(history, "8 kWh");
        assertFalse(App.text(history).contains("Ověřit původní zápis"));
    }
}
