package unnamed;

import cn.bririno.easy_bms.GatewayService;

/** Runs a work item on the worker; a failure of the item fails the Bluetooth link. */
public final class WorkRunner implements Runnable {
    public final int mode;
    public final WorkItem item;
    public final GatewayService service;

    public WorkRunner(int mode, WorkItem item, GatewayService service) {
        this.mode = mode;
        this.item = item;
        this.service = service;
    }

    @Override
    public void run() {
        try {
            item.run();
        } catch (Exception error) {
            service.fail(error.getMessage() == null ? error.toString() : error.getMessage());
        }
    }
}
