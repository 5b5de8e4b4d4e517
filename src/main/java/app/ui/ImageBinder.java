package app.ui;

import android.widget.ImageView;

import app.article.Article;

/**
 * Called when an article of the promo box is tapped, with the article and its image view.
 */
public interface ImageBinder {

    void onPromoArticleClick(Article article, ImageView imageView);

}
