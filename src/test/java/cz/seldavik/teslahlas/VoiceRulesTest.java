/*
 * Plain JVM tests, with no Robolectric runner, of the local Czech grammar in VoiceCommands.parse
 * and of the cloud checks in IntentProposal. These decide which typed or spoken phrases may be
 * sent for AI understanding, and which AI replies are accepted. Each assertion pins one phrase or
 * one reply shape to its result.
 */
package cz.seldavik.teslahlas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The grammar and the AI proposal checks that voice commands rest on. */
public class VoiceRulesTest {
    static VoiceCommands.Kind kind(String text) { return VoiceCommands.parse(text).kind; }

    @Test public void theLocalGrammarReadsOneShortCommand() {
        assertEquals(VoiceCommands.Kind.CLIMATE_ON, kind("Teslo, zapni klimu!"));
        // The decimal comma is read, so 21,5 becomes 21.5. The next two lines show that 35 and
        // 21,3 give UNKNOWN and no temperature command.
        assertEquals(21.5, VoiceCommands.parse("nastav teplotu na 21,5 stupně").temperatureC, 0);
        assertEquals(VoiceCommands.Kind.UNKNOWN, kind("nastav teplotu na 35 stupňů"));
        assertEquals(VoiceCommands.Kind.UNKNOWN, kind("nastav teplotu na 21,3 stupně"));
        // The negated verb turns the phrase into CANCEL instead of CLIMATE_ON.
        assertEquals(VoiceCommands.Kind.CANCEL, kind("nezapni klimu"));
        assertEquals(VoiceCommands.Kind.BATTERY, kind("kolik ještě ujedu"));
        // Two commands joined by "a" are refused with an explanation, and neither command is run.
        assertEquals("Řekni pouze jeden krátký příkaz.", VoiceCommands.parse("zapni klimu a blikni").explanation);
        assertEquals(VoiceCommands.Window.FRONT_LEFT, VoiceCommands.parse("otevři přední levé okno").window);
        // A window phrase that names a side but no row gives UNSPECIFIED instead of guessing a
        // window.
        assertEquals(VoiceCommands.Window.UNSPECIFIED, VoiceCommands.parse("otevři levé okno").window);
        assertEquals(VoiceCommands.Kind.UNSUPPORTED_CRUISE, kind("nastav tempomat"));
        assertEquals(VoiceCommands.Kind.UNSUPPORTED, kind("rozsviť světla"));
        // A null text parses to UNKNOWN rather than throwing.
        assertEquals(VoiceCommands.Kind.UNKNOWN, kind(null));
    }

    @Test public void onlySingleUnnegatedPhrasesGoToTheCloud() {
        // Only a single, unnegated phrase that is not a cancel and not blank may go to the cloud.
        // Joining with "a pak" or ";" rules a phrase out.
        assertTrue(IntentProposal.cloudEligible("je mi zima"));
        assertFalse(IntentProposal.cloudEligible("zapni klimu a pak blikni"));
        assertFalse(IntentProposal.cloudEligible("nechci topit"));
        assertFalse(IntentProposal.cloudEligible("zruš"));
        assertFalse(IntentProposal.cloudEligible("zapni topení; otevři kufr"));
        assertFalse(IntentProposal.cloudEligible(" "));
    }

    @Test public void proposalsAreAcceptedOnlyInTheirExactShape() {
        // The accepted shape is a set_temps proposal with 22.5 and a non-blank reply. The next
        // lines reject 22.3, a missing temperature, a temperature on climate_on, door_unlock, a
        // question that carries an action, a false first flag, and a blank reply.
        IntentProposal proposal = IntentProposal.validate(true, "proposal", "set_temps", 22.5, "Nastavím 22,5 °C.");
        assertNotNull(proposal);
        assertEquals(22.5, proposal.temperatureC, 0);
        assertNull(IntentProposal.validate(true, "proposal", "set_temps", 22.3, "x"));
        assertNull(IntentProposal.validate(true, "proposal", "set_temps", null, "x"));
        assertNull(IntentProposal.validate(true, "proposal", "climate_on", 22.0, "x"));
        assertNull(IntentProposal.validate(true, "proposal", "door_unlock", null, "x"));
        assertNull(IntentProposal.validate(true, "question", "climate_on", null, "x"));
        assertNull(IntentProposal.validate(false, "question", null, null, "x"));
        assertNull(IntentProposal.validate(true, "question", null, null, " "));
        // An accepted question has no temperature, so temperatureC is NaN.
        assertTrue(Double.isNaN(IntentProposal.validate(true, "question", null, null, "Kolik stupňů?").temperatureC));
    }
}
