package unnamed;

/** A method call answered with an error envelope. */
public final class CallFailedException extends RuntimeException {
    public final String code;
    public final Object details;

    public CallFailedException(String code, String message, Object details) {
        super(message);
        this.code = code;
        this.details = details;
    }
}
