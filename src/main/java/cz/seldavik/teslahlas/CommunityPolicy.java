package cz.seldavik.teslahlas;

/** Local checks for community contacts, messages and attachments. */
final class CommunityPolicy {
    static boolean id(long value) {
        return value > 0;
    }

    /**
     * The whole number: "+" and 8 to 15 digits, no spaces.
     */
    static boolean phone(String value) {
        return value != null && value.matches("\\+[0-9]{8,15}");
    }

    /**
     * 1 to 100 characters after trimming.
     */
    static boolean name(String value) {
        return length(value, 100);
    }

    /**
     * 1 to 2000 characters after trimming, with no control characters.
     */
    static boolean text(String value) {
        if (!length(value, 2000)) return false;
        String trimmed = value.trim();
        for (int i = 0; i < trimmed.length(); i++) if (Character.isISOControl(trimmed.charAt(i))) return false;
        return true;
    }

    static boolean image(String mime) {
        return "image/jpeg".equals(mime) || "image/png".equals(mime)
                || "image/webp".equals(mime) || "image/gif".equals(mime);
    }

    static boolean audio(String mime) {
        return "audio/wav".equals(mime) || "audio/webm".equals(mime) || "audio/ogg".equals(mime)
                || "audio/mp4".equals(mime) || "application/ogg".equals(mime);
    }

    /**
     * Upload limit for the type: 10 MiB for photos, 15 MiB for audio, 0 for anything else.
     */
    static long maxBytes(String mime) {
        return image(mime) ? 10485760L : audio(mime) ? 15728640L : 0L;
    }

    private static boolean length(String value, int maximum) {
        if (value == null) return false;
        String trimmed = value.trim();
        int count = trimmed.codePointCount(0, trimmed.length());
        return count >= 1 && count <= maximum;
    }

    private CommunityPolicy() { /* utility */ }
}
