/*
 * Manages a download queue of books and courses. It runs at most one DownloadWorker thread at a
 * time, and it records each state change in BookDao2 before sending a matching broadcast Intent.
 * Tasks enter activeTasks through reloadTask, addDownloads, processTask and completeTask. The tail
 * of that list is the task that startTask and updateCurrent start, and launchWorker or startWorker
 * replaces any running worker. Per-item requests such as queueDownload, queueUpdate and
 * queueResume run on the app executor. They go to the running worker when it holds the same book,
 * and otherwise start a new worker for that book. stopAll can move queued work into pendingTasks,
 * and flushPending puts it back when updateCurrent runs. Synchronized methods and the executor
 * blocks lock the same singleton monitor, which guards activeTasks, pendingTasks, worker and the
 * lesson lists.
 */
package com.bravano.vvportal.download;

import android.content.Intent;
import android.text.TextUtils;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.api.NetworkApi;
import com.bravano.vvportal.cache.CacheManager;
import com.bravano.vvportal.bookshelf.query.BookDao2;
import com.bravano.vvportal.broadcast.BroadcastUtil;
import com.bravano.vvportal.booksync.BookSyncManager;
import com.bravano.vvportal.entity.Book;
import com.bravano.vvportal.entity.Series;
import com.bravano.vvportal.entity.ShelfItem;
import com.bravano.vvportal.export.StateChecks;
import com.bravano.vvportal.logs.ErrorLogger;
import com.bravano.vvportal.viewer.course.model.Course;
import com.bravano.vvportal.viewer.pdf.data.model.DownloadInfo;
import com.bravano.vvportal.viewer.pdf.data.model.LessonTask;
import com.bravano.vvportal.viewer.pdf.data.model.PdfBookInfo;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Vector;

public class DownloadManager {
    /**
     * Pause in milliseconds that resumeListAfterDelay waits on the executor thread before it marks
     * the listed books stopped.
     */
    private static final long SYNC_DELAY_MS = 500;

    /**
     * Queued tasks in order. The last element is the one that isLastTask, peekLast and
     * updateCurrent treat as next to run. addTask keeps at most one entry per equal DownloadInfo,
     * and removeTask matches by bookId.
     */
    private Vector<DownloadInfo> activeTasks = new Vector<>();

    /**
     * The single running download thread, or null. stopWorker always sets it back to null, and
     * getCurrentTask reads its task to decide whether a request belongs to the book already being
     * downloaded.
     */
    private DownloadWorker worker;
    public final Object lock = new Object();

    /**
     * Tasks set aside by stopAll with keepForResume, to be put back into activeTasks by
     * flushPending.
     */
    private Vector<DownloadInfo> pendingTasks = new Vector<>();

    /**
     * Lesson lists taken from the worker by copyLessons when stopAll keeps work for resume.
     * clearLessons empties both lists.
     */
    public ArrayList<LessonTask> waitingLessons = new ArrayList<>();
    public ArrayList<LessonTask> failedLessons = new ArrayList<>();

    /**
     * Holder idiom: the JVM builds the instance on the first getInstance call and runs class
     * initialization only once, even across threads.
     */
    private static class InstanceHolder {
        private static final DownloadManager instance = new DownloadManager();
    }

    /**
     * Private so that getInstance is the only way to reach the manager. The synchronized methods
     * therefore lock the same object that the executor blocks lock through getInstance().
     */
    private DownloadManager() {
    }

    public static DownloadManager getInstance() {
        return InstanceHolder.instance;
    }

    /**
     * At most one queued task may open after load. If the source task had that flag, it moves to
     * the task with target's bookId and target keeps it. downloadAll is only ever raised here,
     * never cleared.
     */
    private synchronized void mergeFlags(DownloadInfo source, DownloadInfo target) {
        // The flag is only ever raised here. For example, a source with downloadAll false leaves a
        // target that already has true unchanged.
        if (source.downloadAll) {
            target.downloadAll = true;
        }
        if (source.openAfterLoad) {
            // Each queued task ends up with openAfterLoad true only when its bookId equals
            // target's, so at most one book keeps the open request.
            for (DownloadInfo task : activeTasks) {
                task.openAfterLoad = (task.bookId == target.bookId);
            }
            target.openAfterLoad = true;
        }
    }

    private void finishTask(DownloadInfo task, boolean isStopped, boolean isCompleted) throws SQLException {
        // Completion takes precedence, so a task that is both complete and stopped is stored as
        // done with status 3 and progress 100, and the in-memory task is updated as well.
        if (isCompleted) {
            task.status = 3;
            task.progress = 100;
            markDone(task.bookId, task.memberId);
        } else if (isStopped) {
            stopTask(task.bookId, task.memberId);
        }
    }

    /**
     * Shared sender for the book-level actions. Each Intent carries the book id and a progress
     * value, which is 0 for plain state changes.
     */
    private void broadcastProgress(String action, int bookId, int progress) {
        Intent intent = new Intent(action);
        intent.putExtra("key_download_id", bookId);
        intent.putExtra("key_download_progress", progress);
        BroadcastUtil.sendBroadcast(intent);
    }

    private void resumeListAfterDelay(final ArrayList<Book> books, final int memberId) {
        // Runs on the executor outside the singleton lock, so the caller returns without waiting
        // for the 500 ms pause.
        MyApplication.instance.cachedExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(SYNC_DELAY_MS);
                } catch (InterruptedException e) {
                    // An interrupted sleep is only logged. The stop loop below still runs, just
                    // earlier.
                    ErrorLogger.logError(e);
                }
                try {
                    for (Book book : books) {
                        // Only books whose status is 1 (started) or 4 (waiting) are marked
                        // stopped. stopTask itself skips books the DAO reports as completed.
                        if (book.downloadStatus == 1 || book.downloadStatus == 4) {
                            stopTask(book.id, memberId);
                        }
                    }
                } catch (SQLException e) {
                    ErrorLogger.logError(e);
                }
            }
        });
    }

    private synchronized void addTask(DownloadInfo task, boolean append) {
        // contains and remove rely on DownloadInfo.equals. Removing first keeps one copy of a task
        // and moves it to its new place instead of duplicating it.
        if (activeTasks.contains(task)) {
            activeTasks.remove(task);
        }
        if (append) {
            // Appending makes the task the tail, which is the position that starts next. Inserting
            // at index 0 puts it furthest from running.
            activeTasks.add(task);
        } else {
            activeTasks.add(0, task);
        }
    }

    private synchronized void resetAndResume(boolean softReset) {
        // Stop mode 1 sends the worker's lesson files through updateTaskState rather than into the
        // waiting state.
        stopWorker(1);
        // Example: with softReset true and a sync required, needFullSync is false and the queue is
        // not restarted. With softReset false the queue restarts whatever NetworkApi reports.
        boolean needFullSync = !softReset || !NetworkApi.isSyncRequired();
        if (needFullSync) {
            updateCurrent();
        }
    }

    private void markWaiting(int status, int bookId, int memberId) throws SQLException {
        // Status 3 means done, so finished books are never marked waiting, and books absent from
        // the queue are left alone.
        if (containsTask(bookId) && status != 3) {
            BookDao2.getInstance().updateDownloadPdfStatus(bookId, memberId, 4);
            broadcastProgress("download_wait", bookId, 0);
        }
    }

    private void startWorker(int bookId, int type, boolean downloadAll) {
        // Mode 2 puts the old worker's lesson files into the waiting state before the new worker
        // takes over.
        stopWorker(2);
        try {
            DownloadInfo task = BookDao2.getInstance().getDownloadInfo(bookId, type, downloadAll, false);
            worker = new DownloadWorker(task);
            // The new worker's task is appended, so it also becomes the queue tail.
            addTask(task, true);
            worker.start();
        } catch (SQLException e) {
            // On a database error the trace is printed and worker stays null, as stopWorker left
            // it.
            e.printStackTrace();
        }
    }

    /**
     * keepForResume: every queued task is marked stopped and kept in pendingTasks for a later
     * resume, together with the worker's task and lesson lists. Otherwise pending work and lesson
     * lists are dropped. In both cases the queue is emptied and the worker is stopped, with stop
     * mode 2 when work is kept and 1 otherwise.
     */
    private void stopAll(boolean keepForResume) {
        try {
            // Same monitor as the synchronized methods, so no other queue change can interleave
            // with the clearing below.
            synchronized (getInstance()) {
                if (keepForResume) {
                    for (DownloadInfo task : activeTasks) {
                        // Each task is marked stopped in the database before it is kept, so a
                        // later resume starts from the stopped state.
                        stopTask(task.bookId, task.memberId);
                        enqueuePending(task);
                    }
                    if (worker != null) {
                        DownloadInfo current = worker.getTask();
                        // Runs before stopWorker below, while the worker still holds its lesson
                        // lists.
                        copyLessons();
                        // The worker's own task is added after the queued ones. enqueuePending
                        // moves an equal task to the end rather than adding it twice.
                        if (current != null) enqueuePending(current);
                    }
                } else {
                    pendingTasks.clear();
                    clearLessons();
                }
                // The queue is emptied in both modes. Only pendingTasks remembers the work when
                // keepForResume is true.
                activeTasks.clear();
                stopWorker(keepForResume ? 2 : 1);
            }
        } catch (Exception e) {
            ErrorLogger.logError(e);
        }
    }

    private synchronized DownloadInfo peekLast() {
        // Returns null on an empty queue. For example, size 0 gives lastIndex -1.
        int lastIndex = activeTasks.size() - 1;
        return lastIndex >= 0 ? activeTasks.get(lastIndex) : null;
    }

    private synchronized void resetQueue() {
        // A full reset, so updateCurrent runs whatever the sync state is.
        resetAndResume(false);
    }

    private synchronized DownloadInfo removeTask(int bookId) {
        for (int i = 0, size = activeTasks.size(); i < size; i++) {
            // Returns as soon as it removes the first match, so the size captured before the loop
            // never goes stale.
            if (activeTasks.get(i).bookId == bookId) return activeTasks.remove(i);
        }
        return null;
    }

    private synchronized void flushPending() {
        int pendingSize = pendingTasks.size();
        // Nothing to restore, so the queue and its flags are left as they are.
        if (pendingSize <= 0) return;

        int activeSize = activeTasks.size();
        boolean hasImmediate = false;

        // Records whether any queued task already holds the open-after-load request.
        for (int i = 0; i < activeSize; i++) {
            if (activeTasks.get(i).openAfterLoad) {
                hasImmediate = true;
                break;
            }
        }

        // pending tasks take over the flags of the matching queued tasks
        for (int i = 0; i < activeSize; i++) {
            DownloadInfo active = activeTasks.get(i);
            for (int j = 0; j < pendingSize; j++) {
                DownloadInfo pending = pendingTasks.get(j);
                // On the first outer pass every pending task loses its open request when some
                // queued task has one. A later bookId match can set it again from the queued copy.
                // Example: active [A with open, B], pending [B with open]. At i=0 pending B is
                // cleared; at i=1 it copies B's false. When the queue is empty this loop never
                // runs and pending tasks keep their own flags.
                if (hasImmediate && i == 0) pending.openAfterLoad = false;
                if (active.bookId == pending.bookId) {
                    // downloadAll is combined with OR, so it is never lowered, while openAfterLoad
                    // is simply overwritten by the queued copy.
                    pending.downloadAll |= active.downloadAll;
                    pending.openAfterLoad = active.openAfterLoad;
                }
            }
        }

        for (int i = 0; i < pendingSize; i++) {
            DownloadInfo task = pendingTasks.get(i);
            try {
                prepareTask(task);
                // A pending task that still wants to open is appended to the tail so it starts
                // first. The others go to the front.
                addTask(task, task.openAfterLoad);
                markWaiting(task.status, task.bookId, task.memberId);
            } catch (Exception e) {
                ErrorLogger.logError(e);
            }
        }
        // Cleared after the loop, so pending tasks are added back exactly once.
        pendingTasks.clear();
    }

    private DownloadInfo removePendingTask(int bookId) {
        for (int i = 0, size = pendingTasks.size(); i < size; i++) {
            // Same single-match removal as removeTask, but on the pending list.
            if (pendingTasks.get(i).bookId == bookId) return pendingTasks.remove(i);
        }
        return null;
    }

    private void clearLessons() {
        waitingLessons.clear();
        failedLessons.clear();
    }

    private void retryTask(DownloadInfo task) {
        // A retry reuses the failure path: progress is prepared, the task is marked waiting, and
        // book info is fetched again.
        handleTaskFailure(task);
    }

    private void copyLessons() {
        // When the worker has no lessons, the manager's lists keep their earlier contents.
        // Otherwise both lists are replaced by the worker's, so a side that is empty on the worker
        // ends up empty here.
        if (worker.waitingLessons.isEmpty() && worker.failedLessons.isEmpty()) return;
        clearLessons();
        if (!worker.waitingLessons.isEmpty()) waitingLessons.addAll(worker.waitingLessons);
        if (!worker.failedLessons.isEmpty()) failedLessons.addAll(worker.failedLessons);
    }

    private void setWaitingState(int bookId) throws SQLException {
        // Stores lesson-file status 4 (waiting) for the book. The final argument is passed through
        // to the DAO as given.
        BookDao2.getInstance().updateLessonFileStatus(4, bookId, 1);
    }

    private synchronized void notifyTaskState(DownloadInfo task) throws SQLException {
        // Types 0 and 1 read the book's stored update time, and any other type reads the course's.
        long updateTime = (task.type == 0 || task.type == 1)
                ? BookDao2.getInstance().getBookUpdateTime(task.bookId)
                : BookDao2.getInstance().getCourseUpdateTime(task.bookId);
        // An update time of 0 or less asks BookSyncManager to sync. A positive time is passed
        // along with shouldSync false.
        boolean shouldSync = updateTime <= 0;
        BookSyncManager.getInstance().syncBook(task, updateTime, shouldSync);
    }

    private synchronized void addAndNotify(DownloadInfo task) throws SQLException {
        if (task.openAfterLoad) {
            // Only one book may keep the open request. A queued copy of the same book takes this
            // task's fields through copyFrom, and every other queued task loses the flag.
            for (DownloadInfo active : activeTasks) {
                if (active.bookId == task.bookId) active.copyFrom(task);
                else active.openAfterLoad = false;
            }
        }
        // The task becomes the tail before the sync starts for it.
        addTask(task, true);
        notifyTaskState(task);
    }

    private boolean containsTask(int bookId) {
        // Matches by bookId, not by equals, so any task for the book counts.
        for (DownloadInfo task : activeTasks) {
            if (task.bookId == bookId) return true;
        }
        return false;
    }

    private void resumeNext(int bookId) {
        DownloadInfo current = getCurrentTask();
        // Without a worker there is nothing to hand over, and nothing is changed.
        if (current != null) {
            // A worker on another book is stopped with mode 1. One on the same book keeps running.
            if (current.bookId != bookId) stopWorker(1);
            try {
                // Prepares and marks the worker's own task, not the tail task about to be
                // launched.
                prepareTask(current);
                markWaiting(current.status, current.bookId, current.memberId);
            } catch (SQLException e) {
                ErrorLogger.logError(e);
            }
        }
    }

    private void updateTaskState(int bookId, int taskType) throws SQLException {
        // Used by stopWorker for any stop mode other than 2. Type 3 and type 2 set lesson-file
        // waiting states, and any other type goes to the course-lesson status update.
        if (taskType == 3) {
            BookDao2.getInstance().markLessonFileWaiting(bookId);
        } else if (taskType == 2) {
            BookDao2.getInstance().updateLessonFileStatus(4, bookId, 1);
        } else {
            BookDao2.getInstance().markCourseLessonStatus(bookId);
        }
    }

    private boolean isQueued(DownloadInfo task) {
        return activeTasks.contains(task);
    }

    private void stopTask(int bookId, int memberId) throws SQLException {
        // Books the DAO reports as completed are left untouched, so a stop never overwrites a done
        // status.
        if (!BookDao2.getInstance().isBookDownloadCompletedExceptSome(bookId)) {
            BookDao2.getInstance().updateDownloadPdfStatus(bookId, memberId, 2);
            // The book is marked stopped (2) and set offline in the database before the stop
            // broadcast goes out.
            BookDao2.getInstance().setDownloadOffline(bookId, memberId);
            broadcastProgress("download_stop", bookId, 0);
        }
    }

    private void handleTaskFailure(DownloadInfo task) {
        try {
            prepareTask(task);
            // Loading progress goes back to 0 only for type 0 (PDF) and type 1 (EPUB). Other types
            // skip this broadcast.
            if (task.type == 0) {
                broadcastPdfProgress(task.bookId, 0);
            } else if (task.type == 1) {
                broadcastEpubProgress(task.bookId, 0);
            }
            markWaiting(task.status, task.bookId, task.memberId);
            BookSyncManager.getInstance().downloadBookInfo(task);
        } catch (SQLException e) {
            // When a database step fails, the viewer is told to stop loading without opening the
            // book, and the task is cancelled.
            ErrorLogger.logError(e);
            BroadcastUtil.sendStopLoadNotOpenBook(task.bookId);
            cancelTask(task.bookId, task.memberId);
        }
    }

    private void markDone(int bookId, int memberId) throws SQLException {
        // Status 3 and progress 100 are stored together, then the done broadcast is sent.
        BookDao2.getInstance().updateDownloadPdfStatus(bookId, memberId, 3);
        BookDao2.getInstance().updateDownloadPdfProgress(bookId, memberId, 100);
        broadcastProgress("download_ok", bookId, 0);
    }

    /**
     * Only the tail task may start. resumeNext runs before launchWorker, because launchWorker
     * stops the current worker with stop mode 2 right away.
     */
    private void startTask(DownloadInfo task) {
        if (isLastTask(task)) {
            resumeNext(task.bookId);
            launchWorker(task);
            // Drops the task's open request after launch and reports the book as not finished.
            pauseTask(task);
        }
    }

    private void updateFlag(DownloadInfo task) throws SQLException {
        // downloadAll marks the book's media files as not finished. Otherwise they are only marked
        // waiting.
        if (task.downloadAll) {
            BookDao2.getInstance().markMediaFileNotFinished(task.bookId);
        } else {
            BookDao2.getInstance().markMediaFileWaiting(task.bookId);
        }
    }

    private void updateLessonState(DownloadInfo task) throws SQLException {
        // downloadAll is checked first, so a type 3 task with downloadAll also takes this branch.
        // Types other than 2, 3 and 4 without downloadAll change nothing.
        if (task.downloadAll || task.type == 2) {
            BookDao2.getInstance().markLessonFileNotFinished(task.bookId);
        } else if (task.type == 3) {
            BookDao2.getInstance().updateLessonFileStatus(4, task.bookId, 1);
        } else if (task.type == 4) {
            BookDao2.getInstance().markCourseLessonFileStatus(task.bookId);
        }
    }

    private void launchWorker(DownloadInfo task) {
        // Stops any running worker with mode 2. Unlike startWorker, this neither reloads the task
        // nor queues it.
        stopWorker(2);
        worker = new DownloadWorker(task);
        worker.start();
    }

    /**
     * stopMode 2 puts the stopped task's lesson files into the waiting state; any other mode uses
     * updateTaskState. This is done only for task types StateChecks.isTypeTwoToFour accepts. The
     * field is cleared even when no worker was running.
     */
    public synchronized void stopWorker(int stopMode) {
        if (worker != null) {
            // The worker is cancelled before its task is read, and the task's lesson state is then
            // stored according to the stop mode.
            worker.cancel();
            DownloadInfo task = worker.getTask();
            if (task != null && StateChecks.isTypeTwoToFour(task.type)) {
                try {
                    if (stopMode == 2) {
                        setWaitingState(task.bookId);
                    } else {
                        updateTaskState(task.bookId, task.type);
                    }
                } catch (SQLException e) {
                    // A database error is only printed, and the worker field is still cleared
                    // below.
                    e.printStackTrace();
                }
            }
        }
        worker = null;
    }

    /**
     * Also drops the lesson lists, and does not touch pendingTasks (removePending is false).
     */
    public synchronized void cancelTask(int bookId, int memberId) {
        clearLessons();
        cancelAndRemove(bookId, memberId, false);
    }

    /*通知下载开始*/
    public void startDownload(int type, int bookId, int memberId) throws SQLException {
        // Status 1 with a start broadcast, only for queued books and when type is not 3.
        if (containsTask(bookId) && type != 3) {
            // Status 1 marks the book as downloading.
            BookDao2.getInstance().updateDownloadPdfStatus(bookId, memberId, 1);
            broadcastProgress("download_start", bookId, 0);
        }
    }

    /**
     * progress is stored and broadcast. Type 3 is skipped.
     */
    public void updateProgress(int type, int bookId, int memberId, int progress) throws SQLException {
        if (type != 3) {
            // The value is stored and broadcast as given, with no clamping here, unlike
            // broadcastPdfProgress.
            BookDao2.getInstance().updateDownloadPdfProgress(bookId, memberId, progress);
            broadcastProgress("download_update_progress", bookId, progress);
        }
    }

    /*添加下载*/
    public void queueDownload(final int bookId, final int type, final int mediaType, final boolean downloadAll, final int lessonNo) {
        // Runs on the executor under the singleton lock. Type 3, or type 4 with mediaType 3,
        // checks the network first: when offline the lesson is marked error (5) and nothing is
        // queued. A running worker on the same book takes the lesson directly; otherwise a new
        // worker replaces it.
        MyApplication.instance.cachedExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    synchronized (DownloadManager.getInstance()) {
                        // Only type 3, or type 4 with mediaType 3, gets the network check and the
                        // lesson state change. Other types go straight to dispatch.
                        if ((type == 4 && mediaType == 3) || type == 3) {
                            if (!NetworkApi.isNetworkAvailable()) {
                                broadcastLessonError(bookId, lessonNo);
                                return;
                            }
                            broadcastLessonWait(bookId, lessonNo);
                        }
                        // Thread.State.TERMINATED tells a finished worker from a live one. A
                        // finished worker is replaced just as a missing one is.
                        if (worker != null && worker.getState() != Thread.State.TERMINATED) {
                            DownloadInfo info = worker.getTask();
                            if (info != null && info.bookId == bookId) {
                                try {
                                    // A database error on the running worker marks the lesson as
                                    // error (5) instead of restarting it.
                                    worker.downloadLesson(bookId, type, lessonNo);
                                } catch (SQLException e) {
                                    broadcastLessonError(bookId, lessonNo);
                                    ErrorLogger.logError(e);
                                }
                            } else {
                                // startWorker stops the worker on the other book with mode 2, then
                                // queues and starts one for this book.
                                startWorker(bookId, type, downloadAll);
                                worker.downloadLesson(bookId, type, lessonNo);
                            }
                        } else {
                            startWorker(bookId, type, downloadAll);
                            worker.downloadLesson(bookId, type, lessonNo);
                        }
                    }
                } catch (Exception e) {
                    try {
                        broadcastLessonError(bookId, lessonNo);
                    } catch (SQLException ignored) {}
                    ErrorLogger.logError(e);
                }
            }
        });
    }

    /*添加下载任务*/
    public synchronized void reloadTask(int bookId, int taskType, int memberId, boolean downloadAll, boolean openAfterLoad) {
        // The cache is opened before any DAO call and always closed in finally, even on failure.
        CacheManager.getInstance().open();
        try {
            DownloadInfo loaded = BookDao2.getInstance().getDownloadInfo(bookId, taskType, downloadAll, openAfterLoad);
            DownloadInfo active = getCurrentTask();
            if (active != null) {
                if (active.bookId == bookId) {
                    // For the book already downloading, the loaded flags merge into the worker's
                    // task, and pauseTask then reports any open request as not finished. Example:
                    // loaded has openAfterLoad true, so mergeFlags sets it on the active task and
                    // pauseTask clears it and sends the stop-load-open broadcast.
                    mergeFlags(loaded, active);
                    pauseTask(active);
                } else {
                    // A request for another book is queued at the tail and synced, while the
                    // running worker continues.
                    addAndNotify(loaded);
                }
            } else {
                addAndNotify(loaded);
            }
        } catch (Exception e) {
            ErrorLogger.logError(e);
            // On any failure the viewer is told not to open the book, and the task is cancelled
            // along with its lesson lists.
            BroadcastUtil.sendStopLoadNotOpenBook(bookId);
            cancelTask(bookId, memberId);
        } finally {
            CacheManager.getInstance().close();
        }
    }

    /*取消下载*/
    public synchronized void cancelAndRemove(int bookId, int memberId, boolean removePending) {
        // The book is marked stopped before it is removed. With removePending a pending copy is
        // dropped as well. The queue is reset only if the book was queued and was the worker's
        // book, or no worker exists.
        try {
            // stopTask runs before the removal, so the stop broadcast is sent even when the book
            // is not queued.
            stopTask(bookId, memberId);
            DownloadInfo removed = removeTask(bookId);
            if (removePending) {
                removePendingTask(bookId);
            }
            if (removed != null) {
                DownloadInfo current = getCurrentTask();
                if (current != null) {
                    if (current.bookId == bookId) {
                        // removePending true means a soft reset, so the queue restarts only when
                        // NetworkApi reports no sync required.
                        resetAndResume(removePending);
                    }
                } else {
                    resetAndResume(removePending);
                }
            }
        } catch (SQLException e) {
            ErrorLogger.logError(e);
        }
    }

    /*更新音视频下载*/
    public void queueUpdate(final int bookId, final int type, final boolean downloadAll, final int mediaId, final int physicalPageId, final int scale) {
        // Same dispatch as queueDownload for one page's media, with no network check and no state
        // broadcast beforehand.
        MyApplication.instance.cachedExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    synchronized (DownloadManager.getInstance()) {
                        if (worker != null && worker.getState() != Thread.State.TERMINATED) {
                            DownloadInfo info = worker.getTask();
                            if (info != null && info.bookId == bookId) {
                                try {
                                    worker.downloadPageMedia(bookId, mediaId, physicalPageId, scale);
                                } catch (SQLException e) {
                                    // A database error on the running worker is only logged, and
                                    // no new worker is started.
                                    ErrorLogger.logError(e);
                                }
                            } else {
                                startWorker(bookId, type, downloadAll);
                                worker.downloadPageMedia(bookId, mediaId, physicalPageId, scale);
                            }
                        } else {
                            startWorker(bookId, type, downloadAll);
                            worker.downloadPageMedia(bookId, mediaId, physicalPageId, scale);
                        }
                    }
                } catch (Exception e) {
                    ErrorLogger.logError(e);
                }
            }
        });
    }

    /*音视频更新*/
    public void queueBatch(final int bookId, final int type, final boolean downloadAll, final ArrayList<Integer> currentPages, final ArrayList<Integer> pagesAfter, final ArrayList<Integer> pagesBefore, final ArrayList<LessonTask> jumpFiles) {
        // Same dispatch, for the current pages, the pages after and before them, and the jump
        // files of the pages already cached.
        MyApplication.instance.cachedExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    synchronized (DownloadManager.getInstance()) {
                        if (worker != null && worker.getState() != Thread.State.TERMINATED) {
                            DownloadInfo info = worker.getTask();
                            if (info != null && info.bookId == bookId) {
                                try {
                                    // The page lists are passed to the worker as they are. Only
                                    // database errors on the existing worker are caught here, and
                                    // they are only logged.
                                    worker.updateMedia(bookId, currentPages, pagesAfter, pagesBefore, jumpFiles);
                                } catch (SQLException e) {
                                    ErrorLogger.logError(e);
                                }
                            } else {
                                startWorker(bookId, type, downloadAll);
                                worker.updateMedia(bookId, currentPages, pagesAfter, pagesBefore, jumpFiles);
                            }
                        } else {
                            startWorker(bookId, type, downloadAll);
                            worker.updateMedia(bookId, currentPages, pagesAfter, pagesBefore, jumpFiles);
                        }
                    }
                } catch (Exception e) {
                    ErrorLogger.logError(e);
                }
            }
        });
    }

    /*继续下载*/
    public void queueResume(final int bookId, final boolean downloadAll, final int mediaId) {
        // When offline the media is marked error (5) and nothing is queued. Otherwise it is
        // marked waiting (4) before dispatch.
        MyApplication.instance.cachedExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    synchronized (DownloadManager.getInstance()) {
                        if (!NetworkApi.isNetworkAvailable()) {
                            // Status 5 is stored and broadcast as lesson_download_error through
                            // broadcastLessonState.
                            broadcastLessonState(5, bookId, mediaId);
                            return;
                        }
                        broadcastLessonState(4, bookId, mediaId);
                        if (worker != null && worker.getState() != Thread.State.TERMINATED) {
                            DownloadInfo info = worker.getTask();
                            if (info != null && info.bookId == bookId) {
                                try {
                                    // Same-book media resumes inside the running worker without a
                                    // restart.
                                    worker.resumeMedia(bookId, mediaId);
                                } catch (SQLException e) {
                                    ErrorLogger.logError(e);
                                }
                            } else {
                                // A new worker for a resumed media item is always of type 0.
                                startWorker(bookId, 0, downloadAll);
                                worker.resumeMedia(bookId, mediaId);
                            }
                        } else {
                            startWorker(bookId, 0, downloadAll);
                            worker.resumeMedia(bookId, mediaId);
                        }
                    }
                } catch (Exception e) {
                    ErrorLogger.logError(e);
                }
            }
        });
    }

    /**
     * Clears the open-after-load request, reporting the book as not finished.
     */
    public void pauseTask(DownloadInfo task) {
        unmarkAndNotify(task, false);
    }

    /**
     * A task that has left the queue is ignored, so a late completion cannot restart it.
     */
    public synchronized void completeTask(DownloadInfo task, long updateTime) {
        if (isQueued(task)) {
            try {
                boolean isCourse = StateChecks.isTypeTwoToFour(task.type);
                // Types 0 and 1 store the book's download quest and the given update time, then
                // broadcast loading progress 10 for their format.
                if (task.type == 0 || task.type == 1) {
                    PdfBookInfo bookEntity = BookDao2.getInstance().getBookInfo(task.bookId);
                    BookDao2.getInstance().saveDownloadQuest(task, bookEntity);
                    BookDao2.getInstance().updateBookUpdateTime(task.bookId, updateTime);
                    if (task.type == 0) {
                        broadcastPdfProgress(task.bookId, 10);
                    } else if (task.type == 1) {
                        broadcastEpubProgress(task.bookId, 10);
                    }
                } else if (isCourse) {
                    Course course = BookDao2.getInstance().getCourseInfo(task.bookId);
                    BookDao2.getInstance().saveCourseDownloadQuest(task.bookId, course);
                    BookDao2.getInstance().updateCourseUpdateTime(task.bookId, updateTime);
                }
                // Course types refresh lesson-file states and type 0 refreshes media flags. Type 1
                // gets neither.
                if (isCourse) {
                    updateLessonState(task);
                } else if (task.type == 0) {
                    updateFlag(task);
                }
                // Starts only if the task is still the queue tail. See startTask.
                startTask(task);
            } catch (Exception e) {
                ErrorLogger.logError(e);
                // Any failure above cancels the task and clears the lesson lists.
                cancelTask(task.bookId, task.memberId);
            }
        }
    }

    public void unmarkAndNotify(DownloadInfo info, boolean finished) {
        // The flag is cleared before the broadcast, so a second call sends nothing.
        if (info.openAfterLoad) {
            info.openAfterLoad = false;
            BroadcastUtil.sendStopLoadOpenBook(info, finished);
        }
    }

    public void broadcastVideoProgress(LessonTask task, float progress) {
        // Shares its action with broadcastLessonProgress but uses media-level extras and a float
        // progress.
        Intent intent = new Intent("lesson_download_update_progress");
        intent.putExtra("KEY_BOOK_ID", task.bookId);
        intent.putExtra("KEY_MEDIA_ID", task.mediaId);
        intent.putExtra("KEY_SINGLE_VIDEO_PROGRESS", progress);
        BroadcastUtil.sendBroadcast(intent);
    }

    /**
     * mode 0 only. jumpType 1 jumps to a page, with the media id for types 4, 5 and 6. jumpType 2
     * jumps to a media link, except for type 8.
     */
    public void broadcastJump(LessonTask task, int jumpType, int mode) {
        Intent jump = new Intent();
        if (mode == 0) {
            if (jumpType == 1) {
                // Types 4, 5 and 6 jump to an image page with a media id. Any other file type uses
                // the PDF page jump.
                if (task.fileType != 5 && task.fileType != 4 && task.fileType != 6) {
                    jump.setAction("com.bravano.vvportal.viewer.download.pdf.jump.over");
                    jump.putExtra("jumpPageNo", task.pageNo);
                } else {
                    jump.setAction("com.bravano.vvportal.viewer.download.img.jump.over");
                    jump.putExtra("jumpPageNo", task.pageNo);
                    jump.putExtra("jumpMediaId", task.mediaId);
                }
            } else if (jumpType == 2) {
                if (task.fileType != 8) {
                    jump.setAction("com.bravano.vvportal.viewer.download.media.jump.over");
                    jump.putExtra("jumpLinkId", task.linkId);
                    jump.putExtra("jumpEventType", task.eventType);
                }
            }
        }
        // The Intent is sent in every case. When no branch set an action, for example mode 1 or
        // jumpType 2 with fileType 8, it goes out without one.
        BroadcastUtil.sendBroadcast(jump);
    }

    public synchronized void addDownloads(ArrayList<Book> list) {
        CacheManager.getInstance().open();
        try {
            // Ids are wrapped in commas so that a lookup matches whole ids. Example: ",12,3," does
            // not contain ",2,", even though "12" contains "2".
            StringBuilder bookIds = new StringBuilder(",");
            for (Book book : list) {
                DownloadInfo task = BookDao2.getInstance().getDownloadInfo(book.id, book.type, true, false);
                // Books already done (status 3) are loaded but not queued. Their ids are still
                // added to bookIds below.
                if (book.downloadStatus != 3) {
                    prepareTask(task);
                    addTask(task, true);
                    markWaiting(task.status, task.bookId, task.memberId);
                }
                bookIds.append(book.id).append(",");
            }
            DownloadInfo active = getCurrentTask();
            // If no worker exists or the worker's book is not in the list, the sync starts for the
            // queue tail instead.
            boolean found = (active != null) && bookIds.toString().contains("," + active.bookId + ",");
            if (!found) {
                notifyTaskState(peekLast());
            }
        } catch (Exception e) {
            ErrorLogger.logError(e);
        } finally {
            CacheManager.getInstance().close();
        }
    }

    public synchronized void replaceDownloads(ArrayList<Book> list, int memberId) {
        CacheManager.getInstance().open();
        try {
            StringBuilder bookIds = new StringBuilder(",");
            for (Book book : list) {
                // Each listed book leaves the queue. Pending copies stay in pendingTasks.
                removeTask(book.id);
                bookIds.append(book.id).append(",");
            }
            DownloadInfo active = getCurrentTask();
            if (active != null) {
                // Same comma-wrapped id check as in addDownloads. The queue restarts only when the
                // worker was on a removed book or there is no worker.
                boolean found = bookIds.toString().contains("," + active.bookId + ",");
                if (found) {
                    resetQueue();
                }
            } else {
                resetQueue();
            }
            // The database stop for books still started or waiting comes 500 ms later on the
            // executor, after this method has released the lock.
            resumeListAfterDelay(list, memberId);
        } catch (Exception e) {
            ErrorLogger.logError(e);
        } finally {
            CacheManager.getInstance().close();
        }
    }

    /**
     * Runs stopAll on the executor; keepForResume decides whether queued work is kept for resume.
     */
    public void resumeAsync(final boolean keepForResume) {
        MyApplication.instance.cachedExecutor.execute(new Runnable() {
            @Override
            public void run() {
                stopAll(keepForResume);
            }
        });
    }

    public boolean isInTaskIds(Series series) {
        if (!TextUtils.isEmpty(series.bookIds)) {
            // Each id is compared as an exact string. For example " 5" with a space does not match
            // task id 5.
            String[] bookIds = series.bookIds.split(",");
            if (bookIds.length != 0) {
                for (DownloadInfo task : activeTasks) {
                    for (String bookId : bookIds) {
                        if (bookId.equals(String.valueOf(task.bookId))) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    public boolean matchesTask(ShelfItem item) {
        for (DownloadInfo task : activeTasks) {
            // item.type 1 holds a Book, which is matched by id. Any other type is cast to Series
            // and matched against its comma-separated bookIds.
            if (item.type == 1) {
                Book book = (Book) item.item;

                if (task.bookId == book.id) {
                    return true;
                }
            } else {
                Series series = (Series) item.item;

                for (String bookId : series.bookIds.split(",")) {
                    if (bookId.equals(String.valueOf(task.bookId))) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * This is the worker's task, which can differ from the queue tail.
     */
    public synchronized DownloadInfo getCurrentTask() {
        return (worker != null) ? worker.getTask() : null;
    }

    public DownloadInfo findActiveTask(int bookId) {
        // Not synchronized. It returns the first queued task with this bookId.
        for (int i = 0, size = activeTasks.size(); i < size; i++) {
            if (activeTasks.get(i).bookId == bookId) return activeTasks.get(i);
        }
        return null;
    }

    /*停止媒体下载*/
    public void stopLessonAsync(final int bookId, final int lessonNo) {
        MyApplication.instance.cachedExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    synchronized (DownloadManager.getInstance()) {
                        // The lesson is marked stopped (2) in the database and broadcast even when
                        // no worker holds the book.
                        broadcastLessonStop(bookId, lessonNo);
                        if (worker != null && worker.getState() != Thread.State.TERMINATED) {
                            DownloadInfo info = worker.getTask();
                            if (info != null && info.bookId == bookId) {
                                worker.stopLesson(bookId, lessonNo);
                            }
                        }
                    }
                } catch (Exception e) {
                    ErrorLogger.logError(e);
                }
            }
        });
    }

    public void startLessonAsync(final int bookId, final int type, final boolean downloadAll) {
        MyApplication.instance.cachedExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    synchronized (DownloadManager.getInstance()) {
                        // The DAO's two values are passed to downloadCourse in the order the DAO
                        // returns them.
                        int[] countAndTrial = BookDao2.getInstance().getCourseLessonCountAndTrial(bookId);
                        if (worker != null && worker.getState() != Thread.State.TERMINATED) {
                            DownloadInfo info = worker.getTask();
                            if (info != null && info.bookId == bookId) {
                                try {
                                    worker.downloadCourse(countAndTrial[0], countAndTrial[1]);
                                } catch (SQLException e) {
                                    ErrorLogger.logError(e);
                                }
                            } else {
                                startWorker(bookId, type, downloadAll);
                                worker.downloadCourse(countAndTrial[0], countAndTrial[1]);
                            }
                        } else {
                            startWorker(bookId, type, downloadAll);
                            worker.downloadCourse(countAndTrial[0], countAndTrial[1]);
                        }
                    }
                } catch (Exception e) {
                    ErrorLogger.logError(e);
                }
            }
        });
    }

    public void broadcastLessonState(int state, int bookId, int mediaId) throws SQLException {
        BookDao2.getInstance().updateMediaFileState(state, bookId, mediaId);
        String action = "";
        // States 1 to 5 map to the start, stop, ok, wait and error lesson actions.
        switch (state) {
            case 1:
                action = "lesson_download_start";
                break;
            case 2:
                action = "lesson_download_stop";
                break;
            case 4:
                action = "lesson_download_wait";
                break;
            case 5:
                action = "lesson_download_error";
                break;
            case 3:
                action = "lesson_download_ok";
                break;
        }
        // Any other state is still stored above but sends no broadcast. For example, state 0
        // writes to the database and nothing else.
        if (!TextUtils.isEmpty(action)) {
            Intent intent = new Intent(action);
            intent.putExtra("KEY_BOOK_ID", bookId);
            intent.putExtra("KEY_MEDIA_ID", mediaId);
            BroadcastUtil.sendBroadcast(intent);
        }
    }

    public synchronized void retryIfQueued(DownloadInfo task) {
        // A task no longer queued is not retried.
        if (isQueued(task)) {
            retryTask(task);
        }
    }

    public synchronized void reloadTaskState(DownloadInfo task, boolean isStopped) throws SQLException {
        // Completion comes from the DAO's check, and finishTask prefers it over isStopped.
        finishTask(task, isStopped, BookDao2.getInstance().isBookDownloadCompletedExceptSome(task.bookId));
    }

    /**
     * Runs stopAll on the caller's thread, unlike resumeAsync.
     */
    void resumeAll(boolean keepForResume) {
        stopAll(keepForResume);
    }

    public DownloadInfo findPendingTask(int bookId) {
        // Looks up the first pending task with this bookId without removing it.
        for (int i = 0, size = pendingTasks.size(); i < size; i++) {
            if (pendingTasks.get(i).bookId == bookId) return pendingTasks.get(i);
        }
        return null;
    }

    /**
     * Marks the media stopped (2) and stops its download only when the worker is on that book.
     */
    public void waitLessonAsync(final int bookId, final int mediaId) {
        MyApplication.instance.cachedExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    synchronized (DownloadManager.getInstance()) {
                        broadcastLessonState(2, bookId, mediaId);
                        if (worker != null && worker.getState() != Thread.State.TERMINATED) {
                            DownloadInfo info = worker.getTask();
                            if (info != null && info.bookId == bookId) {
                                worker.stopMedia(bookId, mediaId);
                            }
                        }
                    }
                } catch (Exception e) {
                    ErrorLogger.logError(e);
                }
            }
        });
    }

    public void broadcastLessonProgress(int bookId, int lessonNo, int progress) throws SQLException {
        // Progress is stored per lesson number before the broadcast, which uses the course and
        // lesson extras.
        BookDao2.getInstance().updateLessonDownloadProgress(bookId, lessonNo, progress);
        Intent intent = new Intent("lesson_download_update_progress");
        intent.putExtra("KEY_PARAM_COURSE_ID", bookId);
        intent.putExtra("KEY_PARAM_LESSON_NO", lessonNo);
        intent.putExtra("KEY_PARAM_LESSON_PROGRESS", progress);
        BroadcastUtil.sendBroadcast(intent);
    }

    public void startLessonDirect(final int bookId, final int type, final boolean downloadAll) {
        MyApplication.instance.cachedExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    synchronized (DownloadManager.getInstance()) {
                        // Always replaces any running worker, even one on the same book, and adds
                        // no lesson or media request.
                        startWorker(bookId, type, downloadAll);
                    }
                } catch (Exception e) {
                    ErrorLogger.logError(e);
                }
            }
        });
    }

    /**
     * Ignored once the task has left the queue. A done (3) PDF whose page files are all present
     * leaves the queue with a stop-load that reports it finished. A done PDF with missing pages
     * restarts. Other done types only clear the open request.
     */
    public synchronized void processTask(DownloadInfo info) throws SQLException {
        if (isQueued(info)) {
            if (info.status == 3) {
                if (info.type == 0) {
                    boolean allDown = BookDao2.getInstance().isBookPageFileCompleted(info.bookId);
                    if (allDown) {
                        removeTask(info.bookId);
                        unmarkAndNotify(info, true);
                    } else {
                        startTask(info);
                        pauseTask(info);
                    }
                } else {
                    pauseTask(info);
                }
                return;
            }
            // A task that is not done gets loading progress 10 for PDF or EPUB, then its waiting
            // state and file flags.
            if (info.type == 0) {
                broadcastPdfProgress(info.bookId, 10);
            } else if (info.type == 1) {
                broadcastEpubProgress(info.bookId, 10);
            }
            try {
                prepareTask(info);
                markWaiting(info.status, info.bookId, info.memberId);
                if (StateChecks.isTypeTwoToFour(info.type)) {
                    updateLessonState(info);
                } else if (info.type == 0) {
                    updateFlag(info);
                }
            } catch (SQLException e) {
                // A database error is only printed, and startTask still runs below.
                e.printStackTrace();
            }
            startTask(info);
        }
    }

    public boolean isWorking() {
        // True only while a worker exists and does not report itself stopped.
        return (worker != null && !worker.isStopped());
    }

    public synchronized void updateCurrent() {
        // Pending tasks are put back first, so the tail read below may be a restored task.
        flushPending();
        DownloadInfo info = peekLast();
        if (info != null) {
            try {
                DownloadInfo stored = BookDao2.getInstance().getDownloadInfo(info.bookId, info.type, info.downloadAll, info.openAfterLoad);
                // The queued object takes the stored status and progress but keeps its own flags,
                // then the sync starts for it.
                info.status = stored.status;
                info.progress = stored.progress;
                notifyTaskState(info);
            } catch (SQLException e) {
                ErrorLogger.logError(e);
                // A failed read cancels the tail task and clears the lesson lists.
                cancelTask(info.bookId, info.memberId);
            }
        }
    }

    public void removeAsync(final int bookId) {
        MyApplication.instance.cachedExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    synchronized (DownloadManager.getInstance()) {
                        for (DownloadInfo task : activeTasks) {
                            // Every queued book, including the one kept below, is marked stopped
                            // in the database.
                            stopTask(task.bookId, task.memberId);
                        }
                        pendingTasks.clear();
                        clearLessons();
                        DownloadInfo target = removeTask(bookId);
                        // The queue is left holding only the given book, if it was queued, and
                        // pending work and lesson lists are dropped.
                        activeTasks.clear();
                        if (target != null) {
                            addTask(target, false);
                        }
                        DownloadInfo current = getCurrentTask();
                        // A worker on this same book is left running. A worker on any other book
                        // is stopped with mode 1.
                        if (current != null && current.bookId != bookId) {
                            stopWorker(1);
                        }
                    }
                } catch (Exception e) {
                    ErrorLogger.logError(e);
                }
            }
        });
    }

    public void broadcastPdfProgress(int bookId, int progress) {
        // Values above 100 are capped. For example, 120 is sent as 100, and lower values pass
        // unchanged.
        if (progress > 100) progress = 100;
        broadcastProgress("download_pdf_loading_update_progress", bookId, progress);
    }

    public synchronized boolean isLastTask(DownloadInfo task) {
        int lastIndex = activeTasks.size() - 1;
        // Compares by bookId, so any copy of the tail book counts, and an empty queue gives false.
        return lastIndex >= 0 && activeTasks.get(lastIndex).bookId == task.bookId;
    }

    /**
     * -1 means no book and does nothing. The lesson lists are cleared on the executor under the
     * lock. The queued or pending task loses its open request, and is removed only when it is not
     * downloadAll.
     */
    public void retryLessonAsync(final int bookId) {
        if (bookId != -1) {
            MyApplication.instance.cachedExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        synchronized (DownloadManager.getInstance()) {
                            clearLessons();
                            DownloadInfo info = findActiveTask(bookId);
                            if (info == null) {
                                info = findPendingTask(bookId);
                            }
                            if (info != null) {
                                info.openAfterLoad = false;
                                if (!info.downloadAll) {
                                    cancelAndRemove(bookId, info.memberId, true);
                                }
                            }
                        }
                    } catch (Exception e) {
                        ErrorLogger.logError(e);
                    }
                }
            });
        }
    }

    public void broadcastEpubProgress(int bookId, int progress) {
        // Same cap at 100 as broadcastPdfProgress, with the EPUB action.
        if (progress > 100) progress = 100;
        broadcastProgress("download_epub_loading_update_progress", bookId, progress);
    }

    protected void enqueuePending(DownloadInfo task) {
        // Moves an equal task to the end instead of keeping two copies.
        if (pendingTasks.contains(task)) {
            pendingTasks.remove(task);
        }
        pendingTasks.add(task);
    }

    public void broadcastError(int bookId) {
        broadcastProgress("download_error", bookId, 0);
    }

    public void broadcastLessonStart(int bookId, int lessonNo) throws SQLException {
        BookDao2.getInstance().updateLessonStatusByNo(1, bookId, lessonNo);
        Intent intent = new Intent("lesson_download_start");
        intent.putExtra("KEY_PARAM_COURSE_ID", bookId);
        intent.putExtra("KEY_PARAM_LESSON_NO", lessonNo);
        BroadcastUtil.sendBroadcast(intent);
    }

    /**
     * When offline, all queued work is stopped and kept as pending (resumeAll(true)). Otherwise
     * the task's final state is stored, it leaves the queue, and the queue restarts.
     */
    public synchronized void enqueueAndStart(DownloadInfo info) throws SQLException {
        if (!NetworkApi.isNetworkAvailable()) {
            resumeAll(true);
            return;
        }
        // Passing true stores the task as done if the DAO reports it complete, and as stopped
        // otherwise.
        reloadTaskState(info, true);
        removeTask(info.bookId);
        // Full reset: the worker stops with mode 1, pending tasks return, and the new tail syncs.
        resetQueue();
    }

    public void broadcastLessonWait(int bookId, int lessonNo) throws SQLException {
        BookDao2.getInstance().updateLessonStatusByNo(4, bookId, lessonNo);
        Intent intent = new Intent("lesson_download_wait");
        intent.putExtra("KEY_PARAM_COURSE_ID", bookId);
        intent.putExtra("KEY_PARAM_LESSON_NO", lessonNo);
        BroadcastUtil.sendBroadcast(intent);
    }

    public void prepareTask(DownloadInfo task) {
        // Only a zero progress is raised to 3, both in memory and in the database. Any other
        // value, such as 40, is left as is.
        if (task.progress == 0) {
            try {
                task.progress = 3;
                BookDao2.getInstance().updateDownloadPdfProgress(task.bookId, task.memberId, 3);
            } catch (SQLException e) {
                // The in-memory progress is already 3 when the database write fails, and the error
                // is only printed.
                e.printStackTrace();
            }
        }
    }

    public void broadcastLessonStop(int bookId, int lessonNo) throws SQLException {
        // Lesson status 2 (stopped) is stored by lesson number before the stop broadcast.
        BookDao2.getInstance().updateLessonStatusByNo(2, bookId, lessonNo);
        Intent intent = new Intent("lesson_download_stop");
        intent.putExtra("KEY_PARAM_COURSE_ID", bookId);
        intent.putExtra("KEY_PARAM_LESSON_NO", lessonNo);
        BroadcastUtil.sendBroadcast(intent);
    }

    public void broadcastLessonError(int bookId, int lessonNo) throws SQLException {
        // Lesson status 5 (error) is stored before the broadcast. queueDownload also uses this
        // when offline.
        BookDao2.getInstance().updateLessonStatusByNo(5, bookId, lessonNo);
        Intent intent = new Intent("lesson_download_error");
        intent.putExtra("KEY_PARAM_COURSE_ID", bookId);
        intent.putExtra("KEY_PARAM_LESSON_NO", lessonNo);
        BroadcastUtil.sendBroadcast(intent);
    }

    public void broadcastLessonOk(int bookId, int lessonNo) throws SQLException {
        // Status 3 and progress 100 are stored together before the done broadcast.
        BookDao2.getInstance().updateLessonStatusByNo(3, bookId, lessonNo);
        BookDao2.getInstance().updateLessonDownloadProgress(bookId, lessonNo, 100);
        Intent intent = new Intent("lesson_download_ok");
        intent.putExtra("KEY_PARAM_COURSE_ID", bookId);
        intent.putExtra("KEY_PARAM_LESSON_NO", lessonNo);
        BroadcastUtil.sendBroadcast(intent);
    }
}
