/*
 * Wraps shelf, reading-progress and download-record storage calls so callers can fire them from
 * any thread. Most methods hand a single BookDao, BookDao2, ShelfQuery or LocalDataStore call to
 * an application-wide executor and catch the failure there, so the caller gets neither a result
 * nor an error. updateShelfBook, addToShelf and updateShelfStatus instead run on the calling
 * thread. deleteShelfBook and updateBookProgress read the member id from
 * MyApplication.instance.pushSetting when the task runs, not when they are called. buildOrClause
 * is a string helper with no storage access.
 */
package com.bravano.vvportal.bookshelf;

import android.text.TextUtils;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.bookshelf.query.BookDao;
import com.bravano.vvportal.bookshelf.query.BookDao2;
import com.bravano.vvportal.bookshelf.query.LocalDataStore;
import com.bravano.vvportal.bookshelf.query.ShelfQuery;
import com.bravano.vvportal.control.BookTaskHelper;
import com.bravano.vvportal.entity.Book;
import com.bravano.vvportal.entity.BookInfo;
import com.bravano.vvportal.entity.DownloadItem;
import com.bravano.vvportal.entity.Series;
import com.bravano.vvportal.entity.ShelfItem;
import com.bravano.vvportal.logs.ErrorLogger;

import java.sql.SQLException;
import java.util.ArrayList;

public class ShelfTasks {

    /**
     * The list reference is captured rather than copied, so changes the caller makes before the
     * task runs are what gets saved.
     */
    public static void saveShelfItems(final ArrayList<ShelfItem> list) {
        MyApplication.instance.cachedExecutor.execute(new Runnable() {

            @Override
            public void run() {
                try {
                    BookDao.getInstance().saveShelfItems(list);
                } catch (Exception e) {
                    ErrorLogger.log(e);
                }
            }
        });
    }

    /**
     * Runs on the caller's thread, unlike its queued neighbours. The age argument is passed to
     * saveLastReadPage as the page value, and any failure is only logged.
     */
    public static void updateShelfBook(int bookId, int age) {
        try {
            BookDao.getInstance().saveLastReadPage(bookId, age);
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    /**
     * Passing type 1 limits the delete to single-book shelf rows; series rows use type 2 and are
     * untouched. If pushSetting is null when the task runs, the resulting exception is logged.
     */
    public static void deleteShelfBook(final int bookId) {
        MyApplication.instance.cachedExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    ShelfQuery.getInstance().deleteShelfEntry(MyApplication.instance.pushSetting.memberId, bookId, 1);
                } catch (Exception e) {
                    ErrorLogger.log(e);
                }
            }
        });
    }

    /**
     * The item goes to LocalDataStore.putMember; failures are logged and not reported back.
     */
    public static void saveDownloadItem(final DownloadItem downloadItem) {
        MyApplication.instance.cachedExecutor.execute(new Runnable() {

            @Override
            public void run() {
                try {
                    LocalDataStore.getInstance().putMember(downloadItem);
                } catch (Exception e) {
                    ErrorLogger.log(e);
                }
            }
        });

    }

    /**
     * Removal is delegated to LocalDataStore.updateMemberProfile. Because it is queued, the item
     * may still be stored when this method returns.
     */
    public static void removeDownloadItem(final DownloadItem downloadItem) {

        MyApplication.instance.cachedExecutor.execute(new Runnable() {

            @Override
            public void run() {
                try {
                    LocalDataStore.getInstance().updateMemberProfile(downloadItem);
                } catch (Exception e) {
                    ErrorLogger.log(e);
                }
            }
        });

    }

    /**
     * Passes the item to LocalDataStore.updateMemberDetails off the calling thread.
     */
    public static void updateDownloadItem(final DownloadItem downloadItem) {

        MyApplication.instance.cachedExecutor.execute(new Runnable() {

            @Override
            public void run() {
                try {
                    LocalDataStore.getInstance().updateMemberDetails(downloadItem);
                } catch (Exception e) {
                    ErrorLogger.log(e);
                }
            }
        });

    }

    /**
     * insertOrUpdate is always true here, so the -66666 result cannot occur, and the returned
     * shelf id is discarded.
     */
    public static void addToShelfAsync(final int memberId, final int itemId, final int itemType, final int companyId, final String companyIdentifier, final String identifier, final BookInfo info) {
        MyApplication.instance.cachedExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    addToShelf(memberId, itemId, itemType, companyId, companyIdentifier, identifier, info, true);
                } catch (Exception e) {
                    ErrorLogger.log(e);
                }
            }
        });
    }

    /**
     * Returns the id from addCollection. The result is -1 if addCollection throws SQLException or
     * itself returns -1. It is -66666 when insertOrUpdate is false and checkAndReload fails. For
     * example, addCollection returning 12 and checkAndReload returning false gives 12 with
     * insertOrUpdate true but -66666 with it false.
     */
    public static long addToShelf(int memberId, final int itemId, final int itemType, final int companyId, final String companyIdentifier, final String identifier, final BookInfo info, final boolean insertOrUpdate) {
        long shelfId = -1;
        try {
            shelfId = BookDao.getInstance().addCollection(memberId, itemId, itemType);
            if (shelfId != -1L) {
                boolean success = BookTaskHelper.checkAndReload(itemId, itemType, companyId, companyIdentifier, identifier, info, insertOrUpdate);
                if (!insertOrUpdate && !success) {
                    shelfId = -66666;
                }
            }
        } catch (SQLException e) {
            ErrorLogger.log(e);
        }
        return shelfId;
    }

    /**
     * Maps isCollected to a boolean. A result of 1 gives true; 2, any other value and a
     * SQLException all give false, so callers cannot tell a failed lookup from "not collected".
     */
    public static boolean updateShelfStatus(int memberId, int itemId, int type) {
        try {
            long status = BookDao.getInstance().isCollected(itemId, type, memberId);
            if (status == 1) {
                return true;
            }
            if (status == 2) {
                return false;
            }
        } catch (SQLException e) {
            ErrorLogger.log(e);
        }
        return false;
    }

    /**
     * Clears the shelf through BookDao.resetShelf on the cached executor.
     */
    public static void resetShelf() {
        MyApplication.instance.cachedExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    BookDao.getInstance().resetShelf();
                } catch(Exception e) {
                    ErrorLogger.log(e);
                }
            }
        });
    }

    /**
     * The code string is queued to BookDao.saveSearchRecord, and the method returns immediately.
     */
    public static void deleteBookByCode(final String code) {
        MyApplication.instance.cachedExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    BookDao.getInstance().saveSearchRecord(code);
                } catch (Exception e) {
                    ErrorLogger.log(e);
                }
            }
        });
    }

    /**
     * A null or empty list returns before any task is queued; otherwise the whole list goes to
     * saveSearchKeywords in one call.
     */
    public static void deleteBooksByCodes(final ArrayList<String> codes) {
        if (codes == null || codes.isEmpty()) return;
        MyApplication.instance.cachedExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    BookDao.getInstance().saveSearchKeywords(codes);
                } catch (Exception e) {
                    ErrorLogger.log(e);
                }
            }
        });
    }

    /**
     * Exceptions here are printed to standard error instead of going to ErrorLogger.
     */
    public static void selectShelfBook(final int bookId) {
        MyApplication.instance.cachedExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    long ret = BookDao.getInstance().addBookToShelf(bookId);
                    // isSyncing and currentBookId are written only on a result other than -1, and
                    // they are written from the executor thread.
                    if(ret != -1) {
                        MyApplication.instance.isSyncing = true;
                        MyApplication.instance.currentBookId = bookId;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Joins " field = id" terms with "or", inserting each id verbatim, so ids must already be
     * valid SQL literals. For ids "3,5" and field "book_id", the loop yields " book_id = 3 or
     * book_id = 5 or". Trimming leaves " book_id = 3 or book_id = 5 " with a trailing space. Null
     * or empty ids give an empty builder.
     */
    public static StringBuilder buildOrClause(String ids, final String field) {
        StringBuilder orBuilder = new StringBuilder();
        if (ids == null) return orBuilder;
        final String[] idArray = ids.split(",");
        // "".split(",") still yields one empty element, so without this check the loop would emit
        // a lone " field =  " term.
        if (TextUtils.isEmpty(ids)) return orBuilder;
        for (String id : idArray) {
            orBuilder.append(" ").append(field).append(" = ").append(id).append(" or");
        }
        //delete the last 'or'
        orBuilder.deleteCharAt(orBuilder.length() - 1);
        // Two deletions remove the two letters of the final "or"; the space before it stays.
        orBuilder.deleteCharAt(orBuilder.length() - 1);
        return orBuilder;
    }

    /**
     * Unlike the other tasks, this one runs on networkExecutor; the member id is read when the
     * task runs.
     */
    public static void updateBookProgress(final int bookId, final int status){
        MyApplication.instance.networkExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    BookDao2.getInstance().updateDownloadPdfProgress(bookId, MyApplication.instance.pushSetting.memberId, status);
                } catch (Exception e) {
                    ErrorLogger.log(e);
                }
            }
        });
    }

    /**
     * Only SQLException is caught, and it is printed to standard error; the three ints go to
     * updateShelfCounts unchanged.
     */
    public static void updateShelfCounts(final int seriesBooks, final int id, final int memberId) {
        MyApplication.instance.cachedExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    BookDao.getInstance().updateShelfCounts(seriesBooks,id,memberId);
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Gathers the book ids whose read records are cleared. Type 1 items contribute their own id;
     * any other type is treated as a Series and contributes every contained book id. For example,
     * a series with books 7, 8 and 9 passes [7, 8, 9] to removeReadRecords.
     */
    public static void removeShelfItems(final ShelfItem shelfItem) {
        MyApplication.instance.cachedExecutor.execute(new Runnable() {

            @Override
            public void run() {
                try {
                    ArrayList<Integer> clearIds = new ArrayList<Integer>();
                    if (shelfItem.type == 1) {
                        clearIds.add(shelfItem.item.id);
                    } else {
                        // If the item is not a Series, the ClassCastException is caught below and
                        // logged, and no records are removed.
                        Series s = (Series) shelfItem.item;
                        for (Book b : s.books) {
                            clearIds.add(b.id);
                        }
                    }

                    BookDao.getInstance().removeReadRecords(clearIds);
                } catch (Exception e) {
                    ErrorLogger.log(e);
                }

            }
        });
    }

    /**
     * Queues LocalDataStore.logoutAllMembers and reports nothing back.
     */
    public static void refreshAll() {
        MyApplication.instance.cachedExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    LocalDataStore.getInstance().logoutAllMembers();
                } catch (Exception e) {
                    ErrorLogger.log(e);
                }
            }
        });
    }

}
