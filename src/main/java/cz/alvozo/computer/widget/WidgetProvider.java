/*
 * Keeps a home-screen news widget filled with up to three top articles: a background task
 * downloads the article list, stores it as JSON in shared preferences, fetches each article image
 * and publishes the results to the widget. Broadcasts from the system, from user taps and from a
 * single reusable alarm all arrive in onReceive, which refreshes the shown time, forces a reload
 * or starts the first load. When a load ends, its articles replace the static article array, the
 * timestamps are updated and the alarm is rescheduled, so the update ticks keep chaining. Static
 * fields hold the state shared between broadcasts: the current articles, the pending alarm, the
 * running task and two timestamps.
 */
package cz.alvozo.computer.widget;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.RemoteViews;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import cz.dornetix.tools.AsyncTask;
import cz.dornetix.tools.DataManager;
import cz.alvozo.computer.MainActivity;
import cz.alvozo.computer.R;

import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.net.URLConnection;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;

import app.article2.AppActions;

public class WidgetProvider extends AppWidgetProvider
{
	/**
	 * Action codes stored under KEY_ACTION in broadcasts sent to this provider; onReceive chooses
	 * its branch from them.
	 */
	private static final int ACT_UPDATE_TIME = 1;
	private static final int ACT_FORCE_RELOAD = 2;
	private static final int ACT_FORCE_RELOAD_ERROR = 3;
	private static final String KEY_ACTION = "act";

	/**
	 * PendingIntent equality ignores extras, so each tap target needs its own request code, or
	 * FLAG_UPDATE_CURRENT would merge them; article slots use 303, 304 and 305.
	 */
	private static final int REQUEST_CODE_LABEL = 300;
	private static final int REQUEST_CODE_RETRY = 301;
	private static final int REQUEST_CODE_HEADER = 302;
	private static final int REQUEST_CODE_BASE_ARTICLE = 303;

	/**
	 * Parallel arrays indexed by widget slot 0 to 2.
	 */
	private final static int[] articleViewIds = new int[]{R.id.widget_article1, R.id.widget_article2, R.id.widget_article3};
	private final static int[] textViewIds = new int[]{R.id.widget_textview1, R.id.widget_textview2, R.id.widget_textview3};
	private final static int[] imageViewIds = new int[]{R.id.widget_imageview1, R.id.widget_imageview2, R.id.widget_imageview3};
	/**
	 * Last set of articles that contained at least one entry; renderWidget draws from it and
	 * LoadNewsTask reuses its bitmaps when an image download fails.
	 */
	private final static ArticleItem[] articles = new ArticleItem[4];

	/**
	 * Held only in memory, so cancelAlarm can cancel only an alarm set by this process.
	 */
	private static PendingIntent alarmIntent = null;
	/**
	 * A null or cleared reference means no load is running, which is the only case in which
	 * startLoad starts a new task.
	 */
	private static WeakReference<LoadNewsTask> loadTask = null;
	/**
	 * Time the last task finished, whatever its result; onReceive waits at least 60 s after it
	 * before loading again.
	 */
	private static long lastLoadFinished = 0;
	/**
	 * In-memory copy of the stored update time, set only when a load yields articles; zero means
	 * nothing has been shown in this process yet, which triggers a first load.
	 */
	private static long lastUpdateTime = 0;


	static String readCachedArticles(Context context)
	{
		return readCachedJson(context);
	}


	private static void cancelAlarm(Context context)
	{
		if (alarmIntent != null)
		{
			((AlarmManager)context.getSystemService(Context.ALARM_SERVICE)).cancel(alarmIntent);
			alarmIntent = null;
		}
	}


	private static int getPendingIntentFlags()
	{
		// From API 23 on, the flags also include FLAG_IMMUTABLE; FLAG_UPDATE_CURRENT replaces the
		// extras of a matching existing PendingIntent.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE : PendingIntent.FLAG_UPDATE_CURRENT;
	}


	public static long readLastUpdateTime(Context context)
	{
		SharedPreferences pref = context.getSharedPreferences("e15_wn", Context.MODE_PRIVATE);
		// Returns 0 when no successful network load has been saved yet.
		return pref.getLong("wnt", 0);
	}


	private static boolean hasCachedArticles(Context context)
	{
		SharedPreferences pref = context.getSharedPreferences("e15_wn", Context.MODE_PRIVATE);
		// Lets the first load in a new process render from the cache instead of the network.
		return pref.contains("wnd");
	}


	public static boolean hasWidgetInstances(Context context)
	{
		AppWidgetManager widgetManager = AppWidgetManager.getInstance(context);
		// When no instances exist, onReceive cancels the alarm and ignores the broadcast.
		return widgetManager.getAppWidgetIds(new ComponentName(context, WidgetProvider.class)).length > 0;
	}


	private static String readCachedJson(Context context)
	{
		SharedPreferences pref = context.getSharedPreferences("e15_wn", Context.MODE_PRIVATE);
		// Null when nothing has been cached.
		return pref.getString("wnd", null);
	}


	public static void refreshWidget(Context context)
	{
		startLoad(true, context);
	}


	private static void saveCachedJson(String json, Context context)
	{
		SharedPreferences pref = context.getSharedPreferences("e15_wn", Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = pref.edit();
		edit.putString("wnd", json);
		// apply writes to disk later but updates the in-memory preferences at once, so the read
		// that follows in the same task sees the new JSON.
		edit.apply();
	}


	public static void scheduleAlarm(Context context, long delay, int action)
	{
		// Only one alarm is pending at a time; the same request code and intent also mean
		// AlarmManager replaces any earlier alarm for this PendingIntent.
		cancelAlarm(context);
		Intent intent = new Intent(context, WidgetProvider.class);
		intent.putExtra(KEY_ACTION, action);
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 1, intent, getPendingIntentFlags());
		// A zero or negative delay becomes 100 ms, so onPostExecute's call with 0 fires almost at
		// once.
		delay = delay > 0 ? delay : 100;
		((AlarmManager)context.getSystemService(Context.ALARM_SERVICE)).set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + delay, pendingIntent);
		alarmIntent = pendingIntent;
	}


	private void scheduleNextUpdate(Context context)
	{
		long now = System.currentTimeMillis();
		long interval;
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(now);
		int hourOfDay = calendar.get(Calendar.HOUR_OF_DAY);
		// 5:00 - 7:00 - 30 min
		// 7:00 - 20:00 - 15 min
		// 20:00 - 22:00 - 30 min
		// 22:00 - 5:00 - 60 min
		if (hourOfDay >= 5 && hourOfDay < 22)
		{
			// 15, 30 and 60 minutes in milliseconds.
			if (hourOfDay >= 7 && hourOfDay < 20) interval = 900000L;
			else interval = 1800000L;
		}
		else interval = 3600000L;

		// Counted from the last successful update, not from now: updated at 10:00 and checked at
		// 10:20 gives delay -5 min, clamped to 1 s, so the tick comes at once and a reload
		// follows.
		long delay = lastUpdateTime + interval - now;
		scheduleAlarm(context, delay < 1000 ? 1000 : delay, ACT_UPDATE_TIME);
	}


	private static void setViewStates(boolean content, boolean progress, boolean error, RemoteViews rv)
	{
		// Exactly one of content, progress bar and error panel is shown in each call pattern used
		// here.
		rv.setViewVisibility(R.id.widget_content, content ? View.VISIBLE : View.GONE);
		rv.setViewVisibility(R.id.widget_progressbar, progress ? View.VISIBLE : View.GONE);
		rv.setViewVisibility(R.id.widget_error, error ? View.VISIBLE : View.GONE);
	}


	public static void saveLastUpdateTime(long now, Context context)
	{
		SharedPreferences pref = context.getSharedPreferences("e15_wn", Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = pref.edit();
		edit.putLong("wnt", now);
		edit.apply();
	}


	private static void bindClickHandlers(RemoteViews rv, Context context)
	{
		// The refresh label and the retry button both send ACT_FORCE_RELOAD_ERROR, which shows the
		// progress bar and reloads.
		Intent labelIntent = new Intent(context, WidgetProvider.class);
		labelIntent.putExtra(KEY_ACTION, ACT_FORCE_RELOAD_ERROR);
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, REQUEST_CODE_LABEL, labelIntent, getPendingIntentFlags());
		rv.setOnClickPendingIntent(R.id.widget_refresh_label, pendingIntent);

		Intent retryIntent = new Intent(context, WidgetProvider.class);
		retryIntent.putExtra(KEY_ACTION, ACT_FORCE_RELOAD_ERROR);
		pendingIntent = PendingIntent.getBroadcast(context, REQUEST_CODE_RETRY, retryIntent, getPendingIntentFlags());
		rv.setOnClickPendingIntent(R.id.widget_retry_button, pendingIntent);

		Intent headerIntent = new Intent(context, MainActivity.class);
		headerIntent.putExtra("src", 2);
		pendingIntent = PendingIntent.getActivity(context, REQUEST_CODE_HEADER, headerIntent, getPendingIntentFlags());
		rv.setOnClickPendingIntent(R.id.widget_header, pendingIntent);
	}


	private static void startLoad(boolean loadNewArticleList, Context context)
	{
		// A call made while a task runs is dropped, including its loadNewArticleList choice.
		if (loadTask == null || loadTask.get() == null)
		{
			LoadNewsTask task = new LoadNewsTask(loadNewArticleList, context);
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			loadTask = new WeakReference<>(task);
		}
	}


	@Override
	public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions)
	{
		super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);
		// First resize in this process renders from the cache only; without a cache the task ends
		// with -104 and the error view.
		if (lastUpdateTime == 0) startLoad(false, context);
		else if (loadTask == null || loadTask.get() == null)
		{
			renderWidget(context);
		}
	}


	@Override
	public void onDeleted(Context context, int[] appWidgetIds)
	{
		super.onDeleted(context, appWidgetIds);
	}


	@Override
	public void onReceive(Context context, Intent intent)
	{
		super.onReceive(context, intent);
		if (!hasWidgetInstances(context))
		{
			// nepouzivame tento widget, zrusime prip. alarm
			cancelAlarm(context);
			return;
		}

		Bundle extras = intent.getExtras();
		if (extras != null && intent.hasExtra(KEY_ACTION))
		{
			int action = extras.getInt(KEY_ACTION);
			// Re-renders first, then reloads only if the last successful update is at least 15
			// minutes old and the last load ended at least a minute ago; for example, updated 20
			// minutes ago but a load ended 30 s ago skips the load and just schedules the next
			// tick.
			if (action == ACT_UPDATE_TIME)
			{
				// aktualizuj jenom cas
				renderWidget(context);

				long now = System.currentTimeMillis();
				long lastUpdateAge = now - lastUpdateTime;
				long lastLoadAge = now - lastLoadFinished;
				if (lastUpdateAge >= 900000L && lastLoadAge >= 60 * 1000)
				{
					startLoad(true, context);
				}
				else
				{
					renderWidget(context);
					scheduleNextUpdate(context);
				}
			}
			else if (action == ACT_FORCE_RELOAD)
			{
				// updateAppWidget replaces the whole layout with these views, so only the updating
				// label is set before the load starts.
				RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.widget_layout_news);
				rv.setTextViewText(R.id.widget_refresh_label, context.getString(R.string.widget_updating));
				ComponentName thisWidget = new ComponentName(context, WidgetProvider.class);
				AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
				appWidgetManager.updateAppWidget(thisWidget, rv);
				startLoad(true, context);
			}
			else if (action == ACT_FORCE_RELOAD_ERROR)
			{
				RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.widget_layout_news);
				rv.setTextViewText(R.id.widget_refresh_label, context.getString(R.string.widget_updating));
				setViewStates(false, true, false, rv);
				ComponentName thisWidget = new ComponentName(context, WidgetProvider.class);
				AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
				appWidgetManager.updateAppWidget(thisWidget, rv);
				startLoad(true, context);
			}
		}
		// Runs after any action; if nothing has been loaded yet, it loads from the network only
		// when no cache exists. If a load was already started above, startLoad ignores this call.
		if (lastUpdateTime == 0)
		{
			startLoad(!hasCachedArticles(context), context);
		}
	}


	@Override
	public void onRestored(Context context, int[] oldWidgetIds, int[] newWidgetIds)
	{
		super.onRestored(context, oldWidgetIds, newWidgetIds);
	}


	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds)
	{
		super.onUpdate(context, appWidgetManager, appWidgetIds);
		// Each instance gets click handlers and a progress bar; only the first startLoad in the
		// loop starts a task while it runs.
		for (int appWidgetId : appWidgetIds)
		{
			RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.widget_layout_news);
			bindClickHandlers(rv, context);
			setViewStates(false, true, false, rv);
			appWidgetManager.updateAppWidget(appWidgetId, rv);
			startLoad(true, context);
		}
	}


	/**
	 * One entry of the cached list; the bitmap is filled in by the task after construction, so it
	 * is the only mutable field.
	 */
	private static final class ArticleItem
	{
		final int id;
		final String title;
		final String imageUrl;


		public ArticleItem(int id, String title, String imageUrl)
		{
			this.id = id;
			this.title = title;
			this.imageUrl = imageUrl;
		}


		Bitmap bitmap;
	}


	private static class LoadNewsTask extends AsyncTask<Void, Integer, Integer>
	{
		/**
		 * Same length as articles, so onPostExecute copies index for index.
		 */
		private final ArticleItem[] items = new ArticleItem[WidgetProvider.articles.length];
		private final boolean loadNews;
		/**
		 * Held weakly; if the context is gone, doInBackground returns -1 and onPostExecute changes
		 * no widget.
		 */
		private final WeakReference<Context> contextRef;

		private long startTime;


		public LoadNewsTask(boolean loadNewsArticle, Context context)
		{
			loadNews = loadNewsArticle;
			contextRef = new WeakReference<>(context);
		}


		@Override
		protected Integer doInBackground(Void... voids)
		{
			startTime = System.currentTimeMillis();
			Context context = contextRef.get();
			if (context != null)
			{
				try
				{
					// Result codes: 0 success, -3 list download returned null (the cache is still
					// used), -104 no cache, -2 exception, -1 context gone.
					int resultCode = 0;
					if (loadNews)
					{
						JSONObject json = DataManager.parseJSONObject("https://news.example/app_export/ArticleList.ashx");
						if (json == null) resultCode = -3;
						else
						{
							JSONArray jsonArr = json.optJSONArray("topnews");
							if (jsonArr != null)
							{
								// Only the "topnews" array is stored; if it is missing, the
								// previous cache stays and is shown.
								saveCachedJson(jsonArr.toString(), context);
							}
						}
					}

					String cached = readCachedArticles(context);
					if (cached != null)
					{
						JSONArray arr = new JSONArray(cached);
						BitmapFactory.Options opts = new BitmapFactory.Options();
						// RGB_565 uses half the memory of ARGB_8888 and drops alpha; scaling and
						// subsampling are turned off.
						opts.inPreferredConfig = Bitmap.Config.RGB_565;
						opts.inScaled = false;
						opts.inSampleSize = 1;

						for (int i = 0; i < items.length; i++)
						{
							// optJSONObject gives null past the end, so a short list leaves
							// trailing null slots; getInt and getString throw on a missing key,
							// which ends the task with -2 and keeps slots filled so far.
							JSONObject article = arr.optJSONObject(i);
							ArticleItem item = article != null ? new ArticleItem(article.getInt("id"), article.getString("title"), article.getString("img")) : null;
							if (item != null)
							{
								try
								{
									URL url = new URL(item.imageUrl);
									// try-with-resources closes the stream even when decoding
									// fails.
									try (InputStream is = ((URLConnection)FirebasePerfUrlConnection.instrument(url.openConnection())).getInputStream())
									{
										item.bitmap = BitmapFactory.decodeStream(is, new Rect(), opts);
									}
								}
								catch (Exception ex)
								{
									// keep the previously loaded image of the same article
									for (ArticleItem oldItem : WidgetProvider.articles)
									{
										// If no earlier article has the same id, the item keeps a
										// null bitmap.
										if (oldItem != null && oldItem.id == item.id)
										{
											item.bitmap = oldItem.bitmap;
										}
									}
								}
							}
							items[i] = item;
						}
					}
					else
					{
						resultCode = -104;
					}

					return resultCode;
				}
				catch (Exception ex)
				{
					return -2;
				}
			}
			return -1;
		}


		@Override
		protected void onPostExecute(Integer result)
		{
			super.onPostExecute(result);
			// Recorded for every result, so even failed loads start the 60 s throttle in
			// onReceive.
			lastLoadFinished = System.currentTimeMillis();
			Context context = contextRef.get();
			if (context != null)
			{
				// The stored time advances only after a successful network load; a cache-only load
				// keeps the earlier time.
				if (result == 0 && loadNews)
				{
					saveLastUpdateTime(System.currentTimeMillis(), context);
				}

				boolean gotSomeArticles = false;
				for (ArticleItem item : items)
				{
					if (item != null)
					{
						gotSomeArticles = true;
						break;
					}
				}

				// With no entries at all, the previous articles stay in memory while the error
				// view is shown.
				if (gotSomeArticles)
				{
					for (int i = 0; i < WidgetProvider.articles.length; i++)
					{
						articles[i] = items[i];
					}
					// Read back from preferences, so a cache-only load shows the time of an
					// earlier network load.
					lastUpdateTime = readLastUpdateTime(context);
				}
				// Starts the tick chain in about 100 ms; in the error branch the 60 s retry alarm
				// below replaces it, because both use the same alarm slot.
				scheduleAlarm(context, 0, ACT_UPDATE_TIME);

				if (gotSomeArticles)
				{
					WidgetProvider.renderWidget(context);
				}
				else
				{
					RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.widget_layout_news);
					rv.setTextViewText(R.id.widget_refresh_label, null);
					setViewStates(false, false, true, rv);
					bindClickHandlers(rv, context);
					ComponentName thisWidget = new ComponentName(context, WidgetProvider.class);
					AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
					appWidgetManager.updateAppWidget(thisWidget, rv);
					// Retries every minute while loads keep producing no articles.
					scheduleAlarm(context, 60000L, ACT_FORCE_RELOAD_ERROR);
				}
			}
			// Clearing the reference lets the next startLoad run.
			loadTask = null;
		}
	}


	private static void renderWidget(Context context)
	{
		RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.widget_layout_news);

		setViewStates(true, false, false, rv);
		bindClickHandlers(rv, context);

		// Only three slots are drawn, so only the first three articles are shown.
		for (int i = 0; i < imageViewIds.length; i++)
		{
			PendingIntent pendingIntent;
			ArticleItem article = articles[i];
			if (article != null)
			{
				rv.setTextViewText(textViewIds[i], article.title);
				rv.setImageViewBitmap(imageViewIds[i], article.bitmap);
				rv.setViewVisibility(articleViewIds[i], View.VISIBLE);

				Intent intent = new Intent(context, MainActivity.class);
				intent.putExtra("act", "3");
				intent.putExtra("src", 2);
				intent.putExtra("aid", article.id);

				pendingIntent = PendingIntent.getActivity(context, REQUEST_CODE_BASE_ARTICLE + i, intent, getPendingIntentFlags());
			}
			else
			{
				rv.setTextViewText(textViewIds[i], null);
				rv.setImageViewBitmap(imageViewIds[i], null);
				rv.setViewVisibility(articleViewIds[i], View.INVISIBLE);
				pendingIntent = null;
			}
			// A null intent removes the tap action from an empty slot.
			rv.setOnClickPendingIntent(articleViewIds[i], pendingIntent);
		}

		if (lastUpdateTime != 0)
		{
			String updateDate = AppActions.formatTimestamp(lastUpdateTime, 0, context);
			rv.setTextViewText(R.id.widget_refresh_label, updateDate);
		}

		ComponentName thisWidget = new ComponentName(context, WidgetProvider.class);
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
		// Pushes the same views to every instance of this widget.
		appWidgetManager.updateAppWidget(thisWidget, rv);
	}
}
