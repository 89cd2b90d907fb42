/*
 * Resolves, and creates on demand, the directories and files the app caches to. Most directories
 * sit under Android/data/<package>/files on external storage and fall back to the app's internal
 * cache directory when external storage is not mounted. Book files are grouped under
 * book/<bookId>/, where chapter, hashed-name and merge files are placed and their parent folders
 * created when missing. It also holds small helpers: reading a length-tagged UTF-8 trailer from a
 * file's end, writing a bitmap as JPEG, and deleting trees by renaming entries first. The
 * market-channel lookup lives here as well, though it reads no files.
 */
package com.bravano.vvportal.broadcast;

import android.graphics.Bitmap;
import android.os.Environment;
import android.text.TextUtils;

import com.android.volley.demo.DemoTool;
import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.exception.StorageException;
import com.bravano.vvportal.logs.ErrorLogger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * 跟文件存储相关的 util 方法
 */
public class CacheFileUtil {

    /**
     * Each call that finds storage unmounted logs an IllegalStateException, so frequent callers
     * log repeatedly.
     */
    public static boolean isSdCardMounted() {
        boolean result = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
        if (!result) {
            ErrorLogger.log(new IllegalStateException("device sd card is not mounted"));
        }
        return result;
    }

    /**
     * Built by string from the external storage root and not checked for mount state. Callers such
     * as getBookDir and getLogDir call isSdCardMounted before using it.
     */
    public static File getExternalDataDir() {
        File savePath = null;
        String packageName = MyApplication.instance.getPackageName();
        String fileDir = packageName + "/files";
        savePath = new File(Environment.getExternalStorageDirectory() + "/Android/data/" + fileDir);
        if (!savePath.exists()) {
            savePath.mkdirs();
        }
        return savePath;
    }

    public static File getBookDir() {
        File cacheDir = null;
        if (isSdCardMounted()) {
            cacheDir = new File(getExternalDataDir(), "book");
            if (!cacheDir.exists()) {
                cacheDir.mkdirs();
            }
        }

        if (cacheDir == null) {
            cacheDir = MyApplication.instance.getCacheDir();
        }

        return cacheDir;
    }

    /**
     * Takes the text before the last '/' as the directory; callers pass absolute paths, which
     * always contain one.
     */
    private static File ensureParentDir(String absPathWithFileName) {
        File there = new File(absPathWithFileName.substring(0, absPathWithFileName.lastIndexOf("/")));
        if (!there.exists()) {
            there.mkdirs();
        }
        return there;
    }

    /**
     * For bookId 7 and chapterId 3 this returns <bookDir>/7/g_3.cdhh, creating <bookDir>/7 if
     * needed but not the file itself.
     */
    public static File getBookDataFile(int bookId, int chapterId) {
        String name = "g_" + chapterId + ".cdhh";
        File file = new File(CacheFileUtil.getBookDir(), bookId + "/" + name);
        if (!file.exists()) {
            ensureParentDir(file.getAbsolutePath());
        }
        return file;
    }

    /**
     * 返回带 %d 占位符的书籍数据文件路径
     */
    public static String getBookDataPathPattern(int bookId) {
        // For bookId 7 this returns "<bookDir>/7/g_%d.cdhh", ready for String.format with a
        // chapter id; the "%d" is literal text in the path.
        File file = new File(CacheFileUtil.getBookDir(), bookId + "/g_%d.cdhh");
        if (!file.exists()) {
            ensureParentDir(file.getAbsolutePath());
        }
        return file.getAbsolutePath();
    }

    public static File getBookSubFile(int bookId, String fileName) {
        // fileName may contain '/', and ensureParentDir then creates the nested folders too,
        // because it cuts at the last separator of the full path.
        File file = new File(CacheFileUtil.getBookDir(), bookId + "/" + fileName);
        if (!file.exists()) {
            ensureParentDir(file.getAbsolutePath());
        }
        return file;
    }

    public static String getHashedName(String fileName) {
        return CacheKeys.hash(fileName);
    }

    public static String getHashedNameWithSuffix(String name, String fileKey, String suffix) {
        // name and fileKey are joined before hashing, and the suffix is appended after, so it
        // stays readable.
        return CacheKeys.hash(name + fileKey) + suffix;
    }

    public static File getHashedFile(int bookId, String fileName) {
        return getBookSubFile(bookId, getHashedName(fileName));
    }

    /**
     * Keeps the original extension after the hashed name; for example "cover.jpg" becomes
     * <hash>.jpg. Returns null when there is no dot or the only dot is the first character, as in
     * ".cfg", so callers must handle null.
     */
    public static File getFileWithExtension(int bookId, String fileName) {
        int position = fileName.lastIndexOf(".");
        File file = null;
        if (position > 0) {
            String extension = fileName.substring(position);
            file = new File(getHashedFile(bookId, fileName).getAbsolutePath() + extension);
        }
        return file;
    }

    public static File getEpubMergeFile(int bookId, String fileName) {
        // Hashes fileName plus a fixed suffix, so the merge file gets a different input from the
        // one getHashedFile uses for the same name.
        return getBookSubFile(bookId, getHashedName(fileName + "_epub_merge"));
    }

    public static File getMergeFile(int bookId, int chapterId, String fileName) {
        return getBookSubFile(bookId, getHashedName(fileName + "_" + chapterId + "_merge"));
    }

    public static String getMarketChannel(int origin) {
        // Index 1 of the returned array holds the market string. "abc_xyz" becomes "xyz" and
        // "a_b_c" becomes "b", while a string without an underscore, or an empty one, is returned
        // unchanged.
        String[] originInfo = DemoTool.getMarketData(origin, MyApplication.instance);
        String marketStr = originInfo[1];

        // 含下划线时取第二段
        if (!TextUtils.isEmpty(marketStr)) {
            String[] config = marketStr.split("_");
            if (config.length >= 2) {
                marketStr = config[1];
            }
        }

        return marketStr;
    }


    /**
     * The last two bytes hold an unsigned little-endian length n, and the n bytes just before them
     * are decoded as UTF-8. For example, a file ending in 'h','i',0x02,0x00 yields "hi". Any
     * exception, including a file shorter than n+2 bytes, is printed and null is returned.
     */
    public static String readTrailerString(File f) {
        String result = null;
        RandomAccessFile raf = null;
        try {
            raf = new RandomAccessFile(f, "r");
            long fileLength = raf.length();
            byte[] fourByteNumber = new byte[2];

            raf.seek(fileLength - fourByteNumber.length);
            raf.readFully(fourByteNumber);

            // The mask treats the short as unsigned: bytes 0xFF,0xFF read as -1 and become 65535,
            // so lengths above 32767 stay positive.
            long indexLength = readShortLittleEndian(fourByteNumber, 0) & 0xFFFF;
            byte[] content = new byte[(int) indexLength];
            raf.seek(fileLength - fourByteNumber.length - indexLength);
            raf.readFully(content);
            result = new String(content, "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (raf != null) {
                try {
                    raf.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return result;
    }

    private static short readShortLittleEndian(byte[] b, int off) {
        ByteBuffer buffer = ByteBuffer.allocate(2);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        buffer.put(b[off]);
        buffer.put(b[off + 1]);
        short value = buffer.getShort(0);
        return value;
    }

    /**
     * Writes at JPEG quality 80. I/O failures are logged and swallowed, so the caller gets no
     * signal of whether the file was written.
     */
    public static void saveBitmapAsJpeg(Bitmap b, File file) {
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file.getAbsolutePath());
            b.compress(Bitmap.CompressFormat.JPEG, 80, out);
            out.flush();
        } catch (IOException e) {
            ErrorLogger.log(e);
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    ErrorLogger.log(e);
                }
            }
        }
    }

    public static File getCropHeadImgFile() {
        File cacheDir = getHeadImgDir();
        return new File(cacheDir, "crop_head_img");
    }

    public static File getSearchXmlFile(int bookId, int searchId) {
        // For bookId 7 and searchId 5 this gives <bookDir>/7/searchXml/5.xml, with the searchXml
        // folder created when missing.
        File file = new File(getBookDir(), bookId + "/searchXml/" + searchId + ".xml");
        if (!file.exists()) {
            ensureParentDir(file.getAbsolutePath());
        }
        return file;
    }

    public static File getLogZipDir() {
        File cacheDir = null;
        if (isSdCardMounted()) {
            cacheDir = new File(getExternalDataDir(), "logtmp/zip");
            if (!cacheDir.exists()) {
                cacheDir.mkdirs();
            }
        }

        if (cacheDir == null) {
            cacheDir = MyApplication.instance.getCacheDir();
        }

        return cacheDir;
    }

    public static File getLogDir() {
        File cacheDir = null;
        if (isSdCardMounted()) {
            cacheDir = new File(getExternalDataDir(), "logtmp/log");
            if (!cacheDir.exists()) {
                cacheDir.mkdirs();
            }
        }

        if (cacheDir == null) {
            cacheDir = MyApplication.instance.getCacheDir();
        }

        return cacheDir;
    }

    public static File getStatisticDir() {
        File cacheDir = null;
        if (isSdCardMounted()) {
            cacheDir = new File(getExternalDataDir(), "statistic");
            if (!cacheDir.exists()) {
                cacheDir.mkdirs();
            }
        }

        if (cacheDir == null) {
            cacheDir = MyApplication.instance.getCacheDir();
        }

        return cacheDir;
    }

    public static File getHeadImgFile() {
        File cacheDir = getHeadImgDir();
        // 根据当前userId缓存头像
        int userId = MyApplication.instance.pushSetting != null ? MyApplication.instance.pushSetting.memberId : -1;
        return new File(cacheDir, "head_img" + userId);
    }

    /**
     * 删除文件夹
     * 先重命名文件，然后删除文件
     *
     * @param file 需要删除的文件
     * @return 删除成功则返回非0，否则返回0
     */
    public static int renameAndDelete(File file) {
        // A missing file counts as success. Renaming first frees the original path at once; if the
        // rename fails, the original path is deleted recursively instead.
        if (!file.exists()){
            return 1;
        }

        File renamedFile = new File(file + "_rename_" + System.currentTimeMillis());
        if (!file.renameTo(renamedFile)) {
            return deleteRecursively(file);
        }
        return deleteRecursively(renamedFile);
    }

    static public File getUniqueTempDir() {
        File cacheDir = getStatisticDir();
        // The name uses the device id, "_and" and epoch seconds, so two calls within the same
        // second return the same directory.
        File dir = new File(cacheDir, MyApplication.instance.deviceId + "_and" + System.currentTimeMillis() / 1000L);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }

    public static File getHeadImgDir() {
        File cacheDir = null;
        if (isSdCardMounted()) {
            cacheDir = new File(getExternalDataDir(), "headimg");
            if (!cacheDir.exists()) {
                cacheDir.mkdirs();
            }
        }
        if (cacheDir == null) {
            cacheDir = MyApplication.instance.getCacheDir();
        }

        return cacheDir;
    }

    public static File getImageCacheDir() {
        File cacheDir = null;
        if (isSdCardMounted()) {
            cacheDir = new File(getExternalDataDir(), "imgcache");
            if (!cacheDir.exists()) {
                cacheDir.mkdirs();
            }
        }

        if (cacheDir == null) {
            cacheDir = MyApplication.instance.getCacheDir();
        }

        return cacheDir;
    }

    /**
     * Has no fallback of its own beyond the one getBookDir already provides.
     */
    public static File getMediaCacheDir(int bookId) {
        File file = new File(getBookDir(), bookId + "/mediaCache");

        if (!file.exists()) {
            file.mkdirs();
        }

        return file;
    }

    /**
     * Unlike the directory getters, this throws StorageException instead of falling back to
     * internal storage when nothing is mounted.
     */
    public static File getSystemInfoFile() throws StorageException {
        if (!isSdCardMounted()) {
            throw new StorageException();
        }

        File systemDir = new File(getExternalDataDir().getAbsolutePath() + "/system");
        if (!systemDir.exists()) {
            systemDir.mkdirs();
        }

        return new File(systemDir, "systeminfo");
    }

    public static File getExternalSystemInfoFile() throws StorageException {
        if (!isSdCardMounted()) {
            throw new StorageException();
        }

        // Placed under Android/system at the external storage root, outside the package's own data
        // directory.
        File systemDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/system");
        if (!systemDir.exists()) {
            systemDir.mkdirs();
        }

        return new File(systemDir, "systeminfo");
    }

    public static File getZipFile(int bookId, String url) {
        return getBookSubFile(bookId, getHashedName(url) + ".zip");
    }

    public static File getTempHeadImgFile() {
        File cacheDir = getHeadImgDir();
        return new File(cacheDir, "temp_head_img");
    }

    /**
     * Returns 1 when f is gone or fully deleted and 0 on the first failure, which stops the walk
     * and leaves the remaining entries in place. Children are removed before their directory,
     * because a directory must be empty to delete.
     */
    public static int deleteRecursively(File f) {
        if (!f.exists()){
            return 1;
        }

        if (f.isDirectory()) {
            String[] children = f.list();
            for (String aChildren : children) {
                int success = deleteRecursively(new File(f, aChildren));
                if (success == 0)
                    return 0;
            }
        }
        int result = 0;
        // Each entry is renamed with a millisecond suffix and then deleted; the result counts as
        // success only if both steps succeed.
        File rename = new File(f.getAbsolutePath() + System.currentTimeMillis());
        if (f.renameTo(rename) && rename.delete()) {
            result = 1;
        }
        return result;
    }
}
