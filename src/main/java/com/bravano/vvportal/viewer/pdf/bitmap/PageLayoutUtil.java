/*
 * Static helpers for a paged PDF viewer that filter and clamp page numbers, convert between
 * 1-based page numbers and spread indices, pick which nearby pages still need loading, and size
 * the page area from the display metrics. They cover single-page and two-page layouts, the latter
 * read left-to-right or right-to-left. No state is held; a page counts as cached when
 * CacheFileUtil returns a data file for it that exists. computeScreenFit and computeZoomRects
 * return flat float arrays that BookState.setScreenRects and BookState.setPageRects read back by
 * position, so both sides must keep the same order. getSpreadPages, clampSpreadPages,
 * getPageIndexOffset and isValidPageSpread share one two-page rule: right-to-left spreads are
 * (even, even+1), left-to-right spreads are (odd, odd+1), and the allowed range may run to
 * pageCount+1 so the last pair is complete.
 */
package com.bravano.vvportal.viewer.pdf.bitmap;

import android.content.res.Configuration;
import android.graphics.Point;
import android.util.DisplayMetrics;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.broadcast.CacheFileUtil;
import com.bravano.vvportal.exception.StorageException;
import com.bravano.vvportal.display.DisplayUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;

/**
 * pdf浏览器 viewer；
 * 翻页模式、预加载模式、页宽、放大倍数
 */
public class PageLayoutUtil {
    /**
     * 从页面数组 过滤无效的页码
     */
    public static ArrayList<Integer> validPages(ArrayList<Integer> arr, int pageCount) {
        // Keeps only numbers in 1..pageCount, in their original order and with duplicates kept; a
        // null or empty input yields a new empty list, and the input list is not modified.
        // Example: [0, 3, 3, 9] with pageCount 5 gives [3, 3].
        ArrayList<Integer> newArr = new ArrayList<>();
        if (arr != null && !arr.isEmpty()) {
            for (int i = 0; i < arr.size(); i++) {
                Integer n = arr.get(i);
                if (n <= 0 || n > pageCount) {
                    continue;
                }
                newArr.add(n);
            }
        }
        return newArr;
    }

    /**
     * 从页面集合 过滤无效的页码
     */
    public static HashSet<Integer> validPageSet(HashSet<Integer> set, int pageCount) {
        // Same range filter as validPages but into a new set; with pageCount 0 or less every
        // number fails the test and the result is empty.
        HashSet<Integer> newSet = new HashSet<>();
        if (set != null && !set.isEmpty()) {
            for (Integer n : set) {
                if (n <= 0 || n > pageCount) {
                    continue;
                }
                newSet.add(n);
            }
        }
        return newSet;
    }

    /**
     * 排除页码
     * srcSet中 排出removeSet中的页码
     */
    public static HashSet<Integer> excludePages(HashSet<Integer> srcSet, HashSet<Integer> removeSet) {
        // Always returns a new set, so the caller can change it without touching either argument;
        // a null source gives an empty set, and a null or empty removeSet gives a plain copy of
        // the source.
        HashSet<Integer> newSet = new HashSet<>();
        if (srcSet == null) return newSet;
        if (removeSet == null) {
            newSet.addAll(srcSet);
            return newSet;
        }
        if (removeSet.isEmpty()) {
            newSet.addAll(srcSet);
            return newSet;
        }

        for (Integer n : srcSet) {
            if (!removeSet.contains(n)) {
                newSet.add(n);
            }
        }

        return newSet;
    }

    /**
     * 根据页面宽高比和屏幕、视图尺寸判断页面的适配方式
     */
    public static boolean fitsPageToScreen(int pageWidth, int pageHeight, Point viewSize) {
        // Long and short sides are taken separately from the screen and from the view so rotation
        // does not matter, and the larger of each pair forms the reference box maxW by maxH.
        DisplayMetrics metrics = DisplayUtil.getDisplayMetrics2();
        float w = metrics.widthPixels;
        float h = metrics.heightPixels;
        float tmpW = Math.max(w, h);
        float tmpH = Math.min(w, h);

        float cw = viewSize.x;
        float ch = viewSize.y;
        float tmpW1 = Math.max(cw, ch);
        float tmpH1 = Math.min(cw, ch);

        float maxW = Math.max(tmpW1, tmpW);
        float maxH = Math.max(tmpH1, tmpH);

        // 宽高比
        float s = ((float) pageHeight) / pageWidth;
        // ms is the page height when the page is scaled to width maxW, and rs is its height when
        // scaled to width maxH.
        float ms = s * maxW;
        float rs = s * maxH;

        // Determine empty region
        final float blankH = ms - maxH;  //空白
        final float blankV = maxW - rs;

        // With maxW 1920 and maxH 1080, a 1000x500 page gives ms 960, which fits, so true; a
        // 500x1000 page gives ms 3840 and rs 2160, which is at least 1920, so false.
        if (ms <= maxH) {
            return true;
        } else if (rs >= maxW) {
            return false;
        }

        // Only reached when ms > maxH and rs < maxW, so both blank values are positive. The
        // relative overflow at long-side width is compared with the relative spare width at
        // short-side width; a 1000x700 page gives 264/1344 ≈ 0.20 against 1164/756 ≈ 1.54, so
        // true.
        final boolean fromHorToVert = blankH / ms < blankV / rs;

        return fromHorToVert;
    }


    /**
     * 页码是否可用
     * 可用：在范围内，并且不是单页最后一页
     * 不可用：isSinglePage && currentPage == pageCount
     */
    public static boolean isPageTurnable(int pageCount, int currentPage, boolean isSinglePage) {
        // The last page is refused only in single-page mode; otherwise every page from 1 to
        // pageCount passes.
        return isPageInRange(pageCount, currentPage) &&
                !(isSinglePage && currentPage == pageCount);
    }

    /**
     * 是否已缓存
     */
    public static boolean isPageReady(int bookId, int currentPage, boolean isSinglePage, int pageCount) {
        // Same test as isPageTurnable plus a check that the page's data file exists; because &&
        // short-circuits, storage is only touched once the cheap range tests have passed.
        return isPageInRange(pageCount, currentPage) &&
                !(isSinglePage && currentPage == pageCount) &&
                isPageCached(bookId, currentPage);
    }

    /**
     * 翻页功能是否可用
     */
    public static boolean canStep(boolean next, int currentPage, int pageCount) {
        // Single-step check on one page number: going back is refused at page 1, and going forward
        // is refused at pageCount.
        return next ? currentPage + 1 <= pageCount : currentPage - 1 >= 1;
    }

    /**
     * 页码是否为左页或（双页时）右页
     */
    public static boolean isPageOnSide(boolean isLandscape, boolean isSinglePage, int leftPageNo, int rightPageNo, int page) {
        boolean result;
        // A right page is matched only in landscape two-page mode; in every other case rightPageNo
        // is ignored.
        if (isLandscape && !isSinglePage) {
            result = (page == leftPageNo || page == rightPageNo);
        } else {
            result = (page == leftPageNo);
        }
        return result;
    }

    /**
     * Checks that a step stays inside the layout's range: two pages per step in two-page mode, one
     * otherwise. Right-to-left may go back to 0 because its first pair is (0, 1) in
     * clampSpreadPages, while left-to-right stops at 1. Example: tmpPage2 7 and tmpPageCount 8 in
     * two-page mode give false for next, since 9 > 8.
     */
    public static boolean canStepTwoPages(boolean next, boolean isTwoPageLayoutShown, boolean isSinglePage, boolean isRightToLeft, int tmpPageCount, int tmpPage2) {
        boolean result;

        if (isTwoPageLayoutShown && !isSinglePage) {
            // 双页
            if (isRightToLeft) {
                result = next ? tmpPage2 + 2 <= tmpPageCount : tmpPage2 - 2 >= 0;
            } else {
                result = next ? tmpPage2 + 2 <= tmpPageCount : tmpPage2 - 2 >= 1;
            }
        } else {
            // 单页
            result = next ? tmpPage2 + 1 <= tmpPageCount : tmpPage2 - 1 >= 1;
        }

        return result;
    }

    /**
     * 计算载入页面的可显示区域：页面、两页跨页
     */
    public static float[] computeScreenFit(int pageWidth, int pageHeight) {
        // Computes two fits inside the full screen, each using the largest uniform scale that
        // shows everything centred: one page alone, and two pages side by side. On a 1080x1920
        // screen with a 600x800 page, sc = min(1.8, 2.4) = 1.8 gives 1080x1440 at (0, 240). The
        // spread is 1200 wide, and sc2 = min(0.9, 2.4) = 0.9 gives 1080x720 at (0, 600).
        DisplayMetrics metrics = DisplayUtil.getDisplayMetrics2();
        float w = metrics.widthPixels;
        float h = metrics.heightPixels;

        // portrait: single page
        final float wp = 1f * w / pageWidth; //为了缩放到 屏幕的可用宽高
        final float hp = 1f * h / pageHeight;
        final float sc = wp > hp ? hp : wp;
        final float destH = pageHeight * sc;    //获得最大宽高
        final float destW = pageWidth * sc;
        float offl = (w - destW) / 2f; //获得最大宽高 空白区域
        float offt = (h - destH) / 2f;

        // landscape:  (page * 2) view size
        final float w2p = (2 * pageWidth);
        final float wp2 = w / w2p;
        final float hp2 = h / pageHeight;
        final float sc2 = wp2 > hp2 ? hp2 : wp2; //适应屏幕的缩放
        final float destW2 = w2p * sc2;
        final float destH2 = pageHeight * sc2;
        final float offl2 = (w - destW2) / 2f;
        final float offt2 = (h - destH2) / 2f;

        // Order is single-page x, y, w, h, then two-page x, y, w, h, then screen width and height,
        // then the single and two-page scales; BookState.setScreenRects needs exactly these 12
        // values in this order.
        return new float[]{offl, offt, destW, destH,
                offl2, offt2, destW2, destH2,
                w, h, sc, sc2};
    }

    /**
     * 计算按屏幕宽度缩放后的页面区域
     */
    public static float[] computeZoomRects(int pageWidth, int pageHeight, float pageScale) {
        // Scales the page to the full screen width with its top-left corner at the origin, so its
        // height may exceed the screen; a 600x800 page on a 1080-wide screen becomes 1080x1440.
        // BookState.setPageRects reads the six values in this order.
        DisplayMetrics metrics = DisplayUtil.getDisplayMetrics2();
        float screenW = metrics.widthPixels;
        float screenH = metrics.heightPixels;

        float wp = screenW / pageWidth; //为了缩放到 屏幕的可用宽度
        float pageX = 0f;
        float pageY = 0f;
        float pageW = pageWidth * wp;
        float pageH = pageHeight * wp;

        // Window width*height
        return new float[]{pageX, pageY, pageW, pageH,
                screenW, screenH};
    }

    /**
     * Turns a zero-based spread or page index into the two page numbers it shows. In two-page mode
     * index 3 gives 7 and 8 left-to-right, or 6 and 7 right-to-left; otherwise it gives 4 and 5.
     * Nothing is clamped, so the second number can exceed the page count.
     */
    public static int[] getSpreadPages(boolean isTwoPageLayoutShown, boolean isSinglePage, boolean isRightToLeft, int currentPage) {
        int l, r;
        if (isTwoPageLayoutShown && !isSinglePage) {
            if (isRightToLeft) {
                l = 2 * currentPage;
                r = 2 * currentPage + 1;
            } else {
                l = 2 * currentPage + 1;
                r = 2 * currentPage + 2;
            }
        } else {
            l = currentPage + 1;
            r = l + 1;
        }
        return new int[]{l, r};
    }

    /**
     * 获取页码
     */
    public static int[] getSpreadPageNumbers(boolean isTwoPageLayoutShown, boolean isSinglePage, boolean isRightToLeft, int pageCount, int pageIndex) {
        // The same value is passed as checkPage and pageIndex, so the single-page advance step in
        // clampSpreadPages never fires from this call.
        return clampSpreadPages(isTwoPageLayoutShown, isSinglePage, isRightToLeft, pageCount, pageIndex, pageIndex);
    }

    /**
     * Clamps checkPage into the range that isValidPageSpread accepts and returns the pair
     * containing it. Right-to-left with pageCount 10, checkPage 12 clamps to 11 and gives (10,
     * 11); left-to-right with pageCount 9, checkPage 10 gives (9, 10); values below the range give
     * the first pair.
     */
    public static int[] clampSpreadPages(boolean isTwoPageLayoutShown, boolean isSinglePage, boolean isRightToLeft, int pageCount, int checkPage, int pageIndex) {
        int tmpPage1;
        int tmpPage2;

        if (isTwoPageLayoutShown && !isSinglePage) {
            // 双页
            if (isRightToLeft) {
                if (checkPage < 0) {
                    tmpPage2 = 0;
                } else if (pageCount % 2 == 0 && checkPage > pageCount + 1) {
                    tmpPage2 = pageCount + 1;
                } else if (pageCount % 2 == 1 && checkPage > pageCount) {
                    tmpPage2 = pageCount;
                } else {
                    tmpPage2 = checkPage;
                }

                // Right-to-left pairs start on an even number, so an odd value is kept as the
                // second member.
                if (tmpPage2 % 2 == 0) {
                    tmpPage1 = tmpPage2;
                    tmpPage2 = tmpPage2 + 1;
                } else {
                    tmpPage1 = tmpPage2 - 1;
                }

            } else {
                if (checkPage < 1) {
                    tmpPage2 = 1;
                } else if (pageCount % 2 == 0 && checkPage > pageCount) {
                    tmpPage2 = pageCount;
                } else if (pageCount % 2 == 1 && checkPage > pageCount + 1) {
                    tmpPage2 = pageCount + 1;
                } else {
                    tmpPage2 = checkPage;
                }

                // Left-to-right pairs start on an odd number, so an even value becomes the second
                // member.
                if (tmpPage2 % 2 == 0) {
                    // 偶数
                    tmpPage1 = tmpPage2 - 1;
                } else {
                    // 奇数
                    tmpPage1 = tmpPage2;
                    tmpPage2 = tmpPage2 + 1;
                }

            }
        } else {
            // 单页
            if (pageIndex == checkPage + 1) {
                // When pageIndex is exactly one past checkPage, the later page is used before
                // clamping.
                checkPage++;
            }

            if (checkPage < 1) {
                tmpPage1 = 1;
            } else if (checkPage > pageCount) {
                tmpPage1 = pageCount;
            } else {
                tmpPage1 = checkPage;
            }

            // In single-page mode the second number is just the next page and can be pageCount +
            // 1.
            tmpPage2 = tmpPage1 + 1;
        }

        return new int[]{tmpPage1, tmpPage2};
    }

    /**
     * 获取页码
     */
    public static int clampPage(int currentPage, int pageCount) {
        // With pageCount 10: 0 gives 1, 12 gives 10, and 5 stays 5.
        return currentPage < 1 ? 1 : (currentPage > pageCount ? pageCount : currentPage);
    }

    /**
     * 翻页后的页码
     */
    public static int getNextPage(boolean swipeNext, boolean isTwoPageLayoutShown, boolean isSinglePage, int currentPage) {
        // Moves by two in two-page mode and by one otherwise; the result is not clamped and can
        // fall outside 1..pageCount.
        return !(isTwoPageLayoutShown && !isSinglePage) ? (swipeNext ? (currentPage + 1) : (currentPage - 1))
                : (swipeNext ? (currentPage + 2) : (currentPage - 2));
    }

    /**
     * Inverse of getSpreadPages: maps a page number, after clamping, to the zero-based index of
     * the spread or page that holds it. Right-to-left page 7 gives 3 (pages 6 and 7),
     * left-to-right page 8 gives 3 (pages 7 and 8), and single-page page 8 gives 7.
     */
    public static int getPageIndexOffset(boolean isTwoPageLayoutShown, boolean isSinglePage, boolean isRightToLeft, int pageCount, int checkPage) {
        int result;

        if (isTwoPageLayoutShown && !isSinglePage) {
            // 双页
            if (isRightToLeft) {
                if (checkPage < 0) {
                    result = 0 / 2;
                } else if (pageCount % 2 == 0 && checkPage > pageCount + 1) {
                    result = pageCount / 2;
                } else if (pageCount % 2 == 1 && checkPage > pageCount) {
                    result = pageCount / 2;
                } else if (checkPage % 2 == 0) {
                    result = checkPage / 2;
                } else {
                    result = (checkPage - 1) / 2;
                }

            } else {
                if (checkPage < 1) {
                    result = 0;
                } else if (pageCount % 2 == 0 && checkPage > pageCount) {
                    // Past the end, the index of the last pair is used: pageCount 10 gives (10 -
                    // 2) / 2 = 4, which getSpreadPages turns back into pages 9 and 10.
                    result = (pageCount - 2) / 2;
                } else if (pageCount % 2 == 1 && checkPage > pageCount + 1) {
                    result = (pageCount - 1) / 2;
                } else if (checkPage % 2 == 0) {
                    // 偶数
                    result = (checkPage - 1) / 2;
                } else {
                    // 奇数
                    result = (checkPage - 1) / 2;
                }

            }
        } else {
            // 单页
            if (checkPage < 1) {
                result = 1;
            } else if (checkPage > pageCount) {
                result = pageCount;
            } else {
                result = checkPage;
            }

            // Single-page indices are zero-based, so the clamped page number is shifted down by
            // one.
            result = result - 1;
        }

        return result;
    }

    /**
     * start from currentPage
     * 横屏且非单页: offset(-2, +3)
     * 其他: offset(-1, +1)
     */
    public static ArrayList<ArrayList<Integer>> groupPagesByPosition(int bid, int currentPage, boolean isSinglePage, int pageCount) {

        // Sorts nearby uncached pages into load buckets. The window is
        // currentPage-2..currentPage+3 in landscape two-page mode and ±1 otherwise, clipped to
        // 1..pageCount. Orientation is read from DisplayUtil rather than passed in.
        ArrayList<ArrayList<Integer>> result = new ArrayList<>();

        ArrayList<Integer> pagesLeft = new ArrayList<>();
        ArrayList<Integer> pagesRight = new ArrayList<>();
        ArrayList<Integer> pagesFront = new ArrayList<>();
        ArrayList<Integer> loadedList = new ArrayList<>();

        boolean ld = DisplayUtil.isLandscape();
        int offsetLeft, offsetRight;
        //横屏且不是单页显示
        if (ld && !isSinglePage) {
            offsetLeft = -2;
            offsetRight = 3;
        } else {
            offsetLeft = -1;
            offsetRight = 1;
        }

        int startPage = currentPage + offsetLeft;
        int endPage = currentPage + offsetRight;

        startPage = startPage < 1 ? 1 : startPage;
        endPage = endPage > pageCount ? pageCount : endPage;

        for (int i = startPage; i <= endPage; i++) {

            if (i <= 0 || i > pageCount) continue;

            // Cached pages go only to loadedList and skip the position buckets, so each page lands
            // in exactly one list.
            if (isPageCached(bid, i)) {
                loadedList.add(i);
                continue;
            }

            // Earlier pages go to left, later pages to right, and the current page to front.
            // Example: currentPage 5, pageCount 6, landscape two-page mode and nothing cached give
            // left [3, 4], front [5] and right [6].
            if (i < currentPage) {
                pagesLeft.add(i);
            } else {
                if (ld && !isSinglePage && (i > currentPage + 1)) {
                    pagesRight.add(i);
                    continue;
                }
                if (i > currentPage) {
                    pagesRight.add(i);
                } else {
                    pagesFront.add(i);
                }
            }
        }

        // The outer list is always front, right, left, loaded, in that order, and empty lists are
        // kept so the positions stay fixed.
        result.add(pagesFront);

        result.add(pagesRight);

        result.add(pagesLeft);

        result.add(loadedList);

        return result;
    }

    /**
     * 判断页码在当前布局下是否有效
     */
    public static boolean isValidPageSpread(boolean isTwoPageLayoutShown, boolean isSinglePage, boolean isRightToLeft, int pageCount, int pageIndex) {
        // Each conjunct applies to one parity of pageCount only. Right-to-left accepts
        // 0..pageCount+1 for even counts and 0..pageCount for odd; left-to-right accepts
        // 1..pageCount for even and 1..pageCount+1 for odd; single-page accepts 1..pageCount.
        // These are the same limits clampSpreadPages clamps to.
        boolean result;

        if (isTwoPageLayoutShown && !isSinglePage) {
            // 双页
            if (isRightToLeft) {
                //对于右左 偶数 奇数情况进行判断
                result = (pageCount % 2 != 0 || (pageIndex >= 0 && pageIndex <= pageCount + 1)) &&
                        (pageCount % 2 != 1 || (pageIndex >= 0 && pageIndex <= pageCount));

            } else {
                // 左右
                result = (pageCount % 2 != 0 || (pageIndex >= 1 && pageIndex <= pageCount)) &&
                        (pageCount % 2 != 1 || (pageIndex >= 1 && pageIndex <= pageCount + 1));
            }
        } else {
            // 单页
            result = (pageIndex >= 1 && pageIndex <= pageCount);
        }

        return result;
    }

    public static boolean isPageInRange(int pageCount, int pageIndex) {
        return pageIndex >= 1 && pageIndex <= pageCount;
    }

    /**
     * Returns false instead of failing when the SD card is not mounted, when no file is returned,
     * or when getBookDataFile throws StorageException, whose stack trace is only printed.
     */
    public static boolean isPageCached(int bid, int pageIndex) {
        boolean isCached = false;

        if (CacheFileUtil.isSdCardMounted()) {
            try {
                File file = CacheFileUtil.getBookDataFile(bid, pageIndex);
                if (file != null && file.exists()) {
                    isCached = true;
                }
            } catch (StorageException e) {
                e.printStackTrace();
            }
        }

        return isCached;
    }

    /**
     * 是否需要单页（横竖屏 显示、还要判断推送显示模式）
     */
    public static boolean needsSinglePage(int orientation, int showMode) {
        // Single-page display is forced only outside landscape, and then only for showMode 3, or
        // for showMode 2 when a push setting exists with userType 2.
        return orientation != Configuration.ORIENTATION_LANDSCAPE &&
                (showMode == 3 ||
                        (showMode == 2 &&
                                MyApplication.instance.pushSetting != null &&
                                MyApplication.instance.pushSetting.userType == 2));
    }

}
