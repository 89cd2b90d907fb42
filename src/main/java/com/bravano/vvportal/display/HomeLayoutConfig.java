/*
 * Precomputes pixel sizes, column counts and spacings for the home screen's banners, lists,
 * covers, packages, news, journals and micro-icon rows, so views can read finished numbers from
 * public fields. The constructor first reads the final dimension fields, then runs the init steps
 * in a fixed order. initColumns must come before the list, banner and package steps, because they
 * divide by the column counts it sets. Screen sizes and the pad and landscape flags are captured
 * once when the object is built, so an instance fits one configuration and must be rebuilt after a
 * rotation or resize. Big-cover and package sizes are computed only on request.
 */
package com.bravano.vvportal.display;

import android.content.res.Resources;

import com.ecnup.aAyu8S3.R;
import com.bravano.vvportal.export.BookSetUiHelper;

import java.io.Serializable;

public class HomeLayoutConfig implements Serializable {
    // 列数
    public int bannerNormalColumns;
    public int bannerSmallColumns;
    public int coverBigColumns;
    public int coverSmallColumns;
    public int bigListColumns;
    public int smallListColumns;

    public int bigListItemWidth;
    public int bigListItemHeight;
    public int smallListItemWidth;
    public int smallListItemHeight;

    // 间距配置
    public int bannerNormalDividerReverse;
    public int bannerSmallDividerReverse;
    public int bigListDividerReverse;
    public int smallListDividerReverse;

    public int bannerSmallPadding;
    public int bannerPaddingH;

    // 控件尺寸
    public int bannerNormalWidth;
    public int bannerNormalHeight;
    public int bannerSmallWidth;
    public int bannerSmallHeight;

    public int tvBigImgTextMarginB;
    public int tvBigImgNameMargin;
    public int tvBigImgIntroMargin;

    public int tvSmallImgTextMarginB;
    public int tvSmallImgNameMargin;
    public int tvSmallImgIntroMargin;

    public int recLeftWidth;
    public int recLeftHeight;
    public int recRightWidth;
    public int recRightHeight;

    public int bigCoverWidth;
    public int bigCoverHeight;

    public int recLeftHeightShadow;

    public int packageColumns;
    public int packageSpacing;
    public float packageItemGap;
    public int packageBookWidth;
    public int packageBookHeight;

    public int journalItemHeight;
    public int journalContentWidth;
    public int journalPagerHeight;

    public int journalWidth;

    public int newsCoverMarginBottom;
    public int newsCoverMargin;
    public int newsCoverWidth;
    public int newsCoverHeight;
    public int newsItemHeight;

    public int landscapeMargin;
    public int landscapeMarginWide;
    public int portraitMargin;
    public int portraitMarginWide;

    public int microIconBig4Size;
    public int microIconBig5Size;
    public int microIconSmall5Size;
    public int microSpacingBig4;
    public int microSpacingBig5;
    public int microSpacingSmall5;

    public int bigImgWidth;
    public int bigImgHeight;
    public int bigImgHeightShadow;
    public int bigImgWidthShadow;
    public int smallImgWidth;
    public int smallImgHeight;
    public int smallImgHeightShadow;
    public int smallImgWidthShadow;

    public int sliderWidth;
    public int sliderHeight;
    public int sliderWidthShadow;
    public int sliderHeightShadow;

    public int bigListPadding;
    public int smallListPadding;

    public final int channelBotSize;
    public final int channelBotSizeSmall;

    public final int indicatorMarginTop;
    public final int indicatorSmallMarginTop;

    public final int cardShadowVertical;
    public final int cardShadowHorizontal;

    public final int globalMarginH;
    public final int globalMarginHNoShadow;
    public final int globalMarginVNoShadow;

    /**
     * Set to 2 in initColumns. It is multiplied into packageSpacing and, in pad landscape package
     * sizing, divides the usable height among that many rows of books.
     */
    private int gridSpan;

    /**
     * Field initializers run before the constructor body, so these snapshots are ready for every
     * init method; they reflect the configuration at construction time.
     */
    private final int screenWidth = DisplayUtil.getScreenWidth();
    private int screenHeight = DisplayUtil.getScreenHeight();
    private int usableHeight = DisplayUtil.getContentHeight();

    private boolean isPad = DisplayUtil.isPad();
    private final boolean isLandscape = DisplayUtil.isLandscape();

    public HomeLayoutConfig(final Resources res) {
        this(res, false, false);
    }

    public HomeLayoutConfig(final Resources res, boolean initBigCover, boolean hasPackage) {
        // The final fields are set before the init calls because initPadding, initListSizes,
        // initBannerSizes and initBigCover read globalMarginH and the card shadow sizes.
        channelBotSize = res.getDimensionPixelSize(R.dimen.channel_bot_size);
        channelBotSizeSmall = res.getDimensionPixelSize(R.dimen.channel_bot_size_small);

        indicatorMarginTop = res.getDimensionPixelSize(R.dimen.indicator_def_margin_t);
        indicatorSmallMarginTop = res.getDimensionPixelSize(R.dimen.indicator_small_margin_t);

        cardShadowVertical = res.getDimensionPixelSize(R.dimen.card_shadow_vertical);
        cardShadowHorizontal = res.getDimensionPixelSize(R.dimen.card_shadow_horizontal);
        globalMarginH = res.getDimensionPixelSize(R.dimen.global_margin_h);
        globalMarginHNoShadow = res.getDimensionPixelSize(R.dimen.global_margin_h_subtract_shadow);
        globalMarginVNoShadow = res.getDimensionPixelSize(R.dimen.global_margin_v_subtract_shadow);

        initColumns();
        initRecSizes(res);
        initPadding();
        initSliderSizes(res);
        initBigImgSizes(res);
        initListSizes(res);
        initBannerSizes(res);
        initNewsSizes(res);
        initMediaPhoneMargins(res);
        initMicroSizes(res);

        // hasPackage alone is enough to enter initBigCover, because package sizing is reached only
        // from there and needs the indicator dimensions read there.
        if (initBigCover || hasPackage) {
            initBigCover(res, hasPackage);
        }
    }

    private void initColumns() {
        // 列数配置
        if (isPad) {
            // Pads use 2 cover columns in both orientations; only the banner and list counts
            // change with landscape.
            coverBigColumns = 2;
            coverSmallColumns = 2;
            if (isLandscape) {
                // 平板风格  横屏
                bannerNormalColumns = 3;
                bannerSmallColumns = 4;
                bigListColumns = 6;
                smallListColumns = 8;
            } else {
                // 平板风格 竖屏
                bannerNormalColumns = 2;
                bannerSmallColumns = 3;
                bigListColumns = 5;
                smallListColumns = 6;
            }
        } else {
            // 手机风格
            bannerNormalColumns = 1;
            bannerSmallColumns = 2;
            coverBigColumns = 1;
            coverSmallColumns = 1;
            bigListColumns = 2;
            smallListColumns = 3;
        }

        gridSpan = 2;
        // Example: pad landscape gives packageColumns 3 and packageSpacing 3 × 2 = 6; every other
        // case gives 2 × 2 = 4.
        if (isPad && isLandscape) {
            packageColumns = 3;
            packageSpacing = packageColumns * gridSpan;
        } else {
            packageColumns = 2;
            packageSpacing = packageColumns * gridSpan;
        }
    }

    private void initMicroSizes(Resources res) {
        // 尺寸
        microIconBig4Size = res.getDimensionPixelSize(R.dimen.iv_micro_size_big_4);
        microIconBig5Size = res.getDimensionPixelSize(R.dimen.iv_micro_size_big_5);
        microIconSmall5Size = res.getDimensionPixelSize(R.dimen.iv_micro_size_small_5);

        int microTvW = res.getDimensionPixelSize(R.dimen.tv_micro_w);

        int microMarginBig4 = res.getDimensionPixelSize(R.dimen.micro_req_margin_big_4);
        int microMarginBig5 = res.getDimensionPixelSize(R.dimen.micro_req_margin_big_5);

        int microMarginSmall5 = res.getDimensionPixelSize(R.dimen.micro_req_margin_small_5);

        // The side margin is the required margin minus half of how much wider the label is than
        // the icon. Example: margin 20, label 80, icon 48 gives 20 - 16 = 4. The result can be
        // negative when the label is much wider than the icon.
        int microItemMarginSide4 = microMarginBig4 - (microTvW - microIconBig4Size) /2;
        int microItemMarginSide5 = microMarginBig5 - (microTvW - microIconBig5Size) /2;
        int microItemMarginSideSmall5 = microMarginSmall5 - (microTvW - microIconSmall5Size) /2;

        // The width left after the labels and the two side margins is split among the gaps: 4 gaps
        // for 5 items, 3 for 4. Example: width 1080, label 160, side margin 40 gives (1080 - 800 -
        // 80) / 4 = 50. Integer division drops the remainder.
        microSpacingSmall5 = (screenWidth - microTvW * 5 - microItemMarginSideSmall5 * 2) / 4;

        microSpacingBig4 = (screenWidth - microTvW * 4 - microItemMarginSide4 * 2) / 3;
        microSpacingBig5 = (screenWidth - microTvW * 5 - microItemMarginSide5 * 2) / 4;
    }

    /**
     * Sizes one package book from the available space while keeping the resource height-to-width
     * ratio. Pad landscape fits gridSpan rows of books into the usable height. Pad portrait fits
     * packageColumns books across the width after reserving two action-button blocks. Phones fit
     * packageColumns across the width minus per-column margins. Called only from initBigCover,
     * which supplies the indicator and button sizes.
     */
    private void initPackageSizes(final Resources res, float indicatorMargin, float indicatorMarginTop, float indicatorSize, float btnSize) {
        float bookHeight = res.getDimension(R.dimen.package_book_height);
        float bookWidth = res.getDimension(R.dimen.package_book_width);
        float textH = res.getDimension(R.dimen.package_text_height);
        float textMarginTop = res.getDimension(R.dimen.package_text_margin_t);
        float bookRatio = bookHeight / bookWidth;
        float actionMarginR = res.getDimension(R.dimen.btn_action_book_package_margin_r);
        float packageMarginH = res.getDimension(R.dimen.package_group_margin_h);
        float itemMarginH = res.getDimension(R.dimen.package_item_margin_horizontal);
        float itemMarginV = res.getDimension(R.dimen.package_item_margin_vertical);
        if (isPad) {
            if (isLandscape) {
                // Removes the indicator block twice, then per row the vertical margin, text
                // height, text top margin and both shadows, and divides by the row count. The
                // width then follows from the ratio.
                bookHeight = (usableHeight - (indicatorMargin + indicatorSize + indicatorMarginTop) * 2 - (itemMarginV + textH + textMarginTop + cardShadowVertical * 2) * gridSpan) / gridSpan;
                bookWidth = bookHeight / bookRatio;
            } else {
                // Adding back (shadow + packageMarginH + itemMargin) × 2 cancels the
                // packageMarginH pair and one column's shadows and margins. As a result only the
                // spaces between columns and the two button blocks are taken from the width.
                bookWidth = (screenWidth - (cardShadowHorizontal + itemMarginH) * 2f * packageColumns - packageMarginH * 2f - (actionMarginR * 2f + btnSize) * 2f + (cardShadowHorizontal + packageMarginH + itemMarginH) * 2f) / packageColumns;
                bookHeight = bookWidth * bookRatio;
            }
            // The row width excludes the outer shadow and margin at both ends. Half of the
            // leftover width, minus one button and its right margin, becomes packageItemGap.
            float allPackageWidth = ((cardShadowHorizontal * 2 + bookWidth + itemMarginH * 2f) * packageColumns - (cardShadowHorizontal + itemMarginH) * 2f);
            float allGap = screenWidth - allPackageWidth;
            packageItemGap = allGap / 2f - btnSize - actionMarginR;
        } else {
            // On phones each column reserves packageMarginH plus shadow and margin on both sides.
            // Example: width 1080, 2 columns, packageMarginH 20, shadow 8, item margin 12 gives
            // (1080 - 60 × 2) / 2 = 480.
            bookWidth = (screenWidth - (packageMarginH + (cardShadowHorizontal + itemMarginH) * 2f) * packageColumns) / packageColumns;
            bookHeight = bookWidth * bookRatio;
            packageItemGap = packageMarginH + itemMarginH + cardShadowHorizontal;
        }

        // The float sizes are truncated, not rounded, when stored.
        packageBookWidth = (int) bookWidth;
        packageBookHeight = (int) bookHeight;
    }

    private void initBigCover(final Resources res, boolean hasPackage) {
        float height = res.getDimension(R.dimen.iv_big_cover_height);
        float width = res.getDimension(R.dimen.iv_big_cover_width);
        // 封面高宽比
        float ratio = height / width;

        float coverMarginH = res.getDimension(R.dimen.iv_big_cover_margin_h);

        // 指示器的尺寸和间距
        float indicatorR = res.getDimension(R.dimen.indicator_radius);
        float indicatorSize = indicatorR * 2;
        float indicatorMargin = res.getDimension(R.dimen.indicator_big_cover_margin_b);
        float indicatorMarginTop = res.getDimension(R.dimen.indicator_big_cover_margin_t);

        if (isPad) {
            if (isLandscape) {
                // 平板横屏
                width = usableHeight - (indicatorMarginTop + indicatorMargin + indicatorSize + cardShadowVertical) * 2;
                height = width / ratio;
            } else {
                // 平板竖屏
                height = screenWidth - (cardShadowHorizontal + coverMarginH) * 2;
                width = height * ratio;
            }
        } else {
            // 手机
            float btnSize = res.getDimension(R.dimen.btn_book_set_action_size);
            float btnMargin = res.getDimension(R.dimen.btn_big_cover_action_margin_subtract_shadow);

            // On phones the start is the usable height minus, at both ends, the action button, the
            // indicator block, the vertical shadow and the button margin.
            width = usableHeight - (btnSize + (indicatorMarginTop + indicatorMargin + indicatorSize + cardShadowVertical) + btnMargin) * 2;
            height = width / ratio;

            // 如果根据高度计算出的宽度大于可用的最大宽度就用最大宽度重新计算高度
            float allowW = screenWidth - (coverMarginH + cardShadowHorizontal) * 2;
            // If the derived height reaches the allowed width, the width shrinks by the excess ×
            // ratio and the height is recomputed. Example: ratio 1.4, width 980 gives height 700;
            // with allowW 600 the diff is 100, width becomes 980 - 140 = 840 and height 840 / 1.4
            // = 600.
            if (height >= allowW) {
                float diff = height - allowW;
                width = width - diff * ratio;
                height = width / ratio;
            }
        }

        bigCoverWidth = (int) width;
        bigCoverHeight = (int) height;

        if (hasPackage) {
            // btnSize is read again because the phone branch's variable exists only in that
            // branch, and pad package sizing needs it too.
            float btnSize = res.getDimension(R.dimen.btn_book_set_action_size);
            initPackageSizes(res, indicatorMargin, indicatorMarginTop, indicatorSize, btnSize);
        }
    }

    private void initPadding() {
        // Stores BookSetUiHelper.getBannerHeight for both orientations, with a second argument of
        // 0 or of twice globalMarginH, truncated to int.
        landscapeMargin = (int) BookSetUiHelper.getBannerHeight(true, 0);
        landscapeMarginWide = (int) BookSetUiHelper.getBannerHeight(true, globalMarginH * 2);
        portraitMargin = (int) BookSetUiHelper.getBannerHeight(false, 0);
        portraitMarginWide = (int) BookSetUiHelper.getBannerHeight(false, globalMarginH * 2);
    }

    private void initNewsSizes(final Resources res) {
        newsCoverMargin = res.getDimensionPixelSize(R.dimen.iv_news_cover_margin);
        newsCoverMarginBottom = res.getDimensionPixelSize(R.dimen.iv_news_cover_margin_bot);
        newsCoverWidth = res.getDimensionPixelSize(R.dimen.iv_news_cover_w);
        newsCoverHeight = res.getDimensionPixelSize(R.dimen.iv_news_cover_h);

        int margin = res.getDimensionPixelSize(R.dimen.rl_news_content_padding);
        // Item height is the content width divided by a fixed factor per device class. Example:
        // phone, width 1080, padding 30 gives 1020 / 2.661 ≈ 383.
        float factor = isPad ? 2.796f : 2.661f;
        newsItemHeight = (int) ((screenWidth - margin * 2) * 1.0f / factor);

        // 期刊尺寸
        int journalPadding = res.getDimensionPixelSize(R.dimen.vp_journal_padding_h);
        journalWidth = screenWidth - journalPadding * 2;
        // In landscape the content width is based on screenHeight, while journalWidth still uses
        // screenWidth. Example: landscape 1920×1080 with padding 40 gives a content width of 1000
        // and an item height of 1000 / 1.45, truncated to 689.
        journalContentWidth = (isLandscape? screenHeight : screenWidth) - journalPadding * 2;
        journalItemHeight = (int) (journalContentWidth / 1.45F);

        int titleH = res.getDimensionPixelSize(R.dimen.title_bar_height);
        int bottomBreakLineH = res.getDimensionPixelSize(R.dimen.bottom_break_line_height);
        int bottomNavH = res.getDimensionPixelSize(R.dimen.bottom_bar_height);

        // The pager takes the usable height left after the title bar, the break line and the
        // bottom navigation.
        journalPagerHeight = usableHeight - (titleH + bottomBreakLineH) - bottomNavH;
    }

    private void initRecSizes(final Resources res) {
        recLeftWidth = res.getDimensionPixelSize(R.dimen.iv_rec_left_w);
        recLeftHeight = res.getDimensionPixelSize(R.dimen.iv_rec_left_h);

        recRightWidth = res.getDimensionPixelSize(R.dimen.iv_rec_right_w);
        recRightHeight = res.getDimensionPixelSize(R.dimen.iv_rec_right_h);

        recLeftHeightShadow = res.getDimensionPixelSize(R.dimen.iv_rec_left_h_shadow);
    }

    private void initMediaPhoneMargins(final Resources res) {
        tvBigImgTextMarginB = res.getDimensionPixelSize(R.dimen.tv_big_img_text_margin_b_media_phone);
        tvBigImgNameMargin = res.getDimensionPixelSize(R.dimen.tv_big_img_name_margin_media_phone);
        tvBigImgIntroMargin = res.getDimensionPixelSize(R.dimen.tv_big_img_intro_margin_media_phone);

        tvSmallImgTextMarginB = res.getDimensionPixelSize(R.dimen.tv_small_img_text_margin_b_media_phone);
        tvSmallImgNameMargin = res.getDimensionPixelSize(R.dimen.tv_small_img_name_margin_media_phone);
        tvSmallImgIntroMargin = res.getDimensionPixelSize(R.dimen.tv_small_img_intro_margin_media_phone);
    }

    private void initBigImgSizes(final Resources res) {
        bigImgWidth = res.getDimensionPixelSize(R.dimen.iv_big_img_w);
        bigImgWidthShadow = res.getDimensionPixelSize(R.dimen.iv_big_img_w_shadow);

        bigImgHeight = res.getDimensionPixelSize(R.dimen.iv_big_img_h);
        bigImgHeightShadow = res.getDimensionPixelSize(R.dimen.iv_big_img_h_shadow);


        smallImgWidth = res.getDimensionPixelSize(R.dimen.iv_small_img_w);
        smallImgWidthShadow = res.getDimensionPixelSize(R.dimen.iv_small_img_w_shadow);

        smallImgHeight = res.getDimensionPixelSize(R.dimen.iv_small_img_h);
        smallImgHeightShadow = res.getDimensionPixelSize(R.dimen.iv_small_img_h_shadow);

    }

    private void initSliderSizes(final Resources res) {
        sliderWidth = res.getDimensionPixelSize(R.dimen.iv_slider_w);
        sliderHeight = res.getDimensionPixelSize(R.dimen.iv_slider_h);

        sliderWidthShadow = res.getDimensionPixelSize(R.dimen.iv_slider_w_shadow);
        sliderHeightShadow = res.getDimensionPixelSize(R.dimen.iv_slider_h_shadow);

    }

    private void initListSizes(final Resources res) {
        // 内边距
        bigListPadding = res.getDimensionPixelSize(R.dimen.vp_big_list_padding);
        smallListPadding = res.getDimensionPixelSize(R.dimen.vp_small_list_padding);

        // item之间的间距
        int bigDivider = res.getDimensionPixelSize(R.dimen.banner_big_list_item_divider);
        int smallDivider = res.getDimensionPixelSize(R.dimen.banner_small_list_item_divider);

        bigListDividerReverse = res.getDimensionPixelSize(R.dimen.banner_big_list_item_divider_reverse);
        smallListDividerReverse = res.getDimensionPixelSize(R.dimen.banner_small_list_item_divider_reverse);

        // 控件尺寸
        bigListItemWidth = (screenWidth - bigDivider * (bigListColumns - 1) - bigListPadding * 2 - cardShadowHorizontal * 2 * bigListColumns) / bigListColumns;
        bigListItemHeight = (int) (bigListItemWidth * 1.33f);

        smallListItemWidth = (screenWidth - smallDivider * (smallListColumns - 1) - smallListPadding * 2 - cardShadowHorizontal * 2 * smallListColumns) / smallListColumns;
        smallListItemHeight = (int) (smallListItemWidth * 1.33f);
    }

    private void initBannerSizes(final Resources res) {
        bannerNormalDividerReverse = res.getDimensionPixelSize(R.dimen.banner_normal_divider_reverse);
        bannerSmallDividerReverse = res.getDimensionPixelSize(R.dimen.banner_small_divider_reverse);


        // 内边距
        bannerPaddingH = globalMarginH;
        bannerSmallPadding = res.getDimensionPixelSize(R.dimen.vp_banner_small_padding);

        // item之间的间距
        int normalDivider = res.getDimensionPixelSize(R.dimen.banner_normal_divider);
        int smallDivider = res.getDimensionPixelSize(R.dimen.banner_small_divider);

        // 控件尺寸
        bannerNormalWidth = (screenWidth - normalDivider * (bannerNormalColumns - 1) - bannerPaddingH * 2) / bannerNormalColumns;
        if (isPad) {
            bannerSmallWidth = (screenWidth - smallDivider * (bannerSmallColumns - 1) - bannerPaddingH * 2) / bannerSmallColumns;
        } else {
            // 手机版本使用另一个内边距
            bannerSmallWidth = (screenWidth - smallDivider * (bannerSmallColumns - 1) - bannerSmallPadding * 2) / bannerSmallColumns;
        }

        if (isPad) {
            // Heights are fixed fractions of the width per device class. Example: a phone normal
            // banner 1040 px wide gives 1040 × 0.269, truncated to 279.
            bannerNormalHeight = (int) (bannerNormalWidth * 0.358f);
            bannerSmallHeight = (int) (bannerSmallWidth * 0.423f);
        } else {
            bannerNormalHeight = (int) (bannerNormalWidth * 0.269f);
            bannerSmallHeight = (int) (bannerSmallWidth * 0.42f);
        }
    }
}
