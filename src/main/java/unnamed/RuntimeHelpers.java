package unnamed;

public final class RuntimeHelpers {
    private RuntimeHelpers() {}

    public static String concat(String text, Object value) {
        return text + value;
    }

    /** The ordinal of a PreferenceValue case: cases 1 to 8 in order, then "not set" (0). */
    public static int ordinal(int valueCase) {
        return valueCase == 0 ? 8 : valueCase - 1;
    }
}
