/*
 * Creates and migrates the local SQLite database bookshelf.db at schema version 6. It holds
 * catalog, purchase, member, shelf, message, web-link and API-timing tables. On a new install
 * SQLiteOpenHelper calls onCreate, which builds every table directly in its version-6 shape
 * through createAllTables and then seeds api_request. On an existing file with a lower version,
 * onUpgrade picks a chain of ALTER TABLE and CREATE steps by the old version, and every chain ends
 * in migrateToVersion6, so both routes give the same columns and indexes. A schema change
 * therefore has to go into a create method and into an upgrade step, with the version number in
 * the constructor raised.
 */
package com.bravano.vvportal.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class BookshelfDbHelper extends SQLiteOpenHelper {
    public BookshelfDbHelper(Context context) {
        // SQLiteOpenHelper compares 6 with the version stored in the file on first open and calls
        // onCreate or onUpgrade to match; the null factory selects the default cursor type.
        // Raising this number is what sends existing installs through onUpgrade.
        super(context, "bookshelf.db", null, 6);
    }

    /**
     * Declares valid_period, expiration_time and goods_type inline, with the same defaults that
     * addValidPeriodColumns and addTrialPageColumns give them on upgrade, so rows read the same
     * whichever route built the table.
     */
    private void createBuyRecordTable(SQLiteDatabase db) {
        String buyRecordSql = "CREATE TABLE buy_record("
                + "id INTEGER, "
                + "type INTEGER, "
                + "company_id INTEGER, "
                + "company_identifier TEXT, "
                + " identifier TEXT, "
                + "member_id INTEGER, "
                + "price REAL, "
                + "time INTEGER, "
                + "name TEXT, "
                + "author TEXT, "
                + "cover TEXT, "
                + " category_name TEXT, "
                + "buy_company_id INTEGER, "
                + "goods_type INTEGER, "
                + "valid_period INTEGER DEFAULT 0, "
                + " expiration_time INTEGER DEFAULT 9999999999)";

        // SQLite can use this composite index only for lookups that constrain a leading prefix of
        // its columns, e.g. id alone or id with type, not member_id alone.
        String buyRecordIndex = "CREATE INDEX tbl_buy_record_i_t_mi_bci ON buy_record(id, type, member_id, buy_company_id)";
        db.execSQL(buyRecordSql); // 购买记录

        db.execSQL(buyRecordIndex);
    }

    // 建立我的页网址表
    private void createWebUrlTable(SQLiteDatabase db) {
        // Legacy web_url layout with only the 14 base columns and the index name tbl_web_url. Only
        // createWebAndNewsTables uses it, on upgrades from versions 1 to 4, and migrateToVersion6
        // then adds the remaining columns and swaps this index for the new one.
        String webUrlSql =
                "CREATE TABLE web_url("
                        + "id INTEGER DEFAULT 0,"
                        + "series_id INTEGER DEFAULT 0,"
                        + "title TEXT DEFAULT '',"
                        + "summary TEXT DEFAULT '',"
                        + "web_order INTEGER DEFAULT 0,"
                        + "service_type INTEGER DEFAULT 0,"
                        + "service_id INTEGER DEFAULT 0,"
                        + "type INTEGER DEFAULT 0,"
                        + "item_type INTEGER DEFAULT 0,"
                        + "extend INTEGER DEFAULT 0,"
                        + "up_count INTEGER DEFAULT 0,"
                        + "url TEXT DEFAULT '',"
                        + "web_from TEXT DEFAULT '',"
                        + "image_url TEXT DEFAULT ''"
                        + ")";

        // migrateToVersion6 drops this index by the exact name tbl_web_url, without IF EXISTS, so
        // renaming it here would make that drop throw on upgrades from versions 1 to 4.
        String webUrlIndex = "CREATE INDEX tbl_web_url ON web_url(id,web_order,series_id,service_id,service_type)";

        db.execSQL(webUrlSql);

        db.execSQL(webUrlIndex);
    }

    // 建立我的页网址表（新版）
    private void createWebUrlTableV2(SQLiteDatabase db) {
        // Version-6 web_url: the 14 base columns followed by the 12 that migrateToVersion6 appends
        // with ALTER TABLE, in the same order and with the same defaults, so a fresh table and an
        // upgraded one have identical column layouts.
        String webUrlSql =
                "CREATE TABLE web_url("
                        + "id INTEGER DEFAULT 0,"
                        + "series_id INTEGER DEFAULT 0,"
                        + "title TEXT DEFAULT '',"
                        + "summary TEXT DEFAULT '',"
                        + "web_order INTEGER DEFAULT 0,"
                        + "service_type INTEGER DEFAULT 0,"
                        + "service_id INTEGER DEFAULT 0,"
                        + "type INTEGER DEFAULT 0,"
                        + "item_type INTEGER DEFAULT 0,"
                        + "extend INTEGER DEFAULT 0,"
                        + "up_count INTEGER DEFAULT 0,"
                        + "url TEXT DEFAULT '',"
                        + "web_from TEXT DEFAULT '',"
                        + "image_url TEXT DEFAULT '',"
                        + "start_time INTEGER DEFAULT 0,"
                        + "start_time_str TEXT DEFAULT '',"
                        + "end_time INTEGER DEFAULT 0,"
                        + "end_time_str TEXT DEFAULT '',"
                        + "show_title INTEGER DEFAULT 0,"
                        + "show_praise INTEGER DEFAULT 0,"
                        + "show_comment INTEGER DEFAULT 0,"
                        + "show_share INTEGER DEFAULT 0,"
                        + "image_position INTEGER DEFAULT 0,"
                        + "comment_count INTEGER DEFAULT 0,"
                        + "share_count INTEGER DEFAULT 0,"
                        + "journal_img_url TEXT DEFAULT ''"
                        + ")";

        db.execSQL(webUrlSql);
        // Uses the shared helper, so fresh files get only the new index name and never carry
        // tbl_web_url.
        createWebUrlIndex(db);
    }

    private void createWebUrlIndex(SQLiteDatabase db) {
        // Same columns as the legacy tbl_web_url index under a new name. With no IF NOT EXISTS, it
        // may run only where the name is absent: once on fresh create, and once in
        // migrateToVersion6 after the old index has been dropped.
        String webUrlIndex = "CREATE INDEX tbl_web_url_id_ty_or_st_si_ ON web_url(id,web_order,series_id,service_id,service_type)";
        db.execSQL(webUrlIndex);
    }

    //建立点赞表
    private void createNewsPraiseTable(SQLiteDatabase db) {
        // service_type is declared with no type, so SQLite gives that column no type affinity and
        // keeps each value in the storage class it was bound with.
        String newsPraiseSql =
                "CREATE TABLE news_praise("
                        + "user_id INTEGER DEFAULT 0,"
                        + "service_id INTEGER DEFAULT 0,"
                        + "service_type"
                        + ")";

        db.execSQL(newsPraiseSql);

        // Building the index through the shared helper means tables created by
        // createWebAndNewsTables on upgrades from versions 1 to 4 already carry the new index
        // name.
        createNewsPraiseIndex(db);
    }

    private void createNewsPraiseIndex(SQLiteDatabase db) {
        // IF NOT EXISTS matters here. On upgrades from version 4 or lower, createNewsPraiseTable
        // has already built this index before migrateToVersion6 calls this method again, and a
        // plain CREATE INDEX would throw and roll back the whole upgrade.
        String newsPraiseIndex = "CREATE INDEX IF NOT EXISTS tbl_news_praise_si_st_ui ON news_praise(service_id,service_type,user_id)";
        db.execSQL(newsPraiseIndex);
    }

    //建立系列频道API调用时间表
    private void createSeriesChannelApiTimeTable(SQLiteDatabase db) {
        // page_id is the primary key, so each page has at most one row; a plain insert of a second
        // row for the same page_id fails.
        String seriesChannelApiTimeTableSql =
                "CREATE TABLE series_channel_api_time("
                        + "page_id INTEGER DEFAULT 0 PRIMARY KEY,"
                        + "time INTEGER DEFAULT 0"
                        + ")";
        db.execSQL(seriesChannelApiTimeTableSql);
    }

    /**
     * Final step shared by every upgrade chain, taking a version-5 schema to version 6. It appends
     * 12 web_url and 6 channel columns with the defaults their fresh-create counterparts declare,
     * and creates series_channel_api_time. It also replaces category and category_child with
     * category_new and category_child_new, swaps the web_url index name, rebuilds the news_praise
     * index and adds the book_id index.
     */
    private void migrateToVersion6(SQLiteDatabase db) {
        db.execSQL("ALTER TABLE web_url ADD start_time INTEGER DEFAULT 0");
        db.execSQL("ALTER TABLE web_url ADD start_time_str TEXT DEFAULT ''");
        db.execSQL("ALTER TABLE web_url ADD end_time INTEGER DEFAULT 0");
        db.execSQL("ALTER TABLE web_url ADD end_time_str TEXT DEFAULT ''");
        db.execSQL("ALTER TABLE web_url ADD show_title INTEGER DEFAULT 0");
        db.execSQL("ALTER TABLE web_url ADD show_praise INTEGER DEFAULT 0");
        db.execSQL("ALTER TABLE web_url ADD show_comment INTEGER DEFAULT 0");
        db.execSQL("ALTER TABLE web_url ADD show_share INTEGER DEFAULT 0");
        db.execSQL("ALTER TABLE web_url ADD image_position INTEGER DEFAULT 0");
        db.execSQL("ALTER TABLE web_url ADD comment_count INTEGER DEFAULT 0");
        db.execSQL("ALTER TABLE web_url ADD share_count INTEGER DEFAULT 0");
        db.execSQL("ALTER TABLE web_url ADD journal_img_url TEXT DEFAULT ''");

        db.execSQL("ALTER TABLE channel ADD channel_inside_split_phone INTEGER DEFAULT 0");
        db.execSQL("ALTER TABLE channel ADD channel_inside_split_pad INTEGER DEFAULT 0");
        db.execSQL("ALTER TABLE channel ADD channel_inside_split_pad_land INTEGER DEFAULT 0");
        db.execSQL("ALTER TABLE channel ADD view_count INTEGER DEFAULT 0");
        db.execSQL("ALTER TABLE channel ADD view_count_status INTEGER DEFAULT 0");
        db.execSQL("ALTER TABLE channel ADD channel_show_style INTEGER DEFAULT 0");

        createSeriesChannelApiTimeTable(db);

        // DROP TABLE without IF EXISTS requires both tables to exist in the file. Their rows are
        // discarded rather than copied, so the two _new tables start empty.
        db.execSQL(" DROP TABLE category");
        db.execSQL(" DROP TABLE category_child");

        createCategoryNewTable(db);
        createCategoryChildNewTable(db);

        // For old versions 1 to 4, the legacy index dropped here was created moments earlier by
        // createWebUrlTable inside createWebAndNewsTables.
        db.execSQL(" DROP INDEX tbl_web_url");
        createWebUrlIndex(db);
        // 从版本4及以下升级时点赞表已带新索引，旧索引不存在
        db.execSQL(" DROP INDEX IF EXISTS tbl_news_praise");
        // Where the new-name index already exists, IF NOT EXISTS turns this call into a no-op;
        // otherwise it adds the index after the old one has gone.
        createNewsPraiseIndex(db);

        // createBookIndex has no IF NOT EXISTS, so this step relies on tbl_book_book_id being
        // absent in files below version 6. Fresh installs get it from createBookTable instead.
        createBookIndex(db);
    }

    /**
     * Inserts one api_request row and leaves local_time at its column default of 0. api_id is the
     * primary key, and SQLiteDatabase.insert reports a duplicate id by returning -1 rather than
     * throwing.
     */
    private void insertApiRequest(SQLiteDatabase db, int apiID, int apiInterval) {
        ContentValues apiApiValue = new ContentValues();
        apiApiValue.put("api_id", apiID);
        apiApiValue.put("api_interval_time", apiInterval); //间隔时间（ms）
        db.insert("api_request", null, apiApiValue);
    }

    private void createBookIndex(SQLiteDatabase db) {
        // Single-column index on book_id. The (book_open, book_id) index cannot serve lookups by
        // book_id alone, because book_id is not its leading column.
        String bookIndex = "CREATE INDEX tbl_book_book_id ON book(book_id)";
        db.execSQL(bookIndex);
    }

    /**
     * Creates web_url in its legacy layout and news_praise, two tables a version-5 file already
     * has. Only the chains for old versions 1 to 4 call it; fresh create uses createWebUrlTableV2
     * instead.
     */
    private void createWebAndNewsTables(SQLiteDatabase db) {
        createWebUrlTable(db);
        createNewsPraiseTable(db);
    }

    /**
     * Step for files at version 3 or lower. It adds channel second-name and split columns, plus
     * book, series and category columns that the fresh create methods declare inline. In the
     * chains for versions 1 and 2 it runs after addValidPeriodColumns.
     */
    private void addChannelAndSeriesColumns(SQLiteDatabase db) {
        db.execSQL("ALTER TABLE channel ADD channel_second_name TEXT DEFAULT ''");
        db.execSQL("ALTER TABLE channel ADD channel_inside_split INTEGER DEFAULT 0");
        db.execSQL("ALTER TABLE channel ADD channel_top_split_phone INTEGER DEFAULT 0");
        db.execSQL("ALTER TABLE channel ADD channel_top_split_pad INTEGER DEFAULT 0");
        db.execSQL("ALTER TABLE channel ADD channel_top_split_pad_land INTEGER DEFAULT 0");

        db.execSQL("ALTER TABLE book ADD book_view_type INTEGER");// 书籍查看方式
        db.execSQL("ALTER TABLE series ADD series_intro TEXT");
        db.execSQL("ALTER TABLE series ADD series_page_id INTEGER");
        db.execSQL("ALTER TABLE category ADD category_cover_url TEXT");
    }

    /**
     * Step for files at version 2 or lower. The buy_record defaults match createBuyRecordTable, so
     * rows that existed before the upgrade read valid_period 0 and the same expiration_time
     * default as rows inserted later without those values.
     */
    private void addValidPeriodColumns(SQLiteDatabase db) {
        db.execSQL("ALTER TABLE book ADD book_valid_period INTEGER DEFAULT 0");
        db.execSQL("ALTER TABLE series ADD series_valid_period INTEGER DEFAULT 0");
        db.execSQL("ALTER TABLE buy_record ADD valid_period INTEGER DEFAULT 0");
        db.execSQL("ALTER TABLE buy_record ADD expiration_time INTEGER DEFAULT 9999999999");
    }

    /**
     * Step run only for version-1 files. It adds the trial-page, book type, line count, goods_type
     * and service_type columns.
     */
    private void addTrialPageColumns(SQLiteDatabase db) {
        db.execSQL("ALTER TABLE book ADD book_trial_page INTEGER");
        db.execSQL("ALTER TABLE book ADD book_type INTEGER");
        db.execSQL("ALTER TABLE channel ADD channel_page_line_count INTEGER");
        db.execSQL("ALTER TABLE buy_record ADD goods_type INTEGER");
        db.execSQL("ALTER TABLE service ADD service_type INTEGER");
    }

    /**
     * Seeds ten rows, ids 0 to 9, each with 3600000 ms (60 × 60 × 1000, one hour). Only onCreate
     * calls this, so upgraded databases keep whatever api_request rows they already had.
     */
    private void insertDefaultApiRequests(SQLiteDatabase db) {

        /*API ID：8 - 3600000ms（1小时）*/
        insertApiRequest(db, 8, 3600000);

        /*API ID：0 - 3600000ms（1小时）*/
        insertApiRequest(db, 0, 3600000);

        /*API ID：1 - 3600000ms（1小时）*/
        insertApiRequest(db, 1, 3600000);

        /*API ID：2 - 3600000ms（1小时）*/
        insertApiRequest(db, 2, 3600000);

		/*API ID：3 - 3600000ms（1小时）*/
        insertApiRequest(db, 3, 3600000);

		/*API ID：4 - 3600000ms（1小时）*/
        insertApiRequest(db, 4, 3600000);

		/*API ID：5 - 3600000ms（1小时）*/
        insertApiRequest(db, 5, 3600000);

		/*API ID：6 - 3600000ms（1小时）*/
        insertApiRequest(db, 6, 3600000);

		/*API ID：7 - 3600000ms（1小时）*/
        insertApiRequest(db, 7, 3600000);

		/*API ID：9 - 3600000ms（1小时）*/
        insertApiRequest(db, 9, 3600000);
    }

    /**
     * Builds every table in its version-6 layout, so none of the ALTER steps apply to a fresh
     * file. No statement refers to another table, so the call order carries no dependency; each
     * helper creates its table before that table's indexes.
     */
    private void createAllTables(SQLiteDatabase db) {
        createApiRequestTable(db); //API调用时间戳列表
        createDeviceTable(db);     //设备号表
        createAppTable(db);        //APP号码表
        createChannelTable(db);    //频道表
        createChannelCoverTable(db); //频道封面表
        createSeriesTable(db);     //杂志表
        createBookTable(db);       //书籍表
        createClientSettingTable(db); //客户端设置列表
        createMessageTable(db);    //消息表
        createSearchRecordTable(db); // 搜索记录表
        createMemberTable(db);     //用户表
        createBookShelfTable(db);  //本地书架表
        createSearchTable(db);         // 热门搜索
        createReadRecordTable(db); //阅读记录表

        createAlipayTable(db);

        createBuyRecordTable(db);

        createServiceTable(db);

        // The V2 layout already holds the version-6 web_url columns. createWebUrlTable would leave
        // them out, because nothing runs migrateToVersion6 on a fresh file.
        createWebUrlTableV2(db);//建立我的网址表

        createNewsPraiseTable(db);//建立点赞表

        createSeriesChannelApiTimeTable(db);//建立系列频道API调用时间表

        // Only the _new category tables are created. category and category_child exist only in
        // upgraded files, until migrateToVersion6 drops them.
        createCategoryNewTable(db);  // 一级分类表

        createCategoryChildNewTable(db);// 二级分类表
    }

    //建立个人消息表
    private void createServiceTable(SQLiteDatabase db) {

        // service_type is declared inline here; on version-1 files, addTrialPageColumns appends
        // it.
        String service = "CREATE TABLE service" + "(" + "service_id INTEGER, "
                + "service_member_id INTEGER, " + "service_title TEXT, "
                + " service_date INTEGER, " + "service_content TEXT, "
                + "service_url TEXT, " + "service_read_type INTEGER, "
                + "service_type INTEGER" + ")";

        String serviceIndex = "CREATE INDEX tbl_service_id_mi ON service(service_id, service_member_id)";

        db.execSQL(service); // 个人消息

        db.execSQL(serviceIndex);
    }

    /**
     * 频道封面表
     */
    private void createChannelCoverTable(SQLiteDatabase db) {
        // channel_id is indexed but not unique, so a channel can hold several cover rows,
        // distinguished by cover_order.
        String channelCover = "CREATE TABLE channel_cover("
                + "channel_id INTEGER , "
                + "series_channel_cover TEXT, "
                + " cover_order INTEGER)";

        String channelCoverIndex = "CREATE INDEX tbl_channel_cover_channel_id ON channel_cover(channel_id)";
        db.execSQL(channelCover);
        db.execSQL(channelCoverIndex);
    }

    // 建立API调用时间戳列表
    private void createApiRequestTable(SQLiteDatabase db) {
        // The api_id primary key gives one timing row per API; local_time starts at 0 until a
        // caller writes it.
        String api = "CREATE TABLE api_request" + "(" + "api_id INTEGER PRIMARY KEY, "
                + "api_interval_time INTEGER, " + " local_time INTEGER DEFAULT 0" + ")";

        db.execSQL(api);
    }

    /**
     * 建立设备表
     */
    private void createDeviceTable(SQLiteDatabase db) {
        // No key or index, so nothing limits the table to a single row.
        String device = "CREATE TABLE device" + "(" + "device_token TEXT, "
                + "device_create_time INTEGER, " + "send_check INTEGER" + ")";

        db.execSQL(device);
    }

    /**
     * 建立应用表
     */
    private void createAppTable(SQLiteDatabase db) {
        String app = "CREATE TABLE app" + "(" + "app_token TEXT, "
                + "app_create_time INTEGER, " + "send_check INTEGER" + ")";

        db.execSQL(app);
    }

    // 建立客户端设置表
    private void createClientSettingTable(SQLiteDatabase db) {
        // 客户端设置表
        String setting = "CREATE TABLE client_setting" + "(" + "app_type INTEGER, "
                + "app_identifier TEXT, " + "company_id INTEGER,"
                + "company_identifier TEXT, " + "coin_name TEXT, " + "speed_url TEXT, "
                + "share_url TEXT"
                + ")";

        db.execSQL(setting); // 客户端设置表
    }

    // 建立会员（用户）表
    private void createMemberTable(SQLiteDatabase db) {
        // The index leads with member_type and member_login_status, so lookups filtering on type
        // and login status can use it before narrowing by member_id.
        String member = "CREATE TABLE member" + "(" + "member_id INTEGER, "
                + "member_type INTEGER, " + "member_gender INTEGER, "
                + " member_birthday INTEGER, " + "member_yue REAL, "
                + "member_identifier TEXT, " + "member_login_token TEXT, "
                + " member_nickname TEXT, " + "member_account TEXT, "
                + "member_mobile TEXT, " + "member_mail TEXT, "
                + " member_logo_url TEXT, " + "member_province INTEGER, "
                + "member_login_status INTEGER, " + "member_login_time INTEGER" + ")";

        String memberIndex = "CREATE INDEX tbl_member_t_ls_mi ON member(member_type, member_login_status, member_id)";
        db.execSQL(member); // 会员（用户）表
        db.execSQL(memberIndex);
    }

    // 建立频道表
    private void createChannelTable(SQLiteDatabase db) {
        // 频道表
        String channel = "CREATE TABLE channel" + "(" + "channel_id INTEGER, "
                + "channel_name TEXT, " + " channel_show_type INTEGER, "
                + "channel_show_in_client INTEGER, " + "channel_type INTEGER, "
                + " channel_order INTEGER, " + "channel_series_id TEXT, "
                + "channel_location INTEGER, " + " channel_identifier TEXT, "
                + "channel_page_line_count INTEGER," + " channel_second_name TEXT DEFAULT ''," + "  channel_inside_split INTEGER,"
                + " channel_top_split_phone INTEGER," + " channel_top_split_pad INTEGER," + "  channel_top_split_pad_land INTEGER,"
                + " channel_inside_split_phone INTEGER DEFAULT 0,"
                + "channel_inside_split_pad INTEGER DEFAULT 0,"
                + "channel_inside_split_pad_land INTEGER DEFAULT 0,"
                + "view_count INTEGER DEFAULT 0,"
                + "view_count_status INTEGER DEFAULT 0,"
                + "channel_show_style INTEGER DEFAULT 0"
                + ")";

        // The statement above already declares every channel column that addTrialPageColumns,
        // addChannelAndSeriesColumns and migrateToVersion6 add, so a fresh table matches an
        // upgraded one. This index orders by location, then channel_order, then id.
        String channelIndex = "CREATE INDEX tbl_channel_l_o_ci ON channel(channel_location, channel_order, channel_id)";
        db.execSQL(channel); // 频道表

        db.execSQL(channelIndex);
    }

    // 建立杂志表
    private void createSeriesTable(SQLiteDatabase db) {
        // 杂志表
        String series = "CREATE TABLE series" + "(" + "series_id INTEGER, "
                + "series_identifier TEXT, " + "series_company_id INTEGER, "
                + " series_company_identifier TEXT, " + "series_name TEXT, "
                + "series_type INTEGER, " + "series_cover TEXT, "
                + " series_book_id TEXT, " + "series_sell_status INTEGER, "
                + "series_current_price REAL, " + " series_original_price REAL, "
                + "series_url TEXT, " + "series_channel_cover TEXT, "
                + "series_thumb TEXT, " + " update_time INTEGER,"
                + " series_valid_period INTEGER DEFAULT 0,"
                + " series_intro TEXT,"
                + " series_page_id INTEGER"
                + ")";

        // series_valid_period, series_intro and series_page_id are declared inline to match the
        // columns that addValidPeriodColumns and addChannelAndSeriesColumns add on upgrade.
        String seriesIndex = "CREATE INDEX tbl_series_si ON series(series_id)";

        db.execSQL(series); // 杂志表

        db.execSQL(seriesIndex);
    }

    // 建立书籍表
    private void createBookTable(SQLiteDatabase db) {
        // 书籍表
        String book = "CREATE TABLE book" + "(" + "book_id INTEGER, "
                + "book_identifier TEXT, " + "book_company_id INTEGER, "
                + " book_company_identifier TEXT, " + "book_page INTEGER, "
                + "book_name TEXT, " + "book_author TEXT, " + " book_copyright TEXT, "
                + "book_open INTEGER, " + "book_charge INTEGER, "
                + "book_current_price REAL, " + " book_original_price REAL, "
                + "book_cover TEXT, " + "book_intro TEXT, "
                + "update_time INTEGER, " + "discount_start INTEGER, "
                + " discount_end INTEGER, "
                + "discount_price INTEGER, book_trial_page INTEGER, book_type INTEGER,"
                + "  book_valid_period INTEGER DEFAULT 0, book_view_type INTEGER"+ ")";

        // book_trial_page, book_type, book_valid_period and book_view_type are declared inline to
        // match the upgrade steps. This index leads with book_open, so it serves queries filtered
        // by open state.
        String bookIndex = "CREATE INDEX tbl_book_bo_bi ON book(book_open, book_id)";

        db.execSQL(book); // 书籍表

        db.execSQL(bookIndex);

        // Creates tbl_book_book_id here so fresh files match upgraded ones; migrateToVersion6
        // creates the same index only on the upgrade path.
        createBookIndex(db);
    }

    // 建立本地书架表
    private void createBookShelfTable(SQLiteDatabase db) {
        // item_add_book_count defaults to 0. Nothing makes (member_id, id, type) unique, so the
        // schema allows one item several times per member.
        String localShelf = "CREATE TABLE book_shelf" + "(" + "member_id INTEGER, "
                + "id INTEGER, " + "type INTEGER, " + " item_add_book_count INTEGER DEFAULT 0, "
                + "add_time INTEGER, " + "order_no INTEGER" + ")";

        String localShelfIndex = "CREATE INDEX tbl_bs_id_mem_id_type_add_time ON book_shelf(id, member_id, type, add_time)";

        db.execSQL(localShelf); // 本地书架表
        db.execSQL(localShelfIndex);
    }

    // 建立阅读记录表
    private void createReadRecordTable(SQLiteDatabase db) {
        String myRecordSql = "CREATE TABLE read_record( member_id INTEGER, "
                + "book_id INTEGER, " + " last_page_no INTEGER, "
                + "last_read_time INTEGER" + ")";

        // Leading with book_id and then member_id lets a single book's record for one member be
        // found through the index.
        String myRecordIndex = "CREATE INDEX tbl_read_rec_id_mem_id_time ON read_record(book_id, member_id, last_read_time)";

        db.execSQL(myRecordSql); // 我的阅读记录

        db.execSQL(myRecordIndex);
    }

    // 一级分类表
    private void createCategoryNewTable(SQLiteDatabase db) {
        // Every column defaults to 0 or '', so an insert that sets only some columns leaves no
        // NULLs.
        String categoryNewSql = "CREATE TABLE category_new(" +
                "category_id INTEGER DEFAULT 0," +
                "category_channel_id INTEGER DEFAULT 0," +
                "category_name TEXT DEFAULT ''," +
                "category_book_count INTEGER DEFAULT 0," +
                "category_open_book_count INTEGER DEFAULT 0," +
                "category_order INTEGER DEFAULT 0," +
                "category_cover_url TEXT DEFAULT ''" +
                ")";

        String categoryNewIndex = "CREATE INDEX tbl_category_new_id_ci_or ON category_new(category_id,category_channel_id,category_order)";

        db.execSQL(categoryNewSql);
        db.execSQL(categoryNewIndex);
    }

    // 二级分类表
    private void createCategoryChildNewTable(SQLiteDatabase db) {
        // Second-level rows point at their first-level row through category_parent_id; like
        // category_new, every column has a default.
        String categoryChildNewSql = "CREATE TABLE category_child_new(" +
                "category_child_id INTEGER DEFAULT 0," +
                "category_channel_id INTEGER DEFAULT 0," +
                "category_parent_id INTEGER DEFAULT 0," +
                "category_name TEXT DEFAULT ''," +
                "category_book_count INTEGER DEFAULT 0," +
                "category_open_book_count INTEGER DEFAULT 0," +
                "category_order INTEGER DEFAULT 0," +
                "category_cover_url TEXT DEFAULT ''" +
                ")";

        String categoryChildIndex = "CREATE INDEX tbl_category_child_new_id_ci_pi_or ON category_child_new(category_child_id,category_channel_id,category_parent_id,category_order)";
        db.execSQL(categoryChildNewSql);
        db.execSQL(categoryChildIndex);
    }

    // 搜索历史表
    private void createSearchRecordTable(SQLiteDatabase db) {
        String searchRecordSql = "CREATE TABLE search_record(member_id INTEGER, search_word TEXT, search_time INTEGER)";
        // The (member_id, search_time) index serves one member's history filtered or ordered by
        // time.
        String searchRecordIndex = "CREATE INDEX tbl_search_record_mem_id_search_time ON search_record(member_id, search_time)";

        db.execSQL(searchRecordSql);

        db.execSQL(searchRecordIndex);
    }

    // 热门搜索表
    private void createSearchTable(SQLiteDatabase db) {
        // One column, with no key or index, so duplicate keywords are allowed.
        String searchSql = "CREATE TABLE search( search_keyword TEXT)";

        db.execSQL(searchSql);
    }

    // 建立个人消息表
    private void createMessageTable(SQLiteDatabase db) {

        String messageSql = "CREATE TABLE message(member_id INTEGER, member_type, message_read_status INTEGER, "
                + " message_content TEXT, message_title TEXT, message_id INTEGER, message_time INTEGER, "
                + " accessory_type INTEGER, accessory_content TEXT, accessory_accessory TEXT)";

        // member_type above has no declared type; the index serves per-member lookups by read
        // status and message id.
        String messageIndex = "CREATE INDEX tbl_msg_mem_id_msg_status_msg_id ON message(member_id, message_read_status, message_id)";
        db.execSQL(messageSql); // 个人消息

        db.execSQL(messageIndex);
    }

    // 建立订单表
    private void createAlipayTable(SQLiteDatabase db) {
        String alipaySql = "CREATE TABLE alipay(id INTEGER, type INTEGER, company_id INTEGER, company_identifier TEXT, "
                + " identifier TEXT, member_id INTEGER, pay_status INTEGER, price REAL, order_no TEXT, time INTEGER, "
                + " name TEXT)";

        // The index leads with pay_status and then order_no, so lookups by status, or by status
        // and order number, can use it.
        String alipayIndex = "CREATE INDEX tbl_alipay_status_order_type_mem_id ON alipay(pay_status, order_no, type, member_id)";
        db.execSQL(alipaySql); // 支付宝支付表

        db.execSQL(alipayIndex);
    }

    /**
     * SQLiteOpenHelper calls this once, when bookshelf.db does not yet exist, inside a
     * transaction. A failing statement therefore leaves no partial schema, and the file is not
     * marked as version 6.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // 建立表
        createAllTables(db);

        insertDefaultApiRequests(db);
    }

    /**
     * Each branch runs, in order, every step from its oldVersion up to 6. For example, oldVersion
     * 2 skips addTrialPageColumns and runs the validity columns, the channel and series columns,
     * the web and news tables, then migrateToVersion6. An oldVersion outside 1 to 5 matches no
     * branch and changes nothing, and newVersion is not read. The helper runs this in a
     * transaction, so an exception from any statement rolls back the upgrade and the stored
     * version stays old.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        if (oldVersion == 1) {
            addTrialPageColumns(db);
            addValidPeriodColumns(db);
            addChannelAndSeriesColumns(db);
            createWebAndNewsTables(db);
            migrateToVersion6(db);
        } else if (oldVersion == 2) {
            addValidPeriodColumns(db);
            addChannelAndSeriesColumns(db);
            createWebAndNewsTables(db);
            migrateToVersion6(db);
        } else if (oldVersion == 3) {
            addChannelAndSeriesColumns(db);
            createWebAndNewsTables(db);
            migrateToVersion6(db);
        } else if (oldVersion == 4) {
            createWebAndNewsTables(db);
            migrateToVersion6(db);
        } else if (oldVersion == 5) {
            migrateToVersion6(db);
        }
    }
}
