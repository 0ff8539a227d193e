/*
 * Tests ProtocolCodec's helpers one group at a time. The groups are preference maps through the
 * protobuf wire format, JSON method calls and result envelopes, cipher suite lookup across the
 * SSL_ and TLS_ prefixes, HTTP and byte helpers, native library lookup inside APK zip files,
 * socket adapters, continuation resume, and the battery sample JSON builder. Most tests pass
 * crafted input and check both the normal result and the exception raised by malformed input. The
 * codec field is the shared INSTANCE_0; other tests build their own instances from a number or a
 * CodecConfig.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.SSLContext;
import javax.net.ssl.HandshakeCompletedListener;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ProtocolCodecTest {
    private final ProtocolCodec codec = ProtocolCodec.INSTANCE_0;

    /**
     * Each byte passes through an OutputTarget into a buffer, so the test sees exactly what
     * writePreferences produced.
     */
    private static byte[] write(Map<PreferenceKey, Object> values) throws Exception {
        var bytes = new ByteArrayOutputStream();
        ProtocolCodec.writePreferences(new MutablePreferenceMap(values, false), new OutputTarget() {
            @Override
            public void write(int value) {
                bytes.write(value);
            }
        });
        return bytes.toByteArray();
    }

    private static Map<PreferenceKey, Object> read(byte[] bytes) throws Exception {
        File file = File.createTempFile("prefs", ".pb");
        Files.write(file.toPath(), bytes);
        try (var input = new FileInputStream(file)) {
            return ProtocolCodec.readPreferences(input).asMap();
        }
    }

    @Test
    public void preferencesRoundTripInTheProtobufWireFormat() throws Exception {
        Map<PreferenceKey, Object> values = new LinkedHashMap<>();
        values.put(new PreferenceKey("on"), true);
        values.put(new PreferenceKey("ratio"), 0.5f);
        values.put(new PreferenceKey("precise"), -2.25);
        values.put(new PreferenceKey("count"), -7);
        // 1L << 40 (1,099,511,627,776) is outside int range, so it must round-trip as a Long.
        values.put(new PreferenceKey("big"), 1L << 40);
        // A non-ASCII string checks that multi-byte UTF-8 text keeps its length and content.
        values.put(new PreferenceKey("name"), "电池");
        values.put(new PreferenceKey("tags"), Set.of("a", "b"));
        values.put(new PreferenceKey("blob"), new byte[] {1, 2, 3});
        values.put(new PreferenceKey("empty"), new byte[0]);
        // Four hundred more string entries check that a large map survives intact.
        for (int index = 0; index < 400; index++) values.put(new PreferenceKey("k" + index), "value " + index);
        byte[] bytes = write(values);
        // The first entry: field 1, then the entry's key "on" and its Value { boolean = 1 }.
        assertArrayEquals(new byte[] {0x0A, 0x08, 0x0A, 0x02, 'o', 'n', 0x12, 0x02, 0x08, 0x01}, Arrays.copyOf(bytes, 10));
        var back = read(bytes);
        // Equal sizes show that no entry was lost or merged while reading.
        assertEquals(values.size(), back.size());
        // Lookups use the original key objects against keys created by the reader, so
        // PreferenceKey must compare by name.
        for (var entry : values.entrySet()) {
            // Byte arrays use identity in equals, so they need assertArrayEquals; all other
            // values, the Set included, compare by value.
            if (entry.getValue() instanceof byte[] expected) assertArrayEquals(expected, (byte[]) back.get(entry.getKey()));
            else assertEquals(entry.getValue(), back.get(entry.getKey()));
        }
        // -7 must come back as an Integer, not widened to Long, so int and long preferences keep
        // distinct types.
        assertEquals(Integer.class, back.get(new PreferenceKey("count")).getClass());

        // A value of a type the serializer has no case for fails while writing, with the type's
        // class name in the message.
        var unsupported = assertThrows(IllegalStateException.class, () -> write(Map.of(new PreferenceKey("x"), new Object())));
        assertEquals("PreferencesSerializer does not support type: java.lang.Object", unsupported.getMessage());
        // Truncated or malformed input raises DataCorruptionException instead of returning a
        // partial map.
        assertThrows(DataCorruptionException.class, () -> read(new byte[] {0x0A, 0x05, 0x01}));
        assertThrows(DataCorruptionException.class, () -> read(new byte[] {0x0A, 0x02, 0x0A, 0x00}));
    }

    @Test
    public void methodCallsAndEnvelopesRoundTrip() throws Exception {
        // The decoded call gives the method name as first and the arguments as a JSON array in
        // second.
        var call = codec.decodeMethodCall(codec.encodeMethodCall(new Holder("status", List.of(1, "two"), 0, false)));
        assertEquals("status", call.first);
        assertEquals("[1,\"two\"]", call.second.toString());
        assertEquals("ok", codec.decodeEnvelope(codec.encodeSuccessEnvelope("ok")));
        // A null success result round-trips as null.
        assertNull(codec.decodeEnvelope(codec.encodeSuccessEnvelope(null)));
        // A detailed error envelope decodes into a CallFailedException carrying the code, the
        // message and the details as a JSONObject.
        var failed = assertThrows(CallFailedException.class,
                () -> codec.decodeEnvelope(codec.encodeDetailedErrorEnvelope("E1", "broken", Map.of("n", 1))));
        assertEquals("E1", failed.code);
        assertEquals("broken", failed.getMessage());
        assertEquals(1, ((JSONObject) failed.details).getInt("n"));
        assertEquals("Invalid JSON", assertThrows(IllegalArgumentException.class,
                () -> codec.decodeMethodCall(AsciiCodec.encode("{}{}"))).getMessage());
        // An error envelope without details does not decode into CallFailedException;
        // decodeEnvelope throws IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> codec.decodeEnvelope(codec.encodeErrorEnvelope("E", "m")));
        Object[] answered = {"unset"};
        // The "unset" marker becomes null, which shows the callback ran and answered with null.
        codec.onMethodCall(call, result -> answered[0] = result);
        assertNull(answered[0]);
        var message = AsciiCodec.encode("hello");
        codec.onMessage(message, new MessageReply() {});
        // onMessage consumes the whole buffer even with a reply that overrides nothing.
        assertFalse(message.hasRemaining());
    }

    @Test
    public void cipherSuitesAreFoundUnderEitherPrefixAndCached() throws Exception {
        // A suite registered under SSL_ is returned for the TLS_ spelling, and byJavaName then
        // holds the same object under the TLS_ name.
        var ssl = ProtocolCodec.registerCipherSuite(codec, "SSL_RSA_WITH_TEST");
        assertSame(ssl, codec.cipherSuiteFor("TLS_RSA_WITH_TEST"));
        assertSame(ssl, TlsCipherSuite.byJavaName.get("TLS_RSA_WITH_TEST"));
        // The reverse holds too: a TLS_ registration answers an SSL_ lookup.
        var tls = ProtocolCodec.registerCipherSuite(codec, "TLS_ECDHE_TEST");
        assertSame(tls, codec.cipherSuiteFor("SSL_ECDHE_TEST"));
        // An unknown name yields a new suite with that name, cached so the second lookup returns
        // the same instance.
        var fresh = codec.cipherSuiteFor("NEW_SUITE");
        assertEquals("NEW_SUITE", fresh.javaName);
        assertSame(fresh, codec.cipherSuiteFor("NEW_SUITE"));
    }

    @Test
    public void httpAndByteHelpers() throws Exception {
        var response = new NetworkResponse(ResponseBody.create("x", null));
        // unwrapNullable returns a response with a null body, and null for a null response.
        assertNull(ProtocolCodec.unwrapNullable(response).body);
        assertNull(ProtocolCodec.unwrapNullable(null));
        // transfer-encoding is a hop-by-hop header under HTTP rules, so it is not end-to-end;
        // Content-Type is.
        assertFalse(ProtocolCodec.isEndToEndHeader("transfer-encoding"));
        assertTrue(ProtocolCodec.isEndToEndHeader("Content-Type"));
        // Mixed-case hex parses; odd length and non-hex characters raise IllegalArgumentException.
        assertArrayEquals(new byte[] {0x1F, (byte) 0xA0}, ProtocolCodec.hexToBytes("1fA0").data);
        assertThrows(IllegalArgumentException.class, () -> ProtocolCodec.hexToBytes("abc"));
        assertThrows(IllegalArgumentException.class, () -> ProtocolCodec.hexToBytes("zz"));
        // The result keeps both the UTF-8 bytes (two for this character) and the original string.
        var text = ProtocolCodec.stringToBytes("é");
        assertArrayEquals(new byte[] {(byte) 0xC3, (byte) 0xA9}, text.data);
        assertEquals("é", text.utf8);
        byte[] ten = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9};
        // Copying 4 bytes from offset 8 of a 10-byte array finds only 8 and 9. The instance built
        // with 21 pads with two zeros, while the one built with 24 throws on the same overrun.
        assertArrayEquals(new byte[] {8, 9, 0, 0}, new ProtocolCodec(21).copyRange(ten, 8, 4));
        assertArrayEquals(new byte[] {2, 3}, new ProtocolCodec((CodecConfig) null).copyRange(ten, 2, 2));
        assertThrows(IndexOutOfBoundsException.class, () -> new ProtocolCodec(24).copyRange(ten, 8, 4));
        // closeQuietly accepts null and swallows an IOException thrown by close.
        ProtocolCodec.closeQuietly(null);
        ProtocolCodec.closeQuietly(() -> { throw new java.io.IOException("ignored"); });
    }

    @Test
    public void nativeLibrariesAreFoundInTheApks() throws Exception {
        // The base APK holds x86_64 and arm64-v8a, and the split holds armeabi-v7a.
        File base = apk("lib/x86_64/libbms.so", "lib/arm64-v8a/libbms.so"), split = apk("lib/armeabi-v7a/libbms.so");
        var info = RuntimeEnvironment.getApplication().getApplicationInfo();
        info.sourceDir = base.getPath();
        info.splitSourceDirs = new String[] {split.getPath()};
        var context = RuntimeEnvironment.getApplication();
        // The base APK comes first, then each split.
        assertArrayEquals(new String[] {base.getPath(), split.getPath()}, ProtocolCodec.getApkPaths(context));
        List<String> logged = new ArrayList<>();
        // Each APK is searched for every ABI in order before the next APK is tried. The base is
        // therefore checked for armeabi-v7a, misses, and matches arm64-v8a, even though the split
        // holds armeabi-v7a.
        var found = ProtocolCodec.findNativeLibrary(context, new String[] {"armeabi-v7a", "arm64-v8a"}, "libbms.so",
                (format, args) -> logged.add(String.format(format, args)));
        // The match is an open ZipFile with its entry, so the caller must close the ZipFile.
        try (var zip = (ZipFile) found.first) {
            assertEquals(base.getPath(), zip.getName());
            assertEquals("lib/arm64-v8a/libbms.so", ((ZipEntry) found.second).getName());
        }
        assertEquals("Looking for lib/armeabi-v7a/libbms.so in APK " + base.getPath() + "...", logged.get(0));
        // When none of the listed ABIs holds the library, the result is null.
        assertNull(ProtocolCodec.findNativeLibrary(context, new String[] {"mips"}, "libbms.so", (format, args) -> {}));
        // Collects the ABI of every APK entry holding the library; the result is sorted so the
        // comparison does not depend on the returned order.
        var abis = ProtocolCodec.listNativeLibraries(context, "libbms.so");
        Arrays.sort(abis);
        assertArrayEquals(new String[] {"arm64-v8a", "armeabi-v7a", "x86_64"}, abis);
    }

    private static File apk(String... entries) throws Exception {
        // Entries are left empty because the lookup only reads their names.
        File file = File.createTempFile("app", ".apk");
        try (var zip = new ZipOutputStream(new FileOutputStream(file))) {
            for (var entry : entries) {
                zip.putNextEntry(new ZipEntry(entry));
                zip.closeEntry();
            }
        }
        return file;
    }

    @Test
    public void socketsAreAdaptedThroughTheirOpenSslClass() throws Exception {
        var context = SSLContext.getInstance("TLS", "Conscrypt");
        context.init(null, null, null);
        var conscrypt = (SSLSocket) context.getSocketFactory().createSocket();
        // matchesSocket is false for this Conscrypt socket, yet createAdapter still builds an
        // OpenSslSocketAdapter bound to OpenSSLSocketImpl.
        assertFalse(codec.matchesSocket(conscrypt));
        assertEquals("OpenSSLSocketImpl", ((OpenSslSocketAdapter) codec.createAdapter(conscrypt)).socketClass.getSimpleName());
        // This socket extends SSLSocket directly, so createAdapter has no OpenSSL socket class to
        // bind and fails with AssertionError.
        var plain = new SSLSocket() {
            @Override public String[] getSupportedCipherSuites() { return null; }
            @Override public String[] getEnabledCipherSuites() { return null; }
            @Override public void setEnabledCipherSuites(String[] suites) {}
            @Override public String[] getSupportedProtocols() { return null; }
            @Override public String[] getEnabledProtocols() { return null; }
            @Override public void setEnabledProtocols(String[] protocols) {}
            @Override public SSLSession getSession() { return null; }
            @Override public void addHandshakeCompletedListener(HandshakeCompletedListener listener) {}
            @Override public void removeHandshakeCompletedListener(HandshakeCompletedListener listener) {}
            @Override public void startHandshake() {}
            @Override public void setUseClientMode(boolean mode) {}
            @Override public boolean getUseClientMode() { return true; }
            @Override public void setNeedClientAuth(boolean need) {}
            @Override public boolean getNeedClientAuth() { return false; }
            @Override public void setWantClientAuth(boolean want) {}
            @Override public boolean getWantClientAuth() { return false; }
            @Override public void setEnableSessionCreation(boolean flag) {}
            @Override public boolean getEnableSessionCreation() { return true; }
        };
        assertThrows(AssertionError.class, () -> codec.createAdapter(plain));
    }

    @Test
    public void resumeReentersTheTaskWithTheSignBitSet() {
        ResumeContinuation[] seen = {null};
        // The lambda gets the argument and the continuation itself; it records the continuation so
        // the test can show which one was passed.
        var continuation = new ResumeContinuation((argument, self) -> {
            seen[0] = (ResumeContinuation) self;
            return "resumed";
        }, null);
        // Label 3 before resume must become Integer.MIN_VALUE | 3 afterwards: the sign bit is set
        // and 3 stays in the low bits.
        continuation.label = 3;
        assertEquals("resumed", continuation.resume("value"));
        assertSame(continuation, seen[0]);
        assertEquals("value", continuation.result);
        assertEquals(Integer.MIN_VALUE | 3, continuation.label);
    }

    @Test
    public void batteryJsonRules() throws Exception {
        var cells = ProtocolCodec.cellVoltagesJson(new ArrayList<>(List.of(3300, 900)));
        var codes = new JSONArray();
        for (int index = 0; index < 40; index++) codes.put("code_" + index);
        // This call uses current 800, SOC 101.0, 40 protection codes, and several nullable
        // arguments left null.
        var sample = ProtocolCodec.buildBatteryJson("p", 13200, 800, 101.0, cells, new JSONArray(), null, 0.0, 5.0,
                codes, true, null, false, 0);
        assertEquals("unknown", sample.getString("state"));
        assertTrue(sample.isNull("soc_pct"));
        assertTrue(sample.isNull("total_capacity_ah"));
        assertTrue(sample.isNull("remaining_capacity_ah"));
        // Forty codes are capped at 32 entries, with the last position holding
        // additional_unmapped_protection_bits.
        assertEquals(32, sample.getJSONArray("protection_codes").length());
        assertEquals("additional_unmapped_protection_bits", sample.getJSONArray("protection_codes").getString(31));
        assertFalse(sample.getJSONObject("quality").getBoolean("cells_complete"));
        assertFalse(sample.getJSONObject("switches").has("discharge_mos"));
        // Current -2000 gives charging here, and SOC 50.0 is kept.
        var charging = ProtocolCodec.buildBatteryJson("p", 13200, -2000, 50.0, ProtocolCodec.cellVoltagesJson(
                new ArrayList<>(List.of(3300))), new JSONArray(), true, 100.0, 50.0, new JSONArray(), true, true, true, 0);
        assertEquals("charging", charging.getString("state"));
        assertEquals(50.0, charging.getDouble("soc_pct"), 0);
        assertTrue(charging.getJSONObject("quality").getBoolean("cells_complete"));
        // This differs from the charging call in pack voltage 0, the two-cell list and a last
        // argument of 0x40, and the state becomes discharging.
        assertEquals("discharging", ProtocolCodec.buildBatteryJson("p", 0, -2000, 50.0, cells, new JSONArray(), true, 100.0,
                50.0, new JSONArray(), true, true, true, 0x40).getString("state"));
        var sensors = new JSONArray();
        // Index 1 with true gives sensor id mos_1 and valid true; the second call, with false, is
        // marked not valid.
        ProtocolCodec.putTemperatureSensor(sensors, 1, 15000, true);
        ProtocolCodec.putTemperatureSensor(sensors, 2, 12001, false);
        assertEquals("mos_1", sensors.getJSONObject(0).getString("sensor_id"));
        assertTrue(sensors.getJSONObject(0).getBoolean("valid"));
        assertFalse(sensors.getJSONObject(1).getBoolean("valid"));
        // Each set bit below the given width of 3 is named prefix_bit_n, so 0b101 gives bits 0 and
        // 2.
        assertEquals("[\"alarm_bit_0\",\"alarm_bit_2\"]", ProtocolCodec.bitFlagNames(0b101, "alarm", 3).toString());
    }
}
