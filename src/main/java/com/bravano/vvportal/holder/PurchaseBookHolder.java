/*
 * Binds one purchased item in a list: a cover sized by online state, a type flag, name, author,
 * validity text, and a download button styled from item.downloadStatus. bind works out expired by
 * comparing the current epoch seconds with validTime. It also maps the item's status into this
 * holder's three-value downloadStatus. onClick reads both values to open, open as expired, or
 * download, and calls the action listener without a null check, so setActionListener must run
 * before any tap.
 */
package com.bravano.vvportal.holder;

import android.content.res.Resources;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.ecnup.aAyu8S3.R;
import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.broadcast.PriceValidator;
import com.bravano.vvportal.broadcast.ScreenUtils;
import com.bravano.vvportal.entity.Book;
import com.bravano.vvportal.entity.PurchaseItem;
import com.bravano.vvportal.export.BookSetUiHelper;
import com.bravano.vvportal.export.StateChecks;
import com.bravano.vvportal.image.BitmapUtil;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class PurchaseBookHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    /**
     * The item from the latest bind, passed back to the listener on each tap.
     */
    private PurchaseItem book;
    private ImageView typeFlag;
    private NetworkImageView coverImage;
    private TextView nameText;
    private TextView downloadButton;
    private TextView authorText;
    private TextView validityText;
    private View coverLayout;

    /**
     * Overwritten on every bind and handed to the listener so the caller can locate the row.
     */
    public int position;
    private boolean expired;
    // 1: downloaded, 2: downloading, 3: available to download
    private int downloadStatus;
    /**
     * Pixel cover dimensions supplied by whoever creates the holder, fixed for its lifetime.
     */
    private final int coverWidth;
    private final int coverHeight;

    public interface PurchaseActionListener {
        void openBook(View view, PurchaseItem book, int position);

        void downloadBook(View view, PurchaseItem book, int position);

        void openExpiredBook(View view, PurchaseItem book, int position);
    }

    private PurchaseActionListener actionListener;

    public PurchaseBookHolder(View itemView, int coverWidth, int coverHeight) {
        super(itemView);
        bindViews(itemView);
        this.coverWidth = coverWidth;
        this.coverHeight = coverHeight;
        bindListeners();
    }

    private void bindViews(View view) {
        coverImage = (NetworkImageView) view.findViewById(R.id.purchase_cover);
        coverLayout = view.findViewById(R.id.rl_purchase_book_cover);
        typeFlag = (ImageView) view.findViewById(R.id.iv_book_type_flag);
        nameText = (TextView) view.findViewById(R.id.tv_purchase_book_name);
        authorText = (TextView) view.findViewById(R.id.tv_purchase_book_author);
        validityText = (TextView) view.findViewById(R.id.tv_purchase_valid_period);
        downloadButton = (TextView) view.findViewById(R.id.btn_purchase_download);
    }

    private void updateDownloadButton(PurchaseItem item, Resources r) {

        // INVISIBLE keeps the button's space in the layout. The styling below still runs for
        // expired items.
        if (expired) {
            downloadButton.setVisibility(View.INVISIBLE);
        } else {
            downloadButton.setVisibility(View.VISIBLE);
        }

        // Item status 3 maps to holder status 1, 1 or 4 map to 2, and any other value, such as 0
        // or 2, maps to 3. Only holder status 3 lets a tap start a download.
        if (item.downloadStatus == 3) {

            downloadStatus = 1;

            // Even if the button were clickable, onClick's downloadStatus == 3 check would still
            // ignore this state.
            downloadButton.setClickable(false);
            downloadButton.setTextColor(r.getColor(R.color.book_detail_book_mark_border));
            downloadButton.setBackground(r.getDrawable(R.drawable.bg_corner_purchase_downloaded));
            downloadButton.setText(r.getString(R.string.sts_18010));
        } else if (item.downloadStatus != 1 && item.downloadStatus != 4) {

            downloadStatus = 3;

            downloadButton.setClickable(true);
            downloadButton.setTextColor(r.getColor(R.color.white));
            downloadButton.setBackground(r.getDrawable(R.drawable.bg_corner_purchase_download));
            downloadButton.setText(r.getString(R.string.sts_18004));
        } else {

            downloadStatus = 2;
            downloadButton.setClickable(true);
            downloadButton.setTextColor(r.getColor(R.color.white));
            downloadButton.setBackground(r.getDrawable(R.drawable.bg_corner_purchase_downloading));
            downloadButton.setText(r.getString(R.string.sts_18008));
        }
    }

    private void setClickableAll(boolean clickable) {

        downloadButton.setClickable(clickable);
        coverImage.setClickable(clickable);
    }


    private void bindListeners() {

        downloadButton.setOnClickListener(this);
        coverImage.setOnClickListener(this);
        setClickableAll(true);
    }

    private void adjustCoverSize() {
        // Online items get a square cover and others use the full cover height, while the
        // container always uses coverHeight. With width 90 and height 120, an online cover is
        // 90×90 inside a 120-pixel-tall layout.
        boolean isOnline = StateChecks.isOnlineState(book.type, book.goodsType);
        ViewGroup.LayoutParams para = coverImage.getLayoutParams();
        if (isOnline) {
            para.height = coverWidth;
        } else {
            para.height = coverHeight;
        }
        para.width = coverWidth;
        coverLayout.getLayoutParams().height = coverHeight;
    }

    public void bind(PurchaseItem item, int position) {
        book = item;
        this.position = position;
        // validTime is in epoch seconds and the check is inclusive: validTime 1000 counts as
        // expired once the clock reaches second 1000.
        expired = System.currentTimeMillis() / 1000L >= item.validTime;
        // cover size
        adjustCoverSize();

        String url;

        //设置cover显示
        if (item.type == 1) {

            // Type-1 items use the goodsType-aware cover URL and, when item.item is present, a
            // flag icon from that object's type. The cast requires item.item to be a Book. Other
            // types hide the flag.
            url = BitmapUtil.getCoverUrl(item.goodsType, item.companyIdentifier, item.identifier, item.cover, false);

            if (item.item != null) {
                BookSetUiHelper.setBookFlagIcon(typeFlag, ((Book) item.item).type);
            }
        } else {

            url = BitmapUtil.getCoverUrl(item.companyIdentifier, item.identifier, item.cover);

            typeFlag.setVisibility(View.GONE);
        }

        // Plain white shows while the cover loads and when loading fails, so a recycled holder
        // does not keep showing the previous cover.
        coverImage.setDefaultImageResId(R.color.white);
        coverImage.setErrorImageResId(R.color.white);

        BitmapUtil.loadCover(coverImage, url, item.goodsType);

        PriceValidator.setTextOrEmpty(nameText, item.name);

        Resources r = MyApplication.instance.getResources();

        // The expiry check comes first. After that, the constant 9999999999 blanks the text, and
        // any other value shows a formatted end date.
        if (expired) {
            // 过期的书
            PriceValidator.setTextOrEmpty(validityText, r.getString(R.string.sts_13044));
        } else if (item.validTime == 9999999999L) {
            // 永久有效
            PriceValidator.setTextOrEmpty(validityText, null);
        } else {
            // 日期格式化
            SimpleDateFormat sdf = new SimpleDateFormat(MyApplication.instance.getString(R.string.sts_19032), Locale.CHINA);
            // Seconds become milliseconds for Date using long arithmetic: 1,700,000,000 becomes
            // 1,700,000,000,000. The pattern comes from a string resource, formatted with
            // Locale.CHINA.
            String dateStr = sdf.format(new Date(item.validTime * 1000L));
            PriceValidator.setTextOrEmpty(validityText, r.getString(R.string.sts_13042, dateStr));
        }

        // A non-empty author is shown after the sts_11029 prefix. A null or empty author passes
        // null, and the line falls back to setTextOrEmpty's empty handling.
        if (!TextUtils.isEmpty(item.author)) {
            PriceValidator.setTextOrEmpty(authorText, (r.getString(R.string.sts_11029) + item.author));
        } else {
            PriceValidator.setTextOrEmpty(authorText, null);
        }

        updateDownloadButton(item, r);
    }

    public void setActionListener(PurchaseActionListener actionListener) {
        this.actionListener = actionListener;
    }

    @Override
    public void onClick(View v) {
        // Taps are dropped while ScreenUtils.isThrottled() reports true, so quick repeat taps
        // don't fire the listener twice.
        if (!ScreenUtils.isThrottled()) {
            switch (v.getId()) {
                case R.id.purchase_cover:
                    // Expired items still open, but through openExpiredBook so the caller can
                    // treat them differently.
                    if (expired) {
                        actionListener.openExpiredBook(v, book, position);
                    } else {
                        actionListener.openBook(v, book, position);
                    }
                    break;
                case R.id.btn_purchase_download:
                    // Only holder status 3 starts a download. Taps in the downloaded or
                    // downloading states do nothing here.
                    if (downloadStatus == 3) {
                        actionListener.downloadBook(v, book, position);
                    }
                    break;
                default:
                    break;
            }
        }
    }
}
