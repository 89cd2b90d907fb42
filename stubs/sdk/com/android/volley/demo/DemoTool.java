// Stand-in for com.android.volley.demo.DemoTool, the maker's closed security library (not part of
// Volley). Signing is SHA-256 over the joined parts, socialECaitlyn/socialEJinx are AES/CBC and its
// inverse keyed by the key they are given (the portal server stand-in's Crypto does the same), the
// identity is kept in the app's preferences, and the init calls do nothing. socialEIrelia decodes
// nothing.
package com.android.volley.demo;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class DemoTool {

    /** The app's own preferences file (AppPrefs uses the same one). */
    private static final String PREFS_NAME = "com.bravano.vvportal";
    private static final String KEY_USER_ID = "demo_tool_user_id";
    private static final String KEY_TOKEN = "demo_tool_token";
    private static final String KEY_VERSION = "demo_tool_version";

    private DemoTool() {
    }

    /**
     * Lowercase hex SHA-256 (UTF-8) of the parts joined with "|"; a null part counts as "".
     */
    public static String socialESona(String[] parts) {
        StringBuilder joined = new StringBuilder();
        for (int i = 0; i < parts.length; i++) {
            if (i > 0) {
                joined.append('|');
            }
            if (parts[i] != null) {
                joined.append(parts[i]);
            }
        }
        byte[] hash = sha256(joined.toString().getBytes(StandardCharsets.UTF_8));
        StringBuilder hex = new StringBuilder(hash.length * 2);
        for (byte b : hash) {
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString();
    }

    /**
     * Base64 (no line breaks) of AES/CBC/PKCS5Padding over the UTF-8 text; the key and IV are the
     * two halves of SHA-256(key).
     */
    public static String socialECaitlyn(String key, String text) {
        byte[] data = crypt(Cipher.ENCRYPT_MODE, key.getBytes(StandardCharsets.UTF_8),
                text.getBytes(StandardCharsets.UTF_8));
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }

    /**
     * The inverse of socialECaitlyn: the UTF-8 text of the decrypted Base64 data.
     */
    public static String socialEJinx(String key, String base64) {
        byte[] data = crypt(Cipher.DECRYPT_MODE, key.getBytes(StandardCharsets.UTF_8),
                Base64.decode(base64, Base64.DEFAULT));
        return new String(data, StandardCharsets.UTF_8);
    }

    /**
     * AES/CBC/PKCS5Padding with key = SHA-256(keyBytes)[0..16) and IV = SHA-256(keyBytes)[16..32).
     * The file stand-ins in com.SafetyFile use the same cipher.
     */
    public static byte[] crypt(int mode, byte[] keyBytes, byte[] data) {
        byte[] hash = sha256(keyBytes);
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(mode, new SecretKeySpec(Arrays.copyOfRange(hash, 0, 16), "AES"),
                    new IvParameterSpec(Arrays.copyOfRange(hash, 16, 32)));
            return cipher.doFinal(data);
        } catch (GeneralSecurityException e) {
            throw new IllegalArgumentException("cipher failed", e);
        }
    }

    private static byte[] sha256(byte[] data) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(data);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public static String socialEQuinn() {
        return "vvportal-app-secret";
    }

    public static String socialEVayne() {
        return "vvportal-account-secret";
    }

    public static String socialETeemo() {
        return "android";
    }

    public static String socialESivir() {
        return "1";
    }

    public static String socialELux() {
        return "1";
    }

    public static String socialEMissFortune() {
        return "2";
    }

    public static String socialEAshe() {
        return "2";
    }

    public static String socialECassiopeia(Context context) {
        return context.getPackageName();
    }

    /**
     * The code hides its keys in int code arrays; this stand-in decodes none of them.
     */
    public static String socialEIrelia(int[] codes) {
        return "";
    }

    /**
     * Keeps the verified identity (user id, token and the timestamp of the check).
     */
    public static void socialERiven(Context context, String userId, String token, String timestamp) {
        prefs(context).edit()
                .putString(KEY_USER_ID, userId)
                .putString(KEY_TOKEN, token)
                .putString(KEY_VERSION, timestamp)
                .commit();
    }

    /**
     * Returns the kept identity as {userId, token, version}; "" for each value never kept.
     */
    public static String[] socialELeBlanc(Context context, boolean create) {
        SharedPreferences prefs = prefs(context);
        return new String[]{
                prefs.getString(KEY_USER_ID, ""),
                prefs.getString(KEY_TOKEN, ""),
                prefs.getString(KEY_VERSION, "")
        };
    }

    /**
     * Returns {version name, market}: the market is the store that installed the package, "" when
     * none did.
     */
    public static String[] getMarketData(int origin, Context context) {
        PackageManager pm = context.getPackageManager();
        String version = "";
        try {
            version = pm.getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        String installer = pm.getInstallerPackageName(context.getPackageName());
        return new String[]{version == null ? "" : version, installer == null ? "" : installer};
    }

    public static void socialEDee(Context context, String accessKey, String token, boolean force) {
    }

    public static void socialEJanna(Context context) {
    }

    public static void socialEKatarina(Runtime runtime) {
    }

    public static void socialEAkali(Context context) {
    }

    public static void socialEAnnie(Context context) {
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
