/*
 * Parses registration-related server replies on MyApplication.instance.networkExecutor and reports
 * them as local broadcasts. Flags 40, 41 and 45 share the step-one actions, 43 uses the step-two
 * actions and 44 the password-change actions. Whatever code a parser returns, even an error code,
 * goes out under the success action as key_worker_data. The fail action is sent only when parsing
 * throws, with error code 0, so receivers must inspect the code in the success case.
 */
package com.bravano.vvportal.control;

import android.content.Intent;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.logs.ErrorLogger;
import com.bravano.vvportal.api.ResponseParser;
import com.bravano.vvportal.broadcast.BroadcastUtil;

import java.io.Serializable;

public class RegisterWorker {

    public static void checkCodeValid(final int flag, final String json) {
        MyApplication.instance.networkExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // The parsed status code is sent as a boxed Integer and is not compared with
                    // anything here.
                    int errorCode = ResponseParser.parseStatusCode(json);
                    broadcastRegisterSuccess(errorCode, flag);
                } catch (Exception e) {
                    ErrorLogger.log(e);
                    broadcastRegisterFail(0, flag);
                }
            }
        });
    }

    public static void checkNumberAvailable(final int flag, final String json) {
        MyApplication.instance.networkExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    int success = ResponseParser.parseResultCode(json);
                    broadcastRegisterSuccess(success, flag);
                } catch (Exception e) {
                    ErrorLogger.log(e);
                    broadcastRegisterFail(0, flag);
                }
            }
        });
    }

    private static void broadcastRegisterFail(int errorCode, int flag) {
        Intent intent = new Intent();

        // Flags other than 40, 41, 43, 44 and 45 leave the Intent without an action, but it is
        // still sent.
        if (flag == 40 || flag == 41 || flag == 45) {
            intent.setAction("register_one_fail");
        } else if (flag == 43) {
            intent.setAction("register_two_fail");
        } else if (flag == 44) {
            intent.setAction("register_modify_pass_fail");
        }

        intent.putExtra("key_worker_error_code", errorCode);
        intent.putExtra("key_worker_flag", flag);
        BroadcastUtil.sendBroadcast(intent);
    }

    private static void broadcastRegisterSuccess(Object object, int flag) {
        Intent intent = new Intent();

        if (flag == 40 || flag == 41 || flag == 45) {
            intent.setAction("register_one_success");
        } else if (flag == 43) {
            intent.setAction("register_two_success");
        } else if (flag == 44) {
            intent.setAction("register_modify_pass_success");
        }

        // The cast to Serializable holds for the boxed Integer results that every caller in this
        // class passes.
        intent.putExtra("key_worker_data", (Serializable) object);
        intent.putExtra("key_worker_flag", flag);
        BroadcastUtil.sendBroadcast(intent);
    }

    // 判断手机号,邮箱,角色是否合法
    public static void submitAccountInfo(final int flag, final String json) {
        MyApplication.instance.networkExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    int result = ResponseParser.parseStatusCheck(json);
                    broadcastRegisterSuccess(result, flag);
                } catch (Exception e) {
                    ErrorLogger.log(e);
                    broadcastRegisterFail(0, flag);
                }
            }
        });
    }

    /**
     * handleSocialLogin receives the reply of the register-and-log-in call. Its return value is
     * broadcast the same way as the other checks.
     */
    public static void submitPassword(final int flag, final String json) {
        // 完成注册并登陆接口
        MyApplication.instance.networkExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    int result = ResponseParser.handleSocialLogin(json);
                    broadcastRegisterSuccess(result, flag);
                } catch (Exception e1) {
                    ErrorLogger.log(e1);
                    broadcastRegisterFail(0, flag);
                }
            }
        });
    }
}
