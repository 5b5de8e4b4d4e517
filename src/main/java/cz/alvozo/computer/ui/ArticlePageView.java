/*
 * Shows one article inside a pull-to-refresh RecyclerView whose rows are a header view (title,
 * date, author, perex, lead image or gallery), a body panel holding a WebView, an optional lock
 * box, ad slots, related articles and a bottom spacer. init must run once before anything else: it
 * finds the views, builds the adapter, configures the WebView and creates the ad views. setArticle
 * binds the article, keeps the rest of the list as related articles and starts ContentLoadTask.
 * The task marks the page as loading, fetches the article in the background, then binds it and
 * gives its HTML to the WebView. When that page finishes, showContent clears the loading flag and
 * rebuilds the rows. The host must forward onPause, onResume, destroy and setVisible to this view.
 */
package cz.alvozo.computer.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.gms.ads.AdSize;

import cz.dornetix.ads.AdMobView;
import cz.dornetix.tools.AsyncTask;
import cz.dornetix.tools.Image;
import cz.dornetix.tools.Log;
import cz.dornetix.tools.Tools;
import cz.dornetix.webview.VideoWebView;
import cz.alvozo.computer.App;
import cz.alvozo.computer.AppConstants;
import cz.alvozo.computer.R;

import app.home.cells.ArticleHolder;
import app.home.cells.EmptyHolder;

import app.article.Article;
import app.article.Gallery;
import app.article.ItemKey;
import app.article.Article2;

import app.article2.Analytics;
import app.article2.AppActions;
import app.article2.ArticleManager;
import app.article2.PrefsStore;
import app.article2.SubscriptionManager;

import app.ui.AdEventListener;
import app.ui.DividerDecoration;
import app.ui.ImageLoadListener;

import java.io.FileInputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class ArticlePageView extends FrameLayout implements AppConstants, ArticleLock.LockListener {
	/**
	 * One AdMobView is built per entry in init, and entry i is served as view type 100 + i, so
	 * these three entries back types 100, 101 and 102; adding an entry needs a matching type in
	 * buildItems.
	 */
	private static final String[] AD_UNIT_IDS = {
			"/AD_NETWORK_ID/AD_UNIT_PATH/mobile_rectangle_2/article",
			"/AD_NETWORK_ID/AD_UNIT_PATH/mobile_rectangle_3/article",
			"/AD_NETWORK_ID/AD_UNIT_PATH/mobile_rectangle_4/article"
	};
	/**
	 * Every ad view accepts all of these sizes and reserves space for the first one as its
	 * placeholder.
	 */
	private static final AdSize[] AD_SIZES = {
			AD_SIZE_300X300, AD_SIZE_300X250, AD_SIZE_336X280
	};
	/**
	 * Indexed by the mode passed to setTextSize, so valid modes are 0 to 4 and mode 2 leaves sizes
	 * unscaled; any other mode throws ArrayIndexOutOfBoundsException.
	 */
	private static final float[] FONT_SCALES = {0.7f, 0.85f, 1.0f, 1.15f, 1.3f};

	private ArticleAdapter adapter;

	private SwipeRefreshLayout swipeRefresh;
	private View topView, bodyView;
	private RecyclerView recyclerView;
	private ArticleListener listener;
	private LinearLayoutManager layoutManager;
	private TextView titleView;
	private TextView dateView, authorView, perexView;
	private ImageView imageView1, imageView2, playView;
	private View imagePanel, selectorView;
	private View premiumTagView;
	private PhotoGalleryView gallery;
	private ProgressBar progressBar;
	private FrameLayout bodyPanel;
	private ArticleLock lock;

	private VideoWebView webView;

	private ArrayList<AdMobView> adViews;

	/**
	 * Non-null only while a load is running; refresh checks it to avoid starting a second load,
	 * and onPostExecute and destroy clear it.
	 */
	private ContentLoadTask loadTask;
	private Article article;
	/**
	 * Copy of the list given to setArticle without the current article; the index of each related
	 * row points into this list.
	 */
	private ArrayList<Article> relatedArticles;
	/**
	 * System font scale read in init and multiplied into the WebView text zoom; it stays 1 if the
	 * setting cannot be read.
	 */
	private float fontScale = 1f;
	/**
	 * loading is true from onPreExecute until showContent; loaded becomes true once a load returns
	 * an article body; visible mirrors the last setVisible call.
	 */
	private boolean visible = false, loading = false, loaded = false;
	/**
	 * openLogged limits article_open to once per visible period; premiumLockLogged limits the lock
	 * event to once per shown content.
	 */
	private boolean openLogged = false, premiumLockLogged = false;
	private final ScrollTracker scrollTracker = new ScrollTracker();

	public ArticlePageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	private void onImageClick(View view) {
		openVideo();
	}

	/**
	 * Each call creates a new task; force is passed through to loadArticle as its refresh flag.
	 */
	private void startLoad(boolean force) {
		loadTask = new ContentLoadTask(this, force);
		loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * Plays the top video through the listener if there is one, otherwise opens the gallery at its
	 * first photo, which onGalleryClick ignores when there is no gallery.
	 */
	private void openVideo() {
		Article2 video = article.getTopVideo();
		if (video != null) {
			if (listener != null) {
				listener.playVideo(video);
			}
		} else {
			onGalleryClick(0);
		}
	}

	/**
	 * Used for pull-to-refresh and by checkLockState; while a load is already running it only
	 * stops the spinner instead of starting a second load.
	 */
	private void refresh() {
		if (loadTask == null) {
			startLoad(true);
		} else {
			swipeRefresh.setRefreshing(false);
		}
	}

	/**
	 * Needs both a loaded body and a visible page. It is called from bindArticle and from
	 * setVisible, so whichever of the two becomes true last sends the event. An author "A, B" is
	 * sent as "A|B".
	 */
	private void logArticleOpen() {
		if (loaded && visible && !openLogged) {
			openLogged = true;
			final Bundle params = Analytics.articleBundle(article);
			final String author = article.getAuthor();
			if (author != null) {
				params.putString("article_author", author.replace(", ", "|"));
			}
			Analytics.logEvent("article_open", params);
		}
	}

	/**
	 * The base URL makes relative links in the built HTML resolve against the portal; when this
	 * page finishes, ArticleWebViewClient calls showContent. Without a WebView (its inflation
	 * failed), content is shown straight away.
	 */
	private void loadContent() {
		if (webView != null) {
			final String content = App.getSyncManager().buildHtml(article, getContext());
			webView.loadDataWithBaseURL("https://www.portal.example/", content, "text/html", "utf-8", null);
		} else {
			showContent();
		}
	}

	/**
	 * Runs on setArticle and again after every load, so it must cope with an article that has no
	 * body yet.
	 */
	private void bindArticle() {
		titleView.setText(article.getTitle());
		dateView.setText(article.formatDate(getContext()));
		final String perex = article.getPerex();
		perexView.setText(perex);
		perexView.setVisibility(TextUtils.isEmpty(perex) ? GONE : VISIBLE);
		if (!TextUtils.isEmpty(article.getAuthor())) {
			authorView.setText(article.getAuthor());
		}
		// A non-empty art image takes priority and goes to the second image view; otherwise the
		// plain image URL goes to the first.
		if (!TextUtils.isEmpty(article.getArtImage())) {
			Image.set(article.getArtImage()).to(imageView2);
		} else {
			Image.set(article.getImageUrl()).to(imageView1);
		}
		playView.setVisibility(article.getTopVideo() != null ? VISIBLE : GONE);
		premiumTagView.setVisibility(article.isPinned() ? VISIBLE : GONE);
		// A full gallery shows the photo selector; when only a photo count is known, the gallery
		// shows just the count and the selector stays hidden.
		if (article.hasPhotos()) {
			imagePanel.setBackgroundResource(R.color.placeholder);
			if (article.getGallery() != null) {
				gallery.setPhotoGallery(article.getGallery());
				gallery.setVisibility(VISIBLE);
				selectorView.setVisibility(VISIBLE);
			} else if (article.getPhotoCount() > 0) {
				gallery.updateCount(article.getPhotoCount(), 0);
				gallery.setVisibility(VISIBLE);
				selectorView.setVisibility(GONE);
			}
		} else {
			imagePanel.setBackgroundResource(R.color.placeholder);
			gallery.setVisibility(GONE);
			selectorView.setVisibility(GONE);
		}
		logArticleOpen();
	}

	/**
	 * The body row's position and height change when rows are rebuilt, so scroll tracking starts
	 * over. Rebuilding after clearing loading adds the ad, lock and related rows.
	 */
	private void showContent() {
		scrollTracker.reset();
		loading = false;
		premiumLockLogged = false;
		adapter.buildItems();
		swipeRefresh.setEnabled(true);
		progressBar.setVisibility(GONE);
		bodyPanel.setVisibility(VISIBLE);
	}

	/**
	 * Must be called once after inflation and before setArticle, setTextSize or the lifecycle
	 * methods, because they use the views and adapter created here.
	 */
	public void init(WebChromeClient chromeClient, ArticleListener listener, ArticleLock.PurchaseListener purchaseListener) {
		this.listener = listener;
		final Context context = getContext();
		layoutManager = new LinearLayoutManager(context);
		recyclerView = findViewById(R.id.recycler_view);
		recyclerView.setLayoutManager(layoutManager);
		// No divider is drawn under the header, body, lock, related header, ad or spacer rows, nor
		// under the last real row just above the spacer.
		recyclerView.addItemDecoration(new DividerDecoration(recyclerView.getContext()) {
			@Override
			public boolean shouldDrawDivider(int position) {
				final int viewType = adapter.getItemViewType(position);
				if (viewType == 20 || viewType == 21 || viewType == 22 || viewType == 23
						|| viewType == 100 || viewType == 101
						|| viewType == 102 || viewType == 1000)
					return false;
				final int itemCount = adapter.getItemCount();
				// The row directly above a trailing spacer (type 1000) gets no divider.
				if (position == itemCount - 2 && adapter.getItemViewType(itemCount - 1) == 1000)
					return false;
				return super.shouldDrawDivider(position);
			}
		});

		adapter = new ArticleAdapter();
		adapter.buildItems();

		swipeRefresh = findViewById(R.id.swipe_refresh);
		swipeRefresh.setColorSchemeResources(R.color.red);
		swipeRefresh.setEnabled(false);
		swipeRefresh.setOnRefreshListener(this::refresh);

		topView = LayoutInflater.from(context).inflate(R.layout.article_content_top, this, false);
		titleView = topView.findViewById(R.id.title);
		authorView = topView.findViewById(R.id.author);
		dateView = topView.findViewById(R.id.date);
		perexView = topView.findViewById(R.id.perex);
		imageView1 = topView.findViewById(R.id.imageview1);
		imageView2 = topView.findViewById(R.id.imageview2);
		playView = topView.findViewById(R.id.play);
		premiumTagView = topView.findViewById(R.id.premium_tag);
		gallery = topView.findViewById(R.id.gallery);
		selectorView = topView.findViewById(R.id.selector);

		bodyView = LayoutInflater.from(context).inflate(R.layout.article_body, this, false);
		progressBar = bodyView.findViewById(R.id.progressbar);
		bodyPanel = bodyView.findViewById(R.id.body_panel);

		AppActions.setupView(topView);
		AppActions.setupView(bodyView);

		// The lock view is created only for users without premium at init time; with lock null,
		// buildItems never adds the lock row.
		if (!SubscriptionManager.isPremiumActive(getContext())) {
			lock = (ArticleLock) LayoutInflater.from(context).inflate(R.layout.article_lock, this, false);
			lock.loadLockContent();
			lock.setPurchaseListener(purchaseListener);
			lock.setLockListener(this);
		}

		imagePanel = topView.findViewById(R.id.image_panel);
		// Keeps the image panel at a 480:306 ratio of the content width. For example, a 1080 px
		// screen with 16 px margins gives 1048 px, and 1048 * 306 / 480 = 668 px with integer
		// division.
		final int contentWidth = Tools.getScreenWidth(context) - (int) (2 * context.getResources().getDimension(R.dimen.article_content_margin));
		imagePanel.getLayoutParams().height = contentWidth * 306 / 480;
		imagePanel.setOnClickListener(this::onImageClick);
		gallery.initViews();
		gallery.setListener(this::onGalleryClick);

		try {
			fontScale = Settings.System.getFloat(context.getContentResolver(), Settings.System.FONT_SCALE);
		} catch (Exception ignored) {}

		// Snapshot of the resource configuration taken before the WebView is inflated; it is
		// reapplied at the end of init so any change made meanwhile is undone.
		final Configuration configuration = new Configuration(getContext().getResources().getConfiguration());

		// If inflating the WebView throws, the error layout fills the body panel and webView stays
		// null, so every later use of it is skipped.
		try {
			inflate(context, R.layout.article_webview, bodyPanel);
			webView = bodyPanel.findViewById(R.id.article_webview);
		} catch (Exception ignored) {
			inflate(context, R.layout.webview_error, bodyPanel);
		}
		if (webView != null) {
			webView.getSettings().setAllowFileAccess(true);
			webView.getSettings().setJavaScriptEnabled(true);
			webView.getSettings().setDomStorageEnabled(true);

			final CookieManager cookieManager = CookieManager.getInstance();
			cookieManager.setAcceptCookie(true);
			cookieManager.setAcceptThirdPartyCookies(webView, true);

			webView.setWebChromeClient(chromeClient);
			webView.setWebViewClient(new ArticleWebViewClient());

			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			// The WebView takes no focus and consumes long presses through onWebLongClick, so the
			// page never starts text selection.
			webView.setFocusable(false);
			webView.setFocusableInTouchMode(false);
			webView.setLongClickable(false);
			webView.setVerticalScrollBarEnabled(false);
			webView.setOnLongClickListener(ArticlePageView::onWebLongClick);
			webView.setBackgroundColor(ContextCompat.getColor(context, R.color.background));
		}
		// Runs after the WebView is set up so that the text zoom reaches it.
		setTextSize(PrefsStore.getFontSize(context));

		// Ad views are created once and reused across articles; their order must match AD_UNIT_IDS
		// because row types map to list indexes.
		if (adViews == null) {
			adViews = new ArrayList<>();
			for (String id : AD_UNIT_IDS) {
				final AdMobView adView = new AdMobView.Builder(getContext())
						.setAdUnitId(id)
						.setAdSizes(AD_SIZES)
						.setPlaceholderSize(AD_SIZES[0])
						.setPlaceHolderColor(R.color.placeholder)
						.setEventListener(new AdEventListener())
						.build();
				adViews.add(adView);
			}
		}
		getContext().getResources().updateConfiguration(configuration, null);
		// Runs after recyclerView and layoutManager exist, because the listener uses both.
		scrollTracker.attachScrollListener();
	}

	public void onPause() {
		if (webView != null) {
			webView.onPause();
		}
		if (adViews != null) {
			for (AdMobView adView : adViews) {
				adView.onPause();
			}
		}
	}

	/**
	 * index is the photo to open first; nothing happens without a listener or when the gallery is
	 * missing or empty.
	 */
	public void onGalleryClick(int index) {
		final Gallery gallery = article.getGallery();
		if (listener != null && gallery != null && gallery.getPhotoCount() > 0) {
			listener.openPhotoGallery(gallery, index);
		}
	}

	/**
	 * Updates the lock's login state first, then checkLockState may reload the article if the
	 * subscription changed while paused.
	 */
	public void onResume() {
		if (webView != null) {
			webView.onResume();
		}
		if (adViews != null) {
			for (AdMobView adView : adViews) {
				adView.onResume();
			}
		}
		refreshLock();
		checkLockState();
	}

	public void refreshLock() {
		if (lock != null) {
			lock.updateLoginState();
		}
	}

	/**
	 * Clearing the listener stops later callbacks to the host. A cancelled task skips
	 * onPostExecute. The document is emptied before the WebView is destroyed, and webView is set
	 * to null so later calls skip it.
	 */
	public void destroy() {
		listener = null;
		if (loadTask != null) {
			loadTask.cancel(true);
		}
		loadTask = null;
		if (adViews != null) {
			for (AdMobView adView : adViews) {
				adView.onDestroy();
			}
		}
		if (webView != null) {
			webView.stopLoading();
			webView.loadUrl("javascript:document.open();document.close();");
			webView.destroy();
		}
		webView = null;
	}

	/**
	 * For pinned articles only, reloads when isFlagged() differs from the current premium state;
	 * for example, flagged while premium or unflagged without premium triggers no reload.
	 */
	public void checkLockState() {
		if (article != null && article.isPinned()) {
			final boolean premium = SubscriptionManager.isPremiumActive(getContext());
			if ((!article.isFlagged() && premium) || (article.isFlagged() && !premium)) {
				refresh();
			}
		}
	}

	/**
	 * position must be a valid index into articles. loaded is reset so the open event waits for
	 * the new body, and the old gallery is cleared before binding.
	 */
	public void setArticle(int position, ArrayList<Article> articles) {
		article = articles.get(position);
		relatedArticles = new ArrayList<>(articles);
		relatedArticles.remove(position);
		loaded = false;
		gallery.setPhotoGallery(null);
		bindArticle();
		recyclerView.setAdapter(adapter);
		startLoad(false);
	}

	/**
	 * Called by ArticleLock; showContent resets the flag, so the event is sent once per shown
	 * content.
	 */
	@Override
	public void onLockShown() {
		if (!premiumLockLogged) {
			premiumLockLogged = true;
			Analytics.logEvent("scrollTo_article_premium_lock", Analytics.articleBundle(article));
		}
	}

	/**
	 * With a zoom resource of 100 and a system scale of 1.3, mode 3 gives (int) (1.15 * 100 * 1.3)
	 * = 149. Header texts use the mode scale only, because TextView sizes set in px do not follow
	 * the system scale.
	 */
	public void setTextSize(int mode) {
		final float scale = FONT_SCALES[mode];
		if (webView != null) {
			final int defaultZoom = getResources().getInteger(R.integer.webview_zoom_default);
			webView.getSettings().setTextZoom((int) (scale * defaultZoom * fontScale));
		}
		titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.article_title) * scale);
		perexView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.article_perex) * scale);
		dateView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.article_date) * scale);
		authorView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.article_author) * scale);
		requestLayout();
	}

	/**
	 * Hiding the page resets openLogged, so the next time it is shown with loaded content it logs
	 * article_open again.
	 */
	public void setVisible(boolean visible) {
		this.visible = visible;
		if (!visible)
			openLogged = false;
		logArticleOpen();
	}

	/**
	 * Returning true consumes the long press.
	 */
	private static boolean onWebLongClick(View v) {
		return true;
	}

	// Tracks how far the article body has been scrolled through.
	private class ScrollTracker {
		/**
		 * Adapter position of the body row, set by buildItems when not loading; -1 means unknown.
		 */
		private int bodyPosition = -1;
		/**
		 * Body row Y at the first observed scroll; 0 means not captured yet.
		 */
		private float startY;
		private boolean reached25, reached50, reached75, reachedEnd;

		private void reset() {
			bodyPosition = -1;
			startY = 0;
			reached25 = reached50 = reached75 = reachedEnd = false;
		}

		private void setBodyPosition(int position) {
			bodyPosition = position;
		}

		private void attachScrollListener() {
			recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
				@Override
				public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
					super.onScrolled(recyclerView, dx, dy);
					// Returns null while the body row is off-screen or not laid out, in which case
					// nothing is measured.
					final View bodyView = layoutManager.findViewByPosition(bodyPosition);
					if (bodyView != null && article.isSelected()) {
						final float currentY = bodyView.getY();
						if (startY == 0) {
							startY = currentY;
						}
						// Upward scroll since start as a percentage of body height. For example,
						// start 600, now -1400, height 2000 gives (600 + 1400) * 100 / 2000 = 100,
						// so the end is logged.
						final float percents = (startY - currentY) * 100 / bodyView.getHeight();
						// Only the end threshold sends an analytics event, and reachedEnd keeps it
						// to once until reset.
						if (percents >= 95) {
							if (!reachedEnd) {
								reachedEnd = true;
								Log.e("XXX SCROLL TO END");
								Analytics.logScrollToArticleEnd(article);
							}
						} else if (percents >= 75) {
							if (!reached75) {
								reached75 = true;
							}
						} else if (percents >= 50) {
							if (!reached50) {
								reached50 = true;
							}
						} else if (percents >= 25) {
							if (!reached25) {
								reached25 = true;
							}
						}
					}
				}
			});
		}
	}

	/**
	 * Holds the view weakly so a running load does not keep a discarded page alive; the context
	 * kept is the application context.
	 */
	private static class ContentLoadTask extends AsyncTask<Void, Void, Integer> {
		private final WeakReference<ArticlePageView> viewRef;
		private final WeakReference<Context> contextRef;
		private final boolean forceRefresh;

		ContentLoadTask(ArticlePageView view, boolean refresh) {
			viewRef = new WeakReference<>(view);
			contextRef = new WeakReference<>(view.getContext().getApplicationContext());
			forceRefresh = refresh;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Setting loading before buildItems leaves only the header, body and spacer rows while
			// the progress bar replaces the body.
			final ArticlePageView view = viewRef.get();
			if (view != null) {
				view.loading = true;
				view.adapter.buildItems();
				view.progressBar.setVisibility(VISIBLE);
				view.bodyPanel.setVisibility(GONE);
			}
		}

		@Override
		protected Integer doInBackground(Void... voids) {
			final Context context = contextRef.get();
			final ArticlePageView view = viewRef.get();
			// Returns -1 when the view or context is gone; otherwise returns the code from
			// loadArticle, which later picks the error message.
			return context != null && view != null ? App.getSyncManager().loadArticle(view.article, forceRefresh, context) : -1;
		}

		@Override
		protected void onPostExecute(Integer errCode) {
			super.onPostExecute(errCode);
			// A task cancelled in destroy does not touch the view.
			if (!isCancelled()) {
				final ArticlePageView view = viewRef.get();
				if (view != null) {
					// loaded becomes true only when a body arrived, which gates both the lock row
					// and the open event.
					if (view.article.getBody() != null) {
						view.loaded = true;
					}
					view.swipeRefresh.setRefreshing(false);
					// Cleared before binding so that a refresh triggered from here can start a new
					// load.
					view.loadTask = null;
					view.bindArticle();
					view.loadContent();
					String message = ArticleManager.getErrorMessage(errCode, view.getContext());
					// A null message means there is nothing to report and no snackbar is shown.
					if (message != null)
						AppActions.showSnackbar(message, view);
				}
			}
		}

	}

	private class ArticleWebViewClient extends WebViewClient {

		/**
		 * Favicon requests get an empty image response. HTTP(S) .jpg requests are served from the
		 * image cache, downloading first on a miss. Any exception or other path returns null, so
		 * the WebView loads the resource itself.
		 */
		private WebResourceResponse interceptResource(String fullUrl, String path) {
			try {
				if (path.toLowerCase().endsWith("/favicon.ico"))
					return new WebResourceResponse("image/png", null, null);
				if (path.toLowerCase().endsWith(".jpg") && fullUrl.toLowerCase().startsWith("http")) {
					String localPath = Image.getInstance().getImagePath(fullUrl);
					if (localPath == null) {
						Image.download(fullUrl);
						localPath = Image.getInstance().getImagePath(fullUrl);
					}

					if (localPath != null)
						return new WebResourceResponse("image/jpeg", "UTF-8", new FileInputStream(localPath));
				}
			} catch (Exception ignored) {}
			return null;
		}

		@Override
		public void onLoadResource(WebView view, String url) {
			super.onLoadResource(view, url);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			// Only the first page finish after a load rebuilds rows, because showContent clears
			// loading; later finishes, such as the one from destroy's script URL, do nothing.
			if (loading) {
				showContent();
			}
			super.onPageFinished(view, url);
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
		}

		@SuppressLint("NewApi")
		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
			// Requests without a path are left to the WebView.
			if (request.getUrl().getPath() != null)
				return interceptResource(request.getUrl().toString(), request.getUrl().getPath());
			else return null;
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// True means the host handled the URL and the WebView stays on the page; with no
			// listener the WebView navigates itself.
			return listener != null && listener.shouldOpenUrl(url);
		}

	}

	/**
	 * Callbacks to the host screen; every call site checks listener for null, so an unset listener
	 * just disables these actions.
	 */
	public interface ArticleListener {
		void openPhotoGallery(Gallery gallery, int selected);

		void openArticle(Article article);

		boolean shouldOpenUrl(String url);

		void openRelatedArticle(int position, ArrayList<Article> relatedArticles);

		void playVideo(Article2 video);
	}

	private class ArticleAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements ImageLoadListener {

		/**
		 * Replaced as a whole by buildItems, never edited in place.
		 */
		private ArrayList<ItemKey> items = new ArrayList<>();

		// Item types: 20 header, 21 body, 22 related header, 2 related article, 100-102 ads, 1000 bottom spacer
		private void buildItems() {
			// Ad rows appear only when this is true and no load is running.
			final boolean subscriptionUsable = SubscriptionManager.isSubscriptionUsable(getContext());
			final ArrayList<ItemKey> items = new ArrayList<>();
			items.add(new ItemKey(20));
			if (subscriptionUsable && !loading) {
				items.add(new ItemKey(100));
			}
			final ItemKey bodyKey = new ItemKey(21);
			items.add(bodyKey);
			// The lock box follows the preview of a premium article loaded without a subscription.
			if (lock != null && loaded && !loading && article.isPinned() && !article.isFlagged()) {
				items.add(new ItemKey(23));
			}
			if (subscriptionUsable && !loading) {
				items.add(new ItemKey(101));
			}
			final ArrayList<Article> relArticles = relatedArticles;
			// Related rows appear only after loading, and their ItemKey index points into
			// relatedArticles.
			if (!loading && relArticles != null && !relArticles.isEmpty()) {
				items.add(new ItemKey(22));
				final int count = relArticles.size();
				for (int i = 0; i < count; i++) {
					items.add(new ItemKey(2, i));
				}
				if (subscriptionUsable) {
					items.add(new ItemKey(102));
				}
			}
			items.add(new ItemKey(1000));
			if (!loading) {
				// The body position is updated only for the full row list, because the loading
				// list has no ad above the body.
				scrollTracker.setBodyPosition(items.indexOf(bodyKey));
			}
			this.items = items;
			notifyDataSetChanged();
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			final int viewType = getItemViewType(position);
			// Related rows bind the article at the key's index. Ad rows reload their ad each time
			// they are bound.
			if (viewType == 2) {
				final ItemKey key = items.get(position);
				final ArrayList<Article> relatedArticles = ArticlePageView.this.relatedArticles;
				if (relatedArticles != null) {
					final Article article = relatedArticles.get(key.index);
					((ArticleHolder) holder).bind(article);
				}
			}
			if (viewType >= 100 && viewType <= 102) {
				((AdMobView) ((EmptyHolder) holder).getContentView()).requestReload();
			}
		}

		@NonNull
		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
			final LayoutInflater inflater = LayoutInflater.from(parent.getContext());
			if (viewType == 20) {
				return EmptyHolder.wrap(topView);
			}
			if (viewType == 21) {
				return EmptyHolder.wrap(bodyView);
			}
			if (viewType == 23 && lock != null) {
				return EmptyHolder.wrap(lock);
			}
			if (viewType == 22) {
				final View view = inflater.inflate(R.layout.header_related, parent, false);
				AppActions.setupView(view);
				return EmptyHolder.wrap(view);
			}
			if (viewType == 2) {
				return ArticleHolder.createHolder(inflater, parent).setListener(this);
			}
			if (viewType >= 100 && viewType <= 102) {
				return EmptyHolder.wrap(adViews.get(viewType - 100));
			}
			if (viewType == 1000) {
				// The bottom spacer is the navigation bar height plus dp_2, so the last row is not
				// hidden behind the bar.
				return EmptyHolder.createInGroupWithHeight(parent, App.getNavigationBarHeight() + (int) getResources().getDimension(R.dimen.dp_2));
			}
			return EmptyHolder.createInGroup(parent);
		}

		@Override
		public void onArticleClick(Article article, ImageView imageView) {
			if (listener != null) {
				final ArrayList<Article> relatedArticles = ArticlePageView.this.relatedArticles;
				if (relatedArticles != null) {
					final int position = relatedArticles.indexOf(article);
					if (position >= 0) {
						listener.openRelatedArticle(position, relatedArticles);
						return;
					}
				}
				listener.openArticle(article);
			}
		}

		@Override
		public int getItemCount() {
			return items.size();
		}

		@Override
		public int getItemViewType(int position) {
			return items.get(position).type;
		}

	}

}
