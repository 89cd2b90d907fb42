// Stand-in for com.SafetyFile.FDCDocument, the native distribution-file library: fileRebirth
// restores an encrypted body file in place with the DemoTool stand-in's cipher (AES/CBC keyed by
// SHA-256 of the auth data).
package com.SafetyFile;

import com.android.volley.demo.DemoTool;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Arrays;

import javax.crypto.Cipher;

public class FDCDocument {

    private final String bodyPath;

    public FDCDocument(String bodyPath) {
        this.bodyPath = bodyPath;
    }

    /**
     * Decrypts the body file in place with the first len bytes of auth as the key. Returns 0 on
     * success, 1 when the file can't be read or written, 2 when it does not decrypt with that key.
     */
    public int fileRebirth(byte[] auth, int len) {
        File body = new File(bodyPath);
        byte[] plain;
        try {
            byte[] data = Files.readAllBytes(body.toPath());
            plain = DemoTool.crypt(Cipher.DECRYPT_MODE, Arrays.copyOf(auth, len), data);
        } catch (IOException e) {
            return 1;
        } catch (IllegalArgumentException e) {
            return 2;
        }
        try (OutputStream out = new FileOutputStream(body)) {
            out.write(plain);
        } catch (IOException e) {
            return 1;
        }
        return 0;
    }

    public void freeFildcrypt() {
    }
}
