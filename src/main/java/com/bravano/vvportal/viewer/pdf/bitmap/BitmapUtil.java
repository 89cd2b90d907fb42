/*
 * Decodes page images and blank placeholders into bitmaps, plain or encrypted with a cipher
 * derived from a key string, scaled down by a power-of-two sample size, and manages decrypted
 * copies of encrypted media files. Both file decoders follow one pattern: a bounds-only pass fills
 * the options' outWidth and outHeight, calcInSampleSize turns those into a sample size, and a
 * second pass decodes pixels in RGB_565. The decode, save and blank-page methods are static
 * synchronized, so they lock on the class and run one at a time across threads.
 * decodeEncryptedStream re-enters that lock from its callers. The remaining methods are file
 * helpers for MIME sniffing, text reading and finding a leaf cache directory.
 */
package com.bravano.vvportal.viewer.pdf.bitmap;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.Log;

import com.SafetyFile.StsFSCNativeClass;
import com.android.volley.demo.DemoTool;
import com.ecnup.aAyu8S3.R;
import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.logs.ErrorLogger;
import com.bravano.vvportal.broadcast.CacheFileUtil;
import com.bravano.vvportal.viewer.crypto.AesStreamCipher;
import com.bravano.vvportal.viewer.crypto.CipherProvider;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;

public class BitmapUtil {
    /**
     * 计算合适的缩放倍数（2的次幂）
     */
    public static int calcInSampleSize(int width, int height, int reqWidth, int reqHeight) {
        // The result starts at 1 and only doubles, so it is always a power of two. It stays 1 when
        // either requested dimension is zero or negative, or when the image already fits.
        int inSampleSize = 1;

        if (reqWidth > 0 && reqHeight > 0) {
            if (height > reqHeight || width > reqWidth) {
                final int halfHeight = height / 2;
                final int halfWidth = width / 2;

                // Doubles while both halved dimensions, divided by the current factor, still
                // exceed half the request. Example: a 2000x1600 image and a 500x400 request give
                // halves 1000 and 800. Factor 1 passes (1000>250, 800>200), so it becomes 2.
                // Factor 2 passes (500>250, 400>200), so it becomes 4. Factor 4 fails (200>200 is
                // false), so 4 is returned and the decode is 500x400.
                while (halfHeight / inSampleSize > reqHeight / 2 &&
                        halfWidth / inSampleSize > reqWidth / 2) {
                    inSampleSize *= 2;
                }
            }
        }

        return inSampleSize;
    }

    /**
     * Decodes the placeholder from app resources on every call, so each caller gets its own
     * bitmap.
     */
    public static synchronized Bitmap loadBlankPage() {
        return BitmapFactory.decodeResource(MyApplication.instance.getResources(), R.mipmap.viewer_bg_blank_page);
    }

    /**
     * Returns null when the file is missing or decoding fails; width and height are only the
     * target passed to calcInSampleSize, not the exact output size.
     */
    public static synchronized Bitmap decodeSampledBitmap(String filePath, int width, int height) {
        File file = new File(filePath);

        Bitmap bitmap = null;
        if (file.exists()) {
            final BitmapFactory.Options options = new BitmapFactory.Options();
            // The bounds-only pass allocates no pixels; it just fills outWidth and outHeight,
            // which the sample size depends on.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(filePath, options);

            options.inJustDecodeBounds = false;
            // RGB_565 takes two bytes per pixel and has no alpha channel, half the memory of the
            // default ARGB_8888.
            options.inPreferredConfig = Bitmap.Config.RGB_565;
            // Calculate inSampleSize
            options.inSampleSize = calcInSampleSize(options.outWidth, options.outHeight, width, height);
            bitmap = BitmapFactory.decodeFile(filePath, options);
        }

        return bitmap;
    }

    /**
     * Reads and decrypts the whole file into memory on every call, then decodes the bytes with or
     * without options. Only IOException is caught: it is logged and null returned. With
     * inJustDecodeBounds set, the result is null even on success and only the options fields carry
     * the size.
     */
    private static synchronized Bitmap decodeEncryptedStream(String decryptKey, BitmapFactory.Options options,
                                                             File file) {
        Bitmap bitmap = null;
        FileInputStream fis = null;
        try {
            AesStreamCipher cipher = CipherProvider.deriveCipher(decryptKey);
            fis = new FileInputStream(file);
            byte[] bytes = cipher.decryptBytes(fis);
            if (options != null) {
                bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
            } else {
                bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            }
        } catch (IOException e) {
            ErrorLogger.log(e);
        } finally {
            // Closing here releases the stream on both success and failure; a close error is only
            // logged.
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    ErrorLogger.log(e);
                }
            }
        }
        return bitmap;
    }

    /**
     * 通过 stream 解码加密图片并进行缩放
     */
    public static synchronized Bitmap decodeEncryptedPage(String filePath, String decryptKey, int width, int height) {
        File file = new File(filePath);

        Bitmap bitmap = null;
        if (file.exists()) {
            final BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            // This pass decrypts the file only to learn its size and its returned bitmap is
            // ignored, so each page is decrypted twice.
            decodeEncryptedStream(decryptKey, options, file);

            options.inJustDecodeBounds = false;
            options.inPreferredConfig = Bitmap.Config.RGB_565;
            // Calculate inSampleSize
            options.inSampleSize = calcInSampleSize(options.outWidth, options.outHeight, width, height);
            // Null from a failed decrypt or decode is passed straight to the caller.
            bitmap = decodeEncryptedStream(decryptKey, options, file);
        }

        return bitmap;
    }

    /**
     * Returns an open stream that the caller must close, or null when the file is missing or
     * cannot be opened.
     */
    public static InputStream openCachedStream(File f) {
        FileInputStream fis = null;
        if (!f.exists()) {
            Log.w("cache", "file cache don't hit!");
        } else {
            try {
                fis = new FileInputStream(f);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        }

        return fis;
    }

    /**
     * 获取指定 path 的加密多媒体资源的解密路径
     */
    public static String getDecryptedPath(int bookId, String filePath, String decryptKey) {
        // Returns null for an empty path, for a path with no slash or only one at index 0 (start
        // <= 0), and when neither the cached copy nor the source exists.
        if (!TextUtils.isEmpty(filePath)) {
            int start = filePath.lastIndexOf("/");
            if (start > 0) {
                // The cached copy is named by the source's file name alone inside the book's media
                // cache directory, so same-named sources in one book share one cache file.
                // substring(start) keeps the leading slash, e.g. "/books/a.mp3" gives "/a.mp3".
                File decryptFile = new File(CacheFileUtil.getMediaCacheDir(bookId) + "/" + filePath.substring(start));
                if (decryptFile.exists()) {
                    return decryptFile.getAbsolutePath();
                } else if (new File(filePath).exists()) {
                    // Decrypts into the cache path once; later calls find the existing file and
                    // skip this step.
                    StsFSCNativeClass.SimpleDeCryptByBigFile(filePath, decryptFile.getAbsolutePath(), decryptKey,
                            0, 0, true, true);
                    return decryptFile.getAbsolutePath();
                }
            }
        }
        return null;
    }

    /**
     * Sniffs the format from the first byte only. Returns an empty string for an unknown byte, an
     * empty file, or a file that cannot be opened or read.
     */
    public static String getImageMimeType(String filePath) {
        String mimeType = "";
        FileInputStream fis = null;

        try {
            fis = new FileInputStream(filePath);
            byte[] b = new byte[1];

            // Java bytes are signed, so header bytes above 0x7F arrive as negatives, e.g. 0x89
            // reads as -119.
            if (-1 != fis.read(b) && b.length == 1) {
                switch (b[0]) {
                    case -1:
                        // 0xFF
                        mimeType = "image/jpeg";
                        break;
                    // TIFF files begin with "II" or "MM" depending on byte order, so either letter
                    // maps to TIFF.
                    case 73:
                        // I
                    case 77:
                        // M
                        mimeType = "image/tiff";
                        break;
                    // GIF files begin with "GIF", so only the leading letter is tested.
                    case 71:
                        // G
                        mimeType = "image/gif";
                        break;
                    case -119:
                        // 0x89
                        mimeType = "image/png";
                        break;
                    default:
                        mimeType = "";
                        break;
                }
            } else {
                mimeType = "";
            }
            fis.close();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return mimeType;
    }

    /**
     * Compresses the bitmap to JPEG at quality 70 in memory, then encrypts those bytes into path,
     * creating or truncating the file. The bitmap is recycled in finally whatever happens, so the
     * caller gives up ownership and must not draw it afterwards.
     */
    public static synchronized void saveEncryptedBitmap(String path, Bitmap bitmap, String decryptKey) {
        FileOutputStream fos = null;
        ByteArrayInputStream bis = null;
        ByteArrayOutputStream os = null;

        File file = new File(path);
        try {
            // The output file is opened first, so it is truncated before compression or encryption
            // runs.
            fos = new FileOutputStream(file);

            os = new ByteArrayOutputStream();

            bitmap.compress(Bitmap.CompressFormat.JPEG, 70, os);
            byte[] buffer = os.toByteArray();
            bis = new ByteArrayInputStream(buffer);

            // The cipher is derived from the key as in decodeEncryptedStream, so
            // decodeEncryptedPage can read this file back with the same key.
            AesStreamCipher manager = CipherProvider.deriveCipher(decryptKey);
            manager.encryptStream(bis, fos);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (bis != null) {
                try {
                    bis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (os != null) {
                try {
                    os.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (bitmap != null) {
                bitmap.recycle();
            }
        }
    }

    /**
     * Same as loadBlankPage, but for the thumbnail placeholder.
     */
    public static synchronized Bitmap loadBlankThumbnail() {
        return BitmapFactory.decodeResource(MyApplication.instance.getResources(), R.mipmap.viewer_bg_blank_thumbnail_page);
    }

    /**
     * 获取指定 path 的加密多媒体资源的解密文件
     */
    public static File getDecryptedFile(int bookId, String filePath, String decryptKey) {
        // Unlike getDecryptedPath, this returns the cache File whenever the path has a slash after
        // index 0, even if neither it nor the source exists; callers must check exists()
        // themselves.
        File decodedFile = null;
        if (!TextUtils.isEmpty(filePath)) {
            int start = filePath.lastIndexOf("/");
            if (start > 0) {
                decodedFile = new File(CacheFileUtil.getMediaCacheDir(bookId) + "/" + filePath.substring(start));
                // Decrypts only when the cached copy is absent and the source exists, so an
                // existing cached file is reused unchanged.
                if (!decodedFile.exists() && new File(filePath).exists()) {
                    StsFSCNativeClass.SimpleDeCryptByBigFile(filePath, decodedFile.getAbsolutePath(),
                            decryptKey, 0, 0, true, true);
                }
            }
        }
        return decodedFile;
    }

    /**
     * 获取指定 path 的解密文件（同目录下加 .decode 后缀）
     */
    public static File getDecodedFile(String filePath) {
        // The decoded copy sits beside the source with ".decode" appended, e.g. "a.pdf" becomes
        // "a.pdf.decode". Returns null for an empty path or a missing source.
        File decodedFile = null;
        if (!TextUtils.isEmpty(filePath)) {
            final String fileSuffix = ".decode";
            String decodedPath = filePath + fileSuffix;
            File file = new File(filePath);
            if (file.exists()) {
                decodedFile = new File(decodedPath);
                if (!decodedFile.exists()) {
                    // 解密密钥编码
                    int[] keyCodes = {0, 0, 0, 0};
                    // The key comes from DemoTool.socialEIrelia applied to keyCodes rather than
                    // from the caller.
                    String key = DemoTool.socialEIrelia(keyCodes);
                    // Runs only when the decoded copy does not exist yet, so later calls reuse it.
                    StsFSCNativeClass.SimpleDeCryptByBigFile(filePath, decodedFile.getAbsolutePath(),
                            key, 0, 0, true, true);
                }
            }
        }
        return decodedFile;
    }

    /**
     * Lines are joined with no separator, so lines "a" and "b" yield "ab". A missing file yields
     * an empty string. A read error is printed and the text read so far is returned, while an
     * error from close() is thrown.
     */
    public static String readFileText(File file) throws IOException {
        String line;
        StringBuilder sb = new StringBuilder();
        BufferedReader br = null;
        try {
            if (!file.exists()) {
                return "";
            }
            br = new BufferedReader(new FileReader(file));
            while ((line = br.readLine()) != null) {
                sb.append(line);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (br != null) br.close();
        }
        return sb.toString();
    }

    /**
     * Appends a trailing slash to the leaf from findLeafFile, e.g. leaf "/cache/x" gives
     * "/cache/x/".
     */
    public static String getCacheDirPath(File baseDir) {

        File resultLeaf = findLeafFile(baseDir);

        return resultLeaf.getAbsolutePath() + "/";
    }

    public static boolean fileExists(String path) {
        // False for a null or empty path as well as for a missing file.
        return !TextUtils.isEmpty(path) && new File(path).exists();
    }

    /**
     * Follows the first entry of each directory while that entry is not a regular file. Returns
     * the deepest directory reached, one that is empty or whose first entry is a file. A
     * non-directory argument comes back unchanged. listFiles gives no guaranteed order, so which
     * entry is "first" depends on the file system.
     */
    public static File findLeafFile(File baseDir) {

        File resultLeaf = baseDir;

        if (baseDir.isDirectory()) {
            File[] list = baseDir.listFiles();
            if (list.length > 0) {
                File firstFile = list[0];
                if (!firstFile.isFile()) {
                    resultLeaf = findLeafFile(firstFile);
                }
            }
        }

        return resultLeaf;
    }
}
