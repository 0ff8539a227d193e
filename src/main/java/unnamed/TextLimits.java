package unnamed;

public final class TextLimits {
    private TextLimits() {}

    /** The first count characters of text, or all of it when shorter. */
    public static String take(String text, int count) {
        return text.length() <= count ? text : text.substring(0, count);
    }
}
