package cz.seldavik.teslahlas;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start command (README): starts the API stand-in, launches the app under Robolectric from
 * the manifest's launcher entry and prints what its first screen shows. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test public void run() throws Exception {
        Stub.start();
        System.out.println("---- " + App.class.getPackage().getName() + " · first screen ----");
        for (String line : App.screen(App.launch().get())) System.out.println(line);
    }
}
