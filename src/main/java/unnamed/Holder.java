package unnamed;

/** A pair of values. The mask and marker arguments are the default-argument convention and are not read. */
public final class Holder {
    public Object first, second;

    public Holder(Object first, Object second, int mask, boolean marker) {
        this.first = first;
        this.second = second;
    }

    public Holder(int mask, boolean marker) {}
}
