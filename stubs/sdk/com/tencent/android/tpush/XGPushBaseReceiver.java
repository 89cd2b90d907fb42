// Stand-in for the XG push SDK (com.tencent.android.tpush): registering is plain and no message
// arrives from outside; only a test's own call (XGPushManager.deliverTextMessage) delivers one, to
// the app's receiver (a subclass of XGPushBaseReceiver) as the SDK would.
package com.tencent.android.tpush;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * The base of the app's push receiver. The receiver is declared in the manifest with an intent
 * filter for ACTION_PUSH_MESSAGE; each text message reaches onTextMessage.
 */
public abstract class XGPushBaseReceiver extends BroadcastReceiver {

    public static final String ACTION_PUSH_MESSAGE = "com.tencent.android.tpush.action.PUSH_MESSAGE";
    static final String EXTRA_TITLE = "title";
    static final String EXTRA_CONTENT = "content";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (ACTION_PUSH_MESSAGE.equals(intent.getAction())) {
            onTextMessage(context, new XGPushTextMessage(intent.getStringExtra(EXTRA_TITLE),
                    intent.getStringExtra(EXTRA_CONTENT)));
        }
    }

    /** A text (pass-through) message has arrived. */
    public abstract void onTextMessage(Context context, XGPushTextMessage message);
}
