/*
 * Builds MainActivity under Robolectric against the server's feed and checks the home list row by
 * row, the screens its rows open, the feed kept gzipped in the cache directory, and the
 * no-connection state that clears itself once the network returns. Before each test, PrefsStore is
 * given page index 2 and the server's request log is cleared, so request checks only see that
 * test's calls. start builds the activity and finds its RecyclerView. row scrolls a position into
 * view so its ViewHolder exists, and tap clicks a row's selector and returns the Intent that was
 * started.
 */
package news;

import static cz.alvozo.computer.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;
import app.article.Article;
import app.article.Category;
import app.article2.PrefsStore;
import app.home.cells.PromoBoxHolder;
import cz.alvozo.computer.App;
import cz.alvozo.computer.ArticleActivity;
import cz.alvozo.computer.CategoryActivity;
import cz.alvozo.computer.IssueListActivity;
import cz.alvozo.computer.MainActivity;
import cz.alvozo.computer.R;
import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.GZIPInputStream;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import stubserver.StubServer;

/** The home feed in MainActivity, from the stand-in server's feed, and its error view. */
@RunWith(RobolectricTestRunner.class)
public class HomeFragmentTest {
    /**
     * The feed address the request log is searched for, to tell whether the home feed was fetched.
     */
    private static final String FEED = "https://news.portal.example/app_export/ArticleList.ashx";

    private final Application app = RuntimeEnvironment.getApplication();
    private MainActivity main;
    private RecyclerView recycler;

    @Before
    public void pastIntro() {
        // Runs before each test, so the stored page index is in place before start builds
        // MainActivity.
        PrefsStore.setPageIndex(2, app);
        StubServer.clearRequests();
    }

    @Test
    public void feedShowsStandInRowsAndTapsOpenTheirScreens() throws Exception {
        start();
        // feed.json: promo box, six top news (pair, banner, rows, issue strip), three sections
        waitFor(() -> App.getSyncManager().getArticleSource().getDownloads() != null);
        // The view types are compared as a whole list, so any added, dropped or reordered row
        // fails here; the positions used below (2, 8, 10, 11, 12) index into this list.
        assertEquals(Arrays.asList(1, 3, 5, 2, 100, 2, 2, 2, 6, 101, 8, 4, 2, 2, 2, 8, 4, 2, 2, 2, 102, 8, 4, 2, 2), rowTypes());
        // The section header shows the category name in upper case: this row reads HARDWARE, while
        // the category it opens is named Hardware.
        assertEquals("HARDWARE", ((TextView) row(10).findViewById(R.id.header_title)).getText().toString());
        assertTrue(((ImageView) row(11).findViewById(R.id.image)).getDrawable() != null);
        assertTrue(StubServer.requests().contains("https://img.news.example/foto/1001.png"));
        // Row 8, which opens IssueListActivity below, must lay out four children in its content
        // group.
        assertEquals(4, ((ViewGroup) row(8).findViewById(R.id.content)).getChildCount());

        // the second article of "Hardware" opens at its place in that section
        String title = ((TextView) row(12).findViewById(R.id.title)).getText().toString();
        Intent article = tap(12);
        assertEquals(ArticleActivity.class.getName(), article.getComponent().getClassName());
        ArrayList<Article> articles = article.getParcelableArrayListExtra("arts");
        // The Intent passes the whole article list as arts and the position as aix, and the
        // article at that position must carry the title of the tapped row.
        assertEquals(title, articles.get(article.getIntExtra("aix", -1)).getTitle());
        Intent category = tap(10);
        assertEquals(CategoryActivity.class.getName(), category.getComponent().getClassName());
        assertEquals("Hardware", category.<Category>getParcelableExtra("ctg").getName());
        // Both row 2 and row 8 open IssueListActivity.
        assertEquals(IssueListActivity.class.getName(), tap(2).getComponent().getClassName());
        assertEquals(IssueListActivity.class.getName(), tap(8).getComponent().getClassName());

        // the feed is kept gzipped for the next start
        try (GZIPInputStream in = new GZIPInputStream(new FileInputStream(new File(app.getCacheDir(), "hp")))) {
            assertEquals(6, new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getJSONArray("topnews").length());
        }
    }

    @Test
    public void offlineShowsNoConnectionAndLoadsOnceOnline() throws Exception {
        ShadowConnectivityManager connectivity = shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE));
        // The current network is kept so that it can be restored after the offline phase.
        NetworkInfo online = ((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        // Set to null before start, so MainActivity opens with no connection.
        connectivity.setActiveNetworkInfo(null);
        start();

        TextView text = main.findViewById(R.id.text);
        waitFor(() -> text.getVisibility() == View.VISIBLE);
        assertEquals(app.getString(R.string.error_no_connection), text.getText().toString());
        ImageView icon = main.findViewById(R.id.image);
        assertEquals(View.VISIBLE, icon.getVisibility());
        // getCreatedFromResId shows which drawable resource the icon was loaded from.
        assertEquals(R.drawable.ic_no_internet, shadowOf(icon.getDrawable()).getCreatedFromResId());
        // no retry button for this error: the feed loads by itself once online
        assertEquals(View.GONE, main.findViewById(R.id.button).getVisibility());
        assertEquals(0, recycler.getAdapter().getItemCount());
        // While offline, the feed must not have been requested at all.
        assertTrue(!StubServer.requests().contains(FEED));

        // back online (MainActivity hears it): the feed loads and the error view goes
        connectivity.setActiveNetworkInfo(online);
        // After changing the shadow's network, the test sends CONNECTIVITY_ACTION itself, which is
        // how MainActivity learns of the change.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitFor(() -> recycler.getAdapter().getItemCount() > 0);
        assertTrue(StubServer.requests().contains(FEED));
        assertEquals(View.GONE, main.findViewById(R.id.empty_view).getVisibility());
        // the issue strip's list, empty while offline, is filled too
        waitFor(() -> !App.getSyncManager().getArticleSource().getDownloads().isEmpty());
    }

    /**
     * Builds the promo box in a bare AppCompatActivity with a FrameLayout parent and feeds it a
     * drag followed by idle; the test passes if neither call throws.
     */
    @Test
    public void promoBoxWithoutRefreshLayoutTakesASwipe() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        PromoBoxHolder box = PromoBoxHolder.create(LayoutInflater.from(activity), new FrameLayout(activity));
        box.onPageScrollStateChanged(ViewPager.SCROLL_STATE_DRAGGING);
        box.onPageScrollStateChanged(ViewPager.SCROLL_STATE_IDLE);
    }

    private void start() {
        // Robolectric's setup takes the activity through its lifecycle up to visible, so its views
        // exist when the RecyclerView is looked up.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        recycler = main.findViewById(R.id.recycler_view);
    }

    private List<Integer> rowTypes() {
        List<Integer> types = new ArrayList<>();
        for (int i = 0; i < recycler.getAdapter().getItemCount(); i++)
            types.add(recycler.getAdapter().getItemViewType(i));
        return types;
    }

    /** The row at this position, laid out on the screen. */
    private View row(int position) {
        // findViewHolderForAdapterPosition gives null for rows that are not laid out, so the row
        // is scrolled to and the looper idled first.
        recycler.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idle();
        return recycler.findViewHolderForAdapterPosition(position).itemView;
    }

    private Intent tap(int position) {
        // The click goes to the selector view inside the row, not to the row's root view.
        row(position).findViewById(R.id.selector).performClick();
        // getNextStartedActivity returns and consumes the next Intent started, or null if none was
        // started.
        return shadowOf(main).getNextStartedActivity();
    }
}
