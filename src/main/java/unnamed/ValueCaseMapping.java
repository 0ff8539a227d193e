package unnamed;

public final class ValueCaseMapping {
    /**
     * By value-case ordinal, the branch of readPreferences: boolean, float, integer, long, string,
     * string set, double, bytes, not set.
     */
    public static final int[] ordinalMap = {1, 2, 4, 5, 6, 7, 3, 8, 9};

    private ValueCaseMapping() {}
}
