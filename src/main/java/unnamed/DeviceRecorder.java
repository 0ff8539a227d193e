package unnamed;

import android.content.Context;

/** The BMS device that this collection run records. */
public final class DeviceRecorder {
    public final Context context;
    public final String address;

    public DeviceRecorder(Context context, String address) {
        this.context = context;
        this.address = address;
    }
}
