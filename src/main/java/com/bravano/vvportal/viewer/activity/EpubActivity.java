/*
 * Open the EPUB reader and run it from start to exit. onCreate takes the EpubState from the saved
 * bundle or the start intent, builds the views and applies the settings, then loadBook reads the
 * chapters on a pool thread and hands them back to the UI thread. onBookLoaded stores them and
 * paginate breaks them into pages. showPage is the one place that sets pageIndex; it writes the
 * chapter and fraction back into viewerState, refreshes the bookmark button and saves the reading
 * place. The bookmark list in viewerState is changed by the bookmark button and replaced when the
 * loader calls onLoaded, which also reopens a trial once it has been bought.
 */
package com.bravano.vvportal.viewer.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.text.TextPaint;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.util.Xml;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.ecnup.aAyu8S3.R;
import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.control.BookManager;
import com.bravano.vvportal.control.EpubPrefs;
import com.bravano.vvportal.entity.Book;
import com.bravano.vvportal.logs.ErrorLogger;
import com.bravano.vvportal.viewer.epub.layout.EpubPagination;
import com.bravano.vvportal.viewer.epub.model.EpubChapter;
import com.bravano.vvportal.viewer.epub.model.EpubLocation;
import com.bravano.vvportal.viewer.epub.state.EpubState;

import org.xmlpull.v1.XmlPullParser;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.StringReader;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * The EPUB reader. It reads the chapters of the book file in their spine order, breaks their text
 * into pages of the screen (EpubPagination) and turns them by swipe or by a tap near the edge. The
 * reading place and the bookmarks are kept per member in the epub tables; the brightness, page
 * colour, night mode and font size come from EpubPrefs.
 */
public class EpubActivity extends BaseReaderActivity<EpubState> implements View.OnClickListener {

    /**
     * One key serves both the start intent extra and the saved instance bundle, so onCreate can
     * read the state from either with the same name.
     */
    private static final String KEY_EPUB_STATE_DATA = "KEY_EPUB_STATE_DATA";
    /**
     * The font size is clamped to this range of dip values, both ends included, by changeFontSize.
     */
    private static final int MIN_FONT_SIZE = 12;
    private static final int MAX_FONT_SIZE = 40;

    /**
     * Holds the page breaks from the last paginate call; every page index, chapter and position
     * below is read from it.
     */
    private final EpubPagination pagination = EpubPagination.getInstance();
    /**
     * Stays null until onBookLoaded stores the chapters, and paginate does nothing until then.
     */
    private ArrayList<CharSequence> chapters;
    /**
     * Zero-based index into the pagination's pages, always clamped by showPage.
     */
    private int pageIndex;

    private View rootView;
    private View headerBar;
    private View footerBar;
    private TextView pageText;
    private TextView pageNumText;
    private TextView bookmarkBtn;
    /**
     * Set only by toggleBars, which flips it on each call.
     */
    private boolean barHidden;

    ///////////////////////////////////////////////////////////////////////////
    // the book file
    ///////////////////////////////////////////////////////////////////////////

    private static String readEntry(ZipFile zip, String name) throws Exception {
        // A missing entry gives null rather than an exception, and callers check for it.
        ZipEntry entry = zip.getEntry(name);
        if (entry == null) {
            return null;
        }
        InputStream in = zip.getInputStream(entry);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            // The bytes are decoded as UTF-8, whatever encoding the XML declares.
            return out.toString("UTF-8");
        } finally {
            // The entry stream is closed even when reading fails; the zip itself is closed by the
            // caller.
            in.close();
        }
    }

    /**
     * The chapters' text in spine order: container.xml names the package file, whose manifest
     * and spine give the chapter files.
     */
    private static ArrayList<CharSequence> readChapters(File bookFile) throws Exception {
        ArrayList<CharSequence> result = new ArrayList<>();
        ZipFile zip = new ZipFile(bookFile);
        try {
            String opfPath = null;
            XmlPullParser parser = Xml.newPullParser();
            // If container.xml is absent, readEntry returns null and the StringReader constructor
            // throws, which loadBook logs and turns into the unreadable-book exit.
            parser.setInput(new StringReader(readEntry(zip, "META-INF/container.xml")));
            while (parser.next() != XmlPullParser.END_DOCUMENT) {
                if (parser.getEventType() == XmlPullParser.START_TAG && "rootfile".equals(parser.getName())) {
                    // Only the first rootfile counts; the loop stops there.
                    opfPath = parser.getAttributeValue(null, "full-path");
                    break;
                }
            }
            if (opfPath == null) {
                // No package file yields an empty list, which onBookLoaded treats like a failed
                // read.
                return result;
            }
            // Hrefs in the package file are relative to its folder: "OEBPS/content.opf" gives
            // "OEBPS/", and "content.opf" gives "".
            String baseDir = opfPath.contains("/") ? opfPath.substring(0, opfPath.lastIndexOf('/') + 1) : "";

            HashMap<String, String> manifest = new HashMap<>();
            ArrayList<String> spine = new ArrayList<>();
            parser = Xml.newPullParser();
            parser.setInput(new StringReader(readEntry(zip, opfPath)));
            while (parser.next() != XmlPullParser.END_DOCUMENT) {
                if (parser.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }
                if ("item".equals(parser.getName())) {
                    // Manifest ids map to hrefs; a repeated id keeps the last href seen.
                    manifest.put(parser.getAttributeValue(null, "id"), parser.getAttributeValue(null, "href"));
                } else if ("itemref".equals(parser.getName())) {
                    // The spine order of the itemrefs is kept, and it becomes the chapter order
                    // and the chapter numbers.
                    spine.add(parser.getAttributeValue(null, "idref"));
                }
            }

            for (String id : spine) {
                String href = manifest.get(id);
                if (href == null) {
                    // A spine entry with no manifest item is skipped, so later chapters move up
                    // one number.
                    continue;
                }
                // The href is URL-decoded before the lookup, so "ch%201.xhtml" finds the entry "ch
                // 1.xhtml".
                String html = readEntry(zip, baseDir + URLDecoder.decode(href, "UTF-8"));
                if (html != null) {
                    // The head (title, styles) is not part of the chapter's text.
                    CharSequence text = Html.fromHtml(html.replaceFirst("(?is)<head.*?</head>", ""), Html.FROM_HTML_MODE_LEGACY);
                    // Only the plain text is kept: the spans from fromHtml are dropped by
                    // toString, and the text is trimmed at both ends.
                    result.add(text.toString().trim());
                }
            }
        } finally {
            zip.close();
        }
        return result;
    }

    private void loadBook() {
        // The zip and XML work runs on the shared pool, off the UI thread.
        MyApplication.instance.cachedExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // Stays null on any exception, so the UI side sees the same case as an unreadable
                // book.
                ArrayList<CharSequence> texts = null;
                try {
                    texts = readChapters(new File(viewerState.bookPath));
                } catch (Exception e) {
                    ErrorLogger.log(e);
                }
                final ArrayList<CharSequence> loaded = texts;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        onBookLoaded(loaded);
                    }
                });
            }
        });
    }

    private void onBookLoaded(ArrayList<CharSequence> texts) {
        // The activity may have been closed while the book was read, and then the result is
        // dropped.
        if (isFinishing()) {
            return;
        }
        if (texts == null || texts.isEmpty()) {
            Toast.makeText(this, R.string.viewer_book_unreadable, Toast.LENGTH_SHORT).show();
            exitBook();
            return;
        }
        chapters = texts;
        paginate();
    }

    ///////////////////////////////////////////////////////////////////////////
    // pages
    ///////////////////////////////////////////////////////////////////////////

    /**
     * Breaks the chapters into pages for the current font and shows the page of the reading place.
     */
    private void paginate() {
        if (chapters == null) {
            return;
        }
        // The paint is copied from the page TextView so pages are measured with its current font
        // size and typeface; applySettings must run first.
        TextPaint paint = new TextPaint(pageText.getPaint());
        pagination.paginate(chapters, paint, viewerState.contentWidth, viewerState.contentHeight);
        // currentPage is the 1-based chapter number and pageOffset the fraction of that chapter
        // read, so the page that holds the reading place is looked up.
        showPage(pagination.findPage(viewerState.currentPage - 1, viewerState.pageOffset));
    }

    private void showPage(int page) {
        if (pagination.getPageCount() == 0) {
            return;
        }
        // Out-of-range requests are clamped: with 8 pages, 10 shows index 7 and -1 shows index 0.
        pageIndex = Math.max(0, Math.min(page, pagination.getPageCount() - 1));
        pageText.setText(pagination.getPageText(pageIndex));
        pageNumText.setText(String.format("%d/%d", pageIndex + 1, pagination.getPageCount()));

        // The reading place follows every page shown: the chapter becomes 1-based again, and the
        // scaled position is divided back into a fraction.
        viewerState.currentPage = pagination.getChapter(pageIndex) + 1;
        viewerState.pageOffset = pagination.getPagePosition(pageIndex) / (float) EpubPagination.POSITION_SCALE;
        updateBookmarkButton();
        saveReadingPlace();
    }

    @Override
    public void nextPage() {
        // On the last page of a full book nothing happens.
        if (pageIndex + 1 < pagination.getPageCount()) {
            showPage(pageIndex + 1);
        } else if (viewerState.isTrial) {
            // The trial file holds the free part only.
            Toast.makeText(this, R.string.viewer_trial_end, Toast.LENGTH_SHORT).show();
            // The viewer is opened again from the current state so the purchase flow can follow.
            openBookFromViewerData(viewerState);
        }
    }

    @Override
    public void previousPage() {
        if (pageIndex > 0) {
            showPage(pageIndex - 1);
        }
    }

    /**
     * The reading record of the member: the chapter and the fraction of it read. The book's last
     * page is read back from it (BookDao.loadPriceInfo).
     */
    private void saveReadingPlace() {
        // Without a logged-in member (pushSetting null) nothing is saved.
        if (MyApplication.instance.pushSetting != null) {
            BookManager.getInstance().saveReadingProgress(viewerState.bookId, MyApplication.instance.pushSetting.memberId,
                    viewerState.currentPage, viewerState.pageOffset, System.currentTimeMillis());
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // bookmarks
    ///////////////////////////////////////////////////////////////////////////

    /**
     * The bookmark inside the page shown, or null. Positions are scaled fractions of the chapter.
     */
    private EpubChapter findBookmark() {
        int start = pagination.getPagePosition(pageIndex);
        // The product is taken in long so it cannot overflow int before the division; with 4 pages
        // in the chapter and getPageInChapter 2, end is half of POSITION_SCALE.
        int end = (int) ((long) pagination.getPageInChapter(pageIndex) * EpubPagination.POSITION_SCALE
                / pagination.getChapterPageCount(pageIndex));
        for (EpubChapter bookmark : viewerState.bookmarks) {
            // sectionNo is compared with currentPage, so both are 1-based chapter numbers, and the
            // range includes start but not end.
            if (bookmark.sectionNo == viewerState.currentPage && bookmark.percent >= start && bookmark.percent < end) {
                return bookmark;
            }
        }
        return null;
    }

    private void updateBookmarkButton() {
        bookmarkBtn.setSelected(pagination.getPageCount() > 0 && findBookmark() != null);
    }

    private void toggleBookmark() {
        if (pagination.getPageCount() == 0) {
            return;
        }
        // -1 marks no member; the bookmark still changes in memory but is not written to the
        // tables.
        int memberId = MyApplication.instance.pushSetting != null ? MyApplication.instance.pushSetting.memberId : -1;
        EpubChapter bookmark = findBookmark();
        if (bookmark != null) {
            viewerState.bookmarks.remove(bookmark);
            // Removing a bookmark writes an EpubLocation of the page shown: the chapter, the page
            // within it and the chapter's page count.
            EpubLocation location = new EpubLocation();
            location.sectionNo = viewerState.currentPage;
            location.pageNo = pagination.getPageInChapter(pageIndex);
            location.totalPages = pagination.getChapterPageCount(pageIndex);
            if (memberId != -1) {
                BookManager.getInstance().saveEpubLocation(location, viewerState.bookId, memberId);
            }
        } else {
            String text = pageText.getText().toString().trim();
            // The new bookmark stores the page's scaled start position, up to its first 50
            // characters as a label, and the time in epoch seconds.
            bookmark = new EpubChapter(viewerState.currentPage, pagination.getPagePosition(pageIndex),
                    text.length() > 50 ? text.substring(0, 50) : text, (int) (System.currentTimeMillis() / 1000));
            viewerState.bookmarks.add(bookmark);
            if (memberId != -1) {
                // The index passed is that of the bookmark just appended.
                BookManager.getInstance().updateEpubChapter(viewerState.bookmarks, viewerState.bookmarks.size() - 1,
                        pageIndex, pagination, viewerState.bookId, memberId);
            }
        }
        updateBookmarkButton();
    }

    private void showBookmarks() {
        if (viewerState.bookmarks.isEmpty()) {
            Toast.makeText(this, R.string.viewer_no_bookmarks, Toast.LENGTH_SHORT).show();
            return;
        }
        // A copy keeps the dialog's indices matched to the labels even if the bookmark list
        // changes while the dialog is open.
        final ArrayList<EpubChapter> list = new ArrayList<>(viewerState.bookmarks);
        String[] labels = new String[list.size()];
        for (int i = 0; i < labels.length; i++) {
            labels[i] = getString(R.string.viewer_bookmark_item, list.get(i).sectionNo, list.get(i).text);
        }
        new AlertDialog.Builder(this)
                .setTitle(R.string.viewer_bookmarks)
                .setItems(labels, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        EpubChapter bookmark = list.get(which);
                        // Jumps to the page that holds the bookmark's scaled position, turned into
                        // a fraction of its chapter.
                        showPage(pagination.findPage(bookmark.sectionNo - 1,
                                bookmark.percent / (float) EpubPagination.POSITION_SCALE));
                    }
                })
                .show();
    }

    ///////////////////////////////////////////////////////////////////////////
    // settings
    ///////////////////////////////////////////////////////////////////////////

    /**
     * Brightness 0..255 as the window's, the page colour or the night colours, and the font size.
     */
    private void applySettings() {
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        // The stored 0..255 value becomes the window's 0..1 brightness: 128 gives about 0.5.
        lp.screenBrightness = viewerState.brightness / 255f;
        getWindow().setAttributes(lp);

        // nightMode and setNightMode come from the viewer base; night mode ignores the page and
        // text colours of the state.
        if (nightMode) {
            rootView.setBackgroundColor(Color.BLACK);
            pageText.setTextColor(Color.parseColor("#666666"));
        } else {
            // Color.parseColor throws IllegalArgumentException on a colour string it cannot parse.
            rootView.setBackgroundColor(Color.parseColor(viewerState.pageColor));
            pageText.setTextColor(Color.parseColor(viewerState.textColor));
        }
        pageText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, viewerState.fontSize);
    }

    private void changeFontSize(int delta) {
        // Steps stop at the limits: 38 + 2 gives 40, 40 + 2 stays 40, and an unchanged size does
        // nothing.
        int size = Math.max(MIN_FONT_SIZE, Math.min(MAX_FONT_SIZE, viewerState.fontSize + delta));
        if (size != viewerState.fontSize) {
            viewerState.fontSize = size;
            // The new size is kept in EpubPrefs, and the text size is set on the view before
            // paginate copies its paint.
            EpubPrefs.setFontSize(size);
            applySettings();
            // The reading place (chapter and fraction) is kept across the new pages.
            paginate();
        }
    }

    @Override
    protected void toggleBars() {
        barHidden = !barHidden;
        // INVISIBLE keeps the bars' layout space, so the page area and its pagination do not
        // change size.
        int visibility = barHidden ? View.INVISIBLE : View.VISIBLE;
        headerBar.setVisibility(visibility);
        footerBar.setVisibility(visibility);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_epub_back) {
            onBackPressed();
        } else if (id == R.id.btn_epub_bookmark) {
            toggleBookmark();
        } else if (id == R.id.btn_epub_bookmarks) {
            showBookmarks();
        } else if (id == R.id.btn_epub_prev) {
            previousPage();
        } else if (id == R.id.btn_epub_next) {
            nextPage();
        } else if (id == R.id.btn_epub_font_smaller) {
            changeFontSize(-2);
        } else if (id == R.id.btn_epub_font_larger) {
            changeFontSize(2);
        } else if (id == R.id.btn_epub_night) {
            setNightMode(!nightMode);
            // The button's selected state mirrors night mode, as set in onCreate.
            v.setSelected(nightMode);
            applySettings();
        }
    }

    private void exitBook() {
        // The book is closed and the viewer released before finish, so later callbacks find
        // nothing open.
        BookManager.getInstance().closeBook();
        releaseViewer();
        finish();
    }

    ///////////////////////////////////////////////////////////////////////////
    // the viewer base
    ///////////////////////////////////////////////////////////////////////////

    /**
     * A trial bought while reading is opened again as the whole book.
     */
    @Override
    public void onBookReady(Book book) {
        // The video task that delivered this result is cleared.
        clearVideoTask();
        if (book == null) {
            return;
        }
        viewerState.book = book;
        // A payStatus of 2 counts as purchased.
        viewerState.isPurchased = book.payStatus == 2;
        if (viewerState.isPurchased && viewerState.isTrial) {
            exitBook();
            // The trial viewer is closed first, then the whole book is opened through the normal
            // open path.
            BookManager.getInstance().openBookDefault(this, viewerState.bookId, false, 0, "", "", 1);
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onLoaded(Book book, Object extra, int listType, boolean needList) {
        // The page load task that called back is cleared before its results are used.
        clearPdfTask();
        if (extra instanceof ArrayList) {
            // An ArrayList extra is taken as the member's bookmarks and replaces the current list.
            viewerState.bookmarks = (ArrayList<EpubChapter>) extra;
            updateBookmarkButton();
        }
        onBookReady(book);
    }

    ///////////////////////////////////////////////////////////////////////////
    // life cycle
    ///////////////////////////////////////////////////////////////////////////

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The saved bundle wins over the intent, so a recreated activity keeps the page it had
        // reached instead of the one it was opened at.
        viewerState = (EpubState) (savedInstanceState != null
                ? savedInstanceState.getSerializable(KEY_EPUB_STATE_DATA)
                : getIntent().getSerializableExtra(KEY_EPUB_STATE_DATA));
        super.onCreate(savedInstanceState);
        bookId = viewerState.bookId;
        // 1 is the EPUB bookType, used by the reload after a login.
        bookType = 1;
        // The page area follows the screen as it stands now: it may have turned since the loading
        // screen measured it.
        DisplayMetrics dm = getResources().getDisplayMetrics();
        viewerState.viewWidth = dm.widthPixels;
        viewerState.viewHeight = dm.heightPixels;
        // init runs after the sizes are set, so it sees the screen size as it is now.
        viewerState.init();

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.viewer_activity_epub);
        rootView = findViewById(R.id.fl_epub_root);
        headerBar = findViewById(R.id.rl_epub_header);
        footerBar = findViewById(R.id.ll_epub_footer);
        pageText = (TextView) findViewById(R.id.tv_epub_page);
        pageNumText = (TextView) findViewById(R.id.tv_epub_page_num);
        bookmarkBtn = (TextView) findViewById(R.id.btn_epub_bookmark);
        ((TextView) findViewById(R.id.tv_epub_title)).setText(viewerState.book != null ? viewerState.book.name : "");
        // The page borders become the TextView's padding, so the text fits inside them.
        pageText.setPadding(viewerState.borderLeftRight, viewerState.borderTopBottom,
                viewerState.borderLeftRight, viewerState.borderTopBottom);

        int[] buttons = {R.id.btn_epub_back, R.id.btn_epub_bookmark, R.id.btn_epub_bookmarks, R.id.btn_epub_prev,
                R.id.btn_epub_next, R.id.btn_epub_font_smaller, R.id.btn_epub_font_larger, R.id.btn_epub_night};
        for (int id : buttons) {
            findViewById(id).setOnClickListener(this);
        }
        // The night button starts with the current night mode shown.
        findViewById(R.id.btn_epub_night).setSelected(nightMode);

        // Swipes and taps on the page text turn pages or toggle the bars.
        turnPagesOnTouch(pageText);

        // The settings are applied before loading, so the font size is in place when paginate
        // copies the paint.
        applySettings();
        loadBook();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The whole state, with the reading place and bookmarks, is saved under the key onCreate
        // reads back.
        outState.putSerializable(KEY_EPUB_STATE_DATA, viewerState);
    }

    @Override
    public void onBackPressed() {
        // super is not called, so Back always leaves through exitBook.
        exitBook();
    }
}
