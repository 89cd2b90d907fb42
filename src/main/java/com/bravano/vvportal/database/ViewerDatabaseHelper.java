/*
 * Builds and migrates the local SQLite schema that stores books, their files, downloads, media,
 * links, menus, background music, bookmarks, EPUB and course reading progress, lessons and
 * per-page parser values. onCreate runs one ordered chain of steps in createTables, and onUpgrade
 * runs only the tail of that chain that an older database lacks, so new installs and upgraded
 * databases end with the same columns. Several steps are ALTER TABLE statements on tables made
 * earlier in the chain, so the order of steps matters. The EPUB, course and course-menu create
 * steps catch SQLException and go on, while every other step lets it escape from onCreate or
 * onUpgrade.
 */
package com.bravano.vvportal.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class ViewerDatabaseHelper extends SQLiteOpenHelper {
    public ViewerDatabaseHelper(Context context) {
        // The version 8 is one above the highest oldVersion handled in onUpgrade (7).
        // SQLiteOpenHelper calls onCreate when the database file does not exist yet, and onUpgrade
        // with the stored version when that version is lower than 8.
        super(context, "viewer.db", null, 8);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // A fresh database is built with the base CREATE statements first, then the same additive
        // steps used for upgrades, instead of CREATE statements that already hold the final
        // columns.
        createTables(db);
    }

    /**
     * The order of steps is required: addMediaColumns needs media_list, addBookColumns and
     * addReadAuthColumn need book_info, and addLessonColumns needs lesson_info from
     * createCourseTables. If one of these tables is missing, the ALTER statement fails with a
     * no-such-table error.
     */
    private void createTables(SQLiteDatabase db) {
        createBookInfoTable(db);
        createFileInfoTable(db);
        createDownloadInfoTable(db);
        createMediaListTable(db);
        createBookLinkTable(db);
        createBookLinkSettingTable(db);
        createBookMenuTable(db);
        createBookPageBgmTable(db);
        createBookmarkTable(db);
        createEpubTables(db);
        createCourseTables(db);
        addMediaColumns(db);
        createCourseMenuTable(db);
        addBookColumns(db);
        addLessonColumns(db);
        addReadAuthColumn(db);
    }

    /**
     * EPUB reading data lives in two tables, bookmarks and last read position, and they are always
     * created together.
     */
    private void createEpubTables(SQLiteDatabase db) {
        createEpubBookmarkTable(db);
        createEpubReadRecordTable(db);
    }

    /**
     * Course, lesson and course read-record tables are created as one group, and lesson_info must
     * exist before addLessonColumns runs.
     */
    private void createCourseTables(SQLiteDatabase db) {
        createCourseInfoTable(db);
        createLessonInfoTable(db);
        createCourseReadRecordTable(db);
    }

    private void addMediaColumns(SQLiteDatabase db) {
        // Each ALTER can succeed only once. If it runs on a table that already has the column,
        // SQLite reports a duplicate column and the exception escapes, because this method has no
        // try block. Existing rows get the default: an empty string for the URL and 0 for the
        // state.
        db.execSQL("ALTER TABLE media_list ADD media_subtitle_url TEXT DEFAULT ''");
        db.execSQL("ALTER TABLE media_list ADD media_file_state INTEGER DEFAULT 0");
    }

    private void createCourseMenuTable(SQLiteDatabase db) {
        // The create call inside catches SQLException, so an existing course_menu table only
        // prints a stack trace and the chain continues.
        createCourseMenuTableIfMissing(db);
    }

    private void addBookColumns(SQLiteDatabase db) {
        // Five display and music settings are added to book_info. Existing rows read 0 for each of
        // them until a new value is written.
        db.execSQL("ALTER TABLE book_info ADD book_orientation INTEGER DEFAULT 0");
        db.execSQL("ALTER TABLE book_info ADD book_type_setting INTEGER DEFAULT 0");
        db.execSQL("ALTER TABLE book_info ADD book_page_show_type INTEGER DEFAULT 0");
        db.execSQL("ALTER TABLE book_info ADD ppt_page_show_type INTEGER DEFAULT 0");
        db.execSQL("ALTER TABLE book_info ADD bgm_play_state INTEGER DEFAULT 0");
    }

    private void addLessonColumns(SQLiteDatabase db) {
        db.execSQL("ALTER TABLE lesson_info ADD lesson_height INTEGER DEFAULT 0");
        db.execSQL("ALTER TABLE lesson_info ADD lesson_width INTEGER DEFAULT 0");
    }

    private void addReadAuthColumn(SQLiteDatabase db) {
        // The parser table is created in the same step as the read_auth_ts column, so a version 7
        // database gets both when it upgrades. If the table already exists, the exception stops
        // this method before the ALTER and the update run.
        createParserEncryptInfoTable(db);
        db.execSQL("ALTER TABLE book_info ADD read_auth_ts INTEGER DEFAULT 0");
        // Reset update time and auth url of books of type 0
        String where = "book_type=?";
        // The value is bound as the text "0". book_type has INTEGER affinity, so SQLite turns the
        // bound text into a number before comparing it, and rows holding the integer 0 match.
        String[] whereArgs = {String.valueOf(0)};
        ContentValues cv = new ContentValues();
        cv.put("book_update_time", 0L);
        cv.put("book_big_auth_url", "getAuthKey");
        // Only rows with book_type 0 change: book_update_time becomes 0 and book_big_auth_url
        // becomes the literal "getAuthKey". Other types keep their values. In onCreate, book_info
        // has just been created empty, so this update touches zero rows.
        db.update("book_info", cv, where, whereArgs);
    }


    private void createBookInfoTable(SQLiteDatabase db) {
        // book_id is the primary key, so each book id can appear in at most one row. Inserting a
        // row whose book id is already present fails, unless a conflict clause is used.
        String bookInfoTable = "CREATE TABLE book_info(book_id INTEGER DEFAULT 0 PRIMARY KEY,book_page INTEGER DEFAULT 0,book_free_page INTEGER DEFAULT 0,book_size INTEGER DEFAULT 0,book_width INTEGER DEFAULT 0,book_height INTEGER DEFAULT 0,book_bgm INTEGER DEFAULT 0,book_bgm_start TEXT DEFAULT '',book_bgm_end TEXT DEFAULT '',book_bgm_loop INTEGER DEFAULT 0,book_page_bgm_loop INTEGER DEFAULT 0,book_display INTEGER DEFAULT 0,book_menu_visible INTEGER DEFAULT 0,book_font_url TEXT DEFAULT '',book_file_url TEXT DEFAULT '',book_type INTEGER DEFAULT 0,book_update_time INTEGER DEFAULT 0,book_big_zip_url TEXT DEFAULT '',book_big_pdf_url TEXT DEFAULT '',book_first_pdf_url TEXT DEFAULT '',book_big_pdf_map_url TEXT DEFAULT '',book_big_auth_url TEXT DEFAULT '',book_big_auth_map_url TEXT DEFAULT '')";
        db.execSQL(bookInfoTable);
        String bookInfoIndex = "CREATE INDEX tbl_book_info_bi_bb ON book_info(book_id,book_bgm)";
        db.execSQL(bookInfoIndex);
    }

    private void createFileInfoTable(SQLiteDatabase db) {
        // file_info has no key, so one book can have many file rows. The index begins with
        // file_book_id, so queries by book can use it, and they can be narrowed further by order
        // number, type and download status in that order.
        String bookFileTable = "CREATE TABLE file_info(file_book_id INTEGER DEFAULT 0,file_type INTEGER DEFAULT 0,file_page_no INTEGER DEFAULT 0,file_order_no INTEGER DEFAULT 0,file_media_id INTEGER DEFAULT 0,file_size INTEGER DEFAULT 0,file_url TEXT DEFAULT '',file_download_status INTEGER DEFAULT 0)";
        db.execSQL(bookFileTable);
        String bookFileIndex = "CREATE INDEX tbl_file_info_fbi_fon_ft_fds ON file_info(file_book_id,file_order_no,file_type,file_download_status)";
        db.execSQL(bookFileIndex);

    }

    private void createDownloadInfoTable(SQLiteDatabase db) {
        // The index on book id and member id is not UNIQUE, so the schema itself does not stop two
        // download rows for the same book and member.
        String downloadInfoTable = "CREATE TABLE download_info(download_book_id INTEGER DEFAULT 0,download_member_id INTEGER DEFAULT 0,download_media_progress INTEGER DEFAULT 0,download_pdf_progress INTEGER DEFAULT 0,download_media_status INTEGER DEFAULT 0,download_pdf_status INTEGER DEFAULT 0,download_book_info_status INTEGER DEFAULT 0,download_update_status INTEGER DEFAULT 0,download_is_offline INTEGER DEFAULT 0,download_time INTEGER DEFAULT 0)";
        db.execSQL(downloadInfoTable);
        String downloadInfoIndex = "CREATE INDEX tbl_download_info_bi_mi ON download_info(download_book_id,download_member_id)";
        db.execSQL(downloadInfoIndex);
    }

    private void createMediaListTable(SQLiteDatabase db) {
        // media_id is the primary key. media_subtitle_url and media_file_state are added later by
        // addMediaColumns, not here.
        String mediaListTable = "CREATE TABLE media_list(media_id INTEGER DEFAULT 0 PRIMARY KEY,media_type INTEGER DEFAULT 0,media_url TEXT DEFAULT '',media_file_size INTEGER DEFAULT 0,media_book_id INTEGER DEFAULT 0)";
        db.execSQL(mediaListTable);
        String mediaListIndex = "CREATE INDEX tbl_media_list_mi_mbi_mt ON media_list(media_id,media_book_id,media_type)";
        db.execSQL(mediaListIndex);
    }

    private void createBookLinkTable(SQLiteDatabase db) {
        // The link rectangle is stored as x, y, width and height integers. Show and event each
        // have a type, a value, a font color and a font size.
        String bookLinkTable = "CREATE TABLE book_link(link_id INTEGER DEFAULT 0,link_book_id INTEGER DEFAULT 0,link_page INTEGER DEFAULT 0,link_pos_x INTEGER DEFAULT 0,link_pos_y INTEGER DEFAULT 0,link_pos_w INTEGER DEFAULT 0,link_pos_h INTEGER DEFAULT 0,link_show_type INTEGER DEFAULT 0,link_show_value TEXT DEFAULT '',link_event_type INTEGER DEFAULT 0,link_event_value TEXT DEFAULT '',link_show_font_color TEXT DEFAULT '',link_show_font_size INTEGER DEFAULT 0,link_event_font_color TEXT DEFAULT '',link_event_font_size INTEGER DEFAULT 0,link_audio_order INTEGER DEFAULT 0)";
        db.execSQL(bookLinkTable);
        String bookLinkIndex = "CREATE INDEX tbl_book_link_lbi_lst_let_lp ON book_link(link_book_id,link_show_type,link_event_type,link_page)";
        db.execSQL(bookLinkIndex);
    }

    private void createBookLinkSettingTable(SQLiteDatabase db) {
        // Each row holds link display settings for one book and one link_type, but no uniqueness
        // is set on either column.
        String bookLinkSettingTable = "CREATE TABLE book_link_setting(link_book_id INTEGER DEFAULT 0,link_type INTEGER DEFAULT 0,link_display INTEGER DEFAULT 0,link_border_color TEXT DEFAULT '',link_fill_color TEXT DEFAULT '',link_border_opacity INTEGER DEFAULT 0,link_fill_opacity INTEGER DEFAULT 0,link_blink INTEGER DEFAULT 0)";
        db.execSQL(bookLinkSettingTable);
        String bookLinkSettingIndex = "CREATE INDEX tbl_book_link_setting_lbi ON book_link_setting(link_book_id)";
        db.execSQL(bookLinkSettingIndex);
    }

    private void createBookMenuTable(SQLiteDatabase db) {
        // Menu entries carry a level and an order for nesting and sorting, plus the page they
        // point to.
        String bookMenuTable = "CREATE TABLE book_menu(menu_book_id INTEGER DEFAULT 0,menu_level INTEGER DEFAULT 0,menu_page INTEGER DEFAULT 0,menu_order INTEGER DEFAULT 0,menu_value TEXT DEFAULT '')";
        db.execSQL(bookMenuTable);
        String bookMenuIndex = "CREATE INDEX tbl_book_menu_mbi ON book_menu(menu_book_id)";
        db.execSQL(bookMenuIndex);
    }

    private void createBookPageBgmTable(SQLiteDatabase db) {
        // Page music rows tie a media id to a book page, with start and end kept as text, as
        // book_bgm_start and book_bgm_end are in book_info.
        String bookPageBgmTable = "CREATE TABLE book_page_bgm(bgm_id INTEGER DEFAULT 0,bgm_book_id INTEGER DEFAULT 0,bgm_media_id INTEGER DEFAULT 0,bgm_start TEXT DEFAULT '',bgm_end TEXT DEFAULT '',bgm_book_page INTEGER DEFAULT 0)";
        db.execSQL(bookPageBgmTable);
        String bookPageBgmIndex = "CREATE INDEX tbl_book_page_bgm_bbi_bmi_bbp ON book_page_bgm(bgm_book_id,bgm_media_id,bgm_book_page)";
        db.execSQL(bookPageBgmIndex);
    }

    private void createBookmarkTable(SQLiteDatabase db) {
        // Book id and member id are NOT NULL, so an insert that gives null for either one fails,
        // while leaving them out uses the default 0.
        String bookmarkTable = "CREATE TABLE bookmark(bookmark_book_id INTEGER DEFAULT 0 NOT NULL,bookmark_member_id INTEGER DEFAULT 0 NOT NULL,bookmark_book_page INTEGER DEFAULT 0)";
        db.execSQL(bookmarkTable);
        String bookmarkIndex = "CREATE INDEX tbl_bookmark_bi_mi ON bookmark(bookmark_book_id,bookmark_member_id)";
        db.execSQL(bookmarkIndex);
    }

    private void createEpubBookmarkTable(SQLiteDatabase db) {
        // The CREATE TABLE and CREATE INDEX share one try block, so if the table cannot be created
        // the index is not attempted. The error is printed and the rest of the chain goes on.
        try {
            String epubBookmarkTable = "CREATE TABLE epub_bookmark(bookmark_book_id INTEGER DEFAULT 0 NOT NULL,bookmark_member_id INTEGER DEFAULT 0 NOT NULL,bookmark_section_no INTEGER DEFAULT 0,bookmark_percent INTEGER DEFAULT 0,bookmark_text TEXT DEFAULT '',bookmark_add_time INTEGER DEFAULT 0)";
            db.execSQL(epubBookmarkTable);
            String epubBookmarkIndex = "CREATE INDEX tbl_epub_bookmark_bi_mi ON epub_bookmark(bookmark_book_id,bookmark_member_id)";
            db.execSQL(epubBookmarkIndex);
        } catch (SQLException oldException) {
            oldException.printStackTrace();
        }
    }

    private void createEpubReadRecordTable(SQLiteDatabase db) {
        try {
            // read_record_percent is REAL here, while bookmark_percent in epub_bookmark is
            // INTEGER.
            String epubReadRecordTable = "CREATE TABLE epub_read_record(read_record_book_id INTEGER DEFAULT 0 NOT NULL,read_record_member_id INTEGER DEFAULT 0 NOT NULL,read_record_section_no INTEGER DEFAULT 0,read_record_percent REAL DEFAULT 0,read_record_last_read_time INTEGER DEFAULT 0)";
            db.execSQL(epubReadRecordTable);
            String epubReadRecordIndex = "CREATE INDEX tbl_epub_read_record_bi_mi ON epub_read_record(read_record_book_id,read_record_member_id)";
            db.execSQL(epubReadRecordIndex);
        } catch (SQLException oldException) {
            oldException.printStackTrace();
        }
    }

    private void createCourseInfoTable(SQLiteDatabase db) {
        try {
            // Rows are identified by the pair of course id and course type, which is also the
            // order of columns in the index.
            String courseInfoTable = "CREATE TABLE course_info(course_id INTEGER DEFAULT 0 NOT NULL,course_type INTEGER DEFAULT 0 NOT NULL,course_name TEXT DEFAULT '',course_author TEXT DEFAULT '',course_cover_url TEXT DEFAULT '',course_media_url TEXT DEFAULT '',course_size INTEGER DEFAULT 0,course_trial INTEGER DEFAULT 0,course_lesson_count INTEGER DEFAULT 0,course_update_time INTEGER DEFAULT 0)";
            db.execSQL(courseInfoTable);
            String courseInfoIndex = "CREATE INDEX tbl_course_info_ci_ct ON course_info(course_id,course_type)";
            db.execSQL(courseInfoIndex);
        } catch (SQLException oldException) {
            oldException.printStackTrace();
        }
    }

    private void createLessonInfoTable(SQLiteDatabase db) {
        try {
            // lesson_height and lesson_width are not declared here. addLessonColumns adds them
            // later, and it needs this table to exist.
            String lessonInfoTable = "CREATE TABLE lesson_info(lesson_id INTEGER DEFAULT 0 NOT NULL,lesson_course_id INTEGER DEFAULT 0 NOT NULL,lesson_course_type INTEGER DEFAULT 0 NOT NULL,lesson_no INTEGER DEFAULT 0,lesson_name TEXT DEFAULT '',lesson_file_url TEXT DEFAULT '',lesson_subtitle_url TEXT DEFAULT '',lesson_has_subtitle INTEGER DEFAULT 0,lesson_duration INTEGER DEFAULT 0,lesson_size INTEGER DEFAULT 0,lesson_file_download_progress INTEGER DEFAULT 0,lesson_file_status INTEGER DEFAULT 0)";
            db.execSQL(lessonInfoTable);
            String lessonInfoIndex = "CREATE INDEX tbl_lesson_info_li_lci_lct ON lesson_info(lesson_id,lesson_course_id,lesson_course_type)";
            db.execSQL(lessonInfoIndex);
        } catch (SQLException oldException) {
            oldException.printStackTrace();
        }
    }

    private void createCourseReadRecordTable(SQLiteDatabase db) {
        try {
            // Unlike the other tables, these column names have no table prefix.
            String cRRTable = "CREATE TABLE course_read_record(course_id INTEGER DEFAULT 0 NOT NULL,member_id INTEGER DEFAULT 0 NOT NULL,lesson_no INTEGER DEFAULT 0,position INTEGER DEFAULT 0,last_read_time INTEGER DEFAULT 0)";
            db.execSQL(cRRTable);
            String cRRIndex = "CREATE INDEX tbl_course_read_record_ci_mi ON course_read_record(course_id,member_id)";
            db.execSQL(cRRIndex);
        } catch (SQLException oldException) {
            oldException.printStackTrace();
        }
    }

    private void createCourseMenuTableIfMissing(SQLiteDatabase db) {
        try {
            // The method does not check whether the table exists. It tries CREATE TABLE and treats
            // the SQLException from an existing table as non-fatal.
            String courseMenuTable = "CREATE TABLE course_menu(course_id INTEGER DEFAULT 0 NOT NULL,parent_node_id INTEGER DEFAULT 0,node_id INTEGER DEFAULT 0,menu_node_name TEXT DEFAULT '',node_level INTEGER DEFAULT 0,node_order INTEGER DEFAULT 0,node_type INTEGER DEFAULT 0,lesson_no INTEGER DEFAULT 0,lesson_id INTEGER DEFAULT 0)";
            db.execSQL(courseMenuTable);
            String courseMenuIndex = "CREATE INDEX tbl_course_menu_ci_ni ON course_menu(course_id,node_id)";
            db.execSQL(courseMenuIndex);
        } catch (SQLException oldException) {
            oldException.printStackTrace();
        }
    }

    private void createParserEncryptInfoTable(SQLiteDatabase db) {
        // This create has no try block, so any SQL error here escapes to addReadAuthColumn and
        // from there to onCreate or onUpgrade.
        String parserEncryptInfoTable = "CREATE TABLE parser_encrypt_info(parser_book_id INTEGER DEFAULT 0,parser_page_no INTEGER DEFAULT 0,parser_value INTEGER DEFAULT 0)";
        db.execSQL(parserEncryptInfoTable);
        String parserEncryptInfoIndex = "CREATE INDEX tbl_parser_encrypt_info_pbi_ppn ON parser_encrypt_info(parser_book_id,parser_page_no)";
        db.execSQL(parserEncryptInfoIndex);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Each branch runs the suffix of createTables beginning with the first step that version
        // lacked; for example, version 3 already has the EPUB and course tables, so it starts at
        // addMediaColumns. newVersion is never read, and any oldVersion outside 1 to 7 changes
        // nothing.
        if (oldVersion == 1) {
            createEpubTables(db);
            createCourseTables(db);
            addMediaColumns(db);
            createCourseMenuTable(db);
            addBookColumns(db);
            addLessonColumns(db);
            addReadAuthColumn(db);
        } else if (oldVersion == 2) {
            createCourseTables(db);
            addMediaColumns(db);
            createCourseMenuTable(db);
            addBookColumns(db);
            addLessonColumns(db);
            addReadAuthColumn(db);
        } else if (oldVersion == 3) {
            addMediaColumns(db);
            createCourseMenuTable(db);
            addBookColumns(db);
            addLessonColumns(db);
            addReadAuthColumn(db);
        } else if (oldVersion == 4) {
            createCourseMenuTable(db);
            addBookColumns(db);
            addLessonColumns(db);
            addReadAuthColumn(db);
        } else if (oldVersion == 5) {
            addBookColumns(db);
            addLessonColumns(db);
            addReadAuthColumn(db);
        } else if (oldVersion == 6) {
            addLessonColumns(db);
            addReadAuthColumn(db);
        } else if (oldVersion == 7) {
            addReadAuthColumn(db);
        }
    }

}
