package com.bravano.vvportal.entity;

/**
 * A book of the catalogue, as the book table, the server's book objects and the screens hold it.
 */
public class Book extends PurchaseDetailItem {
    private static final long serialVersionUID = 1L;

    public String author;
    public String copyright;
    /** 1 free, 2 free after login, 3 paid, 4 free without price. */
    public int chargeType;
    public double currentPrice;
    public double originalPrice;
    public String intro;
    /** Page count. */
    public int page;
    /** Last page read. */
    public int lastPage;
    /** Download status: 0 not started, 1 loading, 2 stopped, 3 done, 4 waiting, 5 error. */
    public int downloadStatus;
    public int downloadProgress;
    public long updateTime;
    public long discountStart;
    public long discountEnd;
    public double discountPrice;
    public int trialPage;
    /** Read fraction (EPUB percent, course played fraction); 1 when not loaded. */
    public float discountRate;
    public int viewType;
    public int displayType;
    public String zipUrl;
    public String mapUrl;
    public int mapSize;

    public Book() {
    }

    public Book(int id, String identifier, int companyId, String companyIdentifier, String name, String author,
                String copyright, int chargeType, String cover, double currentPrice, double originalPrice,
                String intro, int page, int payStatus, int lastPage, int downloadStatus, int downloadProgress,
                long updateTime, long discountStart, long discountEnd, double discountPrice, int trialPage,
                int type, float discountRate, long validPeriod, int viewType) {
        this.id = id;
        this.identifier = identifier;
        this.companyId = companyId;
        this.companyIdentifier = companyIdentifier;
        this.name = name;
        this.author = author;
        this.copyright = copyright;
        this.chargeType = chargeType;
        this.cover = cover;
        this.currentPrice = currentPrice;
        this.originalPrice = originalPrice;
        this.intro = intro;
        this.page = page;
        this.payStatus = payStatus;
        this.lastPage = lastPage;
        this.downloadStatus = downloadStatus;
        this.downloadProgress = downloadProgress;
        this.updateTime = updateTime;
        this.discountStart = discountStart;
        this.discountEnd = discountEnd;
        this.discountPrice = discountPrice;
        this.trialPage = trialPage;
        this.type = type;
        this.discountRate = discountRate;
        this.validPeriod = validPeriod;
        this.viewType = viewType;
    }
}
