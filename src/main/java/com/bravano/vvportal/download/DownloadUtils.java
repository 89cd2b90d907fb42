/*
 * Static helpers for resumable, byte-range downloads of book files, PDF pages in particular.
 * parsePageMap turns a JSON page map into per-page byte ranges, and createPdfTasks turns such a
 * map into one PdfDownloadTask per page. openRangeConnection and openRandomAccessFile let a
 * transfer resume at a byte offset into a local file. closeStreams releases what a transfer
 * opened, and finishDownloadedFile unpacks a finished archive into the book directory.
 */
package com.bravano.vvportal.download;

import android.util.SparseArray;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.broadcast.CacheFileUtil;
import com.bravano.vvportal.export.StatFileHelper;
import com.bravano.vvportal.viewer.pdf.data.model.PdfDownloadTask;
import com.bravano.vvportal.viewer.pdf.data.model.PdfPageMap;
import com.bravano.vvportal.viewer.pdf.data.model.PdfPageRange;
import com.bravano.vvportal.viewer.pdf.bitmap.BitmapUtil;

import net.lingala.zip4j.exception.ZipException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DownloadUtils {
    public static long getFileLength(File f) {
        return f.exists() ? f.length() : 0;
    }

    /**
     * Returns null when the JSON has no pages array. Page numbers are capped at actualPageSize:
     * with pagenumber 120 and actualPageSize 100 the map reports 100. Entries are read in array
     * order until the first one whose page exceeds 100, so any later entries are dropped, even
     * lower-numbered ones.
     */
    public static PdfPageMap parsePageMap(String json, int actualPageSize) throws JSONException {
        PdfPageMap pageMap = null;
        JSONObject jsonObject = new JSONObject(json);
        JSONArray pagesArray = jsonObject.optJSONArray("pages");
        if (pagesArray != null) {
            String wholeFileMd5 = jsonObject.optString("md5");
            long wholeFileSize = jsonObject.optLong("filesize");
            int pageNumber = jsonObject.optInt("pagenumber");

            /** 以实际解析到的页数为准 **/
            if (pageNumber > actualPageSize) {
                pageNumber = actualPageSize;
            }

            SparseArray<PdfPageRange> pages = new SparseArray<>();

            for (int i = 0; i < pagesArray.length(); ++i) {
                JSONObject obj = pagesArray.optJSONObject(i);
                // Non-object entries are skipped. Missing start, end or md5 fields default to 0 or
                // an empty string through the opt getters.
                if (obj == null) continue;
                int page = obj.optInt("page");
                if (page > actualPageSize) {// 只添加到实际解析到的页数
                    break;
                }

                long start = obj.optLong("start");
                long end = obj.optLong("end");
                String fileMd5 = obj.optString("md5");
                // A repeated page number overwrites the earlier entry in the SparseArray.
                pages.put(page, new PdfPageRange(page, start, end, fileMd5));
            }
            pageMap = new PdfPageMap(pages, pageNumber, wholeFileSize, wholeFileMd5);
        }

        return pageMap;
    }

    public static RandomAccessFile openRandomAccessFile(File downloadFile, long offset) throws IOException {
        // Mode rws writes file content and metadata to storage synchronously on every update.
        RandomAccessFile raf = new RandomAccessFile(downloadFile, "rws");
        raf.seek(offset);
        return raf;
    }

    public static String finishDownloadedFile(File smallFile, File bookDir) throws ZipException, CloneNotSupportedException {
        // When smallFile is missing or is not a regular file, the unzip and delete are skipped and
        // only the cache directory path is returned.
        if (smallFile.exists() && smallFile.isFile()) {
            StatFileHelper.unzipWithPassword(smallFile, bookDir,"");

            smallFile.delete();

        }
        return BitmapUtil.getCacheDirPath(bookDir);
    }

    public static String getFilePath(String bookPath) {
        return MyApplication.instance.appInfo.rootPath + '/' + bookPath;
    }

    public static HttpURLConnection openRangeConnection(URL url, long timeOffset, long end, long fileLength) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        // The resume offset is timeOffset, or 0 when it is -1, plus the bytes already on disk. For
        // example, timeOffset 1000 and fileLength 200 give the header bytes=1200-, or
        // bytes=1200-5000 when end is 5000.
        long offset = (timeOffset == -1 ? 0 : timeOffset) + fileLength;
        conn.setConnectTimeout(60000);
        conn.setReadTimeout(30000);
        conn.setRequestMethod("GET");
        conn.setAllowUserInteraction(true);
        conn.setRequestProperty("Range", end == -1 ? "bytes=" + offset + '-' : "bytes=" + offset + '-' + end);
        conn.connect();
        return conn;
    }

    public static ArrayList<PdfDownloadTask> createPdfTasks(int pageSize, int bId, String md5, boolean createBigFile, File downloadFile, PdfPageMap bigPageMap, PdfPageMap smallPageMap) throws IOException {
        // In big-file mode every task targets downloadFile and uses its page's byte range.
        // Otherwise each page gets its own file in the book sub-directory, named by hashing md5
        // plus the page number.
        String lastPath = createBigFile ? downloadFile.getAbsolutePath() : CacheFileUtil.getBookSubFile(bId, "").getAbsolutePath();
        String filePath = createBigFile ? lastPath : "";

        ArrayList<PdfDownloadTask> pageTasks = new ArrayList<>();
        // Pages are 1-based in the maps, so loop index 0 reads page 1. A page missing from the
        // chosen map aborts the whole list with an IOException.
        for (int page = 0; page < pageSize; ++page) {
            int pageNumber = page + 1;
            PdfPageRange pdfPageRange;
            if (createBigFile) {
                pdfPageRange = bigPageMap.pages.get(pageNumber);
            } else {
                pdfPageRange = smallPageMap.pages.get(pageNumber);
            }
            if (pdfPageRange == null)
                throw new IOException("big pdf map has null");
            if (!createBigFile) {
                filePath = lastPath + '/' + CacheFileUtil.getHashedName(md5 + '_' + pageNumber);
            }
            pageTasks.add(new PdfDownloadTask(filePath, pageNumber, pdfPageRange.start, pdfPageRange.end));
        }
        return pageTasks;
    }

    /**
     * Null arguments are skipped, so a caller can pass whatever it managed to open before a
     * failure.
     */
    public static void closeStreams(InputStream is, RandomAccessFile raf, HttpURLConnection conn) throws IOException {
        if (conn != null)
            conn.disconnect();
        if (raf != null)
            raf.close();
        if (is != null)
            is.close();
    }


    /**
     * Builds the same path as getFilePath and appends .crypt only for the listed content types;
     * every other type gets the plain path.
     */
    public static String getCryptPath(String bookPath, int partContentType) {

        String filePath = MyApplication.instance.appInfo.rootPath + '/' + bookPath;

        // 4, 6, 7
        if (partContentType == 4 || partContentType == 6 || partContentType == 7) {
            filePath = filePath + ".crypt";
        }

        return filePath;
    }
}
