package com.bravano.vvportal.viewer.crypto;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HashMap;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public class CipherProvider {
    private static final HashMap<String, AesStreamCipher> cachedCiphers = new HashMap<>();

    /**
     * One cipher per key. The 128-bit AES key is the first half of the key text's SHA-256, so the
     * same key text always gives the same key: a page image encrypted now decrypts after a restart.
     */
    public static synchronized AesStreamCipher deriveCipher(String key) {
        AesStreamCipher cipher = cachedCiphers.get(key);
        if (cipher != null) {
            return cipher;
        }

        byte[] seed = key.getBytes();
        try {
            byte[] raw = Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest(seed), 16);
            SecretKey skey = new SecretKeySpec(raw, "AES");

            cipher = new AesStreamCipher(skey, 1024);
            cachedCiphers.put(key, cipher);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return cipher;
    }
}
