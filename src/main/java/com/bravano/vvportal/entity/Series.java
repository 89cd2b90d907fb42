package com.bravano.vvportal.entity;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * A series (a set of books, or of web links for a web series), as the series table and the
 * server's series objects hold it, with the shelf's download state.
 */
public class Series extends PurchaseDetailItem {
    private static final long serialVersionUID = 1L;

    public String thumb;
    /** Sale state (series_use); 13 and 7 are the cancel codes. */
    public int sellStatus;
    public double currentPrice;
    public double originalPrice;
    public String url;
    public String channelCover;
    /** Comma-separated book ids. */
    public String bookIds;
    public ArrayList<Book> books;
    /** Books added to the series since it was put on the shelf. */
    public int addedBookCount;
    /** Book id to its position in books. */
    public HashMap<Integer, Integer> bookIndexMap;
    public int authStatus;
    public int downloadStatus;
    public int downloadProgress;
    public long updateTime;
    public String intro;
    public int pageId;
    /** The web links of a web series. */
    public ArrayList<LinkItem> items;

    public Series(int id, String identifier, int companyId, String companyIdentifier, String name, int type,
                  String cover, String thumb, int sellStatus, double currentPrice, double originalPrice,
                  String url, String channelCover, String bookIds, ArrayList<Book> books, int addedBookCount,
                  HashMap<Integer, Integer> bookIndexMap, int payStatus, int downloadStatus, int downloadProgress,
                  long updateTime, long validPeriod, String intro, int pageId, ArrayList<LinkItem> items) {
        this.id = id;
        this.identifier = identifier;
        this.companyId = companyId;
        this.companyIdentifier = companyIdentifier;
        this.name = name;
        this.type = type;
        this.cover = cover;
        this.thumb = thumb;
        this.sellStatus = sellStatus;
        this.currentPrice = currentPrice;
        this.originalPrice = originalPrice;
        this.url = url;
        this.channelCover = channelCover;
        this.bookIds = bookIds;
        this.books = books;
        this.addedBookCount = addedBookCount;
        this.bookIndexMap = bookIndexMap;
        this.payStatus = payStatus;
        this.downloadStatus = downloadStatus;
        this.downloadProgress = downloadProgress;
        this.updateTime = updateTime;
        this.validPeriod = validPeriod;
        this.intro = intro;
        this.pageId = pageId;
        this.items = items;
    }
}
