/*
 * Loads a book with its payment data on a background thread and, when asked, a bookmark list of
 * the kind selected by listType, then passes both to a callback on the UI thread. The loaded flag
 * and the result and extra fields are shared between applyResult and setCallback. A callback
 * attached after loading has finished is called at once with the stored values.
 */
package com.bravano.vvportal.viewer.pdf;

import android.os.AsyncTask;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.bookshelf.ShelfTasks;
import com.bravano.vvportal.bookshelf.query.BookDao;
import com.bravano.vvportal.bookshelf.query.BookDao2;
import com.bravano.vvportal.entity.Book;

import java.sql.SQLException;
import java.util.ArrayList;

public class PageLoadTask extends AsyncTask<Void, Void, Object[]> {
    PageLoadCallback callback;
    private int bookId;
    private int listType;
    private boolean needList;
    Book result;
    Object extra;
    /**
     * Set once applyResult runs; from then on setCallback replays the stored result to each newly
     * set callback.
     */
    private boolean loaded;

    public PageLoadTask(PageLoadCallback callback, int bookId, int listType, boolean needList) {
        this.callback = callback;
        this.bookId = bookId;
        this.listType = listType;
        this.needList = needList;
    }

    private void notifyCallback() {
        if (callback != null) callback.onLoaded(result, extra, listType, needList);
    }

    /**
     * Passing null detaches the listener. The stored result is kept, so a later non-null callback
     * still receives it.
     */
    public void setCallback(PageLoadCallback callback) {
        this.callback = callback;
        if (loaded) {
            notifyCallback();
        }
    }

    protected void applyResult(Object[] loadResult) {
        loaded = true;
        // Fields are replaced only for an array of exactly two elements. loadData always returns
        // two, and the callback fires even if the fields stay null.
        if (loadResult != null && loadResult.length == 2) {
            result = (Book) loadResult[0];
            extra = loadResult[1];
        }
        notifyCallback();
    }

    protected Object[] loadData(Void... params) {
        Book book = null;
        ArrayList list = null;
        try {
            book = BookDao.getInstance().getBookWithPay(bookId);
            // The list is loaded only when it is requested and pushSetting exists, since the
            // member id comes from it. listType 1 gives epub bookmarks and 0 gives bookmark pages;
            // any other value leaves the list null.
            if (needList && MyApplication.instance.pushSetting != null) {
                ShelfTasks.selectShelfBook(bookId);
                if (listType == 1) {
                    list = BookDao2.getInstance().getEpubBookmarks(bookId, MyApplication.instance.pushSetting.memberId);
                } else if (listType == 0) {
                    list = BookDao2.getInstance().getBookmarkPages(bookId, MyApplication.instance.pushSetting.memberId);
                }
            }
        } catch (SQLException e) {
            // A database error still returns whatever was read, so the book may be present while
            // the list is null.
            e.printStackTrace();
        }
        return new Object[]{book, list};
    }

    protected Object[] doInBackground(Void... params) {
        return loadData(params);
    }

    @Override
    protected void onPostExecute(Object[] result) {
        applyResult(result);
    }

    public interface PageLoadCallback {
        void onLoaded(Book book, Object extra, int listType, boolean needList);
    }
}
