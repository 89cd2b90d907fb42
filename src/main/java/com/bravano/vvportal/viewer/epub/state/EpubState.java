package com.bravano.vvportal.viewer.epub.state;

import com.bravano.vvportal.viewer.BaseViewer;
import com.bravano.vvportal.viewer.epub.model.EpubChapter;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * EPUB reader state that ViewerLoadingActivity builds and EpubActivity reads. The reading place is
 * the chapter (currentPage, from 1) and the fraction of that chapter read (pageOffset, 0 to 1), so
 * it survives another font size or screen.
 */
public class EpubState extends BaseViewer implements Serializable {

    public ArrayList<EpubChapter> bookmarks;
    public float pageOffset;
    public int brightness;
    public int fontSize;
    public String pageColor;
    /** The book file (an EPUB zip): the merged book, or the free part in a trial. */
    public String bookPath;
    /** The reader's own files, unpacked from the epubBook asset. */
    public String readerPath;
    public String readerFileName = "reader.html";
    public boolean landscape;
    public int viewWidth;
    public int viewHeight;
    public int borderTopBottom;
    public int borderLeftRight;
    /** The text area: the view less its borders. */
    public int contentWidth;
    public int contentHeight;

    /**
     * Derives the text area; needs the view size and borders set first.
     */
    public void init() {
        contentWidth = Math.max(1, viewWidth - 2 * borderLeftRight);
        contentHeight = Math.max(1, viewHeight - 2 * borderTopBottom);
    }
}
