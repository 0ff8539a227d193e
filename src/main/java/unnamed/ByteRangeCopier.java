package unnamed;

public interface ByteRangeCopier {
    byte[] copyRange(byte[] bytes, int start, int length);
}
