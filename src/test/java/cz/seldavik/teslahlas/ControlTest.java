/*
 * Exercises the vehicle control screens under Robolectric against the stub server, which is
 * restarted before every test: confirmed commands, the lock after an unknown outcome, the unlock
 * PIN, consent and virtual-key links, disconnecting and dashboard pairing by deep link. Most tests
 * start from App.controls(), a signed-in owner with a car; the consent and pairing tests start
 * from App.jana(), whose controller is needed for connect() and newIntent.
 */
package cz.seldavik.teslahlas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.Spinner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Jobs 7–11 and 16: commands, readiness, unlock PIN, consent and key, disconnect, pairing. */
@RunWith(RobolectricTestRunner.class)
public class ControlTest {
    @Before public void server() throws Exception { Stub.start(); }

    @Test public void confirmedCommandsChangeTheCarAndShowTheirResult() throws Exception {
        Activity owner = App.controls().get();
        App.tap(owner, "Zapnout klimatizaci");
        App.shows(owner, "Zapnout klimatizaci\nModrá trojka");
        // The first tap only opens the confirmation naming the car; it is cancelled before
        // App.command runs the same command through to its result.
        App.tap(owner, "Zrušit");
        assertTrue(App.command(owner, "Zapnout klimatizaci").contains("Tesla potvrdila zapnutí klimatizace"));
        App.shows(owner, "Poslední výsledek: Tesla potvrdila zapnutí klimatizace");
        // Waking takes two calls: the first is accepted as a request, the second reports the car
        // online.
        assertTrue(App.command(owner, "Probudit vozidlo").contains("Požadavek na probuzení přijat"));
        assertTrue(App.command(owner, "Probudit vozidlo").contains("Tesla potvrdila stav online"));

        // Position 13 gives 22.5 °C, as the confirmation text shows; the value is read back from
        // the inside temperature after a refresh.
        App.views(owner, Spinner.class).get(0).setSelection(13);
        App.tap(owner, "Nastavit teplotu");
        App.shows(owner, "Řidič i spolujezdec: 22,5 °C.");
        App.tap(owner, "Potvrdit");
        App.shows(owner, "[Rozumím]");
        App.tap(owner, "Rozumím");
        App.tap(owner, "Vozidlo");
        App.tap(owner, "Obnovit");
        App.shows(owner, "Uvnitř\n22,5 °C");
    }

    @Test public void aCarWithoutCableShowsWhyChargingIsRefused() throws Exception {
        Activity owner = App.controls().get();
        App.tap(owner, "Vozidlo");
        App.tap(owner, "Vybrat vozidlo");
        // Picking the second car loads one without a cable, so charging is disabled and the reason
        // is listed.
        shadowOf((AlertDialog) App.dialog()).clickOnItem(1);
        App.shows(owner, "41 %");
        App.tap(owner, "Ovládání");
        App.shows(owner, "Spustit nabíjení není připravené:\n• Nabíjecí kabel není připojen.");
        assertFalse(App.enabled(owner, "Spustit nabíjení"));
    }

    @Test public void anUnknownOutcomeBlocksCommandsUntilReadinessIsChecked() throws Exception {
        Activity owner = App.controls().get();
        // The stub drops the reply for the command endpoint, so the outcome stays unknown.
        Stub.call("POST", "/stub/drop?path=command.php");
        String result = App.command(owner, "Bliknout světly");
        assertTrue(result, result.contains("Výsledek není známý – neopakovat automaticky"));
        App.shows(owner, "Předchozí příkaz má neznámý výsledek.");
        // Other commands such as the horn stay disabled; App.until waits because the readiness
        // check finishes asynchronously.
        assertFalse(App.enabled(owner, "Zatroubit"));
        App.tap(owner, "Po kontrole auta ověřit připravenost");
        App.until(() -> App.enabled(owner, "Zatroubit"));
        assertFalse(App.text(owner).contains("Předchozí příkaz má neznámý výsledek."));
    }

    @Test public void settingAPinAndCheckingReadinessEnablesUnlockWithThePin() throws Exception {
        Activity owner = App.controls().get();
        assertFalse(App.enabled(owner, "Odemknout – PIN"));
        App.tap(owner, "Nastavit / zmenit PIN odemykani");
        App.shows(owner, "Nastavit PIN odemykani");
        // Field 0 takes the account password and fields 1 and 2 the new PIN twice; five digits
        // keep the dialog open, six are accepted.
        App.type(owner, 0, "Jana-heslo-2026");
        App.type(owner, 1, "12345");
        App.type(owner, 2, "12345");
        App.tap(owner, "Nastavit");
        assertTrue(App.text(owner).contains("Nastavit PIN odemykani"));
        App.type(owner, 1, "246810");
        App.type(owner, 2, "246810");
        App.tap(owner, "Nastavit");
        App.shows(owner, "PIN nastaven");
        App.tap(owner, "Rozumim");

        App.tap(owner, "Nastavení");
        App.tap(owner, "Zkontrolovat připravenost ovládání");
        App.shows(owner, "Dostupné akce najdete v Ovládání.");
        App.tap(owner, "Ovládání");
        App.tap(owner, "Odemknout – PIN");
        // A wrong PIN is refused before anything is sent; the right one leads to a confirmation,
        // and the stub's reply leaves the unlock unconfirmed.
        App.type(owner, 0, "111111");
        App.tap(owner, "Overit");
        App.shows(owner, "Nesprávný PIN. Žádný příkaz nebyl odeslán.");
        App.tap(owner, "Rozumim");
        App.tap(owner, "Odemknout – PIN");
        App.type(owner, 0, "246810");
        App.tap(owner, "Overit");
        App.shows(owner, "[Potvrdit]");
        App.tap(owner, "Potvrdit");
        App.shows(owner, "Odemknutí není potvrzené - ověřte auto");
    }

    @Test public void consentAndVirtualKeyButtonsOpenTesla() throws Exception {
        ActivityController<Activity> owner = App.jana();
        App.tap(owner.get(), "Nastavení");
        assertFalse(App.enabled(owner.get(), "Přidat virtuální klíč v Tesla aplikaci"));
        App.tap(owner.get(), "Povolit ovládání přes Tesla");
        // App.connect taps the button and returns the intent it opened; its scope query parameter
        // must include vehicle_cmds.
        Intent consent = App.connect(owner, "Pokračovat u Tesly");
        assertTrue(consent.getDataString(), consent.getData().getQueryParameter("scope").contains("vehicle_cmds"));
        App.tap(owner.get(), "Nastavení");
        App.shows(owner.get(), "Tesla oprávnění pro ovládání jsou udělená.");
        App.tap(owner.get(), "Přidat virtuální klíč v Tesla aplikaci");
        App.tap(owner.get(), "Otevřít Tesla");
        Intent key = shadowOf(owner.get()).getNextStartedActivity();
        assertEquals("https://tesla.com/_ak/drive-api.example", key.getDataString());
        // The key link must open in the car maker's app package.
        assertEquals("com.teslamotors.tesla", key.getPackage());
    }

    @Test public void disconnectingAndLoggingOutReachTheServerAndClearTheApp() throws Exception {
        Activity owner = App.controls().get();
        App.tap(owner, "Nastavení");
        App.tap(owner, "Odpojit Tesla účet");
        App.tap(owner, "Odpojit");
        App.shows(owner, "Zatím tu není auto");
        // Disconnecting also clears the stored vehicle id.
        assertEquals("", Store.prefs(owner).getString("seldavik_vehicle_id", ""));
        App.tap(owner, "Správa propojení");
        App.shows(owner, "Tesla účet byl odpojen.");
        App.tap(owner, "Obnovit stav připojení");
        App.shows(owner, "Připojte svůj Tesla účet.");

        App.logOut(owner);
        assertFalse(Store.seldavikSignedIn(owner));
    }

    @Test public void aDashboardLinkPairsAfterConfirmationAndAMalformedOneIsRefused() throws Exception {
        ActivityController<Activity> owner = App.jana();
        // A token the stub never issued is ignored: once loading ends, no dialog is open.
        owner.newIntent(new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("teslahlas://seldavik/pair?token=p1.abc")));
        App.until(() -> !App.text(owner.get()).contains("Načítám"));
        assertTrue(App.dialog() == null);

        // A real token is fetched from the dashboard endpoint by cutting the token field out of
        // the JSON text with a regex.
        String token = Stub.call("GET", "/dashboard/pair").replaceAll(".*\"token\":\"([^\"]+)\".*", "$1");
        owner.newIntent(new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("teslahlas://seldavik/pair?token=" + token)));
        App.shows(owner.get(), "Přihlásit Tesla prohlížeč?");
        App.tap(owner.get(), "Potvrdit párování");
        App.until(() -> "Tesla prohlížeč je přihlášen k vozidlu Modrá trojka.".equals(ShadowToast.getTextOfLatestToast()));
    }
}
