package com.bravano.vvportal.image;

/**
 * The signed-in member's head image.
 */
public final class HeadImageUtil {

    private HeadImageUtil() {
    }

    /**
     * URL of the head image that the server keeps for the member (user_logo_url), or "" when the
     * member has none, so that the view keeps its default head.
     */
    public static String getHeadImageUrl() {
        return BitmapUtil.getCoverUrl();
    }
}
