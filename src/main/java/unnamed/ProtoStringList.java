package unnamed;

import java.util.ArrayList;

/** The strings of a repeated string field, in wire order. */
public final class ProtoStringList extends ArrayList<String> {}
