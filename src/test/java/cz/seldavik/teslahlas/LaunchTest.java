/*
 * Launches the app from its launcher entry and checks that the first screen shows the Seldavik
 * Drive account card and its sign-in button.
 */
package cz.seldavik.teslahlas;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @Test public void launcherShowsSignInCard() throws Exception {
        String screen = String.join("\n", App.screen(App.launch().get()));
        assertTrue(screen, screen.contains("1. Účet Seldavik Drive"));
        assertTrue(screen, screen.contains("[Přihlásit se do aplikace]"));
    }
}
