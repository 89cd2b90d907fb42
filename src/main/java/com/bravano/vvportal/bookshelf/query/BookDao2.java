/*
 * Reads and writes the app's local SQLite tables for books, courses, media, links, bookmarks, read
 * records and download state, and builds from them the file_info rows that downloads are queued
 * from. Query methods go through the ResourceCache singleton, copy cursor rows into model objects,
 * and call closeDatabase on both the cursor path and the null-cursor path. Batch writers take one
 * SQLiteDatabase from openDatabase, pass it to private helpers that take a db parameter and never
 * close it, and close it in a finally block. saveDownloadQuest and saveCourseDownloadQuest delete
 * an id's file_info rows and rebuild them as typed rows whose file_order_no sets the queue order.
 * getPdfFiles, getEpubFiles, getCourseLessonFiles and the jump-file readers later turn those rows
 * into LessonTask lists, and updateFileDownloaded marks one row finished. Most failures inside the
 * try blocks are rethrown as java.sql.SQLException with the original exception as cause.
 */
package com.bravano.vvportal.bookshelf.query;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.SparseArray;

import com.android.volley.demo.DemoTool;
import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.cache.ResourceCache;
import com.bravano.vvportal.broadcast.CacheFileUtil;
import com.bravano.vvportal.entity.Book;
import com.bravano.vvportal.exception.StorageException;
import com.bravano.vvportal.viewer.course.model.Course;
import com.bravano.vvportal.viewer.course.model.CourseFolder;
import com.bravano.vvportal.viewer.course.model.Lesson;
import com.bravano.vvportal.viewer.epub.model.EpubChapter;
import com.bravano.vvportal.viewer.epub.model.EpubLocation;
import com.bravano.vvportal.viewer.pdf.data.MenuItem;
import com.bravano.vvportal.viewer.pdf.data.model.BgmInfo;
import com.bravano.vvportal.viewer.pdf.data.model.DownloadInfo;
import com.bravano.vvportal.viewer.pdf.data.model.LessonTask;
import com.bravano.vvportal.viewer.pdf.data.model.MediaFileInfo;
import com.bravano.vvportal.viewer.pdf.data.model.PageLinkInfo;
import com.bravano.vvportal.viewer.pdf.data.model.PdfBookInfo;
import com.bravano.vvportal.viewer.pdf.mediacontroll.model.LinkStyle;
import com.bravano.vvportal.viewer.pdf.mediacontroll.model.MediaItem;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Shared through getInstance. It has no instance fields, so no state is kept between calls;
 * everything a method needs comes from its arguments, the database, MyApplication or BookDao.
 */
public class BookDao2 {

    /**
     * Private, so the one instance comes from InstanceHolder.
     */
    private BookDao2() {
    }

    /**
     * Returns file_download_status of the book's file_type 1 row, which insertFullFileInfos writes
     * with the font url. With several matching rows the last one read wins, and with none the
     * result stays 0. saveDownloadQuest calls this before openDatabase because this method ends
     * with its own closeDatabase.
     */
    private int getFontDownloadStatus(int bookId) throws SQLException {
        int data = 0;
        String columns[] = new String[]{"file_download_status"};
        String [] whereValue = new String[]{String.valueOf(bookId)};
        Cursor dataCursor = ResourceCache.getInstance().query("file_info",columns, "file_book_id=? AND file_type=1", whereValue,null, null, null);

        if (dataCursor != null) {
            try {
                while (dataCursor.moveToNext()) {
                    data = dataCursor.getInt(dataCursor.getColumnIndex("file_download_status"));
                }
                dataCursor.close();
            }catch(Exception e) {
                throw new SQLException("fail to get pdf font load status",e);
            }
            finally {
                // The finally block closes the database even when reading throws, and the else
                // branch does the same for a null cursor, so each query here is matched by one
                // closeDatabase.
                ResourceCache.getInstance().closeDatabase();
            }
        } else {
            ResourceCache.getInstance().closeDatabase();
        }

        return data;
    }

    /**
     * Counts every file_info row of the id, whatever its type or status. isBookDownloadCompleted
     * and isBookDownloadCompletedExceptSome treat a count of 0 as no queue ever saved and then
     * return false without a second query.
     */
    private int getFileInfoCount(int bookId) throws SQLException {
        int fileCount = 0;
        final String table = "file_info";
        String columns[] = new String[]{"file_book_id"};
        String[] whereValue = new String[]{String.valueOf(bookId)};
        Cursor dataCursor = ResourceCache.getInstance().query(table, columns, "file_book_id=?", whereValue, null, null, null);

        if (dataCursor != null) {
            try {
                // Only the row count is needed, so the cursor is never stepped through.
                fileCount = dataCursor.getCount();
                dataCursor.close();
            }
            catch (Exception e) {
                throw new SQLException("fail to check book download file info",e);
            }
            finally {
                ResourceCache.getInstance().closeDatabase();
            }
        } else {
            ResourceCache.getInstance().closeDatabase();
        }

        return fileCount;
    }

    /**
     * Builds a map from media id, as a decimal string, to a four-element list: index 0 is the
     * absolute path of the hashed cache file for the media url, index 1 the string returned by
     * DemoTool.socialEIrelia, index 2 the subtitle url and index 3 the media_file_state as an
     * Integer. fillShowMedia, fillWholeMediaEvent, fillMediaSegments and fillEventMedia check
     * size() == 4 and cast by these positions, so the order of the adds below is part of that
     * contract.
     */
    private HashMap<String, ArrayList<Object>> getMediaInfoMap (int bookId) throws SQLException {
        HashMap<String, ArrayList<Object>> dataMap = new HashMap<>();

        final String table = "media_list";
        String columns[] = new String[]{"media_id", "media_url", "media_subtitle_url", "media_file_state"};
        String[] whereValue = new String[]{String.valueOf(bookId)};
        Cursor dataCursor = ResourceCache.getInstance().query(table, columns, "media_book_id=?", whereValue, null, null, null);
        if (dataCursor != null) {
            try {
                while (dataCursor.moveToNext()) {
                    ArrayList<Object> arrayList = new ArrayList<>();
                    String mediaUrl = dataCursor.getString(dataCursor.getColumnIndex("media_url"));
                    int mediaId = dataCursor.getInt(dataCursor.getColumnIndex("media_id"));
                    String mediaSubtitleUrl = dataCursor.getString(dataCursor.getColumnIndex("media_subtitle_url"));
                    int mediaFileState = dataCursor.getInt(dataCursor.getColumnIndex("media_file_state"));
                    // The path comes from CacheFileUtil.getHashedFile with the book id and url.
                    // Any exception it raises is caught below and rethrown as SQLException, so one
                    // bad media row aborts the whole map.
                    String mediaPath = CacheFileUtil.getHashedFile(bookId, mediaUrl).getAbsolutePath();
                    String pwd = DemoTool.socialEIrelia(new int []{/* media password codes */});

                    arrayList.add(mediaPath);
                    arrayList.add(pwd);
                    arrayList.add(mediaSubtitleUrl);
                    arrayList.add(mediaFileState);
                    // Keyed by String.valueOf(mediaId) so the text of link_show_value or
                    // link_event_value, such as "12", finds it. A second row with the same media
                    // id replaces the first.
                    dataMap.put(String.valueOf(mediaId),arrayList);
                }
                dataCursor.close();
            }catch(Exception e) {
                throw new SQLException("fail to get media path and id by book id",e);
            }
            finally {
                ResourceCache.getInstance().closeDatabase();
            }
        } else {
            ResourceCache.getInstance().closeDatabase();
        }

        return dataMap;
    }

    /**
     * Loads the course's lessons and attaches to each the playback position of the current
     * member's newest read record for that lesson number. When pushSetting is null no records are
     * read and every lastPos is 0; readStatus is passed as 0 in every case. getCourseReadRecords
     * opens and closes the database on its own before the lesson query below runs.
     */
    private ArrayList<Lesson> getLessonList(int courseId) throws SQLException {
        SparseArray<Integer> readRecordMap = MyApplication.instance.pushSetting != null ?
                getInstance().getCourseReadRecords(courseId, MyApplication.instance.pushSetting.memberId) :
                new SparseArray<>();
        ArrayList<Lesson> lessonList = new ArrayList<>();
        final String table = "lesson_info";
        String columns[] = new String[]{"lesson_id", "lesson_course_type", "lesson_no", "lesson_name", "lesson_file_url",
                "lesson_subtitle_url", "lesson_has_subtitle", "lesson_duration", "lesson_size", "lesson_width", "lesson_height",
                "lesson_file_download_progress", "lesson_file_status"};
        String[] whereValue = new String[]{String.valueOf(courseId)};
        // Sorting by lesson_no in SQL gives the returned list its ascending lesson order.
        Cursor dataCursor = ResourceCache.getInstance().query(table, columns, "lesson_course_id=?", whereValue, null, null, "lesson_no");

        if (dataCursor != null) {
            try {
                while (dataCursor.moveToNext()) {
                    int lessonId = dataCursor.getInt(dataCursor.getColumnIndex("lesson_id"));
                    int lessonCourseType = dataCursor.getInt(dataCursor.getColumnIndex("lesson_course_type"));
                    int lessonNo = dataCursor.getInt(dataCursor.getColumnIndex("lesson_no"));
                    String lessonName = dataCursor.getString(dataCursor.getColumnIndex("lesson_name"));
                    String lessonUrl = dataCursor.getString(dataCursor.getColumnIndex("lesson_file_url"));
                    String lessonSubtitleUrl = dataCursor.getString(dataCursor.getColumnIndex("lesson_subtitle_url"));
                    int lessonHasSubtitle = dataCursor.getInt(dataCursor.getColumnIndex("lesson_has_subtitle"));
                    int lessonDuration = dataCursor.getInt(dataCursor.getColumnIndex("lesson_duration"));
                    long lessonSize = dataCursor.getLong(dataCursor.getColumnIndex("lesson_size"));
                    int downloadProgress = dataCursor.getInt(dataCursor.getColumnIndex("lesson_file_download_progress"));
                    int fileStatus = dataCursor.getInt(dataCursor.getColumnIndex("lesson_file_status"));
                    int width = dataCursor.getInt(dataCursor.getColumnIndex("lesson_width"));
                    int height = dataCursor.getInt(dataCursor.getColumnIndex("lesson_height"));
                    // Read records are keyed by lesson number, not lesson id. Example: lesson 3
                    // has no record, so get returns null and lastPos becomes 0.
                    Integer lastPosInteger = readRecordMap.get(lessonNo);
                    int lastPos = lastPosInteger == null ? 0 : lastPosInteger;
                    int readStatus = 0;
                    Lesson lesson = new Lesson(lessonId, courseId, lessonCourseType, lessonNo, lessonName, lessonUrl, lessonSubtitleUrl,
                            lessonHasSubtitle, lessonDuration, lessonSize, downloadProgress, fileStatus, lastPos, readStatus, width, height);
                    lessonList.add(lesson);
                }
                dataCursor.close();
            }
            catch (Exception e) {
                throw new SQLException("get lesson list info error",e);
            }
            finally {
                ResourceCache.getInstance().closeDatabase();
            }
        } else {
            ResourceCache.getInstance().closeDatabase();
        }
        return lessonList;
    }

    /**
     * Returns the course's menu nodes as a flat list sorted by node_order. parent_node_id and
     * node_level are passed through unchanged, so the tree shape is left to the caller.
     */
    private ArrayList<CourseFolder> getCourseMenuList(int courseId) throws SQLException {
        ArrayList<CourseFolder> courseMenuList = new ArrayList<>();
        final String table = "course_menu";
        String columns[] = new String[]{"course_id", "parent_node_id", "node_id", "menu_node_name",
                "node_level", "node_order", "node_type", "lesson_id", "lesson_no"};
        String[] whereValue = new String[]{String.valueOf(courseId)};
        Cursor dataCursor = ResourceCache.getInstance().query(table, columns, "course_id=?", whereValue, null, null, "node_order");

        if (dataCursor != null) {
            try {
                while (dataCursor.moveToNext()) {
                    int parentNodeId = dataCursor.getInt(dataCursor.getColumnIndex("parent_node_id"));
                    int nodeId = dataCursor.getInt(dataCursor.getColumnIndex("node_id"));
                    String name = dataCursor.getString(dataCursor.getColumnIndex("menu_node_name"));
                    int level = dataCursor.getInt(dataCursor.getColumnIndex("node_level"));
                    int order = dataCursor.getInt(dataCursor.getColumnIndex("node_order"));
                    int type = dataCursor.getInt(dataCursor.getColumnIndex("node_type"));
                    int lessonId = dataCursor.getInt(dataCursor.getColumnIndex("lesson_id"));
                    int lessonNo = dataCursor.getInt(dataCursor.getColumnIndex("lesson_no"));
                    CourseFolder courseMenu = new CourseFolder(courseId, parentNodeId, nodeId, name, level, order, type, lessonId, lessonNo);
                    courseMenuList.add(courseMenu);
                }
                dataCursor.close();
            }
            catch (Exception e) {
                throw new SQLException("get courseMenu list info error",e);
            }
            finally {
                ResourceCache.getInstance().closeDatabase();
            }
        } else {
            ResourceCache.getInstance().closeDatabase();
        }

        return courseMenuList;
    }

    /**
     * Maps each media id to the page its file row is queued with, for insertMediaFiles. Show and
     * event links keep the smallest page a media appears on, then page background music rows
     * overwrite with their own page, and last the book's bgmId, when positive, is forced to page
     * 0. Example: media 7 shown on pages 5 and 2 gives 2; if it is also page bgm on page 9 it
     * becomes 9; if it is also bgmId it ends at 0.
     */
    private SparseArray<Integer> getMediaFirstPages(SQLiteDatabase db, int bookId, int bgmId) {
        SparseArray<Integer> mediaPageArray = new SparseArray<>();
        collectShowMediaPages(db, bookId, mediaPageArray);
        collectEventMediaPages(db, bookId, mediaPageArray);
        collectBgmMediaPages(db, bookId, mediaPageArray);
        if (bgmId > 0) {
            mediaPageArray.put(bgmId, 0);
        }
        return mediaPageArray;
    }

    /**
     * Returns the one instance built by InstanceHolder.
     */
    public static BookDao2 getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * Holder class: INSTANCE is created when getInstance first touches this class, and the JVM
     * runs class initialisation once.
     */
    private static class InstanceHolder {
        private static final BookDao2 INSTANCE = new BookDao2();
    }

    /**
     * Builds a DownloadInfo for the current member, passing 0 for the four numeric arguments after
     * the member id, writes its progress and status fields through ResourceCache.insert and
     * returns it. The type, checked flag, zip url, map url and map size travel only in the
     * returned object; they are not columns of download_info.
     */
    private DownloadInfo insertDownloadInfo(int bookId, int type, boolean isOffline, boolean checked, String zipUrl, String mapUrl, int mapSize) throws SQLException {

        DownloadInfo dInfo = new DownloadInfo(bookId, type, MyApplication.instance.pushSetting.memberId, 0, 0, 0, 0, isOffline, checked, zipUrl, mapUrl, mapSize);
        ContentValues cv = new ContentValues();
        cv.put("download_book_id", dInfo.bookId);
        cv.put("download_member_id", dInfo.memberId);
        cv.put("download_media_progress", dInfo.mediaProgress);
        cv.put("download_pdf_progress", dInfo.progress);
        cv.put("download_media_status", dInfo.mediaStatus);
        cv.put("download_pdf_status", dInfo.status);
        // Stored as 1 when downloadAll is true and 2 otherwise; readDownloadInfo turns only 1 back
        // into true, and setDownloadOffline writes 2.
        cv.put("download_is_offline", dInfo.downloadAll ? 1 : 2);
        ResourceCache.getInstance().insert("download_info", "download_book_id", cv);
        return dInfo;
    }

    /**
     * Copies one download_info row into a DownloadInfo. type and the url and size values come from
     * the caller, not the row, and the argument in the checked position is false in every case;
     * the offline argument is true only when the column holds 1.
     */
    private DownloadInfo readDownloadInfo (Cursor dataCursor, String bookZipUrl, String mapSizeUrl, int mapSize, int type) {
        int bookId = dataCursor.getInt(dataCursor.getColumnIndex("download_book_id"));
        int memberId = dataCursor.getInt(dataCursor.getColumnIndex("download_member_id"));
        int meidaProgress = dataCursor.getInt(dataCursor.getColumnIndex("download_media_progress"));
        int pdfProgress = dataCursor.getInt(dataCursor.getColumnIndex("download_pdf_progress"));
        int mediaStatus = dataCursor.getInt(dataCursor.getColumnIndex("download_media_status"));
        int pdfStatus = dataCursor.getInt(dataCursor.getColumnIndex("download_pdf_status"));
        int isOffline = dataCursor.getInt(dataCursor.getColumnIndex("download_is_offline"));

        return new DownloadInfo(bookId, type, memberId, meidaProgress, pdfProgress, mediaStatus, pdfStatus,
                isOffline == 1, false, bookZipUrl, mapSizeUrl, mapSize);
    }

    /**
     * Builds a task from getCourseLessonFiles' join query, which selects no file_media_id, so
     * media id is fixed at 0 instead of being read as readFileTask does.
     */
    private LessonTask readLessonTask (Cursor dataCursor, int bookId, int sortIndex) {
        int fileType = dataCursor.getInt(dataCursor.getColumnIndex("file_type"));
        int page = dataCursor.getInt(dataCursor.getColumnIndex("file_page_no"));
        long fileSize = dataCursor.getLong(dataCursor.getColumnIndex("file_size"));
        String url = dataCursor.getString(dataCursor.getColumnIndex("file_url"));
        return new LessonTask(bookId, fileType, page, 0, fileSize, url, sortIndex);
    }

    /**
     * Turns one book_link row into a MediaItem for the given page, then fills media details from
     * dataMap as built by getMediaInfoMap. Show types 3, 4 and 5 look up the media by the show
     * value, and the event mode is checked separately, so one link can be filled from both its
     * show side and its event side.
     */
    private MediaItem readMediaItem (int page, HashMap<String, ArrayList<Object>> dataMap, Cursor dataCursor) {
        int resoureId = dataCursor.getInt(dataCursor.getColumnIndex("link_id"));
        float x = dataCursor.getFloat(dataCursor.getColumnIndex("link_pos_x"));
        float y = dataCursor.getFloat(dataCursor.getColumnIndex("link_pos_y"));
        float w = dataCursor.getFloat(dataCursor.getColumnIndex("link_pos_w"));
        float h = dataCursor.getFloat(dataCursor.getColumnIndex("link_pos_h"));
        int showType = dataCursor.getInt(dataCursor.getColumnIndex("link_show_type"));
        String showValue = dataCursor.getString(dataCursor.getColumnIndex("link_show_value"));
        int eventType = dataCursor.getInt(dataCursor.getColumnIndex("link_event_type"));
        String event = dataCursor.getString(dataCursor.getColumnIndex("link_event_value"));
        int audioOrder = dataCursor.getInt(dataCursor.getColumnIndex("link_audio_order"));
        String showFontColor = dataCursor.getString(dataCursor.getColumnIndex("link_show_font_color"));
        int showFontSize = dataCursor.getInt(dataCursor.getColumnIndex("link_show_font_size"));
        String eventFontColor = dataCursor.getString(dataCursor.getColumnIndex("link_event_font_color"));
        int eventFontSize = dataCursor.getInt(dataCursor.getColumnIndex("link_event_font_size"));

        MediaItem mLink = new MediaItem();
        mLink.resourceId = resoureId;
        mLink.sortIndex = page;
        mLink.left = x;
        mLink.top = y;
        // link_pos_w and link_pos_h are copied into right and bottom as stored, with no arithmetic
        // on x or y.
        mLink.right = w;
        mLink.bottom = h;
        mLink.type = showType;
        mLink.path = showValue;
        mLink.mode = eventType;
        mLink.url = event;

        // media
        if (3 == mLink.type || 4 == mLink.type || 5 == mLink.type) {
            fillShowMedia(dataMap, mLink, showFontColor, showFontSize);
        }

        // event
        if (2 == mLink.mode) {
            fillMediaSegments(dataMap, mLink, audioOrder);
        } else if (3 == mLink.mode) {
            fillWholeMediaEvent(dataMap, mLink);
        } else if (4 == mLink.mode || 5 == mLink.mode || 6 == mLink.mode){

            fillEventMedia(dataMap, mLink, eventFontColor, eventFontSize);
        }
        return mLink;
    }

    // Builds " AND column=v" or " AND (column=v1 OR column=v2 ...)".
    private String buildOrSelection (ArrayList<Integer> dataList, String column) {
        // Values are appended as numbers straight into the SQL text, not as bind arguments.
        // Example: [3, 7, 9] with file_page_no gives " AND (file_page_no=3 OR file_page_no=7 OR
        // file_page_no=9)". An empty list leaves the loop unrun and returns "", which
        // getPdfJumpFiles avoids by checking the size first.
        StringBuilder selection = new StringBuilder();
        int size = dataList.size();
        if (size == 1) {
            String dataValue = String.valueOf(dataList.get(0));
            selection.append(" AND ").append(column).append("=").append(dataValue);
        }
        else {
            for (int i = 0; i < size; i++) {
                String dataValue = String.valueOf(dataList.get(i));
                // With two or more values the first opens the parenthesis and the last closes it,
                // so the OR group stays bound together against the file_book_id clause and the
                // clauses after it.
                if (i == 0) {
                    selection.append(" AND ").append("(").append(column).append("=").append(dataValue);
                }
                else if (i == size - 1) {
                    selection.append(" OR ").append(column).append("=").append(dataValue).append(")");
                }
                else {
                    selection.append(" OR ").append(column).append("=").append(dataValue);
                }
            }
        }
        return selection.toString();
    }

    /**
     * Decides whether one file_info row joins getPdfFiles' task list. Ordinary types are taken
     * only while still at status 0. Types 8 and 23 skip the status test and depend on isEntire or
     * on mediaList. The whole-book types -1, 11, 15 and 12 are taken whatever their status,
     * filtered only by the all flag.
     */
    private void addPdfFileTask(int bookId, boolean isEntire, ArrayList<Integer> mediaList, ArrayList<LessonTask> taskList, Cursor dataCursor, int fileDownloadStatus, int fileType, boolean all) {
        if (fileType != -1 && fileType != 11 && fileType != 15 && fileType != 12) {
            if (fileType != 8 && fileType != 23) {
                if (fileDownloadStatus == 0) {
                    // Ordinary rows pass 0 as sortIndex; rows already downloaded (non-zero status)
                    // are left out.
                    taskList.add(readFileTask(dataCursor, bookId, 0));
                }
            } else {
                // media files are only taken when the whole book is wanted or the media id is in the list
                boolean contain = isEntire;
                if (!isEntire) {
                    // mediaList comes from getVideoMediaIds and is compared as ints; an empty list
                    // lets no type 8 or 23 row through in partial mode.
                    int mediaId = dataCursor.getInt(dataCursor.getColumnIndex("file_media_id"));
                    for (int mId : mediaList) {
                        if (mediaId == mId) {
                            contain = true;
                            break;
                        }
                    }
                }
                if (contain) {
                    taskList.add(readFileTask(dataCursor, bookId, 0));
                }
            }
        } else if (all && fileType != 11 || !all && fileType != -1) {
            // Here the row's download status goes into readFileTask's sortIndex argument, while
            // the other branches pass 0.
            taskList.add(readFileTask(dataCursor, bookId, fileDownloadStatus));
        }
    }

    /**
     * Removes every file_info row of the id; the caller owns db and closes it.
     */
    private void deleteFileInfo(SQLiteDatabase db, int bookId) {
        String where = "file_book_id=?";
        String[] whereValue = new String[]{String.valueOf(bookId)};
        db.delete("file_info", where, whereValue);
    }

    /**
     * Records the smallest page each media with show type 3 appears on. link_show_value must be an
     * integer string; a NumberFormatException is not caught here and ends saveDownloadQuest with
     * an SQLException.
     */
    private void collectShowMediaPages(SQLiteDatabase db, int bookId, SparseArray<Integer> mediaPageArray) {
        final String table = "book_link";
        String[] columns = new String[]{"link_page", "link_show_value"};
        String selection = "link_show_type=? AND link_book_id=?";
        String[] selectionArgs = new String[]{String.valueOf(3), String.valueOf(bookId)};
        // Rows come sorted by page descending, but putMediaPage keeps the minimum, so the order
        // does not change the result.
        Cursor BLinkCursor = db.query(table, columns, selection, selectionArgs, null, null, "link_page DESC ");
        if (BLinkCursor != null) {
            while (BLinkCursor.moveToNext()) {
                int page = BLinkCursor.getInt(BLinkCursor.getColumnIndex("link_page"));
                String showValue = BLinkCursor.getString(BLinkCursor.getColumnIndex("link_show_value"));
                if (!TextUtils.isEmpty(showValue)) {
                    putMediaPage(mediaPageArray, Integer.parseInt(showValue), page);
                }
            }
            BLinkCursor.close();
        }
    }

    /**
     * Inserts one file_info row per media of mediaType that has an entry in mediaPageArray, with
     * that page and the given sortIndex; media without an entry are not queued. For fileType 8 a
     * non-empty subtitle url adds a type 23 row with the same page and file size, but with
     * sortIndex equal to the page instead of the passed value.
     */
    private void insertMediaFiles(SQLiteDatabase db, int bookId, SparseArray<Integer> mediaPageArray, int sortIndex, int mediaType, int fileType) {
        String columns[] = new String[]{"media_id", "media_file_size", "media_url", "media_subtitle_url"};
        String selection = "media_book_id=? AND media_type=?";
        String selectionArgs[] = new String[]{String.valueOf(bookId), String.valueOf(mediaType)};
        Cursor mediaCursor = db.query("media_list", columns, selection, selectionArgs, null, null, null);
        if (mediaCursor != null) {
            // One ContentValues serves every row; insertFileInfo clears it before each insert.
            ContentValues values = new ContentValues();
            while (mediaCursor.moveToNext()) {
                int mediaId = mediaCursor.getInt(mediaCursor.getColumnIndex("media_id"));
                long fileSize = mediaCursor.getLong(mediaCursor.getColumnIndex("media_file_size"));
                String url = mediaCursor.getString(mediaCursor.getColumnIndex("media_url"));
                String subtitleUrl = mediaCursor.getString(mediaCursor.getColumnIndex("media_subtitle_url"));
                Integer pageInteger = mediaPageArray.get(mediaId);
                if (pageInteger != null) {
                    int page = pageInteger;
                    insertFileInfo(db, values, bookId, fileType, page, mediaId, fileSize, url, 0, sortIndex);
                    if (fileType == 8 && !TextUtils.isEmpty(subtitleUrl)) {
                        insertFileInfo(db, values, bookId, 23, page, mediaId, fileSize, subtitleUrl, 0, page);
                    }
                }
            }
            mediaCursor.close();
        }
    }

    /**
     * Queues the book's media: first one row per show or event link through
     * insertMediaFilesPlaceholder, then media type 1 as file type 7 with order pageCount + 1 and
     * media type 2 as file type 8 with order pageCount + 2. In full mode the page rows use
     * pageCount + 3, so with pageCount 100 the type 7 rows (101) and type 8 rows (102) sort ahead
     * of the page rows (103).
     */
    private void insertMediaFileInfos(SQLiteDatabase db, int bookId, PdfBookInfo dbInfo) {
        ArrayList<PageLinkInfo> pageLinkInfos = getPageLinkInfos(db, bookId);
        insertMediaFilesPlaceholder(db, bookId, pageLinkInfos);

        SparseArray<Integer> idArray = getMediaFirstPages(db, bookId, dbInfo.bgmId);
        insertMediaFiles(db, bookId, idArray, dbInfo.pageCount + 1, 1, 7);
        insertMediaFiles(db, bookId, idArray, dbInfo.pageCount + 2, 2, 8);
    }

    /**
     * Adds a type 13 row for each page from 1 to pageCount, all pointing at bigPdfUrl and sharing
     * order pageCount + 3; a pageCount of 0 or less adds none.
     */
    private void insertPageFiles(SQLiteDatabase db, int bookId, PdfBookInfo dbInfo, ContentValues values) {
        for (int i = 1; i <= dbInfo.pageCount; i++) {
            insertFileInfo(db, values, bookId, 13, i, 0, 0, dbInfo.bigPdfUrl, 0, dbInfo.pageCount + 3);
        }
    }

    /**
     * Collects (page, show value) pairs of links whose show type is 3, 4 or 5, skipping empty
     * values.
     */
    private void collectShowLinks(SQLiteDatabase db, int bookId, ArrayList<PageLinkInfo> dataList) {
        final String table = "book_link";
        String columns[] = new String[]{"link_page", "link_show_value"};
        String selection = "(link_show_type=? OR link_show_type=? OR link_show_type=?) AND link_book_id=?";
        String selectionArgs[] = new String[]{String.valueOf(4), String.valueOf(5),
                String.valueOf(3), String.valueOf(bookId)};
        Cursor BLinkCursor = db.query(table, columns, selection, selectionArgs, null, null, null);

        if (BLinkCursor != null) {
            while (BLinkCursor.moveToNext()) {
                int page = BLinkCursor.getInt(BLinkCursor.getColumnIndex("link_page"));
                String showValue = BLinkCursor.getString(BLinkCursor.getColumnIndex("link_show_value"));
                if (!TextUtils.isEmpty(showValue)) {
                    dataList.add(new PageLinkInfo(page, showValue));
                }
            }
            BLinkCursor.close();
        }
    }

    /**
     * Writes one file_info row with the given fields, using file_book_id as
     * SQLiteDatabase.insert's null-column hack. Clearing first means the row holds exactly these
     * eight columns whatever the shared ContentValues held before.
     */
    private void insertFileInfo(SQLiteDatabase db, ContentValues values, int bookId, int fileType, int page, int mediaId, long fileSize, String url, int downloadStatus, int sortIndex) {
        values.clear();
        values.put("file_book_id", bookId);
        values.put("file_type", fileType);
        values.put("file_page_no", page);
        values.put("file_order_no", sortIndex);
        values.put("file_media_id", mediaId);
        values.put("file_size", fileSize);
        values.put("file_url", url);
        values.put("file_download_status", downloadStatus);
        db.insert("file_info", "file_book_id", values);
    }

    /**
     * Queues the course cover as type 18 at page 0 with order -1, ahead of lesson rows, whose
     * order is their lesson number.
     */
    private void insertCourseCover(SQLiteDatabase db, Course course) {
        insertFileInfo(db, new ContentValues(), course.id, 18, 0, 0, 0, course.cover, 0, -1);
    }

    /**
     * Light set used when downloadMode is 1: the first pdf (type 24), the auth file (16) and the
     * big pdf (17) with orders -3, -2 and -1, so they sort before any page or media row.
     */
    private void insertBaseFileInfos(SQLiteDatabase db, DownloadInfo info, PdfBookInfo dbInfo) {
        ContentValues values = new ContentValues();
        insertFileInfo(db, values, info.bookId, 24, 0, 0, 0, dbInfo.firstPdfUrl, 0, -3);
        insertFileInfo(db, values, info.bookId, 16, 0, 0, 0, dbInfo.bigAuthUrl, 0, -2);
        insertFileInfo(db, values, info.bookId, 17, 0, 0, 0, dbInfo.bigPdfUrl, 0, -1);
    }

    /**
     * Full set used for any downloadMode other than 1: whole-book rows with orders -8 to -5 and -1
     * lead the queue, then one type 13 row per page. The font row keeps the status read earlier by
     * getFontDownloadStatus; a non-zero status keeps it out of getPdfFiles, since addPdfFileTask
     * takes type 1 rows only at status 0.
     */
    private void insertFullFileInfos(SQLiteDatabase db, DownloadInfo info, PdfBookInfo dbInfo, int fontDownloadStatus) {
        ContentValues values = new ContentValues();
        insertFileInfo(db, values, info.bookId, -1, 0, 0, 0, dbInfo.firstPdfUrl, 0, -8);
        //授权书
        insertFileInfo(db, values, info.bookId, 11, 0, 0, 0, dbInfo.bigAuthUrl, 0, -7);
        //大包
        insertFileInfo(db, values, info.bookId, 15, 0, 0, 0, dbInfo.bigZipUrl, 0, -6);
        //字体
        insertFileInfo(db, values, info.bookId, 1, 0, 0, 0, dbInfo.fontUrl, fontDownloadStatus, -5);
        //大包pdf
        insertFileInfo(db, values, info.bookId, 12, 0, 0, 0, dbInfo.bigPdfUrl, 0, -1);
        //每页
        insertPageFiles(db, info.bookId, dbInfo, values);
    }

    /**
     * Deletes, for each i, rows of tables[i] whose colmuns[i] equals bookId. The arrays are read
     * in step, so they must have the same length and order; a shorter colmuns ends the loop with
     * an index error part way through.
     */
    private void deleteRowsByBookId(SQLiteDatabase db, String[] tables, String[] colmuns, int bookId) {
        for(int i = 0; i < tables.length; i++) {
            db.delete(tables[i], colmuns[i] + "=?", new String[]{String.valueOf(bookId)});
        }
    }

    // Keeps the smallest page a media is used on.
    private void putMediaPage(SparseArray<Integer> mediaPageArray, int mediaId, int page) {
        // Example: stored page 5 and new page 2 gives 2; new page 8 keeps 5; no entry stores the
        // new page.
        Integer pageInteger = mediaPageArray.get(mediaId);
        if (pageInteger == null || page < pageInteger) {
            mediaPageArray.put(mediaId, page);
        }
    }

    /**
     * Records the smallest page each media referenced by event types 2, 3 and 4 appears on. Type 2
     * values list segments and only parts with exactly three pieces count; types 3 and 4 hold a
     * single media id. Example: "12_0_30|15_5_9|x" on page 4 records media 12 and 15 at page 4 and
     * ignores "x".
     */
    private void collectEventMediaPages(SQLiteDatabase db, int bookId, SparseArray<Integer> mediaPageArray) {
        final String table = "book_link";
        String columns[] = new String[]{"link_page", "link_event_value", "link_event_type"};
        String selection = "(link_event_type=? OR link_event_type=? OR link_event_type=?) AND link_book_id=?";
        String selectionArgs[] = new String[]{String.valueOf(2), String.valueOf(3),
                String.valueOf(4), String.valueOf(bookId)};
        Cursor eventLinkCursor = db.query(table, columns, selection, selectionArgs, null, null, "link_page DESC ");

        if (eventLinkCursor != null) {
            while (eventLinkCursor.moveToNext()) {
                int page = eventLinkCursor.getInt(eventLinkCursor.getColumnIndex("link_page"));
                String eventValue = eventLinkCursor.getString(eventLinkCursor.getColumnIndex("link_event_value"));
                int eventType = eventLinkCursor.getInt(eventLinkCursor.getColumnIndex("link_event_type"));
                if (!TextUtils.isEmpty(eventValue)) {
                    if (eventType == 2) {
                        // "mediaId_start_end|mediaId_start_end|..."
                        String[] wildValueArray = eventValue.split("\\u007c");
                        for (String sub : wildValueArray) {
                            String[] singleValueArray = sub.split("_");
                            if (singleValueArray.length == 3) {
                                String mId = singleValueArray[0];
                                if (!TextUtils.isEmpty(mId)) {
                                    putMediaPage(mediaPageArray, Integer.parseInt(mId), page);
                                }
                            }
                        }
                        // continue skips the single-id parse below, which would throw on a segment
                        // list.
                        continue;
                    }
                    // Event types 3 and 4 must hold a plain integer; a non-numeric value throws
                    // NumberFormatException, which surfaces from saveDownloadQuest as an
                    // SQLException.
                    putMediaPage(mediaPageArray, Integer.parseInt(eventValue), page);
                }
            }
            eventLinkCursor.close();
        }
    }

    /**
     * Collects (page, event value) pairs for event types 5 and 6. The event value goes into
     * PageLinkInfo's show value slot, which insertMediaFilesPlaceholder then reads as a media id.
     */
    private void collectEventLinks(SQLiteDatabase db, int bookId, ArrayList<PageLinkInfo> dataList) {
        final String table = "book_link";
        String[] columns = new String[]{"link_page", "link_event_value"};
        String selection = "(link_event_type=? OR link_event_type=?) AND link_book_id=?";
        String selectionArgs[] = new String[]{String.valueOf(5), String.valueOf(6),
                String.valueOf(bookId)};
        Cursor BLinkCursor = db.query(table, columns, selection, selectionArgs, null, null, null);

        if (BLinkCursor != null) {
            while (BLinkCursor.moveToNext()) {
                int page = BLinkCursor.getInt(BLinkCursor.getColumnIndex("link_page"));
                String showValue = BLinkCursor.getString(BLinkCursor.getColumnIndex("link_event_value"));
                if (!TextUtils.isEmpty(showValue)) {
                    dataList.add(new PageLinkInfo(page, showValue));
                }
            }
            BLinkCursor.close();
        }
    }

    /**
     * Reads page background music rows. Unlike the other collectors this uses put directly, so it
     * overwrites pages set from show and event links. Rows come by page descending, so for a media
     * on several bgm pages the smallest page is written last and stays.
     */
    private void collectBgmMediaPages(SQLiteDatabase db, int bookId, SparseArray<Integer> mediaPageArray) {
        final String table = "book_page_bgm";
        String columns[] = new String[]{"bgm_book_page", "bgm_media_id"};
        String selection = "bgm_book_id=?";
        String selectionArgs[] = new String[]{String.valueOf(bookId)};
        Cursor bgmCursor = db.query(table, columns, selection, selectionArgs, null, null, "bgm_book_page DESC ");

        if (bgmCursor != null) {
            while (bgmCursor.moveToNext()) {
                int page = bgmCursor.getInt(bgmCursor.getColumnIndex("bgm_book_page"));
                String bgmId = bgmCursor.getString(bgmCursor.getColumnIndex("bgm_media_id"));
                if (!TextUtils.isEmpty(bgmId)) {
                    mediaPageArray.put(Integer.parseInt(bgmId), page);
                }
            }
            bgmCursor.close();
        }
    }

    /**
     * Show links first, then event links. Duplicates are kept, so a media used by several links
     * gets several placeholder rows.
     */
    private ArrayList<PageLinkInfo> getPageLinkInfos(SQLiteDatabase db, int bookId) {
        ArrayList<PageLinkInfo> pageLinkInfos = new ArrayList<>();
        collectShowLinks(db, bookId, pageLinkInfos);
        collectEventLinks(db, bookId, pageLinkInfos);
        return pageLinkInfos;
    }

    /**
     * For each link pair, looks up the media by id and book and inserts one file row typed from
     * media type: 3 becomes 4, 2 becomes 5, anything else 6. A link whose value matches no
     * media_list row adds nothing.
     */
    private void insertMediaFilesPlaceholder(SQLiteDatabase db, int bookId, ArrayList<PageLinkInfo> pageLinkInfos) {
        String columns[] = new String[]{"media_type", "media_file_size", "media_url"};
        String selection = "media_id=? AND media_book_id=?";
        String selectionArgs[] = new String[]{"0", String.valueOf(bookId)};

        for (PageLinkInfo pageLinkInfo : pageLinkInfos) {
            String showValue = pageLinkInfo.getShowValue();
            // The same selectionArgs array is reused; only the media id slot changes for each
            // link.
            selectionArgs[0] = showValue;
            Cursor mediaCursor = db.query("media_list", columns, selection, selectionArgs, null, null, null);
            if (mediaCursor != null) {
                ContentValues values = new ContentValues();
                if (mediaCursor.moveToNext()) {
                    int mediaType = mediaCursor.getInt(mediaCursor.getColumnIndex("media_type"));
                    long fileSize = mediaCursor.getLong(mediaCursor.getColumnIndex("media_file_size"));
                    String url = mediaCursor.getString(mediaCursor.getColumnIndex("media_url"));

                    int fileType;
                    if (mediaType == 3) {
                        fileType = 4;
                    } else if (mediaType == 2) {
                        fileType = 5;
                        // Type 2 media are queued as a picture: size 0 and the url's text after
                        // the last dot swapped for jpg, e.g. "v/a12.mp4" becomes "v/a12.jpg".
                        fileSize = 0;
                        url = url.substring(0, url.lastIndexOf(".")) + ".jpg";
                    } else {
                        fileType = 6;
                    }

                    // A value that does not parse falls back to media id 0 after printing the
                    // trace, so the row is still inserted.
                    int mediaId = 0;
                    try {
                        mediaId = TextUtils.isEmpty(showValue) ? 0 : Integer.parseInt(showValue);
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                    int page = pageLinkInfo.getPage();
                    int sortIndex;
                    // Page 1 media get orders -4 (other types), -3 (type 3) and -2 (type 2), which
                    // in a full download places them after the font row (-5) and before the big
                    // pdf (-1); media on later pages use the page number as order.
                    if (page == 1) {
                        sortIndex = mediaType == 3 ?
                                -3 :
                                (mediaType == 2 ? -2 : -4);
                    } else {
                        sortIndex = page;
                    }
                    insertFileInfo(db, values, bookId, fileType, page, mediaId, fileSize, url, 0, sortIndex);
                }
                mediaCursor.close();
            }
        }
    }

    /**
     * Copies the five file_info columns into a LessonTask. The cursor must include file_media_id,
     * which getCourseLessonFiles' query does not select, hence readLessonTask there.
     */
    private LessonTask readFileTask (Cursor dataCursor, int bookId, int sortIndex) {
        int fileType = dataCursor.getInt(dataCursor.getColumnIndex("file_type"));
        int page = dataCursor.getInt(dataCursor.getColumnIndex("file_page_no"));
        int mediaId = dataCursor.getInt(dataCursor.getColumnIndex("file_media_id"));
        long fileSize = dataCursor.getLong(dataCursor.getColumnIndex("file_size"));
        String url = dataCursor.getString(dataCursor.getColumnIndex("file_url"));
        return new LessonTask(bookId, fileType, page, mediaId, fileSize, url, sortIndex);
    }

    /**
     * Fills a show-type item from dataMap, keyed by its path (the link_show_value). Each of the
     * three types gets the local file path as name and the index 1 value as mediaPassword; type 3
     * also takes the subtitle url as key and the file state as count, and type 5 the show font. A
     * missing or wrong-sized entry leaves the item as it was.
     */
    private void fillShowMedia(HashMap<String, ArrayList<Object>> dataMap, MediaItem mLink, String showFontColor, int showFontSize) {
        ArrayList<Object> mediaInfo = dataMap.get(mLink.path);
        if (mediaInfo != null && mediaInfo.size() == 4) {
            mLink.name = (String) mediaInfo.get(0);
            mLink.mediaPassword = (String) mediaInfo.get(1);
            if (3 == mLink.type) {
                mLink.key = (String) mediaInfo.get(2);
                mLink.count = (Integer) mediaInfo.get(3);
            }
            if (5 == mLink.type) {
                mLink.showFontColor = showFontColor;
                mLink.showFontSize = showFontSize;
            }
        }
    }

    /**
     * Event mode 3: one list entry covering the whole media, with start and end both "0".
     * mediaList is set in every case and stays empty when the media id is not in dataMap.
     */
    private void fillWholeMediaEvent(HashMap<String, ArrayList<Object>> dataMap, MediaItem mLink) {
        mLink.mediaList = new ArrayList<>();
        HashMap<String, String> muItem = new HashMap<>();
        ArrayList<Object> mediaInfo = dataMap.get(mLink.url);
        if (mediaInfo != null && mediaInfo.size() == 4) {
            muItem.put("KEY_MEDIA_ID", mLink.url);
            muItem.put("KEY_START_TIME", "0");
            muItem.put("KEY_END_TIME", "0");
            muItem.put("KEY_FILE_NAME", String.valueOf(mediaInfo.get(0)));
            muItem.put("KEY_MEDIA_PWD", String.valueOf(mediaInfo.get(1)));
            mLink.mediaList.add(muItem);
        }
    }

    /**
     * Event mode 2: one map per pipe-separated part of url. A part without exactly three
     * underscore pieces gives a map with no id or times, and its lookup with "" finds nothing,
     * since map keys come from integers; that empty map is still added, so list positions follow
     * the parts. Example: "12_0_30|bad" gives two entries, the second empty.
     */
    private void fillMediaSegments(HashMap<String, ArrayList<Object>> dataMap, MediaItem mLink, int audioOrder) {
        mLink.audioOrder = audioOrder;
        mLink.mediaList = new ArrayList<>();
        // "mediaId_start_end|mediaId_start_end|..."
        for (String sub : mLink.url.split("\\u007c")) {
            HashMap<String, String> muItem = new HashMap<>();
            String[] singleValueArray = sub.split("_");
            String mediaId = "";
            if (singleValueArray.length == 3) {
                mediaId = String.valueOf(singleValueArray[0]);
                muItem.put("KEY_MEDIA_ID", mediaId);
                muItem.put("KEY_START_TIME", String.valueOf(singleValueArray[1]));
                muItem.put("KEY_END_TIME", String.valueOf(singleValueArray[2]));
            }
            ArrayList<Object> mediaInfo = dataMap.get(mediaId);
            if (mediaInfo != null && mediaInfo.size() == 4) {
                muItem.put("KEY_FILE_NAME", String.valueOf(mediaInfo.get(0)));
                muItem.put("KEY_MEDIA_PWD", String.valueOf(mediaInfo.get(1)));
            }
            mLink.mediaList.add(muItem);
        }
    }

    /**
     * Event modes 4 to 6: sets localPath, not name as fillShowMedia does, and mediaPassword from
     * the url's media entry. Mode 4 also takes the subtitle url as key and the file state as
     * count, and mode 6 the event font.
     */
    private void fillEventMedia(HashMap<String, ArrayList<Object>> dataMap, MediaItem mLink, String eventFontColor, int eventFontSize) {
        ArrayList<Object> mediaInfo = dataMap.get(mLink.url);
        if (mediaInfo != null && mediaInfo.size() == 4) {
            mLink.localPath = String.valueOf(mediaInfo.get(0));
            mLink.mediaPassword = String.valueOf(mediaInfo.get(1));
            if (4 == mLink.mode) {
                mLink.key = (String) mediaInfo.get(2);
                mLink.count = (Integer) mediaInfo.get(3);
            }
            if (6 == mLink.mode) {
                mLink.eventFontColor = eventFontColor;
                mLink.eventFontSize = eventFontSize;
            }
        }
    }

    /**
     * Empties each named table with the always-true where "1=1" on one open database, which the
     * finally block closes even when a delete fails part way.
     */
    private void deleteTables(String[] tables) throws SQLException {
        SQLiteDatabase db = ResourceCache.getInstance().openDatabase();
        try {
            for(String tableName : tables) {
                db.delete(tableName, "1=1", null);
            }
        }
        catch (Exception e) {
            throw new SQLException("delete table from array error",e);
        }
        finally {
            ResourceCache.getInstance().closeDatabase();
        }
    }

    /**
     * Columns refreshed by updateBookInfo: display, background music and layout settings plus the
     * first pdf and auth urls. Page count, size, the other urls, book_update_time and read_auth_ts
     * keep their stored values.
     */
    private ContentValues buildBookUpdateValues (PdfBookInfo info) {
        ContentValues values = new ContentValues();
        values.put("book_free_page", info.freePage);
        values.put("book_bgm", info.bgmId);
        values.put("book_bgm_start", info.bgmStart);
        values.put("book_bgm_end", info.bgmEnd);
        values.put("book_bgm_loop", info.bgmLoop);
        values.put("book_page_bgm_loop", info.pageBgmLoop);
        values.put("book_display", info.display);
        values.put("book_menu_visible", info.menuVisible);
        values.put("book_orientation", info.orientation);
        values.put("book_type_setting", info.typeSetting);
        values.put("book_page_show_type",info.pageShowType);
        values.put("ppt_page_show_type",info.pptPageShowType);
        values.put("book_first_pdf_url", info.firstPdfUrl);
        values.put("book_big_auth_url",info.bigAuthUrl);

        return values;
    }

    /**
     * Queues each lesson's files: course type 2 adds one type 21 row; type 3 adds a type 19
     * picture row when a picture url could be derived, then a type 22 row. Any course type adds a
     * type 20 subtitle row when the subtitle flag is 1 and its url is non-empty. Lessons with an
     * empty url are skipped whole, and other course types queue only the subtitle.
     */
    private void insertLessonFileInfos(SQLiteDatabase db, int bookId) {
        final String table = "lesson_info";
        String columns[] = new String[]{"lesson_no", "lesson_size","lesson_file_url", "lesson_subtitle_url", "lesson_has_subtitle", "lesson_course_type"};
        String[] selectionArgs = new String[]{String.valueOf(bookId)};
        Cursor lessonCursor = db.query(table, columns, "lesson_course_id=?", selectionArgs, null, null, null);
        if (lessonCursor != null) {
            ContentValues values = new ContentValues();

            while (lessonCursor.moveToNext()) {
                int lessonNo = lessonCursor.getInt(lessonCursor.getColumnIndex("lesson_no"));
                int hasSubtitle = lessonCursor.getInt(lessonCursor.getColumnIndex("lesson_has_subtitle"));
                int courseType = lessonCursor.getInt(lessonCursor.getColumnIndex("lesson_course_type"));
                long fileSize = lessonCursor.getLong(lessonCursor.getColumnIndex("lesson_size"));
                String url = lessonCursor.getString(lessonCursor.getColumnIndex("lesson_file_url"));
                String subtitleUrl = lessonCursor.getString(lessonCursor.getColumnIndex("lesson_subtitle_url"));

                String picUrl = "";
                // The picture url replaces the text after the last dot with jpg, e.g. "c/l1.mp3"
                // becomes "c/l1.jpg"; a null url, no dot or a dot at position 0 leaves it empty.
                int index = url == null ? -1 : url.lastIndexOf(".");
                if (index > 0) {
                    picUrl = url.substring(0, index) + ".jpg";
                }

                if (!TextUtils.isEmpty(url)) {

                    int fileType = -1;
                    if (courseType == 2) {
                        fileType = 21;
                    }
                    else if (courseType == 3) {
                        if (!TextUtils.isEmpty(picUrl)) {
                            insertFileInfoSimple(db, values, bookId, 19, lessonNo, 0, picUrl);
                        }
                        fileType = 22;
                    }
                    if (hasSubtitle == 1 && !TextUtils.isEmpty(subtitleUrl)) {
                        insertFileInfoSimple(db, values, bookId, 20, lessonNo, 0, subtitleUrl);
                    }
                    if (fileType != -1) {
                        insertFileInfoSimple(db, values, bookId, fileType, lessonNo, fileSize, url);
                    }
                }
            }
            lessonCursor.close();
        }
    }

    /**
     * Lesson rows use the lesson number as both page and order, so getCourseLessonFiles returns
     * them lesson by lesson after the cover at order -1.
     */
    private void insertFileInfoSimple(SQLiteDatabase db, ContentValues values, int bookId, int fileType, int page, long fileSize, String url) {
        insertFileInfo(db, values, bookId, fileType, page, 0, fileSize, url, 0, page);
    }

    /**
     * Full book_info row for saveBookInfo. book_update_time and read_auth_ts are not included, so
     * after saveBookInfo's delete and insert their earlier values are gone until
     * updateBookUpdateTime or updateBookTsTime writes them.
     */
    private ContentValues buildBookValues (PdfBookInfo info) {
        ContentValues values = new ContentValues();
        values.put("book_id", info.bookId);
        values.put("book_page", info.pageCount);
        values.put("book_free_page", info.freePage);
        values.put("book_size", info.size);
        values.put("book_width", info.width);
        values.put("book_height", info.height);
        values.put("book_bgm", info.bgmId);
        values.put("book_bgm_start", info.bgmStart);
        values.put("book_bgm_end", info.bgmEnd);
        values.put("book_bgm_loop", info.bgmLoop);
        values.put("book_page_bgm_loop", info.pageBgmLoop);
        values.put("book_display", info.display);
        values.put("book_menu_visible", info.menuVisible);
        values.put("book_file_url", info.fileUrl);
        values.put("book_font_url", info.fontUrl);
        values.put("book_type", info.type);
        values.put("book_big_zip_url",info.bigZipUrl);
        values.put("book_big_pdf_url",info.bigPdfUrl);
        values.put("book_first_pdf_url",info.firstPdfUrl);
        values.put("book_big_pdf_map_url",info.bigPdfMapUrl);
        values.put("book_big_auth_url",info.bigAuthUrl);
        values.put("book_big_auth_map_url",info.bigAuthMapUrl);
        values.put("book_orientation",info.orientation);
        values.put("book_type_setting",info.typeSetting);
        values.put("book_page_show_type",info.pageShowType);
        values.put("ppt_page_show_type",info.pptPageShowType);
        values.put("bgm_play_state",info.bgmPlayState);

        return values;
    }

    /**
     * Column list shared by getDownloadInfo and getDownloadInfoByMember; readDownloadInfo reads
     * all seven by name, so each must stay in this list.
     */
    private String[] getDownloadColumns() {
        return new String[]{"download_book_id", "download_member_id", "download_media_progress", "download_pdf_progress",
                "download_media_status", "download_pdf_status", "download_is_offline"};
    }

    /**
     * Resolves a media id to its cache file path through getMediaUrl and
     * CacheFileUtil.getHashedFile. An empty url gives "", and a StorageException also gives ""
     * after printing the trace; an SQLException from getMediaUrl still propagates.
     */
    private String getMediaPath(int bookId, int mediaId) throws SQLException {
        String data = "";
        String mediaUrl = getMediaUrl(bookId,mediaId);

        try {
            if (!TextUtils.isEmpty(mediaUrl)){
                data = CacheFileUtil.getHashedFile(bookId, mediaUrl).getAbsolutePath();
            }
        }catch(StorageException sE) {
            sE.printStackTrace();
        }

        return data;
    }

    /**
     * Most recently read lesson number of the member in the course, by last_read_time; 1 when
     * there is no record.
     */
    private int getLastReadLessonNo(int courseId, int memberId) throws SQLException {
        int lastLesson = 1;
        String columns[] = new String[]{"lesson_no"};
        String[] selectionArgs = new String[]{String.valueOf(courseId), String.valueOf(memberId)};
        Cursor dataCursor = ResourceCache.getInstance().query("course_read_record", columns, "course_id=? AND member_id=?", selectionArgs, null, null, "last_read_time DESC ");

        if (dataCursor != null) {
            try {
                if (dataCursor.moveToNext()) {
                    lastLesson = dataCursor.getInt(dataCursor.getColumnIndex("lesson_no"));
                }
                dataCursor.close();
            }
            catch (Exception e) {
                throw new SQLException("fail to get last course read record",e);
            }
            finally {
                ResourceCache.getInstance().closeDatabase();
            }
        } else {
            ResourceCache.getInstance().closeDatabase();
        }
        return lastLesson;
    }

    /**
     * Maps lesson number to the playback position of its newest record. Rows come newest first and
     * only the first row per lesson is kept. Example: (lesson 2, position 30, time 200) then
     * (lesson 2, position 10, time 100) maps 2 to 30.
     */
    private SparseArray<Integer> getCourseReadRecords(int courseId, int memberId) throws SQLException {
        SparseArray<Integer> readRecordsArray = new SparseArray<>();
        String columns[] = new String[]{"lesson_no","position"};
        String[] selectionArgs = new String[]{String.valueOf(courseId), String.valueOf(memberId)};
        Cursor dataCursor = ResourceCache.getInstance().query("course_read_record", columns, "course_id=? AND member_id=?", selectionArgs, null, null, "last_read_time DESC ");

        if (dataCursor != null) {
            try {
                while (dataCursor.moveToNext()) {
                    int lessonNo = dataCursor.getInt(dataCursor.getColumnIndex("lesson_no"));
                    int position = dataCursor.getInt(dataCursor.getColumnIndex("position"));
                    if (readRecordsArray.indexOfKey(lessonNo) < 0) {
                        readRecordsArray.put(lessonNo, position);
                    }
                }
                dataCursor.close();
            }
            catch (Exception e) {
                throw new SQLException("fail to get course read record",e);
            }
            finally {
                ResourceCache.getInstance().closeDatabase();
            }
        } else {
            ResourceCache.getInstance().closeDatabase();
        }

        return readRecordsArray;
    }

    /**
     * Link styles of the book keyed by link type; a second row with the same type replaces the
     * first.
     */
    public HashMap<Integer, LinkStyle> getBookLinkSettings(int bookId) throws SQLException {
        HashMap<Integer, LinkStyle> linkSettingMap = new HashMap<>();

        final String table = "book_link_setting";
        String[] columns = new String[] {"link_blink", "link_type", "link_display", "link_border_color", "link_fill_color", "link_border_opacity", "link_fill_opacity"};
        String selection = "link_book_id=?";
        String[] selectionArgs = new String[]{String.valueOf(bookId)};
        Cursor linkSettingCursor = ResourceCache.getInstance().query(table, columns, selection, selectionArgs, null, null, null);
        if (linkSettingCursor != null) {
            try {
                while (linkSettingCursor.moveToNext()) {
                    int type = linkSettingCursor.getInt(linkSettingCursor.getColumnIndex("link_type"));
                    int display = linkSettingCursor.getInt(linkSettingCursor.getColumnIndex("link_display"));
                    String borderColor = linkSettingCursor.getString(linkSettingCursor.getColumnIndex("link_border_color"));
                    String fillColor = linkSettingCursor.getString(linkSettingCursor.getColumnIndex("link_fill_color"));
                    int borderOpacity = linkSettingCursor.getInt(linkSettingCursor.getColumnIndex("link_border_opacity"));
                    int fillOpacity = linkSettingCursor.getInt(linkSettingCursor.getColumnIndex("link_fill_opacity"));
                    int blink = linkSettingCursor.getInt(linkSettingCursor.getColumnIndex("link_blink"));
                    LinkStyle linkSetting = new LinkStyle(bookId, type, display, borderColor, fillColor, borderOpacity, fillOpacity, blink);
                    linkSettingMap.put(linkSetting.getType(), linkSetting);
                }
                linkSettingCursor.close();
            }catch (Exception e) {
                throw new SQLException("get link setting error",e);
            }
            finally {
                ResourceCache.getInstance().closeDatabase();
            }
        } else {
            ResourceCache.getInstance().closeDatabase();
        }
        return linkSettingMap;
    }

    /**
     * Returns a two-slot SparseArray: key 0 holds the ArrayList of MenuItem in menu_order, key 1 a
     * HashMap from page to the list index of the last menu item on that page. Example: items on
     * pages 1, 3 and 3 give {1=0, 3=2}. Both slots are filled even when no row is found, and
     * callers must cast their values.
     */
    public SparseArray<Object> getBookMenu(int bookId) throws SQLException{

        ArrayList<MenuItem> bookMenuList = new ArrayList<>();
        HashMap<Integer, Integer> menuPageMap = new HashMap<>();

        String columns[] = new String[]{"menu_order", "menu_level", "menu_page", "menu_value"};
        String[] selectionArgs = new String[]{String.valueOf(bookId)};
        Cursor menuCursor = ResourceCache.getInstance().query("book_menu", columns, "menu_book_id=?", selectionArgs, null, null, "menu_order");
        if (menuCursor != null) {
            try {
                while (menuCursor.moveToNext()) {
                    int order = menuCursor.getInt(menuCursor.getColumnIndex("menu_order"));
                    int level = menuCursor.getInt(menuCursor.getColumnIndex("menu_level"));
                    int page = menuCursor.getInt(menuCursor.getColumnIndex("menu_page"));
                    String value = menuCursor.getString(menuCursor.getColumnIndex("menu_value"));
                    MenuItem menuItem = new MenuItem(bookId, level, page, order, value);
                    bookMenuList.add(menuItem);
                    menuPageMap.put(page,bookMenuList.size() - 1);
                }
                menuCursor.close();
            }catch (Exception e) {
                throw new SQLException("fail to get book menu",e);
            }
            finally {
                ResourceCache.getInstance().closeDatabase();
            }
        } else {
            ResourceCache.getInstance().closeDatabase();
        }

        SparseArray<Object> bookMenuAndPageSparseArray = new SparseArray<>();
        bookMenuAndPageSparseArray.put(0,bookMenuList);
        bookMenuAndPageSparseArray.put(1,menuPageMap);

        return bookMenuAndPageSparseArray;
    }

    /**
     * First matching row's big pdf url, or "" when the book has no row; getBigPdfUrlOnly reads the
     * last row instead.
     */
    public String getBigPdfUrl(int bookId) throws SQLException {
        String data="";
        final String table = "book_info";
        String column[] = new String[] {"book_big_pdf_url"};
        String[] selectionArgs = new String[]{String.valueOf(bookId)};
        Cursor dataCursor = ResourceCache.getInstance().query(table, column, "book_id=?", selectionArgs, null, null, null);

        if(dataCursor != null) {
            try{
                if(dataCursor.moveToNext()) {
                    data = dataCursor.getString(dataCursor.getColumnIndex("book_big_pdf_url"));
                }
                dataCursor.close();
            }catch(Exception e) {
                throw new SQLException("get book info error",e);
            } finally {
                ResourceCache.getInstance().closeDatabase();
            }
        } else {
            ResourceCache.getInstance().closeDatabase();
        }
        return data;
    }

    /**
     * Returns null, not "", when the course row is missing.
     */
    public String getCourseCoverUrl(int courseId) throws SQLException{
        String data = null;
        final String table = "course_info";
        String columns[] = new String[]{"course_cover_url"};
        String[] selectionArgs = new String[]{String.valueOf(courseId)};
        Cursor data_cursor = ResourceCache.getInstance().query(table, columns, "course_id=?", selectionArgs, null, null, null);

        if(data_cursor != null) {
            try {
                if(data_cursor.moveToNext()) {
                    data = data_cursor.getString(data_cursor.getColumnIndex("course_cover_url"));
                }
                data_cursor.close();
            }catch(Exception e) {
                throw new SQLException("get course coverUrl error",e);
            }finally{
                ResourceCache.getInstance().closeDatabase();
            }
        } else {
            ResourceCache.getInstance().closeDatabase();
        }
        return data;
    }

    /**
     * Returns {lesson count, trial}, with 0 for both when the course row is missing.
     */
    public int[] getCourseLessonCountAndTrial(int courseId) throws SQLException{
        int data1 = 0, data2 = 0;
        final String table = "course_info";
        String columns[] = new String[]{"course_lesson_count", "course_trial"};
        String[] selectionArgs = new String[]{String.valueOf(courseId)};
        Cursor data_cursor = ResourceCache.getInstance().query(table, columns, "course_id=?", selectionArgs, null, null, null);

        if(data_cursor != null) {
            try {
                if(data_cursor.moveToNext()) {
                    data1 = data_cursor.getInt(data_cursor.getColumnIndex("course_lesson_count"));
                    data2 = data_cursor.getInt(data_cursor.getColumnIndex("course_trial"));
                }
                data_cursor.close();
            }catch(Exception e) {
                throw new SQLException("get course LessonCount error",e);
            }finally{
                ResourceCache.getInstance().closeDatabase();
            }
        } else {
            ResourceCache.getInstance().closeDatabase();
        }
        return new int[]{data1, data2};
    }

    /**
     * Loads lessons and menu first, then the last read lesson, each opening and closing the
     * database on its own, and only then reads the course row. lastReadNo stays 0 when pushSetting
     * is null; otherwise it is the stored lesson or getLastReadLessonNo's default of 1. Returns
     * null when the course row is missing, dropping the loaded lists.
     */
    public Course getCourseInfo(int courseId) throws SQLException {
        Course course = null;
        ArrayList<Lesson> lessonList = getLessonList(courseId);
        ArrayList<CourseFolder> courseMenuList = getCourseMenuList(courseId);
        int lastReadNo = 0;
        if (MyApplication.instance.pushSetting != null) {
            lastReadNo = getInstance().getLastReadLessonNo(courseId, MyApplication.instance.pushSetting.memberId);
        }

        final String table = "course_info";
        String columns[] = new String[]{"course_type", "course_name", "course_author", "course_cover_url", "course_media_url",
                "course_size", "course_trial", "course_lesson_count", "course_update_time"};
        String[] selectionArgs = new String[]{String.valueOf(courseId)};
        Cursor dataCursor = ResourceCache.getInstance().query(table, columns, "course_id=?", selectionArgs, null, null, null);
        if (dataCursor != null) {
            try {
                if (dataCursor.moveToNext()) {
                    int courseType = dataCursor.getInt(dataCursor.getColumnIndex("course_type"));
                    String courseName = dataCursor.getString(dataCursor.getColumnIndex("course_name"));
                    String courseAuthor = dataCursor.getString(dataCursor.getColumnIndex("course_author"));
                    String coverUrl = dataCursor.getString(dataCursor.getColumnIndex("course_cover_url"));
                    String mediaUrl = dataCursor.getString(dataCursor.getColumnIndex("course_media_url"));
                    long size = dataCursor.getLong(dataCursor.getColumnIndex("course_size"));
                    int trial = dataCursor.getInt(dataCursor.getColumnIndex("course_trial"));
                    int lessonCount = dataCursor.getInt(dataCursor.getColumnIndex("course_lesson_count"));
                    long updateTime = dataCursor.getLong(dataCursor.getColumnIndex("course_update_time"));
                    course = new Course(courseId, courseType, courseName, courseAuthor, coverUrl, mediaUrl, size, trial, lessonCount, updateTime, lessonList, courseMenuList,lastReadNo);
                }
                dataCursor.close();
            }
            catch (Exception e) {
                throw new SQLException("get course info error",e);
            }
            finally {
                ResourceCache.getInstance().closeDatabase();
            }
        } else {
            ResourceCache.getInstance().closeDatabase();
        }
        return course;
    }

    /**
     * Deletes everything stored for one id across sixteen tables on one open database. The same
     * value is matched against book and course columns alike, so a book and a course with the same
     * number are removed together.
     */
    public void removeBookData(int bookId) throws SQLException {
        // table[i] pairs with column[i]; both arrays hold sixteen entries in matching order.
        final String table[] = new String[]{"download_info", "file_info", "book_link", "book_link_setting", "book_menu", "book_page_bgm",
                "book_info", "media_list", "bookmark", "epub_bookmark", "epub_read_record", "course_info",
                "lesson_info", "course_menu", "course_read_record", "parser_encrypt_info"};
        final String column[] = new String[]{"download_book_id", "file_book_id", "link_book_id",
                "link_book_id", "menu_book_id", "bgm_book_id", "book_id", "media_book_id",
                "bookmark_book_id", "bookmark_book_id", "read_record_book_id", "course_id",
                "lesson_course_id", "course_id", "course_id", "parser_book_id"};

        SQLiteDatabase db = ResourceCache.getInstance().openDatabase();
        try {
            deleteRowsByBookId(db, table, column, bookId);
        }catch (Exception e) {
            throw new SQLException("remove book data by id error",e);
        }
        finally {
            ResourceCache.getInstance().closeDatabase();
        }
    }

    /**
     * Deletes the member's epub bookmarks on the given page of a section. Page bounds become
     * percents scaled by 100000 and truncated: page 2 of 4 gives 25000 to 50000, deleting
     * bookmark_percent values from 25000 up to but not including 50000. A null location gives
     * section 0 and an empty 0 to 0 range, so nothing matches. Returns the count from
     * ResourceCache.delete.
     */
    public int deleteEpubBookmarks(int bookId, EpubLocation epubLocation, int memberId) throws SQLException {

        int sectionNo = 0;
        float minPercent = 0;
        float maxPercent = 0;

        if (epubLocation != null) {
            sectionNo = epubLocation.sectionNo;
            // The float cast on the numerator makes both divisions floating point; integer
            // division would give 0 for page 2 of 4.
            minPercent = (float) (epubLocation.pageNo - 1) / epubLocation.totalPages;
            maxPercent = (float) epubLocation.pageNo / epubLocation.totalPages;
        }

        int minPercentInt = (int) (minPercent * 100000);
        int maxPercentInt = (int) (maxPercent * 100000);

        String[] whereValue = new String[]{String.valueOf(bookId), String.valueOf(memberId), String.valueOf(sectionNo), String.valueOf(minPercentInt), String.valueOf(maxPercentInt)};
        return ResourceCache.getInstance().delete("epub_bookmark",
                "bookmark_book_id=? AND bookmark_member_id=? AND bookmark_section_no=? AND bookmark_percent>=? AND bookmark_percent<?", whereValue);
    }

    /**
     * Inserts a new row on each call; no existing record for the book and member is replaced here.
     */
    public long saveEpubReadRecord(int bookId, int memberId, int sectionNo, float percent, long time) throws SQLException {
        ContentValues cv = new ContentValues();
        cv.put("read_record_book_id", bookId);
        cv.put("read_record_member_id", memberId);
        cv.put("read_record_section_no", sectionNo);
        cv.put("read_record_percent", percent);
        cv.put("read_record_last_read_time", time);
        return ResourceCache.getInstance().insert("epub_read_record", "read_record_book_id", cv);
    }

    /**
     * Appends a record on each call; readers pick the newest by last_read_time, and
     * getCourseReadRecords keeps only the newest per lesson.
     */
    public long saveCourseReadRecord(int courseId, int memberId, int lessonNo, int position, long time) throws SQLException {
        ContentValues cv = new ContentValues();
        cv.put("course_id", courseId);
        cv.put("member_id", memberId);
        cv.put("lesson_no", lessonNo);
        cv.put("position", position);
        cv.put("last_read_time", time);
        return ResourceCache.getInstance().insert("course_read_record", "course_id", cv);
    }

    /**
     * Stores chapter.percent as given; deleteEpubBookmarks compares bookmark_percent against
     * values scaled by 100000, so only percents on that scale fall inside its ranges.
     */
    public long saveEpubBookmark(int bookId, EpubChapter chapter, int memberId) throws SQLException {
        ContentValues values = new ContentValues();
        values.put("bookmark_book_id", bookId);
        values.put("bookmark_member_id", memberId);
        values.put("bookmark_section_no", chapter.sectionNo);
        values.put("bookmark_percent", chapter.percent);
        values.put("bookmark_text", chapter.text);
        values.put("bookmark_add_time", chapter.addTime);
        return ResourceCache.getInstance().insert("epub_bookmark", "bookmark_book_id", values);
    }

    /**
     * Returns the current member's download row for the book, creating it through
     * insertDownloadInfo when none exists. For an existing row, downloadAll only moves from false
     * to isOffline, never back, and openAfterLoad takes checked; these two changes stay in the
     * returned object and are not written to the row.
     */
    public DownloadInfo getDownloadInfo(int bookId, int type, boolean isOffline, boolean checked) throws SQLException {
        DownloadInfo dInfo = null;
        String[] whereValue = new String[]{String.valueOf(bookId), String.valueOf(MyApplication.instance.pushSetting.memberId)};
        String columns[] = getDownloadColumns();
        final String table = "download_info";
        // The book's zip url, map url and map size come from BookDao and are placed in the
        // returned object, not read from download_info.
        Book book = BookDao.getInstance().getBook(bookId);

        Cursor downloadCursor = ResourceCache.getInstance().query(table, columns, "download_book_id=? AND download_member_id=?", whereValue, null, null, null);
        if (downloadCursor != null) {
            try {
                // With several rows for the same book and member the last one read is used.
                while (downloadCursor.moveToNext()) {
                    dInfo = readDownloadInfo(downloadCursor, book.zipUrl, book.mapUrl, book.mapSize, type);
                }
                downloadCursor.close();
            } catch(Exception e) {
                throw new SQLException("fail to get download info with default check",e);
            } finally {
                ResourceCache.getInstance().closeDatabase();
            }
        } else {
            ResourceCache.getInstance().closeDatabase();
        }

        if(dInfo == null) {
            dInfo = insertDownloadInfo(bookId, type, isOffline, checked, book.zipUrl, book.mapUrl, book.mapSize);
        }
        else {
            if (!dInfo.downloadAll) {
                dInfo.downloadAll = isOffline;
            }
            dInfo.openAfterLoad = checked;
        }

        return dInfo;
    }

    /**
     * Every file row of one media in the book, whatever its download status, ordered by page then
     * file type.
     */
    public ArrayList<LessonTask> getMediaJumpFiles(int bookId, int mediaId) throws SQLException{
        ArrayList<LessonTask> dataList = new ArrayList<>();
        String columns[] = new String[]{"file_type", "file_page_no", "file_media_id", "file_size", "file_url"};
        String[] whereValue = new String[]{String.valueOf(bookId),String.valueOf(mediaId)};
        Cursor bookFileInfoCursor = ResourceCache.getInstance().query("file_info", columns, "file_book_id=? AND file_media_id=?", whereValue, null, null, "file_page_no,file_type");

        if (bookFileInfoCursor != null) {
            try {
                while (bookFileInfoCursor.moveToNext()) {
                    dataList.add(readFileTask(bookFileInfoCursor,bookId,0));
                }
                bookFileInfoCursor.close();
            }
            catch(Exception e){
                throw new SQLException("get media jump file error",e);
            }
            finally {
                ResourceCache.getInstance().closeDatabase();
            }
        } else {
            ResourceCache.getInstance().closeDatabase();
        }

        return dataList;
    }

    /**
     * Not-yet-downloaded rows of types 4, 5 and 6 on any of the given pages, ordered by page then
     * type. An empty page list skips the query and leaves the database alone.
     */
    public ArrayList<LessonTask> getPdfJumpFiles(int bookId, ArrayList<Integer> dataList) throws SQLException {
        ArrayList<LessonTask> downloadList = new ArrayList<>();

        if (dataList.size() > 0) {

            // The page numbers are inlined into the SQL by buildOrSelection; only bookId is a bind
            // argument.
            String selection = buildOrSelection(dataList, "file_page_no");
            String[] columns = new String[]{"file_type", "file_page_no", "file_media_id", "file_size", "file_url"};
            String[] whereValue = new String[]{String.valueOf(bookId)};
            Cursor bookFileInfoCursor = ResourceCache.getInstance().query("file_info", columns, "file_book_id=?" + selection
                    + " AND file_download_status=0 AND (file_type=4 OR file_type=5 OR file_type=6)", whereValue, null, null, "file_page_no,file_type");
            if (bookFileInfoCursor != null) {
                try {
                    while (bookFileInfoCursor.moveToNext()) {
                        downloadList.add(readFileTask(bookFileInfoCursor, bookId, 0));
                    }
                    bookFileInfoCursor.close();
                }catch (Exception e) {
                    throw new SQLException("get pdf jump file error",e);
                }finally {
                    ResourceCache.getInstance().closeDatabase();
                }
            } else {
                ResourceCache.getInstance().closeDatabase();
            }
        }

        return downloadList;
    }

    /**
     * Every file row of the book regardless of status, minus some types: isWeb drops types 16 and
     * 17, otherwise type 24 is dropped.
     */
    public ArrayList<LessonTask> getEpubFiles(int bookId, boolean isWeb) throws SQLException {
        ArrayList<LessonTask> downloadList = new ArrayList<>();
        String columns[] = new String[]{"file_type", "file_page_no", "file_media_id", "file_size", "file_download_status", "file_url"};
        String[] whereValue = new String[]{String.valueOf(bookId)};
        Cursor bookFileInfoCursor = ResourceCache.getInstance().query("file_info", columns, "file_book_id=?", whereValue, null, null, null);

        if (bookFileInfoCursor != null) {
            try {
                while(bookFileInfoCursor.moveToNext()) {
                    int fileType = bookFileInfoCursor.getInt(bookFileInfoCursor.getColumnIndex("file_type"));
                    if (isWeb ? fileType == 16 || fileType == 17 : fileType == 24) {
                        continue;
                    }
                    else {
                        downloadList.add(readFileTask(bookFileInfoCursor, bookId, 0));
                    }
                }
                bookFileInfoCursor.close();
            }catch (Exception e) {
                throw new SQLException("fail to get epub file info",e);
            }finally {
                ResourceCache.getInstance().closeDatabase();
            }
        } else {
            ResourceCache.getInstance().closeDatabase();
        }
        return downloadList;
    }

    /**
     * Lesson-file tasks for a course, in file_order_no then file_type order. The cover (type 18)
     * is taken in every case. With isQuestCover every other row except type 3 is taken; without it
     * only rows whose lesson is in status 4 and whose lesson number is at most lastReadLesson.
     */
    public ArrayList<LessonTask> getCourseLessonFiles(int courseId, boolean isQuestCover, int lastReadLesson) throws SQLException {
        ArrayList<LessonTask> downloadList = new ArrayList<>();
        // The LEFT JOIN keeps file rows that match no lesson, such as the cover at page 0; for
        // lesson rows file_page_no holds the lesson number.
        String sql = "SELECT file_type,file_page_no,file_size,file_url,lesson_file_status FROM file_info LEFT JOIN lesson_info " +
                "ON lesson_info.lesson_course_id=file_info.file_book_id AND lesson_info.lesson_no=file_info.file_page_no " +
                "WHERE file_book_id=? ORDER BY file_order_no,file_type";
        String selectionArgs[] = new String[]{String.valueOf(courseId)};

        Cursor lessonFileCursor = ResourceCache.getInstance().rawQuery(sql, selectionArgs);
        if (lessonFileCursor != null) {
            try {
                int lessonStatus, fileType;
                LessonTask task;

                while (lessonFileCursor.moveToNext()) {
                    lessonStatus = lessonFileCursor.getInt(lessonFileCursor.getColumnIndex("lesson_file_status"));
                    task = readLessonTask(lessonFileCursor, courseId, 0);
                    fileType = task.fileType;

                    //course_cover
                    if (fileType == 18) {
                        downloadList.add(task);
                        continue;
                    }

                    if ((isQuestCover && fileType != 3)  ||
                        (!isQuestCover && lessonStatus == 4 && task.pageNo <= lastReadLesson)) {
                        downloadList.add(task);
                        continue;
                    }
                }
                lessonFileCursor.close();
            }
            catch (Exception e) {
                throw new SQLException("fail to get course lesson file info",e);
            }
            finally {
                ResourceCache.getInstance().closeDatabase();
            }
        } else {
            ResourceCache.getInstance().closeDatabase();
        }
        return downloadList;
    }

    /**
     * Removes the book's link styles; saveLinkSettings only appends, so this runs before saving a
     * new set.
     */
    public void deleteLinkSettings(int bookId) throws SQLException {
        final String table = "book_link_setting";
        String where = "link_book_id=?";
        String[] whereValue = new String[]{String.valueOf(bookId)};
        ResourceCache.getInstance().delete(table, where, whereValue);
    }

    /**
     * Sets pdf status for one book and member; the write goes through ResourceCache.update, with
     * no closeDatabase call in this method.
     */
    public void updateDownloadPdfStatus(int bookId, int memberId, int status) throws SQLException {
        ContentValues values = new ContentValues();
        values.put("download_pdf_status", status);
        String where = "download_book_id=? AND download_member_id=?";
        String[] whereValue = new String[]{String.valueOf(bookId), String.valueOf(memberId)};
        ResourceCache.getInstance().update("download_info", values, where, whereValue);
    }

    /**
     * Uses its own openDatabase, so update errors are wrapped in SQLException and the database is
     * closed in finally.
     */
    public void updateBookUpdateTime(int bookId, long time) throws SQLException {
        SQLiteDatabase db = ResourceCache.getInstance().openDatabase();
        try {
            String[] whereValue = new String[]{String.valueOf(bookId)};
            ContentValues values = new ContentValues();
            values.put("book_update_time", time);
            db.update("book_info", values, "book_id=?", whereValue);
        }
        catch (Exception e) {
            throw new SQLException("update book update time error",e);
        }
        finally {
            ResourceCache.getInstance().closeDatabase();
        }
    }

    /**
     * Rebuilds the course's download queue: deletes its file rows, adds the cover for course types
     * 2 and 4 when a cover url exists, then adds lesson rows. The delete uses courseId and the
     * inserts course.id, so callers pass the same id for both to replace rather than add rows.
     */
    public void saveCourseDownloadQuest(int courseId, Course course) throws SQLException {
        SQLiteDatabase db = ResourceCache.getInstance().openDatabase();
        try {
            deleteFileInfo(db, courseId);
            if ((course.type == 2 || course.type == 4) && !TextUtils.isEmpty(course.cover)) {
                insertCourseCover(db, course);
            }
            insertLessonFileInfos(db, course.id);
        } catch (Exception e) {
            throw new SQLException("error insert download quest",e);
        }
        finally {
            ResourceCache.getInstance().closeDatabase();
        }
    }

    /**
     * Replaces the course row by delete then insert; course_update_time is not written, so an
     * earlier update time is gone until updateCourseUpdateTime sets it. A null course does
     * nothing.
     */
    public void saveCourseInfo(Course course) throws SQLException {
        if (course != null) {
            SQLiteDatabase db = ResourceCache.getInstance().openDatabase();
            try {
                String where = "course_id=?";
                String[] whereValue = new String[]{String.valueOf(course.id)};
                db.delete("course_info", where, whereValue);

                ContentValues values = new ContentValues();
                values.put("course_id", course.id);
                values.put("course_type", course.type);
                values.put("course_name", course.name);
                values.put("course_author", course.author);
                values.put("course_cover_url", course.cover);
                values.put("course_media_url", course.url);
                values.put("course_size", course.size);
                // course_trial is filled from course.freePages.
                values.put("course_trial", course.freePages);
                values.put("course_lesson_count", course.lessonCount);
                db.insert("course_info", "course_id", values);
            }
            catch (Exception e) {
                throw new SQLException("add course info data error",e);
            }
            finally {
                ResourceCache.getInstance().closeDatabase();
            }
        }
    }
    /**
     * Updates only the columns from buildBookUpdateValues on the existing row; a missing row is
     * not created, and a null info does nothing.
     */
    public void updateBookInfo(PdfBookInfo info) throws SQLException {
        if (info != null) {
            SQLiteDatabase db = ResourceCache.getInstance().openDatabase();
            try {
                String where = "book_id=?";
                String[] whereValue = new String[]{String.valueOf(info.bookId)};
                ContentValues values = buildBookUpdateValues(info);
                db.update("book_info", values, where, whereValue);
            }
            catch (Exception e) {
                throw new SQLException("update book info data error",e);
            }
            finally {
                ResourceCache.getInstance().closeDatabase();
            }
        }
    }

    /**
     * Rebuilds the book's download queue in file_info. downloadMode 0 first reads the font status,
     * before openDatabase because getFontDownloadStatus closes the database itself; other modes
     * use 0. Mode 1 queues the light set, any other mode the full set, and each mode then queues
     * media files. Old rows are deleted first, so a repeat call replaces the queue rather than
     * doubling it.
     */
    public void saveDownloadQuest(DownloadInfo info, PdfBookInfo dbInfo)
            throws SQLException {
        int fontDownloadStatus = 0;
        if (info.downloadMode == 0) {
            fontDownloadStatus = getFontDownloadStatus(info.bookId);
        }

        SQLiteDatabase db = ResourceCache.getInstance().openDatabase();
        try {
            deleteFileInfo(db, info.bookId);

            if (info.downloadMode == 1) {
                insertBaseFileInfos(db, info, dbInfo);
            }
            else {
                insertFullFileInfos(db, info, dbInfo, fontDownloadStatus);
            }
            insertMediaFileInfos(db, info.bookId, dbInfo);

        }catch(Exception e) {
            throw new SQLException("error insert download quest",e);
        }
        finally {
            ResourceCache.getInstance().closeDatabase();
        }
    }

    /**
     * Sets status 1 on rows matching all five task fields; the finished-size sums select status 1.
     * A task whose size or media id differs from the stored row updates nothing.
     */
    public void updateFileDownloaded(LessonTask task) throws SQLException {
        ContentValues values = new ContentValues();
        values.put("file_download_status", 1);
        String where = "file_book_id=? AND file_type=? AND file_page_no=? AND file_size=? AND file_media_id=?";
        String[] whereValue = new String[]{String.valueOf(task.bookId),String.valueOf(task.fileType), String.valueOf(task.pageNo), String.valueOf(task.fileSize), String.valueOf(task.mediaId)};
        ResourceCache.getInstance().update("file_info", values, where, whereValue);
    }

    /**
     * Inserts each element of an untyped list as a LinkStyle on one open database; an element of
     * another class throws ClassCastException, rethrown as SQLException, and the rows already
     * inserted stay. Null or empty lists do nothing.
     */
    public void saveLinkSettings(ArrayList dataList) throws SQLException {
        if(dataList != null && !dataList.isEmpty()) {
            ContentValues values = new ContentValues();
            SQLiteDatabase db = ResourceCache.getInstance().openDatabase();
            try {
                final String table = "book_link_setting";
                int listSize = dataList.size();
                for(int i = 0; i < listSize; i++) {
                    LinkStyle linkSetting = (LinkStyle) dataList.get(i);
                    values.clear();
                    values.put("link_book_id", linkSetting.getBookId());
                    values.put("link_type", linkSetting.getType());
                    values.put("link_display", linkSetting.getDisplay());
                    values.put("link_border_color", linkSetting.getBorderColor());
                    values.put("link_fill_color", linkSetting.getFillColor());
                    values.put("link_border_opacity", linkSetting.getBorderOpacity());
                    values.put("link_fill_opacity", linkSetting.getFillOpacity());
                    values.put("link_blink", linkSetting.getBlink());
                    db.insert(table, "link_book_id", values);
                }
            } catch (Exception e) {
                throw new SQLException("insert link setting error",e);
            }
            finally {
                ResourceCache.getInstance().closeDatabase();
            }
        }
    }

    /**
     * Lesson media rows (types 21 and 22) for one lesson number; other file types stored under
     * that number are skipped in the loop.
     */
    public ArrayList<LessonTask> getPageJumpFiles(int bookId, int page) throws SQLException{
        ArrayList<LessonTask> dataList = new ArrayList<>();
        String columns[] = new String[]{"file_type", "file_page_no", "file_media_id", "file_size", "file_url"};
        String[] whereValue = new String[]{String.valueOf(bookId), String.valueOf(page)};
        Cursor bookFileInfoCursor = ResourceCache.getInstance().query("file_info", columns, "file_book_id=? AND file_page_no=?", whereValue, null, null, "file_page_no,file_type");

        if (bookFileInfoCursor != null) {
            try {
                while(bookFileInfoCursor.moveToNext()) {
                    int fileType = bookFileInfoCursor.getInt(bookFileInfoCursor.getColumnIndex("file_type"));
                    if (fileType == 21 || fileType == 22) {
                        dataList.add(readFileTask(bookFileInfoCursor, bookId, 0));
                    }
                }
                bookFileInfoCursor.close();
            } catch(Exception e) {
                throw new SQLException("get course lesson jump file error",e);
            } finally {
                ResourceCache.getInstance().closeDatabase();
            }
        } else {
            ResourceCache.getInstance().closeDatabase();
        }

        return dataList;
    }

    /**
     * Tasks for every file row up to the given page, including whole-book rows stored at page 0,
     * in queue order. Each row goes to addPdfFileTask with isExcludeBookmarkAndNote as its all
     * flag.
     */
    public ArrayList<LessonTask> getPdfFiles(int bookId, int page, boolean isEntire, boolean isExcludeBookmarkAndNote) throws SQLException {
        ArrayList<Integer> mediaList = new ArrayList<>();
        if (!isEntire) {
            // In partial mode, only the media ids found here allow their type 8 and 23 rows through.
            mediaList = getVideoMediaIds(bookId, 4);
        }

        ArrayList<LessonTask> downloadList = new ArrayList<>();
        String columns[] = new String[]{"file_type", "file_page_no", "file_media_id", "file_size", "file_download_status", "file_url"};
        String[] selectionArgs = new String[]{String.valueOf(bookId), String.valueOf(page)};
        Cursor fileInfoCursor = ResourceCache.getInstance().query("file_info", columns, "file_book_id=? AND file_page_no<=?", selectionArgs, null, null, "file_order_no,file_type");

        if (fileInfoCursor != null) {
            try {
                while (fileInfoCursor.moveToNext()) {
                    int fileDownloadStatus = fileInfoCursor.getInt(fileInfoCursor.getColumnIndex("file_download_status"));
                    int fileType = fileInfoCursor.getInt(fileInfoCursor.getColumnIndex("file_type"));
                    addPdfFileTask(bookId, isEntire, mediaList, downloadList, fileInfoCursor, fileDownloadStatus, fileType, isExcludeBookmarkAndNote);
                }
                fileInfoCursor.close();
            }
            catch (Exception e) {
                throw new SQLException("fail to get pdf file info",e);
            }
            finally {
                ResourceCache.getInstance().closeDatabase();
            }
        } else {
            ResourceCache.getInstance().closeDatabase();
        }
        return downloadList;
    }

    /**
     * Builds one type 14 task per requested page from the big pdf url without reading file_info;
     * an empty list still runs the url query and returns an empty list.
     */
    public ArrayList<LessonTask> buildPdfFiles(int bookId, ArrayList<Integer> dataList) throws SQLException {
        ArrayList<LessonTask> downloadList = new ArrayList<>();
        String url = getBigPdfUrlOnly(bookId);
        for (Integer page : dataList) {
            LessonTask task = new LessonTask(bookId, 14, page, 0, 0L, url, 0, 0, 0);
            downloadList.add(task);
        }
        return downloadList;
    }

    /**
     * Across every course, moves lessons in status 1 to status 4.
     */
    public void markLessonFileStatus() throws SQLException {
        ContentValues values = new ContentValues();
        values.put("lesson_file_status", 4);
        String where = "lesson_file_status=?";
        String[] whereValue = new String[]{String.valueOf(1)};
        ResourceCache.getInstance().update("lesson_info", values, where, whereValue);
    }

    /**
     * Removes the book's menu; saveBookMenu only appends, so old rows are dropped here.
     */
    public void deleteBookMenu(int bookId) throws SQLException {
        final String table = "book_menu";
        String where = "menu_book_id=?";
        String[] whereValue = new String[]{String.valueOf(bookId)};
        ResourceCache.getInstance().delete(table, where, whereValue);
    }

    /**
     * Sets pdf progress for one book and member through ResourceCache.update.
     */
    public void updateDownloadPdfProgress(int bookId, int memberId, int progress) throws SQLException {
        String table = "download_info";
        ContentValues values = new ContentValues();
        values.put("download_pdf_progress", progress);
        String where = "download_book_id=? AND download_member_id=?";
        String[] whereValue = new String[]{String.valueOf(bookId), String.valueOf(memberId)};
        ResourceCache.getInstance().update(table, values, where, whereValue);
    }

    /**
     * Stores read_auth_ts, which getEncryptInfo and getBookInfo read back; saveBookInfo's delete
     * and insert does not keep it.
     */
    public void updateBookTsTime(int bookId, long tsTime) throws SQLException {
        SQLiteDatabase db = ResourceCache.getInstance().openDatabase();
        try {
            String[] whereValue = new String[]{String.valueOf(bookId)};
            ContentValues values = new ContentValues();
            values.put("read_auth_ts", tsTime);
            db.update("book_info", values, "book_id=?", whereValue);
        }
        catch (Exception e) {
            throw new SQLException("update book ts time error",e);
        }
        finally {
            ResourceCache.getInstance().closeDatabase();
        }
    }

    /**
     * Replaces the book row by delete then insert on one open database; a null info does nothing.
     */
    public void saveBookInfo(PdfBookInfo info) throws SQLException {
        if (info != null) {
            SQLiteDatabase db = ResourceCache.getInstance().openDatabase();
            try {
                db.delete("book_info", "book_id=?", new String[]{String.valueOf(info.bookId)});
                db.insert("book_info", "book_id", buildBookValues(info));
            }
            catch (Exception e) {
                throw new SQLException("add book info data error",e);
            }
            finally {
                ResourceCache.getInstance().closeDatabase();
            }
        }
    }

    /**
     * Inserts each element of an untyped list as a MenuItem; old rows are not removed here,
     * deleteBookMenu does that.
     */
    public void saveBookMenu(ArrayList dataList) throws SQLException {
        if(dataList != null && !dataList.isEmpty()) {
            ContentValues values = new ContentValues();
            SQLiteDatabase db = ResourceCache.getInstance().openDatabase();
            try {
                int listSize = dataList.size();
                final String table = "book_menu";
                for(int i = 0; i < listSize; i++) {
                    MenuItem menuItem = (MenuItem) dataList.get(i);
                    values.clear();
                    values.put("menu_book_id", menuItem.bookId);
                    values.put("menu_level", menuItem.level);
                    values.put("menu_page", menuItem.page);
                    values.put("menu_order", menuItem.order);
                    values.put("menu_value", menuItem.value);
                    db.insert(table, "menu_book_id", values);
                }
            }catch (Exception e) {
                throw new SQLException("insert book menu error",e);
            }finally {
                ResourceCache.getInstance().closeDatabase();
            }
        }
    }

    /**
     * One parser value per book page; getEncryptInfo reads it back joined with book_info, and
     * deleteParserEncryptInfo removes it.
     */
    public long saveParserEncryptInfo(int bookId, int page, int parserValue) throws SQLException {
        ContentValues cv = new ContentValues();
        cv.put("parser_book_id", bookId);
        cv.put("parser_page_no", page);
        cv.put("parser_value", parserValue);
        return ResourceCache.getInstance().insert("parser_encrypt_info", "parser_book_id", cv);
    }

    /**
     * Reads the row of the given member without creating one, returning null when absent. The url
     * and size fields are filled with "" and 0 and type with -1, since only the stored columns are
     * known here.
     */
    public DownloadInfo getDownloadInfoByMember(int bookId, int memberId) throws SQLException {

        DownloadInfo dInfo = null;

        String columns[] = getDownloadColumns();
        final String table = "download_info";
        String[] whereValue = new String[]{String.valueOf(bookId), String.valueOf(memberId)};
        Cursor downloadCursor = ResourceCache.getInstance().query(table, columns, "download_book_id=? AND download_member_id=?", whereValue, null, null, null);
        if (downloadCursor != null) {
            try {
                if (downloadCursor.moveToNext()) {
                    dInfo = readDownloadInfo(downloadCursor, "", "", 0, -1);
                }
                downloadCursor.close();
            }
            catch (Exception e) {
                throw new SQLException("fail to get download info",e);
            }
            finally {
                ResourceCache.getInstance().closeDatabase();
            }
        } else {
            ResourceCache.getInstance().closeDatabase();
        }
        return dInfo;
    }

    /**
     * Across every book and member, moves pdf download status 1 or 4 to 2.
     */
    public void markDownloadPdfFailed() throws SQLException {
        ContentValues values = new ContentValues();
        values.put("download_pdf_status",2);
        String where = "download_pdf_status=? OR download_pdf_status=?";
        String[] whereValue = new String[]{String.valueOf(1), String.valueOf(4)};
        ResourceCache.getInstance().update("download_info", values, where, whereValue);
    }

    /**
     * Removes the book's page background music rows before savePageBgm writes a new set.
     */
    public void deletePageBgm(int bookId) throws SQLException {
        final String table = "book_page_bgm";
        String where = "bgm_book_id=?";
        String[] whereValue = new String[]{String.valueOf(bookId)};
        ResourceCache.getInstance().delete(table, where, whereValue);
    }

    /**
     * Writes course_update_time, the column saveCourseInfo leaves out.
     */
    public void updateCourseUpdateTime(int courseId, long time) throws SQLException {
        SQLiteDatabase db = ResourceCache.getInstance().openDatabase();
        try {
            String[] whereValue = new String[]{String.valueOf(courseId)};
            ContentValues values = new ContentValues();
            values.put("course_update_time", time);
            db.update("course_info", values, "course_id=?", whereValue);
        }
        catch (Exception e) {
            throw new SQLException("update course update time error",e);
        }
        finally {
            ResourceCache.getInstance().closeDatabase();
        }
    }

    /**
     * Inserts page background music rows; collectBgmMediaPages later reads bgm_media_id as text
     * and parses it as an integer.
     */
    public void savePageBgm(ArrayList dataList) throws SQLException {
        if(dataList != null && !dataList.isEmpty()) {
            ContentValues values = new ContentValues();
            SQLiteDatabase db = ResourceCache.getInstance().openDatabase();
            try {
                int listSize = dataList.size();
                final String table = "book_page_bgm";
                for(int i = 0; i < listSize; i++) {
                    BgmInfo bgmItem = (BgmInfo) dataList.get(i);
                    values.clear();
                    values.put("bgm_id", bgmItem.getBgmId());
                    values.put("bgm_book_id", bgmItem.getBookId());
                    values.put("bgm_book_page", bgmItem.getPage());
                    values.put("bgm_media_id", bgmItem.getMediaId());
                    values.put("bgm_start", bgmItem.getStart());
                    values.put("bgm_end", bgmItem.getEnd());
                    db.insert(table, "bgm_book_id", values);
                }
            }catch (Exception e) {
                throw new SQLException("insert page bgm error",e);
            }finally {
                ResourceCache.getInstance().closeDatabase();
            }
        }
    }

    /**
     * Ids of books whose book_type is 1.
     */
    public ArrayList<Integer> getEpubBookIds() throws SQLException{
        ArrayList<Integer> dataList = new ArrayList<>();
        String columns[] = new String[]{"book_id"};
        String[] selectionArgs = new String[]{String.valueOf(1)};
        Cursor epubIdCursor = ResourceCache.getInstance().query("book_info", columns, "book_type=?", selectionArgs, null, null, null);

        if(epubIdCursor != null) {
            try {
                while(epubIdCursor.moveToNext()) {
                    dataList.add(epubIdCursor.getInt(epubIdCursor.getColumnIndex("book_id")));
                }
                epubIdCursor.close();
            }catch(Exception e) {
                throw new SQLException("get All Epub BookId error",e);
            }finally{
                ResourceCache.getInstance().closeDatabase();
            }
        } else {
            ResourceCache.getInstance().closeDatabase();
        }
        return dataList;
    }

    /**
     * Removes the book's links; saveBookLinks only appends.
     */
    public void deleteBookLinks(int bookId) throws SQLException {
        final String table = "book_link";
        String where = "link_book_id=?";
        String[] whereValue = new String[]{String.valueOf(bookId)};
        ResourceCache.getInstance().delete(table, where, whereValue);
    }

    /**
     * Writes 2, which readDownloadInfo reads back as false.
     */
    public void setDownloadOffline(int bookId, int memberId) throws SQLException {
        String table = "download_info";
        ContentValues values = new ContentValues();
        values.put("download_is_offline", 2);
        String where = "download_book_id=? AND download_member_id=?";
        String[] whereValue = new String[]{String.valueOf(bookId), String.valueOf(memberId)};
        ResourceCache.getInstance().update(table, values, where, whereValue);
    }

    /**
     * Moves the course's lessons from oldStatus to fileStatus; lessons in any other state are
     * untouched.
     */
    public void updateLessonFileStatus(int fileStatus, int courseId, int oldStatus) throws SQLException {
        ContentValues values = new ContentValues();
        values.put("lesson_file_status", fileStatus);
        String where = "lesson_course_id=? AND lesson_file_status=?";
        String[] whereValue = new String[]{String.valueOf(courseId), String.valueOf(oldStatus)};
        ResourceCache.getInstance().update("lesson_info", values, where, whereValue);
    }

    /**
     * Inserts the book's links; the show and event values written here are what
     * collectShowMediaPages, collectEventMediaPages, collectShowLinks, collectEventLinks and
     * readMediaItem later parse.
     */
    public void saveBookLinks(ArrayList<PageLinkInfo> dataList) throws SQLException {
        if(dataList != null && !dataList.isEmpty()) {
            ContentValues values = new ContentValues();
            SQLiteDatabase db = ResourceCache.getInstance().openDatabase();

            try {
                final String table = "book_link";
                int listSize = dataList.size();
                for(int i = 0; i < listSize; i++) {
                    PageLinkInfo link = dataList.get(i);
                    values.clear();
                    values.put("link_id", link.getLinkId());
                    values.put("link_book_id", link.getBookId());
                    values.put("link_page", link.getPage());
                    values.put("link_pos_x", link.getPosX());
                    values.put("link_pos_y", link.getPosY());
                    values.put("link_pos_w", link.getPosW());
                    values.put("link_pos_h", link.getPosH());
                    values.put("link_show_type", link.getShowType());
                    values.put("link_show_value", link.getShowValue());
                    values.put("link_event_type", link.getEventType());
                    values.put("link_event_value", link.getEventValue());
                    values.put("link_show_font_color", link.getShowFontColor());
                    values.put("link_show_font_size", link.getShowFontSize());
                    values.put("link_event_font_color", link.getEventFontColor());
                    values.put("link_event_font_size", link.getEventFontSize());
                    values.put("link_audio_order", link.getAudioOrder());
                    db.insert(table, "link_book_id", values);
                }
            }
            catch (Exception e) {
                throw new SQLException("insert book link error",e);
            }
            finally {
                ResourceCache.getInstance().closeDatabase();
            }
        }
    }

    /**
     * Returns the number of deleted rows as reported by ResourceCache.delete.
     */
    public int deleteParserEncryptInfo(int bookId, int page) throws SQLException{
        final String table = "parser_encrypt_info";
        String where = "parser_book_id=? AND parser_page_no=?";
        String[] whereValue = new String[]{String.valueOf(bookId), String.valueOf(page)};
        return ResourceCache.getInstance().delete(table, where, whereValue);
    }

    /**
     * Empties the same sixteen tables as removeBookData, for every id, through deleteTables.
     */
    public void deleteAllBookData() throws SQLException {
        deleteTables(new String[]{"download_info", "file_info", "book_link", "book_link_setting", "book_menu",
                "book_page_bgm", "book_info", "media_list", "bookmark", "epub_bookmark", "epub_read_record",
                "course_info", "lesson_info", "course_menu", "course_read_record", "parser_encrypt_info"});
    }

    /**
     * Removes the book's media rows before saveMediaList writes a new set.
     */
    public void deleteMediaList(int bookId) throws SQLException {
        final String table = "media_list";
        String where = "media_book_id=?";
        String[] whereValue = new String[]{String.valueOf(bookId)};
        ResourceCache.getInstance().delete(table, where, whereValue);
    }

    /**
     * Sets one lesson's status unconditionally, unlike updateLessonFileStatus, which checks the
     * old status.
     */
    public void updateLessonStatusByNo(int lessonStatus, int courseId, int lessonNo) throws SQLException {
        ContentValues values = new ContentValues();
        values.put("lesson_file_status", lessonStatus);
        String where = "lesson_course_id=? AND lesson_no=?";
        String[] whereValue = new String[]{String.valueOf(courseId), String.valueOf(lessonNo)};
        ResourceCache.getInstance().update("lesson_info", values, where, whereValue);
    }

    /**
     * Inserts media rows from an untyped list of MediaFileInfo; the media and book ids written
     * here are the keys getMediaInfoMap, getMediaUrl and the download helpers look up by.
     */
    public void saveMediaList(ArrayList dataList) throws SQLException {
        if(dataList != null && !dataList.isEmpty()) {
            ContentValues values = new ContentValues();
            SQLiteDatabase db = ResourceCache.getInstance().openDatabase();
            try {
                int listSize = dataList.size();
                final String table = "media_list";
                for(int i = 0; i < listSize; i++) {
                    MediaFileInfo mediaItem = (MediaFileInfo) dataList.get(i);
                    values.clear();
                    values.put("media_id", mediaItem.getMediaId());
                    values.put("media_book_id", mediaItem.getBookId());
                    values.put("media_type", mediaItem.getType());
                    values.put("media_file_size", mediaItem.getFileSize());
                    values.put("media_url", mediaItem.getUrl());
                    values.put("media_subtitle_url", mediaItem.getSubtitleUrl());
                    values.put("media_file_state", mediaItem.getFileState());
                    db.insert(table, "media_id", values);
                }
            }
            catch (Exception e) {
                throw new SQLException("error",e);
            }
            finally {
                ResourceCache.getInstance().closeDatabase();
            }
        }
    }

    /**
     * Returns "" when no media row matches. The query sits inside the try, so even a failing query
     * reaches the closeDatabase in finally.
     */
    public String getMediaUrl(int bookId, int mediaId) throws SQLException{
        String url = "";
        String columns[] = new String[]{"media_url"};
        String[] selectionArgs = new String[]{String.valueOf(mediaId), String.valueOf(bookId)};
        try {
            Cursor dataCursor = ResourceCache.getInstance().query("media_list", columns, "media_id=? AND media_book_id=?", selectionArgs, null, null, null);
            if (dataCursor != null) {
                if (dataCursor.moveToNext()) {
                    url = dataCursor.getString(dataCursor.getColumnIndex("media_url"));
                }
                dataCursor.close();
            }
        }
        catch (Exception e) {
            throw new SQLException("fail to get media url by id ",e);
        }
        finally {
            ResourceCache.getInstance().closeDatabase();
        }
        return url;
    }

    /**
     * Removes the course's lessons before saveLessonInfo writes a new list.
     */
    public void deleteLessons(int courseId) throws SQLException {
        final String table = "lesson_info";
        String where = "lesson_course_id=?";
        String[] whereValue = new String[]{String.valueOf(courseId)};
        ResourceCache.getInstance().delete(table, where, whereValue);
    }

    /**
     * Sets download progress of one lesson, the column getLessonList reads back.
     */
    public void updateLessonDownloadProgress(int courseId, int lessonNo, int progress) throws SQLException {
        ContentValues values = new ContentValues();
        values.put("lesson_file_download_progress", progress);
        String where = "lesson_course_id=? AND lesson_no=?";
        String[] whereValue = new String[]{String.valueOf(courseId), String.valueOf(lessonNo)};
        ResourceCache.getInstance().update("lesson_info", values, where, whereValue);
    }

    /**
     * Inserts lessons with download progress written as 0. Lesson fields go to differently named
     * columns, e.g. fileName to lesson_subtitle_url, type to lesson_has_subtitle and mediaType to
     * lesson_course_type.
     */
    public void saveLessonInfo(ArrayList<Lesson> lessonList) throws SQLException {
        if (lessonList != null && !lessonList.isEmpty()) {
            ContentValues values = new ContentValues();
            SQLiteDatabase db = ResourceCache.getInstance().openDatabase();
            try {
                final String table = "lesson_info";
                int listSize = lessonList.size();
                for (int i = 0; i < listSize; i++) {
                    Lesson lesson = lessonList.get(i);
                    values.clear();
                    values.put("lesson_id", lesson.lessonId);
                    values.put("lesson_course_id", lesson.courseId);
                    values.put("lesson_course_type", lesson.mediaType);
                    values.put("lesson_no", lesson.lessonNo);
                    values.put("lesson_name", lesson.title);
                    values.put("lesson_file_url", lesson.url);
                    values.put("lesson_subtitle_url", lesson.fileName);
                    values.put("lesson_has_subtitle", lesson.type);
                    values.put("lesson_duration", lesson.duration);
                    values.put("lesson_size", lesson.size);
                    values.put("lesson_file_download_progress", 0);
                    values.put("lesson_file_status", lesson.state);
                    values.put("lesson_width", lesson.width);
                    values.put("lesson_height", lesson.height);
                    db.insert(table, "lesson_id", values);
                }
            } catch (Exception e) {
                throw new SQLException("insert lesson info error",e);
            } finally {
                ResourceCache.getInstance().closeDatabase();
            }
        }
    }

    /**
     * File state of a media with media type 2 only; 0 when the id is of another type or not found.
     */
    public int getMediaFileState(int bookId, int mediaId) throws SQLException {
        int status = 0;
        String columns[] = new String[]{"media_file_state"};
        String[] selectionArgs = new String[]{String.valueOf(mediaId), String.valueOf(bookId)};
        try {
            Cursor dataCursor = ResourceCache.getInstance().query("media_list", columns, "media_type=2 AND media_id=? AND media_book_id=?", selectionArgs, null, null, null);
            if (dataCursor != null) {
                if (dataCursor.moveToNext()) {
                    status = dataCursor.getInt(dataCursor.getColumnIndex("media_file_state"));
                }
                dataCursor.close();
            }
        }
        catch (Exception e) {
            throw new SQLException("fail to get media video file status by id ",e);
        }
        finally {
            ResourceCache.getInstance().closeDatabase();
        }
        return status;
    }

    /**
     * Removes the course's menu nodes before saveCourseMenu writes a new set.
     */
    public void deleteCourseMenu(int courseId) throws SQLException {
        final String table = "course_menu";
        String where = "course_id=?";
        String[] whereValue = new String[]{String.valueOf(courseId)};
        ResourceCache.getInstance().delete(table, where, whereValue);
    }

    /**
     * Unlike getMediaFileState this does not filter on media type.
     */
    public void updateMediaFileState(int fileState, int bookId, int mediaId) throws SQLException {
        ContentValues values = new ContentValues();
        values.put("media_file_state", fileState);
        String where = "media_book_id=? AND media_id=?";
        String[] whereValue = new String[]{String.valueOf(bookId), String.valueOf(mediaId)};
        ResourceCache.getInstance().update("media_list", values, where, whereValue);
    }

    /**
     * Inserts course menu nodes; getCourseMenuList reads them back sorted by node_order.
     */
    public void saveCourseMenu(ArrayList<CourseFolder> dataList) throws SQLException {
        if(dataList != null && !dataList.isEmpty()) {
            ContentValues values = new ContentValues();
            SQLiteDatabase db = ResourceCache.getInstance().openDatabase();
            try {
                int listSize = dataList.size();
                final String table = "course_menu";
                for(int i = 0; i < listSize; i++) {
                    CourseFolder courseMenu = dataList.get(i);
                    values.clear();
                    values.put("course_id", courseMenu.courseId);
                    values.put("parent_node_id", courseMenu.parentId);
                    values.put("node_id", courseMenu.id);
                    values.put("menu_node_name", courseMenu.name);
                    values.put("node_level", courseMenu.level);
                    values.put("node_order", courseMenu.order);
                    values.put("node_type", courseMenu.type);
                    values.put("lesson_id", courseMenu.lessonId);
                    values.put("lesson_no", courseMenu.lessonNo);
                    db.insert(table, "course_id", values);
                }
            }catch (Exception e) {
                throw new SQLException("insert course menu info error",e);
            }finally {
                ResourceCache.getInstance().closeDatabase();
            }
        }
    }

    /**
     * Total queued size of file types 4, 6, 7, 8, 21 and 22 for the id. Types 5, 19, 20 and 23 are
     * left out; type 5 rows are stored with size 0 by insertMediaFilesPlaceholder.
     */
    public long getTotalMediaSize(int bookId) throws SQLException {
        long totalMediaSize = 0;
        String sql = "SELECT  SUM (file_size) AS file_size FROM file_info WHERE file_book_id=? AND (file_type="
                +String.valueOf(4)+" OR file_type="+String.valueOf(6)+" OR file_type="+String.valueOf(7)+
                " OR file_type="+String.valueOf(8)+" OR file_type="+String.valueOf(21)+
                " OR file_type="+String.valueOf(22)+")";
        String selectionArgs[] = new String[]{String.valueOf(bookId)};
        Cursor totalSizeCursor = ResourceCache.getInstance().rawQuery(sql, selectionArgs);
        if(totalSizeCursor != null) {
            try {
                // SUM gives one row, so the loop reads that single value.
                while(totalSizeCursor.moveToNext()) {
                    totalMediaSize = totalSizeCursor.getLong(totalSizeCursor.getColumnIndex("file_size"));
                }
                totalSizeCursor.close();
            }catch(Exception e) {
                throw new SQLException("fail to get media size",e);
            }finally {
                ResourceCache.getInstance().closeDatabase();
            }
        } else {
            ResourceCache.getInstance().closeDatabase();
        }
        return totalMediaSize;
    }

    /**
     * Appends a page bookmark; saving the same page twice adds two rows, and deleteBookmark
     * removes every matching one.
     */
    public long saveBookmark(int bookId, int page, int memberId) throws SQLException {
        ContentValues cv = new ContentValues();
        cv.put("bookmark_book_id", bookId);
        cv.put("bookmark_member_id", memberId);
        cv.put("bookmark_book_page", page);
        return ResourceCache.getInstance().insert("bookmark", "bookmark_book_id", cv);
    }

    /**
     * The ids of the book's videos whose file is in the given state.
     */
    public ArrayList<Integer> getVideoMediaIds(int bookId, int fileStatus) throws SQLException{
        ArrayList<Integer> dataList = new ArrayList<>();
        String columns[] = new String[]{"media_id"};
        String[] selectionArgs = new String[]{String.valueOf(bookId), String.valueOf(fileStatus)};
        try {
            // The query sits inside the try so even a failing query reaches the closeDatabase in
            // finally.
            Cursor dataCursor = ResourceCache.getInstance().query("media_list", columns, "media_type=2 AND media_book_id=? AND media_file_state=?",
                    selectionArgs, null, null, null);
            if(dataCursor != null) {
                while(dataCursor.moveToNext()) {
                    dataList.add(dataCursor.getInt(dataCursor.getColumnIndex("media_id")));
                }
                dataCursor.close();
            }
        }catch(Exception e) {
            throw new SQLException("fail to get media id status by status ",e);
        }finally{
            ResourceCache.getInstance().closeDatabase();
        }
        return dataList;
    }

    /**
     * Deletes all bookmarks of the member on that page and returns the count.
     */
    public int deleteBookmark(int bookId, int page, int memberId) throws SQLException {
        String[] whereValue = new String[]{String.valueOf(bookId), String.valueOf(page), String.valueOf(memberId)};
        return ResourceCache.getInstance().delete("bookmark", "bookmark_book_id=? AND bookmark_book_page=? AND bookmark_member_id=?", whereValue);
    }

    /**
     * Same sum as getTotalMediaSize, restricted to rows at status 1, the value
     * updateFileDownloaded writes.
     */
    public long getFinishedMediaSize(int bookId) throws SQLException {
        long totalFinishedMediaSize = 0;
        String sql = "SELECT  SUM (file_size) AS file_size FROM file_info WHERE file_book_id=? AND file_download_status=? AND (file_type="
                +String.valueOf(4)+" OR file_type="+String.valueOf(6)+" OR file_type="+String.valueOf(7)+
                " OR file_type="+String.valueOf(8)+" OR file_type="+String.valueOf(21)+
                " OR file_type="+String.valueOf(22)+")";
        String selectionArgs[] = new String[]{String.valueOf(bookId), String.valueOf(1)};
        Cursor dataCursor = ResourceCache.getInstance().rawQuery(sql, selectionArgs);
        if (dataCursor != null) {
            try {
                while(dataCursor.moveToNext()) {
                    totalFinishedMediaSize = dataCursor.getLong(dataCursor.getColumnIndex("file_size"));
                }
                dataCursor.close();
            }
            catch(Exception e) {
                throw new SQLException("fail to get media finish size",e);
            }
            finally {
                ResourceCache.getInstance().closeDatabase();
            }
        } else {
            ResourceCache.getInstance().closeDatabase();
        }

        return totalFinishedMediaSize;
    }

    /**
     * Builds a MediaItem for the first background music row of the page: mode 9, resourceId the
     * bgm row id, and a one-entry mediaList holding the media id, the local path from
     * getMediaPath, the DemoTool.socialEIrelia string and the row's start and end text. Returns
     * null when the page has no row.
     */
    public MediaItem getPageBgm(int bookId, int page) throws SQLException {
        MediaItem mBgm = null;
        String columns[] = new String[]{"bgm_id", "bgm_media_id", "bgm_start", "bgm_end"};
        String[] selectionArgs = new String[]{String.valueOf(bookId), String.valueOf(page)};
        Cursor PageBgmCursor = ResourceCache.getInstance().query("book_page_bgm", columns, "bgm_book_id=? AND bgm_book_page=?", selectionArgs, null, null, null);
        if (PageBgmCursor != null) {
            try {
                if(PageBgmCursor.moveToNext()) {
                    int bgmId = PageBgmCursor.getInt(PageBgmCursor.getColumnIndex("bgm_id"));
                    int mediaId = PageBgmCursor.getInt(PageBgmCursor.getColumnIndex("bgm_media_id"));
                    String start = PageBgmCursor.getString(PageBgmCursor.getColumnIndex("bgm_start"));
                    String end = PageBgmCursor.getString(PageBgmCursor.getColumnIndex("bgm_end"));
                    String fileName = getMediaPath(bookId, mediaId);
                    mBgm = new MediaItem();
                    mBgm.resourceId = bgmId;
                    mBgm.sortIndex = page;
                    mBgm.mediaList = new ArrayList<>();
                    HashMap<String, String> muItem = new HashMap<>();
                    String pwd = DemoTool.socialEIrelia(new int []{/* media password codes */});
                    muItem.put("KEY_MEDIA_ID",  String.valueOf(mediaId));
                    muItem.put("KEY_FILE_NAME", fileName);
                    muItem.put("KEY_MEDIA_PWD", pwd);
                    muItem.put("KEY_START_TIME", start);
                    muItem.put("KEY_END_TIME", end);
                    mBgm.mediaList.add(muItem);
                    mBgm.mode = 9;
                    mBgm.url = String.valueOf(mediaId);
                }
                PageBgmCursor.close();
            } catch (Exception e) {
                throw new SQLException("fail to get page bgm by page no",e);
            }
            finally {
                ResourceCache.getInstance().closeDatabase();
            }
        } else {
            ResourceCache.getInstance().closeDatabase();
        }

        return mBgm;
    }

    /**
     * Deletes the member's records for one lesson; returns the count.
     */
    public int deleteCourseReadRecord(int courseId, int memberId, int lessonNo) throws SQLException {
        String[] whereValue = new String[]{String.valueOf(courseId), String.valueOf(memberId), String.valueOf(lessonNo)};
        return ResourceCache.getInstance().delete("course_read_record", "course_id=? AND member_id=? AND lesson_no=?", whereValue);
    }

    /**
     * The last matching row wins, unlike getBigPdfUrl, which reads the first; both give "" when
     * there is none.
     */
    public String getBigPdfUrlOnly(int bookId) throws SQLException {
        String columns[] = new String[]{"book_big_pdf_url"};
        String[] selectionArgs = new String[]{String.valueOf(bookId)};
        Cursor dataCursor = ResourceCache.getInstance().query("book_info", columns, "book_id=?", selectionArgs, null, null, null);
        String dataValue = "";
        if (dataCursor != null) {
            try {
                while(dataCursor.moveToNext()) {
                    dataValue = dataCursor.getString(dataCursor.getColumnIndex("book_big_pdf_url"));
                }
                dataCursor.close();
            }
            catch (Exception e) {
                throw new SQLException("fail to get big pdf url",e);
            }
            finally {
                ResourceCache.getInstance().closeDatabase();
            }
        } else {
            ResourceCache.getInstance().closeDatabase();
        }
        return dataValue;
    }

    /**
     * Builds the page's MediaItems: getMediaInfoMap first loads every media of the book and closes
     * the database, then each link row of the page goes through readMediaItem in audio order, then
     * link id.
     */
    public ArrayList<MediaItem> getBookLinks(int bookId, int page) throws SQLException {
        ArrayList<MediaItem> dataList = new ArrayList<>();
        HashMap<String, ArrayList<Object>> dataMap = getMediaInfoMap(bookId);
        String columns[] = new String[]{"link_id", "link_pos_x", "link_pos_y", "link_pos_w", "link_pos_h",
                "link_show_type", "link_show_value", "link_event_type", "link_event_value",
                "link_show_font_color", "link_show_font_size", "link_audio_order", "link_event_font_color", "link_event_font_size"};
        String[] selectionArgs = new String[]{String.valueOf(bookId), String.valueOf(page)};
        Cursor dataCursor = ResourceCache.getInstance().query("book_link", columns, "link_book_id=? AND link_page=?", selectionArgs,
                null, null, "link_page,link_audio_order,link_id");

        if (dataCursor != null) {
            try {
                while(dataCursor.moveToNext()) {
                    dataList.add(readMediaItem(page, dataMap, dataCursor));
                }
                dataCursor.close();
            } catch (Exception e) {
                throw new SQLException("fail to get book link data",e);
            }
            finally {
                ResourceCache.getInstance().closeDatabase();
            }
        } else {
            ResourceCache.getInstance().closeDatabase();
        }

        return dataList;
    }

    /**
     * Last matching row's update time, or 0 when the book has no row.
     */
    public long getBookUpdateTime(int bookId) throws SQLException{
        long bookUpdateTime = 0;
        String columns[] = new String[]{"book_update_time"};
        String[] selectionArgs = new String[]{String.valueOf(bookId)};
        Cursor dataCursor = ResourceCache.getInstance().query("book_info", columns, "book_id=?", selectionArgs, null, null, null);
        if(dataCursor != null){
            try{
                while(dataCursor.moveToNext()){
                    bookUpdateTime = dataCursor.getLong(dataCursor.getColumnIndex("book_update_time"));
                }
                dataCursor.close();
            }catch (Exception e) {
                throw new SQLException("fail to get book update time",e);
            }finally {
                ResourceCache.getInstance().closeDatabase();
            }
        } else {
            ResourceCache.getInstance().closeDatabase();
        }

        return bookUpdateTime;
    }

    /**
     * Only 0 and 1 are written; any other value is ignored without error.
     */
    public void updateBgmPlayState(int bookId, int bgmPlayState) throws SQLException {
        if(bgmPlayState == 0 || bgmPlayState == 1) {
            ContentValues values = new ContentValues();
            values.put("bgm_play_state",bgmPlayState);
            String where = "book_id=?";
            String[] whereValue = new String[]{String.valueOf(bookId)};
            ResourceCache.getInstance().update("book_info", values, where, whereValue);
        }
    }
    
    /**
     * Last matching row's update time, or 0 when the course has no row.
     */
    public long getCourseUpdateTime(int courseId) throws SQLException{
        long courseUpdateTime = 0;
        String columns[] = new String[]{"course_update_time"};
        String[] selectionArgs = new String[]{String.valueOf(courseId)};
        Cursor dataCursor = ResourceCache.getInstance().query("course_info", columns, "course_id=?", selectionArgs, null, null, null);
        if(dataCursor != null){
            try{
                while(dataCursor.moveToNext()) {
                    courseUpdateTime = dataCursor.getLong(dataCursor.getColumnIndex("course_update_time"));
                }
                dataCursor.close();
            }
            catch (Exception e) {
                throw new SQLException("fail to get course update time",e);
            }
            finally {
                ResourceCache.getInstance().closeDatabase();
            }
        } else {
            ResourceCache.getInstance().closeDatabase();
        }

        return courseUpdateTime;
    }
    
    /**
     * Pages bookmarked by the member, in no set order.
     */
    public ArrayList<Integer> getBookmarkPages(int bookId, int memberId) throws SQLException {
        ArrayList<Integer> dataList = new ArrayList<>();
        String columns[] = new String[]{"bookmark_book_page"};
        String[] selectionArgs = new String[] {String.valueOf(bookId), String.valueOf(memberId)};
        Cursor bookmarkCursor = ResourceCache.getInstance().query("bookmark", columns, "bookmark_book_id=? AND bookmark_member_id=?", selectionArgs, null, null, null);
        if (bookmarkCursor != null) {
            try {
                while(bookmarkCursor.moveToNext()) {
                    dataList.add(bookmarkCursor.getInt(bookmarkCursor.getColumnIndex("bookmark_book_page")));
                }
                bookmarkCursor.close();
            }
            catch (Exception e) {
                throw new SQLException("fail to get bookmarks",e);
            }
            finally {
                ResourceCache.getInstance().closeDatabase();
            }
        } else {
            ResourceCache.getInstance().closeDatabase();
        }
        return dataList;
    }

    /**
     * bookmark_percent and bookmark_add_time are both read as int.
     */
    public ArrayList<EpubChapter> getEpubBookmarks(int bookId, int memberId) throws SQLException {
        ArrayList<EpubChapter> epubBookmarkList = new ArrayList<>();
        String columns[] = new String[]{"bookmark_section_no", "bookmark_percent", "bookmark_text", "bookmark_add_time"};
        String[] selectionArgs = new String[] {String.valueOf(bookId), String.valueOf(memberId)};
        Cursor bookmarkCursor = ResourceCache.getInstance().query("epub_bookmark", columns, "bookmark_book_id=? AND bookmark_member_id=?",
                selectionArgs, null, null, null);
        if (bookmarkCursor != null) {
            try {
                while(bookmarkCursor.moveToNext()) {
                    int sectionNo = bookmarkCursor.getInt(bookmarkCursor.getColumnIndex("bookmark_section_no"));
                    int percent = bookmarkCursor.getInt(bookmarkCursor.getColumnIndex("bookmark_percent"));
                    String text = bookmarkCursor.getString(bookmarkCursor.getColumnIndex("bookmark_text"));
                    int addTime = bookmarkCursor.getInt(bookmarkCursor.getColumnIndex("bookmark_add_time"));
                    epubBookmarkList.add(new EpubChapter(sectionNo, percent, text, addTime));
                }
                bookmarkCursor.close();
            } catch (Exception e) {
               throw new SQLException("fail to get epub bookmarks",e);
            }
            finally {
                ResourceCache.getInstance().closeDatabase();
            }
        } else {
            ResourceCache.getInstance().closeDatabase();
        }
        return epubBookmarkList;
    }

    /**
     * Returns {big pdf url, first pdf url}, both "" without a row; with several rows the last one
     * wins.
     */
    public String[] getBookPdfUrls(int bookId) throws SQLException{
        String columns[] = new String[]{"book_big_pdf_url", "book_first_pdf_url"};
        String[] selectionArgs = new String[]{String.valueOf(bookId)};
        Cursor dataCursor = ResourceCache.getInstance().query("book_info", columns, "book_id=?", selectionArgs, null, null, null);
        String bigPdfUrl = "";
        String firstZipUrl = "";
        if (dataCursor != null) {
            try {
                while(dataCursor.moveToNext()) {
                    bigPdfUrl = dataCursor.getString(dataCursor.getColumnIndex("book_big_pdf_url"));
                    firstZipUrl = dataCursor.getString(dataCursor.getColumnIndex("book_first_pdf_url"));
                }
                dataCursor.close();
            }
            catch (Exception e) {
                throw new SQLException("fail to get big pdf and first zip url",e);
            }
            finally {
                ResourceCache.getInstance().closeDatabase();
            }
        } else {
            ResourceCache.getInstance().closeDatabase();
        }

        return new String[]{bigPdfUrl, firstZipUrl};
    }

    /**
     * Moves every lesson of the course not in status 3 to status 4.
     */
    public void markLessonFileNotFinished(int courseId) throws SQLException {
        ContentValues values = new ContentValues();
        values.put("lesson_file_status", 4);
        String where = "lesson_course_id=? AND lesson_file_status<>3";
        String[] whereValue = new String[]{String.valueOf(courseId)};
        ResourceCache.getInstance().update("lesson_info", values, where, whereValue);
    }

    /**
     * Returns {section number as Integer, percent as Float}, defaulting to {0, 0f}; with several
     * records the first row returned, in no set order, is used.
     */
    public Object[] getEpubReadRecord(int bookId, int memberId) throws SQLException{
        Object []dataObj = new Object[2];
        dataObj[0] = 0;
        dataObj[1] = 0f;
        String columns[] = new String[]{"read_record_section_no", "read_record_percent"};
        String[] selectionArgs = new String[] {String.valueOf(bookId), String.valueOf(memberId)};
        Cursor epubReadRecordCursor = ResourceCache.getInstance().query("epub_read_record", columns,
                "read_record_book_id=? AND read_record_member_id=?", selectionArgs, null, null, null);
        if (epubReadRecordCursor != null) {
            try {
                if(epubReadRecordCursor.moveToNext()) {
                    dataObj[0] = epubReadRecordCursor.getInt(epubReadRecordCursor.getColumnIndex("read_record_section_no"));
                    dataObj[1] = epubReadRecordCursor.getFloat(epubReadRecordCursor.getColumnIndex("read_record_percent"));
                }
                epubReadRecordCursor.close();
            } catch (Exception e) {
                throw new SQLException("fail to get epub read record",e);
            }
            finally {
                ResourceCache.getInstance().closeDatabase();
            }
        } else {
            ResourceCache.getInstance().closeDatabase();
        }
        return dataObj;
    }

    /**
     * Deletes the member's epub read records for the book; returns the count.
     */
    public int deleteEpubReadRecord(int bookId, int memberId) throws SQLException{
        String[] whereValue = new String[]{String.valueOf(bookId), String.valueOf(memberId)};
        return ResourceCache.getInstance().delete("epub_read_record", "read_record_book_id=? AND read_record_member_id=?", whereValue);
    }

    /**
     * One update for both course types: type 2 lessons not in status 3 and type 3 lessons in
     * status 1 go to 4; AND binds tighter than OR inside the parentheses.
     */
    public void markCourseLessonFileStatus(int courseId) throws SQLException {
        ContentValues values = new ContentValues();
        values.put("lesson_file_status", 4);
        String where = "lesson_course_id=? AND (" +
                "lesson_course_type=2 AND lesson_file_status<>3 OR " +
                "lesson_course_type=3 AND lesson_file_status=1)";
        String[] whereValue = new String[]{String.valueOf(courseId)};
        ResourceCache.getInstance().update("lesson_info", values, where, whereValue);
    }

    /**
     * Two updates: type 2 lessons in status 1 go to 4, then type 3 lessons in status 1 or 4 go to
     * 2. The first touches only type 2 rows, so it never feeds the second.
     */
    public void markCourseLessonStatus(int courseId) throws SQLException {
        String[] whereValue = new String[] {String.valueOf(courseId)};

        ContentValues values = new ContentValues();
        values.put("lesson_file_status", 4);
        String where = "lesson_course_id=? AND lesson_course_type=2 AND lesson_file_status=1";
        ResourceCache.getInstance().update("lesson_info", values, where, whereValue);

        values.clear();
        values.put("lesson_file_status",2);
        where="lesson_course_id=? AND lesson_course_type=3 AND (lesson_file_status=1 OR lesson_file_status=4)";
        ResourceCache.getInstance().update("lesson_info", values, where, whereValue);
    }

    /**
     * Package-private; returns {lesson number, position divided by duration} of the newest read
     * record that joins a lesson row, defaulting to {0, 0f}. Records with no matching lesson are
     * dropped by the inner join.
     */
    Object[] getLastCourseReadRecord(int courseId, int memberId) throws SQLException {
        Object []obj = new Object[2];
        obj[0] = 0;
        obj[1] = 0f;
        String sql = "SELECT course_read_record.lesson_no,position,lesson_duration FROM lesson_info INNER JOIN course_read_record "+
                "ON lesson_info.lesson_course_id=course_read_record.course_id AND lesson_info.lesson_no=course_read_record.lesson_no "+
                    "WHERE course_id=? AND member_id=? ORDER BY last_read_time DESC ";
        String selectionArgs[] = new String[] {String.valueOf(courseId), String.valueOf(memberId)};
        Cursor courseReadRecordCursor = ResourceCache.getInstance().rawQuery(sql, selectionArgs);
        if (courseReadRecordCursor != null) {
            try {
                if(courseReadRecordCursor.moveToNext()) {
                    obj[0] = courseReadRecordCursor.getInt(courseReadRecordCursor.getColumnIndex("lesson_no"));
                    int position = courseReadRecordCursor.getInt(courseReadRecordCursor.getColumnIndex("position"));
                    int lessonDuration = courseReadRecordCursor.getInt(courseReadRecordCursor.getColumnIndex("lesson_duration"));

                    // Example: position 90 and duration 360 give 0.25; a duration of 0 keeps 0f
                    // instead of dividing by zero.
                    if (lessonDuration > 0) {
                        obj[1] = (float)position / (float)lessonDuration;
                    }
                }
                courseReadRecordCursor.close();
            } catch(Exception e) {
                throw new SQLException("fail to get last  course read record",e);
            }
            finally {
                ResourceCache.getInstance().closeDatabase();
            }
        } else {
            ResourceCache.getInstance().closeDatabase();
        }
        return obj;
    }

    /**
     * Moves the course's lessons in status 1 or 4 to status 2.
     */
    public void markLessonFileWaiting(int courseId) throws SQLException {
        ContentValues values = new ContentValues();
        values.put("lesson_file_status", 2);
        String where = "lesson_course_id=? AND (lesson_file_status=1 OR lesson_file_status=4)";
        String[] whereValue = new String[]{String.valueOf(courseId)};
        ResourceCache.getInstance().update("lesson_info", values, where, whereValue);
    }

    /**
     * Returns {read_auth_ts, parser_value} for one page, with -1 and 0 when no page row joins a
     * book row. parser_value is read as int and widened to long.
     */
    public Long[] getEncryptInfo(int bookId, int page) throws SQLException {
        long authTs = -1;
        long parserValue = 0;

        String sql = "SELECT book_info.read_auth_ts,parser_encrypt_info.parser_value FROM book_info INNER JOIN parser_encrypt_info "
                    +"ON book_info.book_id=parser_encrypt_info.parser_book_id "
                +"WHERE parser_book_id=? AND parser_page_no=?";
        String selectionArgs[] = new String[]{String.valueOf(bookId), String.valueOf(page)};
        Cursor encryptCursor = ResourceCache.getInstance().rawQuery(sql, selectionArgs);
        if (encryptCursor != null) {
            try {
                if (encryptCursor.moveToNext()) {
                    authTs = encryptCursor.getLong(encryptCursor.getColumnIndex("read_auth_ts"));
                    parserValue = encryptCursor.getInt(encryptCursor.getColumnIndex("parser_value"));
                }
                encryptCursor.close();
            } catch (Exception e) {
                throw new SQLException("fail to get encrypt info ",e);
            } finally {
                ResourceCache.getInstance().closeDatabase();
            }
        } else {
            ResourceCache.getInstance().closeDatabase();
        }

        return new Long[]{authTs, parserValue};
    }

    /**
     * Acts on media of type 2 not in state 3, writing 4; markMediaFileWaiting uses the same filter
     * and writes 2.
     */
    public void markMediaFileNotFinished(int bookId) throws SQLException {
        ContentValues values = new ContentValues();
        values.put("media_file_state", 4);
        String where = "media_book_id=? AND media_type=2 AND media_file_state<>3";
        String[] whereValue = new String[]{String.valueOf(bookId)};
        ResourceCache.getInstance().update("media_list", values, where, whereValue);
    }

    /**
     * Same filter as markMediaFileNotFinished, writing 2 instead of 4.
     */
    public void markMediaFileWaiting(int bookId) throws SQLException {
        ContentValues values = new ContentValues();
        values.put("media_file_state", 2);
        String where = "media_book_id=? AND media_type=2 AND media_file_state<>3";
        String[] whereValue = new String[]{String.valueOf(bookId)};
        ResourceCache.getInstance().update("media_list", values, where, whereValue);
    }

    /**
     * True only when the book has file rows and no type 15 row is still at status 0. No file rows
     * gives false, and a null cursor leaves the count at -1, also false.
     */
    public boolean isBookDownloadCompleted(int bookId) throws SQLException {
        boolean res = false;
        int fileCount = getFileInfoCount(bookId);
        if (fileCount != 0) {
            String columns[] = new String[]{"file_page_no"};
            String selection = "file_book_id=? AND file_type=15 AND file_download_status=0";
            String[] selectionArgs = new String[]{String.valueOf(bookId)};
            Cursor dataCursor = ResourceCache.getInstance().query("file_info", columns, selection, selectionArgs, null, null, null);
            fileCount = -1;
            if (dataCursor != null) {
                try {
                    fileCount = dataCursor.getCount();
                    dataCursor.close();
                } catch (Exception e) {
                    throw new SQLException("fail to check book download completed",e);
                } finally {
                    ResourceCache.getInstance().closeDatabase();
                }
            } else {
                ResourceCache.getInstance().closeDatabase();
            }
            res = fileCount == 0;
        }

        return res;
    }

    /**
     * True when no type 13 row is at status 0, which also holds for a book with no file rows at
     * all; a null cursor gives false.
     */
    public boolean isBookPageFileCompleted(int bookId) throws SQLException {
        String columns[] = new String[]{"file_page_no"};
        String selection = "file_book_id=? AND file_type=13 AND file_download_status=0";
        String[] selectionArgs = new String[]{String.valueOf(bookId)};
        Cursor dataCursor = ResourceCache.getInstance().query("file_info", columns, selection, selectionArgs, null, null, null);
        int fileCount = -1;
        if (dataCursor != null) {
            try {
                fileCount = dataCursor.getCount();
                dataCursor.close();
            } catch (Exception e) {
                throw new SQLException("fail to check book download completed",e);
            } finally {
                ResourceCache.getInstance().closeDatabase();
            }
        } else {
            ResourceCache.getInstance().closeDatabase();
        }

        return fileCount == 0;
    }

    /**
     * Like isBookDownloadCompleted, but checks every pending row except types 13, -1, 24 and 11.
     */
    public boolean isBookDownloadCompletedExceptSome(int bookId) throws SQLException {
        boolean res = false;
        int fileCount = getFileInfoCount(bookId);
        if (fileCount != 0) {
            String columns[] = new String[]{"file_page_no"};
            String selection = "file_book_id=? AND file_type<>13"
                    + " AND file_type<>-1"
                    + " AND file_type<>24"
                    + " AND file_type<>11"
                    + " AND file_download_status=0";
            String[] selectionArgs = new String[]{String.valueOf(bookId)};
            Cursor dataCursor = ResourceCache.getInstance().query("file_info", columns, selection, selectionArgs, null, null, null);
            fileCount = -1;
            if (dataCursor != null) {
                try {
                    fileCount = dataCursor.getCount();
                    dataCursor.close();
                } catch (Exception e) {
                    throw new SQLException("fail to check book download completed",e);
                } finally {
                    ResourceCache.getInstance().closeDatabase();
                }
            } else {
                ResourceCache.getInstance().closeDatabase();
            }
            res = fileCount == 0;
        }

        return res;
    }

    /**
     * Total queued lesson media size (types 21 and 22) for the course.
     */
    public long getCourseMediaSize(int courseId) throws SQLException {
        long totalMediaSize = 0;
        String sql = "SELECT  SUM (file_size) AS file_size FROM file_info WHERE file_book_id=? AND (file_type="
                +String.valueOf(21)+" OR file_type="+String.valueOf(22)+")";
        String selectionArgs[] = new String[]{String.valueOf(courseId)};
        Cursor mediaSize = ResourceCache.getInstance().rawQuery(sql, selectionArgs);
        if(mediaSize != null) {
            try {
                while(mediaSize.moveToNext()) {
                    totalMediaSize = mediaSize.getLong(mediaSize.getColumnIndex("file_size"));
                }
                mediaSize.close();
            }catch(Exception e) {
                throw new SQLException("fail to get course media size",e);
            }finally {
                ResourceCache.getInstance().closeDatabase();
            }
        } else {
            ResourceCache.getInstance().closeDatabase();
        }
        return totalMediaSize;
    }

    /**
     * Same sum as getCourseMediaSize, restricted to rows at status 1.
     */
    public long getCourseMediaFinishedSize(int courseId) throws SQLException {
        long totalFinishedMediaSize = 0;
        String sql = "SELECT  SUM (file_size) AS file_size FROM file_info WHERE file_book_id=? AND file_download_status=? AND (file_type="
                +String.valueOf(21)+" OR file_type="+String.valueOf(22)+")";
        String selectionArgs[] = new String[]{String.valueOf(courseId), String.valueOf(1)};
        Cursor dataCursor = ResourceCache.getInstance().rawQuery(sql, selectionArgs);
        if (dataCursor != null) {
            try {
                while(dataCursor.moveToNext()) {
                    totalFinishedMediaSize = dataCursor.getLong(dataCursor.getColumnIndex("file_size"));
                }
                dataCursor.close();
            }
            catch(Exception e) {
                throw new SQLException("fail to get course media finish size",e);
            }
            finally {
                ResourceCache.getInstance().closeDatabase();
            }
        } else {
            ResourceCache.getInstance().closeDatabase();
        }
        return totalFinishedMediaSize;
    }

    /**
     * The last matching book_info row becomes a PdfBookInfo; null when the book has no row.
     */
    public PdfBookInfo getBookInfo(int bookId) throws SQLException{
        PdfBookInfo dbInfo = null;
        String columns[] = new String[]{"book_page", "book_free_page", "book_size", "book_width", "book_height", "book_bgm",
                "book_bgm_start", "book_bgm_end", "book_bgm_loop", "book_page_bgm_loop", "book_display", "book_menu_visible",
                "book_file_url", "book_font_url", "book_type", "book_update_time", "book_big_zip_url",
                "book_big_pdf_url", "book_big_pdf_map_url", "book_first_pdf_url", "book_big_auth_url",
                "book_big_auth_map_url", "book_orientation", "book_type_setting", "book_page_show_type",
                "ppt_page_show_type", "bgm_play_state", "read_auth_ts"};
        String[] selectionArgs = new String[]{String.valueOf(bookId)};
        Cursor bookInfoCursor = ResourceCache.getInstance().query("book_info", columns, "book_id=?", selectionArgs, null, null, null);
        if (bookInfoCursor != null) {
            try {
                while(bookInfoCursor.moveToNext()) {
                    int pageCount = bookInfoCursor.getInt(bookInfoCursor.getColumnIndex("book_page"));
                    int freePage = bookInfoCursor.getInt(bookInfoCursor.getColumnIndex("book_free_page"));
                    long size = bookInfoCursor.getLong(bookInfoCursor.getColumnIndex("book_size"));
                    int width = bookInfoCursor.getInt(bookInfoCursor.getColumnIndex("book_width"));
                    int height = bookInfoCursor.getInt(bookInfoCursor.getColumnIndex("book_height"));
                    int bgmId = bookInfoCursor.getInt(bookInfoCursor.getColumnIndex("book_bgm"));
                    String bgmStart = bookInfoCursor.getString(bookInfoCursor.getColumnIndex("book_bgm_start"));
                    String bgmEnd = bookInfoCursor.getString(bookInfoCursor.getColumnIndex("book_bgm_end"));
                    int bgmLoop = bookInfoCursor.getInt(bookInfoCursor.getColumnIndex("book_bgm_loop"));
                    int pageBgmLoop = bookInfoCursor.getInt(bookInfoCursor.getColumnIndex("book_page_bgm_loop"));
                    int isDisplay = bookInfoCursor.getInt(bookInfoCursor.getColumnIndex("book_display"));
                    int isMenuVisible = bookInfoCursor.getInt(bookInfoCursor.getColumnIndex("book_menu_visible"));
                    String fileUrl = bookInfoCursor.getString(bookInfoCursor.getColumnIndex("book_file_url"));
                    String fontUrl = bookInfoCursor.getString(bookInfoCursor.getColumnIndex("book_font_url"));
                    int type = bookInfoCursor.getInt(bookInfoCursor.getColumnIndex("book_type"));
                    long updateTime = bookInfoCursor.getLong(bookInfoCursor.getColumnIndex("book_update_time"));
                    String bigZipUrl = bookInfoCursor.getString(bookInfoCursor.getColumnIndex("book_big_zip_url"));
                    String bigPdfUrl = bookInfoCursor.getString(bookInfoCursor.getColumnIndex("book_big_pdf_url"));
                    String firstPdfUrl = bookInfoCursor.getString(bookInfoCursor.getColumnIndex("book_first_pdf_url"));
                    String bigPdfMapUrl = bookInfoCursor.getString(bookInfoCursor.getColumnIndex("book_big_pdf_map_url"));
                    String bigAuthUrl = bookInfoCursor.getString(bookInfoCursor.getColumnIndex("book_big_auth_url"));
                    String bigAuthMapUrl = bookInfoCursor.getString(bookInfoCursor.getColumnIndex("book_big_auth_map_url"));
                    int orientation = bookInfoCursor.getInt(bookInfoCursor.getColumnIndex("book_orientation"));
                    int bookTypeSetting = bookInfoCursor.getInt(bookInfoCursor.getColumnIndex("book_type_setting"));
                    int bookPageShowType = bookInfoCursor.getInt(bookInfoCursor.getColumnIndex("book_page_show_type"));
                    int pptPageShowType = bookInfoCursor.getInt(bookInfoCursor.getColumnIndex("ppt_page_show_type"));
                    int bgmPlayState = bookInfoCursor.getInt(bookInfoCursor.getColumnIndex("bgm_play_state"));
                    long readAuthTs = bookInfoCursor.getLong(bookInfoCursor.getColumnIndex("read_auth_ts"));

                    dbInfo = new PdfBookInfo(bookId, pageCount, freePage, size, width, height, bgmId, bgmStart, bgmEnd, bgmLoop,
                            pageBgmLoop, isDisplay, isMenuVisible, fontUrl, fileUrl, type, updateTime,bigZipUrl,bigPdfUrl,firstPdfUrl, bigPdfMapUrl,bigAuthUrl,
                            bigAuthMapUrl,orientation,bookTypeSetting,bookPageShowType,pptPageShowType,bgmPlayState,readAuthTs);
                }
                bookInfoCursor.close();
            }catch (Exception e) {
                throw new SQLException("get book info error",e);
            }finally {
                ResourceCache.getInstance().closeDatabase();
            }
        } else {
            ResourceCache.getInstance().closeDatabase();
        }

        return dbInfo;
    }

    /**
     * Book-level background music built from getBookInfo's bgmId; null when the book is missing or
     * bgmId is 0. resourceId holds the book id and mode is 8, where getPageBgm uses the bgm row id
     * and mode 9; start and end come from the book row.
     */
    public MediaItem getPdfBgm(int bookId) throws SQLException {
        PdfBookInfo bookInfo = getBookInfo(bookId);
        MediaItem mBgm = null;
        if (bookInfo != null && bookInfo.bgmId != 0) {
            String fileName = getMediaPath(bookId, bookInfo.bgmId);
            mBgm = new MediaItem();
            mBgm.resourceId = bookId;
            mBgm.mediaList = new ArrayList<>();
            HashMap<String, String> item = new HashMap<>();
            String pwd = DemoTool.socialEIrelia(new int []{/* media password codes */});
            item.put("KEY_MEDIA_ID", String.valueOf(bookInfo.bgmId));
            item.put("KEY_FILE_NAME", fileName);
            item.put("KEY_MEDIA_PWD", pwd);
            item.put("KEY_START_TIME", bookInfo.bgmStart);
            item.put("KEY_END_TIME", bookInfo.bgmEnd);
            mBgm.mediaList.add(item);
            mBgm.mode = 8;
            mBgm.url = String.valueOf(bookInfo.bgmId);
        }

        return mBgm;
    }
}
