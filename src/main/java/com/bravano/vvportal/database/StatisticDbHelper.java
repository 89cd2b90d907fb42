/*
 * Creates the local statistics database statistic.db at schema version 1, with one table per kind
 * of recorded user action. The actions are app open and close, first open, adding to the shelf,
 * viewing detail, opening and closing books, viewing pages, clicking links, audio and video,
 * sharing, and bookmarks. onCreate builds all eleven tables through createAllTables. Every table
 * has open_app_id, user_id and action_time, plus columns of its own and an index on (user_id,
 * action_time). Every column carries a DEFAULT of 0 or '', so a row inserted with only some values
 * gets no NULLs.
 */
package com.bravano.vvportal.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class StatisticDbHelper extends SQLiteOpenHelper {
    public StatisticDbHelper(Context context) {
        // There is no migration code, so raising this version would send existing files to the
        // empty onUpgrade and leave their tables unchanged.
        super(context, "statistic.db", null, 1);
    }

    /**
     * Creates the eleven action tables. None refers to another, so the call order has no effect on
     * the resulting schema.
     */
    private void createAllTables(SQLiteDatabase db) {
        createFirstWakeSleepAppTable(db);//初次开关APP

        createWakeSleepAppTable(db);//开关APP

        createAddToShelfTable(db);//添加至书架

        createBrowseDetailTable(db);//浏览详情

        createOpenCloseBookTable(db);//开关书籍

        createViewPageTable(db);//浏览内页

        createClickLinkTable(db);//点击照片链接

        createClickAudioTable(db);//点击音频

        createClickVideoTable(db);//点击视频

        createShareTable(db);//通知转发加入书架或分享

        createBookmarkTable(db);//浏览页码加入书签
    }

    /**
     * 创建加入书签表
     */
    private void createBookmarkTable(SQLiteDatabase db) {
        // Shares its first seven columns with share, click_audio, click_video and click_link; only
        // action_status is its own.
        String bookmarkSql =
                "CREATE TABLE bookmark("
                        + "open_app_id TEXT DEFAULT '',"
                        + "user_id INTEGER DEFAULT 0,"
                        + "action_time INTEGER DEFAULT 0,"
                        + "target_company_id INTEGER DEFAULT 0,"
                        + "book_id INTEGER DEFAULT 0,"
                        + "book_view_serial_no INTEGER DEFAULT 0,"
                        + "aciont_page_no INTEGER DEFAULT 0,"
                        + "action_status INTEGER DEFAULT 0"
                        + ")";

        // Each table gets an index named tbl_<table>_ui_at on (user_id, action_time). Per-user
        // reads filtered or ordered by time can use it, but a query on action_time alone cannot,
        // since that is not the leading column.
        String bookmarkIndex = "CREATE INDEX tbl_bookmark_ui_at ON bookmark(user_id,action_time)";

        db.execSQL(bookmarkSql);
        db.execSQL(bookmarkIndex);
    }

    /**
     * 创建通知转发加入书架或分享表
     */
    private void createShareTable(SQLiteDatabase db) {
        // share_id is the only column beyond the seven shared with bookmark.
        String shareSql =
                "CREATE TABLE share("
                        + "open_app_id TEXT DEFAULT '',"
                        + "user_id INTEGER DEFAULT 0,"
                        + "action_time INTEGER DEFAULT 0,"
                        + "target_company_id INTEGER DEFAULT 0,"
                        + "book_id INTEGER DEFAULT 0,"
                        + "book_view_serial_no INTEGER DEFAULT 0,"
                        + "aciont_page_no INTEGER DEFAULT 0,"
                        + "share_id INTEGER DEFAULT 0"
                        + ")";

        String shareIndex = "CREATE INDEX tbl_share_ui_at ON share(user_id,action_time)";

        db.execSQL(shareSql);
        db.execSQL(shareIndex);
    }

    /**
     * 创建点击视频表
     */
    private void createClickVideoTable(SQLiteDatabase db) {
        // Same columns as click_audio, both with action_mp3_mov_id, so only the table name
        // separates the two kinds of click.
        String clickVideoSql =
                "CREATE TABLE click_video("
                        + "open_app_id TEXT DEFAULT '',"
                        + "user_id INTEGER DEFAULT 0,"
                        + "action_time INTEGER DEFAULT 0,"
                        + "target_company_id INTEGER DEFAULT 0,"
                        + "book_id INTEGER DEFAULT 0,"
                        + "book_view_serial_no INTEGER DEFAULT 0,"
                        + "aciont_page_no INTEGER DEFAULT 0,"
                        + "action_mp3_mov_id INTEGER DEFAULT 0"
                        + ")";

        String clickVideoIndex = "CREATE INDEX tbl_click_video_ui_at ON click_video(user_id,action_time)";

        db.execSQL(clickVideoSql);
        db.execSQL(clickVideoIndex);
    }

    /**
     * 创建点击音频表
     */
    private void createClickAudioTable(SQLiteDatabase db) {
        // Layout identical to click_video; a row's table, not a column, records that it was an
        // audio click.
        String clickAudioSql =
                "CREATE TABLE click_audio("
                        + "open_app_id TEXT DEFAULT '',"
                        + "user_id INTEGER DEFAULT 0,"
                        + "action_time INTEGER DEFAULT 0,"
                        + "target_company_id INTEGER DEFAULT 0,"
                        + "book_id INTEGER DEFAULT 0,"
                        + "book_view_serial_no INTEGER DEFAULT 0,"
                        + "aciont_page_no INTEGER DEFAULT 0,"
                        + "action_mp3_mov_id INTEGER DEFAULT 0"
                        + ")";

        String clickAudioIndex = "CREATE INDEX tbl_click_audio_ui_at ON click_audio(user_id,action_time)";

        db.execSQL(clickAudioSql);
        db.execSQL(clickAudioIndex);
    }

    /**
     * 创建点击照片链接表
     */
    private void createClickLinkTable(SQLiteDatabase db) {
        // action_link_id is its only column beyond the seven shared with bookmark.
        String clickLinkSql =
                "CREATE TABLE click_link("
                        + "open_app_id TEXT DEFAULT '',"
                        + "user_id INTEGER DEFAULT 0,"
                        + "action_time INTEGER DEFAULT 0,"
                        + "target_company_id INTEGER DEFAULT 0,"
                        + "book_id INTEGER DEFAULT 0,"
                        + "book_view_serial_no INTEGER DEFAULT 0,"
                        + "aciont_page_no INTEGER DEFAULT 0,"
                        + "action_link_id INTEGER DEFAULT 0"
                        + ")";

        String clickLinkIndex = "CREATE INDEX tbl_click_link_ui_at ON click_link(user_id,action_time)";

        db.execSQL(clickLinkSql);
        db.execSQL(clickLinkIndex);
    }

    /**
     * 创建浏览内页表
     */
    private void createViewPageTable(SQLiteDatabase db) {
        // Carries is_purchase and page_no in place of the aciont_page_no used by the click tables.
        String viewPageSql =
                "CREATE TABLE view_page("
                        + "open_app_id TEXT DEFAULT '',"
                        + "user_id INTEGER DEFAULT 0,"
                        + "action_time INTEGER DEFAULT 0,"
                        + "target_company_id INTEGER DEFAULT 0,"
                        + "book_id INTEGER DEFAULT 0,"
                        + "book_view_serial_no INTEGER DEFAULT 0,"
                        + "is_purchase INTEGER DEFAULT 0,"
                        + "page_no INTEGER DEFAULT 0"
                        + ")";

        String viewPageIndex = "CREATE INDEX tbl_view_page_ui_at ON view_page(user_id,action_time)";

        db.execSQL(viewPageSql);
        db.execSQL(viewPageIndex);
    }

    /**
     * 开关书籍表
     */
    private void createOpenCloseBookTable(SQLiteDatabase db) {
        // Lists aciont_page_no before book_view_serial_no, the reverse of the other book tables.
        // That matters only for inserts that give values by position rather than by column name.
        String openCloseBookSql =
                "CREATE TABLE open_close_book("
                        + "open_app_id TEXT DEFAULT '',"
                        + "user_id INTEGER DEFAULT 0,"
                        + "action_time INTEGER DEFAULT 0,"
                        + "target_company_id INTEGER DEFAULT 0,"
                        + "book_id INTEGER DEFAULT 0,"
                        + "aciont_page_no INTEGER DEFAULT 0,"
                        + "book_view_serial_no INTEGER DEFAULT 0,"
                        + "is_purchase INTEGER DEFAULT 0,"
                        + "open_or_close INTEGER DEFAULT 0"
                        + ")";

        String openCloseBookIndex = "CREATE INDEX tbl_open_close_book_ui_at ON open_close_book(user_id,action_time)";

        db.execSQL(openCloseBookSql);
        db.execSQL(openCloseBookIndex);
    }

    /**
     * 浏览详情表
     */
    private void createBrowseDetailTable(SQLiteDatabase db) {
        // Describes its target by target_id and target_type_id instead of book_id, with the same
        // columns as add_to_shelf.
        String browseDetailSql =
                "CREATE TABLE browse_detail("
                        + "open_app_id TEXT DEFAULT '',"
                        + "user_id INTEGER DEFAULT 0,"
                        + "action_time INTEGER DEFAULT 0,"
                        + "target_company_id INTEGER DEFAULT 0,"
                        + "target_id INTEGER DEFAULT 0,"
                        + "target_type_id INTEGER DEFAULT 0"
                        + ")";

        String browseDetailIndex = "CREATE INDEX tbl_browse_detail_ui_at ON browse_detail(user_id,action_time)";

        db.execSQL(browseDetailSql);
        db.execSQL(browseDetailIndex);
    }

    /**
     * 添加至书架编辑书架表
     */
    private void createAddToShelfTable(SQLiteDatabase db) {
        // Same columns as browse_detail, keyed by target_id and target_type_id rather than by
        // book.
        String addToShelfSql =
                "CREATE TABLE add_to_shelf("
                        + "open_app_id TEXT DEFAULT '',"
                        + "user_id INTEGER DEFAULT 0,"
                        + "action_time INTEGER DEFAULT 0,"
                        + "target_company_id INTEGER DEFAULT 0,"
                        + "target_id INTEGER DEFAULT 0,"
                        + "target_type_id INTEGER DEFAULT 0"
                        + ")";

        String addToShelfIndex = "CREATE INDEX tbl_add_to_shelf_ui_at ON add_to_shelf(user_id,action_time)";

        db.execSQL(addToShelfSql);
        db.execSQL(addToShelfIndex);
    }

    /**
     * 开关APP表
     */
    private void createWakeSleepAppTable(SQLiteDatabase db) {

        // The three common columns plus open_or_close, with no company or book columns.
        String wkaSql =
                "CREATE TABLE wake_sleep_app("
                        + "open_app_id TEXT DEFAULT '',"
                        + "user_id INTEGER DEFAULT 0,"
                        + "action_time INTEGER DEFAULT 0,"
                        + "open_or_close INTEGER DEFAULT 0"
                        + ")";

        String wsaIndex = "CREATE INDEX tbl_wake_sleep_app_ui_at ON wake_sleep_app(user_id,action_time)";

        db.execSQL(wkaSql);
        db.execSQL(wsaIndex);
    }

    /**
     * 初次开关APP表
     */
    private void createFirstWakeSleepAppTable(SQLiteDatabase db) {
        // Same as wake_sleep_app plus old_version, a text column that defaults to ''.
        String firstWkaSql =
                "CREATE TABLE first_wake_sleep_app("
                        + "open_app_id TEXT DEFAULT '',"
                        + "user_id INTEGER DEFAULT 0,"
                        + "action_time INTEGER DEFAULT 0,"
                        + "open_or_close INTEGER DEFAULT 0,"
                        + "old_version TEXT DEFAULT ''"
                        + ")";

        String fwsaIndex = "CREATE INDEX tbl_first_wake_sleep_app_ui_at ON first_wake_sleep_app(user_id,action_time)";

        db.execSQL(firstWkaSql);
        db.execSQL(fwsaIndex);
    }

    /**
     * SQLiteOpenHelper calls this once, inside a transaction, when statistic.db is first created,
     * so a failing statement leaves no partial set of tables.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // 建立表
        createAllTables(db);
    }

    /**
     * Empty body. At version 1 the helper does not call this for files it created, and a later
     * version bump would run nothing here.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
