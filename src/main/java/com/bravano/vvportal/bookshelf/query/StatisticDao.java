/*
 * Stores reading and app-usage events as rows in local SQLite tables through BookCache, reads each
 * table back as a list of record objects, and deletes rows by user id and action time. Each save
 * method first checks MyApplication.instance.pushSetting and records nothing when it is null;
 * otherwise it stamps the row with appInfo.openAppId, pushSetting.memberId and an action_time
 * before inserting. Each read method pulls one whole table with no filter, builds one record per
 * row by looking columns up by name, and calls BookCache.closeDatabase in finally.
 * deleteStatistics takes a JSONArray whose objects carry UI and AT keys and removes the matching
 * rows from a named table. Column names written by a save method must stay identical to those its
 * read method projects, or the round trip breaks.
 */
package com.bravano.vvportal.bookshelf.query;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.cache.BookCache;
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

import java.sql.SQLException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds no fields of its own; every method reads MyApplication.instance and BookCache at call
 * time, so a memberId or openAppId changed elsewhere shows up in the next row saved, not in rows
 * already stored.
 */
public class StatisticDao {
    /**
     * The private constructor means the holder's INSTANCE is the only object, so callers must go
     * through getInstance.
     */
    private StatisticDao() {}

    /**
     * The first call triggers initialization of InstanceHolder; the JVM runs that class
     * initialization once, so later calls return the same object without explicit locking.
     */
    public static StatisticDao getInstance() {
        return StatisticDao.InstanceHolder.INSTANCE;
    }

    /**
     * Nested holder class: it is not initialized until getInstance touches it, which delays
     * creating the DAO until first use.
     */
    private static class InstanceHolder {
        private static final StatisticDao INSTANCE = new StatisticDao();
    }

    /**
     * 浏览应用详情分析记录
     */
    public void saveBrowseDetail(int targetCompanyId,int targetId, int targetTypeId) throws SQLException {
        // When pushSetting is null the method returns without inserting and without throwing, so
        // the event is dropped and the caller cannot tell.
        if(MyApplication.instance.pushSetting != null) {
            ContentValues cv = new ContentValues();
            // Only pushSetting is tested above; appInfo is dereferenced directly here.
            cv.put("open_app_id", MyApplication.instance.appInfo.openAppId);
            cv.put("user_id", MyApplication.instance.pushSetting.memberId);
            // 精确到秒级 1446102373
            cv.put("action_time", System.currentTimeMillis() / 1000);
            cv.put("target_company_id", targetCompanyId);
            cv.put("target_id", targetId);
            cv.put("target_type_id", targetTypeId);
            // These six keys are exactly the columns getBrowseDetails projects; a key added here
            // without adding it there is stored but never read back.
            BookCache.getInstance().insert("browse_detail", "open_app_id", cv);
        }
    }

    /**
     * 打开关闭书籍分析记录
     */
    public void saveOpenCloseBook(int targetCompanyId, int bookId, int actionPageNo, long bookViewSerialNo, int isPurchase,int openOrClose) throws SQLException {
        // Same guard as saveBrowseDetail: no pushSetting, no row.
        if(MyApplication.instance.pushSetting != null) {
            ContentValues cv = new ContentValues();
            cv.put("open_app_id", MyApplication.instance.appInfo.openAppId);
            cv.put("user_id", MyApplication.instance.pushSetting.memberId);
            // 精确到秒级 1446102373
            cv.put("action_time", System.currentTimeMillis() / 1000);
            cv.put("target_company_id", targetCompanyId);
            cv.put("book_id", bookId);
            // The key is spelled aciont_page_no, and getOpenCloseBooks reads that same spelling;
            // renaming the column on only one side makes the read fail.
            cv.put("aciont_page_no",actionPageNo);
            // Stored in book_view_serial_no, the column the bookmark, share, click and view-page
            // tables also use for their serial number.
            cv.put("book_view_serial_no",bookViewSerialNo);
            cv.put("is_purchase",isPurchase);
            // openOrClose is stored as given; no range check is done, so any int the caller passes
            // lands in the column.
            cv.put("open_or_close", openOrClose);
            // Row goes into open_close_book; getOpenCloseBooks is the only reader of this table in
            // this class.
            BookCache.getInstance().insert("open_close_book", "open_app_id", cv);
        }
    }

    /**
     * 收藏书签记录分析
     */
    public void saveBookmark(int targetCompanyId, int bookId, long bookSerialNo, int actionPageNo, int actionStatus) throws SQLException {
        // Guarded by pushSetting like the other save methods.
        if(MyApplication.instance.pushSetting != null) {
            ContentValues cv = new ContentValues();
            cv.put("open_app_id", MyApplication.instance.appInfo.openAppId);
            cv.put("user_id", MyApplication.instance.pushSetting.memberId);
            // 精确到秒级 1446102373
            cv.put("action_time", System.currentTimeMillis() / 1000);
            cv.put("target_company_id", targetCompanyId);
            cv.put("book_id", bookId);
            // The bookSerialNo parameter is written under book_view_serial_no, matching the column
            // getBookmarks reads.
            cv.put("book_view_serial_no", bookSerialNo);
            cv.put("aciont_page_no", actionPageNo);
            // actionStatus is stored unchecked; getBookmarks hands it back as an int in the last
            // constructor slot.
            cv.put("action_status", actionStatus);
            // Inserted into bookmark; the second argument to insert is aciont_page_no here, while
            // several other tables pass open_app_id.
            BookCache.getInstance().insert("bookmark", "aciont_page_no", cv);
        }
    }

    /**
     * 应用唤醒及休眠分析
     */
    public void saveWakeSleepApp(int openOrClose, long nowTime) throws SQLException {
        // Guarded by pushSetting like the other save methods.
        if(MyApplication.instance.pushSetting != null) {
            ContentValues cv = new ContentValues();
            cv.put("open_app_id", MyApplication.instance.appInfo.openAppId);
            cv.put("user_id", MyApplication.instance.pushSetting.memberId);
            // Unlike most save methods, action_time comes from the caller instead of the clock, so
            // its unit is whatever the caller uses; deleteStatistics later matches this column by
            // exact value.
            cv.put("action_time", nowTime);
            cv.put("open_or_close", openOrClose);
            // Row goes into wake_sleep_app, read back by getWakeSleepApps with four columns.
            BookCache.getInstance().insert("wake_sleep_app", "open_app_id", cv);
        }
    }

    /**
     * 删除统计记录
     */
    public void deleteStatistics(String tableName, JSONArray statisticsArr) throws SQLException {
        // A null array does nothing, and the database is not opened at all in that case.
        if (statisticsArr != null) {
            int size = statisticsArr.length();
            // One database handle is opened before the loop and reused for every element, then
            // released in finally.
            SQLiteDatabase db = BookCache.getInstance().openDatabase();
            try {
                for (int i = 0; i < size; i++) {
                    // optJSONObject returns null for an element that is not a JSON object, so such
                    // elements are skipped without error.
                    JSONObject jsonObj = statisticsArr.optJSONObject(i);
                    if (jsonObj != null) {
                        // optInt and optLong return 0 when the key is missing or not a number,
                        // which feeds the zero test below.
                        int userId = jsonObj.optInt("UI");
                        long actionTime = jsonObj.optLong("AT");
                        String where = "user_id=? AND action_time=?";
                        String[] whereArgs = null;
                        // If either value is 0 the condition becomes 1=1 and the whole table is
                        // emptied. Example: {"UI":0,"AT":1446102373} clears every row, while
                        // {"UI":7,"AT":1446102373} removes only rows with user_id 7 and that
                        // action_time.
                        if (userId == 0 || actionTime == 0) {
                            where  = "1=1";
                        } else {
                            // Values are bound through the two ? placeholders in user_id then
                            // action_time order; whereArgs stays null in the 1=1 case because that
                            // condition has no placeholders.
                            whereArgs = new String[]{String.valueOf(userId), String.valueOf(actionTime)};
                        }
                        // One delete per array element; several rows can match one element, since
                        // nothing here makes user_id and action_time unique.
                        db.delete(tableName, where, whereArgs);
                    }
                }
            } catch (Exception e) {
                // Any exception, including runtime errors from JSON or SQLite, is rethrown as
                // java.sql.SQLException with the original as cause, so callers handle one checked
                // type.
                throw new SQLException("delete statistic table error", e);
            }finally {
                // Runs on success and failure alike, pairing with the openDatabase call above.
                BookCache.getInstance().closeDatabase();
            }
        }
    }

    /**
     * 读取书签收藏记录
     */
    public ArrayList<BookmarkRecord> getBookmarks() throws SQLException {
        // Starts empty and is returned empty when the query yields no cursor or the table has no
        // rows.
        ArrayList<BookmarkRecord> records = new ArrayList<>();

        // Projection for the bookmark table; every name must match a key written by saveBookmark.
        String[] cols = new String[] {
                "open_app_id",
                "user_id",
                "action_time",
                "target_company_id",
                "book_id",
                "book_view_serial_no",
                "aciont_page_no",
                "action_status"
        };

        // All selection, grouping and ordering arguments are null, so every row of the table comes
        // back in whatever order SQLite returns.
        Cursor cursor = BookCache.getInstance().query("bookmark",cols,null,null,null,null,null);
        try {
            if (cursor != null) {
                // The cursor starts before the first row, so moveToNext both advances and ends the
                // loop when rows run out.
                while (cursor.moveToNext()) {
                    // Columns are found by name, not by position, so the order of cols does not
                    // have to follow the constructor's argument order.
                    BookmarkRecord record = new BookmarkRecord(
                            cursor.getString(cursor.getColumnIndex("open_app_id")),
                            cursor.getInt(cursor.getColumnIndex("user_id")),
                            cursor.getLong(cursor.getColumnIndex("action_time")),
                            cursor.getInt(cursor.getColumnIndex("target_company_id")),
                            cursor.getInt(cursor.getColumnIndex("book_id")),
                            cursor.getLong(cursor.getColumnIndex("book_view_serial_no")),
                            cursor.getInt(cursor.getColumnIndex("aciont_page_no")),
                            cursor.getInt(cursor.getColumnIndex("action_status"))
                    );

                    records.add(record);
                }
                // Closed only after the loop finishes normally.
                cursor.close();
            }
        } catch (Exception e) {
            // Any failure while reading rows is wrapped into java.sql.SQLException with the cause
            // attached.
            throw new SQLException("fail to get book mark", e);
        } finally {
            // closeDatabase runs whether reading succeeded or threw.
            BookCache.getInstance().closeDatabase();
        }
        // Returns the list of bookmark rows currently in the table; reading does not remove them.
        return records;
    }

    /**
     * 添加到书架分析
     */
    public void saveAddToShelf(int targetCompanyId, int targetId, int targetTypeId) throws SQLException {
        // Same shape as saveBrowseDetail, writing the same six columns into add_to_shelf.
        if(MyApplication.instance.pushSetting != null) {
            ContentValues cv = new ContentValues();
            cv.put("open_app_id", MyApplication.instance.appInfo.openAppId);
            cv.put("user_id", MyApplication.instance.pushSetting.memberId);
            // 精确到秒级 1446102373
            cv.put("action_time", System.currentTimeMillis() / 1000);
            cv.put("target_company_id", targetCompanyId);
            cv.put("target_id", targetId);
            cv.put("target_type_id", targetTypeId);
            // getAddToShelves projects exactly these six columns back.
            BookCache.getInstance().insert("add_to_shelf", "open_app_id", cv);
        }
    }

    /**
     * 分享记录分析
     */
    public void saveShare(int targetCompanyId, int bookId, long bookSerialNo, int actionPageNo, int shareId) throws SQLException {
        // Guarded by pushSetting like the other save methods.
        if(MyApplication.instance.pushSetting != null) {
            ContentValues cv = new ContentValues();
            cv.put("open_app_id", MyApplication.instance.appInfo.openAppId);
            cv.put("user_id", MyApplication.instance.pushSetting.memberId);
            // 精确到秒级 1446102373
            cv.put("action_time", System.currentTimeMillis() / 1000);
            cv.put("target_company_id", targetCompanyId);
            cv.put("book_id", bookId);
            cv.put("book_view_serial_no", bookSerialNo);
            cv.put("aciont_page_no", actionPageNo);
            // share_id holds the shareId parameter and is read back as the last constructor
            // argument of ShareRecord.
            cv.put("share_id", shareId);
            // Row goes into the share table, read by getShares.
            BookCache.getInstance().insert("share", "aciont_page_no", cv);
        }
    }

    /**
     * 首次应用唤醒及休眠分析，同时记录旧版本号
     */
    public void saveFirstWakeSleepApp(int openOrClose, long nowTime) throws SQLException {
        // Guarded by pushSetting like the other save methods.
        if(MyApplication.instance.pushSetting != null) {
            ContentValues cv = new ContentValues();
            cv.put("open_app_id", MyApplication.instance.appInfo.openAppId);
            cv.put("user_id", MyApplication.instance.pushSetting.memberId);
            // As in saveWakeSleepApp, the caller supplies the time instead of the clock.
            cv.put("action_time", nowTime);
            cv.put("open_or_close", openOrClose);
            //记录保存之前的版本号
            cv.put("old_version", MyApplication.instance.appInfo.oldVersion);
            // Row goes into first_wake_sleep_app, which carries one more column than
            // wake_sleep_app.
            BookCache.getInstance().insert("first_wake_sleep_app", "open_app_id", cv);
        }
    }

    /**
     * 读取分享记录
     */
    public ArrayList<ShareRecord> getShares() throws SQLException {
        ArrayList<ShareRecord> records = new ArrayList<>();

        // Projection for the share table; names match the keys written by saveShare.
        String[] cols = new String[] {
                "open_app_id",
                "user_id",
                "action_time",
                "target_company_id",
                "book_id",
                "book_view_serial_no",
                "aciont_page_no",
                "share_id"
        };

        // Unfiltered query of the whole share table.
        Cursor cursor = BookCache.getInstance().query("share",cols,null,null,null,null,null);
        try {
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    // Built field by field from columns looked up by name.
                    ShareRecord record = new ShareRecord(
                            cursor.getString(cursor.getColumnIndex("open_app_id")),
                            cursor.getInt(cursor.getColumnIndex("user_id")),
                            cursor.getLong(cursor.getColumnIndex("action_time")),
                            cursor.getInt(cursor.getColumnIndex("target_company_id")),
                            cursor.getInt(cursor.getColumnIndex("book_id")),
                            cursor.getLong(cursor.getColumnIndex("book_view_serial_no")),
                            cursor.getInt(cursor.getColumnIndex("aciont_page_no")),
                            cursor.getInt(cursor.getColumnIndex("share_id"))
                    );

                    records.add(record);
                }
                // Closed after the last row is read.
                cursor.close();
            }
        } catch (Exception e) {
            // Wraps any read failure as java.sql.SQLException.
            throw new SQLException("fail to get share", e);
        } finally {
            // Releases the database whether or not reading succeeded.
            BookCache.getInstance().closeDatabase();
        }
        return records;
    }

    /**
     * 点击视频分析
     */
    public void saveClickVideo(int targetCompanyId, int bookId, long bookSerialNo, int actionPageNo, int movId) throws SQLException {
        // Guarded by pushSetting like the other save methods.
        if(MyApplication.instance.pushSetting != null) {
            ContentValues cv = new ContentValues();
            cv.put("open_app_id", MyApplication.instance.appInfo.openAppId);
            cv.put("user_id", MyApplication.instance.pushSetting.memberId);
            // 精确到秒级 1446102373
            cv.put("action_time", System.currentTimeMillis() / 1000);
            cv.put("target_company_id", targetCompanyId);
            cv.put("book_id", bookId);
            cv.put("book_view_serial_no", bookSerialNo);
            cv.put("aciont_page_no", actionPageNo);
            // The movId parameter is stored in action_mp3_mov_id; saveClickAudio uses the same
            // column name in its own table.
            cv.put("action_mp3_mov_id", movId);
            // Row goes into click_video, read by getClickVideos.
            BookCache.getInstance().insert("click_video", "aciont_page_no", cv);
        }
    }

    /**
     * 读取点击视频记录
     */
    public ArrayList<ClickVideoRecord> getClickVideos() throws SQLException {
        ArrayList<ClickVideoRecord> records = new ArrayList<>();

        // Same eight columns as the click_audio projection, but read from click_video.
        String[] cols = new String[] {
                "open_app_id",
                "user_id",
                "action_time",
                "target_company_id",
                "book_id",
                "book_view_serial_no",
                "aciont_page_no",
                "action_mp3_mov_id"
        };

        // Unfiltered query of the whole click_video table.
        Cursor cursor = BookCache.getInstance().query("click_video",cols,null,null,null,null,null);
        try {
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    // Each row becomes one ClickVideoRecord, with action_mp3_mov_id in the last
                    // slot.
                    ClickVideoRecord record = new ClickVideoRecord(
                            cursor.getString(cursor.getColumnIndex("open_app_id")),
                            cursor.getInt(cursor.getColumnIndex("user_id")),
                            cursor.getLong(cursor.getColumnIndex("action_time")),
                            cursor.getInt(cursor.getColumnIndex("target_company_id")),
                            cursor.getInt(cursor.getColumnIndex("book_id")),
                            cursor.getLong(cursor.getColumnIndex("book_view_serial_no")),
                            cursor.getInt(cursor.getColumnIndex("aciont_page_no")),
                            cursor.getInt(cursor.getColumnIndex("action_mp3_mov_id"))
                    );

                    records.add(record);
                }
                cursor.close();
            }
        } catch (Exception e) {
            throw new SQLException("fail to get click video", e);
        } finally {
            BookCache.getInstance().closeDatabase();
        }
        // Returns every click_video row present at query time.
        return records;
    }

    /**
     * 点击音频分析
     */
    public void saveClickAudio(int targetCompanyId, int bookId, long bookSerialNo, int actionPageNo, int movId) throws SQLException {
        // Guarded by pushSetting like the other save methods.
        if(MyApplication.instance.pushSetting != null) {
            ContentValues cv = new ContentValues();
            cv.put("open_app_id", MyApplication.instance.appInfo.openAppId);
            cv.put("user_id", MyApplication.instance.pushSetting.memberId);
            // 精确到秒级 1446102373
            cv.put("action_time", System.currentTimeMillis() / 1000);
            cv.put("target_company_id", targetCompanyId);
            cv.put("book_id", bookId);
            cv.put("book_view_serial_no", bookSerialNo);
            cv.put("aciont_page_no", actionPageNo);
            // Parameter is named movId here as well, and lands in action_mp3_mov_id of
            // click_audio.
            cv.put("action_mp3_mov_id", movId);
            // Row goes into click_audio, read by getClickAudios.
            BookCache.getInstance().insert("click_audio", "aciont_page_no", cv);
        }
    }

    /**
     * 读取点击音频记录
     */
    public ArrayList<ClickAudioRecord> getClickAudios() throws SQLException {
        ArrayList<ClickAudioRecord> records = new ArrayList<>();

        String[] cols = new String[] {
                "open_app_id",
                "user_id",
                "action_time",
                "target_company_id",
                "book_id",
                "book_view_serial_no",
                "aciont_page_no",
                "action_mp3_mov_id"
        };

        // Unfiltered query of the whole click_audio table.
        Cursor cursor = BookCache.getInstance().query("click_audio",cols,null,null,null,null,null);
        try {
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    // Each row becomes one ClickAudioRecord.
                    ClickAudioRecord record = new ClickAudioRecord(
                            cursor.getString(cursor.getColumnIndex("open_app_id")),
                            cursor.getInt(cursor.getColumnIndex("user_id")),
                            cursor.getLong(cursor.getColumnIndex("action_time")),
                            cursor.getInt(cursor.getColumnIndex("target_company_id")),
                            cursor.getInt(cursor.getColumnIndex("book_id")),
                            cursor.getLong(cursor.getColumnIndex("book_view_serial_no")),
                            cursor.getInt(cursor.getColumnIndex("aciont_page_no")),
                            cursor.getInt(cursor.getColumnIndex("action_mp3_mov_id"))
                    );

                    records.add(record);
                }
                cursor.close();
            }
        } catch (Exception e) {
            throw new SQLException("fail to get click audio", e);
        } finally {
            BookCache.getInstance().closeDatabase();
        }
        return records;
    }

    /**
     * 点击链接分析
     */
    public void saveClickLink(int targetCompanyId, int bookId, long bookSerialNo, int actionPageNo, int linkId) throws SQLException {
        // Guarded by pushSetting like the other save methods.
        if(MyApplication.instance.pushSetting != null) {
            ContentValues cv = new ContentValues();
            cv.put("open_app_id", MyApplication.instance.appInfo.openAppId);
            cv.put("user_id", MyApplication.instance.pushSetting.memberId);
            // 精确到秒级 1446102373
            cv.put("action_time", System.currentTimeMillis() / 1000);
            cv.put("target_company_id", targetCompanyId);
            cv.put("book_id", bookId);
            cv.put("book_view_serial_no", bookSerialNo);
            cv.put("aciont_page_no", actionPageNo);
            // linkId goes into action_link_id, the one column that differs from the click_video
            // and click_audio rows.
            cv.put("action_link_id", linkId);
            // Row goes into click_link, read by getClickLinks.
            BookCache.getInstance().insert("click_link", "aciont_page_no", cv);
        }
    }

    /**
     * 读取点击链接记录
     */
    public ArrayList<ClickLinkRecord> getClickLinks() throws SQLException {
        ArrayList<ClickLinkRecord> records = new ArrayList<>();

        String[] cols = new String[] {
                "open_app_id",
                "user_id",
                "action_time",
                "target_company_id",
                "book_id",
                "book_view_serial_no",
                "aciont_page_no",
                "action_link_id"
        };

        // Unfiltered query of the whole click_link table.
        Cursor cursor = BookCache.getInstance().query("click_link",cols,null,null,null,null,null);
        try {
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    // Each row becomes one ClickLinkRecord, with action_link_id in the last slot.
                    ClickLinkRecord record = new ClickLinkRecord(
                            cursor.getString(cursor.getColumnIndex("open_app_id")),
                            cursor.getInt(cursor.getColumnIndex("user_id")),
                            cursor.getLong(cursor.getColumnIndex("action_time")),
                            cursor.getInt(cursor.getColumnIndex("target_company_id")),
                            cursor.getInt(cursor.getColumnIndex("book_id")),
                            cursor.getLong(cursor.getColumnIndex("book_view_serial_no")),
                            cursor.getInt(cursor.getColumnIndex("aciont_page_no")),
                            cursor.getInt(cursor.getColumnIndex("action_link_id"))
                    );

                    records.add(record);
                }
                cursor.close();
            }
        } catch (Exception e) {
            throw new SQLException("fail to get click link", e);
        } finally {
            BookCache.getInstance().closeDatabase();
        }
        return records;
    }

    /**
     * 页面浏览分析
     */
    public void saveViewPage(int targetCompanyId, int bookId, long bookSerialNo, int isPurchase, int pageNo) throws SQLException {
        // Guarded by pushSetting like the other save methods.
        if(MyApplication.instance.pushSetting != null) {
            ContentValues cv = new ContentValues();
            cv.put("open_app_id", MyApplication.instance.appInfo.openAppId);
            cv.put("user_id", MyApplication.instance.pushSetting.memberId);
            // 精确到秒级 1446102373
            cv.put("action_time", System.currentTimeMillis() / 1000);
            cv.put("target_company_id", targetCompanyId);
            cv.put("book_id", bookId);
            cv.put("book_view_serial_no", bookSerialNo);
            // This table stores the page as page_no rather than aciont_page_no, and getViewPages
            // reads page_no to match.
            cv.put("is_purchase", isPurchase);
            cv.put("page_no", pageNo);
            // Row goes into view_page, read by getViewPages.
            BookCache.getInstance().insert("view_page", "open_app_id", cv);
        }
    }

    /**
     * 读页面浏览记录
     */
    public ArrayList<ViewPageRecord> getViewPages() throws SQLException {
        ArrayList<ViewPageRecord> records = new ArrayList<>();

        String[] cols = new String[] {
                "open_app_id",
                "user_id",
                "action_time",
                "target_company_id",
                "book_id",
                "book_view_serial_no",
                "is_purchase",
                "page_no"
        };
        // Unfiltered query of the whole view_page table.
        Cursor cursor = BookCache.getInstance().query("view_page",cols,null,null,null,null,null);
        try {
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    // is_purchase comes before page_no in the constructor call, as in the
                    // projection.
                    ViewPageRecord record = new ViewPageRecord(
                            cursor.getString(cursor.getColumnIndex("open_app_id")),
                            cursor.getInt(cursor.getColumnIndex("user_id")),
                            cursor.getLong(cursor.getColumnIndex("action_time")),
                            cursor.getInt(cursor.getColumnIndex("target_company_id")),
                            cursor.getInt(cursor.getColumnIndex("book_id")),
                            cursor.getLong(cursor.getColumnIndex("book_view_serial_no")),
                            cursor.getInt(cursor.getColumnIndex("is_purchase")),
                            cursor.getInt(cursor.getColumnIndex("page_no"))
                    );

                    records.add(record);
                }
                cursor.close();
            }
        } catch (Exception e) {
            throw new SQLException("fail to get view page", e);
        } finally {
            BookCache.getInstance().closeDatabase();
        }
        return records;
    }


    /**
     * 读书籍打开关闭记录
     */
    public ArrayList<OpenCloseBookRecord> getOpenCloseBooks() throws SQLException {
        ArrayList<OpenCloseBookRecord> records = new ArrayList<>();

        // Nine columns, one more than the other book tables, because open_close_book stores both
        // is_purchase and open_or_close.
        String[] cols = new String[] {
                "open_app_id",
                "user_id",
                "action_time",
                "target_company_id",
                "book_id",
                "book_view_serial_no",
                "is_purchase",
                "open_or_close",
                "aciont_page_no"
        };

        // Unfiltered query of the whole open_close_book table.
        Cursor cursor = BookCache.getInstance().query("open_close_book",cols,null,null,null,null,null);
        try {
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    // The constructor receives aciont_page_no before is_purchase and
                    // open_or_close, a different order from cols; each value is fetched by name,
                    // so the projection order has no effect on which value goes where.
                    OpenCloseBookRecord record = new OpenCloseBookRecord(
                            cursor.getString(cursor.getColumnIndex("open_app_id")),
                            cursor.getInt(cursor.getColumnIndex("user_id")),
                            cursor.getLong(cursor.getColumnIndex("action_time")),
                            cursor.getInt(cursor.getColumnIndex("target_company_id")),
                            cursor.getInt(cursor.getColumnIndex("book_id")),
                            cursor.getLong(cursor.getColumnIndex("book_view_serial_no")),
                            cursor.getInt(cursor.getColumnIndex("aciont_page_no")),
                            cursor.getInt(cursor.getColumnIndex("is_purchase")),
                            cursor.getInt(cursor.getColumnIndex("open_or_close"))
                    );

                    records.add(record);
                }
                cursor.close();
            }
        } catch (Exception e) {
            throw new SQLException("fail to get open close book", e);
        } finally {
            BookCache.getInstance().closeDatabase();
        }
        return records;
    }


    /**
     * 读应用详情分析记录
     */
    public ArrayList<BrowseDetailRecord> getBrowseDetails() throws SQLException {
        ArrayList<BrowseDetailRecord> records = new ArrayList<>();

        // Six columns, matching the keys saveBrowseDetail writes.
        String[] cols = new String[] {
                "open_app_id",
                "user_id",
                "action_time",
                "target_company_id",
                "target_id",
                "target_type_id"
        };

        // Unfiltered query of the whole browse_detail table.
        Cursor cursor = BookCache.getInstance().query("browse_detail",cols,null,null,null,null,null);
        try {
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    // target_id and target_type_id fill the last two constructor slots.
                    BrowseDetailRecord record = new BrowseDetailRecord(
                            cursor.getString(cursor.getColumnIndex("open_app_id")),
                            cursor.getInt(cursor.getColumnIndex("user_id")),
                            cursor.getLong(cursor.getColumnIndex("action_time")),
                            cursor.getInt(cursor.getColumnIndex("target_company_id")),
                            cursor.getInt(cursor.getColumnIndex("target_id")),
                            cursor.getInt(cursor.getColumnIndex("target_type_id"))
                    );

                    records.add(record);
                }
                cursor.close();
            }
        } catch (Exception e) {
            throw new SQLException("fail to get browse detail", e);
        } finally {
            BookCache.getInstance().closeDatabase();
        }
        return records;
    }

    /**
     * 读添加到书架
     */
    public ArrayList<AddToShelfRecord> getAddToShelves() throws SQLException {
        ArrayList<AddToShelfRecord> records = new ArrayList<>();

        // Same six columns as browse_detail, read from add_to_shelf.
        String[] cols = new String[] {
                "open_app_id",
                "user_id",
                "action_time",
                "target_company_id",
                "target_id",
                "target_type_id"
        };

        // Unfiltered query of the whole add_to_shelf table.
        Cursor cursor = BookCache.getInstance().query("add_to_shelf",cols,null,null,null,null,null);
        try {
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    AddToShelfRecord record = new AddToShelfRecord(
                            cursor.getString(cursor.getColumnIndex("open_app_id")),
                            cursor.getInt(cursor.getColumnIndex("user_id")),
                            cursor.getLong(cursor.getColumnIndex("action_time")),
                            cursor.getInt(cursor.getColumnIndex("target_company_id")),
                            cursor.getInt(cursor.getColumnIndex("target_id")),
                            cursor.getInt(cursor.getColumnIndex("target_type_id"))
                    );

                    records.add(record);
                }
                cursor.close();
            }
        } catch (Exception e) {
            throw new SQLException("fail to get add to shelf", e);
        } finally {
            BookCache.getInstance().closeDatabase();
        }
        return records;
    }

    /**
     * 读应用唤醒记录
     */
    public ArrayList<WakeSleepAppRecord> getWakeSleepApps() throws SQLException {
        ArrayList<WakeSleepAppRecord> records = new ArrayList<>();

        // The trailing comma after open_or_close is legal in a Java array initializer and adds no
        // element, so the projection has four columns.
        String[] cols = new String[] {
                "open_app_id",
                "user_id",
                "action_time",
                "open_or_close",
        };

        // Unfiltered query of the whole wake_sleep_app table.
        Cursor cursor = BookCache.getInstance().query("wake_sleep_app",cols,null,null,null,null,null);
        try {
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    // action_time is read as a long, whatever unit the caller of saveWakeSleepApp
                    // used.
                    WakeSleepAppRecord record = new WakeSleepAppRecord(
                            cursor.getString(cursor.getColumnIndex("open_app_id")),
                            cursor.getInt(cursor.getColumnIndex("user_id")),
                            cursor.getLong(cursor.getColumnIndex("action_time")),
                            cursor.getInt(cursor.getColumnIndex("open_or_close"))
                    );

                    records.add(record);
                }
                cursor.close();
            }
        } catch (Exception e) {
            throw new SQLException("fail to get wake sleep app", e);
        } finally {
            BookCache.getInstance().closeDatabase();
        }
        return records;
    }

    /**
     * 读第一次应用唤醒记录
     */
    public ArrayList<FirstWakeSleepAppRecord> getFirstWakeSleepApps() throws SQLException {
        ArrayList<FirstWakeSleepAppRecord> records = new ArrayList<>();

        // Five columns; the trailing comma again adds no element.
        String[] cols = new String[] {
                "open_app_id",
                "user_id",
                "action_time",
                "open_or_close",
                "old_version",
        };

        // Unfiltered query of the whole first_wake_sleep_app table.
        Cursor cursor = BookCache.getInstance().query("first_wake_sleep_app",cols,null,null,null,null,null);
        try {
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    // old_version is read with getString, unlike the int and long columns before
                    // it.
                    FirstWakeSleepAppRecord record = new FirstWakeSleepAppRecord(
                            cursor.getString(cursor.getColumnIndex("open_app_id")),
                            cursor.getInt(cursor.getColumnIndex("user_id")),
                            cursor.getLong(cursor.getColumnIndex("action_time")),
                            cursor.getInt(cursor.getColumnIndex("open_or_close")),
                            cursor.getString(cursor.getColumnIndex("old_version"))
                    );

                    records.add(record);
                }
                cursor.close();
            }
        } catch (Exception e) {
            throw new SQLException("fail to get first wake sleep app", e);
        } finally {
            BookCache.getInstance().closeDatabase();
        }
        // Returns every first_wake_sleep_app row present at query time; removing them is left to
        // deleteStatistics.
        return records;
    }
}
