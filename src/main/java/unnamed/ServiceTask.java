package unnamed;

import cn.bririno.easy_bms.GatewayService;

/** A task of the service's timer; mode 3 is the last one, which closes the sample store. */
public final class ServiceTask implements Runnable {
    public final GatewayService service;
    public final int mode;

    public ServiceTask(GatewayService service, int mode) {
        this.service = service;
        this.mode = mode;
    }

    @Override
    public void run() {
        if (mode == 3) service.store.close();
    }
}
