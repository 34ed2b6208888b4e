/*
 * Unit-checks the pure validation functions of CommunityPolicy that gate community requests: the
 * phone format, name and message length, positive ids, and which attachment MIME types are allowed
 * and how large they may be. No Android runtime is involved, so these run as plain JUnit tests.
 */
package cz.seldavik.teslahlas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** CommunityPolicy: the local checks made before any community request. */
public class CommunityRulesTest {
    @Test public void phonesAreWholeInternationalNumbers() {
        assertTrue(CommunityPolicy.phone("+420602345678"));
        assertTrue(CommunityPolicy.phone("+12345678"));
        // A '+' with 8 digits is the shortest number accepted and 16 digits is refused, which
        // matches the on-screen hint of 8 to 15 digits; a missing '+', inner spaces or null all
        // fail.
        assertFalse(CommunityPolicy.phone("+1234567"));
        assertFalse(CommunityPolicy.phone("+1234567890123456"));
        assertFalse(CommunityPolicy.phone("420602345678"));
        assertFalse(CommunityPolicy.phone("+420 602 345 678"));
        assertFalse(CommunityPolicy.phone(null));
    }

    @Test public void namesAndMessagesHaveTheirLimits() {
        assertTrue(CommunityPolicy.name(" Soused "));
        assertFalse(CommunityPolicy.name("   "));
        assertFalse(CommunityPolicy.name("x".repeat(101)));
        // The trailing newline is trimmed before this call, while an inner newline is refused;
        // 2000 characters is the longest text accepted and an empty string fails.
        assertTrue(CommunityPolicy.text("Ahoj\n".trim()));
        assertTrue(CommunityPolicy.text("x".repeat(2000)));
        assertFalse(CommunityPolicy.text("x".repeat(2001)));
        assertFalse(CommunityPolicy.text("Ahoj\nsvete"));
        assertFalse(CommunityPolicy.text(""));
        assertFalse(CommunityPolicy.id(0));
        assertTrue(CommunityPolicy.id(1));
    }

    @Test public void attachmentsArePhotosOrVoiceWithinTheirSize() {
        assertTrue(CommunityPolicy.image("image/png"));
        assertFalse(CommunityPolicy.image("image/svg+xml"));
        assertTrue(CommunityPolicy.audio("audio/wav"));
        assertFalse(CommunityPolicy.audio("image/png"));
        // The byte limits are 10 × 1024 × 1024 for images and 15 × 1024 × 1024 for audio; 0 is
        // returned for a type with no allowance, null included.
        assertEquals(10485760L, CommunityPolicy.maxBytes("image/jpeg"));
        assertEquals(15728640L, CommunityPolicy.maxBytes("audio/ogg"));
        assertEquals(0L, CommunityPolicy.maxBytes("application/pdf"));
        assertEquals(0L, CommunityPolicy.maxBytes(null));
    }
}
