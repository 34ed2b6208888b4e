/*
 * Static tables keyed by action strings decide which vehicle actions are permitted and map actions
 * and statuses to Czech labels and result texts. The action sets nest: extended() is a subset of
 * allowed(), and manualAllowed() is allowed() plus door_unlock. Only extended actions also depend
 * on what the server advertises.
 */
package cz.seldavik.teslahlas;

final class VehicleActions {
    /**
     * Twelve actions in total: the eleven from allowed() plus door_unlock, which is permitted only
     * here.
     */
    static boolean manualAllowed(String action) {
        return allowed(action) || "door_unlock".equals(action);
    }

    /**
     * These seven actions are the only ones advertised() can confirm.
     */
    static boolean extended(String action) {
        return "climate_on".equals(action) || "climate_off".equals(action)
                || "set_temps".equals(action) || "charge_start".equals(action)
                || "charge_stop".equals(action)
                || "preconditioning_max_on".equals(action)
                || "preconditioning_max_off".equals(action);
    }

    static boolean allowed(String action) {
        return extended(action) || "session_probe".equals(action)
                || "flash_lights".equals(action) || "honk_horn".equals(action)
                || "wake_up".equals(action);
    }

    /**
     * Returns true only for an extended action, with functionsVersion at least 2, support flagged
     * and an exact match in the array. For example, flash_lights is always false, and climate_on
     * with version 1 is false whatever the array holds. A null action fails extended() before the
     * loop runs.
     */
    static boolean advertised(String action, int functionsVersion,
                              boolean functionsSupported,
                              String[] advertisedActions) {
        if (!extended(action) || functionsVersion < 2 || !functionsSupported
                || advertisedActions == null) return false;
        for (String advertised : advertisedActions) {
            if (action.equals(advertised)) return true;
        }
        return false;
    }

    /**
     * Checks run in order; the final line returns the light label for flash_lights and the horn
     * label for every other string, honk_horn included.
     */
    static String label(String action) {
        if ("door_unlock".equals(action)) return "Odemknout – PIN";
        if ("climate_on".equals(action)) return "Zapnout klimatizaci";
        if ("climate_off".equals(action)) return "Vypnout klimatizaci";
        if ("preconditioning_max_on".equals(action)) return "Maximální příprava auta";
        if ("preconditioning_max_off".equals(action)) return "Vypnout maximální přípravu";
        if ("set_temps".equals(action)) return "Nastavit teplotu";
        if ("charge_start".equals(action)) return "Spustit nabíjení";
        if ("charge_stop".equals(action)) return "Zastavit nabíjení";
        if ("wake_up".equals(action)) return "Probudit vozidlo";
        if ("session_probe".equals(action)) return "Ověřit virtuální klíč";
        return "flash_lights".equals(action) ? "Bliknout světly" : "Zatroubit";
    }

    /**
     * Matching ignores case, so "charging complete" and "Complete" both map to the same label. An
     * unmatched non-empty value is returned as is, and an empty one gets a placeholder. A null
     * value reaches raw.isEmpty() and throws.
     */
    static String chargingState(String raw) {
        if ("Charging".equalsIgnoreCase(raw)) return "Nabíjí se";
        if ("Complete".equalsIgnoreCase(raw) || "Charging Complete".equalsIgnoreCase(raw))
            return "Dokončeno";
        if ("Stopped".equalsIgnoreCase(raw)) return "Zastaveno";
        if ("Disconnected".equalsIgnoreCase(raw)) return "Odpojeno";
        if ("Starting".equalsIgnoreCase(raw)) return "Spouští se";
        if ("NoPower".equalsIgnoreCase(raw)) return "Bez napájení";
        return raw.isEmpty() ? "Nezjištěno" : raw;
    }

    /**
     * Branch order matters: door_unlock is caught before the status checks, so even "ok" yields
     * the unconfirmed title for it; only "error" lets door_unlock fall through to the generic
     * refusal text.
     */
    static String resultTitle(String action, String status) {
        if (!manualAllowed(action)) return "Neznámý příkaz";
        if ("door_unlock".equals(action) && !"error".equals(status)) {
            return "Odemknutí není potvrzené - ověřte auto";
        }
        if ("ok".equals(status)) {
            if ("climate_on".equals(action)) return "Tesla potvrdila zapnutí klimatizace";
            if ("climate_off".equals(action)) return "Tesla potvrdila vypnutí klimatizace";
            if ("preconditioning_max_on".equals(action)) {
                return "Tesla potvrdila zapnutí maximální přípravy auta";
            }
            if ("preconditioning_max_off".equals(action)) {
                return "Tesla potvrdila vypnutí maximální přípravy auta";
            }
            if ("set_temps".equals(action)) return "Tesla potvrdila nastavení teploty obou zón";
            if ("charge_start".equals(action)) return "Tesla potvrdila spuštění nabíjení";
            if ("charge_stop".equals(action)) return "Tesla potvrdila zastavení nabíjení";
            if ("flash_lights".equals(action)) return "Tesla potvrdila bliknutí světly";
            if ("honk_horn".equals(action)) return "Tesla potvrdila zatroubení";
            if ("session_probe".equals(action)) return "Virtuální klíč byl ověřen pro tuto doménu";
            // Reached under "ok" by wake_up, the only remaining manual action without its own
            // line.
            return "Tesla potvrdila stav online";
        }
        // "requested" is recognised only for wake_up; for any other action it falls through to the
        // unknown-result title.
        if ("requested".equals(status) && "wake_up".equals(action)) return "Požadavek na probuzení přijat";
        if ("error".equals(status)) return "Požadavek byl odmítnut nebo neodeslán";
        return "Výsledek není známý – neopakovat automaticky";
    }

    /**
     * The action is not checked here, and cached overrides every status, so a stored result never
     * reads as freshly sent.
     */
    static String shortMessage(String action, String status, boolean cached) {
        if (cached) return "Zobrazuji uložený výsledek. Nový příkaz se neodeslal.";
        if ("ok".equals(status)) {
            return "Potvrzení přišlo od Tesly. Fyzický výsledek můžete ověřit u auta.";
        }
        if ("requested".equals(status) && "wake_up".equals(action))
            return "Vyčkejte a ručně obnovte dostupnost auta. Přijetí požadavku ještě neznamená stav online.";
        if ("error".equals(status))
            return "Příkaz se neodeslal nebo byl odmítnut. Důvod najdete v Podrobnostech.";
        return "Ověřte, co auto skutečně udělalo. Požadavek se automaticky neopakuje.";
    }
}
