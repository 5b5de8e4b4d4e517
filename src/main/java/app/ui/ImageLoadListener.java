package app.ui;

import android.widget.ImageView;

import app.article.Article;

/**
 * Called when an article's cell is tapped, with the article and its image view.
 */
public interface ImageLoadListener {

    void onArticleClick(Article article, ImageView imageView);

}
