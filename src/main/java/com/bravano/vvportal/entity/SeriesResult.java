package com.bravano.vvportal.entity;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A series' detail reply (parseSeriesDetail): the series, its web links and the server status.
 */
public class SeriesResult implements Serializable {
    private static final long serialVersionUID = 1L;

    public Series series;
    /** 1 when the series is in the member's collection. */
    public int collectState;
    public ArrayList<LinkItem> items;
    /** Server status; 1 is success. */
    public int status;

    public SeriesResult(Series series, int collectState, ArrayList<LinkItem> items, int status) {
        this.series = series;
        this.collectState = collectState;
        this.items = items;
        this.status = status;
    }
}
