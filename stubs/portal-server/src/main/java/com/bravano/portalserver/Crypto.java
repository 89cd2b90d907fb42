/*
 * Stands in for the portal's backend: the server side of the DemoTool stand-in's crypto
 * (stubs/sdk/com/android/volley/demo/DemoTool.java): the signature is the lowercase hex SHA-256 of the parts joined with
 * "|"; the cipher is AES/CBC/PKCS5Padding whose key and IV are the two halves of SHA-256 of the
 * key string, with Base64 (standard, no line breaks) for texts.
 */
package com.bravano.portalserver;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class Crypto {

    /** DemoTool.socialEQuinn() */
    public static final String QUINN = "vvportal-app-secret";
    /** DemoTool.socialEVayne() */
    public static final String VAYNE = "vvportal-account-secret";
    /** DemoTool.socialETeemo() */
    public static final String TEEMO = "android";
    /** DemoTool.socialEMissFortune() / socialEAshe(): the encrypted mode. */
    public static final String ENCRYPTED_MODE = "2";

    private Crypto() {
    }

    public static byte[] sha256(byte[] data) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(data);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    public static String hex(byte[] data) {
        StringBuilder sb = new StringBuilder();
        for (byte b : data) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }

    public static String digestHex(String algorithm, String text) {
        try {
            return hex(MessageDigest.getInstance(algorithm).digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** DemoTool.socialESona: hex SHA-256 of the parts joined with "|", null as "". */
    public static String sign(String... parts) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < parts.length; i++) {
            if (i > 0) {
                sb.append('|');
            }
            if (parts[i] != null) {
                sb.append(parts[i]);
            }
        }
        return hex(sha256(sb.toString().getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * The request key (ApiRequestBuilder.buildSignature): Sona of X-TOKEN, X-NO, Quinn, X-TS,
     * X-APPID, X-UID, Teemo, "2", X-MARKET.
     */
    public static String requestKey(String token, String no, String ts, String appId, String uid, String market) {
        return sign(token, no, QUINN, ts, appId, uid, TEEMO, "2", market);
    }

    private static byte[] aes(int mode, String key, byte[] data) {
        try {
            byte[] h = sha256((key == null ? "" : key).getBytes(StandardCharsets.UTF_8));
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(mode, new SecretKeySpec(Arrays.copyOfRange(h, 0, 16), "AES"),
                    new IvParameterSpec(Arrays.copyOfRange(h, 16, 32)));
            return cipher.doFinal(data);
        } catch (GeneralSecurityException e) {
            throw new IllegalArgumentException("cipher failed: " + e.getMessage(), e);
        }
    }

    public static byte[] encryptBytes(String key, byte[] plain) {
        return aes(Cipher.ENCRYPT_MODE, key, plain);
    }

    public static byte[] decryptBytes(String key, byte[] encrypted) {
        return aes(Cipher.DECRYPT_MODE, key, encrypted);
    }

    /** DemoTool.socialECaitlyn: Base64 of the encrypted UTF-8 text. */
    public static String encrypt(String key, String text) {
        return Base64.getEncoder().encodeToString(encryptBytes(key, text.getBytes(StandardCharsets.UTF_8)));
    }

    /** DemoTool.socialEJinx: the inverse of encrypt. */
    public static String decrypt(String key, String base64) {
        byte[] data = Base64.getDecoder().decode(base64.trim());
        return new String(decryptBytes(key, data), StandardCharsets.UTF_8);
    }
}
