/*
 * Holds preferences in a map whose freeze flag is fixed at construction. set() checks the flag
 * first and throws once it is frozen, while asMap() gives a read-only view that still reflects
 * later sets.
 */
package unnamed;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/** Preferences by key; once frozen, they can no longer be set. */
public final class MutablePreferenceMap {
    private final Map<PreferenceKey, Object> preferences;
    private final boolean frozen;

    public MutablePreferenceMap(boolean frozen) {
        this(new LinkedHashMap<>(), frozen);
    }

    /**
     * Uses the given map itself, so its caller's later changes show through asMap().
     */
    public MutablePreferenceMap(Map<PreferenceKey, Object> preferences, boolean frozen) {
        this.preferences = preferences;
        this.frozen = frozen;
    }

    public Map<PreferenceKey, Object> asMap() {
        return Collections.unmodifiableMap(preferences);
    }

    public void checkNotFrozen() {
        if (frozen) throw new IllegalStateException("Do not mutate preferences once returned to DataStore.");
    }

    public void set(PreferenceKey key, Object value) {
        checkNotFrozen();
        // A Set value is stored as a read-only view, so readers of asMap() cannot change it in
        // place.
        preferences.put(key, value instanceof Set<?> set ? Collections.unmodifiableSet(set) : value);
    }
}
