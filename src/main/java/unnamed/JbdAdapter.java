package unnamed;

import java.util.ArrayList;

import org.json.JSONArray;

/**
 * JBD (DD A5) protocol: alternates the basic-info (0x03) and cell-voltage (0x04) queries. Frames
 * are DD cmd status len data chk(2) 77, the checksum being 0x10000 minus the sum of status, len
 * and data. A cell frame that follows a basic frame completes a sample.
 */
public final class JbdAdapter extends FramedAdapter {
    private static final byte[] BASIC = {(byte) 0xDD, (byte) 0xA5, 0x03, 0x00, (byte) 0xFF, (byte) 0xFD, 0x77};
    private static final byte[] CELLS = {(byte) 0xDD, (byte) 0xA5, 0x04, 0x00, (byte) 0xFF, (byte) 0xFC, 0x77};
    private boolean cellsNext;
    private byte[] basic;

    @Override
    public String getId() {
        return "jbd_dd_experimental";
    }

    @Override
    public byte[] queryCommand() {
        byte[] query = cellsNext ? CELLS : BASIC;
        cellsNext = !cellsNext;
        return query.clone();
    }

    @Override
    public long queryIntervalMs() {
        return 1_000;
    }

    @Override
    public String version() {
        return "0.1.0";
    }

    @Override
    protected byte header() {
        return (byte) 0xDD;
    }

    @Override
    protected int frameLength(byte[] bytes, int start) {
        return start + 4 > bytes.length ? -1 : (bytes[start + 3] & 0xFF) + 7;
    }

    @Override
    protected boolean valid(byte[] frame) {
        int end = frame.length - 3, sum = 0;
        for (int index = 2; index < end; index++) sum += frame[index] & 0xFF;
        return frame[2] == 0 && frame[frame.length - 1] == 0x77 && u16(frame, end) == ((0x10000 - sum) & 0xFFFF);
    }

    @Override
    protected void decode(byte[] frame) throws Exception {
        byte[] data = ByteArrays.copyRange(frame, 4, frame.length - 3);
        if (frame[1] == 0x03 && data.length >= 23 && data.length >= 23 + 2 * (data[22] & 0xFF)) {
            basic = data;
        } else if (frame[1] == 0x04 && basic != null) {
            ArrayList<Integer> voltages = new ArrayList<>();
            for (int index = 0; index + 1 < data.length; index += 2) voltages.add(u16(data, index));
            JSONArray temperatures = new JSONArray();
            for (int sensor = 0; sensor < (basic[22] & 0xFF); sensor++)
                ProtocolCodec.putTemperatureSensor(temperatures, sensor + 1, (u16(basic, 23 + 2 * sensor) - 2731) * 10, false);
            int currentMa = (short) u16(basic, 2) * 10;
            int fets = basic[20];
            sample = ProtocolCodec.buildBatteryJson(getId(), u16(basic, 0) * 10, currentMa, (double) (basic[19] & 0xFF),
                    ProtocolCodec.cellVoltagesJson(voltages), temperatures, currentMa > 0, u16(basic, 6) / 100.0,
                    u16(basic, 4) / 100.0, ProtocolCodec.bitFlagNames(u16(basic, 16), "protection", 16),
                    (fets & 1) != 0, (fets & 2) != 0, (u16(basic, 12) | u16(basic, 14)) != 0, 0);
            basic = null;
        }
    }
}
