/*
 * Opens articles the way the home feed does and checks what ArticleActivity shows. The tests cover
 * the header, a rewritten body, the related rows, swiping, the font and save menu, the premium
 * lock's buttons, and the error text when offline. openFromFeed loads the feed and builds the
 * activity from the Intent that MainActivity started. finishPage waits for the body HTML and then
 * ends the page load by hand, because the later rows and settings depend on it.
 */
package cz.alvozo.computer;

import static cz.alvozo.computer.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;
import app.article.Article;
import app.article2.PrefsStore;
import cz.alvozo.computer.ui.ArticlePageView;
import cz.dornetix.login.LoginActivity;
import java.util.ArrayList;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

/** An article of the feed opens in ArticleActivity, loaded from the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ArticleActivityTest {

    @Test
    public void articleShowsHeaderBodyRelatedSwipesAndMenuWorks() {
        // Opens index 1 of the top news list, so the page tagged 1 is the one on screen.
        ArticleActivity activity = openFromFeed(false, 1);
        ViewPager pager = activity.findViewById(R.id.view_pager);
        // topnews: 1001, 1007, 1010, 1002; the second one opens.
        ArticlePageView page = pager.findViewWithTag(1);
        WebView web = finishPage(page, "Linux je rychlý sám o sobě");
        assertEquals("Deset tipů pro rychlejší Linux", text(page, R.id.title));
        assertEquals("Martin Svoboda", text(page, R.id.author));
        assertEquals("Drobná nastavení, která zrychlí start systému i každodenní práci.", text(page, R.id.perex));
        // The body's [cnc-article:1002] is built as a link to the article that Article.ashx names.
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("<a href=\"cnc-article:1002\""));
        // An embedded YouTube video's link opens its watch address.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "youtube:dQw4w9WgXcQ"));
        // The handled link starts an activity whose data is the watch address built from the video
        // id.
        assertEquals("https://www.youtube.com/watch?v=dQw4w9WgXcQ", shadowOf(activity).getNextStartedActivity().getDataString());
        // Related rows: the other articles of the list, under their header.
        RecyclerView list = page.findViewById(R.id.recycler_view);
        // The first row of view type 22 is the header; the related articles follow it.
        int header = indexOfType(list, 22);
        assertTrue(header > 0);
        // Scrolling and idling make RecyclerView bind the row, otherwise
        // findViewHolderForAdapterPosition would return null.
        list.scrollToPosition(header + 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Test: pět tichých skříní do tří tisíc korun",
                text(list.findViewHolderForAdapterPosition(header + 1).itemView, R.id.title));

        // A swipe brings the next article.
        pager.setCurrentItem(2);
        shadowOf(Looper.getMainLooper()).idle();
        ArticlePageView next = pager.findViewWithTag(2);
        WebView nextWeb = finishPage(next, "České studio přichází se strategií");
        assertEquals("Recenze: strategická hra z českého studia", text(next, R.id.title));

        // The menu: a larger font, then save.
        shadowOf(activity).clickMenuItem(R.id.menu_article_more);
        int zoom = nextWeb.getSettings().getTextZoom();
        activity.findViewById(R.id.menu_size_plus).performClick();
        // One press of plus stores font size 3 in PrefsStore and raises the text zoom of the page
        // now shown.
        assertEquals(3, PrefsStore.getFontSize(activity));
        assertTrue(nextWeb.getSettings().getTextZoom() > zoom);
        activity.findViewById(R.id.menu_save).performClick();
        assertEquals(activity.getString(R.string.saved), text(activity.findViewById(R.id.article_menu), R.id.menu_save_label));
        // The saved article is checked by id 1010, the article on pager position 2.
        Article shown = new Article(1010, 1);
        assertTrue(App.getSyncManager().isArticleSaved(shown));
    }

    @Test
    public void premiumArticleShowsLockWhoseButtonsOpenPurchaseAndLogin() {
        // promobox: 1003 (premium), 1005; the billing stand-in has no purchase.
        ArticleActivity activity = openFromFeed(true, 0);
        // Index 0 of the promo box opens at pager position 0.
        ArticlePageView page = ((ViewPager) activity.findViewById(R.id.view_pager)).findViewWithTag(0);
        finishPage(page, "Monitor je součást počítače");
        RecyclerView list = page.findViewById(R.id.recycler_view);
        // View type 23 marks the lock row; it must exist past the first row.
        int lock = indexOfType(list, 23);
        assertTrue(lock > 0);
        list.scrollToPosition(lock);
        shadowOf(Looper.getMainLooper()).idle();
        View box = list.findViewHolderForAdapterPosition(lock).itemView;

        box.findViewById(R.id.lock_button).performClick();
        // Each button starts exactly one activity, so the next started Intent belongs to that
        // button.
        Intent purchase = shadowOf(activity).getNextStartedActivity();
        assertEquals(PurchaseActivity.class.getName(), purchase.getComponent().getClassName());
        box.findViewById(R.id.button_login).performClick();
        Intent login = shadowOf(activity).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
    }

    @Test
    public void failedLoadShowsErrorInBody() {
        // Offline, an article that was never stored has nothing to show but the error text.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // With no active network, the article can come only from storage, and 1004 was never
        // stored.
        shadowOf((ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        ArticleActivity.openSingleArticle(new Article(1004, 1), main);
        Intent intent = shadowOf(main).getNextStartedActivity();
        // openSingleArticle may start other activities first, so Intents are skipped until the
        // ArticleActivity one.
        while (!ArticleActivity.class.getName().equals(intent.getComponent().getClassName()))
            intent = shadowOf(main).getNextStartedActivity();
        ArticleActivity activity = Robolectric.buildActivity(ArticleActivity.class, intent).setup().get();
        finishPage(((ViewPager) activity.findViewById(R.id.view_pager)).findViewWithTag(0),
                activity.getString(R.string.article_data_error));
    }

    /** Opens the article at index of the feed's promo box or top news, as the home feed does. */
    private static ArticleActivity openFromFeed(boolean promobox, int index) {
        // The activity reads its list from the loaded feed, so the feed must be loaded before the
        // list is taken.
        assertEquals(0, App.getSyncManager().loadFeed(true));
        ArrayList<Article> articles = promobox
                ? App.getSyncManager().getArticleSource().getPromobox()
                : App.getSyncManager().getArticleSource().getTopnews();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ArticleActivity.openArticle(index, articles, main);
        // MainActivity may start other screens at setup, so the loop skips them to reach the
        // article's Intent.
        Intent intent = shadowOf(main).getNextStartedActivity();
        while (!ArticleActivity.class.getName().equals(intent.getComponent().getClassName()))
            intent = shadowOf(main).getNextStartedActivity();
        return Robolectric.buildActivity(ArticleActivity.class, intent).setup().get();
    }

    /** Waits for the page's body to load, then ends the web page's load as the WebView does. */
    private static WebView finishPage(ArticlePageView page, String bodyText) {
        WebView web = page.findViewById(R.id.article_webview);
        // Polls until the last HTML loaded into the WebView contains bodyText, since the body
        // loads in the background.
        waitFor(() -> {
            ShadowWebView.LoadDataWithBaseURL data = shadowOf(web).getLastLoadDataWithBaseURL();
            return data != null && data.data.contains(bodyText);
        });
        // The page's later rows and settings wait for this call, which Robolectric never makes by
        // itself.
        shadowOf(web).getWebViewClient().onPageFinished(web, "https://www.portal.example/");
        shadowOf(Looper.getMainLooper()).idle();
        return web;
    }

    /**
     * Returns the first adapter position with the given view type, or -1 when the list has none.
     */
    private static int indexOfType(RecyclerView list, int type) {
        for (int i = 0; i < list.getAdapter().getItemCount(); i++)
            if (list.getAdapter().getItemViewType(i) == type)
                return i;
        return -1;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
