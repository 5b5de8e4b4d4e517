/*
 * Opens the Hardware category from the home feed's section handler and checks CategoryActivity's
 * paging against StubServer. The first page holds three articles plus a load-more row, and binding
 * that row fetches the next page. The tests also check that a tap passes the loaded articles to
 * ArticleActivity, and that recreating the screen restores both pages without asking for them
 * again.
 */
package cz.alvozo.computer;

import static cz.alvozo.computer.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import app.article.Category;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import stubserver.StubServer;

/** A section of the feed opens its category, which lists the stand-in's articles page by page. */
@RunWith(RobolectricTestRunner.class)
public class CategoryActivityTest {
    private static final String PAGE = "https://news.portal.example/app_export/ArticleList.ashx?cat=1";

    /** The section header hands MainActivity the feed's category, as the home feed does. */
    private static Intent hardware() {
        // onSectionSelected reads the loaded feed, so the feed is loaded first.
        assertEquals(0, App.getSyncManager().loadFeed(true));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Section 1 is the one expected to hold Hardware, as the assertion below checks.
        main.onSectionSelected(1);
        Intent intent = shadowOf(main).getNextStartedActivity();
        // Intents of other screens started by MainActivity are skipped; the null check stops the
        // loop when the queue runs out.
        while (intent != null && !CategoryActivity.class.getName().equals(intent.getComponent().getClassName()))
            intent = shadowOf(main).getNextStartedActivity();
        assertEquals("Hardware", ((Category) intent.getParcelableExtra("ctg")).getName());
        return intent;
    }

    @Test
    public void listsCategoryAndAppendsNextPageAtLoadMoreRow() {
        Intent intent = hardware();
        // Cleared after hardware() so the request checks see only this screen's calls.
        StubServer.clearRequests();
        CategoryActivity activity = Robolectric.buildActivity(CategoryActivity.class, intent).setup().get();
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        // The first page holds three articles and the load-more row; the row is in view at once,
        // so page 2 follows and its two articles go before the row.
        waitFor(() -> StubServer.requests().contains(PAGE + "&page=2") && list.getAdapter().getItemCount() == 6);
        assertTrue(StubServer.requests().contains(PAGE));
        // The load-more row stays last, at position 5, with view type 1001.
        assertEquals(1001, list.getAdapter().getItemViewType(5));
        list.scrollToPosition(4);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Jak vybrat monitor pro práci i hry", titleAt(list, 2));
        assertEquals("Video: skládáme herní počítač", titleAt(list, 4));

        // A tap opens the category's articles in ArticleActivity at the one tapped.
        list.findViewHolderForAdapterPosition(4).itemView.findViewById(R.id.selector).performClick();
        Intent article = shadowOf(activity).getNextStartedActivity();
        assertEquals(ArticleActivity.class.getName(), article.getComponent().getClassName());
        // aix is the tapped position, 4, and arts holds the five articles without the load-more
        // row, so ArticleActivity can page across all of them.
        assertEquals(4, article.getIntExtra("aix", -1));
        assertEquals(5, article.getParcelableArrayListExtra("arts").size());
    }

    @Test
    public void recreatedScreenKeepsItsArticlesAndPageCount() {
        ActivityController<CategoryActivity> controller = Robolectric.buildActivity(CategoryActivity.class, hardware()).setup();
        waitFor(() -> ((RecyclerView) controller.get().findViewById(R.id.recycler_view)).getAdapter().getItemCount() == 6);

        // Rotated within ten minutes: the two pages come back from the saved state, with no
        // reload, and the load-more row asks for page 3 (past the end, so the row goes).
        StubServer.clearRequests();
        // recreate destroys the activity and builds a new one, passing along its saved state.
        controller.recreate();
        RecyclerView list = controller.get().findViewById(R.id.recycler_view);
        waitFor(() -> list.getAdapter().getItemCount() == 6);
        list.scrollToPosition(5);
        // Page 3 is past the end, so the load-more row is removed and the count drops from 6 to 5.
        waitFor(() -> StubServer.requests().contains(PAGE + "&page=3") && list.getAdapter().getItemCount() == 5);
        // Neither page 1 nor page 2 was requested again, so both came from the saved state.
        assertFalse(StubServer.requests().contains(PAGE));
        assertFalse(StubServer.requests().contains(PAGE + "&page=2"));
        assertEquals("Jak vybrat monitor pro práci i hry", titleAt(list, 2));
    }

    private static String titleAt(RecyclerView list, int position) {
        TextView title = list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.title);
        return title.getText().toString();
    }
}
