// Stand-in for the XG push SDK (com.tencent.android.tpush): registering is plain and no message
// arrives from outside; only a test's own call (XGPushManager.deliverTextMessage) delivers one, to
// the app's receiver (a subclass of XGPushBaseReceiver) as the SDK would.
package com.tencent.android.tpush;

import android.content.Context;
import android.content.Intent;

public final class XGPushManager {

    private XGPushManager() {
    }

    /** Binds the device to the account; there is no push service to tell. */
    public static void registerPush(Context context, String account) {
    }

    /**
     * For tests only: delivers a text (pass-through) message to the app's push receiver, which
     * gets it in XGPushBaseReceiver.onTextMessage.
     */
    public static void deliverTextMessage(Context context, String title, String content) {
        Intent intent = new Intent(XGPushBaseReceiver.ACTION_PUSH_MESSAGE);
        intent.setPackage(context.getPackageName());
        intent.putExtra(XGPushBaseReceiver.EXTRA_TITLE, title);
        intent.putExtra(XGPushBaseReceiver.EXTRA_CONTENT, content);
        context.sendBroadcast(intent);
    }
}
