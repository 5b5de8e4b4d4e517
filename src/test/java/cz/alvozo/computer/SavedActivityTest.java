/*
 * Follows one article from the reader into Saved and back out. MainActivity opens the fourth
 * topnews article, and the reader's overflow menu saves it. SavedActivity then lists it, opens it
 * with no network and without any app_export request, and removes it with a left swipe that the
 * snackbar's undo reverses. next() pairs each screen with the intent its predecessor started.
 * waitForBody waits for the WebView's loaded HTML, and swipeLeft feeds RecyclerView a timed
 * gesture through the main looper.
 */
package cz.alvozo.computer;

import static cz.alvozo.computer.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;
import app.article.Article;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import stubserver.StubServer;

/** An article saved from its menu is listed in Saved, opens offline, and a swipe removes it until undo. */
@RunWith(RobolectricTestRunner.class)
public class SavedActivityTest {
    /**
     * Text that must appear in the data loaded into the WebView before a page counts as shown,
     * both online and from the saved file.
     */
    private static final String BODY = "Nová generace mobilních procesorů";

    @Test
    public void savedFromMenuListedOpensOfflineSwipedAwayAndUndone() {
        // The test requires 0 from the feed load before any screen is built, so that the topnews
        // list used below is filled.
        assertEquals(0, App.getSyncManager().loadFeed(true));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // topnews: 1001, 1007, 1010, 1002; the last one opens and is saved from the menu.
        ArticleActivity.openArticle(3, App.getSyncManager().getArticleSource().getTopnews(), main);
        // The ViewPager tags each page with its index in the list, so tag 3 is the opened
        // article's page.
        ArticleActivity reader = Robolectric.buildActivity(ArticleActivity.class, next(main, ArticleActivity.class)).setup().get();
        waitForBody(((ViewPager) reader.findViewById(R.id.view_pager)).findViewWithTag(3));
        shadowOf(reader).clickMenuItem(R.id.menu_article_more);
        // menu_save lives in the view opened by menu_article_more, so the two clicks must come in
        // this order.
        reader.findViewById(R.id.menu_save).performClick();

        shadowOf(main).clickMenuItem(R.id.menu_saved);
        SavedActivity saved = Robolectric.buildActivity(SavedActivity.class, next(main, SavedActivity.class)).setup().get();
        RecyclerView list = saved.findViewById(R.id.recycler_view);
        // Saved loads its list asynchronously, so the count is polled rather than read at once.
        waitFor(() -> list.getAdapter().getItemCount() == 1);
        assertEquals("Nové procesory zrychlí notebooky o třetinu", title(list, 0));

        // Without a connection the saved article opens from its file.
        shadowOf((ConnectivityManager) saved.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        StubServer.clearRequests();
        // The saved list holds only this article, so the reader opened from it shows it at index
        // 0, hence tag 0 below.
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.selector).performClick();
        ArticleActivity offline = Robolectric.buildActivity(ArticleActivity.class, next(saved, ArticleActivity.class)).setup().get();
        waitForBody(((ViewPager) offline.findViewById(R.id.view_pager)).findViewWithTag(0));
        // No app_export request after clearing proves that the body came from the saved file and
        // not from the server.
        assertTrue(StubServer.requests().stream().noneMatch(url -> url.contains("/app_export/")));

        // A swipe to the left removes it; the snackbar's undo saves it again.
        Article article = new Article(1002, 1);
        swipeLeft(list, list.findViewHolderForAdapterPosition(0).itemView);
        waitFor(() -> list.getAdapter().getItemCount() == 0);
        assertFalse(App.getSyncManager().isArticleSaved(article));
        saved.findViewById(R.id.snackbar_action).performClick();
        // The undo's re-save is posted, so the looper is idled before the list and the store are
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, list.getAdapter().getItemCount());
        assertTrue(App.getSyncManager().isArticleSaved(article));
    }

    /**
     * Started intents queue up on the activity; this drains them until one names the given class.
     * If the queue runs out, intent becomes null and the loop fails with a NullPointerException.
     */
    private static Intent next(Activity from, Class<?> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        while (!type.getName().equals(intent.getComponent().getClassName()))
            intent = shadowOf(from).getNextStartedActivity();
        return intent;
    }

    private static void waitForBody(View page) {
        WebView web = page.findViewById(R.id.article_webview);
        // getLastLoadDataWithBaseURL stays null until the page is loaded, hence the null check
        // before reading its data.
        waitFor(() -> shadowOf(web).getLastLoadDataWithBaseURL() != null
                && shadowOf(web).getLastLoadDataWithBaseURL().data.contains(BODY));
    }

    private static String title(RecyclerView list, int position) {
        return ((TextView) list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.title)).getText().toString();
    }

    /** A finger drawn from the row's right part to beyond its left edge. */
    private static void swipeLeft(RecyclerView list, View row) {
        long down = SystemClock.uptimeMillis();
        // The gesture runs along the row's vertical middle, so every event lands inside that row.
        float y = row.getTop() + row.getHeight() / 2f;
        float x = row.getWidth() * 0.9f;
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // Ten moves of 9 % of the width each bring the finger from 0.9 to 0 times the width; for a
        // 1000-pixel row that is 900, 810, and so on down to 0.
        for (int i = 1; i <= 10; i++) {
            // Advancing the looper's clock by 10 ms between moves gives the gesture a finite speed
            // and lets RecyclerView's item-touch handling process each step.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x - i * row.getWidth() * 0.09f, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x - row.getWidth() * 0.9f, y, 0));
        // One second of looper time lets the swipe-away animation end and the removal reach the
        // adapter.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }
}
