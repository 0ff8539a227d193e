/*
 * Gathers static helpers and interface implementations that share no state. The one exception is
 * the TlsCipherSuite.byJavaName map, which both registerCipherSuite and cipherSuiteFor fill.
 * Preferences travel in both directions: writePreferences turns a MutablePreferenceMap into a
 * PreferenceMapMessage and writes it out, and readPreferences rebuilds a map from a stream. The
 * JSON helpers (putTemperatureSensor, cellVoltagesJson, bitFlagNames) build the arrays that
 * buildBatteryJson wraps into one battery record. The envelope and method-call methods turn JSON
 * arrays and objects into ByteBuffers and back. Native library lookup gets its APK list from
 * getApkPaths.
 */
package unnamed;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.view.accessibility.AccessibilityNodeInfo;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.net.ssl.SSLSocket;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class ProtocolCodec implements SocketAdapterFactory, EnvelopeCodec, MethodCallListener, BinaryMessageListener, ByteRangeCopier {
    /**
     * Each shared instance differs only in its mode number, and of the members shown only
     * copyRange reads that number.
     */
    public static final ProtocolCodec INSTANCE_1 = new ProtocolCodec(1);
    public static final ProtocolCodec INSTANCE_4 = new ProtocolCodec(4);
    public static final ProtocolCodec INSTANCE_7 = new ProtocolCodec(7);
    public static final ProtocolCodec INSTANCE_13 = new ProtocolCodec(13);
    public static final ProtocolCodec INSTANCE_0 = new ProtocolCodec(0);
    public static final ProtocolCodec INSTANCE_9 = new ProtocolCodec(9);
    public static final ProtocolCodec INSTANCE_12 = new ProtocolCodec(12);
    public static final ProtocolCodec INSTANCE_10 = new ProtocolCodec(10);
    public static final ProtocolCodec INSTANCE_15 = new ProtocolCodec(15);
    public static final ProtocolCodec INSTANCE_6 = new ProtocolCodec(6);
    public static final ProtocolCodec INSTANCE_14 = new ProtocolCodec(14);
    public static final ProtocolCodec INSTANCE_3 = new ProtocolCodec(3);
    public static final ProtocolCodec INSTANCE_5 = new ProtocolCodec(5);
    public static final ProtocolCodec INSTANCE_8 = new ProtocolCodec(8);
    /**
     * Read only by copyRange. Every other member behaves the same whatever the mode.
     */
    public final int mode;

    /**
     * The config argument is not read, and the mode is fixed at 28, which copyRange handles
     * through its default branch.
     */
    public ProtocolCodec(CodecConfig config) {
        this.mode = 28;
    }

    /**
     * Returns a new array holding length bytes from offset i. The branches differ when the range
     * runs past the end of the source. With bArr of length 4, i=2 and length=4, modes 21 and 22
     * return [b2, b3, 0, 0], because Arrays.copyOfRange pads with zeros. The other modes throw
     * IndexOutOfBoundsException from System.arraycopy.
     */
    public byte[] copyRange(byte[] bArr, int i, int length) {
        switch (mode) {
            case 21:
                return Arrays.copyOfRange(bArr, i, length + i);
            case 22:
                return Arrays.copyOfRange(bArr, i, length + i);
            case 24: {
                byte[] b = new byte[length];
                System.arraycopy(bArr, i, b, 0, length);
                return b;
            }
            default: {
                byte[] b = new byte[length];
                System.arraycopy(bArr, i, b, 0, length);
                return b;
            }
        }
    }

    public ProtocolCodec(int mode) {
        this.mode = mode;
    }

    /**
     * Each entry's runtime type picks one PreferenceValue setter, and the entry is stored under
     * key.name. Integer and Long are tested separately, so the reader gets the same boxed type
     * back. Before every mutation of a builder's instance, copyOnWrite is called on that builder.
     */
    public static void writePreferences(Object preferenceMap, OutputTarget output) throws IOException {
        Map<PreferenceKey, Object> preferences = ((MutablePreferenceMap) preferenceMap).asMap();
        ProtoBuilder builder = PreferenceMapMessage.newBuilder();
        for (Map.Entry<PreferenceKey, Object> entry : preferences.entrySet()) {
            PreferenceKey key = entry.getKey();
            Object value = entry.getValue();
            String name = key.name;
            PreferenceValue encoded;
            if (value instanceof Boolean) {
                ProtoBuilder valueBuilder = PreferenceValue.newBuilder();
                boolean booleanValue = (Boolean) value;
                valueBuilder.copyOnWrite();
                PreferenceValue.setBoolean((PreferenceValue) valueBuilder.instance, booleanValue);
                encoded = (PreferenceValue) valueBuilder.build();
            } else if (value instanceof Float) {
                ProtoBuilder valueBuilder = PreferenceValue.newBuilder();
                float floatValue = ((Number) value).floatValue();
                valueBuilder.copyOnWrite();
                PreferenceValue.setFloat((PreferenceValue) valueBuilder.instance, floatValue);
                encoded = (PreferenceValue) valueBuilder.build();
            } else if (value instanceof Double) {
                ProtoBuilder valueBuilder = PreferenceValue.newBuilder();
                double doubleValue = ((Number) value).doubleValue();
                valueBuilder.copyOnWrite();
                PreferenceValue.setDouble((PreferenceValue) valueBuilder.instance, doubleValue);
                encoded = (PreferenceValue) valueBuilder.build();
            } else if (value instanceof Integer) {
                ProtoBuilder valueBuilder = PreferenceValue.newBuilder();
                int intValue = ((Number) value).intValue();
                valueBuilder.copyOnWrite();
                PreferenceValue.setInteger((PreferenceValue) valueBuilder.instance, intValue);
                encoded = (PreferenceValue) valueBuilder.build();
            } else if (value instanceof Long) {
                ProtoBuilder valueBuilder = PreferenceValue.newBuilder();
                long longValue = ((Number) value).longValue();
                valueBuilder.copyOnWrite();
                PreferenceValue.setLong((PreferenceValue) valueBuilder.instance, longValue);
                encoded = (PreferenceValue) valueBuilder.build();
            } else if (value instanceof String) {
                ProtoBuilder valueBuilder = PreferenceValue.newBuilder();
                String stringValue = (String) value;
                valueBuilder.copyOnWrite();
                PreferenceValue.setString((PreferenceValue) valueBuilder.instance, stringValue);
                encoded = (PreferenceValue) valueBuilder.build();
            } else if (value instanceof Set) {
                ProtoBuilder valueBuilder = PreferenceValue.newBuilder();
                ProtoBuilder setBuilder = StringSetValue.newBuilder();
                Set set = (Set) value;
                setBuilder.copyOnWrite();
                StringSetValue.addAllStrings((StringSetValue) setBuilder.instance, set);
                valueBuilder.copyOnWrite();
                PreferenceValue.setStringSet((PreferenceValue) valueBuilder.instance, (StringSetValue) setBuilder.build());
                encoded = (PreferenceValue) valueBuilder.build();
            } else if (value instanceof byte[]) {
                ProtoBuilder valueBuilder = PreferenceValue.newBuilder();
                byte[] bytes = (byte[]) value;
                ProtoByteString byteString = ProtoByteString.copyFrom(bytes, 0, bytes.length);
                valueBuilder.copyOnWrite();
                PreferenceValue.setBytes((PreferenceValue) valueBuilder.instance, byteString);
                encoded = (PreferenceValue) valueBuilder.build();
            } else {
                Failures.illegalState("PreferencesSerializer does not support type: ".concat(value.getClass().getName()));
                return;
            }

            builder.copyOnWrite();

            PreferenceMapMessage.mutablePreferences((PreferenceMapMessage) builder.instance).put(name, encoded);
        }
        ProtoMessage message = builder.build();
        // The buffer is capped at 4096 bytes. A 10000-byte message gets a 4096-byte buffer and a
        // 300-byte message gets a 300-byte one.
        int size = message.getSerializedSize(null);
        ProtoOutputStream stream = new ProtoOutputStream(output, size > 4096 ? 4096 : size);

        message.writeTo(stream);

        // Bytes still in the buffer after writeTo are pushed out here. An empty buffer is not
        // flushed.
        if (stream.position > 0) {
            stream.flushBuffer();
        }
    }

    /**
     * The owner argument is not read. The suite goes into the shared byJavaName map and replaces
     * any suite already stored under that name.
     */
    public static final TlsCipherSuite registerCipherSuite(ProtocolCodec owner, String name) {
        TlsCipherSuite suite = new TlsCipherSuite(name);
        TlsCipherSuite.byJavaName.put(name, suite);
        return suite;
    }

    /**
     * A null response and a response whose body is already null are both returned as they are.
     * Otherwise a rebuilt copy with its body set to null is returned, and the argument is left
     * unchanged.
     */
    public static final NetworkResponse unwrapNullable(NetworkResponse response) {
        if ((response == null ? null : response.body) != null) {
            NetworkResponseBuilder builder = response.newBuilder();
            builder.body = null;
            response = builder.build();
        }
        return response;
    }

    /**
     * Appends one sensor object to sensors. A mos sensor counts as valid from -5000 to 15000
     * inclusive, and a cell probe from -5000 to 12000. So 13000 is valid for mos but not for a
     * cell probe. Checked JSONException is rethrown unchecked through sneakyThrow.
     */
    public static void putTemperatureSensor(JSONArray sensors, int index, int centiCelsius, boolean mos) {
        try {
            sensors.put(new JSONObject().put("sensor_id", RuntimeHelpers.concat(mos ? "mos_" : "battery_", index))
                    .put("kind", mos ? "mos" : "cell_probe").put("value_centi_c", centiCelsius)
                    .put("valid", -5000 <= centiCelsius && centiCelsius <= (mos ? 15000 : 12000)));
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Lists a name for each set bit below bitCount, in ascending order. A mask of 0b101 with
     * prefix "p" and bitCount 3 gives ["p_bit_0", "p_bit_2"].
     */
    public static JSONArray bitFlagNames(long mask, String prefix, int bitCount) {
        JSONArray names = new JSONArray();
        for (int bit = 0; bit < bitCount; bit++) {
            if ((mask & (1L << bit)) != 0L) {
                names.put(prefix + "_bit_" + bit);
            }
        }
        return names;
    }
    /**
     * Numbers cells from 1 in list order. A voltage is valid from 1000 to 5000 mV inclusive, so
     * [3300, 900] gives index 1 valid and index 2 invalid. Each element must be a Number, or the
     * cast throws.
     */
    public static JSONArray cellVoltagesJson(ArrayList voltagesMv) {
        try {
            JSONArray array = new JSONArray();
            int index = 0;
            for (Object voltage : voltagesMv) {
                int cellIndex = index + 1;
                // The running index can only go negative after an int overflow, and in that case
                // IndexChecks is asked to throw.
                if (index < 0) {
                    IndexChecks.throwIndexOverflow();
                    throw null;
                }
                int mv = ((Number) voltage).intValue();
                array.put(new JSONObject().put("index", cellIndex).put("voltage_mv", mv).put("valid", 1000 <= mv && mv < 5001));
                index = cellIndex;
            }
            return array;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Only IOException from close is swallowed. Runtime exceptions still propagate, and a null
     * argument does nothing.
     */
    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * Each pair of characters makes one byte, with the first character as the high nibble: "1f"
     * gives 0x1F, i.e. 31. Digit checks are left to HexDigits.digitValue.
     * An odd-length string goes to Failures.illegalArgument, and null is returned if that call
     * comes back.
     */
    public static ByteStringValue hexToBytes(String hex) {
        int i = hex.length();
        if (i % 2 == 0) {
            byte[] bytes = new byte[i / 2];
            for (int j = 0; j < bytes.length; j++) {
                int k = j * 2;
                bytes[j] = (byte) (HexDigits.digitValue(hex.charAt(k + 1)) + (HexDigits.digitValue(hex.charAt(k)) << 4));
            }
            return new ByteStringValue(bytes);
        }
        Failures.illegalArgument("Unexpected hex string: " + hex);
        return null;
    }

    /**
     * The source string is kept in utf8 next to its UTF-8 bytes.
     */
    public static ByteStringValue stringToBytes(String text) {
        ByteStringValue result = new ByteStringValue(text.getBytes(CharsetConstants.UTF_8));
        result.utf8 = text;
        return result;
    }
    /**
     * For each APK in getApkPaths order, tries up to five times to open it, retrying only on
     * IOException. It then looks for lib/<abi>/<libraryName> for each ABI in array order, so the
     * first ABI listed that has the entry wins. On a match, the Holder carries the still-open
     * ZipFile and its entry, and the caller must close that ZipFile. An APK with no match is
     * closed, and null means no APK matched.
     */
    public static Holder findNativeLibrary(Context context, String[] abis, String libraryName, LoaderLog log) {
        for (String apkPath : getApkPaths(context)) {
            ZipFile zipFile = null;
            int attempt = 0;
            while (true) {
                int next = attempt + 1;
                if (attempt >= 5)
                    break;
                try {
                    zipFile = new ZipFile(new File(apkPath), ZipFile.OPEN_READ);
                } catch (IOException iOException) {
                    attempt = next;
                    continue;
                }
                break;
            }
            if (zipFile != null) {
                // The ABI scan runs up to five passes over the same opened file before the APK is
                // given up.
                int pass = 0;
                while (true) {
                    int next = pass + 1;
                    if (pass >= 5)
                        break;
                    int abiCount = abis.length;
                    for (int index = 0; index < abiCount; index++) {
                        ZipEntry zipEntry;
                        String abi = abis[index];
                        Object[] logArgs = new Object[2];
                        // Entry names are built with File.separatorChar, so they only match zip
                        // entry names that use that same separator.
                        String entryName = "lib" + File.separatorChar + abi + File.separatorChar + libraryName;
                        logArgs[0] = entryName;
                        logArgs[1] = apkPath;
                        log.log("Looking for %s in APK %s...", logArgs);
                        if ((zipEntry = zipFile.getEntry(entryName)) != null) {
                            Holder result = new Holder(0, false);
                            result.first = zipFile;
                            result.second = zipEntry;
                            return result;
                        }
                    }
                    pass = next;
                }
                try {
                    zipFile.close();
                } catch (IOException iOException) {}
            }
        }
        return null;
    }

    /**
     * Returns the distinct directory names under lib/ that hold an entry matching libraryName,
     * across all APKs; lib/arm64-v8a/<name> yields "arm64-v8a". The result order is unspecified,
     * and an APK that cannot be opened is skipped.
     */
    public static String[] listNativeLibraries(Context context, String libraryName) {
        // The backslash placed before the separator escapes it inside the character class. The
        // capture group therefore takes exactly one path component between lib and libraryName.
        String regex = "lib" + File.separatorChar + "([^\\" + File.separatorChar + "]*)" + File.separatorChar + libraryName;
        Pattern pattern = Pattern.compile(regex);
        HashSet<String> set = new HashSet<>();
        for (String apkPath : getApkPaths(context)) {
            ZipFile zipFile;
            try {
                zipFile = new ZipFile(new File(apkPath), ZipFile.OPEN_READ);
            } catch (IOException iOException) {
                continue;
            }
            Enumeration<? extends ZipEntry> entries = zipFile.entries();
            while (entries.hasMoreElements()) {
                Matcher matcher = pattern.matcher(entries.nextElement().getName());
                if (matcher.matches())
                    set.add(matcher.group(1));
            }
            try {
                zipFile.close();
            } catch (IOException iOException) {}
        }
        return set.toArray(new String[set.size()]);
    }

    /**
     * Returns false, ignoring case, for the eight connection-level header names listed, and true
     * for any other name.
     */
    public static boolean isEndToEndHeader(String header) {
        return (
                (!"Connection".equalsIgnoreCase(header)) &&
                        (!"Keep-Alive".equalsIgnoreCase(header)) &&
                        (!"Proxy-Authenticate".equalsIgnoreCase(header)) &&
                        (!"Proxy-Authorization".equalsIgnoreCase(header)) &&
                        (!"TE".equalsIgnoreCase(header)) &&
                        (!"Trailers".equalsIgnoreCase(header)) &&
                        (!"Transfer-Encoding".equalsIgnoreCase(header)) &&
                        (!"Upgrade".equalsIgnoreCase(header))
        );
    }
    /**
     * Builds one battery JSON record. Values outside their plausible ranges become JSONObject.NULL
     * rather than being dropped. The current is written twice, as current_ma and raw_current_ma.
     * Any JSONException is rethrown unchecked.
     */
    public static JSONObject buildBatteryJson(
            String protocol,
            int voltageMv,
            int currentMa,
            Double socPct,
            JSONArray cells,
            JSONArray temperatures,
            Boolean chargingFlag,
            Double totalCapacityAh,
            Double remainingCapacityAh,
            JSONArray protectionCodes,
            Boolean chargeMos,
            Boolean dischargeMos,
            boolean balanceActive,
            int defaultsMask) {
        try {
            // Set bits in defaultsMask mark parameters that fall back to their defaults.
            chargingFlag = (defaultsMask & 0x40) != 0 ? null : chargingFlag;
            // Once totalCapacityAh is cleared here, the remaining-capacity check below no longer
            // compares against a total.
            totalCapacityAh = (defaultsMask & 0x80) != 0 ? null : totalCapacityAh;

            // A TRUE charging flag wins. Otherwise, below -500 mA means discharging, -500 to 500
            // inclusive means idle, and anything above 500 mA with no charging flag means
            // "unknown". For example, 800 mA with a null flag gives "unknown".
            String state = Equality.areEqual(chargingFlag, Boolean.TRUE) ? "charging" : (
                    currentMa < -500 ? "discharging" :
                            (Math.abs(currentMa) <= 500 ? "idle" : "unknown")
            );
            double soc = socPct.doubleValue();
            // The Math.abs test is false for NaN and the infinities, so those values and anything
            // outside 0 to 100 are written as null.
            Object validSoc = Math.abs(soc) <= Double.MAX_VALUE &&
                    0.0 <= soc &&
                    soc <= 100.0 ? socPct : null;
            Object validTotal = totalCapacityAh != null && totalCapacityAh > 0.0 && totalCapacityAh <= 1000.0
                    ? totalCapacityAh : null;
            double remaining = remainingCapacityAh.doubleValue();
            // The bound here uses the raw totalCapacityAh, not validTotal. A total of 50 Ah with
            // 60 Ah remaining writes null, and a total of 2000 Ah writes a null total but still
            // bounds the remaining capacity.
            Object validRemaining = 0.0 <= remaining && remaining <= 1000.0
                    && (totalCapacityAh == null || remaining <= totalCapacityAh) ? remainingCapacityAh : null;
            JSONArray codes;
            // The list is capped at 32 entries. With 40 codes, the first 31 are kept and the
            // marker string takes the 32nd slot.
            if (protectionCodes.length() <= 32) {
                codes = protectionCodes;
            } else {
                codes = new JSONArray();
                for (int codeIndex = 0; codeIndex < 31; codeIndex++) {
                    codes.put(protectionCodes.getString(codeIndex));
                }
                codes.put("additional_unmapped_protection_bits");
            }
            // True only when there are 1 to 64 cells and each one has "valid" set to true. A
            // missing "valid" key counts as false through optBoolean.
            boolean cellsComplete = false;
            int cellCount = cells.length();
            if (1 <= cellCount && cellCount < 65) {
                cellsComplete = true;
                for (int rangeIndex = 0; rangeIndex < cells.length(); rangeIndex++) {
                    if (!cells.getJSONObject(rangeIndex).optBoolean("valid")) {
                        cellsComplete = false;
                        break;
                    }
                }
            }
            JSONObject battery = new JSONObject()
                    .put("protocol_id", protocol)
                    .put("pack_voltage_mv", voltageMv)
                    .put("current_ma", currentMa)
                    .put("raw_current_ma", currentMa)
                    .put("current_direction_known", true)
                    .put("soc_pct", validSoc == null ? JSONObject.NULL : validSoc)
                    .put("soh_pct", JSONObject.NULL)
                    .put("state", state)
                    .put("charging_flag", chargingFlag == null ? JSONObject.NULL : chargingFlag)
                    .put("total_capacity_ah", validTotal == null ? JSONObject.NULL : validTotal)
                    .put("remaining_capacity_ah", validRemaining != null ? validRemaining : JSONObject.NULL)
                    .put("cells", cells)
                    .put("temperatures", temperatures)
                    .put("protection_codes", codes)
                    .put(
                            "switches",
                            new JSONObject()
                                    .put("charge_mos", chargeMos)
                                    .put("discharge_mos", dischargeMos)
                    )
                    .put(
                            "balance",
                            new JSONObject().put(
                                    "active",
                                    balanceActive
                            )
                    )
                    .put("quality",
                            new JSONObject().put("frame_valid", true).put("cells_complete", cellsComplete)
                    );
            return battery;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Parses the whole stream, turning a parse failure into DataCorruptionException. Each stored
     * value case is then mapped back to its boxed Java type. The entries end up in a new
     * MutablePreferenceMap built over a LinkedHashMap copy, so iteration follows the order in
     * which the parsed map yielded them. Every Throwable is rethrown unchanged through
     * sneakyThrow.
     */
    public static MutablePreferenceMap readPreferences(FileInputStream fileInputStream) {
        try {
            PreferenceMapMessage message;
            try {
                message = PreferenceMapMessage.parseFrom(fileInputStream);
            } catch (InvalidProtoException e) {
                throw new DataCorruptionException("Unable to parse preferences proto.", e);
            }
            MutablePreferenceMap prefs = new MutablePreferenceMap(false);
            prefs.checkNotFrozen();
            for (Map.Entry<String, PreferenceValue> entry : message.getPreferences().entrySet()) {
                String name = entry.getKey();
                PreferenceValue value = entry.getValue();
                int valueCase = value.getValueCase();
                // Case 0 goes straight to -1. Any other case goes through
                // ValueCaseMapping.ordinalMap, and those mapped numbers select the branches below.
                switch (valueCase == 0 ? -1 : ValueCaseMapping.ordinalMap[RuntimeHelpers.ordinal(valueCase)]) {
                    case -1:
                        throw new DataCorruptionException("Value case is null.", null);
                    case 1:
                        prefs.set(new PreferenceKey(name), value.getBoolean());
                        break;
                    case 2:
                        prefs.set(new PreferenceKey(name), value.getFloat());
                        break;
                    case 3:
                        prefs.set(new PreferenceKey(name), value.getDouble());
                        break;
                    case 4:
                        prefs.set(new PreferenceKey(name), value.getInteger());
                        break;
                    case 5:
                        prefs.set(new PreferenceKey(name), value.getLong());
                        break;
                    case 6: {
                        PreferenceKey key = new PreferenceKey(name);
                        String stringValue = value.getString();
                        // A null string throws NullPointerException before it reaches prefs.
                        Objects.requireNonNull(stringValue);
                        prefs.set(key, stringValue);
                        break;
                    }
                    case 7: {
                        PreferenceKey key = new PreferenceKey(name);
                        ProtoStringList strings = value.getStringSet().getStrings();
                        Objects.requireNonNull(strings);
                        prefs.set(key, CollectionConversions.toSet(strings));
                        break;
                    }
                    case 8: {
                        PreferenceKey key = new PreferenceKey(name);
                        ProtoByteString bytes = value.getBytes();
                        int size = bytes.size();
                        byte[] b;
                        // An empty value reuses the shared empty array constant instead of
                        // allocating a new one.
                        if (size == 0) {
                            b = ProtoConstants.EMPTY_BYTE_ARRAY;
                        } else {
                            b = new byte[size];
                            bytes.copyTo(b, size);
                        }
                        prefs.set(key, b);
                        break;
                    }
                    case 9:
                        throw new DataCorruptionException("Value not set.", null);
                    default:
                        throw new NoMatchingBranchException();
                }
            }
            return new MutablePreferenceMap(new LinkedHashMap<>(prefs.asMap()), true);
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Puts the base APK first, followed by any split APKs in their listed order. With two splits
     * the result has three paths, and with none it holds only sourceDir.
     */
    public static String[] getApkPaths(Context context) {
        ApplicationInfo applicationInfo = context.getApplicationInfo();
        String[] paths = null;
        String[] splits = applicationInfo.splitSourceDirs;
        if (splits != null && splits.length != 0) {
            paths = new String[splits.length + 1];
            paths[0] = applicationInfo.sourceDir;
            System.arraycopy(splits, 0, paths, 1, splits.length);
            return paths;
        }
        paths = new String[1];
        paths[0] = applicationInfo.sourceDir;
        return paths;
    }

    @Override
    public boolean matchesSocket(SSLSocket socket) {
        // Matches sockets only by the package prefix of their runtime class name.
        return StringSupport.startsWith(socket.getClass().getName(), "com.google.android.gms.org.conscrypt.", false);
    }

    @Override
    public TlsSocketAdapter createAdapter(SSLSocket socket) throws NoSuchMethodException {
        Class<?> clazz = socket.getClass();
        while (true) {
            if (!clazz.getSimpleName().equals("OpenSSLSocketImpl")) {
                clazz = clazz.getSuperclass();
                if (clazz != null)
                    continue;
                throw new AssertionError("No OpenSSLSocketImpl superclass of socket of type " + socket.getClass());
            }
            return new OpenSslSocketAdapter(clazz);
        }
    }

    @Override
    public ByteBuffer encodeSuccessEnvelope(Object result) {
        JSONArray jSONArray = new JSONArray().put(JsonValues.wrap(result));
        Object wrapped = JsonValues.wrap(jSONArray);
        if (wrapped instanceof String) {
            return AsciiCodec.encode(JSONObject.quote((String) wrapped));
        }
        return AsciiCodec.encode(wrapped.toString());
    }

    @Override
    public ByteBuffer encodeErrorEnvelope(String code, String message) {
        JSONArray jSONArray = (new JSONArray()).put("error").put(JsonValues.wrap(code)).put(JSONObject.NULL).put(JsonValues.wrap(message));
        Object wrapped = JsonValues.wrap(jSONArray);
        if (wrapped instanceof String) {
            return AsciiCodec.encode(JSONObject.quote((String) wrapped));
        }
        return AsciiCodec.encode(wrapped.toString());
    }

    @Override
    public ByteBuffer encodeDetailedErrorEnvelope(String code, String message, Object details) {
        JSONArray jSONArray = (new JSONArray()).put(code).put(JsonValues.wrap(message)).put(JsonValues.wrap(details));
        Object wrapped = JsonValues.wrap(jSONArray);
        if (wrapped instanceof String) {
            return AsciiCodec.encode(JSONObject.quote((String) wrapped));
        }
        return AsciiCodec.encode(wrapped.toString());
    }

    @Override
    public ByteBuffer encodeMethodCall(Holder call) {
        try {
            JSONObject jSONObject = new JSONObject();
            jSONObject.put("method", (String) call.first);
            jSONObject.put("args", JsonValues.wrap(call.second));
            Object wrapped = JsonValues.wrap(jSONObject);
            if (wrapped instanceof String) {
                return AsciiCodec.encode(JSONObject.quote((String) wrapped));
            }
            return AsciiCodec.encode(wrapped.toString());
        } catch (JSONException jSONException) {
            throw new IllegalArgumentException("Invalid JSON", jSONException);
        }
    }

    @Override
    public Holder decodeMethodCall(ByteBuffer message) {
        try {
            Object object;
            if (message == null) {
                object = null;
            } else {
                JSONTokener jSONTokener = new JSONTokener(AsciiCodec.decode(message));
                object = jSONTokener.nextValue();
                if (jSONTokener.more())
                    throw new IllegalArgumentException("Invalid JSON");
            }

            if (object instanceof JSONObject) {
                JSONObject jSONObject = (JSONObject) object;
                Object method = jSONObject.get("method");
                Object args = jSONObject.opt("args");
                if (args == JSONObject.NULL)
                    args = null;
                if (method instanceof String)
                    return new Holder(method, args, 13, false);
            }
            throw new IllegalArgumentException("Invalid method call: " + object);
        } catch (JSONException jSONException) {
            throw new IllegalArgumentException("Invalid JSON", jSONException);
        }
    }

    @Override
    public Object decodeEnvelope(ByteBuffer envelope) {
        try {
            JSONTokener jSONTokener = new JSONTokener(AsciiCodec.decode(envelope));
            Object object = jSONTokener.nextValue();
            if (jSONTokener.more())
                throw new IllegalArgumentException("Invalid JSON");
            if (object instanceof JSONArray) {
                JSONArray jSONArray = (JSONArray) object;
                Object details = null;
                if (jSONArray.length() == 1) {
                    Object value = jSONArray.opt(0);
                    if (value == JSONObject.NULL) {
                        return null;
                    }
                    return value;
                }
                if (jSONArray.length() == 3) {
                    Object code = jSONArray.get(0);
                    Object message = jSONArray.opt(1);
                    if (message == JSONObject.NULL) {
                        message = null;
                    }
                    Object rawDetails = jSONArray.opt(2);
                    if (rawDetails != JSONObject.NULL)
                        details = rawDetails;
                    if (code instanceof String && (message == null || message instanceof String))
                        throw new CallFailedException((String) code, (String) message, details);
                }
            }
            throw new IllegalArgumentException("Invalid envelope: " + object);
        } catch (JSONException jSONException) {
            throw new IllegalArgumentException("Invalid JSON", jSONException);
        }
    }

    @Override
    public void onMethodCall(Holder call, CallResult result) {
        result.success(null);
    }

    @Override
    public void onMessage(ByteBuffer message, MessageReply reply) {
        AsciiCodec.decode(message);
    }

    public void populateNodeInfo(AccessibilityNodeInfo info, NodeInfoWrapper wrapper) {
    }

    /**
     * Synchronized so that the lookup, the fallback and the insert happen as one step. A miss
     * tries the same name with the other prefix: "TLS_X" looks up "SSL_X" and the reverse. If that
     * also fails, a new suite is made. Either way, the result is cached under the requested name,
     * so the next call finds it directly.
     */
    public synchronized TlsCipherSuite cipherSuiteFor(String cipherSuite) {
        LinkedHashMap<String, TlsCipherSuite> suites = TlsCipherSuite.byJavaName;
        TlsCipherSuite toCipherSuite = suites.get(cipherSuite);
        if (toCipherSuite == null) {
            // Fall back to the same suite registered under the other protocol prefix.
            toCipherSuite = suites.get(StringSupport.startsWith(cipherSuite, "TLS_", false) ? "SSL_".concat(cipherSuite.substring(4))
                    : StringSupport.startsWith(cipherSuite, "SSL_", false) ? "TLS_".concat(cipherSuite.substring(4)) : cipherSuite);
            if (toCipherSuite == null) {
                toCipherSuite = new TlsCipherSuite(cipherSuite);
            }
            suites.put(cipherSuite, toCipherSuite);
        }
        return toCipherSuite;
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The unchecked cast to T is erased, so the original Throwable is thrown unchanged. The
        // RuntimeException return type only lets callers write "throw sneakyThrow(...)".
        throw (T) thrown;
    }
}
