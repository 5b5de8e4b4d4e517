package app.ui;

import android.widget.ImageView;

import app.article.Article;

/**
 * Callback that puts the given article's image into the given view.
 */
public interface ImageLoadListener {

    void loadInto(Article article, ImageView imageView);

}
