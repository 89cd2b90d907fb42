/*
 * Coordinates a reader's book lifecycle from a lazily created singleton: opening the loading
 * screen, checking by book type whether the needed files are on disk, queueing download work
 * through DownloadManager, and saving reading records and bookmarks through BookDao2. Most disk
 * and database work is posted to MyApplication's cachedExecutor, so callers return before it
 * finishes. Most operations do nothing when MyApplication's pushSetting is null, because the
 * member id comes from it. The fields openBookId, multimediaId and mediaType are set by
 * setMediaIds and read by closeBook. closeBook then resets them to -1 so a second call does
 * nothing. saveLastAccess stores the book that reopenRecentBook later restarts.
 */
package com.bravano.vvportal.control;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.TextUtils;
import android.widget.Toast;

import com.ecnup.aAyu8S3.R;
import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.api.NetworkApi;
import com.bravano.vvportal.bookshelf.ShelfTasks;
import com.bravano.vvportal.bookshelf.query.BookDao;
import com.bravano.vvportal.bookshelf.query.BookDao2;
import com.bravano.vvportal.broadcast.BroadcastUtil;
import com.bravano.vvportal.broadcast.CacheFileUtil;
import com.bravano.vvportal.export.AppPrefs;
import com.bravano.vvportal.export.StateChecks;
import com.bravano.vvportal.export.StatFileHelper;
import com.bravano.vvportal.download.DownloadManager;
import com.bravano.vvportal.logs.ErrorLogger;
import com.bravano.vvportal.entity.Book;
import com.bravano.vvportal.entity.PageSize;
import com.bravano.vvportal.entity.Series;
import com.bravano.vvportal.entity.ShelfItem;
import com.bravano.vvportal.viewer.activity.ViewerLoadingActivity;
import com.bravano.vvportal.viewer.course.LessonAudioPlayService;
import com.bravano.vvportal.viewer.epub.model.EpubChapter;
import com.bravano.vvportal.viewer.epub.model.EpubLocation;
import com.bravano.vvportal.viewer.epub.layout.EpubPagination;
import com.bravano.vvportal.viewer.multimedia.MultimediaService;
import com.bravano.vvportal.viewer.pdf.bitmap.PageLayoutUtil;
import com.bravano.vvportal.viewer.pdf.data.model.PdfBookInfo;
import com.bravano.vvportal.viewer.pdf.data.model.DownloadInfo;
import com.bravano.vvportal.viewer.pdf.data.model.LessonTask;
import com.bravano.vvportal.viewer.pdf.mediacontroll.controller.PDFMediaService;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * 图书管理的逻辑类
 */
public class BookManager {


    /**
     * Private so the only instance is the one built by InstanceHolder.
     */
    private BookManager() {
    }

    /**
     * INSTANCE is created when InstanceHolder is first loaded, on the first call here; the JVM's
     * class initialization makes that creation happen once even across threads.
     */
    public static BookManager getInstance() {
        return InstanceHolder.INSTANCE;
    }

    private static class InstanceHolder {
        private static final BookManager INSTANCE = new BookManager();
    }

    /**
     * 打开阅读器<br>
     * 1. 设置下intent的信息<br>
     * 2. 启动阅读器<br>
     * 3. 添加去书架，如果需要<br>
     *
     * @param activity   入口Activity
     * @param bookId     图书id
     * @param addToShelf 是否同时开启添加到书架任务
     * @param intent     插入intent
     */
    private void openBook(Activity activity, int bookId, boolean addToShelf, int companyId, String companyIdentifier, String identifier, int type, Intent intent) {
        //put book information to send to ViewerLoadingActivity
        intent.putExtra("KEY_BOOK_ID", bookId);
        // Uses the same extra keys as startViewer, so both entry paths give the loading activity
        // the book id and type.
        intent.putExtra("KEY_BOOK_TYPE",type);
        // The viewer is started before the shelf task is scheduled. The shelf add does not wait
        // for the viewer or depend on its result.
        activity.startActivity(intent);

        if (addToShelf) {
            // pushSetting is dereferenced without a null check here; both public callers only
            // reach openBook after confirming pushSetting is non-null.
            ShelfTasks.addToShelfAsync(MyApplication.instance.pushSetting.memberId, bookId, 1, companyId, companyIdentifier, identifier, null);
        }
    }

    private void saveBooks(ArrayList<Book> bookList) {
        // Hands the whole list to DownloadManager for the current member; nothing happens when no
        // member setting is loaded.
        if (MyApplication.instance.pushSetting != null) DownloadManager.getInstance().replaceDownloads(bookList, MyApplication.instance.pushSetting.memberId);
    }

    /**
     * With check true the result only says whether a cover url is stored. With check false a
     * stored url must also have its hashed cache file on disk. A null or empty url falls through
     * and returns true.
     */
    private boolean isFileReady(int bookId, boolean check) throws SQLException {
        String url = BookDao2.getInstance().getCourseCoverUrl(bookId);
        if (check) {
            return url != null;
        } else {
            if (!TextUtils.isEmpty(url)) {
                File file = CacheFileUtil.getHashedFile(bookId, url);
                return file != null && file.exists();
            }
        }
        return true;
    }

    /**
     * Returns true only when pushSetting exists and the loading activity was started;
     * reopenRecentBook passes this value on as its own result.
     */
    private boolean startViewer(Activity activity, int bookId, int type) {
        boolean looking = false;
        if (MyApplication.instance.pushSetting != null) {
            looking = true;

            Intent intent = new Intent(activity, ViewerLoadingActivity.class);
            intent.putExtra("KEY_BOOK_ID", bookId);
            intent.putExtra("KEY_BOOK_TYPE",type);
            activity.startActivity(intent);
        }

        return looking;
    }

    /**
     * pushSetting is checked when the task runs, not when it is posted, so a member change in
     * between is seen by the task.
     */
    private void saveBooksAsync(final ArrayList<Book> bookList) {
        MyApplication.instance.cachedExecutor.execute(new Runnable() {
            @Override
            public void run() {
                if (MyApplication.instance.pushSetting == null) {
                    return;
                }
                DownloadManager downloadManager = DownloadManager.getInstance();
                try {
                    downloadManager.addDownloads(bookList);
                } catch (Exception e) {
                    ErrorLogger.log(e);
                    // If addDownloads throws for any reason, the error is logged and the same list
                    // is sent through replaceDownloads for the current member instead.
                    downloadManager.replaceDownloads(bookList, MyApplication.instance.pushSetting.memberId);
                }
            }
        });
    }

    /**
     * Cancels the book's download task for the current member; skipped without a member setting.
     */
    private void removeBook(int bookId) {
        if (MyApplication.instance.pushSetting != null) DownloadManager.getInstance().cancelTask(bookId, MyApplication.instance.pushSetting.memberId);
    }

    /**
     * Type 1 means item.item is a single book. Any other type casts item.item to Series and
     * removes each book's cache dir. One try surrounds the loop, so an exception ends the loop
     * after one log entry.
     */
    private void deleteBookFiles(ShelfItem item) {
        try {
            if (item.type == 1) {
                StatFileHelper.removeCacheDirById(item.item.id);
            } else {
                ArrayList<Book> bookList = ((Series) item.item).books;
                for (int i = 0; i < bookList.size(); i ++) {
                    StatFileHelper.removeCacheDirById(bookList.get(i).id);
                }
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    /**
     * True only when page 1 is cached and merge files exist for pages 1 to min(limit, 3). For
     * example pageCount 10 checks pages 1 to 3; a single-page book with freePage 2 checks pages 1
     * and 2. If limit is 0 the loop is skipped and only page 1 decides.
     */
    private boolean isPdfComplete(int bookId) throws SQLException {
        // 是否检查过第一页
        boolean iCom = PageLayoutUtil.isPageCached(bookId, 1);
        boolean pCom = false;

        int checkLimit = 3;
        // 是否检查过之后的jude文件
        PdfBookInfo bookInfo = BookDao2.getInstance().getBookInfo(bookId);
        Book book = BookDao.getInstance().getBook(bookId);
        // A missing bookInfo or book leaves pCom false, so the method returns false.
        if (bookInfo != null && book != null) {
            int limit = 0;
            if (PageLayoutUtil.needsSinglePage(book.payStatus, book.chargeType)) {
                limit = bookInfo.freePage;
            } else {
                limit = bookInfo.pageCount;
            }

            // At most checkLimit pages are checked, keeping the disk probe short for long books.
            if (limit > checkLimit) {
                limit = checkLimit;
            }
            pCom = true;
            for (int i = 1; i <= limit; i ++) {
                File file = CacheFileUtil.getMergeFile(bookInfo.bookId, i, bookInfo.bigPdfUrl);
                if (!file.exists()) {
                    pCom = false;
                    break;
                }
            }
        }
        return iCom && pCom;
    }

    /**
     * Reads the book row and reuses needsSinglePage on its pay status and charge type. Exceptions
     * thrown here reach checkBookReady, which logs them and returns false.
     */
    private boolean isPdfBook(int bookId) throws SQLException {
        Book book = BookDao.getInstance().getBook(bookId);
        return PageLayoutUtil.needsSinglePage(book.payStatus, book.chargeType);
    }

    /**
     * PDF books look for a file named from identifier and freePage inside the hashed download
     * directory. Other books look for the merged file built from the big PDF url.
     */
    private boolean isBookFileExists(int bookId) throws SQLException {
        boolean exists = false;
        File downloadFile;
        if (isPdfBook(bookId)) {
            PdfBookInfo bookInfo = BookDao2.getInstance().getBookInfo(bookId);
            Book book = BookDao.getInstance().getBook(bookId);
            // Without both rows the file name cannot be built, so the book counts as absent.
            if (bookInfo == null || book == null) {
                return false;
            }

            File bookFileDir = CacheFileUtil.getHashedFile(bookId, bookInfo.fileUrl);
            // The empty third argument gives the hashed name no suffix.
            String fileName = CacheFileUtil.getHashedNameWithSuffix(book.identifier, String.valueOf(bookInfo.freePage), "");
            downloadFile = new File(bookFileDir.getAbsolutePath(), fileName);
        } else {
            // Non-PDF books look up the merged file by the big PDF url stored for the book.
            downloadFile = CacheFileUtil.getEpubMergeFile(bookId, BookDao2.getInstance().getBigPdfUrl(bookId));
        }
        if (downloadFile != null && downloadFile.exists()) {
            exists = true;
        }
        return exists;
    }

    /**
     * Scales every hotspot rectangle from thumbnail coordinates to the bitmap and draws it as a
     * translucent fill. Keys found in queueSet are red and the rest yellow. The same bitmap is
     * drawn on and returned, and Android's Canvas needs a mutable bitmap. For example a bitmap 800
     * wide and a thumbnail 200 wide give proportion 4, so a left edge of 10 becomes 40.
     */
    public Bitmap drawPageMarks(Bitmap bmp, RectF thumbSize, HashMap<Integer, RectF> hotspotMap, ArrayList<Integer> queueSet) {
        float smallWidth = thumbSize.width();
        // bmp.getWidth() is an int divided by a float, so the ratio keeps its fraction. The width
        // ratio is also used for the vertical edges.
        double proportion = bmp.getWidth() / smallWidth;

        Canvas canvas = new Canvas(bmp);
        Paint paint = new Paint();

        for (Map.Entry<Integer, RectF> entry : hotspotMap.entrySet()) {
            RectF pRectf = entry.getValue();
            if (queueSet != null && queueSet.contains(entry.getKey())) {
                paint.setColor(Color.RED);
            } else {
                paint.setColor(Color.YELLOW);
            }
            // Set after setColor because setColor also replaces the alpha. 138 of 255 leaves the
            // page visible under the mark.
            paint.setAlpha(138);

            // Each edge is scaled and then truncated to whole pixels.
            int left = (int) (pRectf.left * proportion);
            int top = (int) (pRectf.top * proportion);
            int right = (int) (pRectf.right * proportion);
            int bottom = (int) (pRectf.bottom * proportion);

            canvas.drawRect(left, top, right, bottom, paint);
        }
        return bmp;
    }

    /**
     * Returns null when no member setting is loaded. Returns PageSize(0, 0) when the member has no
     * download record for the book. Otherwise returns the record's status and progress.
     */
    public PageSize getPageSize(int bookId) throws SQLException {
        PageSize pageSize = null;
        if (MyApplication.instance.pushSetting != null) {
            DownloadInfo downloadInfo = BookDao2.getInstance().getDownloadInfoByMember(bookId, MyApplication.instance.pushSetting.memberId);
            if (downloadInfo != null) {
                pageSize = new PageSize(downloadInfo.status, downloadInfo.progress);
            } else {
                pageSize = new PageSize(0, 0);
            }
        }
        return pageSize;
    }

    /**
     * Asks DownloadManager to reload the task on the executor with the last two flags false and
     * true; syncBookStatus uses the opposite pair.
     */
    public void syncBookPosition(final int bookId, final int type) {
        MyApplication.instance.cachedExecutor.execute(new Runnable() {
            @Override
            public void run() {
                if (MyApplication.instance.pushSetting != null) DownloadManager.getInstance().reloadTask(bookId, type, MyApplication.instance.pushSetting.memberId, false, true);
            }
        });
    }

    /**
     * -1 means no id; closeBook relies on this.
     */
    public void setMediaIds(int bookId, int multimediaId, int mediaType) {
        // Values stay until closeBook consumes them or another call replaces them.
        this.openBookId = bookId;
        this.multimediaId = multimediaId;
        this.mediaType = mediaType;
    }

    public void saveReadingProgress(final int bookId, final int memberId, final int sectionNo,
            final float position, final long time) {
        // The old epub record is deleted before the new section and position are written.
        MyApplication.instance.cachedExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Both calls share one try, so a failure in the delete skips the save.
                    BookDao2.getInstance().deleteEpubReadRecord(bookId, memberId);
                    BookDao2.getInstance().saveEpubReadRecord(bookId, memberId, sectionNo, position,
                            time);
                } catch (SQLException e) {
                    ErrorLogger.log(e);
                }
            }
        });
    }

    /**
     * Package-private. The old lesson record is deleted, the new offset and time are saved, and
     * then the shelf entry gets pageNo. An SQLException at any step skips the steps after it.
     */
    void saveProgressAndRecord(final int bookId, final int memberId, final int lessonNo,
            final int read_offset, final long read_time, final int pageNo) {
        MyApplication.instance.cachedExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    BookDao2.getInstance().deleteCourseReadRecord(bookId, memberId, lessonNo);
                    BookDao2.getInstance().saveCourseReadRecord(bookId, memberId, lessonNo,
                            read_offset, read_time);
                    ShelfTasks.updateShelfBook(bookId, pageNo);
                } catch (SQLException e) {
                    ErrorLogger.log(e);
                }
            }
        });
    }

    public void syncAnnotations(final int bookId, final int openPage, final boolean isSinglePage,
            final int pageCount, final int type, final boolean downloadAll) {
        MyApplication.instance.cachedExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // The four lists come back in a fixed order: current pages, pages after, pages
                    // before, and already cached pages.
                    ArrayList<ArrayList<Integer>> pageLists = PageLayoutUtil.groupPagesByPosition(
                            bookId, openPage, isSinglePage, pageCount);
                    ArrayList<Integer> currentPages = pageLists.get(0);
                    ArrayList<Integer> pagesAfter = pageLists.get(1);
                    ArrayList<Integer> pagesBefore = pageLists.get(2);
                    ArrayList<Integer> cachedPages = pageLists.get(3);

                    // Only the cached pages are used to look up jump files still to be fetched.
                    ArrayList<LessonTask> fileList = BookDao2.getInstance().getPdfJumpFiles(bookId,
                            cachedPages);

                    // A batch is queued only when at least one page or file is pending. Four empty
                    // lists queue nothing.
                    int count = currentPages.size() + pagesAfter.size() + pagesBefore.size()
                            + fileList.size();
                    if (count > 0) {
                        DownloadManager.getInstance().queueBatch(bookId, type, downloadAll,
                                currentPages, pagesAfter, pagesBefore, fileList);
                    }
                } catch (Exception e) {
                    ErrorLogger.log(e);
                }
            }
        });
    }

    /**
     * Does nothing without a member setting; otherwise opens the viewer with no starting lesson.
     */
    public void openBookDefault(Activity activity, int bookId, boolean addToShelf, int companyId, String companyIdentifier, String identifier, int type) {
        if (MyApplication.instance.pushSetting != null) {
            Intent intent = new Intent(activity, ViewerLoadingActivity.class);
            openBook(activity, bookId, addToShelf, companyId, companyIdentifier, identifier, type, intent);
        }
    }

    public void openBookAtLesson(Activity activity, int bookId, boolean addToShelf, int companyId, String companyIdentifier, String identifier, int type, int lessonId) {
        if (MyApplication.instance.pushSetting != null) {
            Intent intent = new Intent(activity, ViewerLoadingActivity.class);
            // The only difference from openBookDefault is this lesson id extra.
            intent.putExtra("KEY_BOOK_LESSON_ID", lessonId);
            openBook(activity, bookId, addToShelf, companyId, companyIdentifier, identifier, type, intent);
        }
    }

    /**
     * Type 1 removes one book's database rows. Other types remove them for every book in the
     * series. One try surrounds the loop, so an exception ends it after logging.
     */
    public void deleteBookData(ShelfItem item) {
        if (item.type == 1) {
            try {
                BookDao2.getInstance().removeBookData(item.item.id);
            } catch (Exception e) {
                ErrorLogger.log(e);
            }
        } else {
            try {
                ArrayList<Book> bookList = ((Series) item.item).books;
                for (Book b : bookList) {
                    BookDao2.getInstance().removeBookData(b.id);
                }
            } catch (Exception e) {
                ErrorLogger.log(e);
            }
        }
    }

    /**
     * With lock true, file removal is serialized with any other block synchronized on
     * DownloadManager's lock object. With false the files are removed without taking that lock.
     */
    public void deleteBookWithLock(ShelfItem item, boolean lock) {
        if (lock) {
            synchronized (DownloadManager.getInstance().lock) {
                deleteBookFiles(item);
            }
        } else {
            deleteBookFiles(item);
        }
    }

    /**
     * Deletes the member's bookmarks on this page of the chapter; the reader calls it when a
     * bookmark is removed. The reading place is saved by saveReadingProgress.
     *
     * @param location 当前章节及页码的实体类
     * @param bookId   bookId
     * @param memberId memberId
     */
    public void saveEpubLocation(final EpubLocation location, final int bookId, final int memberId) {
        MyApplication.instance.cachedExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    BookDao2.getInstance().deleteEpubBookmarks(bookId, location, memberId);
                } catch (SQLException e) {
                    ErrorLogger.log(e);
                }
            }
        });
    }

    /**
     * 删除临时文件(主要是存储缓存数据)
     *
     * @param destPath 缓存文件夹父路径
     */
    public void deleteCacheFile(final String destPath) {
        // The recursive delete runs on the executor, and any failure is only logged.
        MyApplication.instance.cachedExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    File cacheFile = new File(destPath);
                    CacheFileUtil.deleteRecursively(cacheFile);
                } catch (Exception e) {
                    ErrorLogger.log(e);
                }
            }
        });
    }

    /**
     * 更新条目的页面位置并保存在数据库中
     *
     * @param bookmarks      书签数组
     * @param offset         条目在数组中的位置
     * @param pageIndex      当前显示页面
     * @param pagination     分页管理类
     * @param bookId
     * @param memberId
     */
    public void updateEpubChapter(final ArrayList<EpubChapter> bookmarks, final int offset,
            final int pageIndex, final EpubPagination pagination, final int bookId,
            final int memberId) {
        MyApplication.instance.cachedExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // The element from the caller's list is changed on the worker thread: its
                    // percent is overwritten with the pagination position of pageIndex and then
                    // saved.
                    EpubChapter entity = bookmarks.get(offset);
                    if (entity != null) {
                        int position = pagination.getPagePosition(pageIndex);
                        entity.percent = position;
                        BookDao2.getInstance().saveEpubBookmark(bookId, entity, memberId);
                    }
                } catch (SQLException e) {
                    ErrorLogger.log(e);
                }
            }
        });
    }

    /**
     * Picks a check by bt. 0 is the PDF page check, 1 the book file check, 2 and 4 the cover
     * check, and 3 always returns true. Any other value, or any exception, gives false.
     */
    public boolean checkBookReady(int bookId, int bt, boolean checkAll) {
        try {
            if (bt == 0) {
                return isPdfComplete(bookId);
            } else if (bt == 1) {
                return isBookFileExists(bookId);
            } else if (bt == 2) {
                return isFileReady(bookId, checkAll);
            } else if (bt == 3) {
                return true;
            } else if (bt == 4) {
                return isFileReady(bookId, checkAll);
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
        return false;
    }

    /**
     * The saved array holds book id, book type and the save time in seconds. The book is reopened
     * only when neither id nor type is -1 and the save is under 86400 seconds old. For example
     * saved at 1000 and now 87000 gives 86000, so it reopens; now 88000 gives 87000, so it does
     * not.
     */
    public boolean reopenRecentBook(Activity activity) {
        boolean reopen = false;
        int[] arr = AppPrefs.getBookBackground();
        if (arr != null) {
            int bookId = arr[0];
            int bookType = arr[1];
            int open_ts = arr[2];

            if (bookId != -1 && bookType != -1) {
                // Seconds as an int, the same unit saveLastAccess stores.
                int current_ts = (int) (System.currentTimeMillis() / 1000);
                // 一天之内打开过的书籍才重新打开
                if (current_ts - open_ts < 86400) {
                    reopen = startViewer(activity, bookId, bookType);
                }
            }
        }
        return reopen;
    }

    // close book
    private int openBookId;
    private int multimediaId;
    private int mediaType;

    /**
     * 阅读器页面阅读结束
     * 关闭书籍
     * 停止后台下载任务
     */
    public void closeBook() {
        // Cleanup runs when either id is set. Branches whose mediaType StateChecks.isTypeTwoToFour
        // accepts retry the lesson and clear the media cache. Type 4 stops MultimediaService and
        // type 2 stops LessonAudioPlayService. Type 1 releases the EpubPagination singleton. Any
        // other type stops PDFMediaService and retries openBookId.
        if (multimediaId != -1 || openBookId != -1) {
            if (StateChecks.isTypeTwoToFour(mediaType)) {
                if (multimediaId != -1) DownloadManager.getInstance().retryLessonAsync(multimediaId);
                if (openBookId != -1) BookManager.getInstance().clearBookCache(openBookId);
                if (mediaType == 4)
                    MyApplication.instance.stopService(new Intent(MyApplication.instance, MultimediaService.class));
                else if (mediaType == 2)
                    MyApplication.instance.stopService(new Intent(MyApplication.instance, LessonAudioPlayService.class));
            } else if (mediaType == 1) {
                EpubPagination.getInstance().release();
            } else {
                MyApplication.instance.stopService(new Intent(MyApplication.instance, PDFMediaService.class));
                DownloadManager.getInstance().retryLessonAsync(openBookId);
            }
            // Every branch then clears the app cache dir, resets application flags and broadcasts
            // a cancel to data tasks.
            BookManager.getInstance().deleteCacheFile(MyApplication.instance.getCacheDir().getAbsolutePath());
            MyApplication.instance.resetFlags();
            BroadcastUtil.sendCancelDataFragTask();
            // Stores -1 as the book and type, so reopenRecentBook no longer restarts this book.
            saveLastAccess(-1, -1);
            // Resetting to -1 makes a repeated closeBook skip all cleanup.
            setMediaIds(-1, -1, -1);
        }
    }

    public void removeBookTask(int bookId) {
        // Removal is handed to DownloadManager's own asynchronous call.
        DownloadManager.getInstance().removeAsync(bookId);
    }

    public void syncBookStatus(final int bookId, final int type) {
        MyApplication.instance.cachedExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // Same reload as syncBookPosition but with flags true and false.
                if (MyApplication.instance.pushSetting != null) DownloadManager.getInstance().reloadTask(bookId, type, MyApplication.instance.pushSetting.memberId, true, false);
            }
        });
    }

    public void syncMediaBook(final int itemId, final int itemType, final int type) {
        MyApplication.instance.cachedExecutor.execute(new Runnable() {
            @Override
            public void run() {
                if (MyApplication.instance.pushSetting == null) {
                    return;
                }
                // itemType 1 reloads the single book's task. Otherwise the series is loaded and
                // its books are queued through saveBooksAsync, which posts a second executor task.
                if (itemType == 1) {
                    DownloadManager.getInstance().reloadTask(itemId, type,
                            MyApplication.instance.pushSetting.memberId, true, false);
                } else {
                    try {
                        Series series = BookDao.getInstance().getSeriesById(itemId, 1, false, "",
                                true, -1);
                        // A series with no books queues nothing. A null series throws, and the
                        // catch below logs it.
                        if (!series.books.isEmpty()) saveBooksAsync(series.books);
                    } catch (Exception e) {
                        ErrorLogger.log(e);
                    }
                }
            }
        });
    }

    public void openPendingBook(Activity activity) {
        // The pending id is cleared before opening, so it is used at most once even if startViewer
        // does not start.
        int bookId = MyApplication.instance.pendingBookId;
        MyApplication.instance.pendingBookId = -1;

        // Only positive ids are opened, and always with type 1.
        if (bookId > 0) {
            startViewer(activity, bookId, 1);
        }
    }

    public void syncBookData(final ShelfItem item) {
        MyApplication.instance.cachedExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // Synchronizes on the DownloadManager instance itself, a different monitor from
                // DownloadManager.lock used by deleteBookWithLock.
                synchronized (DownloadManager.getInstance()) {
                    try {
                        if (item.type == 1) {
                            // A single book has its download cancelled; a non-empty series has its
                            // download list replaced.
                            BookManager.this.removeBook(item.item.id);
                        } else {
                            ArrayList<Book> bookList = ((Series) item.item).books;
                            if (!bookList.isEmpty()) BookManager.this.saveBooks(bookList);
                        }
                    } catch (Exception e) {
                        ErrorLogger.log(e);
                    }
                }
            }
        });
    }

    public void refreshBooks() {
        // Passes false to DownloadManager's asynchronous resume.
        DownloadManager.getInstance().resumeAsync(false);
    }

    public void clearBookCache(int bookId) {
        // The directory is resolved on the calling thread; only the deletion runs on the executor.
        final File dir = CacheFileUtil.getMediaCacheDir(bookId);
        MyApplication.instance.cachedExecutor.execute(new Runnable() {
            @Override
            public void run() {
                CacheFileUtil.deleteRecursively(dir);
            }
        });
    }

    public void updateBookStatus(final int bookId, final int bgmPlayState) {
        MyApplication.instance.cachedExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Failures are logged and the stored state is left unchanged.
                    BookDao2.getInstance().updateBgmPlayState(bookId, bgmPlayState);
                } catch (SQLException e) {
                    ErrorLogger.log(e);
                }

            }
        });
    }

    public void updateBookRecord(final int  bookId, final int page, final int memberId) {
        MyApplication.instance.cachedExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Saves page as the member's bookmark for the book; errors are only logged.
                    BookDao2.getInstance().saveBookmark(bookId, page, memberId);
                } catch (SQLException e) {
                    ErrorLogger.log(e);
                }
            }
        });
    }

    /**
     * Without a network only a toast is shown. A single book is reloaded using its own Book type.
     * A series queues all its books. Exceptions here are printed to the stack trace, not sent to
     * ErrorLogger.
     */
    public void startDownload(ShelfItem item) {
        if (NetworkApi.isNetworkAvailable()) {
            try {
                if (item.type == 1) {
                    syncBookStatus(item.item.id, ((Book) item.item).type);
                } else {
                    ArrayList<Book> bookList = ((Series) item.item).books;
                    if (!bookList.isEmpty()) saveBooksAsync(bookList);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            Toast.makeText(MyApplication.instance, R.string.sts_14022, Toast.LENGTH_SHORT).show();
        }
    }

    public void updateBookPage(final int bookId, final int page, final int memberId) {
        MyApplication.instance.cachedExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Deletes the member's bookmark on this page.
                    BookDao2.getInstance().deleteBookmark(bookId, page, memberId);
                } catch (SQLException e) {
                    ErrorLogger.log(e);
                }
            }
        });
    }

    public boolean isBookDownloaded(int bookId, int type) {
        // Passes checkAll false, so types 2 and 4 also need the cover file on disk, not just a
        // stored url.
        return checkBookReady(bookId, type, false);
    }

    public void saveLastAccess(int bookId, int type) {
        // Stores the current time in seconds; reopenRecentBook compares it with its own clock
        // reading.
        AppPrefs.saveBookBackground(bookId, type, (int) (System.currentTimeMillis() / 1000));
    }

}
