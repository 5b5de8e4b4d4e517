/*
 * Shows the articles of one category in a list. While the list is empty it shows a full-screen
 * spinner or error state, and once it has content it shows a swipe-to-refresh indicator instead.
 * The category comes from saved state or the launching intent. LoadTask fetches its first page on
 * a thread pool and the adapter replaces the category's featured list with it, while LoadMoreTask
 * fetches the next page and the adapter appends only articles it has not seen. lastLoadTime is
 * saved with the category across recreation, and resuming or reconnecting reloads only after ten
 * idle minutes.
 */
package cz.alvozo.computer;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.core.content.ContextCompat;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import cz.dornetix.tools.AsyncTask;
import cz.dornetix.tools.DataManager;
import cz.dornetix.tools.Tools;
import cz.alvozo.computer.ui.CircleProgressBar;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import app.article.Article;
import app.article.Category;
import app.article.ItemKey;
import app.article2.AppActions;
import app.article2.Analytics;
import app.article2.ArticleManager;
import app.home.cells.ArticleHolder;
import app.ui.ImageLoadListener;

import adapter.BaseAdapter;

public class CategoryActivity extends BaseEdgeActivity {
    private CoordinatorLayout coordinatorLayout;
    private RecyclerView recyclerView;
    private CategoryAdapter adapter;
    private View emptyView;
    private TextView textView;
    private ImageView imageView;
    private Button retryButton;
    private CircleProgressBar progressBar;
    private SwipeRefreshLayout swipeRefresh;
    private LoadTask loadTask;
    private LoadMoreTask loadMoreTask;
    /**
     * Category being shown. Its featured list and page count are the adapter's source, so
     * LoadTask, LoadMoreTask and the adapter all read and change this one object.
     */
    private Category category;
    /**
     * Time of the last successful full load in milliseconds, or 0 before any. A value of 0 makes
     * reloadIfStale load at once and keeps swipe-refresh off after recreation.
     */
    protected long lastLoadTime = 0;
    /**
     * True only while the full-screen spinner of an empty list is shown; onRefresh reads it to
     * ignore swipes during that first load.
     */
    private boolean loading = false;
    private boolean refreshing = false;

    private void onRetryClick(View v) {
        reload();
    }

    /**
     * A swipe during the empty-list spinner would start a second load, so the indicator is cleared
     * instead.
     */
    private void onRefresh() {
        if (!loading)
            loadCategory();
        else
            setRefreshing(false);
    }

    private void reloadIfStale() {
        // With lastLoadTime at 0, idleTime is the whole epoch time, far above 600000 ms, so the
        // first check always loads. A check 599000 ms after a successful load loads nothing, and
        // one at 601000 ms loads again.
        final long IDLE_THRESHOLD = 10 * 60 * 1000; // 10 minutes
        long idleTime = System.currentTimeMillis() - lastLoadTime;
        if (idleTime > IDLE_THRESHOLD)
            loadCategory();
    }

    private void setRefreshing(boolean val) {
        this.refreshing = val;
        swipeRefresh.setRefreshing(val);
    }

    /**
     * Used when the list already has articles, so a failure becomes a snackbar over the list
     * rather than replacing it. An error without a message shows nothing.
     */
    private void showError(int error) {
        String message = ArticleManager.getErrorMessage(error, getApplicationContext());
        if (message != null && coordinatorLayout != null)
            AppActions.showSnackbar(message, coordinatorLayout);
    }

    @Override
    protected void applyInsets(int top, int bottom) {
        super.applyInsets(top, bottom);
        // The top inset pushes the coordinator down by a margin, while the bottom inset pads the
        // list so its last rows can scroll above that inset.
        ViewGroup.MarginLayoutParams coordParams =
                (ViewGroup.MarginLayoutParams) coordinatorLayout.getLayoutParams();
        coordParams.topMargin = top;
        recyclerView.setPadding(0, 0, 0, bottom);
    }

    protected void loadCategory() {
        // An empty list gets the full-screen spinner. A list with articles stays visible and shows
        // the swipe indicator, so a refresh never blanks content.
        if (this.adapter.getItemCount() == 0)
            setLoadingState(true);
        else {
            setLoadingState(false);
            setRefreshing(true);
        }
        // The task reference is kept so onDestroy can cancel it.
        this.loadTask = new LoadTask(this);
        this.loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    protected void reload() {
        loadCategory();
    }

    public void setPlaceholderImage(int resourceId) {
        imageView.setImageResource(resourceId);
    }

    /**
     * Both cases hide any earlier error text, placeholder and retry button, so a new load never
     * shows a stale error.
     */
    public void setLoadingState(boolean loading) {
        this.loading = loading;
        textView.setVisibility(View.GONE);
        imageView.setVisibility(View.GONE);
        retryButton.setVisibility(View.GONE);
        if (loading) {
            emptyView.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);
        }
    }

    public void setEmptyMessage(String message) {
        textView.setText(message);
        // An empty or null message hides the whole empty view. Otherwise the placeholder image
        // shows only if setPlaceholderImage has set one.
        if (TextUtils.isEmpty(message)) {
            textView.setVisibility(View.GONE);
            imageView.setVisibility(View.GONE);
            emptyView.setVisibility(View.GONE);
        } else {
            textView.setVisibility(View.VISIBLE);
            imageView.setVisibility(imageView.getDrawable() != null ? View.VISIBLE : View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        }
    }

    public void setRefreshEnabled(boolean enable) {
        swipeRefresh.setEnabled(enable);
    }

    /**
     * Called when a load ends with an empty list. Error 0 hides the empty view, and any other code
     * fills it with the data layer's message.
     */
    public void showLoadError(int error) {
        progressBar.setVisibility(View.GONE);
        if (error != 0) {
            String msg = DataManager.getErrorMessage(error, progressBar.getContext());
            boolean showRetry;
            // Code -3 gets the offline picture and no retry button, as reconnection triggers
            // reloadIfStale instead. Any other error offers retry.
            if (error == -3) { // no connection
                setPlaceholderImage(R.drawable.ic_no_internet);
                showRetry = false;
            } else {
                setPlaceholderImage(R.drawable.ic_error);
                showRetry = true;
            }
            setEmptyMessage(msg);
            retryButton.setVisibility(showRetry ? View.VISIBLE : View.GONE);
        } else
            emptyView.setVisibility(View.GONE);
    }

    @Override
    public void onBackPressed() {
        supportFinishAfterTransition();
    }

    @Override
    public void onConnectionChange(boolean isConnected) {
        if (isConnected)
            reloadIfStale();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Saved state wins over the intent extra, so the restored category keeps its already
        // loaded articles and page count.
        if (savedInstanceState != null) {
            Category category = savedInstanceState.getParcelable("ctg");
            if (category != null)
                this.category = category;
            lastLoadTime = savedInstanceState.getLong("tim");
        }
        if (category == null)
            category = getIntent().getParcelableExtra("ctg");
        // Without a category the activity closes before any view is looked up.
        if (category == null) {
            finish();
            return;
        }

        setContentView(R.layout.activity_category);

        recyclerView = findViewById(R.id.recycler_view);
        coordinatorLayout = findViewById(R.id.coordinator);
        emptyView = findViewById(R.id.empty_view);
        textView = findViewById(R.id.text);
        imageView = findViewById(R.id.image);
        retryButton = findViewById(R.id.button);
        progressBar = findViewById(R.id.progressbar);
        ((TextView) findViewById(R.id.title)).setText(category.getName());

        setupEdgeToEdge(findViewById(R.id.activity_category));

        setSupportActionBar(findViewById(R.id.toolbar));
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setDisplayShowTitleEnabled(false);
        }

        this.adapter = new CategoryAdapter();

        retryButton.setOnClickListener(
                (v) -> this.onRetryClick(v)
        );

        emptyView.setVisibility(View.GONE);

        swipeRefresh = findViewById(R.id.swipe_refresh);
        swipeRefresh.setColorSchemeColors(ContextCompat.getColor(this, R.color.red));
        swipeRefresh.setRefreshing(refreshing);
        swipeRefresh.setOnRefreshListener(
                this::onRefresh
        );

        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(this.adapter);

        // A recreated screen that had loaded shows the saved category's articles again, with its
        // page count, as reloadIfStale loads nothing within ten minutes.
        if (lastLoadTime != 0) {
            // addItems with newList true resets the page count to 1, so the saved count is read
            // first and put back afterwards. For example, a category saved after three pages stays
            // at 3, and the next load-more asks for page 4.
            int count = category.getCount();
            this.adapter.addItems(category.getFeatured(), true);
            category.setCount(count);
        }

        // Swipe-to-refresh stays off until some load has succeeded; rebuildItems later enables it
        // whenever the list holds articles.
        setRefreshEnabled(lastLoadTime != 0);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels any fetch still running; each task also checks that the activity is running
        // before using it.
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }
        if (loadMoreTask != null) {
            loadMoreTask.cancel(true);
            loadMoreTask = null;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        updateSoftkeysVisibility();

        Analytics.logScreenView("Category: " + category.getName(), this);

        // Resuming for the first time, or after more than ten idle minutes, reloads the category.
        reloadIfStale();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These keys must match those read in onCreate.
        outState.putParcelable("ctg", category);
        outState.putLong("tim", lastLoadTime);
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    /**
     * Holds the activity weakly so a fetch still running does not keep a closed screen in memory.
     * Articles are collected into items on the worker thread and used on the main thread only
     * after doInBackground returns.
     */
    private static class LoadTask extends AsyncTask<Void, Void, Integer> {
        private final WeakReference<CategoryActivity> activityRef;
        private final ArrayList<Article> items;

        LoadTask(CategoryActivity activity) {
            this.items = new ArrayList<>();
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        protected Integer doInBackground(Void... params) {
            CategoryActivity activity = this.activityRef.get();
            if (Tools.isActivityRunning(activity)) {
                // The result is an error code: 0 counts as success, since onPostExecute records
                // the load time only for 0, and -1 marks an activity that is gone.
                return App.getSyncManager().loadCategory(activity.category, true, items);
            }
            return -1;
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            CategoryActivity activity = activityRef.get();
            if (Tools.isActivityRunning(activity)) {
                // Articles are replaced only when some arrived, so a failed refresh keeps the old
                // list on screen.
                if (items.size() > 0)
                    activity.adapter.addItems(items, true);
                if (result == 0)
                    activity.lastLoadTime = System.currentTimeMillis();
                activity.setRefreshing(false);
                activity.setLoadingState(false);
                // With nothing to show, the error fills the empty view; with articles on screen it
                // becomes a snackbar instead.
                if (activity.adapter.getItemCount() == 0)
                    activity.showLoadError(result);
                else
                    activity.showError(result);
            }
        }
    }

    /**
     * Fetches the page after the category's current page count. page holds that count, so a count
     * of 2 requests page 3.
     */
    private static class LoadMoreTask extends AsyncTask<Void, Void, Integer> {
        private final WeakReference<CategoryActivity> activityRef;
        private final ArrayList<Article> items;
        private final int page;

        LoadMoreTask(CategoryActivity activity, int currentCount) {
            this.items = new ArrayList<>();
            this.activityRef = new WeakReference<>(activity);
            this.page = currentCount;
        }

        @Override
        protected Integer doInBackground(Void... params) {
            CategoryActivity activity = this.activityRef.get();
            if (Tools.isActivityRunning(activity)) {
                return App.getSyncManager().loadCategoryPage(activity.category, items, page + 1);
            }
            return -1;
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            CategoryActivity activity = activityRef.get();
            if (Tools.isActivityRunning(activity)) {
                // Called even with no articles, so the adapter ends paging and drops its load-more
                // row.
                activity.adapter.addItems(items, false);
                if (items.size() == 0)
                    activity.showError(result);
                Category category = activity.category;
                if (category != null) {
                    Bundle bundle = new Bundle();
                    bundle.putString("id", Integer.toString(category.getCategoryId()));
                    bundle.putString("name", category.getName());
                    bundle.putString("page", Integer.toString(page + 1));
                    // end is true when the page brought no articles.
                    bundle.putString("end", Boolean.toString(items.size() == 0));
                    Analytics.logEvent("category_load_more", bundle);
                }
            }
        }
    }

    /**
     * Rows are ItemKey entries whose type is 2 for an article or 1001 for the trailing load-more
     * row. The article list itself lives in category.getFeatured(), and items is derived from it.
     */
    private class CategoryAdapter extends BaseAdapter implements ImageLoadListener {
        private ArrayList<ItemKey> items;

        CategoryAdapter() {
            this.items = new ArrayList<>();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            int itemType = this.getItemViewType(position);
            ItemKey item = this.items.get(position);
            if (itemType == 2) // article
                ((ArticleHolder)holder).bind((Article) item.value);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            switch (viewType) {
                case 2: // article
                    // Article rows report clicks back to this adapter as their listener.
                    return ArticleHolder.createHolder(inflater, parent)
                                        .setListener(this);
                default:
                    // Other types, such as the load-more row, are built by BaseAdapter.
                    return super.onCreateViewHolder(parent, viewType);
            }
        }

        @Override
        protected void loadMore() {
            super.loadMore();
            if (category != null) {
                // The category's page count is passed so the task asks for the following page.
                loadMoreTask = new LoadMoreTask(CategoryActivity.this, category.getCount());
                loadMoreTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }

        void addItems(ArrayList<Article> items, boolean newList) {
            if (category != null) {
                if (!newList) { // Add from load-more networking.
                    ArrayList<Article> featured = category.getFeatured();
                    ArrayList<ItemKey> keys = new ArrayList<>();
                    // Each incoming article is kept only if its id is not already in the featured
                    // list. For example, featured ids 5 and 7 with incoming 7 and 9 add only 9, to
                    // both featured and the new rows.
                    for (Article a : items) {
                        boolean exists = false;
                        for (int i = featured.size(); --i >= 0; ) {
                            if (featured.get(i).getArticleId() == a.getArticleId()) {
                                exists = true;
                                break;
                            }
                        }
                        if (!exists) {
                            featured.add(a);
                            keys.add(new ItemKey(2, a));
                        }
                    }
                    // insert before the load-more item (type 1001), or at the top if there is none
                    int pos = 0;
                    // Scanning from the end finds the last load-more row. If none exists, the loop
                    // ends with pos at -1.
                    for (pos = this.items.size(); --pos >= 0; ) {
                        ItemKey key = this.items.get(pos);
                        if (key.type == 1001) {
                            break;
                        }
                    }
                    if (pos < 0)
                        pos = 0;
                    this.items.addAll(pos, keys);
                    notifyItemRangeInserted(pos, keys.size());
                    // A page whose articles were all duplicates counts as the end of paging, the
                    // same as an empty page.
                    hasMore = (keys.size() > 0);
                    loading = false;

                    if (!hasMore) {
                        // With no more pages, the row just after the inserted articles, which is
                        // the load-more row, is removed.
                        this.items.remove(pos + keys.size());
                        notifyItemRemoved(pos + keys.size());
                    }
                    // The page count grows whenever the server returned articles, even if all were
                    // duplicates, so the next request moves past that page.
                    if (items.size() > 0)
                        category.setCount(category.getCount() + 1);
                }
                else { // Replace from load-all networking.
                    // A full load replaces featured, resets the page count to 1, and then rebuilds
                    // all rows from it.
                    hasMore = items.size() > 0;
                    category.setFeatured(items);
                    category.setCount(1);
                    rebuildItems();
                }
            }
        }

        void rebuildItems() {
            if (category != null) {
                ArrayList<ItemKey> newItems = new ArrayList<>();
                ArrayList<Article> featured = category.getFeatured();
                for (int i = 0; i < featured.size(); i++) {
                    Article article = featured.get(i);
                    newItems.add(new ItemKey(2, article));
                }
                // The load-more row is added only below articles, and only while more pages may
                // exist.
                if (newItems.size() > 0 && hasMore)
                    newItems.add(new ItemKey(1001)); // load-more item

                this.items = newItems;
                notifyDataSetChanged();

                // Swipe-to-refresh follows whether the list has any articles.
                setRefreshEnabled(newItems.size() > 0);
            }
        }

        @Override
        public void onArticleClick(Article article, ImageView imageView) {
            // The tapped article's index in featured, found by equals, lets the article screen
            // open at that position within the whole list. An article that is not found opens
            // nothing.
            ArrayList<Article> featured = category.getFeatured();
            if (featured != null) {
                int pos = featured.indexOf(article);
                if (pos >= 0)
                    ArticleActivity.openArticle(pos, featured, CategoryActivity.this);
            }
        }

        @Override
        public int getItemCount() {
            return this.items.size();
        }

        @Override
        public int getItemViewType(int position) {
            return this.items.get(position).type;
        }
    }
}
