/*
 * Binds one book to a list row and reports taps on it. bind stores the book, sizes the cover by
 * book type, and fills the author, name and intro text. It then loads the cover from a URL built
 * from the book's type and identifiers, and hands prices and the type flag icon to
 * BookSetUiHelper. A tap anywhere on the row passes the last bound book to the DetailIntroCallback
 * unless ScreenUtils reports throttling. setListener should be called before any tap arrives,
 * since onClick calls the listener directly.
 */
package com.bravano.vvportal.holder;

import android.content.res.Resources;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.ecnup.aAyu8S3.R;
import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.broadcast.PriceValidator;
import com.bravano.vvportal.broadcast.ScreenUtils;
import com.bravano.vvportal.export.BookSetUiHelper;
import com.bravano.vvportal.export.StateChecks;

public class BookViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    /**
     * The book from the last bind; onClick reports this one, so a recycled row reports its current
     * item.
     */
    private com.bravano.vvportal.entity.Book book;

    private com.bravano.vvportal.callback.DetailIntroCallback listener;

    private NetworkImageView coverImage;
    private TextView nameView;
    private TextView introView;
    private TextView authorView;

    private TextView originalPriceView;
    private TextView currentPriceView;

    private ImageView typeFlagView;

    /**
     * Cover size in pixels, supplied by the adapter and fixed for the holder's lifetime.
     */
    private final int coverWidth;
    private final int coverHeight;

    /**
     * Set on each bind from the book type; when true, the cover is made square.
     */
    private boolean useLargeCover;

    public BookViewHolder(View itemView, int coverWidth, int coverHeight) {
        super(itemView);
        itemView.setOnClickListener(this);
        initViews(itemView);
        this.coverWidth = coverWidth;
        this.coverHeight = coverHeight;
    }

    private void initViews(View root) {
        coverImage = (NetworkImageView) root.findViewById(R.id.item_book_cover);
        nameView = (TextView) root.findViewById(R.id.more_book_book_name);
        introView = (TextView) root.findViewById(R.id.more_book_book_intro);
        originalPriceView = (TextView) root.findViewById(R.id.tv_more_book_original_price);
        currentPriceView = (TextView) root.findViewById(R.id.tv_more_book_current_price);
        authorView = (TextView) root.findViewById(R.id.more_book_book_author);
        typeFlagView = (ImageView) root.findViewById(R.id.iv_book_type_flag);
    }

    private void bindPrices(com.bravano.vvportal.entity.Book book, Resources resources) {
        BookSetUiHelper.bindPriceText(book, resources, originalPriceView, currentPriceView);
    }

    /**
     * With useLargeCover the height takes coverWidth, giving a square: coverWidth 90 and
     * coverHeight 120 give 90x90 instead of 90x120. The existing params are changed in place.
     */
    private void applyCoverSize() {
        ViewGroup.LayoutParams params = coverImage.getLayoutParams();
        params.height = useLargeCover ? coverWidth : coverHeight;
        params.width = coverWidth;
    }

    public void bind(int pos, com.bravano.vvportal.entity.Book book) {
        this.book = book;
        // Must be computed before applyCoverSize, which reads it.
        useLargeCover = StateChecks.isTypeTwoToFour(book.type);

        applyCoverSize();

        Resources resources = MyApplication.instance.getResources();

        PriceValidator.setTextOrEmpty(authorView, book.author);


        PriceValidator.setTextOrEmpty(nameView, book.name);
        PriceValidator.setTextOrEmpty(introView, book.intro);

        // The same type value also goes to loadCover, and false is passed as the last argument to
        // getCoverUrl.
        String url = com.bravano.vvportal.image.BitmapUtil.getCoverUrl(book.type, book.companyIdentifier, book.identifier, book.cover, false);
        com.bravano.vvportal.image.BitmapUtil.loadCover(coverImage, url, book.type);

        bindPrices(book, resources);

        BookSetUiHelper.setBookFlagIcon(typeFlagView, book.type);
    }

    /**
     * A null argument is ignored, so any listener already set is kept.
     */
    public void setListener(com.bravano.vvportal.callback.DetailIntroCallback listener) {
        if (listener != null)
            this.listener = listener;
    }

    @Override
    public void onClick(View v) {

        // A throttled tap is dropped without telling the listener.
        if (ScreenUtils.isThrottled()){
            return;
        }

        listener.onCoverClick(book);
    }
}
