/*
 * Runs the Alipay purchase flow and the repair of unfinished orders. requestPayAsync shows a
 * progress dialog, takes the member id from MyApplication.instance.pushSetting and asks the server
 * for an order on networkExecutor. queryOrderAsync parses the reply, and handlePayOrderResult
 * either keeps the order as unfinished in PurchaseDataManager or, if it is already paid, records
 * the purchase and puts the item on the shelf. Outcomes reach screens only as broadcasts through
 * BroadcastUtil, each with its own action string. retryPendingPayments, syncPendingOrders and
 * cleanStalePayOrders ask the server again about stored orders, while verifyPayResult and
 * buildOrderInfo read and write the key="value" text of the payment exchange.
 */
package com.bravano.vvportal.alipay;

import android.app.FragmentManager;
import android.content.ContentValues;
import android.content.Intent;
import android.text.TextUtils;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.api.NetworkApi;
import com.bravano.vvportal.api.ResponseParser;
import com.bravano.vvportal.bookshelf.ShelfTasks;
import com.bravano.vvportal.bookshelf.query.PurchaseDataManager;
import com.bravano.vvportal.broadcast.BroadcastUtil;
import com.bravano.vvportal.callback.ApiCallback;
import com.bravano.vvportal.entity.AlipayOrder;
import com.bravano.vvportal.export.AppPrefs;
import com.bravano.vvportal.dialog.PayProgressDialog;
import com.bravano.vvportal.logs.ErrorLogger;

import java.sql.SQLException;
import java.util.ArrayList;

public class AlipayHelper {

    /**
     * First the loading dialog is shown. A missing member then stops the flow with a fail
     * broadcast of code 0; otherwise the trade type is chosen and the request goes out on
     * networkExecutor. An exception while sending and an onError callback both end in the same
     * fail broadcast. A reply goes to queryOrderAsync with the caller's arguments except method,
     * fm and key.
     */
    public static void requestPayAsync(final String method, final int bookId, final int bookType, final FragmentManager fm, final String key,
                                       final String bookCode, final String bookName, final int category, final String bannerId, final int payWay, final long time) {

        showLoading(fm, key);

        if (MyApplication.instance.pushSetting == null) {
            sendAlipayFailBroadcast(0);
            return;
        }

        // Read once here, so the request and the later order handling use the member signed in at
        // call time even if pushSetting changes meanwhile.
        final int userId = MyApplication.instance.pushSetting.memberId;

        int type = mapTradeType(payWay);
        // For example, payWay 1 maps to -1, so bookType is sent as the trade type.
        final int tradeType = type != -1 ? type : bookType;

        MyApplication.instance.networkExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    NetworkApi.alipay(method, String.valueOf(userId), String.valueOf(bookId), String.valueOf(tradeType), new ApiCallback() {
                        @Override
                        public void onError() {
                            sendAlipayFailBroadcast(0);
                        }

                        @Override
                        public void onSuccess(String result) {
                            queryOrderAsync(result, bookId, bookType, userId, bookCode, bookName, category, bannerId, time, payWay);
                        }
                    });
                } catch (Exception e) {
                    ErrorLogger.logException(e);
                    sendAlipayFailBroadcast(0);
                }
            }
        });
    }

    /**
     * Parsing runs as its own networkExecutor task. Any exception removes the stored Alipay order
     * for this member, book id and book type, then sends the fail broadcast.
     */
    public static void queryOrderAsync(final String result, final int bookId, final int bookType, final int userId,
                                       final String bookCode, final String bookName, final int category, final String bannerId, final long time, final int payWay) {
        MyApplication.instance.networkExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    AlipayOrder order = ResponseParser.parseBuyInfo(result, bookId, bookType, bookCode, bookName, category, bannerId, payWay);
                    handlePayOrderResult(order, time, userId, bookId, bookType);
                } catch (Exception e) {
                    ErrorLogger.logException(e);
                    handleOrderError(userId, bookId, bookType);
                    sendAlipayFailBroadcast(0);
                }
            }
        });
    }

    /**
     * There are three outcomes. No order removes the stored one and broadcasts failure. Status 2
     * counts as paid, so the order is saved as a purchase and both the pay-success and
     * Alipay-success broadcasts go out. Any other status keeps it as an unfinished order and sends
     * only the Alipay-success broadcast.
     */
    private static void handlePayOrderResult(AlipayOrder order, long time, int userId, int bookId, int bookType) throws SQLException {
        if (order != null) {
            if (order.status != 2) {
                saveUnfinishedOrder(order);
            } else {
                // Cleared before saving and before both broadcasts, so receivers of a paid order
                // get no trade number.
                order.outTradeNo = null;
                savePayOrderToDb(order, time);
                sendPaySuccessBroadcast(order, false);
            }
            sendAlipaySuccessBroadcast(order);
        } else {
            PurchaseDataManager.getInstance().removeAlipayOrder(bookId, bookType, userId);
            sendAlipayFailBroadcast(0);
        }
    }

    /**
     * handlePayOrderResult passes workerData false; the order itself travels as the
     * key_alipay_entity extra.
     */
    public static void sendPaySuccessBroadcast(AlipayOrder order, boolean workerData) {
        Intent intent = new Intent();
        intent.setAction("alipay_pay_success");
        intent.putExtra("key_alipay_entity", order);
        intent.putExtra("key_worker_data", workerData);

        BroadcastUtil.sendBroadcast(intent);
    }

    private static void saveUnfinishedOrder(AlipayOrder order) throws SQLException {
        PurchaseDataManager.getInstance().recordAlipayPurchase(order);
    }

    /**
     * Every caller in this class passes 0 as the error code.
     */
    private static void sendAlipayFailBroadcast(int type) {
        Intent intent = new Intent();
        intent.setAction("alipay_alipay_fail");
        intent.putExtra("key_worker_error_code", type);

        BroadcastUtil.sendBroadcast(intent);
    }

    private static void sendAlipaySuccessBroadcast(AlipayOrder order) {
        Intent intent = new Intent();
        intent.setAction("acton_alipay_alipay_success");
        intent.putExtra("key_alipay_entity", order);

        BroadcastUtil.sendBroadcast(intent);
    }

    /**
     * A database error here is only logged, so the caller still sends its fail broadcast.
     */
    private static void handleOrderError(int userId, int bookId, int bookType) {
        try {
            PurchaseDataManager.getInstance().removeAlipayOrder(bookId, bookType, userId);
        } catch (SQLException sqle) {
            ErrorLogger.logException(sqle);
        }
    }

    /**
     * Returns at once on an empty trade number; method may be null, as it is from
     * cleanStalePayOrders. onError is ignored, and a reply is parsed on networkExecutor by
     * queryOrderInBackground.
     */
    public static void fetchPayNotify(final String method, final String result, final int bookId, final int bookType, final int userId) {
        if (TextUtils.isEmpty(result)) return;
        try {
            NetworkApi.alipaySuccess(result, method, new ApiCallback() {
                @Override
                public void onError() {
                }

                @Override
                public void onSuccess(String result) {
                    queryOrderInBackground(result, bookId, bookType, userId);
                }
            });
        } catch (Exception e) {
            ErrorLogger.logException(e);
        }
    }

    private static void queryOrderInBackground(final String result, final int bookId, final int bookType, final int userId) {
        MyApplication.instance.networkExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    ResponseParser.handleOrderResult(result, bookId, bookType, userId);
                } catch (Exception e) {
                    ErrorLogger.logException(e);
                }
            }
        });
    }

    /**
     * Writes in order: the stored Alipay row's status is updated, the purchase is saved, then the
     * item goes on the shelf. Both order.time and the time argument are passed to savePurchase.
     */
    public static void savePayOrderToDb(AlipayOrder order, long time) throws SQLException {
        PurchaseDataManager.getInstance().updateAlipayStatus(order.itemType, order.itemId, order.memberId);
        PurchaseDataManager.getInstance().savePurchase(order.itemType, order.itemId, order.memberId, order.companyId,
                order.companyIdentifier, order.identifier, order.subject, order.time, order.totalFee, order.author, order.category, order.cover, time, order.buyPeriod, order.payType);

        ShelfTasks.addToShelf(order.memberId, order.itemId, order.itemType, order.companyId, order.companyIdentifier, order.identifier, null, true);
    }

    /**
     * Builds key="value" pairs joined by &. Each appended piece ends with the opening quote of the
     * next value, so every closing quote starts the following piece, giving
     * partner="P"&service="mobile.securitypay.pay"&… and ending with it_b_pay="30m". This is the
     * same form that extract reads back.
     */
    public static String buildOrderInfo(AlipayOrder order) {
        StringBuilder builder = new StringBuilder()
                .append("partner=\"").append(order.partnerId)
                .append("\"&service=\"mobile.securitypay.pay")
                .append("\"&_input_charset=\"utf-8")
                .append("\"&notify_url=\"").append(order.notifyUrl)
                .append("\"&app_id=\"").append("YOUR_ALIPAY_APP_ID")
                .append("\"&out_trade_no=\"").append(order.outTradeNo)
                .append("\"&subject=\"").append(order.subject)
                .append("\"&payment_type=\"1")
                .append("\"&seller_id=\"").append(order.sellerId)
                .append("\"&total_fee=\"").append(order.totalFee)
                .append("\"&body=\"");

        // An empty body falls back to the subject. In the cut below, 10 characters or fewer are
        // kept whole, while 11 or more keep only the first 9.
        String body = TextUtils.isEmpty(order.body) ? order.subject : order.body;
        // body 过长时截断
        String shortBody = body.length() > 10 ? body.substring(0, 9) : body;

        builder.append(shortBody)
                .append("\"&it_b_pay=\"30m")
                .append("\"");
        return builder.toString();
    }

    /**
     * The dialog is tagged with key, and dismissLoading finds it again by the same key.
     */
    public static void showLoading(FragmentManager fm, String key) {
        PayProgressDialog dialog = PayProgressDialog.newInstance();
        dialog.show(fm, key);
    }

    /**
     * Does nothing if no fragment carries the tag; dismissAllowingStateLoss also works after the
     * activity state has been saved.
     */
    public static void dismissLoading(FragmentManager fm, String key) {
        PayProgressDialog dialog = (PayProgressDialog) fm.findFragmentByTag(key);
        if (dialog != null) {
            dialog.dismissAllowingStateLoss();
        }
    }

    /**
     * Maps payWay 3 to 7, 2 to 6 and 4 to 8; -1 for any other value makes requestPayAsync use the
     * book type instead.
     */
    public static int mapTradeType(int payWay) {
        if (payWay == 3) {
            return 7;
        } else if (payWay == 2) {
            return 6;
        } else if (payWay == 4) {
            return 8;
        } else {
            return -1;
        }
    }

    /**
     * Loads the member's stored success orders on cachedExecutor and drops those already confirmed
     * in payedOrder; ArrayList.remove matches by AlipayOrder.equals and removes one occurrence for
     * each. Each remaining order is sent to fetchPayNotify with its outTradeNo. An empty stored
     * list ends the task at once.
     */
    public static void cleanStalePayOrders(final ArrayList<AlipayOrder> payedOrder, final int userId) {
        MyApplication.instance.cachedExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    ArrayList<AlipayOrder> payingOrder = PurchaseDataManager.getInstance().getAlipaySuccessOrders(userId);

                    if (payingOrder.isEmpty())
                        return;

                    int sizePayed = payedOrder.size();
                    for (int i = 0; i < sizePayed; i++) {
                        AlipayOrder order = payedOrder.get(i);
                        payingOrder.remove(order);
                    }

                    int sizePaying = payingOrder.size();
                    for (int i = 0; i < sizePaying; i++) {
                        AlipayOrder o = payingOrder.get(i);
                        fetchPayNotify(null, o.outTradeNo, o.itemId, o.itemType, o.memberId);
                    }
                } catch (Exception e) {
                    ErrorLogger.logException(e);
                }
            }
        });
    }

    /**
     * Combines the server answer with the local state from checkPurchaseState. A local -1 returns
     * response unchanged. Response 1 becomes 2 when local is 2, and 4 when local is 0 or 3, so
     * response 1 with local 3 returns 4. Response 2 with any local value but 2 writes a purchase
     * record stamped with the current server time. A SQLException is logged and response is
     * returned as passed in.
     */
    public static int updatePayStatus(int bookType, int userId, int bookId, int response, int companyId,
                                      String companyIdentifier, String identifier, String name, String author, String cover, int goodsType, long validPeriod) {

        try {
            int status = response;
            String allBookIds = PurchaseDataManager.getInstance().getPayedSeriesBookIds();
            int payStatus = PurchaseDataManager.getInstance().checkPurchaseState(userId, bookId, bookType, allBookIds);

            if (payStatus != -1) {
                if (status == 1) {
                    if (payStatus == 2) {
                        status = 2;
                    }
                    else if (payStatus == 0) {
                        status = 4;
                    }
                    else if (payStatus == 3) {
                        status = 4;
                    }

                } else if (status == 2) {
                    if (payStatus != 2) {
                        long time = AppPrefs.getServerTime();
                        ContentValues cv = new ContentValues();
                        PurchaseDataManager.getInstance().fillBuyRecordValues(userId, cv, companyId, companyId, companyIdentifier, identifier, time, name, bookId, bookType, author, cover, "", goodsType, validPeriod, -1L);
                        PurchaseDataManager.getInstance().savePurchaseRecord(userId, cv, bookId, bookType, -1L);
                    }
                }
            }
            return status;
        } catch (SQLException sqle) {
            ErrorLogger.logException(sqle);
        }
        return response;
    }

    /**
     * Carries no extras, unlike the Alipay fail broadcast with its error code.
     */
    public static void sendPayFailBroadcast() {
        Intent intent = new Intent();
        intent.setAction("alipay_pay_fail");

        BroadcastUtil.sendBroadcast(intent);
    }

    /**
     * Splits the result on & and matches each pair by key prefix; a later pair with the same
     * prefix overwrites an earlier one. All seven values must equal the order's, with total_fee
     * compared against String.valueOf(order.totalFee). A key absent from the result leaves its
     * value null, which TextUtils.equals treats as equal only to a null order field.
     */
    public static boolean verifyPayResult(String result, AlipayOrder order) {
        String success = null;
        String notifyUrl = null;
        String subject = null;
        String outTradeNo = null;
        String partner = null;
        String sellerId = null;
        String totalFee = null;

        String[] keyValuePairs = result.split("&");
        for (String pair : keyValuePairs) {
            if (pair.startsWith("success")) {
                success = extract(pair, "success");
            } else if (pair.startsWith("partner")) {
                partner = extract(pair, "partner");
            } else if (pair.startsWith("notify_url")) {
                notifyUrl = extract(pair, "notify_url");
            } else if (pair.startsWith("out_trade_no")) {
                outTradeNo = extract(pair, "out_trade_no");
            } else if (pair.startsWith("subject")) {
                subject = extract(pair, "subject");
            } else if (pair.startsWith("seller_id")) {
                sellerId = extract(pair, "seller_id");
            } else if (pair.startsWith("total_fee")) {
                totalFee = extract(pair, "total_fee");
            }
        }
        return TextUtils.equals(success, "true") &&
                TextUtils.equals(partner, order.partnerId) &&
                TextUtils.equals(notifyUrl, order.notifyUrl) &&
                TextUtils.equals(outTradeNo, order.outTradeNo) &&
                TextUtils.equals(subject, order.subject) &&
                TextUtils.equals(sellerId, order.sellerId) &&
                TextUtils.equals(totalFee, String.valueOf(order.totalFee));
    }

    /**
     * Takes the text between the quote after key=" and the last quote of the pair. For
     * success="true", start is 0 + 7 + 2 = 9 and end is 13, which gives true.
     */
    private static String extract(String pair, String key) {
        int start = pair.indexOf(key + "=\"") + key.length() + 2;
        int end = pair.lastIndexOf("\"");
        return pair.substring(start, end);
    }

    public static void sendPayConfirmBroadcast() {
        Intent intent = new Intent();
        intent.setAction("alipay_pay_confirm");

        BroadcastUtil.sendBroadcast(intent);
    }

    /**
     * Does nothing without a signed-in member. On cachedExecutor it checks for failed stored
     * Alipay orders; isEmpty starts true, so a database error counts as nothing to retry. It
     * fetches the consumption record only when failed orders exist and the network is available.
     */
    public static void retryPendingPayments() {
        if (MyApplication.instance.pushSetting == null) return;

        final int userId = MyApplication.instance.pushSetting.memberId;

        MyApplication.instance.cachedExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    boolean isEmpty = true;
                    try {
                        isEmpty = !PurchaseDataManager.getInstance().checkFailedAlipay(userId);
                    } catch (SQLException e) {
                        ErrorLogger.logException(e);
                    }
                    if (!isEmpty && NetworkApi.isNetworkAvailable()) {
                        syncPendingOrders(userId);
                    }
                } catch (Exception e) {
                    ErrorLogger.logException(e);
                }
            }
        });
    }

    /**
     * Asks the server for the consumption record on networkExecutor and ignores onError. A reply
     * goes to a further networkExecutor task that passes it to ResponseParser.handleRecordResponse
     * for this member.
     */
    public static void syncPendingOrders(final int userId) {
        MyApplication.instance.networkExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    NetworkApi.getConsumptionRecord(null, new ApiCallback() {
                        @Override
                        public void onError() {
                        }

                        @Override
                        public void onSuccess(String result) {
                            handleRecordResultInBackground(result, userId);
                        }
                    });
                } catch (Exception e) {
                    ErrorLogger.logException(e);
                }
            }
        });
    }

    private static void handleRecordResultInBackground(final String result, final int userId) {
        MyApplication.instance.networkExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    ResponseParser.handleRecordResponse(result, userId);
                } catch (Exception e) {
                    ErrorLogger.logException(e);
                }
            }
        });
    }
}
