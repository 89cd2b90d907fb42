/*
 * Shows a purchase dialog for a book or series and runs an Alipay payment for it, with every
 * network and payment result arriving as a broadcast on the inner PayResultReceiver. onCreate
 * registers the receiver and reads the arguments. onCreateView inflates a hidden layout and starts
 * an info request: payByCompany for itemType 1, payByIdentifier otherwise. The book or series info
 * broadcast fills the views and makes them visible; a buy click then requests an order, and the
 * order broadcast starts payWithAlipay on the network executor, whose outcome comes back as
 * further broadcasts. orderTime and bookType, taken from the fetched info, are shared with the
 * order request, and the receiver is unregistered in onDestroy.
 */
package com.bravano.vvportal.dialog;

import android.app.FragmentManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.text.style.SuperscriptSpan;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.android.volley.toolbox.NetworkImageView;
import com.ecnup.aAyu8S3.R;
import com.bravano.vvportal.BaseDialogFragment;
import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.activity.BaseActivity;
import com.bravano.vvportal.alipay.AlipayHelper;
import com.bravano.vvportal.alipay.AlipayResult;
import com.bravano.vvportal.alipay.RsaSigner;
import com.bravano.vvportal.api.NetworkApi;
import com.bravano.vvportal.bookshelf.query.PurchaseDataManager;
import com.bravano.vvportal.broadcast.BroadcastUtil;
import com.bravano.vvportal.broadcast.DialogLayoutUtil;
import com.bravano.vvportal.broadcast.PriceValidator;
import com.bravano.vvportal.broadcast.ScreenUtils;
import com.bravano.vvportal.callback.ApiCallback;
import com.bravano.vvportal.export.StateChecks;
import com.bravano.vvportal.control.BookTaskHelper;
import com.bravano.vvportal.entity.AlipayOrder;
import com.bravano.vvportal.entity.BookDetail;
import com.bravano.vvportal.entity.SeriesResult;
import com.bravano.vvportal.image.BitmapUtil;
import com.bravano.vvportal.logs.ErrorLogger;
import com.bravano.vvportal.viewer.activity.BaseViewerActivity;

import java.net.URLEncoder;
import java.sql.SQLException;

/**
 * Serves as the click listener for its own buttons, but listeners are only attached in updateItem
 * and updateButtons, so no click reaches onClick before item info has arrived.
 */
public class PayDialog extends BaseDialogFragment implements View.OnClickListener {

    private View rootView;
    private View dismissButton;
    private NetworkImageView coverView;
    private TextView itemNameView;
    private TextView loginBuyButton;
    private TextView guestBuyButton;
    private TextView priceView;
    private TextView tipsView;

    /**
     * Starts from the arguments, is replaced by the fetched book's type in handleBookInfo, and is
     * used both for cover sizing and in the order request.
     */
    private int bookType;

    /**
     * Computed in onCreate from the host activity's class and passed to BookTaskHelper with each
     * info request.
     */
    private boolean isNotViewer; //是否不是从阅读器里调起的付款窗口
    private String cover;

    //Book or Series
    private int itemType;            //the type of item;
    /**
     * A missing id, read back as -1 by loadArguments, closes the dialog with the load error toast.
     */
    private int itemId;              //the id of book or series
    private String identifier;       //book_identifier

    //Series
    private int companyId;         // the company id;
    private String companyIdentifier;     // the company identifier;

    /**
     * Defaults to "1" when the argument is absent.
     */
    private String volleyTag;        // volley request tag
    /**
     * Names the loading fragment that AlipayHelper.dismissLoading removes on each result path.
     */
    private String progressTag;     // progressTag
    /**
     * Becomes true after the first success-type broadcast, so later success or duplicate actions
     * neither dismiss again nor call onPaySuccess a second time.
     */
    private boolean payResultHandled;
    /**
     * Set by updateButtons from the user type; onClick reads it to choose between buying directly
     * and handing off to listener.onLoginBuy.
     */
    private int payMode = 0;       // 0 :log in user only 1 : log in,not log in user
    private boolean fullScreen;
    private String itemName;

    private BaseActivity hostActivity;
    private PayDialogListener listener;
    private PayResultReceiver receiver;

    /**
     * Copied from the fetched item's validPeriod, then passed to requestPayAsync and to
     * savePayOrderToDb after a successful payment; it stays 0 if no info broadcast has arrived.
     */
    private long orderTime;

    /**
     * Puts every value in the arguments bundle so it survives fragment recreation; loadArguments
     * reads back the same keys, so a key renamed here must be renamed there too.
     */
    public static PayDialog newInstance(int itemId,
                                        int itemType,
                                        int bookType,
                                        int companyId,
                                        String companyIdentifier,
                                        String identifier,
                                        String itemName,
                                        String volleyTag,
                                        String progressTag,
                                        String cover,
                                        boolean fullScreen) {
        PayDialog payFragment = new PayDialog();
        Bundle bundle = new Bundle();
        bundle.putInt("id", itemId);//商品id
        bundle.putInt("bookType", bookType);//类型
        bundle.putInt("type", itemType);//itemType
        bundle.putString("name", itemName);//书名
        bundle.putString("cover", cover);
        bundle.putString("identifier", identifier);
        bundle.putInt("companyId", companyId);
        bundle.putString("companyIdentifier", companyIdentifier);
        bundle.putString("volleyTag", volleyTag);
        bundle.putString("progressTag", progressTag);
        bundle.putBoolean("fullScreen", fullScreen);
        payFragment.setArguments(bundle);
        return payFragment;
    }

    /**
     * Unset ints come back as -1 and unset strings as "", except volleyTag, which falls back to
     * "1"; a missing bundle and a -1 item id or type both end in exitWithLoadError.
     */
    private void loadArguments() {
        Bundle args = getArguments();
        if (args != null) {
            int defaultValue = -1;
            itemId = args.getInt("id", defaultValue);
            bookType = args.getInt("bookType", defaultValue);
            itemType = args.getInt("type", defaultValue);
            itemName = args.getString("name", "");
            cover = args.getString("cover", "");
            identifier = args.getString("identifier", "");

            companyId = args.getInt("companyId", defaultValue);
            companyIdentifier = args.getString("companyIdentifier", "");

            volleyTag = args.getString("volleyTag", "1");
            progressTag = args.getString("progressTag", "");
            fullScreen = args.getBoolean("fullScreen");

            // Only itemId and itemType are checked, so companyId or bookType may still be -1 here.
            if (itemId == defaultValue || itemType == defaultValue) exitWithLoadError();
        } else exitWithLoadError();
    }

    /**
     * Reads a SeriesResult under key_worker_data and shows it only when its sellStatus passes
     * isCancelCode and its type passes isMultiPageType; a null result or any other combination
     * closes the dialog with the failure toast. The guest button shows sts_13049 when the type
     * also passes isReadyType, and sts_13039 otherwise.
     */
    private void handleSeriesInfo(Intent intent) {
        SeriesResult result = (SeriesResult) intent.getSerializableExtra("key_worker_data");
        if (result != null) {
            //save order time
            orderTime = result.series.validPeriod;

            if (StateChecks.isCancelCode(result.series.sellStatus) && StateChecks.isMultiPageType(result.series.type)) {
                updateItem(result.series.name, result.series.cover);
                showPrice(result.series.currentPrice);
                if (StateChecks.isCancelCode(result.series.sellStatus) && StateChecks.isReadyType(result.series.type)) {
                    setGuestBuyLabel(true);
                } else {
                    setGuestBuyLabel(false);
                }
            } else {
                exitWithPayFailure();
            }
        } else {
            exitWithPayFailure();
        }
    }

    /**
     * Reads a BookDetail under the same key and shows it for chargeType 3 in every case, and for
     * chargeType 2 only when user settings exist and their userType is not 2; every other case
     * closes the dialog with the failure toast.
     */
    private void handleBookInfo(Intent intent) {
        BookDetail result = (BookDetail) intent.getSerializableExtra("key_worker_data");
        if (result != null) {
            //save order time
            orderTime = result.book.validPeriod;
            // Must be set before updateItem, because updateButtons and loadCover read bookType to
            // build the cover URL and to pick the cover size.
            bookType = result.book.type;

            if (result.book.chargeType == 3 || (result.book.chargeType == 2 && MyApplication.instance.pushSetting != null && MyApplication.instance.pushSetting.userType != 2)) {
                updateItem(result.book.name, result.book.cover);
                showPrice(PriceValidator.getDisplayPrice(result.book));
                setGuestBuyLabel(false);
            } else {
                exitWithPayFailure();
            }
        } else {
            exitWithPayFailure();
        }
    }

    /**
     * An order whose status is anything but 2 dismisses the loading view and starts the Alipay
     * payment; status 2 goes to the pending path; a null order shows the failure message and
     * re-enables the buttons.
     */
    private void handleAlipayResult(Intent intent) {
        AlipayOrder alipayOrder = (AlipayOrder) intent.getSerializableExtra("key_alipay_entity");
        if (alipayOrder != null) {
            if (alipayOrder.status != 2) {
                AlipayHelper.dismissLoading(hostActivity.getFragmentManager(), progressTag);
                payWithAlipay(alipayOrder);
            } else {
                //订单id重复
                onPayPending();
            }
        } else {
            onPayFailed();
        }
    }

    /**
     * The boolean extra defaults to true, so the verifying message appears unless the sender
     * passes false. The notify fetch, loading dismissal, button re-enable and the BroadcastUtil
     * success call run either way.
     */
    private void handlePaySuccess(Intent intent) {
        //是否要处理后续逻辑
        boolean needProcess = intent.getBooleanExtra("key_worker_data", true);
        if (needProcess) {
            showVerifying();
        }

        final AlipayOrder success_entity = (AlipayOrder) intent.getSerializableExtra("key_alipay_entity");

        // fetchPayNotify runs on the shared network executor instead of inside onReceive.
        Runnable future = new Runnable() {
            @Override
            public void run() {
                AlipayHelper.fetchPayNotify(null, success_entity.outTradeNo, success_entity.itemId, success_entity.itemType, success_entity.memberId);
            }
        };
        MyApplication.instance.networkExecutor.execute(future);

        AlipayHelper.dismissLoading(hostActivity.getFragmentManager(), progressTag);

        enableButtons();
        BroadcastUtil.handlePaySuccess(success_entity.itemId, success_entity.itemType);
    }

    /**
     * The result code defaults to 0, and every code except 1215 closes the dialog with the failure
     * toast; with 1215 the dialog stays open and still hidden.
     */
    private void handleApiError(Intent intent) {
        int apiResultCode = intent.getIntExtra("bundle_key_api_result", 0);

        if (apiResultCode != 1215) exitWithPayFailure();
    }

    @Override
    protected void onContextAttached(Context context) {
        // The cast means the host must be a BaseActivity, or a ClassCastException is thrown here.
        this.hostActivity = (BaseActivity) getActivity();
    }

    public void setListener(PayDialogListener listener) {
        this.listener = listener;
    }

    /**
     * The receiver is registered before onCreateView starts any request, so no info broadcast
     * arrives unheard; it is removed in onDestroy.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        registerReceiver();

        isNotViewer = !(hostActivity instanceof BaseViewerActivity);

        loadArguments();
    }

    /**
     * Not cancelable, so back and outside touches never close it, and the dismiss button is the
     * only way out. Without a network the dialog closes at once with the failure toast.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        DialogLayoutUtil.setupDialogWindow(getDialog(), false);

        setCancelable(false);

        rootView = inflater.inflate(R.layout.dialog_pay, container, false);
        bindViews(rootView);

        if (NetworkApi.isNetworkAvailable()) startPay();
        else exitWithPayFailure();

        // Returning true consumes every touch on the root, so none reaches views behind the
        // dialog.
        rootView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        return rootView;
    }

    @Override
    public void onClick(View v) {
        // Throttled clicks are dropped before any action.
        if (ScreenUtils.isThrottled()) return;
        switch (v.getId()) {
            case R.id.btn_pay_dismiss_dialog:
                dismissAllowingStateLoss();
                listener.onCancel();
                break;

            // In payMode 0 this button buys directly; in payMode 1 it closes the dialog and passes
            // fullScreen to listener.onLoginBuy.
            case R.id.tv_pay_login_member_buy:
                if (payMode == 0) onBuyClicked();
                else {
                    dismissAllowingStateLoss();
                    listener.onLoginBuy(fullScreen);
                }
                break;

            case R.id.tv_pay_guest_buy:
                onBuyClicked();
                break;
        }
    }

    @Override
    public void onDestroy() {
        // Matches the registration made in onCreate.
        BroadcastUtil.unregisterReceiver(receiver);
        super.onDestroy();
    }

    @Override
    public void onStart() {
        super.onStart();
        DialogLayoutUtil.setPayDialogLayout(getDialog(), getResources());
    }

    /**
     * Shares the dismiss, toast and onError steps with exitWithLoadError; only the message
     * differs.
     */
    private void exitWithPayFailure() {
        dismissAllowingStateLoss();
        hostActivity.showToast(R.string.sts_13030);
        listener.onError();
    }

    private void exitWithLoadError() {
        dismissAllowingStateLoss();
        hostActivity.showToast(R.string.sts_14018);
        listener.onError();
    }

    /**
     * itemType 1 takes the company path, which later goes through fetchBookForPay; any other type
     * goes through loadSeriesForPay.
     */
    private void startPay() {
        if (itemType == 1) payByCompany();
        else payByIdentifier();
    }

    /**
     * When pushSetting is null no request is made, so the dialog stays hidden.
     */
    private void payByIdentifier() {
        if (MyApplication.instance.pushSetting != null) {
            // The member id is captured now, when the request is made, and used when the response
            // arrives.
            final int userId = MyApplication.instance.pushSetting.memberId;
            BookTaskHelper.requestWithCallback(true, itemId, identifier, null, new ApiCallback() {
                @Override
                public void onError() {
                    exitWithPayFailure();
                }

                @Override
                public void onSuccess(String response) {
                    BookTaskHelper.loadSeriesForPay(response, userId, isNotViewer);
                }
            });
        }
    }

    private void payByCompany() {
        if (MyApplication.instance.pushSetting != null) {
            final int userId = MyApplication.instance.pushSetting.memberId;

            BookTaskHelper.requestAsync(true, companyId, companyIdentifier, identifier, itemId, null, new ApiCallback() {
                @Override
                public void onError() {
                    exitWithPayFailure();
                }

                @Override
                public void onSuccess(String response) {
                    BookTaskHelper.fetchBookForPay(response, userId, isNotViewer);
                }
            });
        }
    }

    /**
     * The buttons are made unclickable so a second order cannot start; each result path (failure,
     * confirm, pending, success) makes them clickable again.
     */
    private void onBuyClicked() {
        if (NetworkApi.isNetworkAvailable()) {
            disableButtons();
            AlipayHelper.requestPayAsync(volleyTag, itemId, itemType, getFragmentManager(), progressTag, companyIdentifier, identifier, companyId, cover, bookType, orderTime);
        } else {
            hostActivity.showNetworkError();
        }
    }

    /**
     * Signing and the PayTask.pay call both run on the network executor, and the outcome is
     * reported only by broadcast. A 9000 status that verifies saves the order and sends success,
     * 8000 marks the stored order with status 4 and sends confirm, and any other status or
     * exception removes the stored order and sends failure.
     */
    public void payWithAlipay(final AlipayOrder entity) {
        Runnable synPayTask = new Runnable() {
            public void run() {
                try {
                    PayTask alipay;
                    String result;
                    //获取订单信息
                    String orderInfo = AlipayHelper.buildOrderInfo(entity);
                    //对订单做RSA 签名
                    String sign = RsaSigner.sign(orderInfo, entity.rsaPrivateKey);
                    // The signature is URL-encoded as UTF-8 before it is placed inside the quoted
                    // sign parameter.
                    sign = URLEncoder.encode(sign, "UTF-8");
                    //完整的符合支付宝参数规范的订单信息
                    final String payInfo = orderInfo + "&sign=\"" + sign + "\"&sign_type=\"RSA\"";

                    alipay = new PayTask(hostActivity);
                    result = alipay.pay(payInfo, true);

                    AlipayResult alipayResult = new AlipayResult(result);
                    //同步返回需要验证的信息
                    String resultInfo = alipayResult.getResultInfo();
                    String resultStatus = alipayResult.getResultStatus();

                    //判断resultStatus 为"9000"且验证通过
                    //则代表支付成功
                    boolean verifyResult = AlipayHelper.verifyPayResult(resultInfo, entity);
                    // Success needs both the status check and verifyPayResult; the order is saved
                    // with orderTime before the success broadcast, which the receiver handles in
                    // handlePaySuccess.
                    if (TextUtils.equals(resultStatus, "9000") && verifyResult) {
                        AlipayHelper.savePayOrderToDb(entity, orderTime);
                        AlipayHelper.sendPaySuccessBroadcast(entity, true);
                    } else if (TextUtils.equals(resultStatus, "8000")) {
                        // The receiver answers the confirm broadcast with showPayConfirm.
                        PurchaseDataManager.getInstance().updateAlipayPayStatus(entity, 4);
                        //支付结果确认中
                        AlipayHelper.sendPayConfirmBroadcast();
                    } else {
                        // Any status other than the two above removes the stored order, and the
                        // failure broadcast then reaches onPayFailed.
                        PurchaseDataManager.getInstance().removeAlipayOrder(entity.itemId, entity.itemType, entity.memberId);
                        AlipayHelper.sendPayFailBroadcast();
                    }
                } catch (Exception e) {
                    ErrorLogger.log(e);
                    AlipayHelper.sendPayFailBroadcast();
                    // Removal throws SQLException, so it has its own try; a failure there is only
                    // printed, and the failure broadcast has already been sent.
                    try {
                        PurchaseDataManager.getInstance().removeAlipayOrder(entity.itemId, entity.itemType, entity.memberId);
                    } catch (SQLException e1) {
                        e1.printStackTrace();
                    }
                }
            }
        };
        MyApplication.instance.networkExecutor.execute(synPayTask);
    }

    /**
     * Serves both failure actions and a null order from handleAlipayResult.
     */
    private void onPayFailed() {
        showFailedMessage();
        AlipayHelper.dismissLoading(hostActivity.getFragmentManager(), progressTag);
        enableButtons();
    }

    /**
     * Shows the confirmation alert on the host's fragment manager under the tag ALERT_PAY_CONFIRM,
     * then clears the loading view and re-enables the buttons.
     */
    private void showPayConfirm() {
        Resources r = MyApplication.instance.getResources();
        AlertDialogFragment alertDialogFragment = AlertDialogFragment.newInstance("ALERT_PAY_CONFIRM", null, r.getString(R.string.sts_13043), r.getString(R.string.sts_14028), null, true, true);
        FragmentManager fragmentManager = hostActivity.getFragmentManager();
        alertDialogFragment.show(fragmentManager, "ALERT_PAY_CONFIRM");
        AlipayHelper.dismissLoading(fragmentManager, progressTag);
        enableButtons();
    }

    private void onPayPending() {
        showProcessing();
        enableButtons();
        AlipayHelper.dismissLoading(hostActivity.getFragmentManager(), progressTag);
        BroadcastUtil.sendPayDuplicate();
    }

    private void showVerifying() {
        hostActivity.showResultMessage(true, hostActivity.getString(R.string.sts_13033));
    }

    private void showProcessing() {
        hostActivity.showResultMessage(true, hostActivity.getString(R.string.sts_13027));
    }

    private void showFailedMessage() {
        hostActivity.showResultMessage(false, hostActivity.getString(R.string.sts_13035));
    }

    /**
     * The root is hidden until updateItem has fetched data to show.
     */
    private void bindViews(View rootView) {
        dismissButton = rootView.findViewById(R.id.btn_pay_dismiss_dialog);
        coverView = (NetworkImageView) rootView.findViewById(R.id.iv_pay_cover);
        itemNameView = (TextView) rootView.findViewById(R.id.tv_pay_item_name);
        priceView = (TextView) rootView.findViewById(R.id.tv_pay_item_price);
        tipsView = (TextView) rootView.findViewById(R.id.tv_pay_tips);
        loginBuyButton = (TextView) rootView.findViewById(R.id.tv_pay_login_member_buy);
        guestBuyButton = (TextView) rootView.findViewById(R.id.tv_pay_guest_buy);

        //在从服务器获取到数据之后进行view数据的替换，在此之前窗口数据都是不可见的
        rootView.setVisibility(View.INVISIBLE);
    }

    /**
     * Types that pass isTypeTwoToFour get a square cover of the media width; all others use the
     * separate width and height dimensions. The layout params object is changed in place.
     */
    private void loadCover(String coverUrl) {
        BitmapUtil.loadCover(coverView, coverUrl, bookType);
        Resources res = getResources();

        int width;
        int height;
        if (StateChecks.isTypeTwoToFour(bookType)) {
            width = height = res.getDimensionPixelSize(R.dimen.iv_pay_item_cover_width_media);
        } else {
            width = res.getDimensionPixelSize(R.dimen.iv_pay_item_cover_width);
            height = res.getDimensionPixelSize(R.dimen.iv_pay_item_cover_height);
        }
        ViewGroup.LayoutParams covLP = coverView.getLayoutParams();
        covLP.width = width;
        covLP.height = height;
    }

    /**
     * The name and cover are stored first because updateButtons reads them; the listeners are
     * attached and the root is shown only after that.
     */
    private void updateItem(String itemName, String itemCover) {
        this.itemName = itemName;
        cover = itemCover;

        updateButtons();
        setClickListeners();

        //显示窗口
        rootView.setVisibility(View.VISIBLE);
    }

    /**
     * true selects sts_13049 and false selects sts_13039.
     */
    private void setGuestBuyLabel(boolean isFree) {
        if (isFree) guestBuyButton.setText(R.string.sts_13049);
        else guestBuyButton.setText(R.string.sts_13039);
    }

    private void setClickListeners() {
        dismissButton.setOnClickListener(this);
        loginBuyButton.setOnClickListener(this);
    }

    /**
     * userType 2 sets payMode 1, shows the guest button with its listener and shows the
     * superscript tips; every other case, including no settings, sets payMode 0, removes the guest
     * button and hides the tips. The cover URL and item name are set after that.
     */
    private void updateButtons() {
        if (MyApplication.instance.pushSetting != null && MyApplication.instance.pushSetting.userType == 2) {
            //免登陆支持
            loginBuyButton.setBackground(MyApplication.instance.getResources().getDrawable(R.drawable.bg_corner_pay_login));
            loginBuyButton.setText(hostActivity.getString(R.string.sts_12006));
            payMode = 1;

            guestBuyButton.setVisibility(View.VISIBLE);
            guestBuyButton.setOnClickListener(this);

            setSuperscriptTips();
            tipsView.setVisibility(View.VISIBLE);

        } else {
            payMode = 0;
            loginBuyButton.setText(hostActivity.getString(R.string.sts_13038));
            loginBuyButton.setBackground(MyApplication.instance.getResources().getDrawable(R.drawable.bg_corner_pay_member_buy));
            guestBuyButton.setVisibility(View.GONE);
            tipsView.setVisibility(View.INVISIBLE);
        }

        String coverUrl;
        if (itemType == 1) {
            // itemType 1 uses the overload that also takes bookType.
            coverUrl = BitmapUtil.getCoverUrl(bookType, companyIdentifier, identifier, cover, false);
        } else {
            coverUrl = BitmapUtil.getCoverUrl(companyIdentifier, identifier, cover);
        }
        loadCover(coverUrl);

        SpannableString name = new SpannableString(itemName);
        name.setSpan(new StyleSpan(Typeface.BOLD), 0, itemName.length(), 0);
        PriceValidator.setTextOrEmpty(itemNameView, itemName);
    }

    /**
     * Only the first character of the tips string gets the superscript, so the string must not be
     * empty or setSpan throws.
     */
    private void setSuperscriptTips() {
        String tips = hostActivity.getString(R.string.sts_13046);
        SpannableString sp = new SpannableString(tips);
        sp.setSpan(new SuperscriptSpan(), 0, 1, 0);
        tipsView.setText(sp);
    }

    /**
     * Posted to priceView's queue, so the text is set later on that view's thread; the price fills
     * the format argument of sts_13006.
     */
    private void showPrice(double price) {
        priceView.post(new Runnable() {
            @Override
            public void run() {
                String priceOut = MyApplication.instance.getResources().getString(R.string.sts_13006, price);
                priceView.setText(priceOut);
            }
        });
    }

    /**
     * Only clickability changes, so the buttons still look enabled.
     */
    private void disableButtons() {
        loginBuyButton.setClickable(false);
        guestBuyButton.setClickable(false);
    }

    private void enableButtons() {
        loginBuyButton.setClickable(true);
        guestBuyButton.setClickable(true);
    }

    /**
     * Every broadcast is ignored once the host activity is destroyed. Each of the twelve
     * registered actions has a branch here, and the last branch covers all four success-type
     * actions.
     */
    class PayResultReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (BroadcastUtil.isActivityDestroyed(hostActivity)) return;
            String action = intent.getAction();
            if (action.equals("acton_alipay_alipay_success")) {
                handleAlipayResult(intent);
            } else if (action.equals("alipay_alipay_fail")) {
                onPayFailed();
            } else if (action.equals("alipay_pay_success")) {
                handlePaySuccess(intent);
            } else if (action.equals("alipay_pay_confirm")) {
                showPayConfirm();
            } else if (action.equals("alipay_pay_fail")) {
                onPayFailed();
            } else if (action.equals("pay_frag_get_series_success")) {
                handleSeriesInfo(intent);
            } else if (action.equals("pay_frag_get_book_success")) {
                handleBookInfo(intent);
            } else if (action.equals("pay_frag_get_info_fail")) {
                handleApiError(intent);
            } else if ((action.equals("book_pay_success")
                    || action.equals("series_pay_success")
                    || action.equals("viewer_book_pay_success"))
                    || action.equals("pay_duplicate")) {

                //防止重复通知
                if (payResultHandled) return;

                // The flag is set after the listener call, and every later success-type action
                // returns at the check above.
                dismissAllowingStateLoss();
                listener.onPaySuccess();
                payResultHandled = true;
            }
        }
    }

    /**
     * The action strings must match the receiver's branches exactly, including the spelling
     * acton_alipay_alipay_success.
     */
    private void registerReceiver() {
        receiver = new PayResultReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("book_pay_success");
        filter.addAction("viewer_book_pay_success");
        filter.addAction("series_pay_success");
        filter.addAction("pay_duplicate");
        filter.addAction("pay_frag_get_book_success");
        filter.addAction("pay_frag_get_series_success");
        filter.addAction("pay_frag_get_info_fail");
        filter.addAction("acton_alipay_alipay_success");
        filter.addAction("alipay_alipay_fail");
        filter.addAction("alipay_pay_success");
        filter.addAction("alipay_pay_confirm");
        filter.addAction("alipay_pay_fail");
        BroadcastUtil.registerReceiver(receiver, filter);
    }

    /**
     * onPaySuccess comes from the receiver at most once per dialog, onCancel from the dismiss
     * button, onError from both exit paths, and onLoginBuy only in payMode 1.
     */
    public interface PayDialogListener {
        void onPaySuccess();

        void onCancel();

        void onError();

        void onLoginBuy(boolean fullScreen);
    }
}
