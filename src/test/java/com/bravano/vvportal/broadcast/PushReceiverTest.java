/*
 * Delivers text pushes through XGPushManager and reads the result back from Robolectric's
 * notification manager. A first push shows on its own, with its title and text, and opens the
 * store flagged as started from a notification. A second push replaces it under the same id with a
 * stacked notification whose lines hold both titles. Sending the delete intent empties the stack,
 * so a third push stands alone again.
 */
package com.bravano.vvportal.broadcast;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.bravano.vvportal.AppTest;
import com.bravano.vvportal.activity.BookStoreActivity;
import com.ecnup.aAyu8S3.R;
import com.tencent.android.tpush.XGPushManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowNotificationManager;

/** Job 29: push messages become one stacked notification; deleting it clears the stack. */
public class PushReceiverTest extends AppTest {

    /**
     * Waits until the notification under the app's id carries the expected title. It then asserts
     * that exactly one notification exists, so stacking replaces the entry instead of adding one.
     */
    private Notification pushed(ShadowNotificationManager manager, CharSequence title) throws Exception {
        assertTrue(run(5000, () -> manager.getNotification(R.id.push_notification_id) != null
                && title.equals(manager.getNotification(R.id.push_notification_id).extras.getCharSequence(Notification.EXTRA_TITLE))));
        assertEquals(1, manager.size());
        return manager.getNotification(R.id.push_notification_id);
    }

    @Test
    public void pushesStackIntoOneNotificationThatTheDeleteActionClears() throws Exception {
        launch();
        ShadowNotificationManager manager = shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE));

        XGPushManager.deliverTextMessage(app(), "New book", "Stories of Numbers is out");
        Notification single = pushed(manager, "New book");
        assertEquals("Stories of Numbers is out", single.extras.getCharSequence(Notification.EXTRA_TEXT));
        Intent open = shadowOf(single.contentIntent).getSavedIntent();
        assertEquals(BookStoreActivity.class.getName(), open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("START_FROM_NOTIFICATION", false));

        XGPushManager.deliverTextMessage(app(), "Sale", "Half price today");
        // The stacked notification's text is the newest push's title, and its lines list the
        // titles oldest first.
        Notification stacked = pushed(manager, "您有2条新消息");
        assertEquals("Sale", stacked.extras.getCharSequence(Notification.EXTRA_TEXT));
        assertArrayEquals(new CharSequence[]{"New book", "Sale"}, stacked.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES));

        // Swiping it away sends the delete action: the next push stands alone again.
        stacked.deleteIntent.send();
        // The delete action is handled through the main looper, so 500 ms of run lets the app
        // clear its stack before the next push.
        run(500, () -> false);
        XGPushManager.deliverTextMessage(app(), "Notice", "Service hours changed");
        Notification after = pushed(manager, "Notice");
        assertEquals("Service hours changed", after.extras.getCharSequence(Notification.EXTRA_TEXT));
        // No text lines remain, which shows the earlier stack is not carried into the new
        // notification.
        assertNull(after.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES));
    }
}
