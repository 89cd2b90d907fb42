/*
 * Turns a JSON push payload into a system notification. showPushFromJson parses the payload on the
 * shared cached executor and passes the title and content to showNotification, which first records
 * them in MyApplication's push lists. When those lists hold more than one entry, the notification
 * is built in a stacked inbox style. Every notification is posted under the same fixed id, so each
 * new push replaces the previous tray entry rather than adding one.
 */
package com.bravano.vvportal.export;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.ecnup.aAyu8S3.R;
import com.bravano.vvportal.MyApplication;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Push notification display component.
 * Takes a raw push payload and puts a notification into the system tray.
 */
public final class PushNotifier {

    public static void showPushFromJson(final String jsonContents) {
        // Parsing and building run off the caller's thread; any failure, including malformed JSON,
        // is only printed and no notification appears.
        MyApplication.instance.cachedExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject jsonObject = new JSONObject(jsonContents);

                    // optString returns "" for a missing field, so a payload without a title or
                    // content still produces a notification with empty text.
                    String title = jsonObject.optString("title");
                    String content = jsonObject.optString("content");

                    showNotification(title, content);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private static void showNotification(String title, String content) {
        // The push is recorded before the lists are read below, so the count already includes this
        // notification.
        MyApplication.instance.addPushTag(title, content);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(MyApplication.instance);

        //set pendingIntent
        Intent notifyIntent = new Intent();
        MyApplication.instance.redirectIntent(notifyIntent);
        notifyIntent.putExtra("START_FROM_NOTIFICATION", true);

        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and refreshes its
        // extras on every push.
        PendingIntent pendingIntent = PendingIntent.getActivity(MyApplication.instance, 0, notifyIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        Intent deleteIntent = new Intent("com.bravano.vvportal.notification.del");
        PendingIntent clearPendingIntent = PendingIntent.getBroadcast(MyApplication.instance, 0, deleteIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        ArrayList<String> contents = MyApplication.instance.pushTags;
        ArrayList<String> tags = MyApplication.instance.pushAliases;

        String contentTitle;
        String contentText;

        NotificationCompat.InboxStyle inboxStyle = null;
        // Stacking needs more than one entry in both lists. For example, with three stored
        // contents the title is sts_20011 formatted with 3, the expanded view shows three lines,
        // and the collapsed text is the newest title.
        if (contents != null && 1 < contents.size() && tags != null && 1 < tags.size()) {
            int count = contents.size();

            // 堆叠
            contentTitle = MyApplication.instance.getString(R.string.sts_20011, count);
            contentText = title;

            inboxStyle = new NotificationCompat.InboxStyle();

            inboxStyle.setBigContentTitle(contentTitle);

            for (int i = 0; i < count; i++) {
                inboxStyle.addLine(contents.get(i));
            }
        } else {
            // 无堆叠
            contentTitle = title;
            contentText = content;
        }

        if (inboxStyle != null) {
            builder.setStyle(inboxStyle);
        }

        // Versions before Lollipop use the launcher icon as the small icon; later versions use the
        // dedicated notification icon.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            builder.setSmallIcon(R.mipmap.ic_launcher);
        } else {
            builder.setSmallIcon(R.mipmap.ic_notification);
        }

        Bitmap bitmap = BitmapFactory.decodeResource(MyApplication.instance.getResources(), R.mipmap.ic_launcher);

        builder.setLargeIcon(bitmap);
        android.support.v7.graphics.Palette palette = android.support.v7.graphics.Palette.from(bitmap).generate();
        android.support.v7.graphics.Palette.Swatch btFrom = palette.getMutedSwatch();
        android.support.v7.graphics.Palette.Swatch bsFrom = palette.getVibrantSwatch();
        // The accent color comes from the launcher bitmap: the vibrant swatch is used first, the
        // muted one if that is missing, and no color is set if neither exists.
        if (bsFrom != null) {
            builder.setColor(bsFrom.getRgb());
        } else if (btFrom != null) {
            builder.setColor(btFrom.getRgb());
        }

        // The full-screen intent is attached only when MyApplication reports that badges are
        // unavailable.
        if (!MyApplication.isBadgeAvailable()) {
            builder.setFullScreenIntent(pendingIntent, true);
        }

        builder.setContentTitle(contentTitle)
                .setContentText(contentText)
                .setWhen(System.currentTimeMillis())
                .setAutoCancel(true)
                .setContentIntent(pendingIntent)
                .setDeleteIntent(clearPendingIntent)
                .setDefaults(Notification.DEFAULT_ALL);

        NotificationManager notificationManager = (NotificationManager) MyApplication.instance.getSystemService(Context.NOTIFICATION_SERVICE);

        Notification notification = builder.build();
        // The badge count is the size of pushTags, the same list that drives the stacked view.
        MyApplication.updateBadge(MyApplication.instance.pushTags.size(), notification);

        notificationManager.notify(R.id.push_notification_id, notification);
    }
}
