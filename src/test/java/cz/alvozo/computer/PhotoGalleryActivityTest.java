/*
 * Covers PhotoGalleryActivity in two modes: opened from an article's photo strip on a tapped
 * photo, and opened as a locked gallery fetched from StubServer whose pages end in a GalleryLock.
 * Each test starts with a fresh billing manager and clears test purchases after, so premium state
 * does not carry over between tests. Helpers turn the intent a caller started for a result into a
 * built gallery, find the pager's current page by its position tag, and pick the
 * gallery_photo_view analytics lines out of ShadowLog to check that only the intended photo was
 * reported.
 */
package cz.alvozo.computer;

import static cz.alvozo.computer.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.viewpager.widget.ViewPager;
import app.article.Article;
import app.article.Gallery;
import app.article2.SubscriptionManager;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import cz.dornetix.billing.BillingManager;
import cz.alvozo.computer.ui.GalleryLock;
import java.util.List;
import java.util.stream.Collectors;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import stubserver.StubServer;

/**
 * An article's gallery opens on the tapped photo with the stand-in's photos, counts them and
 * closes; a locked gallery, loaded from the stand-in, ends in its lock page that offers the
 * subscription, and after a purchase loads again.
 */
@RunWith(RobolectricTestRunner.class)
public class PhotoGalleryActivityTest {

    @Before
    public void newBillingManager() throws Exception {
        // A new billing manager per test, so the subscription state starts empty.
        TestSupport.dropBillingManager();
    }

    @After
    public void clearPurchases() {
        // Test purchases are cleared after each test, so a purchase made here is not seen by later
        // tests.
        BillingClient.clearTestPurchases();
    }

    /** The view the pager shows at its current item; each page carries its position as tag. */
    private static View currentPage(ViewPager pager) {
        // ViewPager keeps neighbouring pages as children in no item order, so the page is found by
        // its tag; null means it is not built yet.
        for (int i = 0; i < pager.getChildCount(); i++)
            if (Integer.valueOf(pager.getCurrentItem()).equals(pager.getChildAt(i).getTag()))
                return pager.getChildAt(i);
        return null;
    }

    private static PhotoGalleryActivity open(Activity caller) {
        // Needs the caller to have started the gallery for a result first.
        Intent intent = shadowOf(caller).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(PhotoGalleryActivity.class, intent).setup().get();
    }

    /** Article 1001 as the article screen loads it, and the second photo of its strip tapped. */
    private static ActivityController<PhotoGalleryActivity> openArticleGallery() {
        // loadArticle is expected to return 0, and fills the gallery passed to the launch below.
        Article article = new Article(1001, 0);
        assertEquals(0, App.getSyncManager().loadArticle(article, true, RuntimeEnvironment.getApplication()));
        // A plain Activity serves only as the caller whose started intent is captured.
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        // Index 1 is the second photo, which the label shows 1-based as 2 / 3.
        PhotoGalleryActivity.launchFromArticle(article.getGallery(), 1, article.getArticleId(), caller);
        return Robolectric.buildActivity(PhotoGalleryActivity.class, shadowOf(caller).getNextStartedActivityForResult().intent).setup();
    }

    /** The gallery_photo_view events logged since the log was cleared. */
    private static List<String> photoViews() {
        // The prefix ends in a space, so only that event's lines match.
        return ShadowLog.getLogs().stream().map(log -> log.msg)
                .filter(msg -> msg.startsWith("Analytics event: gallery_photo_view ")).collect(Collectors.toList());
    }

    @Test
    public void articleGalleryOpensOnTappedPhotoAndCloses() throws Exception {
        PhotoGalleryActivity gallery = openArticleGallery().get();

        ViewPager pager = gallery.findViewById(R.id.view_pager);
        TextView index = gallery.findViewById(R.id.gallery_photo_index);
        // Item 1 of three photos shows as 2 / 3.
        assertEquals("2 / 3", index.getText().toString());
        View page = currentPage(pager);
        assertEquals("Přední panel s prachovým filtrem.", ((TextView) page.findViewById(R.id.photo_desc)).getText().toString());
        // The photo loads asynchronously, so the test waits for the drawable instead of checking
        // it at once.
        waitFor(() -> ((ImageView) page.findViewById(R.id.photo_view)).getDrawable() != null);

        // The label follows the page change at once, with no idling needed.
        pager.setCurrentItem(pager.getCurrentItem() + 1);
        assertEquals("3 / 3", index.getText().toString());
        gallery.findViewById(R.id.close).performClick();
        assertTrue(gallery.isFinishing());
    }

    @Test
    public void galleryWithAdPagesRecreatedStaysOnPhotoShown() {
        ActivityController<PhotoGalleryActivity> controller = openArticleGallery();
        ViewPager pager = controller.get().findViewById(R.id.view_pager);
        pager.setCurrentItem(pager.getCurrentItem() + 1);
        // rotated on the third photo (an ad page follows it): the pages open on it, and no other
        // photo is shown on the way
        ShadowLog.clear();
        // recreate() rebuilds the activity as on a rotation; the gallery must come back on the
        // third photo from its saved state.
        controller.recreate();
        assertEquals("3 / 3", ((TextView) controller.get().findViewById(R.id.gallery_photo_index)).getText().toString());
        // Exactly one view event, for position 3, so the rebuilt pager did not pass through
        // another photo first.
        assertEquals(1, photoViews().size());
        assertTrue(photoViews().get(0).contains("gallery_position=3"));
    }

    @Test
    public void lockedGalleryEndsInLockPageThatOffersSubscription() throws Exception {
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        PhotoGalleryActivity.launchGallery(new Gallery(3002, "Základní desky", 0, 0), 0, true, 0, caller);
        PhotoGalleryActivity gallery = open(caller);
        ViewPager pager = gallery.findViewById(R.id.view_pager);
        // The pager is shown only once the gallery has loaded.
        waitFor(() -> pager.getVisibility() == View.VISIBLE);

        // lock 3: two photos of the four, then the lock page, and no way round
        assertEquals(3, pager.getAdapter().getCount());
        // The label counts all four photos of the gallery while the adapter holds three pages, two
        // photos and the lock page.
        assertEquals("1 / 4", ((TextView) gallery.findViewById(R.id.gallery_photo_index)).getText().toString());
        // Item 2 is the lock page; idling lets the pager build it.
        pager.setCurrentItem(2);
        shadowOf(Looper.getMainLooper()).idle();
        View lock = currentPage(pager);
        assertTrue(lock instanceof GalleryLock);

        // The lock page's button starts PurchaseActivity for a result.
        lock.findViewById(R.id.lock_button).performClick();
        Intent purchase = shadowOf(gallery).getNextStartedActivityForResult().intent;
        assertNotNull(purchase);
        assertEquals(PurchaseActivity.class.getName(), purchase.getComponent().getClassName());

        // bought: the gallery loads again (the stand-in still sends it locked) and tells the caller
        BillingClient.addTestPurchase(BillingClient.SkuType.SUBS, new Purchase(
                "{\"productId\":\"premium_month\",\"purchaseToken\":\"test-token\",\"autoRenewing\":true}", ""));
        // Re-initialising the billing manager lets it find the test purchase, and the wait ensures
        // premium is active before the result arrives.
        BillingManager.initApp(gallery.getApplication(), gallery.getPackageName());
        waitFor(() -> SubscriptionManager.isPremiumActive(gallery));
        // Cleared so the gallery's new fetch can be seen alone.
        StubServer.clearRequests();
        // An OK result from the purchase makes the gallery load itself again.
        shadowOf(gallery).receiveResult(purchase, Activity.RESULT_OK, null);
        waitFor(() -> pager.getVisibility() == View.VISIBLE);
        assertTrue(StubServer.requests().contains("https://news.portal.example/app_export/difflayout/mobilapp5/galerie/3002"));
        // The gallery also sets RESULT_OK for its own caller.
        assertEquals(Activity.RESULT_OK, shadowOf(gallery).getResultCode());
        // the pages set up again listen to the pager once: one view of the photo shown
        ShadowLog.clear();
        // With the pages built again, one move to another photo must log a single view, not one
        // per set of pages built.
        pager.setCurrentItem(1);
        assertEquals(1, photoViews().size());
    }
}
