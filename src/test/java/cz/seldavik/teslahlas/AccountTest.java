/*
 * Robolectric tests that launch the app as the launcher would and drive its screens through the
 * App helpers, with Stub.start run before each test. They cover validation and a rejected password
 * on the sign-in screen, declining and accepting the terms, and linking the vehicle account
 * through a browser intent and the app's return link. They also cover the values on the overview,
 * an account with no vehicle, the vehicle picker with a stored vehicle that no longer matches, and
 * the registration and terms links. Waits go through App.shows or App.until, which pump the main
 * looper until the condition holds.
 */
package cz.seldavik.teslahlas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** Jobs 2–6 and 22: sign-in, terms, Tesla connection, overview, vehicle choice, links. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    /**
     * Runs before every test, ahead of any launch.
     */
    @Before public void server() throws Exception { Stub.start(); }

    @Test public void signInShowsTheAccountAndAWrongPasswordStaysSignedOut() throws Exception {
        Activity owner = App.launch().get();
        App.tap(owner, "Přihlásit se do aplikace");
        // The sign-in screen is built from the exact intent the button started, as the system
        // would do.
        Intent started = shadowOf(owner).getNextStartedActivity();
        Activity login = Robolectric.buildActivity(SeldavikLoginActivity.class, started).setup().get();
        // Submitting empty fields must show the notice without sending any request.
        App.tap(login, "Přihlásit se");
        assertTrue(App.text(login).contains("Vyplňte e-mail i heslo."));
        App.type(login, 0, "jana@example.cz");
        App.type(login, 1, "spatne-heslo");
        App.tap(login, "Přihlásit se");
        App.shows(login, "Nesprávný e-mail nebo heslo.");
        // A rejected password leaves the screen open and the app signed out.
        assertFalse(login.isFinishing());
        assertFalse(Store.seldavikSignedIn(owner));

        // App.signIn repeats the flow on a new sign-in screen and delivers its result to the
        // launch activity, which then shows the terms dialog.
        App.signIn(owner, "jana@example.cz", "Jana-heslo-2026");
        App.shows(owner, "Souhlasím a podepisuji");
        App.dialog().dismiss();
        assertTrue(App.text(owner).contains("Osobní prostor · Jana Nováková"));
    }

    @Test public void decliningTermsSignsOutAndAcceptingRecordsConsent() throws Exception {
        Activity owner = App.launch().get();
        App.signIn(owner, "petr@example.cz", "Petr-heslo-2026");
        App.shows(owner, "Nesouhlasím a odhlásit");
        // Declining returns to the sign-in card and leaves the app signed out; a later sign-in
        // that accepts stores consent and shows the empty vehicle state.
        App.tap(owner, "Nesouhlasím a odhlásit");
        App.shows(owner, "1. Účet Seldavik Drive");
        assertFalse(Store.seldavikSignedIn(owner));

        App.signIn(owner, "jana@example.cz", "Jana-heslo-2026");
        App.shows(owner, "Souhlasím a podepisuji");
        App.tap(owner, "Souhlasím a podepisuji");
        App.shows(owner, "Zatím tu není auto");
        assertTrue(Store.driveTermsAccepted(owner));
    }

    @Test public void connectingOpensTeslaAndTheFinishedLinkLoadsTheVehicle() throws Exception {
        ActivityController<Activity> owner = App.signedIn("jana@example.cz", "Jana-heslo-2026");
        App.tap(owner.get(), "Správa propojení");
        // App.connect taps the button, captures the browser intent and then delivers the return
        // link through newIntent.
        Intent browser = App.connect(owner, "Připojit účet Tesla");
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("auth.tesla.com", browser.getData().getHost());
        App.shows(owner.get(), "Modrá trojka");
        // Handling the return link must also remove the pending-flow key from the settings.
        assertFalse(Store.prefs(owner.get()).contains("seldavik_flow"));
    }

    @Test public void overviewShowsTheVehicleDetail() throws Exception {
        Activity owner = App.jana().get();
        assertEquals("Ilustrační fotografie – Model 3 Long Range", App.views(owner, android.widget.ImageView.class).get(0).getContentDescription());
        String overview = App.text(owner);
        // The failure message carries the whole screen text, showing which value is missing.
        for (String value : new String[]{"Model 3 Long Range", "76 %", "352 km", "18,5 °C", "-3,5 °C", "Zastaveno", "Údaje: "})
            assertTrue(value + " in\n" + overview, overview.contains(value));
    }

    @Test public void anAccountWithoutVehiclesHasNoCar() throws Exception {
        ActivityController<Activity> petr = App.signedIn("petr@example.cz", "Petr-heslo-2026");
        App.tap(petr.get(), "Správa propojení");
        App.connect(petr, "Připojit účet Tesla");
        App.tap(petr.get(), "Správa propojení");
        App.shows(petr.get(), "Tesla účet je připojený, ale není dostupné žádné vozidlo.");
        // The control tab's button must be absent when no vehicle is available.
        assertFalse(App.text(petr.get()).contains("[Ovládání]"));
    }

    @Test public void choosingAVehicleLoadsItAndAVanishedOneAsksForAChoice() throws Exception {
        ActivityController<Activity> owner = App.jana();
        App.tap(owner.get(), "Vybrat vozidlo");
        ShadowAlertDialog picker = shadowOf((AlertDialog) App.dialog());
        // Item 1 is the second vehicle; its label joins the name with a masked identifier.
        assertEquals("Bílý ypsilon · 7SAYGDEF•••••8765", picker.getItems()[1].toString());
        picker.clickOnItem(1);
        App.shows(owner.get(), "41 %");
        assertTrue(App.text(owner.get()).contains("Bílý ypsilon"));

        // Replacing the stored vehicle id with one the refresh does not return makes the screen
        // ask for a choice and list both vehicles.
        Store.prefs(owner.get()).edit().putString("seldavik_vehicle_id", "1099").apply();
        App.tap(owner.get(), "Obnovit");
        App.shows(owner.get(), "Vyberte vozidlo");
        assertTrue(App.text(owner.get()).contains("Dostupná vozidla: 2"));
    }

    @Test public void registrationAndPrivacyButtonsOpenTheirPages() throws Exception {
        ActivityController<Activity> owner = App.launch();
        App.tap(owner.get(), "Nemám účet – registrace");
        // The registration button opens its page before any sign-in.
        assertEquals("https://portal.example/drive/registrace.php", shadowOf(owner.get()).getNextStartedActivity().getDataString());
        App.signIn(owner.get(), "jana@example.cz", "Jana-heslo-2026");
        App.shows(owner.get(), "Otevřít úplné znění");
        App.tap(owner.get(), "Otevřít úplné znění");
        // The full-terms button in the dialog shown after sign-in starts a VIEW intent.
        assertEquals(Intent.ACTION_VIEW, shadowOf(owner.get()).getNextStartedActivity().getAction());
    }
}
