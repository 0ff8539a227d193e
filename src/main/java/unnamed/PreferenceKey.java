/*
 * Preference key compared by name alone, so two keys with equal names find the same map entry.
 */
package unnamed;

/** The name of one preference. */
public final class PreferenceKey {
    public final String name;

    public PreferenceKey(String name) {
        this.name = name;
    }

    @Override
    public boolean equals(Object other) {
        // A null name makes this and hashCode() throw NullPointerException.
        return other instanceof PreferenceKey key && key.name.equals(name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    @Override
    public String toString() {
        return name;
    }
}
