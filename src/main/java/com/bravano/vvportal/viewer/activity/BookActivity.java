/*
 * All reader state lives in viewerState, a BookState that is read in onCreate and written back in
 * onSaveInstanceState. A page change runs goToPage → showPages → loadPage, which decodes cached
 * page images on the shared executor and returns them through onBitmapLoaded, then loadMedia,
 * whose completion comes back as a broadcast to onMediaLoaded. onMediaLoaded rebuilds the link
 * overlays and restarts the background music. Audio is steered by four flags (backgroundPlaying,
 * pageMusicPlaying, linkMusicPlaying, videoPlayState), and each playing path checks them before it
 * calls mediaService. mediaService stays null until the bind completes, so every use of it is
 * guarded.
 */
package com.bravano.vvportal.viewer.activity;

import android.app.FragmentManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.ecnup.aAyu8S3.R;
import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.bookshelf.query.BookDao;
import com.bravano.vvportal.broadcast.BroadcastUtil;
import com.bravano.vvportal.broadcast.CacheFileUtil;
import com.bravano.vvportal.control.BookManager;
import com.bravano.vvportal.display.DisplayUtil;
import com.bravano.vvportal.entity.Book;
import com.bravano.vvportal.export.BookSetUiHelper;
import com.bravano.vvportal.logs.ErrorLogger;
import com.bravano.vvportal.viewer.audio.BaseViewerFragment;
import com.bravano.vvportal.viewer.pdf.PdfPageRenderer;
import com.bravano.vvportal.viewer.pdf.bitmap.BitmapUtil;
import com.bravano.vvportal.viewer.pdf.bitmap.PageLayoutUtil;
import com.bravano.vvportal.viewer.pdf.loader.BitmapLoadTask;
import com.bravano.vvportal.viewer.pdf.loader.MenuFragment;
import com.bravano.vvportal.viewer.pdf.mediacontroll.controller.PDFMediaService;
import com.bravano.vvportal.viewer.pdf.mediacontroll.link.LinkView;
import com.bravano.vvportal.viewer.pdf.mediacontroll.link.PdfOverlayView;
import com.bravano.vvportal.viewer.pdf.mediacontroll.loader.MediaLoader;
import com.bravano.vvportal.viewer.pdf.mediacontroll.model.MediaItem;
import com.bravano.vvportal.viewer.pdf.search.SearchFragment;
import com.bravano.vvportal.viewer.pdf.state.BookState;
import com.bravano.vvportal.viewer.pdf.toolbar.ToolBarFragment;
import com.bravano.vvportal.viewer.video.view.FullScreenVideoView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

/**
 * The PDF reader. It shows the page images that PdfPageRenderer prepared (one page, or two side by
 * side in landscape), turns pages by swipe or by a tap near the edge, keeps the last page and the
 * bookmarks, stops at the free pages of a trial, lays the media links of the shown pages over them
 * and plays the book's audio through PDFMediaService, which also holds the video view while
 * PDFVideoActivity plays it full screen.
 */
public class BookActivity extends BaseReaderActivity<BookState> implements BaseViewerFragment.MediaControlListener,
        LinkView.LinkListener, BitmapLoadTask.BitmapLoadCallback, ServiceConnection, PDFMediaService.AudioListener {

    /**
     * Key of the BookState in both the start intent and the saved instance state, so a first start
     * and a re-creation read it the same way.
     */
    private static final String KEY_PDF_STATE_DATA = "KEY_PDF_STATE_DATA";
    /**
     * The fragment tags let onCreate, hideMenus and closeSearch find fragments the FragmentManager
     * has already restored, instead of adding duplicates.
     */
    private static final String TAG_TOOL_BAR = "tag_frag_viewer_tool_bar";
    private static final String TAG_MENU = "tag_frag_viewer_menu";
    private static final String TAG_SEARCH = "tag_frag_viewer_search";

    /** The tool bar shows the page range of a spread. */
    public boolean showPageNum = true;
    /** A trial: the tool bar shows no page range. */
    public boolean isPreviewMode;
    /** Two pages are laid out side by side. */
    public boolean spreadMode;
    /** Only the right half of a spread is shown; this reader always shows the whole spread. */
    public boolean spreadRightHalf;

    /**
     * Found again by tag after a re-creation. Its view exists only after onStart, so callers check
     * getView() before they update it.
     */
    private ToolBarFragment toolBar;
    private ImageView leftPageView;
    private ImageView rightPageView;
    private FrameLayout linkLayer;
    private TextView bookmarkBtn;
    /**
     * Fetches the link items of the shown pages. onMediaLoaded reads them back once the
     * load-complete broadcast arrives.
     */
    private final MediaLoader mediaLoader = new MediaLoader();
    /**
     * The link views now laid on linkLayer. releaseOverlays empties this list and the layer
     * together, so the two stay in step.
     */
    private final ArrayList<PdfOverlayView> overlays = new ArrayList<>();
    private ReaderReceiver receiver;
    private PDFMediaService mediaService;
    /**
     * The full-screen video view is kept here so onServiceConnected can hand it to a service that
     * binds later.
     */
    private FullScreenVideoView heldVideoView;
    /**
     * Read once in onCreate and passed to every BitmapLoadTask that decodes a page image.
     */
    private String pageImageKey;

    // audio: the link or page music that plays, else the background music
    private ArrayList<HashMap<String, String>> audioQueue = new ArrayList<>();
    /**
     * The item last chosen as background music. playBackground compares against it to resume the
     * same music instead of restarting it.
     */
    private MediaItem backgroundItem;
    /**
     * Pausing never clears this flag; only a stop does. That is why a later playBackground or
     * onResume can resume the paused background music.
     */
    private boolean backgroundPlaying;
    private boolean pageMusicPlaying;
    private boolean linkMusicPlaying;
    /**
     * The last decrypted file handed to the service. loadMedia passes it to the loader.
     */
    private String playingPath;
    /**
     * 2 while the page's video plays, 1 otherwise (see setVideoPlayState). It starts at 1, so
     * background music may play before any video has reported.
     */
    private int videoPlayState = 1;
    /**
     * False until the first loadMedia. This makes goToPage treat the first page as changed even
     * when it equals the saved currentPage.
     */
    private boolean mediaCreated;

    ///////////////////////////////////////////////////////////////////////////
    // pages
    ///////////////////////////////////////////////////////////////////////////

    /**
     * Two pages side by side in landscape when the book allows it; the page rect follows.
     */
    private void computeLayout() {
        // Landscape alone is not enough: the book must also allow double pages. A portrait screen
        // always gets a single page.
        viewerState.isDoublePage = DisplayUtil.isLandscape() && viewerState.allowDoublePage;
        viewerState.isSinglePageMode = !viewerState.isDoublePage;
        viewerState.isTwoPageLayoutShown = viewerState.isDoublePage;
        spreadMode = viewerState.isDoublePage;

        // A book without a stored page size is fitted as a page of the screen's size.
        int width = viewerState.pageWidth > 0 ? viewerState.pageWidth : DisplayUtil.getScreenWidth();
        int height = viewerState.pageHeight > 0 ? viewerState.pageHeight : DisplayUtil.getScreenHeight();
        // The screen rect is computed from the stored page size, or from the screen size when none
        // is stored. pageX, pageY, pageW and pageH below come from this rect.
        viewerState.setScreenRects(PageLayoutUtil.computeScreenFit(width, height));

        // In spread mode each page gets half the rect width. For example, pageX 40 and pageW 1200
        // place the left page at 40 and the right page at 640, each 600 wide.
        int pageW = (int) (spreadMode ? viewerState.pageW / 2 : viewerState.pageW);
        placePage(leftPageView, (int) viewerState.pageX, pageW);
        placePage(rightPageView, (int) viewerState.pageX + pageW, pageW);
        rightPageView.setVisibility(spreadMode ? View.VISIBLE : View.GONE);
    }

    /**
     * Both page views share the rect's top and height; only the left margin and the width differ.
     * loadPage later reads these layout params as the decode size, so this must run first.
     */
    private void placePage(ImageView view, int x, int width) {
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(width, (int) viewerState.pageH);
        lp.setMargins(x, (int) viewerState.pageY, 0, 0);
        view.setLayoutParams(lp);
    }

    /**
     * Shows the page (or the spread holding it), keeps it as the last page and loads its media.
     * A trial stops at the last free page and offers the purchase.
     */
    public void goToPage(int page) {
        // Example: in a trial with readablePageCount 10, a request for page 12 shows the trial-end
        // prompt and then lands on page 10.
        if (viewerState.isTrial && page > viewerState.readablePageCount) {
            onTrialEnd();
            page = viewerState.readablePageCount;
        }
        // Clamped against the full pageCount, after the trial cut, so the page also stays inside
        // the book when no trial applies.
        page = PageLayoutUtil.clampPage(page, viewerState.pageCount);
        // A repeated request for the page already shown only redraws it. It does not save the page
        // again or reload its media.
        boolean changed = page != viewerState.currentPage || !mediaCreated;
        viewerState.currentPage = page;
        showPages();
        if (changed) {
            saveLastPage(page);
            loadMedia(!mediaCreated, changed);
            // The pages around this one are fetched; the whole book only by a download of it.
            BookManager.getInstance().syncAnnotations(viewerState.bookId, page, !viewerState.isDoublePage,
                    viewerState.readablePageCount, 0, false);
        }
    }

    @Override
    public void nextPage() {
        // In a spread the next page follows the right-hand page, so spread 4–5 goes to 6. A single
        // page goes from 4 to 5.
        int next = spreadMode ? viewerState.rightPageNo + 1 : viewerState.currentPage + 1;
        // Past the last page nothing happens. The trial limit is enforced later, in goToPage.
        if (next > viewerState.pageCount) {
            return;
        }
        goToPage(next);
    }

    @Override
    public void previousPage() {
        // Steps back from the left-hand page. In a spread, showPages then picks the spread that
        // holds that page. Page 1 has no previous page.
        int previous = viewerState.leftPageNo - 1;
        if (previous >= 1) {
            goToPage(previous);
        }
    }

    private void showPages() {
        // leftPageNo and rightPageNo are recomputed from currentPage on every call. nextPage,
        // previousPage, the bookmarks and the media all read them from here.
        int[] pages = PageLayoutUtil.getSpreadPageNumbers(viewerState.isTwoPageLayoutShown, viewerState.isSinglePageMode,
                false, viewerState.pageCount, viewerState.currentPage);
        viewerState.leftPageNo = pages[0];
        viewerState.rightPageNo = pages[1];
        loadPage(leftPageView, pages[0]);
        // The right-hand number is still stored in single-page mode, but only a spread loads an
        // image into rightPageView.
        if (spreadMode) {
            loadPage(rightPageView, pages[1]);
        }
        updateToolBar();
        updateBookmarkButton();
    }

    /**
     * The page image is the encrypted, screen-sized image that PdfPageRenderer cached for the page.
     * A page that is not cached yet, past the end, or outside the trial shows the blank page.
     */
    private void loadPage(ImageView view, int page) {
        // Example: book 12, page 3 gives "pdf_page_12_3". The key is set as the view's tag before
        // the decode starts, so onBitmapLoaded can tell whether the view still shows this page.
        String cacheKey = "pdf_page_" + viewerState.bookId + "_" + page;
        view.setTag(cacheKey);
        // Page 0, pages past the end and pages beyond the trial's readablePageCount all count as
        // unreadable.
        boolean readable = page >= 1 && page <= viewerState.readablePageCount;
        if (readable && PageLayoutUtil.isPageCached(viewerState.bookId, page)) {
            String path = CacheFileUtil.getBookDataFile(viewerState.bookId, page).getAbsolutePath();
            // Decoding runs on the shared executor at the view's laid-out size, and the result
            // returns through onBitmapLoaded.
            MyApplication.instance.cachedExecutor.execute(new BitmapLoadTask(this, path, page, view,
                    view.getLayoutParams().width, view.getLayoutParams().height, pageImageKey, cacheKey));
        } else {
            view.setImageBitmap(BitmapUtil.loadBlankPage());
        }
    }

    @Override
    public void onBitmapLoaded(final String cacheKey, final Bitmap bitmap, final ImageView imageView) {
        // BitmapLoadTask calls back from an executor thread, and views may only be touched on the
        // UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A view that has moved on to another page keeps that page.
                if (bitmap != null && cacheKey.equals(imageView.getTag())) {
                    imageView.setImageBitmap(bitmap);
                }
            }
        });
    }

    private boolean isPageShown(int page) {
        // A right-hand page number counts only in spread mode, because in single-page mode
        // rightPageNo is not on screen.
        return page == viewerState.leftPageNo || (spreadMode && page == viewerState.rightPageNo);
    }

    /**
     * The database write runs off the UI thread. A failure is logged and swallowed, so it never
     * interrupts reading.
     */
    private void saveLastPage(final int page) {
        MyApplication.instance.cachedExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    BookDao.getInstance().saveLastReadPage(viewerState.bookId, page);
                } catch (Exception e) {
                    ErrorLogger.log(e);
                }
            }
        });
    }

    private void onTrialEnd() {
        Toast.makeText(this, R.string.viewer_trial_end, Toast.LENGTH_SHORT).show();
        // A book free once logged in asks for the login, any other for the purchase.
        if (BookSetUiHelper.getDisplayMode(viewerState.book.chargeType, viewerState.book.payStatus) == 1) {
            switchViewMode(true);
        } else {
            openBookFromViewerData(viewerState);
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // bars, menu, search, bookmarks
    ///////////////////////////////////////////////////////////////////////////

    private void updateToolBar() {
        // Calls made before the tool bar has its view are skipped; onStart repeats the update once
        // the view exists.
        if (toolBar != null && toolBar.getView() != null) {
            toolBar.updatePageNumber();
            toolBar.setMediaMode(getMediaMode());
            toolBar.setPageMusicSelected(pageMusicPlaying);
        }
    }

    @Override
    protected void toggleBars() {
        // With a tool bar, hiding goes through it. Only without one is the flag flipped here. The
        // bookmark button follows either way.
        boolean hidden = !viewerState.isBarHidden;
        if (toolBar != null) {
            toolBar.setBarHidden(hidden);
        } else {
            viewerState.isBarHidden = hidden;
        }
        bookmarkBtn.setVisibility(hidden ? View.INVISIBLE : View.VISIBLE);
    }

    /**
     * Closes the menu and the search and hides the bars, e.g. before the purchase dialog.
     */
    public void hideMenus() {
        MenuFragment menu = (MenuFragment) getFragmentManager().findFragmentByTag(TAG_MENU);
        if (menu != null) {
            // Allowing state loss lets this run even after the activity has saved its state, for
            // example while a dialog opens.
            menu.dismissAllowingStateLoss();
        }
        closeSearch();
        if (!viewerState.isBarHidden) {
            toggleBars();
        }
    }

    public void onMenuDismissed() {
        if (toolBar != null && toolBar.getView() != null) {
            toolBar.deselectMenu();
        }
    }

    public void closeSearch() {
        viewerState.isSearching = false;
        FragmentManager fm = getFragmentManager();
        SearchFragment search = (SearchFragment) fm.findFragmentByTag(TAG_SEARCH);
        if (search != null) {
            // Removed with state loss allowed, so closing the search never throws after
            // onSaveInstanceState.
            fm.beginTransaction().remove(search).commitAllowingStateLoss();
        }
    }

    private void updateBookmarkButton() {
        // Only the left-hand page's bookmark is shown, in a spread as well.
        bookmarkBtn.setSelected(viewerState.bookmarks.contains(viewerState.leftPageNo));
    }

    /**
     * Adds or removes the bookmark of the left page shown. It is stored for the signed-in member.
     */
    private void toggleBookmark() {
        // Kept as an Integer so remove() below removes the element equal to the page, not the
        // element at that index. With an int, page 3 would remove the fourth bookmark.
        Integer page = viewerState.leftPageNo;
        boolean add = !viewerState.bookmarks.contains(page);
        if (add) {
            viewerState.bookmarks.add(page);
        } else {
            viewerState.bookmarks.remove(page);
        }
        // Without a push setting the change stays in memory and is not sent to BookManager.
        if (MyApplication.instance.pushSetting != null) {
            int memberId = MyApplication.instance.pushSetting.memberId;
            if (add) {
                // Adding goes through updateBookRecord; removing goes through updateBookPage.
                BookManager.getInstance().updateBookRecord(viewerState.bookId, page, memberId);
            } else {
                BookManager.getInstance().updateBookPage(viewerState.bookId, page, memberId);
            }
        }
        updateBookmarkButton();
    }

    ///////////////////////////////////////////////////////////////////////////
    // page media
    ///////////////////////////////////////////////////////////////////////////

    private void loadMedia(boolean firstCreateView, boolean firstChange) {
        HashSet<Integer> ids = new HashSet<>();
        ArrayList<Integer> order = new ArrayList<>();
        // Always holds the left page, then the right page only in a spread and only when it is
        // readable. This keeps trial pages beyond the limit without media.
        order.add(viewerState.leftPageNo);
        if (spreadMode && viewerState.rightPageNo <= viewerState.readablePageCount) {
            order.add(viewerState.rightPageNo);
        }
        ids.addAll(order);
        // Set before the load starts, so later calls to goToPage treat only real page changes as
        // changes.
        mediaCreated = true;
        mediaLoader.load(ids, order, playingPath, firstCreateView, firstChange);
    }

    /**
     * Lays the links of the shown pages over them and starts the page's background music.
     */
    private void onMediaLoaded() {
        // The old overlays are released first. Otherwise the previous page's links and their media
        // would stay on the layer.
        releaseOverlays();
        addOverlays(viewerState.leftPageNo, false);
        if (spreadMode) {
            addOverlays(viewerState.rightPageNo, true);
        }
        if (toolBar != null && toolBar.getView() != null) {
            toolBar.setBgmVisible(getBackgroundItem() != null);
            // Link-music availability comes from the left page only.
            toolBar.setHasLinkMusic(!mediaLoader.getItemsByType(viewerState.leftPageNo, 2).isEmpty());
        }
        playBackground();
        updateToolBar();
    }

    private void addOverlays(int page, boolean isSecondPage) {
        for (MediaItem item : mediaLoader.getAllItems(page)) {
            // Background music has no area on the page.
            if (item.mode == 8 || item.mode == 9 || item.right <= 0 || item.bottom <= 0) {
                continue;
            }
            LinkView linkView = new LinkView(this);
            // The view joins linkLayer before initLink, so it already has a parent when it sets
            // itself up.
            linkLayer.addView(linkView);
            linkView.initLink(item, this, viewerState, isSecondPage);
            overlays.add(linkView);
        }
    }

    private void releaseOverlays() {
        for (PdfOverlayView overlay : overlays) {
            overlay.releaseMedia();
        }
        overlays.clear();
        linkLayer.removeAllViews();
    }

    /**
     * 2 while link music plays, otherwise 1 when the left page has any type-1 items, else 0.
     */
    private int getMediaMode() {
        if (linkMusicPlaying) {
            return 2;
        }
        return mediaLoader.getItemsByType(viewerState.leftPageNo, 1).isEmpty() ? 0 : 1;
    }

    /**
     * The page's own background music, else the book's.
     */
    private MediaItem getBackgroundItem() {
        // Uses the first type-5 item of the left page. Without one, it falls back to the first
        // item of the loader's allItems.
        ArrayList<MediaItem> pageBgm = mediaLoader.getItemsByType(viewerState.leftPageNo, 5);
        if (!pageBgm.isEmpty()) {
            return pageBgm.get(0);
        }
        if (mediaLoader.allItems != null && !mediaLoader.allItems.isEmpty()) {
            return mediaLoader.allItems.get(0);
        }
        return null;
    }

    /**
     * Plays the background music unless the reader paused it, or a link, the page music or a
     * video plays.
     */
    private void playBackground() {
        // The checks run while the service is bound and while no queued music or video plays.
        // onServiceConnected, playNextQueued and setVideoPlayState call this again once those
        // conditions change.
        if (mediaService == null || linkMusicPlaying || pageMusicPlaying || videoPlayState == 2) {
            return;
        }
        MediaItem item = getBackgroundItem();
        // A paused or missing background stops any running background music but still records the
        // item, so a later equals check compares against the current page's item.
        if (item == null || item.mediaList == null || item.mediaList.isEmpty() || viewerState.isBgmPaused) {
            if (backgroundPlaying) {
                mediaService.stopAudio();
                backgroundPlaying = false;
            }
            backgroundItem = item;
            return;
        }
        // Same item, still marked playing and the service still holding audio: the paused music
        // resumes where it stopped instead of restarting.
        if (item.equals(backgroundItem) && backgroundPlaying && mediaService.hasAudio()) {
            mediaService.resumeAudio();
            return;
        }
        backgroundItem = item;
        // Only the first segment of the item plays, looped. The flag reflects whether the service
        // actually took the audio.
        backgroundPlaying = playSegment(item.mediaList.get(0), true);
    }

    /**
     * Decrypts the segment's file into the media cache and plays it from its start to its end
     * (seconds; an end of 0 plays to the end of the file).
     */
    private boolean playSegment(HashMap<String, String> segment, boolean loop) {
        String fileName = segment.get("KEY_FILE_NAME");
        String path = BitmapUtil.getDecryptedPath(viewerState.bookId, fileName, segment.get("KEY_MEDIA_PWD"));
        // A missing file or an unbound service both show the missing-media toast and report
        // failure, so playNextQueued moves on to the next segment.
        if (path == null || mediaService == null) {
            onFileMissing(false);
            return false;
        }
        playingPath = path;
        mediaService.playAudio(path, toMillis(segment.get("KEY_START_TIME")), toMillis(segment.get("KEY_END_TIME")), loop);
        return mediaService.hasAudio();
    }

    /**
     * Converts a seconds string to milliseconds: "1.5" gives 1500, null or empty gives 0, and
     * unparsable text gives 0 instead of throwing.
     */
    private static int toMillis(String seconds) {
        try {
            return TextUtils.isEmpty(seconds) ? 0 : (int) (Float.parseFloat(seconds) * 1000);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Plays the queued segments one after the other; when they end the background music returns.
     */
    private void playNextQueued() {
        // Drops segments from the head until one starts. Example: if the first of three has no
        // file, the second plays and the third waits for onAudioCompleted.
        while (!audioQueue.isEmpty()) {
            if (playSegment(audioQueue.remove(0), false)) {
                return;
            }
        }
        // Once the queue is empty, all three music flags are cleared, so playBackground's guard
        // lets the background music back in.
        linkMusicPlaying = false;
        pageMusicPlaying = false;
        backgroundPlaying = false;
        playBackground();
        updateToolBar();
    }

    private void playQueue(ArrayList<HashMap<String, String>> segments, boolean pageMusic) {
        if (mediaService == null) {
            return;
        }
        // Link views pause their own media, and the service's current audio stops, before the
        // queue takes over.
        stopOverlayMedia(null);
        mediaService.stopAudio();
        backgroundPlaying = false;
        // A copy, so removing played segments never shortens the item's own mediaList.
        audioQueue = new ArrayList<>(segments);
        linkMusicPlaying = !pageMusic;
        pageMusicPlaying = pageMusic;
        playNextQueued();
        updateToolBar();
    }

    private void stopQueue() {
        audioQueue.clear();
        if (mediaService != null) {
            mediaService.stopAudio();
        }
        // With the queue now empty, this only resets the flags and hands playback back to the
        // background music.
        playNextQueued();
    }

    private void togglePageMusic() {
        if (pageMusicPlaying) {
            stopQueue();
            return;
        }
        ArrayList<HashMap<String, String>> segments = new ArrayList<>();
        // Collects the segments of every type-1 item on the left page in order. A page without any
        // leaves the music off.
        for (MediaItem item : mediaLoader.getItemsByType(viewerState.leftPageNo, 1)) {
            if (item.mediaList != null) {
                segments.addAll(item.mediaList);
            }
        }
        if (!segments.isEmpty()) {
            playQueue(segments, true);
        }
    }

    private void toggleBackgroundMusic() {
        viewerState.isBgmPaused = !viewerState.isBgmPaused;
        // The paused state is passed on as 0, and playing as 1.
        BookManager.getInstance().updateBookStatus(viewerState.bookId, viewerState.isBgmPaused ? 0 : 1);
        // Pausing keeps the service's audio position. Unpausing goes through playBackground, which
        // resumes the same item or starts the current page's music.
        if (viewerState.isBgmPaused && backgroundPlaying && mediaService != null) {
            mediaService.pauseAudio();
        } else {
            playBackground();
        }
        updateToolBar();
    }

    private void stopOverlayMedia(PdfOverlayView keep) {
        for (PdfOverlayView overlay : overlays) {
            // The link passed as keep, or none when null, is left running; every other overlay has
            // its hint stopped and its media paused.
            if (overlay != keep) {
                overlay.stopHint();
                overlay.pauseMedia();
            }
        }
    }

    @Override
    public void onAudioCompleted() {
        // The service reports the end of a segment. The next queued segment plays, or, once the
        // queue is empty, the background music returns.
        playNextQueued();
    }

    @Override
    public void onMediaControlButtonClicked(View view) {
        int id = view.getId();
        if (id == R.id.btn_page_bgm) {
            toggleBackgroundMusic();
        } else if (id == R.id.btn_page_link_music) {
            // The link-music button only stops link music; starting it happens from the link
            // itself through onMediaClick.
            if (linkMusicPlaying) {
                stopQueue();
            }
        } else if (id == R.id.btn_page_image_music || id == R.id.btn_viewer_page_music) {
            togglePageMusic();
        }
    }

    // LinkView.LinkListener

    @Override
    public void onMediaStart(MediaItem item) {
        // Only background music is paused here; queued link or page music keeps playing.
        if (backgroundPlaying && mediaService != null) {
            mediaService.pauseAudio();
        }
    }

    @Override
    public void onMediaStop(MediaItem item) {
        playBackground();
    }

    /**
     * Audio links (event modes 2 and 3) play their segments here; the full-screen links open from
     * onCloseOtherMedia, which knows their view.
     */
    @Override
    public void onMediaClick(MediaItem item) {
        // Other modes, and links without segments, are ignored here.
        if ((item.mode == 2 || item.mode == 3) && item.mediaList != null && !item.mediaList.isEmpty()) {
            playQueue(item.mediaList, false);
        }
    }

    @Override
    public void onCloseOtherMedia(LinkView linkView, MediaItem item) {
        stopOverlayMedia(linkView);
        // Modes 4 to 6 first stop any queued music, then the link opens its full-screen view.
        if (item.mode == 4 || item.mode == 5 || item.mode == 6) {
            if (linkMusicPlaying || pageMusicPlaying) {
                stopQueue();
            }
            linkView.openFullscreenFragment();
        }
    }

    @Override
    public void onFileMissing(boolean isError) {
        Toast.makeText(this, R.string.viewer_media_missing, Toast.LENGTH_SHORT).show();
    }

    public void onMediaZoom(MediaItem item) {
        stopOverlayMedia(null);
    }

    public void onMediaPlay(MediaItem item) {
        // The queue is dropped without a stop call, because the pause below silences the service.
        // Its flags are cleared so playBackground will not treat queued music as still active.
        if (linkMusicPlaying || pageMusicPlaying) {
            audioQueue.clear();
            linkMusicPlaying = false;
            pageMusicPlaying = false;
        }
        if (mediaService != null) {
            mediaService.pauseAudio();
        }
        updateToolBar();
    }

    public void onMediaCenterPlay(MediaItem item) {
        for (PdfOverlayView overlay : overlays) {
            // Compared by reference: only the overlay holding this exact item keeps playing.
            if (overlay.getMediaItem() != item) {
                overlay.pauseMedia();
            }
        }
    }

    /**
     * 1 when the page's video is paused or stopped, 2 while it plays; the background music makes
     * way for the video.
     */
    public void setVideoPlayState(int state) {
        videoPlayState = state;
        // Any state other than 2 counts as not playing and gives the background music its turn.
        if (state == 2) {
            if (mediaService != null) {
                mediaService.pauseAudio();
            }
        } else {
            playBackground();
        }
    }

    // the video view lent to PDFVideoActivity

    public void setFullScreenVideoView(FullScreenVideoView videoView) {
        // Stored as well as passed on, because the service may not be bound yet.
        heldVideoView = videoView;
        if (mediaService != null) {
            mediaService.setVideoView(videoView);
        }
    }

    public void holdVideoView(FullScreenVideoView videoView) {
        setFullScreenVideoView(videoView);
    }

    public FullScreenVideoView getHeldVideoView() {
        // The service's video view is preferred. The locally held one is only a fallback while the
        // service is unbound or holds none.
        if (mediaService != null && mediaService.getVideoView() != null) {
            return mediaService.getVideoView();
        }
        return heldVideoView;
    }

    /**
     * PDFVideoActivity has closed: the link it played takes its video view back.
     */
    private void onFullScreenVideoClosed(int linkId, int playState, int position, boolean showToolBar) {
        for (PdfOverlayView overlay : overlays) {
            // Every overlay whose item has this resource id takes the view back. A missing id
            // arrives as -1.
            if (overlay.getMediaItem() != null && overlay.getMediaItem().resourceId == linkId) {
                overlay.attachVideoView(playState, position, showToolBar);
            }
        }
        // Released on both sides, so the view is not handed to the service again on the next bind.
        heldVideoView = null;
        if (mediaService != null) {
            mediaService.setVideoView(null);
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // the viewer base
    ///////////////////////////////////////////////////////////////////////////

    @Override
    public void onBookReady(Book book) {
        clearVideoTask();
        if (book == null) {
            return;
        }
        viewerState.book = book;
        // Only payStatus 2 counts as purchased.
        viewerState.isPurchased = book.payStatus == 2;
        // bought, or free for the member now logged in
        if (BookSetUiHelper.getDisplayMode(book.chargeType, book.payStatus) == 0 && viewerState.isTrial) {
            viewerState.isTrial = false;
            isPreviewMode = false;
            // Raising the limit to pageCount makes loadPage and loadMedia accept every page.
            // showPages redraws at once so blank trial pages fill in.
            viewerState.readablePageCount = viewerState.pageCount;
            showPages();
            BookManager.getInstance().syncAnnotations(viewerState.bookId, viewerState.currentPage,
                    !viewerState.isDoublePage, viewerState.readablePageCount, 0, false);
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onLoaded(Book book, Object extra, int listType, boolean needList) {
        clearPdfTask();
        if (extra instanceof ArrayList) {
            // The task hands back the member's bookmarks as a plain list. Any other extra leaves
            // the current bookmarks unchanged.
            viewerState.bookmarks = (ArrayList<Integer>) extra;
            updateBookmarkButton();
        }
        onBookReady(book);
    }

    ///////////////////////////////////////////////////////////////////////////
    // service and broadcasts
    ///////////////////////////////////////////////////////////////////////////

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        // Until this point playBackground returned early, so the held video view and the
        // background music are applied now.
        mediaService = ((PDFMediaService.MediaBinder) service).getService();
        mediaService.setAudioListener(this);
        if (heldVideoView != null) {
            mediaService.setVideoView(heldVideoView);
        }
        playBackground();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        mediaService = null;
    }

    class ReaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Fired when the media loader has finished, to build this page's overlays.
            if ("com.bravano.vvportal.viewer.media.data.load.complete".equals(action)) {
                onMediaLoaded();
            } else if ("com.bravano.vvportal.viewer.download.pdf.jump.over".equals(action)) {
                // A page image has been prepared: it is shown if on screen, with its media.
                if (isPageShown(intent.getIntExtra("jumpPageNo", -1))) {
                    showPages();
                    loadMedia(false, true);
                }
            } else if ("com.bravano.vvportal.viewer.download.img.jump.over".equals(action)) {
                int pageNo = intent.getIntExtra("jumpPageNo", -1);
                int mediaId = intent.getIntExtra("jumpMediaId", -1);
                // Each overlay is told which media and page became ready.
                for (PdfOverlayView overlay : overlays) {
                    overlay.onResourceReady(mediaId, pageNo);
                }
            } else if ("com.bravano.vvportal.viewer.exist.fullscreen.video".equals(action)) {
                // A missing play state defaults to 2 and a missing position to 0.
                onFullScreenVideoClosed(intent.getIntExtra("KEY_MEDIA_LINK_ID", -1),
                        intent.getIntExtra("KEY_MEDIA_PLAY_STATE", 2),
                        intent.getIntExtra("KEY_MEDIA_PLAY_POSITION", 0),
                        intent.getBooleanExtra("KEY_MEDIA_SHOW_TOOL_BAR", false));
            }
        }
    }

    private void registerReaderReceiver() {
        receiver = new ReaderReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.bravano.vvportal.viewer.media.data.load.complete");
        filter.addAction("com.bravano.vvportal.viewer.download.pdf.jump.over");
        filter.addAction("com.bravano.vvportal.viewer.download.img.jump.over");
        filter.addAction("com.bravano.vvportal.viewer.exist.fullscreen.video");
        // Unregistered in onDestroy, so this receiver lives as long as the activity.
        BroadcastUtil.registerReceiver(receiver, filter);
    }

    private void exitBook() {
        // Overlays and loaded media are released before the book is closed and the viewer is
        // released.
        releaseOverlays();
        mediaLoader.clear();
        BookManager.getInstance().closeBook();
        releaseViewer();
        finish();
    }

    ///////////////////////////////////////////////////////////////////////////
    // life cycle
    ///////////////////////////////////////////////////////////////////////////

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The state is read before super.onCreate, because the orientation rule reads it.
        viewerState = (BookState) (savedInstanceState != null
                ? savedInstanceState.getSerializable(KEY_PDF_STATE_DATA)
                : getIntent().getSerializableExtra(KEY_PDF_STATE_DATA));
        // bookId and bookType are set right after super.onCreate, which the base class needs for
        // its page-load and video tasks.
        super.onCreate(savedInstanceState);
        bookId = viewerState.bookId;
        bookType = 0;
        isPreviewMode = viewerState.isTrial;
        pageImageKey = PdfPageRenderer.getPageImageKey();

        // Full screen keeps the status bar off the page rect that computeLayout fits.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.viewer_activity_book);
        leftPageView = (ImageView) findViewById(R.id.iv_book_page_left);
        rightPageView = (ImageView) findViewById(R.id.iv_book_page_right);
        linkLayer = (FrameLayout) findViewById(R.id.fl_book_links);
        bookmarkBtn = (TextView) findViewById(R.id.tv_book_bookmark);
        bookmarkBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleBookmark();
            }
        });
        // Starts in the bar state that was saved, so a re-created reader does not show the button
        // with hidden bars.
        bookmarkBtn.setVisibility(viewerState.isBarHidden ? View.INVISIBLE : View.VISIBLE);

        turnPagesOnTouch(findViewById(R.id.fl_book_pages));

        FragmentManager fm = getFragmentManager();
        toolBar = (ToolBarFragment) fm.findFragmentByTag(TAG_TOOL_BAR);
        // After a re-creation the FragmentManager has already restored the tool bar; adding
        // another would put two on screen.
        if (toolBar == null) {
            toolBar = ToolBarFragment.create();
            fm.beginTransaction().add(R.id.rl_tool_bar, toolBar, TAG_TOOL_BAR).commit();
        }

        mediaLoader.setReader(viewerState);
        registerReaderReceiver();
        Intent service = new Intent(this, PDFMediaService.class);
        // Started as well as bound, so the service keeps running when this activity unbinds.
        startService(service);
        bindService(service, this, Context.BIND_AUTO_CREATE);

        // The layout must be in place before the first page loads, because loadPage reads the page
        // views' layout params as the decode size.
        computeLayout();
        goToPage(viewerState.currentPage);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The tool bar's views exist from here on.
        updateToolBar();
        if (toolBar != null && toolBar.getView() != null) {
            toolBar.setBgmVisible(getBackgroundItem() != null);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Overlays resume their media even when the service is not bound.
        for (PdfOverlayView overlay : overlays) {
            overlay.resumeMedia();
        }
        // Music resumes only if it was running when paused: background music the reader had not
        // paused, or queued link or page music. It never resumes while a video plays.
        if (mediaService != null && ((backgroundPlaying && !viewerState.isBgmPaused) || linkMusicPlaying || pageMusicPlaying)
                && videoPlayState != 2) {
            mediaService.resumeAudio();
        }
    }

    @Override
    protected void onPause() {
        // Overlays are suspended and the service's audio paused before super.onPause. The flags
        // are kept so onResume can restore the same playback.
        for (PdfOverlayView overlay : overlays) {
            overlay.suspendMedia();
        }
        if (mediaService != null) {
            mediaService.pauseAudio();
        }
        super.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved under the key onCreate reads first, so page, trial and bar state survive a
        // re-creation.
        outState.putSerializable(KEY_PDF_STATE_DATA, viewerState);
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open search; only a second Back leaves the book.
        if (viewerState.isSearching) {
            closeSearch();
        } else {
            exitBook();
        }
    }

    @Override
    protected void onDestroy() {
        BroadcastUtil.unregisterReceiver(receiver);
        // The receiver and the binding end here. The started service stays running.
        unbindService(this);
        mediaLoader.cancelLoad();
        for (PdfOverlayView overlay : overlays) {
            overlay.releaseMedia();
        }
        super.onDestroy();
    }
}
