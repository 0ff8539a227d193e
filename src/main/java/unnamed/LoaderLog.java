package unnamed;

/** The native loader's log, handed in by its caller. */
public interface LoaderLog {
    void log(String format, Object... args);
}
