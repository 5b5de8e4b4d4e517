package cz.alvozo.computer;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.widget.FrameLayout;

import androidx.appcompat.app.ActionBar;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import cz.dornetix.tools.AsyncTask;
import cz.alvozo.computer.ui.ArticleLock;
import cz.alvozo.computer.ui.ArticleMenu;
import cz.alvozo.computer.ui.ArticlePageView;

import java.util.ArrayList;

import app.article.Article;
import app.article.Article2;
import app.article.Gallery;
import app.article2.Analytics;
import app.article2.AppActions;
import app.article2.ArticleManager;
import app.article2.PrefsStore;
import app.article2.SubscriptionManager;
import app.ui.VideoUrlTask;

/**
 * Reads articles: one ArticlePageView per article of the list it was opened with, swiped through
 * in a pager. The toolbar's button opens ArticleMenu (text size, save, share) over the page.
 */
public class ArticleActivity extends BaseEdgeActivity
        implements ArticlePageView.ArticleListener, ArticleLock.PurchaseListener, ArticleMenu.MenuListener, ViewPager.OnPageChangeListener {
    private static final String EXTRA_ARTICLES = "arts";
    private static final String EXTRA_INDEX = "aix";

    private View toolbar;
    private ViewPager viewPager;
    private ArticleMenu articleMenu;
    private FrameLayout fullscreenPanel;
    private ArrayList<Article> articles;
    /**
     * The pages the pager holds now; the tag of each is its position.
     */
    private final ArrayList<ArticlePageView> pages = new ArrayList<>();
    private final WebChromeClient chromeClient = new FullscreenChromeClient();
    private View customView;
    private WebChromeClient.CustomViewCallback customViewCallback;

    /**
     * Opens the list at index; the other articles are a swipe away.
     */
    public static void openArticle(int index, ArrayList<Article> articles, Activity activity) {
        Intent intent = new Intent(activity, ArticleActivity.class);
        intent.putParcelableArrayListExtra(EXTRA_ARTICLES, articles);
        intent.putExtra(EXTRA_INDEX, index);
        activity.startActivity(intent);
    }

    public static void openSingleArticle(Article article, Activity activity) {
        ArrayList<Article> articles = new ArrayList<>();
        articles.add(article);
        openArticle(0, articles, activity);
    }

    private Article getCurrentArticle() {
        return articles.get(viewPager.getCurrentItem());
    }

    /**
     * ArticlePageView has five text sizes, 0 to 4.
     */
    private void setFontMode(int mode) {
        if (mode < 0 || mode > 4)
            return;

        PrefsStore.setFontSize(mode, this);
        for (ArticlePageView page : pages)
            page.setTextSize(mode);
        articleMenu.setFontSize(mode);
    }

    private void toggleMenu() {
        if (articleMenu.isMenuVisible()) {
            articleMenu.hide();
        } else if (articleMenu.getVisibility() != View.VISIBLE) {
            // The menu hangs below the toolbar at the right edge.
            articleMenu.setMenuMargins((int) getResources().getDimension(R.dimen.article_menu_margin), toolbar.getBottom());
            articleMenu.setArticleSaved(App.getSyncManager().isArticleSaved(getCurrentArticle()));
            articleMenu.setFontSize(PrefsStore.getFontSize(this));
            articleMenu.show();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        articles = getIntent().getParcelableArrayListExtra(EXTRA_ARTICLES);
        if (articles == null || articles.isEmpty()) {
            finish();
            return;
        }

        setContentView(R.layout.activity_article);
        toolbar = findViewById(R.id.toolbar);
        viewPager = findViewById(R.id.view_pager);
        articleMenu = findViewById(R.id.article_menu);
        fullscreenPanel = findViewById(R.id.fullscreen_panel);
        setupEdgeToEdge(findViewById(R.id.activity_article));

        setSupportActionBar(findViewById(R.id.toolbar));
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setDisplayShowTitleEnabled(false);
        }

        articleMenu.setupViews();
        articleMenu.setListener(this);

        viewPager.setAdapter(new ArticlePagerAdapter());
        viewPager.addOnPageChangeListener(this);
        // After a recreation the pager puts back the page it showed.
        viewPager.setCurrentItem(getIntent().getIntExtra(EXTRA_INDEX, 0));
    }

    @Override
    protected void onResume() {
        super.onResume();
        for (ArticlePageView page : pages)
            page.onResume();
        Analytics.logScreenView("Article", this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        for (ArticlePageView page : pages)
            page.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        for (ArticlePageView page : pages)
            page.destroy();
        pages.clear();
    }

    @Override
    protected void applyInsets(int top, int bottom) {
        super.applyInsets(top, bottom);
        // The toolbar and the pages stay below the status bar; a page pads its own end.
        View content = findViewById(R.id.article_content);
        content.setPadding(0, top, 0, 0);
    }

    @Override
    public void onBackPressed() {
        if (customView != null)
            chromeClient.onHideCustomView();
        else if (articleMenu.getVisibility() == View.VISIBLE)
            articleMenu.hide();
        else
            super.onBackPressed();
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.article, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_article_more) {
            toggleMenu();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    //--- ViewPager.OnPageChangeListener ---------------------------------------------------------

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    /**
     * Only the page in front counts as seen.
     */
    @Override
    public void onPageSelected(int position) {
        for (ArticlePageView page : pages)
            page.setVisible((int) page.getTag() == position);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    //--- ArticlePageView.ArticleListener --------------------------------------------------------

    @Override
    public void openPhotoGallery(Gallery gallery, int selected) {
        PhotoGalleryActivity.launchFromArticle(gallery, selected, getCurrentArticle().getArticleId(), this);
    }

    @Override
    public void openArticle(Article article) {
        openSingleArticle(article, this);
    }

    /**
     * Links of the article body: "cnc-article:ID" opens a related article, "cnc-video:KEY" plays
     * one of the article's videos, and any other address opens outside the page.
     */
    @Override
    public boolean shouldOpenUrl(String url) {
        Article article = getCurrentArticle();
        if (url.startsWith("cnc-article:")) {
            Article related = article.findRelated(url.substring("cnc-article:".length()));
            if (related != null)
                openSingleArticle(related, this);
        } else if (url.startsWith("cnc-video:")) {
            Article2 video = article.findVideoByKey(url.substring("cnc-video:".length()));
            if (video != null)
                playVideo(video);
        } else if (url.startsWith("youtube:")) {
            AppActions.openUrl("https://www.youtube.com/watch?v=" + url.substring("youtube:".length()), this);
        } else {
            AppActions.openUrl(url, this);
        }
        return true;
    }

    @Override
    public void openRelatedArticle(int position, ArrayList<Article> relatedArticles) {
        openArticle(position, relatedArticles, this);
    }

    /**
     * A paid video needs an active subscription, and the purchase screen opens without one. A
     * video without addresses gets them from the server first.
     */
    @Override
    public void playVideo(Article2 video) {
        String articleId = getCurrentArticle().getIdString();
        if (video.isPaid() && !SubscriptionManager.isPremiumActive(this))
            PurchaseActivity.start(this);
        else if (video.hasVideos())
            VideoPlayerActivity.startWithTag(video, articleId, this);
        else
            new VideoUrlTask(video, articleId, this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    //--- ArticleLock.PurchaseListener -----------------------------------------------------------

    @Override
    public void onPurchaseRequested() {
        PurchaseActivity.start(this);
    }

    @Override
    public void onLoginRequested() {
        SubscriptionManager.openLogin(this);
    }

    //--- ArticleMenu.MenuListener ---------------------------------------------------------------

    @Override
    public void onIncreaseFont() {
        setFontMode(PrefsStore.getFontSize(this) + 1);
    }

    @Override
    public void onDecreaseFont() {
        setFontMode(PrefsStore.getFontSize(this) - 1);
    }

    /**
     * Saves the article, or returns a saved one to the cache. An article that has not loaded yet
     * has nothing to save, and the menu keeps showing it unsaved.
     */
    @Override
    public void onSave() {
        Article article = getCurrentArticle();
        ArticleManager manager = App.getSyncManager();
        boolean wasSaved = manager.isArticleSaved(article);
        if (wasSaved)
            manager.moveToCache(article, this);
        else
            manager.moveToSaved(article, this);

        boolean saved = manager.isArticleSaved(article);
        articleMenu.setArticleSaved(saved);
        if (saved != wasSaved) {
            Bundle params = Analytics.articleBundle(article);
            params.putString("screen", "detail");
            Analytics.logEvent(saved ? "article_save" : "article_remove", params);
        }
    }

    /**
     * Shares the article's web address, known once the article has loaded, or else its title.
     */
    @Override
    public void onShare() {
        Article article = getCurrentArticle();
        String url = article.getWebUrl();
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, article.getTitle());
        intent.putExtra(Intent.EXTRA_TEXT, TextUtils.isEmpty(url) ? article.getTitle() : url);
        startActivity(Intent.createChooser(intent, getString(R.string.article_share_title)));
        articleMenu.hide();
    }

    //--- Pages ----------------------------------------------------------------------------------

    private class ArticlePagerAdapter extends PagerAdapter {

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            ArticlePageView page = (ArticlePageView) LayoutInflater.from(container.getContext()).inflate(R.layout.article_page, container, false);
            page.init(chromeClient, ArticleActivity.this, ArticleActivity.this);
            page.setTag(position);
            page.setArticle(position, articles);
            page.setVisible(position == viewPager.getCurrentItem());
            container.addView(page);
            pages.add(page);
            return page;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            ArticlePageView page = (ArticlePageView) object;
            page.destroy();
            pages.remove(page);
            container.removeView(page);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public int getCount() {
            return articles.size();
        }
    }

    /**
     * Plays a video of the article body full screen, over everything else, until the page ends
     * it or back is pressed.
     */
    private class FullscreenChromeClient extends WebChromeClient {

        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
            if (customView != null) {
                callback.onCustomViewHidden();
                return;
            }
            customView = view;
            customViewCallback = callback;
            fullscreenPanel.addView(view, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            fullscreenPanel.setVisibility(View.VISIBLE);
        }

        @Override
        public void onHideCustomView() {
            if (customView == null)
                return;
            fullscreenPanel.removeView(customView);
            fullscreenPanel.setVisibility(View.GONE);
            customViewCallback.onCustomViewHidden();
            customView = null;
            customViewCallback = null;
        }
    }
}
