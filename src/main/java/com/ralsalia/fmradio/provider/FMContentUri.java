package com.ralsalia.fmradio.provider;

import android.net.Uri;

/**
 * Addresses of FMProvider's tables. Channels store frequence in MHz; the status row stores it in
 * kHz.
 */
public class FMContentUri {

    public static final String AUTHORITY = "com.ralsalia.fmradio.provider";

    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/channels");

    public static final Uri STATUS_URI = Uri.parse("content://" + AUTHORITY + "/status");

    public static final String[] PROJECTION = new String[] {
            "_id", "frequence", "channelName", "channelImage"
    };

    public static final String DEFAULT_SORT_ORDER = "_id ASC";
}
