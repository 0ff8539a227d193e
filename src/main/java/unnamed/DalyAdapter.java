package unnamed;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;

/**
 * Daly (A5) protocol: queries 0x90 (pack voltage, current offset 30000, SOC), 0x93 (state, MOS,
 * remaining capacity), 0x94 (cell and sensor count), 0x95 (cell voltages, 3 a frame) and 0x96
 * (temperatures offset 40, 7 a frame) in turn. Frames are A5 addr cmd 08 data(8) sum. A sample
 * is complete once every cell and sensor of the last counts has arrived.
 */
public final class DalyAdapter extends FramedAdapter {
    private static final int[] COMMANDS = {0x90, 0x93, 0x94, 0x95, 0x96};
    private int next;
    private byte[] pack, status;
    private Integer[] cells, temperatures;

    @Override
    public String getId() {
        return "daly_a5_experimental";
    }

    @Override
    public byte[] queryCommand() {
        byte[] query = new byte[13];
        query[0] = (byte) 0xA5;
        query[1] = (byte) 0x80;
        query[2] = (byte) COMMANDS[next];
        query[3] = 0x08;
        query[12] = (byte) (0xA5 + 0x80 + COMMANDS[next] + 0x08);
        next = (next + 1) % COMMANDS.length;
        return query;
    }

    @Override
    public long queryIntervalMs() {
        return 500;
    }

    @Override
    public String version() {
        return "0.1.0";
    }

    @Override
    protected byte header() {
        return (byte) 0xA5;
    }

    @Override
    protected int frameLength(byte[] bytes, int start) {
        return 13;
    }

    @Override
    protected boolean valid(byte[] frame) {
        int sum = 0;
        for (int index = 0; index < 12; index++) sum += frame[index] & 0xFF;
        return frame[3] == 0x08 && (byte) sum == frame[12];
    }

    @Override
    protected void decode(byte[] frame) throws Exception {
        byte[] data = ByteArrays.copyRange(frame, 4, 12);
        switch (frame[2] & 0xFF) {
            case 0x90 -> pack = data;
            case 0x93 -> status = data;
            case 0x94 -> {
                cells = new Integer[data[0] & 0xFF];
                temperatures = new Integer[data[1] & 0xFF];
            }
            case 0x95 -> fill(cells, data, 3, 2);
            case 0x96 -> fill(temperatures, data, 7, 1);
            default -> {}
        }
        if (pack == null || status == null || cells == null || cells.length == 0
                || Arrays.asList(cells).contains(null) || Arrays.asList(temperatures).contains(null)) return;
        JSONArray sensors = new JSONArray();
        for (int sensor = 0; sensor < temperatures.length; sensor++)
            ProtocolCodec.putTemperatureSensor(sensors, sensor + 1, (temperatures[sensor] - 40) * 100, false);
        long remainingMah = (long) u16(status, 4) << 16 | u16(status, 6);
        sample = ProtocolCodec.buildBatteryJson(getId(), u16(pack, 0) * 100, (u16(pack, 4) - 30000) * 100,
                u16(pack, 6) / 10.0, ProtocolCodec.cellVoltagesJson(new ArrayList<>(Arrays.asList(cells))), sensors,
                status[0] == 1, null, remainingMah / 1000.0, new JSONArray(), status[1] != 0, status[2] != 0, false, 0);
        pack = null;
        status = null;
        Arrays.fill(cells, null);
        Arrays.fill(temperatures, null);
    }

    /** Stores the values of a numbered frame (from 1) that carries perFrame values of width bytes. */
    private static void fill(Integer[] values, byte[] data, int perFrame, int width) {
        if (values == null) return;
        for (int slot = 0; slot < perFrame; slot++) {
            int index = ((data[0] & 0xFF) - 1) * perFrame + slot;
            if (index >= 0 && index < values.length)
                values[index] = width == 2 ? u16(data, 1 + 2 * slot) : data[1 + slot] & 0xFF;
        }
    }
}
