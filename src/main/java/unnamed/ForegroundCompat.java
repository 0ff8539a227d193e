package unnamed;

import android.app.Notification;
import android.app.Service;
import android.content.pm.ServiceInfo;

public final class ForegroundCompat {
    private ForegroundCompat() {}

    /** Enters the foreground as a connected-device service (API 29+). */
    public static void start(Service service, Notification notification) {
        service.startForeground(1001, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE);
    }
}
