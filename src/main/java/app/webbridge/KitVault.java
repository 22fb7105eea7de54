/*
 * Encrypts and decrypts byte blobs with one AES-256 GCM key that is kept in the Android keystore
 * under ALIAS and created on first use. seal and open each look the key up on every call, so they
 * need no setup, and a blob opens only with the same key and aad it was sealed with.
 */
package app.webbridge;

import android.security.keystore.KeyGenParameterSpec;

import com.evrevik.browser.MainActivity;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

public final class KitVault {

    private static final String ALIAS = "egis_browser_kit_v1";

    public static final byte[] LABEL = "sample-kit-v1".getBytes(StandardCharsets.UTF_8);

    public final File kitFile;

    public KitVault(MainActivity host) {
        this.kitFile = new File(host.getFilesDir(), "kit.bin");
    }

    // Returns the AES key stored in the Android keystore, generating it on first use.
    public static SecretKey getOrCreateKey() throws IOException, InvalidAlgorithmParameterException, KeyStoreException,
            NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        // The AndroidKeyStore has to be loaded, with no stream, before getKey can be queried.
        keyStore.load(null);
        Key existing = keyStore.getKey(ALIAS, null);
        // A missing alias yields null, which fails instanceof and falls through to key generation.
        if (existing instanceof SecretKey) {
            return (SecretKey) existing;
        }
        KeyGenerator generator = KeyGenerator.getInstance("AES", "AndroidKeyStore");
        // 3 = PURPOSE_ENCRYPT | PURPOSE_DECRYPT
        generator.init(new KeyGenParameterSpec.Builder(ALIAS, 3).setBlockModes("GCM")
                .setEncryptionPaddings("NoPadding").setKeySize(256).setUserAuthenticationRequired(false)
                .setRandomizedEncryptionRequired(true).build());
        return generator.generateKey();
    }

    // AES-GCM with the keystore key, laid out as kit.bin is: IV length byte, IV, ciphertext and tag.
    public static byte[] seal(byte[] plain, byte[] aad) throws GeneralSecurityException, IOException {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, getOrCreateKey());
        cipher.updateAAD(aad);
        // Randomized encryption is required, so the cipher chooses its own IV, which is read back
        // here after init instead of being supplied.
        byte[] iv = cipher.getIV();
        byte[] ciphertext = cipher.doFinal(plain);
        // For a 12-byte IV and a 5-byte plaintext with a 16-byte tag, doFinal returns 21 bytes, so
        // out holds 1 + 12 + 21 = 34 bytes.
        byte[] out = new byte[1 + iv.length + ciphertext.length];
        out[0] = (byte) iv.length;
        System.arraycopy(iv, 0, out, 1, iv.length);
        System.arraycopy(ciphertext, 0, out, 1 + iv.length, ciphertext.length);
        return out;
    }

    // Reverses seal; a wrong key, aad or blob throws.
    public static byte[] open(byte[] sealed, byte[] aad) throws GeneralSecurityException, IOException {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // The IV is read in place from offset 1 with length sealed[0], and a 128-bit tag is
        // expected.
        cipher.init(Cipher.DECRYPT_MODE, getOrCreateKey(), new GCMParameterSpec(128, sealed, 1, sealed[0]));
        cipher.updateAAD(aad);
        // Ciphertext and tag start right after the IV: in the 34-byte example, that is offset 13
        // with length 21.
        return cipher.doFinal(sealed, 1 + sealed[0], sealed.length - 1 - sealed[0]);
    }

}
