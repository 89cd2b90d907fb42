/*
 * Base for the book viewer screens. It keeps a video-info task and a PDF page-load task in a
 * ViewerDataFragment found by tag, rebinds them to each new activity instance in onCreate, and
 * unbinds them when state is saved or the viewer is released. A receiver routes pay-success and
 * login-success broadcasts to the subclass hooks onBookPaySuccess and onLoginSuccess. openBook and
 * its variants show the book detail for paying or logging in, and set app flags that mark the
 * viewer as waiting. onCreate also reads the night-mode preference and derives autoRotate and
 * naturalLandscape from the display.
 */
package com.bravano.vvportal.viewer.activity;

import android.app.FragmentManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Surface;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.activity.BaseActivity;
import com.bravano.vvportal.api.NetworkApi;
import com.bravano.vvportal.broadcast.BroadcastUtil;
import com.bravano.vvportal.image.BitmapUtil;
import com.bravano.vvportal.entity.Book;
import com.bravano.vvportal.entity.Series;
import com.bravano.vvportal.control.BookManager;
import com.bravano.vvportal.control.DialogHelper;
import com.bravano.vvportal.control.EpubPrefs;
import com.bravano.vvportal.viewer.BaseViewer;
import com.bravano.vvportal.viewer.fragment.ViewerDataFragment;
import com.bravano.vvportal.viewer.pdf.PageLoadTask;
import com.bravano.vvportal.viewer.video.VideoInfoTask;

public abstract class BaseViewerActivity extends BaseActivity implements PageLoadTask.PageLoadCallback {
    /**
     * Mirrors of the tasks held by dataFragment; null when no task is running, and cleared
     * together with the fragment's copy by clearVideoTask and clearPdfTask.
     */
    protected VideoInfoTask videoTask;
    protected PageLoadTask pdfTask;

    /**
     * Written by onSaveInstanceState through saveLastAccess, so these must hold the open book
     * before state is saved.
     */
    public int bookId;
    public int bookType;

    public boolean nightMode;

    /** The system's auto-rotate setting is on. */
    public boolean autoRotate;
    /** The device's natural orientation (rotation 0) is landscape, as on most tablets. */
    public boolean naturalLandscape;

    /**
     * Set by initDataFragment in onCreate; every task accessor goes through it, so it must not be
     * used before onCreate.
     */
    private ViewerDataFragment dataFragment;

    private ViewerEventReceiver receiver;

    /**
     * Cancels both tasks with interruption allowed, then clears them in the fragment and in the
     * fields even when one was null, so a later bindTasks finds nothing to reattach.
     */
    private void cancelTasks() {
        if (pdfTask != null) {
            pdfTask.cancel(true);
        }

        clearPdfTask();

        if (videoTask != null) {
            videoTask.cancel(true);
        }

        clearVideoTask();
    }

    /**
     * Picks up tasks that the data fragment still holds and points their callbacks at this
     * instance; needs initDataFragment to have run, since it reads dataFragment unconditionally.
     */
    private void bindTasks() {
        videoTask = dataFragment.getVideoInfoTask();
        if (videoTask != null) {
            videoTask.attach(this);
        }

        pdfTask = dataFragment.getPdfTask();
        if (pdfTask != null) {
            pdfTask.setCallback(this);
        }
    }

    /**
     * Detaches this activity from the tasks without stopping them, so a task that finishes later
     * does not call into an instance being saved or released.
     */
    private void unbindTasks() {
        if (videoTask != null) {
            videoTask.attach(null);
        }

        if (pdfTask != null) {
            pdfTask.setCallback(null);
        }
    }

    /**
     * Reuses the fragment registered under the tag, so tasks stored in it are found again after
     * recreation; otherwise adds a new one. The field is set at once, so getDataFragment works
     * before the asynchronous commit executes.
     */
    private void initDataFragment() {
        FragmentManager fm = getFragmentManager();

        dataFragment = (ViewerDataFragment) fm.findFragmentByTag("tag_frag_viewer_data");

        if (dataFragment == null) {
            dataFragment = new ViewerDataFragment();

            fm.beginTransaction().add(dataFragment, "tag_frag_viewer_data").commit();
        }
    }

    /**
     * Unbinding comes before cancelling so a cancelled task has no callback left that reaches this
     * activity. The -1 ids clear the open media, and saveLastAccess(-1, -1) undoes the record
     * written in onSaveInstanceState.
     */
    protected void releaseViewer() {
        BookManager.getInstance().setMediaIds(-1, -1, -1);
        unbindTasks();
        cancelTasks();


        BroadcastUtil.postQuitViewer();

        BookManager.getInstance().saveLastAccess(-1, -1);
    }

    protected void releaseApp() {
        MyApplication.instance.resetFlags();
    }

    /**
     * Clears both copies; clearing only the field would let bindTasks hand the old task back after
     * recreation.
     */
    public void clearVideoTask() {
        getDataFragment().setVideoInfoTask(null);
        videoTask = null;
    }

    public void clearPdfTask() {
        getDataFragment().setPdfTask(null);
        pdfTask = null;
    }

    public ViewerDataFragment getDataFragment() {
        return dataFragment;
    }

    /**
     * Handles only the two actions that registerEventReceiver subscribes to; any other action is
     * ignored.
     */
    class ViewerEventReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            switch (action) {
                case "viewer_book_pay_success": {
                    // -1 stands for a missing extra and is passed on unchanged to
                    // onBookPaySuccess.
                    int itemId = intent.getIntExtra("key_detail_item_id", -1);
                    int itemType = intent.getIntExtra("key_detail_item_type", -1);

                    onBookPaySuccess(itemId, itemType);

                    break;
                }

                case "viewer_login_success":
                    onLoginSuccess();
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Registered once per onCreate and unregistered in onDestroy through the same BroadcastUtil.
     */
    protected void registerEventReceiver() {
        receiver = new ViewerEventReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("viewer_book_pay_success");
        filter.addAction("viewer_login_success");
        BroadcastUtil.registerReceiver(receiver, filter);
    }

    public void showLoginDialog() {
        DialogHelper.dismissShareDialog(getFragmentManager());
    }

    public abstract void onBookReady(Book book);

    /**
     * Without a network only the network error is shown. With one, the detail screen is shown, and
     * the waitingViewerPay and loginFromViewer flags mark the app as waiting for a purchase or
     * login that began in the viewer.
     */
    public void openBook(int bookId, int bookType, String bookName, String coverPath,
                         String key, int authType, String descStr,
                         int openType, boolean showDialog) {
        if (NetworkApi.isNetworkAvailable()) {
            showBookDetail(bookId, bookType, authType, bookName, descStr, key, openType, coverPath);
            MyApplication.instance.waitingViewerPay = true;
            MyApplication.instance.loginFromViewer = true;
        } else {
            showNetworkError();
        }
    }

    protected void openBookFromDetail(Book book, Series series, boolean showDialog) {

        // With appType 4 and a series, the series is opened as type 2 with openType -1; otherwise
        // the book is opened as type 1 with its companyId as openType.
        if (MyApplication.instance.appInfo.appType == 4 && series != null) {
            openBook(series.id, 2, series.name, series.cover, series.identifier, series.type, series.companyIdentifier, -1, showDialog);
        } else {
            openBook(book.id, 1, book.name, book.cover, book.identifier, book.type, book.companyIdentifier, book.companyId, showDialog);
        }
    }

    public void openBookFromViewerData(BaseViewer sd) {
        // Menus of a BookActivity are hidden before the detail screen opens; other viewers have no
        // such step.
        if (this instanceof BookActivity) ((BookActivity) this).hideMenus();

        if (MyApplication.instance.appInfo.appType == 4 && sd.series != null) {
            openBook(sd.series.id, 2, sd.series.name, sd.series.cover, sd.series.identifier, sd.series.type, sd.series.companyIdentifier, -1, true);
        } else {
            openBook(sd.book.id, 1, sd.book.name, sd.book.cover, sd.book.identifier, sd.book.type, sd.book.companyIdentifier, sd.book.companyId, true);
        }
    }

    /**
     * Returns what DialogHelper.showShareDialog returns; the cover URL passed as the thumbnail is
     * built from the book's type, company and identifier.
     */
    public boolean showBuyDialog(final Book book, int bookType, final long currentTime) {
        String thumbPath = BitmapUtil.getCoverUrl(book.type, book.companyIdentifier, book.identifier, book.cover, false);
        return DialogHelper.showShareDialog(thumbPath, book.intro, book.name, getFragmentManager(),
                book.id, book.type, bookType, currentTime);
    }

    protected abstract void onBookPaySuccess(int bookId, int bookType);

    public void switchViewMode(boolean pageMode) {
        if (this instanceof BookActivity) ((BookActivity) this).hideMenus();
        changeViewMode(pageMode);
        MyApplication.instance.loginFromViewer = true;
    }

    /**
     * The login path of a book that is free after login: the app's main screen, which holds the
     * login page, comes to the front asking for it (KEY_SHOW_LOGIN), and this viewer waits behind
     * it for viewer_login_success (onLoginSuccess).
     */
    protected void changeViewMode(boolean pageMode) {
        Intent intent = new Intent();
        MyApplication.instance.redirectIntent(intent);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        intent.putExtra("KEY_SHOW_LOGIN", true);
        startActivity(intent);
    }

    /**
     * Persisted first, then mirrored in the field that subclasses read.
     */
    public void setNightMode(boolean nightMode) {
        EpubPrefs.setNightMode(nightMode);
        this.nightMode = nightMode;
    }

    protected abstract void onLoginSuccess();

    ///////////////////////////////////////////////////////////////////////////
    // life cycle
    ///////////////////////////////////////////////////////////////////////////

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        nightMode = EpubPrefs.isNightMode();
        // The setting is 1 when auto-rotate is on; a missing setting reads as 0, meaning off.
        autoRotate = Settings.System.getInt(getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0) == 1;
        int rotation = getWindowManager().getDefaultDisplay().getRotation();
        boolean landscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        // True when an upright rotation (0 or 180) shows landscape, or a quarter rotation (90 or
        // 270) shows portrait. Example: rotation 90 with a portrait configuration gives false ==
        // false, so naturalLandscape is true.
        naturalLandscape = (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) == landscape;
        registerEventReceiver();
        // initDataFragment must run before bindTasks, which reads dataFragment.
        initDataFragment();
        bindTasks();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Pairs with registerEventReceiver in onCreate.
        BroadcastUtil.unregisterReceiver(receiver);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Tasks are detached here, not cancelled, so they keep running while the activity is
        // recreated and bindTasks reattaches them.
        unbindTasks();

        // The open book is saved whenever the state is saved, so reopenRecentBook can reopen it.
        BookManager.getInstance().saveLastAccess(bookId, bookType);
    }
}
