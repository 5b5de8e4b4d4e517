/*
 * Tests the printed issues: IssueListActivity's paged list, its filter and pull to refresh,
 * opening an issue with or without a subscription, ArchiveDownloader's download and delete, and
 * IssueActivity's paging in portrait and landscape with the last page kept. Issue data comes from
 * SyncManager fetching from StubServer; premium access comes from a test purchase handed to a
 * billing manager that is replaced before each test and cleared after. Helpers build the list from
 * the intent a host activity started, download an issue directly with ArchiveDownloader and make
 * the reader intent as the list would, so the reader tests skip the list screen.
 */
package cz.alvozo.computer;

import static cz.alvozo.computer.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;
import app.article.DownloadTask;
import app.article2.ArchiveDownloader;
import app.article2.SubscriptionManager;
import com.github.chrisbanes.photoview.PhotoView;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import cz.dornetix.billing.BillingManager;
import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The printed issues' list, their download and delete, and reading a downloaded one. */
@RunWith(RobolectricTestRunner.class)
public class PrintedIssuesTest {

    @Before
    public void newBillingManager() throws Exception {
        // A new billing manager per test, so premium state from one test never opens issues in the
        // next.
        TestSupport.dropBillingManager();
    }

    @After
    public void clearPurchases() {
        // Clears test purchases so buyPremium's purchase stays within its own test.
        BillingClient.clearTestPurchases();
    }

    private static Activity home() {
        // The host only starts the list or the reader; its started intents are read back from it.
        return Robolectric.buildActivity(AppCompatActivity.class).setup().get();
    }

    private static IssueListActivity openList(Activity from) throws InterruptedException {
        // start() only records the intent on the host, and the list is built from it below.
        IssueListActivity.start(from);
        Intent intent = shadowOf(from).getNextStartedActivity();
        IssueListActivity list = Robolectric.buildActivity(IssueListActivity.class, intent).setup().get();
        RecyclerView recycler = list.findViewById(R.id.recycler_view);
        // More than two rows means the issues have loaded, past the two fixed rows.
        waitFor(() -> recycler.getAdapter().getItemCount() > 2);
        return list;
    }

    private static void buyPremium() throws Exception {
        // A test purchase of premium_month with an empty signature; initApp makes the billing
        // manager see it, and the wait holds until SubscriptionManager reports premium.
        BillingClient.addTestPurchase(BillingClient.SkuType.SUBS, new Purchase(
                "{\"productId\":\"premium_month\",\"purchaseToken\":\"test-token\",\"autoRenewing\":true}", ""));
        Application app = RuntimeEnvironment.getApplication();
        BillingManager.initApp(app, app.getPackageName());
        waitFor(() -> SubscriptionManager.isPremiumActive(app));
    }

    @Test
    public void listShowsIssuesLoadsMoreAndSendsReaderWithoutSubscriptionToPurchase() throws Exception {
        Activity home = home();
        IssueListActivity list = openList(home);
        RecyclerView recycler = list.findViewById(R.id.recycler_view);
        // spacer, filter, four pairs of the first eight issues, the load-more row
        assertEquals(7, recycler.getAdapter().getItemCount());
        // Position 2 is the first pair, after the spacer at 0 and the filter at 1; seven rows are
        // 1 + 1 + 4 pairs + 1 load-more.
        View firstPair = recycler.findViewHolderForAdapterPosition(2).itemView;
        // The first pair's left cover shows the newest issue's number and year.
        assertEquals("5/2025", ((TextView) firstPair.findViewById(R.id.issue_date_1)).getText().toString());

        // Scrolling to the load-more row at 6 loads more, and the test waits until row 6 is bound
        // again with item view type 51 while the count reads 7 again.
        recycler.scrollToPosition(6);
        waitFor(() -> recycler.getAdapter().getItemCount() == 7 && recycler.findViewHolderForAdapterPosition(6) != null
                && recycler.findViewHolderForAdapterPosition(6).getItemViewType() == 51);
        // A second scroll and idle lay out the rebound row before it is read.
        recycler.scrollToPosition(6);
        shadowOf(Looper.getMainLooper()).idle();
        View lastPair = recycler.findViewHolderForAdapterPosition(6).itemView;
        assertEquals("8/2024", ((TextView) lastPair.findViewById(R.id.issue_date_2)).getText().toString());

        recycler.scrollToPosition(2);
        shadowOf(Looper.getMainLooper()).idle();
        // Without a subscription, a tap on a cover sends the reader to PurchaseActivity for a
        // result.
        recycler.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.image_panel1).performClick();
        Intent next = shadowOf(list).getNextStartedActivityForResult().intent;
        assertEquals(PurchaseActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void failedRefreshKeepsTheIssuesShown() throws Exception {
        IssueListActivity list = openList(home());
        RecyclerView recycler = list.findViewById(R.id.recycler_view);
        SwipeRefreshLayout swipe = list.findViewById(R.id.swipe_refresh);
        // offline, and the list's copy on disk is gone: the refresh has nothing to give
        new File(list.getFilesDir(), "il").delete();
        // Offline and with the "il" file under getFilesDir() deleted, the refresh can get the list
        // from neither network nor disk.
        shadowOf((ConnectivityManager) list.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

        // a pull to refresh (the layout's spinner animation, which calls its listener, needs drawing)
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        // setRefreshing(true) comes first so that waiting for !isRefreshing below means the list
        // finished handling the refresh.
        listener.setAccessible(true);
        swipe.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        waitFor(() -> !swipe.isRefreshing());
        // After the failure the seven rows already shown remain.
        assertEquals(7, recycler.getAdapter().getItemCount());
    }

    @Test
    public void issueBoughtWithSubscriptionDownloadsOpensAndIsDeleted() throws Exception {
        // Premium is bought before the list opens, so a tap on a cover downloads instead of
        // opening the purchase screen.
        buyPremium();
        IssueListActivity list = openList(home());
        RecyclerView recycler = list.findViewById(R.id.recycler_view);
        View firstPair = recycler.findViewHolderForAdapterPosition(2).itemView;

        // The tap starts the download; idling lets the cover switch to its download ring.
        firstPair.findViewById(R.id.image_panel1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // the ring and the running icon stand on the cover while the pages come
        assertEquals(View.VISIBLE, firstPair.findViewById(R.id.download_1).getVisibility());
        assertEquals(View.GONE, firstPair.findViewById(R.id.button_1).getVisibility());
        // The size label appears when the download has finished.
        waitFor(() -> firstPair.findViewById(R.id.issue_size_1).getVisibility() == View.VISIBLE);
        // the filter row's "downloaded" shows it alone
        View filter = recycler.findViewHolderForAdapterPosition(1).itemView;
        // The "downloaded" filter leaves three rows, with the one downloaded issue.
        filter.findViewById(R.id.filter_2).performClick();
        waitFor(() -> recycler.getAdapter().getItemCount() == 3);
        // filter_1 brings back the full list of seven rows.
        filter.findViewById(R.id.filter_1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(7, recycler.getAdapter().getItemCount());
        // The holder is taken again, since the filter changes rebound the rows.
        View pair = recycler.findViewHolderForAdapterPosition(2).itemView;

        pair.findViewById(R.id.image_panel1).performClick();
        // A downloaded issue opens IssueActivity directly, not for a result, with its DownloadTask
        // under the extra "iss".
        Intent reader = shadowOf(list).getNextStartedActivity();
        assertEquals(IssueActivity.class.getName(), reader.getComponent().getClassName());
        DownloadTask issue = reader.getParcelableExtra("iss");
        assertEquals(4, issue.getPageCount());
        // the four pages and the issue's info file "a"
        File pages = new File(issue.getFolderPath());
        // Five files: four pages plus the info file.
        assertEquals(5, pages.list().length);

        // On a downloaded issue button_1 deletes it; the size label turning INVISIBLE marks the
        // end, after which the folder is gone.
        pair.findViewById(R.id.button_1).performClick();
        waitFor(() -> pair.findViewById(R.id.issue_size_1).getVisibility() == View.INVISIBLE);
        assertFalse(pages.exists());
    }

    @Test
    public void issueWhosePageListIsEmptyEndsItsDownload() throws Exception {
        ArrayList<DownloadTask> issues = new ArrayList<>();
        // loadIssues is expected to return 0 and fills the list in order, newest first.
        assertEquals(0, App.getSyncManager().loadIssues(true, issues));
        // 3/2025: the stand-in's manifest (files/.../2025/3/0) lists no pages
        DownloadTask issue = issues.get(2);
        // With no pages to fetch, the download must stop running without ever counting as
        // finished.
        new ArchiveDownloader(issue).start(RuntimeEnvironment.getApplication());
        waitFor(() -> !issue.isRunning());
        assertFalse(issue.isFinished());
    }

    /** An issue (0 the newest), downloaded by the app's downloader with a test-made purchase; the reader's intent as the list makes it. */
    private static Intent downloadedIssueReader(Activity from, int index) throws Exception {
        // Buys premium first, then downloads the chosen issue and waits until it has finished.
        buyPremium();
        ArrayList<DownloadTask> issues = new ArrayList<>();
        assertEquals(0, App.getSyncManager().loadIssues(true, issues));
        DownloadTask issue = issues.get(index);
        new ArchiveDownloader(issue).start(from.getApplicationContext());
        waitFor(issue::isFinished);
        return readerFor(issue, from);
    }

    private static Intent readerFor(DownloadTask issue, Activity from) {
        // start() only records the reader's intent on from, which is read back from it.
        IssueActivity.start(issue, from);
        return shadowOf(from).getNextStartedActivity();
    }

    /** The page bitmaps the pager shows, by their widths. */
    private static List<Integer> shownWidths(ViewPager pager) {
        // Collects in child order, not page order; pages with no drawable yet are left out.
        List<Integer> widths = new ArrayList<>();
        for (int i = 0; i < pager.getChildCount(); i++)
            if (pager.getChildAt(i) instanceof PhotoView && ((PhotoView) pager.getChildAt(i)).getDrawable() != null)
                widths.add(((BitmapDrawable) ((PhotoView) pager.getChildAt(i)).getDrawable()).getBitmap().getWidth());
        return widths;
    }

    @Test
    public void readerShowsPagesAndKeepsTheLastOne() throws Exception {
        Activity home = home();
        ActivityController<IssueActivity> controller = Robolectric.buildActivity(IssueActivity.class, downloadedIssueReader(home, 0)).setup();
        IssueActivity reader = controller.get();
        ViewPager pager = reader.findViewById(R.id.view_pager);
        TextView label = reader.findViewById(R.id.issue_page);
        // In portrait every one of the four pages is its own item.
        assertEquals(4, pager.getAdapter().getCount());
        assertEquals("Strana 1 / 4", label.getText().toString());
        waitFor(() -> shownWidths(pager).size() >= 2);
        // A single page bitmap is 600 pixels wide; a landscape spread is 1200, two pages side by
        // side.
        assertEquals(600, (int) shownWidths(pager).get(0));

        // Item 2 is the third page, and the label follows at once.
        pager.setCurrentItem(2);
        assertEquals("Strana 3 / 4", label.getText().toString());
        reader.findViewById(R.id.close).performClick();
        // The full teardown lets the reader store the page it was on.
        controller.pause().stop().destroy();

        // the list's next copy of the issue opens where the reader left it
        DownloadTask again = App.getSyncManager().loadStoredIssues(home).get(0);
        // loadStoredIssues gives a new DownloadTask read back from storage, and the reopened
        // reader starts on item 2, the page kept.
        IssueActivity reopened = Robolectric.buildActivity(IssueActivity.class, readerFor(again, home)).setup().get();
        assertEquals(2, ((ViewPager) reopened.findViewById(R.id.view_pager)).getCurrentItem());
        assertEquals("Strana 3 / 4", ((TextView) reopened.findViewById(R.id.issue_page)).getText().toString());
    }

    @Test
    public void landscapeShowsSpreadsAndLabelsTheKeptPage() throws Exception {
        // +land adds landscape to the current configuration for the rest of this test.
        RuntimeEnvironment.setQualifiers("+land");
        Activity home = home();
        ActivityController<IssueActivity> controller = Robolectric.buildActivity(IssueActivity.class, downloadedIssueReader(home, 0)).setup();
        IssueActivity reader = controller.get();
        ViewPager pager = reader.findViewById(R.id.view_pager);
        TextView label = reader.findViewById(R.id.issue_page);
        // page 1 alone, pages 2 and 3 side by side, page 4 alone
        assertEquals(3, pager.getAdapter().getCount());
        // Item 1 is the spread of pages 2 and 3, and the label names both.
        pager.setCurrentItem(1);
        assertEquals("Strany 2–3 / 4", label.getText().toString());
        // Waits until a 1200-pixel spread bitmap is shown.
        waitFor(() -> shownWidths(pager).contains(1200));

        // Item 2 is page 4 alone.
        pager.setCurrentItem(2);
        assertEquals("Strana 4 / 4", label.getText().toString());
        controller.pause().stop().destroy();

        // The kept page is reopened in landscape: item 2 shows page 4, while the seek bar reads 3,
        // the zero-based page index, not the item index.
        DownloadTask again = App.getSyncManager().loadStoredIssues(home).get(0);
        IssueActivity reopened = Robolectric.buildActivity(IssueActivity.class, readerFor(again, home)).setup().get();
        assertEquals(2, ((ViewPager) reopened.findViewById(R.id.view_pager)).getCurrentItem());
        assertEquals("Strana 4 / 4", ((TextView) reopened.findViewById(R.id.issue_page)).getText().toString());
        assertEquals(3, ((SeekBar) reopened.findViewById(R.id.seekbar)).getProgress());

        // an odd page count ends in a spread: the second issue's three pages
        IssueActivity odd = Robolectric.buildActivity(IssueActivity.class, downloadedIssueReader(home, 1)).setup().get();
        ((ViewPager) odd.findViewById(R.id.view_pager)).setCurrentItem(1);
        // The second issue has three pages: item 0 is page 1 and item 1 the spread of pages 2 and
        // 3, so the last item is a spread.
        assertEquals("Strany 2–3 / 3", ((TextView) odd.findViewById(R.id.issue_page)).getText().toString());
    }
}
