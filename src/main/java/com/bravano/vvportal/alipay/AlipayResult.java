package com.bravano.vvportal.alipay;

/**
 * The string that PayTask.pay returns, in the form resultStatus={9000};memo={...};result={...}.
 * Each value is what stands between the braces after its key; a missing key leaves null.
 */
public class AlipayResult {

    private String resultStatus;
    private String result;

    public AlipayResult(String rawResult) {
        if (rawResult == null) return;
        int i = 0;
        int length = rawResult.length();
        while (i < length) {
            int equals = rawResult.indexOf("={", i);
            if (equals == -1) break;
            String key = rawResult.substring(i, equals).trim();
            // The value ends at the brace that closes the opening one, so braces inside it stay.
            int depth = 0;
            int end = equals + 1;
            for (; end < length; end++) {
                char c = rawResult.charAt(end);
                if (c == '{') depth++;
                else if (c == '}' && --depth == 0) break;
            }
            String value = rawResult.substring(equals + 2, Math.min(end, length));
            if (key.equals("resultStatus")) {
                resultStatus = value;
            } else if (key.equals("result")) {
                result = value;
            }
            i = rawResult.indexOf(';', end);
            if (i == -1) break;
            i++;
        }
    }

    /**
     * 9000 paid, 8000 being confirmed; any other code (6001 cancelled, 4000 failed) is unpaid.
     */
    public String getResultStatus() {
        return resultStatus;
    }

    /**
     * The signed order fields (key="value" pairs joined by '&') that verifyPayResult checks.
     */
    public String getResultInfo() {
        return result;
    }
}
