package com.bravano.vvportal.broadcast;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.export.PushNotifier;
import com.bravano.vvportal.logs.ErrorLogger;
import com.tencent.android.tpush.XGPushBaseReceiver;
import com.tencent.android.tpush.XGPushTextMessage;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives the push service's text messages and shows each as the push notification
 * (PushNotifier), and the notification's delete action, which clears the stacked pushes and the
 * badge.
 */
public class PushReceiver extends XGPushBaseReceiver {

    public static final String ACTION_NOTIFICATION_DELETE = "com.bravano.vvportal.notification.del";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (ACTION_NOTIFICATION_DELETE.equals(intent.getAction())) {
            MyApplication.instance.clearPushTags();
        } else {
            super.onReceive(context, intent);
        }
    }

    /**
     * The message's title and content go to PushNotifier in its {title, content} form.
     */
    @Override
    public void onTextMessage(Context context, XGPushTextMessage message) {
        try {
            JSONObject json = new JSONObject();
            json.put("title", TextUtils.isEmpty(message.getTitle()) ? "" : message.getTitle());
            json.put("content", TextUtils.isEmpty(message.getContent()) ? "" : message.getContent());
            PushNotifier.showPushFromJson(json.toString());
        } catch (JSONException e) {
            ErrorLogger.log(e);
        }
    }
}
