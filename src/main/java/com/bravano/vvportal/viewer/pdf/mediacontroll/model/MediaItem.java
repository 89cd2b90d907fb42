/*
 * Serializable record of one media entry holding its page rectangle, display style and resource
 * fields, whose identity for equals and hashCode rests on resourceId, type and mode only.
 */
package com.bravano.vvportal.viewer.pdf.mediacontroll.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

public class MediaItem implements Serializable {

    public int resourceId;
    public int type;
    public int mode;
    public int position;

    /**
     * MediaLoader fills these from stored values divided by one million.
     */
    public float left;
    public float top;
    public float right;
    public float bottom;

    /**
     * Set by MediaLoader from the reader's link settings and may be null.
     */
    public LinkStyle slot;
    public ArrayList<HashMap<String, String>> mediaList;
    public String key;
    public String url;
    public String localPath;
    public String path;

    public String name;
    public String description;
    public int flag;
    public int count;
    public int duration;
    public String tag;

    public int sortIndex;
    public String extra;
    public String mediaPassword;
    public String showFontColor;
    public int showFontSize;
    public String eventFontColor;
    public int eventFontSize;
    public int audioOrder;

    @Override
    public boolean equals(Object obj) {

        // Items with the same resourceId, type and mode are equal even when paths or bounds
        // differ.
        if (this == obj) {
            return true;
        }

        if (obj == null) {
            return false;
        }

        if (getClass() != obj.getClass()) {
            return false;
        }

        MediaItem other = (MediaItem) obj;

        return this.resourceId == other.resourceId && this.type == other.type && this.mode == other.mode;
    }

    @Override
    public int hashCode() {
        // Hashes the same three fields as equals, e.g. resourceId 5, type 1, mode 2 gives (5 * 31
        // + 1) * 31 + 2 = 4838.
        final int prime = 31;

        int result = 0;
        result = prime * result + resourceId;
        result = prime * result + type;
        result = prime * result + mode;

        return result;
    }

}
