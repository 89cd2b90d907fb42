/*
 * Carries one book's reading data as public, mutable fields. The constructor fills the stored
 * columns, while the viewer settings declared after them start at Java defaults (0 or null) and
 * keep them unless a caller assigns them. Every field is a primitive or a String, so Java
 * serialization writes the whole object. Since the fields are public, any holder of an instance
 * can change it.
 */
package com.bravano.vvportal.viewer.pdf.data.model;

import java.io.Serializable;

/**
 * A book's reading data (book_info row): pages, sizes, background music, the file urls of its
 * download and its display settings. The constructor takes the values in BookDao2.getBookInfo's
 * order.
 */
public class PdfBookInfo implements Serializable {
    /**
     * Fixed so that a serialized object is read back by this class; removing a field or changing
     * its type still breaks reading data written before.
     */
    private static final long serialVersionUID = 1L;

    public int bookId;
    public int pageCount;
    /** Pages readable without buying. */
    public int freePage;
    public long size;
    public int width;
    public int height;
    /** Media id of the book's background music; 0 for none. */
    public int bgmId;
    /**
     * Both are kept as the text given; no parsing or range check happens here.
     */
    public String bgmStart;
    public String bgmEnd;
    public int bgmLoop;
    public int pageBgmLoop;
    public int display;
    public int menuVisible;
    public String fontUrl;
    public String fileUrl;
    public int type;
    public long updateTime;
    public String bigZipUrl;
    public String bigPdfUrl;
    public String firstPdfUrl;
    public String bigPdfMapUrl;
    public String bigAuthUrl;
    public String bigAuthMapUrl;
    public int orientation;
    public int typeSetting;
    public int pageShowType;
    public int pptPageShowType;
    public int bgmPlayState;
    public long readAuthTs;

    /*
     * Viewer settings that ViewerLoadingActivity reads; book_info stores none of them, so they
     * keep these defaults.
     */
    public int maxZoom;
    public int fileCount;
    public String linkColor;
    public String bgColor;
    public String textColor;
    public int pageEffect;
    public int thumbnailFlag;
    public int fitWidthFlag;
    public int pageTurnType;
    public int zoomType;
    public int version;

    /**
     * Takes 29 values; long runs of adjacent ints and Strings, such as the big-file URLs or
     * orientation through bgmPlayState, mean a swapped argument compiles and is stored silently.
     * maxZoom through version are not parameters and stay at their defaults.
     */
    public PdfBookInfo(int bookId, int pageCount, int freePage, long size, int width, int height, int bgmId,
                       String bgmStart, String bgmEnd, int bgmLoop, int pageBgmLoop, int display, int menuVisible,
                       String fontUrl, String fileUrl, int type, long updateTime, String bigZipUrl, String bigPdfUrl,
                       String firstPdfUrl, String bigPdfMapUrl, String bigAuthUrl, String bigAuthMapUrl,
                       int orientation, int typeSetting, int pageShowType, int pptPageShowType, int bgmPlayState,
                       long readAuthTs) {
        this.bookId = bookId;
        this.pageCount = pageCount;
        this.freePage = freePage;
        this.size = size;
        this.width = width;
        this.height = height;
        this.bgmId = bgmId;
        this.bgmStart = bgmStart;
        this.bgmEnd = bgmEnd;
        this.bgmLoop = bgmLoop;
        this.pageBgmLoop = pageBgmLoop;
        this.display = display;
        this.menuVisible = menuVisible;
        this.fontUrl = fontUrl;
        this.fileUrl = fileUrl;
        this.type = type;
        this.updateTime = updateTime;
        this.bigZipUrl = bigZipUrl;
        this.bigPdfUrl = bigPdfUrl;
        this.firstPdfUrl = firstPdfUrl;
        this.bigPdfMapUrl = bigPdfMapUrl;
        this.bigAuthUrl = bigAuthUrl;
        this.bigAuthMapUrl = bigAuthMapUrl;
        this.orientation = orientation;
        this.typeSetting = typeSetting;
        this.pageShowType = pageShowType;
        this.pptPageShowType = pptPageShowType;
        this.bgmPlayState = bgmPlayState;
        this.readAuthTs = readAuthTs;
    }
}
