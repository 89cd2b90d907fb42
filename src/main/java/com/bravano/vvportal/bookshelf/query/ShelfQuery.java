/*
 * Reads the current member's shelf from the local database and turns it into ShelfItem lists for
 * display. loadShelfAndRecords is the entry point: it fetches paid series ids, loads standalone
 * books (type 1) and series (type 2) newest-added first, then keeps the reading records whose
 * books are on that shelf. Series rows are enriched with purchase state, an aggregate download
 * status and percentage from computeSeriesProgress, and a book-id-to-position map. The four query
 * helpers each call PortalCache.closeDatabase in a finally block after reading their cursor.
 */
package com.bravano.vvportal.bookshelf.query;

import android.database.Cursor;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.cache.PortalCache;
import com.bravano.vvportal.entity.Book;
import com.bravano.vvportal.entity.Series;
import com.bravano.vvportal.entity.ShelfItem;
import com.bravano.vvportal.download.DownloadManager;
import com.bravano.vvportal.display.DisplayUtil;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * 负责书架数据查询与加载
 */
public class ShelfQuery {

    /**
     * Private so the only instance is the one held by Holder.
     */
    private ShelfQuery() {

    }

    /**
     * Keeps currentStatus only when it is not 2, 0 or -1 and the series is among DownloadManager's
     * tasks; otherwise returns fallback. queryShelfSeries passes -1 through computeSeriesProgress,
     * so there the fallback always wins.
     */
    private int resolveStatus(Series s, int currentStatus, int fallback) {
        return (currentStatus != 2
                && currentStatus != 0
                && isValidSeries(s)
                && currentStatus != -1) ? currentStatus : fallback;
    }

    /**
     * INSTANCE is created on the first getInstance call, and JVM class initialization runs that
     * creation once even under concurrent calls.
     */
    private static class Holder {
        private static final ShelfQuery INSTANCE = new ShelfQuery();
    }

    public static ShelfQuery getInstance() {
        return Holder.INSTANCE;
    }

    /**
     * Key "shelf" holds books followed by series, each part newest-added first. Key "record" holds
     * at most four or six recently read books found on that shelf. auth_status only affects the
     * purchase state computed for series.
     */
    public HashMap<String, ArrayList> loadShelfAndRecords(int auth_status) throws SQLException {
        ArrayList<ShelfItem> shelfList = new ArrayList<>();
        HashMap<String, ArrayList> map = new HashMap<>();
        String payed_series_ids = PurchaseDataManager.getInstance().getPayedSeriesBookIds();

        ArrayList<ShelfItem> shelfBooks = queryShelfBooks(payed_series_ids);
        ArrayList<ShelfItem> shelfSeries = queryShelfSeries(payed_series_ids, auth_status);

        if (!shelfBooks.isEmpty()) shelfList.addAll(shelfBooks);
        if (!shelfSeries.isEmpty()) shelfList.addAll(shelfSeries);
        // Records are matched against the combined list, so series must be added before this call.
        ArrayList<Book> records = filterRecentBooks(shelfList, payed_series_ids);
        map.put("shelf", shelfList);
        map.put("record", records);
        return map;
    }

    /**
     * Returns an empty list when no member is set. Otherwise each row of book_shelf joined to book
     * becomes one type 1 ShelfItem, with add_time and order_no taken from the shelf row.
     */
    private ArrayList<ShelfItem> queryShelfBooks(String payed_series_ids) throws SQLException {
        ArrayList<ShelfItem> bookList = new ArrayList<>();
        if (MyApplication.instance.pushSetting == null) return bookList;
        String SQL_QUERY_BOOK_DETAILS =
                " SELECT bs.add_time, bs.order_no, b.*  " +
                        "FROM book_shelf AS bs INNER JOIN book AS b ON bs.id = b.book_id  " +
                        "WHERE bs.member_id = ? AND bs.type = ? " +
                        "ORDER BY bs.add_time DESC ";
        Cursor c = PortalCache.getInstance()
                .rawQuery(SQL_QUERY_BOOK_DETAILS, new String[]{String.valueOf(MyApplication.instance.pushSetting.memberId), String.valueOf(1)});
        try {
            if (c != null) {
                try {
                    while (c.moveToNext()) {
                        long add_time = c.getLong(c.getColumnIndex("add_time"));
                        int order_no = c.getInt(c.getColumnIndex("order_no"));
                        Book b = BookDao.getInstance().readBook(c, true,
                                1, payed_series_ids, true, true);
                        bookList.add(new ShelfItem(1, add_time, order_no, b, false));
                    }
                } catch (SQLException e) {
                    // The inner finally closes the cursor before the outer finally closes the
                    // database, whether or not this rethrow happens.
                    throw new SQLException("fail to get shelf book", e);
                } finally {
                    c.close();
                }
            }
        } finally {
            PortalCache.getInstance().closeDatabase();
        }

        return bookList;
    }


    /**
     * Follows the queryShelfBooks pattern for type 2 rows joined to series, with the member id
     * appended to the SQL as an int instead of bound. bs_id is the shelf row's series id, used
     * with auth_status to look up purchase state.
     */
    private ArrayList<ShelfItem> queryShelfSeries(String payed_series_ids, int auth_status) throws SQLException {
        ArrayList<ShelfItem> seriesList = new ArrayList<>();
        if (MyApplication.instance.pushSetting == null) return seriesList;
        String SQL_QUERY_SERIES_DETAILS =
                "SELECT bs.add_time, bs.order_no, bs.item_add_book_count, bs.id AS bs_id, s.*  " +
                        "FROM book_shelf AS bs INNER JOIN  series AS s ON bs.id = s.series_id  " +
                        "WHERE bs.member_id = " + MyApplication.instance.pushSetting.memberId + " AND bs.type = 2 " +
                        "ORDER BY bs.add_time DESC";
        Cursor c = PortalCache.getInstance().rawQuery(SQL_QUERY_SERIES_DETAILS, null);
        try {
            if (c != null) {
                try {
                    while (c.moveToNext()) {
                        long add_time = c.getLong(c.getColumnIndex("add_time"));
                        int order_no = c.getInt(c.getColumnIndex("order_no"));
                        int item_add_book_count = c.getInt(c.getColumnIndex("item_add_book_count"));
                        int bsId = c.getInt(c.getColumnIndex("bs_id"));

                        int series_auth_status = PurchaseDataManager.getInstance().checkPurchaseState(auth_status,
                                bsId, 2, null);
                        Series s = BookDao.getInstance().readSeries(c, series_auth_status,
                                true, payed_series_ids, true, -1);
                        //计算系列的下载进度和下载状态
                        int[] statusAndProgress = computeSeriesProgress(s, -1);
                        // Index 0 is the status and index 1 the percentage. With -1 passed, the
                        // status is 3 or 0 for all finished or all untouched, and 1 if any book is
                        // in progress. Otherwise it is 4 when books are paused and 2 in all other
                        // cases.
                        int progressStatus = statusAndProgress[0];
                        int progressNumber = statusAndProgress[1];

                        s.authStatus = series_auth_status;
                        s.addedBookCount = item_add_book_count;
                        s.downloadStatus = progressStatus;
                        s.downloadProgress = progressNumber;
                        // Depends on readSeries having filled s.books.
                        s.bookIndexMap = mapBookIndexes(s);

                        seriesList.add(new ShelfItem(2,
                                add_time, order_no, s, false));
                    }
                } catch (SQLException e) {
                    throw new SQLException("fail to get shelf series", e);
                } finally {
                    c.close();
                }
            }
        } finally {
            PortalCache.getInstance().closeDatabase();
        }

        return seriesList;
    }

    /**
     * Returns read records most recently read first; this order decides which records
     * filterRecentBooks keeps. The LEFT JOIN keeps records even when no matching book row exists.
     */
    private ArrayList<Book> queryReadRecords(String payed_series_ids) throws SQLException {
        ArrayList<Book> recordList = new ArrayList<>();
        if (MyApplication.instance.pushSetting == null) return recordList;
        Cursor c = PortalCache.getInstance().rawQuery(
                "SELECT r.last_page_no, r.last_read_time, b.* FROM read_record AS r " +
                        "LEFT JOIN book AS b  ON r.book_id = b.book_id " +
                        "WHERE r.member_id = ? ORDER BY last_read_time DESC ",
                new String[]{String.valueOf(MyApplication.instance.pushSetting.memberId)});
        try {
            if (c != null) {
                try {
                    while (c.moveToNext()) {
                        recordList.add(BookDao.getInstance().readBook(c, true,
                                1, payed_series_ids, true, true));
                    }
                } catch (SQLException e) {
                    throw new SQLException("fail query read record", e);
                } finally {
                    c.close();
                }
            }
        } finally {
            PortalCache.getInstance().closeDatabase();
        }
        return recordList;
    }

    /**
     * Returns true when the current member has a type 1 shelf row for bookId, and false when no
     * member is set.
     */
    private boolean isBookOnShelf(int bookId) throws SQLException {
        if (MyApplication.instance.pushSetting == null) return false;
        boolean isOnShelf = false;
        Cursor queryCursor = PortalCache.getInstance().query("book_shelf",
                new String[]{"id"}, "member_id = "
                        + MyApplication.instance.pushSetting.memberId + " and id = " + bookId + " and type = 1",
                null, null, null,
                null);
        try {
            if (queryCursor != null) {
                try {
                    // Only the row count matters; the selected id column is not read.
                    isOnShelf = (queryCursor.getCount() != 0);
                    queryCursor.close();
                } catch (Exception e) {
                    throw new SQLException("fail check bookshelf book by id", e);
                }
            }
        } finally {
            PortalCache.getInstance().closeDatabase();
        }

        return isOnShelf;
    }

    /**
     * Matches member, id and type through bound arguments and returns PortalCache.delete's result
     * unchanged.
     */
    public int deleteShelfEntry(int memberId, int id, int type) throws SQLException {
        final String[] whereArgs = new String[]{String.valueOf(memberId), String.valueOf(id), String.valueOf(type)};
        return PortalCache.getInstance().delete("book_shelf",
                "member_id = ? and id = ? and type = ?",
                whereArgs);
    }

    /**
     * Keeps a read record when its book is a standalone shelf book or belongs to a series in
     * shelfList, stopping at 6 on tablets and 4 otherwise. For example, on a phone with records A
     * (on shelf), B (in a shelved series), C (neither), then D and E (both on shelf), the result
     * is A, B, D, E. Later records are never checked. A null or empty shelf list returns at once
     * without reading records.
     */
    public ArrayList<Book> filterRecentBooks(ArrayList<ShelfItem> shelfList, String payed_series_ids) throws SQLException {
        final ArrayList<Book> res = new ArrayList<>();
        if (shelfList == null || shelfList.isEmpty()) return res;
        int maxCount = DisplayUtil.isPad() ? 6 : 4;

        ArrayList<Book> records = queryReadRecords(payed_series_ids);
        int recordSize = records.size();

        for (int i = 0; i < recordSize; i++) {
            Book record = records.get(i);
            // Each record runs its own database query, so the cost grows with the records scanned
            // until maxCount is reached.
            boolean isRecordOnShelf = isBookOnShelf(record.id);
            boolean found = isRecordOnShelf;
            for (int j = 0; j < shelfList.size(); j++) {
                ShelfItem si = shelfList.get(j);

                // found starts as isRecordOnShelf, so series are scanned only for books that are
                // not already shelf books.
                if (si.type == 2 && !isRecordOnShelf) {
                    ArrayList<Book> bookList = ((Series) si.item).books;
                    for (Book b : bookList) {
                        if (b.id == record.id) {
                            found = true;
                            break;
                        }
                    }
                    if (found) {
                        break;
                    }
                }
            }

            if (found) {
                res.add(record);
            }

            // Checked after each add, so the list never exceeds maxCount.
            if (res.size() == maxCount) {
                return res;
            }
        }

        return res;
    }

    /**
     * Maps each book id to its position in series.books; a repeated id keeps the later position.
     */
    public HashMap<Integer, Integer> mapBookIndexes(Series series) {
        HashMap<Integer, Integer> map = new HashMap<>();
        if (series.books == null || series.books.isEmpty()) return map;
        int size = series.books.size();
        for (int i = 0; i < size; i++) {
            map.put(series.books.get(i).id, i);
        }
        return map;
    }

    /**
     * Counts books by downloadStatus 3, 4, 0 and 1. Other values fall in none of these counts but
     * still count in bookSize. A null series gives {0, 0}, and a series with no books matches the
     * all-finished case because both counts are 0. For example, 4 books with 1 finished and 3
     * paused give 25 and resolveStatus(s, auth_status, 4).
     */
    public int[] computeSeriesProgress(Series s, int auth_status) {
        if (s == null) return new int[]{0, 0};
        int startCount = 0, pauseCount = 0, progressCount = 0, finishCount = 0;

        ArrayList<Book> books = s.books;
        int bookSize = books.size();
        Book b;
        for (int i = 0; i < bookSize; i++) {
            b = books.get(i);
            if (b.downloadStatus == 3) {
                finishCount++;
            } else if (b.downloadStatus == 4) {
                pauseCount++;
            } else if (b.downloadStatus == 0) {
                startCount++;
            } else if (b.downloadStatus == 1) {
                progressCount++;
            }
        }

        int status;
        int progressNum;

        if (finishCount == bookSize) {//全部完成
            status = 3;
            progressNum = 100;
        } else if (startCount == bookSize) {//全部未开始
            status = 0;
            progressNum = 0;
        } else {
            // For example, 1 finished of 3 gives (int)(33.3) = 33. With 0 finished the result is
            // 0, which the next step raises to 1, so this branch never reports 0.
            progressNum = (int) (finishCount * 1.0 / bookSize * 100);
            if (progressNum == 0) {
                progressNum = 1;
            }

            if (progressCount != 0) {//只要有书的状态是进行中，全集就是这个状态
                status = 1;
            } else if (pauseCount != 0) {//有书暂停时，全集默认暂停
                status = resolveStatus(s, auth_status, 4);
            } else {
                status = resolveStatus(s, auth_status, 2);
            }
        }

        return new int[]{status, progressNum};
    }

    /**
     * Delegates to DownloadManager.isInTaskIds; resolveStatus uses the answer to decide whether a
     * passed-in status is kept.
     */
    public boolean isValidSeries(Series s) {
        return DownloadManager.getInstance().isInTaskIds(s);
    }
}
