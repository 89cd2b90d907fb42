package com.bravano.vvportal.entity;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A channel of a store page (channel row) with its series, covers and, for a category channel
 * (type 16), its categories.
 */
public class BookItem implements Serializable {
    private static final long serialVersionUID = 1L;

    public int id;
    /** Channel type: 1 to 3 show no books, 4 shows the first books, 16 is a category channel. */
    public int type;
    public int pageLineCount;
    public String name;
    public int showType;
    public int order;
    public int showInClient;
    public String identifier;
    /** Comma-separated series ids. */
    public String seriesIds;
    public int location;
    public ArrayList<Series> seriesList;
    public ArrayList<String> covers;
    /** Top margins (dp) on phone, portrait pad and landscape pad. */
    public int topSplitPhone;
    public int topSplitPad;
    public int topSplitPadLand;
    /** Item widths (dp) on phone, portrait pad and landscape pad. */
    public int insideSplitPhone;
    public int insideSplitPad;
    public int insideSplitPadLand;
    public String secondName;
    public int viewCount;
    public int viewCountStatus;
    public int showStyle;
    public ArrayList<BookGroup> bookGroups;

    public BookItem(int id, int type, int pageLineCount, String name, int showType, int order, int showInClient,
                    String identifier, String seriesIds, int location, ArrayList<Series> seriesList,
                    ArrayList<String> covers, int topSplitPhone, int topSplitPad, int topSplitPadLand,
                    int insideSplitPhone, int insideSplitPad, int insideSplitPadLand, String secondName,
                    int viewCount, int viewCountStatus, int showStyle, ArrayList<BookGroup> bookGroups) {
        this.id = id;
        this.type = type;
        this.pageLineCount = pageLineCount;
        this.name = name;
        this.showType = showType;
        this.order = order;
        this.showInClient = showInClient;
        this.identifier = identifier;
        this.seriesIds = seriesIds;
        this.location = location;
        this.seriesList = seriesList;
        this.covers = covers;
        this.topSplitPhone = topSplitPhone;
        this.topSplitPad = topSplitPad;
        this.topSplitPadLand = topSplitPadLand;
        this.insideSplitPhone = insideSplitPhone;
        this.insideSplitPad = insideSplitPad;
        this.insideSplitPadLand = insideSplitPadLand;
        this.secondName = secondName;
        this.viewCount = viewCount;
        this.viewCountStatus = viewCountStatus;
        this.showStyle = showStyle;
        this.bookGroups = bookGroups;
    }
}
