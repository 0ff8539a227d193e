package unnamed;

public final class NumberParsing {
    private NumberParsing() {}

    /** The decimal value of text, or null when it is not a long. */
    public static Long toLongOrNull(String text) {
        try {
            return Long.parseLong(text);
        } catch (NumberFormatException notNumber) {
            return null;
        }
    }
}
