/*
 * Keeps a cache of media items per page for the open book and loads missing pages on a background
 * task. load() drops cached pages outside the request, works out which requested pages are still
 * missing, and records the new page order. It then either starts a LoadTask or broadcasts
 * completion at once. The task builds a PageMedia per page from database queries and sorts its
 * items into lists by type and mode, and onPostExecute merges them into pageCache before
 * broadcasting. The query methods read pageCache through pageOrder, and setReader must come before
 * load or unloadPages because both read reader.pageCount.
 */
package com.bravano.vvportal.viewer.pdf.mediacontroll.loader;

import android.content.Intent;
import android.os.AsyncTask;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.bookshelf.ShelfTasks;
import com.bravano.vvportal.bookshelf.query.BookDao2;
import com.bravano.vvportal.broadcast.BroadcastUtil;
import com.bravano.vvportal.broadcast.CacheFileUtil;
import com.bravano.vvportal.viewer.pdf.bitmap.PageLayoutUtil;
import com.bravano.vvportal.viewer.pdf.mediacontroll.model.LinkStyle;
import com.bravano.vvportal.viewer.pdf.mediacontroll.model.MediaItem;
import com.bravano.vvportal.viewer.pdf.mediacontroll.model.PageMedia;
import com.bravano.vvportal.viewer.pdf.state.BookState;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

public class MediaLoader {

    /**
     * The one task this loader may have running; startLoadTask cancels it before replacing it.
     */
    private LoadTask loadTask;

    /**
     * Requested page ids that were not cached at the last load; replaced on each load and emptied
     * by clear.
     */
    public HashSet<Integer> pendingIds;

    private BookState reader;// 阅读对象

    // 缓存池
    public HashMap<Integer, PageMedia> pageCache = new HashMap<>();

    /**
     * Display order of page ids; the positions taken by findNextItem and getItems index this list,
     * not page ids, and updateOrder swaps in the caller's list itself.
     */
    public ArrayList<Integer> pageOrder = new ArrayList<>();

    /**
     * Filled once by initItems on the background thread with the book-level item from getPdfBgm;
     * clear sets it back to null so the next task queries it again.
     */
    public ArrayList<MediaItem> allItems;

    /**
     * A cancelled AsyncTask skips onPostExecute, so a cancelled load neither fills the cache nor
     * broadcasts.
     */
    public void cancelLoad() {
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }
    }

    public void setReader(BookState reader) {
        this.reader = reader;
    }

    /**
     * Releases and drops every cached page that is not in keep, after keep is clamped to valid
     * page numbers; a null keep changes nothing.
     */
    public synchronized void unloadPages(HashSet<Integer> keep) {
        if (keep == null) {
            return;
        }
        HashSet<Integer> keepIds = PageLayoutUtil.validPageSet(keep, reader.pageCount);
        HashSet<Integer> cachedIds = new HashSet<>();
        cachedIds.addAll(pageCache.keySet());
        removeCached(cachedIds, keepIds);
    }

    /**
     * Example: with pages 3, 4 and 5 cached and ids {4, 5, 6}, page 3 is released, pendingIds
     * becomes {6} and a task loads only page 6; with ids {4, 5} nothing is pending and the
     * broadcast is sent straight away.
     */
    public synchronized void load(HashSet<Integer> ids, ArrayList<Integer> keep, String path, boolean firstCreateView, boolean firstChange) {
        if (ids == null || keep == null) {
            return;
        }
        HashSet<Integer> validIds = PageLayoutUtil.validPageSet(ids, reader.pageCount);
        ArrayList<Integer> validKeep = PageLayoutUtil.validPages(keep, reader.pageCount);
        HashSet<Integer> cachedIds = new HashSet<>();
        cachedIds.addAll(pageCache.keySet());
        removeCached(cachedIds, validIds);
        pendingIds = PageLayoutUtil.excludePages(validIds, cachedIds);
        // The order is updated before branching so that loopChange, true when the order differs,
        // travels with the broadcast on either path.
        boolean loopChange = updateOrder(validKeep);
        if (!pendingIds.isEmpty()) {
            startLoadTask(pendingIds, path, firstChange, firstCreateView, loopChange);
        } else {
            broadcastLoadComplete(firstChange, firstCreateView, loopChange);
        }
    }

    /**
     * Checks the page order, not the cache, so it can be true for a page whose media has not
     * loaded yet.
     */
    public synchronized boolean containsPage(int id) {
        return pageOrder.contains(id);
    }

    public synchronized boolean sameOrderAs(ArrayList<Integer> newOrder) {
        return pageOrder.equals(newOrder);
    }

    // 返回 {是否找到, 页位置, 条目位置}
    public synchronized int[] findNextItem(int pagePosition, int position, int type) {
        // Scans pageOrder from pagePosition for the first cached page whose list for type has an
        // entry at position, e.g. start page 0 with two items and position 2 fails there, then
        // page 1 with one item matches as {1, 1, 0}; pages not cached, or whose type maps to no
        // list, are passed over without touching position.
        int targetPage = 0;
        boolean found = false;

        while (pagePosition < pageOrder.size()) {

            int pageId = pageOrder.get(pagePosition);

            PageMedia pm = pageCache.get(pageId);

            if (pm != null) {
                ArrayList<MediaItem> currentItems = getListByType(type, pm);

                if (currentItems != null) {
                    if (position < currentItems.size()) {
                        targetPage = pagePosition;
                        found = true;
                        break;
                    } else {
                        // 跳过当前页面PageMedia
                        if (pagePosition < pageOrder.size()) {
                            // Later pages are matched from their first item, so a match beyond the
                            // starting page always reports item position 0.
                            position = 0;
                        }
                    }
                }
            }

            pagePosition++;
        }
        if (!found) {
            // With no match the result is {0, 0, 0}.
            position = 0;
        }
        return new int[]{found ? 1 : 0, targetPage, position};
    }

    /**
     * Maps a type code to one of the page's lists; codes not listed, or a null page, give null,
     * which callers treat as no items.
     */
    private ArrayList<MediaItem> getListByType(int type, PageMedia pageMedia) {
        ArrayList<MediaItem> currentItems = null;
        if (pageMedia != null) {
            switch (type) {
                case 1:
                case 3:
                case 7:
                case 8:
                    currentItems = pageMedia.mainItems;
                    break;
                case 2:
                    currentItems = pageMedia.linkItems;
                    break;
                case 5:
                case 10:
                    currentItems = pageMedia.singleItems;
                    break;
                case 6:
                case 11:
                    currentItems = pageMedia.bookmarkItems;
                    break;
                default:
                    break;
            }
        }
        return currentItems;
    }

    /**
     * The request's flags are copied into the task so its broadcast reports them; with no reader
     * nothing starts and no broadcast is sent.
     */
    private void startLoadTask(HashSet<Integer> ids, String path, boolean firstChange, boolean firstCreateView, boolean loopChange) {
        cancelLoad();

        if (reader != null) {
            loadTask = new LoadTask(reader.bookId, reader.isDoublePage, reader.pageCount, path, firstChange, firstCreateView, loopChange);
            loadTask.executeOnExecutor(MyApplication.instance.cachedExecutor, ids);
        }
    }

    /**
     * Copies the reader's book id, layout and page count when it is created, so a later setReader
     * does not change a running task.
     */
    class LoadTask extends AsyncTask<HashSet<Integer>, Void, HashMap<Integer, PageMedia>> {

        private final int bookId, pageCount;
        private final boolean twoPage;
        private final String path;
        private final boolean firstChange, firstCreateView, loopChange;

        public LoadTask(int bookId, boolean twoPage, int pageCount, String path, boolean firstChange, boolean firstCreateView, boolean loopChange) {
            this.bookId = bookId;
            this.twoPage = twoPage;
            this.pageCount = pageCount;
            this.path = path;
            this.firstChange = firstChange;
            this.firstCreateView = firstCreateView;
            this.loopChange = loopChange;
        }

        /**
         * The style is looked up in the loader's current reader on the background thread and is
         * null when no setting matches.
         */
        private LinkStyle getSlotFor(MediaItem m) {
            LinkStyle slot = getSource(getSlotType(m.type));
            return slot;
        }

        /**
         * Only types 1, 2 and 4 get their own slot key; every other type shares key 0.
         */
        private int getSlotType(int type) {
            int slotType;

            switch (type) {
                case 2:
                    slotType = 2;
                    break;

                case 1:
                    slotType = 1;
                    break;

                case 4:
                    slotType = 3;
                    break;

                default:
                    slotType = 0;
                    break;
            }
            return slotType;
        }

        // 删除缓存目录中除 path 以外的文件
        private void deleteOldFiles() {
            // listFiles gives null for a missing directory, so nothing is deleted; each other file
            // is renamed with a "_delete" suffix and deleted under that name, so if the rename
            // fails the file stays.
            File dir = CacheFileUtil.getMediaCacheDir(bookId);
            File[] files = dir.listFiles();
            if (files != null) {
                for (File f : files) {
                    if (path != null) {
                        if (!f.getAbsolutePath().equals(path)) {
                            if (f.exists()) {
                                File f2 = new File(f.getAbsolutePath() + "_delete");
                                f.renameTo(f2);
                                f2.delete();
                            }
                        }
                    } else {
                        if (f.exists()) {
                            File f2 = new File(f.getAbsolutePath() + "_delete");
                            f.renameTo(f2);
                            f2.delete();
                        }
                    }
                }
            }
        }

        // 页面媒体
        private void loadMediaRange(int bookId, int pageIndex, ArrayList<MediaItem> result) {
            // Page index 0 or below yields no items; stored coordinates are divided by one million
            // into the float fields, e.g. 250000000 becomes 250.0, and on a query error nothing is
            // added.
            if (pageIndex > 0) {
                try {
                    ArrayList<MediaItem> items = BookDao2.getInstance().getBookLinks(bookId, pageIndex);
                    for (MediaItem item : items) {
                        item.left = item.left / 1000000;
                        item.top = item.top / 1000000;
                        item.right = item.right / 1000000;
                        item.bottom = item.bottom / 1000000;
                        result.add(item);
                    }
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * Adds the book-level item when one exists; a null result or a query error adds nothing.
         */
        private void loadSingle(int bookId, ArrayList<MediaItem> items) {
            try {
                MediaItem item = BookDao2.getInstance().getPdfBgm(bookId);
                if (item == null) {
                    return;
                }
                items.add(item);
            } catch (SQLException exception) {
                exception.printStackTrace();
            }
        }

        /**
         * Takes every mode 2 item whatever its type.
         */
        private void collectMode2(ArrayList<MediaItem> items, ArrayList<MediaItem> list) {
            for (MediaItem item : items) {
                if (item.mode == 2) {
                    list.add(item);
                }
            }
        }

        /**
         * Adds the page-level item for this page when one exists, into the list passed in.
         */
        private void loadOne(int bookId, int pageOne, ArrayList<MediaItem> items) {
            try {
                MediaItem poser = BookDao2.getInstance().getPageBgm(bookId, pageOne);
                if (poser == null) {
                    return;
                }
                items.add(poser);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }

        /**
         * Keeps only items that are both type 4 and mode 3.
         */
        private void collectType4Mode3(ArrayList<MediaItem> items, ArrayList<MediaItem> list) {
            for (MediaItem item : items) {
                if (item.type == 4) {
                    if (item.mode == 3) {
                        list.add(item);
                    }
                }
            }
        }

        /**
         * Keeps only items that are both type 1 and mode 3.
         */
        private void collectType1Mode3(ArrayList<MediaItem> items, ArrayList<MediaItem> list) {
            for (MediaItem item : items) {
                if (item.type == 1) {
                    if (item.mode == 3) {
                        list.add(item);
                    }
                }
            }
        }

        public PageMedia buildPage(int bookId, int pageIndex, boolean twoPage, int pageCount) {
            // Gives null for a page that is not ready or once the task is cancelled;
            // doInBackground leaves such pages out of its result.
            if (!PageLayoutUtil.isPageReady(bookId, pageIndex, twoPage, pageCount) || isCancelled()) {
                return null;
            }

            PageMedia media = new PageMedia(pageIndex);

            loadMediaRange(bookId, pageIndex, media.pageItems);
            if (isCancelled()) {
                return null;
            }

            // Slots are given only to the page's own items, not to the page-level item in
            // singleItems.
            loadOne(bookId, pageIndex, media.singleItems);
            for (MediaItem pageMedia : media.pageItems) {
                // The filtered lists share these objects with pageItems, so a slot set here shows
                // through every list.
                pageMedia.slot = getSlotFor(pageMedia);
            }

            // mode=2
            collectMode2(media.pageItems, media.mainItems);

            // type=4 mode=3
            collectType4Mode3(media.pageItems, media.bookmarkItems);

            // type=1, mode=3
            collectType1Mode3(media.pageItems, media.linkItems);
            return media;
        }

        /**
         * Deletes old cache files, updates shelf records for each page, makes sure the book-level
         * items exist, then builds each page in turn.
         */
        @Override
        protected HashMap<Integer, PageMedia> doInBackground(HashSet<Integer>... params) {
            // 删除老的媒体文件
            deleteOldFiles();

            HashMap<Integer, PageMedia> result = new HashMap<>();
            HashSet<Integer> ids = params[0];

            for (int pageIndex : ids) {
                ShelfTasks.updateShelfBook(bookId, pageIndex);
            }

            initItems(bookId);

            for (int pageIndex : ids) {
                PageMedia pm = buildPage(bookId, pageIndex, twoPage, pageCount);

                if (pm != null) {
                    result.put(pageIndex, pm);
                }
            }
            return result;
        }

        /**
         * Does nothing when allItems already exists, so the book-level query runs once until clear
         * resets it.
         */
        public void initItems(int bookId) {
            if (allItems == null) {
                allItems = new ArrayList<>();
                loadSingle(bookId, allItems);
            }
        }

        /**
         * Runs on the main thread and hands the finished map to the loader.
         */
        @Override
        protected void onPostExecute(HashMap<Integer, PageMedia> pl) {
            super.onPostExecute(pl);
            cacheAndNotify(pl, firstChange, firstCreateView, loopChange);
        }
    }

    /**
     * Broadcasts even when no page was built, so listeners still learn the request ended.
     */
    private synchronized void cacheAndNotify(HashMap<Integer, PageMedia> pl, boolean firstChange, boolean firstCreateView, boolean loopChange) {
        if (!pl.isEmpty()) {
            pageCache.putAll(pl);
        }
        broadcastLoadComplete(firstChange, firstCreateView, loopChange);
    }

    /**
     * With a null keep every id in requestIds is removed; each cached page is released before it
     * leaves the map.
     */
    private synchronized void removeCached(HashSet<Integer> requestIds, HashSet<Integer> keep) {
        if (keep != null) {
            requestIds = PageLayoutUtil.excludePages(requestIds, keep);
        }
        if (!requestIds.isEmpty()) {
            for (int pageIndex : requestIds) {
                PageMedia pm = pageCache.get(pageIndex);
                if (pm != null) {
                    pm.release();
                    pageCache.remove(pageIndex);
                }
            }
        }
    }

    /**
     * index is a position in pageOrder; one at or past the end gives an empty list.
     */
    public synchronized ArrayList<MediaItem> getItems(int index, int mediaType) {
        if (index < pageOrder.size()) {
            return getItemsByType(pageOrder.get(index), mediaType);
        }
        return new ArrayList<>();
    }

    /**
     * passId is a page id; returns the page's own items followed by its page-level items in a new
     * list.
     */
    public synchronized ArrayList<MediaItem> getAllItems(int passId) {
        ArrayList<MediaItem> items = new ArrayList<>();
        PageMedia pm = pageCache.get(passId);
        if (pm != null) {
            ArrayList<MediaItem> pageItems = pm.pageItems;
            ArrayList<MediaItem> singleItems = pm.singleItems;
            if (pageItems != null && !pageItems.isEmpty()) {
                items.addAll(pageItems);
            }
            if (singleItems != null && !singleItems.isEmpty()) {
                items.addAll(singleItems);
            }
        }
        return items;
    }

    /**
     * pageIndex is a page id, not a position; the copy means callers cannot alter the cached list.
     */
    public synchronized ArrayList<MediaItem> getItemsByType(int pageIndex, int type) {
        ArrayList<MediaItem> items = new ArrayList<>();
        PageMedia pm = pageCache.get(pageIndex);
        if (pm != null) {
            ArrayList<MediaItem> currentItems = getListByType(type, pm);
            if (currentItems != null && !currentItems.isEmpty()) {
                items.addAll(currentItems);
            }
        }
        return items;
    }

    /**
     * Lists compare element by element in order, so [2, 3] and [3, 2] count as a change.
     */
    public synchronized boolean updateOrder(ArrayList<Integer> newOrder) {
        boolean result = false;

        if (!pageOrder.equals(newOrder)) {
            pageOrder = newOrder;
            result = true;
        }
        return result;
    }

    /**
     * Concatenates the type's lists in page order, skipping pages not yet cached.
     */
    public synchronized ArrayList<MediaItem> getItemsOfType(int mediaType) {
        ArrayList<MediaItem> items = new ArrayList<>();
        for (int pageIndex : pageOrder) {
            PageMedia pm = pageCache.get(pageIndex);
            if (pm != null) {
                ArrayList<MediaItem> currentItems = getListByType(mediaType, pm);
                if (currentItems != null && !currentItems.isEmpty()) {
                    items.addAll(currentItems);
                }
            }
        }
        return items;
    }

    /**
     * True as soon as any ordered, cached page holds a page-level item in singleItems.
     */
    public synchronized boolean hasPendingItems() {
        for (int pageIndex : pageOrder) {
            PageMedia pm = pageCache.get(pageIndex);
            if (pm != null) {
                if (!pm.singleItems.isEmpty()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Null when there is no reader, the settings map is null or empty, or it has no entry for
     * slot.
     */
    public LinkStyle getSource(int slot) {
        LinkStyle source = null;

        if (reader != null) {
            HashMap<Integer, LinkStyle> linkSettingArray = reader.linkSettings;
            if (linkSettingArray != null && linkSettingArray.size() > 0) {
                source = linkSettingArray.get(slot);
            }
        }
        return source;
    }

    /**
     * Cancels the task first so it cannot refill the cache, then releases every cached page and
     * empties the order, pending set and book-level items.
     */
    public void clear() {
        cancelLoad();

        HashSet<Integer> ids = new HashSet<>();
        ids.addAll(pageCache.keySet());
        removeCached(ids, null);
        pageOrder.clear();
        if (pendingIds != null) {
            pendingIds.clear();
        }

        if (allItems != null) {
            allItems.clear();
            allItems = null;
        }
    }

    private void broadcastLoadComplete(boolean firstChange, boolean firstCreateView, boolean loopChange) {
        // Listeners tell the three cases apart by the boolean extras set below.
        Intent intent = new Intent("com.bravano.vvportal.viewer.media.data.load.complete");
        intent.putExtra("KEY_MEDIA_FIRST_CHANGE", firstChange);
        intent.putExtra("KEY_MEDIA_FIRST_CREATE_VIEW", firstCreateView);
        intent.putExtra("KEY_MEDIA_LOOP_CHANGE", loopChange);
        BroadcastUtil.sendBroadcast(intent);
    }
}
