// Stand-in for the XG push SDK (com.tencent.android.tpush): registering is plain and no message
// arrives from outside; only a test's own call (XGPushManager.deliverTextMessage) delivers one, to
// the app's receiver (a subclass of XGPushBaseReceiver) as the SDK would.
package com.tencent.android.tpush;

/** A text (pass-through) push message: title and content. */
public class XGPushTextMessage {
    private final String title;
    private final String content;

    XGPushTextMessage(String title, String content) {
        this.title = title;
        this.content = content;
    }

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }
}
