package com.bravano.vvportal.image;

import android.graphics.Bitmap;
import android.text.TextUtils;

import com.android.volley.toolbox.NetworkImageView;
import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.download.DownloadUtils;

/**
 * Cover URLs and cover loading. A cover is the folder that the server names in an item's
 * *_cover_url, inside the item's folder on the file server (the same scheme as the book files that
 * BookSyncManager stores: files/company/type/book), and holds the image t1.jpg.
 */
public final class BitmapUtil {

    private static final String COVER_IMAGE = "t1.jpg";

    private BitmapUtil() {
    }

    private static String getTypeFolder(int type) {
        switch (type) {
            case 0:
                return "pdf";
            case 1:
                return "epub";
            case 2:
                return "audio";
            case 3:
                return "video";
            default:
                return "media";
        }
    }

    private static String getCoverUrl(String itemPath, String cover) {
        if (TextUtils.isEmpty(cover)) {
            return "";
        }
        return DownloadUtils.getFilePath(itemPath + "/" + cover + "/" + COVER_IMAGE);
    }

    /**
     * Cover of a book of the given type (0 PDF, 1 EPUB, 2 audio, 3 video, 4 multimedia). The cover
     * folder holds one size, so large asks for the same image.
     */
    public static String getCoverUrl(int type, String companyIdentifier, String identifier, String cover, boolean large) {
        return getCoverUrl("files/" + companyIdentifier + "/" + getTypeFolder(type) + "/" + identifier, cover);
    }

    /**
     * Cover of a series.
     */
    public static String getCoverUrl(String companyIdentifier, String identifier, String cover) {
        return getCoverUrl("files/" + companyIdentifier + "/series/" + identifier, cover);
    }

    /**
     * Head image of the current member: its logo path on the file server, "" when it has none.
     */
    public static String getCoverUrl() {
        String logo = MyApplication.instance.pushSetting == null ? null : MyApplication.instance.pushSetting.memberLogoUrl;
        return TextUtils.isEmpty(logo) ? "" : DownloadUtils.getFilePath(logo);
    }

    public static String categoryCoverUrl(int companyId, String companyIdentifier, String cover, int categoryId) {
        return getCoverUrl("files/" + companyIdentifier + "/category/" + categoryId, cover);
    }

    /**
     * Loads the url into the view through the app's ImageLoader. An empty url leaves the view's
     * default image. The type (-1 for none) is the item's type, which the cover does not depend on.
     */
    public static void loadCover(NetworkImageView view, String url, int type) {
        view.setImageUrl(url, MyApplication.instance.imageLoader);
    }

    /**
     * A blurred copy: the bitmap is scaled down by scale, then box-blurred with the radius (in
     * pixels of the scaled copy) twice, horizontally and vertically.
     */
    public static Bitmap blur(Bitmap source, int radius, int scale) {
        if (source == null) {
            return null;
        }
        int width = Math.max(1, source.getWidth() / Math.max(1, scale));
        int height = Math.max(1, source.getHeight() / Math.max(1, scale));
        Bitmap small = Bitmap.createScaledBitmap(source, width, height, true);
        int[] pixels = new int[width * height];
        small.getPixels(pixels, 0, width, 0, 0, width, height);
        int[] buffer = new int[pixels.length];
        int r = Math.max(1, Math.min(radius, Math.max(width, height)));
        boxBlur(pixels, buffer, width, height, r, true);
        boxBlur(buffer, pixels, width, height, r, false);
        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        result.setPixels(pixels, 0, width, 0, 0, width, height);
        return result;
    }

    private static void boxBlur(int[] in, int[] out, int width, int height, int radius, boolean horizontal) {
        int lines = horizontal ? height : width;
        int length = horizontal ? width : height;
        for (int line = 0; line < lines; line++) {
            int a = 0, red = 0, green = 0, blue = 0, count = 0;
            for (int i = -radius; i <= radius; i++) {
                int p = in[index(line, Math.min(Math.max(i, 0), length - 1), width, horizontal)];
                a += p >>> 24;
                red += (p >> 16) & 0xff;
                green += (p >> 8) & 0xff;
                blue += p & 0xff;
                count++;
            }
            for (int i = 0; i < length; i++) {
                out[index(line, i, width, horizontal)] = ((a / count) << 24) | ((red / count) << 16) | ((green / count) << 8) | (blue / count);
                int old = in[index(line, Math.max(i - radius, 0), width, horizontal)];
                int next = in[index(line, Math.min(i + radius + 1, length - 1), width, horizontal)];
                a += (next >>> 24) - (old >>> 24);
                red += ((next >> 16) & 0xff) - ((old >> 16) & 0xff);
                green += ((next >> 8) & 0xff) - ((old >> 8) & 0xff);
                blue += (next & 0xff) - (old & 0xff);
            }
        }
    }

    private static int index(int line, int position, int width, boolean horizontal) {
        return horizontal ? line * width + position : position * width + line;
    }
}
