package unnamed;

import java.io.OutputStream;

/** The stream, handed in by the caller, that preferences are written to. */
public abstract class OutputTarget extends OutputStream {}
