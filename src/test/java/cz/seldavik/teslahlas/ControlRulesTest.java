/*
 * Unit-checks ControlReadiness's per-key request lock and its rule for when readiness is
 * refreshed, plus TeslaSetup's acceptance of a virtual-key link and the gating of the add-key
 * button.
 */
package cz.seldavik.teslahlas;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The rules behind vehicle control: one request per vehicle key, refresh, virtual-key link. */
public class ControlRulesTest {
    @Test public void onlyTheHoldingRequestReleasesAKey() {
        // begin() claims a key for a request id; a second id on the same key is refused while
        // another key is free, and end() with an id that does not hold the key leaves it held.
        assertTrue(ControlReadiness.begin("user:1001", "a"));
        assertFalse(ControlReadiness.begin("user:1001", "b"));
        assertTrue(ControlReadiness.begin("user:1002", "b"));
        ControlReadiness.end("user:1001", "b");
        assertTrue(ControlReadiness.active("user:1001"));
        ControlReadiness.end("user:1001", "a");
        assertFalse(ControlReadiness.active("user:1001"));
        // Also releases the second key, because the lock is class-level state reached through
        // static calls and would otherwise carry into later tests.
        ControlReadiness.end("user:1002", "b");
    }

    @Test public void readinessIsRefreshedOnlyAfterAConfirmedChange() {
        // Only "ok" triggers a refresh, except for wake_up, where "requested" counts too;
        // "unknown" and "error" never do.
        assertTrue(ControlReadiness.refreshAfter("climate_on", "ok"));
        assertFalse(ControlReadiness.refreshAfter("climate_on", "unknown"));
        assertFalse(ControlReadiness.refreshAfter("climate_on", "error"));
        assertTrue(ControlReadiness.refreshAfter("wake_up", "requested"));
        assertFalse(ControlReadiness.refreshAfter("climate_on", "requested"));
    }

    @Test public void onlyTeslasKeyLinkForADomainIsOffered() {
        assertTrue(TeslaSetup.validKeyUrl("https://tesla.com/_ak/drive-api.example"));
        // Each rejected URL breaks one condition (scheme, host, port, user info, query, empty
        // domain or path), and null and empty are refused as well.
        for (String url : new String[]{null, "", "http://tesla.com/_ak/drive-api.example", "https://evil.example/_ak/drive-api.example",
                "https://tesla.com:8443/_ak/drive-api.example", "https://user@tesla.com/_ak/drive-api.example",
                "https://tesla.com/_ak/drive-api.example?x=1", "https://tesla.com/_ak/", "https://tesla.com/other/drive-api.example"})
            assertFalse(url, TeslaSetup.validKeyUrl(url));
        // canAddKey needs all three flags true and a valid link; clearing any single flag disables
        // it.
        assertTrue(TeslaSetup.canAddKey(true, true, true, "https://tesla.com/_ak/drive-api.example"));
        assertFalse(TeslaSetup.canAddKey(true, false, true, "https://tesla.com/_ak/drive-api.example"));
        assertFalse(TeslaSetup.canAddKey(true, true, false, "https://tesla.com/_ak/drive-api.example"));
        assertFalse(TeslaSetup.canAddKey(false, true, true, "https://tesla.com/_ak/drive-api.example"));
    }
}
