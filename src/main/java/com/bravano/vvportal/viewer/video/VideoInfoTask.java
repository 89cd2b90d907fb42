package com.bravano.vvportal.viewer.video;

import android.os.AsyncTask;

import com.bravano.vvportal.bookshelf.query.BookDao;
import com.bravano.vvportal.entity.Book;
import com.bravano.vvportal.logs.ErrorLogger;
import com.bravano.vvportal.viewer.activity.BaseViewerActivity;

import java.sql.SQLException;

/**
 * Reads the open book again with its pay state after a purchase or a login, so the viewer picks
 * up its new pay state. The result goes to the attached viewer's onBookReady; a viewer attached
 * after the task has finished gets it on attach.
 */
public class VideoInfoTask extends AsyncTask<Integer, Void, Book> {

    private BaseViewerActivity activity;
    private Book book;
    private boolean loaded;

    public VideoInfoTask(BaseViewerActivity activity) {
        this.activity = activity;
    }

    /**
     * null detaches the viewer, e.g. while it is recreated.
     */
    public void attach(BaseViewerActivity activity) {
        this.activity = activity;
        if (loaded) {
            deliver();
        }
    }

    @Override
    protected Book doInBackground(Integer... params) {
        try {
            return BookDao.getInstance().getBookWithPay(params[0]);
        } catch (SQLException e) {
            ErrorLogger.log(e);
            return null;
        }
    }

    @Override
    protected void onPostExecute(Book result) {
        book = result;
        loaded = true;
        deliver();
    }

    /**
     * The book is handed over once.
     */
    private void deliver() {
        if (activity != null && book != null) {
            Book result = book;
            book = null;
            activity.onBookReady(result);
        }
    }
}
