/*
 * Lists the user's saved articles and lets each one be removed with a left swipe, with an undo
 * snackbar that puts the article back. Each onResume starts LoadArticlesTask, which loads the list
 * off the main thread through the sync manager and hands it to ArticleAdapter. From then on the
 * adapter works on that list and keeps the empty view in step with it. Holding the title for more
 * than a second opens a dialog that opens a single article by its numeric id.
 */
package cz.alvozo.computer;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;

import cz.dornetix.tools.AsyncTask;
import cz.dornetix.tools.Tools;
import cz.alvozo.computer.ui.CircleProgressBar;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import app.article.Article;
import app.article2.Analytics;
import app.article2.AppActions;
import app.home.cells.ArticleHolder;
import app.home.cells.EmptyHolder;
import app.ui.DividerDecoration;
import app.ui.ImageLoadListener;
import app.ui.SwipeCallback;

public class SavedActivity extends BaseEdgeActivity {

	private ArticleAdapter adapter;
	private RecyclerView recyclerView;
	private LoadArticlesTask loadTask;
	private View emptyView;
	private CircleProgressBar progressBar;

	/**
	 * The soft keyboard is requested visible and the field accepts digits only; outside taps do
	 * not close the dialog.
	 */
	private void showArticleIdDialog() {
		LayoutInflater inflater = LayoutInflater.from(this);
		View root = inflater.inflate(R.layout.edittext_promocode, null, false);
		EditText editText = root.findViewById(R.id.dialog_promocode);
		editText.setInputType(InputType.TYPE_CLASS_NUMBER);
		editText.requestFocus();
		editText.setHint(R.string.article_id);
		AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.DialogTheme);
		builder.setTitle(R.string.input_article_id);
		builder.setView(root);
		builder.setPositiveButton(R.string.send, (dialog, ignored) -> onArticleIdEntered(editText, dialog, ignored));
		builder.setNegativeButton(R.string.cancel, (dialog, ignored) -> dismissDialog(dialog, ignored));
		Dialog dialog = builder.create();
		dialog.setCanceledOnTouchOutside(false);
		if (dialog.getWindow() != null) {
			dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		}
		dialog.show();
	}

	private void onArticleIdEntered(EditText editText, DialogInterface dialog, int ignored) {
		// Blank input does nothing. Input that Integer.decode rejects, such as a number too large
		// for an int, is dropped without any message once the dialog is dismissed.
		String id = editText.getText().toString().trim();
		if (!TextUtils.isEmpty(id)) {
			dialog.dismiss();
			try {
				int articleId = Integer.decode(id);
				Article article = new Article(articleId, 1);
				article.setLastDate(System.currentTimeMillis());
				ArticleActivity.openSingleArticle(article, this);
			} catch (Exception e) {
				// an invalid id is ignored
			}
		}
	}

	private static void dismissDialog(DialogInterface dialog, int ignore) {
		dialog.dismiss();
	}

	/**
	 * Both removal and undo log through here with the screen set to list; isSaved chooses the
	 * event name.
	 */
	private void trackSaveEvent(Article article, boolean isSaved) {
		Bundle params = Analytics.articleBundle(article);
		params.putString("screen", "list");
		Analytics.logEvent(isSaved ? "article_save" : "article_remove", params);
	}

	public static void start(Activity context) {
		// Offline, the screen is not started at all.
		if (AppActions.checkOnline(context)) {
			context.startActivity(new Intent(context, SavedActivity.class));
		}
	}

	@Override
	protected void onInsetsChanged(int topInset, int bottomInset) {
		super.onInsetsChanged(topInset, bottomInset);
		recyclerView.setPadding(0, 0, 0, bottomInset);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_saved);
		recyclerView = findViewById(R.id.recycler_view);
		setupEdgeToEdge(findViewById(R.id.activity_saved));
		setSupportActionBar(findViewById(R.id.toolbar));
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setDisplayShowTitleEnabled(false);
		}
		progressBar = findViewById(R.id.progressbar);
		emptyView = findViewById(R.id.empty);
		emptyView.setVisibility(View.GONE);
		adapter = new ArticleAdapter();
		recyclerView.setLayoutManager(new LinearLayoutManager(this));
		recyclerView.setAdapter(adapter);
		recyclerView.addItemDecoration(new DividerDecoration(recyclerView.getContext()) {
			@Override
			public boolean shouldDrawDivider(int position) {
				return super.shouldDrawDivider(position);
			}
		});
		SwipeCallback callback = new SwipeCallback(0, ItemTouchHelper.LEFT);
		callback.setListener(adapter);
		new ItemTouchHelper(callback).attachToRecyclerView(recyclerView);
		findViewById(R.id.title).setOnTouchListener(new LongPressTouchListener());
	}

	@Override
	protected void onDestroy() {
		// Cancels a load still in flight; the task's callbacks also check that the activity is
		// running before touching it.
		super.onDestroy();
		if (loadTask != null) {
			loadTask.cancel(true);
			loadTask = null;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		Analytics.logScreenView("Saved", this);
		// A fresh load runs on every resume, so articles saved or removed elsewhere appear when
		// the user returns here.
		loadTask = new LoadArticlesTask(this);
		loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	@Override
	public boolean onSupportNavigateUp() {
		onBackPressed();
		return true;
	}

	/**
	 * Holds the activity weakly so a pending load does not keep a destroyed activity alive;
	 * articles is filled on the background thread and handed over in onPostExecute.
	 */
	private static class LoadArticlesTask extends AsyncTask<Void, Void, Integer> {

		private final WeakReference<SavedActivity> activityRef;
		private final ArrayList<Article> articles = new ArrayList<>();

		LoadArticlesTask(SavedActivity activity) {
			activityRef = new WeakReference<>(activity);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			SavedActivity activity = activityRef.get();
			if (Tools.isActivityRunning(activity)) {
				activity.progressBar.setVisibility(View.VISIBLE);
				activity.emptyView.setVisibility(View.GONE);
				activity.recyclerView.setVisibility(View.GONE);
			}
		}

		@Override
		protected Integer doInBackground(Void... voids) {
			// Returns -1 without loading when the activity is gone, and otherwise returns the sync
			// manager's result code; onPostExecute ignores the code and shows whatever was added
			// to articles.
			if (Tools.isActivityRunning(activityRef.get())) {
				return App.getSyncManager().loadSavedArticles(articles);
			}
			return -1;
		}

		@Override
		protected void onPostExecute(Integer responseCode) {
			super.onPostExecute(responseCode);
			SavedActivity activity = activityRef.get();
			if (Tools.isActivityRunning(activity)) {
				// Clearing loadTask keeps onDestroy from cancelling a task that has already
				// finished.
				activity.loadTask = null;
				activity.adapter.setArticles(articles);
				activity.progressBar.setVisibility(View.GONE);
				activity.recyclerView.setVisibility(View.VISIBLE);
			}
		}
	}

	private class ArticleAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
		implements ImageLoadListener, SwipeCallback.SwipeListener {

		private ArrayList<Article> articles;

		@Override
		public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
			if (getItemViewType(position) == 2) {
				((ArticleHolder) holder).bind(articles.get(position));
			}
		}

		@NonNull
		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
			LayoutInflater inflater = LayoutInflater.from(parent.getContext());
			if (viewType == 2) {
				return ArticleHolder.createInflatedHolder(inflater, parent).setListener(this);
			}
			return EmptyHolder.createInGroup(parent);
		}

		public void setArticles(ArrayList<Article> savedArticles) {
			// The list is kept by reference, so later swipes and undos change the loaded list
			// itself.
			articles = savedArticles;
			notifyDataSetChanged();
			emptyView.setVisibility(savedArticles.size() > 0 ? View.GONE : View.VISIBLE);
		}

		@Override
		public void onSwiped(int position) {
			// The article is removed locally first, then moved to the cache by the sync manager
			// and logged. Removing the last item uses notifyDataSetChanged and shows the empty
			// view. The undo action captures position and article, so undo reinserts the article
			// at the same index.
			Article article = articles.get(position);
			articles.remove(position);
			if (articles.size() > 0) {
				notifyItemRemoved(position);
			} else {
				notifyDataSetChanged();
				emptyView.setVisibility(View.VISIBLE);
			}
			App.getSyncManager().moveToCache(article, SavedActivity.this);
			trackSaveEvent(article, false);
			Snackbar.make(recyclerView, R.string.article_removed, Snackbar.LENGTH_LONG)
				.setActionTextColor(ContextCompat.getColor(SavedActivity.this, R.color.red))
				.setAction(R.string.undo, view -> restoreArticle(position, article, view))
				.show();
		}

		private void restoreArticle(int position, Article article, View view) {
			// Reverses onSwiped: it reinserts the article, scrolls to it, hides the empty view and
			// moves the article back to saved storage.
			articles.add(position, article);
			notifyItemInserted(position);
			recyclerView.scrollToPosition(position);
			emptyView.setVisibility(View.GONE);
			App.getSyncManager().moveToSaved(article, SavedActivity.this);
			trackSaveEvent(article, true);
		}

		@Override
		public void onArticleClick(Article article, ImageView ignored) {
			// indexOf depends on how Article defines equality; an article no longer in the list
			// opens nothing, and otherwise the whole list and the position are passed to
			// openArticle.
			int position = articles.indexOf(article);
			if (position >= 0) {
				ArticleActivity.openArticle(position, articles, SavedActivity.this);
			}
		}

		@Override
		public int getItemCount() {
			return articles != null ? articles.size() : 0;
		}

		@Override
		public int getItemViewType(int position) {
			// Every position reports type 2, so binding always casts to ArticleHolder.
			return 2;
		}
	}

	// Opens the article id dialog after the title is held down
	private class LongPressTouchListener implements View.OnTouchListener {

		boolean released = true;
		long downTime;
		Handler handler = new Handler();

		/**
		 * Runs 1200 ms after a press and opens the dialog only if the finger is still down and the
		 * latest press is at least 1150 ms old. For example, press at 0, lift at 800 and press
		 * again at 1000: the first check at 1200 sees a 200 ms hold and does nothing, and the
		 * second check at 2200 fires if the title is still held.
		 */
		private void checkLongPress() {
			if (!released) {
				long heldMillis = System.currentTimeMillis() - downTime;
				if (heldMillis >= 1150) {
					showArticleIdDialog();
				}
			}
		}

		@Override
		public boolean onTouch(View view, MotionEvent event) {
			// Returning true consumes every event, so the title gets no other touch handling.
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				released = false;
				downTime = System.currentTimeMillis();
				handler.postDelayed(this::checkLongPress, 1200);
			}
			if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
				released = true;
			}
			return true;
		}
	}
}
