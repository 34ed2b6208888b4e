/*
 * Runs the demo entered from the launch screen under Robolectric: the overview picture and sample
 * battery, simulated actions that depend on the scenario and cable, state surviving recreation,
 * and the scripted voice. demo() taps the demo button and follows the started activity; say()
 * opens the voice dialog, types into field 0 and evaluates it.
 */
package cz.seldavik.teslahlas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Job 21: the demo opened with "Vyzkoušet demo". */
@RunWith(RobolectricTestRunner.class)
public class DemoTest {
    static ActivityController<Activity> demo() throws Exception {
        Activity owner = App.launch().get();
        App.tap(owner, "Vyzkoušet demo");
        // Returns the controller rather than the activity so a test can recreate it.
        return App.follow(owner);
    }

    static void say(Activity demo, String typed) {
        App.tap(demo, "Vyzkoušet hlas · DEMO");
        App.type(demo, 0, typed);
        App.tap(demo, "Vyhodnotit demo text");
    }

    @Test public void theDemoShowsTheModel3PictureAndSampleMetrics() throws Exception {
        Activity demo = demo().get();
        ImageView picture = App.views(demo, ImageView.class).get(0);
        assertEquals("Ukázková ilustrační fotografie Model 3", picture.getContentDescription());
        assertNotNull(((BitmapDrawable) picture.getDrawable()).getBitmap());
        assertTrue(App.text(demo).contains("Baterie · DEMO\n61 %"));
    }

    @Test public void simulatedActionsFollowTheScenarioAndTheCableAndSurviveRecreation() throws Exception {
        ActivityController<Activity> controller = demo();
        Activity demo = controller.get();
        App.tap(demo, "Ovládání");
        App.tap(demo, "Zapnout klimatizaci");
        App.tap(demo, "Potvrdit SIMULACI");
        App.shows(demo, "Klima: zapnuta");

        App.tap(demo, "Nastavení");
        App.tap(demo, "Ukázkový kabel: připojen (odpojit)");
        App.tap(demo, "Ovládání");
        App.tap(demo, "Spustit nabíjení");
        // With the sample cable unplugged, charging is refused with its reason; in the Offline
        // scenario climate off is not simulated.
        App.shows(demo, "Demo: ukázkový nabíjecí kabel je odpojený.");
        App.tap(demo, "Nastavení");
        App.tap(demo, "Offline");
        App.tap(demo, "Ovládání");
        App.tap(demo, "Vypnout klimatizaci");
        App.shows(demo, "Demo: ukázkové auto je offline, akce se nesimuluje.");

        // Recreation must keep the offline scenario, the unplugged cable and the climate switched
        // on earlier.
        controller.recreate();
        demo = controller.get();
        App.tap(demo, "Ovládání");
        App.shows(demo, "Ukázkové: OFFLINE\nKabel: odpojen · nabíjení: vypnuto\nKlima: zapnuta");
    }

    @Test public void theScriptedVoiceAsksProposesAndCancels() throws Exception {
        Activity demo = demo().get();
        say(demo, "je mi zima");
        // An incomplete request makes the script ask for a temperature; answering 22 yields a
        // proposal that is then cancelled.
        App.shows(demo, "Skriptovaná otázka: Na kolik stupňů? Napište 22.");
        App.type(demo, 0, "22");
        App.tap(demo, "Vyhodnotit demo text");
        App.shows(demo, "Nastavit teplotu\nObě zóny: 22.0 °C");
        App.tap(demo, "Zrušit");
        say(demo, "zruš");
        App.shows(demo, "SIMULACE zrušena, beze změny stavu.");

        // After the voice dialog is closed, the overview's own send button answers again.
        App.tap(demo, "Vyzkoušet hlas · DEMO");
        // Once the dialog is closed, field 0 and the overview's send button answer from the demo
        // car again.
        App.tap(demo, "Zavřít");
        App.type(demo, 0, "stav baterie");
        App.tap(demo, "Poslat");
        App.shows(demo, "Vy: stav baterie\nDEMO: Ukázkové: baterie 61 %");
    }
}
