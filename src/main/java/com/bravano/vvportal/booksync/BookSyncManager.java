/*
 * Pulls one book's data from the server and stores it in local tables. syncBook asks for a sync
 * response and, on a background executor, hands the task back to DownloadManager: processTask when
 * the response's first book id differs from the task's book id or anything fails, retryIfQueued
 * when they match. downloadBookInfo fetches the book's JSON and runs parseBookInfo on
 * networkExecutor. parseBookInfo saves a Book record, then chooses a saver by info.type:
 * savePdfBook or saveTrialBook, saveCourseLessons, or saveCourseBook. Completed saves call
 * updateCacheTime, and failures call cancelBookTask; the class keeps no mutable state between
 * calls.
 */
package com.bravano.vvportal.booksync;

import android.content.Intent;
import android.text.TextUtils;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.api.ResponseParser;
import com.bravano.vvportal.bookshelf.query.BookDao;
import com.bravano.vvportal.bookshelf.query.BookDao2;
import com.bravano.vvportal.broadcast.BroadcastUtil;
import com.bravano.vvportal.broadcast.CacheFileUtil;
import com.bravano.vvportal.callback.ApiCallback;
import com.bravano.vvportal.callback.DownloadCallback;
import com.bravano.vvportal.download.DownloadManager;
import com.bravano.vvportal.entity.Book;
import com.bravano.vvportal.exception.StorageException;
import com.bravano.vvportal.logs.ErrorLogger;
import com.bravano.vvportal.viewer.course.model.Course;
import com.bravano.vvportal.viewer.course.model.CourseFolder;
import com.bravano.vvportal.viewer.course.model.Lesson;
import com.bravano.vvportal.viewer.pdf.mediacontroll.model.LinkStyle;
import com.bravano.vvportal.viewer.pdf.data.MenuItem;
import com.bravano.vvportal.viewer.pdf.data.model.BgmInfo;
import com.bravano.vvportal.viewer.pdf.data.model.DownloadInfo;
import com.bravano.vvportal.viewer.pdf.data.model.MediaFileInfo;
import com.bravano.vvportal.viewer.pdf.data.model.PageLinkInfo;
import com.bravano.vvportal.viewer.pdf.data.model.PdfBookInfo;

import java.sql.SQLException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BookSyncManager {

    /**
     * The constructor is private, and the single instance lives in SingletonHolder. The JVM
     * initializes that nested class only on the first getInstance call, so exactly one instance is
     * built, without locking.
     */
    private BookSyncManager() {
    }

    public static BookSyncManager getInstance() {
        return BookSyncManager.SingletonHolder.INSTANCE;
    }

    private static class SingletonHolder {
        private static final BookSyncManager INSTANCE = new BookSyncManager();
    }

    /**
     * 重新组织链接事件值的格式（仅事件类型为2时） MEDIA_ID_START_END|MEDIA_ID_START_END
     *
     * @param value     链接事件值
     * @param eventType 事件类型
     * @return 链接事件值
     */
    private String buildLinkEventValue(String value, int eventType) throws JSONException {
        // Only event type 2 is rewritten; any other type returns the value unchanged. For example,
        // [{"media_id":5,"start":"1","end":"9"},{"media_id":7,"start":"0","end":"3"}] becomes
        // "5_1_9|7_0_3". A value that is not a JSON array throws JSONException here, and the
        // exception reaches the catch in downloadBookFiles, which cancels the task.
        if (eventType == 2) {
            JSONArray array = new JSONArray(value);
            int length = array.length();
            value = "";
            for (int i = 0; i < length; i++) {
                JSONObject object0 = array.getJSONObject(i);

                // optString returns an empty string for a missing key, so an entry without start
                // and end yields a segment like "5__".
                value += object0.optString("media_id") + '_' + object0.optString("start") + '_' + object0.optString("end");

                //非最后一项就加个 | 分割
                if (i < length - 1) {
                    value += '|';
                }
            }
        }
        return value;
    }

    /**
     * Notifies listeners that the book stopped loading, then cancels the queued task. Every caller
     * in this class passes info.memberId as subId.
     */
    private void cancelBookTask(int bookId, int subId) {
        BroadcastUtil.sendStopLoadNotOpenBook(bookId);
        DownloadManager.getInstance().cancelTask(bookId, subId);
    }

    /**
     * 保存epub书籍的课件表
     */
    private void saveTrialBook(DownloadInfo info, int bookId, int bookType, long fileSize, int canTry, long updateTime, String savePath, int pageMode, int delAlbumRetry, JSONObject jsonObject) throws SQLException {
        // Used for info.type 1, whose savePath has an "epub" segment. Both paths join savePath
        // with a folder name from book_parse_file_name. For example, savePath "files/c1/epub/b1"
        // and epub_nm "e" give bookDir "files/c1/epub/b1/e".
        String trialDirName = jsonObject.optString("trial_auth_keya_nm");
        String epubDirName = jsonObject.optString("epub_nm");

        String trialFilePath = savePath + "/" + trialDirName;
        String bookDir = savePath + "/" + epubDirName;

        // Most display fields are zero or empty because this record carries only paths, sizes,
        // flags and the update time.
        PdfBookInfo book = new PdfBookInfo(bookId, 0, canTry, fileSize, 0, 0, 0, "", "", 0, 0, pageMode, delAlbumRetry, "", savePath, bookType, updateTime, "", bookDir, trialFilePath, "", "getAuthKey", "", 0, 0, 0, 0, 0, 0L);
        // An existing record is recognised by a two-element result: the stored pdf url and the
        // stored trial url. Any other length leaves both empty, so the book is inserted rather
        // than updated.
        String[] urls = BookDao2.getInstance().getBookPdfUrls(bookId);
        String pdfUrl = "";
        String trialUrl = "";
        if (urls.length == 2) {
            pdfUrl = urls[0];
            trialUrl = urls[1];
        }
        if (!TextUtils.isEmpty(pdfUrl)) {
            // When the stored trial path is non-empty and differs from the new one, the cached
            // file hashed from the old path is deleted before the record is overwritten. A
            // StorageException is only printed, and the update still proceeds.
            if (!trialFilePath.equals(trialUrl) && !trialUrl.isEmpty()) {
                try {
                    CacheFileUtil.deleteRecursively(CacheFileUtil.getHashedFile(bookId, trialUrl));
                } catch (StorageException e) {
                    e.printStackTrace();
                }
            }
            BookDao2.getInstance().updateBookInfo(book);
        } else {
            BookDao2.getInstance().saveBookInfo(book);
        }
        // Completion happens only after the record has been written; an SQLException thrown above
        // skips this call.
        updateCacheTime(info, book.updateTime);
    }

    /**
     * 更新缓存标识
     */
    private void updateCacheTime(DownloadInfo info, long updateTime) {
        // Every save path that finishes ends here, passing the update time chosen in parseBookInfo
        // to DownloadManager.completeTask.
        DownloadManager.getInstance().completeTask(info, updateTime);
    }

    //下载资源包，并保存数据表
    private void downloadBookFiles(DownloadInfo info, PdfBookInfo book, String mediaDir) {
        // When canDownload is false, this returns without cancelling or completing, leaving the
        // task's state to DownloadManager.
        if (!canDownload(info)) return;
        // The book's resource files are downloaded into mediaDir. A download error cancels the
        // task; success delivers five strings that are parsed below.
        BookDownloader.getInstance().downloadFiles(book, info.bookId, mediaDir, new DownloadCallback() {
            @Override
            public void onError() {
                cancelBookTask(info.bookId, info.memberId);
            }

            @Override
            public void onSuccess(String[] data) {
                // Parsing and database writes run on cachedExecutor rather than on the thread that
                // invoked the callback.
                MyApplication.instance.cachedExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            //保存pdf的http相关文件
                            saveLinks(data[0], info);
                            // The data array is read by fixed index: links, page background music,
                            // menu, page links, then media files. saveMediaFiles reads the
                            // PdfBookInfo that savePdfBook stored before this download started.
                            // Completion runs last, so any exception, including an array shorter
                            // than five, cancels the task instead.
                            saveBgmList(data[1], info);
                            saveMenuList(data[2], info);
                            savePageLinks(data[3], info);
                            saveMediaFiles(data[4], info);
                            updateCacheTime(info, book.updateTime);
                        } catch (Exception e) {
                            cancelBookTask(info.bookId, info.memberId);
                            ErrorLogger.log(e);
                        }
                    }
                });
            }
        });
    }

    /**
     * 保存pdf的课件表
     */
    private void savePdfBook(DownloadInfo info, JSONObject book, int bookId, int bookType, long fileSize, int canTry, long updateTime, int pageOrient, String savePath, int pageMode, int delAlbumReTry, JSONObject jsonObject) throws SQLException {
        // Used for info.type 0. The display settings come from the book object, and the folder
        // names come from book_parse_file_name. Missing integer keys read as 0, and missing
        // strings read as "".
        int bookWidth = book.optInt("book_width");
        int bookHeight = book.optInt("book_height");
        int bgmIsOpen = book.optInt("book_bgm");
        String bgmStart = book.optString("book_bgm_start");
        String bgmEnd = book.optString("book_bgm_end");
        int allDelRetry = book.optInt("book_bgm_loop");
        int subDelRetry = book.optInt("book_page_bgm_loop");

        String IV_dirName = jsonObject.optString("keya_nm");
        String bookMapingName = jsonObject.optString("auth_mapping_nm");
        String pdfMapingName = jsonObject.optString("pdf_mapping_nm");
        String trialDirName = jsonObject.optString("trial_auth_keya_nm");
        String pdfDirName = jsonObject.optString("pdf_nm");
        String ttfDirName = jsonObject.optString("font_nm");
        String resDirName = jsonObject.optString("media_nm");

        // Each directory is savePath plus "/" plus a folder name. For example, savePath
        // "files/c1/pdf/b1" and font_nm "ttf" give "files/c1/pdf/b1/ttf". An empty name leaves a
        // trailing "/".
        String ttfDir = savePath + "/" + ttfDirName;
        String IV_Dir = savePath + "/" + IV_dirName;
        String resDir = savePath + "/" + resDirName;

        // This path is built from pdf_nm, while trial_auth_keya_nm is passed to the constructor
        // separately as a bare name.
        String trialDir = savePath + "/" + pdfDirName;

        int bookOritation = book.optInt("book_orientation", 0);
        int bookTypeSetting = book.optInt("book_type_setting", 0);
        int bookPageShowType = book.optInt("book_page_show_type", 0);
        int pptPageShowType = book.optInt("ppt_page_show_type", 0);

        PdfBookInfo pdfBook = new PdfBookInfo(bookId, pageOrient, canTry, fileSize, bookWidth, bookHeight, bgmIsOpen, bgmStart, bgmEnd, allDelRetry, subDelRetry, pageMode, delAlbumReTry, ttfDir, savePath, bookType, updateTime, IV_Dir, trialDir, trialDirName, pdfMapingName, "getAuthKey", bookMapingName, bookOritation, bookTypeSetting, bookPageShowType, pptPageShowType, 0, 0L);

        // A non-empty stored big-pdf url marks an existing record, which is updated; otherwise a
        // new record is inserted.
        String bigPdfPath = BookDao2.getInstance().getBigPdfUrlOnly(bookId);
        if (!TextUtils.isEmpty(bigPdfPath)) {
            BookDao2.getInstance().updateBookInfo(pdfBook);
        } else {
            BookDao2.getInstance().saveBookInfo(pdfBook);
        }

        // When media_nm is present, completion is deferred to the download callback in
        // downloadBookFiles; otherwise the task completes at once.
        if (!TextUtils.isEmpty(resDirName)) {
            downloadBookFiles(info, pdfBook, resDir);
        } else {
            updateCacheTime(info, pdfBook.updateTime);
        }
    }

    /**
     * 保存带目录结构的课程书籍的课件表
     */
    private void saveCourseBook(DownloadInfo info, JSONObject book, long fileSize, int canTry, long updateTime, String savePath) throws SQLException {
        // Used for info.type 4. A non-empty cover value becomes savePath/cover/t1.jpg. For
        // example, "files/c1/media/b1" with cover "img" gives "files/c1/media/b1/img/t1.jpg".
        String bookAuthor = book.optString("book_author");
        String bookIcon = book.optString("book_cover_url");
        if (!TextUtils.isEmpty(bookIcon)) {
            bookIcon = savePath + "/" + book.optString("book_cover_url") + "/" + "t1.jpg";
        }

        String bookName = book.optString("book_name");
        JSONArray array = book.optJSONArray("lesson");
        ArrayList<CourseFolder> folderList = new ArrayList<>();
        ArrayList<Lesson> fileList = new ArrayList<>();

        // A missing or empty lesson array leaves both lists empty. The delete calls below then
        // clear the book's menu and lessons without saving new rows.
        if (null != array && array.length() > 0) {
            parseLessonList(array, info.bookId, folderList, fileList);
        }

        // Each table is cleared for this book before the new rows are inserted, so a resync
        // replaces the old rows rather than adding to them.
        BookDao2.getInstance().deleteCourseMenu(info.bookId);
        if (!folderList.isEmpty()) BookDao2.getInstance().saveCourseMenu(folderList);

        BookDao2.getInstance().deleteLessons(info.bookId);
        if (!fileList.isEmpty()) BookDao2.getInstance().saveLessonInfo(fileList);

        // The lesson count stored is the number of file entries parsed, and the record's time
        // field is 0L. The task itself is completed with updateTime.
        Course course = new Course(info.bookId, info.type, bookName, bookAuthor, bookIcon, "", fileSize, canTry, fileList.size(), 0L, null, null, 1);

        BookDao2.getInstance().saveCourseInfo(course);
        updateCacheTime(info, updateTime);
    }

    /**
     * 分析数据以及保存各类型的课件表
     */
    private void saveBookByType(DownloadInfo info, JSONObject book, int bookId, int bookType, long fileSize, int canTry, long updateTime, int pageOrient, String savePath) throws SQLException {
        // pageMode comes from book_display and delAlbumRetry from book_menu_visible. Both are
        // passed on unchanged to the savers.
        int pageMode = book.optInt("book_display");
        int delAlbumRetry = book.optInt("book_menu_visible");
        JSONObject jsonObject = book.optJSONObject("book_parse_file_name");//提取各个文件夹的名称
        // Without book_parse_file_name there are no folder names to build paths from, so the task
        // is cancelled. An info.type other than 0 or 1 falls through both branches and does
        // nothing.
        if (null != jsonObject) {
            if (info.type == 0) {
                savePdfBook(info, book, bookId, bookType, fileSize, canTry, updateTime, pageOrient, savePath, pageMode, delAlbumRetry, jsonObject);
            } else if (info.type == 1) {
                saveTrialBook(info, bookId, bookType, fileSize, canTry, updateTime, savePath, pageMode, delAlbumRetry, jsonObject);
            }
        } else {
            cancelBookTask(info.bookId, info.memberId);
        }
    }

    /**
     * 保存同步回来的书籍基本数据
     */
    private void parseBookInfo(String data, DownloadInfo info) throws SQLException, JSONException {
        // Only status 1 carries a book. Every other outcome below ends in cancelBookTask.
        JSONObject jObject = new JSONObject(data);
        int status = jObject.optInt("status");

        if (status == 1) {
            JSONObject book = jObject.optJSONObject("book");
            if (null != book) {
                int bookId = book.optInt("book_id");
                int bookType = book.optInt("book_type");

                long fileSize = book.optLong("book_size");
                int canTry = book.optInt("book_trial");
                long updateTime;

                // Types 0 and 1 take their completion time from book_bgm_update_time, and the
                // other types take it from update_time.
                if(info.type == 0 || info.type == 1){
                    updateTime = book.optLong("book_bgm_update_time");
                }else{
                    updateTime = book.optLong("update_time");
                }

                int pageOrient = book.optInt("book_page");
                String companyIdentifier = book.optString("company_identifier");
                String bookIdentifier = book.optString("book_identifier");

                // The folder depends on info.type. For example, type 3, company "c1" and book "b9"
                // give "files/c1/video/b9". Any type other than 0–3, including 4, uses the "media"
                // folder.
                String savePath = "";
                if (info.type == 0) {
                    savePath = String.format("files/%s/pdf/%s", companyIdentifier, bookIdentifier);
                } else if (info.type == 1) {
                    savePath = String.format("files/%s/epub/%s", companyIdentifier, bookIdentifier);
                } else if (info.type == 2) {
                    savePath = String.format("files/%s/audio/%s", companyIdentifier, bookIdentifier);
                } else if (info.type == 3) {
                    savePath = String.format("files/%s/video/%s", companyIdentifier, bookIdentifier);
                } else {
                    savePath = String.format("files/%s/media/%s", companyIdentifier, bookIdentifier);
                }

                //更新书籍记录表
                if (info.type == 0 ||
                        info.type == 1 ||
                        info.type == 2 ||
                        info.type == 3 ||
                        info.type == 4) {

                    // For types 0 through 4, the general Book record is saved before the
                    // type-specific tables. An exception in either step propagates to the caller,
                    // which cancels the task.
                    Book book1 = ResponseParser.parseBook(book);
                    BookDao.getInstance().saveBook(book1);
                    if (info.type == 0 ||
                            info.type == 1) {
                        saveBookByType(info, book, bookId, bookType, fileSize, canTry, updateTime, pageOrient, savePath);
                    } else if (info.type == 2 ||
                            info.type == 3) {
                        // These two types pass bookType from book_type, not info.type, to the
                        // course saver. The cover path and lesson fields depend on that value.
                        saveCourseLessons(info, book, bookId, bookType, fileSize, canTry, updateTime, pageOrient, savePath);
                    } else if (info.type == 4) {
                        saveCourseBook(info, book, fileSize, canTry, updateTime, savePath);
                    }
                } else {
                    // A type outside 0–4 is cancelled even though a save path was computed for it.
                    cancelBookTask(info.bookId, info.memberId);
                }
            } else {
                cancelBookTask(info.bookId, info.memberId);
            }
        } else {
            // Status 4012 also sends a "book_invalid" broadcast before the task is cancelled.
            if (status == 4012) {
                Intent intent0 = new Intent("book_invalid");
                BroadcastUtil.sendBroadcast(intent0);
            }
            cancelBookTask(info.bookId, info.memberId);
        }
    }

    /**
     * 分析书籍课程目录列表数据
     */
    private void parseLessonList(JSONArray array, int bookId, ArrayList<CourseFolder> folderList, ArrayList<Lesson> lessonList) {
        // The array is flat. Each entry with is_type "folder" or "file" becomes one CourseFolder
        // row, and each "file" entry also becomes a Lesson; other entries are skipped. folderCount
        // counts every accepted entry. For example, [folder, file, file] gives folder orders 1, 2,
        // 3 and lesson numbers 1, 2.
        int folderCount = 0;
        int lessonCount = 0;
        for (int i = 0; i < array.length(); i++) {

            JSONObject obj = array.optJSONObject(i);
            if (null != obj) {
                String type = obj.optString("is_type");
                if (null != type && (type.equals("folder") || type.equals("file"))) {
                    int parentId = obj.optInt("parent_id");
                    int levelNum = obj.optInt("level_num");
                    int lessonId = 0;
                    int id = 0;
                    int menuType = 0;
                    String name = "";

                    // A folder's id goes into the id field and its lessonId stays 0. For a file,
                    // "id" becomes lessonId and the id field stays 0. menuType 1 marks folders and
                    // 2 marks files.
                    if (type.equals("folder")) {
                        id = obj.optInt("id");
                        menuType = 1;
                        name = obj.optString("name");
                    } else {
                        lessonId = obj.optInt("id");
                        menuType = 2;
                        int hasSubtitle = obj.optInt("has_subtitle");
                        String lessonName = obj.optString("name");
                        // Play time arrives in seconds and is stored in milliseconds, so 90
                        // becomes 90000.
                        int playtime = obj.optInt("lesson_play_time") * 1000;
                        long lessonSize = obj.optLong("lesson_size");
                        int lessonHeight = obj.optInt("lesson_height");
                        int lessonWidth = obj.optInt("lesson_width");
                        JSONObject lessonObject = obj.optJSONObject("lesson_file_url");
                        String lessonFileUrl = "";
                        String lessonSubFileUrl = "";
                        int type_te = 0;
                        // Only lesson types 2 and 3 read from lesson_file_url. Other types keep
                        // empty urls and a type_te of 0.
                        int lessonType = obj.optInt("lesson_type");

                        // Type 2 reads the audio url and sets type_te to 4. The subtitle url is
                        // read only when has_subtitle is 1.
                        if (lessonType == 2) {//有声课程类型
                            lessonFileUrl = lessonObject.optString("audio_file_url");
                            if (hasSubtitle == 1) {
                                lessonSubFileUrl = lessonObject.optString("audio_subtitle_url");
                            }
                            type_te = 4;
                        } else if (lessonType == 3) {//有视课程类型
                            lessonFileUrl = lessonObject.optString("vidio_file_url");
                            if (hasSubtitle == 1) {
                                lessonSubFileUrl = lessonObject.optString("vidia_subtitle_url");
                            }
                        }
                        // The counter is incremented before the Lesson is built, so the first
                        // lesson is numbered 1.
                        lessonCount++;

                        Lesson lesson = new Lesson(lessonId, bookId, lessonType, lessonCount, lessonName, lessonFileUrl, lessonSubFileUrl, hasSubtitle, playtime, lessonSize, 0, type_te, 0, 0, lessonWidth, lessonHeight);

                        lessonList.add(lesson);
                    }

                    folderCount++;
                    // The row records the lessons counted so far. A folder's row therefore holds
                    // how many files came before it in the array.
                    CourseFolder folder = new CourseFolder(bookId, parentId, id, name, levelNum, folderCount, menuType, lessonId, lessonCount);

                    folderList.add(folder);
                }
            }
        }

    }

    /**
     * 保存音视频课程的文件表
     */
    private void saveCourseLessons(DownloadInfo info, JSONObject book, int bookId, int bookType, long fileSize, int canTry, long updateTime, int pageOrient, String savePath) throws SQLException {
        // The cover is rewritten to savePath/cover/t1.jpg only when bookType is 2; for type 3 the
        // raw book_cover_url is kept.
        String bookAuthor = book.optString("book_author");
        String bookIcon = book.optString("book_cover_url");
        if (bookType == 2 && !TextUtils.isEmpty(bookIcon)) {
            bookIcon = savePath + "/" + book.optString("book_cover_url") + "/" + "t1.jpg";
        }
        String bookName = book.optString("book_name");
        //更新视频或音频课程书
        Course course = new Course(bookId, bookType, bookName, bookAuthor, bookIcon, "", fileSize, canTry, pageOrient, updateTime, null, null, 1);

        // The course record stores bookType, pageOrient and updateTime. It is written before the
        // lesson rows are replaced.
        BookDao2.getInstance().saveCourseInfo(course);

        // Lessons are cleared even when the response has no lesson array, in which case the book
        // ends up with none.
        BookDao2.getInstance().deleteLessons(bookId);

        JSONArray array = book.optJSONArray("lesson");

        if (null != array) {
            ArrayList<Lesson> lessonList = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                JSONObject obj = array.optJSONObject(i);
                if (null != obj) {
                    int hasSubtitle = obj.optInt("lesson_has_subtitle");
                    int lessonId = obj.optInt("lesson_id");
                    String lessonName = obj.optString("lesson_name");
                    // Lesson order comes from lesson_order rather than from the position in the
                    // array.
                    int lessonCount = obj.optInt("lesson_order");
                    int playTime = obj.optInt("lesson_play_time") * 1000;
                    long lessonSize = obj.optLong("lesson_size");
                    int lessonWidth = obj.optInt("lesson_width");
                    int lessonHeight = obj.optInt("lesson_height");
                    JSONObject lessonObject = obj.optJSONObject("lesson_file_url");
                    String lessonFileUrl = "";
                    String lessonSubFileUrl = "";
                    int type_te = 0;
                    // bookType_te stays -1 unless bookType is 2 or 3. In those cases it mirrors
                    // bookType, and type_te is 4 only for 2.
                    int bookType_te = -1;

                    if (bookType == 2) {//有声课程类型
                        bookType_te = 2;
                        lessonFileUrl = lessonObject.optString("audio_file_url");
                        if (hasSubtitle == 1) {
                            lessonSubFileUrl = lessonObject.optString("audio_subtitle_url");
                        }
                        type_te = 4;
                    } else if (bookType == 3) {//有视课程类型
                        bookType_te = 3;
                        lessonFileUrl = lessonObject.optString("vidio_file_url");
                        if (hasSubtitle == 1) {
                            lessonSubFileUrl = lessonObject.optString("vidia_subtitle_url");
                        }
                    }

                    Lesson lesson = new Lesson(lessonId, bookId, bookType_te, lessonCount, lessonName, lessonFileUrl, lessonSubFileUrl, hasSubtitle, playTime, lessonSize, 0, type_te, 0, 0, lessonWidth, lessonHeight);

                    lessonList.add(lesson);
                }
            }
            // The list is saved whenever the array exists, even if it yielded no objects.
            BookDao2.getInstance().saveLessonInfo(lessonList);
        }

        // Completion is reached only when both database writes above succeed.
        updateCacheTime(info, updateTime);
    }

    /**
     * Clears the book's link styles before checking the data, so empty data leaves no styles.
     * Non-object array elements are skipped.
     */
    private void saveLinks(String data, DownloadInfo info) throws SQLException, JSONException {
        BookDao2.getInstance().deleteLinkSettings(info.bookId);
        if (TextUtils.isEmpty(data)) return;
        JSONArray jsonArray = new JSONArray(data);
        ArrayList<LinkStyle> list = new ArrayList<>();
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject jsonObject = jsonArray.optJSONObject(i);
            if (null != jsonObject) {
                int bookId = jsonObject.optInt("link_book_id");
                int type = jsonObject.optInt("link_type");
                int state = jsonObject.optInt("link_display");
                int flicker = jsonObject.optInt("link_blink");
                String strokeColor = jsonObject.optString("link_border_color");
                String bgColor = jsonObject.optString("link_fill_color");
                int strokeAlpha = jsonObject.optInt("link_border_opacity");
                int bgAlpha = jsonObject.optInt("link_fill_opacity");
                list.add(new LinkStyle(bookId, type, state, strokeColor, bgColor, strokeAlpha, bgAlpha, flicker));
            }
        }
        BookDao2.getInstance().saveLinkSettings(list);
    }

    /**
     * Every public entry point and the resource download stop here unless
     * DownloadManager.isLastTask returns true for this info.
     */
    private boolean canDownload(DownloadInfo info) {
        boolean canGo = DownloadManager.getInstance().isLastTask(info);
        return canGo;
    }

    /**
     * Follows the same clear-then-insert pattern as saveLinks. bgm_start and bgm_end are kept as
     * strings.
     */
    private void saveBgmList(String data, DownloadInfo info) throws SQLException, JSONException {
        BookDao2.getInstance().deletePageBgm(info.bookId);
        if (TextUtils.isEmpty(data)) return;
        JSONArray array = new JSONArray(data);
        ArrayList<BgmInfo> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject object = array.optJSONObject(i);
            if (null != object) {
                int bgmId = object.optInt("bgm_id");
                int bgmBookId = object.optInt("bgm_book_id");
                int bgmMediaId = object.optInt("bgm_media_id");
                String bgmBegin = object.optString("bgm_start");
                String bgmEnd = object.optString("bgm_end");
                int bgmPageIndex = object.optInt("bgm_book_page");

                list.add(new BgmInfo(bgmId, bgmBookId, bgmMediaId, bgmBegin, bgmEnd, bgmPageIndex));
            }
        }
        BookDao2.getInstance().savePageBgm(list);
    }

    /**
     * Clears the book's menu first, then stores one MenuItem per object with its level, target
     * page and sort order.
     */
    private void saveMenuList(String data, DownloadInfo info) throws SQLException, JSONException {
        BookDao2.getInstance().deleteBookMenu(info.bookId);
        if (TextUtils.isEmpty(data)) return;
        ArrayList<MenuItem> list = new ArrayList<>();

        JSONArray array = new JSONArray(data);
        for (int i = 0; i < array.length(); i++) {
            JSONObject object = array.optJSONObject(i);
            if (null != object) {
                int bookId = object.optInt("menu_book_id");
                int level = object.optInt("menu_level");
                int page = object.optInt("menu_page");
                int sort = object.optInt("menu_order");
                String title = object.optString("menu_value");
                list.add(new MenuItem(bookId, level, page, sort, title));
            }
        }
        BookDao2.getInstance().saveBookMenu(list);
    }

    /**
     * The data is an object whose keys "1" through "6" each hold an array of links; any other key
     * is ignored. Unlike the other savers, getJSONObject throws on a non-object element, which
     * aborts the whole resource save.
     */
    private void savePageLinks(String data, DownloadInfo info) throws SQLException, JSONException {
        BookDao2.getInstance().deleteBookLinks(info.bookId);
        if (TextUtils.isEmpty(data)) return;

        JSONObject obj = new JSONObject(data);

        ArrayList<PageLinkInfo> bookLinkEntityList = new ArrayList<>();
        for (int i = 1; i <= 6; i++) {
            JSONArray array = obj.optJSONArray(i + "");

            if (null != array) {
                for (int j = 0; j < array.length(); j++) {
                    JSONObject linkObject = array.getJSONObject(j);

                    int linkId = linkObject.optInt("link_id");
                    int bookId = linkObject.optInt("link_book_id");
                    int linkPage = linkObject.optInt("link_page");
                    int linkX = linkObject.optInt("link_position_x");
                    int linkY = linkObject.optInt("link_position_y");
                    int linkW = linkObject.optInt("link_position_w");
                    int linkH = linkObject.optInt("link_position_h");
                    int showType = linkObject.optInt("link_show_type");
                    String frontImg = linkObject.optString("link_show_value");
                    int eventType = linkObject.optInt("link_event_type");
                    // The event value is normalised through buildLinkEventValue, so type 2 links
                    // store the MEDIA_ID_START_END|… form.
                    String eventParam = buildLinkEventValue(linkObject.optString("link_event_value"), eventType);
                    String fontColor = linkObject.optString("link_font_color");
                    int fontSize = linkObject.optInt("link_font_size");
                    // The word color and size read the same keys as the font color and size, so
                    // both pairs hold equal values.
                    String wordColor = linkObject.optString("link_font_color");
                    int wordSize = linkObject.optInt("link_font_size");
                    int linkOrder = linkObject.optInt("link_order");

                    PageLinkInfo entity = new PageLinkInfo(linkId, bookId, linkPage, linkX, linkY, linkW, linkH, showType, eventType, frontImg, eventParam, fontColor, fontSize, wordColor, wordSize, linkOrder);
                    bookLinkEntityList.add(entity);
                }
            }
        }
        BookDao2.getInstance().saveBookLinks(bookLinkEntityList);
    }

    private void saveMediaFiles(String data, DownloadInfo info) throws SQLException, JSONException {
        BookDao2.getInstance().deleteMediaList(info.bookId);
        if (TextUtils.isEmpty(data)) return;
        JSONArray array = new JSONArray(data);
        ArrayList<MediaFileInfo> list = new ArrayList<>();

        // Media paths are resolved against the bigPdfUrl of the PdfBookInfo saved earlier by
        // savePdfBook. If no record exists, bookDir is "" and paths start with "/".
        PdfBookInfo bookInfo = BookDao2.getInstance().getBookInfo(info.bookId);
        String bookDir = "";
        if (null != bookInfo) {
            bookDir = bookInfo.bigPdfUrl;
        }

        for (int i = 0; i < array.length(); i++) {
            JSONObject jsonObject = array.optJSONObject(i);
            if (null != jsonObject) {
                int bookId = jsonObject.optInt("media_book_id");
                int mediaId = jsonObject.optInt("media_id");

                int type = jsonObject.optInt("media_type");
                long size = jsonObject.optLong("media_size");

                // For example, bookDir "d" and media_file "m.mp3" give "d/m.mp3".
                String mediaFile = bookDir + '/' + jsonObject.optString("media_file");

                String mediaSubtitleFile = jsonObject.optString("media_subtitle_file");
                String subtitlePath = "";
                // A subtitle path is built only when a subtitle file name is present; otherwise it
                // stays "".
                if (!TextUtils.isEmpty(mediaSubtitleFile)) {
                    subtitlePath = bookDir + '/' + mediaSubtitleFile;
                }


                list.add(new MediaFileInfo(mediaId, type, mediaFile, size, bookId, subtitlePath, 0));
            }
        }
        BookDao2.getInstance().saveMediaList(list);
    }

    /**
     * Fetches the book's JSON to info.savePath, then parses it on networkExecutor. Both a network
     * error and any exception while parsing or saving cancel the task, and parse failures are also
     * logged.
     */
    public void downloadBookInfo(DownloadInfo info) {
        if (!canDownload(info)) return;
        BookDownloader.getInstance().fetchBookInfo(info.bookId, info.url, info.savePath, new ApiCallback() {
            @Override
            public void onError() {
                cancelBookTask(info.bookId, info.memberId);
            }

            @Override
            public void onSuccess(String data) {
                MyApplication.instance.networkExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            parseBookInfo(data, info);
                        } catch (Exception e) {
                            cancelBookTask(info.bookId, info.memberId);
                            ErrorLogger.log(e);
                        }
                    }
                });
            }
        });
    }

    /**
     * Sends needUpdate and lastTime with the sync request. Every outcome returns control to
     * DownloadManager: an error or exception calls processTask, and a parsed response calls
     * retryIfQueued only when its first book id equals info.bookId.
     */
    public void syncBook(final DownloadInfo info, long lastTime, boolean needUpdate) {
        if (!canDownload(info)) return;

        BookDownloader.getInstance().fetchSync(needUpdate, info.bookId, info.url, info.memberId, info.savePath, lastTime, new ApiCallback() {
            @Override
            public void onError() {
                try {
                    DownloadManager.getInstance().processTask(info);
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onSuccess(String data) {
                MyApplication.instance.networkExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // For example, a response whose first book id is 12 while info.bookId
                            // is 15 goes to processTask.
                            int firstBookId = ResponseParser.parseFirstBookId(data);
                            if (firstBookId != info.bookId) {
                                DownloadManager.getInstance().processTask(info);
                            } else {
                                DownloadManager.getInstance().retryIfQueued(info);
                            }
                        } catch (Exception e) {
                            ErrorLogger.log(e);
                            try {
                                DownloadManager.getInstance().processTask(info);
                            } catch (SQLException e1) {
                                e1.printStackTrace();
                            }
                        }
                    }
                });
            }
        });
    }
}
