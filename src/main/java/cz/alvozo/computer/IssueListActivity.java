/*
 * Shows a list of issues two per row in a RecyclerView, with a filter row that switches between
 * the main issue list and the stored favorites. Background tasks for refresh, paging, loading
 * favorites and deleting each hold the activity through a WeakReference, check in onPostExecute
 * that it is still running, then change the shared issues or favoriteIssues lists and have
 * IssueAdapter rebuild its rows. The adapter's row count is derived from whichever list
 * showFavorites selects: a top spacer, the filter row, one row per pair of issues and an optional
 * pagination row. Both lists and the filter flag go into the saved instance state and are read
 * back in onCreate, and onDestroy cancels the refresh and load-more tasks it still holds.
 */
package cz.alvozo.computer;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import adapter.PagingAdapter;

import app.home.cells.EmptyHolder;
import app.home.cells.IssueFilterHolder;
import app.home.cells.IssueHolder;

import cz.dornetix.tools.AsyncTask;
import cz.dornetix.tools.Tools;
import cz.alvozo.computer.ui.CircleProgressBar;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import app.article.DownloadTask;

import app.article2.Analytics;
import app.article2.AppActions;
import app.article2.ArchiveDownloader;
import app.article2.ArticleManager;
import app.article2.SubscriptionManager;

public class IssueListActivity extends BaseEdgeActivity {

	/**
	 * Shown only when the displayed list has no issues; updateItems toggles it.
	 */
	private View emptyView;
	private CircleProgressBar progressBar;

	private RecyclerView recyclerView;
	private SwipeRefreshLayout swipeRefresh;
	private IssueAdapter adapter;

	/**
	 * Main list, grown by LoadMoreTask pages and replaced wholesale by setIssues. It is kept even
	 * while favorites are shown.
	 */
	private ArrayList<DownloadTask> issues = new ArrayList<DownloadTask>();
	/**
	 * Stored issues from loadStoredIssues. The two lists may hold different objects for one issue,
	 * so other code matches entries by getKey.
	 */
	private ArrayList<DownloadTask> favoriteIssues = new ArrayList<DownloadTask>();

	/**
	 * Picks which list the adapter displays and turns off swipe refresh and paging while true.
	 */
	private boolean showFavorites = false;

	/**
	 * Kept so onDestroy can cancel the running refresh; cleared in onPostExecute.
	 */
	private RefreshIssuesTask refreshTask = null;
	/**
	 * Kept so onDestroy and setIssues can cancel a page request; also cleared in onPostExecute.
	 */
	private LoadMoreTask loadMoreTask = null;

	private void showPrintTerminatedWarning() {
		// The dialog has no title; its first button opens the store site and the second just
		// closes.
		AppActions.showDialog(null,
				getString(R.string.print_terminated_warning),
				getString(R.string.print_terminated_ikiosek),
				v -> openStoreWebsite(v),
				getString(R.string.close),
				null,
				this);
	}

	private void openStoreWebsite(View v) {
		// The view argument is ignored; only the activity context is needed to open the page.
		Tools.openUrl("https://www.newsstand.example/magazine/", this);
	}

	private void onLogoClick(View view) {
		scrollToTop();
	}

	private void scrollToTop() {
		LinearLayoutManager lm = (LinearLayoutManager)recyclerView.getLayoutManager();
		if (lm != null) {
			// Jump close to the top first so the smooth scroll stays short
			if (lm.findFirstVisibleItemPosition() > 3) {
				recyclerView.scrollToPosition(3);
			}
		}
		// Runs even when there is no LinearLayoutManager; then the smooth scroll starts from
		// wherever the list is.
		recyclerView.smoothScrollToPosition(0);
	}

	//----------------------------------------------------------------------------------------------
	// Refresh
	//----------------------------------------------------------------------------------------------

	private void refreshIssues() {
		// The new task replaces the stored reference, so onDestroy can cancel only the most recent
		// refresh.
		refreshTask = new RefreshIssuesTask(this);
		refreshTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * Reloads the full main list. A result of 0 counts as success; doInBackground returns -1 when
	 * the activity is gone.
	 */
	private static class RefreshIssuesTask extends AsyncTask<Void,Void,Integer> {

		private final ArrayList<DownloadTask> refreshedIssues = new ArrayList<DownloadTask>();
		/**
		 * The issues shown as the refresh starts, copied on the UI thread, where the activity's
		 * list goes on changing while the refresh runs.
		 */
		private final ArrayList<DownloadTask> knownIssues;
		private final WeakReference<IssueListActivity> activityRef;

		RefreshIssuesTask(IssueListActivity activity) {
			activityRef = new WeakReference<IssueListActivity>(activity);
			knownIssues = new ArrayList<DownloadTask>(activity.issues);
		}

		@Override
		protected Integer doInBackground(Void... params) {
			IssueListActivity activity = activityRef.get();
			if (Tools.isActivityRunning(activity)) {
				ArrayList<DownloadTask> tmp = new ArrayList<DownloadTask>();
				// Fills tmp and returns the load status that onPostExecute checks.
				int result = App.getSyncManager().loadIssues(true, tmp);
				for (DownloadTask iss : tmp) {
					// Reuse the already known instance of the same issue
					DownloadTask existing = iss;
					// Scan the shown list for the same key and keep that instance, so state
					// already set on it (such as the finished flag reset after a delete) carries
					// over instead of being replaced by a fresh copy.
					for (int i = knownIssues.size() - 1; i >= 0; --i) {
						DownloadTask candidate = knownIssues.get(i);
						if (iss.getKey().equals(candidate.getKey())) {
							existing = candidate;
							break;
						}
					}
					refreshedIssues.add(existing);
				}
				return result;
			}
			return -1;
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			IssueListActivity activity = activityRef.get();
			if (Tools.isActivityRunning(activity)) {
				activity.refreshTask = null;
				// A failed refresh keeps the issues shown; its list is empty or partial.
				if (result == 0)
					activity.adapter.setIssues(refreshedIssues);
				else
					activity.adapter.updateItems();
				// The swipe spinner and the first-load progress bar are cleared whether the
				// refresh worked or not.
				activity.swipeRefresh.setRefreshing(false);
				activity.progressBar.setVisibility(View.GONE);
			}
		}
	}

	//----------------------------------------------------------------------------------------------
	// Delete
	//----------------------------------------------------------------------------------------------

	private static class DeleteIssueTask extends AsyncTask<Void,Void,Void> {

		/**
		 * The finished issue to delete. reloadIssue runs on it in the background, and
		 * onPostExecute updates both lists by its key.
		 */
		private final DownloadTask issue;
		private final WeakReference<IssueListActivity> activityRef;

		DeleteIssueTask(IssueListActivity activity, DownloadTask issue) {
			this.issue = issue;
			activityRef = new WeakReference<IssueListActivity>(activity);
		}

		@Override
		protected Void doInBackground(Void... voids) {
			Activity context = activityRef.get();
			if (Tools.isActivityRunning(context)) {
				ArticleManager.reloadIssue(issue, context.getApplicationContext());
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void aVoid) {
			super.onPostExecute(aVoid);
			IssueListActivity activity = activityRef.get();
			if (Tools.isActivityRunning(activity)) {
				if (activity.showFavorites) {
					// With favorites shown, the deleted entry leaves the favorites list and the
					// main-list entry with the same key gets its finished flag reset, so it shows
					// as not downloaded.
					activity.favoriteIssues.remove(issue);
					for (int i = activity.issues.size() - 1; i >= 0; --i) {
						DownloadTask iss = activity.issues.get(i);
						if (iss.getKey().equals(issue.getKey())) {
							iss.setFinished(false);
							break;
						}
					}
				} else {
					// With the main list shown, the favorite copy is found by key because it may
					// be a different object from the one deleted.
					for (int i = activity.favoriteIssues.size() - 1; i >= 0; --i) {
						DownloadTask iss = activity.favoriteIssues.get(i);
						if (iss.getKey().equals(issue.getKey())) {
							activity.favoriteIssues.remove(i);
							break;
						}
					}
				}
				activity.adapter.updateItems();
			}
		}
	}

	//----------------------------------------------------------------------------------------------
	// Favorites
	//----------------------------------------------------------------------------------------------

	private void loadFavorites() {
		LoadFavoritesTask task = new LoadFavoritesTask(this);
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * Reads the stored issues in the background. The result replaces favoriteIssues wholesale
	 * rather than merging into it.
	 */
	private static class LoadFavoritesTask extends AsyncTask<Void,Void,ArrayList<DownloadTask>> {

		private final WeakReference<IssueListActivity> activityRef;

		LoadFavoritesTask(IssueListActivity activity) {
			activityRef = new WeakReference<IssueListActivity>(activity);
		}

		@Override
		protected ArrayList<DownloadTask> doInBackground(Void... voids) {
			IssueListActivity activity = activityRef.get();
			if (Tools.isActivityRunning(activity)) {
				return App.getSyncManager().loadStoredIssues(activity);
			}
			// Returns an empty list when the activity is gone; onPostExecute then checks again and
			// applies nothing.
			return new ArrayList<DownloadTask>();
		}

		@Override
		protected void onPostExecute(ArrayList<DownloadTask> favorites) {
			super.onPostExecute(favorites);
			IssueListActivity activity = activityRef.get();
			if (Tools.isActivityRunning(activity)) {
				activity.favoriteIssues = favorites;
				if (activity.showFavorites) {
					// Rows are rebuilt only while favorites are shown, because the main list's
					// rows do not depend on them.
					activity.adapter.updateItems();
				}
			}
		}
	}

	//----------------------------------------------------------------------------------------------
	// Load more
	//----------------------------------------------------------------------------------------------

	private static class LoadMoreTask extends AsyncTask<Void,Void,Integer> {

		/**
		 * Size of the main list when the page was asked for; for 22 issues it requests items from
		 * offset 22 on.
		 */
		private final int offset;
		private final ArrayList<DownloadTask> loadedIssues = new ArrayList<DownloadTask>();
		private final WeakReference<IssueListActivity> activityRef;

		LoadMoreTask(IssueListActivity activity, int offset) {
			this.offset = offset;
			activityRef = new WeakReference<IssueListActivity>(activity);
		}

		@Override
		protected Integer doInBackground(Void... voids) {
			if (Tools.isActivityRunning(activityRef.get())) {
				// Asks for a page of 14, the same size appendIssues compares against to decide
				// whether more pages exist.
				return App.getSyncManager().loadIssuePage(offset, 14, loadedIssues);
			}
			return -1;
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			IssueListActivity activity = activityRef.get();
			if (Tools.isActivityRunning(activity)) {
				activity.loadMoreTask = null;
				// The load status is not checked. An empty or short page just ends paging, because
				// appendIssues sees fewer than 14 items.
				activity.adapter.appendIssues(loadedIssues);
			}
		}
	}

	//----------------------------------------------------------------------------------------------
	// Start
	//----------------------------------------------------------------------------------------------

	public static void start(Activity activity) {
		// The activity opens only when AppActions.canStart allows it.
		if (AppActions.canStart(activity)) {
			Intent intent = new Intent(activity, IssueListActivity.class);
			activity.startActivity(intent);
		}
	}

	//----------------------------------------------------------------------------------------------
	// Activity lifecycle
	//----------------------------------------------------------------------------------------------

	@Override
	protected void onInsetsChanged(int topInset, int bottomInset) {
		super.onInsetsChanged(topInset, bottomInset);
		// Only the bottom inset becomes padding on the list, so the last row can scroll clear of
		// it.
		recyclerView.setPadding(0, 0, 0, bottomInset);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// For request 7001 with RESULT_OK the rows are rebuilt from the current lists; nothing is
		// reloaded.
		if (requestCode == 7001 && resultCode == RESULT_OK) {
			adapter.updateItems();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_issue_list);

		// Find views
		recyclerView = findViewById(R.id.recycler_view);

		View root = findViewById(R.id.activity_issue_list);
		// recyclerView is found before this call because onInsetsChanged pads it.
		setupEdgeToEdge(root);

		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		ActionBar ab = getSupportActionBar();
		if (ab != null) {
			ab.setDisplayShowTitleEnabled(false);
			ab.setDisplayHomeAsUpEnabled(true);
		}

		progressBar = findViewById(R.id.progressbar);

		emptyView = findViewById(R.id.empty);
		emptyView.setVisibility(View.GONE);

		swipeRefresh = findViewById(R.id.swipe_refresh);
		swipeRefresh.setColorSchemeResources(R.color.red);
		// Stays off until updateItems first runs. On a cold start with no issues, that is after
		// RefreshIssuesTask finishes.
		swipeRefresh.setEnabled(false);
		swipeRefresh.setOnRefreshListener(() -> refreshIssues());

		recyclerView.setLayoutManager(new LinearLayoutManager(this));
		// The adapter is created here but attached only at the end, after it has data or a refresh
		// has started. setIssues needs swipeRefresh and emptyView, which are assigned above.
		adapter = new IssueAdapter();

		findViewById(R.id.logo).setOnClickListener(v -> onLogoClick(v));

		// Load issues
		if (savedInstanceState != null) {

			// Restore issues
			ArrayList<DownloadTask> tmpIssues = savedInstanceState.getParcelableArrayList("fris");
			ArrayList<DownloadTask> loadedIssues = new ArrayList<DownloadTask>();
			if (tmpIssues != null) {
				for (DownloadTask iss : tmpIssues) {
					// A restored issue that a running ArchiveDownloader is still handling is
					// swapped for that downloader's host, so the row shows the object the download
					// updates.
					ArchiveDownloader archiveTask = App.getSyncManager().findListener(iss);
					DownloadTask updatedIssue;
					if (archiveTask != null) {
						updatedIssue = archiveTask.getHost();
						loadedIssues.add(updatedIssue);
					} else {
						loadedIssues.add(iss);
					}
					// Reassigned on each pass to the same list; with an empty saved list, issues
					// stays the field's empty list.
					issues = loadedIssues;
				}
			}

			// Restore favorites
			ArrayList<DownloadTask> tmpFavorites = savedInstanceState.getParcelableArrayList("frsv");
			if (tmpFavorites != null) {
				favoriteIssues = tmpFavorites;
			}

			showFavorites = savedInstanceState.getBoolean("frfl", false);
		} else {
			// Issues the sync manager already holds are reused. A null result keeps the empty list
			// and leads to a refresh below.
			ArrayList<DownloadTask> loadedIssues = App.getSyncManager().getArticleSource().getDownloads();
			if (loadedIssues != null) {
				issues = loadedIssues;
			}
		}

		// Issues already available are shown at once. Otherwise the progress bar stays until
		// RefreshIssuesTask finishes.
		if (issues.size() > 0) {
			progressBar.setVisibility(View.GONE);
			adapter.setIssues(issues);
			progressBar.setVisibility(View.GONE);
		} else {
			refreshIssues();
		}

		// Favorites also reload when a saved favorites list was empty.
		if (favoriteIssues.size() == 0) {
			loadFavorites();
		}

		recyclerView.setAdapter(adapter);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Canceling here, together with the running checks in each onPostExecute, keeps finished
		// tasks from touching a destroyed activity.
		if (refreshTask != null) {
			refreshTask.cancel(true);
			refreshTask = null;
		}
		if (loadMoreTask != null) {
			loadMoreTask.cancel(true);
			loadMoreTask = null;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		App.setCurrentActivityName(IssueListActivity.class.getName());
		Analytics.logScreenView("Issue List", this);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The keys match the ones onCreate reads back.
		outState.putBoolean("frfl", showFavorites);
		outState.putParcelableArrayList("fris", issues);
		outState.putParcelableArrayList("frsv", favoriteIssues);
	}

	@Override
	public boolean onSupportNavigateUp() {
		onBackPressed();
		return true;
	}

	/**
	 * Turns the displayed list into rows and handles row events. loading and hasMore are
	 * PagingAdapter fields that it keeps in step with the main list.
	 */
	private class IssueAdapter extends PagingAdapter implements IssueFilterHolder.FilterListener, IssueHolder.IssueListener {

		/**
		 * Row count derived in updateItems; getItemCount returns it unchanged.
		 */
		private int itemCount = 0;
		/**
		 * Number of issue rows, each holding up to two issues.
		 */
		private int pairCount = 0;

		/**
		 * Whichever list updateItems last picked; onBindViewHolder reads issues from it.
		 */
		private ArrayList<DownloadTask> displayedIssues;
		/** Whether the main list may have further pages, also while favorites are shown. */
		private boolean mainHasMore = false;

		/**
		 * Appends the page to the main list even when favorites are shown.
		 */
		private void appendIssues(ArrayList<DownloadTask> issues) {
			IssueListActivity.this.issues.addAll(issues);
			loading = false;
			// Only a full page of 14 suggests more; a page of 9 ends paging.
			mainHasMore = issues.size() == 14;
			hasMore = !showFavorites && mainHasMore;
			updateItems();
		}

		private void updateItems() {

			displayedIssues = showFavorites ? favoriteIssues : IssueListActivity.this.issues;

			if (displayedIssues.size() > 0) {

				// Pair count
				int pc = displayedIssues.size() / 2;
				if (pc * 2 < displayedIssues.size()) {
					++pc;
				}
				pairCount = pc;

				// Item count: fixed (2) + pair + pagination holder (1)
				itemCount = 2 + pairCount;
				if (hasMore && !showFavorites) {
					++itemCount;
				}
			} else {
				pairCount = 0;
				itemCount = 2;
			}

			swipeRefresh.setEnabled(!showFavorites);
			// itemCount exceeds 2 only when the displayed list has at least one issue.
			emptyView.setVisibility(itemCount > 2 ? View.GONE : View.VISIBLE);
			notifyDataSetChanged();
		}

		private void onWarningClick(View button) {
			showPrintTerminatedWarning();
		}

		private void setIssues(ArrayList<DownloadTask> issues) {
			// A page still loading was asked at the old list's offset, so it is dropped.
			if (loadMoreTask != null) {
				loadMoreTask.cancel(true);
				loadMoreTask = null;
			}
			loading = false;
			IssueListActivity.this.issues = issues;
			// A list of at least 8 issues is taken as possibly having more pages; 7 issues show no
			// pagination row.
			mainHasMore = issues.size() >= 8;
			hasMore = !showFavorites && mainHasMore;
			updateItems();
		}

		@Override
		public int getItemCount() {
			return itemCount;
		}

		@Override
		public int getItemViewType(int position) {
			// -1 top spacer, 50 filter, 1001 pagination row, 51 issue pair
			if (position == 0) return -1;
			if (position == 1) return 50;
			// With 3 pairs, positions 2 to 4 are issue rows and position 5 is the pagination row.
			if (position >= pairCount + 2) return 1001;
			return 51;
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			LayoutInflater inflater = LayoutInflater.from(parent.getContext());

			if (viewType == 52) {
				TextView tv = (TextView)inflater.inflate(R.layout.cell_issue_warning, parent, false);
				String readMore = getString(R.string.print_warning);
				SpannableString ss = new SpannableString(readMore);
				int wordIndex = readMore.lastIndexOf(" ") + 1;
				if (wordIndex > 0) {
					UnderlineSpan underline = new UnderlineSpan();
					ss.setSpan(underline, wordIndex, readMore.length(), 0);
					ForegroundColorSpan color = new ForegroundColorSpan(
							ContextCompat.getColor(
							IssueListActivity.this, R.color.red));
					ss.setSpan(color, wordIndex, readMore.length(), 0);
				}
				tv.setText(ss);
				tv.setOnClickListener(v -> onWarningClick(v));
				return EmptyHolder.wrap(tv);
			} else if (viewType == 50) {
				// The filter row starts in the current filter state and reports changes back to
				// onFilterChanged.
				IssueFilterHolder filter = IssueFilterHolder.createHolder(inflater, parent).setListener(this);
				filter.setFilterSelected(showFavorites);
				return filter;
			} else if (viewType == 51) {
				return IssueHolder.createHolder(inflater, parent).setListener(this);
			} else if (viewType == -1) {
				// Spacer row created with a height argument of 1.
				return EmptyHolder.createWithHeight(IssueListActivity.this, 1);
			}
			// Other types, such as the pagination row 1001, use PagingAdapter's holder.
			return super.onCreateViewHolder(parent, viewType);
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			if (getItemViewType(position) != 51) {
				return;
			}

			// position - header view holder count
			position -= 2;
			position *= 2;

			DownloadTask first = null;
			if (position >= 0 && position <= displayedIssues.size() - 1) {
				first = displayedIssues.get(position);
			}

			DownloadTask second = null;
			if (++position >= 1 && position <= displayedIssues.size() - 1 && ((position - 1) < displayedIssues.size() - 1)) {
				second = displayedIssues.get(position);
			}

			((IssueHolder)holder).bind(first, second);
		}

		@Override
		protected void onLoadMore() {
			super.onLoadMore();
			// Set before starting the task; appendIssues or setIssues clears it.
			loading = true;
			// The offset is the main list's current size, so the next page starts after the last
			// issue held.
			loadMoreTask = new LoadMoreTask(IssueListActivity.this, IssueListActivity.this.issues.size());
			loadMoreTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}

		@Override
		public void onDownloadRequested(DownloadTask issue) {
			// Without an active premium subscription the request is ignored silently.
			if (!SubscriptionManager.isPremiumActive(IssueListActivity.this)) {
				return;
			}
			// An issue that is already downloading or downloaded does not start a second download.
			if (issue.isRunning() || issue.isFinished()) {
				return;
			}
			if (Tools.isConnected(IssueListActivity.this)) {
				// The download gets the application context rather than the activity.
				new ArchiveDownloader(issue).start(IssueListActivity.this.getApplicationContext());
				Analytics.logArchiveIssue(issue, "download");
			} else {
				String message = ArticleManager.getErrorMessage(-3, IssueListActivity.this);
				AppActions.showMessage(message, IssueListActivity.this);
			}
		}

		@Override
		public void onDownloadFinished(DownloadTask issue) {
			// Reloads favorites so the newly stored issue appears among them.
			loadFavorites();
		}

		@Override
		public void onOpenRequested(DownloadTask issue) {
			IssueActivity.start(issue, IssueListActivity.this);
			Analytics.logArchiveIssue(issue, "open");
		}

		@Override
		public void onRemoveRequested(DownloadTask issue) {
			// Only finished downloads can be removed; other requests are ignored.
			if (issue.isFinished()) {
				new DeleteIssueTask(IssueListActivity.this, issue).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				Analytics.logArchiveIssue(issue, "delete");
			}
		}

		@Override
		public void onBuyRequested(DownloadTask issue) {
			PurchaseActivity.start(IssueListActivity.this);
			Analytics.logArchiveIssue(issue, "purchase");
		}

		@Override
		public void onFilterChanged(boolean showFavorites) {
			IssueListActivity.this.showFavorites = showFavorites;
			// Favorites are loaded in one piece and never paged; the main list pages on as before.
			hasMore = !showFavorites && mainHasMore;
			adapter.updateItems();
		}
	}
}
