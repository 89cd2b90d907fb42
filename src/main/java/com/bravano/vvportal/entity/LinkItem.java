package com.bravano.vvportal.entity;

import java.io.Serializable;

/**
 * A web link of a web series or a service page (web_url row). -10086 in id, seriesId, order,
 * itemType or extend means "not set": that column is not written.
 */
public class LinkItem implements Serializable {
    private static final long serialVersionUID = 1L;

    public int id;
    public int seriesId;
    public String title;
    public String summary;
    public int order;
    public int serviceType;
    public int serviceId;
    /** Link type: 2 opens the news url; 6 is dated by its creation time only. */
    public int type;
    public int itemType;
    public int extend;
    public String url;
    public String imageUrl;
    /** Whether the member has praised this news item. */
    public boolean praised;
    public String from;
    public int upCount;
    public long startTime;
    public String startTimeStr;
    public long endTime;
    public String endTimeStr;
    /** 1 shows the title in the client. */
    public int showTitle;
    public int showPraise;
    public int showComment;
    public int showShare;
    public int imagePosition;
    public int commentCount;
    public int shareCount;
    public String journalImgUrl;

    public LinkItem(int id, int seriesId, String title, String summary, int order, int serviceType, int serviceId,
                    int type, int itemType, int extend, String url, String imageUrl, boolean praised, String from,
                    int upCount, long startTime, String startTimeStr, long endTime, String endTimeStr, int showTitle,
                    int showPraise, int showComment, int showShare, int imagePosition, int commentCount,
                    int shareCount, String journalImgUrl) {
        this.id = id;
        this.seriesId = seriesId;
        this.title = title;
        this.summary = summary;
        this.order = order;
        this.serviceType = serviceType;
        this.serviceId = serviceId;
        this.type = type;
        this.itemType = itemType;
        this.extend = extend;
        this.url = url;
        this.imageUrl = imageUrl;
        this.praised = praised;
        this.from = from;
        this.upCount = upCount;
        this.startTime = startTime;
        this.startTimeStr = startTimeStr;
        this.endTime = endTime;
        this.endTimeStr = endTimeStr;
        this.showTitle = showTitle;
        this.showPraise = showPraise;
        this.showComment = showComment;
        this.showShare = showShare;
        this.imagePosition = imagePosition;
        this.commentCount = commentCount;
        this.shareCount = shareCount;
        this.journalImgUrl = journalImgUrl;
    }
}
