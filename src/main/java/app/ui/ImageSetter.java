package app.ui;

import android.widget.ImageView;

import app.article.Article2;

/**
 * Callback that shows the given article's image in the given view.
 */
public interface ImageSetter {

    void showInto(Article2 article, ImageView imageView);

}
