package com.ralsalia.fmradio.service;

import android.app.Notification;
import android.content.Context;

/**
 * The media style of the playing notification.
 */
public class NotificationStyle extends Notification.MediaStyle {

    public NotificationStyle(Context context) {
        super();
    }
}
