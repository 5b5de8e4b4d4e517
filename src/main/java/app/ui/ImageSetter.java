package app.ui;

import android.widget.ImageView;

import app.article.Article2;

/**
 * Called when a video's cell is tapped, with the video and its thumbnail view.
 */
public interface ImageSetter {

    void onVideoClick(Article2 article, ImageView imageView);

}
