/*
 * Checks an intent result before it is acted on, and screens spoken commands before they are sent
 * to the cloud. validate turns the raw fields into an immutable IntentProposal, or returns null on
 * any rule break. cloudEligible accepts only a single command with at most one action verb and no
 * joining, negating or multi-line wording.
 */
package cz.seldavik.teslahlas;

import java.text.Normalizer;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Strictly validated intent proposal. */
public final class IntentProposal {
    public final String kind;
    public final String action;
    public final double temperatureC;
    public final String reply;

    private IntentProposal(String kind, String action, double temperatureC, String reply) {
        this.kind = kind;
        this.action = action;
        this.temperatureC = temperatureC;
        this.reply = reply;
    }

    public static IntentProposal validate(boolean success, String kind, String action,
                                          Object temperature, String reply) {
        if (!success || kind == null || reply == null || reply.trim().isEmpty() || reply.length() > 500) {
            return null;
        }
        if (!"proposal".equals(kind) && !"question".equals(kind) && !"unsupported".equals(kind)) return null;
        // Questions and unsupported replies must carry neither an action nor a temperature, and
        // they get NaN as temperatureC.
        if (!"proposal".equals(kind)) {
            return action == null && temperature == null
                    ? new IntentProposal(kind, null, Double.NaN, reply) : null;
        }
        if (action == null || !action.matches("flash_lights|honk_horn|wake_up|climate_on|climate_off|"
                + "set_temps|charge_start|charge_stop|preconditioning_max_on|preconditioning_max_off|"
                + "status|battery|temperature")) return null;
        double value = Double.NaN;
        if ("set_temps".equals(action)) {
            if (!(temperature instanceof Number)) return null;
            value = ((Number) temperature).doubleValue();
            // Temperatures must be finite, within 16 to 28 and in half steps. For example, 21.5
            // doubles to 43 and passes, while 21.3 doubles to 42.6 and fails.
            if (!Double.isFinite(value) || value < 16 || value > 28 || value * 2 != Math.rint(value * 2)) return null;
        } else if (temperature != null) return null;
        return new IntentProposal(kind, action, value, reply);
    }

    /** Decides whether a command is a single simple one that may be sent to the cloud. */
    public static boolean cloudEligible(String command) {
        if (command == null || command.trim().isEmpty() || command.length() > 500) return false;
        VoiceCommands.Result local = VoiceCommands.parse(command);
        if (local.kind == VoiceCommands.Kind.CANCEL
                || "Řekni pouze jeden krátký příkaz.".equals(local.explanation)) return false;
        // Strips accents after NFD decomposition and lowercases the text, so accented and plain
        // spellings of a verb match the same ASCII patterns.
        String folded = Normalizer.normalize(command, Normalizer.Form.NFD)
                .replaceAll("\\p{M}+", "").toLowerCase(Locale.ROOT);
        Matcher verb = Pattern.compile("\\b(?:blikni|bliknout|zablikej|"
                + "zatrub|zatroub|zatroubit|zatrup|probud|probudit|zapni|zapnout|vypni|vypnout|spust|"
                + "spustit|zastav|zastavit|nastav|nastavit|otevri|otevrit|zavri|zavrit)\\b").matcher(folded);
        int verbs = 0;
        while (verb.find()) if (++verbs > 1) return false;
        // Rejects joining or negating words, ne-prefixed verbs and any semicolon or newline, each
        // of which could add an action or cancel one.
        return !folded.matches("(?s).*\\b(?:a|and|then|or|pak|potom|nebo|ne|nikdy|nechci|neprovadej|nezapinej|"
                + "nevypinej|nezastavuj|nespoustej)\\b.*")
                && !folded.matches("(?s).*\\bne(?:zap[a-z]*|vyp[a-z]*|blik[a-z]*|zablik[a-z]*|"
                + "trub[a-z]*|zatr[a-z]*|probud[a-z]*|nastav[a-z]*|spust[a-z]*|zastav[a-z]*|"
                + "nabij[a-z]*|ch[a-z]*|delej|delat)\\b.*") && !folded.matches("(?s).*[;\\n].*");
    }
}
