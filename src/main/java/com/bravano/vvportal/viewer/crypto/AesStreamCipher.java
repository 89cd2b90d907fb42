/*
 * Encrypts only the first 128 bytes of a stream with AES/ECB/PKCS5Padding and copies the rest
 * unchanged, and reverses this into an in-memory byte array. For example, a 1000-byte input
 * becomes a 144-byte encrypted head plus 872 plain bytes (1016 in total). Decrypting reads those
 * 144 bytes back to 128 and appends the 872. Both methods are synchronized because they share one
 * pair of Cipher objects. Both close the streams they are given. Exceptions are printed, not
 * thrown, so decryptBytes returns null on an I/O failure.
 */
package com.bravano.vvportal.viewer.crypto;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;

public class AesStreamCipher {

    private Cipher encryptor;

    private Cipher decryptor;

    private int blockSize;

    /**
     * One cipher is created per direction under the same key; initialization errors are only
     * printed.
     */
    public AesStreamCipher(SecretKey key, int blockSize) {
        this.blockSize = blockSize;
        try {
            encryptor = Cipher.getInstance("AES/ECB/PKCS5Padding");
            decryptor = Cipher.getInstance("AES/ECB/PKCS5Padding");

            encryptor.init(Cipher.ENCRYPT_MODE, key);
            decryptor.init(Cipher.DECRYPT_MODE, key);
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        }
    }

    public synchronized void encryptStream(InputStream in, OutputStream out) {
        try {
            byte[] head = new byte[128];

            // The head is always 128 bytes, zero-filled past a shorter input, so that its
            // encrypted form is always the 144 bytes that decryptBytes reads.
            readFully(in, head);

            InputStream headin = new ByteArrayInputStream(head);

            // 128 bytes is a multiple of AES's 16-byte block, so PKCS5 adds a full padding block
            // and the encrypted head is 144 bytes.
            CipherInputStream encryptor_IN = new CipherInputStream(headin, encryptor);

            byte[] buff = new byte[3 * 1024];

            int read = 0;

            while ((read = encryptor_IN.read(buff)) != -1) {
                out.write(buff, 0, read);
                out.flush();
            }
            // Everything after the head is written as plaintext.
            while ((read = in.read(buff)) != -1) {
                out.write(buff, 0, read);
                out.flush();
            }

            encryptor_IN.close();
            headin.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public synchronized byte[] decryptBytes(InputStream in) {
        ByteArrayOutputStream finalou = null;
        CipherInputStream decryptor_IN = null;
        byte[] bytesArr = null;
        try {
            finalou = new ByteArrayOutputStream();
            // the 128-byte head grows to 144 bytes once encrypted with padding
            byte[] buff2 = new byte[144];
            // readFully is used because a single read may return fewer bytes; headLen is below 144
            // only when the stream is shorter than that.
            int headLen = readFully(in, buff2);
            ByteArrayInputStream finalin = new ByteArrayInputStream(buff2, 0, headLen);

            decryptor_IN = new CipherInputStream(finalin, decryptor);
            finalou = new ByteArrayOutputStream();

            byte[] dbuff = new byte[5 * 1024];
            int dread;
            while ((dread = decryptor_IN.read(dbuff)) != -1) {
                finalou.write(dbuff, 0, dread);
                finalou.flush();
            }
            while ((dread = in.read(dbuff)) > 0) {
                finalou.write(dbuff, 0, dread);
                finalou.flush();
            }
            bytesArr = finalou.toByteArray();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (finalou != null) {
                try {
                    finalou.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (decryptor_IN != null) {
                try {
                    decryptor_IN.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return bytesArr;
    }

    /**
     * Reads until buf is full or the stream ends, and returns the count; for a 100-byte stream and
     * a 128-byte buf it returns 100.
     */
    private static int readFully(InputStream in, byte[] buf) throws IOException {
        int total = 0;
        int n;
        while (total < buf.length && (n = in.read(buf, total, buf.length - total)) != -1) {
            total += n;
        }
        return total;
    }

}
