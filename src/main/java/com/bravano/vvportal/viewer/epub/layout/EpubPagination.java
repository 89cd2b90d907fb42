package com.bravano.vvportal.viewer.epub.layout;

import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

import java.util.ArrayList;

/**
 * The pages of the open EPUB book: each chapter's text is broken into pages that fit the text
 * area. Pages are counted from 0 across the whole book. One book is open at a time; BookManager
 * releases it when the book closes.
 */
public class EpubPagination {

    /** Bookmark positions are fractions of a chapter scaled by this. */
    public static final int POSITION_SCALE = 100000;

    private static EpubPagination instance;

    private final ArrayList<CharSequence> chapters = new ArrayList<>();
    /** Per page: chapter index, start and end offsets in the chapter's text, page in the chapter. */
    private final ArrayList<int[]> pages = new ArrayList<>();
    /** Per chapter: its number of pages. */
    private final ArrayList<Integer> chapterPageCounts = new ArrayList<>();

    private EpubPagination() {
    }

    public static synchronized EpubPagination getInstance() {
        if (instance == null) {
            instance = new EpubPagination();
        }
        return instance;
    }

    public synchronized void release() {
        chapters.clear();
        pages.clear();
        chapterPageCounts.clear();
    }

    /**
     * Breaks every chapter at whole lines into pages of at most height pixels. An empty chapter
     * still gets one page.
     */
    public synchronized void paginate(ArrayList<CharSequence> chapterTexts, TextPaint paint, int width, int height) {
        release();
        chapters.addAll(chapterTexts);
        for (int c = 0; c < chapters.size(); c++) {
            CharSequence text = chapters.get(c);
            StaticLayout layout = StaticLayout.Builder.obtain(text, 0, text.length(), paint, width)
                    .setAlignment(Layout.Alignment.ALIGN_NORMAL)
                    .build();
            int count = 0;
            int line = 0;
            int lineCount = layout.getLineCount();
            while (line < lineCount || count == 0) {
                int start = line < lineCount ? layout.getLineStart(line) : text.length();
                int top = line < lineCount ? layout.getLineTop(line) : 0;
                // At least one line goes on each page, even a line taller than the page.
                int last = line;
                while (last + 1 < lineCount && layout.getLineBottom(last + 1) - top <= height) {
                    last++;
                }
                int end = line < lineCount ? layout.getLineEnd(last) : text.length();
                pages.add(new int[]{c, start, end, count});
                count++;
                line = last + 1;
            }
            chapterPageCounts.add(count);
        }
    }

    public synchronized int getPageCount() {
        return pages.size();
    }

    /** The chapter index (from 0) of the page. */
    public synchronized int getChapter(int page) {
        return pages.get(page)[0];
    }

    /** The page's place in its chapter, from 1. */
    public synchronized int getPageInChapter(int page) {
        return pages.get(page)[3] + 1;
    }

    public synchronized int getChapterPageCount(int page) {
        return chapterPageCounts.get(pages.get(page)[0]);
    }

    public synchronized CharSequence getPageText(int page) {
        int[] p = pages.get(page);
        return chapters.get(p[0]).subSequence(p[1], p[2]);
    }

    /**
     * Where the page starts in its chapter, as a fraction of the chapter's pages scaled by
     * POSITION_SCALE: the 3rd of 4 pages gives 50000.
     */
    public synchronized int getPagePosition(int page) {
        int[] p = pages.get(page);
        return (int) ((long) p[3] * POSITION_SCALE / chapterPageCounts.get(p[0]));
    }

    /**
     * The page of the chapter (from 0) at the given fraction of it; out of range values give the
     * first or last page.
     */
    public synchronized int findPage(int chapter, float fraction) {
        if (pages.isEmpty()) {
            return 0;
        }
        chapter = Math.max(0, Math.min(chapter, chapters.size() - 1));
        int first = 0;
        for (int c = 0; c < chapter; c++) {
            first += chapterPageCounts.get(c);
        }
        int count = chapterPageCounts.get(chapter);
        // getPagePosition rounds down by up to count scaled units, and float rounding adds a little,
        // so a stored page start (2/3 of 3 pages, or 3/13 of 13) stays on its page.
        int inChapter = (int) (fraction * count + count / (float) POSITION_SCALE + 0.0001f);
        return first + Math.max(0, Math.min(inChapter, count - 1));
    }
}
