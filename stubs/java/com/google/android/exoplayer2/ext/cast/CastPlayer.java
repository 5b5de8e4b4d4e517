// Stand-in for ExoPlayer's Cast extension (com.google.android.exoplayer2.ext.cast.CastPlayer). The
// app only declares a field of this type and never makes one, so it has no members.
package com.google.android.exoplayer2.ext.cast;

public final class CastPlayer {
    /**
     * The constructor is private, unlike ExoPlayer's CastPlayer, which is built from a
     * CastContext.
     */
    private CastPlayer() {
    }
}
