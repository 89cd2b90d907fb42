package com.bravano.vvportal.download;

import android.text.TextUtils;

import com.bravano.vvportal.bookshelf.query.BookDao2;
import com.bravano.vvportal.broadcast.BroadcastUtil;
import com.bravano.vvportal.broadcast.CacheFileUtil;
import com.bravano.vvportal.control.BookManager;
import com.bravano.vvportal.logs.ErrorLogger;
import com.bravano.vvportal.viewer.pdf.PdfPageRenderer;
import com.bravano.vvportal.viewer.pdf.data.model.DownloadInfo;
import com.bravano.vvportal.viewer.pdf.data.model.LessonTask;
import com.bravano.vvportal.viewer.pdf.data.model.PdfBookInfo;
import com.bravano.vvportal.viewer.pdf.data.model.PdfPageMap;
import com.bravano.vvportal.viewer.pdf.data.model.PdfPageRange;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;

import org.json.JSONObject;

/**
 * The download thread of one book (DownloadManager keeps one at a time). It fetches the book's
 * file_info rows from the file server (appInfo.rootPath + '/' + url, resumed with HTTP Range), and
 * takes the lessons, page media and pages that the viewer asks for first. Each file is kept where
 * the readers look for it: CacheFileUtil.getHashedFile(bookId, url), lesson subtitles with their
 * extension, zipped folders (the key folder, type 15, and the font folder, type 1) unpacked there.
 * PDF pages (types 13 and 14) are the byte ranges that the page map gives of the book's big PDF;
 * each is merged with its range of the auth file (PdfPageRenderer), which caches the page for the
 * reader. An EPUB body is merged with its auth file once both are here.
 */
public class DownloadWorker extends Thread {

    /** Pages merged before a PDF counts as openable (BookManager checks the first three). */
    private static final int OPEN_PAGES = 3;

    private static final int KIND_BOOK = 0;
    private static final int KIND_LESSON = 1;
    private static final int KIND_MEDIA = 2;
    private static final int KIND_PAGE = 3;

    public ArrayList<LessonTask> waitingLessons = new ArrayList<>();
    public ArrayList<LessonTask> failedLessons = new ArrayList<>();

    private final DownloadInfo task;
    private volatile boolean stopped;
    private final LinkedList<Request> requests = new LinkedList<>();
    private volatile Request current;
    private boolean openSent;

    private PdfBookInfo bookInfo;
    private PdfPageMap pageMap;
    private PdfPageMap authMap;
    private String pageMd5;

    private static class Request {
        final LessonTask file;
        final int kind;
        volatile boolean aborted;

        Request(LessonTask file, int kind) {
            this.file = file;
            this.kind = kind;
        }
    }

    public DownloadWorker(DownloadInfo task) {
        this.task = task;
    }

    public DownloadInfo getTask() {
        return task;
    }

    public void cancel() {
        stopped = true;
        interrupt();
    }

    public boolean isStopped() {
        return stopped;
    }

    @Override
    public void run() {
        DownloadManager manager = DownloadManager.getInstance();
        boolean failed = false;
        try {
            manager.startDownload(task.type, task.bookId, task.memberId);
            ArrayList<LessonTask> files = collectBookFiles();
            for (int i = 0; i < files.size() && !stopped; i++) {
                runRequests();
                if (!download(new Request(files.get(i), KIND_BOOK))) {
                    failed = true;
                }
                int progress = 10 + 90 * (i + 1) / files.size();
                manager.updateProgress(task.type, task.bookId, task.memberId, progress);
                if (task.type == 0) {
                    manager.broadcastPdfProgress(task.bookId, progress);
                } else if (task.type == 1) {
                    manager.broadcastEpubProgress(task.bookId, progress);
                }
                checkOpenable();
            }
            if (task.type == 1 && !stopped && !mergeEpub()) {
                failed = true;
            }
            checkOpenable();
        } catch (Exception e) {
            ErrorLogger.log(e);
            failed = true;
        }
        try {
            finish(manager, failed);
        } catch (SQLException e) {
            ErrorLogger.log(e);
        }
    }

    /**
     * Takes the requests left, then, under the manager's lock so that no request can come in
     * unseen, stores the book's final state and lets the manager start the next task.
     */
    private void finish(DownloadManager manager, boolean failed) throws SQLException {
        while (!stopped) {
            runRequests();
            synchronized (manager) {
                synchronized (this) {
                    if (!requests.isEmpty() || stopped) {
                        continue;
                    }
                }
                if (failed) {
                    manager.broadcastError(task.bookId);
                }
                if (!openSent) {
                    BroadcastUtil.sendStopLoadWhenNotOpenBook(task.bookId);
                }
                manager.enqueueAndStart(task);
                return;
            }
        }
    }

    private ArrayList<LessonTask> collectBookFiles() throws SQLException {
        ArrayList<LessonTask> files = new ArrayList<>();
        if (task.type == 0) {
            bookInfo = BookDao2.getInstance().getBookInfo(task.bookId);
            if (bookInfo != null) {
                int pages = task.downloadAll ? bookInfo.pageCount : Math.min(OPEN_PAGES, bookInfo.pageCount);
                files = BookDao2.getInstance().getPdfFiles(task.bookId, pages, task.downloadAll, false);
            }
        } else if (task.type == 1) {
            bookInfo = BookDao2.getInstance().getBookInfo(task.bookId);
            files = BookDao2.getInstance().getEpubFiles(task.bookId, false);
        } else {
            // audio courses and whole-book downloads take every lesson, the others the cover
            files = BookDao2.getInstance().getCourseLessonFiles(task.bookId, task.downloadAll || task.type == 2, 0);
        }
        return files;
    }

    // ── requests from the viewer (DownloadManager, under its lock) ──────────────

    private synchronized void addRequests(ArrayList<LessonTask> files, int kind) {
        for (LessonTask file : files) {
            requests.add(new Request(file, kind));
            if (kind == KIND_LESSON) {
                waitingLessons.add(file);
            }
        }
    }

    private synchronized Request nextRequest() {
        return requests.isEmpty() ? null : requests.removeFirst();
    }

    private void runRequests() {
        Request request;
        while (!stopped && (request = nextRequest()) != null) {
            download(request);
        }
    }

    /**
     * The files of one lesson of a course (its audio or video).
     */
    public void downloadLesson(int bookId, int type, int lessonNo) throws SQLException {
        addRequests(BookDao2.getInstance().getPageJumpFiles(bookId, lessonNo), KIND_LESSON);
    }

    /**
     * Lessons 1 to count of the course, or only the trial lessons when the course has a trial.
     */
    public void downloadCourse(int count, int trial) throws SQLException {
        int last = trial > 0 && trial < count ? trial : count;
        for (int lessonNo = 1; lessonNo <= last; lessonNo++) {
            downloadLesson(task.bookId, task.type, lessonNo);
        }
    }

    /**
     * The files of one page media (the media, its subtitle and its link image).
     */
    public void downloadPageMedia(int bookId, int mediaId, int physicalPageId, int scale) throws SQLException {
        addRequests(BookDao2.getInstance().getMediaJumpFiles(bookId, mediaId), KIND_MEDIA);
    }

    public void resumeMedia(int bookId, int mediaId) throws SQLException {
        addRequests(BookDao2.getInstance().getMediaJumpFiles(bookId, mediaId), KIND_MEDIA);
    }

    /**
     * The pages around the one being read (the three page lists) and the link media of the pages
     * already cached (changed).
     */
    public void updateMedia(int bookId, ArrayList<Integer> currentPages, ArrayList<Integer> after, ArrayList<Integer> before,
                            ArrayList<LessonTask> changed) throws SQLException {
        ArrayList<Integer> pages = new ArrayList<>(currentPages);
        pages.addAll(after);
        pages.addAll(before);
        addRequests(BookDao2.getInstance().buildPdfFiles(bookId, pages), KIND_PAGE);
        addRequests(changed, KIND_MEDIA);
    }

    public void stopLesson(int bookId, int lessonNo) {
        stopWhere(KIND_LESSON, lessonNo);
    }

    public void stopMedia(int bookId, int mediaId) {
        stopWhere(KIND_MEDIA, mediaId);
    }

    private synchronized void stopWhere(int kind, int id) {
        for (Iterator<Request> it = requests.iterator(); it.hasNext(); ) {
            Request request = it.next();
            if (matches(request, kind, id)) {
                it.remove();
                waitingLessons.remove(request.file);
            }
        }
        Request running = current;
        if (running != null && matches(running, kind, id)) {
            running.aborted = true;
            waitingLessons.remove(running.file);
        }
    }

    private static boolean matches(Request request, int kind, int id) {
        return request.kind == kind && (kind == KIND_LESSON ? request.file.pageNo : request.file.mediaId) == id;
    }

    // ── transfers ────────────────────────────────────────────────────────────────

    /**
     * Fetches one file and reports it as its kind asks. False when it failed.
     */
    private boolean download(Request request) {
        LessonTask file = request.file;
        DownloadManager manager = DownloadManager.getInstance();
        current = request;
        boolean ok = false;
        try {
            if (request.kind == KIND_LESSON) {
                manager.broadcastLessonStart(file.bookId, file.pageNo);
            } else if (request.kind == KIND_MEDIA) {
                manager.broadcastLessonState(1, file.bookId, file.mediaId);
            }
            if (TextUtils.isEmpty(file.url)) {
                ok = true;
            } else if (file.fileType == 13 || file.fileType == 14) {
                ok = downloadPage(request, file.pageNo);
            } else if (file.fileType == 15 || file.fileType == 1) {
                File zip = CacheFileUtil.getZipFile(file.bookId, file.url);
                File dir = CacheFileUtil.getHashedFile(file.bookId, file.url);
                ok = dir.exists() || transfer(request, remoteUrl(file), zip, -1, -1);
                if (ok && zip.exists()) {
                    DownloadUtils.finishDownloadedFile(zip, dir);
                }
            } else {
                ok = transfer(request, remoteUrl(file), localFile(file), -1, -1);
            }
            if (ok && file.fileType != 14) {
                BookDao2.getInstance().updateFileDownloaded(file);
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        } finally {
            current = null;
        }
        if (request.aborted || stopped) {
            return ok;
        }
        try {
            report(request, ok);
        } catch (SQLException e) {
            ErrorLogger.log(e);
        }
        return ok;
    }

    private void report(Request request, boolean ok) throws SQLException {
        LessonTask file = request.file;
        DownloadManager manager = DownloadManager.getInstance();
        if (request.kind == KIND_LESSON) {
            synchronized (this) {
                waitingLessons.remove(file);
            }
            if (ok) {
                manager.broadcastLessonOk(file.bookId, file.pageNo);
            } else {
                synchronized (this) {
                    failedLessons.add(file);
                }
                manager.broadcastLessonError(file.bookId, file.pageNo);
            }
        } else if (request.kind == KIND_MEDIA) {
            manager.broadcastLessonState(ok ? 3 : 5, file.bookId, file.mediaId);
            if (ok) {
                manager.broadcastJump(file, 2, 0);
            }
        } else if (request.kind == KIND_PAGE && ok) {
            manager.broadcastJump(file, 1, 0);
        }
    }

    private void reportProgress(Request request, int percent) throws SQLException {
        if (request.kind == KIND_LESSON) {
            DownloadManager.getInstance().broadcastLessonProgress(request.file.bookId, request.file.pageNo, percent);
        } else if (request.kind == KIND_MEDIA && request.file.fileType == 8) {
            DownloadManager.getInstance().broadcastVideoProgress(request.file, percent / 100f);
        }
    }

    /**
     * A name without a folder (a PDF's map and auth files) lies in the book's folder on the server.
     */
    private String resolve(String url) {
        if (url.indexOf('/') < 0 && bookInfo != null && !TextUtils.isEmpty(bookInfo.fileUrl)) {
            return bookInfo.fileUrl + "/" + url;
        }
        return url;
    }

    private String remoteUrl(LessonTask file) {
        return DownloadUtils.getCryptPath(resolve(file.url), file.fileType);
    }

    private File localFile(LessonTask file) {
        if (file.fileType == 20) {
            File withExtension = CacheFileUtil.getFileWithExtension(file.bookId, file.url);
            if (withExtension != null) {
                return withExtension;
            }
        }
        return CacheFileUtil.getHashedFile(file.bookId, file.url);
    }

    /**
     * Copies url (its bytes from start to end, or all of it when start is -1) into target through
     * target + ".tmp", resuming what an earlier run left there. A target that exists is kept.
     */
    private boolean transfer(Request request, String url, File target, long start, long end) throws IOException, SQLException {
        if (target.exists()) {
            return true;
        }
        File tmp = new File(target.getAbsolutePath() + ".tmp");
        File parent = tmp.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        long have = DownloadUtils.getFileLength(tmp);
        HttpURLConnection conn = DownloadUtils.openRangeConnection(new URL(url), start, end, have);
        InputStream in = null;
        RandomAccessFile raf = null;
        try {
            int code = conn.getResponseCode();
            if (code == 416 && have > 0) {
                // the earlier run had already fetched everything
                return tmp.renameTo(target);
            }
            if (code / 100 != 2) {
                throw new IOException("HTTP " + code + " for " + url);
            }
            if (code != 206) {
                // the server sent the whole file: start again from its first byte
                have = 0;
            }
            long length = conn.getContentLength();
            long total = length < 0 ? -1 : have + length;
            raf = DownloadUtils.openRandomAccessFile(tmp, have);
            raf.setLength(have);
            in = conn.getInputStream();
            byte[] buffer = new byte[16384];
            int read;
            long done = have;
            int lastPercent = -1;
            while ((read = in.read(buffer)) != -1) {
                if (stopped || request.aborted) {
                    return false;
                }
                raf.write(buffer, 0, read);
                done += read;
                int percent = total > 0 ? (int) (done * 100 / total) : -1;
                if (percent >= 0 && percent != lastPercent) {
                    lastPercent = percent;
                    reportProgress(request, percent);
                }
            }
        } finally {
            DownloadUtils.closeStreams(in, raf, conn);
        }
        return tmp.renameTo(target);
    }

    // ── PDF and EPUB ──────────────────────────────────────────────────────────────

    private String readServerFile(String name) throws IOException, SQLException {
        File file = CacheFileUtil.getHashedFile(task.bookId, name);
        if (!transfer(new Request(null, KIND_BOOK), DownloadUtils.getFilePath(resolve(name)), file, -1, -1)) {
            throw new IOException("stopped while fetching " + name);
        }
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    private void loadMaps() throws Exception {
        if (bookInfo == null) {
            bookInfo = BookDao2.getInstance().getBookInfo(task.bookId);
        }
        if (pageMap == null) {
            String json = readServerFile(bookInfo.bigPdfMapUrl);
            pageMap = DownloadUtils.parsePageMap(json, bookInfo.pageCount);
            pageMd5 = new JSONObject(json).optString("md5");
        }
        if (authMap == null && !TextUtils.isEmpty(bookInfo.bigAuthMapUrl)) {
            authMap = DownloadUtils.parsePageMap(readServerFile(bookInfo.bigAuthMapUrl), bookInfo.pageCount);
        }
    }

    /**
     * Cuts the page out of the big PDF by the page map (DownloadUtils.createPdfTasks names the page
     * file the same way) and merges it with its range of the auth file into the page that the
     * reader opens (CacheFileUtil.getMergeFile(bookId, page, bigPdfUrl)).
     */
    private boolean downloadPage(Request request, int page) throws Exception {
        loadMaps();
        File merged = CacheFileUtil.getMergeFile(task.bookId, page, bookInfo.bigPdfUrl);
        if (merged.exists()) {
            return true;
        }
        PdfPageRange range = pageMap == null ? null : pageMap.pages.get(page);
        PdfPageRange auth = authMap == null ? null : authMap.pages.get(page);
        if (range == null || auth == null) {
            throw new IOException("no page map entry for page " + page + " of book " + task.bookId);
        }
        File body = CacheFileUtil.getBookSubFile(task.bookId, CacheFileUtil.getHashedName(pageMd5 + '_' + page));
        if (!transfer(request, DownloadUtils.getFilePath(resolve(bookInfo.bigPdfUrl)), body, range.start, range.end)) {
            return false;
        }
        return new PdfPageRenderer().ensurePdfReady(task.bookId, page,
                CacheFileUtil.getHashedFile(task.bookId, bookInfo.bigAuthUrl), (int) auth.start, (int) auth.end, body,
                merged, CacheFileUtil.getBookDataFile(task.bookId, page),
                CacheFileUtil.getHashedFile(task.bookId, bookInfo.fontUrl).getAbsolutePath(), false);
    }

    /**
     * The EPUB body (type 17) merged with its auth file (type 16) into the file the reader opens.
     */
    private boolean mergeEpub() {
        try {
            if (bookInfo == null || TextUtils.isEmpty(bookInfo.bigPdfUrl)) {
                return false;
            }
            return new PdfPageRenderer().ensureEpubMerged(CacheFileUtil.getHashedFile(task.bookId, bookInfo.bigAuthUrl),
                    CacheFileUtil.getEpubMergeFile(task.bookId, bookInfo.bigPdfUrl),
                    CacheFileUtil.getHashedFile(task.bookId, bookInfo.bigPdfUrl));
        } catch (Exception e) {
            ErrorLogger.log(e);
            return false;
        }
    }

    /**
     * Tells a waiting loading screen (action_stop_load_open_book_2) once the book can be opened.
     */
    private void checkOpenable() {
        if (!openSent && !stopped && BookManager.getInstance().isBookDownloaded(task.bookId, task.type)) {
            openSent = true;
            BroadcastUtil.sendStopLoadOpenBook2();
        }
    }
}
