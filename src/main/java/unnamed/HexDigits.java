package unnamed;

public final class HexDigits {
    private HexDigits() {}

    /** The value of a hex digit, 0-9, a-f or A-F. */
    public static int digitValue(char digit) {
        int value = Character.digit(digit, 16);
        if (value < 0 || digit > 'f') throw new IllegalArgumentException("Unexpected hex digit: " + digit);
        return value;
    }
}
