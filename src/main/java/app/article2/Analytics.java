/*
 * Turns analytics calls into log lines. Every event method builds a Bundle of string parameters
 * and passes it to logEvent, which writes the event name and the text from describe. Because
 * describe sorts the keys, the same parameters always print in the same order, whatever order the
 * Bundle iterates in. articleBundle is the shared base for article events.
 */
package app.article2;

import android.app.Activity;
import android.os.Bundle;

import cz.dornetix.tools.Log;

import java.util.ArrayList;
import java.util.Collections;

import app.article.Article;
import app.article.DownloadTask;

/**
 * Records the app's analytics events in the log (cz.dornetix.tools.Log). No analytics service is
 * called. Each event is one line with its name and its parameters, sorted by key.
 */
public class Analytics {

    /**
     * Builds "{k1=v1, k2=v2}" from the sorted keys. For keys b and a with values 2 and 1 the text
     * is "{a=1, b=2}". A null bundle gives "{}", the same as an empty one.
     */
    private static String describe(Bundle params) {
        if (params == null) {
            return "{}";
        }

        ArrayList<String> keys = new ArrayList<>(params.keySet());
        Collections.sort(keys);
        StringBuilder text = new StringBuilder("{");
        for (String key : keys) {
            // A length above 1 means at least one pair already follows the opening brace, so the
            // separator goes before every pair except the first.
            if (text.length() > 1) {
                text.append(", ");
            }
            // The value is read as an Object, so any type prints through its toString.
            text.append(key).append('=').append(params.get(key));
        }
        return text.append('}').toString();
    }

    public static void logEvent(String name, Bundle params) {
        Log.i("Analytics event: " + name + " " + describe(params));
    }

    /**
     * The parameters every article event shares. Callers add their own to the returned bundle.
     */
    public static Bundle articleBundle(Article article) {
        Bundle params = new Bundle();
        params.putString("article_id", article.getIdString());
        // Title and category pass through sanitize: null becomes an empty string and long text is
        // cut at 100 characters. The id is used as it is.
        params.putString("article_title", AppActions.sanitize(article.getTitle()));
        params.putString("article_category", AppActions.sanitize(article.getCategoryName()));
        // The premium parameter is filled from isPinned, as the text "true" or "false".
        params.putString("article_premium", Boolean.toString(article.isPinned()));
        return params;
    }

    public static void logScrollToArticleEnd(Article article) {
        logEvent("scrollTo_article_end", articleBundle(article));
    }

    public static void logScreenView(String screenName, Activity activity) {
        Bundle params = new Bundle();
        params.putString("screen_name", screenName);
        // Only the simple class name is logged, without the package.
        params.putString("screen_class", activity.getClass().getSimpleName());
        logEvent("screen_view", params);
    }

    public static void logContentSelected(String contentType, String itemId, String itemName) {
        Bundle params = new Bundle();
        params.putString("content_type", contentType);
        params.putString("item_id", itemId);
        params.putString("item_name", itemName);
        logEvent("select_content", params);
    }

    /**
     * The action is what was done with the printed issue: download, open, delete or purchase.
     */
    public static void logArchiveIssue(DownloadTask issue, String action) {
        Bundle params = new Bundle();
        params.putString("issue_id", issue.getKey());
        params.putString("issue_name", issue.getPath());
        params.putString("action", action);
        logEvent("archive_issue", params);
    }

    public static void setUserProperty(String name, String value) {
        Log.i("Analytics user property: " + name + "=" + value);
    }

    public static void setDeveloperMode(boolean enabled) {
        Log.i("Analytics developer mode: " + enabled);
    }
}
