// Stand-in for Cast (com.google.android.gms.cast.MediaMetadata): a media item's title, subtitle and
// images for a Cast device. Nothing here casts, so they are not kept.
package com.google.android.gms.cast;

import com.google.android.gms.common.images.WebImage;

public final class MediaMetadata {
    public static final int MEDIA_TYPE_MOVIE = 1;
    public static final String KEY_TITLE = "com.google.android.gms.cast.metadata.TITLE";
    public static final String KEY_SUBTITLE = "com.google.android.gms.cast.metadata.SUBTITLE";

    public MediaMetadata(int mediaType) {
    }

    public void putString(String key, String value) {
    }

    public void addImage(WebImage image) {
    }
}
