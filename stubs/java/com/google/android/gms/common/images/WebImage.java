// Stand-in for Cast (com.google.android.gms.common.images.WebImage): an image's URL for a Cast
// device. Nothing here casts, so the URL is not kept.
package com.google.android.gms.common.images;

import android.net.Uri;

public final class WebImage {

    public WebImage(Uri url) {
    }
}
