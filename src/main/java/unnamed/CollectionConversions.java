package unnamed;

import java.util.LinkedHashSet;
import java.util.Set;

public final class CollectionConversions {
    private CollectionConversions() {}

    public static <T> Set<T> toSet(Iterable<T> values) {
        Set<T> set = new LinkedHashSet<>();
        for (T value : values) set.add(value);
        return set;
    }
}
