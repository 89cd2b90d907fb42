/*
 * Caches the portal catalog in a local SQLite store through the PortalCache singleton and reads it
 * back as entity objects: books, series, channels, categories, web links, services, messages,
 * search words, read records and shelf rows. Most reads take a cursor from PortalCache, map each
 * row with a read helper and call closeDatabase in a finally block, while batch writers open one
 * database handle, reuse one ContentValues and close in finally. Reads nest: a channel loads its
 * series, a series loads its books or its web links, and a book may look up purchase state, read
 * records and page sizes. Book and series writes compare the stored update_time so older data does
 * not overwrite newer rows. Many methods act only when MyApplication's pushSetting is set and use
 * its memberId.
 */
package com.bravano.vvportal.bookshelf.query;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.SparseArray;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.bookshelf.ShelfTasks;
import com.bravano.vvportal.cache.PortalCache;
import com.bravano.vvportal.broadcast.BroadcastUtil;
import com.bravano.vvportal.export.StateChecks;
import com.bravano.vvportal.control.BookManager;
import com.bravano.vvportal.control.BookTaskHelper;
import com.bravano.vvportal.entity.Book;
import com.bravano.vvportal.entity.BookGroup;
import com.bravano.vvportal.entity.BookItem;
import com.bravano.vvportal.entity.CategoryChild;
import com.bravano.vvportal.entity.LinkItem;
import com.bravano.vvportal.entity.MessageItem;
import com.bravano.vvportal.entity.PageSize;
import com.bravano.vvportal.entity.PurchaseDetailItem;
import com.bravano.vvportal.entity.Series;
import com.bravano.vvportal.entity.ServiceItem;
import com.bravano.vvportal.entity.ShelfBookItem;
import com.bravano.vvportal.entity.ShelfItem;
import com.bravano.vvportal.entity.PurchaseItem;
import com.bravano.vvportal.statistic.ShareStatistics;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Single shared access point for these tables, obtained through getInstance; it holds no fields of
 * its own, so all state lives in the database and in the PortalCache and MyApplication singletons.
 */
public final class BookDao {

    /**
     * Private so the only instance is the one held by SingletonHolder.
     */
    private BookDao() {
    }

    /**
     * The JVM initializes this holder class once, on the first getInstance call, so the instance
     * is created lazily without explicit locking.
     */
    private static class SingletonHolder {
        private static final BookDao INSTANCE = new BookDao();
    }

    /**
     * Returns the same instance on every call; some methods below also call it to reach their own
     * helpers.
     */
    public static BookDao getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * Clears the given values and fills them from the book, then returns the same object so batch
     * writers can reuse one ContentValues per loop. The returned map is used both for insert and
     * for update on book_id.
     */
    private ContentValues bookToValues(ContentValues values, Book book) {
        values.clear();
        values.put("book_id", book.id);
        values.put("book_identifier", book.identifier);
        values.put("book_company_id", book.companyId);
        values.put("book_company_identifier", book.companyIdentifier);
        values.put("book_page", book.page);
        values.put("book_name", book.name);
        values.put("book_author", book.author);
        values.put("book_copyright", book.copyright);
        values.put("book_charge", book.chargeType);
        values.put("book_current_price", book.currentPrice);
        values.put("book_original_price", book.originalPrice);
        values.put("book_cover", book.cover);
        values.put("update_time", book.updateTime);
        values.put("book_view_type", book.viewType);
        // An empty intro is left out, so an update keeps the intro already stored instead of
        // blanking it; on insert the column keeps its table default.
        if (!TextUtils.isEmpty(book.intro)) {
            values.put("book_intro", book.intro);
        }
        values.put("discount_start", book.discountStart);
        values.put("discount_end", book.discountEnd);
        values.put("discount_price", book.discountPrice);
        values.put("book_trial_page", book.trialPage);
        values.put("book_type", book.type);
        values.put("book_valid_period", book.validPeriod);
        return values;
    }

    /**
     * Maps a channel onto the channel table columns after clearing the values. Its covers are not
     * part of this map; saveChannelList stores them through replaceChannelCovers right after
     * inserting the channel row.
     */
    private ContentValues channelToValues(ContentValues values, BookItem bookItem) {
        values.clear();
        values.put("channel_id", bookItem.id);
        values.put("channel_name", bookItem.name);
        values.put("channel_show_type", bookItem.showType);
        values.put("channel_show_in_client", bookItem.showInClient);
        values.put("channel_type", bookItem.type);
        values.put("channel_order", bookItem.order);
        values.put("channel_series_id", bookItem.seriesIds);
        values.put("channel_location", bookItem.location);
        values.put("channel_identifier", bookItem.identifier);
        values.put("channel_page_line_count", bookItem.pageLineCount);
        values.put("channel_top_split_phone", bookItem.topSplitPhone);
        values.put("channel_top_split_pad", bookItem.topSplitPad);
        values.put("channel_top_split_pad_land", bookItem.topSplitPadLand);
        values.put("channel_second_name", bookItem.secondName);
        values.put("channel_inside_split_phone", bookItem.insideSplitPhone);
        values.put("channel_inside_split_pad", bookItem.insideSplitPad);
        values.put("channel_inside_split_pad_land", bookItem.insideSplitPadLand);
        values.put("view_count", bookItem.viewCount);
        values.put("view_count_status", bookItem.viewCountStatus);
        values.put("channel_show_style", bookItem.showStyle);
        return values;
    }

    /**
     * Maps a series onto series table columns after clearing the values; id, names, prices, type
     * and update_time are always written, while the text fields below are only written when
     * present so an update leaves stored values in place.
     */
    private ContentValues seriesToValues(ContentValues values, Series series, boolean bigCover) {
        values.clear();
        values.put("series_id", series.id);
        values.put("series_identifier", series.identifier);
        values.put("series_company_id", series.companyId);
        values.put("series_company_identifier", series.companyIdentifier);
        values.put("series_name", series.name);
        values.put("series_type", series.type);
        values.put("series_sell_status", series.sellStatus);
        values.put("series_current_price", series.currentPrice);
        values.put("series_original_price", series.originalPrice);
        values.put("series_valid_period", series.validPeriod);
        values.put("series_page_id", series.pageId);
        // Empty optional text fields are skipped, so an update keeps the intro, url, thumb, cover
        // or channel cover that is already stored.
        if(!TextUtils.isEmpty(series.intro))values.put("series_intro", series.intro);
        // The book id list is written unless bigCover is true and the list is empty. Example:
        // bigCover false with an empty list writes the empty value and clears the stored list;
        // bigCover true with an empty list leaves the stored list untouched.
        if (!bigCover || !TextUtils.isEmpty(series.bookIds))
            values.put("series_book_id", series.bookIds);
        if(!TextUtils.isEmpty(series.url))values.put("series_url", series.url);
        if(!TextUtils.isEmpty(series.thumb))values.put("series_thumb", series.thumb);
        if(!TextUtils.isEmpty(series.cover))values.put("series_cover", series.cover);
        if(!TextUtils.isEmpty(series.channelCover))values.put("series_channel_cover", series.channelCover);
        values.put("update_time", series.updateTime);
        return values;
    }

    /**
     * Clears the values and maps a web link onto web_url columns. Five numeric fields pass through
     * the sentinel check; every other field is written as given, so a null text field writes null
     * into the row.
     */
    private ContentValues webUrlToValues(ContentValues values, LinkItem webUrl) {
        values.clear();

        // -10086 marks a value that is not set and must not be written
        if (webUrl.id != -10086) values.put("id", webUrl.id);
        if (webUrl.seriesId != -10086) values.put("series_id", webUrl.seriesId);

        values.put("title", webUrl.title);
        values.put("summary", webUrl.summary);

        if (webUrl.order != -10086) values.put("web_order", webUrl.order);


        values.put("service_type", webUrl.serviceType);
        values.put("service_id", webUrl.serviceId);
        values.put("type", webUrl.type);

        if (webUrl.itemType != -10086) values.put("item_type", webUrl.itemType);

        values.put("url", webUrl.url);
        values.put("image_url", webUrl.imageUrl);

        if (webUrl.extend != -10086) values.put("extend", webUrl.extend);

        values.put("up_count", webUrl.upCount);
        values.put("web_from", webUrl.from);

        values.put("start_time", webUrl.startTime);
        values.put("start_time_str", webUrl.startTimeStr);

        values.put("end_time", webUrl.endTime);
        values.put("end_time_str", webUrl.endTimeStr);

        values.put("show_title", webUrl.showTitle);
        values.put("show_praise", webUrl.showPraise);
        values.put("show_comment", webUrl.showComment);
        values.put("show_share", webUrl.showShare);
        values.put("image_position", webUrl.imagePosition);
        values.put("comment_count", webUrl.commentCount);
        values.put("share_count", webUrl.shareCount);
        values.put("journal_img_url", webUrl.journalImgUrl);

        return values;
    }

    /**
     * Builds a map from row id to update_time for the whole book table when type is 1 and for the
     * series table for any other type. It uses the caller's handle and does not close the
     * database, leaving that to the caller's finally block. A missing id yields null from
     * SparseArray.get, which the batch writers test before comparing.
     */
    private SparseArray<Long> loadUpdateTimes(SQLiteDatabase db, int type) {
        SparseArray<Long> updateTime = new SparseArray<>();
        // Type 1 selects the book table and its id column; every other value selects series.
        String tbl = type == 1 ? "book" : "series";
        String colId = type == 1 ? "book_id" : "series_id";
        Cursor c = db.query(tbl, new String[]{"update_time", colId}, null, null, null, null, null);
        if (c != null) {
            while (c.moveToNext()) {
                long _updateTme = c.getLong(c.getColumnIndex("update_time"));
                int _id = c.getInt(c.getColumnIndex(colId));
                updateTime.put(_id, _updateTme);
            }
            c.close();
        }
        return updateTime;
    }

    /**
     * Reads every value of one integer column into a list, with no filter; the batch writers use
     * it to tell updates from inserts with contains. The handle is the caller's and is not closed
     * here.
     */
    private ArrayList<Integer> queryIntIds(SQLiteDatabase db, String tbl, String column) {
        ArrayList<Integer> ids = new ArrayList<>();
        Cursor c = db.query(tbl, new String[]{column}, null, null, null, null, null);
        if (c != null) {
            while (c.moveToNext()) {
                int id = c.getInt(c.getColumnIndex(column));
                ids.add(id);
            }
            c.close();
        }
        return ids;
    }

    /**
     * Loads the books listed in a comma-separated id string, ordered like the string and capped at
     * booksSize, where -1 means no cap and 0 means no books. isPay, bookTypeForSeries and orderNo
     * are handed to readBook as isMy, bookTypeForSeries and purchaseInfo, with price info always
     * loaded. Failures inside the try become a java.sql.SQLException, and the database is closed
     * in finally.
     */
    private ArrayList<Book> loadBooks(String bookIds, boolean isPay, int bookTypeForSeries, String orderNo, boolean loadPageSize, int booksSize, boolean forcePay) throws SQLException {
        ArrayList<Book> books = new ArrayList<>();

        // forcePay true returns an empty list without querying; readSeries sets it for
        // pending-type series, which show web links instead of books.
        if (forcePay || TextUtils.isEmpty(bookIds)) {
            return books;
        }

        // The id string is turned into an OR selection on book_id by ShelfTasks; the result row
        // order is whatever the query returns, which is why the list is reordered below.
        StringBuilder sb = ShelfTasks.buildOrClause(bookIds, "book_id");

        Cursor cursor = PortalCache.getInstance().query("book", null, sb.toString(), null, null, null, null);

        try {
            if (cursor != null) {
                // The booksSize check only stops the loop when the cap is 0; any other cap,
                // including -1, reads every row. Example: booksSize 0 leaves the list empty.
                while (cursor.moveToNext() && booksSize != 0) {
                    Book book = readBook(cursor, isPay, bookTypeForSeries, orderNo, loadPageSize, true);
                    books.add(book);
                }
                cursor.close();
                // Reorders the rows into the order of bookIds and stops after booksSize matches.
                books = filterBooksByIds(books, bookIds, booksSize);
                // Trims from the end so that at most booksSize books remain. Example: four books
                // with booksSize 2 removes the last two, leaving the first two in id-string order.
                if (booksSize != -1) {
                    int bookListSize = books.size();

                    if (bookListSize > 0 && bookListSize > booksSize) {
                        for (int i = 0; i < bookListSize - booksSize; i++) {
                            books.remove(books.size() - 1);
                        }
                    }
                }
            }
        } catch (Exception e) {
            throw new SQLException("fail to get books", e);
        } finally {
            PortalCache.getInstance().closeDatabase();
        }
        return books;
    }

    /**
     * Loads the series listed in a comma-separated id string and returns them in the order of that
     * string. Each row goes through readSeries with state 1, so a purchase lookup replaces it when
     * isPay is true. An empty id string returns an empty list without a query. Only SQLException
     * is rewrapped here; other runtime exceptions pass through, and the database is still closed
     * in finally.
     */
    private ArrayList<Series> loadSeries(String seriesIds, boolean isPay, String orderNo, boolean loadBookPageSize, int bookTypeForSeries) throws SQLException {
        ArrayList<Series> seriesList = new ArrayList<>();
        if (TextUtils.isEmpty(seriesIds)) {
            return seriesList;
        }
        StringBuilder sb = ShelfTasks.buildOrClause(seriesIds, "series_id");

        Cursor cursor = PortalCache.getInstance().query("series", null, sb.toString(), null, null, null, null);

        try {
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    // bookTypeForSeries is passed through to readSeries, where it becomes the cap
                    // on how many books each series loads.
                    Series series = readSeries(cursor, 1, isPay, orderNo, loadBookPageSize, bookTypeForSeries);
                    seriesList.add(series);
                }
                cursor.close();
                seriesList = filterSeriesByIds(seriesList, seriesIds);
            }
        } catch (SQLException e) {
            throw new SQLException("fail get series", e);
        } finally {
            PortalCache.getInstance().closeDatabase();
        }
        return seriesList;
    }

    /**
     * Returns the series in the order their ids appear in seriesIds. With one or zero series, or
     * an empty id string, the input list comes back unchanged. Otherwise series whose id is not in
     * the string are dropped and tokens that are not numbers are skipped. Example: ids "7,2,7"
     * over series 2 and 7 gives [7, 2], because the first match removes 7 from the input and the
     * second 7 finds nothing.
     */
    private ArrayList<Series> filterSeriesByIds(ArrayList<Series> seriesList, String seriesIds) {
        ArrayList<Series> series = null;
        if (!seriesList.isEmpty() && seriesList.size() > 1 && !TextUtils.isEmpty(seriesIds)) {
            series = new ArrayList<>();
            String[] ids = seriesIds.split(",");
            for (String id : ids) {
                try {
                    if (!TextUtils.isEmpty(id)) {
                        int seriesId = Integer.parseInt(id);
                        for (Series _series : seriesList) {
                            // Removing during the for-each is followed at once by break, so the
                            // iterator is never advanced after the change and no
                            // ConcurrentModificationException is raised.
                            if (_series.id == seriesId) {
                                seriesList.remove(_series);
                                series.add(_series);
                                break;
                            }
                        }
                    }
                } catch (NumberFormatException ignored) {
                }
            }
        }
        // The new list is returned only when the ordering pass ran; otherwise the caller gets its
        // own list back.
        return series != null ? series : seriesList;
    }

    /**
     * Reorders books into the order of bookIds, keeping at most booksSize matches unless booksSize
     * is -1. With one or zero books the input list is returned as is. Example: ids "4,8,1", cap 2,
     * books [1, 4, 8] gives [4, 8]: 4 matches with a count of 1, 8 brings the count to 2, and the
     * loop stops before 1.
     */
    private ArrayList<Book> filterBooksByIds(ArrayList<Book> books, String bookIds, int booksSize) {
        ArrayList<Book> sortedBooks = null;
        if (!books.isEmpty() && books.size() > 1 && !TextUtils.isEmpty(bookIds)) {
            sortedBooks = new ArrayList<>();
            String[] ary = bookIds.split(",");
            int i = 0;

            for (String bookIdStr : ary) {
                // Tokens are parsed without a guard, so a non-numeric or empty token throws
                // NumberFormatException, which loadBooks turns into a SQLException.
                int bookId = Integer.parseInt(bookIdStr);
                for (Book book : books) {
                    if (book.id == bookId) {
                        books.remove(book);
                        sortedBooks.add(book);
                        i++;
                        break;
                    }
                }
                // The count only rises on a match, so ids with no stored row do not use up the
                // cap.
                if (booksSize != -1 && i >= booksSize) {
                    break;
                }
            }
        }
        return sortedBooks != null ? sortedBooks : books;
    }

    /**
     * Returns the series' web links ordered by web_order when isPay is true and an empty list
     * otherwise. readSeries passes whether the series is pending-type, so only those series load
     * links. Each row also runs a praise query inside readWebUrl, which goes through PortalCache
     * separately.
     */
    private ArrayList<LinkItem> loadWebUrls(boolean isPay, int seriesId) throws SQLException {
        ArrayList<LinkItem> webUrlItems = new ArrayList<>();
        if (isPay) {
            try {
                String selection = "series_id=?";
                String[] selectionArgs = {String.valueOf(seriesId)};
                Cursor cursor = PortalCache.getInstance().query("web_url", null, selection, selectionArgs, null, null, "web_order");
                if (cursor != null) {
                    while (cursor.moveToNext()) {
                        LinkItem webUrl = readWebUrl(cursor);
                        webUrlItems.add(webUrl);
                    }
                    cursor.close();
                }
            } catch (Exception e) {
                throw new SQLException("fail to get webUrlEntities", e);
            } finally {
                PortalCache.getInstance().closeDatabase();
            }
        }
        return webUrlItems;
    }

    /**
     * Replaces the member's row for one service by deleting on id, member and type and then
     * inserting the given values. saveServiceRecord calls it only when no such member row exists.
     */
    private void refreshServiceValues(ContentValues values, int id, int type, int memberId) throws SQLException {
        String where = "service_id = ? AND service_member_id = ? AND service_type = ?";
        String[] whereArgs = {String.valueOf(id), String.valueOf(memberId), String.valueOf(type)};
        PortalCache.getInstance().delete("service", where, whereArgs);

        PortalCache.getInstance().insert("service", "service_id", values);
    }

    /**
     * Fills the service columns without read state; saveServiceRecord uses this for the shared
     * update so the read state kept for other members is not overwritten.
     */
    private void fillServiceValues(ContentValues values, int itemId, int memberId, String itemTitle, long itemTime, String itemSummary, String itemUrl, int itemType) {
        values.clear();
        values.put("service_id", itemId);
        values.put("service_member_id", memberId);
        values.put("service_title", itemTitle);
        values.put("service_date", itemTime);
        values.put("service_content", itemSummary);
        values.put("service_url", itemUrl);
        values.put("service_type", itemType);
    }

    /**
     * Holds only title, content and type; saveWebUrls uses it to copy a link's text into matching
     * service rows without touching dates, urls or read state.
     */
    private void fillServiceContent(ContentValues values, String itemTitle, String itemSummary, int itemType) {
        values.clear();
        values.put("service_title", itemTitle);
        values.put("service_content", itemSummary);
        values.put("service_type", itemType);
    }

    /**
     * Updates every service row with this id and type on the caller's handle, for all members at
     * once, and never inserts.
     */
    private void updateService(SQLiteDatabase db, ContentValues values, int serviceId, int serviceType) {
        String where = "service_id = ? AND service_type = ?";
        String[] whereArgs = {String.valueOf(serviceId), String.valueOf(serviceType)};
        db.update("service", values, where, whereArgs);
    }

    /**
     * Same columns as fillServiceValues plus service_read_type; used for the member's own row,
     * where the read state belongs.
     */
    private void fillServiceValuesWithRead(ContentValues values, int itemId, int memberId, String itemTitle, long itemTime, String itemSummary, String itemUrl, int itemType, int itemReadType) {
        values.clear();
        values.put("service_id", itemId);
        values.put("service_member_id", memberId);
        values.put("service_title", itemTitle);
        values.put("service_date", itemTime);
        values.put("service_content", itemSummary);
        values.put("service_url", itemUrl);
        values.put("service_type", itemType);
        values.put("service_read_type", itemReadType);
    }

    /**
     * Replaces a channel's covers: existing rows for the channel are deleted, then each url is
     * inserted with its list index as cover_order. loadChannelCovers sorts on cover_order, so the
     * covers come back in list order. The shared values object is overwritten here.
     */
    private void replaceChannelCovers(SQLiteDatabase db, ContentValues values, int channelId, ArrayList<String> covers) {
        String where = "channel_id = " + channelId;
        db.delete("channel_cover", where, null);

        for (int i = 0; i < covers.size(); i++) {
            String coverUrl = covers.get(i);
            values.clear();
            values.put("channel_id", channelId);
            values.put("series_channel_cover", coverUrl);
            // The list index fixes display order. Example: covers [a, b] are stored with orders 0
            // and 1.
            values.put("cover_order", i);
            db.insert("channel_cover", "channel_id", values);
        }
    }

    /**
     * Reads the stored update_time of one book (itemType 1) or series (any other type). Returns 0
     * when there is no row, and the last row's value if several match.
     */
    private long getUpdateTime(int itemType, int itemId) throws SQLException {
        String tbl = itemType == 1 ? "book" : "series";
        String where = itemType == 1 ? "book_id = ?" : "series_id = ?";
        String[] whereArgs = {String.valueOf(itemId)};
        Cursor cursor = PortalCache.getInstance().query(tbl, new String[]{"update_time"}, where, whereArgs, null, null, null);
        long updateTime = 0;

        try {
            if (cursor != null) {
                // Keeps overwriting, so the last matching row decides the value.
                while (cursor.moveToNext()) {
                    updateTime = cursor.getLong(cursor.getColumnIndex("update_time"));
                }
                cursor.close();
            }
        } catch (Exception e) {
            throw new SQLException("fail to get goods update time by id", e);
        } finally {
            PortalCache.getInstance().closeDatabase();
        }
        return updateTime;
    }

    /**
     * Tells whether this member has its own row for the service id and type; the count of matching
     * rows is the only thing read.
     */
    private boolean isServiceExist(int serviceId, int serviceType, int memberId) throws SQLException {
        String selection = "service_id = ? AND service_member_id = ? AND service_type = ?";
        String[] selectionArgs = {String.valueOf(serviceId), String.valueOf(memberId), String.valueOf(serviceType)};
        Cursor cursor = PortalCache.getInstance().query("service", new String[]{"service_id"}, selection, selectionArgs, null, null, null);
        boolean isServiceExist = false;

        try {
            if (cursor != null) {
                isServiceExist = cursor.getCount() != 0;
                cursor.close();
            }
        } catch (Exception e) {
            throw new SQLException("fail to service is exist", e);
        } finally {
            PortalCache.getInstance().closeDatabase();
        }
        return isServiceExist;
    }

    /**
     * Returns a two-element array that readBook reads as last page number (Integer) and discount
     * rate (Float). Type 1 and types accepted by isTypeTwoToFour take both from BookDao2 records
     * for the current member; every other type reads the last page from read_record and uses a
     * rate of 0.
     */
    private Object[] loadPriceInfo(int bookId, int bookType) throws SQLException {
        Object[] priceAry = new Object[2];
        boolean isCourse = StateChecks.isTypeTwoToFour(bookType);
        // The epub branch is tested before the course check, so type 1 goes to the epub record
        // even if isTypeTwoToFour would also accept it.
        if (bookType == 1) {
            priceAry = BookDao2.getInstance().getEpubReadRecord(bookId, MyApplication.instance.pushSetting.memberId);
        } else if (isCourse) {
            priceAry = BookDao2.getInstance().getLastCourseReadRecord(bookId, MyApplication.instance.pushSetting.memberId);
        } else {
            priceAry[0] = getLastPageNo(bookId);
            priceAry[1] = (float) 0;
        }
        return priceAry;
    }

    /**
     * Loads the book (type 1) or series (type 2) a message points to, with purchase state resolved
     * against orderNo. An empty or non-numeric id, or any other type, gives null, which
     * getMessages uses to drop book and series accessories.
     */
    private PurchaseDetailItem loadAccessoryById(int type, String id, String orderNo) throws SQLException {
        PurchaseDetailItem purchaseDetailItem = null;

        boolean isEmpty = TextUtils.isEmpty(id);
        try {
            if (!isEmpty) {
                int _id = Integer.parseInt(id);
                if (type == 1) {
                    purchaseDetailItem = getBookById(_id, true, 1, orderNo, false, false);
                } else if (type == 2) {
                    // A cap of -1 lets the series load all of its books.
                    purchaseDetailItem = getSeriesById(_id, 1, true, orderNo, false, -1);
                }
            }
        } catch (NumberFormatException ignored) {
        }
        return purchaseDetailItem;
    }

    /**
     * Loads the children of one category within one channel, ordered by category_order. Each child
     * carries the parent and channel ids passed in rather than values read from the row.
     */
    private ArrayList<CategoryChild> loadChildCategories(int categoryId, int channelId) throws SQLException {
        ArrayList<CategoryChild> children = new ArrayList<>();

        Cursor cursor = PortalCache.getInstance().query("category_child_new", null, "category_parent_id=? AND category_channel_id=?", new String[]{String.valueOf(categoryId), String.valueOf(channelId)}, null, null, "category_order");
        try {
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    int id = cursor.getInt(cursor.getColumnIndex("category_child_id"));
                    int order = cursor.getInt(cursor.getColumnIndex("category_order"));
                    String name = cursor.getString(cursor.getColumnIndex("category_name"));
                    int bookCount = cursor.getInt(cursor.getColumnIndex("category_book_count"));
                    int openBookCount = cursor.getInt(cursor.getColumnIndex("category_open_book_count"));
                    CategoryChild child = new CategoryChild(id, categoryId, name, bookCount, order, openBookCount, channelId);
                    children.add(child);
                }
                cursor.close();
            }
        } catch (Exception e) {
            throw new SQLException("fail to get child list", e);
        } finally {
            PortalCache.getInstance().closeDatabase();
        }
        return children;
    }

    /**
     * Builds the category tree for a channel: parent rows ordered by category_order, each with its
     * children loaded by a separate query. Channel id -1 returns an empty list without a query.
     */
    public ArrayList<BookGroup> getCategories(int channelId) throws SQLException {
        ArrayList<BookGroup> bookGroups = new ArrayList<>();
        // -1 short-circuits before any query is made.
        if (channelId == -1) return bookGroups;
        Cursor cursor = PortalCache.getInstance().query("category_new", null, "category_channel_id=?", new String[]{String.valueOf(channelId)}, null, null, "category_order");
        try {
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    int id = cursor.getInt(cursor.getColumnIndex("category_id"));
                    int bookCount = cursor.getInt(cursor.getColumnIndex("category_book_count"));
                    String name = cursor.getString(cursor.getColumnIndex("category_name"));
                    int order = cursor.getInt(cursor.getColumnIndex("category_order"));
                    int openBookCount = cursor.getInt(cursor.getColumnIndex("category_open_book_count"));
                    String coverUrl = cursor.getString(cursor.getColumnIndex("category_cover_url"));

                    // The child query runs and closes the database inside its own finally while
                    // this outer cursor is still being read.
                    ArrayList<CategoryChild> childCategories = loadChildCategories(id, channelId);

                    // A category is dropped only when it has no books and no children. Example:
                    // bookCount 0 with two children is kept; bookCount 0 with none is skipped.
                    if (bookCount == 0 && childCategories.isEmpty()) continue;

                    BookGroup bookGroup = new BookGroup(id, name, bookCount, childCategories, order, openBookCount, coverUrl, channelId);
                    bookGroups.add(bookGroup);
                }
                cursor.close();
            }
        } catch (Exception e) {
            throw new SQLException("fail to get categories", e);
        } finally {
            PortalCache.getInstance().closeDatabase();
        }
        return bookGroups;
    }

    /**
     * Maps the current web_url row into a LinkItem without moving the cursor. The praised flag is
     * not stored in the row; it comes from a separate news_praise lookup for the current member.
     */
    private LinkItem readWebUrl(Cursor cursor) throws SQLException {
        int id = cursor.getInt(cursor.getColumnIndex("id"));
        int itemId = cursor.getInt(cursor.getColumnIndex("series_id"));

        String title = cursor.getString(cursor.getColumnIndex("title"));
        String summary = cursor.getString(cursor.getColumnIndex("summary"));
        int order = cursor.getInt(cursor.getColumnIndex("web_order"));

        int serviceType = cursor.getInt(cursor.getColumnIndex("service_type"));
        int serviceId = cursor.getInt(cursor.getColumnIndex("service_id"));
        int type = cursor.getInt(cursor.getColumnIndex("type"));
        int itemType = cursor.getInt(cursor.getColumnIndex("item_type"));
        int extent = cursor.getInt(cursor.getColumnIndex("extend"));

        int upCount = cursor.getInt(cursor.getColumnIndex("up_count"));
        String url = cursor.getString(cursor.getColumnIndex("url"));
        String from = cursor.getString(cursor.getColumnIndex("web_from"));
        String imgUrl = cursor.getString(cursor.getColumnIndex("image_url"));
        // Runs a separate query per link and yields false when no member is signed in.
        boolean isNewsPraised = isNewsPraised(serviceId, serviceType);

        long _startTime = cursor.getLong(cursor.getColumnIndex("start_time"));
        long _endTime = cursor.getLong(cursor.getColumnIndex("end_time"));
        String startTime = cursor.getString(cursor.getColumnIndex("start_time_str"));
        String endTime = cursor.getString(cursor.getColumnIndex("end_time_str"));

        int showTitle = cursor.getInt(cursor.getColumnIndex("show_title"));
        int showPraise = cursor.getInt(cursor.getColumnIndex("show_praise"));
        int showComment = cursor.getInt(cursor.getColumnIndex("show_comment"));
        int showShare = cursor.getInt(cursor.getColumnIndex("show_share"));

        int imgPosition = cursor.getInt(cursor.getColumnIndex("image_position"));

        int commentCount = cursor.getInt(cursor.getColumnIndex("comment_count"));
        int shareCount = cursor.getInt(cursor.getColumnIndex("share_count"));

        String journalImgUrl = cursor.getString(cursor.getColumnIndex("journal_img_url"));

        return new LinkItem(id, itemId, title, summary, order, serviceType, serviceId, type, itemType, extent, url, imgUrl, isNewsPraised, from, upCount, _startTime, startTime, _endTime, endTime, showTitle, showPraise, showComment, showShare, imgPosition, commentCount, shareCount, journalImgUrl);
    }

    /**
     * Records an item that has no complete local copy: type 1 goes to the two book maps, any other
     * type to the two series maps, each keyed by item id. One map gets the identifier and the
     * other the company identifier. A repeated id overwrites the earlier entry, and a null value
     * is stored as the text "null" by String.valueOf.
     */
    private void collectShelfEntry(HashMap<String, String> localNeedDownloadBookHash, HashMap<String, String> remoteNeedShowDownloadBookHash,
                                   HashMap<String, String> localNeedDownloadSeriesHash, HashMap<String, String> remoteNeedShowDownloadSeriesHash,
                                   PurchaseItem shelfItem) {
        if (shelfItem.type == 1) {
            localNeedDownloadBookHash.put(String.valueOf(shelfItem.itemId), String.valueOf(shelfItem.identifier));
            remoteNeedShowDownloadBookHash.put(String.valueOf(shelfItem.itemId), String.valueOf(shelfItem.companyIdentifier));
        } else {
            localNeedDownloadSeriesHash.put(String.valueOf(shelfItem.itemId), String.valueOf(shelfItem.identifier));
            remoteNeedShowDownloadSeriesHash.put(String.valueOf(shelfItem.itemId), String.valueOf(shelfItem.companyIdentifier));
        }
    }

    /**
     * Compares the series' stored book id list with a new one, but only for a series that is on
     * the current member's shelf. It joins the member's type 2 shelf row with the series row; when
     * that yields no identifier, nothing is written and false is returned. Callers must run it
     * before the series row gets the new ids, because the comparison reads the stored list.
     */
    private boolean checkSeriesAddCount(int seriesId, String seriesBookIds) throws SQLException {
        if (MyApplication.instance.pushSetting != null) {
            String books = "";
            String identifier = "";
            // item_add_book_count is selected but not read; only the stored book ids and
            // identifier are used.
            String sql = "SELECT bs.item_add_book_count, s.series_book_id, s.series_identifier FROM book_shelf AS bs  INNER JOIN series AS s  ON bs.id = s.series_id  WHERE bs.member_id = ? AND bs.type = ? AND bs.id = ? ";
            String[] args = {String.valueOf(MyApplication.instance.pushSetting.memberId), String.valueOf(2), String.valueOf(seriesId)};

            Cursor cursor = PortalCache.getInstance().rawQuery(sql,
                    args);
            try {
                if (cursor != null) {
                    while (cursor.moveToNext()) {
                        books = cursor.getString(cursor.getColumnIndex("series_book_id"));
                        identifier = cursor.getString(cursor.getColumnIndex("series_identifier"));
                    }
                    cursor.close();
                }
            } catch (Exception e) {
                throw new SQLException("fail to check bookshelf series add count", e);
            } finally {
                PortalCache.getInstance().closeDatabase();
            }

            // An empty identifier means no shelf row or series row matched, so no count update is
            // done.
            if (!TextUtils.isEmpty(identifier)) {
                return checkSeriesBookAdd(seriesId, seriesBookIds, books, identifier);
            }
        }
        return false;
    }

    /**
     * Counts ids in latestBooks that are absent from localBooks and hands them on with the count.
     * Both lists are wrapped in commas before the contains test so partial numbers do not match.
     * Example: local "3,5,11", latest "3,5,1,11,12" gives 1 and 12, count 2, since ",1," is not
     * found in ",3,5,11,". An empty local list counts every id as new.
     */
    private boolean checkSeriesBookAdd(int seriesId, String latestBooks, String localBooks, String seriesIdentifier) throws SQLException {
        int addCount = 0;
        ArrayList<Integer> boookIds = new ArrayList<>();
        if (!TextUtils.isEmpty(latestBooks)) {
            String[] bookIdArray = latestBooks.split(",");
            for (String idStr : bookIdArray) {
                // A new token is parsed as an integer, so a non-numeric token throws
                // NumberFormatException.
                if (TextUtils.isEmpty(localBooks) || !("," + localBooks + ",").contains("," + idStr + ",")) {
                    addCount++;
                    Integer bookId = Integer.parseInt(idStr);
                    boookIds.add(bookId);
                }
            }
        }

        return updateSeriesBooks(seriesId, seriesIdentifier, null, latestBooks, addCount, boookIds);
    }

    /**
     * Stores the new book list, thumb and add count for the series, then returns the result of
     * BookTaskHelper.isAnyItemMissing for the added ids. checkSeriesBookAdd passes a null thumb,
     * so the stored thumb is kept on that path.
     */
    public boolean updateSeriesBooks(int seriesId, String seriesIdentifier, String seriesThumb, String latestBooks, int addCount, ArrayList<Integer> bookIds) throws SQLException {
        getInstance().updateSeriesCover(seriesThumb, addCount, seriesId, latestBooks);
        return BookTaskHelper.isAnyItemMissing(bookIds, seriesId, seriesIdentifier);
    }

    /**
     * Writes the series' book ids (null included) and, when non-empty, its thumb. When addCount is
     * above 0 it also stores that count on the member's type 2 shelf row for the series; a count
     * of 0 leaves the previous count in place. Nothing is written without a signed-in member.
     */
    private void updateSeriesCover(String itemCover, int addCount, int itemId, String itemBookIds) throws SQLException {
        //update series cover and book ids
        if (MyApplication.instance.pushSetting != null) {
            ContentValues values = new ContentValues();
            values.put("series_book_id", itemBookIds);
            // An empty cover keeps the stored thumb instead of clearing it.
            if (!TextUtils.isEmpty(itemCover)) {
                values.put("series_thumb", itemCover);
            }
            PortalCache.getInstance().update("series", values, " series_id = " + itemId, null);

            //update bookshelf series add book count
            if (addCount > 0) {
                values.clear();
                values.put("item_add_book_count", addCount);
                PortalCache.getInstance().update("book_shelf", values, "member_id = " + MyApplication.instance.pushSetting.memberId + " and type = 2 and id = " + itemId, null);

            }
        }
    }

    /**
     * Checks for a link by its service id and service type, not by the web_url row id; saveWebUrl
     * and updateWebUrlText only update when this is true.
     */
    private boolean isWebUrlExist(int id, int itemType) throws SQLException {
        int itemCount = 0;

        String[] columns = {"service_id"};
        String selection = "service_id = ? AND service_type = ?";
        String[] selectionArg = {String.valueOf(id), String.valueOf(itemType)};
        Cursor cursor = PortalCache.getInstance().query("web_url", columns, selection, selectionArg, null, null, null);

        try {
            if (cursor != null) {
                itemCount = cursor.getCount();
                cursor.close();
            }
        } catch (Exception e) {
            throw new SQLException("fail web url is exist by id", e);
        } finally {
            PortalCache.getInstance().closeDatabase();
        }
        return itemCount != 0;
    }

    /**
     * Returns the current member's last read page for a book, or 0 when no member is signed in or
     * no record exists. If several rows match, the last one read wins.
     */
    private int getLastPageNo(int bookId) throws SQLException {
        int pageNo = 0;
        if (MyApplication.instance.pushSetting != null) {
            String selection = "book_id = ? and member_id = ?";
            String[] selectionArgs = {String.valueOf(bookId), String.valueOf(MyApplication.instance.pushSetting.memberId)};

            Cursor cursor = PortalCache.getInstance().query("read_record", new String[]{"last_page_no"}, selection, selectionArgs, null, null, null);

            try {
                if (cursor != null) {
                    while (cursor.moveToNext()) {
                        pageNo = cursor.getInt(cursor.getColumnIndex("last_page_no"));
                    }
                    cursor.close();
                }
            } catch (Exception e) {
                throw new SQLException("fail to get last page no");
            } finally {
                PortalCache.getInstance().closeDatabase();
            }
        }
        return pageNo;
    }

    /**
     * Like isServiceExist but over all members; saveServiceRecord uses it to decide whether the
     * shared update has any rows to touch.
     */
    private boolean isServiceExistByType(int serviceId, int serviceType) throws SQLException {
        boolean isServiceExist = false;

        String[] columns = {"service_id"};
        String selection = "service_id = ? AND service_type = ?";
        String[] selectionArgs = {String.valueOf(serviceId), String.valueOf(serviceType)};
        Cursor cursor = PortalCache.getInstance().query("service", columns, selection, selectionArgs, null, null, null);

        try {
            if (cursor != null) {
                isServiceExist = cursor.getCount() != 0;
                cursor.close();
            }
        } catch (Exception e) {
            throw new SQLException("fail to service is exist", e);
        } finally {
            PortalCache.getInstance().closeDatabase();
        }
        return isServiceExist;
    }

    /**
     * Returns the channel's cover urls ordered by cover_order, as written by replaceChannelCovers;
     * an unknown channel gives an empty list.
     */
    private ArrayList<String> loadChannelCovers(int channelId) throws SQLException {
        ArrayList<String> covers = new ArrayList<>();
        String selection = "channel_id = " + channelId;
        Cursor cursor = PortalCache.getInstance().query("channel_cover", new String[]{"series_channel_cover"}, selection, null, null, null, "cover_order");

        try {
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    String cover = cursor.getString(cursor.getColumnIndex("series_channel_cover"));
                    covers.add(cover);
                }
                cursor.close();
            }
        } catch (Exception e) {
            throw new SQLException("fail to get channel cover", e);
        } finally {
            PortalCache.getInstance().closeDatabase();
        }
        return covers;
    }

    /**
     * Saves one service in two steps. First it copies the shared text, date and url onto every
     * member's row with the same id and type. Then it writes this member's row with read state,
     * updating if present or deleting and inserting otherwise. The memberId argument selects the
     * row, while the values carry item.memberId. Only updateService uses the db handle; the other
     * steps go through PortalCache.
     */
    public void saveServiceRecord(int memberId, ContentValues values, SQLiteDatabase db, ServiceItem item) throws SQLException {
        //save service
        fillServiceValues(values, item.id, item.memberId, item.title, item.date, item.content, item.url, item.type);

        // No row for any member means the shared update is skipped; the insert below then creates
        // the first row.
        boolean isExist = isServiceExistByType(item.id, item.type);
        if (isExist) {
            updateService(db, values, item.id, item.type);
        }

        //save service_member
        fillServiceValuesWithRead(values, item.id, item.memberId, item.title, item.date, item.content, item.url, item.type, item.readType);
        // Keyed on the memberId argument, so each member keeps its own row and read state for the
        // same service.
        boolean isServiceExist = isServiceExist(item.id, item.type, memberId);
        if (isServiceExist) {
            updateServiceMember(values, item.id, item.type, memberId);
        } else {
            refreshServiceValues(values, item.id, item.type, memberId);
        }
    }

    /**
     * Updates only this member's row for the service id and type, with values that include the
     * read state.
     */
    private void updateServiceMember(ContentValues values, int id, int type, int memberId) throws SQLException {
        String where = "service_id = ? AND service_member_id = ? AND service_type = ?";
        String[] whereArgs = {String.valueOf(id), String.valueOf(memberId), String.valueOf(type)};
        PortalCache.getInstance().update("service", values, where, whereArgs);
    }

    /**
     * Inserts one shelf row with add_time set to the current time and order_no 0, and returns the
     * row id from PortalCache.insert. Callers check isCollected first, since this method does not.
     */
    private long insertBookShelf(int memberId, int id, int type) throws SQLException {
        ContentValues values = new ContentValues();
        values.put("member_id", memberId);
        values.put("id", id);
        values.put("type", type);
        values.put("add_time", System.currentTimeMillis());
        values.put("order_no", 0);
        return PortalCache.getInstance().insert("book_shelf", "id", values);
    }

    /**
     * Inserts the book, or updates it when the stored update_time is not newer than the incoming
     * one. Existence is checked without the series-book rule, since it does not apply to books.
     */
    public void saveBook(Book book) throws SQLException {
        //save book
        ContentValues values = new ContentValues();
        values = bookToValues(values, book);

        // isItemExist and getUpdateTime each run their own query, so this costs two reads before
        // the write.
        if (isItemExist(1, book.id, false)) {
            String[] whereArgs = {String.valueOf(book.id)};
            long now = BookDao.getInstance().getUpdateTime(1, book.id);
            // Equal times still update. Example: stored 200 with incoming 200 updates; stored 200
            // with incoming 150 keeps the stored row.
            if (now <= book.updateTime) {
                PortalCache.getInstance().update("book", values, "book_id = ?", whereArgs);
            }
        } else {
            PortalCache.getInstance().insert("book", "book_id", values);
        }
    }

    /**
     * Updates an existing link matched on service id and type with the full mapped values; a link
     * that is not stored is not inserted. A null item does nothing.
     */
    public void saveWebUrl(LinkItem item) throws SQLException {
        if (item != null) {
            boolean isExist = isWebUrlExist(item.serviceId, item.serviceType);
            String[] whereArgs = {String.valueOf(item.serviceId), String.valueOf(item.serviceType)};
            if (isExist) {
                ContentValues values = new ContentValues();
                values = webUrlToValues(values, item);
                PortalCache.getInstance().update("web_url", values, "service_id=? AND service_type=?", whereArgs);
            }
        }
    }

    /**
     * Upserts the current member's search word and refreshes search_time, so a repeated word moves
     * to the top of getSearchHistory, which sorts by time, rather than adding a second row.
     */
    public void saveSearchRecord(String searchKey) throws SQLException {
        if (MyApplication.instance.pushSetting != null) {
            ContentValues values = new ContentValues();
            values.put("member_id", MyApplication.instance.pushSetting.memberId);
            values.put("search_word", searchKey);
            values.put("search_time", System.currentTimeMillis());

            String whereClause = "member_id = ? and search_word = ?";
            String[] whereArgs = {String.valueOf(MyApplication.instance.pushSetting.memberId), String.valueOf(searchKey)};
            Cursor cursor = PortalCache.getInstance().query("search_record", new String[]{"member_id"}, whereClause, whereArgs, null, null, null);

            try {
                int count = 0;
                if (cursor != null) {
                    count = cursor.getCount();
                    cursor.close();
                }
                // A count of 0 means this member has not searched the word yet, so a row is
                // inserted; otherwise the existing row gets the new time.
                if (count == 0) {
                    PortalCache.getInstance().insert("search_record", "member_id", values);
                } else {
                    PortalCache.getInstance().update("search_record", values, whereClause, whereArgs);
                }
            } catch (Exception e) {
                throw new SQLException("fail to put search record", e);
            } finally {
                PortalCache.getInstance().closeDatabase();
            }
        }
    }

    /**
     * Inserts or updates a batch of books on one handle. Existing ids and update times are read
     * once before the loop, and the update-time rule is the same as in saveBook. An empty list
     * does nothing, not even opening the database.
     */
    public void saveBooks(ArrayList<Book> bookList) throws SQLException {
        if (!bookList.isEmpty()) {
            ContentValues values = new ContentValues();
            int l = bookList.size();
            SQLiteDatabase db = PortalCache.getInstance().openDatabase();
            // The id list is not refreshed inside the loop, so an id that appears twice in
            // bookList is sent to insert both times.
            ArrayList<Integer> bookIds = queryIntIds(db, "book", "book_id");
            try {
                SparseArray<Long> updateTimes = loadUpdateTimes(db, 1);
                for (int i = 0; i < l; i++) {
                    Book book = bookList.get(i);
                    values = bookToValues(values, book);

                    if (bookIds.contains(book.id)) {
                        String[] whereArgs = {String.valueOf(book.id)};
                        Long updateTime = updateTimes.get(book.id);
                        // A stored row without an entry in the time map is not updated; otherwise
                        // equal or older stored times are replaced.
                        if (updateTime != null && updateTime <= book.updateTime) {
                            db.update("book", values, "book_id = ?", whereArgs);
                        }
                    } else {
                        db.insert("book", "book_id", values);
                    }
                }
            } catch (Exception e) {
                throw new SQLException("insert or update book list error", e);
            } finally {
                PortalCache.getInstance().closeDatabase();
            }
        }
    }

    /**
     * Replaces the web links of one series: all of its stored links are deleted, each new link is
     * inserted, and the title, summary and type are copied onto service rows with the same service
     * id and type. An empty list leaves the stored links in place.
     */
    public void saveWebUrls(ArrayList<LinkItem> webUrlList, int seriesId) throws SQLException {
        if (!webUrlList.isEmpty()) {
            ContentValues values = new ContentValues();
            int size = webUrlList.size();

            SQLiteDatabase db = PortalCache.getInstance().openDatabase();
            String where = "series_id = ?";
            // The delete comes before any insert, so links absent from the new list disappear.
            db.delete("web_url", where, new String[]{String.valueOf(seriesId)});
            try {
                for (int i = 0; i < size; i++) {
                    LinkItem webUrl = webUrlList.get(i);

                    values = webUrlToValues(values, webUrl);
                    db.insert("web_url", "id", values);

                    //update service
                    fillServiceContent(values, webUrl.title, webUrl.summary, webUrl.serviceType);
                    // This runs on the same values object, which webUrlToValues clears again on
                    // the next pass.
                    updateService(db, values, webUrl.serviceId, webUrl.serviceType);
                }
            } catch (Exception e) {
                throw new SQLException("insert or update web url list error", e);
            } finally {
                PortalCache.getInstance().closeDatabase();
            }
        }
    }

    /**
     * Replaces the children of one parent category in one channel by deleting them and inserting
     * the list; an empty list leaves the stored children as they are.
     */
    public void saveCategoryChildren(ArrayList<CategoryChild> childList, int parentId, int channelId) throws SQLException {
        if (!childList.isEmpty()) {
            SQLiteDatabase db = PortalCache.getInstance().openDatabase();
            try {
                // Scoped to both parent and channel, so children of the same parent in other
                // channels are kept.
                db.delete("category_child_new", "category_parent_id=? AND category_channel_id=?", new String[]{String.valueOf(parentId), String.valueOf(channelId)});

                ContentValues values = new ContentValues();

                for (int i = 0; i < childList.size(); i++) {
                    CategoryChild child = childList.get(i);

                    values.clear();
                    values.put("category_child_id", child.id);
                    values.put("category_name", child.name);
                    values.put("category_book_count", child.count);
                    values.put("category_order", child.order);
                    values.put("category_open_book_count", child.openBookCount);
                    values.put("category_parent_id", parentId);
                    values.put("category_channel_id", channelId);

                    db.insert("category_child_new", "category_child_id", values);
                }

            } catch (Exception e) {
                throw new SQLException("put category children list error", e);
            } finally {
                PortalCache.getInstance().closeDatabase();
            }
        }
    }

    /**
     * For each purchased item, refreshes the name, cover, author or valid period of a complete
     * local copy, or adds the item to the download maps when the copy is missing or incomplete.
     * Book values include book_id; series values do not include series_id. An empty series cover
     * keeps the stored thumb.
     */
    public void saveShelfEntries(HashMap<String, String> localNeedDownloadBookHash, HashMap<String, String> remoteNeedShowDownloadBookHash, HashMap<String, String> localNeedDownloadSeriesHash, HashMap<String, String> remoteNeedShowDownloadSeriesHash, ArrayList<PurchaseItem> shelfItemList) throws SQLException {
        ContentValues values = new ContentValues();
        for (PurchaseItem shelfItem : shelfItemList) {
            values.clear();
            String whereClause;
            String tableName;

            if (shelfItem.type == 1) {
                tableName = "book";
                whereClause = "book_id = " + shelfItem.itemId;
                values.put("book_id", shelfItem.itemId);
                values.put("book_name", shelfItem.name);
                values.put("book_cover", shelfItem.cover);
                values.put("book_author", shelfItem.author);
                values.put("book_valid_period", shelfItem.validPeriod);
            } else {
                tableName = "series";
                whereClause = "series_id = " + shelfItem.itemId;
                values.put("series_name", shelfItem.name);
                values.put("series_valid_period", shelfItem.validPeriod);
                if (!TextUtils.isEmpty(shelfItem.cover))
                    values.put("series_thumb", shelfItem.cover);
            }

            // With checkSeriesBooks true, a series that is stored but lacks any of its books
            // counts as missing and goes to the download maps rather than being updated.
            boolean isExist = isItemExist(shelfItem.type, shelfItem.itemId, true);
            if (!isExist) {
                collectShelfEntry(localNeedDownloadBookHash, remoteNeedShowDownloadBookHash, localNeedDownloadSeriesHash, remoteNeedShowDownloadSeriesHash, shelfItem);
            } else {
                PortalCache.getInstance().update(tableName, values, whereClause, null);
            }
        }
    }

    /**
     * Tells whether the table has a row whose idName column equals idValue. The table and column
     * names are placed into the selection as given, while the value is bound as an argument.
     */
    private boolean hasRecord(String tableName, String idName, int idValue) throws SQLException {
        int itemCount = 0;
        String selection = idName + "=?";
        String[] selectionArgs = {String.valueOf(idValue)};

        Cursor cursor = PortalCache.getInstance().query(tableName, new String[]{idName}, selection, selectionArgs, null, null, null);

        try {
            if (cursor != null) {
                itemCount = cursor.getCount();
                cursor.close();
            }
        } catch (Exception e) {
            throw new SQLException("fail get ids by tbl name col name", e);
        } finally {
            PortalCache.getInstance().closeDatabase();
        }

        return itemCount != 0;
    }

    /**
     * Tells whether the current member has a news_praise row for the service id and type; it is
     * false when no member is signed in.
     */
    public boolean isNewsPraised(int serviceId, int serviceType) throws SQLException {
        boolean isPraised = false;
        if (MyApplication.instance.pushSetting != null) {
            String selection = "service_id = ? AND service_type = ? AND user_id = ?";
            String[] selectionArgs = {String.valueOf(serviceId), String.valueOf(serviceType), String.valueOf(MyApplication.instance.pushSetting.memberId)};
            Cursor cursor = PortalCache.getInstance().query("news_praise", null, selection, selectionArgs, null, null, null);

            try {
                if (cursor != null) {
                    isPraised = cursor.getCount() != 0;
                    cursor.close();
                }
            } catch (Exception e) {
                throw new SQLException("fail to get is news praised", e);
            } finally {
                PortalCache.getInstance().closeDatabase();
            }
        }
        return isPraised;
    }

    /**
     * Checks whether a book (type 1) or series (any other type) is stored. With checkSeriesBooks,
     * a series counts only if every book id in its stored list is stored too, each checked by a
     * recursive call that turns the series check off. An empty or null list passes. Example: list
     * "4,,9" skips the empty token and checks books 4 and 9.
     */
    public boolean isItemExist(int itemType, int itemId, boolean checkSeriesBooks) throws SQLException {
        String tableName;
        String idName;
        if (itemType == 1) {
            tableName = "book";
            idName = "book_id";
        } else {
            tableName = "series";
            idName = "series_id";
        }
        boolean isExist = hasRecord(tableName, idName, itemId);
        // a series only counts as present when all of its books are present too
        if (itemType == 2 && isExist && checkSeriesBooks) {
            String bookIds = getSeriesBookId(itemId);
            if (!TextUtils.isEmpty(bookIds)) {
                for (String bookId : bookIds.split(",")) {
                    // The first missing book returns false at once; a non-numeric token throws
                    // NumberFormatException from parseInt.
                    if (!TextUtils.isEmpty(bookId) && !isItemExist(1, Integer.parseInt(bookId), false)) {
                        return false;
                    }
                }
            }
            isExist = true;
        }
        return isExist;
    }

    /**
     * Replaces all hot search keywords: every row is deleted and the list is inserted in order, so
     * an empty list clears the table. The table is not scoped to any member.
     */
    public void saveSearchKeywords(ArrayList<String> keywordList) throws SQLException {
        ContentValues values = new ContentValues();

        SQLiteDatabase db = PortalCache.getInstance().openDatabase();
        try {
            // The always-true where clause deletes every row.
            db.delete("search", "1 = 1", null);

            for (int i = 0; i < keywordList.size(); i++) {
                String keyword = keywordList.get(i);
                values.clear();
                values.put("search_keyword", keyword);
                db.insert("search", "search_keyword", values);
            }
        } catch (Exception e) {
            throw new SQLException("put keyword list error", e);
        } finally {
            PortalCache.getInstance().closeDatabase();
        }
    }

    /**
     * Returns every stored keyword in the order the query yields, with no sort. The result is null
     * only when the cursor is null and is otherwise a list, possibly empty.
     */
    public ArrayList<String> getSearchKeywords() throws SQLException {
        ArrayList<String> keywords = null;
        Cursor cursor = PortalCache.getInstance().query("search", null, null, null, null, null, null);

        try {
            if (cursor != null) {
                keywords = new ArrayList<>();
                while (cursor.moveToNext()) {
                    keywords.add(cursor.getString(cursor.getColumnIndex("search_keyword")));
                }
                cursor.close();
            }
        } catch (Exception e) {
            throw new SQLException("fail to get keyword list", e);
        } finally {
            PortalCache.getInstance().closeDatabase();
        }
        return keywords;
    }

    /**
     * Records that the current member praised a service and raises the link's up count to
     * newCount. The praise row is deleted and reinserted, so repeated calls keep one row. Nothing
     * happens without a signed-in member.
     */
    public void recordPraise(int id, int type, int newCount) throws SQLException {
        if (MyApplication.instance.pushSetting != null) {
            //service_id, service_type, user_id

            String serviceId = String.valueOf(id);
            String serviceType = String.valueOf(type);
            String userId = String.valueOf(MyApplication.instance.pushSetting.memberId);

            String where = "service_id = ? AND service_type = ? AND user_id = ?";
            String[] whereArgs = {serviceId, serviceType, userId};

            // Deleting first keeps one praise row per service, type and member.
            PortalCache.getInstance().delete("news_praise", where, whereArgs);

            ContentValues values = new ContentValues();
            values.put("service_id", serviceId);
            values.put("service_type", serviceType);
            values.put("user_id", userId);

            PortalCache.getInstance().insert("news_praise", "service_id", values);

            //update web_url
            values.clear();
            values.put("up_count", newCount);
            // The count only grows. Example: stored 10 with newCount 8 is left at 10; with 12 it
            // becomes 12.
            String selection = "service_id = ? AND service_type = ? AND up_count < ?";
            String[] ary = new String[]{serviceId, serviceType, String.valueOf(newCount)};
            PortalCache.getInstance().update("web_url", values, selection, ary);
        }
    }

    /**
     * Inserts every message row without checking for an existing message id, then hands the list
     * and fromWhere to PurchaseDataManager.
     */
    public void saveMessages(ArrayList<MessageItem> messageItems, int fromWhere) throws SQLException {
        if (!messageItems.isEmpty()) {
            ContentValues values = new ContentValues();
            int size = messageItems.size();
            SQLiteDatabase db = PortalCache.getInstance().openDatabase();
            try {
                for (int i = 0; i < size; i++) {
                    MessageItem messItem = messageItems.get(i);

                    values.clear();
                    values.put("member_id", messItem.memberId);
                    values.put("member_type", messItem.memberType);
                    values.put("message_read_status", messItem.readState);
                    values.put("message_content", messItem.content);
                    values.put("message_title", messItem.title);
                    values.put("message_id", messItem.id);
                    values.put("message_time", messItem.time);
                    values.put("accessory_type", messItem.category);
                    values.put("accessory_content", messItem.accessoryContent);
                    values.put("accessory_accessory", messItem.code);
                    db.insert("message", "member_id", values);
                }
            } catch (Exception e) {
                throw new SQLException("put msg list error", e);
            } finally {
                PortalCache.getInstance().closeDatabase();
            }
        }

        // This runs even when the list is empty, after the database has been closed.
        PurchaseDataManager.getInstance().syncPurchaseMessages(messageItems, fromWhere);
    }

    /**
     * Replaces all channels at one location and, for each, its covers. The delete runs before the
     * empty check, so an empty list clears the location.
     */
    public void saveChannelList(ArrayList<BookItem> bookItemList, int location) throws SQLException {
        SQLiteDatabase db = PortalCache.getInstance().openDatabase();
        try {
            String where = "channel_location = " + location;
            // Cover rows of channels that are no longer listed are not removed by this delete.
            db.delete("channel", where, null);

            if (!bookItemList.isEmpty()) {
                ContentValues values = new ContentValues();
                int bookItemSize = bookItemList.size();

                for (int i = 0; i < bookItemSize; i++) {
                    BookItem bookItem = bookItemList.get(i);

                    values = channelToValues(values, bookItem);
                    db.insert("channel", "channel_id", values);
                    // Covers go in right after their channel, reusing the values object that held
                    // the channel row.
                    replaceChannelCovers(db, values, bookItem.id, bookItem.covers);
                }
            }
        } catch (Exception e) {
            throw new SQLException("fail to put channel list", e);
        } finally {
            PortalCache.getInstance().closeDatabase();
        }
    }

    /**
     * Inserts or updates a batch of series on one handle under the same update-time rule as books.
     * For each stored series it first compares the stored book ids with the incoming ones. Series
     * that gained books are gathered into two maps, keyed by id with the identifier and the
     * company identifier, and passed to BookTaskHelper.submitFormData after the loop. An empty
     * list does nothing.
     */
    public void saveSeriesList(ArrayList<Series> seriesList) throws SQLException {
        if (!seriesList.isEmpty()) {
            ContentValues values = new ContentValues();
            int size = seriesList.size();

            SQLiteDatabase db = PortalCache.getInstance().openDatabase();
            ArrayList<Integer> seriesIds = queryIntIds(db, "series", "series_id");
            try {
                SparseArray<Long> updateTimes = loadUpdateTimes(db, 2);
                HashMap<String, String> updateSeriesHash = new HashMap<>();
                HashMap<String, String> oldSeriesHash = new HashMap<>();

                for (int i = 0; i < size; i++) {
                    Series series = seriesList.get(i);
                    values = seriesToValues(values, series, false);

                    if (seriesIds.contains(series.id)) {
                        // Runs before the row update, so the comparison sees the stored list. It
                        // also writes the new book ids and add count even when the update-time
                        // check below then skips the row.
                        boolean isSeriesAdd = checkSeriesAddCount(series.id, series.bookIds);
                        if (isSeriesAdd) {
                            updateSeriesHash.put(String.valueOf(series.id), String.valueOf(series.identifier));
                            oldSeriesHash.put(String.valueOf(series.id), String.valueOf(series.companyIdentifier));
                        }
                        String[] whereArgs = {String.valueOf(series.id)};
                        Long updateTime = updateTimes.get(series.id);
                        // Same rule as saveBooks: no stored time skips the update, and an equal or
                        // older stored time is replaced.
                        if (updateTime != null && updateTime <= series.updateTime) {
                            db.update("series", values, "series_id = ?", whereArgs);
                        }
                    } else {
                        db.insert("series", "series_id", values);
                    }
                }

                // Both maps receive entries together, so either check alone would give the same
                // result.
                if (!updateSeriesHash.isEmpty() && !oldSeriesHash.isEmpty()) {
                    BookTaskHelper.submitFormData(updateSeriesHash, oldSeriesHash);
                }
            } catch (Exception e) {
                throw new SQLException("insert or update series list error", e);
            } finally {
                PortalCache.getInstance().closeDatabase();
            }
        }
    }

    /**
     * Sets the open-book count of a child category (type 1) or parent category (type 2) by id
     * alone, across all channels; any other type writes nothing.
     */
    public void updateCategoryOpenCount(int categoryId, int count, int type) throws SQLException {
        ContentValues values = new ContentValues();
        if (type == 1) {
            values.put("category_open_book_count", count);
            PortalCache.getInstance().update("category_child_new", values, "category_child_id=?", new String[]{String.valueOf(categoryId)});
        } else if (type == 2) {
            values.put("category_open_book_count", count);
            PortalCache.getInstance().update("category_new", values, "category_id=?", new String[]{String.valueOf(categoryId)});
        }
    }

    /**
     * Saves with bigCover false: the book id list is always written and existence ignores whether
     * the series' books are stored.
     */
    public boolean saveSeries(Series series, boolean isMy) throws SQLException {
        return saveSeriesEntity(series, false, isMy);
    }

    /**
     * Inserts or updates one series. bigCover both keeps the stored book ids when the incoming
     * list is empty and makes existence require every listed book. With bigCover true and a
     * missing book, the series is treated as new and goes to insert. Returns true only when a
     * stored series gained books and isMy is false; with isMy true
     * BookTaskHelper.loadBookAndNotify runs instead and the result is false.
     */
    public boolean saveSeriesEntity(Series series, boolean bigCover, boolean isMy) throws SQLException {

        ContentValues values = new ContentValues();
        values = seriesToValues(values, series, bigCover);

        boolean isSeriesExist = isItemExist(2, series.id, bigCover);
        if (isSeriesExist) {
            // Runs before the update so the stored book ids are compared with the incoming ones.
            boolean addBook = checkSeriesAddCount(series.id, series.bookIds);

            String[] whereArgs = {String.valueOf(series.id)};
            long now = BookDao.getInstance().getUpdateTime(2, series.id);
            if (now <= series.updateTime) {
                PortalCache.getInstance().update("series", values, "series_id = ?", whereArgs);
            }

            // A newly inserted series never reaches this branch, so it is never reported as having
            // gained books.
            if (addBook) {
                if (!isMy) {
                    return true;
                }
                BookTaskHelper.loadBookAndNotify(series.id, series.identifier, 2, null);
            }
        } else {
            PortalCache.getInstance().insert("series", "series_id", values);
        }

        return false;
    }

    /**
     * Reads one stored book without purchase state, page sizes or price info, so state is 1, last
     * page 1, discount rate 1 and page counts 0. Returns null when the id is not stored.
     */
    public Book getBook(int bookId) throws SQLException {
        return getBookById(bookId, false, 1, null, false, false);
    }

    /**
     * Returns up to 20 of the current member's search words, newest first. It is null when no
     * member is signed in or the cursor is null.
     */
    public ArrayList<String> getSearchHistory() throws SQLException {
        ArrayList<String> keywords = null;
        if (MyApplication.instance.pushSetting != null) {
            // The member id is an int, so it is put directly into the SQL text.
            String sql = "SELECT search_word FROM search_record  WHERE member_id = " + MyApplication.instance.pushSetting.memberId + " ORDER BY search_time DESC LIMIT 20";
            Cursor cursor = PortalCache.getInstance().rawQuery(sql, null);

            try {
                if (cursor != null) {
                    keywords = new ArrayList<>();
                    while (cursor.moveToNext()) {
                        String keyword = cursor.getString(cursor.getColumnIndex("search_word"));
                        keywords.add(keyword);
                    }
                    cursor.close();
                }
            } catch (Exception e) {
                throw new SQLException("fail to get search record", e);
            } finally {
                PortalCache.getInstance().closeDatabase();
            }
        }
        return keywords;
    }

    /**
     * Loads the channels at a location in descending channel_order with full series detail.
     * Purchase state is resolved for books and series, and page sizes are loaded.
     */
    public ArrayList<BookItem> getChannelsWithDetails(int location) throws SQLException {
        ArrayList<BookItem> bookItemArrayList = new ArrayList<>();

        String where = "channel_location = " + location;
        String sort = "channel_order DESC";
        Cursor cursor = PortalCache.getInstance().query("channel", null, where, null, null, null, sort);

        try {
            if (cursor != null) {
                // The two true flags reach loadSeries as isPay and loadBookPageSize; the payed id
                // string is used as orderNo for purchase checks.
                bookItemArrayList = readChannels(cursor, true, true, PurchaseDataManager.getInstance().getPayedSeriesBookIds());
                cursor.close();
            }
        } catch (Exception e) {
            throw new SQLException("fail to get channel data", e);
        } finally {
            PortalCache.getInstance().closeDatabase();
        }

        return bookItemArrayList;
    }

    /**
     * Like getChannelsWithDetails but without purchase lookups or page sizes; it never returns
     * null.
     */
    public ArrayList<BookItem> getChannelsByLocation(int location) throws SQLException {
        ArrayList<BookItem> bookItemArrayList = null;

        String where = "channel_location = " + location;
        String sort = "channel_order DESC";
        Cursor cursor = PortalCache.getInstance().query("channel", null, where, null, null, null, sort);

        try {
            if (cursor != null) {
                bookItemArrayList = readChannels(cursor, false, false, PurchaseDataManager.getInstance().getPayedSeriesBookIds());
                cursor.close();
            }
        } catch (Exception e) {
            throw new SQLException("fail to get channel data", e);
        } finally {
            PortalCache.getInstance().closeDatabase();
        }

        // A null cursor leaves the list null, so an empty list is returned instead.
        if (bookItemArrayList == null)
            return new ArrayList<>();
        return bookItemArrayList;
    }

    /**
     * Maps each channel row to a BookItem with its series and covers, or with category groups for
     * type 16. A row with no series ids is skipped unless its type is 16. Every list on the item
     * is non-null, using an empty list where nothing was loaded.
     */
    private ArrayList<BookItem> readChannels(Cursor cursor, boolean loadSeries, boolean forSeries, String orderNo) throws SQLException {
        ArrayList<BookItem> newItems = new ArrayList<>();

        while (cursor.moveToNext()) {
            int id = cursor.getInt(cursor.getColumnIndex("channel_id"));
            String name = cursor.getString(cursor.getColumnIndex("channel_name"));
            int type = cursor.getInt(cursor.getColumnIndex("channel_type"));
            int seriesType;
            // The value chosen here travels through loadSeries and readSeries into loadBooks as
            // the book cap. Types 1 to 3 give 0, so their series carry no books; type 4 gives 8,
            // so each series keeps its first 8 listed books; other types give -1, which means all
            // books.
            switch (type) {
                case 1:
                case 2:
                case 3:
                    seriesType = 0;
                    break;
                case 4:
                    seriesType = 8;
                    break;
                default:
                    seriesType = -1;
                    break;
            }
            int order = cursor.getInt(cursor.getColumnIndex("channel_order"));
            String seriesId = cursor.getString(cursor.getColumnIndex("channel_series_id"));

            int location = cursor.getInt(cursor.getColumnIndex("channel_location"));
            int showType = cursor.getInt(cursor.getColumnIndex("channel_show_type"));
            int inClient = cursor.getInt(cursor.getColumnIndex("channel_show_in_client"));

            String identifier = cursor.getString(cursor.getColumnIndex("channel_identifier"));

            int splitCount = cursor.getInt(cursor.getColumnIndex("channel_page_line_count"));

            int tPhone = cursor.getInt(cursor.getColumnIndex("channel_top_split_phone"));
            int tPad = cursor.getInt(cursor.getColumnIndex("channel_top_split_pad"));
            int tPadLand = cursor.getInt(cursor.getColumnIndex("channel_top_split_pad_land"));

            String secondName = cursor.getString(cursor.getColumnIndex("channel_second_name"));

            int iPhone = cursor.getInt(cursor.getColumnIndex("channel_inside_split_phone"));
            int iPad = cursor.getInt(cursor.getColumnIndex("channel_inside_split_pad"));
            int iPadLand = cursor.getInt(cursor.getColumnIndex("channel_inside_split_pad_land"));

            int viewCount = cursor.getInt(cursor.getColumnIndex("view_count"));
            int viewCountSt = cursor.getInt(cursor.getColumnIndex("view_count_status"));

            int showStyle = cursor.getInt(cursor.getColumnIndex("channel_show_style"));

            ArrayList<Series> seriesList = null;
            ArrayList<BookGroup> bookGroups = null;
            ArrayList<String> covers = null;
            // type 16 is a category channel that needs no series ids
            if (!TextUtils.isEmpty(seriesId) || type == 16) {
                // Type 16 loads the category tree with the channel id and leaves the series and
                // cover lists empty.
                if (type == 16) {
                    bookGroups = BookDao.getInstance().getCategories(id);
                } else {
                    // Series come back in the order of the channel's id string, with their books
                    // or links.
                    seriesList = loadSeries(seriesId, loadSeries, orderNo, forSeries, seriesType);
                    covers = loadChannelCovers(id);
                }
                // Lists not loaded for this channel type are filled in empty so the item never
                // holds null lists.
                if (covers == null)
                    covers = new ArrayList<>();
                if (seriesList == null)
                    seriesList = new ArrayList<>();
                if (bookGroups == null)
                    bookGroups = new ArrayList<>();
                BookItem item = new BookItem(id, type, splitCount, name, showType, order, inClient, identifier, seriesId, location, seriesList, covers, tPhone, tPad, tPadLand, iPhone, iPad, iPadLand, secondName, viewCount, viewCountSt, showStyle, bookGroups);
                newItems.add(item);
            }
        }

        return newItems;
    }

    /**
     * Maps the current series row into a Series together with its books or web links. The type
     * argument is the series state passed to the constructor, and bookTypeForSeries becomes the
     * book cap in loadBooks. Pending-type series get no books and load their links; every other
     * series loads books and no links.
     */
    Series readSeries(Cursor cursor, int type, boolean isPay, String orderNo, boolean loadBookPageSize, int bookTypeForSeries) throws SQLException {
        int seriesId = cursor.getInt(cursor.getColumnIndex("series_id"));
        String seriesIdentifier = cursor.getString(cursor.getColumnIndex("series_identifier"));
        int seriesCompanyId = cursor.getInt(cursor.getColumnIndex("series_company_id"));
        String seriesCompanyIdentifier = cursor.getString(cursor.getColumnIndex("series_company_identifier"));
        String seriesName = cursor.getString(cursor.getColumnIndex("series_name"));
        int sType = cursor.getInt(cursor.getColumnIndex("series_type"));
        String seriesCover = cursor.getString(cursor.getColumnIndex("series_cover"));
        String seriesBookIds = cursor.getString(cursor.getColumnIndex("series_book_id"));
        int sellStatus = cursor.getInt(cursor.getColumnIndex("series_sell_status"));
        double series_current_price = cursor.getDouble(cursor.getColumnIndex("series_current_price"));
        double series_original_price = cursor.getDouble(cursor.getColumnIndex("series_original_price"));

        String series_url = cursor.getString(cursor.getColumnIndex("series_url"));
        String channel_cover = cursor.getString(cursor.getColumnIndex("series_channel_cover"));
        String series_thumb = cursor.getString(cursor.getColumnIndex("series_thumb"));

        long update_time = cursor.getLong(cursor.getColumnIndex("update_time"));
        long valid_period = cursor.getLong(cursor.getColumnIndex("series_valid_period"));
        String series_intro = cursor.getString(cursor.getColumnIndex("series_intro"));
        int series_page_id = cursor.getInt(cursor.getColumnIndex("series_page_id"));

        // Only state 1 is replaced by a purchase lookup for the current member, with type 2 for
        // series; other states pass through unchanged.
        if (isPay && type == 1) {
            type = PurchaseDataManager.getInstance().checkPurchaseState(MyApplication.instance.pushSetting.memberId, seriesId, 2, null);
        }
        // The same flag forces loadBooks to return nothing and lets loadWebUrls query, so a series
        // gets either books or links, never both.
        boolean isWebSeries = StateChecks.isPendingType(sType);
        // Arguments are positional: the series state becomes loadBooks' bookTypeForSeries, and
        // bookTypeForSeries becomes its booksSize cap.
        ArrayList<Book> booksList = loadBooks(seriesBookIds, isPay, type, orderNo, loadBookPageSize, bookTypeForSeries, isWebSeries);
        final ArrayList<LinkItem> linkItems = loadWebUrls(isWebSeries, seriesId);
        return new Series(seriesId, seriesIdentifier, seriesCompanyId, seriesCompanyIdentifier, seriesName, sType, seriesCover, series_thumb, sellStatus, series_current_price, series_original_price, series_url, channel_cover, seriesBookIds, booksList, 0, null, type, 0, 0, update_time, valid_period, series_intro, series_page_id, linkItems);
    }

    /**
     * Maps the current book row into a Book, optionally adding purchase state, last page and
     * discount rate, and page sizes. Without the flags it uses state 1, last page 1, rate 1 and
     * page counts 0. Inside loadBooks, bookTypeForSeries holds the owning series' state.
     */
    Book readBook(Cursor cursor, boolean isMy, int bookTypeForSeries, String purchaseInfo, boolean loadPageSize, boolean loadNewPrice) throws SQLException {
        int book_id = cursor.getInt(cursor.getColumnIndex("book_id"));
        String book_identifier = cursor.getString(cursor.getColumnIndex("book_identifier"));
        int company_id = cursor.getInt(cursor.getColumnIndex("book_company_id"));
        String company_identifier = cursor.getString(cursor.getColumnIndex("book_company_identifier"));
        int book_page = cursor.getInt(cursor.getColumnIndex("book_page"));
        String book_name = cursor.getString(cursor.getColumnIndex("book_name"));
        int book_charge = cursor.getInt(cursor.getColumnIndex("book_charge"));
        double current_price = cursor.getDouble(cursor.getColumnIndex("book_current_price"));
        double original_price = cursor.getDouble(cursor.getColumnIndex("book_original_price"));
        String book_cover = cursor.getString(cursor.getColumnIndex("book_cover"));
        String author = cursor.getString(cursor.getColumnIndex("book_author"));
        String copyright = cursor.getString(cursor.getColumnIndex("book_copyright"));
        String bookIntro = cursor.getString(cursor.getColumnIndex("book_intro"));

        long book_update_time = cursor.getLong(cursor.getColumnIndex("update_time"));
        long discount_start = cursor.getLong(cursor.getColumnIndex("discount_start"));
        long discount_end = cursor.getLong(cursor.getColumnIndex("discount_end"));
        double discount_price = cursor.getDouble(cursor.getColumnIndex("discount_price"));
        int trial_page = cursor.getInt(cursor.getColumnIndex("book_trial_page"));
        int book_type = cursor.getInt(cursor.getColumnIndex("book_type"));

        long valid_period = cursor.getLong(cursor.getColumnIndex("book_valid_period"));

        int bookViewType = cursor.getInt(cursor.getColumnIndex("book_view_type"));

        // State 1 is kept unless isMy asks for a lookup.
        int state = 1;

        // A series state of 2 is passed down to its books without a per-book lookup. Otherwise the
        // book's own state is checked against purchaseInfo, but only when a member is signed in.
        if (isMy) {
            if (bookTypeForSeries == 2) {
                state = 2;
            } else if (MyApplication.instance.pushSetting != null) {
                state = PurchaseDataManager.getInstance().checkPurchaseState(MyApplication.instance.pushSetting.memberId, book_id, 1, purchaseInfo);
            }
        }

        float discountRate = 1;
        int lastPageNo = 1;
        // The array holds an Integer then a Float, as loadPriceInfo builds it, so these casts
        // match.
        if (loadNewPrice) {
            Object[] priceInfo = loadPriceInfo(book_id, book_type);
            lastPageNo = (Integer) priceInfo[0];
            discountRate = (Float) priceInfo[1];
        }

        int totalPageNo = 0;
        int initPageNo = 0;
        // Page sizes come from BookManager by book id.
        if (loadPageSize) {
            PageSize pageSize = BookManager.getInstance().getPageSize(book_id);
            totalPageNo = pageSize.totalPageNo;
            initPageNo = pageSize.initPageNo;
        }

        return new Book(book_id, book_identifier, company_id, company_identifier, book_name, author, copyright, book_charge, book_cover, current_price, original_price, bookIntro, book_page, state, lastPageNo, totalPageNo, initPageNo, book_update_time, discount_start, discount_end, discount_price, trial_page, book_type, discountRate, valid_period, bookViewType);
    }

    /**
     * Replaces the parent categories of one channel by deleting and inserting; an empty list
     * leaves the stored categories untouched. Their children are saved by saveCategoryChildren.
     */
    public void saveCategoryList(ArrayList<BookGroup> categoryList, int channelId) throws SQLException {
        if (!categoryList.isEmpty()) {

            SQLiteDatabase db = PortalCache.getInstance().openDatabase();
            try {
                db.delete("category_new", "category_channel_id=?", new String[]{String.valueOf(channelId)});

                ContentValues values = new ContentValues();
                int size = categoryList.size();

                for (int i = 0; i < size; i++) {
                    BookGroup group = categoryList.get(i);

                    values.clear();
                    values.put("category_id", group.id);
                    values.put("category_channel_id", channelId);
                    values.put("category_name", group.name);
                    values.put("category_book_count", group.count);
                    values.put("category_order", group.order);
                    values.put("category_open_book_count", group.openBookCount);
                    values.put("category_cover_url", group.coverUrl);

                    db.insert("category_new", "category_id", values);
                }
            } catch (Exception e) {
                throw new SQLException("fail to put index list", e);
            } finally {
                PortalCache.getInstance().closeDatabase();
            }
        }
    }

    /**
     * Returns the member's services newest first as two lists: index 0 holds rows with read type
     * -1, index 1 rows with read type 1. Rows with any other read type are left out of both lists.
     */
    public ArrayList<ArrayList<ServiceItem>> getServiceLists(int memberId) throws SQLException {
        ArrayList<ServiceItem> unReadServiceList = new ArrayList<>();
        ArrayList<ServiceItem> readServiceList = new ArrayList<>();

        String[] columns = {"service_id", "service_title", "service_date", "service_content", "service_url", "service_read_type", "service_type"};
        String selection = "service_member_id = ?";
        String[] selectionArgs = {String.valueOf(memberId)};
        String sortOrder = "service_date DESC";

        Cursor cursor = PortalCache.getInstance().query("service", columns, selection, selectionArgs, null, null, sortOrder);

        try {
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    int id = cursor.getInt(cursor.getColumnIndex("service_id"));
                    String title = cursor.getString(cursor.getColumnIndex("service_title"));
                    long time = cursor.getLong(cursor.getColumnIndex("service_date"));
                    String summary = cursor.getString(cursor.getColumnIndex("service_content"));
                    String url = cursor.getString(cursor.getColumnIndex("service_url"));
                    int readType = cursor.getInt(cursor.getColumnIndex("service_read_type"));
                    int itemType = cursor.getInt(cursor.getColumnIndex("service_type"));

                    ServiceItem sItem = new ServiceItem(id, memberId, title, time, summary, url, readType, itemType);
                    // Only -1 and 1 are sorted into the lists.
                    if (readType == -1) {
                        unReadServiceList.add(sItem);
                    } else if (readType == 1) {
                        readServiceList.add(sItem);
                    }
                }
                cursor.close();
            }
        } catch (Exception e) {
            throw new SQLException("fail to get service list", e);
        } finally {
            PortalCache.getInstance().closeDatabase();
        }

        // The pair is always built, so callers can read both indexes even when both lists are
        // empty.
        ArrayList<ArrayList<ServiceItem>> result = new ArrayList<>();
        result.add(unReadServiceList);
        result.add(readServiceList);
        return result;
    }

    /**
     * Saves each service and copies its title and content onto a matching web link. A null or
     * empty list does nothing. Nothing is caught here, so exceptions pass through unwrapped, while
     * the handle is still closed in finally.
     */
    public void saveServices(ArrayList<ServiceItem> itemList, int memberId) throws SQLException {
        if (itemList == null || itemList.isEmpty()) return;
        ContentValues values = new ContentValues();
        SQLiteDatabase db = PortalCache.getInstance().openDatabase();
        try {
            for (ServiceItem item : itemList) {
                // The inner steps also close the database through PortalCache while this handle is
                // open; this outer finally closes it again at the end.
                saveServiceRecord(memberId, values, db, item);
                updateWebUrlText(item.id, item.type, item.title, item.content);
            }
        } finally {
            PortalCache.getInstance().closeDatabase();
        }
    }

    /**
     * Puts a book on the current member's shelf and returns the new row id. It returns -1 when no
     * member is signed in or the book is already shelved.
     */
    public long addBookToShelf(int bookId) throws SQLException {
        long rowId = -1;
        if (MyApplication.instance.pushSetting != null) {
            boolean addable = isCollected(bookId, 1, MyApplication.instance.pushSetting.memberId) == 0;
            if (!addable) return rowId;
            rowId = insertBookShelf(MyApplication.instance.pushSetting.memberId, bookId, 1);
        }
        return rowId;
    }

    /**
     * Shelves an item for a member and, when a row was inserted, sends the detail broadcast for a
     * book (type 1) or series (any other type), then the shelf broadcast, then records the collect
     * statistic. It returns -1 when the item is already shelved or any id is -1.
     */
    public long addCollection(int memberId, int id, int type) throws SQLException {
        // isCollected runs first and queries even when an id is -1; the -1 checks then prevent the
        // insert.
        long rowId = isCollected(id, type, memberId) == 0 && memberId != -1 && id != -1 && type != -1 ? insertBookShelf(memberId, id, type) : -1;
        // Broadcasts and statistics run only after a row was inserted.
        if (rowId != -1) {
            if (type == 1) {
                BroadcastUtil.sendBookDetailAddCollSuccess(id);
            } else {
                BroadcastUtil.sendSeriesDetailAddCollSuccess(id);
            }
            BroadcastUtil.sendAddCollToBookshelf();

            ShareStatistics.recordCollect(id, MyApplication.instance.appInfo.companyId, type);
        }
        return rowId;
    }

    /**
     * Returns a member's messages of one member type, newest first, each with its book or series
     * accessory loaded. Book and series accessories that cannot be loaded drop the whole message;
     * other accessory types keep it with a null item.
     */
    public ArrayList<MessageItem> getMessages(int memberId, int memberType) throws SQLException {
        ArrayList<MessageItem> messageItems = new ArrayList<>();
        String where = " member_id = " + memberId + " and member_type = " + memberType;
        // Fetched once before the loop and reused for the purchase checks of every accessory.
        String orderNo = PurchaseDataManager.getInstance().getPayedSeriesBookIds();
        String sort = "message_time DESC";
        Cursor c = PortalCache.getInstance().query("message", null, where, null, null, null, sort);

        try {
            if (c != null) {
                while (c.moveToNext()) {
                    int id = c.getInt(c.getColumnIndex("message_id"));
                    int rState = c.getInt(c.getColumnIndex("message_read_status"));
                    long time = c.getLong(c.getColumnIndex("message_time"));
                    String summary = c.getString(c.getColumnIndex("message_content"));
                    String title = c.getString(c.getColumnIndex("message_title"));
                    int aType = c.getInt(c.getColumnIndex("accessory_type"));
                    String contentId = c.getString(c.getColumnIndex("accessory_content"));
                    String aTitle = c.getString(c.getColumnIndex("accessory_accessory"));

                    PurchaseDetailItem item = loadAccessoryById(aType, contentId, orderNo);

                    // Without a loaded item the accessory read state defaults to 1; otherwise it
                    // is the item's payStatus.
                    int accessoryRead = item == null ? 1 : item.payStatus;

                    boolean validAccessory = true;

                    // book and series accessories are only shown when they can be loaded
                    if (aType == 1 || aType == 2) validAccessory = item != null;

                    if (validAccessory) {
                        MessageItem messItem = new MessageItem(id, summary, title, time, aType, contentId, aTitle, accessoryRead, item, rState, memberId, memberType);
                        messageItems.add(messItem);
                    }
                }
                c.close();
            }
        } catch (Exception e) {
            throw new SQLException("fail to get message", e);
        } finally {
            PortalCache.getInstance().closeDatabase();
        }
        return messageItems;
    }

    /**
     * Sets one message of the member to read status 2; getUnreadMessageCount counts only status 1,
     * so the message leaves that count.
     */
    public void markMessageRead(int id, int memberId) throws SQLException {
        ContentValues values = new ContentValues();
        values.put("message_read_status", 2);
        String where = "member_id = " + memberId + " and message_id = " + id;
        PortalCache.getInstance().update("message", values, where, null);
    }

    /**
     * Counts the member's messages with read status 1, across all member types.
     */
    public int getUnreadMessageCount(int memberId) throws SQLException {
        int unreadCount = 0;
        String where = "member_id = " + memberId + " and message_read_status = 1";
        Cursor c = PortalCache.getInstance().query("message", new String[]{"message_id"}, where, null, null, null, null);
        try {
            if (c != null) {
                unreadCount = c.getCount();
                c.close();
            }
        } catch (Exception e) {
            throw new SQLException("fail to get not read message count", e);
        } finally {
            PortalCache.getInstance().closeDatabase();
        }
        return unreadCount;
    }

    /**
     * Returns 1 when the member has a shelf row for the item id and type, else 0; callers compare
     * against 0.
     */
    public int isCollected(int itemId, int itemType, int memberId) throws SQLException {
        int collected = 0;
        String selection = " member_id = " + memberId + " and id = " + itemId + " and type = " + itemType;
        Cursor cursor = PortalCache.getInstance().query("book_shelf", new String[]{"id"}, selection, null, null, null, null);

        try {
            if (cursor != null) {
                // Several matching rows still give 1, so the result stays a flag rather than a
                // count.
                collected = cursor.getCount() != 0 ? 1 : 0;
                cursor.close();
            }
        } catch (Exception e) {
            throw new SQLException("fail to check coll", e);
        } finally {
            PortalCache.getInstance().closeDatabase();
        }

        return collected;
    }

    /**
     * Deletes only the current member's search history; the hot keywords in the search table are
     * kept.
     */
    public void clearSearchHistory() throws SQLException {
        if (MyApplication.instance.pushSetting != null) {
            String whereClause = " member_id = " + MyApplication.instance.pushSetting.memberId;
            PortalCache.getInstance().delete("search_record", whereClause, (String[]) null);
        }
    }

    /**
     * Deletes every read record of the current member, so getLastPageNo returns 0 for each book
     * afterwards.
     */
    public void clearReadRecord() throws SQLException {
        if (MyApplication.instance.pushSetting != null) {
            PortalCache.getInstance().delete("read_record", "member_id = ?", new String[]{String.valueOf(MyApplication.instance.pushSetting.memberId)});
        }
    }

    /**
     * Deletes the current member's read record for each listed book, one delete per id; nothing
     * happens without a signed-in member.
     */
    public void removeReadRecords(ArrayList<Integer> bookIds) throws SQLException {
        if (MyApplication.instance.pushSetting != null) {
            for (Integer bookId : bookIds) {
                String[] whereArgs = {String.valueOf(bookId), String.valueOf(MyApplication.instance.pushSetting.memberId)};
                PortalCache.getInstance().delete("read_record", "book_id = ? and member_id = ?", whereArgs);
            }
        }
    }

    /**
     * Resets the added-book count on the current member's shelf row for the series to 0.
     */
    public void clearSeriesAddCount(int itemId) throws SQLException {
        if (MyApplication.instance.pushSetting != null) {
            ContentValues values = new ContentValues();
            values.put("item_add_book_count", 0);
            String whereClause = "member_id = " + MyApplication.instance.pushSetting.memberId + " and type = 2 and id = " + itemId;
            PortalCache.getInstance().update("book_shelf", values, whereClause, null);
        }
    }

    /**
     * Returns the stored book id list of a series: "" when no row matches, and null when the
     * column itself is null.
     */
    public String getSeriesBookId(int itemId) throws SQLException {
        String orgBooks = "";

        String selection = "series_id = " + itemId;
        Cursor cursor = PortalCache.getInstance().query("series", new String[]{"series_book_id"}, selection, null, null, null, null);
        try {
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    String bookIds = cursor.getString(cursor.getColumnIndex("series_book_id"));
                    orgBooks = bookIds;
                }
                cursor.close();
            }
        } catch (Exception e) {
            throw new SQLException("fail to get series book id", e);
        } finally {
            PortalCache.getInstance().closeDatabase();
        }
        return orgBooks;
    }

    /**
     * Loads one series by id with its books or links and its book index map, or returns null when
     * it is not stored. Only SQLException is rewrapped; the database is closed in finally.
     */
    public Series getSeriesById(int id, int state, boolean isMy, String orderNo, boolean loadBookPageSize, int bookTypeForSeries) throws SQLException {
        Series series = null;
        Cursor cursor = PortalCache.getInstance().query("series", null, "series_id = " + id, null, null, null, null);

        try {
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    series = readSeries(cursor, state, isMy, orderNo, loadBookPageSize, bookTypeForSeries);
                    // The index map is built from the series just read, so it reflects the books
                    // that readSeries loaded.
                    series.bookIndexMap = ShelfQuery.getInstance().mapBookIndexes(series);
                }
                cursor.close();
            }
        } catch (SQLException e) {
            throw new SQLException("fail get series by id", e);
        } finally {
            PortalCache.getInstance().closeDatabase();
        }
        return series;
    }

    /**
     * Loads one book by id, or returns null when no row matches. If several rows match, the last
     * one is kept.
     */
    Book getBookById(int id, boolean isPay, int state, String orderNo, boolean loadBookPageSize, boolean loadNewPrice) throws SQLException {
        Book book = null;
        Cursor cursor = PortalCache.getInstance().query("book", null, "book_id = " + id, null, null, null, null);

        try {
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    book = readBook(cursor, isPay, state, orderNo, loadBookPageSize, loadNewPrice);
                }
                cursor.close();
            }
        } catch (Exception e) {
            throw new SQLException("fail to get book with payed by id", e);
        } finally {
            PortalCache.getInstance().closeDatabase();
        }

        return book;
    }

    /**
     * Loads a book with every lookup turned on: purchase state against the payed id string, page
     * sizes, last page and discount rate.
     */
    public Book getBookWithPay(int id) throws SQLException {
        return getBookById(id, true, 1, PurchaseDataManager.getInstance().getPayedSeriesBookIds(), true, true);
    }

    /**
     * Copies a service's title and summary onto a web link with the same service id and type. Both
     * texts must be non-empty, and a link that is not stored is not created.
     */
    public void updateWebUrlText(int id, int type, String webTitle, String webSummary) throws SQLException {
        if (!TextUtils.isEmpty(webTitle) && !TextUtils.isEmpty(webSummary)) {
            ContentValues values = new ContentValues();
            values.put("title", webTitle);
            values.put("summary", webSummary);

            boolean isExist = isWebUrlExist(id, type);
            String[] whereArgs = {String.valueOf(id), String.valueOf(type)};

            if (isExist) {
                PortalCache.getInstance().update("web_url", values, "service_id = ? AND service_type = ?", whereArgs);
            }
        }
    }

    /**
     * Stores the current member's last read page and time for a book. It replaces any earlier
     * record, so getLastPageNo finds one row.
     */
    public void saveLastReadPage(int bookId, int pageNo) throws SQLException {
        if (MyApplication.instance.pushSetting != null) {
            ContentValues values = new ContentValues();
            values.put("member_id", MyApplication.instance.pushSetting.memberId);
            values.put("book_id", bookId);
            values.put("last_page_no", pageNo);
            values.put("last_read_time", System.currentTimeMillis());
            String whereClause = "book_id = ? and member_id = ?";
            String[] whereArgs = {String.valueOf(bookId), String.valueOf(MyApplication.instance.pushSetting.memberId)};
            // Deleting first keeps one row per book and member.
            PortalCache.getInstance().delete("read_record", whereClause, whereArgs);
            PortalCache.getInstance().insert("read_record", "book_id", values);
        }
    }

    /**
     * Takes only books off the current member's shelf; series rows are not touched by this method.
     */
    public void removeShelfBooks(ArrayList<ShelfBookItem> shelfItems) throws SQLException {
        if (MyApplication.instance.pushSetting != null) {
            for (ShelfBookItem item : shelfItems) {
                String where = "member_id = " + MyApplication.instance.pushSetting.memberId + " and id = " + item.book.id + " and type = 1";
                PortalCache.getInstance().delete("book_shelf", where, (String[]) null);
            }
        }
    }

    /**
     * Puts each item on the signed-in member's shelf unless it is already there. No broadcast is
     * sent, unlike addCollection.
     */
    public void saveShelfItems(ArrayList<ShelfItem> shelfItems) throws SQLException {
        if (MyApplication.instance.pushSetting != null) {
            int memberId = MyApplication.instance.pushSetting.memberId;
            for (ShelfItem shelfItem : shelfItems) {
                // The check runs per item, so if an id repeats in the list the first insert makes
                // the second check find it and skip.
                if (isCollected(shelfItem.item.id, shelfItem.type, memberId) == 0) {
                    insertBookShelf(memberId, shelfItem.item.id, shelfItem.type);
                }
            }
        }
    }

    /**
     * Removes every shelf row of the signed-in member.
     */
    public void resetShelf() throws SQLException {
        if (MyApplication.instance.pushSetting != null) {
            String[] whereArgs = {String.valueOf(MyApplication.instance.pushSetting.memberId)};
            PortalCache.getInstance().delete("book_shelf", "member_id = ?", whereArgs);
        }
    }

    /**
     * Stores how many books a shelved series gained since it was put on the member's shelf.
     */
    public void updateShelfCounts(int addCount, int seriesId, int memberId) throws SQLException {
        ContentValues values = new ContentValues();
        values.put("item_add_book_count", addCount);
        String[] whereArgs = {String.valueOf(memberId), String.valueOf(seriesId)};
        // Unlike updateSeriesCover, this writes even a count of 0 and uses the memberId argument
        // rather than the signed-in member.
        PortalCache.getInstance().update("book_shelf", values, "member_id = ? and type = 2 and id = ?", whereArgs);
    }

}
