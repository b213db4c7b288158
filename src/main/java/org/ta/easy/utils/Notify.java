/*
 * Collects a title, a text, an optional sound and an optional screen to open, then posts them as
 * one notification under an id that defaults to StatusObserver.FOREGROUND_SERVICE. On Android O
 * and later the constructor first creates the channel that these notifications are posted on. show
 * and update both go through post, which makes the notification the service's foreground one when
 * a service is given and otherwise posts it through the notification manager. cancel removes
 * whatever is posted under the current id, so addNotifyId has to come before show for cancel to
 * reach the same notification.
 */
package org.ta.easy.utils;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.StringRes;
import android.support.v4.app.NotificationCompat;

import org.ta.easy.R;
import org.ta.easy.activity.dialog.PushMessage;
import org.ta.easy.instances.Message;
import org.ta.easy.service.StatusObserver;

/**
 * Builds and posts one notification on the app's channel. Built with a service, it is that
 * service's foreground notification (id StatusObserver.FOREGROUND_SERVICE).
 */
public class Notify extends ContextWrapper {

    private static final String CHANNEL_ID = "org.ta.easy.notify";

    private Service mService;
    private int mNotifyId;
    private String mTitle = "";
    private String mText = "";
    private Uri mSound;
    private Intent mContentIntent;

    public Notify(Context ctx) {
        this(ctx, null);
    }

    public Notify(Context ctx, Service service) {
        super(ctx);
        mService = service;
        mNotifyId = StatusObserver.FOREGROUND_SERVICE;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT);
            getManager().createNotificationChannel(channel);
        }
    }

    public Notify addContent(@StringRes int title, @StringRes int text) {
        mTitle = getString(title);
        mText = getString(text);
        return this;
    }

    /**
     * A push message: its title and text, its sound when it names one, and the screen it opens
     * (with the message in the extras), when it has one.
     */
    public Notify addContent(Message message) {
        mTitle = message.getTitle();
        mText = message.getMessage();
        mSound = message.hasSound() ? message.getSound(this) : null;
        mContentIntent = message.getNotificationIntent(this);
        if (mContentIntent != null)
            mContentIntent.putExtra(PushMessage.BUNDLE_MESSAGE_KEY, message);
        return this;
    }

    /**
     * Posting again under the same id replaces the earlier notification instead of adding another.
     */
    public Notify addNotifyId(int id) {
        mNotifyId = id;
        return this;
    }

    public void show() {
        post();
    }

    /**
     * Posts again, now opening contentIntent when tapped.
     */
    public void update(Intent contentIntent) {
        mContentIntent = contentIntent;
        post();
    }

    public void cancel() {
        getManager().cancel(mNotifyId);
    }

    /**
     * With a service the notification is ongoing, alerts only on its first post so later updates
     * stay silent, and is not dismissed by a tap; without a service a tap dismisses it.
     */
    private void post() {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_dialog_info)
                .setContentTitle(mTitle)
                .setContentText(mText)
                .setAutoCancel(mService == null)
                .setOngoing(mService != null)
                .setOnlyAlertOnce(mService != null);
        if (mSound != null)
            builder.setSound(mSound);
        if (mContentIntent != null) {
            int flags = PendingIntent.FLAG_UPDATE_CURRENT;
            // FLAG_IMMUTABLE exists only from API 23, so older versions get FLAG_UPDATE_CURRENT
            // alone.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                flags |= PendingIntent.FLAG_IMMUTABLE;
            // The request code is the notification id, so notifications under different ids keep
            // separate pending intents, while FLAG_UPDATE_CURRENT makes a repost under the same id
            // replace the old extras.
            builder.setContentIntent(PendingIntent.getActivity(this, mNotifyId, mContentIntent, flags));
        }

        if (mService != null) {
            mService.startForeground(mNotifyId, builder.build());
        } else {
            getManager().notify(mNotifyId, builder.build());
        }
    }

    private NotificationManager getManager() {
        return (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    }
}
