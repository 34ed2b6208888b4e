/*
 * Turns one recognized Czech utterance into a Result holding a Kind, a window side, a feedback
 * text and, for temperature, a Celsius value. The input is normalized first, then tested against
 * whole-string patterns in a fixed order, and the first match wins. Cancellation comes first, then
 * the supported actions, temperature, status queries, rejection of combined commands, unsupported
 * window, cruise and lights requests, and finally UNKNOWN.
 */
package cz.seldavik.teslahlas;

import java.text.Normalizer;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Strictly local, deliberately narrow Czech grammar for one short Tesla command. */
public final class VoiceCommands {
    private VoiceCommands() {}

    /**
     * The UNSUPPORTED kinds and UNKNOWN trigger no action; they only carry an explanation to show
     * or speak.
     */
    public enum Kind {
        FLASH, HORN, WAKE, CLIMATE_ON, CLIMATE_OFF,
        SET_TEMPS, CHARGE_START, CHARGE_STOP,
        PRECONDITIONING_MAX_ON, PRECONDITIONING_MAX_OFF,
        STATUS, BATTERY, TEMPERATURE, CANCEL,
        UNSUPPORTED_WINDOW, UNSUPPORTED_CRUISE,
        UNSUPPORTED, UNKNOWN
    }

    /** Window request parsed only for explicit unsupported-command feedback. */
    public enum Window { FRONT_LEFT, FRONT_RIGHT, REAR_LEFT, REAR_RIGHT, ALL, UNSPECIFIED }

    /**
     * Immutable; window stays UNSPECIFIED except for UNSUPPORTED_WINDOW.
     */
    public static final class Result {
        public final Kind kind;
        public final Window window;
        public final String explanation;
        /** Celsius, or NaN when not a temperature command. */
        public final double temperatureC;

        private Result(Kind kind, Window window, String explanation) {
            this(kind, window, explanation, Double.NaN);
        }

        private Result(Kind kind, Window window, String explanation, double temperatureC) {
            this.kind = kind; this.window = window;
            this.explanation = explanation; this.temperatureC = temperatureC;
        }
    }

    /**
     * Normalization maps null to empty, strips diacritics through NFD decomposition, and
     * lowercases. It turns commas and periods into spaces unless they sit between digits, turns !
     * ? ; : into spaces, collapses whitespace and drops one leading wake word. For example,
     * "Teslo, zruš!" becomes "zrus", while "22,5" keeps its comma.
     */
    public static Result parse(String raw) {
        String text = Normalizer.normalize(raw == null ? "" : raw, Normalizer.Form.NFD)
                .replaceAll("\\p{M}+", "").toLowerCase(Locale.ROOT)
                .replaceAll("(?<!\\d)[,.]|[,.](?!\\d)|[!?;:]", " ")
                .replaceAll("\\s+", " ").trim()
                .replaceFirst("^(?:hej teslo|teslo|tesla)(?: +|$)", "").trim();
        // Runs first, so any negated verb or a leading "ne" cancels even when the rest would match
        // another command; "nezapni klimu" yields CANCEL.
        if (text.matches("(?:zrus|zrus to|zrus prikaz|storno|stop|ne|ne .+|" +
                "(?:neblikni|nezablikej|nezatrub|nezatrup|nezatroub|neprobud|neotvirej|" +
                "neotevirej|neotevri|nezavirej|nezavri|nezapni|nevypni)(?: .*)?)")) {
            return result(Kind.CANCEL, "Příkaz zrušen.");
        }
        if (text.matches("(?:blikni|blikni svetly|zablikej|zablikej svetly)"))
            return result(Kind.FLASH, "Bliknout světly.");
        if (text.matches("(?:zatrub|zatrup|zatroub|zatroubit|" +
                "zatrub klaksonem|zatrup klaksonem|zatroub klaksonem)"))
            return result(Kind.HORN, "Zatroubit.");
        if (text.matches("(?:probud|probud auto|probud teslu|probud se)"))
            return result(Kind.WAKE, "Probudit auto.");
        if (text.matches("zapni (?:klimu|klimatizaci)"))
            return result(Kind.CLIMATE_ON, "Zapnout klimatizaci.");
        if (text.matches("vypni (?:klimu|klimatizaci)"))
            return result(Kind.CLIMATE_OFF, "Vypnout klimatizaci.");
        if (text.matches("zapni maximalni (?:predehrev|pripravu auta)"))
            return result(Kind.PRECONDITIONING_MAX_ON, "Maximalni priprava auta.");
        if (text.matches("vypni maximalni (?:predehrev|pripravu auta)"))
            return result(Kind.PRECONDITIONING_MAX_OFF, "Vypnout maximalni pripravu.");
        if (text.matches("(?:spust|zapni) nabijeni"))
            return result(Kind.CHARGE_START, "Spustit nabijeni.");
        if (text.matches("(?:zastav|vypni) nabijeni"))
            return result(Kind.CHARGE_STOP, "Zastavit nabijeni.");
        // Accepts exactly two digits with an optional .0/.5 (or comma) fraction and an optional
        // unit word.
        java.util.regex.Matcher t = Pattern
                .compile("nastav teplotu na (\\d{2}(?:[.,][05])?)(?: stupnu|" +
                        " stupne| stupen)?")
                .matcher(text);
        if (t.matches()) {
            // "22,5" becomes 22.5 and passes; "30" fails the 16–28 range, matches nothing later
            // and ends as UNKNOWN.
            double c = Double.parseDouble(t.group(1).replace(',', '.'));
            if (c >= 16.0 && c <= 28.0 && c * 2 == Math.rint(c * 2))
                return new Result(Kind.SET_TEMPS, Window.UNSPECIFIED,
                        "Nastavit teplotu pro obe zony.", c);
        }
        // Status queries.
        if (text.matches("(?:stav|stav auta|jaky je stav|jaky je stav auta|jak je na tom auto)"))
            return result(Kind.STATUS, "Zobrazit stav auta.");
        if (text.matches("(?:baterie|stav baterie|kolik mam baterie|kolik zbyva baterie" +
                "|jaky je stav baterie|dojezd|jaky je dojezd|kolik mam dojezdu" +
                "|kolik jeste ujedu)"))
            return result(Kind.BATTERY, "Zobrazit baterii a dojezd.");
        if (text.matches("(?:teplota|teplota uvnitr|teplota venku|jaka je teplota" +
                "|jaka je teplota uvnitr|jaka je teplota venku" +
                "|kolik je uvnitr stupnu|kolik je venku stupnu)"))
            return result(Kind.TEMPERATURE, "Zobrazit teploty uvnitř a venku.");
        // Checked only after every single command, so any leftover phrase containing one of these
        // conjunction words is rejected as several commands, including a window request such as
        // "otevri okno a ...".
        if (text.matches(".*\\b(?:a|pak|potom|nebo)\\b.*"))
            return result(Kind.UNKNOWN, "Řekni pouze jeden krátký příkaz.");

        // A window verb followed only by listed words is parsed solely to describe the request;
        // the result is always UNSUPPORTED_WINDOW.
        if (text.matches("(?:otevri|pootevri|zavri|stahni|vytahni|vetrat|vyvetrej)"
                + "(?: (?:okno|okna|oken|predni|zadni|leve|prave|leva|prava|vlevo|vpravo"
                + "|vpredu|vzadu|vsechna|vsechny|vsech|cela|na|o|procent|nula|deset|dvacet"
                + "|tricet|ctyricet|padesat|sedesat|sedmdesat|osmdesat|devadesat|sto"
                + "|\\d+%?))+")) {
            boolean left = text.matches(".*\\b(?:leve|leva|vlevo)\\b.*");
            boolean right = text.matches(".*\\b(?:prave|prava|vpravo)\\b.*");
            boolean front = text.matches(".*\\b(?:predni|vpredu)\\b.*");
            boolean rear = text.matches(".*\\b(?:zadni|vzadu)\\b.*");
            Window requested = Window.UNSPECIFIED;
            // "All" takes precedence; otherwise a specific window is named only when exactly one
            // side and exactly one of front or rear appear. "otevri predni leve okno" gives
            // FRONT_LEFT, and "otevri leve okna" stays UNSPECIFIED.
            if (text.matches(".*\\b(?:vsechna|vsechny|vsech)\\b.*")) requested = Window.ALL;
            else if (left != right && front != rear) {
                requested = front ? (left ? Window.FRONT_LEFT : Window.FRONT_RIGHT)
                        : (left ? Window.REAR_LEFT : Window.REAR_RIGHT);
            }
            return new Result(Kind.UNSUPPORTED_WINDOW, requested,
                    "API podporuje pouze společné odvětrání (vent) nebo zavření (close) oken, ne jednotlivá okna ani procenta. Hlasový příkaz neprovedu.");
        }

        // Cruise keywords match anywhere in the text; paired with an action verb, the phrase is
        // treated as a combined command instead.
        if (text.matches(".*\\b(?:tempomat|tempomatu|tacc|autopilot|autopilota|omezovac|omezovace)\\b.*")
                || text.matches(".*\\b(?:limit rychlosti|rychlostni limit)\\b.*")) {
            if (text.matches(".*\\b(?:blikni|zablikej|zatrub|zatroub|probud|otevri|zavri)\\b.*"))
                return result(Kind.UNKNOWN, "Řekni pouze jeden krátký příkaz.");
            return result(Kind.UNSUPPORTED_CRUISE,
                    "Tempomat, TACC ani autopilot hlasem nenastavuji. "
                            + "Limit rychlosti je jiná funkce a nepoužiji ho jako náhradu.");
        }
        // Steady lights are answered explicitly rather than mapped to FLASH.
        if (text.matches("(?:rozsvit|zapni|zhasni|vypni) (?:svetla|svetlomety)"))
            return result(Kind.UNSUPPORTED, "Trvalé svícení není podporováno; bliknutí není náhrada.");
        return result(Kind.UNKNOWN, "Nerozumím. Řekni jeden podporovaný krátký příkaz.");
    }

    /**
     * Shortcut for results without a window or temperature; temperatureC becomes NaN.
     */
    private static Result result(Kind kind, String explanation) {
        return new Result(kind, Window.UNSPECIFIED, explanation);
    }
}
