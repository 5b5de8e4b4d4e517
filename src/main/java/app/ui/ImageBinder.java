package app.ui;

import android.widget.ImageView;

import app.article.Article;

/**
 * Callback that binds the given article's image into the given view.
 */
public interface ImageBinder {

    void bindInto(Article article, ImageView imageView);

}
