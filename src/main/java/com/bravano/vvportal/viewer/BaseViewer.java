package com.bravano.vvportal.viewer;

import com.bravano.vvportal.entity.Book;
import com.bravano.vvportal.entity.Series;
import com.bravano.vvportal.viewer.pdf.data.MenuItem;
import com.bravano.vvportal.viewer.pdf.mediacontroll.model.LinkStyle;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Reader state shared by the PDF (BookState) and EPUB (EpubState) viewers. ViewerLoadingActivity
 * fills it and hands it to the viewer in the start intent, so every field value must be
 * serializable. Each value has one name here; the subclasses do not repeat it.
 */
public class BaseViewer implements Serializable {

    // book and access
    public Book book;
    public Series series;
    public int bookId;
    public int companyId;
    public String companyIdentifier;
    /** Seconds since the epoch when the viewer was opened; also the share serial number. */
    public int openTime;
    public boolean isPurchased;
    /** True while only the free pages may be read (set from the pay and charge state). */
    public boolean isTrial;
    public boolean offlineRead;

    // book info
    public int version;
    public int pageCount;
    public int freePageCount;
    /** freePageCount in a trial, pageCount otherwise. */
    public int readablePageCount;
    /** The page shown, from 1. */
    public int currentPage;
    public int pageWidth;
    public int pageHeight;
    public int maxZoom;
    public int fileCount;
    public String linkColor;
    public String bgColor;
    public String textColor;
    public int pageEffect;
    public int pageMode;
    public float density;
    public String dataPath;
    public boolean hasThumbnails;
    public HashMap<Integer, LinkStyle> linkSettings;
    public ArrayList<MenuItem> catalogs;
    /** Page number to the index of its last catalogue entry. */
    public HashMap<Integer, Integer> catalogPageMap;

    // layout
    public boolean pageTurnEnabled;
    public boolean zoomEnabled;
    public boolean fitsScreen;
    public boolean fitWidth;
    public boolean allowDoublePage;
    public boolean scrollMode;
    /** Two pages are shown side by side. */
    public boolean isDoublePage;
    public boolean evenPageLayout;
    public boolean layoutShownOnce;
    /** 0 forces portrait; see ScreenUtils.applyBookPortraitRule. */
    public int orientationMode;
    public boolean orientationLocked;

    // view state
    public int openStatus;
    public boolean showLoading;
    public int selectedIndex;
    public int pushDisplayMode;
    public boolean showMediaControl;
    public boolean reopenHandled;
    public boolean returnHandled;
    public boolean isBarHidden;
    public boolean isSearching;
    public boolean searchPanelShown;
    public boolean isBgmPaused;
    public boolean linkClickDisabled;
    public int playingIndex;
    public boolean draggable;
    public float dragStart;
    public long lastTouchTime;
}
