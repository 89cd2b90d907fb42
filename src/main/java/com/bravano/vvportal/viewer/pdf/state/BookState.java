/*
 * Holds the mutable, serializable state of one open PDF book: metadata and URLs, the current page
 * pair, computed page rectangles, and zoom, search and page-turn flags. The constructor gives
 * these fields and several inherited from BaseViewer their starting values, and reads the push
 * setting from MyApplication once. setScreenRects takes a 12-value array laid out like
 * PageLayoutUtil.computeScreenFit's result and picks the active rectangle and scale for the
 * current orientation and single-page flag. setPageRects takes a 6-value array laid out like
 * PageLayoutUtil.computeZoomRects's result and overwrites the active rectangle directly.
 */
package com.bravano.vvportal.viewer.pdf.state;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.display.DisplayUtil;
import com.bravano.vvportal.viewer.BaseViewer;
import com.bravano.vvportal.viewer.pdf.data.MenuItem;
import com.bravano.vvportal.viewer.pdf.mediacontroll.model.LinkStyle;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

public class BookState extends BaseViewer implements Serializable {

    public boolean isShowAudioControl;
    /**
     * The constructor never assigns this field, linkSettingArray, bookMenuArray or
     * bookMenuPageIndex, so all four stay null until something sets them.
     */
    public ArrayList<Integer> bookmarks;
    public int pdfTotalPages;
    public int bookFreePages;
    public int pageCounts; // 书籍页数
    public int pdfWidth;
    public int pdfHeight;
    public String bookFileBaseUrl;
    public String bookBigPdfFileUrl;
    public String bookFontFileUrl;
    public HashMap<Integer, LinkStyle> linkSettingArray;
    public int bookSerial;
    public int lastReadPage;
    public ArrayList<MenuItem> bookMenuArray;
    public String imgPath;
    // logic
    public int leftPageNo;
    public int rightPageNo;
    // view and animation
    public float portraitPageX;
    public float portraitPageY;
    public float portraitPageWidth;
    public float portraitPageHeight;
    public float landscapeTwoPageX;
    public float landscapeTwoPageY;
    public float landscapeTwoPageWidth;
    public float landscapeTwoPageHeight;
    /**
     * Active page rectangle: setScreenRects copies it from one of the two fits above, and
     * setPageRects replaces it with the width-fitted rectangle.
     */
    public float pageX;
    public float pageY;
    public float pageW;
    public float pageH;
    public String searchKeyWord;
    // 放大
    public boolean isZoomState;
    public float zoomScale;
    public float zoomTranslationX;
    public float zoomTranslationY;
    public float zoomPivotX;
    public float zoomPivotY;
    public float screenWidth;
    public float screenHeight;
    // 放大缩放
    public boolean isZoomTurning;
    /**
     * final only fixes the array reference; its elements can still be changed.
     */
    public final float[] zoomValues = new float[]{1.0f, 2.0f, 4.0f};
    /**
     * Set by setScreenRects but not by setPageRects, so after a width fit it still holds the scale
     * of the previous whole-page fit.
     */
    public float pageScale;
    public int minZoomIndex;
    public int maxZoomIndex;
    public boolean isDragAction;
    public boolean isSearchMode;
    public boolean isFlipping;
    public boolean isSinglePageMode;
    public boolean isTwoPageLayoutShown;
    public int pageLoadCount;
    public int pageSwitchCount;
    public boolean isPageTurnEnabled;
    public HashMap<Integer, Integer> bookMenuPageIndex;

    public BookState() {
        openStatus = 0;
        showLoading = false;
        selectedIndex = -1;
        // Is -1 when no push setting is loaded and otherwise copies its userType; it is read only
        // here, so later changes to the push setting are not reflected.
        pushDisplayMode = MyApplication.instance.pushSetting != null ? MyApplication.instance.pushSetting.userType : -1;
        layoutShownOnce = false;
        showMediaControl = true;
        pdfTotalPages = 0;
        bookFreePages = 0;
        pageCounts = 0;
        pdfWidth = 0;
        pdfHeight = 0;
        reopenHandled = false;
        returnHandled = false;
        bookFileBaseUrl = "";
        bookBigPdfFileUrl = "";
        bookFontFileUrl = "";
        lastReadPage = 1;
        imgPath = "";
        leftPageNo = 1;
        rightPageNo = 1;
        portraitPageX = portraitPageY = portraitPageWidth = portraitPageHeight = 0f;
        landscapeTwoPageX = landscapeTwoPageY = landscapeTwoPageWidth = landscapeTwoPageHeight = 0f;
        pageX = pageY = pageW = pageH = 0f;
        evenPageLayout = false;
        searchPanelShown = false;
        searchKeyWord = "";
        isZoomState = false;
        zoomScale = 1.0f;
        zoomTranslationX = 0.0f;
        zoomTranslationY = 0.0f;
        zoomPivotX = 0.0f;
        zoomPivotY = 0.0f;
        screenWidth = 0.0f;
        screenHeight = 0.0f;
        isZoomTurning = false;
        pageScale = 1.0f;
        draggable = false;
        isDragAction = false;
        dragStart = 0f;
        minZoomIndex = 1;
        maxZoomIndex = 2;
        isSearchMode = false;
        isFlipping = false;
        isSinglePageMode = false;
        isTwoPageLayoutShown = false;
        pageLoadCount = 0;
        pageSwitchCount = 0;
        isPageTurnEnabled = true;
        lastTouchTime = 0L;
    }

    public void setScreenRects(float[] newRect) {
        // An array of any other length is ignored without error and every field stays unchanged.
        if (newRect.length != 12) return;

        portraitPageX = newRect[0];         // 0
        portraitPageY = newRect[1];         // 1
        portraitPageWidth = newRect[2];     // 2
        portraitPageHeight = newRect[3];    // 3

        landscapeTwoPageX = newRect[4];     // 4
        landscapeTwoPageY = newRect[5];     // 5
        landscapeTwoPageWidth = newRect[6]; // 6
        landscapeTwoPageHeight = newRect[7];// 7

        // Indices 8 and 9 hold the screen size, and 10 and 11 hold the single-page and two-page
        // scales, following computeScreenFit's order.
        screenWidth = newRect[8];
        screenHeight = newRect[9];

        float portraitScale = newRect[10];
        float landscapeScale = newRect[11];

        // isSinglePageMode must already be set when this runs, because it decides which rectangle
        // and scale become active; orientation is read from DisplayUtil at call time.
        if (DisplayUtil.isLandscape() && !isSinglePageMode) {
            // 横屏双页
            pageX = landscapeTwoPageX;
            pageY = landscapeTwoPageY;
            pageW = landscapeTwoPageWidth;
            pageH = landscapeTwoPageHeight;

            pageScale = landscapeScale;
        } else {
            // 竖屏或单页
            pageX = portraitPageX;
            pageY = portraitPageY;
            pageW = portraitPageWidth;
            pageH = portraitPageHeight;

            pageScale = portraitScale;
        }
    }

    public void setPageRects(float[] newRect) {
        // Only a 6-element array is accepted; the screen size comes from indices 4 and 5, and
        // pageScale is left as it was.
        if (newRect.length != 6) return;

        pageX = newRect[0];     // 0
        pageY = newRect[1];     // 1
        pageW = newRect[2];    // 2
        pageH = newRect[3];// 3

        screenWidth = newRect[4];
        screenHeight = newRect[5];
    }

    @Override
    public String toString() {
        // Prints only some of the fields. zoomValues goes through Arrays.toString because a bare
        // array would print only its type and hash, and null collections print as "null".
        return "ViewerBookState{" +
                "bookmarks=" + bookmarks +
                ", pdfTotalPages=" + pdfTotalPages +
                ", bookFreePages=" + bookFreePages +
                ", pageCounts=" + pageCounts +
                ", pdfWidth=" + pdfWidth +
                ", pdfHeight=" + pdfHeight +
                ", bookFileBaseUrl='" + bookFileBaseUrl + '\'' +
                ", bookBigPdfFileUrl='" + bookBigPdfFileUrl + '\'' +
                ", bookFontFileUrl='" + bookFontFileUrl + '\'' +
                ", linkSettingArray=" + linkSettingArray +
                ", lastReadPage=" + lastReadPage +
                ", bookMenuArray=" + bookMenuArray +
                ", imgPath='" + imgPath + '\'' +
                ", leftPageNo=" + leftPageNo +
                ", rightPageNo=" + rightPageNo +
                ", portraitPageX=" + portraitPageX +
                ", portraitPageY=" + portraitPageY +
                ", portraitPageWidth=" + portraitPageWidth +
                ", portraitPageHeight=" + portraitPageHeight +
                ", landscapeTwoPageX=" + landscapeTwoPageX +
                ", landscapeTwoPageY=" + landscapeTwoPageY +
                ", landscapeTwoPageWidth=" + landscapeTwoPageWidth +
                ", landscapeTwoPageHeight=" + landscapeTwoPageHeight +
                ", pageX=" + pageX +
                ", pageY=" + pageY +
                ", pageW=" + pageW +
                ", pageH=" + pageH +
                ", searchKeyWord='" + searchKeyWord + '\'' +
                ", isZoomState=" + isZoomState +
                ", zoomScale=" + zoomScale +
                ", zoomTranslationX=" + zoomTranslationX +
                ", zoomTranslationY=" + zoomTranslationY +
                ", zoomPivotX=" + zoomPivotX +
                ", zoomPivotY=" + zoomPivotY +
                ", screenWidth=" + screenWidth +
                ", screenHeight=" + screenHeight +
                ", isZoomTurning=" + isZoomTurning +
                ", zoomValues=" + Arrays.toString(zoomValues) +
                ", pageScale=" + pageScale +
                ", isDragAction=" + isDragAction +
                ", isShowAudioControl=" + isShowAudioControl +
                ", bookMenuPageIndex=" + bookMenuPageIndex +
                '}';
    }

}
