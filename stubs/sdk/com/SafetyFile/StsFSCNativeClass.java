// Stand-in for com.SafetyFile.StsFSCNativeClass, the native media-file decrypter: the whole file is
// decrypted with the DemoTool stand-in's cipher (AES/CBC keyed by SHA-256 of the key string).
package com.SafetyFile;

import com.android.volley.demo.DemoTool;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.crypto.Cipher;

public class StsFSCNativeClass {

    /**
     * Decrypts the whole file src into dst. Returns 0 on success, 1 when a file can't be read or
     * written, 2 when src does not decrypt with key (dst is then not written). The range and flag
     * arguments are taken as the callers pass them (0, 0, true, true: the whole file).
     */
    public static int SimpleDeCryptByBigFile(String src, String dst, String key, int start, int length,
                                             boolean whole, boolean overwrite) {
        byte[] plain;
        try {
            byte[] data = Files.readAllBytes(new File(src).toPath());
            plain = DemoTool.crypt(Cipher.DECRYPT_MODE, key.getBytes(StandardCharsets.UTF_8), data);
        } catch (IOException e) {
            return 1;
        } catch (IllegalArgumentException e) {
            return 2;
        }
        File out = new File(dst);
        File dir = out.getParentFile();
        if (dir != null && !dir.exists()) {
            dir.mkdirs();
        }
        try (OutputStream os = new FileOutputStream(out)) {
            os.write(plain);
        } catch (IOException e) {
            out.delete();
            return 1;
        }
        return 0;
    }
}
