/*
 * Static file helpers for a statistics and cache layer. exportStatistics turns eleven lists of
 * event records into JSON arrays and writes each non-empty list to its own .sta file in one fresh
 * temp directory. After each file is written, StatisticDao is asked to delete the same records
 * from a table chosen by a numeric type code. uploadFiles separately PUTs zip files together with
 * their matching partner files, and deletes both only when both uploads succeed. Other methods zip
 * or unzip through zip4j, write crash reports, copy bundled assets, sum directory sizes, and empty
 * cache folders by renaming them aside before deleting them.
 */
package com.bravano.vvportal.export;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;
import android.widget.Toast;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.ZipParameters;

import com.android.volley.demo.DemoTool;
import com.ecnup.app.R;
import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.bookshelf.query.StatisticDao;
import com.bravano.vvportal.download.DownloadUtils;
import com.bravano.vvportal.exception.StorageException;
import com.bravano.vvportal.logs.ErrorLogger;
import com.bravano.vvportal.statistic.record.AddToShelfRecord;
import com.bravano.vvportal.statistic.record.BookmarkRecord;
import com.bravano.vvportal.statistic.record.BrowseDetailRecord;
import com.bravano.vvportal.statistic.record.ClickAudioRecord;
import com.bravano.vvportal.statistic.record.ClickLinkRecord;
import com.bravano.vvportal.statistic.record.ClickVideoRecord;
import com.bravano.vvportal.statistic.record.FirstWakeSleepAppRecord;
import com.bravano.vvportal.statistic.record.OpenCloseBookRecord;
import com.bravano.vvportal.statistic.record.ShareRecord;
import com.bravano.vvportal.statistic.record.ViewPageRecord;
import com.bravano.vvportal.statistic.record.WakeSleepAppRecord;
import com.bravano.vvportal.broadcast.CacheFileUtil;
import com.bravano.vvportal.broadcast.CacheKeys;
import com.bravano.vvportal.display.DisplayUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 统计相关文件函数
 *
 */
public final class StatFileHelper {

    /**
     * 压缩文件列表 可设置密码
     *
     * @param zipfile  压缩文件
     * @param password 密码
     * @param files    目标文件列表
     * @throws ZipException error
     */
    private static void zipFiles(File zipfile, String password, ArrayList<File> files) throws ZipException, CloneNotSupportedException {
        // 初始化信息
        ZipParameters parameters = new ZipParameters();
        // 压缩方式
        parameters.setCompressionMethod(8);
        // 压缩级别
        parameters.setCompressionLevel(5);

        // 设置密码
        if (!TextUtils.isEmpty(password)) {
            // 是否设置加密文件
            parameters.setEncryptFiles(true);
            // 加密方式
            parameters.setEncryptionMethod(0);
            // 设置密码
            parameters.setPassword(password);
        }

        // The archive is opened at the given path, and every file in the list is added with the
        // shared parameters. The password is applied only when one was given. A ZipException from
        // zip4j propagates to the caller.
        ZipFile file = new ZipFile(zipfile);
        file.addFiles(files, parameters);
    }

    /**
     * 压缩文件夹下所有文件并放入zipFile，然后递归删除该文件夹
     *
     * @param dir      目标文件
     * @param zipFile  压缩文件
     * @param password 压缩密码
     * @throws ZipException error
     */
    public static void zipAndDeleteDir(File dir, File zipFile, String password) throws ZipException, CloneNotSupportedException {
        // A plain file or a missing path is deleted, or the delete is attempted, and nothing is
        // zipped. Only directories go on to be archived.
        if (!dir.isDirectory()) {
            dir.delete();
            return;
        }

        // listFiles returns null on an I/O error. In that case no archive is written, but the
        // directory is still deleted below.
        File[] files = dir.listFiles();
        ArrayList<File> result = new ArrayList<>();

        if (null != files) {
            Collections.addAll(result, files);

            if (!result.isEmpty()) {
                // An empty directory produces no archive at all. If zipFiles throws, the deletion
                // below is never reached, so the source directory survives a failed compression.
                zipFiles(zipFile, password, result);
            }

        }

        // The whole directory, including the directory itself, is removed. This differs from
        // zipPartialDir, which keeps the directory.
        CacheFileUtil.deleteRecursively(dir);
    }

    /**
     * 压缩文件夹下最多前三个文件并放入zipFile，然后递归删除文件夹下所有文件
     *
     * @param dir      目标文件
     * @param zipFile  压缩文件
     * @param password 压缩密码
     * @throws ZipException error
     */
    public static void zipPartialDir(File dir, File zipFile, String password) throws ZipException, CloneNotSupportedException {
        // As in zipAndDeleteDir, a non-directory path is deleted and nothing is zipped.
        if (!dir.isDirectory()) {
            dir.delete();

            return;
        }

        File[] files = dir.listFiles();
        ArrayList<File> result = new ArrayList<>();

        if (null != files) {
            // This collects indices 0, 1 and 2, then stops, in whatever order listFiles returns.
            // With 5 entries, 3 are added. With 2 entries, the loop ends naturally and 2 are
            // added.
            for (int i = 0; i < files.length; i++) {
                result.add(files[i]);
                if (i == 2) {
                    break;
                }
            }

            if (!result.isEmpty()) {
                zipFiles(zipFile, password, result);
            }
        }

        // The listing is taken again after zipping, and every entry is deleted, including any
        // beyond the first three that were never archived. With 5 files, 3 are zipped and all 5
        // are removed. The directory itself is kept.
        File[] files2 = dir.listFiles();
        for (File file2 : files2) {
            CacheFileUtil.deleteRecursively(file2);
        }
    }

    /**
     * 解压缩文件 可设置密码
     *
     * @param zipFile   压缩文件
     * @param unzipfile 解压文件
     * @param password  解压缩密码
     * @throws ZipException error
     */
    public static void unzipWithPassword(File zipFile, File unzipfile, String password) throws ZipException, CloneNotSupportedException {
        // The archive's validity is checked first, so a damaged file fails with a ZipException
        // before the destination is created.
        ZipFile zFile = new ZipFile(zipFile);
        // 检查zip文件是否合法
        if (!zFile.isValidZipFile()) {
            throw new ZipException("压缩文件不合法,可能被损坏.");
        }

        if (!unzipfile.exists()) {
            // Missing parent directories of the destination are created, because extraction needs
            // an existing target.
            unzipfile.mkdirs();
        }

        if (zFile.isEncrypted()) {
            // The password is only read when the archive is encrypted, so it must be non-null in
            // that case, or toCharArray throws. For an unencrypted archive, it may be null.
            zFile.setPassword(password.toCharArray());
        }

        zFile.extractAll(unzipfile.getAbsolutePath());
    }

    /**
     * The file body is sent with an HTTP PUT to filePath. The method returns true only when the
     * response status is in the 2xx range.
     */
    public static boolean putFile(String filePath, File file) throws IOException {
        URL url = new URL(filePath);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setDoInput(true);
        // Output must be enabled before getOutputStream is called, or the connection refuses to
        // give a request body stream.
        connection.setDoOutput(true);
        connection.setConnectTimeout(30000);
        connection.setReadTimeout(30000);
        connection.setRequestMethod("PUT");
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        BufferedOutputStream bos = null;
        BufferedInputStream bis = null;
        try {
            bos = new BufferedOutputStream(connection.getOutputStream());
            bis = new BufferedInputStream(new FileInputStream(file));
            int i;
            // The file is copied one byte at a time. The buffered streams keep this from becoming
            // one system call per byte.
            while ((i = bis.read()) != -1) {
                bos.write(i);
            }
        } finally {
            if (bis != null) {
                bis.close();
            }
            if (bos != null) {
                // Closing the output stream flushes the remaining buffered bytes, so the body is
                // complete before getResponseCode waits for the reply.
                bos.close();
            }
        }
        int responseCode = connection.getResponseCode();
        String code = String.valueOf(responseCode);
        // The status is checked by its first digit. For example, 200 and 204 give true, while 304,
        // 404 and 500 give false.
        return code.startsWith("2");
    }

    /**
     * Each archive in zip is uploaded to urlHead followed by its own file name. Its partner is
     * then looked up in sta under that same name, and uploaded under the partner's own name.
     */
    public static void uploadFiles(String urlHead, HashMap<String, File> sta, ArrayList<File> zip) throws IOException {
        for (File z : zip) {
            String fileName = z.getName();
            boolean fileRst = putFile(urlHead + fileName, z);

            // A zip that uploads but has no partner in the map, or whose partner upload fails, is
            // kept on disk. Both files are deleted only after both PUTs return 2xx. An IOException
            // from any PUT stops the loop, so later files are not tried.
            if (fileRst) {
                File s = sta.get(fileName);
                if (s != null) {
                    boolean staRst = putFile(urlHead + s.getName(), s);
                    if (staRst) {
                        z.delete();
                        s.delete();
                    }
                }
            }
        }
    }

    public static void clearCacheRoots() {
        // The external data directory is used when the SD card is mounted; otherwise the app's
        // internal cache directory is used.
        File cacheRoot = CacheFileUtil.isSdCardMounted() ? CacheFileUtil.getExternalDataDir() : MyApplication.instance.getCacheDir();

        File[] files = cacheRoot.listFiles();
        if (files == null || files.length == 0) {
            return;
        }

        // Only the children are deleted, and the root directory itself is kept.
        for (File file : files) {
            CacheFileUtil.deleteRecursively(file);
        }
    }

    /**
     * All files from one call share one temp directory and one suffix. For example, a timestamp of
     * 123 gives names like viewPage_and123.sta and share_and123.sta. The categories are written in
     * the fixed order below. A SQLException or JSONException stops the remaining categories, while
     * those already written stay on disk and are already deleted from the database. The directory
     * is returned even if every list was null or empty.
     */
    public static File exportStatistics(ArrayList<FirstWakeSleepAppRecord> firstWakeSleepAppRecord, ArrayList<WakeSleepAppRecord> wakeSleepAppRecord, ArrayList<AddToShelfRecord> addToShelfRecord, ArrayList<BrowseDetailRecord> viewDetailRecord, ArrayList<OpenCloseBookRecord> openCloseBookRecord, ArrayList<ViewPageRecord> viewPageRecord, ArrayList<ClickLinkRecord> clickLinkRecord, ArrayList<ClickAudioRecord> mediaMp3Record, ArrayList<ClickVideoRecord> mediaMovRecord, ArrayList<ShareRecord> shareRecord, ArrayList<BookmarkRecord> bookmarkRecord) throws IOException, SQLException, JSONException {
        File parentDir = CacheFileUtil.getUniqueTempDir();
        String suffix = "_and" + System.currentTimeMillis();
        saveFirstWakeSleepStatistics(firstWakeSleepAppRecord, parentDir, suffix);
        saveWakeSleepStatistics(wakeSleepAppRecord, parentDir, suffix);
        saveAddToShelfStatistics(addToShelfRecord, parentDir, suffix);
        saveViewDetailStatistics(viewDetailRecord, parentDir, suffix);
        saveOpenCloseBookStatistics(openCloseBookRecord, parentDir, suffix);
        saveViewPageStatistics(viewPageRecord, parentDir, suffix);
        saveClickLinkStatistics(clickLinkRecord, parentDir, suffix);
        saveMediaMp3Statistics(mediaMp3Record, parentDir, suffix);
        saveMediaMovStatistics(mediaMovRecord, parentDir, suffix);
        saveShareStatistics(shareRecord, parentDir, suffix);
        saveBookmarkStatistics(bookmarkRecord, parentDir, suffix);
        return parentDir;
    }

    private static void saveFirstWakeSleepStatistics(ArrayList<FirstWakeSleepAppRecord> firstWakeSleepAppRecord, File parentDir, String suffix) throws IOException, SQLException, JSONException {
        // A null or empty list produces no file and no database deletion.
        if (firstWakeSleepAppRecord != null && !firstWakeSleepAppRecord.isEmpty()) {
            JSONArray jsonArray = new JSONArray();

            for (FirstWakeSleepAppRecord record : firstWakeSleepAppRecord) {
                JSONObject object = new JSONObject();
                // Every category shares the common device and app fields from putCommonFields.
                // Only the extra keys after this call differ from one record type to another.
                putCommonFields(object, record.operationId, record.userId, record.actionTime);
                object.put("OC", record.originChannel);
                object.put("OV", record.originVersion);
                jsonArray.put(object);
            }

            File saveFile = new File(parentDir, "firstWakeSleepApp" + suffix + ".sta");
            // Type 0 maps to the first_wake_sleep_app table in uploadStatistic. The type code
            // passed here must match that switch, or the wrong table is affected.
            writeStatisticFile(jsonArray, saveFile, 0);
        }
    }

    private static void saveWakeSleepStatistics(ArrayList<WakeSleepAppRecord> wakeSleepStatistics, File parentDir, String suffix) throws IOException, SQLException, JSONException {
        if (wakeSleepStatistics != null && !wakeSleepStatistics.isEmpty()) {
            JSONArray jsonArray = new JSONArray();

            for (WakeSleepAppRecord record : wakeSleepStatistics) {
                JSONObject object = new JSONObject();
                putCommonFields(object, record.operationId, record.userId, record.actionTime);
                object.put("OO", record.openClose);
                jsonArray.put(object);
            }

            File saveFile = new File(parentDir, "wakeSleepApp" + suffix + ".sta");
            // Type 1 maps to the wake_sleep_app table.
            writeStatisticFile(jsonArray, saveFile, 1);
        }
    }

    private static void saveAddToShelfStatistics(ArrayList<AddToShelfRecord> addToShelfStatistics, File parentDir, String suffix) throws IOException, SQLException, JSONException {
        if (addToShelfStatistics != null && !addToShelfStatistics.isEmpty()) {
            JSONArray jsonArray = new JSONArray();

            for (AddToShelfRecord record : addToShelfStatistics) {
                JSONObject object = new JSONObject();
                putCommonFields(object, record.operationId, record.userId, record.actionTime);
                object.put("TC", record.targetCompanyId);
                object.put("TI", record.targetId);
                object.put("TT", record.targetType);
                jsonArray.put(object);
            }

            File saveFile = new File(parentDir, "addToShelf" + suffix + ".sta");
            // Type 2 maps to the add_to_shelf table.
            writeStatisticFile(jsonArray, saveFile, 2);
        }
    }

    private static void saveViewDetailStatistics(ArrayList<BrowseDetailRecord> viewDetailStatistics, File parentDir, String suffix) throws IOException, SQLException, JSONException {
        if (viewDetailStatistics != null && !viewDetailStatistics.isEmpty()) {
            JSONArray jsonArray = new JSONArray();

            for (BrowseDetailRecord record : viewDetailStatistics) {
                JSONObject object = new JSONObject();
                putCommonFields(object, record.operationId, record.userId, record.actionTime);
                object.put("TC", record.targetCompanyId);
                object.put("TI", record.targetId);
                object.put("TT", record.targetType);
                jsonArray.put(object);
            }

            File saveFile = new File(parentDir, "viewDetail" + suffix + ".sta");
            // Type 3 maps to the browse_detail table, not to a table named after viewDetail.
            writeStatisticFile(jsonArray, saveFile, 3);
        }
    }

    private static void saveOpenCloseBookStatistics(ArrayList<OpenCloseBookRecord> openCloseBookStatistics, File parentDir, String suffix) throws IOException, SQLException, JSONException {
        if (openCloseBookStatistics != null && !openCloseBookStatistics.isEmpty()) {
            JSONArray jsonArray = new JSONArray();

            for (OpenCloseBookRecord record : openCloseBookStatistics) {
                JSONObject object = new JSONObject();
                putCommonFields(object, record.operationId, record.userId, record.actionTime);
                object.put("TC", record.targetCompanyId);
                object.put("BI", record.bookId);
                object.put("AP", record.actionPage);
                object.put("BV", record.bookVersion);
                // The open/close record carries both AP and OO, so it is the only category holding
                // the page and the open-or-close flag together.
                object.put("IP", record.isPreview);
                object.put("OO", record.openClose);
                jsonArray.put(object);
            }

            File saveFile = new File(parentDir, "openCloseBook" + suffix + ".sta");
            // This category uses type 10 even though it is the fifth one written. The
            // open_close_book table is tied to the number, not to the position in
            // exportStatistics.
            writeStatisticFile(jsonArray, saveFile, 10);
        }
    }

    private static void saveViewPageStatistics(ArrayList<ViewPageRecord> viewPageStatistics, File parentDir, String suffix) throws IOException, SQLException, JSONException {
        if (viewPageStatistics != null && !viewPageStatistics.isEmpty()) {
            JSONArray jsonArray = new JSONArray();

            for (ViewPageRecord record : viewPageStatistics) {
                JSONObject object = new JSONObject();
                putCommonFields(object, record.operationId, record.userId, record.actionTime);
                object.put("TC", record.targetCompanyId);
                object.put("BI", record.bookId);
                object.put("BV", record.bookVersion);
                object.put("IP", record.isPreview);
                object.put("PN", record.pageNumber);
                jsonArray.put(object);
            }

            File saveFile = new File(parentDir, "viewPage" + suffix + ".sta");
            // Type 4 maps to the view_page table.
            writeStatisticFile(jsonArray, saveFile, 4);
        }
    }

    private static void saveClickLinkStatistics(ArrayList<ClickLinkRecord> clickLinkStatistics, File parentDir, String suffix) throws IOException, SQLException, JSONException {
        if (clickLinkStatistics != null && !clickLinkStatistics.isEmpty()) {
            JSONArray jsonArray = new JSONArray();

            for (ClickLinkRecord record : clickLinkStatistics) {
                JSONObject object = new JSONObject();
                putCommonFields(object, record.operationId, record.userId, record.actionTime);
                object.put("TC", record.targetCompanyId);
                object.put("BI", record.bookId);
                object.put("BV", record.bookVersion);
                object.put("AP", record.actionPage);
                object.put("AL", record.actionLink);
                jsonArray.put(object);
            }

            File saveFile = new File(parentDir, "clickLink" + suffix + ".sta");
            // Type 5 maps to the click_link table.
            writeStatisticFile(jsonArray, saveFile, 5);
        }
    }

    private static void saveMediaMp3Statistics(ArrayList<ClickAudioRecord> mediaMp3Statistics, File parentDir, String suffix) throws IOException, SQLException, JSONException {
        if (mediaMp3Statistics != null && !mediaMp3Statistics.isEmpty()) {
            JSONArray jsonArray = new JSONArray();

            for (ClickAudioRecord record : mediaMp3Statistics) {
                JSONObject object = new JSONObject();
                putCommonFields(object, record.operationId, record.userId, record.actionTime);
                object.put("TC", record.targetCompanyId);
                object.put("BI", record.bookId);
                object.put("BV", record.bookVersion);
                object.put("AP", record.actionPage);
                object.put("AMI", record.mediaId);
                jsonArray.put(object);
            }

            File saveFile = new File(parentDir, "mediaMp3" + suffix + ".sta");
            // Audio clicks use the same AMI key as video clicks. Only the file name and type 6,
            // which maps to click_audio, tell them apart.
            writeStatisticFile(jsonArray, saveFile, 6);
        }
    }

    private static void saveMediaMovStatistics(ArrayList<ClickVideoRecord> mediaMovStatistics, File parentDir, String suffix) throws IOException, SQLException, JSONException {
        if (mediaMovStatistics != null && !mediaMovStatistics.isEmpty()) {
            JSONArray jsonArray = new JSONArray();

            for (ClickVideoRecord record : mediaMovStatistics) {
                JSONObject object = new JSONObject();
                putCommonFields(object, record.operationId, record.userId, record.actionTime);
                object.put("TC", record.targetCompanyId);
                object.put("BI", record.bookId);
                object.put("BV", record.bookVersion);
                object.put("AP", record.actionPage);
                object.put("AMI", record.mediaId);
                jsonArray.put(object);
            }

            File saveFile = new File(parentDir, "mediaMov" + suffix + ".sta");
            // Type 7 maps to the click_video table.
            writeStatisticFile(jsonArray, saveFile, 7);
        }
    }

    private static void saveShareStatistics(ArrayList<ShareRecord> shareStatistics, File parentDir, String suffix) throws IOException, SQLException, JSONException {
        if (shareStatistics != null && !shareStatistics.isEmpty()) {
            JSONArray jsonArray = new JSONArray();

            for (ShareRecord record : shareStatistics) {
                JSONObject object = new JSONObject();
                putCommonFields(object, record.operationId, record.userId, record.actionTime);
                object.put("TC", record.targetCompanyId);
                object.put("BI", record.bookId);
                object.put("BV", record.bookVersion);
                object.put("AP", record.actionPage);
                object.put("SI", record.shareId);
                jsonArray.put(object);
            }

            File saveFile = new File(parentDir, "share" + suffix + ".sta");
            // Type 8 maps to the share table.
            writeStatisticFile(jsonArray, saveFile, 8);
        }
    }

    private static void saveBookmarkStatistics(ArrayList<BookmarkRecord> bookmarkRecord, File parentDir, String suffix) throws IOException, SQLException, JSONException {
        if (bookmarkRecord != null && !bookmarkRecord.isEmpty()) {
            JSONArray jsonArray = new JSONArray();

            for (BookmarkRecord record : bookmarkRecord) {
                JSONObject object = new JSONObject();
                putCommonFields(object, record.operationId, record.userId, record.actionTime);
                object.put("TC", record.targetCompanyId);
                object.put("BI", record.bookId);
                object.put("BV", record.bookVersion);
                object.put("AP", record.actionPage);
                object.put("AS", record.actionStatus);
                jsonArray.put(object);
            }

            File saveFile = new File(parentDir, "bookmark" + suffix + ".sta");
            // Type 9 maps to the bookmark table.
            writeStatisticFile(jsonArray, saveFile, 9);
        }
    }

    /**
     * The third argument, called result here, holds the user id passed by every caller and is
     * stored under UI. The oi argument goes under OI, and at goes under AT.
     * MyApplication.instance.appInfo is read without a null check, so it must be set before any
     * export runs.
     */
    private static void putCommonFields(JSONObject object, String oi, int result, long at) throws JSONException {
        object.put("AC", MyApplication.instance.appInfo.companyId);
        // AI and DO are fixed numbers written into every record.
        object.put("AI", 1483061965);
        object.put("AM", MyApplication.instance.appInfo.appType);
        object.put("AR", MyApplication.instance.appInfo.appRegion);
        object.put("UI", result);
        object.put("DT", MyApplication.instance.appInfo.token);
        object.put("DO", 902);
        object.put("DV", MyApplication.instance.appInfo.deviceModel);
        object.put("AT", at);
        // DI is 912 when DisplayUtil.isPad() is true and 911 otherwise.
        object.put("DI", DisplayUtil.isPad() ? 912 : 911);
        object.put("OI", oi);
        object.put("MK", MyApplication.instance.deviceId);
    }

    private static void writeStatisticFile(JSONArray jsonArray, File jsonFilePath, int type) throws IOException, SQLException {
        BufferedWriter bw = null;
        try {
            // FileWriter truncates any existing file at this path.
            bw = new BufferedWriter(new FileWriter(jsonFilePath));
            bw.write(jsonArray.toString());
            bw.flush();
            // The database deletion runs only after the JSON has been written and flushed. If
            // writing throws an IOException, the error is logged, this call is skipped, and the
            // records stay in the database. A SQLException from the deletion propagates to the
            // caller.
            uploadStatistic(type, jsonArray);
        } catch (IOException e) {
            ErrorLogger.log(e);
        } finally {
            if (bw != null) {
                bw.close();
            }
        }
    }

    private static void uploadStatistic(int type, JSONArray jsonArray) throws SQLException {
        String tableName = null;
        // Type codes 0 to 10 each select one table. Any other code leaves tableName null, and that
        // null is passed on to deleteStatistics.
        switch (type) {
            case 0:
                tableName = "first_wake_sleep_app";
                break;
            case 1:
                tableName = "wake_sleep_app";
                break;
            case 2:
                tableName = "add_to_shelf";
                break;
            case 3:
                tableName = "browse_detail";
                break;
            case 4:
                tableName = "view_page";
                break;
            case 5:
                tableName = "click_link";
                break;
            case 6:
                tableName = "click_audio";
                break;
            case 7:
                tableName = "click_video";
                break;
            case 8:
                tableName = "share";
                break;
            case 9:
                tableName = "bookmark";
                break;
            case 10:
                tableName = "open_close_book";
                break;
        }

        // The records to remove are identified by the same JSON array that was just written to the
        // file.
        StatisticDao.getInstance().deleteStatistics(tableName, jsonArray);
    }

    /**
     * One key:value header line is written per field, then the message, the localized message, and
     * one line per stack frame. A null message prints as the text "null" through string
     * concatenation. The writer is flushed here, but the caller is responsible for closing it.
     */
    private static void writeErrorReport(StackTraceElement[] stackTraceElements, String message, String localizedMessage, FileWriter fw) throws IOException {
        String sDateTime = new SimpleDateFormat("yyyy-MM-dd_HH:mm:ss", Locale.CHINA).format(new Date(System.currentTimeMillis()));
        // When appInfo or pushSetting is missing, its fields fall back to -1 or "-1". For example,
        // with no pushSetting the report contains user_id:-1.
        int appType = (MyApplication.instance.appInfo == null) ? -1 : MyApplication.instance.appInfo.appType;
        String packageName = MyApplication.instance.getPackageName();
        String appToken = (MyApplication.instance.appInfo == null) ? "-1" : MyApplication.instance.appInfo.token;
        // app_token and device_token are both filled from appInfo.token.
        String deviceToken = (MyApplication.instance.appInfo == null) ? "-1" : MyApplication.instance.appInfo.token;
        int userId = (MyApplication.instance.pushSetting == null) ? -1 : MyApplication.instance.pushSetting.memberId;
        fw.write("date:" + sDateTime + "\n");
        fw.write("app_name:" + MyApplication.instance.getString(R.string.app_name) + "\n");
        fw.write("app_id:1483061965\n");
        fw.write("app_version:" + DemoTool.socialETeemo() + "\n");
        fw.write("app_package_name:" + packageName + "\n");
        fw.write("app_type:" + appType + "\n");
        // The app_market line carries MyApplication.instance.deviceId.
        fw.write("app_market:" + MyApplication.instance.deviceId + "\n");
        fw.write("app_token:" + appToken + "\n");
        fw.write("device_token:" + deviceToken + "\n");
        fw.write("user_id:" + userId + "\n");
        fw.write("os_version:" + Build.MODEL + "_" + Build.VERSION.RELEASE + "\n");
        fw.write("device_pad_type:" + DisplayUtil.isPad() + "\n");

        fw.write(message + "\n");
        fw.write(localizedMessage + "\n");
        for (StackTraceElement stackTraceElement : stackTraceElements) {
            fw.write(stackTraceElement.toString() + "\n");
        }

        fw.flush();
    }

    /**
     * This returns false only for a null throwable. Otherwise it returns true, even when the SD
     * card is not mounted and nothing is written, or when writing fails.
     */
    public static boolean saveCrashLog(Throwable ex) {
        if (ex == null) {
            return false;
        }

        ex.printStackTrace();
        StackTraceElement[] stackTraceElements = ex.getStackTrace();
        String message = ex.getMessage();
        String localizedMessage = ex.getLocalizedMessage();
        if (CacheFileUtil.isSdCardMounted()) {
            // A hash of a random UUID gives each crash log its own file name with the .slog
            // extension, so earlier logs are not overwritten.
            String filepath = CacheKeys.hash(UUID.randomUUID().toString()) + ".slog";
            File fileDir = CacheFileUtil.getLogDir();
            if (!fileDir.exists()) {
                fileDir.mkdirs();
            }
            File fileSlog = new File(fileDir, filepath);
            FileWriter fw = null;
            try {
                // IOExceptions from opening, writing or closing are printed and swallowed, so a
                // crash report cannot throw out of this method.
                fw = new FileWriter(fileSlog);
                writeErrorReport(stackTraceElements, message, localizedMessage, fw);
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (fw != null) {
                    try {
                        fw.close();
                    } catch (IOException e2) {
                        e2.printStackTrace();
                    }
                }
            }

        }
        return true;
    }

    /**
     * The file's existing content is replaced, because FileWriter does not append by default.
     * Write errors propagate after the writer is closed.
     */
    public static void writeText(String content, File textFile) throws IOException {
        BufferedWriter bw = null;
        try {
            bw = new BufferedWriter(new FileWriter(textFile));
            bw.write(content);
            bw.flush();
        } finally {
            if (bw != null) {
                bw.close();
            }
        }
    }

    /**
     * The bitmap always goes to the one file given by CacheFileUtil.getHeadImgFile, replacing
     * whatever saveBitmap leaves there.
     */
    public static void saveBitmap(Bitmap bitmap) {
        CacheFileUtil.saveBitmapAsJpeg(bitmap, CacheFileUtil.getHeadImgFile());
    }

    /**
     * Each getter is called only for its side effects, and its return value is dropped. The first
     * StorageException skips the remaining calls, is logged, and shows the sts_14001 message as a
     * long toast.
     */
    public static void clearAllCaches() {
        try {
            CacheFileUtil.getBookDir();
            CacheFileUtil.getHeadImgDir();
            CacheFileUtil.getStatisticDir();
            CacheFileUtil.getImageCacheDir();
            CacheFileUtil.getLogDir();
            CacheFileUtil.getLogZipDir();
        } catch (StorageException e) {
            ErrorLogger.log(e);
            Toast.makeText(MyApplication.instance, R.string.sts_14001, Toast.LENGTH_LONG).show();
        }
    }

    public static int clearDataDir() {
        File dir = CacheFileUtil.getBookDir();
        // The directory is first renamed to a name with a millisecond timestamp, for example books
        // becomes books_delete123. This frees the original path immediately, so it can be
        // recreated empty while the renamed copy is deleted.
        File f = new File(dir.getAbsolutePath() + "_delete" + System.currentTimeMillis());
        dir.renameTo(f);
        // The return value is the count reported by deleteRecursively for the renamed tree.
        int deleted = CacheFileUtil.deleteRecursively(f);
        dir.mkdirs();
        return deleted;
    }

    public static void resetTempDir() {
        // This uses the same rename-then-delete pattern as clearDataDir. Here, the directory is
        // recreated only if it existed beforehand, and the deletion count is discarded.
        File dir = CacheFileUtil.getHeadImgDir();
        if (dir.exists()) {
            File f = new File(dir.getAbsolutePath() + "_delete" + System.currentTimeMillis());
            dir.renameTo(f);
            CacheFileUtil.deleteRecursively(f);
            dir.mkdirs();
        }
    }

    public static void removeCacheDirById(int bookId) {
        // The book's folder is the id under the book directory. For example, bookId 42 gives
        // <bookDir>/42.
        File bookDir = new File(CacheFileUtil.getBookDir().getAbsolutePath() + "/" + bookId);
        if (bookDir.exists()) {
            File f = new File(bookDir.getAbsolutePath() + "_delete" + System.currentTimeMillis());
            // The folder is renamed to 42_delete<millis>, then deleted, and it is not recreated.
            bookDir.renameTo(f);
            CacheFileUtil.deleteRecursively(f);
        }
    }

    /**
     * The lengths of all regular files under file are summed, recursing into subdirectories. A
     * missing path gives 0. A plain file also gives 0, because listFiles returns null for it.
     */
    public static long getDirectorySize(File file, AsyncTask task) {
        long result = 0;
        if (file.exists()) {
            // Cancellation is checked once per directory. A cancelled task makes that directory
            // count as 0, so the total from a cancelled run is partial.
            if (task != null && task.isCancelled()) {
                return 0;
            }
            File[] files = file.listFiles();
            if (files == null) {
                return result;
            }
            for (File f : files) {
                if (f.isDirectory()) {
                    result += getDirectorySize(f, task);
                } else {
                    result += f.length();
                }
            }
        }
        return result;
    }

    /**
     * If the folder already exists, nothing is copied or extracted, whatever it contains. For
     * targetPath "/x" and folderName "web", the asset "web.zip" is copied to "/x/web.zip", and
     * that file and "/x/web" are passed to DownloadUtils.finishDownloadedFile.
     */
    public static String unzipIfMissing(String targetPath, String folderName) throws ZipException, IOException, CloneNotSupportedException {
        // copy the zip from assets and unzip it when the folder does not exist yet
        File appWebFolder = new File(targetPath + File.separator + folderName);
        if (!appWebFolder.exists()) {
            // The asset named folderName plus .zip is copied into targetPath. targetPath must
            // already exist, because copyAssetToFile does not create directories.
            copyAssetToFile(targetPath, folderName + ".zip");
            File noFileAppWebFolder = new File(appWebFolder.getAbsolutePath() + ".zip");

            // The copied zip path is rebuilt from the folder path plus .zip, so it matches the
            // file just written to targetPath/folderName.zip.
            DownloadUtils.finishDownloadedFile(noFileAppWebFolder, appWebFolder);
        }
        // The same folder path is returned whether extraction ran or the folder was already
        // present.
        return appWebFolder.getAbsolutePath();
    }

    public static void copyAssetToFile(String targetPath, String assetName) throws IOException {
        AssetManager assets = MyApplication.instance.getAssets();
        BufferedOutputStream bos = null;
        BufferedInputStream bis = null;
        try {
            // FileOutputStream replaces any existing file at targetPath/assetName. It fails if
            // targetPath does not exist.
            bos = new BufferedOutputStream(new FileOutputStream(targetPath + File.separator + assetName));
            bis = new BufferedInputStream(assets.open(assetName));
            int i;
            // The asset is copied byte by byte through buffered streams, then flushed before the
            // streams are closed.
            while ((i = bis.read()) != -1) {
                bos.write(i);
            }
            bos.flush();
        } catch (Exception e) {
            e.printStackTrace();
            // The exception is printed and rethrown unchanged. Rethrowing the caught Exception
            // compiles under throws IOException, because only IOException or unchecked exceptions
            // can arise in the try body.
            throw e;
        } finally {
            if (bos != null) {
                bos.close();
            }
            if (bis != null) {
                bis.close();
            }
        }
    }
}
