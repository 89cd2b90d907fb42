/*
 * Static UI helpers for a book-set screen and its book detail views, with no state of their own:
 * they bind text, icons and visibility onto TextViews, ImageViews and title bars from BookDetail,
 * Book, Series and LinkItem data, size items from DisplayUtil's pad, landscape and screen-width
 * answers, and open URLs through intents. Several read global settings on MyApplication.instance
 * (pushSetting, appInfo, themeInfo), so their results change with that state. getDisplayMode is
 * the shared decision point: resolveDisplayMode remaps its result, and bindActionButton uses it to
 * choose among the read, login and buy icon setters. bindAllTexts runs six private binders in turn
 * and folds their results into one flag.
 */
package com.bravano.vvportal.export;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.ecnup.app.R;
import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.activity.BookSetActivity;
import com.bravano.vvportal.bookshelf.query.ShelfQuery;
import com.bravano.vvportal.broadcast.PriceValidator;
import com.bravano.vvportal.control.CoverImageHelper;
import com.bravano.vvportal.customview.ChannelTitleBar;
import com.bravano.vvportal.customview.commontitlebar.SuperTitleBar;
import com.bravano.vvportal.entity.Book;
import com.bravano.vvportal.entity.BookDetail;
import com.bravano.vvportal.entity.BookItem;
import com.bravano.vvportal.entity.LinkItem;
import com.bravano.vvportal.entity.Series;
import com.bravano.vvportal.image.BitmapUtil;
import com.bravano.vvportal.display.DisplayUtil;
import com.bravano.vvportal.scroll.CustomScroller;
import com.bravano.vvportal.scroll.ScrollInterpolator;

import java.lang.reflect.Field;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public final class BookSetUiHelper {

    // 字节数换算为MB,无法解析时为0
    private static double getFileSizeInMb(BookDetail book) {
        double size = 0.0;
        try {
            // Two divisions by 1024, e.g. "1572864" gives 1.5; the caller first checks that
            // fileSize is not empty.
            size = Double.parseDouble(book.fileSize) / 1024.0 / 1024.0;
        } catch (NumberFormatException e) {
        }
        return size;
    }

    /**
     * Returns a height as a ratio of the usable screen width: 0.375 on phone or 0.358 on pad for a
     * multi banner, 0.31 or 0.208 for a single one. Example: phone, multi, width 1080, margin 40
     * gives 0.375 * 1040 = 390. Only a multi banner on a pad in landscape also subtracts two
     * iv_big_banner_margin_pad_land margins.
     */
    public static float getBannerHeight(boolean isSingle, int margin) {
        float height;
        if (!isSingle) height = DisplayUtil.isPad() ? 0.358f : 0.375f;
        else height = DisplayUtil.isPad() ? 0.208f : 0.31f;

        if (DisplayUtil.isPad() && DisplayUtil.isLandscape() && !isSingle)
            return height * (DisplayUtil.getScreenWidth() - 2 * MyApplication.instance.getResources().getDimensionPixelSize(R.dimen.iv_big_banner_margin_pad_land) - margin);
        else return height * (DisplayUtil.getScreenWidth() - margin);
    }

    /**
     * Only channelType 2 gets a title; an empty label or sub, or the literal text "null", is
     * passed on as null. The result is true for type 2 even when both parts end up null, and every
     * other type clears the title.
     */
    public static boolean setChannelTitle(int channelType, String label, String sub, ChannelTitleBar view, boolean showBg) {
        boolean hasTitle = false;
        if (channelType == 2) {
            hasTitle = true;
            view.setTitle(TextUtils.isEmpty(label) || label.equals("null") ? null : label,
                    TextUtils.isEmpty(sub) || sub.equals("null") ? null : sub, showBg);
        } else {
            view.setTitle(null, null, showBg);
        }
        return hasTitle;
    }

    public static void setLoginPageScroller(ScrollInterpolator adapter, ViewPager pager, int barShowTime) {
        //hack viewpager to change the default scroll time
        try {
            // Swaps the pager's private scroller field, looked up by the name "mScroller", for a
            // CustomScroller so page changes take barShowTime. If no such field exists, the error
            // is only logged and the pager keeps its default scroller.
            Field mScroller = ViewPager.class.getDeclaredField("mScroller");
            // The field is private, so access must be opened before it can be written.
            mScroller.setAccessible(true);
            CustomScroller scroller = new CustomScroller(pager.getContext(), adapter);
            mScroller.set(pager, scroller);
            // The duration is written to the instance already stored in the pager, so the pager
            // sees it even though the field was set first.
            scroller.duration = barShowTime;
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * The result is true only when every binder returns false: no name, tips, file size, info
     * text, subtitle or valid period. Any one shown piece makes it false.
     */
    public static boolean bindAllTexts(TextView info, TextView sub, TextView price, TextView name, TextView spanHit, TextView expire, BookDetail book, Resources res) {
        // 每个TextView都要设置,所以不短路
        boolean bWarmTips = bindBookNameText(name, book, res);

        bWarmTips = bWarmTips | bindSpannableText(spanHit, book, res);

        bWarmTips = bWarmTips | bindPriceLabel(price, book, res);

        bWarmTips = bWarmTips | bindInfoText(info, book, res);

        bWarmTips = bWarmTips | bindSubtitleText(sub, book, res);

        bWarmTips = bWarmTips | bindExpireText(expire, book, res);

        return !bWarmTips;
    }

    /**
     * Shows the name through sts_11005 and returns true. An empty name hides the view with GONE
     * and returns false.
     */
    private static boolean bindBookNameText(TextView textView, BookDetail book, Resources res) {
        boolean result = true;
        if (!TextUtils.isEmpty(book.book.name)) {
            textView.setVisibility(View.VISIBLE);
            PriceValidator.setTextOrEmpty(textView, res.getString(R.string.sts_11005, book.book.name));
        } else {
            textView.setVisibility(View.GONE);
            result = false;
        }
        return result;
    }

    private static boolean bindSpannableText(TextView textView, BookDetail book, Resources res) {
        boolean result = false;
        if (!TextUtils.isEmpty(book.tips)) {
            textView.setVisibility(View.VISIBLE);
            String s = res.getString(R.string.sts_11007) + book.tips;
            SpannableString string = new SpannableString(s);
            // The first three characters of the joined text take the item text color, and the
            // rest, from index 3 to the end, is blue. The split assumes the sts_11007 prefix forms
            // those first three characters.
            string.setSpan(new ForegroundColorSpan(res.getColor(R.color.book_detail_book_item_text)), 0, 3, 0);
            string.setSpan(new ForegroundColorSpan(res.getColor(R.color.blue)), 3, s.length(), 0);
            textView.setText(string);
            result = true;
        } else {
            textView.setVisibility(View.GONE);
        }
        return result;
    }

    private static boolean bindPriceLabel(TextView textView, BookDetail book, Resources res) {
        boolean result;
        if (!TextUtils.isEmpty(book.fileSize)) {
            textView.setVisibility(View.VISIBLE);
            // Two decimals, e.g. 1.5 MB becomes "1.50". Book types 0 and 1 use sts_11021, while
            // every other type uses sts_11030.
            String s = new DecimalFormat("0.00").format(getFileSizeInMb(book));
            PriceValidator.setTextOrEmpty(textView,
                    res.getString(book.book.type != 0 && book.book.type != 1 ? R.string.sts_11030 : R.string.sts_11021, s));
            result = true;
        } else {
            textView.setVisibility(View.GONE);
            result = false;
        }
        return result;
    }

    private static boolean bindInfoText(TextView textView, BookDetail book, Resources res) {
        String s = "";
        // Type 0 shows pages only when page is non-zero, and type 1 shows duration / 1000 only
        // when duration is at least 1000 (integer division, so 2500 gives 2). Types 2, 3 and 4
        // show page through sts_11033 even when it is zero. Any other type leaves s empty, so the
        // view is hidden and false returned.
        if (book.book.type == 0 && book.book.page != 0) {
            s = res.getString(R.string.sts_11024, Integer.valueOf(book.book.page));
        } else if (book.book.type == 1 && book.duration >= 1000) {
            s = res.getString(R.string.sts_11028, Integer.valueOf(book.duration / 1000));
        } else if (book.book.type == 2) {
            s = res.getString(R.string.sts_11033, Integer.valueOf(book.book.page));
        } else if (book.book.type == 3) {
            s = res.getString(R.string.sts_11033, Integer.valueOf(book.book.page));
        } else if (book.book.type == 4) {
            s = res.getString(R.string.sts_11033, Integer.valueOf(book.book.page));
        }
        boolean result;
        if (!TextUtils.isEmpty(s)) {
            PriceValidator.setTextOrEmpty(textView, s);
            textView.setVisibility(View.VISIBLE);
            result = true;
        } else {
            textView.setVisibility(View.GONE);
            result = false;
        }
        return result;
    }

    private static boolean bindSubtitleText(TextView textView, BookDetail book, Resources res) {
        boolean result = false;
        // An empty subtitle hides the view and returns false. Otherwise it is shown through
        // sts_11020.
        if (TextUtils.isEmpty(book.subtitle)) {
            textView.setVisibility(View.GONE);
        } else {
            textView.setVisibility(View.VISIBLE);
            PriceValidator.setTextOrEmpty(textView, res.getString(R.string.sts_11020, book.subtitle));
            result = true;
        }
        return result;
    }

    private static boolean bindExpireText(TextView textView, BookDetail book, Resources res) {
        boolean result = false;
        // A validPeriod of 0 means no expiry line. Any other value, negative included, is shown
        // through sts_13041.
        if (book.book.validPeriod == 0L) {
            textView.setVisibility(View.GONE);
        } else {
            textView.setVisibility(View.VISIBLE);
            PriceValidator.setTextOrEmpty(textView, res.getString(R.string.sts_13041, Long.valueOf(book.book.validPeriod)));
            result = true;
        }
        return result;
    }

    // 阅读
    private static void setReadActionIcon(boolean themeChanged, ImageView img, boolean force) {
        // The if without braces covers the whole inner if/else. With force true the image is left
        // as it is, but the tag below is still written. The tag values 0 (read), 2 (buy) and 1
        // (login) match the getDisplayMode results that bindActionButton maps to each setter.
        if (!force)
            if (themeChanged) {
                img.setImageResource(R.mipmap.btn_book_set_read);
            } else {
                img.setImageResource(R.mipmap.btn_book_set_read_2);
            }
        img.setTag(R.id.book_set_action_free_type, Integer.valueOf(0));
    }

    // 购买
    private static void setBuyActionIcon(boolean themeChanged, ImageView img, boolean force) {
        if (!force)
            if (themeChanged) {
                img.setImageResource(R.mipmap.btn_book_set_buy);
            } else {
                img.setImageResource(R.mipmap.btn_book_set_buy_2);
            }
        img.setTag(R.id.book_set_action_free_type, Integer.valueOf(2));
    }

    // 登录
    private static void setLoginActionIcon(boolean themeChanged, ImageView img, boolean force) {
        if (!force)
            if (themeChanged) {
                img.setImageResource(R.mipmap.btn_book_set_login);
            } else {
                img.setImageResource(R.mipmap.btn_book_set_login_2);
            }
        img.setTag(R.id.book_set_action_free_type, Integer.valueOf(1));
    }

    /**
     * Like setChannelTitle, but the view itself is also hidden with GONE when the type is not 2 or
     * when both cleaned parts are null.
     */
    public static void bindChannelTitle(int channelType, String label, String sub, ChannelTitleBar view, boolean animRunning) {
        if (channelType == 2) {
            if (TextUtils.isEmpty(label) || label.equals("null")) {
                label = null;
            }
            if (TextUtils.isEmpty(sub) || sub.equals("null")) {
                sub = null;
            }

            if (label == null && sub == null) {
                view.setVisibility(View.GONE);
            } else {
                view.setVisibility(View.VISIBLE);
                view.setTitle(label, sub, animRunning);
            }
        } else {
            view.setTitle(null, null, animRunning);
            view.setVisibility(View.GONE);
        }
    }

    /**
     * pager is zero-based. A full page is copied when it fits, and otherwise the tail from pager *
     * pageSize to the end. Example with 10 items and pageSize 4: page 0 gives items 0 to 3, page 2
     * gives items 8 and 9, and page 3 gives an empty list because the tail loop never runs.
     */
    public static ArrayList getPageItems(int pager, int pageSize, ArrayList allItems) {
        int size = allItems.size();

        ArrayList pageItems = new ArrayList<>();
        if ((pager + 1) * pageSize <= size) {
            for (int i = 0; i < pageSize; i++) {
                pageItems.add(allItems.get(pager * pageSize + i));
            }
        } else {
            for (int j = pager * pageSize; j < size; j++) {
                pageItems.add(allItems.get(j));
            }
        }
        return pageItems;
    }

    /**
     * The dp value comes from the BookItem field for pad landscape, pad portrait or phone. It is
     * scaled by density and truncated, e.g. 8 dp * 2.75 = 22 px. The cast requires the view's
     * layout params to be RecyclerView.LayoutParams.
     */
    public static void setItemTopMargin(View actionLayout, BookItem item) {
        int dp;
        if (DisplayUtil.isPad()) {
            if (DisplayUtil.isLandscape()) {
                dp = item.topSplitPadLand;
            } else {
                dp = item.topSplitPad;
            }
        } else {
            dp = item.topSplitPhone;
        }
        dp = (int) (dp * DisplayUtil.getDisplayMetrics2().density);

        ((RecyclerView.LayoutParams) actionLayout.getLayoutParams()).setMargins(0, dp, 0, 0);
    }

    /**
     * Same choice of pad landscape, pad or phone field as setItemTopMargin, converted from dp to
     * pixels and truncated.
     */
    public static int getItemWidth(BookItem item) {
        int width;
        if (DisplayUtil.isPad()) {
            width = DisplayUtil.isLandscape() ? item.insideSplitPadLand : item.insideSplitPad;
        } else {
            width = item.insideSplitPhone;
        }

        return (int) (width * DisplayUtil.getDisplayMetrics2().density);
    }

    /**
     * Style 1 shows the audio flag, 3 the multimedia flag and 2 the video flag. Any other style
     * uses INVISIBLE so the flag keeps its space. A null view is ignored.
     */
    public static void setBookFlagIcon(ImageView bookFlag, int style) {
        if (bookFlag != null) {
            if (style == 1) {
                bookFlag.setVisibility(View.VISIBLE);
                bookFlag.setImageResource(R.mipmap.book_flag_audio);
            } else if (style == 3) {
                bookFlag.setVisibility(View.VISIBLE);
                bookFlag.setImageResource(R.mipmap.book_flag_multimedia);
            } else if (style == 2) {
                bookFlag.setVisibility(View.VISIBLE);
                bookFlag.setImageResource(R.mipmap.book_flag_video);
            } else {
                bookFlag.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Returns 0 and hides danye only when both StateChecks tests pass and payStatus is 2. When
     * both tests pass with any other payStatus, danye is shown and 2 is returned. Otherwise danye
     * is hidden and 2 is returned.
     */
    public static int applyBookVisibility(Series series, ImageView danye) {
        int bookType;

        if (StateChecks.isCancelCode(series.sellStatus) && StateChecks.isMultiPageType(series.type)) {
            if (series.payStatus == 2) {
                bookType = 0;
                danye.setVisibility(View.INVISIBLE);
            } else {
                bookType = 2;
                danye.setVisibility(View.VISIBLE);
            }
        } else {
            danye.setVisibility(View.INVISIBLE);
            bookType = 2;
        }

        return bookType;
    }


    /**
     * Type 3 gives 0 when state is 2, else 2. Type 2 gives 1 only when pushSetting exists with
     * userType 2 and state is 1, else 0. Types 1 and 4 give 0, and every other type gives 2.
     */
    public static int getDisplayMode(int type, int state) {
        int mode;
        if (type == 3) {
            mode = state == 2 ? 0 : 2;
        } else if (type == 2) {
            mode = (MyApplication.instance.pushSetting != null && MyApplication.instance.pushSetting.userType == 2 && state == 1)
                    ? 1 : 0;
        } else if (type == 1 || type == 4) {
            mode = 0;
        } else {
            mode = 2;
        }
        return mode;
    }

    public static void setBackgroundByTheme(View backgroundView) {
        // The color comes from the global themeInfo, so it follows whatever theme is currently
        // loaded there.
        backgroundView.setBackgroundColor(MyApplication.instance.themeInfo.themeColor);
    }

    /**
     * Same cast requirement as setItemTopMargin: the view must sit in a RecyclerView.
     */
    public static void resetMargin(View v) {
        ((RecyclerView.LayoutParams) v.getLayoutParams()).setMargins(0, 0, 0, 0);
    }

    /**
     * Shown only when the list holds an element at showIndex. Example: 3 items with showIndex 3
     * hides the view. remain picks GONE, which frees the space, over INVISIBLE. The result tells
     * whether the view is visible.
     */
    public static boolean setVisibilityByListSize(ArrayList list, View view, int showIndex, boolean remain) {
        boolean result;
        if (list == null || list.isEmpty() || list.size() <= showIndex) {
            if (remain) {
                view.setVisibility(View.GONE);
            } else {
                view.setVisibility(View.INVISIBLE);
            }
            result = false;
        } else {
            view.setVisibility(View.VISIBLE);
            result = true;
        }
        return result;
    }

    /**
     * Columns follow the device: 3 on a landscape pad, 2 on a portrait pad, 1 on a phone.
     */
    public static GridLayoutManager createGridLayoutManager(Context context) {
        int spanCount;
        if (DisplayUtil.isPad()) {
            if (DisplayUtil.isLandscape()) {
                spanCount = 3;
            } else {
                spanCount = 2;
            }
        } else {
            spanCount = 1;
        }

        return new GridLayoutManager(context, spanCount);
    }

    private static boolean startActivityIfResolvable(Activity activity, Intent alarm) {
        boolean result = false;
        // startActivity throws ActivityNotFoundException when nothing handles the intent, so
        // resolving first turns that case into a false result.
        if (alarm.resolveActivity(activity.getPackageManager()) != null) {
            activity.startActivity(alarm);
            result = true;
        }
        return result;
    }

    /**
     * Non-web schemes map to intents: tel to ACTION_DIAL, mailto to ACTION_SENDTO, and sms to
     * ACTION_SENDTO after rewriting, e.g. "sms:12345" becomes "smsto:12345". Any other scheme
     * returns false. http and https links open only when pushSetting exists, with its memberId
     * appended as userId.
     */
    public static boolean openUrl(String url, Activity activity) {
        boolean result = false;
        Intent intent = new Intent();
        if (!url.startsWith("http://") && !url.startsWith("https://")) {
            if (url.startsWith("tel:")) {
                intent.setAction(Intent.ACTION_DIAL);
                intent.setData(Uri.parse(url));
                result = startActivityIfResolvable(activity, intent);
            } else if (url.startsWith("mailto:")) {
                intent.setAction(Intent.ACTION_SENDTO);
                intent.setData(Uri.parse(url));
                result = startActivityIfResolvable(activity, intent);
            } else if (url.startsWith("sms:")) {
                String smsUrl = "smsto:" + url.substring(url.indexOf(":") + 1);
                if (smsUrl.startsWith("smsto:")) {
                    intent.setAction(Intent.ACTION_SENDTO);
                    intent.setData(Uri.parse(smsUrl));
                    result = startActivityIfResolvable(activity, intent);
                }
            }
        } else if (MyApplication.instance.pushSetting != null) {
            Uri uri = Uri.parse(buildServiceUrl(url, -1, MyApplication.instance.pushSetting.memberId, true));
            intent.setAction(Intent.ACTION_VIEW);
            intent.setData(uri);
            result = startActivityIfResolvable(activity, intent);
        }
        return result;
    }

    /**
     * Type 4 hides both views with INVISIBLE and returns true, which tells bindPriceText to set no
     * price at all.
     */
    private static boolean setTextsVisibility(int type, TextView info, TextView sub) {
        boolean result = false;
        if (type == 4) {
            info.setVisibility(View.INVISIBLE);
            sub.setVisibility(View.INVISIBLE);
            result = true;
        } else {
            info.setVisibility(View.VISIBLE);
            sub.setVisibility(View.VISIBLE);
        }
        return result;
    }

    /**
     * Passes remain false, so a hidden view uses INVISIBLE and keeps its space.
     */
    public static boolean updateVisibility(View view) {
        return setVisibilityByPermission(view, false);
    }

    /**
     * Types 1 to 4 are copied to displayType. Type 0 is stored as 1 and is the only case returning
     * true. Any other value leaves displayType unchanged.
     */
    private static boolean setDisplayType(Book book, int type) {
        boolean result = false;
        if (type == 4) {
            book.displayType = 4;
        } else if (type == 1) {
            book.displayType = 1;
        } else if (type == 3) {
            book.displayType = 3;
        } else if (type == 0) {
            book.displayType = 1;
            result = true;
        } else if (type == 2) {
            book.displayType = 2;
        }
        return result;
    }

    /**
     * Finds the book's position through bookIndexMap and sets its displayType first, as a side
     * effect. The result is null when the id is unknown, when books is empty, or when userType is
     * 0. Otherwise ShelfQuery's singleton computes the result. The stored index is used as is, so
     * it must lie inside books.
     */
    public static int[] resolveBookSetLayout(Series yd, int bookId, int userType, int isColumn) {
        Integer index = yd.bookIndexMap.get(bookId);
        if (index != null) {
            int size = index;
            if (!yd.books.isEmpty()) {
                Book book = yd.books.get(size);

                boolean force = setDisplayType(book, userType);
                if (force) return null;

                return ShelfQuery.getInstance().computeSeriesProgress(yd, isColumn);
            }
        }

        return null;
    }

    /**
     * Only entryFlag 1 shows the view. A null view is ignored.
     */
    public static void setVisibilityByFlagQ(View view) {
        if (view != null) {
            if (MyApplication.instance.appInfo.entryFlag == 1) {
                view.setVisibility(View.VISIBLE);
            } else {
                view.setVisibility(View.GONE);
            }
        }
    }

    /**
     * A non-null view is hidden only when both CoverImageHelper checks are false, and false is
     * then returned. remain picks GONE over INVISIBLE. A null view, or either check being true,
     * returns true without touching visibility.
     */
    private static boolean setVisibilityByPermission(View view, boolean remain) {
        if (view != null) {
            boolean flagA = CoverImageHelper.isNotInvalid();
            boolean flagB = CoverImageHelper.isBothInvalid();
            if (!(flagB || flagA)) {
                if (remain) {
                    view.setVisibility(View.GONE);
                } else {
                    view.setVisibility(View.INVISIBLE);
                }
                return false;
            }
        }
        return true;
    }

    /**
     * Only redDotFlag 1 shows the view. A null view is ignored.
     */
    public static void setVisibilityByRedFlag(View v) {
        if (v != null) {
            if (MyApplication.instance.appInfo.redDotFlag == 1) {
                v.setVisibility(View.VISIBLE);
            } else {
                v.setVisibility(View.GONE);
            }
        }
    }

    public static void setPriceLabel(TextView textView, int type, Resources res) {
        // sts_17001 is used when StateChecks.isTypeTwoToFour accepts the type, and sts_11027 for
        // every other type.
        if (StateChecks.isTypeTwoToFour(type)) {
            PriceValidator.setTextOrEmpty(textView, res.getString(R.string.sts_17001));
        } else {
            PriceValidator.setTextOrEmpty(textView, res.getString(R.string.sts_11027));
        }
    }


    public static void clearText(TextView px, BookDetail yd, Resources res) {
        // Only hands null to PriceValidator.setTextOrEmpty. yd and res are not read.
        PriceValidator.setTextOrEmpty(px, null);
    }


    /**
     * A non-zero isColumn always gives 2. For isColumn 0, mode 2 becomes 0, mode 1 stays 1, and
     * mode 0 becomes 2 through the default. Example: getDisplayMode(3, 2) is 0, so the result is
     * 2.
     */
    public static int resolveDisplayMode(int type, int state, int isColumn) {
        int result = 2;
        int value = BookSetUiHelper.getDisplayMode(type, state);
        if (isColumn == 0) {
            if (value == 2) {
                result = 0;
            } else if (value == 1) {
                result = 1;
            }
        } else {
            result = 2;
        }

        return result;
    }

    public static int bindActionButton(boolean themeChanged, Book book, ImageView img, boolean force) {
        // The mode is derived from chargeType and payStatus. With force the button is hidden and
        // its image left unchanged, but the tag is still set, and the returned mode matches that
        // tag.
        int type = BookSetUiHelper.getDisplayMode(book.chargeType, book.payStatus);
        if (!force) {
            img.setVisibility(View.VISIBLE);
        } else {
            img.setVisibility(View.GONE);
        }
        if (type == 2) {
            setBuyActionIcon(themeChanged, img, force);
        } else if (type == 1) {
            setLoginActionIcon(themeChanged, img, force);
        } else {
            setReadActionIcon(themeChanged, img, force);
        }

        return type;
    }

    /**
     * The dot shows only when redDotFlag is 1 and type is non-zero. A null bar is ignored.
     */
    public static void setRedDot(SuperTitleBar pl, int type) {
        if (pl != null) {
            if (MyApplication.instance.appInfo.redDotFlag == 1) {
                if (type == 0) {
                    pl.setRedDotVisible(View.GONE);
                } else {
                    pl.setRedDotVisible(View.VISIBLE);
                }
            } else {
                pl.setRedDotVisible(View.GONE);
            }
        }
    }

    // 根据列数计算宽度
    private static int calcItemSize(int screenWidth, int marginH, int shadowH, int length) {
        // Integer math, e.g. 1080 / 3 - 2 * 10 - 2 * 4 = 332.
        return screenWidth / length - 2 * marginH - 2 * shadowH;
    }

    // 根据类型和位置算出显示的模式
    public static int resolveBookType(int type, int position) {
        int showType = 1;

        if (position == 0) {
            if (type == 2) {
                showType = 0;
            } else if (type != 1) {
                showType = 2;
            }
        } else {
            showType = 2;
        }

        return showType;
    }

    /**
     * Loads the cover from the built URL, then sizes it. Types accepted by isTypeTwoToFour get a
     * square of book_detail_book_width_media plus a bottom margin, and the rest use the book width
     * and height dimens. The params must be RelativeLayout.LayoutParams. The URL is returned to
     * the caller.
     */
    public static String bindBookCover(BookDetail book, final NetworkImageView cover, Resources res) {
        String url = BitmapUtil.getCoverUrl(book.book.type, book.book.companyIdentifier, book.book.identifier, book.book.cover, false);
        cover.setVisibility(View.VISIBLE);
        BitmapUtil.loadCover(cover, url, book.book.type);
        RelativeLayout.LayoutParams coverLp = (RelativeLayout.LayoutParams) cover.getLayoutParams();
        int width;
        int height;

        if (StateChecks.isTypeTwoToFour(book.book.type)) {
            height = res.getDimensionPixelSize(R.dimen.book_detail_book_width_media);
            coverLp.setMargins(0, 0, 0, res.getDimensionPixelSize(R.dimen.m_layout_margin));
            width = height;
        } else {
            height = res.getDimensionPixelSize(R.dimen.book_detail_book_height);
            width = res.getDimensionPixelSize(R.dimen.book_detail_book_width);
        }
        coverLp.height = height;
        coverLp.width = width;

        return url;
    }

    public static void reloadIfBookSet(Activity activity) {
        // Any other activity type is left alone.
        if (activity instanceof BookSetActivity) {
            BookSetActivity bsa = (BookSetActivity) activity;
            bsa.reload();
        }
    }

    public static void refreshIfBookSet(Activity activity) {
        // Any other activity type is left alone.
        if (activity instanceof BookSetActivity) {
            BookSetActivity bsa = (BookSetActivity) activity;
            bsa.refresh();
        }
    }

    public static void setPurchaseText(TextView textView, BookDetail book, Resources resources) {
        // sts_11015 is used for types accepted by isTypeTwoToFour, and sts_11016 otherwise.
        PriceValidator.setTextOrEmpty(textView, resources.getString(StateChecks.isTypeTwoToFour(book.book.type) ? R.string.sts_11015 : R.string.sts_11016));
    }

    public static void setDownloadText(TextView textView, BookDetail book, Resources resources) {
        // Always sets sts_11035. book is not read.
        PriceValidator.setTextOrEmpty(textView, resources.getString(R.string.sts_11035));
    }

    public static void bindCountText(BookDetail book, int state, Resources res, TextView textView) {
        // chargeType 1, 2 and 4 show the read count. Type 3 shows it only when state is 0, and
        // otherwise shows buyCount through sts_11001. Any other chargeType leaves the text
        // untouched.
        if (book.book.chargeType != 1 && book.book.chargeType != 4) {
            if (book.book.chargeType == 2) {
                setReadCountText(book, textView, res);
            } else if (book.book.chargeType == 3) {
                if (state == 0) {
                    setReadCountText(book, textView, res);
                } else {
                    PriceValidator.setTextOrEmpty(textView, res.getString(R.string.sts_11001, Integer.valueOf(book.buyCount)));
                }
            }
        } else {
            setReadCountText(book, textView, res);
        }
    }

    public static void setReadCountText(BookDetail book, TextView textView, Resources res) {
        // sts_11003 is used for types accepted by isTypeTwoToFour, and sts_11002 otherwise, both
        // with readCount.
        PriceValidator.setTextOrEmpty(textView,
                res.getString(StateChecks.isTypeTwoToFour(book.book.type) ? R.string.sts_11003 : R.string.sts_11002, Integer.valueOf(book.readCount)));
    }


    public static String buildServiceUrl(String dataSrc, int serviceId, int userId, boolean useHyphen) {
        // The separator follows any existing query: "page" with userId 7 becomes "page?userId=7",
        // and "page?a=1" becomes "page?a=1&userId=7". With useHyphen true, serviceId is ignored.
        // With false it goes first, e.g. "page?serviceId=5&userId=7".
        return useHyphen ? (dataSrc.contains("?") ? dataSrc + "&userId=" + userId : dataSrc + "?userId=" + userId) : (dataSrc.contains("?") ? dataSrc + "&serviceId=" + serviceId + "&userId=" + userId : dataSrc + "?serviceId=" + serviceId + "&userId=" + userId);
    }

    /**
     * Starts from the bs_book_bg_width dimen and shrinks the item only when the screen cannot fit
     * 6 columns (landscape pad), 4 (portrait pad) or 3 (phone) at full size. Example on a phone:
     * width 1080, marginH 10, shadowH 4, item 400 needs 428 * 3 = 1284 px, so the item becomes 332
     * px and its height 431.
     */
    public static int[] computeBookSetSizes() {
        Resources resources = MyApplication.instance.getResources();
        int shadowWidthV = resources.getDimensionPixelSize(R.dimen.card_shadow_vertical);
        int shadowWidthH = resources.getDimensionPixelSize(R.dimen.card_shadow_horizontal);
        int deleteSize = resources.getDimensionPixelSize(R.dimen.bs_book_btn_delete_size);
        int marginTopT = resources.getDimensionPixelSize(R.dimen.bs_item_layout_margin_t);

        int itemWidth = (int) resources.getDimension(R.dimen.bs_book_bg_width);
        int marginH = (int) resources.getDimension(R.dimen.bs_item_layout_margin_h);

        // One column's full footprint: the item plus margins and horizontal shadows on both sides.
        int itemAreaWidth = marginH * 2 + itemWidth + shadowWidthH * 2;
        int screenWidth = DisplayUtil.getScreenWidth();
        if (DisplayUtil.isPad()) {
            if (DisplayUtil.isLandscape()) {
                if (screenWidth <= itemAreaWidth * 6) {
                    itemWidth = calcItemSize(screenWidth, marginH, shadowWidthH, 6);
                }
            } else {
                if (screenWidth <= itemAreaWidth * 4) {
                    itemWidth = calcItemSize(screenWidth, marginH, shadowWidthH, 4);
                }
            }
        } else {
            if (screenWidth <= itemAreaWidth * 3) {
                itemWidth = calcItemSize(screenWidth, marginH, shadowWidthH, 3);
            }
        }

        // Truncated, so 332 * 1.3 = 431.6 gives 431.
        int itemHeight = (int) (itemWidth * 1.3);

        // The controller box adds both horizontal shadows and the delete button width. The height
        // adds both vertical shadows and the top margin.
        int controllerWidth = itemWidth + 2 * shadowWidthH + deleteSize;
        int controllerHeight = itemHeight + 2 * shadowWidthV + marginTopT;

        // Callers read results by position: width, height, vertical shadow, horizontal shadow,
        // controller width, controller height.
        return new int[]{itemWidth, itemHeight, shadowWidthV, shadowWidthH, controllerWidth, controllerHeight};
    }

    public static int[] computeScaledSizes(
            int itemWidth
            , int itemHeight
            , int shadowWidthV
            , int shadowWidthH
            , int controllerWidth
            , int controllerHeight
            , int deleteSize
            , int marginTopT
            , int screenWidth
            , double scale) {
        // Shrinks only when the screen is no wider than itemWidth times 6 (landscape pad), 5
        // (portrait pad) or 4 (phone). It first subtracts 40 or 20 px, then derives every other
        // size from the new height and scale. Otherwise all inputs are returned unchanged. Example
        // on a phone: 1080 px, itemWidth 300, scale 1.3, deleteSize 30, marginTopT 10 gives 265,
        // 344, 241, 314, 256, 334.
        if (DisplayUtil.isPad()) {
            if (DisplayUtil.isLandscape()) {
                if (screenWidth <= itemWidth * 6) {
                    itemWidth = (screenWidth - 40) / 6;
                    itemHeight = (int) (itemWidth * scale);
                    shadowWidthH = itemHeight - deleteSize;
                    shadowWidthV = (int) (shadowWidthH / scale);
                    controllerHeight = itemHeight - marginTopT;
                    controllerWidth = (int) (controllerHeight / scale);
                }
            } else {
                if (screenWidth <= itemWidth * 5) {
                    itemWidth = (screenWidth - 40) / 5;
                    itemHeight = (int) (itemWidth * scale);
                    shadowWidthH = itemHeight - deleteSize;
                    shadowWidthV = (int) (shadowWidthH / scale);
                    controllerHeight = itemHeight - marginTopT;
                    controllerWidth = (int) (controllerHeight / scale);
                }
            }
        } else {
            if (screenWidth <= itemWidth * 4) {
                itemWidth = (screenWidth - 20) / 4;
                itemHeight = (int) (itemWidth * scale);
                shadowWidthH = itemHeight - deleteSize;
                shadowWidthV = (int) (shadowWidthH / scale);
                controllerHeight = itemHeight - marginTopT;
                controllerWidth = (int) (controllerHeight / scale);
            }
        }

        return new int[]{itemWidth, itemHeight, shadowWidthV, shadowWidthH, controllerWidth, controllerHeight};
    }

    public static void bindCaption(LinkItem item, TextView caption) {
        // Only showTitle 1 shows the caption.
        if (item.showTitle == 1) {
            PriceValidator.setTextOrEmpty(caption, item.title);
            caption.setVisibility(View.VISIBLE);
        } else {
            caption.setVisibility(View.GONE);
        }
    }

    private static SimpleDateFormat createDateFormat() {
        // A fresh SimpleDateFormat is built per call, using the default locale and time zone,
        // because the class is not thread-safe.
        return new SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.getDefault());
    }

    public static void setDateText(LinkItem item, TextView date) {
        String s;
        // Service type 6 (news) shows only the start time. Other types show one time when start
        // equals end, else a "start - end" range.
        if (item.serviceType == 6) {
            SimpleDateFormat format = createDateFormat();
            // startTime and endTime go to Date as milliseconds since the epoch.
            s = format.format(new Date(item.startTime));
        } else {
            SimpleDateFormat format = createDateFormat();
            if (item.startTime == item.endTime) {
                // 相同则显示一个时间
                s = format.format(new Date(item.startTime));
            } else {
                // 不同则显示开始-结束时间
                s = format.format(new Date(item.startTime)) + " - " + format.format(new Date(item.endTime));
            }
        }
        // Each branch leaves s non-null before it is set.
        PriceValidator.setTextOrEmpty(date, s);
    }

    public static void bindPriceText(Book book, Resources res, TextView textPrice, TextView priceLabel) {
        // Neither forcing flag is set, so the price stays visible after binding.
        bindPriceText(book, res, textPrice, priceLabel, false, false);
    }

    /**
     * @param forceShowPrice 强制显示价格
     */
    public static void bindPriceText(Book book, Resources res, TextView textPrice, TextView priceLabel, boolean forceHidePrice, boolean forceShowPrice) {
        // 价格
        boolean force = setTextsVisibility(book.chargeType, textPrice, priceLabel);
        // A chargeType of 4 leaves both views hidden and sets no text. textPrice is the view
        // setTextsVisibility treats as info, and priceLabel the one it treats as sub.
        if (!force) {
            double priceValue = PriceValidator.getDisplayPrice(book);

            // chargeType 1 and 2 use fixed labels (sts_13022 and sts_13018) with a struck-through
            // price. Every other type puts the price in the label and shows originalPrice against
            // it as a discount.
            if (book.chargeType == 1) {
                PriceValidator.setTextOrEmpty(priceLabel, res.getString(R.string.sts_13022));
                PriceValidator.setStrikePriceText(res, textPrice, priceValue, forceHidePrice);
            } else if (book.chargeType == 2) {
                PriceValidator.setTextOrEmpty(priceLabel, res.getString(R.string.sts_13018));
                PriceValidator.setStrikePriceText(res, textPrice, priceValue, forceHidePrice);
            } else {
                PriceValidator.setPriceText(res, priceLabel, priceValue);
                PriceValidator.setDiscountPriceText(res, textPrice, book.originalPrice, priceValue, forceHidePrice);
            }
            textPrice.setVisibility(View.VISIBLE);

            // forceShowPrice only matters when forceHidePrice is true. It then keeps the price
            // visible, although forceHidePrice has already been passed to the PriceValidator
            // setters.
            if (forceHidePrice && !forceShowPrice) {
                textPrice.setVisibility(View.INVISIBLE);
            }
        }
    }
}
