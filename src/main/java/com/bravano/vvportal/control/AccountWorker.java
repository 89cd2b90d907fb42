/*
 * Runs account-related work off the caller's thread on MyApplication.instance.networkExecutor and
 * reports each outcome either as a local broadcast through BroadcastUtil or through a
 * ResultCallback. Personal screens use flags 80 to 83, which broadcastSuccess and broadcastFailure
 * turn into paired success and fail actions. A caller fetches raw JSON with guardedRequest or
 * guardedDownload, then hands it to updateUserData, queryMessages or getServiceStatus for parsing.
 * Activation is a chain: activateAccount calls the server, verifyAndActivate parses the reply and
 * may add the item to the shelf, then signals through the activate broadcasts or through
 * QrScanHelper when a BookInfo came with the request.
 */
package com.bravano.vvportal.control;

import android.content.Intent;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.callback.ApiCallback;
import com.bravano.vvportal.export.AppPrefs;
import com.bravano.vvportal.export.QrScanHelper;
import com.bravano.vvportal.bookshelf.ShelfTasks;
import com.bravano.vvportal.entity.BookInfo;
import com.bravano.vvportal.entity.MessageItem;
import com.bravano.vvportal.logs.ErrorLogger;
import com.bravano.vvportal.api.NetworkApi;
import com.bravano.vvportal.api.ResponseParser;
import com.bravano.vvportal.broadcast.BroadcastUtil;

import java.io.Serializable;
import java.util.ArrayList;

public class AccountWorker {

    /**
     * Does nothing when pushSetting is null. Otherwise it fetches service info for the current
     * member and hands the reply to storeRecord, which parses it in a second executor task. A
     * server error is dropped without any broadcast or log entry.
     */
    public static void loadUserData(final int type, final int id) {
        if (MyApplication.instance.pushSetting != null) {
            final int uId = MyApplication.instance.pushSetting.memberId;
            MyApplication.instance.networkExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        NetworkApi.getServiceInfo(null, MyApplication.instance.pushSetting.memberId, type, id, new ApiCallback() {
                            @Override
                            public void onError() {
                            }

                            @Override
                            public void onSuccess(String res) {
                                // 保存服务商到数据
                                storeRecord(res, type, uId, id);
                            }
                        });
                    } catch (Exception e) {
                        ErrorLogger.log(e);
                    }
                }
            });
        }
    }

    public static void updateUserData(final int flag, final int value, final String json) {
        MyApplication.instance.networkExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Only a parse result of 1 counts as success, and it sends the success action
                    // with no data. Any other value, or an exception, sends the fail action with
                    // error code 0.
                    if (ResponseParser.handleRecordResponse(json, value) == 1) {
                        broadcastSuccess(flag, null);
                    } else {
                        broadcastFailure(0, flag);
                    }
                } catch (Exception e) {
                    ErrorLogger.log(e);
                    broadcastFailure(0, flag);
                }
            }
        });
    }

    /**
     * When NetworkApi reports no network, no task is queued and callback is never called.
     */
    public static void guardedRequest(final boolean allowUseCache, final int flag, final String uniCode, final ResultCallback callback) {
        // 网络可用
        if (NetworkApi.isNetworkAvailable()) {
            MyApplication.instance.networkExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The request goes out only when cache use is not allowed or
                        // isCacheExpired reports expiry. If cached data is still valid, neither
                        // callback method fires, so the caller gets no signal in that case.
                        if (!allowUseCache || NetworkApi.isCacheExpired(9)) {
                            NetworkApi.getSignedList(uniCode, flag, new ApiCallback() {
                                @Override
                                public void onError() {
                                    callback.onError();
                                }

                                @Override
                                public void onSuccess(String res) {
                                    callback.onSuccess(res);
                                }
                            });
                        }
                    } catch (Exception e) {
                        // Any exception while starting the request is reported through
                        // callback.onError and is not logged.
                        callback.onError();
                    }
                }
            });
        }
    }

    public static void submitPersonalInfo(final int flag, final String json) {
        MyApplication.instance.networkExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    ResponseParser.handleUserUpdate(json);
                    // Success carries the boxed Integer 0 as its data. A parse exception sends the
                    // fail action instead.
                    broadcastSuccess(flag, 0);
                } catch (Exception e) {
                    ErrorLogger.log(e);
                    broadcastFailure(0, flag);
                }
            }
        });
    }

    /**
     * Maps flag 80 to the user-info action, 81 and 83 to the two message actions and 82 to the
     * purchase-list action. Any other flag leaves the Intent without an action, but it is still
     * sent. The flag extra lets a receiver tell requests apart.
     */
    public static void broadcastFailure(int errorCode, int flag) {
        Intent intent = new Intent();

        if (flag == 80) {
            intent.setAction("personal_user_info_fail");
        } else if (flag == 81) {
            intent.setAction("personal_message_message_fail");
        } else if (flag == 83) {
            intent.setAction("personal_message_personal_fail");
        } else if (flag == 82) {
            intent.setAction("personal_buy_list_fail");
        }

        intent.putExtra("key_worker_error_code", errorCode);
        intent.putExtra("key_worker_flag", flag);
        BroadcastUtil.sendBroadcast(intent);
    }

    public static void broadcastSuccess(int flag, Object object) {
        Intent intent = new Intent();

        if (flag == 80) {
            intent.setAction("personal_user_info_success");
        } else if (flag == 81) {
            intent.setAction("personal_message_message_success");
        } else if (flag == 83) {
            intent.setAction("personal_message_personal_success");
        } else if (flag == 82) {
            intent.setAction("personal_buy_list_success");
        }

        intent.putExtra("key_worker_flag", flag);
        // The cast needs object to be Serializable or null. A boxed Integer or an ArrayList of
        // MessageItem passes; a non-serializable object throws ClassCastException here.
        intent.putExtra("key_worker_data", (Serializable) object);
        BroadcastUtil.sendBroadcast(intent);
    }

    public static void getServiceStatus(final String json, final int flag) {
        MyApplication.instance.networkExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Same rule as updateUserData: only status 1 is success. Neither service
                    // broadcast carries a code or data.
                    int status = ResponseParser.handleListResponse(json, flag);
                    if (status == 1) {
                        broadcastServiceSuccess();
                    } else {
                        broadcastServiceFail();
                    }
                } catch (Exception e) {
                    ErrorLogger.log(e);
                    broadcastServiceFail();
                }
            }
        });
    }

    /**
     * Parses and stores the service info on the executor. Failures are only logged, so no
     * broadcast tells anyone whether storing worked.
     */
    public static void storeRecord(final String json, final int type, final int userId, final int id) {
        MyApplication.instance.networkExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    ResponseParser.handleServiceInfo(json, id, userId, type);
                } catch (Exception e) {
                    ErrorLogger.log(e);
                }
            }
        });
    }

    /**
     * Starts the activation chain. A server error or exception at this stage always reports
     * through broadcastActivateFail with code 0, even when a book was supplied, because the QR
     * path is only chosen later in verifyAndActivate.
     */
    public static void activateAccount(final String code, final int userId, final int itemId, final int itemType, final int companyId, final String companyIdentifier, final String identifier, final BookInfo book) {
        // 验证激活码接口
        MyApplication.instance.networkExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    NetworkApi.activate(null, code, new ApiCallback() {
                        @Override
                        public void onError() {
                            broadcastActivateFail(0);
                        }

                        @Override
                        public void onSuccess(String res) {
                            verifyAndActivate(res, userId, itemId, itemType, companyId, companyIdentifier, identifier, book);
                        }
                    });
                } catch (Exception e) {
                    ErrorLogger.log(e);
                    broadcastActivateFail(0);
                }
            }
        });
    }

    private static void verifyAndActivate(final String json, final int userId, final int itemId, final int itemType, final int companyId, final String companyIdentifier, final String identifier, final BookInfo book) {
        MyApplication.instance.networkExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // parseFirstStatus returns 1 on success. Any other value is passed unchanged
                    // as the error code to the fail broadcast or to QrScanHelper.
                    int errorCode = ResponseParser.parseFirstStatus(json);

                    // 激活成功
                    if (errorCode == 1) {
                        // The shelf add runs only when userId, itemId and itemType all differ from
                        // -1 and the app type is 3 or 5. For example, itemId -1 skips the shelf
                        // add but success is still reported.
                        if (userId != -1 && itemId != -1 && itemType != -1 && (MyApplication.instance.appInfo.appType == 3 || MyApplication.instance.appInfo.appType == 5)) {
                            ShelfTasks.addToShelfAsync(userId, itemId, itemType, companyId, companyIdentifier, identifier, null);
                        }

                        // With no book, the generic activate_success action is sent. With a book,
                        // QrScanHelper.processQrAsync takes over and no activate broadcast is
                        // sent.
                        if (book == null) {
                            broadcastActivateSuccess();
                        } else {
                            QrScanHelper.processQrAsync(book, true);
                        }

                    } else {
                        // 激活失败
                        if (book == null) {
                            broadcastActivateFail(errorCode);
                        } else {
                            QrScanHelper.sendQrFail(book, errorCode);
                        }
                    }

                } catch (Exception e) {
                    ErrorLogger.log(e);
                    // An exception uses the same split on book, with error code 0.
                    if (book == null) {
                        broadcastActivateFail(0);
                    } else {
                        QrScanHelper.sendQrFail(book, 0);
                    }
                }
            }
        });
    }

    private static void broadcastActivateSuccess() {
        BroadcastUtil.sendBroadcast(new Intent("activate_success"));
    }

    private static void broadcastActivateFail(int errorCode) {
        Intent intent = new Intent("activate_fail");
        // The code travels under bundle_key_api_result, not key_worker_error_code as in
        // broadcastFailure.
        intent.putExtra("bundle_key_api_result", errorCode);
        BroadcastUtil.sendBroadcast(intent);
    }

    private static void broadcastServiceSuccess() {
        Intent intent = new Intent();
        intent.setAction("get_service_success");
        BroadcastUtil.sendBroadcast(intent);
    }

    private static void broadcastServiceFail() {
        Intent intent = new Intent();
        intent.setAction("get_service_fail");
        BroadcastUtil.sendBroadcast(intent);
    }

    /**
     * Flag 83 refreshes stored personal messages and sends success with no data. Flag 81 loads the
     * message list and sends it as the broadcast data. Any other flag sends no broadcast at all,
     * while an exception sends the fail action for the given flag.
     */
    public static void queryMessages(final String json, final int flag, final boolean refresh, final int msgReadTimeUpdate, final int msgTimeUpdate) {
        MyApplication.instance.networkExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // 处理个人消息
                    if (flag == 83) {
                        ResponseParser.refreshMessages(json, refresh, msgReadTimeUpdate, msgTimeUpdate);
                        broadcastSuccess(flag, null);
                    }
                    // 处理用户消息
                    else if (flag == 81) {
                        ArrayList<MessageItem> list = ResponseParser.loadMessages(json, refresh, msgReadTimeUpdate, msgTimeUpdate);
                        broadcastSuccess(flag, list);
                    }
                } catch (Exception e) {
                    ErrorLogger.log(e);
                    broadcastFailure(0, flag);
                }
            }
        });
    }

    /**
     * Mirrors guardedRequest for messages. With no network there is no task and no callback. With
     * allowUseCache true and an unexpired cache there is no request and no callback.
     */
    public static void guardedDownload(final boolean allowUseCache, final int lastMsgTime, final String uniqueCode, final ResultCallback callback) {
        // 网络可用
        if (NetworkApi.isNetworkAvailable()) {
            MyApplication.instance.networkExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        // 缓存不可用或缓存已过期
                        if (!allowUseCache || NetworkApi.isCacheExpired(4)) {
                            // 读取消息发送时间
                            long time = AppPrefs.getMsgTime(lastMsgTime);
                            // The message time that AppPrefs.getMsgTime reads for lastMsgTime is
                            // sent together with lastMsgTime itself.
                            NetworkApi.getMessage(uniqueCode, lastMsgTime, time, new ApiCallback() {
                                @Override
                                public void onError() {
                                    callback.onError();
                                }

                                @Override
                                public void onSuccess(String res) {
                                    callback.onSuccess(res);
                                }
                            });
                        }
                    } catch (Exception e) {
                        callback.onError();
                    }
                }
            });
        }
    }

    /**
     * onSuccess receives the raw response text, which the worker methods above then parse. onError
     * carries no details.
     */
    public interface ResultCallback {
        void onSuccess(String res);

        void onError();
    }
}
