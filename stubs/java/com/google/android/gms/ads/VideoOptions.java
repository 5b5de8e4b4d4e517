// Stand-in for Google Mobile Ads (com.google.android.gms.ads.VideoOptions): options of native video
// ads. The placeholder ads have no video, so the options are taken and not kept.
package com.google.android.gms.ads;

public final class VideoOptions {

    public static final class Builder {
        public Builder setStartMuted(boolean startMuted) {
            return this;
        }

        public VideoOptions build() {
            return new VideoOptions();
        }
    }
}
