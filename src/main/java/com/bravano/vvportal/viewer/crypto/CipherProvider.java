package com.bravano.vvportal.viewer.crypto;

import android.os.Build;

import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

public class CipherProvider {
    private static AesStreamCipher cachedCipher = null;

    public static AesStreamCipher deriveCipher(String key) {
        SecureRandom sr = null;

        if (cachedCipher != null) {
            return cachedCipher;
        }

        byte[] seed = key.getBytes();
        KeyGenerator kgen = null;
        try {
            kgen = KeyGenerator.getInstance("AES");

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                // Android4.2及以上版本，使用以下方法生成密钥
                try {
                    sr = SecureRandom.getInstance("SHA1PRNG", "Crypto");
                } catch (NoSuchProviderException e) {
                    e.printStackTrace();
                }
            } else {
                // Android4.2以前版本，使用以下方法生成密钥
                sr = SecureRandom.getInstance("SHA1PRNG");
            }
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        sr.setSeed(seed);
        kgen.init(128, sr);

        SecretKey skey = kgen.generateKey();

        cachedCipher = new AesStreamCipher(skey, 1024);
        return cachedCipher;
    }
}
