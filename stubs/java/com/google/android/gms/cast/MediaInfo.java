// Stand-in for Cast (com.google.android.gms.cast.MediaInfo): what would be sent to a Cast device.
// Nothing here casts, so what it is built with is not kept.
package com.google.android.gms.cast;

public final class MediaInfo {
    public static final int STREAM_TYPE_BUFFERED = 1;

    public static final class Builder {

        public Builder(String contentId) {
        }

        public Builder setStreamType(int streamType) {
            return this;
        }

        public Builder setContentType(String contentType) {
            return this;
        }

        public Builder setMetadata(MediaMetadata metadata) {
            return this;
        }

        public MediaInfo build() {
            return new MediaInfo();
        }
    }
}
