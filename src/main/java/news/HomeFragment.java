/*
 * Shows the home news feed as one RecyclerView built from the article data held in the sync
 * manager's IssueCatalog. loadData starts LoadTask, which fetches the feed in the background,
 * rebuilds the adapter rows, updates the refresh and error UI and notifies the FeedListener. It
 * then starts RefreshTask, which fetches the issue list and redraws only the issue strip row when
 * that list has changed. FeedAdapter.buildItems turns the promobox, top news, banner, issue strip,
 * category sections and ad slots into a flat list of ItemKey rows whose type selects the view
 * holder. Ad views are built once for each fragment instance, follow its pause, resume and destroy
 * calls, and are detached from their rows when the view is destroyed.
 */
package news;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cz.dornetix.ads.AdMobView;
import cz.dornetix.tools.AsyncTask;
import cz.dornetix.tools.Tools;
import cz.alvozo.computer.App;
import cz.alvozo.computer.ArticleActivity;
import cz.alvozo.computer.IssueListActivity;
import cz.alvozo.computer.PurchaseActivity;
import cz.alvozo.computer.R;
import cz.alvozo.computer.VideoPlayerActivity;

import app.article.Article;
import app.article.Category;
import app.article.DownloadTask;
import app.article.IssueCatalog;
import app.article.ItemKey;
import app.article.Article2;
import app.article2.AppActions;
import app.article2.SubscriptionManager;
import app.home.cells.ArticleHolder;
import app.home.cells.ArticlePairHolder;
import app.home.cells.BannerHolder;
import app.home.cells.EmptyHolder;
import app.home.cells.HeaderHolder;
import app.home.cells.IssueStripHolder;
import app.home.cells.LargeArticleHolder;
import app.home.cells.PromoBoxHolder;
import app.home.cells.VideoGroupHolder;
import app.ui.AdEventListener;
import app.ui.DividerDecoration;
import app.ui.ImageBinder;
import app.ui.ImageLoadListener;
import app.ui.ImageSetter;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * home screen news list fragment
 */
public class HomeFragment extends BaseListFragment {

    /**
     * The order matters: onCreateViewHolder picks the ad view at index viewType minus 100, so row
     * type 100 uses the first unit, 101 the second and 102 the third.
     */
    private static final String[] AD_UNIT_IDS = new String[] {
        "/21869710533/cnc260/zive/mobile_rectangle_2/category/homepage",
        "/21869710533/cnc260/zive/mobile_rectangle_3/category/homepage",
        "/21869710533/cnc260/zive/mobile_rectangle_4/category/homepage"
    };
    /**
     * The first size also sets the placeholder size of each ad view.
     */
    private static final com.google.android.gms.ads.AdSize[] AD_SIZES = new com.google.android.gms.ads.AdSize[] { AD_SIZE_300X250, AD_SIZE_336X280 };

    /**
     * Callbacks to the host, which setListener holds only weakly.
     */
    public interface FeedListener {
        void onDataLoaded();

        void onSectionSelected(int index);
    }

    // data
    private LoadTask loadTask = null;
    private RefreshTask refreshTask = null;
    private boolean feedLoading = false;   // for preventing multiple loading
    /**
     * Assigned in onCreateView before the first buildItems call, which reads from it.
     */
    private IssueCatalog dataStore;     // source of the displayed data
    private FeedAdapter adapter;
    /**
     * Survives view recreation, because onDestroyView only detaches these views and onCreateView
     * skips creation when the list already exists.
     */
    private ArrayList<AdMobView> adViews;

    private WeakReference<FeedListener> listener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The base class inflates the layout and sets up recycler and swipeRefresh, which are used
        // below.
        View v = super.onCreateView(inflater, container, savedInstanceState);
        Context context = inflater.getContext();

        adapter = new FeedAdapter(context);
        recycler.addItemDecoration(new DividerDecoration(recycler.getContext()) {
            @Override
            public boolean shouldDrawDivider(int position) {
                // The row type is read at draw time, so the dividers follow the current rows after
                // each rebuild.
                int t = adapter.getItemViewType(position);
                if (t == 1 || t == 3 || t == 8 ||           // promobox, article pair, category header
                    t == 5 ||                               // banner
                    t == 101 || t == 102 ||                 // ads
                    position == adapter.getItemCount()-1)   // last separator
                    return false;

                return super.shouldDrawDivider(position);    // normal rows
            }
        });
        recycler.setAdapter(adapter);
        // Pull-to-refresh stays off until buildItems finds rows, unless a refresh spinner is
        // already running.
        if (!swipeRefresh.isRefreshing())
            setRefreshEnabled(false);

        dataStore = App.getSyncManager().getArticleSource();

        adapter.buildItems();
        AppActions.nightModeWebViewFix(context);

        // Ads are built only on the first view creation; later views reuse the same instances.
        if (adViews==null) {
            adViews = new ArrayList<>();
            for (String s : AD_UNIT_IDS) {
                AdMobView v1 = new AdMobView.Builder(inflater.getContext())
                        .setAdUnitId(s)
                        .setAdSizes(AD_SIZES)
                        .setPlaceholderSize(AD_SIZES[0])
                        .setPlaceHolderColor(R.color.placeholder)
                        .setEventListener(new AdEventListener())
                        .build();

                adViews.add(v1);
            }
        }

        return v;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Each task is cancelled with interruption allowed, and its reference is dropped.
        AsyncTask loadTask = this.loadTask;
        if (loadTask != null) {
            loadTask.cancel(true);
            this.loadTask = null;
        }
        AsyncTask refreshTask = this.refreshTask;
        if (refreshTask != null) {
            refreshTask.cancel(true);
            this.refreshTask = null;
        }
        // Ad views are destroyed only here, when the fragment itself goes away, and not together
        // with its view.
        if (adViews!=null)
            for (AdMobView v : adViews)
                v.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (adViews!=null)
            for (AdMobView v : adViews) {
                // A view can have only one parent, so each ad view is removed from its old row; a
                // new view can then wrap it again in onCreateViewHolder.
                ViewGroup p = (ViewGroup) v.getParent();
                if (p!=null)
                    p.removeView(v);
            }
    }

    @Override
    public void onResume() {
        // The base onResume may start a time-based refresh before the ads resume.
        super.onResume();
        if (adViews!=null)
            for (AdMobView v : adViews)
                v.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (adViews!=null)
            for (AdMobView v : adViews)
                v.onPause();
    }
//endregion


//region SyncManager
    // load data from cache or get new data
    @Override
    protected void loadData() {
        super.loadData();

        FragmentActivity context = getActivity();

        // no context or already loading
        if (context==null || feedLoading)
            return;

        // With no rows yet, the full-screen progress is shown. With a list on screen, only the
        // swipe spinner is shown, and only when connected.
        if (adapter.getItemCount() == 0) {
            setLoading(true);
        }
        else {    // if the list is loaded, show only loading icon in refresh layout
            setLoading(false);
            if (Tools.isConnected(context)) // but show refresh layout only if connected
                setRefreshing(true);
        }

        // async load
        loadTask = new LoadTask(this);
        // The LoadTask constructor has already set feedLoading, so a second loadData call made
        // before this finishes returns early.
        loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    // forced refresh scrolls the list to the top when connected
    @Override
    protected void onRefresh(boolean forced) {
        // The base class calls loadData, so the load starts before the scroll.
        super.onRefresh(forced);

        if (getActivity() == null)
            return;
        // Only the 30-minute forced refresh from onResume reaches this, and only when online: it
        // then jumps to the top without animation.
        if (forced && Tools.isConnected(getActivity()))
            scrollToTop(false);
    }

    /**
     * loads latest data asynchronously, data are applied to current displayed data
     */
    private static class LoadTask extends AsyncTask<Void, Void, Integer> {

        // data
        private final WeakReference<HomeFragment> fragmentRef;

        /**
         * The constructor runs on the calling thread, so feedLoading is already true when
         * executeOnExecutor is called.
         */
        LoadTask(HomeFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
            fragment.feedLoading = true;
        }

        @Override
        protected Integer doInBackground(Void... aVoid) {
            HomeFragment fragment = fragmentRef.get();
            // Returns -1 when the fragment was collected; onPostExecute treats only 0 as success.
            return (fragment!=null)? App.getSyncManager().loadFeed(true) : -1;
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);

            // If the fragment is gone nothing is updated, and RefreshTask is not started.
            HomeFragment a = fragmentRef.get();
            if (a==null)
                return;

            a.loadTask = null;

            // Rows are rebuilt whatever the result, so cached data appears even when the fetch
            // failed.
            a.adapter.buildItems();
            if (result==0)
                a.lastRefreshTime = System.currentTimeMillis();
            a.setRefreshing(false);
            a.setLoading(false);
            a.feedLoading = false;

            // With no rows the error fills the overlay. With rows on screen it goes through
            // showErrorOnce, so repeated failures do not repeat the message.
            if (a.adapter.getItemCount()==0)
                a.showError(result);
            else
                a.showErrorOnce(result);

            if (a.listener!=null && a.listener.get()!=null)
                a.listener.get().onDataLoaded();
            // The issue list is fetched after every feed load, whatever its result.
            a.refreshTask = new RefreshTask(a);
            a.refreshTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * loads the issue list asynchronously, when it differs from the current one, the issue row is refreshed
     */
    private static class RefreshTask extends AsyncTask<Void, Void, Integer> {

        // data
        private final WeakReference<HomeFragment> fragmentRef;
        /**
         * Filled by loadIssues in doInBackground and compared with the stored list in
         * onPostExecute.
         */
        private final ArrayList<DownloadTask> items = new ArrayList<>();

        RefreshTask(HomeFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        protected Integer doInBackground(Void... aVoid) {
            HomeFragment a = fragmentRef.get();
            if (a==null)
                return -1;

            return App.getSyncManager().loadIssues(true, items);
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);

            HomeFragment a = fragmentRef.get();
            if (a==null)
                return;

            // A different length or a different key at any position counts as a change. When
            // neither is found, the old list is stored back and the strip is not redrawn.
            ArrayList<DownloadTask> oldItems = a.dataStore.getDownloads();

            boolean updated = false;
            if (oldItems != null) {
                // Example: old keys [A,B,C] and new [A,B] differ in size, so the list is changed,
                // and index 2 is skipped in the loop. Old [A,B] and new [A,C] have the same size
                // but differ at index 1, which also counts as a change.
                updated = oldItems.size() != items.size();
                for (int i = 0; i < oldItems.size(); i++) {
                    DownloadTask oldItem = oldItems.get(i);
                    if (i >= items.size())
                        continue;
                    DownloadTask newItem = items.get(i);
                    if (!oldItem.getKey().equals(newItem.getKey())) {
                        updated = true;
                        break;
                    }
                }
            }

            // A missing old list always counts as a change.
            if (updated || oldItems==null)
                a.updateItems(items);
            else
                a.dataStore.setDownloads(oldItems);
        }
    }
//endregion


//region update UI
    public void rebuildItems() {
        // Rebuilds every row from the current catalog contents and redraws the whole list.
        adapter.buildItems();
    }

    /**
     * Stores the new list first, because the issue strip binds from dataStore.getDownloads(). Only
     * the first row of type 6 is redrawn. The adapter check covers calls made before onCreateView.
     */
    private void updateItems(ArrayList<DownloadTask> newItems) {
        dataStore.setDownloads(newItems);
        if (adapter != null) {
            for (int i=0; i<adapter.items.size(); i++) {
                ItemKey key = adapter.items.get(i);
                if (key.type == 6) {    // issue strip
                    adapter.notifyItemChanged(i);
                    break;
                }
            }
        }
    }

    private void openIssueList() {
        FragmentActivity context = getActivity();
        if (context != null)
            IssueListActivity.start(context);
    }

    /**
     * scroll recycler view to the top
     * @param animated  scroll animatedly ot not
     */
    public void scrollToTop(boolean animated) {
        // Animated: if row 0 is not fully visible and the first visible row is beyond 5, the list
        // jumps to row 5 and then scrolls smoothly to 0. Example: first visible row 40 gives a
        // jump to 5 and a smooth scroll over five rows. Not animated: the list jumps straight to
        // row 0.
        if (animated) {
            LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recycler.getLayoutManager();
            if (linearLayoutManager == null)
                return;
            if (linearLayoutManager.findFirstCompletelyVisibleItemPosition() > 0) {
                // scroll fast up by jumping (if far)
                int maxValue = linearLayoutManager.findFirstVisibleItemPosition();
                if (maxValue > 5)
                    recycler.scrollToPosition(5);
                recycler.smoothScrollToPosition(0);
            }
        }
        else  // scroll to top view instantly
            recycler.scrollToPosition(0);
    }

    // listener for data load and section header clicks
    public void setListener(FeedListener listener) {
        // A weak reference, so the fragment never keeps the host alive; a new call replaces the
        // previous listener.
        this.listener = new WeakReference<>(listener);
    }
//endregion


//region FeedAdapter
    private class FeedAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
            implements ImageBinder, ImageLoadListener, ImageSetter, HeaderHolder.HeaderClickListener {

        /**
         * Replaced as a whole by buildItems; a row's position is its index here.
         */
        private ArrayList<ItemKey> items = new ArrayList<>();
        private final Context context;

        FeedAdapter(Context context) {
            this.context = context;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());

            // Types 1, 2, 3, 4, 8, 5, 6 and 7 map to their cell holders, 100–102 wrap the ad
            // views, 1002 is a spacer, and any other type becomes a separator.
            if (viewType==1)
                return PromoBoxHolder.create(inflater, parent).setClickListener(this);
            else if (viewType==2)
                return ArticleHolder.createHolder(inflater, parent).setListener(this);
            else if (viewType==3)
                return ArticlePairHolder.createHolder(inflater, parent).setListener(this);
            else if (viewType==4)
                return LargeArticleHolder.createHolder(inflater, parent).setListener(this);
            else if (viewType==8)
                return HeaderHolder.createHolder(inflater, parent).setListener(this);
            else if (viewType==5) {
                BannerHolder bannerHolder = BannerHolder.createHolder(inflater, parent);
                bannerHolder.setClickListener(this::onOpenIssuesClick);
                return bannerHolder;
            }
            else if (viewType==6)
                return IssueStripHolder.createHolder(inflater, parent).setListener(() -> openIssues(HomeFragment.this));
            else if (viewType==7)
                return VideoGroupHolder.create(inflater, parent).setListener(this);
            else if (viewType>=100 && viewType<=102)
                return EmptyHolder.wrap(adViews.get(viewType - 100));
            else if (viewType==1002)
                return EmptyHolder.createInGroupWithHeight(parent, 0);

            // default (separator)
            return EmptyHolder.createInGroup(parent);
        }

        private void onOpenIssuesClick(View v) {
            HomeFragment.this.openIssueList();
        }

        private static void openIssues(HomeFragment fragment) {
            fragment.openIssueList();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            int type = getItemViewType(position);
            // key.value is cast according to the type, so it must match what buildItems stored for
            // that type.
            ItemKey key = items.get(position);

            if (type==1) {
                PromoBoxHolder promoHolder = ((PromoBoxHolder)holder);
                promoHolder.setRefreshLayout(swipeRefresh);
                promoHolder.bind((ArrayList<Article>)key.value);
            }
            else if (type==2) {
                ArticleHolder articleHolder = ((ArticleHolder)holder);
                articleHolder.bind((Article)key.value);
            }
            else if (type==3) {
                ArticlePairHolder pairHolder = ((ArticlePairHolder)holder);
                Article[] arr = (Article[]) key.value;
                pairHolder.bind(arr[0], arr[1]);
            }
            else if (type==4) {
                LargeArticleHolder largeHolder = ((LargeArticleHolder)holder);
                largeHolder.bind((Article)key.value);
            }
            // category header
            else if (type==8) {
                // For headers key.index is the category's position in dataStore.getCategories(),
                // which is read at bind time.
                Category category = dataStore.getCategories().get(key.index);
                HeaderHolder headerHolder = ((HeaderHolder)holder);
                headerHolder.bind(category, key.index);
            }
            // banner
            else if (type==5) {
                BannerHolder bannerHolder = ((BannerHolder)holder);
                bannerHolder.bindImage((String)key.value);
            }
            else if (type==6) {
                IssueStripHolder stripHolder = ((IssueStripHolder)holder);
                stripHolder.bind(dataStore.getDownloads());
            }
            else if (type>=100 && type<=102) {
                EmptyHolder adHolder = (EmptyHolder)holder;
                AdMobView v = (AdMobView)adHolder.getContentView();
                // An ad reload is requested each time its row is bound.
                v.requestReload();
            }
            else if (type==1002) {
                EmptyHolder spacerHolder = (EmptyHolder)holder;
                ViewGroup.LayoutParams params = spacerHolder.getContentView().getLayoutParams();
                // The spacer height is taken from key.index.
                params.height = key.index;
            }
        }

        @Override
        public int getItemViewType(int position) {
            return items.get(position).type;
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public void onArticleClick(Article article, ImageView image) {
            HomeFragment fragment = HomeFragment.this;
            if (fragment.getActivity() == null)
                return;

            // Top news is searched first, and a match opens the article within that list.
            // Otherwise the first category that contains the article opens with its own list; if
            // nothing matches, nothing opens.
            ArrayList<Article> articles = dataStore.getTopnews();
            if (articles !=null) {
                int index = articles.indexOf(article);
                if (index >= 0) {
                    ArticleActivity.openArticle(index, articles, fragment.getActivity());
                    return;
                }
            }

            ArrayList<Category> categories = dataStore.getCategories();
            for (int i=0; i<categories.size(); i++) {
                Category ct = categories.get(i);
                ArrayList<Article> items = ct.getArticles();
                if (items!=null) {
                    int j = items.indexOf(article);
                    if (j >= 0) {
                        ArticleActivity.openArticle(j, items, fragment.getActivity());
                        break;
                    }
                }
            }
        }

        @Override
        public void onPromoArticleClick(Article article, ImageView image) {
            HomeFragment fragment = HomeFragment.this;
            if (fragment.getActivity() == null)
                return;

            // The article opens within the promobox list, at the index indexOf returns.
            ArrayList<Article> articles = dataStore.getPromobox();
            if (articles !=null) {
                int index = articles.indexOf(article);
                ArticleActivity.openArticle(index, articles, fragment.getActivity());
            }
        }

        @Override
        public void onVideoClick(Article2 article, ImageView image) {
            FragmentActivity context = HomeFragment.this.getActivity();
            if (context == null)
                return;
            // A paid video opens the purchase screen unless premium is active; otherwise the
            // player starts.
            if (article.isPaid() && !SubscriptionManager.isPremiumActive(context))
                PurchaseActivity.start(context);
            else

                VideoPlayerActivity.start(article, context);
        }

        @Override
        public void onHeaderClick(int index) {
            Category category = dataStore.getCategories().get(index);
            // Only categories that are not hidden notify the host, and they pass the position
            // plus one.
            if (!category.isHidden()) {
                if (listener!=null && listener.get()!=null)
                    listener.get().onSectionSelected(index + 1);
            }
        }

        /**
         * prepare items and info about them for adapter
         */
        void buildItems() {
            // The ad rows 100, 101 and 102 are added only when this is true.
            boolean hasPaidContent = SubscriptionManager.isSubscriptionUsable(context);

            ArrayList<ItemKey> items = new ArrayList<>();

            // top boxes (promo & headlines & banner)

            // promobox
            if (dataStore.getPromobox()!=null)
                items.add(new ItemKey(1, dataStore.getPromobox()));

            // top news, first two in one row
            ArrayList<Category> categories;
            ArrayList<Article> articles = dataStore.getTopnews();
            if (articles!=null) {
                int articleIndex = 0;

                // first & second on one row
                if (articles.size()>=2) {
                    Article[] arr = new Article[] { articles.get(0), articles.get(1) };
                    items.add(new ItemKey(3, arr));
                    articleIndex = 2;
                }

                // banner after 2nd article
                if (articles.size()>=2) {
                    String banner = dataStore.getBannerUrl();
                    if (!TextUtils.isEmpty(banner))
                        items.add(new ItemKey(5, banner));
                }

                // Example: 8 top news articles, a banner URL and paid content give pair(0,1),
                // banner, article 2, ad 100, articles 3–5, issue strip, articles 6–7, ad 101. With
                // fewer than 6 articles no issue strip row is added.
                for (int i=articleIndex; i<articles.size(); i++) {
                    Article article = articles.get(i);
                    items.add(new ItemKey(2, article));

                    if (i==5)
                        items.add(new ItemKey(6));      // issue strip

                    if (i==2 && hasPaidContent)
                        items.add(new ItemKey(100));    // first ad
                }

                if (hasPaidContent)
                    items.add(new ItemKey(101));        // ad after top news
            }



            // categories
            categories = dataStore.getCategories();
            // Categories without articles add no rows, but ad 102 still follows the category at
            // index 1.
            for (int i=0; i<categories.size(); i++) {
                Category category = categories.get(i);

                ArrayList<Article> articles2 = category.getArticles();
                if (articles2!=null && articles2.size()>0) {
                    items.add(new ItemKey(8, i));        // category header

                    for (int j=0; j<articles2.size(); j++) {
                        Article article = articles2.get(j);

                        if (j==0)
                            items.add(new ItemKey(4, article));    // first as large
                        else
                            items.add(new ItemKey(2, article));    // rest as articles
                    }
                }

                if (i==1 && hasPaidContent)
                    items.add(new ItemKey(102));        // ad after second category
            }

            // The new list replaces the old one and the whole list is redrawn; pull-to-refresh is
            // enabled only when there is at least one row.
            this.items = items;
            notifyDataSetChanged();
            setRefreshEnabled(items.size()>0);  // only enable pull refresh if already have items
        }
    }
//endregion

}
