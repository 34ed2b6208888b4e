/*
 * Validates and normalises hand-entered history values, such as vehicle ids, decimals,
 * Prague-local timestamps, months, SOC percentages and free text, and formats stored values back
 * for display. Bad input throws IllegalArgumentException carrying a user-facing message. It also
 * builds export file names and BOM-prefixed CSV bytes, parses semicolon CSV back into a
 * rectangular grid, wraps text to a width measured by the caller, and computes cost benchmarks.
 * Every member is static and shares only ZONE and the ENTRY formatter. vehicle() underlies
 * identity(), month() feeds filename(), and csv() gates parseCsv().
 */
package cz.seldavik.teslahlas;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.YearMonth;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.ResolverStyle;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

final class HistoryFormat {
    static final ZoneId ZONE = ZoneId.of("Europe/Prague");
    /**
     * STRICT resolving with "uuuu" rejects impossible dates such as 2023-02-30 instead of clamping
     * them, and date() also reformats through this formatter to demand canonical text.
     */
    private static final DateTimeFormatter ENTRY = DateTimeFormatter
            .ofPattern("uuuu-MM-dd HH:mm", Locale.ROOT).withResolverStyle(ResolverStyle.STRICT);

    /**
     * Accepts 1 to 30 digits with no leading zero, so "0", "007", null and 31-digit ids fail; the
     * id stays a String because 30 digits exceed the long range.
     */
    static boolean vehicle(String id) { return id != null && id.matches("[1-9][0-9]{0,29}"); }

    /**
     * Both ids must be well formed and equal the expected pair exactly; a null or empty userId
     * fails even when the expected user is empty too.
     */
    static boolean identity(String userId, String vehicleId, String expectedUser, String expectedVehicle) {
        return userId != null && !userId.isEmpty() && vehicle(vehicleId)
                && userId.equals(expectedUser) && vehicleId.equals(expectedVehicle);
    }

    /**
     * raw must be non-null. Blank text yields null only when optional, otherwise it fails the
     * pattern. With scale 2, "12,5" gives 12.5, while "12.345", "-1" and ".5" are rejected because
     * the pattern needs leading digits and allows no sign.
     */
    static BigDecimal decimal(String raw, BigDecimal max, int scale, boolean optional) {
        String text = raw.trim();
        if (text.isEmpty() && optional) return null;
        if (!text.matches("[0-9]+([.,][0-9]{1," + scale + "})?"))
            throw new IllegalArgumentException("Zadejte nezáporné číslo (čárka nebo tečka, nejvýše "
                    + scale + " desetinná místa).");
        BigDecimal value = new BigDecimal(text.replace(',', '.'));
        // compareTo ignores scale, so 5.00 against a max of 5 passes.
        if (value.compareTo(max) > 0)
            throw new IllegalArgumentException("Hodnota může být nejvýše " + max.toPlainString() + ".");
        return value;
    }

    /**
     * Returns epoch milliseconds for a Prague wall-clock time, or null for blank input.
     */
    static Long date(String raw) {
        String text = raw.trim();
        if (text.isEmpty()) return null;
        try {
            LocalDateTime date = LocalDateTime.parse(text, ENTRY);
            // The reformat check rejects parsed text that is not canonical. A count of offsets
            // other than one means the local time falls in a DST gap (zero offsets) or overlap
            // (two offsets), so nonexistent and ambiguous times fail.
            if (!ENTRY.format(date).equals(text) || date.getYear() < 1970 || date.getYear() > 2100
                    || ZONE.getRules().getValidOffsets(date).size() != 1) throw new IllegalArgumentException();
            long value = date.atZone(ZONE).toInstant().toEpochMilli();
            // The upper bound lets a time up to 300000 ms, five minutes, ahead of the current
            // clock pass.
            if (value < 946_684_800_000L || value > System.currentTimeMillis() + 300_000L)
                throw new IllegalArgumentException();
            return value;
        } catch (Exception error) {
            throw new IllegalArgumentException("Datum: yyyy-MM-dd HH:mm, čas Praha. Neplatný nebo nejednoznačný čas.");
        }
    }

    /**
     * A missing bound skips the check, and equal start and end pass.
     */
    static void dates(Long start, Long end) {
        if (start != null && end != null && end < start)
            throw new IllegalArgumentException("Konec nesmí být před začátkem.");
    }

    /**
     * Inverse of date(). Any Number is truncated through longValue, and non-numbers, including
     * null, give "".
     */
    static String entry(Object value) {
        return value instanceof Number
                ? ENTRY.format(Instant.ofEpochMilli(((Number) value).longValue()).atZone(ZONE)) : "";
    }

    /**
     * For example, 0 gives "1. 1. 1970 01:00", because Prague was at UTC+1 then. A new formatter
     * is built on every call.
     */
    static String dateLabel(Object value) {
        return value instanceof Number ? DateTimeFormatter.ofPattern("d. M. yyyy HH:mm", Locale.forLanguageTag("cs-CZ"))
                .format(Instant.ofEpochMilli(((Number) value).longValue()).atZone(ZONE)) : "Čas neznámý";
    }

    /**
     * Goes through toString, so Double 1.0E10 becomes "10000000000" and Double 2.5 becomes "2,5"
     * before unit is appended; NaN, infinities and non-numbers give empty.
     */
    static String number(Object value, String unit, String empty) {
        return value instanceof Number && Double.isFinite(((Number) value).doubleValue())
                ? new BigDecimal(value.toString()).stripTrailingZeros().toPlainString().replace('.', ',') + unit
                : empty;
    }

    /**
     * Length counts code points, so a surrogate pair counts once. canEncode fails on unpaired
     * surrogates. \p{Cntrl} covers ASCII control characters, so inner tabs and newlines reject the
     * text, and (?s) lets the match span lines.
     */
    static String text(String raw, int max) {
        String text = raw.trim();
        if (text.codePointCount(0, text.length()) > max
                || !StandardCharsets.UTF_8.newEncoder().canEncode(text)
                || text.matches("(?s).*[\\p{Cntrl}].*"))
            throw new IllegalArgumentException("Text je příliš dlouhý nebo obsahuje řídicí znaky (maximum " + max + " znaků).");
        return text;
    }

    /**
     * Odometers come as both or neither. When both are given, end must be at least start and end
     * minus start must be within 0.1 of distance, which must then be non-null. With start 1000 and
     * end 1012.3, a distance of 12.2 passes but 12.1 fails, being 0.2 off.
     */
    static void odometers(BigDecimal start, BigDecimal end, BigDecimal distance) {
        if ((start == null) != (end == null)) throw new IllegalArgumentException("Vyplňte oba stavy tachometru, nebo oba nechte prázdné.");
        if (start != null && (end.compareTo(start) < 0 || end.subtract(start).subtract(distance).abs()
                .compareTo(new BigDecimal("0.1")) > 0))
            throw new IllegalArgumentException("Rozdíl tachometru musí odpovídat vzdálenosti s tolerancí 0,1 km.");
    }

    static int interval(String raw) {
        // Capping at four digits keeps parseInt from overflowing before the range check, and
        // "0005" still yields 5.
        if (!raw.trim().matches("[0-9]{1,4}"))
            throw new IllegalArgumentException("Interval musí být celé číslo 5 až 1440 minut.");
        int value = Integer.parseInt(raw.trim());
        if (value < 5 || value > 1_440) throw new IllegalArgumentException("Interval musí být 5 až 1440 minut.");
        return value;
    }

    /**
     * Blank input returns "", which filename() turns into "vse". The current Prague month is
     * allowed, and text whose canonical YearMonth form differs is rejected.
     */
    static String month(String raw) {
        String text = raw.trim();
        if (text.isEmpty()) return "";
        try {
            YearMonth value = YearMonth.parse(text);
            if (!value.toString().equals(text) || value.getYear() < 2000 || value.getYear() > 2099
                    || value.isAfter(YearMonth.now(ZONE))) throw new Exception();
            return text;
        } catch (Exception error) {
            throw new IllegalArgumentException("Měsíc musí být YYYY-MM, od roku 2000, nesmí být budoucí.");
        }
    }

    static byte[] csv(String body) {
        // The result starts with exactly one byte-order mark. The 8 MiB limit is applied to the
        // encoded bytes, including the mark's three bytes.
        String text = body.startsWith("\uFEFF") ? body : "\uFEFF" + body;
        byte[] output = text.getBytes(StandardCharsets.UTF_8);
        if (output.length > 8 * 1024 * 1024)
            throw new IllegalArgumentException("CSV přesahuje limit 8 MB.");
        return output;
    }

    static String filename(String section, String month, boolean pdf) {
        String label = "trips".equals(section) ? "jizdy" : "charges".equals(section) ? "nabijeni"
                : "fuel".equals(section) ? "phm" : null;
        // An unknown or null section throws with no message.
        if (label == null) throw new IllegalArgumentException();
        // An invalid month throws. An empty month gives "vse"; e.g. section "fuel", no month,
        // pdf=false gives Seldavik-phm-vse.csv.
        String checked = month(month);
        return "Seldavik-" + label + "-" + (checked.isEmpty() ? "vse" : checked)
                + (pdf ? ".pdf" : ".csv");
    }

    static void serverFilename(String filename) {
        // Requires an alphanumeric first character and 1 to 160 characters from letters, digits,
        // dot, underscore and hyphen before ".csv", so no path separators are possible. Any ".."
        // is rejected as well, for example "a..csv".
        if (filename == null || !filename.matches("[A-Za-z0-9][A-Za-z0-9._-]{0,159}\\.csv")
                || filename.contains("..")) throw new IllegalArgumentException("Neplatný název serverového exportu.");
    }

    static Integer soc(String raw) {
        String text = raw.trim();
        if (text.isEmpty()) return null;
        // At most three digits, so "100" passes and "101", "-1" and "1000" fail without overflow.
        if (!text.matches("[0-9]{1,3}") || Integer.parseInt(text) > 100)
            throw new IllegalArgumentException("SOC musí být celé číslo 0 až 100, nebo prázdné.");
        return Integer.valueOf(text);
    }

    /**
     * Kilometres times consumption per 100 km times price, divided by 100; for example, 250 × 6.5
     * × 40 / 100 = 650. Dividing by 100 always terminates, so divide needs no MathContext. Any
     * null argument gives null.
     */
    static BigDecimal benchmark(BigDecimal kilometers, BigDecimal consumption, BigDecimal price) {
        return kilometers == null || consumption == null || price == null ? null
                : kilometers.multiply(consumption).multiply(price).divide(new BigDecimal("100"));
    }

    /**
     * For example, 650 − 5 × 50 = 400. The result is negative when the actual cost exceeds the
     * benchmark, and a null argument gives null.
     */
    static BigDecimal saving(BigDecimal benchmark, BigDecimal cost, BigDecimal energy) {
        return benchmark == null || cost == null || energy == null ? null
                : benchmark.subtract(cost.multiply(energy));
    }

    /**
     * For example, (842 − 60 − 40) / 18 = 41 whole rows. It throws if not even one row fits.
     */
    static int pageRows(int pageHeight, int topReserve, int bottomReserve, int rowHeight) {
        if (rowHeight <= 0) throw new IllegalArgumentException();
        int available = pageHeight - topReserve - bottomReserve;
        if (available < rowHeight) throw new IllegalArgumentException();
        return available / rowHeight;
    }

    /**
     * The width must use the same units as maxWidth.
     */
    interface Measure { float width(String value); }

    /**
     * Greedy per code point, with no word breaking. Line breaks become spaces, and null or empty
     * text gives an empty list. If text remains after the last allowed line, that line ends in
     * "..." and still fits. With width = length, maxWidth 5 and maxLines 2, "abcdefghijkl" gives
     * ["abcde", "fg..."].
     */
    static List<String> wrap(String value, float maxWidth, int maxLines, Measure measure) {
        if (maxWidth <= 0 || maxLines < 1) throw new IllegalArgumentException();
        ArrayList<String> lines = new ArrayList<>();
        String text = value == null ? "" : value.replace('\r', ' ').replace('\n', ' ');
        int offset = 0;
        while (offset < text.length() && lines.size() < maxLines) {
            int end = offset;
            while (end < text.length()) {
                int next = end + Character.charCount(text.codePointAt(end));
                if (measure.width(text.substring(offset, next)) > maxWidth) break;
                end = next;
            }
            // A code point wider than maxWidth is still consumed, so the loop always advances; the
            // trim below may then leave that line empty.
            if (end == offset) end += Character.charCount(text.codePointAt(offset));
            boolean cutBeforeEnd = lines.size() == maxLines - 1 && end < text.length();
            String line = text.substring(offset, end);
            if (cutBeforeEnd) {
                while (!line.isEmpty() && measure.width(line + "...") > maxWidth)
                    line = line.substring(0, line.offsetByCodePoints(line.length(), -1));
                line += "...";
            }
            // This trims forced single-code-point lines, and ellipsis lines where "..." alone is
            // too wide, down toward "".
            while (!line.isEmpty() && measure.width(line) > maxWidth)
                line = line.substring(0, line.offsetByCodePoints(line.length(), -1));
            lines.add(line);
            // Text hidden behind the ellipsis is never emitted, because the line limit ends the
            // loop.
            offset = end;
        }
        return lines;
    }

    static List<List<String>> parseCsv(String body) {
        // Called only for its 8 MiB size check.
        csv(body);
        String text = body.startsWith("\uFEFF") ? body.substring(1) : body;
        ArrayList<List<String>> rows = new ArrayList<>();
        ArrayList<String> row = new ArrayList<>();
        StringBuilder cell = new StringBuilder();
        boolean quoted = false, closedQuote = false;
        // Cells are split by ';' and rows by \n, \r or \r\n. A quote may only open a cell, and
        // after a closing quote only ';' or a row break may follow. For example,
        // a;b\r\n"x;y";"""q" gives [[a, b], [x;y, "q]].
        for (int index = 0; index < text.length(); index++) {
            char value = text.charAt(index);
            if (quoted) {
                if (value == '"') {
                    // A doubled quote inside a quoted cell yields one literal quote.
                    if (index + 1 < text.length() && text.charAt(index + 1) == '"') cell.append(text.charAt(++index));
                    else {
                        quoted = false;
                        closedQuote = true;
                    }
                } else cell.append(value);
            } else if (value == '"') {
                if (cell.length() != 0 || closedQuote) throw new IllegalArgumentException("Neplatné CSV.");
                quoted = true;
            } else if (value == ';') {
                row.add(cell.toString());
                cell.setLength(0);
                closedQuote = false;
            } else if (value == '\n' || value == '\r') {
                if (value == '\r' && index + 1 < text.length() && text.charAt(index + 1) == '\n') index++;
                row.add(cell.toString());
                rows.add(row);
                row = new ArrayList<>();
                cell.setLength(0);
                closedQuote = false;
                // Allows up to 2001 rows, and the check runs at each row break so oversized input
                // fails early.
                if (rows.size() > 2001) throw new IllegalArgumentException("Export přesahuje 2000 záznamů.");
            } else {
                if (closedQuote) throw new IllegalArgumentException("Neplatné CSV.");
                cell.append(value);
            }
        }
        if (quoted) throw new IllegalArgumentException("Neuzavřené uvozovky CSV.");
        // Flushes a final row that has no trailing newline; a trailing newline leaves nothing
        // pending and adds no empty row, while a closing "" still keeps its empty cell.
        if (cell.length() > 0 || closedQuote || !row.isEmpty()) {
            row.add(cell.toString());
            rows.add(row);
        }
        if (rows.isEmpty() || rows.size() > 2001) throw new IllegalArgumentException("Neplatný rozsah CSV.");
        int width = rows.get(0).size();
        // The first row fixes the width at 1 to 40 columns, and every row must match it, so an
        // inner blank line (one empty cell) fails unless the width is 1.
        if (width < 1 || width > 40) throw new IllegalArgumentException("Neplatné sloupce CSV.");
        for (List<String> item : rows) if (item.size() != width) throw new IllegalArgumentException("Nestejný počet sloupců CSV.");
        return rows;
    }

    static String provenance(String source, String flagText) {
        String origin = "manual".equals(source) ? "Ručně zadané"
                : "polling".equals(source) || "poll".equals(source) ? "Serverové vzorkování"
                : "Zdroj neurčen";
        // Flags match exactly, with no trimming, and flagText must be non-null. The first flag
        // found in the order corrected, estimated, manual, measured sets the quality, then partial
        // and gap or gaps append suffixes. For example, "poll" with "estimated,partial" gives
        // "Serverové vzorkování · odhad, neúplné".
        List<String> flags = Arrays.asList(flagText.split(","));
        String quality = flags.contains("corrected") ? "ručně opravené"
                : flags.contains("estimated") ? "odhad"
                : flags.contains("manual") ? "ruční údaj"
                : flags.contains("measured") ? "měřený údaj" : "kvalita neověřena";
        if (flags.contains("partial")) quality += ", neúplné";
        if (flags.contains("gap") || flags.contains("gaps")) quality += ", mezery ve vzorcích";
        return origin + " · " + quality;
    }

    /**
     * Blocks instantiation, since every member is static.
     */
    private HistoryFormat() { }
}
