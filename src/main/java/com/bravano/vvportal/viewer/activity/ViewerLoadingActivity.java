/*
 * Loading screen shown while a book or course is fetched. A LoadingReceiver follows download
 * progress and the stop broadcasts; once the content is downloaded (and, for types other than 1,
 * synced), it posts a LoadBookThread after 300 ms. That thread reads the book and its info from
 * the database and cache and builds a BookState for type 0, an EpubState for type 1, or a
 * MediaState with course extras for the course types. It then starts the matching viewer activity
 * and finishes this screen. downloadInfo, viewerStarted and destroyed are shared by the receiver,
 * the thread and the life cycle, and the first two survive recreation through the saved state.
 */
package com.bravano.vvportal.viewer.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.widget.TextView;
import android.widget.Toast;

import com.ecnup.aAyu8S3.R;
import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.activity.SimpleBaseActivity;
import com.bravano.vvportal.api.NetworkApi;
import com.bravano.vvportal.broadcast.BroadcastUtil;
import com.bravano.vvportal.broadcast.CacheFileUtil;
import com.bravano.vvportal.broadcast.ScreenUtils;
import com.bravano.vvportal.customview.BookDownloadProgressBar;
import com.bravano.vvportal.bookshelf.query.BookDao;
import com.bravano.vvportal.bookshelf.query.BookDao2;
import com.bravano.vvportal.download.DownloadManager;
import com.bravano.vvportal.logs.ErrorLogger;
import com.bravano.vvportal.entity.Book;
import com.bravano.vvportal.entity.BookItem;
import com.bravano.vvportal.entity.Series;
import com.bravano.vvportal.display.DisplayUtil;
import com.bravano.vvportal.statistic.ShareStatistics;
import com.bravano.vvportal.export.StateChecks;
import com.bravano.vvportal.export.StatFileHelper;
import com.bravano.vvportal.control.BookManager;
import com.bravano.vvportal.control.CourseViewHelper;
import com.bravano.vvportal.control.EpubPrefs;
import com.bravano.vvportal.viewer.BaseViewer;
import com.bravano.vvportal.viewer.course.model.Course;
import com.bravano.vvportal.viewer.course.state.MediaState;
import com.bravano.vvportal.viewer.epub.state.EpubState;
import com.bravano.vvportal.viewer.pdf.bitmap.PageLayoutUtil;
import com.bravano.vvportal.viewer.pdf.data.model.DownloadInfo;
import com.bravano.vvportal.viewer.pdf.data.model.PdfBookInfo;
import com.bravano.vvportal.viewer.pdf.state.BookState;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;

public class ViewerLoadingActivity extends SimpleBaseActivity {

    /**
     * Bound only for the book layout; for courses they stay null, which updateProgress and
     * initProgressViews check.
     */
    private BookDownloadProgressBar progressBar;
    private TextView progressText;

    private LoadingReceiver receiver;

    private Handler handler;

    private int bookType;
    private int bookId;
    private int lessonId;
    /**
     * Last percentage shown, saved so a recreated screen starts from it rather than from 0.
     */
    private int downloadProgress;

    /**
     * Set in onDestroy and checked by LoadBookThread between its steps, so that a closed screen
     * does not start a viewer.
     */
    private boolean destroyed;
    /**
     * Latest info from an action_stop_load_open_book broadcast or from the saved state; its
     * openAfterLoad flag means a load was deferred until the download or sync completes.
     */
    private DownloadInfo downloadInfo;

    /**
     * Once true, finishLoading no longer asks DownloadManager to retry the download.
     */
    private boolean viewerStarted;

    /**
     * Fills the fields shared by the PDF and EPUB states and returns the book info so the caller
     * can read the rest. Trial rule: a purchase (payStatus 2) is never a trial; chargeType 3
     * always is; chargeType 2 is a trial only for a user whose pushSetting userType is 2; anything
     * else is not.
     */
    private PdfBookInfo fillViewerParams(BaseViewer viewer, Book book, Series series, DownloadInfo downloadInfo) throws SQLException {
        PdfBookInfo bookInfo = BookDao2.getInstance().getBookInfo(downloadInfo.bookId);

        // Seconds since the epoch, narrowed to int.
        viewer.openTime = (int) (System.currentTimeMillis() / 1000L);
        viewer.book = book;
        viewer.series = series;

        viewer.isPurchased = book.payStatus == 2;
        if (viewer.isPurchased) {
            viewer.isTrial = false;
        } else if (book.chargeType == 3) {
            viewer.isTrial = true;
        } else if (book.chargeType == 2 && MyApplication.instance.pushSetting != null && MyApplication.instance.pushSetting.userType == 2) {
            viewer.isTrial = true;
        } else {
            viewer.isTrial = false;
        }

        viewer.bookId = downloadInfo.bookId;
        viewer.companyId = book.companyId;
        viewer.companyIdentifier = book.companyIdentifier;

        // pageTurnType 2 enables page turning and zoomType 1 enables zoom; any other value
        // disables them.
        viewer.pageTurnEnabled = 2 == bookInfo.pageTurnType;
        viewer.zoomEnabled = 1 == bookInfo.zoomType;

        DisplayMetrics dm = DisplayUtil.getDisplayMetrics2();
        viewer.density = dm.density;
        viewer.version = bookInfo.version;

        return bookInfo;
    }

    /**
     * Builds the state handed to BookActivity; a state with readablePageCount 0 makes
     * LoadBookThread stop without opening.
     */
    private BookState buildPdfState(Book book, Series series, DownloadInfo downloadInfo) throws SQLException {
        BookState state = new BookState();
        PdfBookInfo bookInfo = fillViewerParams(state, book, series, downloadInfo);

        // Bookmarks belong to a member, so without pushSetting the list is empty.
        if (MyApplication.instance.pushSetting != null) {
            state.bookmarks = BookDao2.getInstance().getBookmarkPages(downloadInfo.bookId, MyApplication.instance.pushSetting.memberId);
        } else {
            state.bookmarks = new ArrayList<>();
        }

        state.pageCount = bookInfo.pageCount;
        // freePage is capped at pageCount: freePage 50 with pageCount 30 gives 30.
        state.freePageCount = bookInfo.freePage > bookInfo.pageCount ? bookInfo.pageCount : bookInfo.freePage;

        if (state.isTrial) {
            state.readablePageCount = state.freePageCount;
        } else {
            state.readablePageCount = state.pageCount;
        }

        // A saved page outside 1..readablePageCount is reset to 1 and written back. Example: a
        // trial with 10 readable pages and lastPage 25 opens at page 1.
        if (book.lastPage < 1 || book.lastPage > state.readablePageCount) {
            state.currentPage = 1;
            BookDao.getInstance().saveLastReadPage(bookId, 1);
        } else {
            state.currentPage = book.lastPage;
        }

        state.pageWidth = bookInfo.width;
        state.pageHeight = bookInfo.height;
        state.maxZoom = bookInfo.maxZoom;
        state.fileCount = bookInfo.fileCount;
        state.linkColor = bookInfo.linkColor;

        state.linkSettings = BookDao2.getInstance().getBookLinkSettings(downloadInfo.bookId);

        SparseArray<Object> array = BookDao2.getInstance().getBookMenu(downloadInfo.bookId);
        // getBookMenu returns the catalog list at key 0 and the catalog-to-page map at key 1.
        state.catalogs = (ArrayList) array.get(0);
        state.catalogPageMap = (HashMap) array.get(1);
        state.dataPath = CacheFileUtil.getBookDataPathPattern(state.bookId);


        state.hasThumbnails = (bookInfo.thumbnailFlag == 1);
        state.bgColor = bookInfo.bgColor;
        state.textColor = bookInfo.textColor;
        state.pageEffect = bookInfo.pageEffect;
        state.pageMode = bookInfo.pageShowType;

        Point screenSize = DisplayUtil.getRealScreenSize(getWindowManager());

        state.fitsScreen = PageLayoutUtil.fitsPageToScreen(state.pageWidth, state.pageHeight, screenSize);
        // Defaults before the device rules below: no fit-width, double pages allowed, no scroll
        // mode.
        state.fitWidth = false;
        state.allowDoublePage = true;
        state.scrollMode = false;

        // On a pad, double pages are turned off for pageMode 2, or for pageMode 0 when a page does
        // not fit the screen. On a phone, a page that fits uses fit-width only when fitWidthFlag
        // is 1, and a page that does not fit switches to scroll mode.
        if (DisplayUtil.isPad()) {
            if (state.pageMode == 2 || (state.pageMode == 0 && !state.fitsScreen)) {
                state.allowDoublePage = false;
            }
        } else {
            if (state.fitsScreen) {
                if (bookInfo.fitWidthFlag == 1) state.fitWidth = true;
            } else {
                state.scrollMode = true;
            }
        }


        return state;
    }

    /**
     * Ignores broadcasts for another book or ones arriving before any download info; otherwise
     * closes the screen only if the stored download is still incomplete.
     */
    private void finishIfNotDownloaded(int bookId) {
        if (this.bookId != bookId || downloadInfo == null) return;

        DownloadInfo downloadInfo = this.downloadInfo;
        if (!BookManager.getInstance().isBookDownloaded(downloadInfo.bookId, downloadInfo.type)) {
            finishLoading();
        }
    }

    /**
     * Every exit of this screen goes through here. If no viewer was started, the lesson download
     * is queued for retry before the screen finishes.
     */
    protected void finishLoading() {
        if (!viewerStarted) {
            DownloadManager.getInstance().retryLessonAsync(bookId);
        }
        finish();
    }

    class LoadingReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            switch (action) {
                case "action_stop_load_open_book": {
                    // A missing download info closes the screen; otherwise it is stored for later
                    // broadcasts and the saved state before the finish is evaluated.
                    DownloadInfo downloadInfo = (DownloadInfo) intent.getSerializableExtra("KEY_DOWNLOAD_INFO");
                    boolean success = intent.getBooleanExtra("KEY_BOOK_FINISH", false);
                    if (downloadInfo != null) {
                        ViewerLoadingActivity.this.downloadInfo = downloadInfo;
                        onDownloadFinished(downloadInfo, success);
                    } else {
                        finishLoading();
                    }

                }
                break;

                case "action_stop_load_open_book_2": {
                    // Acts only while a first broadcast has left this screen waiting to open, so
                    // a book already opening is not opened twice.
                    if (downloadInfo != null && downloadInfo.openAfterLoad) {
                        DownloadInfo downloadInfo = ViewerLoadingActivity.this.downloadInfo;
                        checkDownloadAndLoad(downloadInfo);
                    }
                }
                break;

                case "action_stop_load_not_open_book": {
                    // A book id of -1 closes any loading screen; a real id closes only the one for
                    // that book.
                    int bookId = intent.getIntExtra("KEY_BOOK_ID", -1);

                    if (bookId == -1) {
                        finishLoading();
                    } else {
                        if (ViewerLoadingActivity.this.bookId == bookId) {
                            finishLoading();
                        }
                    }
                }
                break;

                case "action_stop_load_when_not_open_book": {
                    int bookId = intent.getIntExtra("KEY_BOOK_ID", -1);
                    finishIfNotDownloaded(bookId);
                }
                break;

                case "download_epub_loading_update_progress": {
                    int bookId = intent.getIntExtra("key_download_id", -1);
                    int progress = intent.getIntExtra("key_download_progress", 0);

                    // bookType 1 takes only EPUB progress and bookType 0 only PDF progress;
                    // updateProgress then filters by book id.
                    if (bookType == 1) {
                        updateProgress(bookId, progress);
                    }
                }
                break;

                case "download_pdf_loading_update_progress": {
                    int bookId = intent.getIntExtra("key_download_id", -1);
                    int progress = intent.getIntExtra("key_download_progress", 0);

                    if (bookType == 0) {
                        updateProgress(bookId, progress);
                    }
                }
                break;

                default:
                    break;
            }
        }
    }

    /**
     * Marks the viewer as started before launching it, so the finishLoading that follows skips the
     * retry. A null intent launches nothing but still sets these flags.
     */
    private void startViewer(int type, Intent intent) {
        MyApplication.instance.isSyncing = true;
        MyApplication.instance.currentBookId = bookId;//记录最后阅读图书的bookID

        MyApplication.instance.pendingBookId = -1;

        viewerStarted = true;

        if (intent != null) {
            startActivity(intent);
        }
    }

    /**
     * Runs the database and file work off the main thread. The normal path and an exception both
     * end in finishLoading; the early returns for a destroyed screen or an unreadable PDF end the
     * thread without it.
     */
    class LoadBookThread extends Thread {
        private DownloadInfo downloadInfo;

        public LoadBookThread(DownloadInfo downloadInfo) {
            this.downloadInfo = downloadInfo;
        }

        /**
         * needsSinglePage decides between a limited preview of course.freePages items and all
         * lessonCount lessons. A currentNo outside 1..playableCount is reset to 1; for example,
         * freePages 3 with currentNo 5 starts at 1. openTime here is in milliseconds, unlike the
         * seconds used in fillViewerParams.
         */
        private void fillCourseParams(final Book book, Course course, MediaState state) {
            boolean useSinglePage = PageLayoutUtil.needsSinglePage(book.payStatus, book.chargeType);
            if (useSinglePage) {
                state.limitedPreview = true;
                state.playableCount = course.freePages;
            } else {
                state.limitedPreview = false;
                state.playableCount = course.lessonCount;
            }

            if (course.currentNo < 1 || course.currentNo > state.playableCount) {
                course.currentNo = 1;
            }

            state.openTime = System.currentTimeMillis();
            state.companyIdentifier = book.companyIdentifier;
        }

        @Override
        public void run() {
            // initSdks runs on this worker thread before any loading.
            MyApplication.instance.initSdks();

            try {
                Book book = BookDao.getInstance().getBookWithPay(bookId);
                Series series = null;
                if (MyApplication.instance.appInfo.appType == 4) {
                    // For appType 4 the series is the first one of the first item in the channels
                    // at location 5; an empty list throws, which is logged below and ends in
                    // finishLoading.
                    series = ((BookItem) BookDao.getInstance().getChannelsByLocation(5).get(0)).seriesList.get(0);
                }

                if (destroyed) return;

                BookState pdfState = null;
                EpubState epubState = null;
                Course course = null;
                boolean isCourse = StateChecks.isTypeTwoToFour(downloadInfo.type);
                Intent intent = null;

                if (downloadInfo.type == 0) {
                    pdfState = buildPdfState(book, series, downloadInfo);

                    // No readable pages: return without opening and without finishLoading.
                    if (pdfState.readablePageCount == 0) return;

                    intent = new Intent(ViewerLoadingActivity.this, BookActivity.class);
                    intent.putExtra("KEY_PDF_STATE_DATA", pdfState);
                } else if (downloadInfo.type == 1) {
                    epubState = buildEpubState(book, series, downloadInfo);
                    intent = new Intent(ViewerLoadingActivity.this, EpubActivity.class);
                    intent.putExtra("KEY_EPUB_STATE_DATA", epubState);
                } else if (isCourse) {
                    course = BookDao2.getInstance().getCourseInfo(downloadInfo.bookId);
                    // A course without lessons shows a message and closes; finishLoading is called
                    // here because the return skips the one at the end.
                    if (course.lessons == null || course.lessons.isEmpty()) {
                        showToast(R.string.sts_14021);
                        finishLoading();
                        return;
                    }

                    MediaState state = new MediaState();
                    fillCourseParams(book, course, state);
                    if (downloadInfo.type == 2) {
                        intent = new Intent(ViewerLoadingActivity.this, ContentAudioActivity.class);
                    } else if (downloadInfo.type == 3) {
                        intent = new Intent(ViewerLoadingActivity.this, ContentVideoActivity.class);
                    } else if (downloadInfo.type == 4) {
                        intent = new Intent(ViewerLoadingActivity.this, MultimediaActivity.class);
                        // Only the multimedia viewer receives the lesson id from the launching
                        // intent.
                        intent.putExtra("PLAY_LESSON_ID", lessonId);
                    }
                    CourseViewHelper.putCourseExtras(intent, book, course, state, series);
                }

                if (destroyed) return;

                // Only a PDF opened as bookType 0 is recorded as read, with the page and open time
                // from its state.
                if (bookType == 0 && pdfState != null) {

                    ShareStatistics.recordRead(true, bookId, pdfState.book.type, pdfState.currentPage, pdfState.openTime, pdfState.isPurchased);
                }

                // Records the opened media for the viewer; -1 stands for no course.
                if (course == null) {
                    BookManager.getInstance().setMediaIds(book.id, -1, downloadInfo.type);
                } else {
                    BookManager.getInstance().setMediaIds(book.id, course.id, downloadInfo.type);
                }

                startViewer(downloadInfo.type, intent);

                // Cleared after launching so a later action_stop_load_open_book_2 broadcast does
                // not open the book again.
                downloadInfo.openAfterLoad = false;
            } catch (Exception e) {
                ErrorLogger.log(e);
            }

            finishLoading();
        }
    }

    /**
     * Posts to the main thread because it is called from LoadBookThread.
     */
    private void showToast(final int resId) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(ViewerLoadingActivity.this, resId, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Builds the state handed to EpubActivity from the book info, the member's bookmarks and read
     * record, the reader preferences and the file paths in the cache.
     */
    private EpubState buildEpubState(Book book, Series series, DownloadInfo downloadInfo) throws net.lingala.zip4j.exception.ZipException, IOException, CloneNotSupportedException, SQLException {
        EpubState state = new EpubState();

        PdfBookInfo bookInfo = fillViewerParams(state, book, series, downloadInfo);
        if (MyApplication.instance.pushSetting != null) {
            state.bookmarks = BookDao2.getInstance().getEpubBookmarks(downloadInfo.bookId, MyApplication.instance.pushSetting.memberId);
        } else {
            state.bookmarks = new ArrayList<>();
        }
        float offset = 0;
        if (MyApplication.instance.pushSetting != null) {
            Object[] objects =
                    BookDao2.getInstance().getEpubReadRecord(downloadInfo.bookId, MyApplication.instance.pushSetting.memberId);

            // The second element of the read record is the offset within the saved page; without
            // pushSetting it stays 0.
            offset = (float) objects[1];
        }

        state.currentPage = book.lastPage;
        state.pageOffset = offset;
        // A page below 1 is reset to 1 together with its offset, and written back.
        if (state.currentPage < 1) {
            state.currentPage = 1;
            state.pageOffset = 0;
            BookDao.getInstance().saveLastReadPage(bookId, 1);
        }

        state.freePageCount = bookInfo.freePage;
        state.brightness = EpubPrefs.getBrightness();
        state.fontSize = EpubPrefs.getFontSize();

        state.pageColor = EpubPrefs.getPageColor();
        // A black page gets the lighter grey text colour; any other page gets the darker one.
        if ("#000000".equals(state.pageColor)) {
            state.textColor = "#666666";
        } else {
            state.textColor = "#333333";
        }
        // A trial opens the free-part file, whose name is derived from the identifier and the free
        // page count. A full read opens the merged file of the book's directory (bigPdfUrl).
        if (state.isTrial) {
            File hashedDir = CacheFileUtil.getHashedFile(downloadInfo.bookId, bookInfo.fileUrl);
            String filename = CacheFileUtil.getHashedNameWithSuffix(book.identifier, String.valueOf(bookInfo.freePage), "");
            File epubFile = new File(hashedDir.getAbsolutePath(), filename);
            state.bookPath = epubFile.getAbsolutePath();
        } else {
            File mergedFile = CacheFileUtil.getEpubMergeFile(bookInfo.bookId, bookInfo.bigPdfUrl);
            state.bookPath = mergedFile.getAbsolutePath();
        }

        // Unpacks the epubBook bundle into the book directory when missing, before readerPath is
        // built inside that folder.
        StatFileHelper.unzipIfMissing(CacheFileUtil.getBookDir().getAbsolutePath(), "epubBook");
        state.readerPath = CacheFileUtil.getBookDir().getAbsolutePath()
                + File.separator
                + "epubBook"
                + File.separator + state.readerFileName;

        DisplayMetrics dm = DisplayUtil.getDisplayMetrics2();
        int w = dm.widthPixels;
        int h = dm.heightPixels;

        if (state.landscape) {
            state.viewWidth = w;
            state.viewHeight = h;
        } else {
            state.viewWidth = w;
            state.viewHeight = h;
        }

        // Dimensions come back in pixels and are truncated to int.
        state.borderTopBottom = (int) getResources().getDimension(R.dimen.epub_page_border_top_bottom);
        state.borderLeftRight = (int) getResources().getDimension(R.dimen.epub_page_border_left_right);

        state.init();

        // Overrides the values set in fillViewerParams: an EPUB always turns pages and never
        // zooms.
        state.pageTurnEnabled = true;
        state.zoomEnabled = false;

        return state;
    }


    private void bindViews() {
        progressBar = (BookDownloadProgressBar) findViewById(R.id.progress_loading);
        progressText = (TextView) findViewById(R.id.tv_progress);
    }

    /**
     * Applies only when this screen has a book and the broadcast is for it; the text reads, for
     * example, 42% for progress 42.
     */
    private void updateProgress(int bookId, int progress) {
        if (this.bookId != -1 && this.bookId == bookId) {
            downloadProgress = progress;

            if (progressText != null) {
                progressText.setText(String.format("%d%%", progress));
            }

            if (progressBar != null) {
                progressBar.setProgress(progress);
            }
        }
    }

    /**
     * Shows 100 for a finished PDF or EPUB. Type 1 opens as soon as it is downloaded; other types
     * also need the sync, meaning either isSyncRequired is false or the broadcast reported
     * success. Example: downloaded, sync required and success false sets openAfterLoad and waits
     * for action_stop_load_open_book_2.
     */
    private void onDownloadFinished(DownloadInfo downloadInfo, boolean success) {
        boolean downloadFinished = BookManager.getInstance().isBookDownloaded(downloadInfo.bookId, downloadInfo.type);

        if (downloadFinished && (downloadInfo.type == 0 || downloadInfo.type == 1)) {
            updateProgress(downloadInfo.bookId, 100);
        }

        // epub 相关操作不需要同步
        if (downloadInfo.type == 1) {
            startLoadDelayed(downloadFinished, downloadInfo);
        } else {
            boolean networkAvailable = !NetworkApi.isSyncRequired();

            boolean syncFinished = networkAvailable || success;
            startLoadDelayed(downloadFinished && syncFinished, downloadInfo);
        }
    }

    /**
     * Called for action_stop_load_open_book_2: opens the book if downloaded, otherwise closes the
     * screen, and returns whether it was downloaded.
     */
    private boolean checkDownloadAndLoad(DownloadInfo downloadInfo) {
        boolean downloadFinished = BookManager.getInstance().isBookDownloaded(downloadInfo.bookId, downloadInfo.type);
        if (downloadFinished && (downloadInfo.type == 0 || downloadInfo.type == 1)) {
            updateProgress(downloadInfo.bookId, 100);
        }

        if (downloadFinished) {
            startLoadDelayed(true, downloadInfo);
        } else {
            finishLoading();
        }

        return downloadFinished;
    }

    /**
     * A finished load is started 300 ms later through the main-thread handler; an unfinished one
     * only sets openAfterLoad so the second open broadcast can retry.
     */
    private void startLoadDelayed(boolean downloadFinished, final DownloadInfo downloadInfo) {
        if (downloadFinished) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    new LoadBookThread(downloadInfo).start();
                }
            }, 300);
        } else {
            downloadInfo.openAfterLoad = true;
        }
    }

    /**
     * Colours the bar and, after recreation, shows the saved progress; bookId is already read from
     * the intent by then, so updateProgress accepts it.
     */
    private void initProgressViews(Bundle savedInstanceState) {
        if (progressBar != null) {
            Resources res = getResources();
            progressBar.setBgProgressColor(res.getColor(R.color.progress_bar_bg_viewer_loading));
            progressBar.setProgressColor(res.getColor(R.color.text_viewer_loading));
            progressBar.setDefProgress(0);
        }

        if (savedInstanceState != null) {
            int progress = savedInstanceState.getInt("KEY_DOWNLOAD_PROGRESS", 0);
            updateProgress(bookId, progress);
        }
    }

    private void restoreState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // Restored so that a recreated screen does not cancel the download of a viewer it
            // already launched, and still opens the book that it waits for.
            viewerStarted = savedInstanceState.getBoolean("KEY_VIEWER_START", false);
            downloadInfo = (DownloadInfo) savedInstanceState.getSerializable("KEY_DOWNLOAD_INFO");
        }

        // A recreated instance starts as not destroyed; the flag is only set in onDestroy.
        destroyed = false;
    }

    /**
     * Subscribes to the four stop actions and the two progress actions handled by LoadingReceiver;
     * unregistered in onDestroy.
     */
    private void registerStopReceiver() {
        receiver = new LoadingReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("action_stop_load_open_book");
        filter.addAction("action_stop_load_open_book_2");
        filter.addAction("action_stop_load_not_open_book");
        filter.addAction("action_stop_load_when_not_open_book");
        filter.addAction("download_epub_loading_update_progress");
        filter.addAction("download_pdf_loading_update_progress");
        BroadcastUtil.registerReceiver(receiver, filter);
    }

    ///////////////////////////////////////////////////////////////////////////
    // life cycle
    ///////////////////////////////////////////////////////////////////////////

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Locked to portrait on phones before the layout is set.
        ScreenUtils.setPortraitIfPhone(this);

        handler = new Handler();

        Intent intent = getIntent();

        bookId = intent.getIntExtra("KEY_BOOK_ID", -1);
        lessonId = intent.getIntExtra("KEY_BOOK_LESSON_ID", -1);
        bookType = intent.getIntExtra("KEY_BOOK_TYPE", -1);

        // Course types use the course layout, which has no progress views, so bindViews and
        // initProgressViews are skipped for them.
        boolean isCourse = StateChecks.isTypeTwoToFour(bookType);
        if (isCourse) {
            setContentView(R.layout.viewer_activity_loading_course);
        } else {
            setContentView(R.layout.viewer_activity_loading_book);
        }

        restoreState(savedInstanceState);

        if (!isCourse) {
            bindViews();
            initProgressViews(savedInstanceState);
        }

        // Without a book id there is nothing to wait for, so the screen closes and no receiver is
        // registered.
        if (bookId == -1) {
            finishLoading();
        } else {
            registerStopReceiver();

            if (savedInstanceState == null) {
                // The book position sync is requested only on a fresh start, not when the screen
                // is recreated.
                BookManager.getInstance().syncBookPosition(bookId, bookType);
            }
        }
    }

    @Override
    protected void onDestroy() {
        BroadcastUtil.unregisterReceiver(receiver);
        // Stops a running LoadBookThread at its next check.
        destroyed = true;
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // isLoadingActive is true only while this screen is resumed.
        MyApplication.instance.isLoadingActive = false;
        super.onPause();
    }

    @Override
    protected void onResume() {
        MyApplication.instance.isLoadingActive = true;
        super.onResume();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Read back by restoreState and initProgressViews after recreation.
        outState.putBoolean("KEY_VIEWER_START", viewerStarted);
        outState.putInt("KEY_DOWNLOAD_PROGRESS", downloadProgress);
        outState.putSerializable("KEY_DOWNLOAD_INFO", downloadInfo);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
}
