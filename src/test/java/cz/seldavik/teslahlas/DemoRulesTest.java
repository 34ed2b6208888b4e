/*
 * Unit-checks DemoVehicle, the simulated car, and VehicleArtwork's bundled pictures without any
 * server. apply() validates an action and its parameter before changing state, restored() rebuilds
 * a car from saved fields, and reason() explains why an action is unavailable.
 */
package cz.seldavik.teslahlas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The simulated car's rules and the bundled artwork. */
@RunWith(RobolectricTestRunner.class)
public class DemoRulesTest {
    @Test public void actionsAreCheckedBeforeTheyChangeTheSimulatedCar() {
        DemoVehicle car = new DemoVehicle();
        // Actions without a parameter are passed NaN; temperatures must be 16–28 °C in 0.5 steps,
        // and climate_on given a number is refused.
        assertEquals("Demo: nepodporovaná akce.", car.apply("door_unlock", Double.NaN));
        assertEquals("Demo: neplatné parametry; teplota musí být 16–28 °C po 0,5.", car.apply("set_temps", 21.3));
        assertEquals("Demo: neplatné parametry; teplota musí být 16–28 °C po 0,5.", car.apply("climate_on", 22));
        car.apply("preconditioning_max_on", Double.NaN);
        assertTrue(car.climate() && car.maximum());
        // Turning climate off also ends max mode, and unplugging the cable stops charging.
        car.apply("climate_off", Double.NaN);
        assertFalse(car.maximum());
        car.apply("charge_start", Double.NaN);
        car.cable(false);
        assertFalse(car.charging());
        // With a null scenario availability is unknown; BATTERY maps to an empty voice action.
        car.scenario(null);
        assertEquals("Demo: dostupnost ukázkového auta není známá.", car.reason("flash_lights", Double.NaN));
        assertEquals("", DemoVehicle.voiceAction(VoiceCommands.Kind.BATTERY));
    }

    @Test public void restoringNormalizesInconsistentState() {
        // The restored car comes out with charging and max mode off and a 22 °C target despite the
        // saved values.
        DemoVehicle car = DemoVehicle.restored(DemoVehicle.Scenario.READY, false, true, false, true, 40);
        assertFalse(car.charging());
        assertFalse(car.maximum());
        assertEquals(22, car.targetTemperature(), 0);
    }

    @Test public void everyKnownModelHasItsPictureAndOthersHaveNone() {
        for (String model : new String[]{"model_s", "model_3", "model_x", "model_y", "cybertruck"})
            assertNotNull(model, VehicleArtwork.image(RuntimeEnvironment.getApplication(), model));
        // A path-like model name gets no image, and an unknown model is not known.
        assertNull(VehicleArtwork.image(RuntimeEnvironment.getApplication(), "../model_3"));
        assertFalse(VehicleArtwork.known("roadster"));
    }
}
