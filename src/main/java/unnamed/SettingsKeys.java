/*
 * Fetches the settings AES key from the Android keystore, generating it and storing it under a
 * fixed alias on the first call.
 */
package unnamed;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import java.security.KeyStore;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

/** The AES key that encrypts the stored settings, kept in the Android keystore. */
public final class SettingsKeys {
    private static final String ALIAS = "gateway_settings";

    private SettingsKeys() {}

    /** Returns the key, creating it on first use. */
    public static synchronized SecretKey secretKey() throws Exception {
        // The method is synchronized, so two first callers cannot both generate a key under the
        // alias.
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        // The keystore must be loaded before any lookup, and Android's keystore needs no stream.
        store.load(null);
        // Android keystore keys have no password, so null is passed.
        if (store.getKey(ALIAS, null) instanceof SecretKey key) return key;
        KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        // GCM without padding and with randomized encryption required, so ciphers using this key
        // must let the keystore choose the IV when encrypting.
        generator.init(new KeyGenParameterSpec.Builder(ALIAS, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setRandomizedEncryptionRequired(true)
                .build());
        return generator.generateKey();
    }
}
