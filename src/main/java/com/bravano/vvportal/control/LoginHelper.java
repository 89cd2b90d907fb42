/*
 * Parses login responses off the caller's thread and reports the outcome as broadcasts, and also
 * classifies the app by MyApplication.instance.appInfo.appType. Both login methods hand a parser
 * call to MyApplication.instance.networkExecutor. A returned result goes to broadcastLoginSuccess,
 * and any exception is logged and turned into a failure broadcast with code 0. logout removes the
 * current book task when there is one and announces logout_success.
 */
package com.bravano.vvportal.control;

import android.content.Intent;
import android.text.TextUtils;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.broadcast.BroadcastUtil;
import com.bravano.vvportal.logs.ErrorLogger;
import com.bravano.vvportal.api.ResponseParser;

import java.util.HashMap;

public class LoginHelper {
    /**
     * Public, so other code can send the same failure action; the login workers here always pass
     * 0.
     */
    public static void sendLoginFailure(int errorCode)
    {
        Intent intent = new Intent();
        intent.setAction("login_worker_fail");
        intent.putExtra("key_worker_error_code", errorCode);
        BroadcastUtil.sendBroadcast(intent);
    }

    public static void loginWithAccount(final String stateTwoString, final String account, final String pwd)
    {
        MyApplication.instance.networkExecutor.execute(new Runnable() {
            public void run() {
                try {
                    // Whatever int the parser returns is broadcast as success. Only a thrown
                    // exception leads to the failure action.
                    int result = ResponseParser.handleLoginUser(stateTwoString);
                    broadcastLoginSuccess(result, account, pwd);
                } catch (Exception e) {
                    ErrorLogger.logException(e);
                    LoginHelper.sendLoginFailure(0);
                }
            }
        });
    }

    public static void loginWithParameters(final HashMap<String, String> postParameters, final String stateOneString, final String account, final String pwd)
    {
        MyApplication.instance.networkExecutor.execute(new Runnable() {
            public void run() {
                try {
                    // Same flow as loginWithAccount, except the parser also receives the post
                    // parameters used for the request.
                    int result = ResponseParser.parseLoginResponse(postParameters, stateOneString);
                    broadcastLoginSuccess(result, account, pwd);
                } catch (Exception e) {
                    ErrorLogger.logException(e);
                    LoginHelper.sendLoginFailure(0);
                }
            }
        });
    }

    /**
     * Each state check yields false when MyApplication.instance is null, instead of reading
     * appInfo.
     */
    public static boolean isStateOne() {
        return (MyApplication.instance != null) &&
                (MyApplication.instance.appInfo.appType == 1);
    }

    public static boolean isStateTwo() {
        return (MyApplication.instance != null) &&
                (MyApplication.instance.appInfo.appType == 2);
    }

    public static boolean isStateThree() {
        return (MyApplication.instance != null) &&
                (MyApplication.instance.appInfo.appType == 3);
    }

    public static boolean isStateOther()
    {
        // True only for a non-null instance whose appType is none of 1, 2 or 3. For example,
        // appType 0 or 4 gives true.
        return (MyApplication.instance != null) && !(LoginHelper.isStateTwo() || LoginHelper.isStateThree() || LoginHelper.isStateOne());
    }

    private static void broadcastLoginSuccess(int result, String account, String pwd)
    {
        Intent intent = new Intent();
        intent.putExtra("key_worker_data", result);
        intent.putExtra("key_login_account", account);
        intent.putExtra("key_login_pwd", pwd);

        // TextUtils.isEmpty treats null and "" alike, so a login with no password is reported as
        // third-party success and flagged with key_is_third_kick_member. The result, account and
        // password extras are set in both cases.
        if (!TextUtils.isEmpty(pwd)) {
            intent.setAction("login_worker_success");
        } else {
            intent.setAction("third_login_success");
            intent.putExtra("key_is_third_kick_member", true);
        }
        BroadcastUtil.sendBroadcast(intent);
    }

    public static void logout() {
        // Book tasks are removed only for a positive currentBookId. "logout_success" is broadcast
        // either way.
        if (MyApplication.instance != null && MyApplication.instance.currentBookId > 0)
            BookManager.getInstance().removeBookTask(MyApplication.instance.currentBookId);
        Intent intent = new Intent();
        intent.setAction("logout_success");
        BroadcastUtil.sendBroadcast(intent);
    }
}
