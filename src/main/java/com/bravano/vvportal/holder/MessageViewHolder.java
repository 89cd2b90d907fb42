/*
 * Binds a message row and routes its taps. bind first works out buttonState from the message
 * category, its attached Book or Series, the buy status and the activation code. updateAccessory
 * then uses that state to show the cover with an arrow, a login icon or a buy icon, or to hide the
 * accessory area. Taps go to MessageActionListener, or, in the code activation state, straight to
 * AccountWorker.activateAccount. Covers are looked up in appCache, then in memoryCache on
 * cachedExecutor, then fetched with a Volley ImageRequest. The cover view's tag holds the wanted
 * cache key so a late result is not drawn on a recycled row.
 */
package com.bravano.vvportal.holder;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.ecnup.aAyu8S3.R;
import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.broadcast.PriceValidator;
import com.bravano.vvportal.broadcast.ScreenUtils;
import com.bravano.vvportal.export.StateChecks;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class MessageViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    /**
     * Implemented by the host; each handled tap ends in one of these calls, except code
     * activation, which goes to AccountWorker.
     */
    public interface MessageActionListener {
        void onMessageClick(int pos, com.bravano.vvportal.entity.MessageItem messageItem);

        void onAccessoryClick(com.bravano.vvportal.entity.MessageItem messageItem);

        void onStateChange(com.bravano.vvportal.entity.MessageItem messageItem, int pos);

        void onBuyLoginClick(com.bravano.vvportal.entity.MessageItem messageItem);

        void onOpenClick(com.bravano.vvportal.entity.MessageItem messageItem);

        void onBuyClick(com.bravano.vvportal.entity.MessageItem messageItem);

        void onBorrowClick(com.bravano.vvportal.entity.MessageItem messageItem);
    }

    /**
     * Cover size in pixels for resizeCover; coverHeight is unused when the item is downloadable.
     */
    private final int coverWidth;
    private final int coverHeight;

    private MessageActionListener actionListener;

    /**
     * Position and message from the last bind, read by the click handlers.
     */
    private int position;
    private com.bravano.vvportal.entity.MessageItem message;

    private View root;
    private View readFlag;
    private TextView titleView;
    private TextView dateView;
    private TextView contentView;

    private ImageView coverView;
    private View accessoryLayout;
    private View arrowView;
    private ImageView buyIcon;

    private View buyButtonLayout;
    private View innerLayout;

    /**
     * 0: arrow
     * 1: login button
     * 2: buy button
     * 3: activate with the message code
     **/
    private int buttonState;

    /**
     * initViews must run before bindListeners, which registers taps on the views it finds.
     */
    public MessageViewHolder(View itemView, MessageActionListener actionListener, int coverWidth, int coverHeight) {
        super(itemView);
        initViews(itemView);
        bindListeners();
        this.actionListener = actionListener;
        this.coverWidth = coverWidth;
        this.coverHeight = coverHeight;
    }

    /**
     * The tag is cleared first so a load still running for the previous message no longer matches
     * this row. Categories 1 and 2 expect Book and Series items and show a white placeholder until
     * the cover arrives. Category 5 hides the accessory, and any other category hides the cover
     * and shows only the arrow.
     */
    private void updateAccessory() {
        String coverUrl = null;
        coverView.setTag(null);
        if (message.category == 2) {
            if (message.item != null)
                coverUrl = com.bravano.vvportal.image.BitmapUtil.getCoverUrl(message.item.companyIdentifier, message.item.identifier, ((com.bravano.vvportal.entity.Series) message.item).cover);
            coverView.setImageResource(R.color.white);
            coverView.setVisibility(View.VISIBLE);
            showAccessory();
            updateBuyState();
        } else if (message.category == 1) {
            if (message.item != null)
                coverUrl = com.bravano.vvportal.image.BitmapUtil.getCoverUrl(
                        ((com.bravano.vvportal.entity.Book) message.item).type,
                        message.item.companyIdentifier,
                        message.item.identifier,
                        message.item.cover,
                        false
                );
            coverView.setImageResource(R.color.white);
            coverView.setVisibility(View.VISIBLE);
            showAccessory();
            updateBuyState();
        } else if (message.category == 5) {
            hideAccessory();
        } else {
            coverView.setVisibility(View.GONE);
            showAccessory();
            showArrow();
        }

        // A cover is loaded only when a URL was built, which needs a non-null item in category 1
        // or 2. Only Book items pass their type; others pass -1, which selects the channel
        // placeholder if the fetch fails.
        if (!TextUtils.isEmpty(coverUrl)) {
            if (message.item != null) {
                int type = -1;
                if (message.item instanceof com.bravano.vvportal.entity.Book) {
                    type = ((com.bravano.vvportal.entity.Book) message.item).type;
                }
                loadCover(coverUrl, type);
            }
        }
    }

    /**
     * Reads buttonState, so resolveState must run first. States 0 and 3 show the arrow; state 1
     * shows the login icon and state 2 the buy icon, both on the buy button.
     */
    private void updateBuyState() {

        if (buttonState == 0 || buttonState == 3) {
            showArrow();
        } else {
            showBuyButton();
            if (buttonState == 1) {
                buyIcon.setImageResource(R.mipmap.btn_book_set_login);
            } else {
                buyIcon.setImageResource(R.mipmap.btn_book_set_buy);
            }
        }
    }

    private void showArrow() {
        arrowView.setVisibility(View.VISIBLE);
        buyIcon.setVisibility(View.GONE);
        buyButtonLayout.setVisibility(View.GONE);
    }

    private void showBuyButton() {
        arrowView.setVisibility(View.GONE);
        buyIcon.setVisibility(View.VISIBLE);
        buyButtonLayout.setVisibility(View.VISIBLE);
    }

    private void showAccessory() {
        accessoryLayout.setVisibility(View.VISIBLE);
        innerLayout.setVisibility(View.VISIBLE);
    }

    private void hideAccessory() {
        accessoryLayout.setVisibility(View.GONE);
        innerLayout.setVisibility(View.GONE);
    }

    /**
     * For category 1, chargeType 3 takes the paid path, 2 the free path, and any other value gives
     * state 0. For category 2, the paid path applies when StateChecks.isMultiPageType accepts the
     * series type. With no item, only the code decides. Trace: a book with chargeType 3, buyStatus
     * 1 and an empty code goes to resolvePaidState, then resolveDefaultState, and ends in state 2,
     * which shows the buy icon. Other categories with an item leave buttonState as it was.
     */
    private void resolveState() {
        if (message.item != null) {
            if (message.category == 1) {
                int price = ((com.bravano.vvportal.entity.Book) message.item).chargeType;
                if (price == 3) {
                    resolvePaidState();
                } else if (price == 2) {
                    resolveFreeState();
                } else {
                    buttonState = 0;
                }
            } else if (message.category == 2) {
                int price = ((com.bravano.vvportal.entity.Series) message.item).type;
                if (StateChecks.isMultiPageType(price)) {
                    resolvePaidState();
                } else {
                    buttonState = 0;
                }
            }
        } else {
            resolveDefaultState();
        }
    }

    /**
     * State 1 (login) needs the item's payStatus to be 1 and a push setting whose userType is 2.
     * Any other combination, including a missing push setting, gives 0.
     */
    private void resolveFreeState() {
        if (message.item.payStatus == 1 &&
            MyApplication.instance.pushSetting != null && MyApplication.instance.pushSetting.userType == 2) {
            buttonState = 1;
        } else {
            buttonState = 0;
        }
    }

    /**
     * buyStatus 2 gives the arrow; any other status falls back to the code check.
     */
    private void resolvePaidState() {
        if (message.buyStatus == 2) {
            buttonState = 0;
        } else {
            resolveDefaultState();
        }
    }

    /**
     * A non-empty activation code gives state 3; otherwise state 2 shows the buy icon.
     */
    private void resolveDefaultState() {
        if (!TextUtils.isEmpty(message.code)) {
            buttonState = 3;
        } else {
            buttonState = 2;
        }
    }

    /**
     * Categories 1 and 2 act only when the item is non-null, is of the matching type, and a push
     * setting exists; otherwise the tap does nothing. In state 3 with a code, both activate the
     * account directly, passing 2 for a series and 1 for a book as the fourth argument.
     */
    private void dispatchAccessoryClick() {

        switch (message.category) {
            case 2:

                if (message.item == null) return;

                if (message.item instanceof com.bravano.vvportal.entity.Series
                        && MyApplication.instance.pushSetting != null) {

                    if (buttonState == 3 && !TextUtils.isEmpty(message.code)) {
                        com.bravano.vvportal.control.AccountWorker.activateAccount(
                                message.code,
                                MyApplication.instance.pushSetting.memberId,
                                message.item.id,
                                2,
                                message.item.companyId,
                                message.item.companyIdentifier,
                                message.item.identifier,
                                null
                        );
                    } else {
                        actionListener.onAccessoryClick(message);
                    }
                }
                break;
            case 1:

                if (message.item == null) return;

                if (message.item instanceof com.bravano.vvportal.entity.Book
                        && MyApplication.instance.pushSetting != null) {

                    if (buttonState == 3 && !TextUtils.isEmpty(message.code)) {
                        com.bravano.vvportal.control.AccountWorker.activateAccount(
                                message.code,
                                MyApplication.instance.pushSetting.memberId,
                                message.item.id,
                                1,
                                message.item.companyId,
                                message.item.companyIdentifier,
                                message.item.identifier,
                                null
                        );
                        return;
                    }

                    // In category 1, payStatus 0 lets state 2 buy and state 1 borrow. Every other
                    // case reports onStateChange with buttonState as its int argument.
                    int price = ((com.bravano.vvportal.entity.Book) (message.item)).payStatus;

                    if (price == 0) {
                        if (buttonState == 2) {
                            actionListener.onBuyClick(message);
                            return;
                        }
                        if (buttonState == 1) {
                            actionListener.onBorrowClick(message);
                            return;
                        }
                    }
                    actionListener.onStateChange(message, buttonState);
                }
                break;
            // Categories 3 and 4 need no item and ignore buttonState.
            case 3:
                actionListener.onOpenClick(message);
                break;

            case 4:
                actionListener.onBuyLoginClick(message);
                break;
            default:
                break;
        }
    }

    private void initViews(View root) {
        this.root = root;
        readFlag = root.findViewById(R.id.ic_msg_read_flag);
        titleView = (TextView) root.findViewById(R.id.tv_msg_title);
        dateView = (TextView) root.findViewById(R.id.tv_msg_date);
        contentView = (TextView) root.findViewById(R.id.tv_msg_content);

        coverView = (ImageView) root.findViewById(R.id.iv_msg_accessory_cover);
        accessoryLayout = root.findViewById(R.id.rl_msg_accessory);
        arrowView = root.findViewById(R.id.iv_msg_accessory_arrow);
        buyIcon = (ImageView) root.findViewById(R.id.iv_msg_accessory_buy);

        buyButtonLayout = root.findViewById(R.id.btn_msg_accessory_buy);
        innerLayout = root.findViewById(R.id.bl_msg_inner);
    }


    /**
     * The view is tagged with the key and appCache is checked synchronously first. On a miss,
     * memoryCache is checked off the UI thread, and the network is tried last.
     */
    private void loadCover(String url, int flag) {

        // The key is set as the tag before any async work starts, so CoverLoadTask and fetchCover
        // can check that the row still wants this cover.
        String cacheKey = com.bravano.vvportal.broadcast.CacheKeys.hash(url + ".mini");
        Bitmap b = MyApplication.instance.appCache.getBitmap(cacheKey);
        coverView.setTag(cacheKey);

        if (b != null) {
            coverView.setImageBitmap(b);
        } else {
            new CoverLoadTask(cacheKey, url, flag).executeOnExecutor(MyApplication.instance.cachedExecutor);
        }

    }

    /**
     * The second cache step: doInBackground reads memoryCache on the executor, and onPostExecute
     * runs on the UI thread.
     */
    class CoverLoadTask extends AsyncTask<String, Void, Bitmap> {

        private final int coverType;
        private final String cacheKey;
        private final String coverUrl;

        public CoverLoadTask(String cacheKey, String coverUrl, int coverType) {
            this.cacheKey = cacheKey;
            this.coverUrl = coverUrl;
            this.coverType = coverType;
        }

        @Override
        protected Bitmap doInBackground(String... params) {

            Bitmap b = MyApplication.instance.memoryCache.getBitmap(cacheKey);
            return b;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            // A hit is copied into appCache even if the row has moved on, so the next synchronous
            // lookup succeeds. It is drawn only while the tag still equals the key. A miss falls
            // through to a network fetch.
            if (bitmap != null) {
                MyApplication.instance.appCache.putBitmap(cacheKey, bitmap);
                if (cacheKey.equals(coverView.getTag())) {
                    coverView.setImageBitmap(bitmap);
                }
            } else {
                fetchCover(coverUrl, cacheKey, coverType);
            }
        }
    }

    /**
     * Volley decodes the response against a 54 by 72 box with center crop and delivers both
     * callbacks on the main thread. A fetched bitmap goes into both caches whatever the tag, and
     * is drawn only if the tag still matches. On error the placeholder depends on coverType: 0 or
     * 1 gives the book default, 2 to 4 the multimedia default, and any other value, including -1,
     * the channel drawable.
     */
    private void fetchCover(String url, final String cacheKey, final int coverType) {
        ImageRequest r = new ImageRequest(url, new Response.Listener<Bitmap>() {
            @Override
            public void onResponse(Bitmap response) {

                String tag = (String) coverView.getTag();

                MyApplication.instance.appCache.putBitmap(cacheKey, response);
                MyApplication.instance.memoryCache.putBitmap(cacheKey, response);

                if (!TextUtils.isEmpty(tag) && tag.equals(cacheKey)) {
                    coverView.setImageBitmap(response);
                }

            }
        }, 54, 72,
                ImageView.ScaleType.CENTER_CROP,
                Bitmap.Config.ARGB_8888,
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        String tag = (String) coverView.getTag();
                        if (!TextUtils.isEmpty(tag) && tag.equals(cacheKey)) {
                            if (coverType == 0 || coverType == 1) {
                                coverView.setImageResource(R.mipmap.bg_def_book);
                            } else if (coverType == 2) {
                                coverView.setImageResource(R.mipmap.bg_def_multimedia);
                            } else if (coverType == 3) {
                                coverView.setImageResource(R.mipmap.bg_def_multimedia);
                            } else if (coverType == 4) {
                                coverView.setImageResource(R.mipmap.bg_def_multimedia);
                            } else {
                                coverView.setImageDrawable(MyApplication.instance.getResources().getDrawable(R.drawable.bg_channel));
                            }
                        }
                    }
                });

        MyApplication.instance.volleyQueue.add(r);
    }

    /**
     * The root, the accessory area and the buy button share one onClick, which tells them apart by
     * view id.
     */
    private void bindListeners() {
        root.setOnClickListener(this);
        accessoryLayout.setOnClickListener(this);
        buyButtonLayout.setOnClickListener(this);
    }

    /**
     * A downloadable item gets a square cover with coverWidth on both sides: coverWidth 60 and
     * coverHeight 80 give 60x60 instead of 60x80.
     */
    private void resizeCover() {
        boolean useWidth = com.bravano.vvportal.export.StateChecks.isDownloadableItem(message.item);
        int width = coverWidth;
        int height = useWidth ? width : coverHeight;
        ViewGroup.LayoutParams params = coverView.getLayoutParams();
        params.height = height;
        params.width = coverWidth;
    }

    public void bind(com.bravano.vvportal.entity.MessageItem message, int pos) {
        this.message = message;
        this.position = pos;

        // resolveState must come first, because updateAccessory picks the button from buttonState.
        resolveState();

        updateAccessory();
        resizeCover();

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd", Locale.CHINA);
        // message.time is in seconds. Multiplying by 1000L keeps the arithmetic in long, so times
        // above about 2,147,483 seconds do not overflow int.
        String time = sdf.format(new Date(message.time * 1000L));
        PriceValidator.setTextOrEmpty(dateView, time);
        PriceValidator.setTextOrEmpty(titleView, message.title);
        PriceValidator.setTextOrEmpty(contentView, message.content);

        // A read message (state 2) makes the row unclickable and hides the read flag. Any other
        // state restores both, since the holder is recycled.
        if (message.readState == 2) {
            root.setClickable(false);
            readFlag.setVisibility(View.GONE);
        } else {
            root.setClickable(true);
            readFlag.setVisibility(View.VISIBLE);
        }

    }

    @Override
    public void onClick(View v) {

        if (ScreenUtils.isThrottled()){
            return;
        }

        // Any tap on an unread message (state 1) first reports onMessageClick, whichever view was
        // hit, before the id-specific action runs.
        if (message.readState == 1) {
            actionListener.onMessageClick(position, message);
        }

        switch (v.getId()) {
            case R.id.rl_msg_container:
                // The tapped container stops taking taps on itself.
                v.setClickable(false);
                break;
            case R.id.rl_msg_accessory:
                dispatchAccessoryClick();
                break;
            case R.id.btn_msg_accessory_buy:
                // A tap with no item does nothing; state 1 borrows, and any other state buys.
                if (message.item == null) return;
                if (buttonState == 1) {
                    actionListener.onBorrowClick(message);
                } else {
                    actionListener.onBuyClick(message);
                }
                break;
        }
    }
}
