package com.bravano.vvportal.viewer.activity;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.viewer.BaseViewer;
import com.bravano.vvportal.viewer.pdf.PageLoadTask;
import com.bravano.vvportal.viewer.video.VideoInfoTask;

/**
 * Base of the book readers, BookActivity (PDF, bookType 0) and EpubActivity (bookType 1): the
 * reader state that ViewerLoadingActivity hands over, the page turns by swipe or tap, and what is
 * read again after a purchase or a login.
 */
public abstract class BaseReaderActivity<S extends BaseViewer> extends BaseViewerActivity {

    public S viewerState;

    public abstract void nextPage();

    public abstract void previousPage();

    /**
     * Shows or hides the bars.
     */
    protected abstract void toggleBars();

    /**
     * Turns the pages by a swipe over the view or a tap on its outer thirds; a tap on the middle
     * shows or hides the bars.
     */
    protected void turnPagesOnTouch(final View pages) {
        final GestureDetector gestureDetector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                float third = pages.getWidth() / 3f;
                if (e.getX() < third) {
                    previousPage();
                } else if (e.getX() > 2 * third) {
                    nextPage();
                } else {
                    toggleBars();
                }
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                if (Math.abs(velocityX) > Math.abs(velocityY)) {
                    if (velocityX < 0) {
                        nextPage();
                    } else {
                        previousPage();
                    }
                    return true;
                }
                return false;
            }
        });
        pages.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return gestureDetector.onTouchEvent(event);
            }
        });
    }

    /**
     * The book or its series has been bought: the book's video info is read again.
     */
    @Override
    protected void onBookPaySuccess(int paidId, int paidType) {
        boolean thisBook = paidType == 1 && paidId == viewerState.bookId;
        boolean thisSeries = paidType == 2 && viewerState.series != null && paidId == viewerState.series.id;
        if (thisBook || thisSeries) {
            videoTask = new VideoInfoTask(this);
            getDataFragment().setVideoInfoTask(videoTask);
            videoTask.executeOnExecutor(MyApplication.instance.cachedExecutor, viewerState.bookId);
        }
    }

    /**
     * A new member: the book and that member's bookmarks (of this bookType) are read again.
     */
    @Override
    protected void onLoginSuccess() {
        pdfTask = new PageLoadTask(this, viewerState.bookId, bookType, true);
        getDataFragment().setPdfTask(pdfTask);
        pdfTask.executeOnExecutor(MyApplication.instance.cachedExecutor);
    }
}
