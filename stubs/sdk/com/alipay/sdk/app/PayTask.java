// Stand-in for Alipay's com.alipay.sdk.app.PayTask, a billing service: every payment answers
// unpaid (resultStatus 6001, cancelled); only a test's own call (PayTask.setPayResult) sets another
// answer.
package com.alipay.sdk.app;

import android.app.Activity;

public class PayTask {

    /** The answer when no payment is made. */
    public static final String RESULT_UNPAID = "resultStatus={6001};memo={The payment was not made.};result={}";

    private static volatile String payResult = RESULT_UNPAID;

    public PayTask(Activity activity) {
    }

    /**
     * For tests only: the answer of the following payments, in Alipay's result form
     * (resultStatus={...};memo={...};result={...}); null restores the unpaid answer.
     */
    public static void setPayResult(String result) {
        payResult = result == null ? RESULT_UNPAID : result;
    }

    /** Pays the order described by orderInfo; returns the result string. */
    public String pay(String orderInfo, boolean showLoading) {
        return payResult;
    }
}
