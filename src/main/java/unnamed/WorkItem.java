package unnamed;

/** One piece of GATT work run on the service's worker thread. */
@FunctionalInterface
public interface WorkItem {
    void run() throws Exception;
}
